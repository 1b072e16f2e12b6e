// Stand-in for Google Play services' availability check: Play services are absent here, unless a test calls install().
package com.google.android.gms.common;

import android.content.Context;

public final class GooglePlayServicesUtil {
	/** Play services not installed */
	static final int SERVICE_MISSING = 1;

	private static boolean installed;

	/** Test only: Play services are on the device (true) or absent (false, as at the start). */
	public static synchronized void install(boolean present) {
		installed = present;
	}

	/** 0 = available */
	public static synchronized int isGooglePlayServicesAvailable(Context context) {
		return installed ? 0 : SERVICE_MISSING;
	}

	/** No installable Play services here */
	public static boolean isUserRecoverableError(int errorCode) {
		// Always false; the library answers true for missing, outdated or disabled services.
		return false;
	}
}
