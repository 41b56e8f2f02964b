/*
 * Hurries stage 1's spawner row by row until the full-game offer for item 1 stands over a paused
 * battle at row 5. It then tries to buy with no SMS possible, declines, and ends at the menu with
 * the item still locked.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

/** Job 23: wave row 5 reached without item 1 brings the full-game offer; declining ends at the menu. */
public class TrialGateTest {

	@Test
	public void row5WithoutTheFullGameStopsPlay() throws Exception {
		final BattleScreen battle = Phone.toPlay(1);
		final StageSpawner spawner = GameManager.instance.stageThread;
		final Field clock = Phone.field(StageSpawner.class, "elapsedTicks");
		final Field next = Phone.field(StageSpawner.class, "nextSpawnTick");
		Phone.waitUntil("the full-game offer", 30000, new Phone.Condition() {
			public boolean met() throws Exception {
				// Hurrying stops once the offer shows or row 5 is reached without it. Only the
				// offer ends the wait, so a missing offer fails on the timeout.
				if (battle.overlayMenu != null || spawner.stepIndex >= 5) {
					return battle.overlayMenu != null;
				}
				WinStageTest.page(battle);
				// the spawner's clock is hurried to its next soldier
				int start = (StageSpawner.stageData[spawner.stepIndex][0] + 1) * 14;
				// The clock only moves forward, to the latest of itself, the row's start and the
				// next spawn tick. A row value of 2 gives a start of (2 + 1) * 14 = 42.
				clock.setInt(spawner, Math.max(clock.getInt(spawner), Math.max(start, next.getInt(spawner))));
				return false;
			}
		});
		SmsUnlockScreen offer = battle.overlayMenu;
		assertEquals(1, offer.itemIndex);
		assertEquals(5, spawner.stepIndex);
		assertEquals(8, battle.state);
		assertTrue(spawner.paused);
		Phone.press(-5); // no SMS can be sent: still unpaid
		Phone.waitUntil("the unpaid notice", 5000, new Phone.Condition() {
			public boolean met() {
				return battle.overlayMenu.state == 2;
			}
		});
		Phone.press(-7);
		assertEquals(0, offer.state);
		Phone.press(-7);
		Phone.waitFor(MenuScreen.class, 5000);
		assertFalse(ProductUnlocker.isUnlocked(1));
	}
}
