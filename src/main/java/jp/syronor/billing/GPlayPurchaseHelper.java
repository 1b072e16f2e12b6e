/*
 * Forwards purchase events from InAppBillingV3 to the observer's activity, each before the base
 * class handles them.
 */
package jp.syronor.billing;

import android.app.Activity;

import jp.syronor.billing.gplay.InAppBillingV3;

final class GPlayPurchaseHelper extends InAppBillingV3 {

	final GooglePlayBillingObserver controller;
	
	GPlayPurchaseHelper(GooglePlayBillingObserver controller, Activity activity, String base64PublicKey) {
		super(activity, base64PublicKey);
		this.controller = controller;
	}
	
	@Override
	public void onFinished() {
		// Finishing always reports the error code NOTPAY to the activity.
		controller.activity.showError("NOTPAY");
		super.onFinished();
	}
	
	@Override
	public void onPayResultParsed(final int resultCode, final String[] resultJsons, final String resultJsonSignature, String[] signatureURLs) {
		// The result is handed to the observer before success is reported.
		controller.handleDownloadResult(resultCode, resultJsons, resultJsonSignature);
		controller.activity.onPurchaseSuccess("");
		super.onPayResultParsed(resultCode, resultJsons, resultJsonSignature, signatureURLs);
	}

	@Override
	public void onError(String reason) {
		// The reason string is shown unchanged.
		controller.activity.showError(reason);
		super.onError(reason);
	}

}
