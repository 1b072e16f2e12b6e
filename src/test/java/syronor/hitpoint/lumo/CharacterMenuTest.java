/*
 * Drives the party menu scene through a Robolectric-backed GameHost by tapping fixed layout points
 * and stepping frames. After each tap it checks the menu's state number, the party's data and the
 * game's stock. openMenu builds a two-member party, and helpers such as tapCard, openEquipment,
 * openClassList, openAppearance and typeName tap and step in the order the scene needs before the
 * next tap can land. The scene's private list array is read by reflection so that row contents can
 * be compared. Persistence is checked by asserting on a second GameHost built after the first is
 * closed. The last tests call the game's rule methods directly, without taps.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class CharacterMenuTest {
    // Two members join (as the story's join event does) with the class souls 0 and 1 of three owned;
    // the menu has no building at home and opens by the scene table's index.
    static GameHost openMenu() throws Exception {
        // The party is set up between hold and the first step, so the first frame stepped already
        // sees the finished party, the owned souls and the map index.
        GameHost host = new GameHost();
        GameScreen game = host.game;
        host.hold();
        // Three pairs whose second values run from 0 to 2, with a count of 3; the class list later
        // shows exactly these three souls as rows 0, 1 and 2.
        game.unlockPairs(new int[][] { { 0, 0 }, { 0, 1 }, { 0, 2 } }, 3);
        for (int m = 0; m < 2; m++) {
            game.characters[m].setup(game, m, 0);
            // Member 0 holds soul 0 and member 1 holds soul 1, which leaves soul 2 free; the class
            // and bonus tests rely on that free soul.
            game.characters[m].raceId = m;
            game.addCharacter(m);
        }
        game.updateCharacterStates();
        game.setMapIndex(9);
        // One step followed by ten idle frames lets the scene finish opening, so every test starts
        // with the menu in state 0, the card view.
        host.step(1);
        host.waitFrames(10);
        return host;
    }

    static SelectableListMenu list(GameHost host, int k) throws Exception {
        // The field is private, so reflection reads it. Index k picks one list as the tests use
        // them: 0 for equipment candidates, 1 for classes, 2 for sort settings, 3 for weapon
        // kinds, 5 and 6 for party bonuses, and 8 for missions.
        Field f = CharacterMenuScene.class.getDeclaredField("menus");
        f.setAccessible(true);
        return ((SelectableListMenu[]) f.get(host.game.infoMenu))[k];
    }

    // Party card k: two per column, 380 across and 264 down from 20, 30
    static void tapCard(GameHost host, int k) {
        // Integer division gives the column and the remainder gives the row, and adding 190 and
        // 132 puts the tap at the card's centre. For example, k = 3 gives x = 1 * 380 + 210 = 590
        // and y = 1 * 264 + 162 = 426.
        host.tap(k / 2 * 380 + 20 + 190, k % 2 * 264 + 30 + 132);
    }

    @Test
    public void partyCardsOpenEachMembersStatusSheet() throws Exception {
        GameHost host = openMenu();
        try {
            CharacterMenuScene menu = host.game.infoMenu;
            assertEquals(0, menu.currentState);
            // Each member's sheet is opened and closed again before the next card is tapped, so
            // the second tap also checks that the back button restored the card view.
            for (int m = 1; m >= 0; m--) {
                tapCard(host, m);
                assertEquals(5, menu.currentState);
                assertEquals(m, menu.selectedMember);
                host.step(3);                     // the sheet draws (what a frame throws fails here)
                host.tap(menu.controlButtons[4]);   // back to the cards
                assertEquals(0, menu.currentState);
                // The cards get a few frames to redraw before the next tap.
                host.waitFrames(5);
            }
            // k = 2 is the first card in the second column (x 590, y 162); with only two members
            // it is empty, so the state stays 0.
            tapCard(host, 2);                     // no member has joined there
            assertEquals(0, menu.currentState);
        } finally {
            host.close();
        }
    }

    // Card k, then its equipment sheet (the equipment area of the status sheet)
    static void openEquipment(GameHost host, int k) throws Exception {
        tapCard(host, k);
        host.step(2);
        // The point is an origin plus half a size, the same centre pattern tapCard uses, and it
        // lands in the sheet's equipment area.
        host.tap(498 + 150, 132 + 80);
        assertEquals(6, host.game.infoMenu.currentState);
        host.step(2);
    }

    // Slot, then the item in row of the candidates
    static void equip(GameHost host, int slot, int row) throws Exception {
        // host.tap accepts an animFrames entry as a button; for slot buttons the index is the slot
        // number.
        host.tap(host.game.animFrames[slot]);
        assertEquals(11, host.game.infoMenu.currentState);
        host.step(2);
        // Choosing a row equips the item and returns to the equipment sheet (state 6).
        host.tap(list(host, 0), row);
        assertEquals(6, host.game.infoMenu.currentState);
    }

    @Test
    public void equipAWeaponAndAnArmourRecalculatesAndSaves() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            game.itemStock[7] = 1;                // a sword of grade 2 (slot 0)
            game.itemStock[13] = 1;               // an armour (slot 6)
            // The stats are captured before equipping, so the later checks measure only the change
            // the new item brought.
            int attack = game.characters[0].attack;
            int defense = game.characters[0].defense;
            openEquipment(host, 0);
            equip(host, 0, 1);                    // rows: the worn sword 1, then sword 7
            assertEquals(7, game.characters[0].equipmentIds[0]);
            assertEquals(0, game.itemStock[7]);   // worn, out of the stock; the sword taken off is back
            assertEquals(1, game.itemStock[1]);
            // Swapping sword 1 for sword 7 raises attack by exactly 5 from the value read before
            // the change.
            assertEquals(attack + 5, game.characters[0].attack);
            equip(host, 6, 0);
            assertEquals(13, game.characters[0].equipmentIds[6]);
            assertEquals(defense + 5, game.characters[0].defense);
            host.step(2);
        } finally {
            host.close();
        }
        // A fresh host only sees what the closed one stored, so these checks prove that the
        // equipment survived.
        GameHost again = new GameHost();
        try {
            assertEquals(7, again.game.characters[0].equipmentIds[0]);
            assertEquals(13, again.game.characters[0].equipmentIds[6]);
        } finally {
            again.close();
        }
    }

    @Test
    public void aSlotWithNothingToEquipChangesNothing() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            CharacterMenuScene menu = game.infoMenu;
            openEquipment(host, 1);
            host.tap(game.animFrames[3]);         // bows: none owned
            assertEquals(11, menu.currentState);
            host.step(2);
            // The candidate list for this slot is empty.
            assertEquals(0, list(host, 0).getItemCount());
            // A tap where a first row would sit finds no row, so the state stays at the list (11).
            host.tap(290 + 315, 90 + 40);         // where a first row would be
            assertEquals(11, menu.currentState);
            host.tap(game.animFrames[8]);         // back
            assertEquals(6, menu.currentState);
            // The slot still holds 0, meaning nothing equipped.
            assertEquals(0, game.characters[1].equipmentIds[3]);
        } finally {
            host.close();
        }
    }

    // Card k, its class sheet (the class area of the status sheet), then the class list
    static void openClassList(GameHost host, int k) throws Exception {
        tapCard(host, k);
        host.step(2);
        // Like the equipment tap, this is an origin plus half a size, here for the class area; it
        // leads to state 12.
        host.tap(42 + 91, 240 + 103);
        assertEquals(12, host.game.infoMenu.currentState);
        host.step(2);
        host.tap(host.game.animFrames[34]);   // class change
        assertEquals(14, host.game.infoMenu.currentState);
        host.step(2);
    }

    /**
     * Reads column 0 of each row in the order shown; an empty list gives an empty array.
     */
    static int[] rows(SelectableListMenu list) {
        int[] ids = new int[list.getItemCount()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = list.getValue(i, 0);
        }
        return ids;
    }

    @Test
    public void aClassSoulGoesToAMemberAndAHolderTakesTheOldOne() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            CharacterMenuScene menu = game.infoMenu;
            openClassList(host, 0);
            // All three owned souls are listed in id order, including the two the members already
            // hold.
            assertTrue(java.util.Arrays.equals(new int[] { 0, 1, 2 }, rows(list(host, 1))));
            host.tap(list(host, 1), 2);           // the unused soul 2
            assertEquals(12, menu.currentState);
            // The learned flags follow which souls are held: soul 2 becomes held and soul 0, which
            // member 0 gave up, is no longer held.
            assertEquals(2, game.characters[0].raceId);
            assertTrue(game.enemies[2].learned);
            assertTrue(!game.enemies[0].learned);
            host.step(2);
            host.tap(game.animFrames[34]);
            host.step(2);
            // Soul 1 already has a holder, so the two members swap: member 0 takes soul 1 and
            // member 1 receives member 0's previous soul, 2.
            host.tap(list(host, 1), 1);           // soul 1, held by member 1
            assertEquals(1, game.characters[0].raceId);
            assertEquals(2, game.characters[1].raceId);
            assertTrue(game.enemies[1].learned && game.enemies[2].learned && !game.enemies[0].learned);
            host.step(2);
        } finally {
            host.close();
        }
    }

    @Test
    public void theClassListSortsByLevelAndFiltersByWeapon() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            CharacterMenuScene menu = game.infoMenu;
            // The extra experience raises soul 2 above the others, so sorting by level with the
            // highest first puts it in row 0.
            game.enemies[2].addExp(game, 1000);
            openClassList(host, 0);
            host.tap(game.animFrames[10]);        // sort settings
            assertEquals(16, menu.currentState);
            host.step(2);
            host.tap(list(host, 2), 0);           // by level, highest first
            assertEquals(14, menu.currentState);
            assertEquals(2, rows(list(host, 1))[0]);
            host.tap(game.animFrames[10]);
            host.step(2);
            host.tap(game.animFrames[11]);        // ascending
            // Row 3 of the sort settings opens a second list (list 3) rather than closing, which
            // is why the state stays 16.
            host.tap(list(host, 2), 3);           // weapon type: the kinds open
            assertEquals(16, menu.currentState);
            host.step(2);
            host.tap(list(host, 3), 1);           // spears
            assertEquals(14, menu.currentState);
            // Once the spear filter is applied, only soul 1 remains in the class list.
            assertTrue(java.util.Arrays.equals(new int[] { 1 }, rows(list(host, 1))));
            host.step(2);
        } finally {
            host.close();
        }
    }

    // Member k in the picker along the top edge (cells step wide from computeX(0) + 24, 104 high)
    static void tapPicker(GameHost host, int k) {
        // Java's integer division rounds toward zero. If computeX(0) returned -40, step would be 8
        // + 74 = 82, and member 1 would be tapped at x = -40 + 24 + 82 + 41 = 107.
        int step = host.game.computeX(0) * -1 / 5 + 74;
        host.tap(host.game.computeX(0) + 24 + k * step + step / 2, 52);
    }

    // Card k, then the appearance editor from the sheet's side buttons
    static void openAppearance(GameHost host, int k) throws Exception {
        tapCard(host, k);
        host.step(2);
        // Button 6 on the sheet's side opens the editor, state 9.
        host.tap(host.game.infoMenu.memberButtons[6]);
        assertEquals(9, host.game.infoMenu.currentState);
        host.step(2);
    }

    @Test
    public void hairAndEyesAreChosenAppliedAndSaved() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            CharacterMenuScene menu = game.infoMenu;
            openAppearance(host, 0);
            assertEquals(0, menu.hairStyle);
            // Two taps on next move the style from 0 to 2.
            host.tap(game.animFrames[20]);        // next hair style, twice
            host.tap(game.animFrames[20]);
            host.tap(game.animFrames[23]);        // colour 2
            host.tap(game.animFrames[18]);        // the eyes tab
            assertEquals(1, menu.customizeTab);
            // From eye style 0, previous wraps to the top and passes over the locked styles, so it
            // lands on 4.
            host.tap(game.animFrames[19]);        // previous eyes: 9 to 5 are not won yet
            assertEquals(4, menu.eyeStyle);
            host.tap(game.animFrames[22]);        // colour 1
            host.step(2);
            host.tap(game.animFrames[16]);        // OK
            assertEquals(5, menu.currentState);
            // Hair ids are stored in baseHp and eye ids in baseMagic. With the formula checked in
            // appearanceIdsAndTheStylesOpenFromTheStart, that is 2 * 4 + 2 + 1 = 11 and 4 * 4 + 1
            // + 1 = 18.
            assertEquals(GameScreen.hairIdOf(2, 2), game.characters[0].baseHp);
            assertEquals(GameScreen.eyeIdOf(4, 1), game.characters[0].baseMagic);
            host.step(2);
            // This reopens the editor for member 0 and then switches to member 1 through the
            // picker, with no further card tap.
            host.tap(menu.memberButtons[6]);      // member 1: back leaves its look as it was
            tapPicker(host, 1);
            assertEquals(1, menu.selectedMember);
            // The first tap reaches style 0; the second wraps past the locked styles 19 to 8 and
            // lands on 7.
            host.tap(game.animFrames[19]);        // previous hair from style 1, twice: 19 to 8 are locked
            host.tap(game.animFrames[19]);
            assertEquals(7, menu.hairStyle);
            host.tap(menu.controlButtons[4]);
            assertEquals(5, menu.currentState);
            // Leaving with the back button discards the edit, so baseHp still holds hairIdOf(1, 0)
            // = 5.
            assertEquals(GameScreen.hairIdOf(1, 0), game.characters[1].baseHp);
        } finally {
            host.close();
        }
        GameHost again = new GameHost();
        try {
            assertEquals(GameScreen.hairIdOf(2, 2), again.game.characters[0].baseHp);
            assertEquals(GameScreen.eyeIdOf(4, 1), again.game.characters[0].baseMagic);
        } finally {
            again.close();
        }
    }

    // The name button, then the name typed into the dialog and confirmed; the text the field kept
    static String typeName(GameHost host, String name) throws Exception {
        host.tap(host.game.animFrames[15]);
        // The frames give the name button's dialog time to appear before the latest AlertDialog is
        // fetched.
        host.waitFrames(2);
        android.app.AlertDialog dialog = org.robolectric.shadows.ShadowAlertDialog.getLatestAlertDialog();
        // The dialog's custom view is the text field. Typing into it and reading it back shows any
        // length limit the field applies.
        android.widget.EditText field = (android.widget.EditText) org.robolectric.Shadows.shadowOf(dialog).getView();
        field.setText(name);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper runs whatever the positive button posted, so the name is applied
        // before the frames step.
        org.robolectric.Shadows.shadowOf(android.os.Looper.getMainLooper()).idle();
        host.waitFrames(3);
        return field.getText().toString();
    }

    @Test
    public void renameKeepsTheLanguagesLengthAndRefusesAnEmptyName() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            CharacterMenuScene menu = game.infoMenu;
            game.language = 1;
            openAppearance(host, 0);
            // The 15 typed letters are cut to the first 12.
            assertEquals("Alexandrinas", typeName(host, "Alexandrinastra"));   // 12 in English
            assertEquals("Alexandrinas", game.characters[0].playerName);
            // An accepted name raises no popup.
            assertEquals(0, game.popups.count());
            assertEquals("", typeName(host, ""));
            assertEquals("Alexandrinas", game.characters[0].playerName);   // an empty name is refused
            assertEquals(9, menu.currentState);
            // The language is switched before the second member is named, so the Japanese limit
            // applies to that name.
            game.language = 0;
            tapPicker(host, 1);
            // The 9 typed kana are cut to the first 8.
            assertEquals("\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f",
                    typeName(host, "\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f\u3051"));   // 8 in Japanese
            assertEquals("\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f", game.characters[1].playerName);
            // Tapping OK closes the editor and returns to the status sheet (state 5).
            host.tap(game.animFrames[16]);        // OK saves
            assertEquals(5, menu.currentState);
        } finally {
            host.close();
        }
        GameHost again = new GameHost();
        try {
            assertEquals("Alexandrinas", again.game.characters[0].playerName);
            assertEquals("\u3042\u3044\u3046\u3048\u304a\u304b\u304d\u304f", again.game.characters[1].playerName);
        } finally {
            again.close();
        }
    }

    @Test
    public void partyBonusesListTheSeenOnesAndOpenOnlyUnlockedDetails() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            CharacterMenuScene menu = game.infoMenu;
            game.language = 1;
            assertTrue(game.hasNewPartyBonus());  // bonus 2 needs classes 1 and 2: both owned
            // Side button 1 opens the party bonus list, state 2.
            host.tap(menu.memberButtons[1]);
            assertEquals(2, menu.currentState);
            host.step(2);
            // Unlocked first (2), then the seen but locked; bonus 3 (classes 3 and 5) is unseen
            assertTrue(java.util.Arrays.equals(new int[] { 2, 0, 1, 4, 5, 6, 7 }, rows(list(host, 5))));
            // Only the unlocked bonus, 2, carries the unread mark; bonus 0 does not.
            assertTrue(game.hasQuestMark(2) && !game.hasQuestMark(0));   // the row's unread mark
            // List 6 has the same row order as list 5, so row 1 is bonus 0.
            host.tap(list(host, 6), 1);           // bonus 0: locked, its details stay shut
            assertEquals(2, menu.currentState);
            host.tap(list(host, 6), 0);           // bonus 2: details, marked read
            assertEquals(18, menu.currentState);
            host.step(2);
            assertTrue(game.partyBonusRead[2]);
            assertTrue(!game.hasNewPartyBonus() && !game.hasQuestMark(2));
            // This button closes the details and returns to the bonus list.
            host.tap(game.animFrames[14]);
            assertEquals(2, menu.currentState);
            host.tap(menu.controlButtons[6]);     // back to the cards
            assertEquals(0, menu.currentState);
            // These taps repeat openClassList without its asserts, give member 0 soul 2, and then
            // use the back button twice to return to the cards.
            tapCard(host, 0);                     // member 0 takes soul 2: the party has classes 1 and 2
            host.step(2);
            host.tap(42 + 91, 240 + 103);
            host.step(2);
            host.tap(game.animFrames[34]);
            host.step(2);
            host.tap(list(host, 1), 2);
            host.step(2);
            host.tap(menu.controlButtons[4]);
            host.step(2);
            host.tap(menu.controlButtons[4]);
            assertEquals(0, menu.currentState);
            host.tap(menu.memberButtons[1]);
            host.step(2);
            assertTrue(game.isPartyBonusActive(2));
            // Row 0 of list 6 is bonus 2, and in language 1 its text reads "Activated" once both
            // classes it needs are held.
            assertEquals(2, list(host, 6).getValue(0, 0));
            assertEquals("Activated", list(host, 6).getItemText(0));
        } finally {
            host.close();
        }
        GameHost again = new GameHost();
        try {
            // The fresh host's bonuses are prepared first, and only then is the stored read flag
            // checked.
            again.game.preparePartyBonuses();
            assertTrue(again.game.partyBonusRead[2]);
        } finally {
            again.close();
        }
    }

    @Test
    public void clearableMissionsGiveTheirRewardByType() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            CharacterMenuScene menu = game.infoMenu;
            for (int i = 1; i <= 10; i++) {
                // This adds one each of items 1 to 10, which gives the ten kinds that some
                // missions ask for.
                HpStatus.addHp(game, i, 1);       // ten kinds of items, all of them equipment
            }
            assertTrue(game.playTimeMillis > 0);  // the play time runs with the game
            game.playTimeMillis += 3600000L;      // an hour played
            // The capacity is read before any claim, so the vault reward can be measured as a
            // difference.
            int capacity = game.getSlotCapacity();
            host.tap(menu.memberButtons[2]);
            assertEquals(3, menu.currentState);
            host.step(2);
            // These are the mission ids shown before any claim, in row order.
            assertTrue(java.util.Arrays.equals(new int[] { 0, 2, 4, 6, 8, 9, 10 }, rows(list(host, 8))));
            // A claimed mission leaves the list and the next mission in turn takes row 0, so
            // missions 0 to 3 are each claimed from row 0. Mission 6 comes from row 1 because
            // mission 4 stays in row 0 without being clearable.
            int[][] claims = { { 0, 0 }, { 0, 1 }, { 0, 2 }, { 0, 3 }, { 1, 6 } };   // { row, mission }
            for (int[] claim : claims) {
                assertEquals(claim[1], list(host, 8).getValue(claim[0], 0));
                host.tap(list(host, 8), claim[0]);
                // A clearable mission opens state 21 and is marked done right away; the button at
                // index 28 closes it again.
                assertEquals(21, menu.currentState);
                assertTrue(game.isMissionDone(claim[1]));
                host.step(2);
                host.tap(game.animFrames[28]);
                assertEquals(3, menu.currentState);
                host.step(2);
            }
            assertEquals(20, game.points);        // 10 + 10 points
            assertTrue(game.isHairUnlocked(8));
            assertTrue(game.isEyeUnlocked(5));
            assertEquals(1, game.getAdjustedValue(10));   // the vault one level up: three souls more
            assertEquals(capacity + 3, game.getSlotCapacity());
            // Mission 4 is not clearable, so it opens state 19 instead and stays not done.
            host.tap(list(host, 8), 0);           // mission 4: ten enemies, none defeated
            assertEquals(19, menu.currentState);
            assertTrue(!game.isMissionDone(4));
            host.step(2);
            host.tap(game.animFrames[28]);
            assertEquals(3, menu.currentState);
        } finally {
            host.close();
        }
        // A fresh host sees the done mission, the unlocked hair and the points, which shows that
        // the rewards were stored.
        GameHost again = new GameHost();
        try {
            assertTrue(again.game.isMissionDone(6));
            assertTrue(again.game.isHairUnlocked(8));
            assertEquals(20, again.game.points);
        } finally {
            again.close();
        }
    }

    @Test
    public void aLongPressPreviewsAClassWithoutGivingIt() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            CharacterMenuScene menu = game.infoMenu;
            openClassList(host, 0);
            SelectableListMenu classes = list(host, 1);
            // This is the centre of the third cell (index 2) in the first row, in layout
            // coordinates.
            int x = classes.originX + (classes.cellWidth + classes.gapX) * 2 + classes.cellWidth / 2;
            int y = classes.originY + classes.cellHeight / 2;
            // A MotionEvent uses view pixels, so the layout point is moved by the letterbox
            // offsets and then multiplied by the scale.
            float sx = (x + game.painter.letterboxX) * game.painter.scale;
            float sy = (y + game.painter.letterboxY) * game.painter.scale;
            long time = android.os.SystemClock.uptimeMillis();
            // Only the down event is sent; twenty frames without an up are enough to reach the
            // preview, state 15.
            game.onTouchEvent(android.view.MotionEvent.obtain(time, time, android.view.MotionEvent.ACTION_DOWN, sx, sy, 0));
            host.waitFrames(20);
            assertEquals(15, menu.currentState);
            // The up event comes 900 ms after the down, and after it the member's class is still
            // 0, so the preview gave nothing.
            game.onTouchEvent(android.view.MotionEvent.obtain(time, time + 900, android.view.MotionEvent.ACTION_UP, sx, sy, 0));
            host.waitFrames(3);
            host.step(2);
            assertEquals(0, game.characters[0].raceId);
            host.tap(menu.controlButtons[4]);     // back to the list, then to the member's class
            assertEquals(14, menu.currentState);
            host.tap(menu.controlButtons[4]);
            assertEquals(12, menu.currentState);
        } finally {
            host.close();
        }
    }

    // ---- the rules the jobs rest on

    @Test
    public void onlyOwnedSoulsCanBeGivenAndAHolderIsReported() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            // From here on the game is driven only by direct calls, with no taps or stepped
            // frames.
            host.hold();
            assertTrue(game.canAssignClass(2));
            assertTrue(!game.canAssignClass(3));  // not owned
            // Soul 2 has no holder, so the call returns -1. In the next call member 0 holds soul
            // 2, so the holder's index, 0, is returned.
            assertEquals(-1, game.assignClass(0, 2));
            assertEquals(0, game.assignClass(1, 2));   // member 0 held it: it takes member 1's class
            assertEquals(1, game.characters[0].raceId);
            assertEquals(2, game.characters[1].raceId);
            game.removeCharacter(0);
            // After member 0 has left, soul 1 counts as held by no one, so the call returns -1.
            assertEquals(-1, game.assignClass(1, 1));  // a member who left holds nothing
        } finally {
            host.close();
        }
    }

    @Test
    public void equipCandidatesAreOwnedItemsOfTheSlotsKindAndTheWornOne() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            host.hold();
            game.itemStock[7] = 2;                // sword
            game.itemStock[8] = 1;                // spear
            game.itemStock[14] = 1;               // armour
            // The worn sword, 1, comes first and then stocked sword 7. Sword 7 is listed once even
            // though two are in stock.
            assertTrue(java.util.Arrays.equals(new int[] { 1, 7 }, game.getEquipCandidates(0, 0)));
            assertTrue(java.util.Arrays.equals(new int[] { 8 }, game.getEquipCandidates(0, 1)));
            assertTrue(java.util.Arrays.equals(new int[] { 14 }, game.getEquipCandidates(0, 6)));
            // Slot 7 has no candidates, since no owned item is of its kind.
            assertEquals(0, game.getEquipCandidates(0, 7).length);
            game.equipItem(0, 14);
            assertEquals(14, game.characters[0].equipmentIds[6]);
            game.itemStock[14] = 0;
            // With the stock at zero, item 14 is still listed because member 0 wears it.
            assertTrue(java.util.Arrays.equals(new int[] { 14 }, game.getEquipCandidates(0, 6)));
            // Member 1 wears nothing in slot 6 and none is stocked, so it has no candidates.
            assertEquals(0, game.getEquipCandidates(1, 6).length);
        } finally {
            host.close();
        }
    }

    @Test
    public void appearanceIdsAndTheStylesOpenFromTheStart() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            host.hold();
            // The ids follow style * 4 + colour + 1: (0, 0) gives 1 and (7, 3) gives 32, and for
            // eyes (4, 2) gives 19.
            assertEquals(1, GameScreen.hairIdOf(0, 0));
            assertEquals(7 * 4 + 3 + 1, GameScreen.hairIdOf(7, 3));
            assertEquals(4 * 4 + 2 + 1, GameScreen.eyeIdOf(4, 2));
            // Hair styles 0 to 7 and eye styles 0 to 4 are open from the start; the rest must be
            // won.
            assertTrue(game.isHairUnlocked(7) && !game.isHairUnlocked(8) && !game.isHairUnlocked(19));
            assertTrue(game.isEyeUnlocked(4) && !game.isEyeUnlocked(5));
            // The highest open style in colour 3 still has an image.
            assertTrue(game.getPartImage(1, GameScreen.hairIdOf(7, 3)) != null);
            assertTrue(game.getPartImage(3, GameScreen.eyeIdOf(4, 3)) != null);
        } finally {
            host.close();
        }
    }

    @Test
    public void missionsOpenInTurnAndAreTakenOnce() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            host.hold();
            // The mission state is computed by prepareMissions, so it is called again after the
            // items are added and before the next queries.
            game.prepareMissions();
            assertTrue(game.isMissionVisible(0) && !game.isMissionVisible(1));
            assertTrue(!game.isMissionClearable(0) && !game.hasNewMission());
            for (int i = 1; i <= 5; i++) {
                HpStatus.addHp(game, i, 1);
            }
            game.prepareMissions();
            assertTrue(game.isMissionClearable(0) && game.hasNewMission());
            game.completeMission(0);
            // Completing mission 0 adds its 10 points to the empty total.
            assertEquals(10, game.points);
            assertTrue(game.isMissionDone(0) && !game.isMissionClearable(0));
            // Mission 1 becomes visible once mission 0 is done, but with only five kinds owned it
            // is not clearable.
            assertTrue(game.isMissionVisible(1) && !game.isMissionClearable(1));   // ten kinds needed
        } finally {
            host.close();
        }
    }

    // Mission 6's reward is a vault level: taken with the vault at its top level, the vault stays there
    @Test
    public void aVaultLevelRewardAtTheTopLevelKeepsTheVaultThere() throws Exception {
        GameHost host = openMenu();
        try {
            GameScreen game = host.game;
            host.hold();
            // The top level is the highest index among the encounters of category 9.
            int top = 0;
            for (CharacterRecord r : game.encounters) {
                if (r.category == 9) top = Math.max(top, r.index);
            }
            // The value is cast to a byte, so the stored level is exact only while top stays
            // within a byte's range.
            game.attackCounts[9] = (byte) top;
            game.completeMission(6);
            assertEquals(top, game.attackCounts[9]);
            assertEquals(top, game.findFirstEnabledMission().index);
        } finally {
            host.close();
        }
    }
}
