package syronor.hitpoint.lumo;

import java.util.Arrays;
import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.GlCanvas;
import jp.co.cymevan.library.MathUtils;
import jp.co.cymevan.library.PagedGrid;

public final class ClassEnhanceScene extends ScreenState {

    /**
     * Equipped id read from a held skill panel (sprites 27 to 32), or -1 when none is held;
     * drawUnitDetail and the state 400 view pass it to screen.battle.drawHighlight only while it
     * is 0 or more.
     */
    private int pendingCommand;
    /**
     * Indices into units in the current sort order; only the first listCount entries are
     * meaningful, and onStart sizes the array to units.length so countMatching has room for every
     * unit.
     */
    public int[] unitIndices;
    /**
     * Number of valid entries in unitIndices as returned by screen.countMatching; initUnitList and
     * setupMaterialMenu add exactly this many rows.
     */
    private int listCount;
    /**
     * Same array as screen.enemies after onStart, which lets isSelectable compare party members
     * taken from screen.enemies by reference against entries here.
     */
    public BattleStats[] units;
    /**
     * Index into units of the soul being enhanced or class-changed; set when a soul is chosen in
     * state 0 or 1100, and reused by the 700 and 800 results to put both list cursors back on it.
     */
    private int currentIndex;
    /**
     * Sort keys handed to screen.countMatching; handleSortMenu sets them, and the secondary key
     * only matters after primary key 4 has enabled the secondary list.
     */
    private int primarySortKey = 0;
    private int secondarySortKey = 0;
    /**
     * 0 for the descending button (sprite 24), 1 for ascending (sprite 25); changing it only
     * stores the value, and the list is re-sorted at the next countVisibleUnits.
     */
    private int sortDirection = 0;
    /**
     * Set to 1 when the hardware back key is pressed with no HUD event active, or when a state's
     * own back button fires; each interactive state treats 1 as a request to go to its parent
     * state, and onReady recomputes it at the top of every frame.
     */
    private int finished;
    /**
     * Four lazily created menus: 0 is the soul list, 1 the material list, 2 the primary sort keys
     * and 3 the secondary sort keys; getMenu builds a missing one through createMenu.
     */
    private SelectableListMenu[] menus;
    /**
     * Shared with screen.animFrames; each index from 0 to 34 is a fixed button or panel of this
     * screen, for example 0 back on the list, 4 Enhance, 5 Class Change, 33 the material panel and
     * 34 the lock toggle.
     */
    private ActorSprite[] sprites;
    /**
     * Up to 35 unit indices chosen as materials, -1 for an empty slot; toggleSelection fills the
     * first free slot and removeSelection compacts, so used entries stay packed at the front in
     * the order they were picked.
     */
    private int[] selection;
    /**
     * Snapshot of selection taken when the material list opens from state 200 and copied back if
     * that list is left with Back, so edits made there are discarded.
     */
    private int[] selectionBackup;
    /**
     * Scratch units bound to screen.workUnits[0] and [1] on first use and overwritten from the
     * current soul each frame in states 200, 300 and 400; sourceUnit holds the values before and
     * targetUnit the preview after enhancement or class change.
     */
    private BattleStats sourceUnit;
    private BattleStats targetUnit;
    /**
     * Copy of the material indices made just before updateStep500 empties selection, readable
     * afterwards through getSavedSelection.
     */
    private int[] savedSelection;
    /**
     * Alpha of the dark overlay drawn over state 1000; onEnterStep moves it and onExitStep draws
     * it only while it is above 0.
     */
    private int fadeAlpha = 0;

    /**
     * Marks sprite 24 or 25 through setFlagD; drawSortMenu clears both first, so only the
     * direction matching sortDirection stays marked.
     */
    private void highlightSortOrder(int index) {
        GameScreen.setFlagD(this.sprites, index);
    }

    /**
     * Counts material slots whose soul is the same kind as target according to screen.isSameKind,
     * skipping -1 slots; a count above 0 goes to screen.setMemberStatus before experience is
     * added, both in the preview and in updateStep500.
     */
    private int countSameClass(BattleStats target, int[] indices) {
        int result = 0;
        for (int i = 0; i < indices.length; i++) {
            int selIdx = indices[i];
            if (selIdx >= 0 && this.screen.isSameKind(target.charIndex, this.units[selIdx].charIndex)) {
                result++;
            }
        }
        return result;
    }

    /**
     * Each material is worth level × its template's exp / 2 + 100 with integer division: a level
     * 10 soul whose template exp is 30 gives 10 × 30 / 2 + 100 = 250, two of them give 500, and
     * level 3 with exp 5 gives 7 + 100 = 107. Empty slots add nothing, so an empty selection
     * yields 0 and both callers then skip the experience step.
     */
    private int calcMaterialExp(int[] indices) {
        int result = 0;
        for (int i = 0; i < indices.length; i++) {
            int selIdx = indices[i];
            if (selIdx >= 0) {
                BattleStats unit = this.units[selIdx];
                int growth = this.screen.enemies2[unit.charIndex].exp;
                result += unit.level * growth / 2 + 100;
            }
        }
        return result;
    }

    /**
     * Templates are looked up in screen.enemies2 by the unit's charIndex, the same table
     * calcMaterialExp reads for exp.
     */
    private EnemyTemplate getUnitTemplate(BattleStats unit) {
        return this.screen.enemies2[unit.charIndex];
    }

    /**
     * Draws the sprite at index with frame 77 at x 35; the soul list uses it for sprite 1 and the
     * material list for sprite 26, the two sort buttons.
     */
    private void drawSpriteAt(int index, int y) {
        this.drawSprite(index, 77, 35, y);
    }

    private void positionSprite(int index, int width, int height, int x, int y) {
        GameScreen.showSpriteFromArray(this.sprites, index, width, height, x, y);
    }

    /**
     * Creates the sprite on first use, sets its 200 × 64 bounds only while isSpriteVisible reports
     * it, then draws label inside with drawPanelText style 2.
     */
    private void drawLabeledButton(int index, int x, int y, String label) {
        if (!GameScreen.isValid(this.sprites, index)) {
            this.createSprite(index);
        }

        if (this.isSpriteVisible(index)) {
            this.positionSprite(index, 200, 64, x, y);
        }

        this.screen.drawPanelText(this.sprites[index], label, 2);
    }

    /**
     * Full page for one soul used by the detail states 900 and 1100: name header, portrait, stat
     * column at x 350, weapon, class, skill, lock and resistance column at x 550, and a
     * current/total counter, where callers pass the list's selected index plus one and its item
     * count.
     */
    private void drawUnitDetail(BattleStats unit, int current, int total) {
        EnemyTemplate template = this.getUnitTemplate(unit);
        this.screen.drawSpriteAt(80, 175, 225, 295);
        String name = template.name;
        int lines = this.screen.drawGauge(4, 80, 115, 225);
        this.screen.setLabelColor();
        // The value drawGauge returns is halved and added to 115 so name and rarity badge share a
        // vertical center; a returned 40 puts both at y 135.
        float nameY = lines / 2 + 115;
        this.view.drawText(name, 202.0F, nameY, 3);
        int iconY = lines / 2 + 115;
        this.screen.drawRarityBadge(template, 90, iconY, 2);
        this.screen.drawEnemy(12, template, 192, 365);
        this.screen.drawSpriteAt(330, 120, 540, 355);
        this.screen.setLabelColor();
        this.screen.drawTextShadow("ClassLv.", 350, 160, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(unit.level + "/" + unit.maxLevel, 460, 160, 8);
        this.screen.setLabelColor();
        this.screen.drawTextShadow("HP", 350, 190, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(unit.formatBonus(1), 460, 190, 8);
        this.screen.setLabelColor();
        this.screen.drawTextShadow("SP", 350, 220, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(unit.formatBonus(2), 460, 220, 8);
        this.screen.setLabelColor();
        // savedN chooses the language here and in every other label of this class: 0 draws the
        // Japanese text, any other value the English text.
        if (savedN == 0) {
            this.screen.drawTextShadow("攻撃力", 350, 250, 8);
        } else {
            this.screen.drawTextShadow("ATK", 350, 250, 8);
        }

        this.screen.setValueColor();
        this.screen.drawTextShadow(unit.formatBonus(3), 460, 250, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("防御力", 350, 280, 8);
        } else {
            this.screen.drawTextShadow("DEF", 350, 280, 8);
        }

        this.screen.setValueColor();
        this.screen.drawTextShadow(unit.formatBonus(4), 460, 280, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("魔力", 350, 310, 8);
        } else {
            this.screen.drawTextShadow("MAG", 350, 310, 8);
        }

        this.screen.setValueColor();
        this.screen.drawTextShadow(unit.formatBonus(5), 460, 310, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("素早さ", 350, 340, 8);
        } else {
            this.screen.drawTextShadow("SPD", 350, 340, 8);
        }

        this.screen.setValueColor();
        this.screen.drawTextShadow(unit.formatBonus(6), 460, 340, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("運", 350, 370, 8);
        } else {
            this.screen.drawTextShadow("LUK", 350, 370, 8);
        }

        this.screen.setValueColor();
        this.screen.drawTextShadow(unit.formatBonus(7), 460, 370, 8);
        this.screen.setLabelColor();
        this.screen.drawTextShadow("CEXP", 350, 400, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow("" + unit.exp, 460, 400, 8);
        this.screen.setLabelColor();
        this.screen.drawTextShadow("NEXT", 350, 430, 8);
        this.screen.setValueColor();
        // A negative offset from getEnemyOffset is printed as 0, so NEXT never shows a negative
        // number.
        int offs = this.screen.getEnemyOffset(unit);
        String nextText = offs < 0 ? "0" : "" + offs;
        this.screen.drawTextShadow(nextText, 460, 430, 8);
        // Draws the experience gauge below NEXT from the unit's exp range and progress.
        this.drawUnitIcon(unit, 350, 435, 4);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("武器タイプ", 550, 160, 8);
        } else {
            this.screen.drawTextShadow("Weapon Type", 550, 160, 8);
        }

        BitmapBuffer weaponIcon = this.screen.itemGraphic(unit);
        this.view.drawTextureAt(weaponIcon, 680.0F, 160.0F, 8);
        // The weapon type text starts right after the icon, at 680 plus the icon's width.
        int x = weaponIcon.width + 680;
        this.screen.setValueColor();
        this.screen.drawTextShadow(this.screen.getWeaponTypeText(unit), x, 160, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("クラスタイプ", 550, 190, 8);
        } else {
            this.screen.drawTextShadow("Class Type", 550, 190, 8);
        }

        this.screen.setValueColor();
        this.screen.drawTextShadow(this.screen.getClassTypeText(unit), 680, 190, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("スキル", 550, 220, 8);
        } else {
            this.screen.drawTextShadow("Skill", 550, 220, 8);
        }

        this.screen.layoutItem(unit);
        // Sprite slots 28 and 27 are the two skill panels whose held state updateStep900 and
        // updateStep1100 read to set pendingCommand.
        this.screen.drawItemPanel(this.sprites, 28, 27, template, 550, 220);
        if (savedN == 0) {
            this.screen.drawTextShadow("保護", 760, 220, 8);
        } else {
            this.screen.drawTextShadow("Lock", 760, 220, 8);
        }

        // The lock shown here is the unit's dead flag, which sprite 34 toggles in the detail
        // states; it picks button image 66 when set and 65 when clear.
        boolean locked = unit.dead;
        // Sprite 34 is created on demand and repositioned only while idle; the icon is then drawn
        // with the sprite's scale applied and the colour set back to white.
        if (!GameScreen.isValid(this.screen.animFrames, 34)) {
            GameScreen.ensureAndReset(this.screen.animFrames, 34);
        }

        int lockIconId = locked ? 66 : 65;
        BitmapBuffer lockIcon = this.screen.getButtonImage(lockIconId);
        if (GameScreen.isIdle(this.screen.animFrames, 34)) {
            GameScreen.showSpriteOnGraphic(this.screen.animFrames[34], lockIcon, 760, 220);
        }

        this.screen.animFrames[34].applyScale(this.view);
        this.view.drawTextureAt(lockIcon, 760.0F, 220.0F, 0);
        this.view.setColorRgb(1.0F, 1.0F, 1.0F);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("耐性", 550, 320, 8);
        } else {
            this.screen.drawTextShadow("Resistance", 550, 320, 8);
        }

        // Five resistance icons in two rows, 21 and 24 at x 570, 22 and 25 at x 660 and 23 at x
        // 750; each value is the template field cast to int and drawn 5 pixels after its icon.
        BitmapBuffer icon = this.screen.loadIcon(0, 21);
        this.view.drawTextureAt(icon, 570.0F, 355.0F, 8);
        x = icon.width + 5 + 570;
        this.screen.setLabelColor();
        this.screen.drawTextShadow("" + (int) template.evasionGrowth, x, 355, 8);
        icon = this.screen.loadIcon(0, 24);
        this.view.drawTextureAt(icon, 570.0F, 385.0F, 8);
        x = icon.width + 5 + 570;
        this.screen.setLabelColor();
        this.screen.drawTextShadow("" + (int) template.dropRate, x, 385, 8);
        icon = this.screen.loadIcon(0, 22);
        this.view.drawTextureAt(icon, 660.0F, 355.0F, 8);
        x = icon.width + 5 + 660;
        this.screen.setLabelColor();
        this.screen.drawTextShadow("" + (int) template.rewardExp, x, 355, 8);
        icon = this.screen.loadIcon(0, 25);
        this.view.drawTextureAt(icon, 660.0F, 385.0F, 8);
        x = icon.width + 5 + 660;
        this.screen.setLabelColor();
        this.screen.drawTextShadow("" + (int) template.dropItem, x, 385, 8);
        icon = this.screen.loadIcon(0, 23);
        this.view.drawTextureAt(icon, 750.0F, 355.0F, 8);
        x = icon.width + 5 + 750;
        this.screen.setLabelColor();
        this.screen.drawTextShadow("" + (int) template.rewardGold, x, 355, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(current + "/" + total, 870, 480, 4);
        // Highlight for a held skill panel; -1 means none is held.
        if (this.pendingCommand >= 0) {
            this.screen.battle.drawHighlight(this.screen, 108, 129, this.pendingCommand);
        }

    }

    /**
     * Draws an experience gauge at (x, y) from screen.getExpRange and screen.getExpProgress for
     * the unit, passing index through to drawGauge.
     */
    private void drawUnitIcon(BattleStats unit, int x, int y, int index) {
        int range = this.screen.getExpRange(unit);
        int progress = this.screen.getExpProgress(unit);
        this.screen.drawGauge(x, y, range, progress, index);
    }

    /**
     * Before/after table for the 400, 700 and 800 views: labels at baseX + 40, source values 100
     * further right, arrows at baseX + 227 and target values at baseX + 260, one row every 25
     * pixels from y 125 to 300. Resistances follow in five rows 35 pixels apart from y 365 to 505,
     * the target value 90 pixels right of the source value.
     */
    private void drawComparison(BattleStats source, BattleStats target, int baseX) {
        int arrowX = baseX + 227;
        this.screen.setValueColor();
        int y = 125;

        // One arrow per row: ClassLv, HP, SP, ATK, DEF, MAG, SPD, LUK
        for (int i = 0; i < 8; ++i) {
            this.screen.drawTextShadow("→", arrowX, y, 9);
            y += 25;
        }

        int labelX = baseX + 40;
        this.screen.setLabelColor();
        this.screen.drawTextShadow("ClassLv.", labelX, 125, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(source.level + "/" + source.maxLevel, labelX + 100, 125, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(target.level + "/" + target.maxLevel, baseX + 227 + 33, 125, 8);
        this.screen.setLabelColor();
        this.screen.drawTextShadow("HP", labelX, 150, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(source.formatBonus(1), labelX + 100, 150, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(target.formatBonus(1), baseX + 227 + 33, 150, 8);
        this.screen.setLabelColor();
        this.screen.drawTextShadow("SP", labelX, 175, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(source.formatBonus(2), labelX + 100, 175, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(target.formatBonus(2), baseX + 227 + 33, 175, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("攻撃力", labelX, 200, 8);
        } else {
            this.screen.drawTextShadow("ATK", labelX, 200, 8);
        }

        int valueX = labelX + 100;
        this.screen.setValueColor();
        this.screen.drawTextShadow(source.formatBonus(3), valueX, 200, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(target.formatBonus(3), baseX + 227 + 33, 200, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("防御力", labelX, 225, 8);
        } else {
            this.screen.drawTextShadow("DEF", labelX, 225, 8);
        }

        valueX = labelX + 100;
        this.screen.setValueColor();
        this.screen.drawTextShadow(source.formatBonus(4), valueX, 225, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(target.formatBonus(4), baseX + 227 + 33, 225, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("魔力", labelX, 250, 8);
        } else {
            this.screen.drawTextShadow("MAG", labelX, 250, 8);
        }

        valueX = labelX + 100;
        this.screen.setValueColor();
        this.screen.drawTextShadow(source.formatBonus(5), valueX, 250, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(target.formatBonus(5), baseX + 227 + 33, 250, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("素早さ", labelX, 275, 8);
        } else {
            this.screen.drawTextShadow("SPD", labelX, 275, 8);
        }

        valueX = labelX + 100;
        this.screen.setValueColor();
        this.screen.drawTextShadow(source.formatBonus(6), valueX, 275, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(target.formatBonus(6), baseX + 227 + 33, 275, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("運", labelX, 300, 8);
        } else {
            this.screen.drawTextShadow("LUK", labelX, 300, 8);
        }

        valueX = labelX + 100;
        this.screen.setValueColor();
        this.screen.drawTextShadow(source.formatBonus(7), valueX, 300, 8);
        this.screen.setValueColor();
        this.screen.drawTextShadow(target.formatBonus(7), baseX + 227 + 33, 300, 8);
        this.screen.setLabelColor();
        if (savedN == 0) {
            this.screen.drawTextShadow("耐性", labelX, 330, 8);
        } else {
            this.screen.drawTextShadow("Resistance", labelX, 330, 8);
        }

        int iconX = labelX + 5;
        int resistArrowX = iconX + 75;
        this.screen.setLabelColor();
        int rowY = 330;

        // rowY is advanced before drawing, so the arrows land at 365, 400, 435, 470 and 505, the
        // same rows as the icons below.
        for (int i = 0; i < 5; ++i) {
            rowY += 35;
            this.screen.drawTextShadow("→", resistArrowX, rowY, 8);
        }

        EnemyTemplate enemy1 = this.getUnitTemplate(source);
        EnemyTemplate enemy2 = this.getUnitTemplate(target);
        BitmapBuffer buffer = this.screen.loadIcon(0, 21);
        this.view.drawTextureAt(buffer, iconX, 365.0F, 8);
        int textX = buffer.width + 5 + iconX;
        this.screen.setLabelColor();
        this.screen.drawTextShadow("" + (int) enemy1.evasionGrowth, textX, 365, 8);
        this.screen.drawTextShadow("" + (int) enemy2.evasionGrowth, textX + 90, 365, 12);
        buffer = this.screen.loadIcon(0, 22);
        this.view.drawTextureAt(buffer, iconX, 400.0F, 8);
        textX = buffer.width + 5 + iconX;
        this.screen.setLabelColor();
        this.screen.drawTextShadow("" + (int) enemy1.rewardExp, textX, 400, 8);
        this.screen.drawTextShadow("" + (int) enemy2.rewardExp, textX + 90, 400, 12);
        buffer = this.screen.loadIcon(0, 23);
        this.view.drawTextureAt(buffer, iconX, 435.0F, 8);
        textX = buffer.width + 5 + iconX;
        this.screen.setLabelColor();
        this.screen.drawTextShadow("" + (int) enemy1.rewardGold, textX, 435, 8);
        this.screen.drawTextShadow("" + (int) enemy2.rewardGold, textX + 90, 435, 12);
        buffer = this.screen.loadIcon(0, 24);
        this.view.drawTextureAt(buffer, iconX, 470.0F, 8);
        textX = buffer.width + 5 + iconX;
        this.screen.setLabelColor();
        this.screen.drawTextShadow("" + (int) enemy1.dropRate, textX, 470, 8);
        this.screen.drawTextShadow("" + (int) enemy2.dropRate, textX + 90, 470, 12);
        buffer = this.screen.loadIcon(0, 25);
        this.view.drawTextureAt(buffer, iconX, 505.0F, 8);
        textX = buffer.width + 5 + iconX;
        this.screen.setLabelColor();
        this.screen.drawTextShadow("" + (int) enemy1.dropItem, textX, 505, 8);
        this.screen.drawTextShadow("" + (int) enemy2.dropItem, textX + 90, 505, 12);
    }

    /**
     * The template's spriteId indexes another template in screen.enemies2, and that template's
     * mpBase is returned; drawEnhanceResult turns it into a rarity name for the class change line.
     */
    private int getNextClassId(BattleStats unit) {
        short next = this.getUnitTemplate(unit).spriteId;
        return this.screen.enemies2[next].mpBase;
    }

    /**
     * offset is a unit index handed to selectById; the result states pass currentIndex so the
     * rebuilt lists open on the soul just processed.
     */
    private void setMenuCursor(int menuIndex, int offset) {
        GameScreen.selectById(this.getMenu(menuIndex), offset);
    }

    private void drawSprite(int index, int frame, int x, int y) {
        this.screen.drawCharacterPanel(this.sprites, index, frame, x, y);
    }

    /**
     * Class level required for a class change: 20 when the template's mpBase is 0, 40 for any
     * other value; the state 400 view greys the requirement while the source level is below it.
     */
    private int getRequiredLevel(BattleStats unit) {
        int levelReq;
        switch (this.getUnitTemplate(unit).mpBase) {
            case 0:
                levelReq = 20;
                break;
            default:
                levelReq = 40;
                break;
        }

        return levelReq;
    }

    /**
     * Back button, 200 × 64 at the given x and fixed y 20; unlike drawLabeledButton it decides
     * creation with isSpriteCreated and draws its text with style 0.
     */
    private void drawBackButton(int index, int x) {
        if (!this.isSpriteCreated(index)) {
            this.createSprite(index);
        }

        if (this.isSpriteVisible(index)) {
            this.positionSprite(index, 200, 64, x, 20);
        }

        if (savedN == 0) {
            this.screen.drawPanelText(this.sprites[index], "戻る", 0);
        } else {
            this.screen.drawPanelText(this.sprites[index], "Back", 0);
        }

    }

    private boolean isSelected(int unitIndex) {
        return MathUtils.indexOf(this.selection, unitIndex) >= 0;
    }

    /**
     * Removes the unit if already chosen, otherwise stores it in the first -1 slot; once all 35
     * slots are taken a new pick is ignored, so the count can never exceed 35.
     */
    private void toggleSelection(int unitIndex) {
        if (MathUtils.indexOf(this.selection, unitIndex) >= 0) {
            this.removeSelection(unitIndex);
        } else {
            int[] selected = this.selection;
            int freeSlot = MathUtils.indexOf(selected, -1);
            if (freeSlot >= 0) {
                selected[freeSlot] = unitIndex;
            }
        }

    }

    /**
     * Right-hand page arrow on sprite 23, whose touch bounds extend 50 pixels past the image on
     * every side; a 40 × 40 image centered at (900, 300) gets 140 × 140 bounds starting at (830,
     * 230).
     */
    private void drawSelectFrame(int x, int y) {
        BitmapBuffer arrow = this.screen.getPartSpriteAt(0, 20);
        if (!this.isSpriteCreated(23)) {
            this.createSprite(23);
        }

        if (this.isSpriteVisible(23)) {
            int left = x - arrow.width / 2;
            int top = y - arrow.height / 2;
            GameScreen.setSpriteBounds(this.sprites[23], arrow.width + 100, arrow.height + 100, left - 50, top - 50);
        }

        this.sprites[23].applyScale(this.view);
        this.view.drawTextureAt(arrow, x, y, 67);
        this.view.setColorRgb(1.0F, 1.0F, 1.0F);
    }

    /**
     * A soul can be a material only when its dead flag (the lock) and learned flag are clear, it
     * is not the soul being enhanced, and it is not the unit of any of the four visible
     * characters. If characters[2] is visible with raceId 5, units[5] is excluded, because units
     * and screen.enemies are the same array.
     */
    private boolean isSelectable(BattleStats unit) {
        if (!unit.dead && !unit.learned && unit != this.getCurrentUnit()) {
            for (int i = 0; i < 4; i++) {
                if (this.screen.characters[i].visible && unit == this.screen.enemies[this.screen.characters[i].raceId]) {
                    return false;
                }
            }

            return true;
        }
        return false;
    }

    /**
     * Clears the unit's slot, then compacts with swaps so used slots stay packed. Removing 2 from
     * [5, 2, 9, -1] gives [5, -1, 9, -1], then 9 swaps into slot 1, leaving [5, 9, -1, -1]; a unit
     * not in the selection leaves the order as it was.
     */
    private void removeSelection(int index) {
        int[] selected = this.selection;
        int pos = MathUtils.indexOf(selected, index);
        if (pos >= 0) {
            selected[pos] = -1;
        }

        // Move the remaining entries to the front, keeping their order
        int[] compacted = this.selection;
        int write = 0;
        for (int read = 0; read < compacted.length; read++) {
            if (compacted[read] != -1) {
                if (read != write) {
                    int tmp = compacted[write];
                    compacted[write] = compacted[read];
                    compacted[read] = tmp;
                }

                write++;
            }
        }

    }

    /**
     * Left-hand counterpart of drawSelectFrame with the same image and 50-pixel touch margin, on
     * sprite 22, which updateStep900 and updateStep1100 test as the left arrow.
     */
    private void drawHighlightFrame(int x, int y) {
        BitmapBuffer buffer = this.screen.getPartSpriteAt(0, 20);
        if (!this.isSpriteCreated(22)) {
            this.createSprite(22);
        }

        if (this.isSpriteVisible(22)) {
            int imgX = x - buffer.width / 2;
            int imgY = y - buffer.height / 2;
            GameScreen.setSpriteBounds(this.sprites[22], buffer.width + 100, buffer.height + 100, imgX - 50, imgY - 50);
        }

        this.sprites[22].applyScale(this.view);
        this.view.drawTextureAt(buffer, x, y, 3);
        this.view.setColorRgb(1.0F, 1.0F, 1.0F);
    }

    /**
     * Returns value 0 of the selected row, which initUnitList and setupMaterialMenu set to a unit
     * index, so getSelectedUnit can index units directly.
     */
    private int getSelectedIndex(int menuIndex) {
        return this.getMenu(menuIndex).getSelectedValue();
    }

    private BattleStats getSelectedUnit(int menuIndex) {
        return this.units[this.getSelectedIndex(menuIndex)];
    }

    /**
     * Panel of 412 × 275 at y 120 listing materials in a 7-column grid, 55 pixels across and 50
     * down; slot 8 lands in column 1 of row 1, at panelX + 80, y 190. Sprite 33 covers the panel
     * so updateStep200 can open the material list when it is tapped, and with nothing chosen the
     * panel shows the 35-material hint instead.
     */
    private void drawMaterialPanel(int panelX) {
        if (!this.isSpriteCreated(33)) {
            this.createSprite(33);
        }

        if (this.isSpriteVisible(33)) {
            this.positionSprite(33, 412, 275, panelX, 120);
        }

        this.sprites[33].applyScale(this.view);
        this.screen.drawSpriteAt(panelX, 120, 412, 275);
        int x = panelX + 206;
        int left = panelX + 25;
        if (this.getSelectionCount() <= 0) {
            if (savedN == 0) {
                this.view.drawText("強化素材を最大35体まで選択できます", x, 257.0F, 3);
            } else {
                this.view.drawText("A maximum of 35", x, 233.0F, 3);
                this.view.drawText("enhancement materials", x, 257.0F, 3);
                this.view.drawText("can be selected.", x, 281.0F, 3);
            }
        } else {
            for (int selIdx = 0; selIdx < this.selection.length; ++selIdx) {
                int unitIdx = this.selection[selIdx];
                if (unitIdx >= 0) {
                    int entryX = selIdx % 7 * 55 + left;
                    int entryY = selIdx / 7 * 50 + 140;
                    BattleStats unit = this.units[unitIdx];
                    this.screen.drawItemEntry(unit, entryX, entryY);
                }
            }
        }

        this.view.setColorRgb(1.0F, 1.0F, 1.0F);
    }

    /**
     * Primary keys 1, 2, 3 and 5 apply at once: the secondary list is disabled, the list re-sorted
     * and the state set to returnState. Key 4 only enables the secondary list, and the sort is
     * applied once an item there is touched; other values change nothing. Both lists update their
     * scroll every frame.
     */
    private void handleSortMenu(int returnState) {
        SelectableListMenu primaryList = this.getMenu(2);
        SelectableListMenu secondaryList = this.getMenu(3);
        primaryList.updateScroll(input);
        secondaryList.updateScroll(input);

        if (primaryList.findTouchedItem(input) >= 0) {
            int selected = primaryList.getSelectedValue();
            switch (selected) {
                case 1:
                case 2:
                case 3:
                case 5:
                    secondaryList.disable();
                    this.primarySortKey = selected;
                    this.countVisibleUnits();
                    this.screen.setCounter(0, 10);
                    this.nextState = returnState;
                    break;
                case 4:
                    this.primarySortKey = selected;
                    secondaryList.enable();
                    break;
                default:
                    break;
            }
        } else if (secondaryList.findTouchedItem(input) >= 0) {
            this.secondarySortKey = secondaryList.getSelectedValue();
            this.countVisibleUnits();
            this.screen.setCounter(0, 10);
            this.nextState = returnState;
        }

    }

    /**
     * Releases any menu in the slot, then builds slot 46 + index; index 3, the secondary sort
     * list, starts disabled until key 4 is chosen. An index above 3 leaves the slot empty and
     * returns null.
     */
    private SelectableListMenu createMenu(int index) {
        this.releaseMenu(index);
        SelectableListMenu menu = null;
        switch (index) {
            case 0:
                menu = this.screen.buildSlot(46);
                this.menus[index] = menu;
                break;
            case 1:
                menu = this.screen.buildSlot(47);
                this.menus[index] = menu;
                break;
            case 2:
                menu = this.screen.buildSlot(48);
                this.menus[index] = menu;
                break;
            case 3:
                menu = this.screen.buildSlot(49);
                menu.disable();
                this.menus[index] = menu;
                break;
            default:
                break;
        }

        return menu;
    }

    private boolean hasMenu(int index) {
        return this.menus != null && this.menus[index] != null;
    }

    /**
     * Called after re-sorting so lists 0 and 1 are built again from the new unitIndices and
     * listCount.
     */
    private void recreateMenu(int menuIndex) {
        this.releaseMenu(menuIndex);
        this.createMenu(menuIndex);
    }

    /**
     * Creates the menu on demand, so callers get a menu for indexes 0 to 3 as long as menus
     * exists.
     */
    private SelectableListMenu getMenu(int index) {
        return this.hasMenu(index) ? this.menus[index] : this.createMenu(index);
    }

    /**
     * Builds the enhancement preview: both work units are overwritten from the current soul, then
     * the material experience, with the same-class status first when any material matches, is
     * added to targetUnit only. drawEnhanceResult and drawMaterialDialog read the result.
     */
    private void updateEnhanceState() {
        if (this.sourceUnit == null) {
            this.sourceUnit = this.screen.workUnits[0];
            this.targetUnit = this.screen.workUnits[1];
        }

        // Overwriting both work units before adding experience keeps the preview from piling up
        // across frames.
        this.getCurrentUnit().copyTo(this.sourceUnit);
        this.getCurrentUnit().copyTo(this.targetUnit);
        int exp = this.calcMaterialExp(this.selection);
        if (exp > 0) {
            int sameClass = this.countSameClass(this.targetUnit, this.selection);
            if (sameClass > 0) {
                this.screen.setMemberStatus(this.targetUnit, sameClass);
            }

            this.targetUnit.addExp(this.screen, exp);
        }

    }

    private BattleStats getCurrentUnit() {
        return this.units[this.currentIndex];
    }

    /**
     * Clears the menu's data before dropping it, so hasMenu reports false and getMenu builds a new
     * one.
     */
    private void releaseMenu(int index) {
        if (this.hasMenu(index)) {
            this.menus[index].clearData();
            this.menus[index] = null;
        }

    }

    /**
     * Allocates both 35-slot arrays on first use and empties them; called when a soul is chosen
     * and after an enhancement has used its materials.
     */
    private void initSelection() {
        if (this.selection == null) {
            this.selection = new int[35];
            this.selectionBackup = new int[35];
        }

        Arrays.fill(this.selection, -1);
        Arrays.fill(this.selectionBackup, -1);
    }

    private void updateMenu(int index) {
        if (this.hasMenu(index)) {
            this.menus[index].draw();
        }

    }

    /**
     * Counts empty slots and subtracts them from 35, so it relies on selection being exactly 35
     * long; with 3 materials it finds 32 empty slots and returns 3.
     */
    private int getSelectionCount() {
        int[] sel = this.selection;
        int empty = 0;

        for (int i = 0; i < sel.length; ++i) {
            if (sel[i] == -1) {
                ++empty;
            }
        }

        return 35 - empty;
    }

    /**
     * Returns -1 only if getMenu yields null, which happens for indexes above 3.
     */
    private int getMenuSelection(int index) {
        SelectableListMenu cursor = this.getMenu(index);
        return cursor == null ? -1 : cursor.getSelectedValue();
    }

    private int getSpriteWidth(int index) {
        return GameScreen.sizeAt(this.sprites, index);
    }

    /**
     * Draws state 0: title, instruction, the soul list, the sort button (sprite 1) and the back
     * button (sprite 0) 230 pixels from the right edge.
     */
    private void drawTrainingGym() {
        int startX = this.screen.computeX(1) - 130;
        if (savedN == 0) {
            this.screen.drawLabel("訓練所", 4, startX, 30, 260);
        } else {
            this.screen.drawLabel("Training Gym", 4, startX, 30, 260);
        }

        int labelX = this.screen.computeX(1);
        this.screen.resetTextStyle();
        if (savedN == 0) {
            this.screen.drawTextShadow("強化するクラスソウルを選んでください", labelX, 110, 3);
        } else {
            this.screen.drawTextShadow("Select a Class Soul to enhance.", labelX, 110, 3);
        }

        this.updateMenu(0);
        this.drawSpriteAt(1, 400);
        this.drawBackButton(0, this.view.designWidth - 200 - 30);
    }

    private int getSpriteHeight(int index) {
        return GameScreen.getScaledHeight(this.sprites, index);
    }

    /**
     * Draws the material list; OK (sprite 19) and back (sprite 18) move 25 pixels further right
     * when letterboxX is 0 or less, and OK sits 32 pixels above screen.getColumnX(2).
     */
    private void drawMaterialSelect() {
        int labelX = this.screen.computeX(1) - 130;
        if (savedN == 0) {
            this.screen.drawLabel("強化素材を選択", 4, labelX, 30, 260);
        } else {
            this.screen.drawLabel("Enhancement Materials", 4, labelX, 30, 260);
        }

        this.updateMenu(1);
        int buttonX = this.view.designWidth - 200 - 30;
        if (this.view.letterboxX <= 0) {
            buttonX = this.view.designWidth - 200 - 5;
        }

        int buttonY = this.screen.getColumnX(2) - 32;
        if (savedN == 0) {
            this.drawLabeledButton(19, buttonX, buttonY, "決定");
        } else {
            this.drawLabeledButton(19, buttonX, buttonY, "OK");
        }

        this.drawBackButton(18, buttonX);
        this.drawSpriteAt(26, 20);
    }

    // 1 if a material has a rarity above 0, 2 if one has been limit-broken, otherwise 0
    private int getMaterialWarning() {
        int result = 0;

        for (int i = 0; i < this.selection.length; ++i) {
            if (this.selection[i] >= 0) {
                BattleStats unit = this.units[this.selection[i]];
                // Returning at once makes 1 win over 2 when both kinds are present; state 1000
                // picks the unlocked-maximum message only for 2.
                if (this.getUnitTemplate(unit).mpBase > 0) {
                    return 1;
                }

                if (unit.growthType > 0) {
                    result = 2;
                }
            }
        }

        return result;
    }

    private void createSprite(int index) {
        GameScreen.ensureAndReset(this.sprites, index);
    }

    /**
     * Draws states 200 and 1000: the soul on the left half with class type, level and max level
     * before and after, a CEXP gauge with percentage and an optional class change line, and on the
     * right the material panel and Enhance button. All values come from the preview built by
     * updateEnhanceState.
     */
    private void drawEnhanceResult() {
        int titleX = this.screen.computeX(1) - 130;
        if (savedN == 0) {
            this.screen.drawLabel("強化素材を選択", 4, titleX, 30, 260);
        } else {
            this.screen.drawLabel("Enhancement Materials", 4, titleX, 30, 260);
        }

        BattleStats source = this.sourceUnit;
        BattleStats target = this.targetUnit;
        EnemyTemplate template = this.getUnitTemplate(this.sourceUnit);
        this.getUnitTemplate(this.targetUnit);
        // The 915-wide panel is centered; with a design width of 1135 it starts at x 110 and its
        // right half at 567.
        int panelX = (this.view.designWidth - 915) / 2;
        int halfX = panelX + 457;
        this.screen.drawSpriteAt(panelX, 90, 915, 435);
        this.screen.drawEnemy(4, template, panelX + 114 + 20 - 20, 370);
        int headerX = panelX + 228 - 114;
        String name = template.name;
        int lines = this.screen.drawGauge(4, headerX, 120, 228);
        this.screen.setLabelColor();
        float nameY = lines / 2 + 120;
        this.view.drawText(name, headerX + 114 + 10, nameY, 3);
        int iconY = lines / 2 + 120;
        this.screen.drawRarityBadge(template, headerX + 10, iconY, 2);
        int infoX = panelX + 240 - 25;
        String typeLabel;
        int typeX;
        if (savedN == 0) {
            typeLabel = "クラスタイプ";
            typeX = infoX;
        } else {
            typeLabel = "Class Type";
            typeX = infoX - 5;
        }

        this.screen.setLabelColor();
        this.screen.drawTextShadow(typeLabel, typeX, 210, 8);
        int typeValueX = this.view.getTextWidth(typeLabel) + 15 + typeX;
        this.screen.setValueColor();
        this.screen.drawTextShadow(this.screen.getTableText(template.attackBase), typeValueX, 210, 8);
        String resultLabel;
        int resultX;
        if (savedN == 0) {
            resultLabel = "強化後";
            resultX = infoX;
        } else {
            resultLabel = "Result";
            resultX = infoX - 5;
        }

        this.screen.setLabelColor();
        this.screen.drawTextShadow(resultLabel, resultX, 260, 8);
        this.screen.setValueColor();
        int levelX = this.view.getTextWidth(resultLabel) + 20 + resultX;
        String levelText = "Lv." + source.level;
        this.screen.drawTextShadow(levelText, levelX, 260, 8);
        int levelArrowX = levelX + (this.view.getTextWidth(levelText) + 10);
        this.screen.drawTextShadow("→", levelArrowX, 260, 8);
        int newLevelX = levelArrowX + (this.view.getTextWidth("→") + 10);
        String newLevelText = "" + target.level;
        this.view.setRgbKeepAlpha(255, 192, 0);
        this.view.drawText(newLevelText, newLevelX, 260.0F, 8);
        String maxLabel;
        int maxX;
        if (savedN == 0) {
            maxLabel = "最大Lv";
            maxX = infoX;
        } else {
            maxLabel = "MaxLEV";
            maxX = infoX - 5;
        }

        this.screen.setLabelColor();
        this.screen.drawTextShadow(maxLabel, maxX, 310, 8);
        this.screen.setValueColor();
        int maxValueX = this.view.getTextWidth(maxLabel) + 20 + maxX;
        String maxText = "" + source.maxLevel;
        this.screen.drawTextShadow(maxText, maxValueX, 310, 8);
        int maxArrowX = maxValueX + (this.view.getTextWidth(maxText) + 10);
        this.screen.setValueColor();
        this.screen.drawTextShadow("→", maxArrowX, 310, 8);
        int newMaxX = maxArrowX + (this.view.getTextWidth("→") + 10);
        String newMaxText = "" + target.maxLevel;
        this.view.setRgbKeepAlpha(255, 192, 0);
        this.view.drawText(newMaxText, newMaxX, 310.0F, 8);
        int expX;
        if (savedN != 0) {
            expX = infoX - 5;
        } else {
            expX = infoX;
        }

        this.screen.setLabelColor();
        this.screen.drawTextShadow("CEXP", expX, 360, 8);
        int gaugeX = expX + (this.view.getTextWidth("CEXP") + 10) + 20;
        this.drawUnitIcon(target, gaugeX, 332, 3);
        // Gain in percent: 100 per level gained plus the share of the next level already filled.
        // From Lv 10 to 12 with progress 30 of range 120 this gives 200 + 25 = 225%; a zero range
        // adds nothing, and a negative total prints as 0%.
        int percent = (target.level - source.level) * 100;
        int expRange = this.screen.getExpRange(target);
        int expProgress = this.screen.getExpProgress(target);
        if (expRange > 0) {
            percent += expProgress * 100 / expRange;
        }

        String percentText = (percent < 0 ? 0 : percent) + "%";
        gaugeX += 10;
        this.screen.setValueColor();
        this.screen.drawTextShadow(percentText, gaugeX, 360, 8);
        // The class change line only appears when hasPositiveBonus holds for the source template,
        // the same test updateStep200 uses to enable sprite 5.
        if (GameScreen.hasPositiveBonus(template)) {
            int changeY = 410;
            this.screen.setLabelColor();
            String changeText;
            int changeX;
            if (savedN == 0) {
                changeText = GameScreen.rarityName(this.getNextClassId(source)) + "転職";
                changeX = infoX;
            } else {
                changeText = GameScreen.rarityName(this.getNextClassId(source)) + " Class Change";
                changeX = infoX - 5;
                changeY = 406;
            }

            this.screen.drawTextShadow(changeText, changeX, changeY, 8);
            int requireX = changeX + (this.view.getTextWidth(changeText) + 10);
            String requireText = savedN == 0 ? "必要Lv." + this.getRequiredLevel(source)
                    : "MinLEV " + this.getRequiredLevel(source);
            this.screen.setValueColor();
            this.screen.drawTextShadow(requireText, requireX, changeY, 8);
        }

        int changeButtonX = infoX + 10;
        if (savedN == 0) {
            this.drawLabeledButton(5, changeButtonX, 426, "転職");
        } else {
            this.drawLabeledButton(5, changeButtonX, 426, "Class Change");
        }

        this.screen.setValueColor();
        this.view.setRgbKeepAlpha(255, 255, 255);
        // The material panel starts 20 pixels right of the midpoint; its sprite 33 is the tap
        // target that opens state 300.
        this.drawMaterialPanel(halfX - 10 + 30);
        int enhanceX = halfX + 228 - 100;
        if (savedN == 0) {
            this.drawLabeledButton(4, enhanceX, 426, "強化");
        } else {
            this.drawLabeledButton(4, enhanceX, 426, "Enhance");
        }

        enhanceX += 100;
        this.screen.setLabelColor();
        this.view.setRgbKeepAlpha(255, 0, 0);
        if (savedN == 0) {
            this.view.drawText("※素材にしたクラスソウルは消滅します", enhanceX, 413.0F, 3);
        } else {
            this.view.drawText("※Class Souls made into materials will disappear.", enhanceX, 413.0F, 3);
        }

        this.drawBackButton(3, this.view.designWidth - 200 - 30);
    }

    private void resetSprite(int index) {
        GameScreen.clearSpriteState(this.sprites, index);
    }

    /**
     * Sort overlay for states 100 and 320: a panel 130 pixels taller than the primary list leaves
     * room for the descending (24) and ascending (25) buttons above it, and the secondary list is
     * drawn only while it is active.
     */
    private void drawSortMenu() {
        int labelX = this.screen.computeX(1) - 130;
        if (savedN == 0) {
            this.screen.drawLabel("並び替え設定", 4, labelX, 30, 260);
        } else {
            this.screen.drawLabel("Sorting Method", 4, labelX, 30, 260);
        }

        SelectableListMenu primaryList = this.getMenu(2);
        int menuX = primaryList.originX - 10;
        int menuY = primaryList.originY + 0 - 130;
        int menuW = primaryList.contentWidth + 20;
        int rowHeight = primaryList.cellHeight;
        int menuH = primaryList.getItemCount() * rowHeight + 130;
        this.screen.drawPanel(1, menuX, menuY, menuW, menuH);
        this.updateMenu(2);
        // Both direction sprites are cleared every frame, then the one matching sortDirection is
        // marked again.
        this.resetSprite(25);
        this.resetSprite(24);
        if (this.sortDirection == 0) {
            this.highlightSortOrder(24);
        } else {
            this.highlightSortOrder(25);
        }

        int sortX = this.getMenu(2).originX + 10;
        int sortY = this.getMenu(2).originY + 0 - 60 - 30;
        if (savedN == 0) {
            this.drawSprite(24, 78, sortX, sortY);
            // Each caption is centered under its button, at button x + (sprite width - text width)
            // / 2 and 10 pixels above the sprite's bottom.
            int optX = (this.getSpriteWidth(24) - this.view.getTextWidth("降順")) / 2 + sortX;
            int optY = this.getSpriteHeight(24) + sortY - 10;
            this.screen.drawCaption("降順", optX, optY);
        } else {
            int buttonX = sortX + 15;
            this.drawSprite(24, 78, buttonX, sortY);
            int optX = buttonX + (this.getSpriteWidth(24) - this.view.getTextWidth("Descending")) / 2;
            int optY = this.getSpriteHeight(24) + sortY - 10;
            this.screen.drawCaption("Descending", optX, optY);
        }

        // The ascending button sits contentWidth - 81 right of sortX, and 10 pixels further left
        // for the English caption.
        int ascX = sortX + (this.getMenu(2).contentWidth - 61 - 20);
        if (savedN == 0) {
            this.drawSprite(25, 79, ascX, sortY);
            int optX = ascX + (this.getSpriteWidth(25) - this.view.getTextWidth("昇順")) / 2;
            int optY = sortY + this.getSpriteHeight(25) - 10;
            this.screen.drawCaption("昇順", optX, optY);
        } else {
            ascX -= 10;
            this.drawSprite(25, 79, ascX, sortY);
            int optX = ascX + (this.getSpriteWidth(25) - this.view.getTextWidth("Ascending")) / 2;
            int optY = sortY + this.getSpriteHeight(25) - 10;
            this.screen.drawCaption("Ascending", optX, optY);
        }

        SelectableListMenu secondaryList = this.getMenu(3);
        if (secondaryList.active) {
            int boundX = secondaryList.originX - 10;
            int boundY = secondaryList.originY + 0;
            int boundW = secondaryList.contentWidth + 20;
            int boundH = secondaryList.cellHeight * secondaryList.getItemCount();
            this.screen.drawPanel(1, boundX, boundY, boundW, boundH);
            this.updateMenu(3);
        }

    }

    /**
     * Button press test through screen.canUseItem; the skill panels are read with isButtonHeld
     * instead.
     */
    private boolean isButtonTriggered(int index) {
        return this.screen.canUseItem(this.sprites, index);
    }

    /**
     * Releases all four menus and drops the array, so onStart has to allocate a new one before any
     * getMenu.
     */
    private void disposeMenus() {
        if (this.menus != null) {
            GameScreen.releaseAll(this.menus, 4);
            this.menus = null;
        }

    }

    private boolean isButtonHeld(int index) {
        return GameScreen.isEmptyArea(this.sprites, index);
    }

    /**
     * Value from screen.getRoundOffset(20), used as the distance of both page arrows from the
     * screen edges.
     */
    private int getScrollPosition() {
        return this.screen.getRoundOffset(20);
    }

    private void enableSprite(int index) {
        GameScreen.setActive(this.sprites, index);
    }

    private void disableSprite(int index) {
        GameScreen.setInactive(this.sprites, index);
    }

    private boolean isSpriteVisible(int index) {
        return GameScreen.isOnScreen(this.sprites, index);
    }

    private boolean isSpriteCreated(int index) {
        return GameScreen.hasFlagC(this.sprites, index);
    }

    /**
     * Frames the material list: the backdrop reaches 50 pixels past each side and 70 above and is
     * 400 tall; the header has the pick count and the preview gain, the footer the inventory count
     * and a hold hint, and setViewRegion then limits drawing to the area below the header. For x
     * 100, y 200, w 600 the backdrop is 700 wide from (50, 130), the footer sits at y 535 and the
     * region starts at y 180.
     */
    public final void drawMaterialDialog(int x, int y, int w, int h) {
        int invX = x - 50;
        int invY = y - 70;
        int invW = w + 100;
        int labelX = x + w / 2;
        int centerX = invX + invW / 2;
        this.screen.drawSpriteAt(invX, invY, invW, 400);
        String japanese = "強化のクラスソウル素材を選んでください   " + this.getSelectionCount() + "/35";
        String label = savedN != 0
                ? "Select Class Soul materials for enhancement " + this.getSelectionCount() + "/35"
                : japanese;
        labelX -= 60;
        int labelY = invY + 30;
        this.screen.setValueColor();
        this.screen.drawTextShadow(label, labelX, labelY, 3);
        // Gain is targetUnit.exp minus sourceUnit.exp from the preview; 1200 before and 1700 after
        // prints +500CEXP.
        String expText = "+" + (this.targetUnit.exp - this.sourceUnit.exp) + "CEXP";
        this.screen.drawTextShadow(expText, invX + invW - 40, labelY, 6);
        int checked = this.screen.countCheckedItems();
        int capacity = this.screen.getSlotCapacity();
        int footerY = invY + 400 + 5;
        String countText = checked + "/" + capacity;
        this.screen.setValueColor();
        this.screen.drawTextShadow(countText, invX + invW, footerY, 4);
        int hintX = centerX + 60;
        String hint = savedN == 0 ? "※長押しでクラス詳細" : "※Hold for class details";
        this.screen.setLabelColor();
        this.screen.drawTextShadow(hint, hintX, footerY, 0);
        invY += 50;
        this.view.setViewRegion(invX, invY, invW, h + 40);
    }

    /**
     * Builds the soul list from the first listCount entries of unitIndices in a 3 × 6 grid of
     * 80-pixel cells with 30-pixel gaps. Each row stores the unit index, 0 and -1, and
     * drawListItem and getSelectedValue read the unit index back from value 0; countVisibleUnits
     * must have run first so listCount and unitIndices agree.
     */
    public final void initUnitList(SelectableListMenu list) {
        int count = this.listCount;
        list.initialize(count, 3);
        list.setGrid(3, 6);
        list.setMenuType(44);
        list.setOrigin(190, 160);
        list.setCellSize(80, 80);
        list.setGap(30, 30);
        list.flingLimit = 80;
        list.setLayoutMode(PagedGrid.LAYOUT_INDICATOR_LIST);

        for (int i = 0; i < count; i++) {
            int idx = this.unitIndices[i];
            int row = list.addItem(null);
            list.setValue(row, 0, idx);
            list.setValue(row, 1, 0);
            list.setValue(row, 2, -1);
        }

        list.setSelectedIndex(0);
    }

    /**
     * Souls that cannot be materials are drawn in grey at 0.315, and the colour is reset only in
     * that case; souls already chosen go through drawSpriteFaded instead of drawUnit.
     */
    public final void drawListItem(SelectableListMenu list, int x, int y) {
        int unitIdx = list.getValue(list.getCurrentItem(), 0);
        BattleStats unit = this.units[unitIdx];
        boolean selectable = this.isSelectable(unit);
        if (!selectable) {
            this.view.setColorRgb(0.315F, 0.315F, 0.315F);
        }

        if (this.isSelected(unitIdx)) {
            this.screen.drawSpriteFaded(unit, x, y, true, true, true, true, true, true, true);
        } else {
            this.screen.drawUnit(unit, x, y);
        }

        if (!selectable) {
            this.view.setColorRgb(1.0F, 1.0F, 1.0F);
        }

    }

    @Override
    public final void onStart(boolean first) {
        this.setState(0);
        this.screen.resetScene();
        this.units = this.screen.enemies;
        this.unitIndices = new int[this.units.length];
        this.sprites = this.screen.animFrames;
        GameScreen.prepareSprites(this.sprites, 35);
        this.disposeMenus();
        this.menus = new SelectableListMenu[4];
        this.countVisibleUnits();
    }

    /**
     * idx ranges over the 35 material slots; -1 entries are empty, and the array exists only after
     * the first enhancement.
     */
    public final int getSavedSelection(int idx) {
        return this.savedSelection[idx];
    }

    /**
     * Same layout as initUnitList but with menu type 45, x 65 or 25 depending on letterboxX, and
     * value 1 set to 1 for selectable souls and 0 otherwise; it sets no selected index.
     */
    public final void setupMaterialMenu(SelectableListMenu list) {
        int listX = this.view.letterboxX <= 0 ? 65 : 25;
        int count = this.listCount;
        list.initialize(count, 3);
        list.setGrid(3, 6);
        list.setMenuType(45);
        list.setOrigin(listX, 160);
        list.setCellSize(80, 80);
        list.setGap(30, 30);
        list.flingLimit = 80;
        list.setLayoutMode(PagedGrid.LAYOUT_INDICATOR_LIST);

        for (int i = 0; i < count; ++i) {
            int idx = this.unitIndices[i];
            int row = list.addItem(null);
            list.setValue(row, 0, idx);
            if (this.isSelectable(this.units[idx])) {
                list.setValue(row, 1, 1);
            } else {
                list.setValue(row, 1, 0);
            }

            list.setValue(row, 2, -1);
        }

    }

    @Override
    public final int onExit() {
        return -2;
    }

    @Override
    public final void onCleanup() {
        // Releases the menus and screen resources and drops unitIndices; units and sprites still
        // refer to the screen's own arrays.
        this.screen.resetScene();
        this.disposeMenus();
        GameScreen.releaseScreen(this.screen);
        this.unitIndices = null;
        this.screen.releaseCurrentBitmap();
    }

    @Override
    public final void onReady() {
        // The hardware back key counts only when no HUD event is active; the sound plays here, so
        // each state only has to act on finished.
        this.finished = this.screen.hud.countActiveEvents() <= 0 && this.screen.isBackPressed() ? 1 : 0;
        if (this.finished == 1) {
            this.screen.playSe(1);
        }

        // Each case reads input for one state and picks the next; onExitStep draws the state with
        // the same number.
        switch (currentState) {
            case 0:
                this.updateStep0();
                return;
            case 100:
                // In the list's sort overlay both back (0) and the sort button itself (1) close
                // it.
                if (this.isButtonTriggered(0)) {
                    this.finished = 1;
                    this.screen.playSe(1);
                }

                if (this.isButtonTriggered(1)) {
                    this.finished = 1;
                    this.screen.playSe(1);
                }

                if (this.finished == 1) {
                    this.nextState = 0;
                    return;
                } else {
                    // A direction button only stores sortDirection and stays in the overlay; the
                    // list is re-sorted when a key is picked in handleSortMenu.
                    if (this.isButtonTriggered(25)) {
                        this.sortDirection = 1;
                        this.screen.playSe(1);
                    } else if (this.isButtonTriggered(24)) {
                        this.sortDirection = 0;
                        this.screen.playSe(1);
                    } else {
                        this.handleSortMenu(0);
                    }

                    return;
                }
            case 200:
                this.updateStep200();
                return;
            case 300:
                this.updateStep300();
                return;
            case 320:
                if (this.isButtonTriggered(18)) {
                    this.finished = 1;
                    this.screen.playSe(1);
                }

                // In the material sort overlay back (18) and the sort button (26) both close it
                // and return to the material list.
                if (this.isButtonTriggered(26)) {
                    this.finished = 1;
                    this.screen.playSe(1);
                }

                if (this.finished == 1) {
                    this.nextState = 300;
                    return;
                } else {
                    if (this.isButtonTriggered(25)) {
                        this.sortDirection = 1;
                        this.screen.playSe(1);
                    } else if (this.isButtonTriggered(24)) {
                        this.sortDirection = 0;
                        this.screen.playSe(1);
                    } else {
                        this.handleSortMenu(300);
                    }

                    return;
                }
            case 400:
                this.updateStep400();
                return;
            case 500:
                // No break: updateStep500 sets state 501 and execution falls into the wait below
                // in the same frame, which moves to the result state 700 once screen.animator
                // stops running.
                this.updateStep500();
            case 501:
                if (!this.screen.animator.running) {
                    this.setState(700);
                }

                return;
            case 600:
                // State 600 starts the class change animation once and falls into the 601 wait,
                // which moves to state 800 when the animator stops.
                this.setState(601);
                this.screen.animator.running = true;
                this.screen.animator.start(2, 0);
            case 601:
                if (!this.screen.animator.running) {
                    this.setState(800);
                }

                return;
            case 700:
                if (this.isButtonTriggered(8)) {
                    this.finished = 1;
                    this.screen.playSe(1);
                }

                if (this.finished == 1) {
                    // The list is rebuilt with countVisibleUnits and both list cursors are put
                    // back on the soul by its unit index, before going to the list (Back) or to
                    // another enhancement (Continue, sprite 9).
                    int idx = this.currentIndex;
                    this.countVisibleUnits();
                    this.setMenuCursor(0, idx);
                    this.setMenuCursor(1, idx);
                    this.nextState = 0;
                    return;
                }

                if (this.isButtonTriggered(9)) {
                    int idx = this.currentIndex;
                    this.countVisibleUnits();
                    this.setMenuCursor(0, idx);
                    this.setMenuCursor(1, idx);
                    this.nextState = 200;
                    this.screen.playSe(1);
                }

                return;
            case 800:
                if (this.isButtonTriggered(10)) {
                    this.finished = 1;
                    this.screen.playSe(1);
                }

                if (this.finished == 1) {
                    int idx = this.currentIndex;
                    this.countVisibleUnits();
                    this.setMenuCursor(0, idx);
                    this.setMenuCursor(1, idx);
                    // After a class change the soul's slot is also reset through screen.resetSlot
                    // with its charIndex, as when a soul is first chosen.
                    this.screen.resetSlot(this.screen.enemies[idx].charIndex);
                    this.nextState = 0;
                    return;
                }

                if (this.isButtonTriggered(11)) {
                    int idx = this.currentIndex;
                    this.countVisibleUnits();
                    this.setMenuCursor(0, idx);
                    this.setMenuCursor(1, idx);
                    this.screen.resetSlot(this.screen.enemies[idx].charIndex);
                    this.nextState = 200;
                    this.screen.playSe(1);
                }

                return;
            case 900:
                this.updateStep900();
                return;
            // The dialog is created only once and kept in screen.dialog across frames. Its text
            // depends on the warning type. Value 0, the "Yes" row (row 0, "No", holds value 1),
            // moves to state 500 and enhances. Value 1 sets finished, which returns to state 200.
            case 1000: {
                if (savedN == 0) {
                    if (this.screen.dialog == null) {
                        String message = this.getMaterialWarning() == 2
                                ? "上限解放したクラスソウルが強化素材に含まれていますが%r強化してもよろしいですか？"
                                : "R以上のクラスソウルが強化素材に含まれていますが%r強化してもよろしいですか？";
                        this.screen.dialog = this.screen.createDialog(0, message, 2);
                        this.screen.dialog.setItemText(0, "いいえ");
                        this.screen.dialog.setItemText(1, "はい");
                    }
                } else if (this.screen.dialog == null) {
                    String message = this.getMaterialWarning() == 2
                            ? "Souls with unlocked maximums are included in enhancement materials,%renhance anyway?"
                            : "R-level or higher Class Souls are included in enhancement materials,%renhance anyway?";
                    this.screen.dialog = this.screen.createDialog(0, message, 2);
                    this.screen.dialog.setItemText(0, "No");
                    this.screen.dialog.setItemText(1, "Yes");
                }

                // Touches are acted on only while screen.isMissionActive(1) holds; a touch
                // destroys the dialog and clears message2, so the next visit to 1000 builds a
                // fresh one.
                this.screen.dialog.updateScroll(this.input);
                int touched = this.screen.dialog.findTouchedItem(this.input);
                if (this.screen.isMissionActive(1)) {
                    if (touched >= 0) {
                        int choice = this.screen.dialog.getSelectedValue();
                        this.screen.message2 = null;
                        this.screen.dialog.clearData();
                        this.screen.dialog = null;
                        if (choice == 0) {
                            this.nextState = 500;
                        } else {
                            this.finished = 1;
                        }
                    }

                    // The hardware back key also leaves for state 200 here, without a touch on the
                    // dialog.
                    if (this.finished == 1) {
                        this.nextState = 200;
                    }
                }

                return;
            }
            case 1100:
                this.updateStep1100();
                return;
            default:
                return;
        }
    }

    @Override
    public final void onExitStep() {
        // Draws the frame for currentState; state 1000 redraws the enhance screen behind the
        // dialog, and 320 draws the sort overlay over the material list.
        switch (currentState) {
            case 0:
                this.drawTrainingGym();
                // With debugInfoVisible the title is also written through drawMessage2.
                if (this.screen.debugInfoVisible) {
                    if (savedN == 0) {
                        this.screen.drawMessage2("訓練所", 0, 0, 0);
                        break;
                    }

                    this.screen.drawMessage2("Training Gym", 0, 0, 0);
                }
                break;
            case 100:
                this.drawTrainingGym();
                this.drawSortMenu();
                break;
            case 200:
                this.drawEnhanceResult();
                break;
            case 300:
            case 320:
                this.drawMaterialSelect();
                if (currentState == 320) {
                    this.drawSortMenu();
                }
                break;
            // Class change preview: source and target names, portraits and skill panels (sprites
            // 29 to 32), the stat comparison, and three requirements greyed while unmet: the
            // screen.isHpAtLeast test on the template's interval, one of the item named by the
            // template's width field, and the class level from getRequiredLevel.
            case 400: {
                int titleX = this.screen.computeX(1) - 130;
                if (savedN == 0) {
                    this.screen.drawLabel("転職", 4, titleX, 30, 260);
                } else {
                    this.screen.drawLabel("Class Change", 4, titleX, 30, 260);
                }

                BattleStats source = this.sourceUnit;
                BattleStats target = this.targetUnit;
                EnemyTemplate sourceTemplate = this.getUnitTemplate(source);
                EnemyTemplate targetTemplate = this.getUnitTemplate(target);
                int panelX = (this.view.designWidth - 910) / 2 + 0;
                int halfX = panelX + 455;
                this.screen.drawSpriteAt(panelX, 90, 910, 430);
                int headerX = panelX + 20;
                int lines = this.screen.drawGauge(4, headerX, 110, 415);
                this.screen.setColorScheme(0);
                this.screen.setLabelColor();
                String sourceName = sourceTemplate.name;
                int badgeX = headerX + 20;
                int headerY = lines / 2 + 110;
                this.screen.drawUnitBadge(source, badgeX, headerY, 2);
                this.view.drawText(sourceName, badgeX + 45, headerY, 2);
                int arrowX = headerX + 207 - 20;
                this.view.drawText("→", arrowX, headerY, 3);
                int afterArrowX = arrowX + this.view.getTextWidth("→") / 2;
                String targetName = targetTemplate.name;
                int targetBadgeX = afterArrowX + 10;
                this.screen.drawUnitBadge(source, targetBadgeX, headerY, 2);
                this.view.drawText(targetName, targetBadgeX + 45, headerY, 2);
                String typeLabel;
                if (savedN == 0) {
                    typeLabel = "クラスタイプ";
                } else {
                    typeLabel = "Class Type";
                }

                int typeX = panelX + 110;
                headerY += 65;
                this.screen.setLabelColor();
                this.screen.drawTextShadow(typeLabel, typeX, headerY, 8);
                int typeValueX = this.view.getTextWidth(typeLabel) + typeX + 15;
                String typeText = this.screen.getClassTypeText(source);
                this.screen.setValueColor();
                this.screen.drawTextShadow(typeText, typeValueX, headerY, 8);
                this.screen.drawEnemy(4, sourceTemplate, panelX + 113 + 20, 410);
                this.screen.drawEnemy(12, targetTemplate, halfX - 113 + 20, 410);
                this.screen.setArrowColor();
                this.screen.drawTextShadow("→", halfX - 227, 410, 8);
                int skillY = headerY + 10;
                this.screen.drawItemPanelScaled(this.sprites, 30, 29, sourceTemplate, panelX + 113 - 37, skillY, 0.5F, 25);
                this.screen.drawItemPanelScaled(this.sprites, 32, 31, targetTemplate, panelX + 339 - 37, skillY, 0.5F, 25);
                this.drawComparison(source, target, halfX);
                int condX = halfX + 40 + 151;
                this.screen.setLabelColor();
                if (savedN == 0) {
                    this.screen.drawTextShadow("必要条件", condX, 330, 8);
                } else {
                    this.screen.drawTextShadow("Conditions:", condX, 330, 8);
                }

                condX += 48;
                this.screen.setValueColor();
                // Each unmet requirement is drawn in grey (128) and the colour is set back to
                // white right after, so later text is not affected.
                if (!this.screen.isHpAtLeast(GameScreen.intervalOf(sourceTemplate))) {
                    this.view.setRgbKeepAlpha(128, 128, 128);
                    this.screen.queueEvent(GameScreen.intervalOf(sourceTemplate), condX + 16);
                    this.view.setRgbKeepAlpha(255, 255, 255);
                } else {
                    this.screen.queueEvent(GameScreen.intervalOf(sourceTemplate), condX + 16);
                }

                String itemName = this.screen.getItemName(sourceTemplate.width);
                if (!this.screen.isWithinLimit(sourceTemplate.width, 1)) {
                    this.view.setRgbKeepAlpha(128, 128, 128);
                    this.screen.drawMessage2(itemName, condX, 394, 8);
                    this.view.setRgbKeepAlpha(255, 255, 255);
                } else {
                    this.screen.drawTextShadow(itemName, condX, 394, 8);
                }

                // Stock of the required item against the 1 needed, 90 pixels in from the panel's
                // right edge.
                int stockX = panelX + 910 - 90;
                String stockText = this.screen.lookupStat(sourceTemplate.width) + "/1";
                if (!this.screen.isWithinLimit(sourceTemplate.width, 1)) {
                    this.view.setRgbKeepAlpha(128, 128, 128);
                    this.screen.drawMessage2(stockText, stockX, 394, 12);
                    this.view.setRgbKeepAlpha(255, 255, 255);
                } else {
                    this.screen.drawTextShadow(stockText, stockX, 394, 12);
                }

                int requiredClassLv = this.getRequiredLevel(source);
                String classLvLabel = "ClassLv." + requiredClassLv;
                if (source.level < requiredClassLv) {
                    this.view.setRgbKeepAlpha(128, 128, 128);
                    this.screen.drawMessage2(classLvLabel, condX, 426, 8);
                    this.view.setRgbKeepAlpha(255, 255, 255);
                } else {
                    this.screen.drawTextShadow(classLvLabel, condX, 426, 8);
                }

                // The held skill panel's highlight is drawn at the panel's midpoint near the top.
                if (this.pendingCommand >= 0) {
                    this.screen.battle.drawHighlight(this.screen, halfX, 100, this.pendingCommand);
                }

                int okX = (this.view.designWidth - 910) / 2 + 910 - 200 - 20;
                if (savedN == 0) {
                    this.drawLabeledButton(7, okX, 436, "決定");
                } else {
                    this.drawLabeledButton(7, okX, 436, "OK");
                }

                this.drawBackButton(6, this.view.designWidth - 200 - 30);
                break;
            }
            // Enhancement result: header, portrait and class type come from the source template,
            // and the table compares sourceUnit against targetUnit.
            case 700: {
                int titleX = this.screen.computeX(1) - 130;
                if (savedN == 0) {
                    this.screen.drawLabel("強化完了", 4, titleX, 30, 260);
                } else {
                    this.screen.drawLabel("Enhanced", 4, titleX, 30, 260);
                }

                BattleStats source = this.sourceUnit;
                BattleStats target = this.targetUnit;
                EnemyTemplate template = this.getUnitTemplate(this.sourceUnit);
                this.getUnitTemplate(this.targetUnit);
                int panelX = (this.view.designWidth - 910) / 2;
                int halfX = panelX + 455;
                this.screen.drawSpriteAt(panelX, 90, 910, 430);
                int headerX = panelX + 76;
                int lines = this.screen.drawGauge(4, headerX, 110, 303);
                String name = template.name;
                int headerY = lines / 2 + 110;
                this.screen.drawUnitBadge(source, headerX + 30, headerY, 2);
                this.view.drawText(name, headerX + 151, headerY, 3);
                String typeLabel;
                if (savedN == 0) {
                    typeLabel = "クラスタイプ";
                } else {
                    typeLabel = "Class Type";
                }

                int typeX = panelX + 120;
                headerY += 90;
                this.screen.setLabelColor();
                this.screen.drawTextShadow(typeLabel, typeX, headerY, 8);
                int typeValueX = this.view.getTextWidth(typeLabel) + typeX + 15;
                String typeText = this.screen.getClassTypeText(source);
                this.screen.setValueColor();
                this.screen.drawTextShadow(typeText, typeValueX, headerY, 8);
                this.screen.drawEnemy(4, template, panelX + 227 + 20, 390);
                this.drawComparison(source, target, halfX);
                int continueX = panelX + 910 - 200 - 20;
                if (savedN == 0) {
                    this.drawLabeledButton(9, continueX, 436, "続ける");
                } else {
                    this.drawLabeledButton(9, continueX, 436, "Continue");
                }

                this.drawBackButton(8, this.view.designWidth - 200 - 30);
                break;
            }
            // Class change result: header, badge, portrait and class type come from the target,
            // since the soul now has its new class.
            case 800: {
                int titleX = this.screen.computeX(1) - 130;
                this.screen.setColorScheme(0);
                this.screen.setLabelColor();
                if (savedN == 0) {
                    this.screen.drawLabel("クラスソウルの転職", 4, titleX, 30, 260);
                } else {
                    this.screen.drawLabel("Change Class Soul", 4, titleX, 30, 260);
                }

                BattleStats source = this.sourceUnit;
                BattleStats target = this.targetUnit;
                this.getUnitTemplate(source);
                EnemyTemplate template = this.getUnitTemplate(target);
                int panelX = (this.view.designWidth - 910) / 2;
                int halfX = panelX + 455;
                this.screen.drawSpriteAt(panelX, 90, 910, 430);
                int headerX = panelX + 76;
                int lines = this.screen.drawGauge(4, headerX, 110, 303);
                this.screen.setColorScheme(0);
                String name = template.name;
                int headerY = lines / 2 + 110;
                this.screen.drawUnitBadge(target, headerX + 30, headerY, 2);
                this.view.drawText(name, headerX + 151, headerY, 3);
                String typeLabel;
                if (savedN == 0) {
                    typeLabel = "クラスタイプ";
                } else {
                    typeLabel = "Class Type";
                }

                int typeX = panelX + 120;
                headerY += 90;
                this.screen.setLabelColor();
                this.screen.drawTextShadow(typeLabel, typeX, headerY, 8);
                int typeValueX = this.view.getTextWidth(typeLabel) + typeX + 15;
                String typeText = this.screen.getClassTypeText(target);
                this.screen.setValueColor();
                this.screen.drawTextShadow(typeText, typeValueX, headerY, 8);
                this.screen.drawEnemy(12, template, panelX + 227 + 20, 410);
                this.drawComparison(source, target, halfX);
                int continueX = panelX + 910 - 200 - 20;
                if (savedN == 0) {
                    this.drawLabeledButton(11, continueX, 436, "続ける");
                } else {
                    this.drawLabeledButton(11, continueX, 436, "Continue");
                }

                this.drawBackButton(10, this.view.designWidth - 200 - 30);
                break;
            }
            // Detail page for the material under the list cursor, with Select or Cancel selection
            // on sprite 21; each page arrow is drawn only while GameScreen.isEmptyBuffer or
            // GameScreen.isAtEnd returns false for the list.
            case 900: {
                int titleX = this.screen.computeX(1) - 130;
                if (savedN == 0) {
                    this.screen.drawLabel("強化素材を選択", 4, titleX, 30, 260);
                } else {
                    this.screen.drawLabel("Enhancement Materials", 4, titleX, 30, 260);
                }

                SelectableListMenu list = this.getMenu(1);
                int unitIdx = list.getSelectedValue();
                this.drawUnitDetail(this.units[unitIdx], list.getSelectedIndex() + 1, list.getItemCount());
                this.drawLabeledButton(21, 640, 391,
                        savedN == 0 ? this.isSelected(unitIdx) ? "選択解除" : "選択"
                        : this.isSelected(unitIdx) ? "Cancel selection" : "Select");
                this.drawBackButton(20, this.view.designWidth - 200 - 30);
                int scrollPos = this.getScrollPosition();
                int arrowY = this.screen.getColumnX(2) - 50;
                if (!GameScreen.isEmptyBuffer(list)) {
                    this.drawHighlightFrame(scrollPos + 15, arrowY);
                }

                if (!GameScreen.isAtEnd(list)) {
                    this.drawSelectFrame(this.view.designWidth - scrollPos - 15, arrowY);
                }
                break;
            }
            case 1000:
                this.drawEnhanceResult();
                break;
            // Detail page for the soul under the list cursor, with Enhance on sprite 21 and the
            // same page arrows as state 900.
            case 1100: {
                int titleX = this.screen.computeX(1) - 130;
                if (savedN == 0) {
                    this.screen.drawLabel("訓練所", 4, titleX, 30, 260);
                } else {
                    this.screen.drawLabel("Training Gym", 4, titleX, 30, 260);
                }

                SelectableListMenu list = this.getMenu(0);
                int unitIdx = list.getSelectedValue();
                this.drawUnitDetail(this.units[unitIdx], list.getSelectedIndex() + 1, list.getItemCount());
                this.drawLabeledButton(21, 640, 391, savedN == 0 ? "強化する" : "Enhance");
                this.drawBackButton(20, this.view.designWidth - 200 - 30);
                int scrollPos = this.getScrollPosition();
                int arrowY = this.screen.getColumnX(2) - 50;
                if (!GameScreen.isEmptyBuffer(list)) {
                    this.drawHighlightFrame(scrollPos + 15, arrowY);
                }

                if (!GameScreen.isAtEnd(list)) {
                    this.drawSelectFrame(this.view.designWidth - scrollPos - 15, arrowY);
                }
                break;
            }
            default:
                break;
        }

        // The overlay is drawn only while fadeAlpha is above 0, and the colour goes back to opaque
        // black after every draw.
        if (this.fadeAlpha > 0) {
            this.view.setColor(0, 0, 10, this.fadeAlpha);
            this.view.beginDraw();
        }

        this.view.setColor(0, 0, 0, 255);
    }

    @Override
    public final void onEnterStep() {
        // Sprites are stepped here only when the array differs from screen.animFrames, which
        // onStart assigns to it.
        if (this.sprites != null && this.sprites != this.screen.animFrames) {
            for (int i = 0; i < 35; ++i) {
                if (this.sprites[i] != null) {
                    this.sprites[i].update();
                }
            }
        }

        int dimmed;
        switch (currentState) {
            case 1000:
                dimmed = 1;
                break;
            default:
                dimmed = 0;
        }

        // fadeAlpha moves with clampOffset, range 0 to 180 and step 35, in state 1000, and with
        // clampOffsetNegated in every other state.
        if (dimmed != 0) {
            this.fadeAlpha = MathUtils.clampOffset(this.fadeAlpha, 0, 180, 35);
        } else {
            this.fadeAlpha = MathUtils.clampOffsetNegated(this.fadeAlpha, 180, 35);
        }

    }

    public final BattleStats getSourceUnit() {
        return this.sourceUnit;
    }

    public final BattleStats getTargetUnit() {
        return this.targetUnit;
    }

    /**
     * Filters and sorts the souls into unitIndices with the current keys and direction, then
     * rebuilds menus 0 and 1 so their rows match; the result states call setMenuCursor after it to
     * point both lists at the processed soul again.
     */
    public final void countVisibleUnits() {
        int primary = this.primarySortKey;
        int secondary = this.secondarySortKey;
        this.listCount = this.screen.countMatching(this.units, this.unitIndices, primary, secondary, this.sortDirection);
        this.recreateMenu(0);
        this.recreateMenu(1);
    }

    /**
     * Back (sprite 0 or hardware key) leaves through screen.setMapIndex(0), and the sort button
     * (1) turns the list off and opens state 100. Touches count only while
     * screen.isMissionActive(0) holds: a tap chooses the soul and opens the enhance screen 200,
     * and a long press with threshold 10 opens its detail page 1100.
     */
    private void updateStep0() {
        if (this.isButtonTriggered(0)) {
            this.finished = 1;
            this.screen.playSe(1);
        }

        if (this.finished == 1) {
            this.screen.setMapIndex(0);
            return;
        }

        // The list is switched on again every frame because opening the sort overlay switches it
        // off.
        this.getMenu(0).active = true;
        if (this.isButtonTriggered(1)) {
            this.getMenu(0).active = false;
            this.nextState = 100;
            this.screen.playSe(1);
            return;
        }

        SelectableListMenu cursor = this.getMenu(0);
        cursor.updateScroll(input);
        int touched = cursor.findTouchedItem(input);
        if (this.screen.isMissionActive(0)) {
            if (touched >= 0) {
                // Choosing a soul empties any earlier materials, records it in currentIndex and
                // copies the cursor to the material list so that list opens at the same soul.
                this.initSelection();
                int idx = this.currentIndex = cursor.getSelectedValue();
                this.screen.resetSlot(this.screen.enemies[idx].charIndex);
                cursor.copySelectionTo(this.getMenu(1));
                this.nextState = 200;
                return;
            }

            if (cursor.findLongPressedItem(input, 10) >= 0) {
                int unitIdx = cursor.getSelectedValue();
                BattleStats unit = this.units[unitIdx];
                this.screen.drawEquipIcon(unit.charIndex, 12);
                this.nextState = 1100;
                this.screen.playSe(1);
            }
        }
    }

    /**
     * Enhance screen: the preview is rebuilt first, then back (3), Class Change (5), Enhance (4)
     * and the material panel (33) are checked in that order, and the first one that fires picks
     * the next state.
     */
    private void updateStep200() {
        this.updateEnhanceState();
        if (this.isButtonTriggered(3)) {
            this.finished = 1;
            this.screen.playSe(1);
        }

        if (this.finished == 1) {
            this.nextState = 0;
            return;
        }

        // Sprite 5 is enabled only when hasPositiveBonus holds for the source template; pressing
        // it prepares the icon for the template's spriteId and opens state 400.
        this.resetSprite(5);
        if (GameScreen.hasPositiveBonus(this.getUnitTemplate(this.sourceUnit))) {
            this.enableSprite(5);
        } else {
            this.disableSprite(5);
        }

        if (this.isButtonTriggered(5)) {
            this.screen.drawEquipIcon(this.getUnitTemplate(this.sourceUnit).spriteId, 12);
            this.nextState = 400;
            this.screen.playSe(1);
            return;
        }

        // Enhance is enabled only with at least one material; a warning from getMaterialWarning
        // sends it through the dialog in state 1000 first, otherwise it goes straight to 500.
        this.resetSprite(4);
        if (this.getSelectionCount() > 0) {
            this.enableSprite(4);
        } else {
            this.disableSprite(4);
        }

        if (this.isButtonTriggered(4)) {
            if (this.getMaterialWarning() > 0) {
                this.screen.setCounter(1, 10);
                this.nextState = 1000;
            } else {
                this.nextState = 500;
            }

            this.screen.playSe(1);
            return;
        }

        // The selection is backed up before opening state 300 so that Back there can undo the
        // edits.
        if (this.isButtonTriggered(33)) {
            System.arraycopy(this.selection, 0, this.selectionBackup, 0, this.selection.length);
            this.nextState = 300;
            this.screen.playSe(1);
        }
    }

    /**
     * Material list: Back restores the backup and returns to 200, OK (19) returns keeping the
     * changes, and the sort button (26) opens 320. A tap toggles a selectable soul in or out of
     * the materials, and a long press opens its detail page 900.
     */
    private void updateStep300() {
        this.updateEnhanceState();
        if (this.isButtonTriggered(18)) {
            this.finished = 1;
            this.screen.playSe(1);
        }

        if (this.finished == 1) {
            System.arraycopy(this.selectionBackup, 0, this.selection, 0, this.selection.length);
            this.nextState = 200;
        } else if (this.isButtonTriggered(26)) {
            this.nextState = 320;
            this.screen.playSe(1);
        } else if (this.isButtonTriggered(19)) {
            this.nextState = 200;
            this.screen.playSe(1);
        } else {
            SelectableListMenu cursor = this.getMenu(1);
            cursor.updateScroll(input);
            int touched = cursor.findTouchedItem(input);
            if (this.screen.isMissionActive(0)) {
                int selectedIdx;
                if (touched >= 0) {
                    selectedIdx = cursor.getSelectedValue();
                    if (this.isSelectable(this.units[selectedIdx])) {
                        this.toggleSelection(selectedIdx);
                        return;
                    }
                }

                if (cursor.findLongPressedItem(input, 10) >= 0) {
                    selectedIdx = cursor.getSelectedValue();
                    BattleStats unit = this.units[selectedIdx];
                    this.screen.drawEquipIcon(unit.charIndex, 12);
                    this.nextState = 900;
                    this.screen.playSe(1);
                }
            }

        }
    }

    /**
     * Builds the class change preview each frame: both work units are overwritten from the current
     * soul and only targetUnit goes through assignDefault. Holding skill panel 29 or 30 reads the
     * source's equipped id for slot 0 or 1, 31 or 32 the target's, and holding none sets -1.
     */
    private void updateStep400() {
        if (this.sourceUnit == null) {
            this.sourceUnit = this.screen.workUnits[0];
            this.targetUnit = this.screen.workUnits[1];
        }

        this.getCurrentUnit().copyTo(this.sourceUnit);
        this.getCurrentUnit().copyTo(this.targetUnit);
        this.targetUnit.assignDefault(this.screen, false);
        if (this.isButtonTriggered(6)) {
            this.finished = 1;
            this.screen.playSe(1);
        }

        if (this.finished == 1) {
            this.nextState = 200;
        } else {
            this.isButtonTriggered(29);
            this.isButtonTriggered(30);
            this.isButtonTriggered(31);
            this.isButtonTriggered(32);
            if (this.isButtonHeld(29)) {
                this.pendingCommand = this.sourceUnit.getEquippedId(this.screen, 0);
            } else if (this.isButtonHeld(30)) {
                this.pendingCommand = this.sourceUnit.getEquippedId(this.screen, 1);
            } else if (this.isButtonHeld(31)) {
                this.pendingCommand = this.targetUnit.getEquippedId(this.screen, 0);
            } else if (this.isButtonHeld(32)) {
                this.pendingCommand = this.targetUnit.getEquippedId(this.screen, 1);
            } else {
                this.pendingCommand = -1;
            }

            // OK (7) is enabled only while screen.canPurchase accepts the current soul; pressing
            // it hands the soul to screen.useItem and starts the animation in state 600.
            this.resetSprite(7);
            if (this.screen.canPurchase(this.getCurrentUnit())) {
                this.enableSprite(7);
            } else {
                this.disableSprite(7);
            }

            if (this.isButtonTriggered(7)) {
                this.screen.useItem(this.getCurrentUnit());
                this.setState(600);
                this.screen.playSe(1);
            }

        }
    }

    /**
     * Applies the enhancement to the chosen soul itself: the animator starts with the material
     * count, the selection is saved, then experience is added as in the preview, with the
     * same-class status first, followed by the screen updates, screen.unlockIds on the materials,
     * emptying the selection and markDirtyNormal.
     */
    private void updateStep500() {
        this.screen.animator.running = true;
        this.screen.animator.start(1, this.getSelectionCount());
        if (this.savedSelection == null) {
            this.savedSelection = new int[35];
        }

        // This copy has to come before initSelection below, which empties selection.
        System.arraycopy(this.selection, 0, this.savedSelection, 0, this.selection.length);
        int exp = this.calcMaterialExp(this.selection);
        if (exp > 0) {
            BattleStats unit = this.getCurrentUnit();
            int sameClass = this.countSameClass(unit, this.selection);
            if (sameClass > 0) {
                this.screen.setMemberStatus(unit, sameClass);
            }

            unit.addExp(this.screen, exp);
            this.screen.applyActiveStates();
            // Reaching level 99 or more calls screen.toggleFlag with the soul's charIndex.
            if (unit.level >= 99) {
                this.screen.toggleFlag(unit.charIndex);
            }

            this.screen.updateStoryEvents();
            this.screen.unlockIds(this.selection);
            this.initSelection();
            this.screen.markDirtyNormal();
        }

        // State 501 is set even when exp is 0, so the animation wait and the result screen still
        // follow.
        this.setState(501);
    }

    /**
     * Detail page for the material under cursor 1. Sprite 21, enabled only for selectable souls,
     * toggles it in or out of the materials; 22 and 23 move the cursor and refresh the equip icon;
     * 34 toggles the lock; otherwise holding skill panel 27 or 28 sets pendingCommand.
     */
    private void updateStep900() {
        if (this.isButtonTriggered(20)) {
            this.finished = 1;
            this.screen.playSe(1);
        }

        if (this.finished == 1) {
            this.nextState = 300;
            return;
        }

        SelectableListMenu cursor = this.getMenu(1);
        if (!this.isSelectable(this.getSelectedUnit(1))) {
            this.resetSprite(21);
            this.disableSprite(21);
        } else {
            this.enableSprite(21);
        }

        if (this.isButtonTriggered(21)) {
            this.toggleSelection(this.getSelectedIndex(1));
            this.screen.playSe(1);
        } else if (!GameScreen.isEmptyBuffer(cursor) && this.isButtonTriggered(22)) {
            GameScreen.setLoopFrame(cursor);
            int selIdx = cursor.getSelectedValue();
            BattleStats selectedUnit = this.units[selIdx];
            this.screen.drawEquipIcon(selectedUnit.charIndex, 12);
            this.screen.playSe(0);
        } else if (!GameScreen.isAtEnd(cursor) && this.isButtonTriggered(23)) {
            GameScreen.setRandomFrame(cursor);
            int selIdx = cursor.getSelectedValue();
            BattleStats selectedUnit = this.units[selIdx];
            this.screen.drawEquipIcon(selectedUnit.charIndex, 12);
            this.screen.playSe(0);
        } else if (this.isButtonTriggered(34)) {
            this.screen.playSe(1);
            int unitIdx = this.getSelectedIndex(1);
            BattleStats unit = this.units[unitIdx];
            unit.dead = !unit.dead;
            // Locking a soul also takes it out of the materials, so current picks keep the rule
            // isSelectable applies to new ones.
            if (unit.dead) {
                this.removeSelection(unitIdx);
            }
        } else {
            this.isButtonTriggered(27);
            this.isButtonTriggered(28);
            if (this.isButtonHeld(27)) {
                int idx = this.getMenuSelection(1);
                this.pendingCommand = this.screen.enemies[idx].getEquippedId(this.screen, 0);
            } else if (this.isButtonHeld(28)) {
                int idx = this.getMenuSelection(1);
                this.pendingCommand = this.screen.enemies[idx].getEquippedId(this.screen, 1);
            } else {
                this.pendingCommand = -1;
            }
        }
    }

    /**
     * Same controls as updateStep900 on the soul list (menu 0), except that sprite 21 chooses the
     * soul for enhancement exactly as a tap does in updateStep0, and toggling the lock leaves the
     * selection untouched.
     */
    private void updateStep1100() {
        if (this.isButtonTriggered(20)) {
            this.finished = 1;
            this.screen.playSe(1);
        }

        if (this.finished == 1) {
            this.nextState = 0;
            return;
        }

        SelectableListMenu cursor = this.getMenu(0);
        this.getSelectedUnit(0);
        BattleStats unit;
        if (this.isButtonTriggered(21)) {
            this.initSelection();
            int idx = this.currentIndex = cursor.getSelectedValue();
            this.screen.resetSlot(this.screen.enemies[idx].charIndex);
            cursor.copySelectionTo(this.getMenu(1));
            this.nextState = 200;
            this.screen.playSe(1);
        } else if (!GameScreen.isEmptyBuffer(cursor) && this.isButtonTriggered(22)) {
            GameScreen.setLoopFrame(cursor);
            int selIdx = cursor.getSelectedValue();
            unit = this.units[selIdx];
            this.screen.drawEquipIcon(unit.charIndex, 12);
            this.screen.playSe(0);
        } else if (!GameScreen.isAtEnd(cursor) && this.isButtonTriggered(23)) {
            GameScreen.setRandomFrame(cursor);
            int selIdx = cursor.getSelectedValue();
            unit = this.units[selIdx];
            this.screen.drawEquipIcon(unit.charIndex, 12);
            this.screen.playSe(0);
        } else if (this.isButtonTriggered(34)) {
            this.screen.playSe(1);
            int idx = cursor.getSelectedValue();
            unit = this.units[idx];
            unit.dead = !unit.dead;
        } else {
            this.isButtonTriggered(27);
            this.isButtonTriggered(28);
            if (this.isButtonHeld(27)) {
                int idx = this.getMenuSelection(0);
                this.pendingCommand = this.screen.enemies[idx].getEquippedId(this.screen, 0);
            } else if (this.isButtonHeld(28)) {
                int idx = this.getMenuSelection(0);
                this.pendingCommand = this.screen.enemies[idx].getEquippedId(this.screen, 1);
            } else {
                this.pendingCommand = -1;
            }
        }
    }
}
