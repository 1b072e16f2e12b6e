// Stand-in for the Android support library's NotificationCompat, its Builder over android.app.Notification.Builder.
package android.support.v4.app;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

public class NotificationCompat {
	public static class Builder {
		final Notification.Builder builder;

		public Builder(Context context) {
			builder = new Notification.Builder(context);
		}

		public final Builder setSmallIcon(int icon) {
			builder.setSmallIcon(icon);
			return this;
		}

		public final Builder setContentTitle(CharSequence title) {
			builder.setContentTitle(title);
			return this;
		}

		public final Builder setLargeIcon(Bitmap icon) {
			builder.setLargeIcon(icon);
			return this;
		}

		public final Builder setContentText(CharSequence text) {
			builder.setContentText(text);
			return this;
		}

		public final Builder setContentIntent(PendingIntent intent) {
			builder.setContentIntent(intent);
			return this;
		}

		public final Notification build() {
			return builder.build();
		}
	}
}
