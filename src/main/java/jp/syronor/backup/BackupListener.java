package jp.syronor.backup;

/**
 * クラウドバックアップの処理を委譲するリスナです
 */
public interface BackupListener {
    /**
     * Callbacks run on the thread of the HTTP helper that delivers them, and the listener is held
     * statically.
     */
    void onLoginSuccess();

    /**
     * セーブデータのダウンロードが成功した時に呼ばれます
     *
     * @param saveData 取得したセーブデータ
     * @param saveVersion 取得したセーブデータのバージョン
     */
    void onSaveData(byte[] saveData, String saveVersion);

    /**
     * 機種変更アップロードが成功した場合に呼ばれます
     */
    void onRestore();

    void onCancel();
}
