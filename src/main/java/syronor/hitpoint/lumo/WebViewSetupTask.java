/*
 * Switches the activity to its web view. It adds a close button, attaches a WebClient, loads the
 * Japanese url when language is 0 and the English url otherwise, shows webContainer, and marks the
 * game as suspended with returnFromWeb set.
 */
package syronor.hitpoint.lumo;

final class WebViewSetupTask implements Runnable {
    final GActivity activity;

    WebViewSetupTask(GActivity gActivity) {
        activity = gActivity;
    }

    @Override
    public final void run() {
        activity.addCloseButton();
        activity.webView.setWebViewClient(new WebClient(this));
        if (activity.gameState.language == 0) {
            activity.webView.loadUrl(activity.urlJa);
        } else {
            activity.webView.loadUrl(activity.urlEn);
        }
        activity.webShown = true;
        activity.setContentView(activity.webContainer);
        activity.gameState.returnFromWeb = true;
        activity.gameState.suspended = true;
    }
}
