/*
 * Negative-button handler for GcmChecker's opt-in dialog. It records the choice as declined and
 * asks the server to delete the registration ID.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.content.DialogInterface;

final class DeclineClickListener implements DialogInterface.OnClickListener
{
    final GcmChecker owner;

    // 否定ボタン用のリスナーを生成する
    DeclineClickListener(GcmChecker parent)
    {
        owner = parent;
    }

    @Override
    public final void onClick(DialogInterface d, int which)
    {
        owner.firstCheck = false;
        owner.gcmOk = false;
        owner.unregisterFromServer();
    }
}
