import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

    public pzl midlet;
    public int score;

    public boolean redraw;


    public Image images[] = new Image[64];
    public int variant = -1; 
    public byte[] saveData;



    public boolean dirty = false;
     public int cellSize = 16;
    private boolean waiting = false;
    public boolean cheatsEnabled;
    private boolean active = true;

    
    /**
     * This is not a plain 1 << i table. Index 10 holds bit 16 and index 12 holds bit 10, so always
     * look keys up by index, never by shift.
     */
    public long bitMasks[] = {1, 1 << 1, 1 << 2, 1 << 3, 1 << 4, 1 << 5, 1 << 6, 1 << 7, 1 << 8, 1 << 9, 1 << 16, 1 << 11, 1 << 10, 1 << 12, 1 << 13, 1 << 14, 1 << 15, 1 << 17, 1 << 18, 1 << 19, 1 << 20, 1 << 21};
    public long currentKeyState[] = new long[2];
    public long frameTimes[] = new long[2];
    
    public Graphics graphics;
    public int screenWidth, screenHeight;

    public int cellKinds[][] = new int[2][128];
    public char grid[][] = new char[2][16 * 24];
    public char grid2[] = new char[16 * 24];
    public int level = 0;
    public int elapsed = 0;


    public int rowOffsets[];
    public int colLimits[];
    public int phase;

    public int enemyTable[][];
    public int itemTable[][];

    // Inserts the current result into the five-entry table of the given mode;
    // returns the rank it took, or -1 if it did not qualify.
    private int insertRecord(int type) {
        int base = 0;
        switch (type) {
            case 0:
                base = 5;
                break;
            case 2:
                base = 75;
                break;
            default:
                return -1;
        }
        int idx = 0;
        while (idx < 5) {
            // The score is read big-endian. Entries equal to the new score keep their rank, so a
            // tie goes below them.
            if (((saveData[base + idx * 4] << 24 & 0xFF000000) | (saveData[base + idx * 4 + 1] << 16 & 0xFF0000) | (saveData[base + idx * 4 + 2] << 8 & 0xFF00) | (saveData[base + idx * 4 + 3] & 0xFF)) >= cellKinds[0][10]) {
                idx++;
            } else {
                break;
            }
        }
        if (idx == 5) {
            return -1;
        }
                // Entries are shifted from the bottom up so none is overwritten before it is
                // copied. The old fifth entry is dropped.
                for (int i = 4; i >= idx; i--) {
                for (int j = 0; j < 4; j++) {
                    saveData[base + i * 4 + j] = saveData[base + (i - 1) * 4 + j];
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
                saveData[base + idx * 4 + 0] = (byte) (cellKinds[0][10] >> 24 & 0xFF);
            saveData[base + idx * 4 + 1] = (byte) (cellKinds[0][10] >> 16 & 0xFF);
            saveData[base + idx * 4 + 2] = (byte) (cellKinds[0][10] >> 8 & 0xFF);
            saveData[base + idx * 4 + 3] = (byte) (cellKinds[0][10] & 0xFF);
            saveData[base + 20 + idx * 4 + 0] = (byte) (cellKinds[0][20] >> 24 & 0xFF);
            saveData[base + 20 + idx * 4 + 1] = (byte) (cellKinds[0][20] >> 16 & 0xFF);
            saveData[base + 20 + idx * 4 + 2] = (byte) (cellKinds[0][20] >> 8 & 0xFF);
            saveData[base + 20 + idx * 4 + 3] = (byte) (cellKinds[0][20] & 0xFF);
            // Only the low 16 bits of these two values are kept.
            saveData[base + 20 + 20 + idx * 2 + 0] = (byte) (cellKinds[0][30] >> 8 & 0xFF);
            saveData[base + 20 + 20 + idx * 2 + 1] = (byte) (cellKinds[0][30] & 0xFF);
            saveData[base + 20 + 40 + idx * 2 + 0] = (byte) (cellKinds[0][14] >> 8 & 0xFF);
            saveData[base + 20 + 40 + idx * 2 + 1] = (byte) (cellKinds[0][14] & 0xFF);
            writeSaveData(saveData);
            return idx;
    }

    private void drawBorder(int x, int y, int w, int h) {
        int imgId = 12;
        if (variant == 0) {
            imgId = 9;
        }
        // The image is a 3 by 3 tile sheet. Each clip shows one tile, and the image offset picks
        // which tile falls inside it.
        int segW = images[imgId].getWidth() / 3;
        int segH = images[imgId].getHeight() / 3;
        // The height is rounded down to a multiple of 8, so 45 draws as 40.
        int snappedH = h / 8 * 8;
        for (int px = 0; px < w; px += segW) {
            setClipRect(x + px, y - segW, segW, segW);
            drawImageAt(images[imgId], x + px - segW, y - segW);
            setClipRect(x + px, y + snappedH, segW, segW);
            drawImageAt(images[imgId], x + px - segW, y + snappedH - segW * 2);
        }
        for (int py = 0; py < snappedH; py += segH) {
            setClipRect(x - segH, y + py, segH, segH);
            drawImageAt(images[imgId], x - segH, y + py - segH);
            setClipRect(x + w, y + py, segH, segH);
            drawImageAt(images[imgId], x + w - segW * 2, y + py - segH);
        }
        setClipRect(x - segW, y - segW, segW, segW);
        drawImageAt(images[imgId], x - segW, y - segW);
        setClipRect(x + w, y - segW, segW, segW);
        drawImageAt(images[imgId], x + w - segW * 2, y - segW);
        setClipRect(x - segW, y + snappedH, segW, segW);
        drawImageAt(images[imgId], x - segW, y + snappedH - segW * 2);
        setClipRect(x + w, y + snappedH, segW, segW);
        drawImageAt(images[imgId], x + w - segW * 2, y + snappedH - segW * 2);
        // The clip must be reset before the fill, or the fill would be cut to the last corner
        // tile.
        setClipRect(0, 0, screenWidth, screenHeight);
        setColor2(variant == 0 ? 4259840 : 16751686);
        fillRect(x, y, w, snappedH);
    }

    
    private void drawButton() {
        setColor2(variant == 0 ? 4259840 : 16751686);
        graphics.fillRoundRect(0, 0, screenWidth - 1, screenHeight - 1, 16, 16);
        setColor2(variant == 0 ? 15705344 : 16767113);
        graphics.drawRoundRect(0, 0, (screenWidth - 1) - 1, (screenHeight - 1) - 1 - 0, 16, 16);
    }

    /**
     * Slot 1 is the second player's input. It is cleared before each computer or state step, so
     * keys from the last frame never carry over.
     */
    private void resetHeldKeys() {
        currentKeyState[1] = 0L;
        frameTimes[1] = 0L;
        if (variant == 0) {
            chooseMove(grid[1], grid2, cellKinds[1]);
        } else {
            advanceState(grid[1], grid2, cellKinds[1]);
        }
    }

    // Stores, per column, the offset of the cell above the first filled one,
    // and the topmost filled offset with its column.
    private void findTopRow(char board[], int state[]) {
        // 16 * 24 lies past the board, so the first filled cell found always replaces it. The
        // strict > below keeps the leftmost column on ties.
        state[121] = 16 * 24;
        state[122] = 0;
        for (int col = 1; col < colLimits[phase] + 1; col++) {
            int offset;
            for (offset = 16 * rowOffsets[phase]; offset < 16 * 23; offset += 16) {
                if (board[col + offset] != 0) {
                    if (state[121] > offset) {
                        state[121] = offset;
                        state[122] = col;
                    }
                    break;
                }
            }
            // An empty column ends the scan at offset 16 * 23, so it stores row 22. A first filled
            // cell at row 10 (offset 160) stores 144, which is row 9.
            state[80 + col] = (char) (offset - 16);
        }
    }

    // Tries the piece in every column and rotation, marks the runs it would form
    // and keeps the best placements by cleared cells and by run length.
    private void evaluateRuns(char board[], char marks[], int state[]) {
        state[123] = 0;
        state[124] = 0;
        state[113] = 0;
        state[114] = 0;
        
        for (int col = 1; col < colLimits[phase] + 1; col++) {
            // If the landing offset is above the first playable row, the column is full and is
            // skipped.
            if (state[80 + col] < 16 * rowOffsets[phase]) {
                continue;
            }
            for (int rot = 0; rot < 3; rot++) {
                int cleared = 0;
                int runTotal = 0;
                board[col + state[80 + col]] = (char) state[32 + rot % 3];
                board[col + state[80 + col] - 16] = (char) state[32 + (rot + 1) % 3];
                board[col + state[80 + col] - 32] = (char) state[32 + (rot + 2) % 3];
                for (int cell = 0; cell < 3; cell++) {
                    boolean matched = false;
                    int pos = col + state[80 + col] - cell * 16;
                    char piece = board[pos];

                    int count = 1;
                    int start = pos;
                    for (int step = 1; step < 16 && piece == board[pos + step]; step++) {
                        count++;
                    }
                    for (int step = 1; step < 16 && piece == board[pos - step]; step++) {
                        count++;
                        start = pos - step;
                    }
                    // A lone cell adds count - 1 = 0, so runTotal rewards only neighbours of the
                    // same kind.
                    runTotal += count - 1;
                    if (count >= 3) {
                        cleared += count - 1;
                        matched = true;
                        for (int n = 0; n < count; n++) {
                            // Each rotation sets its own bit, so marks keeps a separate clear mask
                            // for rotations 0, 1 and 2.
                            marks[start + n] |= 1 << rot;
                        }
                    }

                    count = 1;
                    start = pos;
                    for (int step = 16; step < 16 * 17 && piece == board[pos + step]; step += 16) {
                        count++;
                    }
                    for (int step = 16; step < 16 * 17 && pos - step >= 16 * rowOffsets[phase] && piece == board[pos - step]; step += 16) {
                        count++;
                        start = pos - step;
                    }
                    runTotal += count - 1;
                    if (count >= 3) {
                        cleared += count - 1;
                        matched = true;
                        for (int n = 0; n < count; n++) {
                            marks[start + n * 16] |= 1 << rot;
                        }
                    }

                    count = 1;
                    start = pos;
                    for (int step = 17; step < 16 * 17 && piece == board[pos + step]; step += 17) {
                        count++;
                    }
                    for (int step = 17; step < 16 * 17 && pos - step >= 16 * rowOffsets[phase] && piece == board[pos - step]; step += 17) {
                        count++;
                        start = pos - step;
                    }
                    runTotal += count - 1;
                    if (count >= 3) {
                        cleared += count - 1;
                        matched = true;
                        for (int n = 0; n < count; n++) {
                            marks[start + n * 17] |= 1 << rot;
                        }
                    }

                    count = 1;
                    start = pos;
                    for (int step = 15; step < 16 * 17 && piece == board[pos + step]; step += 15) {
                        count++;
                    }
                    for (int step = 15; step < 16 * 17 && pos - step >= 16 * rowOffsets[phase] && piece == board[pos - step]; step += 15) {
                        count++;
                        start = pos - step;
                    }
                    runTotal += count - 1;
                    if (count >= 3) {
                        cleared += count - 1;
                        matched = true;
                        for (int n = 0; n < count; n++) {
                            marks[start + n * 15] |= 1 << rot;
                        }
                    }
                    if (matched) {
                        // The extra 1 counts the placed cell once, since every run above left it
                        // out. A cell in a horizontal run of 3 and a vertical run of 3 gives 2 + 2
                        // + 1 = 5 distinct cells.
                        cleared++;
                    }
                }

                // On equal totals, the column whose landing offset is larger wins, so the piece
                // lands lower.
                if (runTotal >= state[124] && (runTotal > state[124] || state[80 + state[116]] < state[80 + col])) {
                    state[124] = runTotal;
                    state[115] = rot;
                    state[116] = col;
                }
                if (cleared >= state[123] && (cleared > state[123] || state[80 + state[114]] < state[80 + col])) {
                    state[123] = cleared;
                    state[113] = rot;
                    state[114] = col;
                }
            }
            // Each rotation rewrites the same three cells, so clearing them once after the last
            // rotation puts the board back as it was.
            board[col + state[80 + col]] = 0;
            board[col + state[80 + col] - 16] = 0;
            board[col + state[80 + col] - 32] = 0;
        }

    }

    // Computer player: picks a target column and rotation, then feeds simulated key presses.
    private void chooseMove(char board[], char marks[], int state[]) {
        // state[112] is the step: 0 plans, 1 steers the piece, 2 falls back to the lowest landing
        // column, and 3 handles pieces with state[32] >= 7.
        switch (state[112]) {
            case 0:
                findTopRow(board, state);
                state[117] = enemyTable[level][0] + rowOffsets[phase];
                state[118] = enemyTable[level][1];
                state[119] = enemyTable[level][7];
                if (state[32] >= 7) {
                    state[112] = 3;
                    return;
                }
                evaluateRuns(board, marks, state);
                if (enemyTable[level][3] < elapsed / 3600) {
                    state[112] = 2;
                    return;
                }
                if (state[123] == 0 && state[124] == 0) {
                    state[112] = 2;
                    return;
                }
                switch (enemyTable[level][2]) {
                    case 0:
                    case 1:
                        // In modes 0 and 1 the move that clears most is preferred. The longest-run
                        // move is used only when nothing clears.
                        if (state[123] == 0) {
                            state[113] = state[115];
                            state[114] = state[116];
                        }
                        // A roll of randomInt(10) below enemyTable[level][6] discards the plan and
                        // takes the fallback.
                        if (randomInt(10) >= enemyTable[level][6]) {
                            state[112] = 1;
                            break;
                        }
                        state[112] = 2;
                        break;

                    default:
                        if (randomInt(10) >= enemyTable[level][6]) {
                            state[112] = 1;
                            state[113] = state[115];
                            state[114] = state[116];
                            break;
                        }
                        state[112] = 2;
                        break;
                }
                break;
            case 1:
                if (state[119] > 0) {
                    state[119] -= 3;
                    break;
                }
                if (state[118] > 0) {
                    state[118] -= 3;
                    break;
                }
                // The piece position is divided by 12 to get a column, then compared with the
                // target column.
                int column = state[2] / 12;
                if (column != state[114]) {
                    // Every press reloads the repeat delay. Keys are therefore sent no faster than
                    // the level allows, with 3 taken off per call.
                    state[118] = enemyTable[level][1];
                    if (column > state[114]) {
                        frameTimes[1] = bitMasks[14];
                    } else {
                        frameTimes[1] = bitMasks[15];
                    }
                } else if (state[113] != 0) {
                    state[118] = enemyTable[level][1];
                    state[113]--;
                    frameTimes[1] = bitMasks[10];
                } else if (state[117] <= state[3] / 12) {
                    frameTimes[1] = bitMasks[16];
                }
                // resetHeldKeys clears frameTimes[1] before every call, so no key is sent when no
                // branch above fires.
                currentKeyState[1] = frameTimes[1];
                break;

            case 2:
                for (int col = 1; col < colLimits[phase] + 1; col++) {
                    // state[123] and state[124] are reused here as column and offset scratch,
                    // which overwrites the evaluation results. The >= lets the rightmost of equal
                    // columns win.
                    if (state[80 + col] >= state[124]) {
                        state[123] = col;
                        state[124] = state[80 + col];
                    }
                }

                state[112] = 1;
                // A random count of rotate presses.
                state[113] = randomInt(10);
                state[114] = state[123];
                break;

            case 3:
                int bias = 0;
                // When the top filled row, counted from the first playable row, is under the item
                // threshold, the second weight set (bias 3) is used.
                if (itemTable[level][4] > state[121] / 16 - rowOffsets[phase]) {
                    bias = 3;
                }
                int choice = 0;
                // weighted random pick among three strategies, uniform if none is hit
                for (int total = 0; choice < 3 && randomInt(100) >= enemyTable[level][8 + choice + bias] + total; total += enemyTable[level][8 + choice + bias], choice++) {
                }
                if (choice == 3) {
                    choice = randomInt(3);
                }
                switch (choice) {
                    case 0:
                        state[113] = 1;
                        state[114] = state[2] / 12;
                        for (int col = 1; col < colLimits[phase] + 1; col++) {
                            if (state[80 + col] >= state[124]) {
                                state[123] = col;
                                state[124] = state[80 + col];
                            }
                        }
                        state[114] = state[123];
                        break;

                    case 1:
                        state[113] = 0;
                        state[114] = state[2] / 12;
                        break;

                    case 2:
                        state[113] = 2;
                        state[114] = state[2] / 12;
                        break;
                }
                state[112] = 1;
                break;
            default:
                break;
        }
    }



}
