/*
 * Builds a tower in a stage 1 battle, opens its upgrade panel (state 9, play paused) and places
 * two frozen soldiers in range, the stronger one nearer. It then sets the targeting option by keys
 * and checks targetStrategy 2. Once play resumes, the tower must pick the weaker soldier.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 16: -5 on a tower, option 2, 智取 (weakest): the tower then aims at the weaker soldier, not the nearer. */
public class TargetingTest {

	@Test
	public void aimsAtTheWeakestWhenToldSo() throws Exception {
		final BattleScreen battle = Phone.toPlay(1);
		final Tower tower = Phone.buildBesideStart();
		Phone.press(-5);
		assertEquals(9, battle.state);
		// while paused: a strong soldier next to the tower, a weak one further off, both in range
		int[] tile = GameManager.instance.stageMap.getCursorTile();
		Soldier strong = soldier(tile[0], tile[1] + 1, 2000);
		final Soldier weak = soldier(tile[0], tile[1] + 2, 1000);
		// Proves the nearer soldier is the strong one, so a tower aiming at the weak one can only
		// be following the strategy.
		assertTrue(tower.getDistanceSqInRange(strong) < tower.getDistanceSqInRange(weak));
		UpgradeScreen panel = GameManager.instance.upgradeScreen;
		Phone.press(-4);
		Phone.press(-5);
		assertEquals(2, panel.mode);
		Phone.press(-2);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(1, battle.state);
		assertEquals(2, tower.targetStrategy);
		Phone.waitUntil("the tower to aim", 3000, new Phone.Condition() {
			public boolean met() {
				return tower.target != null;
			}
		});
		assertSame(weak, tower.target);
	}

	/**
	 * Puts a type 0 soldier at the pixel position of the tile, sets health and maxHealth to the
	 * same value, and adds it to the game's list so towers can see it.
	 */
	private static Soldier soldier(int row, int col, int health) {
		int[] at = GameManager.instance.stageMap.tileToPixel(row, col);
		Soldier s = new Soldier(new Rect(at[0], at[1]), 0);
		s.health = s.maxHealth = health;
		s.frozen = true;
		GameManager.instance.soldiers.add(s);
		return s;
	}
}
