/*
 * Draws a mission briefing panel that slides in, shows two level goals with reward labels,
 * animates a seal stamping onto each pending goal, then slides out. paint increments frameTick on
 * each call and dispatches on state: 0 slides in from the right, 1 shows the panel with the seal
 * drop and shake, 2 slides out and then hands the battle screen nextState. The static stageLevels
 * and stageCleared arrays use entries 1 and 2 and are shared with the rest of the game. The
 * constructors fill stageLevels from GameManager.loadSlot3, and the animation writes stageCleared.
 * loadImages must run before paint, and releaseImages after it.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class MissionPanel {
	/**
	 * Level for goals 1 and 2; a level picks seal frame level - 1, and 0 means no seal. The array
	 * must already be allocated, since both constructors write into it.
	 */
	public static int[] stageLevels;
	/**
	 * 1 marks a goal whose seal has landed; it is set by the drop animation and, being static,
	 * persists across panels.
	 */
	public static int[] stageCleared;
	/**
	 * Set once every goal step has been handled in state 1.
	 */
	public boolean finished;

	private int slot;

	private int state;

	/**
	 * State the battle screen is switched to when the slide-out in state 2 completes; the caller
	 * sets it.
	 */
	public int nextState;

	/**
	 * Only the three-argument constructor sets this; without it, state 1 shows the panel and
	 * softkeys with no seal animation.
	 */
	private boolean animating;

	private Image sealImage;

	private Image missionImage;

	private int frameTick;

	private int sealFrameWidth;

	private int sealFrameHeight;

	/**
	 * Offset applied through g.translate while a landing seal shakes the panel.
	 */
	private int shakeX;
	private int shakeY;
	/**
	 * Goal currently animating, 1 or 2; 3 means every goal is done.
	 */
	private int stepIndex;
	private int[][] sealPositions = new int[3][2];

	private Image[] labelImages;

	private int hitCount;
	private boolean flashing;

	public MissionPanel(int slot2) {
		slot = slot2;
		// Example: slot 2 reads entries 7 and 8 of the slot data.
		stageLevels[1] = GameManager.loadSlot3()[slot * 3 + 1];
		stageLevels[2] = GameManager.loadSlot3()[slot * 3 + 2];
	}
	public MissionPanel(int slot2, int width, boolean animate) {
		slot = slot2;
		stepIndex = 1;
		animating = true;
		for (int i = stepIndex; i < 3; i++) {
			stageLevels[i] = GameManager.loadSlot3()[slot * 3 + i];
		}
	}
	public final void paint(Graphics g) {
		frameTick++;
		switch (state) {
		case 0: {
			int xn = 0;
			if (frameTick <= 3) {
				// frameTick 1, 2, 3 give x = 118, 60, 2, sliding the panel in from the right edge.
				xn = 176 - frameTick * 58;
			} else {
				if (frameTick > 5) {
					// On the sixth frame setState resets frameTick to 0 and the next paint runs
					// state 1; frames 4 to 6 rest at x 5.
					setState(1);
				}
				xn = 3 + 2;
			}
			drawBackground(g, xn);
			return;
		}
		case 1: {
			g.translate(shakeX, shakeY);
			drawBackground(g, 3 + 2);
			if (!animating) {
				GameManager.instance.battleScreen.drawSoftkeys(g, 0, -1);
				return;
			}
			Graphics g2 = g;
			MissionPanel panel = this;
			for (int i = 0; i < 3; i++) {
				// Draws the seals that already landed in earlier steps or earlier panels.
				if (i != 0 && stageCleared[i] == 1) {
					Gfx.drawImageClipped(g2, panel.sealPositions[i][0], panel.sealPositions[i][1],
							panel.sealImage, (stageLevels[i] - 1) * panel.sealFrameWidth, 0, panel.sealFrameWidth,
							panel.sealFrameHeight, 20);
				}
			}
			if (stepIndex >= 3) {
				GameManager.instance.battleScreen.drawSoftkeys(g2, 0, -1);
				finished = true;
				return;
			}
			// Goals with no level or an existing seal are skipped, one per frame.
			if (stageLevels[stepIndex] == 0 || stageCleared[stepIndex] == 1) {
				stepIndex++;
				return;
			}
			// the next seal drops in, then the panel shakes a few frames as it lands
			int[] dropOffsets = new int[] { -1000, -140, -80, 3 + 2, 0 };
			int animIndex;
			// Example: frameTick 10 or less gives -1000, 11 gives -140, 12 gives -80, 13 gives 5,
			// and 14 onward gives 0; only non-negative offsets are drawn.
			if ((animIndex = frameTick - 4 - 6) < 0) {
				animIndex = 0;
			}
			int dropY = 0;
			if (animIndex >= dropOffsets.length) {
				dropY = dropOffsets[dropOffsets.length - 1];
			} else {
				dropY = dropOffsets[animIndex];
			}
			// hitCount starts counting at frame 13, the first frame on which the seal is drawn.
			if (animIndex >= dropOffsets.length - 2) {
				hitCount++;
			}
			// The seal comes in on a diagonal: an offset of 5 moves it 2 right and 5 down.
			int drawX = panel.sealPositions[stepIndex][0] + (dropY / 2);
			int drawY = panel.sealPositions[stepIndex][1] + (dropY);
			if (dropY >= 0) {
				Gfx.drawImageClipped(g2, drawX, drawY,
						panel.sealImage, (stageLevels[stepIndex] - 1) * panel.sealFrameWidth, 0, panel.sealFrameWidth,
						panel.sealFrameHeight, 20);
			}
			if (flashing) {
				flashing = false;
				shakeY = 0;
				shakeX = 0;
				// Trace: at frame 13 hitCount 1 starts a shake, 2 clears it, and 3 shakes again.
				// At 4 the goal is marked cleared, stepIndex advances and frameTick restarts for
				// the next goal.
				if (hitCount >= 4) {
					hitCount = 0;
					frameTick = 0;
					stageCleared[stepIndex] = 1;
					stepIndex++;
				}
			}
			if (hitCount > 0 && hitCount < 5 && hitCount % 2 == 1) {
				flashing = true;
				shakeY = 5;
				shakeX = 5;
			}
			return;
		}
		case 2:
		{

		if (frameTick <= 3) {
			// frameTick 1, 2, 3 push the panel right to x 58, 116, 174.
			drawBackground(g, frameTick * 58);

		} else {
			GameManager.instance.battleScreen.setState(nextState);
			System.gc();
		}
		break;
		}
		default:
		}
	}
	private void drawBackground(Graphics g, int x) {
		int[] panelRect = { 25, 223, 268 };
		int[] comWindowRect = { 4, 29, 213, 15 };
		int[] sealRegion = { 6, 138, 211, 209, 2 };
		// The starting array values are overwritten here; the panel body is filled at y 30, 166
		// wide and 155 tall.
		panelRect[0] = 30;
		panelRect[1] = 166;
		panelRect[2] = 155;
		comWindowRect[1] = comWindowRect[1] + 4;
		// The window becomes x 4, y 33, 157 wide and 15 tall; the separator below it is a 2-pixel
		// bar at y 115 with the same width.
		comWindowRect[2] = 161 - comWindowRect[0];
		sealRegion[0] = comWindowRect[0];
		sealRegion[1] = 205 - 90;
		sealRegion[2] = comWindowRect[2];
		g.setColor(192, 208, 144);
		g.fillRect(x, panelRect[0], panelRect[1], panelRect[2]);
		g.setColor(24, 144, 120);
		g.fillRect(x + comWindowRect[0], comWindowRect[1], comWindowRect[2], comWindowRect[3]);
		g.setColor(24, 144, 120);
		g.drawRect(x + comWindowRect[0], comWindowRect[1] + comWindowRect[3], comWindowRect[2] - 1, 90 + 45);
		g.fillRect(x + sealRegion[0], sealRegion[1], sealRegion[2] - 1, sealRegion[4]);
		int[] columnX = { 6, 46, 69 };
		int[] iconY = { 121, 196, 272 };
		iconY[1] = 100;
		iconY[2] = 165;
		Gfx.drawImageClipped(g, x + 41, 32, missionImage, 0, 15, 58, 16, 20);
		Gfx.drawImageClipped(g, x + columnX[0], 50, missionImage, 66, 0,
				41, 13, 20);
		Gfx.drawImageClipped(g, x + columnX[1], 50, missionImage, 41, 0,
				24, 13, 20);
		Gfx.drawImageClipped(g, x + columnX[2], 50, missionImage, 112, 0,
				6, 13, 20);
		Gfx.drawImageClipped(g, x + columnX[0], 120, missionImage,
				119, 0, 41, 13, 20);
		Gfx.drawImageClipped(g, x + columnX[1], 120, missionImage, 41,
				0, 24, 13, 20);
		Gfx.drawImageClipped(g, x + columnX[2], 120, missionImage,
				163, 0, 8, 13, 20);
		Gfx.drawImageClipped(g, x + 7, iconY[1], missionImage, 138, 15, 26, 15, 20);
		Gfx.drawImageClipped(g, x + 7, iconY[2], missionImage, 138, 15, 26, 15,
				20);
		int[] textY = new int[] { 85, 158, 231, 121, 196, 272 };
		// Goal texts sit at y 65 and 132, and reward labels at textY[4] and textY[5], which are
		// 100 and 165.
		textY[1] = 65;
		textY[2] = 132;
		textY[4] = 100;
		textY[5] = 165;
		TextUtil.drawWhiteText(g, TowerDefenseData.levelGoals[this.slot][1], x + 7, textY[1], 150, 30);
		TextUtil.drawWhiteText(g, TowerDefenseData.levelGoals[this.slot][2], x + 7, textY[2], 150, 30);
		for (int i = 0; i < labelImages.length; i++) {
			// Label 0 is never built, so only entries 1 and 2 are drawn.
			if (i != 0) {
				g.drawImage(labelImages[i], x + 28 + 6, textY[i + 3], 20);
			}
		}
		int ox = sealPositions[1][0] - 5 + x;

		// A landed level-1 seal is also drawn as part of the background, 5 pixels left of its
		// animated spot, so it moves with x during the slides.
		if (stageLevels[1] == 1 && stageCleared[1] == 1) {
			Gfx.drawImageClipped(g, ox, sealPositions[1][1],
					this.sealImage, 0 * sealFrameWidth, 0, sealFrameWidth,
					sealFrameHeight, 20);
		}
		if (stageLevels[2] == 1 && stageCleared[2] == 1) {
			Gfx.drawImageClipped(g, ox, sealPositions[2][1],
					this.sealImage, 0 * sealFrameWidth, 0, sealFrameWidth,
					sealFrameHeight, 20);
		}
	}
	public final void loadImages() {
		sealImage = Gfx.createImage("/Mission_seal.png");
		// The seal sheet has two frames side by side, chosen by level 1 or 2.
		sealFrameWidth = sealImage.getWidth() / 2;
		sealFrameHeight = sealImage.getHeight();
		missionImage = Gfx.createImage("/UI_Mission.png");
		// All seals share x 55; goal 1 lands at y 78 and goal 2 at y 145.
		sealPositions[0][0] = sealPositions[1][0] = sealPositions[2][0] = 55;
		sealPositions[0][1] = 100;
		sealPositions[1][1] = 178 - 100;
		sealPositions[2][1] = 145;
		MissionPanel panel = this;
		labelImages = new Image[3];

		for (int i = 0; i < labelImages.length; i++) {
			int textColor = 0x888888;
			if (i != 0) {
				// labels are drawn on a magenta background that is then replaced via Gfx.recolor
				labelImages[i] = Image.createImage(96, 19);
				Graphics g = labelImages[i].getGraphics();
				g.setColor(0xff00ff);
				g.fillRect(0, 0, labelImages[i].getWidth(), labelImages[i].getHeight());

				if (i == 0) {
					GameCanvas.instance.textRenderer.drawShadowText(g, TowerDefenseData.levelRewards[panel.slot][0], 1,
							1, 20, textColor, 0);
				} else {
					GameCanvas.instance.textRenderer.drawShadowText(g, TowerDefenseData.levelRewards[panel.slot][1], -1,
							1, 20, textColor, 0);
					// The second reward string starts 8 pixels after the width of the first.
					int labelX = UiFont.font.stringWidth(TowerDefenseData.levelRewards[panel.slot][1]) + 8;
					GameCanvas.instance.textRenderer.drawShadowText(g, TowerDefenseData.levelRewards[panel.slot][2],
							labelX, 1, 20, textColor, 0xf9912c);
				}
				labelImages[i] = Gfx.recolor(labelImages[i], 0, 0xff00ff);
			}
		}
	}
	public final void releaseImages() {
		sealImage = null;
		GameCanvas.instance.textRenderer.table.clear();
		// labelImages must exist here, so this runs only after loadImages.
		for (int i = 0; i < labelImages.length; i++) {
			labelImages[i] = null;
		}
		labelImages = null;

		System.gc();
	}
	public final void setState(int newState) {
		// Resetting frameTick makes each state's frame count start at 1 on the next paint.
		frameTick = 0;
		state = newState;
	}
}
