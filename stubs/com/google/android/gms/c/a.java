// Stand-in for Google Cloud Messaging's client (shrunk name com.google.android.gms.c.a): the push service is absent here.
package com.google.android.gms.c;

import android.content.Context;

import java.io.IOException;

public class a {

	a() {
	}

	/** getInstance */
	public static a a(Context context) {
		return new a();
	}

	/** register: no push service to register with */
	public String a(String senderId) throws IOException {
		throw new IOException("SERVICE_NOT_AVAILABLE");
	}
}
