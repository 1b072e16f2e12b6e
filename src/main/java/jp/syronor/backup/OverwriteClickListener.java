package jp.syronor.backup;

import android.view.View;

// タップでアップロードの確認ダイアログを表示
final class OverwriteClickListener implements View.OnClickListener {
    /**
     * True selects the confirm action for overwriting a device-change save; false selects the
     * normal one.
     */
    final boolean overwrite;
    final BackupChoiceDialog fragment;

    OverwriteClickListener(BackupChoiceDialog backupChoiceDialog, boolean b) {
        fragment = backupChoiceDialog;
        overwrite = b;
    }

    /**
     * Shows the upload confirmation. The host activity must implement BackupActionListener because
     * the cast is unchecked, and it receives the chosen action id.
     */
    @Override
    public final void onClick(View view) {
        int s;
        // The action id tells the listener which upload to run once the user confirms.
        if (overwrite) {
            s = CloudBackupActivity.ACTION_CHANGE_DONE;
        } else {
            s = CloudBackupActivity.ACTION_NORMAL_DONE;
        }

        MessageDialogFragment dialog = MessageDialogFragment.newInstance(s,
                fragment.a(StringIds.uploadConfirmTitle),
                fragment.a(StringIds.uploadConfirmMessage),
                true,
                (BackupActionListener) fragment.m(),
                fragment.a(StringIds.uploadConfirmPositive),
                fragment.a(StringIds.uploadConfirmNegative),
                true);
        MessageDialogFragment.showFragment(dialog, fragment.m());
    }
}
