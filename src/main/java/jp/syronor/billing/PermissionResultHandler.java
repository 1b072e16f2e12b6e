/*
 * Applies the server's item list to the activity's items: each matching SKU takes its price and
 * point quantity from the parallel arrays at the same index. onPurchasableItems then marks
 * unavailable every item not in grantedItems and calls onItemsLoaded. onAllItems only updates
 * prices and quantities. onFailure shows a localized message.
 */
package jp.syronor.billing;

import android.app.Activity;

import java.util.ArrayList;
import java.util.HashSet;

import jp.syronor.billing.http.ItemListLoader;

final class PermissionResultHandler extends ItemListLoader {
  final PurchaseFlowObserver outer;
  /**
   * Grows across both callbacks for the handler's lifetime, so items matched in onAllItems also
   * count as granted in onPurchasableItems.
   */
  private final HashSet grantedItems = new HashSet();

  PermissionResultHandler(PurchaseFlowObserver purchaseFlowObserver, Activity activity) {
    super(activity);
    this.outer = purchaseFlowObserver;
  }

  @Override
  public final void onPurchasableItems(int count, String[] items, int[] prices, int[] points) {
    for (ItemInfo item : (ArrayList<ItemInfo>) this.outer.activity.items) {
      // count must not exceed any array's length; each item takes only its first matching entry.
      for (int i = 0; i < count; i++) {
        if (item.sku.equals(items[i])) {
          item.price = prices[i];
          item.quantity = points[i];
          this.grantedItems.add(item);
          break;
        }
      }
    }
    // items missing from the response can no longer be bought
    for (ItemInfo item : (ArrayList<ItemInfo>) this.outer.activity.items) {
      if (!this.grantedItems.contains(item)) {
        item.available = false;
      }
    }
    this.outer.activity.onItemsLoaded();
  }

  @Override
  public final void onAllItems(int count, String[] items, int[] prices, int[] points) {
    for (int i = 0; i < count; i++) {
      for (ItemInfo item : (ArrayList<ItemInfo>) this.outer.activity.items) {
        if (item.sku.equals(items[i])) {
          item.price = prices[i];
          item.quantity = points[i];
          this.grantedItems.add(item);
          break;
        }
      }
    }
  }

  @Override
  public final void onFailure() {
    this.outer.activity.showMessage(this.outer.activity.getString(StringIds.G));
  }
}
