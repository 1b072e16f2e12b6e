package jp.syronor.feedback;

import android.content.DialogInterface;

/**
 * なにもしないリスナ。
 */
final class NoOpClickListener implements DialogInterface.OnClickListener {

  /* (非 Javadoc)
   * @see android.content.DialogInterface.OnClickListener#onClick(android.content.DialogInterface, int)
   */
  public final void onClick(final DialogInterface dialog, final int which) {
    // なにもしない。
  }

}
