/*
 * With stage 6 saved, -5, -2, -5 picks 继续游戏 and must raise the notice while the menu stays on
 * screen. The test then saves stage 2 and selects again; a battle must load with stage 2's waves
 * and map and no exception logged.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

/** Job 7: 继续游戏 opens a battle at the saved stage; past stage 5 a notice instead. */
public class ContinueTest {

	@Test
	public void continueLoadsTheSavedStageOrShowsTheNotice() throws Exception {
		MenuScreen menu = Phone.toMenu();
		GameManager.initRecordStore();
		GameManager.saveStage(6);
		Phone.press(-5);
		Phone.press(-2);
		Phone.press(-5);
		assertNotNull("the notice", Phone.field(MenuScreen.class, "subMenu").get(menu));
		assertSame(menu, Phone.screen());
		Phone.press(-5);
		assertNull("确定 closes the notice", Phone.field(MenuScreen.class, "subMenu").get(menu));
		GameManager.saveStage(2);
		// The menu still has 继续游戏 selected, so a single -5 retries it with the new save.
		Phone.press(-5);
		Drawable battle = Phone.waitFor(BattleScreen.class, 5000);
		long end = System.currentTimeMillis() + 15000;
		// The loading tips wait for a key, so -5 is pressed every 200 ms for up to 15 s.
		while (battle.state == 0 && System.currentTimeMillis() < end) {
			Phone.press(-5);
			Thread.sleep(200);
		}
		assertTrue("the battle has loaded", battle.state != 0);
		assertEquals(2, GameManager.loadStage());
		assertTrue("stage 2's waves", Arrays.deepEquals(Gfx.readIntGrid(battle, "/2.stage", 4), StageSpawner.stageData));
		assertNotNull(GameManager.instance.stageMap);
		assertTrue(Phone.log(), Phone.log().indexOf("Exception") < 0);
	}
}
