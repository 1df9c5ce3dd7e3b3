import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

public final class GameCanvas extends Canvas implements Runnable {

	public pzl midlet;

	public Thread gameThread;

	public boolean paused = false;

	public int currentScreen;

	public int fadeTimer;

	public int score;

	public int currentState;

	public int level;

	public boolean sfxEnabled;

	public Image[] images = new Image[64];

	public int variant = -1;

	public int lives = 0;

	public byte[] saveData;

	public boolean dirty = false;

	public int cellSize = 16;

	private int cachedW = -1;

	private int cachedX = -1;

	private int cachedSel = -1;

	private static final String[] languageNames = {"English", "Français", "Italiano", "Deutsch", "Español"};

	private static final String[] audioPrompt = {"Enable Audio?", "Activer le son?", "Permetta l'Audio?", "Erlauben Sie Ton?", "¿Permita El Sonido?"};

	private static final String[] yesLabels = {"Yes", "Oui", "Sì", "Ja", "Sí"};

	private static final String[] noLabels = {"No", "Non", "No", "Nein", "No"};

	private static final String[] selectLabels = {"SELECT", "SÉLECT.", "SEL.", "AUSW.", "SELEC."};

	private static final String[] exitLabels = {"EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR"};

	private static final String[] winMessages = {"Yeah!", "Oui!", "Si!", "Ja!", "¡Si!"};

	public String message;

	public MenuManager audio;

	public boolean paintPending = false;

	public boolean hasMenuOverlay = false;

	public boolean needsRedraw = false;

	public TextRenderer textRenderer;

	private int livesCount = 3;

	private String inputBuffer = "";

	public long[] frameTimes = new long[2];

	public long frameNewKeys;

	public int[] channelTimers = new int[2];

	public Graphics graphics;

	public int screenWidth;

	public int screenHeight;

	public int savedOriginY;

	public String[] labels;

	public int languageIndex;

	public int scrollOffset = 0;

	public int frame = 0;

	public int mode = 1;

	public int[][] cellKind = new int[2][128];

	public boolean finished = false;

	public boolean exiting = false;

	public String[] digitTemplates = {"00000000", "000", "000000", "000000"};

	public int phase;

	public boolean audioPending;

	public final void paint(Graphics g) {
		if (paused) {
			return;
		}
		// Re-entrancy guard: a nested paint returns at once until this flag is cleared at the end
		// of the method.
		paused = true;
		updateKeyStates();

		// If started stays true over two paints in a row, the second paint clears it. For example,
		// paint 1 sets audioPending; paint 2 sees both set and resets started.
		if (midlet.started) {
			if (audioPending) {
				midlet.started = false;
			}
			audioPending = true;
		} else {
			audioPending = false;
		}

		if (midlet.started) {
			frameNewKeys = 0L;
			frameTimes[0] = 0L;
		}

		if (!drawLoadingOverlay(g)) {
			graphics = g;
			textRenderer.graphics = g;
			// A differing fadeTimer requests a screen change. The first switch releases resources
			// for the old screen, so it must run before currentScreen is reassigned.
			if (currentScreen != fadeTimer) {

				System.gc();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				setPointer(0, 86);
				setPointer(1, 86);
				switch (currentScreen) {
					case 1:
						images[0] = null;
						System.gc();
						try {
							Thread.sleep(100);
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					case 16:
						releaseImage();
						break;
					case 32:
						reloadImages();
						break;
					default:
						break;
				}

				currentScreen = fadeTimer;
				switch (currentScreen) {
					case 0:
						startBackgroundTask(0);
						break;
					case 1:
						startBackgroundTask(0);
						break;
					case 16:
						startBackgroundTask(0);
						break;
					case 32:
						startBackgroundTask(0);
						break;
					// Screen 256 saves and exits. It returns here, skipping the softkey drawing
					// below.
					case 256:
						saveData(saveData);
						midlet.Exit();
						return;
					default:
						break;
				}
			} else {
				// Screens 0 and 1 only advance the chain 0 → 1 → 16, one step per paint.
				score += 3;
				setClipRect(0, 0, screenWidth, screenHeight);
				switch (currentScreen) {
					case 0:
						fadeTimer = 1;
						break;
					case 1:
						fadeTimer = 16;
						break;
					case 16:
						updateAndPaint();
						break;
					case 32:
						updateOverlay();
						break;
					default:
						break;
				}
			}
		}
		graphics.setClip(0, 0, screenWidth, screenHeight);
		// dirty swaps the softkey sides. When it is false, the label for channelTimers[0] is
		// right-aligned and the one for channelTimers[1] is left-aligned.
		if (!dirty) {
			textRenderer.drawString(0, labels[channelTimers[0]], screenWidth - textRenderer.stringWidth(0, labels[channelTimers[0]]) - livesCount, 202, 64);
		} else {
			textRenderer.drawString(0, labels[channelTimers[0]], livesCount, 202, 64);
		}
		// Value 82 draws an arrow instead of a label. Its height is screenWidth / 20, so 176 px
		// gives 8 rows. Each row is a black line row + 2 wide with a white line one pixel inside
		// it, and the arrow is capped by a black line.
		if (channelTimers[1] == 82) {
			// softkey arrow drawn as stacked lines
			int row;
			if (!dirty) {
				for (row = 0; row < (screenWidth / 20); ++row) {
					graphics.setColor(0);
					fillRect(1 + (screenWidth / 20) / 2 - row / 2, 202 - row - 0, row + 2, 1);
					graphics.setColor(16777215);
					fillRect(1 + (screenWidth / 20) / 2 + 1 - row / 2, 202 - row - 0, row, 1);
				}

				graphics.setColor(0);
				fillRect(0, 202 - (screenWidth / 20) - 0, (screenWidth / 20) + 2, 1);
			} else {
				for (row = 0; row < (screenWidth / 20); ++row) {
					graphics.setColor(0);
					fillRect(screenWidth - 1 - (screenWidth / 20) / 2 - row / 2 - 1, 202 - row - 0, row + 2, 1);
					graphics.setColor(16777215);
					fillRect(screenWidth - 1 - (screenWidth / 20) / 2 - row / 2, 202 - row - 0, row, 1);
				}

				graphics.setColor(0);
				fillRect(screenWidth - 1 - (screenWidth / 20) - 1, 202 - (screenWidth / 20) - 0, (screenWidth / 20) + 2, 1);
			}
		} else {
			if (!dirty) {
				textRenderer.drawString(0, labels[channelTimers[1]], livesCount, 202, 64);
			} else {
				textRenderer.drawString(0, labels[channelTimers[1]], screenWidth - textRenderer.stringWidth(0, labels[channelTimers[1]]) - livesCount, 202, 64);
			}

		}

		paused = false;
		// Set by showNotify, so audio resumes only once, after the first complete paint after
		// becoming visible.
		if (needsRedraw) {
			needsRedraw = false;
			audio.resume();
		}

	}

	private static void logLine(String text) {
		System.out.println(text);
	}

	public final void hideNotify() {
		// Releases these keys so none stays held while the canvas is hidden.
		keyReleased(1);
		keyReleased(6);
		keyReleased(2);
		keyReleased(5);
		if (currentState == 48) {
			finished = true;
		}
	}

	public final void showNotify() {
		clearKeyBits();
		if (hasMenuOverlay) {
			audio.restore();
		}

		// -1 forces the cached values to be recomputed after the canvas is shown again.
		cachedW = -1;
		cachedX = -1;
		cachedSel = -1;
		// finished is tested before it is cleared below, so returning in state 48 does not resume
		// audio.
		if (!finished && !exiting && paintPending && level != 15 && currentScreen != 1 && !(level == 16 && currentScreen == 16)) {
			needsRedraw = true;
		}

		if (currentState == 48) {
			finished = false;
		}
	}

	private void drawAudioPrompt(Graphics g) {
		// Proportional face, plain style, medium size.
		Font f = Font.getFont(64, 0, 8);
		g.setFont(f);
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// The 64×64 icon box is centred horizontally, with its top 48 px above the screen centre.
		int cx = screenWidth / 2 - 32;
		int cy = screenHeight / 2 - 48;
		g.setColor(5263440);
		g.fillRoundRect(cx - 1, cy - 1, 66, 66, cellSize, cellSize);
		g.setColor(16777215);
		g.fillRoundRect(cx, cy, 64, 64, cellSize, cellSize);
		g.setColor(22708);
		g.fillRoundRect(cx + 2, cy + 2, 60, 60, cellSize, cellSize);
		// note icon: shadow first, then the white glyph offset by 2 pixels
		g.setColor(5263440);
		g.fillArc(cx + 12, cy + 36 + 2, 16, 16, 0, 360);
		g.fillArc(cx + 36, cy + 32 + 2, 16, 16, 0, 360);
		g.fillRect(cx + 24, cy + 12 + 2, 4, 34);
		g.fillRect(cx + 24, cy + 12 + 2, 24, 4);
		g.fillRect(cx + 48, cy + 12 + 2, 4, 26);
		g.setColor(16777215);
		g.fillArc(cx + 12 - 2, cy + 36, 16, 16, 0, 360);
		g.fillArc(cx + 36 - 2, cy + 32, 16, 16, 0, 360);
		g.fillRect(cx + 24 - 2, cy + 12, 4, 34);
		g.fillRect(cx + 24 - 2, cy + 12, 24, 4);
		g.fillRect(cx + 48 - 2, cy + 12, 4, 26);
		// The prompt baseline is 8 px below the 64 px box.
		cy += 72;
		int lw = g.getFont().stringWidth(audioPrompt[languageIndex]);
		g.setColor(0);
		g.drawString(audioPrompt[languageIndex], (screenWidth - lw) >> 1, cy, 0);
		if (!dirty) {
			// Anchor 40 is RIGHT|BOTTOM and 36 is LEFT|BOTTOM.
			g.drawString(yesLabels[languageIndex], screenWidth - 2 - livesCount, 202, 40);
			g.drawString(noLabels[languageIndex], 2 + livesCount, 202, 36);
		} else {
			g.drawString(yesLabels[languageIndex], 2 + livesCount, 202, 36);
			g.drawString(noLabels[languageIndex], screenWidth - 2 - livesCount, 202, 40);
		}

	}

	private void drawLanguageMenu(Graphics g) {
		Font f = Font.getFont(64, 0, 8);
		int h = f.getHeight();
		// Rows are 1.5 font heights. For h = 16, rowH = 24, and the five names span 120 px centred
		// vertically.
		int rowH = h + h / 2;
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int startY = screenHeight / 2 - languageNames.length * rowH / 2;
		g.setFont(f);

		// The bound 5 must match the length of every language table, all indexed by languageIndex.
		for (int i = 0; i < 5; ++i) {
			int lw = g.getFont().stringWidth(languageNames[i]);
			// The highlight is filled before the name, so the text sits on top of it.
			if (i == languageIndex) {
				g.setColor(5263440);
				g.fillRoundRect(4, startY - 1 + rowH * languageIndex - h / 3, screenWidth - 8, h + 8, cellSize, cellSize);
				g.setColor(16777215);
				g.fillRoundRect(5, startY + rowH * languageIndex - h / 3, screenWidth - 10, h + 6, cellSize, cellSize);
				g.setColor(22708);
				g.fillRoundRect(8, startY + 2 + rowH * languageIndex - h / 3, screenWidth - 16, h + 2, cellSize, cellSize);
				g.setColor(16776960);
			} else {
				g.setColor(0);
			}

			g.drawString(languageNames[i], (screenWidth - lw) >> 1, startY + rowH * i - 3, 0);
		}

		g.setColor(0);
		if (!dirty) {
			g.drawString(exitLabels[languageIndex], 2 + livesCount, 202, 36);
			g.drawString(selectLabels[languageIndex], screenWidth - 2 - livesCount, 202, 40);
		} else {
			g.drawString(selectLabels[languageIndex], 2 + livesCount, 202, 36);
			g.drawString(exitLabels[languageIndex], screenWidth - 2 - livesCount, 202, 40);
		}

	}

	private void buildSplashScreen() {
		Graphics g = images[0].getGraphics();
		setGraphics(g, 0, 0);
		// Only the 176×22 bottom strip of the off-screen image is repainted.
		setClipRect(0, 190, 176, 22);
		if (phase == 3) {
			drawImageAt(loadBackgroundImage(1), 0, 0);
		} else if (phase == 0) {
			drawImageAt(loadBackgroundImage(3), 0, 0);
		} else {
			return;
		}

		System.gc();
	}

	private void buildResultsScreen() {
		// These counters are zeroed before they are formatted.
		cellKind[0][12] = 0;
		cellKind[0][14] = 0;
		cellKind[0][26] = 0;
		cellKind[0][20] = 0;
		cellKind[0][30] = 0;
		setClipRect(0, 0, screenWidth, screenHeight);
		Graphics g2;
		if (variant == 0) {
			// Only mode 1 redraws the figures.
			if (mode != 1) {
				return;
			}

			int w2 = textRenderer.textWidth(0, "00000000 ");
			int cx = textRenderer.textWidth(0, "00000000 ");
			int w3 = textRenderer.textWidth(0, " ");
			// Each padText result lands in inputBuffer and is copied out before the next call
			// replaces it.
			padText(cellKind[0][12], 8);
			digitTemplates[0] = inputBuffer;
			padText(cellKind[0][14], 3);
			digitTemplates[1] = inputBuffer;
			padText(cellKind[0][20], 6);
			digitTemplates[2] = inputBuffer;
			padText(cellKind[0][26], 6);
			digitTemplates[3] = inputBuffer;
			g2 = images[0].getGraphics();
			setDrawColor(3087890);
			// The old digits are erased first. The box ends half a space right of x = 160 and is
			// as wide as "00000000 ".
			g2.fillRect(160 + w3 / 2 - w2, 109, w2, textRenderer.lineHeight(0));
			textRenderer.drawText(g2, 0, digitTemplates[0], 160, 109, 4);
			setDrawColor(3087890);
			g2.fillRect(160 + w3 / 2 - w2, 137, w2, textRenderer.lineHeight(0));
			textRenderer.drawText(g2, 0, digitTemplates[1], 160, 137, 4);
			setDrawColor(3087890);
			g2.fillRect(160 + w3 / 2 - w2, 165, w2, textRenderer.lineHeight(0));
			textRenderer.drawText(g2, 0, digitTemplates[2], 160, 165, 4);
			setDrawColor(3087890);
			g2.fillRect(124 + w3 / 2 - cx + 2 * w3, 77, cx - 2 * w3, textRenderer.lineHeight(0));
			textRenderer.drawText(g2, 0, digitTemplates[3], 124, 77, 4);
		} else {
			if (mode != 1) {
				return;
			}

			padText(cellKind[0][12], 8);
			digitTemplates[0] = inputBuffer;
			padText(cellKind[0][26], 6);
			digitTemplates[1] = inputBuffer;
			padText(cellKind[0][20], 6);
			digitTemplates[2] = inputBuffer;
			padText(cellKind[0][30], 3);
			digitTemplates[3] = inputBuffer;
			g2 = images[0].getGraphics();
			g2.setColor(227, 153, 12);
			g2.fillRect(92, 119, 42, 10);
			g2.fillRect(139, 119, 29, 10);
			g2.fillRect(92, 148, 76, 10);
			g2.fillRect(92, 177, 76, 10);
			textRenderer.drawText(g2, 0, digitTemplates[0], 168, 175, 4);
			textRenderer.drawText(g2, 0, digitTemplates[1], 168, 146, 4);
			textRenderer.drawText(g2, 0, digitTemplates[2], 135, 117, 4);
			textRenderer.drawText(g2, 0, digitTemplates[3], 168, 117, 4);
		}

	}

	private void openUrl(String url) {
		try {
			((MIDlet)midlet).platformRequest(url);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		fadeTimer = 256;
	}

	public static final String getDeviceModel() {
		// Stays " " only if the lookup throws. An undefined property yields null.
		String model = " ";

		try {
			model = System.getProperty("device.model");
		} catch (Exception e) {
		}

		return model;
	}
}
