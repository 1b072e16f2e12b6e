/*
 * Receives the BackupPayload that HttpTask delivers, whether the request succeeded or failed.
 */
package jp.syronor.backup;

/**
 * Receives the reply of a request sent through HttpHelper. onResponse runs on the UI thread.
 */
public abstract class HttpCallback {
    public abstract void onResponse(BackupPayload payload);
}
