// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the product type.
package com.amazon.device.iap.model;

public enum e {
    CONSUMABLE,
    ENTITLED,
    SUBSCRIPTION
}
