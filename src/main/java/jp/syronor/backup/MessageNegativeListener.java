/*
 * Handles the single button of an info dialog by reporting onDialogNegative with the dialog id.
 */
package jp.syronor.backup;

import android.content.DialogInterface;

final class MessageNegativeListener implements DialogInterface.OnClickListener 
{
	final MessageDialogFragment dial;
	
	MessageNegativeListener(MessageDialogFragment dial) {
		this.dial = dial;
	}
	
	public final void onClick(final DialogInterface dialog, final int id)
	{
		// Both checks are needed: targetRef is null when no listener was given, and get() is null
		// once the listener has been collected.
		if (this.dial.targetRef != null && this.dial.targetRef.get() != null) {
			((BackupActionListener)this.dial.targetRef.get()).onDialogNegative(this.dial.dialogId);
		}
	}
}
