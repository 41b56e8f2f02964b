/*
 * Checks the byte layout of the game's record stores directly through RecordStoreUtil and
 * RecordStore, and that the game reads back what it wrote. Phone.start runs once for the whole
 * class, so the tests share one emulator and its stores. For that reason each test calls
 * initRecordStore itself, and restart clears GameManager's cached stage to force a fresh read. The
 * pdj tests also change smspay, ProductUnlocker's payment record, and SmsUnlockScreen's static
 * order fields.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The record stores' rules: GameManager's "cangbai" (1 the stage byte, 2 the tower list with its
 * count in the last byte, 3 three bytes per stage, 4 a little-endian counter) and SaveData's
 * "pdj" order strings, which an SMS offer reads back instead of building them again.
 */
public class SaveRecordsTest {

	@BeforeClass
	public static void phone() throws Exception {
		Phone.start();
	}

	@Test
	public void aMissingSaveIsBuiltFreshOnFirstRead() throws Exception {
		// With the store deleted and the cache cleared, loadStage finds nothing and must create
		// all four records, of 1, 8, 30 and 4 bytes.
		RecordStoreUtil.deleteRecordStore("cangbai");
		restart();
		assertEquals(0, GameManager.loadStage());
		RecordStore store = RecordStore.openRecordStore("cangbai", false);
		int[] sizes = { 1, 8, 30, 4 };
		for (int id = 1; id <= 4; id++) {
			assertEquals("record " + id, sizes[id - 1], store.getRecordSize(id));
		}
		store.closeRecordStore();
		byte[] towers = GameManager.loadSlot2();
		// In a fresh tower list the count in the last byte points at an entry that still holds -1.
		assertEquals("the count points at the first free entry", -1, towers[towers[towers.length - 1]]);
	}

	@Test
	public void theStageIsRecordOnesByteAndSurvivesARestart() throws Exception {
		GameManager.initRecordStore();
		GameManager.saveStage(5);
		assertArrayEquals(new byte[] { 5 }, RecordStoreUtil.readRecord("cangbai", 1));
		restart();
		assertEquals(5, GameManager.loadStage());
	}

	@Test
	public void theBestScoreIsALittleEndianIntInRecordFour() throws Exception {
		GameManager.initRecordStore();
		GameManager.saveCounter(456);
		// 456 = 0x1C8, stored low byte first: 0xC8, then 0x01, then two zeros.
		assertArrayEquals(new byte[] { (byte) 0xC8, 1, 0, 0 }, RecordStoreUtil.readRecord("cangbai", 4));
		assertEquals(456, GameManager.loadCounter());
		// 40000 = 0x9C40: its first byte 0x40 is below 0x80 but its second, 0x9C, is above, so
		// 40000 only comes back if every byte is read as unsigned.
		GameManager.saveCounter(40000);
		assertEquals("a byte of 0x80 or more past the first", 40000, GameManager.loadCounter());
	}

	@Test
	public void eachStageOwnsThreeBytesOfRecordThree() throws Exception {
		GameManager.initRecordStore();
		byte[] goals = GameManager.loadSlot3();
		// Stage 2 owns bytes 6, 7 and 8. Byte 6 is set to 1, yet the panel is expected to report 0
		// there, while bytes 7 and 8 come back as 1 and 2.
		goals[2 * 3] = 1;
		goals[2 * 3 + 1] = 1;
		goals[2 * 3 + 2] = 2;
		GameManager.saveSlot3(goals);
		// stageLevels is static, so it is reset before each MissionPanel constructor fills it from
		// record 3.
		MissionPanel.stageLevels = new int[3];
		new MissionPanel(2);
		assertArrayEquals("stage 2's goals", new int[] { 0, 1, 2 }, MissionPanel.stageLevels);
		new MissionPanel(1);
		assertArrayEquals("stage 1's goals", new int[] { 0, 0, 0 }, MissionPanel.stageLevels);
	}

	@Test
	public void anUnpaidOfferDropsItsSavedOrder() throws Exception {
		RecordStoreUtil.deleteRecordStore("pdj");
		SaveData.initRecordStore();
		for (int id = 1; id <= 30; id++) {
			// A fresh pdj store holds the text null in each of its 30 records, the same value
			// written when an order is dropped.
			assertEquals("null", RecordStoreUtil.readString("pdj", id));
		}
		SaveData.orderText = "a|b|2|1|c";
		SaveData.saveText(2);
		// A second initRecordStore must leave saved orders in place.
		SaveData.initRecordStore();
		assertEquals("a second offer keeps the saved orders", "a|b|2|1|c", RecordStoreUtil.readString("pdj", 2));
		SmsUnlockScreen offer = new SmsUnlockScreen(null, 2);
		offer.handleKey(-7);
		assertEquals("nothing paid: 取消 drops it", "null", RecordStoreUtil.readString("pdj", 2));
	}

	@Test
	public void aPartPaidOrderIsReadBackAndKept() throws Exception {
		SaveData.initRecordStore();
		// isUnlocked is called first so that smspay exists before its record 1 is read and
		// changed.
		ProductUnlocker.isUnlocked(18);
		byte[] paid = RecordStoreUtil.readRecord("smspay", 1);
		// Item 18's byte is at index 17; at a price of 2 a message, 2 means one message paid.
		paid[18 - 1] = 2;
		RecordStoreUtil.writeRecord("smspay", 1, paid);
		SaveData.orderText = "d|i|2|3|s|t|u";
		SaveData.saveText(18);
		// Opening item 11 first puts other values into the static order fields, so the check below
		// shows that item 18's fields were read from pdj and are not leftovers.
		new SmsUnlockScreen(null, 11);
		SmsUnlockScreen offer = new SmsUnlockScreen(null, 18);
		assertArrayEquals("read back, not built", new String[] { "d", "i", "2", "3", "s", "t", "u" }, SmsUnlockScreen.orderFields);
		assertTrue("its free message", SmsUnlockScreen.freeFirstSms);
		assertEquals("paid 2 at 2 a message", 1, ProductUnlocker.successCount);
		offer.handleKey(-7);
		// With part of the order paid, -7 moves the offer to state 2 instead of dropping the
		// order, and the saved text stays.
		assertEquals(2, offer.state);
		assertEquals("取消 keeps the part-paid order", "d|i|2|3|s|t|u", RecordStoreUtil.readString("pdj", 18));
	}

	/** What a new start of the game sees: GameManager's stage cache is empty again. */
	private static void restart() throws Exception {
		Phone.field(GameManager.class, "stage").setInt(null, -1);
	}
}
