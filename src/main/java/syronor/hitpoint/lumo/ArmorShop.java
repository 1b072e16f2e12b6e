/*
 * Runs the armor shop as a state machine in which onReady handles input and picks nextState,
 * onExitStep draws the current state, and onEnterStep animates the dimming panel. State 0 offers
 * Buy, Sell and Back. Buying goes from the item list in state 20 to the quantity dialog in state
 * 30. Selling goes from the category grid in state 15 to the item list in state 40 and the
 * quantity dialog in state 50. Buttons are slots in a widget array shared with the screen, and the
 * three scrolling lists are cached in itemCaches between onStart and onCleanup.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.MathUtils;

public final class ArmorShop extends ScreenState {
    /**
     * Set to 1 in a frame when a back action was taken (hardware back or a Back/cancel widget) and
     * reset to 0 at the start of every onReady; each state uses it to step back one level.
     */
    private int actionTriggered;
    /**
     * Widget slots of the four sell-category buttons; the array index is also the category number
     * stored in selectedCategory and the index into itemNames and slotIconIds.
     */
    public int[] itemSlots = new int[] { 3, 4, 5, 6 };
    /**
     * Three lazily built list layouts: 0 is the buy list, 1 is the sell list and 2 is the sell
     * list's companion; null outside the onStart/onCleanup lifetime.
     */
    private SelectableListMenu[] itemCaches;
    /**
     * The screen's animFrames array, indexed by widget slot, so button state is shared with the
     * screen.
     */
    private ActorSprite[] widgets;

    /**
     * Passes its parameters to showSpriteFromArray in the order slot, x, the fixed 64, y, arg, so
     * callers' argument positions map straight through.
     */
    private void drawWidget(int slot, int x, int y, int arg) {
        screen.showSpriteFromArray(widgets, slot, x, 64, y, arg);
    }

    /**
     * Resets the widget's counter before drawing, unlike drawTitle's direct use of
     * drawButtonAligned with a different alignment.
     */
    private void drawButton(int slot, int y, int arg, int x, String text) {
        resetWidget(slot);
        drawButtonAligned(slot, y, arg, x, text, 0);
    }

    /**
     * Enables the widget on demand if the screen does not consider it valid, draws its sprite only
     * while it is idle, and always draws the text with the given alignment.
     */
    private void drawButtonAligned(int slot, int y, int arg, int x, String text, int align) {
        if (!screen.isValid(widgets, slot))
            enableWidget(slot);
        if (isWidgetActive(slot))
            drawWidget(slot, x, y, arg);
        screen.drawPanelText(widgets[slot], text, align);
    }

    /**
     * Draws a menu cell for state 0, passing the fixed 660 as drawWidget's x argument and the same
     * 660 as the label's last argument. The colour is restored to white afterwards because
     * applyScale works on the shared view.
     */
    private void drawItemCell(int slot, String text, int x, int y) {
        if (!isWidgetReady(slot))
            enableWidget(slot);
        ActorSprite widget = widgets[slot];
        if (isWidgetActive(slot))
            drawWidget(slot, 660, x, y);
        widget.applyScale(view);
        screen.drawLabel(text, 3, x, y, 660);
        view.setColorRgb(1.0f, 1.0f, 1.0f);
    }

    /**
     * Widget 11 is the OK button of both quantity dialogs; onReady treats a tap on it as confirm.
     */
    private void drawTitle(String text) {
        resetWidget(11);
        drawButtonAligned(11, 520, 470, 200, text, 2);
    }

    /**
     * Alpha-like value for the dimming overlay, moved by onEnterStep between 0 and 180 in steps of
     * 35 and read by drawPanelOverlay.
     */
    private int panelOffset = 0;

    private boolean isCached(int index) {
        return itemCaches != null && itemCaches[index] != null;
    }

    /**
     * Returns the cached layout or builds it from layout id 50, 51 or 52 for index 0, 1 or 2. Any
     * other index returns null and stores nothing. Building writes into itemCaches, so it must run
     * between onStart and onCleanup.
     */
    private SelectableListMenu loadCache(int index) {
        SelectableListMenu menu;
        if (isCached(index))
            menu = itemCaches[index];
        else {
            releaseCache(index);
            menu = null;
            switch (index) {
                case 0:
                    menu = screen.buildLayout(50);
                    itemCaches[index] = menu;
                    break;
                case 1:
                    menu = screen.buildLayout(51);
                    itemCaches[index] = menu;
                    break;
                case 2:
                    menu = screen.buildLayout(52);
                    itemCaches[index] = menu;
                    break;
                default:
                    break;
            }
        }
        return menu;
    }

    /**
     * Clears the layout's data and drops it, so the next loadCache builds a new one; callers do
     * this right after changing the item id lists.
     */
    private void releaseCache(int index) {
        if (isCached(index)) {
            itemCaches[index].clearData();
            itemCaches[index] = null;
        }
    }

    /**
     * Draws only an existing layout; before onReady has loaded it, nothing is drawn.
     */
    private void refreshCache(int index) {
        if (isCached(index))
            itemCaches[index].draw();
    }

    /**
     * Widget 9 is the Back button of every sub-screen, while state 0 uses widget 2; savedN 0
     * selects Japanese text and any other value English.
     */
    private void drawBackButton(int y) {
        if (savedN == 0)
            drawButton(9, y, 15, 200, "戻る");
        else
            drawButton(9, y, 15, 200, "Back");
    }

    /**
     * Widget 10 doubles as the cancel target of both quantity dialogs, since onReady treats a tap
     * on 10 there as back.
     */
    private void drawGoldLabel(int x) {
        resetWidget(10);
        screen.drawCharacterPanel(widgets, 10, 12, x, 50);
    }

    /**
     * Returns the width of sprite 12, which places the gold panel: with a width of 100,
     * drawGoldLabel gets 920 - 100 - 10 = 810.
     */
    private int getPanelHeight() {
        BitmapBuffer sheet = screen.getPartSpriteAt(0, 12);
        return sheet.width;
    }

    private boolean isTapped(int slot) {
        return screen.isWidgetTapped(widgets, slot);
    }

    private boolean isWidgetActive(int slot) {
        return screen.isIdle(widgets, slot);
    }

    private boolean isWidgetReady(int slot) {
        return screen.hasFlagC(widgets, slot);
    }

    private void enableWidget(int slot) {
        screen.ensureAndReset(widgets, slot);
    }

    private void disableWidget(int slot) {
        screen.resetSlot(widgets, slot);
    }

    private void highlightWidget(int slot) {
        screen.setActive(widgets, slot);
    }

    private void unhighlightWidget(int slot) {
        screen.setInactive(widgets, slot);
    }

    private void resetWidget(int slot) {
        screen.resetCounter(widgets, slot);
    }

    /**
     * Enters state 0, adopts the screen's frame array as the widget table and allocates the three
     * empty cache entries that loadCache fills.
     */
    @Override
    public final void onStart(boolean arg) {
        setState(0);
        widgets = screen.animFrames;
        screen.updateSlot(widgets, 20);
        itemCaches = new SelectableListMenu[3];
    }

    @Override
    public final int onExit() {
        return -2;
    }

    /**
     * Frees all three layouts and nulls the array, after which isCached reports false for every
     * index.
     */
    @Override
    public final void onCleanup() {
        screen.releaseAll(itemCaches, 3);
        itemCaches = null;
    }

    /**
     * The hardware back press counts only when the HUD has no active events, so it cannot fire
     * underneath one.
     */
    @Override
    public final void onReady() {
        if (screen.hud.countActiveEvents() <= 0 && screen.isBackPressed()) {
            actionTriggered = 1;
            screen.playSe(1);
        } else
            actionTriggered = 0;
        // Back actions return one level: 0 leaves the map, 15 and 20 go to 0, 30 goes to 20, 40
        // goes to 15 and 50 goes to 40.
        switch (currentState) {
            case 0: // 防具屋
                if (isTapped(2)) {
                    actionTriggered = 1;
                    screen.playSe(1);
                }
                if (actionTriggered == 1) {
                    screen.setMapIndex(0);
                    return;
                }
                // Buy lists kind-6 items and drops the old buy layout so state 20 rebuilds it from
                // the new list.
                if (isTapped(0)) {
                    screen.buyMode = true;
                    screen.shopKind = 6;
                    screen.shopItemIds = screen.listItemsOfKind(6);
                    releaseCache(0);
                    nextState = 20;
                    screen.playSe(1);
                    return;
                }
                if (isTapped(1)) {
                    screen.buyMode = false;
                    nextState = 15;
                    screen.playSe(1);
                    return;
                }
                break;
            case 15: // 売る
                if (isTapped(9)) {
                    actionTriggered = 1;
                    screen.playSe(1);
                }
                if (actionTriggered == 1) {
                    nextState = 0;
                    return;
                }
                // The loop index, not the widget slot, becomes the category. For example, tapping
                // slot 5 gives category 2.
                for (int i = 0; i < itemSlots.length; i++) {
                    int slot = itemSlots[i];
                    if (isTapped(slot)) {
                        int category = i;
                        screen.selectedCategory = category;
                        screen.sellItemIds = screen.listSellable(screen.selectedCategory);
                        String bidLog = "bid:" + slot;
                        screen.logTrace();
                        String idsLog = "sellableItemIds:" + screen.sellItemIds;
                        screen.logTrace();
                        // Both sell layouts are rebuilt because the sellable ids were just
                        // replaced.
                        releaseCache(1);
                        releaseCache(2);
                        nextState = 40;
                        screen.playSe(1);
                        return;
                    }
                }
                break;
            case 20: // 防具リスト
                if (isTapped(9)) {
                    actionTriggered = 1;
                    screen.playSe(1);
                }
                if (actionTriggered == 1) {
                    nextState = 0;
                    return;
                }
                // The layout is built on first use here, then scrolled and hit-tested with the
                // same input every frame.
                SelectableListMenu shopList = loadCache(0);
                shopList.updateScroll(input);
                // A negative result means no item was touched this frame; the state then stays at
                // 20.
                int shopHit = shopList.findTouchedItem(input);
                if (shopHit >= 0) {
                    screen.selectedSlot = shopList.getValue(shopHit, 0);
                    // The starting quantity is 1 when the item can be bought and 0 otherwise.
                    // Availability is checked through the bag index when findBagIndex finds one,
                    // or else through the item id.
                    screen.currentTown = screen.findBagIndex(screen.selectedSlot);
                    if (screen.currentTown >= 0) {
                        if (screen.isSelectable(screen.currentTown, true))
                            screen.bonusPoints = 1;
                        else
                            screen.bonusPoints = 0;
                    } else if (screen.isItemAvailable(screen.selectedSlot, true))
                        screen.bonusPoints = 1;
                    else
                        screen.bonusPoints = 0;
                    nextState = 30;
                    return;
                } else
                    return;
            // The dialog has two paths: one when the screen has a current town and one working on
            // selectedSlot directly. Each path uses its own check, purchase and adjust calls, but
            // the buttons are the same.
            case 30: // 購入開始
                if (screen.hasCurrentTown()) {
                    // The buttons are reset every frame and then made active or inactive, so they
                    // follow the selectable state as it changes.
                    disableWidget(14); disableWidget(12); disableWidget(11);
                    if (screen.isSelectable(screen.currentTown, true)) {
                        highlightWidget(14); highlightWidget(12); highlightWidget(11);
                    } else {
                        unhighlightWidget(14); unhighlightWidget(12); unhighlightWidget(11);
                    }
                    if (isTapped(10)) {
                        actionTriggered = 1;
                        screen.playSe(1);
                    }
                    if (actionTriggered == 1) {
                        nextState = 20;
                        return;
                    }
                    // Confirming also records the town index and quantity through
                    // analyticsSerializer, then returns to the list.
                    if (isTapped(11)) {
                        screen.refundAndApply(screen.currentTown, screen.bonusPoints);
                        screen.analyticsSerializer.record(screen.currentTown, screen.bonusPoints);
                        screen.playSe(1);
                        nextState = 20;
                        return;
                    }
                    // Both adjust checks run, so a tap on -1 and +1 in the same frame cancel out.
                    if (isTapped(14)) {
                        screen.applyLimitBonus(screen.currentTown, -1);
                        screen.playSe(1);
                    }
                    if (isTapped(12)) {
                        screen.applyLimitBonus(screen.currentTown, 1);
                        screen.playSe(1);
                    }
                    return;
                }
                // The path without a current town has the same buttons and flow, with payAndApply
                // and applyBonus working on the item id.
                disableWidget(14); disableWidget(12); disableWidget(11);
                if (screen.isItemAvailable(screen.selectedSlot, true)) {
                    highlightWidget(14); highlightWidget(12); highlightWidget(11);
                } else {
                    unhighlightWidget(14); unhighlightWidget(12); unhighlightWidget(11);
                }
                if (isTapped(10)) {
                    actionTriggered = 1;
                    screen.playSe(1);
                }
                if (actionTriggered == 1) {
                    nextState = 20;
                    return;
                } else if (isTapped(11)) {
                    screen.payAndApply(screen.selectedSlot, screen.bonusPoints);
                    screen.playSe(1);
                    nextState = 20;
                    return;
                } else {
                    if (isTapped(14)) {
                        screen.applyBonus(screen.selectedSlot, -1);
                        screen.playSe(1);
                    }
                    if (isTapped(12)) {
                        screen.applyBonus(screen.selectedSlot, 1);
                        screen.playSe(1);
                    }
                    return;
                }
            case 40: // 売却リスト
                if (isTapped(9)) {
                    actionTriggered = 1;
                    screen.playSe(1);
                }
                if (actionTriggered == 1) {
                    nextState = 15;
                    return;
                }
                // Both lists scroll from the same input, and then the main list copies its state
                // into the companion so the two stay aligned.
                SelectableListMenu sellList = loadCache(1);
                SelectableListMenu sellPreviewList = loadCache(2);
                sellList.updateScroll(input);
                sellPreviewList.updateScroll(input);
                sellList.copyStateTo(sellPreviewList);
                // The main list is tested first and wins when both report a hit; a hit there
                // starts the quantity at 1.
                int sellHit = sellList.findTouchedItem(input);
                if (sellHit >= 0) {
                    screen.selectedSellSlot = sellList.getValue(sellHit, 0);
                    screen.reserve = 1;
                    nextState = 50;
                    return;
                }
                int sellPreviewHit = sellPreviewList.findTouchedItem(input);
                if (sellPreviewHit >= 0) {
                    // The id is read from the main list at the companion's row index, so the two
                    // lists are expected to share rows. The starting quantity comes from
                    // getDataByte for that item.
                    screen.selectedSellSlot = sellList.getValue(sellPreviewHit, 0);
                    screen.reserve = screen.getDataByte(screen.selectedSellSlot);
                    nextState = 50;
                }
                return;
            case 50: // 売却開始
                // The buy dialog may have left the count and OK buttons inactive; selling uses them too.
                highlightWidget(14); highlightWidget(12); highlightWidget(11);
                // Cancel takes priority over confirm in the same frame.
                if (isTapped(10)) {
                    actionTriggered = 1;
                    screen.playSe(1);
                } else if (isTapped(11)) {
                    // After the sale the sellable ids are relisted for the same category and both
                    // layouts dropped, so state 40 shows the updated stock.
                    screen.scrollBy(screen.selectedSellSlot, screen.reserve);
                    screen.sellItemIds = screen.listSellable(screen.selectedCategory);
                    releaseCache(1);
                    releaseCache(2);
                    screen.playSe(1);
                    actionTriggered = 1;
                }
                if (actionTriggered == 1) {
                    nextState = 40;
                    return;
                } else {
                    // Quantity steps are -1, -10, +1 and +10 on widgets 14, 15, 12 and 13, applied
                    // through setReserveValue.
                    if (isTapped(14)) {
                        screen.setReserveValue(screen.selectedSellSlot, -1);
                        screen.playSe(1);
                    }
                    if (isTapped(15)) {
                        screen.setReserveValue(screen.selectedSellSlot, -10);
                        screen.playSe(1);
                    }
                    if (isTapped(12)) {
                        screen.setReserveValue(screen.selectedSellSlot, 1);
                        screen.playSe(1);
                    }
                    if (isTapped(13)) {
                        screen.setReserveValue(screen.selectedSellSlot, 10);
                        screen.playSe(1);
                    }
                    return;
                }
            default:
                return;
        }
    }

    /**
     * Shared background of states 20 and 30, so the buy list stays visible under the dialog.
     */
    private void drawArmorMenu() {
        int titleX = screen.computeX(1) - 130;
        String title = savedN == 0 ? "防具" : "Armor";
        screen.drawLabel(title, 4, titleX, 30, 260);
        drawBackButton(view.designWidth - 200 - 30);
        refreshCache(0);
        screen.drawSpeedDown();
    }

    private void drawSellList() {
        int titleX = screen.computeX(1) - 130;
        String title = screen.itemNames[savedN][screen.selectedCategory];
        screen.drawLabel(title, 4, titleX, 30, 260);
        drawBackButton(view.designWidth - 200 - 30);
        // Layout 2 is drawn before layout 1, which puts the main sell list on top.
        refreshCache(2);
        refreshCache(1);
        // Relies on state 15 having set sellItemIds before entering 40; an empty list gets a
        // notice in place of rows.
        if (screen.sellItemIds.length <= 0) {
            if (savedN == 0)
                screen.drawDialog("売れるアイテムがありません", 30);
            else
                screen.drawDialog("No items to sell", 30);
        }
    }

    /**
     * Drawing mirrors onReady's states, and each dialog state first redraws its list state and the
     * overlay underneath.
     */
    @Override
    public final void onExitStep() {
        switch (currentState) {
            case 0: {
                int titleX = screen.computeX(1) - 130;
                String shopName = savedN == 0 ? "防具屋" : "Armor Shop";
                screen.drawLabel(shopName, 4, titleX, 30, 260);
                int btnX = screen.computeX(1) - 330;
                if (savedN == 0) {
                    drawItemCell(0, "買う", btnX, 100);
                    drawItemCell(1, "売る", btnX, 200);
                } else {
                    drawItemCell(0, "Buy", btnX, 100);
                    drawItemCell(1, "Sell", btnX, 200);
                }
                int backY = view.designWidth - 200 - 30;
                if (savedN == 0)
                    drawButton(2, backY, 15, 200, "戻る");
                else
                    drawButton(2, backY, 15, 200, "Back");
                return;
            }
            case 15:
                drawSellItems();
                return;
            case 20:
                drawArmorMenu();
                drawPanelOverlay();
                return;
            case 30: {
                drawArmorMenu();
                drawPanelOverlay();
                String ok = savedN == 0 ? "決定" : "OK";
                drawTitle(ok);
                screen.drawSpriteAt(380, 40, 540, 410);
                // Same placement as getPanelHeight describes, with the gold label drawn right
                // after the OK button and the frame sprite.
                int goldX = 920 - getPanelHeight() - 10;
                drawGoldLabel(goldX);
                drawButton(12, 605, 60, 90, "+1");
                drawButton(14, 605, 366, 90, "-1");
                // The item is looked up by selectedSlot even on the current-town path, where only
                // the total uses currentTown.
                HpStatus item = screen.items[screen.selectedSlot];
                int labelX = 650;
                screen.adjustLayoutOffset();
                String iconPath = item.iconPath;
                screen.drawTextShadow(iconPath, labelX, 155, 3);
                int textW = view.getTextWidth(iconPath);
                // The icon sits to the left of the centered name. With a text width of 120 it is
                // drawn at 650 - 60 - 35 = 555.
                screen.drawUnit(item, labelX - textW / 2 - 35, 155);
                screen.adjustLayoutOffset();
                if (savedN == 0)
                    view.drawText("購入個数", 650.0f, 200.0f, 3);
                else
                    view.drawText("# to purchase", 650.0f, 200.0f, 3);
                screen.clearLabels();
                view.drawText(screen.bonusPoints + "", 650.0f, 245.0f, 3);
                screen.adjustLayoutOffset();
                if (savedN == 0)
                    view.drawText("合計額", 610.0f, 325.0f, 6);
                else
                    view.drawText("Total", 610.0f, 325.0f, 6);
                // The total uses the same two paths as onReady, the town index with
                // getScaledHeight or the item id with getScaledWidth.
                if (screen.hasCurrentTown())
                    screen.drawPanel(0, screen.getScaledHeight(screen.currentTown, screen.bonusPoints), labelX, 325, 5);
                else
                    screen.drawAt(0, screen.getScaledWidth(screen.selectedSlot, screen.bonusPoints), labelX, 325, 5);
                // Stat comparisons are drawn for each of the four visible party members, at rows
                // 125 apart from 30 to 405.
                if (screen.characters[0].visible)
                    screen.drawUnitStatsCompare(0, item, 30);
                if (screen.characters[1].visible)
                    screen.drawUnitStatsCompare(1, item, 155);
                if (screen.characters[2].visible)
                    screen.drawUnitStatsCompare(2, item, 280);
                if (screen.characters[3].visible)
                    screen.drawUnitStatsCompare(3, item, 405);
                return;
            }
            case 40:
                drawSellList();
                drawPanelOverlay();
                return;
            case 50: {
                drawSellList();
                drawPanelOverlay();
                String ok = savedN == 0 ? "決定" : "OK";
                drawTitle(ok);
                screen.drawSpriteAt(380, 40, 540, 410);
                int goldX = 920 - getPanelHeight() - 10;
                drawGoldLabel(goldX);
                drawButton(13, 400, 213, 90, "+10");
                drawButton(15, 810, 213, 90, "-10");
                drawButton(12, 605, 60, 90, "+1");
                drawButton(14, 605, 366, 90, "-1");
                HpStatus item = screen.items[screen.selectedSellSlot];
                int labelX = 650;
                screen.adjustLayoutOffset();
                String iconPath = item.iconPath;
                screen.drawTextShadow(iconPath, labelX, 155, 3);
                int textW = view.getTextWidth(iconPath);
                screen.drawUnit(item, labelX - textW / 2 - 35, 155);
                screen.adjustLayoutOffset();
                if (savedN == 0)
                    view.drawText("売却個数", 650.0f, 200.0f, 3);
                else
                    view.drawText("# to sell", 650.0f, 200.0f, 3);
                screen.clearLabels();
                view.drawText(screen.reserve + "", 650.0f, 245.0f, 3);
                screen.adjustLayoutOffset();
                if (savedN == 0)
                    view.drawText("合計額", 610.0f, 325.0f, 6);
                else
                    view.drawText("Total", 610.0f, 325.0f, 6);
                // The total comes from getOffsetX for the item and the current quantity.
                screen.drawAt(0, screen.getOffsetX(screen.selectedSellSlot, screen.reserve), labelX, 325, 5);
                return;
            }
            default:
                return;
        }
    }

    /**
     * Runs every step. It raises panelOffset toward 180 while a quantity dialog (30 or 50) is open
     * and lowers it otherwise, so the dimming fades in and out over several steps.
     */
    @Override
    public final void onEnterStep() {
        int state = currentState;
        boolean needsPanel = false;
        switch (state) {
            case 30:
            case 50:
                needsPanel = true;
                break;
            default:
                break;
        }
        if (needsPanel)
            panelOffset = MathUtils.clampOffset(panelOffset, 0, 180, 35);
        else
            panelOffset = MathUtils.clampOffsetNegated(panelOffset, 180, 35);
    }

    /**
     * The overlay is drawn only while panelOffset is above 0, with panelOffset as the fourth
     * colour component. The colour is then set back to opaque black for later drawing.
     */
    private void drawPanelOverlay() {
        if (panelOffset > 0) {
            view.setColor(0, 0, 10, panelOffset);
            view.beginDraw();
        }
        view.setColor(0, 0, 0, 255);
    }

    /**
     * Lays the four category buttons out in a 2-by-2 grid starting at half the design width minus
     * 170.
     */
    private void drawSellItems() {
        int centerX = view.designWidth / 2;
        int titleX = screen.computeX(1) - 130;
        String title = savedN == 0 ? "売る" : "Sell";
        screen.drawLabel(title, 4, titleX, 30, 260);
        drawBackButton(view.designWidth - 200 - 30);
        int baseX = centerX - 200 + 30;
        for (int i = 0; i < itemSlots.length; i++) {
            int col = i % 2;
            int row = i / 2;
            int slot = itemSlots[i];
            int category = screen.slotIconIds[i];
            String typeName = screen.itemNames[savedN][i];
            // Index 3 gives column 1 and row 1, so that button sits 200 right of baseX at y 330.
            int x = baseX + col * 200;
            int y = row * 200 + 130;
            if (!isWidgetReady(slot))
                enableWidget(slot);
            BitmapBuffer sprite2 = screen.getPartSpriteAt(0, 161);
            ActorSprite actor = widgets[slot];
            screen.showSpriteOnGraphic(actor, sprite2, x, y);
            int actorW = actor.getWidth();
            int actorH = actor.getHeight();
            int justify = 3;
            int centerX2 = x + actorW / 2;
            int centerY2 = y + actorH / 2;
            actor.applyScale(view);
            view.drawTextureAt(sprite2, x, y, 0);
            BitmapBuffer partBuffer = screen.getPartSpriteAt(0, category);
            view.drawTextureAt(partBuffer, centerX2, centerY2, justify);
            screen.adjustLayoutOffset();
            // The category name sits a third of the button height below its centre; with a height
            // of 150 that is 50 pixels below.
            screen.drawTextShadow(typeName, centerX2, centerY2 + actorH / 3, justify);
            view.setColorRgb(1.0f, 1.0f, 1.0f);
        }
    }
}
