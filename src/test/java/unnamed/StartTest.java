/*
 * Follows start-up screen by screen, waiting on each screen's state rather than on time. The
 * SoundSettingScreen shows its logo in state 2 and then its prompt in state 1. The
 * CharacterSelectScreen slides its two figures in until state 2, and the MenuScreen settles in
 * state 1.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: logo, volume prompt, title screen with the two figures sliding in, main menu. */
public class StartTest {

	@Test
	public void startGoesFromTheLogoToTheMainMenu() throws Exception {
		Phone.start();
		final SoundSettingScreen first = (SoundSettingScreen) Phone.waitFor(SoundSettingScreen.class, 5000);
		Phone.waitUntil("the logo", 5000, new Phone.Condition() {
			public boolean met() {
				return first.state == 2;
			}
		});
		assertNotNull(Phone.field(SoundSettingScreen.class, "logoImage").get(first));
		Phone.waitUntil("the volume prompt", 8000, new Phone.Condition() {
			public boolean met() {
				return first.state == 1;
			}
		});
		Phone.press(-5);
		final CharacterSelectScreen title = (CharacterSelectScreen) Phone.waitFor(CharacterSelectScreen.class, 5000);
		Phone.waitUntil("the figures to slide in", 8000, new Phone.Condition() {
			public boolean met() {
				return title.state == 2;
			}
		});
		assertTrue("the man has a picture", Phone.field(CharacterSelectScreen.class, "manWidth").getInt(title) > 0);
		// At rest the man's x is 0 and the woman's is 176, the same screen width the other tests
		// paint into.
		assertEquals("the man stands at the left edge", 0, Phone.field(CharacterSelectScreen.class, "manX").getInt(title));
		assertEquals("the woman stands at the right edge", 176, Phone.field(CharacterSelectScreen.class, "womanX").getInt(title));
		Phone.press(-5);
		final MenuScreen menu = (MenuScreen) Phone.waitFor(MenuScreen.class, 5000);
		Phone.waitUntil("the main menu", 8000, new Phone.Condition() {
			public boolean met() {
				return menu.state == 1;
			}
		});
		// A short pause lets any late error reach the log before it is searched.
		Thread.sleep(300);
		assertTrue(Phone.log(), Phone.log().indexOf("Exception") < 0);
	}
}
