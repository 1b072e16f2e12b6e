/*
 * Holds the AppCompat alert-dialog theme that CloudBackupActivity applies before its window is
 * created.
 */
package jp.syronor.backup;

/**
 * Backupライブラリ内で利用するテーマId。
 */
public final class ThemeIds {
	public static final int themeBackup = R.style.Theme_AppCompat_Dialog_Alert;
}
