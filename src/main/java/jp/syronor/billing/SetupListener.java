package jp.syronor.billing;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashSet;

import jp.syronor.billing.gplay.helper.BillingResult;
import jp.syronor.billing.gplay.helper.SetupFinishedListener;

/**
 * After setup, queries the inventory for every configured SKU.
 */
final class SetupListener implements SetupFinishedListener {
  final GooglePlayBillingObserver owner;

  SetupListener(GooglePlayBillingObserver googlePlayBillingObserver) {
    this.owner = googlePlayBillingObserver;
  }

  @Override
  public final void onSetupFinished(BillingResult result) {
    Log.d(SyronorBillingObserver.logTag, "Helperが作成できました");
    // On failure a message is shown and no inventory query is made.
    if (result.isFailure()) {
      this.owner.activity.showMessage(this.owner.activity.getString(StringIds.A));
    } else {
      // The set starts empty and is passed to the inventory listener.
      HashSet skuSet = new HashSet();
      ArrayList skus = new ArrayList();
      for (ItemInfo item : (ArrayList<ItemInfo>) this.owner.activity.items) {
        skus.add(item.sku);
      }
      this.owner.billingHelper.queryInventory(skus, new InventoryListener(this, skuSet));
    }
  }
}
