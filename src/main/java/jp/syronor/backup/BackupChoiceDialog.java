/*
 * Offers the restore choices after login. showChoiceDialog asks CloudBackupHelper.checkSaveData
 * for the stored save state and hands it a ShowFragmentCallback bound to the activity. e() reads
 * "HAS_DEVICE_CHANGE_SAVE" from the arguments, and that flag decides both whether the download
 * button appears and which overwrite label is used. Cancelling closes the whole backup screen, as
 * in the login dialog.
 */
package jp.syronor.backup;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

/**
 * 復帰時の選択ダイアログ。
 */
public final class BackupChoiceDialog extends android.support.v4.app.h {

	SaveInfo callback;
	
	public static void showChoiceDialog(CloudBackupActivity activity) {
		CloudBackupHelper.checkSaveData(activity, new ShowFragmentCallback(activity));
	}
	
	@Override
	public final Dialog e() {
    	// With the flag true, download stays visible and overwrite uses the device-change wording;
    	// with it false, download is hidden and overwrite uses the plain wording.
    	final boolean deviceChangeSave = k().getBoolean("HAS_DEVICE_CHANGE_SAVE");
		final AlertDialog.Builder builder = new AlertDialog.Builder(m());
		
		LayoutInflater inflater = LayoutInflater.from(m());
		View view = inflater.inflate(LayoutIds.layoutChoiceDialog, null);
		builder.setView(view);
		builder.setPositiveButton(StringIds.closeText, new DialogClickListener(this));

		
		final String titleDownload = a(StringIds.choiceDownloadText);
		
		final Button btnDl = (Button)view.findViewById(ViewIds.choiceDownloadButton);
		btnDl.setText(titleDownload);
		btnDl.setOnClickListener(new DownloadClickListener(this));

		if (!deviceChangeSave) {
			btnDl.setVisibility(View.GONE);
		}

		String titleOverwrite;
		if (deviceChangeSave) {
			titleOverwrite = a(StringIds.choiceOverwriteChangeText);
		} else {
			titleOverwrite = a(StringIds.choiceOverwriteText);
		}
		
		final Button btnOver = (Button)view.findViewById(ViewIds.choiceOverwriteButton);
		btnOver.setText(titleOverwrite);
		// The same flag is passed on to the overwrite listener, so the button and its handler
		// always agree on the variant.
		btnOver.setOnClickListener(new OverwriteClickListener(this, deviceChangeSave));
		
		Button btnInfo = (Button)view.findViewById(ViewIds.choiceInfoButton);
		// The info and account-page buttons are optional in the layout and are wired only when
		// found, while download and overwrite are assumed present.
		if (btnInfo != null) {
			btnInfo.setOnClickListener(new ShowDialogClickListener(this));
		}

		Button btnLogin = (Button)view.findViewById(ViewIds.choiceAccountPageButton);
		if (btnLogin != null) {
			btnLogin.setOnClickListener(new OpenAccountPageListener(this));
		}
		
        return builder.create();
	}
	
	@Override
	public final void onCancel(final DialogInterface di) {
		// The host must be CloudBackupActivity, otherwise the cast throws before super.onCancel
		// runs.
		CloudBackupActivity activity = (CloudBackupActivity)m();
		activity.closeScreen();
		
		super.onCancel(di);
	}
}
