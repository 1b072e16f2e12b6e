/*
 * Forwards the response text of a POST to syronorBillingV3Act.onAccessResult, the same method
 * ResultHandler feeds; the true passed to HttpRequestTask is the only difference from
 * ResultHandler's GET.
 */
package jp.syronor.billing.gplay.inapp;

import android.content.Context;

import jp.syronor.billing.http.HttpRequestTask;

/**
 * syronorBillingV3ActのPOST（paymentreg.php）。結果はonAccessResultへ。
 */
final class Sprite extends HttpRequestTask {
	final syronorBillingV3Act activity;

	Sprite(syronorBillingV3Act activity, Context context, String url) {
		super(context, url, true);
		this.activity = activity;
	}

	@Override
	public final void onResult(String result) {
		activity.onAccessResult(result);
	}
}
