// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the fulfilment result.
package com.amazon.device.iap.model;

public enum a {
    FULFILLED,
    UNAVAILABLE
}
