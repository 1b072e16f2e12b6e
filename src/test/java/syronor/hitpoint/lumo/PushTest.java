/*
 * Drives the game's push support end to end under Robolectric. Each test builds a GameHost and
 * idles the main looper until the consent dialog shows or a registration post ends. It then checks
 * the "gcm" shared preferences and the registration map of a local GameServer. A test that needs
 * Play services turns it on first, and reset turns it off, clears the proxy properties and renews
 * the messaging id after every test, so nothing carries over. The reminder and message tests run
 * GcmIntentService by hand from the intent that was recorded for it, then read the single
 * notification it posts. The last test starts DialogActivity directly and checks where each of its
 * buttons leads.
 */
package syronor.hitpoint.lumo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPowerManager;

import standin.server.GameServer;
import syronor.hitpoint.lumo.kemcosupportlibraly.DialogActivity;
import syronor.hitpoint.lumo.kemcosupportlibraly.GcmChecker;
import syronor.hitpoint.lumo.kemcosupportlibraly.GcmIntentService;

// Push registration (GcmChecker = GameScreen.support), reminders and pushed messages (GcmIntentService), and the
// message dialog (DialogActivity).
@RunWith(RobolectricTestRunner.class)
public class PushTest {
    /**
     * One day in milliseconds (24 × 60 × 60 × 1000), used to check the reminder alarms' gaps of 4
     * and 24 days.
     */
    private static final long DAY = 86400000L;
    /**
     * Each test instance gets its own server. Tests that post start and stop it themselves, and
     * the unreachable-server test never starts it.
     */
    private final GameServer server = new GameServer();

    /**
     * Runs after every test. The proxy set by one test can then never divert later posts, and Play
     * services goes back to absent, which the no-Play-services test relies on because it never
     * installs it.
     */
    @After
    public void reset() {
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        com.google.android.gms.common.GooglePlayServicesUtil.install(false);
        // Makes the messaging client hand out a new id next time. The renewed-id test also calls
        // it mid-test to force a changed id on the next start.
        com.google.android.gms.gcm.GoogleCloudMessaging.renew();
    }

    /**
     * Opens the same private preferences file the push code writes, so gcm_ok, gcm_regid,
     * gcm_error, gcm_first_check and gcm_daycnt are read straight from storage.
     */
    private static SharedPreferences gcm(GameHost host) {
        return host.activity.getSharedPreferences("gcm", Context.MODE_PRIVATE);
    }

    // The consent dialog the first start shows.
    private static AlertDialog consent(GameHost host) throws InterruptedException {
        // idleUntil keeps running the looper until the condition holds, because the dialog appears
        // only after the game's startup frames.
        host.idleUntil(() -> host.game.support.alertDialog != null);
        return host.game.support.alertDialog;
    }

    // A tap on a dialog button (the dialog hands it to its listener through the main looper).
    private static void click(AlertDialog dialog, int which) {
        dialog.getButton(which).performClick();
        // Without this idle the button's listener would not have run yet when the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    // Waits for the registration server's answer (the progress dialog goes when the post is done).
    private static void awaitPost(GameHost host) throws InterruptedException {
        // progressDialog is static. If no post was ever started it is already null, so this
        // returns at once rather than waiting.
        host.idleUntil(() -> GcmChecker.progressDialog == null);
    }

    @Test
    public void theFirstStartAsksYesRegistersNoKeepsTheRefusal() throws Exception {
        // With Play services absent the consent dialog never appears, as the next test shows.
        com.google.android.gms.common.GooglePlayServicesUtil.install(true);
        server.start();
        try {
            GameHost host = new GameHost();
            String id;
            try {
                AlertDialog dialog = consent(host);
                assertTrue(dialog.isShowing());
                assertEquals("Notifications", shadowOf(dialog).getTitle().toString());
                click(dialog, AlertDialog.BUTTON_POSITIVE);
                awaitPost(host);
                Map<String, String> registered = server.registrations();
                assertEquals(1, registered.size());
                // The server keys each registration by id and maps it to the package name, so the
                // single key is the id the app received.
                id = registered.keySet().iterator().next();
                assertEquals("syronor.hitpoint.lumo", registered.get(id));
                assertTrue(gcm(host).getBoolean("gcm_ok", false));
                // gcm_first_check false records that the question was answered. gcm_error 0 means
                // the add post succeeded; the unreachable-server test sees 1 when it fails.
                assertFalse(gcm(host).getBoolean("gcm_first_check", true));
                assertEquals(id, gcm(host).getString("gcm_regid", null));
                assertEquals(0, gcm(host).getInt("gcm_error", -1));
            } finally {
                host.close();
            }
            GameHost again = new GameHost();        // asked once only; the registration stands
            try {
                // Five frames give the startup check time to show a dialog if it were going to.
                again.waitFrames(5);
                assertNull(again.game.support.alertDialog);
                assertTrue(again.game.support.gcmOk);
                // Still exactly the first id, so the second start posted no duplicate
                // registration.
                assertEquals(List.of(id), List.copyOf(server.registrations().keySet()));
                gcm(again).edit().clear().commit();  // a fresh install asks again
            } finally {
                again.close();
            }
            GameHost fresh = new GameHost();
            try {
                // The server still holds the id from the first host, so the empty map below proves
                // that No removes it rather than just skipping registration.
                click(consent(fresh), AlertDialog.BUTTON_NEGATIVE);
                awaitPost(fresh);
                assertTrue(server.registrations().isEmpty());   // the delete post took the id off
                assertFalse(gcm(fresh).getBoolean("gcm_ok", true));
                assertFalse(gcm(fresh).getBoolean("gcm_first_check", true));
                assertEquals(0, gcm(fresh).getInt("gcm_error", -1));
            } finally {
                fresh.close();
            }
        } finally {
            // Stopped in finally so a failed assertion does not leave the server running for later
            // tests.
            server.stop();
        }
    }

    @Test
    public void withoutPlayServicesNothingIsAskedOrSent() throws Exception {
        // The server runs so that any post the code made would appear in its registrations. Play
        // services stays absent because reset turned it off.
        server.start();
        GameHost host = new GameHost();
        try {
            host.waitFrames(5);
            assertNull(host.game.support.alertDialog);
            assertFalse(host.game.support.registrationDone);
            // the refusal is stored at once, so the question never comes later
            assertFalse(gcm(host).getBoolean("gcm_first_check", true));
            assertFalse(gcm(host).getBoolean("gcm_ok", true));
            // the debug menu's register and delete buttons are refused before registration
            host.game.support.registerWithServer();
            // registerWithServer returns without setting gcmOk, because registration never
            // happened.
            assertFalse(host.game.support.gcmOk);
            host.game.support.unregisterFromServer();
            host.waitFrames(5);
            // No progress dialog is left over, and the server map stays empty, so neither button
            // posted anything.
            assertNull(GcmChecker.progressDialog);
            assertTrue(server.registrations().isEmpty());
        } finally {
            host.close();
            server.stop();
        }
    }

    @Test
    public void aRenewedIdReplacesTheStoredOneAndUnregisterTakesItOff() throws Exception {
        com.google.android.gms.common.GooglePlayServicesUtil.install(true);
        server.start();
        try {
            GameHost host = new GameHost();
            String first;
            try {
                click(consent(host), AlertDialog.BUTTON_POSITIVE);
                awaitPost(host);
                first = gcm(host).getString("gcm_regid", null);
                assertNotNull(first);
            } finally {
                host.close();
            }
            com.google.android.gms.gcm.GoogleCloudMessaging.renew();     // the push service hands out a new id
            GameHost again = new GameHost();
            try {
                // Waits until the stored id differs from the first. Using first as the default
                // keeps the condition false while the key is unset or unchanged.
                again.idleUntil(() -> !first.equals(gcm(again).getString("gcm_regid", first)));
                awaitPost(again);
                String second = gcm(again).getString("gcm_regid", null);
                assertNotEquals(first, second);
                // Only the renewed id is left on the server, so the old entry does not linger
                // beside it.
                assertEquals(List.of(second), List.copyOf(server.registrations().keySet()));
                assertEquals(0, gcm(again).getInt("gcm_error", -1));
                // the debug menu's delete button
                again.game.support.unregisterFromServer();
                awaitPost(again);
                assertTrue(server.registrations().isEmpty());
                // The delete clears the stored consent as well as the server entry.
                assertFalse(gcm(again).getBoolean("gcm_ok", true));
            } finally {
                again.close();
            }
        } finally {
            server.stop();
        }
    }

    @Test
    public void anUnreachableServerIsReportedAsTheErrorCodesSay() throws Exception {
        com.google.android.gms.common.GooglePlayServicesUtil.install(true);
        // All HTTP connections go through a local proxy with no listener, so both the add and the
        // delete post fail without any server running.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", "9");          // nothing answers there
        GameHost host = new GameHost();
        try {
            click(consent(host), AlertDialog.BUTTON_POSITIVE);
            awaitPost(host);
            assertEquals(1, gcm(host).getInt("gcm_error", -1));             // the add post failed
            assertTrue(gcm(host).getBoolean("gcm_ok", false));              // the consent stays
            // Because the add failed, no id was written, yet gcm_ok stays true, so the delete
            // below still runs and records its own error code, 2.
            assertNull(gcm(host).getString("gcm_regid", null));             // no id was stored
            host.game.support.unregisterFromServer();
            awaitPost(host);
            assertEquals(2, gcm(host).getInt("gcm_error", -1));             // the delete post failed
        } finally {
            host.close();
        }
    }

    // Runs the service the way the system runs a started one; it handles the intent on its own thread.
    private static void runService(Intent intent) {
        // startCommand(0, 1) passes no flags and start id 1. The handling runs off the main
        // thread, so callers wait with idleUntil afterwards.
        Robolectric.buildService(GcmIntentService.class, intent).create().startCommand(0, 1);
    }

    /**
     * String.valueOf turns a missing extra into the text "null" instead of throwing, so a missing
     * title fails the equality check rather than the helper.
     */
    private static String text(Notification n, String key) {
        return String.valueOf(n.extras.getCharSequence(key));
    }

    /**
     * The content intent must be an activity PendingIntent aimed at GActivity, so tapping the
     * notification opens the game.
     */
    private static void assertOpensTheGame(Notification n) {
        assertTrue(shadowOf(n.contentIntent).isActivity());
        assertEquals(GActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void remindersComeAfterThreeSevenAndThirtyOneDaysThenStop() throws Exception {
        GameHost host = new GameHost();
        try {
            NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            ShadowAlarmManager alarms = shadowOf((AlarmManager) host.activity.getSystemService(Context.ALARM_SERVICE));
            assertTrue(alarms.getScheduledAlarms().isEmpty());
            // The first reminder (3 days): nothing in the game sets its alarm (GcmChecker's alarms are off);
            // started as the debug menu's alert test starts it.
            Intent first = new Intent(host.activity, GcmIntentService.class).putExtra("ALM_STATE", "almstart");
            host.activity.startService(first);
            // getNextStartedService pops the intent recorded by startService; Robolectric does not
            // run the service on its own.
            runService(shadowOf(host.activity.getApplication()).getNextStartedService());
            // Each pass waits for the day count the service stores, checks notification 1, then
            // fires the next alarm. The third reminder schedules nothing, so the loop breaks
            // before reading an alarm.
            for (int day = 1; day <= 3; day++) {
                // A final copy is needed because the lambda cannot capture the changing loop
                // variable.
                final int count = day;
                host.idleUntil(() -> gcm(host).getInt("gcm_daycnt", 0) == count);
                assertEquals(count, gcm(host).getInt("gcm_daycnt", 0));
                Notification n = shadowOf(nm).getNotification(1);
                assertEquals("Lumo", text(n, Notification.EXTRA_TITLE));
                assertEquals("Your souls are waiting for you. Come back and play!", text(n, Notification.EXTRA_TEXT));
                assertOpensTheGame(n);
                assertEquals(1, shadowOf(nm).size());                       // one notification, replaced
                if (day == 3) {
                    break;
                }
                ShadowAlarmManager.ScheduledAlarm next = alarms.getNextScheduledAlarm();
                // The gap is measured after the service ran, so it may be up to a minute short.
                // After day 1, for example, expected is 4 × DAY = 345600000 ms, and gap must lie
                // above 345540000 and at most 345600000.
                long gap = next.triggerAtTime - System.currentTimeMillis();
                long expected = day == 1 ? 4 * DAY : 24 * DAY;                // to day 7, then to day 31
                assertTrue(gap > expected - 60000 && gap <= expected);
                // Runs the service with the intent the alarm would deliver, which advances the
                // count to the next day.
                runService(shadowOf(next.operation).getSavedIntent());     // the alarm goes off
            }
            assertTrue(alarms.getScheduledAlarms().isEmpty());              // the chain has ended
        } finally {
            host.close();
        }
    }

    /**
     * Builds a broadcast with the messaging RECEIVE action and the title and message extras that
     * the service copies into the notification.
     */
    private static Intent message(String title, String text) {
        return new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("title", title).putExtra("message", text);
    }

    @Test
    public void aPushedMessageIsShownAndOpensTheGame() throws Exception {
        GameHost host = new GameHost();
        try {
            NotificationManager nm = (NotificationManager) host.activity.getSystemService(Context.NOTIFICATION_SERVICE);
            String[][] sent = { { "New event", "The summer event has begun." }, { "Maintenance", "Back at 15:00." } };
            for (String[] m : sent) {
                host.activity.sendBroadcast(message(m[0], m[1]));
                // The broadcast only starts the service, so the test waits until that start is
                // recorded before running it.
                host.idleUntil(() -> shadowOf(host.activity.getApplication()).peekNextStartedService() != null);
                Intent started = shadowOf(host.activity.getApplication()).getNextStartedService();
                assertEquals(GcmIntentService.class.getName(), started.getComponent().getClassName());
                assertTrue(ShadowPowerManager.getLatestWakeLock().isHeld());   // the device stays awake
                runService(started);
                // The wake lock is released only once the service has finished with the message,
                // so this marks the end of handling.
                host.idleUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
                assertFalse(ShadowPowerManager.getLatestWakeLock().isHeld());  // until the message is handled
                Notification n = shadowOf(nm).getNotification(1);
                assertEquals(m[0], text(n, Notification.EXTRA_TITLE));
                assertEquals(m[1], text(n, Notification.EXTRA_TEXT));
                assertOpensTheGame(n);
            }
            // a report of deleted messages shows nothing
            nm.cancelAll();
            // With the earlier notifications cancelled, a size of 0 afterwards shows that the
            // deleted-messages report posted nothing.
            host.activity.sendBroadcast(message("x", "y").putExtra("message_type", "deleted_messages"));
            host.idleUntil(() -> shadowOf(host.activity.getApplication()).peekNextStartedService() != null);
            runService(shadowOf(host.activity.getApplication()).getNextStartedService());
            // There is no notification to wait for here, so the wake lock's release is the only
            // sign that handling ended.
            host.idleUntil(() -> !ShadowPowerManager.getLatestWakeLock().isHeld());
            assertEquals(0, shadowOf(nm).size());
        } finally {
            host.close();
        }
    }

    // Nothing in the game starts the dialog activity: it is started here with its two extras.
    private static ActivityController<DialogActivity> dialog(String title, String text) {
        Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("TITLE", title).putExtra("MESSAGE", text);
        // setup runs create, start and resume, so the activity's dialog is already showing when
        // this returns.
        return Robolectric.buildActivity(DialogActivity.class, intent).setup();
    }

    @Test
    public void theDialogActivityStartsTheGameOrCloses() {
        DialogActivity start = dialog("New event", "The summer event has begun.").get();
        // Each block builds a new activity just before reading this, so the latest dialog is
        // always that activity's own.
        AlertDialog shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("New event", shadowOf(shown).getTitle().toString());
        assertEquals("The summer event has begun.", shadowOf(shown).getMessage().toString());
        click(shown, AlertDialog.BUTTON_POSITIVE);
        Intent launched = shadowOf(start).getNextStartedActivity();
        assertEquals(GActivity.class.getName(), launched.getComponent().getClassName());
        // NEW_TASK lets a finishing activity launch the game, and CLEAR_TOP drops anything above
        // an existing game activity.
        assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP, launched.getFlags());
        assertTrue(start.isFinishing());

        DialogActivity close = dialog("Maintenance", "Back at 15:00.").get();
        shown = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Maintenance", shadowOf(shown).getTitle().toString());
        click(shown, AlertDialog.BUTTON_NEGATIVE);
        assertNull(shadowOf(close).getNextStartedActivity());
        assertTrue(close.isFinishing());

        DialogActivity back = dialog("Maintenance", "Back at 15:00.").get();
        ShadowAlertDialog.getLatestAlertDialog().cancel();                 // the back key
        // Cancelling hands the cancel listener to the main looper, so the looper is idled before
        // checking that the activity finished.
        shadowOf(Looper.getMainLooper()).idle();
        assertNull(shadowOf(back).getNextStartedActivity());
        assertTrue(back.isFinishing());
    }
}
