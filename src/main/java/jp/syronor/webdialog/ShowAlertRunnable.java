/*
 * Creates and shows a prepared alert dialog when posted to the UI thread, so callers on other
 * threads can build the dialog without showing it themselves.
 */
package jp.syronor.webdialog;

import android.app.AlertDialog;

final class ShowAlertRunnable implements Runnable {
    final WebDialog owner;
    final AlertDialog.Builder builder;

    ShowAlertRunnable(WebDialog owner, AlertDialog.Builder builder) {
        this.owner = owner;
        this.builder = builder;
    }

    @Override
    public final void run() {
        builder.create().show();
    }
}
