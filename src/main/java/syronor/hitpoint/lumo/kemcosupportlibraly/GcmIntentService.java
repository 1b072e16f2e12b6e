/*
 * Handles two kinds of intent on the IntentService worker thread: the alarm intent carrying
 * ALM_STATE "almstart", and incoming push messages. An alarm posts a reminder notification built
 * from string resources. It then re-arms itself for the next step of the comma-separated schedule
 * that GcmChecker stores in the "gcm" preferences, counting steps in gcm_daycnt. A push message of
 * type gcm posts its own message and title. Both paths go through showNotification, which opens
 * the main activity named in the PlayMainActivity meta-data.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.app.AlarmManager;
import android.app.IntentService;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.NotificationCompat;

public class GcmIntentService extends IntentService
{
    private NotificationManager mNotificationManager;

    public GcmIntentService()
    {
        super("GcmIntentService");
    }

    // 通知を表示する
    private void showNotification(String msg, String title)
    {
        // Any failure drops the notification silently, for example missing meta-data or an unknown
        // class.
        try
        {
            ApplicationInfo ai = getPackageManager().getApplicationInfo(getPackageName(), PackageManager.GET_META_DATA);
            String name = ai.metaData.getString("PlayMainActivity");
            ClassLoader cl = getClassLoader();
            Class mainActivity = Class.forName(name, false, cl);

            String icon = "ic_launcher";
            String pn = getPackageName();
            if (pn.indexOf("sugotoku") != -1)
                icon = "icd_app_sugo_s";
            // The large icon follows the same package-name rule as DialogActivity. The small icon
            // must be a drawable named small_icon.
            int icon_id = getResources().getIdentifier(icon, "drawable", getPackageName());
            int small_icon_id = getResources().getIdentifier("small_icon", "drawable", getPackageName());
            Bitmap icon_bitmap = BitmapFactory.decodeResource(getResources(), icon_id);
            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            // Tapping the notification opens the main activity. Request code 0 and flags 0 reuse a
            // matching existing PendingIntent.
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, new Intent(this, mainActivity), 0);
            NotificationCompat.Builder builder = new NotificationCompat.Builder(this)
                .setSmallIcon(small_icon_id)
                .setContentTitle(title)
                .setLargeIcon(icon_bitmap)
                .setContentText(msg);

            builder.setContentIntent(contentIntent);
            // The fixed ID 1 makes each notification replace the previous one instead of stacking.
            mNotificationManager.notify(1, builder.build());
        }
        catch (Exception e)
        {
        }
    }

    // インテントサービスがキックされるとここが呼ばれる
    @Override
    protected void onHandleIntent(Intent intent)
    {
        // A missing extra becomes an empty string, so the equals check below works and the intent
        // goes to the push branch.
        String ast = intent.getStringExtra("ALM_STATE");
        if (ast == null)
            ast = "";

        if (ast.equals("almstart"))
        {
            int msgid = getApplication().getResources().getIdentifier("notificationTitle", "string", getPackageName());
            int msgid2 = getApplication().getResources().getIdentifier("notificationMessage", "string", getPackageName());
            String title = getApplication().getResources().getString(msgid);
            String body = getApplication().getResources().getString(msgid2);
            showNotification(body, title);

            SharedPreferences gcmPrefs = getApplicationContext().getSharedPreferences("gcm", Context.MODE_PRIVATE);
            SharedPreferences.Editor gcmEditor = gcmPrefs.edit();

            // These defaults equal the schedule GcmChecker writes.
            int day_cnt = gcmPrefs.getInt("gcm_daycnt", 0);
            String time_set = gcmPrefs.getString("gcm_timerset", "259200000,604800000,2678400000");

            // GcmChecker.scheduleAlarm already used the first entry, so the incremented count
            // selects the next one.
            day_cnt++;
            String[] schedule = time_set.split(",", 0);

            // Example with the three default entries. The first alarm gives day_cnt 1 and a delay
            // of 604800000 − 259200000 = 345600000 ms. The second gives day_cnt 2 and a delay of
            // 2678400000 − 604800000 = 2073600000 ms. The third gives day_cnt 3, which has no
            // entry, so no alarm is set.
            if (schedule.length > day_cnt)
            {
                try
                {
                    String timeStr = schedule[day_cnt];
                    long ts = Long.valueOf(timeStr);
                    if (day_cnt > 0)
                        ts -= Long.valueOf(schedule[day_cnt - 1]);

                    AlarmManager alarmManager = (AlarmManager) getApplication().getSystemService(ALARM_SERVICE);
                    long timeTrigger = System.currentTimeMillis() + ts;

                    Intent intentAlarm = new Intent(getApplication(), GcmIntentService.class);
                    intentAlarm.putExtra("ALM_STATE", "almstart");
                    // Built exactly like GcmChecker.createAlarmIntent, so it replaces the pending
                    // alarm rather than adding a second one.
                    PendingIntent alarmIntent = PendingIntent.getService(getApplication(), 0, intentAlarm, PendingIntent.FLAG_UPDATE_CURRENT);

                    alarmManager.set(AlarmManager.RTC_WAKEUP, timeTrigger, alarmIntent);
                }
                catch (Exception e)
                {
                }
            }

            // The count is stored even when no alarm was set or an entry failed to parse. A
            // non-numeric entry therefore ends the sequence.
            gcmEditor.putInt("gcm_daycnt", day_cnt);
            gcmEditor.commit();
        }
        else
        {
            Bundle extras = intent.getExtras();
            com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(this);
            // 受信インテントからメッセージタイプを取り出す（未指定なら gcm）
            String messageType = null;
            // Only the GCM receive action yields a message type. Any other action leaves it null,
            // and no notification is posted.
            if ("com.google.android.c2dm.intent.RECEIVE".equals(intent.getAction()))
            {
                messageType = intent.getStringExtra("message_type");
                if (messageType == null)
                    messageType = "gcm";
            }
            String msg = intent.getStringExtra("message");
            String title = intent.getStringExtra("title");

            if ( !extras.isEmpty() )
            {
                if ("send_error".equals(messageType))
                {

                }
                else if ("deleted_messages".equals(messageType))
                {

                }
                else if ("gcm".equals(messageType))
                {
                    // Only type gcm with non-empty extras reaches this line. msg and title come
                    // straight from the extras and may be null.
                    showNotification(msg, title);
                }
            }

            // 受信インテントの処理完了を GcmBroadcastReceiver に伝える
            GcmBroadcastReceiver.a(intent);
        }
    }

}
