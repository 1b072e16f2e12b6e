/*
 * Receives one consume outcome, posted on the main thread by BillingHelper.consume.
 */
package jp.syronor.billing.gplay.util;

public interface ConsumeCallback {
	void onConsumeFinished(PurchaseData purchase, BillingResult result);
}
