/*
 * A PopupWindow whose whole content is one TextView, used to float short text over the center of a
 * parent view. The setters style that TextView, and showParentCenter shows it or shows it again.
 */
package net.brarofen.lib.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupWindow;
import android.widget.TextView;

/**
 * ビューの中央に浮かぶ短いメッセージ（ダメージ値など）
 */
public class MessagePopupWindow extends PopupWindow {

	private final TextView textView;

	public MessagePopupWindow(Context context) {
		super(context);
		textView = new TextView(context);
		setContentView(textView);
		setWidth(ViewGroup.LayoutParams.WRAP_CONTENT);
		setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
		// A null background shows only the text, and touches pass through to the window below.
		setBackgroundDrawable(null);
		setTouchable(false);
	}

	public void setTextColor(int color) {
		textView.setTextColor(color);
	}

	public void setTypeface(Typeface typeface) {
		textView.setTypeface(typeface);
	}

	public void setTextSize(float size) {
		textView.setTextSize(size);
	}

	public void setMessage(String message) {
		textView.setText(message);
	}

	public void showParentCenter(View parent) {
		// PopupWindow.showAtLocation does nothing while the popup is already showing, so it is
		// dismissed first to appear again with the new text and style.
		if (isShowing()) {
			dismiss();
		}
		showAtLocation(parent, Gravity.CENTER, 0, 0);
	}
}
