// Stand-in for the AdMob SDK's AdView: an empty banner view that loads no ad and tells its
// listener that no ad came.
package com.google.ads;

import android.app.Activity;
import android.util.Log;
import android.widget.RelativeLayout;

public class AdView extends RelativeLayout implements Ad {
	private AdListener listener;

	public AdView(Activity activity, AdSize size, String adUnitId) {
		super(activity);
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Reports NO_FILL at once; AdMob's AdView would request an ad.
	 */
	public void loadAd(AdRequest request) {
		Log.d("AdView", "No ad loaded");
		if (listener != null) {
			listener.onFailedToReceiveAd(this, AdRequest.ErrorCode.NO_FILL);
		}
	}
}
