/*
 * Handles the reply to commitDownload: the result is only logged when present, and the
 * download-complete alert opens on the given activity regardless of the reply's content.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.util.Log;

// ダウンロード完了通知の結果を受け取り、完了のアラートを表示します
final class CommitResultCallback extends HttpCallback {
    final Activity activity;

    CommitResultCallback(Activity _activity) {
        activity = _activity;
    }

    @Override
    public final void onResponse(BackupPayload payload) {
        // 結果の取得
        if (payload.result != null) {
            Log.d("SaveSync", "セーブデータダウンロード書き込みOK=" + payload.result);
        }
        CloudBackupHelper.showAlert(activity,
                activity.getString(StringIds.downloadCompleteTitle), activity.getString(StringIds.downloadCompleteMessage));
    }
}
