/*
 * Positive-button handler for GcmChecker's opt-in dialog. It records the user's choice as accepted
 * and starts the server registration.
 */
package syronor.hitpoint.lumo.kemcosupportlibraly;

import android.content.DialogInterface;

final class AcceptClickListener implements DialogInterface.OnClickListener
{
    final GcmChecker owner;
    // 肯定ボタン用のリスナーを生成する
    AcceptClickListener(GcmChecker parent)
    {
        owner = parent;
    }

    @Override
    public final void onClick(DialogInterface d, int which)
    {
        owner.firstCheck = false;
        owner.gcmOk = true;
        owner.registerWithServer();
    }
}
