/*
 * Boots the game, waits out the logo until the volume prompt, raises the volume twice to 2 and
 * confirms. It then checks that the title screen's tune, splash.mid, plays on a started Player.
 * The log checks fail on any MIDI message or exception printed by the game or the emulator.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.media.Player;

import org.junit.Test;

public class SoundTest {

	@Test
	public void theVolumePromptFollowsTheLogoAndTheTunePlays() throws Exception {
		Phone.start();
		SoundSettingScreen prompt = (SoundSettingScreen) Phone.waitFor(SoundSettingScreen.class, 5000);
		long end = System.currentTimeMillis() + 8000;
		while (prompt.state != 1 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals("the logo gives way to the volume prompt", 1, prompt.state);
		Phone.press(-4);
		Phone.press(-4);
		assertEquals(2, MusicPlayer.getInstance().volume);
		Phone.press(-5);
		Phone.waitFor(CharacterSelectScreen.class, 5000);
		// The tune starts once the title screen is up; 1.5 s gives its Player time to reach
		// STARTED.
		Thread.sleep(1500);
		MusicPlayer music = MusicPlayer.getInstance();
		assertEquals("splash.mid", music.trackName);
		assertEquals(Player.STARTED, music.player.getState());
		assertFalse(Phone.log(), Phone.log().indexOf("Midi") >= 0);
		assertTrue(Phone.log(), Phone.log().indexOf("Exception") < 0);
	}
}
