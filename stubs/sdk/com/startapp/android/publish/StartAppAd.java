// Stand-in for the StartApp SDK's StartAppAd: loads no ad and tells its listener that no ad came.
package com.startapp.android.publish;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class StartAppAd implements Ad {
	public StartAppAd(Context context) {
	}

	public static void init(Context context, String developerId, String appId) {
		Log.d("StartAppAd", "init " + appId);
	}

	public static void showSlider(Activity activity) {
	}

	/**
	 * Fails at once; StartApp's SDK would request an ad.
	 */
	public void loadAd(AdEventListener listener) {
		Log.d("StartAppAd", "No ad loaded");
		listener.onFailedToReceiveAd(this);
	}

	public void showAd() {
	}
}
