/*
 * The methods run in name order because b continues from the battle that a leaves running. a
 * enters zombie mode with stage 6 saved and plays until a second-round soldier appears. b speeds
 * the soldiers until lives run out, declines the continue offer and follows -6 to the menu.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Stage 6, the endless battle of zombie mode: its waves start over, harder, instead of the stage
 * being won; its loss keeps the best kill count and goes back to the menu (jobs 8 and 22).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EndlessStageRulesTest {
	static BattleScreen battle;

	@Test
	public void a_afterTheLastRowTheWavesStartOverHarder() throws Exception {
		Phone.toMenu();
		GameManager.initRecordStore();
		GameManager.saveStage(6);
		// From row 0, -2 reaches the zombie-mode row and -5 opens it.
		Phone.press(-2);
		Phone.press(-5);
		battle = (BattleScreen) Phone.waitFor(BattleScreen.class, 5000);
		Phone.waitUntil("play", 40000, new Phone.Condition() {
			public boolean met() throws Exception {
				// -5 clears the loading tips and any dialog until the battle is in play.
				if (battle.state == 0 || Phone.field(BattleScreen.class, "dialog").get(battle) != null) {
					Phone.press(-5); // the loading tips, the zombie-mode notice, the best score
				}
				return battle.state == 1;
			}
		});
		WinStageTest.payTheFullGame();
		final GameManager game = GameManager.instance;
		final Soldier[] found = new Soldier[1];
		Phone.waitUntil("a soldier of the second round", 40000, new Phone.Condition() {
			public boolean met() throws Exception {
				for (int i = 0; i < game.soldiers.count; i++) {
					Soldier soldier = (Soldier) game.soldiers.get(i);
					// Health at twice maxHealth marks a soldier of a repeated round; each poll
					// without one calls WinStageTest.play to keep the battle going.
					if (soldier != null && soldier.health == 2 * soldier.maxHealth) {
						found[0] = soldier;
						return true;
					}
				}
				WinStageTest.play(battle, -1);
				return false;
			}
		});
		// The spawner is still running, so the stage was not won at the end of its rows.
		assertTrue(game.stageThread.running);
		assertEquals(StageSpawner.stageData[found[0].stepIndex][6] + 10, found[0].killReward);
	}

	@Test
	public void b_aLossKeepsTheBestKillCountAndGoesToTheMenu() throws Exception {
		final GameManager game = GameManager.instance;
		int kills = game.stageThread.levelProgress;
		// The kills must exceed the saved best, so that the later equality proves the loss wrote
		// them.
		assertTrue(kills > GameManager.loadCounter());
		// tickInterval is static, hence the null target; 5 makes soldiers walk fast.
		Phone.field(StageSpawner.class, "tickInterval").setInt(null, 5);
		Phone.waitUntil("the continue offer", 30000, new Phone.Condition() {
			public boolean met() throws Exception {
				WinStageTest.page(battle);
				return battle.overlayMenu != null;
			}
		});
		// -7 declines the continue offer, leaving the loss state 4.
		Phone.press(-7);
		assertEquals(4, battle.state);
		assertEquals(kills, GameManager.loadCounter());
		Phone.press(-6);
		Phone.waitFor(MenuScreen.class, 5000);
	}
}
