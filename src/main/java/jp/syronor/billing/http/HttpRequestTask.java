/*
 * An AsyncTask that sends one GET or POST and passes the response body to onResult, which
 * subclasses override. The constructor opens the HttpURLConnection and sets the timeouts and the
 * User-Agent. addParam fills the POST form before execute. doInBackground sends the request on a
 * worker thread, stores the body in result and disconnects, so each task sends only once.
 * onPostExecute then hands result to onResult on the UI thread.
 */
package jp.syronor.billing.http;

import android.content.Context;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.WebView;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;

import jp.syronor.billing.HttpUtil;

/**
 * 非同期にHTTP通信を行います。
 *
 */
public class HttpRequestTask extends AsyncTask {
    /**
     * Selects sendPost rather than sendGet in doInBackground.
     */
    boolean isPost;
    String url;
    /**
     * Form fields for POST, encoded by HttpUtil.buildQuery. A GET ignores them.
     */
    HashMap params;
    HttpURLConnection connection;
    /**
     * Written on the worker thread in doInBackground and read in onPostExecute. It stays "" until
     * then.
     */
    public String result = "";
    Context context;

    /**
     * @param url URL
     * @param isPost POST
     */
    public HttpRequestTask (Context context, String url, boolean isPost) {
        this.isPost = isPost;
        this.context = context;
        this.url = url;
        // The field has no initializer, so this always creates the map at construction.
        if (params == null) {
            params = new HashMap();
        }

        disconnect();

        try {
            connection = (HttpURLConnection) new URL(this.url).openConnection();
        } catch (IOException e) {
            e.printStackTrace();
        }

        //タイムアウトの設定
        connection.setConnectTimeout(10000);
        // The connect and read timeouts are each 10000 ms, so a stalled server ends in an
        // IOException.
        connection.setReadTimeout(10000);

        //WebViewと同じUser-Agentを使う
        String userAgentString = new WebView(this.context).getSettings().getUserAgentString();
        // Getting the default user agent means creating a WebView. WebView must be created on the
        // UI thread, so construct this task there.
        connection.setRequestProperty("User-Agent", userAgentString);
    }

    /**
     * Releases the connection and nulls it out. After doInBackground calls this, the task has no
     * connection left to reuse.
     */
    private void disconnect () {
        if (connection != null) {
            connection.disconnect();
            connection = null;
        }
    }

    private String sendGet () {
        String readData = "";
        try {
            Log.i("httpres", "getData: try");
            connection.setRequestMethod("GET");
            connection.connect();

            // A status below 400 reads the body. A status of 400 or more, or an IOException,
            // leaves "", which ItemListTask treats as failure.
            if (connection.getResponseCode() < 400) {
                Log.i("httpres", "getData: access " + connection.getResponseCode());
                final InputStream in = connection.getInputStream();
                final InputStreamReader inReader = new InputStreamReader(in);
                final BufferedReader bufReader = new BufferedReader(inReader);
                final StringBuilder builder = new StringBuilder();

                String line;
                // readLine strips line breaks, so the lines of a multi-line body are joined with
                // no separator.
                while ((line = bufReader.readLine()) != null) {
                    builder.append(line);
                }
                readData = builder.toString();
                in.close();

            }
        } catch (IOException e) {
            Log.d("httpres", "error: " + e);
        }
        return readData;
    }

    private String sendPost () {
        String readData = "";
        try {
            Log.i("httpres", "postData: try");

            connection.setRequestMethod("POST");
            //URL接続からデータを読み取る場合はHttpURLConnection.setDoInput()メソッドにtrueをセット
            connection.setDoInput(true);
            //URL接続にデータを書き込む場合はHttpURLConnection.setDoOutput()メソッドにtrueをセット
            connection.setDoOutput(true);

            String query = HttpUtil.buildQuery(params);
            byte[] postDataBytes = query.getBytes("UTF-8");

            // getOutputStream already opens the connection, so the connect() call that follows has
            // no further effect.
            OutputStream out = new DataOutputStream(connection.getOutputStream());
            out.write(postDataBytes);
            out.close();
            connection.connect();


            if (connection.getResponseCode() < 400) {
                Log.i("httpres", "postData: access " + connection.getResponseCode());

                final InputStream in = connection.getInputStream();
                final InputStreamReader inReader = new InputStreamReader(in);
                final BufferedReader bufReader = new BufferedReader(inReader);
                final StringBuilder builder = new StringBuilder();

                String line;
                while ((line = bufReader.readLine()) != null) {
                    builder.append(line);
                }

                readData = builder.toString();
                in.close();
            }
        } catch (IOException e) {
            Log.i("httpres", "error: " + e.getMessage());
            e.printStackTrace();
            // Unlike sendGet, an IOException here yields the text "IOException". That text reaches
            // onResult as a non-empty body.
            readData = "IOException";
        }

        return readData;
    }

    /**
     * 通信をキャンセルします。
     */
    public final void cancelRequest () {
        // cancel(true) may interrupt the worker. A cancelled AsyncTask calls onCancelled instead
        // of onPostExecute, so onResult is not called.
        cancel(true);
    }


    /**
     * 送信するPOSTデータを追加します。
     *
     * @param key   キーを指定します。
     * @param value 値を指定します。
     */
    public final void addParam (String key, String value) {
        if (params == null) {
            params = new HashMap();
        }
        // A repeated key replaces its earlier value.
        params.put(key, value);
    }

    /**
     * 受信を開始すると呼び出されます。
     */
    protected Object doInBackground (Object[] params) {
        // The varargs are ignored. The body is delivered through the result field, not through the
        // return value.
        Log.i("httpres", "doInBackground");
        result = (isPost) ? sendPost().toString() : sendGet().toString();
        Log.i("httpres", "miss");
        disconnect();
        return null;
    }

    /**
     * 受信を終了すると呼び出されます。
     */
    protected void onPostExecute (Object param) {
        // Runs on the UI thread, so an onResult override can touch views directly.
        Log.i("httpres", "onPostExecute");
        cancel(true);
        onResult(result);
    }

    /**
     * 通信完了時に呼び出されます。
     *
     * @param result 結果をStringに格納して返します。
     */
    public void onResult (String result) {

    }
}
