/*
 * Asks the billing service whether billing is supported, passes the yes/no answer to
 * BillingResponseHandler.onBillingSupported, and returns the default request id without reading
 * one from the response.
 */
package jp.syronor.billing.gplay.inapp;

import android.os.Bundle;
import android.os.RemoteException;

final class CheckSupportedRequest extends BillingRequest {
	final syronorBillingService billingService;

	CheckSupportedRequest(syronorBillingService svc) {
		super(svc);
		billingService = svc;
	}

	@Override
	protected final long execute() throws RemoteException {
		final Bundle request = createBundle("CHECK_BILLING_SUPPORTED");
		final Bundle response = syronorBillingService.marketService.sendBillingRequest(request);
		final boolean result = isOk(response);
		BillingResponseHandler.onBillingSupported(result);
		return BillingConstants.DEFAULT_REQUEST_ID;
	}
	
}
