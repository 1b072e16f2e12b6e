/*
 * Holds one combatant's stat fields plus seven status timers and values; the static helpers
 * instead change screen.itemStock for one item index and call screen.lookupStat after each change.
 */
package syronor.hitpoint.lumo;

public final class HpStatus {

    public short maxHp;
    public short maxMp;
    public short attack;
    public byte defense;
    public byte magic;
    public short speed;
    public byte growth;
    public short luck;
    public byte kind;
    public byte level;
    public int exp;
    public int gold;
    public String nameLabel;
    public String iconPath;
    public int index;
    public byte[] statusTimers;
    public short[] statusValues;
    public byte[] flags;

    public HpStatus(int index) {
        this.index = index;
        statusTimers = new byte[7];
        statusValues = new short[7];
        flags = new byte[2];
        this.nameLabel = "";
        this.iconPath = "";
        kind = 0;
        level = 0;
    }

    /** Adds to the item stock, clamped to 0..99, and returns the new count. */
    public static int addHp(GameScreen screen, int itemIdx, int hpVal) {
        // The stock plus hpVal is kept within 0..99, so 95 plus 10 stores 99, which fits the byte
        // cast.
        screen.itemStock[itemIdx] = (byte) jp.co.cymevan.library.MathUtils.clampOffset(screen.itemStock[itemIdx], 0, 99, hpVal);
        screen.lookupStat(itemIdx);
		// Both bit flags are set only while stock is above zero; reaching 0 leaves them unchanged.
		if (screen.itemStock[itemIdx] > 0) {
			screen.bitFlag(0, 0, itemIdx);
			screen.bitFlag(1, 0, itemIdx);
		}
        return screen.itemStock[itemIdx];
    }

    /** Subtracts from the item stock, not below 0, and returns the new count. */
    public static int reduceHp(GameScreen screen, int itemIdx, int hpVal) {
        screen.itemStock[itemIdx] -= hpVal;
        // A larger subtraction is floored: stock 3 minus 5 gives -2, stored as 0.
        if (!(screen.itemStock[itemIdx] >= 0)) {
			screen.itemStock[itemIdx] = 0;
		}
        screen.lookupStat(itemIdx);
        return screen.itemStock[itemIdx];
    }
}
