package net.brarofen.lib.android.ads;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * STAND-IN for the AdMob banner (no ad SDK here): one placeholder view in the container; a click
 * on it calls the OnClickCallback.
 */
public class AdmobBannerAd extends NoAd {

	public AdmobBannerAd(Activity activity, String unitId, LinearLayout container, OnClickCallback callback) {
		this(activity, unitId, 0, container, callback);
	}

	public AdmobBannerAd(Activity activity, String unitId, int bannerType, LinearLayout container, OnClickCallback callback) {
		super(activity, container, callback, "AD (AdMob stand-in)");
	}
}
