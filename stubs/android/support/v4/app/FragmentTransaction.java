// Stand-in for the Android support library's FragmentTransaction, over android.app.FragmentTransaction.
package android.support.v4.app;

public class FragmentTransaction {
	final android.app.FragmentTransaction transaction;

	FragmentTransaction(android.app.FragmentTransaction transaction) {
		this.transaction = transaction;
	}

	public FragmentTransaction add(Fragment fragment, String tag) {
		transaction.add(fragment, tag);
		return this;
	}

	/** commit; state loss allowed, as results can arrive after the activity saved its state */
	public final int b() {
		return transaction.commitAllowingStateLoss();
	}
}
