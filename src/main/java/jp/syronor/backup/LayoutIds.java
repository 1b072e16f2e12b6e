/*
 * Gathers the library's layout resources into constants so the dialogs and the activity refer to
 * them from one place.
 */
package jp.syronor.backup;

/**
 * Backupライブラリ内で利用するResource Id。
 */
public final class LayoutIds {
	public static final int layoutChoiceDialog = R.layout.dialog_choice;
	public static final int layoutLoginDialog = R.layout.dialog_login;
	public static final int layoutMessageDialog = R.layout.dialog_message;
	public static final int layoutBackup = R.layout.backup;
}
