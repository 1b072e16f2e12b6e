/*
 * Callback for purchase outcomes: an item ID on success, or an error text on failure.
 */
package jp.syronor.billing;

public interface BillingListener {
	void onSuccess(String itemId);
	void onFailure(String error);
}
