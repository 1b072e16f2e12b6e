/*
 * Opens the FAQ page when the support dialog's neutral button is pressed. The address comes from
 * the host package's "sm_faq_url" string resource, looked up by name through SupportHelper.
 */
package jp.syronor.feedback;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

/**
 * FAQリンククリックリスナ。
 */
final class FaqClickListener implements DialogInterface.OnClickListener {
  final Context context;

  /**
   * コンストラクタ。
   * 
   * @param context コンテキスト
   */
  FaqClickListener(final Context context) {
    this.context = context;
  }

  /* (非 Javadoc)
   * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
   */
  public final void onClick(final DialogInterface dialog, final int which) {
    // FAQリンク
    final Intent faqIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(SupportHelper.getStringResource(context, "sm_faq_url")));
    // NO_HISTORY keeps the opened activity out of the back stack once the user leaves it.
    faqIntent.setFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
    context.startActivity(faqIntent);
  }

}
