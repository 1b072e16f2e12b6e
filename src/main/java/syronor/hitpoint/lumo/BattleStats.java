package syronor.hitpoint.lumo;

/**
 * Battle stats of one assigned character.
 *
 * <h3>Key Fields</h3>
 * <ul>
 *   <li>{@link #charIndex} — index into the character templates</li>
 *   <li>{@link #level} — current level (derived from exp)</li>
 *   <li>{@link #exp} — current experience points</li>
 * </ul>
 *
 * <h3>Stat Calculation</h3>
 * <pre>
 * stat = base + level × growth / 99
 * </pre>
 * {@link #formatBonus(int)} formats a value as a percentage relative to 100.
 */
public final class BattleStats {

    public boolean active;
    public int level;          // current level
    public int maxLevel;       // maximum level from the growth type
    public int exp;            // current experience points
    public int charIndex;      // index into the character templates
    public int attack;
    public int defense;
    public int magic;
    public int speed;
    public int accuracy;
    public int evasion;
    public int magicDefense;
    public int growthType;
    public int[] skillFlags;
    public boolean dead;
    public boolean learned;    // true while assigned to a visible party member

    BattleStats() {
        active = false;
        level = 1;
        maxLevel = 20;
        exp = 0;
        charIndex = 0;
        attack = 0;
        defense = 0;
        magic = 0;
        speed = 0;
        accuracy = 0;
        evasion = 0;
        magicDefense = 0;
        growthType = 0;
        skillFlags = new int[20];
        dead = false;
        learned = false;
    }

    /**
     * Get the exp table index for this character.
     *
     * @param screen GameScreen instance
     * @return the table index
     */
    public int getTableIndex(GameScreen screen) {
        return screen.enemies2[charIndex].mpBase + 1;
    }

    /** Formats the given stat minus 100 as a signed percentage. */
    public String formatBonus(int statIdx) {
        String prefix = "";
        int val = 0;
        switch (statIdx) {
            case 0: // level
                val = level;
                break;
            case 1: // attack
                val = attack;
                break;
            case 2: // defense
                val = defense;
                break;
            case 3: // magic
                val = magic;
                break;
            case 4: // magic defense
                val = magicDefense;
                break;
            case 5: // speed
                val = speed;
                break;
            case 6: // accuracy
                val = accuracy;
                break;
            case 7: // evasion
                val = evasion;
                break;
        }

        // Values are read relative to 100. For example, 120 formats as "+20%" and 85 as "-15%".
        val -= 100;
        if (statIdx == 0) {
            if (val > 0) {
                prefix = "+" + val;
            }
            if (val == 0) {
                prefix = "+" + val;
            }
            if (val < 0) {
                prefix = "" + val;
            }
        } else {
            if (val > 0) {
                prefix = "+" + val;
            }
            if (val == 0) {
                prefix = "+" + val;
            }
            if (val < 0) {
                prefix = "" + val;
            }
        }

        return prefix + "%";
    }

    /** Copies all values into the given instance. */
    public void copyTo(BattleStats target) {
        target.active = active;
        target.level = level;
        target.maxLevel = maxLevel;
        target.attack = attack;
        target.defense = defense;
        target.magic = magic;
        target.magicDefense = magicDefense;
        target.speed = speed;
        target.accuracy = accuracy;
        target.evasion = evasion;
        // Copies target.skillFlags.length entries, so both arrays must be at least that long.
        System.arraycopy(skillFlags, 0, target.skillFlags, 0, target.skillFlags.length);
        target.learned = learned;
        target.charIndex = charIndex;
        target.exp = exp;
        target.growthType = growthType;
        target.dead = dead;
    }

    /** Adds experience and recalculates level and stats. */
    public void addExp(GameScreen screen, int expVal) {
        this.exp = jp.co.cymevan.library.MathUtils.clampOffset(this.exp, 0, Integer.MAX_VALUE, expVal);
        recalculate(screen);
    }

    /**
     * Assign a character to this battle slot.
     * Sets exp to the threshold of the given level and recalculates stats.
     *
     * @param charIndex index into the character templates
     * @param level starting level
     * @param growthType growth type
     * @param dead dead flag
     * @param notify whether to update the screen's flags and story events
     */
    public void assign(GameScreen screen, int charIndex, int level, int growthType, boolean dead, boolean notify) {
        active = true;
        this.charIndex = charIndex;
        this.growthType = growthType;
        this.dead = dead;

        int tableIdx = screen.enemies2[this.charIndex].mpBase;
        this.level = level;
        // Starting exp is the threshold for the given level. Level must be 1 or more, or the index
        // is -1.
        this.exp = screen.eventFlags[tableIdx + 1][this.level - 1];
        recalculate(screen);

        if (notify) {
    		screen.checkFlag8(charIndex);
    		screen.updateStoryEvents();
	    }
    }


    /** Reassigns the template's default character at level 1. */
    public void assignDefault(GameScreen screen, boolean notify) {
        // Level 1 and growth type 0; the dead flag is kept.
        this.assign(screen, screen.enemies2[this.charIndex].spriteId, 1, 0, this.dead, notify);
    }

    /** Returns the template's id for slot 0 or 1, otherwise -1. */
    public int getEquippedId(GameScreen screen, int slot) {
        int val = -1;
        if (slot == 0) {
            val = screen.enemies2[this.charIndex].resist;
        } else if (slot == 1) {
            val = screen.enemies2[this.charIndex].skillId;
        }
        return val;
    }

    /**
     * Recalculate level and stats from current exp value.
     * Finds the effective level from the exp table, then recomputes all stats.
     */
    public void recalculate(GameScreen screen) {
        int i = 0;

        int tableIdx = screen.enemies2[charIndex].mpBase;

        // Step 1a: Get max level from the growth type
        maxLevel = EnemyTemplate.getExpForLevel(this.growthType);

        // Step 1b: Clamp exp to the exp of the max level
        int maxexp = screen.eventFlags[getTableIndex(screen)][maxLevel - 1];
        // Caps exp at the max level's threshold, so the level count below cannot pass maxLevel.
        exp = jp.co.cymevan.library.MathUtils.clamp(exp, maxexp);

        // Step 1c: Count the level thresholds reached by the current exp
        int lv;
        // The level is the number of thresholds reached. With exp below the first threshold, the
        // level is 0.
        for (lv = 0; lv < maxLevel && this.exp >= screen.eventFlags[tableIdx + 1][lv]; lv++) {
		}
        level = lv;

        // Step 2: Recalculate all stats based on level and growth rates
        EnemyTemplate data = screen.enemies2[charIndex];
        // Integer division happens after the multiply. With growth 50 at level 20, 1000 / 99 gives
        // 10.
        attack = (data.magicDefenseBase + level * data.attackGrowth / 99);
        defense = (data.speedBase + level * data.defenseGrowth / 99);
        magic = (data.luckBase + level * data.magicGrowth / 99);
        magicDefense = (data.evasionBase + level * data.speedGrowth / 99);
        speed = (data.accuracyBase + level * data.magicDefenseGrowth / 99);
        accuracy = (data.hpGrowth + level * data.luckGrowth / 99);
        evasion = (data.mpGrowth + level * data.accuracyGrowth / 99);

        // Step 3: Check if this character is in the active party
        learned = false;
        for (; i < 4; i++) {
            // Compares by reference: this must be the same instance held in screen.enemies.
            if (screen.characters[i].visible && screen.enemies[screen.characters[i].raceId] == this) {
                learned = true;
                break;
            }
        }
    }
}
