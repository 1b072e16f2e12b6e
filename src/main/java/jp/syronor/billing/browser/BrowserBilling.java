/*
 * Runs a server-side payment check for this package and user over HTTP, then either opens the
 * store page in a browser or hands the parsed item lists to subclass hooks. startPayment records
 * the item code and calls startPaymentCheck. startPaymentCheck cancels any earlier task and starts
 * a BrowserPaymentCheckTask only when a network is connected. That task parses the reply and calls
 * handleResult or onFailure. The public ready flag controls the browser launch: opening the
 * browser clears it, so the next matching result calls onCheckFinished and sets it again.
 */
package jp.syronor.billing.browser;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.util.Log;

import jp.syronor.billing.http.HttpRequestTask;

public class BrowserBilling {

	private Activity activity;
	private String packageName;
	private String userId;
	private String expectedId;
	private String itemCode;
	private HttpRequestTask task;
	public boolean ready;

	public BrowserBilling(Activity activity, String itemIds, String userId) {
		this.activity = activity;
		ready = true;
		expectedId = itemIds;
		this.userId = userId;
		packageName = activity.getPackageName();
	}

	/**
	 * Returns -1 for any text that is not a decimal int, such as "abc" or "". Callers treat -1 as
	 * a failed reply, so a real status of -1 cannot be told apart from bad input.
	 */
	public static int parseIntSafe(String value) {
		try {
			return Integer.parseInt(value);
		} catch (NumberFormatException e) {
			return -1;
		}
	}

	public void onCheckFinished() {
	}

	/**
	 * The browser opens only when the status is 0, the first list equals the constructor's itemIds
	 * string exactly, and the second list is empty. Any other result sets ready and passes both
	 * comma-split lists to onResultParsed.
	 */
	public final void handleResult(int index, String itemIds2, String itemIds) {
		if (index == 0 && itemIds2.equals(expectedId) && itemIds.equals("")) {
			if (ready && !itemCode.equals("")) {
				ready = false;
				String url = "https://billing.example/app/item/store.php?item_code=" + itemCode + "&pname=" + packageName + "&u_id=" + userId;
				Log.i("BillingBrowser", url);
				Uri uri = Uri.parse(url);
				Intent intent = new Intent(Intent.ACTION_VIEW, uri);
				activity.startActivity(intent);
			} else {
				ready = true;
				onCheckFinished();
			}
		} else {
			// Limit 0 drops trailing empty strings, so "a,b," gives {"a","b"}, while "" gives the
			// one-element array {""}.
			String[] itemIdsArray = itemIds2.split(",", 0);
			String[] itemIdsArray2 = itemIds.split(",", 0);
			ready = true;
			onResultParsed(index, itemIdsArray, itemIds2, itemIdsArray2);
		}
	}
	public void onResultParsed(int index, String[] itemIdsArray, String itemIds2, String[] itemIds2Array) {
	}
	public void onFailure(String httpResult) {
	}

	public final void startPaymentCheck() {
		String url;
		// Cancels the previous task so that task holds at most one check at a time.
		if (task != null) {
			task.cancelRequest();
			task = null;
		}

		url = "https://billing.example/app/item/paymentcheck.php?pname=" + packageName + "&u_id=" + userId;
		ConnectivityManager connectivitymanager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
		// With no active connected network, no request is made and onFailure receives "NOTACCESS".
		if (networkinfo != null && networkinfo.isConnected()) {
			task = new BrowserPaymentCheckTask(this, activity, url);
			task.execute(new String[] { "start" });
		} else {
			onFailure("NOTACCESS");
		}
	}
	public final void startPayment(String itemCode) {
		this.itemCode = itemCode;
		startPaymentCheck();
	}

}
