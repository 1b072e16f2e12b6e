package syronor.hitpoint.lumo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.content.pm.ServiceInfo;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.StoreBillingService;

import java.util.function.BooleanSupplier;

import jp.syronor.billing.SyronorBillingBaseActivity;
import jp.syronor.billing.SyronorBilling;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import standin.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest {
    static final String[] SKUS = {"kemcoit00950001", "kemcoit00950002", "kemcoit00950003",
            "kemcoit00950004", "kemcoit00950005", "kemcoit00950006"};

    GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        server.start();
        server.setAgeCheck("0,Under 16,5000", "1,16 to 19,10000", "0,20 and over,0");
        StoreBillingService.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static SharedPreferences billingPrefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
    }

    // The test's own call: the store's billing service is on the device and answers through the stand-in.
    static void bindStore() {
        Application app = RuntimeEnvironment.getApplication();
        Intent bind = new Intent("com.android.vending.billing.InAppBillingService.BIND").setPackage("com.android.vending");
        ResolveInfo info = new ResolveInfo();
        info.serviceInfo = new ServiceInfo();
        info.serviceInfo.packageName = "com.android.vending";
        info.serviceInfo.name = "com.android.vending.billing.InAppBillingService";
        shadowOf(app.getPackageManager()).addResolveInfoForIntent(bind, info);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(bind,
                new ComponentName("com.android.vending", info.serviceInfo.name), new StoreBillingService());
    }

    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String messageOf(AlertDialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static int id(String name) {
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "syronor.hitpoint.lumo");
    }

    static String string(String name) {
        Context c = RuntimeEnvironment.getApplication();
        return c.getString(c.getResources().getIdentifier(name, "string", "syronor.hitpoint.lumo"));
    }

    // From the start to the crystal shop (as ShopTest reaches it), then "buy crystals": the game hands the product
    // ids to the purchase screen, which the host then starts as the system would.
    static ActivityController<SyronorBillingBaseActivity> openFromShop(GameHost host) throws Exception {
        GameScreen game = host.game;
        game.flags2[45] = 1;
        host.step(0);
        game.setMapIndex(8);
        host.waitFrames(30);
        host.tap(game.dialogs[2], 1);
        host.waitFrames(10);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(SyronorBillingBaseActivity.class.getName(), intent.getComponent().getClassName());
        assertArrayEquals(SKUS, intent.getStringArrayExtra("ITEM_ID"));
        return Robolectric.buildActivity(SyronorBillingBaseActivity.class, intent).setup();
    }

    // The age check's list dialog, once the server's answer arrived.
    static ListView ageList() throws Exception {
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(id("billing_age_check_button_list")) != null);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(id("billing_age_check_button_list"));
    }

    static void pick(ListView list, int k) {
        list.performItemClick(list.getAdapter().getView(k, null, list), k, k);
        shadowOf(Looper.getMainLooper()).idle();
    }

    static ListView rows(SyronorBillingBaseActivity screen) {
        return (ListView) screen.findViewById(id("billing_list"));
    }

    static String text(View row, String name) {
        return ((TextView) row.findViewById(id(name))).getText().toString();
    }

    // Job 1: the crystal shop opens the item list for its products; the legal notice opens and closes.
    @Test
    public void theCrystalShopOpensTheItemListAndTheLegalNotice() throws Exception {
        GameHost host = new GameHost();
        try {
            bindStore();
            ActivityController<SyronorBillingBaseActivity> c = openFromShop(host);
            SyronorBillingBaseActivity screen = c.get();
            assertEquals(1, host.game.rowMenu.state);      // the shop went back to its dialog
            pick(ageList(), 2);
            ListView rows = rows(screen);
            idleUntil(() -> ((jp.syronor.billing.ItemInfo) rows.getAdapter().getItem(0)).title != null);
            assertEquals(SKUS.length + 1, rows.getAdapter().getCount());   // the items and the footer
            for (int k : new int[] {0, 5}) {
                View row = rows.getAdapter().getView(k, null, rows);
                assertEquals(SKUS[k], text(row, "billing_item_title"));
                assertEquals(string("billing_price_prefix") + 0 + string("billing_price_suffix"), text(row, "billing_item_price"));
                assertEquals("", text(row, "billing_item_status"));
            }
            assertNull(rows.getAdapter().getView(SKUS.length, null, rows).findViewById(id("billing_item_price")));
            TextView title = (TextView) screen.findViewById(id("billing_title"));
            assertEquals(string("billing_unit_prefix") + 0 + string("billing_unit_suffix"), title.getText().toString());
            // The footer opens the legal notice over the list; back closes it, a second back the screen.
            rows.performItemClick(null, SKUS.length, SKUS.length);
            assertEquals(string("billing_legal_notice"), title.getText().toString());
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            idleUntil(() -> title.getText().toString().startsWith(string("billing_unit_prefix")));
            assertEquals(string("billing_unit_prefix") + 0 + string("billing_unit_suffix"), title.getText().toString());
            assertFalse(screen.isFinishing());
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertTrue(screen.isFinishing());
        } finally {
            host.close();
        }
    }

    // Job 1's error path: without the store's billing service on the device, the list says setup failed.
    @Test
    public void withoutTheStoreTheListReportsSetupFailed() throws Exception {
        GameHost host = new GameHost();
        try {
            SyronorBillingBaseActivity screen = openFromShop(host).get();
            pick(ageList(), 0);
            idleUntil(() -> latestDialog() != null && latestDialog().findViewById(id("billing_age_check_button_list")) == null);
            assertEquals(string("billing_gplay_setup_failed"), messageOf(latestDialog()));
        } finally {
            host.close();
        }
    }
}
