import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/**
 * The rules the jobs rest on: clearing and scoring in both variants, the computer's choice of
 * move, the high-score table and the save record, the keys, and a short text table.
 */
public class RulesTest
{
  Game game;
  int[] state;
  char[] cells;

  // A canvas whose board 0 is empty and walled, set for the variant (layout 0 or 3).
  void board(int variant) throws Exception
  {
    game = new Game();
    game.set("variant", new Integer(variant));
    game.set("layout", new Integer(variant == 0 ? 0 : 3));
    state = ((int[][]) game.get("players"))[0];
    state[15] = variant;
    cells = ((char[][]) game.get("boards"))[0];
    for (int i = 0; i < 384; i++) {
      cells[i] = (char) (i % 16 == 0 || i % 16 > 6 || i >= 368 ? 127 : 0);
    }
  }

  // Rows from the bottom (row 22) up, one character per column 1 to 6: '.' empty, else a kind.
  void rows(String[] rows)
  {
    for (int r = 0; r < rows.length; r++) {
      for (int c = 0; c < 6; c++) {
        char k = rows[r].charAt(c);
        cells[c + 1 + (22 - r) * 16] = (char) (k == '.' ? 0 : k - '0');
      }
    }
  }

  boolean clear() throws Exception
  {
    return ((Boolean) game.call("clearMatches", new Object[] { new Integer(0), state, cells,
        ((char[][]) game.get("clearedCells"))[0], ((char[][]) game.get("linkFlags"))[0] })).booleanValue();
  }

  int count(int kind)
  {
    int n = 0;
    for (int i = 0; i < 368; i++) {
      if (cells[i] == kind) {
        n++;
      }
    }
    return n;
  }

  @Test
  public void variant0ClearsRunsOfThreeInRowsColumnsAndDiagonals() throws Exception
  {
    String[][] boards = {
        { "111.2." },
        { "1.....", "1.....", "1....." },
        { "1.....", "21....", "221..." },
        { "....21", "...212", "...1.." } };
    for (int i = 0; i < boards.length; i++) {
      board(0);
      rows(boards[i]);
      assertTrue(clear());
      assertEquals(0, count(1));
    }
    board(0);
    rows(new String[] { "11.1..", "1.2...", "2....." });
    assertFalse(clear());
    assertEquals(4, count(1));
  }

  @Test
  public void magicGemClearsEveryGemOfTheColourBeneathIt() throws Exception
  {
    board(0);
    rows(new String[] { "2.2.3.", "7.3...", ".....2" });
    assertTrue(clear());
    assertEquals(0, count(2));
    assertEquals(0, count(7));
    assertEquals(2, count(3));
  }

  @Test
  public void magicGemInTheVisibleRowsIsDrawnAnimated() throws Exception
  {
    board(0);
    rows(new String[] { "7....." });
    Screen screen = new Screen();
    game.set("graphics", screen);
    game.set("frameCounter", new Integer(3));
    game.call("drawBoard", new Object[] { new Integer(0), new Integer(0), Boolean.FALSE });
    // Frame 1 of the strip: the image moves one 12 px frame left of column 1 at x 5.
    assertEquals(5 - 12, ((int[]) screen.images.get(0))[0]);
  }

  @Test
  public void variant0ScoreGrowsWithTheChainAndRunsOverThree() throws Exception
  {
    board(0);
    // The 50th gem cleared raises the level to 1.
    state[20] = 47;
    rows(new String[] { "111..." });
    clear();
    assertEquals(1, state[14]);
    // Chain 1, level 1, three gems: 30 * 2.
    assertEquals(60, state[10]);
    rows(new String[] { "2222.." });
    clear();
    // Chain 2, four gems: 30 * 2 * (2 * 2).
    assertEquals(300, state[10]);
    assertEquals(2, state[13]);
    assertEquals(54, state[20]);
  }

  @Test
  public void variant1ClearsGroupsOfFourWithTheGarbageBesideThem() throws Exception
  {
    board(1);
    rows(new String[] { "116.33", "1.6.3.", ".6..6." });
    assertFalse(clear());
    assertEquals(4, count(6));
    rows(new String[] { "116.33", "116.3.", ".6..6." });
    assertTrue(clear());
    assertEquals(0, count(1));
    // Garbage next to the group goes with it; the stone by the group of three stays.
    assertEquals(1, count(6));
    assertEquals(3, count(3));
  }

  @Test
  public void variant1ScoresGroupSizeAndChains() throws Exception
  {
    board(1);
    rows(new String[] { "11111." });
    clear();
    // Five gems: 5 * 2 * 10.
    assertEquals(100, state[10]);
    rows(new String[] { "2222.." });
    clear();
    // Four gems on chain 2: 4 * 1 * 10 + 300.
    assertEquals(440, state[10]);
  }

  @Test
  public void computerFallsBackToTheLowestColumnAndSteersTowardIt() throws Exception
  {
    board(0);
    game.set("stage", new Integer(0));
    state = ((int[][]) game.get("players"))[1];
    cells = ((char[][]) game.get("boards"))[1];
    System.arraycopy(((char[][]) game.get("boards"))[0], 0, cells, 0, 384);
    rows(new String[] { "12.121", "21.212", "12.121" });
    state[32] = 3;
    state[33] = 4;
    state[34] = 3;
    state[2] = 6 * 12;
    char[] marks = (char[]) game.get("matchFlags");
    game.call("chooseMove", new Object[] { cells, marks, state });
    // At stage 0 the plan is always dropped for the lowest landing column.
    assertEquals(2, state[112]);
    game.call("chooseMove", new Object[] { cells, marks, state });
    assertEquals(3, state[114]);
    state[113] = 0;
    state[118] = 0;
    state[119] = 0;
    game.call("runComputer", new Object[0]);
    game.call("chooseMove", new Object[] { cells, marks, state });
    long[] keys = (long[]) game.get("currentKeyState");
    assertEquals(((long[]) game.get("bitMasks"))[14], keys[1]);
  }

  @Test
  public void computerKeepsTheGemPairsMoveThatClearsMost() throws Exception
  {
    board(1);
    // The pair (1 below 2) joins two groups of three in column 1; a later column clears only
    // four, though its landing row is lower.
    rows(new String[] { "13..11", "13..1.", "13....", ".1....", ".1....", ".1...." });
    state[32] = 1;
    state[33] = 2;
    game.call("findTopRow", new Object[] { cells, state });
    game.call("evaluateMoves", new Object[] { cells, game.get("matchFlags"), state, new Integer(0) });
    assertEquals(7, state[123]);
    assertEquals(1, state[114]);
  }

  @Test
  public void highScoreInsertionRanksTiesBelowAndDropsTheLast() throws Exception
  {
    board(0);
    game.call("resetSaveData", new Object[0]);
    byte[] data = game.saveData();
    state[10] = 9000;
    state[20] = 77;
    state[14] = 3;
    // The default table is 10000, 9000, 8000, 7000, 6000: a tie goes below the old 9000.
    assertEquals(2, ((Integer) game.call("insertRecord", new Object[] { new Integer(0) })).intValue());
    assertEquals(0x23, data[5 + 8 + 2]);
    assertEquals(0x28, data[5 + 8 + 3]);
    assertEquals(77, data[25 + 8 + 3]);
    assertEquals(3, data[65 + 4 + 1]);
    // 8000 moved to row 4, 6000 is gone.
    assertEquals(0x1F, data[5 + 12 + 2]);
    assertEquals(0x1B, data[5 + 16 + 2]);
    state[10] = 100;
    assertEquals(-1, ((Integer) game.call("insertRecord", new Object[] { new Integer(0) })).intValue());
    assertEquals(-1, ((Integer) game.call("insertRecord", new Object[] { new Integer(1) })).intValue());
    assertArrayEquals(data, game.stored());
  }

  @Test
  public void saveRecordLoadsOnlyWhenStored() throws Exception
  {
    board(0);
    RecordStore.deleteRecordStore("PUZZLEPACK");
    byte[] data = new byte[145];
    assertFalse(((Boolean) game.call("loadSaveData", new Object[] { data })).booleanValue());
    data[144] = 42;
    assertTrue(((Boolean) game.call("saveData", new Object[] { data })).booleanValue());
    data[144] = 0;
    data[10] = 9;
    assertTrue(((Boolean) game.call("saveData", new Object[] { data })).booleanValue());
    byte[] loaded = game.stored();
    assertEquals(9, loaded[10]);
    assertEquals(0, loaded[144]);
    assertEquals(1, RecordStore.openRecordStore("PUZZLEPACK", false).getNumRecords());
  }

  boolean pressed(int key) throws Exception
  {
    return ((Boolean) game.call("isKeyPressedThisFrame", new Object[] { new Integer(key) })).booleanValue();
  }

  boolean held(int key) throws Exception
  {
    return ((Boolean) game.call("isKeyHeld", new Object[] { new Integer(key) })).booleanValue();
  }

  void key(String method, int code) throws Exception
  {
    game.call(method, new Object[] { new Integer(code) });
  }

  @Test
  public void keysFoldSignsSwapSoftKeysAndQueueReleases() throws Exception
  {
    board(0);
    Object[] none = new Object[0];
    // -1 and 50 both are UP (13); a press released in the same frame is still seen once.
    key("keyPressed", -1);
    key("keyReleased", -1);
    game.call("updateKeys", none);
    assertTrue(pressed(13));
    game.call("updateKeys", none);
    assertFalse(held(13));
    key("keyPressed", 50);
    game.call("updateKeys", none);
    game.call("updateKeys", none);
    assertTrue(held(13));
    assertFalse(pressed(13));
    key("keyReleased", 50);
    // The right soft key counts as FIRE for one frame only, even held.
    key("keyPressed", -22);
    game.call("updateKeys", none);
    assertTrue(pressed(10));
    game.call("updateKeys", none);
    assertFalse(held(10));
    // Swapped soft keys: the left one is FIRE and the right one BACK (18).
    game.set("swapSoftKeys", Boolean.TRUE);
    key("keyPressed", -21);
    game.call("updateKeys", none);
    assertTrue(pressed(10));
    key("keyPressed", -22);
    game.call("updateKeys", none);
    assertTrue(pressed(18));
    // In play the right soft key is ignored.
    game.set("swapSoftKeys", Boolean.FALSE);
    game.set("currentScreen", new Integer(32));
    game.set("currentState", new Integer(48));
    key("keyPressed", -22);
    game.call("updateKeys", none);
    assertFalse(pressed(10));
  }

  @Test
  public void shortTextTableLeavesTheMissingEntriesEmpty() throws Exception
  {
    board(0);
    game.call("loadStrings", new Object[] { "/Text_short.bin" });
    assertEquals("Press any key", game.label(29));
    assertEquals("Level ", game.label(102));
    game.call("loadIndexedStrings", new Object[] { "/Text_short.bin" });
    String[] pages = (String[]) game.get("indexedStrings");
    assertTrue(pages[109].startsWith("Three or more gems"));
    assertNull(pages[110]);
    assertNull(pages[134]);
  }
}
