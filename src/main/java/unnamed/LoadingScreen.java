/*
 * Shows a loading screen in two modes. While `ready` is true, each paint draws a plain black
 * screen with centred text and clears `busy`. Otherwise each paint draws a tip panel, a progress
 * bar and a percentage, and moves the shown progress 2 points per frame toward the target from
 * `setTargetProgress`. Once progress reaches 100, `resetForNextTip` returns to the plain mode,
 * zeroes both progress values and picks a random tip for the next showing.
 */
package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class LoadingScreen {

	/**
	 * Starts in the plain text mode; the tip and progress panel is drawn only after something sets
	 * this to false.
	 */
	public boolean ready = true;
	public boolean busy;
	private Image barImage;
	private Image tipsImage;
	private int targetProgress = 0;
	private int progress = 0;
	private int tipIndex;
	private int frameCount;
	private Random random = new Random();

	public LoadingScreen() {
		Gfx.scrollOffset = 0;
		try {
			barImage = Gfx.createImage("/LoadingBar.png");
			tipsImage = Gfx.createImage("/Tips.png");
		} catch (Exception e) {}
	}

	public final void setTargetProgress(int target) {
		targetProgress = target;
		// Targets of 90 and above leave `busy` unchanged.
		if (targetProgress < 90)
			busy = true;
	}

	public final void paint(Graphics g) {
		if (ready) {
			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(0xFFFFFF);
			g.drawString("装载中……", 88, 104, 17);
			busy = false;
		} else {
			// Drives the blink of the prompt below.
			frameCount++;
			g.setClip(0, 0, 176, 208);

			g.setColor(0);
			g.fillRect(0, 0, 176, 208);
			g.setColor(0xC0D090);
			g.fillRect(4, 30, 168, 116);
			g.setColor(0x189078);
			g.fillRect(7, 33, 162, 15);
			Gfx.drawImageClipped(g, 19, 33, tipsImage, 0, 0, tipsImage.getWidth(),
					tipsImage.getHeight(), 20);

			g.setColor(0x70B880);
			g.fillRect(7, 53, 162, 90);
			g.setColor(0xC0D090);
			g.fillRect(9, 63, 158, 78);
			g.setColor(0xFFFFFF);
			Gfx.drawText(g, 15, 65, 151, 75, TowerDefenseData.tips[tipIndex]);

			// Fill width scales with the image, e.g. progress 50 on a 176-pixel-wide bar gives 88
			// pixels.
			int barWidth = progress * barImage.getWidth() / 100;
			Gfx.drawImageClipped(g, 0, 165, barImage, 0, 1, barImage.getWidth(), 6, 20);
			Gfx.drawImageClipped(g, 0, 166, barImage, 0, 8, barWidth, 4, 20);

			String prompt = null;
			if (progress == 100)
				prompt = "按任意键继续";
			else
				prompt = "读取中……";
			// `frameCount / 3 % 2` shows the prompt for 3 frames and hides it for the next 3.
			if (frameCount / 3 % 2 == 0)
				Gfx.drawOutlinedText(g, prompt, 88, 180, 17, 0xFFFFFF, 0x6C3C38);
			Gfx.drawOutlinedText(g, (new StringBuffer()).append(progress).append("%").toString(),
					88, 145, 17, 0xFFFFFF, 0x6C3C38);

			// Stepping from 0 by 2 reaches exactly 100 when the target is 100, which the continue
			// prompt and `resetForNextTip` test for.
			if (progress < targetProgress)
				progress += 2;
		}
	}

	public final void resetForNextTip() {
		// Does nothing until the bar has fully filled.
		if (progress == 100) {
			busy = false;
			ready = true;
			targetProgress = 0;
			progress = 0;
			tipIndex = Math.abs(random.nextInt()) % TowerDefenseData.tips.length;
		}
	}
}
