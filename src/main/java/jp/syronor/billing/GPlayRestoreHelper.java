/*
 * Forwards restore events from InAppBilling to the observer's activity; unlike the purchase
 * helper, finishing counts as success.
 */
package jp.syronor.billing;

import android.app.Activity;

import jp.syronor.billing.gplay.InAppBilling;

final class GPlayRestoreHelper extends InAppBilling {

	final GooglePlayBillingObserver controller;
	
	GPlayRestoreHelper(GooglePlayBillingObserver controller, Activity activity, String base64PublicKey) {
		super(activity, base64PublicKey);
		this.controller = controller;
	}
	
	@Override
	public void onFinished() {
		// Finishing is reported as a success with an empty string.
		controller.activity.onPurchaseSuccess("");
		super.onFinished();
	}
	
	@Override
	public void onPayResultParsed(final int resultCode, final String[] resultJsons, final String resultJsonSignature, String[] signatureURLs) {
		// Each parsed result also reports success.
		controller.handleDownloadResult(resultCode, resultJsons, resultJsonSignature);
		controller.activity.onPurchaseSuccess("");
		super.onPayResultParsed(resultCode, resultJsons, resultJsonSignature, signatureURLs);
	}
	
	@Override
	public void onError(String reason) {
		controller.activity.showError(reason);
		// Errors both show the reason and report a failure, in that order.
		controller.activity.onPurchaseFailed("");
		super.onError(reason);
	}

}
