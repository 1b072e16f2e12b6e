// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the product data response.
package com.amazon.device.iap.model;

import java.util.Map;
import java.util.Set;

public final class c {
    private final d status;
    private final Set<String> unavailableSkus;
    private final Map<String, Product> products;

    public c(d status, Set<String> unavailableSkus, Map<String, Product> products) {
        this.status = status;
        this.unavailableSkus = unavailableSkus;
        this.products = products;
    }

    /** unavailable SKUs */
    public Set<String> a() {
        return unavailableSkus;
    }

    /** status */
    public d b() {
        return status;
    }

    /** SKU → product */
    public Map<String, Product> c() {
        return products;
    }
}
