/*
 * Runs the title menu: reset loads the menu images while feeding progress to the shared loading
 * screen, then switches to state 1, where paint draws the animated background and a three-row
 * scrolling list. handleKey drives the states (0 loading, 1 menu, 2 exit prompt, 3 and 4 holding
 * states). In the menu it moves the selection or opens help, about, a battle, a save reset or a
 * MessageDialog. While a dialog is open, paint and handleKey pass everything to it, and
 * onDialogResult closes it. The selection and the two-level mode are static, so they carry over
 * when a new MenuScreen is created.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MenuScreen extends Drawable implements DialogListener {
	/**
	 * Items 0 to 4 form the top level and items 5 to 7 the sub-list; being static, the last
	 * selection is restored when the menu is shown again.
	 */
	private static int selectedItem = 0;
	/**
	 * True while the sub-list of items 5 to 7 is shown; item 0 enters it and item 7 leaves it.
	 */
	private static boolean extendedMode = false;
	private Image optionsImage;
	private Image starImage;
	private Image backgroundImage;
	private Image womanImage;
	private Image iconImage;

	/**
	 * Non-null while a dialog is open; it then receives all painting and keys until onDialogResult
	 * sets it back to null.
	 */
	private MessageDialog subMenu;

	/**
	 * The loading screen is shared through loadingScreen and is only created when none exists.
	 * State 0 paints it.
	 */
	public MenuScreen() {
		BattleScreen.introShown = true;

		if (loadingScreen == null) {
			loadingScreen = new LoadingScreen();
		}
	}
	final void paint(Graphics g) {
		if (subMenu != null) {
			subMenu.paint(g);
			return;
		}
		try {
			switch (state) {
			case 0: {
				super.loadingScreen.paint(g);
				return;
			}
			case 1: {
				int[] starX = { 18, 30, 40, 190, 220 };
				int[] starY = { 18, 39, 10, 24, 34 };
				int offsetX = 0;
				int offsetY = 0;

				// star position cycles back and forth through the five slots
				int frameStart2 = 4 - Math.abs(tickCount / 20 % 8 - 4);
				// Example: tickCount 60 gives 60 / 20 % 8 = 3 and 4 - 1 = 3; over 160 ticks the
				// index runs 0, 1, 2, 3, 4, 3, 2, 1. Both indices are equal, so x and y always
				// come from the same slot.
				int frameStart3 = 4 - Math.abs(tickCount / 20 % 8 - 4);
				g.drawImage(backgroundImage, 88, 104, 3);

				// The star sheet holds three equal-width frames, all drawn at the same point on
				// top of each other.
				for (int i = 0; i < 3; i++) {
					Gfx.drawImageClipped(g, starX[frameStart2], starY[frameStart3],
							starImage, offsetX + starImage.getWidth() / 3 * i, offsetY, starImage.getWidth() / 3,
							starImage.getHeight(), 3);
				}
				g.drawImage(womanImage, 176, 208, 40);
				Graphics g2 = g;
				MenuScreen menu = this;
				Gfx.drawImageClipped(g2, 176 - menu.womanImage.getWidth() - menu.optionsImage.getWidth() / 4,
						142, menu.iconImage, 0,
						menu.iconImage.getHeight() / 2, menu.iconImage.getWidth(),
						menu.iconImage.getHeight() / 2, 3);

				// The options sheet has two columns, normal and selected, and eight rows, one for
				// each menu item 0 to 7.
				int itemW = menu.optionsImage.getWidth() / 2;
				int itemH = menu.optionsImage.getHeight() / 8;
				int ay = 0;
				int basex = 176 - menu.womanImage.getWidth();
				int basey = 140 - itemH;

				// three visible entries around the selection; the selected one uses the right half of the sheet
				if (extendedMode) {
					for (int i = selectedItem - 1; i <= selectedItem + 1; i++) {
						int sy = 0;
						int selCol = 0;

						// Maps i to row 5, 6 or 7. Example: selectedItem 5 draws i = 4, 5, 6 as
						// rows 7, 5, 6, so the selected entry sits in the middle row. The variable
						// sy is the horizontal source offset, not a y value.
						int oi = ((i + 1) + (5 - 2)) % (5 - 2);
						selCol = oi + 5;
						sy = (i == selectedItem) ? itemW : 0;
						Gfx.drawImageClipped(g2, basex, basey + ay, menu.optionsImage, sy, itemH * selCol,
								itemW, itemH, 10);
						ay += itemH;
					}
				} else {
					for (int i = selectedItem - 1; i <= selectedItem + 1; i++) {
						// Wraps around the five items: with selectedItem 0 the rows drawn are 4,
						// 0, 1.
						int selCol = (i + 5) % 5;
						int sy = 0;
						sy = (i == selectedItem) ? itemW : 0;
						Gfx.drawImageClipped(g2, basex, basey + ay, menu.optionsImage, sy, itemH * selCol,
								itemW, itemH, 10);
						ay += itemH;
					}
				}
				// Overlay on item 1 while loadStage is not 6; item 1 itself opens a battle only at
				// 6 or more.
				if (selectedItem == 1 && GameManager.loadStage() != 6) {
					Gfx.drawImageClipped(g2, 176 - menu.womanImage.getWidth() - menu.optionsImage.getWidth() / 4,
							140, menu.iconImage, 0, 0,
							menu.iconImage.getWidth() / 3, menu.iconImage.getHeight() / 2, 3);
				}
				return;
			}

			case 2: {
				g.setColor(0);
				g.fillRect(0, 0, 176, 208);
				g.setColor(0xffffff);
				String message = "您确定要退出游戏吗？";
				g.drawString(message, 88, 104, 1 | 16);
				// The left corner label pairs with key -6, which exits the app, and the right one
				// with key -7, which returns to the menu.
				g.drawString("是", 0, 208, 4 | 32);
				g.drawString("否", 176, 208, 8 | 32);
				break;
			}
			case 3:
				return;
			}
			return;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	final boolean handleKey(int keyCode) {
		if (subMenu != null) {
			return subMenu.handleKey(keyCode);
		}
		switch (state) {
		case 0:
			// Any key during loading only moves the loading screen on to its next tip.
			super.loadingScreen.resetForNextTip();
			return true;

		case 2:
			switch (keyCode) {
			case -7:
				state = 1;
				return true;

			case -6:
				GameCanvas.instance.midlet.notifyDestroyed();
				break;
			}
			return true;

		case 4:
			if (keyCode == -6) {
				state = 1;
			}
			return true;

		case 3:
			return true;
		}
		// State 1, and any state not handled above, reaches menu navigation.
		int itemCount = 5;
		if (extendedMode) {
			itemCount = 3;
		}
		switch (keyCode) {
		case -1:
			if (extendedMode) {
				// Wraps within 5 to 7: from item 5, (0 + 2) % 3 + 5 = 7.
				selectedItem = ((selectedItem - 5) + itemCount - 1) % itemCount + 5;
			} else {
				selectedItem = (selectedItem + (itemCount - 1)) % itemCount;
			}
			break;

		case -2:
			if (extendedMode) {
				selectedItem = ((selectedItem - 5) + 1) % itemCount + 5;
			} else {
				// From item 4, (4 + 1) % 5 = 0, so the list wraps to the top.
				selectedItem = (selectedItem + 1) % itemCount;
			}
			break;

		case -5:
			switch (selectedItem) {

			case 0:
				extendedMode = true;
				selectedItem = 5;
				break;
			case 1:
				// Item 1 needs a stage count of 6 or more; otherwise a notice dialog opens
				// instead.
				if (GameManager.loadStage() >= 6) {
					BattleScreen battle = new BattleScreen();
					GameCanvas.instance.setScreen(battle);
					break;
				}
				subMenu = new MessageDialog();
				subMenu.showWithDefaultId("您必须完成“挥军西征”模式后才能进入“僵尸模式”", 1, this, true);
				break;

			case 2: {
				PagedTextScreen screen = new PagedTextScreen("帮助", readText("/text/help.txt"), true);
				GameCanvas.instance.setScreen(screen);
			}
				break;

			case 3: {
				PagedTextScreen screen = new PagedTextScreen("关于", readText("/text/about.txt"), true);
				GameCanvas.instance.setScreen(screen);
			}
				break;

			case 4: {
				state = 2;
			}
				break;

			case 5: {
				int stage = GameManager.loadStage();
				// With no progress, or with every stage finished, the save is reset without
				// asking. Otherwise onDialogResult resets it after confirmation.
				if (stage >= 6 || stage == 0) {
					resetSave();
				} else {
					subMenu = new MessageDialog();
					subMenu.show(1, "开始新游戏会覆盖当前的游戏存档，是否继续？", 16 + 8, this, true);
				}
				break;
			}

			case 6:
				if (GameManager.loadStage() >= 6) {
					subMenu = new MessageDialog();
					subMenu.showWithDefaultId("您已经完成所有战役，请按“新游戏”重新开始或者挑战“僵尸模式”", 1, this, true);
				} else {
					// Music stops before a continued campaign starts, while item 1's battle path
					// leaves it playing.
					MusicPlayer.getInstance().stop();
					BattleScreen battle = new BattleScreen();
					GameCanvas.instance.setScreen(battle);
				}
				break;
			case 7:

				// Back out to the top level with item 0 selected.
				extendedMode = false;
				selectedItem = 0;
				break;
			}
			break;
		}
		return true;
	}
	final boolean handlePointer(int type, int sel) {
		return true;
	}
	final void update() {
	}
	private static void showProgress(int progress) {
		// Does nothing until a loading screen exists.
		if (loadingScreen == null) {
			return;
		}
		Drawable.loadingScreen.setTargetProgress(progress);
	}

	final void reset() {
		try {
			// Progress climbs 0, 20, 40, 60, 80, 90, 100 as each asset loads.
			showProgress(0);
			optionsImage = Gfx.createImage("/menu_option1.png");
			backgroundImage = Gfx.createImage("/menu_bg.png");
			showProgress(20);
			starImage = Gfx.createImage("/menu_star.png");
			Image image_feihua = Gfx.createImage("/menu_feihua1.png");
			showProgress(40);
			womanImage = Gfx.createImage("/menu_woman.png");
			showProgress(60);
			iconImage = Gfx.createImage("/menu_someicon.png");
			showProgress(80);
			image_feihua = Gfx.createImage("/menu_feihua2.png");
			showProgress(90);
			MusicPlayer.getInstance().play("splash.mid");
			showProgress(100);
			// Polls every 100 ms until the loading screen reports it is not busy, so state 1 is
			// not entered while that flag is set.
			while (super.loadingScreen.busy) {
				try {
					Thread.sleep(100);
				} catch (Exception ex) {
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		// Set after the try, so an exception during loading still leaves the screen in state 1.
		state = 1;
	}

	final void release() {
	}
	public final void onDialogResult(int dialogId, int button) {
		switch (dialogId) {
		case 1:
			// Any dialog result clears the dialog and its text cache. The save is reset only on
			// dialog 1 when button is not 0x10.
			if (button != 0x10) {
				resetSave();
			}
			break;
		}
		MessageDialog.getTextRenderer().table.clear();
		subMenu = null;
	}

	/**
	 * Wipes saved progress by deleting the record store and recreating it, then restarts from the
	 * intro screen.
	 */
	private static void resetSave() {
		MusicPlayer.getInstance().stop();
		RecordStoreUtil.deleteRecordStore("cangbai");
		GameManager.initRecordStore();
		IntroScreen intro = new IntroScreen();
		GameCanvas.instance.setScreen(intro);
	}

	private String readText(String name) {
		try {
			InputStream is = getClass().getResourceAsStream(name);
			DataInputStream dis = new DataInputStream(is);
			int len;
			// available() may report 0 for resource streams, so 1024 bytes is used as the starting
			// size.
			if ((len = dis.available()) <= 0) {
				len = 1024;
			}
			byte[] buffer = new byte[len];
			int count = 0;
			int val;
			while ((val = dis.read()) != -1) {
				// Example: with a 1024-byte start, reading the 1025th byte grows the buffer to
				// 2048.
				if (count == buffer.length) {
					// A longer text than the buffer doubles it.
					byte[] larger = new byte[count * 2];
					System.arraycopy(buffer, 0, larger, 0, count);
					buffer = larger;
				}
				buffer[count++] = (byte) val;
			}
			dis.close();
			// skip the three-byte UTF-8 byte order mark
			byte[] data = new byte[count - 3];
			System.arraycopy(buffer, 3, data, 0, data.length);
			String text = new String(data, "UTF-8");
			return text;
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return "";
	}
}
