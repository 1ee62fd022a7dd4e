// Stand-in for the analytics SDK's entry (called as j.a() for the session and j.b() for events):
// it only logs.
package com.google.a.a.a;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public final class j {
	private static final j INSTANCE = new j();

	public static j a() {
		return INSTANCE;
	}

	public static j b() {
		return INSTANCE;
	}

	public void a(Context context) {
		Log.d("Analytics", "start " + context.getClass().getSimpleName());
	}

	public void b(Activity activity) {
		Log.d("Analytics", "stop " + activity.getClass().getSimpleName());
	}

	public void a(String category, String action, String label, Long value) {
		Log.d("Analytics", category + "/" + action + "/" + label + "/" + value);
	}
}
