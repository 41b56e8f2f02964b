package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Enemy unit entity with movement, damage, and AI behavior
public final class Soldier extends Sprite implements Callback {

    /**
     * Mode 2 computes y from the straight line through this point and the marker, so it must keep
     * the spawn coordinates unchanged.
     */
    private int[] startPos = new int[2]; // Spawn position, used by straight-line movement

    public int stepIndex;
    public int repeatIndex;

    public int moveInterval; // Frame interval between movement updates

    public int moveSpeed; // Pixels per update

    private int frameCount = 0; // Total frame counter

    public int soldierType; // Soldier variant identifier
    public int killReward;

    // Health point bar
    public int maxHealth = 1;
    public int health;

    public int mode; // 2: straight-line movement toward the marker, otherwise tile-path movement

    public boolean spriteHidden; // When set, the body sprite is not drawn

    public static FrameData[] sprites; // Cached sprite data array
    private MovableSprite bodySprite; // Current active sprite

    static FrameData deathSpriteData; // Shared death animation data
    private MovableSprite deathSprite;

    private int[] lastTile = new int[2]; // Last tile position
    private int[] prevTile = new int[2]; // Previous tile position

    static Image shadowImage; // Shadow overlay image

    public boolean frozen;

    private int waitState = -1; // Active status effect index, -1 when none

    private int[] stateTimers; // Per-effect values; [0] is a speed reduction percentage

    // Damage over time
    public boolean damaging;
    public int damageTotal;
    private int damageDone;

    public static boolean reachedGoal;

    public static int[][] animSpecs;

    // Spawn at position with given type
    public Soldier(Rect pos, int type) {
        super(pos);
        startPos[0] = pos.x;
        startPos[1] = pos.y;
        soldierType = type;

        // loadSprites runs before updateMovement because initDirection sets facing and the body
        // sequence, and a blocked start tile makes updateMovement call bodySprite.setSequence.
        loadSprites(soldierType);
        updateMovement();

        // Type 2 gets a 50x74 box and every other type 20x30. The box drives on-screen culling and
        // where the health bar sits.
        int w;
        switch (soldierType) {
            case 2:
                w = 50;
                break;
            default:
                w = 20;
                break;
        }
        position.width = w;
        int h;
        switch (soldierType) {
            case 2:
                h = 74;
                break;
            default:
                h = 30;
                break;
        }
        position.height = h;

        prevTile = GameManager.getInstance().stageMap.pixelToTile(
                position.x, position.y);
        // Three slots, indexed by waitState 0 and 1 in tick. Slot 0 is the slowdown percentage.
        stateTimers = new int[3];
    }

    // Core movement logic, handles tile transitions and moving
    private void updateMovement() {
        // Mode 2 ignores the tile graph. Only the facing is refreshed here, and tick does the
        // moving.
        if (mode == 2) {
            faceTowardTarget();
            return;
        }

        GameManager game = GameManager.getInstance();

        int[] currentTile = game.stageMap.pixelToTile(position.x, position.y);
        // Tile logic runs once per tile. Staying on the tile already processed does nothing.
        if (currentTile[0] == lastTile[0] && currentTile[1] == lastTile[1]) {
            return;
        }
        // A lastTile of (0,0) means no tile has been processed yet, so the first tile is taken
        // without waiting to reach its anchor point.
        if (lastTile[0] != 0 || lastTile[1] != 0) {
            if (currentTile[0] != prevTile[0] || currentTile[1] != prevTile[1]) {
                prevTile = currentTile;
            }
            int[] alignedPos = game.stageMap.tileToPixel(currentTile[0],
                    currentTile[1]);
            // Depth 0 moves +x/-y, 1 +x/+y, 2 -x/+y, 3 -x/-y. Each check waits until the soldier
            // has passed the tile's anchor on the axes it moves along. For example, facing 1 needs
            // x >= anchor x and y >= anchor y.
            if (facing == 1 || facing == 0) {
                if (position.x < alignedPos[0]) {
                    return;
                }
            }
            if (facing == 1 || facing == 2) {
                if (position.y < alignedPos[1]) {
                    return;
                }
            }
            if (facing == 2 || facing == 3) {
                if (position.x > alignedPos[0]) {
                    return;
                }
            }
            if (facing == 3 || facing == 0) {
                if (position.y > alignedPos[1]) {
                    return;
                }
            }
        }
        // The tile is committed only after alignment, so turning and exit checks happen once per
        // tile.
        lastTile = currentTile;

        int neighbor = game.stageMap.getNeighbor(currentTile[0],
                currentTile[1], facing);
        // No neighbor in the current direction means the soldier has walked off the path. That
        // costs a life and sets markedForRemoval, which stops further ticks.
        if (neighbor == -1) {
            game.lives--;
            markedForRemoval = true;
            // Stage-specific exits: stage 2 wave 3/0 starts the story sequence, stage 4 writes
            // save byte 13 only for type 5, and stage 5 writes byte 17. goalFailRecorded makes each
            // write happen once.
            if (GameManager.loadStage() == 2) {
                if (stepIndex == 3
                        && repeatIndex == 0) {
                    reachedGoal = true;
                    GameManager.instance.battleScreen.pendingTarget = GameManager.instance.stageMap.getCursorTile();
                    GameManager.instance.storySequence = new StorySequence();
                    StorySequence.setupTraps();
                    return;
                }
            } else if (GameManager.loadStage() == 4 && !GameManager.instance.battleScreen.goalFailRecorded) {
                if (soldierType == 5) {
                    byte[] saveData = GameManager.loadSlot3();
                    saveData[13] = 2;
                    GameManager.saveSlot3(saveData);
                    GameManager.instance.battleScreen.goalFailRecorded = true;
                    return;
                }
            } else if (GameManager.loadStage() == 5 && !GameManager.instance.battleScreen.goalFailRecorded) {
                byte[] saveData = GameManager.loadSlot3();
                saveData[17] = 2;
                GameManager.saveSlot3(saveData);
                GameManager.instance.battleScreen.goalFailRecorded = true;
            }
            return;
        }

        game.handleOutOfLives();

        // Check if current direction is blocked
        if (!game.stageMap.isMoveAllowed(currentTile[0], currentTile[1],
                facing)) {
            boolean canTurnRight = game.stageMap.isMoveAllowed(currentTile[0],
                    currentTile[1], (facing + 1) % 4);
            if (canTurnRight) {
                turnAndMoveTo((facing + 1) % 4, lastTile[0], lastTile[1]);
            } else {
                boolean canTurnLeft = game.stageMap.isMoveAllowed(
                        currentTile[0], currentTile[1], (facing + 3) % 4);
                if (canTurnLeft) {
                    turnAndMoveTo((facing + 3) % 4, lastTile[0], lastTile[1]);
                } else {
                    turnAndMoveTo((facing + 2) % 4, lastTile[0], lastTile[1]);
                }
            }
        }
    }


    // Set facing direction toward the first marker target
    private void faceTowardTarget() {
        // Once marked for removal (arrived or finished dying), the soldier keeps its last facing.
        if (markedForRemoval) {
            return;
        }

        GameManager game = GameManager.instance;
        int[] currentTile = game.stageMap.pixelToTile(position.x, position.y);

        // This method never updates lastTile, so the check only skips while the soldier stands on
        // the tile stored there.
        if (currentTile[0] == lastTile[0] && currentTile[1] == lastTile[1]) {
            return;
        }
        if ((lastTile[0] != 0 || lastTile[1] != 0)
                && (currentTile[0] != prevTile[0]
                        || currentTile[1] != prevTile[1])) {
            prevTile = currentTile;
        }

        int markerX = game.stageMap.markerPoints[0][0];
        int markerY = game.stageMap.markerPoints[0][1];
        int[] targetPos = game.stageMap.tileToPixel(markerX, markerY);

        // Smaller y is up. Marker right and above gives 0, right and level or below gives 1, left
        // and below gives 2, left and above gives 3. An equal x, or left and level, keeps the
        // current facing.
        if (targetPos[0] > position.x && targetPos[1] < position.y) {
            facing = 0;
        } else if (targetPos[0] > position.x && targetPos[1] >= position.y) {
            facing = 1;
        } else if (targetPos[0] < position.x && targetPos[1] > position.y) {
            facing = 2;
        } else if (targetPos[0] < position.x && targetPos[1] < position.y) {
            facing = 3;
        }
    }

    // Snap to tile center and change direction
    private void turnAndMoveTo(int direction, int tileX, int tileY) {
        GameManager game = GameManager.getInstance();
        // Snapping to the tile anchor keeps later steps on the grid. The sprite sequence index
        // equals the direction.
        int[] pixelPos = game.stageMap.tileToPixel(tileX, tileY);
        setX(pixelPos[0]);
        setY(pixelPos[1]);
        facing = direction;
        bodySprite.setSequence(facing);
    }

    // Render soldier sprite with health bar
    public final void paint(Graphics g) {
        if (!visible) {
            return;
        }
        if (bodySprite == null) {
            return;
        }

        GameManager game = GameManager.getInstance();
        int[] tileCoord = game.stageMap.pixelToTile(position.x, position.y);
        int terrainHeight = game.stageMap.getStackHeight(tileCoord[0],
                tileCoord[1]);
        // Screen position is the world position minus the view origin, lifted by the stack height.
        // For example, a stack of 2 with a step of 8 lifts the sprite 16 px.
        int spriteX = position.x - TileMap.viewX;
        int spriteY = position.y - TileMap.viewY - terrainHeight
                * game.stageMap.getStepHeight();

        // Only draw if on screen
        if (spriteX < -1 * position.width || spriteX > 176) {
            return;
        }
        if (spriteY < -1 * position.height || spriteY > 208) {
            return;
        }

        // Type 4 is drawn 7 px up and left of its position.
        if (soldierType == 4) {
            spriteY -= 7;
            spriteX -= 7;
        }

        // Death animation or normal display
        if (dead) {
            deathSprite.draw(g, spriteX,
                    spriteY - position.height + 25);
        } else {
            g.drawImage(shadowImage, spriteX, spriteY,
                    Graphics.HCENTER | Graphics.VCENTER);
            if (waitState == 2) {
                if (System.currentTimeMillis() / 1000L >= 0L) {
                    waitState = -1;
                    spriteHidden = true;
                } else if (spriteHidden) {
                    spriteHidden = false;
                }
            }
            if (!spriteHidden) {
                bodySprite.draw(g, spriteX, spriteY);
            }
        }

        // Health bar
        if (!dead) {
            // Below a third of maxHealth is red and below two thirds is yellow, so with maxHealth
            // 90 that is under 30 red and under 60 yellow.
            if (health < maxHealth / 3) {
                g.setColor(0xFF0000);
            } else if (health < maxHealth * 2 / 3) {
                g.setColor(0xFFFF00);
            } else {
                g.setColor(0x00FF00);
            }
            // The bar is always 20 px wide. The fill is 20*health/maxHealth, so 45 of 90 fills 10
            // px. maxHealth must not be 0.
            g.drawRect(spriteX - position.width / 2,
                    spriteY - 4 - position.height, 20, 2);
            g.fillRect(spriteX - position.width / 2,
                    spriteY - 4 - position.height, 20 * health / maxHealth, 2);
        }
    }

    // Update movement, animation, and status effects per tick
    public final void tick() {
        // Every periodic action below is keyed off this counter.
        ++frameCount;
        if (waitState == 0 || waitState == 1) {
            if (System.currentTimeMillis() / 1000L >= 0L) {
                stateTimers[waitState] = 0;
                waitState = -1;
            }
        }

        // Skip update if no sprite or marked for removal/frozen
        if (bodySprite == null || markedForRemoval || frozen || waitState == 1) {
            return;
        }

        // Apply periodic damage
        if (damaging && frameCount % 2 == 0) {
            int damagePerTick = 20 * damageTotal / 100;
            applyDamage(damagePerTick);
            damageDone += damagePerTick;
            if (damageDone >= damageTotal || dead) {
                damaging = false;
            }
        }

        // Handle death animation
        if (dead) {
            // The death animation advances every other frame. When it turns invisible, the soldier
            // is marked for removal once, and the tutorial hints show for waves 0/0 and 1/2.
            if (frameCount % 2 == 0) {
                deathSprite.advance();
            }

            if (!deathSprite.visible && !markedForRemoval) {
                markedForRemoval = true;
                if (GameManager.instance.tutorial != null) {
                    if (stepIndex == 0 && repeatIndex == 0) {
                        GameManager.instance.battleScreen.setState(13);
                        GameManager.instance.tutorial.setStage(10);
                    }
                    if (stepIndex == 1 && repeatIndex == 2) {
                        GameManager.instance.battleScreen.setState(13);
                        GameManager.instance.tutorial.setStage(14);
                    }
                }
            }
            // Dead soldiers never move.
            return;
        }

        // Apply movement every moveInterval frames
        if (frameCount % moveInterval != 0) {
            return;
        }
        bodySprite.advance();
        // The slowdown uses integer percent. Speed 3 at 50% gives 3 - 150/100 = 2. A result of 0
        // is raised to 1 so slowed soldiers still move.
        int actualSpeed = moveSpeed - moveSpeed * stateTimers[0] / 100;
        if (actualSpeed == 0 && waitState != 1) {
            actualSpeed = 1;
        }

        // Mode 2: straight line toward the marker
        if (mode == 2) {
            GameManager game = GameManager.instance;
            int endTileX = game.stageMap.markerPoints[0][0];
            int endTileY = game.stageMap.markerPoints[0][1];
            int[] endPos = game.stageMap.tileToPixel(endTileX, endTileY);

            // Check if reached end
            if (Math.abs(endPos[1] - position.y) < 15
                    && Math.abs(endPos[0] - position.x) < 15) {
                setX(endPos[0]);
                setY(endPos[1]);
                game.lives--;
                markedForRemoval = true;
                // Stage 1 arrival writes save byte 4 and stage 5 writes byte 17, each only while
                // goalFailRecorded is clear.
                if (GameManager.loadStage() == 1) {
                    if (!GameManager.instance.battleScreen.goalFailRecorded) {
                        byte[] saveData = GameManager.loadSlot3();
                        saveData[4] = 2;
                        GameManager.saveSlot3(saveData);
                        GameManager.instance.battleScreen.goalFailRecorded = true;
                        faceTowardTarget();
                        return;
                    }
                }
                if (GameManager.loadStage() == 5) {
                    if (!GameManager.instance.battleScreen.goalFailRecorded) {
                        byte[] saveData = GameManager.loadSlot3();
                        saveData[17] = 2;
                        GameManager.saveSlot3(saveData);
                        GameManager.instance.battleScreen.goalFailRecorded = true;
                    }
                }
                faceTowardTarget();
                return;
            }

            game.handleOutOfLives();

            // Linear interpolation toward target
            int newX = position.x + actualSpeed;
            int newY = startPos[1]
                    + (newX - startPos[0]) * (endPos[1] - startPos[1])
                            / (endPos[0] - startPos[0]);
            setX(newX);
            setY(newY);
            faceTowardTarget();
            return;
        }

        // Normal mode: grid-based movement
        switch (facing) {
            case 0:
                setX(position.x + actualSpeed * 2);
                setY(position.y - actualSpeed);
                break;
            case 1:
                setX(position.x + actualSpeed * 2);
                setY(position.y + actualSpeed);
                break;
            case 2:
                setX(position.x - actualSpeed * 2);
                setY(position.y + actualSpeed);
                break;
            case 3:
                setX(position.x - actualSpeed * 2);
                setY(position.y - actualSpeed);
        }

        // Tile checks run right after each step so turns happen at the tile anchor.
        updateMovement();
    }

    // Load sprite sheets for given soldier type
    private boolean loadSprites(int type) {
        Thread.yield();
        if (sprites == null) {
            // The cache is shared by all soldiers and indexed by type. animSpecs must be set
            // before the first soldier, and type must be below its length.
            sprites = new FrameData[animSpecs.length];
        }

        if (sprites[type] == null) {
            // Types 10-12 load boss files. Every other type loads soldier_<type>.anu. This object
            // is the callback whose loadImages supplies the matching PNG.
            String path = "/soldier_" + type + ".anu";
            switch (type) {
                case 10:
                    path = "/boss_0.anu";
                    break;
                case 11:
                    path = "/boss_1.anu";
                    break;
                case 12:
                    path = "/boss_2.anu";
                    break;
            }
            try {
                sprites[type] = SpriteLoader.loadSpriteSet(path, false,
                        this);
            } catch (Exception e) {
                e.printStackTrace();
                // On failure bodySprite stays null, and paint and tick return early.
                return false;
            }
        }

        bodySprite = new MovableSprite(sprites[type], 0, 0);
        // initDirection sets the sequence on bodySprite, so it must follow its creation.
        initDirection();
        bodySprite.loopTarget = 0;

        // Load death animation
        if (deathSpriteData == null) {
            deathSpriteData = SpriteLoader.loadSpriteSet(
                    "/soldier_die.anu", false, this);
        }
        deathSprite = new MovableSprite(deathSpriteData, 0, 0);
        deathSprite.setSequence(0);
        // tick treats the death sprite turning invisible as the end of the death animation.
        deathSprite.loopTarget = -1;

        // Load shadow image
        if (shadowImage == null) {
            shadowImage = Gfx.createImage("/Shadow_Small.png");
        }

        return true;
    }

    // Set initial facing direction based on terrain
    private void initDirection() {
        TileMap terrain = GameManager.instance.stageMap;
        int[] tileCoord = terrain.pixelToTile(position.x, position.y);
        int defaultDir = 1;

        // Face the first direction whose neighbor value is 2 to 6. If none matches, keep direction
        // 1.
        for (int dir = 0; dir < 4; ++dir) {
            int neighbor = terrain.getNeighbor(tileCoord[0], tileCoord[1],
                    dir);
            if (neighbor == 2 || neighbor == 3 || neighbor == 4
                    || neighbor == 5 || neighbor == 6) {
                defaultDir = dir;
                break;
            }
        }

        facing = defaultDir;
        bodySprite.setSequence(facing);
    }

    // Apply damage to soldier, trigger death at zero HP
    public final void applyDamage(int amount) {
        // Hits on an already dead soldier are ignored, so killReward is paid once.
        if (health <= 0) {
            return;
        }
        health -= amount;
        if (health <= 0) {
            health = 0;
            dead = true;
            GameManager.money += killReward;

            // The last wave entry with subStage 0 ends the stage and writes 1 into slot 3. Stages
            // 0, 1 and 3 use byte stage*3+2 (stage 3 uses 11), stage 2 uses byte 8, and stage 5
            // uses stage*3+1, which is 16. Stage 6 counts every kill into levelProgress.
            switch (GameManager.loadStage()) {
                case 0:
                case 1:
                case 3:
                    if (stepIndex == StageSpawner.stageData.length - 1 && repeatIndex == 0) {
                        byte[] saveData = GameManager.loadSlot3();
                        saveData[GameManager.loadStage() * 3 + 2] = 1;
                        GameManager.saveSlot3(saveData);
                        GameManager.instance.battleScreen.setState(18);
                        return;
                    }
                    break;
                case 2:
                    if (stepIndex == 3 && repeatIndex == 0) {
                        GameManager.instance.battleScreen.pendingTarget = GameManager.instance.stageMap.getCursorTile();
                        GameManager.instance.storySequence = new StorySequence();
                        StorySequence.setupTraps();
                        return;
                    }
                    if (stepIndex == StageSpawner.stageData.length - 1 && repeatIndex == 0) {
                        byte[] saveData = GameManager.loadSlot3();
                        saveData[8] = 1;
                        GameManager.saveSlot3(saveData);
                        GameManager.instance.battleScreen.setState(18);
                        return;
                    }
                    break;
                case 4:
                    if (stepIndex == 7 && repeatIndex == 0) {
                        GameManager.instance.battleScreen.pendingTarget = GameManager.instance.stageMap.getCursorTile();
                        GameManager.instance.storySequence = new StorySequence();
                        StorySequence.compactPoints();
                        return;
                    }
                    break;
                case 5:
                    if (stepIndex == StageSpawner.stageData.length - 1 && repeatIndex == 0) {
                        byte[] saveData = GameManager.loadSlot3();
                        saveData[GameManager.loadStage() * 3 + 1] = 1;
                        GameManager.saveSlot3(saveData);
                        GameManager.instance.battleScreen.setState(18);
                        return;
                    }
                    break;
                case 6:
                    ++GameManager.instance.stageThread.levelProgress;
                    GameManager.instance.stageThread.milestoneDialogShown = false;
                    break;
            }
        }
    }

    // Convert .anu path to .png path
    private static String toPngPath(String anuPath) {
        // Three names are mapped explicitly. Any other name keeps everything before its first "."
        // and appends ".png", so "/boss_2.anu" becomes "/boss_2.png". A name without "." throws.
        String pngPath;
        if (anuPath.equals("/soldier_die.anu")) {
            pngPath = "/soldier_die.png";
        } else if (anuPath.equals("/boss_0.anu")) {
            pngPath = "/boss_0.png";
        } else if (anuPath.equals("/boss_1.anu")) {
            pngPath = "/boss_1.png";
        } else {
            pngPath = anuPath.substring(0, anuPath.indexOf(".")) + ".png";
        }

        return pngPath;
    }

    /**
     * The frame position arguments do not affect the result.
     */
    public final Image[] loadImages(String anuPath, int x, int y) {
        String pngPath = toPngPath(anuPath);
        return SpriteLoader.loadImages(pngPath);
    }

    /**
     * Only the crop rectangle is used. frameIndex and flip are ignored.
     */
    public final Image[] loadImageGrid(String anuPath, int frameIndex,
            int cropX, int cropY, int cropW, int cropH, int flip) {
        String pngPath = toPngPath(anuPath);
        return SpriteLoader.cropImages(pngPath, cropX, cropY, cropW, cropH);
    }

}
