/*
 * Shows a single GameCanvas, built in the constructor, when the MIDlet starts, and reads the cheat
 * flag and two URLs from the application properties; on pause it records what the canvas's audio
 * was playing and stops the music.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class pzl extends MIDlet
{
  public GameCanvas screen;
  public boolean  active;
  public Display  display;
  public boolean  cheats = false;
  public String   upsellURL;
  public String   demoURL;
  
  public pzl()
  {
    super();    
    active = false;
    display = Display.getDisplay(this);
    screen = new GameCanvas(this);
  }
  
  public void startApp()
  {
    active = true;
    display.setCurrent(screen);
    // Any value of the "cheat" property, even an empty one, turns cheats on.
    if (this.getAppProperty("cheat") != null) cheats = true;
    upsellURL = this.getAppProperty("Rockpool-UpsellURL");
    demoURL = this.getAppProperty("Rockpool-DemoURL");
  }

  public void pauseApp()
  {
    screen.savedSound = screen.audio.playing;
    screen.savedMusic = screen.audio.playing;
    // Muting overrides the recorded playing state for sound only.
    if (screen.muted) screen.savedSound = false;
    screen.audio.stopMusic();
    active = true;
  }
  
  public void destroyApp(boolean unconditional)
  {
  }
  
  public void resumeApp()
  {
	  active = true;
  }
  
  public void Exit()
  {
    this.destroyApp(false);
    this.notifyDestroyed();
  }
  
  /**
   * Passes true to destroyApp, where Exit passes false.
   */
  public void ExitCore()
  {
    this.destroyApp(true);
    this.notifyDestroyed();
  }

}
