// Stand-in for the store app's old (v2) market billing service interface, with only the call the v2 requests make.
package com.android.vending.billing;

import android.os.Bundle;
import android.os.RemoteException;

public interface IMarketBillingService {
    Bundle sendBillingRequest(Bundle request) throws RemoteException;
}
