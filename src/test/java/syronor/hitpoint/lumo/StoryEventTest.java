/*
 * Drives story events on a GameHost and checks what their scripts do. Events load by
 * hud.loadEvent, write their messages into battleUi, and wait there until a tap or the enter key.
 * They then change members, equipment, flags, money, points, music and fade, or open a menu and
 * branch on the chosen row. Each test builds its own host and closes it in finally. Two tests
 * reach into the interpreter directly: one writes operand bytes into jumpData by reflection before
 * calling onUnknownEvent, and one reads flag bits back out of game.flagBits.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

// Story events: the interpreter (GameScreen.hud) reads ev_story and ev_str_ev_story by name and shows its
// messages in GameScreen.battleUi. Nothing in the game's code starts an event (changeScreen and enterState
// only set fields, updateStoryEvents only raises a flag no one reads): the scripts' own op 202 starts one
// by hud.loadEvent(file, label), and so do these tests, between two frames.
@RunWith(RobolectricTestRunner.class)
public class StoryEventTest {
    /**
     * Returns loadEvent's result unchanged. The tests expect 0 when the event loaded and -1 when
     * the file is missing or is not a script.
     */
    private static int start(GameHost host, String file, String label) throws InterruptedException {
        GameScreen game = host.game;
        host.hold();
        try {
            return game.hud.loadEvent(file, label);
        } finally {
            // This runs in finally, so the game is not left suspended after host.hold() even when
            // loadEvent throws.
            game.suspended = false;
        }
    }

    // The message window shows text from the speaker and waits for a tap
    private static void assertMessage(GameScreen game, String speaker, String text) {
        assertTrue(game.battleUi.keyWait);
        assertFalse(game.battleUi.active);       // the whole text is out
        // The speaker is compared with messageText and the message itself with fullText.
        assertEquals(speaker, game.battleUi.messageText);
        assertEquals(text, game.battleUi.fullText);
    }

    // A new game starts its opening: the message waits for a tap (a restart before it shows the opening again), then
    // the first members join and are saved; a restart after it runs no opening and keeps them.
    @Test
    public void aNewGameRunsTheOpeningOnce() throws Exception {
        // This host is closed while the opening still waits for its tap, so the opening never
        // finishes and nothing is saved.
        GameHost first = new GameHost(false);
        try {
            first.waitFrames(5);
            assertMessage(first.game, "Hero", "冒険が始まる");
        } finally {
            first.close();
        }
        // A second host built the same way shows the opening again, because the first run never
        // got past its message.
        GameHost host = new GameHost(false);
        try {
            GameScreen game = host.game;
            host.waitFrames(5);
            assertMessage(game, "Hero", "冒険が始まる");
            assertFalse(game.characters[0].visible);
            // Only this tap lets the opening go on, so the members become visible after it and not
            // before.
            host.tap(480, 320);
            assertTrue(game.characters[0].visible && game.characters[1].visible);
            assertEquals(0, game.hud.countActiveEvents());
        } finally {
            host.close();
        }
        // The third host finds no event, no key wait and both members visible. The second run's
        // join was kept.
        GameHost again = new GameHost(false);
        try {
            again.waitFrames(5);
            assertEquals(0, again.game.hud.countActiveEvents());
            assertFalse(again.game.battleUi.keyWait);
            assertTrue(again.game.characters[0].visible && again.game.characters[1].visible);
        } finally {
            again.close();
        }
    }

    @Test
    public void anEventShowsItsMessagesWaitsForATapAndAppliesItsOpcodes() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // Member 2 is hidden and member 3 added first, so the event's join of 2 and removal of
            // 3 can both be seen.
            game.characters[2].visible = false;
            game.addCharacter(3);
            // Money (counters2[2]) and points are read before the event, so the checks below test
            // its deltas: +500 and +5 each time it runs.
            int gold = game.counters2[2];
            int points = game.points;
            assertEquals(0, start(host, "ev_story", "main"));
            host.waitFrames(5);
            assertMessage(game, "Hero", "こんにちは");
            assertEquals(1, game.hud.countActiveEvents());
            assertFalse(game.characters[2].visible);   // the event waits on its message
            // Ten more frames without a tap leave member 2 hidden, so the event cannot get past a
            // message on time alone.
            host.waitFrames(10);
            assertFalse(game.characters[2].visible);

            host.tap(480, 320);
            host.waitFrames(5);                        // the next message is fully out
            assertMessage(game, "Hero", "仲間になった");
            assertTrue(game.characters[2].visible);    // member 2 joined, 3 left
            assertFalse(game.characters[3].visible);
            assertEquals(3, game.characters[0].equipmentIds[1]);
            assertTrue(game.hud.isFlagSet(37));
            assertFalse(game.hud.isFlagSet(38));
            assertEquals(gold + 500, game.counters2[2]);
            assertEquals(points + 5, game.points);
            assertEquals("bgm_01", game.soundPlayer.currentBgm);
            assertEquals(1, game.hud.fadeMode);
            assertEquals(1, game.hud.countActiveEvents());

            // Enter closes the second and last message, which ends the event.
            host.key(android.view.KeyEvent.KEYCODE_ENTER);   // the enter key goes on as a tap does
            assertEquals(2, game.currentScreen);
            assertEquals(0, game.hud.countActiveEvents());
            assertFalse(game.battleUi.keyWait);

            // the same event again: its money and points again
            assertEquals(0, start(host, "ev_story", "main"));
            // Both messages are closed by the two taps below, so a second run adds another 500 and
            // 5: gold + 1000 and points + 10 in all.
            host.waitFrames(3);
            host.tap(480, 320);
            host.tap(480, 320);
            assertEquals(0, game.hud.countActiveEvents());
            assertEquals(gold + 1000, game.counters2[2]);
            assertEquals(points + 10, game.points);
        } finally {
            host.close();
        }
    }

    // Plays "choice" to its menu: the question, then a tap
    private static SelectableListMenu openChoice(GameHost host) throws Exception {
        GameScreen game = host.game;
        start(host, "ev_story", "choice");
        host.waitFrames(3);
        assertMessage(game, "Hero", "どちらにする？");
        host.step(2);                             // the window's frames on this thread: nothing throws
        // Keeping the old dialogs[0] proves that the tap builds a new menu rather than showing one
        // already there.
        SelectableListMenu before = game.dialogs[0];
        host.tap(480, 320);
        SelectableListMenu menu = game.dialogs[0];
        assertNotNull(menu);
        assertTrue(menu != before);
        assertEquals(2, menu.getItemCount());
        // While the menu waits, selectedObject stays 0. A chosen row sets dataOffset and resets
        // selectedObject to -1.
        assertEquals(0, game.hud.selectedObject);
        host.step(2);
        return menu;
    }

    @Test
    public void aChoiceReturnsTheChosenOptionAndTheScriptBranchesOnIt() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            SelectableListMenu menu = openChoice(host);
            // Row 1 leads to dataOffset 1, its own message, and flag 41 without 40. Row 0 below
            // leads to dataOffset 0 and flag 40.
            host.tap(menu, 1);
            host.waitFrames(3);
            assertEquals(1, game.hud.dataOffset);
            assertEquals(-1, game.hud.selectedObject);
            assertMessage(game, "Hero", "左を選んだ");
            host.tap(480, 320);
            assertTrue(game.hud.isFlagSet(41));
            assertFalse(game.hud.isFlagSet(40));
            assertEquals(0, game.hud.countActiveEvents());

            // The same choice can be played again in the same host once the first run has ended.
            menu = openChoice(host);
            host.tap(menu, 0);
            host.waitFrames(3);
            assertEquals(0, game.hud.dataOffset);
            assertMessage(game, "Hero", "右を選んだ");
            host.tap(480, 320);
            assertTrue(game.hud.isFlagSet(40));
            assertEquals(0, game.hud.countActiveEvents());
        } finally {
            host.close();
        }
    }

    @Test
    public void aTapBesideTheChoiceChoosesNothingAndTheEventWaits() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            SelectableListMenu menu = openChoice(host);
            // The point (480, 600) lies off the menu: nothing is chosen, the menu stays enabled,
            // and the event stays active with neither flag set.
            host.tap(480, 600);
            host.waitFrames(10);
            assertEquals(0, game.hud.selectedObject);
            assertTrue(menu.enabled);
            assertFalse(game.hud.isFlagSet(40) || game.hud.isFlagSet(41));
            assertEquals(1, game.hud.countActiveEvents());
        } finally {
            host.close();
        }
    }

    @Test
    public void moneyStopsAtTheCapAndAnEventBlocksTheScenesInput() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // Here 99999800 + 500 would be 100000300, but the money stops at 99999999.
            game.counters2[2] = 99999800;
            start(host, "ev_story", "main");
            host.waitFrames(3);
            // A tap on home slot 4 while the event runs leaves giftBoxMenu at state 0.
            HomeTest.tapSlot(host, 4);                 // the tap only closes the message
            assertEquals(0, game.giftBoxMenu.currentState);
            assertEquals(99999999, game.counters2[2]);
        } finally {
            host.close();
        }
    }

    @Test
    public void anEventWithoutItsStringsOrFileDoesNotLoad() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // A file that cannot be found returns -1 and registers no event.
            assertEquals(-1, start(host, "ev_none", "main"));
            assertEquals(0, game.hud.countActiveEvents());
            assertEquals(-1, start(host, "ev_str_ev_story", "main"));   // a file that is no script
        } finally {
            host.close();
        }
    }

    @Test
    public void inEnglishTheEventShowsItsEnglishStrings() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // With flags2[14] and language both set before the load, the same script shows its
            // English strings and English menu rows.
            game.flags2[14] = 1;
            game.language = 1;
            start(host, "ev_story", "choice");
            host.waitFrames(3);
            assertMessage(game, "Hero", "Which one?");
            host.tap(480, 320);
            // Row 0 reads "Right", and choosing it gives the matching English message.
            assertEquals("Right", game.dialogs[0].getItemText(0));
            host.tap(game.dialogs[0], 0);
            host.waitFrames(3);
            assertMessage(game, "Hero", "You chose right");
        } finally {
            host.close();
        }
    }

    @Test
    public void inConversationSkipNoMessageIsShown() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // With busy set, the event runs through with no key wait, and its join of member 2
            // still happens.
            game.busy = true;
            game.characters[2].visible = false;
            start(host, "ev_story", "main");
            host.waitFrames(3);
            assertFalse(game.battleUi.keyWait);
            assertTrue(game.characters[2].visible);
        } finally {
            host.close();
        }
    }

    // Op 1051: member id 6 joins at index 6 + 6, set up as the extra member (the script's operands: id 6, no swap).
    @Test
    public void theJoinOfMemberSixSetsUpTheExtraMember() throws Exception {
        GameHost host = new GameHost();
        try {
            ScriptEventHandler hud = host.game.hud;
            // jumpData is private to EventInterpreter, so it is opened by reflection on that
            // class, not on ScriptEventHandler.
            java.lang.reflect.Field code = jp.co.cymevan.library.EventInterpreter.class.getDeclaredField("jumpData");
            code.setAccessible(true);
            host.hold();
            ((byte[][]) code.get(hud))[0] = new byte[] { 0, 6, (byte) 0xFF, (byte) 0xFF };
            // Slot 0 at position 0 points onUnknownEvent at the bytes just written.
            hud.currentSlot = 0;
            hud.eventPos[0] = 0;
            // The call returns false, and the member is set up at once, with no frame run.
            assertFalse(hud.onUnknownEvent(1051));
            assertTrue(host.game.characters[12].visible);
            assertEquals(6, host.game.characters[12].kind);
        } finally {
            // Suspended is lowered here, as in start, because the test called hold() itself.
            host.game.suspended = false;
            host.close();
        }
    }

    @Test
    public void flagsCountNegativeIdsAsNotSet() throws Exception {
        GameHost host = new GameHost();
        try {
            ScriptEventHandler hud = host.game.hud;
            // Flag 0 always reads as set. A negative id reads as the opposite of its positive
            // flag: -37 is true while 37 is clear and false once it is set.
            assertTrue(hud.isFlagSet(0));
            assertTrue(hud.isFlagSet(-37));
            hud.setFlag(37);
            assertTrue(hud.isFlagSet(37));
            assertFalse(hud.isFlagSet(-37));
            // Flag 37 is bit 5 of flagBits[1], since 37 = 32 * 1 + 5 with 32 flags in each int.
            assertEquals(1 << 5, host.game.flagBits[1] & (1 << 5));
            hud.clearFlag(37);
            assertFalse(hud.isFlagSet(37));
        } finally {
            host.close();
        }
    }
}
