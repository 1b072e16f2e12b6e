/*
 * Alternative to InventoryCallback; BillingHelper adapts it, and the inventory reaches it as a
 * plain Inventory.
 */
package jp.syronor.billing.gplay.util;

public interface QueryInventoryListener {
	void onQueryInventoryFinished(BillingResult result, Inventory inventory);
}
