/*
 * Holds the catalog of 20 SMS-priced items and runs one purchase at a time on its own thread. A
 * caller must first call loadSlot for the item, because run counts up from the static progress.
 * start2 then launches run, which sends messages until progress covers the item's fee, saving
 * after each one. run always ends by setting the screen's purchased flag and state 2, whether the
 * messages went through or not. successCount and lastBonus accumulate across orders.
 */
package unnamed;

import java.io.IOException;

import javax.microedition.io.Connector;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SMS purchase of the catalog's items. What was paid so far is kept in the "smspay" record store:
 * record 1 holds 20 bytes, byte id - 1 is the amount paid for item id. An item is unlocked once
 * that amount reaches its price times its message count.
 */
public final class ProductUnlocker implements Runnable
{
	public static String[][] catalog;
	public static int progress;
	public static int successCount;
	public static int lastBonus;
	private SmsUnlockScreen screen;
	private int item;

	/**
	 * Row id - 1 per item id: id, kind, price per message, message count, name shown in the offer.
	 */
	public static void loadCatalog()
	{
		catalog = new String[][] {
			{"1", "游戏", "2", "4", "开启完整游戏"},
			{"2", "保留", "2", "1", "保留项目"},
			{"3", "保留", "2", "1", "保留项目"},
			{"4", "保留", "2", "1", "保留项目"},
			{"5", "保留", "2", "1", "保留项目"},
			{"6", "保留", "2", "1", "保留项目"},
			{"7", "保留", "2", "1", "保留项目"},
			{"8", "保留", "2", "1", "保留项目"},
			{"9", "保留", "2", "1", "保留项目"},
			{"10", "续关", "2", "1", "继续游戏"},
			{"11", "道具", "2", "1", "显示敌军波次"},
			{"12", "道具", "2", "1", "金钱礼包"},
			{"13", "道具", "2", "1", "生命补给"},
			{"14", "道具", "2", "1", "全塔加速"},
			{"15", "道具", "2", "1", "雷霆一击"},
			{"16", "道具", "2", "1", "冰封大地"},
			{"17", "道具", "2", "1", "双倍金钱"},
			{"18", "道具", "2", "2", "豪华礼包"},
			{"19", "保留", "2", "1", "保留项目"},
			{"20", "保留", "2", "1", "保留项目"}
		};
	}

	/**
	 * The store is made, all zero, on first use.
	 */
	private static byte[] readPaid()
	{
		if (!RecordStoreUtil.exists("smspay"))
		{
			RecordStoreUtil.recreateStore("smspay");
			RecordStoreUtil.appendRecord("smspay", new byte[20]);
		}
		return RecordStoreUtil.readRecord("smspay", 1);
	}

	/**
	 * x is not used; the callers pass 0.
	 */
	public static void loadSlot(int item, int x)
	{
		// Loads the stored amount into progress, so a partly paid item resumes where its earlier
		// messages left off.
		progress = readPaid()[item - 1];
	}

	private static int fee(int item)
	{
		if (catalog == null)
			loadCatalog();
		// Price per message times message count: item 1 costs 2 × 4 = 8, item 18 costs 2 × 2 = 4,
		// and every other item costs 2.
		return Integer.parseInt(catalog[item - 1][2]) * Integer.parseInt(catalog[item - 1][3]);
	}

	public static boolean isUnlocked(int item)
	{
		// Reads the store on each call, so a payment saved by run shows at once.
		return readPaid()[item - 1] >= fee(item);
	}

	/**
	 * Returns at once; run sends the order on a thread of its own. stage is not used.
	 */
	public final void start2(SmsUnlockScreen screen, int item, int stage)
	{
		this.screen = screen;
		this.item = item;
		new Thread(this).start();
	}

	/**
	 * The free message goes first while nothing is paid yet. Each paid message adds its price to
	 * progress, which is saved at once; the first failure ends the order.
	 */
	public final void run()
	{
		String[] order = SmsUnlockScreen.orderFields;
		int price = Integer.parseInt(order[2]);
		try
		{
			if (SmsUnlockScreen.freeFirstSms && progress == 0)
				send(order[5], order[6]);
			// With a per-message price of 2 and a fee of 4, starting from 0: two messages,
			// progress 2 then 4, each written back before the next.
			while (progress < fee(this.item))
			{
				send(order[0], order[1]);
				progress += price;
				lastBonus += price;
				successCount++;
				byte[] paid = readPaid();
				// The byte cast keeps the low 8 bits; the catalog's fees, at most 8, fit.
				paid[this.item - 1] = (byte) progress;
				RecordStoreUtil.writeRecord("smspay", 1, paid);
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		this.screen.purchased = isUnlocked(this.item);
		this.screen.state = 2;
	}

	private static void send(String dest, String text) throws IOException
	{
		MessageConnection conn = (MessageConnection) Connector.open("sms://" + dest);
		TextMessage msg = (TextMessage) conn.newMessage(MessageConnection.TEXT_MESSAGE);
		msg.setPayloadText(text);
		conn.send(msg);
		conn.close();
	}
}
