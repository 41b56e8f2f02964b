/*
 * Tests SmsUnlockScreen and ProductUnlocker without the UI: offers are built with a null parent,
 * and pay starts ProductUnlocker.start2 directly and waits for the offer's state 2.
 * Connection.accept sets how many sends go through, and each sent address is collected in
 * Connection.sent. The After method resets both and reloads the catalog, so a fee changed in one
 * test does not reach the next. smspay and pdj are not reset, so their bytes carry over from one
 * test to the next.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.cldc.sms.Connection;

/** The SMS offer's fee and count rules and what ProductUnlocker keeps in "smspay". */
public class SmsRulesTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
	}

	@After
	public void off() {
		Connection.accept = 0;
		Connection.sent.removeAllElements();
		ProductUnlocker.loadCatalog();
	}

	@Test
	public void theFeeMustBeEvenAndAtMostTwoDigits() {
		ProductUnlocker.loadCatalog();
		String[][] fees = { { "3", "1" }, { "50", "2" } };
		for (int i = 0; i < fees.length; i++) {
			// Item 19 is catalog row 18, whose columns 2 and 3 give the price per message and the
			// message count: 3 x 1 = 3 is odd and 50 x 2 = 100 has three digits, so both are
			// refused.
			ProductUnlocker.catalog[18][2] = fees[i][0];
			ProductUnlocker.catalog[18][3] = fees[i][1];
			try {
				new SmsUnlockScreen(null, 19);
				fail("fee " + fees[i][0] + " x " + fees[i][1] + " was taken");
			} catch (IllegalArgumentException e) {
				assertEquals("无效计费金额！", e.getMessage());
			}
		}
		ProductUnlocker.catalog[18][2] = "2";
		ProductUnlocker.catalog[18][3] = "49";
		new SmsUnlockScreen(null, 19);
		int price = Integer.parseInt(SmsUnlockScreen.orderFields[2]);
		// 2 x 49 = 98 is accepted, and the order splits it into messages of orderFields[2], so the
		// count must be 98 divided by that price.
		assertEquals(98 / price, Integer.parseInt(SmsUnlockScreen.orderFields[3]));
	}

	@Test
	public void aFailedSendPaysNothing() throws Exception {
		SmsUnlockScreen offer = new SmsUnlockScreen(null, 12);
		// accept is 0 after the reset, so no message goes through and item 12's smspay byte, index
		// 11, stays 0.
		pay(offer, 12);
		assertFalse(offer.purchased);
		assertEquals(0, ProductUnlocker.progress);
		assertEquals(0, RecordStoreUtil.readRecord("smspay", 1)[11]);
		assertFalse(ProductUnlocker.isUnlocked(12));
	}

	@Test
	public void aSavedOrderWithAFreeMessageSendsItFirst() throws Exception {
		// a part-paid order saved in "pdj": price 2, 3 messages, the last two fields the free one
		SaveData.initRecordStore();
		SaveData.orderText = "说明|图标|2|3|提示|10690000000|免费";
		SaveData.saveText(18);
		SmsUnlockScreen offer = new SmsUnlockScreen(null, 18);
		assertTrue(SmsUnlockScreen.freeFirstSms);
		// Every send goes through: three in all, and the first goes to the free message's number
		// from the saved order.
		Connection.accept = 100;
		pay(offer, 18);
		assertTrue(offer.purchased);
		assertEquals("sms://10690000000", Connection.sent.elementAt(0));
		assertEquals(3, Connection.sent.size());
		assertTrue(ProductUnlocker.isUnlocked(18));
	}

	@Test
	public void partProgressIsKeptAndUnlocksOnlyWhenFullyPaid() throws Exception {
		SmsUnlockScreen offer = new SmsUnlockScreen(null, 1);
		int price = Integer.parseInt(SmsUnlockScreen.orderFields[2]);
		// With accept 1 one message goes through, so smspay byte 0 holds one price's worth and the
		// item stays locked.
		Connection.accept = 1;
		pay(offer, 1);
		assertFalse(offer.purchased);
		assertEquals(price, RecordStoreUtil.readRecord("smspay", 1)[0]);
		assertFalse(ProductUnlocker.isUnlocked(1));
		SaveData.saveText(1); // 退出 keeps the order
		offer = new SmsUnlockScreen(null, 1);
		assertEquals(price, ProductUnlocker.progress);
		assertEquals(1, ProductUnlocker.successCount);
		Connection.accept = 100;
		Connection.sent.removeAllElements();
		pay(offer, 1);
		assertTrue(offer.purchased);
		assertEquals("sms://" + SmsUnlockScreen.orderFields[0], Connection.sent.elementAt(0));
		// Item 1 costs 8 in all, so 8/price messages are needed, less the one already paid.
		assertEquals(8 / price - 1, Connection.sent.size());
		assertTrue(ProductUnlocker.isUnlocked(1));
	}

	private static void pay(final SmsUnlockScreen offer, int item) throws Exception {
		// start2 runs the whole order; the wait ends when the offer reports state 2, paid or not.
		new ProductUnlocker().start2(offer, item, 0);
		Phone.waitUntil("the order to end", 5000, new Phone.Condition() {
			public boolean met() {
				return offer.state == 2;
			}
		});
	}
}
