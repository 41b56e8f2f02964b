/*
 * Plays stage 2 with the WinStageTest helpers until the goal's story scene appears. It then goes
 * on through the goal panel and the stage win to the results, checking the goal flags and the
 * money carried into the next stage. Each wait both plays the game and tests for its target, since
 * the waves only move on while the helpers keep playing.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 21: a stage's goal reached (stage 2: the leader of wave row 3 falls) plays its story scene
 * and shows the goal panel; each goal met gives +100 starting money next stage.
 */
public class SideGoalTest {

	@Test
	public void aGoalReachedShowsItsSceneAndPanelAndPaysNextStage() throws Exception {
		final BattleScreen battle = Phone.toPlay(2);
		final GameManager game = GameManager.instance;
		WinStageTest.payTheFullGame();
		Phone.waitUntil("the goal's story scene", 30000, new Phone.Condition() {
			public boolean met() throws Exception {
				// Byte 7 of record 3 is stage 2's second goal (2*3+1); state 10 with that byte set
				// means the scene of the goal just reached is playing.
				if (battle.state == 10 && GameManager.loadSlot3()[7] == 1) {
					return true;
				}
				WinStageTest.play(battle, -1);
				return false;
			}
		});
		// After the scene, the battle is set to go on to state 18, the goal panel.
		assertEquals(18, battle.nextState);
		Phone.waitUntil("the goal panel", 10000, new Phone.Condition() {
			public boolean met() throws Exception {
				WinStageTest.page(battle);
				return battle.state == 18 && game.missionPanel.finished;
			}
		});
		assertEquals(1, MissionPanel.stageCleared[1]);
		Phone.press(-6);
		Phone.waitUntil("the stage won", 40000, new Phone.Condition() {
			public boolean met() throws Exception {
				WinStageTest.play(battle, -1);
				return battle.state == 5;
			}
		});
		Phone.press(-6);
		Phone.waitUntil("the results", 10000, new Phone.Condition() {
			public boolean met() {
				return game.missionPanel.finished;
			}
		});
		Phone.press(-6);
		// ScrollTextScreen opens after the results, by which time the next stage's starting money
		// has been set.
		Phone.waitFor(ScrollTextScreen.class, 5000);
		// both goals of stage 2 met: 800 and 100 for each
		assertEquals(1000, GameManager.money);
	}
}
