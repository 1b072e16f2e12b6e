/*
 * Wraps the backup requests: a connectivity check, and GET or POST calls that each start one
 * HttpTask and return at once, the callback receiving the payload later.
 */
package jp.syronor.backup;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Sends the backup requests in the background. The reply body is kept as raw bytes, so binary save
 * data passes through unchanged.
 */
final class HttpHelper {

    /**
     * True when there is an active network that is connected.
     */
    static boolean isNetworkConnected(Context context) {
        // getActiveNetworkInfo returns null when no network is active, and the null check turns
        // that into false.
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    /**
     * GET with the params appended to the URL as an encoded query string.
     */
    static void getAsync(Activity activity, HttpCallback callback, String url, HashMap params) {
        StringBuilder query = new StringBuilder();
        // Keys and values must be Strings or the casts throw; pairs follow HashMap iteration
        // order, not insertion order.
        for (Object o : params.entrySet()) {
            Map.Entry e = (Map.Entry) o;
            // The first pair starts the query with "?" and later ones with "&"; for example {id:
            // "a b"} gives "?id=a+b", and an empty map leaves the URL unchanged.
            query.append(query.length() == 0 ? "?" : "&");
            try {
                query.append(URLEncoder.encode((String) e.getKey(), "UTF-8"));
                query.append("=");
                query.append(URLEncoder.encode((String) e.getValue(), "UTF-8"));
            } catch (UnsupportedEncodingException unsupportedEncodingException) {
                unsupportedEncodingException.printStackTrace();
            }
        }
        new HttpTask("GET", url + query, null, callback).execute();
    }

    /**
     * POST of the body bytes; a null body sends an empty POST.
     */
    static void postAsync(String url, byte[] body, HttpCallback callback, Activity activity) {
        new HttpTask("POST", url, body, callback).execute();
    }
}
