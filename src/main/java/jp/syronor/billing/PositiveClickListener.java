/*
 * Handles the yes button of a yes/no alert by passing the owner's dialogId to onPositive. It reads
 * the listener at click time and does nothing if it is null.
 */
package jp.syronor.billing;

import android.content.DialogInterface;

final class PositiveClickListener implements android.content.DialogInterface.OnClickListener {
    final AlertDialogFragment owner;

    PositiveClickListener(AlertDialogFragment alertDialogFragment) {
        this.owner = alertDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (this.owner.listener != null) {
            this.owner.listener.onPositive(this.owner.dialogId);
        }
    }
}
