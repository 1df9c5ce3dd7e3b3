/*
 * Each test builds a fresh GameCanvas through the Game helper and walks it by key presses through
 * the menu states: 15 language, 16 audio prompt, 18 splash, 0 title, 1 main menu, 2 and 4 the game
 * submenus, 3 New/Continue, 6 options, 8 scores, 9 help, 12 exit prompt, 17 about. Between presses
 * the tests wait with until, which fails once its frame budget runs out. The checks read
 * currentState, the loaded labels, the in-memory saveData bytes, the stored record and the strings
 * that the last frame drew into Screen.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/**
 * The menu jobs, each as a player meets it: start-up and language, the audio prompt, the splash,
 * the title, the main menu, the game submenus, New/Continue, the high-score tables, the options,
 * the help pages and the about screen.
 */
public class MenuJobsTest
{
  // A new canvas on the options screen, reached through the main menu.
  static Game options() throws Exception
  {
    Game game = new Game();
    game.menu(1);
    // The menu takes a key only a few frames after the last one, so each RIGHT is followed by two
    // frames; two steps from item 0 reach item 2, Options.
    game.press(Game.RIGHT);
    game.frames(2);
    game.press(Game.RIGHT);
    game.frames(2);
    game.press(Game.FIRE);
    game.until("currentState", 6, 2);
    return game;
  }

  @Test
  public void languageScreenLoadsTheChosenTextTable() throws Exception
  {
    Game game = new Game();
    game.until("currentState", 15, 40);
    assertTrue(game.screen.shows("English"));
    game.press(Game.DOWN);
    game.press(Game.FIRE);
    // FIRE on the second language swaps the text table at once, before the audio prompt is
    // reached.
    assertEquals("Oui", game.label(2));
    assertEquals("Appuyez sur une touche", game.label(29));
    game.until("currentState", 16, 5);
    assertTrue(game.screen.shows("Activer le son?"));
  }

  @Test
  public void audioPromptYesTurnsMusicOnAndNoLeavesItOff() throws Exception
  {
    Game game = new Game();
    game.until("currentState", 15, 40);
    game.press(Game.FIRE);
    game.until("currentState", 16, 5);
    game.press(Game.FIRE);
    assertTrue(((Boolean) Game.get(game.get("audio"), "playing")).booleanValue());
    // Answering yes sets save byte 2 to 1 in memory.
    assertEquals(1, game.saveData()[2]);
    game.until("currentState", 18, 2);

    game = new Game();
    game.until("currentState", 15, 40);
    game.press(Game.FIRE);
    game.until("currentState", 16, 5);
    game.press(Game.BACK);
    assertFalse(((Boolean) Game.get(game.get("audio"), "playing")).booleanValue());
    game.until("currentState", 18, 2);
  }

  @Test
  public void splashGivesWayToTheTitleAfterFortyFrames() throws Exception
  {
    Game game = new Game();
    game.until("currentState", 15, 40);
    game.press(Game.FIRE);
    game.until("currentState", 16, 5);
    game.press(Game.BACK);
    game.until("currentState", 18, 2);
    // After 30 more frames the splash is still shown, and the title must follow within the next
    // 15.
    game.frames(30);
    assertEquals(18, game.i("currentState"));
    game.until("currentState", 0, 15);
  }

  @Test
  public void titleOpensTheMainMenuOnAnyKeyAndAsksBeforeExit() throws Exception
  {
    Game game = new Game();
    game.menu(0);
    // UP is not a menu key here; any key opens the main menu.
    game.press(Game.UP);
    game.until("currentState", 1, 2);

    game = new Game();
    game.menu(0);
    game.press(Game.BACK);
    game.until("currentState", 12, 2);
    game.frame();
    assertTrue(game.screen.shows("Exit the game?"));
    // BACK on the exit prompt declines it and goes back to the title, not out of the program.
    game.press(Game.BACK);
    game.until("currentState", 0, 2);
  }

  @Test
  public void mainMenuCyclesItsItemsAndOpensTheChosenOne() throws Exception
  {
    Game game = new Game();
    game.menu(1);
    assertTrue(game.screen.shows("Gem Pairs"));
    // Without an upsell URL there are five items: LEFT from the first wraps to Exit.
    game.press(Game.LEFT);
    game.frames(2);
    assertTrue(game.screen.shows("Exit"));
    game.press(Game.LEFT);
    game.frames(2);
    assertTrue(game.screen.shows("About"));
    game.press(Game.LEFT);
    game.frames(2);
    assertTrue(game.screen.shows("Options"));
    game.press(Game.FIRE);
    game.until("currentState", 6, 2);
    game.press(Game.BACK);
    game.until("currentState", 1, 2);
    game.frames(2);
    game.press(Game.BACK);
    game.until("currentState", 0, 2);
  }

  @Test
  public void gameSubmenusLeadToTheirScreensAndBack() throws Exception
  {
    Game game = new Game();
    game.menu(2);
    // menu(2) moves RIGHT to item 1, which is the variant-0 game.
    assertEquals(0, game.i("variant"));
    assertTrue(game.screen.shows("Versus"));
    game.press(Game.LEFT);
    assertTrue(game.text().indexOf("Help") >= 0);
    game.press(Game.BACK);
    game.until("currentState", 1, 2);

    game = new Game();
    game.menu(4);
    assertEquals(1, game.i("variant"));
    // Two RIGHT presses reach the scores item, and BACK from the table returns to this submenu
    // (state 4), not to the main menu.
    game.press(Game.RIGHT);
    game.press(Game.RIGHT);
    game.press(Game.FIRE);
    game.until("currentState", 8, 2);
    game.press(Game.BACK);
    game.until("currentState", 4, 2);
  }

  @Test
  public void continueIsOfferedOnlyOnceAStageWasReached() throws Exception
  {
    Game game = new Game();
    game.menu(2);
    // Byte 3 holds the stage reached; at 0 the RIGHT press cannot move cursor[3] off New.
    game.saveData()[3] = 0;
    game.press(Game.FIRE);
    game.until("currentState", 3, 2);
    game.press(Game.RIGHT);
    assertEquals(0, ((int[]) game.get("cursor"))[3]);
    game.press(Game.BACK);
    game.until("currentState", 2, 2);

    // Stage 4 is shown as Level 5, so the displayed level is the stage plus one.
    game.saveData()[3] = 4;
    game.press(Game.FIRE);
    game.until("currentState", 3, 2);
    game.press(Game.RIGHT);
    game.frame();
    assertEquals(1, ((int[]) game.get("cursor"))[3]);
    assertTrue(game.screen.shows("Continue Level 5"));
    game.press(Game.FIRE);
    // Choosing Continue schedules screen 32 and keeps the saved stage.
    assertEquals(32, game.i("nextScreen"));
    assertEquals(4, game.i("stage"));
  }

  @Test
  public void highScoreTableShowsTheSavedRows() throws Exception
  {
    Game game = new Game();
    game.menu(2);
    // The best variant-0 score, 98765, big-endian at bytes 5 to 8.
    byte[] data = game.saveData();
    // 0x000181CD is 65536 + 33229 = 98765.
    data[5] = 0;
    data[6] = 1;
    data[7] = (byte) 0x81;
    data[8] = (byte) 0xCD;
    game.press(Game.RIGHT);
    game.press(Game.RIGHT);
    game.press(Game.FIRE);
    game.until("currentState", 8, 2);
    game.frame();
    assertTrue(game.screen.shows("Gem Columns scores"));
    // Row 1, its score's digits from the last.
    assertTrue(game.text().indexOf("1 5 6 7 8 9 ") >= 0);
    // The variant-0 table has headers 49 to 52, and the variant-1 table only 49 to 51.
    headersStandApart(game, 52);
    game = new Game();
    game.menu(4);
    game.press(Game.RIGHT);
    game.press(Game.RIGHT);
    game.press(Game.FIRE);
    game.until("currentState", 8, 2);
    headersStandApart(game, 51);
  }

  // In every language the column headers, entries 49 to last, keep 2 px from each other and from
  // the rank column drawn at x 17.
  static void headersStandApart(Game game, int last) throws Exception
  {
    Object text = game.get("textRenderer");
    String[] languages = (String[]) game.get("languageFiles");
    for (int i = 0; i < languages.length; i++) {
      game.call("loadStrings", new Object[] { languages[i] });
      game.frame();
      // The check starts at the right edge of the rank column, measured on a one-digit rank.
      int end = 17 + width(text, "5");
      for (int entry = 49; entry <= last; entry++) {
        // places is parallel to texts, so a header's x is found from the index of its first drawn
        // occurrence.
        int x = game.screen.places.get(game.screen.texts.indexOf(game.label(entry)))[0];
        assertTrue(languages[i] + " " + game.label(entry), x >= end + 2);
        end = x + width(text, game.label(entry));
      }
    }
    // Leaves the first language's table loaded again for the assertions that follow.
    game.call("loadStrings", new Object[] { languages[0] });
  }

  static int width(Object text, String word) throws Exception
  {
    // Width is measured in font slot 0, the slot these tables draw their text in.
    return ((Integer) Game.call(text, "measureWidth", new Object[] { new Integer(0), word })).intValue();
  }

  @Test
  public void optionsSwitchMusicAndVibrationAndStoreThemOnLeaving() throws Exception
  {
    Game game = options();
    Object audio = game.get("audio");
    // FIRE on the music row toggles it: the first press turns it on and sets byte 2 to 1, and the
    // second press turns it off.
    game.press(Game.FIRE);
    assertTrue(((Boolean) Game.get(audio, "playing")).booleanValue());
    assertEquals(1, game.saveData()[2]);
    game.press(Game.FIRE);
    assertFalse(((Boolean) Game.get(audio, "playing")).booleanValue());
    // Vibration on turns music off and sets byte 2 to 0.
    game.press(Game.DOWN);
    game.press(Game.FIRE);
    assertEquals(0, game.saveData()[2]);
    // The change so far is only in memory; the record still holds 1 until BACK leaves the options
    // and writes it.
    assertEquals(1, game.stored()[2]);
    game.press(Game.BACK);
    assertEquals(0, game.stored()[2]);
  }

  @Test
  public void resetScoresNeedsTwoConfirmations() throws Exception
  {
    Game game = options();
    game.saveData()[5] = 9;
    // UP moves to the reset row, where FIRE asks the first question (state 7).
    game.press(Game.UP);
    game.press(Game.FIRE);
    game.until("currentState", 7, 2);
    // The first confirmation opens on No.
    game.press(Game.FIRE);
    game.until("currentState", 6, 2);
    assertEquals(9, game.saveData()[5]);
    game.press(Game.FIRE);
    game.until("currentState", 7, 2);
    // UP moves the answer to Yes, which leads to the second question (state 13) and then to the
    // reset itself (state 14).
    game.press(Game.UP);
    game.press(Game.FIRE);
    game.until("currentState", 13, 2);
    game.press(Game.UP);
    game.press(Game.FIRE);
    game.until("currentState", 14, 2);
    // Reset zeroes the poked byte and restores the default scores: stored byte 8 is 0x10, the low
    // byte of 10000 (0x2710).
    assertEquals(0, game.saveData()[5]);
    assertEquals(0x10, game.stored()[8]);
  }

  @Test
  public void helpShowsTheTopicsAndPagesOfTheGame() throws Exception
  {
    Game game = new Game();
    game.menu(2);
    game.press(Game.LEFT);
    game.press(Game.FIRE);
    game.until("currentState", 9, 2);
    assertTrue(game.screen.shows("How to play"));
    // FIRE on the first topic opens its first page of five; RIGHT turns to the next page.
    game.press(Game.FIRE);
    assertTrue(game.text().indexOf("How to play 1 / 5 Columns of three gems") >= 0);
    game.press(Game.RIGHT);
    assertTrue(game.screen.shows("2 / 5"));
    game.press(Game.BACK);
    // BACK returns to the topic list, and the next topic down has twelve pages.
    game.press(Game.DOWN);
    game.press(Game.FIRE);
    assertTrue(game.screen.shows("1 / 12"));
  }

  @Test
  public void aboutShowsTheDescriptorsVersion() throws Exception
  {
    Game game = new Game();
    game.menu(1);
    // With five items, two LEFT presses from item 0 land on item 3, About.
    game.press(Game.LEFT);
    game.frames(2);
    game.press(Game.LEFT);
    game.frames(2);
    game.press(Game.FIRE);
    game.until("currentState", 17, 2);
    game.frame();
    assertTrue(game.screen.shows("v1.0.0"));
    game.press(Game.BACK);
    game.until("currentState", 1, 2);
  }
}
