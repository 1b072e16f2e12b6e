/*
 * Closes the owner's progress dialog, if there is one, and clears the reference so the next
 * progress call starts fresh.
 */
package jp.syronor.webdialog;

final class DismissProgressRunnable implements Runnable {
    final WebDialog owner;

    DismissProgressRunnable(WebDialog owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        if (owner.progressDialog != null) {
            owner.progressDialog.dismiss();
        }

        owner.progressDialog = null;
    }
}
