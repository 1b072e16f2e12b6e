/*
 * Finishes DialogActivity whenever its alert is cancelled, including through the cancel() calls
 * made by the button listeners.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.content.DialogInterface;

final class CancelListener implements DialogInterface.OnCancelListener
{
    final DialogActivity activity;

    CancelListener(DialogActivity activity)
    {
        this.activity = activity;
    }

    @Override
    public final void onCancel(DialogInterface arg0)
    {
        // my activity finish
        activity.finish();
    }
}
