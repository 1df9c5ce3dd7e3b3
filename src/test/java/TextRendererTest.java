import static org.junit.Assert.*;

import org.junit.Test;

/**
 * TextRenderer as the canvas uses it: wrapping at wrapWidth on word boundaries, the placement
 * flags, one-line labels and the text colour.
 */
public class TextRendererTest
{
  Object text;
  Screen screen = new Screen();

  void setUp() throws Exception
  {
    text = new Game().get("textRenderer");
    Game.set(text, "graphics", screen);
  }

  int width(String s) throws Exception
  {
    return ((Integer) Game.call(text, "measureWidth", new Object[] { new Integer(0), s })).intValue();
  }

  int height() throws Exception
  {
    return ((Integer) Game.call(text, "lineHeight", new Object[] { new Integer(0) })).intValue();
  }

  void draw(String s, int x, int y, int flags) throws Exception
  {
    Game.call(text, "drawText", new Object[] { new Integer(0), s, new Integer(x), new Integer(y), new Integer(flags) });
  }

  int[] at(int line)
  {
    return (int[]) screen.places.get(line);
  }

  @Test
  public void wrapsOnWordsAtTheWrapWidth() throws Exception
  {
    setUp();
    Game.set(text, "wrapWidth", new Integer(width("aaa bbb") + 1));
    draw("aaa bbb ccc dddddddddddddddddddd e", 10, 20, 2);
    assertEquals("aaa bbb", screen.texts.get(0));
    assertEquals("ccc", screen.texts.get(1));
    // A word wider than the width stands alone.
    assertEquals("dddddddddddddddddddd", screen.texts.get(2));
    assertEquals("e", screen.texts.get(3));
    assertEquals(20 + 3 * height(), at(3)[1]);
    assertEquals(4 * height(), ((Integer) Game.call(text, "wrappedHeight", new Object[] { new Integer(0), "aaa bbb ccc dddddddddddddddddddd e" })).intValue());
    assertEquals(width("dddddddddddddddddddd"), ((Integer) Game.call(text, "wrappedWidth", new Object[] { new Integer(0), "aaa bbb ccc dddddddddddddddddddd e", new Integer(0) })).intValue());
  }

  @Test
  public void flagsPlaceTheTextAroundTheGivenPoint() throws Exception
  {
    setUp();
    Game.set(text, "wrapWidth", new Integer(176));
    int w = width("Score"), h = height();
    draw("Score", 100, 50, 4);
    draw("Score", 100, 50, 8 | 32);
    draw("Score", 100, 50, 8 | 64);
    draw("Score", 100, 50, 128 | 16);
    assertArrayEquals(new int[] { 100 - w, 50 }, new int[] { at(0)[0], at(0)[1] });
    assertArrayEquals(new int[] { 100 - w / 2, 50 - h / 2 }, new int[] { at(1)[0], at(1)[1] });
    assertArrayEquals(new int[] { 100 - w / 2, 50 - h }, new int[] { at(2)[0], at(2)[1] });
    assertArrayEquals(new int[] { 100 - w / 2, 50 }, new int[] { at(3)[0], at(3)[1] });
    // The ticker (33) is a label: one line however narrow the wrap width.
    Game.set(text, "wrapWidth", new Integer(10));
    draw("Drop falling pairs", -30, 80, 33);
    assertEquals("Drop falling pairs", screen.texts.get(4));
    assertEquals(-30, at(4)[0]);
  }

  // Gem Pairs leaves its light box colours set: the difficulty rows and the colour count are
  // drawn white on them, and the box colour is left set. (The red score row: PlayJobsTest.)
  @Test
  public void textStandsOutOnTheGemPairsBoxes() throws Exception
  {
    Game game = PlayJobsTest.difficulty(1);
    String[] rows = { "Easy", "Normal", "Hard", "Colours 3" };
    for (int i = 0; i < rows.length; i++) {
      assertEquals(rows[i], 0xFFFFFF, ((int[]) game.screen.places.get(game.screen.texts.indexOf(rows[i])))[2]);
    }
    setUp();
    screen.setColor(0xFF9C46);
    draw("Easy", 10, 10, 8);
    assertEquals(0xFF9C46, screen.getColor());
  }

  // Labels stay on one line whatever the wrap width that Ready / Go left: each pause-menu row is
  // one string.
  @Test
  public void pauseMenuRowsStayOnOneLine() throws Exception
  {
    Game game = new Game();
    game.play(0, true);
    assertEquals(72, ((Integer) Game.get(game.get("textRenderer"), "wrapWidth")).intValue());
    game.press(Game.BACK);
    assertTrue(game.text(), game.screen.shows("Vibration <Off>"));
    assertTrue(game.screen.shows("Resume"));
  }
}
