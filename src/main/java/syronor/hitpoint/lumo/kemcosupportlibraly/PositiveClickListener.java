/*
 * Handles the launch button of DialogActivity's alert. It starts the main activity resolved in
 * DialogActivity.onCreate, if there is one, then finishes DialogActivity. Cancelling the dialog
 * first also fires CancelListener.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.content.DialogInterface;
import android.content.Intent;

final class  PositiveClickListener implements DialogInterface.OnClickListener
{
    final DialogActivity activity;

    // 「起動」ボタン用のリスナーを生成する
    PositiveClickListener(DialogActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onClick(DialogInterface arg0, int arg1)
    {
        // メインのアクティビティーを起動させる
        arg0.cancel();
        if(activity.mainActivity != null)
        {
            Intent launchIntent;
            launchIntent = new Intent(activity.getApplicationContext(), activity.mainActivity);
            // With NEW_TASK | CLEAR_TOP, if the main activity is already in its task, the
            // activities above it are removed instead of a copy being stacked on top.
            launchIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
            activity.startActivity(launchIntent);
        }

        // my activity finish
        activity.finish();
    }
}
