/*
 * Runs a town hub screen as a state machine: onReady reads input and sets the next state,
 * onExitStep draws the current state, and onEnterStep moves the dim fade and a countdown after
 * which a reward can be collected. State 0 hit-tests town buttons and routes to sub-dialogs:
 * collection (100, 200), temple stats (300), a server-backed present list with receive-all and
 * campaign codes (400 to 480), a news request (500), three-level help (600), a return-to-title
 * prompt (700) and an offline notice (800). Button images and hit boxes come from per-level
 * tables, and the countdown's three longs persist through loadTimers and saveTimers.
 */
package syronor.hitpoint.lumo;


import java.util.concurrent.TimeUnit;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.MathUtils;
import jp.co.cymevan.library.PagedGrid;
import jp.co.cymevan.library.SpriteManager;
import jp.syronor.backup.CloudBackupHelper;
import syronor.hitpoint.lumo.scroll.BouncingText;

/**
 * buttons is the screen's animFrames array, taken in onStart(true) rather than created here, and
 * panels and overlay are also made there, so every state handler and draw helper assumes
 * onStart(true) has run; onCleanup nulls panels again.
 */
public final class KirariCollectScene extends ScreenState
{
    /**
     * Public index constants 0 to 29; code in this class passes the same button indices as literal
     * numbers.
     */
    public final int slot0 = 0;
    public final int slot1 = 1;
    public final int slot2 = 2;
    public final int slot3 = 3;
    public final int slot4 = 4;
    public final int slot5 = 5;
    public final int slot6 = 6;
    public final int slot7 = 7;
    public final int slot8 = 8;
    public final int slot9 = 9;
    public final int slot10 = 10;
    public final int slot11 = 11;
    public final int slot12 = 12;
    public final int slot13 = 13;
    public final int slot14 = 14;
    public final int slot15 = 15;
    public final int slot16 = 16;
    public final int slot17 = 17;
    public final int slot18 = 18;
    public final int slot19 = 19;
    public final int slot20 = 20;
    public final int slot21 = 21;
    public final int slot22 = 22;
    public final int slot23 = 23;
    public final int slot24 = 24;
    public final int slot25 = 25;
    public final int slot26 = 26;
    public final int slot27 = 27;
    public final int slot28 = 28;
    public final int slot29 = 29;

    /**
     * Button indices hit-tested by updateMenu, in this order; because a closer candidate must be
     * strictly nearer, an equal distance keeps the index that comes earlier here.
     */
    private final int[] menuOrder;

    private final int menuOrderLength;

    /**
     * Button indices drawn by drawScene in this order, so a later entry paints over an earlier one
     * where they overlap.
     */
    private final int[] footerOrder;

    private final int footerOrderLength;
    
    /**
     * Text typed in the campaign-code dialog; set to null on entering state 470 and filled from
     * activity.pendingCode each frame of state 471.
     */
    private String campaignCode;

    /**
     * Two ints per button index: the image table kind (1 for screen.images, 2 for
     * screen.townImages, anything else for none) and the index into that table, written by
     * loadButtonSlot and read by findGiftItem.
     */
    private int[] buttonKinds;
    
    /**
     * Per-frame exit request: onReady recomputes it at the top of every frame, then buttons, the
     * back key or dialogs set it to 1, and each state reads it to choose where to return.
     */
    private int exitFlag;

    /**
     * Debug overlay that writes "Home" and nextScene in state 0 when screen.debugMode is on.
     */
    private BouncingText overlay;
    /**
     * Name of the last chosen destination, shown only by the debug overlay; it never drives a
     * transition by itself.
     */
    private String nextScene;
    
    /**
     * Sub-step of the present flow in states 400 and 401: 0 to 50 chain the server requests, 100
     * is the idle list, 120 and 130 refresh details after a receive.
     */
    private int postStep;
    
    /**
     * Sprites for every button index, shared with the screen; index 10 acts as the close marker,
     * 11 to 28 as dialog buttons, and the menuOrder indices as town buttons.
     */
    private ActorSprite[] buttons;
    /**
     * Five lazily built list menus, of which only indices 3 and 4 are ever built (see getPanel);
     * both show the same filtered entries.
     */
    private SelectableListMenu[] panels;
    
    /**
     * Table for button 5: ids hold a kind and image index pair per facility level, sizes hold the
     * two values handed to the sprite's set call, and info holds five ints per level for the
     * hit-box override. Level 0 has kind -1, so no image is found and the sprite keeps its old
     * settings.
     */
    private int[] buttonIdsA;
    private int[] buttonSizesA;
    private int[] buttonInfoA;
    
    private int[] buttonIdsB;
    private int[] buttonSizesB;
    private int[] buttonInfoB;
    
    private int[] buttonIdsC;
    private int[] buttonSizesC;
    private int[] buttonInfoC;
    
    private int[] buttonIdsD;
    private int[] buttonSizesD;
    private int[] buttonInfoD;
    
    private int[] buttonIdsE;
    private int[] buttonSizesE;
    private int[] buttonInfoE;
    
    /**
     * Reward amount that becomes claimable once the countdown passes zero; onEnterStep refreshes
     * it from sumItemValues every frame while remainingMillis is negative, and claiming resets it
     * to 0.
     */
    private int pendingKirari;
    private boolean hasNews;
    /**
     * Which time-skip option (0, 1 or 2) the confirm dialog in state 200 applies; it indexes
     * hoursPerStep and optionCost.
     */
    private int selectedIndex;
    /**
     * Temple row captions, indexed [savedN][row]; row 0 of the outer array holds the strings shown
     * when savedN is 0, row 1 the English ones, so savedN must be 0 or 1 here.
     */
    public String[][] labels;
    /**
     * Which failure state 460 reports: 0 no room for the item, 1 present outside its time window,
     * 2 communication or timer failure; only 2 sends the player away to map 0 on dismissal.
     */
    private int errorKind;
    /**
     * Length of the current countdown in milliseconds; time skips shorten it, and it returns to
     * defaultPeriodMillis after each claim.
     */
    private long kirariPeriodMillis;
    /**
     * Milliseconds left before the reward is claimable; with the timer running it is recomputed
     * from kirariPeriodMillis and lastCollectTime each frame, otherwise it is decremented by frame
     * time.
     */
    private long remainingMillis;
    private long defaultPeriodMillis;
    /**
     * Opacity of the dim layer drawn by drawTransitionFrame, stepped by onEnterStep toward its
     * range limits within 0 to 180 in steps of 30.
     */
    private int dimAlpha;
    private boolean resetDone;
    // Per-button hit area override: flag, dx, dy, width, height
    private int[] slotOverrides;
    /**
     * Timer reading when the countdown started; 0 means never started and triggers a fresh full
     * period, -1 means the start is unknown because the timer was stopped, and onEnterStep rebases
     * it from the remaining time.
     */
    private long lastCollectTime;

    public KirariCollectScene()
    {
        // 58 ints give one kind and index pair for each button index 0 to 28.
        buttonKinds = new int[58];
        nextScene = "NULL";
        // Indexed at level * 2, so this table covers facility levels 0 to 5; level 3 gives kind 2
        // and townImages index 5.
        buttonIdsA = new int[] { -1, -1, 2, 4, 2, 4, 2, 5, 2, 5, 2, 6 };
        buttonSizesA = new int[] { 271, 60, 271, 60, 271, 60, 271, 60, 271, 60, 271, 60 };
        // One five-int override per level: flag, dx, dy, width, height. Level 0's flag is 0, so
        // the sprite's own bounds are used; at levels 1 to 4 the hit box is 302 by 208 at offset
        // (17, 75) from the sprite.
        buttonInfoA = new int[] { 
            0, 0, 0, 0, 0, 
            1, 17, 75, 302, 208, 
            1, 17, 75, 302, 208, 
            1, 17, 75, 302, 208, 
            1, 17, 75, 302, 208, 
            1, 17, 25, 317, 258 
        };
        buttonIdsB = new int[] { -1, -1, 2, 0, 2, 0, 2, 1, 2, 1, 2, 2 };
        buttonSizesB = new int[] { -89, 268, -89, 268, -89, 268, -89, 268, -89, 268, -89, 268 };
        // Width 0 and height -100 are not absolute: slotWidth and slotHeight add a non-positive
        // value to the sprite size, so a 300 by 400 sprite gets a 300 by 300 hit box moved 40
        // down.
        buttonInfoB = new int[] { 
            0, 0, 0, 0, 0, 
            1, 0, 40, 0, -100, 
            1, 0, 40, 0, -100, 
            1, 0, 40, 0, -100, 
            1, 0, 40, 0, -100, 
            1, 0, 40, 0, -100 
        };
        buttonIdsC = new int[] { -1, -1, 2, 12, 2, 12, 2, 13, 2, 13, 2, 14 };
        buttonSizesC = new int[] { 533, 2, 533, 2, 533, 2, 533, 2, 533, 2, 533, 2 };
        buttonInfoC = new int[] { 
            0, 0, 0, 0, 0, 
            1, 85, 117, 253, 221, 
            1, 85, 117, 253, 221, 
            1, 85, 117, 253, 221, 
            1, 85, 117, 253, 221, 
            1, 85, 117, 253, 221 
        };
        // Tables D and E hold one id pair and two override records, so only level 0 can be read
        // from their id tables.
        buttonIdsD = new int[] { 2, 10 };
        buttonSizesD = new int[] { -22, 173, -22, 173 };
        buttonInfoD = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        buttonIdsE = new int[] { 2, 8 };
        buttonSizesE = new int[] { 750, 200, 750, 200 };
        buttonInfoE = new int[] { 0, 0, 0, 0, 0, 0, 0, 0, 0, 0 };
        hasNews = false;
        selectedIndex = 0;
        labels = new String[][] { 
            { "\u6226\u95d8\u56de\u5fa9", "\u8010\u6bd2\u306e\u52a0\u8b77", "\u8010\u9ed9\u306e\u52a0\u8b77", "\u8010\u7720\u306e\u52a0\u8b77", "\u8010\u546a\u306e\u52a0\u8b77" }, 
            { "Regeneration", "Anti-Poison Blessing", "Anti-Silence Blessing", "Anti-Sleep Blessing", "Anti-Curse Blessing" } 
        };
        errorKind = 0;
        // Eleven button indices; loops over menuOrder use menuOrderLength, fixed here, for their
        // bounds.
        menuOrder = new int[] { 1, 2, 3, 4, 13, 19, 5, 7, 8, 6, 9 };
        menuOrderLength = menuOrder.length;
        footerOrder = new int[] { 8, 5, 7, 6, 9 };
        footerOrderLength = footerOrder.length;
        slotOverrides = new int[145];
        dimAlpha = 0;
        resetDone = false;
        // 21,600,000 ms is six hours, the period every countdown restarts with.
        defaultPeriodMillis = 21600000L;
        lastCollectTime = 0L;
        // A new scene starts with a full period left and lastCollectTime 0, which onEnterStep
        // treats as never started.
        remainingMillis = defaultPeriodMillis;
    }

    
    /**
     * Reads the facility's level from getAdjustedValue and fills button n from the matching table;
     * buttons 7 and 8 use tables D and C, and any other n leaves the button untouched.
     */
    private void loadButtonGroup(final int n, final int facility) {
        final int level = this.screen.getAdjustedValue(facility);
        switch (n) {
            case 5: {
                this.loadButtonSlot(n, level, this.buttonIdsA, this.buttonSizesA, this.buttonInfoA);
                break;
            }
            case 6: {
                this.loadButtonSlot(n, level, this.buttonIdsB, this.buttonSizesB, this.buttonInfoB);
                break;
            }
            case 7: {
                this.loadButtonSlot(n, level, this.buttonIdsD, this.buttonSizesD, this.buttonInfoD);
                break;
            }
            case 8: {
                this.loadButtonSlot(n, level, this.buttonIdsC, this.buttonSizesC, this.buttonInfoC);
                break;
            }
            case 9: {
                this.loadButtonSlot(n, level, this.buttonIdsE, this.buttonSizesE, this.buttonInfoE);
                break;
            }
        }
    }
    
    /**
     * Draws button n as a back button, releasing it first; savedN 0 picks the first caption, any
     * other value the English one.
     */
    private void drawBackButton(final int n, final int x, final int y, final int width) {
        if (this.savedN == 0) {
            this.drawTitledButton(n, x, y, width, "\u623b\u308b", true);
        }
        else {
            this.drawTitledButton(n, x, y, width, "Back", true);
        }
    }
    
    /**
     * Draws a 130-pixel-wide time-skip tile: the button image, a gauge, an hours caption centred
     * at x + 65 and a cost panel below it. The button sprite is loaded on first use so the draw
     * call can follow on a later frame once the sprite reports ready.
     */
    private void drawHoursPanel(final int n, final int hours, final int cost, final int x, final int y) {
        if (!this.isButtonLoaded(n)) {
            this.loadButton(n);
        }
        final int itemHeight = this.screen.getItemHeight(3);
        if (this.isButtonReady(n)) {
            this.drawButtonAt(n, 130, itemHeight, x, y);
        }
        this.buttons[n].applyScale(this.view);
        this.screen.drawGauge(3, x, y, 130);
        final int n5 = x + 65;
        // The caption sits 13 pixels above the tile's vertical middle and the cost panel 15 below;
        // with an item height of 80 and y 345, that is 372 and 400.
        final int n6 = itemHeight / 2 + y - 13;
        if (this.savedN == 0) {
            this.view.drawText(hours + "\u6642\u9593", n5, n6, 3);
        }
        else {
            this.view.drawText(hours + " hours", n5, n6, 3);
        }
        this.screen.drawPanel(0, cost, n5 - 23, itemHeight / 2 + y + 15, 5);
        // Resets the tint to white so the gauge and panel colours do not carry over to later
        // draws.
        this.view.setColorRgb(1.0f, 1.0f, 1.0f);
    }
    
    /**
     * Loads button n when its slot is not yet valid, draws its image at the given width and a
     * fixed height of 64 only once the slot is idle, and always lays the caption over it with the
     * given alignment.
     */
    private void drawButtonLabel(final int n, final int x, final int y, final int width, final String s, final int align) {
        if (!this.isButtonLoaded(n)) {
            this.loadButton(n);
        }
        if (this.isButtonReady(n)) {
            this.drawButtonAt(n, width, 64, x, y);
        }
        this.screen.drawPanelText(this.buttons[n], s, align);
    }
    
    /**
     * When b is true the button's counter is reset before drawing, as the dialog cancel buttons do
     * each frame; the bottom code-input button passes false.
     */
    private void drawTitledButton(final int n, final int n2, final int n3, final int n4, final String s, final boolean b) {
        if (b) {
            this.releaseButton(n);
        }
        this.drawButtonLabel(n, n2, n3, n4, s, 0);
    }
    
    /**
     * Dialog action buttons share a 200-pixel width and alignment 2, and are reset before each
     * draw.
     */
    private void addTextButton(final int n, final int n2, final int n3, final String s) {
        this.releaseButton(n);
        this.drawButtonLabel(n, n2, n3, 200, s, 2);
    }
    
    /**
     * Copies the kind and index pair for level n2 into buttonKinds, then resizes the sprite only
     * if that pair resolves to an image, so a level whose kind is -1 keeps the sprite as it was.
     * The override record for slot n is always rewritten, to the level's values or to zeros.
     */
    private void loadButtonSlot(final int n, final int n2, final int[] array, final int[] array2, final int[] array3) {
        final int buttonId = array[n2 * 2 + 0];
        final int buttonId2 = array[n2 * 2 + 1];
        this.buttonKinds[n * 2 + 0] = buttonId;
        this.buttonKinds[n * 2 + 1] = buttonId2;
        final int n3 = array2[n2 * 2 + 0];
        final int n4 = array2[n2 * 2 + 1];
        final ActorSprite actorSprite = this.buttons[n];
        final BitmapBuffer item = this.findGiftItem(n);
        if (item != null) {
            actorSprite.set(true, item.width, item.height, n3, n4);
        }
        // A positive flag enables the override; otherwise all five ints are zeroed so
        // hasSlotOverride returns false.
        if (array3[n2 * 5 + 0] > 0) {
            final int n5 = array3[n2 * 5 + 1];
            final int n6 = array3[n2 * 5 + 2];
            final int n7 = array3[n2 * 5 + 3];
            final int n8 = array3[n2 * 5 + 4];
            final int n9 = n * 5;
            this.slotOverrides[n9 + 0] = 1;
            this.slotOverrides[n9 + 1] = n5;
            this.slotOverrides[n9 + 2] = n6;
            this.slotOverrides[n9 + 3] = n7;
            this.slotOverrides[n9 + 4] = n8;
        }
        else {
            final int n10 = n * 5;
            this.slotOverrides[n10 + 0] = 0;
            this.slotOverrides[n10 + 1] = 0;
            this.slotOverrides[n10 + 2] = 0;
            this.slotOverrides[n10 + 3] = 0;
            this.slotOverrides[n10 + 4] = 0;
        }
    }
    
    /**
     * Button 21, the receive-all action in the present list header, placed at x with a fixed top
     * of 15.
     */
    private void addSideButton(final int n, final String s) {
        this.drawButtonLabel(21, n, 15, 180, s, 1);
    }
    
    /**
     * Button 25, the code-input action, always at (10, 15) and not reset before drawing.
     */
    private void addBottomButton(final String s) {
        this.drawTitledButton(25, 10, 15, 180, s, false);
    }
    
    /**
     * Draws button 10 from part sprite 12 at the given corner; every dialog uses button 10 as its
     * close control.
     */
    private void drawMarker(final int n, final int n2) {
        this.releaseButton(10);
        this.screen.drawCharacterPanel(this.buttons, 10, 12, n, n2);
    }
    
    /**
     * Draws a screen-level button only while its flag from isUnlockedButton is clear; image n2
     * picks the art.
     */
    private void drawConditionalButton(final int n, final int n2, final int x, final int y) {
        if (!this.isUnlockedButton(n)) {
            this.screen.drawSpriteBox(this.buttons, n, n2, x, y);
        }
    }
    
    private void drawButtonAt(final int n, final int width, final int height, final int x, final int y) {
        GameScreen.showSpriteFromArray(this.buttons, n, width, height, x, y);
    }
    
    /**
     * Resolves the image for button n from buttonKinds; returns null for a kind other than 1 or 2
     * or for a negative index, which callers treat as nothing to draw.
     */
    private BitmapBuffer findGiftItem(final int n) {
        BitmapBuffer[] array = null;
        BitmapBuffer bitmapBuffer = null;
        switch (this.buttonKinds[n * 2 + 0]) {
            case 1: {
                array = this.screen.images;
                break;
            }
            case 2: {
                array = this.screen.townImages;
                break;
            }
        }
        if (array != null) {
            final int value = this.buttonKinds[n * 2 + 1];
            if (value >= 0) {
                bitmapBuffer = array[value];
            }
        }
        return bitmapBuffer;
    }
    
    /**
     * Hours skipped by option 0, 1 or 2: 1, 3 or 6; any other value falls back to 1.
     */
    private static int hoursPerStep(final int n) {
        int n2 = 1;
        switch (n) {
            case 1:
                n2 = 3;
                break;
            case 2:
                n2 = 6;
                break;
        }
        return n2;
    }
    
    /**
     * Point cost of option 0, 1 or 2: 1, 2 or 3; any other value falls back to 1.
     */
    private static int optionCost(final int n) {
        int n2 = 1;
        switch (n) {
            case 1:
                n2 = 2;
                break;
            case 2:
                n2 = 3;
                break;
        }
        return n2;
    }
    
    /**
     * Straight-line distance from the centre of slot n's hit box to the active touch point,
     * truncated to int. A box at (100, 100) sized 50 by 40 has its centre at (125, 120); a touch
     * at (128, 124) gives sqrt(9 + 16) = 5.
     */
    private int distanceToTarget(final int n) {
        final int slotX = this.slotX(n);
        final int slotY = this.slotY(n);
        final int slotWidth = this.slotWidth(n);
        final int slotHeight = this.slotHeight(n);
        final int n2 = slotX + slotWidth / 2;
        final int n3 = slotY + slotHeight / 2;
        final int n4 = this.input.curX[this.input.hitIndex];
        final int n5 = this.input.curY[this.input.hitIndex];
        return (int)Math.sqrt(Math.pow(n5 - n3, 2.0) + Math.pow(n4 - n2, 2.0));
    }
    
    /**
     * Returns the screen flag tied to button n; while it is true, drawScene and
     * drawConditionalButton skip the button and updateMenu ignores releases on it. Buttons 0 and 3
     * share flag 455, buttons 5 to 9 share 460, and any other index gives false.
     */
    private boolean isUnlockedButton(final int n) {
        boolean b = false;
        switch (n) {
            case 0: {
                b = this.screen.isFlagSet(455);
                break;
            }
            case 1: {
                b = this.screen.isFlagSet(458);
                break;
            }
            case 2: {
                b = this.screen.isFlagSet(457);
                break;
            }
            case 3: {
                b = this.screen.isFlagSet(455);
                break;
            }
            case 4: {
                b = this.screen.isFlagSet(456);
                break;
            }
            case 19: {
                b = this.screen.isFlagSet(469);
                break;
            }
            case 13: {
                b = this.screen.isFlagSet(459);
                break;
            }
            case 6:
            case 5:
            case 7:
            case 9:
            case 8: {
                b = this.screen.isFlagSet(460);
                break;
            }
        }
        return b;
    }
    
    /**
     * True only when a config store exists in mode 4 and n is one of the facility buttons 5 to 9;
     * such buttons are drawn highlighted and left out of both hit tests in updateMenu.
     */
    private boolean isShopSlot(final int n) {
        int n2 = 1;
        if (this.screen.configStore == null || this.screen.configStore.mode != 4) {
            n2 = 0;
        }
        else {
            switch (n) {
                case 5:
                case 6:
                case 7:
                case 8:
                case 9: {
                    n2 = 1;
                    break;
                }
                default: {
                    n2 = 0;
                    break;
                }
            }
        }
        return n2 != 0;
    }
    
    /**
     * Left edge of the hit box: the sprite's x plus the override's dx when one is set.
     */
    private int slotX(final int n) {
        int x;
        if (this.hasSlotOverride(n)) {
            x = this.slotOverrides[n * 5 + 1] + this.buttons[n].getX();
        }
        else {
            x = this.buttons[n].getX();
        }
        return x;
    }
    
    private int slotY(final int n) {
        int y;
        if (this.hasSlotOverride(n)) {
            y = this.slotOverrides[n * 5 + 2] + this.buttons[n].getY();
        }
        else {
            y = this.buttons[n].getY();
        }
        return y;
    }
    
    /**
     * A positive override width is used as is; zero or negative is added to the sprite's width, so
     * -20 trims 20 pixels and 0 keeps the sprite width.
     */
    private int slotWidth(final int n) {
        int i;
        if (this.hasSlotOverride(n)) {
            i = this.slotOverrides[n * 5 + 3];
            if (i <= 0) {
                i += this.buttons[n].getWidth();
            }
        }
        else {
            i = this.buttons[n].getWidth();
        }
        return i;
    }
    
    /**
     * Draws the temple dialog: a 545 by 380 window centred horizontally at y 100, a title, the
     * close marker on its top-right corner and five stat entries, each with an icon, caption,
     * level icon and percentage.
     */
    private void drawTempleWindow() {
        this.screen.computeX(1);
        // Centres the window; with a design width of 960 it starts at (960 - 545) / 2 = 207.
        final int n = (this.view.designWidth - 545) / 2 + 0;
        this.screen.drawSpriteAt(n, 100, 545, 380);
        this.screen.setViewport(n, 100, 545, 380);
        final int n2 = n + 272 - 130;
        if (this.savedN == 0) {
            this.screen.drawLabel("\u6559\u4f1a", 4, n2, 80, 260);
        }
        else {
            this.screen.drawLabel("Temple", 4, n2, 80, 260);
        }
        // Places the marker so two thirds of its width and a third of its height hang outside the
        // window's top-right corner.
        this.drawMarker(n + 545 - this.windowWidth() * 2 / 3, 100 - this.windowHeight() / 3);
        final int n3 = n + 65;
        // Lays entries in two columns 250 apart and rows 110 apart from y 130: entry 3 is column
        // 1, row 1, at y 240, and entry 4 sits alone at the left of row 2 at y 350.
        for (int i = 0; i < 5; ++i) {
            final int n5 = i % 2;
            final int n6 = i / 2;
            final int n7 = n3 + n5 * 250;
            final int n8 = n6 * 110 + 130;
            final int n9 = n7 + 50;
            final int n10 = n8 + 50;
            int n11 = 55;
            switch (i) {
                case 0: {
                    // Entry 0's icon depends on the current level of value 2; the other entries
                    // use fixed image indices.
                    n11 = ExpansionScene.textIndexFor(2, this.screen.getAdjustedValue(2));
                    break;
                }
                case 1: {
                    n11 = 55;
                    break;
                }
                case 2: {
                    n11 = 57;
                    break;
                }
                case 3: {
                    n11 = 56;
                    break;
                }
                case 4: {
                    n11 = 58;
                    break;
                }
            }
            this.view.drawTextureAt(this.screen.images[n11], n9, n10, 3);
            final String s = this.labels[this.savedN][i];
            this.screen.drawTextShadow(s, n9, n10 + 30 + 20, 3);
            // Picks the adjusted-value key shown in each entry: 2, 5, 7, 6 and 8 for entries 0 to
            // 4.
            int n12 = 8;
            switch (i) {
                case 0: {
                    n12 = 2;
                    break;
                }
                case 1: {
                    n12 = 5;
                    break;
                }
                case 2: {
                    n12 = 7;
                    break;
                }
                case 3: {
                    n12 = 6;
                    break;
                }
                case 4: {
                    n12 = 8;
                    break;
                }
            }
            final int adjustedValue = this.screen.getAdjustedValue(n12);
            final int n13 = n7 + 115;
            final int n14 = n8 + 40;
            this.screen.drawLevelIcon(adjustedValue, n13, n14, 2);
            final String s2 = this.screen.getBaseValue(n12) + "%";
            this.screen.drawTextShadow(s2, n13, n14 + 30, 2);
        }
    }
    
    /**
     * Same rule as slotWidth: a non-positive override height is added to the sprite's height.
     */
    private int slotHeight(final int n) {
        int n2;
        if (this.hasSlotOverride(n)) {
            n2 = this.slotOverrides[n * 5 + 4];
            if (n2 <= 0) {
                n2 += this.buttons[n].getHeight();
            }
        }
        else {
            n2 = this.buttons[n].getHeight();
        }
        return n2;
    }
    
    /**
     * Draws the present list screen only once the list is loaded (postStep 100, 120 or 130);
     * during the earlier request steps nothing of it appears. Header buttons are laid left to
     * right from computeX(1) - 130: the title, receive-all at +270, back at +460.
     */
    private void drawReceiveWindow() {
        switch (this.postStep) {
            case 100:
            case 120:
            case 130: {
                final int n = this.screen.computeX(1) - 130;
                if (this.savedN == 0) {
                    this.screen.drawLabel("\u53d7\u3051\u53d6\u308a", 4, n, 30, 260);
                }
                else {
                    this.screen.drawLabel("Receive", 4, n, 30, 260);
                }
                final int n2 = n + 270;
                if (this.savedN == 0) {
                    this.addSideButton(n2, "\u5168\u90e8\u53d7\u3051\u53d6\u308b");
                }
                else {
                    this.addSideButton(n2, "Receive All");
                }
                final int n3 = n2 + 190;
                this.drawBackButton(20, n3, 15, 180);
                if (this.savedN == 0) {
                    this.addBottomButton("\u30b3\u30fc\u30c9\u5165\u529b");
                }
                else {
                    this.addBottomButton("Code Input");
                }
                // Draws both list panels only if they already exist; they are created by getPanel,
                // not here.
                this.updatePanel(3);
                this.updatePanel(4);
                // When the first panel has no entries a message is shown in place of the list.
                if (this.getPanel(3).getItemCount() <= 0) {
                    if (this.savedN == 0) {
                        this.screen.drawDialog("\u73fe\u5728\u3001\u53d7\u3051\u53d6\u308c\u308b\u3082\u306e\u304c\u3042\u308a\u307e\u305b\u3093", 30);
                        break;
                    }
                    this.screen.drawDialog("None can currently be received", 30);
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Rebuilds both list panels while keeping the cursor and scroll row of panel 3, then copies
     * that selection to the new panel 4 so the two lists stay aligned after their entries change.
     */
    private void reloadPresents() {
        final int cursor = this.getPanel(3).getSelectedIndex();
        final int scrollOffset = this.getPanel(3).scrollRow;
        this.disposePanel(3);
        this.disposePanel(4);
        // getPanel rebuilds panel 3 here because disposePanel just cleared it, so the saved cursor
        // and scroll apply to the fresh list.
        this.getPanel(3).setSelectedIndex(cursor);
        GameScreen.restoreScroll(this.getPanel(3), scrollOffset);
        this.getPanel(3).copySelectionTo(this.getPanel(4));
    }
    
    /**
     * Flag 0 in slot n's record means no override is active.
     */
    private boolean hasSlotOverride(final int n) {
        return this.slotOverrides[n * 5 + 0] != 0;
    }
    
    /**
     * Runs the input and transition logic for currentState each frame; nextState set here is
     * applied outside this class, while setState switches at once and lets a case fall into the
     * next one in the same frame.
     */
    @Override
    public final void onReady() {
        // exitFlag starts at 1, with a sound, only when no HUD event is active, no config store
        // mode above 0 is set and checkLimit passes; in state 0 that flag opens the
        // return-to-title prompt.
        if (this.screen.hud.countActiveEvents() > 0 || (this.screen.configStore != null && this.screen.configStore.mode > 0) || !this.screen.checkLimit()) {
            this.exitFlag = 0;
        }
        else {
            this.exitFlag = 1;
            this.screen.playSe(1);
        }
        // A pending notice sets counter 0 to 2 and logs.
        if (this.screen.isPendingNotice()) {
            this.screen.setCounter(0, 2);
            final String s = "info:" + this.screen.frameCounter;
            GameScreen.infoLog();
        }
        switch (this.currentState) {
            case 0: {
                this.updateMenu();
                break;
            }
            // Collection dialog: close (10), cancel (12) or the back key return to state 0 before
            // any other button is processed.
            case 100: {
                if (this.isButtonClicked(10)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.isButtonClicked(12)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.screen.isBackPressed()) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.exitFlag == 1) {
                    this.nextState = 0;
                    break;
                }
                // The receive button is shown every frame but enabled only while a reward is
                // pending.
                this.showButton(11);
                if (this.hasPendingKirari()) {
                    this.enableButton(11);
                }
                else {
                    this.disableButton(11);
                }
                // Claiming adds the pending amount, clears it and restarts a full period; the
                // local copy keeps the amount for the message after the field is zeroed.
                if (this.isButtonClicked(11)) {
                    final int pendingKirari = this.pendingKirari;
                    this.screen.addReward(this.pendingKirari);
                    this.pendingKirari = 0;
                    this.kirariPeriodMillis = this.defaultPeriodMillis;
                    this.remainingMillis = this.kirariPeriodMillis;
                    // Without the timer the start is set to -1, so onEnterStep rebases it once
                    // the timer runs again.
                    if (this.screen.isTimerRunning()) {
                        this.lastCollectTime = this.screen.currentElapsedTime();
                    }
                    else {
                        this.lastCollectTime = -1L;
                    }
                    // Marks data as changed and logs a count_Kirari event with the serialized
                    // progress.
                    this.screen.markDirtyNormal();
                    final AnalyticsSerializer analyticsSerializer = this.screen.analyticsSerializer;
                    analyticsSerializer.session.activity.logEvent("lumo_progress_data", AnalyticsSerializer.encode(analyticsSerializer.serialize()), "count_Kirari", 1L);
                    if (this.savedN == 0) {
                        this.screen.showMessage("\u30ad\u30e9\u30eax" + pendingKirari + "\u3092\u53d7\u3051\u53d6\u308a\u307e\u3057\u305f", true);
                    }
                    else {
                        this.screen.showMessage("You got " + pendingKirari + " Kilari.", true);
                    }
                    this.nextState = 0;
                    this.screen.playSe(4);
                    // In config store mode 4 a claim also resets the store, which ends the shop
                    // highlight that isShopSlot gives buttons 5 to 9.
                    if (this.screen.configStore != null && this.screen.configStore.mode == 4) {
                        this.screen.configStore.reset();
                    }
                    break;
                }
                // The three time-skip tiles start enabled when the point balance covers their cost
                // of 1, 2 or 3.
                this.showButton(14);
                this.showButton(15);
                this.showButton(16);
                if (this.screen.isPointsAtLeast(optionCost(0))) {
                    this.enableButton(14);
                }
                else {
                    this.disableButton(14);
                }
                if (this.screen.isPointsAtLeast(optionCost(1))) {
                    this.enableButton(15);
                }
                else {
                    this.disableButton(15);
                }
                if (this.screen.isPointsAtLeast(optionCost(2))) {
                    this.enableButton(16);
                }
                else {
                    this.disableButton(16);
                }
                // While a reward is already pending, no skip can be bought.
                if (this.hasPendingKirari()) {
                    this.disableButton(14);
                    this.disableButton(15);
                    this.disableButton(16);
                }
                // A skip may not exceed the time left: under one hour disables the 3- and 6-hour
                // options, under three hours only the 6-hour one. With 2 hours left only the
                // 1-hour skip remains.
                if (this.remainingMillis < 3600000L) {
                    this.disableButton(15);
                    this.disableButton(16);
                }
                else if (this.remainingMillis < 10800000L) {
                    this.disableButton(16);
                }
                // Each tile records its option in selectedIndex and opens the confirm dialog in
                // state 200.
                if (this.isButtonClicked(14)) {
                    this.selectedIndex = 0;
                    this.nextState = 200;
                    this.screen.playSe(1);
                    break;
                }
                if (this.isButtonClicked(15)) {
                    this.selectedIndex = 1;
                    this.nextState = 200;
                    this.screen.playSe(1);
                    break;
                }
                if (this.isButtonClicked(16)) {
                    this.selectedIndex = 2;
                    this.nextState = 200;
                    this.screen.playSe(1);
                    break;
                }
                break;
            }
            // Purchase confirm: close (10), cancel (18) or back returns to the collection dialog
            // rather than to the town.
            case 200: {
                if (this.isButtonClicked(10)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.isButtonClicked(18)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.screen.isBackPressed()) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.exitFlag == 1) {
                    this.nextState = 100;
                    break;
                }
                // Confirming (17) deducts the option's cost, shortens the countdown by its hours
                // and logs an event whose name ends in the zero-padded option index.
                if (this.isButtonClicked(17)) {
                    this.screen.addPoints(-optionCost(this.selectedIndex));
                    this.advanceTimers(hoursPerStep(this.selectedIndex));
                    final AnalyticsSerializer analyticsSerializer2 = this.screen.analyticsSerializer;
                    final String eventName = "kaishu_" + SpriteManager.zeroPad2(this.selectedIndex);
                    analyticsSerializer2.session.activity.logEvent("lumo_progress_data", AnalyticsSerializer.encode(analyticsSerializer2.serialize()), eventName, 1L);
                    this.nextState = 100;
                    this.screen.playSe(1);
                    break;
                }
                break;
            }
            // Temple dialog: only close or back, both return to the town.
            case 300: {
                if (this.isButtonClicked(10)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.screen.isBackPressed()) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.exitFlag == 1) {
                    this.nextState = 0;
                    break;
                }
                break;
            }
            // Entering the present flow resets the request chain and rebuilds the lists, then
            // setState(401) and the missing break let step 0 run in the same frame.
            case 400: {
                this.postStep = 0;
                this.reloadPresents();
                this.setState(401);
            }
            case 401: {
                final String s2 = "postState:" + this.postStep;
                GameScreen.debugLog();
                // Each step either starts a request or polls getRequestResult: a positive result
                // means still waiting, 0 means done and a negative one means failure, which shows
                // the offline error.
                switch (this.postStep) {
                    // A negative timer value means no server time is known yet, so it is fetched
                    // first; otherwise the chain goes straight to the detail step.
                    case 0: {
                        if (this.screen.getCurrentTimerValue() < 0) {
                            this.screen.requestServerTime();
                            this.postStep = 10;
                            break;
                        }
                        this.postStep = 20;
                        break;
                    }
                    case 10: {
                        final int requestResult = this.screen.getRequestResult(3);
                        if (requestResult <= 0) {
                            if (requestResult < 0) {
                                this.errorKind = 2;
                                this.nextState = 460;
                                break;
                            }
                            this.postStep = 20;
                            break;
                        }
                        break;
                    }
                    // Details are requested only when requests are pending; with none the chain
                    // skips to the list request.
                    case 20: {
                        if (this.screen.getPendingRequestCount() <= 0) {
                            this.postStep = 40;
                            break;
                        }
                        this.screen.requestPresentDetails();
                        this.postStep = 30;
                        break;
                    }
                    case 30: {
                        final int requestResult2 = this.screen.getRequestResult(5);
                        if (requestResult2 <= 0) {
                            if (requestResult2 < 0) {
                                this.errorKind = 2;
                                this.nextState = 460;
                                break;
                            }
                            this.postStep = 40;
                            break;
                        }
                        break;
                    }
                    case 40: {
                        this.screen.requestPresentList();
                        this.postStep = 50;
                        break;
                    }
                    case 50: {
                        final int requestResult3 = this.screen.getRequestResult(4);
                        if (requestResult3 <= 0) {
                            if (requestResult3 < 0) {
                                this.errorKind = 2;
                                this.nextState = 460;
                                break;
                            }
                            // On a good list result the post data is parsed and both panels are
                            // rebuilt before the list becomes interactive.
                            this.screen.parsePost();
                            this.reloadPresents();
                            this.postStep = 100;
                            break;
                        }
                        break;
                    }
                    // Idle list: close (20) clears both scroll positions and returns to the town.
                    case 100: {
                        if (this.isButtonClicked(20)) {
                            this.exitFlag = 1;
                            this.screen.playSe(1);
                        }
                        if (this.exitFlag == 1) {
                            this.getPanel(3).resetScroll();
                            this.getPanel(4).resetScroll();
                            this.nextState = 0;
                            break;
                        }
                        // Panel 3 drives scrolling and selection and panel 4 copies them, so both
                        // lists move as one; the touch result is read from panel 4.
                        final SelectableListMenu panel = this.getPanel(3);
                        final SelectableListMenu panel2 = this.getPanel(4);
                        panel.updateScroll(this.input);
                        panel2.updateScroll(this.input);
                        panel.copyStateTo(panel2);
                        panel.copySelectionTo(panel2);
                        panel.findTouchedItem(this.input);
                        final int selection = panel2.findTouchedItem(this.input);
                        if (selection >= 0) {
                            // Receiving needs the running timer; without it the offline error
                            // (kind 2) is shown.
                            if (!this.screen.isTimerRunning()) {
                                this.errorKind = 2;
                                this.nextState = 460;
                                break;
                            }
                            // Value 0 of a row is the entry index stored when the panel was
                            // filled, used here as the item id.
                            final int itemId = panel2.getValue(selection, 0);
                            if (!this.screen.isInTimeWindow(itemId)) {
                                this.errorKind = 1;
                                this.nextState = 460;
                                break;
                            }
                            // With room for the item it is received, the lists are rebuilt and
                            // step 120 refreshes details; without room, error kind 0 is shown.
                            if (this.screen.hasCapacityForItem(itemId)) {
                                final String s3 = "receive present:" + itemId;
                                GameScreen.debugLog();
                                this.screen.receivePresent(itemId);
                                this.reloadPresents();
                                this.postStep = 120;
                                break;
                            }
                            this.errorKind = 0;
                            this.nextState = 460;
                            break;
                        }
                        else {
                            // With no row touched, receive-all (21) is enabled only while panel 3
                            // has rows; code input (25) is always reachable.
                            this.showButton(21);
                            if (panel.getItemCount() <= 0) {
                                this.disableButton(21);
                            }
                            else {
                                this.enableButton(21);
                            }
                            if (this.isButtonClicked(21)) {
                                this.nextState = 450;
                                this.screen.playSe(1);
                                break;
                            }
                            if (this.isButtonClicked(25)) {
                                this.nextState = 470;
                                this.screen.playSe(1);
                                break;
                            }
                            break;
                        }
                    }
                    // Steps 120 and 130 repeat the detail refresh of steps 20 and 30 but end back
                    // at the idle list instead of requesting the list again.
                    case 120: {
                        if (this.screen.getPendingRequestCount() <= 0) {
                            this.postStep = 100;
                            break;
                        }
                        this.screen.requestPresentDetails();
                        this.postStep = 130;
                        break;
                    }
                    case 130: {
                        final int requestResult4 = this.screen.getRequestResult(5);
                        if (requestResult4 <= 0) {
                            if (requestResult4 < 0) {
                                this.errorKind = 2;
                                this.nextState = 460;
                                break;
                            }
                            this.postStep = 100;
                            break;
                        }
                        break;
                    }
                    // An unknown step restarts the chain from 0.
                    default: {
                        this.postStep = 0;
                        break;
                    }
                }
                break;
            }
            // Receive-all confirm: close (10), cancel (22) or back return to the list without
            // changing postStep.
            case 450: {
                if (this.isButtonClicked(10)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.isButtonClicked(22)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.screen.isBackPressed()) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.exitFlag == 1) {
                    this.nextState = 401;
                    break;
                }
                // Confirming receives everything, rebuilds the lists and refreshes details through
                // step 120.
                if (this.isButtonClicked(23)) {
                    this.screen.receiveAllPresents();
                    this.reloadPresents();
                    this.postStep = 120;
                    this.nextState = 401;
                    break;
                }
                break;
            }
            // Error dialog: dismissing it by close, back or OK (24) leaves for map 0 on a
            // communication error and returns to the list for the other two kinds.
            case 460: {
                if (this.isButtonClicked(10)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.screen.isBackPressed()) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.exitFlag == 1) {
                    if (this.errorKind == 2) {
                        this.screen.setMapIndex(0);
                    }
                    else {
                        this.nextState = 401;
                    }
                    break;
                }
                if (this.isButtonClicked(24)) {
                    if (this.errorKind == 2) {
                        this.screen.setMapIndex(0);
                    }
                    else {
                        this.nextState = 401;
                    }
                    break;
                }
                break;
            }
            // Clears the previous code, then falls through to 471 in the same frame.
            case 470: {
                this.campaignCode = null;
                this.nextState = 471;
            }
            case 471: {
                // Takes a code delivered by the input dialog once, clearing it on the activity so
                // it is not read again.
                if (this.screen.activity.pendingCode != null) {
                    this.campaignCode = this.screen.activity.pendingCode;
                    this.screen.activity.pendingCode = null;
                }
                if (this.isButtonClicked(26)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.isButtonClicked(10)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.exitFlag == 1) {
                    this.nextState = 401;
                    break;
                }
                this.showButton(27);
                // OK (27) needs at least one non-whitespace character; "  " leaves it disabled.
                final boolean b2 = this.campaignCode != null && !this.campaignCode.isEmpty() && !this.campaignCode.trim().isEmpty();
                if (b2) {
                    this.enableButton(27);
                }
                else {
                    this.disableButton(27);
                }
                if (this.isButtonClicked(27)) {
                    this.screen.submitCampaignCode(this.campaignCode);
                    this.nextState = 472;
                    break;
                }
                // Tapping the field (28) opens the text input with the current code and a length
                // of 8; the result arrives later through pendingCode.
                if (this.isButtonClicked(28)) {
                    this.screen.playSe(1);
                    this.screen.showInputDialog(this.campaignCode, 8);
                    break;
                }
                break;
            }
            // Waits while the code request is in flight, then shows its result.
            case 472: {
                if (this.screen.getRequestResult(6) <= 0) {
                    this.nextState = 480;
                    break;
                }
                break;
            }
            case 480: {
                if (this.isButtonClicked(10)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.screen.isBackPressed()) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                final int requestResult5 = this.screen.getRequestResult(6);
                if (this.exitFlag == 1) {
                    // After a verified code (result 0) the whole present flow reloads from state
                    // 400; any other result returns to the list as it was.
                    if (requestResult5 == 0) {
                        this.nextState = 400;
                    }
                    else {
                        this.nextState = 401;
                    }
                    break;
                }
                if (this.isButtonClicked(24)) {
                    if (requestResult5 == 0) {
                        this.nextState = 400;
                    }
                    else {
                        this.nextState = 401;
                    }
                    break;
                }
                break;
            }
            // Starts the news request, sets counter 2 to 2 and falls into 501, which waits until
            // mission 2 becomes active before returning to the town.
            case 500: {
                this.screen.activity.startRequest();
                this.screen.setCounter(2, 2);
                this.setState(501);
            }
            case 501: {
                if (this.screen.isMissionActive(2)) {
                    this.nextState = 0;
                    break;
                }
                break;
            }
            // Help uses three stacked dialogs on screen.activeSlot 0, 1 and 2: a touch on one
            // records the choice, disables it and opens the next; closing one releases it and
            // re-enables the one below.
            case 600: {
                if (this.screen.activeSlot == 0) {
                    if (this.screen.dialogs[0] == null) {
                        this.screen.dialogs[0] = this.screen.buildLayout(29);
                    }
                    else {
                        // A dialog built this frame is only polled from the next frame on.
                        this.screen.cursorIndex = this.screen.dialogs[0].findTouchedItem(this.input);
                        if (this.screen.cursorIndex >= 0) {
                            this.screen.activeSlot = 1;
                            this.screen.dialogs[0].disable();
                        }
                        if (this.screen.isCloseRequested(this.screen.dialogs[0], 0)) {
                            this.exitFlag = 1;
                        }
                        if (this.exitFlag == 1) {
                            GameScreen.releaseIfPresent(this.screen.dialogs, 0);
                            this.nextState = 0;
                        }
                    }
                }
                // Checked after the level 0 block, so a touch there builds dialog 1 within the
                // same frame.
                if (this.screen.activeSlot == 1) {
                    if (this.screen.dialogs[1] == null) {
                        this.screen.dialogs[1] = this.screen.buildLayout(30);
                    }
                    else {
                        this.screen.cursorX = this.screen.dialogs[1].findTouchedItem(this.input);
                        if (this.screen.cursorX >= 0) {
                            this.screen.activeSlot = 2;
                            this.screen.dialogs[1].disable();
                        }
                        if (this.screen.isCloseRequested(this.screen.dialogs[1], 0)) {
                            this.exitFlag = 1;
                        }
                        // Closing level 1 re-enables dialog 0, which stays allocated while a
                        // deeper level is open.
                        if (this.exitFlag == 1) {
                            GameScreen.releaseIfPresent(this.screen.dialogs, 1);
                            this.screen.activeSlot = 0;
                            this.screen.dialogs[0].enable();
                        }
                    }
                }
                if (this.screen.activeSlot != 2) {
                    break;
                }
                // Dialog 2 only shows content and closes; the code reads no selection from it.
                if (this.screen.dialogs[2] == null) {
                    this.screen.dialogs[2] = this.screen.buildLayout(31);
                    break;
                }
                if (this.screen.isCloseRequested(this.screen.dialogs[2], 0)) {
                    this.exitFlag = 1;
                }
                if (this.exitFlag != 1) {
                    break;
                }
                GameScreen.releaseIfPresent(this.screen.dialogs, 2);
                this.screen.activeSlot = 1;
                this.screen.dialogs[1].enable();
                break;
            }
            // Return-to-title prompt: the text window is built once and reused until a row is
            // touched.
            case 700: {
                if (this.screen.confirmWindow == null) {
                    if (this.savedN == 0) {
                        this.screen.confirmWindow = this.screen.buildTextWindow(0, "\u30bf\u30a4\u30c8\u30eb\u306b\u623b\u3063\u3066\u3082\u3088\u308d\u3057\u3044\u3067\u3059\u304b\uff1f");
                        this.screen.confirmWindow.setItemText(0, "\u3044\u3044\u3048");
                        this.screen.confirmWindow.setItemText(1, "\u306f\u3044");
                    }
                    else {
                        this.screen.confirmWindow = this.screen.buildTextWindow(0, "Return to title?");
                        this.screen.confirmWindow.setItemText(0, "No");
                        this.screen.confirmWindow.setItemText(1, "Yes");
                    }
                }
                this.screen.confirmWindow.updateScroll(this.screen.drawer);
                if (this.screen.confirmWindow.findTouchedItem(this.screen.drawer) >= 0) {
                    final int selected = this.screen.confirmWindow.getSelectedValue();
                    this.screen.closeTextWindow();
                    // A selected value of 0 calls returnToTitle; any other value just closes the
                    // prompt and returns to the town.
                    if (selected == 0) {
                        this.screen.returnToTitle();
                        break;
                    }
                    this.exitFlag = 1;
                }
                if (this.exitFlag == 1) {
                    this.nextState = 0;
                    break;
                }
                break;
            }
            // Offline notice: close, back or OK all return to the town.
            case 800: {
                if (this.isButtonClicked(10)) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.screen.isBackPressed()) {
                    this.exitFlag = 1;
                    this.screen.playSe(1);
                }
                if (this.exitFlag == 1) {
                    this.nextState = 0;
                    break;
                }
                if (this.isButtonClicked(24)) {
                    this.nextState = 0;
                    break;
                }
                break;
            }
        }
    }
    
    /**
     * Draws the current state; each case paints the town and the dim layer first, then its own
     * window on top.
     */
    @Override
    public final void onExitStep() {
        switch (this.currentState) {
            case 0: {
                this.drawScene();
                this.drawTransitionFrame();
                // In debug mode the overlay is reset each frame before writing its two lines.
                if (this.screen.debugMode) {
                    this.overlay.reset();
                    if (this.savedN == 0) {
                        this.overlay.drawAndMove(this.screen, "\u30db\u30fc\u30e0");
                    }
                    else {
                        this.overlay.drawAndMove(this.screen, "Home");
                    }
                    this.overlay.drawAndMove(this.screen, this.nextScene);
                    break;
                }
                break;
            }
            // Collection dialog: a 545 by 350 window with the countdown, the amount that would be
            // collected, the cancel and receive buttons, and three time-skip tiles.
            case 100: {
                this.drawScene();
                this.drawTransitionFrame();
                this.screen.computeX(1);
                final int n = (this.view.designWidth - 545) / 2 + 0;
                final int n2 = n + 272;
                this.screen.drawSpriteAt(n, 100, 545, 350);
                this.screen.setViewport(n, 100, 545, 350);
                if (this.savedN == 0) {
                    this.screen.drawLabel("\u30ad\u30e9\u30ea\u56de\u53ce", 4, n2 - 130, 80, 260);
                }
                else {
                    this.screen.drawLabel("Collect Kilari", 4, n2 - 130, 80, 260);
                }
                this.drawMarker(n + 545 - this.windowWidth() * 2 / 3, 100 - this.windowHeight() / 3);
                // Cancel sits left of the window centre with a 20-pixel gap and receive starts 20
                // right of it, both 200 wide.
                final int n3 = n2 - 200 - 20;
                // Buttons are placed from the item height; with an item height of 80 they start at
                // 386 - 80 - 50 = 256.
                final int n4 = 386 - this.screen.getItemHeight(3) - 25 - 25;
                String s;
                if (this.savedN == 0) {
                    this.drawTitledButton(12, n3, n4, 200, "\u30ad\u30e3\u30f3\u30bb\u30eb", true);
                    this.addTextButton(11, n2 + 20, n4, "\u53d7\u3051\u53d6\u308b");
                    final String s2 = "\u6b21\u306e\u56de\u53ce\u307e\u3067" + this.formatCountdown();
                    this.view.drawText(s2, n2, 160.0f, 3);
                    s = "\u56de\u53ce\u91cf:";
                }
                else {
                    this.drawTitledButton(12, n3, n4, 200, "Cancel", true);
                    this.addTextButton(11, n2 + 20, n4, "Receive");
                    final String s2 = "Until next collection  " + this.formatCountdown();
                    this.view.drawText(s2, n2, 160.0f, 3);
                    s = "# collected:";
                }
                // Right-aligns the label so it ends 15 pixels left of centre, and the number
                // starts 5 pixels right of it.
                final int n5 = n2 - this.view.measureTextWidth(s) - 15;
                this.view.drawText(s, n5, 210.0f, 2);
                this.screen.drawNumber(0, this.screen.sumItemValues(), n2 + 5, 210, 5);
                final int n6 = 450 - this.screen.getItemHeight(3) - 25;
                final int n7 = n2 - 65;
                // The middle tile is centred at n2 - 65 and the side tiles are 145 away (130 width
                // plus a 15 gap); for a centre of 479 they start at 269, 414 and 559.
                this.drawHoursPanel(15, hoursPerStep(1), optionCost(1), n7, n6);
                this.drawHoursPanel(14, hoursPerStep(0), optionCost(0), n7 - 130 - 15, n6);
                this.drawHoursPanel(16, hoursPerStep(2), optionCost(2), n7 + 130 + 15, n6);
                break;
            }
            // Purchase confirm: explains the skip of the chosen option and shows the purchase
            // button and point balance.
            case 200: {
                this.drawScene();
                this.drawTransitionFrame();
                this.screen.computeX(1);
                final int n5 = (this.view.designWidth - 545) / 2 + 0;
                final int n6 = n5 + 272;
                this.screen.drawSpriteAt(n5, 100, 545, 350);
                this.screen.setViewport(n5, 100, 545, 350);
                if (this.savedN == 0) {
                    this.screen.drawLabel("\u30ad\u30e9\u30ea\u56de\u53ce", 4, n6 - 130, 80, 260);
                }
                else {
                    this.screen.drawLabel("Collect Kilari", 4, n6 - 130, 80, 260);
                }
                this.drawMarker(n5 + 545 - this.windowWidth() * 2 / 3, 100 - this.windowHeight() / 3);
                final int n7 = n6 - 200 - 20;
                final int n8 = 361;
                if (this.savedN == 0) {
                    this.drawTitledButton(18, n7, n8, 200, "\u30ad\u30e3\u30f3\u30bb\u30eb", true);
                }
                else {
                    this.drawTitledButton(18, n7, n8, 200, "Cancel", true);
                }
                // The purchase button receives the chosen option's cost.
                this.screen.drawPurchaseButton(this.buttons, n6 + 20, optionCost(this.selectedIndex));
                if (this.savedN == 0) {
                    final String s9 = "\u5fb4\u53ce\u307e\u3067\u306e\u6642\u9593\u3092" + hoursPerStep(this.selectedIndex) + "\u6642\u9593\u9032\u3081\u307e\u3059";
                    this.screen.resetTextStyle();
                    this.view.drawText(s9, n6, 160.0f, 3);
                    this.view.drawText("\u8cfc\u5165\u3059\u308b\u3068\u3059\u3050\u306b\u767a\u52d5\u3057\u307e\u3059", n6, 190.0f, 3);
                    this.view.drawText("\u8cfc\u5165\u3057\u307e\u3059\u304b\uff1f", n6, 250.0f, 3);
                }
                else {
                    final String s16 = "Move time to collection ahead by " + hoursPerStep(this.selectedIndex) + " hours";
                    this.screen.resetTextStyle();
                    this.view.drawText(s16, n6, 160.0f, 3);
                    this.view.drawText("Activates immediately upon purchase", n6, 190.0f, 3);
                    this.view.drawText("Purchase?", n6, 250.0f, 3);
                }
                final int n9 = n6 - 50;
                this.screen.drawPointBalance(n9);
                break;
            }
            case 300: {
                this.drawScene();
                this.drawTransitionFrame();
                this.drawTempleWindow();
                break;
            }
            case 400:
            case 401: {
                this.drawScene();
                this.drawTransitionFrame();
                this.drawReceiveWindow();
                break;
            }
            // Receive-all confirm; the present list is drawn before the dim layer so it shows
            // dimmed under this window.
            case 450: {
                this.drawScene();
                this.drawReceiveWindow();
                this.drawTransitionFrame();
                this.screen.computeX(1);
                final int n10 = (this.view.designWidth - 600) / 2 + 0;
                final int n11 = n10 + 300;
                this.screen.drawSpriteAt(n10, 150, 600, 250);
                this.screen.setViewport(n10, 150, 600, 250);
                if (this.savedN == 0) {
                    this.screen.drawLabel("\u5168\u90e8\u53d7\u3051\u53d6\u308b", 4, n11 - 130, 130, 260);
                }
                else {
                    this.screen.drawLabel("Receive all", 4, n11 - 130, 130, 260);
                }
                this.drawMarker(n10 + 600 - this.windowWidth() * 2 / 3, 150 - this.windowHeight() / 3);
                final int n12 = n11 - 200 - 20;
                final int n13 = 311;
                if (this.savedN == 0) {
                    this.drawTitledButton(22, n12, n13, 200, "\u30ad\u30e3\u30f3\u30bb\u30eb", true);
                }
                else {
                    this.drawTitledButton(22, n12, n13, 200, "Cancel", true);
                }
                final int n14 = n11 + 20;
                if (this.savedN == 0) {
                    this.addTextButton(23, n14, n13, "\u5168\u90e8\u53d7\u3051\u53d6\u308b");
                }
                else {
                    this.addTextButton(23, n14, n13, "Receive all");
                }
                this.screen.resetTextStyle();
                if (this.savedN == 0) {
                    this.view.drawText("\u8d08\u308a\u7269\u3092\u5168\u90e8\u53d7\u3051\u53d6\u308a\u307e\u3059\u304b\uff1f", n11, 225.0f, 3);
                    this.view.drawText("\u6240\u6301\u6570\u306e\u4e0a\u9650\u306b\u9054\u3057\u3066\u3044\u308b\u3082\u306e\u306f\u53d7\u3051\u53d6\u308c\u307e\u305b\u3093", n11, 265.0f, 3);
                    break;
                }
                this.view.drawText("Receive all gifts?", n11, 225.0f, 3);
                this.view.drawText("Cannot receive more than maximum space.", n11, 265.0f, 3);
                break;
            }
            // Error dialog: the title and two lines come from errorKind, with a generic title for
            // kind 0.
            case 460: {
                this.drawScene();
                this.drawReceiveWindow();
                this.drawTransitionFrame();
                this.screen.computeX(1);
                final int n15 = (this.view.designWidth - 600) / 2 + 0;
                final int n16 = n15 + 300;
                this.screen.drawSpriteAt(n15, 150, 600, 250);
                this.screen.setViewport(n15, 150, 600, 250);
                String s32;
                if (this.savedN == 0) {
                    s32 = "\u53d7\u3051\u53d6\u308a\u5931\u6557";
                }
                else {
                    s32 = "Failed to Receive";
                }
                // Kinds 1 and 2 replace the default title; kind 0 keeps it.
                switch (this.errorKind) {
                    case 1: {
                        if (this.savedN == 0) {
                            s32 = "\u671f\u9650\u5207\u308c";
                            break;
                        }
                        s32 = "Period has Expired";
                        break;
                    }
                    case 2: {
                        if (this.savedN == 0) {
                            s32 = "\u30aa\u30d5\u30e9\u30a4\u30f3";
                            break;
                        }
                        s32 = "Offline";
                        break;
                    }
                }
                this.screen.drawLabel(s32, 4, n16 - 130, 130, 260);
                this.drawMarker(n15 + 600 - this.windowWidth() * 2 / 3, 150 - this.windowHeight() / 3);
                this.addTextButton(24, n16 - 100, 311, "OK");
                this.screen.resetTextStyle();
                String s33;
                String s36;
                if (this.savedN == 0) {
                    switch (this.errorKind) {
                        case 0: {
                            s33 = "\u6240\u6301\u6570\u306e\u4e0a\u9650\u306b\u9054\u3057\u3066\u3044\u308b\u305f\u3081";
                            break;
                        }
                        case 1: {
                            s33 = "\u30d7\u30ec\u30bc\u30f3\u30c8\u306e\u6709\u52b9\u671f\u9650\u304c\u5207\u308c\u3066\u3044\u308b\u305f\u3081";
                            break;
                        }
                        case 2: {
                            s33 = "\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f";
                            break;
                        }
                        default: {
                            s33 = "";
                            break;
                        }
                    }
                    this.view.drawText(s33, n16, 225.0f, 3);
                    switch (this.errorKind) {
                        case 0: {
                            s36 = "\u53d7\u3051\u53d6\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093";
                            break;
                        }
                        case 1: {
                            s36 = "\u53d7\u3051\u53d6\u308b\u3053\u3068\u304c\u3067\u304d\u307e\u305b\u3093\u3067\u3057\u305f";
                            break;
                        }
                        case 2: {
                            s36 = "\u96fb\u6ce2\u74b0\u5883\u306e\u826f\u3044\u5834\u6240\u3067\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u4e0b\u3055\u3044";
                            break;
                        }
                        default: {
                            s36 = "";
                            break;
                        }
                    }
                    this.view.drawText(s36, n16, 265.0f, 3);
                    break;
                }
                switch (this.errorKind) {
                    case 0: {
                        s33 = "Maximum space has been reached.";
                        break;
                    }
                    case 1: {
                        s33 = "Present expiration date has been reached.";
                        break;
                    }
                    case 2: {
                        s33 = "Communication error.";
                        break;
                    }
                    default: {
                        s33 = "";
                        break;
                    }
                }
                this.view.drawText(s33, n16, 225.0f, 3);
                switch (this.errorKind) {
                    case 0: {
                        s36 = "Present cannot be received.";
                        break;
                    }
                    case 1: {
                        s36 = "Present could not be received.";
                        break;
                    }
                    case 2: {
                        s36 = "Please try again in an area with better reception.";
                        break;
                    }
                    default: {
                        s36 = "";
                        break;
                    }
                }
                this.view.drawText(s36, n16, 265.0f, 3);
                break;
            }
            // Code-input dialog, shared by 470 to 472 so the window stays up while the request is
            // pending.
            case 470:
            case 471:
            case 472: {
                this.drawScene();
                this.drawReceiveWindow();
                this.drawTransitionFrame();
                this.screen.computeX(1);
                final int n17 = (this.view.designWidth - 600) / 2 + 0;
                final int n18 = n17 + 300;
                this.screen.drawSpriteAt(n17, 150, 600, 300);
                this.screen.setViewport(n17, 150, 600, 300);
                this.drawMarker(n17 + 600 - this.windowWidth() * 2 / 3, 150 - this.windowHeight() / 3);
                this.drawBackButton(26, n18 - 200 - 20, 361, 200);
                final int n19 = n18 + 20;
                if (this.savedN == 0) {
                    this.addTextButton(27, n19, 361, "\u78ba\u5b9a");
                }
                else {
                    this.addTextButton(27, n19, 361, "OK");
                }
                this.screen.resetTextStyle();
                if (this.savedN == 0) {
                    this.view.drawText("8\u6841\u306e\u30ad\u30e3\u30f3\u30da\u30fc\u30f3\u30b3\u30fc\u30c9\u3092", n18, 200.0f, 3);
                    this.view.drawText("\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044", n18, 225.0f, 3);
                }
                else {
                    this.view.drawText("Please input 8-digit", n18, 200.0f, 3);
                    this.view.drawText("campaign code.", n18, 225.0f, 3);
                }
                final int n20 = n18 - 250;
                this.screen.resetTextStyle();
                // The field sprite is created on first use and drawn only once idle; it is scaled
                // and framed every frame either way.
                if (!GameScreen.isCreated(this.buttons, 28)) {
                    this.loadButton(28);
                }
                if (this.isButtonReady(28)) {
                    this.drawButtonAt(28, 500, 80, n20, 260);
                }
                this.buttons[28].applyScale(this.view);
                this.screen.drawTiledFrame(1, n20, 260, 500, 80);
                // Draws the typed code centred in the 500-wide field.
                this.view.drawText(this.campaignCode, n20 + 250, 300.0f, 3);
                this.view.setColorRgb(1.0f, 1.0f, 1.0f);
                break;
            }
            // Result of the code request: 0 verified, -2 input failed, -3 already used, -4 already
            // done on this device, anything else a communication failure. The -4 message spans
            // both lines.
            case 480: {
                this.drawScene();
                this.drawReceiveWindow();
                this.drawTransitionFrame();
                this.screen.computeX(1);
                final int requestResult6 = this.screen.getRequestResult(6);
                final int n21 = (this.view.designWidth - 600) / 2 + 0;
                final int n22 = n21 + 300;
                this.screen.drawSpriteAt(n21, 150, 600, 300);
                this.screen.setViewport(n21, 150, 600, 300);
                this.drawMarker(n21 + 600 - this.windowWidth() * 2 / 3, 150 - this.windowHeight() / 3);
                this.addTextButton(24, n22 - 100, 361, "OK");
                this.screen.resetTextStyle();
                String s49;
                String s50;
                if (this.savedN == 0) {
                    switch (requestResult6) {
                        default: {
                            s49 = "\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f";
                            break;
                        }
                        case -2: {
                            s49 = "\u30b3\u30fc\u30c9\u306e\u5165\u529b\u306b\u5931\u6557\u3057\u307e\u3057\u305f";
                            break;
                        }
                        case -3: {
                            s49 = "\u5165\u529b\u3055\u308c\u305f\u30b3\u30fc\u30c9\u306f\u65e2\u306b\u4f7f\u7528\u3055\u308c\u3066\u3044\u307e\u3059";
                            break;
                        }
                        case -4: {
                            s49 = "\u304a\u4f7f\u3044\u306e\u7aef\u672b\u3067\u306f\u65e2\u306b\u30ad\u30e3\u30f3\u30da\u30fc\u30f3\u30b3\u30fc\u30c9\u306e";
                            break;
                        }
                        case 0: {
                            s49 = "\u30ad\u30e3\u30f3\u30da\u30fc\u30f3\u30b3\u30fc\u30c9\u306e\u8a8d\u8a3c\u306b\u6210\u529f\u3057\u307e\u3057\u305f";
                            break;
                        }
                    }
                    this.view.drawText(s49, n22, 250.0f, 3);
                    switch (requestResult6) {
                        default: {
                            s50 = "\u96fb\u6ce2\u74b0\u5883\u306e\u826f\u3044\u5834\u6240\u3067\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u4e0b\u3055\u3044";
                            break;
                        }
                        case -3: {
                            s50 = "";
                            break;
                        }
                        case -2: {
                            s50 = "\u5185\u5bb9\u3092\u304a\u78ba\u304b\u3081\u306e\u4e0a\u3001\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u4e0b\u3055\u3044";
                            break;
                        }
                        case -4: {
                            s50 = "\u8a8d\u8a3c\u304c\u5b8c\u4e86\u3057\u3066\u3044\u307e\u3059";
                            break;
                        }
                        case 0: {
                            s50 = "";
                            break;
                        }
                    }
                }
                else {
                    switch (requestResult6) {
                        default: {
                            s49 = "Communication failure.";
                            break;
                        }
                        case -2: {
                            s49 = "Code input failed.";
                            break;
                        }
                        case -3: {
                            s49 = "Entered code has already been used.";
                            break;
                        }
                        case -4: {
                            s49 = "A campaign code has already been";
                            break;
                        }
                        case 0: {
                            s49 = "Campaign code verified.";
                            break;
                        }
                    }
                    this.view.drawText(s49, n22, 250.0f, 3);
                    switch (requestResult6) {
                        default: {
                            s50 = "Please try again when data reception is better.";
                            break;
                        }
                        case -3: {
                            s50 = "";
                            break;
                        }
                        case -2: {
                            s50 = "Please confirm code and try again.";
                            break;
                        }
                        case -4: {
                            s50 = "verified for this device.";
                            break;
                        }
                        case 0: {
                            s50 = "";
                            break;
                        }
                    }
                }
                this.view.drawText(s50, n22, 290.0f, 3);
                break;
            }
            case 500:
            case 501: {
                this.drawScene();
                this.drawTransitionFrame();
                break;
            }
            // Help shows a fixed title at level 0 and the chosen menuText entry at levels 1 and 2.
            case 600: {
                this.drawScene();
                this.drawTransitionFrame();
                String s54;
                if (this.savedN == 0) {
                    s54 = "\u30d8\u30eb\u30d7";
                }
                else {
                    s54 = "Help";
                }
                // menuText.japanese is used when savedN is 0 and menuText.english otherwise,
                // indexed by the choice made at level 0.
                if (this.screen.activeSlot == 1 || this.screen.activeSlot == 2) {
                    if (this.screen.cursorIndex >= 0) {
                        if (this.savedN == 0) {
                            s54 = this.screen.menuText.japanese[this.screen.cursorIndex];
                        }
                        else {
                            s54 = this.screen.menuText.english[this.screen.cursorIndex];
                        }
                    }
                }
                this.screen.drawLabel(s54, 4, 350, 36, 260);
                break;
            }
            case 700: {
                this.drawScene();
                this.drawTransitionFrame();
                break;
            }
            // Offline notice with a fixed 600 by 250 window and an OK button.
            case 800: {
                this.drawScene();
                this.drawTransitionFrame();
                this.screen.computeX(1);
                final int n23 = (this.view.designWidth - 600) / 2 + 0;
                final int n24 = n23 + 300;
                this.screen.drawSpriteAt(n23, 150, 600, 250);
                this.screen.setViewport(n23, 150, 600, 250);
                String s55;
                if (this.savedN == 0) {
                    s55 = "\u30aa\u30d5\u30e9\u30a4\u30f3";
                }
                else {
                    s55 = "Offline";
                }
                this.screen.drawLabel(s55, 4, n24 - 130, 130, 260);
                this.drawMarker(n23 + 600 - this.windowWidth() * 2 / 3, 150 - this.windowHeight() / 3);
                this.addTextButton(24, n24 - 100, 311, "OK");
                this.screen.resetTextStyle();
                if (this.savedN == 0) {
                    this.view.drawText("\u901a\u4fe1\u306b\u5931\u6557\u3057\u307e\u3057\u305f", n24, 225.0f, 3);
                    this.view.drawText("\u96fb\u6ce2\u74b0\u5883\u306e\u826f\u3044\u5834\u6240\u3067\u3082\u3046\u4e00\u5ea6\u304a\u8a66\u3057\u4e0b\u3055\u3044", n24, 265.0f, 3);
                    break;
                }
                this.view.drawText("Communication failure.", n24, 225.0f, 3);
                this.view.drawText("Please try again when data reception is better.", n24, 265.0f, 3);
                break;
            }
        }
    }
    
    /**
     * Enters the town and resets to state 0 every time; only when b is true does it load images
     * and create the shared arrays, so a start with b false depends on an earlier true start.
     */
    @Override
    public final void onStart(final boolean b) {
        this.screen.enterTown();
        this.setState(0);
        if (b) {
            this.screen.loadTownImages();
            // Binds the sprite array to the screen's frames rather than allocating one.
            this.buttons = this.screen.animFrames;
            GameScreen.updateSlot(this.buttons, 29);
            this.panels = new SelectableListMenu[5];
            this.overlay = new BouncingText(-this.view.letterboxX, 120);
            // The collection countdown needs the timer. onEnterStep falls back to frame deltas
            // only while it is stopped.
            if (!this.screen.isTimerRunning()) {
                this.screen.startTimer();
            }
        }
    }
    
    /**
     * Always returns -2 to the caller.
     */
    @Override
    public final int onExit() {
        return -2;
    }
    
    /**
     * Undoes onStart: clears mission items, releases all five panels and the town images and
     * closes any text window; panels is null afterwards.
     */
    @Override
    public final void onCleanup() {
        this.screen.clearMissionItems();
        GameScreen.releaseAll(this.panels, 5);
        this.panels = null;
        this.screen.releaseTownImages();
        this.screen.closeTextWindow();
    }
    
    /**
     * Draws the town: facility buttons in footerOrder, the screen-level buttons placed relative to
     * computeX and computeY, and a scaled banner at the bottom.
     */
    private void drawScene() {
        for (int i = 0; i < this.footerOrderLength; ++i) {
            final int n = this.footerOrder[i];
            if (!this.isUnlockedButton(n)) {
                final BitmapBuffer giftItem = this.findGiftItem(n);
                if (giftItem != null) {
                    // The sprite's highlight is saved and restored so the forced shop highlight
                    // lasts for this one draw only.
                    final boolean highlighted = this.buttons[n].highlighted;
                    if (this.isShopSlot(n)) {
                        this.buttons[n].highlighted = true;
                    }
                    this.buttons[n].draw(this.view, giftItem);
                    if (this.isShopSlot(n)) {
                        this.buttons[n].applyScale(this.view);
                    }
                    // Each facility draws a fixed overlay image at a fixed design position after
                    // its sprite.
                    switch (n) {
                        case 8: {
                            this.view.drawTextureAt(this.screen.townImages[15], 670.0f, 152.0f, 0);
                            break;
                        }
                        case 5: {
                            this.view.drawTextureAt(this.screen.townImages[7], 395.0f, 155.0f, 0);
                            break;
                        }
                        case 7: {
                            this.view.drawTextureAt(this.screen.townImages[11], 107.0f, 199.0f, 0);
                            break;
                        }
                        case 9: {
                            this.view.drawTextureAt(this.screen.townImages[9], 750.0f, 305.0f, 0);
                            break;
                        }
                        case 6: {
                            this.view.drawTextureAt(this.screen.townImages[3], 36.0f, 391.0f, 0);
                            break;
                        }
                    }
                    this.view.setColorRgb(1.0f, 1.0f, 1.0f);
                    this.buttons[n].highlighted = highlighted;
                }
            }
        }
        // Buttons 3 and 4 share one row at the top-left anchor, 4 placed right of image 102 with a
        // 10-pixel gap.
        final int computeX = this.screen.computeX(0);
        final int computeY = this.screen.computeY(0);
        this.drawConditionalButton(3, 102, computeX, computeY);
        this.drawConditionalButton(4, 105, computeX + (this.screen.getButtonImage(102).width + 10), computeY);
        if (this.screen.isSequencing()) {
            this.screen.updateStoryEvents();
        }
        // While mission 1 is active, buttons 1, 2 and 19 are placed right to left from computeX(4)
        // with 5-pixel gaps, and button 19 is dropped 50 pixels.
        if (this.screen.isMissionActive(1)) {
            final int n12 = this.screen.computeX(4) - this.screen.getItemWidth(107);
            this.drawConditionalButton(1, 107, n12, computeY);
            GameScreen.isDemoMode();
            final int n13 = n12 - (this.screen.getItemWidth(108) + 5);
            this.drawConditionalButton(2, 108, n13, computeY);
            GameScreen.isTrialMode();
            // Button 19 uses image 0 when logged in to cloud backup and image 1 otherwise, and its
            // width shifts the spacing to match.
            final int n14 = CloudBackupHelper.isLoggedIn(this.screen.activity) ? 0 : 1;
            final int n15 = n13 - (this.screen.getItemWidth(n14) + 5);
            this.drawConditionalButton(19, n14, n15, computeY + 50);
            final int n16 = this.screen.computeX(4) - 130;
            this.drawConditionalButton(13, 103, n16, this.screen.computeY(0) + 120);
        }
        // Scales townImages[16] by 2.33, truncating: a 100 by 40 image draws 233 by 93.
        final BitmapBuffer bitmapBuffer6 = this.screen.townImages[16];
        final int n17 = (int)(bitmapBuffer6.width * 2.33);
        final int n18 = (int)(bitmapBuffer6.height * 2.33);
        final int computeX2 = this.screen.computeX(1);
        final int n19 = this.screen.computeY(8) + 50;
        this.view.drawTexture(bitmapBuffer6, computeX2, n19, n17, n18, 9);
    }
    
    /**
     * Town input: a pending exit opens the return-to-title prompt; otherwise, while mission 0 is
     * active, the facility buttons are refreshed, the button under the finger is marked, and a
     * release over a button picks its action.
     */
    private void updateMenu() {
        if (this.exitFlag == 1) {
            this.nextState = 700;
        }
        else {
            // With a party and the named flag 0_MAP_FIX clear, counter 1 is set to 5.
            if (this.screen.hasParty() && !this.screen.hud.isNamedFlagSet("0_MAP_FIX")) {
                this.screen.setCounter(1, 5);
            }
            // Loads each facility button from its level: buttons 5, 6, 8, 7 and 9 use levels from
            // keys 0 to 4.
            if (this.screen.isMissionActive(0)) {
                this.loadButtonGroup(5, 0);
                this.loadButtonGroup(6, 1);
                this.loadButtonGroup(8, 2);
                this.loadButtonGroup(7, 3);
                this.loadButtonGroup(9, 4);
                // Hover pass: of all non-shop buttons whose hit box contains the touch, the one
                // with the nearest centre wins; 999999 is a start above any screen distance.
                int n = -1;
                int n2 = 999999;
                for (int i = 0; i < this.menuOrderLength; ++i) {
                    final int n3 = this.menuOrder[i];
                    if (!this.isShopSlot(n3)) {
                        final int slotX = this.slotX(n3);
                        final int slotY = this.slotY(n3);
                        final int slotWidth = this.slotWidth(n3);
                        final int slotHeight = this.slotHeight(n3);
                        if (this.input.isHit(slotX, slotY, slotWidth, slotHeight)) {
                            final int distanceToTarget = this.distanceToTarget(n3);
                            if (distanceToTarget < n2) {
                                n2 = distanceToTarget;
                                n = i;
                            }
                        }
                    }
                }
                if (n >= 0 && n < this.menuOrderLength) {
                    final int n4 = this.menuOrder[n];
                    final ActorSprite actorSprite2 = this.buttons[n4];
                    actorSprite2.touched = true;
                    // Only buttons 1 to 4 and 13 get a blink frame; the others are only marked
                    // touched.
                    if (n4 == 1 || n4 == 2 || n4 == 3 || n4 == 4 || n4 == 13) {
                        this.screen.drawBlinkFrame(actorSprite2.getX(), actorSprite2.getY(), actorSprite2.getWidth(), actorSprite2.getHeight());
                    }
                }
                // Release pass: a button also needs its flag clear, the release inside its hit box
                // and the sprite's own hit test, and the nearest one is chosen.
                int n5 = -1;
                int n6 = 999999;
                for (int j = 0; j < this.menuOrderLength; ++j) {
                    final int n7 = this.menuOrder[j];
                    final ActorSprite actorSprite3 = this.buttons[n7];
                    if (!this.isUnlockedButton(n7) && !this.isShopSlot(n7)) {
                        final int slotX2 = this.slotX(n7);
                        final int slotY2 = this.slotY(n7);
                        final int slotWidth2 = this.slotWidth(n7);
                        final int slotHeight2 = this.slotHeight(n7);
                        if (this.input.isReleasedIn(slotX2, slotY2, slotWidth2, slotHeight2) && actorSprite3.hitTest(this.input)) {
                            final int distanceToTarget2 = this.distanceToTarget(n7);
                            if (distanceToTarget2 < n6) {
                                n6 = distanceToTarget2;
                                n5 = j;
                            }
                        }
                    }
                }
                if (n5 >= 0 && n5 < this.menuOrderLength) {
                    switch (this.menuOrder[n5]) {
                        case 0: {
                            this.nextScene = "UPGRADE";
                            break;
                        }
                        case 4: {
                            this.nextState = 100;
                            break;
                        }
                        case 13: {
                            this.screen.activeSlot = 0;
                            this.screen.cursorIndex = 0;
                            this.screen.cursorX = 0;
                            this.screen.cursorY = 0;
                            this.nextState = 600;
                            break;
                        }
                        case 19: {
                            CloudBackupHelper.startLogin(this.screen.activity, this.screen.backup);
                            break;
                        }
                        case 1: {
                            this.nextScene = "NEWS";
                            if (!this.screen.activity.isOnline()) {
                                this.nextState = 800;
                                break;
                            }
                            this.nextState = 500;
                            break;
                        }
                        // While the network state is 1 the present button does nothing; offline
                        // goes to the offline notice, otherwise to the present flow.
                        case 2: {
                            if (this.screen.getNetworkState() == 1) {
                                break;
                            }
                            if (!this.screen.activity.isOnline()) {
                                this.nextState = 800;
                                break;
                            }
                            this.nextScene = "POST";
                            this.nextState = 400;
                            break;
                        }
                        case 3: {
                            this.screen.setMapIndex(10);
                            break;
                        }
                        case 5: {
                            this.screen.setMapIndex(2);
                            break;
                        }
                        case 6: {
                            this.screen.setMapIndex(3);
                            break;
                        }
                        case 7: {
                            this.screen.setMapIndex(4);
                            break;
                        }
                        case 9: {
                            this.nextScene = "HAKUBUTUKAN";
                            this.screen.setMapIndex(6);
                            break;
                        }
                        case 8: {
                            this.nextScene = "KYOKAI";
                            this.nextState = 300;
                            break;
                        }
                        default: {
                            this.nextScene = "UNKNOWN:" + this.menuOrder[n5];
                            break;
                        }
                    }
                    // The tap sound plays for any chosen button, including one whose action was
                    // skipped.
                    this.screen.playSe(1);
                }
            }
        }
    }
    
    /**
     * Per-frame update before the state logic: steps the dim fade, advances the countdown,
     * refreshes the pending reward and clears the touched marks so updateMenu can set them again.
     */
    @Override
    public final void onEnterStep() {
        // State 0 is the only state that fades the dim layer out; all others fade it in.
        int n = 1;
        switch (this.currentState) {
            case 0: {
                n = 0;
                break;
            }
        }
        if (n != 0) {
            this.dimAlpha = MathUtils.clampOffset(this.dimAlpha, 0, 180, 30);
        }
        else {
            this.dimAlpha = MathUtils.clampOffsetNegated(this.dimAlpha, 180, 30);
        }
        // Fills in a missing start time. With the timer running, -1 is rebased so the time already
        // spent is kept, and 0 starts a fresh period; with it stopped, 0 becomes -1 with a fresh
        // period.
        if (this.screen.isTimerRunning()) {
            if (this.lastCollectTime < 0L) {
                // Example: a 6-hour period with 4 hours left and a reading of 10,000,000 gives
                // 10,000,000 - 7,200,000 = 2,800,000, so the next step again computes 4 hours
                // left.
                this.lastCollectTime = this.screen.currentElapsedTime() - (this.kirariPeriodMillis - this.remainingMillis);
            }
            else if (this.lastCollectTime == 0L) {
                this.lastCollectTime = this.screen.currentElapsedTime();
                this.kirariPeriodMillis = this.defaultPeriodMillis;
                this.remainingMillis = this.kirariPeriodMillis;
            }
        }
        else if (this.lastCollectTime == 0L) {
            this.lastCollectTime = -1L;
            this.kirariPeriodMillis = this.defaultPeriodMillis;
            this.remainingMillis = this.kirariPeriodMillis;
        }
        // With the timer the remaining time is recomputed from the start; without it the time
        // since the last mark is subtracted. The elapsed time must be read before markStartTime
        // resets the mark.
        if (this.screen.isTimerRunning()) {
            this.remainingMillis = this.kirariPeriodMillis - (this.screen.currentElapsedTime() - this.lastCollectTime);
            this.screen.markStartTime(0);
        }
        else {
            final long elapsedTime = this.screen.getElapsedTime(0);
            this.screen.markStartTime(0);
            this.remainingMillis -= elapsedTime;
        }
        // Past zero the claimable amount follows sumItemValues every frame until it is collected.
        if (this.remainingMillis < 0L) {
            this.pendingKirari = this.screen.sumItemValues();
        }
        // Clearing the marks here makes the hover highlight last one frame unless updateMenu sets
        // it again.
        for (int i = 0; i < this.menuOrderLength; ++i) {
            final int n2 = this.menuOrder[i];
            this.buttons[n2].touched = false;
        }
        this.screen.checkTimerTransitions();
    }
    
    /**
     * Draws the dim layer only while dimAlpha is above zero, then always sets the colour to opaque
     * black for the draws that follow.
     */
    private void drawTransitionFrame() {
        if (this.dimAlpha > 0) {
            this.view.setColor(0, 0, 10, this.dimAlpha);
            this.view.beginDraw();
        }
        this.view.setColor(0, 0, 0, 255);
    }
    
    private boolean isButtonReady(final int n) {
        return GameScreen.isIdle(this.buttons, n);
    }
    
    private boolean isButtonLoaded(final int n) {
        return GameScreen.isValid(this.buttons, n);
    }
    
    private boolean isButtonClicked(final int n) {
        return this.screen.isButtonTapped(this.buttons, n);
    }
    
    private void releaseButton(final int n) {
        GameScreen.resetCounter(this.buttons, n);
    }
    
    private void loadButton(final int n) {
        GameScreen.ensureAndReset(this.buttons, n);
    }
    
    private void showButton(final int n) {
        GameScreen.setVisible(this.buttons, n);
    }
    
    private void enableButton(final int n) {
        GameScreen.setEnabled(this.buttons, n);
    }
    
    private void disableButton(final int n) {
        GameScreen.setDisabled(this.buttons, n);
    }
    
    /**
     * Size of part sprite 12, used to hang the close marker over a window's top-right corner.
     */
    private int windowWidth() {
        return this.screen.getPartSpriteAt(0, 12).width;
    }
    
    private int windowHeight() {
        return this.screen.getPartSpriteAt(0, 12).height;
    }
    
    /**
     * Formats the remaining time as hours, minutes and seconds, showing 00:00:00 once it is
     * negative.
     */
    private String formatCountdown() {
        final long remainingMillis = this.remainingMillis;
        String format;
        if (remainingMillis < 0L) {
            format = "00:00:00";
        }
        else {
            // Each field is its own unit minus the larger units: 3,725,000 ms gives 1 hour, 62 -
            // 60 = 2 minutes, 3725 - 3720 = 5 seconds, "01:02:05". Hours do not wrap at 24.
            format = String.format("%02d:%02d:%02d", TimeUnit.MILLISECONDS.toHours(remainingMillis), TimeUnit.MILLISECONDS.toMinutes(remainingMillis) - TimeUnit.HOURS.toMinutes(TimeUnit.MILLISECONDS.toHours(remainingMillis)), TimeUnit.MILLISECONDS.toSeconds(remainingMillis) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes(remainingMillis)));
        }
        return format;
    }
    
    /**
     * Returns panel n, building it on first use: index 3 from layout 64 and index 4 from layout
     * 65. Any other index gives null.
     */
    private SelectableListMenu getPanel(final int n) {
        SelectableListMenu selectableListMenu;
        if (this.hasPanel(n)) {
            selectableListMenu = this.panels[n];
        }
        else {
            this.disposePanel(n);
            selectableListMenu = null;
            switch (n) {
                case 4: {
                    selectableListMenu = this.screen.buildLayout(65);
                    this.panels[n] = selectableListMenu;
                    break;
                }
                case 3: {
                    selectableListMenu = this.screen.buildLayout(64);
                    this.panels[n] = selectableListMenu;
                    break;
                }
            }
        }
        return selectableListMenu;
    }
    
    /**
     * Clears a panel's data and drops it, so the next getPanel builds a fresh one.
     */
    private void disposePanel(final int n) {
        if (this.hasPanel(n)) {
            this.panels[n].clearData();
            this.panels[n] = null;
        }
    }
    
    private void updatePanel(final int n) {
        if (this.hasPanel(n)) {
            this.panels[n].draw();
        }
    }
    
    /**
     * False after onCleanup, when panels itself is null.
     */
    private boolean hasPanel(final int n) {
        return this.panels != null && this.panels[n] != null;
    }
    
    /**
     * Fills a narrow, unscrolled 140-pixel list at the right edge with the same filter as
     * drawPresentPanel, so row i of both lists names the same entry.
     */
    public final void drawGiftPanel(final SelectableListMenu selectableListMenu) {
        final String[] entryKeys = this.screen.entryKeys;
        final int entryCount = this.screen.entryCount;
        final int n = (this.view.designWidth - 925) / 2;
        final int itemHeight = this.screen.getItemHeight(3);
        selectableListMenu.initialize(entryCount, 1);
        selectableListMenu.setGrid(5, 1);
        selectableListMenu.setMenuType(63);
        selectableListMenu.setOrigin(n + 925 - 140 - 20, 100);
        selectableListMenu.setCellSize(140, itemHeight);
        selectableListMenu.setGap(0, 6);
        selectableListMenu.flingLimit = 80;
        selectableListMenu.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        selectableListMenu.hideScrollBar();
        for (int i = 0; i < entryCount; ++i) {
            final String s = entryKeys[i];
            // Keeps non-empty entries inside their time window and stores the entry index as value
            // 0, which onReady later reads as the item id.
            if (GameScreen.isNonEmpty(s) && this.screen.isInTimeWindow(i)) {
                selectableListMenu.setValue(selectableListMenu.addItem(entryKeys[i]), 0, i);
            }
        }
        selectableListMenu.setSelectedIndex(0);
    }
    
    /**
     * Fills the full-width list, 925 wide and centred from y 90, with every non-empty entry in its
     * time window, and selects row 0.
     */
    public final void drawPresentPanel(final SelectableListMenu selectableListMenu) {
        final String[] entryKeys = this.screen.entryKeys;
        final int entryCount = this.screen.entryCount;
        final int n = (this.view.designWidth - 925) / 2;
        final int itemHeight = this.screen.getItemHeight(3);
        selectableListMenu.initialize(entryCount, 1);
        selectableListMenu.setGrid(5, 1);
        selectableListMenu.setMenuType(62);
        selectableListMenu.setOrigin(n, 90);
        selectableListMenu.setCellSize(925, itemHeight);
        selectableListMenu.setGap(0, 6);
        selectableListMenu.flingLimit = 80;
        selectableListMenu.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        for (int i = 0; i < entryCount; ++i) {
            final String s = entryKeys[i];
            if (GameScreen.isNonEmpty(s) && this.screen.isInTimeWindow(i)) {
                selectableListMenu.setValue(selectableListMenu.addItem(entryKeys[i]), 0, i);
            }
        }
        selectableListMenu.setSelectedIndex(0);
    }
    
    /**
     * Reads the three countdown longs in the same order saveTimers writes them, 8 bytes each, and
     * returns the offset just past them (n + 24).
     */
    public final int loadTimers(final byte[] array, int n) {
        this.lastCollectTime = SpriteManager.readLong(array, n);
        n += 8;
        this.kirariPeriodMillis = SpriteManager.readLong(array, n);
        n += 8;
        this.remainingMillis = SpriteManager.readLong(array, n);
        final String s = "lastTimeToCollectKirariMillis:" + this.lastCollectTime;
        GameScreen.debugLog();
        final String s2 = "kirariCollectTimePeriod:" + this.kirariPeriodMillis;
        GameScreen.debugLog();
        final String s3 = "remainingTimeCollectKirariMillis:" + this.remainingMillis;
        GameScreen.debugLog();
        return n + 8;
    }
    
    /**
     * Writes lastCollectTime, kirariPeriodMillis and remainingMillis at n, n + 8 and n + 16 and
     * returns n + 24; loadTimers must keep this order.
     */
    public final int saveTimers(final byte[] array, int n) {
        SpriteManager.writeLong(this.lastCollectTime, array, n);
        n += 8;
        SpriteManager.writeLong(this.kirariPeriodMillis, array, n);
        n += 8;
        SpriteManager.writeLong(this.remainingMillis, array, n);
        n += 8;
        return n;
    }
    
    /**
     * Shortens the countdown by n hours. With the timer running only the period changes, since
     * onEnterStep derives the remaining time from it; with it stopped both are cut because the
     * remaining time counts down on its own.
     */
    public final void advanceTimers(final int n) {
        // For the 1, 3 or 6 hours from hoursPerStep this gives 3,600,000 to 21,600,000 ms, inside
        // int range.
        final int n2 = n * 60 * 60 * 1000;
        if (this.screen.isTimerRunning()) {
            this.kirariPeriodMillis -= (long) n2;
        }
        else {
            this.kirariPeriodMillis -= (long) n2;
            this.remainingMillis -= (long) n2;
        }
    }
    
    /**
     * True once onEnterStep has set a positive amount after the countdown ran out; claiming sets
     * it back to 0.
     */
    public final boolean hasPendingKirari() {
        return this.pendingKirari > 0;
    }
    
}
