/*
 * Receives answers from message dialogs, and the dialog id tells the receiver which action a
 * positive or negative answer belongs to.
 */
package jp.syronor.backup;

public interface BackupActionListener {
	void onDialogPositive(int id);
	void onDialogNegative(int id);
}
