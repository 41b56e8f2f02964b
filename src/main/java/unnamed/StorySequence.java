/*
 * Plays scripted map changes for stages 0 and 5. beginPhaseOne or beginPhaseTwo pauses the game,
 * moves the cursor and view to the spot and loads a light animation. paintScene, called each
 * frame, then draws that animation and, once it has finished, edits tiles through pixelToTile and
 * deals 10000 damage to soldiers in a rectangle. It then resumes the game, sets the battle screen
 * to state 10 and clears GameManager.storySequence. The static helpers edit the same stageMap
 * arrays directly, and beginPhaseOne, setupTraps and compactPoints set flag bytes in save slot 3.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class StorySequence implements Callback {
	/**
	 * Stays null until a begin method loads it, and paintScene draws nothing while it is null.
	 */
	private MovableSprite effectAnim;
	/**
	 * Counts the finished passes of the current animation in stage 5, and goes back to 0 when play
	 * moves from effectAnim to lightEffect.
	 */
	private int step;
	private MovableSprite lightEffect;
	/**
	 * Map pixel coordinates: they are turned into tile indices with pixelToTile before tiles are
	 * edited, and offset by TileMap.viewX and viewY when drawn.
	 */
	public static final int[][] startPoints = new int[][]{{507, 398}, {520, 390}, {520, 404}, {534, 398}, {532, 411}, {549, 404}};
	public static final int[][] lockPoints = new int[][]{{97, 350}, {113, 343}};
	public static final int[][] trapPoints = new int[][]{{296, 221}, {311, 228}, {326, 235}, {310, 214}, {324, 222}, {338, 229}};
	public static final int[][] exitPoints = new int[][]{{475, 328}, {490, 322}};
	public static final int[][] wavePoints = new int[][]{{549, 264}, {563, 271}, {563, 256}, {578, 264}, {577, 249}, {591, 256}, {591, 243}, {605, 250}, {604, 236}, {619, 242}};
	private static int[][] finalPoints = new int[][]{{474, 291}, {520, 306}, {634, 293}};

	public final void paintScene(Graphics g) {
		if (effectAnim != null) {
			int[] tile;
			int i;
			// Only stages 0 and 5 have a branch here, so any other stage leaves the scene as it
			// is.
			if (GameManager.loadStage() == 0) {
				effectAnim.draw(g, startPoints[0][0] - TileMap.viewX, startPoints[0][1] - TileMap.viewY);
				if (effectAnim.visible) {
					effectAnim.advance();
				}

				// The map edits run on the frame the animation reaches its last frame; clearing
				// storySequence afterwards ends the sequence.
				if (effectAnim.frame == effectAnim.frameCount - 1) {
					GameManager gm = GameManager.instance;

					int[][] points;
					for (i = 0; i < startPoints.length; ++i) {
						tile = gm.stageMap.pixelToTile(startPoints[i][0], startPoints[i][1]);
						gm.stageMap.effectIds[tile[0]][tile[1]] = null;
						gm.stageMap.needsRedraw = true;
					}

					points = new int[][]{{490, 350}, {500, 340}};

					for (i = 0; i < points.length; ++i) {
						tile = gm.stageMap.pixelToTile(points[i][0], points[i][1]);
						gm.stageMap.terrain[tile[0]][tile[1]] = 0;
					}

					tile = gm.stageMap.pixelToTile(492, 334);
					gm.stageMap.terrain[tile[0]][tile[1]] = 4;
					points = new int[][]{{422, 340}, {560, 410}};

					int j;
					for (j = 0; j < gm.soldiers.count; ++j) {
						// The kill rectangle runs from (422,340) to (560,410), so i = 138 and h =
						// 70.
						i = points[1][0] - points[0][0];
						int h = points[1][1] - points[0][1];
						// Every entry in soldiers must be a Soldier, or this cast throws.
						Soldier unit = (Soldier) gm.soldiers.get(j);
						int x = unit.position.x;
						if (Gfx.isInsideRect(x, unit.position.y, points[0][0], points[0][1], i, h)) {
							unit.applyDamage(10000);
						}
					}

					gm.resume();
					gm.battleScreen.setState(10);
					gm.storySequence = null;
					return;
				}
			} else if (GameManager.loadStage() == 5) {
				// effectAnim plays twice before the second effect starts. At its first end step
				// goes from 0 to 1 and the frame rewinds; at its second end lightEffect is loaded
				// and step goes back to 0.
				if (lightEffect == null) {
					effectAnim.draw(g, wavePoints[4][0] - TileMap.viewX, wavePoints[4][1] - TileMap.viewY);
					if (effectAnim.visible) {
						effectAnim.advance();
					}

					if (effectAnim.frame == effectAnim.frameCount - 1) {
						if (step == 0) {
							effectAnim.setFrame(0);
							++step;
							return;
						}

						if (step == 1) {
							FrameData light = SpriteLoader.loadSpriteSet("/Skill_Cheng_Part3.anu", false, this);
							lightEffect = new MovableSprite(light, 0, 0);
							lightEffect.setSequence(0);
							lightEffect.loopTarget = -1;
							step = 0;
							return;
						}
					}
				} else {
					lightEffect.draw(g, wavePoints[4][0] - TileMap.viewX, wavePoints[4][1] - TileMap.viewY);
					lightEffect.draw(g, wavePoints[1][0] - TileMap.viewX, wavePoints[1][1] - TileMap.viewY);
					lightEffect.draw(g, wavePoints[9][0] - TileMap.viewX, wavePoints[9][1] - TileMap.viewY);
					// The three final points are drawn only on the fourth pass, when step is 3.
					if (step == 3) {
						for (i = 0; i < finalPoints.length; ++i) {
							int finalOff1 = finalPoints[i][0] - TileMap.viewX;
							int finalOff2 = finalPoints[i][1] - TileMap.viewY;
							lightEffect.draw(g, finalOff1, finalOff2);
						}
					}

					if (lightEffect.visible) {
						lightEffect.advance();
					}

					// The first three ends, with step 0, 1 and 2, each rewind lightEffect. Only
					// the end with step 3 applies the edits below, so the effect plays four passes
					// in all.
					if (lightEffect.frame == lightEffect.frameCount - 1) {
						if (step < 3) {
							lightEffect.setFrame(0);
							++step;
							return;
						}

						GameManager gm = GameManager.instance;

						int[][] points;
						int w;
						// Reverses setupWaves: every wave tile goes back to terrain 0 with no
						// effect id. The tiles setupWaves set to 4, 0 or 2 get new values of 3 or
						// 4 below.
						for (i = 0; i < wavePoints.length; ++i) {
							tile = gm.stageMap.pixelToTile(wavePoints[i][0], wavePoints[i][1]);
							gm.stageMap.terrain[tile[0]][tile[1]] = 0;
							gm.stageMap.effectIds[tile[0]][tile[1]] = null;
							gm.stageMap.needsRedraw = true;
						}

						points = new int[][]{{548, 277}, {632, 235}, {647, 243}, {563, 285}, {660, 249}};

						for (i = 0; i < points.length; ++i) {
							tile = gm.stageMap.pixelToTile(points[i][0], points[i][1]);
							gm.stageMap.terrain[tile[0]][tile[1]] = 3;
						}

						points = new int[][]{{535, 298}, {661, 236}, {548, 292}};

						for (i = 0; i < points.length; ++i) {
							tile = gm.stageMap.pixelToTile(points[i][0], points[i][1]);
							gm.stageMap.terrain[tile[0]][tile[1]] = 4;
						}

						points = new int[][]{{533, 215}, {633, 292}};

						for (i = 0; i < gm.soldiers.count; ++i) {
							// The rectangle runs from (533,215) to (633,292), so w = 100 and h =
							// 77.
							w = points[1][0] - points[0][0];
							int h = points[1][1] - points[0][1];
							Soldier unit = (Soldier) gm.soldiers.get(i);
							int x = unit.position.x;
							if (Gfx.isInsideRect(x, unit.position.y, points[0][0], points[0][1], w, h)) {
								unit.applyDamage(10000);
							}
						}

						gm.resume();
						gm.battleScreen.setState(10);
						gm.storySequence = null;
					}
				}
			}
		}

	}

	/**
	 * Each lock tile loses its effect id, becomes terrain 4 and is appended to spawnPoints at
	 * spawnCount, so spawnPoints needs two free rows past spawnCount.
	 */
	public static void placeWalls() {
		GameManager gm = GameManager.instance;

		for (int i = 0; i < lockPoints.length; ++i) {
			int[] tile = gm.stageMap.pixelToTile(lockPoints[i][0], lockPoints[i][1]);
			gm.stageMap.effectIds[tile[0]][tile[1]] = null;
			gm.stageMap.needsRedraw = true;
			gm.stageMap.terrain[tile[0]][tile[1]] = 4;
			gm.stageMap.spawnPoints[gm.stageMap.spawnCount][0] = tile[0];
			gm.stageMap.spawnPoints[gm.stageMap.spawnCount][1] = tile[1];
			++gm.stageMap.spawnCount;
		}

	}

	public final void beginPhaseOne() {
		// Byte 1 of save slot 3 is set as soon as the sequence starts, before the animation plays.
		byte[] save = GameManager.loadSlot3();
		save[1] = 1;
		GameManager.saveSlot3(save);
		GameManager gm = GameManager.instance;
		gm.pause();
		int[] tile = gm.stageMap.pixelToTile(startPoints[0][0], startPoints[0][1]);
		gm.stageMap.moveCursorTo(tile[0], tile[1]);
		// The view target sits 88 px left of and 104 px above the spot, the same offset
		// beginPhaseTwo uses.
		gm.stageMap.setViewTarget(startPoints[0][0] - 88, startPoints[0][1] - 104, false);
		// The animation is loaded only once; a repeated call keeps the current animation and its
		// frame.
		if (effectAnim == null) {
			FrameData light = SpriteLoader.loadSpriteSet("/Effect_Light.anu", false, this);
			effectAnim = new MovableSprite(light, 0, 0);
			effectAnim.setSequence(0);
			effectAnim.loopTarget = -1;
		}

	}

	/**
	 * Byte 7 of save slot 3 is set only while Soldier.reachedGoal is false. The six trap tiles
	 * lose their effect ids and get tile 41 and new terrain, and the sequence then ends the same
	 * way paintScene ends it.
	 */
	public static void setupTraps() {
		if (!Soldier.reachedGoal) {
			byte[] save = GameManager.loadSlot3();
			save[7] = 1;
			GameManager.saveSlot3(save);
		}

		GameManager gm = GameManager.instance;

		int[] tile;
		int i;
		for (i = 0; i < trapPoints.length; ++i) {
			tile = gm.stageMap.pixelToTile(trapPoints[i][0], trapPoints[i][1]);
			gm.stageMap.effectIds[tile[0]][tile[1]] = null;
			gm.stageMap.needsRedraw = true;
		}

		for (i = 0; i < trapPoints.length; ++i) {
			tile = gm.stageMap.pixelToTile(trapPoints[i][0], trapPoints[i][1]);
			// The trap points form two rows of three. The last point of each row (i = 2 and 5)
			// gets tile 41 on layer 2, and the others get it on layer 3.
			if (i % 3 == 2) {
				gm.stageMap.tileLayers[tile[0]][tile[1]][2] = 41;
			} else {
				gm.stageMap.tileLayers[tile[0]][tile[1]][3] = 41;
			}
		}

		for (i = 0; i < trapPoints.length; ++i) {
			tile = gm.stageMap.pixelToTile(trapPoints[i][0], trapPoints[i][1]);
			// The first three trap tiles become terrain 4 and the last three become terrain 3.
			if (i < 3) {
				gm.stageMap.terrain[tile[0]][tile[1]] = 4;
			} else {
				gm.stageMap.terrain[tile[0]][tile[1]] = 3;
			}
		}

		tile = gm.stageMap.pixelToTile(297, 207);
		gm.stageMap.terrain[tile[0]][tile[1]] = 3;
		tile = gm.stageMap.pixelToTile(353, 235);
		gm.stageMap.terrain[tile[0]][tile[1]] = 2;
		gm.resume();
		gm.battleScreen.setState(10);
		gm.storySequence = null;
	}

	/**
	 * Sets byte 14 of save slot 3. Then it clears each spawn point whose tile matches an exit
	 * point, lowering spawnCount once per match, and packs the remaining points to the front. It
	 * does not call gm.resume.
	 */
	public static void compactPoints() {
		GameManager gm = GameManager.instance;
		byte[] save = GameManager.loadSlot3();
		save[14] = 1;
		GameManager.saveSlot3(save);
		// saved has four rows and receives a copy of spawnPoints, so spawnPoints may have at most
		// four rows.
		int[][] saved = new int[4][2];

		int i;
		int[] tile;
		int j;
		for (i = 0; i < gm.stageMap.spawnPoints.length; ++i) {
			for (j = 0; j < exitPoints.length; ++j) {
				tile = gm.stageMap.pixelToTile(exitPoints[j][0], exitPoints[j][1]);
				if (tile[0] == gm.stageMap.spawnPoints[i][0] && tile[1] == gm.stageMap.spawnPoints[i][1]) {
					gm.stageMap.spawnPoints[i][0] = 0;
					gm.stageMap.spawnPoints[i][1] = 0;
					--gm.stageMap.spawnCount;
				}
			}
		}

		for (i = 0; i < gm.stageMap.spawnPoints.length; ++i) {
			saved[i][0] = gm.stageMap.spawnPoints[i][0];
			saved[i][1] = gm.stageMap.spawnPoints[i][1];
		}

		for (i = 0; i < gm.stageMap.spawnPoints.length; ++i) {
			gm.stageMap.spawnPoints[i][0] = 0;
			gm.stageMap.spawnPoints[i][1] = 0;
		}

		i = 0;

		// move the remaining points to the front
		for (j = 0; j < saved.length; ++j) {
			// An entry with a zero in either coordinate counts as empty. For example, saved =
			// {(0,0),(5,7),(0,0),(6,8)} packs to {(5,7),(6,8),(0,0),(0,0)}.
			if (saved[j][0] != 0 && saved[j][1] != 0) {
				gm.stageMap.spawnPoints[i][0] = saved[j][0];
				gm.stageMap.spawnPoints[i][1] = saved[j][1];
				++i;
			}
		}

		gm.battleScreen.setState(10);
		gm.storySequence = null;
	}

	/**
	 * Prepares the stage 5 map. Wave tiles alternate between terrain 3 and 4 and each gets a
	 * one-byte effect id of 4, and paintScene reverses these edits once lightEffect has finished.
	 */
	public static void setupWaves() {
		GameManager gm = GameManager.instance;

		int[] tile;
		int i;
		for (i = 0; i < wavePoints.length; ++i) {
			tile = gm.stageMap.pixelToTile(wavePoints[i][0], wavePoints[i][1]);
			// Even indices get terrain 3 and odd indices get terrain 4, so every wave point
			// receives one of the two.
			if (i % 2 == 0) {
				gm.stageMap.terrain[tile[0]][tile[1]] = 3;
			} else if (i % 2 == 1) {
				gm.stageMap.terrain[tile[0]][tile[1]] = 4;
			}

			gm.stageMap.effectIds[tile[0]][tile[1]] = new byte[1];
			gm.stageMap.effectIds[tile[0]][tile[1]][0] = 4;
			gm.stageMap.needsRedraw = true;
		}

		int[][] points = new int[][]{{548, 277}, {632, 235}, {647, 243}};

		for (i = 0; i < points.length; ++i) {
			tile = gm.stageMap.pixelToTile(points[i][0], points[i][1]);
			gm.stageMap.terrain[tile[0]][tile[1]] = 4;
		}

		points = new int[][]{{535, 298}, {563, 285}, {661, 236}, {548, 292}};

		for (i = 0; i < points.length; ++i) {
			tile = gm.stageMap.pixelToTile(points[i][0], points[i][1]);
			gm.stageMap.terrain[tile[0]][tile[1]] = 0;
		}

		tile = gm.stageMap.pixelToTile(660, 249);
		gm.stageMap.terrain[tile[0]][tile[1]] = 2;
	}

	/**
	 * Works like beginPhaseOne for the stage 5 sequence, with the cursor on wavePoints[4] and the
	 * view based on wavePoints[0], but it writes no save flag.
	 */
	public final void beginPhaseTwo() {
		GameManager gm = GameManager.instance;
		gm.pause();
		int[] tile = gm.stageMap.pixelToTile(wavePoints[4][0], wavePoints[4][1]);
		gm.stageMap.moveCursorTo(tile[0], tile[1]);
		gm.stageMap.setViewTarget(wavePoints[0][0] - 88, wavePoints[0][1] - 104, false);
		if (effectAnim == null) {
			FrameData light = SpriteLoader.loadSpriteSet("/Effect_Light.anu", false, this);
			effectAnim = new MovableSprite(light, 0, 0);
			effectAnim.setSequence(0);
			effectAnim.loopTarget = -1;
		}

	}

	// maps an animation file and image index to its image file
	private static String lookupEffectPath(String name, int variant) {
		String path = null;
		// Effect_Light.anu maps to the 300k image for every variant. Skill_Cheng_Part3.anu maps
		// variants 0 and 1, and any other variant or name gives null.
		if (!name.equals("/Effect_Light.anu")) {
			if (!name.equals("/Skill_Cheng_Part3.anu")) {
				return path;
			}

			switch (variant) {
				case 0:
					return "/Effect_FireBall.png";
				case 1:
					path = "/Effect_Skill_300k.png";
					return path;
				default:
					return path;
			}
		} else {
			path = "/Effect_Skill_300k.png";
			return path;
		}
	}

	/**
	 * The path from lookupEffectPath, possibly null, goes straight to SpriteLoader.loadImages.
	 */
	public final Image[] loadImages(String name, int variant, int count) {
		String src;
		return SpriteLoader.loadImages(src = lookupEffectPath(name, variant));
	}

	/**
	 * Uses the same lookup, but SpriteLoader.cropImages cuts the x, y, width, height region from
	 * the image.
	 */
	public final Image[] loadImageGrid(String name, int variant, int x, int y, int width, int height, int count) {
		String src;
		return SpriteLoader.cropImages(src = lookupEffectPath(name, variant), x, y, width, height);
	}
}
