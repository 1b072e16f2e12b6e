// Stand-in for the store app's in-app billing service interface (the binder that jp.syronor.billing.gplay.util.BillingHelper binds to), with only the calls BillingHelper makes.
package com.android.vending.billing;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Answers carry "RESPONSE_CODE" (0 = OK, 1 = user cancelled, 3 = billing unavailable, 4 = item unavailable,
 * 5 = developer error, 6 = error, 7 = already owned, 8 = not owned).
 */
public interface IInAppBillingService extends IInterface {
    String DESCRIPTOR = "com.android.vending.billing.IInAppBillingService";

    /** @return a response code */
    int isBillingSupported(int apiVersion, String packageName, String type) throws RemoteException;

    /** skusBundle holds "ITEM_ID_LIST"; the answer holds "DETAILS_LIST", one JSON object per known SKU. */
    Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) throws RemoteException;

    /** The answer holds "INAPP_PURCHASE_DATA_LIST" (JSON) and "INAPP_DATA_SIGNATURE_LIST" for every owned item. */
    Bundle getPurchases(int apiVersion, String packageName, String type) throws RemoteException;

    /** Buys sku; a paid answer holds "INAPP_PURCHASE_DATA" (JSON) and "INAPP_DATA_SIGNATURE". */
    Bundle buy(int apiVersion, String packageName, String sku, String type, String developerPayload) throws RemoteException;

    /** @return a response code */
    int consumePurchase(int apiVersion, String packageName, String purchaseToken) throws RemoteException;

    /** The service side: a local binder. */
    abstract class Stub extends Binder implements IInAppBillingService {
        public Stub() {
            attachInterface(this, DESCRIPTOR);
        }

        /** @return the service behind binder, or null when it is not an in-app billing service in this process */
        public static IInAppBillingService asInterface(IBinder binder) {
            if (binder == null) {
                return null;
            }
            // A binder from another process has no local interface, so this gives null, where the
            // AIDL-generated Stub wraps such a binder in a proxy that makes the calls across
            // processes.
            IInterface local = binder.queryLocalInterface(DESCRIPTOR);
            return local instanceof IInAppBillingService ? (IInAppBillingService) local : null;
        }

        @Override
        public IBinder asBinder() {
            return this;
        }
    }
}
