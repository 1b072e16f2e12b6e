/*
 * Receives the query result, with a null inventory whenever the result is not a success.
 */
package jp.syronor.billing.gplay.util;

public interface InventoryCallback {
	void onQueryInventoryFinished(BillingResult result, PurchaseInventory inventory);
}
