/*
 * Moves a tower's projectile toward one soldier on each tick, plays its impact animation and then
 * applies the hit. run advances the state and paint draws it, and both choose their behaviour by
 * the firing tower's towerType. Tower.levelData supplies the speed, the per-mode damage
 * percentages and the splash radius, indexed by tower type and level. Frame sets are loaded once
 * per tower type into a static cache that all bullets share and that release drops. Some types
 * close in step by step and others jump onto the target; the hit lands when the impact sequence
 * reaches its last frame.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Projectile fired by a tower at one soldier. Once super.markedForRemoval is set, run and paint
 * do nothing, so that flag ends the bullet.
 */
public final class Bullet extends Sprite implements Callback
{
    /**
     * Soldier being chased; the homing types replace it with the tower's current target when it
     * dies.
     */
    public Soldier target;
    public Tower tower;
    /**
     * Frame sets indexed by tower type and shared by every bullet; release sets the array to null
     * and init rebuilds it.
     */
    private static FrameData[] bulletCache = new FrameData[10];
    /**
     * Per-bullet animation over the cached frames; on a fresh bullet it stays null if loading the
     * frames threw.
     */
    private MovableSprite sprite;
    /**
     * False while flying; once true, run waits for the last frame of the impact animation before
     * dealing damage.
     */
    private boolean arrived;
    /**
     * Pixels per tick on the y axis; x steps and x snapping use twice this value.
     */
    private int speed;
    private int damage;
    /**
     * Step direction on each axis, -1, 0 or 1, chosen by computeDirection.
     */
    private int dirX;
    private int dirY;
    /**
     * Arc midpoint for type 2, set on its first in-flight paint; (0, 0) counts as not yet
     * computed.
     */
    private int startX;
    private int startY;

    public Bullet(final Tower tower, final Soldier target, final int damage) {
        this.init(tower, target, damage);
    }

    /**
     * Resets the removal flag, target, tower, damage and arrival state, reads the speed for the
     * tower's type and level, places the bullet at the tower's bullet start point and loads the
     * frames.
     */
    public final void init(final Tower tower, final Soldier target, final int damage) {
        super.markedForRemoval = false;
        this.target = target;
        this.tower = tower;
        this.damage = damage;
        this.arrived = false;
        // release may have cleared the cache, so it is recreated with one slot per levelData row
        // before loadSprite indexes it.
        if (Bullet.bulletCache == null) {
            Bullet.bulletCache = new FrameData[Tower.levelData.length];
        }
        // The row is the tower type; the column is the bullet-speed block offset by the tower
        // level.
        this.speed = Tower.levelData[tower.towerType][Tower.dataOffsetBulletSpeed + this.tower.level];
        this.setX(this.tower.getPositionX());
        this.setY(this.tower.getBulletStartY());
        final TileMap stageMap = GameManager.getInstance().stageMap;
        stageMap.pixelToTile(this.position.x, this.position.y);
        this.loadSprite(tower.towerType);
    }

    /**
     * Loads the frame set for tower type n on first use and passes this bullet as the Callback,
     * whose loadImages and loadImageGrid pick the files through bulletImageName. If loading throws
     * it returns false and leaves sprite unassigned.
     */
    private boolean loadSprite(final int n) {
        Thread.yield();
        if (Bullet.bulletCache[n] == null) {
            try {
                Bullet.bulletCache[n] = SpriteLoader.loadSpriteSet("/bullet_" + n + ".anu", true, this);
            }
            catch (Exception ex) {
                ex.printStackTrace();
                return false;
            }
        }
        (this.sprite = new MovableSprite(Bullet.bulletCache[n], 100, 100)).setSequence(this.tower.level / 2 << 1);
        this.sprite.loopTarget = 0;
        return true;
    }

    /**
     * Drops all cached frame sets; the next init allocates a new cache and the frames are loaded
     * again on demand.
     */
    public static void release() {
        Bullet.bulletCache = null;
    }

    /**
     * In flight only type 2 draws, lifted into an arc. After arrival types 0, 2, 5 and 6 draw at
     * the impact point raised by an elevation or tile height, type 3 draws over the target, and
     * every other type draws nothing.
     */
    @Override
    public final void paint(final Graphics graphics) {
        if (super.markedForRemoval) {
            return;
        }
        if (!this.arrived) {
            // Screen coordinates are the world position minus the map view origin.
            final int n = -TileMap.viewX + this.position.x;
            final int n2 = -TileMap.viewY + this.position.y;
            switch (this.tower.towerType) {
                case 0: {
                    break;
                }
                case 2: {
                    // the flight arcs upward towards the midpoint between bullet and target
                    if (this.startX == 0 && this.startY == 0) {
                        this.startX = this.position.x + (this.target.position.x - this.position.x) / 2;
                        this.startY = this.position.y + (this.target.position.y - this.position.y) / 2;
                    }
                    // The lift peaks at 20 px at the midpoint and drops 1 px for every 10 px away
                    // from it; a bullet 100 px from the midpoint gets 20 - 10 = 10.
                    int n3 = 20 - Math.abs(this.startX - this.position.x) / 10;
                    // Against a target in mode 2 the lift is the target's elevation instead.
                    if (this.target.mode == 2) {
                        n3 = this.target.position.elevation;
                    }
                    if (this.sprite != null) {
                        this.sprite.draw(graphics, n, n2 - n3);
                        break;
                    }
                    break;
                }
            }
            return;
        }
        final GameManager instance = GameManager.getInstance();
        switch (this.tower.towerType) {
            default: {
                return;
            }
            case 0:
            case 2:
            case 5:
            case 6: {
                int height = 0;
                // Impact height is the target's elevation in mode 2; otherwise it is the stack
                // height of the tile under the bullet times the map's step height.
                if (this.target.mode == 2) {
                    height = this.target.position.elevation;
                }
                else {
                    final int[] pixelToTile = instance.stageMap.pixelToTile(this.position.x, this.position.y);
                    height = instance.stageMap.getStackHeight(pixelToTile[0], pixelToTile[1]) * instance.stageMap.getStepHeight();
                }
                // After drawing, control falls through into case 1 and returns.
                this.sprite.draw(graphics, -TileMap.viewX + this.position.x, -TileMap.viewY + this.position.y - height);
            }
            case 1: {
                return;
            }
            case 3: {
                // Type 3 hides the target while its impact animation shows frame 3 and keeps the
                // effect on the target's current position; run shows the target again at the last
                // frame.
                if (this.sprite.frame == 3) {
                    this.target.visible = false;
                }
                this.setX(this.target.position.x);
                this.setY(this.target.position.y);
                this.sprite.draw(graphics, -TileMap.viewX + this.position.x, -TileMap.viewY + this.position.y);
                return;
            }
        }
    }

    /**
     * Picks a step on each axis toward the target, with a dead zone so that a bullet within one
     * step stops on that axis. On x the zone is 2 * speed when the bullet is right of the target
     * and speed when it is left; on y it is speed both ways. With speed 3 and target x 100, x 110
     * gives -1, x 104 gives 0 and x 96 gives 1.
     */
    private void computeDirection() {
        if (this.position.x > this.target.position.x + (this.speed << 1)) {
            this.dirX = -1;
        }
        else if (this.position.x < this.target.position.x - this.speed) {
            this.dirX = 1;
        }
        else {
            this.dirX = 0;
        }
        if (this.position.y > this.target.position.y + this.speed) {
            this.dirY = -1;
        }
        else if (this.position.y < this.target.position.y - this.speed) {
            this.dirY = 1;
        }
        else {
            this.dirY = 0;
        }
    }

    /**
     * Advances one tick. While flying it moves the bullet or jumps it onto the target and marks
     * arrival when the two positions match. After arrival it advances the impact animation, and at
     * the last frame it ends freeze or slow effects, deals damage and, for most types, removes the
     * bullet.
     */
    public final void run() {
        if (super.markedForRemoval) {
            return;
        }
        if (this.arrived) {
            // Nothing happens until the impact sequence reaches its last frame; until then the
            // frame is advanced at the end of this branch.
            if (this.sprite.frame == -1 + this.sprite.frameCount) {
                // Type 3 ends its freeze, so the target is shown again and unfrozen.
                if (this.tower.towerType == 3) {
                    this.target.visible = true;
                    this.target.frozen = false;
                }
                else if (this.tower.towerType == 4) {
                    // An out-of-range or removed tower ends a type 4 bullet with the target
                    // hidden.
                    if (this.tower.getDistanceSqInRange(this.target) <= -1 || this.tower.markedForRemoval) {
                        this.target.spriteHidden = true;
                        super.markedForRemoval = true;
                        return;
                    }
                }
                else if (this.tower.towerType == 1 && (this.tower.getDistanceSqInRange(this.target) <= -1 || this.tower.markedForRemoval)) {
                    this.target.moveSpeed = StageSpawner.stageData[this.target.stepIndex][5];
                    super.markedForRemoval = true;
                    return;
                }
                final int towerType = this.tower.towerType;
                final GameManager instance = GameManager.instance;
                // Applies the per-mode damage percentage: damage 40 with a factor of 150 gives 60.
                int n = this.damage * Tower.levelData[this.tower.towerType][Tower.dataOffsetModeDamage + this.target.mode] / 100;
                if (this.tower.towerType == 5 && this.tower.level >= 2) {
                    // Type 5 at level 2 or more halves the base first: 40 * 50 / 100 = 20, then 20
                    // * 150 / 100 = 30.
                    n = this.damage * 50 / 100 * Tower.levelData[this.tower.towerType][Tower.dataOffsetModeDamage + this.target.mode] / 100;
                }
                // Splash radius for this type and level; 0 means only the target is hit.
                final int n2 = Tower.levelData[this.tower.towerType][Tower.dataOffsetSplash + this.tower.level];
                if (n2 != 0) {
                    // splash damage to every soldier within the radius
                    for (int i = 0; i < instance.soldiers.count; ++i) {
                        final Soldier soldier = (Soldier)instance.soldiers.get(i);
                        // Comparing squared distances avoids a square root: with radius 30, a
                        // soldier 18 px across and 24 px down gives 324 + 576 = 900 and is hit.
                        if (n2 * n2 >= (soldier.position.x - this.position.x) * (soldier.position.x - this.position.x) + (soldier.position.y - this.position.y) * (soldier.position.y - this.position.y)) {
                            soldier.applyDamage(n);
                        }
                    }
                }
                else {
                    this.target.applyDamage(n);
                    if (this.tower.towerType == 5 && this.tower.level >= 2) {
                        // Type 5 at level 2 or more also sets the target's damaging flag, with
                        // damageTotal at half the base damage.
                        this.target.damaging = true;
                        this.target.damageTotal = this.damage * 50 / 100;
                    }
                }
                switch (towerType) {
                    case 1:
                        // Type 1 slows the target to half its stage base speed; the out-of-range
                        // branch above restores the full speed.
                        this.target.moveSpeed = StageSpawner.stageData[this.target.stepIndex][5] / 2;
                        // Tutorial stage 16 ends when the first repeat of step 2 is slowed.
                        if (instance.tutorial != null && this.target.stepIndex == 2 && this.target.repeatIndex == 0 && instance.tutorial.stage == 16) {
                            instance.tutorial.finished = true;
                            break;
                        }
                        break;
                    case 4:
                        // Type 4 shows the target sprite again on each hit, undoing the hiding
                        // done when a type 4 bullet ends.
                        if (this.target.spriteHidden) {
                            this.target.spriteHidden = false;
                            break;
                        }
                        break;
                }
                // A type 4 bullet stays. Because the frame is not advanced past the last one, it
                // deals this damage again on every later run until its tower loses range or is
                // removed.
                if (this.tower.towerType != 4) {
                    super.markedForRemoval = true;
                }
                return;
            }
            this.sprite.advance();
            return;
        }
        else {
            switch (this.tower.towerType) {
                case 0:
                case 6: {
                    // A dead target is swapped for the tower's current one; if there is none, the
                    // bullet is marked removed but still finishes this tick's move.
                    if (this.target.dead) {
                        if (this.tower.target != null) {
                            this.target = this.tower.target;
                        }
                        else {
                            super.markedForRemoval = true;
                        }
                    }
                    this.computeDirection();
                    // x moves twice as far per tick as y, which matches the wider x dead zone in
                    // computeDirection.
                    this.setX(this.position.x + (this.dirX * this.speed << 1));
                    this.setY(this.position.y + this.dirY * this.speed);
                    // Within one step on an axis the bullet snaps onto the target so the equality
                    // check below can succeed; with speed 3, an x gap of 6 or less snaps.
                    if (Math.abs(this.position.x - this.target.position.x) <= this.speed << 1) {
                        this.setX(this.target.position.x);
                    }
                    if (Math.abs(this.position.y - this.target.position.y) <= this.speed) {
                        this.setY(this.target.position.y);
                        break;
                    }
                    break;
                }
                case 1: {
                    // Types 1, 4 and 5 land at once; type 3 also jumps but freezes the target and
                    // relies on the check below for arrival.
                    this.setX(this.target.position.x);
                    this.setY(this.target.position.y);
                    this.arrived = true;
                    break;
                }
                case 2: {
                    if (this.target.dead) {
                        if (this.tower.target != null) {
                            this.target = this.tower.target;
                        }
                        else {
                            super.markedForRemoval = true;
                        }
                    }
                    this.computeDirection();
                    this.setX(this.position.x + (this.dirX * this.speed << 1));
                    this.setY(this.position.y + this.dirY * this.speed);
                    if (Math.abs(this.position.x - this.target.position.x) <= this.speed << 1) {
                        this.setX(this.target.position.x);
                    }
                    if (Math.abs(this.position.y - this.target.position.y) <= this.speed) {
                        this.setY(this.target.position.y);
                        break;
                    }
                    break;
                }
                case 3: {
                    this.setX(this.target.position.x);
                    this.setY(this.target.position.y);
                    this.target.frozen = true;
                    break;
                }
                case 4: {
                    this.setX(this.target.position.x);
                    this.setY(this.target.position.y);
                    this.arrived = true;
                    break;
                }
                case 5: {
                    this.setX(this.target.position.x);
                    this.setY(this.target.position.y);
                    this.arrived = true;
                    break;
                }
            }
            // Arrival switches to the odd impact sequence of the level pair, so level 3 gives 2 *
            // 1 + 1 = 3, and sets loopTarget to -1.
            if (this.target.position.x == this.position.x && this.target.position.y == this.position.y) {
                this.arrived = true;
                if (this.sprite != null) {
                    this.sprite.setSequence((this.tower.level / 2 << 1) + 1);
                    this.sprite.loopTarget = -1;
                }
            }
            if (this.sprite != null) {
                this.sprite.advance();
                return;
            }
            return;
        }
    }

    /**
     * Maps a sprite-set path and image index to an image file. bullet_3 has two images chosen by n
     * and gives null for any other n, bullet_6 reuses bullet_0's image, and every other path swaps
     * its extension, so /bullet_2.anu becomes /bullet_2.png.
     */
    private static String bulletImageName(final String s, final int n) {
        String s2 = null;
        if (s.equals("/bullet_3.anu")) {
            switch (n) {
                case 0: {
                    s2 = "/bullet_3.png";
                    break;
                }
                case 1: {
                    s2 = "/Effect_Skill_300k.png";
                    break;
                }
            }
        }
        else if (s.equals("/bullet_6.anu")) {
            s2 = "/bullet_0.png";
        }
        else {
            s2 = new StringBuffer().append(s.substring(0, s.indexOf("."))).append(".png").toString();
        }
        return s2;
    }

    /**
     * Resolves the file through bulletImageName and loads the whole image set from it.
     */
    @Override
    public final Image[] loadImages(final String s, final int n, final int n2) {
        final String bulletImageName = bulletImageName(s, n);
        return SpriteLoader.loadImages(bulletImageName);
    }

    /**
     * Resolves the file like loadImages and passes n2 to n5 to SpriteLoader.cropImages.
     */
    @Override
    public final Image[] loadImageGrid(final String s, final int n, final int n2, final int n3, final int n4, final int n5, final int n6) {
        final String bulletImageName = bulletImageName(s, n);
        return SpriteLoader.cropImages(bulletImageName, n2, n3, n4, n5);
    }
}
