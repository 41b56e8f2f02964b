/*
 * Kills every soldier except the last wave row's leader and checks that the stage stays unwon
 * while it lives. It then lets the leader walk off the path and checks one life lost, the win, and
 * the goals saved in slot 3.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The campaign's win condition: after the last wave row the stage is won only once no soldier is
 * left (StageSpawner), and GameManager.markStageComplete marks the stage and its goals.
 */
public class WinLossRulesTest {

	@Test
	public void aStageIsWonOnlyOnceItsLastSoldierIsGone() throws Exception {
		final BattleScreen battle = Phone.toPlay(1);
		final GameManager game = GameManager.instance;
		final int last = StageSpawner.stageData.length - 1;
		WinStageTest.payTheFullGame();
		Phone.waitUntil("the last wave's leader alone", 40000, new Phone.Condition() {
			public boolean met() throws Exception {
				WinStageTest.play(battle, last);
				// A stepIndex past the last row means every row has spawned, and a count of 1
				// leaves only the spared leader.
				return game.stageThread.stepIndex > last && game.soldiers.count == 1;
			}
		});
		// A second's wait shows the spawner still running and play still on while one soldier
		// remains.
		Thread.sleep(1000);
		assertTrue(game.stageThread.running);
		assertEquals(1, battle.state);
		// it walks off the path: a life lost, the stage won, its kill goal not met
		Phone.field(StageSpawner.class, "tickInterval").setInt(null, 5);
		Phone.waitUntil("the stage won", 20000, new Phone.Condition() {
			public boolean met() {
				return !game.stageThread.running;
			}
		});
		assertEquals(4, game.lives);
		assertEquals(5, battle.nextState);
		byte[] goals = GameManager.loadSlot3();
		assertEquals(1, goals[3]);
		assertEquals(1, goals[4]);
		assertEquals(2, goals[5]);
	}
}
