/*
 * Receives the outcome of the purchase flow. On failure the activity ends with the result message.
 * Before that, if the response code is 7, the purchase of itemId and its purchase time are posted
 * to the payment registration endpoint. On success the purchase is verified with the server
 * through a ServerVerifyTask that is given the order id and token; this needs a connected network,
 * or the activity finishes with NOTACCESS.
 */
package jp.syronor.billing.gplay.inapp;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import jp.syronor.billing.gplay.util.BillingResult;
import jp.syronor.billing.gplay.util.PurchaseCallback;
import jp.syronor.billing.gplay.util.PurchaseData;

final class PurchaseListener implements PurchaseCallback {
        final syronorBillingV3Act activity;
        
		PurchaseListener(syronorBillingV3Act act) {
			activity = act;
		}

		@Override
		public final void onPurchaseFinished(BillingResult result,
				PurchaseData purchase) {
			// アイテム購入の完了
			Log.d("V3Act", "Purchase finished: " + result + ", purchase: "
					+ purchase);

			if (result.isFailure()) {
				Log.d("V3Act", "Purchase failed. Calling errorAct");
				if (result.getResponse() == 7)
				{
					Log.d("V3Act", "POST_URL mPurchaseFinishedListener");
					// Looks up itemId in activity.purchases, so it relies on the inventory set
					// earlier by InventoryListener.
					activity.postRequest("https://api.billing.example/app/item/paymentreg.php", activity.uid, activity.itemId, syronorBillingV3Act.formatDate(activity.purchases.getPurchase(activity.itemId).getPurchaseTime()));
				}
				String act = result.getMessage();
				activity.onError(act);
			} else {
				ConnectivityManager connectivity = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
				NetworkInfo networkInfo = connectivity.getActiveNetworkInfo();
				
				if (networkInfo != null && networkInfo.isConnected())
				{
					// The verifier keeps this listener and the purchase so it can record or
					// consume the item once verification ends.
					activity.serverVerifier = new ServerVerifyTask(this, activity.context, activity.publicKey, purchase.getOrderId(), purchase.getToken(), purchase);
					activity.serverVerifier.execute("start");
				} else {
					String msg = "NOTACCESS";
					activity.onError(msg);
				}
			}
		}
}
