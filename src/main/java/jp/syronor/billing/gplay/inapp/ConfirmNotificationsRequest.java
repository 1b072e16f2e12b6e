/*
 * Sends a CONFIRM_NOTIFICATIONS request that carries the given notification ids and reports
 * whether the response was OK to BillingResponseHandler.onNotificationsConfirmed.
 */
package jp.syronor.billing.gplay.inapp;

import android.os.Bundle;
import android.os.RemoteException;

final class ConfirmNotificationsRequest extends BillingRequest {
    final String[] notifyIds;
    final syronorBillingService billingService;

    public ConfirmNotificationsRequest(syronorBillingService svc, String[] ids) {
        super(svc);
		billingService = svc;
        notifyIds = ids;
    }

    @Override
    protected final long execute() throws RemoteException {
        // Stays -1 when canConfirmNotifications() is false; in that case no request is sent at
        // all.
        long requestId = -1L;
        if (BillingResponseHandler.canConfirmNotifications()) {
            Bundle request = createBundle("CONFIRM_NOTIFICATIONS");
            request.putStringArray("NOTIFY_IDS", notifyIds);
            Bundle response = syronorBillingService.marketService.sendBillingRequest(request);
            boolean success = response.getInt("RESPONSE_CODE") == BillingResponseCode.RESULT_OK.ordinal();
            BillingResponseHandler.onNotificationsConfirmed(success);
            // Falls back to the default request id when the response carries no REQUEST_ID.
            requestId = response.getLong("REQUEST_ID", BillingConstants.DEFAULT_REQUEST_ID);
        }
        return requestId;
    }
}
