// Stand-in for the Amazon In-App Purchasing SDK (shrunk names as jp.syronor.billing.AmazonBillingObserver imports them): the service entry points. It answers unpaid: the user is known,
// no product is on sale, purchases fail and nothing is owned, unless a test calls grant(). Answers arrive on the main looper.
package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.c;
import com.amazon.device.iap.model.d;
import com.amazon.device.iap.model.e;
import com.amazon.device.iap.model.f;
import com.amazon.device.iap.model.g;
import com.amazon.device.iap.model.h;
import com.amazon.device.iap.model.i;
import com.amazon.device.iap.model.j;
import com.amazon.device.iap.model.m;
import com.amazon.device.iap.model.n;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

public final class b {
    private static a_2 listener;
    private static Handler handler;
    /** SKU → type of the next purchase of it that succeeds (test only) */
    private static final Map<String, e> grants = new HashMap<String, e>();
    /** receipts the purchase updates report */
    private static final List<j> receipts = new ArrayList<j>();

    private b() {
    }

    /** Test only: the next purchase of sku succeeds with a receipt of the given type. */
    public static synchronized void grant(String sku, e type) {
        grants.put(sku, type);
    }

    /** Test only: forgets grants and receipts. */
    public static synchronized void reset() {
        grants.clear();
        receipts.clear();
    }

    /** registers the listener that gets every answer */
    public static void a(Context context, a_2 l) {
        // The context is ignored.
        listener = l;
        handler = new Handler(Looper.getMainLooper());
    }

    /** user data */
    public static void a() {
        final m response = new m(n.SUCCESSFUL);
        post(new Runnable() {
            public void run() {
                listener.a(response);
            }
        });
    }

    /** product data: SKUs with a pending grant are on sale (titled by their SKU, no price), the others unavailable */
    public static synchronized void a(Set skus) {
        Set<String> unavailable = new HashSet<String>();
        Map<String, Product> products = new HashMap<String, Product>();
        for (Object o : skus) {
            String sku = (String) o;
            if (grants.containsKey(sku)) {
                products.put(sku, new Product(null, "", sku));
            } else {
                unavailable.add(sku);
            }
        }
        final c response = new c(d.SUCCESSFUL, unavailable, products);
        post(new Runnable() {
            public void run() {
                listener.a(response);
            }
        });
    }

    /** purchase */
    public static synchronized void a(String sku) {
        final f response;
        e type = grants.remove(sku);
        if (type == null) {
            response = new f(g.FAILED, null);
        } else {
            j receipt = new j(UUID.randomUUID().toString(), sku, type);
            receipts.add(receipt);
            response = new f(g.SUCCESSFUL, receipt);
        }
        post(new Runnable() {
            public void run() {
                listener.a(response);
            }
        });
    }

    /** purchase updates: every receipt not yet fulfilled as consumed, in one page */
    public static synchronized void a(boolean fromStart) {
        // The last argument is always false, so the page never claims more to come.
        final h response = new h(i.SUCCESSFUL, new ArrayList<j>(receipts), false);
        post(new Runnable() {
            public void run() {
                listener.a(response);
            }
        });
    }

    /** fulfilment: a fulfilled consumable is used up and leaves the purchase updates */
    public static synchronized void a(String receiptId, com.amazon.device.iap.model.a result) {
        if (result != com.amazon.device.iap.model.a.FULFILLED) {
            return;
        }
        for (int k = 0; k < receipts.size(); k++) {
            j receipt = receipts.get(k);
            if (receipt.a().equals(receiptId) && receipt.c() == e.CONSUMABLE) {
                receipts.remove(k);
                return;
            }
        }
    }

    private static void post(Runnable r) {
        if (handler != null && listener != null) {
            handler.post(r);
        }
    }
}
