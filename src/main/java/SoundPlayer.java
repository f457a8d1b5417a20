import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Plays one MIDI tune in a loop. Without a sound device the error is printed and the game goes
 * on in silence.
 */
public final class SoundPlayer {
  private Player player;
  private String path;

  /**
   * Starts the tune at path, or resumes it where pause left it.
   */
  public void play(String path) {
    try {
      if (player == null || !path.equals(this.path)) {
        pause();
        player = Manager.createPlayer(SoundPlayer.class.getResourceAsStream(path),
                                      "audio/midi");
        player.setLoopCount( -1);
        this.path = path;
      }
      player.start();
    }
    catch (Exception e) {
      System.out.println("no sound: " + e);
    }
  }

  public void pause() {
    try {
      if (player != null) {
        player.stop();
      }
    }
    catch (Exception e) {
      System.out.println("no sound: " + e);
    }
  }
}
