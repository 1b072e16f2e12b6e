/*
 * Handles the reply to the device-change download request. Nothing happens unless the payload
 * reports both hasChanges and isDeviceChange. Then "9999" shows the communication error and "0"
 * shows the no-save message. Any other result closes the backup screen and hands the downloaded
 * bytes and the earlier SaveInfo's version to the shared listener.
 */
package jp.syronor.backup;

import android.util.Log;

/**
 * セーブデータダウンロードのコールバック
 */
final class DownloadResultCallback extends HttpCallback {
    final DownloadPrepareCallback parent;
    final SaveInfo info;

    DownloadResultCallback(DownloadPrepareCallback _this, SaveInfo _info) {
        parent = _this;
        info = _info;
    }

    @Override
    public final void onResponse(BackupPayload payload) {
        Log.d("SaveSync", "Result = " + payload.result.toString());

        // セーブデータ取得
        if (payload.hasChanges && payload.isDeviceChange) {
            if ("9999".equals(payload.result)) {
                // エラー
                CloudBackupHelper.showMessage(parent.activity.getString(StringIds.communicationError), parent.activity);
            } else if ("0".equals(payload.result)) {
                // 機種変アップロードされていない
                CloudBackupHelper.showMessage(parent.activity.getString(StringIds.noDeviceChangeSaveMessage), parent.activity);
            } else {
                // ゲーム側にファイルの書き込み完了をお待ちします
                Log.d("SaveSync", "機種変ダウンロードをしました、ファイルの書き込み完了をお待ちします。");
                if (parent.activity instanceof CloudBackupActivity) {
                    CloudBackupActivity backupActivity = (CloudBackupActivity) parent.activity;
                    backupActivity.closeScreen();
                }
                // listener is called without a null check, so a start method must have set it
                // first.
                CloudBackupHelper.listener.onSaveData(payload.saveData, info.saveVersion);
            }
        }
    }
}
