/*
 * Fills an ad container with a full-width dark gray label, "NO AD" unless a subclass passes
 * another text. Taps go to the callback. create adds the view and keeps a reference, and delete
 * removes that view from the container.
 */
package net.brarofen.lib.android.ads;

import android.app.Activity;
import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * 広告の代わりに枠へ置く表示。クリックはコールバックへ渡す。
 */
public class NoAd implements IAd {

	private final Activity activity;
	private final LinearLayout container;
	private final OnClickCallback callback;
	private final String label;
	private View view;

	public NoAd(Activity activity, LinearLayout container, OnClickCallback callback) {
		this(activity, container, callback, "NO AD");
	}

	/**
	 * Protected so subclasses can supply their own label.
	 */
	protected NoAd(Activity activity, LinearLayout container, OnClickCallback callback, String label) {
		this.activity = activity;
		this.container = container;
		this.callback = callback;
		this.label = label;
	}

	@Override
	public void create() {
		TextView tv = new TextView(activity);
		tv.setText(label);
		tv.setGravity(Gravity.CENTER);
		tv.setTextColor(Color.WHITE);
		tv.setBackgroundColor(Color.DKGRAY);
		// The minimum height is in pixels.
		tv.setMinHeight(100);
		tv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With a null callback, taps do nothing.
				if (callback != null) callback.onClick();
			}
		});
		// Kept so delete removes the view added here and leaves other children of the container
		// alone.
		view = tv;
		container.addView(tv, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
	}

	@Override
	public void delete() {
		// Calling it again, or before create, does nothing.
		if (view != null) {
			container.removeView(view);
			view = null;
		}
	}
}
