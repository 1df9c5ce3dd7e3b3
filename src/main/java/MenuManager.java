import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * The audio engine: plays track N from the resource /N.mid through JSR-135. Tracks: 0 variant-0
 * game, 1 variant-0 menu, 2 variant-1 menu, 3 variant-1 game, 4 end-of-round jingle, 5 title.
 * playing is the music switch: play does nothing while it is off. Where the platform cannot
 * play, the game goes on silently.
 */
public class MenuManager
{
  public boolean playing;

  public int currentTrack = -1;

  private Player player;

  private int loops;

  public MenuManager(boolean playing)
  {
    this.playing = playing;
  }

  // Starts track with the given loop count, replacing what was playing, when music is on.
  public void play(int track, int loopCount)
  {
    if (!playing) {
      return;
    }
    fade(0);
    // A jingle (played once) is not what resume starts again.
    if (loopCount != 1) {
      currentTrack = track;
    }
    loops = loopCount;
    try {
      player = Manager.createPlayer(getClass().getResourceAsStream("/" + track + ".mid"), "audio/midi");
      player.setLoopCount(loopCount);
      player.start();
    } catch (Throwable e) {
      player = null;
    }
  }

  // Stops playback and keeps the music switch as it is.
  public void fade(int unused)
  {
    if (player != null) {
      try {
        player.close();
      } catch (Throwable e) {
      }
      player = null;
    }
  }

  // Stops looping music, leaving a jingle to finish; the music switch stays as it is.
  public void stopSound()
  {
    if (loops != 1) {
      fade(0);
    }
  }

  // Turns music on without starting a track.
  public void enableMusic()
  {
    playing = true;
  }

  // Turns music off.
  public void stopMusic()
  {
    fade(0);
    playing = false;
  }

  // Turns music on and starts the last track again.
  public void resume()
  {
    playing = true;
    if (currentTrack >= 0) {
      play(currentTrack, 16);
    }
  }
}
