import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/*
 * Main game canvas.  It extends Canvas (MIDP) and implements Runnable so it
 * can drive its own game loop from a background Thread.
 */
public final class GameCanvas extends Canvas implements Runnable {

    // ---- shared references / long-lived resources -----------------------
    public pzl midlet;
    public Thread gameThread;
    public Random random;

    public int pressTimer;
    public int score;

    /**
     * currentState is the state run this update. levelNumber is the one requested for the next
     * update.
     */
    public int currentState;
    public int levelNumber;

    /**
     * animFrame starts at 0 in each state and gains 3 per update.
     */
    public int animFrame;
    /**
     * redraw is true only on the first update of a state.
     */
    public boolean redraw;

    public Image[] images = new Image[64];

    /** Game variant: 0 = three-gem columns, 1 = two-gem pairs. */
    public int variant = -1;

    public byte[] saveData;
    public boolean dirty = false;

    /** "game over" titles, one per language. index = languageIndex. */
    private static final String[] failTitles = {"Oh No!", "Oh Non!", "Oh No!", "Ach Nein!", "\u00a1Ay No!"};
    /** "you win" titles, one per language. index = languageIndex. */
    private static final String[] winMessages = {"Yeah!", "Oui!", "Si!", "Ja!", "\u00a1Si!"};

    // ---- level / progression --------------------------------------------
    public boolean cheatsEnabled;
    public boolean demoAvailable;
    public String demoLink;

    public MenuManager audio;
    public TextRenderer textRenderer;

    private int[] buffer = new int[100];
    private boolean acceptingInput = true;
    private String inputBuffer = ""; // result of padText

    public long[] lastTimes = new long[2];

    public Graphics graphics;
    public int screenWidth;
    public int screenHeight;
    public int savedOriginY;

    /**
     * levelDelays[2] is taken from meter slot 28 per locked piece in two-player variant 0.
     */
    public int[] levelDelays = {40, 20, 0};
    public String[] labels; // localised strings
    public int languageIndex; // index into failTitles / winMessages

    // =========================================================================
    // Menu / state machine variables
    // =========================================================================
    public int fadeLevel = 0;
    public int scrollOffset = 0;
    public int frame = 0;

    // ---- per-player gameplay state (index 0 = player 1, 1 = player 2) ----
    public int playerCount = 1; // 1 or 2

    /** Per-player scratch integers.  [player][index]. */
    public int[][] cellKinds = new int[2][128];
    /**
     * Cell index = column + row * 16. Columns 1..colLimits[phase] and rows above 23 are playable,
     * and the rest hold wall value 127.
     */
    public char[][] grid = new char[2][384]; // playfield grid (16 wide x 24 rows)
    /**
     * Per-cell link bits, cleared by gravity when a gem moves: bit 1 on the left neighbour, bit 4
     * on the right.
     */
    public char[][] shiftX = new char[2][384];
    /**
     * Per-cell pixel offset for the settle animation. Nonzero means the cell is still moving.
     */
    public int[][] particles = new int[2][384];
    /**
     * Single hint map, filled only for board 0 on the easiest single-player difficulty.
     */
    public char[] grid2 = new char[384];
    /**
     * Pairs of (gem value, cell index relative to the first visible row) for the clear animation.
     */
    public char[][] tileMapChars = new char[2][320];

    public int dialogIndex = -1;
    public int dialogStep = 0;
    public boolean finished = false;
    public boolean exiting = false;
    public int level = 0;

    public int elapsed = 0;
    /**
     * Start of the demo clock. It is moved forward by each pause so paused time is not counted.
     */
    public long lastTickTime = 0;
    public long lastFrameTime = 0;

    /** Formatted HUD numbers (score, level, lines...). */
    public String[] digitTemplates = {"00000000", "000", "000000", "000000"};

    /** Variant 1: number of gem colours per difficulty. */
    public int[] columnWidths = {3, 4, 5, 5, 5};
    public int[] levelSpeeds; // variant 0: number of gem colours per difficulty
    public int[][] cellTable;
    /**
     * These three fields hold the x offset, y offset and colour offset of the win burst on the
     * result screen.
     */
    public int gravityLimit;
    public int jumpHeight;
    public int jumpCounter;

    /** Number of rows per game mode. */
    public int[] rowCounts;
    /** First visible row per game mode. */
    public int[] rowOffsets;
    /** Number of columns per game mode. */
    public int[] colLimits;
    /** game mode; indexes the per-mode tables */
    public int phase;
    public int[][][] levelLayouts;   // [player][phase]: board x, y, preview x, y, meter x, y
    public Image[] gemImages;
    public boolean hardMode;
    /**
     * Indexed by slot 14, or by the phase 2/5 stage formula, with 30 as the cap once slot 14
     * reaches 30.
     */
    public int[] spriteData;     // fall step per speed level

    // =========================================================================
    // One frame: update the current state, then draw it
    // =========================================================================
    private void updateState() {
        // ---- housekeeping: detect state change ---------------------------
        if (currentState != levelNumber) {
            // levelNumber is the requested state. It takes effect at the start of the next update,
            // and animFrame and redraw mark the first update of the new state.
            currentState = levelNumber;
            animFrame = 0;
            redraw = true;
        } else {
            redraw = false;
            // animFrame gains 3 per update, so a threshold like 120 is 40 updates into a state.
            animFrame += 3;
        }

        switch (currentState) {
            case 0:   // start a match
            case 1: { // start the next stage, keeping the score
                dialogStep = 0;
                System.gc();
                try { Thread.sleep(100L); } catch (InterruptedException error) { error.printStackTrace(); }
                initRandomTable();
                drawEndScreen();
                int length = cellKinds[0].length;
                // A new stage (state 1) wipes all per-board slots except the score in slot 10. The
                // shown score in slot 12 is set to match, so the HUD does not count up from 0.
                if (currentState == 1) {
                    int savedValue = cellKinds[0][10];
                    for (int j = 0; j < length; j++) {
                        cellKinds[0][j] = 0;
                        cellKinds[1][j] = 0;
                    }
                    cellKinds[0][10] = savedValue;
                    cellKinds[0][12] = cellKinds[0][10];
                } else {
                    for (int idx = 0; idx < length; idx++) {
                        cellKinds[0][idx] = 0;
                        cellKinds[1][idx] = 0;
                    }
                }

                if (variant == 0) {
                    audio.play(0, 16);
                    audio.currentTrack = 0;
                } else {
                    audio.play(3, 16);
                    audio.currentTrack = 3;
                }
                for (int j = 0; j < 384; j++) {
                    particles[0][j] = 0;
                    particles[1][j] = 0;
                }
                // Hard mode goes through the difficulty select (state 8). Otherwise difficulty
                // comes from the phase and stage: 0 before stage 2, 1 before stage 4, then 2, and
                // always 2 outside phases 2 and 5.
                if (hardMode) {
                    levelNumber = 8;
                    fadeLevel = 0;
                    setPointer(1, 80);
                } else {
                    if (phase == 5 || phase == 2) {
                        if (level < 2) {
                            cellKinds[0][100] = 0;
                            cellKinds[1][100] = 0;
                        } else if (level < 4) {
                            cellKinds[0][100] = 1;
                            cellKinds[1][100] = 1;
                        } else {
                            cellKinds[0][100] = 2;
                            cellKinds[1][100] = 2;
                        }
                    } else {
                        cellKinds[0][100] = 2;
                        cellKinds[1][100] = 2;
                    }

                    levelNumber = 16;
                }
                cellKinds[0][15] = variant;
                cellKinds[1][15] = variant;
                cellKinds[0][24] = 0;
                cellKinds[1][24] = 0;
                cellKinds[0][76] = 0;
                cellKinds[1][76] = 0;
                cellKinds[0][77] = 0;
                cellKinds[1][77] = 0;
                if (phase == 0) {
                    // Slot 28 is the meter value. It starts at 100 in phase 0 and at 500
                    // elsewhere, and 500 draws an empty meter.
                    cellKinds[0][28] = 100;
                    cellKinds[1][28] = 100;
                } else {
                    cellKinds[0][28] = 500;
                    cellKinds[1][28] = 500;
                }
                finished = false;
                exiting = false;
                for (int row = 0; row < 24; row++) {
                    for (int col = 0; col < 16; col++) {
                        // Column 0, every column past colLimits[phase], and row 23 are filled with
                        // 127 as walls. The scans and gravity rely on them to stop inside the 384
                        // cells.
                        if (col == 0 || col >= colLimits[phase] + 1 || row == 23) {
                            grid[0][col + row * 16] = 127;
                            grid[1][col + row * 16] = 127;
                        } else {
                            grid[0][col + row * 16] = 0;
                            grid[1][col + row * 16] = 0;
                        }
                    }
                }
                cellKinds[0][0] = 0;
                cellKinds[1][0] = 0;
                for (int row = 0; row < 6; row++) {
                    if (cellKinds[0][15] == 0) {
                        for (int col = 0; col < 3; col++) {
                            cellKinds[0][32 + col + row * 4] = nextRandom(0, levelSpeeds[cellKinds[0][100]]) + 1;
                        }
                    } else {
                        for (int col = 0; col < 2; col++) {
                            cellKinds[0][32 + col + row * 4] = nextRandom(0, columnWidths[cellKinds[0][100]]) + 1;
                        }
                    }
                    if (cellKinds[1][15] == 0) {
                        for (int col = 0; col < 3; col++) {
                            cellKinds[1][32 + col + row * 4] = nextRandom(1, levelSpeeds[cellKinds[0][100]]) + 1;
                        }
                    } else {
                        for (int col = 0; col < 2; col++) {
                            cellKinds[1][32 + col + row * 4] = nextRandom(1, columnWidths[cellKinds[1][100]]) + 1;
                        }
                    }
                }
                break;
            }

            case 2:
                levelNumber = 0;
                break;

            case 8:
                dialogStep = 5;
                if (isKeyPressedThisFrame(18)) {
                    pressTimer = 16;
                }

                if (isKeyPressedThisFrame(21)) { // selection commit
                    dialogStep = 0;
                    levelNumber = 16;
                    // The menu row (0..2) becomes the difficulty and the starting level is 0, 5 or
                    // 10. In phase 0 the starting score is 0, 20000 or 50000. These must stay in
                    // step with the strings shown by dialog step 5.
                    cellKinds[0][100] = fadeLevel;
                    setPointer(0, 86);
                    setPointer(1, 86);
                    buildSplashScreen();
                    cellKinds[0][14] = fadeLevel * 5;
                    
                    if (phase == 2 || phase == 5) {
                        cellKinds[1][100] = cellKinds[0][100];
                        cellKinds[1][14] = cellKinds[0][14];
                    }

                    if (phase == 0) {
                        switch (cellKinds[0][100]) {
                            case 1: cellKinds[0][10] = 20000; break;
                            case 2: cellKinds[0][10] = 50000; break;
                            default: break;
                        }
                        cellKinds[0][12] = cellKinds[0][10];
                    }
                } else {
                    // The three difficulty rows wrap around in both directions.
                    if (isKeyPressedThisFrame(13)) { // up
                        if (fadeLevel > 0) fadeLevel--;
                        else fadeLevel = 2;
                    } else if (isKeyPressedThisFrame(16)) { // down
                        if (fadeLevel < 2) fadeLevel++;
                        else fadeLevel = 0;
                    }
                }
                break;

            case 10:
                if (redraw) {
                    setPointer(0, 86);
                    setPointer(1, 85);
                }
                dialogStep = 11;
                if (isKeyPressedThisFrame(18)) {
                    pressTimer = 16;
                }
                break;

            case 16: // level transition in
                animFrame = 0;
                dialogStep = 0;
                levelNumber = 32;
                if (phase == 2 || phase == 5) {
                    dialogStep = 6;
                } else {
                    dialogStep = 1;
                }
                break;

            case 32: // level transition fade/out
                if (dialogStep == 6) {
                    // animFrame counts 3 per update from 0. The stage banner shows until 123, that
                    // is 41 updates, then restarts at 0 with the first label. The second label
                    // follows after 90, and play starts after 180.
                    if (animFrame > 120) {
                        dialogStep = 1;
                        animFrame = 0;
                    }
                } else if (animFrame > 180) {
                    dialogStep = 0;
                    levelNumber = 48;
                    elapsed = 0;
                    finished = false;
                    lastTickTime = System.currentTimeMillis();
                    setPointer(1, 82);
                } else if (animFrame > 90) {
                    dialogStep = 2;
                }
                break;

            // =================================================================
            // play game
            // =================================================================
            case 48: {
                if (cheatsEnabled && isKeyPressedThisFrame(19)) {
                    levelNumber = 80;
                }
                if (cheatsEnabled && isKeyPressedThisFrame(20)) {
                    cellKinds[0][10] += 100000;
                }

                // paused from outside the canvas
                if (midlet.started && !finished) {
                    fadeLevel = 0;
                    finished = true;
                    audio.fade(32);
                    if (demoAvailable) {
                        lastFrameTime = System.currentTimeMillis();
                    }
                    setPointer(1, 83);
                }

                if (isKeyPressedThisFrame(18)) {
                    if (finished) {
                        finished = false;
                        if (demoAvailable) {
                            // Paused time is added to the start time, so the 60-second demo limit
                            // counts only unpaused play. A 10-second pause moves lastTickTime
                            // 10000 ms later.
                            lastTickTime += System.currentTimeMillis() - lastFrameTime;
                        }
                        setPointer(0, 86);
                        setPointer(1, 82);
                        if (audio.playing) {
                            if (variant == 0) audio.play(0, 16);
                            else audio.play(3, 16);
                        }
                    } else {
                        fadeLevel = 0;
                        finished = true;
                        if (demoAvailable) {
                            lastFrameTime = System.currentTimeMillis();
                        }
                        setPointer(1, 83);
                        // audio.playing is put back after pause(), so the resume paths that test
                        // it restart music only if it was on before the pause.
                        boolean playingBefore = audio.playing;
                        audio.pause();
                        // keep music state
                        audio.playing = playingBefore;
                    }
                }

                if (finished) {
                    if (isKeyPressedThisFrame(16)) {
                        fadeLevel++;
                        if (fadeLevel > 3) fadeLevel = 0;
                    } else if (isKeyPressedThisFrame(13)) {
                        fadeLevel--;
                        if (fadeLevel < 0) fadeLevel = 3;
                    } else if (isKeyPressedThisFrame(14) || isKeyPressedThisFrame(15) || isKeyPressedThisFrame(10)) {
                        // Music and vibration exclude each other. Turning music on sets
                        // saveData[2] to 1, and turning vibration on (saveData[2] = 0) pauses the
                        // music. vibrate2 runs only while saveData[2] is 0.
                        if (fadeLevel == 0) {
                            if (!audio.playing) {
                                saveData[2] = 1;
                                audio.resume();
                            } else {
                                audio.pause();
                            }
                        }
                        if (fadeLevel == 1) {
                            if (saveData[2] == 0) {
                                saveData[2] = 1;
                            } else {
                                audio.pause();
                                saveData[2] = 0;
                                vibrate2(400);
                            }
                        }
                    }
                    if (isKeyPressedThisFrame(10)) {
                        if (fadeLevel == 2) {
                            finished = false;
                            if (demoAvailable) {
                                lastTickTime += System.currentTimeMillis() - lastFrameTime;
                            }
                            if (audio.playing) {
                                if (variant == 0) audio.play(0, 16);
                                else audio.play(3, 16);
                            }
                            setPointer(0, 86);
                            setPointer(1, 82);
                        } else if (fadeLevel == 3) {
                            pressTimer = 16;
                        }
                    }
                } else {
                    // ---- advance game clock ---------------------------
                    elapsed += 3;
                    // The clock is held just below 360000 and never reaches it.
                    if (elapsed >= 360000) {
                        elapsed = 359999;
                    }
                    // demo mode: finish after 60s
                    if (demoAvailable && (phase == 0 || phase == 3)) {
                        if (System.currentTimeMillis() - lastTickTime > 60000L) {
                            levelNumber = 101;
                        }
                    }

                    // ---- per-player gameplay -------------------------
                    for (int idx = 0; idx < playerCount; idx++) {
                        // Slot 1 is a flag word. Bit 1 means a piece is falling. Bit 2 means the
                        // board is drawn live with drawBoard instead of from images[1 + idx]. Bit
                        // 4 means topped out, and bit 32 means garbage was already inserted for
                        // this piece. Bit 64 is a pending raise, 512 the attack animation, 32768
                        // the board-clear bonus and 65536 the explosion overlay. Slot 24 counts
                        // updates only while the board has not topped out.
                        if ((cellKinds[idx][1] & 4) == 0) {
                            cellKinds[idx][24]++;
                        }
                        cellKinds[idx][101] = cellKinds[idx][24];

                        // Slot 0 is this board's sub-state. A new piece runs 0 → 16 → 32, and a
                        // locked piece runs 48 → 106 → 66 → 96. Each match goes 64 → 106 → 66 → 96
                        // again. With no match left the board passes through 80, 86 or 101 and
                        // back to 0, and 112 tops out. Slots 2 and 3 are the piece position in
                        // pixels, 12 per cell, with column 1 drawn at the board's left edge.
                        switch (cellKinds[idx][0]) {
                            case 0: { // begin a new stack of pieces
                                // Slot 91 flips parity with every new piece. Sub-state 70 compares
                                // it with slot 92 of board 0.
                                cellKinds[idx][91] = (cellKinds[idx][91] + 1) & 1;
                                // Pieces spawn in column 3 (x 36 / 12 = 3) of the first visible
                                // row. If that cell is already filled the board tops out, and
                                // sub-state 112 ends the match.
                                if (grid[idx][3 + rowOffsets[phase] * 16] != 0) {
                                    cellKinds[idx][1] |= 4;
                                    cellKinds[idx][0] = 112;
                                    if (idx == 0) {
                                        cellKinds[idx][89] = cellKinds[idx][24];
                                    }
                                } else {
                                    cellKinds[idx][1] &= ~1024;
                                    cellKinds[idx][1] &= ~32;
                                    cellKinds[idx][2] = 36; // spawn x
                                    // The spawn row is one row above the first visible row, e.g.
                                    // rowOffsets[phase] = 2 gives y = 12.
                                    cellKinds[idx][3] = (rowOffsets[phase] - 1) * 12; // spawn y
                                    cellKinds[idx][1] &= ~2;
                                    if (idx == 0) {
                                        drawBoard(0, cellKinds[idx][15], true);
                                    } else {
                                        drawBoard(1, cellKinds[idx][15], true);
                                        cellKinds[idx][112] = 0;
                                    }
                                    cellKinds[idx][13] = 0;
                                    cellKinds[idx][0] = 16;
                                    cellKinds[idx][5] = 0;
                                    cellKinds[idx][22] = 0;

                                    if (variant == 0) {
                                        if (phase == 0 && cellKinds[idx][14] != cellKinds[idx][111]) {
                                            cellKinds[idx][111] = cellKinds[idx][14];
                                        }
                                        // When the preview (slot 36) already holds a special gem
                                        // (value 7 or more), the meter in slot 28 is reset instead
                                        // of tested. The reset is 500 for two players, or 100 + 50
                                        // per earlier special for one, e.g. 100 + 3 * 50 = 250
                                        // after three.
                                        if (cellKinds[idx][36] >= 7) {
                                            if (playerCount == 2) cellKinds[idx][28] = 500;
                                            else cellKinds[idx][28] = 100 + cellKinds[idx][29] * 50;
                                        } else {
                                            if (playerCount == 1 && cellKinds[0][100] == 0) {
                                                if (cellKinds[idx][29] == 0) {
                                                    // Only on the easiest single-player difficulty and
                                                    // before the first special piece: if at least 2 of
                                                    // columns 1..6 are filled in the fifth visible row,
                                                    // slot 28 drops to 0 and a special piece is queued
                                                    // now.
                                                    int filled = 0;
                                                    for (int c = 1; c < 7; c++) {
                                                        if (grid[idx][c + (rowOffsets[phase] + 4) * 16] != 0) filled++;
                                                    }
                                                    if (filled >= 2) cellKinds[idx][28] = 0;
                                                    else cellKinds[idx][28] = 500;
                                                } else {
                                                    cellKinds[idx][28] = 500;
                                                }
                                            }
                                            // Slot 28 at or below 0 queues a special piece. The
                                            // gems go into queue entry 2 (slots 40..42) before the
                                            // shift below, so they land in the preview entry
                                            // (36..38) and become the next piece. Slot 29 counts
                                            // specials and is capped at 999.
                                            if (cellKinds[idx][28] <= 0) {
                                                if (playerCount == 2) {
                                                    cellKinds[idx][40] = 9;
                                                    cellKinds[idx][41] = 10;
                                                    cellKinds[idx][42] = 8;
                                                } else {
                                                    cellKinds[idx][40] = 7;
                                                    cellKinds[idx][41] = 7;
                                                    cellKinds[idx][42] = 7;
                                                }
                                                cellKinds[idx][29]++;
                                                if (cellKinds[idx][29] > 999) {
                                                    cellKinds[idx][29] = 999;
                                                }
                                            }
                                        }
                                        // advance queue
                                        for (int c = 0; c < 5; c++) {
                                            // The queue holds 6 entries of 4 slots from 32 upward:
                                            // 32..34 current, 36..38 preview, and so on down to
                                            // 52..54. Each new piece shifts entries 1..5 down by
                                            // one and refills the last entry.
                                            cellKinds[idx][32 + c * 4] = cellKinds[idx][32 + (c + 1) * 4];
                                            cellKinds[idx][33 + c * 4] = cellKinds[idx][33 + (c + 1) * 4];
                                            cellKinds[idx][34 + c * 4] = cellKinds[idx][34 + (c + 1) * 4];
                                        }
                                        // Gem values start at 1 because 0 marks an empty grid
                                        // cell, and drawing uses gemImages[value - 1].
                                        cellKinds[idx][54] = nextRandom(idx, levelSpeeds[cellKinds[0][100]]) + 1;
                                        cellKinds[idx][53] = nextRandom(idx, levelSpeeds[cellKinds[0][100]]) + 1;
                                        cellKinds[idx][52] = nextRandom(idx, levelSpeeds[cellKinds[0][100]]) + 1;

                                        if (playerCount == 1 && cellKinds[idx][100] == 0) {
                                            findTopRow(grid[idx], cellKinds[idx]);
                                            evaluateRuns(grid[idx], grid2, cellKinds[idx]);
                                        }
                                    } else { // variant 1
                                        // advance queue (2 wide)
                                        for (int c = 0; c < 5; c++) {
                                            cellKinds[idx][32 + c * 4] = cellKinds[idx][32 + (c + 1) * 4];
                                            cellKinds[idx][33 + c * 4] = cellKinds[idx][33 + (c + 1) * 4];
                                        }
                                        cellKinds[idx][53] = nextRandom(idx, columnWidths[cellKinds[idx][100]]) + 1;
                                        cellKinds[idx][52] = nextRandom(idx, columnWidths[cellKinds[idx][100]]) + 1;
                                    }

                                    cellKinds[idx][7] = 0;
                                    cellKinds[idx][8] = 0;
                                    cellKinds[idx][9] = 0;
                                    cellKinds[idx][31] = 0;

                                    // fall speed (rises with level & difficulty)
                                    int limit = cellKinds[idx][14];
                                    if (phase == 2 || phase == 5) {
                                        // Phases 2 and 5 base the speed index on the stage. It is
                                        // 10 before stage 5, then slot 14 + 10 + (level - 5). For
                                        // example, level 7 with slot 14 = 5 gives 17.
                                        limit = (level < 5) ? 10 : limit + (10 + (level - 5));
                                    }
                                    // The cap tests slot 14 itself, not the computed index, so
                                    // index 30 applies only once slot 14 reaches 30.
                                    if (cellKinds[idx][14] >= 30) {
                                        limit = 30;
                                    }
                                    cellKinds[idx][6] = spriteData[limit];
                                    cellKinds[idx][21] = 0;
                                    cellKinds[idx][1] |= 1;
                                }
                                break;
                            }

                            case 16: // new-piece intro fade
                                cellKinds[idx][5] += 3;
                                // The intro lasts 10 updates (3 per update up to 30) and hides the
                                // board-clear text.
                                if (cellKinds[idx][5] >= 30) {
                                    cellKinds[idx][1] &= ~32768;
                                    cellKinds[idx][0] = 32;
                                    cellKinds[idx][26] = 0;
                                }
                                break;

                            case 32: { // active piece: input + gravity
                                // Board 1 runs after board 0 in this loop. Its held-key state is
                                // reset and snapshotted with index 1 before any of its key tests.
                                if (idx == 1) {
                                    resetHeldKeys();
                                    snapshotKeys(1);
                                }
                                int limit = cellKinds[idx][6];

                                if (cellKinds[idx][15] == 0) { // three-gem column
                                    if (isKeyPressedThisFrame(10)) {
                                        if (cellKinds[idx][15] == 0) {
                                            // The three gems cycle: the bottom takes the middle,
                                            // the middle takes the top, and the top takes the old
                                            // bottom. Key 12 cycles the other way, and slot 7
                                            // tracks the step 0..2.
                                            int swap = cellKinds[idx][32];
                                            cellKinds[idx][32] = cellKinds[idx][33];
                                            cellKinds[idx][33] = cellKinds[idx][34];
                                            cellKinds[idx][34] = swap;
                                        }
                                        cellKinds[idx][7] = (cellKinds[idx][7] < 2) ? cellKinds[idx][7] + 1 : 0;
                                        cellKinds[idx][8] = 0;
                                    } else if (isKeyPressedThisFrame(12)) {
                                        if (cellKinds[idx][15] == 0) {
                                            int swap = cellKinds[idx][32];
                                            cellKinds[idx][32] = cellKinds[idx][34];
                                            cellKinds[idx][34] = cellKinds[idx][33];
                                            cellKinds[idx][33] = swap;
                                        }
                                        cellKinds[idx][7] = (cellKinds[idx][7] > 0) ? cellKinds[idx][7] - 1 : 2;
                                        cellKinds[idx][8] = 0;
                                    }
                                    // horizontal auto-repeat
                                    if (isKeyHeld(14)) {
                                        // Horizontal auto-repeat: the first press moves at once
                                        // and clears slot 18. While the key is held, slot 18 gains
                                        // 3 per update and the piece moves on every update once it
                                        // passes 10 (3, 6, 9, 12), so repeat starts on the fourth
                                        // held update.
                                        boolean press = false;
                                        if (isKeyPressedThisFrame(14)) {
                                            press = true;
                                            cellKinds[idx][18] = 0;
                                        } else {
                                            cellKinds[idx][18] += 3;
                                            if (cellKinds[idx][18] > 10) press = true;
                                        }
                                        if (press) {
                                            if (!isBlockedAt(idx, cellKinds[idx], -1)) cellKinds[idx][2] -= 12;
                                        }
                                    } else if (isKeyHeld(15)) {
                                        boolean press = false;
                                        if (isKeyPressedThisFrame(15)) {
                                            press = true;
                                            cellKinds[idx][18] = 0;
                                        } else {
                                            cellKinds[idx][18] += 3;
                                            if (cellKinds[idx][18] > 10) press = true;
                                        }
                                        if (press) {
                                            if (!isBlockedAt(idx, cellKinds[idx], 1)) cellKinds[idx][2] += 12;
                                        }
                                    }
                                    // Soft drop moves 11 pixels per update, staying under the
                                    // 12-pixel cell height. Slot 114 counts soft-drop updates and
                                    // is added to the score when the piece lands.
                                    if (isKeyHeld(16)) {
                                        cellKinds[idx][114]++;
                                        limit = 11;
                                    }
                                } else {
                                    // two-gem pair (rotation)
                                    if (cellKinds[idx][8] != 0) cellKinds[idx][8] = 0;
                                    cellKinds[idx][23] += 3;

                                    // Rotation with a wall kick. If the new side is blocked the
                                    // pair shifts one column away from it. If both sides are
                                    // blocked it skips on to the next orientation without the
                                    // half-step draw.
                                    if (isKeyPressedThisFrame(10)) { // rotate CW with wall kick
                                        limit = cellKinds[idx][7];
                                        cellKinds[idx][8] = -1;
                                        cellKinds[idx][7] = (cellKinds[idx][7] < 3) ? cellKinds[idx][7] + 1 : 0;
                                        if (cellKinds[idx][7] == 1) {
                                            if (isBlockedAt(idx, cellKinds[idx], 1)) {
                                                if (isBlockedAt(idx, cellKinds[idx], -1)) {
                                                    cellKinds[idx][8] = 0;
                                                    cellKinds[idx][7] = 2;
                                                } else {
                                                    cellKinds[idx][2] -= 12;
                                                }
                                            }
                                        } else if (cellKinds[idx][7] == 3) {
                                            if (isBlockedAt(idx, cellKinds[idx], -1)) {
                                                if (isBlockedAt(idx, cellKinds[idx], 1)) {
                                                    cellKinds[idx][8] = 0;
                                                    cellKinds[idx][7] = 0;
                                                } else {
                                                    cellKinds[idx][2] += 12;
                                                }
                                            }
                                        }
                                        cellKinds[idx][23] = 0;
                                    } else if (isKeyPressedThisFrame(12)) { // rotate CCW with wall kick
                                        limit = cellKinds[idx][7];
                                        cellKinds[idx][8] = 1;
                                        cellKinds[idx][7] = (cellKinds[idx][7] > 0) ? cellKinds[idx][7] - 1 : 3;
                                        if (cellKinds[idx][7] == 1) {
                                            if (isBlockedAt(idx, cellKinds[idx], 1)) {
                                                if (isBlockedAt(idx, cellKinds[idx], -1)) {
                                                    cellKinds[idx][8] = 2;
                                                    cellKinds[idx][7] = 0;
                                                } else {
                                                    cellKinds[idx][2] -= 12;
                                                }
                                            }
                                        } else if (cellKinds[idx][7] == 3) {
                                            if (isBlockedAt(idx, cellKinds[idx], -1)) {
                                                if (isBlockedAt(idx, cellKinds[idx], 1)) {
                                                    cellKinds[idx][8] = 2;
                                                    cellKinds[idx][7] = 2;
                                                } else {
                                                    cellKinds[idx][2] += 12;
                                                }
                                            }
                                        }
                                        cellKinds[idx][23] = 0;
                                    }
                                    if (isKeyHeld(14)) {
                                        boolean press = false;
                                        if (isKeyPressedThisFrame(14)) {
                                            press = true;
                                            cellKinds[idx][18] = 0;
                                        } else {
                                            cellKinds[idx][18] += 3;
                                            if (cellKinds[idx][18] > 10) press = true;
                                        }
                                        if (press) {
                                            // With the partner on the left (orientation 3) the
                                            // left test looks two columns out, since the partner
                                            // fills the column at -1. The right move uses +2 for
                                            // orientation 1.
                                            if (cellKinds[idx][7] == 3) {
                                                if (!isBlockedAt(idx, cellKinds[idx], -2)) cellKinds[idx][2] -= 12;
                                            } else {
                                                if (!isBlockedAt(idx, cellKinds[idx], -1)) cellKinds[idx][2] -= 12;
                                            }
                                        }
                                    } else if (isKeyHeld(15)) {
                                        boolean press = false;
                                        if (isKeyPressedThisFrame(15)) {
                                            press = true;
                                            cellKinds[idx][18] = 0;
                                        } else {
                                            cellKinds[idx][18] += 3;
                                            if (cellKinds[idx][18] > 10) press = true;
                                        }
                                        if (press) {
                                            if (cellKinds[idx][7] == 1) {
                                                if (!isBlockedAt(idx, cellKinds[idx], 2)) cellKinds[idx][2] += 12;
                                            } else {
                                                if (!isBlockedAt(idx, cellKinds[idx], 1)) cellKinds[idx][2] += 12;
                                            }
                                        }
                                    }
                                    if (isKeyHeld(16)) {
                                        cellKinds[idx][114]++;
                                        limit = 11;
                                    }
                                }

                                cellKinds[idx][3] += limit;
                                if (isBlocked(idx, cellKinds[idx])) {
                                    cellKinds[idx][10] += cellKinds[idx][114];
                                    cellKinds[idx][114] = 0;
                                    // Snap the landing position up to a whole 12-pixel cell, e.g.
                                    // y = 47 becomes 36, which is row 3.
                                    cellKinds[idx][3] = cellKinds[idx][3] / 12 * 12;
                                    // If the partner hangs below (orientation 2) and its own cell
                                    // is already filled, the pair is lifted one more row so the
                                    // partner does not overwrite that cell.
                                    if (cellKinds[idx][15] == 1 && cellKinds[idx][7] == 2 &&
                                            grid[idx][cellKinds[idx][2] / 12 + (cellKinds[idx][3] / 12 + 1) * 16] != 0) {
                                        cellKinds[idx][3] -= 12;
                                    }
                                    if (isKeyHeld(16)) {
                                        cellKinds[idx][4] += 12;
                                    } else {
                                        cellKinds[idx][4] += 3;
                                    }
                                    // Slot 4 is the lock delay. It gains 3 per update while
                                    // resting, or 12 with down held, so a piece locks after 10
                                    // updates (30), or after 3 updates with soft drop (12, 24,
                                    // 36). Board 0 only locks on updates where counter 24 is even.
                                    if (cellKinds[idx][4] >= 30 && ((cellKinds[idx][24] & 1) == 0 || idx == 1)) {
                                        if (idx == 0) {
                                            cellKinds[idx][89] = cellKinds[idx][24];
                                        }
                                        cellKinds[idx][5] = 0;
                                        cellKinds[idx][0] = 48;
                                        // The column is x / 12. The row base is y / 12 * 16, and
                                        // -16 / -32 address the rows above.
                                        int col = cellKinds[idx][2] / 12;
                                        int rowBase = cellKinds[idx][3] / 12 * 16;
                                        if (cellKinds[idx][15] == 0) {
                                            if (playerCount == 2) cellKinds[idx][28] -= levelDelays[2];
                                            grid[idx][rowBase + col - 32] = (char) cellKinds[idx][34];
                                            grid[idx][rowBase + col - 16] = (char) cellKinds[idx][33];
                                            grid[idx][rowBase + col] = (char) cellKinds[idx][32];
                                        } else {
                                            // The partner cell follows the orientation: 0 above
                                            // (-16), 1 right (+1), 2 below (+16), 3 left (-1).
                                            // Both cells get offset 6 for the landing animation.
                                            switch (cellKinds[idx][7]) {
                                                case 0:
                                                    grid[idx][rowBase + col] = (char) cellKinds[idx][32];
                                                    grid[idx][rowBase + col - 16] = (char) cellKinds[idx][33];
                                                    particles[idx][rowBase + col - 16] = 6;
                                                    break;
                                                case 1:
                                                    grid[idx][rowBase + col] = (char) cellKinds[idx][32];
                                                    grid[idx][rowBase + col + 1] = (char) cellKinds[idx][33];
                                                    particles[idx][rowBase + col + 1] = 6;
                                                    break;
                                                case 2:
                                                    grid[idx][rowBase + col] = (char) cellKinds[idx][32];
                                                    grid[idx][rowBase + col + 16] = (char) cellKinds[idx][33];
                                                    particles[idx][rowBase + col + 16] = 6;
                                                    break;
                                                case 3:
                                                    grid[idx][rowBase + col] = (char) cellKinds[idx][32];
                                                    grid[idx][rowBase + col - 1] = (char) cellKinds[idx][33];
                                                    particles[idx][rowBase + col - 1] = 6;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            particles[idx][rowBase + col] = 6;
                                        }
                                        // The piece is no longer drawn as falling, and the board
                                        // is drawn live until the scan finishes.
                                        cellKinds[idx][1] &= ~1;
                                        cellKinds[idx][1] |= 2;
                                    }
                                } else {
                                    if (cellKinds[idx][4] > 0) {
                                        cellKinds[idx][31]++;
                                    }
                                    // Slot 31 counts updates in which the piece falls freely again
                                    // after the lock timer started. The timer is reset only while
                                    // slot 31 is below 10, so a piece cannot be kept off the
                                    // ground forever. Slot 31 is cleared at spawn.
                                    if (cellKinds[idx][31] < 10) {
                                        cellKinds[idx][4] = 0;
                                    }
                                }
                                break;
                            }

                            case 48:
                                // Undo this update's tick of slot 24, so the lock step is not
                                // counted.
                                cellKinds[idx][24]--;
                                cellKinds[idx][5] = 0;
                                cellKinds[idx][0] = 106;
                                break;

                            case 64:
                                // On the first update the board switches to live drawing. The
                                // clear animation lasts until slot 16 reaches 33, that is 11
                                // updates.
                                if (cellKinds[idx][16] == 0) {
                                    cellKinds[idx][1] |= 2;
                                }
                                cellKinds[idx][16] += 3;
                                if (cellKinds[idx][16] >= 32) {
                                    cellKinds[idx][0] = 106;
                                }
                                break;

                            case 66: { // settle moving gems
                                boolean done = true;
                                if (variant == 0) {
                                    for (int col = 1; col < colLimits[phase] + 1; col++) {
                                        // Only rows 1..22 are scanned. Row 0 is skipped and row 23
                                        // is wall.
                                        for (int row = 352; row > 0; row -= 16) {
                                            if (particles[idx][col + row] != 0) {
                                                done = false;
                                                if (particles[idx][col + row] > 0) {
                                                    // Variant 0 moves each offset toward 0 by the
                                                    // current speed in slot 17 and clamps it to 0 when
                                                    // it overshoots.
                                                    particles[idx][col + row] -= cellKinds[idx][17];
                                                    if (particles[idx][col + row] >= 0) continue;
                                                } else {
                                                    particles[idx][col + row] += cellKinds[idx][17];
                                                    if (particles[idx][col + row] <= 0) continue;
                                                }
                                                particles[idx][col + row] = 0;
                                            }
                                        }
                                    }
                                } else {
                                    for (int col = 1; col < colLimits[phase] + 1; col++) {
                                        for (int row = 352; row > 0; row -= 16) {
                                            if (particles[idx][col + row] != 0) {
                                                done = false;
                                                if (particles[idx][col + row] > 0) {
                                                    // Positive offsets, set at 6 on placement, count
                                                    // down by 1 per update.
                                                    particles[idx][col + row]--;
                                                    if (particles[idx][col + row] >= 0) continue;
                                                    particles[idx][col + row] = 0;
                                                } else {
                                                    particles[idx][col + row] += cellKinds[idx][17];
                                                    if (particles[idx][col + row] <= 0) continue;
                                                    // A falling gem that reaches its cell restarts at 5,
                                                    // and that countdown then runs through the positive
                                                    // branch.
                                                    particles[idx][col + row] = 5;
                                                }
                                            }
                                        }
                                    }
                                }
                                // Falling accelerates by 1 px per update, up to 11.
                                cellKinds[idx][17]++;
                                if (cellKinds[idx][17] > 11) cellKinds[idx][17] = 11;
                                // With the board-clear bonus showing, sub-state 104 holds for 21
                                // updates before matches are scanned.
                                if (done) {
                                    if ((cellKinds[idx][1] & 32768) != 0) {
                                        cellKinds[idx][5] = 0;
                                        cellKinds[idx][0] = 104;
                                    } else {
                                        cellKinds[idx][0] = 96;
                                    }
                                }
                                break;
                            }

                            case 69:
                                // The board waits here until board 0's counter, less one, has
                                // reached board 1's snapshot in slot 101.
                                if ((cellKinds[0][24] - 1) - cellKinds[1][101] >= 0) {
                                    cellKinds[idx][0] = 106;
                                }
                                break;

                            case 70:
                                cellKinds[idx][24]--;
                                if (grid[idx][3 + rowOffsets[phase] * 16] != 0) {
                                    cellKinds[idx][1] |= 4;
                                    cellKinds[idx][0] = 112;
                                    if (idx == 0) {
                                        cellKinds[idx][89] = cellKinds[idx][24] + 1;
                                        cellKinds[idx][24]++;
                                    }
                                } else if ((cellKinds[0][92] & 1) != (cellKinds[0][91] & 1)) {
                                    cellKinds[idx][0] = 0;
                                }
                                break;

                            case 80: { // penalty-line insertion
                                // Garbage insertion resumes one column past slot 67. It starts in
                                // the first visible row and works upward into the rows above it,
                                // and gravity in sub-state 106 then drops the gems. At most 36
                                // cells are stepped per call, and the loop stops at row 0.
                                int col = cellKinds[idx][67] + 1;
                                int count = 0;
                                int rowBase = rowOffsets[phase] * 16;
                                done:
                                while (rowBase > 0) {
                                    do {
                                        if (col < colLimits[phase] + 1 && count < 36) {
                                            if (grid[idx][col + rowBase] == 0) {
                                                if (cellKinds[idx][64] <= 0) {
                                                    cellKinds[idx][64] = 0;
                                                    break done;
                                                }
                                                grid[idx][col + rowBase] = 6;
                                            }
                                        } else {
                                            if (col == colLimits[phase] + 1) {
                                                col = 1;
                                                rowBase -= 16;
                                                continue done;
                                            }
                                            break done;
                                        }
                                        // The pending count in slot 64 drops for every cell
                                        // stepped over, filled or not.
                                        cellKinds[idx][64]--;
                                        count++;
                                        col++;
                                    } while (true);
                                }
                                // Remember the last column so the next insertion continues where
                                // this one stopped.
                                cellKinds[idx][67] = col - 1;
                                cellKinds[idx][17] = 0;
                                cellKinds[idx][0] = 106;
                                break;
                            }

                            case 86: // raise the stack by garbage rows
                                cellKinds[idx][1] &= ~64;
                                cellKinds[idx][17] = 0;
                                cellKinds[idx][0] = 66;
                                // Each pass copies every occupied cell in rows 1..22 up one row,
                                // then puts gem 11 in row 22. The offset of 12 px per pass is
                                // counted back to 0 by sub-state 66 to animate the rise.
                                for (int pass = 0; pass < cellKinds[idx][74]; pass++) {
                                    for (int col = 1; col < colLimits[phase] + 1; col++) {
                                        int row;
                                        for (row = 16; row < 368; row += 16) {
                                            if (grid[idx][col + row] != 0) {
                                                grid[idx][col + row - 16] = grid[idx][col + row];
                                                particles[idx][col + row - 16] = 12 * (pass + 1);
                                            }
                                        }
                                        // After the loop row is 368, so col + row - 16 is row 22,
                                        // the last row above the wall.
                                        grid[idx][col + row - 16] = 11;
                                        particles[idx][col + row - 16] = 12 * (pass + 1);
                                    }
                                }
                                cellKinds[idx][74] = 0;
                                break;

                            case 96: // line scan / clear
                                cellKinds[idx][1] &= ~2;
                                drawBoard(idx, cellKinds[idx][15], true);
                                if (clearMatches(idx, cellKinds[idx], grid[idx], tileMapChars[idx], shiftX[idx])) {
                                    if (idx == 0 && saveData[2] == 0) {
                                        vibrate2(400);
                                    }
                                    if ((cellKinds[idx][1] & 256) != 0) {
                                        cellKinds[idx][0] = 122;
                                        cellKinds[idx][1] |= 65536;
                                        cellKinds[idx][72] = 0;
                                    } else {
                                        cellKinds[idx][0] = 64;
                                        if (cellKinds[idx][65] != 0 || variant == 0) {
                                            cellKinds[idx][1] |= 512;
                                        }
                                        cellKinds[idx][106] = 0;
                                        // Slot 66 picks the attack path from incoming (64),
                                        // outgoing (65) and slot 75. For example, 64=5, 65=3, 75=0
                                        // gives 1. With 64=2, 65=3, 75=0 it gives 2, and 64=3,
                                        // 65=4, 75=2 gives 0.
                                        if (cellKinds[idx][64] - (cellKinds[idx][65] - cellKinds[idx][75]) > 0) {
                                            if (cellKinds[idx][64] - cellKinds[idx][65] < 0) {
                                                cellKinds[idx][66] = 0;
                                            } else {
                                                cellKinds[idx][66] = 1;
                                            }
                                        } else {
                                            cellKinds[idx][66] = 2;
                                        }
                                    }
                                    cellKinds[idx][16] = 0;
                                } else {
                                    if (cellKinds[idx][65] != 0) {
                                        if (cellTable[idx][0] != 0) {
                                            cellTable[idx][0] -= cellKinds[idx][65];
                                            if (cellTable[idx][0] < 0) cellTable[idx][0] = 0;
                                        }
                                        if (cellKinds[idx][64] != 0) {
                                            cellKinds[idx][64] -= cellKinds[idx][65];
                                            if (cellKinds[idx][64] < 0) {
                                                cellKinds[idx][65] = 0 - cellKinds[idx][64];
                                                cellKinds[idx][64] = 0;
                                            } else {
                                                cellKinds[idx][65] = 0;
                                            }
                                        }
                                        cellKinds[idx][75] = 0;
                                    }
                                    cellKinds[idx][1] |= 2;
                                    // Bit 32 allows one garbage insertion per piece and is cleared
                                    // when the next piece spawns. 64 + 64 > 0 holds exactly when
                                    // slot 64 is positive.
                                    if ((cellKinds[idx][1] & 32) == 0 && cellKinds[idx][64] + cellKinds[idx][64] > 0) {
                                        cellKinds[idx][1] |= 32;
                                        cellKinds[idx][0] = 80;
                                    } else if ((cellKinds[idx][1] & 64) != 0) {
                                        cellKinds[idx][0] = 86;
                                    } else {
                                        cellKinds[idx][0] = 101;
                                    }
                                }
                                break;

                            case 101: // 2-player garbage / sync gate
                                if (cellKinds[idx][65] != 0) {
                                    if (cellKinds[idx][64] != 0) {
                                        cellKinds[idx][64] -= cellKinds[idx][65];
                                        if (cellKinds[idx][64] < 0) {
                                            // (idx + 1) & 1 is the other board: 0 becomes 1 and 1
                                            // becomes 0. Outgoing garbage first cancels this
                                            // board's incoming count, and only the excess is added
                                            // to the other board.
                                            cellKinds[(idx + 1) & 1][64] += 0 - cellKinds[idx][64];
                                            cellKinds[idx][64] = 0;
                                        }
                                    } else {
                                        cellKinds[(idx + 1) & 1][64] += cellKinds[idx][65];
                                    }
                                    cellKinds[idx][65] = 0;
                                    cellKinds[idx][75] = 0;
                                }
                                if ((cellKinds[idx][1] & 128) != 0) {
                                    cellKinds[(idx + 1) & 1][1] |= 64;
                                    cellKinds[idx][1] &= ~128;
                                    cellKinds[(idx + 1) & 1][74] = cellKinds[idx][73];
                                }
                                cellKinds[idx][0] = 0;
                                break;

                            case 104:
                                cellKinds[idx][5] += 3;
                                // Slot 5 gains 3 per update, so this holds 21 updates.
                                if (cellKinds[idx][5] > 60) {
                                    cellKinds[idx][0] = 96;
                                }
                                break;

                            case 106: { // gravity (gems fall into voids)
                                for (int col = 1; col < colLimits[phase] + 1; col++) {
                                    // Rows are scanned from row 22 (index 352) upward. Gems lower
                                    // in a column settle first, so the gems above them fall onto
                                    // their new positions within the same pass.
                                    for (int row = 352; row > 0; row -= 16) {
                                        if (grid[idx][col + row + 16] == 0 && grid[idx][col + row] != 0) {
                                            shiftX[idx][col + row] = 0;
                                            // Moving a gem breaks its links. The moved cell's
                                            // shiftX becomes 0 and is carried down as 0, bit 1 is
                                            // cleared on the left neighbour and bit 4 on the right
                                            // neighbour.
                                            shiftX[idx][col + row - 1] &= ~1;
                                            shiftX[idx][col + row + 1] &= ~4;
                                            // The scan starts just below the moving gem and stops
                                            // at the first cell whose lower neighbour is filled.
                                            // Row 23 is all wall (127), so the search always stops
                                            // by row 22 and col + down + 16 never passes index
                                            // 383.
                                            for (int down = row + 16; down < 384; down += 16) {
                                                if (grid[idx][col + down + 16] != 0) {
                                                    // The negative offset is the fall distance in
                                                    // pixels, so sub-state 66 can animate the drop back
                                                    // to 0. For example, a drop from row 10 to row 13
                                                    // gives -((208 - 160) / 16 * 12) = -36.
                                                    particles[idx][col + down] = -((down - row) / 16 * 12);
                                                    particles[idx][col + row] = 0;
                                                    grid[idx][col + down] = grid[idx][col + row];
                                                    grid[idx][col + row] = 0;
                                                    shiftX[idx][col + down] = shiftX[idx][col + row];
                                                    break;
                                                }
                                            }
                                        }
                                    }
                                }
                                // variant 1: bonus when the bottom row is empty
                                if (variant == 1) {
                                    int col;
                                    // The empty loop body stops at the first filled cell of row
                                    // 22. Reaching colLimits[phase] + 1 means the row is empty.
                                    for (col = 1; col < colLimits[phase] + 1 && grid[idx][col + 352] == 0; col++) ;
                                    // The bonus is paid once. Bit 32768 blocks repeats until the
                                    // next piece's intro clears it.
                                    if (col == colLimits[phase] + 1 && (cellKinds[idx][1] & 32768) == 0) {
                                        cellKinds[idx][1] |= 32768;
                                        cellKinds[idx][26] += 10000;
                                        cellKinds[idx][10] += 10000;
                                    }
                                }
                                cellKinds[idx][0] = 66;
                                cellKinds[idx][17] = 0;
                                break;
                            }

                            case 112: // topped out -> game over
                                levelNumber = 85;
                                break;

                            case 122: {
                                int timer = cellKinds[idx][72];
                                // Slot 72 gains 3 per draw while the overlay flag is set, so this
                                // waits 21 updates. Every overlay shape runs past 60 before
                                // clearing its flag.
                                if (timer > 60) {
                                    cellKinds[idx][0] = 64;
                                    if (cellKinds[idx][32] == 10 && (cellKinds[idx][65] != 0 || variant == 0)) {
                                        cellKinds[idx][1] |= 512;
                                    }
                                    cellKinds[idx][106] = 0;
                                    if (cellKinds[idx][64] - (cellKinds[idx][65] - cellKinds[idx][75]) > 0) {
                                        if (cellKinds[idx][64] - cellKinds[idx][65] < 0) {
                                            cellKinds[idx][66] = 0;
                                        } else {
                                            cellKinds[idx][66] = 1;
                                        }
                                    } else {
                                        cellKinds[idx][66] = 2;
                                    }
                                }
                                break;
                            }
                        }
                    }
                }
                break;
            }

            case 64:
            case 80:
                if (redraw) {
                    if (saveData[2] == 0) {
                        vibrate2(800);
                    }
                    // High scores are kept only for phases 0 and 3, in tables 0 and 2. A new entry
                    // shows the table (dialog step 12) before the usual result panel.
                    dialogIndex = -1;
                    if (phase == 0) {
                        dialogIndex = insertRecord(0);
                    } else if (phase == 3) {
                        dialogIndex = insertRecord(2);
                    }
                    if (dialogIndex != -1) {
                        dialogStep = 12;
                    }
                    cellKinds[0][99] = 0;
                    cellKinds[1][99] = 0;
                    // Without a new high score the result panel starts at once, with step 3 after
                    // a top-out and step 8 after a stage clear.
                    if (dialogStep != 12) {
                        if (currentState == 64) {
                            dialogStep = 3;
                        } else {
                            dialogStep = 8;
                        }
                        fadeLevel = 0;
                        if (variant == 0) {
                            audio.fade(32);
                        } else {
                            audio.fade(32);
                            audio.play(4, 1);
                        }
                        audio.stop();
                    }
                }
                if (dialogStep == 12) {
                    if (redraw) {
                        setPointer(1, 83);
                    }
                    // Key 18 leaves the table for the same result panel and audio handling as the
                    // no-entry path above.
                    if (isKeyPressedThisFrame(18)) {
                        setPointer(1, 86);
                        if (currentState == 64) {
                            dialogStep = 3;
                        } else {
                            dialogStep = 8;
                        }
                        fadeLevel = 0;
                        if (variant == 0) {
                            audio.fade(32);
                        } else {
                            audio.fade(32);
                            audio.play(4, 1);
                        }
                        audio.stop();
                    }
                } else if (currentState == 64) {
                    if (dialogStep == 3) {
                        if (animFrame > 120) {
                            dialogStep = 9;
                        }
                    } else if (dialogStep == 9) {
                        if (isKeyPressedThisFrame(10)) {
                            dialogStep = 0;
                            // Retry menu: row 0 restarts the match through state 0, and row 1
                            // opens the continue screen (state 10).
                            switch (fadeLevel) {
                                case 0:
                                    buildResultsScreen();
                                    levelNumber = 0;
                                    break;
                                case 1:
                                    dialogStep = 11;
                                    levelNumber = 10;
                                    break;
                            }
                        } else if (isKeyPressedThisFrame(13)) {
                            if (fadeLevel > 0) fadeLevel--;
                            else fadeLevel = 1;
                        } else if (isKeyPressedThisFrame(16)) {
                            if (fadeLevel < 1) fadeLevel++;
                            else fadeLevel = 0;
                        }
                    } else if (isKeyPressedThisFrame(10)) {
                        pressTimer = 16;
                    }
                } else if (dialogStep == 8 && animFrame > 60 && isKeyPressedThisFrame(10)) {
                    // Progress is saved per variant: saveData[3] for variant 0 and saveData[4] for
                    // variant 1. It holds the stage reached, 1..9, and is set to 9 once stage 10
                    // would start and the ending screen is shown.
                    level++;
                    if (variant == 0) {
                        if (demoAvailable) {
                            levelNumber = 101;
                        } else if (level >= 10) {
                            saveData[3] = 9;
                            levelNumber = 96;
                        } else {
                            saveData[3] = (byte) level;
                            levelNumber = 1;
                        }
                    } else {
                        if (demoAvailable) {
                            levelNumber = 101;
                        } else if (level >= 10) {
                            saveData[4] = 9;
                            levelNumber = 96;
                        } else {
                            saveData[4] = (byte) level;
                            levelNumber = 1;
                        }
                    }
                    saveData(saveData);
                }
                break;

            case 85: // topped out: clear the stack, then leave the match
                if (redraw) {
                    setPointer(1, 86);
                    cellKinds[0][1] &= ~32768;
                    cellKinds[1][1] &= ~32768;
                    if (playerCount == 2) {
                        // When both boards topped out in a two-player match, bit 4 is cleared on
                        // board 1. Only board 0 is then treated as topped out.
                        if ((cellKinds[0][1] & 4) != 0 && (cellKinds[1][1] & 4) != 0) {
                            cellKinds[1][1] &= ~4;
                        }
                    }
                }

                boolean advance = false;
                if (variant == 0) {
                    for (int idx = 0; idx < playerCount; idx++) {
                        if ((cellKinds[idx][1] & 4) != 0) {
                            if (cellKinds[idx][16] == 0 || cellKinds[idx][16] >= 32) {
                                if (cellKinds[idx][99] <= rowCounts[phase]) {
                                    cellKinds[idx][16] = 0;
                                    cellKinds[idx][1] |= 2;
                                    cellKinds[idx][0] = 64;
                                    cellKinds[idx][22] = 0;
                                    // Rows are cleared bottom-up, starting at row 23 - slot 99.
                                    // Rows continue until slot 99 passes rowCounts[phase], so
                                    // rowCounts[phase] + 1 rows are handled.
                                    int rowBase = (23 - cellKinds[idx][99]) * 16;
                                    cellKinds[idx][99]++;
                                    for (int col = 1; col < colLimits[phase] + 1; col++) {
                                        if (phase == 0) {
                                            if (grid[idx][col + rowBase] >= 1 && grid[idx][col + rowBase] <= 16) {
                                                tileMapChars[idx][cellKinds[idx][22] * 2] = grid[idx][col + rowBase];
                                                // The cell index is stored relative to the first
                                                // visible row, so drawing can divide by 16 directly.
                                                // For example, with rowOffsets 2, column 3 of row 22
                                                // is stored as 3 + 352 - 32 = 323.
                                                tileMapChars[idx][cellKinds[idx][22] * 2 + 1] = (char) (col + rowBase - rowOffsets[phase] * 16);
                                                grid[idx][col + rowBase] = 0;
                                                cellKinds[idx][22]++;
                                            }
                                        } else {
                                            grid[idx][col + rowBase] = 11;
                                        }
                                    }
                                    drawBoard(idx, cellKinds[idx][15], true);
                                } else {
                                    cellKinds[idx][1] &= ~2;
                                    advance = true;
                                }
                            }
                        }
                        // Slot 16 gains 12 per update and a row is taken when it is 0 or at least
                        // 32: 0, 12, 24, 36. That is one row every 3 updates.
                        cellKinds[idx][16] += 12;
                    }
                }
                // Variant 1 skips the row-clear animation. Phases 2 and 5 count a survived match
                // as a stage clear (state 80), and everything else ends in state 64.
                if (variant == 1 || advance) {
                    if (phase == 2 || phase == 5) {
                        if ((cellKinds[0][1] & 4) == 0) {
                            levelNumber = 80;
                        } else {
                            levelNumber = 64;
                        }
                    } else if (playerCount == 2) {
                        levelNumber = 64;
                    } else {
                        levelNumber = 64;
                    }
                }
                break;

            case 96: // game complete
                if (redraw) {
                    audio.play(5, 16);
                    // The ending picture is loaded only on entry. It is stored in images[15] or
                    // images[16], which the draw code below uses.
                    openResource("/RES_IMG.bin");
                    if (variant == 1) {
                        setPointer(1, 86);
                        loadImage(15);
                    } else {
                        setPointer(1, 86);
                        loadImage(16);
                    }
                    closeResource();
                    fadeLevel = 2;
                    saveData(saveData);
                    setPointer(1, 86);
                    setPointer(1, 85);
                }
                if (animFrame > 60 && isKeyPressedThisFrame(18)) {
                    pressTimer = 16;
                }
                break;

            case 101: // demo over
                if (redraw) {
                    setPointer(0, 84);
                    setPointer(1, 86);
                    frame = 0;
                }
                if (isKeyPressedThisFrame(10)) {
                    if (frame == 0) {
                        pressTimer = 16;
                    } else {
                        openUrl(demoLink);
                    }
                } else if (isKeyPressedThisFrame(13) || isKeyPressedThisFrame(16)) {
                    frame = (frame + 1) & 1;
                }
                break;
        }

        // =================================================================
        // draw the current screen
        // =================================================================
        if (currentState == 2) {
            setColor2(0);
            fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (currentState == 96) {
            if (variant == 0) drawImageAt(images[16], 0, 0);
            else drawImageAt(images[15], 0, 0);
            return;
        }
        if (currentState == 101) {
            setColor2(0);
            fillRect(0, 0, screenWidth, screenHeight);
            setColor2(0);
            for (int y = 0; y < screenHeight; y += 2) {
                fillRect(0, y, screenWidth, 1);
            }
            // The highlight bar follows the chosen row: y 120 + frame * 25 lines up with the
            // labels at 120 and 145.
            drawSlot(120 + frame * 25 - textRenderer.lineHeight(0) / 2, 0, textRenderer.lineHeight(0));
            textRenderer.drawText(0, labels[3], screenWidth / 2, 120, 160);
            textRenderer.drawText(0, labels[2], screenWidth / 2, 145, 160);

            textRenderer.drawText(0, labels[9], screenWidth / 2, 20, 160);
            textRenderer.drawText(0, labels[10], screenWidth / 2, 20 + textRenderer.wrappedHeight(0, labels[9]), 144);
            return;
        }

        drawImageAt(images[0], 0, 0); // HUD background

        if (!finished && currentState >= 48) {
            for (int idx = 0; idx < playerCount; idx++) {
                // Keep the score within 8 digits, matching padText(..., 8) below.
                if (cellKinds[idx][10] >= 100000000) {
                    cellKinds[idx][10] = 99999999;
                }
                // The step is the whole difference, at least 10000, and the result is clamped to
                // the score. So the shown value reaches the score in a single update and never
                // goes down.
                if (cellKinds[idx][10] > cellKinds[idx][12]) {
                    int step = cellKinds[idx][10] - cellKinds[idx][12];
                    if (step < 0) step = 0 - step;
                    if (step < 10000) step = 10000;
                    cellKinds[idx][12] += step;
                    if (cellKinds[idx][10] <= cellKinds[idx][12]) {
                        cellKinds[idx][12] = cellKinds[idx][10];
                    }
                }
            }

            for (int idx = 0; idx < playerCount; idx++) {
                int originX = levelLayouts[idx][phase][0];
                int originY = levelLayouts[idx][phase][1];
                // With bit 2 clear the board is shown from its cached image. Otherwise it is drawn
                // each frame with drawBoard.
                if ((cellKinds[idx][1] & 2) == 0) {
                    drawImageAt(images[1 + idx], originX, originY);

                    if (phase == 0 && cellKinds[idx][100] == 0) {
                        setColor2(16777215);
                        int cx = originX;
                        for (int col = 1; col < colLimits[phase] + 1; col++) {
                            int cy = originY;
                            for (int row = 16 * rowOffsets[phase]; row < 368; row += 16) {
                                // Cells marked in grid2 and still filled are outlined. This only
                                // happens on the easiest phase-0 board, which is the only case
                                // where grid2 is filled.
                                if (grid2[col + row] != 0 && grid[idx][col + row] != 0) {
                                    drawRect(cx, cy, 12, 12);
                                }
                                cy += 12;
                            }
                            cx += 12;
                        }
                    }
                } else {
                    drawBoard(idx, cellKinds[idx][15], false);
                    if (cellKinds[idx][0] == 64) {
                        if (cellKinds[idx][15] == 0) {
                            for (int k = 0; k < cellKinds[idx][22]; k++) {
                                // Decode the relative index: 323 % 16 - 1 = 2 gives x origin + 24,
                                // and 323 / 16 = 20 gives y origin + 240.
                                int px = originX + (tileMapChars[idx][k * 2 + 1] % 16 - 1) * 12;
                                int py = originY + (tileMapChars[idx][k * 2 + 1] / 16) * 12;
                                setClipRect(px, py, 12, 12);
                                if (cellKinds[idx][16] / 3 > 2) {
                                    drawImageAt(gemImages[11], px, py - ((cellKinds[idx][16] / 3 - 2) / 2) * 12);
                                }
                                if (cellKinds[idx][16] / 3 < 8) {
                                    drawImageAt(gemImages[11], px - 12, py - (cellKinds[idx][16] / 3) / 2 * 12);
                                }
                                int shake;
                                // The loop runs at most once and only clamps, so shake = min(slot
                                // 13, 4).
                                for (shake = cellKinds[idx][13]; shake > 4; shake = 4)
                                    ;
                                while (shake > 0) {
                                    setClipRect(px + (shake & 1) * 8 - 2, py + (shake - (k & 1)) * 4 - cellKinds[idx][16] / 3, 12, 12);
                                    drawImageAt(gemImages[11],
                                            px + (shake & 1) * 8 - 2 - 24, py + (shake - (k & 1)) * 4 - cellKinds[idx][16] / 3 - cellKinds[idx][16] / 3 / (shake + 1) % 6 * 12);
                                    shake--;
                                }
                            }
                        } else {
                            for (int k = 0; k < cellKinds[idx][22]; k++) {
                                int px = originX + (tileMapChars[idx][k * 2 + 1] % 16 - 1) * 12;
                                int py = originY + (tileMapChars[idx][k * 2 + 1] / 16) * 12;
                                if (cellKinds[idx][16] / 3 < 3) {
                                    setClipRect(px, py, 12, 12);
                                    drawImageAt(gemImages[tileMapChars[idx][k * 2] - 1 + 6], px - (1 + cellKinds[idx][16] / 3 % 8) * 12, py);
                                } else if (cellKinds[idx][16] / 3 < 7) {
                                    for (int s = 0; s < 4; s++) {
                                        int sx;
                                        if (s < 2) {
                                            sx = originX + (tileMapChars[idx][k * 2 + 1] % 16 - 1) * 12 + (-s * cellKinds[idx][16] - 3) / 3 * 2;
                                        } else {
                                            sx = originX + (tileMapChars[idx][k * 2 + 1] % 16 - 1) * 12 + ((s - 1) * cellKinds[idx][16] - 3) / 3 * 2;
                                        }
                                        int sy = py + sin(cellKinds[idx][16] * 90 / 32) / 16;
                                        setClipRect(sx, sy, 12, 12);
                                        drawImageAt(gemImages[tileMapChars[idx][k * 2] - 1 + 6], sx + s - (1 + cellKinds[idx][16] / 3 % 8) * 12, sy);
                                    }
                                }
                            }
                        }
                    }
                }

                // ---------------- explosion flash overlay -------------
                if ((cellKinds[idx][1] & 65536) != 0) {
                    cellKinds[idx][72] += 3;
                    // The timer gains 3 per update, so the frame outline flashes on every other
                    // update.
                    if ((cellKinds[idx][72] / 3 & 1) == 0) {
                        setColor2(16711935);
                        drawRect(originX, originY, 72, 156);
                    }
                    // Snap to the column, then subtract 12 because column 1 is drawn at originX.
                    int bx = cellKinds[idx][2] / 12 * 12 + originX - 12;
                    int by = cellKinds[idx][3] * 12 / 12 + originY - rowOffsets[phase] * 12;
                    int shape = cellKinds[idx][32];
                    switch (shape) {
                        case 8:
                            // Twelve fragments spread to originX + p * 8 over the first 40 timer
                            // ticks, then fall 5 px per tick. The overlay ends after 80.
                            for (int p = 0; p < 12; p++) {
                                int px, py;
                                if (cellKinds[idx][72] < 40) {
                                    px = bx + (p * 8 - bx + originX) * cellKinds[idx][72] / 40;
                                    py = by;
                                } else {
                                    px = bx + p * 8 - bx + originX;
                                    py = by + (cellKinds[idx][72] - 40) * 5;
                                }
                                setClipRect(px, py, 12, 12);
                                drawImageAt(gemImages[11], px - 24, py - animFrame / 3 % 5 * 12);
                            }
                            if (cellKinds[idx][72] > 80) {
                                cellKinds[idx][1] &= ~65536;
                            }
                            break;
                        case 9:
                            for (int p = 0; p < 32; p++) {
                                int px = bx + sin(p * 22) * 2 * (60 - cellKinds[idx][72] - p / 16 * 10) / 60;
                                int py = by + cos(p * 22) * 2 * (60 - cellKinds[idx][72] - p / 16 * 10) / 60;
                                setClipRect(px, py, 12, 12);
                                drawImageAt(gemImages[11], px - 24, py - animFrame / 3 % 5 * 12);
                            }
                            if (cellKinds[idx][72] > 60) {
                                cellKinds[idx][1] &= ~65536;
                            }
                            break;
                        case 10:
                            for (int p = 0; p < 32; p++) {
                                int px, py;
                                if (cellKinds[idx][72] - p >= 0) {
                                    px = bx + sin(p * 22) * 2 * (cellKinds[idx][72] - p) / 60;
                                    py = by + cos(p * 22) * 2 * (cellKinds[idx][72] - p) / 60;
                                } else {
                                    px = bx;
                                    py = by;
                                }
                                setClipRect(px, py, 12, 12);
                                drawImageAt(gemImages[11], px - 24, py - animFrame / 3 % 5 * 12);
                            }
                            if (cellKinds[idx][72] > 60) {
                                cellKinds[idx][1] &= ~65536;
                            }
                            break;
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);

                // ---------------- sparkle cells ----------------
                if (cellKinds[idx][98] == 0) {
                    // Pick a random column from 1 and a random row offset into the visible rows.
                    int cursorX = randomInt(colLimits[phase]) + 1;
                    int cursorY = randomInt(rowCounts[phase]) + rowOffsets[phase];
                    int cell = cursorX + cursorY * 16;
                    if (variant == 0) {
                        if (grid[idx][cell] != 0 && grid[idx][cell] != 255) {
                            cellKinds[idx][96] = cursorX;
                            cellKinds[idx][97] = cursorY;
                            cellKinds[idx][98] = 1;
                        } else {
                            cellKinds[idx][98] = 0;
                        }
                    } else if (grid[idx][cell] >= 1 && grid[idx][cell] <= 5 && shiftX[idx][cell] == 0) {
                        cellKinds[idx][96] = cursorX;
                        cellKinds[idx][97] = cursorY;
                        cellKinds[idx][98] = 1;
                    } else {
                        cellKinds[idx][98] = 0;
                    }
                } else {
                    int cursorX = cellKinds[idx][96];
                    int cursorY = cellKinds[idx][97];
                    int cell = cursorX + cursorY * 16;
                    // A sparkle stops as soon as its cell empties, starts moving, or, in variant
                    // 1, becomes linked.
                    boolean valid = grid[idx][cell] != 0 && particles[idx][cell] == 0 && grid[idx][cell] != 255;
                    if (variant != 0 && shiftX[idx][cell] != 0) {
                        valid = false;
                    }
                    if (!valid) {
                        cellKinds[idx][98] = 0;
                    } else {
                        int dx = originX + (cursorX - 1) * 12;
                        int dy = originY + (cursorY - rowOffsets[phase]) * 12;
                        setClipRect(dx, dy, 12, 12);
                        // Repaint the backdrop inside the clip first, so the previous sparkle
                        // frame is erased.
                        drawImageAt(images[0], 0, 0);
                        if (variant == 0) {
                            drawImageAt(gemImages[grid[idx][cell] - 1], dx - cellKinds[idx][98] % 4 * 12, dy);
                            cellKinds[idx][98]++;
                            if (cellKinds[idx][98] >= 4) cellKinds[idx][98] = 0;
                        } else {
                            drawImageAt(gemImages[grid[idx][cell] - 1 + 6], dx - (108 + cellKinds[idx][98] % 5 * 12), dy);
                            cellKinds[idx][98]++;
                            // Frame counts per gem value 1..6, indexed by value - 1.
                            int[] limits = {10, 8, 12, 10, 5, 3};
                            if (cellKinds[idx][98] >= limits[grid[idx][cell] - 1]) {
                                cellKinds[idx][98] = 0;
                            }
                        }
                    }
                }

                // ---------------- falling active piece ----------------
                if ((cellKinds[idx][1] & 1) == 1) {
                    if (cellKinds[idx][15] == 0) {
                        int px = cellKinds[idx][2] * 12 / 12 + originX - 12;
                        int py = cellKinds[idx][3] * 12 / 12 + originY - rowOffsets[phase] * 12;
                        setClipRect(px, py, 12, 12);
                        // The three gems stack upward from y, matching the lock order: slot 32 at
                        // the bottom and slot 34 two rows up. They use 4 animation frames,
                        // advancing one per update.
                        drawImageAt(gemImages[cellKinds[idx][32] - 1], px - animFrame / 3 % 4 * 12, py);
                        setClipRect(px, py - 12, 12, 12);
                        drawImageAt(gemImages[cellKinds[idx][33] - 1], px - animFrame / 3 % 4 * 12, py - 12);
                        setClipRect(px, py - 24, 12, 12);
                        drawImageAt(gemImages[cellKinds[idx][34] - 1], px - animFrame / 3 % 4 * 12, py - 24);
                        int nx, ny;
                        if (idx == 1) {
                            nx = 102;
                            ny = 19;
                        } else if (phase == 0) {
                            nx = 5;
                            ny = 25;
                        } else {
                            nx = 2;
                            ny = 19;
                        }
                        setClipRect(nx, ny - 36, 72, 36);
                        drawImageAt(images[0], 0, 0);
                    } else {
                        int px = cellKinds[idx][2] + originX - 12;
                        int py = cellKinds[idx][3] + originY - rowOffsets[phase] * 12;
                        setClipRect(px, py, 12, 12);
                        // The alternate image (+6) is used every other pair of updates.
                        if ((animFrame / 3 & 2) != 0) {
                            drawImageAt(gemImages[cellKinds[idx][32] - 1], px, py);
                        } else {
                            drawImageAt(gemImages[cellKinds[idx][32] - 1 + 6], px, py);
                        }
                        int bx = px, by = py;
                        // Orientation 0 places the partner above, 1 right, 2 below and 3 left.
                        // During the update of a rotation (slot 8 nonzero) it is drawn halfway, 6
                        // px, between the old and new spot.
                        switch (cellKinds[idx][7]) {
                            case 0:
                                if (cellKinds[idx][8] == 0) by -= 12;
                                else if (cellKinds[idx][8] > 0) { bx += 6; by -= 6; }
                                else { bx -= 6; by -= 6; }
                                break;
                            case 1:
                                if (cellKinds[idx][8] == 0) { bx += 12; }
                                else if (cellKinds[idx][8] > 0) { bx += 6; by += 6; }
                                else { bx += 6; by -= 6; }
                                break;
                            case 2:
                                if (cellKinds[idx][8] == 0) by += 12;
                                else if (cellKinds[idx][8] > 0) { bx -= 6; by += 6; }
                                else { bx += 6; by += 6; }
                                break;
                            case 3:
                                if (cellKinds[idx][8] == 0) bx -= 12;
                                else if (cellKinds[idx][8] > 0) { bx -= 6; by -= 6; }
                                else { bx -= 6; by += 6; }
                                break;
                        }
                        setClipRect(bx, by, 12, 12);
                        drawImageAt(gemImages[cellKinds[idx][33] - 1], bx, by);
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                }

                // ---------------- next-piece preview + meter ----------
                int bonusX = levelLayouts[idx][phase][2];
                int bonusY = levelLayouts[idx][phase][3];
                if (cellKinds[idx][15] == 0) {
                    // Special gems (7 and up) animate in the preview. Plain gems are drawn still.
                    if (cellKinds[idx][36] >= 7) {
                        setClipRect(bonusX, bonusY, 12, 12);
                        drawImageAt(gemImages[cellKinds[idx][36] - 1], bonusX - animFrame / 3 % 4 * 12, bonusY);
                        setClipRect(bonusX, bonusY - 12, 12, 12);
                        drawImageAt(gemImages[cellKinds[idx][37] - 1], bonusX - animFrame / 3 % 4 * 12, bonusY - 12);
                        setClipRect(bonusX, bonusY - 24, 12, 12);
                        drawImageAt(gemImages[cellKinds[idx][38] - 1], bonusX - animFrame / 3 % 4 * 12, bonusY - 24);
                    } else {
                        setClipRect(bonusX, bonusY, 12, 12);
                        drawImageAt(gemImages[cellKinds[idx][36] - 1], bonusX, bonusY);
                        setClipRect(bonusX, bonusY - 12, 12, 12);
                        drawImageAt(gemImages[cellKinds[idx][37] - 1], bonusX, bonusY - 12);
                        setClipRect(bonusX, bonusY - 24, 12, 12);
                        drawImageAt(gemImages[cellKinds[idx][38] - 1], bonusX, bonusY - 24);
                    }
                    if (playerCount == 2) {
                        setClipRect(0, 0, screenWidth, screenHeight);
                        int meterX = levelLayouts[idx][phase][4];
                        int meterY = levelLayouts[idx][phase][5] - 14;
                        int colorA = 16711680;
                        int colorB = 13565952;
                        int colorC = 9371648;
                        // The meter height is (500 - value) * 36 / 500, so 500 gives 0 px, 250
                        // gives 18 px and 0 gives 36 px. The value comes from slot 108 while bit
                        // 4096 is set, otherwise from slot 28.
                        int meterH = (500 - ((cellKinds[idx][1] & 4096) != 0 ? cellKinds[idx][108] : cellKinds[idx][28])) * 36 / 500;
                        if ((cellKinds[idx][1] & 8192) != 0) {
                            if ((animFrame / 3 & 1) == 0) {
                                setColor2(16777215);
                            } else {
                                setColor2(colorA);
                            }
                            fillRect(meterX, meterY + 50 - meterH, 5, meterH);
                        } else {
                            setColor2(colorC);
                            fillRect(meterX, meterY + 50 - meterH, 1, meterH);
                            fillRect(meterX + 4, meterY + 50 - meterH, 1, meterH);
                            setColor2(colorB);
                            fillRect(meterX + 2, meterY + 50 - meterH, 1, meterH);
                            fillRect(meterX + 3, meterY + 50 - meterH, 1, meterH);
                            setColor2(colorA);
                            fillRect(meterX + 1, meterY + 50 - meterH, 1, meterH);
                        }
                    }
                } else {
                    if (idx == 0) {
                        // The piece after next (slots 40 and 41) is drawn at half width, outside
                        // the board: to the right for board 0 and to the left for board 1.
                        setClipRect(bonusX + 12, bonusY + 6, 6, 12);
                        drawImageAt(gemImages[14], bonusX + 12 - (cellKinds[idx][40] - 1) * 12, bonusY + 6);
                        setClipRect(bonusX + 12, bonusY + 6 - 12, 6, 12);
                        drawImageAt(gemImages[14], bonusX + 12 - (cellKinds[idx][41] - 1) * 12, bonusY + 6 - 12);
                    } else {
                        setClipRect(bonusX - 6, bonusY + 6, 6, 12);
                        drawImageAt(gemImages[14], bonusX - 12 - (cellKinds[idx][40] - 1) * 12, bonusY + 6);
                        setClipRect(bonusX - 6, bonusY + 6 - 12, 6, 12);
                        drawImageAt(gemImages[14], bonusX - 12 - (cellKinds[idx][41] - 1) * 12, bonusY + 6 - 12);
                    }
                    setClipRect(bonusX, bonusY, 12, 12);
                    drawImageAt(gemImages[14], bonusX - (cellKinds[idx][36] - 1) * 12, bonusY);
                    setClipRect(bonusX, bonusY - 12, 12, 12);
                    drawImageAt(gemImages[14], bonusX - (cellKinds[idx][37] - 1) * 12, bonusY - 12);
                }

                // ---------------- pending garbage icons ----
                if (variant == 1) {
                    if (playerCount == 2) {
                        int hx = originX;
                        int hy = originY - 12;
                        int extra = 0;
                        if ((cellKinds[idx][1] & 512) != 0 && cellKinds[idx][106] < 32) {
                            extra = cellKinds[idx][75];
                        }
                        // Outgoing garbage of the other board not yet cancelled by its own
                        // incoming count adds to this board's pending total and never subtracts
                        // from it.
                        int pressure = cellKinds[idx + 1 & 1][65] - cellKinds[idx + 1 & 1][75] - (cellKinds[idx + 1 & 1][64] + cellKinds[idx + 1 & 1][78]);
                        if (pressure < 0) pressure = 0;
                        int pending = cellKinds[idx][64] + cellKinds[idx][78] - (cellKinds[idx][65] - extra) + pressure;
                        // The pending amount is split greedily into at most 6 icons worth 720,
                        // 360, 180, 90, 30, 6 and 1. For example, 400 draws 360, 30, 6, 1, 1, 1
                        // and the last 1 is not shown. The offset 8 * 9 = 72 is the seventh 12-px
                        // frame.
                        for (int n = 0; n < 6 && pending > 0; n++) {
                            int iconOffset;
                            if (pending >= 720) { iconOffset = 8 * 9; pending -= 720; }
                            else if (pending >= 360) { iconOffset = 5 * 12; pending -= 360; }
                            else if (pending >= 180) { iconOffset = 4 * 12; pending -= 180; }
                            else if (pending >= 90) { iconOffset = 3 * 12; pending -= 90; }
                            else if (pending >= 30) { iconOffset = 2 * 12; pending -= 30; }
                            else if (pending >= 6) { iconOffset = 12; pending -= 6; }
                            else { iconOffset = 0; pending -= 1; }
                            setClipRect(hx, hy, 12, 12);
                            drawImageAt(gemImages[13], hx - iconOffset, hy);
                            hx += 12;
                        }
                    }
                } else if (phase == 0) {
                    setClipRect(0, 0, screenWidth, screenHeight);
                }
                setClipRect(0, 0, screenWidth, screenHeight);

                // ---------------- player score / level / lines ---------
                if (variant == 0) {
                    if (playerCount == 1) {
                        int w1 = textRenderer.measureAdvance(0, "00000000 ");
                        int w2 = textRenderer.measureAdvance(0, "00000000 ");
                        int w3 = textRenderer.measureAdvance(0, " ");
                        // HUD numbers are painted into the backdrop images[0] and persist between
                        // frames. They are redrawn only when the shown score changed since slot
                        // 113, or is 0, and never while a piece is falling.
                        if ((cellKinds[idx][113] != cellKinds[idx][12] || cellKinds[idx][12] == 0) && cellKinds[idx][0] != 32) {
                            padText(cellKinds[idx][12], 8);
                            digitTemplates[0] = inputBuffer;
                            padText(cellKinds[idx][14], 3);
                            digitTemplates[1] = inputBuffer;
                            padText(cellKinds[idx][20], 6);
                            digitTemplates[2] = inputBuffer;
                            padText(cellKinds[idx][26], 6);
                            digitTemplates[3] = inputBuffer;
                            cellKinds[idx][113] = cellKinds[idx][12];
                            Graphics g = images[0].getGraphics();
                            setColor2(3087890);
                            g.fillRect(160 + w3 / 2 - w1, 109, w1, textRenderer.lineHeight(0));
                            textRenderer.drawTextTo(g, 0, digitTemplates[0], 160, 109, 4);
                            setColor2(3087890);
                            g.fillRect(160 + w3 / 2 - w1, 137, w1, textRenderer.lineHeight(0));
                            textRenderer.drawTextTo(g, 0, digitTemplates[1], 160, 137, 4);
                            setColor2(3087890);
                            g.fillRect(160 + w3 / 2 - w1, 165, w1, textRenderer.lineHeight(0));
                            textRenderer.drawTextTo(g, 0, digitTemplates[2], 160, 165, 4);
                            setColor2(3087890);
                            g.fillRect(124 + w3 / 2 - w2 + w3 * 2, 77, w2 - w3 * 2, textRenderer.lineHeight(0));
                            textRenderer.drawTextTo(g, 0, digitTemplates[3], 124, 77, 4);
                        }
                    }
                } else {
                    if (playerCount == 1 && (cellKinds[idx][113] != cellKinds[idx][12] || cellKinds[idx][12] == 0) && cellKinds[idx][0] != 32) {
                        padText(cellKinds[idx][12], 8);
                        digitTemplates[0] = inputBuffer;
                        padText(cellKinds[idx][26], 6);
                        digitTemplates[1] = inputBuffer;
                        padText(cellKinds[idx][20], 6);
                        digitTemplates[2] = inputBuffer;
                        padText(cellKinds[idx][30], 3);
                        digitTemplates[3] = inputBuffer;
                        cellKinds[idx][113] = cellKinds[idx][12];
                        Graphics g = images[0].getGraphics();
                        g.setColor(227, 153, 12);
                        g.fillRect(92, 119, 42, 10);
                        g.fillRect(139, 119, 29, 10);
                        g.fillRect(92, 148, 76, 10);
                        g.fillRect(92, 177, 76, 10);
                        textRenderer.drawTextTo(g, 0, digitTemplates[0], 168, 175, 4);
                        textRenderer.drawTextTo(g, 0, digitTemplates[1], 168, 146, 4);
                        textRenderer.drawTextTo(g, 0, digitTemplates[2], 135, 117, 4);
                        textRenderer.drawTextTo(g, 0, digitTemplates[3], 168, 117, 4);
                    }
                    if ((cellKinds[idx][1] & 32768) == 0 && cellKinds[idx][13] >= 2 && currentState == 48) {
                        textRenderer.wrapWidth = 60;
                        if (playerCount == 2) {
                            if (idx == 0) {
                                textRenderer.drawText(0, "" + cellKinds[idx][13] + " " + labels[93], 38, screenHeight / 2, 160);
                            } else {
                                textRenderer.drawText(0, "" + cellKinds[idx][13] + " " + labels[93], 138, screenHeight / 2, 160);
                            }
                        } else {
                            textRenderer.drawText(0, "" + cellKinds[idx][13] + " " + labels[93], 42, screenHeight / 2, 160);
                        }
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);

                if ((cellKinds[idx][1] & 32768) != 0 && variant == 1) {
                    if (playerCount == 2) {
                        textRenderer.wrapWidth = 72;
                        if (idx == 0) {
                            textRenderer.drawText(0, "" + labels[88], 40, screenHeight / 2, 160);
                        } else {
                            textRenderer.drawText(0, "" + labels[88], 138, screenHeight / 2, 160);
                        }
                    } else {
                        textRenderer.wrapWidth = 72;
                        textRenderer.drawText(0, "" + labels[88], 43, screenHeight / 2, 160);
                    }
                }
            }

            // ---------------- 2P cross-board attack bullets -------------
            if (variant == 0 && playerCount == 2) {
                for (int idx = 0; idx < 2; idx++) {
                    if ((cellKinds[idx][1] & 512) != 0) {
                        int originX = levelLayouts[idx][phase][0];
                        int originY = levelLayouts[idx][phase][1];
                        cellKinds[idx][106] += 3;
                        // Bullets fly for ticks 1..32, placed at tick / 32 of the way to the meter
                        // (halfway at 16), with a cos arc on y. Ticks up to 53 play the 24-px hit
                        // animation, and then the flags are cleared.
                        if (cellKinds[idx][106] <= 32) {
                            for (int k = 0; k < cellKinds[idx][22]; k++) {
                                int px = originX + (tileMapChars[idx][k * 2 + 1] % 16 - 1) * 12;
                                int py = originY + (tileMapChars[idx][k * 2 + 1] / 16) * 12;
                                int sx = px + (levelLayouts[idx][phase][4] - 12 - px) * cellKinds[idx][106] / 32;
                                int sy = py + (levelLayouts[idx][phase][5] + cos(90 * cellKinds[idx][106] / 32) - py) * cellKinds[idx][106] / 32;
                                setClipRect(sx, sy, 12, 12);
                                drawImageAt(gemImages[15], sx - cellKinds[idx][106] / 3 % 5 * 12, sy);
                            }
                        } else if (cellKinds[idx][106] <= 53) {
                            cellKinds[idx][1] &= ~4096;
                            cellKinds[idx][1] |= 8192;
                            // Bit 4096 was just cleared, so this height always comes from slot 28.
                            int meterH = (500 - ((cellKinds[idx][1] & 4096) != 0 ? cellKinds[idx][108] : cellKinds[idx][28])) * 36 / 500;
                            int sx = levelLayouts[idx][phase][4] - 9;
                            int sy = levelLayouts[idx][phase][5] + 36 - (meterH + 12);
                            setClipRect(sx, sy, 24, 24);
                            drawImageAt(gemImages[12], sx - (cellKinds[idx][106] - 32) / 3 * 24, sy);
                        } else {
                            cellKinds[idx][1] &= ~8192;
                            cellKinds[idx][1] &= ~512;
                            cellKinds[idx][106] = 0;
                        }
                    }
                }
            } else if (variant == 1 && playerCount == 2) {
                for (int idx = 0; idx < 2; idx++) {
                    if ((cellKinds[idx][1] & 512) == 0) continue;
                    int originX = levelLayouts[idx][phase][0];
                    int originY = levelLayouts[idx][phase][1];
                    cellKinds[idx][106] += 3;
                    // Slot 75 is cleared when the bullets arrive: at tick 64 on the two-leg path
                    // (66 = 0), otherwise at 32. Until then the icons above subtract it.
                    if (cellKinds[idx][66] == 0 ? cellKinds[idx][106] == 64 : cellKinds[idx][106] == 32) {
                        cellKinds[idx][75] = 0;
                    }
                    // Paths 0 and 1 first fly to this board's own top (x + 42) and burst there.
                    // Path 0 then continues to the other board and bursts again up to tick 96.
                    // Path 2 flies straight to the other board.
                    if (cellKinds[idx][66] <= 1) {
                        if (cellKinds[idx][106] <= 32) {
                            for (int k = 0; k < cellKinds[idx][22]; k++) {
                                int px = originX + (tileMapChars[idx][k * 2 + 1] % 16 - 1) * 12;
                                int py = originY + (tileMapChars[idx][k * 2 + 1] / 16) * 12;
                                int sx = px + (levelLayouts[idx][phase][0] + 42 - px) * cellKinds[idx][106] / 32;
                                int sy = py + (levelLayouts[idx + 1 & 1][phase][1] + cos(90 * cellKinds[idx][106] / 32) * 2 - py) * cellKinds[idx][106] / 32;
                                setClipRect(sx, sy, 12, 12);
                                drawImageAt(gemImages[15], sx - cellKinds[idx][106] / 3 % 5 * 12, sy);
                            }
                        } else if (cellKinds[idx][106] <= 64) {
                            int sx = levelLayouts[idx][phase][0] + 42;
                            int sy = levelLayouts[idx][phase][1] - 12;
                            setClipRect(sx, sy, 24, 24);
                            drawImageAt(gemImages[12], sx - (cellKinds[idx][106] - 32) / 3 * 24, sy);
                            if (cellKinds[idx][66] == 0) {
                                int t = cellKinds[idx][106] - 32;
                                for (int k = 0; k < cellKinds[idx][22]; k++) {
                                    int px = originX + 42;
                                    int py = originY;
                                    int qx = px + (levelLayouts[idx + 1 & 1][phase][0] + 42 - px) * t / 32;
                                    int qy = py + (levelLayouts[idx + 1 & 1][phase][1] + cos(90 * t / 32) * 2 - py) / 32;
                                    setClipRect(qx, qy, 12, 12);
                                    drawImageAt(gemImages[15], qx - cellKinds[idx][106] / 3 % 5 * 12, qy);
                                }
                            }
                            setClipRect(0, 0, screenWidth, screenHeight);
                            textRenderer.drawText(0, labels[87], screenWidth / 2, originY + 10, 8);
                        } else if (cellKinds[idx][106] <= 96) {
                            if (cellKinds[idx][66] == 0) {
                                int sx = levelLayouts[idx + 1 & 1][phase][0] + 42;
                                int sy = levelLayouts[idx + 1 & 1][phase][1] - 12;
                                setClipRect(sx, sy, 24, 24);
                                drawImageAt(gemImages[12], sx - (cellKinds[idx][106] - 64) / 3 * 24, sy);
                            } else {
                                cellKinds[idx][1] &= ~512;
                                cellKinds[idx][106] = 0;
                            }
                        } else {
                            cellKinds[idx][1] &= ~512;
                            cellKinds[idx][106] = 0;
                        }
                    } else if (cellKinds[idx][106] <= 32) {
                        for (int k = 0; k < cellKinds[idx][22]; k++) {
                            int px = originX + (tileMapChars[idx][k * 2 + 1] % 16 - 1) * 12;
                            int py = originY + (tileMapChars[idx][k * 2 + 1] / 16) * 12;
                            int sx = px + (levelLayouts[idx + 1 & 1][phase][0] + 42 - px) * cellKinds[idx][106] / 32;
                            int sy = py + (levelLayouts[idx + 1 & 1][phase][1] + cos(90 * cellKinds[idx][106] / 32) * 2 - py) * cellKinds[idx][106] / 32;
                            setClipRect(sx, sy, 12, 12);
                            drawImageAt(gemImages[15], sx - cellKinds[idx][106] / 3 % 5 * 12, sy);
                        }
                    } else if (cellKinds[idx][106] <= 64) {
                        int sx = levelLayouts[idx + 1 & 1][phase][0] + 42;
                        int sy = levelLayouts[idx + 1 & 1][phase][1] - 12;
                        setClipRect(sx, sy, 24, 24);
                        drawImageAt(gemImages[12], sx - (cellKinds[idx][106] - 32) / 3 * 24, sy);
                    } else {
                        cellKinds[idx][1] &= ~512;
                        cellKinds[idx][106] = 0;
                    }
                }
            }
        } else if (finished) {
            // -------- "pause" menu panel --------
            setColor2(0);
            // Every second line is painted black, dimming the frame under the panel.
            for (int y = 0; y < screenHeight; y += 2) {
                fillRect(0, y, screenWidth, 1);
            }
            int textWidth = textRenderer.measureWidth(0, labels[96]);
            int lineY = 20 + textRenderer.lineHeight(0) + 0 + 10;
            drawBorder(screenWidth / 2 - textWidth / 2, 20, textWidth, textRenderer.lineHeight(0) + 0);
            textRenderer.drawText(0, labels[96], screenWidth / 2 - textWidth / 2, 20 + textRenderer.lineHeight(0) / 3, 32);
            setClipRect(0, 0, screenWidth, screenHeight);

            String[] pair = {labels[24], labels[25]};
            String choice = labels[24];
            if (!audio.playing) choice = labels[25];
            int maxWidth;
            if ((maxWidth = textRenderer.measureWidth(0, labels[5])) < textRenderer.measureWidth(0, labels[4])) {
                maxWidth = textRenderer.measureWidth(0, labels[4]);
            }
            if (maxWidth < textRenderer.measureWidth(0, labels[53] + " <" + choice + ">")) {
                maxWidth = textRenderer.measureWidth(0, labels[53] + " <" + choice + ">");
            }
            // saveData[2] indexes a two-entry array, so it must stay 0 or 1.
            if (maxWidth < textRenderer.measureWidth(0, labels[54] + " <" + pair[saveData[2]] + ">")) {
                maxWidth = textRenderer.measureWidth(0, labels[54] + " <" + pair[saveData[2]] + ">");
            }
            int rowH = 4 * textRenderer.lineHeight(0);
            int boxY = screenHeight / 2 - rowH / 2;
            // The box is never moved above the line under the title.
            if (boxY < lineY) boxY = lineY;
            drawBorder((screenWidth - maxWidth - 36) / 2, boxY, maxWidth + 36, rowH);

            int markerOffset = 0;
            if (variant == 0) markerOffset = 5;
            // The cursor markers sit 16 px left of the widest option and 4 px right of it, on row
            // fadeLevel.
            int leftX = (screenWidth - maxWidth >> 1) - 12 - 4;
            int rightX = (screenWidth + maxWidth >> 1) + 4;
            setClipRect(leftX, boxY + rowH / 4 * fadeLevel, 12, 12);
            drawImageAt(gemImages[markerOffset], leftX, boxY + rowH / 4 * fadeLevel);
            setClipRect(rightX, boxY + rowH / 4 * fadeLevel, 12, 12);
            drawImageAt(gemImages[markerOffset], rightX, boxY + rowH / 4 * fadeLevel);
            setClipRect(0, 0, screenWidth, screenHeight);
            setColor2(16777215);
            textRenderer.drawText(0, labels[53] + " <" + choice + ">", screenWidth / 2, boxY + rowH / 4 * 0, 8);
            textRenderer.drawText(0, labels[54] + " <" + pair[saveData[2]] + ">", screenWidth / 2, boxY + rowH / 4 * 1, 8);
            textRenderer.drawText(0, labels[5], screenWidth / 2, boxY + rowH / 4 * 2, 8);
            textRenderer.drawText(0, labels[4], screenWidth / 2, boxY + rowH / 4 * 3, 8);
        }

        if (dialogStep == 0) return;

        // =====================================================================
        // dialogStep UI panels (match intro labels / results / menus)
        // =====================================================================
        switch (dialogStep) {
            case 1: { // ready label
                if (phase == 0) {
                    textRenderer.drawText(0, labels[100], levelLayouts[0][phase][0] + 36, screenHeight / 2, 40);
                } else if (variant == 0) {
                    setColor2(0);
                    int blockH = textRenderer.lineHeight(0) + textRenderer.lineHeight(0) / 2;
                    fillRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    setClipRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    textRenderer.drawText(0, labels[100], screenWidth / 2, screenHeight / 2, 40);
                } else if (phase == 3) {
                    textRenderer.wrapWidth = 72;
                    textRenderer.drawText(0, labels[100], 42, screenHeight / 2, 40);
                } else {
                    textRenderer.drawText(0, labels[100], screenWidth / 2, screenHeight / 2, 40);
                }
                break;
            }

            case 2: { // second intro label
                if (phase == 0) {
                    textRenderer.wrapWidth = 72;
                    textRenderer.drawText(0, labels[101], levelLayouts[0][phase][0] + 36, screenHeight / 2, 160);
                } else if (variant == 0) {
                    setColor2(0);
                    // Starting at animFrame 160 the band shrinks from (180 - 160) * 2 = 40 px to 0
                    // at 180. That is when state 32 switches to play.
                    int blockH = animFrame >= 160 ? (180 - animFrame) * 2 : textRenderer.lineHeight(0) + textRenderer.lineHeight(0) / 2;
                    fillRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    setClipRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    textRenderer.drawText(0, labels[101], screenWidth / 2, screenHeight / 2, 160);
                } else if (phase == 3) {
                    textRenderer.wrapWidth = 72;
                    textRenderer.drawText(0, labels[101], 42, screenHeight / 2, 160);
                } else {
                    textRenderer.drawText(0, labels[101], screenWidth / 2, screenHeight / 2, 160);
                }
                break;
            }

            case 3:  // result messages
            case 8:
            case 9:  // retry / quit menu
            case 11: { // continue screen
                if (variant == 1) {
                    if (playerCount == 2) {
                        for (int idx = 0; idx < 2; idx++) {
                            int baseX = levelLayouts[idx][phase][0];
                            int hy;
                            if ((cellKinds[idx][1] & 4) != 0) {
                                // The losing board's title slides up 3 px per update from
                                // screenHeight - 80 and stops at 80. On the continue screen it is
                                // fixed at 80.
                                if (currentState == 10) hy = 80;
                                else hy = screenHeight - 80 - animFrame;
                                if (hy < 80) hy = 80;
                            } else {
                                hy = 80;
                                // animFrame steps by 3, so exactly one update per 60-tick cycle
                                // lands in 0..2. The burst position and colour are re-rolled once
                                // per cycle.
                                if (animFrame % 60 < 3) {
                                    jumpCounter = randomInt(5);
                                    gravityLimit = randomInt(90);
                                    jumpHeight = randomInt(120);
                                }
                                for (int p = 0; p < 16; p++) {
                                    int px = baseX + gravityLimit + sin(p * 22) * (animFrame % 60) / 3 / 60;
                                    int py = 80 + jumpHeight + cos(p * 22) * (animFrame % 60) / 3 / 60 - sin(animFrame % 60 * 4) / 10;
                                    setClipRect(px, py, 12, 12);
                                    drawImageAt(gemImages[6 + (jumpCounter + p) % 5], px - 72, py);
                                }
                            }
                            setClipRect(0, 0, screenWidth, screenHeight);
                            if ((cellKinds[idx][1] & 4) != 0) {
                                textRenderer.drawText(0, failTitles[languageIndex], baseX + colLimits[phase] * 12 / 2, hy, 8);
                            } else {
                                textRenderer.drawText(0, winMessages[languageIndex], baseX + colLimits[phase] * 12 / 2, hy, 8);
                            }
                        }
                    } else {
                        int hy;
                        if (currentState == 10) hy = 80;
                        else hy = screenHeight - 80 - animFrame;
                        if (hy < 80) hy = 80;
                        textRenderer.drawText(0, failTitles[languageIndex], levelLayouts[0][phase][0] + colLimits[phase] * 12 / 2, hy, 128);
                    }
                } else {
                    if (playerCount == 2) {
                        graphics.setColor(0);
                        graphics.fillRect(levelLayouts[0][phase][0], 80 - textRenderer.lineHeight(0), colLimits[phase] * 12, textRenderer.lineHeight(0));
                        graphics.fillRect(levelLayouts[1][phase][0], 80 - textRenderer.lineHeight(0), colLimits[phase] * 12, textRenderer.lineHeight(0));
                        int hy;
                        if ((cellKinds[0][1] & 4) != 0) {
                            int lx = levelLayouts[0][phase][0] + colLimits[phase] * 12 / 2;
                            textRenderer.drawText(0, labels[106], lx, 80, 72);
                            hy = levelLayouts[1][phase][0] + colLimits[phase] * 12 / 2;
                            textRenderer.drawText(0, labels[105], hy, 80, 72);
                        } else {
                            int lx = levelLayouts[0][phase][0] + colLimits[phase] * 12 / 2;
                            textRenderer.drawText(0, labels[105], lx, 80, 72);
                            hy = levelLayouts[1][phase][0] + colLimits[phase] * 12 / 2;
                            textRenderer.drawText(0, labels[106], hy, 80, 72);
                        }
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);

                if (dialogStep == 11) {
                    setColor2(0);
                    for (int y = 0; y < screenHeight; y += 2) {
                        fillRect(0, y, screenWidth, 1);
                    }
                    if (variant == 0) {
                        if (phase == 0) {
                            Graphics g = images[0].getGraphics();
                            setColor2(3087890);
                            int tw = textRenderer.measureAdvance(0, labels[103]) + 4;
                            int th = textRenderer.lineHeight(0);
                            g.fillRect((screenWidth - tw) / 2, (screenHeight - th) / 2, tw, th);
                        }
                        textRenderer.drawText(0, labels[103], screenWidth / 2, screenHeight / 2, 160);
                    } else {
                        textRenderer.drawText(0, labels[103], screenWidth / 2, screenHeight / 2, 160);
                    }
                } else if (dialogStep == 9) {
                    setColor2(0);
                    for (int y = 0; y < screenHeight; y += 2) {
                        fillRect(0, y, screenWidth, 1);
                    }
                    textRenderer.wrapWidth = screenWidth;
                    if (variant == 0) {
                        textRenderer.drawText(0, labels[104], screenWidth / 2, screenHeight / 4, 40);
                    } else {
                        textRenderer.drawText(0, labels[95], screenWidth / 2, screenHeight / 4, 160);
                    }

                    setClipRect(0, 0, screenWidth, screenHeight);
                    int shiftY;
                    int vy;
                    int textW = textRenderer.measureWidth(0, labels[28]);
                    int lineH = textRenderer.lineHeight(0);
                    shiftY = 0;
                    if (variant == 0) {
                        // A heading wider than the screen wraps, so the box moves down one line.
                        if (textRenderer.measureWidth(0, labels[104]) > screenWidth) {
                            shiftY = textRenderer.lineHeight(0);
                        }
                        if (textRenderer.lineHeight(0) > screenHeight / 4 - lineH * 2) {
                            shiftY += -(screenHeight / 4 - lineH * 2) + textRenderer.lineHeight(0);
                        }
                        drawBorder((screenWidth - textW - 48) / 2, screenHeight / 2 - lineH * 2 + shiftY, textW + 48, 4 * textRenderer.lineHeight(0));
                        int lx = (screenWidth - textW - 48) / 2;
                        int ly = screenHeight / 2 + shiftY - 2 - textRenderer.lineHeight(0) / 2 + fadeLevel * (textRenderer.lineHeight(0) + 4) - gemImages[5].getHeight() / 2;
                        int rx = (screenWidth - textW - 48) / 2 + textW + 48 - gemImages[5].getWidth() / 4;
                        setClipRect(lx, ly, 12, 12);
                        drawImageAt(gemImages[5], lx, ly);
                        setClipRect(rx, ly, 12, 12);
                        drawImageAt(gemImages[5], rx, ly);
                    } else {
                        if (textRenderer.measureWidth(0, labels[95]) > screenWidth) {
                            shiftY = textRenderer.lineHeight(0);
                        }
                        drawBorder((screenWidth - textW - 48) / 2, screenHeight / 2 - lineH * 2 + shiftY, textW + 48, 4 * textRenderer.lineHeight(0));
                        int lx = (screenWidth - textW - 48) / 2;
                        vy = screenHeight / 2 - textRenderer.lineHeight(0) - 2 - gemImages[0].getHeight() / 2 + (fadeLevel * (textRenderer.lineHeight(0) + textRenderer.lineHeight(0) / 2) + 4) + shiftY;
                        int rx = (screenWidth - textW - 48) / 2 + textW + 36;
                        setClipRect(lx, vy, 12, 12);
                        drawImageAt(gemImages[0], lx, vy);
                        setClipRect(rx, vy, 12, 12);
                        drawImageAt(gemImages[0], rx, vy);
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                    setColor2(16777215);
                    textRenderer.drawText(0, labels[28], screenWidth / 2, screenHeight / 2 - textRenderer.lineHeight(0) / 2 - 2 + shiftY, 40);
                    textRenderer.drawText(0, labels[4], screenWidth / 2, screenHeight / 2 + textRenderer.lineHeight(0) / 2 + 2 + shiftY, 40);
                }
                break;
            }

            case 5: { // difficulty select menu
                if (variant == 0) {
                    // These strings display the values set when the choice is committed in state
                    // 8: score slot 10 and level slot 14 = fadeLevel * 5.
                    String[] amounts = {"0", "20000", "50000"};
                    String[] levels = {"0", "5", "10"};
                    int boxW = textRenderer.measureWidth(0, labels[49] + " + " + amounts[2]);
                    int textW = textRenderer.measureWidth(0, labels[13]);
                    if (textRenderer.measureWidth(0, labels[13]) < textRenderer.measureWidth(0, labels[14])) {
                        textW = textRenderer.measureWidth(0, labels[14]);
                    }
                    if (textW < textRenderer.measureWidth(0, labels[15])) {
                        textW = textRenderer.measureWidth(0, labels[15]);
                    }
                    // A quarter of gemImages[5]'s width is used as one marker frame. The box is
                    // kept wide enough for the longest label plus a marker on each side, and at
                    // least 82 px.
                    if (textW + 2 * gemImages[5].getWidth() / 4 > boxW) {
                        boxW = textW + 2 * gemImages[5].getWidth() / 4;
                    }
                    if (82 > boxW) boxW = 82;
                    int arrowPad = (boxW / 2 - textW / 2 - gemImages[5].getWidth() / 4) / 2;
                    int rowsH = 3 * textRenderer.lineHeight(0) + images[9].getHeight();
                    if (38 > rowsH) rowsH = 38;
                    int footH = textRenderer.lineHeight(0) * 2 + images[9].getHeight();
                    if (2 > footH) footH = 2;
                    int boxX = screenWidth / 2 - boxW / 2;
                    int boxTop = (screenHeight - (rowsH + footH + 16)) / 2;
                    drawBorder(boxX, boxTop, boxW, rowsH);
                    setClipRect(boxX + arrowPad, boxTop + fadeLevel * rowsH / 3 + images[9].getHeight() / 2 - gemImages[5].getHeight() / 2,
                            gemImages[5].getHeight(), gemImages[5].getHeight());
                    drawImageAt(gemImages[5], boxX + arrowPad, boxTop + fadeLevel * rowsH / 3 + images[9].getHeight() / 2 - gemImages[5].getHeight() / 2);
                    setClipRect(boxX + boxW - arrowPad - gemImages[5].getWidth() / 4, boxTop + fadeLevel * rowsH / 3 + images[9].getHeight() / 2 - gemImages[5].getHeight() / 2,
                            gemImages[5].getHeight(), gemImages[5].getHeight());
                    drawImageAt(gemImages[5], boxX + boxW - arrowPad - gemImages[5].getWidth() / 4, boxTop + fadeLevel * rowsH / 3 + images[9].getHeight() / 2 - gemImages[5].getHeight() / 2);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    textRenderer.drawText(0, labels[13], screenWidth / 2, boxTop + images[9].getHeight() / 2, 40);
                    textRenderer.drawText(0, labels[14], screenWidth / 2, boxTop + rowsH / 3 + images[9].getHeight() / 2, 40);
                    textRenderer.drawText(0, labels[15], screenWidth / 2, boxTop + 2 * rowsH / 3 + images[9].getHeight() / 2, 40);
                    drawBorder(boxX, boxTop + rowsH + 16, boxW, footH);
                    textRenderer.drawText(0, labels[49] + " + " + amounts[fadeLevel], screenWidth / 2, boxTop + rowsH + 16 + images[9].getHeight() / 2, 40);
                    textRenderer.drawText(0, labels[52] + " " + levels[fadeLevel], screenWidth / 2, boxTop + rowsH + 16 + images[9].getHeight() / 2 + footH / 2, 40);
                } else {
                    // These match columnWidths[0..2], the colour counts variant 1 uses for each
                    // difficulty.
                    String[] amounts = {"3", "4", "5"};
                    int rowsH = 3 * textRenderer.lineHeight(0) + images[12].getHeight();
                    if (80 > rowsH) rowsH = 80;
                    int footH = textRenderer.lineHeight(0) + images[12].getHeight();
                    if (30 > footH) footH = 30;
                    int boxTop = (screenHeight - (rowsH + footH + 8)) / 2;
                    int boxX = screenWidth / 2 - 82;
                    drawBorder(boxX, boxTop, 164, rowsH);
                    drawImageAt(images[14], boxX + 164 - images[14].getWidth(), boxTop + fadeLevel * rowsH / 3 + images[14].getHeight() / 2 + 3);
                    textRenderer.drawText(0, labels[16], screenWidth / 2, boxTop + images[12].getHeight() / 2, 8);
                    textRenderer.drawText(0, labels[17], screenWidth / 2, boxTop + rowsH / 3 + images[12].getHeight() / 2, 8);
                    textRenderer.drawText(0, labels[18], screenWidth / 2, boxTop + 2 * rowsH / 3 + images[12].getHeight() / 2, 8);
                    drawBorder(boxX, boxTop + rowsH + 8, 164, footH);
                    textRenderer.drawText(0, labels[19] + " " + amounts[fadeLevel], screenWidth / 2, boxTop + rowsH + 8 + footH / 2, 40);
                }
                break;
            }

            case 6: { // stage number banner
                if (variant == 0) {
                    setColor2(0);
                    // The band grows 2 px per tick for the first 20 ticks, then keeps the height
                    // of one and a half lines.
                    int blockH = animFrame < 20 ? animFrame * 2 : textRenderer.lineHeight(0) + textRenderer.lineHeight(0) / 2;
                    fillRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    setClipRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    textRenderer.drawText(0, labels[23] + " " + (level + 1), screenWidth / 2, screenHeight / 2, 160);
                } else {
                    textRenderer.drawText(0, labels[23] + " " + (level + 1), screenWidth / 2, screenHeight / 2, 160);
                }
                break;
            }

            case 12: { // high-score table
                drawResultTable(dialogIndex);
                break;
            }
        }
    }

}
