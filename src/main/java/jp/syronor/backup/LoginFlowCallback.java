/*
 * Chains the checks after login: with a device-change save it opens the download screen, otherwise
 * it runs the normal upload check and lets RetryFlowCallback decide.
 */
package jp.syronor.backup;

final class LoginFlowCallback extends ActionCallback {
    final CloudBackupActivity activity;

    LoginFlowCallback(CloudBackupActivity backupActivity) {
        activity = backupActivity;
    }

    @Override
    final void onResult(boolean seconds, int revision, SaveInfo saveInfo) {
        if (seconds) {
            CloudBackupHelper.startDownload(activity, CloudBackupHelper.listener, saveInfo);
        } else {
            CloudBackupHelper.checkUpload(activity, new RetryFlowCallback(this));
        }
    }
}
