/*
 * Handles the no button of a yes/no alert by passing the owner's dialogId to onNegative. It reads
 * the listener at click time and does nothing if it is null.
 */
package jp.syronor.billing;

import android.content.DialogInterface;

final class NegativeClickListener implements android.content.DialogInterface.OnClickListener {
    final AlertDialogFragment owner;

    NegativeClickListener(AlertDialogFragment alertDialogFragment) {
        this.owner = alertDialogFragment;
    }

    @Override
    public final void onClick(DialogInterface dialogInterface, int which) {
        if (this.owner.listener != null) {
            this.owner.listener.onNegative(this.owner.dialogId);
        }
    }
}
