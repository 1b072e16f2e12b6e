/*
 * Maps the normal-check reply onto a revision number, always with overwrite false. The revision is
 * 0 for "0", and -1 for "9999", a missing change flag or any non-integer reply. Otherwise it is
 * the parsed number, so "3" gives revision 3 while "3,x" gives -1.
 */
package jp.syronor.backup;

import android.util.Log;

// 通常アップロード前のセーブデータアップロード有無の確認
final class NormalCheckCallback extends HttpCallback {
    final ActionCallback callback;

    NormalCheckCallback(ActionCallback _callback) {
        callback = _callback;
    }

    @Override
    public final void onResponse(BackupPayload payload) {
        SaveInfo info = SaveInfo.parse(payload.result);
        if ("0".equals(payload.result)) {
            // セーブデータなし
            callback.onResult(false, 0, info);
        } else if ("9999".equals(payload.result)) {
            // エラー
            callback.onResult(false, -1, info);
        } else if (!payload.hasChanges) {
            // エラー
            callback.onResult(false, -1, info);
        } else if (CloudBackupHelper.isNumeric(payload.result)) {
            // セーブデータあり
            callback.onResult(false, Integer.parseInt(payload.result), info);
        } else {
            // エラー
            callback.onResult(false, -1, info);
        }
        if (payload.result != null) {
            Log.d("SaveSync", "通常セーブデータチェックの結果=" + payload.result);
        }
    }
}
