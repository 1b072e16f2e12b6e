/*
 * Drives Google Play purchases for the activity. onSuccess reads the "android.publickey"
 * meta-data, creates a BillingHelper, starts its setup with a SetupListener and then builds the
 * purchase helper. onFailure, onComplete and onActivityResult forward to that helper, so onSuccess
 * must have run before them. handleDownloadResult shows progress, stores the update time, rebuilds
 * the helper and credits points and entitlements.
 */
package jp.syronor.billing;

import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Arrays;
import java.util.HashSet;

import jp.syronor.billing.gplay.util.BillingHelper;

public final class GooglePlayBillingObserver extends SyronorBillingObserver {
  private jp.syronor.billing.gplay.InAppBilling gplayHelper;
  BillingHelper billingHelper;

  public GooglePlayBillingObserver(SyronorBillingBaseActivity activity){
    super(activity);
  }

  private void initHelper() {
    // SDK versions above 7 get a GPlayPurchaseHelper and older ones a GPlayRestoreHelper; both
    // start from the saved download response.
    if (Build.VERSION.SDK_INT > 7){
      this.gplayHelper = new GPlayPurchaseHelper(this, this.activity, loadDownloadResponse());
    } else {
      this.gplayHelper = new GPlayRestoreHelper(this, this.activity, loadDownloadResponse());
    }
  }

  @Override
  public final void onActivityResult(int result, Intent data) {
    switch (result) {
      default:
        break;
      case 0:
        // Only result 0 with data is handled. A "RESPONS" extra equal to "RESULT" starts the
        // payment check, and any other value goes to resetAndFail. The extra must be present,
        // since equals is called on it.
        if (data != null) {
          String result2 = data.getStringExtra("RESPONS");
          if (result2.equals("RESULT")) {
            gplayHelper.startPaymentCheck();
          } else {
            gplayHelper.resetAndFail(result2);
          }
        }
        break;
    }
  }

  protected final void handleDownloadResult(int point, String[] items, String updateTime) {
    String string = this.activity.getString(StringIds.v);
    // For example, with unitPrefix "" and unitSuffix "pt", 100 points reads "100pt". It is
    // appended only when point is above 0.
    String point2string = this.activity.unitPrefix + point + this.activity.unitSuffix;
    if (point > 0)
      string = string + point2string + " " + this.activity.getString(StringIds.a);
    this.activity.showProgress(string);
    new HashSet(Arrays.asList(items));
    // Saved before initHelper so the new helper is built from this update time via
    // loadDownloadResponse.
    this.saveDownloadResponse(updateTime);
    this.initHelper();
    SyronorBilling.addMonthlyPoint(point, this.activity);
    SyronorBilling.addPointStored(point, this.activity);
    SyronorBilling.addEntitledItems(items, this.activity);
  }

  @Override
  public final void onSuccess() {
    ApplicationInfo appInfo = null;
    try {
      appInfo = this.activity.getPackageManager().getApplicationInfo(this.activity.getPackageName(), PackageManager.GET_META_DATA);
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    String publicKey = appInfo.metaData.getString("android.publickey");
    this.billingHelper = new BillingHelper(this.activity.getApplicationContext(), publicKey);
    this.billingHelper.startSetup(new SetupListener(this));
    initHelper();
  }

  @Override
  public final void onFailure(String data) {
    gplayHelper.startPayment(data);
  }

  @Override
  public final void onComplete() {
    gplayHelper.startPayment("");
  }
}
