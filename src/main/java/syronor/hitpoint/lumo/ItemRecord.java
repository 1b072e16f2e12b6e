/*
 * Plain item data: four equip ids, three stat bonuses, price, rarity and two names, all zeroed or
 * empty on construction so no field starts null.
 */
package syronor.hitpoint.lumo;

/**
 * Item record.
 */
public final class ItemRecord {
    public int[] equipIds;      // [0..3]
    public int[] statBonuses;   // [0..2]
    public int price;
    public int rarity;
    public String name;
    public String iconName;

    public ItemRecord() {
        equipIds = new int[4];
        statBonuses = new int[3];
        price = 0;
        rarity = 0;
        name = "";
        iconName = "";
        for (int i = 0; i < 4; i++) {
            equipIds[i] = 0;
        }
        for (int i = 0; i < 3; i++) {
            statBonuses[i] = 0;
        }
    }
}
