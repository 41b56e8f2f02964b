package unnamed;

import java.io.InputStream;

import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Single shared player; at most one track is open at a time, reached through getInstance.
 */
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

  public static MusicPlayer getInstance()
  {
    if (instance == null)
    {
      instance = new MusicPlayer();
    }
    return instance;
  }

  /**
   * Levels are clamped to 0..5 and sent to the control as 0..100, e.g. 3 becomes 60. The player
   * must already exist or the control lookup fails.
   */
  public final void setVolume(int paramInt)
  {
    if (paramInt > 5)
      paramInt = 5;
    if (paramInt < 0)
      paramInt = 0;
    VolumeControl localVolumeControl = (VolumeControl)this.player.getControl("VolumeControl");
    localVolumeControl.setLevel(paramInt * 20);
    this.volume = paramInt;
  }

  public final void play(String paramString) {
    playWithVolume(paramString, this.volume);
  }

  public final void playWithVolume(String paramString, int paramInt) {
    if (paramInt > 5)
      paramInt = 5;
    if (paramInt < 0)
      paramInt = 0;
    // A level of 0 returns before stop(), so any current track and trackName are left as they are.
    if (paramInt == 0) return;

    stop();
    this.trackName = paramString;
    try {
      if (this.player == null) {
        Object localObject = "audio/midi";
        // Any name containing ".wav" is played as WAV; everything else is treated as MIDI.
        if (paramString.indexOf(".wav") > -1) {
          localObject = "audio/wav";
        }
        // The leading "/" resolves the name from the root of the application's resources.
        InputStream localInputStream = getClass().getResourceAsStream(
          new StringBuffer()
          .append("/")
          .append(paramString)
          .toString());
        this.player = Manager.createPlayer(localInputStream, (String)localObject);
        this.player.prefetch();

        VolumeControl localVolumeControl = (VolumeControl)this.player
          .getControl("VolumeControl");
        localVolumeControl.setLevel(paramInt * 20);
        this.volume = paramInt;

        // A loop count of -1 repeats the track until it is stopped.
        this.player.setLoopCount(-1);
      }
      this.player.start();
    } catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  public final void stop() {
    this.trackName = null;
    try {
      if (this.player != null) {
        this.player.close();
        this.player = null;
      }
    }
    catch (Exception localException) {
      localException.printStackTrace();
    }
  }
}
