import static org.junit.Assert.*;

import org.junit.Test;

public class MenuJobsTest
{
  @Test
  public void languageScreenLoadsTheChosenTextTable() throws Exception
  {
    Game game = new Game();
    game.until("currentState", 15, 40);
    game.press(Game.DOWN);
    assertEquals(1, game.i("languageIndex"));
    game.press(Game.FIRE);
    assertEquals("Oui", ((String[]) game.get("labels"))[2]);
    game.until("currentState", 16, 5);
  }
}
