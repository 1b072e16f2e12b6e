/*
 * Request result; body and headers are filled only when success is true.
 */
package jp.syronor.billing;

import java.util.HashMap;

public final class HttpResponse2 {
    public boolean success = false;

    public int statusCode;
    public String body;
    public HashMap headers;
}
