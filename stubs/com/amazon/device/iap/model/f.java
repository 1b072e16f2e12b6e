// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the purchase response.
package com.amazon.device.iap.model;

public final class f {
    private final g status;
    private final j receipt;

    public f(g status, j receipt) {
        this.status = status;
        this.receipt = receipt;
    }

    /** receipt (null unless SUCCESSFUL) */
    public j a() {
        return receipt;
    }

    /** status */
    public g b() {
        return status;
    }
}
