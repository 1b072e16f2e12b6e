/*
 * Manages push-notification consent and registration for one Activity, keeping its state in the
 * "gcm" SharedPreferences file. The constructor loads that state and, when Google Play services
 * are available, starts RegisterTask to obtain a registration ID. That task sets registrationDone,
 * and checkRegistration, registerWithServer and unregisterFromServer all need it set before they
 * act. checkRegistration asks the user once through a dialog whose buttons lead to
 * registerWithServer or unregisterFromServer. On later calls it resends when the IDs differ or
 * errorCode is nonzero. Those two methods show a progress dialog and start the add or delete task,
 * and each task saves state and dismisses the dialog when it finishes.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.widget.Toast;

public final class GcmChecker
{
    public GcmChecker(Activity parent, String sender_id)
    {
        activity = parent;
        senderId = sender_id;
        alertBuilder = null;
        spareBuilder = null;
        timerSchedule = "259200000,604800000,2678400000";
        alarmEnabled = false;

        // My preferences read
        SharedPreferences gcmPrefs = activity.getApplicationContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);

        // These defaults describe a fresh install: not yet asked, not opted in, no stored ID and
        // no error.
        firstCheck = gcmPrefs.getBoolean("gcm_first_check", true);
        gcmOk = gcmPrefs.getBoolean("gcm_ok", false);
        storedRegId = gcmPrefs.getString("gcm_regid", null);
        errorCode = gcmPrefs.getInt("gcm_error", 0);
        appVersion = gcmPrefs.getInt("gcm_appversion", -1);

        SharedPreferences.Editor gcmEditor = gcmPrefs.edit();

        // The alarm methods act only while alarmEnabled is true, and it was set to false just
        // above.
        if (gcmOk)
        {
            scheduleAlarm();
        }
        else
        {
            cancelAlarm();
        }
        // Each construction resets the alarm step count to 0 and rewrites the schedule that
        // GcmIntentService reads. Its alarm sequence therefore restarts from the first entry.
        gcmEditor.putInt("gcm_daycnt", 0);
        gcmEditor.putString("gcm_timerset", timerSchedule);
        gcmEditor.commit();

        // 登録処理が未だ行われていないことを示すためにfalseを設定します。
        registrationDone = false;

        // RegisterTask runs asynchronously, so registrationDone can still be false right after
        // construction. A checkRegistration call made at once may then take its early return.
        if ( checkPlayServices() )
        {
            try
            {
                activity.runOnUiThread(new RegisterRunnable(this));
            }
            catch (Exception e)
            {
            }
        }

        // progressDialog is static, so this drops any dialog reference left by another GcmChecker
        // without dismissing that dialog.
        progressDialog = null;
    }

    /**
     * "show" posts dialog creation to the UI thread. "dismiss" acts at once on the calling thread,
     * which for the shown callers is onPostExecute on the UI thread. Any other value is ignored.
     */
    synchronized void updateProgressDialog(String pdt)
    {
        // プログレスダイアログの生成と表示
        if (pdt == "show")
        {
            activity.runOnUiThread(new ShowProgressRunnable(this));
        }
        else if (pdt == "dismiss")
        {
            // プログレスダイアログの破棄
            if (progressDialog != null)
            {
                progressDialog.dismiss();
                progressDialog = null;
            }
        }
    }

    private boolean checkPlayServices()
    {
        boolean bRet = false;
        try
        {
            int resultCode = com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(activity);
            // 0 は利用可能を表す
            if (resultCode != 0)
            {
                // The toast appears only while firstCheck is still true, that is, before the user
                // has been asked.
                if (com.google.android.gms.common.GooglePlayServicesUtil.isUserRecoverableError(resultCode) && firstCheck)
                {
                    int msgid = activity.getApplication().getResources().getIdentifier("GcmCheckVerError", "string", activity.getPackageName());
                    Toast.makeText(activity, activity.getApplication().getResources().getString(msgid), Toast.LENGTH_LONG).show();
                }
            }
            else
            {
                bRet = true;
            }
        }
        catch (Exception e)
        {
        }

        // bRet stays false on any exception, including a missing GcmCheckVerError string, and then
        // no registration is started.
        return bRet;
    }

    private boolean alarmEnabled;

    private void scheduleAlarm()
    {
        // アラームをセットする
        if (alarmEnabled)
        {
            AlarmManager alarmManager = (AlarmManager) activity.getApplication().getSystemService(Context.ALARM_SERVICE);
            // The first schedule entry is a millisecond delay. For example, 259200000 is added to
            // the current time. GcmIntentService uses the later entries.
            long timeTrigger = System.currentTimeMillis() + Long.valueOf(timerSchedule.split(",", 0)[0]);
            alarmManager.set(AlarmManager.RTC_WAKEUP, timeTrigger, createAlarmIntent());
        }
    }

    private void cancelAlarm()
    {
        // アラームをキャンセルする
        if (alarmEnabled)
        {
            AlarmManager alarmManager = (AlarmManager) activity.getApplication().getSystemService(Context.ALARM_SERVICE);
            alarmManager.cancel(createAlarmIntent());
        }
    }

    /**
     * Request code 0 and the same ALM_STATE extra make this equal to the PendingIntent that
     * GcmIntentService builds. set and cancel therefore all address one alarm, and
     * FLAG_UPDATE_CURRENT refreshes its extras.
     */
    private PendingIntent createAlarmIntent()
    {
        Intent intentAlarm = new Intent(activity.getApplication(), GcmIntentService.class);
        intentAlarm.putExtra("ALM_STATE", "almstart");

        return PendingIntent.getService(activity.getApplication(), 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    public final void checkRegistration()
    {
        // If registration has not succeeded yet, the first check is used up with gcmOk false and
        // saved. A later run then takes the else branch below and never shows the opt-in dialog.
        if (!registrationDone)
        {
            if (firstCheck)
            {
                firstCheck = false;
                gcmOk = false;
                saveState(activity.getApplicationContext());
            }
            return;
        }

        int msgid = activity.getApplication().getResources().getIdentifier("startGcmCheckDigTitle", "string", activity.getPackageName());
        int msgid2 = activity.getApplication().getResources().getIdentifier("startGcmCheckDigMessage", "string", activity.getPackageName());
        // These string resources must exist, because getString throws when getIdentifier returned
        // 0.
        String allowed = activity.getApplication().getResources().getString(msgid);
        String allowed2 = activity.getApplication().getResources().getString(msgid2);

        msgid = activity.getApplication().getResources().getIdentifier("startGcmCheckDigYes", "string", activity.getPackageName());
        msgid2 = activity.getApplication().getResources().getIdentifier("startGcmCheckDigNo", "string", activity.getPackageName());
        String allowed3 = activity.getApplication().getResources().getString(msgid);
        String allowed4 = activity.getApplication().getResources().getString(msgid2);

        if (firstCheck)
        {
            // firstCheck is cleared before the dialog appears. It is persisted once a button
            // handler reaches saveState through registerWithServer or unregisterFromServer.
            firstCheck = false;

            alertBuilder = new AlertDialog.Builder(activity)
            .setTitle(allowed)
            .setMessage(allowed2)
            .setPositiveButton(allowed3, new AcceptClickListener(this))
            .setNegativeButton(allowed4, new DeclineClickListener(this));

            // The dialog is created on the UI thread by ShowDialogRunnable, which reads
            // alertBuilder.
            activity.runOnUiThread(new ShowDialogRunnable(this));
        }
        else
        {
            if (storedRegId == null)
            {
                // errorCode 4 marks a regid that does not match the stored one; with a null stored
                // id the registration is resent when the user has opted in.
                errorCode = 4;
                if (gcmOk)
                {
                    registerWithServer();
                }
            }
            else
            {
                // Example: storedRegId A and currentRegId B set errorCode to 4. With gcmOk true
                // the new ID is posted; with gcmOk false the delete request is sent. Equal IDs
                // with errorCode 0 send nothing.
                if (!storedRegId.equals(currentRegId))
                {
                    errorCode = 4;
                }

                // A nonzero errorCode left by an earlier failed post (1, 2 or 3) also triggers a
                // resend here.
                if (errorCode > 0)
                {
                    if (gcmOk)
                    {
                        registerWithServer();
                    }
                    else if (storedRegId != null)
                    {
                        unregisterFromServer();
                    }
                }
            }
        }
    }

    /**
     * Writes every persisted field with commit, which returns only after the write. The
     * constructor reads back the same keys.
     */
    public final void saveState(Context cnx)
    {
        SharedPreferences gcmPrefs = cnx.getSharedPreferences("gcm", Context.MODE_PRIVATE);
        SharedPreferences.Editor gcmEditor = gcmPrefs.edit();

        gcmEditor.putBoolean("gcm_first_check", firstCheck);
        gcmEditor.putBoolean("gcm_ok", gcmOk);
        gcmEditor.putString("gcm_regid", storedRegId);
        gcmEditor.putInt("gcm_error", errorCode);
        gcmEditor.putInt("gcm_appversion", appVersion);
        gcmEditor.commit();
    }

    /**
     * gcmOk is set and saved before the post, so the opt-in is remembered even if the request
     * fails. A failure shows only in errorCode.
     */
    public final void registerWithServer()
    {
        if (!registrationDone)
        {
            return;
        }

        gcmOk = true;
        saveState(activity.getApplicationContext());

        // PackageManager オブジェクトを取得して、パッケージ情報を取得する
        PackageManager packageManager = activity.getPackageManager();
        try
        {
            // バージョン情報を取得する
            PackageInfo packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        }
        catch(Exception e)
        {
        }

        osVersion = android.os.Build.VERSION.RELEASE;

        scheduleAlarm();

        // The progress dialog stays up until AddRegistrationTask.onPostExecute dismisses it.
        updateProgressDialog("show");
        // Running the runnable on the UI thread means the AsyncTask is created and executed on the
        // main thread.
        activity.runOnUiThread(new AddRegistrationRunnable(this));
    }

    public final void unregisterFromServer()
    {
        if (!registrationDone)
        {
            return;
        }

        // The opt-out is saved before the request, in the same order as in registerWithServer.
        gcmOk = false;
        saveState(activity.getApplicationContext());

        cancelAlarm();

        updateProgressDialog("show");
        activity.runOnUiThread(new DeleteRegistrationRunnable(this));
    }

    public AlertDialog alertDialog;
    /**
     * Static, so it is shared by all instances and by ShowProgressRunnable, which replaces it.
     */
    public static ProgressDialog progressDialog;
    Activity activity;
    com.google.android.gms.gcm.GoogleCloudMessaging gcmClient;
    String senderId;
    /**
     * Set by RegisterTask: the registration ID on success, or the ERROR marker on failure.
     */
    String currentRegId;
    String storedRegId;
    String versionName;
    String osVersion;
    int versionCode;
    private String timerSchedule;

    private int appVersion;

    boolean firstCheck;
    public boolean gcmOk;
    /**
     * Holds 0 after a successful post. The tasks and checkRegistration set 1 when the add failed,
     * 2 when the delete failed, 3 when there was no ID to add and 4 when the IDs differ.
     */
    int errorCode;
    /**
     * Only RegisterTask sets this, and only on successful registration. All three public methods
     * check it.
     */
    public boolean registrationDone;

    AlertDialog.Builder alertBuilder;
    private AlertDialog.Builder spareBuilder;
}
