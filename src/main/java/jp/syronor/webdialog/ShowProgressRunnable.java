/*
 * Shows a progress dialog with the given message that the user cannot cancel. Any dialog already
 * open is closed first, so the owner references only one at a time.
 */
package jp.syronor.webdialog;

import android.app.ProgressDialog;

final class ShowProgressRunnable implements Runnable {
    final WebDialog owner;
    final String message;

    ShowProgressRunnable(WebDialog owner, String message) {
        this.owner = owner;
        this.message = message;
    }

    @Override
    public final void run() {
        if (owner.progressDialog != null) {
            owner.progressDialog.dismiss();
        }

        owner.progressDialog = new ProgressDialog(owner.getActivity());
        owner.progressDialog.setMessage(message);
        // Because it cannot be cancelled, it stays open until dismissProgress replaces or closes
        // it.
        owner.progressDialog.setCancelable(false);
        owner.progressDialog.show();
    }
}
