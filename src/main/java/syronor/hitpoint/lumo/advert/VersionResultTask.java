/*
 * Turns the version reply into the popup's view tree on the UI thread. A reply containing UPDATE
 * stores the new version, height and page name and then builds the views. A reply containing OK
 * builds the same views from the stored values, but only when a version was stored before. Each
 * build sets ready and creates the icon, a panel with the close tab above a white web container, a
 * transparent WebView with a spinner over it, and a RelativeLayout holding icon and panel as the
 * content of a new PopupWindow. Any other reply, including the empty one from a failed request,
 * leaves ready false and nothing built. Finally, a show requested during the check is replayed.
 */
package syronor.hitpoint.lumo.advert;

import android.graphics.Color;
import android.os.Build;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;

import syronor.hitpoint.lumo.R;

final class VersionResultTask extends VersionCheckTask {
	final AdPopup owner3;

	VersionResultTask(AdPopup owner) {
		super(owner);
		this.owner3 = owner;
	}

	@Override
	public void onResult(String returnStr) {
		String[] dat;
		
		if (returnStr != null) {
			// An update answer is "UPDATE,<version>,<height>,<html name>"
			if (returnStr.indexOf("UPDATE") != -1) {
				// A limit of 0 drops trailing empty fields. Example: "UPDATE,3,192,top.html" gives
				// advVersion "3", adHeight 192 and htmlName "top.html".
				dat = returnStr.split(",", 0);
				if (dat.length > 1) {
					this.owner3.advVersion = dat[1];
					// A height that is not a number throws NumberFormatException out of onResult.
					this.owner3.adHeight = Integer.parseInt(dat[2]);
					this.owner3.htmlName = dat[3];
					this.owner3.prefsEditor.putString("ADV_VER_KEY",this.owner3.advVersion);
					
					this.owner3.prefsEditor.putInt("HIGHT_VER_KEY",this.owner3.adHeight);
					this.owner3.prefsEditor.putString("HTML_NAME_KEY",this.owner3.htmlName);
					// commit writes synchronously, so the new values are stored even if the popup
					// is never shown.
					this.owner3.prefsEditor.commit();
					
					Log.i("updataOK", "webHight=" + this.owner3.adHeight + " dat[2]=" + dat[2] + " dat[3]=" + dat[3]);

					if (this.owner3.webView != null) {
						// Pages load with LOAD_CACHE_ELSE_NETWORK, which serves any cached copy;
						// clearing the cache makes a new version fetch fresh content.
						this.owner3.webView.clearCache(true);
					}

				}
				// Set even when the reply had only one field; the views are then built from the
				// restored values.
				this.owner3.ready = true;
				// The icon is built after adHeight is updated, because its frame scale is computed
				// from adHeight in its constructor.
				this.owner3.icon = new OpenIcon(this.owner3,this.owner3.activity);
				this.owner3.panel = new LinearLayout(this.owner3.activity);
				this.owner3.panel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				this.owner3.panel.setOrientation(LinearLayout.VERTICAL);
				this.owner3.panel.setBackgroundColor(Color.argb(0, 0, 0, 0));
				this.owner3.panel.setGravity(Gravity.RIGHT);
				// The panel starts hidden and becomes visible below only in the expanded state.
				this.owner3.panel.setVisibility(View.GONE);

				this.owner3.closeButton = new ImageView(this.owner3.activity);
				this.owner3.closeButton.setImageResource(R.drawable.close_tab);

				// Width is two thirds and height one third of adHeight, dividing first. Example:
				// 192 gives 128 by 64, and 100 gives 66 by 33.
				this.owner3.closeButton.setLayoutParams(new ViewGroup.LayoutParams(this.owner3.adHeight / 3 * 2,this.owner3.adHeight / 3));
				this.owner3.closeButton.setOnTouchListener(new CloseTouchListener(this.owner3));
				this.owner3.panel.addView(this.owner3.closeButton);

				this.owner3.webContainer = new RelativeLayout(this.owner3.activity);
				// The white background covers exactly the adHeight strip under the close tab.
				this.owner3.webContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,this.owner3.adHeight));
				this.owner3.webContainer.setBackgroundColor(Color.argb(255, 255, 255, 255));
				this.owner3.webContainer.setGravity(Gravity.CENTER);

				this.owner3.webView = new WebView(this.owner3.activity);
				// setLayerType exists only from Honeycomb on, so older devices skip the call.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
					this.owner3.webView.setLayerType(View.LAYER_TYPE_SOFTWARE,null);
				}
				this.owner3.webView.setBackgroundColor(Color.argb(0, 0, 0, 0));				
				this.owner3.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,this.owner3.adHeight));
				this.owner3.webViewClient = new AdWebViewClient(this.owner3);
				this.owner3.chromeClient = new AdChromeClient(this.owner3);
				this.owner3.webView.getSettings().setJavaScriptEnabled(true);
				this.owner3.webView.getSettings().setUseWideViewPort(true);
				this.owner3.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
				this.owner3.webView.setVerticalScrollbarOverlay(true);
				this.owner3.webView.setHorizontalScrollBarEnabled(false);
				this.owner3.webView.setWebChromeClient(this.owner3.chromeClient);
				this.owner3.webView.setWebViewClient(this.owner3.webViewClient);
				// The page loads now, while the popup is still hidden; each expanded show reloads
				// it.
				this.owner3.webView.loadUrl("http://www.publisher.example/ad/" + this.owner3.htmlName);
				this.owner3.webContainer.addView(this.owner3.webView);

				// The spinner's container is added after the WebView in the same RelativeLayout
				// and has the same height, so the spinner is drawn centered over the page.
				// AdWebViewClient shows and hides it.
				this.owner3.progressContainer = new LinearLayout(this.owner3.activity);
				this.owner3.progressContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,this.owner3.adHeight));
				this.owner3.progressContainer.setBackgroundColor(Color.argb(0, 0, 0, 0));
				this.owner3.progressContainer.setGravity(Gravity.CENTER);
				this.owner3.progressBar = new ProgressBar(this.owner3.activity);
				this.owner3.progressBar.setBackgroundColor(Color.argb(0, 0, 0, 0));			
				this.owner3.progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
				this.owner3.progressContainer.addView(this.owner3.progressBar);
				this.owner3.webContainer.addView(this.owner3.progressContainer);
				this.owner3.webContainer.setGravity(Gravity.CENTER);
				this.owner3.panel.addView(this.owner3.webContainer);
				// In the collapsed state the icon starts animating now, before the popup is shown.
				if (this.owner3.expanded) {
					this.owner3.icon.setVisibility(View.GONE);
					this.owner3.panel.setVisibility(View.VISIBLE);
				} else {
					if (this.owner3.ready) {
						this.owner3.icon.startAnimation();
					}
				}

				// The container height is the close tab plus the web area. For adHeight 192 this
				// is 64 + 192 = 256.
				int top = this.owner3.adHeight / 3 + this.owner3.adHeight;
				this.owner3.container = new RelativeLayout(this.owner3.activity);
				this.owner3.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,top));
				this.owner3.container.setBackgroundColor(Color.argb(0, 0, 0, 0));
				
				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 0, 0);
				// The icon and panel both sit at the container's top-left, and only one of them is
				// visible at a time.
				this.owner3.container.addView(this.owner3.icon,params);
				this.owner3.container.addView(this.owner3.panel);

				// setContentView below replaces the view passed here with container.
				this.owner3.popup = new PopupWindow(this.owner3.activity.getWindow().getDecorView());

				this.owner3.popup.setBackgroundDrawable(null);
				this.owner3.popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
				this.owner3.popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
				// Both dimensions wrap until a show sets the layout mode for the current state.
				this.owner3.popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
				this.owner3.popup.setContentView(this.owner3.container);

			} else if (returnStr.indexOf("OK") != -1) {
				// OK means the stored version is current. With no stored version there is nothing
				// to display, so ready stays false and no popup exists.
				if (!this.owner3.advVersion.equals("")) {
					this.owner3.ready = true;
					// This repeats the UPDATE branch's construction, so changes to one branch need
					// the same change in the other.
					this.owner3.icon = new OpenIcon(this.owner3,this.owner3.activity);
					this.owner3.panel = new LinearLayout(this.owner3.activity);
					this.owner3.panel.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
					this.owner3.panel.setOrientation(LinearLayout.VERTICAL);
					this.owner3.panel.setBackgroundColor(Color.argb(0, 0, 0, 0));					
					this.owner3.panel.setGravity(Gravity.RIGHT);
					this.owner3.panel.setVisibility(View.GONE);

					this.owner3.closeButton = new ImageView(this.owner3.activity);
					this.owner3.closeButton.setImageResource(R.drawable.close_tab);
					this.owner3.closeButton.setLayoutParams(new ViewGroup.LayoutParams((this.owner3.adHeight / 3 * 2),(this.owner3.adHeight / 3)));
					this.owner3.closeButton.setOnTouchListener(new CloseTouchListener(this.owner3));
					this.owner3.panel.addView(this.owner3.closeButton);

					this.owner3.webContainer = new RelativeLayout(this.owner3.activity);
					this.owner3.webContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,this.owner3.adHeight));
					this.owner3.webContainer.setBackgroundColor(Color.argb(255, 255, 255, 255));
					this.owner3.webContainer.setGravity(Gravity.CENTER);

					this.owner3.webView = new WebView(this.owner3.activity);
					if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
						this.owner3.webView.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
					}
					this.owner3.webView.setBackgroundColor(Color.argb(0, 0, 0, 0));					
					this.owner3.webView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,this.owner3.adHeight));
					this.owner3.webViewClient = new AdWebViewClient(this.owner3);
					this.owner3.chromeClient = new AdChromeClient(this.owner3);
					this.owner3.webView.getSettings().setJavaScriptEnabled(true);
					this.owner3.webView.getSettings().setUseWideViewPort(true);
					this.owner3.webView.getSettings().setCacheMode(WebSettings.LOAD_CACHE_ELSE_NETWORK);
					this.owner3.webView.setVerticalScrollbarOverlay(true);
					this.owner3.webView.setHorizontalScrollBarEnabled(false);
					this.owner3.webView.setWebChromeClient(this.owner3.chromeClient);
					this.owner3.webView.setWebViewClient(this.owner3.webViewClient);
					this.owner3.webView.loadUrl("http://www.publisher.example/ad/" + this.owner3.htmlName);							
					this.owner3.webContainer.addView(this.owner3.webView);

					this.owner3.progressContainer = new LinearLayout(this.owner3.activity);
					this.owner3.progressContainer.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,this.owner3.adHeight));
					this.owner3.progressContainer.setBackgroundColor(Color.argb(0, 0, 0, 0));
					this.owner3.progressContainer.setGravity(Gravity.CENTER);
					this.owner3.progressBar = new ProgressBar(this.owner3.activity);
					this.owner3.progressBar.setBackgroundColor(Color.argb(0, 0, 0, 0));
					this.owner3.progressBar.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT));
					this.owner3.progressContainer.addView(this.owner3.progressBar);
					this.owner3.webContainer.addView(this.owner3.progressContainer);
					this.owner3.webContainer.setGravity(Gravity.CENTER);
					this.owner3.panel.addView(this.owner3.webContainer);

					// Unlike the UPDATE branch, the collapsed state does not start the icon
					// animation here.
					if (this.owner3.expanded) {
						this.owner3.icon.setVisibility(View.GONE);
						this.owner3.panel.setVisibility(View.VISIBLE);
					}
					
					int top = this.owner3.adHeight / 3 + this.owner3.adHeight;
					this.owner3.container = new RelativeLayout(this.owner3.activity);
					this.owner3.container.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,top));
					this.owner3.container.setBackgroundColor(Color.argb(0, 0, 0, 0));					
					
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					params.setMargins(0, 0, 0, 0);
					this.owner3.container.addView(this.owner3.icon,params);
					this.owner3.container.addView(this.owner3.panel);

					this.owner3.popup = new PopupWindow(this.owner3.activity.getWindow().getDecorView());

					this.owner3.popup.setBackgroundDrawable(null);
					this.owner3.popup.setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
					this.owner3.popup.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
					this.owner3.popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					this.owner3.popup.setContentView(this.owner3.container);

				}
			}
		}

		// ready can be true here only when one of the branches above built popup. The replay
		// mirrors show but uses the stored offsets without zeroing them for centered mode.
		if (this.owner3.pendingShow && this.owner3.ready) {
			this.owner3.pendingShow = false;
			// The isShowing check keeps an already visible popup from being shown a second time.
			if (!this.owner3.popup.isShowing()) {
				if (this.owner3.expanded) {
					this.owner3.popup.setWindowLayoutMode(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);									
					this.owner3.popup.showAtLocation(this.owner3.activity.getWindow().getDecorView(),Gravity.BOTTOM, 0, 0);
					this.owner3.webView.loadUrl("http://www.publisher.example/ad/" + this.owner3.htmlName);
				} else {
					this.owner3.popup.setWindowLayoutMode(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
					this.owner3.popup.showAtLocation(this.owner3.activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, this.owner3.offsetX, this.owner3.offsetY);
				}
			}
		}
	}
}
