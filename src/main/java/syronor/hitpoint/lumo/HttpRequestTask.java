/*
 * Each task reports its start to the GameScreen as soon as it is constructed. Once executed, it
 * fetches the first URL with the pairs from setParams, then passes kind and body back on the UI
 * thread.
 */
package syronor.hitpoint.lumo;

import android.os.AsyncTask;

/**
 * Sends one GET request to the game server in the background and hands the body (null on failure)
 * to the game under the request's kind.
 */
final class HttpRequestTask extends AsyncTask<String, Void, String> {
    private static final int TIMEOUT_MS = 10000;
    private final GameScreen callback;
    private final int kind;
    /**
     * Not final, and read on the background thread, so setParams has to be called before execute
     * for the pairs to be sent.
     */
    private String[] params;

    HttpRequestTask(GameScreen callback, int kind) {
        this.callback = callback;
        this.kind = kind;
        callback.onRequestStarted(kind);
    }

    // Alternating names and values; a null pair is left out of the query.
    final void setParams(String[] nameValuePairs) {
        params = nameValuePairs;
    }

    @Override
    protected final String doInBackground(String... urls) {
        // 10000 ms goes into both timeout arguments; any URL after the first is ignored.
        return HttpHelper.request(urls[0], "GET", params, null, TIMEOUT_MS, TIMEOUT_MS);
    }

    @Override
    protected final void onPostExecute(String body) {
        callback.onRequestFinished(kind, body);
    }
}
