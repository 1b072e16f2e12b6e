/*
 * Forwards the negative button of a yes/no MessageDialogFragment as onDialogNegative with the
 * fragment's dialog id, only while the weakly held listener is still alive.
 */
package jp.syronor.backup;

import android.content.DialogInterface;

final class MessageCancelListener implements DialogInterface.OnClickListener 
{
	final MessageDialogFragment dial;
	
	MessageCancelListener(MessageDialogFragment dial) {
		this.dial = dial;
	}
	
	public final void onClick(final DialogInterface dialog, final int id)
	{
		if (this.dial.targetRef.get() != null) {
			((BackupActionListener)this.dial.targetRef.get()).onDialogNegative(this.dial.dialogId);
		}
	}
}
