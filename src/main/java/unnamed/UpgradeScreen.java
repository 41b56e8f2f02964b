/*
 * Tower upgrade screen drawn over a tiled grid. The constructor loads its images and the upgrade
 * animation, takes the tower under the map cursor and moves the stage view to it. paint picks its
 * content by mode: the animation, a comparison of current and next-level stats, or the targeting
 * strategy list. It then draws softkeys and any popup. setMode(3) opens the demolish confirmation,
 * which is answered through onDialogResult.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Receives the demolish dialog result through onDialogResult and supplies sprite images through
 * loadImages and loadImageGrid.
 */
public final class UpgradeScreen
        implements DialogListener, Callback

{

    /**
     * The tower currently being upgraded.
     */
    public Tower tower;
    /**
     * Placed at (88, 104), the centre of the 176x208 screen.
     */
    public MovableSprite animation;

    /**
     * The message dialog currently being displayed, or null if no
     * dialog is up.
     */
    public MessageDialog popup;

    /**
     * Number of frames painted; the animation advances every fourth frame.
     */
    private int frameCounter;

    // 0: upgrade animation, 1: upgrade details, 2: attack strategy, 3: demolish prompt
    public int mode;
    /**
     * Row highlighted in the strategy list.
     */
    public int strategyIndex;
    public BattleScreen battleScreen;
    private Image blueNumberImage;
    private Image yellowNumberImage;
    private Image gridBackground;
    private Image optionIcon;
    private Image upgradeImage;
    /**
     * Horizontal shift of the scrolling strategy description; it falls by one each frame and wraps
     * around.
     */
    private int scrollOffset;

    public UpgradeScreen(BattleScreen paramBattleScreen)
    {
        this.popup = null;

        this.battleScreen = paramBattleScreen;
        try {
            this.blueNumberImage   = Gfx.createImage("/g_num_blue.png");
            this.yellowNumberImage = Gfx.createImage("/g_num_yellow_big.png");
            this.gridBackground    = Gfx.createImage("/alpha_grid.png");
            this.optionIcon        = Gfx.createImage("/popmsg_option.png");

            // The screen passes itself as the callback, so loadImages and loadImageGrid resolve
            // the .anu path to its PNG.
            FrameData localFrameData = SpriteLoader.loadSpriteSet("/UI_TowerUpgrade.anu", false, this);
            this.animation = new MovableSprite(localFrameData, 88, 104);
            this.animation.setSequence(0);
            this.animation.setFrame(0);
            this.animation.loopTarget = 0;
        } catch (Exception localException) {
            // Load failures are only printed; construction continues, and any field not yet
            // assigned stays null.
            localException.printStackTrace(); }
        // The tower is used on the next line, so this screen must only be opened with a tower
        // under the cursor.
        this.tower = TileMap.findUnitAtCursor();
        // Offsets the tower position by half the 176x208 screen, with 40 more taken off y. For a
        // tower at (200, 300) this gives (112, 156).
        GameManager.instance.stageMap.setViewTarget(
                this.tower.position.x - 176 / 2,
                this.tower.position.y - 208 / 2 - 40, true);
    }

    public final void paint(Graphics paramGraphics)
    {
        this.frameCounter += 1;
        // The grid is tiled first and the tower drawn over it, so the panels below cover both.
        Gfx.tileImage(paramGraphics, 0, 0, 176, 208, this.gridBackground);
        this.tower.paint(paramGraphics);
        switch (this.mode) {
            case 0:
                this.animation.paintParts(paramGraphics);
                // frameCounter grows in every mode, but the animation only moves on every fourth
                // painted frame.
                if (this.frameCounter % 4 == 0)
                    this.animation.advance();
                break;
            case 1:
                paramGraphics.setColor(0);
                paramGraphics.drawRoundRect(0, 43, 162, 148, 8, 8);
                paramGraphics.setColor(10641449);
                paramGraphics.fillRect(1, 44, 161, 147);
                paramGraphics.setColor(12617792);

                paramGraphics.fillRect(7, 50, 148, 134);

                // Crops 17x19 pixels at (37, 0) from upgradeImage, which is only set once
                // loadImages has run.
                Gfx.drawImageClipped(paramGraphics, 40, 33, this.upgradeImage, 37, 0, 17, 19, 20);

                paramGraphics.setColor(16777215);
                paramGraphics.drawString(TowerBuildPanel.statNames[0], 24, 62, 20);

                paramGraphics.drawString(TowerBuildPanel.statNames[2], 24, 86, 20);

                paramGraphics.drawString(TowerBuildPanel.statNames[1], 24, 110, 20);

                paramGraphics.drawString(TowerBuildPanel.statNames[3], 24, 134, 20);

                // One 17x6 marker per stat row, placed 24 pixels apart to match the rows.
                Gfx.drawImageClipped(paramGraphics, 88, 68, this.upgradeImage, 34, 35, 17, 6, 20);
                Gfx.drawImageClipped(paramGraphics, 88, 92, this.upgradeImage, 34, 35, 17, 6, 20);
                Gfx.drawImageClipped(paramGraphics, 88, 116, this.upgradeImage, 34, 35, 17, 6, 20);
                Gfx.drawImageClipped(paramGraphics, 88, 140, this.upgradeImage, 34, 35, 17, 6, 20);

                paramGraphics.setColor(16777215);
                paramGraphics.drawString(TowerBuildPanel.statNames[4], 67, 163, 20);

                paramGraphics.setColor(16777215);
                // Current level on the left and next level on the right, each followed by the
                // level character.
                Gfx.drawDigits(paramGraphics, this.yellowNumberImage, this.tower.level + "", 13, 32, 20);
                Gfx.drawDigits(paramGraphics, this.yellowNumberImage, this.tower.level + 1 + "", 58, 32, 20);
                TextUtil.drawText(paramGraphics, "级", 27, 36);
                TextUtil.drawText(paramGraphics, "级", 72, 36);

                TextUtil.drawStringColor(paramGraphics, TowerDefenseData.towerInfo[this.tower.towerType][0], 157, 35, 24);

                // Upgrade cost is the entry for the next level: at level 1 it reads dataOffsetCost
                // + 2. Each stat takes a run of per-level entries that starts at its offset.
                int costValue = Tower.levelData[this.tower.towerType][Tower.dataOffsetCost + this.tower.level + 1];
                Gfx.drawDigits(paramGraphics, GameManager.instance.battleScreen.yellowNumFont, costValue + "", 107, 165, 20);

                int yPos = 64;
                // Rows are drawn at y = 64, 88, 112, 136, next to the labels drawn at 62, 86, 110
                // and 134.
                for (int row = 0; row < 4; row++) {
                    int leftValue = 0;
                    int rightValue = 0;
                    int towerLevel = this.tower.level;
                    switch (row) {
                        case 0:
                            leftValue = Tower.levelData[this.tower.towerType][Tower.dataOffsetDamage + towerLevel];
                            rightValue = Tower.levelData[this.tower.towerType][Tower.dataOffsetDamage + towerLevel + 1];
                            break;
                        case 1:
                            leftValue = Tower.levelData[this.tower.towerType][Tower.dataOffsetInterval + towerLevel];
                            rightValue = Tower.levelData[this.tower.towerType][Tower.dataOffsetInterval + towerLevel + 1];
                            // The interval is shown as a rate, 10000 / interval: 500 gives 20 and
                            // 250 gives 40. Only the current interval is checked, so when it is
                            // nonzero the next level's interval must be nonzero too. A zero
                            // current interval leaves both values raw.
                            if (leftValue != 0) {
                                leftValue = 10000 / leftValue;
                                rightValue = 10000 / rightValue;
                            }
                            break;
                        case 2:
                            leftValue = Tower.levelData[this.tower.towerType][Tower.dataOffsetRange + towerLevel];
                            rightValue = Tower.levelData[this.tower.towerType][Tower.dataOffsetRange + towerLevel + 1];
                            break;
                        case 3:
                            leftValue = Tower.levelData[this.tower.towerType][Tower.dataOffsetSplash + towerLevel];
                            rightValue = Tower.levelData[this.tower.towerType][Tower.dataOffsetSplash + towerLevel + 1];
                    }

                    Gfx.drawDigits(paramGraphics, this.blueNumberImage, leftValue + "", 63, yPos, 20);
                    Gfx.drawDigits(paramGraphics, this.blueNumberImage, rightValue + "", 111, yPos, 20);
                    yPos += 24;
                }

                break;
            // Mode 3 adds no panel; the demolish popup is drawn at the end of paint.
            case 2:
                drawStrategyPanel(paramGraphics);
        }

        // Softkeys and any popup are drawn in every mode, after the panel.
        this.battleScreen.drawSoftkeys(paramGraphics, 0, 1);

        if (this.popup != null)
            this.popup.paint(paramGraphics);
    }

    /**
     * Lists three strategies. strategyIndex is highlighted and must be 0..2 to index the
     * description array; the tower's targetStrategy is marked as the current one.
     */
    private void drawStrategyPanel(Graphics paramGraphics)
    {
        paramGraphics.setColor(0);
        int x = 0;
        int y = 43;
        int width = 162;
        int height = 148;
        paramGraphics.drawRoundRect(x, y, width, height, 8, 8);
        paramGraphics.setColor(10641449);
        // Same panel frame and fill as the stats view in mode 1.
        paramGraphics.fillRect(x + 1, y + 1, width - 1, height - 1);

        paramGraphics.setColor(12617792);
        paramGraphics.fillRect(x + 7, y + 7, width - 14, height - 14);

        Gfx.drawOutlinedText(paramGraphics, "攻击策略", 88, y - 1, 17, 0, 16777215);

        String[] arrayOfString = { "平均", "强攻", "智取" };

        // Rows start at y = 70 and are spaced one line height plus 5.
        int yPos = 70;
        int lineSpacing = UiFont.lineHeight + 5;
        for (int tabIndex = 0; tabIndex < 3; tabIndex++)
        {
            int textColor = 0;
            if (tabIndex == this.strategyIndex) {
                textColor = 16676864;
            }
            // The current-strategy tag follows the tower's setting and is independent of the
            // highlighted row.
            if (tabIndex == this.tower.targetStrategy) {
                Gfx.drawOutlinedText(paramGraphics, "（当前策略）", 60, yPos, 20, 0, 16777215);
            }

            Gfx.drawOutlinedText(paramGraphics, arrayOfString[tabIndex], 30, yPos, 20, textColor, 16777215);
            Gfx.drawImageClipped(paramGraphics, 25, yPos + UiFont.lineHeight / 2, this.optionIcon, 10, 0, 10, 10, 10);

            yPos += lineSpacing;
        }

        String[] cmdStrings = {
                "平均将攻击最先进入范围的敌人",
                "强攻将优先攻击范围内最强的敌人",
                "智取将优先攻击范围内最弱的敌人"
        };
        String str4 = cmdStrings[this.strategyIndex];

        // scroll the description through a clipped box
        paramGraphics.setClip(5, 164, 142, 26);
        int textYPosition = 164 + (26 - UiFont.lineHeight) / 2;
        Gfx.drawOutlinedText(paramGraphics, str4, 5 + this.scrollOffset, textYPosition, 20, 0, 16777215);

        this.scrollOffset -= 1;

        int textWidth = UiFont.font.stringWidth(str4);
        if (this.scrollOffset < -textWidth)
            this.scrollOffset = (5 + 137);

        // Restores the full-screen clip so the softkeys and popup drawn afterwards are not cut
        // off.
        paramGraphics.setClip(0, 0, 176, 208);
    }

    /**
     * Set upgrade-screen UI mode, doing any necessary initialization
     * by triggering animations, creating dialogs, etc.
     *
     * @param paramInt   UI mode.
     */
    public final void setMode(int paramInt)
    {
        switch (paramInt)
        {
            case 0:
                // Returning to mode 0 replays the upgrade animation from sequence 0.
                this.animation.setSequence(0);
                break;
            case 3:
                this.popup = new MessageDialog();
                int cost = Tower.levelData[this.tower.towerType][Tower.dataOffsetCost + this.tower.level];
                // The refund is half the cost entry of the current level, with integer division: a
                // cost of 75 gives 37.
                String popupText = "您将获得" + (cost / 2) + "个金币，是否拆除？";
                // Dialog id 1 is the case onDialogResult handles.
                this.popup.show(1, popupText, 24, this, true);
        }

        // The mode is stored for every value, including 1 and 2, which need no setup.
        this.mode = paramInt;
    }

    public final void onDialogResult(int dialogId, int button)
    {
        switch (dialogId)
        {
            case 1:
                // Button 8 demolishes the tower and sets the battle screen to state 1. Any other
                // button returns to the animation.
                if (button == 8) {
                    this.tower.demolish();
                    this.battleScreen.setState(1);
                    break;
                }
                setMode(0);
                break;
        }

        // Runs for any dialog id: the renderer table is cleared and popup removed, so paint stops
        // drawing the dialog.
        MessageDialog.getTextRenderer().table.clear();

        this.popup = null;
    }

    private static String mapResourcePath(String paramString)
    {
        String str = null;
        // Only the upgrade animation path is mapped; any other path gives null.
        boolean bool = paramString.equals("/UI_TowerUpgrade.anu");

        if (bool)
        {
            str = "/UI_TowerUpgrade.png";
        }
        return str;
    }

    public final Image[] loadImages(String paramString, int paramInt1, int paramInt2)
    {
        String str = mapResourcePath(paramString);
        Image[] arrayOfImage = SpriteLoader.loadImages(str);
        // The first image is kept for the cropped icons in the stats panel, so the array must not
        // be empty.
        this.upgradeImage = arrayOfImage[0];

        return arrayOfImage;
    }

    public final Image[] loadImageGrid(String paramString, int paramInt1, int paramInt2, int paramInt3, int paramInt4, int paramInt5, int paramInt6)
    {
        String str = mapResourcePath(paramString);

        // Crops from the mapped PNG with the four middle parameters. Unlike loadImages, it does
        // not set upgradeImage.
        Image[] arrayOfImage = SpriteLoader.cropImages(str, paramInt2, paramInt3, paramInt4, paramInt5);

        return arrayOfImage;
    }
}
