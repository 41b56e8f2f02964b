/*
 * Runs one battle stage of a tile-map game in which the player places and upgrades towers against
 * waves of soldiers. reset loads images and the shared session, then ends in state 12, where
 * update pans the camera over the first spawn point, marker point and start point before a story
 * script (state 10) or the stage 6 intro dialog (state 21) starts play. paint and handleKey
 * dispatch on the inherited state number, and setState runs a state's entry action before storing
 * the new number. Money, lives, the stage index and the saved byte records live in GameManager and
 * other static fields, which this screen reads and writes directly. Three fields, overlayMenu,
 * itemShop and dialog, take paint and keys ahead of the state switch whenever they are non-null.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The battle screen is a state machine kept in state. paint and handleKey dispatch on the state,
 * and setState runs each state's entry action. The unlock overlay, then the item shop, then any
 * message dialog take paint and keys ahead of the current state.
 */
public final class BattleScreen extends Drawable implements DialogListener, Callback {
    /**
     * Shared GameManager instance, set in reset and set to null in release. Most methods
     * dereference it without a check, so none of them may run before reset has assigned it or
     * after release has cleared it.
     */
    private GameManager session;
    /**
     * Message dialog drawn over the current state. While it is non-null, paint draws it last and
     * handleKey gives it every key. onDialogResult sets it back to null, except when dialog 3
     * chains straight into dialog 4.
     */
    private MessageDialog dialog;
    /**
     * Script shown in state 10. It is built by the playChapter methods or by the stage 1 branch of
     * setState(10). If it is null when state 10 paints, paint switches to state 1. The state 10
     * key handler clears it once the last entry has been read.
     */
    private ScrollText storyDialog;
    /**
     * Banner for states 4, 5 and 6, loaded on first use by drawCombatBanner. Setting it to null
     * makes the next banner call reload the image and restart the slide from the left edge.
     */
    private Image combatImage;
    /**
     * Label strip of eight equal-height rows. drawSoftkeys picks a row by index and draws it at
     * either bottom corner.
     */
    private Image softkeyImage;
    /**
     * Bubble background used both for the placement preview values and for the tower name bubble.
     * Its width also caps slideOffset.
     */
    private Image addValueBg;
    /**
     * Width and height of addValueBg, cached in reset so that drawTowerBubble does not query the
     * image every frame.
     */
    private int addValueBgWidth;
    private int addValueBgHeight;
    /**
     * Level label drawn inside the tower bubble. towerLvWidth is added to its x to find where the
     * level digits start.
     */
    private Image towerLvImage;
    private int towerLvWidth;
    private Image addValueIcon;
    /**
     * Digit strip for Gfx.drawDigits. Every width calculation here takes one tenth of its width
     * per digit, so it holds ten equal glyphs side by side.
     */
    private Image smallNumFont;
    /**
     * Digit strip for money, lives, levels and the stage 6 count. Like smallNumFont, one digit is
     * one tenth of its width, and that is how right-aligned numbers get their start x.
     */
    public Image yellowNumFont;
    /**
     * Selected pause menu entry, 0 to 3. setState(15) also reads it to choose between the two info
     * texts. On stage 6, entry 0 is never selected, because setState(8) starts at 1 and both
     * navigation keys skip 0.
     */
    private int menuIndex;
    /**
     * Tiled over the whole 176 by 208 screen behind the banners of states 4 to 6 and behind the
     * pause menu, above the HUD drawn first.
     */
    private Image alphaGrid;
    /**
     * Sheet of 10 by 10 icons. Source x 10 is used for the selected pause entry and source x 20
     * for the others.
     */
    private Image optionIcon;
    /**
     * Five equal cells side by side, one per soldier type index 0 to 4 returned by the lookup in
     * drawStageBar and drawStageQueue.
     */
    private Image queueImage;
    /**
     * Nine portrait slots, indexed by portrait number. loadPortraits fills the slots a script
     * needs, and entering state 1 nulls all of them again.
     */
    private Image[] portraits;
    /**
     * State entered when the story script ends. A value of 5 makes the playChapter methods and the
     * stage 1 branch pick the closing script and leave it unchanged. The other scripts overwrite
     * it with 1, 7 or 18.
     */
    public int nextState;
    /**
     * Exists only while the key settings are open. It is created on entry to state 14, then
     * released and set to null when those settings are left through the left soft key or select.
     */
    private KeySettingScreen keySettingScreen;
    /**
     * Help or about screen for state 15, built in setState(15). It is released and set to null
     * when the right soft key leaves state 15.
     */
    private Drawable infoScreen;
    /**
     * Unlock screen created by update when the last wave is reached and product 1 is not unlocked.
     * While non-null it receives every paint and key, and the state switch is skipped.
     */
    public SmsUnlockScreen overlayMenu;
    /**
     * Shop opened by the right soft key in states 1 and 13 through handleMapKey, which also pauses
     * the session. handleKey closes it on an unconsumed right soft key.
     */
    public ItemShop itemShop;
    /**
     * Set by the chapter scripts whose nextState is 18. When the story closes, it decides which
     * nextState the mission panel gets.
     */
    private boolean victoryFlag;
    /**
     * Cleared on entry to state 4. Like the stage flags reset there, it starts over for the next
     * attempt.
     */
    public boolean goalFailRecorded;
    /**
     * Tile coordinates (x, y) to move the cursor and camera to once the story in state 10
     * finishes. They are used once and then set to null.
     */
    public int[] pendingTarget;
    /**
     * Stage 6 only. It is built off-screen in reset and drawn at the bottom of the HUD next to
     * levelProgress.
     */
    private Image labelImage;
    /**
     * Image drawn at the top of the state 17 tower presentation. It is loaded on entry to state 17
     * and dropped when the left soft key leaves.
     */
    private Image titleImage;
    /**
     * Reused 500-slot buffer that drawHud fills with projectiles, towers and soldiers and then
     * sorts by y before painting. It is allocated in reset.
     */
    private Sprite[] sprites;
    /**
     * Build panel tower shown animated in state 17, with its name called out once the slide-in
     * finishes.
     */
    private Tower unlockedTower;
    /**
     * HUD atlas. drawHud and drawStageBar copy fixed sub-rectangles from it for the top bar, the
     * counters' icons and the steps-left label.
     */
    private Image uiFieldImage;
    /**
     * Static, so it survives across BattleScreen instances. update clears it the first time
     * StageSpawner.lastWaveReached is seen, and nothing in this class sets it to true again, so
     * the unlock check runs at most once while the class stays loaded.
     */
    public static boolean introShown = true;
    /**
     * Grows by 5 per painted frame while a tower is under the cursor, up to the bubble width, so
     * the bubble slides out. It returns to 0 when no eligible tower is under the cursor.
     */
    private int slideOffset = 0;
    /**
     * Number of banner calls since the banner image was loaded. drawCombatBanner multiplies it by
     * the elapsed ticks to get the slide offset.
     */
    private int frameCount;
    /**
     * tickCount at the moment the banner image was loaded. The banner's elapsed ticks are measured
     * from this value.
     */
    private int startFrame;
    /**
     * False only while the quit prompt from the pause menu is open. It hides the pause soft keys,
     * and the next select key the dialog receives sets it back to true.
     */
    private boolean menuOpen = true;
    /**
     * titleWidth, titleHeight, titleX and titleY describe the 120 by 120 presentation box in state
     * 17. titleX starts at -120 and slides right to its final x.
     */
    private int titleWidth;
    private int titleHeight;
    private int titleX;
    private int titleY;
    /**
     * Four pause menu labels. Entry i is drawn at y = 78 + lineHeight * i and selected by
     * menuIndex i, so the order here must match the cases in handleKey's state 8 branch.
     */
    private static String[] menuItems = {
        "\u4efb\u52a1\u62a5\u544a",
        "\u6e38\u620f\u8bbe\u7f6e",
        "\u6e38\u620f\u5e2e\u52a9",
        "\u9000\u51fa\u6e38\u620f"
    };

    /**
     * The overlay and item shop replace the whole frame. A message dialog is painted last,
     * over whichever state is shown.
     */
    final void paint(Graphics graphics) {
        // Because of these early returns, the current state draws nothing while an overlay is up,
        // including transitions made inside paint such as the tutorial handover in state 1 or the
        // state 10 fallback.
        if (overlayMenu != null) {
            this.overlayMenu.paint(graphics);
            return;
        }
        if (itemShop != null) {
            itemShop.paint(graphics);
            return;
        }
        // Some cases change state from inside paint: state 1 moves to 13, state 10 with no script
        // moves to 1, and banner 0 in state 6 moves to 1. A frame can therefore switch state
        // without any key being pressed.
        switch (this.state) {
            case 0:
                // State 0 is only usable while reset runs. At its end reset sets
                // Drawable.loadingScreen to null and enters state 12, so painting state 0 after
                // that would find no loading screen.
                Drawable.loadingScreen.paint(graphics);
                break;
            case 1:
                drawHud(graphics);
                drawSoftkeys(graphics, 2, 7);
                // The story sequence is drawn over the map and soft keys. While it exists, the
                // state 1 key handler swallows every key.
                if (session.storySequence != null) {
                    session.storySequence.paintScene(graphics);
                }
                // When the tutorial has finished its stage 16, play hands over to the tutorial
                // state 13 and the tutorial moves to stage 19. The test runs every frame but
                // matches only once, because the stage changes right after.
                if (this.session.tutorial != null && this.session.tutorial.finished && this.session.tutorial.stage == 16) {
                    setState(13);
                    this.session.tutorial.setStage(19);
                }
                // Drawn last in state 1 so the name bubble sits above sprites and soft keys.
                drawTowerBubble(graphics);
                break;
            case 2:
                if (this.session.buildPanel != null) {
                    this.session.buildPanel.paint(graphics);
                }
                if (this.session.tutorial != null) {
                    this.session.tutorial.paint(graphics);
                }
                break;
            case 3:
                drawHud(graphics);
                drawSoftkeys(graphics, -1, 1);
                // Placement preview: the selected tower follows the cursor, and on a buildable
                // spot a bubble shows the damage and range bonus for the height of the stack under
                // the cursor.
                Graphics graphics2 = graphics;
                BattleScreen battle = this;
                if (battle.session.buildPanel != null) {
                    Tower tower = battle.session.buildPanel.getSelectedTower();
                    // Each stack level adds 6 to damage and 7 to range. A height of 2 shows 12 and
                    // 14 and stores them in damageBonus and rangeBonus. A spot that cannot be
                    // built on zeroes both, so no stale bonus carries into the built copy.
                    int stackHeight = battle.session.stageMap.getCursorStackHeight();
                    int[] cursorPixel = battle.session.stageMap.getCursorPixel();
                    tower.paint(graphics2);
                    if (!tower.isPlaceable()) {
                        tower.damageBonus = 0;
                        tower.rangeBonus = 0;
                    } else {
                        // The cursor pixel is converted to screen space by subtracting the view
                        // origin. The bubble then sits 20 px to the right and 50 px above it, and
                        // the two values are drawn 5 and 22 px below its top.
                        int x = cursorPixel[0] - TileMap.viewX + 20;
                        int y = (cursorPixel[1] - TileMap.viewY - 50);
                        graphics2.drawImage(battle.addValueBg, x, y, 20);
                        int valueX = x + 30;
                        y += 5;
                        GameCanvas.instance.textRenderer.drawShadowText(graphics2, "\u5a01\u529b", x, y, 20, 0, 16777215);
                        // addValueIcon holds three equal-width frames. Frame 0 is drawn before
                        // each number and frame 2 (source x iconWidth << 1) after it, and the
                        // number starts right after the first icon.
                        int iconWidth = battle.addValueIcon.getWidth() / 3;
                        int iconHeight = battle.addValueIcon.getHeight();
                        Gfx.drawImageClipped(graphics2, valueX, y, battle.addValueIcon, 0, 0, iconWidth, iconHeight, 20);
                        int damageX = valueX + iconWidth;
                        String damage = new StringBuffer().append("").append(stackHeight * 6).toString();
                        tower.damageBonus = stackHeight * 6;
                        Gfx.drawDigits(graphics2, battle.smallNumFont, damage, damageX, y, 20);
                        // The trailing icon x is the digit start plus the digit count times one
                        // tenth of the font width. For "12" with a 60 px digit strip it lands 12
                        // px after the first digit.
                        Gfx.drawImageClipped(graphics2, damageX + damage.length() * battle.smallNumFont.getWidth() / 10, y, battle.addValueIcon, iconWidth << 1, 0, iconWidth, iconHeight, 20);
                        y += 17;
                        int rangeX = x + 30;
                        GameCanvas.instance.textRenderer.drawShadowText(graphics2, "\u8303\u56f4", x, y, 20, 0, 16777215);
                        Gfx.drawImageClipped(graphics2, rangeX, y, battle.addValueIcon, 0, 0, iconWidth, iconHeight, 20);
                        int rangeDigitX = rangeX + iconWidth;
                        String range = new StringBuffer().append("").append(stackHeight * 7).toString();
                        tower.rangeBonus = stackHeight * 7;
                        Gfx.drawDigits(graphics2, battle.smallNumFont, range, rangeDigitX, y, 20);
                        Gfx.drawImageClipped(graphics2, rangeDigitX + range.length() * battle.smallNumFont.getWidth() / 10, y, battle.addValueIcon, iconWidth << 1, 0, iconWidth, iconHeight, 20);
                    }
                }
                // The tutorial is drawn over the preview so its prompts stay visible while
                // placing.
                if (this.session.tutorial != null) {
                    this.session.tutorial.paint(graphics);
                    break;
                }
                break;
            case 4:
                drawHud(graphics);
                // The grid is tiled over the HUD before the banner, so the map stays visible
                // behind it. States 4, 5 and 6 show banners 2, 1 and 0.
                Gfx.tileImage(graphics, 0, 0, 176, 208, this.alphaGrid);
                drawCombatBanner(graphics, 2);
                // Only the left soft key is shown, and only states 4 and 5 act on it in handleKey.
                // State 6 shows no soft keys and ends on its own timer.
                drawSoftkeys(graphics, 0, -1);
                break;
            case 5:
                drawHud(graphics);
                Gfx.tileImage(graphics, 0, 0, 176, 208, this.alphaGrid);
                drawCombatBanner(graphics, 1);
                drawSoftkeys(graphics, 0, -1);
                break;
            case 6:
                drawHud(graphics);
                Gfx.tileImage(graphics, 0, 0, 176, 208, this.alphaGrid);
                drawCombatBanner(graphics, 0);
                break;
            case 7:
            case 18:
            case 19:
                drawHud(graphics);
                // States 7, 18 and 19 share this drawing. They differ in how setState creates the
                // panel and where its nextState leads.
                this.session.missionPanel.paint(graphics);
                break;
            case 8:
                drawHud(graphics);
                drawPauseMenu(graphics);
                // The pause soft keys are hidden while the quit prompt is open, so the dialog's
                // own keys are the only ones shown.
                if (this.menuOpen) {
                    drawSoftkeys(graphics, 0, 1);
                }
                break;
            case 9:
                drawHud(graphics);
                // The upgrade screen is created on entry to state 9 and dropped on entry to state
                // 1.
                if (this.session.upgradeScreen != null) {
                    this.session.upgradeScreen.paint(graphics);
                }
                if (this.session.tutorial != null) {
                    this.session.tutorial.paint(graphics);
                    break;
                }
                break;
            case 10:
                drawHud(graphics);
                // A missing script sends play straight back to state 1. This covers stages whose
                // playChapter method matched no branch.
                if (this.storyDialog == null) {
                    setState(1);
                    break;
                } else {
                    this.storyDialog.paint(graphics);
                    break;
                }
            case 12:
                drawHud(graphics);
                drawSoftkeys(graphics, 2, 7);
                break;
            case 13:
                drawHud(graphics);
                drawSoftkeys(graphics, 2, 3);
                drawTowerBubble(graphics);
                if (this.session.tutorial != null) {
                    this.session.tutorial.paint(graphics);
                    break;
                }
                break;
            case 14:
                // Releasing the mission panel here and on entry to state 14 means the key settings
                // never draw over a live panel, even if one was created while in this state.
                if (this.session.missionPanel != null) {
                    this.session.missionPanel.releaseImages();
                    this.session.missionPanel = null;
                }
                drawHud(graphics);
                // keySettingScreen is created by setState(14), so state 14 must only be entered
                // through setState.
                this.keySettingScreen.paint(graphics);
                drawSoftkeys(graphics, 0, -1);
                break;
            case 15:
                this.infoScreen.paint(graphics);
                break;
            case 17:
                drawHud(graphics);
                drawSoftkeys(graphics, 4, -1);
                // The box slides 20 px per frame until its left edge reaches 88 - titleWidth / 2,
                // which is 28 for a width of 120. Starting at -120 it reaches -100, -80 and so on,
                // and on the 8th frame the value 40 is clamped to 28.
                this.titleX += 20;
                if (this.titleX >= 88 - this.titleWidth / 2) {
                    this.titleX = 88 - this.titleWidth / 2;
                }
                // A filled rectangle covers the upper half of the box. Three upper half-ellipses
                // (0 to 180 degrees) are drawn on top of it with 12 and 18 px insets in
                // alternating colours, giving rings around the title.
                graphics.setColor(15257736);
                graphics.fillRect(this.titleX, this.titleY, this.titleWidth, this.titleHeight / 2);
                graphics.setColor(15245328);
                graphics.fillArc(this.titleX, this.titleY, this.titleWidth, this.titleHeight, 0, 180);
                graphics.setColor(15257736);
                graphics.fillArc(this.titleX + 12, this.titleY + 12, this.titleWidth - 24, this.titleHeight - 24, 0, 180);
                graphics.setColor(15245328);
                graphics.fillArc(this.titleX + 18, this.titleY + 18, this.titleWidth - 36, this.titleHeight - 36, 0, 180);
                // Anchor 33 is HCENTER | BOTTOM, so the title image sits centred on the top edge
                // of the box. The tower sprite is drawn at the box centre.
                graphics.drawImage(this.titleImage, this.titleX + this.titleWidth / 2, this.titleY, 33);
                this.unlockedTower.sprite.draw(graphics, this.titleX + this.titleWidth / 2, this.titleY + this.titleHeight / 2);
                // The name callout appears only once the slide has reached its final x, which is
                // the same condition as the clamp above.
                if (this.titleX >= 88 - this.titleWidth / 2) {
                    graphics.setColor(0);
                    graphics.drawRoundRect(110, 105, 58, 17, 5, 5);
                    graphics.setColor(120, 200, 208);
                    graphics.fillRect(111, 106, 57, 16);
                    graphics.fillTriangle(125, 122, 135, 122, 120, 132);
                    graphics.setColor(0);
                    graphics.drawLine(120, 132, 125, 122);
                    graphics.drawLine(120, 132, 135, 122);
                    graphics.setColor(-1);
                    // The name is column 0 of towerInfo for the tower this stage unlocks.
                    // Subtracting half its UiFont width centres it on x 140 inside the callout.
                    graphics.drawString(TowerDefenseData.towerInfo[Tower.unlockedTowerByStage[GameManager.loadStage()]][0], 140 - UiFont.font.stringWidth(TowerDefenseData.towerInfo[Tower.unlockedTowerByStage[GameManager.loadStage()]][0]) / 2, 108, 20);
                }
                // The sprite animation advances once per painted frame while the presentation is
                // shown.
                this.unlockedTower.sprite.advance();
                break;
        }
        // The dialog is painted after the state switch, so it covers whatever the state drew.
        if (this.dialog != null) {
            this.dialog.paint(graphics);
        }
    }

    /**
     * Draws a sliding title and then the entries. On stage 6, entry 0 is skipped but the others
     * keep their index-based y, so a gap of one line remains above entry 1.
     */
    private void drawPauseMenu(Graphics graphics) {
        Gfx.tileImage(graphics, 0, 0, 176, 208, this.alphaGrid);
        int offsetY = 0;
        // tickCount slides the pause title in from the left. Values 0 to 3 give x = -90, -60, -30
        // and 0, and after that it stays at 0.
        if (this.tickCount <= 3) {
            offsetY = -90 + 30 * this.tickCount;
        }
        int x = offsetY;
        Gfx.drawOutlinedText(graphics, "\u6682\u505c\u83dc\u5355", x, 65, 20, 1060968, 3727560);
        int lineHeight = UiFont.lineHeight;
        // The entries are indented 13 px from the title's x, so they slide in together with it.
        x += 13;
        for (int i = 0; i < menuItems.length; i++) {
            if (GameManager.loadStage() != 6 || i != 0) {
                int highlight = 0;
                int y = 78 + lineHeight * i;
                int iconIndex = 20;
                // The selected entry gets a highlight outline colour and icon source x 10 instead
                // of 20.
                if (this.menuIndex == i) {
                    highlight = 16219396;
                    iconIndex = 10;
                }
                // Anchor 10 is RIGHT | VCENTER, so the icon's right edge sits 5 px before the text
                // and its middle is on the line's middle.
                Gfx.drawImageClipped(graphics, x - 5, y + UiFont.lineHeight / 2, this.optionIcon, iconIndex, 0, 10, 10, 10);
                Gfx.drawOutlinedText(graphics, menuItems[i], x, y, 20, highlight, 16777215);
            }
        }
    }

    /**
     * Shows the name and level of the tower under the cursor in a bubble that slides out from
     * behind the tower. A clip rectangle starting at the tower's centre hides the part of the
     * bubble still to its left.
     */
    private void drawTowerBubble(Graphics graphics) {
        Tower tower;
        // With no tower under the cursor, or one whose state is 2, slideOffset goes back to 0 so
        // the next tower's bubble slides in from the start.
        if ((tower = TileMap.findUnitAtCursor()) == null || tower.state == 2) {
            if (this.slideOffset != 0) {
                this.slideOffset = 0;
                return;
            }
            return;
        }
        if (this.slideOffset < this.addValueBg.getWidth()) {
            this.slideOffset += 5;
        }
        // bounds[2] and bounds[3] are used as the sprite's width and height for placing the
        // bubble.
        int[] bounds = tower.sprite.getBounds(0);
        TileMap map = this.session.stageMap;
        Tower tower2 = tower;
        int x1 = tower.position.x;
        Tower tower3 = tower;
        int[] tile = map.pixelToTile(x1, tower.position.y);
        int stackHeight = this.session.stageMap.getStackHeight(tile[0], tile[1]);
        Tower tower4 = tower;
        // x is the sprite's horizontal middle on screen. y rises by the sprite height and by one
        // step height per stack level, so a tower on a raised stack gets its bubble above the
        // stack's top.
        int x = tower.position.x - TileMap.viewX + bounds[2] / 2;
        Tower tower5 = tower;
        int y = tower.position.y - TileMap.viewY - bounds[3] - stackHeight * this.session.stageMap.getStepHeight();
        // The bubble starts a full width left of x and moves right with slideOffset. With a 60 px
        // bubble and slideOffset 15 it begins 45 px left of x, and most of it is still clipped.
        int bubbleX = x - this.addValueBgWidth + this.slideOffset;
        // The clip starts at x and reaches one text line above the bubble, so the shadowed name,
        // drawn BOTTOM | LEFT (anchor 36), can rise above the image's top edge.
        graphics.setClip(x, y - UiFont.lineHeight, this.addValueBgWidth + bounds[2] / 4, this.addValueBgHeight + UiFont.lineHeight);
        graphics.drawImage(this.addValueBg, bubbleX, y, 20);
        GameCanvas.instance.textRenderer.drawShadowText(graphics, TowerDefenseData.towerInfo[tower.towerType][0], bubbleX + bounds[2] / 4, y + 10, 36, 0, -1);
        graphics.drawImage(this.towerLvImage, bubbleX + bounds[2] / 4, y + 10 + this.addValueBgHeight / 2, 36);
        int levelX = bubbleX + bounds[2] / 4 + this.towerLvWidth;
        // The level digits are drawn only once their start x passes the clip's left edge, so they
        // do not appear until the bubble has slid far enough out.
        if (levelX > graphics.getClipX()) {
            // The level is shown counting from 1: a level 0 tower displays "1".
            Gfx.drawDigits(graphics, this.yellowNumFont, new StringBuffer().append("").append(tower.level + 1).toString(), levelX, y + this.addValueBgHeight / 2, 20);
        }
        // The clip is reset to the full 176 by 208 screen because later drawing in the same frame
        // assumes no clip.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * The banner image is loaded on first use and its frame counters are reset at the same time.
     * If loading throws, combatImage stays null. The slide-in offset is the number of ticks
     * since loading multiplied by the number of calls so far, so the banner speeds up as it moves.
     */
    private void drawCombatBanner(Graphics graphics, int banner) {
        if (this.combatImage == null) {
            try {
                this.combatImage = Gfx.createImage(new StringBuffer().append("/UI_combat").append(banner).append(".png").toString());
            } catch (Exception e) {}
            this.frameCount = 0;
            this.startFrame = this.tickCount;
        }
        // Ten ticks after loading, on the 5th call, the offset is 10 * 4 = 40. The product grows
        // faster each frame, so the banner accelerates.
        int offset = (this.tickCount - this.startFrame) * this.frameCount;
        this.frameCount++;
        // Anchor 3 is HCENTER | VCENTER. Once the offset reaches 88, half the screen width, the
        // banner is pinned at the screen centre (88, 104).
        if (offset >= 88) {
            graphics.drawImage(this.combatImage, 88, 104, 3);
            // Only banner 0 ends on its own, once more than 30 ticks have passed since loading.
            // Clearing combatImage lets a later banner load its own image. Banners 1 and 2 stay
            // until a left soft key is handled in state 4 or 5.
            if (banner == 0 && this.tickCount - this.startFrame > 30) {
                setState(1);
                this.combatImage = null;
                return;
            }
            return;
        }
        graphics.drawImage(this.combatImage, offset, 104, 3);
    }

    /**
     * Paints the full play view: black background, map, the depth-sorted sprites inside the
     * screen, the top and bottom bars, money, lives, and the wave display when
     * session.soundEnabled is set. Every gameplay state calls it first.
     */
    private void drawHud(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 208);
        this.session.stageMap.paint(graphics);
        // Projectiles, towers and soldiers are copied one after another into the shared 500-slot
        // array. Each copyTo returns the next free index, and the last one gives the total count.
        // Slots past that count are nulled so nothing from the previous frame is left behind.
        int projCount = this.session.projectiles.copyTo(this.sprites, 0);
        int entityCount = this.session.towers.copyTo(this.sprites, projCount);
        int spriteCount;
        for (int i = spriteCount = this.session.soldiers.copyTo(this.sprites, entityCount); i < this.sprites.length; i++) {
            this.sprites[i] = null;
        }
        // The sort covers indices 0 to spriteCount - 1, and spriteCount also limits its first
        // scan. With no sprites, hi is -1 and the sort returns at once.
        sortSprites(this.sprites, 0, spriteCount - 1, spriteCount);
        // A sprite is painted only when its screen position, map position minus view origin, lies
        // strictly inside 0 to 176 by 0 to 208. A sprite at exactly x 0 or y 0 is skipped.
        for (int i = 0; i < spriteCount; i++) {
            Sprite sprite = this.sprites[i];
            Sprite sprite2 = sprite;
            Sprite sprite3 = sprite;
            if (sprite.position.x - TileMap.viewX > 0) {
                Sprite sprite4 = sprite2;
                if (sprite2.position.x - TileMap.viewX < 176) {
                    Sprite sprite5 = sprite2;
                    if (sprite2.position.y - TileMap.viewY > 0) {
                        Sprite sprite6 = sprite2;
                        if (sprite2.position.y - TileMap.viewY < 208) {
                            sprite2.paint(graphics);
                        }
                    }
                }
            }
        }
        Graphics graphics2 = graphics;
        BattleScreen battle = this;
        graphics2.setColor(18552);
        // The top 25 px and bottom 20 px bars are filled before the atlas pieces, so the counters
        // are drawn on a solid background.
        graphics2.fillRect(0, 0, 176, 25);
        graphics2.fillRect(0, 188, 176, 20);
        // The top bar art is the first 22 rows of the atlas. The pieces at (0, 35) and (43, 35)
        // sit behind and beside the counters.
        Gfx.drawImageClipped(graphics2, 51, 0, battle.uiFieldImage, 0, 0, battle.uiFieldImage.getWidth(), 22, 20);
        Gfx.drawImageClipped(graphics2, 108, 8, battle.uiFieldImage, 0, 35, 41, 14, 20);
        Gfx.drawImageClipped(graphics2, 34, 4, battle.uiFieldImage, 43, 35, 14, 14, 20);
        // Stage 6 shows its label and levelProgress right-aligned to x 122. With a 100 px digit
        // strip, "42" starts at 122 - 2 * 10 = 102.
        if (GameManager.loadStage() == 6) {
            graphics2.drawImage(battle.labelImage, 35, 186, 20);
            String levelText = new StringBuffer().append("").append(battle.session.stageThread.levelProgress).toString();
            int levelX = 122 - levelText.length() * (battle.yellowNumFont.getWidth() / 10);
            Gfx.drawDigits(graphics2, battle.yellowNumFont, levelText, levelX, 189, 20);
        }
        // Money is drawn left-aligned at the top left corner. It is the same GameManager.money
        // checked against upgrade costs.
        Gfx.drawDigits(graphics2, battle.yellowNumFont, new StringBuffer().append(GameManager.money).append("").toString(), 0, 6, 20);
        String livesText = new StringBuffer().append(battle.session.lives).append("").toString();
        // Lives are right-aligned so they end at x 158, just before the icon copied to x 155.
        // Three digits on a 100 px strip start at 128.
        int livesX = 158 - livesText.length() * (battle.yellowNumFont.getWidth() / 10);
        Gfx.drawDigits(graphics2, battle.yellowNumFont, new StringBuffer().append(battle.session.lives).append("").toString(), livesX, 11, 20);
        Gfx.drawImageClipped(graphics2, 155, 11, battle.uiFieldImage, 0, 24, 19, 11, 20);
        // Stage 6 uses the wrapping queue. Other stages use the bar that ends in a finish glyph
        // and shows steps left.
        if (this.session.soundEnabled) {
            if (GameManager.loadStage() == 6) {
                drawStageQueue(graphics);
            } else {
                drawStageBar(graphics);
            }
        }
    }

    // Quicksort by y position so that sprites further down are painted later.
    private static void sortSprites(Sprite[] items, int lo, int hi, int limit) {
        if (lo < hi) {
            int lowIdx;
            Sprite s1;
            Sprite s2;
            for (lowIdx = lo + 1; (s1 = items[lowIdx]).position.y < (s2 = items[lo]).position.y && lowIdx + 1 <= limit - 1; lowIdx++) {
            }
            int highIdx;
            Sprite s3;
            Sprite s4;
            for (highIdx = hi; (s3 = items[highIdx]).position.y > (s4 = items[lo]).position.y && highIdx - 1 >= lo; highIdx--) {
            }
            while (lowIdx < highIdx) {
                Sprite s5 = items[lowIdx];
                items[lowIdx] = items[highIdx];
                items[highIdx] = s5;
                Sprite s6;
                Sprite s7;
                do {
                    lowIdx++;
                } while ((s6 = items[lowIdx]).position.y < (s7 = items[lo]).position.y);
                Sprite s8;
                Sprite s9;
                do {
                    highIdx--;
                } while ((s8 = items[highIdx]).position.y > (s9 = items[lo]).position.y);
            }
            Sprite s5 = items[lo];
            items[lo] = items[highIdx];
            items[highIdx] = s5;
            sortSprites(items, lo, highIdx - 1, limit);
            sortSprites(items, highIdx + 1, hi, limit);
        }
    }

    /**
     * Keys go to the unlock overlay first, then the item shop, then a message dialog, and
     * only then to the current state. Canvas.KEY_NUM5 is handled like select.
     */
    final boolean handleKey(int key) {
        // The overlay's own result is returned, so this method reports a key as unhandled only
        // when the overlay or the dialog does.
        if (this.overlayMenu != null) {
            return this.overlayMenu.handleKey(key);
        }
        if (this.itemShop != null) {
            // While the item shop is open, every key is consumed and none reaches the map.
            // The right soft key (-7), if the shop does not take it, closes it. The session is
            // resumed only when the shop was not opened from the pause menu,
            // because state 8 must stay paused.
            if (!this.itemShop.handleKey(key) && key == -7) {
                this.itemShop = null;
                if (this.state != 8) {
                    this.session.resume();
                }
            }
            return true;
        }
        if (this.dialog != null) {
            // A select key reaching a dialog while menuOpen is false re-enables the pause soft
            // keys before the dialog acts on the key. If that key confirms the quit prompt, the
            // screen is replaced anyway.
            if ((key == -5 || key == Canvas.KEY_NUM5) && !this.menuOpen) {
                this.menuOpen = true;
            }
            return this.dialog.handleKey(key);
        }
        switch (this.state) {
            case 0:
                // Any key in state 0 asks the loading screen for its next tip. Nothing else
                // happens while loading.
                Drawable.loadingScreen.resetForNextTip();
                break;
            case 1:
                // The tutorial gets the first chance at the key, and a true result means it
                // consumed it, so the map never sees it.
                if (this.session.tutorial != null && this.session.tutorial.handleKey(key)) {
                    return true;
                }
                // While session.storySequence is shown it swallows every key.
                if (this.session.storySequence != null) {
                    return true;
                }
                // handleMapKey holds the play-state bindings shared by states 1 and 13.
                handleMapKey(key);
                break;
            case 2:
                if (this.session.tutorial != null && this.session.tutorial.handleKey(key)) {
                    return true;
                }
                // The build panel handles its own navigation and selection. Leaving to state 3 or
                // back to state 1 goes through setState from there.
                this.session.buildPanel.handleKey(key);
                break;
            case 3: {
                int keyCode = key;
                BattleScreen battle = this;
                // Placement state: the right soft key returns to the build panel, select tries to
                // build, and any other key moves the cursor with the preview following it.
                Tower tower = battle.session.buildPanel.getSelectedTower();
                switch (keyCode) {
                    case -7:
                        battle.setState(2);
                        break;
                    case -6:
                    case -5:
                    case Canvas.KEY_NUM5:
                        // The tutorial may consume the select key, for example to allow only the
                        // spot it points at.
                        if (battle.session.tutorial != null && battle.session.tutorial.handleKey(keyCode)) {
                            break;
                        } else if (tower.isPlaceable()) {
                            // Placement builds a new Tower from the preview's rectangle and type,
                            // copies its animation sequence and occupied tile lists, and calls
                            // build on that copy. The preview object itself is not built and stays
                            // with the build panel.
                            Rect rect = new Rect(tower.getX(), tower.getY(), tower.getWidth(), tower.getHeight());
                            Tower copy = new Tower(rect, tower.towerType);
                            copy.sprite.setSequence(tower.sprite.getSequence());
                            // Both tile arrays are copied to the preview's lengths, so the copy's
                            // arrays must be at least that long for the same tower type.
                            System.arraycopy(tower.tileXs, 0, copy.tileXs, 0, tower.tileXs.length);
                            System.arraycopy(tower.tileYs, 0, copy.tileYs, 0, tower.tileYs.length);
                            copy.build();
                            battle.setState(1);
                            break;
                        } else {
                            // This dialog uses this screen as its callback, and onDialogResult
                            // clears it when it closes. Until then handleKey sends every key to the
                            // dialog.
                            battle.dialog = new MessageDialog();
                            battle.dialog.showWithDefaultId("\u8be5\u5730\u5757\u4e0d\u5408\u6cd5", 1, battle, true);
                            break;
                        }
                    default:
                        // After the map moves the cursor, the preview is snapped to the cursor's
                        // new tile so the two never differ.
                        battle.session.stageMap.handleKeyInput(keyCode);
                        int[] cursorTile = battle.session.stageMap.getCursorTile();
                        tower.setTilePosition(cursorTile[0], cursorTile[1]);
                        break;
                }
                break;
            }
            case 4:
                // Only the left soft key acts in state 4. The session is paused before the screen
                // is replaced, and the banner image and music are stopped.
                if (key == -6) {
                    this.session.pause();
                    // A retry outside stage 6 builds a fresh BattleScreen. Its reset() begins by
                    // using Drawable.loadingScreen, so a LoadingScreen must exist before the screen
                    // is set. Stage 6 goes back to the menu instead.
                    if (GameManager.loadStage() == 6) {
                        MenuScreen menu = new MenuScreen();
                        GameCanvas.getInstance().setScreen(menu);
                    } else {
                        if (Drawable.loadingScreen == null) {
                            Drawable.loadingScreen = new LoadingScreen();
                        }
                        BattleScreen battle = new BattleScreen();
                        GameCanvas.getInstance().setScreen(battle);
                    }
                    // Clearing combatImage means a later banner starts with a fresh load and a
                    // fresh slide.
                    this.combatImage = null;
                    MusicPlayer.getInstance().stop();
                    break;
                }
                break;
            case 5:
                if (key == -6) {
                    // The left soft key in state 5 opens the result panel through state 19, whose
                    // entry action picks where the panel leads next.
                    setState(19);
                    this.combatImage = null;
                    MusicPlayer.getInstance().stop();
                    break;
                }
                break;
            case 7:
                if (key == -6) {
                    // State 7 is the mission report from the pause menu. The left soft key tells
                    // the panel to move to its state 2, and the panel's nextState decides the
                    // rest.
                    this.session.missionPanel.setState(2);
                    break;
                }
                break;
            case 8: {
                int keyCode = key;
                BattleScreen battle = this;
                switch (keyCode) {
                    case -7:
                        // The right soft key leaves the pause menu for state 1. Its entry action
                        // resumes the session and drops the mission panel and upgrade screen.
                        battle.setState(1);
                        break;
                    case -6:
                    case -5: {
                        int option = battle.menuIndex;
                        BattleScreen battle2 = battle;
                        switch (option) {
                            case 0:
                                // Entry 0 opens the mission report, except on stage 6. The panel's
                                // nextState is set to 1 so that closing it returns to play.
                                if (GameManager.loadStage() != 6) {
                                    battle2.setState(7);
                                    battle2.session.missionPanel.nextState = 1;
                                    break;
                                }
                                break;
                            case 1:
                                // Entry 1 opens the key settings. returnState 1 makes the settings
                                // return to play when they are left.
                                battle2.setState(14);
                                battle2.keySettingScreen.returnState = 1;
                                break;
                            case 2:
                                // Entry 2 opens the info screen. setState(15) reads menuIndex,
                                // which is 2 here, to pick the help text.
                                battle2.setState(15);
                                break;
                            case 3:
                                // Entry 3 opens a dialog with id 1, and its answer arrives in
                                // onDialogResult as dialog 1. menuOpen is cleared so the pause-menu
                                // soft keys are hidden behind it.
                                battle2.dialog = new MessageDialog();
                                battle2.dialog.show(1, "\u60a8\u786e\u5b9a\u8981\u9000\u51fa\u6e38\u620f\u5417\uff1f", 24, battle2, true);
                                battle2.menuOpen = false;
                                break;
                        }
                        break;
                    }
                    case -2:
                        // Key -2 steps forward with wrap: 3 goes to 0, and on stage 6 that 0
                        // becomes 1.
                        battle.menuIndex = (battle.menuIndex + 1) % menuItems.length;
                        if (GameManager.loadStage() == 6 && battle.menuIndex == 0) {
                            battle.menuIndex = 1;
                            break;
                        }
                        break;
                    case -1:
                        // Key -1 steps back with wrap: adding length - 1 keeps the value
                        // non-negative, so 0 goes to 3. On stage 6 a result of 0 jumps to 3, so
                        // entry 0 is never selected there.
                        battle.menuIndex = (battle.menuIndex + menuItems.length - 1) % menuItems.length;
                        if (GameManager.loadStage() == 6 && battle.menuIndex == 0) {
                            battle.menuIndex = menuItems.length - 1;
                            break;
                        }
                        break;
                }
                break;
            }
            case 9: {
                // The upgrade screen has its own popup and three modes. The tutorial gets the key
                // first, then any open popup, and only then the current mode.
                if (this.session.tutorial != null && this.session.tutorial.handleKey(key)) {
                    return true;
                }
                UpgradeScreen layer = this.session.upgradeScreen;
                int keyCode = key;
                UpgradeScreen panel = layer;
                if (layer.popup != null) {
                    panel.popup.handleKey(keyCode);
                    break;
                } else {
                    // Mode 0 chooses among three options shown by the animation sequence 0 to 2.
                    // Key -4 steps back and -3 steps forward with wrap, so from 0, -4 gives (0 +
                    // 2) % 3 = 2.
                    switch (panel.mode) {
                        case 0: {
                            int code = keyCode;
                            UpgradeScreen menuPanel = panel;
                            switch (code) {
                                case -4:
                                    {
                                        int current;
                                        int next = (((current = menuPanel.animation.getSequence()) + 3) - 1) % 3;
                                        menuPanel.animation.setSequence(next);
                                        break;
                                    }
                                case -3:
                                    {
                                        int current;
                                        int next = ((current = menuPanel.animation.getSequence()) + 1) % 3;
                                        menuPanel.animation.setSequence(next);
                                        break;
                                    }
                                case -7:
                                    menuPanel.battleScreen.setState(1);
                                    break;
                                case -6:
                                case -5:
                                case Canvas.KEY_NUM5:
                                    // Select acts on the shown option: sequence 0 opens mode 1
                                    // unless the tower is at level 4 or higher, in which case a
                                    // popup shows instead; sequence 2 opens mode 2; sequence 1
                                    // opens mode 3.
                                    if (menuPanel.animation.getSequence() == 0) {
                                        if (menuPanel.tower.level >= 4) {
                                            menuPanel.popup = new MessageDialog();
                                            menuPanel.popup.showWithDefaultId("\u8fd9\u4e2a\u5efa\u7b51\u5df2\u7ecf\u5347\u5230\u6700\u9ad8\u7ea7\u4e86", 1, menuPanel, true);
                                            break;
                                        } else {
                                            menuPanel.setMode(1);
                                        }
                                    }
                                    if (menuPanel.animation.getSequence() == 2) {
                                        menuPanel.setMode(2);
                                    }
                                    if (menuPanel.animation.getSequence() == 1) {
                                        menuPanel.setMode(3);
                                        break;
                                    }
                                    break;
                            }
                            break;
                        }
                        case 1:
                            // Mode 1 confirms an upgrade. The right soft key goes back to option
                            // selection without changing the tower.
                            if (keyCode == -7) {
                                panel.setMode(0);
                                break;
                            } else if (keyCode == -6 || keyCode == -5 || keyCode == Canvas.KEY_NUM5) {
                                // The upgrade cost is read from the tower's row at dataOffsetCost
                                // + level + 1, which is the entry for the next level. A level-0
                                // tower is checked against the cost at dataOffsetCost + 1. The
                                // funds compared here are GameManager.money, the same number
                                // drawn at the top left of the HUD.
                                if (GameManager.money < Tower.levelData[panel.tower.towerType][Tower.dataOffsetCost + panel.tower.level + 1]) {
                                    panel.popup = new MessageDialog();
                                    panel.popup.showWithDefaultId("\u60a8\u7684\u8d44\u91d1\u4e0d\u8db3", 1, panel, true);
                                    break;
                                } else {
                                    // With enough money the tower starts its upgrade and play
                                    // resumes at once. The upgrade screen is dropped by the state
                                    // 1 entry action.
                                    panel.tower.startUpgrade();
                                    panel.battleScreen.setState(1);
                                    break;
                                }
                            }
                            break;
                        case 2: {
                            int code = keyCode;
                            UpgradeScreen menuPanel = panel;
                            switch (code) {
                                case -7:
                                    menuPanel.setMode(0);
                                    break;
                                case -6:
                                case -5:
                                    // Mode 2 chooses a targeting strategy 0 to 2. Select stores it
                                    // on the tower and resumes play, while the right soft key
                                    // leaves without storing it.
                                    menuPanel.tower.targetStrategy = menuPanel.strategyIndex;
                                    menuPanel.battleScreen.setState(1);
                                    break;
                                case -2:
                                    // Both directions wrap over three values, so 2 goes to 0
                                    // forward and 0 goes to 2 backward.
                                    menuPanel.strategyIndex = (menuPanel.strategyIndex + 1) % 3;
                                    break;
                                case -1:
                                    menuPanel.strategyIndex = ((menuPanel.strategyIndex + 3) - 1) % 3;
                                    break;
                            }
                            break;
                        }
                    }
                    break;
                }
            }
            case 10:
                // Keys page through the script. Once it reports finished, the next key leaves
                // state 10.
                if (!this.storyDialog.isFinished()) {
                    this.storyDialog.onKey(key);
                    break;
                } else {
                    // setState(nextState) runs first, so its entry action, such as creating the
                    // state 18 result panel, happens before the cursor and camera are moved and
                    // before the panel's nextState is changed below.
                    setState(this.nextState);
                    // The cursor moves to the pending tile, and the camera target is that tile's
                    // pixel offset by 44 and 52. The target is then set to null so it is used only
                    // once.
                    if (this.pendingTarget != null) {
                        this.session.stageMap.moveCursorTo(this.pendingTarget[0], this.pendingTarget[1]);
                        int[] pixel = this.session.stageMap.tileToPixel(this.pendingTarget[0], this.pendingTarget[1]);
                        this.session.stageMap.setViewTarget(pixel[0] - 44, pixel[1] - 52, true);
                        this.pendingTarget = null;
                    }
                    // When a mission panel exists, its nextState becomes 1 after a victory script.
                    // Otherwise it becomes 14 on stage 0 and 6 on every other stage.
                    if (this.session.missionPanel != null) {
                        if (GameManager.loadStage() == 0) {
                            if (this.victoryFlag) {
                                this.session.missionPanel.nextState = 1;
                            } else {
                                this.session.missionPanel.nextState = 14;
                            }
                        } else if (this.victoryFlag) {
                            this.session.missionPanel.nextState = 1;
                        } else {
                            this.session.missionPanel.nextState = 6;
                        }
                    }
                    this.storyDialog = null;
                    break;
                }
            case 13:
                // The tutorial is not null-checked here: state 13 is entered only through
                // setState(13), which creates the tutorial when it is missing.
                if (this.session.tutorial.handleKey(key)) {
                    return true;
                }
                handleMapKey(key);
                break;
            case 14:
                if (this.keySettingScreen.onKeyPressed(key)) {
                    return true;
                }
                // Leaving the key settings returns to the state given by its returnState. State 0
                // maps to the tutorial state 13 rather than to state 0, which is the loading
                // screen. The screen is released and dropped, so state 14 must go through
                // setState(14) again to rebuild it.
                if (key == -6 || key == -5) {
                    if (this.keySettingScreen.returnState == 0) {
                        setState(13);
                    } else {
                        setState(this.keySettingScreen.returnState);
                    }
                    this.keySettingScreen.release();
                    this.keySettingScreen = null;
                    break;
                }
                break;
            case 15:
                // The right soft key closes the info screen, releasing and dropping it. Every
                // other key pages within it.
                if (key == -7) {
                    setState(1);
                    this.infoScreen.release();
                    this.infoScreen = null;
                    break;
                } else {
                    this.infoScreen.handleKey(key);
                    break;
                }
            case 17:
                // The left soft key moves to state 20, which advances the saved stage and replaces
                // the screen. The presentation image and tower are dropped after that call
                // returns.
                if (key == -6) {
                    setState(20);
                    this.titleImage = null;
                    this.unlockedTower = null;
                    break;
                }
                break;
            case 18:
            case 19:
                // Keys are ignored until the result panel reports finished. The left soft key then
                // moves the panel on and clears the flag, so one press is acted on only once.
                if (this.session.missionPanel.finished && key == -6) {
                    this.session.missionPanel.setState(2);
                    this.session.missionPanel.finished = false;
                    break;
                }
                break;
        }
        // Every path through the state switch reports the key as handled, including keys no state
        // uses.
        return true;
    }

    /**
     * The right soft key opens the item shop and pauses the game. The left soft key opens
     * the pause menu.
     */
    private boolean handleMapKey(int key) {
        switch (key) {
            case -7:
                this.itemShop = new ItemShop();
                this.session.pause();
                break;
            case -6:
                setState(8);
                break;
            case -5:
            case Canvas.KEY_NUM5:
                Tower tower;
                // Select on a tower in state 2 does nothing. On an empty tile it opens the build
                // panel (state 2), and on any other tower it opens the upgrade screen (state 9).
                if ((tower = TileMap.findUnitAtCursor()) != null && tower.state == 2) {
                    break;
                } else if (tower == null) {
                    setState(2);
                    break;
                } else {
                    setState(9);
                    break;
                }
            // The pound, star and 0 keys are dropped here so they never reach the map's key
            // handler.
            case Canvas.KEY_POUND:
            case Canvas.KEY_STAR:
            case Canvas.KEY_NUM0:
                break;
            default:
                this.session.stageMap.handleKeyInput(key);
                break;
        }
        return true;
    }

    /**
     * Converts the touch from screen to map pixels by adding the view origin, then to a tile, and
     * moves the cursor there. In placement state the preview tower moves too. Every touch is
     * reported as handled.
     */
    final boolean handlePointer(int x, int y) {
        int[] tile = this.session.stageMap.pixelToTile(x + TileMap.viewX, y + TileMap.viewY);
        this.session.stageMap.moveCursorTo(tile[0], tile[1]);
        if (this.state == 3) {
            Tower tower = this.session.buildPanel.getSelectedTower();
            tower.setTilePosition(tile[0], tile[1]);
        }
        return true;
    }

    final void update() {
        // The first time the spawner reports the last wave while introShown is set, the flag is
        // cleared. If product 1 is not unlocked, the unlock overlay opens and the pause menu is
        // entered beneath it, which pauses the session and stops the music.
        if (StageSpawner.lastWaveReached && introShown) {
            if (ProductUnlocker.isUnlocked(1)) {
                introShown = false;
            } else {
                introShown = false;
                if (this.overlayMenu == null) {
                    this.overlayMenu = new SmsUnlockScreen(this, 1);
                }
                setState(8);
            }
        }
        switch (this.state) {
            case 12:
                // The three targets are pixels of the first spawn point, the first marker point
                // and the start point, read from the stage map each update.
                int[] spawnPixel = this.session.stageMap.tileToPixel(this.session.stageMap.spawnPoints[0][0], this.session.stageMap.spawnPoints[0][1]);
                int[] markerPixel = this.session.stageMap.tileToPixel(this.session.stageMap.markerPoints[0][0], this.session.stageMap.markerPoints[0][1]);
                int[] startPixel = this.session.stageMap.tileToPixel(this.session.stageMap.startPoint[0], this.session.stageMap.startPoint[1]);
                // The view centre is the view origin plus (88, 104), half of the 176 by 208
                // screen. Each leg compares this centre with the previous target.
                int viewPixelX = TileMap.viewX + 88;
                int viewPixelY = TileMap.viewY + 104;
                // A centre of exactly (88, 104) means the view origin is (0, 0), so the first leg
                // aims the camera at the spawn point. Each later leg begins only when the centre
                // sits exactly on the previous target, so setViewTarget must settle on the
                // requested pixel for the pan to go on. Between targets no branch matches and
                // update does nothing.
                if (viewPixelX == 88 && viewPixelY == 104) {
                    this.session.stageMap.setViewTarget(spawnPixel[0] - 88, spawnPixel[1] - 104, false);
                    return;
                } else if (viewPixelX == spawnPixel[0] && viewPixelY == spawnPixel[1]) {
                    this.session.stageMap.setViewTarget(markerPixel[0] - 88, markerPixel[1] - 104, false);
                    return;
                } else if (viewPixelX == markerPixel[0] && viewPixelY == markerPixel[1]) {
                    this.session.stageMap.setViewTarget(startPixel[0] - 88, startPixel[1] - 104, false);
                    return;
                } else if (viewPixelX == startPixel[0] && viewPixelY == startPixel[1]) {
                    if (GameManager.loadStage() == 6) {
                        setState(21);
                        return;
                    } else {
                        setState(10);
                        return;
                    }
                } else {
                    return;
                }
        }
    }

    /**
     * leftIndex and rightIndex pick rows of the eight-row strip, and -1 leaves that side blank.
     * The left label uses anchor 36 (LEFT | BOTTOM) at (0, 202) and the right one anchor 40 (RIGHT
     * | BOTTOM) at (176, 202), each over a filled plate. Nothing is drawn while the strip is not
     * loaded.
     */
    public final void drawSoftkeys(Graphics graphics, int leftIndex, int rightIndex) {
        Image softkeyImage = this.softkeyImage;
        Image img = softkeyImage;
        int rightArg = rightIndex;
        int leftArg = leftIndex;
        Graphics gr = graphics;
        if (img != null) {
            int rowHeight = img.getHeight() / 8;
            int width = img.getWidth();
            if (leftArg != -1) {
                gr.setColor(13653804);
                gr.fillRect(-24, 193, 60, 12);
                Gfx.drawImageClipped(gr, 0, 202, img, 0, leftArg * rowHeight, width, rowHeight, 36);
            }
            if (rightArg != -1) {
                gr.setColor(13653804);
                gr.fillRect(140, 193, 60, 12);
                Gfx.drawImageClipped(gr, 176, 202, img, 0, rightArg * rowHeight, width, rowHeight, 40);
            }
        }
    }

    /**
     * Loads the stage behind the loading screen, raising its target progress from 10 to 100
     * between steps. A repaint is forced and serviced first so that 10 shows during the one-second
     * sleep.
     */
    final void reset() {
        Drawable.loadingScreen.ready = false;
        Drawable.loadingScreen.setTargetProgress(10);
        GameCanvas.instance.repaint();
        GameCanvas.instance.serviceRepaints();
        try {
            Thread.yield();
            Thread.sleep(1000L);
            Thread.yield();
            MusicPlayer.getInstance().stop();
            // The session is fetched and its map loaded before any image, because the HUD and
            // every state read session.stageMap.
            this.session = GameManager.getInstance();
            this.session.loadStageMap();
            Drawable.loadingScreen.setTargetProgress(20);
            this.uiFieldImage = Gfx.createImage("/UI_Field.png");
            this.sprites = new Sprite[500];
            Drawable.loadingScreen.setTargetProgress(30);
            this.softkeyImage = Gfx.createImage("/g_softkey_txt.png");
            this.addValueBg = Gfx.createImage("/g_addvalue_bg.png");
            this.addValueIcon = Gfx.createImage("/g_addvalue_ico.png");
            this.smallNumFont = Gfx.createImage("/g_num_small.png");
            this.yellowNumFont = Gfx.createImage("/g_num_yellow.png");
            this.alphaGrid = Gfx.createImage("/alpha_grid.png");
            this.optionIcon = Gfx.createImage("/popmsg_option.png");
            Drawable.loadingScreen.setTargetProgress(50);
            this.queueImage = Gfx.createImage("/g_queue.png");
            // The bubble and level label sizes are cached right after loading, as drawTowerBubble
            // uses them each frame.
            this.addValueBgWidth = this.addValueBg.getWidth();
            this.addValueBgHeight = this.addValueBg.getHeight();
            this.towerLvImage = Gfx.createImage("/Tower_Lv.png");
            this.towerLvWidth = this.towerLvImage.getWidth();
            Drawable.loadingScreen.setTargetProgress(60);
            // Nine portrait slots are enough for portrait numbers 0 to 8. The scripts here use 0,
            // 1, 2, 4 and 5.
            this.portraits = new Image[9];
            // The session's battleScreen is pointed at this screen before the build panel is
            // created.
            this.session.battleScreen = this;
            Drawable.loadingScreen.setTargetProgress(70);
            this.session.buildPanel = new TowerBuildPanel(this);
            // Three entries each, reset for this stage before the mission panel can be created.
            MissionPanel.stageLevels = new int[3];
            MissionPanel.stageCleared = new int[3];
            Drawable.loadingScreen.setTargetProgress(90);
            if (GameManager.loadStage() == 6) {
                // The stage 6 label is built off-screen. The image is filled with one flat colour,
                // the text is drawn in colour 0 at four one-pixel offsets around its final spot,
                // and then drawn once in colour -1 at that spot, which outlines it. The flat
                // colour is then passed to Gfx.recolor together with 0.
                this.labelImage = Image.createImage(110, 26);
                Graphics graphics;
                (graphics = this.labelImage.getGraphics()).setColor(16711935);
                graphics.fillRect(0, 0, this.labelImage.getWidth(), this.labelImage.getHeight());
                graphics.setColor(0);
                TextUtil.drawText(graphics, "\u5df2\u6b7c\u654c", 4, 5);
                TextUtil.drawText(graphics, "\u5df2\u6b7c\u654c", 5, 4);
                TextUtil.drawText(graphics, "\u5df2\u6b7c\u654c", 6, 5);
                TextUtil.drawText(graphics, "\u5df2\u6b7c\u654c", 5, 6);
                TextUtil.drawText(graphics, "\u4eba", 89, 5);
                TextUtil.drawText(graphics, "\u4eba", 90, 4);
                TextUtil.drawText(graphics, "\u4eba", 91, 5);
                TextUtil.drawText(graphics, "\u4eba", 90, 6);
                graphics.setColor(-1);
                TextUtil.drawText(graphics, "\u5df2\u6b7c\u654c", 5, 5);
                TextUtil.drawText(graphics, "\u4eba", 90, 5);
                this.labelImage = Gfx.recolor(this.labelImage, 0, 16711935);
            }
            Drawable.loadingScreen.setTargetProgress(100);
            // The loop waits for the loading screen to finish its progress display before the
            // stage thread starts. Drawable.loadingScreen is cleared afterwards, so state 0 can no
            // longer be painted from this point.
            while (Drawable.loadingScreen.busy) {
                try {
                    Thread.sleep(100L);
                } catch (Exception e) {}
            }
            // The stage thread starts only after the loading display has finished, so play cannot
            // advance behind the loading screen.
            this.session.stageThread.start();
            Drawable.loadingScreen = null;
        } catch (Exception e) {
            Exception e2 = e;
            e2.printStackTrace();
        }
        setState(12);
    }

    /**
     * Drops the images and the sprite buffer, then releases GameManager and the session reference.
     * paint, handleKey and update all dereference session, so none of them may run after this.
     */
    final void release() {
        this.uiFieldImage = null;
        this.towerLvImage = null;
        this.queueImage = null;
        this.alphaGrid = null;
        this.smallNumFont = null;
        this.yellowNumFont = null;
        this.addValueIcon = null;
        this.addValueBg = null;
        this.softkeyImage = null;
        this.sprites = null;
        GameManager.release();
        this.session = null;
    }

    public final void setState(int state) {
        switch (state) {
            // Returning to play frees every portrait, shows the cursor, resumes the session, drops
            // the mission panel and upgrade screen, and drops the tutorial once it has reached
            // stage 99.
            case 1: {
                BattleScreen battle = this;
                for (int i = 0; i < battle.portraits.length; i++) {
                    battle.portraits[i] = null;
                }
                this.session.stageMap.setCursorVisible(true);
                this.session.resume();
                if (this.session.missionPanel != null) {
                    this.session.missionPanel.releaseImages();
                    this.session.missionPanel = null;
                }
                this.session.upgradeScreen = null;
                if (this.session.tutorial != null && this.session.tutorial.stage == 99) {
                    this.session.tutorial = null;
                    break;
                }
                break;
            }
            case 2:
                // The build panel hides the map cursor and pauses the session while a tower is
                // chosen.
                this.session.stageMap.setCursorVisible(false);
                this.session.pause();
                break;
            case 3: {
                Tower tower;
                (tower = this.session.buildPanel.getSelectedTower()).resetAlphaScale(0);
                int[] cursorTile = this.session.stageMap.getCursorTile();
                tower.setTilePosition(cursorTile[0], cursorTile[1]);
                break;
            }
            case 4:
                // State 4 pauses the session and sets money back to 800. On stage 6 it stores
                // levelProgress when it beats the saved counter. On other stages it clears this
                // stage's two task bytes at stage * 3 + 1 and + 2 in record 3, so stage 2 clears
                // bytes 7 and 8.
                this.session.pause();
                GameManager.money = 800;
                if (GameManager.loadStage() == 6) {
                    int counter = GameManager.loadCounter();
                    if (this.session.stageThread.levelProgress > counter) {
                        GameManager.saveCounter(this.session.stageThread.levelProgress);
                    }
                } else {
                    byte[] slot3;
                    (slot3 = GameManager.loadSlot3())[GameManager.loadStage() * 3 + 1] = 0;
                    slot3[GameManager.loadStage() * 3 + 2] = 0;
                    GameManager.saveSlot3(slot3);
                }
                // The per-stage flags are reset so a new attempt does not start with them set:
                // Soldier.reachedGoal on stage 2 and Tower.bonusAwarded on stage 5.
                if (GameManager.loadStage() == 2) {
                    Soldier.reachedGoal = false;
                } else if (GameManager.loadStage() == 5) {
                    Tower.bonusAwarded = false;
                }
                this.goalFailRecorded = false;
                break;
            case 5:
                // State 5 resets the same two stage flags as state 4 but keeps money and the task
                // bytes.
                if (GameManager.loadStage() == 2) {
                    Soldier.reachedGoal = false;
                    break;
                } else if (GameManager.loadStage() == 5) {
                    Tower.bonusAwarded = false;
                    break;
                }
                break;
            case 6:
                // The banner of state 6 is drawn without a mission panel, so any remaining panel
                // is released first.
                if (this.session.missionPanel != null) {
                    this.session.missionPanel.releaseImages();
                    this.session.missionPanel = null;
                    break;
                }
                break;
            case 7:
                // The report panel is created only if none exists, so a panel that is already
                // loaded is kept.
                this.session.pause();
                if (this.session.missionPanel == null) {
                    this.session.missionPanel = new MissionPanel(GameManager.loadStage());
                    this.session.missionPanel.loadImages();
                    break;
                }
                break;
            case 8:
                // Pausing stops the music and the session. On stage 6 the cursor starts on entry 1
                // because entry 0 is hidden there.
                MusicPlayer.getInstance().stop();
                this.session.pause();
                if (GameManager.loadStage() == 6) {
                    this.menuIndex = 1;
                    break;
                }
                break;
            case 9:
                this.session.stageMap.setCursorVisible(false);
                this.session.pause();
                // The upgrade screen is created only when missing. State 1 drops it, so each visit
                // from play gets a fresh one.
                if (this.session.upgradeScreen == null) {
                    this.session.upgradeScreen = new UpgradeScreen(this);
                    break;
                }
                break;
            case 10: {
                // The session is paused for the whole script. Stage 1's script is built inline and
                // every other stage calls its own playChapter method.
                this.session.pause();
                BattleScreen battle = this;
                switch (GameManager.loadStage()) {
                    case 0:
                        battle.playChapter0();
                        break;
                    case 1:
                        BattleScreen current = battle;
                        battle.storyDialog = new ScrollText();
                        // Stage 1 branches are tried in order and the first match wins: closing
                        // script when nextState is 5, opening when there are no soldiers, a script
                        // at the last spawn step, then one at step 3. If none matches, the script
                        // stays empty and nextState is unchanged.
                        if (current.nextState == 5) {
                            current.loadPortraits(new int[]{
                                0,
                                1
                            });
                            current.storyDialog.addEntry("\u534e\u7b5d", "\u90ed\u9756\uff01\u6211\u5c31\u77e5\u9053\u4f60\u4f1a\u6765\u6551\u6211\u7684\uff01", current.portraits[1]);
                            current.storyDialog.addEntry("\u90ed\u9756", "\u5bf9\u4e0d\u8d77\uff0c\u534e\u7b5d\uff0c\u6211\u6765\u665a\u4e86\u3002", current.portraits[0]);
                            current.storyDialog.addEntry("\u534e\u7b5d", "\u662f\u6211\u4e0d\u597d\uff0c\u8ba9\u4f60\u5192\u8fd9\u4e48\u5927\u7684\u5371\u9669\u6765\u6551\u6211\uff0c\u8c22\u8c22\u4f60\uff0c\u6211\u3002\u3002", current.portraits[1]);
                            current.storyDialog.addEntry("\u90ed\u9756", "\u6069\uff0c\u597d\u9669\uff01\u5dee\u4e00\u70b9\u5c31\u3002\u3002\u5475\u5475\uff0c\u6211\u4eec\u8d70\u5427\uff01\u5927\u6c57\u8fd8\u7b49\u7740\u6211\u4eec\u5462\uff0c\u8d76\u5feb\u56de\u5927\u8425\u5427\u3002", current.portraits[0]);
                            current.storyDialog.addEntry("\u534e\u7b5d", "\u3002\u3002\uff08\u5509\uff0c\u8fd9\u4e2a\u5446\u5b50\uff09", current.portraits[1]);
                            break;
                        } else if ((current.session.soldiers).count == 0) {
                            current.loadPortraits(new int[]{
                                0,
                                5
                            });
                            current.storyDialog.addEntry("\u90ed\u9756", "\u597d\uff01\u8fd9\u91cc\u5730\u52bf\u5f88\u9669\u8981\uff0c\u5c31\u5728\u8fd9\u91cc\u8bbe\u4f0f\u5427\u3002\uff08\u534e\u7b5d\uff0c\u7b49\u6211\u554a\uff0c\u6211\u9a6c\u4e0a\u5c31\u6765\u6551\u4f60\u4e86\u3002\uff09", current.portraits[0]);
                            current.storyDialog.addEntry("\u58eb\u5175", "\u62a5\u544a\uff01\u524d\u9762\u53d1\u73b0\u4e00\u961f\u58eb\u5175\uff01", current.portraits[5]);
                            current.storyDialog.addEntry("\u90ed\u9756", "\u6765\u4e86\uff01\u5927\u5bb6\u51c6\u5907\uff0c\u4e00\u5b9a\u8981\u6551\u51fa\u534e\u7b5d\u516c\u4e3b\uff01", current.portraits[0]);
                            current.nextState = 7;
                            break;
                        } else if (current.session.stageThread.stepIndex == StageSpawner.stageData.length - 1) {
                            current.loadPortraits(new int[]{
                                1,
                                5
                            });
                            current.storyDialog.addEntry("\u624e\u5170\u4e01", "\u60f3\u4e0d\u5230\u4ed6\u94c1\u6728\u771f\u8fd8\u6709\u8fd9\u4e48\u6f02\u4eae\u7684\u5973\u513f\u3002\u56de\u53bb\u6211\u4e00\u5b9a\u8ba9\u7236\u738b\u6210\u5168\u54b1\u4fe9\u7684\u5a5a\u4e8b\u3002", current.portraits[5]);
                            current.storyDialog.addEntry("\u534e\u7b5d", "\u4f60\u3002\u3002\u65e0\u803b\uff01\u6211\u7236\u4eb2\u4e00\u5b9a\u4f1a\u6765\u6551\u6211\u7684\uff01\uff08\u90ed\u9756\uff0c\u6211\u77e5\u9053\u4f60\u4f1a\u6765\u6551\u6211\u7684\u3002\uff09", current.portraits[1]);
                            current.storyDialog.addEntry("\u624e\u5170\u4e01", "\u54fc\uff01\u94c1\u6728\u771f\u7b97\u4ec0\u4e48\uff0c\u90a3\u4e9b\u611a\u7b28\u7684\u8499\u53e4\u9a91\u5175\u600e\u80fd\u62e6\u5f97\u4f4f\u6211\u624e\u5170\u4e01\uff1f\u54c8\u54c8\u54c8\uff01", current.portraits[5]);
                            current.nextState = 1;
                            break;
                        } else if (current.session.stageThread.stepIndex == 3) {
                            current.loadPortraits(new int[]{
                                0,
                                1,
                                5
                            });
                            // The lock point is a pixel. It is converted to a tile for the cursor,
                            // walls are placed, and the camera is aimed 44 and 52 px up-left of
                            // the point.
                            int[] tile = current.session.stageMap.pixelToTile(StorySequence.lockPoints[0][0], StorySequence.lockPoints[0][1]);
                            current.session.stageMap.moveCursorTo(tile[0], tile[1]);
                            StorySequence.placeWalls();
                            current.session.stageMap.setViewTarget(StorySequence.lockPoints[0][0] - 44, StorySequence.lockPoints[0][1] - 52, true);
                            current.storyDialog.addEntry("\u58eb\u5175\uff08\u654c\u4eba\uff09", "\u62a5\u544a\uff0c\u965b\u4e0b\u6d3e\u58eb\u5175\u63a5\u5e94\u6211\u4eec\u4e86\uff01", current.portraits[5]);
                            current.storyDialog.addEntry("\u624e\u5170\u4e01", "\u54c8\u54c8\uff0c\u592a\u597d\u4e86\uff0c\u8fd9\u6837\u5b50\u6211\u4eec\u80af\u5b9a\u80fd\u987a\u5229\u7684\u56de\u53bb\u3002\u6211\u7684\u5c0f\u516c\u4e3b", current.portraits[5]);
                            current.storyDialog.addEntry("\u534e\u7b5d", "\u4f60\u7684\u5978\u8ba1\u4e00\u5b9a\u4e0d\u4f1a\u5f97\u901e\u7684\uff01", current.portraits[1]);
                            current.storyDialog.addEntry("\u90ed\u9756", "\u6469\u8bc3\u672b\u5c45\u7136\u6d3e\u4e86\u63f4\u5175\uff0c\u5c31\u7b97\u518d\u6765\u4e00\u4e07\u4eba\u6211\u4e5f\u8981\u6551\u51fa\u4f60\uff01\u534e\u7b5d\u3002", current.portraits[0]);
                            current.nextState = 1;
                            break;
                        }
                        break;
                    case 2:
                        battle.playChapter2();
                        break;
                    case 3:
                        battle.playChapter3();
                        break;
                    case 4:
                        battle.playChapter4();
                        break;
                    case 5:
                        battle.playChapter5();
                        break;
                    case 6:
                        battle.playChapter6();
                        break;
                }
                break;
            }
            case 13:
                // The tutorial is created only once, so a tutorial already in progress keeps its
                // stage when state 13 is re-entered.
                if (this.session.tutorial == null) {
                    this.session.tutorial = new TutorialScreen();
                    break;
                } else {
                    break;
                }
            // Entering the key settings releases the mission panel and creates the key settings
            // screen if there is none.
            case 14:
                if (this.session.missionPanel != null) {
                    this.session.missionPanel.releaseImages();
                    this.session.missionPanel = null;
                }
                if (this.keySettingScreen == null) {
                    this.keySettingScreen = new KeySettingScreen();
                    break;
                }
                break;
            case 15:
                // Only menu indexes 2 and 3 build a new screen, the help text and the about text.
                // reset then prepares whichever screen infoScreen holds.
                if (this.menuIndex == 2) {
                    this.infoScreen = new PagedTextScreen("\u5e2e\u52a9", "\u6e38\u620f\u63cf\u8ff0\uff1a\r\n\u60a8\u5c06\u626e\u6f14\u6210\u5409\u601d\u6c57\u3001\u90ed\u9756\u3001\u534e\u7b5d\u3001\u4e18\u5904\u673a\u7b49\u4f20\u5947\u4eba\u7269\uff0c\u9886\u7565\u5982\u4f55\u7387\u988620\u4e07\u8499\u53e4\u94c1\u9a91\u8e0f\u5e735000\u4e07\u5e73\u65b9\u516c\u91cc\u6b27\u6d32\u5927\u9646\u7684\u5947\u8ff9\uff01\u672c\u4f5c\u5c06\u7ecf\u5178\u5854\u9632\u5143\u7d20\u4e0e\u4f20\u5947\u5386\u53f2\u6545\u4e8b\u521b\u65b0\u7ed3\u5408\uff0c\u662f\u611f\u4ebaRPG\u5267\u60c5\u4e0e\u58ee\u9614\u6218\u7565\u6e38\u620f\u7684\u5b8c\u7f8e\u4ea4\u7ec7\u3002\r\n\r\n\u64cd\u4f5c\u65b9\u6cd5\uff1a\r\n\r\n\u83dc\u5355\u4e2d\uff1a\r\n\u65b9\u5411\u952e\uff1a\u63a7\u5236\u5149\u6807\u5728\u83dc\u5355\u4e0a\u79fb\u52a8\r\n\u5de6\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u5de6\u4e0b\u65b9\u6807\u793a\u529f\u80fd\r\n\u53f3\u8f6f\u952e\uff1a\u5bf9\u5e94\u754c\u9762\u53f3\u4e0b\u65b9\u6807\u793a\u529f\u80fd\r\n\r\n\u6e38\u620f\u4e2d\uff1a\r\n\u65b9\u5411\u952e\uff1a\u63a7\u5236\u5149\u6807\u5728\u6218\u573a\u4e0a\u79fb\u52a8\r\n\u5de6\u8f6f\u952e\uff1a\u547c\u53eb\u51fa\u6682\u505c\u83dc\u5355\r\n\u53f3\u8f6f\u952e\uff1a\u547c\u53eb\u51fa\u5efa\u9020\u83dc\u5355", false);
                } else if (this.menuIndex == 3) {
                    this.infoScreen = new PagedTextScreen("\u5173\u4e8e", "\u94c1\u9a91\u5f81\u9014\u71c3\u70e7\u7684\u8fdc\u5f81\r\n\u793a\u4f8b\u6e38\u620f\u5de5\u4f5c\u5ba4\u5236\u4f5c\u51fa\u54c1\r\n\u5ba2\u670d\u7535\u8bdd:12345678\r\n\u7248\u672c\u53f7:V1.0.0\r\n", false);
                }
                this.infoScreen.reset();
                break;
            case 17: {
                // The presentation resumes the session and drops the mission panel. The last byte
                // of record 2 counts the listed towers; the unlocked tower id is written at the
                // index equal to that count and the count goes up by one. For a record ending in
                // count 1, the id goes to index 1 and the count becomes 2.
                this.session.resume();
                if (this.session.missionPanel != null) {
                    this.session.missionPanel.releaseImages();
                    this.session.missionPanel = null;
                }
                byte[] slot2;
                byte last = (slot2 = GameManager.loadSlot2())[slot2.length - 1];
                slot2[last] = Tower.unlockedTowerByStage[GameManager.loadStage()];
                slot2[slot2.length - 1]++;
                GameManager.saveSlot2(slot2);
                byte towerIndex = Tower.unlockedTowerByStage[GameManager.loadStage()];
                // The presented tower is the build panel's tower of the unlocked type. Its
                // animation restarts at sequence 0, frame 0, with loopTarget 0.
                this.unlockedTower = this.session.buildPanel.getTower(towerIndex);
                this.unlockedTower.sprite.setSequence(0);
                this.unlockedTower.sprite.setFrame(0);
                AnimatedSprite sprite = this.unlockedTower.sprite;
                int loopStart = 0;
                MovableSprite movable = (MovableSprite) sprite;
                sprite.loopTarget = loopStart;
                this.titleImage = Gfx.createImage("/UI_title.png");
                // The 120 by 120 box starts fully off-screen at x -120 and y 104. paint slides it
                // to x 28.
                this.titleWidth = 120;
                this.titleHeight = 120;
                this.titleX = -this.titleWidth;
                this.titleY = 104;
                break;
            }
            case 18:
                // The panel is created with nextState 1, so after the report play continues. A
                // panel that already exists keeps its own nextState.
                this.session.pause();
                if (this.session.missionPanel == null) {
                    this.session.missionPanel = new MissionPanel(GameManager.loadStage(), 2, true);
                    this.session.missionPanel.loadImages();
                    this.session.missionPanel.nextState = 1;
                    break;
                }
                break;
            case 19:
                // The result panel leads to the tower presentation (17) when this stage unlocks a
                // tower, and otherwise straight to state 20.
                if (this.session.missionPanel == null) {
                    this.session.missionPanel = new MissionPanel(GameManager.loadStage(), 2, true);
                    this.session.missionPanel.loadImages();
                    // An unlockedTowerByStage entry of -1 means this stage unlocks no tower. In
                    // that case the tower presentation (state 17) is skipped and the result panel
                    // leads straight to the next stage (state 20).
                    if (Tower.unlockedTowerByStage[GameManager.loadStage()] != -1) {
                        this.session.missionPanel.nextState = 17;
                        break;
                    } else {
                        this.session.missionPanel.nextState = 20;
                        break;
                    }
                }
                break;
            case 20: {
                if (this.session.missionPanel != null) {
                    this.session.missionPanel.releaseImages();
                    this.session.missionPanel = null;
                }
                // Money for the next stage is 800 plus 100 for each of this stage's two task bytes
                // that equals 1, so both set gives 1000. The stage index is saved plus one before
                // the screen is replaced.
                GameManager.money = 800;
                if (GameManager.loadSlot3()[GameManager.loadStage() * 3 + 1] == 1) {
                    GameManager.money += 100;
                }
                if (GameManager.loadSlot3()[GameManager.loadStage() * 3 + 2] == 1) {
                    GameManager.money += 100;
                }
                GameManager.saveStage(GameManager.loadStage() + 1);
                ScrollTextScreen nextScreen = new ScrollTextScreen();
                GameCanvas.instance.setScreen(nextScreen);
                break;
            }
            case 21:
                // The stage 6 intro pauses the session and waits for its dialog. onDialogResult
                // then chains into the best-score dialog before play starts.
                this.session.pause();
                this.dialog = new MessageDialog();
                // This dialog uses id 3, and its answer arrives in onDialogResult as dialog 3.
                this.dialog.show(3, "\u50f5\u5c38\u6a21\u5f0f\u4e0b\u4f1a\u6709\u65e0\u6570\u6ce2\u7684\u50f5\u5c38\u58eb\u5175\u5411\u4f60\u53d1\u52a8\u8fdb\u653b\uff0c\u4f60\u7684\u76ee\u7684\u5c31\u662f\u575a\u6301\uff0c\u575a\u6301\uff0c\u518d\u575a\u6301\u3002", 1, this, true);
                break;
        }
        // The new state is stored only after the entry action above has run, so code inside each
        // case still sees the previous value of state. For example, setState(1) reached from the
        // pause menu runs its cleanup while state is still 8.
        this.state = state;
    }

    /**
     * Builds the stage 0 script. Branches are tried in order and the first match wins: closing
     * when nextState is 5, opening when there are no soldiers, step 5, the last step, step 4, then
     * task byte 1 of record 3.
     */
    private void playChapter0() {
        this.storyDialog = new ScrollText();
        if (this.nextState == 5) {
            loadPortraits(new int[]{
                0,
                2,
                4
            });
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u53ef\u6076\u592a\u8f7b\u654c\u4e86\uff0c\u624e\u5170\u4e01\u8fd9\u5c0f\u5b50\u78e8\u78e8\u8e6d\u8e6d\u4e0d\u77e5\u9053\u641e\u4ec0\u4e48\u9b3c\uff0c\u7b49\u4ed6\u56de\u6765\u4e00\u5b9a\u8ba9\u4ed6\u7ed9\u6211\u4e2a\u4ea4\u4ee3\uff01", this.portraits[4]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5927\u6c57\uff0c\u654c\u4eba\u64a4\u9000\u4e86\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u597d\u7684\uff01\u9756\u513f\uff0c\u4f60\u51c6\u5907\u4e00\u4e0b\uff0c\u5feb\u53bb\u8425\u6551\u534e\u7b5d\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u662f\uff01\u5927\u6c57\uff01\u534e\u7b5d\uff0c\u4f60\u7b49\u6211\uff01", this.portraits[0]);
            return;
        }
        // The opening script ends in the mission report (state 7) so the stage's tasks show before
        // play.
        if ((this.session.soldiers).count == 0) {
            loadPortraits(new int[]{
                0,
                2,
                4,
                5
            });
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u90ed\u9756\uff0c\u4f60\u679c\u7136\u5389\u5bb3\u3002\u4e00\u5343\u8f7b\u9a91\u5c31\u80fd\u653b\u9677\u8bb9\u7b54\u524c\u57ce\uff0c\u4e0d\u6127\u4e3a\u6211\u7684\u5fc3\u8179\u5927\u5c06\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5927\u6c57\u8fc7\u5956\u4e86\u3002\u6211\u53ea\u662f\u8bb0\u5f97\u6b66\u7a46\u9057\u4e66\u91cc\u5199\u7684\uff0c\u8981\u5175\u8d35\u795e\u901f\u800c\u5df2\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\u8fd9\u6df7\u86cb\uff0c\u8d81\u7740\u6211\u4eec\u4ea4\u6218\u4e4b\u9645\uff0c\u5c45\u7136\u6d3e\u4eba\u63b3\u8d70\u4e86\u534e\u7b5d\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u4ec0\u4e48\uff1f\u534e\u7b5d\u5979\uff1f", this.portraits[0]);
            this.storyDialog.addEntry("\u58eb\u5175", "\u62a5\uff01\u654c\u4eba\u7387\u9886\u4e09\u5343\u94c1\u9a91\u6740\u6765\uff01\u9a6c\u4e0a\u5c31\u8981\u51b2\u8fc7\u6765\u4e86\uff01", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6069\uff0c\u6765\u4e0d\u53ca\u6551\u5979\u4e86\u3002\u9756\u513f\uff0c\u6211\u4eec\u773c\u4e0b\u6700\u91cd\u8981\u7684\u5c31\u662f\u5b88\u4f4f\u8fd9\u4e2a\u57ce\u6c60\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5927\u6c57\u653e\u5fc3\uff0c\u6211\u4e00\u5b9a\u5168\u529b\u5b88\u4f4f\u8fd9\u5ea7\u57ce\uff01\u534e\u7b5d\uff0c\u5bf9\u4e0d\u8d77\u4e86\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u53ef\u6076\u7684\u94c1\u6728\u771f\uff0c\u6211\u4e00\u5b9a\u8981\u593a\u56de\u57ce\u6c60\uff01", this.portraits[4]);
            this.nextState = 7;
        } else if (this.session.stageThread.stepIndex == 5) {
            loadPortraits(new int[]{
                0,
                5
            });
            this.storyDialog.addEntry("\u58eb\u5175", "\u90ed\u5c06\u519b\uff0c\u5feb\u770b\uff01\u5929\u4e0a\u90a3\u602a\u7269\u662f\u4ec0\u4e48\uff1f\u4e00\u822c\u7684\u5f13\u7bad\u5854\u6839\u672c\u6253\u4e0d\u5230\u5b83\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5927\u5bb6\u522b\u614c\uff0c\u5feb\u53bb\u51c6\u5907\u597d\u2018\u6295\u77f3\u8f66\u2019\uff0c\u8ba9\u5b83\u5c1d\u5c1d\u5de8\u77f3\u96e8\u7684\u6ecb\u5473\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u90ed\u9756", "\uff08\u8fd9\u4e2a\u53ef\u6015\u7684\u6469\u8bc3\u672b\uff0c\u5c45\u7136\u53ec\u5524\u6765\u8fd9\u4e9b\u897f\u65b9\u5f02\u517d\u6765\u5bf9\u4ed8\u6211\u4eec\uff0c\u592a\u53ef\u6068\u4e86\uff09", this.portraits[0]);
            this.nextState = 1;
        } else if (this.session.stageThread.stepIndex == StageSpawner.stageData.length - 1) {
            loadPortraits(new int[]{
                0,
                4
            });
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u53ef\u6068\u7684\u90ed\u9756\uff0c\u6ca1\u60f3\u5230\u8fd9\u5c0f\u5b50\u8fd9\u4e48\u5389\u5bb3\uff0c\u5148\u5934\u90e8\u961f\u5168\u519b\u8986\u6ca1\u4e86\uff0c\u8001\u592b\u53ea\u80fd\u4eb2\u81ea\u51fa\u9a6c\u4e86\uff01", this.portraits[4]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5168\u4f53\u5c06\u58eb\uff01\u96c6\u4e2d\u5168\u90e8\u706b\u529b\uff0c\u5bf9\u51c6\u654c\u65b9\u5c06\u9886\uff0c\u5f00\u706b\uff01", this.portraits[0]);
            this.nextState = 1;
        } else if (this.session.stageThread.stepIndex == 4) {
            loadPortraits(new int[]{
                0,
                2
            });
            // The start point is a pixel. It is converted to a tile for the cursor, and the camera
            // is aimed 44 and 52 px up-left of it.
            int[] tile = this.session.stageMap.pixelToTile(StorySequence.startPoints[0][0], StorySequence.startPoints[0][1]);
            this.session.stageMap.moveCursorTo(tile[0], tile[1]);
            this.session.stageMap.setViewTarget(StorySequence.startPoints[0][0] - 44, StorySequence.startPoints[0][1] - 52, true);
            this.storyDialog.addEntry("\u90ed\u9756", "\u6ca1\u60f3\u5230\u654c\u4eba\u5df2\u7ecf\u903c\u5f97\u8fd9\u4e48\u8fd1\u7684\u8ddd\u79bb\u4e86\uff0c\u4e0d\u597d\u529e\u554a\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u4f60\u770b\u8d77\u6765\u6101\u7709\u4e0d\u5c55\uff0c\u600e\u4e48\u4e86\uff1f", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5927\u6c57\uff01\u8fd9\u6865\uff0c\u8981\u662f\u80fd\u62c6\u6389\u7684\u8bdd\uff0c\u654c\u4eba\u5c31\u4e0d\u5f97\u4e0d\u7ed5\u9053\u800c\u884c\uff0c\u8fd9\u6837\u4f1a\u5bf9\u6211\u4eec\u66f4\u6709\u5229\uff01\u4e0d\u8fc7\u8fd9\u4e2a\u6865\u8981\u600e\u4e48\u62c6\u5462\uff1f", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u54c8\u54c8\uff0c\u9756\u513f\uff0c\u8fd9\u597d\u529e\uff01\u54b1\u4eec\u6709\u5929\u9f99\u56fe\u817e\u3002", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5929\u9f99\u56fe\u817e\uff1f", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u5bf9\uff0c\u8fd9\u662f\u6211\u4eec\u53c2\u62dc\u96f7\u795e\u7528\u7684\uff0c\u53ea\u8981\u628a\u5b83\u5347\u5230\u4e09\u7ea7\u540e\uff0c\u5c31\u4e00\u5b9a\u53ef\u4ee5\u53ec\u51fa\u4e00\u9053\u795e\u96f7\uff0c\u628a\u6865\u6bc1\u574f\u7684\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u592a\u597d\u4e86\uff0c\u5927\u6c57\uff01\u6211\u4eec\u5feb\u70b9\u4fee\u597d\u3002", this.portraits[0]);
            this.nextState = 1;
        } else if (GameManager.loadSlot3()[1] == 1) {
            loadPortraits(new int[]{
                0,
                2,
                4,
                5
            });
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u54c8\u54c8\uff0c\u6211\u4eec\u6210\u529f\u4e86\u9756\u513f\u3002", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u662f\u554a\uff01\u5927\u6c57\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u58eb\u5175\uff08\u654c\u4eba\uff09", "\u62a5\u544a\u5c06\u519b\uff0c\u4ece\u5929\u4e0a\u51fa\u73b0\u4e00\u9053\u795e\u96f7\uff0c\u628a\u6865\u5288\u574f\u4e86\uff01", this.portraits[5]);
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u53ef\u3001\u53ef\u6076\uff0c\u4e0b\u4ee4\u5168\u519b\u7ed5\u9053\u800c\u884c\uff01", this.portraits[4]);
            this.nextState = 18;
            this.victoryFlag = true;
        }
    }

    /**
     * Builds the stage 2 script: closing, opening, step 5, then the task or goal script. The first
     * match wins, and if none matches the script stays empty.
     */
    private void playChapter2() {
        this.storyDialog = new ScrollText();
        if (this.nextState == 5) {
            loadPortraits(new int[]{
                2,
                4
            });
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u554a\uff01\u6211\uff0c\u6211\u600e\u4e48\u4f1a\u88ab\u4e00\u4e2a\u6c49\u4eba\u548c\u4e00\u4e2a\u5973\u4eba\u7edf\u5e05\u7684\u611a\u7b28\u519b\u961f\u6253\u8d25\uff1f\u6211\u4e00\u5b9a\u8981\u62a5\u4ec7\uff01", this.portraits[4]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\uff0c\u8fd9\u5c31\u662f\u4f60\u521a\u610e\u81ea\u7528\u7684\u4e0b\u573a\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u4e0d\uff01\u6211\u4e0d\u662f\u2026\u2026\u554a\uff01", this.portraits[4]);
            return;
        }
        if ((this.session.soldiers).count == 0) {
            loadPortraits(new int[]{
                0,
                1,
                2,
                5
            });
            this.storyDialog.addEntry("\u58eb\u5175", "\u62a5\uff01\u6469\u8bc3\u672b\u4eb2\u7edf\u5927\u519b\u4e24\u4e07\uff0c\u79bb\u6211\u519b\u5df2\u7ecf\u4e0d\u5230\u4e8c\u5341\u91cc\u4e86", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\u5df2\u7ecf\u7a77\u9014\u672b\u8def\u4e86\uff0c\u5404\u4f4d\u53ef\u6709\u4ec0\u4e48\u597d\u7684\u529e\u6cd5\u80fd\u4e00\u4e3e\u6d88\u706d\u6469\u8bc3\u672b\u3002\u90ed\u9756\u3002\u4f60\u8bf4\u5462\uff1f", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u9756\u513f\u4e0d\u624d\uff0c\u5b9e\u5728\u60f3\u4e0d\u51fa\u9000\u654c\u826f\u7b56\u2026\u2026\u4e0d\u8fc7\uff0c\u6211\u7279\u610f\u8bf7\u6765\u4e86\u5168\u771f\u6559\u7684\u4e18\u5904\u673a\uff0c\u4e18\u9053\u957f\uff0c\u76f8\u4fe1\u4ed6\u4e00\u5b9a\u6709\u529e\u6cd5\u7684\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u54e6\uff1f\u5c31\u662f\u90a3\u4e2a\u4eba\u79f0\u795e\u673a\u5999\u7b97\u7684\u2018\u957f\u6625\u771f\u4eba\u2019\u4e18\u5904\u673a\uff1f\u5feb\u5feb\u8bf7\u8fdb\u6765\u3002", this.portraits[2]);
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u5927\u6c57\uff0c\u8d2b\u9053\u6709\u793c\u4e86\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u9053\u957f\u4e0d\u5fc5\u5ba2\u6c14\uff01\u542c\u8bf4\u60a8\u795e\u673a\u5999\u7b97\uff0c\u8fd0\u7b79\u5e37\u5e44\u4e8e\u5343\u91cc\u4e4b\u5916\uff0c\u4e3a\u4e86\u51cf\u5c11\u66f4\u591a\u7684\u6740\u622e\uff0c\u8bf7\u60a8\u8d50\u6559\u4e00\u4e2a\u9000\u654c\u826f\u7b56\u5427\u3002", this.portraits[2]);
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u5927\u6c57\u3002\u73b0\u5728\u6211\u519b\u8282\u8282\u53d6\u80dc\uff0c\u58eb\u6c14\u6b63\u9ad8\u6da8\uff01\u8d2b\u9053\u5012\u662f\u62c5\u5fc3\u4ed6\u7684\u513f\u5b50\u624e\u5170\u4e01\u2026\u2026\u56e0\u6b64\u5728\u62b5\u6297\u6469\u8bc3\u672b\u653b\u51fb\u7684\u540c\u65f6\uff0c\u8d2b\u9053\u5efa\u8bae\u5927\u6c57\u963b\u51fb\u624e\u5170\u4e01\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u9053\u957f\u6240\u8a00\u4ee4\u4eba\u8305\u585e\u987f\u5f00\uff01\u597d\uff01\u90ed\u9756\uff0c\u6211\u628a\u8fd9\u6b21\u5175\u6743\u5168\u90e8\u7ed9\u4f60\uff0c\u7531\u4f60\u6765\u5168\u6743\u6307\u6325\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u7236\u4eb2\uff0c\u534e\u7b5d\u4e5f\u8981\u53bb\u561b\u2026\u2026", this.portraits[1]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u4e0d\u884c\uff01\u6218\u573a\u4e0d\u662f\u5973\u5b69\u5b50\u53bb\u7684\u5730\u65b9\u3002", this.portraits[2]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u7236\u4eb2\u653e\u5fc3\uff0c\u5973\u513f\u4e0d\u4f1a\u6709\u4e8b\u7684\uff0c\u6211\u53ea\u662f\u60f3\u5e2e\u90ed\u9756\uff0c\u8bf7\u7236\u4eb2\u6210\u5168\u3002", this.portraits[1]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5927\u6c57\uff0c\u5c31\u8ba9\u534e\u7b5d\u53bb\u5427\uff0c\u6211\u6765\u4fdd\u8bc1\u5979\u7684\u5b89\u5168\uff0c\u534e\u7b5d\u59b9\u59b9\u4ece\u5c0f\u51b0\u96ea\u806a\u660e\uff0c\u4e00\u5b9a\u4f1a\u8d21\u732e\u9000\u654c\u826f\u7b56\u7684\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6210\u5409\u601d\u6c57\uff1a\u597d\u5427\uff0c\u65e2\u7136\u5982\u6b64\uff0c\u90ed\u9756\uff0c\u6210\u5409\u601d\u6c57\u4ece\u6765\u8a00\u51fa\u5fc5\u8df5\uff0c\u65e2\u7136\u6b64\u6b21\u7531\u4f60\u6307\u6325\uff0c\u5c31\u7b97\u662f\u6211\u6210\u5409\u601d\u6c57\u8981\u670d\u4ece\u519b\u4ee4\u3002\u90ed\u9756\uff0c\u4f60\u4e0d\u8981\u8ba9\u6211\u5931\u671b\u554a\uff01", this.portraits[2]);
            this.nextState = 7;
        } else if (this.session.stageThread.stepIndex == 5) {
            loadPortraits(new int[]{
                0,
                1,
                5
            });
            this.storyDialog.addEntry("\u58eb\u5175", "\u5c06\u519b\uff01\u5730\u65b9\u6d3e\u51fa\u4e86\u523a\u5ba2\uff0c\u6211\u4eec\u65e0\u6cd5\u4fa6\u6d4b\u5230\u4ed6\u4eec\uff01", this.portraits[5]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u4ec0\u4e48\uff1f", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u90ed\u9756\u54e5\u54e5\u4e0d\u8981\u62c5\u5fc3\uff0c\u6211\u4eec\u6709\u4ee3\u8868\u9510\u773c\u7684\u795e\u9e70\u56fe\u817e\uff0c\u53ea\u8981\u5728\u4ed6\u7684\u8303\u56f4\u5185\uff0c\u65e0\u8bba\u662f\u4ec0\u4e48\u6837\u7684\u9690\u5f62\u5355\u4f4d\u53ef\u4ee5\u770b\u5230\uff01", this.portraits[1]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u597d\uff01\u4f20\u4ee4\u4e09\u519b\uff0c\u7acb\u5373\u4fee\u7b51\u795e\u9e70\u56fe\u817e\uff01\u534e\u7b5d\u8fd9\u6b21\u591a\u4e8f\u6709\u4f60\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u563b\u563b\uff0c\u8fd9\u6ca1\u4ec0\u4e48\u3002", this.portraits[1]);
            this.nextState = 1;
        } else if (GameManager.loadSlot3()[7] == 1 || Soldier.reachedGoal) {
            loadPortraits(new int[]{
                0,
                1,
                5,
                4
            });
            int[] tile = this.session.stageMap.pixelToTile(StorySequence.trapPoints[1][0], StorySequence.trapPoints[1][1]);
            this.session.stageMap.moveCursorTo(tile[0], tile[1]);
            // Here the camera is offset by the full half screen (88, 104) from the trap point,
            // unlike the 44 and 52 used in the other scripts.
            this.session.stageMap.setViewTarget(StorySequence.trapPoints[1][0] - 88, StorySequence.trapPoints[1][1] - 104, true);
            this.storyDialog.addEntry("\u624e\u5170\u4e01", "\u6ca1\u60f3\u5230\u5982\u6b64\u8c8c\u7f8e\u7684\u516c\u4e3b\u8fd8\u61c2\u5f97\u5175\u6cd5\u2026\u2026\u6211\u624e\u5170\u4e01\u603b\u6709\u4e00\u5929\u8ba9\u4f60\u6210\u4e3a\u6211\u7684\u5973\u4eba\uff01", this.portraits[5]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u54fc\u2026\u2026\u522b\u53d1\u4f60\u7684\u6625\u79cb\u5927\u68a6\u4e86\uff01\uff08\u2026\u2026\u6211\u7684\u5fc3\u91cc\u65e9\u6709\u610f\u4e2d\u4eba\u4e86\uff09", this.portraits[1]);
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u54c8\u54c8\u2026\u2026\u6211\u513f\u7275\u5236\u5f97\u771f\u597d\uff0c\u4e3a\u7236\u5df2\u7ecf\u73b0\u5728\u4fee\u597d\u4e86\u4e00\u5ea7\u91d1\u521a\u6865\uff0c\u65e0\u8bba\u5982\u4f55\u4f60\u4eec\u4e5f\u65e0\u6cd5\u628a\u5b83\u5f04\u574f\uff01", this.portraits[4]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u7cdf\u7cd5\uff0c\u6ca1\u60f3\u5230\u4ed6\u8fd8\u6709\u8fd9\u62db\u3002", this.portraits[1]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u534e\u7b5d\uff0c\u6ca1\u5173\u7cfb\uff0c\u4ed6\u4eec\u518d\u600e\u4e48\u800d\u82b1\u62db\u4e5f\u4e00\u5b9a\u6253\u4e0d\u8fc7\u6211\u4eec\u7684\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u6069\uff0c\u90ed\u9756\u2026\u2026", this.portraits[1]);
            if (Soldier.reachedGoal) {
                this.nextState = 1;
            } else {
                this.nextState = 18;
                this.victoryFlag = true;
            }
        }
    }

    /**
     * Builds the stage 3 script, which has only a closing branch and an opening branch. At any
     * other time the script is empty and state 10 returns to play.
     */
    private void playChapter3() {
        this.storyDialog = new ScrollText();
        if (this.nextState == 5) {
            loadPortraits(new int[]{
                0,
                2,
                5
            });
            this.storyDialog.addEntry("\u963f\u62c9\u535c", "\u5927\u738b\uff0c\u5c5e\u4e0b\u65e0\u80fd\uff0c\u4e0d\u80fd\u4e3a\u4f60\u62a5\u4ec7\u96ea\u6068\u4e86\uff01\u963f\u62c9\u535c\u8fd9\u5c31\u53bb\u5929\u56fd\u966a\u4f34\u60a8\u2026\u2026", this.portraits[5]);
            this.storyDialog.addEntry("\u54f2\u522b", "\u5509\u2026\u2026\u53ef\u60dc\uff0c\u4e5f\u662f\u4e2a\u5fe0\u52c7\u4e4b\u58eb\u554a\uff0c\u9756\u513f\u8ba9\u58eb\u5175\u539a\u846c\u4e86\u8fd9\u4f4d\u52c7\u58eb\u5427\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u662f\uff0c\u54f2\u522b\u5e08\u5085\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5927\u6c57\uff01\u6211\u56de\u6765\u4e86\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u4f60\u679c\u7136\u6ca1\u6709\u8ba9\u6211\u5931\u671b\uff01\u73b0\u5728\uff0c\u6211\u5c06\u8ddf\u968f\u6211\u591a\u5e74\u7684\u96f7\u9706\u5b9d\u5200\u8d50\u4e88\u4f60\uff01\u540c\u65f6\uff0c\u8d50\u4f60\u201c\u91d1\u5200\u9a78\u9a6c\u201d\u7684\u79f0\u53f7\uff01\u54c8\u54c8\uff01\u81f3\u4e8e\u5a5a\u4e8b\uff0c\u7b49\u6253\u5b8c\u4ed7\uff0c\u6211\u4eb2\u81ea\u548c\u4f60\u6bcd\u4eb2\u53bb\u8bf4\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u8fd9\u2026\u2026", this.portraits[0]);
            this.storyDialog.addEntry("\u54f2\u522b", "\u8fd8\u8fd9\u4ec0\u4e48\u8fd9\uff1f\u8fd8\u4e0d\u8c22\u8c22\u5927\u6c57\uff0c\u96be\u9053\u4f60\u8fd8\u8981\u6297\u547d\u4e0d\u6210\uff1f", this.portraits[5]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u8c22\u8fc7\u5927\u6c57\uff01\uff08\u534e\u7b5d\uff0c\u8fd9\u6837\u771f\u7684\u597d\u5417\uff1f\uff09", this.portraits[0]);
            return;
        }
        if ((this.session.soldiers).count == 0) {
            loadPortraits(new int[]{
                0,
                2,
                5
            });
            this.storyDialog.addEntry("\u90ed\u9756", "\u5927\u6c57\uff01\u82b1\u524c\u5b50\u6a21\u7684\u7b2c\u4e00\u52c7\u58eb\u2014\u963f\u62c9\u535c\uff0c\u7387\u9886\u516b\u4e07\u94c1\u9a91\u5411\u6211\u8fd9\u8fb9\u653b\u6765\uff0c\u54f2\u522b\u5e08\u5085\u6b63\u7387\u9886\u4f17\u4eba\u62b5\u6297\uff0c\u5e0c\u671b\u5927\u6c57\u589e\u63f4\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u90ed\u9756\uff0c\u4f60\u5feb\u53bb\u4e0e\u54f2\u522b\u6c47\u5408\uff0c\u6211\u5012\u662f\u8981\u770b\u770b\u662f\u4ed6\u7684\u82b1\u524c\u5b50\u6a21\u7684\u7b2c\u4e00\u52c7\u58eb\u5389\u5bb3\u8fd8\u662f\u6211\u7684\u8499\u53e4\u7b2c\u4e00\u795e\u7bad\u624b\u5389\u5bb3\uff01\u5e0c\u671b\u4f60\u4eec\u9a6c\u5230\u6210\u529f\uff01\u56de\u6765\u540e\u6211\u81ea\u6709\u5956\u8d4f\u3002", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u662f\uff0c\u5927\u6c57\uff01\u9756\u513f\u53ea\u4e3a\u4fdd\u62a4\u5927\u6c57\u548c\u767e\u59d3\uff0c\u4e0d\u6c42\u5609\u5956\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6069\uff01\u4e00\u5207\u7b49\u56de\u6765\u518d\u8bf4\u3002", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u662f\uff0c\u5927\u6c57\u653e\u5fc3\uff01\u9756\u513f\u4f1a\u62fc\u6b7b\u4fdd\u62a4\u5927\u6c57\u548c\u534e\u7b5d\u7684\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u54f2\u522b", "\u90ed\u9756\uff0c\u4f60\u6765\u4e86\uff0c\u592a\u597d\u4e86\uff0c\u8fd9\u4e2a\u5bb6\u4f19\u4e0d\u6127\u662f\u7b2c\u4e00\u52c7\u58eb\uff0c\u771f\u6709\u4e24\u4e0b\u5b50\uff01", this.portraits[5]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u6069\uff0c\u54f2\u522b\u5e08\u5085\uff01\u6211\u4eec\u8054\u624b\u4e00\u8d77\u6253\u5230\u4ed6\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u54f2\u522b", "\u4e0d\uff01\u90ed\u9756\u5728\u65c1\u8fb9\u6307\u6325\u519b\u961f\u5c31\u53ef\u4ee5\u4e86\uff0c\u8fd9\u5bb6\u4f19\u6211\u6765\u5bf9\u4ed8\uff01\u5802\u5802\u8499\u53e4\u7b2c\u4e00\u795e\u7bad\u624b\u600e\u4e48\u53ef\u80fd\u8f93\u7ed9\u522b\u4eba\uff01", this.portraits[5]);
            this.storyDialog.addEntry("\u963f\u62c9\u535c", "\u5c0f\u9b3c\u4eec\uff0c\u8ba9\u4f60\u4eec\u770b\u770b\u82b1\u524c\u5b50\u6a21\u7b2c\u4e00\u52c7\u58eb\u7684\u5389\u5bb3\uff01", this.portraits[5]);
            this.nextState = 7;
        }
    }

    /**
     * Builds the stage 4 script: closing, opening, step 5, step 7, then task byte 14. The first
     * match wins.
     */
    private void playChapter4() {
        this.storyDialog = new ScrollText();
        if (this.nextState == 5) {
            loadPortraits(new int[]{
                0,
                1,
                5
            });
            this.storyDialog.addEntry("\u90ed\u9756", "\u7ec8\u4e8e\u80dc\u5229\u4e86\uff01\u534e\u7b5d\uff0c\u5168\u90fd\u9760\u4f60\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u9664\u4e86\u8fd9\u4e9b\u5462\uff0c\u4f60\u8fd8\u60f3\u4e0d\u60f3\u8bf4\u70b9\u522b\u7684\uff1f", this.portraits[1]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u6211\u2026\u2026\u90a3\u4e2a\u2026\u2026", this.portraits[0]);
            this.storyDialog.addEntry("\u58eb\u5175", "\u62a5\u544a\u636e\u6089\u5927\u6c57\u88ab\u4e00\u53ea\u795e\u79d8\u519b\u961f\u56f0\u5728\u4e86\u5df4\u8fbe\u54c8\u4f24\uff0c\u5982\u4eca\u5371\u5728\u65e6\u5915\u3002\u5927\u6c57\u547d\u91d1\u5200\u9a78\u9a6c\u706b\u901f\u589e\u63f4\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u4ec0\u4e48\uff1f\u534e\u7b5d\uff0c\u6211\u4eec\u5feb\u8d70\uff01\u6551\u5927\u6c57\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u6069\uff01\uff08\u600e\u4e48\u504f\u504f\u8fd9\u4e2a\u65f6\u5019\u2026\uff09", this.portraits[1]);
            return;
        }
        if ((this.session.soldiers).count == 0) {
            loadPortraits(new int[]{
                0,
                1,
                2,
                5
            });
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u624e\u5170\u4e01\u8fd9\u5c0f\u5b50\u80c6\u5b50\u4e0d\u5c0f\uff0c\u7adf\u6562\u8054\u5408\u7f57\u5239\u56fd\u3002\u4e18\u9053\u957f\uff0c\u9756\u513f\uff0c\u4f60\u6709\u4ec0\u4e48\u770b\u6cd5\u3002", this.portraits[2]);
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u624e\u5170\u4e01\u8fd9\u5c0f\u72d0\u72f8\uff0c\u597d\u9634\u9669\uff0c\u8981\u662f\u4ed6\u548c\u7f57\u5239\u56fd\u7684\u90e8\u961f\u771f\u7684\u6c47\u5408\u4e86\u5c31\u9ebb\u70e6\u5927\u4e86\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u9053\u957f\u7684\u610f\u601d\u5728\u8981\u5728\u4ed6\u4eec\u6c47\u5408\u524d\u51fb\u7834\u4ed6\u4eec\uff1f", this.portraits[2]);
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u6069,\u5927\u6c57\u679c\u7136\u662f\u4e2a\u82f1\u96c4\u3002\u4e0d\u8fc7\u82e5\u5728\u521d\u671f\u5c31\u51fb\u78342\u519b\uff0c\u52bf\u5fc5\u9020\u6210\u6218\u7ebf\u8fc7\u957f\uff01\u4e0d\u77e5\u5927\u6c57\u80fd\u5426\u627e\u5230\u4e00\u4e2a\u6700\u5408\u9002\u51fb\u7834\u8d3c\u4eba\u7684\u7684\u5730\u65b9\uff1f", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u8fd9\u4e2a\u2026\u2026", this.portraits[2]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u4f9d\u5c0f\u5973\u5b50\u770b\uff0c\u552f\u6709\u5728\u62c9\u514b\u4e1d\u96ea\u539f\u2026", this.portraits[1]);
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u54c8\u54c8\u54c8\u54c8\u2026\u516c\u4e3b\u53ef\u8c13\u6df1\u85cf\u4e0d\u9732\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6069\uff01\u8fd9\u62c9\u514b\u4e1d\u96ea\u539f\u6b63\u6240\u8c13\u8981\u5730\uff0c\u4e8c\u519b\u82e5\u8981\u6c47\u5408\u5fc5\u901a\u8fc7\u6b64\u8def\u554a\uff0c\u90ed\u9756\u4f60\u4e0e\u6211\u513f\u5171\u5b88\u6b64\u9669\uff0c\u5982\u4f55\uff1f\u4e18\u9053\u957f\u4e0e\u6211\u90fd\u5df2\u8001\u8fc8\uff0c\u4eca\u540e\u8fd8\u8981\u9760\u4f60\u4eec\u5e74\u8f7b\u4eba\u554a\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u662f\uff0c\u5927\u6c57\uff01\u90ed\u9756\u4e00\u5b9a\u4e0d\u8f9c\u8d1f\u5927\u6c57\u7684\u671f\u671b\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u5973\u513f\u867d\u7136\u4e0d\u624d\uff0c\u4f46\u4e5f\u613f\u610f\u4e3a\u56fd\u5bb6\u9664\u53bb\u624e\u5170\u4e01\u8fd9\u4e2a\u6bd2\u7624\uff01\uff08\u800c\u4e14\u80fd\u548c\u90ed\u9756\u5728\u4e00\u8d77\u2026\u2026\uff09", this.portraits[1]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u597d\uff01\u54c8\u54c8\u54c8\u54c8\u2026\u5feb\u5feb\u53bb\u5427\uff0c\u5e0c\u671b\u4f60\u4eec\u65e9\u594f\u51ef\u6b4c\uff01", this.portraits[2]);
            this.nextState = 7;
        } else if (this.session.stageThread.stepIndex == 5) {
            loadPortraits(new int[]{
                0,
                1
            });
            this.storyDialog.addEntry("\u90ed\u9756", "\u53ef\u6076\u7684\u624e\u5170\u4e01\uff0c\u53ea\u8ba9\u58eb\u5175\u51fa\u51fb\uff0c\u81ea\u5df1\u4e00\u76f4\u4e0d\u51fa\u6765\u3002", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u90ed\u9756\uff0c\u6211\u6709\u4e00\u8ba1\uff0c\u53ef\u64d2\u624e\u5170\u4e01\u3002", this.portraits[1]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u54e6\uff1f\u8bf4\u6765\u542c\u542c\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u90a3\u8d3c\u5b50\u4e00\u76f4\u5bf9\u6211\u5fc3\u6000\u4e0d\u8f68\uff0c\u6211\u8d81\u6b64\u673a\u4f1a\u6765\u4e2a\u8bf7\u541b\u5165\u74ee\u5982\u4f55\uff1f", this.portraits[1]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u554a\uff1f\u4f60\u8981\u62ff\u81ea\u5df1\u5f53\u8bf1\u9975\uff1f\u4e0d\u6210\u4e0d\u6210\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u6765\u4e0d\u53ca\u4e86\uff01\u5c31\u8fd9\u6837\u5427\uff01\u90ed\u9756\uff0c\u6211\u76f8\u4fe1\u4f60\u2026", this.portraits[1]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u4f60\u2026", this.portraits[0]);
            this.nextState = 1;
        } else if (this.session.stageThread.stepIndex == 7) {
            loadPortraits(new int[]{
                1,
                5
            });
            this.storyDialog.addEntry("\u534e\u7b5d", "\u624e\u5170\u4e01\uff0c\u4f60\u4e0d\u662f\u4e00\u76f4\u8981\u5f97\u5230\u6211\u5417\uff1f\u53ea\u8981\u4f60\u80fd\u51b2\u5230\u8fd9\u91cc\uff0c\u8bc1\u660e\u4f60\u662f\u771f\u6b63\u7684\u52c7\u58eb\u6211\u5c31\u548c\u7239\u7239\u8bf4\uff0c\u628a\u6211\u9001\u8fc7\u53bb\u3002\uff08\u90ed\u9756\uff0c\u6211\u8fd9\u53ef\u90fd\u662f\u4e3a\u4e86\u4f60\u554a\uff01\uff09", this.portraits[1]);
            this.storyDialog.addEntry("\u624e\u5170\u4e01", "\u516c\u4e3b\uff01\u4f60\u603b\u7b97\u60f3\u901a\u4e86\uff0c\u54c8\u54c8\uff0c\u7b49\u7740\uff0c\u592b\u541b\u6211\u8fd9\u5c31\u6765\u4e86\u2026", this.portraits[5]);
            this.nextState = 1;
        } else if (GameManager.loadSlot3()[14] == 1) {
            loadPortraits(new int[]{
                0,
                5
            });
            int[] tile = this.session.stageMap.pixelToTile(StorySequence.exitPoints[0][0], StorySequence.exitPoints[0][1]);
            this.session.stageMap.moveCursorTo(tile[0], tile[1]);
            this.session.stageMap.setViewTarget(StorySequence.exitPoints[0][0] - 44, StorySequence.exitPoints[0][1] - 52, true);
            this.storyDialog.addEntry("\u624e\u5170\u4e01", "\u53ef\u6076\uff0c\u4e2d\u8ba1\u4e86\u2026\u7236\u738b\u6211\u2026\u4e0d\u80fd\u2026\u6b7b\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u654c\u4eba", "\u554a\uff0c\u4ed6\u4eec\u592a\u5389\u5bb3\u4e86\uff0c\u6211\u4eec\u8d76\u7d27\u9003\u5427\uff01\u6551\u547d\u554a\u2026", this.portraits[5]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u597d\uff01\u8fd9\u4e0b\u5b50\u5c11\u4e86\u4e00\u4e2a\u51fa\u5175\u70b9\u5c31\u8f7b\u677e\u591a\u4e86\u3002", this.portraits[0]);
            this.nextState = 18;
            this.victoryFlag = true;
        }
    }

    /**
     * Builds the stage 5 script: closing, opening, step 3, then the Tower.bonusAwarded script. The
     * closing branch leaves nextState at 5.
     */
    private void playChapter5() {
        this.storyDialog = new ScrollText();
        if (this.nextState == 5) {
            loadPortraits(new int[]{
                0,
                1,
                2,
                4,
                5
            });
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u53ef\u6076\u2026\u4e3a\u4ec0\u4e48\uff0c\u4e3a\u4ec0\u4e48\u4e0a\u5929\u9009\u62e9\u4f60\u800c\u4e0d\u662f\u6211\uff1f", this.portraits[4]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u4f60\u505a\u4e8b\u592a\u8fc7\u8ffd\u6c42\u7ed3\u679c\uff0c\u4e0d\u60dc\u4e0b\u5c5e\u751f\u547d\uff0c\u6545\u800c\u4e0d\u53ef\u80fd\u80dc\u5229\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u771f\u2026\u2026\u4e0d\u2026\u7518\u2026\u5fc3\u2026\u554a\uff01\u6c11\u5fc3\u8005\u7684\u5929\u4e0b\u5417\uff1f\u94c1\u6728\u771f\uff0c\u770b\u6765\u4f60\u624d\u662f\u771f\u6b63\u7684\u6210\u5409\u601d\u6c57\u2026\u6c38\u522b\u4e86\uff01\u6211\u7684\u5bbf\u654c\uff01\u6211\u4f1a\u5728\u5730\u72f1\u7b49\u7740\u4f60\u4eec\u7684\uff01", this.portraits[4]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u7236\u4eb2\uff0c\u90ed\u9756\u54e5\u54e5\uff0c\u6211\u4eec\u8fd9\u6b21\u7ec8\u4e8e\u8d62\u4e86\uff01", this.portraits[1]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u662f\u554a\uff01\u5927\u6c57\u6211\u4eec\u7ec8\u4e8e\u80dc\u5229\u4e86\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6069\uff0c\u5386\u7ecf\u6570\u8f7d\u7684\u897f\u5f81\u7ec8\u4e8e\u5b8c\u6210\u4e86\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u54f2\u522b", "\u54f2\u522b\u606d\u559c\u5927\u6c57\uff0c\u5b8c\u6210\u4e86\u7edf\u4e00\u5927\u4e1a\uff01\u54b3\uff0c\u54b3\uff0c", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u4e0d\uff01\u8fd9\u897f\u5f81\u4e4b\u8def\u4e0d\u8fc7\u662f\u4e2a\u5f00\u59cb\uff0c\u90ed\u9756\uff0c\u54f2\u522b\uff0c\u8fd8\u6709\u4e18\u9053\u957f\u8f9b\u82e6\u4f60\u4eec\u4e86\uff01\u56de\u53bb\u4e4b\u540e\u6211\u5b9a\u6709\u91cd\u8d4f\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u8d2b\u9053\u4e0d\u8fc7\u662f\u4e0d\u5fcd\u770b\u767e\u59d3\u751f\u7075\u6d82\u70ad\u624d\u5e2e\u52a9\u5927\u6c57\u8fdb\u4e00\u70b9\u7ef5\u8584\u4e4b\u529b\uff0c\u65e2\u7136\u6218\u4e89\u5df2\u7ecf\u7ed3\u675f\uff0c\u8d2b\u9053\u81ea\u5f53\u5f52\u9690\uff0c\u54f2\u522b\u5c06\u519b\uff0c\u6211\u770b\u4f60\u9762\u8272\u4e0d\u597d\uff0c\u5b9a\u662f\u52b3\u7d2f\u8fc7\u5ea6\uff0c\u8981\u591a\u6ce8\u610f\uff0c\u4e0d\u7136\uff0c\u7978\u4e0d\u8fdc\u77e3\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u54f2\u522b", "\u591a\u8c22\u9053\u957f\uff0c\u54f2\u522b\u4e3a\u4e86\u5927\u6c57\uff0c\u6b7b\u53c8\u4f55\u60e7\uff1f\uff01", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u597d\uff01\u597d\u4e00\u4e2a\u8499\u53e4\u7b2c\u4e00\u795e\u7bad\u54f2\u522b\uff01\u5bf9\u4e86\uff01\u7b5d\u513f\uff0c\u9756\u513f\u56de\u53bb\u8be5\u7ed9\u4f60\u4eec\u51c6\u5907\u529e\u559c\u4e8b\u4e86\u2026\u2026", this.portraits[2]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\uff01\uff08\u563b\u563b\uff0c\u7ecf\u8fc7\u8fd9\u4e48\u7ec8\u4e8e\u53ef\u4ee5\u548c\u90ed\u9756\u54e5\u54e5\u5728\u4e00\u8d77\u4e86\uff09", this.portraits[1]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5927\u6c57\uff0c\u8fd9\uff0c\u8fd9\u4e2a\u4e07\u4e07\u4f7f\u4e0d\u5f97\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u4e3a\u4f55\uff1f\u96be\u9053\u534e\u7b5d\u914d\u4e0d\u4e0a\u4f60\u4e48\uff1f", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u4e0d\uff01\u4e0d\u8fc7\u90ed\u9756\u4e00\u76f4\u628a\u534e\u7b5d\u5f53\u505a\u81ea\u5df1\u7684\u4eb2\u59b9\u5b50\uff0c\u800c\u4e14\u6211\u662f\u6c49\u4eba\uff0c\u5e94\u8be5\u56de\u5230\u6211\u51fa\u751f\u7684\u5730\u65b9\u3002\u90ed\u9756\u8bf7\u5927\u6c57\u5141\u8bb8\u90ed\u9756\u56de\u5230\u4e2d\u539f\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u54f2\u522b", "\u9756\u513f\uff0c\u4f60\uff01\u4f60\u75af\u4e86\u4e48\uff1f\u6562\u5bf9\u5927\u6c57\u5982\u6b64\u4e0d\u656c\uff01", this.portraits[5]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u54f2\u522b\u5e08\u5085\uff0c\u534e\u7b5d\u59b9\u5b50\uff0c\u5927\u6c57\u2026\u2026\u90ed\u9756\u8fd8\u6709\u56fd\u6068\u5bb6\u4ec7\u672a\u62a5\uff0c\u4e00\u5b9a\u8981\u56de\u5230\u4e2d\u539f\uff0c\u8bf7\u4f60\u4eec\u8c05\u89e3\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u4e0d\u6210\uff01\u6b64\u4e8b\u6211\u8bf4\u4e86\u7b97\u3002\u9756\u513f\uff0c\u4f60\u548c\u534e\u7b5d\u5b8c\u5a5a\u4e4b\u540e\uff0c\u672c\u6c57\u81ea\u5f53\u4eb2\u81ea\u7edf\u5e05\u5175\u9a6c\uff0c\u4e3a\u4f60\u62a5\u4ec7\u5c31\u662f\uff01\u4f55\u5fc5\u6025\u4e8e\u4e00\u65f6\uff1f\u800c\u4e14\u6211\u6b63\u6253\u7b97\u5f81\u5b8b\uff0c\u7b49\u6211\u6210\u529f\u4e4b\u540e\u5c31\u4e0d\u5206\u4ec0\u4e48\u8499\u53e4\u548c\u5927\u5b8b\u4e86\uff0c\u4f60\u5728\u54ea\u91cc\u4e0d\u4e00\u6837\uff1f", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5927\u6c57\uff01\u4e07\u4e07\u4e0d\u53ef\u5f81\u5b8b\u554a\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u54ce\uff0c\u597d\u7537\u513f\u5fd7\u5728\u56db\u65b9\uff0c\u90ed\u9756\u54e5\u54e5\u4f60\u65e2\u7136\u6267\u610f\u8981\u8d70\uff0c\u534e\u7b5d\u53c8\u600e\u80fd\u62e6\u4f60\uff1f\u7236\u4eb2\uff0c\u5973\u513f\u6073\u6c42\u7236\u4eb2\u53d6\u6d88\u8fd9\u6869\u5a5a\u4e8b\uff0c\u800c\u4e14\u5f81\u5b8b\u4e4b\u4e8b\u4e8b\u5173\u91cd\u5927\uff0c\u5973\u513f\u4e0d\u5f97\u4e0d\u8bf4\uff0c\u4ee5\u73b0\u5728\u8499\u53e4\u7684\u5b9e\u529b\u96be\u4ee5\u5f81\u670d\u5357\u5b8b\uff01", this.portraits[1]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u4f60!", this.portraits[2]);
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u4ee5\u8d2b\u9053\u6765\u770b\uff0c\u5927\u6c57\u4e5f\u4e0d\u5fc5\u8fc7\u6025\uff0c\u8fd9\u51e0\u5929\u5927\u5bb6\u90fd\u6bd4\u8f83\u75b2\u52b3\uff0c\u8fd9\u4e2a\u4e8b\u60c5\u4e0d\u5982\u7b49\u56de\u53bb\u4f11\u606f\u4f11\u606f\u518d\u8bf4\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6210\u5409\u601d\u6c57\uff1a\u597d\uff01\u5c31\u4f9d\u9053\u957f\uff0c\u56de\u53bb\u518d\u8bf4\u2026\u2026", this.portraits[2]);
        } else if ((this.session.soldiers).count == 0) {
            loadPortraits(new int[]{
                0,
                1,
                2,
                4,
                5
            });
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u53ef\u6076\uff01\u5230\u5e95\u8fd8\u6709\u8c01\u6562\u5bf9\u6211\u57cb\u4f0f\uff1f", this.portraits[2]);
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u654c\u4eba\u6765\u52bf\u5f88\u731b\uff0c\u8fdb\u653b\u65b9\u5f0f\u611f\u89c9\u5f88\u50cf\u2026\u4e00\u4e2a\u4eba\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6069\uff01\u6211\u4e5f\u9690\u7ea6\u611f\u5230\u4e86\uff01\u96be\u9053\u771f\u7684\u662f\u4ed6\u2014\u2014\u6469\u8bc3\u672b\uff1f", this.portraits[2]);
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u54c8\u54c8\u54c8\u54c8\u2026\u8001\u4e1c\u897f\uff0c\u7b97\u4f60\u8fd8\u8ba4\u8bc6\u6211\uff01\u6ca1\u60f3\u5230\u5427\uff01", this.portraits[5]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\uff0c\u4f60\u5c45\u7136\u8fd8\u6ca1\u6b7b\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u54fc\uff01\u6211\u6469\u8bc3\u672b\u624d\u662f\u8349\u539f\u771f\u6b63\u7684\u9738\u4e3b\uff0c\u600e\u4e48\u53ef\u80fd\u8fd9\u4e48\u8f7b\u6613\u6b7b\u53bb\uff0c\u4e0a\u6b21\u4e0d\u8fc7\u662f\u4e00\u4e2a\u66ff\u6b7b\u9b3c\u7f62\u4e86\uff0c\u94c1\u6728\u771f\uff0c\u4eca\u5929\u6211\u5c31\u8981\u7ed3\u675f\u4f60\u7684\u72d7\u547d\uff01", this.portraits[4]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6211\u6210\u5409\u601d\u6c57\u600e\u4e48\u80fd\u6015\u4f60\uff1f", this.portraits[2]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u5bf9\uff01\u4e00\u4ee3\u5929\u9a84\u6210\u5409\u601d\u6c57\u600e\u4f1a\u6015\u4f60\uff1f", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u7b5d\u513f\uff0c\u4f60\u4eec\u6765\u4e86\uff01", this.portraits[2]);
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u597d\uff01\u597d\uff01\u8fd9\u4e0d\u8981\u8138\u7684\u5c0f\u59ae\u5b50\u4e5f\u6765\u4e86\uff0c\u6211\u6b63\u8981\u4e3a\u6211\u513f\u62a5\u4ec7\uff01", this.portraits[4]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u90a3\u662f\u4f60\u513f\u5b50\u81ea\u4f5c\u81ea\u53d7\u2026", this.portraits[1]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u6469\u8bc3\u672b\uff0c\u4f60\u65e2\u7136\u5982\u6b64\u60f3\u4f60\u513f\u5b50\uff0c\u5c31\u53bb\u627e\u4ed6\u53bb\u5427\uff01", this.portraits[2]);
            this.nextState = 7;
        } else if (this.session.stageThread.stepIndex == 3) {
            loadPortraits(new int[]{
                0,
                1,
                4,
                5
            });
            int[] tile = this.session.stageMap.pixelToTile(StorySequence.wavePoints[0][0], StorySequence.wavePoints[0][1]);
            this.session.stageMap.moveCursorTo(tile[0], tile[1]);
            // Waves are set up before the camera is aimed at the first wave point, 88 and 104 px
            // up-left of it.
            StorySequence.setupWaves();
            this.session.stageMap.setViewTarget(StorySequence.wavePoints[0][0] - 88, StorySequence.wavePoints[0][1] - 104, true);
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u597d\u4e86\uff0c\u672c\u738b\u8981\u8ba4\u771f\u8d77\u6765\uff0c\u6865\u8d77\uff01\uff01\uff01", this.portraits[4]);
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u554a\uff01\u8fd9\u5bb6\u4f19\u5c45\u7136\u7528\u5deb\u672f\u3002", this.portraits[5]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u8fd9\u8be5\u5982\u4f55\u662f\u597d\u5462\uff1f", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u6211\u542c\u8bf4\u53ea\u8981\u5929\u9f99\u662f\u5deb\u672f\u7684\u514b\u661f\uff0c\u53ea\u8981\u80fd\u6709\u6700\u9ad8\u7ea7\u7684\u5929\u9f99\u56fe\u817e\u548c\u795e\u9e70\u56fe\u817e\u5c31\u53ef\u4ee5\u53ec\u5524\u771f\u96f7\u5723\u706b\uff0c\u4e00\u5b9a\u53ef\u4ee5\u51fb\u788e\u90a3\u5ea7\u8ba8\u538c\u7684\u6d6e\u6865\u3002", this.portraits[1]);
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u516c\u4e3b\u8fd8\u61c2\u5f97\u661f\u672f\uff1f", this.portraits[5]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u7565\u61c2\u800c\u5df2\uff0c\u5176\u5b9e\u6211\u53ea\u662f\u5076\u5c14\u7ffb\u7ffb\u8fd9\u4e2a\u3002", this.portraits[1]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u534e\u7b5d\uff0c\u4f60\u771f\u5389\u5bb3\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u534e\u7b5d", "\u6ca1\uff0c\u6ca1\u6709\u4ec0\u4e48\u3002\uff08\u563b\u563b\uff0c\u4ee5\u540e\u8fd8\u5f97\u591a\u770b\u770b\u8fd9\u65b9\u9762\u7684\u4e66\u7c4d\uff09", this.portraits[1]);
            this.nextState = 1;
        } else if (Tower.bonusAwarded) {
            loadPortraits(new int[]{
                4,
                5
            });
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u597d\uff01\u54c8\u54c8\u54c8\u54c8\uff0c\u6469\u8bc3\u672b\u770b\u4f60\u8fd8\u80fd\u800d\u4ec0\u4e48\u82b1\u62db\uff1f", this.portraits[5]);
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u53ef\u6076\uff01\u771f\u662f\u6c14\u715e\u8001\u592b\u4e5f\uff01", this.portraits[4]);
            this.nextState = 1;
        }
    }

    private void playChapter6() {
        this.storyDialog = new ScrollText();
        // Stage 6 dialogs are triggered at fixed levelProgress values. Each one sets
        // milestoneDialogShown and returns to play. Matching the saved best counter is checked
        // last, so a best score equal to one of the fixed values plays that value's dialog instead.
        if (this.session.stageThread.levelProgress == 15) {
            loadPortraits(new int[]{
                5
            });
            this.storyDialog.addEntry("\u624e\u5170\u4e01", "\u54fc\uff01\u624d\u8fc7\u4e86\u8fd9\u4e48\u51e0\u8f6e\u5c31\u6c14\u5598\u5401\u5401\u4e86\uff1f\u592a\u5ae9\u4e86\u554a\uff01", this.portraits[5]);
            this.session.stageThread.milestoneDialogShown = true;
            this.nextState = 1;
        } else if (this.session.stageThread.levelProgress == 35) {
            loadPortraits(new int[]{
                4
            });
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u54fc\u54fc\uff01\u5c31\u8fd9\u79cd\u7a0b\u5ea6\u800c\u5df2\u5417\uff1f\u5c0f\u9b3c\u6bd5\u7adf\u662f\u4e2a\u5c0f\u9b3c\u554a\uff01", this.portraits[4]);
            this.session.stageThread.milestoneDialogShown = true;
            this.nextState = 1;
        } else if (this.session.stageThread.levelProgress == 57) {
            loadPortraits(new int[]{
                0
            });
            this.storyDialog.addEntry("\u90ed\u9756", "\u8fd9\u4e48\u7b80\u5355\u6839\u672c\u96be\u4e0d\u5012\u6211\u554a\uff01\u6709\u4ec0\u4e48\u672c\u4e8b\u5c31\u90fd\u4f7f\u51fa\u6765\u5427\uff01", this.portraits[0]);
            this.session.stageThread.milestoneDialogShown = true;
            this.nextState = 1;
        } else if (this.session.stageThread.levelProgress == 75) {
            loadPortraits(new int[]{
                1
            });
            this.storyDialog.addEntry("\u534e\u7b5d", "\u90ed\u9756\u54e5\u54e5\u679c\u7136\u5389\u5bb3\u554a\uff01\u8fd8\u80fd\u66f4\u8fdb\u4e00\u6b65\u4e48\uff1f", this.portraits[1]);
            this.session.stageThread.milestoneDialogShown = true;
            this.nextState = 1;
        } else if (this.session.stageThread.levelProgress == 100) {
            loadPortraits(new int[]{
                5
            });
            this.storyDialog.addEntry("\u4e18\u5904\u673a", "\u9756\u513f\uff01\u770b\u6765\u4f60\u5df2\u7ecf\u5f97\u5230\u8d2b\u9053\u7684\u771f\u4f20\u3002\u4e00\u9f13\u4f5c\u6c14\uff01\u628a\u4ed6\u4eec\u6253\u56de\u8001\u5bb6\u5427\uff01", this.portraits[5]);
            this.session.stageThread.milestoneDialogShown = true;
            this.nextState = 1;
        } else if (this.session.stageThread.levelProgress == 130) {
            loadPortraits(new int[]{
                5
            });
            this.storyDialog.addEntry("\u54f2\u522b", "\u90ed\u9756\uff01\u4f60\u679c\u7136\u662f\u6211\u4eec\u8499\u53e4\u7684\u597d\u513f\u90ce\uff01\u4e0b\u9762\u7684\u654c\u4eba\u53ef\u4e0d\u597d\u5bf9\u4ed8\u4e86\uff0c\u8981\u5c0f\u5fc3\uff01", this.portraits[5]);
            this.session.stageThread.milestoneDialogShown = true;
            this.nextState = 1;
        } else if (this.session.stageThread.levelProgress == 171) {
            loadPortraits(new int[]{
                2
            });
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u9756\u513f\uff0c\u4e0d\u6127\u6211\u7684\u91d1\u5200\u9a78\u9a6c\uff01\u7528\u4f60\u7684\u5fc3\u4e0e\u8840\u7ee7\u7eed\u6325\u5199\u7740\u4e0d\u673d\u7684\u4f20\u8bf4\u5427\uff01", this.portraits[2]);
            this.session.stageThread.milestoneDialogShown = true;
            this.nextState = 1;
        } else if (this.session.stageThread.levelProgress == 210) {
            loadPortraits(new int[]{
                0,
                5
            });
            this.storyDialog.addEntry("\u90ed\u9756", "\u54c8\u54c8\u54c8\uff01\u6839\u672c\u4e0d\u662f\u6211\u7684\u5bf9\u624b\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u624e\u5170\u4e01", "\u522b\u4ee5\u4e3a\u4f60\u80fd\u603b\u5f97\u610f\uff01\u6709\u672c\u4e8b\u575a\u6301100\u8f6e\uff01", this.portraits[5]);
            this.session.stageThread.milestoneDialogShown = true;
            this.nextState = 1;
        } else if (this.session.stageThread.levelProgress == 228) {
            loadPortraits(new int[]{
                0,
                2,
                4
            });
            this.storyDialog.addEntry("\u6469\u8bc3\u672b", "\u4f60\u2026\u2026\u4f60\u5230\u5e95\u7528\u4e86\u4ec0\u4e48\u65b9\u6cd5\uff1f", this.portraits[4]);
            this.storyDialog.addEntry("\u90ed\u9756", "\u54fc\u54fc\uff01\u8fd9\u5c31\u53eb\u5f3a\u4e2d\u81ea\u6709\u5f3a\u4e2d\u624b\uff01", this.portraits[0]);
            this.storyDialog.addEntry("\u6210\u5409\u601d\u6c57", "\u597d\u4e2a\u9756\u513f\uff01\u8fde\u6211\u6210\u5409\u601d\u6c57\u4e5f\u81ea\u6127\u4e0d\u5982\uff01", this.portraits[2]);
            this.session.stageThread.milestoneDialogShown = true;
            this.nextState = 1;
        } else if (this.session.stageThread.levelProgress == GameManager.loadCounter()) {
            loadPortraits(new int[]{
                0
            });
            this.storyDialog.addEntry("\u90ed\u9756", "\u54c8\u54c8\uff0c\u770b\u6765\u6211\u5df2\u7ecf\u9886\u609f\u5230\u66f4\u6df1\u4e00\u5c42\u7684\u7cbe\u9ad3\u4e86\uff0c\u6469\u8bc3\u672b\uff0c\u624e\u5170\u4e01\uff0c\u4f60\u4eec\u5c3d\u7ba1\u653e\u9a6c\u8fc7\u6765\uff01", this.portraits[0]);
            this.session.stageThread.milestoneDialogShown = true;
            this.nextState = 1;
        }
    }

    /**
     * Shows the current step's soldier icon centred at (61, 10), the next two icons to its right,
     * and the number of steps left. Once stepIndex has passed the end of stageData, a single glyph
     * is drawn instead.
     */
    private void drawStageBar(Graphics graphics) {
        if (this.session.stageThread.stepIndex >= StageSpawner.stageData.length) {
            Gfx.drawOutlinedText(graphics, "\u5b8c", 61 - UiFont.font.stringWidth("\u5b8c") / 2, 10 - UiFont.lineHeight / 2, 20, 16777215, 10944768);
            return;
        }
        int cellWidth = this.queueImage.getWidth() / 5;
        int cellHeight = this.queueImage.getHeight();
        int stageType;
        int typeIndex;
        // When the type lookup gives 0, the raw types 10, 11 and 12 use cell 3 and the types 1 and
        // 3 use cell 4. Any other type stays on cell 0.
        if ((typeIndex = StageSpawner.lookupSoldierType(stageType = StageSpawner.stageData[this.session.stageThread.stepIndex][1])) == 0) {
            if (stageType == 10 || stageType == 11 || stageType == 12) {
                typeIndex = 3;
            } else if (stageType == 1 || stageType == 3) {
                typeIndex = 4;
            }
        }
        Gfx.drawImageClipped(graphics, 61, 10, this.queueImage, typeIndex * cellWidth, 0, cellWidth, cellHeight, 3);
        int slotX = 70;
        for (int i = 0; i < 2; i++) {
            // When a following step would be past the end, the finish glyph is placed after the
            // last real icon and the method returns, skipping the steps-left count. With 10 steps
            // and stepIndex 9, this happens at i = 0, with the glyph at 65 + cellWidth.
            if (this.session.stageThread.stepIndex + i + 1 >= StageSpawner.stageData.length) {
                Gfx.drawOutlinedText(graphics, "\u5b8c", 65 + (StageSpawner.stageData.length - this.session.stageThread.stepIndex) * cellWidth - UiFont.font.stringWidth("\u5b8c") / 2, 10 - UiFont.lineHeight / 2, 20, 16777215, 10944768);
                return;
            }
            int nextType;
            int nextTypeIndex;
            if ((nextTypeIndex = StageSpawner.lookupSoldierType(nextType = StageSpawner.stageData[this.session.stageThread.stepIndex + i + 1][1])) == 0) {
                if (nextType == 10 || nextType == 11 || nextType == 12) {
                    nextTypeIndex = 3;
                } else if (nextType == 1 || nextType == 3) {
                    nextTypeIndex = 4;
                }
            }
            Gfx.drawImageClipped(graphics, slotX, 4, this.queueImage, nextTypeIndex * cellWidth, 0, cellWidth, cellHeight, 20);
            slotX += cellWidth;
        }
        Gfx.drawImageClipped(graphics, 72, 19, this.uiFieldImage, 28, 23, 20, 11, 20);
        // Steps left is the table length minus stepIndex, so 10 steps at stepIndex 7 shows 3.
        String stageLeft = new StringBuffer().append("").append(StageSpawner.stageData.length - this.session.stageThread.stepIndex).toString();
        Gfx.drawDigits(graphics, this.smallNumFont, stageLeft, 77, 22, 20);
    }

    /**
     * The stage 6 version of the queue: upcoming indices wrap to the table start instead of
     * ending, and no count is shown. With 10 steps and stepIndex 9, the next two are steps 0 and
     * 1.
     */
    private void drawStageQueue(Graphics graphics) {
        if (this.session.stageThread.stepIndex >= StageSpawner.stageData.length) {
            return;
        }
        int cellWidth = this.queueImage.getWidth() / 5;
        int cellHeight = this.queueImage.getHeight();
        int stageType;
        int typeIndex;
        if ((typeIndex = StageSpawner.lookupSoldierType(stageType = StageSpawner.stageData[this.session.stageThread.stepIndex][1])) == 0) {
            if (stageType == 10 || stageType == 11 || stageType == 12) {
                typeIndex = 3;
            } else if (stageType == 1 || stageType == 3) {
                typeIndex = 4;
            }
        }
        Gfx.drawImageClipped(graphics, 61, 10, this.queueImage, typeIndex * cellWidth, 0, cellWidth, cellHeight, 3);
        int slotX = 70;
        for (int i = 0; i < 2; i++) {
            int index;
            if (this.session.stageThread.stepIndex + i + 1 >= StageSpawner.stageData.length) {
                index = this.session.stageThread.stepIndex + i + 1 - StageSpawner.stageData.length;
            } else {
                index = this.session.stageThread.stepIndex + i + 1;
            }
            int nextType;
            int nextTypeIndex;
            if ((nextTypeIndex = StageSpawner.lookupSoldierType(nextType = StageSpawner.stageData[index][1])) == 0) {
                if (nextType == 10 || nextType == 11 || nextType == 12) {
                    nextTypeIndex = 3;
                } else if (nextType == 1 || nextType == 3) {
                    nextTypeIndex = 4;
                }
            }
            Gfx.drawImageClipped(graphics, slotX, 4, this.queueImage, nextTypeIndex * cellWidth, 0, cellWidth, cellHeight, 20);
            slotX += cellWidth;
        }
    }

    /**
     * dialogId matches the first argument given to dialog.show in this class: 1 for the quit
     * prompt, 3 for the state 21 intro and 4 for the best-score notice. Dialog 2 ends the MIDlet.
     * Every action here runs only for button 8.
     */
    public final void onDialogResult(int dialogId, int button) {
        switch (dialogId) {
            case 3:
                if (button == 8) {
                    // Confirming dialog 3 opens dialog 4 with the saved best counter, then returns
                    // early so the code below does not set the new dialog to null.
                    this.dialog = new MessageDialog();
                    int counter = GameManager.loadCounter();
                    String s = new StringBuffer().append("\u76ee\u524d\u6700\u597d\u6218\u7ee9\u4e3a\uff1a\u6b7c\u654c").append(counter).append("\u4eba").toString();
                    this.dialog.show(4, s, 1, this, true);
                    return;
                }
                break;
            case 1:
                if (button == 8) {
                    BattleScreen screen = this;
                    // The quit path pauses the session and prints the record length and the first
                    // byte index it is about to clear.
                    this.session.pause();
                    System.out.println(new StringBuffer().append("GameDoc.m_inst.getTaskStatus().length = ").append(GameManager.loadSlot3().length).toString());
                    System.out.println(new StringBuffer().append("GameDoc.getCurrStageIndex() * 3 + 1 = ").append(GameManager.loadStage() * 3 + 1).toString());
                    // Quitting to the menu clears this stage's two task bytes in record 3 and
                    // resets the stage flags, the same way a retry does.
                    byte[] slot3 = GameManager.loadSlot3();
                    slot3[GameManager.loadStage() * 3 + 1] = 0;
                    slot3[GameManager.loadStage() * 3 + 2] = 0;
                    GameManager.saveSlot3(slot3);
                    if (GameManager.loadStage() == 2) {
                        Soldier.reachedGoal = false;
                    } else if (GameManager.loadStage() == 5) {
                        Tower.bonusAwarded = false;
                    }
                    MenuScreen menu = new MenuScreen();
                    GameCanvas.instance.setScreen(menu);
                }
                break;
            case 2:
                if (button == 8) {
                    // Dialog 2 ends the MIDlet through notifyDestroyed on the canvas's midlet.
                    GameCanvas.instance.midlet.notifyDestroyed();
                }
                break;
            case 4:
                if (button == 8) {
                    // Confirming the best-score dialog starts play, whose entry action resumes the
                    // session paused in state 21.
                    setState(1);
                    break;
                }
                break;
        }
        TextUtil textUtil;
        (textUtil = MessageDialog.getTextRenderer()).table.clear();
        this.dialog = null;
    }

    /**
     * Loads "/Head<n>_Dialog.png" into slot n for each listed number, so every number must be 0 to
     * 8 to fit the nine slots.
     */
    private void loadPortraits(int[] indices) {
        for (int i = 0; i < indices.length; i++) {
            this.portraits[indices[i]] = Gfx.createImage(new StringBuffer().append("/Head").append(indices[i]).append("_Dialog.png").toString());
        }
    }

    /**
     * Maps the .anu path of the tower unlocked on the current stage to its .png path. Any other
     * path gives null. If the stage unlocks tower 3, "/tower_3.anu" maps to "/tower_3.png".
     */
    private static String towerAnimPath(String s) {
        String result = null;
        if (s.equals(new StringBuffer().append("/tower_").append(Tower.unlockedTowerByStage[GameManager.loadStage()]).append(".anu").toString())) {
            result = new StringBuffer().append("/tower_").append(Tower.unlockedTowerByStage[GameManager.loadStage()]).append(".png").toString();
        }
        return result;
    }

    /**
     * Both loaders resolve only the unlocked tower's image through towerAnimPath. The width,
     * height, frame count and anchor arguments are not used, and the crop uses only x, y, width
     * and height.
     */
    public final Image[] loadImages(String path, int width, int height) {
        String imagePath;
        return SpriteLoader.loadImages(imagePath = towerAnimPath(path));
    }

    public final Image[] loadImageGrid(String path, int frames, int x, int y, int width, int height, int anchor) {
        String imagePath;
        return SpriteLoader.cropImages(imagePath = towerAnimPath(path), x, y, width, height);
    }
}
