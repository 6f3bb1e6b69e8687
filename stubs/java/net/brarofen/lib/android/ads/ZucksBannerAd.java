package net.brarofen.lib.android.ads;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the Zucks banner (no ad SDK here): one placeholder view in the container; a click
 * on it calls the OnClickCallback.
 */
public class ZucksBannerAd extends NoAd {

	public ZucksBannerAd(Activity activity, String unitId, int bannerType, LinearLayout container, OnClickCallback callback) {
		super(activity, container, callback, "AD (Zucks stand-in)");
	}
}
