/*
 * Shows the save-to-device confirmation with the ACTION_SAVE_DEVICE id, but only when m() of the
 * dialog is a CloudBackupActivity. The same object is cast to BackupActionListener to receive the
 * choice, so it must implement that interface or the cast throws.
 */
package jp.syronor.backup;

import android.view.View;

// タップで端末への保存の確認ダイアログを表示
final class ShowDialogClickListener implements View.OnClickListener {
    final BackupChoiceDialog fragment;

    ShowDialogClickListener(BackupChoiceDialog choiceDialog) {
        fragment = choiceDialog;
    }

    @Override
    public final void onClick(View view) {
        if (fragment.m() instanceof CloudBackupActivity) {
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(
                    CloudBackupActivity.ACTION_SAVE_DEVICE,
                    fragment.a(StringIds.saveToDeviceTitle),
                    fragment.a(StringIds.saveToDeviceMessage),
                    true,
                    (BackupActionListener) fragment.m()
            );
            MessageDialogFragment.showFragment(dialog, fragment.m());
        }
    }
}
