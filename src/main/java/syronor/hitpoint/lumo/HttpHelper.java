/*
 * Sends one blocking HTTP GET or POST with the Apache client and returns the response body as
 * text, or null on any failure. request sets connect and read timeouts and applies a proxy from
 * the JVM's http.proxyHost and http.proxyPort properties. buildRequest then turns the flat
 * name/value array into a query string or a form body, and the call runs through
 * StatusResponseHandler. Failures surface as a null result, with detail in the shared static
 * lastError, which both this class and the handler overwrite.
 */
package syronor.hitpoint.lumo;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpHost;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.conn.params.ConnRouteParams;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public final class HttpHelper
{
    /**
     * Shared by every call: read it right after a null result, since the next request overwrites
     * it.
     */
    public static String lastError = null;

    /**
     * Timeouts are in milliseconds, as HttpConnectionParams expects; params holds alternating
     * names and values, so it must have an even length.
     */
    public static String request(final String url, final String method, final String[] params, final byte[] data, final int connectTimeout, final int readTimeout)
    {
        final HttpParams httpParameters = (HttpParams)new BasicHttpParams();
        HttpConnectionParams.setConnectionTimeout(httpParameters, connectTimeout);
        HttpConnectionParams.setSoTimeout(httpParameters, readTimeout);
        // The proxy goes into the parameters before the client is built from them.
        useProxySetting(httpParameters);

        // A null here means the URL failed URI parsing or the form could not be encoded.
        final HttpUriRequest request = buildRequest(url, method, params, data);
        if (request == null) {
            HttpHelper.lastError = "Could not build request for " + url;
            return null;
        }

        final DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
        try {
            // Prints the URL, resolved URI and parameters to standard output on every call.
            System.out.println(url);
            System.out.println(request.getURI());
            System.out.println(request.getParams());
            // The handler yields the body only for status 200; any other status returns null
            // without an exception.
            return (String)httpClient.execute(request, new StatusResponseHandler());
        }
        catch (IOException e) {
            // Network errors and timeouts arrive here as IOException subclasses.
            HttpHelper.lastError = e.toString();
            return null;
        }
        finally {
            // Shutting down the manager after every call releases the connection; each request
            // uses a fresh client.
            httpClient.getConnectionManager().shutdown();
        }
    }

    private static HttpUriRequest buildRequest(final String url, final String method, final String[] params, final byte[] data) {
        HttpUriRequest request = null;

        // Only the exact string POST selects a post; anything else, including null or lowercase,
        // is sent as GET.
        if ("POST".equals(method)) {
            try {
                final HttpPost post = new HttpPost(new URI(url));
                if (params != null) {
                    final List<NameValuePair> postParams = new ArrayList<NameValuePair>();
                    for (int i = 0; i < params.length; i += 2) {
                        // Unlike the GET branch, null names or values are not skipped here.
                        postParams.add(new BasicNameValuePair(params[i], params[i + 1]));
                    }
                    try {
                        UrlEncodedFormEntity formEntity = new UrlEncodedFormEntity(postParams, "UTF-8");
                        post.setEntity(formEntity);
                    }
                    catch (UnsupportedEncodingException entityError) {
                        entityError.printStackTrace();
                        return null;
                    }
                }
                // A raw data body replaces any form entity set above, so with both present only
                // data is sent.
                if (data != null) {
                    final ByteArrayEntity byteEntity = new ByteArrayEntity(data);
                    post.setEntity(byteEntity);
                }
                request = (HttpUriRequest)post;
            }
            catch (URISyntaxException ex) {
                // request is still null here, so a bad URL yields null.
                return request;
            }
        }
        else {
            String requestUrl = url;
            if (params != null) {
                final List<NameValuePair> queryParams = new ArrayList<NameValuePair>();
                for (int i = 0; i < params.length; i += 2) {
                    // Pairs with a null name or value are dropped; e.g. {"a","1","b",null} gives
                    // ?a=1.
                    if (params[i] != null && params[i + 1] != null) {
                        queryParams.add(new BasicNameValuePair(params[i], params[i + 1]));
                    }
                }
                // Pairs are URL-encoded as UTF-8 and joined with &.
                final String queryString = URLEncodedUtils.format(queryParams, "UTF-8");
                if (queryString != null) {
                    requestUrl = url + "?" + queryString;
                }
            }
            try {
                request = (HttpUriRequest)new HttpGet(new URI(requestUrl));
            }
            catch (URISyntaxException ex2) {
                return request;
            }
        }

        return request;
    }

    // The standard proxy setting, when given, carries the request (e.g. to a server on this machine).
    public static void useProxySetting(HttpParams params)
    {
        // The port defaults to 80; a non-numeric port throws NumberFormatException out of request.
        if (System.getProperty("http.proxyHost") != null) {
            ConnRouteParams.setDefaultProxy(params, new HttpHost(System.getProperty("http.proxyHost"),
                    Integer.parseInt(System.getProperty("http.proxyPort", "80"))));
        }
    }
}
