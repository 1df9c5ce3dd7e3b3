import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class PuzzleCanvas extends Canvas implements Runnable {
    public pzl midlet;
    public Thread thread;
    public Random random;
    public boolean isPainting = false;
    public int appState;
    public int nextAppState;
    public int stateTimer;
    public int currentScreen;
    public int targetScreen;
    public int frameCounter;
    public boolean stateEntered;
    public Image[] images = new Image[64];
    public int gameMode = -1;
    public int gameVariant = 0;
    public byte[] saveData;
    public int cornerRadius = 16;
    private static final String[] LANGUAGE_NAMES = {"English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol"};
    private static final String[] SELECT_LABELS;
    private static final String[] EXIT_LABELS;
    public boolean cheatsEnabled;
    public boolean hasUpsell;
    public String upsellUrl;
    public boolean isDemo;
    public String demoUrl;
    public static boolean showBoardLabels;
    public TextRenderer textRenderer;
    private int softKeyMargin = 3;
    private String paddedNumber = "";
    public long[] keyBits = {1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 65536L, 2048L, 1024L, 4096L, 8192L, 16384L,
            32768L, 131072L, 262144L, 524288L, 1048576L, 2097152L};
    public long[] previousKeys = new long[2];
    public long[] currentKeys = new long[2];
    public long[] pressedKeys = new long[2];
    public long heldKeys;
    public long tappedKeys;
    public long rawKeys = 0L;
    public boolean[] softLabelSet = {false, false};
    public int[] softLabels = new int[2];
    public Graphics graphics;
    public int screenWidth;
    public int screenHeight;
    public int originY;
    public int originX;
    public Graphics savedGraphics;
    public int savedOriginX;
    public int savedOriginY;
    // Sine values scaled to 100, one entry per 3 degrees
    public static final int[] SINE_TABLE;
    private int lastResource = 0;
    public boolean loading = false;
    public DataInputStream resourceStream = null;
    public InputStream resourceInput = null;
    public int[] penalties = {40, 20, 0};
    public String[] texts;
    public int language;
    public String[] textResources = {"/Text_en.bin", "/Text_fr.bin", "/Text_it.bin", "/Text_de.bin", "/Text_es.bin"};
    public boolean logoLoaded = false;
    // Per menu screen: back target, last item index, background
    public int[][] menuLinks = {{0, 1, 0}, {0, 4, 0}, {1, 2, 1}, new int[0], {1, 2, 2}, new int[0], {1, 0, 0}, {6, 1, 0},
            {-1, 0, -1}, {2, 0, 1}, {4, 0, 2}, {1, 1, -1}, {0, 1, -1}, {6, 1, 0}, {6, 1, -1}, {16, 0, 0}, {0, 0, 0},
            {17, 0, 0}, {18, 0, 0}, {1, 0, 0}};
    public int[] menuSelection = new int[32];
    public int dialogSelection = 0;
    public int confirmSelection = 0;
    public int demoSelection = 0;
    public int menuBackground = -1;
    public int inputTimer = 0;
    public int slideTimer = 0;
    public int helpTopic = 0;
    public int helpPage = 0;
    public int tickerX;
    public int tickerScreen;
    public int tickerItem;
    public int playerCount;
    // Per-player state: [0] phase, [2]/[3] piece position, [10] score, [12] shown score, [14] level, [15] board type
    public int[][] players;
    public char[][] boards;
    public char[][] linkFlags;
    public int[][] cellOffsets;
    public char[] matchFlags;
    public char[][] clearedCells;
    public int newRecordRank;
    public int message;
    public boolean paused;
    public int stage;
    public int playTime;
    public long demoStartTime;
    public long pauseStartTime;
    public String[] scoreTexts;
    public int[] pairColorCounts;
    public int[] columnColorCounts;
    public int[][] pendingGarbage;
    public int[] boardRows;
    public int[] firstVisibleRow;
    public int[] boardColumns;
    public int layout;
    public int[][][] boardPositions;
    public Image[] gemImages;
    public char[] randomTable;
    public boolean chooseDifficulty;
    public int[] dropSpeeds;
    public int[] groupCells;
    public boolean wasPaused;

    static {
        String[] audioPrompts = {"Enable Audio?", "Activer le son?", "Permetta l'Audio?", "Erlauben Sie Ton?",
                "\u00bfPermita El Sonido?"};
        String[] yesLabels = {"Yes", "Oui", "S\u00ec", "Ja", "S\u00ed"};
        String[] noLabels = {"No", "Non", "No", "Nein", "No"};
        SELECT_LABELS = new String[]{"SELECT", "S\u00c9LECT.", "SEL.", "AUSW.", "SELEC."};
        EXIT_LABELS = new String[]{"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR"};
        showBoardLabels = false;
        SINE_TABLE = new int[]{0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 49, 54, 58, 62, 66, 70, 74, 77, 80, 83, 86, 89, 91, 93,
                95, 96, 97, 98, 99, 99, 100, 99, 99, 98, 97, 96, 95, 93, 91, 89, 86, 83, 80, 77, 74, 70, 66, 62, 58, 54,
                50, 45, 40, 35, 30, 25, 20, 15, 10, 5, 0, -5, -10, -15, -20, -25, -30, -35, -40, -45, -49, -54, -58,
                -62, -66, -70, -74, -77, -80, -83, -86, -89, -91, -93, -95, -96, -97, -98, -99, -99, -100, -99, -99,
                -98, -97, -96, -95, -93, -91, -89, -86, -83, -80, -77, -74, -70, -66, -62, -58, -54, -50, -45, -40, -35,
                -30, -25, -20, -15, -10, -5};
    }

    public PuzzleCanvas(pzl midlet) {
        int[] gemFrameCounts = {8, 8, 12, 10, 5};
        tickerX = 0;
        tickerScreen = -1;
        tickerItem = -1;
        playerCount = 1;
        players = new int[2][128];
        boards = new char[2][384];
        linkFlags = new char[2][384];
        cellOffsets = new int[2][384];
        matchFlags = new char[384];
        clearedCells = new char[2][320];
        newRecordRank = -1;
        message = 0;
        paused = false;
        stage = 0;
        playTime = 0;
        demoStartTime = 0L;
        pauseStartTime = 0L;
        scoreTexts = new String[]{"00000000", "000", "000000", "000000"};
        pairColorCounts = new int[]{3, 4, 5, 5, 5};
        int[] altColorCounts = {3, 4, 4, 4, 5};
        columnColorCounts = new int[]{4, 5, 6, 6, 6};
        pendingGarbage = new int[2][16];
        boardRows = new int[]{13, 0, 13, 12, 0, 12};
        firstVisibleRow = new int[]{10, 0, 10, 11, 0, 11};
        boardColumns = new int[]{6, 0, 6, 6, 0, 6};
        layout = 0;
        boardPositions = new int[][][]{{{7, 21, 67, 43}, {0}, {1, 17, 56, 40, 56, 50}, {5, 29, 66, 38}, {0}, {1, 32, 57, 46}, {0},
                {0}}, {{0}, {0}, {74, 17, 63, 69, 69, 22}, {0}, {0}, {73, 32, 62, 133}, {0}, {0}}};
        gemImages = new Image[ResourceOffsets.gems.length];
        randomTable = new char[256];
        chooseDifficulty = false;
        dropSpeeds = GameData.dropSpeeds;
        groupCells = new int[64];
        wasPaused = false;
        this.midlet = midlet;
        setFullScreenMode(true);
        screenWidth = 128;
        screenHeight = 160;
        originX = 0;
        originY = 0;
        language = 0;
        loadTextTable(textResources[language]);
        random = new Random();
        appState = -1;
        nextAppState = 0;
        textRenderer = new TextRenderer(screenWidth, 5);
        saveData = new byte[145];
        if (!loadSaveData(saveData)) {
            resetSaveData();
            storeSaveData(saveData);
        }
        thread = new Thread(this);
        thread.start();
    }

    public final void keyReleased(int keyCode) {
        switch (keyCode) {
            case -8:
                rawKeys &= ~1L;
                return;
            case -7:
                rawKeys &= ~keyBits[18];
                return;
            case -6:
                if (appState == 32 && currentScreen != 8 && currentScreen != 101) {
                    break;
                }
                rawKeys &= ~keyBits[17];
                return;
            case -5:
                rawKeys &= ~keyBits[10];
                return;
            case -4:
                rawKeys &= ~keyBits[15];
                return;
            case -3:
                rawKeys &= ~keyBits[14];
                return;
            case -2:
                rawKeys &= ~keyBits[16];
                return;
            case -1:
                rawKeys &= ~keyBits[13];
                return;
            case 35:
                if (cheatsEnabled) {
                    rawKeys &= ~keyBits[19];
                    return;
                }
                break;
            case 42:
                rawKeys &= ~keyBits[12];
                return;
            case 48:
                if (cheatsEnabled) {
                    rawKeys &= ~keyBits[20];
                    return;
                }
                rawKeys &= ~1L;
                return;
            case 49:
                rawKeys &= ~1L;
                return;
            case 50:
                rawKeys &= ~keyBits[13];
                return;
            case 51:
                rawKeys &= ~1L;
                return;
            case 52:
                rawKeys &= ~keyBits[14];
                return;
            case 53:
                rawKeys &= ~keyBits[10];
                return;
            case 54:
                rawKeys &= ~keyBits[15];
                return;
            case 55:
                rawKeys &= ~1L;
                return;
            case 56:
                rawKeys &= ~keyBits[16];
                return;
            case 57:
                rawKeys &= ~1L;
                break;
            default:
                break;
        }
    }

    public final void keyPressed(int keyCode) {
        switch (keyCode) {
            case -8:
                rawKeys |= 1L;
                return;
            case -7:
                rawKeys |= keyBits[18];
                return;
            case -6:
                if (appState == 32 && currentScreen != 8 && currentScreen != 101) {
                    break;
                }
                rawKeys |= keyBits[17];
                return;
            case -5:
                rawKeys |= keyBits[10];
                return;
            case -4:
                rawKeys |= keyBits[15];
                return;
            case -3:
                rawKeys |= keyBits[14];
                return;
            case -2:
                rawKeys |= keyBits[16];
                return;
            case -1:
                rawKeys |= keyBits[13];
                return;
            case 35:
                if (cheatsEnabled) {
                    rawKeys |= keyBits[19];
                    return;
                }
                break;
            case 42:
                rawKeys |= keyBits[12];
                return;
            case 48:
                if (cheatsEnabled) {
                    rawKeys |= keyBits[20];
                    return;
                }
                rawKeys |= 1L;
                return;
            case 49:
                rawKeys |= 1L;
                return;
            case 50:
                rawKeys |= keyBits[13];
                return;
            case 51:
                rawKeys |= 1L;
                return;
            case 52:
                rawKeys |= keyBits[14];
                return;
            case 53:
                rawKeys |= keyBits[10];
                return;
            case 54:
                rawKeys |= keyBits[15];
                return;
            case 55:
                rawKeys |= 1L;
                return;
            case 56:
                rawKeys |= keyBits[16];
                return;
            case 57:
                rawKeys |= 1L;
                break;
            default:
                break;
        }
    }

    private void releaseAllKeys() {
        rawKeys &= ~keyBits[13];
        rawKeys &= ~keyBits[16];
        rawKeys &= ~keyBits[14];
        rawKeys &= ~keyBits[15];
        rawKeys &= ~keyBits[10];
        rawKeys &= ~keyBits[18];
        rawKeys &= ~keyBits[12];
        rawKeys &= ~keyBits[17];
        rawKeys &= ~keyBits[19];
        rawKeys &= ~keyBits[20];
        rawKeys &= ~1L;
    }

    private void shiftKeyState() {
        previousKeys[0] = currentKeys[0];
        currentKeys[0] = rawKeys;
        pressedKeys[0] = ~previousKeys[0] & currentKeys[0];
        selectKeyFrame(0);
        rawKeys &= ~(keyBits[17] | keyBits[18]);
    }

    private void selectKeyFrame(int index) {
        heldKeys = currentKeys[index];
        tappedKeys = pressedKeys[index];
    }

    private boolean isKeyHeld(int key) {
        if (key == 17) {
            return false;
        }
        if (key == 10 && (heldKeys & keyBits[17]) == keyBits[17]) {
            return true;
        }
        if ((heldKeys & keyBits[key]) == keyBits[key]) {
            return true;
        }
        return false;
    }

    private boolean isKeyTapped(int key) {
        if (key == 17) {
            return false;
        }
        if (key == 1) {
            if ((tappedKeys & keyBits[18]) != keyBits[18] && tappedKeys != 0L) {
                return true;
            }
        } else if (key == 10 && (tappedKeys & keyBits[17]) == keyBits[17]) {
            return true;
        }
        if (key == 21 && (heldKeys & keyBits[10]) == keyBits[10]) {
            return true;
        }
        if ((tappedKeys & keyBits[key]) == keyBits[key]) {
            return true;
        }
        return false;
    }

    private void writeSaveValue(int offset, int value, int size) {
        switch (size) {
            case 1:
                saveData[offset] = (byte) value;
                return;
            case 2:
                saveData[offset] = (byte) (value >> 8 & 0xff);
                saveData[offset + 1] = (byte) (value & 0xff);
                return;
            case 4:
                saveData[offset] = (byte) (value >> 24 & 0xff);
                saveData[offset + 1] = (byte) (value >> 16 & 0xff);
                saveData[offset + 2] = (byte) (value >> 8 & 0xff);
                saveData[offset + 3] = (byte) (value & 0xff);
                break;
            default:
                break;
        }
    }

    private void resetSaveData() {
        for (int i = 0; i < 145; i++) {
            saveData[i] = 0;
        }
        for (int i = 0; i < 5; i++) {
            writeSaveValue(5 + (i << 2), 10000 - i * 1000, 4);
            writeSaveValue(25 + (i << 2), 500 - i * 100, 4);
            writeSaveValue(45 + (i << 1), 5 - i, 2);
            writeSaveValue(65 + (i << 1), 10 - i, 2);
            writeSaveValue(75 + (i << 2), 10000 - i * 1000, 4);
            writeSaveValue(95 + (i << 2), 100 - i * 10, 4);
            writeSaveValue(115 + (i << 1), 5 - i, 2);
            writeSaveValue(135 + (i << 1), 10 - i, 2);
        }
        storeSaveData(saveData);
    }

    public final void run() {
        long startTime = 0L;
        long lastFrame = 0L;
        while (true) {
            try {
                while (true) {
                    long now = System.currentTimeMillis();
                    if (now - lastFrame < 50L && now - lastFrame >= 0L) {
                        try {
                            Thread.sleep(50L - (now - lastFrame));
                            lastFrame = now + (50L - (now - lastFrame));
                        } catch (InterruptedException e) {
                        }
                    } else {
                        try {
                            Thread.sleep(1L);
                            lastFrame = now + 1L;
                        } catch (InterruptedException e) {
                        }
                    }
                    if (!isPainting) {
                        repaint();
                    }
                }
            } catch (Exception e) {
            }
        }
    }

    private void setSoftLabel(int index, int textIndex) {
        softLabelSet[index] = true;
        softLabels[index] = textIndex;
    }

    private void pushGraphics(Graphics g, int x, int y) {
        savedGraphics = graphics;
        savedOriginX = originX;
        savedOriginY = originY;
        graphics = g;
        originX = x;
        originY = y;
    }

    private void popGraphics() {
        graphics = savedGraphics;
        originX = savedOriginX;
        originY = savedOriginY;
    }

    private void setColor(int color) {
        graphics.setColor(color);
    }

    private void fillRectAt(int x, int y, int width, int height) {
        graphics.fillRect(originX + x, originY + y, width, height);
    }

    private void drawRectAt(int x, int y, int width, int height) {
        graphics.drawRect(originX + x, originY + y, width, height);
    }

    private void setClipAt(int x, int y, int width, int height) {
        graphics.setClip(originX + x, originY + y, width, height);
    }

    private void drawImageCentered(Image image, int x, int y) {
        drawImageAt(image, x - (image.getWidth() >> 1), y - (image.getHeight() >> 1));
    }

    private void drawImageAt(Image image, int x, int y) {
        graphics.drawImage(image, originX + x, originY + y, Graphics.TOP | Graphics.LEFT);
    }

    private void drawLineAt(int x1, int y1, int x2, int y2) {
        graphics.drawLine(x1 + originX, y1 + originY, x2 + originX, y2 + originY);
    }

    private static int sin(int angle) {
        return SINE_TABLE[(angle % 360) / 3];
    }

    private static int cos(int angle) {
        return SINE_TABLE[((angle + 90) % 360) / 3];
    }

    private int randomInt(int range) {
        if (random != null) {
            return Math.abs(random.nextInt() % range);
        }
        return 0;
    }

    private void openResource(String name) {
        resourceInput = getClass().getResourceAsStream(name);
        resourceStream = new DataInputStream(resourceInput);
    }

    private void closeResource() {
        try {
            resourceStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        lastResource = -1;
    }

    private Image loadSpriteImage(int index) {
        int size = ResourceOffsets.gems[index + 1] - ResourceOffsets.gems[index];
        byte[] data = new byte[size];
        if (data.length < size) {
            data = new byte[size];
        }
        try {
            if (lastResource != -1) {
                resourceStream.skipBytes(ResourceOffsets.gems[index] - ResourceOffsets.gems[lastResource + 1]);
            } else {
                resourceStream.skipBytes(ResourceOffsets.gems[index]);
            }
            resourceStream.readFully(data, 0, size);
        } catch (Exception e) {
            e.printStackTrace();
        }
        lastResource = index;
        return Image.createImage(data, 0, size);
    }

    private Image loadImage(int index) {
        images[index] = null;
        int size = ResourceOffsets.images[index + 1] - ResourceOffsets.images[index];
        byte[] data = new byte[size];
        if (data.length < size) {
            data = new byte[size];
        }
        try {
            if (lastResource != -1) {
                resourceStream.skipBytes(ResourceOffsets.images[index] - ResourceOffsets.images[lastResource + 1]);
            } else {
                resourceStream.skipBytes(ResourceOffsets.images[index]);
            }
            resourceStream.readFully(data, 0, size);
        } catch (Exception e) {
            System.out.println("idx: " + index);
            System.out.println("nImg.lenght: " + images.length);
            e.printStackTrace();
        }
        images[index] = Image.createImage(data, 0, size);
        lastResource = index;
        return images[index];
    }

    private Image loadBackgroundImage(int index) {
        int size = ResourceOffsets.backgrounds[index + 1] - ResourceOffsets.backgrounds[index];
        byte[] data = new byte[size];
        if (data.length < size) {
            data = new byte[size];
        }
        try {
            resourceInput = getClass().getResourceAsStream("/RES_BG.bin");
            resourceStream = new DataInputStream(resourceInput);
            try {
                resourceStream.skipBytes(ResourceOffsets.backgrounds[index]);
                resourceStream.readFully(data, 0, size);
            } catch (Exception e) {
                System.out.println("idx: " + index);
                System.out.println("nImg.lenght: " + images.length);
                e.printStackTrace();
            }
            resourceStream.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return Image.createImage(data, 0, size);
    }

    // Runs the state setup on a worker thread while the busy overlay is shown
    private void startTransition(int unused) {
        loading = true;
        new Thread() {
            public final void run() {
                try {
                    switch (appState) {
                        case 16:
                            enterMenu();
                            break;
                        case 32:
                            startGame();
                            break;
                        case 256:
                            storeSaveData(saveData);
                            midlet.Exit();
                            return;
                        default:
                            break;
                    }
                    stateTimer = 0;
                } catch (Exception e) {
                    e.printStackTrace();
                }
                loading = false;
            }
        }.start();
    }

    private boolean drawBusyOverlay(Graphics g) {
        if (loading) {
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(0);
            g.fillRect(0, 0, screenWidth, screenHeight);
            g.setColor(4210752);
            String s = texts[22];
            for (int dx = -1; dx <= 1; dx++) {
                for (int dy = -1; dy <= 1; dy++) {
                    if (dx != 0 || dy != 0) {
                        g.drawString(s, dx + screenWidth - Font.getDefaultFont().stringWidth(s) - screenWidth / 30,
                                dy + screenHeight - Font.getDefaultFont().getHeight() - 2, Graphics.TOP | Graphics.LEFT);
                    }
                }
            }
            g.setColor(16777215);
            g.drawString(s, screenWidth - Font.getDefaultFont().stringWidth(s) - screenWidth / 30,
                    screenHeight - Font.getDefaultFont().getHeight() - 2, Graphics.TOP | Graphics.LEFT);
            return true;
        }
        return false;
    }

    private static boolean loadSaveData(byte[] data) {
        boolean loaded = false;
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore("PUZZLEPACK", true);
                byte[] record = store.getRecord(1);
                int length = record.length;
                int i;
                for (i = 0; i < length; i++) {
                    data[i] = record[i];
                }
                if (i > 0) {
                    loaded = true;
                }
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (Exception e) {
        }
        return loaded;
    }

    public static boolean storeSaveData(byte[] data) {
        boolean stored = false;
        RecordStore store = null;
        try {
            try {
                store = RecordStore.openRecordStore("PUZZLEPACK", true);
                if (store.getNumRecords() == 0) {
                    store.addRecord(data, 0, data.length);
                } else {
                    store.setRecord(1, data, 0, data.length);
                }
                stored = true;
            } finally {
                if (store != null) {
                    store.closeRecordStore();
                }
            }
        } catch (Exception e) {
        }
        return stored;
    }

    private void loadTextTable(String name) {
        byte[] data = readResource(name);
        texts = new String[133];
        int offset = 0;
        try {
            for (int i = 0; i < 133; i++) {
                short length = readShort(data, offset);
                offset += 2;
                texts[i] = new String(data, offset, length);
                offset += length;
            }
        } catch (Exception e) {
        }
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    private byte[] readResource(String name) {
        int length = resourceLength(name);
        byte[] data = new byte[length];
        try {
            DataInputStream stream = new DataInputStream(name.getClass().getResourceAsStream(name));
            for (int i = 0; i < length; i++) {
                data[i] = stream.readByte();
            }
            stream.close();
        } catch (IOException e) {
        }
        return data;
    }

    private static int resourceLength(String name) {
        int length = 0;
        try {
            InputStream stream = name.getClass().getResourceAsStream(name);
            while (stream.read() >= 0) {
                length++;
            }
            stream.close();
        } catch (IOException e) {
        }
        return length;
    }

    private static short readShort(byte[] data, int offset) {
        return (short) (((data[offset] & 0xff) << 8) + (data[offset + 1] & 0xff));
    }

    public final void enterMenu() {
        currentScreen = -1;
        int length = menuSelection.length;
        if (gameMode == -1) {
            targetScreen = 15;
            for (int i = 0; i < length; i++) {
                menuSelection[i] = 0;
            }
            if (midlet.upsellURL != null) {
                hasUpsell = true;
                upsellUrl = midlet.upsellURL;
                menuLinks[1][1] = 5;
            }
            if (midlet.demoURL != null) {
                isDemo = true;
                demoUrl = midlet.demoURL;
            }
        } else if (gameMode == 0) {
            targetScreen = 2;
        } else {
            targetScreen = 4;
        }
        paused = false;
        stateEntered = false;
        menuBackground = -1;
        loadMenuAssets();
    }

    private void unloadMenuImage() {
        images[1] = null;
    }

    private void loadMenuAssets() {
        openResource("/RES_IMG.bin");
        if (!logoLoaded) {
            loadImage(0);
        }
        if (!logoLoaded) {
            loadImage(1);
            logoLoaded = true;
        }
        loadImage(5);
        loadImage(6);
        closeResource();
        openResource("/RES_IMG.bin");
        loadImage(5);
        loadImage(6);
        closeResource();
        openResource("/RES_GEM.bin");
        for (int i = 0; i < 5; i++) {
            gemImages[0 + i] = loadSpriteImage(0 + i);
        }
        for (int i = 0; i < 6; i++) {
            gemImages[5 + i] = loadSpriteImage(5 + i);
        }
        closeResource();
        textRenderer.openFonts();
        textRenderer.loadFont(3, 0, GameData.largeFontData, 11);
        textRenderer.loadFont(0, 1, GameData.smallFontData, 12);
        textRenderer.loadFont(1, 2, GameData.mediumFontData, 13);
        textRenderer.closeFonts();
        if (midlet.cheats) {
            cheatsEnabled = true;
        }
    }

    private void updateMenu() {
        if (currentScreen != targetScreen) {
            if (menuBackground != menuLinks[targetScreen][2] && menuLinks[targetScreen][2] != -1) {
                menuBackground = menuLinks[targetScreen][2];
                inputTimer = 0;
                for (int i = 0; i < 12; i++) {
                    cellOffsets[0][i] = screenHeight + randomInt(screenHeight / 4);
                    cellOffsets[1][i] = randomInt(screenHeight / 30) + 1;
                }
                switch (menuBackground) {
                    case 0: {
                        int length = menuSelection.length;
                        menuSelection[0] = 0;
                        for (int i = 2; i < length; i++) {
                            menuSelection[i] = 0;
                        }
                        gameMode = 2;
                        openResource("/RES_IMG.bin");
                        loadImage(2);
                        loadImage(3);
                        loadImage(4);
                        loadImage(11);
                        closeResource();
                        break;
                    }
                    case 1: {
                        for (int i = 0; i < 5; i++) {
                            gemImages[0 + i] = null;
                        }
                        images[1] = null;
                        openResource("/RES_IMG.bin");
                        loadImage(7);
                        loadImage(8);
                        loadImage(9);
                        loadImage(10);
                        closeResource();
                        break;
                    }
                    case 2: {
                        for (int i = 0; i < 6; i++) {
                            gemImages[5 + i] = null;
                        }
                        gemImages[16] = null;
                        images[1] = null;
                        openResource("/RES_IMG.bin");
                        loadImage(11);
                        loadImage(12);
                        closeResource();
                        break;
                    }
                    default:
                        break;
                }
            }
            currentScreen = targetScreen;
            frameCounter = 0;
            stateEntered = true;
        } else {
            stateEntered = false;
            frameCounter += 3;
            inputTimer += 3;
            slideTimer += 3;
        }
        switch (currentScreen) {
            case 0:
                if (stateEntered) {
                    setSoftLabel(0, 84);
                    setSoftLabel(1, 81);
                }
                if (isKeyTapped(1)) {
                    targetScreen = 1;
                    slideTimer = 0;
                    menuSelection[1] = 0;
                    break;
                }
                if (isKeyTapped(18)) {
                    targetScreen = 12;
                    confirmSelection = 1;
                    setSoftLabel(1, 80);
                }
                break;
            case 1:
                if (stateEntered) {
                    if (images[1] == null) {
                        images[7] = null;
                        images[8] = null;
                        images[9] = null;
                        images[10] = null;
                        images[11] = null;
                        images[12] = null;
                        openResource("/RES_IMG.bin");
                        loadImage(1);
                        closeResource();
                        openResource("/RES_GEM.bin");
                        for (int i = 0; i < 6; i++) {
                            gemImages[5 + i] = loadSpriteImage(5 + i);
                        }
                        closeResource();
                        openResource("/RES_GEM.bin");
                        for (int i = 0; i < 5; i++) {
                            gemImages[0 + i] = loadSpriteImage(0 + i);
                        }
                        gemImages[16] = loadSpriteImage(16);
                        closeResource();
                    }
                    setSoftLabel(1, 80);
                }
                if (isKeyTapped(10)) {
                    if (inputTimer > 3) {
                        int upsellItem;
                        int exitItem;
                        if (hasUpsell) {
                            upsellItem = 4;
                            exitItem = 5;
                        } else {
                            upsellItem = 5;
                            exitItem = 4;
                        }
                        switch (menuSelection[currentScreen]) {
                            case 0:
                                gameMode = 1;
                                targetScreen = 4;
                                break;
                            case 1:
                                gameMode = 0;
                                targetScreen = 2;
                                break;
                            case 2:
                                targetScreen = 6;
                                break;
                            case 3:
                                targetScreen = 17;
                                break;
                            default:
                                break;
                        }
                        if (menuSelection[currentScreen] == exitItem) {
                            targetScreen = 11;
                            confirmSelection = 1;
                        }
                        if (menuSelection[currentScreen] == upsellItem) {
                            targetScreen = 19;
                        }
                        break;
                    }
                    inputTimer = 0;
                    slideTimer = 99999999;
                    break;
                }
                if (isKeyTapped(14)) {
                    if (inputTimer > 3) {
                        if (menuSelection[currentScreen] > 0) {
                            menuSelection[currentScreen]--;
                        } else {
                            menuSelection[currentScreen] = menuLinks[currentScreen][1];
                        }
                        inputTimer = 0;
                        break;
                    }
                    inputTimer = 0;
                    slideTimer = 99999999;
                    break;
                }
                if (isKeyTapped(15)) {
                    if (inputTimer > 3) {
                        if (menuSelection[currentScreen] < menuLinks[currentScreen][1]) {
                            menuSelection[currentScreen]++;
                        } else {
                            menuSelection[currentScreen] = 0;
                        }
                        inputTimer = 0;
                        break;
                    }
                    inputTimer = 0;
                    slideTimer = 99999999;
                    break;
                }
                if (isKeyTapped(18)) {
                    targetScreen = menuLinks[currentScreen][0];
                }
                break;
            case 2:
            case 4:
                if (stateEntered) {
                    setSoftLabel(0, 84);
                    setSoftLabel(1, 80);
                }
                if (isKeyTapped(10)) {
                    switch (currentScreen) {
                        case 2:
                            switch (menuSelection[currentScreen]) {
                                case 0:
                                    gameVariant = 0;
                                    nextAppState = 32;
                                    break;
                                case 1:
                                    setSoftLabel(0, 86);
                                    setSoftLabel(1, 80);
                                    targetScreen = 8;
                                    break;
                                case 2:
                                    targetScreen = 9;
                                    helpTopic = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        case 4:
                            switch (menuSelection[currentScreen]) {
                                case 0:
                                    gameVariant = 0;
                                    nextAppState = 32;
                                    break;
                                case 1:
                                    setSoftLabel(0, 86);
                                    setSoftLabel(1, 80);
                                    targetScreen = 8;
                                    break;
                                case 2:
                                    targetScreen = 10;
                                    helpTopic = 0;
                                    break;
                                default:
                                    break;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (isKeyTapped(14)) {
                    if (menuSelection[currentScreen] > 0) {
                        menuSelection[currentScreen]--;
                    } else {
                        menuSelection[currentScreen] = menuLinks[currentScreen][1];
                    }
                    if (currentScreen == 1) {
                        inputTimer = 0;
                        slideTimer = 99999999;
                    }
                    break;
                }
                if (isKeyTapped(15)) {
                    if (menuSelection[currentScreen] < menuLinks[currentScreen][1]) {
                        menuSelection[currentScreen]++;
                    } else {
                        menuSelection[currentScreen] = 0;
                    }
                    if (currentScreen == 1) {
                        inputTimer = 0;
                        slideTimer = 99999999;
                    }
                    break;
                }
                if (isKeyTapped(18)) {
                    targetScreen = menuLinks[currentScreen][0];
                }
                break;
            case 6: {
                if (stateEntered) {
                    setSoftLabel(0, 84);
                    setSoftLabel(1, 80);
                }
                if (isKeyTapped(10)) {
                    switch (menuSelection[currentScreen]) {
                        case 0:
                            targetScreen = 7;
                            break;
                        default:
                            break;
                    }
                    break;
                }
                if (isKeyTapped(13)) {
                    if (menuSelection[currentScreen] > 0) {
                        menuSelection[currentScreen]--;
                        break;
                    }
                    menuSelection[currentScreen] = menuLinks[currentScreen][1];
                    break;
                }
                if (isKeyTapped(16)) {
                    if (menuSelection[currentScreen] < menuLinks[currentScreen][1]) {
                        menuSelection[currentScreen]++;
                        break;
                    }
                    menuSelection[currentScreen] = 0;
                    break;
                }
                if (isKeyTapped(15) || isKeyTapped(14) || !isKeyTapped(18)) {
                    break;
                }
                storeSaveData(saveData);
                targetScreen = menuLinks[currentScreen][0];
                break;
            }
            case 7:
            case 13:
                if (stateEntered) {
                    menuSelection[currentScreen] = 1;
                }
                if (isKeyTapped(10)) {
                    if (currentScreen == 7) {
                        if (menuSelection[currentScreen] == 0) {
                            targetScreen = 13;
                            break;
                        }
                        targetScreen = menuLinks[currentScreen][0];
                        break;
                    }
                    if (menuSelection[currentScreen] == 0) {
                        resetSaveData();
                        targetScreen = 14;
                        break;
                    }
                    targetScreen = menuLinks[currentScreen][0];
                    break;
                }
                if (!isKeyTapped(13) && !isKeyTapped(16)) {
                    if (isKeyTapped(18)) {
                        targetScreen = menuLinks[currentScreen][0];
                    }
                    break;
                }
                if (menuSelection[currentScreen] == 0) {
                    menuSelection[currentScreen] = 1;
                    break;
                }
                menuSelection[currentScreen] = 0;
                break;
            case 8:
                if (isKeyTapped(18)) {
                    if (gameMode == 0) {
                        targetScreen = 2;
                        break;
                    }
                    targetScreen = 4;
                }
                break;
            case 9:
            case 10:
                switch (helpTopic) {
                    case 0:
                        if (isKeyTapped(10)) {
                            helpTopic = menuSelection[currentScreen] + 1;
                            helpPage = 0;
                            break;
                        }
                        if (isKeyTapped(13)) {
                            if (menuSelection[currentScreen] > 0) {
                                menuSelection[currentScreen]--;
                                break;
                            }
                            menuSelection[currentScreen] = gameMode == 0 ? 0 : 0;
                            break;
                        }
                        if (isKeyTapped(16)) {
                            if (menuSelection[currentScreen] < (gameMode == 0 ? 0 : 0)) {
                                menuSelection[currentScreen]++;
                                break;
                            }
                            menuSelection[currentScreen] = 0;
                            break;
                        }
                        if (isKeyTapped(18)) {
                            if (gameMode == 0) {
                                targetScreen = 2;
                            } else {
                                targetScreen = 4;
                            }
                        }
                        break;
                    default:
                        if (isKeyTapped(10)) {
                            int pageCount = 0;
                            switch (helpTopic) {
                                case 1:
                                    if (gameMode == 0) {
                                        pageCount = 5;
                                        break;
                                    }
                                    pageCount = 4;
                                    break;
                                case 2:
                                    if (gameMode == 0) {
                                        pageCount = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (helpPage < pageCount - 1) {
                                helpPage++;
                                break;
                            }
                            helpTopic = 0;
                            break;
                        }
                        if (isKeyTapped(14)) {
                            if (helpPage > 0) {
                                helpPage--;
                            }
                            break;
                        }
                        if (isKeyTapped(15)) {
                            int pageCount = 0;
                            switch (helpTopic) {
                                case 1:
                                    if (gameMode == 0) {
                                        pageCount = 5;
                                        break;
                                    }
                                    pageCount = 4;
                                    break;
                                case 2:
                                    if (gameMode == 0) {
                                        pageCount = 2;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            if (helpPage < pageCount - 1) {
                                helpPage++;
                            }
                            break;
                        }
                        if (isKeyTapped(18)) {
                            helpTopic = 0;
                        }
                        break;
                }
                break;
            case 11:
            case 12:
                if (stateEntered) {
                    confirmSelection = 1;
                }
                if (isKeyTapped(10)) {
                    if (confirmSelection == 0) {
                        nextAppState = 256;
                        break;
                    }
                    targetScreen = menuLinks[currentScreen][0];
                    break;
                }
                if (isKeyTapped(13)) {
                    confirmSelection = confirmSelection + 1 & 1;
                    break;
                }
                if (isKeyTapped(16)) {
                    confirmSelection = confirmSelection + 1 & 1;
                    break;
                }
                if (isKeyTapped(18)) {
                    targetScreen = menuLinks[currentScreen][0];
                    if (currentScreen == 12) {
                        setSoftLabel(1, 81);
                        break;
                    }
                    setSoftLabel(1, 80);
                }
                break;
            case 14:
                if (stateEntered) {
                    setSoftLabel(0, 86);
                    setSoftLabel(1, 80);
                }
                if (isKeyTapped(18)) {
                    targetScreen = menuLinks[currentScreen][0];
                }
                break;
            case 15:
                if (isKeyTapped(13)) {
                    language--;
                    if (language < 0) {
                        language = 4;
                    }
                    break;
                }
                if (isKeyTapped(16)) {
                    language++;
                    if (language > 4) {
                        language = 0;
                    }
                    break;
                }
                if (isKeyTapped(10)) {
                    loadTextTable(textResources[language]);
                    targetScreen = 18;
                    break;
                }
                if (isKeyTapped(18)) {
                    nextAppState = 256;
                }
                break;
            case 17:
                if (stateEntered) {
                    setSoftLabel(0, 86);
                    setSoftLabel(1, 80);
                }
                if (isKeyTapped(18)) {
                    setSoftLabel(0, 84);
                    targetScreen = menuLinks[0][1];
                }
                break;
            case 18:
                if (stateEntered) {
                    stateTimer = 0;
                }
                break;
            case 19:
                if (stateEntered) {
                    setSoftLabel(0, 84);
                    setSoftLabel(1, 80);
                    menuSelection[19] = 0;
                }
                if (isKeyTapped(10)) {
                    if (menuSelection[19] == 0) {
                        targetScreen = menuLinks[19][0];
                        break;
                    }
                    openUrl(upsellUrl);
                    break;
                }
                if (isKeyTapped(13)) {
                    menuSelection[19] = menuSelection[19] + 1 & 1;
                    break;
                }
                if (isKeyTapped(16)) {
                    menuSelection[19] = menuSelection[19] + 1 & 1;
                    break;
                }
                if (isKeyTapped(18)) {
                    targetScreen = menuLinks[19][0];
                    setSoftLabel(1, 80);
                }
                break;
            default:
                break;
        }
        int fontId = 1;
        if (gameMode == 0) {
            fontId = 3;
        }
        setClipAt(0, 0, screenWidth, screenHeight);
        switch (menuBackground) {
            case 0:
                setColor(0);
                fillRectAt(0, 0, screenWidth, screenHeight);
                break;
            case 1: {
                setColor(0);
                fillRectAt(0, 0, screenWidth, screenHeight);
                int spacing = screenWidth / 6;
                for (int i = 0; i < 6; i++) {
                    setClipAt(i * spacing, cellOffsets[0][i], 9, 9);
                    drawImageAt(gemImages[5 + i % 6], i * spacing, cellOffsets[0][i]);
                    cellOffsets[0][i] += cellOffsets[1][i];
                    if (cellOffsets[0][i] > screenHeight) {
                        cellOffsets[0][i] -= screenHeight + 36;
                        cellOffsets[1][i] = randomInt(screenHeight / 30) + 1;
                    }
                }
                setClipAt(0, 0, screenWidth, screenHeight);
                drawImageAt(images[8], 0, 0);
                drawImageCentered(images[9], screenWidth / 2, 35);
                drawImageCentered(images[2], screenWidth / 2, 150);
                break;
            }
            case 2: {
                setColor(0);
                fillRectAt(0, 0, screenWidth, screenHeight);
                int spacing = screenWidth / 12;
                for (int i = 0; i < 12; i++) {
                    setClipAt(i * spacing, screenHeight - cellOffsets[0][i], 9, 9);
                    drawImageAt(gemImages[0 + i % 5], i * spacing - 81, screenHeight - cellOffsets[0][i]);
                    cellOffsets[0][i] -= cellOffsets[1][i];
                    if (cellOffsets[0][i] < 0) {
                        cellOffsets[0][i] += screenHeight + 36;
                        cellOffsets[1][i] = randomInt(screenHeight / 30) + 1;
                    }
                }
                setClipAt(0, 0, screenWidth, screenHeight);
                drawImageCentered(images[12], screenWidth / 2, 35);
                drawImageCentered(images[2], screenWidth / 2, 150);
                break;
            }
            default:
                break;
        }
        setClipAt(0, 0, screenWidth, screenHeight);
        switch (currentScreen) {
            case 0: {
                int spacing = screenWidth / 6;
                int spacing2 = screenWidth / 6;
                for (int i = 0; i < 6; i++) {
                    setClipAt(i * spacing, cellOffsets[0][i], 9, 9);
                    drawImageAt(gemImages[5 + i % 6], i * spacing, cellOffsets[0][i]);
                    cellOffsets[0][i] -= cellOffsets[1][i];
                    if (cellOffsets[0][i] < -18) {
                        cellOffsets[0][i] += screenHeight + 36;
                        cellOffsets[1][i] = randomInt(screenHeight / 30) + 1;
                    }
                }
                for (int i = 0; i < 6; i++) {
                    setClipAt(i * spacing2, cellOffsets[0][i + 6], 9, 9);
                    drawImageAt(gemImages[0 + i % 5], i * spacing2 - 81, cellOffsets[0][i + 6]);
                    cellOffsets[0][i + 6] -= cellOffsets[1][i + 6];
                    if (cellOffsets[0][i + 6] < -18) {
                        cellOffsets[0][i + 6] += screenHeight + 36;
                        cellOffsets[1][i + 6] = randomInt(screenHeight / 30) + 1;
                    }
                }
            }
            case 1: {
                setClipAt(0, 0, screenWidth, screenHeight);
                drawImageCentered(images[1], screenWidth / 2, 40);
                drawImageCentered(images[2], screenWidth / 2, 150);
                if (currentScreen == 0) {
                    if ((frameCounter / 3 & 8) == 0) {
                        textRenderer.margin = screenWidth;
                        textRenderer.drawString(0, texts[29], screenWidth / 2,
                                150 - (150 - (40 + images[1].getHeight() / 2)) / 2, 160);
                    }
                    inputTimer = 0;
                    return;
                }
                int slideOffset = slideTimer * 10 - 160;
                setClipAt(0, 0, screenWidth, screenHeight);
                drawImageCentered(images[1], screenWidth / 2, 40);
                if (slideOffset <= 240) {
                    inputTimer = 0;
                    return;
                }
                int textIndex = 31 + menuSelection[currentScreen];
                if (!hasUpsell && menuSelection[currentScreen] == 4) {
                    textIndex++;
                }
                setClipAt(0, 0, screenWidth, screenHeight);
                int itemFont = 0;
                if (menuSelection[currentScreen] == 0) {
                    itemFont = 1;
                } else if (menuSelection[currentScreen] == 1) {
                    itemFont = 3;
                }
                textRenderer.drawString(itemFont, texts[textIndex], screenWidth / 2, 110, 40);
                int halfWidth = textRenderer.stringWidth(itemFont, texts[textIndex]) / 2;
                drawImageCentered(images[3], 64 - halfWidth - images[3].getWidth() - 2, 110);
                drawImageCentered(images[4], 64 + halfWidth + images[3].getWidth() + 2, 110);
                drawMenuRow(currentScreen, textIndex - 31, 140);
                break;
            }
            case 2: {
                drawHighlight(110 - textRenderer.fontHeight(3) / 2, 0, textRenderer.fontHeight(3));
                textRenderer.drawString(3, texts[38 + menuSelection[currentScreen]], screenWidth / 2, 110, 40);
                int textWidth = textRenderer.wrappedWidth(3, texts[38 + menuSelection[currentScreen]], 0);
                drawCorners(screenWidth / 2 - textWidth / 2 - images[6].getWidth() * 2,
                        screenWidth / 2 + textWidth / 2 + images[6].getWidth() * 2, 110);
                drawMenuRow(currentScreen, menuSelection[currentScreen], 140);
                return;
            }
            case 4: {
                int maxWidth = screenWidth - (14 + 4 * images[6].getWidth());
                textRenderer.margin = maxWidth;
                int textWidth = textRenderer.wrappedWidth(1, texts[42 + menuSelection[currentScreen]], 0);
                textRenderer.drawString(1, texts[42 + menuSelection[currentScreen]], screenWidth / 2, 110, 160);
                drawCorners(64 - textWidth / 2 - images[6].getWidth() * 2, 64 + textWidth / 2 + images[6].getWidth() * 2,
                        110);
                drawMenuRow(currentScreen, menuSelection[currentScreen], 140);
                return;
            }
            case 6: {
                int height = textRenderer.fontHeight(0);
                textRenderer.drawString(0, texts[33], screenWidth / 2, 10, 40);
                drawHighlight(30, menuSelection[currentScreen], height);
                images[6].getWidth();
                textRenderer.stringWidth(0, texts[25]);
                textRenderer.drawString(0, texts[55], 10, 30, 0);
                drawMenuRow(currentScreen, menuSelection[currentScreen], 140);
                return;
            }
            case 7:
            case 13:
                if (currentScreen == 7) {
                    textRenderer.drawString(0, texts[20], screenWidth / 2, 20, 160);
                } else {
                    textRenderer.drawString(0, texts[21], screenWidth / 2, 20, 160);
                }
                drawHighlight(80 - textRenderer.fontHeight(0) / 2, menuSelection[currentScreen], textRenderer.fontHeight(0));
                textRenderer.drawString(0, texts[2], screenWidth / 2, 80, 40);
                textRenderer.drawString(0, texts[3], screenWidth / 2, 100, 40);
                return;
            case 8:
                drawHighScores(-1);
                return;
            case 9:
            case 10: {
                int maxWidth = screenWidth - 12;
                textRenderer.margin = maxWidth;
                drawBackground();
                setClipAt(4, 4, screenWidth - 8, screenHeight - 8);
                switch (helpTopic) {
                    case 0: {
                        textRenderer.drawString(0, texts[6], screenWidth >> 1, 14, 8);
                        int halfHeight = textRenderer.fontHeight(0) >> 1;
                        if (gameMode == 0) {
                            int height = textRenderer.textHeight(0,
                                    textRenderer.wrapText(0, texts[56 + menuSelection[currentScreen]], maxWidth));
                            drawBoardPanel(screenHeight / 2 - halfHeight, menuSelection[currentScreen], height);
                            setColor(16777215);
                        } else {
                            int height = textRenderer.textHeight(0,
                                    textRenderer.wrapText(0, texts[58 + menuSelection[currentScreen]], maxWidth));
                            drawBoardPanel(screenHeight / 2 - halfHeight, menuSelection[currentScreen], height);
                            setColor(16777215);
                        }
                        for (int topic = 0; topic < (gameMode == 0 ? 1 : 1); topic++) {
                            if (gameMode == 0) {
                                textRenderer.margin = maxWidth;
                                textRenderer.drawString(0, texts[56 + topic], screenWidth >> 1,
                                        (screenHeight >> 1) - halfHeight + topic * 20, 128);
                            } else {
                                textRenderer.margin = maxWidth;
                                textRenderer.drawString(0, texts[58 + topic], screenWidth >> 1,
                                        (screenHeight >> 1) - halfHeight + topic * 20, 128);
                            }
                        }
                        return;
                    }
                    default: {
                        textRenderer.margin = maxWidth;
                        textRenderer.drawString(0,
                                texts[gameMode == 0 ? 56 + menuSelection[currentScreen] : 58 + menuSelection[currentScreen]],
                                screenWidth / 2, 14, 160);
                        int pageCount = 0;
                        int firstText = 0;
                        switch (helpTopic) {
                            case 1:
                                if (gameMode == 0) {
                                    firstText = 107;
                                    pageCount = 5;
                                    break;
                                }
                                firstText = 123;
                                pageCount = 4;
                                break;
                            case 2:
                                if (gameMode == 0) {
                                    firstText = 120;
                                    pageCount = 2;
                                }
                                break;
                            default:
                                break;
                        }
                        textRenderer.drawString(fontId, "" + (helpPage + 1) + " / " + pageCount,
                                screenWidth - (4 + textRenderer.stringWidth(fontId, "" + (helpPage + 1) + "/" + pageCount)), 136, 8);
                        textRenderer.margin = maxWidth;
                        textRenderer.drawString(0, texts[firstText + helpPage], 4, 28, 2);
                        setClipAt(0, 0, screenWidth, screenHeight);
                        if (helpPage != 0) {
                            drawImageAt(images[6], 10 - images[6].getWidth() + 10, 15);
                        }
                        if (helpPage + 1 != pageCount) {
                            drawImageAt(images[5], screenWidth - 20, 15);
                        }
                        return;
                    }
                }
            }
            case 11:
            case 12:
                drawHighlight(80 - textRenderer.fontHeight(0) / 2, confirmSelection, textRenderer.fontHeight(0));
                setColor(16777215);
                textRenderer.margin = screenWidth;
                textRenderer.drawString(0, texts[11], screenWidth / 2, 20, 160);
                textRenderer.drawString(0, texts[2], screenWidth / 2, 80, 40);
                textRenderer.drawString(0, texts[3], screenWidth / 2, 100, 40);
                return;
            case 14:
                textRenderer.margin = screenWidth - 4;
                textRenderer.drawString(0, texts[12], screenWidth / 2, 20, 160);
                return;
            case 15:
                drawLanguageMenu(graphics);
                return;
            case 16:
                return;
            case 17:
                textRenderer.drawString(0, texts[7], screenWidth / 2, 10, 72);
                textRenderer.drawString(0, "Example Games Puzzle Pack BLUE", screenWidth / 2, 28, 8);
                textRenderer.drawString(0, "v" + midlet.getAppProperty("MIDlet-Version"), screenWidth / 2,
                        28 + textRenderer.fontHeight(0), 8);
                textRenderer.margin = screenWidth;
                textRenderer.drawString(0, "\u00a9 Example Games 2007", screenWidth / 2, screenHeight - 28, 72);
                return;
            case 18:
                setColor(16777215);
                fillRectAt(0, 0, screenWidth, screenHeight);
                drawImageCentered(images[0], screenWidth / 2, screenHeight / 2);
                if (isKeyTapped(10) || isKeyTapped(18)) {
                    targetScreen = 0;
                }
                if (stateTimer >= 120) {
                    targetScreen = 0;
                    return;
                }
                break;
            case 19:
                drawHighlight(80 + menuSelection[19] * 20 - textRenderer.fontHeight(0) / 2, 0, textRenderer.fontHeight(0));
                textRenderer.drawString(0, texts[3], screenWidth / 2, 80, 40);
                textRenderer.drawString(0, texts[2], screenWidth / 2, 100, 40);
                textRenderer.drawString(0, texts[35], screenWidth / 2, 10, 40);
                return;
            default:
                break;
        }
    }

    // Scrolling description line under the selected menu item
    private void drawMenuRow(int screen, int item, int y) {
        if (screen == 0) {
            return;
        }
        int height = textRenderer.fontHeight(0);
        int top = y - (height + 2);
        setColor(0);
        fillRectAt(0, top, screenWidth, height);
        setColor(16777215);
        drawLineAt(0, top - 1, screenWidth, top - 1);
        drawLineAt(0, top + height + 1, screenWidth, top + height + 1);
        setColor(8421504);
        drawLineAt(0, top, screenWidth, top);
        drawLineAt(0, top + height, screenWidth, top + height);
        int firstText = 0;
        switch (screen) {
            case 0:
                firstText = 79;
                break;
            case 1:
                firstText = 60;
                break;
            case 2:
                firstText = 67;
                break;
            case 4:
                firstText = 71;
                break;
            case 6:
                firstText = 78;
                break;
            default:
                break;
        }
        if (screen == tickerScreen && item == tickerItem) {
            tickerX -= 2;
            if (tickerX < -textRenderer.stringWidth(0, texts[firstText + item])) {
                tickerX = screenWidth;
            }
        } else {
            tickerScreen = screen;
            tickerItem = item;
            tickerX = screenWidth;
        }
        textRenderer.drawString(0, texts[firstText + item], tickerX, top + (height >> 1) + 1, 33);
    }

    private void drawCorners(int leftX, int rightX, int y) {
        drawImageAt(images[6], leftX, y - images[5].getHeight() / 2);
        drawImageAt(images[5], rightX - images[5].getWidth(), y - images[5].getHeight() / 2);
    }

    private void drawHighlight(int top, int row, int height) {
        setColor(16777215);
        drawRectAt(0, top + row * 20 - 2, screenWidth, height + 4);
        setColor(263328);
        fillRectAt(0, top + row * 20 - 1, screenWidth, height + 3);
    }

    private void drawBoardPanel(int top, int row, int height) {
        setColor(16777215);
        drawRectAt(0, top + row * 20 - 2, screenWidth, height + 4);
        setColor(263328);
        fillRectAt(0, top + row * 20 - 1, screenWidth, height + 3);
    }

    private void drawHighScores(int highlight) {
        int sideMargin;
        if (gameMode == 0) {
            sideMargin = 40;
        } else {
            sideMargin = 2;
        }
        int maxWidth = screenWidth - sideMargin;
        int scoreShift;
        if (gameMode == 0) {
            scoreShift = 6;
        } else {
            scoreShift = 0;
        }
        drawBackground();
        textRenderer.margin = maxWidth;
        textRenderer.drawString(0, texts[47 + gameMode], screenWidth / 2, 10, 160);
        setColor(16777215);
        int top;
        int headerX;
        int rankX;
        int headerLift;
        int columnWidth;
        if (gameMode == 0) {
            top = 35;
            headerX = 22;
            rankX = 7;
            headerLift = 0;
            columnWidth = 30;
        } else {
            top = 40;
            headerX = 15;
            rankX = 15;
            headerLift = 10;
            columnWidth = 35;
        }
        int lineHeight = textRenderer.fontHeight(0);
        if (gameMode == 1) {
            textRenderer.drawString(0, texts[49], headerX + columnWidth + scoreShift, top - headerLift, 4);
            textRenderer.margin = columnWidth;
            textRenderer.drawString(0, texts[50], headerX + 2 * columnWidth + scoreShift + 5, top - headerLift, 4);
            textRenderer.drawString(0, texts[51], headerX + 3 * columnWidth, top - headerLift, 4);
        } else {
            int headerStart = headerX - columnWidth / 2;
            textRenderer.drawString(0, texts[49], headerStart + columnWidth + scoreShift, top - headerLift, 4);
            textRenderer.margin = columnWidth;
            textRenderer.drawString(0, texts[50], headerStart + 2 * columnWidth + scoreShift + 2, top - headerLift, 4);
            textRenderer.drawString(0, texts[51], headerStart + 3 * columnWidth + scoreShift / 2, top - headerLift, 4);
            textRenderer.drawString(0, texts[52], headerStart + 4 * columnWidth, top - headerLift, 4);
        }
        int base;
        if (gameMode == 0) {
            base = 5;
        } else {
            base = 75;
        }
        for (int rank = 0; rank < 5; rank++) {
            if (highlight == rank) {
                setColor(16711680);
            } else {
                setColor(16777215);
            }
            int score = saveData[base + (rank << 2)] << 24 & 0xff000000 | saveData[base + (rank << 2) + 1] << 16 & 0xff0000
                    | saveData[base + (rank << 2) + 2] << 8 & 0xff00 | saveData[base + (rank << 2) + 3] & 0xff;
            int gems = saveData[base + 20 + (rank << 2)] << 24 & 0xff000000
                    | saveData[base + 20 + (rank << 2) + 1] << 16 & 0xff0000
                    | saveData[base + 20 + (rank << 2) + 2] << 8 & 0xff00 | saveData[base + 20 + (rank << 2) + 3] & 0xff;
            int chain = saveData[base + 20 + 20 + (rank << 1)] << 8 & 0xff00 | saveData[base + 20 + 20 + (rank << 1) + 1] & 0xff;
            int level = saveData[base + 20 + 40 + (rank << 1)] << 8 & 0xff00 | saveData[base + 20 + 40 + (rank << 1) + 1] & 0xff;
            textRenderer.drawRawString(0, "" + (rank + 1), rankX, top + (rank + 1) * lineHeight, 2);
            int divisor = 1;
            int offset = 0;
            if (gameMode == 1) {
                for (int digit = 0; digit < 8 && (digit == 0 || score / divisor != 0); digit++) {
                    textRenderer.drawRawString(0, "" + score / divisor % 10, rankX + columnWidth - offset + scoreShift,
                            top + (rank + 1) * lineHeight, 2);
                    divisor *= 10;
                    offset += textRenderer.fontHeight(0) / 2;
                }
                textRenderer.drawRawString(0, "" + gems, rankX + 2 * columnWidth + scoreShift, top + (rank + 1) * lineHeight,
                        2);
                textRenderer.drawRawString(0, "" + chain, rankX + 3 * columnWidth, top + (rank + 1) * lineHeight, 2);
            } else {
                for (int digit = 0; digit < 8 && (digit == 0 || score / divisor != 0); digit++) {
                    textRenderer.drawRawString(0, "" + score / divisor % 10, rankX + columnWidth - offset + scoreShift,
                            top + (rank + 1) * lineHeight, 2);
                    divisor *= 10;
                    offset += textRenderer.fontHeight(0) / 2;
                }
                textRenderer.drawRawString(0, "" + gems, rankX + 2 * columnWidth + scoreShift, top + (rank + 1) * lineHeight,
                        2);
                textRenderer.drawRawString(0, "" + chain, rankX + 3 * columnWidth, top + (rank + 1) * lineHeight, 2);
                textRenderer.drawRawString(0, "" + level, rankX + 4 * columnWidth, top + (rank + 1) * lineHeight, 2);
            }
        }
    }

    private void clearRandomTable() {
        for (int i = 0; i < 256; i++) {
            randomTable[i] = (char) randomInt(127);
        }
    }

    private int nextRandomMod(int player, int mod) {
        players[player][19]++;
        return randomTable[players[player][19] % 256] % mod;
    }

    private void padNumber(int value, int length) {
        paddedNumber = "" + value;
        if (paddedNumber.length() >= length) {
            return;
        }
        while (paddedNumber.length() != length) {
            paddedNumber = "0" + paddedNumber;
        }
    }

    public final void startGame() {
        int length = players[0].length;
        for (int i = 0; i < length; i++) {
            players[0][i] = 0;
            players[1][i] = 0;
        }
        currentScreen = 2;
        targetScreen = 2;
        message = 0;
        if (gameMode == 0) {
            switch (gameVariant) {
                case 0:
                    chooseDifficulty = true;
                    layout = 0;
                    playerCount = 1;
                    break;
                default:
                    break;
            }
        } else {
            switch (gameVariant) {
                case 0:
                    chooseDifficulty = true;
                    playerCount = 1;
                    layout = 3;
                    break;
                default:
                    break;
            }
        }
        clearRandomTable();
        showBoardLabels = false;
        setupGame();
    }

    private void unloadImages() {
        images[0] = null;
        images[1] = null;
        images[16] = null;
        images[26] = null;
        gemImages[11] = null;
        gemImages[15] = null;
        images[13] = null;
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (gameMode == 0) {
            openResource("/RES_IMG.bin");
            loadImage(2);
            loadImage(8);
            loadImage(9);
            loadImage(10);
            closeResource();
        } else {
            for (int i = 6; i < 11; i++) {
                gemImages[i] = null;
            }
            openResource("/RES_GEM.bin");
            for (int i = 0; i < 5; i++) {
                gemImages[0 + i] = loadSpriteImage(0 + i);
            }
            gemImages[16] = loadSpriteImage(16);
            closeResource();
            openResource("/RES_IMG.bin");
            loadImage(2);
            loadImage(12);
            closeResource();
        }
        System.gc();
        Thread.yield();
    }

    private void initBoardCanvas() {
        Graphics g = images[0].getGraphics();
        textRenderer.graphics = g;
        pushGraphics(g, 0, 0);
        popGraphics();
        setSoftLabel(0, 86);
        setSoftLabel(1, 86);
    }

    private void setupGame() {
        images[2] = null;
        images[12] = null;
        for (int i = 1; i < 5; i++) {
            gemImages[0 + i] = null;
        }
        for (int i = 0; i < 6; i++) {
            gemImages[5 + i] = null;
        }
        images[2] = null;
        images[9] = null;
        images[8] = null;
        images[10] = null;
        gemImages[16] = null;
        gemImages[11] = null;
        gemImages[15] = null;
        if (gameMode == 0) {
            textRenderer.releaseFont(1);
            textRenderer.releaseFont(1);
        } else {
            textRenderer.releaseFont(3);
            textRenderer.releaseFont(3);
        }
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        images[0] = Image.createImage(screenWidth, screenHeight);
        images[1] = Image.createImage(boardColumns[layout] * 9, boardRows[layout] * 9);
        openResource("/RES_IMG.bin");
        if (gameMode == 0) {
            if (images[16] == null) {
                loadImage(7);
            }
        } else {
            if (images[26] == null) {
                loadImage(11);
            }
            loadImage(13);
        }
        closeResource();
        Graphics g = images[0].getGraphics();
        textRenderer.graphics = g;
        pushGraphics(g, 0, 0);
        if (gameMode == 1) {
            if (layout == 3) {
                drawImageAt(loadBackgroundImage(0), 0, 0);
                System.gc();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                if (showBoardLabels) {
                    textRenderer.drawString(0, texts[89], 65, 72, 2);
                    textRenderer.drawString(0, texts[90], 100, 72, 2);
                    textRenderer.drawString(0, texts[91], 65, 96, 2);
                    textRenderer.drawString(0, texts[92], 65, 116, 2);
                }
            }
        } else if (layout == 0) {
            drawImageAt(loadBackgroundImage(1), 0, 0);
            int labelWidth = textRenderer.measureWidth(3, texts[97] + " ");
            if (labelWidth < textRenderer.measureWidth(3, texts[98] + " ")) {
                labelWidth = textRenderer.measureWidth(3, texts[98] + " ");
            }
            if (labelWidth < textRenderer.measureWidth(3, texts[99] + " ")) {
                labelWidth = textRenderer.measureWidth(3, texts[99] + " ");
            }
            if (showBoardLabels) {
                setColor(3087890);
                fillRectAt(65, 75, labelWidth, textRenderer.fontHeight(3));
                textRenderer.drawString(3, texts[97], 67, 75, 2);
                setColor(3087890);
                fillRectAt(65, 98, labelWidth, textRenderer.fontHeight(3));
                textRenderer.drawString(3, texts[98], 67, 98, 2);
                setColor(3087890);
                fillRectAt(65, 124, labelWidth, textRenderer.fontHeight(3));
                textRenderer.drawString(3, texts[99], 67, 124, 2);
            }
        }
        popGraphics();
        System.gc();
        try {
            Thread.sleep(100L);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (gameMode == 0) {
            openResource("/RES_GEM.bin");
            for (int i = 0; i < 11; i++) {
                gemImages[i] = loadSpriteImage(5 + i);
            }
            gemImages[11] = loadSpriteImage(16);
            gemImages[15] = loadSpriteImage(25);
            closeResource();
            return;
        }
        openResource("/RES_GEM.bin");
        for (int i = 0; i < 5; i++) {
            gemImages[i + 6] = loadSpriteImage(0 + i);
        }
        closeResource();
        openResource("/RES_GEM.bin");
        gemImages[14] = loadSpriteImage(26);
        closeResource();
    }

    private void updateGame() {
        if (currentScreen != targetScreen) {
            currentScreen = targetScreen;
            frameCounter = 0;
            stateEntered = true;
        } else {
            frameCounter += 3;
            stateEntered = false;
        }
        stateSwitch:
        switch (currentScreen) {
            case 0:
            case 1: {
                message = 0;
                System.gc();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                clearRandomTable();
                initBoardCanvas();
                int length = players[0].length;
                if (currentScreen == 1) {
                    int score = players[0][10];
                    for (int i = 0; i < length; i++) {
                        players[0][i] = 0;
                        players[1][i] = 0;
                    }
                    players[0][10] = score;
                    players[0][12] = players[0][10];
                } else {
                    for (int i = 0; i < length; i++) {
                        players[0][i] = 0;
                        players[1][i] = 0;
                    }
                }
                for (int i = 0; i < 384; i++) {
                    cellOffsets[0][i] = 0;
                    cellOffsets[1][i] = 0;
                }
                if (chooseDifficulty) {
                    targetScreen = 8;
                    dialogSelection = 0;
                    setSoftLabel(1, 80);
                } else {
                    if (layout != 5 && layout != 2) {
                        players[0][100] = 2;
                        players[1][100] = 2;
                    } else if (stage < 2) {
                        players[0][100] = 0;
                        players[1][100] = 0;
                    } else if (stage < 4) {
                        players[0][100] = 1;
                        players[1][100] = 1;
                    } else {
                        players[0][100] = 2;
                        players[1][100] = 2;
                    }
                    targetScreen = 16;
                }
                players[0][15] = gameMode;
                players[1][15] = gameMode;
                players[0][24] = 0;
                players[1][24] = 0;
                players[0][76] = 0;
                players[1][76] = 0;
                players[0][77] = 0;
                players[1][77] = 0;
                if (layout == 0) {
                    players[0][28] = 100;
                    players[1][28] = 100;
                } else {
                    players[0][28] = 500;
                    players[1][28] = 500;
                }
                paused = false;
                for (int row = 0; row < 24; row++) {
                    for (int col = 0; col < 16; col++) {
                        if (col != 0 && col < boardColumns[layout] + 1 && row != 23) {
                            boards[0][col + row * 16] = '\0';
                            boards[1][col + row * 16] = '\0';
                        } else {
                            boards[0][col + row * 16] = '\u007f';
                            boards[1][col + row * 16] = '\u007f';
                        }
                    }
                }
                players[0][0] = 0;
                players[1][0] = 0;
                for (int piece = 0; piece < 6; piece++) {
                    if (players[0][15] == 0) {
                        for (int gem = 0; gem < 3; gem++) {
                            players[0][32 + gem + piece * 4] = nextRandomMod(0, columnColorCounts[players[0][100]]) + 1;
                        }
                    } else {
                        for (int gem = 0; gem < 2; gem++) {
                            players[0][32 + gem + piece * 4] = nextRandomMod(0, pairColorCounts[players[0][100]]) + 1;
                        }
                    }
                    if (players[1][15] == 0) {
                        for (int gem = 0; gem < 3; gem++) {
                            players[1][32 + gem + piece * 4] = nextRandomMod(1, columnColorCounts[players[0][100]]) + 1;
                        }
                    } else {
                        for (int gem = 0; gem < 2; gem++) {
                            players[1][32 + gem + piece * 4] = nextRandomMod(1, pairColorCounts[players[1][100]]) + 1;
                        }
                    }
                }
                break;
            }
            case 2:
                targetScreen = 0;
                break;
            case 8:
                message = 5;
                if (isKeyTapped(18)) {
                    nextAppState = 16;
                }
                if (isKeyTapped(21)) {
                    message = 0;
                    targetScreen = 16;
                    players[0][100] = dialogSelection;
                    setSoftLabel(0, 86);
                    setSoftLabel(1, 86);
                    showBoardLabels = true;
                    setupGame();
                    players[0][14] = dialogSelection * 5;
                    if (layout == 2 || layout == 5) {
                        players[1][100] = players[0][100];
                        players[1][14] = players[0][14];
                    }
                    if (layout == 0) {
                        switch (players[0][100]) {
                            case 1:
                                players[0][10] = 20000;
                                break;
                            case 2:
                                players[0][10] = 50000;
                                break;
                            default:
                                break;
                        }
                        players[0][12] = players[0][10];
                    }
                    break;
                }
                if (isKeyTapped(13)) {
                    if (dialogSelection > 0) {
                        dialogSelection--;
                        break;
                    }
                    dialogSelection = 2;
                    break;
                }
                if (isKeyTapped(16)) {
                    if (dialogSelection < 2) {
                        dialogSelection++;
                        break;
                    }
                    dialogSelection = 0;
                }
                break;
            case 10:
                if (stateEntered) {
                    setSoftLabel(0, 86);
                    setSoftLabel(1, 85);
                }
                message = 11;
                if (isKeyTapped(18)) {
                    nextAppState = 16;
                }
                break;
            case 16:
                frameCounter = 0;
                message = 0;
                targetScreen = 32;
                if (layout != 2 && layout != 5) {
                    message = 1;
                    break;
                }
                message = 6;
                break;
            case 32:
                if (message == 6) {
                    if (frameCounter > 120) {
                        message = 1;
                        frameCounter = 0;
                    }
                    break;
                }
                if (frameCounter > 180) {
                    message = 0;
                    targetScreen = 48;
                    playTime = 0;
                    paused = false;
                    demoStartTime = System.currentTimeMillis();
                    setSoftLabel(1, 82);
                    break;
                }
                if (frameCounter > 90) {
                    message = 2;
                }
                break;
            case 48:
                if (cheatsEnabled && isKeyTapped(19)) {
                    targetScreen = 80;
                }
                if (cheatsEnabled && isKeyTapped(20)) {
                    players[0][10] += 100000;
                }
                if (midlet.appPaused && !paused) {
                    dialogSelection = 0;
                    paused = true;
                    if (isDemo) {
                        pauseStartTime = System.currentTimeMillis();
                    }
                    setSoftLabel(1, 83);
                }
                if (isKeyTapped(18)) {
                    if (paused) {
                        paused = false;
                        if (isDemo) {
                            demoStartTime += System.currentTimeMillis() - pauseStartTime;
                        }
                        setSoftLabel(0, 86);
                        setSoftLabel(1, 82);
                    } else {
                        dialogSelection = 0;
                        paused = true;
                        if (isDemo) {
                            pauseStartTime = System.currentTimeMillis();
                        }
                        setSoftLabel(1, 83);
                    }
                }
                if (paused) {
                    if (isKeyTapped(16)) {
                        dialogSelection++;
                        if (dialogSelection > 1) {
                            dialogSelection = 0;
                        }
                    } else if (isKeyTapped(13)) {
                        dialogSelection--;
                        if (dialogSelection < 0) {
                            dialogSelection = 1;
                        }
                    }
                    if (isKeyTapped(10)) {
                        if (dialogSelection == 0) {
                            paused = false;
                            if (isDemo) {
                                demoStartTime += System.currentTimeMillis() - pauseStartTime;
                            }
                            setSoftLabel(0, 86);
                            setSoftLabel(1, 82);
                            break;
                        }
                        if (dialogSelection == 1) {
                            nextAppState = 16;
                        }
                    }
                    break;
                }
                playTime += 3;
                if (playTime >= 360000) {
                    playTime = 359999;
                }
                if (isDemo && (layout == 0 || layout == 3) && System.currentTimeMillis() - demoStartTime > 60000L) {
                    targetScreen = 101;
                }
                for (int player = 0; player < playerCount; player++) {
                    if ((players[player][1] & 4) == 0) {
                        players[player][24]++;
                    }
                    players[player][101] = players[player][24];
                    switch (players[player][0]) {
                        case 0: {
                            players[player][91] = players[player][91] + 1 & 1;
                            if (boards[player][3 + firstVisibleRow[layout] * 16] != '\0') {
                                players[player][1] |= 4;
                                players[player][0] = 112;
                                if (player == 0) {
                                    players[player][89] = players[player][24];
                                }
                                break;
                            }
                            players[player][1] &= ~0x400;
                            players[player][1] &= ~0x20;
                            players[player][2] = 27;
                            players[player][3] = (firstVisibleRow[layout] - 1) * 9;
                            players[player][1] &= ~2;
                            if (player == 0) {
                                drawSprites(0, players[player][15], true);
                            } else {
                                drawSprites(1, players[player][15], true);
                                players[player][112] = 0;
                            }
                            players[player][13] = 0;
                            players[player][0] = 16;
                            players[player][5] = 0;
                            players[player][22] = 0;
                            if (gameMode == 0) {
                                if (layout == 0 && players[player][14] != players[player][111]) {
                                    players[player][111] = players[player][14];
                                }
                                if (players[player][36] >= 7) {
                                    players[player][28] = 100 + players[player][29] * 50;
                                } else {
                                    if (playerCount == 1 && players[0][100] == 0) {
                                        if (players[player][29] == 0) {
                                            int filled = 0;
                                            for (int col = 1; col < 7; col++) {
                                                if (boards[player][col + (firstVisibleRow[layout] + 4) * 16] != '\0') {
                                                    filled++;
                                                }
                                            }
                                            if (filled >= 2) {
                                                players[player][28] = 0;
                                            } else {
                                                players[player][28] = 500;
                                            }
                                        } else {
                                            players[player][28] = 500;
                                        }
                                    }
                                    if (players[player][28] <= 0) {
                                        players[player][40] = 7;
                                        players[player][41] = 7;
                                        players[player][42] = 7;
                                        players[player][29]++;
                                        if (players[player][29] > 999) {
                                            players[player][29] = 999;
                                        }
                                    }
                                }
                                for (int piece = 0; piece < 5; piece++) {
                                    players[player][32 + piece * 4] = players[player][32 + (piece + 1) * 4];
                                    players[player][33 + piece * 4] = players[player][33 + (piece + 1) * 4];
                                    players[player][34 + piece * 4] = players[player][34 + (piece + 1) * 4];
                                }
                                players[player][54] = nextRandomMod(player, columnColorCounts[players[0][100]]) + 1;
                                players[player][53] = nextRandomMod(player, columnColorCounts[players[0][100]]) + 1;
                                players[player][52] = nextRandomMod(player, columnColorCounts[players[0][100]]) + 1;
                            } else {
                                for (int piece = 0; piece < 5; piece++) {
                                    players[player][32 + piece * 4] = players[player][32 + (piece + 1) * 4];
                                    players[player][33 + piece * 4] = players[player][33 + (piece + 1) * 4];
                                }
                                players[player][53] = nextRandomMod(player, pairColorCounts[players[player][100]]) + 1;
                                players[player][52] = nextRandomMod(player, pairColorCounts[players[player][100]]) + 1;
                            }
                            players[player][7] = 0;
                            players[player][8] = 0;
                            players[player][9] = 0;
                            players[player][31] = 0;
                            int speedLevel = players[player][14];
                            if (layout == 2 || layout == 5) {
                                if (stage >= 5) {
                                    speedLevel += 10 + (stage - 5);
                                } else {
                                    speedLevel = 10;
                                }
                            }
                            if (players[player][14] >= 30) {
                                speedLevel = 30;
                            }
                            players[player][6] = dropSpeeds[speedLevel];
                            players[player][21] = 0;
                            players[player][1] |= 1;
                            break;
                        }
                        case 16:
                            players[player][5] += 3;
                            if (players[player][5] >= 30) {
                                players[player][1] &= ~0x8000;
                                players[player][0] = 32;
                                players[player][26] = 0;
                            }
                            break;
                        case 32: {
                            int fallSpeed = players[player][6];
                            if (players[player][15] == 0) {
                                if (isKeyTapped(10)) {
                                    if (players[player][15] == 0) {
                                        int gem = players[player][32];
                                        players[player][32] = players[player][33];
                                        players[player][33] = players[player][34];
                                        players[player][34] = gem;
                                    }
                                    if (players[player][7] < 2) {
                                        players[player][7]++;
                                    } else {
                                        players[player][7] = 0;
                                    }
                                    players[player][8] = 0;
                                } else if (isKeyTapped(12)) {
                                    if (players[player][15] == 0) {
                                        int gem = players[player][32];
                                        players[player][32] = players[player][34];
                                        players[player][34] = players[player][33];
                                        players[player][33] = gem;
                                    }
                                    if (players[player][7] > 0) {
                                        players[player][7]--;
                                    } else {
                                        players[player][7] = 2;
                                    }
                                    players[player][8] = 0;
                                }
                                if (isKeyHeld(14)) {
                                    boolean move = false;
                                    if (isKeyTapped(14)) {
                                        move = true;
                                        players[player][18] = 0;
                                    } else {
                                        players[player][18] += 3;
                                        if (players[player][18] > 10) {
                                            move = true;
                                        }
                                    }
                                    if (move && !hasMatchBelow(player, players[player], -1)) {
                                        players[player][2] -= 9;
                                    }
                                } else if (isKeyHeld(15)) {
                                    boolean move = false;
                                    if (isKeyTapped(15)) {
                                        move = true;
                                        players[player][18] = 0;
                                    } else {
                                        players[player][18] += 3;
                                        if (players[player][18] > 10) {
                                            move = true;
                                        }
                                    }
                                    if (move && !hasMatchBelow(player, players[player], 1)) {
                                        players[player][2] += 9;
                                    }
                                }
                                if (isKeyHeld(16)) {
                                    players[player][10]++;
                                    fallSpeed = 8;
                                }
                                players[player][3] += fallSpeed;
                            } else {
                                if (players[player][8] != 0) {
                                    players[player][8] = 0;
                                }
                                players[player][23] += 3;
                                if (isKeyTapped(10)) {
                                    fallSpeed = players[player][7];
                                    players[player][8] = -1;
                                    if (players[player][7] < 3) {
                                        players[player][7]++;
                                    } else {
                                        players[player][7] = 0;
                                    }
                                    if (players[player][7] == 1) {
                                        if (hasMatchBelow(player, players[player], 1)) {
                                            if (hasMatchBelow(player, players[player], -1)) {
                                                players[player][8] = 0;
                                                players[player][7] = 2;
                                            } else {
                                                players[player][2] -= 9;
                                            }
                                        }
                                    } else if (players[player][7] == 3 && hasMatchBelow(player, players[player], -1)) {
                                        if (hasMatchBelow(player, players[player], 1)) {
                                            players[player][8] = 0;
                                            players[player][7] = 0;
                                        } else {
                                            players[player][2] += 9;
                                        }
                                    }
                                    players[player][23] = 0;
                                } else if (isKeyTapped(12)) {
                                    fallSpeed = players[player][7];
                                    players[player][8] = 1;
                                    if (players[player][7] > 0) {
                                        players[player][7]--;
                                    } else {
                                        players[player][7] = 3;
                                    }
                                    if (players[player][7] == 1) {
                                        if (hasMatchBelow(player, players[player], 1)) {
                                            if (hasMatchBelow(player, players[player], -1)) {
                                                players[player][8] = 2;
                                                players[player][7] = 0;
                                            } else {
                                                players[player][2] -= 9;
                                            }
                                        }
                                    } else if (players[player][7] == 3 && hasMatchBelow(player, players[player], -1)) {
                                        if (hasMatchBelow(player, players[player], 1)) {
                                            players[player][8] = 2;
                                            players[player][7] = 2;
                                        } else {
                                            players[player][2] += 9;
                                        }
                                    }
                                    players[player][23] = 0;
                                }
                                if (isKeyHeld(14)) {
                                    boolean move = false;
                                    if (isKeyTapped(14)) {
                                        move = true;
                                        players[player][18] = 0;
                                    } else {
                                        players[player][18] += 3;
                                        if (players[player][18] > 10) {
                                            move = true;
                                        }
                                    }
                                    if (move) {
                                        if (players[player][7] == 3) {
                                            if (!hasMatchBelow(player, players[player], -2)) {
                                                players[player][2] -= 9;
                                            }
                                        } else if (!hasMatchBelow(player, players[player], -1)) {
                                            players[player][2] -= 9;
                                        }
                                    }
                                } else if (isKeyHeld(15)) {
                                    boolean move = false;
                                    if (isKeyTapped(15)) {
                                        move = true;
                                        players[player][18] = 0;
                                    } else {
                                        players[player][18] += 3;
                                        if (players[player][18] > 10) {
                                            move = true;
                                        }
                                    }
                                    if (move) {
                                        if (players[player][7] == 1) {
                                            if (!hasMatchBelow(player, players[player], 2)) {
                                                players[player][2] += 9;
                                            }
                                        } else if (!hasMatchBelow(player, players[player], 1)) {
                                            players[player][2] += 9;
                                        }
                                    }
                                }
                                if (isKeyHeld(16)) {
                                    players[player][10]++;
                                    fallSpeed = 8;
                                }
                                players[player][3] += fallSpeed;
                            }
                            if (hasMatchAt(player, players[player])) {
                                players[player][3] = players[player][3] / 9 * 9;
                                if (players[player][15] == 1 && players[player][7] == 2
                                        && boards[player][players[player][2] / 9 + (players[player][3] / 9 + 1) * 16] != '\0') {
                                    players[player][3] -= 9;
                                }
                                if (isKeyHeld(16)) {
                                    players[player][4] += 12;
                                } else {
                                    players[player][4] += 3;
                                }
                                if (players[player][4] >= 30 && ((players[player][24] & 1) == 0 || player == 1)) {
                                    if (player == 0) {
                                        players[player][89] = players[player][24];
                                    }
                                    players[player][5] = 0;
                                    players[player][0] = 48;
                                    int column = players[player][2] / 9;
                                    int rowOffset = players[player][3] / 9 * 16;
                                    if (players[player][15] == 0) {
                                        boards[player][rowOffset + column - 32] = (char) players[player][34];
                                        boards[player][rowOffset + column - 16] = (char) players[player][33];
                                        boards[player][rowOffset + column] = (char) players[player][32];
                                    } else {
                                        switch (players[player][7]) {
                                            case 0:
                                                boards[player][rowOffset + column] = (char) players[player][32];
                                                boards[player][rowOffset + column - 16] = (char) players[player][33];
                                                cellOffsets[player][column + rowOffset - 16] = 4;
                                                break;
                                            case 1:
                                                boards[player][rowOffset + column] = (char) players[player][32];
                                                boards[player][rowOffset + column + 1] = (char) players[player][33];
                                                cellOffsets[player][column + rowOffset + 1] = 4;
                                                break;
                                            case 2:
                                                boards[player][rowOffset + column] = (char) players[player][32];
                                                boards[player][rowOffset + column + 16] = (char) players[player][33];
                                                cellOffsets[player][column + rowOffset + 16] = 4;
                                                break;
                                            case 3:
                                                boards[player][rowOffset + column] = (char) players[player][32];
                                                boards[player][rowOffset + column - 1] = (char) players[player][33];
                                                cellOffsets[player][column + rowOffset - 1] = 4;
                                                break;
                                            default:
                                                break;
                                        }
                                        cellOffsets[player][column + rowOffset] = 4;
                                    }
                                    players[player][1] &= ~1;
                                    players[player][1] |= 2;
                                }
                                break;
                            }
                            if (players[player][4] > 0) {
                                players[player][31]++;
                            }
                            if (players[player][31] < 10) {
                                players[player][4] = 0;
                            }
                            break;
                        }
                        case 48:
                            players[player][24]--;
                            players[player][5] = 0;
                            players[player][0] = 106;
                            break;
                        case 64:
                            if (players[player][16] == 0) {
                                players[player][1] |= 2;
                            }
                            players[player][16] += 3;
                            if (players[player][16] >= 32) {
                                players[player][0] = 106;
                            }
                            break;
                        case 66: {
                            boolean settled = true;
                            if (gameMode == 0) {
                                for (int col = 1; col < boardColumns[layout] + 1; col++) {
                                    for (int row = 352; row > 0; row -= 16) {
                                        if (cellOffsets[player][col + row] != 0) {
                                            settled = false;
                                            if (cellOffsets[player][col + row] > 0) {
                                                cellOffsets[player][col + row] -= players[player][17];
                                                if (cellOffsets[player][col + row] < 0) {
                                                    cellOffsets[player][col + row] = 0;
                                                }
                                            } else {
                                                cellOffsets[player][col + row] += players[player][17];
                                                if (cellOffsets[player][col + row] > 0) {
                                                    cellOffsets[player][col + row] = 0;
                                                }
                                            }
                                        }
                                    }
                                }
                            } else {
                                for (int col = 1; col < boardColumns[layout] + 1; col++) {
                                    for (int row = 352; row > 0; row -= 16) {
                                        if (cellOffsets[player][col + row] != 0) {
                                            settled = false;
                                            if (cellOffsets[player][col + row] > 0) {
                                                cellOffsets[player][col + row]--;
                                                if (cellOffsets[player][col + row] < 0) {
                                                    cellOffsets[player][col + row] = 0;
                                                }
                                            } else {
                                                cellOffsets[player][col + row] += players[player][17];
                                                if (cellOffsets[player][col + row] > 0) {
                                                    cellOffsets[player][col + row] = 3;
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                            players[player][17]++;
                            if (players[player][17] > 8) {
                                players[player][17] = 8;
                            }
                            if (settled) {
                                if ((players[player][1] & 0x8000) != 0) {
                                    players[player][5] = 0;
                                    players[player][0] = 104;
                                    break;
                                }
                                players[player][0] = 96;
                            }
                            break;
                        }
                        case 69:
                            if (players[0][24] - 1 - players[1][101] < 0) {
                                break;
                            }
                            players[player][0] = 106;
                            break;
                        case 70:
                            players[player][24]--;
                            if (boards[player][3 + firstVisibleRow[layout] * 16] != '\0') {
                                players[player][1] |= 4;
                                players[player][0] = 112;
                                if (player == 0) {
                                    players[player][89] = players[player][24] + 1;
                                    players[player][24]++;
                                }
                                break;
                            }
                            if ((players[0][92] & 1) != (players[0][91] & 1)) {
                                players[player][0] = 0;
                            }
                            break;
                        case 80: {
                            // Drop pending garbage gems into empty cells
                            int column = players[player][67] + 1;
                            int placed = 0;
                            int rowOffset = firstVisibleRow[layout] * 16;
                            rows:
                            while (rowOffset > 0) {
                                while (true) {
                                    fill:
                                    {
                                        if (column < boardColumns[layout] + 1 && placed < 36) {
                                            if (boards[player][column + rowOffset] == '\0') {
                                                if (players[player][64] <= 0) {
                                                    players[player][64] = 0;
                                                    break fill;
                                                }
                                                boards[player][column + rowOffset] = '\u0006';
                                            }
                                            players[player][64]--;
                                            placed++;
                                            column++;
                                            continue;
                                        }
                                    }
                                    if (column != boardColumns[layout] + 1) {
                                        break;
                                    }
                                    column = 1;
                                    rowOffset -= 16;
                                    continue rows;
                                }
                                break;
                            }
                            players[player][67] = column - 1;
                            players[player][17] = 0;
                            players[player][0] = 106;
                            break;
                        }
                        case 86:
                            players[player][1] &= ~0x40;
                            players[player][17] = 0;
                            players[player][0] = 66;
                            for (int line = 0; line < players[player][74]; line++) {
                                for (int col = 1; col < boardColumns[layout] + 1; col++) {
                                    int row;
                                    for (row = 16; row < 368; row += 16) {
                                        if (boards[player][col + row] != '\0') {
                                            boards[player][col + row - 16] = boards[player][col + row];
                                            cellOffsets[player][col + row - 16] = 9 * (line + 1);
                                        }
                                    }
                                    boards[player][col + row - 16] = '\u000b';
                                    cellOffsets[player][col + row - 16] = 9 * (line + 1);
                                }
                            }
                            players[player][74] = 0;
                            break;
                        case 96:
                            players[player][1] &= ~2;
                            drawSprites(player, players[player][15], true);
                            if (resolveMatches(players[player], boards[player], clearedCells[player], linkFlags[player])) {
                                if ((players[player][1] & 0x100) != 0) {
                                    players[player][0] = 122;
                                    players[player][1] |= 0x10000;
                                    players[player][72] = 0;
                                } else {
                                    players[player][0] = 64;
                                    if (players[player][65] != 0 || gameMode == 0) {
                                        players[player][1] |= 0x200;
                                    }
                                    players[player][106] = 0;
                                    if (players[player][64] - (players[player][65] - players[player][75]) > 0) {
                                        if (players[player][64] - players[player][65] < 0) {
                                            players[player][66] = 0;
                                        } else {
                                            players[player][66] = 1;
                                        }
                                    } else {
                                        players[player][66] = 2;
                                    }
                                }
                                players[player][16] = 0;
                                break;
                            }
                            if (players[player][65] != 0) {
                                if (pendingGarbage[player][0] != 0) {
                                    pendingGarbage[player][0] -= players[player][65];
                                    if (pendingGarbage[player][0] < 0) {
                                        pendingGarbage[player][0] = 0;
                                    }
                                }
                                if (players[player][64] != 0) {
                                    players[player][64] -= players[player][65];
                                    if (players[player][64] < 0) {
                                        players[player][65] = 0 - players[player][64];
                                        players[player][64] = 0;
                                    } else {
                                        players[player][65] = 0;
                                    }
                                }
                                players[player][75] = 0;
                            }
                            players[player][1] |= 2;
                            if ((players[player][1] & 0x20) == 0 && players[player][64] + players[player][64] > 0) {
                                players[player][1] |= 0x20;
                                players[player][0] = 80;
                                break;
                            }
                            if ((players[player][1] & 0x40) != 0) {
                                players[player][0] = 86;
                                break;
                            }
                            players[player][0] = 101;
                            break;
                        case 101:
                            if (players[player][65] != 0) {
                                if (players[player][64] != 0) {
                                    players[player][64] -= players[player][65];
                                    if (players[player][64] < 0) {
                                        players[player + 1 & 1][64] += 0 - players[player][64];
                                        players[player][64] = 0;
                                    }
                                    players[player][65] = 0;
                                } else {
                                    players[player + 1 & 1][64] += players[player][65];
                                    players[player][65] = 0;
                                }
                                players[player][75] = 0;
                            }
                            if ((players[player][1] & 0x80) != 0) {
                                players[player + 1 & 1][1] |= 0x40;
                                players[player][1] &= ~0x80;
                                players[player + 1 & 1][74] = players[player][73];
                            }
                            players[player][0] = 0;
                            break;
                        case 104:
                            players[player][5] += 3;
                            if (players[player][5] > 60) {
                                players[player][0] = 96;
                            }
                            break;
                        case 106:
                            // Let unsupported gems fall
                            for (int col = 1; col < boardColumns[layout] + 1; col++) {
                                for (int row = 352; row > 0; row -= 16) {
                                    if (boards[player][col + row + 16] == '\0' && boards[player][col + row] != '\0') {
                                        linkFlags[player][col + row] = '\0';
                                        linkFlags[player][col + row - 1] &= ~1;
                                        linkFlags[player][col + row + 1] &= ~4;
                                        for (int below = row + 16; below < 384; below += 16) {
                                            if (boards[player][col + below + 16] != '\0') {
                                                cellOffsets[player][col + below] = -((below - row) / 16 * 9);
                                                cellOffsets[player][col + row] = 0;
                                                boards[player][col + below] = boards[player][col + row];
                                                boards[player][col + row] = '\0';
                                                linkFlags[player][col + below] = linkFlags[player][col + row];
                                                break;
                                            }
                                        }
                                    }
                                }
                            }
                            if (gameMode == 1) {
                                int col;
                                for (col = 1; col < boardColumns[layout] + 1 && boards[player][col + 352] == '\0'; col++) {
                                }
                                if (col == boardColumns[layout] + 1 && (players[player][1] & 0x8000) == 0) {
                                    players[player][1] |= 0x8000;
                                    players[player][26] += 10000;
                                    players[player][10] += 10000;
                                }
                            }
                            players[player][0] = 66;
                            players[player][17] = 0;
                            break;
                        case 112:
                            targetScreen = 85;
                            break;
                        case 122:
                            if (players[player][72] > 60) {
                                players[player][0] = 64;
                                if (players[player][32] == 10 && (players[player][65] != 0 || gameMode == 0)) {
                                    players[player][1] |= 0x200;
                                }
                                players[player][106] = 0;
                                if (players[player][64] - (players[player][65] - players[player][75]) > 0) {
                                    if (players[player][64] - players[player][65] < 0) {
                                        players[player][66] = 0;
                                        break;
                                    }
                                    players[player][66] = 1;
                                    break;
                                }
                                players[player][66] = 2;
                            }
                            break;
                        default:
                            break;
                    }
                }
                break;
            case 64:
            case 80:
                if (stateEntered) {
                    newRecordRank = -1;
                    if (layout == 0) {
                        newRecordRank = insertScore(0);
                    } else if (layout == 3) {
                        newRecordRank = insertScore(2);
                    }
                    if (newRecordRank != -1) {
                        message = 12;
                    }
                    players[0][99] = 0;
                    players[1][99] = 0;
                    if (gameMode == 1) {
                        int imageIndex = 16;
                        switch (language) {
                            case 1:
                                imageIndex = 17;
                                break;
                            case 2:
                                imageIndex = 16;
                                break;
                            case 3:
                                imageIndex = 18;
                                break;
                            case 4:
                                imageIndex = 19;
                                break;
                            default:
                                break;
                        }
                        openResource("/RES_IMG.bin");
                        images[12] = loadImage(imageIndex);
                        closeResource();
                    }
                    if (message != 12) {
                        if (currentScreen == 64) {
                            message = 3;
                        } else {
                            message = 8;
                        }
                        dialogSelection = 0;
                    }
                }
                if (message == 12) {
                    if (stateEntered) {
                        setSoftLabel(1, 83);
                    }
                    if (isKeyTapped(18)) {
                        setSoftLabel(1, 86);
                        if (currentScreen == 64) {
                            message = 3;
                        } else {
                            message = 8;
                        }
                        dialogSelection = 0;
                    }
                    break;
                }
                if (currentScreen == 64) {
                    if (message == 3) {
                        if (frameCounter > 120) {
                            message = 9;
                        }
                        break;
                    }
                    if (message == 9) {
                        if (isKeyTapped(10)) {
                            message = 0;
                            switch (dialogSelection) {
                                case 0:
                                    targetScreen = 0;
                                    break stateSwitch;
                                case 1:
                                    message = 11;
                                    targetScreen = 10;
                                    break stateSwitch;
                                default:
                                    break stateSwitch;
                            }
                        }
                        if (isKeyTapped(13)) {
                            if (dialogSelection > 0) {
                                dialogSelection--;
                                break;
                            }
                            dialogSelection = 1;
                            break;
                        }
                        if (isKeyTapped(16)) {
                            if (dialogSelection < 1) {
                                dialogSelection++;
                                break;
                            }
                            dialogSelection = 0;
                        }
                        break;
                    }
                    if (isKeyTapped(10)) {
                        nextAppState = 16;
                    }
                    break;
                }
                if (message == 8 && frameCounter > 60 && isKeyTapped(10)) {
                    stage++;
                    if (gameMode == 0) {
                        if (isDemo) {
                            targetScreen = 101;
                        } else if (stage >= 10) {
                            saveData[3] = 9;
                            targetScreen = 96;
                        } else {
                            saveData[3] = (byte) stage;
                            targetScreen = 1;
                        }
                    } else if (isDemo) {
                        targetScreen = 101;
                    } else if (stage >= 10) {
                        saveData[4] = 9;
                        targetScreen = 96;
                    } else {
                        saveData[4] = (byte) stage;
                        targetScreen = 1;
                    }
                    storeSaveData(saveData);
                }
                break;
            case 85: {
                if (stateEntered) {
                    setSoftLabel(1, 86);
                    players[0][1] &= ~0x8000;
                    players[1][1] &= ~0x8000;
                }
                boolean finished = false;
                if (gameMode == 0) {
                    for (int player = 0; player < playerCount; player++) {
                        if ((players[player][1] & 4) != 0 && (players[player][16] == 0 || players[player][16] >= 32)) {
                            if (players[player][99] <= boardRows[layout]) {
                                players[player][16] = 0;
                                players[player][1] |= 2;
                                players[player][0] = 64;
                                players[player][22] = 0;
                                int rowOffset = (23 - players[player][99]) * 16;
                                players[player][99]++;
                                for (int col = 1; col < boardColumns[layout] + 1; col++) {
                                    if (layout == 0) {
                                        if (boards[player][col + rowOffset] >= '\u0001' && boards[player][col + rowOffset] <= '\u0010') {
                                            clearedCells[player][players[player][22] * 2] = boards[player][col + rowOffset];
                                            clearedCells[player][players[player][22] * 2 + 1] = (char) (col + rowOffset
                                                    - firstVisibleRow[layout] * 16);
                                            boards[player][col + rowOffset] = '\0';
                                            players[player][22]++;
                                        }
                                    } else {
                                        boards[player][col + rowOffset] = '\u000b';
                                    }
                                }
                                drawSprites(player, players[player][15], true);
                            } else {
                                players[player][1] &= ~2;
                                finished = true;
                            }
                        }
                        players[player][16] += 12;
                    }
                }
                if (gameMode != 1 && !finished) {
                    break;
                }
                if (layout != 2 && layout != 5) {
                    targetScreen = 64;
                    break;
                }
                if ((players[0][1] & 4) == 0) {
                    targetScreen = 80;
                    break;
                }
                targetScreen = 64;
                break;
            }
            case 96:
                if (stateEntered) {
                    dialogSelection = 2;
                    storeSaveData(saveData);
                    setSoftLabel(1, 86);
                    setSoftLabel(1, 85);
                }
                if (frameCounter > 60 && isKeyTapped(18)) {
                    nextAppState = 16;
                }
                break;
            case 101:
                if (stateEntered) {
                    setSoftLabel(0, 84);
                    setSoftLabel(1, 86);
                    demoSelection = 0;
                }
                if (isKeyTapped(10)) {
                    if (demoSelection == 0) {
                        nextAppState = 16;
                        break;
                    }
                    openUrl(demoUrl);
                    break;
                }
                if (isKeyTapped(13)) {
                    demoSelection = demoSelection + 1 & 1;
                    break;
                }
                if (isKeyTapped(16)) {
                    demoSelection = demoSelection + 1 & 1;
                }
                break;
            default:
                break;
        }
        if (currentScreen == 2) {
            setColor(0);
            fillRectAt(0, 0, screenWidth, screenHeight);
            return;
        }
        if (currentScreen == 96) {
            return;
        }
        if (currentScreen == 101) {
            setColor(0);
            fillRectAt(0, 0, screenWidth, screenHeight);
            drawHighlight(80 + demoSelection * 20 - textRenderer.fontHeight(0) / 2, 0, textRenderer.fontHeight(0));
            textRenderer.drawString(0, texts[3], screenWidth / 2, 80, 160);
            textRenderer.drawString(0, texts[2], screenWidth / 2, 100, 160);
            textRenderer.drawString(0, texts[9], screenWidth / 2, 10, 160);
            textRenderer.drawString(0, texts[10], screenWidth / 2, 10 + textRenderer.textHeight(0, texts[9]), 144);
            return;
        }
        drawImageAt(images[0], 0, 0);
        if (!paused && currentScreen >= 48) {
            for (int player = 0; player < playerCount; player++) {
                if (players[player][10] >= 100000000) {
                    players[player][10] = 99999999;
                }
                if (players[player][10] > players[player][12]) {
                    int step = (players[player][10] - players[player][12]) / 5;
                    if (step < 0) {
                        step = 0 - step;
                    }
                    if (step < 10) {
                        step = 10;
                    }
                    players[player][12] += step;
                    if (players[player][10] <= players[player][12]) {
                        players[player][12] = players[player][10];
                    }
                }
            }
            for (int player = 0; player < playerCount; player++) {
                int boardX = boardPositions[player][layout][0];
                int boardY = boardPositions[player][layout][1];
                if ((players[player][1] & 2) == 0) {
                    drawImageAt(images[1 + player], boardX, boardY);
                    if (layout == 0 && players[player][100] == 0) {
                        setColor(16777215);
                        int x = boardX;
                        for (int col = 1; col < boardColumns[layout] + 1; col++) {
                            int y = boardY;
                            for (int row = 16 * firstVisibleRow[layout]; row < 368; row += 16) {
                                if (matchFlags[col + row] != '\0' && boards[player][col + row] != '\0') {
                                    drawRectAt(x, y, 9, 9);
                                }
                                y += 9;
                            }
                            x += 9;
                        }
                    }
                } else {
                    drawSprites(player, players[player][15], false);
                }
                if ((players[player][1] & 0x10000) != 0) {
                    players[player][72] += 3;
                    if ((players[player][72] / 3 & 1) == 0) {
                        setColor(16711935);
                        drawRectAt(boardX, boardY, 54, 117);
                    }
                    int centerX = players[player][2] / 9 * 9 + boardX - 9;
                    int centerY = players[player][3] * 9 / 9 + boardY - firstVisibleRow[layout] * 9;
                    switch (players[player][32]) {
                        case 8:
                            for (int spark = 0; spark < 12; spark++) {
                                int sparkX;
                                int sparkY;
                                if (players[player][72] < 40) {
                                    sparkX = centerX + (spark * 8 - centerX + boardX) * players[player][72] / 40;
                                    sparkY = centerY;
                                } else {
                                    sparkX = centerX + (spark * 8 - centerX + boardX);
                                    sparkY = centerY + (players[player][72] - 40) * 5;
                                }
                                setClipAt(sparkX, sparkY, 9, 9);
                                drawImageAt(gemImages[11], sparkX - 10, sparkY - frameCounter / 3 % 5 * 9);
                            }
                            if (players[player][72] > 80) {
                                players[player][1] &= ~0x10000;
                            }
                            break;
                        case 9:
                            for (int spark = 0; spark < 32; spark++) {
                                int sparkX = centerX + sin(spark * 22) * 2 * (60 - players[player][72] - spark / 16 * 10) / 60;
                                int sparkY = centerY + cos(spark * 22) * 2 * (60 - players[player][72] - spark / 16 * 10) / 60;
                                setClipAt(sparkX, sparkY, 9, 9);
                                drawImageAt(gemImages[11], sparkX - 10, sparkY - frameCounter / 3 % 5 * 9);
                            }
                            if (players[player][72] > 60) {
                                players[player][1] &= ~0x10000;
                            }
                            break;
                        case 10:
                            for (int spark = 0; spark < 32; spark++) {
                                int sparkX;
                                int sparkY;
                                if (players[player][72] - spark >= 0) {
                                    sparkX = centerX + sin(spark * 22) * 2 * (players[player][72] - spark) / 60;
                                    sparkY = centerY + cos(spark * 22) * 2 * (players[player][72] - spark) / 60;
                                } else {
                                    sparkX = centerX;
                                    sparkY = centerY;
                                }
                                setClipAt(sparkX, sparkY, 9, 9);
                                drawImageAt(gemImages[11], sparkX - 10, sparkY - frameCounter / 3 % 5 * 9);
                            }
                            if (players[player][72] > 60) {
                                players[player][1] &= ~0x10000;
                            }
                            break;
                        default:
                            break;
                    }
                }
                setClipAt(0, 0, screenWidth, screenHeight);
                // Pick a random resting gem and play its sparkle animation
                if (players[player][98] == 0) {
                    int col = randomInt(boardColumns[layout]) + 1;
                    int row = randomInt(boardRows[layout]) + firstVisibleRow[layout];
                    int cell = col + row * 16;
                    if (gameMode == 0) {
                        if (boards[player][cell] != '\0' && boards[player][cell] != '\u00ff') {
                            players[player][96] = col;
                            players[player][97] = row;
                            players[player][98] = 1;
                        }
                    } else if (boards[player][cell] >= '\u0001' && boards[player][cell] <= '\u0005'
                            && linkFlags[player][cell] == '\0') {
                        players[player][96] = col;
                        players[player][97] = row;
                        players[player][98] = 1;
                    }
                } else {
                    int col = players[player][96];
                    int row = players[player][97];
                    int cell = col + row * 16;
                    if (boards[player][cell] != '\0' && cellOffsets[player][cell] == 0 && boards[player][cell] != '\u00ff'
                            && (gameMode == 0 || linkFlags[player][cell] == '\0')) {
                        int x = boardX + (col - 1) * 9;
                        int y = boardY + (row - firstVisibleRow[layout]) * 9;
                        setClipAt(x, y, 9, 9);
                        drawImageAt(images[0], 0, 0);
                        if (gameMode != 0) {
                            drawImageAt(gemImages[boards[player][cell] - 1 + 6], x - (81 + players[player][98] % 5 * 9), y);
                            players[player][98]++;
                            int[] frameCounts = {10, 8, 12, 10, 5, 3};
                            if (players[player][98] >= frameCounts[boards[player][cell] - 1]) {
                                players[player][98] = 0;
                            }
                        } else {
                            drawImageAt(gemImages[boards[player][cell] - 1], x - players[player][98] % 4 * 9, y);
                            players[player][98]++;
                            if (players[player][98] >= 4) {
                                players[player][98] = 0;
                            }
                        }
                    } else {
                        players[player][98] = 0;
                    }
                }
                if ((players[player][1] & 1) == 1) {
                    if (players[player][15] == 0) {
                        int x = players[player][2] * 9 / 9 + boardX - 9;
                        int y = players[player][3] * 9 / 9 + boardY - firstVisibleRow[layout] * 9;
                        int frameX = x - 9;
                        setClipAt(x, y, 9, 9);
                        drawImageAt(gemImages[players[player][32] - 1], frameX, y);
                        setClipAt(x, y - 9, 9, 9);
                        drawImageAt(gemImages[players[player][33] - 1], frameX, y - 9);
                        setClipAt(x, y - 18, 9, 9);
                        drawImageAt(gemImages[players[player][34] - 1], frameX, y - 18);
                        int coverX;
                        int coverY;
                        if (player == 1) {
                            coverX = 74;
                            coverY = 17;
                        } else if (layout == 0) {
                            coverX = 7;
                            coverY = 21;
                        } else {
                            coverX = 1;
                            coverY = 17;
                        }
                        setClipAt(coverX, coverY - 27, 54, 27);
                        drawImageAt(images[0], 0, 0);
                    } else {
                        int x = players[player][2] + boardX - 9;
                        int y = players[player][3] + boardY - firstVisibleRow[layout] * 9;
                        setClipAt(x, y, 9, 9);
                        drawImageAt(gemImages[14], x - (players[player][32] - 1) * 9, y);
                        switch (players[player][7]) {
                            case 0:
                                if (players[player][8] == 0) {
                                    y -= 9;
                                    break;
                                }
                                if (players[player][8] > 0) {
                                    y -= 4;
                                    x += 4;
                                    break;
                                }
                                y -= 4;
                                x -= 4;
                                break;
                            case 1:
                                if (players[player][8] == 0) {
                                    x += 9;
                                    break;
                                }
                                if (players[player][8] > 0) {
                                    y += 4;
                                    x += 4;
                                    break;
                                }
                                y -= 4;
                                x += 4;
                                break;
                            case 2:
                                if (players[player][8] == 0) {
                                    y += 9;
                                    break;
                                }
                                if (players[player][8] > 0) {
                                    x -= 4;
                                    y += 4;
                                    break;
                                }
                                x += 4;
                                y += 4;
                                break;
                            case 3:
                                if (players[player][8] == 0) {
                                    x -= 9;
                                    break;
                                }
                                if (players[player][8] > 0) {
                                    y -= 4;
                                    x -= 4;
                                    break;
                                }
                                y += 4;
                                x -= 4;
                                break;
                            default:
                                break;
                        }
                        setClipAt(x, y, 9, 9);
                        drawImageAt(gemImages[14], x - (players[player][33] - 1) * 9, y);
                    }
                    setClipAt(0, 0, screenWidth, screenHeight);
                }
                int nextX = boardPositions[player][layout][2];
                int nextY = boardPositions[player][layout][3];
                if (players[player][15] == 0) {
                    if (players[player][36] >= 7) {
                        setClipAt(nextX, nextY, 9, 9);
                        drawImageAt(gemImages[players[player][36] - 1], nextX - frameCounter / 3 % 4 * 9, nextY);
                        setClipAt(nextX, nextY - 9, 9, 9);
                        drawImageAt(gemImages[players[player][37] - 1], nextX - frameCounter / 3 % 4 * 9, nextY - 9);
                        setClipAt(nextX, nextY - 18, 9, 9);
                        drawImageAt(gemImages[players[player][38] - 1], nextX - frameCounter / 3 % 4 * 9, nextY - 18);
                    } else {
                        setClipAt(nextX, nextY, 9, 9);
                        drawImageAt(gemImages[players[player][36] - 1], nextX, nextY);
                        setClipAt(nextX, nextY - 9, 9, 9);
                        drawImageAt(gemImages[players[player][37] - 1], nextX, nextY - 9);
                        setClipAt(nextX, nextY - 18, 9, 9);
                        drawImageAt(gemImages[players[player][38] - 1], nextX, nextY - 18);
                    }
                } else {
                    if (player == 0) {
                        setClipAt(nextX + 9, nextY + 4, 4, 9);
                        drawImageAt(gemImages[14], nextX + 9 - (players[player][40] - 1) * 9, nextY + 4);
                        setClipAt(nextX + 9, nextY + 4 - 9, 4, 9);
                        drawImageAt(gemImages[14], nextX + 9 - (players[player][41] - 1) * 9, nextY + 4 - 9);
                    } else {
                        setClipAt(nextX - 4, nextY + 4, 4, 9);
                        drawImageAt(gemImages[14], nextX - 9 - (players[player][40] - 1) * 9, nextY + 4);
                        setClipAt(nextX - 4, nextY + 4 - 9, 4, 9);
                        drawImageAt(gemImages[14], nextX - 9 - (players[player][41] - 1) * 9, nextY + 4 - 9);
                    }
                    setClipAt(nextX, nextY, 9, 9);
                    drawImageAt(gemImages[14], nextX - (players[player][36] - 1) * 9, nextY);
                    setClipAt(nextX, nextY - 9, 9, 9);
                    drawImageAt(gemImages[14], nextX - (players[player][37] - 1) * 9, nextY - 9);
                }
                if (gameMode != 1 && layout == 0) {
                    setClipAt(0, 0, screenWidth, screenHeight);
                }
                setClipAt(0, 0, screenWidth, screenHeight);
                if (gameMode == 0) {
                    if (playerCount == 1) {
                        int scoreWidth = textRenderer.measureWidth(3, "00000000 ");
                        int highWidth = textRenderer.measureWidth(3, "00000000 ");
                        int spaceWidth = textRenderer.measureWidth(3, " ");
                        if (players[player][113] != players[player][12] || players[player][12] == 0) {
                            padNumber(players[player][12], 8);
                            scoreTexts[0] = paddedNumber;
                            padNumber(players[player][14], 3);
                            scoreTexts[1] = paddedNumber;
                            padNumber(players[player][20], 6);
                            scoreTexts[2] = paddedNumber;
                            padNumber(players[player][26], 6);
                            scoreTexts[3] = paddedNumber;
                            players[player][113] = players[player][12];
                        }
                        setColor(3087890);
                        fillRectAt(116 + spaceWidth / 2 - scoreWidth, 86, scoreWidth, textRenderer.fontHeight(3));
                        textRenderer.drawString(3, scoreTexts[0], 116, 86, 4);
                        setColor(3087890);
                        fillRectAt(116 + spaceWidth / 2 - scoreWidth, 109, scoreWidth, textRenderer.fontHeight(3));
                        textRenderer.drawString(3, scoreTexts[1], 116, 109, 4);
                        setColor(3087890);
                        fillRectAt(116 + spaceWidth / 2 - scoreWidth, 134, scoreWidth, textRenderer.fontHeight(3));
                        textRenderer.drawString(3, scoreTexts[2], 116, 134, 4);
                        setColor(3087890);
                        fillRectAt(94 + spaceWidth / 2 - highWidth + 2 * spaceWidth, 58, highWidth - 2 * spaceWidth,
                                textRenderer.fontHeight(3));
                        textRenderer.drawString(3, scoreTexts[3], 94, 58, 4);
                    }
                } else {
                    if (playerCount == 1) {
                        if (players[player][113] != players[player][12] || players[player][12] == 0) {
                            padNumber(players[player][12], 8);
                            scoreTexts[0] = paddedNumber;
                            padNumber(players[player][26], 6);
                            scoreTexts[1] = paddedNumber;
                            padNumber(players[player][20], 6);
                            scoreTexts[2] = paddedNumber;
                            padNumber(players[player][30], 3);
                            scoreTexts[3] = paddedNumber;
                            players[player][113] = players[player][12];
                        }
                        textRenderer.drawString(0, scoreTexts[0], 122, 128, 4);
                        textRenderer.drawString(0, scoreTexts[1], 122, 107, 4);
                        textRenderer.drawString(0, scoreTexts[2], 98, 86, 4);
                        textRenderer.drawString(0, scoreTexts[3], 122, 86, 4);
                    }
                    if ((players[player][1] & 0x8000) == 0 && players[player][13] >= 2 && currentScreen == 48) {
                        textRenderer.margin = 54;
                        if (playerCount == 2) {
                            if (player == 0) {
                                textRenderer.drawString(1, players[player][13] + " " + texts[93], 28, screenHeight / 2, 160);
                            } else {
                                textRenderer.drawString(1, players[player][13] + " " + texts[93], 100, screenHeight / 2, 160);
                            }
                        } else {
                            textRenderer.drawString(1, players[player][13] + " " + texts[93], 32, screenHeight / 2, 160);
                        }
                    }
                }
                setClipAt(0, 0, screenWidth, screenHeight);
                if ((players[player][1] & 0x8000) != 0 && gameMode == 1) {
                    if (playerCount == 2) {
                        textRenderer.margin = 54;
                        if (player == 0) {
                            textRenderer.drawString(1, "" + texts[88], 28, screenHeight / 2, 160);
                        } else {
                            textRenderer.drawString(1, "" + texts[88], 100, screenHeight / 2, 160);
                        }
                    } else {
                        textRenderer.margin = 54;
                        textRenderer.drawString(1, "" + texts[88], 30, screenHeight / 2, 160);
                    }
                }
            }
        } else if (paused) {
            setColor(0);
            fillRectAt(0, 0, screenWidth, screenHeight);
            int titleFont = 1;
            if (gameMode == 0) {
                titleFont = 3;
            }
            int titleWidth = textRenderer.stringWidth(titleFont, texts[96]);
            int menuTop = 5 + textRenderer.fontHeight(titleFont) + 10;
            drawPanel(screenWidth / 2 - titleWidth / 2, 5, titleWidth, textRenderer.fontHeight(titleFont));
            textRenderer.drawString(titleFont, texts[96], screenWidth / 2 - titleWidth / 2,
                    5 + textRenderer.fontHeight(titleFont) / 3, 32);
            setClipAt(0, 0, screenWidth, screenHeight);
            int optionWidth = textRenderer.stringWidth(0, texts[5]);
            if (optionWidth < textRenderer.stringWidth(0, texts[4])) {
                optionWidth = textRenderer.stringWidth(0, texts[4]);
            }
            int menuHeight = 2 * textRenderer.fontHeight(0);
            int menuY = screenHeight / 2 - menuHeight / 2;
            if (menuY < menuTop) {
                menuY = menuTop;
            }
            drawPanel((screenWidth - optionWidth - 27) / 2, menuY, optionWidth + 27, menuHeight);
            int cursorGem = 14;
            if (gameMode == 0) {
                cursorGem = 5;
            }
            int leftX = (screenWidth - optionWidth >> 1) - 9 - 4;
            int rightX = (screenWidth + optionWidth >> 1) + 4;
            setClipAt(leftX, menuY + menuHeight / 2 * dialogSelection, 9, 9);
            drawImageAt(gemImages[cursorGem], leftX, menuY + menuHeight / 2 * dialogSelection);
            setClipAt(rightX, menuY + menuHeight / 2 * dialogSelection, 9, 9);
            drawImageAt(gemImages[cursorGem], rightX, menuY + menuHeight / 2 * dialogSelection);
            setClipAt(0, 0, screenWidth, screenHeight);
            setColor(16777215);
            textRenderer.drawString(0, texts[5], screenWidth / 2, menuY + menuHeight / 2 * 0, 8);
            textRenderer.drawString(0, texts[4], screenWidth / 2, menuY + menuHeight / 2 * 1, 8);
        }
        if (message != 0) {
            switch (message) {
                case 1: {
                    if (layout == 0) {
                        textRenderer.drawString(3, texts[100], boardPositions[0][layout][0] + 27, screenHeight / 2, 40);
                        return;
                    }
                    if (gameMode == 0) {
                        setColor(0);
                        int bandHeight = textRenderer.fontHeight(3) + textRenderer.fontHeight(3) / 2;
                        fillRectAt(0, screenHeight / 2 - bandHeight / 2, screenWidth, 1 + bandHeight);
                        setClipAt(0, screenHeight / 2 - bandHeight / 2, screenWidth, 1 + bandHeight);
                        textRenderer.drawString(3, texts[100], screenWidth / 2, screenHeight / 2, 40);
                        return;
                    }
                    int x;
                    if (layout == 3) {
                        textRenderer.margin = 54;
                        x = 32;
                    } else {
                        x = screenWidth / 2;
                    }
                    textRenderer.drawString(1, texts[100], x, screenHeight / 2, 40);
                    return;
                }
                case 2: {
                    if (layout == 0) {
                        textRenderer.margin = 54;
                        textRenderer.drawString(3, texts[101], boardPositions[0][layout][0] + 27, screenHeight / 2, 160);
                        return;
                    }
                    if (gameMode == 0) {
                        setColor(0);
                        int bandHeight;
                        if (frameCounter >= 160) {
                            bandHeight = (180 - frameCounter) * 2;
                        } else {
                            bandHeight = textRenderer.fontHeight(3) + textRenderer.fontHeight(3) / 2;
                        }
                        fillRectAt(0, screenHeight / 2 - bandHeight / 2, screenWidth, 1 + bandHeight);
                        setClipAt(0, screenHeight / 2 - bandHeight / 2, screenWidth, 1 + bandHeight);
                        textRenderer.drawString(3, texts[101], screenWidth / 2, screenHeight / 2, 160);
                        return;
                    }
                    int x;
                    if (layout == 3) {
                        textRenderer.margin = 54;
                        x = 32;
                    } else {
                        x = screenWidth / 2;
                    }
                    textRenderer.drawString(1, texts[101], x, screenHeight / 2, 160);
                    return;
                }
                case 3:
                case 8:
                case 9:
                case 11:
                    if (gameMode == 1) {
                        int y;
                        if (currentScreen == 10) {
                            y = 70;
                        } else {
                            y = screenHeight - 70 - frameCounter;
                        }
                        if (y < 70) {
                            y = 70;
                        }
                        drawImageCentered(images[12], boardPositions[0][layout][0] + boardColumns[layout] * 9 / 2, y);
                    } else if (message != 11 && message != 9 && frameCounter % 2 == 1) {
                        graphics.setColor(0);
                        graphics.fillRect(65 - textRenderer.stringWidth(3, texts[106]) / 2, 51 - textRenderer.fontHeight(3) / 2,
                                textRenderer.stringWidth(3, texts[106]), textRenderer.fontHeight(3));
                        textRenderer.drawString(3, texts[106], 65, 51, 160);
                    }
                    setClipAt(0, 0, screenWidth, screenHeight);
                    if (message == 11) {
                        setColor(0);
                        for (int y = 0; y < screenHeight; y += 2) {
                            fillRectAt(0, y, screenWidth, 1);
                        }
                        if (gameMode == 0) {
                            textRenderer.drawString(3, texts[103], screenWidth / 2, screenHeight / 2, 160);
                            return;
                        }
                        int x = screenWidth / 2;
                        textRenderer.drawString(1, texts[103], x, screenHeight / 2, 160);
                        return;
                    }
                    if (message == 9) {
                        setColor(0);
                        for (int y = 0; y < screenHeight; y += 2) {
                            fillRectAt(0, y, screenWidth, 1);
                        }
                        textRenderer.margin = screenWidth;
                        if (gameMode == 0) {
                            textRenderer.drawString(3, texts[104], screenWidth / 2, screenHeight / 4, 40);
                        } else {
                            textRenderer.drawString(1, texts[95], screenWidth / 2, screenHeight / 4, 160);
                        }
                        setClipAt(0, 0, screenWidth, screenHeight);
                        int optionWidth = textRenderer.stringWidth(0, texts[28]);
                        int lineHeight = textRenderer.fontHeight(0);
                        int shift = 0;
                        if (gameMode == 0) {
                            if (textRenderer.stringWidth(3, texts[104]) > screenWidth) {
                                shift = textRenderer.fontHeight(3);
                            }
                            if (textRenderer.fontHeight(3) > screenHeight / 4 - lineHeight * 2) {
                                shift += -(screenHeight / 4 - lineHeight * 2) + textRenderer.fontHeight(3);
                            }
                            drawPanel((screenWidth - optionWidth - 36) / 2, screenHeight / 2 - lineHeight * 2 + shift,
                                    optionWidth + 36, 4 * textRenderer.fontHeight(0));
                            int leftX = (screenWidth - optionWidth - 36) / 2;
                            int cursorY = screenHeight / 2 + shift - 2 - textRenderer.fontHeight(0) / 2
                                    + dialogSelection * (textRenderer.fontHeight(0) + 4) - gemImages[5].getHeight() / 2;
                            int rightX = (screenWidth - optionWidth - 36) / 2 + optionWidth + 36 - gemImages[5].getWidth() / 4;
                            setClipAt(leftX, cursorY, 9, 9);
                            drawImageAt(gemImages[5], leftX, cursorY);
                            setClipAt(rightX, cursorY, 9, 9);
                            drawImageAt(gemImages[5], rightX, cursorY);
                            setClipAt(0, 0, screenWidth, screenHeight);
                            setColor(16777215);
                            textRenderer.drawString(0, texts[28], screenWidth / 2,
                                    screenHeight / 2 - textRenderer.fontHeight(0) / 2 - 2 + shift, 40);
                            textRenderer.drawString(0, texts[4], screenWidth / 2,
                                    screenHeight / 2 + textRenderer.fontHeight(0) / 2 + 2 + shift, 40);
                            break;
                        }
                        if (textRenderer.stringWidth(1, texts[95]) > screenWidth) {
                            shift = textRenderer.fontHeight(1);
                        }
                        drawPanel((screenWidth - optionWidth - 36) / 2, screenHeight / 2 - lineHeight * 2 + shift,
                                optionWidth + 36, 4 * textRenderer.fontHeight(0));
                        int leftX = (screenWidth - optionWidth - 36) / 2;
                        int cursorY = screenHeight / 2 - textRenderer.fontHeight(0) - 2 - gemImages[14].getHeight() / 2
                                + (dialogSelection * (textRenderer.fontHeight(0) + textRenderer.fontHeight(0) / 2) + 4) + shift;
                        int rightX = (screenWidth - optionWidth - 36) / 2 + optionWidth + 27;
                        setClipAt(leftX, cursorY, 9, 9);
                        drawImageAt(gemImages[14], leftX, cursorY);
                        setClipAt(rightX, cursorY, 9, 9);
                        drawImageAt(gemImages[14], rightX, cursorY);
                        setClipAt(0, 0, screenWidth, screenHeight);
                        setColor(16777215);
                        textRenderer.drawString(0, texts[28], screenWidth / 2,
                                screenHeight / 2 - textRenderer.fontHeight(0) / 2 - 2 + shift, 40);
                        textRenderer.drawString(0, texts[4], screenWidth / 2,
                                screenHeight / 2 + textRenderer.fontHeight(0) / 2 + 2 + shift, 40);
                        return;
                    }
                    break;
                case 5: {
                    if (gameMode == 0) {
                        String[] bonusScores = {"0", "20000", "50000"};
                        String[] bonusLevels = {"0", "5", "10"};
                        int panelWidth = textRenderer.stringWidth(3, texts[49] + " + " + bonusScores[2]);
                        int optionWidth = textRenderer.stringWidth(3, texts[13]);
                        if (textRenderer.stringWidth(3, texts[13]) < textRenderer.stringWidth(3, texts[14])) {
                            optionWidth = textRenderer.stringWidth(3, texts[14]);
                        }
                        if (optionWidth < textRenderer.stringWidth(3, texts[15])) {
                            optionWidth = textRenderer.stringWidth(3, texts[15]);
                        }
                        if (optionWidth + 2 * gemImages[5].getWidth() / 4 > panelWidth) {
                            panelWidth = optionWidth + 2 * gemImages[5].getWidth() / 4;
                        }
                        if (82 > panelWidth) {
                            panelWidth = 82;
                        }
                        int cursorInset = (panelWidth / 2 - optionWidth / 2 - gemImages[5].getWidth() / 4) / 2;
                        int panelHeight = 3 * textRenderer.fontHeight(3) + images[7].getHeight();
                        if (65 > panelHeight) {
                            panelHeight = 65;
                        }
                        int infoHeight = textRenderer.fontHeight(3) * 2 + images[7].getHeight();
                        if (2 > infoHeight) {
                            infoHeight = 2;
                        }
                        int panelX = screenWidth / 2 - panelWidth / 2;
                        int panelY = (screenHeight - (panelHeight + infoHeight + 14)) / 2;
                        drawPanel(panelX, panelY, panelWidth, panelHeight);
                        int gap = (panelHeight - 3 * textRenderer.fontHeight(3)) / 4;
                        int textTop = panelY + textRenderer.fontHeight(3) / 2;
                        setClipAt(panelX + cursorInset,
                                textTop + (dialogSelection + 1) * gap + dialogSelection * textRenderer.fontHeight(3)
                                        - gemImages[5].getHeight() / 2, gemImages[5].getHeight(), gemImages[5].getHeight());
                        drawImageAt(gemImages[5], panelX + cursorInset,
                                textTop + (dialogSelection + 1) * gap + dialogSelection * textRenderer.fontHeight(3)
                                        - gemImages[5].getHeight() / 2);
                        setClipAt(panelX + panelWidth - cursorInset - gemImages[5].getWidth() / 4,
                                textTop + (dialogSelection + 1) * gap + dialogSelection * textRenderer.fontHeight(3)
                                        - gemImages[5].getHeight() / 2, gemImages[5].getHeight(), gemImages[5].getHeight());
                        drawImageAt(gemImages[5], panelX + panelWidth - cursorInset - gemImages[5].getWidth() / 4,
                                textTop + (dialogSelection + 1) * gap + dialogSelection * textRenderer.fontHeight(3)
                                        - gemImages[5].getHeight() / 2);
                        setClipAt(0, 0, screenWidth, screenHeight);
                        textRenderer.drawString(3, texts[13], screenWidth / 2, textTop + gap, 40);
                        textRenderer.drawString(3, texts[14], screenWidth / 2, textTop + 2 * gap + textRenderer.fontHeight(3), 40);
                        textRenderer.drawString(3, texts[15], screenWidth / 2,
                                textTop + 3 * gap + 2 * textRenderer.fontHeight(3), 40);
                        int infoTop = textTop - textRenderer.fontHeight(3) / 2;
                        drawPanel(panelX, infoTop + panelHeight + 14, panelWidth, infoHeight);
                        textRenderer.drawString(3, texts[49] + " + " + bonusScores[dialogSelection], screenWidth / 2,
                                infoTop + panelHeight + 14 + images[7].getHeight() / 2, 40);
                        textRenderer.drawString(3, texts[52] + " " + bonusLevels[dialogSelection], screenWidth / 2,
                                infoTop + panelHeight + 14 + images[7].getHeight() / 2 + infoHeight / 2, 40);
                        return;
                    }
                    String[] colorCounts = {"3", "4", "5"};
                    int panelHeight = 3 * textRenderer.fontHeight(1) + images[11].getHeight();
                    if (75 > panelHeight) {
                        panelHeight = 75;
                    }
                    int infoHeight = textRenderer.fontHeight(1) + images[11].getHeight();
                    if (25 > infoHeight) {
                        infoHeight = 25;
                    }
                    int panelY = (screenHeight - (panelHeight + infoHeight + 10)) / 2;
                    int panelX = screenWidth / 2 - 59;
                    drawPanel(panelX, panelY, 118, panelHeight);
                    int gap = (panelHeight - 3 * textRenderer.fontHeight(1)) / 4;
                    drawImageAt(images[13], panelX + 118 - images[13].getWidth(),
                            panelY + (dialogSelection + 1) * gap + dialogSelection * textRenderer.fontHeight(1)
                                    + textRenderer.fontHeight(1) / 2 - images[13].getHeight() / 2);
                    textRenderer.drawString(1, texts[16], screenWidth / 2, panelY + gap, 8);
                    textRenderer.drawString(1, texts[17], screenWidth / 2, panelY + 2 * gap + textRenderer.fontHeight(1), 8);
                    textRenderer.drawString(1, texts[18], screenWidth / 2, panelY + 3 * gap + 2 * textRenderer.fontHeight(1), 8);
                    drawPanel(panelX, panelY + panelHeight + 10, 118, infoHeight);
                    textRenderer.drawString(1, texts[19] + " " + colorCounts[dialogSelection], screenWidth / 2,
                            panelY + panelHeight + 10 + infoHeight / 2, 40);
                    break;
                }
                case 6:
                    if (gameMode == 0) {
                        setColor(0);
                        int bandHeight;
                        if (frameCounter < 20) {
                            bandHeight = frameCounter * 2;
                        } else {
                            bandHeight = textRenderer.fontHeight(3) + textRenderer.fontHeight(3) / 2;
                        }
                        fillRectAt(0, screenHeight / 2 - bandHeight / 2, screenWidth, 1 + bandHeight);
                        setClipAt(0, screenHeight / 2 - bandHeight / 2, screenWidth, 1 + bandHeight);
                        textRenderer.drawString(3, texts[23] + " " + (stage + 1), screenWidth / 2, screenHeight / 2, 160);
                        return;
                    }
                    textRenderer.drawString(1, texts[23] + " " + (stage + 1), screenWidth / 2, screenHeight / 2, 160);
                    return;
                case 12:
                    drawHighScores(newRecordRank);
                    return;
                default:
                    break;
            }
        }
    }

    private void drawSprites(int player, int boardType, boolean toBuffer) {
        int startX;
        int startY;
        if (toBuffer) {
            startX = 0;
            startY = 0;
            pushGraphics(images[1 + player].getGraphics(), 0, 0);
            drawImageAt(images[0], -boardPositions[player][layout][0], -boardPositions[player][layout][1]);
        } else {
            startX = boardPositions[player][layout][0];
            startY = boardPositions[player][layout][1];
        }
        int x = startX;
        if (boardType == 0) {
            for (int col = 1; col < 7; col++) {
                int y = startY;
                for (int row = 0; row < boardRows[layout]; row++) {
                    if (boards[player][col + (row + firstVisibleRow[layout]) * 16] != '\0') {
                        if (boards[player][col + (row + firstVisibleRow[layout]) * 16] >= '\u0007'
                                && boards[player][col + (row + firstVisibleRow[layout]) * 16] <= '\n') {
                            setClipAt(x, y + cellOffsets[player][col + (row + firstVisibleRow[layout]) * 16], 9, 9);
                            drawImageAt(gemImages[boards[player][col + (row + firstVisibleRow[layout]) * 16] - 1],
                                    x - frameCounter / 3 % 4 * 9,
                                    y + cellOffsets[player][col + (row + firstVisibleRow[layout]) * 16]);
                        } else {
                            setClipAt(x, y + cellOffsets[player][col + (row + firstVisibleRow[layout]) * 16], 9, 9);
                            drawImageAt(gemImages[boards[player][col + (row + firstVisibleRow[layout]) * 16] - 1], x,
                                    y + cellOffsets[player][col + (row + firstVisibleRow[layout]) * 16]);
                        }
                    }
                    y += 9;
                }
                x += 9;
            }
        } else {
            boolean animate = true;
            if (players[player][0] == 48 || players[player][0] == 69 || players[player][0] == 49) {
                animate = false;
            }
            for (int col = 1; col < boardColumns[layout] + 1; col++) {
                int y = startY;
                int cell = col + firstVisibleRow[layout] * 16;
                for (int row = 0; row < boardRows[layout]; row++) {
                    cellDraw:
                    {
                        if (boards[player][cell] != '\0') {
                            int offset = cellOffsets[player][cell] * 9 / 9;
                            setClipAt(x, y + offset, 9, 9);
                            if (cellOffsets[player][cell] != 0 && animate) {
                                if (cellOffsets[player][cell] >= 0) {
                                    int sliceHeight = 9 / cellOffsets[player][cell] - 1;
                                    int sliceY = 9 - sliceHeight;
                                    int sourceY = 0;
                                    for (int slice = 0; slice < cellOffsets[player][cell]; slice++) {
                                        setClipAt(x, y + sliceY, 9, sliceHeight);
                                        drawImageAt(gemImages[14], x - (boards[player][cell] - 1) * 9, y + sourceY);
                                        sliceY -= sliceHeight;
                                        sourceY++;
                                    }
                                    break cellDraw;
                                }
                            } else if (!animate) {
                                setClipAt(x, y, 9, 9);
                                drawImageAt(gemImages[14], x - (boards[player][cell] - 1) * 9, y);
                                break cellDraw;
                            }
                            drawImageAt(gemImages[14], x - (boards[player][cell] - 1) * 9, y + offset);
                        }
                    }
                    y += 9;
                    cell += 16;
                }
                x += 9;
            }
        }
        if (toBuffer) {
            popGraphics();
        }
    }

    private boolean hasMatchAt(int player, int[] state) {
        int col = state[2] / 9;
        int row = state[3] / 9 + 1;
        if (state[15] == 0) {
            if (boards[player][row * 16 + col] != '\0') {
                return true;
            }
        } else {
            if (state[7] == 2) {
                if (row >= 23) {
                    return true;
                }
                if (boards[player][row * 16 + col + 16] != '\0') {
                    return true;
                }
                return false;
            }
            if (boards[player][row * 16 + col] != '\0') {
                return true;
            }
            if (state[7] == 1 && boards[player][row * 16 + col + 1] != '\0') {
                return true;
            }
            if (state[7] == 3 && boards[player][row * 16 + col - 1] != '\0') {
                return true;
            }
        }
        return false;
    }

    private boolean hasMatchBelow(int player, int[] state, int dx) {
        int col = state[2] / 9 + dx;
        int row = (state[3] + 9 - 1) / 9;
        if (boards[player][row * 16 + col] != '\0') {
            return true;
        }
        return false;
    }

    private boolean resolveMatches(int[] state, char[] board, char[] cleared, char[] links) {
        boolean found = false;
        state[11] = 0;
        if (state[15] == 0) {
            for (int i = firstVisibleRow[layout] * 16; i < 368; i++) {
                matchFlags[i] = '\0';
            }
            state[1] &= ~0x100;
            state[1] &= ~0x4000;
            if (state[13] == 0) {
                for (int i = firstVisibleRow[layout] * 16; i < 368; i++) {
                    if (board[i] == '\u0007') {
                        char below = board[i + 16];
                        matchFlags[i] = '\u00ff';
                        found = true;
                        if (below != '\u007f' && below != '\u0007') {
                            for (int j = firstVisibleRow[layout] * 16; j < 368; j++) {
                                if (board[j] == below) {
                                    matchFlags[j] = '\u00ff';
                                }
                            }
                        } else if (below == '\u007f') {
                            state[11] += 10000;
                        }
                    }
                }
            }
            for (int i = firstVisibleRow[layout] * 16; i < 368; i++) {
                if (board[i] >= '\u0001' && board[i] <= '\u0007') {
                    char gem = board[i];
                    if ((matchFlags[i] & 1) == 0 && gem == board[i + 1] && gem == board[i + 2]) {
                        found = true;
                        matchFlags[i] |= 0x81;
                        for (int step = 1; step < 8 && gem == board[i + step]; step++) {
                            matchFlags[i + step] |= 0x81;
                        }
                    }
                    if ((matchFlags[i] & 2) == 0 && gem == board[i + 16] && gem == board[i + 32]) {
                        found = true;
                        matchFlags[i] |= 0x82;
                        for (int step = 16; step < 272 && gem == board[i + step]; step += 16) {
                            matchFlags[i + step] |= 0x82;
                        }
                    }
                    if ((matchFlags[i] & 4) == 0 && gem == board[i + 17] && gem == board[i + 34]) {
                        found = true;
                        matchFlags[i] |= 0x84;
                        for (int step = 17; step < 272 && gem == board[i + step]; step += 17) {
                            matchFlags[i + step] |= 0x84;
                        }
                    }
                    if ((matchFlags[i] & 8) == 0 && gem == board[i + 15] && gem == board[i + 30]) {
                        found = true;
                        matchFlags[i] |= 0x88;
                        for (int step = 15; step < 272 && gem == board[i + step]; step += 15) {
                            matchFlags[i + step] |= 0x88;
                        }
                    }
                }
            }
        } else {
            for (int i = firstVisibleRow[layout] * 16; i < 368; i++) {
                matchFlags[i] = '\0';
                links[i] = '\0';
            }
            for (int i = firstVisibleRow[layout] * 16; i < 368; i++) {
                if (board[i] >= '\u0001' && board[i] <= '\u0005' && matchFlags[i] == '\0') {
                    groupCells[0] = i;
                    int size = collectGroup(i, board, matchFlags, 1);
                    if (size >= 4) {
                        for (int k = 0; k < size; k++) {
                            links[groupCells[k]] = matchFlags[groupCells[k]];
                            matchFlags[groupCells[k]] = '\u00ff';
                        }
                        found = true;
                    } else {
                        for (int k = 0; k < size; k++) {
                            links[groupCells[k]] = matchFlags[groupCells[k]];
                            matchFlags[groupCells[k]] = '\u007f';
                        }
                    }
                }
            }
        }
        if (found) {
            state[13]++;
            state[22] = 0;
            if (state[30] < state[13]) {
                state[30] = state[13];
            }
            if (gameMode == 0) {
                for (int i = firstVisibleRow[layout] * 16; i < 368; i++) {
                    if ((matchFlags[i] & 0x80) == 128) {
                        cleared[state[22] * 2] = board[i];
                        cleared[state[22] * 2 + 1] = (char) (i - firstVisibleRow[layout] * 16);
                        board[i] = '\0';
                        state[22]++;
                    }
                }
                state[20] += state[22];
                if (state[20] > 9999999) {
                    state[20] = 9999999;
                }
                if (layout != 0) {
                    state[14] = state[20] / 50 + 0;
                } else {
                    state[14] = state[20] / 50 + state[100] * 5;
                }
                if (state[14] > 999) {
                    state[14] = 999;
                }
                if (layout == 0) {
                    state[28] -= state[22];
                } else {
                    state[108] = state[28];
                    if ((state[1] & 0x400) == 0) {
                        state[1] |= 0x1000;
                        state[28] -= state[22] * penalties[1] + state[13] * penalties[0];
                    } else if (state[32] == 10) {
                        state[28] -= (state[22] - 3) * penalties[1] + state[13] * penalties[0];
                        if (state[22] > 3) {
                            state[1] |= 0x1000;
                        }
                    }
                }
                if (state[28] < 0) {
                    state[28] = 0;
                }
                int multiplier;
                if (state[22] == 3) {
                    multiplier = 1;
                } else {
                    multiplier = 2;
                }
                state[11] += 30 * (state[14] + 1) * (state[13] * multiplier);
                state[10] += state[11];
            } else {
                int[] colorTotals = {0, 0, 0, 0, 0, 0, 0};
                for (int i = firstVisibleRow[layout] * 16; i < 368; i++) {
                    if ((matchFlags[i] & 0x80) == 128) {
                        if (board[i] <= '\u0006') {
                            colorTotals[board[i]]++;
                        }
                        cleared[state[22] * 2] = board[i];
                        cleared[state[22] * 2 + 1] = (char) (i - firstVisibleRow[layout] * 16);
                        board[i] = '\0';
                        state[22]++;
                        // Garbage gems next to a cleared gem are cleared too
                        if (board[i - 1] == '\u0006') {
                            cleared[state[22] * 2] = '\u0006';
                            cleared[state[22] * 2 + 1] = (char) (i - 1 - firstVisibleRow[layout] * 16);
                            board[i - 1] = '\0';
                            state[22]++;
                        }
                        if (board[i + 1] == '\u0006') {
                            cleared[state[22] * 2] = '\u0006';
                            cleared[state[22] * 2 + 1] = (char) (i + 1 - firstVisibleRow[layout] * 16);
                            board[i + 1] = '\0';
                            state[22]++;
                        }
                        if (board[i - 16] == '\u0006') {
                            cleared[state[22] * 2] = '\u0006';
                            cleared[state[22] * 2 + 1] = (char) (i - 16 - firstVisibleRow[layout] * 16);
                            board[i - 16] = '\0';
                            state[22]++;
                        }
                        if (board[i + 16] == '\u0006') {
                            cleared[state[22] * 2] = '\u0006';
                            cleared[state[22] * 2 + 1] = (char) (i + 16 - firstVisibleRow[layout] * 16);
                            board[i + 16] = '\0';
                            state[22]++;
                        }
                    }
                }
                state[107] = 0;
                for (int color = 1; color < 7; color++) {
                    if (colorTotals[color] > state[107]) {
                        state[107] = colorTotals[color];
                    }
                }
                state[20] += state[22];
                if (state[20] > 9999999) {
                    state[20] = 9999999;
                }
                state[14] = state[20] / 50 + 0;
                if (state[14] > 999) {
                    state[14] = 999;
                }
                state[11] += state[22] * ((state[22] - 3) * 10);
                state[11] += (state[13] - 1) * 300;
                state[10] += state[11];
            }
            state[26] = state[11];
        }
        return found;
    }

    // Flood fill of same-coloured neighbours into groupCells; returns the group size
    private int collectGroup(int cell, char[] board, char[] flags, int count) {
        char gem = board[cell];
        if (board[cell + 1] == gem && (flags[cell + 1] & 4) == 0) {
            groupCells[count++] = cell + 1;
            flags[cell] |= 1;
            flags[cell + 1] |= 4;
            count = collectGroup(cell + 1, board, flags, count);
        }
        if (board[cell + 16] == gem && (flags[cell + 16] & 8) == 0) {
            groupCells[count++] = cell + 16;
            flags[cell + 16] |= 8;
            flags[cell] |= 2;
            count = collectGroup(cell + 16, board, flags, count);
        }
        if (board[cell - 1] == gem && (flags[cell - 1] & 1) == 0) {
            groupCells[count++] = cell - 1;
            flags[cell] |= 4;
            flags[cell - 1] |= 1;
            count = collectGroup(cell - 1, board, flags, count);
        }
        if (board[cell - 16] == gem && cell - 16 >= 16 * firstVisibleRow[layout] && (flags[cell - 16] & 2) == 0) {
            groupCells[count++] = cell - 16;
            flags[cell - 16] |= 2;
            flags[cell] |= 8;
            count = collectGroup(cell - 16, board, flags, count);
        }
        return count;
    }

    private int insertScore(int table) {
        int result = -1;
        int base;
        switch (table) {
            case 0:
                base = 5;
                break;
            case 2:
                base = 75;
                break;
            default:
                return -1;
        }
        int rank;
        int rankScore;
        for (rank = 0; rank < 5 && (rankScore = saveData[base + rank * 4] << 24 & 0xff000000
                | saveData[base + rank * 4 + 1] << 16 & 0xff0000 | saveData[base + rank * 4 + 2] << 8 & 0xff00
                | saveData[base + rank * 4 + 3] & 0xff) >= players[0][10]; rank++) {
        }
        if (rank != 5) {
            for (int i = 4; rank <= i; i--) {
                for (int b = 0; b < 4; b++) {
                    saveData[base + i * 4 + b] = saveData[base + (i - 1) * 4 + b];
                }
                saveData[base + 20 + i * 4] = saveData[base + 20 + (i - 1) * 4];
                saveData[base + 20 + i * 4 + 1] = saveData[base + 20 + (i - 1) * 4 + 1];
                saveData[base + 20 + i * 4 + 2] = saveData[base + 20 + (i - 1) * 4 + 2];
                saveData[base + 20 + i * 4 + 3] = saveData[base + 20 + (i - 1) * 4 + 3];
                saveData[base + 20 + 20 + i * 2] = saveData[base + 20 + 20 + (i - 1) * 2];
                saveData[base + 20 + 20 + i * 2 + 1] = saveData[base + 20 + 20 + (i - 1) * 2 + 1];
                saveData[base + 20 + 40 + i * 2] = saveData[base + 20 + 40 + (i - 1) * 2];
                saveData[base + 20 + 40 + i * 2 + 1] = saveData[base + 20 + 40 + (i - 1) * 2 + 1];
            }
            saveData[base + rank * 4 + 0] = (byte) (players[0][10] >> 24 & 0xff);
            saveData[base + rank * 4 + 1] = (byte) (players[0][10] >> 16 & 0xff);
            saveData[base + rank * 4 + 2] = (byte) (players[0][10] >> 8 & 0xff);
            saveData[base + rank * 4 + 3] = (byte) (players[0][10] & 0xff);
            saveData[base + 20 + rank * 4 + 0] = (byte) (players[0][20] >> 24 & 0xff);
            saveData[base + 20 + rank * 4 + 1] = (byte) (players[0][20] >> 16 & 0xff);
            saveData[base + 20 + rank * 4 + 2] = (byte) (players[0][20] >> 8 & 0xff);
            saveData[base + 20 + rank * 4 + 3] = (byte) (players[0][20] & 0xff);
            saveData[base + 20 + 20 + rank * 2 + 0] = (byte) (players[0][30] >> 8 & 0xff);
            saveData[base + 20 + 20 + rank * 2 + 1] = (byte) (players[0][30] & 0xff);
            saveData[base + 20 + 40 + rank * 2 + 0] = (byte) (players[0][14] >> 8 & 0xff);
            saveData[base + 20 + 40 + rank * 2 + 1] = (byte) (players[0][14] & 0xff);
            storeSaveData(saveData);
            result = rank;
        }
        return result;
    }

    // Framed panel built from a 3x3 tile image
    private void drawPanel(int x, int y, int panelWidth, int panelHeight) {
        int frameImage = 11;
        if (gameMode == 0) {
            frameImage = 7;
        }
        int imageWidth = images[frameImage].getWidth();
        int tileWidth = imageWidth / 3;
        int imageHeight = images[frameImage].getHeight();
        int tileHeight = imageHeight / 3;
        int innerHeight = panelHeight / 8 * 8;
        for (int dx = 0; dx < panelWidth; dx += tileWidth) {
            setClipAt(x + dx, y - tileWidth, tileWidth, tileWidth);
            drawImageAt(images[frameImage], x + dx - tileWidth, y - tileWidth);
            setClipAt(x + dx, y + innerHeight, tileWidth, tileWidth);
            drawImageAt(images[frameImage], x + dx - tileWidth, y + innerHeight - tileWidth * 2);
        }
        for (int dy = 0; dy < innerHeight; dy += tileHeight) {
            setClipAt(x - tileHeight, y + dy, tileHeight, tileHeight);
            drawImageAt(images[frameImage], x - tileHeight, y + dy - tileHeight);
            setClipAt(x + panelWidth, y + dy, tileHeight, tileHeight);
            drawImageAt(images[frameImage], x + panelWidth - tileWidth * 2, y + dy - tileHeight);
        }
        setClipAt(x - tileWidth, y - tileWidth, tileWidth, tileWidth);
        drawImageAt(images[frameImage], x - tileWidth, y - tileWidth);
        setClipAt(x + panelWidth, y - tileWidth, tileWidth, tileWidth);
        drawImageAt(images[frameImage], x + panelWidth - tileWidth * 2, y - tileWidth);
        setClipAt(x - tileWidth, y + innerHeight, tileWidth, tileWidth);
        drawImageAt(images[frameImage], x - tileWidth, y + innerHeight - tileWidth * 2);
        setClipAt(x + panelWidth, y + innerHeight, tileWidth, tileWidth);
        drawImageAt(images[frameImage], x + panelWidth - tileWidth * 2, y + innerHeight - tileWidth * 2);
        setClipAt(0, 0, screenWidth, screenHeight);
        if (gameMode == 0) {
            setColor(4259840);
        } else {
            setColor(16751686);
        }
        fillRectAt(x, y, panelWidth, innerHeight);
    }

    private void drawBackground() {
        if (gameMode == 0) {
            setColor(4259840);
        } else {
            setColor(16751686);
        }
        graphics.fillRoundRect(0, 0, screenWidth, screenHeight, cornerRadius, cornerRadius);
        if (gameMode == 0) {
            setColor(15705344);
        } else {
            setColor(16767113);
        }
        graphics.drawRoundRect(0, 0, screenWidth - 1, screenHeight - 1, cornerRadius, cornerRadius);
    }

    public final void paint(Graphics g) {
        if (isPainting) {
            return;
        }
        isPainting = true;
        shiftKeyState();
        if (midlet.appPaused) {
            if (wasPaused) {
                midlet.appPaused = false;
            }
            wasPaused = true;
        } else {
            wasPaused = false;
        }
        if (midlet.appPaused) {
            tappedKeys = 0L;
            pressedKeys[0] = 0L;
        }
        if (!drawBusyOverlay(g)) {
            graphics = g;
            textRenderer.graphics = g;
            if (appState != nextAppState) {
                System.gc();
                try {
                    Thread.sleep(100L);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                setSoftLabel(0, 86);
                setSoftLabel(1, 86);
                switch (appState) {
                    case 1:
                        images[0] = null;
                        System.gc();
                        try {
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                        break;
                    case 16:
                        unloadMenuImage();
                        break;
                    case 32:
                        unloadImages();
                        break;
                    default:
                        break;
                }
                appState = nextAppState;
                switch (appState) {
                    case 0:
                        startTransition(0);
                        break;
                    case 1:
                        startTransition(0);
                        break;
                    case 16:
                        startTransition(0);
                        break;
                    case 32:
                        startTransition(0);
                        break;
                    case 256: {
                        storeSaveData(saveData);
                        midlet.Exit();
                        return;
                    }
                    default:
                        break;
                }
            } else {
                stateTimer += 3;
                setClipAt(0, 0, screenWidth, screenHeight);
                switch (appState) {
                    case 0:
                        nextAppState = 1;
                        break;
                    case 1:
                        nextAppState = 16;
                        break;
                    case 16:
                        updateMenu();
                        break;
                    case 32:
                        updateGame();
                        break;
                    default:
                        break;
                }
            }
        }
        graphics.setClip(0, 0, screenWidth, screenHeight);
        textRenderer.drawString(0, texts[softLabels[0]], softKeyMargin, 160, 64);
        textRenderer.drawString(0, texts[softLabels[1]],
                screenWidth - textRenderer.stringWidth(0, texts[softLabels[1]]) - softKeyMargin, 160, 64);
        isPainting = false;
    }

    public final void hideNotify() {
        keyReleased(-1);
        keyReleased(-2);
        keyReleased(-3);
        keyReleased(-4);
        midlet.appPaused = true;
    }

    public final void showNotify() {
        releaseAllKeys();
    }

    private void drawLanguageMenu(Graphics g) {
        Font font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        int fontHeight = font.getHeight();
        int lineHeight = fontHeight + fontHeight / 2;
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        int top = screenHeight / 2 - LANGUAGE_NAMES.length * lineHeight / 2;
        g.setFont(font);
        for (int i = 0; i < 5; i++) {
            int textWidth = g.getFont().stringWidth(LANGUAGE_NAMES[i]);
            if (i == language) {
                g.setColor(5263440);
                g.fillRoundRect(4, top - 1 + lineHeight * language - fontHeight / 3, screenWidth - 8, fontHeight + 8,
                        cornerRadius, cornerRadius);
                g.setColor(16777215);
                g.fillRoundRect(5, top + lineHeight * language - fontHeight / 3, screenWidth - 10, fontHeight + 6,
                        cornerRadius, cornerRadius);
                g.setColor(22708);
                g.fillRoundRect(8, top + 2 + lineHeight * language - fontHeight / 3, screenWidth - 16, fontHeight + 2,
                        cornerRadius, cornerRadius);
                g.setColor(16776960);
            } else {
                g.setColor(0);
            }
            g.drawString(LANGUAGE_NAMES[i], screenWidth - textWidth >> 1, top + lineHeight * i - 2, 0);
        }
        g.setColor(0);
        g.drawString(SELECT_LABELS[language], 2 + softKeyMargin, 160, Graphics.BOTTOM | Graphics.LEFT);
        g.drawString(EXIT_LABELS[language], screenWidth - 2 - softKeyMargin, 160, Graphics.BOTTOM | Graphics.RIGHT);
    }

    private void openUrl(String url) {
        try {
            midlet.platformRequest(url);
        } catch (Throwable e) {
            e.printStackTrace();
        }
        nextAppState = 256;
    }
}
