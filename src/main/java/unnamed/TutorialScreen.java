/*
 * Runs a scripted tutorial on top of a live battle as a numbered step machine. `setStage` does
 * each step's setup and only then records the new step. That setup can pause or resume the game,
 * open a `ScrollText` conversation or a `MessageDialog` popup, move the map view and mark
 * highlight tiles. `handleKey` sends each key to the first of these that exists: an open
 * conversation, an open popup, or the current step's rules, which either consume the key (true) or
 * let the game act on it (false). Popup answers return through `onDialogResult`, which may change
 * the step and drops the popup. `paint` draws the conversation, then the popup, then on steps 5,
 * 18 and 20 a blinking yellow frame.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TutorialScreen implements DialogListener {

    /**
     * Current tutorial step. It is 0 only until the constructor calls `setStage(1)`. `handleKey`
     * and `paint` branch on it, and `setStage` assigns it as its last action.
     */
    public int stage = 0;

    public boolean finished;

    /**
     * Open scrolling conversation. While non-null it receives every key, so the popup and the step
     * rules are skipped entirely.
     */
    private ScrollText dialog;
    /**
     * Open popup, consulted only when no conversation is open. The step rules, `setStage` and
     * `handleSpecialKey` create it, and `onDialogResult` clears it.
     */
    private MessageDialog popup;

    /**
     * Speaker portraits loaded from "/Head0_Dialog.png" through "/Head2_Dialog.png". Conversation
     * entries pass index 0 or index 2.
     */
    private Image[] headImages = new Image[3];

    /**
     * Holds a battle screen state, not a tutorial step: the state that was in effect when the quit
     * prompt opened.
     */
    private int savedStage;

    /**
     * Paint counter that drives the highlight blink.
     */
    private int frameCount;

    /**
     * The images must be loaded before `setStage(1)`, because that step's conversation already
     * uses `headImages[0]`.
     */
    public TutorialScreen() {
        for (int i = 0; i < headImages.length; i++) {
            headImages[i] = Gfx.createImage("/Head" + i + "_Dialog.png");
        }

        GameManager.instance.pause();
        setStage(1);
    }

    public final void paint(Graphics g) {
        // With the test `frameCount / 2 % 2 == 0`, the frame is shown for two paints and hidden
        // for two. For example, counts 4 and 5 give 2 and draw, while counts 6 and 7 give 3 and do
        // not.
        frameCount++;

        // The conversation is drawn before the popup, so the popup lies over it, and the blinking
        // frame is drawn last over both.
        if (dialog != null) {
            dialog.paint(g);
        }
        if (popup != null) {
            popup.paint(g);
        }

        switch (stage) {
            case 5: {
                // Only the first two array values are overwritten, so the frame drawn is at x 148,
                // y 8, 28 wide and 15 high.
                int x = 148;
                int y = 8;

                g.setColor(0xFFFF00);
                int[] rect = {210, 10, 28, 15};
                rect[0] = x;
                rect[1] = y;

                if (frameCount / 2 % 2 == 0) {
                    drawHighlight(g, rect);
                }
                break;
            }
            case 18: {
                g.setColor(0xFFFF00);
                int[] rect = {106, 287, 28, 34};
                if (frameCount / 2 % 2 == 0) {
                    drawHighlight(g, rect);
                }
                break;
            }
            case 20: {
                int x = 50;
                int y = 0;

                g.setColor(0xFFFF00);
                // All four starting values are replaced, so the frame is at x 50, y 0, 58 wide and
                // 20 high.
                int[] rect = {92, 0, 75, 20};
                rect[0] = x;
                rect[1] = y;
                rect[2] = 58;
                rect[3] = 20;

                if (frameCount / 2 % 2 == 0) {
                    drawHighlight(g, rect);
                }

                break;
            }
        }
    }

    /**
     * Produces a two-pixel outline, because the second rectangle is inset by one pixel on each
     * side. For example, a 28×15 frame at (148, 8) gets an inner 26×13 frame at (149, 9) with
     * tighter corners.
     */
    private static void drawHighlight(Graphics g, int[] rect) {
        g.drawRoundRect(rect[0], rect[1], rect[2], rect[3], 5, 5);
        g.drawRoundRect(rect[0] + 1, rect[1] + 1, rect[2] - 2, rect[3] - 2, 2, 2);
    }

    /**
     * Only one layer handles a given key. Any step with no case below, including 99, returns false
     * and passes every key to the game.
     */
    public final boolean handleKey(int key) {
        if (dialog != null) {
            // The key pressed after the last entry only closes the conversation and advances the
            // step. Because true is returned, the game never sees it.
            if (dialog.isFinished()) {
                dialog = null;
                // The conversation steps chain as 1→2, 4→5→20→6→7→8, 10→11, 12→13, 14→15 and
                // 17→18, and both 3 and 19 end at 99. A step missing from this table keeps its
                // value once its conversation closes.
                switch (stage) {
                    case 1: {
                        setStage(stage + 1);
                        break;
                    }
                    case 19: {
                        setStage(99);
                        break;
                    }
                    case 20: {
                        setStage(6);
                        break;
                    }
                    case 4: {
                        setStage(5);
                        break;
                    }
                    case 5: {
                        setStage(20);
                        break;
                    }
                    case 6: {
                        setStage(7);
                        break;
                    }
                    case 7: {
                        setStage(8);
                        break;
                    }
                    case 10: {
                        setStage(11);
                        break;
                    }
                    case 12: {
                        setStage(13);
                        break;
                    }
                    case 14: {
                        setStage(15);
                        break;
                    }
                    case 17: {
                        setStage(18);
                        break;
                    }
                    case 3: {
                        setStage(99);
                        break;
                    }
                }
                return true;
            }
            else {
                // While the conversation is still running, the key goes to `ScrollText.onKey` and
                // that result is returned unchanged.
                return dialog.onKey(key);
            }
        }

        // An open popup blocks all stage logic until `onDialogResult` clears it.
        if (popup != null) {
            return popup.handleKey(key);
        }

        GameManager gm = GameManager.instance;

        switch (stage) {
            case 8: {
                // Step 8: in battle screen state 2 only `towerType` 3 may be picked. A valid pick
                // returns false so the game acts on it.
                if ((key == -6) && (gm.battleScreen.state == 2)) {
                    // For example, if the build panel is on tower type 1, the reminder opens and
                    // the key is consumed. Type 3 passes through to the game.
                    if (gm.buildPanel.getSelectedTower().towerType != 3) {
                        popup = new MessageDialog();
                        popup.showWithDefaultId("目前只能选择“落雷塔”", 1, this, true);
                        return true;
                    }
                    return false;
                }
                else if ((key == -6) && (gm.battleScreen.state == 3)) {
                    Tower tower = gm.buildPanel.getSelectedTower();
                    // The tower's pixel position becomes a tile and is compared only with
                    // `highlightPoints[3]`, which step 7 sets to {41, 16}. Building on any of the
                    // other three marked tiles is therefore refused.
                    int[] tile = gm.stageMap.pixelToTile(tower.position.x, tower.position.y);
                    if ((tile[0] != gm.stageMap.highlightPoints[3][0]) || (tile[1] != gm.stageMap.highlightPoints[3][1])) {
                        popup = new MessageDialog();
                        popup.showWithDefaultId("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                        return true;
                    }
                    else {
                        // The step moves to 9, which resumes the game, and the highlights are
                        // cleared. Returning false still lets the game receive this key.
                        setStage(9);
                        gm.stageMap.highlightPoints = null;
                        return false;
                    }
                }

                // Keys -5, the 5 key and -7 repeat the same checks as key -6. Every other key goes
                // through `handleSpecialKey`.
                switch (key) {
                    case -5:
                    case Canvas.KEY_NUM5:
                    case -7: {
                        // In battle state 2 with type 3 selected, and in any state other than 2 or
                        // 3, the block breaks to the final `return false` and the game gets the
                        // key.
                        if (gm.battleScreen.state == 2) {
                            if (gm.buildPanel.getSelectedTower().towerType != 3) {
                                popup = new MessageDialog();
                                popup.showWithDefaultId("目前只能选择“落雷塔”", 1, this, true);
                                return true;
                            }
                        }
                        else if (gm.battleScreen.state == 3) {
                            Tower tower = gm.buildPanel.getSelectedTower();
                            int[] tile = gm.stageMap.pixelToTile(tower.position.x, tower.position.y);
                            if ((tile[0] != gm.stageMap.highlightPoints[3][0]) || (tile[1] != gm.stageMap.highlightPoints[3][1])) {
                                popup = new MessageDialog();
                                popup.showWithDefaultId("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                                return true;
                            }
                            else {
                                setStage(9);
                                gm.stageMap.highlightPoints = null;
                                return false;
                            }
                        }

                        break;
                    }

                    default: {
                        return handleSpecialKey(key);
                    }
                }

                return false;
            }
            case 9: {
                // Step 9 has no exit rule here. Navigation keys reach the game and -6 opens the
                // quit prompt.
                return handleSpecialKey(key);
            }
            case 11: {
                // Step 11: while `gm.upgradeScreen` is non-null, only -5, -6 and the 5 key are let
                // through. Any other key shows a reminder popup.
                if ((gm.upgradeScreen != null) && (key != -5) && (key != -6) && (key != Canvas.KEY_NUM5)) {
                    popup = new MessageDialog();
                    popup.showWithDefaultId("请升级落雷塔。", 1, this, true);
                    return true;
                }
                else if ((key == -6) && (gm.battleScreen.state == 9)) {
                    int[] select = gm.stageMap.getCursorTile();
                    // These are the same four tiles step 7 marks. For example, a cursor at (41,
                    // 15) matches the second entry and the key passes, while (43, 15) matches none
                    // and the reminder appears.
                    int[][] highlight = {{42, 15}, {41, 15}, {40, 15}, {41, 16}};
                    if (((select[0] != highlight[0][0]) || (select[1] != highlight[0][1])) && ((select[0] != highlight[1][0]) || (select[1] != highlight[1][1]))
                            && ((select[0] != highlight[2][0]) || (select[1] != highlight[2][1])) && ((select[0] != highlight[3][0]) || (select[1] != highlight[3][1]))) {
                        popup = new MessageDialog();
                        popup.showWithDefaultId("目前还不能随意建造，请升级落雷塔。", 1, this, true);
                        return true;
                    }
                    else {
                        return false;
                    }
                }

                // A -6 arriving in any battle state other than 9 lands here. Since it is neither
                // -5 nor the 5 key, it reaches `handleSpecialKey` and opens the quit prompt.
                switch (key) {
                    case -5:
                    case Canvas.KEY_NUM5: {
                        // Here -5 and the 5 key are checked against the four tiles in every battle
                        // state, not only in state 9.
                        int[] select = gm.stageMap.getCursorTile();
                        int[][] highlight = {{42, 15}, {41, 15}, {40, 15}, {41, 16}};
                        if (((select[0] != highlight[0][0]) || (select[1] != highlight[0][1])) && ((select[0] != highlight[1][0]) || (select[1] != highlight[1][1]))
                                && ((select[0] != highlight[2][0]) || (select[1] != highlight[2][1])) && ((select[0] != highlight[3][0]) || (select[1] != highlight[3][1]))) {
                            popup = new MessageDialog();
                            popup.showWithDefaultId("目前还不能随意建造，请升级落雷塔。", 1, this, true);
                            return true;
                        }
                        else {
                            return false;
                        }
                    }

                    default: {
                        return handleSpecialKey(key);
                    }
                }
            }
            case 13: {
                return handleSpecialKey(key);
            }
            case 15: {
                if ((key == -6) && (gm.battleScreen.state == 2)) {
                    if (gm.buildPanel.getSelectedTower().towerType != 1) {
                        popup = new MessageDialog();
                        popup.showWithDefaultId("目前只能选择“天龙图腾”", 1, this, true);
                        return true;
                    }
                    return false;
                }
                else if ((key == -6) && (gm.battleScreen.state == 3)) {
                    Tower tower = gm.buildPanel.getSelectedTower();
                    // Unlike step 8, the y coordinate is moved down 7 pixels before conversion.
                    // The target is `highlightPoints[3]`, which step 15 sets to {34, 12}.
                    int[] tile = gm.stageMap.pixelToTile(tower.position.x, tower.position.y + 7);
                    if ((tile[0] != gm.stageMap.highlightPoints[3][0]) || (tile[1] != gm.stageMap.highlightPoints[3][1])) {
                        popup = new MessageDialog();
                        popup.showWithDefaultId("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                        return true;
                    }
                    else {
                        // Highlights are cleared before the step becomes 16. `setStage(16)` does
                        // no setup and only records the step, while the game receives this key.
                        gm.stageMap.highlightPoints = null;
                        setStage(16);
                        return false;
                    }
                }

                switch (key) {
                    case -5:
                    case Canvas.KEY_NUM5:
                    case -7: {
                        if (gm.battleScreen.state == 2) {
                            if (gm.buildPanel.getSelectedTower().towerType != 1) {
                                popup = new MessageDialog();
                                popup.showWithDefaultId("目前只能选择“天龙图腾”", 1, this, true);
                                return true;
                            }
                        }
                        else if (gm.battleScreen.state == 3) {
                            Tower tower = gm.buildPanel.getSelectedTower();
                            int[] tile = gm.stageMap.pixelToTile(tower.position.x, tower.position.y + 7);
                            if ((tile[0] != gm.stageMap.highlightPoints[3][0]) || (tile[1] != gm.stageMap.highlightPoints[3][1])) {
                                popup = new MessageDialog();
                                popup.showWithDefaultId("目前还不能随意建造，请选择蓝色地块。", 1, this, true);
                                return true;
                            }
                            else {
                                gm.stageMap.highlightPoints = null;
                                setStage(16);
                            }
                        }
                        else {
                            // In any battle state other than 2 or 3, the key is consumed when
                            // `TileMap.findUnitAtCursor` returns a unit. Otherwise it passes to
                            // the game.
                            if (TileMap.findUnitAtCursor() != null) {
                                return true;
                            }
                        }

                        return false;
                    }

                    default: {
                        return handleSpecialKey(key);
                    }
                }
            }
            case 16: {
                // Like step 9, only navigation keys reach the game, and -6 opens the quit prompt.
                return handleSpecialKey(key);
            }
            case 18: {
                switch (key) {
                    case Canvas.KEY_NUM0: {
                        // Key 0 resumes the game and then reaches `return false`, so the game also
                        // receives it. The step stays 18.
                        gm.resume();
                        break;
                    }

                    default:{
                        popup = new MessageDialog();
                        popup.showWithDefaultId("请按0键使用技能。", 1, this, true);
                        return true;
                    }
                }

                break;
            }
        }

        return false;
    }

    // Left soft key asks whether to quit the tutorial; arrow keys and 2/4/6/8 pass through, all others are swallowed.
    private boolean handleSpecialKey(int key) {
        switch (key) {
            case -6: {
                GameManager gm = GameManager.instance;
                gm.pause();
                // The current battle screen state is stored so that `onDialogResult` can restore it
                // if the quit prompt is declined.
                savedStage = gm.battleScreen.state;
                // The battle screen switches to state 13 while the prompt is open. A confirmed
                // quit later goes to step 99, which sets state 6 instead.
                gm.battleScreen.setState(13);
                popup = new MessageDialog();
                popup.show(2, "您想结束游戏教学吗？", 24, this, true);
                return true;
            }
            case -1:
            case -2:
            case -3:
            case -4:
            case Canvas.KEY_NUM2:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
            case Canvas.KEY_NUM8:
                // Returning false lets these navigation keys reach the game.
                break;
            default: {
                return true;
            }
        }

        return false;
    }

    /**
     * Setup runs first and `stage` is assigned last, so anything called during setup still sees
     * the previous step. Steps 8, 16 and 18, and any other unlisted value, get no setup and only
     * change `stage`.
     */
    public final void setStage(int nextStage) {
        GameManager gm = GameManager.instance;
        switch (nextStage) {
            case 1: {
                gm.pause();
                dialog = new ScrollText();
                // Entries are shown in the order they are added. Each entry carries a speaker
                // name, its text and one portrait from `headImages`.
                dialog.addEntry("郭靖", "这是大汗第一次派我守城，敌人的进攻凶狠无情，我可不能输了！但我守城的经验不足，要不要问问大汗呢？", headImages[0]);
                break;
            }
            case 2: {
                // Step 2 is the yes/no prompt. Its answer arrives through `onDialogResult` rather
                // than `handleKey`.
                popup = new MessageDialog(0);
                popup.show(1, "是否进入教学模式？", 24, this, true);
                break;
            }
            case 3: {
                dialog = new ScrollText();
                dialog.addEntry("郭靖", "算了，我想应该没有问题的！", headImages[0]);
                break;
            }
            case 4: {
                dialog = new ScrollText();
                dialog.addEntry("郭靖", "还是向大汗请教一下吧！", headImages[0]);
                dialog.addEntry("成吉思汗", "哦！郭靖啊，第一次率兵进行城防战是不是有些紧张？没关系，我来告诉你其中的要诀！", headImages[2]);
                dialog.addEntry("郭靖", "是！多谢大汗！", headImages[0]);
                break;
            }
            case 5: {
                dialog = new ScrollText();
                dialog.addEntry("成吉思汗", "郭靖，你看好了！我们的任务就是阻止敌人一波又一波的进攻，你看右上方有个数字。", headImages[2]);
                dialog.addEntry("郭靖", "看到了！", headImages[0]);
                dialog.addEntry("成吉思汗", "对，这个数字代表我方城池的耐久度。", headImages[2]);
                break;
            }
            case 6: {
                // The first marker tile is converted to pixels, and the view is aimed 88 pixels to
                // the left of it and 104 pixels above it.
                int[] point = gm.stageMap.tileToPixel(gm.stageMap.markerPoints[0][0], gm.stageMap.markerPoints[0][1]);
                gm.stageMap.setViewTarget(point[0] - 88, point[1] - 104, false);
                dialog = new ScrollText();
                dialog.addEntry("成吉思汗", "每当一个敌人逃到出口。耐久度就会减少一点 。", headImages[2]);
                dialog.addEntry("成吉思汗", "一旦多于五个敌人通过后，我们的城就被敌人攻破，全军覆没了。", headImages[2]);
                dialog.addEntry("郭靖", "好的，我知道了，大汗！", headImages[0]);
                break;
            }
            case 7: {
                // Example: the view target becomes (434 − 44, 287 − 104) = (390, 183). Step 11
                // checks the cursor against all four of these tiles, while step 8 checks only
                // against the fourth, {41, 16}.
                int[] point = new int[]{434, 287};
                int[][] highlight = {{42, 15}, {41, 15}, {40, 15}, {41, 16}};
                gm.stageMap.highlightPoints = highlight;
                gm.stageMap.setViewTarget(point[0] - 44, point[1] - 104, false);
                dialog = new ScrollText();
                dialog.addEntry("成吉思汗", "好！现在我来教你建塔！", headImages[2]);
                dialog.addEntry("成吉思汗", "现在在蓝色的地方按中键，然后选择落雷塔点确定。", headImages[2]);
                break;
            }
            case 10: {
                gm.pause();
                dialog = new ScrollText();
                dialog.addEntry("郭靖", "大汗，看上去这个塔的威力有限啊！", headImages[0]);
                dialog.addEntry("郭靖", "要是敌军再多一点的话，我们可能就挡不住了。", headImages[0]);
                dialog.addEntry("成吉思汗", "哈哈，别慌，你试试在塔的位置按中键后点升级。", headImages[2]);
                dialog.addEntry("成吉思汗", "每种塔都有五个级别，升级后他们的威力会提升，而且外形也变得更威风！", headImages[2]);
                break;
            }
            case 12: {
                gm.pause();
                dialog = new ScrollText();
                dialog.addEntry("成吉思汗", "恩，做得很好，郭靖！", headImages[2]);
                break;
            }
            case 14: {
                gm.pause();
                dialog = new ScrollText();
                dialog.addEntry("郭靖", "大汗，敌人好像越来越多了，我们该怎么办！", headImages[0]);
                dialog.addEntry("成吉思汗", "哈哈，现在轮到我们的天龙图腾登场了！", headImages[2]);
                dialog.addEntry("成吉思汗", "郭靖，你在这个地方建造一个天龙图腾。", headImages[2]);
                dialog.addEntry("郭靖", "是！大汗！", headImages[0]);
                break;
            }
            case 15: {
                gm.pause();
                // Example: the view target becomes (351 − 44, 236 − 104) = (307, 132). Only the
                // fourth tile, {34, 12}, is accepted by step 15's build check.
                int[] point = new int[]{351, 236};
                int[][] highlight = {{33, 12}, {32, 12}, {33, 13}, {34, 12}};
                gm.stageMap.highlightPoints = highlight;
                gm.stageMap.setViewTarget(point[0] - 44, point[1] - 104, false);
                popup = new MessageDialog();
                popup.showWithDefaultId("请在蓝色地块建造天龙图腾。", 1, this, true);
                break;
            }
            case 9: {
                // No conversation or popup opens, so from now on keys go straight to step 9's
                // rule.
                gm.resume();
                break;
            }
            case 11: {
                // While this popup is open, every key goes to it. The step 11 rules only apply
                // after `onDialogResult` clears it.
                popup = new MessageDialog();
                popup.showWithDefaultId("将落雷塔升级。", 1, this, true);
                break;
            }
            case 13: {
                // The battle screen state is set before resuming, so play restarts in state 1.
                gm.battleScreen.setState(1);
                gm.resume();
                break;
            }
            case 17: {
                gm.pause();
                dialog = new ScrollText();
                dialog.addEntry("成吉思汗", "天龙图腾的作用是减慢敌人的移动速度，你一定要好好利用它！", headImages[2]);
                dialog.addEntry("郭靖", "是！大汗！", headImages[0]);
                dialog.addEntry("成吉思汗", "恩，最后再提醒你：如果敌人攻得实在太猛，你可以发动特殊技能，或许能反败为胜！", headImages[2]);
                dialog.addEntry("郭靖", "特殊技能？", headImages[0]);
                dialog.addEntry("成吉思汗", "没错！你现在按0键试试吧！", headImages[2]);
                break;
            }
            case 20: {
                dialog = new ScrollText();
                dialog.addEntry("成吉思汗", "靖儿！你再来看他旁边，这是我们西征战利品，通过它可以看到即将出现的敌人！", headImages[2]);
                dialog.addEntry("郭靖", "哦！原来如此！", headImages[0]);
                dialog.addEntry("成吉思汗", "恩，这敌人共分为三种：普通敌人，重甲敌人和飞行敌人，每种敌人如果用对应的塔来对付，那么将会事半功倍！相反则事倍功半了！", headImages[2]);
                dialog.addEntry("郭靖", "好的！多谢大汗指点，郭靖懂了！", headImages[0]);
                dialog.addEntry("成吉思汗", "恩，那个旁边的数字是告诉我们本关还有多少波敌人，你也要注意，时刻关注！", headImages[2]);
                dialog.addEntry("郭靖", "大汗放心吧！", headImages[0]);
                break;
            }
            case 19: {
                gm.pause();
                dialog = new ScrollText();
                dialog.addEntry("成吉思汗", "天龙图腾的作用是减慢敌人的移动速度，你一定要好好利用它！", headImages[2]);
                dialog.addEntry("郭靖", "是！大汗！", headImages[0]);
                dialog.addEntry("成吉思汗", "靖儿，现在敌人的主力要攻来了，你自己多加小心！", headImages[2]);
                dialog.addEntry("郭靖", "大汗放心！郭靖一定死守此城！", headImages[0]);
                break;
            }
            case 99: {
                // The end of the tutorial, reached from step 3, step 19 or a confirmed quit. No
                // conversation or popup opens, and `handleKey` then passes every key to the game.
                gm.battleScreen.setState(6);
                gm.stageMap.highlightPoints = null;
                break;
            }
        }
        stage = nextStage;
    }

    public final void onDialogResult(int dialogId, int button) {
        // Dialog 1 is the answer to the step-2 question. Button 16 takes the short path (stage
        // 3, then 99); any other button starts the full tutorial at stage 4.
        switch (dialogId) {
            case 1: {
                if (button == 16) {
                    setStage(3);
                }
                else {
                    setStage(4);
                }
                break;
            }
            case 2: {
                // Dialog 2 is the answer to the quit prompt. Button 8 ends the tutorial. Any
                // other button restores the battle screen state saved by `handleSpecialKey`,
                // without resuming the game.
                if (button != 8) {
                    // Here `savedStage` still holds the state stored when the prompt opened, so
                    // the battle screen leaves state 13 and returns to it.
                    GameManager.instance.battleScreen.setState(savedStage);
                }
                else {
                    setStage(99);
                }
                break;
            }
        }

        // Runs for every dialog id, including unknown ones. It always drops the popup so that keys
        // reach the stage logic again.
        MessageDialog.getTextRenderer().table.clear();
        popup = null;
    }

}
