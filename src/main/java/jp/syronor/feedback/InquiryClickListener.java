/*
 * Composes a support email when the inquiry button is pressed. The body starts from the
 * "sm_mail_body" template and adds package, app id, version, device model, OS release and purchase
 * id as "Key:value" lines. The subject is the model in parentheses followed by the app label, and
 * the mail app is reached through an ACTION_SENDTO mailto intent.
 */
package jp.syronor.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;

/**
 * 問い合わせリンククリックリスナ。
 */
final class InquiryClickListener implements DialogInterface.OnClickListener {
  final Context context;
  final String appId;
  final String purchaseId;

  /**
   * コンストラクタ。
   * 
   * @param context コンテキスト
   * @param appId アプリID
   * @param purchaseId 購入ID
   */
  InquiryClickListener(final Context context, final String appId, final String purchaseId) {
    this.context = context;
    this.appId = appId;
    this.purchaseId = purchaseId;
  }

  /* (非 Javadoc)
   * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
   */
  public final void onClick(final DialogInterface dialog, final int which) {
    final StringBuffer sb = new StringBuffer();
    // Any failure while collecting details appends the exception text and the mail is still sent;
    // a missing "sm_mail_body" resource, for example, leaves a body holding only that exception's
    // text.
    try {
      sb.append(SupportHelper.getStringResource(context, "sm_mail_body")); // 本文のテンプレート

      sb.append("Package:" + context.getPackageName() + "\n");
      sb.append("AppID:" + appId + "\n");

      // The version stays empty when the package lookup fails, giving the line "Version:".
      String versionName = "";
      final PackageManager pm = context.getPackageManager();
      try {
        final PackageInfo info = pm.getPackageInfo(context.getPackageName(), PackageManager.GET_ACTIVITIES);
        versionName = info.versionName;

      } catch (final PackageManager.NameNotFoundException e) {
        e.printStackTrace();
      }

      sb.append("Version:" + versionName + "\n");
      sb.append("Device:" + Build.MODEL + "\n");
      sb.append("OS:" + Build.VERSION.RELEASE + "\n");
      sb.append("PurchaseID:" + purchaseId + "\n");
      sb.append("\n");

    } catch (final Exception e) {
      sb.append(e.toString());
    }

    final Intent intent = new Intent();
    intent.setAction(Intent.ACTION_SENDTO);
    intent.setData(Uri.parse("mailto:" + "support@vendor.example"));

    // A model X and label Y give the subject "(X)Y", and a failed label lookup leaves just "(X)".
    final String title = "(" + Build.MODEL + ")" + SupportHelper.getAppLabel(context);
    intent.putExtra(Intent.EXTRA_SUBJECT, title);
    intent.putExtra(Intent.EXTRA_TEXT, sb.toString());
    // NEW_TASK lets the mail app start even when the context is not an activity.
    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

    context.startActivity(intent);
  }
	
}
