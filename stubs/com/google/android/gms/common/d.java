// Stand-in for Google Play services' availability check (shrunk name com.google.android.gms.common.d): Play services are absent here.
package com.google.android.gms.common;

import android.content.Context;

public final class d {
	/** Play services not installed */
	static final int SERVICE_MISSING = 1;

	/** isGooglePlayServicesAvailable: 0 = available */
	public static int a(Context context) {
		return SERVICE_MISSING;
	}

	/** isUserRecoverableError: no installable Play services here */
	public static boolean a(int errorCode) {
		return false;
	}
}
