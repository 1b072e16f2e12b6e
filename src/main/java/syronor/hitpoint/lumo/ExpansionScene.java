/*
 * Runs an expansion screen that lists eligible records, shows a before/after comparison for the
 * one the player picks, and then shows a completion panel. onReady handles input for the current
 * state: 0 is the list, 10 is the detail view, 20 and 21 are transitions, and 30 is completion.
 * onExitStep draws the view for the same state. Selecting an entry in state 0, or continuing from
 * state 30 for category 9, fills selectedIndex, targetRecord, sourceRecord and itemIndex, which
 * the state 10 and 30 drawing reads. onStart must run first because it assigns sprites and menus,
 * which every other method uses.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.MathUtils;

public final class ExpansionScene extends ScreenState {
    /**
     * Index into screen.encounters of the chosen entry, taken from the menu's selected value
     * rather than from a position in itemIndices.
     */
    public int selectedIndex;
    public int itemIndex;
    /**
     * Record drawn on the left of the comparison; it comes from screen.getSlotItem and falls back
     * to targetRecord when that returns null.
     */
    public CharacterRecord sourceRecord;
    public CharacterRecord targetRecord;
    /**
     * Set to 1 when a close or back action fires this frame, otherwise 0; onReady recomputes it at
     * the start of every call, so it never carries over between frames.
     */
    private int pressed;
    /**
     * Alpha of the dark overlay that drawFade paints; the overlay is drawn only while this is
     * positive, and onReady moves it each frame depending on whether the state is 0.
     */
    private int fadeLevel = 0;
    /**
     * One-element cache of the list menu; a null element makes layoutMenu build a fresh menu on
     * its next call.
     */
    private SelectableListMenu[] menus;
    /**
     * The screen's shared animFrames array; this class uses slots 0 to 5 as buttons: list back,
     * detail back, expand, completion back, character panel and footer.
     */
    private ActorSprite[] sprites;
    /**
     * Encounter indices that passed the filter in rebuildItemIndices; drawBase uses its length to
     * decide whether to show the "nothing to expand" message.
     */
    public int[] itemIndices;

    /**
     * Categories 0, 1 and 2 each have three frames: subCategory 5 gives the highest, 3 or 4 the
     * middle one, and any other value the lowest. For example, category 2 with subCategory 4
     * returns 13; any other category returns -1.
     */
    public static int iconFrameFor(int categoryIndex, int subCategory) {
        switch (categoryIndex) {
            case 0:
                switch (subCategory) {
                    case 5:
                        return 6;
                    case 4:
                    case 3:
                        return 5;
                    default:
                        return 4;
                }
            case 1:
                switch (subCategory) {
                    case 5:
                        return 2;
                    case 4:
                    case 3:
                        return 1;
                    default:
                        return 0;
                }
            case 2:
                switch (subCategory) {
                    case 5:
                        return 14;
                    case 4:
                    case 3:
                        return 13;
                    default:
                        return 12;
                }
            default:
                return -1;
        }
    }

    /**
     * Picks from screen.iconImages at the position chosen by textIndexFor. For example, category
     * 10 with any value reads slot 62, which is how drawStorageCompare gets its icons.
     */
    public static BitmapBuffer imageFor(GameScreen s, int upgradeCategory,
                                        int value) {
        return s.iconImages[textIndexFor(upgradeCategory, value)];
    }

    /**
     * savedN selects the language: 0 gives the Japanese label and any other value gives the
     * English one; the same check picks every text in this class.
     */
    private void drawBackButton(int index, int x, int y, int width) {
        if (savedN == 0) {
            drawLabeledButton(index, x, y, width, "戻る");
        } else {
            drawLabeledButton(index, x, y, width, "Back");
        }
    }

    private void showSpriteSet(int index, int frame, int height, int x, int y) {
        GameScreen.showSpriteFromArray(sprites, index, frame, height, x, y);
    }

    /**
     * Resets the slot's counter before drawing, so each call starts the button from its reset
     * state, and then draws in mode 0.
     */
    private void drawLabeledButton(int index, int x, int y, int width,
                                   String label) {
        resetSlot(index);
        drawButtonBody(index, x, y, width, label, 0);
    }

    /**
     * Creates the slot when it is not valid, and calls showSpriteSet only while the slot is idle.
     * Note that width is passed as the frame argument and 64 as the height; the label is then
     * drawn onto that slot's sprite with the given mode.
     */
    private void drawButtonBody(int index, int x, int y, int width,
                                String label, int mode) {
        if (!isSlotValid(index)) {
            ensureSlot(index);
        }
        if (isSlotIdle(index)) {
            showSpriteSet(index, width, 64, x, y);
        }
        screen.drawPanelText(sprites[index], label, mode);
    }

    /**
     * The footer button always uses slot 5 at y 381 with width 150 and mode 2, unlike
     * drawLabeledButton, which resets the counter first.
     */
    private void drawFooterButton(int x, String label) {
        drawButtonBody(5, x, 381, 150, label, 2);
    }

    private void drawValueText(CharacterRecord record, int x, int y) {
        int value = GameScreen.itemValue(record);
        screen.drawLevelText(value, x, y, 3);
    }

    /**
     * Draws a material row only when slotItems[slot] is 0; any other value draws nothing. A
     * negative base index from toBaseIndex means no item, so stock is 0, the name is empty and
     * button image 0 stands in for the icon. The text reads stock/required and turns grey when
     * stock is short; for example, stock 2 with slotCounts 5 shows a grey "2/5", while 5/5 is
     * drawn with a shadow.
     */
    private void drawSlotStatus(CharacterRecord record, int slot, int x, int y) {
        int slotItem = record.slotItems[slot];
        switch (slotItem) {
            case 0:
                int slotLevel = record.slotLevels[slot];
                int itemIndex = GameScreen.toBaseIndex(slotLevel);
                byte stockValue = itemIndex < 0 ? 0 : screen.itemStock[itemIndex];
                int maxStock = record.slotCounts[slot];
                String itemName = itemIndex < 0 ? "" : screen.items[itemIndex].nameLabel;
                screen.drawFrame22();
                BitmapBuffer icon = itemIndex < 0 ? screen.getButtonImage(0) : screen.getItemIcon(itemIndex);
                view.drawTextureAt(icon, x + 20, y, 3);
                String countText = (int) stockValue + "/" + maxStock;
                if (stockValue < maxStock) {
                    view.setRgbKeepAlpha(128, 128, 128);
                    view.drawText(itemName, x + 20 + 20, y, 2);
                    view.drawText(countText, x + 245 - 15, y, 6);
                } else {
                    screen.drawTextShadow(itemName, x + 20 + 20, y, 2);
                    screen.drawTextShadow(countText, x + 245 - 15, y, 6);
                }
        }
    }

    /**
     * Uses the same three-tier split for categories 0 to 2 as iconFrameFor, but returns text or
     * image indices. Categories 5 to 10 each map to one fixed index, and any unlisted category
     * falls back to 55, the same value as category 5.
     */
    public static int textIndexFor(int category, int subCategory) {
        switch (category) {
            case 0:
                switch (subCategory) {
                    case 5:
                        return 54;
                    case 4:
                    case 3:
                        return 53;
                    default:
                        return 52;
                }
            case 1:
                switch (subCategory) {
                    case 5:
                        return 51;
                    case 4:
                    case 3:
                        return 50;
                    default:
                        return 49;
                }
            case 2:
                switch (subCategory) {
                    case 5:
                        return 61;
                    case 4:
                    case 3:
                        return 60;
                    default:
                        return 59;
                }
            case 5:
                return 55;
            case 6:
                return 56;
            case 7:
                return 57;
            case 8:
                return 58;
            case 10:
                return 62;
            case 9:
                return 63;
            default:
                return 55;
        }
    }

    private void ensureSlot(int index) {
        GameScreen.ensureAndReset(sprites, index);
    }

    /**
     * In onReady a true result is treated as "this button was activated this frame".
     */
    private boolean canUseSlot(int index) {
        return screen.canUseItem(sprites, index);
    }

    private boolean isSlotIdle(int index) {
        return GameScreen.isIdle(sprites, index);
    }

    private void resetSlot(int index) {
        GameScreen.resetCounter(sprites, index);
    }

    private boolean isSlotValid(int index) {
        return GameScreen.isValid(sprites, index);
    }

    /**
     * Subtracting 130 from computeX(1) centres the 260-wide title on that x, and the back button's
     * right edge sits 30 from the design width. The empty-list dialog is drawn over the menu when
     * itemIndices is empty.
     */
    private void drawBase() {
        int x = screen.computeX(1) - 130;
        int y = 30;
        if (savedN == 0) {
            screen.drawLabel("発展", 4, x, y, 260);
        } else {
            screen.drawLabel("Expand", 4, x, y, 260);
        }
        drawBackButton(0, view.designWidth - 200 - 30, 15, 200);
        layoutMenu().draw();
        if (itemIndices.length <= 0) {
            if (savedN == 0) {
                screen.drawDialog("発展できる建物がありません", 30);
            } else {
                screen.drawDialog("No buildings to expand", 30);
            }
        }
    }

    /**
     * Builds the menu lazily and caches it in menus[0], so every caller in the same frame gets the
     * same instance. The releaseLayout call before building is a no-op here because the slot is
     * already null.
     */
    private SelectableListMenu layoutMenu() {
        if (menus[0] != null) {
            return menus[0];
        }
        releaseLayout();
        SelectableListMenu menu = screen.buildLayout(45);
        menus[0] = menu;
        return menu;
    }

    /**
     * Clears the menu's data and empties the cache; rebuildItemIndices depends on this so that the
     * next layoutMenu call builds a menu matching the new list.
     */
    private void releaseLayout() {
        if (menus[0] != null) {
            menus[0].clearData();
            menus[0] = null;
        }
    }

    /**
     * Whether or not the overlay was drawn, the colour is reset to opaque black afterwards so
     * later drawing does not inherit the overlay alpha.
     */
    private void drawFade() {
        if (fadeLevel > 0) {
            view.setColor(0, 0, 10, fadeLevel);
            view.beginDraw();
        }
        view.setColor(0, 0, 0, 255);
    }

    /**
     * Returns null for a null record; otherwise resolves the icon from the record's category and
     * its current value.
     */
    public final BitmapBuffer itemImage(CharacterRecord record) {
        if (record == null) {
            return null;
        }
        return imageFor(screen, GameScreen.getCategoryIndex(record), GameScreen.itemValue(record));
    }

    /**
     * Draws two storage icons (category 10) at 60 px either side of cx + 345 and dims each to 0.2
     * grey when its level is 0 or less. It then draws an arrow, both levels, the first enabled
     * mission's description up to the first "※", and a capacity line. nextEnabled must not be
     * null, or the split throws. The capacity line assumes growth has already happened; for
     * example, capacity 12 gives "(9 Souls → 12 Souls)".
     */
    public final void drawStorageCompare(GameScreen gs, int cx, int levelA,
                                         int levelB) {
        String msg = "drawGStorage:" + levelA + ", " + levelB;
        GameScreen.traceStorage();
        int y = 240;
        GlCanvas g = gs.painter;
        int centerX = cx + 345;
        CharacterRecord nextEnabled = gs.findFirstEnabledMission();
        BitmapBuffer imgA = imageFor(gs, 10, levelA);
        int xA = centerX - 60;
        if (imgA != null) {
            if (levelA <= 0) {
                g.saveColor();
                g.setColorRgb(0.2F, 0.2F, 0.2F);
            }
            g.drawTextureAt(imgA, xA, y, 3);
            if (levelA <= 0) {
                g.restoreColor();
            }
        }
        BitmapBuffer imgB = imageFor(gs, 10, levelB);
        int xB = centerX + 60;
        if (imgB != null) {
            if (levelB <= 0) {
                g.saveColor();
                g.setColorRgb(0.2F, 0.2F, 0.2F);
            }
            g.drawTextureAt(imgB, xB, y, 3);
            if (levelB <= 0) {
                g.restoreColor();
            }
        }
        gs.adjustLayoutOffset();
        String arrow = "→";
        gs.drawTextShadow(arrow, centerX, y, 3);
        gs.drawFrame20();
        gs.drawLevelText(levelA, centerX - 60, y + 50, 3);
        gs.drawLevelText(levelB, centerX + 60, y + 50, 3);
        g.setRgbKeepAlpha(255, 255, 0);
        gs.adjustLayoutOffset();
        String desc = nextEnabled.description.split("※")[0];
        g.drawText(desc, centerX, y + 90, 3);
        String bodyCount;
        if (savedN == 0) {
            bodyCount = "(" + (gs.getSlotCapacity() - 3) + "体 → " + gs.getSlotCapacity() + "体)";
        } else {
            bodyCount = "(" + (gs.getSlotCapacity() - 3) + " Souls → " + gs.getSlotCapacity() + " Souls)";
        }
        g.drawText(bodyCount, centerX, y + 120, 3);
    }

    /**
     * Resets to the list state, shares the screen's animation array, allocates the one-slot menu
     * cache and builds the eligible list before the first frame.
     */
    @Override
    public final void onStart(boolean flag) {
        setState(0);
        sprites = screen.animFrames;
        GameScreen.updateSlot(sprites, 6);
        menus = new SelectableListMenu[1];
        rebuildItemIndices();
    }

    @Override
    public final int onExit() {
        return -2;
    }

    /**
     * After this, menus is null, so any later layoutMenu call would throw; the scene must not draw
     * or update again until onStart runs.
     */
    @Override
    public final void onCleanup() {
        GameScreen.releaseIfPresent(menus, 0);
        menus = null;
    }

    @Override
    public final void onReady() {
        int shown = 0;
        // Pressed is reset every frame; it is set only when no event is running and the back key is
        // pressed, or by the per-state buttons below.
        if (screen.hud.countActiveEvents() <= 0 && screen.hasPendingEvent()) {
            pressed = 1;
            screen.playSe(1);
        } else {
            pressed = 0;
        }
        // shown is 0 only in the list state; every other state, including the transitions, moves
        // fadeLevel the other way, so the list is dimmed behind the detail and completion panels.
        switch (currentState) {
            default:
                shown = 1;
                break;
            case 0:
                shown = 0;
                break;
        }
        if (shown != 0) {
            fadeLevel = MathUtils.clampOffset(fadeLevel, 0, 180, 35);
        } else {
            fadeLevel = MathUtils.clampOffsetNegated(fadeLevel, 180, 35);
        }
        // In the list state, the back button (slot 0) or the back key leaves to map 0 and returns
        // before the menu sees the input. A touched item is ignored when its slot index is 10.
        // Otherwise the chosen record becomes the target, and the source falls back to the same
        // record when there is no slot item.
        switch (currentState) {
            case 0:
                if (canUseSlot(0)) {
                    pressed = 1;
                    screen.playSe(1);
                }
                if (pressed == 1) {
                    screen.setMapIndex(0);
                    return;
                }
                SelectableListMenu menu = layoutMenu();
                menu.updateScroll(input);
                if (menu.findTouchedItem(input) >= 0) {
                    int sel = layoutMenu().getSelectedValue();
                    if (screen.getSlotIndex(sel) != 10) {
                        selectedIndex = sel;
                        targetRecord = screen.encounters[selectedIndex];
                        itemIndex = screen.findSlotIndex(selectedIndex);
                        sourceRecord = screen.getSlotItem(selectedIndex);
                        if (sourceRecord == null) {
                            sourceRecord = targetRecord;
                            itemIndex = selectedIndex;
                        }
                        nextState = 10;
                    }
                }
                break;
            // The back button (slot 1) or initEgl returns to the list. The expand button (slot 2)
            // is switched active or inactive each frame from canActivate. Activating it records an
            // analytics event for slot index 9 only, then enters state 20.
            case 10:
                if (canUseSlot(1)) {
                    pressed = 1;
                    screen.playSe(1);
                }
                if (screen.initEgl()) {
                    pressed = 1;
                    screen.playSe(1);
                }
                if (pressed == 1) {
                    nextState = 0;
                    return;
                }
                int selectedIdx = selectedIndex;
                GameScreen.drawFrame(sprites, 2);
                if (screen.canActivate(selectedIdx)) {
                    GameScreen.setActive(sprites, 2);
                } else {
                    GameScreen.setInactive(sprites, 2);
                }
                if (canUseSlot(2)) {
                    screen.isAvailable2(selectedIdx);
                    if (screen.getSlotIndex(selectedIdx) == 9) {
                        screen.activity.application.tracker.sendEvent("lumo_trend", "crystal", "count_stock", 1L);
                    }
                    setState(20);
                    screen.playSe(1);
                }
                break;
            // State 20 has no break, so in a single call it plays the track, passes through 21 and
            // lands in 30. State 21 on its own also goes straight to 30.
            case 20:
                screen.playTrack(1);
                setState(21);
            case 21:
                setState(30);
                return;
            // Slots 3 and 4 and the back key all return to the list. The selected position is read
            // before rebuildItemIndices because the rebuild discards the menu; shuffleInto then
            // restores that position in the freshly built menu.
            case 30:
                if (canUseSlot(3)) {
                    pressed = 1;
                    screen.playSe(1);
                }
                if (screen.initEgl()) {
                    pressed = 1;
                    screen.playSe(1);
                }
                if (canUseSlot(4)) {
                    pressed = 1;
                    screen.playSe(1);
                }
                if (pressed == 1) {
                    int reference = layoutMenu().getSelectedIndex();
                    rebuildItemIndices();
                    GameScreen.shuffleInto(layoutMenu(), reference);
                    nextState = 0;
                    screen.playSe(1);
                } else if (canUseSlot(5)) {
                    int category = GameScreen.getCategoryIndex(targetRecord);
                    if (category == 9) {
                        int reference2 = layoutMenu().getSelectedIndex();
                        rebuildItemIndices();
                        GameScreen.shuffleInto(layoutMenu(), reference2);
                        int sel2 = layoutMenu().getSelectedValue();
                        if (screen.getSlotIndex(sel2) != 9) {
                            nextState = 0;
                        } else {
                            selectedIndex = sel2;
                            targetRecord = screen.encounters[selectedIndex];
                            itemIndex = screen.findSlotIndex(selectedIndex);
                            sourceRecord = screen.getSlotItem(selectedIndex);
                            if (sourceRecord == null) {
                                sourceRecord = targetRecord;
                                itemIndex = selectedIndex;
                            }
                            setState(10);
                        }
                    } else {
                        screen.setMapIndex(0);
                    }
                    screen.playSe(1);
                }
                break;
        }
    }

    /**
     * Every state draws the list base and fade first; states 10 and 30 then draw their panel on
     * top of the dimmed list.
     */
    @Override
    public final void onExitStep() {
        switch (currentState) {
            case 0:
                drawBase();
                drawFade();
                break;
            case 20:
            case 21:
                drawBase();
                drawFade();
                break;
            case 10:
                drawBase();
                drawFade();
                CharacterRecord selected = targetRecord;
                int lx = screen.computeX(1) - 130;
                int iconW = 4;
                int iconOrX = 30;
                int iconOrY = 260;
                screen.drawLabel(selected.title, iconW, lx, iconOrX, iconOrY);
                drawBackButton(1, view.designWidth - 200 - 30, 15, 200);
                CharacterRecord src = sourceRecord;
                CharacterRecord dst = targetRecord;
                // The 550-wide panel starts 275 left of computeX(1), so cx is the panel centre;
                // source and target icons sit 60 px either side of it at y 135.
                int centerX = screen.computeX(1) + 0 - 275;
                screen.drawSpriteAt(centerX, 85, 550, 450);
                screen.setViewport(centerX, 85, 550, 450);
                int cx = centerX + 275;
                int leftX = cx - 60;
                BitmapBuffer sourceImage = itemImage(src);
                if (sourceImage != null) {
                    // The source icon is dimmed when its value is 0 or less; the target below is
                    // dimmed only when its value equals 0.
                    if (GameScreen.itemValue(src) <= 0) {
                        view.saveColor();
                        view.setColorRgb(0.2F, 0.2F, 0.2F);
                    }
                    GlCanvas canvas = view;
                    canvas.drawTextureAt(sourceImage, leftX, 135, 3);
                    if (GameScreen.itemValue(src) <= 0) {
                        view.restoreColor();
                    }
                }
                int rightX = cx + 60;
                BitmapBuffer targetImage = itemImage(dst);
                if (targetImage != null) {
                    if (GameScreen.itemValue(dst) == 0) {
                        view.saveColor();
                        view.setColorRgb(0.2F, 0.2F, 0.2F);
                    }
                    GlCanvas canvas = view;
                    canvas.drawTextureAt(targetImage, rightX, 135, 3);
                    if (GameScreen.itemValue(dst) == 0) {
                        view.restoreColor();
                    }
                }
                screen.adjustLayoutOffset();
                String arrow = "→";
                screen.drawTextShadow(arrow, cx, 135, 3);
                screen.drawFrame20();
                drawValueText(src, cx - 60, 185);
                drawValueText(dst, cx + 60, 185);
                view.setRgbKeepAlpha(255, 255, 0);
                screen.drawFrame20();
                if (savedN == 0) {
                    GlCanvas canvas3 = view;
                    canvas3.drawText("発展効果", cx, 215.0F, 3);
                } else {
                    GlCanvas canvas3 = view;
                    canvas3.drawText("Expansion effects", cx, 215.0F, 3);
                }
                int ty = 245;
                screen.drawFrame22();
                screen.drawTextShadow(dst.description, cx, ty, 3);
                int cat = GameScreen.getCategoryIndex(dst);
                // Category 9 adds a capacity line from the current value to 3 more and pushes the
                // rows below down by 30. For example, capacity 12 shows "(12 Souls → 15 Souls)".
                if (cat == 9) {
                    String extra;
                    if (savedN == 0) {
                        extra = "(" + screen.getSlotCapacity() + "体 → " + (screen.getSlotCapacity() + 3) + "体)";
                    } else {
                        extra = "(" + screen.getSlotCapacity() + " Souls → " + (screen.getSlotCapacity() + 3) + " Souls)";
                    }
                    GlCanvas canvas2x = view;
                    canvas2x.drawText(extra, cx, ty + 30, 3);
                    ty += 30;
                }
                ty += 35;
                // The production row puts material icon 82 just left of cx with its label centred
                // over the icon, and the source and target counts 50 px either side of the arrow,
                // 30 below.
                BitmapBuffer image = screen.getMaterialIcon(82);
                int iconX = cx - image.width;
                int iconY = ty;
                GlCanvas canvas1x = view;
                canvas1x.drawTextureAt(image, iconX, iconY, 3);
                view.setRgbKeepAlpha(255, 255, 0);
                screen.drawFrame20();
                int lx2 = cx - image.width / 2;
                if (savedN == 0) {
                    GlCanvas canvas2x = view;
                    canvas2x.drawText("生産量", lx2, ty, 2);
                } else {
                    GlCanvas canvas2x = view;
                    canvas2x.drawText("produced", lx2, ty, 2);
                }
                int cy = ty + 30;
                screen.adjustLayoutOffset();
                screen.drawTextShadow("→", cx, cy, 3);
                screen.drawFrame22();
                StringBuilder sb = new StringBuilder();
                sb.append("");
                String srcCount = sb.append(src.count).toString();
                screen.drawTextShadow(srcCount, cx - 50, cy, 3);
                StringBuilder sb2 = new StringBuilder();
                sb2.append("");
                String dstCount = sb2.append(dst.count).toString();
                screen.drawTextShadow(dstCount, cx + 50, cy, 3);
                // Only the default branch draws the materials grid and then falls through into the
                // empty cases, so categories 9 and 10 show no materials.
                switch (GameScreen.getCategoryIndex(dst)) {
                    default:
                        // material rows are laid out from the production row, not the count row
                        ty += 70;
                        view.setRgbKeepAlpha(255, 255, 0);
                        screen.drawFrame20();
                        if (savedN == 0) {
                            GlCanvas canvas5 = view;
                            canvas5.drawText("必要素材", cx, ty, 3);
                        } else {
                            GlCanvas canvas5 = view;
                            canvas5.drawText("Materials needed", cx, ty, 3);
                        }
                        ty += 30;
                        // Slots 0 and 2 form the left column at 20 px inside the panel, and slots
                        // 1 and 3 the right column at cx + 10, with the two rows 35 px apart.
                        int acx = centerX + 20;
                        drawSlotStatus(dst, 0, acx, ty);
                        drawSlotStatus(dst, 2, acx, ty + 35);
                        int bcx = cx + 10;
                        drawSlotStatus(dst, 1, bcx, ty);
                        drawSlotStatus(dst, 3, bcx, ty + 35);
                    case 10:
                    case 9:
                }
                view.setRgbKeepAlpha(255, 255, 255);
                if (!isSlotValid(2)) {
                    ensureSlot(2);
                }
                // The 300-wide expand button is centred on cx at y 446. ty2 is its vertical
                // middle, and the label is drawn so that it ends 10 px left of cx.
                int ax = cx - 150;
                int baseH = screen.getItemHeight(2);
                int ay = 446;
                int ty2 = 446 + baseH / 2;
                if (isSlotIdle(2)) {
                    showSpriteSet(2, 300, baseH, ax, ay);
                }
                sprites[2].applyScale(view);
                screen.drawGauge(2, ax, ay, 300);
                String txtLabel = savedN == 0 ? "発展する" : "Expand";
                screen.adjustLayoutOffset();
                int w = view.measureTextWidth(txtLabel);
                int lx21 = cx - w - 10;
                GlCanvas canvas2q = view;
                canvas2q.drawText(txtLabel, lx21, ty2, 2);
                // The cost beside the label depends on category: 9 shows slotCounts[0] through
                // drawPanel, 10 shows nothing, and every other category shows the record's speed.
                switch (GameScreen.getCategoryIndex(dst)) {
                    case 9:
                        int crystal = dst.slotCounts[0];
                        int rx = cx + 45;
                        screen.drawPanel(0, crystal, rx, ty2, 0);
                        break;
                    case 10:
                        break;
                    default:
                        screen.drawAt(0, dst.speed, cx + 20, ty2, 0);
                }
                ActorSprite[] currentSprites = sprites;
                view.setColorRgb(1.0F, 1.0F, 1.0F);
                break;
            case 30:
                drawBase();
                drawFade();
                layoutMenu().getSelectedValue();
                CharacterRecord sourceRecordA = sourceRecord;
                CharacterRecord targetRecordA = targetRecord;
                // The 540 by 340 completion panel is centred on computeX(1) in the same way, with
                // the title 130 left of centre at y 120 and the icons at y 230.
                int centerXA = screen.computeX(1) + 0 - 270;
                screen.drawSpriteAt(centerXA, 140, 540, 340);
                screen.setViewport(centerXA, 140, 540, 340);
                int cxA = centerXA + 270;
                int lxA = cxA - 130;
                int byA = 120;
                if (savedN == 0) {
                    screen.drawLabel("発展完了", 4, lxA, byA, 260);
                } else {
                    screen.drawLabel("Expansion complete", 4, lxA, byA, 260);
                }
                int leftXA = cxA - 60;
                BitmapBuffer srcImageA = itemImage(sourceRecordA);
                if (srcImageA != null) {
                    if (GameScreen.itemValue(sourceRecordA) <= 0) {
                        view.saveColor();
                        view.setColorRgb(0.2F, 0.2F, 0.2F);
                    }
                    GlCanvas canvasA = view;
                    canvasA.drawTextureAt(srcImageA, leftXA, 230, 3);
                    if (GameScreen.itemValue(sourceRecordA) <= 0) {
                        view.restoreColor();
                    }
                }
                int rightXA = cxA + 60;
                BitmapBuffer dstImageA = itemImage(targetRecordA);
                if (dstImageA != null) {
                    // The colour is saved and set to white before the optional dimming, so
                    // restoreColor always runs for the target icon, unlike for the source icon.
                    view.saveColor();
                    view.setColorRgb(1.0F, 1.0F, 1.0F);
                    if (GameScreen.itemValue(targetRecordA) <= 0) {
                        view.setColorRgb(0.2F, 0.2F, 0.2F);
                    }
                    GlCanvas canvasA = view;
                    canvasA.drawTextureAt(dstImageA, rightXA, 230, 3);
                    view.restoreColor();
                }
                screen.adjustLayoutOffset();
                String arrowA = "→";
                screen.drawTextShadow(arrowA, cxA, 230, 3);
                screen.drawFrame20();
                drawValueText(sourceRecordA, cxA - 60, 280);
                drawValueText(targetRecordA, cxA + 60, 280);
                int catA = GameScreen.getCategoryIndex(targetRecordA);
                // For category 9 the description sits at y 320 with the capacity line below it;
                // this assumes capacity already includes the new 3, e.g. capacity 15 gives "(12
                // Souls → 15 Souls)". Other categories show only the description, at y 330.
                if (catA == 9) {
                    view.setRgbKeepAlpha(255, 255, 0);
                    screen.adjustLayoutOffset();
                    GlCanvas canvasE = view;
                    canvasE.drawText(targetRecordA.description, cxA, 320.0F, 3);
                    String copyA;
                    if (savedN == 0) {
                        copyA = "(" + (screen.getSlotCapacity() - 3) + "体 → " + screen.getSlotCapacity() + "体)";
                    } else {
                        copyA = "(" + (screen.getSlotCapacity() - 3) + " Souls → " + screen.getSlotCapacity() + " Souls)";
                    }
                    GlCanvas canvasF = view;
                    canvasF.drawText(copyA, cxA, 350.0F, 3);
                } else {
                    view.setRgbKeepAlpha(255, 255, 0);
                    screen.adjustLayoutOffset();
                    GlCanvas canvasF = view;
                    canvasF.drawText(targetRecordA.description, cxA, 330.0F, 3);
                }
                // Each footer button is 150 wide, so the back button spans cxA-175 to cxA-25 and
                // the footer spans cxA+25 to cxA+175, placing them symmetrically with a 50 px gap.
                int bx = cxA - 75 + 100;
                int bxL = cxA - 75 - 100;
                String footLabel;
                if (savedN == 0) {
                    boolean isExpansion = GameScreen.getCategoryIndex(targetRecordA) == 9;
                    footLabel = isExpansion ? "続ける" : "ホームへ";
                } else {
                    boolean isExpansion = GameScreen.getCategoryIndex(targetRecordA) == 9;
                    footLabel = isExpansion ? "Continue" : "Home";
                }
                drawFooterButton(bx, footLabel);
                drawBackButton(3, bxL, 381, 150);
                resetSlot(4);
                int spriteIndexA = 12;
                // The character panel in slot 4 is pinned near the panel's top-right corner, 33 px
                // in from its right edge.
                screen.drawCharacterPanel(sprites, 4, spriteIndexA, centerXA + 540 - 26 - 7, 121);
                break;
        }
    }

    @Override
    public final void onEnterStep() {
        // Updates slots 0 to 5, skipping null entries, and does nothing when sprites is null or is
        // the screen's shared array.
        if (sprites == null || sprites == screen.animFrames) {
            return;
        }
        int i = 0;
        while (i < 6) {
            if (sprites[i] != null) {
                sprites[i].update();
            }
            i++;
        }
    }

    /**
     * Makes two passes with the same filter: the first counts matching encounters so the array is
     * exactly sized, and the second fills it. The two filters must stay identical, or the fill
     * pass would leave zeros or overflow the array. For example, if only encounters 1 and 3 pass,
     * the result is [1, 3].
     */
    public final void rebuildItemIndices() {
        int n = 0;
        for (int j = 0; j < screen.encounters.length; j++) {
            CharacterRecord record = screen.encounters[j];
            // An entry is listed only when it is both unlocked and ready to upgrade; categories 5
            // to 8 also need the check below.
            if (!screen.isUnlocked2(j) || !screen.isUpgradeReady(j)) {
                continue;
            }
            int category = GameScreen.getCategoryIndex(record);
            switch (category) {
                case 5:
                case 6:
                case 7:
                case 8:
                    // these categories are listed only once the value for 2 is positive
                    if (screen.getAdjustedValue(2) > 0) {
                        break;
                    }
                    continue;
                default:
                    break;
            }
            n++;
        }
        int[] mapping = new int[n];
        int k = 0;
        for (int i = 0; i < screen.encounters.length; i++) {
            CharacterRecord record2 = screen.encounters[i];
            if (!screen.isUnlocked2(i) || !screen.isUpgradeReady(i)) {
                continue;
            }
            int category2 = GameScreen.getCategoryIndex(record2);
            switch (category2) {
                case 5:
                case 6:
                case 7:
                case 8:
                    if (screen.getAdjustedValue(2) > 0) {
                        break;
                    }
                    continue;
                default:
                    break;
            }
            mapping[k] = i;
            String m = "hattenItem:" + i;
            GameScreen.traceItem();
            k++;
        }
        // The cached menu is released last, so the next layoutMenu call builds from the state that
        // this rebuild just produced.
        itemIndices = mapping;
        releaseLayout();
    }
}
