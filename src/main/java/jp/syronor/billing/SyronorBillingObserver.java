/*
 * Base for the billing observers: it keeps the activity and persists one download-response string
 * under "DL_RESPONSE" in the "SyronorBilling" preferences. An absent value loads as "".
 */
package jp.syronor.billing;

import android.content.Context;
import android.content.SharedPreferences;

public abstract class SyronorBillingObserver implements BillingCallback {
  protected static String logTag = "SyronorBillingObserver";
  protected SyronorBillingBaseActivity activity;

  public SyronorBillingObserver(SyronorBillingBaseActivity activity){
    this.activity = activity;
  }

  /**
   * Concatenates ids from three preference files, each "" when missing. For example, "A", "" and
   * "C" give "AC"; if none are stored, the result is "".
   */
  protected static String loadUserKeys(Context context){
    SharedPreferences pref1 = context.getSharedPreferences("syronorPref", 0);
    SharedPreferences pref2 = context.getSharedPreferences("PAYLIB_KEY", 0);
    SharedPreferences pref3 = context.getSharedPreferences(context.getPackageName(), 0);

    String uuid = "";
    uuid += pref1.getString("SYRONOR_ID", "");
    uuid += pref2.getString("UUID_KEY", "");
    uuid += pref3.getString("SYRONOR_UUID", "");

    return uuid;
  }

  /**
   * Empty by default; subclasses override it to react to cancellation.
   */
  @Override
  public void onCancelled(){
  }

  protected final void saveDownloadResponse(String paramString) {
    SharedPreferences.Editor editor = this.activity.getSharedPreferences("SyronorBilling", 0).edit();
    editor.putString("DL_RESPONSE", paramString);
    // commit writes before returning, so a later loadDownloadResponse reads this value.
    editor.commit();
  }

  protected final String loadDownloadResponse() {
    return this.activity.getSharedPreferences("SyronorBilling", 0).getString("DL_RESPONSE", "");
  }
}
