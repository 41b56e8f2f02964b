/*
 * Draws an eight-row item list in place of the battle view and moves a wrapping cursor over it
 * with -1 and -2. On -5 or -6 it hands the chosen item to a new SmsUnlockScreen set as the
 * battle's overlayMenu. The catalog is loaded on construction so that paint can read the row
 * names.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The battle shop: items 11 to 18 of the catalog. Choosing one opens its SMS offer as the battle's
 * overlayMenu, which then takes paint and keys ahead of the shop.
 */
public final class ItemShop
{
	/**
	 * Cursor row, 0 to 7.
	 */
	private int index;

	public ItemShop()
	{
		if (ProductUnlocker.catalog == null)
			ProductUnlocker.loadCatalog();
	}

	public final void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, 176, 208);
		g.setColor(16777215);
		g.drawString("道具商店", 88, 4, 17);
		for (int i = 0; i < 8; i++)
		{
			g.setColor(i == this.index ? 16750950 : 16777215);
			// Row 10 + i of the catalog is item 11 + i, the same id that handleKey passes on;
			// column 4 is the name shown.
			g.drawString(ProductUnlocker.catalog[10 + i][4], 88, 26 + i * 20, 17);
		}
		g.setColor(16750950);
		g.drawString("购买", 0, 208, 36);
		g.drawString("返回", 176, 208, 40);
	}

	/**
	 * -7 is left to BattleScreen, which closes the shop.
	 */
	public final boolean handleKey(int key)
	{
		switch (key)
		{
			case -7:
				return false;
			case -1:
				// Adding 7 mod 8 steps back one row with wraparound: from 0 it gives 7.
				this.index = (this.index + 7) % 8;
				return true;
			case -2:
				this.index = (this.index + 1) % 8;
				return true;
			case -6:
			case -5:
				GameManager.instance.battleScreen.overlayMenu = new SmsUnlockScreen(GameManager.instance.battleScreen, 11 + this.index);
				return true;
		}
		// Every other key is consumed too, so only -7 reaches the battle.
		return true;
	}

	/**
	 * 0 returns to the list: SmsUnlockScreen calls it when an offer ends but leaves itself as the
	 * overlayMenu, so it is closed here.
	 */
	public final void setState(int state)
	{
		if (state == 0)
			GameManager.instance.battleScreen.overlayMenu = null;
	}
}
