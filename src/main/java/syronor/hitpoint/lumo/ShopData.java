/*
 * Holds fixed shop tables and texts: itemTable has rows of nine ints, purchaseTable has rows of
 * three strings, and there are intro and notice texts in Japanese and English. Both tables have 32
 * rows, so one row index fits either table.
 */
package syronor.hitpoint.lumo;

public final class ShopData {
    /**
     * In every row exactly one of columns 3, 4 and 5 is 1. Column 4 is set for rows 0–1, column 3
     * for rows 2–12, and column 5 for rows 13–31. Column 8 is 99, 4 or 1 for those same groups.
     * Column 6 is 1 only in rows 1, 9–12 and 27. Columns 2 and 7 are always 0.
     */
    public int[][] itemTable = {
        {925, 10, 0, 0, 1, 0, 0, 0, 99},
        {1200, 5, 0, 0, 1, 0, 1, 0, 99},
        {86, 150, 0, 1, 0, 0, 0, 0, 4},
        {87, 150, 0, 1, 0, 0, 0, 0, 4},
        {88, 150, 0, 1, 0, 0, 0, 0, 4},
        {89, 150, 0, 1, 0, 0, 0, 0, 4},
        {90, 150, 0, 1, 0, 0, 0, 0, 4},
        {91, 150, 0, 1, 0, 0, 0, 0, 4},
        {331, 150, 0, 1, 0, 0, 0, 0, 4},
        {601, 500, 0, 1, 0, 0, 1, 0, 4},
        {602, 500, 0, 1, 0, 0, 1, 0, 4},
        {603, 300, 0, 1, 0, 0, 1, 0, 4},
        {604, 300, 0, 1, 0, 0, 1, 0, 4},
        {1251, 30, 0, 0, 0, 1, 0, 0, 1},
        {1252, 30, 0, 0, 0, 1, 0, 0, 1},
        {1253, 30, 0, 0, 0, 1, 0, 0, 1},
        {1254, 30, 0, 0, 0, 1, 0, 0, 1},
        {1255, 30, 0, 0, 0, 1, 0, 0, 1},
        {1256, 30, 0, 0, 0, 1, 0, 0, 1},
        {1257, 30, 0, 0, 0, 1, 0, 0, 1},
        {1258, 30, 0, 0, 0, 1, 0, 0, 1},
        {1259, 30, 0, 0, 0, 1, 0, 0, 1},
        {1260, 30, 0, 0, 0, 1, 0, 0, 1},
        {1261, 30, 0, 0, 0, 1, 0, 0, 1},
        {1262, 30, 0, 0, 0, 1, 0, 0, 1},
        {1263, 30, 0, 0, 0, 1, 0, 0, 1},
        {1264, 30, 0, 0, 0, 1, 0, 0, 1},
        {1265, 30, 0, 0, 0, 1, 1, 0, 1},
        {1266, 30, 0, 0, 0, 1, 0, 0, 1},
        {1267, 30, 0, 0, 0, 1, 0, 0, 1},
        {1268, 30, 0, 0, 0, 1, 0, 0, 1},
        {1269, 30, 0, 0, 0, 1, 0, 0, 1}
    };
    /**
     * The first two strings are the same in every row. The numbers inside the third string do not
     * follow row order: rows 15–19 hold special_03, 05, 07, 09 and 11, and rows 20–24 hold 04, 06,
     * 08, 10 and 12. Lookups must therefore use the row index, not the number in the name.
     */
    public String[][] purchaseTable = {
        {"lumo_kakin", "buy", "item_01_Item_mashouseki"},
        {"lumo_kakin", "buy", "item_02_Item_feverticket"},
        {"lumo_kakin", "buy", "item_03_Weapon_sword"},
        {"lumo_kakin", "buy", "item_04_Weapon_allow"},
        {"lumo_kakin", "buy", "item_05_Weapon_gun"},
        {"lumo_kakin", "buy", "item_06_Weapon_knuckle"},
        {"lumo_kakin", "buy", "item_07_Weapon_wand"},
        {"lumo_kakin", "buy", "item_08_Weapon_mace"},
        {"lumo_kakin", "buy", "item_09_Armor_armor"},
        {"lumo_kakin", "buy", "item_10_Acc_hp_ring"},
        {"lumo_kakin", "buy", "item_11_Acc_sp_ring"},
        {"lumo_kakin", "buy", "item_12_Acc_agi_ring"},
        {"lumo_kakin", "buy", "item_13_Acc_lucky_ring"},
        {"lumo_kakin", "buy", "special_01_buturi_lv2"},
        {"lumo_kakin", "buy", "special_02_buturi_lv3"},
        {"lumo_kakin", "buy", "special_03_fire_lv1"},
        {"lumo_kakin", "buy", "special_05_water_lv1"},
        {"lumo_kakin", "buy", "special_07_tree_lv1"},
        {"lumo_kakin", "buy", "special_09_light_lv1"},
        {"lumo_kakin", "buy", "special_11_dark_lv1"},
        {"lumo_kakin", "buy", "special_04_fire_lv2"},
        {"lumo_kakin", "buy", "special_06_water_lv2"},
        {"lumo_kakin", "buy", "special_08_tree_lv2"},
        {"lumo_kakin", "buy", "special_10_light_lv2"},
        {"lumo_kakin", "buy", "special_12_dark_lv2"},
        {"lumo_kakin", "buy", "special_13_heal_lv1"},
        {"lumo_kakin", "buy", "special_14_heal_lv2"},
        {"lumo_kakin", "buy", "special_15_heal_lv3"},
        {"lumo_kakin", "buy", "special_16_support_lv1"},
        {"lumo_kakin", "buy", "special_17_support_lv2"},
        {"lumo_kakin", "buy", "special_18_support_lv3"},
        {"lumo_kakin", "buy", "special_19_support_lv4"}
    };
    /**
     * The Japanese texts use %r between lines. shopTextJa and shopNoteTextJa have no English
     * counterparts in this class.
     */
    public String introTextJa = "ここでは、ゲームをより楽しんでいただく%rためのアイテムを入手できます%rアイテム入手には「クリスタル」を消費します%r「クリスタル」はゲーム内で入手されるほか、%r追加でご購入いただくこともできます";
    public String noticeTextJa = " 【ご注意】%rクリスタルご購入時には通信が発生しますが、%r通信トラブルなどの原因により、まれに%rクリスタルの購入が失敗することがあります%rこの場合はお手数ですが、タイトル画面の%r「お問い合わせ」などからACMEユーザー%rサポートにご連絡下さい。%rトラブル解決のご案内を致します";
    public String shopTextJa = "ショップではクリスタルの購入やクリスタルを使って%r冒険に役立つ便利アイテムや装飾品を%r購入することができます%r%rクリスタルは購入する他にも%rクエストの初回クリアなどで入手できます";
    public String shopNoteTextJa = "ショップのアイテムを購入しなくても%r本作を最後までプレイする事は可能ですが%r攻略をより有利に進めるための便利なアイテムを%rたくさん取り扱っています";
    /**
     * English counterparts exist only for the intro and notice texts.
     */
    public String introTextEn = "Here you can acquire items%rthat allow you to enjoy the game%reven further by spending Crystals.%rCrystals can be obtained in game,%rand additional crystals can be purchased.";
    public String noticeTextEn = "[Notice]%rA network connection is needed when buying Crystals,%rbut purchases may fail in rare cases due to%rnetwork or other issues. If this occurs,%rwe apologize for the inconvenience, but we ask for you%rto contact ACME user support through%rthe \"Contact Us\" button on the title screen%rfor assistance.";
}
