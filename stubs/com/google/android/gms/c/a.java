// Stand-in for Google Cloud Messaging's client (shrunk name com.google.android.gms.c.a): the push service is absent here, unless
// a test installs Play services (com.google.android.gms.common.d.install); then it hands out a registration id per sender and
// app, the same one on each registration until a test calls renew().
package com.google.android.gms.c;

import android.content.Context;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

public class a {
	/** sender id + package → registration id */
	private static final Map<String, String> ids = new HashMap<String, String>();

	private final Context context;

	a(Context context) {
		this.context = context;
	}

	/** getInstance */
	public static a a(Context context) {
		return new a(context);
	}

	/** Test only: the service forgets its ids, so the next registration gets a new one. */
	public static synchronized void renew() {
		ids.clear();
	}

	/** register: the registration id of this app for the sender */
	public String a(String senderId) throws IOException {
		if (com.google.android.gms.common.d.a(context) != 0) {
			throw new IOException("SERVICE_NOT_AVAILABLE");
		}
		synchronized (a.class) {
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
