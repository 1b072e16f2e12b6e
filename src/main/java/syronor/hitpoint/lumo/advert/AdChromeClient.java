/*
 * Chrome client for the ad WebView. It keeps a reference to its popup and only logs each progress
 * change.
 */
package syronor.hitpoint.lumo.advert;

import android.util.Log;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

final class AdChromeClient extends WebChromeClient {
	final AdPopup owner;

	AdChromeClient(AdPopup owner) {
		this.owner = owner;
	}

	@Override
	public void onProgressChanged(WebView view, int newProgress) {
		Log.i("html", "onProgressChanged");
	}

}
