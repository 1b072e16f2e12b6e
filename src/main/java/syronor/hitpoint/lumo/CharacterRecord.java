/*
 * Plain record of one character: four slots, each described by the same index in the three slot
 * arrays, plus stats, a cost, a count and two strings.
 */
package syronor.hitpoint.lumo;

/**
 * Character record with four slots of three values each.
 */
public final class CharacterRecord {

    // Slots: [0..3]
    public int[] slotItems;
    public int[] slotLevels;
    public int[] slotCounts;

    public int index;
    public int category;
    public String title;

    public int power;
    public int defense;
    public int speed;
    public int rate;
    public int range;
    public int cost;
    public int count;

    public String description;

    public CharacterRecord() {
        slotItems = new int[4];
        slotLevels = new int[4];
        slotCounts = new int[4];
        index = 0;
        category = 0;
        title = "";
        power = 0;
        defense = 0;
        speed = 0;
        rate = 0;
        range = 0;
        cost = 0;
        description = "";
        count = 0;
        // Every slot starts with item, level and count 0, and both strings start empty rather than
        // null.
        for (int i = 0; i < 4; i++) {
            slotItems[i] = 0;
            slotLevels[i] = 0;
            slotCounts[i] = 0;
        }
    }
}
