// Stand-in for the Android support library's FragmentTransaction (shrunk name z), over android.app.FragmentTransaction.
package android.support.v4.app;

public class z extends FragmentTransaction {

	z(android.app.FragmentTransaction transaction) {
		super(transaction);
	}

	/** add */
	public final z a(Fragment fragment, String tag) {
		add(fragment, tag);
		return this;
	}
}
