package net.brarofen.lib.android.ads;

import android.app.Activity;

/**
 * STAND-IN for the AdMob reward video (no ad SDK here): it loads at once, and show() reports the
 * reward through the callback.
 */
public class AdmobRewardVideoAd implements IRewardVideoAd {

	private boolean loaded = false;
	private OnAdRewardCallback callback;

	public AdmobRewardVideoAd(Activity activity, String appId, String unitId) {
	}

	@Override
	public void load() {
		loaded = true;
	}

	@Override
	public boolean isLoaded() {
		return loaded;
	}

	@Override
	public boolean show(Activity activity) {
		if (!loaded) {
			return false;
		}
		loaded = false;
		if (callback != null) callback.onAdReward();
		return true;
	}

	@Override
	public void setAdRewardCallback(OnAdRewardCallback callback) {
		this.callback = callback;
	}
}
