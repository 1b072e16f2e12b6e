// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the purchase updates request status.
package com.amazon.device.iap.model;

public enum i {
    SUCCESSFUL,
    FAILED,
    NOT_SUPPORTED
}
