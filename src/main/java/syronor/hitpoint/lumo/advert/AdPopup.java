/*
 * Runs an ad popup anchored to the activity window, shown either as a full-width web panel at the
 * bottom or as a small animated icon. The constructor restores the stored version, height, page
 * name and expanded flag from preferences and measures the visible window. If a network is
 * connected, it starts a VersionResultTask that later builds every view and the PopupWindow on the
 * UI thread. Until that happens ready is false, so show only sets pendingShow, and the task
 * replays the show once it finishes. The task, the touch listeners and the icon read and write
 * this object's package-visible fields directly.
 */
package syronor.hitpoint.lumo.advert;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Rect;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

public final class AdPopup {
	private final int wrapSize = WindowManager.LayoutParams.WRAP_CONTENT; // -2;
	private final int matchSize = WindowManager.LayoutParams.MATCH_PARENT; // -1;
	private final String versionUrl = "http://www.publisher.example/ad/get_ver.php?";
	/**
	 * Base for every ad page URL: htmlName is appended to it here and in the task and web client.
	 */
	private final String adBaseUrl = "http://www.publisher.example/ad/";
	
	/**
	 * Height in pixels of the web area, restored from preferences or taken from an UPDATE reply.
	 * The close tab, the container height and the icon's frame scale are all derived from it.
	 */
	public int adHeight = 0;
	
	Activity activity = null;
	private SharedPreferences prefs;
	/**
	 * Shared editor that the task and both touch listeners write through; each write is followed
	 * by commit().
	 */
	SharedPreferences.Editor prefsEditor;
	PopupWindow popup;
	NewsIconView icon;
	LinearLayout panel;

	RelativeLayout container;
	ImageView closeButton;
	ProgressBar progressBar;
	LinearLayout progressContainer;
	WebView webView;
	WebViewClient webViewClient;
	WebChromeClient chromeClient;
	RelativeLayout webContainer;
	private VersionCheckTask versionTask;

	String packageName = "";
	/**
	 * ready turns false when a version check starts and is set true again only by an UPDATE reply
	 * or by an OK reply with a stored version. pendingShow records a show call made while ready is
	 * false.
	 */
	boolean ready,pendingShow;
	/**
	 * Persisted under OPEN_FLAG. It defaults to true, so the first run shows the expanded panel;
	 * false means the collapsed icon.
	 */
	boolean expanded;
	/**
	 * screenWidth and screenHeight are the size of the window's visible display frame and are sent
	 * with the version request.
	 */
	int offsetX, offsetY, screenWidth, screenHeight;
	boolean centered;
	String locale;
	/**
	 * An empty advVersion means no ad version was ever stored; an OK reply then builds nothing.
	 */
	String advVersion = "";
	String deviceModel = "";
	String htmlName = "";

	public AdPopup(Activity activity, String locale) {

		this.activity = activity;
		this.locale = locale;

		prefs = this.activity.getSharedPreferences("SYRONOR_ADVER",Activity.MODE_PRIVATE);
		prefsEditor = prefs.edit();
		
		ready = true;
		pendingShow = false;
		advVersion = prefs.getString("ADV_VER_KEY","");
		adHeight = prefs.getInt("HIGHT_VER_KEY",0);		
		htmlName = prefs.getString("HTML_NAME_KEY","");
		expanded = prefs.getBoolean("OPEN_FLAG",true);
		packageName = this.activity.getPackageName();
		offsetX = 0;
		offsetY = 0;
		centered = true;
		
		// The model name is URL-encoded because it is appended raw to the version query string. If
		// encoding fails, deviceModel stays empty.
		try {
			deviceModel = URLEncoder.encode(android.os.Build.MODEL, "utf-8");
		} catch (UnsupportedEncodingException e) {
			Log.d("error", "" + e);
		}

		// Measured before the task starts, because doInBackground reads these sizes to build its
		// request.
		View decorView = this.activity.getWindow().getDecorView();
		Rect displayFrame = new Rect();
		decorView.getWindowVisibleDisplayFrame(displayFrame);
		screenWidth = displayFrame.right - displayFrame.left;
		screenHeight = displayFrame.bottom - displayFrame.top;

		ConnectivityManager connectivityManager = (ConnectivityManager) this.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		
		// Without a connected network ready stays true but no popup is ever built, so show does
		// nothing while popup is null.
		if (networkInfo != null && networkInfo.isConnected()) {
			ready = false;
			
			if (versionTask != null) {
				versionTask.shutdown2();
				versionTask = null;
			}
			
			// The request runs in the background; VersionResultTask.onResult then builds the views
			// on the UI thread.
			versionTask = new VersionResultTask(this);

			if (versionTask != null) {				
				versionTask.execute(new String[]{"start"});
			}			
		}

	}

	/**
	 * Walks a view tree depth-first and detaches image, progress, thumb and background drawables
	 * from each view, so the views stop holding their bitmaps.
	 */
	private static void releaseDrawables(View view) {
		if (view instanceof ImageButton) {
			((ImageButton)view).setImageDrawable(null);
		} else if (view instanceof ImageView) {
			((ImageView)view).setImageDrawable(null);
		} else if (view instanceof SeekBar) {
			SeekBar seekBar = (SeekBar)view;
			seekBar.setProgressDrawable(null);
			seekBar.setThumb(null);
		}
		view.setBackgroundDrawable(null);

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup)view;
			int childCount = group.getChildCount();
			for (int i = 0; i < childCount; i++) {
				releaseDrawables(group.getChildAt(i));
			}
		}
	}

	/**
	 * Only hides the window; all views stay built so a later show can display them again.
	 */
	public final void dismiss() {
		if (popup!=null && popup.isShowing()) {
			popup.dismiss();
		}			
	}

	/**
	 * The position is stored before the ready check, so a show deferred through pendingShow is
	 * replayed with these values.
	 */
	public final void show(int offsetX, int offsetY, boolean centered) {
		this.centered = centered;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		
		if (ready) {
			if (popup != null) {

				// Centered mode ignores the given offsets. For example, show(50, 100, true) places
				// the collapsed icon at 0, 0.
				if (this.centered) {
					this.offsetX = 0;
					this.offsetY = 0;
				}
				
				// Expanded: full width, wrapped height, pinned to the bottom, and the ad page is
				// reloaded on every show. Collapsed: the icon is placed at the offsets with no
				// gravity.
				if (expanded) {					
					icon.setVisibility(View.GONE);
					panel.setVisibility(View.VISIBLE);					
					popup.setWindowLayoutMode(matchSize, wrapSize);				
					popup.showAtLocation(activity.getWindow().getDecorView(),Gravity.BOTTOM, 0, 0);
					webView.loadUrl(adBaseUrl + htmlName);
				} else {
					icon.setVisibility(View.VISIBLE);
					panel.setVisibility(View.GONE);
					popup.setWindowLayoutMode(wrapSize, wrapSize);
					popup.showAtLocation(activity.getWindow().getDecorView(), Gravity.NO_GRAVITY, this.offsetX, this.offsetY);
				}			
			}
		} else {
			// The task checks this flag after building the popup and shows it then.
			pendingShow = true;
		}
	}

	/**
	 * Tears everything down in one pass; after this call show does nothing, because popup is null.
	 */
	public final void release() {

		if (versionTask != null) {
			versionTask.shutdown2();
			versionTask = null;
		}
		
		// removeAllViews runs before releaseDrawables, so releaseDrawables reaches only the
		// container's own drawables, and the WebView is detached before it is destroyed.
		if (webContainer != null) {
			webContainer.removeAllViews();
			releaseDrawables(webContainer);
			webContainer = null;
		}

		if (webView != null) {
			// The clients are unset before destroy so no late page callback reaches this object.
			webView.setWebChromeClient(null);
			webView.setWebViewClient(null);
			webView.destroy();
			webView = null;
		}

		if (closeButton != null) {
			releaseDrawables(closeButton);
			closeButton = null;
		}

		if (progressBar != null) {
			progressBar = null;
		}

		if (progressContainer != null) {
			progressContainer.removeAllViews();
			releaseDrawables(progressContainer);
			progressContainer = null;
		}
		
		if (icon != null) {
			// stopAnimation also recycles the icon's frame bitmaps.
			icon.stopAnimation();
			releaseDrawables(icon);
			icon = null;
		}

		if (panel != null) {
			panel.removeAllViews();
			releaseDrawables(panel);
			panel = null;
		}

		if (container != null) {
			container.removeAllViews();
			releaseDrawables(container);
			container = null;
		}

		// The reference is cleared even when the popup is not showing.
		if (popup != null) {
			if (popup.isShowing()) {
				popup.setBackgroundDrawable(null);
				popup.dismiss();
			}
			popup = null;
		}

		System.gc();
	}

}
