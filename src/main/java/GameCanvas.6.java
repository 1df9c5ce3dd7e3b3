import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends Canvas implements Runnable {

	public static final int BOARD_COLS = 16;

	public pzl midlet;

	public int state;

	public int animFrame;

	public Image[] images = new Image[64];

	public int variant = -1;

	// Timer cost per chain ([0]) and per cleared gem ([1]).
	public int[] levelDelays = {40, 20, 0};

	public int gameMode = 1;

	public int[][] cellKinds = new int[2][128];

	/**
	 * Boards are 24 rows of 16 cells, indexed col + row*16. Scans stop at 368, before the last
	 * row.
	 */
	public char[][] grid = new char[2][384];
	public char[][] shiftX = new char[2][384];

	public int[][] particles = new int[2][384];
	public char[] grid2 = new char[384];

	// Per layout: visible column count, first visible row, visible row count.
	public int[] colLimits;
	public int[] rowOffsets;

	public int[] rowCounts;

	// Index of the current layout.
	public int phase;

	public int[][][] levelLayouts;

	public Image[] gemImages;

	public int[] groupCells;

	private void drawBoard(int sel, int alpha, boolean clip) {
		int cly;
		int clx;
		if (clip) {
			cly = 0;
			clx = 0;
			// The offscreen image gets the background shifted so the layout origin lands at 0,0,
			// and cells are then drawn from 0,0.
			setGraphics(images[1 + sel].getGraphics(), 0, 0);
			drawImageAt(images[0], -levelLayouts[sel][phase][0], -levelLayouts[sel][phase][1]);
		}
		else {
			clx = levelLayouts[sel][phase][0];
			cly = levelLayouts[sel][phase][1];
		}
		int ox = clx;
		int idx;
		if (alpha == 0) {
			for (int x = 1; x < 7; ++x) {
				int y = cly;
				for (int l = 0; l < rowCounts[phase]; ++l) {
					if (grid[sel][x + (l + rowOffsets[phase]) * BOARD_COLS] != 0) {
						if (grid[sel][x + l] >= 7 && (grid[sel][x + l] <= 10)) {
							setClipRect(ox, y + particles[sel][x + (l + rowOffsets[phase]) * BOARD_COLS], 12
									, 12);
							// Kinds 7 to 10 are 4-frame strips of 12-pixel frames stepped every 3
							// ticks. animFrame 7 shows frame 2, 24 pixels left.
							drawImageAt(gemImages[(grid[sel][x + (l + rowOffsets[phase]) * BOARD_COLS] - 1)]
									, ox - animFrame / 3 % 4 * 12, y + particles[sel][x + (l
									+ rowOffsets[phase]) * BOARD_COLS]);
						}
						else {
							setClipRect(ox, y + particles[sel][x + (l + rowOffsets[phase]) * BOARD_COLS], 12, 12);
							drawImageAt(gemImages[(grid[sel][x + (l + rowOffsets[phase]) * BOARD_COLS] - 1)], ox, y
									+ particles[sel][x + (l + rowOffsets[phase]) * BOARD_COLS]);
						}
					}
					y += 12;
				}
				ox += 12;
			}
		}
		else {
			boolean fade = true;
			if (cellKinds[sel][0] == 48 || cellKinds[sel][0] == 69 || cellKinds[sel][0] == 49) {
				fade = false;
			}
			for (int x = 1; x < colLimits[phase] + 1; ++x) {
				int y = cly;
				idx = x + rowOffsets[phase] * BOARD_COLS;
				for (int l = 0; l < rowCounts[phase]; ++l) {
					if ((grid[sel][idx]) != 0) {
						int dy = particles[sel][idx] * 12 / 12;
						setClipRect(ox, y + dy, 12, 12);
						if (particles[sel][idx] != 0 && fade) {
							if (particles[sel][idx] >= 0) {
								// Slices a gem for a positive offset p. With p=3, h=3 and the loop
								// draws three 3-pixel strips clipped at y+9, y+6 and y+3, with the
								// image moved down 0, 1 and 2 pixels. p is never 0 here, so the
								// division is defined.
								int h = 12 / particles[sel][idx] - 1;
								int r = 12 - h;
								int m = 0;
								for (int k = 0; k < particles[sel][idx]; ++k) {
									setClipRect(ox, y + r, 12, h);
									drawImageAt(gemImages[(grid[sel][idx] - 1)], ox, y + m);
									r -= h;
									m++;
								}
							}
							else {
								drawImageAt(gemImages[(grid[sel][idx] - 1)], ox, y + dy);
							}
						}
						else {
							if (fade) {
								drawImageAt(gemImages[(grid[sel][idx] - 1)], ox - shiftX[sel][idx] * 12, y + dy);
							}
							else {
								setClipRect(ox, y, 12, 12);
								drawImageAt(gemImages[(grid[sel][idx] - 1)], ox - shiftX[sel][idx] * 12, y);
							}
						}
					}
					y += 12;
					idx += BOARD_COLS;
				}
				ox += 12;
			}
		}
		if (clip) {
			restoreGraphics();
		}
	}

	private boolean isBlocked(int board, int[] g) {
		int c = g[2] / 12;
		// r is the row just below the cell at g[3]. In the vertical orientation (g[7] == 2), the
		// row below that is checked, and row 23 or lower counts as floor.
		int r = g[3] / 12 + 1;
		if (g[15] == 0) {
			if (grid[board][r * BOARD_COLS + c] != 0) {
				return true;
			}
		}
		else {
			if (g[7] == 2) {
				if (r >= 23) {
					return true;
				}
				if (grid[board][r * BOARD_COLS + c + BOARD_COLS] != 0) {
					return true;
				}
			}
			else {
				if (grid[board][r * BOARD_COLS + c] != 0) {
					return true;
				}
				if (g[7] == 1 && grid[board][r * BOARD_COLS + c + 1] != 0) {
					return true;
				}
				if (g[7] == 3 && grid[board][r * BOARD_COLS + c - 1] != 0) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isBlockedAt(int board, int[] p, int side) {
		int c = p[2] / 12 + side;
		// Rounds up, so a cell partly into the next row tests that row. For example, p[3]=13 gives
		// row 2.
		int r = (p[3] + 12 - 1) / 12;
		if (grid[board][r * BOARD_COLS + c] != 0) {
			return true;
		}
		return false;
	}

	private boolean clearMatches(int board, int[] g, char[] cells, char[] log, char[] anim) {
		boolean any = false;
		boolean bombHit = false;
		g[11] = 0;
		if (g[15] == 0) {
			for (int i = rowOffsets[phase] * BOARD_COLS; i < 368; ++i) {
				grid2[i] = 0;
			}
			g[1] &= ~0x100;
			g[1] &= ~0x4000;
			if (g[13] == 0) {
				if (gameMode == 2) {
					int fi = g[2] / 12 + g[3]
					/ 12 * BOARD_COLS;
					if (g[32] == 8) {
						g[1] |= 0x100;
						g[1] |= 0x400;
						any = true;
						grid2[fi - BOARD_COLS * 2] = (char) 0xFF;
						grid2[fi - BOARD_COLS] = (char) 0xFF;
						grid2[fi] = (char) 0xFF;
						g[1] |= 0x4000;
						g[73] = 0;
						int drop = 0;
						// Row 22 (353 = 22*16+1) and up to two rows above it are cleared whole
						// while their column 1 holds kind 11. g[73] counts these rows.
						while (drop < 3 && cells[353 - drop * BOARD_COLS] == 11) {
							for (int cc = 1; cc < 7; ++cc) {
								grid2[cc + 352 - drop * BOARD_COLS] = (char) 0xFF;
							}
							g[1] |= 0x80;
							g[73]++;
							drop++;
						}
						// When no such row exists, every filled cell of the bottom row is cleared
						// instead.
						if (drop == 0) {
							for (int cc = 1; cc < colLimits[phase] + 1; ++cc) {
								if ((cells[cc + 352]) != 0) {
									grid2[cc + 352] = (char) 0xFF;
								}
							}
						}
					}
					else if (g[32] == 9) {
						g[1] |= 0x100;
						g[1] |= 0x400;
						any = true;
						grid2[fi - BOARD_COLS * 2] = (char) 0xFF;
						grid2[fi - BOARD_COLS] = (char) 0xFF;
						grid2[fi] = (char) 0xFF;
						g[1] |= 0x80;
						g[73] = 2;
					}
					else if (g[32] == 10) {
						// Clears every cell of the colour below the landing cell.
						int bot = cells[fi + BOARD_COLS];
						any = true;
						g[1] |= 0x100;
						g[1] |= 0x400;
						// Anything other than kinds 1 to 6 under the piece counts as a bomb hit.
						if (bot != 0xFF && bot <= 6) {
							for (int idx = rowOffsets[phase] * BOARD_COLS; idx < 368; ++idx) {
								if ((cells[idx]) == bot) {
									grid2[idx] = (char) 0xFF;
								}
							}
						}
						else {
							bombHit = true;
							g[10] += 10000;
						}
						grid2[fi - BOARD_COLS * 2] = (char) 0xFF;
						grid2[fi - BOARD_COLS] = (char) 0xFF;
						grid2[fi] = (char) 0xFF;
					}
					if (any) {
						// Cells above the visible area are cleared at once.
						if (fi < rowOffsets[phase] * BOARD_COLS) {
							cells[fi] = 0;
							grid2[fi] = 0;
						}
						if (fi - BOARD_COLS * 2 < rowOffsets[phase] * BOARD_COLS) {
							cells[fi - BOARD_COLS * 2] = 0;
							grid2[fi - BOARD_COLS * 2] = 0;
						}
						if (fi - BOARD_COLS < rowOffsets[phase] * BOARD_COLS) {
							cells[fi - BOARD_COLS] = 0;
							grid2[fi - BOARD_COLS] = 0;
						}
					}
				}
				else {
					for (int i = rowOffsets[phase] * BOARD_COLS; i < 368; ++i) {
						if ((cells[i]) == 7) {
							int col = cells[i + BOARD_COLS];
							grid2[i] = (char) 0xFF;
							any = true;
							// Wipes the whole colour found under this cell.
							if (col == 127 || col == 7) {
								if (col == 127) {
									g[11] += 10000;
								}
							}
							else {
								for (int idx = rowOffsets[phase] * BOARD_COLS; idx < 368; ++idx) {
									if ((cells[idx]) == col) {
										grid2[idx] = (char) 0xFF;
									}
								}
							}
						}
					}
				}
			}
			// Bit 0x80 marks a cell for removal; the low bits mark the directions already matched.
			for (int i = rowOffsets[phase] * BOARD_COLS; i < 368; ++i) {
				// Only kinds 1 to 7 take part in line matches.
				if (cells[i] < 1 || (cells[i] > 7)) {
					continue;
				}
				int c = (cells[i]);
				// Horizontal.
				if ((grid2[i] & 1) == 0) {
					if (c == cells[i + 1] && c == cells[i + 2]) {
						any = true;
						grid2[i] |= 0x01 | 0x80;
						int k = 1;
						while (k < 8 && c == cells[i + k]) {
							grid2[i + k] |= 0x01 | 0x80;
							k++;
						}
					}
				}
				// Vertical.
				if ((grid2[i] & 2) == 0) {
					// The offsets step one row down (16), down-right (17) and down-left (15). A
					// run needs three cells and is capped at 17 steps.
					if (c == cells[i + 16] && c == cells[i + 32]) {
						any = true;
						grid2[i] |= 0x02 | 0x80;
						int k = 16;
						while (k < 16 * 17 && c == cells[i + k]) {
							grid2[i + k] |= 0x02 | 0x80;
							k += 16;
						}
					}
				}
				// Diagonal ( \ ).
				if ((grid2[i] & 4) == 0) {
					if (c == cells[i + 17] && c == cells[i + 34]) {
						any = true;
						grid2[i] |= 0x04 | 0x80;
						int k = 17;
						while (k < 16 * 17 && c == cells[i + k]) {
							grid2[i + k] |= 0x04 | 0x80;
							k += 17;
						}
					}
				}
				// Diagonal ( / ).
				if ((grid2[i] & 8) == 0) {
					if (c == cells[i + 15] && c == cells[i + 30]) {
						any = true;
						grid2[i] |= 0x08 | 0x80;
						int k = 15;
						while (k < 16 * 17 && c == cells[i + k]) {
							grid2[i + k] |= 0x08 | 0x80;
							k += 15;
						}
					}
				}
			}
		}
		else {
			// Flood fill: connected groups of four or more same-colour cells are cleared.
			for (int i = rowOffsets[phase] * BOARD_COLS; i < 368; ++i) {
				grid2[i] = 0;
				anim[i] = 0;
			}
			for (int i = rowOffsets[phase] * BOARD_COLS; i < 368; ++i) {
				// Only kinds 1 to 5 form groups. A nonzero mark means the cell is already in a
				// group.
				if ((cells[i]) < 1 || (cells[i] > 5)) {
					continue;
				}
				if (grid2[i] != 0) {
					continue;
				}
				groupCells[0] = i;
				int k = 1;
				// Groups of four or more entries get 0xFF, which includes the 0x80 removal bit.
				// Smaller groups get 0x7f, which skips them in later starts but leaves them on the
				// board. anim keeps the link bits from before they are overwritten.
				if ((k = floodGroup(i, cells, grid2, k)) >= 4) {
					for (int cc = 0; cc < k; ++cc) {
						anim[groupCells[cc]] = grid2[groupCells[cc]];
						grid2[groupCells[cc]] = (char) 0xFF;
					}
					any = true;
				}
				else {
					for (int cc = 0; cc < k; ++cc) {
						anim[groupCells[cc]] = grid2[groupCells[cc]];
						grid2[groupCells[cc]] = 0x7f;
					}
				}
			}
		}
		if (any) {
			// Count the chain, log the cleared cells and update the score.
			g[13]++;
			g[22] = 0;
			if (g[30] < g[13]) {
				g[30] = g[13];
			}
			if (variant == 0) {
				for (int i = rowOffsets[phase] * BOARD_COLS; i < 368; ++i) {
					if ((grid2[i] & 0x80) == 128) {
						log[g[22] * 2] = cells[i];
						log[g[22] * 2 + 1] = (char) (i - rowOffsets[phase] * BOARD_COLS);
						cells[i] = 0;
						g[22]++;
					}
				}
				g[20] += g[22];
				if (g[20] > 9999999) {
					g[20] = 9999999;
				}
				// Level is cleared total / 50, capped at 999. For example, 1234 cells give 24.
				g[14] = g[20] / 50
				+ (phase == 0 ? g[100] * 5 : 0);
				if (g[14] > 999) {
					g[14] = 999;
				}
				if (phase == 0) {
					g[28] -= g[22];
				}
				else {
					g[108] = g[28];
					if (bombHit) {
						g[1] |= 0x1000;
						g[28] -= 250;
					}
					if ((g[1] & 0x400) == 0) {
						g[1] |= 0x1000;
						// Timer cost example: 4 gems on chain 2 cost 4*20 + 2*40 = 160. Bit 0x1000
						// is set only when time is charged.
						g[28] -= g[22] * levelDelays[1] + g[13]
								* levelDelays[0];
					}
					else if (g[32] == 10) {
						// The piece's own three cells are not charged.
						g[28] -= ((g[22] - 3) * levelDelays[1]) + g[13] * levelDelays[0];
						if (g[22] > 3) {
							g[1] |= 0x1000;
						}
					}
				}
				if (g[28] < 0) {
					g[28] = 0;
				}
				// Score example: level 2, chain 1 and exactly 3 cells give 30*3*1 = 90. Any other
				// count doubles this.
				g[11] += 30 * (g[14] + 1) * (g[13] * (g[22] == 3 ? 1 : 2));
				g[10] += g[11];
			}
			else {
				int linkCount[] = {0, 0, 0, 0, 0, 0, 0};
				for (int i = rowOffsets[phase] * BOARD_COLS; i < 368; ++i) {
					if ((grid2[i] & (0x80)) != (0x80)) {
						continue;
					}
					if ((cells[i]) <= 6) {
						linkCount[cells[i]]++;
					}
					log[g[22] * 2] = cells[i];
					log[g[22] * 2 + 1] = (char) (i - rowOffsets[phase] * BOARD_COLS);
					cells[i] = 0;
					g[22]++;
					// Kind 6 cells next to a removed cell go with it and are logged too. They are
					// not counted in linkCount.
					if (cells[i - 1] == 0x06) {
						log[g[22] * 2] = 0x06;
						log[g[22] * 2 + 1] = (char) (i - 1 - rowOffsets[phase] * BOARD_COLS);
						cells[i - 1] = 0;
						g[22]++;
					}
					if (cells[i + 1] == 0x06) {
						log[g[22] * 2] = 0x06;
						log[g[22] * 2 + 1] = (char) (i + 1 - rowOffsets[phase] * BOARD_COLS);
						cells[i + 1] = 0;
						g[22]++;
					}
					if (cells[i - 16] == 0x06) {
						log[g[22] * 2] = 0x06;
						log[g[22] * 2 + 1] = (char) (i - 16 - rowOffsets[phase] * BOARD_COLS);
						cells[i - 16] = 0;
						g[22]++;
					}
					if (cells[i + 16] == 0x06) {
						log[g[22] * 2] = 0x06;
						log[g[22] * 2 + 1] = (char) (i + 16
																	- rowOffsets[phase] * BOARD_COLS);
						cells[i + 16] = 0;
						g[22]++;
					}
				}
				g[107] = 0;
				for (int k = 1; k < 7; ++k) {
					if (linkCount[k] > g[107]) {
						g[107] = linkCount[k];
					}
				}
				g[20] += g[22];
				if (g[20] > 9999999) {
					g[20] = 9999999;
				}
				g[14] = g[20] / 50 + 0;
				if (g[14] > 999) {
					g[14] = 999;
				}
				// Example: 5 cells give 5*2*10 = 100, and chain 3 adds 2*300 = 600.
				g[11] += g[22] * ((g[22] - 3) * 10);
				g[11] += (g[13] - 1) * (300);
				g[10] += g[11];
				if (gameMode == 2) {
					// Example: 6 cells on chain 2 give 3 + 4 = 7. Board 0 gets 7*9/10 = 6.
					int gain = g[22] - 3 + (g[13] - 1) * 4;
					if (board == 0) {
						gain = gain * 9 / 10;
					}
					g[65] += gain;
					g[68] += gain;
					g[75] = gain;
				}
			}
			g[26] = g[11];
		}
		return any;
	}

	/**
	 * Link bits in marks: 1 right, 2 down, 4 left, 8 up. A link is followed only if the neighbour
	 * has not already linked back toward this cell. Entries are appended to groupCells from index
	 * k, and the new count is returned.
	 */
	private int floodGroup(int i, char[] cells, char[] marks, int k) {
		int c = cells[i];
		// Right.
		if (cells[i + 1] == c && (marks[i + 1] & 4) == 0) {
			groupCells[k++] = i + 1;
			marks[i] |= 1;
			marks[i + 1] |= 1 << 2;
			k = floodGroup(i + 1, cells, marks, k);
		}
		// Down.
		if (cells[i + 16] == c && (marks[i + 16] & 8) == 0) {
			groupCells[k++] = i + 16;
			marks[i + 16] |= 1 << 3;
			marks[i] |= 2;
			k = floodGroup(i + 16, cells, marks, k);
		}
		// Left.
		if (cells[i - 1] == c && (marks[i - 1] & 1) == 0) {
			groupCells[k++] = i - 1;
			marks[i] |= 1 << 2;
			marks[i - 1] |= 1;
			k = floodGroup(i - 1, cells, marks, k);
		}
		// Up.
		if (cells[i - 16] == c && i - 16 >= BOARD_COLS * rowOffsets[phase] && (marks[i - 16] & 2) == 0) {
			groupCells[k++] = i - 16;
			marks[i - 16] |= 1 << 1;
			marks[i] |= 1 << 3;
			k = floodGroup(i - 16, cells, marks, k);
		}
		return k;
	}

}
