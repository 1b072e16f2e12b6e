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
    /**
     * The product ids in shop order. openFromShop checks that the game sends exactly these, and
     * the tests index rows and grants by them.
     */
    static final String[] SKUS = {"kemcoit00950001", "kemcoit00950002", "kemcoit00950003",
            "kemcoit00950004", "kemcoit00950005", "kemcoit00950006"};

    GameServer server;

    @Before
    public void startServer() throws Exception {
        server = new GameServer();
        server.start();
        // Each entry is a flag, a label and a monthly limit. Picking row 0, 1 or 2 stores 5000,
        // 10000 or 0 as MONTHLY_LIMIT. The flag 1 on the middle entry brings up a yes/no question
        // first.
        server.setAgeCheck("0,Under 16,5000", "1,16 to 19,10000", "0,20 and over,0");
        StoreBillingService.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    static SharedPreferences billingPrefs() {
        // The billing code's preferences file, where the tests seed and read MONTHLY_LIMIT,
        // MONTHLY_POINT, SERVER_TIME and MARKET.
        return RuntimeEnvironment.getApplication().getSharedPreferences("SyronorBilling", Context.MODE_PRIVATE);
    }

    // The test's own call: the store's billing service is on the device and answers through the stand-in.
    static void bindStore() {
        // Two registrations are needed. The resolve info lets the package manager find a service
        // for the bind intent, and the shadow application hands a new StoreBillingService to
        // bindService for that intent. Tests that skip this call take the setup-failed path.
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
        // Runs up to 500 rounds of idling the main looper and sleeping 10 ms, about five seconds,
        // so work finished on background threads can post back. It never fails, and a final idle
        // always runs. idleUntil(() -> false) is therefore a fixed wait, used where nothing should
        // change.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static AlertDialog latestDialog() {
        // Returns the last dialog Robolectric recorded, from whichever screen showed it;
        // openShopRow clears this record.
        return (AlertDialog) ShadowDialog.getLatestDialog();
    }

    static String messageOf(AlertDialog dialog) {
        // android.R.id.message is the framework's message view inside an AlertDialog.
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    static int id(String name) {
        // Resolves a resource id by name in the app's package; getIdentifier yields 0 for an
        // unknown name.
        return RuntimeEnvironment.getApplication().getResources().getIdentifier(name, "id", "syronor.hitpoint.lumo");
    }

    static String string(String name) {
        Context c = RuntimeEnvironment.getApplication();
        return c.getString(c.getResources().getIdentifier(name, "string", "syronor.hitpoint.lumo"));
    }

    // From the start to the crystal shop (as ShopTest reaches it), then "buy crystals": the game hands the product
    // ids to the purchase screen, which the host then starts as the system would.
    static ActivityController<SyronorBillingBaseActivity> openFromShop(GameHost host) throws Exception {
        Intent intent = openShopRow(host, 1);
        assertArrayEquals(SKUS, intent.getStringArrayExtra("ITEM_ID"));
        // setup takes the activity through create, start and resume, as the system would after the
        // game's start request.
        return Robolectric.buildActivity(SyronorBillingBaseActivity.class, intent).setup();
    }

    // A row of the crystal shop's dialog (1: buy crystals, 2: restore): the screen the game started.
    static Intent openShopRow(GameHost host, int row) throws Exception {
        // Clearing the dialog record first makes latestDialog see only the dialogs shown from here
        // on.
        ShadowDialog.reset();
        GameScreen game = host.game;
        // Lets the helper run several times in one test: a screen opened earlier left the game
        // waiting.
        host.controller.pause().resume();               // back in the game from an earlier purchase screen
        // The game is put on map 8 with flags2[45] set, and 30 frames run before the row is
        // pressed in dialogs[2].
        game.flags2[45] = 1;
        host.step(0);
        game.setMapIndex(8);
        host.waitFrames(30);
        host.press(game.dialogs[2], row);               // the game waits behind the purchase screen
        // The purchase screen's start is posted to the UI thread, so the looper is idled until it
        // is recorded; getNextStartedActivity then consumes it.
        idleUntil(() -> shadowOf(host.activity).peekNextStartedActivity() != null);
        Intent intent = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(SyronorBillingBaseActivity.class.getName(), intent.getComponent().getClassName());
        return intent;
    }

    // The age check's list dialog, once the server's answer arrived.
    static ListView ageList() throws Exception {
        // The list dialog exists only after the server's age check answer arrives; other dialogs
        // can be the latest one before then.
        idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(id("billing_age_check_button_list")) != null);
        return (ListView) ShadowDialog.getLatestDialog().findViewById(id("billing_age_check_button_list"));
    }

    static void pick(ListView list, int k) {
        // performItemClick needs a row view, which is taken from the adapter; the idle then runs
        // whatever the click posted.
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
            assertEquals(40, host.game.rowMenu.subState);  // the shop waits for the outcome
            pick(ageList(), 2);
            ListView rows = rows(screen);
            // Rows exist before their data arrives; a non-null title on row 0 marks the list as
            // loaded.
            idleUntil(() -> ((jp.syronor.billing.ItemInfo) rows.getAdapter().getItem(0)).title != null);
            assertEquals(SKUS.length + 1, rows.getAdapter().getCount());   // the items and the footer
            for (int k : new int[] {0, 5}) {
                View row = rows.getAdapter().getView(k, null, rows);
                assertEquals(SKUS[k], text(row, "billing_item_title"));
                // No item list is set on the server in this test, and each price reads 0 between
                // the prefix and suffix strings.
                assertEquals(string("billing_price_prefix") + 0 + string("billing_price_suffix"), text(row, "billing_item_price"));
                assertEquals("", text(row, "billing_item_status"));
            }
            // The footer row, at index SKUS.length, has no price view, which tells it apart from
            // the item rows.
            assertNull(rows.getAdapter().getView(SKUS.length, null, rows).findViewById(id("billing_item_price")));
            TextView title = (TextView) screen.findViewById(id("billing_title"));
            // The title shows the stored point total, here 0, wrapped in the unit strings.
            assertEquals(string("billing_unit_prefix") + 0 + string("billing_unit_suffix"), title.getText().toString());
            // The footer opens the legal notice over the list; back closes it, a second back the screen.
            rows.performItemClick(null, SKUS.length, SKUS.length);
            assertEquals(string("billing_legal_notice"), title.getText().toString());
            screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            // The title returns from the notice asynchronously, so the test waits for the unit
            // prefix before checking it.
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
            // bindStore is not called here, so the store's billing service cannot be bound after
            // the age check.
            SyronorBillingBaseActivity screen = openFromShop(host).get();
            pick(ageList(), 0);
            // Waits for a dialog other than the age list; that dialog carries the failure message.
            idleUntil(() -> latestDialog() != null && latestDialog().findViewById(id("billing_age_check_button_list")) == null);
            assertEquals(string("billing_gplay_setup_failed"), messageOf(latestDialog()));
        } finally {
            host.close();
        }
    }

    static void click(int button) {
        // Clicks a button of the latest dialog and runs the looper so that its handlers finish.
        latestDialog().getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Job 2: the age check's choices set the monthly limit (a bracket with flag 1 asks first: no closes the screen,
    // yes goes on); a new month by the server's time resets the monthly count.
    @Test
    public void theAgeCheckSetsTheMonthlyLimitAndANewMonthResetsTheCount() throws Exception {
        GameHost host = new GameHost();
        try {
            // SERVER_TIME 0 with a count of 300 makes the stored month differ from the server's
            // current one.
            billingPrefs().edit().putLong("SERVER_TIME", 0L).putInt("MONTHLY_POINT", 300).commit();
            SyronorBillingBaseActivity screen = openFromShop(host).get();
            pick(ageList(), 0);
            assertEquals(5000, billingPrefs().getInt("MONTHLY_LIMIT", -1));
            assertEquals(0, billingPrefs().getInt("MONTHLY_POINT", -1));   // 1970 was another month
            assertFalse(screen.isFinishing());

            // The count is set to 300 again. The next check keeps it, so the stored time now falls
            // in the server's current month.
            billingPrefs().edit().putInt("MONTHLY_POINT", 300).commit();
            screen = openFromShop(host).get();
            pick(ageList(), 1);
            // The middle entry has flag 1, so its question appears, and MONTHLY_LIMIT already
            // holds 10000 before it is answered.
            assertEquals("Ask a parent", messageOf(latestDialog()));
            assertEquals(10000, billingPrefs().getInt("MONTHLY_LIMIT", -1));
            click(AlertDialog.BUTTON_NEGATIVE);                           // no: the screen closes
            assertTrue(screen.isFinishing());
            assertEquals(300, billingPrefs().getInt("MONTHLY_POINT", -1)); // the same month keeps the count

            screen = openFromShop(host).get();
            pick(ageList(), 1);
            click(AlertDialog.BUTTON_POSITIVE);                           // yes: the purchase goes on
            assertFalse(screen.isFinishing());
            // This screen's controller is dropped; only the limit stored by this last pick is
            // checked.
            openFromShop(host);
            pick(ageList(), 2);
            assertEquals(0, billingPrefs().getInt("MONTHLY_LIMIT", -1));  // no limit
        } finally {
            host.close();
        }
    }

    // Job 2's rules: with this month's purchases over the limit nothing is offered and the screen says why;
    // without an age check from the server the screen reports it and closes.
    @Test
    public void overTheMonthlyLimitNothingIsOfferedAndAMissingAgeCheckCloses() throws Exception {
        GameHost host = new GameHost();
        try {
            bindStore();
            // The current time keeps the same month, and a count of 6000 is already past row 0's
            // limit of 5000.
            billingPrefs().edit().putLong("SERVER_TIME", System.currentTimeMillis()).putInt("MONTHLY_POINT", 6000).commit();
            SyronorBillingBaseActivity screen = openFromShop(host).get();
            pick(ageList(), 0);
            ListView rows = rows(screen);
            idleUntil(() -> ((jp.syronor.billing.ItemInfo) rows.getAdapter().getItem(0)).title != null);
            assertEquals(1, rows.getAdapter().getCount());                // the footer only
            // The footer row is rendered and the looper run before the message is read. The
            // message is formatted from the limit 5000 and the count 6000.
            rows.getAdapter().getView(0, null, rows);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(screen.getString(RuntimeEnvironment.getApplication().getResources().getIdentifier(
                    "billing_monthly_limit", "string", "syronor.hitpoint.lumo"), 5000, 6000), messageOf(latestDialog()));

            // With no entries the server gives no age check, so the test waits for the load-error
            // dialog instead of the list.
            server.setAgeCheck();
            screen = openFromShop(host).get();
            idleUntil(() -> latestDialog() != null && latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE) != null
                    && string("billing_age_check_load_error").equals(messageOf(latestDialog())));
            assertEquals(string("billing_age_check_load_error"), messageOf(latestDialog()));
            click(AlertDialog.BUTTON_NEGATIVE);
            assertTrue(screen.isFinishing());
        } finally {
            host.close();
        }
    }

    // Job 5: the point store keeps the total the purchases add and the game takes.
    @Test
    public void pointsAreStoredAddedAndSubtracted() throws Exception {
        GameHost host = new GameHost();
        try {
            // The point store is reached through the game's activity; a second instance later
            // reads the same total back.
            SyronorBilling billing = new SyronorBilling(host.activity);
            assertEquals(0, billing.getPoint());
            assertEquals(13000, billing.getMaxPoint());
            // Each call returns the new total: 0 + 500 = 500, then 500 - 120 = 380.
            assertEquals(500, billing.addPoint(500));
            assertEquals(380, billing.subtractPoint(120));
            assertEquals(380, new SyronorBilling(host.activity).getPoint());
            assertFalse(billingPrefs().contains("POINT"));                 // stored encrypted
            assertTrue(SyronorBilling.getEntitledItems(host.activity).contains(""));
        } finally {
            host.close();
        }
    }

    // The screen with its items loaded, after the age check (no limit).
    static SyronorBillingBaseActivity openLoaded(GameHost host) throws Exception {
        SyronorBillingBaseActivity screen = openFromShop(host).get();
        // Row 2 sets the limit to 0, so no monthly limit restricts the items loaded afterwards.
        pick(ageList(), 2);
        ListView rows = rows(screen);
        idleUntil(() -> ((jp.syronor.billing.ItemInfo) rows.getAdapter().getItem(0)).title != null);
        return screen;
    }

    // Taps row k; when the payment check lets the purchase go on, the host starts the store's purchase screen as
    // the system would, runs it to its end and hands its result back. Returns what the purchase screen answered.
    static String buy(SyronorBillingBaseActivity screen, int k) throws Exception {
        rows(screen).performItemClick(null, k, k);
        // A one-element array carries the intent out of the lambda, which cannot assign a local
        // variable. Each poll consumes one recorded start, so plain starts are discarded until one
        // with a real request code arrives.
        org.robolectric.shadows.ShadowActivity.IntentForResult[] next = new org.robolectric.shadows.ShadowActivity.IntentForResult[1];
        idleUntil(() -> {
            next[0] = shadowOf(screen).getNextStartedActivityForResult();   // plain starts are listed too (code -1)
            return next[0] != null && next[0].requestCode != -1;
        });
        org.robolectric.shadows.ShadowActivity.IntentForResult started = next[0];
        assertNotNull(started);
        assertEquals(0, started.requestCode);
        // The store activity is built from the started intent and runs until it finishes by
        // itself. Its result code and intent are then delivered to the list screen, as the system
        // would on return.
        jp.syronor.billing.gplay.inapp.syronorBillingV3Act store = Robolectric.buildActivity(
                jp.syronor.billing.gplay.inapp.syronorBillingV3Act.class, started.intent).setup().get();
        idleUntil(store::isFinishing);
        assertTrue(store.isFinishing());
        Intent result = shadowOf(store).getResultIntent();
        shadowOf(screen).receiveResult(started.intent, shadowOf(store).getResultCode(), result);
        shadowOf(Looper.getMainLooper()).idle();
        // RESPONS is the extra that carries the store activity's answer text.
        return result.getStringExtra("RESPONS");
    }

    // Job 3: buying through the Google Play flow: the store answers unpaid (cancelled), the screen reports it and the
    // game is told nothing was bought; the item stays unowned and nothing is registered.
    @Test
    public void aGooglePlayPurchaseTheStoreLeavesUnpaidIsReported() throws Exception {
        GameHost host = new GameHost();
        try {
            bindStore();
            // Each entry is an id followed by two numbers, and the last number is the points
            // credited. The browser test lists the second id with 500 and gets 500 points.
            server.setItemList("kemcoit00950001=120=100,kemcoit00950002=600=500");
            SyronorBillingBaseActivity screen = openLoaded(host);
            assertEquals("User canceled.", buy(screen, 0));
            assertEquals(string("billing_error") + "(User canceled.)", messageOf(latestDialog()));
            // The game's activity keeps result 0 when nothing was bought; the browser test sees 1
            // after a paid purchase.
            assertEquals(0, host.activity.result);
            assertEquals(0, new SyronorBilling(host.activity).getPoint());
            String user = RuntimeEnvironment.getApplication().getSharedPreferences("syronor.hitpoint.lumo", 0).getString("SYRONOR_UUID", "");
            assertEquals(32, user.length());                              // the user id the billing server gave
            assertTrue(server.registeredOf(user).isEmpty());
            // A purchase the test sets, with no key in the app to check its signature against: refused.
            StoreBillingService.grant(SKUS[1]);
            // buy returns the store's answer text, and the screen shows the same text in
            // parentheses after the billing_error string.
            assertEquals("Signature verification failed.", buy(screen, 1));
            assertEquals(string("billing_error") + "(Signature verification failed.)", messageOf(latestDialog()));
            assertEquals(0, new SyronorBilling(host.activity).getPoint());
            assertTrue(server.registeredOf(user).isEmpty());
        } finally {
            host.close();
        }
    }

    /**
     * A 32-character user id, the same length as the ids the billing server gives, stored before
     * the restore.
     */
    static final String USER = "0123456789abcdef0123456789abcdef";

    // Job 4, restore: the crystal shop's restore row opens it (PurchaseMenu.reset); the test calls openRestoreScreen on
    // the game's activity. Items paid earlier for the stored user are credited once: points and entitlements.
    @Test
    public void restoreCreditsWhatWasPaidEarlierOnce() throws Exception {
        GameHost host = new GameHost();
        try {
            bindStore();
            // The sixth product is listed with 0 points, so its restore shows only as an
            // entitlement, while the first product credits its 100.
            server.setItemList("kemcoit00950001=120=100,kemcoit00950006=0=0");
            RuntimeEnvironment.getApplication().getSharedPreferences("syronor.hitpoint.lumo", 0).edit()
                    .putString("SYRONOR_UUID", USER).commit();
            server.addPaid(USER, SKUS[0]);
            server.addPaid(USER, SKUS[5]);
            // Starts the same screen as the shop does, but its intent has no ITEM_ID extra.
            new SyronorBilling(host.activity).openRestoreScreen();
            Intent intent = shadowOf(host.activity).getNextStartedActivity();
            assertNull(intent.getStringArrayExtra("ITEM_ID"));
            SyronorBillingBaseActivity screen = Robolectric.buildActivity(SyronorBillingBaseActivity.class, intent).setup().get();
            // Building the screen runs the restore; the total reaches 100 once the server's paid
            // list has been credited.
            idleUntil(() -> new SyronorBilling(host.activity).getPoint() == 100);
            assertEquals(100, new SyronorBilling(host.activity).getPoint());
            assertTrue(SyronorBilling.getEntitledItems(host.activity).contains(SKUS[5]));
            // A second restore finds nothing new and credits nothing.
            Robolectric.buildActivity(SyronorBillingBaseActivity.class, intent).setup();
            idleUntil(() -> false);
            assertEquals(100, new SyronorBilling(host.activity).getPoint());
        } finally {
            host.close();
        }
    }

    // Job 4, the browser payment (a build whose market is the browser: MARKET 2): a tap checks payment and opens
    // the store page in the browser; back in the app, unpaid leaves the points alone, paid credits them.
    @Test
    public void theBrowserPaymentIsCheckedOnReturn() throws Exception {
        GameHost host = new GameHost();
        try {
            // MARKET 2 in the billing preferences selects the browser payment path.
            billingPrefs().edit().putInt("MARKET", 2).commit();
            server.setItemList("kemcoit00950001=120=100,kemcoit00950002=600=500");
            ActivityController<SyronorBillingBaseActivity> c = openFromShop(host);
            SyronorBillingBaseActivity screen = c.get();
            pick(ageList(), 2);
            // Tapping row 1, the second product, starts an ACTION_VIEW intent for its store page
            // instead of a store activity.
            rows(screen).performItemClick(null, 1, 1);
            idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
            Intent browser = shadowOf(screen).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, browser.getAction());
            assertTrue(browser.getDataString().startsWith("https://billing.example/app/item/store.php?item_code=" + SKUS[1]));
            c.pause().resume();                                        // back from the browser, unpaid
            idleUntil(() -> false);
            assertEquals(0, new SyronorBilling(host.activity).getPoint());
            assertEquals(0, host.activity.result);
            rows(screen).performItemClick(null, 1, 1);
            idleUntil(() -> shadowOf(screen).peekNextStartedActivity() != null);
            shadowOf(screen).getNextStartedActivity();
            server.addPaid("", SKUS[1]);                               // paid in the browser (no user id stored)
            c.pause().resume();
            // Resuming checks payment again: the paid item credits its 500 points, and the game's
            // activity gets result 1.
            idleUntil(() -> new SyronorBilling(host.activity).getPoint() == 500);
            assertEquals(500, new SyronorBilling(host.activity).getPoint());
            assertEquals(1, host.activity.result);
            // Back in the game, the shop takes the bought crystals from the billing store into the game's count.
            host.controller.pause().resume();
            host.waitFrames(5);
            assertEquals(500, host.game.points);
            assertEquals(0, new SyronorBilling(host.activity).getPoint());
            assertEquals(1, host.game.rowMenu.state);
        } finally {
            host.close();
        }
        GameHost again = new GameHost();                               // the save keeps them, counted once
        try {
            assertEquals(500, again.game.points);
        } finally {
            again.close();
        }
    }

    // The crystal shop's restore row opens the restore screen; the store owns nothing, so nothing is credited and
    // the shop goes back to its dialog.
    @Test
    public void theRestoreRowOpensTheRestoreScreen() throws Exception {
        GameHost host = new GameHost();
        try {
            bindStore();
            // Row 2 of the shop's dialog starts the screen without ITEM_ID, the same form that
            // openRestoreScreen uses.
            Intent intent = openShopRow(host, 2);
            assertNull(intent.getStringArrayExtra("ITEM_ID"));
            Robolectric.buildActivity(SyronorBillingBaseActivity.class, intent).setup();
            shadowOf(Looper.getMainLooper()).idle();
            host.controller.pause().resume();
            host.waitFrames(5);
            // rowMenu.state 1 is where the shop also ends after the browser purchase; here no
            // points are gained.
            assertEquals(1, host.game.rowMenu.state);
            assertEquals(0, host.game.points);
        } finally {
            host.close();
        }
    }

    // Job 4, Amazon (MARKET 3): the stand-in sells nothing, so no item can be bought and the screen says so; with a
    // purchase the test sets, that item is on sale and buying it entitles it and tells the game it was bought.
    @Test
    public void amazonSellsNothingUnlessTheTestSetsAPurchase() throws Exception {
        GameHost host = new GameHost();
        try {
            com.amazon.device.iap.b.reset();
            // MARKET 3 in the billing preferences selects the store path this test checks.
            billingPrefs().edit().putInt("MARKET", 3).commit();
            SyronorBillingBaseActivity screen = openFromShop(host).get();
            pick(ageList(), 2);
            idleUntil(() -> rows(screen).getAdapter().getCount() == 1);
            assertEquals(1, rows(screen).getAdapter().getCount());     // nothing on sale: the footer only
            assertEquals(string("billing_nothing_to_buy"), messageOf(latestDialog()));
            com.amazon.device.iap.b.grant(SKUS[2], com.amazon.device.iap.model.e.ENTITLED);
            // A new screen is opened so that the item list is fetched again after the grant.
            SyronorBillingBaseActivity again = openFromShop(host).get();
            pick(ageList(), 2);
            idleUntil(() -> ((jp.syronor.billing.ItemInfo) rows(again).getAdapter().getItem(2)).title != null);
            assertEquals(2, rows(again).getAdapter().getCount());      // the granted item and the footer
            // Row 0 is now the granted product. Buying it sets the game's activity result to 1 and
            // adds the product to the entitled items.
            rows(again).performItemClick(null, 0, 0);
            idleUntil(() -> host.activity.result == 1);
            assertEquals(1, host.activity.result);
            assertTrue(SyronorBilling.getEntitledItems(host.activity).contains(SKUS[2]));
        } finally {
            host.close();
        }
    }

    // Job 4, market activation: the activation service refuses, and its screen says so and closes.
    @Test
    public void marketActivationIsRefused() throws Exception {
        // The activation service is built and bound directly, with no game host running, and each
        // call on its stub is checked.
        jp.co.weltalin.android.ymarket.secretdeliver.YActivateClientService service =
                Robolectric.buildService(jp.co.weltalin.android.ymarket.secretdeliver.YActivateClientService.class).create().get();
        jp.co.weltalin.android.ymarket.remote.ClientServiceStub client =
                (jp.co.weltalin.android.ymarket.remote.ClientServiceStub) service.onBind(new Intent());
        assertEquals(1, client.startActivation());
        assertEquals(-1, client.saveSecret(0, new byte[] {1, 2, 3}, 3));
        assertEquals(0, client.isSecretSaved());
        assertTrue(client.prepareLibrary(true, new byte[] {1}) != 0);
        // Setting up the activity alone leads to the failed status; the negative button of its
        // dialog then finishes the activity.
        ActivityController<jp.co.weltalin.android.ymarket.secretdeliver.YActivateClientActivity> c =
                Robolectric.buildActivity(jp.co.weltalin.android.ymarket.secretdeliver.YActivateClientActivity.class).setup();
        assertEquals(jp.co.weltalin.android.ymarket.secretdeliver.common.ActivateStatus.ACTIVATE_FAILED,
                jp.co.weltalin.android.ymarket.secretdeliver.common.ResultHandlerHolder.getHandler().getStatus());
        assertEquals("This app could not be activated.", messageOf(latestDialog()));
        click(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(c.get().isFinishing());
        // The result handler is reached through static calls, so it is released here rather than
        // left for later tests.
        jp.co.weltalin.android.ymarket.secretdeliver.common.ResultHandlerHolder.releaseHandler();
    }
}
