// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the user data request status.
package com.amazon.device.iap.model;

public enum n {
    SUCCESSFUL,
    FAILED,
    NOT_SUPPORTED
}
