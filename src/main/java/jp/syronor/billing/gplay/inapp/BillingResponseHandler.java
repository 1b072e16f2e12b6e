/*
 * Static state and logging for replies from the older billing service: it remembers whether
 * billing is supported and launches purchase PendingIntents through the static context.
 */
package jp.syronor.billing.gplay.inapp;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

/**
 * 旧（v2）課金サービスの応答の受け口。
 */
final class BillingResponseHandler {
	static final String TAG = "BillingResponseHandler";

	/** 購入画面を開くためのContext（syronorBillingServiceが設定） */
	static Context context;
	/**
	 * Stays false until onBillingSupported(true), so notifications cannot be confirmed before
	 * support is reported.
	 */
	private static boolean billingSupported = false;

	static void onBillingSupported(boolean supported) {
		billingSupported = supported;
		Log.i(TAG, "billing supported: " + supported);
	}

	/** 課金が使える事が確かめられている時だけ通知の確認を送れる */
	static boolean canConfirmNotifications() {
		return billingSupported;
	}

	static void onNotificationsConfirmed(boolean success) {
		Log.i(TAG, "notifications confirmed: " + success);
	}

	static void onPurchaseIntentMissing() {
		Log.w(TAG, "purchase intent missing");
	}

	static void startPurchaseIntent(PendingIntent pendingIntent, Intent intent) {
		// Without a context the purchase is dropped with only a warning, so context must be set
		// first.
		if (context == null) {
			Log.w(TAG, "no context to start the purchase");
			return;
		}
		try {
			// Sends with request code 0 and the given intent as fill-in; a cancelled PendingIntent
			// is logged and ignored.
			pendingIntent.send(context, 0, intent);
		} catch (PendingIntent.CanceledException e) {
			Log.w(TAG, "purchase intent canceled: " + e);
		}
	}

	static void onRequestFailed(BillingResponseCode responseCode) {
		Log.w(TAG, "request failed: " + responseCode);
	}
}
