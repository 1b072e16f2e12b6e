/*
 * Turns an HTTP response into its UTF-8 body text on status 200 and null otherwise, recording the
 * status code in HttpHelper.lastError.
 */
package syronor.hitpoint.lumo;

import java.io.IOException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ResponseHandler;
import org.apache.http.util.EntityUtils;

final class StatusResponseHandler implements ResponseHandler
{
    public final Object handleResponse(final HttpResponse response) throws IOException
    {
        final int statusCode = response.getStatusLine().getStatusCode();
        // Set on every response, success included, so lastError is not null after a reply.
        HttpHelper.lastError = "STATUS CODE:" + statusCode;
        String result = null;
        switch (statusCode) {
            case 200:
                result = EntityUtils.toString(response.getEntity(), "UTF-8");
                break;
        }
        return result;
    }
}
