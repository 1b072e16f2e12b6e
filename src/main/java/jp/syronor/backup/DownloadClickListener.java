/*
 * Button handler that first calls a() on the dialog, then opens the download screen with the
 * shared listener and the SaveInfo held in the dialog's callback field.
 */
package jp.syronor.backup;

import android.view.View;

// タップでダイアログを閉じてダウンロードを開始
final class DownloadClickListener implements View.OnClickListener {
    final BackupChoiceDialog fragment;

    DownloadClickListener(BackupChoiceDialog backupChoiceDialog) {
        fragment = backupChoiceDialog;
    }

    @Override
    public final void onClick(View view) {
        fragment.a();
        CloudBackupHelper.startDownload(fragment.m(), CloudBackupHelper.listener, fragment.callback);
    }
}
