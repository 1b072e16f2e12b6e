/*
 * Final step of the login flow, fed by NormalCheckCallback's revision: a positive revision,
 * meaning a normal save already exists on the server, shows a dialog with the ACTION_CLOSE id, and
 * a revision of 0 or -1 closes the screen directly.
 */
package jp.syronor.backup;

final class RetryFlowCallback extends ActionCallback {
    final LoginFlowCallback parent;

    RetryFlowCallback(LoginFlowCallback _this) {
        parent = _this;
    }

    @Override
    final void onResult(boolean firstUpload, int revision, SaveInfo saveInfo) {
        // The isFinishing check keeps the dialog from being shown on an activity that is already
        // finishing; in that case the screen is closed instead.
        if(revision > 0 && !parent.activity.isFinishing()) {
            // ダイアログ表示
            MessageDialogFragment dialog = MessageDialogFragment.newInstance(CloudBackupActivity.ACTION_CLOSE,
                    parent.activity.getString(StringIds.existingSaveTitle),
                    parent.activity.getString(StringIds.existingSaveMessage),
                    true,
                    parent.activity,
                    parent.activity.getString(StringIds.existingSavePositive),
                    parent.activity.getString(StringIds.existingSaveNegative),
                    false);
            MessageDialogFragment.showFragment(dialog, parent.activity);
        } else {
            parent.activity.closeScreen();
        }
    }
}
