/*
 * Pairs each push intent forwarded to GcmIntentService with a partial wake lock. onReceive tags
 * the service intent with a new id and files the lock under that id. a takes such an intent back,
 * releases the lock and forgets it.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.SparseArray;

// プッシュ通知を受けて GcmIntentService に渡す。処理が終わるまで端末を起こしておく
public class GcmBroadcastReceiver extends BroadcastReceiver
{
    private static final String EXTRA_WAKE_ID = "syronor.hitpoint.lumo.wakeId";
    private static final SparseArray<PowerManager.WakeLock> wakeLocks = new SparseArray<PowerManager.WakeLock>();
    private static int nextId = 1;

    @Override
    public void onReceive(Context context, Intent intent)
    {
        Intent service = new Intent(intent).setClass(context, GcmIntentService.class);
        // Id allocation and the map share one monitor with a, so a release cannot miss a lock that
        // is still being filed.
        synchronized (wakeLocks)
        {
            int id = nextId++;
            service.putExtra(EXTRA_WAKE_ID, id);
            // A lock is taken only if the service start succeeded. The 60-second timeout bounds
            // the hold if a is never called.
            if (context.startService(service) != null)
            {
                PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
                PowerManager.WakeLock lock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "lumo:gcm");
                lock.acquire(60 * 1000);
                wakeLocks.put(id, lock);
            }
        }
        setResultCode(-1);
    }

    // 受信インテントの処理完了：起こしておいた端末を解放する
    public static boolean a(Intent intent)
    {
        // Ids start at 1, so an intent without the extra reads 0, finds no lock, and a returns
        // false.
        int id = intent.getIntExtra(EXTRA_WAKE_ID, 0);
        synchronized (wakeLocks)
        {
            PowerManager.WakeLock lock = wakeLocks.get(id);
            if (lock == null)
            {
                return false;
            }
            lock.release();
            wakeLocks.remove(id);
            return true;
        }
    }
}
