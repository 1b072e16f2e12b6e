// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): a product on sale.
package com.amazon.device.iap.model;

public final class Product {
    private final String description;
    private final String price;
    private final String title;

    public Product(String description, String price, String title) {
        this.description = description;
        this.price = price;
        this.title = title;
    }

    /** description */
    public String a() {
        return description;
    }

    /** price */
    public String b() {
        return price;
    }

    /** title */
    public String c() {
        return title;
    }
}
