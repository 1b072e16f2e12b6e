/*
 * Second step of checkDownload: receives the device-change check result and, when such a save
 * exists, requests it. The same fields as the helper's parameter map plus load_type=download are
 * URL-encoded by hand into a query string and posted with no body to the download endpoint.
 * DownloadResultCallback gets this object, for its activity, and the SaveInfo from the check,
 * whose saveVersion is what the listener receives.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

// ダウンロード要求の前のセーブデータのアップロード有無の確認
final class DownloadPrepareCallback extends ActionCallback {
    final Activity activity;

    DownloadPrepareCallback(Activity _activity) {
        activity = _activity;
    }

    @Override
    final void onResult(boolean hasDeviceChange, int revision, SaveInfo saveInfo) {
        // DeviceCheckCallback passes false for the "0" and "9999" replies too, so all of those end
        // in the communication error message.
        if (hasDeviceChange) {
            String s = "?";
            try {
                PackageInfo packageInfo = activity.getPackageManager()
                        .getPackageInfo(activity.getPackageName(), 0);

                s += "p_name=" + URLEncoder.encode(activity.getPackageName(), "UTF-8");
                s += "&app_ver=" + URLEncoder.encode(packageInfo.versionName, "UTF-8");
                s += "&os_ver=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
                s += "&kemcoid=" + URLEncoder.encode(CloudBackupHelper.getAccountId(activity), "UTF-8");
                s += "&load_type=" + URLEncoder.encode("download", "UTF-8");
                s += "&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8");
                s += "&savedata_ver=" + URLEncoder.encode(CloudBackupHelper.getSaveVersion(activity), "UTF-8");
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                unsupportedEncodingException.printStackTrace();
            } catch (PackageManager.NameNotFoundException packageManagerNameNotFoundException) {
                packageManagerNameNotFoundException.printStackTrace();
            }
            HttpHelper.postAsync("https://www.publisher.example/cloud_backup/save_download.php" + s, null, new DownloadResultCallback(this, saveInfo), activity);
        } else {
            CloudBackupHelper.showMessage(activity.getString(StringIds.communicationError), activity);
        }
    }
}
