// Stand-in for the Android support library's DialogFragment (shrunk name h), over android.app.DialogFragment.
package android.support.v4.app;

import android.app.Dialog;
import android.os.Bundle;

public class h extends Fragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		return e();
	}

	/** onCreateDialog */
	public Dialog e() {
		return super.onCreateDialog(null);
	}

	/** dismiss */
	public final void a() {
		dismiss();
	}

	/** dismissAllowingStateLoss */
	public final void b() {
		dismissAllowingStateLoss();
	}

	/** getDialog */
	public final Dialog c() {
		return getDialog();
	}

	/** setCancelable */
	public final void a(boolean cancelable) {
		setCancelable(cancelable);
	}
}
