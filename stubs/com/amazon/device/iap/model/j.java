// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): a purchase receipt.
package com.amazon.device.iap.model;

public final class j {
    private final String receiptId;
    private final String sku;
    private final e type;

    public j(String receiptId, String sku, e type) {
        this.receiptId = receiptId;
        this.sku = sku;
        this.type = type;
    }

    /** receipt id */
    public String a() {
        return receiptId;
    }

    /** SKU */
    public String b() {
        return sku;
    }

    /** product type */
    public e c() {
        return type;
    }
}
