/* Plain stand-in for the ad service's banner sizes: only the one the app uses. */
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * BANNER has no dimensions here, unlike the real 320x50 banner.
	 */
	public static final AdSize BANNER = new AdSize();

	private AdSize() {
	}
}
