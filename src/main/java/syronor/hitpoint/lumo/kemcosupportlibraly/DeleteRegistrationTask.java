/*
 * Asks the push server to drop this device's registration on a background thread. Afterwards, on
 * the UI thread, it persists GcmChecker's state and dismisses the progress dialog. It follows
 * AddRegistrationTask's pattern but sends only the two IDs and the package name, and it leaves
 * storedRegId as it is.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

final class DeleteRegistrationTask extends AsyncTask<Object, Void, String>
{
    final DeleteRegistrationRunnable owner;

    DeleteRegistrationTask(DeleteRegistrationRunnable parent)
    {
        owner = parent;
    }

    // 非同期で実行する処理
    @Override
    protected String doInBackground(Object... params)
    {
        return postUnregistration();
    }

    @Override
    protected void onPostExecute(String result)
    {
        owner.owner.saveState(owner.owner.activity.getApplicationContext());
        owner.owner.updateProgressDialog("dismiss");
    }

    private String postUnregistration()
    {
        // Unlike the add request, there is no check for the ERROR marker, so the post carries
        // whatever currentRegId holds.
        DefaultHttpClient httpClient = new DefaultHttpClient();
        HttpPost post = new HttpPost("https://www.game-publisher.example/gcm/gcm_delete.php");
        BasicHttpParams params = new BasicHttpParams();

        List<NameValuePair> nvps = new ArrayList<NameValuePair>();
        nvps.add(new BasicNameValuePair("current_regid",owner.owner.currentRegId));
        nvps.add(new BasicNameValuePair("stored_regid",owner.owner.storedRegId));
        nvps.add(new BasicNameValuePair("package_name",owner.owner.activity.getPackageName()));

        try
        {
            // タイムアウトを設定
            HttpConnectionParams.setConnectionTimeout(params, 3000); //タイムアウト1
            // A connection or read timeout makes execute throw, and the catch below sets errorCode
            // to 2.
            HttpConnectionParams.setSoTimeout(params, 5000);         //タイムアウト2
            syronor.hitpoint.lumo.HttpHelper.useProxySetting(params);
            httpClient.setParams(params);
            //データをセットします
            post.setEntity(new UrlEncodedFormEntity(nvps,"utf-8"));
            //データを送信します
            HttpResponse response = httpClient.execute(post);
            //戻り値のステータスコードを取得します
            int status = response.getStatusLine().getStatusCode();

            // A 200 reply clears errorCode. Any other status keeps its previous value, so
            // checkRegistration will try again later.
            if (status == HttpStatus.SC_OK)
            {
                owner.owner.errorCode = 0;
            }
        }
        catch (Exception e)
        {
            owner.owner.errorCode = 2;
        }

        return "";
    }
}
