/*
 * When run, shows a progress message on the listener's activity first, then calls
 * initBillingHandler.
 */
package jp.syronor.billing;

final class OwnerResumeRunnable implements Runnable {
    final PurchaseDialogListener outer;

    OwnerResumeRunnable(PurchaseDialogListener purchaseDialogListener) {
        this.outer = purchaseDialogListener;
    }

    @Override
    public final void run() {
        this.outer.activity.showProgress(this.outer.activity.getString(StringIds.f));
        this.outer.activity.initBillingHandler();
    }
}
