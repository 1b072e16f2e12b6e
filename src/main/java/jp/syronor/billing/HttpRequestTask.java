/*
 * Runs one HttpUtil request on a background thread and delivers the response to its callback on
 * the UI thread; this constructor always sends no headers and no body.
 */
package jp.syronor.billing;

import android.os.AsyncTask;

import java.util.HashMap;

final class HttpRequestTask extends AsyncTask<Void, Void, HttpResponse2> {
	
	final String method;
	final String url;
	final HashMap headers;
	final HashMap params;
	final String body;
	final HttpCallback callback;
	
	HttpRequestTask(String method, String url, HashMap params, HttpCallback callback) {
		this.method = method;
		this.url = url;
		this.headers = null;
		this.params = params;
		this.body = null;
		this.callback = callback;
	}

	@Override
	protected HttpResponse2 doInBackground(Void... params) {
		// this.params is needed because the varargs parameter shadows the field.
		return HttpUtil.request(method, url, headers, this.params, body);
	}

	@Override
	protected void onPostExecute(HttpResponse2 result) {
		callback.onResponse(result);
		super.onPostExecute(result);
	}

}
