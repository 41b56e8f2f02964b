/*
 * Saves stage 3 and a goal byte, then picks 新游戏. The question must show on the menu, and -3 then
 * -5 answer 是. The IntroScreen must find record 1 of "cangbai" reset to stage 0 and all 30 goal
 * bytes cleared. The intro story (state 2) must scroll until -7 skips it. The stage-0 battle must
 * then load as GameManager's battleScreen with its map and no logged exception.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: with a save past stage 0, 新游戏 asks first; 是 resets the save, the intro story scrolls
 * (-7 skips) and the stage-0 battle loads.
 */
public class NewGameTest {

	@Test
	public void newGameAsksResetsTheSaveAndLoadsStageZero() throws Exception {
		MenuScreen menu = Phone.toMenu();
		GameManager.initRecordStore();
		GameManager.saveStage(3);
		byte[] goals = GameManager.loadSlot3();
		goals[1] = 1;
		GameManager.saveSlot3(goals);
		Phone.press(-5);
		Phone.press(-5);
		assertNotNull("the question", Phone.field(MenuScreen.class, "subMenu").get(menu));
		assertSame(menu, Phone.screen());
		Phone.press(-3);
		Phone.press(-5);
		IntroScreen intro = (IntroScreen) Phone.waitFor(IntroScreen.class, 5000);
		assertEquals("the stage is reset in the store", 0, RecordStoreUtil.readRecord("cangbai", 1)[0]);
		assertArrayEquals("the goals are reset", new byte[30], GameManager.loadSlot3());
		passLoading(intro);
		assertEquals("the intro story", 2, intro.state);
		Thread.sleep(300);
		// scrollOffset is static and falls below 0 once the story starts moving.
		assertTrue("it scrolls", Phone.field(IntroScreen.class, "scrollOffset").getInt(null) < 0);
		Phone.press(-7);
		Drawable battle = Phone.waitFor(BattleScreen.class, 5000);
		passLoading(battle);
		assertTrue("the battle has loaded", battle.state != 0);
		assertSame(battle, GameManager.instance.battleScreen);
		assertEquals(0, GameManager.loadStage());
		assertNotNull(GameManager.instance.stageMap);
		assertTrue(Phone.log(), Phone.log().indexOf("Exception") < 0);
	}

	/** The loading tips wait for a key once the bar is full. */
	private static void passLoading(Drawable screen) throws Exception {
		long end = System.currentTimeMillis() + 15000;
		// On timeout it returns quietly; callers check the state themselves.
		while (screen.state == 0 && System.currentTimeMillis() < end) {
			Phone.press(-5);
			Thread.sleep(200);
		}
	}
}
