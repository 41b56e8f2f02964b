/*
 * Builds one tower beside the stage-1 path by key presses alone, checks that tower type 2 stands
 * under the cursor, then lets the first wave run until a kill pays and a leak costs a life.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import org.junit.Test;

/** Job 13: the first wave walks the path, a catapult beside it kills (money up), one gets through (a life lost). */
public class TowersFightTest {

	@Test
	public void towersKillAndLeakersCostALife() throws Exception {
		final BattleScreen battle = Phone.toPlay(1);
		Phone.toPathSide();
		Phone.press(-5);
		Phone.press(-4);
		Thread.sleep(300);
		Phone.press(-4);
		Thread.sleep(300);
		Phone.press(-5);
		Phone.press(-5);
		Tower tower = TileMap.findUnitAtCursor();
		assertNotNull(tower);
		assertEquals(2, tower.towerType);
		final GameManager game = GameManager.instance;
		// Money is read after the build is paid, so any later rise comes from play.
		final int money = GameManager.money;
		Phone.waitUntil("a kill's reward", 40000, new Phone.Condition() {
			public boolean met() {
				return GameManager.money > money && game.lives > 0;
			}
		});
		Phone.waitUntil("a soldier through", 40000, new Phone.Condition() {
			public boolean met() {
				return game.lives < 5;
			}
		});
		assertEquals(1, battle.state);
	}
}
