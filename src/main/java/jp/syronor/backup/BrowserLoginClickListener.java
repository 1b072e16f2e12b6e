/*
 * Same browser login as the alternate button. It adds the package name and a language code to the
 * login URL, stores state "BROWSER", opens the browser and finishes the backup activity. A failure
 * shows the network-error message with ID_INFO, which closes the screen when dismissed.
 */
package jp.syronor.backup;

import android.content.Intent;
import android.net.Uri;
import android.view.View;

import java.util.Locale;

final class BrowserLoginClickListener implements View.OnClickListener {

	final AccountLoginDialog loginDialog;
	
	BrowserLoginClickListener(final AccountLoginDialog loginDialog) {
		this.loginDialog = loginDialog;
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View v) {
		/* ログインフローの開始 */
		try {
			Locale locale = Locale.getDefault();
			String url = "https://www.vendor.example/account/jump.php?p_name=" + loginDialog.m().getPackageName();
			// Language selection keeps "ja" and maps everything else to "en", so a German locale
			// yields lang=en.
			if (locale.getLanguage().equals("ja")) {
				url = url + "&lang=" + locale.getLanguage();
			} else {
				url = url + "&lang=" + "en";
			}
			
			// ブラウザへの移動にあたり、現在開いているアクティビティを閉じる
			CloudBackupHelper.saveState(loginDialog.m(), "BROWSER");
			
			// By the time the browser opens, "BROWSER" is already persisted, which lets onResume
			// pick up the callback intent.
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			loginDialog.a(intent);
			
			// Finishing applies only when hosted by CloudBackupActivity.
			if (loginDialog.m() instanceof CloudBackupActivity) {
				loginDialog.m().finish();
			}
		} catch (Exception e) {
			MessageDialogFragment.showDialog(CloudBackupActivity.ID_INFO, loginDialog.a(StringIds.networkErrorMessage), loginDialog.m());
		}
	}
	
}
