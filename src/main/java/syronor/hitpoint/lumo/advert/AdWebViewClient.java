/*
 * Tracks loading of ad pages in the popup's WebView. It shows the owner's progress spinner while a
 * page under the ad base URL loads, and hides it when the page finishes or an error is reported.
 * Any other page is stopped as soon as it starts and sent to an external ACTION_VIEW handler.
 * shouldOverrideUrlLoading returns false, so every navigation reaches onPageStarted, where that
 * check is made.
 */
package syronor.hitpoint.lumo.advert;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.util.Log;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

final class AdWebViewClient extends WebViewClient {
	final AdPopup owner;

	AdWebViewClient(AdPopup owner) {
		this.owner = owner;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Log.i("html", "Finish");
		if (this.owner.progressBar != null) {
			this.owner.progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public void onPageStarted(WebView webview, String url, Bitmap favicon) {
		Log.i("html", "Started");
		// These logs read the owner's webView field rather than the view argument, so they assume
		// the owner still holds a WebView.
		Log.i("html", "Width = " + this.owner.webView.getWidth());
		Log.i("html", "Height = " + this.owner.webView.getHeight());

		// Prefix match on the ad base URL; any URL that does not begin with it leaves the WebView.
		if (url.startsWith("http://www.publisher.example/ad/")) {
			if (this.owner.progressBar != null) {
				this.owner.progressBar.setVisibility(View.VISIBLE);
			}
		} else {
			// Links leaving the ad pages are opened in an external browser
			this.owner.webView.stopLoading();
			Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			this.owner.activity.startActivity(intent);
		}
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		super.onReceivedError(view, errorCode, description, failingUrl);
		Log.i("html", "error");
		// The spinner is also hidden on error, so a failed load does not leave it spinning.
		if (this.owner.progressBar != null) {
			this.owner.progressBar.setVisibility(View.GONE);
		}
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		return false;
	}
}
