// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the listener for the store's answers.
package com.amazon.device.iap;

import com.amazon.device.iap.model.c;
import com.amazon.device.iap.model.f;
import com.amazon.device.iap.model.h;
import com.amazon.device.iap.model.m;

public interface a_2 {
    /** product data */
    void a(c response);

    /** purchase */
    void a(f response);

    /** purchase updates */
    void a(h response);

    /** user data */
    void a(m response);
}
