/*
 * Handles Amazon in-app purchasing responses for a SyronorBillingBaseActivity. Item data updates
 * the prices, titles and availability of the activity's items, then calls onItemsLoaded.
 * Successful purchases credit points or entitlements through SyronorBilling before
 * onPurchaseSuccess. Purchase updates record entitled SKUs. Failures become a localized message
 * passed to onPurchaseFailed. The user-id response hands the set of all item SKUs to b.a, and the
 * BillingCallback methods onFailure and onComplete forward to other b.a overloads.
 */
package jp.syronor.billing;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.amazon.device.iap.b;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.a;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class AmazonBillingObserver implements com.amazon.device.iap.a_2, BillingCallback {
  /**
   * Cast once in the constructor; every handler reads items from it and calls back into it.
   */
  private SyronorBillingBaseActivity activity;

  /**
   * The activity must be a SyronorBillingBaseActivity, or the cast throws ClassCastException.
   */
  public AmazonBillingObserver(Activity activity){
    this.activity = (SyronorBillingBaseActivity) activity;
  }

  /**
   * Returns silently when the activity is finishing or destroyed, and catches any exception so a
   * failing report never propagates out of a response handler. For example, the message "Failed"
   * with the code "ABC" becomes "Failed(ABC)"; an empty code adds nothing.
   */
  private void reportError(int stringId, String errorCode) {
    try {
      if (this.activity.isDestroyed() || this.activity.isFinishing()) {
        return;
      }
      String message = this.activity.getString(stringId);
      if (message == null) {
        message = "";
      }
      // errorCode must be non-null because equals is called on it.
      if (!errorCode.equals("")) {
        message = message + "(" + errorCode + ")";
      }
      this.activity.onPurchaseFailed(message);
      return;
    } catch (Exception exception) {
      exception.printStackTrace();
    }
  }

  @Override
  public final void a(com.amazon.device.iap.model.c dataResponse) {
    if (dataResponse.b() == com.amazon.device.iap.model.d.FAILED) {
      reportError(StringIds.T, "KBZFI");
    } else {
      // Every SKU in the set from dataResponse.a() gets available = false. Each lookup has its own
      // try, so one failure does not stop the rest.
      if (dataResponse.a().size() > 0) {
        for (String sku : (Set<String>) dataResponse.a()) {
          try {
            ItemInfo item = this.activity.findItem(sku);
            if (item != null)
              item.available = false;
          } catch (Exception e) {
            e.printStackTrace();
          }
        }
      }
      // Items without a Product in the map from c() keep their fields. statusText is filled only
      // while it is still null, so an earlier value wins. onItemsLoaded runs even if some lookups
      // failed.
      for (ItemInfo item : (ArrayList<ItemInfo>) this.activity.items) {
        try {
          Product product = (Product) dataResponse.c().get(item.sku);
          if (product != null) {
            item.priceText = product.b();
            item.title = product.c();
            if (item.statusText == null) {
              item.statusText = product.a();
            }
          }
        } catch (Exception exception) {
          exception.printStackTrace();
        }
      }
      this.activity.onItemsLoaded();
      Log.d("AmazonBillingObserver", "onItemDataResponse");
      return;
    }
  }

  @Override
  public final void a(com.amazon.device.iap.model.f purchaseResponse) {
    com.amazon.device.iap.model.g status = purchaseResponse.b();
    if (status == com.amazon.device.iap.model.g.SUCCESSFUL) {
      Log.d("AmazonBillingObserver", "課金成功");
      // A CONSUMABLE purchase adds the item's quantity to both the monthly and stored point
      // totals, and an ENTITLED one records the SKU. An unknown SKU credits nothing, but b.a and
      // onPurchaseSuccess still run.
      if (purchaseResponse.a().c() == com.amazon.device.iap.model.e.CONSUMABLE) {
        ItemInfo item = this.activity.findItem(purchaseResponse.a().b());
        if (item != null) {
          SyronorBilling.addMonthlyPoint(item.quantity, this.activity);
        }
        if (item != null) {
          SyronorBilling.addPointStored(item.quantity, this.activity);
        }
      } else if (purchaseResponse.a().c() == com.amazon.device.iap.model.e.ENTITLED) {
        ItemInfo item = this.activity.findItem(purchaseResponse.a().b());
        if (item != null) {
          SyronorBilling.addEntitledItems(new String[]{item.sku}, this.activity);
        }
      }
      b.a(purchaseResponse.a().a(), a.FULFILLED);
      this.activity.onPurchaseSuccess(purchaseResponse.a().b());
    } else {
      if (status == com.amazon.device.iap.model.g.INVALID_SKU) {
        reportError(StringIds.Y, "KBZIS");
      } else if (status == com.amazon.device.iap.model.g.ALREADY_PURCHASED) {
        reportError(StringIds.S, "KBZAE");
        Log.d("AmazonBillingObserver", "Error kbz_error_already_entitled");
      } else if (status == com.amazon.device.iap.model.g.FAILED) {
        // A FAILED status calls onCancelled on the activity instead of reportError, so no error
        // message is shown.
        int message = StringIds.V;
        activity.onCancelled();
        Log.d("AmazonBillingObserver", "Error kbz_error_failed_purchase");
      } else if (status == com.amazon.device.iap.model.g.NOT_SUPPORTED) {
        reportError(StringIds.U, "KBZFP");
        Log.d("AmazonBillingObserver", "Error kbz_error_notsupported");
      } else {
        // Any other status falls back to the generic purchase-failure string.
        reportError(StringIds.V, "KBZFP");
        Log.d("AmazonBillingObserver", "Error kbz_error_failed_purchase");
      }
    }
    Log.d("AmazonBillingObserver", "onPurchaseResponse");
  }

  @Override
  public final void a(com.amazon.device.iap.model.h updateResponse) {
    if (updateResponse.b() == com.amazon.device.iap.model.i.SUCCESSFUL) {
      // Only ENTITLED receipts are recorded; receipts of other types are ignored here.
      for (com.amazon.device.iap.model.j receipt : (List<com.amazon.device.iap.model.j>) updateResponse.c()) {
        if (receipt.c() == com.amazon.device.iap.model.e.ENTITLED) {
          ItemInfo item = this.activity.findItem(receipt.b());
          if (item != null) {
            SyronorBilling.addEntitledItems(new String[]{item.sku}, this.activity);
          }
        }
      }
      // When d() is true, b.a(false) is called instead of reporting success; otherwise
      // onPurchaseSuccess("") runs once for the whole batch.
      if (updateResponse.d()) {
        b.a(false);
      } else {
        this.activity.onPurchaseSuccess("");
      }
    } else {
      reportError(StringIds.W, "KBZFU");
    }
    Log.d("AmazonBillingObserver", "onPurchaseUpdatesResponse");
  }

  @Override
  public final void a(com.amazon.device.iap.model.m userIdResponse) {
    if (userIdResponse.b() == com.amazon.device.iap.model.n.SUCCESSFUL) {
      // A raw HashSet of every item's SKU, with duplicate SKUs collapsed.
      HashSet skuSet = new HashSet();
      for (ItemInfo item : (ArrayList<ItemInfo>) this.activity.items) {
        skuSet.add(item.sku);
      }
      b.a(skuSet);
    } else {
      reportError(StringIds.X, "KBZFU");
    }
    Log.d("AmazonBillingObserver", "onGetUserIdResponse");
  }

  @Override
  public final void onSuccess() {
  }

  @Override
  public final void onFailure(String message) {
    // A null message is not forwarded.
    if (message != null) {
      b.a(message);
    }
  }

  @Override
  public final void onComplete() {
    b.a(true);
  }

  @Override
  public final void onActivityResult(int requestCode, Intent data) {
  }

  @Override
  public final void onCancelled() {
  }
}
