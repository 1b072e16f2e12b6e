// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the product data request status.
package com.amazon.device.iap.model;

public enum d {
    SUCCESSFUL,
    FAILED,
    NOT_SUPPORTED
}
