/*
 * Runs a stage's enemy waves on its own thread. The constructor loads the stage table and the
 * soldier animation specs into statics. Each stage row holds a start second, soldier type, repeat
 * count, health, move interval, speed and reward. After `start`, each 70 ms tick that is not
 * paused or scrolling purges removed soldiers, frees sprite images for types no longer on the
 * field, and spawns the current step's next soldier once its second has passed and the spacing has
 * elapsed. It then raises stage-specific dialogs and ticks every soldier. The loop reads and
 * changes `GameManager.instance` state from this thread, and setting `running` to false ends it.
 */
package unnamed;

public final class StageSpawner implements Runnable {

    public boolean running = true;
    public int stepIndex;
    private int repeatIndex;
    /**
     * At 70 ms, one second is 1000 / 70 = 14 ticks under integer division.
     */
    private static int tickInterval = 70;
    private int elapsedTicks;
    /**
     * Only read here, for the stage 6 milestone checks.
     */
    public int levelProgress;
    public boolean milestoneDialogShown;
    private int nextSpawnTick;
    public static int[][] stageData;
    private boolean started;
    private int loopCount;
    public static boolean lastWaveReached = false;
    public boolean paused;

    public StageSpawner(int stageId) {
        // Stage id 3 loads "/3.stage".
        stageData = Gfx.readIntGrid(this, (new StringBuffer()).append("/").append(stageId).append(".stage").toString(), 4);
        Soldier.animSpecs = Gfx.readIntGrid(this, "/0.soldier", 4);
    }

    public final void start() {
        // The `started` flag keeps repeated calls from launching a second thread.
        if (!started) {
            started = true;
            Thread th;
            (th = new Thread(this)).start();
        }
    }

    public final void run() {
        try {
            while (running) {
                Thread.sleep(tickInterval);
                // `elapsedTicks` does not advance while skipped, so spawn timing freezes with the
                // game.
                if (!paused && !TileMap.scrolling) {
                    for (int i = 0; i < GameManager.instance.soldiers.count; i++) {
                        Sprite ent;
                        if ((ent = GameManager.instance.soldiers.get(i)).markedForRemoval) {
                            GameManager.instance.soldiers.remove(ent);
                            // Decrements `i` so the same index is checked again after a removal.
                            i--;
                        }
                    }
                    boolean reallyRemove = true;
                    // Drops the sprite of each type with no live soldier left and requests
                    // collection to free its memory.
                    for (int i = 0; Soldier.sprites != null && i < Soldier.sprites.length; i++) {
                        reallyRemove = true;
                        if (Soldier.sprites[i] != null) {
                            Soldier soldier;
                            for (int j = 0; j < GameManager.instance.soldiers.count; j++) {
                                if ((soldier = (Soldier) GameManager.instance.soldiers.get(j)).soldierType == i) {
                                    reallyRemove = false;
                                    break;
                                }
                            }
                            if (reallyRemove) {
                                Soldier.sprites[i] = null;
                                System.gc();
                            }
                        }
                    }

                    spawning: {
                        // past the last step: only the endless stage (6) starts over
                        if (stepIndex >= stageData.length) {
                            // Other stages wait until the field is empty before completing; the
                            // break skips spawning, but live soldiers still tick.
                            if (GameManager.loadStage() != 6) {
                                if (GameManager.instance.soldiers.count == 0) {
                                    GameManager.instance.markStageComplete();
                                }
                                break spawning;
                            }
                            stepIndex = 0;
                            // Counts full passes of the endless stage, which scales health below.
                            loopCount++;
                        }

                        //in seconds

                        int ticksPerSecond = 1000 / tickInterval;
                        // Example: at tick 30, second = 30 / 14 = 2.
                        int currentSecond = elapsedTicks / ticksPerSecond;
                        // The test is strict, so a row with second 0 starts spawning at tick 14.
                        if (stageData[stepIndex][0] < currentSecond) {
                            if (elapsedTicks >= nextSpawnTick) {
                                int[][] corners = GameManager.instance.stageMap.getSpawnPixels();
                                // Picks a random spawn point; in stage 1, type 2 soldiers are
                                // moved onto the first two points, e.g. 3 becomes 1.
                                int retry = Math.abs(GameManager.instance.random.nextInt() % GameManager.instance.stageMap.spawnCount);
                                if (GameManager.loadStage() == 1 && retry >= 2 && stageData[stepIndex][1] == 2) {
                                    retry -= 2;
                                }
                                Rect startPos = new Rect(corners[retry][0], corners[retry][1]);
                                Soldier soldier;
                                (soldier = new Soldier(startPos, stageData[stepIndex][1])).stepIndex = stepIndex;
                                soldier.repeatIndex = repeatIndex;
                                soldier.moveSpeed = stageData[stepIndex][5];
                                soldier.moveInterval = stageData[stepIndex][4];
                                soldier.health = soldier.maxHealth = stageData[stepIndex][3];
                                soldier.killReward = stageData[stepIndex][6];
                                if (GameManager.loadStage() == 6) {
                                    // Example: `loopCount` 2 gives health ×4 and reward +20;
                                    // `maxHealth` keeps the table value.
                                    for (int i = 0; i < loopCount; i++) {
                                        soldier.health <<= 1;
                                        soldier.killReward += 10;
                                    }
                                }
                                soldier.mode = lookupSoldierType(soldier.soldierType);

                                soldier.spriteHidden = Soldier.animSpecs[soldier.soldierType][2] == 1;
                                // Spacing before the next spawn is width / speed * interval ticks
                                // under integer division, e.g. 24 / 4 * 2 = 12 ticks.
                                nextSpawnTick = elapsedTicks + soldier.position.width / soldier.moveSpeed * soldier.moveInterval;
                                GameManager.instance.soldiers.add(soldier);


                                // Stages 0, 1, 2, 4 and 5 switch the battle screen to state 10 at
                                // fixed steps, on the step's first spawn only, some after setting
                                // the pending target to the cursor tile.
                                if (GameManager.loadStage() == 0) {

                                    if (stepIndex == 4 && repeatIndex == 0) {

                                        GameManager.instance.battleScreen.pendingTarget = GameManager.instance.stageMap.getCursorTile();
                                        GameManager.instance.battleScreen.setState(10);
                                    } else if ((stepIndex == 5 && repeatIndex == 0) || stepIndex == stageData.length - 1) {

                                        GameManager.instance.battleScreen.setState(10);
                                    }
                                } else if (GameManager.loadStage() == 1) {

                                    if (stepIndex == 3 && repeatIndex == 0) {

                                        GameManager.instance.battleScreen.pendingTarget = GameManager.instance.stageMap.getCursorTile();
                                        GameManager.instance.battleScreen.setState(10);
                                    }
                                } else if (GameManager.loadStage() == 2) {

                                    if (stepIndex == 5 && repeatIndex == 0) {

                                        GameManager.instance.battleScreen.setState(10);
                                    }
                                } else if (GameManager.loadStage() == 4) {

                                    if ((stepIndex == 5 && repeatIndex == 0) || (stepIndex == 7 && repeatIndex == 0)) {

                                        GameManager.instance.battleScreen.setState(10);
                                    }
                                } else if (GameManager.loadStage() == 5) {

                                    if (stepIndex == 3 && repeatIndex == 0) {

                                        GameManager.instance.battleScreen.pendingTarget = GameManager.instance.stageMap.getCursorTile();
                                        GameManager.instance.battleScreen.setState(10);
                                    }
                                } else if (GameManager.loadStage() == 6) {

                                    // Checked on every spawn while `milestoneDialogShown` is false
                                    // and `levelProgress` matches one of these values or
                                    // `GameManager.loadCounter()`.
                                    if (!milestoneDialogShown && (levelProgress == 15 || levelProgress == 35 || levelProgress == 57 || levelProgress == 75 || levelProgress == 100
                                    	 || levelProgress == 130 || levelProgress == 171 || levelProgress == 210 || levelProgress == 228 || levelProgress == GameManager.loadCounter())) {

                                        GameManager.instance.battleScreen.setState(10);
                                    }
                                }

                                // Counts only the spawns actually made.
                                repeatIndex++;
                            }
                            // Runs on ticks without a spawn too, so a step with a repeat count of
                            // 0 is passed over without spawning.
                            if (repeatIndex >= stageData[stepIndex][2]) {
                                stepIndex++;
                                repeatIndex = 0;
                            }

                            if (GameManager.loadStage() >= 0) {
                                if (stepIndex >= 5) {
                                    // Static and never cleared here, so it stays true for later
                                    // spawners until set elsewhere.
                                    lastWaveReached = true;
                                }
                            }
                        }
                    }

                    // Soldiers keep ticking after the stage table runs out.
                    for (int i = 0; i < GameManager.instance.soldiers.count; i++) {
                        ((Soldier) GameManager.instance.soldiers.get(i)).tick();
                    }
                    elapsedTicks++;
                }
            }
        } catch (Exception e) {
            // Any exception ends the loop and the thread.
            e.printStackTrace();
        }
    }

    /**
     * Linear search for the first spec row whose column 0 equals the type, returning its column 1,
     * or 0 when no row matches.
     */
    public static int lookupSoldierType(int sp1) {
        int loc = 0;
        for (int i = 0; i < Soldier.animSpecs.length; i++) {

            if (Soldier.animSpecs[i][0] == sp1) {
                loc = Soldier.animSpecs[i][1];
                break;
            }
        }
        return loc;
    }
}
