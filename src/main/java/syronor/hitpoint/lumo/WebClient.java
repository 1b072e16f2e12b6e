/*
 * A WebViewClient tied to a WebViewSetupTask that passes each URL-loading decision unchanged to
 * default WebViewClient behaviour.
 */
package syronor.hitpoint.lumo;

import android.webkit.WebView;
import android.webkit.WebViewClient;

final class WebClient extends WebViewClient {

    final WebViewSetupTask owner;


    WebClient(WebViewSetupTask task)
    {
        owner = task;
    }

    @Override
    public final boolean shouldOverrideUrlLoading(WebView v, String s)
    {
        return super.shouldOverrideUrlLoading(v, s);
    }
}
