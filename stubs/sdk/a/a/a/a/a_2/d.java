// Stand-in for the support library's notification builder: hands each call on to
// android.app.Notification.Builder.
package a.a.a.a.a_2;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;

public class d {
	private final Notification.Builder builder;

	public d(Context context) {
		builder = new Notification.Builder(context);
	}

	public d a(CharSequence title) {
		builder.setContentTitle(title);
		return this;
	}

	public d b(CharSequence text) {
		builder.setContentText(text);
		return this;
	}

	public d a(PendingIntent intent) {
		builder.setContentIntent(intent);
		return this;
	}

	public d a(int icon) {
		builder.setSmallIcon(icon);
		return this;
	}

	public d a(int max, int progress, boolean indeterminate) {
		builder.setProgress(max, progress, indeterminate);
		return this;
	}

	public Notification a() {
		return builder.build();
	}
}
