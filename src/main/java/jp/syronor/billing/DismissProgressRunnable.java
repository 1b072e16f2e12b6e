/*
 * Dismisses the activity's progress dialog if there is one and always clears the field, so a later
 * progress dialog starts from null.
 */
package jp.syronor.billing;

final class DismissProgressRunnable implements Runnable {
    final SyronorBillingBaseActivity activity;

    DismissProgressRunnable(SyronorBillingBaseActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void run() {
        if (this.activity.progressDialog != null) {
            this.activity.progressDialog.dismiss();
        }
        this.activity.progressDialog = null;
    }
}
