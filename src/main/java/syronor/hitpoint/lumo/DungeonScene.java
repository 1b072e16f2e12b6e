/*
 * Runs a dungeon and quest selection screen as a set of numbered states: the dungeon list with two
 * tabs (0), the quest list for one dungeon (1), quest details with boss and party info (2), quest
 * start (3), bonus details (4), a post-start wait (5), a fever time dialog (6) and a
 * return-to-title dialog (7). onStart files every listed quest into questSlots by category and
 * dungeon, and sets up the camera, map icons, menus and tab buttons. Each frame, onReady reads
 * input and picks nextState. onExitStep draws the map, the tabs, the menus and the overlay for the
 * current state. onEnterStep fades the background and ticks the fever timers. The shared fields
 * selectedTier, selectedDungeon, selectedQuest and currentQuest carry each choice from one state
 * to the next.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.MathUtils;
import jp.co.cymevan.library.ScrollCamera;
import jp.co.cymevan.library.SwfAnimation;
import syronor.hitpoint.lumo.scroll.BouncingText;

/**
 * ダンジョン選択画面のシーン。
 * <p>
 * タブ構成（ストーリー/イベント）によるダンジョン・クエスト選択、
 * ボスや素材の情報表示を提供する。
 * フィーバータイムの操作も扱う。
 */
public final class DungeonScene extends ScreenState
{
    /**
     * Tab captions indexed as [savedN][tab]: row 0 is used when savedN is 0 and row 1 otherwise,
     * and column 0 or 1 matches selectedTier.
     */
    public static final String[][] modeLabels = {{"ストーリー", "イベント"}, {"Story", "Event"}};
    /**
     * Four list menus, allocated in onStart and filled lazily by getOrCreateMenu: slots 0 and 1
     * hold the dungeon lists of the two tabs (menu ids 41 and 42), slots 2 and 3 the quest lists
     * (43 and 44).
     */
    private SelectableListMenu[] menus;
    /**
     * Copy of selectedTier taken before the tab touch check in state 0, so that a tab change in
     * that frame can be detected and answered with a sound.
     */
    private int previousTier;
    /**
     * Last region passed to setClipRegion; drawMemberDetail widens it for one draw and then
     * restores exactly these values.
     */
    private int clipX;
    private int clipY;
    private int clipWidth;
    private int clipHeight;
    public String[] dungeonNames;
    /**
     * Quest ids indexed as [category - 1][dungeon][slot]. onStart sizes it 3 x 16 x 50 and fills
     * it, and each row ends at the first -1.
     */
    public short[][][] questSlots;
    /**
     * Enemy id of the boss for the quest chosen in state 1, stored at the moment the boss graphics
     * are loaded.
     */
    private int bossEnemyId;
    private ActorSprite[] actors;
    private ScrollCamera camera;
    /**
     * Per-frame exit flag: onReady sets it to 1 on a back press at the start of every frame, and
     * state handlers also set it when a close button is pushed; 1 makes the current state return
     * to its parent.
     */
    private int finished;
    /**
     * Whether the drop and steal panel is shown in the quest details; recomputed each frame in
     * state 2 from toggle actor 34.
     */
    private boolean showDetail;
    /**
     * Active tab: 0 lists category-1 quests, 1 lists category-2 and category-3 quests. It also
     * serves as the menus index of the visible dungeon list.
     */
    public int selectedTier = 0;
    public int selectedDungeon = 0;
    /**
     * Menus slot of the quest list in use: 2 when opened from the first tab, 3 from the second.
     */
    public int menuIndex = 0;
    public int selectedQuest = 0;
    /**
     * Area passed to startDungeon, read from column 13 of the chosen quest's stat row.
     */
    public int selectedArea = 0;
    /**
     * Last started quest. onStart and the list fillers use it to reopen on the same tab, dungeon
     * and quest.
     */
    private int currentQuest = 0;

    /**
     * One row per map icon slot: column 0 is an iconImages index (negative means no icon), and
     * columns 1 and 2 go to showSpriteOnGraphic when onStart places the icon actors.
     */
    public int[][] iconPositions = new int[20][6];
    private BouncingText scroll = new BouncingText(0, 50);
    private String placeholder = "NULL";
    private ActorSprite[] tabButtons = new ActorSprite[2];
    /**
     * Draw order of the two tab buttons; the later entry is drawn on top. State 0 tests touches in
     * reverse order, so the tab on top wins where the two overlap.
     */
    private int[] tabOrder = new int[2];
    /**
     * Alpha of the fade overlay. onEnterStep moves it between 0 and 180, and drawFadeOverlay skips
     * the overlay while it is 0.
     */
    private int dimLevel = 0;

    /**
     * Restriction names indexed as [savedN][statTable column 15].
     */
    public String[][] restrictionLabels = {{"レアリティ条件", "属性固定", "属性除外", "クラスソウル固定", "クラスソウル除外", "必殺技なし", "SP未使用"}, {"Rarity Needed", "Attribute Req", "Attribute Ban", "Class Soul Req", "Class Soul Ban", "No Special Attacks", "SP Not Used"}};
    /**
     * Qualifiers indexed as [savedN][statTable column 16]; entry 0 is null, which makes
     * getRestrictionText return the restriction name alone.
     */
    public String[][] filterNames = {{null, "N以下", "R以下", "SR以下", "UR以下", "火", "水", "木", "光", "闇", "英雄", "援護", "魔法", "防御", "回復", "曲者"}, {null, "N or below", "R or below", "SR or below", "UR or below", "Fire", "Water", "Wood", "Light", "Darkness", "Hero", "Support", "Magic", "Defender", "Healer", "Bard"}};

    /**
     * Counts the open quests in one questSlots row, stopping at the first -1. For example, {5, 9,
     * -1, ...} with only quest 9 open gives 1. A row with no -1 is scanned to its end.
     */
    private int countMatching(short[] ids)
    {
        int count = 0;
        for (int i = 0; i < ids.length; i++)
        {
            short id = ids[i];
            if (id == -1)
                break;
            if (screen.isQuestOpen(id))
                count++;
        }
        return count;
    }

    /**
     * Draws the fever panel at actor 8 unless flag 470 is set, and marks that actor active so that
     * btn_push(8) in onReady can hit it. Only the drawing and the active flag happen here; state
     * changes are left to onReady.
     */
    private void fever_timer_setting(int ax, int my0)
    {
        if (screen.isFlagSet(470))
            return;
        screen.drawCharacterPanel(actors, 8, 27, ax, my0);
        actors[8].active = true;

        // While fever runs, the same glow sprite is drawn twice with additive blending, rotating
        // in opposite directions at frame / 4 degrees. At frame 720 the angles are -180 and 180
        // degrees. The scale is (pingPong / 20 + 15) / 100, so a pingPong value of 100 gives 0.2
        // and a value of 0 gives 0.15.
        if (screen.isFeverActive())
        {
            int centerX = actors[8].getCenterX();
            int centerY = actors[8].getCenterY();
            BitmapBuffer glow = screen.getPartSpriteAt(0, 27);
            int frame = screen.frameCount;
            float scale = (GameScreen.pingPong(100, frame) / 20.0F + 15.0F) / 100.0F;
            view.setBlendMode(1);
            screen.drawRotated(glow, centerX, centerY, -(float) frame / 2.0F / 2.0F % 360.0F, scale);
            view.setBlendMode(0);
            float scale2 = (GameScreen.pingPong(100, frame) / 20.0F + 15.0F) / 100.0F;
            view.setBlendMode(1);
            screen.drawRotated(glow, centerX, centerY, frame / 2.0F / 2.0F % 360.0F, scale2);
            view.setBlendMode(0);
        }
        // An active fever shows its label and the remaining time. Otherwise the label for an
        // available fever is drawn, shifted 11 pixels right, and with neither condition nothing
        // more is drawn.
        if (screen.isFeverActive())
        {
            BitmapBuffer label = screen.getPartSpriteAt(0, 28);
            int eQ = my0 + 107;
            view.drawTextureAt(label, ax, eQ, 2);
            int textX = ax + 105;
            int textY = eQ + 35;
            screen.setTimerColor();
            // savedN 0 selects the Japanese text and any other value the English text, as
            // everywhere in this class.
            if (savedN == 0)
                screen.drawTextShadow("残り " + screen.getFeverTimeLeft(), textX, textY, 3);
            else
                screen.drawTextShadow("Time remaining: " + screen.getFeverTimeLeft(), textX, textY, 3);
        } else if (screen.isFeverAvailable())
        {
            BitmapBuffer label = screen.getPartSpriteAt(0, 29);
            view.drawTextureAt(label, ax + 11, my0 + 107, 2);
        }
    }

    /**
     * Draws the back button in actor slot 4, the slot onReady checks with btn_push(4) to leave
     * states 2, 4 and 6.
     */
    private void drawBackButton(int ax, int my0, int width)
    {
        if(savedN == 0)
            button_draw(4, ax, my0, width, "戻る", true);
        else
            button_draw(4, ax, my0, width, "Back", true);
    }

    private void drawButton(int idx, int ax, int my0, int width, String text)
    {
        drawButton(idx, ax, my0, width, text, 2);
    }

    /**
     * Creates actor idx on first use. Position and size, with a fixed height of 64, are applied
     * only while the actor reports idle; the label is drawn every frame.
     */
    private void drawButton(int idx, int ax, int my0, int width, String text, int labelStyle)
    {
        if (!GameScreen.isValid(actors, idx)) GameScreen.ensureAndReset(actors, idx);
        if (GameScreen.isIdle(actors, idx)) GameScreen.showSpriteFromArray(actors, idx, width, 64, ax, my0);
        screen.drawPanelText(actors[idx], text, labelStyle);
    }

    /**
     * With resetFirst set, the actor's counter is cleared before drawing, then the button is drawn
     * with label style 0.
     */
    private void button_draw(int idx, int ax, int my0, int width, String text, boolean resetFirst)
    {
        if (resetFirst)
        {
            btn_off(idx);
        }
        drawButton(idx, ax, my0, width, text, 0);
    }

    /**
     * Header button in actor slot 7 at a fixed x of 705; in state 2, pushing it moves to bonus
     * details (state 4).
     */
    private void drawHeader(int y, String text)
    {
        button_draw(7, 705, y, 225, text, false);
    }

    /**
     * Draws the label in label color at (ax, my0) and the value in value color width pixels to the
     * right and 1 pixel lower.
     */
    private void drawLabelValue(String label, String value, int ax, int my0, int width)
    {
        screen.setLabelColor();
        screen.drawText(label, ax, my0, 8);
        screen.setValueColor();
        screen.drawText(value, ax + width, my0 + 1, 8);
    }

    /**
     * Draws level and name on one row at my0, then a row 20 pixels lower with HP and SP, taken
     * from savedExp and savedGold of the same character.
     */
    private void drawCharacterStats(int idx, int my0)
    {
        byte language = savedN;
        drawLabelValue("Lv.", "" + screen.characters[idx].levelValue, 468, my0, 25);
        screen.setValueColor();
        screen.drawText(screen.characters[idx].playerName, 528, my0, 8);
        my0 += 20;
        drawLabelValue("HP", "" + screen.characters[idx].savedExp, 503, my0, 30);
        drawLabelValue("SP", "" + screen.characters[idx].savedGold, 593, my0, 30);
    }


    /**
     * Draws the ticket caption, an icon at x 420 and the getFeverTicketCount value at x 540 in
     * highlight color, all on row my0.
     */
    private void drawTicketCount(int my0)
    {
        if(savedN == 0)
            screen.drawText("所持数", 490, my0, 3);
        else
            screen.drawText("Tickets:", 490, my0, 3);

        screen.drawIcon(420, my0, 1);
        screen.setHighlightColor();
        screen.drawText("" + screen.getFeverTicketCount(), 540, my0, 2);
    }

    /**
     * Draws a sprite chosen by getCritRate and getMagicRate as set and index, then the name 10
     * pixels lower and a ClassLv. label and value on row my0.
     */
    private void drawCharacterClass(int idx, int my0)
    {
        int iconSet = screen.characters[idx].getCritRate(screen);
        int iconIndex = screen.characters[idx].getMagicRate(screen);
        screen.drawSprite(iconSet, iconIndex, 752, my0, 3);
        screen.setValueColor();
        screen.drawText(screen.characters[idx].getNameOf(screen), 774, my0 + 10, 2);
        drawLabelValue("ClassLv.", "" + screen.characters[idx].getRaceValue(screen), 774, my0, 65);
    }

    // アイコンを count 個並べる。maxWidth に収まらない場合は間隔を詰める
    private void drawIconRow(int count, int ax, int my0, int maxWidth)
    {
        // maxWidth counts icons, not pixels. Up to maxWidth icons are spaced 35 apart; more icons
        // are squeezed into maxWidth * 35 pixels. With count 7 and maxWidth 5 the step is 5 * 35 /
        // 7 = 25. A count of 0 draws nothing.
        BitmapBuffer icon = screen.images[87];
        int width = 35;
        if (maxWidth < count) width = (maxWidth * 35 / count);
        for (int i = 0; i < count; i++)
        {
            view.drawTextureAt(icon, ax, my0, 2);
            ax += width;
        }
    }

    /**
     * Returns null when slot is past the last iconPositions row or its column 0 is negative;
     * onStart skips placing an actor for such slots.
     */
    private BitmapBuffer getSlotIcon(int slot)
    {
        BitmapBuffer icon = null;
        if (iconPositions.length > slot)
        {
            int index = iconPositions[slot][0];
            if (index >= 0)
                icon = screen.iconImages[index];
        }
        return icon;
    }

    /**
     * Resets actor 6 and draws the panel there. In states 1, 4 and 6, btn_push(6) on this actor
     * closes the current view.
     */
    private void drawPanelFrame(int ax, int my0)
    {
        btn_off(6);
        screen.drawCharacterPanel(actors, 6, 12, ax, my0);
    }

    /**
     * Any menu already in the slot is disposed first, so a slot never keeps an old list. Indices 0
     * to 3 get menu ids 41 to 44, the ids that fillMenuList and fillStealList test; other indices
     * return null and store nothing.
     */
    private SelectableListMenu createMenu(int index)
    {
        disposeMenu(index);
        SelectableListMenu image = null;
        switch (index)
        {
            case 0:
                image = screen.createScrollMenu(41);
                menus[index] = image;
                break;

            case 1:
                image = screen.createScrollMenu(42);
                menus[index] = image;
                break;

            case 2:
                image = screen.createScrollMenu(43);
                menus[index] = image;
                break;

            case 3:
                image = screen.createScrollMenu(44);
                menus[index] = image;
                break;

        }
        return image;
    }

    /**
     * Tells whether a dungeon counts as fully cleared in one category row. For tier 0 it returns
     * false at the first listed quest that is not open or not cleared. For tiers 1 and 2 unopened
     * quests are skipped, and any open quest that is not cleared gives false. An empty row gives
     * true.
     */
    private boolean checkAvailableMembers(int tier, int dungeon)
    {
        boolean isopen = false;
        for (int j = 0; j < 50; j++)
        {
            short id = questSlots[tier][dungeon][j];
            if (id < 0)
                break;

            if (tier == 2)
            {
                if (!screen.isQuestOpen(id))
                {
                    continue;
                }
            } else if (tier == 1)
            {
                if (!screen.isQuestOpen(id))
                {
                    continue;
                }
            } else if (!screen.isQuestOpen(id))
            {
                return isopen;
            }

            if (!screen.isQuestCleared(id))
            {
                return isopen;
            }
        }
        isopen = true;
        return isopen;
    }

    /**
     * True as soon as one listed quest in the row is reported new; an empty row gives false.
     */
    private boolean checkRareMembers(int tier, int dungeon)
    {
        boolean hasrare = false;

        for (int j = 0; j < 50; j++)
        {
            short id = questSlots[tier][dungeon][j];
            if (id < 0)
                break;

            if (screen.isQuestNew(id))
            {
                hasrare = true;
                break;
            }
        }
        return hasrare;
    }

    /**
     * False before onStart allocates menus, after onCleanup drops them, and for any slot not yet
     * created.
     */
    private boolean isMenuActive(int idx)
    {
        return menus != null && menus[idx] != null;
    }

    private SelectableListMenu getOrCreateMenu(int idx)
    {
        // Reuses the existing menu when there is one; otherwise createMenu builds it, and for
        // indices outside 0 to 3 that result is null.
        return isMenuActive(idx) ? menus[idx] : createMenu(idx);
    }

    /**
     * Clears the menu's data before dropping the reference, so a later createMenu starts from an
     * empty slot.
     */
    private void disposeMenu(int idx)
    {
        if (isMenuActive(idx))
        {
            menus[idx].clearData();
            menus[idx] = null;
        }
    }

    /**
     * Draws a menu only if it exists; a missing menu is skipped without creating one.
     */
    private void menuUpdate(int idx)
    {
        if (isMenuActive(idx))
        {
            menus[idx].draw();
        }
    }

    private String getDungeonName()
    {
        // Needs selectedDungeon to be a valid index into dungeonNames.
        return dungeonNames[this.selectedDungeon];
    }

    /**
     * Only 0 and 1 have an effect. The chosen tab's dungeon list is enabled and the other
     * disabled, and both are created on demand. Any other value leaves selectedTier and the menus
     * as they are.
     */
    private void switchTab(int t)
    {
        switch (t)
        {
            case 0: this.selectedTier = 0;
                getOrCreateMenu(0).enable();
                getOrCreateMenu(1).disable();
                break;

            case 1:
                this.selectedTier = 1;
                getOrCreateMenu(0).disable();
                getOrCreateMenu(1).enable();
                break;

        }
    }

    private boolean isFirstTab()
    {
        return this.selectedTier == 0;
    }

    /**
     * True when the actor at idx reports usable input this frame; onReady uses it as the press
     * test for every button slot.
     */
    private boolean btn_push(int idx)
    {
        return screen.canUseItem(actors, idx);
    }

    /**
     * Tint for second-tab graphics; each caller sets the color back to white with setColorRgb(1,
     * 1, 1) after drawing.
     */
    private void setTintColor()
    {
        view.setColorRgb(0.05F, 2.09F, 3.46F);
    }

    private void btn_off(int idx)
    {
        GameScreen.resetCounter(actors, idx);
    }

    private String memberName(int id)
    {
        // Column 0 of the quest's names row is the name shown on cards and in the details.
        return screen.questTable.names[id][0];
    }

    private void showConfirmMark()
    {
        GameScreen.setActive(actors, 9);
    }

    private int getBossId(int id)
    {
        // Column 11 of the quest's stat row picks an enemy group, and element [0][1] of that group
        // is the boss. State 2 reads the boss level from element [0][2] of the same group.
        int group = screen.questTable.statTable[id][11];
        return screen.enemyGroups[group][0][1];
    }

    private void hideConfirmMark()
    {
        GameScreen.setInactive(actors, 9);
    }

    private void drawFadeOverlay()
    {
        // The overlay is drawn only while dimLevel is above 0, using dimLevel as alpha. The color
        // is always put back to opaque black afterwards so later drawing starts from a known
        // color.
        if(dimLevel > 0)
        {
            view.setColor(0, 0, 10, dimLevel);
            view.beginDraw();
        }
        view.setColor(0, 0, 0, 255);
    }

    private boolean isTypeThree(int id)
    {
        // Column 6 is the quest category, also used as questSlots row category - 1, so category 3
        // means row 2.
        return screen.questTable.statTable[id][6] == 3;
    }

    /**
     * Maps a category to a tab: categories 2 and 3 give tab 1, category 1 and any other value give
     * tab 0. A quest with column 6 equal to 2 therefore opens on the second tab.
     */
    private int getCategoryKind(int id)
    {
        int kind;
        switch (screen.questTable.statTable[id][6])
        {
            case 2:
            case 3:
                kind = 1;
                break;

            case 1:
            default:
                kind = 0;
                break;

        }
        return kind;
    }

    /**
     * id is a dungeon index here: true when that dungeon has at least one open category-3 quest.
     */
    private boolean isRestricted(int id)
    {
        return countMatching(questSlots[2][id]) > 0;
    }

    /**
     * Joins the restriction name and qualifier with a full-width colon. With savedN 0, column 15 =
     * 1 and column 16 = 5 this gives "属性固定：火"; with column 16 = 0 the qualifier is null and only
     * the name is returned.
     */
    private String getRestrictionText(int id)
    {
        int li = screen.questTable.statTable[id][15];
        int ri = screen.questTable.statTable[id][16];
        String au = restrictionLabels[savedN][li];
        String au2 = filterNames[savedN][ri];
        if (au2 != null)
        {
            return au + "：" + au2;
        } else {
            return au;
        }
    }

    private boolean hasAnyRestriction(int id)
    {
        // True when the dungeon has a new quest in category 3 (checked first) or category 2; the
        // second tab's badge and cleared mark use this.
        return checkRareMembers(2, id) || checkRareMembers(1, id);
    }


    /**
     * 描画のクリップ領域を左に60広げて設定し、その値を記録する。
     * @param ax X座標（左上）
     * @param my0 Y座標（左上）
     * @param width 幅
     * @param height 高さ
     */
    public final void setClipRegion(int ax, int my0, int width, int height)
    {
        clipX = ax - 60;
        clipY = my0;
        clipWidth = width + 60;
        clipHeight = height;
        // The recorded values let drawMemberDetail widen the region briefly and then restore
        // exactly this one.
        view.setViewRegion(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Builds a dungeon list. Menu 41 lists dungeons with at least one open category-1 quest. Any
     * other menu lists dungeons with open category-3 quests first, then those with open category-2
     * quests only. A counting pass sizes data exactly and a second pass fills it.
     */
    public final void fillMenuList(SelectableListMenu list, int menu)
    {
        int[] data;

        if (menu == 41)
        {
            int count = 0;

            short[][][] bp = questSlots;
            int noclear = 0;

            for (int i = 0; i < bp[0].length; i++)
            {
                int not_clear = countMatching(bp[0][i]);
                if (not_clear > 0)
                    noclear++;
            }

            data = new int[noclear];
            for (int i = 0; i < bp[0].length; i++)
            {
                int not_clear = countMatching(bp[0][i]);
                if (not_clear > 0)
                {
                    data[count] = i;
                    count++;
                }
            }
        } else
        {
            int count = 0;

            short[][][] bt = questSlots;
            // 区分1と区分2のどちらかに該当するダンジョンを数える
            int dmg = 0;

            // If dungeon 4 has open quests in rows 1 and 2 and dungeon 2 only in row 1, the count
            // is 2 and data ends as [4, 2]. The later passes depend on this count matching the
            // union of the two fills.
            for (int i = 0; i < bt[1].length; i++)
            {
                int dmgm1 = countMatching(bt[1][i]);
                int dmgm2 = countMatching(bt[2][i]);
                if (dmgm1 > 0 || dmgm2 > 0)
                    dmg++;
            }

            data = new int[dmg];
            for (int i = 0; i < bt[2].length; i++)
            {
                int maxgs = countMatching(bt[2][i]);
                if (maxgs > 0)
                {
                    data[count] = i;
                    count++;
                }
            }

            for (int i = 0; i < bt[1].length; i++)
            {
                int notclear = countMatching(bt[1][i]);
                int halted = countMatching(bt[2][i]);
                if (notclear > 0 && halted <= 0)
                {
                    data[count] = i;
                    count++;
                }
            }
        }

        int length = data.length;
        int x = screen.computeX(4) - 300;
        int y = screen.getColumnX(0) + 80;
        // Rows of 270 x 82 cells with a 12 x 10 gap, placed relative to computeX(4) and
        // getColumnX(0), scrolled back to the first row on each fill.
        list.initialize(length, 3);
        list.setGrid(6, 1);
        list.setMenuType(38);
        list.setCellSize(270, 82);
        list.setOrigin(x, y);
        list.setGap(12, 10);
        list.flingLimit = 98;
        list.scrollToRow(0);

        // Each item shows the dungeon's name and stores its index in value column 0, which state 0
        // reads back through getSelectedValue and getValue.
        for (int j = 0; j < length; j++)
        {
            int id = data[j];
            int icon = list.addItem(dungeonNames[id]);
            list.setValue(icon, 0, id);
        }

        // The list starts at index 0. It jumps to currentQuest's dungeon (column 12) only when
        // that quest belongs to this list's tab, so the other tab's list is not moved by it.
        int kind = getCategoryKind(this.currentQuest);
        boolean flag;
        if (menu == 41)
        {
            if (kind == 0)
                flag = true;
            else
                flag = false;
        } else
        {
            if (kind == 1)
                flag = true;
            else
                flag = false;
        }
        list.setSelectedIndex(0);
        if (flag)
        {
            int dungeon = screen.questTable.statTable[this.currentQuest][12];
            GameScreen.selectById(list, dungeon);
        }
    }


    /**
     * Draws one row of a quest list. memid is the quest id from value column 0. Category-3 quests
     * get gauge style 1 and an extra mark centered at the top edge.
     */
    public final void drawMemberCard(SelectableListMenu menu, int x, int y, int width, int height, int ex)
    {
        int memid = menu.getValue(ex, 0);

        int inset = 10;
        screen.drawGauge(3, x, y, width);
        int px = x + inset;
        int py = y + inset;
        int pw = width - inset * 2;
        int markX = pw / 2 + px;
        if (isTypeThree(memid))
            screen.drawGauge(1, px, py, pw);
        else
            screen.drawGauge(0, px, py, pw);
        int my0 = y + height / 2;

        screen.setTitleColor();
        view.drawText(memberName(memid), px + 45, my0, 2);

        // Column 5 sets the icon count, limited to 5 icon widths by drawIconRow; a nonzero
        // layoutMode shifts the row 5 pixels right.
        int recw = screen.questTable.statTable[memid][5];
        int rx = px + 360;
        drawIconRow(recw, screen.layoutMode != 0 ? rx + 5 : rx, my0, 5);

        rx = px + 590;
        screen.setValueColor();
        view.drawText(getRestrictionText(memid), rx, my0, 2);

        // The hasBonus image goes 60 pixels right of the restriction text start; the cleared and
        // new images go left of the row, 25 and 20 pixels before it.
        if (screen.hasBonus(memid))
        {
            rx += 60;
            view.drawTextureAt(screen.images[125], rx, my0, 2);
        }

        if (screen.isQuestCleared(memid))
            view.drawTextureAt(screen.images[126], px - 25, my0, 2);
        if (screen.isQuestNew(memid))
            view.drawTextureAt(screen.images[128], px - 20, my0, 2);

        if (isTypeThree(memid))
        {
            view.drawTextureAt(screen.images[127], markX, py, 3);
        }
    }

    /**
     * Draws one row of a dungeon list. memid is a dungeon index read from value column 0. Marks
     * are placed left of the row and centered on its first text line.
     */
    public final void drawMemberDetail(SelectableListMenu menu, String[] strings, int px, int py, int pdw, int m_id)
    {
        screen.drawGauge(3, px, py, pdw);
        int memid = menu.getValue(m_id, 0);

        int inset = 10;
        px += inset;
        py += inset;
        pdw -= inset * 2;
        int lineheight = screen.getItemHeight(0);
        int stx = px + (pdw / 2);
        int sty = py + (lineheight / 2);
        // On the first tab a dungeon with all open category-1 quests cleared gets the cleared
        // image; otherwise any new category-1 quest gets the new image instead.
        if (isFirstTab())
        {
            screen.drawTitle(strings[0], 0, px, py, pdw);
            if (checkAvailableMembers(0, memid))
                view.drawTextureAt(screen.images[126], px - 35 - 20, sty, 2);
            else if (checkRareMembers(0, memid))
                view.drawTextureAt(screen.images[128], px - 35 - 10, sty, 2);
        } else
        {
            if (isRestricted(memid))
            {
                screen.drawTitle(strings[0], 1, px, py, pdw);

                // The top mark is drawn at py, so the clip is widened 10 pixels upward for this
                // one draw and restored afterwards to the region setClipRegion recorded.
                view.setViewRegion(clipX, clipY - 10, clipWidth, clipHeight + 10);
                if (isRestricted(memid))
                    view.drawTextureAt(screen.images[127], stx, py, 3);
                view.setViewRegion(clipX, clipY, clipWidth, clipHeight);
            } else {
                screen.drawTitle(strings[0], 0, px, py, pdw);
            }

            boolean isopen;

            // A second-tab dungeon counts as cleared only when both its category-3 and category-2
            // rows pass checkAvailableMembers.
            isopen = (checkAvailableMembers(2, memid)) ? (checkAvailableMembers(1, memid) ? true : false) : false;
            if (isopen)
                view.drawTextureAt(screen.images[126], px - 35 - 20, sty, 2);
            else if (hasAnyRestriction(memid))
                view.drawTextureAt(screen.images[128], px - 35 - 10, sty, 2);
        }
    }

    /**
     * The order of setup matters: data is loaded before questSlots is built from questTable, and
     * menus is allocated before switchTab, which creates and enables the list menus.
     */
    @Override
    public final void onStart(boolean flag)
    {
        setState(0);
        screen.prepareScene();

        actors = screen.animFrames;
        camera = screen.getCamera();

        if (!screen.isDataLoaded())
        {
            screen.loadData();
        }

        //(tab * dungeon * member)
        questSlots = new short[3][16][50];
        // Every slot starts at -1 so that the scans in this class stop at the first unused slot.
        short[][][] dtBase = questSlots;
        // 空きスロットは -1
        for (int tab = 0; tab < dtBase.length; ++tab)
        {
            for (int dun = 0; dun < dtBase[tab].length; ++dun)
            {
                for (int membar = 0; membar < dtBase[tab][dun].length; ++membar)
                {
                    dtBase[tab][dun][membar] = -1;
                }
            }
        }

        // Each listed quest goes into the first free slot of row [column 6 - 1][column 12], so
        // rows keep ascending quest id order. Column 6 must be 1 to 3 and column 12 must be 0 to
        // 15, or the indexing fails; a quest arriving when its row already holds 50 is dropped.
        for (int mem = 0; mem < screen.questTable.statTable.length; ++mem)
        {
            if (!screen.isQuestListed(mem))
                continue;
            int[] params = screen.questTable.statTable[mem];
            int category = params[6];
            int dungeon = params[12];
            short[] dun = dtBase[category - 1][dungeon];
            short mnum = (short) mem;
            // 最初の空きスロットに入れる。空きがなければ入れない
            int slot = -1;
            for (int k2 = 0; k2 < dun.length; k2++)
            {
                if (dun[k2] == -1)
                {
                    slot = k2;
                    break;
                }
            }
            if (slot >= 0)
                dun[slot] = mnum;
        }

        // With flag set, the camera, all 36 actors, the map icons and the cursor are rebuilt and
        // the camera is moved onto the selected icon; without it they keep their previous state.
        if (flag)
        {
            camera.applyZoom();
            camera.zoomMode = 1;
            camera.touching = true;

            camera.dragStartX = 0;
            camera.dragStartY = 0;
            camera.contentOriginX = 2048;
            camera.contentOriginY = 768;
            camera.disable();

            GameScreen.reportL();
            screen.resetLayout();
            GameScreen.reportL();
            {
                for (int j2 = 0; j2 < 36; ++j2)
                {
                    ActorSprite p = actors[j2];
                    p.reset();
                    p.set(false, 0, 0, 0, 0);
                }

                {
                    // Actors 10 to 25 are the map icons for dungeons 0 to 15; a dungeon whose slot
                    // has no icon image gets no sprite.
                    for (int isize = 10; isize < 26; isize++)
                    {
                        int ex = isize - 10;
                        BitmapBuffer icon_id = getSlotIcon(ex);
                        if (icon_id != null)
                        {
                            int icon = iconPositions.length <= ex ? 0 : iconPositions[ex][1];
                            int icond = iconPositions.length <= ex ? 0 : iconPositions[ex][2];

                            GameScreen.showSpriteOnGraphic(actors[isize], icon_id, icon, icond);
                        }
                    }

                    // Actor 3 is the cursor; onExitStep copies the selected icon into it and draws
                    // it over that icon.
                    ActorSprite cursor = actors[3];
                    cursor.reset();
                    cursor.set(true, 10, 10, 10, 10, 1.5f);
                    cursor.bigScale = true;
                    cursor.easeMode = 1;
                }

                // The scroll view and focus point both center on actors[cursorSpacing]; the focus
                // point is then used to place the camera.
                screen.scrollViews[screen.scrollViewIndex[3]].scrollTo(actors[screen.cursorSpacing].getCenterX(), actors[screen.cursorSpacing].getCenterY() + screen.cursorOffsetY);
                screen.focusX = actors[screen.cursorSpacing].getCenterX();
                screen.focusY = actors[screen.cursorSpacing].getCenterY();

                final int offset_x = screen.focusX;
                final int offset_y = screen.focusY;
                float[] vf = camera.getMatrixValues();

                for (int z = 0; z < 8; z++)
                {
                    screen.cameraOffset[z] = vf[z];
                }

                // 選択中のアイコンが画面中央に来るようにカメラをずらす
                screen.cameraOffset[camera.dragThreshold] = -offset_x * screen.cameraOffset[camera.tapDelay] + 480.0F;
                // Translation = -focus * scale + target. With focus x 300 and scale 1.0 the x
                // translation is -300 + 480 = 180, which puts the focus at screen x 480; y works
                // the same with 320.
                screen.cameraOffset[camera.flingThreshold] = -offset_y * screen.cameraOffset[camera.pointerLimit] + 320.0F;

                camera.setMatrixValues(screen.cameraOffset);

                screen.resetImages();

            }
        }

        menus = new SelectableListMenu[4];

        // Opens on the tab of the last started quest, so a return from a dungeon shows the list it
        // came from.
        switchTab(getCategoryKind(currentQuest));

        this.selectedArea = 0;

        for (int i0 = 0; i0 < 2; i0++)
        {
            tabButtons[i0] = new ActorSprite();
        }

        // Tab 0 spans computeX(4) - 326 to -146 and tab 1 spans -176 to +4, so the two overlap by
        // 30 pixels. That overlap is why tabOrder and the reverse touch order matter.
        int tabW = 180;
        int tabH = 65;
        int tabX = screen.computeX(4) - 326;
        int tabY = screen.getColumnX(0);
        tabButtons[0].set(true, tabW, tabH, tabX, tabY);

        final int m6 = 4;

        tabX = screen.computeX(4) - tabW + m6;
        tabButtons[1].set(true, tabW, tabH, tabX, tabY);
    }

    /**
     * Builds a full sentence for column 15 values 0 to 6, with the qualifier from column 16 in
     * front where the sentence takes one; any other value falls back to getRestrictionText.
     */
    public final String getClearCondition(int id)
    {
        int li = screen.questTable.statTable[id][15];
        int ri = screen.questTable.statTable[id][16];
        String au2 = filterNames[savedN][ri];

        if (savedN == 0)
        {
            switch (li)
            {
                case 0:
                    return au2 + "のパーティでクリア";

                case 1:
                    return au2 + "属性のみのパーティでクリア";

                case 2:
                    return au2 + "属性以外のパーティでクリア";

                case 3:
                    return au2 + "タイプのみのパーティでクリア";

                case 4:
                    return au2 + "タイプ以外のパーティでクリア";

                case 5:
                    return "必殺技なしでクリア";

                case 6:
                    return "SP未使用でクリア";

            }
        } else
        {
            switch (li)
            {
                case 0:
                    return au2 + " party required";

                case 1:
                    return au2 + " attribute only party required";

                case 2:
                    return au2 + " attribute cannot be used";

                case 3:
                    return au2 + " type only party required";

                case 4:
                    return au2 + " type cannot be used";

                case 5:
                    return "Clear without Special Attacks";

                case 6:
                    return "Clear without using SP";

            }
        }

        return getRestrictionText(id);
    }

    /**
     * Draws a panel 20 pixels wider on each side and starting 100 pixels above the list, with the
     * title centered in a 256-wide band. For ax 100 and width 400, the panel starts at 80, is 440
     * wide and is centered at x 300.
     */
    public final void drawDungeonHeader(int ax, int my0, int width, int height)
    {
        int left = ax - 20;
        int panelWidth = width + 40;
        int top = my0 - 100;

        int x = left + panelWidth / 2;
        screen.drawSpriteAt(left, top, panelWidth, height + 100 + 25);

        int titleX = width / 2 + ax - 128;
        screen.drawTitle(getDungeonName(), 4, titleX, top - 25, 256);

        int textY = top + 33;
        int dungeon = this.selectedDungeon;
        screen.drawTextWrapped((dungeon < screen.dungeonDescriptions.length) ? screen.dungeonDescriptions[dungeon] : "", x, textY, 25, 1);

        drawPanelFrame(left + panelWidth - 52 - 20, top + 15);

        // Leaves the view region clipped to the list area, 10 pixels above my0; the caller is left
        // with this clip in effect.
        view.setViewRegion(left, my0 - 10, panelWidth, height + 10);
    }

    /**
     * Builds the quest list for selectedDungeon. Menu 43 shows open category-1 quests; any other
     * menu shows open category-3 quests, then open category-2 ones. Counting and filling follow
     * the same rules so the initialized length matches the items added.
     */
    public final void fillStealList(SelectableListMenu a6, int menu)
    {
        int length = 0;

        if (menu == 43)
        {
            int pos = 0;
            for (int slot = 0; slot < 50; slot++)
            {
                short id = questSlots[0][this.selectedDungeon][slot];
                if (id < 0)
                    break;
                if (screen.isQuestOpen(id))
                {
                    pos++;
                }
            }
            length = pos;
        } else
        {
            int merge1 = 0;
            for (int slot = 0; slot < 50; slot++)
            {
                short id = questSlots[2][this.selectedDungeon][slot];
                if (id < 0)
                    break;
                if (screen.isQuestOpen(id))
                {
                    merge1++;
                }
            }
            int merge2 = 0;
            for (int slot = 0; slot < 50; slot++)
            {
                short id = questSlots[1][this.selectedDungeon][slot];
                if (id < 0)
                    break;
                if (screen.isQuestOpen(id))
                {
                    merge2++;
                }
            }
            length = merge1 + merge2;
        }

        int x = 35;
        int y = 80;
        int ex = 160;

        int l = 12;

        // Rows are 890 x 80 starting at (35, 160) with 12-pixel gaps; x, y and ex are used here
        // only as these numbers.
        a6.initialize(length, 3);
        a6.setGrid(4, 1);
        a6.setMenuType(39);
        a6.setCellSize(890, y);
        a6.setOrigin(x, ex);
        a6.setGap(l, l);
        a6.flingLimit = 80;
        a6.scrollToRow(0);

        if (menu == 43)
        {
            for (int slot = 0; slot < 50; slot++)
            {
                short id = questSlots[0][this.selectedDungeon][slot];
                if (id < 0)
                    break;

                if (screen.isQuestOpen(id))
                {
                    int icon = a6.addItem("");
                    a6.setValue(icon, 0, id);
                }
            }
        } else
        {
            for (int slot = 0; slot < 50; slot++)
            {
                short id = questSlots[2][this.selectedDungeon][slot];
                if (id < 0)
                    break;
                if (screen.isQuestOpen(id))
                {
                    int icon = a6.addItem("");
                    a6.setValue(icon, 0, id);
                }
            }
            for (int slot = 0; slot < 50; slot++)
            {
                short id = questSlots[1][this.selectedDungeon][slot];
                if (id < 0)
                    break;
                if (screen.isQuestOpen(id))
                {
                    int icon = a6.addItem("");
                    a6.setValue(icon, 0, id);
                }
            }

        }
        // After index 0 is set, selectById moves the selection to currentQuest, so a return after
        // a started quest lands on that quest.
        int pos3 = this.currentQuest;

        a6.setSelectedIndex(0);
        GameScreen.selectById(a6, pos3);
    }

    @Override
    public final int onExit()
    {
        // This scene always answers -2 when asked how to exit.
        return -2;
    }

    @Override
    public final void onCleanup()
    {

        if (questSlots != null)
            questSlots = null;

        GameScreen.releaseAll(menus, 4);
        menus = null;

        for (int i0 = 0; i0 < 2; i0++)
        {
            tabButtons[i0] = null;
        }

        screen.closeDialog();
        screen.releaseResources();
        screen.resetImages();
    }

    @Override
    public final void onReady()
    {
        // A back press counts only while the hud has no active events. It sets finished for this
        // frame, and each state decides what finished means.
        if (screen.hud.countActiveEvents() <= 0 && screen.isBackPressed())
        {
            finished = 1;
            screen.playSound(1);
        } else finished = 0;

        switch (currentState)
        {
            // In this state back does not leave; it opens the return-to-title dialog (state 7).
            case 0: // dungeon list
            {
                if (finished == 1)
                {
                    nextState = 7;
                    break;
                }

                // The selected tab is put last in tabOrder so it is drawn on top. With the first
                // tab selected the order is [1, 0], and the loop below tests tab 0 first.
                if (isFirstTab())
                {
                    tabOrder[0] = 1;
                    tabOrder[1] = 0;
                } else
                {
                    tabOrder[0] = 0;
                    tabOrder[1] = 1;
                }

                for (int i0 = 0; i0 < 2; i0++)
                {
                    tabButtons[i0].touched = false;
                }

                previousTier = selectedTier;

                for (int i0 = 0; i0 < 2; i0++)
                {
                    int tabid = tabOrder[2 - i0 - 1];
                    ActorSprite tabButton = tabButtons[tabid];
                    // A touch selects a tab only if some tab also reports a release in the same
                    // frame, so holding a finger on a tab does nothing until it is lifted.
                    boolean istouched = screen.isTouched(tabButton);
                    if (istouched)
                    {
                        boolean som = false;
                        for(int tpl = 0; tpl < 2; tpl++)
                        {
                            if( screen.isReleased(tabButtons[tpl]) ) som = true;
                        }
                        if(som) istouched = true;
                        else istouched = false;
                    }
                    if (istouched)
                    {
                        tabButtons[tabid].touched = true;
                        switchTab(tabid);
                        break;
                    }
                }

                if (previousTier != selectedTier)
                    screen.playSound(0);

                // The fever button is tested under the same flag-470 condition that
                // fever_timer_setting uses to draw it.
                if (!screen.isFlagSet(470))
                {
                    if (btn_push(8))
                    {
                        nextState = 6;
                        screen.playSound(1);
                        break;
                    }
                    if (actors[8].touched && screen != null)
                    {
                        screen.highlightArea(actors[8].getX(), actors[8].getY(), actors[8].getWidth(), actors[8].getHeight());
                    }
                }

                // Any hit on a cell moves cursorSpacing to that dungeon so the map highlight
                // follows. A completed touch (qt_x >= 0) also stores the dungeon, rebuilds quest
                // menu 2 or 3 and moves to the quest list.
                SelectableListMenu qt = getOrCreateMenu(selectedTier);
                if (qt != null)
                {
                    qt.updateScroll(input);
                    int qt_x = qt.findTouchedItem(input);
                    if (qt.cellHit || qt_x >= 0)
                    {
                        screen.cursorSpacing = qt.getValue(qt.getSelectedIndex(), 0);

                        if (qt_x >= 0)
                        {
                            this.selectedDungeon = qt.getSelectedValue();
                            qt.cellHit = false;
                            nextState = 1;
                            if (isFirstTab())
                            {
                                this.menuIndex = 2;
                            } else
                            {
                                this.menuIndex = 3;
                            }
                            disposeMenu(this.menuIndex);
                            createMenu(this.menuIndex);
                            screen.setTransition(1, 30);
                        }
                    }
                }
                break;
            }

            case 1: // quest list
            {
                SelectableListMenu qt = getOrCreateMenu(this.menuIndex);
                if (qt != null)
                {
                    qt.updateScroll(input);
                    if (qt.findTouchedItem(input) >= 0)
                    {
                        // Choosing a quest disables the list, loads the boss with its enemyParams
                        // columns 35 and 33, and switches straight to details with setState(2)
                        // rather than through nextState.
                        this.selectedQuest = qt.getSelectedValue();
                        this.selectedArea = screen.questTable.statTable[this.selectedQuest][13];
                        qt.disable();
                        int bossId = getBossId(this.selectedQuest);
                        int bossSize = screen.enemyParams[bossId][35];
                        screen.loadBoss(bossSize, screen.enemyParams[bossId][33]);
                        bossEnemyId = bossId;
                        setState(2);
                        break;
                    }

                    // Button 6 and the list's own back both set finished, which takes effect in
                    // the block below.
                    if (btn_push(6))
                    {
                        finished = 1;
                        screen.playSound(1);
                    }

                    if (screen.isListBackPressed(qt))
                    {
                        finished = 1;
                        screen.playSound(1);
                    }
                }

                // Going back disposes the quest list and re-enables the dungeon list of the
                // current tab, which the quest list did not change.
                if (finished == 1)
                {
                    nextState = 0;

                    disposeMenu(this.menuIndex);

                    getOrCreateMenu(selectedTier).enable();

                    screen.setTransition(0, 30);
                }
                break;
            }

            case 2: // quest details
            {
                if (btn_push(4))
                {
                    finished = 1;
                    screen.playSound(1);
                }

                // Back returns to the quest list and re-enables it, undoing the disable done when
                // the quest was picked.
                if (finished == 1)
                {
                    setState(1);
                    getOrCreateMenu(this.menuIndex).enable();
                    break;
                }

                if (btn_push(7))
                {
                    this.nextState = 4;
                    screen.playSound(1);
                    break;
                }
                if (btn_push(5))
                {
                    this.nextState = 3;
                    screen.playSound(1);
                    break;
                }

                // Only isEmptyArea decides whether the drop panel is shown; the btn_push(34)
                // result is not used.
                btn_push(34);
                if (GameScreen.isEmptyArea(actors, 34))
                {
                    showDetail = true;
                } else
                {
                    showDetail = false;
                }
                break;
            }

            case 3: // start the selected quest
            {
                // The quest is marked seen before it starts. startDungeon receives selectedDungeon
                // + 1, so dungeon index 0 is passed as 1.
                screen.markSeen(this.selectedQuest);

                String lv = "■ダンジョンセット！: quest:" + this.selectedQuest + " dungeon:" + selectedDungeon + " :area" + selectedArea;
                GameScreen.reportL();
                screen.startDungeon(this.selectedQuest, this.selectedDungeon + 1, this.selectedArea);

                // Saving the quest here is what lets the next onStart reopen on its tab and
                // dungeon.
                this.currentQuest = this.selectedQuest;

                nextState = 5;
                break;
            }

            // Button 6, button 4 or a back press all return to quest details.
            case 4: // bonus details
                if (btn_push(6))
                {
                    finished = 1;
                    screen.playSound(1);
                }
                if (btn_push(4))
                {
                    finished = 1;
                    screen.playSound(1);
                }
                if (screen.isBackPressed())
                {
                    finished = 1;
                    screen.playSound(1);
                }
                if (finished == 1)
                {
                    nextState = 2;
                }
                break;

            // Button 4, button 6 or a back press returns to the dungeon list before any fever
            // action is checked.
            case 6: // fever time
            {
                if (btn_push(4))
                {
                    finished = 1;
                    screen.playSound(1);
                }
                if (btn_push(6))
                {
                    finished = 1;
                    screen.playSound(1);
                }
                if (screen.isBackPressed())
                {
                    finished = 1;
                    screen.playSound(1);
                }
                if (finished == 1)
                {
                    nextState = 0;
                    break;
                }

                GameScreen.resetSlot(actors, 9);

                // The confirm mark on actor 9 follows canExtendFever while fever runs and
                // canStartFever otherwise. Pushing actor 9 extends or starts the fever, saves the
                // game and returns to the list.
                if (screen.isFeverActive())
                {
                    if (screen.canExtendFever())
                    {
                        showConfirmMark();
                    } else
                    {
                        hideConfirmMark();
                    }
                    if (btn_push(9))
                    {
                        screen.extendFever();
                        nextState = 0;
                        screen.playSound(1);
                        screen.saveGame();
                        break;
                    }
                } else
                {
                    if (screen.canStartFever())
                    {
                        showConfirmMark();
                    } else
                    {
                        hideConfirmMark();
                    }
                    if (btn_push(9))
                    {
                        screen.startFever();
                        nextState = 0;
                        screen.playSound(1);
                        screen.saveGame();
                        break;
                    }
                }

                // The fever panel button in this state also closes the dialog.
                if (btn_push(8))
                {
                    nextState = 0;
                    screen.playSound(1);
                    break;
                }
                if (actors[8].touched && screen != null)
                {
                    screen.highlightArea(actors[8].getX(), actors[8].getY(), actors[8].getWidth(), actors[8].getHeight());
                }
                break;
            }

            case 7: // return-to-title dialog
            {
                // The dialog is built once and then reused each frame until a choice closes it.
                if(screen.confirmDialog == null)
                {
                    if(savedN == 0)
                    {
                        screen.confirmDialog = screen.buildTextWindow(0, "タイトルに戻ってもよろしいですか？");
                        screen.confirmDialog.setItemText(0, "いいえ");
                        screen.confirmDialog.setItemText(1, "はい");
                    }
                    else
                    {
                        screen.confirmDialog = screen.buildTextWindow(0, "Return to title?");
                        screen.confirmDialog.setItemText(0, "No");
                        screen.confirmDialog.setItemText(1, "Yes");
                    }
                }

                screen.confirmDialog.updateScroll(screen.drawer);

                if(screen.confirmDialog.findTouchedItem(screen.drawer) >= 0)
                {
                    // An answer of 0 calls returnToTitle and leaves this state untouched; any
                    // other answer sets finished and goes back to the dungeon list.
                    final int answer = screen.confirmDialog.getSelectedValue();
                    screen.closeDialog();

                    if(answer == 0)
                    {
                        screen.returnToTitle();
                        break;
                    }
                    finished = 1;
                }

                if (finished == 1)
                {
                    nextState = 0;
                }
                break;
            }

        }
    }

    /**
     * Draws the frame: map icons through the camera transform, the highlight and cursor on the
     * selected dungeon, the tab panel and tabs, the current dungeon list, then the overlay and
     * dialog of the current state.
     */
    @Override
    public final void onExitStep()
    {
        // The camera matrix's x and y translation and its scale are used to place every map icon
        // on screen.
        float cam_offset_x = camera.getMatrixValue(camera.dragThreshold);
        float cam_offset_y = camera.getMatrixValue(camera.flingThreshold);
        float cam_scale = camera.getMatrixValue(camera.tapDelay);

        int scroll_x = 0;
        int scroll_y = 0;
        int scroll_slot = 0;
        int scroll_index = 0;

        for (int j2 = 10; j2 < 26; ++j2)
        {
            if (actors[j2].active)
            {
                int ex = (j2 - 10);

                int icon_x = (int) cam_offset_x + actors[j2].getCenterX();
                int icon_y = (int) cam_offset_y + actors[j2].getCenterY();

                // Icons of dungeons 0 to 14 with no open category-1 quest are drawn here with
                // image 89 over them; dungeon 15 and dungeons with open quests are not drawn here.
                if (countMatching(questSlots[0][ex]) <= 0 && ex != 15)
                {
                    actors[j2].drawAt(view, getSlotIcon(ex), cam_offset_x, cam_offset_y, cam_scale);
                    actors[j2].bigScale = false;
                    view.drawTextureAt(screen.images[89], icon_x, icon_y, 3);
                }
                actors[j2].pulsing = false;

                // The selected dungeon's icon position is recorded for the highlight. The cursor
                // copies the icon's state only when pingPong(15) reaches 14.
                if (screen.cursorSpacing == ex)
                {
                    if (GameScreen.pingPong(15, screen.frameCount) == 14.0F)
                    {
                        actors[3].copyFrom(actors[j2]);
                    }
                    scroll_index = j2;
                    scroll_slot = ex;
                    scroll_x = icon_x;
                    scroll_y = icon_y;
                }
            }
        }

        // 選択中のアイコンにハイライトとカーソルを重ねる
        if (scroll_x != 0 && scroll_y != 0)
        {
            // A recorded position with x or y equal to 0 counts as no selection, so the highlight
            // and cursor are skipped. The chip is drawn at 16 times its size with alpha 100.
            view.setAlpha(100);
            BitmapBuffer pick_chip = screen.images[88];
            float wh = pick_chip.width * 16.0F;
            float hg = pick_chip.height * 16.0F;
            view.drawTexture(pick_chip, scroll_x, scroll_y, wh, hg, 3);
            view.setAlpha(255);
            if (actors[3].getAlpha() >= 0.0F)
            {
                actors[3].setHomePosition(actors[scroll_index].getX(), actors[scroll_index].getY());
                actors[3].setSize(actors[scroll_index].getWidth(), actors[scroll_index].getHeight());
                // The cursor is drawn once normally and once with additive blending over the same
                // spot, then blending returns to normal.
                view.setBlendMode(0);
                actors[3].drawAt(view, getSlotIcon(scroll_slot), camera.getMatrixValue(camera.dragThreshold), camera.getMatrixValue(camera.flingThreshold), camera.getMatrixValue(camera.tapDelay));
                view.setBlendMode(1);
                actors[3].drawAt(view, getSlotIcon(scroll_slot), camera.getMatrixValue(camera.dragThreshold), camera.getMatrixValue(camera.flingThreshold), camera.getMatrixValue(camera.tapDelay));
                view.setBlendMode(0);
            }
            view.setAlpha(255);
        }

        // The panel behind the tab buttons takes the second-tab tint while that tab is selected;
        // the color is reset right after.
        final int gm_x = screen.computeX(4) - 326;
        final int gm_y = screen.getColumnX(0) + 65;
        if (1 == selectedTier)
            setTintColor();
        screen.drawSpriteAt(gm_x, gm_y, 330, 703);
        view.setColorRgb(1.0f, 1.0f, 1.0f);

        for (int i0 = 0; i0 < 2; i0++)
        {
            final int tabid = tabOrder[i0];
            if (1 == tabid)
                setTintColor();

            // The selected tab is drawn with alpha 100 and the other with 65; each tab is made of
            // two pieces of image 154, the second placed at the button's right edge.
            final int alpha = (selectedTier == tabid ? 100 : 65);
            {
                BitmapBuffer icon = screen.images[154];
                int tabx = tabButtons[tabid].getX();
                int taby = tabButtons[tabid].getY();
                view.drawTextureSimple(icon, 0, 0, 100, alpha, tabx, taby, 0);
                tabx += tabButtons[tabid].getWidth();
                view.drawTextureSimple(icon, 26, 0, 100, alpha, tabx, taby, 4);
            }
            view.setColorRgb(1.0f, 1.0f, 1.0f);

            // The second tab carries mark 127 at 70% size when any dungeon has an open category-3
            // quest; a 50-pixel-wide image becomes 35.
            if (1 == tabid)
            {
                final int bosstier = 2;

                boolean hasbosses = false;
                for (int j = 0; j < questSlots[bosstier].length; j++)
                {
                    if (!isRestricted(j))
                        continue;

                    hasbosses = true;
                    break;
                }

                if (hasbosses)
                {
                    BitmapBuffer wall = screen.images[127];

                    int midposx = tabButtons[1].getWidth() / 2 + tabButtons[1].getX();
                    int midposy = tabButtons[1].getY();
                    midposy += tabButtons[1].getHeight() / 2;
                    int lw = wall.width;
                    int lh = wall.height;
                    lw = (lw * 7) / 10;
                    lh = (lh * 7) / 10;
                    view.drawTexture(wall, midposx, midposy - (lh - 10), lw, lh, 3);
                }
            }

            // The arrow is drawn only under the selected tab, with anchor 65 and the tint when
            // that is the second tab.
            if (this.selectedTier == tabid)
            {
                BitmapBuffer arrow = screen.images[162];
                final int x = screen.computeX(4) - 163;
                final int y = screen.getColumnX(0);
                int anchor = 1;
                if (1 == this.selectedTier)
                {
                    anchor = 65;
                    setTintColor();
                }
                view.drawTextureAt(arrow, x, y, anchor);
                view.setColorRgb(1.0f, 1.0f, 1.0f);
            }

            screen.setTitleColor();

            int tbx = tabButtons[tabid].getX() + (tabButtons[tabid].getWidth() / 2);
            int tby = tabButtons[tabid].getY() + (tabButtons[tabid].getHeight() / 2);
            tby += 5;
            screen.drawText(DungeonScene.modeLabels[savedN][tabid], tbx, tby, 3);

            // The first tab gets a badge at its left corner when any dungeon has a new category-1
            // quest; the second gets one at its right edge for new category-2 or category-3
            // quests. Badges are 2/3 size, so 30 pixels becomes 20.
            if (tabid == 0)
            {
                boolean haseggs = false;
                for (int j = 0; j < 16; j++)
                {
                    if (!checkRareMembers(0, j))
                        continue;

                    haseggs = true;
                    break;
                }
                if (haseggs)
                {
                    int egg_x = tabButtons[tabid].getX();
                    int egg_y = tabButtons[tabid].getY();
                    int egg_w = screen.getBadgeWidth();
                    int egg_h = screen.getBadgeHeight();
                    egg_w = (egg_w * 2) / 3;
                    egg_h = (egg_h * 2) / 3;
                    screen.drawIconScaled(egg_x, egg_y, egg_w, egg_h, 0);
                }
            } else
            {
                boolean haswalls = false;
                for (int j = 0; j < 16; j++)
                {
                    if (!hasAnyRestriction(j))
                        continue;

                    haswalls = true;
                    break;
                }
                if (haswalls)
                {
                    int wal_x = tabButtons[tabid].getX();
                    int wal_y = tabButtons[tabid].getY();
                    wal_x += tabButtons[tabid].getWidth();
                    wal_x -= 5;
                    int wal_w = screen.getBadgeWidth();
                    int wal_h = screen.getBadgeHeight();
                    wal_w = (wal_w * 2) / 3;
                    wal_h = (wal_h * 2) / 3;
                    screen.drawIconScaled(wal_x, wal_y, wal_w, wal_h, 4);
                }
            }
        }

        // The current tab's dungeon list is drawn in every state, so it stays visible under the
        // overlays below.
        if (this.isFirstTab())
            menuUpdate(0);
        else
            menuUpdate(1);

        switch (currentState)
        {
            case 0: // dungeon list
            {
                // In state 0 the overlay comes before the fever panel, so the panel stays bright;
                // in states 1 and 7 it comes after, so the panel is dimmed with the background.
                drawFadeOverlay();
                fever_timer_setting(screen.computeX(0), screen.getColumnX(0));
                break;
            }

            case 1: // quest list
                fever_timer_setting(screen.computeX(0), screen.getColumnX(0));
                drawFadeOverlay();
                // The quest list is drawn after the overlay, so it appears above the dimmed
                // dungeon list.
                if (this.isFirstTab())
                    menuUpdate(2);
                else
                    menuUpdate(3);
                break;

            case 3: // start the selected quest
                drawFadeOverlay();
                break;

            case 5: // waiting after the dungeon was set
                drawFadeOverlay();
                break;

            case 2: // quest details
            {
                drawFadeOverlay();

                // The details screen draws the quest title, the back button (actor 4) and a gauge
                // row holding the quest name, its icons and the bonus header button (actor 7).
                int mod = screen.computeX(1) + 0 - 128;
                screen.drawTitle(getDungeonName(), 4, mod, 30, 256);

                drawBackButton(705, 15, 225);

                int a6 = this.selectedQuest;
                int bossId = getBossId(a6);
                final int pdxx = 20;
                final int pdy = 92;
                final int pdw = 919;
                int pdh = screen.drawGauge(3, pdxx, pdy, pdw);
                String name = memberName(a6);
                int y = pdh / 2 + pdy;
                screen.setHighlightColor();
                view.drawText(name, 89.0F, y, 2);

                drawIconRow(screen.questTable.statTable[a6][5], screen.layoutMode != 0 ? 440 : 430, y, 10);

                // Centers the header button in the gauge row. With gauge height 80 and item height
                // 64 the button sits at (80 - 64) / 2 + 92 = 100.
                int offset = (pdh - screen.getItemHeight(0)) / 2 + pdy;

                if(savedN == 0)
                    drawHeader(offset, "ボーナス詳細");
                else
                    drawHeader(offset, "Bonus Details");

                screen.drawSpriteAt(13, 191, 934, 370);

                if(savedN == 0)
                    screen.drawTitle("ボス情報", 4, 115, 176, 200);
                else
                    screen.drawTitle("Boss Information", 4, 115, 176, 200);

                // Boss size 1 scales the animation to 0.8 and size 2 to 0.49; any other size keeps
                // 1.0.
                int bossSize = screen.enemyParams[bossId][35];
                float _bosscale = 1.0F;
                switch (bossSize)
                {
                    case 1:
                        _bosscale = 0.8F;
                        break;
                    case 2:
                        _bosscale = 0.49F;
                        break;
                }

                final SwfAnimation swf = screen.actors[11];
                swf.scaleX = _bosscale;
                swf.scaleY = _bosscale;

                screen.drawMonsterAlpha3(11, view, screen.characterSprites[11], 215, 506, 1.0f);

                screen.drawBossIcon(bossId, 155, 256);

                // The boss level comes from element [0][2] of the enemy group in column 11, the
                // same group getBossId reads.
                int stage = screen.questTable.statTable[a6][11];
                String au1 = "" + (int) (screen.enemyGroups[stage][0][2]);
                screen.setValueColor();
                drawLabelValue("Lv.", au1, 177, 256, 25);
                String au = screen.enemyNames[bossId][0];
                screen.setValueColor();
                view.drawText(au, 177.0F, 266.0F, 2);

                if(savedN == 0)
                    screen.drawTitle("パーティ情報", 4, 570, 176, 200);
                else
                    screen.drawTitle("Party Information", 4, 570, 176, 200);

                // Each visible party slot gets a stats row and a class row, 55 pixels below the
                // previous slot; hidden slots leave their rows empty.
                if (screen.characters[0].visible)
                {
                    drawCharacterStats(0, 256 + 7);
                    drawCharacterClass(0, 246 + 7);
                }

                if (screen.characters[1].visible)
                {
                    drawCharacterStats(1, 256 + 7 + 55);
                    drawCharacterClass(1, 246 + 7 + 55);
                }

                if (screen.characters[2].visible)
                {
                    drawCharacterStats(2, 256 + 7 + 55 + 55);
                    drawCharacterClass(2, 246 + 7 + 55 + 55);
                }

                if (screen.characters[3].visible)
                {
                    drawCharacterStats(3, 256 + 7 + 55 + 55 + 55);
                    drawCharacterClass(3, 246 + 7 + 55 + 55 + 55);
                }

                if(savedN == 0)
                    screen.drawTitle("必殺技", 4, 570, 456, 200);
                else
                    screen.drawTitle("Special Attack", 4, 570, 456, 200);
                int skill = screen.getActiveSpecial();
                screen.drawSkillIcon(skill, 495, 511, 36, 0);

                au = screen.getSpecialSkillName();
                screen.drawText(au, 540, 529, 2);

                // Toggle actor 34 is drawn here and read in onReady to set showDetail.
                screen.drawToggleButton(actors, 34, 365, 28, 206, 1.0f, true);

                screen.setValueColor();
                if(savedN == 0)
                    screen.drawTextShadow("取得素材", 78, 256, 3);
                else
                {
                    screen.drawTextShadow("Materials", 78, 256, 3);
                    screen.drawTextShadow("Gained", 78, 256 + 24, 3);
                }

                if (showDetail)
                {
                    screen.drawTiledFrame(1, 148, 191, 400, 130);
                    view.setColorRgb(255, 255, 255);
                    if(savedN == 0)
                        view.drawText("ドロップ", 188.0F, 221.0F, 2);
                    else
                        view.drawText("Drop", 188.0F, 221.0F, 2);
                    // Drop, steal and rare steal come from enemyParams columns 22, 24 and 26; a
                    // negative value shows "None" in place of an icon and name.
                    int drop = screen.enemyParams[bossId][22];
                    if (drop >= 0)
                    {
                        BitmapBuffer itemg = screen.getItemIcon(drop);
                        view.drawTextureAt(itemg, 368.0F, 221.0F, 3);
                        int midx = itemg.width + 368;
                        view.drawText(screen.getItemName(drop), midx, 221.0F, 2);
                    } else
                    {
                        if(savedN == 0)
                            view.drawText("無し", 400.0F, 221.0F, 2);
                        else
                            view.drawText("None", 400.0F, 221.0F, 2);
                    }

                    view.setColorRgb(255, 255, 255);
                    if(savedN == 0)
                        view.drawText("盗む", 188.0F, 256.0F, 2);
                    else
                        view.drawText("Steal", 188.0F, 256.0F, 2);
                    int steal = screen.enemyParams[bossId][24];
                    if (steal >= 0)
                    {
                        BitmapBuffer itemg = screen.getItemIcon(steal);
                        view.drawTextureAt(itemg, 368.0F, 256.0F, 3);
                        int midx = itemg.width + 368;
                        view.drawText(screen.getItemName(steal), midx, 256.0F, 2);
                    } else
                    {
                        if(savedN == 0)
                            view.drawText("無し", 400.0F, 256.0F, 2);
                        else
                            view.drawText("None", 400.0F, 256.0F, 2);
                    }

                    view.setColorRgb(255, 255, 255);
                    if(savedN == 0)
                        view.drawText("盗む(レア)", 188.0F, 291.0F, 2);
                    else
                        view.drawText("Steal (Rare)", 188.0F, 291.0F, 2);
                    int steal2 = screen.enemyParams[bossId][26];
                    if (steal2 >= 0)
                    {
                        BitmapBuffer itemg = screen.getItemIcon(steal2);
                        view.drawTextureAt(itemg, 368.0F, 291.0F, 3);
                        int midx = itemg.width + 368;
                        view.drawText(screen.getItemName(steal2), midx, 291.0F, 2);
                    } else
                    {
                        if(savedN == 0)
                            view.drawText("無し", 400.0F, 291.0F, 2);
                        else
                            view.drawText("None", 400.0F, 291.0F, 2);
                    }
                }

                // The confirm button uses actor 5, which onReady answers by moving to state 3 to
                // start the quest.
                if(savedN == 0)
                    drawButton(5, 698, screen.getColumnX(8) - 60 - 15, 225, "決定");
                else
                    drawButton(5, 698, screen.getColumnX(8) - 60 - 15, 225, "OK");
                break;
            }

            case 4: // bonus details
            {
                drawFadeOverlay();

                int a6 = this.selectedQuest;
                screen.drawSpriteAt(130, 80, 690, 360);
                screen.drawSpriteAt2(130, 80, 690, 360);

                if(savedN == 0)
                    screen.drawTitle("ボーナス詳細", 4, 375, 50, 200);
                else
                    screen.drawTitle("Bonus Details", 4, 375, 50, 200);

                if(savedN == 0)
                    screen.drawText("達成条件", 475, 135, 3);
                else
                    screen.drawText("Bonus Requirements", 475, 135, 3);
                screen.setHighlightColor();
                view.setColorRgb(255, 255, 0);
                // The condition text comes from getClearCondition, and the reward from column 17
                // of the quest's stat row.
                String condition = getClearCondition(a6);
                view.drawText(condition, 475.0F, 175.0F, 3);

                screen.setTitleColor();
                if(savedN == 0)
                    screen.drawText("報酬", 475, 240, 3);
                else
                    screen.drawText("Reward", 475, 240, 3);
                final int reward = screen.questTable.statTable[a6][17];
                screen.drawReward(1, reward, 475, 290, 0);

                drawPanelFrame(756, 95);
                drawBackButton(375, 340, 200);
                break;
            }

            case 6: // fever time
            {
                drawFadeOverlay();
                fever_timer_setting(screen.computeX(0), screen.getColumnX(0));

                screen.drawSpriteAt(180, 100, 620, 400);
                screen.drawSpriteAt2(180, 100, 620, 400);
                if(savedN == 0)
                    screen.drawTitle("フィーバータイム", 4, 350, 120, 280);
                else
                    screen.drawTitle("Fever Time", 4, 350, 120, 280);

                String ea = "";

                // An active fever shows the countdown, the extension text and the ticket count;
                // otherwise the fever's effects are described, and the ticket count appears only
                // when getFeverStock is 0.
                if (screen.isFeverActive())
                {
                    if(savedN == 0)
                    {
                        screen.setHighlightColor();
                        ea = "フィーバータイム発動中！";
                        screen.drawText(ea, 490, 120 + 85, 3);
                        ea = String.format("終了まで   %s", screen.getFeverCountdown());
                        screen.drawText(ea, 490, 120 + 125, 3);
                        ea = "フィーバーチケットで+15分延長！";
                        screen.drawText(ea, 490, 300, 3);

                        ea = "(残り時間15分以上だと延長できません)";
                        screen.drawText(ea, 490, 330, 3);
                        drawTicketCount(380);
                    }
                    else
                    {
                        screen.setHighlightColor();
                        ea = "Fever Time Active!";
                        screen.drawText(ea, 490, 120 + 85, 3);
                        ea = String.format("Time remaining: %s", screen.getFeverCountdown());
                        screen.drawText(ea, 490, 120 + 125, 3);
                        ea = "Extend time by 15 minutes using a Fever Ticket!";
                        screen.drawText(ea, 490, 300, 3);

                        ea = "No extensions allowed when more than 15 minutes remain.";
                        screen.drawText(ea, 490, 330, 3);
                        drawTicketCount(380);
                    }
                } else
                {
                    if(savedN == 0)
                    {
                        screen.setHighlightColor();
                        ea = "フィーバータイム中（15分間）は戦闘での";
                        screen.drawText(ea, 490, 120 + 75, 3);
                        ea = "『入手キラリ、経験値』『素材ドロップ率』";
                        screen.drawText(ea, 490, 120 + 110, 3);
                        ea = "『レア素材の盗む成功率』がアップします";
                        screen.drawText(ea, 490, 120 + 145, 3);
                        if (screen.getFeverStock() > 0)
                        {
                            screen.setHighlightColor();
                            ea = "フィーバータイムを発動しますか？";
                            screen.drawText(ea, 490, 120 + 215, 3);
                        } else
                        {
                            screen.setHighlightColor();
                            ea = "今すぐフィーバータイムを発動しますか？";
                            screen.drawText(ea, 490, 120 + 215, 3);
                            drawTicketCount(375);
                        }
                    }
                    else
                    {
                        screen.setHighlightColor();
                        ea = "During Fever Time (15 minutes),";
                        screen.drawText(ea, 490, 120 + 75, 3);
                        ea = "Kilari, EXP, materials drop rate, ";
                        screen.drawText(ea, 490, 120 + 110, 3);
                        ea = "and chance to steal rare materials increase.";
                        screen.drawText(ea, 490, 120 + 145, 3);
                        if (screen.getFeverStock() > 0)
                        {
                            screen.setHighlightColor();
                            ea = "Activate Fever Time?";
                            screen.drawText(ea, 490, 120 + 215, 3);
                        } else
                        {
                            screen.setHighlightColor();
                            ea = "Activate Fever Time immediately?";
                            screen.drawText(ea, 490, 120 + 215, 3);
                            drawTicketCount(375);
                        }
                    }
                }

                // "No" uses actor 4, the same slot onReady treats as close in this state.
                if(savedN == 0)
                    button_draw(4, 255, 416, 200, "いいえ", true);
                else
                    button_draw(4, 255, 416, 200, "No", true);
                // While fever is active, resetActors runs instead of drawing a Yes button.
                if (screen.isFeverActive())
                {
                    screen.resetActors(actors);
                }
                else
                {
                    // The Yes button uses the free stock while there is one, else a ticket.
                    boolean can_buy = (screen.getFeverStock() > 0 || screen.getFeverTicketCount() > 0);
                    // With neither stock nor tickets there is no Yes button, and resetActors runs
                    // instead.
                    if (can_buy)
                    {
                        if(savedN == 0)
                            drawButton(9, 525, 416, 200, "はい");
                        else
                            drawButton(9, 525, 416, 200, "Yes");
                    } else
                    {
                        screen.resetActors(actors);
                    }

                }

                drawPanelFrame(738, 110);
                break;
            }

            case 7: // return-to-title dialog
            {
                fever_timer_setting(screen.computeX(0), screen.getColumnX(0));

                drawFadeOverlay();
                break;
            }

        }
    }

    @Override
    public final void onEnterStep()
    {
        // Every state except 0 counts as fading.
        int fading;
        switch (currentState)
        {
            case 0:
                fading = 0;
                break;
            default:
                fading = 1;
                break;
        }
        // 一覧以外の状態では背景を暗くし、一覧に戻ると明るくする
        if (fading != 0)
        {
            // dimLevel is passed the bounds 0 and 180 and a step of 35, so it changes by 35 per
            // frame until it reaches a bound; the fever and other timers update every frame
            // whatever the state.
            dimLevel = MathUtils.clampOffset(dimLevel, 0, 180, 35);
        } else
        {
            dimLevel = MathUtils.clampOffsetNegated(dimLevel, 180, 35);
        }
        screen.updateFever();
        screen.updateTimers();
    }
}
