/*
 * Runs the weapons shop as a state machine: onReady reads buttons and touches for the current
 * state and sets nextState, onExitStep draws that state, and onEnterStep eases scrollOffset, which
 * sets how strongly a dim overlay is drawn. State 0 is the top menu, 10 and 15 are the buy and
 * sell category grids, 20 and 40 are the item lists, and 30 and 50 are the quantity dialogs. The
 * states pass choices to each other through fields on screen, such as selectedBuyIndex,
 * selectedItem, currentTown, bonusPoints, sellItem and reserve. Item lists are built only when
 * first needed and are released whenever their source ids change. savedN selects the Japanese or
 * English strings.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.MathUtils;

/**
 * Weapons shop scene.
 * savedN: 0 = Japanese, 1 = English.
 */
public final class ShopScene extends ScreenState {
    /**
     * Set to 1 when the hardware back key or the on-screen back button for the current state is
     * pressed. It is cleared at the start of every onReady, so it only reflects the current frame.
     */
    private int exitRequested;
    /**
     * Holds three lists, each built on demand by getItemList: slot 0 is the buy list, and slots 1
     * and 2 are the two sell lists that are scrolled together in state 40.
     */
    private SelectableListMenu[] itemLists;
    /**
     * Refers to the screen's animFrames array. Its indices are the button ids that isPressed,
     * enableSprite and the draw helpers use, from 0 to 15 in this scene.
     */
    private ActorSprite[] sprites;

    /** Buy button slot IDs: 3,4,5,6,7,8 */
    private int[] buyButtonIds = {3, 4, 5, 6, 7, 8};
    /** Buy icon buffer indices: 137-142 */
    private int[] buyIconIds = {137, 138, 139, 140, 141, 142};
    /** Sell button slot IDs: 3,4,5,6 */
    public int[] sellButtonIds = {3, 4, 5, 6};
    /**
     * Eased each frame by onEnterStep; when it is positive, drawScrollBackground uses it as the
     * alpha of the overlay.
     */
    private int scrollOffset = 0;

    @Override
    public final void onStart(boolean isFirstEntry) {
        setState(0);
        sprites = screen.animFrames;
        GameScreen.prepareSlots(sprites, 20);
        // Three entries, one for each getItemList index; each stays null until it is requested.
        itemLists = new SelectableListMenu[3];
    }

    @Override
    public final void onReady() {
        exitRequested = 0;
        // The hardware back key only counts when the HUD has no active events. It uses the same
        // exitRequested flag as each state's back button, so every state below handles it as a
        // back press.
        if (screen.hud.countActiveEvents() <= 0 && screen.isBackPressed()) {
            exitRequested = 1;
            screen.playSe(1);
        }
        switch (currentState) {
            default:
                break;
            case 0:
                // Buttons: 0=buy, 1=sell, 2=back
                if (isPressed(2)) { exitRequested = 1; screen.playSe(1); }
                if (exitRequested == 1) {
                    // Back from the top menu leaves the shop by switching the screen to map index
                    // 0.
                    screen.setMapIndex(0);
                } else if (isPressed(0)) {
                    screen.buyMode = true;
                    nextState = 10;
                    screen.playSe(1);
                } else if (isPressed(1)) {
                    screen.buyMode = false;
                    nextState = 15;
                    screen.playSe(1);
                }
                break;
            case 10:
                // Buy menu — buttons 3-8
                if (isPressed(9)) { exitRequested = 1; screen.playSe(1); }
                if (exitRequested == 1) {
                    nextState = 0;
                } else {
                    // The break inside stops at the first button pressed, so at most one category
                    // is chosen per frame.
                    for (int i = 0; i < buyButtonIds.length; i++) {
                        if (isPressed(buyButtonIds[i])) {
                            screen.selectedBuyIndex = i;
                            int itemType;
                            // Since i is 0 to 5, itemType always equals i; the default label only
                            // sends any other value to 0.
                            switch (screen.selectedBuyIndex) {
                                default:
                                case 0: itemType = 0; break;
                                case 1: itemType = 1; break;
                                case 2: itemType = 2; break;
                                case 3: itemType = 3; break;
                                case 4: itemType = 4; break;
                                case 5: itemType = 5; break;
                            }
                            // The new category's ids replace shopItemIds, and list 0 is dropped so
                            // that state 20 builds a new list through getItemList instead of
                            // showing the previous category's list.
                            screen.shopItemIds = screen.listItemsOfKind(itemType);
                            releaseItemList(0);
                            nextState = 20;
                            screen.playSe(1);
                            break;
                        }
                    }
                }
                break;
            case 15:
                // Sell menu — buttons 3-6
                if (isPressed(9)) { exitRequested = 1; screen.playSe(1); }
                if (exitRequested == 1) {
                    nextState = 0;
                } else {
                    for (int i = 0; i < sellButtonIds.length; i++) {
                        if (isPressed(sellButtonIds[i])) {
                            screen.selectedSellIndex = i;
                            // Both sell lists come from the same sellItemIds, so both are released
                            // together.
                            screen.sellItemIds = screen.listSellable(screen.selectedSellIndex);
                            releaseItemList(1);
                            releaseItemList(2);
                            nextState = 40;
                            screen.playSe(1);
                            break;
                        }
                    }
                }
                break;
            case 20:
                if (isPressed(9)) { exitRequested = 1; screen.playSe(1); }
                // The break skips the scroll and hit test, so a back press cannot also select a
                // row in the same frame.
                if (exitRequested == 1) { nextState = 10; break; }
                SelectableListMenu menu20 = getItemList(0);
                menu20.updateScroll(input);
                int touchIdx = menu20.findTouchedItem(input);
                if (touchIdx >= 0) {
                    // Column 0 of the touched row is an index into screen.items; state 30 reads
                    // screen.items[selectedItem].
                    screen.selectedItem = menu20.getValue(touchIdx, 0);
                    // A non-negative findBagIndex result selects the isSelectable / refundAndApply
                    // path in states 30 and 30's drawing; a negative result selects
                    // isItemAvailable / payAndApply.
                    screen.currentTown = screen.findBagIndex(screen.selectedItem);
                    if (screen.currentTown >= 0) {
                        if (screen.isSelectable(screen.currentTown, true)) {
                            // bonusPoints is the quantity shown under "# to purchase". It starts
                            // at 1 when the item can be bought and at 0 when it cannot.
                            screen.bonusPoints = 1;
                        } else {
                            screen.bonusPoints = 0;
                        }
                    } else {
                        if (screen.isItemAvailable(screen.selectedItem, true)) {
                            screen.bonusPoints = 1;
                        } else {
                            screen.bonusPoints = 0;
                        }
                    }
                    nextState = 30;
                }
                break;
            case 30:
                if (screen.hasCurrentTown()) {
                    // Every frame, buttons 14 (-1), 12 (+1) and 11 (OK) are reset and then enabled
                    // or disabled, so they follow the current isSelectable result.
                    hideSprite(14); hideSprite(12); hideSprite(11);
                    if (screen.isSelectable(screen.currentTown, true)) {
                        enableSprite(14); enableSprite(12); enableSprite(11);
                    } else {
                        disableSprite(14); disableSprite(12); disableSprite(11);
                    }
                    if (isPressed(10)) { exitRequested = 1; screen.playSe(1); }
                    if (exitRequested == 1) { nextState = 20; }
                    else if (isPressed(11)) {
                        // Confirming applies and records the purchase, then returns to state 20.
                        // List 0 is not released, so the list keeps its scroll position.
                        screen.refundAndApply(screen.currentTown, screen.bonusPoints);
                        screen.analyticsSerializer.record(screen.currentTown, screen.bonusPoints);
                        screen.playSe(1);
                        nextState = 20;
                    } else {
                        // The -1 and +1 checks are independent, so pressing both in one frame
                        // applies both, for a net change of zero.
                        if (isPressed(14)) { screen.applyLimitBonus(screen.currentTown, -1); screen.playSe(1); }
                        if (isPressed(12)) { screen.applyLimitBonus(screen.currentTown, 1); screen.playSe(1); }
                    }
                } else {
                    hideSprite(14); hideSprite(12); hideSprite(11);
                    if (screen.isItemAvailable(screen.selectedItem, true)) {
                        enableSprite(14); enableSprite(12); enableSprite(11);
                    } else {
                        disableSprite(14); disableSprite(12); disableSprite(11);
                    }
                    if (isPressed(10)) { exitRequested = 1; screen.playSe(1); }
                    if (exitRequested == 1) { nextState = 20; }
                    else if (isPressed(11)) {
                        screen.payAndApply(screen.selectedItem, screen.bonusPoints);
                        screen.playSe(1);
                        nextState = 20;
                    } else {
                        if (isPressed(14)) { screen.applyBonus(screen.selectedItem, -1); screen.playSe(1); }
                        if (isPressed(12)) { screen.applyBonus(screen.selectedItem, 1); screen.playSe(1); }
                    }
                }
                break;
            case 40:
                if (isPressed(9)) { exitRequested = 1; screen.playSe(1); }
                if (exitRequested == 1) { nextState = 15; break; }
                SelectableListMenu inst40 = getItemList(1);
                SelectableListMenu copy40 = getItemList(2);
                // Both lists are scrolled, and then list 1's state is copied onto list 2, so the
                // two columns stay aligned.
                inst40.updateScroll(input);
                copy40.updateScroll(input);
                inst40.copyStateTo(copy40);
                int ti40a = inst40.findTouchedItem(input);
                if (ti40a >= 0) {
                    screen.sellItem = inst40.getValue(ti40a, 0);
                    // A touch on list 1 starts the sell dialog with a quantity of 1.
                    screen.reserve = 1;
                    nextState = 50;
                } else {
                    int ti40b = copy40.findTouchedItem(input);
                    if (ti40b >= 0) {
                        // The row touched in list 2 is looked up in list 1 to get the item index,
                        // and getDataByte supplies the starting quantity.
                        screen.sellItem = inst40.getValue(ti40b, 0);
                        screen.reserve = screen.getDataByte(screen.sellItem);
                        nextState = 50;
                    }
                }
                break;
            case 50:
                // Buttons: 11=sell, 10=back, 12=+1, 14=-1, 13=+10, 15=-10
                enableSprite(14); enableSprite(12); enableSprite(11);   // the buy dialog may have left them off
                if (isPressed(10)) { exitRequested = 1; screen.playSe(1); }
                if (exitRequested == 1) { nextState = 40; break; }
                if (isPressed(11)) {
                    // scrollBy applies the sale for sellItem and reserve. The sellable ids are
                    // then fetched again and both lists are dropped, so state 40 rebuilds them
                    // with the updated stock.
                    screen.scrollBy(screen.sellItem, screen.reserve);
                    screen.sellItemIds = screen.listSellable(screen.selectedSellIndex);
                    releaseItemList(1);
                    releaseItemList(2);
                    nextState = 40;
                    screen.playSe(1);
                } else {
                    // The +/-1 and +/-10 checks are independent, so several can apply in one frame
                    // and add up, for example +10 and -1 gives +9.
                    if (isPressed(14)) { screen.setReserveValue(screen.sellItem, -1); screen.playSe(1); }
                    if (isPressed(15)) { screen.setReserveValue(screen.sellItem, -10); screen.playSe(1); }
                    if (isPressed(12)) { screen.setReserveValue(screen.sellItem, 1); screen.playSe(1); }
                    if (isPressed(13)) { screen.setReserveValue(screen.sellItem, 10); screen.playSe(1); }
                }
                break;
        }
    }

    @Override
    public final int onExit() {
        return -2;
    }

    @Override
    public final void onCleanup() {
        // After this, itemLists is null; only onStart creates a new array, so the scene must start
        // again before any list is requested.
        GameScreen.releaseAll(itemLists, 3);
        itemLists = null;
    }

    @Override
    public final void onEnterStep() {
        switch (currentState) {
            default:
                // States 30 and 50 call clampOffset(scrollOffset, 0, 0xE6, 0x23), and every other
                // state calls clampOffsetNegated with the same 0xE6 and 0x23, so the overlay alpha
                // moves one way in the dialogs and the other way elsewhere.
                scrollOffset = MathUtils.clampOffsetNegated(scrollOffset, 0x00E6, 0x23);
                break;
            case 30:
            case 50:
                scrollOffset = MathUtils.clampOffset(scrollOffset, 0, 0xE6, 0x23);
                break;
        }
    }

    @Override
    public final void onExitStep() {
        switch (currentState) {
            default:
                break;
            case 0: {
                // 0x104 is 260, so subtracting 130 centres a 260-wide title on computeX(1).
                int panelX = screen.computeX(1) - 130;
                String langKey = (savedN == 0) ? "武器屋" : "Weapons Shop";
                screen.drawLabel(langKey, 0x04, panelX, 30, 0x104);
                // The buttons are 0x294 (660) wide, so subtracting 330 centres them on
                // computeX(1).
                int itemPanelW = screen.computeX(1) - 330;
                if (savedN == 0) {
                    drawItemSlot(0, "買う", itemPanelW, 100);
                    drawItemSlot(1, "売る", itemPanelW, 200);
                } else {
                    drawItemSlot(0, "Buy", itemPanelW, 100);
                    drawItemSlot(1, "Sell", itemPanelW, 200);
                }
                // Places the 200-wide back button 30 units from the right edge; for example, a
                // designWidth of 1280 gives 1050.
                int retY = view.designWidth - 200 - 30;
                if (savedN == 0) drawButtonAt(2, retY, 15, 200, "戻る");
                else drawButtonAt(2, retY, 15, 200, "Back");
                break;
            }
            case 10: {
                // Buy menu: buttons 3-8 with icons 137-142
                byte lang10 = savedN;
                int menuCx = view.designWidth / 2;
                int panelX10 = screen.computeX(1) - 130;
                String langKey10 = (savedN == 0) ? "買う" : "Buy";
                screen.drawLabel(langKey10, 0x04, panelX10, 30, 0x104);
                int retY10 = view.designWidth - 200 - 30;
                drawBackButton(retY10);
                // A 3x2 grid with cells 200 apart. For example, i = 4 gives col 1 and row 1, so it
                // is drawn at (btnX10 + 200, 330).
                int btnX10 = menuCx - 200 - 70;
                int btnY10 = 130;
                for (int i = 0; i < buyButtonIds.length; i++) {
                    int col = i % 3;
                    int row = i / 3;
                    int btnId = buyButtonIds[i];
                    int imgIdx = buyIconIds[i];
                    int bx = btnX10 + col * 200;
                    int by = btnY10 + row * 200;
                    // The label comes from the same classTypeLabels row that drawItemInfo later
                    // uses as the list header for selectedBuyIndex.
                    drawItemEntry(btnId, GameScreen.classTypeLabels[lang10][i][0], imgIdx, bx, by);
                }
                break;
            }
            case 15:
                drawSellList();
                break;
            case 20: {
                drawItemInfo();
                drawScrollBackground();
                break;
            }
            case 30: {
                // Item purchase confirmation
                drawItemInfo();
                drawScrollBackground();
                int stsW = view.designWidth;
                String dT30 = (savedN == 0) ? "決定" : "OK";
                drawTitle(dT30);
                // Dialog frame at (380, 40), size 540 x 410
                screen.drawSpriteAt(0x17c, 0x28, 0x21c, 0x19a);
                // The dialog frame ends at 380 + 540 = 920 (0x398), so the right edge of the back
                // control sits 10 units inside the frame.
                int cursorX = 0x398 - getPanelWidth() - 10;
                drawCursorAt(cursorX);
                // The +1 and -1 buttons share x 605 and are placed at y 0x3c (60) and 0x16e (366).
                drawButtonAt(12, 605, 0x3c, 0x5a, (savedN == 0) ? "+1" : "+1");
                drawButtonAt(14, 605, 0x16e, 0x5a, (savedN == 0) ? "-1" : "-1");
                HpStatus displayItem = screen.items[screen.selectedItem];
                screen.adjustLayoutOffset();
                String iconName = displayItem.iconPath;
                screen.drawTextShadow(iconName, 650, 155, 3);
                int nameHalfW = view.getTextWidth(iconName) / 2;
                // The icon goes 35 units left of the centred name; for example, a 100-wide name
                // puts it at 650 - 50 - 35 = 565.
                int imgLeft = 650 - nameHalfW - 35;
                screen.drawUnit(displayItem, imgLeft, 155);
                screen.adjustLayoutOffset();
                String langLabel = (savedN == 0) ? "購入個数" : "# to purchase";
                view.drawText(langLabel, 650f, 200f, 3);
                screen.clearLabels();
                view.drawText("" + screen.bonusPoints, 650f, 245f, 3);
                screen.adjustLayoutOffset();
                String langLabel2 = (savedN == 0) ? "合計額" : "Total";
                view.drawText(langLabel2, 610f, 325f, 6);
                // Uses the same hasCurrentTown split as the input code: a bag entry is priced with
                // getScaledHeight and drawn with drawPanel, and anything else uses getScaledWidth
                // and drawAt.
                if (screen.hasCurrentTown()) {
                    int townPrice = screen.getScaledHeight(screen.currentTown, screen.bonusPoints);
                    screen.drawPanel(0, townPrice, 650, 325, 5);
                } else {
                    int offset30 = screen.getScaledWidth(screen.selectedItem, screen.bonusPoints);
                    screen.drawAt(0, offset30, 650, 325, 5);
                }
                // Draws a stats comparison for each visible party slot, at rows 30, 155, 280 and
                // 405, which are 125 apart.
                if (screen.characters[0].visible)
                    screen.drawUnitStatsCompare(0, displayItem, 30);
                if (screen.characters[1].visible)
                    screen.drawUnitStatsCompare(1, displayItem, 155);
                if (screen.characters[2].visible)
                    screen.drawUnitStatsCompare(2, displayItem, 280);
                if (screen.characters[3].visible)
                    screen.drawUnitStatsCompare(3, displayItem, 405);
                break;
            }
            case 40: {
                // Sell item list
                drawSellInfo();
                drawScrollBackground();
                break;
            }
            case 50: {
                // Same overlay pattern as state 30
                drawSellInfo();
                drawScrollBackground();
                int stsW = view.designWidth;
                String dT = (savedN == 0) ? "決定" : "OK";
                drawTitle(dT);
                // Dialog frame at (380, 40), size 540 x 410
                screen.drawSpriteAt(0x17c, 0x28, 0x21c, 0x19a);
                int cursorX = 0x398 - getPanelWidth() - 10;
                drawCursorAt(cursorX);
                // The +10 and -10 buttons sit at x 400 and 810 on the same row, y 0xd5 (213),
                // beside the ±1 pair.
                drawButtonAt(13, 400, 0xd5, 0x5a, (savedN == 0) ? "+10" : "+10");
                drawButtonAt(15, 810, 0xd5, 0x5a, (savedN == 0) ? "-10" : "-10");
                drawButtonAt(12, 605, 0x3c, 0x5a, (savedN == 0) ? "+1" : "+1");
                drawButtonAt(14, 605, 0x16e, 0x5a, (savedN == 0) ? "-1" : "-1");
                HpStatus displayItem = screen.items[screen.sellItem];
                screen.adjustLayoutOffset();
                String iconPath = displayItem.iconPath;
                screen.drawTextShadow(iconPath, 650, 155, 3);
                int nameHalfW = view.getTextWidth(iconPath) / 2;
                int imgLeft = 650 - nameHalfW - 35;
                screen.drawUnit(displayItem, imgLeft, 155);
                screen.adjustLayoutOffset();
                String langLabel = (savedN == 0) ? "売却個数" : "# to sell";
                view.drawText(langLabel, 650f, 200f, 3);
                screen.clearLabels();
                view.drawText("" + screen.reserve, 650f, 245f, 3);
                screen.adjustLayoutOffset();
                String langLabel2 = (savedN == 0) ? "合計額" : "Total";
                view.drawText(langLabel2, 610f, 325f, 6);
                // The total for the sale comes from getOffsetX with the item and the quantity.
                int offset = screen.getOffsetX(screen.sellItem, screen.reserve);
                screen.drawAt(0, offset, 650, 325, 5);
                break;
            }
        }
    }

    private SelectableListMenu getItemList(int idx) {
        // Returns the existing list if it is alive. Otherwise it builds a layout with id 50, 51 or
        // 52 for slots 0, 1 or 2; any other index returns null and leaves the array untouched.
        if (hasItemList(idx)) {
            return itemLists[idx];
        }
        releaseItemList(idx);
        SelectableListMenu r = null;
        switch (idx) {
            default:
                break;
            case 0:
                r = screen.buildLayout(50);
                itemLists[idx] = r;
                break;
            case 1:
                r = screen.buildLayout(51);
                itemLists[idx] = r;
                break;
            case 2:
                r = screen.buildLayout(52);
                itemLists[idx] = r;
                break;
        }
        return r;
    }

    private boolean hasItemList(int idx) {
        return GameScreen.isListAlive(itemLists, idx);
    }

    private void releaseItemList(int idx) {
        if (hasItemList(idx)) {
            // The list's data is cleared before the reference is dropped, so a released list is
            // not left holding data.
            itemLists[idx].clearData();
            itemLists[idx] = null;
        }
    }

    private void clearItemList(int idx) {
        // Passes the slot to GameScreen.drawList; drawItemInfo and drawSellInfo call this every
        // frame to draw the lists.
        GameScreen.drawList(itemLists, idx);
    }

    private boolean isPressed(int id) {
        // A button counts as pressed when screen.canUseItem reports it for that sprite id.
        return screen.canUseItem(sprites, id);
    }

    private void enableSprite(int id) {
        GameScreen.setActive(sprites, id);
    }

    private void disableSprite(int id) {
        GameScreen.setInactive(sprites, id);
    }

    private void showSprite(int id) {
        GameScreen.ensureAndReset(sprites, id);
    }

    private boolean isSpriteVisible(int id) {
        return GameScreen.hasFlagC(sprites, id);
    }

    private void hideSprite(int id) {
        GameScreen.resetSlot(sprites, id);
    }

    private void drawScrollBackground() {
        // The overlay is drawn only when scrollOffset is positive, but the colour is always reset
        // to opaque black afterwards so later drawing starts from a known colour.
        if (scrollOffset > 0) {
            view.setColor(0, 0, 10, scrollOffset);
            view.beginDraw();
        }
        view.setColor(0, 0, 0, 255);
    }

    /**
     * Draws the buy list header: category title and back button.
     */
    private void drawItemInfo() {
        byte lang = savedN;
        int stsW = view.designWidth;
        int panelX = screen.computeX(1) - 130;
        // The title comes from the same label table as the state 10 button that opened this list,
        // indexed by selectedBuyIndex.
        String equipTitle = GameScreen.classTypeLabels[lang][screen.selectedBuyIndex][0];
        screen.drawLabel(equipTitle, 0x04, panelX, 30, 0x104);
        int retY = view.designWidth - 200 - 30;
        drawBackButton(retY);
        // Only the buy list's slot is drawn (drawList) here; the sell lists are handled in
        // drawSellInfo.
        clearItemList(0);
        screen.drawSpeedDown();
    }

    private void drawTitle(String text) {
        // Sprite 11 is the OK button that states 30 and 50 test; it is drawn at (520, 470) with
        // width 200.
        screen.drawCharacterText(sprites, 11, 0x208, 0x1d6, 200, text, true);
    }

    private void drawCursorAt(int offsetX) {
        // Sprite 10 is the dialog back button that states 30 and 50 test. Its counter is reset
        // before it is drawn at offsetX, y 50.
        GameScreen.resetCounter(sprites, 10);
        screen.drawCharacterPanel(sprites, 10, 12, offsetX, 50);
    }

    private void drawSellInfo() {
        int stsW = view.designWidth;
        int panelX = screen.computeX(1) - 130;
        String sellTitle = screen.itemNames[savedN][screen.selectedSellIndex];
        screen.drawLabel(sellTitle, 0x04, panelX, 30, 0x104);
        int retY = view.designWidth - 200 - 30;
        drawBackButton(retY);
        clearItemList(2);
        clearItemList(1);
        // An empty sellable list shows a message instead of rows.
        if (screen.sellItemIds.length <= 0) {
            String noItems = (savedN == 0) ? "売れるアイテムがありません" : "No items to sell";
            screen.drawDialog(noItems, 30);
        }
    }

    private void drawBackButton(int xOffset) {
        // Sprite 9 is the back button tested in states 10, 15, 20 and 40.
        if (savedN == 0) drawButtonAt(9, xOffset, 15, 200, "戻る");
        else drawButtonAt(9, xOffset, 15, 200, "Back");
    }

    private void drawButtonAt(int spriteId, int x, int hOfs, int w, String text) {
        screen.drawTextSprite(sprites, spriteId, x, hOfs, w, text, true);
    }

    private void drawItemSlot(int index, String label, int x, int y) {
        // The sprite is set up the first time it is needed.
        if (!isSpriteVisible(index)) showSprite(index);
        ActorSprite sprite = sprites[index];
        // showSpriteFromArray only runs while the sprite is idle, so an animation that is playing
        // is not restarted each frame.
        if (GameScreen.isIdle(sprites, index)) {
            GameScreen.showSpriteFromArray(sprites, index, 0x294, 0x40, x, y);
        }
        sprite.applyScale(view);
        screen.drawLabel(label, 0x03, x, y, 0x294);
        view.setColorRgb(1.0f, 1.0f, 1.0f);
    }

    /**
     * Draws an item entry: button frame, centered icon and label.
     * @param btnId Sprite table index for the button
     * @param label Button text label
     * @param bufIdx Icon image index
     * @param x Screen X position
     * @param y Screen Y position
     */
    private void drawItemEntry(int btnId, String label, int bufIdx, int x, int y) {
        if (!isSpriteVisible(btnId)) showSprite(btnId);
        // Part 0xA1 is the shared button frame; the icon drawn over it comes from bufIdx.
        BitmapBuffer slotBuf = screen.getPartSpriteAt(0x00, 0xA1);
        ActorSprite btnSprite = sprites[btnId];
        GameScreen.showSpriteOnGraphic(btnSprite, slotBuf, x, y);
        int pw = btnSprite.getWidth(), ph = btnSprite.getHeight();
        int cx = x + pw / 2;
        int cy = y + ph / 2;
        btnSprite.applyScale(view);

        view.drawTextureAt(slotBuf, x, y, 0);

        BitmapBuffer iconBuf = screen.getPartSpriteAt(0x00, bufIdx);
        view.drawTextureAt(iconBuf, cx, cy, 3);

        screen.adjustLayoutOffset();
        int textX = cx;
        // The label sits a third of the button height below its centre; for example, ph = 180
        // gives cy = y + 90 and baseY = y + 150.
        int baseY = cy + ph / 3;
        screen.drawTextShadow(label, textX, baseY, 3);
        view.setColorRgb(1.0f, 1.0f, 1.0f);
    }

    private void drawSellList() {
        int stsW = view.designWidth;
        int menuCx = stsW / 2;
        int panelX = screen.computeX(1) - 130;
        String sellTitle = (savedN == 0) ? "売る" : "Sell";
        screen.drawLabel(sellTitle, 0x04, panelX, 30, 0x104);
        int retY = view.designWidth - 200 - 30;
        drawBackButton(retY);
        // A 2x2 grid with cells 200 apart, starting 170 left of centre, so i = 3 is drawn at (btnX
        // + 200, 330).
        int btnX = menuCx - 200 + 30;
        int btnY = 130;
        for (int i = 0; i < sellButtonIds.length; i++) {
            int col = i % 2;
            int row = i / 2;
            int btnId = sellButtonIds[i];
            // The icon and name come from screen.itemIcons and itemNames at index i, and
            // drawSellInfo uses the same name table for the header once i becomes
            // selectedSellIndex.
            int imgIdx = screen.itemIcons[i];
            drawItemEntry(btnId, screen.itemNames[savedN][i], imgIdx, btnX + col * 200, btnY + row * 200);
        }
    }

    private int getPanelWidth() {
        // The width of part 0x0C is used to place the dialog back control inside the frame.
        return screen.getPartSpriteAt(0x00, 0x0C).width;
    }

}
