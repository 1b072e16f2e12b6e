/*
 * Runs a multi-screen character menu as a numbered state machine. onReady reads input for the
 * current state and sets nextState or calls setState; onExitStep draws that same state;
 * onEnterStep advances every button and panel sprite once per frame. States 0–4 are the top menu
 * and its special-attack, party-bonus, mission and settings screens. States 5–16 cover one
 * member's status, equipment, class and appearance, and states 17–22 are detail and reward
 * pop-ups. Scrollable lists sit in the menus array, are built lazily through getListView and are
 * dropped with releaseListView when a screen closes, while touch controls are integer slots in the
 * shared animFrames array used by both drawing and input.
 */
package syronor.hitpoint.lumo;

import jp.co.cymevan.library.BitmapBuffer;
import jp.co.cymevan.library.MathUtils;
import jp.co.cymevan.library.PagedGrid;

// Character menu: party overview, equipment, class change, appearance, party bonuses and missions.
public final class CharacterMenuScene extends ScreenState {
    public BattleStats[] members;
    int menuX;
    int menuY;
    int pageX;
    int pageY;
    /**
     * Equipment slot 0–7 chosen in state 6. It decides which candidates populateItems offers,
     * which item the picker preselects, and which category name heads states 10 and 11.
     */
    private int selectedSlot;
    /**
     * Candidate item ids from the last getEquipCandidates call, in the same order as the picker
     * rows built from them.
     */
    private int[] slotIndices;
    /**
     * 1 when the current screen should close this frame, otherwise 0. onReady recomputes it at the
     * top of every frame from the back key, and the per-state Back buttons may then raise it.
     */
    private int exitRequested;
    /**
     * Mission id tapped in state 3. The detail and reward dialogs of states 19–22 read it to find
     * the mission to draw.
     */
    private int selectedMission;
    /**
     * 1 for descending, 0 for ascending. Set by touch 11 and touch 12 in state 16 and passed
     * straight to sortClasses.
     */
    private int sortDescending;
    /**
     * Sort key picked from the sort list in state 16. Keys 1, 2, 3 and 5 rebuild the class list at
     * once; key 4 also needs a filterKind pick first.
     */
    private int filterRank;
    private int filterKind;
    /**
     * Nine list slots, indexed as in createListView. They are allocated in onStart(true) and set
     * to null in onCleanup, so every list helper is only usable between those two calls.
     */
    private SelectableListMenu[] menus;
    /**
     * Alpha of the dimming backdrop, kept in 0–200. onExitStep moves it 35 per drawn frame toward
     * 0 or toward 200, depending on the state.
     */
    public int fadeAlpha;
    /**
     * Party index 0–3 whose details states 5–16 show. The card grid in state 0 changes it, and so
     * does the portrait picker along the top.
     */
    public int selectedMember;
    /**
     * Picker index under touch this frame, or -1. It only decides which portrait gets the hit
     * sprite's scale applied when drawn.
     */
    public int hoveredMember;
    /**
     * 0 edits hair and 1 edits eyes. It picks the tab label from buttonLabels and decides which
     * preview and which working values the arrows and swatches change.
     */
    public int customizeTab;
    /**
     * hairStyle, hairColor, eyeStyle and eyeColor are working values for the member being
     * customized. loadLevelStats splits them from the stored ids, and the OK control (touch 16)
     * writes them back.
     */
    public int hairStyle;
    public int hairColor;
    public int eyeStyle;
    public int eyeColor;
    /**
     * Id passed to skillPreview in states 5, 12 and 15; -1 hides the preview.
     */
    public int tooltipIndex;
    /**
     * In equipment mode, 0 fills the left frame with the member's stat list and 1 with the
     * portrait. Tapping the left area in state 6 toggles it; entering through button 4 and every
     * onStart reset it to 0.
     */
    public int layoutFlag;
    /**
     * Play-time bookkeeping for the appearance screen. lastTime is the previous frame's clock and
     * pendingTime the milliseconds still allowed to accrue. accumulatedMs is the total credited so
     * far, secondsShown the whole seconds already handed to playTimer, and timeLimitMs the credit
     * each interaction restores.
     */
    public long lastTime;
    public long pendingTime;
    public long accumulatedMs;
    public int secondsShown;
    public long timeLimitMs;
    /**
     * Indices 0–3 form the top-menu column and 4–7 the section column. handleButtons maps each
     * index to a state, and iconIds supplies the matching image index.
     */
    public ActorSprite[] memberButtons = new ActorSprite[8];
    /**
     * onStart positions only slots 0, 3, 4, 6 and 7. Slot 4 is the Back control of the detail
     * screens and slot 6 that of the top-menu screens. Slot 7 is one hit box that is moved across
     * every portrait of the top picker.
     */
    public ActorSprite[] controlButtons = new ActorSprite[8];
    /**
     * panels[0] frames the four member cards of states 0–4. panels[1] to panels[4] carry the
     * status, equipment, class and appearance panels and are active together in states 5–15.
     */
    public ActorSprite[] panels = new ActorSprite[5];
    /**
     * 0 for the normal menu. Any other value makes the appearance screen step through members 0 to
     * 3 in turn. Value 2 also greys out members 0 and 1 in the picker and blocks picking them.
     */
    public int screenMode = 0;
    /**
     * Image indices into screen.images, one per memberButtons index.
     */
    public int[] iconIds = {67, 70, 68, 69, 74, 72, 73, 75};
    /**
     * Indexed as [savedN][customizeTab]. savedN 0 selects the first string set and 1 the English
     * one, the same convention every language branch in this class follows.
     */
    public String[][] buttonLabels = {new String[]{"\u9aea\u578b", "\u76ee"}, {"Hair", "Eyes"}};
    public String[][] hairStyleNames = {new String[]{"\u9577\u9aea", "\u30c4\u30a4\u30f3\u30c6", "\u30bb\u30df\u30ed\u30f3\u30b0", "\u30b7\u30e7\u30fc\u30c8", "\u30c4\u30f3\u30c4\u30f3", "\u89d2\u5208\u308a", "\u306f\u3052", "\u5929\u30d1"}, {"Long hair", "Twintails", "Semi-long", "Short", "Super-short", "Crew cut", "Bald", "Curly"}};
    public String[][] eyeStyleNames = {new String[]{"\u901a\u5e38", "\u91e3\u308a\u76ee", "\u5782\u308c\u76ee", "\u30d1\u30c3\u30c1\u30ea", "\u6d41\u3057\u76ee"}, {"Regular", "Angular", "Droopy", "Big", "Sidelong"}};

    /**
     * Fills all three sprite arrays so later code can index any slot without a null check. Sizes
     * and positions are only assigned in onStart.
     */
    public CharacterMenuScene() {
        int i;
        for (i = 0; i < this.memberButtons.length; i++) {
            this.memberButtons[i] = new ActorSprite();
        }
        for (i = 0; i < this.controlButtons.length; i++) {
            this.controlButtons[i] = new ActorSprite();
        }
        for (i = 0; i < this.panels.length; i++) {
            this.panels[i] = new ActorSprite();
        }
    }

    // Steps through the hair styles (wrapping) until an unlocked one is found.
    private int searchIndex(int current, int step) {
        // Tries at most 19 candidates, starting from the step after current. current is replaced
        // only when an unlocked candidate is found, so if every other style is locked the
        // selection stays where it was.
        int candidate = current;
        for (int tries = 0; tries < 19; tries++) {
            candidate = MathUtils.wrap(candidate, 19, step);
            if (this.screen.isHairUnlocked(candidate)) {
                current = candidate;
                break;
            }
        }
        return current;
    }

    /**
     * Fills a mission title's format string with its target number. Kinds 0–6 all format the same
     * way; any other kind returns an empty string without looking at the format.
     */
    private static String formatLabel(String format, int kind, int value) {
        String result = "";
        switch (kind) {
            case 0:
                return String.format(format, new Object[]{Integer.valueOf(value)});
            case 1:
                return String.format(format, new Object[]{Integer.valueOf(value)});
            case 2:
                return String.format(format, new Object[]{Integer.valueOf(value)});
            case 3:
                return String.format(format, new Object[]{Integer.valueOf(value)});
            case 4:
                return String.format(format, new Object[]{Integer.valueOf(value)});
            case 5:
                return String.format(format, new Object[]{Integer.valueOf(value)});
            case 6:
                return String.format(format, new Object[]{Integer.valueOf(value)});
            default:
                return result;
        }
    }

    /**
     * Draws one item row: the icon, the name 42 px to the right, and below it in the small font up
     * to two stat bonuses. A statusTimers entry below zero means no bonus. Otherwise kind+1
     * selects the statLabels row, so kind 0 uses row 1. Each printed bonus shifts the next 106 px
     * right, so a lone bonus in entry 1 still lands in the first column.
     */
    private void drawEquipmentRow(int itemIndex, int x, int y) {
        byte lang = this.savedN;
        short iconId = this.screen.items[itemIndex].speed;
        this.screen.drawIcon(iconId, x, y, 1.0f, 0);
        int textX = x + 42;
        String name = "" + this.screen.items[itemIndex].nameLabel;
        this.screen.setDefaultFont();
        this.screen.drawMessage2(name, textX, y, 0);
        int bonusY = y + 22;
        this.screen.setSmallFont();
        for (int k = 0; k < 2; k++) {
            byte kind = this.screen.items[itemIndex].statusTimers[k];
            if (kind >= 0) {
                String bonus = GameScreen.statLabels[lang][kind + 1][1] + "+" + (int) this.screen.items[itemIndex].statusValues[k];
                this.screen.drawMessage2(bonus, textX, bonusY, 0);
                textX += 106;
            }
        }
    }

    /**
     * Passes the shared animFrames so the drawn image is bound to slot touchId. That same slot is
     * what isKeyPressed and the other touch helpers later query.
     */
    private void drawSprite(int touchId, int imageId, int x, int y) {
        this.screen.drawSpriteBox(this.screen.animFrames, touchId, imageId, x, y);
    }

    /**
     * Draws the two-column detail panel for mode 1 status, 2 equipment, 3 class and 4 appearance,
     * at the given panel position. The left column always has the class name, emblem and a 260×295
     * frame, whose content depends on mode and layoutFlag. The right column has the name plate
     * when charIndex is 0 or more, then a 580-wide frame filled per mode. State 15 passes
     * charIndex -1, and the mode 3 paths never index characters.
     */
    private void drawMemberPanel(int mode, int panelX, int panelY, int charIndex, int classIndex) {
        byte lang = this.savedN;
        int leftX = panelX + 5;
        int leftY = panelY + 120;
        // The class entry at classIndex points through its charIndex to a template in enemies2.
        // That template supplies the name, the emblem and the ranks drawn below.
        int templateId = this.screen.enemies[classIndex].charIndex;
        String className = this.screen.enemies2[templateId].name;
        this.screen.drawLabel(className, 4, leftX, leftY, 260);
        short emblemId = this.screen.enemies2[templateId].stealRate;
        short emblemColor = this.screen.enemies2[templateId].weakness;
        this.screen.drawSprite(emblemId, emblemColor, leftX + 14, leftY, 0);
        int frameY = leftY + 56;
        this.screen.drawSpriteAt(leftX, frameY, 260, 295);
        // Mode 2 with layoutFlag 0 replaces the portrait with the member's eight stats, 32 px
        // apart starting at frameY+45, with values 90 px right of their labels.
        if (mode == 2 && this.layoutFlag == 0) {
            leftX += 40;
            int statY = frameY + 45;
            drawLabelPair(GameScreen.statLabels[lang][0][0], "" + this.screen.characters[charIndex].levelValue, leftX, statY + 0, 90);
            drawLabelPair("" + GameScreen.statLabels[lang][1][0], "" + this.screen.characters[charIndex].experience, leftX, statY + 32, 90);
            drawLabelPair("" + GameScreen.statLabels[lang][2][0], "" + this.screen.characters[charIndex].gold, leftX, statY + 64, 90);
            drawLabelPair("" + GameScreen.statLabels[lang][3][0], "" + this.screen.characters[charIndex].hitPoints, leftX, statY + 96, 90);
            drawLabelPair("" + GameScreen.statLabels[lang][4][0], "" + this.screen.characters[charIndex].speed, leftX, statY + 128, 90);
            drawLabelPair("" + GameScreen.statLabels[lang][5][0], "" + this.screen.characters[charIndex].attack, leftX, statY + 160, 90);
            drawLabelPair("" + GameScreen.statLabels[lang][6][0], "" + this.screen.characters[charIndex].defense, leftX, statY + 192, 90);
            drawLabelPair("" + GameScreen.statLabels[lang][7][0], "" + this.screen.characters[charIndex].magicDefense, leftX, statY + 224, 90);
        } else if (mode != 1 && mode != 4 && (mode != 2 || this.layoutFlag != 1)) {
            if (mode == 3) {
                this.screen.drawCharacter(4, this.view, this.screen.characterSprites[4], leftX + 130, frameY + 295 - 105);
                short rank = this.screen.enemies2[this.screen.enemies[classIndex].charIndex].mpBase;
                this.screen.drawRankLarge(rank, leftX + 130, frameY + 295 - 55);
            }
        } else {
            this.screen.drawCharacter(charIndex, this.view, this.screen.characterSprites[charIndex], leftX + 130, frameY + 295 - 45);
            drawLabelPair(GameScreen.statLabels[lang][0][1], "" + this.screen.enemies[classIndex].level, leftX + 66, frameY + 50, 70);
            short rank = this.screen.enemies2[this.screen.enemies[classIndex].charIndex].mpBase;
            this.screen.drawRankBadge(rank, leftX + 66 + 102, frameY + 50 + 0 - 11, 2, 0.28f);
        }
        int rightX = panelX + 268;
        int rightY = panelY + 120;
        // The name plate is skipped for charIndex -1, so a class shown without a member has no
        // name row.
        if (charIndex >= 0) {
            String name = this.screen.characters[charIndex].playerName;
            int nameX = rightX + 74;
            int nameY = rightY - 56;
            // In appearance mode the name sits on a 320-wide gauge plate. Touch 15 becomes a
            // Change button at the plate's x+260, centered on the plate's height. onReady state 9
            // opens name input when touch 15 fires.
            if (mode == 4) {
                int plateHeight = this.screen.drawGauge(4, nameX, nameY, 320);
                float centerY = plateHeight / 2 + nameY;
                this.view.drawText(name, nameX + 130, centerY, 3);
                this.screen.setCaptionFont();
                String changeLabel = this.savedN == 0 ? "\u5909\u66f4" : "Change";
                int buttonX = nameX + 260;
                int buttonY = nameY + plateHeight / 2;
                BitmapBuffer buttonImage = this.screen.getButtonImage(42);
                // The slot is reset when it is not valid, and its hit rectangle is placed only
                // while the slot reports idle. The scale is then applied to the view for the draw
                // and the color reset to white.
                if (!hasSprite(15)) {
                    clearFlag(15);
                }
                if (hasIcon(15)) {
                    int left = buttonX - buttonImage.width / 2;
                    int top = buttonY - buttonImage.height / 2;
                    GameScreen.showSpriteFromArray(this.screen.animFrames, 15, buttonImage.width + 0, buttonImage.height + 0, left + 0, top + 0);
                }
                this.screen.animFrames[15].applyScale(this.view);
                this.view.drawTexture(buttonImage, buttonX, buttonY, 70.0f, 35.0f, 3);
                this.view.drawText(changeLabel, buttonX, buttonY, 3);
                this.view.setColorRgb(1.0f, 1.0f, 1.0f);
            } else {
                this.screen.drawLabel(name, 4, nameX, nameY, 260);
            }
        }
        int frameHeight;
        // Mode 2 needs 406 px for four rows of equipment plus the two lower category labels; every
        // other mode uses 366.
        if (mode == 2) {
            frameHeight = 406;
        } else {
            frameHeight = 366;
        }
        this.screen.drawSpriteAt(rightX, rightY, 580, frameHeight);
        // Modes 1 and 3 share one stat layout, rows 32 px apart from rightY+34. Mode 1 uses
        // statLabels column 0 with the member's own values. Mode 3 uses column 1 with the class
        // entry's level/maxLevel and its formatted bonuses.
        if (mode == 1 || mode == 3) {
            int statX = rightX + 40;
            int statY = rightY + 34;
            int column;
            if (mode == 1) {
                column = 0;
            } else {
                column = 1;
            }
            drawLabelPair(GameScreen.statLabels[lang][0][column], mode == 1 ? "" + this.screen.characters[charIndex].levelValue : this.screen.enemies[classIndex].level + "/" + this.screen.enemies[classIndex].maxLevel, statX, statY, 110);
            statY += 32;
            drawLabelPair(GameScreen.statLabels[lang][1][column], mode == 1 ? "" + this.screen.characters[charIndex].experience : this.screen.enemies[classIndex].formatBonus(1), statX, statY, 110);
            statY += 32;
            drawLabelPair(GameScreen.statLabels[lang][2][column], mode == 1 ? "" + this.screen.characters[charIndex].gold : this.screen.enemies[classIndex].formatBonus(2), statX, statY, 110);
            statY += 32;
            drawLabelPair(GameScreen.statLabels[lang][3][column], mode == 1 ? "" + this.screen.characters[charIndex].hitPoints : this.screen.enemies[classIndex].formatBonus(3), statX, statY, 110);
            statY += 32;
            drawLabelPair(GameScreen.statLabels[lang][4][column], mode == 1 ? "" + this.screen.characters[charIndex].speed : this.screen.enemies[classIndex].formatBonus(4), statX, statY, 110);
            statY += 32;
            drawLabelPair(GameScreen.statLabels[lang][5][column], mode == 1 ? "" + this.screen.characters[charIndex].attack : this.screen.enemies[classIndex].formatBonus(5), statX, statY, 110);
            statY += 32;
            drawLabelPair(GameScreen.statLabels[lang][6][column], mode == 1 ? "" + this.screen.characters[charIndex].defense : this.screen.enemies[classIndex].formatBonus(6), statX, statY, 110);
            statY += 32;
            drawLabelPair(GameScreen.statLabels[lang][7][column], mode == 1 ? "" + this.screen.characters[charIndex].magicDefense : this.screen.enemies[classIndex].formatBonus(7), statX, statY, 110);
            statY += 32;
            drawLabelPair(GameScreen.statLabels[lang][8][column], mode == 1 ? "" + this.screen.characters[charIndex].expNeeded : "" + this.screen.enemies[classIndex].exp, statX, statY, 110);
            statY += 32;
            int filled;
            int span;
            int remaining;
            // The thresholds at the current level and the one below bound the current band, so the
            // level must be at least 1. Example: thresholds 150 and 300, value 220 → remaining 80,
            // span 150, filled 70. Only the displayed remaining is clamped to 0; filled goes to
            // the gauge as computed.
            if (mode == 1) {
                remaining = this.screen.eventFlags[0][this.screen.characters[charIndex].levelValue] - this.screen.characters[charIndex].expNeeded;
                span = this.screen.eventFlags[0][this.screen.characters[charIndex].levelValue] - this.screen.eventFlags[0][this.screen.characters[charIndex].levelValue - 1];
                filled = span - remaining;
            } else {
                // Class entries pick their threshold row with getTableIndex, while members always
                // use row 0.
                int table = this.screen.enemies[classIndex].getTableIndex(this.screen);
                remaining = this.screen.eventFlags[table][this.screen.enemies[classIndex].level] - this.screen.enemies[classIndex].exp;
                span = this.screen.eventFlags[table][this.screen.enemies[classIndex].level] - this.screen.eventFlags[table][this.screen.enemies[classIndex].level - 1];
                filled = span - remaining;
            }
            int shown = remaining <= 0 ? 0 : remaining;
            drawLabelPair(GameScreen.statLabels[lang][9][column], "" + shown, statX, statY, 110);
            statY++;
            this.screen.drawGauge(statX, statY, span, filled, 4);
            int affinityX = rightX + 233;
            int affinityY = rightY + 206;
            String affinityLabel = GameScreen.statLabels[lang][10][column];
            this.screen.setCaptionFont();
            this.screen.drawMessage2(affinityLabel, affinityX, affinityY, 8);
            int rowY = affinityY + 22;
            int iconX = affinityX + 12;
            // Five affinity rows, icons 21 to 25 spaced 28 px apart, each printing one template
            // field. The default branch cannot run for k in 0–4.
            for (int k = 0; k < 5; k++) {
                this.screen.drawIcon(k + 21, iconX, rowY, 0.8f, 3);
                StringBuilder builder = new StringBuilder();
                BattleStats entry = this.screen.enemies[classIndex];
                EnemyTemplate template = this.screen.enemies2[entry.charIndex];
                short value;
                switch (k) {
                    case 0:
                        value = template.evasionGrowth;
                        break;
                    case 1:
                        value = template.rewardExp;
                        break;
                    case 2:
                        value = template.rewardGold;
                        break;
                    case 3:
                        value = template.dropRate;
                        break;
                    case 4:
                        value = template.dropItem;
                        break;
                    default:
                        value = 0;
                        break;
                }
                String valueText = builder.append(value).toString();
                this.screen.drawMessage2(valueText, iconX + 22, rowY, 2);
                rowY += 28;
            }
        }
        // Mode 1 adds three equipment rows 47 px apart from getEquipSlot, then the primary and
        // secondary type names and a chart bound to touch ids 32 and 31.
        if (mode == 1) {
            String equipLabel = GameScreen.statLabels[lang][11][0];
            this.screen.setCaptionFont();
            this.screen.drawMessage2(equipLabel, rightX + 233, rightY + 34, 8);
            int equipX = rightX + 233;
            int equipY = rightY + 44;
            for (int slot = 0; slot < 3; slot++) {
                drawEquipmentRow(this.screen.characters[charIndex].getEquipSlot(slot, this.screen), equipX, equipY);
                equipY += 47;
            }
            int typeX = rightX + 325;
            int typeY = rightY + 206;
            short primaryType = this.screen.enemies2[this.screen.enemies[classIndex].charIndex].magicBase;
            short secondaryType = this.screen.enemies2[this.screen.enemies[classIndex].charIndex].attackBase;
            // categoryNames column 0 is used for the primary type and column 1 for the secondary,
            // while statLabels rows 11 and 12 supply their labels.
            drawLabelPair(GameScreen.statLabels[lang][11][1], GameScreen.categoryNames[lang][primaryType][0], typeX, typeY, 112);
            int secondY = typeY + 30;
            drawLabelPair(GameScreen.statLabels[lang][12][1], GameScreen.categoryNames[lang][secondaryType][1], typeX, secondY, 112);
            int chartY = secondY + 30;
            this.screen.setCaptionFont();
            String chartLabel = GameScreen.statLabels[lang][13][1];
            this.screen.drawMessage2(chartLabel, typeX, chartY, 8);
            drawEquipSlot(32, 31, this.screen.enemies2[this.screen.enemies[classIndex].charIndex], typeX, chartY + 10);
        }
        int contentWidth;
        // Eight equipment slots in two columns 282 px apart. Touch ids 0–7 are the ids onReady
        // state 6 checks to open the picker for that slot.
        if (mode == 2) {
            for (int slot = 0; slot < 8; slot++) {
                int slotX = slot % 2 * 282 + (rightX + 10);
                // Rows are 87 px apart, with an extra 16 px for slots 0–5 and 32 px for slots 6–7.
                // Example: slot 0 → rightY+32, slot 5 → rightY+206, slot 6 → rightY+309, which
                // leaves room for the category labels above the last row.
                int slotY = rightY + 10 + slot / 2 * 87 + (slot + 6) / 6 * 16 + 6;
                if (!GameScreen.isValid(this.screen.animFrames, slot)) {
                    GameScreen.ensureAndReset(this.screen.animFrames, slot);
                }
                int buttonHeight = this.screen.getItemHeight(3);
                if (GameScreen.isIdle(this.screen.animFrames, slot)) {
                    GameScreen.showSpriteAt(this.screen.animFrames[slot], 272, buttonHeight, slotX, slotY);
                }
                int equipSlot;
                switch (slot) {
                    case 0:
                        equipSlot = 0;
                        break;
                    case 1:
                        equipSlot = 1;
                        break;
                    case 2:
                        equipSlot = 2;
                        break;
                    case 3:
                        equipSlot = 3;
                        break;
                    case 4:
                        equipSlot = 4;
                        break;
                    case 5:
                        equipSlot = 5;
                        break;
                    case 6:
                        equipSlot = 6;
                        break;
                    case 7:
                        equipSlot = 7;
                        break;
                    default:
                        equipSlot = 0;
                        break;
                }
                this.screen.animFrames[slot].applyScale(this.view);
                // Gauge style 5 marks slots 6 and 7 and the slot equal to getElementAttr(0); all
                // others use style 3. drawCategoryLabel labels the same three slots.
                if (equipSlot != 6 && equipSlot != 7 && equipSlot != this.screen.characters[charIndex].getElementAttr(0, this.screen)) {
                    this.screen.drawGauge(3, slotX, slotY, 272);
                } else {
                    this.screen.drawGauge(5, slotX, slotY, 272);
                }
                slotX += 20;
                slotY += 25;
                drawEquipmentRow(this.screen.characters[charIndex].equipmentIds[equipSlot], slotX, slotY);
                this.view.setColorRgb(1.0f, 1.0f, 1.0f);
            }
            // The weapon label spans the full 580 width at the top. The armor and accessory labels
            // use lowerY, which works out to rightY+309, the same y as slots 6 and 7.
            drawCategoryLabel(charIndex, this.screen.characters[charIndex].getElementAttr(0, this.screen), rightX, rightY + 8 + 4, 580);
            int lowerY = rightY + 10 + 261 + 32 + 6;
            drawCategoryLabel(charIndex, 6, rightX + 10 + 0, lowerY, 272);
            drawCategoryLabel(charIndex, 7, rightX + 10 + 282, lowerY, 272);
            // Recorded for the mode 3 and mode 4 button placement below: 272 in mode 2, otherwise
            // 580.
            contentWidth = 272;
        } else {
            contentWidth = 580;
        }
        // Mode 3 shows the class's type names, a chart bound to touch ids 30 and 29, and a
        // favorite toggle on touch 33. The toggle shows image 66 when the class entry's dead flag
        // is set and 65 otherwise. onReady flips that flag when touch 33 fires.
        if (mode == 3) {
            int typeX = rightX + 233;
            int typeY = rightY + 34;
            short primaryType = this.screen.enemies2[this.screen.enemies[classIndex].charIndex].magicBase;
            short secondaryType = this.screen.enemies2[this.screen.enemies[classIndex].charIndex].attackBase;
            drawLabelPair(GameScreen.statLabels[lang][11][1], GameScreen.categoryNames[lang][primaryType][0], typeX, typeY, 112);
            int secondY = typeY + 30;
            drawLabelPair(GameScreen.statLabels[lang][12][1], GameScreen.categoryNames[lang][secondaryType][1], typeX, secondY, 112);
            int headerY = secondY + 30;
            this.screen.setCaptionFont();
            String chartLabel = GameScreen.statLabels[lang][13][1];
            this.screen.drawMessage2(chartLabel, typeX, headerY, 8);
            String favoriteLabel = GameScreen.statLabels[lang][14][1];
            this.screen.drawMessage2(favoriteLabel, typeX + 224, headerY, 8);
            int chartX = rightX + 230;
            int chartY = rightY + 100;
            drawEquipSlot(30, 29, this.screen.enemies2[this.screen.enemies[classIndex].charIndex], chartX, chartY);
            int favoriteX = chartX + 211;
            boolean favorite = this.screen.enemies[classIndex].dead;
            if (!GameScreen.isValid(this.screen.animFrames, 33)) {
                GameScreen.ensureAndReset(this.screen.animFrames, 33);
            }
            int imageId = favorite ? 66 : 65;
            BitmapBuffer favoriteImage = this.screen.getButtonImage(imageId);
            if (GameScreen.isIdle(this.screen.animFrames, 33)) {
                GameScreen.showSpriteOnGraphic(this.screen.animFrames[33], favoriteImage, favoriteX, chartY);
            }
            this.screen.animFrames[33].applyScale(this.view);
            this.view.drawTextureAt(favoriteImage, favoriteX, chartY, 0);
            this.view.setColorRgb(1.0f, 1.0f, 1.0f);
            // With contentWidth 580 and frameHeight 366 the button lands at rightX+400,
            // rightY+272. It is drawn only in state 12; state 15 shows the same panel without it.
            int swapX = rightX + contentWidth - 150 - 30;
            int swapY = rightY + frameHeight - 64 - 30;
            if (this.currentState == 12) {
                if (this.savedN == 0) {
                    this.screen.drawLabeledButton(swapX, swapY, "\u30af\u30e9\u30b9\u5909\u66f4");
                } else {
                    this.screen.drawLabeledButton(swapX, swapY, "Swap Class");
                }
            }
        }
        // The appearance panel: an optional hint line under the frame when screenMode is not 0,
        // the tab selector, the part preview, the full-body model, four color swatches and the OK
        // control.
        if (mode == 4) {
            if (this.screenMode != 0) {
                int noteY = rightY + frameHeight + 5;
                if (this.savedN == 0) {
                    this.screen.drawMessage2("\u203b\u898b\u305f\u76ee\u3084\u540d\u524d\u306f\u3010\u30e1\u30cb\u30e5\u30fc\u3011>\u3010\u30ad\u30e3\u30e9\u30e1\u30a4\u30af\u3011\u306b\u3066\u3001\u3044\u3064\u3067\u3082\u5909\u66f4\u53ef\u80fd\u3067\u3059", rightX, noteY, 0);
                } else {
                    this.screen.drawMessage2("\u203bCharacter appearance can be changed at any time through [Menu] > [Customize Character].", rightX, noteY, 0);
                }
            }
            int centerX = rightX + 374;
            this.screen.setDefaultFont();
            int tabY = rightY + 80;
            String tabLabel = this.buttonLabels[this.savedN][this.customizeTab];
            this.screen.drawMessage2(tabLabel, centerX, tabY, 3);
            // Arrows 17 and 18 sit 64 px either side of the tab label and switch tabs. Arrows 19
            // and 20 sit 100 px either side of the preview and step the style.
            drawIconAt(17, centerX - 64, tabY);
            drawCharacterIcon(18, centerX + 64, tabY);
            int previewY = tabY + 100;
            if (this.customizeTab == 0) {
                drawPaletteIcons(this.hairStyle, this.hairColor, centerX, previewY, 2);
            } else {
                drawPairIcons(this.eyeStyle, this.eyeColor, centerX, previewY, 2);
            }
            drawIconAt(19, centerX - 100, previewY);
            drawCharacterIcon(20, centerX + 100, previewY);
            // The full-body preview always uses character sprite slot 4, whatever selectedMember
            // is.
            this.screen.drawCharacter(4, this.view, this.screen.characterSprites[4], rightX + 162, rightY + 220);
            int swatchX = rightX + 40;
            int swatchLabelY = rightY + 284;
            String colorLabel = this.savedN == 0 ? "\u30ab\u30e9\u30fc\u30bb\u30c3\u30c8" : "Color set";
            this.screen.drawMessage2(colorLabel, swatchX, swatchLabelY, 8);
            int swatchY = swatchLabelY + 14;
            // Four 32×32 swatches are cut from image 71 at source x = k*34 and drawn 70 px apart
            // with touch ids 21–24. onReady maps those ids to color 0–3 of the active tab.
            for (int k = 0; k < 4; k++) {
                int touchId = k + 21;
                int sourceX = k * 34;
                BitmapBuffer swatches = this.screen.getButtonImage(71);
                if (!hasSprite(touchId)) {
                    clearFlag(touchId);
                }
                if (hasIcon(touchId)) {
                    GameScreen.showSpriteFromArray(this.screen.animFrames, touchId, 32, 32, swatchX, swatchY);
                }
                this.screen.animFrames[touchId].applyScale(this.view);
                this.view.drawTextureSimple(swatches, sourceX, 0, 32, 32, swatchX, swatchY, 0);
                this.view.setColorRgb(1.0f, 1.0f, 1.0f);
                swatchX += 70;
            }
            // OK sits flush with the right edge (rightX+580-160) and 20 px above the swatch row,
            // and uses touch 16, which onReady state 9 treats as confirm.
            int okX = rightX + contentWidth - 135 - 25;
            int okY = swatchY - 20;
            if (this.savedN == 0) {
                this.screen.drawWideButton(16, okX, okY, 135, "\u6c7a\u5b9a");
            } else {
                this.screen.drawWideButton(16, okX, okY, 135, "OK");
            }
        }
        this.screen.resetTextStyle();
    }

    private void drawEquipSlot(int primaryTouchId, int secondaryTouchId, EnemyTemplate template, int x, int y) {
        this.screen.drawItemPanel(this.screen.animFrames, primaryTouchId, secondaryTouchId, template, x, y);
    }

    /**
     * Label in the caption font at x, value in the default font valueOffset px to the right and 1
     * px lower; both use alignment flag 8.
     */
    private void drawLabelPair(String label, String value, int x, int y, int valueOffset) {
        this.screen.setCaptionFont();
        this.screen.drawMessage2(label, x, y, 8);
        this.screen.setDefaultFont();
        this.screen.drawMessage2(value, x + valueOffset, y + 1, 8);
    }

    // Steps through the eye styles (wrapping) until an unlocked one is found.
    private int seekValidIndex(int current, int step) {
        // Same search over 9 candidates. If no eye style is unlocked, current comes back
        // unchanged.
        int candidate = current;
        for (int tries = 0; tries < 9; tries++) {
            candidate = MathUtils.wrap(candidate, 9, step);
            if (this.screen.isEyeUnlocked(candidate)) {
                current = candidate;
                break;
            }
        }
        return current;
    }

    /**
     * Draws the Back text over the control sprite's current rectangle. The sprite's scale is
     * applied to the shared painter first and the painter color is reset to white afterwards.
     */
    private void drawBackButton(int index) {
        int width = this.controlButtons[index].getWidth();
        int x = this.controlButtons[index].getX();
        int y = this.controlButtons[index].getY();
        this.controlButtons[index].applyScale(this.screen.painter);
        if (this.savedN == 0) {
            this.screen.drawLabel("\u623b\u308b", 0, x, y, width);
        } else {
            this.screen.drawLabel("Back", 0, x, y, width);
        }
        this.screen.painter.setColorRgb(1.0f, 1.0f, 1.0f);
    }

    /**
     * Draws arrow image 20 centered at (x, y) with a hit box 80 px wider and 40 px taller,
     * centered on the arrow. Example: a 40×30 arrow at (100, 50) gets a box at (40, 15) of 120×70.
     * It differs from drawIconAt only in the flag passed to drawTextureAt.
     */
    private void drawCharacterIcon(int touchId, int x, int y) {
        BitmapBuffer arrow = this.screen.getButtonImage(20);
        if (!hasSprite(touchId)) {
            clearFlag(touchId);
        }
        if (hasIcon(touchId)) {
            int left = x - arrow.width / 2;
            int top = y - arrow.height / 2;
            GameScreen.showSpriteFromArray(this.screen.animFrames, touchId, arrow.width + 80, arrow.height + 40, left - 40, top - 20);
        }
        this.screen.animFrames[touchId].applyScale(this.view);
        this.view.drawTextureAt(arrow, x, y, 67);
        this.view.setColorRgb(1.0f, 1.0f, 1.0f);
    }

    /**
     * The weapon test runs last, so a slot that matches getElementAttr(0) is labeled as weapons
     * even if it is 6 or 7. Any other slot leaves the label empty and nothing is drawn.
     */
    private void drawCategoryLabel(int charIndex, int slot, int x, int y, int width) {
        String label = "";
        if (this.savedN == 0) {
            if (slot == 6) {
                label = "\u9632\u5177";
            }
            if (slot == 7) {
                label = "\u88c5\u98fe";
            }
            if (slot == this.screen.characters[charIndex].getElementAttr(0, this.screen)) {
                label = "\u6b66\u5668";
            }
        } else {
            if (slot == 6) {
                label = "Armor";
            }
            if (slot == 7) {
                label = "Accessories";
            }
            if (slot == this.screen.characters[charIndex].getElementAttr(0, this.screen)) {
                label = "Weapons";
            }
        }
        if (!label.equals("")) {
            int labelY = y + 4;
            BitmapBuffer tab = this.screen.images[151];
            float centerX = width / 2 + x;
            this.view.drawTextureAt(tab, centerX, labelY, 3);
            float textX = width / 2 + x;
            this.view.drawText(label, textX, labelY + 1, 3);
        }
    }

    /**
     * Returns the condition text for one of a bonus's condition slots. It falls back to the dash
     * string when getConditionIndex is negative or the text is null or empty.
     */
    private String labelOrDash(int bonusId, int conditionSlot) {
        String text = "\uff0d\uff0d\uff0d\uff0d\uff0d";
        int conditionIndex = this.screen.getConditionIndex(bonusId, conditionSlot);
        if (conditionIndex >= 0) {
            String condition = this.screen.conditionTexts[conditionIndex];
            if (condition != null && !condition.equals("")) {
                text = condition;
            }
        }
        return text;
    }

    /**
     * Group 0 re-activates the top-menu buttons 0–3. Group 1 re-activates buttons 4–7, sends each
     * back to its home, then shifts the one for the current section 10 px left and enlarges it.
     */
    private void resetButtons(int group) {
        int index;
        if (group == 0) {
            for (index = 0; index <= 3; index++) {
                this.memberButtons[index].activate();
                this.memberButtons[index].bigScale = false;
            }
            return;
        }
        for (index = 4; index <= 7; index++) {
            this.memberButtons[index].activate();
            this.memberButtons[index].bigScale = false;
            this.memberButtons[index].setTarget((int) this.memberButtons[index].getHome(0), (int) this.memberButtons[index].getHome(1));
        }
        // The highlighted button is the one whose handleButtons target leads to this section:
        // state 5 → button 7, state 6 and 10–11 → button 4, state 7 and 12–15 → button 5, states
        // 8–9 → button 6.
        switch (this.currentState) {
            case 5:
                this.memberButtons[7].setTarget(((int) this.memberButtons[7].getHome(0)) - 10, (int) this.memberButtons[7].getHome(1));
                this.memberButtons[7].bigScale = true;
                return;
            case 6:
                this.memberButtons[4].setTarget(((int) this.memberButtons[4].getHome(0)) - 10, (int) this.memberButtons[4].getHome(1));
                this.memberButtons[4].bigScale = true;
                return;
            case 7:
                this.memberButtons[5].setTarget(((int) this.memberButtons[5].getHome(0)) - 10, (int) this.memberButtons[5].getHome(1));
                this.memberButtons[5].bigScale = true;
                return;
            case 8:
            case 9:
                this.memberButtons[6].setTarget(((int) this.memberButtons[6].getHome(0)) - 10, (int) this.memberButtons[6].getHome(1));
                this.memberButtons[6].bigScale = true;
                return;
            case 10:
            case 11:
                this.memberButtons[4].setTarget(((int) this.memberButtons[4].getHome(0)) - 10, (int) this.memberButtons[4].getHome(1));
                this.memberButtons[4].bigScale = true;
                return;
            case 12:
            case 13:
            case 14:
            case 15:
                this.memberButtons[5].setTarget(((int) this.memberButtons[5].getHome(0)) - 10, (int) this.memberButtons[5].getHome(1));
                this.memberButtons[5].bigScale = true;
                return;
            default:
                return;
        }
    }

    private void drawIconAt(int touchId, int x, int y) {
        BitmapBuffer arrow = this.screen.getButtonImage(20);
        if (!hasSprite(touchId)) {
            clearFlag(touchId);
        }
        if (hasIcon(touchId)) {
            int left = x - arrow.width / 2;
            int top = y - arrow.height / 2;
            GameScreen.showSpriteFromArray(this.screen.animFrames, touchId, arrow.width + 80, arrow.height + 40, left - 40, top - 20);
        }
        this.screen.animFrames[touchId].applyScale(this.view);
        this.view.drawTextureAt(arrow, x, y, 3);
        this.view.setColorRgb(1.0f, 1.0f, 1.0f);
    }

    /**
     * Layers part 4, always with id 0, under part 3, whose id comes from eyeIdOf(style, color).
     * Each part is scaled by scale and drawn at x-scale*32, y-scale*32-15 (with scale 2: x-64,
     * y-79). A null part image is skipped.
     */
    private void drawPairIcons(int style, int color, int x, int y, int scale) {
        int[] parts = new int[]{4, 3};
        for (int k = 0; k < parts.length; k++) {
            int partId;
            if (parts[k] != 4) {
                partId = GameScreen.eyeIdOf(style, color);
            } else {
                partId = 0;
            }
            BitmapBuffer part = this.screen.getPartImage(parts[k], partId);
            if (part != null) {
                int width = part.width * scale;
                int height = part.height * scale;
                this.view.drawTexture(part, x - scale * 32, y - scale * 32 - 15, width, height, 0);
            }
        }
    }

    /**
     * Sets returning on the other group's buttons (0 for 0–3, any other value for 4–7) while
     * resetButtons activates the current group.
     */
    private void setButtonsVisible(int group) {
        int index;
        if (group == 0) {
            for (index = 0; index <= 3; index++) {
                this.memberButtons[index].returning = true;
            }
            return;
        }
        for (index = 4; index <= 7; index++) {
            this.memberButtons[index].returning = true;
        }
    }

    /**
     * Layers parts 5, 4, 2 and 1 in that order, using the same offsets as drawPairIcons. Part 4
     * always uses id 0, and the others use hairIdOf(style, color).
     */
    private void drawPaletteIcons(int style, int color, int x, int y, int scale) {
        int[] parts = new int[]{5, 4, 2, 1};
        for (int k = 0; k < parts.length; k++) {
            int partId = 0;
            if (parts[k] != 4) {
                partId = GameScreen.hairIdOf(style, color);
            }
            BitmapBuffer part = this.screen.getPartImage(parts[k], partId);
            if (part != null) {
                int width = part.width * scale;
                int height = part.height * scale;
                this.view.drawTexture(part, x - scale * 32, y - scale * 32 - 15, width, height, 0);
            }
        }
    }

    /**
     * Used as a button's width when centering the sort captions in state 16.
     */
    private int readFlag(int touchId) {
        return GameScreen.sizeAt(this.screen.animFrames, touchId);
    }

    /**
     * Added to the button y, less 10, to place the sort captions in state 16.
     */
    private int readCount(int touchId) {
        return GameScreen.getScaledHeight(this.screen.animFrames, touchId);
    }

    private void clearFlag(int touchId) {
        GameScreen.ensureAndReset(this.screen.animFrames, touchId);
    }

    private void setFlag(int touchId) {
        GameScreen.clearSpriteState(this.screen.animFrames, touchId);
    }

    /**
     * Touch check used for almost every on-screen control. It queries slot touchId of the shared
     * animFrames through canUseItem.
     */
    private boolean isKeyPressed(int touchId) {
        return this.screen.canUseItem(this.screen.animFrames, touchId);
    }

    /**
     * Draws the party-bonus title and Back control, then both bonus lists: releaseListAt draws
     * list slots 5 and 6 rather than releasing them.
     */
    private void drawPartyBonus() {
        String title = this.savedN == 0 ? "\u30d1\u30fc\u30c6\u30a3\u30dc\u30fc\u30ca\u30b9" : "Party Bonus";
        this.screen.drawLabel(title, 4, 335, 36, 290);
        drawBackButton(6);
        releaseListAt(5);
        releaseListAt(6);
    }

    private boolean isPressed(int touchId) {
        return GameScreen.isEmptyArea(this.screen.animFrames, touchId);
    }

    /**
     * Only when fadeAlpha is above 0 does it set a dark color with that alpha and call beginDraw.
     * The color ends as opaque black on both paths, so drawing that follows is unaffected.
     */
    private void drawBackdrop() {
        if (this.fadeAlpha > 0) {
            this.view.setColor(0, 0, 10, this.fadeAlpha);
            this.view.beginDraw();
            this.view.setColor(0, 0, 0, 255);
        }
        this.view.setColor(0, 0, 0, 255);
    }

    private boolean hasIcon(int touchId) {
        return GameScreen.isIdle(this.screen.animFrames, touchId);
    }

    /**
     * Returns true when any section button fired, so callers skip their own input. If several fire
     * in one frame, the highest index's state wins because each overwrites nextState. It also
     * draws the touch highlight, so it is called from the input pass.
     */
    private boolean handleButtons() {
        boolean handled = false;
        for (int index = 0; index < 8; index++) {
            if (this.memberButtons[index].hitTest(this.input)) {
                switch (index) {
                    case 0:
                        this.nextState = 1;
                        break;
                    case 1:
                        this.nextState = 2;
                        this.screen.preparePartyBonuses();
                        break;
                    // resetToMenu already sets nextState to 3 and drops the mission lists; setting
                    // 3 again here keeps this case independent of it.
                    case 2:
                        resetToMenu();
                        this.nextState = 3;
                        break;
                    case 3:
                        this.nextState = 4;
                        break;
                    case 4:
                        this.nextState = 6;
                        this.layoutFlag = 0;
                        break;
                    case 5:
                        this.nextState = 7;
                        break;
                    case 6:
                        this.nextState = 8;
                        break;
                    case 7:
                        this.nextState = 5;
                        break;
                    default:
                        break;
                }
                this.screen.playSe(1);
                handled = true;
            }
            if (this.memberButtons[index].touched) {
                this.screen.drawHighlight(this.memberButtons[index].getX(), this.memberButtons[index].getY(), this.memberButtons[index].getWidth(), this.memberButtons[index].getHeight());
            }
        }
        return handled;
    }

    private boolean hasSprite(int touchId) {
        return GameScreen.isValid(this.screen.animFrames, touchId);
    }

    /**
     * Image 77 bound to touch 10. onReady states 14 and 16 treat touch 10 as the switch between
     * the class list and the sort settings.
     */
    private void drawMissionHeader() {
        drawSprite(10, 77, 35, 400);
    }

    private void clearSprite(int touchId) {
        GameScreen.setFlagD(this.screen.animFrames, touchId);
    }

    /**
     * Releases any list already in the slot, then builds a new one from the numbered list
     * definition. Slot 3, the filter list, starts disabled and is only enabled when sort key 4 is
     * chosen. An index outside 0–8 returns null and leaves the slot empty.
     */
    private SelectableListMenu createListView(int index) {
        releaseListView(index);
        SelectableListMenu list = null;
        switch (index) {
            case 0:
                list = this.screen.createList(57);
                this.menus[index] = list;
                break;
            case 1:
                list = this.screen.createList(58);
                this.menus[index] = list;
                break;
            case 2:
                list = this.screen.createList(48);
                this.menus[index] = list;
                break;
            case 3:
                list = this.screen.createList(49);
                list.disable();
                this.menus[index] = list;
                break;
            case 4:
                list = this.screen.createList(59);
                this.menus[index] = list;
                break;
            case 5:
                list = this.screen.createList(60);
                this.menus[index] = list;
                break;
            case 6:
                list = this.screen.createList(61);
                this.menus[index] = list;
                break;
            case 7:
                list = this.screen.createList(62);
                this.menus[index] = list;
                break;
            case 8:
                list = this.screen.createList(63);
                this.menus[index] = list;
                break;
            default:
                break;
        }
        return list;
    }

    /**
     * Touch 35 is drawn only when extras are not hidden and the host service is ready. onReady
     * state 3 opens the extra screen when touch 35 fires.
     */
    private void drawMission() {
        String title = this.savedN == 0 ? "\u30df\u30c3\u30b7\u30e7\u30f3" : "Mission";
        this.screen.drawLabel(title, 4, 350, 36, 260);
        drawBackButton(6);
        if (!this.screen.hideExtras && this.screen.host.service.isReady()) {
            drawSprite(35, 3, 50, 30);
        }
        releaseListAt(7);
        releaseListAt(8);
    }

    /**
     * Reloads the mission data and drops both mission lists, so the next getListView rebuilds them
     * from fresh data. It runs on entering missions and after a reward dialog closes.
     */
    private void resetToMenu() {
        this.screen.prepareMissions();
        releaseListView(7);
        releaseListView(8);
        this.nextState = 3;
    }

    private boolean hasListView(int index) {
        return GameScreen.isListAlive(this.menus, index);
    }

    /**
     * Returns the live list or builds it on first use. Input and drawing both go through here, so
     * whichever runs first in a frame creates the list.
     */
    private SelectableListMenu getListView(int index) {
        return hasListView(index) ? this.menus[index] : createListView(index);
    }

    /**
     * Splits the stored ids into style and color, four colors per style. Example: hair id 7 →
     * style 1, color 2; an id of 0 or less is treated as 1 → style 0, color 0. Eye ids follow the
     * same rule, read from baseMagic. It also resets the tab to hair.
     */
    private void loadLevelStats() {
        int eye = 1;
        this.customizeTab = 0;
        int hair = this.screen.characters[this.selectedMember].baseHp;
        if (hair <= 0) {
            hair = 1;
        }
        this.hairStyle = (hair - 1) / 4;
        hair--;
        this.hairColor = hair % 4;
        int eyeId = this.screen.characters[this.selectedMember].baseMagic;
        if (eyeId > 0) {
            eye = eyeId;
        }
        this.eyeStyle = (eye - 1) / 4;
        this.eyeColor = (eye - 1) % 4;
    }

    /**
     * Pushes the working eye and hair choices onto the template behind the member's class and
     * refreshes the models, so the preview changes at once. saveGame is not called here.
     */
    private void applyLevel() {
        int templateId = this.screen.enemies[this.screen.characters[this.selectedMember].raceId].charIndex;
        this.screen.setEyes(templateId, this.eyeStyle, this.eyeColor);
        this.screen.setHair(templateId, this.hairStyle, this.hairColor);
        this.screen.refreshModels();
    }

    /**
     * Disables and clears the list, then nulls its slot, so hasListView reports false and the next
     * getListView builds a new one.
     */
    private void releaseListView(int index) {
        if (hasListView(index)) {
            this.menus[index].disable();
            this.menus[index].clearData();
            this.menus[index] = null;
        }
    }

    /**
     * Rebuilds the class list in slot 1 so a new sort or filter takes effect.
     */
    private void reloadListViews() {
        releaseListView(1);
        createListView(1);
    }

    /**
     * Draws the list in menus[index] through GameScreen.drawList.
     */
    private void releaseListAt(int index) {
        GameScreen.drawList(this.menus, index);
    }

    /**
     * For each category 0–7, counts visible missions in array order up to and including the first
     * one not done. Example: a category holding done, not done, done (in that order) adds 2. The
     * result is used as the capacity passed to initialize.
     */
    private int countAvailable() {
        int count = 0;
        for (int group = 0; group < 8; group++) {
            for (int index = 0; index < this.screen.missions.length; index++) {
                if (this.screen.isMissionVisible(index) && group == this.screen.missions[index].category) {
                    if (!this.screen.isMissionDone(index)) {
                        count++;
                        break;
                    }
                    count++;
                }
            }
        }
        return count;
    }

    /**
     * Fills the equipment picker: one text row per candidate from getEquipCandidates for the
     * selected member and slot, with the item id in column 0. Rows are 630×80 with 6 px gaps from
     * (290, 90), five per page. An empty candidate array gives an empty list, which states 10 and
     * 11 report with a notice.
     */
    public final void populateItems(SelectableListMenu list) {
        this.slotIndices = this.screen.getEquipCandidates(this.selectedMember, this.selectedSlot);
        int[] candidates = this.slotIndices;
        int length = candidates.length;
        list.initialize(length, 1);
        list.setGrid(5, 1);
        list.setMenuType(46);
        list.setOrigin(290, 90);
        list.setCellSize(630, 80);
        list.setGap(0, 6);
        list.flingLimit = 80;
        list.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        for (int k = 0; k < length; k++) {
            int itemId = candidates[k];
            list.setValue(list.addItem(""), 0, itemId);
        }
        list.setSelectedIndex(0);
    }

    /**
     * Draws one mission row. Finished missions are drawn at 40% brightness, and the color is saved
     * and restored under the same isMissionDone test. A clear icon marks missions that can be
     * claimed.
     */
    public final void drawItemRow(SelectableListMenu list, int x, int y, int width, int height, int row) {
        int centerY = y + height / 2;
        int missionId = list.getValue(row, 0);
        Armor mission = this.screen.missions[missionId];
        if (this.screen.isMissionDone(missionId)) {
            this.view.saveColor();
            this.view.scaleBrightness(0.4f);
        }
        this.screen.drawGauge(3, x, y, width);
        int iconX = x + 15;
        if (this.screen.isMissionClearable(missionId)) {
            BitmapBuffer clearIcon = this.screen.images[128];
            this.view.drawTextureAt(clearIcon, iconX, centerY, 2);
        }
        int textX = x + 90;
        String title = formatLabel(mission.title, mission.category, mission.target);
        this.screen.resetTextStyle();
        this.view.drawText(title, textX, centerY, 2);
        // Reward column at three quarters of the row width, less 50. Example: width 890 → x+617.
        int rewardX = width / 2 + x + width / 4 - 50;
        switch (mission.rewardType) {
            case 0:
                this.screen.drawHiddenReward(rewardX, centerY);
                break;
            case 1:
                this.screen.drawRewardValue(1, mission.rewardValue, rewardX, centerY, 5);
                break;
            case 2:
                this.screen.drawHiddenReward(rewardX, centerY);
                break;
            case 3:
                this.screen.drawHiddenReward(rewardX, centerY);
                break;
            default:
                break;
        }
        if (this.screen.isMissionDone(missionId)) {
            this.view.restoreColor();
        }
    }

    /**
     * Resets every sprite's animation on each start. The layout, list storage and menu state are
     * built only when initial is true. screenMode and layoutFlag return to 0 on every start.
     */
    @Override
    public final void onStart(boolean initial) {
        for (int k = 0; k < this.memberButtons.length; k++) {
            this.memberButtons[k].reset();
        }
        for (int k = 0; k < this.controlButtons.length; k++) {
            this.controlButtons[k].reset();
        }
        for (int k = 0; k < this.panels.length; k++) {
            this.panels[k].reset();
        }
        if (initial) {
            // Buttons 0–3 form a column ending 5 px left of computeX(4), at y 40, 164, 288 and
            // 412. Each starts 10 px right of its target and slides in.
            int anchorX = this.screen.computeX(4) - 5;
            int buttonY = 40;
            for (int k = 0; k <= 3; k++) {
                BitmapBuffer icon = this.screen.images[this.iconIds[k]];
                if (k == 0) {
                    icon = this.screen.images[this.iconIds[1]];
                }
                // Button 0 takes its size from iconIds[1]'s image, so it matches button 1's box.
                this.memberButtons[k].set(false, icon.width * 1, icon.height * 1, anchorX - icon.width + 10, buttonY, 1.0f);
                this.memberButtons[k].setTargetAlpha(1.0f);
                this.memberButtons[k].setTarget(anchorX - icon.width, buttonY);
                buttonY += 124;
            }
            int rightEdge = this.screen.computeX(4);
            // Buttons 4–7 stack upward from y 416 in steps of 120 (416, 296, 176, 56), centered on
            // a column (136 - computeX(0))/2 left of computeX(4).
            int columnX = rightEdge - (136 - this.screen.computeX(0)) / 2;
            int columnY = 416;
            for (int k = 4; k <= 7; k++) {
                BitmapBuffer icon = this.screen.images[this.iconIds[k]];
                this.memberButtons[k].set(false, icon.width * 1, icon.height * 1, columnX - icon.width / 2 + 10, columnY, 1.0f);
                this.memberButtons[k].setTargetAlpha(1.0f);
                this.memberButtons[k].setTarget(columnX - icon.width / 2, columnY);
                columnY -= 120;
            }
            for (int k = 0; k < 8; k++) {
                this.memberButtons[k].useLargeBox = true;
                this.memberButtons[k].state = 1;
            }
            // Each panel starts 10 px right and slides to (0, 0). panels[0] is 380×264, the size
            // of one member card; the others are 550×366.
            this.panels[0].set(false, 380, 264, 10, 0, 1.0f);
            this.panels[0].setTarget(0, 0);
            this.panels[1].set(false, 550, 366, 10, 0, 1.0f);
            this.panels[1].setTarget(0, 0);
            this.panels[2].set(false, 550, 366, 10, 0, 1.0f);
            this.panels[2].setTarget(0, 0);
            this.panels[3].set(false, 550, 366, 10, 0, 1.0f);
            this.panels[3].setTarget(0, 0);
            this.panels[4].set(false, 550, 366, 10, 0, 1.0f);
            this.panels[4].setTarget(0, 0);
            for (int k = 0; k < this.panels.length; k++) {
                this.panels[k].useLargeBox = true;
                this.panels[k].state = 1;
                this.panels[k].setTargetAlpha(1.0f);
            }
            // Control 4 is the detail screens' Back at (688, 54), control 6 the top screens' Back
            // at (772, 11), and control 7 the 10×10 picker hit box that onReady resizes and moves.
            this.controlButtons[0].set(true, 380, 264, 20, 30);
            this.controlButtons[4].set(true, 136, 52, 688, 54);
            this.controlButtons[6].set(true, 136, 52, 772, 11);
            this.controlButtons[3].set(true, 136, 52, 670, 402);
            this.controlButtons[7].set(true, 10, 10, 0, 0);
            for (int k = 0; k < this.controlButtons.length; k++) {
                this.controlButtons[k].useLargeBox = true;
                this.controlButtons[k].state = 1;
                this.controlButtons[k].setTargetAlpha(1.0f);
            }
            GameScreen.updateSlot(this.screen.animFrames, this.screen.animFrames.length);
            // Nine list slots, matching the index range of createListView.
            this.menus = new SelectableListMenu[9];
            this.screen.refreshParty();
            this.screen.refreshModels();
            this.members = this.screen.enemies;
            this.fadeAlpha = 0;
            this.selectedMember = 0;
            this.tooltipIndex = -1;
            setState(0);
            this.screen.prepareMissions();
        }
        this.screenMode = 0;
        this.layoutFlag = 0;
    }

    /**
     * Builds the class grid in 80×80 cells with 30 px gaps, horizontally centered: originX =
     * (designWidth-630)/2, so 960 → 165. Column 0 holds the class id, and columns 1 and 2 are
     * initialized to 0 and -1.
     */
    public final void populateSortList(SelectableListMenu list) {
        int originX = (this.view.designWidth - 630) / 2;
        int[] sorted = this.screen.sortClasses(this.screen.enemies, this.filterRank, this.filterKind, this.sortDescending);
        int length = sorted.length;
        list.initialize(length, 3);
        list.setGrid(3, 6);
        list.setMenuType(47);
        list.setOrigin(originX, 160);
        list.setCellSize(80, 80);
        list.setGap(30, 30);
        list.flingLimit = 80;
        list.setLayoutMode(PagedGrid.LAYOUT_INDICATOR_LIST);
        for (int k = 0; k < length; k++) {
            int classId = sorted[k];
            int row = list.addItem((String) null);
            list.setValue(row, 0, classId);
            list.setValue(row, 1, 0);
            list.setValue(row, 2, -1);
        }
        list.setSelectedIndex(0);
    }

    /**
     * Lists every owned special by index in 750-wide rows, centered, then preselects the active
     * special.
     */
    public final void populateOwnedList(SelectableListMenu list) {
        int count = this.screen.countOwnedSpecials();
        int originX = (this.view.designWidth - 750) / 2;
        list.initialize(count, 1);
        list.setGrid(5, 1);
        list.setMenuType(56);
        list.setOrigin(originX, 90);
        list.setCellSize(750, 80);
        list.setGap(0, 6);
        list.flingLimit = 80;
        list.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        for (int k = 0; k < this.screen.skills.length; k++) {
            if (this.screen.isSpecialOwned(k)) {
                list.setValue(list.addItem(""), 0, k);
            }
        }
        GameScreen.selectById(list, this.screen.getActiveSpecial());
    }

    /**
     * Orders bonuses in three passes: active first, then seen and unlocked, then seen but locked.
     * Bonuses not yet seen are left out. populateItemActionList repeats the same passes so its
     * rows line up with these.
     */
    public final void populateItemList(SelectableListMenu list) {
        int count = this.screen.countPartyBonuses();
        int originX = (this.view.designWidth - 890) / 2;
        list.initialize(count, 1);
        list.setGrid(5, 1);
        list.setMenuType(57);
        list.setOrigin(originX, 90);
        list.setCellSize(890, 80);
        list.setGap(0, 6);
        list.flingLimit = 80;
        list.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        for (int k = 0; k < this.screen.partyBonuses.length; k++) {
            if (this.screen.isPartyBonusActive(k)) {
                list.setValue(list.addItem(""), 0, k);
            }
        }
        for (int k = 0; k < this.screen.partyBonuses.length; k++) {
            if (!this.screen.isPartyBonusActive(k) && this.screen.isPartyBonusSeen(k) && this.screen.isPartyBonusUnlocked(k)) {
                list.setValue(list.addItem(""), 0, k);
            }
        }
        for (int k = 0; k < this.screen.partyBonuses.length; k++) {
            if (!this.screen.isPartyBonusActive(k) && this.screen.isPartyBonusSeen(k) && !this.screen.isPartyBonusUnlocked(k)) {
                list.setValue(list.addItem(""), 0, k);
            }
        }
        list.setSelectedIndex(0);
    }

    /**
     * Returns -2 on every call.
     */
    @Override
    public final int onExit() {
        return -2;
    }

    /**
     * The action column sits at the right end of the 890-wide bonus list, inset 25 px: with
     * designWidth 960 that is 35+720 = 755. Active rows are labeled as active and all others as
     * details, in the same three-pass order as populateItemList.
     */
    public final void populateItemActionList(SelectableListMenu list) {
        int count = this.screen.countPartyBonuses();
        int originX = (this.view.designWidth - 890) / 2 + 890 - 145 - 25;
        list.initialize(count, 1);
        list.setGrid(5, 1);
        list.setMenuType(58);
        list.setOrigin(originX, 100);
        list.setCellSize(145, 80);
        list.setGap(0, 6);
        list.flingLimit = 80;
        list.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        list.hideScrollBar();
        String activeLabel = this.savedN == 0 ? "\u767a\u52d5\u4e2d" : "Activated";
        for (int k = 0; k < this.screen.partyBonuses.length; k++) {
            if (this.screen.isPartyBonusActive(k)) {
                list.setValue(list.addItem(activeLabel), 0, k);
            }
        }
        String detailLabel;
        if (this.savedN == 0) {
            detailLabel = "\u8a73\u7d30";
        } else {
            detailLabel = "Details";
        }
        for (int k = 0; k < this.screen.partyBonuses.length; k++) {
            if (!this.screen.isPartyBonusActive(k) && this.screen.isPartyBonusSeen(k) && this.screen.isPartyBonusUnlocked(k)) {
                list.setValue(list.addItem(detailLabel), 0, k);
            }
        }
        for (int k = 0; k < this.screen.partyBonuses.length; k++) {
            if (!this.screen.isPartyBonusActive(k) && this.screen.isPartyBonusSeen(k) && !this.screen.isPartyBonusUnlocked(k)) {
                list.setValue(list.addItem(detailLabel), 0, k);
            }
        }
        list.setSelectedIndex(0);
    }

    /**
     * Releases all nine lists and clears input frames. The settings dialog is disposed only when
     * leaving from state 4, which is where it is open. Models are released and the sprite slots
     * refreshed last.
     */
    @Override
    public final void onCleanup() {
        GameScreen.releaseAll(this.menus, 9);
        this.menus = null;
        this.input.clearFrames(13);
        if (this.currentState == 4 && this.screen.dialogs[0] != null) {
            this.screen.dialogs[0].clearData();
            this.screen.dialogs[0] = null;
        }
        this.screen.releaseModels();
        GameScreen.updateSlot(this.screen.animFrames, this.screen.animFrames.length);
    }

    /**
     * Lists, for each category 0–7, only the first visible mission not yet done, then every
     * visible mission already done, in array order.
     */
    public final void populateSkillList(SelectableListMenu list) {
        int count = countAvailable();
        int originX = (this.view.designWidth - 890) / 2;
        list.initialize(count, 1);
        list.setGrid(5, 1);
        list.setMenuType(59);
        list.setOrigin(originX, 90);
        list.setCellSize(890, 80);
        list.setGap(0, 6);
        list.flingLimit = 80;
        list.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        for (int group = 0; group < 8; group++) {
            for (int index = 0; index < this.screen.missions.length; index++) {
                if (this.screen.isMissionVisible(index) && group == this.screen.missions[index].category && !this.screen.isMissionDone(index)) {
                    list.setValue(list.addItem(""), 0, index);
                    break;
                }
            }
        }
        for (int index = 0; index < this.screen.missions.length; index++) {
            if (this.screen.isMissionVisible(index) && this.screen.isMissionDone(index)) {
                list.setValue(list.addItem(""), 0, index);
            }
        }
        list.setSelectedIndex(0);
    }

    /**
     * Input pass. It first decides whether the back key closes the current screen. Then it
     * activates the panels for this state and runs the state's handler. Last, it handles the
     * member picker in states 5–16.
     */
    @Override
    public final void onReady() {
        // The back key is ignored while any popup is open and on the top menu, which has no parent
        // screen.
        if (this.screen.popups.count() > 0 || this.currentState == 0 || !this.screen.isBackPressed()) {
            this.exitRequested = 0;
        } else {
            this.exitRequested = 1;
            this.screen.playSe(1);
        }
        // Panels are activated per state group and every panel left inactive is hidden. Only one
        // group shows at a time: panels[0] for states 0–4 and panels[1]–[4] for 5–15.
        for (int k = 0; k < this.panels.length; k++) {
            this.panels[k].active = false;
        }
        switch (this.currentState) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
                this.panels[0].activate();
                break;
            case 5:
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
                this.panels[1].activate();
                this.panels[2].activate();
                this.panels[3].activate();
                this.panels[4].activate();
                break;
            default:
                break;
        }
        for (int k = 0; k < this.panels.length; k++) {
            if (!this.panels[k].active) {
                this.panels[k].hide();
            }
        }
        switch (this.currentState) {
            // Top menu. A card tap opens status (state 5) for that member; a touch without a tap
            // only moves the selection.
            case 0:
                resetButtons(0);
                setButtonsVisible(1);
                if (!handleButtons() && this.exitRequested != 1) {
                    // panels[0] is reused as a hit box for each card: it is moved to
                    // (index/2*380+20, index%2*264+30), tested, and moved back to its saved place
                    // afterwards. Hidden members are skipped.
                    int savedX = this.panels[0].getX();
                    int savedY = this.panels[0].getY();
                    for (int index = 0; index < 4; index++) {
                        this.panels[0].setHomePosition(index / 2 * 380 + 20, index % 2 * 264 + 30);
                        if (this.screen.characters[index].visible) {
                            if (this.panels[0].hitTest(this.input)) {
                                this.screen.playSe(1);
                                this.nextState = 5;
                                this.selectedMember = index;
                                break;
                            }
                            if (this.panels[0].touched) {
                                this.selectedMember = index;
                                break;
                            }
                        }
                    }
                    this.panels[0].setHomePosition(savedX, savedY);
                }
                break;
            case 1:
                // Special-attack list. A picked row becomes the active special, and the screen
                // returns to the top menu and saves. The exit branch below is skipped for that
                // pick.
                if (this.controlButtons[6].hitTest(this.input)) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (this.exitRequested != 1) {
                    SelectableListMenu list = getListView(4);
                    list.updateScroll(this.input);
                    if (list.findTouchedItem(this.input) >= 0) {
                        int specialId = list.getSelectedValue();
                        this.screen.setActiveSpecial(specialId);
                        this.nextState = 0;
                        this.screen.saveGame();
                        break;
                    }
                    if (this.screen.isListBackPressed(list)) {
                        this.exitRequested = 1;
                    }
                }
                if (this.exitRequested == 1) {
                    releaseListView(4);
                    setState(0);
                }
                break;
            // The action column (slot 6) mirrors the bonus list's scroll and selection every
            // frame, so a tap in either column refers to the same bonus.
            case 2:
                if (this.controlButtons[6].hitTest(this.input)) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (this.exitRequested != 1) {
                    SelectableListMenu bonusList = getListView(5);
                    SelectableListMenu buttonList = getListView(6);
                    bonusList.updateScroll(this.input);
                    buttonList.updateScroll(this.input);
                    bonusList.copyStateTo(buttonList);
                    bonusList.copySelectionTo(buttonList);
                    bonusList.findTouchedItem(this.input);
                    // Only an unlocked bonus opens its detail (state 17). A tap on a locked row is
                    // still consumed for this frame.
                    if (buttonList.findTouchedItem(this.input) >= 0) {
                        int bonusId = buttonList.getSelectedValue();
                        if (this.screen.isPartyBonusUnlocked(bonusId)) {
                            this.nextState = 17;
                        }
                        break;
                    }
                    if (this.screen.isListBackPressed(bonusList)) {
                        this.exitRequested = 1;
                    }
                }
                if (this.exitRequested == 1) {
                    releaseListView(5);
                    releaseListView(6);
                    setState(0);
                }
                break;
            case 3:
                if (this.controlButtons[6].hitTest(this.input)) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (this.exitRequested != 1) {
                    SelectableListMenu missionList = getListView(7);
                    SelectableListMenu buttonList = getListView(8);
                    missionList.updateScroll(this.input);
                    buttonList.updateScroll(this.input);
                    missionList.copyStateTo(buttonList);
                    missionList.copySelectionTo(buttonList);
                    missionList.findTouchedItem(this.input);
                    if (buttonList.findTouchedItem(this.input) >= 0) {
                        int missionId = buttonList.getSelectedValue();
                        this.selectedMission = missionId;
                        // A claimable mission is completed at once and shows the reward dialog
                        // (state 21); any other opens its requirements (state 19).
                        if (this.screen.isMissionClearable(missionId)) {
                            this.screen.completeMission(missionId);
                            this.screen.playSe(4);
                            this.nextState = 21;
                        } else {
                            this.nextState = 19;
                        }
                    }
                    if (this.screen.isListBackPressed(missionList)) {
                        this.exitRequested = 1;
                    }
                }
                if (this.exitRequested == 1) {
                    this.screen.closeMissions();
                    setState(0);
                    break;
                }
                // Touch 35 is the optional control drawn by drawMission.
                if (isKeyPressed(35)) {
                    this.screen.openExtra();
                }
                break;
            // updateSettings returns 1 when the settings screen asks to close. The Back control
            // and the back key also close it and dispose the dialog.
            case 4: {
                int settingsResult = this.screen.updateSettings();
                if (this.controlButtons[6].hitTest(this.input)) {
                    this.screen.playSe(1);
                    settingsResult = 1;
                }
                if ((this.exitRequested == 1 ? 1 : settingsResult) == 1) {
                    this.screen.closeSettings();
                    if (this.screen.dialogs[0] != null) {
                        this.screen.dialogs[0].clearData();
                        this.screen.dialogs[0] = null;
                    }
                    setState(0);
                }
                break;
            }
            // Status screen. The member buttons take priority. Tapping the left area opens the
            // class panel (state 7) and tapping the right area opens equipment (state 6). Holding
            // the chart entries 31 or 32 shows a skill preview.
            case 5:
                resetButtons(1);
                setButtonsVisible(0);
                if (!handleButtons()) {
                    if (this.input.isTappedIn(42, 240, 182, 206)) {
                        this.screen.playSe(1);
                        this.nextState = 7;
                        break;
                    }
                    if (this.input.isTappedIn(498, 132, 300, 160)) {
                        this.screen.playSe(1);
                        this.nextState = 6;
                        break;
                    }
                    // Results discarded; the calls come before isPressed in the same way as in
                    // states 12 and 15.
                    isKeyPressed(31);
                    isKeyPressed(32);
                    if (isPressed(31)) {
                        this.tooltipIndex = this.screen.enemies2[this.screen.characters[this.selectedMember].getRaceLevel(this.screen)].resist;
                    } else if (isPressed(32)) {
                        this.tooltipIndex = this.screen.enemies2[this.screen.characters[this.selectedMember].getRaceLevel(this.screen)].skillId;
                    } else {
                        this.tooltipIndex = -1;
                    }
                    if (this.controlButtons[4].hitTest(this.input)) {
                        this.screen.playSe(1);
                        this.exitRequested = 1;
                    }
                    // Leaving status saves the game and returns to the top menu.
                    if (this.exitRequested == 1) {
                        setState(0);
                        this.screen.saveGame();
                    }
                }
                break;
            case 6:
                resetButtons(1);
                if (!handleButtons()) {
                    if (this.controlButtons[4].hitTest(this.input)) {
                        this.screen.playSe(1);
                        this.exitRequested = 1;
                    }
                    if (this.exitRequested == 1) {
                        setState(5);
                        break;
                    }
                    // Touch ids 0–7 are the eight slot panels drawn by drawMemberPanel mode 2;
                    // each opens the picker (state 10) for that slot.
                    if (isKeyPressed(0)) {
                        this.screen.playSe(1);
                        this.selectedSlot = 0;
                        this.nextState = 10;
                        break;
                    }
                    if (isKeyPressed(1)) {
                        this.screen.playSe(1);
                        this.selectedSlot = 1;
                        this.nextState = 10;
                        break;
                    }
                    if (isKeyPressed(2)) {
                        this.screen.playSe(1);
                        this.selectedSlot = 2;
                        this.nextState = 10;
                        break;
                    }
                    if (isKeyPressed(3)) {
                        this.screen.playSe(1);
                        this.selectedSlot = 3;
                        this.nextState = 10;
                        break;
                    }
                    if (isKeyPressed(4)) {
                        this.screen.playSe(1);
                        this.selectedSlot = 4;
                        this.nextState = 10;
                        break;
                    }
                    if (isKeyPressed(5)) {
                        this.screen.playSe(1);
                        this.selectedSlot = 5;
                        this.nextState = 10;
                        break;
                    }
                    if (isKeyPressed(6)) {
                        this.screen.playSe(1);
                        this.selectedSlot = 6;
                        this.nextState = 10;
                        break;
                    }
                    if (isKeyPressed(7)) {
                        this.screen.playSe(1);
                        this.selectedSlot = 7;
                        this.nextState = 10;
                        break;
                    }
                    // Tapping the left area in equipment mode toggles between the stat list and
                    // the portrait.
                    if (this.input.isTappedIn(42, 240, 182, 206)) {
                        this.screen.playSe(1);
                        if (this.layoutFlag == 0) {
                            this.layoutFlag = 1;
                            break;
                        }
                        this.layoutFlag = 0;
                    }
                }
                break;
            // One-time entry into the class panel. It switches to state 12, resets the sprite slot
            // for the member's class, and falls through into the shared handling.
            case 7: {
                setState(12);
                int classIndex = this.screen.characters[this.selectedMember].raceId;
                this.screen.resetSlot(this.screen.enemies[classIndex].charIndex);
            }
            // Shared by the member's own class (12) and a long-pressed class from the list (15).
            // Back from 12 returns to status and back from 15 returns to the list.
            case 12:
            case 15:
                resetButtons(1);
                if (!handleButtons()) {
                    if (this.controlButtons[4].hitTest(this.input)) {
                        this.screen.playSe(1);
                        this.exitRequested = 1;
                    }
                    if (this.exitRequested == 1) {
                        if (this.currentState == 12) {
                            this.nextState = 5;
                        } else {
                            this.nextState = 14;
                        }
                    } else {
                        // In state 15 the shown class is the list's selection, not the member's
                        // class.
                        int classIndex = this.screen.characters[this.selectedMember].raceId;
                        if (this.currentState != 12) {
                            SelectableListMenu list = getListView(1);
                            if (list == null) {
                                classIndex = -1;
                            } else {
                                classIndex = list.getSelectedValue();
                            }
                        }
                        // Touch 33 toggles the favorite flag on the shown class entry.
                        if (isKeyPressed(33)) {
                            this.screen.playSe(1);
                            this.screen.enemies[classIndex].dead = !this.screen.enemies[classIndex].dead;
                        } else {
                            isKeyPressed(29);
                            isKeyPressed(30);
                            if (isPressed(29)) {
                                this.tooltipIndex = this.screen.enemies[classIndex].getEquippedId(this.screen, 0);
                            } else if (isPressed(30)) {
                                this.tooltipIndex = this.screen.enemies[classIndex].getEquippedId(this.screen, 1);
                            } else {
                                this.tooltipIndex = -1;
                            }
                            // Only state 12 offers the class-change control, which opens the class
                            // list (state 13).
                            if (this.currentState == 12 && isKeyPressed(34)) {
                                this.screen.playSe(1);
                                this.nextState = 13;
                            }
                        }
                    }
                }
                break;
            // One-time setup for the appearance screen. It loads the member's model, splits the
            // stored ids into working values, starts the play-time clock, and falls through.
            case 8: {
                this.screen.loadCharacterModel(this.selectedMember);
                this.screen.refreshModels();
                loadLevelStats();
                setState(9);
                this.lastTime = this.screen.nowMillis;
                this.pendingTime = 0L;
                this.accumulatedMs = 0L;
                this.secondsShown = 0;
                // Each interaction below restores pendingTime to this 5000 ms of credit.
                this.timeLimitMs = 5000L;
            }
            case 9: {
                // Play time only accrues while the player keeps interacting (pendingTime is topped up on input).
                long elapsed = this.screen.nowMillis - this.lastTime;
                // A negative elapsed time credits nothing, but lastTime is still reset below.
                // Example: with 5000 ms pending, a 16 ms frame adds 16 and leaves 4984. With 10
                // pending, it adds 10 and leaves 0.
                if (elapsed >= 0L) {
                    if (this.pendingTime - elapsed >= 0L) {
                        this.accumulatedMs += elapsed;
                        this.pendingTime -= elapsed;
                    } else {
                        this.accumulatedMs += this.pendingTime;
                        this.pendingTime = 0L;
                    }
                    // At most one second is passed to playTimer per frame, so secondsShown catches
                    // up one step at a time if a frame crosses several seconds.
                    if (this.accumulatedMs / 1000L > this.secondsShown) {
                        this.screen.playTimer.addSecond();
                        this.secondsShown++;
                    }
                }
                this.lastTime = this.screen.nowMillis;
                // A non-empty name returned from name input is applied to the member, and then the
                // host field is cleared so it is applied only once.
                if (this.screen.host.enteredName != null && !this.screen.host.enteredName.equals("")) {
                    this.screen.characters[this.selectedMember].playerName = this.screen.host.enteredName;
                    this.screen.host.enteredName = null;
                }
                // 0 = stay, 1 = back, 2 = confirmed
                int result;
                // The labeled block leaves with a result as soon as one control fires, so at most
                // one action is taken per frame.
                decide: {
                    if (this.screenMode == 0) {
                        resetButtons(1);
                        if (handleButtons()) {
                            result = 0;
                            break decide;
                        }
                    }
                    // The Back control and the back key count only in normal mode or for members 1
                    // and 3 in the walk-through; members 0 and 2 there can only confirm.
                    if (this.screenMode == 0 || this.screenMode != 0 && (this.selectedMember == 1 || this.selectedMember == 3)) {
                        if (this.controlButtons[4].hitTest(this.input)) {
                            this.screen.playSe(1);
                            result = 1;
                            break decide;
                        }
                        if (this.exitRequested == 1) {
                            result = 1;
                            break decide;
                        }
                    }
                    // Opens name input with the current name; the second argument is 8 for the
                    // first language set and 12 for English.
                    if (isKeyPressed(15)) {
                        this.screen.playSe(1);
                        if (this.savedN == 0) {
                            this.screen.openNameInput(this.screen.characters[this.selectedMember].playerName, 8);
                        } else {
                            this.screen.openNameInput(this.screen.characters[this.selectedMember].playerName, 12);
                        }
                        result = 0;
                    } else if (isKeyPressed(16)) {
                        this.screen.playSe(1);
                        this.screen.applyCustomize(this.selectedMember);
                        CharacterData characterData = this.screen.characters[this.selectedMember];
                        characterData.baseHp = GameScreen.hairIdOf(this.hairStyle, this.hairColor);
                        characterData = this.screen.characters[this.selectedMember];
                        characterData.baseMp = GameScreen.hairIdOf(this.hairStyle, this.hairColor);
                        characterData = this.screen.characters[this.selectedMember];
                        characterData.baseAttack = GameScreen.hairIdOf(this.hairStyle, this.hairColor);
                        characterData = this.screen.characters[this.selectedMember];
                        characterData.baseMagic = GameScreen.eyeIdOf(this.eyeStyle, this.eyeColor);
                        this.screen.refreshModels();
                        this.screen.saveGame();
                        result = 2;
                    } else {
                        // Every change below restores the play-time credit.
                        if (isKeyPressed(17)) {
                            this.screen.playSe(0);
                            this.customizeTab = MathUtils.wrap(this.customizeTab, 1, -1);
                            this.pendingTime = this.timeLimitMs;
                        } else if (isKeyPressed(18)) {
                            this.screen.playSe(0);
                            this.customizeTab = MathUtils.wrap(this.customizeTab, 1, 1);
                            this.pendingTime = this.timeLimitMs;
                        } else if (isKeyPressed(19)) {
                            if (this.customizeTab == 0) {
                                this.screen.playSe(0);
                                this.hairStyle = searchIndex(this.hairStyle, -1);
                            } else {
                                this.screen.playSe(0);
                                this.eyeStyle = seekValidIndex(this.eyeStyle, -1);
                            }
                            applyLevel();
                            this.pendingTime = this.timeLimitMs;
                        } else if (isKeyPressed(20)) {
                            if (this.customizeTab == 0) {
                                this.screen.playSe(0);
                                this.hairStyle = searchIndex(this.hairStyle, 1);
                            } else {
                                this.screen.playSe(0);
                                this.eyeStyle = seekValidIndex(this.eyeStyle, 1);
                            }
                            applyLevel();
                            this.pendingTime = this.timeLimitMs;
                        } else {
                            // If several swatches fire in one frame the highest id wins; the
                            // swatch sets the color of the active tab and updates the preview.
                            int swatch = -1;
                            if (isKeyPressed(21)) {
                                swatch = 0;
                            }
                            if (isKeyPressed(22)) {
                                swatch = 1;
                            }
                            if (isKeyPressed(23)) {
                                swatch = 2;
                            }
                            if (isKeyPressed(24)) {
                                swatch = 3;
                            }
                            if (swatch >= 0) {
                                this.screen.playSe(0);
                                if (this.customizeTab == 0) {
                                    this.hairColor = swatch;
                                    applyLevel();
                                } else {
                                    this.eyeColor = swatch;
                                    applyLevel();
                                }
                                this.pendingTime = this.timeLimitMs;
                            }
                        }
                        result = 0;
                    }
                }
                // In normal mode both back and confirm return to status.
                if (this.screenMode == 0) {
                    if (result != 1 && result != 2) {
                        break;
                    }
                    setState(5);
                    break;
                }
                // In the walk-through, confirming on member 0 or 2 moves to the next member (state
                // 8 again). Back on 1 or 3 moves to the previous member, and confirming on 1 or 3
                // advances the sequencer. Example: member 0 OK → member 1; member 1 Back → member
                // 0.
                if (this.selectedMember != 0 && this.selectedMember != 2 || result != 2) {
                    if (this.selectedMember != 1 && this.selectedMember != 3) {
                        break;
                    }
                    if (result == 1) {
                        this.selectedMember--;
                        this.nextState = 8;
                        break;
                    }
                    if (result == 2) {
                        this.screen.sequencer.next();
                    }
                    break;
                }
                this.selectedMember++;
                this.nextState = 8;
                break;
            }
            // One-time picker setup. It rebuilds the list for the chosen slot and preselects the
            // item currently equipped there.
            case 10: {
                releaseListView(0);
                int equippedId = this.screen.characters[this.selectedMember].equipmentIds[this.selectedSlot];
                GameScreen.selectById(getListView(0), equippedId);
                setState(11);
            }
            // Picking an item equips it, closes the picker and recalculates the member, then
            // saves. The return skips the member-picker handling for that frame.
            case 11:
                resetButtons(1);
                if (isKeyPressed(8)) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (this.exitRequested != 1) {
                    SelectableListMenu list = getListView(0);
                    list.updateScroll(this.input);
                    if (list.findTouchedItem(this.input) >= 0) {
                        int itemId = list.getSelectedValue();
                        this.screen.equipItem(this.selectedMember, itemId);
                        releaseListView(0);
                        setState(6);
                        this.screen.recalcCharacter(this.selectedMember);
                        this.screen.saveGame();
                        return;
                    }
                    if (this.screen.isListBackPressed(list)) {
                        this.exitRequested = 1;
                    }
                }
                if (this.exitRequested == 1) {
                    releaseListView(0);
                    setState(6);
                }
                break;
            // Opening the class list preselects the member's current class.
            case 13: {
                SelectableListMenu list = getListView(1);
                GameScreen.selectById(list, this.screen.characters[this.selectedMember].raceId);
                setState(14);
            }
            case 14:
                resetButtons(1);
                if (!handleButtons()) {
                    if (this.controlButtons[4].hitTest(this.input)) {
                        this.screen.playSe(1);
                        this.exitRequested = 1;
                    }
                    if (this.exitRequested == 1) {
                        this.nextState = 7;
                        break;
                    }
                    if (isKeyPressed(10)) {
                        this.screen.playSe(1);
                        this.nextState = 16;
                        break;
                    }
                    SelectableListMenu list = getListView(1);
                    list.updateScroll(this.input);
                    int tapped = list.findTouchedItem(this.input);
                    // List taps count only while the screen reports no drag in progress. A tap
                    // assigns the class when allowed and recalculates both the member and any
                    // previous holder. A long press of 10 shows that class in the state 15 panel.
                    if (this.screen.isDragIdle(0)) {
                        if (tapped >= 0) {
                            int classId = list.getSelectedValue();
                            if (this.screen.canAssignClass(classId)) {
                                int previousOwner = this.screen.assignClass(this.selectedMember, classId);
                                this.screen.recalcCharacter(this.selectedMember);
                                if (previousOwner >= 0) {
                                    this.screen.recalcCharacter(previousOwner);
                                }
                                this.screen.refreshModels();
                                this.nextState = 7;
                            }
                            break;
                        }
                        if (list.findLongPressedItem(this.input, 10) >= 0) {
                            this.screen.playSe(1);
                            int classId = list.getSelectedValue();
                            this.screen.resetSlot(this.screen.enemies[classId].charIndex);
                            this.nextState = 15;
                        }
                    }
                }
                break;
            // Sort settings. Touch 11 selects descending and 12 ascending, and touch 10 returns to
            // the list.
            case 16: {
                if (isKeyPressed(10)) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (this.exitRequested == 1) {
                    this.nextState = 14;
                    break;
                }
                if (isKeyPressed(11)) {
                    this.sortDescending = 1;
                    break;
                }
                if (isKeyPressed(12)) {
                    this.sortDescending = 0;
                    break;
                }
                SelectableListMenu sortList = getListView(2);
                SelectableListMenu filterList = getListView(3);
                sortList.updateScroll(this.input);
                filterList.updateScroll(this.input);
                // Keys 1, 2, 3 and 5 disable the filter list, rebuild the class list, scroll it
                // and return. Key 4 only enables the filter list and waits for a filter pick.
                if (sortList.findTouchedItem(this.input) >= 0) {
                    int sortKey = sortList.getSelectedValue();
                    switch (sortKey) {
                        case 1:
                        case 2:
                        case 3:
                        case 5:
                            filterList.disable();
                            this.filterRank = sortKey;
                            reloadListViews();
                            this.screen.scrollList(0, 10);
                            this.nextState = 14;
                            break;
                        case 4:
                            this.filterRank = sortKey;
                            filterList.enable();
                            break;
                        default:
                            break;
                    }
                    break;
                }
                // A filter pick sets filterKind, rebuilds the class list and returns to it.
                if (filterList.findTouchedItem(this.input) >= 0) {
                    this.filterKind = filterList.getSelectedValue();
                    reloadListViews();
                    this.screen.scrollList(0, 10);
                    this.nextState = 14;
                }
                break;
            }
            // Marks the selected bonus as read once and falls through to the dialog loop.
            case 17:
                this.screen.markPartyBonusRead(getListView(6).getSelectedValue());
                setState(18);
            // Either dialog control or the back key returns to the bonus list.
            case 18:
                if (isKeyPressed(14)) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (isKeyPressed(13)) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (this.screen.isBackPressed()) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (this.exitRequested == 1) {
                    this.nextState = 2;
                }
                break;
            // Either control or the back key returns to the mission list without reloading it.
            case 19:
            case 20:
                if (isKeyPressed(28)) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (isKeyPressed(27)) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (this.screen.isBackPressed()) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (this.exitRequested == 1) {
                    this.nextState = 3;
                }
                break;
            // Closing the reward dialog goes through resetToMenu so both mission lists are rebuilt
            // with the claimed mission's new state.
            case 21:
            case 22:
                if (isKeyPressed(28)) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (isKeyPressed(27)) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (this.screen.isBackPressed()) {
                    this.screen.playSe(1);
                    this.exitRequested = 1;
                }
                if (this.exitRequested == 1) {
                    resetToMenu();
                }
                break;
            default:
                break;
        }
        // Party member picker along the top edge.
        if (5 <= this.currentState && this.currentState <= 16) {
            // controlButtons[7] is moved to each visible portrait in turn and hit-tested there.
            // Example: computeX(0) = -50 gives step 84, with boxes at x -26, 58, 142 and 226.
            int iconX = this.screen.computeX(0) + 24;
            int step = this.screen.computeX(0) * -1 / 5 + 74;
            this.hoveredMember = -1;
            boolean hovering = false;
            for (int index = 0; index < 4; index++) {
                // In screenMode 2 members 0 and 1 cannot be picked.
                if ((this.screenMode != 2 || index >= 2) && this.screen.characters[index].visible) {
                    this.controlButtons[7].setSize(step, 104);
                    this.controlButtons[7].setHomePosition(iconX, 0);
                    if (this.controlButtons[7].hitTest(this.input)) {
                        this.screen.playSe(1);
                        this.selectedMember = index;
                        this.hoveredMember = index;
                        // Switching members on the class panel resets the new member's class slot.
                        // On the appearance screen it reloads the model and working values.
                        if (this.currentState != 7 && this.currentState != 12) {
                            if (this.currentState == 8 || this.currentState == 9) {
                                this.screen.loadCharacterModel(this.selectedMember);
                                this.screen.refreshModels();
                                loadLevelStats();
                            }
                            hovering = true;
                        } else {
                            int classIndex = this.screen.characters[this.selectedMember].raceId;
                            this.screen.resetSlot(this.screen.enemies[classIndex].charIndex);
                            hovering = true;
                        }
                    }
                    if (this.controlButtons[7].touched) {
                        this.hoveredMember = index;
                        hovering = true;
                    }
                }
                iconX += step;
            }
            // Written once after the loop, so a touch seen at any portrait survives the hit box
            // being moved on to the next one.
            this.controlButtons[7].touched = hovering;
        }
    }

    /**
     * Builds the action column for the mission list with the same two passes as populateSkillList,
     * so the rows line up. It is placed at the right end of the 890-wide list like the bonus
     * column.
     */
    public final void populateDetailList(SelectableListMenu list) {
        int count = countAvailable();
        int originX = (this.view.designWidth - 890) / 2 + 890 - 145 - 25;
        list.initialize(count, 1);
        list.setGrid(5, 1);
        list.setMenuType(60);
        list.setOrigin(originX, 100);
        list.setCellSize(145, 80);
        list.setGap(0, 6);
        list.flingLimit = 80;
        list.setLayoutMode(PagedGrid.LAYOUT_TEXT_LIST);
        list.hideScrollBar();
        for (int group = 0; group < 8; group++) {
            for (int index = 0; index < this.screen.missions.length; index++) {
                if (this.screen.isMissionVisible(index) && group == this.screen.missions[index].category && !this.screen.isMissionDone(index)) {
                    list.setValue(list.addItem(""), 0, index);
                    break;
                }
            }
        }
        for (int index = 0; index < this.screen.missions.length; index++) {
            if (this.screen.isMissionVisible(index) && this.screen.isMissionDone(index)) {
                list.setValue(list.addItem(""), 0, index);
            }
        }
        list.setSelectedIndex(0);
    }

    /**
     * Draw pass. It draws the menu buttons, the member cards, the portrait picker, the backdrop
     * fade, then the screen for the current state and an optional debug overlay.
     */
    @Override
    public final void onExitStep() {
        for (int index = 0; index < 8; index++) {
            if (this.memberButtons[index].active) {
                // Button 0 draws the active special's icon centered on itself before its own
                // image. Buttons 1 and 2 get a new badge when there is a new bonus or mission.
                if (index == 0) {
                    int centerX = this.memberButtons[index].getX() + this.memberButtons[index].getWidth() / 2;
                    int centerY = this.memberButtons[index].getY() + this.memberButtons[index].getHeight() / 2;
                    this.screen.drawSpecialIcon(this.screen.getActiveSpecial(), centerX, centerY);
                }
                BitmapBuffer icon = this.screen.images[this.iconIds[index]];
                this.memberButtons[index].draw(this.view, icon);
                if (index == 1) {
                    if (this.screen.hasNewPartyBonus()) {
                        this.screen.drawNewBadge(this.memberButtons[index]);
                    }
                } else if (index == 2 && this.screen.hasNewMission()) {
                    this.screen.drawNewBadge(this.memberButtons[index]);
                }
            }
        }
        if (this.panels[0].active) {
            for (int index = 0; index < 4; index++) {
                int charIndex;
                if (this.screen.characters[index].visible) {
                    charIndex = index;
                } else {
                    charIndex = -1;
                }
                if (index == this.selectedMember) {
                    this.panels[0].applyScale(this.screen.painter);
                }
                // Cards are 380 px apart across and 260 px down from (20, 30) relative to
                // panels[0]. A hidden member's card is drawn empty.
                int cardX = index / 2 * 380 + 20 + this.panels[0].getX();
                int cardY = index % 2 * 260 + 30 + this.panels[0].getY();
                byte lang = this.savedN;
                BitmapBuffer card = this.screen.images[160];
                this.view.drawTextureAt(card, cardX, cardY, 0);
                this.view.setColorRgb(1.0f, 1.0f, 1.0f);
                String name = "";
                if (charIndex >= 0) {
                    name = this.screen.characters[charIndex].playerName;
                }
                this.screen.setHeadingFont();
                this.screen.drawLabel(name, 4, cardX + 60, cardY, 260);
                if (charIndex >= 0) {
                    int statX = cardX + 190;
                    int statY = cardY + 70 + 8;
                    drawLabelPair(GameScreen.statLabels[lang][0][0], "" + this.screen.characters[charIndex].levelValue, statX, statY, 40);
                    statY += 28;
                    drawLabelPair(GameScreen.statLabels[lang][1][0], "" + this.screen.characters[charIndex].experience, statX, statY, 40);
                    statY += 28;
                    drawLabelPair(GameScreen.statLabels[lang][2][0], "" + this.screen.characters[charIndex].gold, statX, statY, 40);
                    statY += 28;
                    // The same band calculation as drawMemberPanel. Here remaining is clamped
                    // after filled is taken.
                    int remaining = this.screen.eventFlags[0][this.screen.characters[charIndex].levelValue] - this.screen.characters[charIndex].expNeeded;
                    int span = this.screen.eventFlags[0][this.screen.characters[charIndex].levelValue] - this.screen.eventFlags[0][this.screen.characters[charIndex].levelValue - 1];
                    int filled = span - remaining;
                    if (remaining <= 0) {
                        remaining = 0;
                    }
                    drawLabelPair(GameScreen.statLabels[lang][9][0], "" + remaining, statX, statY, 60);
                    this.screen.drawGauge(statX, statY + 1, span, filled, 4);
                    int classY = statY + 46;
                    int emblemId = this.screen.characters[charIndex].getCritRate(this.screen);
                    int emblemColor = this.screen.characters[charIndex].getMagicRate(this.screen);
                    int badgeX = statX + 14;
                    this.screen.drawSprite(emblemId, emblemColor, badgeX, classY, 3);
                    this.screen.setDefaultFont();
                    String className = this.screen.characters[charIndex].getNameOf(this.screen);
                    this.screen.drawMessage2(className, badgeX + 22, classY, 2);
                    int rankY = classY + 36;
                    drawLabelPair(GameScreen.statLabels[lang][0][1], "" + this.screen.characters[charIndex].getRaceValue(this.screen), statX, rankY, 70);
                    int rank = this.screen.characters[charIndex].getDefense(this.screen);
                    this.screen.drawRankBadge(rank, statX + 102, rankY + 0 - 11, 2, 0.28f);
                    this.screen.resetTextStyle();
                    this.screen.drawCharacter(charIndex, this.view, this.screen.characterSprites[charIndex], statX - 125 + 40, rankY - 15);
                }
            }
            this.view.setColorRgb(1.0f, 1.0f, 1.0f);
            this.view.setColor(0, 0, 0, 255);
        }
        // Picker portraits use the same positions as the hit boxes in onReady. The selected member
        // is drawn at full scale and the others at 0.9 and alpha 200. Each actor's scale is saved
        // and put back so the change only affects this drawing.
        if (5 <= this.currentState && this.currentState <= 16) {
            int iconX = this.screen.computeX(0) + 24;
            int step = this.screen.computeX(0) * -1 / 5 + 74;
            int index = 0;
            while (index < 4) {
                if (this.screen.characters[index].visible) {
                    float scaleX = this.screen.actors[index].scaleX;
                    float scaleY = this.screen.actors[index].scaleY;
                    float scale = 0.9f;
                    if (index == this.selectedMember) {
                        scale = 1.0f;
                    } else {
                        this.screen.actors[index].patternIndex = 0;
                        this.view.setAlpha(200);
                    }
                    if (index == this.hoveredMember) {
                        this.controlButtons[7].applyScale(this.screen.painter);
                    }
                    if (this.screenMode == 2 && index < 2) {
                        this.view.setAlpha(100);
                        this.view.setColorRgb(0.8f, 0.8f, 0.8f);
                    }
                    this.screen.actors[index].scaleX = scale;
                    this.screen.actors[index].scaleY = scale;
                    this.screen.drawCharacter(index, this.view, this.screen.characterSprites[index], step / 2 + iconX, 104);
                    this.screen.painter.setColorRgb(1.0f, 1.0f, 1.0f);
                    this.screen.actors[index].scaleX = scaleX;
                    this.screen.actors[index].scaleY = scaleY;
                    this.view.setAlpha(255);
                }
                index++;
                iconX += step;
            }
        }
        // panels[1] is only active in states 5–15, so this draws the status panel in state 5.
        if (this.panels[1].active && this.currentState <= 5) {
            drawMemberPanel(1, this.panels[1].getX(), this.panels[1].getY(), this.selectedMember, this.screen.characters[this.selectedMember].raceId);
            drawBackButton(4);
        }
        // The listed states let the backdrop fade out by 35 a frame down to 0; every other state
        // fades it in up to 200. Example: from 0 it reaches 35, 70 … 175, then 200 on the sixth
        // frame.
        if ((this.currentState == 0 && this.screen.overlay == null) || this.currentState == 5 || this.currentState == 6 || this.currentState == 8 || this.currentState == 9 || this.currentState == 14 || this.currentState == 15 || this.currentState == 12 || this.currentState == 7) {
            this.fadeAlpha -= 35;
            if (this.fadeAlpha <= 0) {
                this.fadeAlpha = 0;
            }
        } else {
            this.fadeAlpha += 35;
            if (this.fadeAlpha >= 200) {
                this.fadeAlpha = 200;
            }
        }
        switch (this.currentState) {
            case 0:
                drawBackdrop();
                break;
            case 1: {
                drawBackdrop();
                String title = this.savedN == 0 ? "\u5fc5\u6bba\u6280" : "Special Attack";
                this.screen.drawLabel(title, 4, 370, 36, 220);
                drawBackButton(6);
                releaseListAt(4);
                break;
            }
            case 2:
                drawBackdrop();
                drawPartyBonus();
                break;
            case 3:
                drawBackdrop();
                drawMission();
                break;
            case 4: {
                drawBackdrop();
                String title = this.savedN == 0 ? "\u8a2d\u5b9a" : "Settings";
                this.screen.drawLabel(title, 4, 380, 36, 200);
                drawBackButton(6);
                break;
            }
            case 5:
                // The skill preview is drawn before the backdrop in state 5.
                if (this.tooltipIndex >= 0) {
                    this.screen.skillPreview.draw(this.screen, 60, 146, this.tooltipIndex);
                }
                drawBackdrop();
                break;
            case 6: {
                drawBackdrop();
                int panelX = this.panels[2].getX();
                int panelY = this.panels[2].getY();
                this.panels[2].getWidth();
                this.panels[2].getHeight();
                drawMemberPanel(2, panelX, panelY, this.selectedMember, this.screen.characters[this.selectedMember].raceId);
                drawBackButton(4);
                break;
            }
            case 8:
            case 9: {
                drawBackdrop();
                int panelX = this.panels[4].getX();
                int panelY = this.panels[4].getY();
                this.panels[4].getWidth();
                this.panels[4].getHeight();
                drawMemberPanel(4, panelX, panelY, this.selectedMember, this.screen.characters[this.selectedMember].raceId);
                // The Back control is hidden in the walk-through for members 0 and 2, matching the
                // input rule in state 9.
                if (this.screenMode != 0 && (this.screenMode == 0 || this.selectedMember != 1 && this.selectedMember != 3)) {
                    break;
                }
                drawBackButton(4);
                break;
            }
            case 10:
            case 11: {
                drawBackButton(4);
                int panelX = this.panels[2].getX();
                int panelY = this.panels[2].getY();
                this.panels[2].getWidth();
                this.panels[2].getHeight();
                drawMemberPanel(2, panelX, panelY, this.selectedMember, this.screen.characters[this.selectedMember].raceId);
                drawBackdrop();
                byte lang = this.savedN;
                int titleX = this.screen.computeX(1) - 130;
                String slotName = GameScreen.categoryNames[lang][this.selectedSlot][0];
                this.screen.drawLabel(slotName, 4, titleX, 30, 260);
                int backX = this.view.designWidth - 200 - 30;
                if (this.savedN == 0) {
                    this.screen.drawTouchButton(8, backX, 15, "\u623b\u308b");
                } else {
                    this.screen.drawTouchButton(8, backX, 15, "Back");
                }
                releaseListAt(0);
                // An empty candidate list shows a notice instead of rows.
                if (getListView(0).getItemCount() <= 0) {
                    if (this.savedN == 0) {
                        this.screen.drawNotice("\u88c5\u5099\u3067\u304d\u308b\u30a2\u30a4\u30c6\u30e0\u304c\u3042\u308a\u307e\u305b\u3093", 30);
                        break;
                    }
                    this.screen.drawNotice("No equipable items", 30);
                }
                break;
            }
            case 12:
            case 15: {
                int panelX = this.panels[3].getX();
                int panelY = this.panels[3].getY();
                this.panels[3].getWidth();
                this.panels[3].getHeight();
                int charIndex = this.selectedMember;
                int classIndex = this.screen.characters[this.selectedMember].raceId;
                // State 15 shows the long-pressed class with no member, so charIndex is -1 there.
                if (this.currentState == 15) {
                    charIndex = -1;
                    classIndex = getListView(1).getSelectedValue();
                }
                drawMemberPanel(3, panelX, panelY, charIndex, classIndex);
                drawBackButton(4);
                if (this.tooltipIndex >= 0) {
                    this.screen.skillPreview.draw(this.screen, 60, 146, this.tooltipIndex);
                }
                break;
            }
            case 13:
            case 14: {
                releaseListAt(1);
                drawBackdrop();
                drawBackButton(4);
                drawMissionHeader();
                int panelX = this.panels[1].getX();
                int panelY = this.panels[1].getY();
                int rightX = panelX + 268;
                int rightY = panelY + 120;
                if (this.selectedMember >= 0) {
                    String name = this.screen.characters[this.selectedMember].playerName;
                    this.screen.drawLabel(name, 4, rightX + 74, rightY - 56, 260);
                }
                break;
            }
            case 16: {
                this.panels[1].getX();
                this.panels[1].getY();
                releaseListAt(1);
                drawBackButton(4);
                drawBackdrop();
                drawMissionHeader();
                int titleX = this.screen.computeX(1) - 130;
                if (this.savedN == 0) {
                    this.screen.drawLabel("\u4e26\u3073\u66ff\u3048\u8a2d\u5b9a", 4, titleX, 30, 260);
                } else {
                    this.screen.drawLabel("Sorting Method", 4, titleX, 30, 260);
                }
                SelectableListMenu sortList = getListView(2);
                // The sort panel extends 130 px above the list to hold the order buttons. Its
                // height grows with the list's item count.
                int frameX = sortList.originX - 10;
                int frameY = sortList.originY + 0 - 130;
                int frameWidth = sortList.contentWidth + 20;
                int cellHeight = sortList.cellHeight;
                int frameHeight = sortList.getItemCount() * cellHeight + 130;
                this.screen.drawPanel(1, frameX, frameY, frameWidth, frameHeight);
                releaseListAt(2);
                setFlag(11);
                setFlag(12);
                // Both order buttons are marked first, then clearSprite is applied to Descending
                // when sortDescending is 0 and to Ascending otherwise.
                if (this.sortDescending == 0) {
                    clearSprite(12);
                } else {
                    clearSprite(11);
                }
                int buttonX = getListView(2).originX + 10;
                int buttonY = getListView(2).originY + 0 - 60 - 30;
                if (this.savedN == 0) {
                    drawSprite(12, 78, buttonX, buttonY);
                    // Captions are centered on their button using readFlag as the width. Example:
                    // width 61 and text width 41 → 10 px in from the button's x.
                    int textX = (readFlag(12) - this.view.getTextWidth("\u964d\u9806")) / 2 + buttonX;
                    int textY = readCount(12) + buttonY - 10;
                    this.screen.drawCaption("\u964d\u9806", textX, textY);
                } else {
                    int shiftedX = buttonX + 15;
                    drawSprite(12, 78, shiftedX, buttonY);
                    int textX = shiftedX + (readFlag(12) - this.view.getTextWidth("Descending")) / 2;
                    int textY = readCount(12) + buttonY - 10;
                    this.screen.drawCaption("Descending", textX, textY);
                }
                int ascendingX = buttonX + (getListView(2).contentWidth - 61 - 20);
                if (this.savedN == 0) {
                    drawSprite(11, 79, ascendingX, buttonY);
                    int textX = ascendingX + (readFlag(11) - this.view.getTextWidth("\u6607\u9806")) / 2;
                    int textY = buttonY + readCount(11) - 10;
                    this.screen.drawCaption("\u6607\u9806", textX, textY);
                } else {
                    ascendingX -= 10;
                    drawSprite(11, 79, ascendingX, buttonY);
                    int textX = ascendingX + (readFlag(11) - this.view.getTextWidth("Ascending")) / 2;
                    int textY = buttonY + readCount(11) - 10;
                    this.screen.drawCaption("Ascending", textX, textY);
                }
                // The filter panel only appears once sort key 4 has enabled the filter list.
                SelectableListMenu filterList = getListView(3);
                if (filterList.active) {
                    int filterX = filterList.originX - 10;
                    int filterY = filterList.originY + 0;
                    int filterWidth = filterList.contentWidth + 20;
                    int filterHeight = filterList.cellHeight * filterList.getItemCount();
                    this.screen.drawPanel(1, filterX, filterY, filterWidth, filterHeight);
                    releaseListAt(3);
                }
                break;
            }
            case 17:
            case 18: {
                drawPartyBonus();
                drawBackdrop();
                int bonusId = getListView(5).getSelectedValue();
                ItemRecord bonus = this.screen.partyBonuses[bonusId];
                // The 690×360 dialog is centered: with designWidth 960, boxX is 135 and the center
                // 480.
                int boxX = (this.view.designWidth - 690) / 2 + 0;
                int centerX = boxX + 345;
                this.screen.drawSpriteAt(boxX, 120, 690, 360);
                this.screen.drawPanelBackground(boxX, 120, 690, 360);
                this.screen.drawLabel(bonus.name, 4, centerX - 140, 90, 280);
                drawSprite(13, 12, boxX + 690 - this.screen.getItemWidth(12) - 10, 130);
                int buttonHeight = this.screen.getItemHeight(0);
                int backX = centerX - 100;
                int backY = 480 - buttonHeight - 30;
                if (this.savedN == 0) {
                    this.screen.drawTouchButton(14, backX, backY, "\u623b\u308b");
                } else {
                    this.screen.drawTouchButton(14, backX, backY, "Back");
                }
                this.screen.setDefaultFont();
                if (this.savedN == 0) {
                    this.view.drawText("\u767a\u52d5\u6761\u4ef6", centerX, 170.0f, 3);
                } else {
                    this.view.drawText("Activation Conditions", centerX, 170.0f, 3);
                }
                this.screen.resetTextStyle();
                this.view.setColorRgb(246, 255, 0);
                // Four condition slots in two rows; the even slots end 20 px left of center and
                // the odd slots start 20 px right of it.
                String condition = labelOrDash(bonusId, 0);
                this.view.drawText(condition, centerX - 20, 215.0f, 6);
                condition = labelOrDash(bonusId, 1);
                this.view.drawText(condition, centerX + 20, 215.0f, 2);
                condition = labelOrDash(bonusId, 2);
                this.view.drawText(condition, centerX - 20, 248.0f, 6);
                condition = labelOrDash(bonusId, 3);
                this.view.drawText(condition, centerX + 20, 248.0f, 2);
                this.view.setColorRgb(255, 255, 255);
                this.screen.setDefaultFont();
                if (this.savedN == 0) {
                    this.view.drawText("\u767a\u52d5\u52b9\u679c", centerX, 300.0f, 3);
                } else {
                    this.view.drawText("Activation Effects", centerX, 300.0f, 3);
                }
                this.screen.drawWrappedText(bonus.iconName, centerX, 333, 33, 3);
                break;
            }
            case 19:
            case 20: {
                drawMission();
                drawBackdrop();
                int missionId = this.selectedMission;
                Armor mission = this.screen.missions[missionId];
                String title = formatLabel(mission.title, mission.category, mission.target);
                int boxX = (this.view.designWidth - 690) / 2 + 0;
                int centerX = boxX + 345;
                this.screen.drawSpriteAt(boxX, 120, 690, 360);
                this.screen.drawPanelBackground(boxX, 120, 690, 360);
                this.screen.drawLabel(title, 4, centerX - 190, 90, 380);
                drawSprite(27, 12, boxX + 690 - this.screen.getItemWidth(12) - 10, 130);
                this.view.setColorRgb(255, 255, 255);
                this.screen.setDefaultFont();
                if (this.savedN == 0) {
                    this.view.drawText("\u9054\u6210\u6761\u4ef6", centerX, 170.0f, 3);
                } else {
                    this.view.drawText("Bonus requirements", centerX, 170.0f, 3);
                }
                this.screen.resetTextStyle();
                this.view.setColorRgb(246, 255, 0);
                this.view.drawText(title, centerX, 210.0f, 3);
                Armor current = this.screen.missions[missionId];
                String progress = "";
                // The progress line depends on the mission category: collection counts, a record
                // counter, play hours or one of three levels. Other categories leave it empty.
                if (this.savedN == 0) {
                    switch (current.category) {
                        case 0:
                            progress = String.format("(\u73fe\u5728%d\u7a2e)", new Object[]{Integer.valueOf(this.screen.countCollectedItems())});
                            break;
                        case 1:
                            progress = String.format("(\u73fe\u5728%d\u7a2e)", new Object[]{Integer.valueOf(this.screen.countCollectedEquips())});
                            break;
                        case 2:
                            progress = String.format("(\u73fe\u5728%d\u4f53)", new Object[]{Integer.valueOf(this.screen.records[49])});
                            break;
                        case 3:
                            progress = String.format("(\u73fe\u5728%d\u6642\u9593)", new Object[]{Long.valueOf(this.screen.getPlayHours())});
                            break;
                        case 4:
                            progress = String.format("(\u73fe\u5728Lv.%d)", new Object[]{Integer.valueOf(this.screen.getAdjustedValue(0))});
                            break;
                        case 5:
                            progress = String.format("(\u73fe\u5728Lv.%d)", new Object[]{Integer.valueOf(this.screen.getAdjustedValue(1))});
                            break;
                        case 6:
                            progress = String.format("(\u73fe\u5728Lv.%d)", new Object[]{Integer.valueOf(this.screen.getAdjustedValue(2))});
                            break;
                        default:
                            break;
                    }
                } else {
                    switch (current.category) {
                        case 0:
                            progress = String.format("(Current: %d types)", new Object[]{Integer.valueOf(this.screen.countCollectedItems())});
                            break;
                        case 1:
                            progress = String.format("(Current: %d types)", new Object[]{Integer.valueOf(this.screen.countCollectedEquips())});
                            break;
                        case 2:
                            progress = String.format("(Current: %d enemies)", new Object[]{Integer.valueOf(this.screen.records[49])});
                            break;
                        case 3:
                            progress = String.format("(Current: %d hours)", new Object[]{Long.valueOf(this.screen.getPlayHours())});
                            break;
                        case 4:
                            progress = String.format("(LEV %d)", new Object[]{Integer.valueOf(this.screen.getAdjustedValue(0))});
                            break;
                        case 5:
                            progress = String.format("(LEV %d)", new Object[]{Integer.valueOf(this.screen.getAdjustedValue(1))});
                            break;
                        case 6:
                            progress = String.format("(LEV %d)", new Object[]{Integer.valueOf(this.screen.getAdjustedValue(2))});
                            break;
                        default:
                            break;
                    }
                }
                this.view.drawText(progress, centerX, 240.0f, 3);
                this.view.setColorRgb(255, 255, 255);
                // Reward preview by type: a vault level increase, a value, a new hairstyle or new
                // eyes. Types 2 and 3 preview the part with rewardId and color 0.
                switch (mission.rewardType) {
                    case 0: {
                        BitmapBuffer vaultIcon = ExpansionScene.imageFor(this.screen, 10, 0);
                        this.view.drawTextureAt(vaultIcon, centerX - 100, 330.0f, 3);
                        int textX = centerX - 50;
                        if (this.savedN == 0) {
                            String text = "\u4fdd\u7ba1\u5eab Lv" + mission.rewardValue + "\u30a2\u30c3\u30d7";
                            this.view.drawText(text, textX, 330.0f, 2);
                            break;
                        }
                        String text = "Increase Vault LEV by " + mission.rewardValue;
                        this.view.drawText(text, textX, 330.0f, 2);
                        break;
                    }
                    case 1:
                        this.screen.drawRewardValue(1, mission.rewardValue, centerX - 10, 330, 5);
                        break;
                    case 2: {
                        drawPaletteIcons(mission.rewardId, 0, centerX - 50, 340, 2);
                        int textX = centerX - 10;
                        if (this.savedN == 0) {
                            this.view.drawText("\u65b0\u3057\u3044\u9aea\u578b", textX, 340.0f, 2);
                            break;
                        }
                        this.view.drawText("New hairstyle", textX, 340.0f, 2);
                        break;
                    }
                    case 3: {
                        drawPairIcons(mission.rewardId, 0, centerX - 50, 340, 2);
                        int textX = centerX - 10;
                        if (this.savedN == 0) {
                            this.view.drawText("\u65b0\u3057\u3044\u76ee", textX, 340.0f, 2);
                            break;
                        }
                        this.view.drawText("New eyes", textX, 340.0f, 2);
                        break;
                    }
                    default:
                        break;
                }
                this.screen.setDefaultFont();
                if (this.savedN == 0) {
                    this.view.drawText("\u5831\u916c", centerX, 285.0f, 3);
                } else {
                    this.view.drawText("Reward", centerX, 285.0f, 3);
                }
                int buttonHeight = this.screen.getItemHeight(0);
                int backX = centerX - 100;
                int backY = 480 - buttonHeight - 30;
                if (this.savedN == 0) {
                    this.screen.drawTouchButton(28, backX, backY, "\u623b\u308b");
                    break;
                }
                this.screen.drawTouchButton(28, backX, backY, "Back");
                break;
            }
            case 21:
            case 22: {
                drawMission();
                drawBackdrop();
                int missionId = this.selectedMission;
                Armor mission = this.screen.missions[missionId];
                String title = formatLabel(mission.title, mission.category, mission.target);
                int boxX = (this.view.designWidth - 690) / 2 + 0;
                int centerX = boxX + 345;
                this.screen.drawSpriteAt(boxX, 120, 690, 360);
                this.screen.drawPanelBackground(boxX, 120, 690, 360);
                this.screen.drawLabel(title, 4, centerX - 190, 90, 380);
                drawSprite(27, 12, boxX + 690 - this.screen.getItemWidth(12) - 10, 130);
                this.screen.resetTextStyle();
                this.view.setColorRgb(246, 255, 0);
                String message = this.savedN != 0 ? "Received rewards!" : "\u5831\u916c\u3092\u53d7\u3051\u53d6\u308a\u307e\u3057\u305f\uff01";
                this.view.drawText(message, centerX, 185.0f, 3);
                this.view.setColorRgb(255, 255, 255);
                switch (mission.rewardType) {
                    case 0: {
                        // The vault animation runs from the level before the reward to the current
                        // one. Example: current 5 with a reward of 2 → 3 to 5.
                        int level = this.screen.getAdjustedValue(10);
                        int previousLevel = level - mission.rewardValue;
                        this.screen.vault.drawLevelUp(this.screen, boxX, previousLevel, level);
                        break;
                    }
                    case 1:
                        this.screen.applyRewardSkill();
                        this.screen.drawRewardValue(2, mission.rewardValue, centerX - 10, 300, 5);
                        break;
                    case 2: {
                        this.screen.applyRewardAppearance();
                        drawPaletteIcons(mission.rewardId, 0, centerX - 80, 310, 3);
                        int textX = centerX - 20;
                        if (this.savedN == 0) {
                            this.view.drawText("\u65b0\u3057\u3044\u9aea\u578b", textX, 310.0f, 2);
                            break;
                        }
                        this.view.drawText("New hairstyle", textX, 310.0f, 2);
                        break;
                    }
                    case 3: {
                        this.screen.applyRewardAppearance();
                        drawPairIcons(mission.rewardId, 0, centerX - 80, 310, 3);
                        int textX = centerX - 20;
                        if (this.savedN == 0) {
                            this.view.drawText("\u65b0\u3057\u3044\u76ee", textX, 310.0f, 2);
                            break;
                        }
                        this.view.drawText("New eyes", textX, 310.0f, 2);
                        break;
                    }
                    default:
                        break;
                }
                int buttonHeight = this.screen.getItemHeight(0);
                int backX = centerX - 100;
                int backY = 480 - buttonHeight - 30;
                if (this.savedN == 0) {
                    this.screen.drawTouchButton(28, backX, backY, "\u623b\u308b");
                    break;
                }
                this.screen.drawTouchButton(28, backX, backY, "Back");
                break;
            }
            default:
                break;
        }
        this.screen.resetTextStyle();
        this.view.setColorRgb(1.0f, 1.0f, 1.0f);
        this.view.setColor(0, 0, 0, 255);
        // The debug overlay draws only when debugging is built in and switched on. It prints the
        // play-time fields and playTimer's recorded total.
        if (BuildInfo.debugEnabled && this.screen.debugInfoVisible) {
            this.screen.drawMessage2("\u30e1\u30cb\u30e5\u30fc", 0, 0, 0);
        }
        if (BuildInfo.debugEnabled && this.screen.debugInfoVisible) {
            String line = "\uff8c\uff9f\uff9a\uff72\u6642\u9593    :" + this.lastTime;
            this.screen.drawMessage2(line, 0, 200, 0);
            line = "\u52a0\u7b97\u6b8b\u308a    :" + this.pendingTime;
            this.screen.drawMessage2(line, 0, 228, 0);
            line = "\u5408\u8a08(\u30df\u30ea\u79d2):" + this.accumulatedMs;
            this.screen.drawMessage2(line, 0, 256, 0);
            line = "\u5408\u8a08\uff08\u79d2\uff09  :" + this.secondsShown;
            this.screen.drawMessage2(line, 0, 284, 0);
            line = "\u52a0\u7b97\u5236\u9650    :" + this.timeLimitMs;
            this.screen.drawMessage2(line, 0, 312, 0);
            line = "\u8a18\u9332\u5408\u8a08\u79d2  :" + this.screen.playTimer.getTotalSeconds();
            this.screen.drawMessage2(line, 0, 340, 0);
        }
    }

    /**
     * Advances every sprite once per frame. While input is locked, each touched flag is cleared
     * after the update so nothing reads as pressed.
     */
    @Override
    public final void onEnterStep() {
        boolean locked = false;
        if (this.screen.isInputLocked()) {
            locked = true;
        }
        for (int i = 0; i < this.memberButtons.length; i++) {
            this.memberButtons[i].update();
            if (locked) {
                this.memberButtons[i].touched = false;
            }
        }
        for (int i = 0; i < this.controlButtons.length; i++) {
            this.controlButtons[i].update();
            if (locked) {
                this.controlButtons[i].touched = false;
            }
        }
        for (int i = 0; i < this.panels.length; i++) {
            this.panels[i].update();
            if (locked) {
                this.panels[i].touched = false;
            }
        }
    }
}
