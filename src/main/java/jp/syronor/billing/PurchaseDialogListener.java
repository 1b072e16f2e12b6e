/*
 * When the age-check data arrives, hides the progress display and adds an AgeCheckFragment. The
 * fragment carries that data and an OwnerResumeRunnable that wraps this listener.
 */
package jp.syronor.billing;

final class PurchaseDialogListener extends AgeCheckCallback {
	final SyronorBillingBaseActivity activity;

	PurchaseDialogListener(SyronorBillingBaseActivity a) {
		activity = a;
	}

	@Override
	public final void onResult(AgeCheckData data) {
		activity.hideProgress();
		AgeCheckFragment frag = AgeCheckFragment.newInstance(data, new OwnerResumeRunnable(this));
		android.support.v4.app.FragmentTransaction trans = activity.d().a();
		trans.add(frag, null);
		trans.b();
	}
}
