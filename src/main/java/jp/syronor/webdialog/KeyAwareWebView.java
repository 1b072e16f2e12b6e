/*
 * Web view that turns key releases into page scrolling or hiding the owning web dialog.
 */
package jp.syronor.webdialog;

import android.content.Context;
import android.view.KeyEvent;
import android.webkit.WebView;

final class KeyAwareWebView extends WebView {
    final ShowContentRunnable owner;

    KeyAwareWebView(ShowContentRunnable owner, Context context) {
        super(context);

        this.owner = owner;
    }

    @Override
    public final boolean onKeyUp(int keyCode, KeyEvent event) {
        // Key codes 19 and 20 both scroll one page down, and code 4 hides the dialog through the
        // content runnable's owner.
        switch (keyCode) {
            case 19: // fall through
            case 20:
                pageDown(false);
                break;

            case 4:
                owner.owner.hide();
                break;

            default:
                break;
        }

        // After that, the key is handed to the WebView's own key handling and its result is
        // returned.
        return super.onKeyDown(keyCode, event);
    }
}
