/*
 * Obtains a GCM registration ID for GcmChecker.senderId off the main thread and stores it on the
 * owning GcmChecker.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.os.AsyncTask;

import java.io.IOException;

final class RegisterTask extends AsyncTask<Object, Void, String>
{
    final RegisterRunnable runnable;

    RegisterTask(RegisterRunnable parent)
    {
        runnable = parent;
    }

    // 非同期で実行する処理
    @Override
    protected String doInBackground(Object... params)
    {
        return registerWithGcm();
    }

    // メインスレッド（UIスレッド）で実行する処理
    @Override
    protected void onPostExecute(String result)
    {
    }

    /**
     * The GCM client is created once and reused through gcmClient. Success sets currentRegId and
     * registrationDone, which unlocks checkRegistration and the server calls. An IOException
     * stores the ERROR marker that AddRegistrationTask checks, and registrationDone stays false.
     * The returned message only describes the outcome.
     */
    private String registerWithGcm()
    {
        String msg = "";
        try
        {
            // 登録処理のコードはここに記述します。
            if (runnable.owner.gcmClient == null)
                runnable.owner.gcmClient = com.google.android.gms.gcm.GoogleCloudMessaging.getInstance(runnable.owner.activity);

            // sender_id を使って登録し、登録 ID を取得します。
            runnable.owner.currentRegId = runnable.owner.gcmClient.register(runnable.owner.senderId);
            msg = "Device registered, registration ID=" + runnable.owner.currentRegId;
            runnable.owner.registrationDone = true; // 登録処理の成功を記録しておきます。
        }
        catch (IOException ex)
        {
            msg = "Error :" + ex.getMessage();
            runnable.owner.currentRegId = "ERROR";
        }
        return msg;
    }

}
