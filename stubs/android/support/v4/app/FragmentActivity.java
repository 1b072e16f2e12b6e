// Stand-in for the Android support library's FragmentActivity (shrunk names), over android.app.Activity.
package android.support.v4.app;

import android.app.Activity;

public class FragmentActivity extends Activity {

	/** getSupportFragmentManager */
	public final p d() {
		// Each call builds a new wrapper over the platform manager.
		return new p(getFragmentManager());
	}
}
