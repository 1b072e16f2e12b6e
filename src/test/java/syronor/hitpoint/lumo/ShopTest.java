/*
 * Exercises the town shops through a GameHost: the weapon and armour shops reached from home
 * slots, the crystal shop reached by scene index 8, and ShopMenu in its buy, sell, stone and bulk
 * modes. Tests tap the shared animFrames and buttons arrays and read each shop's private list
 * array by reflection. They assert on currentState or step, on stock in itemStock, and on money in
 * counters2[2] or crystals in points. Buying takes an item's gold per unit and selling pays its
 * exp per unit, so expected totals are worked out from items[item].
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {
    /**
     * Each shop class keeps its list menus in a differently named private array, so the field name
     * is picked by the scene's class. In these tests k 0 is the buy list and k 1 the sell list.
     */
    private static SelectableListMenu list(ScreenState scene, int k) throws Exception {
        Field f = scene.getClass().getDeclaredField(scene instanceof ArmorShop ? "itemCaches"
                : scene instanceof CrystalShop ? "subMenus" : "itemLists");
        // setAccessible lets the reflective read succeed whatever the field's access, and
        // getDeclaredField only searches the scene's own class.
        f.setAccessible(true);
        return ((SelectableListMenu[]) f.get(scene))[k];
    }

    // Home, then the shop's building (built) by its home slot (5: weapons, 6: armor).
    private static GameHost openShop(int slot, int money) throws Exception {
        GameHost host = new GameHost();
        GameScreen game = host.game;
        // counters2[2] is the money that every buy and sell assertion below checks against.
        game.attackCounts[0] = 1;
        game.attackCounts[1] = 1;
        game.counters2[2] = money;
        // Two frames let home settle before its slot is tapped.
        host.waitFrames(2);
        HomeTest.tapSlot(host, slot);
        return host;
    }

    // The weapon shop's buy list of weapon kind 0.
    private static GameHost openWeaponList(int money) throws Exception {
        GameHost host = openShop(5, money);
        GameScreen game = host.game;
        host.tap(game.animFrames[0]);           // buy
        // State 10 is the choice of kind and state 20 the item list that the tapped kind opens.
        assertEquals(10, game.currentScene.currentState);
        host.tap(game.animFrames[3]);           // the first kind
        assertEquals(20, game.currentScene.currentState);
        return host;
    }

    @Test
    public void buyTwoOfAnItemInTheWeaponShop() throws Exception {
        GameHost host = openWeaponList(10000);
        try {
            GameScreen game = host.game;
            // Tapping row 0 puts its item into selectedItem and opens the count dialog, state 30.
            host.tap(list(game.currentScene, 0), 0);
            assertEquals(30, game.currentScene.currentState);
            int item = game.selectedItem;
            host.tap(game.animFrames[12]);      // +1
            // The count starts at 1, so one +1 makes 2.
            assertEquals(2, game.bonusPoints);
            host.tap(game.animFrames[11]);      // confirm
            assertEquals(20, game.currentScene.currentState);
            assertEquals(2, game.itemStock[item]);
            // For example, an item costing 300 gold leaves 10000 − 600 = 9400.
            assertEquals(10000 - 2 * game.items[item].gold, game.counters2[2]);
        } finally {
            host.close();
        }
    }

    // From a shop's top, with no money and three of the item: sell, the kind's button, its row, +1, OK sells two.
    private static void sellTwoOfTheFirstItem(GameHost host, int kindButton, int item) throws Exception {
        GameScreen game = host.game;
        host.tap(game.animFrames[1]);       // sell
        host.tap(game.animFrames[kindButton]);
        // State 40 is the sell list and 50 its count dialog. With 3 held and the money at 0,
        // selling two leaves 1 in stock and exactly 2 × exp in money.
        assertEquals(40, game.currentScene.currentState);
        host.tap(list(game.currentScene, 1), 0);
        assertEquals(50, game.currentScene.currentState);
        host.tap(game.animFrames[12]);      // +1: sell two
        host.tap(game.animFrames[11]);
        assertEquals(1, game.itemStock[item]);
        assertEquals(2 * game.items[item].exp, game.counters2[2]);
    }

    @Test
    public void sellPartOfTheStockInTheWeaponShop() throws Exception {
        GameHost host = openShop(5, 0);
        try {
            GameScreen game = host.game;
            // Item 1 is the item sold; item 2, also held, gives the sell list another row, while
            // row 0 must still be item 1.
            game.itemStock[1] = 3;
            game.itemStock[2] = 1;
            sellTwoOfTheFirstItem(host, 3, 1);
        } finally {
            host.close();
        }
    }

    // A buy refused for too little Kirari leaves its dialog's buttons off; the sell dialog after it shares them and
    // still counts and sells.
    @Test
    public void theSellDialogWorksAfterARefusedBuy() throws Exception {
        GameHost host = openWeaponList(0);
        try {
            refuseTheFirstRowThenSellTwo(host, 1, 2, 3);            // back to the kinds, the shop; weapons
        } finally {
            host.close();
        }
    }

    @Test
    public void theArmorShopsSellDialogWorksAfterARefusedBuy() throws Exception {
        GameHost host = openShop(6, 0);
        try {
            host.tap(host.game.animFrames[0]);                      // buy: the list
            refuseTheFirstRowThenSellTwo(host, 13, 1, 4);           // back to the shop; armour
        } finally {
            host.close();
        }
    }

    // From a buy list whose first row is item, holding three and no money: that row's buy is refused, its Back and
    // the given number of list Backs lead to the shop's top, where two are sold through the kind's button.
    private static void refuseTheFirstRowThenSellTwo(GameHost host, int item, int backs, int kindButton)
            throws Exception {
        GameScreen game = host.game;
        game.itemStock[item] = 3;
        host.tap(list(game.currentScene, 0), 0);
        host.tap(game.animFrames[11]);      // refused
        assertEquals(30, game.currentScene.currentState);
        // animFrames[10] is the count dialog's Back and animFrames[9] each list's Back. The weapon
        // shop needs two (items, then kinds) and the armour shop one.
        host.tap(game.animFrames[10]);
        for (int i = 0; i < backs; i++) {
            host.tap(game.animFrames[9]);
        }
        sellTwoOfTheFirstItem(host, kindButton, item);
    }

    @Test
    public void buyArmorInTheArmorShop() throws Exception {
        GameHost host = openShop(6, 5000);
        try {
            GameScreen game = host.game;
            host.tap(game.animFrames[0]);       // buy
            assertEquals(20, game.currentScene.currentState);
            assertArrayEquals(new int[] { 13, 14 }, game.shopItemIds);   // Lv1: the armour of grades 1 and 2
            host.tap(list(game.currentScene, 0), 1);
            // The armour list records its pick in selectedSlot, not selectedItem. Kind 6 confirms
            // the row is armour.
            int item = game.selectedSlot;
            assertEquals(6, game.items[item].kind);
            // No +1, so exactly one piece is bought at its gold price.
            host.tap(game.animFrames[11]);
            assertEquals(1, game.itemStock[item]);
            assertEquals(5000 - game.items[item].gold, game.counters2[2]);
        } finally {
            host.close();
        }
    }

    // A first visit: the introduction stays until tapped, then the notice; only then is the visit marked.
    @Test
    public void theCrystalShopsIntroductionWaitsForATap() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // Index 8 is the crystal shop, and flags2[45] is still 0, so the introduction shows
            // first.
            game.setMapIndex(8);
            host.waitFrames(30);
            ShopData data = game.battleEngine;
            assertEquals(game.language == 0 ? data.introTextJa : data.introTextEn, game.battleUi.fullText);
            assertEquals(0, game.flags2[45]);
            // The tap advances the text. Language 0 picks the Japanese strings, any other value
            // the English ones.
            host.tap(480, 320);
            assertEquals(game.language == 0 ? data.noticeTextJa : data.noticeTextEn, game.battleUi.fullText);
            assertEquals(1, game.flags2[45]);
            host.waitFrames(30);
            host.tap(480, 320);
            // After the notice is tapped the crystal shop's rowMenu reaches state 1, the same
            // state the crystal purchase returns to.
            assertEquals(1, game.rowMenu.state);
        } finally {
            host.close();
        }
    }

    // The crystal shop (its introduction read) with the given crystals, then its item shop's categories.
    private static void openCrystalItemShop(GameHost host, int crystals) throws Exception {
        GameScreen game = host.game;
        game.points = crystals;
        game.flags2[45] = 1;                 // its introduction was read
        host.step(0);
        game.setMapIndex(8);                 // no building leads there: the scene table's index
        host.waitFrames(30);
        // Row 1 of the same dialog buys crystals, pressed in the test below.
        host.tap(game.dialogs[2], 0);        // the item shop
        host.waitFrames(10);
    }

    @Test
    public void buyInTheCrystalShopWithCrystals() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            openCrystalItemShop(host, 400);
            CrystalShop shop = game.rowMenu;
            host.tap(game.animFrames[4]);        // the second category: materials
            assertEquals(20, shop.currentState);
            host.tap(list(shop, 0), 0);
            assertEquals(30, shop.currentState);
            // The crystal shop keeps the chosen category row in currentTown. itemTable[row] holds
            // the item id at 0 and its crystal price at 1.
            int row = game.currentTown;
            int item = game.battleEngine.itemTable[row][0];
            host.tap(game.animFrames[11]);
            assertEquals(400 - game.battleEngine.itemTable[row][1], game.points);
            assertEquals(1, game.itemStock[item]);
            // Two back keys return from the count dialog to the menu holding dialogs[2].
            host.key(android.view.KeyEvent.KEYCODE_BACK);
            host.key(android.view.KeyEvent.KEYCODE_BACK);
            host.waitFrames(10);
            // Buying crystals hands the product ids to the purchase screen, which answers unpaid.
            host.press(game.dialogs[2], 1);
            host.idleUntil(() -> shadowOf(host.activity).peekNextStartedActivity() != null);
            // The purchase screen is another activity, and pausing then resuming the host is how
            // the game sees the return without a purchase, so points stay unchanged.
            host.controller.pause().resume();    // back from the purchase screen, nothing bought
            host.waitFrames(5);
            assertEquals(400 - game.battleEngine.itemTable[row][1], game.points);
            assertEquals(1, game.rowMenu.state);
        } finally {
            host.close();
        }
    }

    @Test
    public void aWeaponBoughtInTheCrystalShopIsEquipped() throws Exception {
        GameHost host = CharacterMenuTest.openMenu();
        try {
            GameScreen game = host.game;
            openCrystalItemShop(host, 150);
            host.tap(game.animFrames[5]);        // equipment
            host.tap(list(game.rowMenu, 0), 0);
            // The equipment row costs all 150 crystals, so points drop to 0 and item 86 is added.
            host.tap(game.animFrames[11]);
            assertEquals(0, game.points);
            assertEquals(1, game.itemStock[86]);
            game.setMapIndex(9);
            host.waitFrames(10);
            CharacterMenuTest.openEquipment(host, 0);
            CharacterMenuTest.equip(host, 0, 1);    // rows: the worn sword 1, then the one bought
            // Row 1 of the equipment list is the bought item, so character 0's first equipment id
            // becomes 86.
            assertEquals(86, game.characters[0].equipmentIds[0]);
        } finally {
            host.close();
        }
    }

    @Test
    public void theShopMenuBuysTheChosenCountAtCheckout() throws Exception {
        buyThreeInTheShopMenu(1);       // buy mode
    }

    /**
     * mode goes straight to openShopMenu; the only caller passes 1, the buy mode.
     */
    private static void buyThreeInTheShopMenu(int mode) throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            game.counters2[2] = 10000;
            host.step(0);
            game.openShopMenu(mode);                         // as GameScreen opens it
            host.waitFrames(70);
            // introPending is set only until the buy menu's introduction has been read, so the tap
            // is skipped when it is already gone.
            if (game.battle.introPending) {
                host.tap(480, 320);                          // the buy menu's introduction, once
            }
            SelectableListMenu list = game.shopMenu.slots[0];
            host.tap(list, 1);
            int item = game.shopMenu.selectedId;
            assertEquals(2, game.shopMenu.step);             // the count window
            // Count rows start at 0, so row 3 picks 3, which list.getValue(1, 5) then reports.
            host.tap(game.shopMenu.selectWindow, 3);
            assertEquals(3, list.getValue(1, 5));
            host.tap(game.buttons[4]);                       // checkout
            assertEquals(3, game.shopMenu.step);
            host.tap(game.confirmDialog, 1);
            // Eighty frames let the confirmation finish before stock and money are read.
            host.waitFrames(80);
            assertEquals(3, game.itemStock[item]);
            assertEquals(10000 - 3 * game.items[item].gold, game.counters2[2]);
        } finally {
            host.close();
        }
    }

    @Test
    public void theShopMenuSellsInItsSellMode() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            game.itemStock[2] = 4;
            host.step(0);
            game.openShopMenu(game.shopMenu.modeBuy);
            host.waitFrames(70);
            host.tap(480, 320);
            host.tap(game.buttons[5]);                       // buy / sell
            // In sell mode the list shown is the one at cursor, so it is read from there rather
            // than from slot 0.
            assertEquals(1, game.shopMenu.sellMode);
            SelectableListMenu list = game.shopMenu.slots[game.shopMenu.cursor];
            host.tap(list, 0);
            assertEquals(2, game.shopMenu.selectedId);
            // Row 2 sells two of the four held, leaving 2 and paying 2 × exp from a balance of 0.
            host.tap(game.shopMenu.selectWindow, 2);
            host.tap(game.buttons[4]);
            host.tap(game.confirmDialog, 1);
            host.waitFrames(80);
            assertEquals(2, game.itemStock[2]);
            assertEquals(2 * game.items[2].exp, game.counters2[2]);
        } finally {
            host.close();
        }
    }

    @Test
    public void theStoneModeConfirmsItsPurchaseMovesNothingAndTurnsToItsSellList() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            game.counters2[2] = 1000;
            host.step(0);
            game.openShopMenu(game.shopMenu.modeStone);
            host.waitFrames(70);
            host.tap(480, 320);                              // the introduction
            host.tap(game.shopMenu.slots[0], 1);
            assertEquals(1, game.shopMenu.selectWindow.getItemCount());    // no cap worked out yet: 0 only
            host.tap(game.shopMenu.selectWindow, 0);
            host.tap(game.buttons[4]);                       // nothing picked: no checkout
            assertEquals(1, game.shopMenu.step);

            game.openShopMenu(game.shopMenu.modeBuy);        // the buy mode's count window works out the cap
            host.waitFrames(10);
            host.tap(game.shopMenu.slots[0], 1);
            // Integer division: with 1000 money and a price of 300, for example, cap is 3 and the
            // count window offers rows 0 to 3, that is cap + 1.
            int cap = 1000 / game.items[game.shopMenu.selectedId].gold;
            game.openShopMenu(game.shopMenu.modeStone);
            host.waitFrames(10);
            host.tap(game.shopMenu.slots[0], 1);
            assertEquals(cap + 1, game.shopMenu.selectWindow.getItemCount());
            host.tap(game.shopMenu.selectWindow, 2);
            host.tap(game.buttons[4]);
            host.tap(game.confirmDialog, 1);
            host.waitFrames(80);
            // The money stays 1000 and no stock is added, so the confirmed stone purchase moves
            // nothing before the menu turns to its sell list.
            assertEquals(1000, game.counters2[2]);
            assertEquals(0, game.itemStock[game.shopMenu.selectedId]);
            assertEquals(1, game.shopMenu.sellMode);
            assertEquals(0, game.shopMenu.slots[0].getItemCount());        // nothing held to sell
        } finally {
            host.close();
        }
    }

    // ShopMenu's bulk mode (goods for crystals), opened with the given crystals.
    private static GameHost openBulkMode(int crystals) throws Exception {
        GameHost host = new GameHost();
        // points holds crystals, while counters2[2] holds the money the other modes use.
        host.game.points = crystals;
        host.step(0);
        host.game.openShopMenu(host.game.shopMenu.modeBulk);
        host.waitFrames(10);
        return host;
    }

    @Test
    public void theBulkModeChargesCrystalsForTheGoodsPicked() throws Exception {
        GameHost host = openBulkMode(100);
        try {
            GameScreen game = host.game;
            host.tap(game.shopMenu.slots[0], 0);             // the combined list: 10 crystals each
            // 100 crystals at 10 each allow counts 0 to 10, 11 rows. Picking 3 costs 30 and leaves
            // 70.
            assertEquals(11, game.shopMenu.selectWindow.getItemCount());
            host.tap(game.shopMenu.selectWindow, 3);
            host.tap(game.buttons[4]);
            host.tap(game.confirmDialog, 1);
            host.waitFrames(80);
            assertEquals(3, game.goodsCounts[0]);
            assertEquals(70, game.points);
        } finally {
            host.close();
        }
    }

    @Test
    public void theBulkCountIsCappedByCrystalsAndByTheGoodsLimit() throws Exception {
        GameHost host = openBulkMode(100);
        try {
            GameScreen game = host.game;
            game.goodsCounts[2] = 1;
            host.tap(game.shopMenu.slots[0], 2);             // 150 crystals: none affordable, no count window
            assertEquals(1, game.shopMenu.step);
            // Crystals are raised so that only the goods limit caps the count: with 1 already
            // held, the rows are 4 − 1 + 1 = 4.
            game.points = 10000;
            host.tap(game.shopMenu.slots[0], 2);             // at most 4 held: 0 to 3 more
            assertEquals(4, game.shopMenu.selectWindow.getItemCount());
        } finally {
            host.close();
        }
    }

    @Test
    public void aPurchaseIsRefusedWhenMoneyIsShort() throws Exception {
        GameHost host = openWeaponList(0);
        try {
            GameScreen game = host.game;
            host.tap(list(game.currentScene, 0), 0);
            int item = game.selectedItem;
            // With 0 money the confirm is refused: stock stays 0 and the money is not taken below
            // zero.
            host.tap(game.animFrames[11]);
            assertEquals(0, game.itemStock[item]);
            assertEquals(0, game.counters2[2]);
        } finally {
            host.close();
        }
    }
}
