/*
 * Checks menu row 1 in two phases. With fresh records it only shows a notice; after stage 6 and a
 * best count of 3 are saved, it opens the endless battle. There the best count is told, a loss is
 * forced with 5 kills, and record 4 must then hold 5.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 8: before stage 6 menu row 1 shows a notice; from stage 6 it opens the endless battle, which
 * tells the best kill count (record 4) and keeps a better one when the battle is lost.
 */
public class ZombieModeTest {

	@Test
	public void zombieModeNeedsTheCampaignThenKeepsTheBestKillCount() throws Exception {
		MenuScreen menu = Phone.toMenu();
		GameManager.initRecordStore();
		// -2 moves the menu to row 1 before -5 picks it.
		Phone.press(-2);
		Phone.press(-5);
		assertNotNull("the notice", Phone.field(MenuScreen.class, "subMenu").get(menu));
		Phone.press(-5);
		assertNull(Phone.field(MenuScreen.class, "subMenu").get(menu));
		assertSame(menu, Phone.screen());

		// These are saved straight to the record store, so the menu opened next sees the campaign
		// at stage 6 with a best count of 3.
		GameManager.saveStage(6);
		GameManager.saveCounter(3);
		Phone.press(-5);
		final BattleScreen battle = (BattleScreen) Phone.waitFor(BattleScreen.class, 5000);
		Phone.waitUntil("the zombie mode briefing", 40000, new Phone.Condition() {
			public boolean met() throws Exception {
				if (battle.state == 0) {
					Phone.press(-5);
				}
				return battle.state == 21;
			}
		});
		assertEquals(6, GameManager.loadStage());
		Phone.press(-5);
		Object best = Phone.field(BattleScreen.class, "dialog").get(battle);
		assertTrue("the best count is told", ((String) Phone.field(MessageDialog.class, "message").get(best)).indexOf("3") >= 0);
		Phone.press(-5);
		assertEquals("play", 1, battle.state);

		// levelProgress 5 is the count expected to be kept, and zero lives forces the loss.
		GameManager.instance.stageThread.levelProgress = 5;
		GameManager.instance.lives = 0;
		Phone.waitUntil("the battle to be lost", 40000, new Phone.Condition() {
			public boolean met() {
				return battle.state == 4;
			}
		});
		if (battle.overlayMenu != null) {
			Phone.press(-7);
		}
		assertEquals("the better count is kept", 5, GameManager.loadCounter());
		Phone.press(-6);
		Phone.waitFor(MenuScreen.class, 5000);
		assertTrue(Phone.log(), Phone.log().indexOf("Exception") < 0);
	}
}
