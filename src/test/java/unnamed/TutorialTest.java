/*
 * Starts the campaign from a fresh record store and keys through the intro until the tutorial
 * reaches stage 8. It follows the guided build on tile (41,16), then ends the tutorial with -6 and
 * checks that play goes on.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 11: stage 0, 是 to the tutorial, the guided build of 落雷塔 on (41,16), then -6 ends it. */
public class TutorialTest {

	@Test
	public void guidesTheFirstBuildAndEndsOnRequest() throws Exception {
		Phone.toMenu();
		GameManager.initRecordStore();
		final BattleScreen battle = Phone.continueCampaign();
		long end = System.currentTimeMillis() + 60000;
		// loading, camera tour, story, briefing and key layout; then 是 and the tutorial's talk
		while (GameManager.instance == null || GameManager.instance.tutorial == null || GameManager.instance.tutorial.stage != 8) {
			assertTrue("stuck in state " + battle.state, System.currentTimeMillis() < end);
			Phone.press(battle.state == 7 || battle.state == 14 ? -6 : -5);
			Thread.sleep(150);
		}
		final TutorialScreen tutorial = GameManager.instance.tutorial;
		moveCursor(41, 16);
		Phone.press(-5);
		assertEquals(2, battle.state);
		// only 落雷塔 may be chosen
		Phone.press(-5);
		assertEquals("目前只能选择“落雷塔”", message(Phone.field(TutorialScreen.class, "popup").get(tutorial)));
		Phone.press(-5);
		final TowerBuildPanel panel = GameManager.instance.buildPanel;
		// Each step right is waited for until selectedIndex matches, so the carousel ends on index
		// 3, the tower type asserted below.
		for (int i = 1; i <= 3; i++) {
			final int next = i;
			Phone.press(-4);
			Phone.waitUntil("the carousel", 2000, new Phone.Condition() {
				public boolean met() throws Exception {
					return Phone.field(TowerBuildPanel.class, "selectedIndex").getInt(panel) == next;
				}
			});
		}
		Phone.press(-5);
		Phone.press(-5);
		assertEquals(1, battle.state);
		assertEquals(9, tutorial.stage);
		Tower tower = TileMap.findUnitAtCursor();
		assertNotNull(tower);
		assertEquals(3, tower.towerType);
		// -6 asks to end the tutorial; 是 ends it and play goes on without it
		Phone.press(-6);
		assertEquals("您想结束游戏教学吗？", message(Phone.field(TutorialScreen.class, "popup").get(tutorial)));
		Phone.press(-3);
		Phone.press(-5);
		assertEquals(99, tutorial.stage);
		Phone.waitUntil("play without the tutorial", 10000, new Phone.Condition() {
			public boolean met() {
				return battle.state == 1 && GameManager.instance.tutorial == null;
			}
		});
	}

	/** Walks the cursor with the arrow keys (layout 1) to the tile. */
	private static void moveCursor(int row, int col) throws Exception {
		TileMap map = GameManager.instance.stageMap;
		int[] at = map.getCursorTile();
		// At most 99 presses, so a cursor that cannot reach the tile ends at the assert instead of
		// looping.
		for (int i = 0; i < 99 && (at[0] != row || at[1] != col); i++) {
			// Rows are staggered: (row + 1) % 2 shifts even rows by half a tile, so positions are
			// compared in half tiles. From (40,15) to (41,16), 2*16 + 0 = 32 is at least 2*15 + 1
			// = 31 and the row grows, giving -4.
			boolean right = 2 * col + (row + 1) % 2 >= 2 * at[1] + (at[0] + 1) % 2;
			Phone.press(row >= at[0] ? (right ? -4 : -2) : (right ? -1 : -3));
			at = map.getCursorTile();
		}
		assertEquals(row + "," + col, at[0] + "," + at[1]);
	}

	private static String message(Object dialog) throws Exception {
		return (String) Phone.field(MessageDialog.class, "message").get(dialog);
	}
}
