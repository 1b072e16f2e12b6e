/*
 * Collects the string resource ids of the backup screens and dialogs in one class, so other code
 * refers to them through these fields rather than through R directly. Each field reads
 * R.string.backup_ plus the snake-case form of its name, so adding a string needs both a backup_
 * resource and a matching field here.
 */
package jp.syronor.backup;

/**
 * Backupライブラリ内で利用する文字列Id。
 */
public final class StringIds {
	/**
	 * The values are resource ids, not text; getString or setText turns them into the displayed
	 * words.
	 */
	public static final int closeText = R.string.backup_close_text;
	public static final int progressMessage = R.string.backup_progress_message;
	public static final int networkErrorMessage = R.string.backup_network_error_message;
	public static final int downloadTitleSuffix = R.string.backup_download_title_suffix;
	public static final int downloadMessage = R.string.backup_download_message;
	public static final int downloadPositiveText = R.string.backup_download_positive_text;
	public static final int loggedInTitle = R.string.backup_logged_in_title;
	public static final int loggedInMessage = R.string.backup_logged_in_message;
	public static final int loggedOutTitle = R.string.backup_logged_out_title;
	public static final int loggedOutMessage = R.string.backup_logged_out_message;
	public static final int choiceDownloadText = R.string.backup_choice_download_text;
	public static final int choiceOverwriteText = R.string.backup_choice_overwrite_text;
	public static final int choiceOverwriteChangeText = R.string.backup_choice_overwrite_change_text;
	public static final int uploadConfirmTitle = R.string.backup_upload_confirm_title;
	public static final int uploadConfirmMessage = R.string.backup_upload_confirm_message;
	public static final int uploadConfirmPositive = R.string.backup_upload_confirm_positive;
	public static final int uploadConfirmNegative = R.string.backup_upload_confirm_negative;
	public static final int saveToDeviceTitle = R.string.backup_save_to_device_title;
	public static final int saveToDeviceMessage = R.string.backup_save_to_device_message;
	public static final int browserOpenError = R.string.backup_browser_open_error;
	public static final int existingSaveTitle = R.string.backup_existing_save_title;
	public static final int existingSaveMessage = R.string.backup_existing_save_message;
	public static final int existingSavePositive = R.string.backup_existing_save_positive;
	public static final int existingSaveNegative = R.string.backup_existing_save_negative;
	public static final int communicationError = R.string.backup_communication_error;
	public static final int noDeviceChangeSaveMessage = R.string.backup_no_device_change_save_message;
	public static final int downloadCompleteTitle = R.string.backup_download_complete_title;
	public static final int downloadCompleteMessage = R.string.backup_download_complete_message;
	public static final int notLoggedInMessage = R.string.backup_not_logged_in_message;
	public static final int guideTitle = R.string.backup_guide_title;
	public static final int guideMessage = R.string.backup_guide_message;
	public static final int defaultPositiveText = R.string.backup_default_positive_text;
	public static final int defaultNegativeText = R.string.backup_default_negative_text;
	public static final int newerSaveMessage = R.string.backup_newer_save_message;
}
