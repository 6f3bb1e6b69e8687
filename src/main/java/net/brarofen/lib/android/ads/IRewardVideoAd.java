/*
 * Reward video: load, check isLoaded, show on an Activity, and the callback reports the reward.
 */
package net.brarofen.lib.android.ads;

import android.app.Activity;

/**
 * リワード動画広告
 */
public interface IRewardVideoAd {

	/** 動画を見終えて報酬が得られた */
	interface OnAdRewardCallback {
		void onAdReward();
	}

	void load();

	boolean isLoaded();

	boolean show(Activity activity);

	void setAdRewardCallback(OnAdRewardCallback callback);
}
