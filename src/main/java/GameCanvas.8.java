import javax.microedition.lcdui.Canvas;

public final class GameCanvas extends Canvas implements Runnable
{
    public pzl midlet;
    public int score;
    public boolean dirty = false;

    /**
     * The values are not in ascending order: index 10 holds 0x10000, and indices 11 and 12 hold
     * 0x800 and 0x400. advanceState reads indices 10, 14, 15 and 16, so reordering the array
     * changes which key it presses.
     */
    public long[] bitMasks = {0x1L, 0x2L, 0x4L, 0x8L,
            0x10L, 0x20L, 0x40L, 0x80L, 0x100L, 0x200L,
            0x10000L, 0x800L, 0x400L, 0x1000L,
            0x2000L, 0x4000L, 0x8000L, 0x20000L,
            0x40000L, 0x80000L, 0x100000L, 0x200000L};

    public long[] currentKeyState = new long[2];
    public long[] frameTimes = new long[2];

    public int level = 0;
    public int elapsed = 0;

    public int[] rowOffsets;
    public int[] colLimits;
    public int phase;
    public int[] groupCells;
    public int[][] itemTable;

    /**
     * Tries the current pair (colours in state[32] and state[33]) in every allowed column and
     * rotation. It places the pair on the grid, measures the groups it forms, then removes it
     * again. state[80 + col] is the grid index of the landing cell in that column, so /16 gives
     * the row. Results go to slots 113–127.
     */
    private void evaluateMoves(char[] grid, char[] visited, int[] state, int flags)
    {
        boolean doubleFlip = (flags & 1) != 0;
        boolean forbidMirror = (flags & 2) != 0;
        boolean reverseScan = (flags & 0x20) != 0;
        boolean prioritySame = (flags & 0x80) != 0;

        state[123] = 0;
        state[124] = 0;
        state[125] = 0;
        state[93] = 0;

        // Clears the marks from the top row in use down to index 368, which is 23 rows of 16.
        for (int i = rowOffsets[phase] * 16; i < 368; i++)
            visited[i] = 0;
        state[113] = 0;

        int col, step, limit;
        if (reverseScan)
        {
            col = colLimits[phase];
            step = -1;
            limit = 0;
        }
        else
        {
            col = 1;
            step = 1;
            limit = colLimits[phase] + 1;
        }
        int col3 = step;
        int col1 = col;
        // Seeded with the first column scanned, so the height comparison at 175 always reads a
        // real column, even before any move has been recorded.
        state[114] = col1;

        int dir;
        int groupA;
        int c, d = 0;
        int total;
        int same, diff;

        for (; col1 != limit; col1 += col3)
        {
            if ((!doubleFlip || col1 > 4)
                    && ((flags & 0x200) == 0 || col1 > 5)
                    && (!prioritySame || col1 < 5)
                    && ((flags & 0x10) == 0 || col1 < 3)
                    && ((flags & 0x100) == 0 || col1 < 2)
                    && ((flags & 0x40) == 0 || col1 > 2 && col1 < 5)
                    && (!prioritySame || col1 > 1 && col1 < 6)
                    && state[col1 + 80] > 16 * rowOffsets[phase])
            {

                for (dir = 0; dir < 4; dir++)
                {
                    // Rotation 1 uses the column to the right and rotation 3 the column to the
                    // left. These tests keep that neighbour inside columns 1..colLimits[phase].
                    if ((!forbidMirror || dir == 0)
                            && (dir != 1 || col1 < colLimits[phase])
                            && (dir != 3 || col1 > 1))
                    {
                        // Place the pair on trial at this column and rotation.
                        switch (dir)
                        {
                            case 0:
                                // Rotations 0 and 2 stack the pair in one column, using the
                                // landing cell and the cell 16 above it. Rotations 1 and 3 put the
                                // partner into the neighbour column's own landing cell, so the two
                                // pieces can sit at different heights.
                                grid[col1 + state[80 + col1] - 16] = (char) state[33];
                                grid[col1 + state[80 + col1]] = (char) state[32];
                                groupCells[0] = col1 + state[80 + col1] - 16;
                                break;
                            case 1:
                                grid[col1 + 1 + state[80 + col1 + 1]] = (char) state[33];
                                grid[col1 + state[80 + col1]] = (char) state[32];
                                groupCells[0] = col1 + 1 + state[80 + col1 + 1];
                                break;
                            case 2:
                                grid[col1 + state[80 + col1] - 16] = (char) state[32];
                                grid[col1 + state[80 + col1]] = (char) state[33];
                                groupCells[0] = col1 + state[80 + col1] - 16;
                                break;
                            case 3:
                                grid[col1 - 1 + state[80 + col1 - 1]] = (char) state[33];
                                grid[col1 + state[80 + col1]] = (char) state[32];
                                groupCells[0] = col1 - 1 + state[80 + col1 - 1];
                                break;
                        }

                        // Sizes of the groups joined by each of the two placed pieces.
                        int n1 = floodGroup(groupCells[0], grid, visited, 1);
                        // floodGroup continues filling groupCells from the index it is given and
                        // returns the end index. The caller stores each start cell first, which is
                        // why n2 is the returned value minus n1.
                        groupCells[n1] = col1 + state[80 + col1];
                        int n2 = floodGroup(col1 + state[80 + col1], grid, visited, n1 + 1) - n1;

                        // Removes this trial's marks so the next column or rotation floods from a
                        // clean state.
                        for (c = 0; c < n1 + n2; c++)
                            visited[groupCells[c]] = 0;

                        total = n1 + n2;
                        // Neither group reaches 4 cells. The largest combined size is kept in 124,
                        // with its column and rotation in 116 and 115. Equal sizes can still win
                        // on colour/rotation parity or on a landing cell that is not higher.
                        if (n1 < 4 && n2 < 4)
                        {
                            if (total >= state[124]
                                    && (total > state[124]
                                    || state[33] != state[32] && (state[115] & 1) == 0 && (dir & 1) == 1
                                    || state[33] == state[32] && (state[115] & 1) == 1 && (dir & 1) == 0
                                    || state[80 + state[116]] <= state[col1 + 80]))
                            {
                                state[124] = total;
                                state[116] = col1;
                                state[115] = dir;
                            }
                        }
                        else
                        {
                            c = same = diff = 0;
                            if (n1 >= 4)
                            {
                                same = n1;
                                for (groupA = 0; groupA < n1; groupA++)
                                {
                                    // Counts grid cells holding value 6 that border a group of 4
                                    // or more, once per side. A single such cell touching two
                                    // group cells therefore counts twice.
                                    if (grid[groupCells[groupA] - 1] == 6) c++;
                                    if (grid[groupCells[groupA] + 1] == 6) c++;
                                    if (grid[16 + groupCells[groupA]] == 6) c++;
                                    if (grid[groupCells[groupA] - 16] == 6) c++;
                                }
                            }
                            else
                            {
                                diff = n1;
                            }

                            if (n2 >= 4)
                            {
                                same += n2;
                                for (groupA = n1; groupA < n1 + n2; groupA++)
                                {
                                    if (grid[groupCells[groupA] - 1] == 6) c++;
                                    if (grid[groupCells[groupA] + 1] == 6) c++;
                                    if (grid[16 + groupCells[groupA]] == 6) c++;
                                    if (grid[groupCells[groupA] - 16] == 6) c++;
                                }
                            }
                            else
                            {
                                diff += n2;
                            }

                            // The most such contacts so far, with the column and rotation that
                            // produced them, go to 125, 126 and 127.
                            if (state[125] < c)
                            {
                                state[125] = c;
                                state[126] = col1;
                                state[127] = dir;
                            }

                            // state[123] holds the cells in groups of 4 or more, and d holds the
                            // cells in smaller groups for the current best.
                            if (same > state[123]
                                    || state[80 + state[114]] / 16 <= state[col1 + 80] / 16)
                            {
                                state[123] = same;
                                state[114] = col1;
                                state[113] = dir;
                                d = diff;
                            }
                            else if (same == state[123] && diff > d)
                            {
                                d = diff;
                                state[123] = same;
                                state[114] = col1;
                                state[113] = dir;
                            }
                        }

                        // Take the trial pieces off the grid again.
                        switch (dir)
                        {
                            case 0:
                            case 2:
                                grid[col1 + state[80 + col1] - 16] = 0;
                                break;
                            case 1:
                                grid[col1 + 1 + state[80 + col1 + 1]] = 0;
                                break;
                            case 3:
                                grid[col1 - 1 + state[80 + col1 - 1]] = 0;
                                break;
                        }

                        // The second piece always sits in col1's own landing cell, so this one
                        // line clears it for every rotation.
                        grid[col1 + state[80 + col1]] = 0;
                    }
                }
            }
        }
    }

    /**
     * Scores each column and rotation by how many cells of the same colour already lie directly
     * below where each piece lands, up to 3 per piece. The best run goes to 123, with the column
     * in 114 and the rotation in 113. The flag bits restrict columns in the same way as
     * evaluateMoves.
     */
    private void scoreDirections(char[] grid, int[] directive, int directionFlag)
    {
        boolean doubleFlip = (directionFlag & 1) != 0;
        boolean noEdge = (directionFlag & 0x40) != 0;
        boolean disable3 = (directionFlag & 0x10) != 0;
        boolean disable2 = (directionFlag & 0x80) != 0;
        boolean reverseScan = (directionFlag & 0x20) != 0;

        int col, step, limit;
        if (reverseScan)
        {
            col = colLimits[phase];
            step = -1;
            limit = 0;
        }
        else
        {
            col = 1;
            step = 1;
            limit = colLimits[phase] + 1;
        }

        int col3 = step;
        directive[123] = 0;
        directive[113] = 0;
        directive[114] = col;

        int dir, dir2, d, run;
        for (; col != limit; col += col3)
        {
            if ((!doubleFlip || col > 4)
                    && (!disable2 || col < 5)
                    && (!disable3 || col < 3)
                    && (!noEdge || col > 2 && col < 5)
                    && (!disable2 || col > 1 && col < 6)
                    && directive[col + 80] > 16 * rowOffsets[phase])
            {
                for (dir2 = 0; dir2 < 4; dir2++)
                {
                    // Rotations are tried in the order 3, 0, 1, 2.
                    if ((dir = dir2 + 3 & 3) != 1 || col < colLimits[phase])
                    {
                        if (dir != 3 || col > 1)
                        {
                            run = 0;

                            // Count matching cells stacked below the landing cell.
                            for (d = 1; d < 4 &&
                                    grid[col + directive[col + 80] + 16 * d] == (char) directive[32]; d++)
                            {
                                run++;
                            }

                            if (dir == 1)
                            {
                                for (d = 1; d < 4 &&
                                        grid[col + 1 + directive[col + 1 + 80] + 16 * d] == (char) directive[33]; d++)
                                {
                                    run++;
                                }
                            }
                            else if (dir == 3)
                            {
                                for (d = 1; d < 4 &&
                                        grid[col - 1 + directive[col - 1 + 80] + 16 * d] == (char) directive[33]; d++)
                                {
                                    run++;
                                }
                            }
                            else if (directive[32] == directive[33])
                            {
                                run++;
                            }

                            // Equal runs move to a column whose landing row is lower. A strictly
                            // longer run always wins.
                            if (run >= directive[123]
                                    && (directive[80 + directive[114]] / 16 < directive[col + 80] / 16
                                    || run > directive[123]))
                            {
                                directive[123] = run;
                                directive[114] = col;
                                directive[113] = dir;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * directive[112] is the AI state. State 0 chooses a move, states 2, 3 and 9 fall back to a
     * column choice without scoring, and state 1 plays the chosen move out one key at a time.
     */
    private void advanceState(char[] grid, char[] flag, int[] directive)
    {
        int rule = 0;

        switch (directive[112])
        {
            case 0:
                findTopRow(grid, directive);
                // 117 is the row to push down to, 118 the delay reloaded between keys, and 119 the
                // delay before the first key.
                directive[117] = itemTable[level][0] + rowOffsets[phase];
                directive[118] = itemTable[level][1];
                directive[119] = itemTable[level][7];
                directive[123] = 0;
                directive[124] = 0;
                directive[114] = 0;

                if (itemTable[level][2] == 9)
                {
                    directive[112] = 2;
                }
                else if (itemTable[level][3] < elapsed / 3600)
                {
                    directive[112] = 3;
                }
                else
                {
                    switch (itemTable[level][2])
                    {
                        case 0:
                            int c = 0;
                            int col;
                            for (col = 1; col < 7; col++)
                                if (directive[80 + col] <= 16 * (rowOffsets[phase] + 8))
                                    c++;

                            // Compares column 3's landing row, relative to the top row in use,
                            // against itemTable[level][4]. When that threshold is larger, c = 10
                            // forces the first branch.
                            if (itemTable[level][4] > directive[83] / 16 - rowOffsets[phase])
                                c = 10;

                            if (c >= 2)
                                evaluateMoves(grid, flag, directive, 0);
                            else
                            {
                                rule = 1;
                                evaluateMoves(grid, flag, directive, 1);
                            }
                            break;
                        case 6:
                            c = 0;

                            if (itemTable[level][4] > directive[83] / 16 - rowOffsets[phase])
                                c = 10;

                            if (c >= 2)
                            {
                                evaluateMoves(grid, flag, directive, 0);
                                rule = 0;
                            }
                            else
                            {
                                rule = 9;
                                evaluateMoves(grid, flag, directive, 0);
                            }
                            break;
                        case 4:
                            if (itemTable[level][4] > directive[83] / 16 - rowOffsets[phase])
                            {
                                evaluateMoves(grid, flag, directive, 0);
                                rule = 1;
                            }
                            else
                            {
                                evaluateMoves(grid, flag, directive, 128);
                                if (directive[123] >= 5)
                                {
                                    directive[112] = 1;
                                    rule = 1;
                                }
                                else
                                {
                                    scoreDirections(grid, directive, 0);
                                    rule = 8;
                                }
                            }
                            break;
                        case 8:
                        {
                            if (directive[81] / 16 <= rowOffsets[phase] - 1
                                    || directive[82] / 16 <= rowOffsets[phase] - 3)
                            {
                                if (directive[86] / 16 <= rowOffsets[phase] - 1
                                        || directive[85] / 16 <= rowOffsets[phase] - 3)
                                    evaluateMoves(grid, flag, directive, 0);
                                else
                                {
                                    rule = 1;
                                    evaluateMoves(grid, flag, directive, 544);
                                }
                            }
                            else
                            {
                                rule = 1;
                                evaluateMoves(grid, flag, directive, 256);
                            }
                        }
                        break;
                        case 5:
                            if (directive[32] == 2 || directive[33] == 2)
                                evaluateMoves(grid, flag, directive, 16);
                            else
                                evaluateMoves(grid, flag, directive, 1);
                            break;
                        case 2:
                            c = 0;
                            if (itemTable[level][4] > directive[83] / 16 - rowOffsets[phase])
                                c = 10;

                            if (c >= 2)
                            {
                                evaluateMoves(grid, flag, directive, 32);
                            }
                            else
                            {
                                rule = 1;
                                evaluateMoves(grid, flag, directive, 128);
                            }
                            break;
                        case 3:
                            c = 0;
                            if (itemTable[level][4] > directive[83] / 16 - rowOffsets[phase])
                                c = 10;
                            if (c >= 2)
                            {
                                evaluateMoves(grid, flag, directive, 32);
                            }
                            else
                            {
                                rule = 1;
                                evaluateMoves(grid, flag, directive, 32);
                            }
                            break;
                        case 1:
                            c = 0;

                            for (col = 1; col < 7; col++)
                                if (directive[80 + col] <= 16 * (rowOffsets[phase] + 4))
                                    c++;

                            if (itemTable[level][4] > directive[83] / 16 - rowOffsets[phase])
                                c = 10;

                            if (c >= 2)
                                evaluateMoves(grid, flag, directive, 32);
                            else
                            {
                                rule = 1;
                                evaluateMoves(grid, flag, directive, 1);
                                if (directive[123] >= 5)
                                    directive[112] = 1;
                                else
                                {
                                    rule = 8;
                                    scoreDirections(grid, directive, 0);
                                }
                            }
                            break;
                        case 7:
                            if (directive[32] == 1 || directive[33] == 1)
                                evaluateMoves(grid, flag, directive, 16);
                            else
                                evaluateMoves(grid, flag, directive, 1);
                            break;
                    }

                    // Turns the scores into a target. rule 0 prefers contacts with value 6, then
                    // any clearing group, then the largest small group, and otherwise goes to
                    // state 2. rule 1 does the same but needs at least 5 cleared cells before
                    // taking the second option. Any other rule, such as 9, becomes the next state
                    // unless 5 or more cells clear.
                    if (rule == 2)
                    {
                        if (directive[123] > 0)
                            directive[112] = 1;
                        else if (directive[124] > 0)
                        {
                            directive[114] = directive[116];
                            directive[113] = directive[115];
                            directive[112] = 1;
                        }
                        else
                            directive[112] = 9;
                    }
                    else if (rule == 0)
                    {
                        if (directive[125] > 0)
                        {
                            directive[114] = directive[126];
                            directive[113] = directive[127];
                            directive[112] = 1;
                        }
                        else if (directive[123] > 0)
                        {
                            directive[112] = 1;
                        }
                        else if (directive[124] > 0)
                        {
                            directive[114] = directive[116];
                            directive[113] = directive[115];
                            directive[112] = 1;
                        }
                        else
                            directive[112] = 2;
                    }
                    else if (rule == 1)
                    {
                        if (directive[125] > 0)
                        {
                            directive[114] = directive[126];
                            directive[113] = directive[127];
                            directive[112] = 1;
                        }
                        else if (directive[123] >= 5)
                        {
                            directive[112] = 1;
                        }
                        else if (directive[124] >= 1)
                        {
                            directive[114] = directive[116];
                            directive[113] = directive[115];
                            directive[112] = 1;
                        }
                        else if (directive[123] > 0)
                        {
                            directive[112] = 1;
                        }
                        else if (directive[124] > 0)
                        {
                            directive[114] = directive[116];
                            directive[113] = directive[115];
                            directive[112] = 1;
                        }
                        else
                            directive[112] = 2;
                    }
                    else if (rule == 8)
                        directive[112] = 1;
                    else if (directive[123] >= 5)
                        directive[112] = 1;
                    else
                        directive[112] = rule;
                }
                break;
            case 9:
                // Picks the column with the greatest landing index, which is the deepest landing
                // cell. The scan runs right to left with a strict test, so ties keep the rightmost
                // column. Column 6 is the default when nothing exceeds directive[124].
                directive[114] = 6;
                int mostWall = colLimits[phase];
                for (int col = mostWall; col >= 1; col--)
                    if (directive[col + 80] > directive[124])
                    {
                        directive[114] = col;
                        directive[124] = directive[col + 80];
                    }
                directive[112] = 1;
                directive[113] = 0;
                break;
            case 2:
            case 3:
                // The two scans differ only in direction, so a tie goes to the rightmost column in
                // one branch and to the leftmost in the other.
                if (randomInt(5) >= 2)
                {
                    directive[114] = 6;
                    mostWall = colLimits[phase];
                    for (int col = mostWall; col >= 1; col--)
                        if (directive[col + 80] > directive[124])
                        {
                            directive[114] = col;
                            directive[124] = directive[col + 80];
                        }
                }
                else
                {
                    directive[114] = 1;
                    mostWall = colLimits[phase] + 1;
                    for (int col = 1; col < mostWall; col++)
                        if (directive[col + 80] > directive[124])
                        {
                            directive[114] = col;
                            directive[124] = directive[col + 80];
                        }
                }
                directive[112] = 1;
                if (directive[112] == 3)
                    directive[113] = randomInt(10);
                else
                    directive[113] = 0;
                break;
            case 1:
                // Delays count down by 3 per call. For example, 119 = 7 takes three calls (7, 4,
                // 1, then -2) before 118 starts counting.
                if (directive[119] > 0)
                {
                    directive[119] -= 3;
                }
                else if (directive[118] > 0)
                {
                    directive[118] -= 3;
                }
                else
                {
                    // Issues one key per expiry, in this order: remaining rotations from 113, then
                    // horizontal moves until directive[2] / 12 equals the target column, then a
                    // press while the target row 117 is not below directive[3] / 12.
                    if (directive[113] != 0)
                    {
                        directive[118] = itemTable[level][1];
                        directive[113]--;
                        frameTimes[1] = bitMasks[10];
                    }
                    else if (directive[2] / 12 != directive[114])
                    {
                        directive[118] = itemTable[level][1];
                        if (directive[2] / 12 > directive[114])
                            frameTimes[1] = bitMasks[14];
                        else
                            frameTimes[1] = bitMasks[15];
                    }
                    else if (directive[117] <= directive[3] / 12)
                    {
                        frameTimes[1] = bitMasks[16];
                    }
                    // When none of the branches above sets a key, frameTimes[1] keeps its earlier
                    // value and that key is stored again.
                    currentKeyState[1] = frameTimes[1];
                }
                break;
        }
    }
}
