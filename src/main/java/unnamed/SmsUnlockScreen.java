/*
 * Shows a paid-unlock dialog for one catalog item and records how far its order has got. The
 * constructor reuses the order text saved for this page, or builds one from BillingCodes and
 * splits it into orderFields. It then derives how many messages have already succeeded from the
 * progress that ProductUnlocker restores. paint draws the dialog for the current state, and
 * handleKey moves between the states. The static fields are shared by every instance, so
 * constructing a new screen replaces them.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

public final class SmsUnlockScreen {
    private Drawable owner;
    /**
     * 0 shows the offer, 1 shows a wait message while the worker runs, and 2 shows the result
     * based on purchased; any other value paints nothing and makes handleKey return false.
     */
    public int state;
    private int stage;
    private ProductUnlocker worker;
    /**
     * This is a 1-based row of ProductUnlocker.catalog, and it also selects how the dialog is
     * left.
     */
    public int itemIndex;
    private String message;
    public boolean purchased;
    /**
     * The fields are description|iconPath|count|messages|soundPath, with title|subtitle added when
     * there is a free part; paint shows field 2 as yuan per message and field 3 as the message
     * count.
     */
    public static String[] orderFields;
    public static boolean freeFirstSms;
    private static int totalFee;
    private static int pageId;

    public SmsUnlockScreen(Drawable owner, int index) {
        String data = "";
        this.owner = owner;
        this.itemIndex = index;
        this.stage = 0;
        SaveData.initRecordStore();
        pageId = index;
        if (ProductUnlocker.catalog == null) ProductUnlocker.loadCatalog();
        // The fee is catalog column 3 times column 2; for example, 2 and 3 give 6.
        totalFee = Integer.parseInt(ProductUnlocker.catalog[index - 1][3]) * Integer.parseInt(ProductUnlocker.catalog[index - 1][2]);
        data = RecordStoreUtil.readString("pdj", pageId);
        // A stored literal "null" counts as no saved order, so a fresh one is built.
        if (data.equals("null")) data = null;
        if (data == null) {
            String feeStr = "" + totalFee;
            String vendorId = "563";
            String gameId = "008";
            String actionId = "01";
            String modelId = "102";
            // These fixed IDs pass every check; the fee checks can still throw, because feeStr
            // must be a number of at most two digits and even, so from 0 to 98.
            if (vendorId.length() != 3 || gameId.length() != 3 || !BillingCodes.isNumeric(vendorId) || !BillingCodes.isNumeric(gameId)) {
                throw new IllegalArgumentException("无效厂商、游戏ID！");
            }
            if (actionId.length() != 2 || !BillingCodes.isNumeric(actionId)) {
                throw new IllegalArgumentException("无效动作ID！");
            }
            if (modelId.length() != 3 || !BillingCodes.isNumeric(modelId)) {
                throw new IllegalArgumentException("无效机型ID！");
            }
            if (feeStr.length() > 2 || !BillingCodes.isNumeric(feeStr)) {
                throw new IllegalArgumentException("无效计费金额！");
            }
            // the fee must be even
            if (Integer.parseInt(feeStr) % 2 != 0) {
                throw new IllegalArgumentException("无效计费金额！");
            }
            LevelInfo pd = new LevelInfo();
            int fee = Integer.parseInt(feeStr);
            // args[0] to args[3] become description, iconPath, count and soundPath, and args[4]
            // equal to "true" asks for a free code as well.
            String[] args = BillingCodes.buildSmsCode("563", "008", "01", "102");
            int cnt = Integer.parseInt(args[2]);
            pd.description = args[0];
            pd.iconPath = args[1];
            pd.height = cnt;
            pd.soundPath = args[3];
            // This uses integer division, so fee 6 with count 2 gives 3 messages; a count of 0
            // would throw ArithmeticException.
            pd.width = fee / cnt;
            if (args[4].equals("true")) {
                String[] args1 = BillingCodes.buildFreeCode("563", "008", "01", "102", feeStr);
                pd.title = args1[0];
                pd.subtitle = args1[1];
            }
            SaveData.order = pd;
            SaveData.orderTitle = pd.title;
            SaveData.orderSubtitle = SaveData.order.subtitle;
            SaveData.orderDescription = SaveData.order.description;
            SaveData.orderIconPath = SaveData.order.iconPath;
            SaveData.orderHeight = SaveData.order.height;
            SaveData.orderWidth = SaveData.order.width;
            SaveData.orderSoundPath = SaveData.order.soundPath;
            // the free message, when present, is appended and counted as one more message
            String freePart = "";
            if (SaveData.orderTitle != null && SaveData.orderSubtitle != null) {
                freePart = "|" + SaveData.orderTitle + "|" + SaveData.orderSubtitle;
                SaveData.orderWidth++;
            }
            data = SaveData.orderText = SaveData.orderDescription + "|" + SaveData.orderIconPath + "|" + SaveData.orderHeight + "|" + SaveData.orderWidth + "|" + SaveData.orderSoundPath + freePart;
        }
        // saveText writes orderText, so a reused order is what gets saved again
        SaveData.orderText = data;
        freeFirstSms = false;
        // More than five fields means the free part was appended.
        orderFields = Gfx.splitString(data, '|');
        if (orderFields.length > 5) freeFirstSms = true;
        // These are zeroed so that only what loadSlot restores for this index counts.
        ProductUnlocker.progress = 0;
        ProductUnlocker.successCount = 0;
        ProductUnlocker.lastBonus = 0;
        ProductUnlocker.loadSlot(index, 0);
        // For example, progress 4 with 2 in field 2 gives 2 successful messages.
        ProductUnlocker.successCount = ProductUnlocker.progress / Integer.parseInt(orderFields[2]);
    }

    public final void paint(Graphics g) {
        switch (this.state) {
            case 1:
                this.message = "正在破解短信，请稍候……";
                drawDialog(g, this.message, "", "");
                return;
            case 0:
                String periodStr = "。";
                this.message = "";
                // The full order terms appear only before the first success; after that, only the
                // progress line is shown.
                if (ProductUnlocker.successCount < 1) {
                    this.message = ProductUnlocker.catalog[this.itemIndex - 1][4] + "需";
                    String count = orderFields[3];
                    if (freeFirstSms) {
                        this.message = this.message + "破解1条免费短信和";
                        periodStr = "，第一条免费短信是用来接收免费游戏信息。";
                        // Field 3 already counts the free message, so the paid count is one less;
                        // for example, 4 becomes 3.
                        count = "" + (Integer.parseInt(count) - 1);
                    }
                    this.message = this.message + count + "条收费短信，" + orderFields[2] + "元/条，合计" + totalFee + "元(不含通信费)，客服电话：010-12345678。\n" + orderFields[4];
                }
                // The remaining count is field 3 minus successCount; for example, 4 minus 1 leaves
                // 3.
                this.message = this.message + "\n您已经破解" + ProductUnlocker.successCount + "条短信，还需破解" + (Integer.parseInt(orderFields[3]) - ProductUnlocker.successCount) + "条短信" + periodStr;
                drawDialog(g, this.message, "确定", "取消");
                return;
            case 2:
                if (this.purchased) {
                    drawDialog(g, "订购成功", "确定", "");
                    return;
                } else {
                    drawDialog(g, "您还未完成付费，建议继续付费", "退出", "付费");
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Clears the 176x208 screen, wraps the message above a 20-pixel strip, and anchors the left
     * label bottom-left (36) and the right label bottom-right (40).
     */
    private static void drawDialog(Graphics g, String msg, String left, String right) {
        g.setColor(0);
        g.fillRect(0, 0, 176, 208);
        g.setColor(16777215);
        Gfx.drawText(g, 0, 0, 176, 188, msg);
        g.setColor(16750950);
        g.drawString(left, 0, 208, 36);
        g.drawString(right, 176, 208, 40);
    }

    /**
     * Leaves the dialog according to the item. Item 1 with a bonus resumes the battle after saving
     * stage 0, and item 1 without one returns to the menu. Items 11 to 18 reset the item shop, and
     * 10 and unlisted items cast the owner to BattleScreen.
     */
    private void handleCancel() {
        switch (this.itemIndex) {
            case 1:
                if (ProductUnlocker.lastBonus > 0) {
                    if ((this.owner instanceof BattleScreen)) {
                        BattleScreen battle = (BattleScreen) this.owner;
                        GameManager.saveStage(0);
                        battle.setState(1);
                        battle.overlayMenu = null;
                    }
                    return;
                }
                GameCanvas.instance.setScreen(new MenuScreen());
                return;
            case 10:
                ((BattleScreen) this.owner).setState(4);
                ((BattleScreen) this.owner).overlayMenu = null;
                return;
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 19:
            case 20:
                return;
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
                ((BattleScreen) this.owner).itemShop.setState(0);
                return;
            default:
                ((BattleScreen) this.owner).setState(1);
                ((BattleScreen) this.owner).overlayMenu = null;
                return;
        }
    }

    public final boolean handleKey(int k) {
        switch (this.state) {
            case 0:
                switch (k) {
                    case -7:
                        // With no progress, the saved order is dropped and the dialog exits;
                        // otherwise the partial order is kept and the result dialog is shown.
                        if (ProductUnlocker.progress < 1) {
                            SaveData.clearRecord(pageId);
                            handleCancel();
                        } else {
                            SaveData.saveText(pageId);
                            this.state = 2;
                        }
                        return true;
                    case -6:
                    case -5:
                        // Switches to the wait message before the worker starts; stage is passed
                        // along and is always 0 here.
                        this.state = 1;
                        this.worker = new ProductUnlocker();
                        this.worker.start2(this, this.itemIndex, this.stage);
                        return true;
                }
                return true;
            case 2:
                if (this.purchased) {
                    // A finished purchase no longer needs its saved order, so it is cleared before
                    // leaving.
                    SaveData.clearRecord(pageId);
                    // This mirrors handleCancel, except that item 1 ignores lastBonus and item 10
                    // falls to the default branch, which sets battle state 1.
                    switch (this.itemIndex) {
                        case 1:
                            if ((this.owner instanceof BattleScreen)) {
                                BattleScreen battle = (BattleScreen) this.owner;
                                GameManager.saveStage(0);
                                battle.setState(1);
                                battle.overlayMenu = null;
                            }
                            return true;
                        case 2:
                        case 3:
                        case 4:
                        case 5:
                        case 6:
                        case 7:
                        case 8:
                        case 9:
                        case 19:
                        case 20:
                            return true;
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                        case 17:
                        case 18:
                            ((BattleScreen) this.owner).itemShop.setState(0);
                            return true;
                        default:
                            ((BattleScreen) this.owner).overlayMenu = null;
                            ((BattleScreen) this.owner).setState(1);
                            return true;
                    }
                } else {
                    switch (k) {
                        case -7:
                            // The left label here is "退出", yet the key returns to the offer
                            // dialog.
                            this.state = 0;
                            return true;
                        case -6:
                        case -5:
                            // Saving the order text first means that a later screen for this page
                            // reuses it, so its earlier progress is kept.
                            SaveData.saveText(pageId);
                            handleCancel();
                            return true;
                        default:
                            return true;
                    }
                }
            default:
                // State 1 and unknown states report the key as not handled.
                return false;
        }
    }
}
