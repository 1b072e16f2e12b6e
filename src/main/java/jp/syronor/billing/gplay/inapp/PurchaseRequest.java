/*
 * Sends a REQUEST_PURCHASE for itemId. On an OK response, the PURCHASE_INTENT from the reply is
 * started through BillingResponseHandler; if it is absent, the handler is told and the default id
 * is returned. A non-OK response is reported to onRequestFailed with its mapped code. Otherwise
 * the response's REQUEST_ID is returned, or the default when it has none.
 */
package jp.syronor.billing.gplay.inapp;

import android.app.PendingIntent;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;

final class PurchaseRequest extends BillingRequest {
	public final String itemId;
	final syronorBillingService billingService;

		public PurchaseRequest(syronorBillingService svc, String id) {
			super(svc);
			billingService = svc;
			itemId = id;
		}

		@Override
		protected final long execute() throws RemoteException {
			final Bundle request = createBundle("REQUEST_PURCHASE");
			request.putString("ITEM_ID", itemId);
			final Bundle response = syronorBillingService.marketService.sendBillingRequest(request);
			// The code is mapped before the OK check so that the failure branch can report it.
			final BillingResponseCode responseCode = toResponseCode(response);
			if (isOk(response)) {
				final PendingIntent pendingIntent = (PendingIntent) response
						.getParcelable("PURCHASE_INTENT");
				if (pendingIntent == null) {
					BillingResponseHandler.onPurchaseIntentMissing();
					return BillingConstants.DEFAULT_REQUEST_ID;
				}
				final Intent intent = new Intent();
				BillingResponseHandler.startPurchaseIntent(pendingIntent, intent);
			} else {
				BillingResponseHandler.onRequestFailed(responseCode);
			}
			return response.getLong("REQUEST_ID", BillingConstants.DEFAULT_REQUEST_ID);
		}
	}
