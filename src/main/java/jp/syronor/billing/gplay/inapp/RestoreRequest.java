/*
 * Sends a RESTORE_TRANSACTIONS request carrying a fresh nonce from NonceStore and returns the
 * response's request id, reporting any non-OK code to BillingResponseHandler.
 */
package jp.syronor.billing.gplay.inapp;

import android.os.Bundle;
import android.os.RemoteException;

final class RestoreRequest extends BillingRequest {
        final syronorBillingService billingService;
        long nonce;

        public RestoreRequest(syronorBillingService svc) {
            super(svc);
			billingService = svc;
        }

        @Override
        protected final long execute() throws RemoteException {
            nonce = NonceStore.generateNonce();
            final Bundle request = createBundle("RESTORE_TRANSACTIONS");
            request.putLong("NONCE", nonce);
            final Bundle response = syronorBillingService.marketService.sendBillingRequest(request);
            BillingResponseCode responseCode = toResponseCode(response);
            if (!isOk(response)) {
                BillingResponseHandler.onRequestFailed(responseCode);
            }
            return response.getLong("REQUEST_ID", BillingConstants.DEFAULT_REQUEST_ID);
        }

        @Override
        protected final void onRemoteError() {
            // Replaces the base handler and does not call it, so a failed remote call only drops
            // the nonce generated in execute and leaves the shared service as it is.
            NonceStore.removeNonce(nonce);
        }
}
