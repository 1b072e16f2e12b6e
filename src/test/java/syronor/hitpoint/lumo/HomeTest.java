/*
 * Tests the home scene (giftBoxMenu, a KirariCollectScene) and what opens from it: help sections,
 * the title menu's way to the gacha and the character menu, skipping a facility's wait with
 * points, the facility scenes, and values kept across a restart. A slot is tapped at a point found
 * by calling the scene's private slot-geometry methods by reflection and intersecting their
 * rectangle with the slot's button sprite. This way the tap lands where both the hit area and the
 * button accept it.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.lang.reflect.Method;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HomeTest {
    // Taps home slot n where its hit area and its button sprite overlap, as the scene tests both.
    static void tapSlot(GameHost host, int n) throws Exception {
        pressSlot(host, n);
        host.waitFrames(3);
    }

    static void pressSlot(GameHost host, int n) throws Exception {
        // Calls slotX, slotY, slotWidth and slotHeight for slot n by reflection, then presses the
        // centre of the overlap between that rectangle and button n's bounds. For example, a slot
        // spanning x 100 to 300 and a button spanning 150 to 250 give x 200.
        int[] rect = new int[4];
        String[] names = { "slotX", "slotY", "slotWidth", "slotHeight" };
        for (int i = 0; i < 4; i++) {
            Method m = KirariCollectScene.class.getDeclaredMethod(names[i], int.class);
            m.setAccessible(true);
            rect[i] = (Integer) m.invoke(host.game.giftBoxMenu, n);
        }
        ActorSprite b = button(host, n);
        int left = Math.max(rect[0], b.getX());
        int top = Math.max(rect[1], b.getY());
        int right = Math.min(rect[0] + rect[2], b.getX() + b.getWidth());
        int bottom = Math.min(rect[1] + rect[3], b.getY() + b.getHeight());
        host.press((left + right) / 2, (top + bottom) / 2);
    }

    private static ActorSprite button(GameHost host, int n) throws Exception {
        java.lang.reflect.Field f = KirariCollectScene.class.getDeclaredField("buttons");
        f.setAccessible(true);
        return ((ActorSprite[]) f.get(host.game.giftBoxMenu))[n];
    }

    private static void tapButton(GameHost host, int n) throws Exception {
        // Presses the centre of the button alone, for buttons that have no slot rectangle.
        ActorSprite b = button(host, n);
        host.tap(b.getX() + b.getWidth() / 2, b.getY() + b.getHeight() / 2);
    }

    // Help: a section opens with its parent list disabled, and closing it enables the list again.
    @Test
    public void aHelpSectionDisablesItsListUntilItCloses() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // Slot 13 opens help as state 600, with dialogs[0] as its section list.
            tapSlot(host, 13);
            host.waitFrames(2);
            assertEquals(600, game.giftBoxMenu.currentState);
            host.tap(game.dialogs[0], 0);
            host.waitFrames(2);
            // Opening a section sets dialogs[1] and disables dialogs[0]. Back clears dialogs[1]
            // and enables the list again.
            assertFalse(game.dialogs[0].enabled);
            assertTrue(game.dialogs[1] != null);
            host.key(KeyEvent.KEYCODE_BACK);
            assertTrue(game.dialogs[1] == null);
            assertTrue(game.dialogs[0].enabled);
        } finally {
            host.close();
        }
    }

    // Back on home asks "Return to title?": No stays; Yes opens the title menu, whose rows open their scenes
    // (a tap outside them does nothing); the gacha's Back returns home, and so does Back on the character menu's top.
    @Test
    public void theTitleMenuLeadsToTheGachaAndTheCharacterMenuAndBackHome() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            host.key(KeyEvent.KEYCODE_BACK);
            host.waitFrames(2);
            host.tap(game.confirmWindow, 0);                // No
            assertEquals(0, game.giftBoxMenu.currentState);
            // Choosing No leaves both the home scene and the title screen in state 0.
            assertEquals(0, game.titleScreen.state);
            host.key(KeyEvent.KEYCODE_BACK);
            host.waitFrames(2);
            host.tap(game.confirmWindow, 1);                // Yes
            host.waitFrames(2);
            SelectableListMenu title = game.titleScreen.menu;
            // The title menu has five rows: row 2 opens the gacha and row 4 opens the character
            // menu.
            assertEquals(5, title.getItemCount());
            host.step(2);                                   // its frames on this thread: nothing throws
            // A tap at 900, 600 misses every row, so the same menu object stays in place.
            host.tap(900, 600);
            assertSame(title, game.titleScreen.menu);
            host.tap(title, 2);                             // the gacha
            assertSame(game.gridMenu, game.currentScene);
            // Opening a scene from a row drops the title menu.
            assertEquals(null, game.titleScreen.menu);
            host.key(KeyEvent.KEYCODE_BACK);
            host.waitFrames(5);
            assertSame(game.giftBoxMenu, game.currentScene);
            host.key(KeyEvent.KEYCODE_BACK);
            host.waitFrames(2);
            host.tap(game.confirmWindow, 1);
            host.waitFrames(2);
            host.tap(game.titleScreen.menu, 4);             // the character menu
            assertSame(game.infoMenu, game.currentScene);
            host.waitFrames(5);
            CharacterMenuTest.tapCard(host, 0);             // a member's status sheet
            assertEquals(5, game.infoMenu.currentState);
            host.key(KeyEvent.KEYCODE_BACK);                // its top
            assertEquals(0, game.infoMenu.currentState);
            host.key(KeyEvent.KEYCODE_BACK);                // home
            assertSame(game.giftBoxMenu, game.currentScene);
        } finally {
            host.close();
        }
    }

    @Test
    public void shortenTheWaitWithPointsThenCollectTheReward() throws Exception {
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            // Three points pay exactly for the six-hour skip, which leaves 0.
            game.points = 3;
            game.attackCounts[0] = 1;            // a weapon shop built: it earns the reward
            tapSlot(host, 4);
            // Slot 4 opens state 100. Button 16 moves to the skip offer in state 200, and button
            // 17 confirms it.
            assertEquals(100, game.giftBoxMenu.currentState);
            tapButton(host, 16);                 // 6 hours for 3 points
            assertEquals(200, game.giftBoxMenu.currentState);
            tapButton(host, 17);
            assertEquals(0, game.points);
            host.waitFrames(3);
            // After the skip, kirari is pending. Button 11 collects it, which raises counters2[2]
            // and returns the scene to state 0.
            assertTrue(game.giftBoxMenu.hasPendingKirari());
            int money = game.counters2[2];
            tapButton(host, 11);
            assertTrue(game.counters2[2] > money);
            assertEquals(0, game.giftBoxMenu.currentState);
        } finally {
            host.close();
        }
    }

    @Test
    public void aSkipIsRefusedWithoutPoints() throws Exception {
        GameHost host = new GameHost();
        try {
            tapSlot(host, 4);
            // With no points, button 14 leaves the scene in state 100, and Back then returns it to
            // 0.
            tapButton(host, 14);
            assertEquals(100, host.game.giftBoxMenu.currentState);
            host.key(KeyEvent.KEYCODE_BACK);
            assertEquals(0, host.game.giftBoxMenu.currentState);
        } finally {
            host.close();
        }
    }

    @Test
    public void facilitiesOpenFromHomeAndBackReturnsHome() throws Exception {
        GameHost host = new GameHost();
        try {
            host.game.attackCounts[0] = 1;       // the two shops and the church are built
            host.game.attackCounts[1] = 1;
            host.game.attackCounts[2] = 1;
            host.waitFrames(2);
            // Each pair is a home slot and the index in game.scenes of the scene it opens; for
            // example, slot 5 opens scenes[2]. Each scene is left with Back, and five frames are
            // waited before home is checked again.
            int[][] slots = { { 5, 2 }, { 6, 3 }, { 7, 4 }, { 9, 6 }, { 3, 10 } };
            for (int[] slot : slots) {
                tapSlot(host, slot[0]);
                assertSame(host.game.scenes[slot[1]], host.game.currentScene);
                host.key(KeyEvent.KEYCODE_BACK);
                host.waitFrames(5);
                assertSame(host.game.giftBoxMenu, host.game.currentScene);
            }
            tapSlot(host, 8);                    // the church opens over home
            assertEquals(300, host.game.giftBoxMenu.currentState);
            host.key(KeyEvent.KEYCODE_BACK);
            assertEquals(0, host.game.giftBoxMenu.currentState);
        } finally {
            host.close();
        }
    }

    @Test
    public void savedValuesComeBackAfterARestart() throws Exception {
        GameHost host = new GameHost();
        host.game.points = 7;
        host.game.counters2[2] = 1234;
        // The save is written explicitly before the host closes, and the new host loads it at
        // start.
        host.game.saveGame();
        host.close();
        GameHost again = new GameHost();
        try {
            assertEquals(7, again.game.points);
            assertEquals(1234, again.game.counters2[2]);
        } finally {
            again.close();
        }
    }
}
