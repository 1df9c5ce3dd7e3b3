import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Input arrives on the UI thread through keyPressed and keyReleased; the game thread started in
 * the constructor reads it once per frame through updateKeys.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{
  public pzl midlet;

  public Thread gameThread;

  public Random random;

  public boolean paused = false;

  public int currentState;

  public int stateTimer;

  public int nextState;

  public int subState;

  public int menuIndex;

  public int menuCount;

  public boolean redraw;

  public Image[] images = new Image[64];

  public int variant = -1;

  public int level2 = 0;

  public byte[] saveData;

  // Swaps the left and right soft keys (codes 21 and 22).
  public boolean swapSoftKeys = false;

  public int lineHeight = 16;

  private int savedState = -1;

  private int savedSubState = -1;

  private int savedMenuIndex = -1;

  private boolean interrupted = false;

  /**
   * The language tables below share one index, languageIndex, and all have five entries in the
   * same order as textFiles.
   */
  private static final String[] languageNames = { "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol" };

  private static final String[] audioPrompt = { "Enable Audio?", "Activer le son?", "Permetta l'Audio?", "Erlauben Sie Ton?", "\u00bfPermita El Sonido?" };

  private static final String[] yesLabels = { "Yes", "Oui", "S\u00ec", "Ja", "S\u00ed" };

  private static final String[] noLabels = { "No", "Non", "No", "Nein", "No" };

  private static final String[] selectLabels = { "SELECT", "S\u00c9LECT.", "SEL.", "AUSW.", "SELEC." };

  private static final String[] exitLabels = { "EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR" };

  private static final String[] failTitles = { "Oh No!", "Oh Non!", "Oh No!", "Ach Nein!", "\u00a1Ay No!" };

  private static final String[] winMessages = { "Yeah!", "Oui!", "Si!", "Ja!", "\u00a1Si!" };

  public boolean cheatsEnabled;

  public boolean gameOver;

  public String message;

  public boolean demoAvailable;

  public String demoLink;

  public MenuManager audio;

  public boolean paintPending = false;

  public boolean hasMenuOverlay = false;

  public boolean needsRedraw = false;

  public TextRenderer textRenderer;

  // Key codes released while input was not being processed, replayed on the next update.
  private int[] buffer = new int[100];

  private boolean acceptingInput = true;

  private int keyQueueSize = 0;

  private int livesCount = 3;

  private String inputBuffer = "";

  // One bit per logical key; index 10 is fire, 13 to 16 are the directions.
  public long[] bitMasks = { 1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 65536L, 2048L, 1024L, 4096L, 8192L, 16384L, 32768L, 131072L, 262144L, 524288L, 1048576L, 2097152L };

  public long[] lastTimes = new long[2];

  public long[] currentKeyState = new long[2];

  public long[] frameTimes = new long[2];

  public long frameKeys;

  public long frameNewKeys;

  public long keyBits = 0L;

  public boolean[] channelActive = { false, false };

  public int[] channelTimers = new int[2];

  public Graphics graphics;

  public int screenWidth;

  public int screenHeight;

  public int cameraX;

  public int cameraY;

  public Graphics offscreenGraphics;

  public int cellSize;

  public int moves;

  /**
   * Sine scaled by 100 over 120 steps of 3 degrees, so index 30 gives 100 (90 degrees) and index
   * 90 gives -100.
   */
  public static final int[] sineTable = { 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 49, 54, 58, 62, 66, 70, 74, 77, 80, 83, 86, 89, 91, 93, 95, 96, 97, 98, 99, 99, 100, 99, 99, 98, 97, 96, 95, 93, 91, 89, 86, 83, 80, 77, 74, 70, 66, 62, 58, 54, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5, 0, -5, -10, -15, -20, -25, -30, -35, -40, -45, -49, -54, -58, -62, -66, -70, -74, -77, -80, -83, -86, -89, -91, -93, -95, -96, -97, -98, -99, -99, -100, -99, -99, -98, -97, -96, -95, -93, -91, -89, -86, -83, -80, -77, -74, -70, -66, -62, -58, -54, -50, -45, -40, -35, -30, -25, -20, -15, -10, -5 };

  private int currentIndex = 0;

  public boolean hasLoadedText = false;

  public DataInputStream dataStream = null;

  public InputStream resourceStream = null;

  public int[] levelDelays = { 40, 20, 0 };

  public String[] texts;

  public int languageIndex;

  public String[] textFiles = { "/Text_en.bin", "/Text_fr.bin", "/Text_it.bin", "/Text_de.bin", "/Text_es.bin" };

  public boolean textReady = false;

  public String[] menuItems;

  public int[][] menuLayout = { { 0, 1, 0 }, { 0, 4, 0 }, { 1, 3, 1 }, { 2, 1, 1 }, { 1, 3, 2 }, { 4, 1, 2 }, { 1, 2, 0 }, { 6, 1, 0 }, { -1, 0, -1 }, { 2, 0, 1 }, { 4, 0, 2 }, { 1, 1, -1 }, { 0, 1, -1 }, { 6, 1, 0 }, { 6, 1, -1 }, { 16, 0, 0 }, { 0, 0, 0 }, { 17, 0, 0 }, { 18, 0, 0 }, { 1, 0, 0 } };

  public int[] cursor = new int[32];

  public int fadeLevel = 0;

  public int scrollOffset = 0;

  public int frame = 0;

  public int currentScene = -1;

  public int energy = 0;

  public int coins = 0;

  public int ammo = 0;

  public int bonus = 0;

  public int[] stageSizes = { 8, 8, 12, 10, 5 };

  public int stageIndex = 0;

  public int selectedRow = -1;

  public int selectedColumn = -1;

  public int direction = 1;

  public int[][] rowValues = new int[2][128];

  public char[][] glyphs = new char[2][384];

  public char[][] glyphBuffer = new char[2][384];

  public int[][] glyphPositions = new int[2][384];

  public char[] charBuffer = new char[384];

  public char[][] lineBuffers = new char[2][320];

  public int activeLine = -1;

  public int lineCount = 0;

  public boolean editing = false;

  public boolean inputDone = false;

  public int level = 0;

  public int elapsed = 0;

  public long lastTickTime = 0L;

  public long lastFrameTime = 0L;

  public String[] digitTemplates = { "00000000", "000", "000000", "000000" };

  public int[] columnsPerLevel = { 3, 4, 5, 5, 5 };

  public int[] rowsPerLevel;

  public int[][] slotValues;

  public int timeLimit;

  public int maxTime;

  public int timeBonus;

  public int[] spriteWidths;

  public int[] spriteHeights;

  public int[] spriteOffsets;

  public int spriteIndex;

  public int[][][] animationFrames;

  public Image[] loadedImages;

  public char[] textBuffer;

  public boolean imagesLoaded;

  public int[] colors;

  public int[] imageIds;

  public int[][] levelSettings;

  public int[][] rankSettings;

  public boolean settingsLoaded;

  /**
   * The constructor builds every field before the thread starts, so run never sees a half-built
   * canvas.
   */
  public GameCanvas(pzl midlet)
  {
    int[] sizes = { 3, 4, 4, 4, 5 };
    rowsPerLevel = new int[] { 4, 5, 6, 6, 6 };
    slotValues = new int[2][16];
    timeLimit = 60;
    maxTime = 90;
    timeBonus = 0;
    spriteWidths = new int[] { 13, 0, 13, 12, 0, 12 };
    spriteHeights = new int[] { 10, 0, 10, 11, 0, 11 };
    spriteOffsets = new int[] { 6, 0, 6, 6, 0, 6 };
    spriteIndex = 0;
    animationFrames = new int[][][] { { { 5, 25, 93, 52 }, { 0 }, { 2, 19, 77, 45, 77, 63 }, { 6, 38, 92, 54 }, { 0 }, { 2, 40, 78, 53 }, { 0 }, { 0 } }, { { 0 }, { 0 }, { 102, 19, 86, 85, 94, 23 }, { 0 }, { 0 }, { 102, 40, 88, 172 }, { 0 }, { 0 } } };
    loadedImages = new Image[ImageResources.paths.length];
    textBuffer = new char[256];
    imagesLoaded = false;
    colors = ColorTable.values;
    imageIds = new int[64];
    levelSettings = new int[][] { { 13, 30, 1, 2, 3, 1, 10, 30, 34, 33, 33, 75, 5, 20 }, { 11, 25, 1, 2, 3, 1, 9, 0, 40, 20, 40, 75, 5, 20 }, { 9, 20, 1, 2, 3, 1, 8, 0, 15, 70, 15, 65, 5, 30 }, { 7, 15, 1, 2, 3, 1, 7, 0, 20, 30, 50, 50, 20, 30 }, { 5, 10, 1, 2, 4, 1, 6, 0, 50, 25, 25, 45, 10, 45 }, { 3, 7, 1, 3, 4, 1, 5, 20, 15, 70, 15, 35, 5, 60 }, { 2, 4, 0, 3, 4, 1, 4, 0, 30, 60, 10, 45, 10, 45 }, { 2, 3, 0, 4, 4, 1, 3, 0, 34, 33, 33, 34, 33, 33 }, { 1, 2, 0, 4, 3, 1, 2, 0, 40, 40, 20, 25, 5, 70 }, { 1, 1, 0, 4, 3, 1, 1, 1, 5, 90, 5, 5, 5, 90 } };
    rankSettings = new int[][] { { 13, 30, 9, 2, 0, 1, 10, 40 }, { 8, 10, 8, 2, 1, 1, 0, 0 }, { 5, 10, 7, 2, 2, 1, 8, 0 }, { -1, -1, 6, 2, 7, 1, 0, 0 }, { 3, 8, 5, 2, 6, 1, 6, 0 }, { 2, 6, 4, 3, 6, 1, 5, 10 }, { 1, 4, 3, 3, 6, 1, 4, 0 }, { 0, 2, 2, 4, 7, 1, 3, 0 }, { -1, 0, 1, 4, 7, 1, 2, 0 }, { -1, -1, 0, 4, 8, 0, 0, 0 } };
    settingsLoaded = false;
    this.midlet = midlet;
    setFullScreenMode(true);
    screenWidth = 176;
    screenHeight = 204;
    cameraY = 0;
    cameraX = 0;
    languageIndex = 0;
    // Text is loaded before anything that may draw it.
    loadStrings(textFiles[languageIndex]);
    random = new Random();
    currentState = -1;
    stateTimer = 0;
    textRenderer = new TextRenderer(screenWidth, 5);
    audio = new MenuManager(false);
    // 145 bytes covers offsets 0 to 144 written by resetSaveData.
    saveData = new byte[145];
    if (!loadSaveData(saveData)) {
      resetSaveData();
      storeSaveData(saveData);
    }
    // Started last, so all fields above are set before the loop can use them.
    gameThread = new Thread(this);
    gameThread.start();
  }

  public final void keyReleased(int keyCode)
  {
    // Negative codes are folded to positive so both signs reach the same case.
    if (keyCode < 0) {
      keyCode = -keyCode;
    }
    if (swapSoftKeys) {
      if (keyCode == 22) {
        keyCode = 21;
      } else if (keyCode == 21) {
        keyCode = 22;
      }
    }
    // While a press is waiting for the next frame, releases are queued instead of applied. A tap
    // that goes down and up within one frame is then still seen for that frame.
    if (acceptingInput) {
      switch (keyCode) {
        case 1:
          keyBits &= ~bitMasks[13];
          break;
        case 2:
          keyBits &= ~bitMasks[14];
          break;
        case 5:
          keyBits &= ~bitMasks[15];
          break;
        case 6:
          keyBits &= ~bitMasks[16];
          break;
        case 20:
          keyBits &= ~bitMasks[10];
          break;
        case 21:
          keyBits &= ~bitMasks[18];
          break;
        case 22:
          // In state 32 this soft key is ignored except in sub-states 8 and 101.
          if (currentState == 32 && subState != 8 && subState != 101) {
            return;
          }
          keyBits &= ~bitMasks[17];
          break;
        case 35:
          // Key 35 has no effect unless cheats are on.
          if (cheatsEnabled) {
            keyBits &= ~bitMasks[19];
          }
          break;
        case 42:
          keyBits &= ~bitMasks[12];
          break;
        case 48:
          if (cheatsEnabled) {
            keyBits &= ~bitMasks[20];
          } else {
            keyBits &= ~1L;
          }
          break;
        case 49:
          keyBits &= ~1L;
          break;
        case 50:
          keyBits &= ~bitMasks[13];
          break;
        case 51:
          keyBits &= ~1L;
          break;
        case 52:
          keyBits &= ~bitMasks[14];
          break;
        case 53:
          keyBits &= ~bitMasks[10];
          break;
        case 54:
          keyBits &= ~bitMasks[15];
          break;
        case 55:
          keyBits &= ~1L;
          break;
        case 56:
          keyBits &= ~bitMasks[16];
          break;
        case 57:
          keyBits &= ~1L;
          break;
        case 255:
          keyBits &= ~1L;
          break;
        default:
          // Unknown codes are ignored here, though they are queued when not accepting input.
          return;
      }
      return;
    }
    // Every code is queued, known or not; updateKeys replays the queue.
    buffer[keyQueueSize] = keyCode;
    keyQueueSize++;
  }

  public final void keyPressed(int keyCode)
  {
    if (keyCode < 0) {
      keyCode = -keyCode;
    }
    // Holds further releases in the queue until updateKeys takes the snapshot.
    acceptingInput = false;
    if (swapSoftKeys) {
      if (keyCode == 22) {
        keyCode = 21;
      } else if (keyCode == 21) {
        keyCode = 22;
      }
    }
    switch (keyCode) {
      case 1:
        keyBits |= bitMasks[13];
        break;
      case 2:
        keyBits |= bitMasks[14];
        break;
      case 5:
        keyBits |= bitMasks[15];
        break;
      case 6:
        keyBits |= bitMasks[16];
        break;
      case 20:
        keyBits |= bitMasks[10];
        break;
      case 21:
        keyBits |= bitMasks[18];
        break;
      case 22:
        if (currentState == 32 && subState != 8 && subState != 101) {
          return;
        }
        keyBits |= bitMasks[17];
        break;
      case 35:
        if (cheatsEnabled) {
          keyBits |= bitMasks[19];
        }
        break;
      case 42:
        keyBits |= bitMasks[12];
        break;
      case 48:
        if (cheatsEnabled) {
          keyBits |= bitMasks[20];
        } else {
          keyBits |= 1L;
        }
        break;
      case 49:
        keyBits |= 1L;
        break;
      case 50:
        keyBits |= bitMasks[13];
        break;
      case 51:
        keyBits |= 1L;
        break;
      case 52:
        keyBits |= bitMasks[14];
        break;
      case 53:
        keyBits |= bitMasks[10];
        break;
      case 54:
        keyBits |= bitMasks[15];
        break;
      case 55:
        keyBits |= 1L;
        break;
      case 56:
        keyBits |= bitMasks[16];
        break;
      case 57:
        keyBits |= 1L;
        break;
      case 255:
        keyBits |= 1L;
        break;
      default:
        return;
    }
  }

  /**
   * Clears every bit keyPressed can set.
   */
  private void clearKeys()
  {
    keyBits &= ~bitMasks[13];
    keyBits &= ~bitMasks[16];
    keyBits &= ~bitMasks[14];
    keyBits &= ~bitMasks[15];
    keyBits &= ~bitMasks[10];
    keyBits &= ~bitMasks[18];
    keyBits &= ~bitMasks[12];
    keyBits &= ~bitMasks[17];
    keyBits &= ~bitMasks[19];
    keyBits &= ~bitMasks[20];
    keyBits &= ~1L;
  }

  // Takes a snapshot of the key bits for this frame and replays queued releases.
  private void updateKeys()
  {
    lastTimes[0] = currentKeyState[0];
    currentKeyState[0] = keyBits;
    // Keys down now but not last frame. Example: last 0b0110, now 0b0011, new 0b0001.
    frameTimes[0] = ~lastTimes[0] & currentKeyState[0];
    loadKeyState(0);
    // Replaying with acceptingInput true makes keyReleased clear bits instead of queueing again.
    acceptingInput = true;
    for (int index = 0; index < keyQueueSize; index++) {
      keyReleased(buffer[index]);
    }
    keyQueueSize = 0;
    // Both soft keys are cleared after the snapshot, so each press is seen for one frame only,
    // held or not.
    keyBits &= ~(bitMasks[17] | bitMasks[18]);
  }

  private void loadKeyState(int player)
  {
    frameKeys = currentKeyState[player];
    frameNewKeys = frameTimes[player];
  }

  private boolean isKeyHeld(int key)
  {
    // Key 17 never reads as held or pressed directly; it only counts through key 10.
    if (key == 17) {
      return false;
    }
    // A soft key press (bit 17) also counts as fire.
    if (key == 10 && (frameKeys & bitMasks[17]) == bitMasks[17]) {
      return true;
    }
    if ((frameKeys & bitMasks[key]) == bitMasks[key]) {
      return true;
    }
    return false;
  }

  private boolean isKeyPressed(int key)
  {
    if (key == 17) {
      return false;
    }
    if (key == 1) {
      // Key 1 means any new key this frame except the one at index 18.
      if ((frameNewKeys & bitMasks[18]) != bitMasks[18] && frameNewKeys != 0L) {
        return true;
      }
    } else if (key == 10 && (frameNewKeys & bitMasks[17]) == bitMasks[17]) {
      return true;
    }
    // Key 21 is true on every frame fire is held, not only on the first.
    if (key == 21 && (frameKeys & bitMasks[10]) == bitMasks[10]) {
      return true;
    }
    if ((frameNewKeys & bitMasks[key]) == bitMasks[key]) {
      return true;
    }
    return false;
  }

  // Stores a value big-endian in 1, 2 or 4 bytes of the save data.
  private void writeValue(int offset, int value, int size)
  {
    // A size other than 1, 2 or 4 writes nothing. Size 1 keeps only the low byte. Example: 10000
    // with size 4 gives 0x00, 0x00, 0x27, 0x10.
    switch (size) {
      case 1:
        saveData[offset] = (byte) value;
        break;
      case 2:
        saveData[offset] = (byte) (value >> 8 & 0xff);
        saveData[offset + 1] = (byte) (value & 0xff);
        break;
      case 4:
        saveData[offset] = (byte) (value >> 24 & 0xff);
        saveData[offset + 1] = (byte) (value >> 16 & 0xff);
        saveData[offset + 2] = (byte) (value >> 8 & 0xff);
        saveData[offset + 3] = (byte) (value & 0xff);
        break;
      default:
        return;
    }
  }

  // Fills the save data with the default tables and stores it.
  private void resetSaveData()
  {
    for (int index = 0; index < 145; index++) {
      saveData[index] = 0;
    }
    saveData[2] = 1;
    // Eight tables of five entries, best first. 4-byte tables start at 5, 25, 75 and 95, and
    // 2-byte tables at 45, 65, 115 and 135. Bytes 55 to 64 and 125 to 134 stay zero, and the last
    // write ends at byte 144.
    for (int index = 0; index < 5; index++) {
      writeValue(5 + (index << 2), 10000 - index * 1000, 4);
      writeValue(25 + (index << 2), 500 - index * 100, 4);
      writeValue(45 + (index << 1), 5 - index, 2);
      writeValue(65 + (index << 1), 10 - index, 2);
      writeValue(75 + (index << 2), 10000 - index * 1000, 4);
      writeValue(95 + (index << 2), 100 - index * 10, 4);
      writeValue(115 + (index << 1), 5 - index, 2);
      writeValue(135 + (index << 1), 10 - index, 2);
    }
    // Stored here, so callers get a persisted default.
    storeSaveData(saveData);
  }
}
