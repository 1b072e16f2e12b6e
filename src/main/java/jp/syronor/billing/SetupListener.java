/*
 * Receives the BillingHelper setup result for GooglePlayBillingObserver. On failure it shows a
 * localized message. Otherwise it queries the inventory for the SKUs of all the activity's items,
 * passing an empty set along to InventoryListener.
 */
package jp.syronor.billing;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import jp.syronor.billing.gplay.util.BillingResult;
import jp.syronor.billing.gplay.util.SetupCallback;

final class SetupListener implements SetupCallback {
  final GooglePlayBillingObserver controller;

  SetupListener(GooglePlayBillingObserver googlePlayBillingObserver) {
    this.controller = googlePlayBillingObserver;
  }

  @Override
  public final void onSetupFinished(BillingResult result) {
    Log.d(SyronorBillingObserver.logTag, "Helperが作成できました");
    if (result.isFailure()) {
      this.controller.activity.showMessage(this.controller.activity.getString(StringIds.A));
    } else {
      HashSet skuSet = new HashSet();
      // The list keeps the item order and any duplicate SKUs.
      ArrayList skus = new ArrayList();
      for (ItemInfo item : (ArrayList<ItemInfo>) this.controller.activity.items) {
        skus.add(item.sku);
      }
      this.controller.billingHelper.queryInventory(skus, new InventoryListener(this, skuSet));
    }
  }
}
