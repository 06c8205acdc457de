/* Stand-in for the Mobile Ads banner size, which no registry here serves. */
package com.google.android.gms.ads;

public final class AdSize {
	/**
	 * This size has no width or height here, unlike Mobile Ads, whose smart banner is full width
	 * with a height that depends on the screen.
	 */
	public static final AdSize SMART_BANNER = new AdSize();
}
