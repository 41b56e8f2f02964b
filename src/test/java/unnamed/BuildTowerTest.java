/*
 * Drives a stage-1 battle through building a tower. -5 opens the carousel (state 2), three -4
 * presses reach index 3, and -5 enters placement (state 3). A press on the start tile raises the
 * refusal dialog and another closes it. Phone.toPathSide then moves to a legal tile where -5
 * builds. Finally it checks the tower's type and level and that money fell by type 3's level-0
 * cost.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** Job 12: -5 on an empty tile, the carousel, an illegal tile refused, the tower placed and paid. */
public class BuildTowerTest {

	@Test
	public void buildsATowerAndTakesItsPrice() throws Exception {
		final BattleScreen battle = Phone.toPlay(1);
		final TowerBuildPanel panel = GameManager.instance.buildPanel;
		int money = GameManager.money;
		Phone.press(-5);
		assertEquals(2, battle.state);
		// 落雷塔, third to the right
		for (int i = 0; i < 3; i++) {
			final int next = i + 1;
			Phone.press(-4);
			// Each press waits until selectedIndex reaches its next value, so the presses never
			// get ahead of the carousel.
			Phone.waitUntil("the carousel", 2000, new Phone.Condition() {
				public boolean met() throws Exception {
					return Phone.field(TowerBuildPanel.class, "selectedIndex").getInt(panel) == next;
				}
			});
		}
		Phone.press(-5);
		assertEquals(3, battle.state);
		// the start tile is no building ground
		Phone.press(-5);
		assertEquals("该地块不合法", message(Phone.field(BattleScreen.class, "dialog").get(battle)));
		Phone.press(-5);
		assertNull(Phone.field(BattleScreen.class, "dialog").get(battle));
		Phone.toPathSide();
		Phone.press(-5);
		assertEquals(1, battle.state);
		Tower tower = TileMap.findUnitAtCursor();
		assertNotNull(tower);
		assertEquals(3, tower.towerType);
		assertEquals(0, tower.level);
		assertEquals(money - Tower.levelData[3][Tower.dataOffsetCost], GameManager.money);
	}

	private static String message(Object dialog) throws Exception {
		return (String) Phone.field(MessageDialog.class, "message").get(dialog);
	}
}
