/*
 * Base for requests sent to the market billing service: each subclass builds its request Bundle
 * with createBundle, sends it in execute and returns a request id. runOrQueue first tries to run
 * the request at once. When no market service is bound, it binds and stores this request in
 * syronorBillingService.pendingRequest. It returns false only when binding fails.
 */
package jp.syronor.billing.gplay.inapp;

import android.os.Bundle;
import android.os.RemoteException;

abstract class BillingRequest {
	protected long requestId;
	final syronorBillingService service;

	BillingRequest(syronorBillingService svc) {
		service = svc;
	}

	protected static BillingResponseCode toResponseCode(final Bundle b) {
		// Bundle.getInt yields 0 when RESPONSE_CODE is absent, and the int is then mapped to a
		// code by its ordinal.
		int responseId = b.getInt("RESPONSE_CODE");
		BillingResponseCode responseCode = BillingResponseCode.fromOrdinal(responseId);
		return responseCode;
	}

	protected static boolean isOk(Bundle bundle) {
		return bundle.getInt("RESPONSE_CODE") == BillingResponseCode.RESULT_OK.ordinal();
	}

	protected abstract long execute() throws RemoteException;

	protected final Bundle createBundle(final String method) {
		Bundle request = new Bundle();
		request.putString("BILLING_REQUEST", method);
		request.putInt("API_VERSION", 1);
		request.putString("PACKAGE_NAME", service.getPackageName());
		return request;
	}

	protected void onRemoteError() {
		syronorBillingService.resetService();
	}

	public final boolean runOrQueue() {
		boolean result = true;
		if (!tryExecute()) {
			if (service.bindToMarketBilling()) {
				syronorBillingService.pendingRequest = this;
			} else {
				result = false;
			}
		}
		return result;
	}

	public final boolean tryExecute() {
		if (syronorBillingService.marketService != null) {
			try {
				// If execute throws RemoteException, requestId keeps its old value, onRemoteError
				// runs (by default it resets the shared service) and the method reports false.
				requestId = execute();
				return true;
			} catch (RemoteException e) {
				onRemoteError();
			}
		}
		return false;
	}
}
