// Stand-in for Google Cloud Messaging's client: the push service is absent here, unless a test installs Play services
// (GooglePlayServicesUtil.install); then it hands out a registration id per sender and app, the same one on each
// registration until a test calls renew().
package com.google.android.gms.gcm;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class GoogleCloudMessaging {
	/** sender id + package → registration id */
	private static final Map<String, String> ids = new HashMap<String, String>();

	private final Context context;

	GoogleCloudMessaging(Context context) {
		this.context = context;
	}

	public static GoogleCloudMessaging getInstance(Context context) {
		return new GoogleCloudMessaging(context);
	}

	/** Test only: the service forgets its ids, so the next registration gets a new one. */
	public static synchronized void renew() {
		ids.clear();
	}

	/** The registration id of this app for the sender */
	public String register(String senderId) throws IOException {
		// Takes one sender, where the library's register takes several (varargs); the id is made
		// here, not by the push service.
		if (com.google.android.gms.common.GooglePlayServicesUtil.isGooglePlayServicesAvailable(context) != 0) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		synchronized (GoogleCloudMessaging.class) {
			String key = senderId + "/" + context.getPackageName();
			String id = ids.get(key);
			if (id == null) {
				id = "APA91" + UUID.randomUUID().toString().replace("-", "");
				ids.put(key, id);
			}
			return id;
		}
	}
}
