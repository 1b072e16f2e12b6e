/*
 * Walks the dungeon scene through its states: 0 the dungeon lists, 1 a quest list, 2 the quest
 * details, 4 the bonus details, 5 waiting after a start, 6 the fever dialog and 7 the
 * return-to-title dialog. The tests move through these states by tapping the scene's privately
 * held tab sprites and list menus, which they read by reflection, and by tapping numbered sprites
 * in game.animFrames. They also check the quest rules the lists are built on, the fever timer and
 * its stock and tickets, and what a second GameHost reads back from the save. Frames run through
 * step where a fault in drawing must fail the test.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class DungeonTest {
    // No code path opens the dungeon (no home slot calls setMapIndex(1)): it opens by the scene
    // table's index.
    private static GameHost openDungeon() throws Exception {
        // step(0) runs no frame here. It only holds the loop until frameCount stops changing and
        // then releases it, after which the map index is switched and ten frames let the dungeon
        // scene take over.
        GameHost host = new GameHost();
        host.step(0);
        host.game.setMapIndex(1);
        host.waitFrames(10);
        return host;
    }

    private static Object field(DungeonScene d, String name) throws Exception {
        // A renamed field makes getDeclaredField throw NoSuchFieldException, which fails the test
        // instead of silently reading the wrong thing.
        java.lang.reflect.Field f = DungeonScene.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(d);
    }

    // The scene's four lists: 0 story dungeons, 1 event dungeons, 2 and 3 their quests
    private static SelectableListMenu list(DungeonScene d, int k) throws Exception {
        return ((SelectableListMenu[]) field(d, "menus"))[k];
    }

    private static ActorSprite tab(DungeonScene d, int k) throws Exception {
        return ((ActorSprite[]) field(d, "tabButtons"))[k];
    }

    private static int[] values(SelectableListMenu m) {
        // Reads getValue(i, 0) for every cell index up to rowCount times columns, in the list's
        // own order. For example, a list of event dungeons 1 then 0 gives "[1, 0]".
        int[] v = new int[m.rowCount * m.columns];
        for (int i = 0; i < v.length; i++) {
            v[i] = m.getValue(i, 0);
        }
        return v;
    }

    @Test
    public void tabsDungeonsAndQuestListsShowOnlyOpenQuests() throws Exception {
        GameHost host = openDungeon();
        try {
            GameScreen game = host.game;
            DungeonScene d = game.listMenu;
            // A freshly opened scene starts on the dungeon list with the story tab (tier 0)
            // selected.
            assertEquals(0, d.currentState);
            assertEquals(0, d.selectedTier);
            // Two frames run on the test thread, so an exception while drawing the lists surfaces
            // here as a test error.
            host.step(2);
            // Story: only dungeon 0 has an open quest (quest 0; quest 1 waits for it)
            assertEquals("[0]", java.util.Arrays.toString(values(list(d, 0))));
            host.tap(tab(d, 1));
            assertEquals(1, d.selectedTier);
            // The event tab lists dungeon 1 before dungeon 0. Row 0 of list 1 is therefore event
            // dungeon 1, whose quest is 4, and row 1 is event dungeon 0, whose quest is 3, as the
            // English test relies on.
            assertEquals("[1, 0]", java.util.Arrays.toString(values(list(d, 1))));
            host.tap(list(d, 1), 0);                    // event dungeon 1: its quest list
            assertEquals(1, d.currentState);
            host.step(2);                               // its frames draw without a fault
            assertEquals(1, d.selectedDungeon);
            // Quest lists are in menus 2 and 3 (2 plus the tier), so event dungeon 1's quests are
            // read from list 3.
            assertEquals("[4]", java.util.Arrays.toString(values(list(d, 3))));
            host.tap(list(d, 3), 0);
            assertEquals(2, d.currentState);
            assertEquals(4, d.selectedQuest);
            // Quest 4 belongs to area 1. The start test later sees the same area copied into
            // game.currentArea.
            assertEquals(1, d.selectedArea);
            assertNotNull(game.actors[11]);             // the boss shown on the details
            host.step(2);
            // Sprite 7 opens the bonus details (state 4). Sprite 4 steps back one state per tap:
            // from 4 to 2, then from 2 to 1.
            host.tap(game.animFrames[7]);               // the bonus details
            assertEquals(4, d.currentState);
            host.step(2);
            host.tap(game.animFrames[4]);
            assertEquals(2, d.currentState);
            host.tap(game.animFrames[4]);               // back to the quest list
            assertEquals(1, d.currentState);
            // Back on a quest list returns to the dungeon list. Five frames are waited because the
            // change is checked only after it has run through the loop.
            host.key(android.view.KeyEvent.KEYCODE_BACK);
            host.waitFrames(5);
            assertEquals(0, d.currentState);

            // Quest 0 cleared: quest 1 opens beside it, new, in the story dungeon 0
            game.clearQuest(0, false);
            host.tap(tab(d, 0));
            assertEquals(0, d.selectedTier);
            host.tap(list(d, 0), 0);
            assertEquals(1, d.currentState);
            assertEquals("[0, 1]", java.util.Arrays.toString(values(list(d, 2))));
            assertTrue(game.isQuestCleared(0));
            assertTrue(game.isQuestNew(1));
            // Row 1 of list 2 is now quest 1, since the cleared quest 0 stays listed ahead of it.
            host.tap(list(d, 2), 1);
            assertEquals(2, d.currentState);
            assertEquals(1, d.selectedQuest);
        } finally {
            host.close();
        }
    }

    // Tab tier, row of its dungeon list, row of the quest list: to the quest details (state 2)
    private static void toDetails(GameHost host, int tier, int dungeonRow, int questRow) throws Exception {
        DungeonScene d = host.game.listMenu;
        host.tap(tab(d, tier));
        host.tap(list(d, tier), dungeonRow);
        // Tab k shows dungeon list k, and the chosen dungeon's quests appear in list 2 + k. Tier
        // 1, for example, goes through lists 1 and 3.
        host.tap(list(d, 2 + tier), questRow);
        assertEquals(2, d.currentState);
    }

    @Test
    public void startingAQuestMarksItSeenHandsItOnAndSaves() throws Exception {
        GameHost host = openDungeon();
        try {
            GameScreen game = host.game;
            DungeonScene d = game.listMenu;
            assertTrue(game.isQuestNew(0));
            toDetails(host, 0, 0, 0);
            host.tap(game.animFrames[5]);               // start
            // Three frames let the start land. By then the seen mark is dropped and the current
            // quest, dungeon and area are set.
            host.waitFrames(3);
            assertEquals(5, d.currentState);            // waits for the battle (not in the first commit)
            assertFalse(game.isQuestNew(0));
            assertEquals(0, game.currentQuestId);
            assertEquals(1, game.currentDungeon);       // 1-based
            assertEquals(0, game.currentArea);
        } finally {
            host.close();
        }
        // A second host reads the save the first one left behind. No saveGame call is made in
        // between, so the start itself must have written the seen mark.
        GameHost again = openDungeon();
        try {
            GameScreen game = again.game;
            assertFalse(game.isQuestNew(0));            // the seen mark came back with the save
            // Quest 3 was never started, so it stays new across the restart.
            assertTrue(game.isQuestNew(3));
            // An event quest in another dungeon and area: quest 4, event dungeon 1, area 1
            toDetails(again, 1, 0, 0);
            again.tap(game.animFrames[5]);
            again.waitFrames(3);
            assertEquals(5, game.listMenu.currentState);
            assertEquals(4, game.currentQuestId);
            assertEquals(2, game.currentDungeon);
            assertEquals(1, game.currentArea);
            assertFalse(game.isQuestNew(4));
        } finally {
            again.close();
        }
    }

    // The battle's entry as SceneSwitcher drives it: screen 9 with the battle menu's mode, then
    // back to the screen it came from
    @Test
    public void theBattleEntryGoesToScreenNineAndBack() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // The switcher is built directly on the game. setState switches to screen 9 at once,
            // and applyPending returns to the screen that was current before.
            SceneSwitcher switcher = new SceneSwitcher(game);
            // Screen 3 is set first so that applyPending has a known screen to return to.
            game.changeScreen(3);
            switcher.setState(1);
            assertEquals(9, game.currentScreen);
            assertEquals(0, game.battleLogic.menuMode);
            assertEquals(8, game.battleLogic.phase);
            // State 1 sets battle menu mode 0, phase 8 and entry type 1. State 7 below differs
            // with menu mode 2 and entry type 2.
            assertEquals(1, game.battleLogic.entryType);
            switcher.applyPending();
            assertEquals(3, game.currentScreen);
            // After applyPending the switcher is idle again in state 0.
            assertEquals(0, switcher.state);
            switcher.setState(7);
            assertEquals(9, game.currentScreen);
            assertEquals(2, game.battleLogic.menuMode);
            assertEquals(2, game.battleLogic.entryType);
            switcher.applyPending();
            assertEquals(3, game.currentScreen);
            switcher.setState(5);                       // applies at once: only the slot bookkeeping
            assertEquals(0, switcher.state);
            assertEquals(3, game.currentScreen);
            // State 4 works on the title screen, setting its state to 10, and leaves currentScreen
            // at 3.
            switcher.setState(4);
            assertEquals(10, game.titleScreen.state);
            switcher.applyPending();                    // state 4 returns nowhere
            assertEquals(3, game.currentScreen);
            // Battle event 2 makes the battle state visible, and event 0 hides it again.
            game.battleState.handleBattleEvent(game, 2);
            assertTrue(game.battleState.visible);
            game.battleState.handleBattleEvent(game, 0);
            assertFalse(game.battleState.visible);
        } finally {
            host.close();
        }
    }

    // The fever button (sprite 8) opens the fever dialog (state 6); its Yes is sprite 9, No sprite 4
    @Test
    public void feverStartsWithATicketIsExtendedAndRunsOut() throws Exception {
        GameHost host = openDungeon();
        try {
            GameScreen game = host.game;
            DungeonScene d = game.listMenu;
            // The stock is emptied and two tickets are given, so the first fever has to be paid
            // with a ticket.
            game.feverStock = 0;
            game.feverTickets = 2;
            host.tap(game.animFrames[8]);
            assertEquals(6, d.currentState);
            // One frame is drawn with the fever dialog open before Yes is tapped.
            host.step(1);
            host.tap(game.animFrames[9]);
            assertEquals(0, d.currentState);
            assertTrue(game.isFeverActive());
            assertEquals(1, game.feverTickets);
            // A new fever lasts FEVER_MILLIS, which is 15 minutes. The pattern accepts 14 or 15
            // minutes left, so a second lost between the start and the check does not fail the
            // test, and the message shows the actual text.
            assertTrue(game.getFeverTimeLeft(), game.getFeverTimeLeft().matches("1[45]:[0-5][0-9]"));

            host.tap(game.animFrames[8]);               // 15 minutes or less left: a ticket adds 15
            assertEquals(6, d.currentState);
            // The end time is recorded before the extension, so the new end can be compared
            // exactly as end plus FEVER_MILLIS rather than against the clock.
            long end = game.feverEndMillis;
            host.tap(game.animFrames[9]);
            assertEquals(0, d.currentState);
            assertEquals(0, game.feverTickets);
            assertEquals(end + GameScreen.FEVER_MILLIS, game.feverEndMillis);
            // Two fevers' worth of time, about 30 minutes, with the same one-second slack: 29 or
            // 30 minutes.
            assertTrue(game.getFeverTimeLeft().matches("(29|30):[0-5][0-9]"));

            host.tap(game.animFrames[8]);               // no ticket, and over 15 minutes left: refused
            host.tap(game.animFrames[9]);
            // A refused start keeps the dialog open in state 6 and leaves the end time untouched.
            assertEquals(6, d.currentState);
            assertEquals(end + GameScreen.FEVER_MILLIS, game.feverEndMillis);
            host.tap(game.animFrames[4]);               // No
            assertEquals(0, d.currentState);

            // With the end one millisecond in the past, the next frames expire the fever. The end
            // is reset to 0 and the time left reads 00:00.
            game.feverEndMillis = System.currentTimeMillis() - 1;     // runs out
            host.waitFrames(3);
            assertFalse(game.isFeverActive());
            assertEquals(0, game.feverEndMillis);
            assertEquals("00:00", game.getFeverTimeLeft());
        } finally {
            host.close();
        }
    }

    @Test
    public void feverIsRefusedWithoutStockOrTicketAndTheFreeOneComesOnceADay() throws Exception {
        GameHost host = openDungeon();
        try {
            GameScreen game = host.game;
            DungeonScene d = game.listMenu;
            // A fresh game starts with a stock of 1.
            assertEquals(1, game.feverStock);           // the day's free fever
            game.feverStock = 0;
            game.feverTickets = 0;
            // With neither stock nor tickets, canStartFever is false, and tapping Yes below leaves
            // the dialog open.
            assertFalse(game.canStartFever());
            host.tap(game.animFrames[8]);
            host.tap(game.animFrames[9]);
            assertEquals(6, d.currentState);
            assertFalse(game.isFeverActive());
            host.tap(game.animFrames[4]);
            assertEquals(0, d.currentState);
            // The save is written explicitly, so the next host loads a stock of 0 for the same
            // day.
            game.saveGame();
        } finally {
            host.close();
        }
        GameHost again = openDungeon();
        try {
            GameScreen game = again.game;
            assertEquals(0, game.feverStock);           // the same day: no second free fever
            game.feverStock = 1;
            // When both stock and tickets are present, Yes spends the stock and leaves all three
            // tickets.
            game.feverTickets = 3;
            again.tap(game.animFrames[8]);
            again.tap(game.animFrames[9]);              // the free one goes first
            assertTrue(game.isFeverActive());
            assertEquals(0, game.feverStock);
            assertEquals(3, game.feverTickets);
        } finally {
            again.close();
        }
    }

    // Back on the dungeon list asks whether to return to the title (state 7). As the code does
    // (and the home's dialog alike), item 0 of the dialog returns, item 1 stays.
    @Test
    public void backReturnsToTheTitleThatIsTheTownAndSaves() throws Exception {
        GameHost host = openDungeon();
        try {
            GameScreen game = host.game;
            DungeonScene d = game.listMenu;
            host.key(android.view.KeyEvent.KEYCODE_BACK);
            assertEquals(7, d.currentState);
            // Two frames let the confirm dialog be created before it is tapped.
            host.waitFrames(2);
            assertNotNull(game.confirmDialog);
            host.tap(game.confirmDialog, 0);            // no: stays
            assertEquals(0, d.currentState);
            assertTrue(game.confirmDialog == null);
            // Staying keeps the dungeon scene current, and the dialog is dropped.
            assertTrue(game.currentScene == d);

            // Seven tickets are set just before the return. The fresh host that reads 7 proves the
            // return to the title saved.
            game.feverTickets = 7;
            host.key(android.view.KeyEvent.KEYCODE_BACK);
            host.waitFrames(2);
            host.tap(game.confirmDialog, 1);            // yes: to the title: saved, then the title menu's home
            host.waitFrames(2);
            // Row 0 of the title menu leads home: giftBoxMenu becomes current, the map index goes
            // back to 0 and the dungeon scene stops running.
            host.tap(game.titleScreen.menu, 0);
            assertTrue(game.currentScene == game.giftBoxMenu);
            assertEquals(0, game.mapIndex);
            assertFalse(d.running);
            assertTrue(game.giftBoxMenu.running);
        } finally {
            host.close();
        }
        // Reading the save needs only a fresh host; the dungeon is not opened here.
        GameHost again = new GameHost();
        try {
            assertEquals(7, again.game.feverTickets);
        } finally {
            again.close();
        }
    }

    // The quest rules the lists rest on: a quest opens when the one before it is cleared
    @Test
    public void questsOpenInTheirOrderAndAnEmptiedTableLocksThemAgain() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // Quest 0 is open from the start. Quest 2 is not, because quest 1 before it is not
            // cleared.
            assertTrue(game.isQuestOpen(0));
            assertFalse(game.isQuestOpen(2));
            assertFalse(game.isQuestListed(6));         // no such quest
            // A negative id answers false instead of throwing.
            assertFalse(game.isQuestOpen(-1));
            game.clearQuest(0, false);
            game.clearQuest(1, true);
            assertTrue(game.isQuestOpen(2));
            // After quests 0 and 1 are cleared, quest 2 opens, while quest 5 stays shut.
            assertFalse(game.isQuestOpen(5));
            assertFalse(game.hasBonus(0));
            assertTrue(game.hasBonus(1));
            assertFalse(game.isQuestNew(1));            // cleared is seen
            // clearShortTable wipes the cleared marks. Quest 0 becomes uncleared and new again,
            // and quest 1 locks because quest 0 before it is no longer cleared.
            game.questTable.clearShortTable();
            assertFalse(game.isQuestCleared(0));
            assertTrue(game.isQuestNew(0));
            assertFalse(game.isQuestOpen(1));
        } finally {
            host.close();
        }
    }

    // In English every state draws its own texts without a fault (frames run on this thread)
    @Test
    public void theEnglishScreensDrawInEveryState() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // The language is set before the dungeon opens, so the scene is built with English
            // names. The rest repeats openDungeon's steps.
            game.language = 1;
            host.step(0);
            game.setMapIndex(1);
            host.waitFrames(10);
            DungeonScene d = game.listMenu;
            assertEquals("Forest of Beginnings", d.dungeonNames[0]);
            host.step(2);
            // Tier 1, row 1 is event dungeon 0, whose quest list starts with quest 3.
            toDetails(host, 1, 1, 0);                   // event dungeon 0: quest 3
            assertEquals(3, d.selectedQuest);
            host.step(2);
            host.tap(game.animFrames[7]);
            host.step(2);
            host.tap(game.animFrames[4]);
            host.tap(game.animFrames[4]);
            host.key(android.view.KeyEvent.KEYCODE_BACK);
            host.waitFrames(5);
            assertEquals(0, d.currentState);
            host.tap(game.animFrames[8]);
            assertEquals(6, d.currentState);
            host.step(2);
            // Stock and tickets were left untouched, so the fever starts on the fresh game's stock
            // of 1.
            host.tap(game.animFrames[9]);               // the free fever
            assertTrue(game.isFeverActive());
            host.step(2);                               // the time left under the fever button
            host.key(android.view.KeyEvent.KEYCODE_BACK);
            // Back on the dungeon list reaches state 7 straight away, before any frame is waited.
            assertEquals(7, d.currentState);
            host.step(2);
        } finally {
            host.close();
        }
    }
}
