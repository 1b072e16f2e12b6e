/*
 * Robolectric tests of the startup ad popup against a local GameServer. Each test starts a
 * GameHost, waits for the popup, and checks its views, the SYRONOR_ADVER preferences and any
 * intents fired. Two hosts in a row show what persists across a relaunch. stopServer clears the
 * proxy properties that offlineNoAdIsShown sets, so later tests reach the server directly.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.PopupWindow;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import standin.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class AdTest {
    private final GameServer server = new GameServer();

    @After
    public void stopServer() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    private static String storedVersion(GameHost host) {
        // Returns the default when no ad version was stored, which the offline test compares
        // against.
        return host.activity.getSharedPreferences("SYRONOR_ADVER", Context.MODE_PRIVATE).getString("ADV_VER_KEY", "");
    }

    private static PopupWindow shownPopup(GameHost host) throws InterruptedException {
        // Waits until Robolectric has recorded a popup window, then returns the latest one.
        host.idleUntil(() -> shadowOf(host.activity.getApplication()).getLatestPopupWindow() != null);
        return shadowOf(host.activity.getApplication()).getLatestPopupWindow();
    }

    @Test
    public void aNewAdIsStoredAndShownThenTheStoredOneIsShownAgain() throws Exception {
        server.start();
        server.setAd("3", 120, "ad3.html");
        GameHost host = new GameHost();
        try {
            PopupWindow popup = shownPopup(host);
            assertTrue(popup.isShowing());
            // The version served is written to preferences the first time the ad is shown.
            assertEquals("3", storedVersion(host));
        } finally {
            host.close();
        }
        // A second host on the same test application reads the same preferences, so this part
        // checks what survives a relaunch.
        GameHost again = new GameHost();
        try {
            assertTrue(shownPopup(again).isShowing());       // "OK": the stored popup
            assertEquals("3", storedVersion(again));
        } finally {
            again.close();
            server.stop();
        }
    }

    private static boolean openFlag(GameHost host) {
        // The flag defaults to true, so an unset flag counts as open.
        return host.activity.getSharedPreferences("SYRONOR_ADVER", Context.MODE_PRIVATE).getBoolean("OPEN_FLAG", true);
    }

    @Test
    public void theCloseTabFoldsTheAdAndTheAnimatedNewsIconOpensIt() throws Exception {
        server.start();
        server.setAd("3", 120, "ad3.html");
        GameHost host = new GameHost();
        try {
            ViewGroup container = (ViewGroup) shownPopup(host).getContentView();
            // Expected layout: child 0 is the icon, child 1 is the panel, and the panel's child 0
            // is the close tab.
            ViewGroup panel = (ViewGroup) container.getChildAt(1);
            // The tab is sent ACTION_UP at 5,5, while the icon below is sent ACTION_DOWN.
            panel.getChildAt(0).dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 5, 5, 0));
            assertFalse(openFlag(host));
            // Folding clears the flag, hides the panel and shows the icon.
            assertEquals(View.GONE, panel.getVisibility());
            assertEquals(View.VISIBLE, container.getChildAt(0).getVisibility());
        } finally {
            host.close();
        }
        server.setAd("4", 120, "ad4.html");     // a new ad arrives folded: its icon animates
        GameHost again = new GameHost();
        try {
            ViewGroup container = (ViewGroup) shownPopup(again).getContentView();
            ImageView icon = (ImageView) container.getChildAt(0);
            android.graphics.drawable.Drawable frame = icon.getDrawable();
            // Advances the main looper in 100 ms steps, at most 20 of them (2 seconds), until the
            // icon's drawable object is replaced, which shows the animation changed frames.
            for (int i = 0; i < 20 && frame == icon.getDrawable(); i++) {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            }
            assertNotSame(frame, icon.getDrawable());
            icon.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
            assertTrue(openFlag(again));
            assertEquals(View.VISIBLE, container.getChildAt(1).getVisibility());
        } finally {
            again.close();
            server.stop();
        }
    }

    @Test
    public void aLinkOffTheAdHostOpensTheBrowser() throws Exception {
        server.start();
        server.setAd("4", 120, "ad4.html");
        GameHost host = new GameHost();
        try {
            ViewGroup container = (ViewGroup) shownPopup(host).getContentView();
            // The panel's child 1 holds the WebView as its first child.
            ViewGroup web = (ViewGroup) ((ViewGroup) container.getChildAt(1)).getChildAt(1);
            WebView view = (WebView) web.getChildAt(0);
            // Calls the client's onPageStarted directly with a URL outside the ad host, as if the
            // page navigated there; the ad answers with an ACTION_VIEW start.
            shadowOf(view).getWebViewClient().onPageStarted(view, "http://www.elsewhere.example/page", null);
            Intent browse = shadowOf(host.activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browse.getAction());
            assertEquals("http://www.elsewhere.example/page", browse.getDataString());
        } finally {
            host.close();
            server.stop();
        }
    }

    @Test
    public void offlineNoAdIsShown() throws Exception {
        // The server is never started here, and the proxy makes every HTTP request fail.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");          // nothing answers there
        GameHost host = new GameHost();
        try {
            host.waitFrames(30);
            host.idleUntil(() -> false);
            // A failed fetch shows no popup and stores no version.
            assertNull(shadowOf(host.activity.getApplication()).getLatestPopupWindow());
            assertEquals("", storedVersion(host));
        } finally {
            host.close();
        }
    }
}
