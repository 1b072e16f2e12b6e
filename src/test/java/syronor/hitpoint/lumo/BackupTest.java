/*
 * Robolectric tests of cloud backup as the game drives it: login through a browser round trip,
 * upload for a device change, download back, offline and expired-login paths, the purchase
 * screen's page overlay and the support dialog. Backup tests tap home slot 19 and build
 * CloudBackupActivity from the intent the game fired. They then click views in its dialogs and
 * check the SyronorCloudBackup preferences, CloudBackupHelper, the game's fields and the requests
 * the local GameServer logged. Each click is followed by settle or idleUntil, because results
 * arrive through the main looper or from background threads.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Arrays;

import jp.syronor.backup.CloudBackupActivity;
import jp.syronor.backup.CloudBackupHelper;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import standin.server.GameServer;

@RunWith(RobolectricTestRunner.class)
public class BackupTest {
    private final GameServer server = new GameServer();
    /**
     * Set only by startServer, so the support test, which never starts the server, does not stop
     * one afterwards.
     */
    private boolean serverStarted;
    /**
     * Static because the static helpers openBackup and relaunch write it; tests read MODE,
     * SAVEDATA and ALERT_TITLE from it.
     */
    private static Intent lastIntent;       // the intent the last backup screen was opened with

    @After
    public void stopServer() {
        if (serverStarted) {
            server.stop();
        }
    }

    private void startServer() throws Exception {
        server.start();
        serverStarted = true;
    }

    // ---- the way the game and the browser hand over to the backup screen

    // The next activity the app started: its intent.
    private static Intent nextStarted(GameHost host) {
        // getNextStartedActivity takes the intent off Robolectric's queue, so each start is
        // checked once and the following call sees the next one; an empty queue fails the assert.
        Intent intent = shadowOf(host.activity.getApplication()).getNextStartedActivity();
        assertNotNull("nothing was started", intent);
        return intent;
    }

    // The backup screen the game started, brought up as the system does.
    private static ActivityController<CloudBackupActivity> openBackup(GameHost host) throws Exception {
        // The game must already have fired the start; the component check fails the test if
        // anything other than the backup screen came first.
        Intent intent = nextStarted(host);
        assertEquals(CloudBackupActivity.class.getName(), intent.getComponent().getClassName());
        lastIntent = intent;
        // Building from the game's own intent and calling setup runs create, start and resume as a
        // real launch would; settle then runs the dialogs the screen posts.
        ActivityController<CloudBackupActivity> screen = Robolectric.buildActivity(CloudBackupActivity.class, intent).setup();
        settle();
        return screen;
    }

    // The backup screen relaunched from inside itself (singleTop: the running one gets the new intent).
    private static void relaunch(GameHost host, ActivityController<CloudBackupActivity> screen) throws Exception {
        // peek leaves the intent queued, so nextStarted can still take it after the wait.
        host.idleUntil(() -> shadowOf(host.activity.getApplication()).peekNextStartedActivity() != null);
        Intent intent = nextStarted(host);
        assertEquals(CloudBackupActivity.class.getName(), intent.getComponent().getClassName());
        lastIntent = intent;
        // Pause, new intent, resume is the order the system uses for a singleTop activity, so the
        // running screen, not a second instance, receives the new MODE.
        screen.pause().newIntent(intent).resume();     // as the system delivers it to a singleTop screen
        settle();
    }

    // Runs what the clicks and transactions posted to the UI thread.
    private static void settle() throws InterruptedException {
        // Twenty rounds of idle with a 5 ms sleep, about 100 ms in all, give background threads
        // time to post and let the looper run what they posted.
        for (int i = 0; i < 20; i++) {
            shadowOf(android.os.Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    private static AlertDialog latestDialog() {
        // ShadowDialog keeps the newest dialog shown anywhere; a null fails here at once rather
        // than on the next call.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull(dialog);
        return (AlertDialog) dialog;
    }

    private static String prefs(GameHost host, String key) {
        // A missing key reads as the empty default, so a key never written never equals an account
        // id.
        return host.activity.getSharedPreferences("SyronorCloudBackup", Context.MODE_PRIVATE).getString(key, "");
    }

    // Home's backup button, then the login dialog's button (login or the other browser), the browser's return
    // through the screen's intent filter with the account id; the screen checks the server and closes.
    private ActivityController<CloudBackupActivity> login(GameHost host, int button, String account) throws Exception {
        host.waitFrames(5);
        HomeTest.tapSlot(host, 19);
        ActivityController<CloudBackupActivity> screen = openBackup(host);
        // button selects the login path: login_button, or login_alt_button for the other browser.
        View login = latestDialog().findViewById(button);
        login.performClick();
        // Either button leaves the app through an ACTION_VIEW to the account page, carrying this
        // package name and a language parameter.
        Intent browser = nextStarted(host);
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("https://www.vendor.example/account/jump.php?p_name=syronor.hitpoint.lumo&lang="));
        // State BROWSER and the finishing screen show the login now waits for the browser to come
        // back.
        assertEquals("BROWSER", CloudBackupHelper.getState(host.activity));
        assertTrue(screen.get().isFinishing());

        // The return URI carries the account id after its prefix. resolveActivity proves the
        // manifest's filter routes it to CloudBackupActivity, before the test names that class
        // itself for Robolectric.
        Intent back = new Intent(Intent.ACTION_VIEW, Uri.parse("lumobackup://kemcoid=" + account));
        assertEquals(CloudBackupActivity.class.getName(),
                host.activity.getPackageManager().resolveActivity(back, 0).activityInfo.name);
        back.setClassName(host.activity, CloudBackupActivity.class.getName());
        // Setup of the returned screen already stores the id in KCB_SYRONOR_ID; callers wait for
        // this screen to finish before going on.
        ActivityController<CloudBackupActivity> returned = Robolectric.buildActivity(CloudBackupActivity.class, back).setup();
        assertEquals(account, prefs(host, "KCB_SYRONOR_ID"));
        return returned;
    }

    // Logged in: home's backup button shows the choice; "upload for a device change", then yes; the game
    // hands over its save and the upload screen sends it. Returns the bytes the game saved.
    private byte[] uploadFromHome(GameHost host) throws Exception {
        host.waitFrames(5);
        HomeTest.tapSlot(host, 19);
        ActivityController<CloudBackupActivity> screen = openBackup(host);
        // The choice dialog appears only after the server answered, so the wait looks for its
        // overwrite button rather than for any dialog.
        host.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.choice_overwrite_button) != null);
        // The confirm dialog that follows is told apart by its title text.
        latestDialog().findViewById(R.id.choice_overwrite_button).performClick();
        settle();
        assertEquals(host.activity.getString(R.string.backup_upload_confirm_title), ((android.widget.TextView) latestDialog().findViewById(R.id.title_text)).getText().toString());
        // Yes closes this screen; the game then fires a second start carrying MODE and SAVEDATA,
        // opened here as the upload screen.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        assertTrue(screen.get().isFinishing());
        ActivityController<CloudBackupActivity> upload = openBackup(host);
        assertEquals("UPLOAD_CHANGE", lastIntent.getStringExtra("MODE"));
        // The bytes are read from the intent before the upload finishes, so the caller can compare
        // them with what the server stored.
        byte[] saved = lastIntent.getByteArrayExtra("SAVEDATA");
        host.idleUntil(() -> upload.get().isFinishing());
        assertTrue(upload.get().isFinishing());
        return saved;
    }

    // ---- job 1: log in from home, then upload the save

    @Test
    public void homesBackupButtonLogsInThroughTheBrowserThenTheSaveIsUploaded() throws Exception {
        startServer();
        GameHost host = new GameHost();
        try {
            ActivityController<CloudBackupActivity> returned = login(host, R.id.login_button, "ACC1");
            host.idleUntil(() -> returned.get().isFinishing());
            assertTrue(returned.get().isFinishing());           // no save on the server yet: the screen closes
            assertTrue(CloudBackupHelper.isLoggedIn(host.activity));
            // The login check makes exactly two requests, the download confirm and then the upload
            // confirm; any extra or reordered request fails the list compare.
            assertEquals(Arrays.asList("save_download.php?confirm", "save_upload.php?confirm"), server.backupRequests());

            // Points are set before the upload so the saved bytes carry a known value.
            host.game.points = 9;
            byte[] saved = uploadFromHome(host);
            assertArrayEquals(saved, server.changeSaveOf("ACC1"));
            assertFalse(CloudBackupHelper.isLoggedIn(host.activity));   // the device change logs out

            // A second account, through the other browser's button.
            ActivityController<CloudBackupActivity> second = login(host, R.id.login_alt_button, "ACC2");
            host.idleUntil(() -> second.get().isFinishing());
            byte[] savedAgain = uploadFromHome(host);
            // ACC2's upload is filed under ACC2 only, and ACC1 still holds the first bytes.
            assertArrayEquals(savedAgain, server.changeSaveOf("ACC2"));
            assertArrayEquals(saved, server.changeSaveOf("ACC1"));
        } finally {
            host.close();
        }
    }

    // ---- job 2: download and the device change

    // The download screen asks first (the other device's name in the title); yes downloads and the game
    // loads the save. Returns the screen.
    private void confirmDownload(GameHost host, ActivityController<CloudBackupActivity> screen) throws Exception {
        // The download choice starts the backup screen again from inside itself, hence relaunch
        // rather than openBackup.
        relaunch(host, screen);
        assertEquals("DOWNLOAD", lastIntent.getStringExtra("MODE"));
        host.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
        // The expected title joins Build.MODEL and the suffix string, so callers must have filed
        // the save under this device's model.
        assertEquals(android.os.Build.MODEL + host.activity.getString(R.string.backup_download_title_suffix),
                ((android.widget.TextView) latestDialog().findViewById(R.id.title_text)).getText().toString());
        // Yes starts the download and the screen finishes by itself, so the test waits for that.
        latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        settle();
        host.idleUntil(() -> screen.get().isFinishing());
        assertTrue(screen.get().isFinishing());
    }

    // After the game loaded the save it tells the server (commit); the "download complete" alert follows.
    private void downloadComplete(GameHost host) throws Exception {
        // The commit request shows the game finished loading; settle then runs the alert start the
        // app posts.
        host.idleUntil(() -> server.backupRequests().contains("save_download.php?commit"));
        settle();
        // The completion alert is one more backup screen launch, read through lastIntent for MODE
        // ALERT and its title.
        openBackup(host);
        assertEquals("ALERT", lastIntent.getStringExtra("MODE"));
        assertEquals(host.activity.getString(R.string.backup_download_complete_title), lastIntent.getStringExtra("ALERT_TITLE"));
    }

    @Test
    public void aDeviceChangeUploadsResetsAndTheNextLoginDownloadsTheSaveBack() throws Exception {
        startServer();
        GameHost host = new GameHost();
        try {
            // The same host plays both devices: it uploads, is reset, logs in again and gets its
            // save back.
            ActivityController<CloudBackupActivity> first = login(host, R.id.login_button, "ACC3");
            host.idleUntil(() -> first.get().isFinishing());
            // Four points mark the upload, so both the reset to 0 and the return to 4 are visible.
            host.game.points = 4;
            byte[] saved = uploadFromHome(host);
            assertArrayEquals(saved, server.changeSaveOf("ACC3"));
            assertEquals(0, host.game.points);                  // onRestore: the data went to the new device

            // The new device logs in with the account: the uploaded save is offered and comes back.
            ActivityController<CloudBackupActivity> back = login(host, R.id.login_button, "ACC3");
            confirmDownload(host, back);
            assertEquals(4, host.game.points);
            assertEquals(0, host.game.errorCode);
            downloadComplete(host);
            assertEquals(null, server.changeSaveOf("ACC3"));    // committed: the server's copy is done
            // The download request itself reached the server, besides the confirm and the commit.
            assertTrue(server.backupRequests().contains("save_download.php?download"));
        } finally {
            host.close();
        }
    }

    @Test
    public void homesChoiceDownloadsAnotherDevicesSaveAndANewerVersionIsRefused() throws Exception {
        startServer();
        GameHost host = new GameHost();
        try {
            // A 6-point save is captured as the other device's data, then the live game drops to
            // 2, so a successful download shows as points going from 2 to 6.
            host.game.points = 6;
            byte[] other = host.game.saveToBytes();
            host.game.points = 2;
            ActivityController<CloudBackupActivity> first = login(host, R.id.login_button, "ACC4");
            host.idleUntil(() -> first.get().isFinishing());
            // Filed as version "1" under this device's model, which confirmDownload's title check
            // needs; version "2" below is refused.
            server.putChangeSave("ACC4", other, "1", android.os.Build.MODEL);

            ActivityController<CloudBackupActivity> screen = choiceFromHome(host);
            View download = latestDialog().findViewById(R.id.choice_download_button);
            // The download choice is visible once a change save is on file for the account.
            assertEquals(View.VISIBLE, download.getVisibility());
            download.performClick();
            confirmDownload(host, screen);
            assertEquals(6, host.game.points);
            downloadComplete(host);

            // A save from a newer version of the game is not loaded, and the player is told.
            host.game.points = 2;
            server.putChangeSave("ACC4", other, "2", android.os.Build.MODEL);
            ActivityController<CloudBackupActivity> again = choiceFromHome(host);
            latestDialog().findViewById(R.id.choice_download_button).performClick();
            confirmDownload(host, again);
            // Two frames let the game handle the downloaded data and show the refusal toast.
            host.waitFrames(2);
            assertEquals(host.activity.getString(R.string.backup_newer_save_message),
                    org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
            assertEquals(2, host.game.points);
        } finally {
            host.close();
        }
    }

    // Logged in: home's backup button; the choice dialog once the server was asked.
    private ActivityController<CloudBackupActivity> choiceFromHome(GameHost host) throws Exception {
        host.waitFrames(5);
        HomeTest.tapSlot(host, 19);
        ActivityController<CloudBackupActivity> screen = openBackup(host);
        // Same wait as in uploadFromHome; the returned screen is still open with the choice dialog
        // showing.
        host.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.choice_overwrite_button) != null);
        return screen;
    }

    @Test
    public void theDownloadConfirmsCloseDownloadsNothing() throws Exception {
        startServer();
        GameHost host = new GameHost();
        try {
            ActivityController<CloudBackupActivity> first = login(host, R.id.login_button, "ACC5");
            host.idleUntil(() -> first.get().isFinishing());
            // A 3-point save is filed under the model "other" while the game holds 1 point.
            host.game.points = 3;
            server.putChangeSave("ACC5", host.game.saveToBytes(), "1", "other");
            host.game.points = 1;
            ActivityController<CloudBackupActivity> screen = choiceFromHome(host);
            latestDialog().findViewById(R.id.choice_download_button).performClick();
            // relaunch is used directly instead of confirmDownload, whose title check expects
            // Build.MODEL and would not match "other".
            relaunch(host, screen);
            host.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            // The negative button closes the confirm: the screen finishes, points stay 1 and no
            // download request was made.
            latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            settle();
            assertTrue(screen.get().isFinishing());
            assertEquals(1, host.game.points);
            assertFalse(server.backupRequests().contains("save_download.php?download"));
        } finally {
            host.close();
        }
    }

    // ---- the rules and error paths

    @Test
    public void offlineTheBackupButtonTellsSoAndAsksNoServer() throws Exception {
        startServer();
        GameHost host = new GameHost();
        try {
            android.net.ConnectivityManager cm = (android.net.ConnectivityManager)
                    host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
            // A null active network makes the app see no connection before it would contact the
            // server.
            shadowOf(cm).setActiveNetworkInfo(null);
            host.waitFrames(5);
            HomeTest.tapSlot(host, 19);
            ActivityController<CloudBackupActivity> screen = openBackup(host);
            AlertDialog message = latestDialog();
            assertEquals(host.activity.getString(R.string.backup_network_error_message),
                    shadowOf(message).getMessage().toString());
            message.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();      // OK
            settle();
            // After OK the screen closes and the server's request log is still empty.
            assertTrue(screen.get().isFinishing());
            assertTrue(server.backupRequests().isEmpty());
        } finally {
            host.close();
        }
    }

    @Test
    public void aLoginLastsFourteenDaysAndSkipClosesWithoutRemembering() throws Exception {
        startServer();
        GameHost host = new GameHost();
        try {
            ActivityController<CloudBackupActivity> first = login(host, R.id.login_button, "ACC6");
            host.idleUntil(() -> first.get().isFinishing());
            assertTrue(CloudBackupHelper.isLoggedIn(host.activity));
            // Login time is moved back 15 days, one past the 14-day limit: 15 × 24 × 3600 × 1000 =
            // 1,296,000,000 ms, computed in long arithmetic through the 15L literal. commit writes
            // at once, so isLoggedIn sees the new time on the next line.
            host.activity.getSharedPreferences("SyronorCloudBackup", Context.MODE_PRIVATE).edit()
                    .putLong("KCB_LOGIN_TIME", System.currentTimeMillis() - 15L * 24 * 3600 * 1000).commit();
            assertFalse(CloudBackupHelper.isLoggedIn(host.activity));

            // Home's button asks for a login again; from home the skip choice is hidden and skip just closes.
            host.waitFrames(5);
            HomeTest.tapSlot(host, 19);
            ActivityController<CloudBackupActivity> screen = openBackup(host);
            AlertDialog dialog = latestDialog();
            // From home the skip checkbox is gone, so a skip cannot be remembered here.
            assertEquals(View.GONE, dialog.findViewById(R.id.skip_check).getVisibility());
            dialog.findViewById(R.id.skip_button).performClick();
            settle();
            assertTrue(screen.get().isFinishing());
            // Skip leaves the helper in state CLOSE and KCB_SKIP_LOGIN at its false default.
            assertEquals("CLOSE", CloudBackupHelper.getState(host.activity));
            assertFalse(host.activity.getSharedPreferences("SyronorCloudBackup", Context.MODE_PRIVATE)
                    .getBoolean("KCB_SKIP_LOGIN", false));
        } finally {
            host.close();
        }
    }

    // The normal upload (the game's saveToCloud(true), called only from the debug menu, which nothing opens):
    // the save reaches the server; a later login finds it and asks to keep the account or log out.
    @Test
    public void aNormalUploadIsFoundAtTheNextLoginAndLogOutEndsTheSession() throws Exception {
        startServer();
        GameHost host = new GameHost();
        try {
            ActivityController<CloudBackupActivity> first = login(host, R.id.login_button, "ACC7");
            host.idleUntil(() -> first.get().isFinishing());
            // The screen is started after saveToCloud returns, so the test waits for a queued
            // start before opening it.
            host.game.saveToCloud(true);
            host.idleUntil(() -> shadowOf(host.activity.getApplication()).peekNextStartedActivity() != null);
            ActivityController<CloudBackupActivity> upload = openBackup(host);
            assertEquals("UPLOAD_NORMAL", lastIntent.getStringExtra("MODE"));
            host.idleUntil(() -> upload.get().isFinishing());
            // The bytes the game put in SAVEDATA are what the server stores as this account's
            // normal save.
            assertArrayEquals(lastIntent.getByteArrayExtra("SAVEDATA"), server.normalSaveOf("ACC7"));
            assertTrue(CloudBackupHelper.isLoggedIn(host.activity));    // a normal upload keeps the session

            // The choice "keep the save on this device", then yes: the session ends.
            ActivityController<CloudBackupActivity> choice = choiceFromHome(host);
            // The choice dialog is replaced by a confirm, hence a second latestDialog after
            // settle.
            latestDialog().findViewById(R.id.choice_info_button).performClick();
            settle();
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(choice.get().isFinishing());
            assertFalse(CloudBackupHelper.isLoggedIn(host.activity));

            // The server still holds ACC7's normal save, so this login shows the existing-save
            // dialog instead of closing.
            ActivityController<CloudBackupActivity> again = login(host, R.id.login_alt_button, "ACC7");
            host.idleUntil(() -> ShadowDialog.getLatestDialog() != null
                    && ShadowDialog.getLatestDialog().findViewById(R.id.title_text) != null);
            AlertDialog existing = latestDialog();
            assertEquals(host.activity.getString(R.string.backup_existing_save_title),
                    ((android.widget.TextView) existing.findViewById(R.id.title_text)).getText().toString());
            existing.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();      // log out
            settle();
            assertTrue(again.get().isFinishing());
            assertFalse(CloudBackupHelper.isLoggedIn(host.activity));
        } finally {
            host.close();
        }
    }

    // ---- job 3: the web dialog (the legal-notice page under the purchase screen's item list)

    // The crystal shop's "buy crystals" opens the purchase screen; its last row shows the page.
    private static ActivityController<jp.syronor.billing.SyronorBillingBaseActivity> purchaseScreen(GameHost host) throws Exception {
        // The shop flow lives in PurchaseTest; settle lets the screen's posted work run before any
        // row is tapped.
        ActivityController<jp.syronor.billing.SyronorBillingBaseActivity> screen = PurchaseTest.openFromShop(host);
        settle();
        return screen;
    }

    private static void tapLastRow(Activity screen) {
        android.widget.ListView list = screen.findViewById(R.id.billing_list);
        // The page row is taken as the adapter's last position, so a count of 5 gives position 4;
        // a null view is passed since only the position is used.
        list.performItemClick(null, list.getAdapter().getCount() - 1, 0);
    }

    private static android.webkit.WebView shownPage(Activity screen) {
        android.view.ViewGroup container = screen.findViewById(R.id.billing_container);
        // The overlay is taken to be the container's last child, added after the list, so fewer
        // than two children means no page was added.
        if (container.getChildCount() < 2) {
            return null;
        }
        android.view.ViewGroup overlay = (android.view.ViewGroup) container.getChildAt(container.getChildCount() - 1);
        // A hidden overlay counts as no page, which is how a closed page is detected.
        return overlay.getVisibility() == View.VISIBLE ? (android.webkit.WebView) overlay.getChildAt(0) : null;
    }

    @Test
    public void thePurchaseScreensLastRowShowsThePageAndBackClosesIt() throws Exception {
        startServer();
        GameHost host = new GameHost();
        try {
            Activity screen = purchaseScreen(host).get();
            for (int round = 0; round < 2; round++) {             // shown, closed, and shown again
                tapLastRow(screen);
                host.idleUntil(() -> shownPage(screen) != null);
                android.webkit.WebView page = shownPage(screen);
                assertEquals("http://www.game-publisher.example/asct/asct.html", shadowOf(page).getLastLoadedUrl());
                // The back key goes straight to the WebView's onKeyUp, so the test checks the
                // page's own key handling, not the activity's.
                page.onKeyUp(android.view.KeyEvent.KEYCODE_BACK,
                        new android.view.KeyEvent(android.view.KeyEvent.ACTION_UP, android.view.KeyEvent.KEYCODE_BACK));
                settle();
                assertEquals(null, shownPage(screen));
            }
        } finally {
            host.close();
        }
    }

    @Test
    public void withoutTheConnectionThePageTellsSoAndTheNextTapLoadsIt() throws Exception {
        startServer();
        // Status 503 makes the page load fail.
        server.setPageStatus(503);
        GameHost host = new GameHost();
        try {
            Activity screen = purchaseScreen(host).get();
            // Clearing earlier dialogs keeps one left from opening the purchase screen from being
            // taken as the error.
            ShadowDialog.reset();
            tapLastRow(screen);
            // ProgressDialog is itself an AlertDialog, so it is excluded to wait past the loading
            // indicator for the error message.
            host.idleUntil(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog
                    && !(ShadowDialog.getLatestDialog() instanceof android.app.ProgressDialog));
            AlertDialog error = latestDialog();
            assertEquals(host.activity.getString(jp.syronor.billing.StringIds.CONNECTION_ERROR),
                    shadowOf(error).getMessage().toString());
            // The failed load leaves no visible overlay.
            assertEquals(null, shownPage(screen));
            error.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

            server.setPageStatus(200);           // the connection is back: tapping the row again loads the page
            tapLastRow(screen);
            host.idleUntil(() -> shownPage(screen) != null);
            assertNotNull(shownPage(screen));
        } finally {
            host.close();
        }
    }

    // Shown with no container (no caller does so), the overlay fills the screen and has the retry button,
    // which closes it as the code says.
    @Test
    public void overTheWholeScreenTheRetryButtonClosesThePage() throws Exception {
        startServer();
        GameHost host = new GameHost();
        try {
            // A one-element array lets the anonymous subclass record the callback, since a
            // captured local must be effectively final.
            boolean[] hidden = { false };
            jp.syronor.webdialog.WebDialog dialog = new jp.syronor.webdialog.WebDialog(host.activity) {
                @Override
                public void onHidden() {
                    hidden[0] = true;
                }
            };
            android.view.ViewGroup content = host.activity.findViewById(android.R.id.content);
            // The child count before show tells where the overlay lands: at index before, as the
            // next child of the content view.
            int before = content.getChildCount();
            dialog.show(null);
            host.idleUntil(() -> content.getChildCount() > before);
            android.view.ViewGroup overlay = (android.view.ViewGroup) content.getChildAt(before);
            // With no container, the overlay's first child is the retry button, labelled with the
            // billing library's RETRY string.
            android.widget.Button retry = (android.widget.Button) overlay.getChildAt(0);
            assertEquals(host.activity.getString(jp.syronor.billing.StringIds.RETRY), retry.getText().toString());
            retry.performClick();
            // onHidden has already run when performClick returns, and the overlay is made GONE
            // rather than removed.
            assertTrue(hidden[0]);
            assertEquals(View.GONE, overlay.getVisibility());
        } finally {
            host.close();
        }
    }

    // ---- job 4: support (no file of the first commit calls SupportHelper; this is the example call)

    @Test
    public void theSupportDialogOpensTheFaqAndTheInquiryMail() throws Exception {
        GameHost host = new GameHost();
        try {
            // K1 and U2 go where SupportHelper reads the stored ids: SYRONOR_ID in syronorPref and
            // UUID_KEY in PAYLIB_KEY.
            host.activity.getSharedPreferences("syronorPref", Context.MODE_PRIVATE).edit().putString("SYRONOR_ID", "K1").commit();
            host.activity.getSharedPreferences("PAYLIB_KEY", Context.MODE_PRIVATE).edit().putString("UUID_KEY", "U2").commit();
            // An empty purchase id comes first; the dialog's message is the sm_dialog_body string.
            jp.syronor.feedback.SupportHelper.showSupportDialog(host.activity, "AD00950000", "");
            settle();
            AlertDialog dialog = latestDialog();
            assertEquals(host.activity.getString(R.string.sm_dialog_body), shadowOf(dialog).getMessage().toString());

            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();         // FAQ
            settle();
            Intent faq = nextStarted(host);
            assertEquals(Intent.ACTION_VIEW, faq.getAction());
            // The FAQ button opens the sm_faq_url string in a browser.
            assertEquals(host.activity.getString(R.string.sm_faq_url), faq.getDataString());

            jp.syronor.feedback.SupportHelper.showSupportDialog(host.activity, "AD00950000", "P9");
            settle();
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick(); // inquiry
            settle();
            Intent mail = nextStarted(host);
            // The inquiry is an ACTION_SENDTO mail whose body holds one labelled line per field,
            // each ending in a newline.
            assertEquals(Intent.ACTION_SENDTO, mail.getAction());
            assertEquals("mailto:support@vendor.example", mail.getDataString());
            String body = mail.getStringExtra(Intent.EXTRA_TEXT);
            assertTrue(body.contains("AppID:AD00950000\n"));
            assertTrue(body.contains("Version:1.0\n"));
            // A purchase id that is given is written unchanged.
            assertTrue(body.contains("PurchaseID:P9\n"));

            // With no purchase id given, the stored ids stand in for it; cancel opens nothing.
            jp.syronor.feedback.SupportHelper.showSupportDialog(host.activity, "AD00950000", "");
            settle();
            latestDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
            settle();
            // Cancel starts nothing, so the queue is empty.
            assertEquals(null, shadowOf(host.activity.getApplication()).getNextStartedActivity());
            // A null id behaves like the empty one: the stored ids joined, K1 then U2, give
            // PurchaseID:K1U2.
            jp.syronor.feedback.SupportHelper.showSupportDialog(host.activity, "AD00950000", null);
            settle();
            latestDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            settle();
            assertTrue(nextStarted(host).getStringExtra(Intent.EXTRA_TEXT).contains("PurchaseID:K1U2\n"));
        } finally {
            host.close();
        }
    }
}
