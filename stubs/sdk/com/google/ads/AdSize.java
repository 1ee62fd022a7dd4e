// Stand-in for the AdMob SDK's AdSize: the two banner sizes MainActivity picks from.
package com.google.ads;

public final class AdSize {
	public static final AdSize BANNER = new AdSize();
	public static final AdSize SMART_BANNER = new AdSize();

	/**
	 * Unlike AdMob's sizes, these carry no width or height.
	 */
	private AdSize() {
	}
}
