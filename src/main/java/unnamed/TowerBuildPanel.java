/*
 * Runs the tower-building screen: a sliding carousel of seven tower types showing the selected
 * type's stats, cost and description, with keys to browse, confirm or leave. paint advances a
 * slide that handleKey starts, through slideTimer and slideDirection. drawTower builds per-slot
 * preview images and sets each slot's locked state from GameManager.loadSlot2 data. Previews and
 * Tower objects live in static arrays shared across panels, and a Tower made for a slot takes the
 * place of its preview. An open MessageDialog is painted on top and gets every key until
 * onDialogResult clears it.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TowerBuildPanel implements DialogListener {
    private int state;
    private BattleScreen owner;
    private MessageDialog dialog;

    /**
     * Carousel slot i shows tower type towerTypes[i]; with this identity table a slot index equals
     * its type.
     */
    private byte[] towerTypes;
    private int selectedIndex;
    private int frame;
    private Image numberImage;
    private Image progressBar;
    private Image arrowImage;
    private Image lockedImage;
    /**
     * Static and indexed like towerTypes: towers holds a slot's Tower once it is selected or
     * fetched, and towerImages holds the preview bitmap drawn until then. Each constructor
     * replaces both arrays, and release sets them to null.
     */
    private static Tower[] towers;
    private static Image[] towerImages;
    /**
     * Set in drawTower when a slot's preview is built, and copied into the Tower made for that
     * slot; it stays false until the slot has been drawn once.
     */
    private boolean[] locked;
    /**
     * slideTimer counts the frames of a slide down from 3 and keeps falling below 0 while idle.
     * slideDirection is -1, 0 or 1; it sets the sign of the offset and which neighbour becomes
     * selected.
     */
    private int slideTimer;
    private int slideDirection;
    public static final String[] statNames = {"威力", "范围", "射速", "溅射", "价格"};

    public TowerBuildPanel(BattleScreen battleScreen) {
        this.owner = battleScreen;
        this.towerTypes = new byte[]{0, 1, 2, 3, 4, 5, 6};
        // One try covers all four loads, so a failure skips the loads after it and leaves those
        // fields null.
        try {
            this.numberImage = Gfx.createImage("/g_num_blue.png");
            this.progressBar = Gfx.createImage("/g_progress_bar.png");
            this.arrowImage = Gfx.createImage("/build_tower_arrow.png");
            this.lockedImage = Gfx.createImage("/tower_locked.png");
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        towers = new Tower[this.towerTypes.length];
        towerImages = new Image[this.towerTypes.length];
        this.locked = new boolean[this.towerTypes.length];
        // In state 0, paint shows the wait screen and handleKey refuses keys; the constructor
        // starts in state 1.
        this.state = 1;
    }

    /**
     * Creates the selected slot's Tower on first use and keeps it. The slot's preview is dropped
     * first, because drawTower paints the live Tower once one exists.
     */
    public final Tower getSelectedTower() {
        if (towers[this.selectedIndex] != null) {
            return towers[this.selectedIndex];
        }
        towerImages[this.selectedIndex] = null;
        System.gc();
        towers[this.selectedIndex] = new Tower(new Rect(0, 0), this.towerTypes[this.selectedIndex]);
        towers[this.selectedIndex].placed = true;
        towers[this.selectedIndex].locked = this.locked[this.selectedIndex];
        return towers[this.selectedIndex];
    }

    public final Tower getTower(int index) {
        // Valid indices are 0 to 6, matching the seven towerTypes entries; any other index gives
        // null instead of an array error.
        if (index < 0 || index > 6) {
            return null;
        }
        if (towers[index] != null) {
            return towers[index];
        }
        towerImages[index] = null;
        System.gc();
        towers[index] = new Tower(new Rect(0, 0), this.towerTypes[index]);
        towers[index].placed = true;
        towers[index].locked = this.locked[index];
        return towers[index];
    }

    /**
     * Redraws the whole 176 x 208 screen each frame: background, title, money, carousel, stats,
     * two swaying arrows, then any open dialog on top.
     */
    public final void paint(Graphics graphics) {
        if (this.state == 0) {
            graphics.setColor(0);
            graphics.fillRect(-1, -1, 178, 210);
            graphics.setColor(0xFFFFFF);
            graphics.drawString("请稍候……", 88, 104, 17);
            return;
        }
        this.frame++;
        Graphics graphics2 = graphics;
        graphics.setClip(0, 0, 176, 208);
        graphics2.setColor(125, 138, 86);
        graphics2.fillRect(0, 0, 176, 208);
        graphics2.setColor(176, 32, 16);
        graphics2.fillRoundRect(5, 4, 166, 20, 15, 15);
        Gfx.drawOutlinedText(graphics2, "建造防御工事", 10, 6, 20, 0, 0xFFFFFF);
        graphics2.setColor(232, 192, 104);
        graphics2.fillRect(5, 28, 166, 76);
        graphics2.setColor(232, 208, 136);
        graphics2.fillRect(9, 32, 158, 68);
        graphics2.setColor(232, 192, 104);
        graphics2.fillArc(44, 45, 88, 104, 0, 180);
        graphics2.setColor(232, 208, 136);
        graphics2.fillArc(55, 59, 66, 78, 0, 180);
        graphics2.setColor(232, 160, 16);
        graphics2.fillArc(62, 61, 52, 70, 0, 180);
        graphics2.setColor(0);
        graphics2.drawRoundRect(100, 34, 72, 17, 5, 5);
        graphics2.setColor(120, 200, 208);
        graphics2.fillRect(101, 35, 71, 16);
        graphics2.fillTriangle(110, 51, 0x7B, 51, 105, 63);
        graphics2.setColor(0);
        graphics2.drawLine(0x69, 63, 110, 51);
        graphics2.drawLine(0x69, 63, 0x7B, 51);
        graphics2.setColor(0);
        graphics2.drawRoundRect(5, 110, 166, 90, 5, 5);
        graphics2.setColor(176, 104, 40);
        graphics2.fillRect(6, 111, 165, 89);
        graphics2.setColor(192, 136, 64);
        graphics2.fillRect(10, 115, 156, 45);
        graphics2.setColor(0xFFFFFF);
        graphics2.drawString(statNames[0], 15, 120, 20);
        graphics2.drawString(statNames[2], 65, 120, 20);
        graphics2.drawString(statNames[3], 115, 120, 20);
        graphics2.drawString(statNames[1], 15, 140, 20);
        graphics2.drawString(statNames[4], 75, 140, 20);
        graphics2.setColor(192, 136, 64);
        graphics2.fillRect(10, 165, 156, 32);
        // Money is drawn from x 130 in the title bar with the battle screen's yellow digit font.
        Gfx.drawDigits(graphics, GameManager.instance.battleScreen.yellowNumFont, "" + GameManager.money, 130, 10, 20);
        drawCarousel(graphics);
        drawStats(graphics);
        int width = this.arrowImage.getWidth();
        int height = this.arrowImage.getHeight();
        // sway cycles 0, 1, 2, 1 as frame mod 4 goes from 0 to 3. The plain arrow moves right by
        // sway and the mirrored one moves left by it, so the pair swings in opposite directions.
        int sway = 2 - Math.abs(this.frame % 4 - 2);
        graphics.drawImage(this.arrowImage, sway + 60, 90, 17);
        int mirrorX = 116 - width / 2;
        Gfx.drawTransformedImage(graphics, this.arrowImage, 0, 0, width, height, Gfx.TRANS_MIRROR, mirrorX - sway, 90);
        if (this.dialog != null) {
            this.dialog.paint(graphics);
        }
    }

    /**
     * Draws the live Tower when one exists; otherwise draws a preview image that is built and
     * cached on the first draw.
     */
    private void drawTower(Graphics graphics, int index, int x, int y) {
        if (towers[index] == null) {
            if (towerImages[index] == null) {
                // 存档数据，用于判断防御塔是否已解锁
                byte[] save2 = GameManager.loadSlot2();

                // 创建防御塔对象
                Rect rect = new Rect(0, 0);
                Tower tower = new Tower(rect, this.towerTypes[index]);

                // 创建图片并绘制
                towerImages[index] = Image.createImage(40, 70);
                Graphics g = towerImages[index].getGraphics();
                g.setColor(0xFF00FF); // 设置绘制颜色为品红色
                g.fillRect(0, 0, 40, 70); // 填充背景
                tower.paint(g, 20, 60); // 绘制防御塔
                // 重新着色，将品红色替换为透明色
                towerImages[index] = Gfx.recolor(towerImages[index], 0, 0xFF00FF);

                // 初始化锁定状态
                this.locked[index] = true;
                // A slot is unlocked when its type appears in the saved data. The comparison stops
                // before the final byte, so an empty array leaves the slot locked.
                for (int i = 0; i < save2.length - 1; i++) {
                    if (this.towerTypes[index] == save2[i]) {
                        this.locked[index] = false;
                        break;
                    }
                }
                // 释放图片资源
                tower.unloadImages();
            }
            // Anchor 33 is HCENTER | BOTTOM, so the preview's bottom edge sits 10 pixels below y.
            graphics.drawImage(towerImages[index], x, 10 + y, 33);
        } else {
            towers[index].paint(graphics, x, y);
        }
    }

    /**
     * Paints the selected slot at x 88, its previous neighbour at 40 and its next at 136, all
     * shifted by the same slide offset. Locked slots show the lock icon instead, so drawTower is
     * not called for them.
     */
    private void drawCarousel(Graphics graphics) {
        graphics.setClip(12, 0, 220, 120);
        int length = this.towerTypes.length;
        int startX;

        // The index changes on the paint where slideTimer reaches 0. The direction resets there,
        // so the offset returns to 0 on that same paint.
        if (this.slideTimer == 0) {
            if (this.slideDirection == 1) {
                this.selectedIndex = (this.selectedIndex - 1 + this.towerTypes.length) % this.towerTypes.length;
                this.slideDirection = 0;
            } else if (this.slideDirection == -1) {
                this.selectedIndex = (this.selectedIndex + 1) % this.towerTypes.length;
                this.slideDirection = 0;
            }
        }
        // After handleKey sets slideTimer to 3, the next paints use 4 - slideTimer values of 1, 2
        // and 3. With direction -1 the row shifts by -18, -36 and -54 pixels before the index
        // steps on the fourth paint.
        startX = this.slideDirection * 18 * (4 - this.slideTimer);
        if (this.locked[this.selectedIndex]) {
            graphics.drawImage(this.lockedImage, 88 + startX, 80, 33);
        } else {
            drawTower(graphics, this.selectedIndex, 88 + startX, 80);
        }
        // Decremented on every paint, even while idle; handleKey starts a new slide only once it
        // is below 0.
        this.slideTimer--;
        int[] xOffsets = {62, 24, -20};
        xOffsets[0] = 40;
        for (int i = 1; i <= 1; i++) {
            // Adding length before the modulo keeps the previous index non-negative: selected
            // index 0 gives 6.
            int index = (this.selectedIndex + length - 1) % length;
            if (this.locked[index]) {
                graphics.drawImage(this.lockedImage, xOffsets[0] + startX, 94, 33);
            } else {
                drawTower(graphics, index, xOffsets[0] + startX, 90);
            }
        }
        for (int i = 1; i <= 1; i++) {
            int index = (this.selectedIndex + 1) % length;
            if (this.locked[index]) {
                graphics.drawImage(this.lockedImage, 176 - xOffsets[0] + startX, 94, 33);
            } else {
                drawTower(graphics, index, 176 - xOffsets[0] + startX, 90);
            }
        }
        // Restores the full-screen clip narrowed at the start of this method.
        graphics.setClip(0, 0, 176, 208);
    }

    /**
     * Drops every preview but keeps the cached Tower objects. On the next draw of a slot without a
     * Tower, its preview is rebuilt and its locked state recomputed.
     */
    private static void clearImages() {
        for (int i = 0; i < towerImages.length; i++) {
            towerImages[i] = null;
        }
        System.gc();
    }

    /**
     * Drops the image references and both static arrays; a new panel's constructor creates the
     * arrays again.
     */
    public final void release() {
        towerImages = null;
        this.lockedImage = null;
        this.arrowImage = null;
        this.progressBar = null;
        this.numberImage = null;
        towers = null;
    }

    /**
     * Shows nothing for a locked slot. Otherwise draws the selected type's name, description, cost
     * and four values from Tower.levelData, each next to a statNames label drawn in paint.
     */
    private void drawStats(Graphics graphics) {
        if (this.locked[this.selectedIndex]) {
            return;
        }
        graphics.setColor(0xFFFFFF);
        TextUtil.drawStringColor(graphics, Texts.towerTexts[this.towerTypes[this.selectedIndex]][0], 138, 38, 17);
        Gfx.drawText(graphics, 11, 166, 156, 30, Texts.towerTexts[this.towerTypes[this.selectedIndex]][1]);
        int tower_type = this.towerTypes[this.selectedIndex];
        String costStr = "" + Tower.levelData[tower_type][Tower.dataOffsetCost];
        // The digit font is a strip of ten digits, so width / 10 is one digit, and the cost ends
        // at x 130. Example: cost 150 with a 70-pixel strip starts at 130 - 3 * 7 = 109.
        int charWidth = GameManager.instance.battleScreen.yellowNumFont.getWidth() / 10;
        int costX = 130 - costStr.length() * charWidth;
        Gfx.drawDigits(graphics, GameManager.instance.battleScreen.yellowNumFont, costStr, costX, 141, 20);
        int baseX = 61;
        int baseY = 158;
        int imgWidth = this.progressBar.getWidth();
        // Each case sets its own position, so the baseY step after each draw is overwritten on the
        // next pass; i runs only from 0 to 3.
        for (int i = 0; i < 4; i++) {
            int value = 0;
            switch (i) {
                case 0:
                    value = Tower.levelData[tower_type][Tower.dataOffsetDamage];
                    baseX = 46;
                    baseY = 122;
                    imgWidth = 0;
                    break;
                case 1:
                    value = Tower.levelData[tower_type][Tower.dataOffsetInterval];
                    if (value != 0) {
                        // Turns the interval into a rate: an interval of 500 shows 20, and a zero
                        // interval shows 0 rather than being divided.
                        value = 10000 / value;
                    }
                    baseX = 96;
                    baseY = 122;
                    imgWidth = 0;
                    break;
                case 2:
                    value = Tower.levelData[tower_type][Tower.dataOffsetRange];
                    baseX = 46;
                    baseY = 141;
                    imgWidth = 0;
                    break;
                case 3:
                    value = Tower.levelData[tower_type][Tower.dataOffsetSplash];
                    baseX = 145;
                    baseY = 122;
                    imgWidth = 0;
                    break;
                default:
                    break;
            }
            Gfx.drawDigits(graphics, this.numberImage, "" + value, baseX + imgWidth, baseY, 20);
            baseY += 17;
        }
    }

    /**
     * With no dialog open, returns false only in state 0 and true for every other key, whether it
     * is handled or not.
     */
    public final boolean handleKey(int keyCode) {
        // An open dialog takes every key until onDialogResult clears it.
        if (this.dialog != null) {
            return this.dialog.handleKey(keyCode);
        }
        if (this.state == 0) {
            return false;
        }
        switch (keyCode) {
            // Leaves the panel through owner state 1 and frees the previews.
            case -7:
                this.owner.setState(1);
                clearImages();
                break;
            // Both codes confirm the selected slot. A locked tower or too little money opens a
            // message dialog; otherwise the owner moves to state 3 and the previews are freed.
            case -6:
            case -5:
                Tower tower;
                tower = getSelectedTower();
                if (tower.locked) {
                    this.dialog = new MessageDialog();
                    this.dialog.showWithDefaultId("该建筑尚未激活。", 1, this, true);
                    break;
                } else {
                    if (GameManager.getInstance().isWithinLimit(tower)) {
                        this.owner.setState(3);
                        clearImages();
                    } else {
                        // The price shown is the tower's next-level cost, costs[level + 1].
                        String message = "金钱不足：需要" + tower.costs[tower.level + 1] + "，您拥有" + GameManager.getInstance().money;
                        this.dialog = new MessageDialog();
                        this.dialog.showWithDefaultId(message, 1, this, true);
                        return true;
                    }
                    break;
                }
            case -4:
            // Presses during a slide are ignored until slideTimer is below 0, after the slide's
            // step is taken. Direction -1 moves to the next type and 1 to the previous one.
            case Canvas.KEY_NUM6:
                if (this.slideTimer < 0) {
                    Gfx.scrollOffset = 0;
                    this.slideDirection = -1;
                    this.slideTimer = 3;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (this.slideTimer < 0) {
                    Gfx.scrollOffset = 0;
                    this.slideDirection = 1;
                    this.slideTimer = 3;
                }
                break;
            default:
                break;
        }
        return true;
    }

    /**
     * Any button closes the dialog: the shared text renderer's table is cleared and dialog is set
     * to null, so the next key reaches the carousel again.
     */
    public final void onDialogResult(int dialogId, int button) {
        TextUtil textBox = MessageDialog.getTextRenderer();
        textBox.table.clear();
        this.dialog = null;
    }
}
