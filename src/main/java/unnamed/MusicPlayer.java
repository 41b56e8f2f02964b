/*
 * Keeps one shared Player that plays a track from the application resources and loops it without
 * end. playWithVolume closes any current player, then builds a new one from "/" plus the name:
 * MIDI by default, WAV when the name contains ".wav". It prefetches the player, sets its volume
 * and starts it. Volume levels 0..5 map to 0..100 on the VolumeControl, and the clamped level is
 * kept in volume so that play can reuse it.
 */
package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer
{
  public Player player;
  public String trackName;
  public int volume;
  private static MusicPlayer instance;

  private MusicPlayer()
  {
    this.player = null;
    this.trackName = null;
  }

  /**
   * Creates the single instance on first use.
   */
  public static MusicPlayer getInstance()
  {
    if (instance == null)
    {
      instance = new MusicPlayer();
    }
    return instance;
  }

  /**
   * Needs a loaded track: it reads the control from player, which is null after stop. For example,
   * level 3 sets 60, and 9 is clamped to 5, giving 100.
   */
  public final void setVolume(int level)
  {
    if (level > 5)
      level = 5;
    if (level < 0)
      level = 0;
    VolumeControl volumeControl = (VolumeControl)this.player.getControl("VolumeControl");
    volumeControl.setLevel(level * 20);
    this.volume = level;
  }

  public final void play(String trackName) {
    playWithVolume(trackName, this.volume);
  }

  public final void playWithVolume(String trackName, int level) {
    if (level > 5)
      level = 5;
    if (level < 0)
      level = 0;
    // Level 0 returns before stop, so any track already playing keeps playing and trackName is
    // left unchanged.
    if (level == 0) return;

    // stop clears trackName and player, so it must come before trackName is set. It also means the
    // null branch below always runs.
    stop();
    this.trackName = trackName;
    try {
      if (this.player == null) {
        String contentType = "audio/midi";
        if (trackName.indexOf(".wav") > -1) {
          contentType = "audio/wav";
        }
        InputStream stream = getClass().getResourceAsStream(
          new StringBuffer()
          .append("/")
          .append(trackName)
          .toString());
        this.player = Manager.createPlayer(stream, contentType);
        this.player.prefetch();

        VolumeControl volumeControl = (VolumeControl)this.player
          .getControl("VolumeControl");
        volumeControl.setLevel(level * 20);
        // Stores the clamped level so a later play(name) uses the same loudness.
        this.volume = level;

        // -1 loops the track with no end.
        this.player.setLoopCount(-1);
      }
      this.player.start();
    } catch (Exception e) {
      e.printStackTrace();
    }
  }

  /**
   * Closing errors are only printed. player is set to null only when close returns normally.
   */
  public final void stop() {
    this.trackName = null;
    try {
      if (this.player != null) {
        this.player.close();
        this.player = null;
      }
    }
    catch (Exception e) {
      e.printStackTrace();
    }
  }
}
