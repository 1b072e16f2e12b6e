/*
 * Drives the training gym (ClassEnhanceScene) and the museum (MuseumScene) by taps, long presses
 * and dialog answers on a GameHost, and checks each scene's currentState and the game data they
 * change. Gym states seen here: 0 soul list, 100 sort, 200 a soul chosen, 300 materials, 320, 400
 * class change, 700 and 800 after their cutscenes, 900 and 1100 soul sheets, 1000 a confirmation.
 * Museum states: 0, 100, 201, 300, 400 and 500. Souls are made with game.activateSlot, which
 * returns their index in game.enemies. Buttons are reached as entries of game.animFrames. Private
 * fields and toggleSelection are reached by reflection, so renaming them breaks these tests only
 * when they run.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import jp.co.cymevan.library.PagedGrid;

@RunWith(RobolectricTestRunner.class)
public class TrainingMuseumTest {
    /**
     * getDeclaredField looks only at type itself, so type must be the class that declares the
     * field, not a subclass.
     */
    private static Object field(Object owner, Class<?> type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    // The gym's lists: 0 the souls, 1 the materials, 2 the sort keys
    private static SelectableListMenu gymList(GameScreen game, int k) throws Exception {
        // The lists are read again on each call, so a test sees the list the scene has at that
        // moment.
        return ((SelectableListMenu[]) field(game.classMenu, ClassEnhanceScene.class, "menus"))[k];
    }

    // The museum's lists: 0 class souls, 1 enemies, 2 equipment, 3 materials
    private static SelectableListMenu museumList(GameScreen game, int k) throws Exception {
        return ((SelectableListMenu[]) field(game.encyclopediaMenu, MuseumScene.class, "slotViews"))[k];
    }

    private static int[] selection(GameScreen game) throws Exception {
        // One entry per selection slot. selectedCount treats a negative entry as empty.
        return (int[]) field(game.classMenu, ClassEnhanceScene.class, "selection");
    }

    private static int selectedCount(GameScreen game) throws Exception {
        int n = 0;
        for (int i : selection(game)) {
            if (i >= 0) {
                n++;
            }
        }
        return n;
    }

    // Home, then the facility at home slot n (7: the training gym, 9: the museum)
    private static void open(GameHost host, int slot) throws Exception {
        host.game.attackCounts[0] = 1;
        host.game.attackCounts[1] = 1;
        host.game.attackCounts[2] = 1;
        host.waitFrames(2);
        HomeTest.tapSlot(host, slot);
    }

    // Row of soul slot in a gym list
    private static int rowOf(SelectableListMenu list, int soul) {
        // Column 0 of each row holds the soul or item id. Returns -1 when no row holds it, which
        // the museum test relies on to prove an item is absent.
        for (int r = 0; r < list.getItemCount(); r++) {
            if (list.getValue(r, 0) == soul) {
                return r;
            }
        }
        return -1;
    }

    // A press held on cell k of a list for 20 frames (a long press), then released
    private static void hold(GameHost host, PagedGrid list, int k) {
        GameScreen game = host.game;
        // Cell k sits at column k % columns and row k / columns, and the press goes to its centre.
        // With 4 columns, k = 5 is column 1, row 1: x = originX + cellWidth + gapX + cellWidth /
        // 2.
        int x = list.originX + (list.cellWidth + list.gapX) * (k % list.columns) + list.cellWidth / 2;
        int y = list.originY + (list.cellHeight + list.gapY) * (k / list.columns) + list.cellHeight / 2;
        // Game coordinates are turned into touch coordinates by adding the letterbox offset, then
        // multiplying by scale.
        float sx = (x + game.painter.letterboxX) * game.painter.scale;
        float sy = (y + game.painter.letterboxY) * game.painter.scale;
        long time = SystemClock.uptimeMillis();
        game.onTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, sx, sy, 0));
        host.waitFrames(20);
        // The up event keeps the down time and is stamped 1000 ms later, so both belong to one
        // gesture.
        game.onTouchEvent(MotionEvent.obtain(time, time + 1000, MotionEvent.ACTION_UP, sx, sy, 0));
        host.waitFrames(3);
    }

    // Until the scene is at state and the cutscene over it has ended
    private static void waitForState(GameHost host, ScreenState scene, int state) {
        // At most 200 rounds of 5 frames, 1000 frames in all, so a scene that never gets there
        // fails on the asserts below instead of hanging.
        for (int i = 0; i < 200 && (scene.currentState != state || host.game.animator.running); i++) {
            host.waitFrames(5);
        }
        assertEquals(state, scene.currentState);
        assertFalse(host.game.animator.running);
    }

    // Exp one material gives, as the gym counts it
    private static int materialExp(GameScreen game, int classId, int level) {
        // Integer arithmetic, multiplied before dividing. With exp 10 at level 3: 3 * 10 / 2 + 100
        // = 115.
        return level * game.enemies2[classId].exp / 2 + 100;
    }

    // ---- Job 1: enhance a soul ----

    @Test
    public void enhanceASoulWithTwoMaterials() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            int soul = game.activateSlot(0, 5, 0);
            int same = game.activateSlot(0, 3, 0);      // the same class type: its cap goes up
            int other = game.activateSlot(4, 2, 0);
            int exp = game.enemies[soul].exp;
            open(host, 7);
            ClassEnhanceScene gym = game.classMenu;
            assertSame(gym, game.currentScene);
            // Picking the soul's row moves the scene to 200.
            host.tap(gymList(game, 0), rowOf(gymList(game, 0), soul));
            assertEquals(200, gym.currentState);
            host.tap(game.animFrames[33]);              // the materials
            assertEquals(300, gym.currentState);
            host.tap(gymList(game, 1), rowOf(gymList(game, 1), same));
            host.tap(gymList(game, 1), rowOf(gymList(game, 1), other));
            assertEquals(2, selectedCount(game));
            host.tap(game.animFrames[19]);              // OK
            assertEquals(200, gym.currentState);
            // The expected gain is one materialExp per material, each worked out from its class
            // and level.
            int gain = materialExp(game, 0, 3) + materialExp(game, 4, 2);
            // Before the enhance, only the target unit shows the new exp and growth type. The soul
            // in game.enemies is untouched until then.
            assertEquals(exp + gain, gym.getTargetUnit().exp);      // the preview
            assertEquals(1, gym.getTargetUnit().growthType);
            assertEquals(exp, game.enemies[soul].exp);
            host.tap(game.animFrames[4]);               // enhance: no warning
            waitForState(host, gym, 700);
            assertEquals(exp + gain, game.enemies[soul].exp);
            assertEquals(1, game.enemies[soul].growthType);
            // The cap of 40 comes from the same-class material, and the soul's level rises above
            // its starting 5.
            assertEquals(40, game.enemies[soul].maxLevel);
            assertTrue(game.enemies[soul].level > 5);
            assertFalse(game.enemies[same].active);     // the materials are gone
            assertFalse(game.enemies[other].active);
            // The selection is emptied after the enhance, and the soul list keeps 1 of the 3
            // souls, the two materials being gone.
            assertEquals(0, selectedCount(game));
            host.tap(game.animFrames[8]);               // back to the soul list
            assertEquals(0, gym.currentState);
            assertEquals(1, gymList(game, 0).getItemCount());
        } finally {
            host.close();
        }
    }

    @Test
    public void rareAndLimitBrokenMaterialsAreConfirmedFirst() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            int soul = game.activateSlot(0, 5, 0);
            int rare = game.activateSlot(3, 3, 0);      // rarity 1
            int broken = game.activateSlot(2, 2, 1);    // its cap raised once
            int exp = game.enemies[soul].exp;
            open(host, 7);
            ClassEnhanceScene gym = game.classMenu;
            host.tap(gymList(game, 0), rowOf(gymList(game, 0), soul));
            host.tap(game.animFrames[33]);
            host.tap(gymList(game, 1), rowOf(gymList(game, 1), broken));
            host.tap(game.animFrames[19]);
            host.tap(game.animFrames[4]);
            // The limit-broken material stops at the confirmation state 1000 instead of enhancing.
            assertEquals(1000, gym.currentState);
            assertTrue(game.message2.startsWith("上限解放"));
            host.waitFrames(12);
            host.tap(game.dialog, 0);                   // no
            // Declining goes back to 200 and changes nothing. The material stays selected, which
            // is why both are consumed after the second confirmation.
            assertEquals(200, gym.currentState);
            assertTrue(game.enemies[broken].active);
            assertEquals(exp, game.enemies[soul].exp);
            host.tap(game.animFrames[33]);
            host.tap(gymList(game, 1), rowOf(gymList(game, 1), rare));
            host.tap(game.animFrames[19]);
            host.tap(game.animFrames[4]);
            assertEquals(1000, gym.currentState);
            // With the rare material added, the confirmation shows a different message, and a yes
            // consumes both.
            assertTrue(game.message2.startsWith("R以上"));
            host.waitFrames(12);
            host.tap(game.dialog, 1);                   // yes
            waitForState(host, gym, 700);
            assertFalse(game.enemies[rare].active);
            assertFalse(game.enemies[broken].active);
            // The gain is the sum of both materials' exp, the same as without the confirmation.
            assertEquals(exp + materialExp(game, 3, 3) + materialExp(game, 2, 2), game.enemies[soul].exp);
        } finally {
            host.close();
        }
    }

    @Test
    public void enhanceIsRefusedWithNoMaterialAndBackUndoesTheChoice() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            int soul = game.activateSlot(0, 5, 0);
            int material = game.activateSlot(2, 2, 0);
            open(host, 7);
            ClassEnhanceScene gym = game.classMenu;
            host.tap(gymList(game, 0), rowOf(gymList(game, 0), soul));
            // With no material chosen, enhance stays at 200 and opens nothing.
            host.tap(game.animFrames[4]);               // nothing selected
            assertEquals(200, gym.currentState);
            host.tap(game.animFrames[33]);
            // The soul being enhanced is listed but cannot be chosen as its own material.
            host.tap(gymList(game, 1), rowOf(gymList(game, 1), soul));     // the soul itself
            assertEquals(0, selectedCount(game));
            host.tap(gymList(game, 1), rowOf(gymList(game, 1), material));
            assertEquals(1, selectedCount(game));
            host.tap(game.animFrames[18]);              // Back drops the choice
            assertEquals(200, gym.currentState);
            assertEquals(0, selectedCount(game));
            host.tap(game.animFrames[4]);
            assertEquals(200, gym.currentState);
            assertTrue(game.enemies[material].active);
        } finally {
            host.close();
        }
    }

    @Test
    public void atMostThirtyFiveMaterialsAndSoulsInThePartyAreKept() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // Forty level-1 souls in classes 0 to 5, one after another.
            for (int i = 0; i < 40; i++) {
                game.activateSlot(i % 6, 1, 0);
            }
            game.characters[0].visible = true;          // a party member holds soul 5
            game.characters[0].raceId = 5;
            open(host, 7);
            ClassEnhanceScene gym = game.classMenu;
            // Row 0 is picked as the soul to enhance.
            host.tap(gymList(game, 0), 0);
            assertEquals(200, gym.currentState);
            // toggleSelection is private, so it is called by reflection with 1 to 39. Only 35 of
            // the 39 stay selected.
            Method toggle = ClassEnhanceScene.class.getDeclaredMethod("toggleSelection", int.class);
            toggle.setAccessible(true);
            for (int i = 1; i < 40; i++) {
                toggle.invoke(gym, i);
            }
            assertEquals(35, selectedCount(game));
            host.tap(game.animFrames[33]);
            SelectableListMenu materials = gymList(game, 1);
            // Column 1 of a material row reads 0 for soul 5, which member 0 holds, and 1 for soul
            // 6.
            assertEquals(0, materials.getValue(rowOf(materials, 5), 1));
            assertEquals(1, materials.getValue(rowOf(materials, 6), 1));
        } finally {
            host.close();
        }
    }

    @Test
    public void aSoulThatReachesLevel99IsMarked() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            int soul = game.activateSlot(2, 98, 4);     // cap 99
            int material = game.activateSlot(5, 99, 4);
            // The requested levels are checked first, since the cap of 99 depends on
            // activateSlot's third argument.
            assertEquals(98, game.enemies[soul].level);
            assertEquals(99, game.enemies[material].level);
            open(host, 7);
            ClassEnhanceScene gym = game.classMenu;
            host.tap(gymList(game, 0), rowOf(gymList(game, 0), soul));
            host.tap(game.animFrames[33]);
            host.tap(gymList(game, 1), rowOf(gymList(game, 1), material));
            host.tap(game.animFrames[19]);
            host.tap(game.animFrames[4]);
            // This material also brings up the confirmation dialog, answered yes after 12 frames.
            host.waitFrames(12);
            host.tap(game.dialog, 1);
            waitForState(host, gym, 700);
            assertEquals(99, game.enemies[soul].level);
            // Reaching 99 sets the bit for class 2 in masteredClasses[0]: 1 << 2 = 4.
            assertEquals(1 << 2, game.masteredClasses[0]);
        } finally {
            host.close();
        }
    }

    // ---- Job 2: class change ----

    @Test
    public void classChangeAtTheRequiredLevelWithTheItem() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            int a = game.activateSlot(0, 20, 0);        // rarity 0: Lv20
            int b = game.activateSlot(1, 40, 2);        // rarity 1: Lv40
            // The class's width is the id of the item a change needs. One of each is added.
            HpStatus.addHp(game, game.enemies2[0].width, 1);
            HpStatus.addHp(game, game.enemies2[1].width, 1);
            // Money is set to exactly the two costs from intervalOf, so it must end at 0 after
            // both changes.
            game.counters2[2] = GameScreen.intervalOf(game.enemies2[0]) + GameScreen.intervalOf(game.enemies2[1]);
            open(host, 7);
            ClassEnhanceScene gym = game.classMenu;
            int[][] cases = { { a, 0 }, { b, 1 } };
            for (int[] c : cases) {
                int soul = c[0];
                int cls = c[1];
                host.tap(gymList(game, 0), rowOf(gymList(game, 0), soul));
                assertEquals(200, gym.currentState);
                host.tap(game.animFrames[5]);           // class change
                assertEquals(400, gym.currentState);
                // The preview shows the next class's spriteId before anything is paid.
                assertEquals(game.enemies2[cls].spriteId, gym.getTargetUnit().charIndex);
                host.tap(game.animFrames[7]);           // OK
                waitForState(host, gym, 800);
                assertEquals(game.enemies2[cls].spriteId, game.enemies[soul].charIndex);
                // A changed soul starts again at level 1, and its class's item is used up.
                assertEquals(1, game.enemies[soul].level);
                assertEquals(0, game.itemStock[game.enemies2[cls].width]);
                host.tap(game.animFrames[10]);          // back to the soul list
                assertEquals(0, gym.currentState);
            }
            assertEquals(0, game.counters2[2]);         // each paid its Kirari
        } finally {
            host.close();
        }
    }

    @Test
    public void classChangeIsRefusedBelowTheLevelOrWithoutTheItemOrKirari() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            int low = game.activateSlot(0, 19, 0);
            int noItem = game.activateSlot(2, 20, 0);
            int last = game.activateSlot(4, 20, 0);     // no next class
            int poor = game.activateSlot(1, 40, 2);     // level and item, but no Kirari
            HpStatus.addHp(game, game.enemies2[0].width, 1);
            HpStatus.addHp(game, game.enemies2[1].width, 1);
            open(host, 7);
            ClassEnhanceScene gym = game.classMenu;
            // Each of these souls lacks one thing: level, item or money. OK leaves it at 400 with
            // its class unchanged, then two backs return to 0.
            for (int soul : new int[] { low, noItem, poor }) {
                int cls = game.enemies[soul].charIndex;
                host.tap(gymList(game, 0), rowOf(gymList(game, 0), soul));
                host.tap(game.animFrames[5]);
                assertEquals(400, gym.currentState);
                host.tap(game.animFrames[7]);
                assertEquals(400, gym.currentState);
                assertEquals(cls, game.enemies[soul].charIndex);
                host.tap(game.animFrames[6]);           // back
                assertEquals(200, gym.currentState);
                host.tap(game.animFrames[3]);
                assertEquals(0, gym.currentState);
            }
            // The class 0 item is still there, so a refused change takes nothing.
            assertEquals(1, game.itemStock[game.enemies2[0].width]);
            host.tap(gymList(game, 0), rowOf(gymList(game, 0), last));
            host.tap(game.animFrames[5]);
            // A soul of the last class cannot open the class change: the scene stays at 200 with
            // charIndex 4.
            assertEquals(200, gym.currentState);
            assertEquals(4, game.enemies[last].charIndex);
        } finally {
            host.close();
        }
    }

    // ---- Job 3: lock, sort ----

    @Test
    public void aLockedSoulIsNotOfferedAsMaterial() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            int soul = game.activateSlot(0, 5, 0);
            int locked = game.activateSlot(2, 3, 0);
            int free = game.activateSlot(4, 2, 0);
            open(host, 7);
            ClassEnhanceScene gym = game.classMenu;
            // A long press on a soul row opens its sheet (1100), where button 34 toggles
            // enemies[].dead as the lock.
            hold(host, gymList(game, 0), rowOf(gymList(game, 0), locked));
            assertEquals(1100, gym.currentState);       // the soul's sheet
            host.tap(game.animFrames[34]);              // lock
            assertTrue(game.enemies[locked].dead);
            host.tap(game.animFrames[20]);
            assertEquals(0, gym.currentState);
            host.tap(gymList(game, 0), rowOf(gymList(game, 0), soul));
            host.tap(game.animFrames[33]);
            SelectableListMenu materials = gymList(game, 1);
            // A tap on the locked soul's material row selects nothing.
            host.tap(materials, rowOf(materials, locked));
            assertEquals(0, selectedCount(game));
            host.tap(materials, rowOf(materials, free));
            assertEquals(1, selectedCount(game));
            // Locking a chosen material takes it out of the choice; unlocking gives it back
            hold(host, materials, rowOf(materials, free));
            assertEquals(900, gym.currentState);
            host.tap(game.animFrames[34]);
            assertTrue(game.enemies[free].dead);
            // Locking a chosen material at once empties the selection.
            assertEquals(0, selectedCount(game));
            host.tap(game.animFrames[34]);
            assertFalse(game.enemies[free].dead);
            host.tap(game.animFrames[20]);
            assertEquals(300, gym.currentState);
            // Once the sheet is closed, a new tap selects the unlocked material again.
            host.tap(gymList(game, 1), rowOf(gymList(game, 1), free));
            assertEquals(1, selectedCount(game));
        } finally {
            host.close();
        }
    }

    @Test
    public void sortSoulsByLevelBothWays() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            int mid = game.activateSlot(0, 5, 0);
            int high = game.activateSlot(2, 12, 0);
            int low = game.activateSlot(4, 3, 0);
            open(host, 7);
            ClassEnhanceScene gym = game.classMenu;
            host.tap(game.animFrames[1]);               // sort
            assertEquals(100, gym.currentState);
            // The direction button is tapped before the sort key. Tapping key row 0 applies the
            // sort and returns to the list at state 0.
            host.tap(game.animFrames[25]);              // ascending
            host.tap(gymList(game, 2), 0);              // by level
            assertEquals(0, gym.currentState);
            SelectableListMenu list = gymList(game, 0);
            assertEquals(low, list.getValue(0, 0));
            assertEquals(mid, list.getValue(1, 0));
            assertEquals(high, list.getValue(2, 0));
            host.tap(game.animFrames[1]);
            host.tap(game.animFrames[24]);              // descending
            host.tap(gymList(game, 2), 0);
            list = gymList(game, 0);
            assertEquals(high, list.getValue(0, 0));
            assertEquals(mid, list.getValue(1, 0));
            assertEquals(low, list.getValue(2, 0));
            host.waitFrames(10);                        // the list answers again after the sort
            host.tap(list, 0);
            assertEquals(200, gym.currentState);
            host.waitFrames(2);
            // With the list in descending order, row 0 gives the level-12 soul.
            assertEquals(12, gym.getSourceUnit().level);    // the highest soul is the one picked
        } finally {
            host.close();
        }
    }

    // The class list's caption names the soul on the selected row and the member holding it, after a sort too
    @Test
    public void theCaptionNamesTheSelectedRowsSoulAndItsHolder() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            game.activateSlot(0, 5, 0);
            int high = game.activateSlot(2, 12, 0);
            // Member 0 is made the holder of the higher soul, so its name must appear in the
            // caption.
            game.characters[0].raceId = high;
            open(host, 7);
            host.tap(game.animFrames[1]);               // sort, descending, by level
            host.tap(game.animFrames[24]);
            host.tap(gymList(game, 2), 0);
            assertEquals(high, gymList(game, 0).getSelectedValue());
            host.waitFrames(3);
            // The caption begins with the class name, a colon, the holder's name and a comma. It
            // is matched as a prefix against painter.textKeys.
            String caption = game.enemies2[game.enemies[high].charIndex].name + ":" + game.characters[0].playerName + ",";
            boolean drawn = false;
            for (Object key : game.painter.textKeys) {
                drawn |= ((String) key).startsWith(caption);
            }
            assertTrue(drawn);
        } finally {
            host.close();
        }
    }

    // ---- Job 4: the museum ----

    @Test
    public void browseClassSoulsInTheMuseum() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            game.activateSlot(1, 1, 0);
            open(host, 9);
            MuseumScene museum = game.encyclopediaMenu;
            assertSame(museum, game.currentScene);
            host.tap(game.animFrames[3]);               // class souls
            assertEquals(100, museum.currentState);
            SelectableListMenu souls = museumList(game, 0);
            // The soul list has one row per class in enemies2, whether unlocked or not. Only class
            // 1, from activateSlot above, is unlocked.
            assertEquals(game.enemies2.length, souls.getItemCount());
            assertTrue(game.isEntryUnlocked(1));
            assertFalse(game.isEntryUnlocked(2));
            host.tap(souls, 1);
            assertEquals(500, museum.currentState);     // the sheet
            assertEquals(1, souls.getSelectedValue());
            // Next and previous move the selected value by one. Previous stops at 0 instead of
            // wrapping.
            host.tap(game.animFrames[8]);               // next
            assertEquals(2, souls.getSelectedValue());
            host.tap(game.animFrames[7]);               // previous
            host.tap(game.animFrames[7]);
            assertEquals(0, souls.getSelectedValue());
            host.tap(game.animFrames[7]);               // none before the first
            assertEquals(0, souls.getSelectedValue());
            // Back goes from the sheet to the list (100), then from the list to 0.
            host.tap(game.animFrames[0]);
            assertEquals(100, museum.currentState);
            host.tap(game.animFrames[0]);
            assertEquals(0, museum.currentState);
        } finally {
            host.close();
        }
    }

    @Test
    public void enemiesEquipmentAndMaterialsInTheMuseum() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            game.markEnemyDiscovered(1);
            game.markEnemyDiscovered(3);
            // Each class's width is its material's item id, so these ids are both materials and
            // counted stock.
            int material1 = game.enemies2[1].width;     // the class table's materials
            int material3 = game.enemies2[3].width;
            HpStatus.addHp(game, material1, 3);
            HpStatus.addHp(game, material3, 1);
            HpStatus.addHp(game, 3, 1);
            HpStatus.addHp(game, 90, 1);                // the crystal shop's wand
            open(host, 9);
            MuseumScene museum = game.encyclopediaMenu;
            host.tap(game.animFrames[4]);               // enemies
            assertEquals(201, museum.currentState);
            SelectableListMenu enemies = museumList(game, 1);
            // The enemy list always has 8 rows, and exactly the 2 marked enemies count as
            // discovered.
            assertEquals(8, enemies.getItemCount());
            int met = 0;
            for (int r = 0; r < enemies.getItemCount(); r++) {
                met += game.isEnemyDiscovered(enemies.getValue(r, 0)) ? 1 : 0;
            }
            assertEquals(2, met);
            host.tap(game.animFrames[0]);
            assertEquals(0, museum.currentState);
            host.tap(game.animFrames[5]);               // equipment
            assertEquals(300, museum.currentState);
            SelectableListMenu equipment = museumList(game, 2);
            assertTrue(rowOf(equipment, 3) >= 0);
            // Materials are kept off the equipment list, while item 3 and item 90 are on it.
            assertEquals(-1, rowOf(equipment, material1));
            assertTrue(rowOf(equipment, 90) >= 0);
            assertTrue(game.isItemDiscovered(3));
            assertEquals(1, game.getStoredItemCount(3));
            host.tap(game.animFrames[0]);
            host.tap(game.animFrames[6]);               // materials
            assertEquals(400, museum.currentState);
            SelectableListMenu materials = museumList(game, 3);
            // The material list has 5 rows. Class 2's material was never added, so it stays
            // undiscovered.
            assertEquals(5, materials.getItemCount());
            assertTrue(rowOf(materials, material1) >= 0);
            assertTrue(game.isItemDiscovered(material1));
            assertFalse(game.isItemDiscovered(game.enemies2[2].width));
            assertEquals(3, game.itemStock[material1]);
            assertEquals(1, game.itemStock[material3]);
            host.tap(game.animFrames[0]);
            host.tap(game.animFrames[0]);               // leaves for home
            host.waitFrames(10);
            assertSame(game.giftBoxMenu, game.currentScene);
        } finally {
            host.close();
        }
    }

    // Each screen of the gym and the museum runs its frames (input, drawing) without an error
    @Test
    public void everyScreenRunsItsFrames() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // A level-20 soul of class 0, its item and exactly its cost are set up, so the class
            // change at the end goes through.
            int soul = game.activateSlot(0, 20, 0);
            int material = game.activateSlot(3, 2, 0);
            HpStatus.addHp(game, game.enemies2[0].width, 1);
            game.counters2[2] = GameScreen.intervalOf(game.enemies2[0]);
            open(host, 7);
            ClassEnhanceScene gym = game.classMenu;
            // step(2) after each new state runs that screen's frames, so a drawing or input error
            // fails this test.
            host.step(2);
            host.tap(game.animFrames[1]);
            assertEquals(100, gym.currentState);
            host.step(2);
            host.tap(game.animFrames[0]);
            hold(host, gymList(game, 0), rowOf(gymList(game, 0), soul));
            assertEquals(1100, gym.currentState);
            host.step(2);
            host.tap(game.animFrames[21]);              // enhance this one
            assertEquals(200, gym.currentState);
            host.step(2);
            host.tap(game.animFrames[33]);
            host.step(2);
            // Button 26 on the material list leads to state 320, and button 18 leaves it.
            host.tap(game.animFrames[26]);
            assertEquals(320, gym.currentState);
            host.step(2);
            host.tap(game.animFrames[18]);
            hold(host, gymList(game, 1), rowOf(gymList(game, 1), material));
            assertEquals(900, gym.currentState);
            host.step(2);
            // The class 3 material is chosen from its sheet, then enhance asks for confirmation at
            // 1000.
            host.tap(game.animFrames[21]);              // choose it
            host.tap(game.animFrames[20]);
            host.tap(game.animFrames[19]);
            host.tap(game.animFrames[4]);
            assertEquals(1000, gym.currentState);
            host.step(2);
            host.waitFrames(12);
            host.tap(game.dialog, 1);
            waitForState(host, gym, 700);
            host.step(2);
            // Button 9 leaves the enhance result. Button 5 then opens the class change, which runs
            // to 800.
            host.tap(game.animFrames[9]);
            host.tap(game.animFrames[5]);
            assertEquals(400, gym.currentState);
            host.step(2);
            host.tap(game.animFrames[7]);
            host.step(2);
            waitForState(host, gym, 800);
            host.step(2);
            host.tap(game.animFrames[10]);
            // Back from the soul list leaves the gym. After ten frames the museum is opened from
            // home slot 9.
            host.tap(game.animFrames[0]);
            host.waitFrames(10);
            HomeTest.tapSlot(host, 9);
            MuseumScene museum = game.encyclopediaMenu;
            host.step(2);
            // Buttons 3 to 6 open the four lists. Only the soul list opens a sheet, which needs
            // one more back before leaving.
            for (int button = 3; button <= 6; button++) {
                host.tap(game.animFrames[button]);
                host.step(2);
                if (button == 3) {
                    host.tap(museumList(game, 0), 0);
                    assertEquals(500, museum.currentState);
                    host.step(2);
                    host.tap(game.animFrames[0]);
                }
                host.tap(game.animFrames[0]);
                assertEquals(0, museum.currentState);
            }
        } finally {
            host.close();
        }
    }
}
