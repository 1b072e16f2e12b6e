/*
 * Checks the news page against a running game under Robolectric. It presses home slot 1 and
 * expects the web page to be on top, loaded with the URL for the game's current language, and the
 * game suspended. It then expects the close button and a new surface to resume the game, and it
 * runs this once as started (urlJa) and once after language 1 (urlEn).
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WebPageTest {
    // Home's news slot opens the web page over the game; its close button returns to the game.
    private static void openAndCloseNews(GameHost host, String url) throws Exception {
        GActivity activity = host.activity;
        HomeTest.pressSlot(host, 1);
        // The page may appear only after queued work runs, so idle until webShown is set before
        // asserting.
        host.idleUntil(() -> activity.webShown);
        assertTrue(activity.webShown);
        assertSame(activity.webContainer, ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0));
        assertEquals(url, shadowOf(activity.webView).getLastLoadedUrl());
        assertTrue(host.game.suspended);
        // Child 1 of the container is the close button; clicking it must hide the page at once.
        activity.webContainer.getChildAt(1).performClick();
        assertFalse(activity.webShown);
        // The host's part: the game's surface comes back and the loop resumes.
        host.game.surfaceCreated(shadowOf(host.game).getFakeSurfaceHolder());
        assertFalse(host.game.suspended);
        host.waitFrames(5);
    }

    @Test
    public void theNewsPageOpensInTheGamesLanguageAndCloses() throws Exception {
        GameHost host = new GameHost();
        try {
            host.waitFrames(3);
            openAndCloseNews(host, host.activity.urlJa);
            // The 30 frames let the game pick up the new language before the second visit expects
            // urlEn.
            host.game.language = 1;
            host.waitFrames(30);
            openAndCloseNews(host, host.activity.urlEn);
        } finally {
            // Closing in finally shuts the host down even when an assertion fails.
            host.close();
        }
    }
}
