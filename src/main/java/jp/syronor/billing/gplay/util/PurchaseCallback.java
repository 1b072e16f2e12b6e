/*
 * Receives the outcome of a purchase flow from BillingHelper, once for each launched flow.
 */
package jp.syronor.billing.gplay.util;

public interface PurchaseCallback {
	/** @param purchase 成功時の購入。失敗時はnull */
	void onPurchaseFinished(BillingResult result, PurchaseData purchase);
}
