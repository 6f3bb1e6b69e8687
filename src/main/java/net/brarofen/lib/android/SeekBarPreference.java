/*
 * A DialogPreference holding an int from 0 to 100. Opening it builds a SeekBar from the current
 * progress, and a positive close passes the bar's value through the change listener before storing
 * it. The starting value is the persisted int, or else the XML default.
 */
package net.brarofen.lib.android;

import android.content.Context;
import android.content.res.TypedArray;
import android.preference.DialogPreference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.SeekBar;

/**
 * 0〜100 をシークバーで選ぶプリファレンス
 */
public class SeekBarPreference extends DialogPreference {

	/**
	 * In-memory copy of the value; setProgress keeps it equal to what is persisted.
	 */
	private int progress = 0;
	/**
	 * Set only when onCreateDialogView runs, which happens before onDialogClosed can read it.
	 */
	private SeekBar seekBar;

	public SeekBarPreference(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	/**
	 * Not clamped: a value outside 0..100 is persisted as given, and only the SeekBar display
	 * limits it.
	 */
	public void setProgress(int progress) {
		this.progress = progress;
		persistInt(progress);
	}

	@Override
	protected View onCreateDialogView() {
		seekBar = new SeekBar(getContext());
		seekBar.setMax(100);
		seekBar.setProgress(progress);
		return seekBar;
	}

	@Override
	protected void onDialogClosed(boolean positiveResult) {
		super.onDialogClosed(positiveResult);
		if (positiveResult) {
			int value = seekBar.getProgress();
			// A listener returning false keeps both the field and the stored value unchanged.
			if (callChangeListener(value)) {
				setProgress(value);
			}
		}
	}

	@Override
	protected Object onGetDefaultValue(TypedArray a, int index) {
		// Reads android:defaultValue as an int, 0 if it is not an integer.
		return a.getInt(index, 0);
	}

	@Override
	protected void onSetInitialValue(boolean restorePersistedValue, Object defaultValue) {
		// With a stored value, uses the persisted int, falling back to the current progress.
		// Otherwise it unboxes the XML default from onGetDefaultValue.
		progress = restorePersistedValue ? getPersistedInt(progress) : (Integer) defaultValue;
	}
}
