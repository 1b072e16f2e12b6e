/*
 * Finishes a purchase once server verification completes. A verified purchase whose SKU the server
 * item list marks as consumable is passed to the billing helper for consumption, and
 * ConsumeResultListener records it afterwards. Any other verified purchase is recorded in
 * UuidStore directly and reported via checkItemAccess. A failed verification ends the activity.
 */
package jp.syronor.billing.gplay.inapp;

import android.content.Context;
import android.util.Log;

import jp.syronor.billing.gplay.util.PurchaseData;
import jp.syronor.billing.gplay.util.ServerVerifier;

final class ServerVerifyTask extends ServerVerifier {
	final PurchaseListener listener;
	final PurchaseData purchase;
	
	ServerVerifyTask(PurchaseListener list, Context con, String key, String orderID, String token, PurchaseData data) {
		super(con, key, orderID, token);
		listener = list;
		purchase = data;
	}

	@Override
	protected final void onPostExecute(Object result) {
		// The result must be a Long; only 1 counts as verified, and any other value fails with
		// SYRONOR_SERVER_VERIFICATION_FAILED.
		long i = ((Long)result).longValue();
		if (i == 1) {
			Log.i("SyronorServerVerifier", "OK");
			
			boolean consume = false;
			// All three checks must hold: the list is non-empty, it contains the SKU, and the SKU
			// is consumable; for example, a SKU absent from the list is recorded directly.
			if (!listener.activity.inventory.isEmpty() && listener.activity.inventory.contains(purchase.getSku()) &&
					listener.activity.inventory.isConsumable(purchase.getSku()))
				consume = true;
				
			if (consume) {
				Log.i("SyronorServerVerifier", "consuming");
				listener.activity.billingHelper
				.consume(purchase, listener.activity.consumeListener);
			} else {
				listener.activity.uuidStore.setPurchaseInProgress(false);
				listener.activity.uuidStore.addItem(purchase
						.getSku(), syronorBillingV3Act.formatDate(purchase.getPurchaseTime()), "");
				
				Log.d("V3Act", "Purchase successful.");
				listener.activity.checkItemAccess();
			}
		} else {
			Log.i("SyronorServerVerifier", "NOT OK");
			listener.activity.onError("SYRONOR_SERVER_VERIFICATION_FAILED");
		}
	}
	
}
