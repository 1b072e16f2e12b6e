/*
 * Holds one template's base and growth stats, rewards, drop data and sprite fields, all zero or
 * empty on construction. BattleStats reads it: mpBase + 1 picks the exp table row in
 * screen.eventFlags, resist and skillId are the ids returned for slots 0 and 1, and spriteId is
 * the character index used for the default assignment.
 */
package syronor.hitpoint.lumo;

public final class EnemyTemplate {

    public short hpBase;
    public short mpBase;
    public short magicBase;
    public short attackBase;
    public short defenseBase;
    public short speedBase;
    /**
     * BattleStats.recalculate pairs bases and growths by position, not by name: attack is
     * magicDefenseBase + level * attackGrowth / 99.
     */
    public short magicDefenseBase;
    public short luckBase;
    public short accuracyBase;
    public short evasionBase;
    public short hpGrowth;
    public short mpGrowth;
    public short attackGrowth;
    public short defenseGrowth;
    public short magicGrowth;
    public short magicDefenseGrowth;
    public short speedGrowth;
    public short luckGrowth;
    public short accuracyGrowth;
    public short evasionGrowth;
    public byte kind;
    public int exp;
    public short rewardGold;
    public short rewardExp;
    public short dropRate;
    public short dropItem;
    public short stealRate;
    public short weakness;
    public short resist;
    public short skillId;
    public int flags;
    public short width;
    public short height;
    public short spriteId;
    public short animId;
    public String name;
    public String iconPath;

    EnemyTemplate() {
    	hpBase = 0;
        mpBase = 0;
        magicBase = 0;
        attackBase = 0;
        defenseBase = 0;
        exp = 0;
        magicDefenseBase = 0;
        speedBase = 0;
        luckBase = 0;
        accuracyBase = 0;
        evasionBase = 0;
        hpGrowth = 0;
        mpGrowth = 0;
        attackGrowth = 0;
        defenseGrowth = 0;
        magicGrowth = 0;
        magicDefenseGrowth = 0;
        speedGrowth = 0;
        luckGrowth = 0;
        accuracyGrowth = 0;
        evasionGrowth = 0;
        rewardGold = 0;
        rewardExp = 0;
        dropRate = 0;
        dropItem = 0;
        stealRate = 0;
        weakness = 0;
        resist = 0;
        skillId = 0;
        flags = 0;
        width = 0;
        height = 0;
        spriteId = 0;
        animId = 0;
        name = "";
        iconPath = "";
    }

    /** Maximum level for a growth type: 20 + growthType * 20, limited by 99. */
    public static int getExpForLevel(int growthType) {
        // Worked values: growth type 0 gives 20, 2 gives 60, and 4 would give 100 but is held at
        // 99.
        return jp.co.cymevan.library.MathUtils.clamp(20 + growthType * 20, 99);
    }
}
