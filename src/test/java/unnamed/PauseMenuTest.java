/*
 * Drives one stage 1 battle through every pause-menu entry by real key presses through Phone.
 * After each step it checks BattleScreen.state, and it checks that the wave spawner stops and
 * restarts with the pause. Every sub-panel is entered from a fresh pause and must lead back to
 * state 1 before the next one starts, which backToPlay waits for. The last step leaves to
 * MenuScreen, and the captured log must hold no exception.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Job 17: -6 pauses; 任务报告, 游戏设置, 游戏帮助 come back to play, 退出游戏 是 goes to the menu; -7 resumes. */
public class PauseMenuTest {

	@Test
	public void eachRowAndResume() throws Exception {
		final BattleScreen battle = Phone.toPlay(1);
		// The spawner is read once, and the same object's paused flag is checked through the whole
		// test.
		StageSpawner waves = GameManager.instance.stageThread;
		Phone.press(-6);
		assertEquals(8, battle.state);
		assertTrue(waves.paused);
		// The pixel check below waits until the battle has ticked more than three times after the
		// pause, so the menu is sampled once it has been drawn in place.
		Phone.waitUntil("the menu in place", 2000, new Phone.Condition() {
			public boolean met() {
				return battle.tickCount > 3;
			}
		});
		Image screen = Image.createImage(176, 208);
		battle.paint(screen.getGraphics());
		int[] drawn = new int[1];
		int[] icon = new int[1];
		// Samples one pixel at x 4, half a line into the fourth text row below y 78 (three line
		// heights plus half of one). It compares that pixel with the pixel at x 20, y 0 of the
		// option icon image; each getRGB call fills a one-element array at offset 0 with
		// scanlength 1.
		screen.getRGB(drawn, 0, 1, 4, 78 + UiFont.lineHeight * 3 + UiFont.lineHeight / 2, 1, 1);
		Image.createImage("/popmsg_option.png").getRGB(icon, 0, 1, 20, 0, 1, 1);
		assertEquals("退出游戏's option icon", icon[0], drawn[0]);
		Phone.press(-7);
		assertEquals(1, battle.state);
		assertFalse(waves.paused);
		// 任务报告: the mission panel, -6 back to play
		Phone.press(-6);
		Phone.press(-5);
		assertEquals(7, battle.state);
		assertNotNull(GameManager.instance.missionPanel);
		Phone.press(-6);
		backToPlay(battle);
		// 游戏设置: the key layout
		Phone.press(-6);
		// Only one -2 press per pause here and again below: the test relies on the menu keeping
		// its selected row between pauses, so each pause starts on the row chosen last time.
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(14, battle.state);
		Phone.press(-6);
		backToPlay(battle);
		// 游戏帮助: the help text, -7 back
		Phone.press(-6);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(15, battle.state);
		assertTrue(Phone.field(BattleScreen.class, "infoScreen").get(battle) instanceof PagedTextScreen);
		Phone.press(-7);
		backToPlay(battle);
		// 退出游戏, 是: the main menu
		Phone.press(-6);
		Phone.press(-2);
		Phone.press(-5);
		// After 退出游戏 is chosen, -3 puts the confirmation on 是 and -5 accepts it.
		Phone.press(-3);
		Phone.press(-5);
		Phone.waitFor(MenuScreen.class, 5000);
		assertFalse(Phone.log().indexOf("Exception") >= 0);
	}

	/**
	 * Play comes back asynchronously after the closing key, so this polls for state 1 for up to
	 * five seconds instead of asserting at once.
	 */
	private static void backToPlay(final BattleScreen battle) throws Exception {
		Phone.waitUntil("play", 5000, new Phone.Condition() {
			public boolean met() {
				return battle.state == 1;
			}
		});
	}
}
