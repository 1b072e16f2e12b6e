/*
 * Fetches the ad's version status in the background. doInBackground builds a client with 30-second
 * connect and read timeouts and passes its parameters to HttpHelper.useProxySetting. It then sends
 * a GET carrying the stored version, package, encoded model, locale, window size and scaled
 * density, and saves the body in result. onPostExecute closes the client and hands result to
 * onResult, which is empty here and overridden by VersionResultTask.
 */
package syronor.hitpoint.lumo.advert;

import android.os.AsyncTask;
import android.util.DisplayMetrics;
import android.util.Log;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

class VersionCheckTask extends AsyncTask {
	final AdPopup owner;
	public String result = "";
	HttpClient client;
	public VersionCheckTask(AdPopup owner) {
		this.owner = owner;
	}
	
	/**
	 * Returns an empty string for status 400 or above and for any IOException. Lines are joined
	 * with no separator, so a body of "A\nB" comes back as "AB".
	 */
	private String fetch(String url) {
		String str = "";
		try {
            Log.i("getData","try");
			HttpGet request = new HttpGet(url);
			HttpResponse response = client.execute(request);
			int code = response.getStatusLine().getStatusCode();
			if (code < 400) {
				Log.i("getData","access" + response.getStatusLine().getStatusCode());
				HttpEntity entity = response.getEntity();
				InputStream input = entity.getContent();
				InputStreamReader inputReader = new InputStreamReader(input);
				BufferedReader reader = new BufferedReader(inputReader);
				StringBuilder builder = new StringBuilder();
				String line = "";
				while ((line = reader.readLine()) != null) {
					builder.append(line);
				}
				str = builder.toString();
				input.close();
			}
		} catch (IOException e) {
			Log.d("error", "" + e);
		}

		return str;

	}

	/**
	 * Does nothing when no client exists. Otherwise it shuts down the connection manager and
	 * requests cancellation with interruption.
	 */
	public final void shutdown2() {
		if (client != null) {
			client.getConnectionManager().shutdown();
			client = null;
			this.cancel(true);
		}
	}
	
	public void onResult(String returnStr)
    {
    
    }

	@Override
	protected Object doInBackground(Object... params) {
		Log.i("publisher_notificationService","doInBackground");
		// Closes any client still open before a new one replaces it.
		shutdown2();

		client = new DefaultHttpClient();
		HttpParams mrparams = client.getParams();
		org.apache.http.params.HttpConnectionParams.setConnectionTimeout(mrparams, 30000);
		org.apache.http.params.HttpConnectionParams.setSoTimeout(mrparams, 30000);
		syronor.hitpoint.lumo.HttpHelper.useProxySetting(mrparams);
			
		DisplayMetrics outMetrics = new DisplayMetrics();
		owner.activity.getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
		// scaledDensity is sent as the dp parameter.
		float fontScale = outMetrics.scaledDensity;
		String url;
		// The y parameter carries screenWidth and t carries screenHeight.
		url = "http://www.publisher.example/ad/get_ver.php?v=" + owner.advVersion
				+ "&pname=" + owner.packageName + "&dev=" + owner.deviceModel
				+ "&la=" + owner.locale + "&y=" + owner.screenWidth + "&t="
				+ owner.screenHeight + "&dp=" + fontScale;
		Log.i("createPopAdv",url);
		
		result = fetch(url);
		Log.i("returnStr = ",result);
		
		return null;

	}

	@Override
	protected void onPostExecute(Object results) {
		Log.i("onPostExecute","onPostExecute");
		// The connection is closed before onResult starts building views.
		shutdown2();
		this.onResult(result);
	}
}
