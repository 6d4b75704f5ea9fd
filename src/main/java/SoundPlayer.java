import java.io.IOException;
import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

/**
 * A wrapper class for handling sounds stored with the resources.
 *<p>
 * This class wraps up loading the sound stream, setting up the
 * javax.microedition.media.Player object and playing it back.
 */
public final class SoundPlayer implements PlayerListener {
  /** An MMAPI player instance. */
  private Player        player                  = null;

  /** A volume control that is used to control the volume on the player. */
  VolumeControl         volumeControl           = null;

  /** Controls whether sounds will play or not. */
  private boolean       enabled                 = true;

  private String        resourcePath;

  private String        mediaType;

  int                   loopCount;

  boolean               looping;

  GameCanvas            gameCanvas;

  /**
   * Creates a sound player that reports errors to the given game canvas.
   *
   * @param gameCanvas the game canvas that collects error messages
   *
   */
  public SoundPlayer(GameCanvas gameCanvas) {
    this.gameCanvas = gameCanvas;
  }

  /**
   * Load a sound file from the specified <code>resourcePath</code>.
   *
   * @param resourcePath sound file path relative to the .jar root directory
   * @param mediaType the content type of the sound file
   */
  public void load(String resourcePath, String mediaType) {

    this.resourcePath = resourcePath;
    this.mediaType = mediaType;
    InputStream stream = null;

    try {
      // Any earlier player is closed first, so this object holds at most one player at a time.
      if (player != null) {
        player.close();
        player = null;
      }

      stream = getClass().getResourceAsStream(resourcePath);

      try {
        player = Manager.createPlayer(stream, mediaType);
        player.addPlayerListener(this);

        // Prefetch is retried until the player reaches PREFETCHED, so a later start() has no fetch
        // delay; a failure is printed and ends the tries, leaving start() to fetch.
        while (player.getState() != Player.PREFETCHED) {
          try {
            player.prefetch();
          }
          catch (Exception e) {
            e.printStackTrace();
            break;
          }
        }
        volumeControl = (VolumeControl) ((Controllable) player)
                .getControl("VolumeControl");
        // 100 is the top of the VolumeControl level range of 0 to 100. A player may offer no
        // volume control.
        if (volumeControl != null) {
          volumeControl.setLevel(100);
        }
      }
      catch (MediaException e) {
        // Media errors are collected on the game canvas instead of being thrown to the caller.
        gameCanvas.errorMessage += e.toString();
        
      }

    }
    catch (IOException e) {
      e.printStackTrace();
    }

  }

  /**
   * Plays the loaded sound.
   *
   * @param loopCount the loop count to give the player
   * @param enabled whether sounds should play
   * @return true if the sound was started, otherwise false
   */
  public boolean play(int loopCount, boolean enabled) {
    // Loop count and enabled flag are kept so playerUpdate can restart the sound with the same
    // settings.
    this.loopCount = loopCount;
    this.looping = enabled;
    try {
      this.enabled = enabled;
      if (this.enabled) {
        // setLoopCount throws if the count is 0 or the player is already started; the catch below
        // then records the error and returns false.
        player.setLoopCount(loopCount);
        player.start();

      }
      else {
        return false;
      }
    }
    catch (Exception ex) {
      gameCanvas.errorMessage += "P" + ex.toString();
      return false;
    }

    return true;
  }

  /**
   * Switches the sound on or off.
   *
   * @param enabled <code>true</code> if sounds should play, <code>false</code> otherwise
   */
  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  /**
   * Stops a sound that is currently playing.
   */
  public boolean stop() {
    try {
      if (player != null) {
        player.stop();
      }
    }
    catch (Exception ex) {
      return false;
    }
    return false;
  }

  /**
   * Reloads and restarts the sound when the device becomes available again.
   */
  public void playerUpdate(Player player, String event, Object eventData) {

    synchronized (this) {
      // DEVICE_UNAVAILABLE is ignored; the sound is reloaded and replayed only when the device
      // returns and the canvas says music is playing.
      if (!event.equals(PlayerListener.DEVICE_UNAVAILABLE)) {

        if (event.equals(PlayerListener.DEVICE_AVAILABLE)) {
          try {
            if (gameCanvas.musicPlaying) {
              load(this.resourcePath, this.mediaType);

              this.play(this.loopCount, this.looping);

            }
          }
          catch (Exception e) {
            System.out.println("MMInteractive: media exception");
            e.printStackTrace();
          }

        }
        else {
          System.out.println("other events " + event.toString());
        }
      }

      // Every event, handled or not, wakes any thread waiting on this object.
      notifyAll();
    }
    Thread.yield();

  }
}
