/*
 * Handles the login dialog's skip button. A ticked checkbox stores the skip preference through
 * CloudBackupHelper.enableSkipLogin, then loginDialog.a() runs, and a CloudBackupActivity host
 * closes the whole screen.
 */
package jp.syronor.backup;

import android.view.View;
import android.widget.CheckBox;

final class SkipCheckClickListener implements View.OnClickListener {
	
	final AccountLoginDialog loginDialog;
	final CheckBox skipCheckBox;
	
	SkipCheckClickListener(final AccountLoginDialog loginDialog, final CheckBox skipCheckBox) {
		this.loginDialog = loginDialog;
		this.skipCheckBox = skipCheckBox;
	}

	/* (非 Javadoc)
	 * @see android.view.View.OnClickListener#onClick(android.view.View)
	 */
	@Override
	public final void onClick(View view) {
	    // Without the tick nothing is stored before the screen closes.
	    if (skipCheckBox.isChecked()) {
	        CloudBackupHelper.enableSkipLogin(loginDialog.m());
	    }

	    loginDialog.a();

		if (loginDialog.m() instanceof CloudBackupActivity) {
			((CloudBackupActivity)loginDialog.m()).closeScreen();
		}
	}

}
