/*
 * Sends the device's registration ID to the push server on a background thread and records the
 * outcome in the GcmChecker reached through the runnable. postRegistration runs in doInBackground
 * and sets errorCode and, on success, storedRegId. onPostExecute then runs on the UI thread. It
 * persists that state through saveState and dismisses the progress dialog that registerWithServer
 * opened.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class AddRegistrationTask extends AsyncTask<Object, Void, String>
{
    final AddRegistrationRunnable owner;

    AddRegistrationTask(AddRegistrationRunnable parent)
    {
        owner = parent;
    }

    // 非同期で実行する処理
    @Override
    protected String doInBackground(Object... params)
    {
        return postRegistration();
    }

    // メインスレッド（UIスレッド）で実行する処理
    @Override
    protected void onPostExecute(String result)
    {
        // registerWithServer saved the state before the post, so this second save is the one that
        // stores the new storedRegId and errorCode.
        owner.owner.saveState(owner.owner.activity.getApplicationContext());
        owner.owner.updateProgressDialog("dismiss");
    }

    /**
     * Always returns an empty string. The outcome reaches the rest of the code only through
     * errorCode and storedRegId.
     */
    private String postRegistration()
    {
        // 登録済みのレジストレーション ID を gcm 配信用サーバーにポストする処理
        if (owner.owner.currentRegId == "ERROR")
        {
            // RegisterTask stores the ERROR marker when GCM registration threw. In that case no
            // request is sent, and errorCode 3 records that there was no ID to post.
            owner.owner.errorCode = 3;
        }
        else // 通信して結果を表示
        {
            DefaultHttpClient httpClient = new DefaultHttpClient();
            HttpPost post = new HttpPost("https://www.game-publisher.example/gcm/gcm_add.php");
            BasicHttpParams params = new BasicHttpParams();

            List<NameValuePair> nvps = new ArrayList<NameValuePair>();
            nvps.add(new BasicNameValuePair("current_regid",owner.owner.currentRegId));
            // storedRegId holds the last ID the server accepted. It is null until a post has
            // succeeded.
            nvps.add(new BasicNameValuePair("stored_regid",owner.owner.storedRegId));
            nvps.add(new BasicNameValuePair("package_name",owner.owner.activity.getPackageName()));
            nvps.add(new BasicNameValuePair("locale",Locale.getDefault().toString()));
            nvps.add(new BasicNameValuePair("version_name",owner.owner.versionName));
            nvps.add(new BasicNameValuePair("version_code",Integer.toString(owner.owner.versionCode)));
            nvps.add(new BasicNameValuePair("os_version",owner.owner.osVersion));

            try
            {
                // タイムアウトを設定
                HttpConnectionParams.setConnectionTimeout(params, 3000); //タイムアウト1
                // Both values are milliseconds. If connecting takes more than 3000 or waiting for
                // data takes more than 5000, execute throws and errorCode becomes 1.
                HttpConnectionParams.setSoTimeout(params, 5000);         //タイムアウト2
                syronor.hitpoint.lumo.HttpHelper.useProxySetting(params);
                httpClient.setParams(params);
                //データをセットします
                post.setEntity(new UrlEncodedFormEntity(nvps,"utf-8"));
                //データを送信します
                HttpResponse response = httpClient.execute(post);
                //戻り値のステータスコードを取得します
                int status = response.getStatusLine().getStatusCode();

                // Only 200 counts as success. Any other status leaves errorCode at its earlier
                // value. For example, a 4 set by checkRegistration stays 4, so storedRegId is not
                // updated and the next check tries again.
                if (status == HttpStatus.SC_OK)
                {
                    owner.owner.errorCode = 0;
                }
            }
            catch (Exception e)
            {
                owner.owner.errorCode = 1;
            }

            // Example: storedRegId A, currentRegId B and a 200 reply give errorCode 0, so
            // storedRegId becomes B and onPostExecute persists it.
            if (owner.owner.errorCode == 0)
            {
                owner.owner.storedRegId = owner.owner.currentRegId;
            }
        }

        return "";
    }
}
