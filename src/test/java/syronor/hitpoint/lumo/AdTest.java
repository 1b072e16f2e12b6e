package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.widget.PopupWindow;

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
        return host.activity.getSharedPreferences("SYRONOR_ADVER", Context.MODE_PRIVATE).getString("ADV_VER_KEY", "");
    }

    private static PopupWindow shownPopup(GameHost host) throws InterruptedException {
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
            assertEquals("3", storedVersion(host));
        } finally {
            host.close();
        }
        GameHost again = new GameHost();
        try {
            assertTrue(shownPopup(again).isShowing());       // "OK": the stored popup
            assertEquals("3", storedVersion(again));
        } finally {
            again.close();
            server.stop();
        }
    }

    @Test
    public void offlineNoAdIsShown() throws Exception {
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");          // nothing answers there
        GameHost host = new GameHost();
        try {
            host.waitFrames(30);
            host.idleUntil(() -> false);
            assertNull(shadowOf(host.activity.getApplication()).getLatestPopupWindow());
            assertEquals("", storedVersion(host));
        } finally {
            host.close();
        }
    }
}
