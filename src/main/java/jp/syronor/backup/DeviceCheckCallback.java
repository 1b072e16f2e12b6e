/*
 * Turns the reply to the device-change confirm request into an ActionCallback result. The SaveInfo
 * is parsed from the raw result first, so it is passed even on errors. The overwrite flag is true
 * only when the result is neither "0" nor "9999" and hasChanges is set. Revision is always 1.
 */
package jp.syronor.backup;

import android.util.Log;

final class DeviceCheckCallback extends HttpCallback {
    final ActionCallback callback;

    DeviceCheckCallback(ActionCallback _callback) {
        callback = _callback;
    }

    @Override
    public final void onResponse(BackupPayload payload) {
        SaveInfo info = SaveInfo.parse(payload.result);
        if ("0".equals(payload.result)) {
            // 機種変アップロードしていない
            callback.onResult(false, 1, info);
        } else if ("9999".equals(payload.result)) {
            // エラー
            callback.onResult(false, 1, info);
        } else if (!payload.hasChanges) {
            callback.onResult(false, 1, info);
        } else {
            // 機種変アップロード済み
            callback.onResult(true, 1, info);
        }
        if (payload.result != null) {
            Log.d("SaveSync", "機種変データチェックの結果=" + payload.result);
        }
    }
}
