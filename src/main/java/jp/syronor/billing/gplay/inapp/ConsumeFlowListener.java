/*
 * Handles the end of a batch consume: each successfully consumed purchase is queued in uuidStore
 * with its formatted time for the server, and then the activity moves on to its next step.
 */
package jp.syronor.billing.gplay.inapp;

import android.util.Log;

import java.util.List;

import jp.syronor.billing.gplay.util.BillingResult;
import jp.syronor.billing.gplay.util.ConsumeAllCallback;
import jp.syronor.billing.gplay.util.PurchaseData;

// 残っているアイテムをまとめて消費した後のリスナー
final class ConsumeFlowListener implements ConsumeAllCallback {
	final syronorBillingV3Act activity;

	ConsumeFlowListener(syronorBillingV3Act act) {
		activity = act;
	}

	@Override
	public final void onConsumeMultiFinished(List<PurchaseData> purchases, List<BillingResult> results) {
		// 消費できたものだけサーバーに送る購入として記録し、次のフローへ進む
		for (int i = 0; i < purchases.size(); i++) {
			PurchaseData purchase = purchases.get(i);
			// purchases and results are index-aligned; failed consumptions are only logged, never
			// queued.
			if (results.get(i).isSuccess()) {
				activity.uuidStore.addItem(purchase.getSku(), syronorBillingV3Act.formatDate(purchase.getPurchaseTime()), "");
			} else {
				Log.d("V3Act", "Consumption failed: " + purchase + ", result: " + results.get(i));
			}
		}
		// advanceFlow runs whatever the results were, even for an empty batch.
		activity.advanceFlow();
	}
}
