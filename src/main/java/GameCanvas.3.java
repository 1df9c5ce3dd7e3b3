import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * Menu screens of the game. levelNumber is the requested state and currentState the one being
 * shown; updateAndPaint switches between them at the start of the next frame.
 */
public final class GameCanvas extends Canvas implements Runnable {

    public pzl midlet;
    public Thread gameThread;
    public Random random;

    public boolean paused = false;
    public int fadeTimer;
    public int score;
    public int currentState;
    public int levelNumber;
    public int animFrame;
    public boolean redraw;
    public Image[] images = new Image[64];
    public int variant = -1;
    public int level2 = 0;
    public byte[] saveData;
    public boolean dirty = false;
    public int cellSize = 16;
    public Graphics offscreen;
    public int screenWidth;
    public int screenHeight;

    public TextRenderer textRenderer;
    public MenuManager audio;

    public String[] labels;
    public int[] cursor = new int[32];
    /**
     * Frame counts of gem strips 0..4, used to loop their animation.
     */
    public int[] columnCounts = {8, 8, 12, 10, 5};
    // row 0: vertical positions, row 1: speeds
    public int[][] particles = new int[2][384];
    public Image[] gemImages;
    public long[] lastTimes = new long[2];

    public int languageIndex;
    public String[] languageFiles = {"/Text_en.bin", "/Text_fr.bin", "/Text_it.bin", "/Text_de.bin", "/Text_es.bin"};
    public String[] indexedStrings;
    public int scrollOffset = 0;
    public int frame = 0;
    public int currentScene = -1;
    public int energy = 0;
    public int coins = 0;
    public int ammo = 0;
    public int level = 0;
    public int itemIndex = 0;
    public boolean gameOver;
    public String message;

    /**
     * These hold the last help topic, page and cursor drawn. -1 forces the next help frame to
     * redraw fully.
     */
    private int cachedW = -1, cachedX = -1, cachedSel = -1;
    /**
     * Set when a submenu is left with key 18, so that state 1 restarts its music once.
     */
    private boolean menuMusicPending = false;

    /**
     * One entry per languageFiles entry, in the same order.
     */
    private static final String[] exitLabels = { "EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR" };

    // Runs one frame of the menu screens: handles the input of the current state, then draws it.
    private void updateAndPaint() {
        // Column 2 of actionTable names the scene of the new state, and -1 keeps the current
        // scene. Scene resources are reloaded only when the scene actually changes.
        if (currentState != levelNumber) {
            if (currentScene != actionTable[levelNumber][2] && actionTable[levelNumber][2] != -1) {
                currentScene = actionTable[levelNumber][2];
                energy = 0;
                // Only the first 20 particles are reseeded. Each starts below the bottom edge, at
                // screenHeight plus randomInt(screenHeight / 4), with a speed of 1 plus
                // randomInt(screenHeight / 30). For screenHeight 208 those bounds are 52 and 6.
                for (int i = 0; i < 20; i++) {
                    particles[0][i] = screenHeight + randomInt(screenHeight / 4);
                    particles[1][i] = 1 + randomInt(screenHeight / 30);
                }
                switch (currentScene) {
                case 0:
                    // the cursor at index 1 is left as it was
                    cursor[0] = 0;
                    for (int i = 2; i < cursor.length; i++) {
                        cursor[i] = 0;
                    }
                    variant = 2;
                    openResource("/RES_IMG.bin");
                    loadImage(2);
                    loadImage(3);
                    loadImage(4);
                    loadImage(12);
                    closeResource();
                    break;
                case 1:
                    audio.playSound(32);
                    // Gem strips 0..4 and images[1] are dropped here. State 1 reloads them when it
                    // finds images[1] null.
                    for (int i = 0; i < 5; i++) {
                        gemImages[i + 0] = null;
                    }
                    images[1] = null;
                    openResource("/RES_IMG.bin");
                    loadImage(9);
                    loadImage(10);
                    loadImage(11);
                    closeResource();
                    openResource("/RES_GEM.bin");
                    gemImages[17] = loadGemImage(11);
                    gemImages[18] = loadGemImage(12);
                    gemImages[19] = loadGemImage(13);
                    gemImages[20] = loadGemImage(14);
                    closeResource();
                    audio.playMusic(1, 16);
                    break;
                case 2:
                    audio.playSound(32);
                    // Gem strips 5..10 and 16 and images[1] are dropped here. State 1 reloads them
                    // when it finds images[1] null.
                    for (int i = 0; i < 6; i++) {
                        gemImages[i + 5] = null;
                    }
                    gemImages[16] = null;
                    images[1] = null;
                    openResource("/RES_IMG.bin");
                    loadImage(12);
                    loadImage(13);
                    closeResource();
                    openResource("/RES_GEM.bin");
                    gemImages[21] = loadGemImage(22);
                    closeResource();
                    audio.playMusic(2, 16);
                    break;
                }
            }
            // redraw is true for exactly the first frame of a state, and the per-state setup below
            // keys off it.
            currentState = levelNumber;
            animFrame = 0;
            redraw = true;
        } else {
            // animFrame, energy and coins advance by 3 per frame, so animFrame / 3 in the drawing
            // code counts frames.
            redraw = false;
            animFrame += 3;
            energy += 3;
            coins += 3;
        }
        switch (currentState) {
        case 0:
            if (redraw) {
                setPointer(0, 84);
                setPointer(1, 81);
            }
            if (isKeyPressedThisFrame(1)) {
                levelNumber = 1;
                coins = 0;
                cursor[1] = 0;
                break;
            } else if (isKeyPressedThisFrame(18)) {
                levelNumber = 12;
                scrollOffset = 1;
                setPointer(1, 80);
                break;
            }
            break;
        case 1:
            if (redraw) {
                // images[1] is nulled by the scene 1 and 2 loading. The scene images 9..13 are
                // then dropped, and the menu image and gem strips 0..10 and 16 are reloaded before
                // anything draws them.
                if (images[1] == null) {
                    images[9] = null;
                    images[10] = null;
                    images[11] = null;
                    images[12] = null;
                    images[13] = null;
                    openResource("/RES_IMG.bin");
                    loadImage(1);
                    closeResource();
                    openResource("/RES_GEM.bin");
                    for (int i = 0; i < 6; i++) {
                        gemImages[i + 5] = loadGemImage(i + 5);
                    }
                    closeResource();
                    openResource("/RES_GEM.bin");
                    for (int i = 0; i < 5; i++) {
                        gemImages[i + 0] = loadGemImage(i + 0);
                    }
                    gemImages[16] = loadGemImage(16);
                    closeResource();
                }
                if (menuMusicPending) {
                    audio.playMusic(5, 16);
                    menuMusicPending = false;
                }
                setPointer(1, 80);
            }
            if (isKeyPressedThisFrame(10)) {
                // energy is zeroed after every move and on every frame of the slide-in, then rises
                // by 3 a frame. Requiring more than 3 drops a press made in the first frame after
                // a move. A press that fails the check completes the slide instead.
                if (energy > 3) {
                    // Items 4 and 5 swap meaning with gameOver. When gameOver is false, the label
                    // lookup for cursor 4 in the drawing step shifts by one to follow this order.
                    int urlItem = gameOver ? 4 : 5;
                    int exitItem = gameOver ? 5 : 4;
                    switch (cursor[currentState]) {
                    case 0:
                        variant = 1;
                        levelNumber = 4;
                        break;
                    case 1:
                        variant = 0;
                        levelNumber = 2;
                        break;
                    case 2:
                        levelNumber = 6;
                        break;
                    case 3:
                        levelNumber = 17;
                        break;
                    }
                    if (cursor[currentState] == exitItem) {
                        levelNumber = 11;
                        scrollOffset = 1;
                    }
                    if (cursor[currentState] == urlItem) {
                        levelNumber = 19;
                        break;
                    }
                } else {
                    energy = 0;
                    coins = 99999999;
                    break;
                }
            } else if (isKeyPressedThisFrame(14)) {
                if (energy > 3) {
                    // Column 1 of actionTable is the state's last cursor index, and column 0 is
                    // the state that key 18 returns to. Moving up from 0 wraps to the last item,
                    // and moving down from the last item wraps to 0.
                    cursor[currentState] = cursor[currentState] > 0 ? cursor[currentState] - 1
                            : actionTable[currentState][1];
                    energy = 0;
                    break;
                } else {
                    energy = 0;
                    coins = 99999999;
                    break;
                }
            } else if (isKeyPressedThisFrame(15)) {
                if (energy > 3) {
                    cursor[currentState] = cursor[currentState] < actionTable[currentState][1]
                            ? cursor[currentState] + 1
                            : 0;
                    energy = 0;
                    break;
                } else {
                    energy = 0;
                    coins = 99999999;
                    break;
                }
            } else if (isKeyPressedThisFrame(18)) {
                levelNumber = actionTable[currentState][0];
                break;
            }
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            if (redraw) {
                setPointer(0, 84);
                setPointer(1, 80);
            }
            if (isKeyPressedThisFrame(10)) {
                switch (currentState) {
                case 2:
                    switch (cursor[currentState]) {
                    case 0:
                        level2 = 2;
                        level = 0;
                        // saveData[3] is read for variant 0 and saveData[4] for variant 1,
                        // matching 3 + variant elsewhere. 0 means nothing is saved, and larger
                        // values are capped at 9.
                        if (saveData[3] != 0) {
                            level = saveData[3];
                            if (level > 9) {
                                level = 9;
                            }
                        }
                        levelNumber = 3;
                        break;
                    case 1:
                        level2 = 0;
                        fadeTimer = 32;
                        audio.stopSound();
                        break;
                    case 2:
                        setPointer(0, 86);
                        setPointer(1, 80);
                        levelNumber = 8;
                        break;
                    case 3:
                        levelNumber = 9;
                        ammo = 0;
                        break;
                    }
                    break;
                case 3:
                case 5:
                    switch (cursor[currentState]) {
                    case 0:
                        level = 0;
                        fadeTimer = 32;
                        audio.stopSound();
                        break;
                    case 1:
                        fadeTimer = 32;
                        audio.stopSound();
                        break;
                    case 2:
                        level = 4;
                        fadeTimer = 32;
                        break;
                    }
                    break;
                case 4:
                    switch (cursor[currentState]) {
                    case 0:
                        level2 = 2;
                        level = 0;
                        if (saveData[3 + 1] != 0) {
                            level = saveData[3 + 1];
                            if (level > 9) {
                                level = 9;
                            }
                        }
                        levelNumber = 5;
                        break;
                    case 1:
                        level2 = 0;
                        fadeTimer = 32;
                        audio.stopSound();
                        break;
                    case 2:
                        setPointer(0, 86);
                        setPointer(1, 80);
                        levelNumber = 8;
                        break;
                    case 3:
                        levelNumber = 10;
                        ammo = 0;
                        break;
                    }
                    break;
                }
                break;
            } else if (isKeyPressedThisFrame(14)) {
                cursor[currentState] = cursor[currentState] > 0 ? cursor[currentState] - 1
                        : actionTable[currentState][1];
                if (currentState == 1) {
                    energy = 0;
                    coins = 99999999;
                    break;
                } else if ((currentState == 3 || currentState == 5) && saveData[3 + variant] == 0) {
                    cursor[currentState] = 0;
                    break;
                }
            } else if (isKeyPressedThisFrame(15)) {
                cursor[currentState] = cursor[currentState] < actionTable[currentState][1] ? cursor[currentState] + 1
                        : 0;
                if (currentState == 1) {
                    energy = 0;
                    coins = 99999999;
                    break;
                } else if ((currentState == 3 || currentState == 5) && saveData[3 + variant] == 0) {
                    cursor[currentState] = 0;
                    break;
                }
            } else if (isKeyPressedThisFrame(18)) {
                levelNumber = actionTable[currentState][0];
                // Only leaving states 2 and 4 sets menuMusicPending, so state 1 restarts its music
                // on the next entry. Leaving 3 or 5 keeps the current music.
                if (currentState == 3 || currentState == 5) {
                    break;
                } else {
                    menuMusicPending = true;
                    audio.playSound(32);
                    break;
                }
            }
            break;
        case 6:
            if (redraw) {
                setPointer(0, 84);
                setPointer(1, 80);
            }
            if (isKeyPressedThisFrame(10)) {
                switch (cursor[currentState]) {
                case 0:
                    if (cursor[currentState] == 0) {
                        if (!audio.musicOn) {
                            audio.pauseMusic();
                            audio.playMusic(5, 16);
                            saveData[2] = 1;
                        } else {
                            audio.stopMusic();
                        }
                    }
                    break;
                case 1:
                    if (cursor[currentState] == 1) {
                        // saveData[2] is a 0/1 flag. The options drawing uses it as an index into
                        // a two-entry array, so any other value throws
                        // ArrayIndexOutOfBoundsException.
                        if (saveData[2] == 0) {
                            saveData[2] = 1;
                        } else {
                            audio.stopMusic();
                            saveData[2] = 0;
                            vibrate2(400);
                        }
                    }
                    break;
                case 2:
                    levelNumber = 7;
                    break;
                }
                break;
            } else if (isKeyPressedThisFrame(13)) {
                if (cursor[currentState] > 0) {
                    cursor[currentState]--;
                    break;
                } else {
                    cursor[currentState] = actionTable[currentState][1];
                    break;
                }
            } else if (isKeyPressedThisFrame(16)) {
                if (cursor[currentState] < actionTable[currentState][1]) {
                    cursor[currentState]++;
                    break;
                } else {
                    cursor[currentState] = 0;
                    break;
                }
            } else if (isKeyPressedThisFrame(15)) {
                if (cursor[currentState] == 0) {
                    if (!audio.musicOn) {
                        saveData[2] = 1;
                        audio.pauseMusic();
                        audio.playMusic(5, 16);
                    } else {
                        audio.stopMusic();
                    }
                }
                if (cursor[currentState] == 1) {
                    if (saveData[2] == 0) {
                        saveData[2] = 1;
                        break;
                    } else {
                        audio.stopMusic();
                        saveData[2] = 0;
                        vibrate2(400);
                        break;
                    }
                } else {
                    break;
                }
            } else if (isKeyPressedThisFrame(14)) {
                if (cursor[currentState] == 0) {
                    if (!audio.musicOn) {
                        saveData[2] = 1;
                        audio.pauseMusic();
                        audio.playMusic(5, 16);
                    } else {
                        audio.stopMusic();
                    }
                }
                if (cursor[currentState] == 1) {
                    if (saveData[2] == 0) {
                        saveData[2] = 1;
                        break;
                    } else {
                        audio.stopMusic();
                        saveData[2] = 0;
                        vibrate2(400);
                        break;
                    }
                } else {
                    break;
                }
            } else if (isKeyPressedThisFrame(18)) {
                // The options are written to storage only when this screen is left with key 18.
                persistSaveData(saveData);
                levelNumber = actionTable[currentState][0];
                break;
            }
            break;
        case 7:
        case 13:
            if (redraw) {
                // Confirm dialogs open with the second item (cursor 1) selected. In state 7 the
                // first item leads to state 13, and in state 13 the first item resets the save
                // data and goes to state 14.
                cursor[currentState] = 1;
            }
            if (isKeyPressedThisFrame(10)) {
                if (currentState != 7) {
                    if (cursor[currentState] == 0) {
                        initSaveData();
                        audio.pauseMusic();
                        audio.playMusic(5, 16);
                        levelNumber = 14;
                        break;
                    } else {
                        levelNumber = actionTable[currentState][0];
                        break;
                    }
                } else if (cursor[currentState] == 0) {
                    levelNumber = 13;
                    break;
                } else {
                    levelNumber = actionTable[currentState][0];
                    break;
                }
            } else if (isKeyPressedThisFrame(13) || isKeyPressedThisFrame(16)) {
                if (cursor[currentState] == 0) {
                    cursor[currentState] = 1;
                    break;
                } else {
                    cursor[currentState] = 0;
                    break;
                }
            } else if (isKeyPressedThisFrame(18)) {
                levelNumber = actionTable[currentState][0];
                break;
            }
            break;
        case 8:
            if (isKeyPressedThisFrame(18)) {
                if (variant == 0) {
                    levelNumber = 2;
                    break;
                } else {
                    levelNumber = 4;
                    break;
                }
            } else {
                break;
            }
        case 9:
        case 10:
            if (redraw) {
                loadIndexedStrings(languageFiles[languageIndex]);
            }
            switch (ammo) {
            case 0:
                if (isKeyPressedThisFrame(10)) {
                    // ammo selects the open help topic and itemIndex the page inside it. ammo 0 is
                    // the topic list, and cursor 0 and 1 open topics 1 and 2.
                    ammo = cursor[currentState] + 1;
                    itemIndex = 0;
                    break;
                } else if (isKeyPressedThisFrame(13)) {
                    if (cursor[currentState] > 0) {
                        cursor[currentState]--;
                        break;
                    } else {
                        cursor[currentState] = variant == 0 ? 1 : 1;
                        break;
                    }
                } else if (isKeyPressedThisFrame(16)) {
                    if (cursor[currentState] < (variant == 0 ? 1 : 1)) {
                        cursor[currentState]++;
                        break;
                    } else {
                        cursor[currentState] = 0;
                        break;
                    }
                } else if (isKeyPressedThisFrame(18)) {
                    // indexedStrings is loaded on entry to the help screen and released here on
                    // leaving it.
                    indexedStrings = null;
                    System.gc();
                    if (variant == 0) {
                        levelNumber = 2;
                        break;
                    } else {
                        levelNumber = 4;
                        break;
                    }
                } else {
                    break;
                }
            default:
                if (isKeyPressedThisFrame(10)) {
                    // These page counts must match the ones in the drawing step, which index
                    // indexedStrings from a per-topic base. A larger count here would read past
                    // the topic's strings.
                    int pageCount = 0;
                    switch (ammo) {
                    case 1:
                        pageCount = variant == 0 ? 5 : 5;
                        break;
                    case 2:
                        pageCount = variant == 0 ? 12 : 6;
                        break;
                    }
                    if (itemIndex < pageCount - 1) {
                        itemIndex++;
                        break;
                    } else {
                        ammo = 0;
                        break;
                    }
                } else if (isKeyPressedThisFrame(14)) {
                    if (itemIndex > 0) {
                        itemIndex--;
                        break;
                    }
                } else if (isKeyPressedThisFrame(15)) {
                    int pageCount = 0;
                    switch (ammo) {
                    case 1:
                        pageCount = variant == 0 ? 5 : 5;
                        break;
                    case 2:
                        pageCount = variant == 0 ? 12 : 6;
                        break;
                    }
                    if (itemIndex < pageCount - 1) {
                        itemIndex++;
                        break;
                    }
                } else if (isKeyPressedThisFrame(18)) {
                    ammo = 0;
                    break;
                }
                break;
            }
            break;
        case 11:
        case 12:
            if (redraw) {
                // scrollOffset toggles between 0 and 1 with (x + 1) & 1 and starts at 1, so the
                // second item is preselected. Choosing 0 starts the fade with fadeTimer 256.
                scrollOffset = 1;
            }
            if (isKeyPressedThisFrame(10)) {
                if (scrollOffset == 0) {
                    audio.playSound(32);
                    fadeTimer = 256;
                    break;
                } else {
                    levelNumber = actionTable[currentState][0];
                    break;
                }
            } else if (isKeyPressedThisFrame(13)) {
                scrollOffset = (scrollOffset + 1) & 1;
                break;
            } else if (isKeyPressedThisFrame(16)) {
                scrollOffset = (scrollOffset + 1) & 1;
                break;
            } else if (isKeyPressedThisFrame(18)) {
                levelNumber = actionTable[currentState][0];
                if (currentState == 12) {
                    setPointer(1, 81);
                    break;
                } else {
                    setPointer(1, 80);
                    break;
                }
            } else {
                break;
            }
        case 14:
            if (redraw) {
                setPointer(0, 86);
                setPointer(1, 80);
            }
            if (isKeyPressedThisFrame(18)) {
                levelNumber = actionTable[currentState][0];
                break;
            }
            break;
        case 15:
            if (isKeyPressedThisFrame(13)) {
                // languageIndex wraps within 0..4, the indices of languageFiles.
                languageIndex = languageIndex - 1;
                if (languageIndex < 0) {
                    languageIndex = 4;
                    break;
                }
            } else if (isKeyPressedThisFrame(16)) {
                languageIndex++;
                if (languageIndex > 4) {
                    languageIndex = 0;
                    break;
                }
            } else if (isKeyPressedThisFrame(10)) {
                loadStrings(languageFiles[languageIndex]);
                levelNumber = 16;
                break;
            } else if (isKeyPressedThisFrame(18)) {
                fadeTimer = 256;
                break;
            }
            break;
        case 16:
            if (isKeyPressedThisFrame(10)) {
                audio.pauseMusic();
                audio.playMusic(5, 16);
                saveData[2] = 1;
                // There is no break here, so the key 18 check below also runs. Both paths end in
                // state 18.
                levelNumber = 18;
            }
            if (isKeyPressedThisFrame(18)) {
                audio.stopMusic();
                levelNumber = 18;
                break;
            }
            break;
        case 17:
            if (redraw) {
                setPointer(0, 86);
                setPointer(1, 80);
            }
            if (isKeyPressedThisFrame(18)) {
                setPointer(0, 84);
                // Back from this screen uses row 0, column 1 of actionTable, not this state's
                // column 0.
                levelNumber = actionTable[0][1];
                break;
            }
            break;
        case 18:
            if (redraw) {
                score = 0;
                break;
            }
            break;
        case 19:
            if (redraw) {
                setPointer(0, 84);
                setPointer(1, 80);
                cursor[19] = 0;
            }
            if (isKeyPressedThisFrame(10)) {
                // Cursor 0 is the upper line, which shows labels[3] here. That is the reverse of
                // the order in states 7, 11 and 13.
                if (cursor[19] == 0) {
                    levelNumber = actionTable[19][0];
                    break;
                } else {
                    openUrl(message);
                    break;
                }
            } else if (isKeyPressedThisFrame(13)) {
                cursor[19] = (cursor[19] + 1) & 1;
                break;
            } else if (isKeyPressedThisFrame(16)) {
                cursor[19] = (cursor[19] + 1) & 1;
                break;
            } else if (isKeyPressedThisFrame(18)) {
                levelNumber = actionTable[19][0];
                setPointer(1, 80);
                break;
            } else {
                break;
            }
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        switch (currentScene) {
        case 0:
            // The clip and the fill reach one row below screenHeight.
            offscreen.setClip(0, 0, screenWidth, screenHeight + 1);
            setColor2(0);
            fillRect(0, 0, screenWidth, screenHeight + 1);
            setClipRect(0, 0, screenWidth, screenHeight);
            offscreen.setClip(0, 0, screenWidth, screenHeight + 1);
            setColor2(0);
            fillRect(0, 0, screenWidth, screenHeight + 1);
            setClipRect(0, 0, screenWidth, screenHeight);
            break;
        case 1:
            if (currentState != 9) {
                // Every frame outside the help screen resets the help cache, so the first frame in
                // state 9 or 10 draws the whole page. The scene is not drawn in state 9, whose
                // page is redrawn only when it changes.
                cachedW = -1;
                cachedX = -1;
                cachedSel = -1;
                setColor2(0);
                fillRect(0, 0, screenWidth, screenHeight);
                int columnWidth = screenWidth / 10;
                for (int i = 0; i < 10; i++) {
                    // Each gem strip holds 12x12 frames side by side. The 12x12 clip shows one of
                    // them, chosen by shifting the image left. animFrame / 3 & 3 cycles through
                    // 0..3 once per frame; for example, animFrame 15 gives frame 1, a 12 px shift.
                    setClipRect(i * columnWidth, particles[0][i], 12, 12);
                    drawImageAt(gemImages[5 + (i % 6)], (i * columnWidth) - (12 * (animFrame / 3 & 3)),
                            particles[0][i]);
                    int upperY = particles[0][i] - 24;
                    int trailX = (i * columnWidth) + 2;
                    setClipRect(trailX, upperY, 13, 12);
                    // Three trail tiles sit above each gem, cut from column 32 of strip 16. Their
                    // six vertical frames advance every 4th frame, every 2nd frame and every
                    // frame, each offset by i.
                    drawImageAt(gemImages[16], trailX - 32, upperY - (12 * ((((animFrame + (i * 8)) / 3) / 4) % 6)));
                    int middleY = particles[0][i] - 12;
                    setClipRect(trailX, middleY, 13, 12);
                    drawImageAt(gemImages[16], trailX - 32,
                            middleY - (12 * ((((animFrame + (i * 1)) / 3) / 2) % 6)));
                    int lowerY = particles[0][i] - 0;
                    setClipRect(trailX, lowerY, 13, 12);
                    drawImageAt(gemImages[16], trailX - 32,
                            lowerY - (12 * (((animFrame + (i * 4)) / 3) % 6)));
                    particles[0][i] = particles[0][i] + particles[1][i];
                    // A gem that passes the bottom edge moves up by screenHeight + 48 and gets a
                    // new speed, so it re-enters from above. With screenHeight 208, a gem at 210
                    // restarts at -46.
                    if (particles[0][i] > screenHeight) {
                        particles[0][i] = particles[0][i] - (screenHeight + 48);
                        particles[1][i] = 1 + randomInt(screenHeight / 30);
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);
                drawImageCentered(images[10], screenWidth / 2, 68);
                drawImageCentered(images[2], screenWidth / 2, 195);
                break;
            }
            break;
        case 2:
            if (currentState != 10) {
                cachedW = -1;
                cachedX = -1;
                cachedSel = -1;
                setColor2(0);
                fillRect(0, 0, screenWidth, screenHeight);
                int columnWidth = screenWidth / 20;
                for (int i = 0; i < 20; i++) {
                    // Values count up from the bottom. The gem is drawn at screenHeight minus its
                    // value, so a shrinking value moves it down the screen.
                    setClipRect(i * columnWidth, screenHeight - particles[0][i], 12, 12);
                    // columnCounts gives the frame count of each strip, and the frame advances
                    // every 4th frame. The strip is shifted 108 px left before the frame offset is
                    // applied.
                    drawImageAt(gemImages[0 + (i % 5)], (i * columnWidth) - 108 - (12 * (((animFrame / 3) / 4) % columnCounts[i % 5])),
                            screenHeight - particles[0][i]);
                    particles[0][i] = particles[0][i] - particles[1][i];
                    if (particles[0][i] < 0) {
                        particles[0][i] = particles[0][i] + (screenHeight + 48);
                        particles[1][i] = 1 + randomInt(screenHeight / 30);
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);
                // energy is reset when the scene is entered and grows by 3 a frame. The title
                // therefore drops from 120 px above its rest position and settles after 40 frames.
                int offsetY = -120 + energy;
                if (offsetY > 0) {
                    offsetY = 0;
                }
                drawImageCentered(images[13], screenWidth / 2, 68 + offsetY);
                drawImageCentered(images[2], screenWidth / 2, 195);
            }
            break;
        }
        setClipRect(0, 0, screenWidth, screenHeight);
        switch (currentState) {
        case 0:
            int firstRowSpacing = screenWidth / 10;
            int secondRowSpacing = screenWidth / 10;
            for (int i = 0; i < 10; i++) {
                setClipRect(i * firstRowSpacing, particles[0][i], 12, 12);
                drawImageAt(gemImages[5 + (i % 6)], (i * firstRowSpacing) - (12 * (animFrame / 3 & 3)),
                        particles[0][i]);
                particles[0][i] = particles[0][i] - particles[1][i];
                // Here the values shrink, so the gems rise. A gem that goes above -24 is moved
                // down by screenHeight + 48.
                if (particles[0][i] < -24) {
                    particles[0][i] = particles[0][i] + (screenHeight + 48);
                    particles[1][i] = 1 + randomInt(screenHeight / 30);
                }
            }
            for (int i = 0; i < 10; i++) {
                setClipRect(i * secondRowSpacing, particles[0][i + 10], 12, 12);
                drawImageAt(gemImages[0 + (i % 5)], (i * secondRowSpacing) - 108 - (12 * (((animFrame / 3) / 4) % columnCounts[i % 5])),
                        particles[0][i + 10]);
                particles[0][i + 10] = particles[0][i + 10] - particles[1][i + 10];
                if (particles[0][i + 10] < -24) {
                    particles[0][i + 10] = particles[0][i + 10] + (screenHeight + 48);
                    particles[1][i + 10] = 1 + randomInt(screenHeight / 30);
                }
            }
        // Case 0 has no break. After moving its gems it falls into this case to draw the logo and
        // bottom image that it shares with state 1.
        case 1:
            setClipRect(0, 0, screenWidth, screenHeight);
            drawImageCentered(images[1], screenWidth / 2, 63);
            drawImageCentered(images[2], screenWidth / 2, 195);
            if (currentState == 0) {
                // The prompt blinks: shown for 8 frames, hidden for 8.
                if ((animFrame / 3 & 8) == 0) {
                    textRenderer.wrapWidth = screenWidth;
                    // The prompt is centred between the logo's bottom edge and the image at 195.
                    // For a logo 50 px high the bottom is at 88, so the text sits at 195 - 53 =
                    // 142.
                    textRenderer.drawText(0, labels[29], screenWidth / 2,
                            195 - ((195 - (63 + (images[1].getHeight() / 2))) / 2), 160);
                }
                energy = 0;
                return;
            } else {
                // coins starts at 0 when state 1 is entered from state 0 and grows by 3 a frame,
                // so this offset grows by 30 a frame from -160. The menu text appears once it
                // passes 240, which happens when coins reaches 42 after 14 frames. Setting coins
                // to 99999999 makes the offset 999999830 at once, still inside int range, which
                // skips the slide.
                int slideOffset = (coins * 10) - 160;
                setClipRect(0, 0, screenWidth, screenHeight);
                drawImageCentered(images[1], screenWidth / 2, 63);
                if (slideOffset > 240) {
                    // The labels for the menu items start at labels[31].
                    int labelIndex = 31 + cursor[currentState];
                    if (!gameOver && cursor[currentState] == 4) {
                        labelIndex++;
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                    textRenderer.drawText(0, labels[labelIndex], screenWidth / 2, 140, 40);
                    int textWidth = textRenderer.textWidth(0, labels[labelIndex]) / 2;
                    drawImageCentered(images[3], (88 - textWidth) - images[3].getWidth() - 2, 140);
                    drawImageCentered(images[4], 88 + textWidth + images[3].getWidth() + 2, 140);
                    drawLabel(currentState, labelIndex - 31, 180);
                    break;
                }
                // While the menu slides in, energy is zeroed every frame, so the energy > 3 checks
                // in state 1 fail and a key press only skips the slide. After the slide ends,
                // energy reads 3 and then 6, so input is taken from the second frame on.
                energy = 0;
                return;
            }
        case 2:
            drawSlot(140 - (textRenderer.getHeight(0) / 2), 0, textRenderer.getHeight(0));
            int optionWidth = textRenderer.wrappedWidth(0, labels[37 + cursor[currentState]], 0);
            textRenderer.drawText(0, labels[37 + cursor[currentState]], screenWidth / 2, 140, 40);
            drawArrows((screenWidth / 2) - (optionWidth / 2) - (images[7].getWidth() * 2),
                    (screenWidth / 2) + (optionWidth / 2) + (images[7].getWidth() * 2), 140);
            drawLabel(currentState, cursor[currentState], 180);
            break;
        case 3:
            drawSlot(140 - (textRenderer.getHeight(0) / 2), 0, textRenderer.getHeight(0));
            // level is 0-based and shown 1-based. With the cap of 9, the highest number shown is
            // 10.
            int continueWidth = (cursor[currentState] == 1) ? textRenderer.wrappedWidth(0, (labels[46] + " " + labels[23]) + " " + (level + 1), 0)
                    : textRenderer.wrappedWidth(0, labels[45], 0);
            if (cursor[currentState] == 1) {
                textRenderer.drawText(0, (labels[46] + " " + labels[23]) + " " + (level + 1), screenWidth / 2, 140, 40);
            } else {
                textRenderer.drawText(0, labels[45], screenWidth / 2, 140, 40);
            }
            if (saveData[3 + variant] != 0) {
                drawArrows(88 - (continueWidth / 2) - (images[7].getWidth() * 2),
                        88 + (continueWidth / 2) + (images[7].getWidth() * 2), 140);
            }
            drawLabel(currentState, cursor[currentState], 180);
            break;
        case 4:
            int width = 4 * images[7].getWidth();
            // The wrap width leaves room for four arrow widths plus 14 px.
            int width2 = screenWidth - (14 + width);
            textRenderer.wrapWidth = width2;
            int hintWidth = textRenderer.wrappedWidth(0, labels[41 + cursor[currentState]], 0);
            textRenderer.drawText(0, labels[41 + cursor[currentState]], screenWidth / 2, 140, 160);
            drawArrows(88 - (hintWidth / 2) - (width / 2), 88 + (hintWidth / 2) + (width / 2), 140);
            drawLabel(currentState, cursor[currentState], 180);
            break;
        case 5:
            // When the level line is wider than the screen, the slot is two lines high and the
            // arrows move to the screen edges instead of hugging the text.
            if (textRenderer.textWidth(0, (labels[46] + " " + labels[23]) + " " + (level + 1)) > screenWidth) {
                drawSlot((140 - textRenderer.getHeight(0)), 0, 2 * textRenderer.getHeight(0));
            } else {
                drawSlot(140 - (textRenderer.getHeight(0) / 2), 0, textRenderer.getHeight(0));
            }
            int levelTextWidth = (cursor[currentState] == 1) ? textRenderer.wrappedWidth(0, (labels[46] + " " + labels[23]) + " " + (level + 1), 0)
                    : textRenderer.wrappedWidth(0, labels[45], 0);
            if (cursor[currentState] == 1) {
                textRenderer.drawText(0, (labels[46] + " " + labels[23]) + " " + (level + 1), screenWidth / 2, 140, 160);
            } else {
                textRenderer.drawText(0, labels[45], screenWidth / 2, 140, 40);
            }
            if (saveData[3 + variant] != 0) {
                if (textRenderer.textWidth(0, (labels[46] + " " + labels[23]) + " " + (level + 1)) > screenWidth) {
                    drawArrows(images[7].getWidth() + (images[7].getWidth() / 2),
                            (176 - images[7].getWidth()) - (images[7].getWidth() / 2), 140);
                } else {
                    drawArrows(88 - (levelTextWidth / 2) - (images[7].getWidth() * 2),
                            88 + (levelTextWidth / 2) + (images[7].getWidth() * 2), 140);
                }
            }
            drawLabel(currentState, cursor[currentState], 180);
            break;
        case 6:
            int lineHeight = textRenderer.getHeight(0);
            setColor2(0);
            // Dark lines are drawn on every second row over the scene.
            for (int i = 0; i < screenHeight; i += 2) {
                fillRect(0, i, screenWidth, 1);
            }
            textRenderer.drawText(0, labels[33], screenWidth / 2, 20, 40);
            drawSlot(45, cursor[currentState], lineHeight);
            String[] onOffLabels = {labels[24], labels[25]};
            String musicLabel = labels[24];
            if (!audio.musicOn) {
                musicLabel = labels[25];
            }
            int arrowWidth = images[7].getWidth();
            int labelWidth = textRenderer.textWidth(0, labels[25]);
            // Both rows use the width of labels[25], so the arrows stay put when a value toggles.
            // For a 40 px label and 5 px arrows they sit at 100 and 160.
            int arrowLeft = (130 - (labelWidth >> 1)) - (arrowWidth << 1);
            int arrowRight = (130 + (labelWidth >> 1)) + (arrowWidth << 1);
            int arrowY = 20 + (lineHeight >> 1);
            textRenderer.drawText(0, labels[53], 20, 45, 0);
            textRenderer.drawText(0, "" + musicLabel, 130, 45, 8);
            // This equals 45 + lineHeight / 2, the middle of the first row.
            drawArrows(arrowLeft, arrowRight, (arrowY + 45) - 20);
            textRenderer.drawText(0, labels[54], 20, 70, 0);
            // saveData[2] must be 0 or 1 here.
            textRenderer.drawText(0, "" + onOffLabels[saveData[2]], 130, 70, 8);
            drawArrows(arrowLeft, arrowRight, (arrowY + 70) - 20);
            textRenderer.drawText(0, labels[55], 20, 95, 0);
            drawLabel(currentState, cursor[currentState], 180);
            break;
        case 7:
        case 13:
            setColor2(0);
            for (int i = 0; i < screenHeight; i += 2) {
                fillRect(0, i, screenWidth, 1);
            }
            if (currentState == 7) {
                textRenderer.drawText(0, labels[20], screenWidth / 2, 60, 160);
            } else {
                textRenderer.drawText(0, labels[21], screenWidth / 2, 60, 160);
            }
            drawSlot(120 - (textRenderer.getHeight(0) / 2), cursor[currentState], textRenderer.getHeight(0));
            textRenderer.drawText(0, labels[2], screenWidth / 2, 120, 40);
            textRenderer.drawText(0, labels[3], screenWidth / 2, 145, 40);
            break;
        case 8:
            drawResultTable(-1);
            break;
        case 9:
        case 10:
            int textAreaWidth = screenWidth - 32;
            textRenderer.wrapWidth = textAreaWidth;
            // only redrawn when the page or selection changed, or while the animated page is shown
            if (ammo != cachedW || (ammo == cachedW && itemIndex != cachedX)
                    || cursor[currentState] != cachedSel || (variant == 0 && ammo == 2 && itemIndex == 0)) {
                drawButton();
                setClipRect(8, 8, screenWidth - 16, (screenHeight - 16) - 5);
                switch (ammo) {
                case 0:
                    textRenderer.drawText(0, labels[6], screenWidth >> 1, 22, 8);
                    int height = (textRenderer.getHeight(0)) >> 1;
                    int height2 = textRenderer.linesHeight(0,
                            textRenderer.wrapText(0,
                                    labels[(variant == 0 ? 56 : 58) + cursor[currentState]], textAreaWidth));
                    drawHelpSlot((screenHeight / 2) - height, cursor[currentState], height2);
                    setColor2(16777215);
                    for (int i = 0; i < (variant == 0 ? 2 : 2); i++) {
                        if (variant == 0) {
                            textRenderer.wrapWidth = textAreaWidth;
                            textRenderer.drawText(0, labels[56 + i], screenWidth >> 1,
                                    ((screenHeight >> 1) - height) + (i * 45), 128);
                        } else {
                            textRenderer.wrapWidth = textAreaWidth;
                            textRenderer.drawText(0, labels[58 + i], screenWidth >> 1,
                                    ((screenHeight >> 1) - height) + (i * 45), 128);
                        }
                    }
                    break;
                default:
                    textRenderer.wrapWidth = textAreaWidth;
                    textRenderer.drawText(0, labels[(variant == 0 ? 56 : 58) + cursor[currentState]],
                            screenWidth / 2, 22, 160);
                    int pageCount = 0;
                    int textBase = 0;
                    switch (ammo) {
                    case 1:
                        if (variant == 0) {
                            textBase = 107;
                            pageCount = 5;
                            break;
                        } else {
                            textBase = 124;
                            pageCount = 5;
                            break;
                        }
                    case 2:
                        if (variant == 0) {
                            textBase = 112;
                            pageCount = 12;
                            break;
                        } else {
                            textBase = 129;
                            pageCount = 6;
                            break;
                        }
                    }
                    // The width is measured on "n/m", without the spaces that are actually drawn.
                    textRenderer.drawText(0, "" + (itemIndex + 1) + " / " + pageCount,
                            (screenWidth - (8 + textRenderer.textWidth(0, "" + (itemIndex + 1) + "/" + pageCount)))
                                    + 7,
                            173, 8);
                    textRenderer.wrapWidth = textAreaWidth;
                    // textBase + itemIndex must stay inside the strings loaded on entry. For
                    // example, variant 0, topic 2, page 12 reads index 123.
                    textRenderer.drawText(0, indexedStrings[textBase + itemIndex], 7, 40, 2);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    if (itemIndex != 0) {
                        drawImageAt(images[7],
                                (7 - images[7].getWidth()) + 10, 10 + 6);
                    }
                    if (itemIndex + 1 != pageCount) {
                        drawImageAt(images[5], (screenWidth - 15) - 2, 10 + 6);
                    }
                    if (variant == 0) {
                        switch (ammo) {
                        case 2:
                            switch (itemIndex) {
                            case 0:
                                int imageX = (screenWidth / 2) - (images[11].getWidth() / 2);
                                drawImageAt(images[11], imageX, 150);
                                // The flame height runs from 0 to 33 in steps of 3 as animFrame
                                // advances. It is drawn as five 1 px columns, darkest at the edges
                                // and full red (0xFF0000) in the middle.
                                int flameHeight = animFrame % 36;
                                setColor2(9371648);
                                fillRect(imageX + 2, 188 - flameHeight, 1, flameHeight);
                                fillRect(imageX + 2 + 4, 188 - flameHeight, 1, flameHeight);
                                setColor2(13565952);
                                fillRect(imageX + 2 + 1, 188 - flameHeight, 1, flameHeight);
                                fillRect(imageX + 2 + 3, 188 - flameHeight, 1, flameHeight);
                                setColor2(16711680);
                                fillRect(imageX + 2 + 2, 188 - flameHeight, 1, flameHeight);
                                break;
                            case 3:
                                setClipRect(81, 40, 12, 12);
                                drawImageAt(gemImages[20], 81 - (12 * (animFrame / 3 & 3)),
                                        40);
                                break;
                            case 4:
                                setClipRect(81, 40, 12, 12);
                                drawImageAt(gemImages[19], 81 - (12 * (animFrame / 3 & 3)),
                                        40);
                                break;
                            case 5:
                                setClipRect(81, 40, 12, 12);
                                drawImageAt(gemImages[18], 81 - (12 * (animFrame / 3 & 3)),
                                        40);
                                break;
                            }
                        }
                    } else {
                        switch (ammo) {
                        case 2:
                            switch (itemIndex) {
                            case 0:
                                int gemX = (screenWidth / 2) - (12 / 2);
                                setClipRect(gemX, 36, 12, 12);
                                drawImageAt(gemImages[21], gemX, 36);
                                break;
                            case 4:
                                textRenderer.drawText(0, labels[87], screenWidth / 2, 34, 8);
                                break;
                            }
                        }
                    }
                    break;
                }
            } else {
                return;
            }
            // The cache is updated only after a full redraw; the early return above leaves it
            // unchanged.
            cachedW = ammo;
            cachedX = itemIndex;
            cachedSel = cursor[currentState];
            break;
        case 11:
        case 12:
            drawSlot(120 - (textRenderer.getHeight(0) / 2), scrollOffset, textRenderer.getHeight(0));
            setColor2(16777215);
            textRenderer.wrapWidth = screenWidth;
            textRenderer.drawText(0, labels[11], screenWidth / 2, 60, 160);
            textRenderer.drawText(0, labels[2], screenWidth / 2, 120, 40);
            textRenderer.drawText(0, labels[3], screenWidth / 2, 145, 40);
            break;
        case 14:
            setColor2(0);
            for (int i = 0; i < screenHeight; i += 2) {
                fillRect(0, i, screenWidth, 1);
            }
            textRenderer.wrapWidth = screenWidth - 4;
            textRenderer.drawText(0, labels[12], screenWidth / 2, 60, 160);
            break;
        case 15:
            drawLanguageMenu(offscreen);
            break;
        case 16:
            drawAudioPrompt(offscreen);
            break;
        case 17:
            setColor2(0);
            for (int i = 0; i < screenHeight; i += 2) {
                fillRect(0, i, screenWidth, 1);
            }
            textRenderer.drawText(0, labels[7], screenWidth / 2, 20, 72);
            textRenderer.drawText(0, "Acme Puzzle Pack BLUE", screenWidth / 2, 40, 8);
            textRenderer.drawText(0, "v" + ((MIDlet) midlet).getAppProperty("MIDlet-Version"),
                    screenWidth / 2, 40 + textRenderer.getHeight(0), 8);
            textRenderer.wrapWidth = screenWidth;
            textRenderer.drawText(0, "© ACME 2007", screenWidth / 2, screenHeight - 40, 72);
            break;
        case 18:
            setColor2(16777215);
            fillRect(0, 0, screenWidth, screenHeight);
            drawImageCentered(images[0], screenWidth / 2, screenHeight / 2);
            // State 18 reads keys during drawing. It leaves for state 0 on key 10 or 18, or once
            // score reaches 120; score is reset when the state is entered.
            if (isKeyPressedThisFrame(10) || isKeyPressedThisFrame(18)) {
                levelNumber = 0;
            }
            if (score >= 120) {
                levelNumber = 0;
                break;
            }
            break;
        case 19:
            setColor2(0);
            for (int i = 0; i < screenHeight; i += 2) {
                fillRect(0, i, screenWidth, 1);
            }
            drawSlot((120 + (cursor[19] * 25)) - (textRenderer.getHeight(0) / 2), 0,
                    textRenderer.getHeight(0));
            textRenderer.drawText(0, labels[3], screenWidth / 2, 120, 40);
            textRenderer.drawText(0, labels[2], screenWidth / 2, 145, 40);
            textRenderer.drawText(0, labels[35], screenWidth / 2, 20, 40);
            break;
        }
    }
}
