// Stand-in for the Android support library's Fragment (shrunk names), over android.app.DialogFragment.
package android.support.v4.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

/**
 * Unlike the support library, where Fragment is a plain fragment, this stub extends the platform
 * DialogFragment.
 */
public class Fragment extends android.app.DialogFragment {

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		a(activity);
	}

	/** onAttach hook */
	public void a(Activity activity) {
	}

	/** setArguments */
	public final void e(Bundle args) {
		setArguments(args);
	}

	/** getArguments */
	public final Bundle k() {
		return getArguments();
	}

	/** setTargetFragment */
	public final void a(Fragment fragment, int requestCode) {
		setTargetFragment(fragment, requestCode);
	}

	/** getTargetFragment */
	public final android.app.Fragment l() {
		return getTargetFragment();
	}

	/** getActivity */
	public final FragmentActivity m() {
		return (FragmentActivity) getActivity();
	}

	/** getFragmentManager */
	public final p o() {
		return new p(getFragmentManager());
	}

	/** getString */
	public final String a(int resId) {
		return getString(resId);
	}

	/** startActivity */
	public final void a(Intent intent) {
		startActivity(intent);
	}
}
