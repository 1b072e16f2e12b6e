/*
 * Replaces the activity's progress dialog with a new non-cancelable spinner that shows message,
 * then restarts a 60-second timeout that runs ProgressTimeoutRunnable.
 */
package jp.syronor.billing;

import android.app.ProgressDialog;

final class ProgressDialogRunnable implements Runnable {
    final SyronorBillingBaseActivity activity;
    final String message;

    ProgressDialogRunnable(SyronorBillingBaseActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        // The old dialog is dismissed before the field is overwritten, so it is not left on
        // screen.
        if (this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
        }
        this.activity.progressDialog = new ProgressDialog(this.activity);
        this.activity.progressDialog.setMessage(this.message);
        this.activity.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        this.activity.progressDialog.setCancelable(false);
        this.activity.progressDialog.show();
        // Removing the pending timeout first means only the newest dialog's 60000 ms countdown can
        // fire.
        if (this.activity.timeoutRunnable != null) {
            this.activity.handler.removeCallbacks(this.activity.timeoutRunnable);
            this.activity.timeoutRunnable = null;
        }
        this.activity.timeoutRunnable = new ProgressTimeoutRunnable(this);
        this.activity.handler.postDelayed(this.activity.timeoutRunnable, 60000L);
    }
}
