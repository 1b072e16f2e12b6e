/*
 * Runs the crystal shop as nested state machines driven once per frame by onReady, with onExitStep
 * drawing the matching screen. The outer state field walks the shop dialog, the first-visit
 * messages and the handoff to the purchase menu. While state is 5, the inherited currentState
 * machine runs the category grid (10), the item list (20) and the amount dialog (30), and it ends
 * at 40. subState drives the purchase menu, whose answer arrives in screen.activity.result.
 * Buttons are slots in screen.animFrames, and the item list lives in subMenus[0].
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.PagedGrid;

/**
 * Shop scene: category menu, item list and purchase dialog.
 * Categories: 0=recommended, 1=consumables, 2=equipment, 3=special attacks.
 */
public final class CrystalShop extends ScreenState {

    /**
     * Recomputed at the start of every frame, then raised by any button that closes the current
     * step; 1 means leave that step.
     */
    private int confirmed;

    /**
     * Points at screen.animFrames after onStart; slots 9 to 14 are the shop's buttons, and 3 to 6
     * are the category buttons.
     */
    private ActorSprite[] icons;
    /**
     * One slot holding the item list of the current category, or null when no list is built.
     */
    private SelectableListMenu[] subMenus;
    /**
     * Icon slot of each category button, indexed by category number.
     */
    private int menuKeys[] = new int[]{3, 4, 5, 6};
    /**
     * Sprite part drawn on each category button, in the same order as menuKeys.
     */
    private int iconIds[] = new int[]{146, 147, 148, 149};
    /**
     * Title per language and category, read as labels[savedN][category].
     */
    private String labels[][] = new String[][]{
            {"\u30aa\u30b9\u30b9\u30e1", "\u6d88\u8017\u54c1", "\u88c5\u5099", "\u5fc5\u6bba\u6280"},
            {"Recommended", "Consumables", "Equipment", "Special Attack"}
    };
    /**
     * Step of the purchase-menu handoff while state is 30; the values are explained at the switch
     * in onReady.
     */
    public int subState = 0;
    /**
     * Outer step: 1 is the dialog, 4 and 5 the buy menu, 10 to 12 and 20 the messages, 30 the
     * purchase menu, and 101 the wait before the dialog is enabled again.
     */
    public int state = 0;
    /**
     * Holds screen.currentPage from when the buy menu opened, and leaving that menu compares
     * against it to decide whether to mark the screen dirty.
     */
    public int savedMoney = 0;

    /** Product ids handed to the purchase menu. */
    public String resourceKeys[] = new String[]{
            "kemcoit00950001",
            "kemcoit00950002",
            "kemcoit00950003",
            "kemcoit00950004",
            "kemcoit00950005",
            "kemcoit00950006"
    };

    // =========================================================================
    // Window & icon helpers
    // =========================================================================

    private void drawWindow(int index, int x, int y, int length, String text) {
        initIcon(index);
        // The short form resets the slot's counter and then draws with text flags 0.
        drawWindow(index, x, y, length, text, 0);
    }

    /**
     * Loads the slot on first use, places the sprite only while the slot reports idle, and then
     * draws the text panel over it on every call.
     */
    private void drawWindow(int index, int x, int y, int length, String text, int flags) {
        if (!GameScreen.isValid(icons, index)) {
            loadIcon(index);
        }
        if (GameScreen.isIdle(icons, index)) {
            GameScreen.showSpriteFromArray(icons, index, length, 64, x, y);
        }
        screen.drawPanelText(icons[index], text, flags);
    }

    private void drawHeader(String text) {
        initIcon(11);
        // Slot 11 is also the OK button that the amount step of onReady treats as confirming the
        // purchase.
        drawWindow(11, 520, 470, 200, text, 2);
    }

    /**
     * Each category reads its own column of the item table: 0 reads column 6, 1 reads column 4, 3
     * reads column 5, and every other category (2 included) reads column 3. An item is listed only
     * when that cell is exactly 1.
     */
    private boolean isUnlocked(int itemId, int category) {
        int flag;
        switch (category) {
            case 0: flag = 6; break;
            case 1: flag = 4; break;
            case 3: flag = 5; break;
            default: flag = 3; break;
        }
        // For example, category 1 lists item i only when itemTable[i][4] is 1, and an item with 1
        // in both columns 4 and 6 appears under consumables and under recommended.
        return screen.battleEngine.itemTable[itemId][flag] == 1;
    }

    private void drawBackButton(int x) {
        // savedN 0 picks the first text, and any other value picks Back.
        if (savedN == 0) {
            drawWindow(9, x, 15, 200, "\u623b\u308b");
        } else {
            drawWindow(9, x, 15, 200, "Back");
        }
    }

    private void loadIcon(int index) {
        GameScreen.ensureAndReset(icons, index);
    }

    private void releaseIcon(int index) {
        GameScreen.resetSlot(icons, index);
    }

    private boolean isIconReady(int index) {
        // onReady treats a true result as a press of that button.
        return screen.canUseItem(icons, index);
    }

    private void showIcon(int index) {
        GameScreen.setActive(icons, index);
    }

    private void hideIcon(int index) {
        GameScreen.setInactive(icons, index);
    }

    private void initIcon(int index) {
        GameScreen.resetCounter(icons, index);
    }

    /**
     * Returns the first available card slot whose cardId matches the item's bag id, or -1 when
     * there is none. Callers pass the result to drawPair without checking it.
     */
    private int findItemIndex(int itemId) {
        // The item table index is first mapped to its bag id, the value that cardInfo entries
        // hold.
        int card = screen.getBagItemId(itemId);
        for (int i = 0; i < screen.cardInfo.length; i++) {
            if (screen.isCardAvailable(i) && screen.cardInfo[i].cardId == card) {
                return i;
            }
        }
        return -1;
    }

    /**
     * State 40 is the exit state. While the sub-state machine sits there, onReady closes the shop
     * dialog instead of handling input.
     */
    private boolean isRunning() {
        return currentState != 40;
    }

    // =========================================================================
    // SelectableListMenu helpers
    // =========================================================================

    private boolean hasSubMenu() {
        return GameScreen.isListAlive(subMenus, 0);
    }

    private void closeSubMenu() {
        if (hasSubMenu()) {
            // The list's data is cleared before the slot is emptied; after that hasSubMenu reports
            // false, so step 20 builds a new list.
            subMenus[0].clearData();
            subMenus[0] = null;
        }
    }

    // =========================================================================
    // Callbacks
    // =========================================================================

    public final void buildList(SelectableListMenu listBuffer) {
        int category = screen.category;
        // Two passes over itemTable: the first counts unlocked items to size the array, and the
        // second fills it with their indexes in table order.
        int count = 0;
        for (int i = 0; i < screen.battleEngine.itemTable.length; i++) {
            if (isUnlocked(i, category)) {
                count++;
            }
        }
        int[] itemIds = new int[count];
        int pos = 0;
        for (int i = 0; i < screen.battleEngine.itemTable.length; i++) {
            if (isUnlocked(i, category)) {
                String debugString = "kakinItemIds[" + pos + ":" + i;
                GameScreen.reportM();
                itemIds[pos] = i;
                pos++;
            }
        }
        int rowCount = itemIds.length;
        int viewW = 800;
        // Centers the 800-wide list. For example, a designWidth of 1280 gives an offset of
        // (1280-800)/2 = 240.
        int offsetX = (view.designWidth - viewW) / 2;
        // Each row is 800 by 80 with a 6 px gap, starting at the centered x and at y 90.
        listBuffer.initialize(rowCount, 1);
        listBuffer.setGrid(5, 1);
        listBuffer.setMenuType(43);
        listBuffer.setOrigin(offsetX, 90);
        listBuffer.setCellSize(viewW, 80);
        listBuffer.setGap(0, 6);
        listBuffer.flingLimit = 80;
        listBuffer.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        for (int row = 0; row < rowCount; row++) {
            int itemIndex = itemIds[row];
            // Each row has an empty label and stores the item table index in value column 0, which
            // drawItemRow and the tap handler of step 20 read back.
            listBuffer.setValue(listBuffer.addItem(""), 0, itemIndex);
        }
        listBuffer.setSelectedIndex(0);
    }

    /**
     * Rows that fail isSelectable(..., true) are drawn at 35% brightness. The matching
     * restoreColor at the end repeats the same test, so the color save and restore stay paired.
     */
    public final void drawItemRow(SelectableListMenu listBuffer, int xLeftVar, int yTopVar, int widthVar, int heightVar, int rowIndex) {
        GameScreen.reportM();
        // The row value is the item table index, and mapping it to the bag id reaches the HpStatus
        // with the name and stats.
        int selectValue = listBuffer.getValue(rowIndex, 0);
        int[] table = screen.battleEngine.itemTable[selectValue];
        int itemId = screen.getBagItemId(selectValue);
        HpStatus item = screen.items[itemId];
        if (!screen.isSelectable(selectValue, true)) {
            this.view.saveColor();
            this.view.scaleBrightness(0.35F);
        }
        // The full-width gauge 3 is drawn first, then gauge 0 inset 10 px on each side and 10 px
        // down.
        screen.drawGauge(3, xLeftVar, yTopVar, widthVar);
        int innerX = xLeftVar + 10;
        int innerWidth = widthVar - 20;
        // For example, xLeft 240 and width 800 give innerX 250, innerWidth 780 and centerX 250 +
        // 390 = 640.
        int centerX = innerX + innerWidth / 2;
        screen.drawGauge(0, innerX, yTopVar + 10, innerWidth);
        int rowY = yTopVar + heightVar / 2;
        int iconX = innerX + 20;
        // Items in the special-attack column are drawn from their card slot; all other items use
        // the player sprite.
        if (!isUnlocked(selectValue, 3)) {
            screen.drawPlayer(selectValue, iconX, rowY);
        } else {
            int ion = findItemIndex(selectValue);
            screen.drawSkillIcon(ion, iconX, rowY, 32, 2);
        }
        int nameX = innerX + 55;
        screen.adjustLayoutOffset();
        // The item's iconPath string is drawn as the row's name, 55 px right of the inner edge.
        this.view.drawText(item.iconPath, nameX, rowY, 2);
        int xPlacementVar = innerX + 310;
        // Stat lines are drawn only when screen.findItemIndex accepts the bag id, in a column 310
        // px into the inner area.
        if (screen.findItemIndex(itemId) >= 0) {
            // A negative second flag means the item has one stat line. Otherwise two lines are
            // drawn, 12 px above and 12 px below the row center.
            if (item.flags[1] < 0) {
                screen.adjustLayoutOffset();
                screen.drawItemSlot(item, 0, xPlacementVar, rowY);
            } else {
                screen.drawFrame22();
                screen.drawItemSlot(item, 0, xPlacementVar, rowY - 12);
                screen.drawItemSlot(item, 1, xPlacementVar, rowY + 12);
            }
        }
        int priceX = centerX + 50;
        String priceLabel;
        // The English layout has no price label, so the price moves 50 px right to fill the gap.
        if (savedN == 0) {
            priceLabel = "\u8cb7\u5024";
        } else {
            priceLabel = "";
            priceX += 50;
        }
        screen.adjustLayoutOffset();
        this.view.drawText(priceLabel, priceX, rowY, 2);
        // The coin icon starts 5 px after the label, and the value starts 5 px after the icon.
        // When the label is empty, the icon sits 5 px right of priceX.
        int coinX = this.view.getTextWidth(priceLabel) + 5 + priceX;
        BitmapBuffer priceIcon = screen.images[81];
        this.view.drawTextureAt(priceIcon, coinX, rowY, 2);
        // The value starts 5 px after the coin icon's right edge.
        int valueX = coinX + priceIcon.width + 5;
        // The price turns red when isSelectable(..., false) fails. The white reset afterwards
        // keeps the tint from leaking into the owned-count text.
        if (screen.isSelectable(selectValue, false)) {
            this.view.setRgbKeepAlpha(255, 255, 255);
        } else {
            this.view.setRgbKeepAlpha(255, 96, 96);
        }
        // Column 1 of the item's table row is the number drawn as the price.
        String valueStr = "" + table[1];
        this.view.drawText(valueStr, valueX, rowY, 2);
        this.view.setRgbKeepAlpha(255, 255, 255);
        int ownedX;
        String ownedLabel;
        if (savedN == 0) {
            // With innerX 250 and innerWidth 780, the owned label sits at 890 in Japanese and at
            // 950 in English, moved 60 px right for the shorter label.
            ownedX = innerX + innerWidth - 140;
            ownedLabel = "\u6240\u6301\u6570";
        } else {
            ownedX = innerX + innerWidth - 140 + 60;
            ownedLabel = "#";
        }
        this.view.drawText(ownedLabel, ownedX, rowY, 2);
        int countX = this.view.getTextWidth(ownedLabel) + ownedX + 5;
        // countOwned is given the bag id, not the table index.
        this.view.drawText("" + screen.countOwned(itemId), countX, rowY, 2);
        if (!screen.isSelectable(selectValue, true)) {
            this.view.restoreColor();
        }
    }

    @Override
    public final void onStart(boolean step) {
        // state is cleared and then set to 1, or to 10 on a first visit while flags2[45] is still
        // 0, so the intro messages run before the dialog.
        subState = 0;
        state = 0;
        savedMoney = 0;
        state = 1;
        if (screen.flags2[45] == 0) {
            state = 10;
        }
        // The inner machine starts at 0, and the buy menu moves it to 10 before running it.
        setState(0);
        // icons shares the array with screen.animFrames, so the helper calls change those shared
        // sprite slots.
        icons = screen.animFrames;
        GameScreen.updateSlot(icons, 20);
        // A new one-slot array drops any list kept from an earlier visit.
        subMenus = new SelectableListMenu[1];
    }

    @Override
    public final int onExit() {
        return -2;
    }

    @Override
    public final void onCleanup() {
        // Releases the shop dialog and resets the text panel flags, so the next screen does not
        // see the shop's panel as open or waiting.
        if (screen.dialogs[2] != null) {
            screen.dialogs[2].clearData();
            screen.dialogs[2] = null;
        }
        screen.textPanelWait = 0;
        screen.textPanelOpen = false;
    }

    // =========================================================================
    // Update loop
    // =========================================================================

    @Override
    public final void onReady() {
        // confirmed is 1 only when back is pressed while no HUD events are active.
        if (screen.hud.countActiveEvents() > 0 || !screen.isBackPressed()) {
            confirmed = 0;
        } else {
            confirmed = 1;
        }
        if (state == 1) {
            if (screen.dialogs[2] == null) {
                // Built once with layout 33 and kept in dialogs[2] until back closes it or cleanup
                // runs.
                screen.dialogs[2] = screen.buildLayout(33);
            }
            // A dialog choice returns at once: 0 opens the buy menu and remembers currentPage, 1
            // and 2 enter the purchase sub-states, and 3 shows an info message.
            int selected = screen.dialogs[2].findTouchedItem(input);
            if (selected >= 0) {
                // The choice number comes from value column 0 of the touched row, not from the row
                // index.
                selected = screen.dialogs[2].getValue(selected, 0);
                if (selected == 0) {
                    state = 4;
                    savedMoney = screen.currentPage;
                }
                if (selected == 1) {
                    state = 30;
                    subState = 30;
                }
                if (selected == 2) {
                    state = 30;
                    subState = 50;
                }
                if (selected == 3) {
                    screen.showMessage(screen.battleEngine.shopTextJa, true);
                    state = 12;
                }
                // Returning after any choice means back is not checked in the same frame.
                return;
            }
            // Back is checked again here even while HUD events are active, and it plays sound 1.
            if (screen.isBackPressed()) {
                screen.playSe(1);
                confirmed = 1;
            }
            if (confirmed == 1) {
                if (screen.dialogs[2] != null) {
                    screen.dialogs[2].clearData();
                    screen.dialogs[2] = null;
                }
                // Clearing the dialog and setting map index 0 leaves the shop.
                screen.setMapIndex(0);
            }
        }
        // The buy menu waits until the dialog's centering finishes before the inner state machine
        // starts at the category view (10).
        if (state == 4) {
            screen.dialogs[2].disable();
            if (screen.textPanelOpen) {
                return;
            }
            // The inner machine starts at the category grid, and state 5 then runs it every frame.
            setState(10);
            state = 5;
        }
        if (state == 5) {
            if (isRunning()) {
                switch (currentState) {
                    case 20: {
                        // Slot 9 is the back button drawn by drawBackButton.
                        if (isIconReady(9)) {
                            confirmed = 1;
                            screen.playSe(1);
                        }
                        if (confirmed == 1) {
                            // Back from the list returns to the category grid, and the list stays
                            // in subMenus[0].
                            nextState = 10;
                        } else {
                            // The item list is built once and reused until closeSubMenu drops it.
                            // Changing category closes it, so the next build reads the new
                            // category.
                            SelectableListMenu menu;
                            if (hasSubMenu()) {
                                menu = subMenus[0];
                            } else {
                                closeSubMenu();
                                menu = screen.buildLayout(66);
                                subMenus[0] = menu;
                            }
                            // Scrolling is updated before tap detection in the same frame.
                            menu.updateScroll(input);
                            int selected2 = menu.findTouchedItem(input);
                            if (selected2 >= 0) {
                                screen.currentTown = menu.getValue(selected2, 0);
                                // The chosen list value is kept in currentTown. The purchase
                                // amount starts at 1 when the item can be bought and at 0
                                // otherwise.
                                screen.selectedItem = screen.getBagItemId(screen.currentTown);
                                if (screen.isSelectable(screen.currentTown, true)) {
                                    screen.bonusPoints = 1;
                                } else {
                                    screen.bonusPoints = 0;
                                }
                                nextState = 30;
                            }
                        }
                        break;
                    }
                    case 10: {
                        if (isIconReady(9)) {
                            confirmed = 1;
                            screen.playSe(1);
                        }
                        if (confirmed == 1) {
                            // Back from the category grid moves to 40, which makes isRunning false
                            // and ends the buy menu.
                            nextState = 40;
                        } else {
                            // Buttons are checked in menuKeys order, and the first one pressed
                            // wins, with its index becoming screen.category.
                            for (int i = 0; i < menuKeys.length; i++) {
                                if (isIconReady(menuKeys[i])) {
                                    screen.category = i;
                                    screen.shopItemIds = screen.getAvailableItemIndices();
                                    closeSubMenu();
                                    nextState = 20;
                                    screen.playSe(1);
                                    break;
                                }
                            }
                        }
                        break;
                    }
                    case 30: {
                        // The +1, -1 and OK buttons are reset every frame. They are then enabled
                        // or disabled according to whether the item can be bought.
                        releaseIcon(14);
                        releaseIcon(12);
                        releaseIcon(11);
                        if (screen.isSelectable(screen.currentTown, true)) {
                            showIcon(14);
                            showIcon(12);
                            showIcon(11);
                        } else {
                            hideIcon(14);
                            hideIcon(12);
                            hideIcon(11);
                        }
                        // Slot 10 leaves without buying; slot 11 spends through refundAndApply
                        // with the chosen amount and logs a crystal purchase of that amount.
                        if (isIconReady(10)) {
                            confirmed = 1;
                            screen.playSe(1);
                        } else if (isIconReady(11)) {
                            screen.refundAndApply(screen.currentTown, screen.bonusPoints);
                            screen.analyticsSerializer.logPurchase(screen.currentTown, screen.bonusPoints);
                            confirmed = 1;
                            screen.playSe(1);
                        }
                        if (confirmed == 1) {
                            // Either way the list of step 20 is shown again.
                            nextState = 20;
                        } else {
                            // The -1 (slot 14) and +1 (slot 12) buttons are checked only when
                            // neither exit button fired, and applyLimitBonus applies the change to
                            // the amount for this item.
                            if (isIconReady(14)) {
                                screen.applyLimitBonus(screen.currentTown, -1);
                                screen.playSe(1);
                            }
                            if (isIconReady(12)) {
                                screen.applyLimitBonus(screen.currentTown, 1);
                                screen.playSe(1);
                            }
                        }
                        break;
                    }
                    default:
                        break;
                }
            } else if (screen.currentPage == savedMoney) {
                state = 1;
                screen.dialogs[2].enable();
            } else {
                screen.markDirtyNormal();
                state = 1;
                screen.dialogs[2].enable();
            }
        }
        // States 10 to 12 each show one message and then wait until the player closes it.
        // Finishing state 11 sets flags2[45], so the intro does not play again.
        if (state == 10) {
            if (savedN == 0) {
                screen.showMessage(screen.battleEngine.introTextJa, true);
            } else {
                screen.showMessage(screen.battleEngine.introTextEn, true);
            }
            state = 11;
        }
        if (state == 11) {
            // keyWait holds while a message waits for the player, and each message state returns
            // until it clears.
            if (screen.battleUi.keyWait) {
                return;
            }
            if (savedN == 0) {
                screen.showMessage(screen.battleEngine.noticeTextJa, true);
            } else {
                screen.showMessage(screen.battleEngine.noticeTextEn, true);
            }
            state = 20;
            // The flag is set and saved as soon as the notice is shown, before the player closes
            // it.
            screen.flags2[45] = 1;
            screen.saveGame();
        }
        if (state == 12) {
            if (screen.battleUi.keyWait) {
                return;
            }
            screen.showMessage(screen.battleEngine.shopNoteTextJa, true);
            state = 20;
        }
        if (state == 20) {
            if (screen.battleUi.keyWait) {
                return;
            }
            state = 1;
        }
        // Entered after the last tap step; it waits for the text panel to close before enabling
        // the dialog again.
        if (state == 101) {
            if (screen.textPanelOpen) {
                return;
            }
            screen.dialogs[2].enable();
            state = 1;
        }
        // Every state other than 30 ends the frame here.
        if (state != 30) {
            return;
        }

        // Sub-states 30 and 31 fall out of the switch to set the purchase options and move to 40.
        // Sub-states 50 and 51 reset the menu and wait in 60. Sub-states 40 and 60 return to state
        // 1 once a result arrives.
        switch (subState) {
            case 30: {
                // 30 moves to 31 and leaves the switch, and either way the option setup below runs
                // and moves on to 40 in the same frame.
                subState = 31;
                break;
            }
            case 31: {
                break;
            }
            case 50: {
                subState = 51;
                // falls through
            }
            case 51: {
                screen.activity.menu.reset();
                // Clearing the result here means the next frame in 60 returns to the dialog unless
                // the menu has set another result by then.
                screen.activity.result = 0;
                subState = 60;
                return;
            }
            case 40:
            case 60: {
                // A result of 1 means a selection was made. It is stored in currentPage and flag A
                // is enabled. Results 2 and 0 just return to the dialog.
                if (screen.activity.result == 1) {
                    subState = 1;
                    state = 1;
                    // The selection becomes currentPage, the value the buy menu later compares
                    // with savedMoney.
                    screen.currentPage = screen.activity.menu.getSelected();
                    screen.markDirtyNormal();
                    return;
                }
                if (screen.activity.result == 2) {
                    subState = 1;
                    state = 1;
                    return;
                }
                if (screen.activity.result == 0) {
                    subState = 1;
                    state = 1;
                }
                // Any other result keeps both states, so the next frame checks again.
                return;
            }
            case 70:
            case 71:
            case 72:
            case 73: {
                // Each of the four steps waits until the drawer finishes or something is pending.
                // After step 73 the count reaches 74 and the dialog is closed through state 101.
                if (!screen.drawer.anyTapped() && !screen.isConfirmPressed()) {
                    return;
                }
                screen.playSe(0);
                // Each tap or confirm press moves one step with sound 0, so from 70 the fourth
                // press gives 74.
                subState++;
                if (subState == 74) {
                    state = 101;
                }
                return;
            }
            default: {
                return;
            }
        }
        // Reached from sub-states 30 and 31: hand the product list to the purchase menu.
        screen.activity.menu.setOptions(resourceKeys);
        // The result is cleared in the same frame as the options are set, so only a result set
        // after this point ends sub-state 40.
        screen.activity.result = 0;
        subState = 40;
    }

    @Override
    public final void onExitStep() {
        // The shop title is drawn every frame whatever the state, at computeX(1) - 130.
        int yLabel = screen.computeX(1) - 130;
        if (savedN == 0) {
            screen.drawLabel("\u30b7\u30e7\u30c3\u30d7", 4, yLabel, 30, 260);
        } else {
            screen.drawLabel("Shop", 4, yLabel, 30, 260);
        }
        // No inner screen is drawn once the inner machine reaches 40.
        if (isRunning()) {
            switch (currentState) {
                case 10: {
                    int xCenter = view.designWidth / 2;
                    int yTitle = screen.computeX(1) - 130;
                    if (savedN == 0) {
                        screen.drawLabel("\u8cb7\u3046", 4, yTitle, 30, 260);
                    } else {
                        screen.drawLabel("Buy", 4, yTitle, 30, 260);
                    }
                    drawBackButton(view.designWidth - 200 - 30);
                    // For example, designWidth 1280 gives xCenter 640 and left 640 - 200 + 30 =
                    // 470.
                    int left = xCenter - 200 + 30;
                    for (int i = 0; i < menuKeys.length; i++) {
                        int xOffset = i % 2;
                        int yOffset = i / 2;
                        int iconIndex = menuKeys[i];
                        int labelRow = iconIds[i];
                        // The four category buttons form a 2x2 grid of 200 px cells. For example,
                        // i=3 lands at column 1, row 1: (left+200, 330).
                        int x = xOffset * 200 + left;
                        int y = yOffset * 200 + 130;
                        // A slot is loaded only while hasFlagC is false, so each button is
                        // prepared once.
                        if (!GameScreen.hasFlagC(icons, iconIndex)) {
                            loadIcon(iconIndex);
                        }
                        BitmapBuffer fontImage = screen.getPartSpriteAt(0, 161);
                        ActorSprite sprite = icons[iconIndex];
                        GameScreen.showSpriteOnGraphic(sprite, fontImage, x, y);
                        int spriteWidth = sprite.getWidth();
                        int spriteHeight = sprite.getHeight();
                        int iconCenterX = spriteWidth / 2 + x;
                        int iconCenterY = spriteHeight / 2 + y;
                        // The sprite's scale goes to the view before the plate and label are
                        // drawn, and setColorRgb then restores full white for the next button.
                        sprite.applyScale(view);
                        view.drawTextureAt(fontImage, x, y, 0);
                        BitmapBuffer iconImage = screen.getPartSpriteAt(0, labelRow);
                        view.drawTextureAt(iconImage, iconCenterX, iconCenterY, 3);
                        view.setColorRgb(1.0F, 1.0F, 1.0F);
                    }
                    break;
                }
                case 20: {
                    int yTitle = screen.computeX(1) - 130;
                    // savedN selects the label row: 0 for Japanese, 1 for English. It must stay 0
                    // or 1 or this lookup will fail.
                    String label = labels[savedN][screen.category];
                    screen.drawLabel(label, 4, yTitle, 30, 260);
                    drawBackButton(view.designWidth - 200 - 30);
                    GameScreen.drawList(subMenus, 0);
                    break;
                }
                case 30: {
                    if (savedN == 0) {
                        drawHeader("\u6c7a\u5b9a");
                    } else {
                        drawHeader("OK");
                    }
                    screen.drawSpriteAt(380, 40, 540, 410);
                    // The panel is right-aligned 10 px left of x 920, so a part sprite 100 px wide
                    // places it at 810.
                    int panelX = 920 - screen.getPartSpriteAt(0, 12).width - 10;
                    initIcon(10);
                    screen.drawCharacterPanel(icons, 10, 12, panelX, 50);
                    drawWindow(12, 605, 60, 90, "+1");
                    drawWindow(14, 605, 366, 90, "-1");
                    HpStatus item = screen.items[screen.selectedItem];
                    screen.adjustLayoutOffset();
                    String description = item.iconPath;
                    screen.drawTextShadow(description, 650, 155, 3);
                    // The icon sits 35 px left of the centered name, so a 200 px name gives 650 -
                    // 100 - 35 = 515.
                    int iconX = 650 - view.getTextWidth(description) / 2 - 35;
                    if (isUnlocked(screen.currentTown, 3)) {
                        int idx = findItemIndex(screen.currentTown);
                        screen.drawSkillIcon(idx, iconX, 155, 32, 2);
                    } else {
                        BitmapBuffer icon = screen.getBagItemIcon(screen.currentTown);
                        view.drawTextureAt(icon, iconX, 155.0F, 2);
                    }
                    screen.adjustLayoutOffset();
                    if (savedN == 0) {
                        view.drawText("\u8cfc\u5165\u500b\u6570", 650.0F, 200.0F, 3);
                    } else {
                        view.drawText("# to purchase", 650.0F, 200.0F, 3);
                    }
                    screen.clearLabels();
                    // bonusPoints is the amount set by the list tap and changed by the +1 and -1
                    // buttons.
                    String amountString = "" + screen.bonusPoints;
                    view.drawText(amountString, 650.0F, 245.0F, 3);
                    screen.adjustLayoutOffset();
                    if (savedN == 0) {
                        view.drawText("\u5408\u8a08\u984d", 610.0F, 325.0F, 6);
                    } else {
                        view.drawText("Total", 610.0F, 325.0F, 6);
                    }
                    // The total drawn here comes from the item and the current purchase amount.
                    screen.drawPanel(0, screen.getScaledHeight(screen.currentTown, screen.bonusPoints), 650, 325, 5);
                    // Stat comparisons are drawn only for the selected characters, each in its own
                    // slot 125 px below the last.
                    if (screen.characters[0].visible) {
                        // The four slots are drawn at 30, 155, 280 and 405.
                        screen.drawUnitStatsCompare(0, item, 30);
                    }
                    if (screen.characters[1].visible) {
                        screen.drawUnitStatsCompare(1, item, 155);
                    }
                    if (screen.characters[2].visible) {
                        screen.drawUnitStatsCompare(2, item, 280);
                    }
                    if (screen.characters[3].visible) {
                        screen.drawUnitStatsCompare(3, item, 405);
                    }
                    break;
                }
                default: {
                    break;
                }
            }
        }
        // The debug overlay shows the current state and sub-state numbers.
        if (BuildInfo.debugEnabled && screen.debugInfoVisible) {
            String debugText = "\u8ab2\u91d1\u30b7\u30e7\u30c3\u30d7:\u3000state:" + this.state + " proc:" + this.subState;
            this.screen.drawMessage2(debugText, 0, 0, 0);
        }
    }

    @Override
    public final void onEnterStep() {
    }
}
