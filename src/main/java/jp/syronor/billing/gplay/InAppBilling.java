/*
 * Follows the same payment-check flow as BrowserBilling, except the user id comes from a UuidStore
 * and a successful check launches syronorBillingAct for a result instead of a browser.
 * startPayment stores the item id and calls startPaymentCheck. With a network and a stored id, it
 * runs InAppPaymentCheckTask, which calls back onPayResult or resetAndFail. With an empty id, it
 * launches the billing activity at once. On repeated matching results, the busy flag alternates
 * between the launch branch and onFinished.
 */
package jp.syronor.billing.gplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import jp.syronor.billing.gplay.inapp.UuidStore;
import jp.syronor.billing.gplay.inapp.syronorBillingAct;
import jp.syronor.billing.http.HttpRequestTask;

public class InAppBilling {

	private Activity activity;
	private String packageName;
	private boolean busy;
	private String itemIds;
	private String itemId = "";
	private HttpRequestTask task;

	public InAppBilling(Activity activity, String itemIds) {
		this.activity = activity;
		busy = true;
		this.itemIds = itemIds;
		packageName = activity.getPackageName();
	}

	public void onFinished() {
	}

	/**
	 * On a mismatch, this.itemIds is replaced by the reply's first list. For example, if
	 * constructed with "a,b" and the reply's first list is "a", itemIds becomes "a", and a later
	 * reply of status 0, list "a" and an empty second list launches billing.
	 */
	public void onPayResult(int index, String itemIds2, String itemIds) {
		if (index == 0 && itemIds2.equals(this.itemIds) && itemIds.equals("")) {
			if (busy) {
				busy = false;
				launchBillingActivity();
			} else {
				busy = true;
				onFinished();
			}
		} else {
			this.itemIds = itemIds2;
			String[] itemIdsArray = itemIds2.split(",", 0);
			String[] itemIdsArray2 = itemIds.split(",", 0);
			busy = true;
			onPayResultParsed(index, itemIdsArray, itemIds2, itemIdsArray2);
		}
	}
	public void onPayResultParsed(int index, String[] itemIdsArray, String itemIds2, String[] itemIds2Array) {
	}
	public void onError(String httpResult) {
	}

	public void startPaymentCheck() {
		String url;
		String userId;
		if (task != null) {
			task.cancelRequest();
			task = null;
		}

		// An empty stored id skips the server request, clears busy and launches billing directly.
		userId = (new UuidStore(activity, packageName)).getUuid();
		url = "https://billing.example/app/item/paymentcheck.php?pname=" + packageName + "&u_id=" + userId;
		ConnectivityManager connectivitymanager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
		if (networkinfo != null && networkinfo.isConnected()) {
			if (!userId.equals("")) {
				task = new InAppPaymentCheckTask(this, activity, url);
				task.execute(new String[] { "start" });
			} else {
				busy = false;
				launchBillingActivity();
			}
		} else {
			resetAndFail("NOTACCESS");
		}

	}
	public void startPayment(String itemId) {
		this.itemId = itemId;
		startPaymentCheck();
	}

	/**
	 * InAppPaymentCheckTask calls this through its owner, so a subclass override changes how the
	 * status field is parsed.
	 */
	public int parseIntSafe(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException numberformatexception) {
			return -1;
		}
	}

	public void launchBillingActivity() {
		// The item id travels as the "SYRONOR_ITEM_ID" extra with request code 0, so the outcome
		// arrives in the host activity's onActivityResult.
		Intent intent = new Intent(activity.getApplicationContext(), syronorBillingAct.class);
		intent.putExtra("SYRONOR_ITEM_ID", itemId);
		activity.startActivityForResult(intent, 0);
	}

	/**
	 * Sets busy again so the next matching result launches billing, then passes the raw reply or
	 * "NOTACCESS" to onError.
	 */
	public void resetAndFail(String httpResult) {
		busy = true;
		onError(httpResult);
	}

}
