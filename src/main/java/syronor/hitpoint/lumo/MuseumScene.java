/*
 * Runs the museum screen as a state machine. State 0 is a hub of four buttons; states 100,
 * 200/201, 300 and 400 show scrollable lists of class souls, enemies, equipment and materials;
 * state 500 shows the detail page of one class soul. onStart binds the shared button array and
 * makes an empty four-slot cache of list views, which loadSlotView fills on first use and
 * onCleanup releases. Each frame, onReady reads input for the current state and requests another
 * state through nextState or setState, while onExitStep draws that same state, using savedN to
 * pick Japanese or English text. The populate methods filter game tables, sort them through
 * screen.orderTable and fill a SelectableListMenu whose value slot 0 holds each entry's id.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.MathUtils;
import jp.co.cymevan.library.PagedGrid;

// Museum screen: hub menu plus the class soul, enemy, equipment and material lists,
// and the class soul detail page.
public final class MuseumScene extends ScreenState {

    int panelX, panelY, panelWidth, panelHeight;

    // --- List menu sub-layouts ---
    private SelectableListMenu[] slotViews;

    /**
     * Holds the value passed to showCommandButton on the detail page. In state 500, onReady sets
     * it each frame from the resist or skillId of the selected enemies2 entry while button 9 or 10
     * is held, and to -1 otherwise. onExitStep draws the button only when the value is 0 or more.
     */
    private int iconIndex;

    // --- Shared state ---
    private ActorSprite[] buttons;

    /**
     * Starts at 0 and is changed only by onEnterStep, which feeds each previous result back into
     * MathUtils.clampOffsetNegated.
     */
    private int scrollOffset = 0;


    /** Show a button at the given ID. */
    private void layoutButton(int buttonId, int x, int y, int width, int height) {
        screen.showSpriteFromArray(buttons, buttonId, x, y, width, height);
    }

    /** Draw button 0 as the Back button, placed by the first argument, with the given label. */
    private void drawTopButton(int buttonId, String label) {
        // Button 0 is the back control in every state drawn by onExitStep. Its counter is reset on
        // each draw, and it is reloaded whenever screen.isValid reports it invalid. The argument
        // goes into the fourth layout slot, after 200 and 64 and before 20. The label is drawn on
        // buttons[0] even on frames when the layout step is skipped.
        screen.resetCounter(buttons, 0);
        if (!screen.isValid(buttons, 0)) {
            loadButton(0);
        }
        if (isButtonVisible(0)) layoutButton(0, 200, 64, buttonId, 20);
        screen.drawPanelText(buttons[0], label, 0);
    }

    /** Draw a menu button + label at the specified row position. */
    private void drawMenuItem(int buttonId, String label, int offsetX, int offsetY) {
        // Loads the sprite on first use and lays it out only while isButtonVisible holds. The
        // sprite's scale is applied to the view before the label is drawn into a 470-wide box at
        // the given offsets. The view colour is then reset to white (1, 1, 1), so later drawing
        // does not start from the sprite's setting.
        if (!isButtonLoaded(buttonId)) loadButton(buttonId);
        ActorSprite btn = buttons[buttonId];
        if (isButtonVisible(buttonId)) layoutButton(buttonId, 470, 82, offsetX, offsetY);
        btn.applyScale(view);
        screen.drawLabel(label, 3, offsetX, offsetY, 470);
        view.setColorRgb(1.0f, 1.0f, 1.0f);
    }

    // --- Helpers ---

    /** Check if the enemy table has a named, enabled entry at the given row. */
    private boolean hasEntry(int row) {
        // The null test comes first, so equals is never called on a null name. The && chain also
        // skips isSlotEnabled for rows that have no name.
        return screen.enemyNames[row][0] != null && !screen.enemyNames[row][0].equals("") && screen.isSlotEnabled(row);
    }

    /** Check if the list view for the given slot has been created. */
    private boolean isSlotLoaded(int row) {
        return slotViews != null && slotViews[row] != null;
    }

    /** Lazily create the list view for the given slot. */
    private SelectableListMenu loadSlotView(int row) {
        // Returns the cached view when one exists. Otherwise it builds a view with buildLayout 53,
        // 54, 55 or 56 for rows 0 to 3 and stores it. Any other row gets null, and nothing is
        // stored. Because the result is stored into slotViews, this needs the array that onStart
        // creates; after onCleanup sets the array to null, it needs onStart to run again.
        SelectableListMenu list = null;
        if (isSlotLoaded(row)) return slotViews[row];
        if (isSlotLoaded(row)) { slotViews[row].clearData(); slotViews[row] = null; }
        switch (row) {
            case 0: list = screen.buildLayout(53); slotViews[row] = list; break;
            case 1: list = screen.buildLayout(54); slotViews[row] = list; break;
            case 2: list = screen.buildLayout(55); slotViews[row] = list; break;
            case 3: list = screen.buildLayout(56); slotViews[row] = list; break;
            default: break;
        }
        return list;
    }

    /**
     * Draws nothing until loadSlotView has created the view for that row, as onReady does for the
     * list states.
     */
    private void updateSlotView(int row) {
        if (isSlotLoaded(row)) slotViews[row].draw();
    }

    // --- Back button: localized text (戻る/Back) ---
    private void drawBackButton(int offsetX) {
        // The same savedN test is used for every visible string on this screen: 0 selects the
        // Japanese text, and any other value selects English.
        if (savedN == 0) {
            drawTopButton(offsetX, "戻る");
        } else {
            drawTopButton(offsetX, "Back");
        }
    }

    private void loadButton(int idx) {
        // Called before a button is first laid out when isButtonLoaded is false (or isValid is
        // false for button 0), so the sprite exists before layout and applyScale use it.
        screen.ensureAndReset(buttons, idx);
    }

    private boolean isPressed(int idx) {
        // onReady treats a true result as a tap on button idx. The indices checked are 0 (back), 3
        // to 6 (hub entries), 7 and 8 (detail arrows), and 9 and 10.
        return screen.canUseItem(buttons, idx);
    }

    private boolean isHeld(int idx) {
        // The detail page polls this every frame for buttons 9 and 10, so iconIndex follows the
        // hold and falls back to -1 once neither button is held.
        return screen.isEmptyArea(buttons, idx);
    }

    private int getSelectedId() {
        // Always reads slot 0, the class soul list. Its value slot 0 holds the class id written by
        // populateClassSoulList, and the detail page uses that id to index screen.enemies2.
        SelectableListMenu view = loadSlotView(0);
        return view == null ? -1 : view.getSelectedValue();
    }

    private boolean isButtonVisible(int idx) {
        return screen.isIdle(buttons, idx);
    }

    private boolean isButtonLoaded(int idx) {
        return screen.hasFlagC(buttons, idx);
    }

    public final void populateClassSoulList(SelectableListMenu menu) {
        // Centers a 710-wide block and moves it 32 to the right. For example, with designWidth
        // 960: (960 - 710) / 2 + 32 = 157.
        int xPos = (view.designWidth - 710) / 2 + 32;

        int count = 0;
        // Keeps class ids whose record is ready and whose bit value is not set. Column 5 of
        // orderTable gets hpBase as the sort key, and column 1 gets the id.
        for (int classId = 0; classId < 510; classId++) {
            if (!screen.isRecordReady(classId)) continue;
            if (screen.hasBitValue(classId)) continue;
            screen.orderTable[count][5] = screen.enemies2[classId].hpBase;
            screen.orderTable[count][1] = classId;
            count++;
        }
        // Only the first count rows of orderTable are filled, so only those rows are sorted.
        screen.sortByKey(count);

        // Build filtered id array in sorted order (use id field from sorted table)
        int[] ids = new int[count];
        int idx = 0;
        // Repeats the same filter, so idx runs from 0 to count - 1. Column 0 of row idx is read as
        // the index of the row that sorts to position idx, and that row's column 1 supplies the
        // id. For example, if orderTable[0][0] is 4, ids[0] takes orderTable[4][1].
        for (int classId = 0; classId < 510; classId++) {
            if (!screen.isRecordReady(classId)) continue;
            if (screen.hasBitValue(classId)) continue;
            ids[idx] = screen.orderTable[screen.orderTable[idx][0]][1];
            idx++;
        }

        int count2 = ids.length;

        int cols = 3;
        // The menu is sized to the filtered count, then given its grid, cell size (80 by 80), gap
        // (30) and layout mode before any items are added.
        menu.initialize(count2, cols);
        menu.setGrid(3, 6);
        menu.setMenuType(52);
        menu.setOrigin(xPos, 160);
        menu.setCellSize(80, 80);
        menu.setGap(30, 30);
        menu.flingLimit = 80;
        menu.setLayoutMode(PagedGrid.LAYOUT_INDICATOR_LIST);

        for (int i = 0; i < count2; i++) {
            int cid = ids[i];

            // Each item has no label. Value 0 holds the class id, which getSelectedValue returns
            // later; values 1 and 2 are set to -1.
            int ri = menu.addItem(null);
            menu.setValue(ri, 0, cid);
            menu.setValue(ri, 1, -1);
            menu.setValue(ri, 2, -1);
        }

        menu.setSelectedIndex(0);
    }

    /**
     * buttons refers to screen.animFrames rather than a copy of it, so layout and load calls here
     * act on the screen's shared sprites. slotViews starts empty on each start, so lists are
     * rebuilt on first use.
     */
    @Override
    public final void onStart(boolean resumed) {
        setState(0);
        buttons = screen.animFrames;
        screen.updateSlot(buttons, 11);  // hub buttons
        slotViews = new SelectableListMenu[4];
    }

    public final void populateEnemyList(SelectableListMenu menu) {
        int count = 0;
        for (int enemyId = 0; enemyId < 500; enemyId++) {
            // hasEntry skips rows whose enemyNames name is null or "" and rows whose slot is not
            // enabled.
            if (!hasEntry(enemyId)) continue;
            // Column 5 is the sort key (enemyParams[enemyId][1]). Column 1 is the id, which the
            // second loop reads back after sortByKey.
            screen.orderTable[count][5] = screen.enemyParams[enemyId][1];
            screen.orderTable[count][1] = enemyId;
            count++;
        }
        screen.sortByKey(count);

        // Build filtered id array in sorted order (use id field from sorted table)
        int[] ids = new int[count];
        int idx = 0;
        for (int enemyId = 0; enemyId < 500; enemyId++) {
            if (!hasEntry(enemyId)) continue;
            ids[idx] = screen.orderTable[screen.orderTable[idx][0]][1];
            idx++;
        }

        int n = ids.length;
        int pw = 400;
        // Centers two 400-wide cells with a 20 gap, 820 in total. For example, with designWidth
        // 960: (960 - 820) / 2 = 70.
        int left = (view.designWidth - pw * 2 - 20) / 2;
        int cols = 1;
        menu.initialize(n, cols);
        menu.setGrid(5, 2);
        menu.setMenuType(53);
        menu.setOrigin(left, 90);
        menu.setCellSize(pw, 82);
        menu.setGap(20, 5);
        menu.flingLimit = 80;
        menu.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);

        for (int i = 0; i < n; i++) {
            int eid = ids[i];

            // Items get an empty label, and only the enemy id is stored, in value 0.
            int ri = menu.addItem("");
            menu.setValue(ri, 0, eid);
        }

        menu.setSelectedIndex(0);
    }

    public final void populateEquipmentList(SelectableListMenu menu) {
        // Table panel for the equipment list selection
        int count = 0;
        // checkSellable is tested before the entry's nameLabel is read. Entries whose name is the
        // dashed separator string are left out of the list.
        for (int itemId = 0; itemId < 1500; itemId++) {
            if (!screen.checkSellable(itemId)) continue;
            if (screen.items[itemId].nameLabel.equals("-----------------")) continue;
            screen.orderTable[count][5] = screen.items[itemId].maxHp;
            screen.orderTable[count][4] = screen.items[itemId].maxMp;
            screen.orderTable[count][1] = itemId;
            count++;
        }

        // This list is sorted with showItem, not sortByKey, and both column 5 (maxHp, the group)
        // and column 4 (maxMp, the key) are filled before the call.
        screen.showItem(count);

        // Build filtered id array in sorted order (use id field from sorted table)
        int[] ids = new int[count];
        int idx = 0;
        for (int itemId = 0; itemId < 1500; itemId++) {
            if (!screen.checkSellable(itemId)) continue;
            if (screen.items[itemId].nameLabel.equals("-----------------")) continue;
            ids[idx] = screen.orderTable[screen.orderTable[idx][0]][1];
            idx++;
        }

        int count2 = ids.length;

        // Centers the single 800-wide column. For example, with designWidth 960 the left edge is
        // 80.
        int left = (view.designWidth - 800) / 2;
        // The row height comes from screen.getItemHeight(3) rather than a fixed number, so cell
        // height follows that value.
        int rh = screen.getItemHeight(3);
        int cols = 1;
        menu.initialize(count2, cols);
        menu.setGrid(5, 1);
        menu.setMenuType(54);
        menu.setOrigin(left, 90);
        menu.setCellSize(800, rh);
        menu.setGap(0, 6);
        menu.flingLimit = 80;
        menu.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);

        for (int i = 0; i < count2; i++) {
            int iid = ids[i];

            int ri = menu.addItem("");
            menu.setValue(ri, 0, iid);
        }

        menu.setSelectedIndex(0);
    }

    public final void populateMaterialList(SelectableListMenu menu) {
        // Table panel for the material list selection
        int count = 0;
        for (int itemId = 0; itemId < 1500; itemId++) {
            // Only items that pass checkEquipType3 are listed. They get the same group and key
            // columns as the equipment list, so showItem orders both lists the same way.
            if (!screen.checkEquipType3(itemId)) continue;
            screen.orderTable[count][5] = screen.items[itemId].maxHp;
            screen.orderTable[count][4] = screen.items[itemId].maxMp;
            screen.orderTable[count][1] = itemId;
            count++;
        }

        screen.showItem(count);

        // Build filtered id array in sorted order (use id field from sorted table)
        int[] ids = new int[count];
        int idx = 0;
        for (int itemId = 0; itemId < 1500; itemId++) {
            if (!screen.checkEquipType3(itemId)) continue;
            ids[idx] = screen.orderTable[screen.orderTable[idx][0]][1];
            idx++;
        }

        int count2 = ids.length;

        int left = (view.designWidth - 800) / 2;
        int rh = screen.getItemHeight(3);
        int cols = 1;
        menu.initialize(count2, cols);
        menu.setGrid(5, 1);
        menu.setMenuType(55);
        menu.setOrigin(left, 90);
        menu.setCellSize(800, rh);
        menu.setGap(0, 6);
        menu.flingLimit = 80;
        menu.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);

        for (int i = 0; i < count2; i++) {
            int iid = ids[i];

            int ri = menu.addItem("");
            menu.setValue(ri, 0, iid);
        }

        menu.setSelectedIndex(0);
    }

    @Override
    public final int onExit() {
        return -2;
    }

    @Override
    public final void onCleanup() {
        // Releases all four cached list views and sets the array to null. A later loadSlotView
        // then depends on onStart running again.
        GameScreen.releaseAll(slotViews, 4);
        slotViews = null;
        GameScreen.clearPending(this.screen);
        GameScreen.refreshView(screen);
    }

    /**
     * 1 means a back request was seen this frame. onReady recomputes it at the start of every
     * call.
     */
    private int backPressed;

    @Override
    public final void onReady() {
        // Back is also triggered when the HUD value is not positive while the engine is ready.
        if (screen.hud.countActiveEvents() <= 0 && screen.isBackPressed()) {
            // The device back key counts only while countActiveEvents() is 0 or less. On any other
            // frame backPressed is set to 0, so a request never carries over to the next frame.
            backPressed = 1;
            screen.playSe(1);
        } else {
            backPressed = 0;
        }

        // The list states and the detail state all test button 0 before anything else. They return
        // as soon as back is requested, so list input is not processed on that frame.
        switch (currentState) {
            case 0:
                // Hub menu
                if (isPressed(0)) {
                    backPressed = 1;
                    screen.playSe(1);
                }
                if (backPressed == 1) {
                    // Back from the hub leaves the museum through setMapIndex(0) and returns at
                    // once, so buttons 3 to 6 are not checked on that frame.
                    screen.setMapIndex(0);
                    return;
                }
                if (isPressed(3)) {
                    // class soul list
                    this.nextState = 100;
                    // Buttons 3 to 6 are tested in that order, and only the first one pressed
                    // changes nextState.
                    screen.playSe(1);
                } else if (isPressed(4)) {
                    // enemy list
                    GameScreen.clearPending(this.screen);
                    // Entering the enemy list clears pending work and refreshes the view before
                    // state 200 is requested. Leaving it from state 201 does the same pair of
                    // calls.
                    GameScreen.refreshView(screen);
                    this.nextState = 200;
                    screen.playSe(1);
                } else if (isPressed(5)) {
                    // equipment list
                    this.nextState = 300;
                    screen.playSe(1);
                } else if (isPressed(6)) {
                    // material list
                    this.nextState = 400;
                    screen.playSe(1);
                }
                break;
            case 100:
                // class soul list
                if (isPressed(0)) {
                    backPressed = 1;
                    screen.playSe(1);
                }
                if (backPressed == 1) {
                    this.nextState = 0;
                    return;
                }

                SelectableListMenu soulList = loadSlotView(0);
                // The scroll is updated before the touch test, so the touch is resolved against
                // the scrolled positions.
                soulList.updateScroll(input);
                int pressedRow = soulList.findTouchedItem(input);
                if (pressedRow >= 0) {
                    // pressedRow only signals that a row was touched. It is then overwritten with
                    // the class id from value slot 0, which resetSlot receives before state 500
                    // starts.
                    pressedRow = soulList.getSelectedValue();
                    screen.resetSlot(pressedRow);
                    this.nextState = 500;
                }
                break;
            case 200:
                // Enemy list
                GameScreen.clearPending(this.screen);
                // State 200 switches to 201 at once and, with no break, runs 201's input handling
                // in the same frame.
                this.setState(201);
            case 201:
                if (isPressed(0)) {
                    backPressed = 1;
                    screen.playSe(1);
                }
                if (backPressed == 1) {
                    GameScreen.clearPending(this.screen);
                    GameScreen.refreshView(screen);
                    this.setState(0);
                    return;
                }

                SelectableListMenu enemyList = loadSlotView(1);
                enemyList.updateScroll(input);
                enemyList.findTouchedItem(input);
                break;
            case 300:
                // Equipment list
                if (isPressed(0)) {
                    backPressed = 1;
                    screen.playSe(1);
                }
                if (backPressed == 1) {
                    this.nextState = 0;
                    return;
                }

                SelectableListMenu equipmentList = loadSlotView(2);
                equipmentList.updateScroll(input);
                equipmentList.findTouchedItem(input);
                break;
            case 400:
                // Material list
                if (isPressed(0)) {
                    backPressed = 1;
                    screen.playSe(1);
                }
                if (backPressed == 1) {
                    this.nextState = 0;
                    return;
                }

                SelectableListMenu materialList = loadSlotView(3);
                materialList.updateScroll(input);
                if (materialList.findTouchedItem(input) >= 0) {
                    materialList.getSelectedValue();
                }
                break;
            case 500:
                // class soul details
                if (isPressed(0)) {
                    backPressed = 1;
                    screen.playSe(1);
                }
                if (backPressed == 1) {
                    this.nextState = 100;
                    return;
                }

                int commandId;
                int targetId;
                SelectableListMenu detailList = loadSlotView(0);
                // The left arrow (button 7) works only when the buffer is not empty, and the right
                // arrow (button 8) only when the list is not at its end. These are the same
                // conditions under which onExitStep draws the arrows.
                if (!screen.isEmptyBuffer(detailList) && isPressed(7)) {
                    // Each arrow moves the selection in the detail list (slot 0), then passes the
                    // newly selected class id to resetSlot. This keeps the page in step with the
                    // list, so the counter drawn later shows the new position.
                    screen.setLoopFrame(detailList);
                    commandId = getSelectedId();
                    screen.resetSlot(commandId);
                    screen.playSe(0);
                } else if (!screen.isAtEnd(detailList) && isPressed(8)) {
                    screen.setRandomFrame(detailList);
                    commandId = getSelectedId();
                    screen.resetSlot(commandId);
                    screen.playSe(0);
                } else {
                    isPressed(9);
                    isPressed(10);
                    // Button 9 is checked before button 10, so while both are held, iconIndex
                    // takes resist rather than skillId.
                    if (isHeld(9)) {
                        targetId = getSelectedId();
                        // getSelectedId reads the same slot 0 view as this page, so the id indexes
                        // the enemies2 entry being shown.
                        iconIndex = screen.enemies2[targetId].resist;
                    } else if (isHeld(10)) {
                        targetId = getSelectedId();
                        iconIndex = screen.enemies2[targetId].skillId;
                    } else {
                        // iconIndex set to -1 hides the command button that onExitStep draws.
                        iconIndex = -1;
                    }
                }
                break;
            default:
                break;
        }
    }

    // --- Drawing dispatch ---

    @Override
    public final void onExitStep() {
        // Each case draws the state that onReady handled. States 200 and 201 share one drawing
        // branch.
        switch (currentState) {
            case 0:
                // Hub menu with 4 buttons
                int centerX0 = screen.computeX(1) - 130;
                // The title box starts 130 to the left of computeX(1) and is 260 wide, so it spans
                // 130 on each side of that x.
                if (savedN == 0) {
                    screen.drawLabel("博物館", 4, centerX0, 30, 260);
                } else {
                    screen.drawLabel("Museum", 4, centerX0, 30, 260);
                }
                // Puts the back button 230 in from the right edge. For example, with designWidth
                // 960 the value passed is 730.
                drawBackButton(view.designWidth - 200 - 30);
                int clickOffsetX0 = screen.computeX(1);
                // 235 is half of the 470 label width used by drawMenuItem, so each hub label is
                // centered on computeX(1).
                int labelOffsetX = clickOffsetX0 - 235;
                if (savedN == 0) {
                    // The hub rows are 92 apart, at y = 105, 197, 289 and 381.
                    drawMenuItem(3, "クラスソウルリスト", labelOffsetX, 105);
                    drawMenuItem(4, "敵リスト", labelOffsetX, 197);
                    drawMenuItem(5, "装備リスト", labelOffsetX, 289);
                    drawMenuItem(6, "素材リスト", labelOffsetX, 381);
                } else {
                    drawMenuItem(3, "Class Soul List", labelOffsetX, 105);
                    drawMenuItem(4, "Enemy List", labelOffsetX, 197);
                    drawMenuItem(5, "Equipment List", labelOffsetX, 289);
                    drawMenuItem(6, "Materials List", labelOffsetX, 381);
                }
                break;
            case 100:
                // class soul list
                int centerX100 = screen.computeX(1) - 130;
                if (savedN == 0) {
                    screen.drawLabel("クラスソウルリスト", 4, centerX100, 30, 260);
                } else {
                    screen.drawLabel("Class Soul List", 4, centerX100, 30, 260);
                }
                drawBackButton(view.designWidth - 200 - 30);
                updateSlotView(0);
                break;
            case 200:
            case 201:
                // Enemy list
                int centerX200 = screen.computeX(1) - 130;
                if (savedN == 0) {
                    screen.drawLabel("敵リスト", 4, centerX200, 30, 260);
                } else {
                    screen.drawLabel("Enemy List", 4, centerX200, 30, 260);
                }
                drawBackButton(view.designWidth - 200 - 30);
                updateSlotView(1);
                break;
            case 300:
                // Equipment list
                int centerX300 = screen.computeX(1) - 130;
                if (savedN == 0) {
                    screen.drawLabel("装備リスト", 4, centerX300, 30, 260);
                } else {
                    screen.drawLabel("Equipment List", 4, centerX300, 30, 260);
                }
                drawBackButton(view.designWidth - 200 - 30);
                updateSlotView(2);
                break;
            case 400:
                // Material list
                int centerX400 = screen.computeX(1) - 130;
                if (savedN == 0) {
                    screen.drawLabel("素材リスト", 4, centerX400, 30, 260);
                } else {
                    screen.drawLabel("Materials List", 4, centerX400, 30, 260);
                }
                drawBackButton(view.designWidth - 200 - 30);
                updateSlotView(3);
                break;
            case 500:
                // class soul details
                int centerX500 = screen.computeX(1) - 130;
                if (savedN == 0) {
                    screen.drawLabel("クラスソウル詳細", 4, centerX500, 30, 260);
                } else {
                    screen.drawLabel("Class Soul details", 4, centerX500, 30, 260);
                }
                drawBackButton(view.designWidth - 200 - 30);
                SelectableListMenu detailList = loadSlotView(0);
                // The detail page always shows the entry selected in the class soul list. Moving
                // that selection with the arrows changes every value drawn below.
                int soulId = detailList.getSelectedValue();
                EnemyTemplate enemy = screen.enemies2[soulId];

                // The left panel holds the name, rarity badge, optional image 83 (shown when
                // checkFlag9 is true for the soul) and the enemy sprite.
                screen.drawSpriteAt(80, 175, 225, 295);
                String text = enemy.name;
                int texture = screen.drawGauge(4, 80, 115, 225);
                screen.drawFrame20();
                // The name is drawn halfway down the height returned by drawGauge. For example, a
                // return of 40 puts the text at y = 135.
                view.drawText(text, 202.0f, 115 + texture / 2, 3);
                screen.drawRarityBadge(enemy, 90, 115 + texture / 2, 2);
                if (screen.checkFlag9(soulId)) {
                    BitmapBuffer texture1 = screen.getButtonImage(83);
                    view.drawTextureAt(texture1, 202.0f, 115 + texture / 2 - 30, 3);
                }
                screen.drawEnemy(4, enemy, 192, 365);
                // display class soul and item info
                screen.drawSpriteAt(330, 120, 540, 355);
                screen.drawFrame20();
                // Stat rows step 30 down from y = 160 to y = 370. Each label is drawn after
                // drawFrame20 and each value after drawFrame22, and drawPercent receives the same
                // y as its label.
                screen.drawTextShadow("ClassLv.", 350, 160, 8);
                screen.drawFrame22();
                // The class level is shown as "1/" followed by getExpForLevel(0).
                String text1 = "1/" + EnemyTemplate.getExpForLevel(0);
                screen.drawTextShadow(text1, 450, 160, 8);
                screen.drawFrame20();
                screen.drawTextShadow("HP", 350, 190, 8);
                screen.drawFrame22();
                screen.drawPercent(enemy.magicDefenseBase, 190);
                screen.drawFrame20();
                screen.drawTextShadow("SP", 350, 220, 8);
                screen.drawFrame22();
                screen.drawPercent(enemy.speedBase, 220);
                screen.drawFrame20();
                if (savedN == 0) {
                    screen.drawTextShadow("攻撃力", 350, 250, 8);
                } else {
                    screen.drawTextShadow("ATK", 350, 250, 8);
                }
                screen.drawFrame22();
                screen.drawPercent(enemy.luckBase, 250);
                screen.drawFrame20();
                if (savedN == 0) {
                    screen.drawTextShadow("防御力", 350, 280, 8);
                } else {
                    screen.drawTextShadow("DEF", 350, 280, 8);
                }
                screen.drawFrame22();
                screen.drawPercent(enemy.evasionBase, 280);
                screen.drawFrame20();
                if (savedN == 0) {
                    screen.drawTextShadow("魔力", 350, 310, 8);
                } else {
                    screen.drawTextShadow("MAG", 350, 310, 8);
                }
                screen.drawFrame22();
                screen.drawPercent(enemy.accuracyBase, 310);
                screen.drawFrame20();
                if (savedN == 0) {
                    screen.drawTextShadow("素早さ", 350, 340, 8);
                } else {
                    screen.drawTextShadow("SPD", 350, 340, 8);
                }
                screen.drawFrame22();
                screen.drawPercent(enemy.hpGrowth, 340);
                screen.drawFrame20();
                if (savedN == 0) {
                    screen.drawTextShadow("運", 350, 370, 8);
                } else {
                    screen.drawTextShadow("LUK", 350, 370, 8);
                }
                screen.drawFrame22();
                screen.drawPercent(enemy.mpGrowth, 370);
                screen.drawFrame20();
                if (savedN == 0) {
                    screen.drawTextShadow("武器タイプ", 550, 160, 8);
                } else {
                    screen.drawTextShadow("Weapon Type", 550, 160, 8);
                }
                BitmapBuffer texture2 = screen.getImage(enemy);
                view.drawTextureAt(texture2, 680.0f, 160.0f, 8);
                // The weapon name starts at the right edge of the icon drawn at x = 680, so a
                // wider icon pushes the name to the right.
                int weaponTextX = 680 + texture2.width;
                screen.drawFrame22();
                String itemName = screen.getItemName(enemy);
                screen.drawTextShadow(itemName, weaponTextX, 160, 8);
                screen.drawFrame20();
                if (savedN == 0) {
                    screen.drawTextShadow("クラスタイプ", 550, 190, 8);
                } else {
                    screen.drawTextShadow("Class Type", 550, 190, 8);
                }
                screen.drawFrame22();
                String text2 = screen.getClassName(enemy);
                screen.drawTextShadow(text2, 680, 190, 8);
                screen.drawFrame20();
                if (savedN == 0) {
                    screen.drawTextShadow("スキル", 550, 220, 8);
                } else {
                    screen.drawTextShadow("Skill", 550, 220, 8);
                }
                // Buttons 10 and 9 are handed to drawItemPanel here, which ties the skill panel to
                // the buttons that onReady polls with isHeld.
                screen.drawItemPanel(buttons, 10, 9, enemy, 630, 220);
                screen.drawFrame20();
                if (savedN == 0) {
                    screen.drawTextShadow("耐性", 550, 310, 8);
                } else {
                    screen.drawTextShadow("Resistance", 550, 310, 8);
                }
                BitmapBuffer icon = screen.loadIcon(0, 21);
                view.drawTextureAt(icon, 600.0f, 340.0f, 8);
                // The five resistance icons sit on a grid: x = 600, 690 and 780, with y = 340 and
                // 370. Each number starts 5 to the right of its icon.
                int resistX = 600 + icon.width + 5;
                screen.drawFrame20();
                // Each value is cast to int before being joined to the empty string, so any
                // fraction is truncated toward zero; for example, 12.9 shows as "12".
                String resistText = "" + (int) enemy.evasionGrowth;
                screen.drawTextShadow(resistText, resistX, 340, 8);
                BitmapBuffer icon2 = screen.loadIcon(0, 24);
                view.drawTextureAt(icon2, 600.0f, 370.0f, 8);
                int resistX2 = 600 + icon2.width + 5;
                screen.drawFrame20();
                String resistText2 = "" + (int) enemy.dropRate;
                screen.drawTextShadow(resistText2, resistX2, 370, 8);
                BitmapBuffer icon3 = screen.loadIcon(0, 22);
                view.drawTextureAt(icon3, 690.0f, 340.0f, 8);
                int resistX3 = 690 + icon3.width + 5;
                screen.drawFrame20();
                String resistText3 = "" + (int) enemy.rewardExp;
                screen.drawTextShadow(resistText3, resistX3, 340, 8);
                BitmapBuffer icon4 = screen.loadIcon(0, 25);
                view.drawTextureAt(icon4, 690.0f, 370.0f, 8);
                int resistX4 = 690 + icon4.width + 5;
                screen.drawFrame20();
                String resistText4 = "" + (int) enemy.dropItem;
                screen.drawTextShadow(resistText4, resistX4, 370, 8);
                BitmapBuffer icon5 = screen.loadIcon(0, 23);
                view.drawTextureAt(icon5, 780.0f, 340.0f, 8);
                int resistX5 = 780 + icon5.width + 5;
                screen.drawFrame20();
                String resistText5 = "" + (int) enemy.rewardGold;
                screen.drawTextShadow(resistText5, resistX5, 340, 8);
                // Page counter at bottom-right of scroll area
                SelectableListMenu pageList = loadSlotView(0);
                screen.drawFrame22();
                // Java evaluates this from left to right, so the index and 1 are added as numbers
                // before the text is joined. For example, index 0 of 12 items gives "1/12", not
                // "01/12".
                String pageText = pageList.getSelectedIndex() + 1 + "/" + pageList.getItemCount();
                screen.drawTextShadow(pageText, 870, 480, 4);
                // Scroll area frame - description text with word wrapping
                screen.drawSpriteAt(330, 375, 540, 100);
                screen.drawFrame20();
                // The description is wrapped inside the lower frame that starts at (330, 375) and
                // is 540 by 100.
                screen.drawTextWrapped(enemy.iconPath, 350, 387, 25, 0);
                // Shown only while onReady has set a non-negative value from a held button 9 or
                // 10.
                if (this.iconIndex >= 0) {
                    screen.battle.showCommandButton(screen, 188, 129, this.iconIndex);
                }

                // Left/right navigation arrows
                int arrowInset = screen.getRoundOffset(20);
                // The arrows use the same tests as the arrow input in onReady. The left arrow is
                // drawn only when the buffer is not empty, and the right arrow only when the list
                // is not at its end.
                int arrowY = screen.getColumnX(2) - 50;
                if (!screen.isEmptyBuffer(detailList)) {
                    int leftArrowX = arrowInset + 15;
                    BitmapBuffer texture3 = screen.getPartSpriteAt(0, 20);
                    if (!isButtonLoaded(7)) {
                        loadButton(7);
                    }
                    if (isButtonVisible(7)) {
                        int spriteLeft = leftArrowX - texture3.width / 2;
                        int spriteTop = arrowY - texture3.height / 2;
                        // The touch area is the texture grown by 100 in each dimension and moved
                        // 50 up and to the left, which leaves a 50 margin around the centred
                        // arrow. For example, a 40 by 40 texture centred at (55, 270) gets a 140
                        // by 140 area with its top-left corner at (-15, 200).
                        screen.showSpriteAt(buttons[7], texture3.width + 100, texture3.height + 100, spriteLeft - 50, spriteTop - 50);
                    }
                    buttons[7].applyScale(view);
                    view.drawTextureAt(texture3, leftArrowX, arrowY, 3);
                    view.setColorRgb(1.0f, 1.0f, 1.0f);
                }
                if (!screen.isAtEnd(detailList)) {
                    // Mirrors the left arrow: the inset is measured from the right edge, so both
                    // arrows sit the same distance from their sides.
                    int rightArrowX = view.designWidth - arrowInset - 15;
                    BitmapBuffer texture4 = screen.getPartSpriteAt(0, 20);
                    if (!isButtonLoaded(8)) {
                        loadButton(8);
                    }
                    if (isButtonVisible(8)) {
                        int spriteLeft = rightArrowX - texture4.width / 2;
                        int spriteTop = arrowY - texture4.height / 2;
                        screen.showSpriteAt(buttons[8], texture4.width + 100, texture4.height + 100, spriteLeft - 50, spriteTop - 50);
                    }
                    buttons[8].applyScale(view);
                    view.drawTextureAt(texture4, rightArrowX, arrowY, 67);
                    view.setColorRgb(1.0f, 1.0f, 1.0f);
                }
                break;
        }
    }

    @Override
    public final void onEnterStep() {
        // The clamped result replaces scrollOffset, so each call starts from the value the
        // previous call left.
        scrollOffset = MathUtils.clampOffsetNegated(scrollOffset, 180, 35);
    }

}
