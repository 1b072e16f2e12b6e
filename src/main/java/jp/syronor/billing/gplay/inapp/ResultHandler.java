/*
 * Forwards the response text of a GET to syronorBillingV3Act.onAccessResult, the same method
 * Sprite feeds; the false passed to HttpRequestTask is the only difference from Sprite's POST.
 */
package jp.syronor.billing.gplay.inapp;

import android.content.Context;

import jp.syronor.billing.http.HttpRequestTask;

/**
 * syronorBillingV3ActのGET（getuuid.php）。結果はonAccessResultへ。
 */
final class ResultHandler extends HttpRequestTask {
	final syronorBillingV3Act activity;

	ResultHandler(syronorBillingV3Act activity, Context context, String url) {
		super(context, url, false);
		this.activity = activity;
	}

	@Override
	public final void onResult(String result) {
		activity.onAccessResult(result);
	}
}
