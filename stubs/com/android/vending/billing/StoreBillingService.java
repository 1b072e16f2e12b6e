// Stand-in for the store app's in-app billing service (the other end of IInAppBillingService): answers unpaid. Nothing is
// owned and every purchase ends cancelled, unless a test calls grant(); the stand-in sells every SKU it is asked about.
// The purchases it makes are unsigned; the billing server stand-in verifies them by isGranted().
package com.android.vending.billing;

import android.os.Bundle;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * A test binds it with its own call, e.g. Robolectric's
 * {@code shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, name, new StoreBillingService())},
 * after making the bind intent resolve.
 */
public class StoreBillingService extends IInAppBillingService.Stub {
    /** SKUs whose next purchase is paid */
    private static final Set<String> grants = new HashSet<String>();
    /** "order id token" of every purchase made */
    private static final Set<String> purchases = new HashSet<String>();
    /** SKU → [purchase JSON, signature] of owned, not yet consumed items */
    private static final Map<String, String[]> owned = new LinkedHashMap<String, String[]>();
    private static int orderCount = 0;

    /** Test only: the next purchase of sku is paid (unsigned). */
    public static synchronized void grant(String sku) {
        grants.add(sku);
    }

    /** Test only: forgets grants, purchases and owned items. */
    public static synchronized void reset() {
        grants.clear();
        purchases.clear();
        owned.clear();
    }

    /** Whether this service made the purchase with the order id and token. */
    public static synchronized boolean isGranted(String orderId, String token) {
        return purchases.contains(orderId + " " + token);
    }

    @Override
    public int isBillingSupported(int apiVersion, String packageName, String type) {
        // Answers 3 for "subs", where the store answers 0 for subscriptions on a device that
        // supports them.
        return "inapp".equals(type) ? 0 : 3;
    }

    @Override
    public Bundle getSkuDetails(int apiVersion, String packageName, String type, Bundle skusBundle) {
        Bundle answer = new Bundle();
        ArrayList<String> skus = skusBundle.getStringArrayList("ITEM_ID_LIST");
        if (skus == null) {
            answer.putInt("RESPONSE_CODE", 5);
            return answer;
        }
        ArrayList<String> details = new ArrayList<String>();
        try {
            for (String sku : skus) {
                JSONObject o = new JSONObject();
                o.put("productId", sku);
                o.put("type", type);
                o.put("title", sku);
                o.put("description", "");
                // Description and price are empty, where the store sends the item's description
                // and its formatted price.
                o.put("price", "");
                details.add(o.toString());
            }
        } catch (JSONException e) {
            answer.putInt("RESPONSE_CODE", 6);
            return answer;
        }
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("DETAILS_LIST", details);
        return answer;
    }

    @Override
    public synchronized Bundle getPurchases(int apiVersion, String packageName, String type) {
        ArrayList<String> data = new ArrayList<String>();
        ArrayList<String> signatures = new ArrayList<String>();
        for (String[] purchase : owned.values()) {
            data.add(purchase[0]);
            signatures.add(purchase[1]);
        }
        Bundle answer = new Bundle();
        answer.putInt("RESPONSE_CODE", 0);
        answer.putStringArrayList("INAPP_PURCHASE_DATA_LIST", data);
        answer.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", signatures);
        return answer;
    }

    @Override
    public synchronized Bundle buy(int apiVersion, String packageName, String sku, String type, String developerPayload) {
        Bundle answer = new Bundle();
        if (owned.containsKey(sku)) {
            answer.putInt("RESPONSE_CODE", 7);
            return answer;
        }
        // Without a grant the purchase ends as if the user cancelled (1) and no purchase screen is
        // shown, where the store lets the user decide on its own screen.
        if (!grants.remove(sku)) {
            answer.putInt("RESPONSE_CODE", 1);
            return answer;
        }
        try {
            JSONObject o = new JSONObject();
            o.put("orderId", "ORDER." + (++orderCount));
            o.put("packageName", packageName);
            o.put("productId", sku);
            o.put("purchaseTime", System.currentTimeMillis());
            o.put("developerPayload", developerPayload == null ? "" : developerPayload);
            o.put("purchaseToken", UUID.randomUUID().toString());
            String data = o.toString();
            purchases.add(o.getString("orderId") + " " + o.getString("purchaseToken"));
            owned.put(sku, new String[] {data, ""});
            answer.putInt("RESPONSE_CODE", 0);
            answer.putString("INAPP_PURCHASE_DATA", data);
            // The signature is empty, where the store sends a Base64 RSA signature of the purchase
            // data, made with the key it holds for the app.
            answer.putString("INAPP_DATA_SIGNATURE", "");
        } catch (Exception e) {
            answer.putInt("RESPONSE_CODE", 6);
        }
        return answer;
    }

    @Override
    public synchronized int consumePurchase(int apiVersion, String packageName, String purchaseToken) {
        for (Map.Entry<String, String[]> entry : owned.entrySet()) {
            try {
                if (new JSONObject(entry.getValue()[0]).getString("purchaseToken").equals(purchaseToken)) {
                    owned.remove(entry.getKey());
                    return 0;
                }
            } catch (JSONException e) {
                return 6;
            }
        }
        return 8;
    }
}
