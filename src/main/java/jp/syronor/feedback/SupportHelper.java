/*
 * Shows a support dialog with inquiry, FAQ and cancel buttons whose texts are resolved by resource
 * name. When no purchase id is given, one is built by joining three values from shared
 * preferences. The dialog is shown on the UI thread when the context is an Activity and directly
 * otherwise, and getStringResource and getAppLabel are also used by the click listeners.
 */
package jp.syronor.feedback;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Build;

/**
 * サポートヘルパークラス。
 */
public final class SupportHelper {
	
  /**
   * サポートダイアログを表示する。
   * 
   * @param context コンテキスト
   * @param appId アプリID
   * @param purchaseId 購入ID
   */
  public static void showSupportDialog(final Context context, final String appId, final String purchaseId) {

    AlertDialog.Builder dialogBuilder = null;

    String purchaseIdLocal = purchaseId;

    // A null or empty purchase id is replaced by the account id, the UUID and "SYRONOR_UUID"
    // joined in that order, with each missing value adding nothing; if only the account id is
    // stored, the result is just that id.
    if ("".equals(purchaseIdLocal) || purchaseIdLocal == null) {
      final SharedPreferences prefs = context.getSharedPreferences("syronorPref", Context.MODE_PRIVATE);
      final SharedPreferences prefs2 = context.getSharedPreferences("PAYLIB_KEY", Context.MODE_PRIVATE);
      final SharedPreferences prefs3 = context.getSharedPreferences(context.getPackageName(), Context.MODE_PRIVATE);

      String tempId = "";

      final String accountId = prefs.getString("SYRONOR_ID", "");
      final String uuid = prefs2.getString("UUID_KEY", "");
      final String more = prefs3.getString("SYRONOR_UUID", "");

      tempId = accountId + uuid + more;

      purchaseIdLocal = tempId;
    }

    // The constructor taking a theme needs API 11, so older devices use the default builder.
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
      dialogBuilder = new AlertDialog.Builder(context, AlertDialog.THEME_TRADITIONAL);    
    } else {
      dialogBuilder = new AlertDialog.Builder(context);
    }

    dialogBuilder.setMessage(SupportHelper.getStringResource(context, "sm_dialog_body"));

    dialogBuilder.setPositiveButton(SupportHelper.getStringResource(context, "sm_button_inquiry"), new InquiryClickListener(context, appId, purchaseIdLocal));

    dialogBuilder.setNeutralButton(SupportHelper.getStringResource(context, "sm_button_faq"), new FaqClickListener(context));

    dialogBuilder.setNegativeButton(SupportHelper.getStringResource(context, "sm_button_cancel"), new NoOpClickListener());

    // From an Activity, creation is posted to runOnUiThread, so this method may be called off the
    // UI thread; any other context shows the dialog on the calling thread.
    if (context instanceof Activity) {
      ((Activity) context).runOnUiThread(new ShowDialogRunnable(dialogBuilder));
    } else {
      dialogBuilder.create().show();
    }
  }

  /**
   * 文字列リソースを取得する。
   * 
   * @param context コンテキスト
   * @param name ID名
   * @return 文字列リソース
   */
  static String getStringResource(final Context context, final String name) {
    final Resources res = context.getResources();

    // getIdentifier returns 0 when no string has that name, and getString(0) then throws
    // Resources.NotFoundException.
    final int id = res.getIdentifier(name, "string", context.getPackageName());
    return context.getString(id);
  }
  
  /**
   * アプリのラベルを取得する。
   * 
   * @param context コンテキスト
   * @return アプリのラベル
   */
  static String getAppLabel(final Context context) {
    final PackageManager pm = context.getPackageManager();
    String label = "";
    try {
      // If the lookup fails, the trace is printed and the label stays empty.
      label = pm.getApplicationLabel(pm.getApplicationInfo(context.getPackageName(), 0)).toString();
    } catch (final PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return label;
  }
}
