// Stand-in for the Android support library's v7 ActionBarActivity (shrunk names), over android.app.Activity's action bar.
package android.support.v7.app;

import android.support.v4.app.FragmentActivity;
import android.support.v7.widget.Toolbar;

public class ActionBarActivity extends FragmentActivity {

	/** setSupportActionBar */
	public final void a(Toolbar toolbar) {
		setActionBar(toolbar);
	}

	/** getSupportActionBar */
	public final ActionBar e() {
		// Never null, unlike the library's, which returns null when there is no action bar.
		return new ActionBar(getActionBar());
	}
}
