/*
 * Runs a full-screen MIDP canvas for a falling-piece puzzle game with two modes: three-gem columns
 * (variant 0) and two-gem pairs (variant 1). A background thread asks for a repaint about every 50
 * ms. Each paint turns key events into per-frame masks, then does one of two things: it performs a
 * pending screen change, whose loading runs on a separate thread behind an overlay, or it runs one
 * frame of updateMenu or updateGame, which update state and draw. Players are int arrays of
 * numbered slots, boards are 16-wide char grids framed by wall cells, and a 145-byte array mirrors
 * the record store for settings and high scores.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Implements Runnable so the constructor can start this object as the repaint thread. The platform
 * calls paint itself, and the painting flag keeps a new repaint request from being issued while a
 * frame is still being drawn.
 */
public final class GameCanvas extends Canvas
  implements Runnable
{

  /**
   * The owning application. It supplies the upsell and demo URLs, the cheats switch and the active
   * flag read on every paint. It is also used to exit, to make platform requests, to read
   * application properties and to reach the Display for vibration.
   */
  public pzl midlet;

  /**
   * Started at the end of the constructor with this canvas as its body; its loop never ends on its
   * own and keeps requesting repaints.
   */
  public Thread gameThread;

  /**
   * Backs randomInt, which serves the menu effects, the computer player's random choices and the
   * filling of randomTable. Piece colours do not come from here directly; they are read from
   * randomTable through nextRandom.
   */
  public Random random;

  /**
   * True while paint runs. run skips its repaint request while it is set, and paint returns at
   * once if it is entered again before the previous call has finished.
   */
  public boolean painting = false;

  /**
   * The screen being run. Screens 0 and 1 each pass on to the next screen after one frame, 16 is
   * the menus, 32 is a match, and 256 saves and exits. Only paint assigns it, when it takes over
   * nextScreen.
   */
  public int currentScreen;

  /**
   * The requested screen. Menu and game code set it. paint notices the difference on its next
   * call, releases the old screen's images, copies the value into currentScreen and starts the new
   * screen's loading.
   */
  public int nextScreen;

  /**
   * Grows by 3 on every paint that stays on the same screen. The loading thread and menu state 18
   * set it back to 0, and state 18 leaves for state 0 once it reaches 120, that is after 40
   * paints.
   */
  public int stateTimer;

  /**
   * The state within the current screen. updateMenu and updateGame give the numbers different
   * meanings. It only changes at the start of an update, when nextState differs from it.
   */
  public int currentState;

  /**
   * The state requested for the next update. Writing the current value has no effect. enterMenu
   * instead sets currentState to -1 so that the next update treats nextState as freshly entered.
   */
  public int nextState;

  /**
   * Ticks in the current state: 0 on the first update, then plus 3 per update. Thresholds such as
   * 60, 120 or 180 therefore mean 20, 40 or 60 updates.
   */
  public int frameCounter;

  /**
   * True only during the first update after a state change. Per-state setup such as soft labels,
   * cursor defaults and one-time loads runs under it.
   */
  public boolean stateEntered;

  /**
   * Images indexed by their number in the image bundle. During a match, slots 0, 1 and 2 are
   * reused for buffers: slot 0 is the full-screen off-screen backdrop, and slots 1 and 2 are the
   * board buffers for players 0 and 1.
   */
  public Image[] images = new Image[64];

  /**
   * The game mode: -1 before the first enterMenu, 0 for three-gem columns and 1 for two-gem pairs;
   * scene 0 stores 2. The value also selects the stage byte saveData[3 + variant] and which
   * high-score table is shown.
   */
  public int variant = -1;

  /**
   * Tells reset how to set up a match. 0 is single player with a difficulty choice. 2 is two
   * players against the computer, with difficulty taken from the stage. 1 keeps the layout and
   * player count of the previous match.
   */
  public int playMode = 0;

  /**
   * In-memory copy of record 1. Byte 2 is the music/vibration choice (1 music, 0 vibration), and
   * bytes 3 and 4 hold the reached stage for variants 0 and 1. The two tables start at base 5
   * (variant 0) and 75 (variant 1), with five big-endian scores at base+4i, five 4-byte values at
   * base+20+4i, and five 2-byte values each at base+40+2i and base+60+2i.
   */
  public byte[] saveData;

  // Swaps the left and right soft keys (codes 21 and 22).
  public boolean swapSoftKeys = false;

  /**
   * Arc width and height for every rounded rectangle drawn here: the help and results panel, the
   * audio prompt icon and the language highlight.
   */
  public int cornerRadius = 16;

  /**
   * The help topic, page and cursor that menu states 9 and 10 last drew. When all three still
   * match, the help state returns without drawing. Setting any of them to -1 forces the next frame
   * to redraw the page.
   */
  private int cachedHelpTopic = -1;

  private int cachedHelpPage = -1;

  private int cachedHelpItem = -1;

  /**
   * Set when the back key leaves menu states 2 or 4 for the main menu, after the audio fade. State
   * 1 plays menu track 5 on its next entry and clears the flag.
   */
  private boolean menuMusicPending = false;

  /**
   * The language tables below share one index, languageIndex, and all have five entries in the
   * same order as languageFiles.
   */
  private static final String[] languageNames = { "English", "Fran\u00e7ais", "Italiano", "Deutsch", "Espa\u00f1ol" };

  private static final String[] audioPrompt = { "Enable Audio?", "Activer le son?", "Permetta l'Audio?", "Erlauben Sie Ton?", "\u00bfPermita El Sonido?" };

  private static final String[] yesLabels = { "Yes", "Oui", "S\u00ec", "Ja", "S\u00ed" };

  private static final String[] noLabels = { "No", "Non", "No", "Nein", "No" };

  private static final String[] selectLabels = { "SELECT", "S\u00c9LECT.", "SEL.", "AUSW.", "SELEC." };

  private static final String[] exitLabels = { "EXIT", "QUITTER", "ESCI", "BEENDEN", "SALIR" };

  /**
   * Drawn over each board in the variant 1 results. failTitles goes over a topped-out board, and
   * also over the single-player board; winMessages goes over the board that survived.
   */
  private static final String[] failTitles = { "Oh No!", "Oh Non!", "Oh No!", "Ach Nein!", "\u00a1Ay No!" };

  private static final String[] winMessages = { "Yeah!", "Oui!", "Si!", "Ja!", "\u00a1Si!" };

  /**
   * Copied from the application's cheats switch in initResources. When set, the # and 0 keys drive
   * bits 19 and 20, which during play jump to state 80 or add 100000 to player 0's score.
   */
  public boolean cheatsEnabled;

  /**
   * Set by enterMenu when the application supplies an upsell URL. It also raises the main menu's
   * last index to 5 so one more item appears, and it swaps the meaning of items 4 and 5.
   */
  public boolean hasUpsell;

  public String upsellUrl;

  /**
   * Set when a demo URL is supplied. In layouts 0 and 3, play then ends after 60 seconds of
   * unpaused time. Any stage clear also leads to the demo-over state 101 instead of the next
   * stage.
   */
  public boolean isDemo;

  public String demoUrl;

  /**
   * The audio controller. This class only uses its play, fade, stopMusic, stopSound, resume and
   * enableMusic calls and its playing and currentTrack fields.
   */
  public MenuManager audio;

  /**
   * Read by showNotify. savedMusic lets audio resume when the canvas is shown again; savedSound
   * re-enables music at once.
   */
  public boolean savedMusic = false;

  public boolean savedSound = false;

  // Read by pzl.pauseApp: when set, sound stays off after the program is resumed.
  public boolean muted = false;

  /**
   * Set by showNotify and handled at the very end of the next paint, so audio resumes only after a
   * full frame has been drawn.
   */
  public boolean resumeAudio = false;

  /**
   * Draws and measures text. paint points its graphics target at the screen every frame; the
   * backdrop routines point it at images[0] while they draw into it.
   */
  public TextRenderer textRenderer;

  // Key codes released while input was not being processed, replayed on the next update.
  private int[] keyQueue = new int[100];

  /**
   * Cleared by keyPressed and set again by updateKeys. While it is false, releases are queued
   * instead of applied. A key pressed and released between two frames therefore still reads as
   * held and new for exactly one frame.
   */
  private boolean acceptingInput = true;

  /**
   * Number of queued release codes. updateKeys replays them in order and then sets it back to 0.
   */
  private int keyQueueSize = 0;

  /**
   * Pixel gap between a soft-key label and the screen edge it is drawn against.
   */
  private int softKeyMargin = 3;

  /**
   * Result of the last padText call. Callers copy it into scoreTexts before the next call replaces
   * it.
   */
  private String paddedText = "";

  // One bit per logical key; index 10 is fire, 13 to 16 are the directions.
  public long[] bitMasks = { 1L, 2L, 4L, 8L, 16L, 32L, 64L, 128L, 256L, 512L, 65536L, 2048L, 1024L, 4096L, 8192L, 16384L, 32768L, 131072L, 262144L, 524288L, 1048576L, 2097152L };

  /**
   * Indexed by player, 0 for the human and 1 for the computer. previousKeys holds last frame's
   * mask, currentKeyState this frame's mask, and newKeys the bits that were off before and are on
   * now.
   */
  public long[] previousKeys = new long[2];

  public long[] currentKeyState = new long[2];

  public long[] newKeys = new long[2];

  /**
   * The masks the key queries read. loadKeyState copies them from one player's entry, so during
   * player 1's turn in updateGame they hold the computer's simulated keys.
   */
  public long frameKeys;

  public long frameNewKeys;

  /**
   * Live logical key bits from key events. keyPressed sets them, keyReleased and clearKeys clear
   * them, and updateKeys samples them once per paint.
   */
  public long keyBits = 0L;

  /**
   * Label indices for the two soft keys. paint draws both at the bottom of every frame, and label
   * 82 in slot 1 is drawn as an arrow instead of text.
   */
  public boolean[] softLabelSet = { false, false };

  public int[] softLabels = new int[2];

  /**
   * The current drawing target for the helper methods, which add cameraX and cameraY to every
   * position. paint sets it to the screen each frame; setGraphics swaps in an off-screen target.
   */
  public Graphics graphics;

  /**
   * Fixed at 176 by 204 in the constructor rather than read from the device. Many drawing
   * positions are also written as literals for this size, for example 88 as the horizontal centre
   * and 202 as the soft-key baseline.
   */
  public int screenWidth;

  public int screenHeight;

  /**
   * Offset added by every drawing helper. Screen drawing keeps it at 0; setGraphics sets it to the
   * values passed.
   */
  public int cameraX;

  public int cameraY;

  /**
   * Target and camera saved by setGraphics and put back by restoreGraphics. Only one level is
   * kept, so a second setGraphics before restoreGraphics loses the first saved target.
   */
  public Graphics savedGraphics;

  public int savedCameraX;

  public int savedCameraY;

  /**
   * Sine in hundredths at 3-degree steps: 120 entries covering 0 to 357 degrees. Index 30 (90
   * degrees) holds 100 and index 90 (270 degrees) holds -100.
   */
  public static final int[] sineTable = { 0, 5, 10, 15, 20, 25, 30, 35, 40, 45, 49, 54, 58, 62, 66, 70, 74, 77, 80, 83, 86, 89, 91, 93, 95, 96, 97, 98, 99, 99, 100, 99, 99, 98, 97, 96, 95, 93, 91, 89, 86, 83, 80, 77, 74, 70, 66, 62, 58, 54, 50, 45, 40, 35, 30, 25, 20, 15, 10, 5, 0, -5, -10, -15, -20, -25, -30, -35, -40, -45, -49, -54, -58, -62, -66, -70, -74, -77, -80, -83, -86, -89, -91, -93, -95, -96, -97, -98, -99, -99, -100, -99, -99, -98, -97, -96, -95, -93, -91, -89, -86, -83, -80, -77, -74, -70, -66, -62, -58, -54, -50, -45, -40, -35, -30, -25, -20, -15, -10, -5 };

  /**
   * Index of the last image read from the open bundle stream, or -1 after closeResource. The
   * loaders use it to skip forward from the end of that image to the start of the next one.
   */
  private int lastResourceIndex = 0;

  /**
   * True while the startTransition thread runs. paint then draws only the loading overlay and
   * skips all screen logic, so no game code runs alongside the loading work.
   */
  public boolean loading = false;

  /**
   * The bundle stream the image loaders read from. openResource sets it, and loadBackgroundImage
   * also overwrites it with its own stream.
   */
  public DataInputStream dataStream = null;

  public InputStream resourceStream = null;

  /**
   * Meter costs. [0] is charged per chain step and [1] per cleared cell in clearMatches; [2] is
   * charged per landed piece in two-player variant 0.
   */
  public int[] penalties = { 40, 20, 0 };

  /**
   * The first 107 entries of the selected language file. The drawing code indexes it with fixed
   * numbers.
   */
  public String[] labels;

  /**
   * The selected language, 0 to 4. It indexes languageFiles and the static word tables, and state
   * 15 wraps it within that range.
   */
  public int languageIndex;

  public String[] languageFiles = { "/Text_en.bin", "/Text_fr.bin", "/Text_it.bin", "/Text_de.bin", "/Text_es.bin" };

  public boolean logoLoaded = false;

  /**
   * Help texts: entries 107 to 134 of the language file, kept at the same indices so drawing can
   * read indexedStrings[textBase + helpPage]. Lower indices stay null. It is loaded on entering a
   * help state and set to null when back leaves the topic list.
   */
  public String[] indexedStrings;

  /**
   * One row per menu state. [0] is the state the back key (18) returns to, [1] the cursor's last
   * index, and [2] the scene the state needs, or -1 for none. For example, state 2's row { 1, 3, 1
   * } backs out to state 1, offers items 0 to 3 and uses scene 1.
   */
  public int[][] menuLinks = { { 0, 1, 0 }, { 0, 4, 0 }, { 1, 3, 1 }, { 2, 1, 1 }, { 1, 3, 2 }, { 4, 1, 2 }, { 1, 2, 0 }, { 6, 1, 0 }, { -1, 0, -1 }, { 2, 0, 1 }, { 4, 0, 2 }, { 1, 1, -1 }, { 0, 1, -1 }, { 6, 1, 0 }, { 6, 1, -1 }, { 16, 0, 0 }, { 0, 0, 0 }, { 17, 0, 0 }, { 18, 0, 0 }, { 1, 0, 0 } };

  /**
   * The selected item per menu state, indexed by state number. Values persist between visits
   * unless a scene load or a state's own entry code resets them.
   */
  public int[] cursor = new int[32];

  /**
   * Shared cursor for the match screen's menus: the difficulty choice (0 to 2), the pause menu (0
   * to 3) and the retry menu (0 to 1). Each menu sets it on entry.
   */
  public int difficultySelection = 0;

  /**
   * The chosen item in menu states 11 and 12: 0 is the first row at y 120 and 1 the second at y
   * 145. It toggles with (x + 1) & 1.
   */
  public int confirmSelection = 0;

  /**
   * The choice on the demo-over screen: 0 returns to the menus and 1 opens demoUrl.
   */
  public int demoSelection = 0;

  /**
   * The scene whose art is loaded for the menus. -1 makes the next state change load whatever
   * scene menuLinks names for the new state.
   */
  public int currentScene = -1;

  /**
   * Menu timer, plus 3 per frame. It gates key handling in state 1 and drives the scene 2 title
   * drop, and it is zeroed on scene loads, menu moves and during the slide-in.
   */
  public int inputTimer = 0;

  /**
   * Drives the main menu slide-in. It is set to a very large value to end the slide at once (see
   * the drawing of state 1).
   */
  public int slideTimer = 0;

  /**
   * helpTopic 0 shows the topic list, and 1 and 2 open a topic whose pages helpPage counts from 0.
   */
  public int helpTopic = 0;

  public int helpPage = 0;

  /**
   * Number of frames in each of the five gem strips animated on the menu backgrounds, indexed by
   * colour 0 to 4. It is used as the modulus of the frame counter.
   */
  public int[] gemFrameCounts = { 8, 8, 12, 10, 5 };

  /**
   * Scroll position of the description bar. tickerGroup and tickerIndex remember which label is
   * scrolling, so a different label restarts from the right edge.
   */
  public int tickerX = 0;

  public int tickerGroup = -1;

  public int tickerIndex = -1;

  /**
   * 1 or 2, set by reset from playMode. The per-player loops and the second board buffer use it.
   */
  public int playerCount = 1;

  /**
   * 128 numbered slots per player. Among them: 0 the phase, 1 flag bits, 2 and 3 the piece x and y
   * in pixels, 10 the score and 12 its shown value, 13 the chain, 14 the level, 15 the mode, 20
   * the cells cleared, 28 the meter, 32 onward the piece queue in steps of 4, 64 and 65 incoming
   * and outgoing garbage, 100 the difficulty, and 112 to 127 the computer's planning.
   */
  public int[][] players = new int[2][128];

  /**
   * Two boards of 24 rows by 16 columns, with a cell at column + row * 16. 0 is empty, 127 is a
   * wall, and other values are gem kinds. Only columns 1 to boardColumns[layout] of rows 0 to 22
   * are playable.
   */
  public char[][] boards = new char[2][384];

  /**
   * Per-cell link bits from floodGroup (1 right, 2 down, 4 left, 8 up) for variant 1 boards.
   * drawBoard uses the value to pick the joined-gem frame from a strip.
   */
  public char[][] linkFlags = new char[2][384];

  /**
   * Per-cell vertical pixel offsets for board animations: negative after a fall, positive for a
   * rise or a landing squash. Phase 66 moves them back toward 0. The menus reuse entries 0 to 19
   * for gem y positions ([0]) and speeds ([1]).
   */
  public int[][] particles = new int[2][384];

  /**
   * Scratch marks shared by both players. clearMatches sets 0x80 on cells to remove, evaluateRuns
   * sets one bit per trial rotation for the layout-0 hint outlines, and evaluateMoves uses it as
   * floodGroup's visited map.
   */
  public char[] matchFlags = new char[384];

  /**
   * Per player, the cells removed by the last clear, stored as pairs: [2k] is the kind and [2k+1]
   * the cell index relative to the first visible row. Players' slot 22 holds the count, and the
   * clear animations read it.
   */
  public char[][] clearedCells = new char[2][320];

  /**
   * The rank the last result took in the high-score table, or -1. drawResultTable highlights that
   * row in red.
   */
  public int newRecordRank = -1;

  /**
   * The overlay updateGame draws after the boards. 1 and 2 are the intro labels; 3, 8, 9 and 11
   * are result screens; 5 is the difficulty menu; 6 the stage banner; 12 the high-score table; 0
   * means none.
   */
  public int dialogStep = 0;

  public boolean gamePaused = false;

  public boolean exiting = false;

  /**
   * The stage, 0-based and shown as stage + 1. It indexes the computer tables, and it sets the
   * difficulty and fall speed in layouts 2 and 5.
   */
  public int stage = 0;

  /**
   * Unpaused play ticks: plus 3 per update, capped at 359999. The computer switches to its
   * fallback once playTime / 3600, which rises by one every 1200 updates, passes the limit in its
   * table.
   */
  public int playTime = 0;

  /**
   * When demo play started, in milliseconds. Each pause moves it later by the pause's length, so
   * the 60-second limit counts only unpaused time.
   */
  public long demoStartTime = 0L;

  public long pauseStartTime = 0L;

  /**
   * Zero-padded texts for the single-player score panel. padText rebuilds them before they are
   * drawn into the backdrop.
   */
  public String[] scoreTexts = { "00000000", "000", "000000", "000000" };

  /**
   * Number of colours per difficulty for variant 1 pairs. columnColorCounts, set in the
   * constructor, serves the same role for variant 0 columns. The colours drawn run from 1 to the
   * count.
   */
  public int[] pairColorCounts = { 3, 4, 5, 5, 5 };

  public int[] columnColorCounts;

  /**
   * Per-player garbage counters. Only entry 0 is read, and phase 96 lowers it by the outgoing
   * amount, not below 0.
   */
  public int[][] pendingGarbage;

  /**
   * Position and colour offset of the celebration burst over a winning variant 1 board. They are
   * re-rolled once per 60-tick cycle.
   */
  public int burstX;

  public int burstY;

  public int burstColor;

  /**
   * Per-layout board geometry, indexed by layout 0 to 5: the rows shown, the first shown row of
   * the 24-row grid, and the playable columns. Layouts 1 and 4 hold zeros, and reset never selects
   * them.
   */
  public int[] boardRows;

  public int[] firstVisibleRow;

  public int[] boardColumns;

  /**
   * The board layout chosen by reset: 0 for single player and 2 for two players in variant 0; 3
   * for single player and 5 for two players in variant 1.
   */
  public int layout;

  /**
   * Positions per [player][layout]. [0] and [1] are the board's top-left corner and [2] and [3]
   * the next-piece preview. In two-player layouts, [4] and [5] are the meter or attack target.
   */
  public int[][][] boardPositions;

  /**
   * Gem strips from the gem bundle. Each strip holds 12-pixel frames side by side, and the slots
   * are refilled with different strips for the menus and for each mode's match.
   */
  public Image[] gemImages;

  /**
   * 256 random values from 0 to 126, refilled at every match start. Each player reads it through a
   * counter in slot 19, and both counters start at 0 after a reset, so in two-player games both
   * players receive the same colour sequence.
   */
  public char[] randomTable;

  /**
   * When true, a match opens with the difficulty menu (state 8). Otherwise the difficulty follows
   * the layout and stage.
   */
  public boolean chooseDifficulty;

  /**
   * Fall step in pixels per update. At spawn it is indexed by a value computed from the level and
   * stage, which is capped at 30 once the level reaches 30.
   */
  public int[] dropSpeeds;

  /**
   * Cell list filled by floodGroup: entry 0 holds the start cell, and the returned count says how
   * many entries are valid.
   */
  public int[] groupCells;

  /**
   * Computer tuning for variant 0, one row per stage. [0] is the rows below the first visible row
   * before it holds down, [1] the delay between keys, [2] the strategy, [3] the playTime limit,
   * [4] a height threshold, [6] a chance out of 10, [7] the delay before the first key, and [8] to
   * [13] two sets of three weights.
   */
  public int[][] columnsComputerTable;

  /**
   * Computer tuning for variant 1, one row per stage. [0] is the row offset before holding down,
   * [1] the key delay, [2] the strategy (9 skips scoring), [3] the playTime limit, [4] a height
   * threshold and [7] the delay before the first key.
   */
  public int[][] pairsComputerTable;

  /**
   * Whether the previous paint saw midlet.active set. paint uses it to clear active once it has
   * been seen on two paints in a row.
   */
  public boolean wasPaused;

  /**
   * Fills the tables, fixes the screen at 176 by 204 and loads the first language's labels, so
   * text exists before any language is chosen. It then loads or creates the save data and starts
   * the repaint thread last, after every field the thread's paints read has been set.
   */
  public GameCanvas(pzl midlet)
  {
    columnColorCounts = new int[] { 4, 5, 6, 6, 6 };
    pendingGarbage = new int[2][16];
    burstX = 60;
    burstY = 90;
    burstColor = 0;
    boardRows = new int[] { 13, 0, 13, 12, 0, 12 };
    firstVisibleRow = new int[] { 10, 0, 10, 11, 0, 11 };
    boardColumns = new int[] { 6, 0, 6, 6, 0, 6 };
    layout = 0;
    boardPositions = new int[][][] { { { 5, 25, 93, 52 }, { 0 }, { 2, 19, 77, 45, 77, 63 }, { 6, 38, 92, 54 }, { 0 }, { 2, 40, 78, 53 }, { 0 }, { 0 } }, { { 0 }, { 0 }, { 102, 19, 86, 85, 94, 23 }, { 0 }, { 0 }, { 102, 40, 88, 172 }, { 0 }, { 0 } } };
    gemImages = new Image[ImageTable.gemOffsets.length];
    randomTable = new char[256];
    chooseDifficulty = false;
    dropSpeeds = ColorTable.values;
    groupCells = new int[64];
    columnsComputerTable = new int[][] { { 13, 30, 1, 2, 3, 1, 10, 30, 34, 33, 33, 75, 5, 20 }, { 11, 25, 1, 2, 3, 1, 9, 0, 40, 20, 40, 75, 5, 20 }, { 9, 20, 1, 2, 3, 1, 8, 0, 15, 70, 15, 65, 5, 30 }, { 7, 15, 1, 2, 3, 1, 7, 0, 20, 30, 50, 50, 20, 30 }, { 5, 10, 1, 2, 4, 1, 6, 0, 50, 25, 25, 45, 10, 45 }, { 3, 7, 1, 3, 4, 1, 5, 20, 15, 70, 15, 35, 5, 60 }, { 2, 4, 0, 3, 4, 1, 4, 0, 30, 60, 10, 45, 10, 45 }, { 2, 3, 0, 4, 4, 1, 3, 0, 34, 33, 33, 34, 33, 33 }, { 1, 2, 0, 4, 3, 1, 2, 0, 40, 40, 20, 25, 5, 70 }, { 1, 1, 0, 4, 3, 1, 1, 1, 5, 90, 5, 5, 5, 90 } };
    pairsComputerTable = new int[][] { { 13, 30, 9, 2, 0, 1, 10, 40 }, { 8, 10, 8, 2, 1, 1, 0, 0 }, { 5, 10, 7, 2, 2, 1, 8, 0 }, { -1, -1, 6, 2, 7, 1, 0, 0 }, { 3, 8, 5, 2, 6, 1, 6, 0 }, { 2, 6, 4, 3, 6, 1, 5, 10 }, { 1, 4, 3, 3, 6, 1, 4, 0 }, { 0, 2, 2, 4, 7, 1, 3, 0 }, { -1, 0, 1, 4, 7, 1, 2, 0 }, { -1, -1, 0, 4, 8, 0, 0, 0 } };
    wasPaused = false;
    this.midlet = midlet;
    // Full-screen mode gives the canvas the whole display, including the bottom row where paint
    // draws the soft-key labels at y 202.
    setFullScreenMode(true);
    screenWidth = 176;
    screenHeight = 204;
    cameraY = 0;
    cameraX = 0;
    languageIndex = 0;
    loadStrings(languageFiles[languageIndex]);
    random = new Random();
    currentScreen = -1;
    nextScreen = 0;
    textRenderer = new TextRenderer(screenWidth, 5);
    audio = new MenuManager(false);
    saveData = new byte[145];
    // loadSaveData returns false when the store has no record yet or reading fails. In that case
    // the defaults are built and written to the store.
    if (!loadSaveData(saveData)) {
      resetSaveData();
      saveData(saveData);
    }
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Applies a key release by clearing the logical bit that the matching keyPressed case set. If a
   * press has arrived since the last frame, the code is queued instead. Codes with no case are
   * ignored.
   */
  public final void keyReleased(int keyCode)
  {
    // Some platforms report soft keys with negative codes; negating them lets one case handle both
    // signs.
    if (keyCode < 0) {
      keyCode = -keyCode;
    }
    // With swapSoftKeys the two soft-key codes trade places before mapping, so the labels drawn on
    // the swapped sides still match their keys.
    if (swapSoftKeys) {
      if (keyCode == 22) {
        keyCode = 21;
      } else if (keyCode == 21) {
        keyCode = 22;
      }
    }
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
          // On the match screen, soft key 22 is ignored outside states 8 and 101, so its bit 17 is
          // neither set nor cleared there.
          if (currentScreen == 32 && currentState != 8 && currentState != 101) {
            return;
          }
          keyBits &= ~bitMasks[17];
          break;
        case 35:
          // # (code 35) sets a bit only with cheats on. 0 (code 48) drives cheat bit 20 with
          // cheats on and otherwise counts as a plain key on bit 0, like 1, 3, 7, 9 and code 255.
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
        // The number pad mirrors the directions: 2 clears bit 13, 4 bit 14, 6 bit 15 and 8 bit 16,
        // while 5 acts as fire on bit 10.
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
          return;
      }
      return;
    }
    // Queued releases are replayed by updateKeys after the frame's snapshot has been taken.
    keyQueue[keyQueueSize] = keyCode;
    keyQueueSize++;
  }

  /**
   * Sets the logical bit for a pressed key, using the same mapping as keyReleased. Clearing
   * acceptingInput first makes any release before the next frame wait in the queue.
   */
  public final void keyPressed(int keyCode)
  {
    if (keyCode < 0) {
      keyCode = -keyCode;
    }
    acceptingInput = false;
    if (swapSoftKeys) {
      if (keyCode == 22) {
        keyCode = 21;
      } else if (keyCode == 21) {
        keyCode = 22;
      }
    }
    switch (keyCode) {
      // Codes 1, 2, 5 and 6 set the direction bits 13 to 16, and 20 sets fire. The soft keys 21
      // and 22 set bits 18 and 17, and * (42) sets bit 12.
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
        if (currentScreen == 32 && currentState != 8 && currentState != 101) {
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
   * Clears every bit keyPressed can set. showNotify calls it so a key held while the canvas was
   * hidden does not stay down.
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
    previousKeys[0] = currentKeyState[0];
    currentKeyState[0] = keyBits;
    // Holds the bits that are set now but were clear in the previous frame. For example, previous
    // 0x2000 and current 0x12000 give 0x10000, so only fire (bit index 10) counts as new.
    newKeys[0] = ~previousKeys[0] & currentKeyState[0];
    // Player 0 is the human. updateGame later switches to player 1's masks with loadKeyState(1)
    // while it handles the computer.
    loadKeyState(0);
    acceptingInput = true;
    // Releases are replayed only after the snapshot, so a press and release inside one frame is
    // seen as pressed in this frame and released in the next.
    for (int index = 0; index < keyQueueSize; index++) {
      keyReleased(keyQueue[index]);
    }
    keyQueueSize = 0;
    // The soft-key bits are dropped after every snapshot. A held soft key therefore counts as
    // newly pressed only once, and another press is needed to report it again.
    keyBits &= ~(bitMasks[17] | bitMasks[18]);
  }

  /**
   * Selects whose masks the key queries read: 0 for the human, 1 for the computer's simulated
   * keys.
   */
  private void loadKeyState(int player)
  {
    frameKeys = currentKeyState[player];
    frameNewKeys = newKeys[player];
  }

  /**
   * Tests whether logical key index key is down this frame. Index 17 never reads as held, and fire
   * (10) also reads as held while soft-key bit 17 is down.
   */
  private boolean isKeyHeld(int key)
  {
    if (key == 17) {
      return false;
    }
    if (key == 10 && (frameKeys & bitMasks[17]) == bitMasks[17]) {
      return true;
    }
    if ((frameKeys & bitMasks[key]) == bitMasks[key]) {
      return true;
    }
    return false;
  }

  /**
   * Tests whether logical key index key was newly pressed. Index 1 means any new key except bit
   * 18; 10 also accepts a new bit 17; 17 is never reported; 21 is reported every frame fire is
   * held. Every other index tests its own bit.
   */
  private boolean isKeyPressedThisFrame(int key)
  {
    if (key == 17) {
      return false;
    }
    if (key == 1) {
      // Bit 18 is excluded from the any-key test. On the title screen that key therefore opens the
      // exit confirmation instead of counting as any key.
      if ((frameNewKeys & bitMasks[18]) != bitMasks[18] && frameNewKeys != 0L) {
        return true;
      }
    } else if (key == 10 && (frameNewKeys & bitMasks[17]) == bitMasks[17]) {
      return true;
    }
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
    // Sizes other than 1, 2 and 4 write nothing. For example, 10000 with size 4 stores 0x00, 0x00,
    // 0x27, 0x10.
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
    // All 145 bytes are cleared first, so the stage bytes 3 and 4 return to 0 and no continue is
    // offered afterwards.
    for (int index = 0; index < 145; index++) {
      saveData[index] = 0;
    }
    // Byte 2 = 1 selects music rather than vibration.
    saveData[2] = 1;
    // Seeds both tables in descending order, with entry 0 highest. Index 2, for example, writes
    // 8000 to bytes 13 to 16, 300 to bytes 33 to 36, 3 to bytes 49 and 50, and 8 to bytes 69 and
    // 70.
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
    // The defaults are stored at once, so they survive even if the program exits before anything
    // else saves.
    saveData(saveData);
  }

    /**
     * The game thread: asks for a repaint about every 50 ms unless a paint is still running.
     */
    public final void run()
    {
        long nextTick = 0L;
        long nextDraw = 0L;
        while(true)
            try
            {
                // Sleeps out the rest of a 50 ms period measured from nextDraw. A gap of 50 ms or
                // more, or a clock that went backwards, gives a 1 ms sleep instead. For example,
                // 30 ms after nextDraw it sleeps 20 ms and moves nextDraw to now + 20.
                long now = System.currentTimeMillis();
                if(now - nextDraw < 50L && now - nextDraw >= 0L)
                {
                    try
                    {
                        Thread.sleep(50L - (now - nextDraw));
                        nextDraw = now + (50L - (now - nextDraw));
                    }
                    catch(InterruptedException ie) { }
                } else
                {
                    try
                    {
                        Thread.sleep(1L);
                        nextDraw = now + 1L;
                    }
                    catch(InterruptedException ie) { }
                }
                // repaint only queues a request, and the platform calls paint later. Checking the
                // flag avoids piling up requests while a paint is still running.
                if(!painting)
                    repaint();
            }
            catch(Exception e) { }
        
    }

	/**
	 * Stores a labels index for soft-key slot index. paint draws both slots at the bottom of every
	 * frame until they are changed.
	 */
	private void setSoftLabel(int index, int label)
	{
		softLabelSet[index] = true;
		softLabels[index] = label;
	}

    /**
     * Points the drawing helpers at g with the camera at (dx, dy), saving the previous target and
     * camera for restoreGraphics.
     */
    private void setGraphics(Graphics g, int dx, int dy)
    {
        savedGraphics = graphics;
        savedCameraX = cameraX;
        savedCameraY = cameraY;
        graphics = g;
        cameraX = dx;
        cameraY = dy;
    }

    private void restoreGraphics()
    {
        graphics = savedGraphics;
        cameraX = savedCameraX;
        cameraY = savedCameraY;
    }

    private void setColor(int color)
    {
        graphics.setColor(color);
    }

    /**
     * Like all the helpers, it adds the camera offset, so callers pass positions relative to the
     * current target.
     */
    private void fillRect(int x, int y, int width, int height)
    {
        graphics.fillRect(cameraX + x, cameraY + y, width, height);
    }

    private void drawRect(int x, int y, int width, int height)
    {
        graphics.drawRect(cameraX + x, cameraY + y, width, height);
    }

	// Clips to the rectangle shifted by the camera, trimmed to the screen
	private void setClipRect(int clipX, int clipY, int clipWidth, int clipHeight)
	{
        int nClipY;
        // For example, with cameraY 0, clipY -5 and height 20, the clip starts at 0 and is 15
        // high.
        if ((nClipY = clipY + cameraY) < 0)
        {
            clipHeight += clipY + cameraY;
            nClipY = 0;
        }
        int nClipX;
        if ((nClipX = clipX + cameraX) < 0)
        {
            clipWidth += clipX + cameraX;
            nClipX = 0;
        }
        // Overflow past the bottom or right edge is cut at the screen size, measured from the
        // adjusted origin. On the 204-high screen, y 200 with height 12 keeps 4 rows.
        if(cameraY + clipY + clipHeight > screenHeight)
            clipHeight = screenHeight - nClipY;
        if(cameraX + clipX + clipWidth > screenWidth)
            clipWidth = screenWidth - nClipX;
        graphics.setClip(nClipX, nClipY, clipWidth, clipHeight);
    }

	/**
	 * Centres the image by subtracting half its size, rounded down by the shift. A 13-wide image
	 * centred at 88 is drawn from x 82.
	 */
	private void drawImageCentered(Image img, int x, int y)
	{
		drawImageAt(img, x -(img.getWidth() >> 1), y -(img.getHeight() >> 1));
	}

	private void drawImageAt(Image img, int x, int y)
	{
		graphics.drawImage(img, cameraX + x, cameraY + y, Graphics.TOP | Graphics.LEFT);
	}

	private void drawLine(int x, int y, int x2, int y2)
	{
		graphics.drawLine(x + cameraX, y + cameraY, x2 + cameraX, y2 + cameraY);
	}

	/**
	 * Looks the angle up in 3-degree steps, rounding down: sin(100) reads index 33, which holds
	 * 98. The angle must not be negative, because % keeps the sign and the index would fall below
	 * 0.
	 */
	private static int sin(int angle)
	{
		angle %= 360;
		return sineTable[angle / 3];
	}

	/**
	 * Shifts the angle by 90 degrees into the same table: cos(0) reads index 30, which is 100, and
	 * cos(90) reads index 60, which is 0.
	 */
	private static int cos(int angle)
	{
		angle = (angle + 90) % 360;
		return sineTable[angle / 3];
	}

	/**
	 * Vibrates for time milliseconds through the application's Display. Callers use it as a
	 * preview when vibration is switched on, and otherwise only when saveData[2] is 0.
	 */
	private void vibrate(int time)
	{
		Display.getDisplay(midlet).vibrate(time);
	}

	private int randomInt(int range)
	{
		// Gives 0 to range-1; range must be nonzero. Returns 0 when no Random is set.
		if(random != null)
			return Math.abs(random.nextInt() % range);

		return 0;
	}

	/**
	 * Opens a bundled resource by absolute path for the image loaders. lastResourceIndex is not
	 * touched here, so a read sequence starts at the stream's beginning only after closeResource
	 * has set it to -1.
	 */
	private void openResource(String s)
	{
        resourceStream = getClass().getResourceAsStream(s);
        dataStream = new DataInputStream(resourceStream);
	}

	/**
	 * Closing the DataInputStream also closes the resource stream it wraps.
	 */
	private void closeResource()
	{
		try
		{
			dataStream.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		// -1 tells the next loadImage or loadGemImage to skip from the start of the stream.
		lastResourceIndex = -1;
	}

	/**
	 * Reads gem strip i from the open gem bundle and decodes it. The strip spans gemOffsets[i] to
	 * gemOffsets[i + 1], so the offset table has one more entry than there are strips.
	 */
	private Image loadGemImage(int i)
	{
		int size = ImageTable.gemOffsets[i + 1] - ImageTable.gemOffsets[i];
		byte buffer[] = new byte[size];
        try
        {
            // The stream only moves forward: after strip 16, reading strip 17 skips gemOffsets[17]
            // - gemOffsets[17] = 0 bytes. Strips read from one open stream must therefore come in
            // rising order.
            if(lastResourceIndex != -1)
                dataStream.skipBytes(ImageTable.gemOffsets[i] - ImageTable.gemOffsets[lastResourceIndex + 1]);
            else
                dataStream.skipBytes(ImageTable.gemOffsets[i]);
            dataStream.readFully(buffer, 0, size);
        }
        catch(Exception e)
        {
			e.printStackTrace();
		}
		lastResourceIndex = i;
		// Read errors are only printed; decoding still runs on the buffer as it stands.
		return Image.createImage(buffer, 0, size);
	}

	/**
	 * Works like loadGemImage for the image bundle. The result is stored in images[i] and also
	 * returned.
	 */
	private Image loadImage(int i)
	{
        // The old image is released before the new buffer is allocated, so both are not held at
        // once.
        images[i] = null;
        int size = ImageTable.imageOffsets[i + 1] - ImageTable.imageOffsets[i];
        byte buffer[] = new byte[size];
        try
        {
            if(lastResourceIndex != -1)
                dataStream.skipBytes(ImageTable.imageOffsets[i] - ImageTable.imageOffsets[lastResourceIndex + 1]);
            else
                dataStream.skipBytes(ImageTable.imageOffsets[i]);
            dataStream.readFully(buffer, 0, size);
        }
        catch(Exception e)
        {
            System.out.println("idx: " + i);
            System.out.println("nImg.lenght: " + images.length);
            e.printStackTrace();
        }
        images[i] = Image.createImage(buffer, 0, size);
        lastResourceIndex = i;
        return images[i];
    }

	/**
	 * Reads background i from its own bundle, opened from the start, so the order of calls does
	 * not matter. Because it reuses dataStream and resourceStream, it must not run while an image
	 * bundle is open.
	 */
	private Image loadBackgroundImage(int i)
	{
		int size = ImageTable.backgroundOffsets[i + 1] - ImageTable.backgroundOffsets[i];
		byte buffer[] = new byte[size];
		try
        {
            resourceStream = getClass().getResourceAsStream("/RES_BG.bin");
            dataStream = new DataInputStream(resourceStream);
            try
            {
                dataStream.skipBytes(ImageTable.backgroundOffsets[i]);
                dataStream.readFully(buffer, 0, size);
            }
            catch(Exception e)
            {
				System.out.println("idx: " + i);
				System.out.println("nImg.lenght: " + images.length);
				e.printStackTrace();
			}
			dataStream.close();
		}
		catch(IOException e)
		{
			e.printStackTrace();
		}
		return Image.createImage(buffer, 0, size);
	}

	/**
	 * Does the new screen's setup on a separate thread while paint shows the loading overlay.
	 * currentScreen already holds the new screen when the thread reads it.
	 */
	private void startTransition(int i)
	{
		loading = true;
		Thread t = new Thread()
		{
            public final void run()
            {
                try
                {
                    // Match screen 32 runs reset and menu screen 16 runs enterMenu. Other screens
                    // only have stateTimer reset.
                    switch(currentScreen)
                    {
                    default:
                        break;

                    case 32:
                        reset();
                        break;

                    case 16:
                        enterMenu();
                        break;

                    case 256:
                        // Returns without clearing loading, so the loading overlay stays up
                        // until exit.
                        GameCanvas.saveData(saveData);
                        midlet.Exit();
                        return;
                    }
                    // Runs after reset, enterMenu or an unknown screen.
                    stateTimer = 0;
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                }
                // Cleared even after an exception, so the overlay does not stay up.
                loading = false;
            }
		};
		t.start();
	}

	/**
	 * While loading, covers the screen with black and draws labels[22] near the bottom-right
	 * corner with a dark outline. It returns true so paint skips the screen logic.
	 */
	private boolean drawLoadingOverlay(Graphics g)
	{
		if(loading)
		{
			// Fades the audio on every overlay frame while loading continues.
			audio.fade(32);
			// The fill covers one row below the screen height before the clip is set back to the
			// screen size.
			g.setClip(0, 0, screenWidth, screenHeight + 1);
			g.setColor(0);
			g.fillRect(0, 0, screenWidth, screenHeight + 1);
			g.setClip(0, 0, screenWidth, screenHeight);
			g.setColor(0x404040);
			String s = labels[22];
			// Draws the label at the eight neighbouring offsets in dark gray as an outline, then
			// in white on top. It sits right-aligned with a margin of
			// screenWidth/30, 8 pixels on a 240-wide screen.
			for(int k = -1; k <= 1; k++)
			{
				for(int l = -1; l <= 1; l++)
				{
					if(k == 0 && l == 0)
						continue;
					g.drawString(s, (k + screenWidth -
							Font.getDefaultFont().stringWidth(s) -
							(screenWidth / 30)), (l + screenHeight -
							Font.getDefaultFont().getHeight() - 2), Graphics.TOP | Graphics.LEFT);
				}

			}

			g.setColor(0xffffff);
			g.drawString(s, (screenWidth - Font.getDefaultFont().stringWidth(s) -
				(screenWidth / 30)), (screenHeight - Font.getDefaultFont().getHeight() - 2),
				Graphics.TOP | Graphics.LEFT);
			return true;
		} else
		{
			return false;
		}
	}

	/**
	 * Copies record 1 of the store into data and returns true only when at least one byte was
	 * copied. Any exception, including a missing record, makes it return false.
	 */
	private static boolean loadSaveData(byte data[])
	{
		boolean success = false;
		byte savedata[] = null;
		RecordStore rs = null;
		try
		{
			try
			{
				// The store is created if it does not exist. A new store has no record 1, so
				// getRecord throws and the method reports false.
				rs = RecordStore.openRecordStore("PUZZLEPACK", true);
				savedata = rs.getRecord(1);
				int j = savedata.length;
				int k = 0;
				do
				{
					if(k >= j)
					{
						if(k > 0)
							success = true;
						break;
					}
					data[k] = savedata[k];
					k++;
				} while(true);
			}
			finally
			{
				// The store is closed whether or not reading worked.
				if(rs != null)
					rs.closeRecordStore();
			}
		}
		catch(Exception e) { }
		return success;
	}

	/**
	 * Writes the whole array as record 1 and returns whether that succeeded. A fresh store
	 * receives the array through addRecord, which gives the first record ID 1, and later saves
	 * overwrite that record.
	 */
	public static boolean saveData(byte data[])
	{
		boolean result = false;
		RecordStore rs = null;
		try
		{
			try
			{
				rs = RecordStore.openRecordStore("PUZZLEPACK", true);
				if(rs.getNumRecords() == 0)
					rs.addRecord(data, 0, data.length);
				else
					rs.setRecord(1, data, 0, data.length);
				result = true;
			}
			finally
			{
				if(rs != null)
					rs.closeRecordStore();
			}
		}
		catch(Exception e) { }
		return result;
	}

	/**
	 * Loads labels from a language file. The file holds entries of a 2-byte big-endian length
	 * followed by that many bytes, and the first 107 entries become labels 0 to 106.
	 */
	private void loadStrings(String s)
	{
		byte b[] = readResourceBytes(s);
		labels = new String[107];
		int offset = 0;
        try
        {
            for(int i = 0; i < 107; i++)
            {
                short len = readShort(b, offset);
                offset += 2;
                // new String over a byte range decodes with the platform's default encoding.
                labels[i] = new String(b, offset, len);
                offset += len;
            }
        }
        catch(Exception e) { }
		// Runs the collector and pauses 100 ms before returning, as the other heavy load steps
		// here do.
		System.gc();
		try
		{
			Thread.sleep(100L);
		}
		catch(InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Reads the help pages, entries 107 to 134 of the same language file, into the same indices
	 * after skipping the first 107 entries. For example, variant 0 topic 2 starts at entry 112.
	 */
	private void loadIndexedStrings(String s)
	{
		byte b[] = readResourceBytes(s);
		indexedStrings = new String[135];
		int offset = 0;
        try
        {
            for(int i = 0; i < 107; i++)
            {
                short len = readShort(b, offset);
                offset += 2;
                offset += len;
            }

            for(int i = 107; i < 135; i++)
            {
                short len = readShort(b, offset);
                offset += 2;
                indexedStrings[i] = new String(b, offset, len);
                // Prints each loaded entry to standard output.
                logLine("INDEX  " + i + ": " + indexedStrings[i]);
                offset += len;
            }

        }
        catch(Exception e) { }
		System.gc();
	}

	/**
	 * Reads a whole resource into an array sized by resourceLength, which reads the resource once
	 * just to count its bytes. The resource is then opened again and read byte by byte.
	 */
	private byte[] readResourceBytes(String s)
	{
		byte b[] = new byte[resourceLength(s)];
		try
		{
			// s.getClass() is String's class. A path starting with / resolves from the bundle root
			// whatever class it is called on.
			DataInputStream stream = new DataInputStream(s.getClass().getResourceAsStream(s));
			for(int j = 0; j < b.length; j++)
			{
				b[j] = stream.readByte();
			}

			stream.close();
		}
		catch(IOException e) { }
		return b;
	}

	/**
	 * Counts the bytes by reading to the end. An IOException leaves the count at what had been
	 * read so far.
	 */
	private static int resourceLength(String s)
	{
		int count = 0;
		try
		{
			InputStream in = s.getClass().getResourceAsStream(s);
			while(in.read() >= 0) 
				count++;
			in.close();
		}
		catch(IOException e) { }
		return count;
	}

	/**
	 * Combines two bytes big-endian. Masking with 0xff stops bytes above 127 from sign-extending:
	 * 0x01 and 0x2C give 300.
	 */
	private static short readShort(byte data[], int offset)
	{
		int ch1 = data[offset] & 0xff;
		int ch2 = data[offset + 1] & 0xff;
		return (short)((ch1 << 8) + ch2);
	}

	/**
	 * Prepares the menu screen on the transition thread. It chooses the first menu state from
	 * variant, reads the application's URLs on the first entry and loads the menu art shared by
	 * all scenes.
	 */
	public final void enterMenu()
	{
		// -1 never equals a nextState, so updateMenu's next frame enters nextState with
		// stateEntered set.
		currentState = -1;
		
		// Variant -1 starts at state 15 and clears the cursor; variant 0 starts at 2, any other at
		// 4.
		if(variant == -1)
		{
			nextState = 15;
			for(int j = 0; j < cursor.length; j++)
				cursor[j] = 0;

			// Raising menuLinks[1][1] to 5 makes the main menu's last item, the upsell entry,
			// reachable with the cursor.
			if(midlet.upsellURL != null)
			{
				hasUpsell = true;
				upsellUrl = midlet.upsellURL;
				menuLinks[1][1] = 5;
			}
			if(midlet.demoURL != null)
			{
				isDemo = true;
				demoUrl = midlet.demoURL;
			}
		} else
		if(variant == 0)
			nextState = 2;
		else
			nextState = 4;
		gamePaused = false;
		stateEntered = false;
		// With currentScene at -1, the first state's scene loads again even if it was loaded
		// before.
		currentScene = -1;
		
		initResources();
	}

	/**
	 * Drops images[1] when the menu screen is left. State 1 reloads it when it finds the slot
	 * empty.
	 */
	private void releaseImage()
	{
		images[1] = null;
	}

	/**
	 * Loads the art shared by all menus. Images 0 and 1 are read only on the first call, tracked
	 * by logoLoaded. Gem strips 0 to 10 and 16 fill the slots of the same number, and strip 17
	 * goes into slot 11.
	 */
	private void initResources()
	{
        openResource("/RES_IMG.bin");
        if(!logoLoaded)
            loadImage(0);
        if(!logoLoaded)
        {
            loadImage(1);
            logoLoaded = true;
        }
        loadImage(5);
        loadImage(7);
        closeResource();
        openResource("/RES_IMG.bin");
        loadImage(5);
        loadImage(7);
        closeResource();
        openResource("/RES_GEM.bin");
        for(int j = 0; j < 5; j++)
            gemImages[0 + j] = loadGemImage(0 + j);

        for(int j = 0; j < 6; j++)
            gemImages[5 + j] = loadGemImage(5 + j);

        gemImages[16] = loadGemImage(16);
        gemImages[11] = loadGemImage(17);
        closeResource();
        // Resets the text renderer and gives it an area GameConstants.textAreaWidth wide and 14
        // high.
        textRenderer.reset();
        textRenderer.setArea(0, 0, GameConstants.textAreaWidth, 14);
        textRenderer.layout();
        if(midlet.cheats)
            cheatsEnabled = true;
    }

    // Runs one frame of the menu screens: handles the input of the current state, then draws it.
    private void updateMenu() {
        // Column 2 of menuLinks names the scene of the new state, and -1 keeps the current
        // scene. Scene resources are reloaded only when the scene actually changes.
        if (currentState != nextState) {
            if (currentScene != menuLinks[nextState][2] && menuLinks[nextState][2] != -1) {
                currentScene = menuLinks[nextState][2];
                // inputTimer restarts with every scene load, which also restarts the scene 2 title
                // drop.
                inputTimer = 0;
                // Seeds 20 gems just below the screen. On the 204-high screen, y runs from 204 to
                // 254 and the speed from 1 to 6 pixels per frame.
                for (int i = 0; i < 20; i++) {
                    particles[0][i] = screenHeight + randomInt(screenHeight / 4);
                    particles[1][i] = 1 + randomInt(screenHeight / 30);
                }
                switch (currentScene) {
                // Scene 0 serves states 0, 1, 6, 7, 13 and 15 to 19, following column 2 of
                // menuLinks, and loads their art.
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
                // Scene 1 serves the variant 0 menus, states 2, 3 and 9. It frees gem strips 0 to
                // 4 and the logo, loads images 9 to 11 and strips 11 to 14 into slots 17 to 20,
                // and starts track 1.
                case 1:
                    audio.fade(32);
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
                    audio.play(1, 16);
                    break;
                // Scene 2 serves the variant 1 menus, states 4, 5 and 10. It frees strips 5 to 10
                // and 16 and the logo, loads images 12 and 13 and strip 22 into slot 21, and
                // starts track 2.
                case 2:
                    audio.fade(32);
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
                    audio.play(2, 16);
                    break;
                }
            }
            // stateEntered is true for exactly the first frame of a state, and the per-state setup below
            // keys off it.
            currentState = nextState;
            frameCounter = 0;
            stateEntered = true;
        } else {
            // frameCounter, inputTimer and slideTimer advance by 3 per frame, so frameCounter / 3 in
            // the drawing code counts frames.
            stateEntered = false;
            frameCounter += 3;
            inputTimer += 3;
            slideTimer += 3;
        }
        switch (currentState) {
        case 0:
            if (stateEntered) {
                setSoftLabel(0, 84);
                setSoftLabel(1, 81);
            }
            // Any new key other than bit 18 opens the main menu and restarts its slide-in.
            if (isKeyPressedThisFrame(1)) {
                nextState = 1;
                slideTimer = 0;
                cursor[1] = 0;
                break;
            } else if (isKeyPressedThisFrame(18)) {
                // Bit 18 on the title opens exit confirmation state 12, which returns here.
                nextState = 12;
                confirmSelection = 1;
                setSoftLabel(1, 80);
                break;
            }
            break;
        case 1:
            if (stateEntered) {
                // images[1] is null after scene 1 or 2 freed it. The main menu then drops those
                // scenes' images 9 to 13 and reloads the logo and gem strips 0 to 10 and 16.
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
                    audio.play(5, 16);
                    menuMusicPending = false;
                }
                setSoftLabel(1, 80);
            }
            if (isKeyPressedThisFrame(10)) {
                // inputTimer is zeroed after every move and on every frame of the slide-in, then rises
                // by 3 a frame. Requiring more than 3 drops a press made in the first frame after
                // a move. A press that fails the check completes the slide instead.
                if (inputTimer > 3) {
                    // Items 4 and 5 swap meaning with hasUpsell. When hasUpsell is false, the label
                    // lookup for cursor 4 in the drawing step shifts by one to follow this order.
                    int urlItem = hasUpsell ? 4 : 5;
                    int exitItem = hasUpsell ? 5 : 4;
                    // Item 0 enters the variant 1 menu (state 4), item 1 the variant 0 menu (state
                    // 2), item 2 the options (state 6), and item 3 state 17, which shows the
                    // version text.
                    switch (cursor[currentState]) {
                    case 0:
                        variant = 1;
                        nextState = 4;
                        break;
                    case 1:
                        variant = 0;
                        nextState = 2;
                        break;
                    case 2:
                        nextState = 6;
                        break;
                    case 3:
                        nextState = 17;
                        break;
                    }
                    // The exit item shares confirmation code with state 12. menuLinks returns
                    // state 11 to the main menu and state 12 to the title.
                    if (cursor[currentState] == exitItem) {
                        nextState = 11;
                        confirmSelection = 1;
                    }
                    if (cursor[currentState] == urlItem) {
                        nextState = 19;
                        break;
                    }
                } else {
                    inputTimer = 0;
                    slideTimer = 99999999;
                    break;
                }
            } else if (isKeyPressedThisFrame(14)) {
                if (inputTimer > 3) {
                    // Column 1 of menuLinks is the state's last cursor index, and column 0 is
                    // the state that key 18 returns to. Moving up from 0 wraps to the last item,
                    // and moving down from the last item wraps to 0.
                    cursor[currentState] = cursor[currentState] > 0 ? cursor[currentState] - 1
                            : menuLinks[currentState][1];
                    inputTimer = 0;
                    break;
                } else {
                    inputTimer = 0;
                    slideTimer = 99999999;
                    break;
                }
            } else if (isKeyPressedThisFrame(15)) {
                if (inputTimer > 3) {
                    cursor[currentState] = cursor[currentState] < menuLinks[currentState][1]
                            ? cursor[currentState] + 1
                            : 0;
                    inputTimer = 0;
                    break;
                } else {
                    inputTimer = 0;
                    slideTimer = 99999999;
                    break;
                }
            } else if (isKeyPressedThisFrame(18)) {
                nextState = menuLinks[currentState][0];
                break;
            }
            break;
        case 2:
        case 3:
        case 4:
        case 5:
            if (stateEntered) {
                setSoftLabel(0, 84);
                setSoftLabel(1, 80);
            }
            // States 2 and 4 are the variant 0 and variant 1 menus. States 3 and 5 choose where a
            // two-player game starts.
            if (isKeyPressedThisFrame(10)) {
                switch (currentState) {
                case 2:
                    switch (cursor[currentState]) {
                    case 0:
                        // Item 0 sets up the two-player game against the computer and offers the
                        // reached stage saved in byte 3. Item 1 starts single player, item 2 shows
                        // the results table and item 3 opens help.
                        playMode = 2;
                        stage = 0;
                        if (saveData[3] != 0) {
                            stage = saveData[3];
                            // The saved stage is capped at 9, the last stage, because a finished
                            // run stores 9.
                            if (stage > 9) {
                                stage = 9;
                            }
                        }
                        nextState = 3;
                        break;
                    case 1:
                        playMode = 0;
                        nextScreen = 32;
                        audio.stopSound();
                        break;
                    case 2:
                        setSoftLabel(0, 86);
                        setSoftLabel(1, 80);
                        nextState = 8;
                        break;
                    case 3:
                        nextState = 9;
                        helpTopic = 0;
                        break;
                    }
                    break;
                case 3:
                case 5:
                    // Item 0 starts from stage 0, and item 1 continues from the stage set in state
                    // 2 or 4. Both switch to the match screen through nextScreen, and the loading
                    // thread then calls reset.
                    switch (cursor[currentState]) {
                    case 0:
                        stage = 0;
                        nextScreen = 32;
                        audio.stopSound();
                        break;
                    case 1:
                        nextScreen = 32;
                        audio.stopSound();
                        break;
                    case 2:
                        stage = 4;
                        nextScreen = 32;
                        break;
                    }
                    break;
                case 4:
                    switch (cursor[currentState]) {
                    case 0:
                        playMode = 2;
                        stage = 0;
                        if (saveData[3 + 1] != 0) {
                            stage = saveData[3 + 1];
                            if (stage > 9) {
                                stage = 9;
                            }
                        }
                        nextState = 5;
                        break;
                    case 1:
                        playMode = 0;
                        nextScreen = 32;
                        audio.stopSound();
                        break;
                    case 2:
                        setSoftLabel(0, 86);
                        setSoftLabel(1, 80);
                        nextState = 8;
                        break;
                    case 3:
                        nextState = 10;
                        helpTopic = 0;
                        break;
                    }
                    break;
                }
                break;
            } else if (isKeyPressedThisFrame(14)) {
                cursor[currentState] = cursor[currentState] > 0 ? cursor[currentState] - 1
                        : menuLinks[currentState][1];
                if (currentState == 1) {
                    inputTimer = 0;
                    slideTimer = 99999999;
                    break;
                } else if ((currentState == 3 || currentState == 5) && saveData[3 + variant] == 0) {
                    // Without a saved stage for this variant the cursor is held at 0, so the
                    // continue item cannot be selected.
                    cursor[currentState] = 0;
                    break;
                }
            } else if (isKeyPressedThisFrame(15)) {
                cursor[currentState] = cursor[currentState] < menuLinks[currentState][1] ? cursor[currentState] + 1
                        : 0;
                if (currentState == 1) {
                    inputTimer = 0;
                    slideTimer = 99999999;
                    break;
                } else if ((currentState == 3 || currentState == 5) && saveData[3 + variant] == 0) {
                    cursor[currentState] = 0;
                    break;
                }
            } else if (isKeyPressedThisFrame(18)) {
                // States 3 and 5 return to their variant menu. States 2 and 4 return to the main
                // menu after fading the audio, and they set menuMusicPending so state 1 restarts
                // the menu track.
                nextState = menuLinks[currentState][0];
                if (currentState == 3 || currentState == 5) {
                    break;
                } else {
                    menuMusicPending = true;
                    audio.fade(32);
                    break;
                }
            }
            break;
        case 6:
            if (stateEntered) {
                setSoftLabel(0, 84);
                setSoftLabel(1, 80);
            }
            // Item 0 toggles music. Item 1 switches between music (byte 2 = 1) and vibration (0);
            // choosing vibration stops the music and vibrates once as a preview. Item 2 opens the
            // reset confirmation, and left and right also toggle items 0 and 1.
            if (isKeyPressedThisFrame(10)) {
                switch (cursor[currentState]) {
                case 0:
                    if (cursor[currentState] == 0) {
                        if (!audio.playing) {
                            audio.enableMusic();
                            audio.play(5, 16);
                            saveData[2] = 1;
                        } else {
                            audio.stopMusic();
                        }
                    }
                    break;
                case 1:
                    if (cursor[currentState] == 1) {
                        if (saveData[2] == 0) {
                            saveData[2] = 1;
                        } else {
                            audio.stopMusic();
                            saveData[2] = 0;
                            vibrate(400);
                        }
                    }
                    break;
                case 2:
                    nextState = 7;
                    break;
                }
                break;
            } else if (isKeyPressedThisFrame(13)) {
                if (cursor[currentState] > 0) {
                    cursor[currentState]--;
                    break;
                } else {
                    cursor[currentState] = menuLinks[currentState][1];
                    break;
                }
            } else if (isKeyPressedThisFrame(16)) {
                if (cursor[currentState] < menuLinks[currentState][1]) {
                    cursor[currentState]++;
                    break;
                } else {
                    cursor[currentState] = 0;
                    break;
                }
            } else if (isKeyPressedThisFrame(15)) {
                if (cursor[currentState] == 0) {
                    if (!audio.playing) {
                        saveData[2] = 1;
                        audio.enableMusic();
                        audio.play(5, 16);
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
                        vibrate(400);
                        break;
                    }
                } else {
                    break;
                }
            } else if (isKeyPressedThisFrame(14)) {
                if (cursor[currentState] == 0) {
                    if (!audio.playing) {
                        saveData[2] = 1;
                        audio.enableMusic();
                        audio.play(5, 16);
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
                        vibrate(400);
                        break;
                    }
                } else {
                    break;
                }
            } else if (isKeyPressedThisFrame(18)) {
                // The settings are written to the store when the options are left.
                saveData(saveData);
                nextState = menuLinks[currentState][0];
                break;
            }
            break;
        case 7:
        case 13:
            // States 7 and 13 ask twice before resetting, and each starts with the second item
            // selected, so a single fire press never resets.
            if (stateEntered) {
                cursor[currentState] = 1;
            }
            if (isKeyPressedThisFrame(10)) {
                // In state 13, item 0 resets the save data, restarts the menu music and shows
                // state 14. In state 7, item 0 moves on to the second question.
                if (currentState != 7) {
                    if (cursor[currentState] == 0) {
                        resetSaveData();
                        audio.enableMusic();
                        audio.play(5, 16);
                        nextState = 14;
                        break;
                    } else {
                        nextState = menuLinks[currentState][0];
                        break;
                    }
                } else if (cursor[currentState] == 0) {
                    nextState = 13;
                    break;
                } else {
                    nextState = menuLinks[currentState][0];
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
                nextState = menuLinks[currentState][0];
                break;
            }
            break;
        case 8:
            // State 8 shows the results table, and back returns to the current variant's menu.
            if (isKeyPressedThisFrame(18)) {
                if (variant == 0) {
                    nextState = 2;
                    break;
                } else {
                    nextState = 4;
                    break;
                }
            } else {
                break;
            }
        case 9:
        case 10:
            if (stateEntered) {
                // The help text is loaded on entry and dropped again when back leaves the topic
                // list, so it is only held while help is open.
                loadIndexedStrings(languageFiles[languageIndex]);
            }
            switch (helpTopic) {
            case 0:
                if (isKeyPressedThisFrame(10)) {
                    // helpTopic selects the open help topic and helpPage the page inside it. helpTopic 0 is
                    // the topic list, and cursor 0 and 1 open topics 1 and 2.
                    helpTopic = cursor[currentState] + 1;
                    helpPage = 0;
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
                    indexedStrings = null;
                    System.gc();
                    if (variant == 0) {
                        nextState = 2;
                        break;
                    } else {
                        nextState = 4;
                        break;
                    }
                } else {
                    break;
                }
            default:
                if (isKeyPressedThisFrame(10)) {
                    int pageCount = 0;
                    // These page counts must match the ones in the drawing code: 5 for topic 1,
                    // and 12 (variant 0) or 6 (variant 1) for topic 2. Fire on the last page
                    // returns to the topic list.
                    switch (helpTopic) {
                    case 1:
                        pageCount = variant == 0 ? 5 : 5;
                        break;
                    case 2:
                        pageCount = variant == 0 ? 12 : 6;
                        break;
                    }
                    if (helpPage < pageCount - 1) {
                        helpPage++;
                        break;
                    } else {
                        helpTopic = 0;
                        break;
                    }
                } else if (isKeyPressedThisFrame(14)) {
                    if (helpPage > 0) {
                        helpPage--;
                        break;
                    }
                } else if (isKeyPressedThisFrame(15)) {
                    int pageCount = 0;
                    switch (helpTopic) {
                    case 1:
                        pageCount = variant == 0 ? 5 : 5;
                        break;
                    case 2:
                        pageCount = variant == 0 ? 12 : 6;
                        break;
                    }
                    if (helpPage < pageCount - 1) {
                        helpPage++;
                        break;
                    }
                } else if (isKeyPressedThisFrame(18)) {
                    helpTopic = 0;
                    break;
                }
                break;
            }
            break;
        case 11:
        case 12:
            if (stateEntered) {
                // confirmSelection toggles between 0 and 1 with (x + 1) & 1 and starts at 1, so the
                // second item is preselected. Choosing 0 starts the fade with nextScreen 256.
                confirmSelection = 1;
            }
            if (isKeyPressedThisFrame(10)) {
                // Item 0 fades the audio and requests screen 256, through which paint saves and
                // exits.
                if (confirmSelection == 0) {
                    audio.fade(32);
                    nextScreen = 256;
                    break;
                } else {
                    nextState = menuLinks[currentState][0];
                    break;
                }
            } else if (isKeyPressedThisFrame(13)) {
                confirmSelection = (confirmSelection + 1) & 1;
                break;
            } else if (isKeyPressedThisFrame(16)) {
                confirmSelection = (confirmSelection + 1) & 1;
                break;
            } else if (isKeyPressedThisFrame(18)) {
                nextState = menuLinks[currentState][0];
                if (currentState == 12) {
                    // Back restores the soft label the previous screen used: 81 for the title and
                    // 80 for the main menu.
                    setSoftLabel(1, 81);
                    break;
                } else {
                    setSoftLabel(1, 80);
                    break;
                }
            } else {
                break;
            }
        case 14:
            if (stateEntered) {
                setSoftLabel(0, 86);
                setSoftLabel(1, 80);
            }
            if (isKeyPressedThisFrame(18)) {
                nextState = menuLinks[currentState][0];
                break;
            }
            break;
        // Language menu: up and down wrap through the five languages, fire loads that language's
        // labels and moves to the audio prompt, and back exits the program.
        case 15:
            if (isKeyPressedThisFrame(13)) {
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
                nextState = 16;
                break;
            } else if (isKeyPressedThisFrame(18)) {
                nextScreen = 256;
                break;
            }
            break;
        case 16:
            // Fire turns music on and back turns it off. Both continue to splash state 18.
            if (isKeyPressedThisFrame(10)) {
                audio.enableMusic();
                audio.play(5, 16);
                saveData[2] = 1;
                nextState = 18;
            }
            if (isKeyPressedThisFrame(18)) {
                audio.stopMusic();
                nextState = 18;
                break;
            }
            break;
        case 17:
            if (stateEntered) {
                setSoftLabel(0, 86);
                setSoftLabel(1, 80);
            }
            if (isKeyPressedThisFrame(18)) {
                setSoftLabel(0, 84);
                // Back from this screen uses row 0, column 1 of menuLinks, not this state's
                // column 0.
                nextState = menuLinks[0][1];
                break;
            }
            break;
        case 18:
            if (stateEntered) {
                stateTimer = 0;
                break;
            }
            break;
        case 19:
            // State 19: item 0 returns, and item 1 opens upsellUrl, after which openUrl asks paint
            // to exit.
            if (stateEntered) {
                setSoftLabel(0, 84);
                setSoftLabel(1, 80);
                cursor[19] = 0;
            }
            if (isKeyPressedThisFrame(10)) {
                if (cursor[19] == 0) {
                    nextState = menuLinks[19][0];
                    break;
                } else {
                    openUrl(upsellUrl);
                    break;
                }
            } else if (isKeyPressedThisFrame(13)) {
                cursor[19] = (cursor[19] + 1) & 1;
                break;
            } else if (isKeyPressedThisFrame(16)) {
                cursor[19] = (cursor[19] + 1) & 1;
                break;
            } else if (isKeyPressedThisFrame(18)) {
                nextState = menuLinks[19][0];
                setSoftLabel(1, 80);
                break;
            } else {
                break;
            }
        }
        // Drawing starts here. The scene background goes first, then the current state's content
        // on top of it.
        setClipRect(0, 0, screenWidth, screenHeight);
        switch (currentScene) {
        case 0:
            graphics.setClip(0, 0, screenWidth, screenHeight + 1);
            setColor(0);
            fillRect(0, 0, screenWidth, screenHeight + 1);
            setClipRect(0, 0, screenWidth, screenHeight);
            graphics.setClip(0, 0, screenWidth, screenHeight + 1);
            setColor(0);
            fillRect(0, 0, screenWidth, screenHeight + 1);
            setClipRect(0, 0, screenWidth, screenHeight);
            break;
        case 1:
            if (currentState != 9) {
                cachedHelpTopic = -1;
                cachedHelpPage = -1;
                cachedHelpItem = -1;
                setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
                int columnWidth = screenWidth / 10;
                // Ten gem columns fall across the screen. Each column uses strip i % 6 and has
                // three trail gems above it animated at different rates.
                for (int i = 0; i < 10; i++) {
                    // Each gem strip holds 12x12 frames side by side. The 12x12 clip shows one of
                    // them, chosen by shifting the image left. frameCounter / 3 & 3 cycles through
                    // 0..3 once per frame; for example, frameCounter 15 gives frame 1, a 12 px shift.
                    setClipRect(i * columnWidth, particles[0][i], 12, 12);
                    drawImageAt(gemImages[5 + (i % 6)], (i * columnWidth) - (12 * (frameCounter / 3 & 3)),
                            particles[0][i]);
                    int upperY = particles[0][i] - 24;
                    int trailX = (i * columnWidth) + 2;
                    setClipRect(trailX, upperY, 13, 12);
                    drawImageAt(gemImages[16], trailX - 32, upperY - (12 * ((((frameCounter + (i * 8)) / 3) / 4) % 6)));
                    int middleY = particles[0][i] - 12;
                    setClipRect(trailX, middleY, 13, 12);
                    drawImageAt(gemImages[16], trailX - 32,
                            middleY - (12 * ((((frameCounter + (i * 1)) / 3) / 2) % 6)));
                    int lowerY = particles[0][i] - 0;
                    setClipRect(trailX, lowerY, 13, 12);
                    drawImageAt(gemImages[16], trailX - 32,
                            lowerY - (12 * (((frameCounter + (i * 4)) / 3) % 6)));
                    // Moves each gem by its speed. Past the bottom it wraps above the top by
                    // screenHeight + 48 and gets a new speed; for example, y 210 becomes -42.
                    particles[0][i] = particles[0][i] + particles[1][i];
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
                cachedHelpTopic = -1;
                cachedHelpPage = -1;
                cachedHelpItem = -1;
                setColor(0);
                fillRect(0, 0, screenWidth, screenHeight);
                int columnWidth = screenWidth / 20;
                // Twenty gems rise from the bottom. particles[0] counts up from the bottom edge,
                // so the drawing subtracts it from screenHeight.
                for (int i = 0; i < 20; i++) {
                    setClipRect(i * columnWidth, screenHeight - particles[0][i], 12, 12);
                    // gemFrameCounts gives the frame count of each strip, and the frame advances
                    // every 4th frame. The strip is shifted 108 px left before the frame offset is
                    // applied.
                    drawImageAt(gemImages[0 + (i % 5)], (i * columnWidth) - 108 - (12 * (((frameCounter / 3) / 4) % gemFrameCounts[i % 5])),
                            screenHeight - particles[0][i]);
                    particles[0][i] = particles[0][i] - particles[1][i];
                    // A gem that passes the top re-enters below the bottom with a new speed.
                    if (particles[0][i] < 0) {
                        particles[0][i] = particles[0][i] + (screenHeight + 48);
                        particles[1][i] = 1 + randomInt(screenHeight / 30);
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);
                // inputTimer is reset when the scene is entered and grows by 3 a frame. The title
                // therefore drops from 120 px above its rest position and settles after 40 frames.
                int offsetY = -120 + inputTimer;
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
            // State 0 draws 20 rising gems: the first ten from strips 5 to 10 and the next ten
            // from strips 0 to 4. Each wraps back below the screen once it is above y -24.
            for (int i = 0; i < 10; i++) {
                setClipRect(i * firstRowSpacing, particles[0][i], 12, 12);
                drawImageAt(gemImages[5 + (i % 6)], (i * firstRowSpacing) - (12 * (frameCounter / 3 & 3)),
                        particles[0][i]);
                particles[0][i] = particles[0][i] - particles[1][i];
                if (particles[0][i] < -24) {
                    particles[0][i] = particles[0][i] + (screenHeight + 48);
                    particles[1][i] = 1 + randomInt(screenHeight / 30);
                }
            }
            for (int i = 0; i < 10; i++) {
                setClipRect(i * secondRowSpacing, particles[0][i + 10], 12, 12);
                drawImageAt(gemImages[0 + (i % 5)], (i * secondRowSpacing) - 108 - (12 * (((frameCounter / 3) / 4) % gemFrameCounts[i % 5])),
                        particles[0][i + 10]);
                particles[0][i + 10] = particles[0][i + 10] - particles[1][i + 10];
                if (particles[0][i + 10] < -24) {
                    particles[0][i + 10] = particles[0][i + 10] + (screenHeight + 48);
                    particles[1][i + 10] = 1 + randomInt(screenHeight / 30);
                }
            }
        // State 0 has no break and continues into this case, which draws the logo and the bottom
        // image over its gems.
        case 1:
            setClipRect(0, 0, screenWidth, screenHeight);
            drawImageCentered(images[1], screenWidth / 2, 63);
            drawImageCentered(images[2], screenWidth / 2, 195);
            if (currentState == 0) {
                // The prompt blinks: frameCounter / 3 & 8 is 0 for eight frames and 8 for the next
                // eight.
                if ((frameCounter / 3 & 8) == 0) {
                    textRenderer.wrapWidth = screenWidth;
                    textRenderer.drawText(0, labels[29], screenWidth / 2,
                            195 - ((195 - (63 + (images[1].getHeight() / 2))) / 2), 160);
                }
                // inputTimer stays 0 on the title, so it starts counting from 0 when the main menu
                // opens.
                inputTimer = 0;
                return;
            } else {
                // slideTimer starts at 0 when state 1 is entered from state 0 and grows by 3 a frame,
                // so this offset grows by 30 a frame from -160. The menu text appears once it
                // passes 240, which happens when slideTimer reaches 42 after 14 frames. Setting slideTimer
                // to 99999999 makes the offset 999999830 at once, still inside int range, which
                // skips the slide.
                int slideOffset = (slideTimer * 10) - 160;
                setClipRect(0, 0, screenWidth, screenHeight);
                drawImageCentered(images[1], screenWidth / 2, 63);
                if (slideOffset > 240) {
                    int labelIndex = 31 + cursor[currentState];
                    if (!hasUpsell && cursor[currentState] == 4) {
                        labelIndex++;
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                    textRenderer.drawText(0, labels[labelIndex], screenWidth / 2, 140, 40);
                    int textWidth = textRenderer.measureWidth(0, labels[labelIndex]) / 2;
                    // The two arrow images sit on either side of the label, which is centred at
                    // 88, half the 176-pixel width.
                    drawImageCentered(images[3], (88 - textWidth) - images[3].getWidth() - 2, 140);
                    drawImageCentered(images[4], 88 + textWidth + images[3].getWidth() + 2, 140);
                    drawLabel(currentState, labelIndex - 31, 180);
                    break;
                }
                // While the menu slides in, inputTimer is zeroed every frame, so the inputTimer > 3 checks
                // in state 1 fail and a key press only skips the slide. After the slide ends,
                // inputTimer reads 3 and then 6, so input is taken from the second frame on.
                inputTimer = 0;
                return;
            }
        case 2:
            // States 2 to 5 draw a highlight band at y 140, the current item's text with arrows
            // around it, and the scrolling description bar ending at y 180.
            drawSlot(140 - (textRenderer.lineHeight(0) / 2), 0, textRenderer.lineHeight(0));
            int optionWidth = textRenderer.wrappedWidth(0, labels[37 + cursor[currentState]], 0);
            textRenderer.drawText(0, labels[37 + cursor[currentState]], screenWidth / 2, 140, 40);
            drawArrows((screenWidth / 2) - (optionWidth / 2) - (images[7].getWidth() * 2),
                    (screenWidth / 2) + (optionWidth / 2) + (images[7].getWidth() * 2), 140);
            drawLabel(currentState, cursor[currentState], 180);
            break;
        case 3:
            drawSlot(140 - (textRenderer.lineHeight(0) / 2), 0, textRenderer.lineHeight(0));
            // stage is 0-based and shown 1-based. With the cap of 9, the highest number shown is
            // 10.
            int continueWidth = (cursor[currentState] == 1) ? textRenderer.wrappedWidth(0, (labels[46] + " " + labels[23]) + " " + (stage + 1), 0)
                    : textRenderer.wrappedWidth(0, labels[45], 0);
            if (cursor[currentState] == 1) {
                textRenderer.drawText(0, (labels[46] + " " + labels[23]) + " " + (stage + 1), screenWidth / 2, 140, 40);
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
            // State 4 narrows the wrap width so the text leaves room for arrows, four arrow-widths
            // in total.
            int width = 4 * images[7].getWidth();
            int width2 = screenWidth - (14 + width);
            textRenderer.wrapWidth = width2;
            int hintWidth = textRenderer.wrappedWidth(0, labels[41 + cursor[currentState]], 0);
            textRenderer.drawText(0, labels[41 + cursor[currentState]], screenWidth / 2, 140, 160);
            drawArrows(88 - (hintWidth / 2) - (width / 2), 88 + (hintWidth / 2) + (width / 2), 140);
            drawLabel(currentState, cursor[currentState], 180);
            break;
        case 5:
            // When the continue text is wider than the screen it wraps, so the band doubles in
            // height and the arrows move to the screen edges.
            if (textRenderer.measureWidth(0, (labels[46] + " " + labels[23]) + " " + (stage + 1)) > screenWidth) {
                drawSlot((140 - textRenderer.lineHeight(0)), 0, 2 * textRenderer.lineHeight(0));
            } else {
                drawSlot(140 - (textRenderer.lineHeight(0) / 2), 0, textRenderer.lineHeight(0));
            }
            int levelTextWidth = (cursor[currentState] == 1) ? textRenderer.wrappedWidth(0, (labels[46] + " " + labels[23]) + " " + (stage + 1), 0)
                    : textRenderer.wrappedWidth(0, labels[45], 0);
            if (cursor[currentState] == 1) {
                textRenderer.drawText(0, (labels[46] + " " + labels[23]) + " " + (stage + 1), screenWidth / 2, 140, 160);
            } else {
                textRenderer.drawText(0, labels[45], screenWidth / 2, 140, 40);
            }
            if (saveData[3 + variant] != 0) {
                if (textRenderer.measureWidth(0, (labels[46] + " " + labels[23]) + " " + (stage + 1)) > screenWidth) {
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
            int lineHeight = textRenderer.lineHeight(0);
            setColor(0);
            // Black lines on every other row darken the scene behind the options.
            for (int i = 0; i < screenHeight; i += 2) {
                fillRect(0, i, screenWidth, 1);
            }
            textRenderer.drawText(0, labels[33], screenWidth / 2, 20, 40);
            drawSlot(45, cursor[currentState], lineHeight);
            // Both rows show labels[24] or labels[25]. The music row follows audio.playing, and
            // the vibration row indexes by saveData[2], showing labels[24] when it is 0.
            String[] onOffLabels = {labels[24], labels[25]};
            String musicLabel = labels[24];
            if (!audio.playing) {
                musicLabel = labels[25];
            }
            int arrowWidth = images[7].getWidth();
            int labelWidth = textRenderer.measureWidth(0, labels[25]);
            // Both arrow pairs are spaced around x 130 by half the width of labels[25] plus two
            // arrow widths on each side.
            int arrowLeft = (130 - (labelWidth >> 1)) - (arrowWidth << 1);
            int arrowRight = (130 + (labelWidth >> 1)) + (arrowWidth << 1);
            int arrowY = 20 + (lineHeight >> 1);
            textRenderer.drawText(0, labels[53], 20, 45, 0);
            textRenderer.drawText(0, "" + musicLabel, 130, 45, 8);
            drawArrows(arrowLeft, arrowRight, (arrowY + 45) - 20);
            textRenderer.drawText(0, labels[54], 20, 70, 0);
            textRenderer.drawText(0, "" + onOffLabels[saveData[2]], 130, 70, 8);
            drawArrows(arrowLeft, arrowRight, (arrowY + 70) - 20);
            textRenderer.drawText(0, labels[55], 20, 95, 0);
            drawLabel(currentState, cursor[currentState], 180);
            break;
        case 7:
        case 13:
            setColor(0);
            for (int i = 0; i < screenHeight; i += 2) {
                fillRect(0, i, screenWidth, 1);
            }
            if (currentState == 7) {
                textRenderer.drawText(0, labels[20], screenWidth / 2, 60, 160);
            } else {
                textRenderer.drawText(0, labels[21], screenWidth / 2, 60, 160);
            }
            drawSlot(120 - (textRenderer.lineHeight(0) / 2), cursor[currentState], textRenderer.lineHeight(0));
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
            if (helpTopic != cachedHelpTopic || (helpTopic == cachedHelpTopic && helpPage != cachedHelpPage)
                    || cursor[currentState] != cachedHelpItem || (variant == 0 && helpTopic == 2 && helpPage == 0)) {
                drawBackground();
                setClipRect(8, 8, screenWidth - 16, (screenHeight - 16) - 5);
                switch (helpTopic) {
                case 0:
                    textRenderer.drawText(0, labels[6], screenWidth >> 1, 22, 8);
                    int height = (textRenderer.lineHeight(0)) >> 1;
                    int height2 = textRenderer.wrappedHeight(0,
                                    labels[(variant == 0 ? 56 : 58) + cursor[currentState]]);
                    // The selected topic gets a band with rows 45 pixels apart, matching the
                    // spacing of the two topic names drawn below.
                    drawWideSlot((screenHeight / 2) - height, cursor[currentState], height2);
                    setColor(16777215);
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
                    // textBase is the topic's first help entry: 107 and 112 for variant 0, 124 and
                    // 129 for variant 1. pageCount matches the counts used by the key handling
                    // above.
                    switch (helpTopic) {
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
                    // The page number is positioned from the width of the text without spaces and
                    // drawn with the spaces included.
                    textRenderer.drawText(0, "" + (helpPage + 1) + " / " + pageCount,
                            (screenWidth - (8 + textRenderer.measureWidth(0, "" + (helpPage + 1) + "/" + pageCount)))
                                    + 7,
                            173, 8);
                    textRenderer.wrapWidth = textAreaWidth;
                    // textBase + helpPage must stay inside the strings loaded on entry. For
                    // example, variant 0, topic 2, page 12 reads index 123.
                    textRenderer.drawText(0, indexedStrings[textBase + helpPage], 7, 40, 2);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    // Back and forward arrows appear only when another page exists in that
                    // direction.
                    if (helpPage != 0) {
                        drawImageAt(images[7],
                                (7 - images[7].getWidth()) + 10, 10 + 6);
                    }
                    if (helpPage + 1 != pageCount) {
                        drawImageAt(images[5], (screenWidth - 15) - 2, 10 + 6);
                    }
                    if (variant == 0) {
                        switch (helpTopic) {
                        case 2:
                            switch (helpPage) {
                            case 0:
                                // Topic 2's first page in variant 0 shows an image with a flame
                                // growing above y 188.
                                int imageX = (screenWidth / 2) - (images[11].getWidth() / 2);
                                drawImageAt(images[11], imageX, 150);
                                // The flame height runs from 0 to 33 in steps of 3 as frameCounter
                                // advances. It is drawn as five 1 px columns, darkest at the edges
                                // and full red (0xFF0000) in the middle.
                                int flameHeight = frameCounter % 36;
                                setColor(9371648);
                                fillRect(imageX + 2, 188 - flameHeight, 1, flameHeight);
                                fillRect(imageX + 2 + 4, 188 - flameHeight, 1, flameHeight);
                                setColor(13565952);
                                fillRect(imageX + 2 + 1, 188 - flameHeight, 1, flameHeight);
                                fillRect(imageX + 2 + 3, 188 - flameHeight, 1, flameHeight);
                                setColor(16711680);
                                fillRect(imageX + 2 + 2, 188 - flameHeight, 1, flameHeight);
                                break;
                            case 3:
                                // Pages 4 to 6 show an animated gem strip of four frames, stepped
                                // once per frame.
                                setClipRect(81, 40, 12, 12);
                                drawImageAt(gemImages[20], 81 - (12 * (frameCounter / 3 & 3)),
                                        40);
                                break;
                            case 4:
                                setClipRect(81, 40, 12, 12);
                                drawImageAt(gemImages[19], 81 - (12 * (frameCounter / 3 & 3)),
                                        40);
                                break;
                            case 5:
                                setClipRect(81, 40, 12, 12);
                                drawImageAt(gemImages[18], 81 - (12 * (frameCounter / 3 & 3)),
                                        40);
                                break;
                            }
                        }
                    } else {
                        switch (helpTopic) {
                        case 2:
                            switch (helpPage) {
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
            // Remembers what was drawn so the next frame can skip drawing until something changes.
            cachedHelpTopic = helpTopic;
            cachedHelpPage = helpPage;
            cachedHelpItem = cursor[currentState];
            break;
        case 11:
        case 12:
            // Exit confirmation: the band follows confirmSelection over the rows at y 120 and 145.
            drawSlot(120 - (textRenderer.lineHeight(0) / 2), confirmSelection, textRenderer.lineHeight(0));
            setColor(16777215);
            textRenderer.wrapWidth = screenWidth;
            textRenderer.drawText(0, labels[11], screenWidth / 2, 60, 160);
            textRenderer.drawText(0, labels[2], screenWidth / 2, 120, 40);
            textRenderer.drawText(0, labels[3], screenWidth / 2, 145, 40);
            break;
        case 14:
            setColor(0);
            for (int i = 0; i < screenHeight; i += 2) {
                fillRect(0, i, screenWidth, 1);
            }
            textRenderer.wrapWidth = screenWidth - 4;
            textRenderer.drawText(0, labels[12], screenWidth / 2, 60, 160);
            break;
        case 15:
            drawLanguageMenu(graphics);
            break;
        case 16:
            drawAudioPrompt(graphics);
            break;
        case 17:
            setColor(0);
            for (int i = 0; i < screenHeight; i += 2) {
                fillRect(0, i, screenWidth, 1);
            }
            // About screen: labels[7], a fixed title line, and the MIDlet-Version property from
            // the application descriptor.
            textRenderer.drawText(0, labels[7], screenWidth / 2, 20, 72);
            textRenderer.drawText(0, "Acme Puzzle Pack BLUE", screenWidth / 2, 40, 8);
            textRenderer.drawText(0, "v" + midlet.getAppProperty("MIDlet-Version"),
                    screenWidth / 2, 40 + textRenderer.lineHeight(0), 8);
            textRenderer.wrapWidth = screenWidth;
            textRenderer.drawText(0, "© ACME 2007", screenWidth / 2, screenHeight - 40, 72);
            break;
        case 18:
            setColor(16777215);
            fillRect(0, 0, screenWidth, screenHeight);
            drawImageCentered(images[0], screenWidth / 2, screenHeight / 2);
            // State 18 reads keys during drawing. It leaves for state 0 on key 10 or 18, or once
            // stateTimer reaches 120; stateTimer is reset when the state is entered.
            if (isKeyPressedThisFrame(10) || isKeyPressedThisFrame(18)) {
                nextState = 0;
            }
            if (stateTimer >= 120) {
                nextState = 0;
                break;
            }
            break;
        case 19:
            setColor(0);
            for (int i = 0; i < screenHeight; i += 2) {
                fillRect(0, i, screenWidth, 1);
            }
            drawSlot((120 + (cursor[19] * 25)) - (textRenderer.lineHeight(0) / 2), 0,
                    textRenderer.lineHeight(0));
            textRenderer.drawText(0, labels[3], screenWidth / 2, 120, 40);
            textRenderer.drawText(0, labels[2], screenWidth / 2, 145, 40);
            textRenderer.drawText(0, labels[35], screenWidth / 2, 20, 40);
            break;
        }
    }

    /**
     * Draws the description bar for menu group (a menu state) and item index above bottom: a black
     * band with white and grey edges, with labels[offset + index] scrolling through it. Group 0
     * draws nothing.
     */
    private void drawLabel(int group, int index, int bottom) {
        if (group == 0) return;
        int height = textRenderer.lineHeight(0);
        // bottom becomes the band's top, one line height plus 2 above the y that was passed in.
        bottom -= height + 2;            
        setColor(0x000000);
        fillRect(0, bottom, screenWidth, height);
        setColor(0xFFFFFF);
        drawLine(0, bottom - 1, screenWidth, bottom - 1);
        drawLine(0, bottom + height + 1, screenWidth, bottom + height + 1);
        setColor(0x808080);
        drawLine(0, bottom, screenWidth, bottom);
        drawLine(0, bottom + height, screenWidth, bottom + height);
        int offset = 0;
        // Offsets per group: state 1 uses 60, state 2 uses 66, states 3 and 5 use 74, state 4 uses
        // 70 and state 6 uses 76.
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
        if (group == tickerGroup && index == tickerIndex) {
            // Scrolls 2 pixels per frame and restarts at the right edge once the whole text has
            // left on the left. A 100-pixel label restarts after tickerX passes -100.
            tickerX -= 2;
            if (tickerX < -textRenderer.measureWidth(0, labels[offset + index])) tickerX = screenWidth;
        }
        else {
            tickerGroup = group;
            tickerIndex = index;
            tickerX = screenWidth;
        }
        textRenderer.drawText(0, labels[offset + index], tickerX, bottom + (height >> 1) + 1, 33);
    }

    /**
     * Draws the left arrow (images[7]) with its left edge at left and the right arrow (images[5])
     * with its right edge at right, both centred on centerY using images[5]'s height.
     */
    private void drawArrows(int left, int right, int centerY) {
        drawImageAt(images[7], left, centerY - images[5].getHeight() / 2);
        drawImageAt(images[5], right - images[5].getWidth(), centerY - images[5].getHeight() / 2);        
    }

    /**
     * The band for row begins at top + 25*row. For example, top=60, row=2 puts the outline at 108
     * and the fill at 109, height+3 high.
     */
    private void drawSlot(int top, int row, int height) {
        setColor(0xFFFFFF);
        drawRect(0, top + (row * 25) - 2, screenWidth, height + 4);
        setColor(0x0404A0);
        fillRect(0, top + (row * 25) - 1, screenWidth, height + 3);
    }

    /**
     * The same band as drawSlot, but with rows 45 pixels apart, the spacing of the help topic
     * list.
     */
    private void drawWideSlot(int top, int row, int height) {
        setColor(0xFFFFFF);
        drawRect(0, top + (row * 45) - 2, screenWidth, height + 4);
        setColor(0x0404A0);
        fillRect(0, top + (row * 45) - 1, screenWidth, height + 3);
    }

    /**
     * Draws the five-row results table for the current variant from saveData. Row focus is
     * highlighted in red. textRenderer.wrapWidth is still narrowed to one column width when this
     * returns.
     */
    private void drawResultTable(int focus) {
        int digitOffset = 0, divisor = 0;

        int titleWidth = screenWidth - (variant == 0 ? 10 : 12);
        int columnShift = variant == 0 ? 10 : 22;
        
        drawBackground();        
        
        textRenderer.wrapWidth = titleWidth;
        textRenderer.drawText(0, labels[47 + variant], screenWidth / 2, 20, 160);
        setColor(0xFFFFFF);
        
        int firstColumnX, columnWidth;
        if (variant == 0) {
            firstColumnX = 74;
            columnWidth = 32;
        }
        else {
            firstColumnX = 17;
            columnWidth = 38;
        }
        int h = textRenderer.lineHeight(0);
        // Variant 1 has three header columns (49..51) and variant 0 has four (49..52). The fourth
        // value, level, is only drawn for variant 0.
        if (variant == 1) {
            textRenderer.drawText(0, labels[49], firstColumnX + columnWidth + columnShift, 60, 4);
            textRenderer.wrapWidth = columnWidth;
            textRenderer.drawText(0, labels[50], firstColumnX + 2 * columnWidth + columnShift + 5, 60, 4);
            textRenderer.drawText(0, labels[51], firstColumnX + 3 * columnWidth + columnShift + 5, 60, 4);
        }
        else {
            textRenderer.drawText(0, labels[49], firstColumnX - 3, 60, 4);
            textRenderer.wrapWidth = columnWidth;
            textRenderer.drawText(0, labels[50], firstColumnX + columnWidth + 1, 60, 4);
            textRenderer.drawText(0, labels[51], firstColumnX + 2 * columnWidth, 60, 4);
            textRenderer.drawText(0, labels[52], firstColumnX + 3 * columnWidth, 60, 4);
        }
        
        int address = variant == 0 ? 5 : 75;
        
        for (int i = 0; i < 5; i++) {
            setColor(focus == i ? 0xFF0000 : 0xFFFFFF);
            int score = ((saveData[address + (i << 2)] << 24) & 0xFF000000) | 
                    ((saveData[address + (i << 2) + 1] << 16) & 0xFF0000) |
                    ((saveData[address + (i << 2 )+ 2] << 8) & 0xFF00) |
                    (saveData[address + (i << 2) + 3] & 0xFF) ;
            
            int gems = ((saveData[address + 20 + (i << 2)] << 24) & 0xFF000000) | 
                    ((saveData[address + 20 + (i << 2) + 1] << 16) & 0xFF0000) |
                    ((saveData[address + 20 + (i << 2 )+ 2] << 8) & 0xFF00) |
                    (saveData[address + 20 + (i << 2) + 3] & 0xFF) ;
            
            int chain = ((saveData[address + 20 + 20 + (i << 1)] << 8) & 0xFF00) |
                    (saveData[address + 20 + 20 + (i << 1) + 1] & 0xFF) ;
            
            int level = ((saveData[address + 20 + 40 + (i << 1)] << 8) & 0xFF00) |
                    (saveData[address + 20 + 40 + (i << 1) +  1] & 0xFF) ;
            
            textRenderer.drawText(0, "" + (i + 1), 17, 70 + (i + 1) * h, 2);

            divisor = 1;
            digitOffset = 0;           
            
            if (variant == 1) {
                for (int j = 0; j < 8; j++) {
                    if (j != 0 && (score / divisor) == 0) break;
                    textRenderer.drawText(0, "" + (score / divisor) % 10, 17 + columnWidth - digitOffset + columnShift, 70 + (i + 1) * h, 2);
                    divisor *= 10;
                    digitOffset += textRenderer.lineHeight(0) / 2;
                }
                textRenderer.drawText(0, "" + gems, 17 + 2 * columnWidth + columnShift, 70 + (i + 1) * h, 2);
                textRenderer.drawText(0, "" + chain, 17 + 3 * columnWidth + columnShift, 70 + (i + 1) * h, 2);
            }
            else {
                for (int j = 0; j < 8; j++) {
                    if (j != 0 && (score / divisor) == 0) break;
                    textRenderer.drawText(0, "" + (score / divisor) % 10, firstColumnX - digitOffset + 4, 70 + (i + 1) * h, 2);
                    divisor *= 10;
                    digitOffset += textRenderer.lineHeight(0) / 2;
                }
                textRenderer.drawText(0, "" + gems, firstColumnX + 1 * columnWidth + 5, 70 + (i + 1) * h, 2);
                textRenderer.drawText(0, "" + chain, firstColumnX + 2 * columnWidth - 2, 70 + (i + 1) * h, 2);
                textRenderer.drawText(0, "" + level, firstColumnX + 3 * columnWidth - 4, 70 + (i + 1) * h, 2);
            }
        }
    }

    /**
     * Fills the 256-entry table that nextRandom draws from, so randomTable needs at least 256
     * entries.
     */
    private void initRandomTable() {
        for (int i = 0; i < 256; i++) randomTable[i] = (char) randomInt(127);
    }

    // Slot 19 of each row counts the draws taken from the random table
    private int nextRandom(int index, int mod) {
        players[index][19]++;
        return randomTable[players[index][19] % 256] % mod;
    }

    /**
     * Left-pads value with zeros into paddedText, so padText(7, 3) gives "007". A value already
     * at least paddedLength long is kept as is.
     */
    private void padText(int value, int paddedLength) {
        paddedText = "" + value;
        if (paddedText.length() >= paddedLength) return;
        do {
            if (paddedText.length() != paddedLength) {
                paddedText = "0" + paddedText;
            }
            else {
                return;
            }
        }
        while(true);
    }

    public final void reset() {
        int size = players[0].length;
        for (int i = 0; i < size; i++) {
            players[0][i] = 0;
            players[1][i] = 0;
        }
        currentState = 2;
        nextState = 2;
        dialogStep = 0;
        if (variant == 0) {
            // playMode 1 leaves chooseDifficulty, layout and playerCount as they were from the
            // previous game.
            switch (playMode) {
                case 0: chooseDifficulty = true; layout = 0; playerCount = 1; break;
                case 1: break;
                case 2: chooseDifficulty = false; layout = 2; playerCount = 2; break;
                default: break;
            }
        }       
        else {
            switch (playMode) {
                case 0: chooseDifficulty = true; playerCount = 1; layout = 3; break;
                case 1: break;
                case 2: chooseDifficulty = false; playerCount = 2; layout = 5; break;            
                default: break;
            }
        }
        initRandomTable();
        startGame();
    }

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
            loadImage(2);
            loadImage(10);
            loadImage(11);
        }
        else {
            for (int i = 6; i < 11; i++ ) gemImages[i] = null;
            openResource("/RES_GEM.bin");
            for (int i = 0; i < 5; i++) gemImages[0 + i] = loadGemImage(0 + i);
            gemImages[16] = loadGemImage(16);
            closeResource();
            openResource("/RES_IMG.bin");
            loadImage(2);
            loadImage(13);
        }
        closeResource();
        System.gc();
        Thread.yield();
    }

    /**
     * Draws the match backdrop into the off-screen images[0]. Nothing is drawn over it unless
     * playerCount is 2.
     */
    private void drawBackdrop() {
        Graphics g = images[0].getGraphics();
        textRenderer.graphics = g;
        setGraphics(g, 0, 0);
        if (variant == 0) {
            if (playerCount == 2) {
                drawImageAt(loadBackgroundImage(2), 0, 0);
                setColor(0xFFFFFF);
                textRenderer.drawText(0, labels[26], 35, 181 + textRenderer.lineHeight(0) / 3, 40);
                textRenderer.drawText(0, labels[27], 142, 181 + textRenderer.lineHeight(0) / 3, 40);                
                // stage is shown counting from 1.
                textRenderer.drawText(0, labels[102] + (stage + 1), screenWidth / 2, 181 + textRenderer.lineHeight(0) / 3, 40);
            }
        }
        else {
            if (playerCount == 2) drawImageAt(loadBackgroundImage(0), 0, 0);
            if (playerCount == 2) {
                textRenderer.drawText(0, labels[26], 32, 195 + textRenderer.lineHeight(0) / 3 - 1, 40);
                textRenderer.drawText(0, labels[27], 144, 195 + textRenderer.lineHeight(0) / 3 - 1, 40);
                textRenderer.drawText(0, labels[102] + (stage + 1), screenWidth / 2, 195 + textRenderer.lineHeight(0) / 3 - 1, 40);
            }
        }
        restoreGraphics();
        setSoftLabel(0, 86);
        setSoftLabel(1, 86);
    }

    private void startGame() 
    {      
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
        
      
        // layout must be a valid index into boardColumns and boardRows. Each cell is 12 pixels, so 10
        // columns make a 120-pixel-wide image.
        images[1] = Image.createImage(boardColumns[layout] * 12, boardRows[layout] * 12);
        // The second board buffer exists only in playerCount 2.
        if (playerCount == 2) images[2] = Image.createImage(boardColumns[layout] * 12, boardRows[layout] * 12);

        openResource("/RES_IMG.bin");
        if (variant == 0) {
            if (images[16] == null) loadImage(9);
        }
        else {
            if (images[26] == null) loadImage(12);
            loadImage(14);
        }
        closeResource();
        Graphics g = images[0].getGraphics();
        textRenderer.graphics = g;
        setGraphics(g, 0, 0);        
        if (variant == 1) {
            if (layout == 3) {                
                drawImageAt(loadBackgroundImage(1), 0, 0);           
                System.gc();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException ex) {
                    ex.printStackTrace();
                }
                textRenderer.drawText(0, labels[89], 91, 105, 2);
                textRenderer.drawText(0, labels[90], 140, 105, 2);
                textRenderer.drawText(0, labels[91], 91, 134, 2);
                textRenderer.drawText(0, labels[92], 91, 163, 2);
            }
        }        
        else {
            if (layout == 0) {                
                drawImageAt(loadBackgroundImage(3), 0, 0);                
                int boxWidth = 0;
                if ( (boxWidth = textRenderer.measureWidth(0, labels[97] + " ")) < textRenderer.measureWidth(0, labels[98] + " ") ) boxWidth = textRenderer.measureWidth(0, labels[98] + " ");
                if ( boxWidth < textRenderer.measureWidth(0, labels[99] + " ") ) boxWidth = textRenderer.measureWidth(0, labels[99] + " ");
                setColor(0x2F1E12);
                fillRect(90, 98, boxWidth, textRenderer.lineHeight(0));
                textRenderer.drawText(0, labels[97], 92, 98, 2);
                setColor(0x2F1E12);
                fillRect(90, 126, boxWidth, textRenderer.lineHeight(0));
                textRenderer.drawText(0, labels[98], 92, 126, 2);
                setColor(0x2F1E12);
                fillRect(90, 154, boxWidth, textRenderer.lineHeight(0));
                textRenderer.drawText(0, labels[99], 92, 154, 2);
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
            for (int i = 0; i < 11; i++) gemImages[i] = loadGemImage(5 + i);
            gemImages[11] = loadGemImage(16);
            gemImages[12] = loadGemImage(24);
            gemImages[15] = loadGemImage(25);
        }
        else {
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

    public int savedOriginY;

    // =========================================================================
    // One frame: update the current state, then draw it
    // =========================================================================
    private void updateGame() {
        // ---- housekeeping: detect state change ---------------------------
        if (currentState != nextState) {
            // nextState is the requested state. It takes effect at the start of the next update,
            // and frameCounter and stateEntered mark the first update of the new state.
            currentState = nextState;
            frameCounter = 0;
            stateEntered = true;
        } else {
            stateEntered = false;
            // frameCounter gains 3 per update, so a threshold like 120 is 40 updates into a state.
            frameCounter += 3;
        }

        switch (currentState) {
            case 0:   // start a match
            case 1: { // start the next stage, keeping the score
                dialogStep = 0;
                System.gc();
                try { Thread.sleep(100L); } catch (InterruptedException error) { error.printStackTrace(); }
                initRandomTable();
                drawBackdrop();
                int length = players[0].length;
                if (currentState == 1) {
                    int savedValue = players[0][10];
                    for (int j = 0; j < length; j++) {
                        players[0][j] = 0;
                        players[1][j] = 0;
                    }
                    players[0][10] = savedValue;
                    players[0][12] = players[0][10];
                } else {
                    for (int idx = 0; idx < length; idx++) {
                        players[0][idx] = 0;
                        players[1][idx] = 0;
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
                // With chooseDifficulty the difficulty select (state 8) comes first. Otherwise
                // difficulty comes from the layout and stage: 0 before stage 2, 1 before stage 4,
                // then 2, and always 2 outside layouts 2 and 5.
                if (chooseDifficulty) {
                    nextState = 8;
                    difficultySelection = 0;
                    setSoftLabel(1, 80);
                } else {
                    if (layout == 5 || layout == 2) {
                        if (stage < 2) {
                            players[0][100] = 0;
                            players[1][100] = 0;
                        } else if (stage < 4) {
                            players[0][100] = 1;
                            players[1][100] = 1;
                        } else {
                            players[0][100] = 2;
                            players[1][100] = 2;
                        }
                    } else {
                        players[0][100] = 2;
                        players[1][100] = 2;
                    }

                    nextState = 16;
                }
                players[0][15] = variant;
                players[1][15] = variant;
                players[0][24] = 0;
                players[1][24] = 0;
                players[0][76] = 0;
                players[1][76] = 0;
                players[0][77] = 0;
                players[1][77] = 0;
                if (layout == 0) {
                    // Slot 28 is the meter value. It starts at 100 in layout 0 and at 500
                    // elsewhere, and 500 draws an empty meter.
                    players[0][28] = 100;
                    players[1][28] = 100;
                } else {
                    players[0][28] = 500;
                    players[1][28] = 500;
                }
                gamePaused = false;
                exiting = false;
                for (int row = 0; row < 24; row++) {
                    for (int col = 0; col < BOARD_COLS; col++) {
                        // Column 0, every column past boardColumns[layout], and row 23 are filled with
                        // 127 as walls. The scans and gravity rely on them to stop inside the 384
                        // cells.
                        if (col == 0 || col >= boardColumns[layout] + 1 || row == 23) {
                            boards[0][col + row * BOARD_COLS] = 127;
                            boards[1][col + row * BOARD_COLS] = 127;
                        } else {
                            boards[0][col + row * BOARD_COLS] = 0;
                            boards[1][col + row * BOARD_COLS] = 0;
                        }
                    }
                }
                players[0][0] = 0;
                players[1][0] = 0;
                for (int row = 0; row < 6; row++) {
                    if (players[0][15] == 0) {
                        for (int col = 0; col < 3; col++) {
                            players[0][32 + col + row * 4] = nextRandom(0, columnColorCounts[players[0][100]]) + 1;
                        }
                    } else {
                        for (int col = 0; col < 2; col++) {
                            players[0][32 + col + row * 4] = nextRandom(0, pairColorCounts[players[0][100]]) + 1;
                        }
                    }
                    if (players[1][15] == 0) {
                        for (int col = 0; col < 3; col++) {
                            players[1][32 + col + row * 4] = nextRandom(1, columnColorCounts[players[0][100]]) + 1;
                        }
                    } else {
                        for (int col = 0; col < 2; col++) {
                            players[1][32 + col + row * 4] = nextRandom(1, pairColorCounts[players[1][100]]) + 1;
                        }
                    }
                }
                break;
            }

            case 2:
                nextState = 0;
                break;

            case 8:
                dialogStep = 5;
                if (isKeyPressedThisFrame(18)) {
                    nextScreen = 16;
                }

                if (isKeyPressedThisFrame(21)) { // selection commit
                    dialogStep = 0;
                    nextState = 16;
                    // The menu row (0..2) becomes the difficulty and the starting level is 0, 5 or
                    // 10. In layout 0 the starting score is 0, 20000 or 50000. These must stay in
                    // step with the strings shown by dialog step 5.
                    players[0][100] = difficultySelection;
                    setSoftLabel(0, 86);
                    setSoftLabel(1, 86);
                    drawBackdropStrip();
                    players[0][14] = difficultySelection * 5;
                    
                    if (layout == 2 || layout == 5) {
                        players[1][100] = players[0][100];
                        players[1][14] = players[0][14];
                    }

                    if (layout == 0) {
                        switch (players[0][100]) {
                            case 1: players[0][10] = 20000; break;
                            case 2: players[0][10] = 50000; break;
                            default: break;
                        }
                        players[0][12] = players[0][10];
                    }
                } else {
                    if (isKeyPressedThisFrame(13)) { // up
                        if (difficultySelection > 0) difficultySelection--;
                        else difficultySelection = 2;
                    } else if (isKeyPressedThisFrame(16)) { // down
                        if (difficultySelection < 2) difficultySelection++;
                        else difficultySelection = 0;
                    }
                }
                break;

            case 10:
                if (stateEntered) {
                    setSoftLabel(0, 86);
                    setSoftLabel(1, 85);
                }
                dialogStep = 11;
                if (isKeyPressedThisFrame(18)) {
                    nextScreen = 16;
                }
                break;

            case 16: // level transition in
                frameCounter = 0;
                dialogStep = 0;
                nextState = 32;
                if (layout == 2 || layout == 5) {
                    dialogStep = 6;
                } else {
                    dialogStep = 1;
                }
                break;

            case 32: // level transition fade/out
                if (dialogStep == 6) {
                    // frameCounter counts 3 per update from 0. The stage banner shows until 123, that
                    // is 41 updates, then restarts at 0 with the first label. The second label
                    // follows after 90, and play starts after 180.
                    if (frameCounter > 120) {
                        dialogStep = 1;
                        frameCounter = 0;
                    }
                } else if (frameCounter > 180) {
                    dialogStep = 0;
                    nextState = 48;
                    playTime = 0;
                    gamePaused = false;
                    demoStartTime = System.currentTimeMillis();
                    setSoftLabel(1, 82);
                } else if (frameCounter > 90) {
                    dialogStep = 2;
                }
                break;

            // =================================================================
            // play game
            // =================================================================
            case 48: {
                if (cheatsEnabled && isKeyPressedThisFrame(19)) {
                    nextState = 80;
                }
                if (cheatsEnabled && isKeyPressedThisFrame(20)) {
                    players[0][10] += 100000;
                }

                // paused from outside the canvas
                if (midlet.active && !gamePaused) {
                    difficultySelection = 0;
                    gamePaused = true;
                    audio.fade(32);
                    if (isDemo) {
                        pauseStartTime = System.currentTimeMillis();
                    }
                    setSoftLabel(1, 83);
                }

                if (isKeyPressedThisFrame(18)) {
                    if (gamePaused) {
                        gamePaused = false;
                        if (isDemo) {
                            // Paused time is added to the start time, so the 60-second demo limit
                            // counts only unpaused play. A 10-second pause moves demoStartTime
                            // 10000 ms later.
                            demoStartTime += System.currentTimeMillis() - pauseStartTime;
                        }
                        setSoftLabel(0, 86);
                        setSoftLabel(1, 82);
                        if (audio.playing) {
                            if (variant == 0) audio.play(0, 16);
                            else audio.play(3, 16);
                        }
                    } else {
                        difficultySelection = 0;
                        gamePaused = true;
                        if (isDemo) {
                            pauseStartTime = System.currentTimeMillis();
                        }
                        setSoftLabel(1, 83);
                        boolean playingBefore = audio.playing;
                        audio.stopMusic();
                        // keep music state
                        audio.playing = playingBefore;
                    }
                }

                if (gamePaused) {
                    if (isKeyPressedThisFrame(16)) {
                        difficultySelection++;
                        if (difficultySelection > 3) difficultySelection = 0;
                    } else if (isKeyPressedThisFrame(13)) {
                        difficultySelection--;
                        if (difficultySelection < 0) difficultySelection = 3;
                    } else if (isKeyPressedThisFrame(14) || isKeyPressedThisFrame(15) || isKeyPressedThisFrame(10)) {
                        // Music and vibration exclude each other. Turning music on sets
                        // saveData[2] to 1, and turning vibration on (saveData[2] = 0) pauses the
                        // music. vibrate runs only while saveData[2] is 0.
                        if (difficultySelection == 0) {
                            if (!audio.playing) {
                                saveData[2] = 1;
                                audio.resume();
                            } else {
                                audio.stopMusic();
                            }
                        }
                        if (difficultySelection == 1) {
                            if (saveData[2] == 0) {
                                saveData[2] = 1;
                            } else {
                                audio.stopMusic();
                                saveData[2] = 0;
                                vibrate(400);
                            }
                        }
                    }
                    if (isKeyPressedThisFrame(10)) {
                        if (difficultySelection == 2) {
                            gamePaused = false;
                            if (isDemo) {
                                demoStartTime += System.currentTimeMillis() - pauseStartTime;
                            }
                            if (audio.playing) {
                                if (variant == 0) audio.play(0, 16);
                                else audio.play(3, 16);
                            }
                            setSoftLabel(0, 86);
                            setSoftLabel(1, 82);
                        } else if (difficultySelection == 3) {
                            nextScreen = 16;
                        }
                    }
                } else {
                    // ---- advance game clock ---------------------------
                    playTime += 3;
                    if (playTime >= 360000) {
                        playTime = 359999;
                    }
                    // demo mode: finish after 60s
                    if (isDemo && (layout == 0 || layout == 3)) {
                        if (System.currentTimeMillis() - demoStartTime > 60000L) {
                            nextState = 101;
                        }
                    }

                    // ---- per-player gameplay -------------------------
                    for (int idx = 0; idx < playerCount; idx++) {
                        if ((players[idx][1] & 4) == 0) {
                            players[idx][24]++;
                        }
                        players[idx][101] = players[idx][24];

                        switch (players[idx][0]) {
                            case 0: { // begin a new stack of pieces
                                players[idx][91] = (players[idx][91] + 1) & 1;
                                if (boards[idx][3 + firstVisibleRow[layout] * BOARD_COLS] != 0) {
                                    players[idx][1] |= 4;
                                    players[idx][0] = 112;
                                    if (idx == 0) {
                                        players[idx][89] = players[idx][24];
                                    }
                                } else {
                                    players[idx][1] &= ~1024;
                                    players[idx][1] &= ~32;
                                    players[idx][2] = 36; // spawn x
                                    // The spawn row is one row above the first visible row, e.g.
                                    // firstVisibleRow[layout] = 2 gives y = 12.
                                    players[idx][3] = (firstVisibleRow[layout] - 1) * 12; // spawn y
                                    players[idx][1] &= ~2;
                                    if (idx == 0) {
                                        drawBoard(0, players[idx][15], true);
                                    } else {
                                        drawBoard(1, players[idx][15], true);
                                        players[idx][112] = 0;
                                    }
                                    players[idx][13] = 0;
                                    players[idx][0] = 16;
                                    players[idx][5] = 0;
                                    players[idx][22] = 0;

                                    if (variant == 0) {
                                        if (layout == 0 && players[idx][14] != players[idx][111]) {
                                            players[idx][111] = players[idx][14];
                                        }
                                        if (players[idx][36] >= 7) {
                                            if (playerCount == 2) players[idx][28] = 500;
                                            else players[idx][28] = 100 + players[idx][29] * 50;
                                        } else {
                                            if (playerCount == 1 && players[0][100] == 0) {
                                                if (players[idx][29] == 0) {
                                                    int filled = 0;
                                                    for (int c = 1; c < 7; c++) {
                                                        if (boards[idx][c + (firstVisibleRow[layout] + 4) * BOARD_COLS] != 0) filled++;
                                                    }
                                                    if (filled >= 2) players[idx][28] = 0;
                                                    else players[idx][28] = 500;
                                                } else {
                                                    players[idx][28] = 500;
                                                }
                                            }
                                            if (players[idx][28] <= 0) {
                                                if (playerCount == 2) {
                                                    players[idx][40] = 9;
                                                    players[idx][41] = 10;
                                                    players[idx][42] = 8;
                                                } else {
                                                    players[idx][40] = 7;
                                                    players[idx][41] = 7;
                                                    players[idx][42] = 7;
                                                }
                                                players[idx][29]++;
                                                if (players[idx][29] > 999) {
                                                    players[idx][29] = 999;
                                                }
                                            }
                                        }
                                        // advance queue
                                        for (int c = 0; c < 5; c++) {
                                            players[idx][32 + c * 4] = players[idx][32 + (c + 1) * 4];
                                            players[idx][33 + c * 4] = players[idx][33 + (c + 1) * 4];
                                            players[idx][34 + c * 4] = players[idx][34 + (c + 1) * 4];
                                        }
                                        players[idx][54] = nextRandom(idx, columnColorCounts[players[0][100]]) + 1;
                                        players[idx][53] = nextRandom(idx, columnColorCounts[players[0][100]]) + 1;
                                        players[idx][52] = nextRandom(idx, columnColorCounts[players[0][100]]) + 1;

                                        if (playerCount == 1 && players[idx][100] == 0) {
                                            findTopRow(boards[idx], players[idx]);
                                            evaluateRuns(boards[idx], matchFlags, players[idx]);
                                        }
                                    } else { // variant 1
                                        // advance queue (2 wide)
                                        for (int c = 0; c < 5; c++) {
                                            players[idx][32 + c * 4] = players[idx][32 + (c + 1) * 4];
                                            players[idx][33 + c * 4] = players[idx][33 + (c + 1) * 4];
                                        }
                                        players[idx][53] = nextRandom(idx, pairColorCounts[players[idx][100]]) + 1;
                                        players[idx][52] = nextRandom(idx, pairColorCounts[players[idx][100]]) + 1;
                                    }

                                    players[idx][7] = 0;
                                    players[idx][8] = 0;
                                    players[idx][9] = 0;
                                    players[idx][31] = 0;

                                    // fall speed (rises with level & difficulty)
                                    int limit = players[idx][14];
                                    if (layout == 2 || layout == 5) {
                                        // Layouts 2 and 5 base the speed index on the stage. It is
                                        // 10 before stage 5, then slot 14 + 10 + (stage - 5). For
                                        // example, level 7 with slot 14 = 5 gives 17.
                                        limit = (stage < 5) ? 10 : limit + (10 + (stage - 5));
                                    }
                                    if (players[idx][14] >= 30) {
                                        limit = 30;
                                    }
                                    players[idx][6] = dropSpeeds[limit];
                                    players[idx][21] = 0;
                                    players[idx][1] |= 1;
                                }
                                break;
                            }

                            case 16: // new-piece intro fade
                                players[idx][5] += 3;
                                if (players[idx][5] >= 30) {
                                    players[idx][1] &= ~32768;
                                    players[idx][0] = 32;
                                    players[idx][26] = 0;
                                }
                                break;

                            case 32: { // active piece: input + gravity
                                if (idx == 1) {
                                    runComputer();
                                    loadKeyState(1);
                                }
                                int limit = players[idx][6];

                                if (players[idx][15] == 0) { // three-gem column
                                    if (isKeyPressedThisFrame(10)) {
                                        if (players[idx][15] == 0) {
                                            int swap = players[idx][32];
                                            players[idx][32] = players[idx][33];
                                            players[idx][33] = players[idx][34];
                                            players[idx][34] = swap;
                                        }
                                        players[idx][7] = (players[idx][7] < 2) ? players[idx][7] + 1 : 0;
                                        players[idx][8] = 0;
                                    } else if (isKeyPressedThisFrame(12)) {
                                        if (players[idx][15] == 0) {
                                            int swap = players[idx][32];
                                            players[idx][32] = players[idx][34];
                                            players[idx][34] = players[idx][33];
                                            players[idx][33] = swap;
                                        }
                                        players[idx][7] = (players[idx][7] > 0) ? players[idx][7] - 1 : 2;
                                        players[idx][8] = 0;
                                    }
                                    // horizontal auto-repeat
                                    if (isKeyHeld(14)) {
                                        boolean press = false;
                                        if (isKeyPressedThisFrame(14)) {
                                            press = true;
                                            players[idx][18] = 0;
                                        } else {
                                            players[idx][18] += 3;
                                            if (players[idx][18] > 10) press = true;
                                        }
                                        if (press) {
                                            if (!isBlockedAt(idx, players[idx], -1)) players[idx][2] -= 12;
                                        }
                                    } else if (isKeyHeld(15)) {
                                        boolean press = false;
                                        if (isKeyPressedThisFrame(15)) {
                                            press = true;
                                            players[idx][18] = 0;
                                        } else {
                                            players[idx][18] += 3;
                                            if (players[idx][18] > 10) press = true;
                                        }
                                        if (press) {
                                            if (!isBlockedAt(idx, players[idx], 1)) players[idx][2] += 12;
                                        }
                                    }
                                    if (isKeyHeld(16)) {
                                        players[idx][114]++;
                                        limit = 11;
                                    }
                                } else {
                                    // two-gem pair (rotation)
                                    if (players[idx][8] != 0) players[idx][8] = 0;
                                    players[idx][23] += 3;

                                    if (isKeyPressedThisFrame(10)) { // rotate CW with wall kick
                                        limit = players[idx][7];
                                        players[idx][8] = -1;
                                        players[idx][7] = (players[idx][7] < 3) ? players[idx][7] + 1 : 0;
                                        if (players[idx][7] == 1) {
                                            if (isBlockedAt(idx, players[idx], 1)) {
                                                if (isBlockedAt(idx, players[idx], -1)) {
                                                    players[idx][8] = 0;
                                                    players[idx][7] = 2;
                                                } else {
                                                    players[idx][2] -= 12;
                                                }
                                            }
                                        } else if (players[idx][7] == 3) {
                                            if (isBlockedAt(idx, players[idx], -1)) {
                                                if (isBlockedAt(idx, players[idx], 1)) {
                                                    players[idx][8] = 0;
                                                    players[idx][7] = 0;
                                                } else {
                                                    players[idx][2] += 12;
                                                }
                                            }
                                        }
                                        players[idx][23] = 0;
                                    } else if (isKeyPressedThisFrame(12)) { // rotate CCW with wall kick
                                        limit = players[idx][7];
                                        players[idx][8] = 1;
                                        players[idx][7] = (players[idx][7] > 0) ? players[idx][7] - 1 : 3;
                                        if (players[idx][7] == 1) {
                                            if (isBlockedAt(idx, players[idx], 1)) {
                                                if (isBlockedAt(idx, players[idx], -1)) {
                                                    players[idx][8] = 2;
                                                    players[idx][7] = 0;
                                                } else {
                                                    players[idx][2] -= 12;
                                                }
                                            }
                                        } else if (players[idx][7] == 3) {
                                            if (isBlockedAt(idx, players[idx], -1)) {
                                                if (isBlockedAt(idx, players[idx], 1)) {
                                                    players[idx][8] = 2;
                                                    players[idx][7] = 2;
                                                } else {
                                                    players[idx][2] += 12;
                                                }
                                            }
                                        }
                                        players[idx][23] = 0;
                                    }
                                    if (isKeyHeld(14)) {
                                        boolean press = false;
                                        if (isKeyPressedThisFrame(14)) {
                                            press = true;
                                            players[idx][18] = 0;
                                        } else {
                                            players[idx][18] += 3;
                                            if (players[idx][18] > 10) press = true;
                                        }
                                        if (press) {
                                            if (players[idx][7] == 3) {
                                                if (!isBlockedAt(idx, players[idx], -2)) players[idx][2] -= 12;
                                            } else {
                                                if (!isBlockedAt(idx, players[idx], -1)) players[idx][2] -= 12;
                                            }
                                        }
                                    } else if (isKeyHeld(15)) {
                                        boolean press = false;
                                        if (isKeyPressedThisFrame(15)) {
                                            press = true;
                                            players[idx][18] = 0;
                                        } else {
                                            players[idx][18] += 3;
                                            if (players[idx][18] > 10) press = true;
                                        }
                                        if (press) {
                                            if (players[idx][7] == 1) {
                                                if (!isBlockedAt(idx, players[idx], 2)) players[idx][2] += 12;
                                            } else {
                                                if (!isBlockedAt(idx, players[idx], 1)) players[idx][2] += 12;
                                            }
                                        }
                                    }
                                    if (isKeyHeld(16)) {
                                        players[idx][114]++;
                                        limit = 11;
                                    }
                                }

                                players[idx][3] += limit;
                                if (isBlocked(idx, players[idx])) {
                                    players[idx][10] += players[idx][114];
                                    players[idx][114] = 0;
                                    players[idx][3] = players[idx][3] / 12 * 12;
                                    if (players[idx][15] == 1 && players[idx][7] == 2 &&
                                            boards[idx][players[idx][2] / 12 + (players[idx][3] / 12 + 1) * BOARD_COLS] != 0) {
                                        players[idx][3] -= 12;
                                    }
                                    if (isKeyHeld(16)) {
                                        players[idx][4] += 12;
                                    } else {
                                        players[idx][4] += 3;
                                    }
                                    if (players[idx][4] >= 30 && ((players[idx][24] & 1) == 0 || idx == 1)) {
                                        if (idx == 0) {
                                            players[idx][89] = players[idx][24];
                                        }
                                        players[idx][5] = 0;
                                        players[idx][0] = 48;
                                        int col = players[idx][2] / 12;
                                        int rowBase = players[idx][3] / 12 * BOARD_COLS;
                                        if (players[idx][15] == 0) {
                                            if (playerCount == 2) players[idx][28] -= penalties[2];
                                            boards[idx][rowBase + col - BOARD_COLS * 2] = (char) players[idx][34];
                                            boards[idx][rowBase + col - BOARD_COLS] = (char) players[idx][33];
                                            boards[idx][rowBase + col] = (char) players[idx][32];
                                        } else {
                                            switch (players[idx][7]) {
                                                case 0:
                                                    boards[idx][rowBase + col] = (char) players[idx][32];
                                                    boards[idx][rowBase + col - BOARD_COLS] = (char) players[idx][33];
                                                    particles[idx][rowBase + col - BOARD_COLS] = 6;
                                                    break;
                                                case 1:
                                                    boards[idx][rowBase + col] = (char) players[idx][32];
                                                    boards[idx][rowBase + col + 1] = (char) players[idx][33];
                                                    particles[idx][rowBase + col + 1] = 6;
                                                    break;
                                                case 2:
                                                    boards[idx][rowBase + col] = (char) players[idx][32];
                                                    boards[idx][rowBase + col + BOARD_COLS] = (char) players[idx][33];
                                                    particles[idx][rowBase + col + BOARD_COLS] = 6;
                                                    break;
                                                case 3:
                                                    boards[idx][rowBase + col] = (char) players[idx][32];
                                                    boards[idx][rowBase + col - 1] = (char) players[idx][33];
                                                    particles[idx][rowBase + col - 1] = 6;
                                                    break;
                                                default:
                                                    break;
                                            }
                                            particles[idx][rowBase + col] = 6;
                                        }
                                        players[idx][1] &= ~1;
                                        players[idx][1] |= 2;
                                    }
                                } else {
                                    if (players[idx][4] > 0) {
                                        players[idx][31]++;
                                    }
                                    if (players[idx][31] < 10) {
                                        players[idx][4] = 0;
                                    }
                                }
                                break;
                            }

                            case 48:
                                players[idx][24]--;
                                players[idx][5] = 0;
                                players[idx][0] = 106;
                                break;

                            case 64:
                                if (players[idx][16] == 0) {
                                    players[idx][1] |= 2;
                                }
                                players[idx][16] += 3;
                                if (players[idx][16] >= 32) {
                                    players[idx][0] = 106;
                                }
                                break;

                            case 66: { // settle moving gems
                                boolean done = true;
                                if (variant == 0) {
                                    for (int col = 1; col < boardColumns[layout] + 1; col++) {
                                        for (int row = 352; row > 0; row -= BOARD_COLS) {
                                            if (particles[idx][col + row] != 0) {
                                                done = false;
                                                if (particles[idx][col + row] > 0) {
                                                    particles[idx][col + row] -= players[idx][17];
                                                    if (particles[idx][col + row] >= 0) continue;
                                                } else {
                                                    particles[idx][col + row] += players[idx][17];
                                                    if (particles[idx][col + row] <= 0) continue;
                                                }
                                                particles[idx][col + row] = 0;
                                            }
                                        }
                                    }
                                } else {
                                    for (int col = 1; col < boardColumns[layout] + 1; col++) {
                                        for (int row = 352; row > 0; row -= BOARD_COLS) {
                                            if (particles[idx][col + row] != 0) {
                                                done = false;
                                                if (particles[idx][col + row] > 0) {
                                                    particles[idx][col + row]--;
                                                    if (particles[idx][col + row] >= 0) continue;
                                                    particles[idx][col + row] = 0;
                                                } else {
                                                    particles[idx][col + row] += players[idx][17];
                                                    if (particles[idx][col + row] <= 0) continue;
                                                    particles[idx][col + row] = 5;
                                                }
                                            }
                                        }
                                    }
                                }
                                players[idx][17]++;
                                if (players[idx][17] > 11) players[idx][17] = 11;
                                if (done) {
                                    if ((players[idx][1] & 32768) != 0) {
                                        players[idx][5] = 0;
                                        players[idx][0] = 104;
                                    } else {
                                        players[idx][0] = 96;
                                    }
                                }
                                break;
                            }

                            case 69:
                                if ((players[0][24] - 1) - players[1][101] >= 0) {
                                    players[idx][0] = 106;
                                }
                                break;

                            case 70:
                                players[idx][24]--;
                                if (boards[idx][3 + firstVisibleRow[layout] * BOARD_COLS] != 0) {
                                    players[idx][1] |= 4;
                                    players[idx][0] = 112;
                                    if (idx == 0) {
                                        players[idx][89] = players[idx][24] + 1;
                                        players[idx][24]++;
                                    }
                                } else if ((players[0][92] & 1) != (players[0][91] & 1)) {
                                    players[idx][0] = 0;
                                }
                                break;

                            case 80: { // penalty-line insertion
                                int col = players[idx][67] + 1;
                                int count = 0;
                                int rowBase = firstVisibleRow[layout] * BOARD_COLS;
                                done:
                                while (rowBase > 0) {
                                    do {
                                        if (col < boardColumns[layout] + 1 && count < 36) {
                                            if (boards[idx][col + rowBase] == 0) {
                                                if (players[idx][64] <= 0) {
                                                    players[idx][64] = 0;
                                                    break done;
                                                }
                                                boards[idx][col + rowBase] = 6;
                                            }
                                        } else {
                                            if (col == boardColumns[layout] + 1) {
                                                col = 1;
                                                rowBase -= BOARD_COLS;
                                                continue done;
                                            }
                                            break done;
                                        }
                                        players[idx][64]--;
                                        count++;
                                        col++;
                                    } while (true);
                                }
                                players[idx][67] = col - 1;
                                players[idx][17] = 0;
                                players[idx][0] = 106;
                                break;
                            }

                            case 86: // raise the stack by garbage rows
                                players[idx][1] &= ~64;
                                players[idx][17] = 0;
                                players[idx][0] = 66;
                                for (int pass = 0; pass < players[idx][74]; pass++) {
                                    for (int col = 1; col < boardColumns[layout] + 1; col++) {
                                        int row;
                                        for (row = BOARD_COLS; row < 368; row += BOARD_COLS) {
                                            if (boards[idx][col + row] != 0) {
                                                boards[idx][col + row - BOARD_COLS] = boards[idx][col + row];
                                                particles[idx][col + row - BOARD_COLS] = 12 * (pass + 1);
                                            }
                                        }
                                        boards[idx][col + row - BOARD_COLS] = 11;
                                        particles[idx][col + row - BOARD_COLS] = 12 * (pass + 1);
                                    }
                                }
                                players[idx][74] = 0;
                                break;

                            case 96: // line scan / clear
                                players[idx][1] &= ~2;
                                drawBoard(idx, players[idx][15], true);
                                if (clearMatches(idx, players[idx], boards[idx], clearedCells[idx], linkFlags[idx])) {
                                    if (idx == 0 && saveData[2] == 0) {
                                        vibrate(400);
                                    }
                                    if ((players[idx][1] & 256) != 0) {
                                        players[idx][0] = 122;
                                        players[idx][1] |= 65536;
                                        players[idx][72] = 0;
                                    } else {
                                        players[idx][0] = 64;
                                        if (players[idx][65] != 0 || variant == 0) {
                                            players[idx][1] |= 512;
                                        }
                                        players[idx][106] = 0;
                                        if (players[idx][64] - (players[idx][65] - players[idx][75]) > 0) {
                                            if (players[idx][64] - players[idx][65] < 0) {
                                                players[idx][66] = 0;
                                            } else {
                                                players[idx][66] = 1;
                                            }
                                        } else {
                                            players[idx][66] = 2;
                                        }
                                    }
                                    players[idx][16] = 0;
                                } else {
                                    if (players[idx][65] != 0) {
                                        if (pendingGarbage[idx][0] != 0) {
                                            pendingGarbage[idx][0] -= players[idx][65];
                                            if (pendingGarbage[idx][0] < 0) pendingGarbage[idx][0] = 0;
                                        }
                                        if (players[idx][64] != 0) {
                                            players[idx][64] -= players[idx][65];
                                            if (players[idx][64] < 0) {
                                                players[idx][65] = 0 - players[idx][64];
                                                players[idx][64] = 0;
                                            } else {
                                                players[idx][65] = 0;
                                            }
                                        }
                                        players[idx][75] = 0;
                                    }
                                    players[idx][1] |= 2;
                                    if ((players[idx][1] & 32) == 0 && players[idx][64] + players[idx][64] > 0) {
                                        players[idx][1] |= 32;
                                        players[idx][0] = 80;
                                    } else if ((players[idx][1] & 64) != 0) {
                                        players[idx][0] = 86;
                                    } else {
                                        players[idx][0] = 101;
                                    }
                                }
                                break;

                            case 101: // 2-player garbage / sync gate
                                if (players[idx][65] != 0) {
                                    if (players[idx][64] != 0) {
                                        players[idx][64] -= players[idx][65];
                                        if (players[idx][64] < 0) {
                                            players[(idx + 1) & 1][64] += 0 - players[idx][64];
                                            players[idx][64] = 0;
                                        }
                                    } else {
                                        players[(idx + 1) & 1][64] += players[idx][65];
                                    }
                                    players[idx][65] = 0;
                                    players[idx][75] = 0;
                                }
                                if ((players[idx][1] & 128) != 0) {
                                    players[(idx + 1) & 1][1] |= 64;
                                    players[idx][1] &= ~128;
                                    players[(idx + 1) & 1][74] = players[idx][73];
                                }
                                players[idx][0] = 0;
                                break;

                            case 104:
                                players[idx][5] += 3;
                                if (players[idx][5] > 60) {
                                    players[idx][0] = 96;
                                }
                                break;

                            case 106: { // gravity (gems fall into voids)
                                for (int col = 1; col < boardColumns[layout] + 1; col++) {
                                    for (int row = 352; row > 0; row -= BOARD_COLS) {
                                        if (boards[idx][col + row + BOARD_COLS] == 0 && boards[idx][col + row] != 0) {
                                            linkFlags[idx][col + row] = 0;
                                            // Moving a gem breaks its links. The moved cell's
                                            // linkFlags becomes 0 and is carried down as 0, bit 1 is
                                            // cleared on the left neighbour and bit 4 on the right
                                            // neighbour.
                                            linkFlags[idx][col + row - 1] &= ~1;
                                            linkFlags[idx][col + row + 1] &= ~4;
                                            for (int down = row + BOARD_COLS; down < 384; down += BOARD_COLS) {
                                                if (boards[idx][col + down + BOARD_COLS] != 0) {
                                                    particles[idx][col + down] = -((down - row) / BOARD_COLS * 12);
                                                    particles[idx][col + row] = 0;
                                                    boards[idx][col + down] = boards[idx][col + row];
                                                    boards[idx][col + row] = 0;
                                                    linkFlags[idx][col + down] = linkFlags[idx][col + row];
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
                                    // 22. Reaching boardColumns[layout] + 1 means the row is empty.
                                    for (col = 1; col < boardColumns[layout] + 1 && boards[idx][col + 352] == 0; col++) ;
                                    if (col == boardColumns[layout] + 1 && (players[idx][1] & 32768) == 0) {
                                        players[idx][1] |= 32768;
                                        players[idx][26] += 10000;
                                        players[idx][10] += 10000;
                                    }
                                }
                                players[idx][0] = 66;
                                players[idx][17] = 0;
                                break;
                            }

                            case 112: // topped out -> game over
                                nextState = 85;
                                break;

                            case 122: {
                                int timer = players[idx][72];
                                if (timer > 60) {
                                    players[idx][0] = 64;
                                    if (players[idx][32] == 10 && (players[idx][65] != 0 || variant == 0)) {
                                        players[idx][1] |= 512;
                                    }
                                    players[idx][106] = 0;
                                    if (players[idx][64] - (players[idx][65] - players[idx][75]) > 0) {
                                        if (players[idx][64] - players[idx][65] < 0) {
                                            players[idx][66] = 0;
                                        } else {
                                            players[idx][66] = 1;
                                        }
                                    } else {
                                        players[idx][66] = 2;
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
                if (stateEntered) {
                    if (saveData[2] == 0) {
                        vibrate(800);
                    }
                    // High scores are kept only for layouts 0 and 3, in tables 0 and 2. A new entry
                    // shows the table (dialog step 12) before the usual result panel.
                    newRecordRank = -1;
                    if (layout == 0) {
                        newRecordRank = insertRecord(0);
                    } else if (layout == 3) {
                        newRecordRank = insertRecord(2);
                    }
                    if (newRecordRank != -1) {
                        dialogStep = 12;
                    }
                    players[0][99] = 0;
                    players[1][99] = 0;
                    if (dialogStep != 12) {
                        if (currentState == 64) {
                            dialogStep = 3;
                        } else {
                            dialogStep = 8;
                        }
                        difficultySelection = 0;
                        if (variant == 0) {
                            audio.fade(32);
                        } else {
                            audio.fade(32);
                            audio.play(4, 1);
                        }
                        audio.stopSound();
                    }
                }
                if (dialogStep == 12) {
                    if (stateEntered) {
                        setSoftLabel(1, 83);
                    }
                    if (isKeyPressedThisFrame(18)) {
                        setSoftLabel(1, 86);
                        if (currentState == 64) {
                            dialogStep = 3;
                        } else {
                            dialogStep = 8;
                        }
                        difficultySelection = 0;
                        if (variant == 0) {
                            audio.fade(32);
                        } else {
                            audio.fade(32);
                            audio.play(4, 1);
                        }
                        audio.stopSound();
                    }
                } else if (currentState == 64) {
                    if (dialogStep == 3) {
                        if (frameCounter > 120) {
                            dialogStep = 9;
                        }
                    } else if (dialogStep == 9) {
                        if (isKeyPressedThisFrame(10)) {
                            dialogStep = 0;
                            switch (difficultySelection) {
                                case 0:
                                    resetScorePanel();
                                    nextState = 0;
                                    break;
                                case 1:
                                    dialogStep = 11;
                                    nextState = 10;
                                    break;
                            }
                        } else if (isKeyPressedThisFrame(13)) {
                            if (difficultySelection > 0) difficultySelection--;
                            else difficultySelection = 1;
                        } else if (isKeyPressedThisFrame(16)) {
                            if (difficultySelection < 1) difficultySelection++;
                            else difficultySelection = 0;
                        }
                    } else if (isKeyPressedThisFrame(10)) {
                        nextScreen = 16;
                    }
                } else if (dialogStep == 8 && frameCounter > 60 && isKeyPressedThisFrame(10)) {
                    stage++;
                    if (variant == 0) {
                        if (isDemo) {
                            nextState = 101;
                        } else if (stage >= 10) {
                            saveData[3] = 9;
                            nextState = 96;
                        } else {
                            saveData[3] = (byte) stage;
                            nextState = 1;
                        }
                    } else {
                        if (isDemo) {
                            nextState = 101;
                        } else if (stage >= 10) {
                            saveData[4] = 9;
                            nextState = 96;
                        } else {
                            saveData[4] = (byte) stage;
                            nextState = 1;
                        }
                    }
                    saveData(saveData);
                }
                break;

            case 85: // topped out: clear the stack, then leave the match
                if (stateEntered) {
                    setSoftLabel(1, 86);
                    players[0][1] &= ~32768;
                    players[1][1] &= ~32768;
                    if (playerCount == 2) {
                        if ((players[0][1] & 4) != 0 && (players[1][1] & 4) != 0) {
                            players[1][1] &= ~4;
                        }
                    }
                }

                boolean advance = false;
                if (variant == 0) {
                    for (int idx = 0; idx < playerCount; idx++) {
                        if ((players[idx][1] & 4) != 0) {
                            if (players[idx][16] == 0 || players[idx][16] >= 32) {
                                if (players[idx][99] <= boardRows[layout]) {
                                    players[idx][16] = 0;
                                    players[idx][1] |= 2;
                                    players[idx][0] = 64;
                                    players[idx][22] = 0;
                                    // Rows are cleared bottom-up, starting at row 23 - slot 99.
                                    // Rows continue until slot 99 passes boardRows[layout], so
                                    // boardRows[layout] + 1 rows are handled.
                                    int rowBase = (23 - players[idx][99]) * BOARD_COLS;
                                    players[idx][99]++;
                                    for (int col = 1; col < boardColumns[layout] + 1; col++) {
                                        if (layout == 0) {
                                            if (boards[idx][col + rowBase] >= 1 && boards[idx][col + rowBase] <= 16) {
                                                clearedCells[idx][players[idx][22] * 2] = boards[idx][col + rowBase];
                                                // The cell index is stored relative to the first
                                                // visible row, so drawing can divide by 16 directly.
                                                // For example, with firstVisibleRow 2, column 3 of row 22
                                                // is stored as 3 + 352 - 32 = 323.
                                                clearedCells[idx][players[idx][22] * 2 + 1] = (char) (col + rowBase - firstVisibleRow[layout] * BOARD_COLS);
                                                boards[idx][col + rowBase] = 0;
                                                players[idx][22]++;
                                            }
                                        } else {
                                            boards[idx][col + rowBase] = 11;
                                        }
                                    }
                                    drawBoard(idx, players[idx][15], true);
                                } else {
                                    players[idx][1] &= ~2;
                                    advance = true;
                                }
                            }
                        }
                        players[idx][16] += 12;
                    }
                }
                // Variant 1 skips the row-clear animation. Layouts 2 and 5 count a survived match
                // as a stage clear (state 80), and everything else ends in state 64.
                if (variant == 1 || advance) {
                    if (layout == 2 || layout == 5) {
                        if ((players[0][1] & 4) == 0) {
                            nextState = 80;
                        } else {
                            nextState = 64;
                        }
                    } else if (playerCount == 2) {
                        nextState = 64;
                    } else {
                        nextState = 64;
                    }
                }
                break;

            case 96: // game complete
                if (stateEntered) {
                    audio.play(5, 16);
                    openResource("/RES_IMG.bin");
                    if (variant == 1) {
                        setSoftLabel(1, 86);
                        loadImage(15);
                    } else {
                        setSoftLabel(1, 86);
                        loadImage(16);
                    }
                    closeResource();
                    difficultySelection = 2;
                    saveData(saveData);
                    setSoftLabel(1, 86);
                    setSoftLabel(1, 85);
                }
                if (frameCounter > 60 && isKeyPressedThisFrame(18)) {
                    nextScreen = 16;
                }
                break;

            case 101: // demo over
                if (stateEntered) {
                    setSoftLabel(0, 84);
                    setSoftLabel(1, 86);
                    demoSelection = 0;
                }
                if (isKeyPressedThisFrame(10)) {
                    if (demoSelection == 0) {
                        nextScreen = 16;
                    } else {
                        openUrl(demoUrl);
                    }
                } else if (isKeyPressedThisFrame(13) || isKeyPressedThisFrame(16)) {
                    demoSelection = (demoSelection + 1) & 1;
                }
                break;
        }

        // =================================================================
        // draw the current screen
        // =================================================================
        if (currentState == 2) {
            setColor(0);
            fillRect(0, 0, screenWidth, screenHeight);
            return;
        }
        if (currentState == 96) {
            if (variant == 0) drawImageAt(images[16], 0, 0);
            else drawImageAt(images[15], 0, 0);
            return;
        }
        if (currentState == 101) {
            setColor(0);
            fillRect(0, 0, screenWidth, screenHeight);
            setColor(0);
            for (int y = 0; y < screenHeight; y += 2) {
                fillRect(0, y, screenWidth, 1);
            }
            // The highlight bar follows the chosen row: y 120 + demoSelection * 25 lines up with the
            // labels at 120 and 145.
            drawSlot(120 + demoSelection * 25 - textRenderer.lineHeight(0) / 2, 0, textRenderer.lineHeight(0));
            textRenderer.drawText(0, labels[3], screenWidth / 2, 120, 160);
            textRenderer.drawText(0, labels[2], screenWidth / 2, 145, 160);

            textRenderer.drawText(0, labels[9], screenWidth / 2, 20, 160);
            textRenderer.drawText(0, labels[10], screenWidth / 2, 20 + textRenderer.wrappedHeight(0, labels[9]), 144);
            return;
        }

        drawImageAt(images[0], 0, 0); // HUD background

        if (!gamePaused && currentState >= 48) {
            for (int idx = 0; idx < playerCount; idx++) {
                if (players[idx][10] >= 100000000) {
                    players[idx][10] = 99999999;
                }
                if (players[idx][10] > players[idx][12]) {
                    int step = players[idx][10] - players[idx][12];
                    if (step < 0) step = 0 - step;
                    if (step < 10000) step = 10000;
                    players[idx][12] += step;
                    if (players[idx][10] <= players[idx][12]) {
                        players[idx][12] = players[idx][10];
                    }
                }
            }

            for (int idx = 0; idx < playerCount; idx++) {
                int originX = boardPositions[idx][layout][0];
                int originY = boardPositions[idx][layout][1];
                if ((players[idx][1] & 2) == 0) {
                    drawImageAt(images[1 + idx], originX, originY);

                    if (layout == 0 && players[idx][100] == 0) {
                        setColor(16777215);
                        int cx = originX;
                        for (int col = 1; col < boardColumns[layout] + 1; col++) {
                            int cy = originY;
                            for (int row = BOARD_COLS * firstVisibleRow[layout]; row < 368; row += BOARD_COLS) {
                                // Cells marked in matchFlags and still filled are outlined. This only
                                // happens on the easiest layout-0 board, which is the only case
                                // where matchFlags is filled.
                                if (matchFlags[col + row] != 0 && boards[idx][col + row] != 0) {
                                    drawRect(cx, cy, 12, 12);
                                }
                                cy += 12;
                            }
                            cx += 12;
                        }
                    }
                } else {
                    drawBoard(idx, players[idx][15], false);
                    if (players[idx][0] == 64) {
                        if (players[idx][15] == 0) {
                            for (int k = 0; k < players[idx][22]; k++) {
                                int px = originX + (clearedCells[idx][k * 2 + 1] % BOARD_COLS - 1) * 12;
                                int py = originY + (clearedCells[idx][k * 2 + 1] / BOARD_COLS) * 12;
                                setClipRect(px, py, 12, 12);
                                if (players[idx][16] / 3 > 2) {
                                    drawImageAt(gemImages[11], px, py - ((players[idx][16] / 3 - 2) / 2) * 12);
                                }
                                if (players[idx][16] / 3 < 8) {
                                    drawImageAt(gemImages[11], px - 12, py - (players[idx][16] / 3) / 2 * 12);
                                }
                                int shake;
                                for (shake = players[idx][13]; shake > 4; shake = 4)
                                    ;
                                while (shake > 0) {
                                    setClipRect(px + (shake & 1) * 8 - 2, py + (shake - (k & 1)) * 4 - players[idx][16] / 3, 12, 12);
                                    drawImageAt(gemImages[11],
                                            px + (shake & 1) * 8 - 2 - 24, py + (shake - (k & 1)) * 4 - players[idx][16] / 3 - players[idx][16] / 3 / (shake + 1) % 6 * 12);
                                    shake--;
                                }
                            }
                        } else {
                            for (int k = 0; k < players[idx][22]; k++) {
                                int px = originX + (clearedCells[idx][k * 2 + 1] % BOARD_COLS - 1) * 12;
                                int py = originY + (clearedCells[idx][k * 2 + 1] / BOARD_COLS) * 12;
                                if (players[idx][16] / 3 < 3) {
                                    setClipRect(px, py, 12, 12);
                                    drawImageAt(gemImages[clearedCells[idx][k * 2] - 1 + 6], px - (1 + players[idx][16] / 3 % 8) * 12, py);
                                } else if (players[idx][16] / 3 < 7) {
                                    for (int s = 0; s < 4; s++) {
                                        int sx;
                                        if (s < 2) {
                                            sx = originX + (clearedCells[idx][k * 2 + 1] % BOARD_COLS - 1) * 12 + (-s * players[idx][16] - 3) / 3 * 2;
                                        } else {
                                            sx = originX + (clearedCells[idx][k * 2 + 1] % BOARD_COLS - 1) * 12 + ((s - 1) * players[idx][16] - 3) / 3 * 2;
                                        }
                                        int sy = py + sin(players[idx][16] * 90 / 32) / 16;
                                        setClipRect(sx, sy, 12, 12);
                                        drawImageAt(gemImages[clearedCells[idx][k * 2] - 1 + 6], sx + s - (1 + players[idx][16] / 3 % 8) * 12, sy);
                                    }
                                }
                            }
                        }
                    }
                }

                // ---------------- explosion flash overlay -------------
                if ((players[idx][1] & 65536) != 0) {
                    players[idx][72] += 3;
                    if ((players[idx][72] / 3 & 1) == 0) {
                        setColor(16711935);
                        drawRect(originX, originY, 72, 156);
                    }
                    int bx = players[idx][2] / 12 * 12 + originX - 12;
                    int by = players[idx][3] * 12 / 12 + originY - firstVisibleRow[layout] * 12;
                    int shape = players[idx][32];
                    switch (shape) {
                        case 8:
                            for (int p = 0; p < 12; p++) {
                                int px, py;
                                if (players[idx][72] < 40) {
                                    px = bx + (p * 8 - bx + originX) * players[idx][72] / 40;
                                    py = by;
                                } else {
                                    px = bx + p * 8 - bx + originX;
                                    py = by + (players[idx][72] - 40) * 5;
                                }
                                setClipRect(px, py, 12, 12);
                                drawImageAt(gemImages[11], px - 24, py - frameCounter / 3 % 5 * 12);
                            }
                            if (players[idx][72] > 80) {
                                players[idx][1] &= ~65536;
                            }
                            break;
                        case 9:
                            for (int p = 0; p < 32; p++) {
                                int px = bx + sin(p * 22) * 2 * (60 - players[idx][72] - p / 16 * 10) / 60;
                                int py = by + cos(p * 22) * 2 * (60 - players[idx][72] - p / 16 * 10) / 60;
                                setClipRect(px, py, 12, 12);
                                drawImageAt(gemImages[11], px - 24, py - frameCounter / 3 % 5 * 12);
                            }
                            if (players[idx][72] > 60) {
                                players[idx][1] &= ~65536;
                            }
                            break;
                        case 10:
                            for (int p = 0; p < 32; p++) {
                                int px, py;
                                if (players[idx][72] - p >= 0) {
                                    px = bx + sin(p * 22) * 2 * (players[idx][72] - p) / 60;
                                    py = by + cos(p * 22) * 2 * (players[idx][72] - p) / 60;
                                } else {
                                    px = bx;
                                    py = by;
                                }
                                setClipRect(px, py, 12, 12);
                                drawImageAt(gemImages[11], px - 24, py - frameCounter / 3 % 5 * 12);
                            }
                            if (players[idx][72] > 60) {
                                players[idx][1] &= ~65536;
                            }
                            break;
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);

                // ---------------- sparkle cells ----------------
                if (players[idx][98] == 0) {
                    int cursorX = randomInt(boardColumns[layout]) + 1;
                    int cursorY = randomInt(boardRows[layout]) + firstVisibleRow[layout];
                    int cell = cursorX + cursorY * BOARD_COLS;
                    if (variant == 0) {
                        if (boards[idx][cell] != 0 && boards[idx][cell] != 255) {
                            players[idx][96] = cursorX;
                            players[idx][97] = cursorY;
                            players[idx][98] = 1;
                        } else {
                            players[idx][98] = 0;
                        }
                    } else if (boards[idx][cell] >= 1 && boards[idx][cell] <= 5 && linkFlags[idx][cell] == 0) {
                        players[idx][96] = cursorX;
                        players[idx][97] = cursorY;
                        players[idx][98] = 1;
                    } else {
                        players[idx][98] = 0;
                    }
                } else {
                    int cursorX = players[idx][96];
                    int cursorY = players[idx][97];
                    int cell = cursorX + cursorY * BOARD_COLS;
                    boolean valid = boards[idx][cell] != 0 && particles[idx][cell] == 0 && boards[idx][cell] != 255;
                    if (variant != 0 && linkFlags[idx][cell] != 0) {
                        valid = false;
                    }
                    if (!valid) {
                        players[idx][98] = 0;
                    } else {
                        int dx = originX + (cursorX - 1) * 12;
                        int dy = originY + (cursorY - firstVisibleRow[layout]) * 12;
                        setClipRect(dx, dy, 12, 12);
                        drawImageAt(images[0], 0, 0);
                        if (variant == 0) {
                            drawImageAt(gemImages[boards[idx][cell] - 1], dx - players[idx][98] % 4 * 12, dy);
                            players[idx][98]++;
                            if (players[idx][98] >= 4) players[idx][98] = 0;
                        } else {
                            drawImageAt(gemImages[boards[idx][cell] - 1 + 6], dx - (108 + players[idx][98] % 5 * 12), dy);
                            players[idx][98]++;
                            int[] limits = {10, 8, 12, 10, 5, 3};
                            if (players[idx][98] >= limits[boards[idx][cell] - 1]) {
                                players[idx][98] = 0;
                            }
                        }
                    }
                }

                // ---------------- falling active piece ----------------
                if ((players[idx][1] & 1) == 1) {
                    if (players[idx][15] == 0) {
                        int px = players[idx][2] * 12 / 12 + originX - 12;
                        int py = players[idx][3] * 12 / 12 + originY - firstVisibleRow[layout] * 12;
                        setClipRect(px, py, 12, 12);
                        drawImageAt(gemImages[players[idx][32] - 1], px - frameCounter / 3 % 4 * 12, py);
                        setClipRect(px, py - 12, 12, 12);
                        drawImageAt(gemImages[players[idx][33] - 1], px - frameCounter / 3 % 4 * 12, py - 12);
                        setClipRect(px, py - 24, 12, 12);
                        drawImageAt(gemImages[players[idx][34] - 1], px - frameCounter / 3 % 4 * 12, py - 24);
                        int nx, ny;
                        if (idx == 1) {
                            nx = 102;
                            ny = 19;
                        } else if (layout == 0) {
                            nx = 5;
                            ny = 25;
                        } else {
                            nx = 2;
                            ny = 19;
                        }
                        setClipRect(nx, ny - 36, 72, 36);
                        drawImageAt(images[0], 0, 0);
                    } else {
                        int px = players[idx][2] + originX - 12;
                        int py = players[idx][3] + originY - firstVisibleRow[layout] * 12;
                        setClipRect(px, py, 12, 12);
                        if ((frameCounter / 3 & 2) != 0) {
                            drawImageAt(gemImages[players[idx][32] - 1], px, py);
                        } else {
                            drawImageAt(gemImages[players[idx][32] - 1 + 6], px, py);
                        }
                        int bx = px, by = py;
                        switch (players[idx][7]) {
                            case 0:
                                if (players[idx][8] == 0) by -= 12;
                                else if (players[idx][8] > 0) { bx += 6; by -= 6; }
                                else { bx -= 6; by -= 6; }
                                break;
                            case 1:
                                if (players[idx][8] == 0) { bx += 12; }
                                else if (players[idx][8] > 0) { bx += 6; by += 6; }
                                else { bx += 6; by -= 6; }
                                break;
                            case 2:
                                if (players[idx][8] == 0) by += 12;
                                else if (players[idx][8] > 0) { bx -= 6; by += 6; }
                                else { bx += 6; by += 6; }
                                break;
                            case 3:
                                if (players[idx][8] == 0) bx -= 12;
                                else if (players[idx][8] > 0) { bx -= 6; by -= 6; }
                                else { bx -= 6; by += 6; }
                                break;
                        }
                        setClipRect(bx, by, 12, 12);
                        drawImageAt(gemImages[players[idx][33] - 1], bx, by);
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                }

                // ---------------- next-piece preview + meter ----------
                int bonusX = boardPositions[idx][layout][2];
                int bonusY = boardPositions[idx][layout][3];
                if (players[idx][15] == 0) {
                    if (players[idx][36] >= 7) {
                        setClipRect(bonusX, bonusY, 12, 12);
                        drawImageAt(gemImages[players[idx][36] - 1], bonusX - frameCounter / 3 % 4 * 12, bonusY);
                        setClipRect(bonusX, bonusY - 12, 12, 12);
                        drawImageAt(gemImages[players[idx][37] - 1], bonusX - frameCounter / 3 % 4 * 12, bonusY - 12);
                        setClipRect(bonusX, bonusY - 24, 12, 12);
                        drawImageAt(gemImages[players[idx][38] - 1], bonusX - frameCounter / 3 % 4 * 12, bonusY - 24);
                    } else {
                        setClipRect(bonusX, bonusY, 12, 12);
                        drawImageAt(gemImages[players[idx][36] - 1], bonusX, bonusY);
                        setClipRect(bonusX, bonusY - 12, 12, 12);
                        drawImageAt(gemImages[players[idx][37] - 1], bonusX, bonusY - 12);
                        setClipRect(bonusX, bonusY - 24, 12, 12);
                        drawImageAt(gemImages[players[idx][38] - 1], bonusX, bonusY - 24);
                    }
                    if (playerCount == 2) {
                        setClipRect(0, 0, screenWidth, screenHeight);
                        int meterX = boardPositions[idx][layout][4];
                        int meterY = boardPositions[idx][layout][5] - 14;
                        int colorA = 16711680;
                        int colorB = 13565952;
                        int colorC = 9371648;
                        int meterH = (500 - ((players[idx][1] & 4096) != 0 ? players[idx][108] : players[idx][28])) * 36 / 500;
                        if ((players[idx][1] & 8192) != 0) {
                            if ((frameCounter / 3 & 1) == 0) {
                                setColor(16777215);
                            } else {
                                setColor(colorA);
                            }
                            fillRect(meterX, meterY + 50 - meterH, 5, meterH);
                        } else {
                            setColor(colorC);
                            fillRect(meterX, meterY + 50 - meterH, 1, meterH);
                            fillRect(meterX + 4, meterY + 50 - meterH, 1, meterH);
                            setColor(colorB);
                            fillRect(meterX + 2, meterY + 50 - meterH, 1, meterH);
                            fillRect(meterX + 3, meterY + 50 - meterH, 1, meterH);
                            setColor(colorA);
                            fillRect(meterX + 1, meterY + 50 - meterH, 1, meterH);
                        }
                    }
                } else {
                    if (idx == 0) {
                        setClipRect(bonusX + 12, bonusY + 6, 6, 12);
                        drawImageAt(gemImages[14], bonusX + 12 - (players[idx][40] - 1) * 12, bonusY + 6);
                        setClipRect(bonusX + 12, bonusY + 6 - 12, 6, 12);
                        drawImageAt(gemImages[14], bonusX + 12 - (players[idx][41] - 1) * 12, bonusY + 6 - 12);
                    } else {
                        setClipRect(bonusX - 6, bonusY + 6, 6, 12);
                        drawImageAt(gemImages[14], bonusX - 12 - (players[idx][40] - 1) * 12, bonusY + 6);
                        setClipRect(bonusX - 6, bonusY + 6 - 12, 6, 12);
                        drawImageAt(gemImages[14], bonusX - 12 - (players[idx][41] - 1) * 12, bonusY + 6 - 12);
                    }
                    setClipRect(bonusX, bonusY, 12, 12);
                    drawImageAt(gemImages[14], bonusX - (players[idx][36] - 1) * 12, bonusY);
                    setClipRect(bonusX, bonusY - 12, 12, 12);
                    drawImageAt(gemImages[14], bonusX - (players[idx][37] - 1) * 12, bonusY - 12);
                }

                // ---------------- pending garbage icons ----
                if (variant == 1) {
                    if (playerCount == 2) {
                        int hx = originX;
                        int hy = originY - 12;
                        int extra = 0;
                        if ((players[idx][1] & 512) != 0 && players[idx][106] < 32) {
                            extra = players[idx][75];
                        }
                        int pressure = players[idx + 1 & 1][65] - players[idx + 1 & 1][75] - (players[idx + 1 & 1][64] + players[idx + 1 & 1][78]);
                        if (pressure < 0) pressure = 0;
                        int pending = players[idx][64] + players[idx][78] - (players[idx][65] - extra) + pressure;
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
                } else if (layout == 0) {
                    setClipRect(0, 0, screenWidth, screenHeight);
                }
                setClipRect(0, 0, screenWidth, screenHeight);

                // ---------------- player score / level / lines ---------
                if (variant == 0) {
                    if (playerCount == 1) {
                        int digitsWidth = textRenderer.measureWidth(0, "00000000 ");
                        int spaceWidth = textRenderer.measureWidth(0, " ");
                        if ((players[idx][113] != players[idx][12] || players[idx][12] == 0) && players[idx][0] != 32) {
                            padText(players[idx][12], 8);
                            scoreTexts[0] = paddedText;
                            padText(players[idx][14], 3);
                            scoreTexts[1] = paddedText;
                            padText(players[idx][20], 6);
                            scoreTexts[2] = paddedText;
                            padText(players[idx][26], 6);
                            scoreTexts[3] = paddedText;
                            players[idx][113] = players[idx][12];
                            Graphics g = images[0].getGraphics();
                            setColor(3087890);
                            g.fillRect(160 + spaceWidth / 2 - digitsWidth, 109, digitsWidth, textRenderer.lineHeight(0));
                            textRenderer.drawText(g, 0, scoreTexts[0], 160, 109, 4);
                            setColor(3087890);
                            g.fillRect(160 + spaceWidth / 2 - digitsWidth, 137, digitsWidth, textRenderer.lineHeight(0));
                            textRenderer.drawText(g, 0, scoreTexts[1], 160, 137, 4);
                            setColor(3087890);
                            g.fillRect(160 + spaceWidth / 2 - digitsWidth, 165, digitsWidth, textRenderer.lineHeight(0));
                            textRenderer.drawText(g, 0, scoreTexts[2], 160, 165, 4);
                            setColor(3087890);
                            g.fillRect(124 + spaceWidth / 2 - digitsWidth + spaceWidth * 2, 77, digitsWidth - spaceWidth * 2, textRenderer.lineHeight(0));
                            textRenderer.drawText(g, 0, scoreTexts[3], 124, 77, 4);
                        }
                    }
                } else {
                    if (playerCount == 1 && (players[idx][113] != players[idx][12] || players[idx][12] == 0) && players[idx][0] != 32) {
                        padText(players[idx][12], 8);
                        scoreTexts[0] = paddedText;
                        padText(players[idx][26], 6);
                        scoreTexts[1] = paddedText;
                        padText(players[idx][20], 6);
                        scoreTexts[2] = paddedText;
                        padText(players[idx][30], 3);
                        scoreTexts[3] = paddedText;
                        players[idx][113] = players[idx][12];
                        Graphics g = images[0].getGraphics();
                        g.setColor(227, 153, 12);
                        g.fillRect(92, 119, 42, 10);
                        g.fillRect(139, 119, 29, 10);
                        g.fillRect(92, 148, 76, 10);
                        g.fillRect(92, 177, 76, 10);
                        textRenderer.drawText(g, 0, scoreTexts[0], 168, 175, 4);
                        textRenderer.drawText(g, 0, scoreTexts[1], 168, 146, 4);
                        textRenderer.drawText(g, 0, scoreTexts[2], 135, 117, 4);
                        textRenderer.drawText(g, 0, scoreTexts[3], 168, 117, 4);
                    }
                    if ((players[idx][1] & 32768) == 0 && players[idx][13] >= 2 && currentState == 48) {
                        textRenderer.wrapWidth = 60;
                        if (playerCount == 2) {
                            if (idx == 0) {
                                textRenderer.drawText(0, "" + players[idx][13] + " " + labels[93], 38, screenHeight / 2, 160);
                            } else {
                                textRenderer.drawText(0, "" + players[idx][13] + " " + labels[93], 138, screenHeight / 2, 160);
                            }
                        } else {
                            textRenderer.drawText(0, "" + players[idx][13] + " " + labels[93], 42, screenHeight / 2, 160);
                        }
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);

                if ((players[idx][1] & 32768) != 0 && variant == 1) {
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
                    if ((players[idx][1] & 512) != 0) {
                        int originX = boardPositions[idx][layout][0];
                        int originY = boardPositions[idx][layout][1];
                        players[idx][106] += 3;
                        if (players[idx][106] <= 32) {
                            for (int k = 0; k < players[idx][22]; k++) {
                                int px = originX + (clearedCells[idx][k * 2 + 1] % BOARD_COLS - 1) * 12;
                                int py = originY + (clearedCells[idx][k * 2 + 1] / BOARD_COLS) * 12;
                                int sx = px + (boardPositions[idx][layout][4] - 12 - px) * players[idx][106] / 32;
                                int sy = py + (boardPositions[idx][layout][5] + cos(90 * players[idx][106] / 32) - py) * players[idx][106] / 32;
                                setClipRect(sx, sy, 12, 12);
                                drawImageAt(gemImages[15], sx - players[idx][106] / 3 % 5 * 12, sy);
                            }
                        } else if (players[idx][106] <= 53) {
                            players[idx][1] &= ~4096;
                            players[idx][1] |= 8192;
                            int meterH = (500 - ((players[idx][1] & 4096) != 0 ? players[idx][108] : players[idx][28])) * 36 / 500;
                            int sx = boardPositions[idx][layout][4] - 9;
                            int sy = boardPositions[idx][layout][5] + 36 - (meterH + 12);
                            setClipRect(sx, sy, 24, 24);
                            drawImageAt(gemImages[12], sx - (players[idx][106] - 32) / 3 * 24, sy);
                        } else {
                            players[idx][1] &= ~8192;
                            players[idx][1] &= ~512;
                            players[idx][106] = 0;
                        }
                    }
                }
            } else if (variant == 1 && playerCount == 2) {
                for (int idx = 0; idx < 2; idx++) {
                    if ((players[idx][1] & 512) == 0) continue;
                    int originX = boardPositions[idx][layout][0];
                    int originY = boardPositions[idx][layout][1];
                    players[idx][106] += 3;
                    // Slot 75 is cleared when the bullets arrive: at tick 66 on the two-leg path
                    // (66 = 0), otherwise at 33, the first ticks past 64 and 32 in steps of 3.
                    // Until then the icons above subtract it.
                    if (players[idx][66] == 0 ? players[idx][106] == 66 : players[idx][106] == 33) {
                        players[idx][75] = 0;
                    }
                    if (players[idx][66] <= 1) {
                        if (players[idx][106] <= 32) {
                            for (int k = 0; k < players[idx][22]; k++) {
                                int px = originX + (clearedCells[idx][k * 2 + 1] % BOARD_COLS - 1) * 12;
                                int py = originY + (clearedCells[idx][k * 2 + 1] / BOARD_COLS) * 12;
                                int sx = px + (boardPositions[idx][layout][0] + 42 - px) * players[idx][106] / 32;
                                int sy = py + (boardPositions[idx + 1 & 1][layout][1] + cos(90 * players[idx][106] / 32) * 2 - py) * players[idx][106] / 32;
                                setClipRect(sx, sy, 12, 12);
                                drawImageAt(gemImages[15], sx - players[idx][106] / 3 % 5 * 12, sy);
                            }
                        } else if (players[idx][106] <= 64) {
                            int sx = boardPositions[idx][layout][0] + 42;
                            int sy = boardPositions[idx][layout][1] - 12;
                            setClipRect(sx, sy, 24, 24);
                            drawImageAt(gemImages[12], sx - (players[idx][106] - 32) / 3 * 24, sy);
                            if (players[idx][66] == 0) {
                                int t = players[idx][106] - 32;
                                for (int k = 0; k < players[idx][22]; k++) {
                                    int px = originX + 42;
                                    int py = originY;
                                    int qx = px + (boardPositions[idx + 1 & 1][layout][0] + 42 - px) * t / 32;
                                    int qy = py + (boardPositions[idx + 1 & 1][layout][1] + cos(90 * t / 32) * 2 - py) * t / 32;
                                    setClipRect(qx, qy, 12, 12);
                                    drawImageAt(gemImages[15], qx - players[idx][106] / 3 % 5 * 12, qy);
                                }
                            }
                            setClipRect(0, 0, screenWidth, screenHeight);
                            textRenderer.drawText(0, labels[87], screenWidth / 2, originY + 10, 8);
                        } else if (players[idx][106] <= 96) {
                            if (players[idx][66] == 0) {
                                int sx = boardPositions[idx + 1 & 1][layout][0] + 42;
                                int sy = boardPositions[idx + 1 & 1][layout][1] - 12;
                                setClipRect(sx, sy, 24, 24);
                                drawImageAt(gemImages[12], sx - (players[idx][106] - 64) / 3 * 24, sy);
                            } else {
                                players[idx][1] &= ~512;
                                players[idx][106] = 0;
                            }
                        } else {
                            players[idx][1] &= ~512;
                            players[idx][106] = 0;
                        }
                    } else if (players[idx][106] <= 32) {
                        for (int k = 0; k < players[idx][22]; k++) {
                            int px = originX + (clearedCells[idx][k * 2 + 1] % BOARD_COLS - 1) * 12;
                            int py = originY + (clearedCells[idx][k * 2 + 1] / BOARD_COLS) * 12;
                            int sx = px + (boardPositions[idx + 1 & 1][layout][0] + 42 - px) * players[idx][106] / 32;
                            int sy = py + (boardPositions[idx + 1 & 1][layout][1] + cos(90 * players[idx][106] / 32) * 2 - py) * players[idx][106] / 32;
                            setClipRect(sx, sy, 12, 12);
                            drawImageAt(gemImages[15], sx - players[idx][106] / 3 % 5 * 12, sy);
                        }
                    } else if (players[idx][106] <= 64) {
                        int sx = boardPositions[idx + 1 & 1][layout][0] + 42;
                        int sy = boardPositions[idx + 1 & 1][layout][1] - 12;
                        setClipRect(sx, sy, 24, 24);
                        drawImageAt(gemImages[12], sx - (players[idx][106] - 32) / 3 * 24, sy);
                    } else {
                        players[idx][1] &= ~512;
                        players[idx][106] = 0;
                    }
                }
            }
        } else if (gamePaused) {
            // -------- "pause" menu panel --------
            setColor(0);
            for (int y = 0; y < screenHeight; y += 2) {
                fillRect(0, y, screenWidth, 1);
            }
            int textWidth = textRenderer.measureWidth(0, labels[96]);
            int lineY = 20 + textRenderer.lineHeight(0) + 10;
            drawBorder(screenWidth / 2 - textWidth / 2, 20, textWidth, textRenderer.lineHeight(0));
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
            if (maxWidth < textRenderer.measureWidth(0, labels[54] + " <" + pair[saveData[2]] + ">")) {
                maxWidth = textRenderer.measureWidth(0, labels[54] + " <" + pair[saveData[2]] + ">");
            }
            int rowH = 4 * textRenderer.lineHeight(0);
            int boxY = screenHeight / 2 - rowH / 2;
            if (boxY < lineY) boxY = lineY;
            drawBorder((screenWidth - maxWidth - 36) / 2, boxY, maxWidth + 36, rowH);

            int markerOffset = 0;
            if (variant == 0) markerOffset = 5;
            // The cursor markers sit 16 px left of the widest option and 4 px right of it, on row
            // difficultySelection.
            int leftX = (screenWidth - maxWidth >> 1) - 12 - 4;
            int rightX = (screenWidth + maxWidth >> 1) + 4;
            setClipRect(leftX, boxY + rowH / 4 * difficultySelection, 12, 12);
            drawImageAt(gemImages[markerOffset], leftX, boxY + rowH / 4 * difficultySelection);
            setClipRect(rightX, boxY + rowH / 4 * difficultySelection, 12, 12);
            drawImageAt(gemImages[markerOffset], rightX, boxY + rowH / 4 * difficultySelection);
            setClipRect(0, 0, screenWidth, screenHeight);
            setColor(16777215);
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
                if (layout == 0) {
                    textRenderer.drawText(0, labels[100], boardPositions[0][layout][0] + 36, screenHeight / 2, 40);
                } else if (variant == 0) {
                    setColor(0);
                    int blockH = textRenderer.lineHeight(0) + textRenderer.lineHeight(0) / 2;
                    fillRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    setClipRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    textRenderer.drawText(0, labels[100], screenWidth / 2, screenHeight / 2, 40);
                } else if (layout == 3) {
                    textRenderer.wrapWidth = 72;
                    textRenderer.drawText(0, labels[100], 42, screenHeight / 2, 40);
                } else {
                    textRenderer.drawText(0, labels[100], screenWidth / 2, screenHeight / 2, 40);
                }
                break;
            }

            case 2: { // second intro label
                if (layout == 0) {
                    textRenderer.wrapWidth = 72;
                    textRenderer.drawText(0, labels[101], boardPositions[0][layout][0] + 36, screenHeight / 2, 160);
                } else if (variant == 0) {
                    setColor(0);
                    // Starting at frameCounter 160 the band shrinks from (180 - 160) * 2 = 40 px to 0
                    // at 180. That is when state 32 switches to play.
                    int blockH = frameCounter >= 160 ? (180 - frameCounter) * 2 : textRenderer.lineHeight(0) + textRenderer.lineHeight(0) / 2;
                    fillRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    setClipRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    textRenderer.drawText(0, labels[101], screenWidth / 2, screenHeight / 2, 160);
                } else if (layout == 3) {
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
                            int baseX = boardPositions[idx][layout][0];
                            int hy;
                            if ((players[idx][1] & 4) != 0) {
                                if (currentState == 10) hy = 80;
                                else hy = screenHeight - 80 - frameCounter;
                                if (hy < 80) hy = 80;
                            } else {
                                hy = 80;
                                // frameCounter steps by 3, so exactly one update per 60-tick cycle
                                // lands in 0..2. The burst position and colour are re-rolled once
                                // per cycle.
                                if (frameCounter % 60 < 3) {
                                    burstColor = randomInt(5);
                                    burstX = randomInt(90);
                                    burstY = randomInt(120);
                                }
                                for (int p = 0; p < 16; p++) {
                                    int px = baseX + burstX + sin(p * 22) * (frameCounter % 60) / 3 / 60;
                                    int py = 80 + burstY + cos(p * 22) * (frameCounter % 60) / 3 / 60 - sin(frameCounter % 60 * 4) / 10;
                                    setClipRect(px, py, 12, 12);
                                    drawImageAt(gemImages[6 + (burstColor + p) % 5], px - 72, py);
                                }
                            }
                            setClipRect(0, 0, screenWidth, screenHeight);
                            if ((players[idx][1] & 4) != 0) {
                                textRenderer.drawText(0, failTitles[languageIndex], baseX + boardColumns[layout] * 12 / 2, hy, 8);
                            } else {
                                textRenderer.drawText(0, winMessages[languageIndex], baseX + boardColumns[layout] * 12 / 2, hy, 8);
                            }
                        }
                    } else {
                        int hy;
                        if (currentState == 10) hy = 80;
                        else hy = screenHeight - 80 - frameCounter;
                        if (hy < 80) hy = 80;
                        textRenderer.drawText(0, failTitles[languageIndex], boardPositions[0][layout][0] + boardColumns[layout] * 12 / 2, hy, 128);
                    }
                } else {
                    if (playerCount == 2) {
                        graphics.setColor(0);
                        graphics.fillRect(boardPositions[0][layout][0], 80 - textRenderer.lineHeight(0), boardColumns[layout] * 12, textRenderer.lineHeight(0));
                        graphics.fillRect(boardPositions[1][layout][0], 80 - textRenderer.lineHeight(0), boardColumns[layout] * 12, textRenderer.lineHeight(0));
                        int hy;
                        if ((players[0][1] & 4) != 0) {
                            int lx = boardPositions[0][layout][0] + boardColumns[layout] * 12 / 2;
                            textRenderer.drawText(0, labels[106], lx, 80, 72);
                            hy = boardPositions[1][layout][0] + boardColumns[layout] * 12 / 2;
                            textRenderer.drawText(0, labels[105], hy, 80, 72);
                        } else {
                            int lx = boardPositions[0][layout][0] + boardColumns[layout] * 12 / 2;
                            textRenderer.drawText(0, labels[105], lx, 80, 72);
                            hy = boardPositions[1][layout][0] + boardColumns[layout] * 12 / 2;
                            textRenderer.drawText(0, labels[106], hy, 80, 72);
                        }
                    }
                }
                setClipRect(0, 0, screenWidth, screenHeight);

                if (dialogStep == 11) {
                    setColor(0);
                    for (int y = 0; y < screenHeight; y += 2) {
                        fillRect(0, y, screenWidth, 1);
                    }
                    if (variant == 0) {
                        if (layout == 0) {
                            Graphics g = images[0].getGraphics();
                            setColor(3087890);
                            int tw = textRenderer.measureWidth(0, labels[103]) + 4;
                            int th = textRenderer.lineHeight(0);
                            g.fillRect((screenWidth - tw) / 2, (screenHeight - th) / 2, tw, th);
                        }
                        textRenderer.drawText(0, labels[103], screenWidth / 2, screenHeight / 2, 160);
                    } else {
                        textRenderer.drawText(0, labels[103], screenWidth / 2, screenHeight / 2, 160);
                    }
                } else if (dialogStep == 9) {
                    setColor(0);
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
                        if (textRenderer.measureWidth(0, labels[104]) > screenWidth) {
                            shiftY = textRenderer.lineHeight(0);
                        }
                        if (textRenderer.lineHeight(0) > screenHeight / 4 - lineH * 2) {
                            shiftY += -(screenHeight / 4 - lineH * 2) + textRenderer.lineHeight(0);
                        }
                        drawBorder((screenWidth - textW - 48) / 2, screenHeight / 2 - lineH * 2 + shiftY, textW + 48, 4 * textRenderer.lineHeight(0));
                        int lx = (screenWidth - textW - 48) / 2;
                        int ly = screenHeight / 2 + shiftY - 2 - textRenderer.lineHeight(0) / 2 + difficultySelection * (textRenderer.lineHeight(0) + 4) - gemImages[5].getHeight() / 2;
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
                        vy = screenHeight / 2 - textRenderer.lineHeight(0) - 2 - gemImages[0].getHeight() / 2 + (difficultySelection * (textRenderer.lineHeight(0) + textRenderer.lineHeight(0) / 2) + 4) + shiftY;
                        int rx = (screenWidth - textW - 48) / 2 + textW + 36;
                        setClipRect(lx, vy, 12, 12);
                        drawImageAt(gemImages[0], lx, vy);
                        setClipRect(rx, vy, 12, 12);
                        drawImageAt(gemImages[0], rx, vy);
                    }
                    setClipRect(0, 0, screenWidth, screenHeight);
                    setColor(16777215);
                    textRenderer.drawText(0, labels[28], screenWidth / 2, screenHeight / 2 - textRenderer.lineHeight(0) / 2 - 2 + shiftY, 40);
                    textRenderer.drawText(0, labels[4], screenWidth / 2, screenHeight / 2 + textRenderer.lineHeight(0) / 2 + 2 + shiftY, 40);
                }
                break;
            }

            case 5: { // difficulty select menu
                if (variant == 0) {
                    // These strings display the values set when the choice is committed in state
                    // 8: score slot 10 and level slot 14 = difficultySelection * 5.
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
                    setClipRect(boxX + arrowPad, boxTop + difficultySelection * rowsH / 3 + images[9].getHeight() / 2 - gemImages[5].getHeight() / 2,
                            gemImages[5].getHeight(), gemImages[5].getHeight());
                    drawImageAt(gemImages[5], boxX + arrowPad, boxTop + difficultySelection * rowsH / 3 + images[9].getHeight() / 2 - gemImages[5].getHeight() / 2);
                    setClipRect(boxX + boxW - arrowPad - gemImages[5].getWidth() / 4, boxTop + difficultySelection * rowsH / 3 + images[9].getHeight() / 2 - gemImages[5].getHeight() / 2,
                            gemImages[5].getHeight(), gemImages[5].getHeight());
                    drawImageAt(gemImages[5], boxX + boxW - arrowPad - gemImages[5].getWidth() / 4, boxTop + difficultySelection * rowsH / 3 + images[9].getHeight() / 2 - gemImages[5].getHeight() / 2);
                    setClipRect(0, 0, screenWidth, screenHeight);
                    textRenderer.drawText(0, labels[13], screenWidth / 2, boxTop + images[9].getHeight() / 2, 40);
                    textRenderer.drawText(0, labels[14], screenWidth / 2, boxTop + rowsH / 3 + images[9].getHeight() / 2, 40);
                    textRenderer.drawText(0, labels[15], screenWidth / 2, boxTop + 2 * rowsH / 3 + images[9].getHeight() / 2, 40);
                    drawBorder(boxX, boxTop + rowsH + 16, boxW, footH);
                    textRenderer.drawText(0, labels[49] + " + " + amounts[difficultySelection], screenWidth / 2, boxTop + rowsH + 16 + images[9].getHeight() / 2, 40);
                    textRenderer.drawText(0, labels[52] + " " + levels[difficultySelection], screenWidth / 2, boxTop + rowsH + 16 + images[9].getHeight() / 2 + footH / 2, 40);
                } else {
                    // These match pairColorCounts[0..2], the colour counts variant 1 uses for each
                    // difficulty.
                    String[] amounts = {"3", "4", "5"};
                    int rowsH = 3 * textRenderer.lineHeight(0) + images[12].getHeight();
                    if (80 > rowsH) rowsH = 80;
                    int footH = textRenderer.lineHeight(0) + images[12].getHeight();
                    if (30 > footH) footH = 30;
                    int boxTop = (screenHeight - (rowsH + footH + 8)) / 2;
                    int boxX = screenWidth / 2 - 82;
                    drawBorder(boxX, boxTop, 164, rowsH);
                    drawImageAt(images[14], boxX + 164 - images[14].getWidth(), boxTop + difficultySelection * rowsH / 3 + images[14].getHeight() / 2 + 3);
                    textRenderer.drawText(0, labels[16], screenWidth / 2, boxTop + images[12].getHeight() / 2, 8);
                    textRenderer.drawText(0, labels[17], screenWidth / 2, boxTop + rowsH / 3 + images[12].getHeight() / 2, 8);
                    textRenderer.drawText(0, labels[18], screenWidth / 2, boxTop + 2 * rowsH / 3 + images[12].getHeight() / 2, 8);
                    drawBorder(boxX, boxTop + rowsH + 8, 164, footH);
                    textRenderer.drawText(0, labels[19] + " " + amounts[difficultySelection], screenWidth / 2, boxTop + rowsH + 8 + footH / 2, 40);
                }
                break;
            }

            case 6: { // stage number banner
                if (variant == 0) {
                    setColor(0);
                    int blockH = frameCounter < 20 ? frameCounter * 2 : textRenderer.lineHeight(0) + textRenderer.lineHeight(0) / 2;
                    fillRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    setClipRect(0, screenHeight / 2 - blockH / 2, screenWidth, 1 + blockH);
                    textRenderer.drawText(0, labels[23] + " " + (stage + 1), screenWidth / 2, screenHeight / 2, 160);
                } else {
                    textRenderer.drawText(0, labels[23] + " " + (stage + 1), screenWidth / 2, screenHeight / 2, 160);
                }
                break;
            }

            case 12: { // high-score table
                drawResultTable(newRecordRank);
                break;
            }
        }
    }

	public static final int BOARD_COLS = 16;

	public int state;

	private void drawBoard(int player, int boardType, boolean toBuffer) {
		int cly;
		int clx;
		if (toBuffer) {
			cly = 0;
			clx = 0;
			setGraphics(images[1 + player].getGraphics(), 0, 0);
			drawImageAt(images[0], -boardPositions[player][layout][0], -boardPositions[player][layout][1]);
		}
		else {
			clx = boardPositions[player][layout][0];
			cly = boardPositions[player][layout][1];
		}
		int ox = clx;
		int idx;
		if (boardType == 0) {
			for (int x = 1; x < 7; ++x) {
				int y = cly;
				for (int l = 0; l < boardRows[layout]; ++l) {
					if (boards[player][x + (l + firstVisibleRow[layout]) * BOARD_COLS] != 0) {
						if (boards[player][x + (l + firstVisibleRow[layout]) * BOARD_COLS] >= 7
								&& (boards[player][x + (l + firstVisibleRow[layout]) * BOARD_COLS] <= 10)) {
							setClipRect(ox, y + particles[player][x + (l + firstVisibleRow[layout]) * BOARD_COLS], 12
									, 12);
							// Kinds 7 to 10 are 4-frame strips of 12-pixel frames stepped every 3
							// ticks. frameCounter 7 shows frame 2, 24 pixels left.
							drawImageAt(gemImages[(boards[player][x + (l + firstVisibleRow[layout]) * BOARD_COLS] - 1)]
									, ox - frameCounter / 3 % 4 * 12, y + particles[player][x + (l
									+ firstVisibleRow[layout]) * BOARD_COLS]);
						}
						else {
							setClipRect(ox, y + particles[player][x + (l + firstVisibleRow[layout]) * BOARD_COLS], 12, 12);
							drawImageAt(gemImages[(boards[player][x + (l + firstVisibleRow[layout]) * BOARD_COLS] - 1)], ox, y
									+ particles[player][x + (l + firstVisibleRow[layout]) * BOARD_COLS]);
						}
					}
					y += 12;
				}
				ox += 12;
			}
		}
		else {
			boolean fade = true;
			if (players[player][0] == 48 || players[player][0] == 69 || players[player][0] == 49) {
				fade = false;
			}
			for (int x = 1; x < boardColumns[layout] + 1; ++x) {
				int y = cly;
				idx = x + firstVisibleRow[layout] * BOARD_COLS;
				for (int l = 0; l < boardRows[layout]; ++l) {
					if ((boards[player][idx]) != 0) {
						int dy = particles[player][idx] * 12 / 12;
						setClipRect(ox, y + dy, 12, 12);
						if (particles[player][idx] != 0 && fade) {
							if (particles[player][idx] >= 0) {
								int h = 12 / particles[player][idx] - 1;
								int r = 12 - h;
								int m = 0;
								for (int k = 0; k < particles[player][idx]; ++k) {
									setClipRect(ox, y + r, 12, h);
									drawImageAt(gemImages[(boards[player][idx] - 1)], ox, y + m);
									r -= h;
									m++;
								}
							}
							else {
								drawImageAt(gemImages[(boards[player][idx] - 1)], ox, y + dy);
							}
						}
						else {
							if (fade) {
								drawImageAt(gemImages[(boards[player][idx] - 1)], ox - linkFlags[player][idx] * 12, y + dy);
							}
							else {
								setClipRect(ox, y, 12, 12);
								drawImageAt(gemImages[(boards[player][idx] - 1)], ox - linkFlags[player][idx] * 12, y);
							}
						}
					}
					y += 12;
					idx += BOARD_COLS;
				}
				ox += 12;
			}
		}
		if (toBuffer) {
			restoreGraphics();
		}
	}

	private boolean isBlocked(int board, int[] state) {
		int c = state[2] / 12;
		// r is the row just below the cell at state[3]. In the vertical orientation (state[7] == 2), the
		// row below that is checked, and row 23 or lower counts as floor.
		int r = state[3] / 12 + 1;
		if (state[15] == 0) {
			if (boards[board][r * BOARD_COLS + c] != 0) {
				return true;
			}
		}
		else {
			if (state[7] == 2) {
				if (r >= 23) {
					return true;
				}
				if (boards[board][r * BOARD_COLS + c + BOARD_COLS] != 0) {
					return true;
				}
			}
			else {
				if (boards[board][r * BOARD_COLS + c] != 0) {
					return true;
				}
				if (state[7] == 1 && boards[board][r * BOARD_COLS + c + 1] != 0) {
					return true;
				}
				if (state[7] == 3 && boards[board][r * BOARD_COLS + c - 1] != 0) {
					return true;
				}
			}
		}
		return false;
	}

	private boolean isBlockedAt(int board, int[] state, int side) {
		int c = state[2] / 12 + side;
		// Rounds up, so a cell partly into the next row tests that row. For example, state[3]=13 gives
		// row 2.
		int r = (state[3] + 12 - 1) / 12;
		if (boards[board][r * BOARD_COLS + c] != 0) {
			return true;
		}
		return false;
	}

	private boolean clearMatches(int board, int[] state, char[] cells, char[] log, char[] links) {
		boolean any = false;
		boolean bombHit = false;
		state[11] = 0;
		if (state[15] == 0) {
			for (int i = firstVisibleRow[layout] * BOARD_COLS; i < 368; ++i) {
				matchFlags[i] = 0;
			}
			state[1] &= ~0x100;
			state[1] &= ~0x4000;
			if (state[13] == 0) {
				if (playerCount == 2) {
					int fi = state[2] / 12 + state[3]
					/ 12 * BOARD_COLS;
					if (state[32] == 8) {
						state[1] |= 0x100;
						state[1] |= 0x400;
						any = true;
						matchFlags[fi - BOARD_COLS * 2] = (char) 0xFF;
						matchFlags[fi - BOARD_COLS] = (char) 0xFF;
						matchFlags[fi] = (char) 0xFF;
						state[1] |= 0x4000;
						state[73] = 0;
						int drop = 0;
						// Row 22 (353 = 22*16+1) and up to two rows above it are cleared whole
						// while their column 1 holds kind 11. state[73] counts these rows.
						while (drop < 3 && cells[353 - drop * BOARD_COLS] == 11) {
							for (int cc = 1; cc < 7; ++cc) {
								matchFlags[cc + 352 - drop * BOARD_COLS] = (char) 0xFF;
							}
							state[1] |= 0x80;
							state[73]++;
							drop++;
						}
						if (drop == 0) {
							for (int cc = 1; cc < boardColumns[layout] + 1; ++cc) {
								if ((cells[cc + 352]) != 0) {
									matchFlags[cc + 352] = (char) 0xFF;
								}
							}
						}
					}
					else if (state[32] == 9) {
						state[1] |= 0x100;
						state[1] |= 0x400;
						any = true;
						matchFlags[fi - BOARD_COLS * 2] = (char) 0xFF;
						matchFlags[fi - BOARD_COLS] = (char) 0xFF;
						matchFlags[fi] = (char) 0xFF;
						state[1] |= 0x80;
						state[73] = 2;
					}
					else if (state[32] == 10) {
						// Clears every cell of the colour below the landing cell.
						int bot = cells[fi + BOARD_COLS];
						any = true;
						state[1] |= 0x100;
						state[1] |= 0x400;
						if (bot != 0xFF && bot <= 6) {
							for (int idx = firstVisibleRow[layout] * BOARD_COLS; idx < 368; ++idx) {
								if ((cells[idx]) == bot) {
									matchFlags[idx] = (char) 0xFF;
								}
							}
						}
						else {
							bombHit = true;
							state[10] += 10000;
						}
						matchFlags[fi - BOARD_COLS * 2] = (char) 0xFF;
						matchFlags[fi - BOARD_COLS] = (char) 0xFF;
						matchFlags[fi] = (char) 0xFF;
					}
					if (any) {
						// Cells above the visible area are cleared at once.
						if (fi < firstVisibleRow[layout] * BOARD_COLS) {
							cells[fi] = 0;
							matchFlags[fi] = 0;
						}
						if (fi - BOARD_COLS * 2 < firstVisibleRow[layout] * BOARD_COLS) {
							cells[fi - BOARD_COLS * 2] = 0;
							matchFlags[fi - BOARD_COLS * 2] = 0;
						}
						if (fi - BOARD_COLS < firstVisibleRow[layout] * BOARD_COLS) {
							cells[fi - BOARD_COLS] = 0;
							matchFlags[fi - BOARD_COLS] = 0;
						}
					}
				}
				else {
					for (int i = firstVisibleRow[layout] * BOARD_COLS; i < 368; ++i) {
						if ((cells[i]) == 7) {
							int col = cells[i + BOARD_COLS];
							matchFlags[i] = (char) 0xFF;
							any = true;
							// Wipes the whole colour found under this cell.
							if (col == 127 || col == 7) {
								if (col == 127) {
									state[11] += 10000;
								}
							}
							else {
								for (int idx = firstVisibleRow[layout] * BOARD_COLS; idx < 368; ++idx) {
									if ((cells[idx]) == col) {
										matchFlags[idx] = (char) 0xFF;
									}
								}
							}
						}
					}
				}
			}
			// Bit 0x80 marks a cell for removal; the low bits mark the directions already matched.
			for (int i = firstVisibleRow[layout] * BOARD_COLS; i < 368; ++i) {
				if (cells[i] < 1 || (cells[i] > 7)) {
					continue;
				}
				int c = (cells[i]);
				// Horizontal.
				if ((matchFlags[i] & 1) == 0) {
					if (c == cells[i + 1] && c == cells[i + 2]) {
						any = true;
						matchFlags[i] |= 0x01 | 0x80;
						int k = 1;
						while (k < 8 && c == cells[i + k]) {
							matchFlags[i + k] |= 0x01 | 0x80;
							k++;
						}
					}
				}
				// Vertical.
				if ((matchFlags[i] & 2) == 0) {
					if (c == cells[i + BOARD_COLS] && c == cells[i + BOARD_COLS * 2]) {
						any = true;
						matchFlags[i] |= 0x02 | 0x80;
						int k = 16;
						while (k < BOARD_COLS * 17 && c == cells[i + k]) {
							matchFlags[i + k] |= 0x02 | 0x80;
							k += BOARD_COLS;
						}
					}
				}
				// Diagonal ( \ ).
				if ((matchFlags[i] & 4) == 0) {
					if (c == cells[i + 17] && c == cells[i + 34]) {
						any = true;
						matchFlags[i] |= 0x04 | 0x80;
						int k = 17;
						while (k < BOARD_COLS * 17 && c == cells[i + k]) {
							matchFlags[i + k] |= 0x04 | 0x80;
							k += 17;
						}
					}
				}
				// Diagonal ( / ).
				if ((matchFlags[i] & 8) == 0) {
					if (c == cells[i + 15] && c == cells[i + 30]) {
						any = true;
						matchFlags[i] |= 0x08 | 0x80;
						int k = 15;
						while (k < BOARD_COLS * 17 && c == cells[i + k]) {
							matchFlags[i + k] |= 0x08 | 0x80;
							k += 15;
						}
					}
				}
			}
		}
		else {
			// Flood fill: connected groups of four or more same-colour cells are cleared.
			for (int i = firstVisibleRow[layout] * BOARD_COLS; i < 368; ++i) {
				matchFlags[i] = 0;
				links[i] = 0;
			}
			for (int i = firstVisibleRow[layout] * BOARD_COLS; i < 368; ++i) {
				if ((cells[i]) < 1 || (cells[i] > 5)) {
					continue;
				}
				if (matchFlags[i] != 0) {
					continue;
				}
				groupCells[0] = i;
				int k = 1;
				// Groups of four or more entries get 0xFF, which includes the 0x80 removal bit.
				// Smaller groups get 0x7f, which skips them in later starts but leaves them on the
				// board. links keeps the link bits from before they are overwritten.
				if ((k = floodGroup(i, cells, matchFlags, k)) >= 4) {
					for (int cc = 0; cc < k; ++cc) {
						links[groupCells[cc]] = matchFlags[groupCells[cc]];
						matchFlags[groupCells[cc]] = (char) 0xFF;
					}
					any = true;
				}
				else {
					for (int cc = 0; cc < k; ++cc) {
						links[groupCells[cc]] = matchFlags[groupCells[cc]];
						matchFlags[groupCells[cc]] = 0x7f;
					}
				}
			}
		}
		if (any) {
			// Count the chain, log the cleared cells and update the score.
			state[13]++;
			state[22] = 0;
			if (state[30] < state[13]) {
				state[30] = state[13];
			}
			if (variant == 0) {
				for (int i = firstVisibleRow[layout] * BOARD_COLS; i < 368; ++i) {
					if ((matchFlags[i] & 0x80) == 128) {
						log[state[22] * 2] = cells[i];
						log[state[22] * 2 + 1] = (char) (i - firstVisibleRow[layout] * BOARD_COLS);
						cells[i] = 0;
						state[22]++;
					}
				}
				state[20] += state[22];
				if (state[20] > 9999999) {
					state[20] = 9999999;
				}
				state[14] = state[20] / 50
				+ (layout == 0 ? state[100] * 5 : 0);
				if (state[14] > 999) {
					state[14] = 999;
				}
				if (layout == 0) {
					state[28] -= state[22];
				}
				else {
					state[108] = state[28];
					if (bombHit) {
						state[1] |= 0x1000;
						state[28] -= 250;
					}
					if ((state[1] & 0x400) == 0) {
						state[1] |= 0x1000;
						state[28] -= state[22] * penalties[1] + state[13]
								* penalties[0];
					}
					else if (state[32] == 10) {
						state[28] -= ((state[22] - 3) * penalties[1]) + state[13] * penalties[0];
						if (state[22] > 3) {
							state[1] |= 0x1000;
						}
					}
				}
				if (state[28] < 0) {
					state[28] = 0;
				}
				state[11] += 30 * (state[14] + 1) * (state[13] * (state[22] == 3 ? 1 : 2));
				state[10] += state[11];
			}
			else {
				int linkCount[] = {0, 0, 0, 0, 0, 0, 0};
				for (int i = firstVisibleRow[layout] * BOARD_COLS; i < 368; ++i) {
					if ((matchFlags[i] & (0x80)) != (0x80)) {
						continue;
					}
					if ((cells[i]) <= 6) {
						linkCount[cells[i]]++;
					}
					log[state[22] * 2] = cells[i];
					log[state[22] * 2 + 1] = (char) (i - firstVisibleRow[layout] * BOARD_COLS);
					cells[i] = 0;
					state[22]++;
					if (cells[i - 1] == 0x06) {
						log[state[22] * 2] = 0x06;
						log[state[22] * 2 + 1] = (char) (i - 1 - firstVisibleRow[layout] * BOARD_COLS);
						cells[i - 1] = 0;
						state[22]++;
					}
					if (cells[i + 1] == 0x06) {
						log[state[22] * 2] = 0x06;
						log[state[22] * 2 + 1] = (char) (i + 1 - firstVisibleRow[layout] * BOARD_COLS);
						cells[i + 1] = 0;
						state[22]++;
					}
					if (cells[i - BOARD_COLS] == 0x06) {
						log[state[22] * 2] = 0x06;
						log[state[22] * 2 + 1] = (char) (i - BOARD_COLS - firstVisibleRow[layout] * BOARD_COLS);
						cells[i - BOARD_COLS] = 0;
						state[22]++;
					}
					if (cells[i + BOARD_COLS] == 0x06) {
						log[state[22] * 2] = 0x06;
						log[state[22] * 2 + 1] = (char) (i + BOARD_COLS
																	- firstVisibleRow[layout] * BOARD_COLS);
						cells[i + BOARD_COLS] = 0;
						state[22]++;
					}
				}
				state[107] = 0;
				for (int k = 1; k < 7; ++k) {
					if (linkCount[k] > state[107]) {
						state[107] = linkCount[k];
					}
				}
				state[20] += state[22];
				if (state[20] > 9999999) {
					state[20] = 9999999;
				}
				state[14] = state[20] / 50;
				if (state[14] > 999) {
					state[14] = 999;
				}
				state[11] += state[22] * ((state[22] - 3) * 10);
				state[11] += (state[13] - 1) * (300);
				state[10] += state[11];
				if (playerCount == 2) {
					int gain = state[22] - 3 + (state[13] - 1) * 4;
					if (board == 0) {
						gain = gain * 9 / 10;
					}
					state[65] += gain;
					state[68] += gain;
					state[75] = gain;
				}
			}
			state[26] = state[11];
		}
		return any;
	}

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
		if (cells[i + BOARD_COLS] == c && (marks[i + BOARD_COLS] & 8) == 0) {
			groupCells[k++] = i + BOARD_COLS;
			marks[i + BOARD_COLS] |= 1 << 3;
			marks[i] |= 2;
			k = floodGroup(i + BOARD_COLS, cells, marks, k);
		}
		// Left.
		if (cells[i - 1] == c && (marks[i - 1] & 1) == 0) {
			groupCells[k++] = i - 1;
			marks[i] |= 1 << 2;
			marks[i - 1] |= 1;
			k = floodGroup(i - 1, cells, marks, k);
		}
		// Up.
		if (cells[i - BOARD_COLS] == c && i - BOARD_COLS >= BOARD_COLS * firstVisibleRow[layout] && (marks[i - BOARD_COLS] & 2) == 0) {
			groupCells[k++] = i - BOARD_COLS;
			marks[i - BOARD_COLS] |= 1 << 1;
			marks[i] |= 1 << 3;
			k = floodGroup(i - BOARD_COLS, cells, marks, k);
		}
		return k;
	}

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
            if (((saveData[base + idx * 4] << 24 & 0xFF000000) | (saveData[base + idx * 4 + 1] << 16 & 0xFF0000) | (saveData[base + idx * 4 + 2] << 8 & 0xFF00) | (saveData[base + idx * 4 + 3] & 0xFF)) >= players[0][10]) {
                idx++;
            } else {
                break;
            }
        }
        if (idx == 5) {
            return -1;
        }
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
                saveData[base + idx * 4 + 0] = (byte) (players[0][10] >> 24 & 0xFF);
            saveData[base + idx * 4 + 1] = (byte) (players[0][10] >> 16 & 0xFF);
            saveData[base + idx * 4 + 2] = (byte) (players[0][10] >> 8 & 0xFF);
            saveData[base + idx * 4 + 3] = (byte) (players[0][10] & 0xFF);
            saveData[base + 20 + idx * 4 + 0] = (byte) (players[0][20] >> 24 & 0xFF);
            saveData[base + 20 + idx * 4 + 1] = (byte) (players[0][20] >> 16 & 0xFF);
            saveData[base + 20 + idx * 4 + 2] = (byte) (players[0][20] >> 8 & 0xFF);
            saveData[base + 20 + idx * 4 + 3] = (byte) (players[0][20] & 0xFF);
            saveData[base + 20 + 20 + idx * 2 + 0] = (byte) (players[0][30] >> 8 & 0xFF);
            saveData[base + 20 + 20 + idx * 2 + 1] = (byte) (players[0][30] & 0xFF);
            saveData[base + 20 + 40 + idx * 2 + 0] = (byte) (players[0][14] >> 8 & 0xFF);
            saveData[base + 20 + 40 + idx * 2 + 1] = (byte) (players[0][14] & 0xFF);
            saveData(saveData);
            return idx;
    }

    private void drawBorder(int x, int y, int w, int h) {
        int imgId = 12;
        if (variant == 0) {
            imgId = 9;
        }
        int segW = images[imgId].getWidth() / 3;
        int segH = images[imgId].getHeight() / 3;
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
        setClipRect(0, 0, screenWidth, screenHeight);
        setColor(variant == 0 ? 4259840 : 16751686);
        fillRect(x, y, w, snappedH);
    }

    private void drawBackground() {
        setColor(variant == 0 ? 4259840 : 16751686);
        graphics.fillRoundRect(0, 0, screenWidth - 1, screenHeight - 1, cornerRadius, cornerRadius);
        setColor(variant == 0 ? 15705344 : 16767113);
        graphics.drawRoundRect(0, 0, (screenWidth - 1) - 1, (screenHeight - 1) - 1, cornerRadius, cornerRadius);
    }

    private void runComputer() {
        currentKeyState[1] = 0L;
        newKeys[1] = 0L;
        if (variant == 0) {
            chooseMove(boards[1], matchFlags, players[1]);
        } else {
            choosePairMove(boards[1], matchFlags, players[1]);
        }
    }

    // Stores, per column, the offset of the cell above the first filled one,
    // and the topmost filled offset with its column.
    private void findTopRow(char board[], int state[]) {
        state[121] = BOARD_COLS * 24;
        state[122] = 0;
        for (int col = 1; col < boardColumns[layout] + 1; col++) {
            int offset;
            for (offset = BOARD_COLS * firstVisibleRow[layout]; offset < BOARD_COLS * 23; offset += BOARD_COLS) {
                if (board[col + offset] != 0) {
                    if (state[121] > offset) {
                        state[121] = offset;
                        state[122] = col;
                    }
                    break;
                }
            }
            state[80 + col] = (char) (offset - BOARD_COLS);
        }
    }

    // Tries the piece in every column and rotation, marks the runs it would form
    // and keeps the best placements by cleared cells and by run length.
    private void evaluateRuns(char board[], char marks[], int state[]) {
        state[123] = 0;
        state[124] = 0;
        state[113] = 0;
        state[114] = 0;
        
        for (int col = 1; col < boardColumns[layout] + 1; col++) {
            if (state[80 + col] < BOARD_COLS * firstVisibleRow[layout]) {
                continue;
            }
            for (int rot = 0; rot < 3; rot++) {
                int cleared = 0;
                int runTotal = 0;
                board[col + state[80 + col]] = (char) state[32 + rot % 3];
                board[col + state[80 + col] - BOARD_COLS] = (char) state[32 + (rot + 1) % 3];
                board[col + state[80 + col] - BOARD_COLS * 2] = (char) state[32 + (rot + 2) % 3];
                for (int cell = 0; cell < 3; cell++) {
                    boolean matched = false;
                    int pos = col + state[80 + col] - cell * BOARD_COLS;
                    char piece = board[pos];

                    int count = 1;
                    int start = pos;
                    for (int step = 1; step < BOARD_COLS && piece == board[pos + step]; step++) {
                        count++;
                    }
                    for (int step = 1; step < BOARD_COLS && piece == board[pos - step]; step++) {
                        count++;
                        start = pos - step;
                    }
                    runTotal += count - 1;
                    if (count >= 3) {
                        cleared += count - 1;
                        matched = true;
                        for (int n = 0; n < count; n++) {
                            marks[start + n] |= 1 << rot;
                        }
                    }

                    count = 1;
                    start = pos;
                    for (int step = BOARD_COLS; step < BOARD_COLS * 17 && piece == board[pos + step]; step += BOARD_COLS) {
                        count++;
                    }
                    for (int step = BOARD_COLS; step < BOARD_COLS * 17 && pos - step >= BOARD_COLS * firstVisibleRow[layout] && piece == board[pos - step]; step += BOARD_COLS) {
                        count++;
                        start = pos - step;
                    }
                    runTotal += count - 1;
                    if (count >= 3) {
                        cleared += count - 1;
                        matched = true;
                        for (int n = 0; n < count; n++) {
                            marks[start + n * BOARD_COLS] |= 1 << rot;
                        }
                    }

                    count = 1;
                    start = pos;
                    for (int step = 17; step < BOARD_COLS * 17 && piece == board[pos + step]; step += 17) {
                        count++;
                    }
                    for (int step = 17; step < BOARD_COLS * 17 && pos - step >= BOARD_COLS * firstVisibleRow[layout] && piece == board[pos - step]; step += 17) {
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
                    for (int step = 15; step < BOARD_COLS * 17 && piece == board[pos + step]; step += 15) {
                        count++;
                    }
                    for (int step = 15; step < BOARD_COLS * 17 && pos - step >= BOARD_COLS * firstVisibleRow[layout] && piece == board[pos - step]; step += 15) {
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
                        cleared++;
                    }
                }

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
            board[col + state[80 + col]] = 0;
            board[col + state[80 + col] - BOARD_COLS] = 0;
            board[col + state[80 + col] - BOARD_COLS * 2] = 0;
        }

    }

    // Computer player: picks a target column and rotation, then feeds simulated key presses.
    private void chooseMove(char board[], char marks[], int state[]) {
        switch (state[112]) {
            case 0:
                findTopRow(board, state);
                state[117] = columnsComputerTable[stage][0] + firstVisibleRow[layout];
                state[118] = columnsComputerTable[stage][1];
                state[119] = columnsComputerTable[stage][7];
                if (state[32] >= 7) {
                    state[112] = 3;
                    return;
                }
                evaluateRuns(board, marks, state);
                if (columnsComputerTable[stage][3] < playTime / 3600) {
                    state[112] = 2;
                    return;
                }
                if (state[123] == 0 && state[124] == 0) {
                    state[112] = 2;
                    return;
                }
                switch (columnsComputerTable[stage][2]) {
                    case 0:
                    case 1:
                        if (state[123] == 0) {
                            state[113] = state[115];
                            state[114] = state[116];
                        }
                        // A roll of randomInt(10) below columnsComputerTable[stage][6] discards the plan and
                        // takes the fallback.
                        if (randomInt(10) >= columnsComputerTable[stage][6]) {
                            state[112] = 1;
                            break;
                        }
                        state[112] = 2;
                        break;

                    default:
                        if (randomInt(10) >= columnsComputerTable[stage][6]) {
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
                int column = state[2] / 12;
                if (column != state[114]) {
                    state[118] = columnsComputerTable[stage][1];
                    if (column > state[114]) {
                        newKeys[1] = bitMasks[14];
                    } else {
                        newKeys[1] = bitMasks[15];
                    }
                } else if (state[113] != 0) {
                    state[118] = columnsComputerTable[stage][1];
                    state[113]--;
                    newKeys[1] = bitMasks[10];
                } else if (state[117] <= state[3] / 12) {
                    newKeys[1] = bitMasks[16];
                }
                // runComputer clears newKeys[1] before every call, so no key is sent when no
                // branch above fires.
                currentKeyState[1] = newKeys[1];
                break;

            case 2:
                for (int col = 1; col < boardColumns[layout] + 1; col++) {
                    if (state[80 + col] >= state[124]) {
                        state[123] = col;
                        state[124] = state[80 + col];
                    }
                }

                state[112] = 1;
                state[113] = randomInt(10);
                state[114] = state[123];
                break;

            case 3:
                int bias = 0;
                // When the top filled row, counted from the first playable row, is under the
                // threshold, the second weight set (bias 3) is used.
                if (columnsComputerTable[stage][4] > state[121] / BOARD_COLS - firstVisibleRow[layout]) {
                    bias = 3;
                }
                int choice = 0;
                int roll = randomInt(100);
                // weighted random pick among three strategies, uniform if none is hit
                for (int total = 0; choice < 3 && roll >= columnsComputerTable[stage][8 + choice + bias] + total; total += columnsComputerTable[stage][8 + choice + bias], choice++) {
                }
                if (choice == 3) {
                    choice = randomInt(3);
                }
                switch (choice) {
                    case 0:
                        state[113] = 1;
                        state[114] = state[2] / 12;
                        state[124] = 0;
                        for (int col = 1; col < boardColumns[layout] + 1; col++) {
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

        for (int i = firstVisibleRow[layout] * BOARD_COLS; i < 368; i++)
            visited[i] = 0;
        state[113] = 0;

        int col, step, limit;
        if (reverseScan)
        {
            col = boardColumns[layout];
            step = -1;
            limit = 0;
        }
        else
        {
            col = 1;
            step = 1;
            limit = boardColumns[layout] + 1;
        }
        int col3 = step;
        int col1 = col;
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
                    && state[col1 + 80] > BOARD_COLS * firstVisibleRow[layout])
            {

                for (dir = 0; dir < 4; dir++)
                {
                    // Rotation 1 uses the column to the right and rotation 3 the column to the
                    // left. These tests keep that neighbour inside columns 1..boardColumns[layout].
                    if ((!forbidMirror || dir == 0)
                            && (dir != 1 || col1 < boardColumns[layout])
                            && (dir != 3 || col1 > 1))
                    {
                        // Place the pair on trial at this column and rotation.
                        switch (dir)
                        {
                            case 0:
                                grid[col1 + state[80 + col1] - BOARD_COLS] = (char) state[33];
                                grid[col1 + state[80 + col1]] = (char) state[32];
                                groupCells[0] = col1 + state[80 + col1] - BOARD_COLS;
                                break;
                            case 1:
                                grid[col1 + 1 + state[80 + col1 + 1]] = (char) state[33];
                                grid[col1 + state[80 + col1]] = (char) state[32];
                                groupCells[0] = col1 + 1 + state[80 + col1 + 1];
                                break;
                            case 2:
                                grid[col1 + state[80 + col1] - BOARD_COLS] = (char) state[32];
                                grid[col1 + state[80 + col1]] = (char) state[33];
                                groupCells[0] = col1 + state[80 + col1] - BOARD_COLS;
                                break;
                            case 3:
                                grid[col1 - 1 + state[80 + col1 - 1]] = (char) state[33];
                                grid[col1 + state[80 + col1]] = (char) state[32];
                                groupCells[0] = col1 - 1 + state[80 + col1 - 1];
                                break;
                        }

                        // Sizes of the groups joined by each of the two placed pieces.
                        int n1 = floodGroup(groupCells[0], grid, visited, 1);
                        groupCells[n1] = col1 + state[80 + col1];
                        int n2 = floodGroup(col1 + state[80 + col1], grid, visited, n1 + 1) - n1;

                        for (c = 0; c < n1 + n2; c++)
                            visited[groupCells[c]] = 0;

                        total = n1 + n2;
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
                                    if (grid[groupCells[groupA] - 1] == 6) c++;
                                    if (grid[groupCells[groupA] + 1] == 6) c++;
                                    if (grid[16 + groupCells[groupA]] == 6) c++;
                                    if (grid[groupCells[groupA] - BOARD_COLS] == 6) c++;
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
                                    if (grid[groupCells[groupA] - BOARD_COLS] == 6) c++;
                                }
                            }
                            else
                            {
                                diff += n2;
                            }

                            if (state[125] < c)
                            {
                                state[125] = c;
                                state[126] = col1;
                                state[127] = dir;
                            }

                            if (same > state[123]
                                    || same == state[123] && state[80 + state[114]] / BOARD_COLS <= state[col1 + 80] / BOARD_COLS)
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
                                grid[col1 + state[80 + col1] - BOARD_COLS] = 0;
                                break;
                            case 1:
                                grid[col1 + 1 + state[80 + col1 + 1]] = 0;
                                break;
                            case 3:
                                grid[col1 - 1 + state[80 + col1 - 1]] = 0;
                                break;
                        }

                        grid[col1 + state[80 + col1]] = 0;
                    }
                }
            }
        }
    }

    private void scoreDirections(char[] grid, int[] state, int directionFlag)
    {
        boolean doubleFlip = (directionFlag & 1) != 0;
        boolean noEdge = (directionFlag & 0x40) != 0;
        boolean disable3 = (directionFlag & 0x10) != 0;
        boolean disable2 = (directionFlag & 0x80) != 0;
        boolean reverseScan = (directionFlag & 0x20) != 0;

        int col, step, limit;
        if (reverseScan)
        {
            col = boardColumns[layout];
            step = -1;
            limit = 0;
        }
        else
        {
            col = 1;
            step = 1;
            limit = boardColumns[layout] + 1;
        }

        int col3 = step;
        state[123] = 0;
        state[113] = 0;
        state[114] = col;

        int dir, dir2, d, run;
        for (; col != limit; col += col3)
        {
            if ((!doubleFlip || col > 4)
                    && (!disable2 || col < 5)
                    && (!disable3 || col < 3)
                    && (!noEdge || col > 2 && col < 5)
                    && (!disable2 || col > 1 && col < 6)
                    && state[col + 80] > BOARD_COLS * firstVisibleRow[layout])
            {
                for (dir2 = 0; dir2 < 4; dir2++)
                {
                    // Rotations are tried in the order 3, 0, 1, 2.
                    if ((dir = dir2 + 3 & 3) != 1 || col < boardColumns[layout])
                    {
                        if (dir != 3 || col > 1)
                        {
                            run = 0;

                            // Count matching cells stacked below the landing cell.
                            for (d = 1; d < 4 &&
                                    grid[col + state[col + 80] + BOARD_COLS * d] == (char) state[32]; d++)
                            {
                                run++;
                            }

                            if (dir == 1)
                            {
                                for (d = 1; d < 4 &&
                                        grid[col + 1 + state[col + 1 + 80] + BOARD_COLS * d] == (char) state[33]; d++)
                                {
                                    run++;
                                }
                            }
                            else if (dir == 3)
                            {
                                for (d = 1; d < 4 &&
                                        grid[col - 1 + state[col - 1 + 80] + BOARD_COLS * d] == (char) state[33]; d++)
                                {
                                    run++;
                                }
                            }
                            else if (state[32] == state[33])
                            {
                                run++;
                            }

                            if (run >= state[123]
                                    && (state[80 + state[114]] / BOARD_COLS < state[col + 80] / BOARD_COLS
                                    || run > state[123]))
                            {
                                state[123] = run;
                                state[114] = col;
                                state[113] = dir;
                            }
                        }
                    }
                }
            }
        }
    }

    /**
     * state[112] is the AI state. State 0 chooses a move, states 2, 3 and 9 fall back to a
     * column choice without scoring, and state 1 plays the chosen move out one key at a time.
     */
    private void choosePairMove(char[] grid, char[] visited, int[] state)
    {
        int rule = 0;

        switch (state[112])
        {
            case 0:
                findTopRow(grid, state);
                state[117] = pairsComputerTable[stage][0] + firstVisibleRow[layout];
                state[118] = pairsComputerTable[stage][1];
                state[119] = pairsComputerTable[stage][7];
                state[123] = 0;
                state[124] = 0;
                state[114] = 0;

                if (pairsComputerTable[stage][2] == 9)
                {
                    state[112] = 2;
                }
                else if (pairsComputerTable[stage][3] < playTime / 3600)
                {
                    state[112] = 3;
                }
                else
                {
                    switch (pairsComputerTable[stage][2])
                    {
                        case 0:
                            int c = 0;
                            int col;
                            for (col = 1; col < 7; col++)
                                if (state[80 + col] <= BOARD_COLS * (firstVisibleRow[layout] + 8))
                                    c++;

                            // Compares column 3's landing row, relative to the top row in use,
                            // against pairsComputerTable[stage][4]. When that threshold is larger, c = 10
                            // forces the first branch.
                            if (pairsComputerTable[stage][4] > state[83] / BOARD_COLS - firstVisibleRow[layout])
                                c = 10;

                            if (c >= 2)
                                evaluateMoves(grid, visited, state, 0);
                            else
                            {
                                rule = 1;
                                evaluateMoves(grid, visited, state, 1);
                            }
                            break;
                        case 6:
                            c = 0;

                            if (pairsComputerTable[stage][4] > state[83] / BOARD_COLS - firstVisibleRow[layout])
                                c = 10;

                            if (c >= 2)
                            {
                                evaluateMoves(grid, visited, state, 0);
                                rule = 0;
                            }
                            else
                            {
                                rule = 9;
                                evaluateMoves(grid, visited, state, 0);
                            }
                            break;
                        case 4:
                            if (pairsComputerTable[stage][4] > state[83] / BOARD_COLS - firstVisibleRow[layout])
                            {
                                evaluateMoves(grid, visited, state, 0);
                                rule = 1;
                            }
                            else
                            {
                                evaluateMoves(grid, visited, state, 128);
                                if (state[123] >= 5)
                                {
                                    state[112] = 1;
                                    rule = 1;
                                }
                                else
                                {
                                    scoreDirections(grid, state, 0);
                                    rule = 8;
                                }
                            }
                            break;
                        case 8:
                        {
                            if (state[81] / BOARD_COLS <= firstVisibleRow[layout] - 1
                                    || state[82] / BOARD_COLS <= firstVisibleRow[layout] - 3)
                            {
                                if (state[86] / BOARD_COLS <= firstVisibleRow[layout] - 1
                                        || state[85] / BOARD_COLS <= firstVisibleRow[layout] - 3)
                                    evaluateMoves(grid, visited, state, 0);
                                else
                                {
                                    rule = 1;
                                    evaluateMoves(grid, visited, state, 544);
                                }
                            }
                            else
                            {
                                rule = 1;
                                evaluateMoves(grid, visited, state, 256);
                            }
                        }
                        break;
                        case 5:
                            if (state[32] == 2 || state[33] == 2)
                                evaluateMoves(grid, visited, state, 16);
                            else
                                evaluateMoves(grid, visited, state, 1);
                            break;
                        case 2:
                            c = 0;
                            if (pairsComputerTable[stage][4] > state[83] / BOARD_COLS - firstVisibleRow[layout])
                                c = 10;

                            if (c >= 2)
                            {
                                evaluateMoves(grid, visited, state, 32);
                            }
                            else
                            {
                                rule = 1;
                                evaluateMoves(grid, visited, state, 128);
                            }
                            break;
                        case 3:
                            c = 0;
                            if (pairsComputerTable[stage][4] > state[83] / BOARD_COLS - firstVisibleRow[layout])
                                c = 10;
                            if (c >= 2)
                            {
                                evaluateMoves(grid, visited, state, 32);
                            }
                            else
                            {
                                rule = 1;
                                evaluateMoves(grid, visited, state, 32);
                            }
                            break;
                        case 1:
                            c = 0;

                            for (col = 1; col < 7; col++)
                                if (state[80 + col] <= BOARD_COLS * (firstVisibleRow[layout] + 4))
                                    c++;

                            if (pairsComputerTable[stage][4] > state[83] / BOARD_COLS - firstVisibleRow[layout])
                                c = 10;

                            if (c >= 2)
                                evaluateMoves(grid, visited, state, 32);
                            else
                            {
                                rule = 1;
                                evaluateMoves(grid, visited, state, 1);
                                if (state[123] >= 5)
                                    state[112] = 1;
                                else
                                {
                                    rule = 8;
                                    scoreDirections(grid, state, 0);
                                }
                            }
                            break;
                        case 7:
                            if (state[32] == 1 || state[33] == 1)
                                evaluateMoves(grid, visited, state, 16);
                            else
                                evaluateMoves(grid, visited, state, 1);
                            break;
                    }

                    if (rule == 2)
                    {
                        if (state[123] > 0)
                            state[112] = 1;
                        else if (state[124] > 0)
                        {
                            state[114] = state[116];
                            state[113] = state[115];
                            state[112] = 1;
                        }
                        else
                            state[112] = 9;
                    }
                    else if (rule == 0)
                    {
                        if (state[125] > 0)
                        {
                            state[114] = state[126];
                            state[113] = state[127];
                            state[112] = 1;
                        }
                        else if (state[123] > 0)
                        {
                            state[112] = 1;
                        }
                        else if (state[124] > 0)
                        {
                            state[114] = state[116];
                            state[113] = state[115];
                            state[112] = 1;
                        }
                        else
                            state[112] = 2;
                    }
                    else if (rule == 1)
                    {
                        if (state[125] > 0)
                        {
                            state[114] = state[126];
                            state[113] = state[127];
                            state[112] = 1;
                        }
                        else if (state[123] >= 5)
                        {
                            state[112] = 1;
                        }
                        else if (state[124] >= 1)
                        {
                            state[114] = state[116];
                            state[113] = state[115];
                            state[112] = 1;
                        }
                        else if (state[123] > 0)
                        {
                            state[112] = 1;
                        }
                        else if (state[124] > 0)
                        {
                            state[114] = state[116];
                            state[113] = state[115];
                            state[112] = 1;
                        }
                        else
                            state[112] = 2;
                    }
                    else if (rule == 8)
                        state[112] = 1;
                    else if (state[123] >= 5)
                        state[112] = 1;
                    else
                        state[112] = rule;
                }
                break;
            case 9:
                // Picks the column with the greatest landing index, which is the deepest landing
                // cell. The scan runs right to left with a strict test, so ties keep the rightmost
                // column. Column 6 is the default when nothing exceeds state[124].
                state[114] = 6;
                int mostWall = boardColumns[layout];
                for (int col = mostWall; col >= 1; col--)
                    if (state[col + 80] > state[124])
                    {
                        state[114] = col;
                        state[124] = state[col + 80];
                    }
                state[112] = 1;
                state[113] = 0;
                break;
            case 2:
            case 3:
                if (randomInt(5) >= 2)
                {
                    state[114] = 6;
                    mostWall = boardColumns[layout];
                    for (int col = mostWall; col >= 1; col--)
                        if (state[col + 80] > state[124])
                        {
                            state[114] = col;
                            state[124] = state[col + 80];
                        }
                }
                else
                {
                    state[114] = 1;
                    mostWall = boardColumns[layout] + 1;
                    for (int col = 1; col < mostWall; col++)
                        if (state[col + 80] > state[124])
                        {
                            state[114] = col;
                            state[124] = state[col + 80];
                        }
                }
                if (state[112] == 3)
                    state[113] = randomInt(10);
                else
                    state[113] = 0;
                state[112] = 1;
                break;
            case 1:
                if (state[119] > 0)
                {
                    state[119] -= 3;
                }
                else if (state[118] > 0)
                {
                    state[118] -= 3;
                }
                else
                {
                    // Issues one key per expiry, in this order: remaining rotations from 113, then
                    // horizontal moves until state[2] / 12 equals the target column, then a
                    // press while the target row 117 is not below state[3] / 12.
                    if (state[113] != 0)
                    {
                        state[118] = pairsComputerTable[stage][1];
                        state[113]--;
                        newKeys[1] = bitMasks[10];
                    }
                    else if (state[2] / 12 != state[114])
                    {
                        state[118] = pairsComputerTable[stage][1];
                        if (state[2] / 12 > state[114])
                            newKeys[1] = bitMasks[14];
                        else
                            newKeys[1] = bitMasks[15];
                    }
                    else if (state[117] <= state[3] / 12)
                    {
                        newKeys[1] = bitMasks[16];
                    }
                    // When none of the branches above sets a key, newKeys[1] keeps its earlier
                    // value and that key is stored again.
                    currentKeyState[1] = newKeys[1];
                }
                break;
        }
    }

	public final void paint(Graphics g) {
		if (painting) {
			return;
		}
		painting = true;
		updateKeys();

		// If active stays true over two paints in a row, the second paint clears it. For example,
		// paint 1 sets wasPaused; paint 2 sees both set and resets active.
		if (midlet.active) {
			if (wasPaused) {
				midlet.active = false;
			}
			wasPaused = true;
		} else {
			wasPaused = false;
		}

		if (midlet.active) {
			frameNewKeys = 0L;
			newKeys[0] = 0L;
		}

		if (!drawLoadingOverlay(g)) {
			graphics = g;
			textRenderer.graphics = g;
			// A differing nextScreen requests a screen change. The first switch releases resources
			// for the old screen, so it must run before currentScreen is reassigned.
			if (currentScreen != nextScreen) {

				System.gc();
				try {
					Thread.sleep(100);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}

				setSoftLabel(0, 86);
				setSoftLabel(1, 86);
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

				currentScreen = nextScreen;
				switch (currentScreen) {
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
					case 256:
						saveData(saveData);
						midlet.Exit();
						return;
					default:
						break;
				}
			} else {
				stateTimer += 3;
				setClipRect(0, 0, screenWidth, screenHeight);
				switch (currentScreen) {
					case 0:
						nextScreen = 1;
						break;
					case 1:
						nextScreen = 16;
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
		// swapSoftKeys swaps the softkey sides. When it is false, the label for softLabels[0] is
		// right-aligned and the one for softLabels[1] is left-aligned.
		if (!swapSoftKeys) {
			textRenderer.drawText(0, labels[softLabels[0]], screenWidth - textRenderer.measureWidth(0, labels[softLabels[0]]) - softKeyMargin, 202, 64);
		} else {
			textRenderer.drawText(0, labels[softLabels[0]], softKeyMargin, 202, 64);
		}
		if (softLabels[1] == 82) {
			// softkey arrow drawn as stacked lines
			int row;
			if (!swapSoftKeys) {
				for (row = 0; row < (screenWidth / 20); ++row) {
					graphics.setColor(0);
					fillRect(1 + (screenWidth / 20) / 2 - row / 2, 202 - row, row + 2, 1);
					graphics.setColor(16777215);
					fillRect(1 + (screenWidth / 20) / 2 + 1 - row / 2, 202 - row, row, 1);
				}

				graphics.setColor(0);
				fillRect(0, 202 - (screenWidth / 20), (screenWidth / 20) + 2, 1);
			} else {
				for (row = 0; row < (screenWidth / 20); ++row) {
					graphics.setColor(0);
					fillRect(screenWidth - 1 - (screenWidth / 20) / 2 - row / 2 - 1, 202 - row, row + 2, 1);
					graphics.setColor(16777215);
					fillRect(screenWidth - 1 - (screenWidth / 20) / 2 - row / 2, 202 - row, row, 1);
				}

				graphics.setColor(0);
				fillRect(screenWidth - 1 - (screenWidth / 20) - 1, 202 - (screenWidth / 20), (screenWidth / 20) + 2, 1);
			}
		} else {
			if (!swapSoftKeys) {
				textRenderer.drawText(0, labels[softLabels[1]], softKeyMargin, 202, 64);
			} else {
				textRenderer.drawText(0, labels[softLabels[1]], screenWidth - textRenderer.measureWidth(0, labels[softLabels[1]]) - softKeyMargin, 202, 64);
			}

		}

		painting = false;
		if (resumeAudio) {
			resumeAudio = false;
			audio.resume();
		}

	}

	private static void logLine(String text) {
		System.out.println(text);
	}

	public final void hideNotify() {
		keyReleased(1);
		keyReleased(6);
		keyReleased(2);
		keyReleased(5);
		if (currentState == 48) {
			gamePaused = true;
		}
	}

	public final void showNotify() {
		clearKeys();
		if (savedSound) {
			audio.enableMusic();
		}

		cachedHelpTopic = -1;
		cachedHelpPage = -1;
		cachedHelpItem = -1;
		// gamePaused is tested before it is cleared below, so returning in state 48 does not resume
		// audio.
		if (!gamePaused && !exiting && savedMusic && nextState != 15 && currentScreen != 1 && !(nextState == 16 && currentScreen == 16)) {
			resumeAudio = true;
		}

		if (currentState == 48) {
			gamePaused = false;
		}
	}

	private void drawAudioPrompt(Graphics g) {
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		g.setFont(f);
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int cx = screenWidth / 2 - 32;
		int cy = screenHeight / 2 - 48;
		g.setColor(5263440);
		g.fillRoundRect(cx - 1, cy - 1, 66, 66, cornerRadius, cornerRadius);
		g.setColor(16777215);
		g.fillRoundRect(cx, cy, 64, 64, cornerRadius, cornerRadius);
		g.setColor(22708);
		g.fillRoundRect(cx + 2, cy + 2, 60, 60, cornerRadius, cornerRadius);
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
		cy += 72;
		int lw = g.getFont().stringWidth(audioPrompt[languageIndex]);
		g.setColor(0);
		g.drawString(audioPrompt[languageIndex], (screenWidth - lw) >> 1, cy, 0);
		if (!swapSoftKeys) {
			g.drawString(yesLabels[languageIndex], screenWidth - 2 - softKeyMargin, 202, Graphics.BOTTOM | Graphics.RIGHT);
			g.drawString(noLabels[languageIndex], 2 + softKeyMargin, 202, Graphics.BOTTOM | Graphics.LEFT);
		} else {
			g.drawString(yesLabels[languageIndex], 2 + softKeyMargin, 202, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(noLabels[languageIndex], screenWidth - 2 - softKeyMargin, 202, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	private void drawLanguageMenu(Graphics g) {
		Font f = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		int h = f.getHeight();
		int rowH = h + h / 2;
		g.setColor(16777215);
		g.fillRect(0, 0, screenWidth, screenHeight);
		int startY = screenHeight / 2 - languageNames.length * rowH / 2;
		g.setFont(f);

		for (int i = 0; i < 5; ++i) {
			int lw = g.getFont().stringWidth(languageNames[i]);
			if (i == languageIndex) {
				g.setColor(5263440);
				g.fillRoundRect(4, startY - 1 + rowH * languageIndex - h / 3, screenWidth - 8, h + 8, cornerRadius, cornerRadius);
				g.setColor(16777215);
				g.fillRoundRect(5, startY + rowH * languageIndex - h / 3, screenWidth - 10, h + 6, cornerRadius, cornerRadius);
				g.setColor(22708);
				g.fillRoundRect(8, startY + 2 + rowH * languageIndex - h / 3, screenWidth - 16, h + 2, cornerRadius, cornerRadius);
				g.setColor(16776960);
			} else {
				g.setColor(0);
			}

			g.drawString(languageNames[i], (screenWidth - lw) >> 1, startY + rowH * i - 3, 0);
		}

		g.setColor(0);
		if (!swapSoftKeys) {
			g.drawString(exitLabels[languageIndex], 2 + softKeyMargin, 202, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(selectLabels[languageIndex], screenWidth - 2 - softKeyMargin, 202, Graphics.BOTTOM | Graphics.RIGHT);
		} else {
			g.drawString(selectLabels[languageIndex], 2 + softKeyMargin, 202, Graphics.BOTTOM | Graphics.LEFT);
			g.drawString(exitLabels[languageIndex], screenWidth - 2 - softKeyMargin, 202, Graphics.BOTTOM | Graphics.RIGHT);
		}

	}

	private void drawBackdropStrip() {
		Graphics g = images[0].getGraphics();
		setGraphics(g, 0, 0);
		setClipRect(0, 190, 176, 22);
		if (layout == 3) {
			drawImageAt(loadBackgroundImage(1), 0, 0);
		} else if (layout == 0) {
			drawImageAt(loadBackgroundImage(3), 0, 0);
		} else {
			return;
		}

		System.gc();
	}

	private void resetScorePanel() {
		players[0][12] = 0;
		players[0][14] = 0;
		players[0][26] = 0;
		players[0][20] = 0;
		players[0][30] = 0;
		setClipRect(0, 0, screenWidth, screenHeight);
		Graphics g2;
		if (variant == 0) {
			// Only playerCount 1 redraws the figures.
			if (playerCount != 1) {
				return;
			}

			int digitsWidth = textRenderer.measureWidth(0, "00000000 ");
			int spaceWidth = textRenderer.measureWidth(0, " ");
			// Each padText result lands in paddedText and is copied out before the next call
			// replaces it.
			padText(players[0][12], 8);
			scoreTexts[0] = paddedText;
			padText(players[0][14], 3);
			scoreTexts[1] = paddedText;
			padText(players[0][20], 6);
			scoreTexts[2] = paddedText;
			padText(players[0][26], 6);
			scoreTexts[3] = paddedText;
			g2 = images[0].getGraphics();
			setColor(3087890);
			g2.fillRect(160 + spaceWidth / 2 - digitsWidth, 109, digitsWidth, textRenderer.lineHeight(0));
			textRenderer.drawText(g2, 0, scoreTexts[0], 160, 109, 4);
			setColor(3087890);
			g2.fillRect(160 + spaceWidth / 2 - digitsWidth, 137, digitsWidth, textRenderer.lineHeight(0));
			textRenderer.drawText(g2, 0, scoreTexts[1], 160, 137, 4);
			setColor(3087890);
			g2.fillRect(160 + spaceWidth / 2 - digitsWidth, 165, digitsWidth, textRenderer.lineHeight(0));
			textRenderer.drawText(g2, 0, scoreTexts[2], 160, 165, 4);
			setColor(3087890);
			g2.fillRect(124 + spaceWidth / 2 - digitsWidth + 2 * spaceWidth, 77, digitsWidth - 2 * spaceWidth, textRenderer.lineHeight(0));
			textRenderer.drawText(g2, 0, scoreTexts[3], 124, 77, 4);
		} else {
			if (playerCount != 1) {
				return;
			}

			padText(players[0][12], 8);
			scoreTexts[0] = paddedText;
			padText(players[0][26], 6);
			scoreTexts[1] = paddedText;
			padText(players[0][20], 6);
			scoreTexts[2] = paddedText;
			padText(players[0][30], 3);
			scoreTexts[3] = paddedText;
			g2 = images[0].getGraphics();
			g2.setColor(227, 153, 12);
			g2.fillRect(92, 119, 42, 10);
			g2.fillRect(139, 119, 29, 10);
			g2.fillRect(92, 148, 76, 10);
			g2.fillRect(92, 177, 76, 10);
			textRenderer.drawText(g2, 0, scoreTexts[0], 168, 175, 4);
			textRenderer.drawText(g2, 0, scoreTexts[1], 168, 146, 4);
			textRenderer.drawText(g2, 0, scoreTexts[2], 135, 117, 4);
			textRenderer.drawText(g2, 0, scoreTexts[3], 168, 117, 4);
		}

	}

	private void openUrl(String url) {
		try {
			midlet.platformRequest(url);
		} catch (Throwable ex) {
			ex.printStackTrace();
		}

		nextScreen = 256;
	}

	public static final String getDeviceModel() {
		String model = " ";

		try {
			model = System.getProperty("device.model");
		} catch (Exception e) {
		}

		return model;
	}
}
