/*
 * Runs the browser-based purchase flow. onSuccess builds a DownloadPurchaseHandler from the saved
 * download response and the joined user keys, then fetches the item list through a
 * PermissionResultHandler. onFailure, onComplete and onCancelled all act on that handler, so
 * onSuccess must run first. handleDownloadResult saves the response, builds a fresh handler,
 * credits points and entitlements and then reports success.
 */
package jp.syronor.billing;

import android.content.Intent;
import android.util.Log;

import java.util.Arrays;
import java.util.HashSet;

import jp.syronor.billing.browser.BrowserBilling;

public final class PurchaseFlowObserver extends SyronorBillingObserver {
  private BrowserBilling purchaseHelper;

  public PurchaseFlowObserver(SyronorBillingBaseActivity activity){
    super(activity);
  }

  private void startPurchase(){
    Log.d(this.logTag, "PurchaseID=" + loadUserKeys(this.activity));
    this.purchaseHelper = new DownloadPurchaseHandler(this, this.activity, loadDownloadResponse(), loadUserKeys(this.activity));
  }

  @Override
  public final void onCancelled() {
    // The payment check restarts only while the handler is not ready.
    if(!this.purchaseHelper.ready){
      this.purchaseHelper.startPaymentCheck();
    }
  }

  @Override
  public final void onActivityResult(int result, Intent data) {
  }

  protected final void handleDownloadResult(int point, String[] items, String rawJson) {
    String message = this.activity.getString(StringIds.v);
    String point2string = this.activity.unitPrefix + point + this.activity.unitSuffix;
    if (point > 0) {
      message += point2string + " " + this.activity.getString(StringIds.a);
    }
    this.activity.showProgress(message);

    new HashSet(Arrays.asList(items));
    // Saved before startPurchase so the new handler is built with this response.
    this.saveDownloadResponse(rawJson);
    this.startPurchase();
    SyronorBilling.addPointStored(point, this.activity);
    SyronorBilling.addMonthlyPoint(point, this.activity);
    SyronorBilling.addEntitledItems(items, this.activity);
    this.activity.onPurchaseSuccess("");
  }

  @Override
  public final void onSuccess() {
    this.startPurchase();
    new PermissionResultHandler(this, this.activity).fetchItemList();
  }

  @Override
  public final void onFailure(String data) {
    this.purchaseHelper.startPayment(data);
  }

  @Override
  public final void onComplete() {
    this.purchaseHelper.startPayment("");
  }
}
