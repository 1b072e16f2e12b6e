/*
 * Applies the store inventory query result to the activity's items: matched SKUs get store price,
 * title and description, others are marked unavailable, then the activity is told loading
 * finished.
 */
package jp.syronor.billing;

import android.util.Log;

import java.util.HashSet;

import jp.syronor.billing.gplay.util.BillingResult;
import jp.syronor.billing.gplay.util.Inventory;
import jp.syronor.billing.gplay.util.QueryInventoryListener;
import jp.syronor.billing.gplay.util.SkuDetails;

final class InventoryListener implements QueryInventoryListener {
	
	final SetupListener setupListener;
	final HashSet matchedItems;

	InventoryListener(SetupListener wrap, HashSet items) {
		this.setupListener = wrap;
		this.matchedItems = items;
	}
	
	@Override
	public void onQueryInventoryFinished(BillingResult result, Inventory inventory) {
		Log.d(SyronorBillingObserver.logTag, "Inventoryを取得しました");
		// On failure only a message is shown; items and onItemsLoaded are left untouched.
		if (result.isFailure()) {
			//失敗
			SyronorBillingBaseActivity activity = setupListener.controller.activity;
			String message = setupListener.controller.activity.getString(StringIds.inventoryLoadError);
			result.getMessage();
			activity.showMessage(message);
		} else {
			//アイテム情報をアップデートする
			for (ItemInfo item : setupListener.controller.activity.items) {
				try {
					SkuDetails skuDetails = inventory.getSkuDetails(item.sku);
					
					if (skuDetails != null) {
						//取得したSKU情報でアップデートする
						item.priceText = skuDetails.getPrice();
						item.title = skuDetails.getTitle();
						// Removes every parenthesized part, e.g. Coins (Sample) becomes Coins with
						// its trailing space kept.
						item.title = item.title.replaceAll("\\(.+?\\)", "");
						// An existing status text is kept.
						if (item.statusText == null)
							item.statusText = skuDetails.getDescription();
						// matchedItems comes from the caller, so items it already holds stay
						// available even if not matched here.
						matchedItems.add(item);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			//マッチするものがないものは利用不可にする
			for (ItemInfo item : setupListener.controller.activity.items) {
				if (!matchedItems.contains(item)) {
					item.available = false;
				}
			}
			
			//ロード完了
			setupListener.controller.activity.onItemsLoaded();
		}
		
	}
	
}
