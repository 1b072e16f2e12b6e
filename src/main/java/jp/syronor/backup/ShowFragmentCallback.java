/*
 * Opens the backup choice dialog once the device-change check returns. The flag goes into the
 * HAS_DEVICE_CHANGE_SAVE argument, and the SaveInfo stored in the callback field is what
 * DownloadClickListener later passes to startDownload.
 */
package jp.syronor.backup;

import android.os.Bundle;

final class ShowFragmentCallback extends ActionCallback {
    final CloudBackupActivity activity;

    ShowFragmentCallback(CloudBackupActivity backupActivity) {
        activity = backupActivity;
    }

    @Override
    final void onResult(boolean hasDeviceChange, int revision, SaveInfo saveInfo) {
        BackupChoiceDialog backupChoiceDialog = new BackupChoiceDialog();
        Bundle bundle = new Bundle();
        bundle.putBoolean("HAS_DEVICE_CHANGE_SAVE", hasDeviceChange);
        backupChoiceDialog.e(bundle);
        backupChoiceDialog.a(true);
        backupChoiceDialog.callback = saveInfo;
        android.support.v4.app.z transactionForFragment = activity.d().a();
        transactionForFragment.a(backupChoiceDialog, null);
        transactionForFragment.b();
    }
}
