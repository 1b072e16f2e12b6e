/*
 * Starts each cloud-backup screen and sends the save-data requests behind it. Every start method
 * stores the caller's BackupListener in the shared static listener, writes the START state to
 * shared preferences and launches CloudBackupActivity with a MODE extra. The callbacks later read
 * that listener. Account id, login time, save version, skip flag and state all live in one shared
 * preferences file, written with synchronous commits. Confirm, download and commit requests go
 * through HttpHelper with a parameter map built from package, OS, device, account and save
 * version. Upload posts the data together with its MD5 hex digest so that the reply can be checked
 * against it.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;
import android.support.v4.app.FragmentActivity;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;

// 処理の入り口となるクラス
public final class CloudBackupHelper {
    protected static boolean loggedIn = false;

    // ログイン・ダウンロード処理のコールバックリスナ
    protected static BackupListener listener = null;

    /**
     * Returns the lowercase hex MD5 of data, two characters per byte, so a 16-byte digest gives 32
     * characters; if MD5 is unavailable the exception is printed and an empty string is returned.
     */
    private static String md5Hex(byte[] data)
    {
        String result = "";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("MD5"); // 指定アルゴリズムのダイジェストを生成
            byte[] bytes = messageDigest.digest(data);                      // 計算実行
            // Byte列を16進数に変換する
            StringBuilder builder = new StringBuilder(bytes.length * 2);
            for (int i = 0; i < bytes.length; i++) {
                // Masking with 0xF0 before the unsigned shift keeps the index in 0..15 even for
                // negative bytes; for byte 0xA7 the high nibble is 10, giving 'a', and the low
                // nibble 7 gives '7', so "a7".
                builder.append(HEX_DIGITS[ (bytes[i]&0xF0) >>> 4 ]);        // 上位4bit
                builder.append(HEX_DIGITS[ bytes[i]&0x0F ]);                // 下位4bit
            }
            result = builder.toString();        // 16進数表記の文字列を返す
        } catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return result;
    }

    // 16進変換用の配列
    protected static final char[] HEX_DIGITS = "0123456789abcdef".toCharArray();

    /**
     * ダウンロード要求の前のセーブデータのアップロード有無の確認
     */
    protected static final void checkDownload(Activity activity) {
        // Starts the download chain: checkSaveData asks the server whether a device-change save
        // exists, and DownloadPrepareCallback then either requests that save or shows a
        // communication error.
        checkSaveData(activity, new DownloadPrepareCallback(activity));
    }

    /**
     * クラウドバックアップのアラートを表示します
     */
    public static final void showAlert(Activity activity, String title, String url) {
        // The url argument travels as the alert body extra; the state is set to START before the
        // activity starts, as in every start method.
        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "ALERT");
        intent.putExtra("ALERT_TITLE", title);
        intent.putExtra("ALERT_BODY", url);
        saveState(activity, "START");
        activity.startActivity(intent);
    }

    /**
     * 機種変更用のセーブデータがアップロードされているかをチェックします
     */
    protected static void checkSaveData(Activity activity, ActionCallback callback) {
        // The base parameters plus load_type=confirm go to the download endpoint;
        // DeviceCheckCallback turns the reply into an overwrite flag and a SaveInfo for the given
        // callback.
        HashMap params = buildRequestParams(activity);
        params.put("load_type", "confirm");
        HttpHelper.getAsync(activity, new DeviceCheckCallback(callback), "https://www.publisher.example/cloud_backup/save_download.php", params);
    }

    /**
     * ログイン画面を開きます
     */
    public static final void startLogin(Activity activity, BackupListener backupListener) {
        CloudBackupHelper.listener = backupListener;
        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "LOGIN");
        CloudBackupHelper.saveState(activity, "START");
        activity.startActivity(intent);
    }

    /**
     * セーブデータのバージョンを保存し、未ログインならログイン画面を開きます
     */
    public static final void startLoginWithSaveVersion(Activity activity, BackupListener backupListener, String saveVersion) {
        CloudBackupHelper.listener = backupListener;
        // The version is stored before the login check, so later requests that read it through
        // getSaveVersion carry it even when no login screen opens.
        SharedPreferences.Editor editor = activity.getSharedPreferences("SyronorCloudBackup", 0).edit();
        editor.putString("KCB_SAVE_VERSION", saveVersion);
        editor.commit();

        // The login screen opens only when isLoggedIn is false and enableSkipLogin has never been
        // called; isLoggedIn also refreshes the login time when it succeeds. CAN_SKIP is set only
        // on this path, unlike startLogin.
        if (!CloudBackupHelper.isLoggedIn(activity)
                && !activity.getSharedPreferences("SyronorCloudBackup", 0).getBoolean("KCB_SKIP_LOGIN", false)) {
            Intent intent = new Intent(activity, CloudBackupActivity.class);
            intent.putExtra("MODE", "LOGIN");
            intent.putExtra("CAN_SKIP", true);
            CloudBackupHelper.saveState(activity, "START");
            activity.startActivity(intent);
        }
    }

    /**
     * ダウンロード画面を開く
     */
    public static final void startDownload(Activity activity, BackupListener backupListener, SaveInfo saveInfo) {
        CloudBackupHelper.listener = backupListener;
        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "DOWNLOAD");
        // saveInfo must be non-null; the device name is added only when parse found all five
        // fields, so otherwise the activity gets no DEVICE_NAME extra.
        if (saveInfo.parsed) {
            intent.putExtra("DEVICE_NAME", saveInfo.deviceName);
        }
        CloudBackupHelper.saveState(activity, "START");
        activity.startActivity(intent);
        Log.d("SaveSync", "Start Download");
    }

    /**
     * セッションをリセットします
     */
    public static final void resetSession(Context context) {
        // Clearing the account id makes isLoggedIn return false until a new id is saved; the login
        // time is moved to now as well.
        saveAccountId(context, "");
        saveLoginTime(context, System.currentTimeMillis());
    }

    /**
     * Stored in milliseconds from System.currentTimeMillis, which isLoggedIn adds to the available
     * period.
     */
    protected static void saveLoginTime(Context context, long time) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SyronorCloudBackup", 0).edit();
        editor.putLong("KCB_LOGIN_TIME", time);
        editor.commit();
    }

    /**
     * commit writes synchronously, so a getState call right afterward already sees the new value.
     */
    protected static void saveState(Context context, String state) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SyronorCloudBackup", 0).edit();
        editor.putString("KCB_STATE", state);
        editor.commit();
        Log.d("SaveSync", "Stateを" + state + "に変更します");
    }

    protected static void showMessage(String message, Activity activity) {
        // Inside CloudBackupActivity the message goes to a dialog; for any other activity a long
        // toast is posted through runOnUiThread, so that branch also works when called from a
        // non-UI thread.
        if (activity instanceof CloudBackupActivity)
            MessageDialogFragment.showDialog(CloudBackupActivity.ID_INFO, message, (FragmentActivity) activity);
        else {
            activity.runOnUiThread(new ToastRunnable(activity, message));
        }
    }

    protected static final void upload(byte[] data, Activity activity, String save_type) {
        // Without a stored, unexpired login, only the not-logged-in message is shown and nothing
        // is sent.
        if (!isLoggedIn(activity)) {
            CloudBackupHelper.showMessage(activity.getString(StringIds.notLoggedInMessage), activity);
            return;
        }
        // The query string is built by hand with each value URL-encoded as UTF-8; if an exception
        // interrupts it, the URL keeps only the parameters appended so far.
        String s = "?";
        String md5 = md5Hex(data);
        // アップロード
        try {
            PackageInfo info = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
            s += "p_name=" + URLEncoder.encode(activity.getPackageName(), "UTF-8");
            s += "&app_ver=" + URLEncoder.encode(info.versionName, "UTF-8");
            s += "&os_ver=" + URLEncoder.encode(Build.VERSION.RELEASE, "UTF-8");
            s += "&kemcoid=" + URLEncoder.encode(getAccountId(activity), "UTF-8");
            s += "&save_type=" + URLEncoder.encode(save_type, "UTF-8");
            s += "&device_name=" + URLEncoder.encode(Build.MODEL, "UTF-8");
            s += "&savedata_ver=" + URLEncoder.encode(getSaveVersion(activity), "UTF-8");
            s += "&md5=" + URLEncoder.encode(md5, "UTF-8");
        } catch (UnsupportedEncodingException unsupportedEncodingException) {
            unsupportedEncodingException.printStackTrace();
        } catch (PackageManager.NameNotFoundException nameNotFoundException) {
            nameNotFoundException.printStackTrace();
        }
        String url = "https://www.publisher.example/cloud_backup/save_upload.php" + s;

        // data is the request body; UploadResultCallback receives the digest of these exact bytes
        // and the save_type, to verify the reply and choose the follow-up.
        HttpHelper.postAsync(url, data, new UploadResultCallback(md5, activity, save_type), activity);
    }

    /**
     * 通常セーブデータアップロード
     */
    public static final void startNormalUpload(byte[] saveData, Activity activity, BackupListener onBackupListener) {
        Log.d("SaveSync", "startUploadNormalSave");
        // The save bytes reach CloudBackupActivity as the SAVEDATA extra; MODE UPLOAD_NORMAL
        // separates this from startDeviceChangeUpload.
        listener = onBackupListener;
        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "UPLOAD_NORMAL");
        intent.putExtra("SAVEDATA", saveData);
        saveState(activity, "START");
        activity.startActivity(intent);
    }

    /**
     * セーブデータのアップロード
     */
    protected static final void uploadSave(byte[] data, Activity activity, boolean isChangeSave) {
        // isChangeSave true sends save_type change_rewrite, otherwise change; UploadResultCallback
        // treats both as device-change uploads.
        upload(data, activity, isChangeSave ? "change_rewrite" : "change");
    }

    /**
     * True only when Integer.parseInt accepts str: "12" and "-1" pass, while "3,abc", an
     * out-of-range value such as "99999999999", or null all throw NumberFormatException and give
     * false.
     */
    static boolean isNumeric(String str) {
        boolean result = false;
        try {
            Integer.parseInt(str);
            result = true;
        } catch (NumberFormatException e) {
        }
        return result;
    }

    public static void commitDownload(Activity activity) {
        // Sends load_type=commit to the download endpoint; CommitResultCallback shows the
        // completion alert whatever the reply says.
        HashMap params = buildRequestParams(activity);
        params.put("load_type", "commit");
        HttpHelper.getAsync(activity, new CommitResultCallback(activity), "https://www.publisher.example/cloud_backup/save_download.php", params);
    }

    protected static void checkUpload(Activity activity, ActionCallback callback) {
        // Unlike checkSaveData, this uses save_type=confirm on the upload endpoint;
        // NormalCheckCallback maps the reply to a revision number for callback.
        HashMap params = buildRequestParams(activity);
        params.put("save_type", "confirm");
        HttpHelper.getAsync(activity, new NormalCheckCallback(callback), "https://www.publisher.example/cloud_backup/save_upload.php", params);
    }

    /**
     * クラウドバックアップ画面を開きます
     */
    public static final void startShow(Activity activity, BackupListener backupListener) {
        CloudBackupHelper.listener = backupListener;
        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "SHOW");
        saveState(activity, "START");
        activity.startActivity(intent);
    }

    protected static void saveAccountId(Context context, String accountId) {
        SharedPreferences.Editor editor = context.getSharedPreferences("SyronorCloudBackup", 0).edit();
        editor.putString("KCB_SYRONOR_ID", accountId);
        editor.commit();
    }

    /**
     * Returns CLOSE when no state was ever stored; the value is read twice, once for the log and
     * once for the result.
     */
    public static String getState(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SyronorCloudBackup", 0);
        Log.d("SaveSync", "現在のStateは" + prefs.getString("KCB_STATE", "CLOSE") + "です");
        return prefs.getString("KCB_STATE", "CLOSE");
    }

    /**
     * 機種変更アップロード開始
     */
    public static final void startDeviceChangeUpload(byte[] saveData, Activity activity, BackupListener onBackupListener) {
        // Same as startNormalUpload except that MODE is UPLOAD_CHANGE.
        Log.d("SaveSync", "startUploadDeviceChangeSave");
        listener = onBackupListener;
        Intent intent = new Intent(activity, CloudBackupActivity.class);
        intent.putExtra("MODE", "UPLOAD_CHANGE");
        intent.putExtra("SAVEDATA", saveData);
        saveState(activity, "START");
        activity.startActivity(intent);
    }

    public static final boolean isLoggedIn(Context context) {
        // An empty stored account id means logged out, whatever login time is stored.
        if (getAccountId(context).equals("")) {
            return false;
        }

        // Logged in means now <= loginTime + availablePeriod, both in milliseconds; a login time
        // of 1000 with a period of 500 stays valid through 1500 and expires at 1501. Both values
        // fall back to defaults when absent.
        long loginTime = context.getSharedPreferences("SyronorCloudBackup", 0).getLong("KCB_LOGIN_TIME", 1209600L);
        long availablePeriod = context.getSharedPreferences("SyronorCloudBackup", 0).getLong("KCB_AVAILABLE_PERIOD", 1209600L * 1000);

        if (System.currentTimeMillis() > loginTime + availablePeriod) {
            return false;
        }

        // Each successful check moves the login time to now, so the session expires only after a
        // full period without calls to isLoggedIn.
        saveLoginTime(context, System.currentTimeMillis());
        return true;
    }

    public static void showGuide(Activity activity) {
        CloudBackupHelper.showAlert(activity, activity.getString(StringIds.guideTitle), activity.getString(StringIds.guideMessage));
    }

    /**
     * Returns an empty string when no id is stored, which isLoggedIn treats as logged out.
     */
    protected static String getAccountId(Context context) {
        SharedPreferences prefs = context.getSharedPreferences("SyronorCloudBackup", 0);
        return prefs.getString("KCB_SYRONOR_ID", "");
    }

    private static HashMap buildRequestParams(Activity activity) {
        PackageManager packageManager = activity.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = packageManager.getPackageInfo(activity.getPackageName(), 0);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Raw map shared by the confirm and commit requests; callers add load_type or save_type
        // before sending, and the values are put here unencoded.
        HashMap result = new HashMap();
        result.put("p_name", activity.getPackageName());
        result.put("app_ver", packageInfo.versionName);
        result.put("os_ver", Build.VERSION.RELEASE);
        result.put("kemcoid", getAccountId(activity));
        result.put("device_name", Build.MODEL);
        result.put("savedata_ver", getSaveVersion(activity));
        return result;
    }

    public static String getSaveVersion(Context context) {
        // Falls back to "1" until startLoginWithSaveVersion stores a version.
        return context.getSharedPreferences("SyronorCloudBackup", 0).getString("KCB_SAVE_VERSION", "1");
    }

    protected static void enableSkipLogin(Context context) {
        // Once set, startLoginWithSaveVersion opens no login screen; resetSession does not clear
        // this flag.
        SharedPreferences.Editor editor = context.getSharedPreferences("SyronorCloudBackup", 0).edit();
        editor.putBoolean("KCB_SKIP_LOGIN", true);
        editor.commit();
    }
}
