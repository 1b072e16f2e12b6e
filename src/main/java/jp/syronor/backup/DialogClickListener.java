/*
 * Dialog button handler: when m() of the dialog is a CloudBackupActivity its screen is closed,
 * otherwise a() is called on the dialog itself.
 */
package jp.syronor.backup;

import android.content.DialogInterface;

// ダイアログのボタンタップで画面を閉じる
final class DialogClickListener implements DialogInterface.OnClickListener {
    final BackupChoiceDialog fragment;

    DialogClickListener(BackupChoiceDialog backupChoiceDialog) {
        fragment = backupChoiceDialog;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        if (fragment.m() instanceof CloudBackupActivity) {
            ((CloudBackupActivity) fragment.m()).closeScreen();
        } else {
            fragment.a();
        }
    }
}
