/*
 * Receives the outcome of a batch consume, posted on the main thread by BillingHelper.consumeAll.
 */
package jp.syronor.billing.gplay.util;

import java.util.List;

public interface ConsumeAllCallback {
	/** results.get(i) は purchases.get(i) の結果 */
	void onConsumeMultiFinished(List<PurchaseData> purchases, List<BillingResult> results);
}
