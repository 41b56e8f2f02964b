/*
 * Runs a real SMS offer from the shop in play while no SMS is accepted. It checks the waiting
 * message, the unpaid notice, the retry path, and what each way out does to the order saved in
 * pdj. The send is started while the test holds the lock on Connection.class, and the waiting
 * message is read inside that block.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** Job 19: an SMS offer, unpaid: -5 sends, waits, then says no payment was made; 退出, 付费 and -7. */
public class SmsOfferTest {

	@Test
	public void anOfferSentWithoutSmsStaysUnpaid() throws Exception {
		final BattleScreen battle = Phone.toPlay(1);
		Phone.press(-7);
		Phone.press(-5);
		final SmsUnlockScreen offer = battle.overlayMenu;
		assertEquals(11, offer.itemIndex);
		synchronized (Connection.class) {
			Phone.press(-5);
			Thread.sleep(200);
			assertEquals("正在破解短信，请稍候……", Phone.field(SmsUnlockScreen.class, "message").get(offer));
		}
		unpaid(offer);
		Phone.press(-7); // 付费: back to the offer
		assertEquals(0, offer.state);
		Phone.press(-5);
		unpaid(offer);
		Phone.press(-5); // 退出: the order is kept in "pdj" and the offer closes
		assertNull(battle.overlayMenu);
		assertEquals(SaveData.orderText, RecordStoreUtil.readString("pdj", 11));
		Phone.press(-5);
		// A new -5 opens a fresh offer object, not the one that was closed.
		assertNotSame(offer, battle.overlayMenu);
		Phone.press(-7); // nothing paid: the order is dropped and the offer closes
		assertNull(battle.overlayMenu);
		assertEquals("null", RecordStoreUtil.readString("pdj", 11));
		assertFalse(ProductUnlocker.isUnlocked(11));
	}

	private static void unpaid(final SmsUnlockScreen offer) throws Exception {
		// State 2 ends an order whether it was paid or not, so purchased is checked separately and
		// must still be false.
		Phone.waitUntil("the unpaid notice", 5000, new Phone.Condition() {
			public boolean met() {
				return offer.state == 2;
			}
		});
		assertFalse(offer.purchased);
	}
}
