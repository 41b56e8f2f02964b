/*
 * Wins stage 1 by killing every soldier through play, then walks the screens that follow the win.
 * Along the way it asserts each state, the goal seals, the tower unlocked for stage 1 in slot 2
 * and the saved stage 2, until the stage-2 battle runs with no exception logged. Its helpers are
 * shared with other tests: payTheFullGame unlocks item 1 so the row-5 gate lets play continue,
 * play drives one step of a battle, and page advances a drawn story dialogue.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;

import java.lang.reflect.Field;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/**
 * Job 20: all waves of stage 1 gone: closing story, win banner, results, the new-tower card, the
 * stage saved +1, the story between stages (-7 skips) and the next battle.
 */
public class WinStageTest {

	@Test
	public void winningStage1LeadsToStage2() throws Exception {
		final BattleScreen battle = Phone.toPlay(1);
		final GameManager game = GameManager.instance;
		payTheFullGame();
		Phone.waitUntil("the last soldier gone", 40000, new Phone.Condition() {
			public boolean met() throws Exception {
				play(battle, -1);
				return !game.stageThread.running;
			}
		});
		// State 10 is the closing story, with the win banner (state 5) queued as nextState.
		assertEquals(10, battle.state);
		assertEquals(5, battle.nextState);
		Phone.waitUntil("the win banner", 10000, new Phone.Condition() {
			public boolean met() throws Exception {
				page(battle);
				return battle.state == 5;
			}
		});
		Phone.press(-6);
		assertEquals(19, battle.state);
		Phone.waitUntil("the results", 10000, new Phone.Condition() {
			public boolean met() {
				return game.missionPanel.finished;
			}
		});
		// a seal for each goal met: no soldier got through, the last wave's leader fell
		assertEquals(1, MissionPanel.stageCleared[1]);
		assertEquals(1, MissionPanel.stageCleared[2]);
		Phone.press(-6);
		Phone.waitUntil("the new-tower card", 5000, new Phone.Condition() {
			public boolean met() {
				return battle.state == 17;
			}
		});
		byte[] towers = GameManager.loadSlot2();
		// The last byte is read as one past the newest entry's index, so a last byte of 3 checks
		// towers[2].
		assertEquals(Tower.unlockedTowerByStage[1], towers[towers[towers.length - 1] - 1]);
		Phone.press(-6);
		final Drawable story = Phone.waitFor(ScrollTextScreen.class, 5000);
		assertEquals(2, RecordStoreUtil.readByte("cangbai", 1));
		Phone.waitUntil("the story between stages", 5000, new Phone.Condition() {
			public boolean met() {
				return story.state == 1;
			}
		});
		Phone.press(-7);
		final BattleScreen next = (BattleScreen) Phone.waitFor(BattleScreen.class, 5000);
		assertNotSame(battle, next);
		Phone.waitUntil("the stage-2 battle", 20000, new Phone.Condition() {
			public boolean met() throws Exception {
				if (next.state == 0) {
					Phone.press(-5); // past the loading tips
				}
				return next.state == 12;
			}
		});
		assertEquals(2, GameManager.loadStage());
		assertFalse(Phone.log(), Phone.log().indexOf("Exception") >= 0);
	}

	/** The test's own paid SMS double pays item 1 through the game's ProductUnlocker. */
	static void payTheFullGame() throws Exception {
		// accept is raised only around this purchase and set back to 0 afterward, so other tests
		// still meet an unpaid SMS.
		Connection.accept = 100;
		final SmsUnlockScreen offer = new SmsUnlockScreen(null, 1);
		new ProductUnlocker().start2(offer, 1, 0);
		Phone.waitUntil("item 1 paid", 5000, new Phone.Condition() {
			public boolean met() {
				return offer.purchased;
			}
		});
		Connection.accept = 0;
	}

	/**
	 * One step of play: the spawner's clock is hurried to its next soldier, each soldier but the
	 * leader of wave row spare (-1: none) is given the game's damage over time to the full of its
	 * health, stories are paged, goal panels closed.
	 */
	static void play(BattleScreen battle, int spare) throws Exception {
		GameManager game = GameManager.instance;
		StageSpawner spawner = game.stageThread;
		for (int i = 0; i < game.soldiers.count; i++) {
			Soldier soldier = (Soldier) game.soldiers.get(i);
			// Skipped: empty slots, soldiers already taking damage or already dead, and the spared
			// row's leader, the one with repeatIndex 0.
			if (soldier != null && !soldier.damaging && soldier.health > 0 && (soldier.stepIndex != spare || soldier.repeatIndex != 0)) {
				// Five times the health is dealt, so 40 health gives 200.
				soldier.damageTotal = soldier.health * 5;
				soldier.damaging = true;
			}
		}
		int row = spawner.stepIndex;
		// Rows past the end have no start tick, so the clock is left alone once every row has
		// spawned.
		if (row < StageSpawner.stageData.length) {
			Field clock = Phone.field(StageSpawner.class, "elapsedTicks");
			int start = Math.max(Phone.field(StageSpawner.class, "nextSpawnTick").getInt(spawner), (StageSpawner.stageData[row][0] + 1) * 14);
			clock.setInt(spawner, Math.max(clock.getInt(spawner), start));
		}
		page(battle);
		// State 18 with a finished mission panel is the goals panel, which -6 closes.
		if (battle.state == 18 && game.missionPanel != null && game.missionPanel.finished) {
			Phone.press(-6);
		}
	}

	/** Pages a story dialogue once it has been drawn. */
	static void page(BattleScreen battle) throws Exception {
		Object story = Phone.field(BattleScreen.class, "storyDialog").get(battle);
		// wrappedLines is set once the story has been drawn, and no press is sent before that.
		if (battle.state == 10 && story != null && Phone.field(ScrollText.class, "wrappedLines").get(story) != null) {
			Phone.press(-5);
		}
	}
}
