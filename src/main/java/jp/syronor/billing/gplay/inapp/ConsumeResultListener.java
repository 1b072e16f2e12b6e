/*
 * Callback that runs after one purchase has been consumed. On success it clears the
 * purchase-in-progress flag, records the SKU with its formatted purchase time in the activity's
 * UuidStore, and calls checkItemAccess so stored items are posted to the server. On failure it
 * ends the activity through onError with the result message.
 */
package jp.syronor.billing.gplay.inapp;

import android.util.Log;

import jp.syronor.billing.gplay.util.BillingResult;
import jp.syronor.billing.gplay.util.ConsumeCallback;
import jp.syronor.billing.gplay.util.PurchaseData;

// アイテムの消費に使用するリスナー
final class ConsumeResultListener implements ConsumeCallback {
	final syronorBillingV3Act activity;

	ConsumeResultListener(syronorBillingV3Act act) {
		activity = act;
	}
	
	@Override
    public final void onConsumeFinished(PurchaseData purchase, BillingResult result) {
            Log.d("V3Act", "Consumption finished. Purchase: " + purchase + ", result: " + result);

            if (result.isSuccess()) {
                    Log.d("V3Act", "Consumption successful. Provisioning.");
                    
                    activity.uuidStore.setPurchaseInProgress(false);
        			activity.uuidStore.addItem(purchase
        					.getSku(), syronorBillingV3Act.formatDate(purchase.getPurchaseTime()), "");
        			
        			Log.d("V3Act", "Purchase successful.");
        			activity.checkItemAccess();
            }
            else {
                activity.onError(result.getMessage());
            }
            Log.d("V3Act", "End consumption flow.");
    }
}
