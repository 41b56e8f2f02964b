/*
 * Models one defence tower: its stats come from its type's row of levelData, read at its current
 * level, and its sprite set is cached per type. While placed is true, setTilePosition and
 * isPlaceable position and check it; build then charges costs[0] and adds it to
 * GameManager.towers, startUpgrade charges the next level, paint finishes the upgrade once its
 * duration passes, and demolish refunds half. The acquire methods choose a target or fill
 * targetList, and run moves state from 0 (idle) to 1 (attacking), spawning bullets from
 * ProjectilePool when the attack animation ends. State 2 means upgrading and suspends firing.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Tower extends Sprite implements Callback {

   /**
    * Sprite sets shared by all towers, indexed by tower type, so each type's set is loaded once
    * until unloadImages or release clears it.
    */
   private static FrameData[] imageCache;
   public MovableSprite sprite;

   private static FrameData effectImageCache;
   /**
    * Build effect played over the tower while an upgrade runs; it shares effectImageCache with
    * every other tower.
    */
   private MovableSprite effectSprite;
   private int alphaScale = 0;

   /**
    * Footprint tiles. Index 0 is the anchor tile, and isPlaceable fills the rest, up to the tile
    * count in TowerDefenseData.towerTileCounts.
    */
   public int[] tileXs = new int[4], tileYs = new int[4];
   public int towerType;
   public Soldier target;
   /**
    * Used instead of target by types 1, 4 and 5; collectTargets creates it on first use and
    * refills it, and run fires one bullet per entry.
    */
   private ObjectList targetList;
   private int baseDamage;
   public int damageBonus;
   private int fireInterval;
   private int range;
   public int rangeBonus;
   public int targetStrategy;


   private long lastFireTime;
   /**
    * 0 is idle, 1 is attacking and 2 is upgrading; selectFrame shows state 2 with the idle
    * sequence.
    */
   public int state;
   /**
    * Cost of each of the five levels, copied from the cost columns of this type's row.
    */
   public int[] costs = new int[5];
   /**
    * Raised by run on every call, even while upgrading; it paces the cursor colours, the
    * range-circle blink and the build effect.
    */
   private int frameCounter;
   /**
    * True while the tower is still being positioned; build clears it, and isPlaceable and
    * isOccupied count only towers with placed false.
    */
   public boolean placed;
   /**
    * Starts at -1. build sets it to 0, and each finished upgrade raises it by one.
    */
   public int level = -1;
   private long effectStartTime;
   public boolean active;
   public boolean locked;
   /**
    * Holds -1 when no buff is pending, otherwise the index into buffs (0 fire rate, 1 damage, 2
    * range) that the next read of that buff resets to 0 before setting this back to -1.
    */
   private int buffTimer = -1;

   private int[] buffs;

   /**
    * Static, so once any tower starts the phase-two story on stage 5, no other tower starts it
    * again until this is reset.
    */
   public static boolean bonusAwarded;

   public static final byte[] unlockedTowerByStage = {(byte) 255, (byte) 4, (byte) 255, (byte) 6, (byte) 255, (byte) 255};
   /**
    * Column offsets into a levelData row. Each stat has five columns, one per level, so level L
    * reads offset + L. Duration has four columns, 31..34, one per upgrade. Mode damage is indexed
    * by soldier mode.
    */
   public static int dataOffsetInterval = 1;
   public static int dataOffsetDamage = 6;
   public static int dataOffsetRange = 11;
   public static int dataOffsetBulletSpeed = 16;
   public static int dataOffsetSplash = 21;
   public static int dataOffsetCost = 26;
   private static int dataOffsetDuration = 31;
   public static int dataOffsetModeDamage = 35;
   /**
    * One row per tower type, loaded by the first constructor and shared; release clears it so the
    * next constructor reloads it.
    */
   public static int[][] levelData;

   public Tower(Rect owner, int towerType) {
      super(owner);

      // Initialize image cache if needed
      if (imageCache == null) {
         // Ten slots, indexed by tower type in loadLevel and unloadImages.
         imageCache = new FrameData[10];
      }

      if (levelData == null) {
         levelData = Gfx.readIntGrid(GameManager.getInstance(), "/0.tower", 4);
      }

      // Initialize cache if needed
      if (imageCache == null) {
         imageCache = new FrameData[levelData.length];
      }

      // Passes the tower type, which loadLevel uses to pick the sprite file and cache slot.
      loadLevel(towerType);

      this.towerType = towerType;
      // A type with no row in levelData keeps zero damage, interval, range and costs.
      if (towerType < levelData.length) {
         this.baseDamage = levelData[towerType][dataOffsetDamage];
         this.fireInterval = levelData[towerType][dataOffsetInterval];
         this.range = levelData[towerType][dataOffsetRange];
         for (int i = 0; i < costs.length; i++) {
            this.costs[i] = levelData[towerType][dataOffsetCost + i];
         }
      }
      // Starting the clock here makes the first shot wait a full fireInterval.
      this.lastFireTime = System.currentTimeMillis();

      // The anchor tile comes from the pixel position set by the superclass constructor.
      int[] t = GameManager.getInstance().stageMap.pixelToTile(position.x, position.y);
      this.tileXs[0] = t[0];
      this.tileYs[0] = t[1];

      // Percent bonuses: index 0 shortens the fire interval, 1 raises damage, 2 raises range.
      this.buffs = new int[3];
   }

   public final void unloadImages() {
      // Only the cache slot is cleared; the next loadLevel for this type reloads the set from its
      // resource.
      imageCache[towerType] = null;
      System.gc();
   }

   public final void setTilePosition(int tileX, int tileY) {
      tileXs[0] = tileX;
      tileYs[0] = tileY;
      GameManager instance = GameManager.instance;
      int[] xyPos = instance.stageMap.tileToPixel(tileX, tileY);
      setX(xyPos[0]);
      int heightOffset = 0;
      // A four-tile tower's extra tiles lie above the anchor, so its sprite is raised by one tile
      // height; with tileHeight 16 it is drawn 16 pixels higher.
      if (TowerDefenseData.towerTileCounts[this.towerType] == 4) {
         heightOffset = -instance.stageMap.tileHeight;
      }

      setY(xyPos[1] + heightOffset);
   }

   public final void resetAlphaScale(int n) {
      this.alphaScale = 0;
   }

   /**
    * Draws at the given screen coordinates and steps the animation on every call.
    */
   public final void paint(Graphics graphics, int n, int n2) {
      this.sprite.draw(graphics, n, n2);
      this.sprite.advance();
   }

   /**
    * While placed is true, a cursor is drawn on each footprint tile: a red cross if the spot is
    * not placeable, otherwise an animated diamond. The sprite is drawn unless marked for removal.
    * An upgrade in progress plays its effect and finishes here.
    */
   public final void paint(final Graphics g) {
      if (placed) {

         final boolean b = isPlaceable();
         final GameManager gameManagerInstance = GameManager.getInstance();

         // Four colours that the diamond cursor cycles through.
         final int[] array = {2325229, 8102655, 13294335, 16777215};
         // The loop index is the footprint tile number: 1 lies one row up and half a tile left, 2
         // one row up and half a tile right, 3 two rows up; 0 is the anchor itself.
         for (int towerType = 0; towerType < TowerDefenseData.towerTileCounts[this.towerType]; ++towerType) {
            int[] array3 = gameManagerInstance.stageMap.tileToPixel(this.tileXs[0], this.tileYs[0]);
            if (towerType == 1) {
               int n2;
               array3[1] = (n2 = array3[1]) - gameManagerInstance.stageMap.tileHeight;
               int n3;
               array3[0] = (n3 = array3[0]) - gameManagerInstance.stageMap.halfTileWidth;
            } else if (towerType == 2) {
               int n4;
               array3[1] = (n4 = array3[1]) - gameManagerInstance.stageMap.tileHeight;
               final int n5 = 0;
               int n6;
               array3[n5] = (n6 = array3[n5]) + gameManagerInstance.stageMap.halfTileWidth;
            } else if (towerType == 3) {
               int n7;
               array3[1] = (n7 = array3[1]) - (gameManagerInstance.stageMap.tileHeight << 1);
            }
            // Converts to screen coordinates, then lifts the cursor by the map's cursor stack
            // height times the step height.
            array3[0] -= TileMap.viewX;
            array3[1] -= TileMap.viewY;
            final int n8 = 1;
            final int cursorStackHeight;
            array3[n8] -= (cursorStackHeight = gameManagerInstance.stageMap.getCursorStackHeight()) * gameManagerInstance.stageMap.getStepHeight();
            if (!b) {
               g.setColor(16711680);
               // Two crossing lines drawn three times, one pixel lower each time, give a thick red
               // X 14 pixels wide.
               for (int n9 = 0; n9 < 3; ++n9) {
                  g.drawLine(array3[0] - 7, array3[1] + 3 + n9, array3[0] + 7, array3[1] - 3 + n9);
                  g.drawLine(array3[0] - 7, array3[1] - 3 + n9, array3[0] + 7, array3[1] + 3 + n9);
               }
            } else {
               g.setColor(array[array.length / 2]);
               g.drawLine(array3[0] - 14, array3[1], array3[0] + 14, array3[1]);
               // Eight passes draw lines from points along the horizontal axis to points on the
               // vertical one, filling a diamond 28 by 14; the colour index (frameCounter / 4 +
               // n10 / 2) % 4 shifts every fourth frame, e.g. frameCounter 8 and n10 3 give (2 +
               // 1) % 4 = 3, so the bands appear to move.
               for (int n10 = 0; n10 < array.length << 1; ++n10) {
                  g.setColor(array[(frameCounter / 4 + n10 / 2) % array.length]);
                  g.drawLine(array3[0] - 14 + (n10 << 1), array3[1], array3[0], array3[1] - 7 + n10);
                  g.drawLine(array3[0] - 14 + (n10 << 1), array3[1], array3[0], array3[1] + 7 - n10);
                  g.drawLine(array3[0] + 14 - (n10 << 1), array3[1], array3[0], array3[1] - 7 + n10);
                  g.drawLine(array3[0] + 14 - (n10 << 1), array3[1], array3[0], array3[1] + 7 - n10);
               }
            }
         }
      }
      // demolish sets markedForRemoval, so a removed tower stops drawing.
      if (!markedForRemoval) {
         final GameManager gameManagerInstance2 = GameManager.getInstance();
         final int[] pixelToTile = gameManagerInstance2.stageMap.pixelToTile(this.position.x, this.position.y);
         final int stackHeight = gameManagerInstance2.stageMap.getStackHeight(pixelToTile[0], pixelToTile[1]);
         final int n11;
         final int n12 = (n11 = this.position.x) - TileMap.viewX;
         // Raised by the stack height of its tile so the tower sits on top of stacked terrain.
         final int n13 = this.position.y - TileMap.viewY - stackHeight * gameManagerInstance2.stageMap.getStepHeight();
         this.sprite.drawAt(g, n12, n13, this.alphaScale);
         // The effect and upgrade completion are handled only while the tower overlaps the 176 by
         // 208 screen area.
         if (n12 + this.position.width > 0 && n12 <= 176 && n13 + this.position.height > 0 && n13 <= 208) {
            // A non-zero start time, set by startUpgrade, marks an upgrade in progress.
            if (this.effectStartTime > 0L) {
               final GameManager gameManagerInstance3;
               final int[] pixelToTile2 = (gameManagerInstance3 = GameManager.getInstance()).stageMap.pixelToTile(this.position.x, this.position.y);
               final int stackHeight2 = gameManagerInstance3.stageMap.getStackHeight(pixelToTile2[0], pixelToTile2[1]);
               final int n14 = this.position.x - TileMap.viewX;
               final int n15 = this.position.y - TileMap.viewY - stackHeight2 * gameManagerInstance3.stageMap.getStepHeight();
               this.effectSprite.draw(g, n14, n15);
               // The effect animates at a third of the frame rate.
               if (this.frameCounter % 3 == 0) {
                  this.effectSprite.advance();
               }
               // The duration column for the current level gives whole seconds: at level 0 column
               // 31 is read, and a value of 5 ends the upgrade after 5000 ms.
               if (System.currentTimeMillis() - this.effectStartTime >= 1000 * levelData[this.towerType][dataOffsetDuration + this.level]) {
                  // Level is raised first so the stat columns are read for the new level.
                  ++this.level;
                  this.baseDamage = levelData[this.towerType][dataOffsetDamage + this.level];
                  this.fireInterval = levelData[this.towerType][dataOffsetInterval + this.level];
                  this.range = levelData[this.towerType][dataOffsetRange + this.level];
                  this.state = 0;
                  this.selectFrame(this.state, this.facing);
                  final GameManager instance = GameManager.instance;
                  // On stage 0, the first time a type 1 tower reaches level 2 while slot3 entry 1
                  // is not 1, the phase-one story starts at the cursor tile.
                  if (GameManager.loadStage() == 0 && this.towerType == 1 && this.level == 2 && GameManager.loadSlot3()[1] != 1) {
                     GameManager.instance.battleScreen.pendingTarget = GameManager.instance.stageMap.getCursorTile();
                     GameManager.instance.storySequence = new StorySequence();
                     GameManager.instance.storySequence.beginPhaseOne();
                  }
                  // Moves the tutorial from its upgrade step to the next one.
                  if (instance.tutorial != null) {
                     if (instance.tutorial.stage == 11) {
                        instance.battleScreen.setState(13);
                        instance.tutorial.setStage(12);
                     }
                  }
                  // The labelled block lets the first phase-two trigger skip the remaining checks.
                  Label_1057:
                  {
                     // On stage 3 a type 4 tower reaching level 4 shows battle screen state 18
                     // once; saving entry 10 of slot3 as 1 keeps it from repeating.
                     if (GameManager.loadStage() == 3 && this.towerType == 4 && this.level == 4 && GameManager.loadSlot3()[10] != 1) {
                        byte[] slot3;
                        (slot3 = GameManager.loadSlot3())[10] = 1;
                        GameManager.saveSlot3(slot3);
                        instance.battleScreen.setState(18);
                     } else if (GameManager.loadStage() == 5) {
                        // On stage 5 the phase-two story starts when a type 4 and a type 1 tower
                        // have both reached level 4, whichever finishes second.
                        if (this.towerType == 4 && this.level == 4) {
                           for (int n16 = 0; n16 < instance.towers.count; ++n16) {
                              final Tower tower = (Tower) instance.towers.get(n16);
                              if (!bonusAwarded && tower.towerType == 1 && tower.level == 4) {
                                 GameManager.instance.battleScreen.pendingTarget = GameManager.instance.stageMap.getCursorTile();
                                 GameManager.instance.storySequence = new StorySequence();
                                 GameManager.instance.storySequence.beginPhaseTwo();
                                 bonusAwarded = true;
                                 break Label_1057;
                              }
                           }
                        }
                        if (this.towerType == 1 && this.level == 4) {
                           for (int n17 = 0; n17 < instance.towers.count; ++n17) {
                              final Tower tower2 = (Tower) instance.towers.get(n17);
                              if (!bonusAwarded && tower2.towerType == 4 && tower2.level == 4) {
                                 GameManager.instance.battleScreen.pendingTarget = GameManager.instance.stageMap.getCursorTile();
                                 GameManager.instance.storySequence = new StorySequence();
                                 GameManager.instance.storySequence.beginPhaseTwo();
                                 bonusAwarded = true;
                              }
                           }
                        }
                     }
                  }
                  // Clearing the start time ends the upgrade, so this block runs once per upgrade.
                  this.effectStartTime = 0L;
               }
            }
         }
      }
   }

   /**
    * Returns true only if every footprint tile has terrain 1, holds no built tower, has no built
    * tower of a type other than 0 on any of the three tiles that reach it from below, and shares
    * the anchor's stack height. As a side effect it writes each checked tile into tileXs and
    * tileYs, stopping at the first failing tile.
    */
   public final boolean isPlaceable() {
      final GameManager gameManagerInstance;
      final int stackHeight = (gameManagerInstance = GameManager.instance).stageMap.getStackHeight(this.tileXs[0], this.tileYs[0]);
      for (int towerType = 0; towerType < TowerDefenseData.towerTileCounts[this.towerType]; ++towerType) {
         int[] array = gameManagerInstance.stageMap.tileToPixel(this.tileXs[0], this.tileYs[0]);
         if (towerType == 1) {
            int n3;
            array[1] = (n3 = array[1]) - gameManagerInstance.stageMap.tileHeight;
            int n4;
            array[0] = (n4 = array[0]) - gameManagerInstance.stageMap.halfTileWidth;
         } else if (towerType == 2) {
            int n5;
            array[1] = (n5 = array[1]) - gameManagerInstance.stageMap.tileHeight;
            final int n6 = 0;
            int n7;
            array[n6] = (n7 = array[n6]) + gameManagerInstance.stageMap.halfTileWidth;
         } else if (towerType == 3) {
            int n8;
            array[1] = (n8 = array[1]) - (gameManagerInstance.stageMap.tileHeight << 1);
         }
         // Converts the offset pixel back to a tile and records it as this footprint entry.
         final int[] pixelToTile = gameManagerInstance.stageMap.pixelToTile(array[0], array[1]);
         this.tileXs[towerType] = pixelToTile[0];
         this.tileYs[towerType] = pixelToTile[1];
         final TileMap map = GameManager.getInstance().stageMap;
         boolean free = false;
         if (map.getTerrain(pixelToTile[0], pixelToTile[1]) == 1) {
            // Another tower already stands on this tile
            boolean taken = false;
            final GameManager manager = GameManager.instance;
            search:
            for (int i = 0; i < manager.towers.count; ++i) {
               final Tower tower = (Tower) manager.towers.get(i);
               for (int j = 0; j < tower.tileYs.length; ++j) {
                  // Only built towers count; the tower being placed has placed true and so never
                  // blocks itself.
                  if (pixelToTile[0] == tower.tileXs[j] && pixelToTile[1] == tower.tileYs[j] && !tower.placed) {
                     taken = true;
                     break search;
                  }
               }
            }
            // Towers standing on the tiles just below this one
            final int[] snapped = map.tileToPixel(pixelToTile[0], pixelToTile[1]);
            int[] below;
            // These are the tiles down-left, down-right and two rows down, the anchors whose
            // footprint offsets would reach this tile.
            final boolean blocked = isOccupied((below = map.pixelToTile(snapped[0] - map.halfTileWidth, snapped[1] + map.tileHeight))[0], below[1])
                  || isOccupied((below = map.pixelToTile(snapped[0] + map.halfTileWidth, snapped[1] + map.tileHeight))[0], below[1])
                  || isOccupied((below = map.pixelToTile(snapped[0], snapped[1] + (map.tileHeight << 1)))[0], below[1]);
            free = !taken && !blocked;
         }
         if (!free) {
            return false;
         }
         // Every footprint tile must lie at the anchor's stack height.
         if (stackHeight != gameManagerInstance.stageMap.getStackHeight(pixelToTile[0], pixelToTile[1])) {
            return false;
         }
      }
      return true;
   }

   /**
    * True when a built tower whose type is not 0 lists tile (n, n2) in any of its footprint
    * entries.
    */
   private static boolean isOccupied(final int n, final int n2) {
      GameManager gameManagerInstance;
      for (int i = 0; i < (gameManagerInstance = GameManager.instance).towers.count; ++i) {
         final Tower tower = (Tower) gameManagerInstance.towers.get(i);
         for (int j = 0; j < tower.tileYs.length; ++j) {
            if (n == tower.tileXs[j] && n2 == tower.tileYs[j] && !tower.placed && tower.towerType != 0) {
               return true;
            }
         }
      }
      return false;
   }

   /**
    * Blinks the range ellipse, drawn on 4 of every 12 frames, using the same radius as
    * getDistanceSqInRange.
    */
   public final void drawRangeCircle(final Graphics graphics) {
      if (this.buffTimer == 2 && System.currentTimeMillis() / 1000L >= 0) {
         this.buffs[2] = 0;
         this.buffTimer = -1;
      }
      // Integer percent scaling, first by rangeBonus, then by the range buff: range 40 with
      // rangeBonus 25 gives 50, and buffs[2] of 10 then gives 55.
      final int n2 = this.range + this.range * this.rangeBonus / 100;
      final int n3 = n2 + n2 * this.buffs[2] / 100;
      final int n4 = n3;
      final int n5 = this.position.y - TileMap.viewY - n4 / 2 - GameManager.getInstance().stageMap.getStackHeight(this.tileXs[0], this.tileYs[0]) * GameManager.getInstance().stageMap.getStepHeight();
      graphics.setColor(16711680);
      if (this.frameCounter / 4 % 3 == 0) {
         // The ellipse is 2r wide and r tall, centred on the tower's x and lifted by the tile's
         // stack height.
         graphics.drawArc(this.position.x - TileMap.viewX - n4, n5, n4 << 1, n4, 0, 360);
      }
   }


   /**
    * The argument is a tower type: it loads "/tower_<type>.anu" into the cache and builds a sprite
    * facing direction 2, plus the build-effect sprite. Passing this as the callback routes image
    * names through resolveImageName. Any exception is printed and false is returned.
    */
   private boolean loadLevel(int level) {
      Thread.yield();

      try {
         if (imageCache[level] == null)
            imageCache[level] = SpriteLoader.loadSpriteSet(new StringBuffer()
                    .append("/tower_")
                    .append(level)
                    .append(".anu").toString(), true, this);
         this.sprite = new MovableSprite(imageCache[level], 100, 100);

         facing = 2;
         selectFrame(state, facing);

         this.sprite.loopTarget = 0;

         if (effectImageCache == null) {
            effectImageCache = SpriteLoader.loadSpriteSet("/effect_build.anu", true, this);
         }
         this.effectSprite = new MovableSprite(effectImageCache, 100, 100);
         this.effectSprite.setSequence(0);
         this.effectSprite.loopTarget = 0;

         return true;
      } catch (Exception e) {
         e.printStackTrace();
         return false;
      }
   }

   /**
    * Puts the tower into the entity list at level 0 and deducts costs[0] from
    * GameManager.money.
    */
   public final void build() {
      final GameManager instance = GameManager.getInstance();
      // Clearing placed makes the tower count as built for later placement checks.
      this.placed = false;
      this.alphaScale = 0;
      this.level = 0;
      instance.towers.add(this);
      GameManager.money -= this.costs[0];
   }

   public final void demolish() {
      GameManager.instance.towers.remove(this);
      // Refunds half the cost column of the current level, rounded down: a level 2 cost of 125
      // returns 62.
      GameManager.money += levelData[this.towerType][Tower.dataOffsetCost + this.level] / 2;
      this.markedForRemoval = true;
   }

   /**
    * Charges the next level's cost and starts the build effect; paint completes the upgrade after
    * that level's duration. A call during an upgrade does nothing.
    */
   public final void startUpgrade() {
      if (this.state == 2) {
         return;
      }
      this.effectStartTime = System.currentTimeMillis();
      this.state = 2;
      GameManager.money -= levelData[this.towerType][Tower.dataOffsetCost + this.level + 1];
   }

   public static void release() {
      imageCache = null;
      effectImageCache = null;
      levelData = null;
   }

   /**
    * Runs one tick of the firing cycle; state 2 freezes the sprite and firing, but frameCounter
    * still advances for paint.
    */
   public final void run() {
      ++this.frameCounter;
      if (this.state == 2) {
         return;
      }
      this.sprite.advance();
      // A single-target tower with no live target goes idle; once targetList exists, types 1, 4
      // and 5 keep cycling, and an empty list fires nothing.
      if ((this.target == null || this.target.dead) && this.targetList == null) {
         this.state = 0;
         this.selectFrame(this.state, this.facing);
         return;
      }

      if(buffTimer == 0 && System.currentTimeMillis() / 1000L >= 0){
         buffs[0] = 0;

         buffTimer = -1;
      }

      // Start an attack once the cooldown has elapsed and the idle animation has finished
      if (lastFireTime + fireInterval - fireInterval * buffs[0] / 100 <= System.currentTimeMillis() && this.state == 0 && this.sprite.frame == this.sprite.frameCount - 1) {
         lastFireTime = System.currentTimeMillis();
         state = 1;
         faceTarget();
         sprite.setFrame(0);
      }

      // Bullets spawn when the attack animation reaches its last frame.
      if (this.state == 1 && this.sprite.frame == this.sprite.frameCount - 1) {
         final Tower tower = this;

         // Attack animation finished: spawn the bullets
         final GameManager gameManagerInstance = GameManager.instance;
         tower.state = 0;
         tower.faceTarget();

         // One target
         if (tower.targetList == null) {
            if(tower.buffTimer == 1 && System.currentTimeMillis() / 1000L >= 0){
               tower.buffs[1] = 0;
               tower.buffTimer = -1;
            }

            // Damage scales by damageBonus, then by the damage buff: base 20 with damageBonus 50
            // gives 30, and buffs[1] of 10 then gives 33.
            final int n2 = tower.baseDamage + tower.baseDamage * tower.damageBonus / 100;
            final int n3 = n2 + n2 * tower.buffs[1] / 100;
            final Bullet bullet = ProjectilePool.obtain(tower, tower.target, n3);
            gameManagerInstance.projectiles.add(bullet);
         } else {
            // One bullet per collected soldier, each with the same damage.
            for (int n4 = 0; n4 < tower.targetList.size; ++n4) {
               if(tower.buffTimer == 1 && System.currentTimeMillis() / 1000L >= 0){
                  tower.buffs[1] = 0;
                  tower.buffTimer = -1;
               }

               final int n5 = tower.baseDamage + tower.baseDamage * tower.damageBonus / 100;
               final int n6 = n5 + n5 * tower.buffs[1] / 100;
               final Bullet bullet2 = ProjectilePool.obtain(tower, (Soldier) tower.targetList.get(n4), n6);
               gameManagerInstance.projectiles.add(bullet2);
            }
         }
      }
   }

   /**
    * Returns the weighted squared distance dx*dx + (2*dy)*(2*dy) when the sprite lies in an
    * ellipse with horizontal semi-axis r and vertical semi-axis r/2, otherwise -1. With r 50: dx
    * 30 and dy 20 give 900 + 1600 = 2500, which is in range; dy 21 gives 2664, which is out.
    */
   public final int getDistanceSqInRange(final Sprite sprite) {
      final int abs = Math.abs(this.position.x - sprite.position.x);
      final int abs2 = Math.abs(this.position.y - sprite.position.y);
      if (this.buffTimer == 2 && System.currentTimeMillis() / 1000L >= 0) {
         this.buffs[2] = 0;
         this.buffTimer = -1;
      }

      final int n2 = this.range + this.range * this.rangeBonus / 100;
      final int n3 = n2 + n2 * this.buffs[2] / 100;
      final int n4 = n3;
      // Quick bounding checks before squaring; the ellipse test below decides.
      if (abs > n4 << 1) return -1;
      if (abs2 > n4) return -1;
      final int n5 = abs * abs + (abs2 * 2) * (abs2 * 2);
      if (n4 * n4 < n5) return -1;
      return n5;
   }

   /**
    * Refills targetList with every in-range soldier this type may hit: type 1 takes only visible
    * soldiers, type 4 only hidden ones, type 5 visible ones except soldierType 2, and other types
    * take all.
    */
   private void collectTargets() {
      if (this.targetList == null) {
         this.targetList = new ObjectList();
      }
      // Clear the list before collecting targets
      final ObjectList list = this.targetList;
      for (int i = 0; i < list.size; i++) {
         // Nulling the old entries drops references to soldiers that may have died.
         list.items[i] = null;
      }
      list.size = 0;

      final GameManager gameManagerInstance = GameManager.instance;
      // Every entry in soldiers is cast to Soldier.
      for (int i = 0; i < gameManagerInstance.soldiers.count; i++) {
         Soldier soldier = (Soldier) gameManagerInstance.soldiers.get(i);
         int distanceSqInRange = -1;

         if (this.towerType == 1) {
            if (soldier.spriteHidden) {
               continue;
            }
         } else {
            if (this.towerType == 4) {
               if (!soldier.spriteHidden) {
                  continue;
               }

            } else if (this.towerType == 5) {
               if (soldier.spriteHidden) {
                  continue;
               }

               if (soldier.soldierType == 2) {
                  continue;
               }
            }
         }

         distanceSqInRange = this.getDistanceSqInRange(soldier);

         if (distanceSqInRange > -1) {
            this.targetList.add(soldier);
         }
      }
   }

   /**
    * Types 1, 4 and 5 collect a list instead. Others keep a live target that stays in range;
    * otherwise they pick the visible soldier with the smallest weighted distance whose mode has
    * non-zero damage in levelData, with ties going to the earlier soldier. The target becomes null
    * if none qualifies.
    */
   public final void acquireNearestTarget() {
      if (this.towerType == 1 || this.towerType == 4 || this.towerType == 5) {
         this.collectTargets();
         return;
      }
      final GameManager gameManagerInstance = GameManager.getInstance();

      // Check if tower target is okay and if it should be active
      if (this.target != null && this.getDistanceSqInRange(this.target) == -1) {
         this.target = null;
      }
      if (this.target != null && !this.target.dead) {
         return;
      }

      int distanceSqInRange = Integer.MAX_VALUE;
      Soldier target = null;

      // Select nearest target
      for (int i = 0; i < gameManagerInstance.soldiers.count; i++) {
         final Soldier soldier = (Soldier) gameManagerInstance.soldiers.get(i);

         // Target must be attackable by this tower, visible and reachable
         if (levelData[this.towerType][dataOffsetModeDamage + soldier.mode] != 0 && !soldier.spriteHidden) {
            final int distanceSqInRange2;
            if ((distanceSqInRange2 = this.getDistanceSqInRange(soldier)) > -1) {
               if (distanceSqInRange2 < distanceSqInRange) {
                  distanceSqInRange = distanceSqInRange2;
                  target = soldier;
               }
            }
         }
      }
      this.target = target;
      faceTarget();
   }

   /**
    * Like acquireNearestTarget but picks the visible in-range soldier with the highest health,
    * without the mode-damage check; health must exceed 0, and ties keep the earlier soldier.
    */
   public final void acquireStrongestTarget() {
      if (this.towerType == 1 || this.towerType == 4 || this.towerType == 5) {
         this.collectTargets();
         return;
      }
      final GameManager gameManagerInstance = GameManager.getInstance();

      // Check if tower target is okay and if it should be active
      if (this.target != null && this.getDistanceSqInRange(this.target) == -1) {
         this.target = null;
      }
      if (this.target != null && !this.target.dead) {
         return;
      }

      Soldier target = null;
      int health = 0;
      int distanceSqInRange = 0;

      // Select strongest target
      for (int i = 0; i < gameManagerInstance.soldiers.count; i++) {
         final Soldier soldier;
         if (!(soldier = (Soldier) gameManagerInstance.soldiers.get(i)).spriteHidden && (distanceSqInRange = this.getDistanceSqInRange(soldier)) > -1 && soldier.health > health) {
            health = soldier.health;
            target = soldier;
         }
      }
      this.target = target;
      faceTarget();
   }

   /**
    * Picks the visible in-range soldier with the lowest health; ties keep the earlier soldier.
    */
   public final void acquireWeakestTarget() {
      if (this.towerType == 1 || this.towerType == 4 || this.towerType == 5) {
         this.collectTargets();
         return;
      }
      final GameManager gameManagerInstance = GameManager.getInstance();

      // Check if tower target is okay and if it should be active
      if (this.target != null && this.getDistanceSqInRange(this.target) == -1) {
         this.target = null;
      }
      if (this.target != null && !this.target.dead) {
         return;
      }

      Soldier target = null;
      int health = Integer.MAX_VALUE;
      int distanceSqInRange = 0;

      // Select weakest target
      for (int i = 0; i < gameManagerInstance.soldiers.count; i++) {
         final Soldier soldier;
         if (!(soldier = (Soldier) gameManagerInstance.soldiers.get(i)).spriteHidden && (distanceSqInRange = this.getDistanceSqInRange(soldier)) > -1 && soldier.health < health) {
            health = soldier.health;
            target = soldier;
         }
      }
      this.target = target;
      faceTarget();
   }

   public final int getPositionX() {
      return this.position.x;
   }

   /**
    * Bullets start 20 pixels up for type 0, 30 up for type 2, and at the tower's y for every other
    * type.
    */
   public final int getBulletStartY() {
      int n;
      switch (this.towerType) {
         case 0:
            n = this.position.y - 20;
            break;
         case 2:
            n = this.position.y - 30;
            break;
         default:
            n = this.position.y;
            break;
      }
      return n;
   }

   /**
    * Maps a sprite file and image index n to its image resource. For tower_3 and tower_0, index 1
    * names an effect image. Other files have the extension stripped and ".png" appended only for
    * index 0, so "/tower_1.anu" with 0 gives "/tower_1.png" and with 1 gives "/tower_1". Tower_3
    * or tower_0 with any other index yields null.
    */
   private static String resolveImageName(final String s, final int n) {
      String substring = null;
      if (s.equals("/effect_build.anu")) {
         substring = "/effect_build.png";
      } else if (s.equals("/tower_3.anu")) {
         switch (n) {
            case 0:
               substring = "/tower_3.png";
               break;
            case 1:
               substring = "/Effect_Skill_300k.png";
               break;
         }
      } else if (s.equals("/tower_4.anu")) {
         substring = "/tower_4.png";
      } else if (s.equals("/tower_5.anu")) {
         substring = "/tower_5.png";
      } else if (s.equals("/tower_0.anu")) {
         switch (n) {
            case 0:
               substring = "/tower_0.png";
               break;
            case 1:
               substring = "/Effect_newskill1.png";
               break;
         }
      } else {
         substring = s.substring(0, s.indexOf("."));
         switch (n) {
            case 0:
               substring = new StringBuffer().append(substring).append(".png").toString();
               break;
         }
      }
      return substring;
   }

   /**
    * Callback used by SpriteLoader: resolves the name for image index n and loads it; n2 is not
    * used.
    */
   public final Image[] loadImages(String str, final int n, final int n2) {
      str = resolveImageName(str, n);
      return SpriteLoader.loadImages(str);
   }

   /**
    * Resolves the name for image index n, then crops from it using the next four arguments; n5 and
    * n6 are not used.
    */
   public final Image[] loadImageGrid(String str, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
      str = resolveImageName(str, n);
      return SpriteLoader.cropImages(str, n2, n3, n4, n5);
   }

   private void faceTarget() {
      if (this.target == null) {
         return;
      }

      // A sprite with only six sequences has a single facing
      int numDirections;
      // Six to eleven sequences count as a single facing, so only the state changes the frame.
      if ((numDirections = this.sprite.getSequenceCount() / 6) == 1) {
         selectFrame(state, facing);
         return;
      }

      // Pick the facing from where the target lies
      if (this.position.x < this.target.position.x && this.position.y > this.target.position.y) {
         facing = 0;
         selectFrame(state, facing);
         return;
      }
      if (this.position.x < this.target.position.x && this.position.y < this.target.position.y) {
         facing = 1;
         selectFrame(state, facing);
         return;
      }
      if (this.position.x > this.target.position.x && this.position.y < this.target.position.y) {
         facing = 2;
         selectFrame(state, facing);
         return;
      }
      if (this.position.x > this.target.position.x && this.position.y > this.target.position.y) {
         facing = 3;
      }
      selectFrame(state, facing);
   }

   /**
    * Picks the animation sequence: sprites with six or fewer sequences use the state alone,
    * otherwise each facing holds two, giving facing * 2 + state, so facing 3 while attacking is
    * sequence 7. Calling setSequence only on a change keeps the running animation from restarting.
    */
   private void selectFrame(int n, final int n2) {
      if (n == 2) {
         n = 0;
      }
      int sequence;
      if (this.sprite.getSequenceCount() <= 6) {
         sequence = n;
      } else {
         sequence = (n2 << 1) + n;
      }
      if (sequence != this.sprite.sequence) {
         this.sprite.setSequence(sequence);
      }
   }
}
