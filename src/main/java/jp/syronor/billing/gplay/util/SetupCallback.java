/*
 * Receives the setup outcome, and a success means BillingHelper has set setupDone.
 */
package jp.syronor.billing.gplay.util;

public interface SetupCallback {
	void onSetupFinished(BillingResult result);
}
