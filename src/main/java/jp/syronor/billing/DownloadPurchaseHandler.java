/*
 * Adapts browser billing to PurchaseFlowObserver. A parsed result goes to handleDownloadResult
 * before the base class handles it. A failure message is shown through the activity. A finished
 * check shows the "NOTPAY" error, again before the base class runs.
 */
package jp.syronor.billing;

import android.app.Activity;

import jp.syronor.billing.browser.BrowserBilling;

final class DownloadPurchaseHandler extends BrowserBilling {
  final PurchaseFlowObserver outer;

  DownloadPurchaseHandler(PurchaseFlowObserver purchaseFlowObserver, Activity activity, String paytype, String param) {
    super(activity, paytype, param);
    this.outer = purchaseFlowObserver;
  }

  @Override
  public final void onResultParsed(int point, String[] isRestores, String updateTime, String[] items) {
    this.outer.handleDownloadResult(point, isRestores, updateTime);
    super.onResultParsed(point, isRestores, updateTime, items);
  }

  @Override
  public final void onFailure(String errorMessage) {
    this.outer.activity.showError(errorMessage);
    super.onFailure(errorMessage);
  }

  @Override
  public final void onCheckFinished() {
    this.outer.activity.showError("NOTPAY");
    super.onCheckFinished();
  }
}
