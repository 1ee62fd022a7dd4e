// Stand-in for the StartApp SDK's entry point: nothing to set up here.
package com.startapp.android.publish;

import android.content.Context;
import android.util.Log;

public final class StartAppSDK {
	public static void init(Context context, String developerId, String appId, boolean returnAds) {
		Log.d("StartAppSDK", "init " + appId);
	}
}
