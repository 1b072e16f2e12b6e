/*
 * Performs one HTTP request on AsyncTask's background thread and passes a BackupPayload to the
 * callback on the UI thread. The payload is created before the request, so onPostExecute always
 * has one to pass and the callback runs after failures too. Only a 200 reply fills it in.
 */
package jp.syronor.backup;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs one request of HttpHelper off the UI thread and hands the payload to the callback on it.
 * Only HTTP 200 counts as success; any other status or an exception gives an empty result with
 * hasChanges false.
 */
final class HttpTask extends AsyncTask<Void, Void, BackupPayload> {
    final String method;
    final String url;
    final byte[] body;
    final HttpCallback callback;

    HttpTask(String _method, String _url, byte[] _body, HttpCallback _callback) {
        method = _method;
        url = _url;
        body = _body;
        callback = _callback;
    }

    @Override
    protected final BackupPayload doInBackground(Void... params) {
        BackupPayload payload = new BackupPayload();
        HttpURLConnection conn = null;
        try {
            conn = (HttpURLConnection) new URL(url).openConnection();
            conn.setRequestMethod(method);
            // Connecting and reading are each bounded at 30 seconds; a timeout throws and ends in
            // the catch, leaving the payload empty.
            conn.setConnectTimeout(30000);
            conn.setReadTimeout(30000);

            if ("POST".equals(method)) {
                conn.setDoOutput(true);
                OutputStream out = conn.getOutputStream();
                if (body != null) {
                    out.write(body);
                }
                // The body must be written and the stream closed before getResponseCode, which
                // completes the request.
                out.close();
            }

            if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                InputStream in = conn.getInputStream();
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                // Reads in 1 KB chunks until read returns -1, collecting the whole body in memory.
                byte[] buf = new byte[1024];
                int c;
                while ((c = in.read(buf)) != -1) {
                    baos.write(buf, 0, c);
                }
                in.close();

                payload.saveData = baos.toByteArray();
                // result is the body decoded as UTF-8 with surrounding whitespace trimmed, while
                // saveData keeps the exact bytes.
                payload.result = new String(payload.saveData, "UTF-8").trim();
                // hasChanges marks any 200 reply, even an empty one; isDeviceChange is set only
                // when the body has at least one byte.
                payload.hasChanges = true;
                payload.isDeviceChange = payload.saveData.length > 0;
            } else {
                Log.d("SaveSync", "HTTP " + conn.getResponseCode());
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (conn != null) {
                // disconnect runs on every path, exceptions included.
                conn.disconnect();
            }
        }
        return payload;
    }

    @Override
    protected final void onPostExecute(BackupPayload payload) {
        callback.onResponse(payload);
    }
}
