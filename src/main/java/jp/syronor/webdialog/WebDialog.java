/*
 * Shows a web page inside a host activity, with a connection check first and progress and error
 * dialogs along the way. show starts a CheckConnectionTask, which on success posts a
 * ShowContentRunnable that fills the view fields, and hide stops and hides those views. The
 * loading flag guards both, so a second show during a check does nothing and hide acts only after
 * a show. Other threads post UI work through the activity's runOnUiThread.
 */
package jp.syronor.webdialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.LinearLayout;

import java.lang.ref.WeakReference;

public class WebDialog {
    /**
     * Held weakly so this object does not keep the activity alive, which means getActivity can
     * return null once the activity is gone.
     */
    private WeakReference activityRef;
    ProgressDialog progressDialog;
    WebView webView;
    Button retryButton;
    LinearLayout container;

    boolean loading = false;

    public WebDialog(Activity activity) {
        this.activityRef = new WeakReference(activity);
    }

    final Activity getActivity() {
        return (Activity) activityRef.get();
    }

    /**
     * Hook for subclasses, called when the dialog is hidden or the connection check fails; it does
     * nothing by default.
     */
    public void onHidden() {
    }

    public final void show(ViewGroup viewGroup) {
        if (!loading) {
            loading = true;
            (new CheckConnectionTask(this, viewGroup)).execute();
        }
    }

    public final void hide() {
        if (loading) {
            loading = false;
            if (webView != null) {
                webView.setVisibility(View.GONE);
                webView.stopLoading();
                // Clearing both clients detaches page callbacks from the stopped view.
                webView.setWebChromeClient(null);
                webView.setWebViewClient(null);
            }
            if (retryButton != null) {
                retryButton.setVisibility(View.GONE);
            }
            if (container != null) {
                container.setVisibility(View.GONE);
            }
            onHidden();
        }
    }

    public final void showError(String str) {
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setMessage(str);
        builder.setTitle("");
        builder.setPositiveButton("OK", null);
        // The builder is prepared here and shown on the UI thread because this is also called from
        // the background check task.
        getActivity().runOnUiThread(new ShowAlertRunnable(this, builder));
    }

    public final void showProgress(String str) {
        getActivity().runOnUiThread(new ShowProgressRunnable(this, str));
    }

    public final void dismissProgress() {
        getActivity().runOnUiThread(new DismissProgressRunnable(this));
    }
}
