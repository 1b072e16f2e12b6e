/*
 * Checks the reply to an upload and runs the follow-up for its save type. The reply must equal the
 * local MD5 ignoring case, so an uppercase hex digest matches the lowercase local one. A change or
 * change_rewrite upload resets the session, closes the screen and calls onRestore. A normal upload
 * only closes the screen, and any other type does nothing after the checks pass.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.util.Log;

/**
 * セーブデータアップロードのコールバック
 */
final class UploadResultCallback extends HttpCallback {
    final Activity activity;
    final String save_type;
    final String md5;

    UploadResultCallback(String _md5, Activity _activity, String _save_type) {
        md5 = _md5;
        activity = _activity;
        save_type = _save_type;
    }

    @Override
    public final void onResponse(BackupPayload payload) {
        if (payload.result != null) {
            Log.d("SaveSync", "UploadResult = " + payload.result.toString());
        }

        if (md5 != null) {
            Log.d("SaveSync", "MD5 = " + md5);
        }

        // A null MD5 or a payload without hasChanges goes straight to the communication error in
        // the else branch.
        if(md5 != null && payload.hasChanges){
            if ("9999".equals(payload.result)) {
                // エラー
                CloudBackupHelper.showMessage(activity.getString(StringIds.communicationError), activity);
            } else if (!md5.equalsIgnoreCase(payload.result)) {
                // MD5ハッシュのチェックに失敗
                CloudBackupHelper.showMessage(activity.getString(StringIds.communicationError), activity);
            } else if ("change".equals(save_type) || "change_rewrite".equals(save_type)) {
                // resetSession clears the account id, so after a device-change upload the user
                // counts as logged out.
                Log.d("SaveSync", "機種変更アップロードは無事に成功しました！");
                // セッションをリセット
                CloudBackupHelper.resetSession(activity);
                // 画面を閉じる
                if (activity instanceof CloudBackupActivity) {
                    CloudBackupActivity backupActivity = (CloudBackupActivity) activity;
                    backupActivity.closeScreen();
                }
                // アップロード成功
                if (CloudBackupHelper.listener != null) {
                    // onRestore runs only when a listener was set; unlike DownloadResultCallback,
                    // a missing listener is skipped here.
                    CloudBackupHelper.listener.onRestore();
                }
            } else if ("normal".equals(save_type)) {
                // 画面を閉じる
                Log.d("SaveSync", "通常アップロードは無事に成功しました！");
                if (activity instanceof CloudBackupActivity) {
                    CloudBackupActivity backupActivity = (CloudBackupActivity) activity;
                    backupActivity.closeScreen();
                }
            }
        } else {
            CloudBackupHelper.showMessage(activity.getString(StringIds.communicationError), activity);
        }
    }
}
