/*
 * Opens the item shop in a stage 1 battle and picks its last and then its first row to see which
 * item each offer is for. It then checks that closing both layers brings back play and unpauses
 * the spawner. Each -7 closes one layer: first the open offer, then the shop.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 18: -7 in play opens the shop of items 11-18, a choice opens its offer, -7 closes the shop. */
public class ShopTest {

	@Test
	public void theShopOffersItems11To18AndPlayResumes() throws Exception {
		BattleScreen battle = Phone.toPlay(1);
		StageSpawner spawner = GameManager.instance.stageThread;
		Phone.press(-7);
		assertNotNull(battle.itemShop);
		assertTrue(spawner.paused);
		Phone.press(-1); // the list wraps from its first row to its last
		Phone.press(-5);
		// Going up from the first row lands on item 18, the last of 11 to 18.
		assertEquals(18, battle.overlayMenu.itemIndex);
		Phone.press(-7);
		assertNull(battle.overlayMenu);
		assertNotNull(battle.itemShop);
		Phone.press(-2);
		Phone.press(-5);
		assertEquals(11, battle.overlayMenu.itemIndex);
		// The first -7 closes offer 11 and the second closes the shop.
		Phone.press(-7);
		Phone.press(-7);
		assertNull(battle.itemShop);
		assertEquals(1, battle.state);
		assertFalse(spawner.paused);
		assertFalse(Phone.log(), Phone.log().indexOf("Exception") >= 0);
	}
}
