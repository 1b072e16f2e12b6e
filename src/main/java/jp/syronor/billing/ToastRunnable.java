/*
 * Each time it runs, shows the stored message as a short Toast, with the activity as its context.
 */
package jp.syronor.billing;

import android.widget.Toast;

final class ToastRunnable implements Runnable {
    final SyronorBillingBaseActivity activity;
    final String message;

    ToastRunnable(SyronorBillingBaseActivity activity, String message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public final void run() {
        Toast.makeText(this.activity, this.message, Toast.LENGTH_SHORT).show();
    }
}
