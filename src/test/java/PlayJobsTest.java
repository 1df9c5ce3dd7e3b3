/*
 * Drives a Game canvas frame by frame through whole play sequences and checks the results through
 * reflected fields, the saved bytes and the strings that a Screen recorded. The static helpers
 * read each board's int slots and its 16-wide char cells. They wait for a state or an active
 * piece, with a frame cap so that a stuck game fails an assertion instead of hanging. They also
 * pre-fill boards with a pattern that cannot clear, so that play tops out within a few pieces.
 * TextRendererTest reuses difficulty to reach the same menu screen.
 */
import static org.junit.Assert.*;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

/**
 * The play jobs: a match starting, the difficulty, Ready/Go, playing each variant, the stage
 * mode against the computer, the pause menu, game over, a new high score, a stage clear and the
 * ending.
 */
public class PlayJobsTest
{
  /**
   * Each board's slot array is one row of the reflected "players" field, and tests write through
   * it to set the score or the piece gems.
   */
  static int[][] slots(Game game) throws Exception
  {
    return (int[][]) game.get("players");
  }

  /**
   * Cells are indexed col + row * 16, with row 22 as the lowest playable row.
   */
  static char[] board(Game game, int board) throws Exception
  {
    return ((char[][]) game.get("boards"))[board];
  }

  // Frames until the board's piece is falling under control.
  static void active(Game game, int board) throws Exception
  {
    // The 80-frame cap turns a piece that never becomes active into a failed assertion below.
    for (int i = 0; i < 80 && slots(game)[board][0] != 32; i++) {
      game.frame();
    }
    assertEquals(32, slots(game)[board][0]);
  }

  // Fills the board's bottom rows with four kinds in a 2x2 pattern, which holds no run and no
  // group.
  static void fill(Game game, int board, int rows) throws Exception
  {
    char[] cells = board(game, board);
    for (int row = 22; row > 22 - rows; row--) {
      for (int col = 1; col <= 6; col++) {
        // Kinds alternate along each row, each column and each diagonal, so no three in a line
        // match. Row 22 gives 2,1,2,1,2,1 and row 21 gives 4,3,4,3,4,3.
        cells[col + row * 16] = (char) (1 + col % 2 + 2 * (row % 2));
      }
    }
  }

  /**
   * Advances at most max frames. If the state is not reached by then, the assert fails and reports
   * the state the game was left in.
   */
  static void playUntil(Game game, int state, int max) throws Exception
  {
    for (int i = 0; i < max && game.i("currentState") != state; i++) {
      game.frame();
    }
    assertEquals(state, game.i("currentState"));
  }

  @Test
  public void matchStartBuildsTheWalledBoardsOfTheChosenMode() throws Exception
  {
    Game game = new Game();
    // The first argument picks the variant and the second argument selects single play. Columns 0
    // and 7 and row 23 come out as walls (127).
    game.play(0, true);
    assertEquals(0, game.i("layout"));
    assertEquals(1, game.i("playerCount"));
    char[] cells = board(game, 0);
    assertEquals(127, cells[0 + 12 * 16]);
    assertEquals(127, cells[7 + 12 * 16]);
    assertEquals(127, cells[3 + 23 * 16]);
    assertEquals(0, cells[3 + 12 * 16]);

    game = new Game();
    game.play(1, false);
    assertEquals(5, game.i("layout"));
    assertEquals(2, game.i("playerCount"));
    assertEquals(127, board(game, 1)[7 + 12 * 16]);
    // In the two-board layout, slot 15 of the second board takes the variant, here 1.
    assertEquals(1, slots(game)[1][15]);
  }

  // A new canvas on the difficulty choice of endless play.
  static Game difficulty(int variant) throws Exception
  {
    Game game = new Game();
    // Menu entry 2 opens variant 0 and entry 4 opens variant 1. RIGHT and FIRE then lead within 40
    // frames to state 8.
    game.menu(variant == 0 ? 2 : 4);
    game.press(Game.RIGHT);
    game.press(Game.FIRE);
    playUntil(game, 8, 40);
    return game;
  }

  @Test
  public void endlessDifficultySetsStartingLevelAndScore() throws Exception
  {
    Game game = difficulty(0);
    assertTrue(game.screen.shows("Easy"));
    game.press(Game.DOWN);
    assertTrue(game.screen.shows("Score + 20000"));
    game.press(Game.FIRE);
    // The confirmed difficulty sets slot 14 (level) to 5 and slot 10 (score) to 20000, and play
    // then reaches state 48.
    assertEquals(5, slots(game)[0][14]);
    assertEquals(20000, slots(game)[0][10]);
    playUntil(game, 48, 100);
  }

  @Test
  public void readyAndGoAreShownBeforePlay() throws Exception
  {
    Game game = difficulty(1);
    game.press(Game.FIRE);
    // Each word is appended only the first time it is seen. "Ready Go!" therefore also proves that
    // Ready came first, because the opposite order would give "Go!Ready ".
    String seen = "";
    for (int i = 0; i < 100 && game.i("currentState") != 48; i++) {
      game.frame();
      if (game.screen.shows("Ready") && seen.indexOf("Ready") < 0) {
        seen += "Ready ";
      }
      if (game.screen.shows("Go!") && seen.indexOf("Go!") < 0) {
        seen += "Go!";
      }
    }
    assertEquals("Ready Go!", seen);
    assertEquals(48, game.i("currentState"));
  }

  @Test
  public void columnMovesTurnsAndDrops() throws Exception
  {
    Game game = new Game();
    game.play(0, true);
    active(game, 0);
    int[] piece = slots(game)[0];
    // Three gems of one kind would clear as they land, so the piece is given three kinds.
    piece[32] = 1;
    piece[33] = 2;
    piece[34] = 3;
    int x = piece[2];
    game.press(Game.LEFT);
    // Slot 2 holds x in pixels, and one column is 12 px.
    assertEquals(x - 12, piece[2]);
    int bottom = piece[32], middle = piece[33], top = piece[34];
    game.press(Game.FIRE);
    // FIRE shifts each gem down one slot and wraps the bottom gem to the top. STAR turns it back.
    assertEquals(middle, piece[32]);
    assertEquals(top, piece[33]);
    assertEquals(bottom, piece[34]);
    game.press(Game.STAR);
    assertEquals(bottom, piece[32]);
    // The column taken here is the one the three gems are checked in once they land. Holding DOWN
    // for 25 frames is enough for them to reach row 22.
    int column = piece[2] / 12;
    game.hold(Game.DOWN, 25);
    char[] cells = board(game, 0);
    assertEquals(bottom, cells[column + 22 * 16]);
    assertEquals(middle, cells[column + 21 * 16]);
    assertEquals(top, cells[column + 20 * 16]);
  }

  @Test
  public void pairMovesRotatesAndKicksOffTheWall() throws Exception
  {
    Game game = new Game();
    game.play(1, true);
    active(game, 0);
    int[] piece = slots(game)[0];
    game.press(Game.FIRE);
    // Slot 7 is the pair's turn, and FIRE raises it by one.
    assertEquals(1, piece[7]);
    for (int i = 0; i < 4; i++) {
      game.press(Game.LEFT);
    }
    // Four moves left end at x 12, which is column 1 beside the wall.
    assertEquals(12, piece[2]);
    // Turning the partner into the left wall moves the pair one column right.
    game.press(Game.FIRE);
    game.press(Game.FIRE);
    assertEquals(3, piece[7]);
    assertEquals(24, piece[2]);
    int first = piece[32], second = piece[33];
    game.hold(Game.DOWN, 25);
    char[] cells = board(game, 0);
    // At turn 3 the partner lies to the left, so the first gem lands in column 2 and the second in
    // column 1.
    assertEquals(first, cells[2 + 22 * 16]);
    assertEquals(second, cells[1 + 22 * 16]);
  }

  @Test
  public void computerPlaysTheSecondBoardOfAStageMatch() throws Exception
  {
    Game game = new Game();
    game.play(0, false);
    assertEquals(2, game.i("playerCount"));
    Set<Integer> columns = new HashSet<Integer>();
    int landed = 0;
    for (int i = 0; i < 400; i++) {
      game.frame();
      // Slot 0 equal to 32 marks an active piece, so only columns of steered pieces are collected.
      if (slots(game)[1][0] == 32) {
        columns.add(new Integer(slots(game)[1][2] / 12));
      }
    }
    char[] cells = board(game, 1);
    for (int i = 0; i < 23 * 16; i++) {
      // Only rows 0 to 22 are counted, and walls (127) are left out, so anything counted is a
      // landed gem.
      if (cells[i] > 0 && cells[i] < 127) {
        landed++;
      }
    }
    assertTrue(landed > 0);
    // More than one column means the computer moved its pieces and did not just drop them in
    // place.
    assertTrue(columns.size() > 1);
  }

  @Test
  public void stageIsWonWhenTheComputerTopsOutAndProgressIsSaved() throws Exception
  {
    Game game = new Game();
    game.play(1, false);
    // Filling 13 rows of board 1 makes the computer's side top out, which leads to state 80.
    fill(game, 1, 13);
    playUntil(game, 80, 600);
    game.frames(25);
    game.press(Game.FIRE);
    assertEquals(1, game.i("stage"));
    // Stage 1 appears both in the in-memory save bytes and in the record store.
    assertEquals(1, game.saveData()[4]);
    assertEquals(1, game.stored()[4]);
    playUntil(game, 48, 200);
  }

  @Test
  public void lastStageClearShowsTheEnding() throws Exception
  {
    Game game = new Game();
    game.play(0, false);
    // Stage 9 is set so that this clear is the last one. State 96 follows within 2 frames, and
    // stored byte 3 records 9.
    game.set("stage", new Integer(9));
    fill(game, 1, 13);
    playUntil(game, 80, 600);
    game.frames(25);
    game.press(Game.FIRE);
    playUntil(game, 96, 2);
    assertEquals(9, game.stored()[3]);
    game.frames(25);
    game.press(Game.BACK);
    game.until("currentScreen", 16, 5);
  }

  @Test
  public void pauseMenuSwitchesMusicAndQuitsToTheMenu() throws Exception
  {
    Game game = new Game();
    game.play(0, true);
    game.press(Game.BACK);
    assertTrue(((Boolean) game.get("gamePaused")).booleanValue());
    assertTrue(game.screen.shows("Paused"));
    Object audio = game.get("audio");
    game.press(Game.FIRE);
    // The first FIRE on the pause menu starts the music and the second FIRE stops it.
    assertTrue(((Boolean) Game.get(audio, "playing")).booleanValue());
    game.press(Game.FIRE);
    assertFalse(((Boolean) Game.get(audio, "playing")).booleanValue());
    game.press(Game.UP);
    assertEquals(3, game.i("difficultySelection"));
    game.press(Game.FIRE);
    // Quitting sets nextScreen first. currentScreen reaches 16 within 5 frames and the state
    // reaches 2 within 15 more.
    assertEquals(16, game.i("nextScreen"));
    game.until("currentScreen", 16, 5);
    game.until("currentState", 2, 20);
  }

  @Test
  public void toppingOutEndsTheGameWithRetry() throws Exception
  {
    Game game = new Game();
    game.play(0, true);
    fill(game, 0, 13);
    playUntil(game, 64, 600);
    game.frames(45);
    assertTrue(game.screen.shows("Retry"));
    game.press(Game.FIRE);
    // Endless play starts again at the difficulty.
    playUntil(game, 8, 20);
    // The retry emptied the board that fill had packed.
    assertEquals(0, board(game, 0)[3 + 22 * 16]);
  }

  @Test
  public void newHighScoreIsStoredBigEndianAndShownInRed() throws Exception
  {
    Game game = new Game();
    game.play(0, true);
    slots(game)[0][10] = 123456;
    fill(game, 0, 13);
    playUntil(game, 64, 600);
    // 123456 and what the last piece added, big-endian in bytes 5 to 8.
    int score = slots(game)[0][10];
    // Any score from 123456 (0x01E240) up to 0x1FFFF keeps the upper two bytes at 0x00 and 0x01.
    // That is why those two bytes are checked as fixed values.
    assertTrue(score >= 123456 && score < 0x10000 * 2);
    byte[] stored = game.stored();
    assertEquals(0x00, stored[5]);
    assertEquals(0x01, stored[6]);
    assertEquals((byte) (score >> 8), stored[7]);
    assertEquals((byte) score, stored[8]);
    // The old best, 10000, moved down to the second row.
    assertEquals(0x27, stored[11]);
    assertEquals(12, game.i("dialogStep"));
    game.frames(2);
    int red = 0;
    // Counts the strings drawn in pure red, using the colour that Screen stored beside each
    // string.
    for (int i = 0; i < game.screen.places.size(); i++) {
      if (((int[]) game.screen.places.get(i))[2] == 0xFF0000) {
        red++;
      }
    }
    assertTrue(red >= 7);
  }
}
