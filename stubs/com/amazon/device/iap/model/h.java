// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the purchase updates response.
package com.amazon.device.iap.model;

import java.util.List;

public final class h {
    private final i status;
    private final List<j> receipts;
    private final boolean hasMore;

    public h(i status, List<j> receipts, boolean hasMore) {
        this.status = status;
        this.receipts = receipts;
        this.hasMore = hasMore;
    }

    /** status */
    public i b() {
        return status;
    }

    /** receipts */
    public List<j> c() {
        return receipts;
    }

    /** more pages follow */
    public boolean d() {
        return hasMore;
    }
}
