// Stand-in for the Android support library's FragmentManager (shrunk name p), over android.app.FragmentManager.
package android.support.v4.app;

import android.app.FragmentManager;

import java.util.List;

public class p {
	final FragmentManager manager;

	p(FragmentManager manager) {
		this.manager = manager;
	}

	/** beginTransaction */
	public final z a() {
		return new z(manager.beginTransaction());
	}

	/** getFragments */
	public final List c() {
		return manager.getFragments();
	}
}
