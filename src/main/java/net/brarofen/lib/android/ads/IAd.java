/*
 * Banner slot: create places it, delete removes it, and OnClickCallback reports clicks.
 */
package net.brarofen.lib.android.ads;

/**
 * バナー広告
 */
public interface IAd {

	/** 広告がクリックされた */
	interface OnClickCallback {
		void onClick();
	}

	void create();

	void delete();
}
