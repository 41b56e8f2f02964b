/*
 * Writes earned progress directly through GameManager's save methods, then clears the cached stage
 * so the next read goes back to the record store. It then continues the campaign and checks that
 * the stage, the goal, the unlocked tower and the best score all come back. The battle start is
 * walked by hand instead of with Phone.toPlay, because the goal level must be read while state 7
 * shows the mission panel.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 24: what a player earned (stage, unlocked towers, goals, best score) is written to "cangbai"
 * and is what the game reads when started again. One JVM cannot restart the emulator, so the
 * restart is GameManager's stage cache set back to -1, as GameManager.release does.
 */
public class ProgressKeptTest {

	@Test
	public void aRestartedGameContinuesWithWhatWasEarned() throws Exception {
		Phone.toMenu();
		GameManager.initRecordStore();
		// won stage 3 (its tower, type 6, unlocked as BattleScreen state 17 does), met a goal of stage 4
		GameManager.saveStage(4);
		byte[] towers = GameManager.loadSlot2();
		// The last byte of the tower list counts the entries in use, so the new type goes into the
		// first free slot and the count is incremented in the same expression.
		towers[towers[towers.length - 1]++] = 6;
		GameManager.saveSlot2(towers);
		byte[] goals = GameManager.loadSlot3();
		// Record 3 keeps three bytes per stage, so stage 4's second goal is at 4*3+1 = 13.
		goals[4 * 3 + 1] = 1;
		GameManager.saveSlot3(goals);
		GameManager.saveCounter(57);

		Phone.field(GameManager.class, "stage").setInt(null, -1);
		final BattleScreen battle = Phone.continueCampaign();
		int goal = -1;
		long end = System.currentTimeMillis() + 60000;
		while (battle.state != 1 && System.currentTimeMillis() < end) {
			if (battle.state == 0 || battle.state == 10) {
				Phone.press(-5);
			} else if (battle.state == 7) {
				// stageLevels holds the goals of the stage just opened; index 1 is the byte set
				// above.
				goal = MissionPanel.stageLevels[1];
				Phone.press(-6);
			}
			Thread.sleep(300);
		}
		assertEquals("the stage", 4, GameManager.loadStage());
		assertEquals("the goal is still met", 1, goal);
		Phone.press(-5);
		Phone.waitUntil("the build panel", 5000, new Phone.Condition() {
			public boolean met() {
				return battle.state == 2;
			}
		});
		// Waits until the carousel holds the image of type 6, so locked is read only after the
		// panel has loaded that type.
		Phone.waitUntil("the carousel to show type 6", 5000, new Phone.Condition() {
			public boolean met() throws Exception {
				return ((Object[]) Phone.field(TowerBuildPanel.class, "towerImages").get(null))[6] != null;
			}
		});
		boolean[] locked = (boolean[]) Phone.field(TowerBuildPanel.class, "locked").get(GameManager.instance.buildPanel);
		assertFalse("the tower won is unlocked", locked[6]);
		assertEquals("the best score", 57, GameManager.loadCounter());
		assertTrue(Phone.log(), Phone.log().indexOf("Exception") < 0);
	}
}
