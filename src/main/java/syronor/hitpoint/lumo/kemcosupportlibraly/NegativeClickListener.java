/*
 * Handles the close button of DialogActivity's alert. cancel() also fires CancelListener, which
 * finishes the activity too, and nothing is launched.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.content.DialogInterface;

final class NegativeClickListener implements DialogInterface.OnClickListener
{
    final DialogActivity activity;

    // 「閉じる」ボタン用のリスナーを生成する
    NegativeClickListener(DialogActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1)
    {
        // ダイアログを閉じる
        arg0.cancel();

        // my activity finish
        activity.finish();
    }
}
