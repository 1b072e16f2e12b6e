// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the purchase request status.
package com.amazon.device.iap.model;

public enum g {
    SUCCESSFUL,
    FAILED,
    INVALID_SKU,
    ALREADY_PURCHASED,
    NOT_SUPPORTED
}
