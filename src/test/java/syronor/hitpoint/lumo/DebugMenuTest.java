/*
 * Drives the debug menu of a GameHost-run game with real taps and cursor keys, then checks the
 * game state that each row or panel changes. The helpers find the corner button from the painter's
 * width and the menu's touch offsets. They open the main list, page it until a row shows, and tap
 * outside every window to step back one level. Each test builds its own GameHost and closes it in
 * finally. Tests that talk to a server start a GameServer before the host and stop it after. The
 * menu states used are 0 closed, 1 main list, 6 flags, 8 item picker, 10 achievements, 20 data
 * version panel and 22 server time panel.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.KeyEvent;
import android.view.SurfaceHolder;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import standin.server.GameServer;
import org.robolectric.RobolectricTestRunner;

// The debug menu of a debug build (BuildInfo.debugEnabled): its corner button at the right edge
// opens the main list over whatever scene runs; a touch outside a window goes back a level.
@RunWith(RobolectricTestRunner.class)
public class DebugMenuTest {
    /**
     * Runs before each test, so GameHost builds its game with the debug menu. The proxy properties
     * send requests made through the JVM's HTTP proxy settings to a local port where nothing
     * listens, so those requests fail instead of leaving the machine.
     */
    @Before
    public void debugBuild() {
        BuildInfo.debugEnabled = true;
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");          // offline: nothing answers there
    }

    /**
     * The static flag and the system properties both live for the whole JVM, so they are reset
     * after every test. Without this, later test classes in the same run would see a debug build
     * and a dead proxy.
     */
    @After
    public void releaseBuild() {
        BuildInfo.debugEnabled = false;
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    // The corner button's hit box, measured from the right edge as updateMenu measures it.
    private static void tapCorner(GameHost host) {
        // touchOffsets reads as an x offset from the right edge, then y, width and height, and the
        // tap lands in the middle of that box. On the normal screen logicalWidth is 960 and
        // letterboxX is 0, so x is 960 + touchOffsets[0] + touchOffsets[2] / 2.
        DebugMenu menu = host.game.debugMenu;
        host.tap(host.game.painter.logicalWidth - host.game.painter.letterboxX + menu.touchOffsets[0] + menu.touchOffsets[2] / 2,
                menu.touchOffsets[1] + menu.touchOffsets[3] / 2);
    }

    /**
     * Taps the corner and fails at once unless the menu reached state 1, so later row taps never
     * land on a closed menu.
     */
    private static DebugMenu open(GameHost host) {
        tapCorner(host);
        DebugMenu menu = host.game.debugMenu;
        assertEquals(1, menu.state);
        return menu;
    }

    // Pages the main list with the cursor keys until row r shows, then taps it.
    private static void tapRow(GameHost host, int r) {
        // Items fill the grid row by row: item r sits in grid row r / columns and column r %
        // columns. For example, with 2 columns, item 49 is grid row 24, column 1.
        SelectableListMenu m = host.game.debugMenu.menuWindow;
        // DPAD_DOWN is pressed until the grid row falls inside scrollRow .. scrollRow +
        // visibleRows - 1, and the up loop handles rows above the window. After both loops the row
        // is on screen.
        while (r / m.columns >= m.scrollRow + m.visibleRows) {
            host.key(KeyEvent.KEYCODE_DPAD_DOWN);
        }
        while (r / m.columns < m.scrollRow) {
            host.key(KeyEvent.KEYCODE_DPAD_UP);
        }
        // The tap hits the centre of the cell, placed relative to the first visible row. For
        // example, grid row 24 with scrollRow 20 is the fifth visible row, so y = originY +
        // (cellHeight + gapY) * 4 + cellHeight / 2.
        host.tap(m.originX + (m.cellWidth + m.gapX) * (r % m.columns) + m.cellWidth / 2,
                m.originY + (m.cellHeight + m.gapY) * (r / m.columns - m.scrollRow) + m.cellHeight / 2);
    }

    // Below every window of the menu and clear of the home's buttons.
    private static void tapOutside(GameHost host) {
        // From any list or panel this steps back one level, so two taps from a sub-list close the
        // whole menu.
        host.tap(480, 630);
    }

    @Test
    public void theCornerButtonOpensTheMenuWhichPagesAndCloses() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            DebugMenu menu = game.debugMenu;
            // State 0 with an inactive list window is the closed menu.
            assertEquals(0, menu.state);
            assertFalse(menu.menuWindow.active);
            // Recorded so the test can show that neither the corner tap nor the final outside tap
            // reaches the home scene.
            int homeState = game.giftBoxMenu.currentState;
            menu = open(host);
            assertTrue(menu.menuWindow.active);
            // Row 2 is the debug display toggle, and it starts with its off label.
            assertEquals("ﾃﾞﾊﾞｯｸﾞ表示あり[OFF]", menu.menuWindow.getItemText(2));
            assertEquals(homeState, game.giftBoxMenu.currentState);        // the home under it took no touch
            host.key(KeyEvent.KEYCODE_DPAD_UP);            // from the top the cursor goes round to the last page
            // The expected value is the first row of the last full page: label rows minus the rows
            // that fit on screen.
            assertEquals(menu.menuLabels.length / 2 - menu.menuWindow.visibleRows, menu.menuWindow.scrollRow);
            host.key(KeyEvent.KEYCODE_DPAD_DOWN);          // and back to the first
            assertEquals(0, menu.menuWindow.scrollRow);
            tapRow(host, 0);                               // a blank row does nothing
            assertEquals(1, menu.state);
            // While a panel is up the list window is inactive, so its rows take no taps.
            tapRow(host, 49);                              // a panel page: the data version checks
            assertEquals(20, menu.state);
            assertFalse(menu.menuWindow.active);
            host.tap(900, 25);                             // its close button
            assertEquals(1, menu.state);
            tapRow(host, 51);                              // the server time panel
            assertEquals(22, menu.state);
            host.tap(900, 25);
            assertEquals(1, menu.state);
            // From the main list an outside tap closes the whole menu, back to state 0.
            tapOutside(host);
            assertEquals(0, menu.state);
            assertFalse(menu.menuWindow.active);
            assertEquals(homeState, game.giftBoxMenu.currentState);
        } finally {
            host.close();
        }
    }

    @Test
    public void aReleaseBuildHasNoDebugMenu() throws Exception {
        // The menu is absent when the host builds its game with the flag off.
        BuildInfo.debugEnabled = false;
        GameHost host = new GameHost();
        try {
            assertNull(host.game.debugMenu);
            // A rising frame count after the tap shows the game kept running.
            int frame = host.game.frameCount;
            host.tap(930, 287);                            // the corner is no button then
            assertTrue(host.game.frameCount > frame);
        } finally {
            host.close();
        }
    }

    @Test
    public void theFlagListTogglesFlagsTheGameHolds() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            DebugMenu menu = open(host);
            tapRow(host, 1);
            // Row 1 is the flag list, state 6, with one entry per game flag: 2800 entries.
            assertEquals(6, menu.state);
            assertEquals(2800, menu.listWindow.getItemCount());
            assertFalse(game.isFlagSet(5));
            // Tapping entry n sets game flag n. Afterwards the entry's text is the set marker, and
            // an empty string means the flag is clear.
            host.tap(menu.listWindow, 5);
            host.tap(menu.listWindow, 12);
            assertTrue(game.isFlagSet(5));
            assertTrue(game.isFlagSet(12));
            assertEquals("　", menu.listWindow.getItemText(12));
            host.tap(menu.listWindow, 5);                  // a second touch clears it
            assertFalse(game.isFlagSet(5));
            // The first outside tap leaves the flag list for the main list, and the second closes
            // the menu.
            tapOutside(host);
            assertEquals(1, menu.state);
            tapOutside(host);
            assertEquals(0, menu.state);
            menu = open(host);                             // opening again builds the list from the flags
            // listWindow is dropped when the menu closes and rebuilt on the next row-1 tap, so its
            // texts come from the game's flags, not from the earlier window.
            assertNull(menu.listWindow);
            tapRow(host, 1);
            assertEquals("　", menu.listWindow.getItemText(12));
            assertEquals("", menu.listWindow.getItemText(5));
            tapOutside(host);

            // Entry n maps to bit n % 8 of flags2[20 + n / 8]. Entry 1 is bit 1 of flags2[20]
            // (value 2), and entry 10 is bit 2 of flags2[21] (value 4).
            tapRow(host, 24);                              // achievements: flags2[20..22], one bit each
            assertEquals(10, menu.state);
            host.tap(menu.achievementWindow, 1);
            host.tap(menu.achievementWindow, 10);
            assertEquals(2, game.flags2[20]);
            assertEquals(4, game.flags2[21]);
            assertEquals("実績11[解除]", menu.achievementWindow.getItemText(10));
            // A second tap clears the bit again, leaving flags2[20] at 0.
            host.tap(menu.achievementWindow, 1);
            assertEquals(0, game.flags2[20]);
            tapOutside(host);
            assertEquals(1, menu.state);
            // Leaving the achievement list drops its window.
            assertNull(menu.achievementWindow);
        } finally {
            host.close();
        }
    }

    @Test
    public void moneyCrystalAndPointCheats() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            open(host);
            // Each cheat is a main-list row. The menu stays open between taps, so rows can be
            // tapped one after another.
            tapRow(host, 26);                              // Kirari (money) to its cap
            assertEquals(99999999, game.counters2[2]);
            tapRow(host, 26);                              // already full: it stays at the cap
            assertEquals(99999999, game.counters2[2]);
            tapRow(host, 27);                              // crystals (the points) to the cap
            assertEquals(99999999, game.points);
            tapRow(host, 47);                              // crystals and Kirari to 0
            assertEquals(0, game.points);
            assertEquals(0, game.counters2[2]);
            // Two taps from 0 give 20, which shows each tap adds 10 rather than setting the count.
            tapRow(host, 46);                              // crystals +10
            tapRow(host, 46);
            assertEquals(20, game.points);
        } finally {
            host.close();
        }
    }

    @Test
    public void itemCheatsGiveTakeAndPickItems() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            DebugMenu menu = open(host);
            // The last index is checked as well, so the +1 must cover the whole array.
            tapRow(host, 12);                              // every item +1
            assertEquals(1, game.itemStock[1]);
            assertEquals(1, game.itemStock[game.itemStock.length - 1]);
            // Two taps take item 1 from 1 to 0 and hold it there. Item 1200 lies outside the range
            // and keeps its 1.
            tapRow(host, 45);                              // items 0..1199 -1, not below 0
            tapRow(host, 45);
            assertEquals(0, game.itemStock[1]);
            assertEquals(0, game.itemStock[1199]);
            assertEquals(1, game.itemStock[1200]);
            // The item picker reuses achievementWindow and lists each item by its nameLabel in
            // index order. Each tap adds one of that item, so two taps on item 5 give 2.
            tapRow(host, 20);                              // pick items from the item list
            assertEquals(8, menu.state);
            assertEquals(game.items[3].nameLabel, menu.achievementWindow.getItemText(3));
            host.tap(menu.achievementWindow, 3);
            host.tap(menu.achievementWindow, 5);
            host.tap(menu.achievementWindow, 5);
            assertEquals(1, game.itemStock[3]);
            assertEquals(2, game.itemStock[5]);
            tapOutside(host);
            assertEquals(1, menu.state);
            assertNull(menu.achievementWindow);
        } finally {
            host.close();
        }
    }

    @Test
    public void soulCheatsFillToCapacityRaiseExpAndDelete() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // Fills owned souls to two below capacity, so the every-class cheat runs out of room.
            int capacity = game.getSlotCapacity();
            while (GachaTest.ownedSouls(game) < capacity - 2) {
                game.activateSlot(0, 1, 0);
            }
            open(host);
            tapRow(host, 29);                              // one soul of every class: only two still fit
            assertEquals(capacity, GachaTest.ownedSouls(game));
            // The new souls take the two free slots in class order, class 0 then class 1. The slot
            // at capacity stays inactive, so the remaining classes are not added.
            assertEquals(0, game.enemies[capacity - 2].charIndex);
            assertEquals(1, game.enemies[capacity - 1].charIndex);
            assertFalse(game.enemies[capacity].active);
            tapRow(host, 28);                              // every owned soul's exp to its level cap
            for (int i = 0; i < capacity; i++) {
                assertEquals(game.enemies[i].maxLevel, game.enemies[i].level);
            }
            tapRow(host, 30);                              // every soul let go
            assertEquals(0, GachaTest.ownedSouls(game));
        } finally {
            host.close();
        }
    }

    @Test
    public void buildingFeverAndQuestCheats() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // statTable[q][0] holds the flag that opens quest q, and row 36 sets those flags. So
            // 2302, which neither quest 1 nor quest 3 holds, is expected to stay clear.
            game.questTable.statTable[1][0] = 2301;       // quests 1 and 3 open on a flag
            game.questTable.statTable[3][0] = 2303;
            open(host);
            tapRow(host, 33);                              // every building to its top level
            // The expected top level of each category is the highest index among its encounter
            // records. For example, if category 0's records reach index 5, attackCounts[0] must be
            // 5.
            byte[] top = new byte[game.attackCounts.length];
            for (CharacterRecord r : game.encounters) {
                top[r.category] = (byte) Math.max(top[r.category], r.index);
            }
            for (int c = 0; c < top.length; c++) {
                assertEquals(top[c], game.attackCounts[c]);
            }
            // Categories 0 and 9 must really rise above 0, so the loop cannot pass on an all-zero
            // table.
            assertTrue(game.attackCounts[0] > 0 && game.attackCounts[9] > 0);
            tapRow(host, 32);                              // and all back to 0
            for (byte level : game.attackCounts) {
                assertEquals(0, level);
            }
            // Each tap on row 34 adds one to the fever stock.
            int stock = game.getFeverStock();
            tapRow(host, 34);
            tapRow(host, 34);
            assertEquals(stock + 2, game.getFeverStock());
            tapRow(host, 35);                              // no fever running: nothing to end
            assertEquals(0, game.feverEndMillis);
            // A fever is made to run by putting its end ten minutes ahead, and row 35 then ends
            // it.
            game.feverEndMillis = System.currentTimeMillis() + 10 * 60 * 1000L;
            assertTrue(game.isFeverActive());
            tapRow(host, 35);
            assertFalse(game.isFeverActive());
            // Counting souls before row 36 shows that the quest cheat sets flags only and grants
            // no souls.
            int souls = GachaTest.ownedSouls(game);
            tapRow(host, 36);                              // every quest's flag
            assertTrue(game.isFlagSet(2301));
            assertTrue(game.isFlagSet(2303));
            assertFalse(game.isFlagSet(2302));
            assertEquals(souls, GachaTest.ownedSouls(game));
        } finally {
            host.close();
        }
    }

    @Test
    public void screenRatioAndDebugDisplay() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            DebugMenu menu = open(host);
            tapRow(host, 25);                              // 16:9: the surface's next size follows
            // cursor holds the chosen ratio, 0 for normal and 1 for 16:9. The row's label shows
            // the ratio and the resulting size.
            assertEquals(1, game.cursor);
            assertEquals("画面比率[16:9](1138x640)", menu.menuWindow.getItemText(25));
            SurfaceHolder holder = shadowOf(game).getFakeSurfaceHolder();
            // Calling surfaceChanged with the unchanged host size acts as the next surface change.
            // Three frames let the painter adopt the new logical width and letterbox.
            game.surfaceChanged(holder, 0, GameHost.WIDTH, GameHost.HEIGHT);
            host.waitFrames(3);
            assertEquals(1137, game.painter.logicalWidth);
            assertEquals(88, game.painter.letterboxX);
            // Two more taps take cursor from 1 to 3. The next tap shows the no-change label, and
            // one more wraps to 0, so there are five settings in all.
            tapRow(host, 25);
            tapRow(host, 25);
            assertEquals(3, game.cursor);
            tapRow(host, 25);
            assertEquals("画面比率[変更なし]", menu.menuWindow.getItemText(25));
            tapRow(host, 25);                              // round to the normal size
            assertEquals(0, game.cursor);
            assertEquals("画面比率[通常]", menu.menuWindow.getItemText(25));
            // Applying the surface again with cursor 0 returns the 960-wide layout with no
            // letterbox.
            game.surfaceChanged(holder, 0, GameHost.WIDTH, GameHost.HEIGHT);
            host.waitFrames(3);
            assertEquals(960, game.painter.logicalWidth);
            assertEquals(0, game.painter.letterboxX);

            tapRow(host, 2);                               // debug display on
            assertTrue(game.debugInfoVisible);
            assertEquals("ﾃﾞﾊﾞｯｸﾞ表示あり[ON]", menu.menuWindow.getItemText(2));
            tapOutside(host);
            host.step(3);                                  // frames on this thread: what they throw shows
            // Each scene is switched to with debug info on and given frames to settle. It is then
            // stepped on the test thread, so an exception in its debug drawing fails the test.
            for (int scene : new int[] { 5, 7, 8, 9 }) {   // scenes that draw debug texts
                host.step(0);
                game.setMapIndex(scene);
                host.waitFrames(10);
                host.step(3);
            }
            menu = open(host);
            // The toggle's label still shows on after the menu is closed and reopened.
            assertEquals("ﾃﾞﾊﾞｯｸﾞ表示あり[ON]", menu.menuWindow.getItemText(2));
            tapRow(host, 2);
            assertFalse(game.debugInfoVisible);
        } finally {
            host.close();
        }
    }

    // The server time panel: the fetch shows the server stand-in's time (seconds) and its running clock; clear
    // forgets it, and the fault row leaves a faulty answer and no time.
    @Test
    public void theServerTimePanelShowsTheFetchedTimeUntilClearedOrFaulty() throws Exception {
        // The server is started before the host, so the fetch has something to answer.
        GameServer server = new GameServer();
        server.start();
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            DebugMenu menu = open(host);
            tapRow(host, 51);
            assertEquals(22, menu.state);
            host.tap(100, 175);                            // clear
            assertEquals(-1, game.getSessionKey());
            assertEquals("-", game.formatCurrentDateTime());
            host.tap(100, 25);                             // fetch
            // Waits until the fetch stores a positive key. The key is server time in seconds, so
            // it must lie within 10 s of the local clock.
            host.idleUntil(() -> game.getSessionKey() > 0);
            assertTrue(Math.abs(System.currentTimeMillis() / 1000 - game.getSessionKey()) < 10);
            // The seconds are turned back into milliseconds for Date, and the running clock's text
            // must begin with that day in yyyy/MM/dd.
            assertTrue(game.formatCurrentDateTime().startsWith(
                    new java.text.SimpleDateFormat("yyyy/MM/dd").format(new java.util.Date(game.getSessionKey() * 1000))));
            host.tap(100, 575);                            // fault
            assertEquals(-1, game.getSessionKey());
            assertEquals("-", game.formatCurrentDateTime());
        } finally {
            // The host is closed before the server stops.
            host.close();
            server.stop();
        }
    }

    // Row 54 forgets the user id, so the present box asks the server for a new one; row 44 clears the classes
    // obtained and keeps the missions taken in the same table.
    @Test
    public void theUserIdAndCollectionRowsClearWhatTheyName() throws Exception {
        GameServer server = new GameServer();
        server.start();
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // A timer value of 0 marks the user id as fetched, and -1 marks it as forgotten.
            HomeTest.tapSlot(host, 2);                     // the present box fetches the user id
            host.idleUntil(() -> game.getCurrentTimerValue() == 0);
            // Both calls set a bit in the same table: bit 3 for the class and bit 576 for mission
            // 0.
            game.bitFlag(2, 0, 3);                         // class 3 obtained, mission 0 taken
            game.bitFlag(2, 0, 576);                       // (MISSION_BITS + 0)
            open(host);
            tapRow(host, 54);
            assertEquals(-1, game.getCurrentTimerValue());
            tapRow(host, 44);
            assertFalse(game.isEntryUnlocked(3));
            assertTrue(game.isMissionDone(0));
            tapOutside(host);
            // The first tap closes the box opened earlier and the second opens it again. That
            // fetches a new id, since row 54 cleared the old one.
            HomeTest.tapSlot(host, 2);                     // the box closes, and opens again
            host.waitFrames(5);
            HomeTest.tapSlot(host, 2);
            host.idleUntil(() -> game.getCurrentTimerValue() == 0);
            assertEquals(0, game.getCurrentTimerValue());
        } finally {
            host.close();
            server.stop();
        }
    }

    @Test
    public void serverChecksFailSoftOffline() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // Money, points and data version are saved to show that the panel's -1 and +1 buttons
            // change only the version.
            int money = game.counters2[2];
            int points = game.points;
            int version = game.getStage();
            DebugMenu menu = open(host);
            tapRow(host, 49);
            assertEquals(20, menu.state);
            host.tap(370, 25);                             // -1: the data version, not money
            assertEquals(version - 1, game.getStage());
            // Two +1 taps starting from version - 1 end at version + 1.
            host.tap(590, 25);
            host.tap(590, 25);
            assertEquals(version + 1, game.getStage());
            assertEquals(money, game.counters2[2]);
            assertEquals(points, game.points);
            host.tap(100, 25);                             // check (normal): both requests fail
            // Negative results mark failed requests, and the timers they would set stay at -1.
            host.idleUntil(() -> game.getRequestResult(1) < 0 && game.getRequestResult(2) < 0);
            assertTrue(game.getRequestResult(1) < 0);
            assertEquals(-1, game.getTimerValue(0));
            assertEquals(-1, game.getTimerValue(1));
            host.tap(100, 85);                             // check (Ver.0)
            host.idleUntil(() -> game.getRequestResult(2) < 0);
            assertEquals(-1, game.getTimerValue(1));
            // The failed Ver.0 check leaves no update pending.
            assertFalse(game.isUpdatePending());
            host.tap(900, 25);
            assertEquals(1, menu.state);

            tapRow(host, 51);                              // the server time panel
            assertEquals(22, menu.state);
            host.tap(100, 25);
            host.idleUntil(() -> game.getRequestResult(0) < 0);
            assertTrue(game.getRequestResult(0) < 0);
            // A failed fetch stores no time, so the clock text stays "-".
            assertEquals("-", game.formatCurrentDateTime());
            host.tap(100, 475);                            // the date test request
            host.idleUntil(() -> game.getRequestResult(0) < 0);
            assertTrue(game.getRequestResult(0) < 0);
            host.tap(900, 25);
            assertEquals(1, menu.state);
            tapRow(host, 31);                              // the same request from the main list
            host.idleUntil(() -> game.getRequestResult(0) < 0);
            assertTrue(game.getRequestResult(0) < 0);
            // The request runs without leaving the main list.
            assertEquals(1, menu.state);
            host.waitFrames(5);                            // the game runs on
        } finally {
            host.close();
        }
    }
}
