/*
 * Receives the outcome of an asynchronous request made through HttpUtil.
 */
package jp.syronor.billing;

public abstract class HttpCallback {
	public abstract void onResponse(HttpResponse2 response);
}
