// Stand-in for the Android support library's notification builder (shrunk name ax), over android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class ax {
	final Notification.Builder builder;

	public ax(Context context) {
		builder = new Notification.Builder(context);
	}

	/** setSmallIcon */
	public final ax a(int icon) {
		builder.setSmallIcon(icon);
		return this;
	}

	/** setContentTitle */
	public final ax a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	/** setLargeIcon */
	public final ax a(Bitmap icon) {
		builder.setLargeIcon(icon);
		return this;
	}

	/** setContentText */
	public final ax b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	/** setContentIntent */
	public final ax a(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	/** build */
	public final Notification a() {
		return builder.build();
	}
}
