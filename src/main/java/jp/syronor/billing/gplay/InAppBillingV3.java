/*
 * Variant of InAppBilling that keeps its own activity, package name, busy flag, item ids and
 * tasks. It overrides every method of InAppBilling, so the superclass fields are set by its
 * constructor but read by none of these methods. It adds logging and launches syronorBillingV3Act.
 * When no user id is stored, it asks getuuid.php for one through UuidFetchTask, which saves a
 * 32-byte reply and launches billing. Payment-check replies come through InAppPaymentCheckV3Task
 * into onPayResult.
 */
package jp.syronor.billing.gplay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import jp.syronor.billing.gplay.inapp.UuidStore;
import jp.syronor.billing.gplay.inapp.syronorBillingV3Act;
import jp.syronor.billing.http.HttpRequestTask;

public class InAppBillingV3 extends InAppBilling {

	/**
	 * These two fields are package-private so UuidFetchTask can build a UuidStore from them.
	 */
	Activity activity;
	String packageName;
	private boolean busy;
	private String itemIds;
	private String itemId = "";
	private HttpRequestTask task;
	/**
	 * Kept separate from task so the UUID fetch and the payment check are cancelled independently.
	 */
	private HttpRequestTask uuidTask;

	public InAppBillingV3(Activity activity, String itemIds) {
		super(activity, itemIds);
		this.activity = activity;
		busy = true;
		this.itemIds = itemIds;
		packageName = activity.getPackageName();
	}

	/**
	 * Only onFinished, onPayResultParsed and onError stay non-final, so these are the hooks a
	 * subclass of this class can change.
	 */
	@Override
	public void onFinished() {
	}

	@Override
	public final void onPayResult(int index, String itemIds2, String itemIds) {
		Log.i("BillingV3Main", "pay result:p-" + Integer.toString(index) + ",item1-" + itemIds2 + ",item2-" + itemIds);

		// Uses the same match rule as InAppBilling: status 0, a first list equal to the stored
		// itemIds, and an empty second list.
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
	@Override
	public void onPayResultParsed(int index, String[] itemIdsArray, String itemIds2, String[] itemIds2Array) {
	}
	@Override
	public void onError(String httpResult) {
	}

	@Override
	public final void startPaymentCheck() {
		String url;
		String userId;
		if (task != null) {
			task.cancelRequest();
			task = null;
		}

		userId = (new UuidStore(activity, packageName)).getUuid();
		url = "https://billing.example/app/item/paymentcheck.php?pname=" + packageName + "&u_id=" + userId;
		ConnectivityManager connectivitymanager = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkinfo = connectivitymanager.getActiveNetworkInfo();
		if (networkinfo != null && networkinfo.isConnected()) {
			if (!userId.equals("")) {
				Log.i("BillingV3Main", "uid is not empty: " + userId);
				task = new InAppPaymentCheckV3Task(this, activity, url);
				task.execute(new String[] { "start" });
			} else {
				Log.i("BillingV3Main", "uid is empty");
				String uuid_str = "";
				try {
					// The device model is URL-encoded into the dev parameter. If encoding fails,
					// dev stays "" and the request is still sent.
					uuid_str = URLEncoder.encode(Build.MODEL, "utf-8");
				} catch (UnsupportedEncodingException e) {
					Log.d("error", "" + e);
				}
				url = "https://billing.example/app/item/getuuid.php?pname=" + packageName + "&dev=" + uuid_str;
				if (uuidTask != null) {
					uuidTask.cancelRequest();
					uuidTask = null;
				}
				ConnectivityManager connectivitymanager1 = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkinfo1 = connectivitymanager1.getActiveNetworkInfo();
				// Connectivity is checked again before the UUID request, and failing either check
				// reports "NOTACCESS".
				if (networkinfo1 != null && networkinfo1.isConnected()) {
					uuidTask = new UuidFetchTask(this, activity, url);
					uuidTask.execute(new String[] { "start" });
				} else {
					resetAndFail("NOTACCESS");
				}
			}
		} else {
			resetAndFail("NOTACCESS");
		}

	}

	@Override
	public final void startPayment(String itemId) {
		Log.i("BillingV3Main", "start_Billing");
		this.itemId = itemId;
		startPaymentCheck();
	}

	@Override
	public final int parseIntSafe(String s) {
		try {
			return Integer.parseInt(s);
		} catch (NumberFormatException numberformatexception) {
			return -1;
		}
	}

	@Override
	public final void launchBillingActivity() {
		Intent intent = new Intent(activity.getApplicationContext(), syronorBillingV3Act.class);
		intent.putExtra("SYRONOR_ITEM_ID", itemId);
		activity.startActivityForResult(intent, 0);
	}

	@Override
	public final void resetAndFail(String httpResult) {
		busy = true;
		onError(httpResult);
	}

}
