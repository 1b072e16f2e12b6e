/*
 * Builds the web dialog's views on the UI thread once the connection check passes: a black
 * container, an optional retry button and a key-aware web view that loads the content page. The
 * container goes into the caller's view group, or over the activity's content when no group was
 * given. Only the second case gets a retry button. The new views are stored on the owner so that
 * hide can later stop and hide them.
 */
package jp.syronor.webdialog;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import jp.syronor.billing.StringIds;

final class ShowContentRunnable implements Runnable {
    final WebDialog owner;
    final ViewGroup container;

    ShowContentRunnable(WebDialog owner, ViewGroup container) {
        this.owner = owner;
        this.container = container;
    }

    @Override
    public final void run() {
        owner.container = new LinearLayout(owner.getActivity());
        owner.container.setBackgroundColor(0xFF000000);

        if (container != null) {
            container.addView(owner.container);
        } else {
            // -1 for both dimensions makes the container fill the activity.
            owner.getActivity().addContentView(owner.container, new ViewGroup.LayoutParams(-1, -1));
        }

        LinearLayout linearLayout = owner.container;
        linearLayout.setOrientation(1);

        if (container == null) {
            owner.retryButton = new Button(owner.getActivity());
            owner.retryButton.setOnClickListener(new RetryClickListener(this));
            owner.retryButton.setText(StringIds.RETRY);
            // -2 for both dimensions sizes the button to its content.
            linearLayout.addView(owner.retryButton, -2, -2);
        }

        owner.webView = new KeyAwareWebView(this, owner.getActivity());
        linearLayout.addView(owner.webView);

        owner.webView.loadUrl("http://www.game-publisher.example/asct/asct.html");
        // Focus is requested so the web view receives the key events it handles.
        owner.webView.setFocusable(true);
        owner.webView.requestFocus();
    }
}
