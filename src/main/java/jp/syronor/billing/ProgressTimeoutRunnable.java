/*
 * Runs when the 60-second progress timeout fires: dismisses the activity's progress dialog if it
 * is still showing, then shows a localized message.
 */
package jp.syronor.billing;

final class ProgressTimeoutRunnable implements Runnable {
    final ProgressDialogRunnable outer;

    ProgressTimeoutRunnable(ProgressDialogRunnable progressDialogRunnable) {
        this.outer = progressDialogRunnable;
    }

    @Override
    public final void run() {
        if (this.outer.activity.progressDialog.isShowing()) {
            this.outer.activity.progressDialog.dismiss();
        }
        this.outer.activity.showMessage(this.outer.activity.getString(StringIds.w));
    }
}
