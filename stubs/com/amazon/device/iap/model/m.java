// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the user data response.
package com.amazon.device.iap.model;

public final class m {
    private final n status;

    public m(n status) {
        this.status = status;
    }

    /** status */
    public n b() {
        return status;
    }
}
