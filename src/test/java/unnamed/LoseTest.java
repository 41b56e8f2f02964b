/*
 * Plays stage 1 with no towers and fast soldiers until lives run out and the continue offer opens.
 * It checks that the offer is for item 10 and is not bought. Then -7 declines, showing the lose
 * banner (state 4) and money 800. It checks the goal bytes, and -6 must start a fresh BattleScreen
 * at the same stage.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 22: the last life lost brings the continue offer; declining shows the lose banner; -6 retries. */
public class LoseTest {

	@Test
	public void theLastLifeLostOffersToContinueThenRetries() throws Exception {
		final BattleScreen battle = Phone.toPlay(1);
		final GameManager game = GameManager.instance;
		// saved: stage 1 won before with both goals met
		byte[] goals = GameManager.loadSlot3();
		goals[3] = goals[4] = goals[5] = 1;
		GameManager.saveSlot3(goals);
		// soldiers walk fast past no towers; rows 0 and 1 come at once, the trial gate stays far off
		Phone.field(StageSpawner.class, "tickInterval").setInt(null, 5);
		final Field clock = Phone.field(StageSpawner.class, "elapsedTicks");
		Phone.waitUntil("the continue offer", 40000, new Phone.Condition() {
			public boolean met() throws Exception {
				int row = game.stageThread.stepIndex;
				if (row < 2) {
					// For rows 0 and 1 the spawn clock is pushed to (column 0 + 1) × 200, so a row
					// with value 3 spawns at tick 800; Math.max never moves the clock back.
					clock.setInt(game.stageThread, Math.max(clock.getInt(game.stageThread), (StageSpawner.stageData[row][0] + 1) * 200));
				}
				return battle.overlayMenu != null;
			}
		});
		assertTrue(game.lives <= 0);
		assertEquals(10, battle.overlayMenu.itemIndex);
		assertFalse(ProductUnlocker.isUnlocked(10));
		Phone.press(-7);
		assertNull(battle.overlayMenu);
		assertEquals(4, battle.state);
		assertEquals(800, GameManager.money);
		// the lost attempt takes back the goals, not the stage
		goals = GameManager.loadSlot3();
		// Byte 3 keeps the earlier win while bytes 4 and 5, this attempt's goals, are cleared.
		assertEquals(1, goals[3]);
		assertEquals(0, goals[4]);
		assertEquals(0, goals[5]);
		Phone.press(-6);
		BattleScreen retry = (BattleScreen) Phone.waitFor(BattleScreen.class, 5000);
		assertNotSame(battle, retry);
		assertEquals(1, GameManager.loadStage());
		assertFalse(Phone.log(), Phone.log().indexOf("Exception") >= 0);
	}
}
