/*
 * Continues the campaign from a fresh store (stage 0) and presses through the opening states until
 * the key layout screen (14). There -4 and -3 toggle keyMode between 2 and 1, and -6 confirms
 * layout 2. It then works past the tutorial and checks that up moves the map cursor on the
 * staggered grid.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 10: the key layout at the start of stage 0; layout 2 turns the map arrows. */
public class KeyLayoutTest {

	@Test
	public void layoutTwoTurnsTheArrows() throws Exception {
		Phone.toMenu();
		GameManager.initRecordStore();
		final BattleScreen battle = Phone.continueCampaign();
		long end = System.currentTimeMillis() + 60000;
		while (battle.state != 14) {
			assertTrue("stuck in state " + battle.state, System.currentTimeMillis() < end);
			// State 7 takes -6; every other state takes -5.
			Phone.press(battle.state == 7 ? -6 : -5);
			Thread.sleep(150);
		}
		Phone.press(-4);
		assertEquals(2, KeySettingScreen.keyMode);
		Phone.press(-3);
		assertEquals(1, KeySettingScreen.keyMode);
		Phone.press(-4);
		Phone.press(-6);
		assertEquals(2, KeySettingScreen.keyMode);
		// 否 to the tutorial, then play
		while (battle.state != 1 || GameManager.instance.tutorial != null) {
			assertTrue("stuck in state " + battle.state, System.currentTimeMillis() < end);
			TutorialScreen tutorial = GameManager.instance.tutorial;
			if (battle.state == 13 && tutorial != null && tutorial.stage != 99) {
				// An open tutorial popup gets -4 before -5.
				if (Phone.field(TutorialScreen.class, "popup").get(tutorial) != null) {
					Phone.press(-4);
				}
				Phone.press(-5);
			}
			Thread.sleep(150);
		}
		// up now goes up-left, not up-right
		int[] from = GameManager.instance.stageMap.getCursorTile();
		Phone.press(-1);
		int[] to = GameManager.instance.stageMap.getCursorTile();
		// Up lowers the column by one and the row by the old column's parity: from (5, 3) to (4,
		// 2), from (4, 3) to (3, 3).
		assertEquals(from[0] - 1, to[0]);
		assertEquals(from[1] - from[0] % 2, to[1]);
	}
}
