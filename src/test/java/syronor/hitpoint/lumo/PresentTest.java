package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PresentTest {
    /**
     * JUnit creates a new instance for each test method, so each test gets a fresh server.
     */
    private final GameServer server = new GameServer();

    @Before
    public void startServer() throws Exception {
        server.start();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /**
     * Calls the private getPanel on the game's present-box scene. Panel 4 holds the rows the tests
     * count and tap as the present list.
     */
    private static SelectableListMenu panel(GameHost host, int n) throws Exception {
        Method m = KirariCollectScene.class.getDeclaredMethod("getPanel", int.class);
        m.setAccessible(true);
        return (SelectableListMenu) m.invoke(host.game.giftBoxMenu, n);
    }

    /**
     * Reads the private postStep counter; the tests wait for it to reach 100 before touching the
     * list. The checked reflective exception is rethrown as an AssertionError because this runs
     * inside BooleanSupplier lambdas, which cannot throw checked exceptions.
     */
    private static int postStep(GameHost host) {
        try {
            java.lang.reflect.Field f = KirariCollectScene.class.getDeclaredField("postStep");
            f.setAccessible(true);
            return f.getInt(host.game.giftBoxMenu);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void waitFor(GameHost host, java.util.function.BooleanSupplier done) {
        // Polls at most 100 times, two frames each, so it waits up to 200 frames. The assert fails
        // the test if the condition never held, and five more frames let the screen settle once it
        // did.
        for (int i = 0; i < 100 && !done.getAsBoolean(); i++) {
            host.waitFrames(2);
        }
        assertTrue(done.getAsBoolean());
        host.waitFrames(5);
    }

    @Test
    public void openThePresentBoxAndReceiveOnePresent() throws Exception {
        server.addPresent("user1", 1, 6, 2, "Herbs");
        server.addPresent("user1", 2, 0, 5, "Points");
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            host.waitFrames(5);
            // Slot 2 of the home screen opens the present box; its list is ready once postStep
            // reaches 100.
            HomeTest.tapSlot(host, 2);
            waitFor(host, () -> postStep(host) == 100);
            assertEquals(2, panel(host, 4).getItemCount());
            // Row 0, the Herbs present, is applied at once. The server's copy is removed later, so
            // its count is polled down from 2 to 1.
            host.tap(panel(host, 4), 0);
            assertEquals(2, game.itemStock[6]);
            assertTrue((game.itemFlags[1][0] & 1 << 6) != 0);   // owned: the museum and item missions count it
            waitFor(host, () -> server.presentsOf("user1").size() == 1);
        } finally {
            host.close();
        }
    }

    @Test
    public void receiveAllPresentsAtOnce() throws Exception {
        // addPresent takes user, type, id, amount and title. The asserts trace each kind: type 1
        // id 6 amount 2 raises itemStock[6] to 2, type 2 amount 5 sets points to 5, and type 0
        // amount 300 sets counters2[2] to 300.
        server.addPresent("user1", 1, 6, 2, "Herbs");
        server.addPresent("user1", 2, 0, 5, "Points");
        server.addPresent("user1", 0, 0, 300, "Kilari");
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            host.waitFrames(5);
            HomeTest.tapSlot(host, 2);
            waitFor(host, () -> postStep(host) == 100);
            host.tap(game.animFrames[21]);       // receive all
            // Receive all first moves the box to state 450; only the tap on frame 23 applies the
            // presents.
            assertEquals(450, game.giftBoxMenu.currentState);
            host.tap(game.animFrames[23]);       // yes
            assertEquals(2, game.itemStock[6]);
            assertEquals(5, game.points);
            assertEquals(300, game.counters2[2]);
            waitFor(host, () -> server.presentsOf("user1").isEmpty());
        } finally {
            host.close();
        }
    }

    // In the code window: the input dialog (button 28) takes the code, then OK (27) sends it.
    private static void enterCode(GameHost host, String code) {
        // The latest dialog Robolectric recorded is taken, so this relies on button 28 having just
        // opened it. Its positive button hands the text to the game, and three frames run before
        // OK is tapped.
        host.tap(host.game.animFrames[28]);
        android.app.AlertDialog dialog = (android.app.AlertDialog) org.robolectric.shadows.ShadowAlertDialog.getLatestDialog();
        ((android.widget.EditText) org.robolectric.Shadows.shadowOf(dialog).getView()).setText(code);
        dialog.getButton(android.content.DialogInterface.BUTTON_POSITIVE).performClick();
        host.waitFrames(3);
        host.tap(host.game.animFrames[27]);
    }

    @Test
    public void aCampaignCodeGivesItsPresentAndWrongOrEmptyCodesAreRefused() throws Exception {
        // Only SPRING is registered, so WINTER must be refused and SPRING accepted.
        server.addCampaign("SPRING", 2, 0, 10, "Spring points");
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            host.waitFrames(5);
            HomeTest.tapSlot(host, 2);
            waitFor(host, () -> postStep(host) == 100);
            host.tap(game.animFrames[25]);
            assertEquals(471, game.giftBoxMenu.currentState);
            host.tap(game.animFrames[27]);       // no code yet: OK does nothing
            assertEquals(471, game.giftBoxMenu.currentState);
            enterCode(host, "WINTER");
            // A refused code and an accepted one both end in state 480. Only request 6's result
            // tells them apart: -2 for the wrong code, 0 for the right one.
            waitFor(host, () -> game.giftBoxMenu.currentState == 480);
            assertEquals(-2, game.getRequestResult(6));
            // Frames 24 and then 25 leave the result and reopen the code window for the second
            // try.
            host.tap(game.animFrames[24]);
            host.tap(game.animFrames[25]);
            enterCode(host, "SPRING");
            waitFor(host, () -> game.giftBoxMenu.currentState == 480);
            assertEquals(0, game.getRequestResult(6));
            host.tap(game.animFrames[24]);       // the list is fetched again with the new present
            waitFor(host, () -> postStep(host) == 100 && game.giftBoxMenu.currentState == 401);
            // The box started empty, so the single row is the campaign's present.
            assertEquals(1, panel(host, 4).getItemCount());
        } finally {
            host.close();
        }
    }

    @Test
    public void withoutTheServerHomeReportsItAndGoesOn() throws Exception {
        // With the server stopped and HTTP routed through a proxy on local port 9, the box's
        // request fails. The box ends in state 460, and back returns it to state 0.
        server.stop();
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");          // nothing answers there
        GameHost host = new GameHost();
        try {
            GameScreen game = host.game;
            host.waitFrames(5);
            HomeTest.tapSlot(host, 2);
            waitFor(host, () -> game.giftBoxMenu.currentState == 460);
            host.key(android.view.KeyEvent.KEYCODE_BACK);
            assertEquals(0, game.giftBoxMenu.currentState);
        } finally {
            host.close();
            // Restarted so that the @After stop finds the server running, as it does after every
            // other test.
            server.start();
        }
    }
}
