import static org.junit.Assert.*;

import java.awt.event.KeyEvent;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.device.DeviceFactory;
import org.microemu.device.j2se.J2SEButton;

/**
 * The jobs that meet the platform: exit, the descriptor's upsell, demo and cheat properties,
 * interruptions, and the save data that outlives the program.
 */
public class PlatformJobsTest
{
  static boolean flag(Object target, String field) throws Exception
  {
    return ((Boolean) Game.get(target, field)).booleanValue();
  }

  @Test
  public void exitYesSavesAndEndsTheMidlet() throws Exception
  {
    Game game = new Game();
    game.menu(0);
    game.press(Game.BACK);
    game.until("currentState", 12, 2);
    game.press(Game.UP);
    game.saveData()[3] = 7;
    Game.destroyed = false;
    game.press(Game.FIRE);
    game.frame();
    assertTrue(Game.destroyed);
    assertEquals(7, game.stored()[3]);
  }

  @Test
  public void descriptorPropertiesReachTheMidlet() throws Exception
  {
    new Game(true);
    assertTrue(flag(Game.midlet, "cheats"));
    assertEquals("http://localhost/more-games", Game.get(Game.midlet, "upsellURL"));
    assertEquals("http://localhost/full-game", Game.get(Game.midlet, "demoURL"));
  }

  @Test
  public void upsellItemOpensItsUrl() throws Exception
  {
    Game game = new Game(true);
    game.menu(1);
    // With the upsell URL the menu has six items; More games is the fifth.
    game.press(Game.LEFT);
    game.frames(2);
    game.press(Game.LEFT);
    game.frames(2);
    assertTrue(game.screen.shows("More games"));
    game.press(Game.FIRE);
    game.until("currentState", 19, 2);
    game.press(Game.DOWN);
    Game.requests.clear();
    game.press(Game.FIRE);
    assertEquals("http://localhost/more-games", Game.requests.get(0));
    assertEquals(256, game.i("nextScreen"));
  }

  @Test
  public void demoStopsEndlessPlayAfterAMinuteAndOffersItsUrl() throws Exception
  {
    Game game = new Game(true);
    game.play(0, true);
    game.frames(10);
    assertEquals(48, game.i("currentState"));
    game.set("demoStartTime", new Long(System.currentTimeMillis() - 61000));
    game.frame();
    game.until("currentState", 101, 2);
    // In every language the message, drawn line by line after its title, ends above its No / Yes
    // rows, even at the narrowest wrap that play leaves (60, the chain caption's).
    Object text = game.get("textRenderer");
    int h = ((Integer) Game.call(text, "lineHeight", new Object[] { new Integer(0) })).intValue();
    String[] languages = (String[]) game.get("languageFiles");
    for (int i = 0; i < languages.length; i++) {
      game.call("loadStrings", new Object[] { languages[i] });
      Game.set(text, "wrapWidth", new Integer(60));
      game.frame();
      List<String> texts = game.screen.texts;
      // After No and Yes come the title's lines, then the message's.
      int last = texts.indexOf(game.label(2)) + 1;
      for (String title = texts.get(last); !title.equals(game.label(9)); title += " " + texts.get(last)) {
        last++;
      }
      last++;
      for (String message = texts.get(last); !message.equals(game.label(10)); message += " " + texts.get(last)) {
        last++;
      }
      assertTrue(languages[i], game.screen.places.get(last)[1] + h <= game.screen.places.get(texts.indexOf(game.label(3)))[1]);
    }
    game.call("loadStrings", new Object[] { languages[0] });
    game.press(Game.DOWN);
    Game.requests.clear();
    game.press(Game.FIRE);
    assertEquals("http://localhost/full-game", Game.requests.get(0));
  }

  @Test
  public void cheatKeysWorkOnlyWithTheCheatProperty() throws Exception
  {
    Game game = new Game();
    game.play(0, true);
    game.press(Game.ZERO);
    game.press(Game.HASH);
    assertTrue(((int[][]) game.get("players"))[0][10] < 100000);
    assertEquals("state " + game.i("currentState") + " " + game.text(), 48, game.i("currentState"));

    game = new Game(true);
    game.play(0, true);
    game.press(Game.ZERO);
    assertTrue(((int[][]) game.get("players"))[0][10] >= 100000);
    game.press(Game.HASH);
    game.until("currentState", 80, 2);
  }

  // The shipped device gives # and * on F3 and F4 as one key code, and # is no mode key.
  @Test
  public void deviceHasHashAndStarKeys() throws Exception
  {
    new Game();
    Vector buttons = DeviceFactory.getDevice().getButtons();
    int found = 0;
    for (int i = 0; i < buttons.size(); i++) {
      J2SEButton button = (J2SEButton) buttons.elementAt(i);
      if (button.getKeyboardKey() == KeyEvent.VK_F3) {
        assertEquals(Game.HASH, button.getKeyCode());
        assertFalse(button.isModeChange());
        found++;
      } else if (button.getKeyboardKey() == KeyEvent.VK_F4) {
        assertEquals(Game.STAR, button.getKeyCode());
        found++;
      }
    }
    assertEquals(2, found);
  }

  @Test
  public void pauseAppPausesPlayAndShowNotifyBringsTheMusicBack() throws Exception
  {
    Game game = new Game();
    game.play(1, true);
    Object audio = game.get("audio");
    Game.set(audio, "playing", Boolean.TRUE);
    Game.call(Game.midlet, "pauseApp", new Object[0]);
    assertFalse(flag(audio, "playing"));
    game.frames(2);
    assertTrue(flag(game.canvas, "gamePaused"));
    assertTrue(game.screen.shows("Paused"));
    game.call("hideNotify", new Object[0]);
    game.call("showNotify", new Object[0]);
    assertTrue(flag(audio, "playing"));
    // Back in play the music comes back only when the pause menu is left.
    assertFalse(flag(game.canvas, "resumeAudio"));
  }

  @Test
  public void interruptionInTheMenusResumesTheMusicAfterThePaint() throws Exception
  {
    Game game = new Game();
    game.menu(1);
    Object audio = game.get("audio");
    Game.set(audio, "playing", Boolean.TRUE);
    Game.set(audio, "currentTrack", new Integer(5));
    // Muted, the sound is not restored at once; the music comes back after the next paint.
    game.set("muted", Boolean.TRUE);
    Game.call(Game.midlet, "pauseApp", new Object[0]);
    assertFalse(flag(game.canvas, "savedSound"));
    game.call("showNotify", new Object[0]);
    assertTrue(flag(game.canvas, "resumeAudio"));
    game.frame();
    assertTrue(flag(audio, "playing"));
    assertEquals(5, ((Integer) Game.get(audio, "currentTrack")).intValue());
  }

  @Test
  public void saveDataOutlivesARestartAndStartsFromDefaults() throws Exception
  {
    Game game = new Game();
    game.frames(3);
    try {
      RecordStore.deleteRecordStore("PUZZLEPACK");
    } catch (Exception e) {
    }
    game = new Game();
    byte[] data = game.stored();
    assertEquals(145, data.length);
    assertEquals(1, data[2]);
    // The first variant-0 score is 10000, big-endian.
    assertEquals(0x27, data[7]);
    assertEquals(0x10, data[8]);
    assertEquals(5, data[46]);

    game.saveData()[4] = 6;
    game.call("saveData", new Object[] { game.saveData() });
    game = new Game();
    assertEquals(6, game.saveData()[4]);
  }
}
