package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class StartTest {

	@Test
	public void startShowsTheLogo() throws Exception {
		Phone.start();
		SoundSettingScreen first = (SoundSettingScreen) Phone.waitFor(SoundSettingScreen.class, 5000);
		// reset() has run: flags 2 is the logo
		long end = System.currentTimeMillis() + 5000;
		while (first.flags != 2 && System.currentTimeMillis() < end) {
			Thread.sleep(50);
		}
		assertEquals(2, first.flags);
	}
}
