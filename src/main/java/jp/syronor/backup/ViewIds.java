/*
 * Maps the backup screens' view ids for findViewById in one place; each field names the R.id entry
 * of the same meaning in snake case, such as loginButton for login_button.
 */
package jp.syronor.backup;

/**
 * Backupライブラリ内で利用するView Id。
 */
public final class ViewIds {
	public static final int toolbar = R.id.toolbar;
	public static final int loginButton = R.id.login_button;
	public static final int loginAltButton = R.id.login_alt_button;
	public static final int skipCheck = R.id.skip_check;
	public static final int skipButton = R.id.skip_button;
	public static final int choiceDownloadButton = R.id.choice_download_button;
	public static final int choiceOverwriteButton = R.id.choice_overwrite_button;
	public static final int choiceInfoButton = R.id.choice_info_button;
	public static final int choiceAccountPageButton = R.id.choice_account_page_button;
	public static final int dialogRoot = R.id.dialog_root;
	public static final int titleText = R.id.title_text;
}
