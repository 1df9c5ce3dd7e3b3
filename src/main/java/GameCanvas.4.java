import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {
    public MainMidlet midlet;
    public boolean paused = false;
    public byte[] saveData;    
    public Image[] images = new Image[64];
    public int currentState, score, levelNumber, variant = -1, level2 = 0;
    public boolean redrawPending;
    
    public TextRenderer textRenderer;
    
    private int[] buffer = new int[100];

    public int phase, level = 0;

    public Random random;

    public long[] lastTimes = new long[2];
    
    public int screenWidth, screenHeight;
    public String[] labels;
    public int cellSize = 16;
    
    public int[] rowCounts, colLimits; 
    public Image[] gemImages;
    public char[] charWidthMap; 
    
    public boolean dirty = false;
    
    private boolean helpShown = false;
    private String inputBuffer = "";
        
    private final static String[] failTitles = {
        "Oh No!", "Oh Non!", "Oh No!",
        "Ach Nein!", "\u00A1Ay No!"
    };
    
    private final static String[] winMessages = {
        "Yeah!", "Oui!", "Si!",
        "Ja!", "\u00A1Si!"
    };
    
    /**
     * Draws a black band height+2 above bottom, framed by white lines outside and grey lines on
     * its edges. Group 0 draws nothing.
     */
    private void drawLabel(int group, int index, int bottom) {
        if (group == 0) return;
        int height = textRenderer.getHeight(0);
        bottom -= height + 2;            
        setColor2(0x000000);
        fillRect(0, bottom, screenWidth, height);
        setColor2(0xFFFFFF);
        drawLine(0, bottom - 1, screenWidth, bottom - 1);
        drawLine(0, bottom + height + 1, screenWidth, bottom + height + 1);
        setColor2(0x808080);
        drawLine(0, bottom, screenWidth, bottom);
        drawLine(0, bottom + height, screenWidth, bottom + height);
        int offset = 0;
        // The group picks the start of its run in labels, and the entry used is offset + index.
        switch (group) {
            case 0: offset = 79; break;
            case 1: offset = 60; break;
            case 2: offset = 66; break;
            case 3: 
            case 5: offset = 74; break;
            case 6: offset = 76; break;
            case 4: offset = 70; break;
        }
        // Scroll the same label further; a new label starts again at the right edge
        if (group == hoverIndex && index == lastIndex) {
            // Moves 2 pixels per call. Once the whole string has left the left edge, it restarts
            // at screenWidth.
            scrollOffset2 -= 2;
            if (scrollOffset2 < -textRenderer.stringWidth(0, labels[offset + index])) scrollOffset2 = screenWidth;
        }
        else {
            hoverIndex = group;
            lastIndex = index;
            scrollOffset2 = screenWidth;
        }
        textRenderer.drawString(0, labels[offset + index], scrollOffset2, bottom + (height >> 1) + 1, 33);
    }
    
    /**
     * Both arrows are vertically centred using images[5]'s height.
     */
    private void drawArrows(int left, int right, int centerY) {
        drawImageAt(images[7], left, centerY - images[5].getHeight() / 2);
        drawImageAt(images[5], right - images[5].getWidth(), centerY - images[5].getHeight() / 2);        
    }
    
    /**
     * Band row y begins at x + 25*y. For example, x=60, y=2 puts the outline at 108 and the fill
     * at 109, width+3 high.
     */
    private void drawSlot(int x, int y, int width) {
        setColor2(0xFFFFFF);
        drawRect(0, x + (y * 25) - 2, screenWidth, width + 4);
        setColor2(0x0404A0);
        fillRect(0, x + (y * 25) - 1, screenWidth, width + 3);
    }
    
    /**
     * Same band as drawSlot, but rows are 45 pixels apart.
     */
    private void drawWideSlot(int x, int y, int width) {
        setColor2(0xFFFFFF);
        drawRect(0, x + (y * 45) - 2, screenWidth, width + 4);
        setColor2(0x0404A0);
        fillRect(0, x + (y * 45) - 1, screenWidth, width + 3);
    }
    
    public int scrollOffset2 = 0, hoverIndex = -1, lastIndex = -1;
    
    
    /**
     * Draws the five-row results table for the current variant from saveData. Row focus is
     * highlighted in red. textRenderer.maxWidth is still narrowed to one column width when this
     * returns.
     */
    private void drawResultTable(int focus) {
        int maxLen = 0, temp = 0;

        int subLen = variant == 0 ? 10 : 12;
        int subX = screenWidth - subLen;
        int subX2 = variant == 0 ? 10 : 22;
        
        drawButton();        
        
        textRenderer.maxWidth = subX;
        textRenderer.drawString(0, labels[47 + variant], screenWidth / 2, 20, 160);
        setColor2(0xFFFFFF);
        
        int sixth, sixth2;
        if (variant == 0) {
            sixth = 74;
            sixth2 = 32;
        }
        else {
            sixth = 17;
            sixth2 = 38;
        }
        int tmp = sixth2;
        int h = textRenderer.getHeight(0);
        // Variant 1 has three header columns (49..51) and variant 0 has four (49..52). The fourth
        // value, stand, is only drawn for variant 0.
        if (variant == 1) {
            textRenderer.drawString(0, labels[49], sixth + tmp + subX2, 60, 4);
            textRenderer.maxWidth = tmp;
            textRenderer.drawString(0, labels[50], sixth + 2 * tmp + subX2 + 5, 60, 4);
            textRenderer.drawString(0, labels[51], sixth + 3 * tmp + subX2 + 5, 60, 4);
        }
        else {
            textRenderer.drawString(0, labels[49], sixth - 3, 60, 4);
            // Column headers and values are clipped to one column width from here on.
            textRenderer.maxWidth = tmp;
            textRenderer.drawString(0, labels[50], sixth + tmp + 1, 60, 4);
            textRenderer.drawString(0, labels[51], sixth + 2 * tmp, 60, 4);
            textRenderer.drawString(0, labels[52], sixth + 3 * tmp, 60, 4);
        }
        
        // Each variant's table is 70 bytes: five 4-byte big-endian scores, then five 4-byte
        // values, then two sets of five 2-byte values. Variant 0 uses bytes 5..74 and variant 1
        // uses 75..144, so the two blocks meet without overlap.
        int address = variant == 0 ? 5 : 75;
        
        for (int i = 0; i < 5; i++) {
            setColor2(focus == i ? 0xFF0000 : 0xFFFFFF);
            // Row i's score starts at address + 4*i. For example, variant 0 row 2 reads bytes
            // 13..16.
            int score2 = ((saveData[address + (i << 2)] << 24) & 0xFF000000) | 
                    ((saveData[address + (i << 2) + 1] << 16) & 0xFF0000) |
                    ((saveData[address + (i << 2 )+ 2] << 8) & 0xFF00) |
                    (saveData[address + (i << 2) + 3] & 0xFF) ;
            
            int temp2 = ((saveData[address + 20 + (i << 2)] << 24) & 0xFF000000) | 
                    ((saveData[address + 20 + (i << 2) + 1] << 16) & 0xFF0000) |
                    ((saveData[address + 20 + (i << 2 )+ 2] << 8) & 0xFF00) |
                    (saveData[address + 20 + (i << 2) + 3] & 0xFF) ;
            
            int temp3 = ((saveData[address + 20 + 20 + (i << 1)] << 8) & 0xFF00) |
                    (saveData[address + 20 + 20 + (i << 1) + 1] & 0xFF) ;
            
            int stand = ((saveData[address + 20 + 40 + (i << 1)] << 8) & 0xFF00) |
                    (saveData[address + 20 + 40 + (i << 1) +  1] & 0xFF) ;
            
            textRenderer.drawNumber(0, "" + (i + 1), 17, 70 + (i + 1) * h, 2);

            temp = 1;
            maxLen = 0;           
            
            if (variant == 1) {
                // Digits are drawn right to left, half a font height apart. At most eight are
                // drawn. The first digit is always drawn, so a score of 0 shows as "0".
                for (int j = 0; j < 8; j++) {
                    if (j != 0 && (score2 / temp) == 0) break;
                    textRenderer.drawNumber(0, "" + (score2 / temp) % 10, 17 + sixth2 - maxLen + subX2, 70 + (i + 1) * h, 2);
                    temp *= 10;
                    maxLen += textRenderer.getHeight(0) / 2;
                }
                textRenderer.drawNumber(0, "" + temp2, 17 + 2 * tmp + subX2, 70 + (i + 1) * h, 2);
                textRenderer.drawString(0, "" + temp3, 17 + 3 * tmp + subX2, 70 + (i + 1) * h, 2);
            }
            else {
                for (int j = 0; j < 8; j++) {
                    if (j != 0 && (score2 / temp) == 0) break;
                    textRenderer.drawNumber(0, "" + (score2 / temp) % 10, sixth - maxLen + 4, 70 + (i + 1) * h, 2);
                    temp *= 10;
                    maxLen += textRenderer.getHeight(0) / 2;
                }
                textRenderer.drawNumber(0, "" + temp2, sixth + 1 * tmp + 5, 70 + (i + 1) * h, 2);
                textRenderer.drawNumber(0, "" + temp3, sixth + 2 * tmp - 2, 70 + (i + 1) * h, 2);
                textRenderer.drawNumber(0, "" + stand, sixth + 3 * tmp - 4, 70 + (i + 1) * h, 2);
            }
        }
    }
    
    public int dialogStep = 0;
    public int gameMode = 1;
    public int[][] cellKinds = new int[2][128];
    public int moves;

    /**
     * Fills the 256-entry table that nextRandom draws from, so charWidthMap needs at least 256
     * entries.
     */
    private void initRandomTable() {
        for (int i = 0; i < 256; i++) charWidthMap[i] = (char) randomInt(127);
    }
    
    // Slot 19 of each row counts the draws taken from the random table
    private int nextRandom(int index, int mod) {
        cellKinds[index][19]++;
        return charWidthMap[cellKinds[index][19] % 256] % mod;
    }
    
    /**
     * Left-pads value with zeros into inputBuffer, so padText(7, 3) gives "007". A value already
     * at least paddedLength long is kept as is.
     */
    private void padText(int value, int paddedLength) {
        inputBuffer = "" + value;
        if (inputBuffer.length() >= paddedLength) return;
        do {
            if (inputBuffer.length() != paddedLength) {
                inputBuffer = "0" + inputBuffer;
            }
            else {
                return;
            }
        }
        while(true);
    }
    
    public boolean hardMode;
    
    /**
     * Clearing both rows also zeroes the draw counter in slot 19. The table is refilled before
     * startGame, so each new game starts a fresh sequence.
     */
    public final void reset() {
        int size = cellKinds[0].length;
        for (int i = 0; i < size; i++) {
            cellKinds[0][i] = 0;
            cellKinds[1][i] = 0;
        }
        currentState = 2;
        levelNumber = 2;
        dialogStep = 0;
        if (variant == 0) {
            // level2 1 leaves hardMode, phase and gameMode as they were from the previous game.
            switch (level2) {
                case 0: hardMode = true; phase = 0; gameMode = 1; break;
                case 1: break;
                case 2: hardMode = false; phase = 2; gameMode = 2; break;
                default: break;
            }
        }       
        else {
            switch (level2) {
                case 0: hardMode = true; gameMode = 1; phase = 3; break;
                case 1: break;
                case 2: hardMode = false; gameMode = 2; phase = 5; break;            
                default: break;
            }
        }
        initRandomTable();
        startGame();
    }
    
    /**
     * References are dropped and the collector is given a pause before loading, so old and new
     * images are not held at once.
     */
    private void reloadImages()
    {    
        images[0] = null;
        images[1] = null;
        images[16] = null;
        images[26] = null;
        gemImages[11] = null;
        gemImages[15] = null;
        images[14] = null;
        images[16] = null;                
        
        System.gc();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (variant == 0) {
            openResource("/RES_IMG.bin");
            int index = 2;
            loadImage(index);
            index = 10;
            loadImage(index);
            index = 11;
            loadImage(index);            
        }
        else {
            for (int i = 6; i < 11; i++ ) gemImages[i] = null;
            openResource("/RES_GEM.bin");
            for (int i = 0; i < 5; i++) gemImages[0 + i] = loadGemImage(0 + i);
            int index = 16;
            gemImages[index] = loadGemImage(index);
            // Only one resource file is open at a time. RES_GEM is closed before RES_IMG is
            // opened, and the final closeResource below closes RES_IMG.
            closeResource();
            openResource("/RES_IMG.bin");
            index = 2;
            loadImage(index);
            index = 13;
            loadImage(index);
        }
        closeResource();
        System.gc();
        Thread.yield();
    }
    
    /**
     * Draws the end screen into the off-screen images[0]. Nothing is drawn over it unless gameMode
     * is 2.
     */
    private void drawEndScreen() {
        Graphics g = images[0].getGraphics();
        textRenderer.graphics = g;
        setGraphics(g, 0, 0);
        if (variant == 0) {
            if (gameMode == 2) {
                drawImageAt(loadBackgroundImage(2), 0, 0);
                setColor2(0xFFFFFF);
                textRenderer.drawString(0, labels[26], 35, 181 + textRenderer.getHeight(0) / 3, 40);
                textRenderer.drawString(0, labels[27], 142, 181 + textRenderer.getHeight(0) / 3, 40);                
                // level is shown counting from 1.
                textRenderer.drawString(0, labels[102] + (level + 1), screenWidth / 2, 181 + textRenderer.getHeight(0) / 3, 40);
            }
        }
        else {
            if (gameMode == 2) drawImageAt(loadBackgroundImage(0), 0, 0);
            if (gameMode == 2) {
                textRenderer.drawString(0, labels[26], 32, 195 + textRenderer.getHeight(0) / 3 - 1, 40);
                textRenderer.drawString(0, labels[27], 144, 195 + textRenderer.getHeight(0) / 3 - 1, 40);
                textRenderer.drawString(0, labels[102] + (level + 1), screenWidth / 2, 195 + textRenderer.getHeight(0) / 3 - 1, 40);
            }
        }
        restoreGraphics();
        setPointer(0, 86);
        setPointer(1, 86);
    }

    private void startGame() 
    {      
        // Every game image is released before the new buffers are created, to free heap for them.
        images[2] = null;
        images[13] = null;
        for (int i = 0; i < 5; i++ ) gemImages[0 + i] = null;
        for (int i = 0; i < 6; i++ ) gemImages[5 + i] = null;
        
        images[2] = null;
        images[10] = null;
        images[11] = null;
        
        gemImages[16] = null;
        gemImages[11] = null;
        gemImages[15] = null;
        

        System.gc();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        images[0] = Image.createImage(screenWidth, screenHeight);
        
      
        // phase must be a valid index into colLimits and rowCounts. Each cell is 12 pixels, so 10
        // columns make a 120-pixel-wide image.
        images[1] = Image.createImage(colLimits[phase] * 12, rowCounts[phase] * 12);
        // The second board buffer exists only in gameMode 2.
        if (gameMode == 2) images[2] = Image.createImage(colLimits[phase] * 12, rowCounts[phase] * 12);

        int index;
        openResource("/RES_IMG.bin");
        if (variant == 0) {
            index = 9;
            // Skipped when images[16] is still held from an earlier load. reloadImages clears it.
            if (images[16] == null) loadImage(index);            
        }
        else {
            index = 12;
            if (images[26] == null) loadImage(index);
            index = 14;
            loadImage(index);
        }
        closeResource();
        Graphics g = images[0].getGraphics();
        textRenderer.graphics = g;
        setGraphics(g, 0, 0);        
        if (variant == 1) {
            if (phase == 3) {                
                drawImageAt(loadBackgroundImage(1), 0, 0);           
                System.gc();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                textRenderer.drawString(0, labels[89], 91, 105, 2);
                textRenderer.drawString(0, labels[90], 140, 105, 2);
                textRenderer.drawString(0, labels[91], 91, 134, 2);
                textRenderer.drawString(0, labels[92], 91, 163, 2);
            }
        }        
        else {
            if (phase == 0) {                
                drawImageAt(loadBackgroundImage(3), 0, 0);                
                // The three backing boxes share the width of the widest label plus one space.
                int maxLen = 0;
                if ( (maxLen = textRenderer.measureWidth(0, labels[97] + " ")) < textRenderer.measureWidth(0, labels[98] + " ") ) maxLen = textRenderer.measureWidth(0, labels[98] + " ");
                if ( maxLen < textRenderer.measureWidth(0, labels[99] + " ") ) maxLen = textRenderer.measureWidth(0, labels[99] + " ");
                setColor2(0x2F1E12);
                fillRect(90, 98, maxLen, textRenderer.getHeight(0));
                textRenderer.drawString(0, labels[97], 92, 98, 2);
                setColor2(0x2F1E12);
                fillRect(90, 126, maxLen, textRenderer.getHeight(0));
                textRenderer.drawString(0, labels[98], 92, 126, 2);
                setColor2(0x2F1E12);
                fillRect(90, 154, maxLen, textRenderer.getHeight(0));
                textRenderer.drawString(0, labels[99], 92, 154, 2);
            }
        }
        restoreGraphics();
        System.gc();
        try {
            Thread.sleep(100);
        } catch (InterruptedException ex) {
            ex.printStackTrace();
        }
        if (variant == 0) {
            openResource("/RES_GEM.bin");
            // Variant 0 maps resource entries 5..15 onto gemImages 0..10.
            for (int i = 0; i < 11; i++) gemImages[i] = loadGemImage(5 + i);
            gemImages[11] = loadGemImage(16);
            gemImages[12] = loadGemImage(24);
            gemImages[15] = loadGemImage(25);
        }
        else {
            // RES_GEM is closed and reopened between these groups, so each group starts from a
            // newly opened file. Entry 22 is loaded into both gemImages[5] and gemImages[11].
            openResource("/RES_GEM.bin");
            for (int i = 0; i < 5; i++) gemImages[i] = loadGemImage(17 + i);
            closeResource();
            openResource("/RES_GEM.bin");
            for (int i = 0; i < 5; i++) gemImages[6 + i] = loadGemImage(0 + i);
            gemImages[5] = loadGemImage(22);
            closeResource();
            openResource("/RES_GEM.bin");
            gemImages[11] = loadGemImage(22);
            gemImages[13] = loadGemImage(23);
            gemImages[12] = loadGemImage(24);
            gemImages[15] = loadGemImage(25);
            closeResource();
            openResource("/RES_GEM.bin");
            gemImages[14] = loadGemImage(26);
        }
        closeResource();
    }
}
