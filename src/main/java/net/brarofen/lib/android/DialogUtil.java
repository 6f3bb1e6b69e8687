/*
 * Shows the app's common dialogs: yes/no confirm, OK message, custom view, text prompt, item list,
 * single choice with two action buttons, date picker, progress dialog and toast. Each show method
 * returns once the dialog is on screen, and the choice arrives later through a small callback
 * type. A message containing '<' is rendered as HTML. The only shared state is the one progress
 * dialog, which showProgressDialog replaces and hideProgressDialog dismisses.
 */
package net.brarofen.lib.android;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.Html;
import android.view.Gravity;
import android.view.View;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

/**
 * よく使うダイアログの表示
 */
public class DialogUtil {

	/** 表示中のプログレスダイアログ */
	private static ProgressDialog progressDialog;

	/** はい・いいえ・OK の通知。必要なものだけ上書きする */
	public static abstract class DialogCallback {
		/**
		 * The empty defaults let callers override only the buttons they handle.
		 */
		public void onYes() {
		}

		public void onNo() {
		}

		public void onOK() {
		}
	}

	public interface PromptDialogCallback {
		void onOK(String value);

		void onCancel();
	}

	public interface SelectionDialogCallback {
		void onSelected(int index);
	}

	public interface DatePickerDialogCallback {
		void onSelect(Date date);
	}

	/**
	 * Only a message containing '<' is parsed as HTML, so plain text keeps characters such as '&'
	 * as written. A null message passes through unchanged.
	 */
	private static CharSequence text(String msg) {
		return msg != null && msg.indexOf('<') != -1 ? Html.fromHtml(msg) : msg;
	}

	public static void showConfirmDialog(String msg, DialogCallback cb, Context ctx) {
		showConfirmDialog(msg, 0, cb, ctx);
	}

	/**
	 * The message view exists only after show() builds the dialog, so the size is applied
	 * afterwards. A textSize of 0 or below keeps the default size, and TextView.setTextSize(float)
	 * takes sp.
	 */
	public static void showConfirmDialog(String msg, int textSize, final DialogCallback cb, Context ctx) {
		AlertDialog dialog = new AlertDialog.Builder(ctx).setMessage(text(msg))
				.setPositiveButton("はい", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						// cb may be null; the button then only closes the dialog.
						if (cb != null) cb.onYes();
					}
				}).setNegativeButton("いいえ", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (cb != null) cb.onNo();
					}
				}).show();
		TextView message = (TextView) dialog.findViewById(android.R.id.message);
		if (textSize > 0 && message != null) {
			message.setTextSize(textSize);
		}
	}

	public static void showMessageDialog(String msg, DialogCallback cb, Context ctx) {
		showMessageDialog(null, msg, cb, ctx);
	}

	/**
	 * Not cancelable, so back and outside taps do not close it; OK is the only way out and onOK
	 * always runs if cb is set. A null title shows no title bar.
	 */
	public static void showMessageDialog(String title, String msg, final DialogCallback cb, Context ctx) {
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(text(msg)).setCancelable(false)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (cb != null) cb.onOK();
					}
				}).show();
	}

	public static void showCustomDialog(String title, View view, boolean withCancel, final DialogCallback cb, Context ctx) {
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx).setTitle(title).setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						if (cb != null) cb.onOK();
					}
				});
		// A negative button with a null listener only dismisses, and no callback is called.
		if (withCancel) {
			builder.setNegativeButton("キャンセル", null);
		}
		builder.show();
	}

	public static void showPromptDialog(String title, String msg, PromptDialogCallback cb, Context ctx) {
		showPromptDialog(title, msg, "", cb, ctx);
	}

	/**
	 * Unlike the confirm dialogs, cb must not be null. The dialog stays cancelable, so closing it
	 * with back calls neither onOK nor onCancel.
	 */
	public static void showPromptDialog(String title, String msg, String defaultValue, final PromptDialogCallback cb, Context ctx) {
		final EditText input = new EditText(ctx);
		input.setText(defaultValue);
		new AlertDialog.Builder(ctx).setTitle(title).setMessage(text(msg)).setView(input)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						cb.onOK(input.getText().toString());
					}
				}).setNegativeButton("キャンセル", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface d, int which) {
						cb.onCancel();
					}
				}).show();
	}

	public static void showSelectionDialog(String msg, String[] items, final SelectionDialogCallback cb, Context ctx) {
		// msg becomes the title. Tapping an item closes the list and passes its index.
		new AlertDialog.Builder(ctx).setTitle(msg).setItems(items, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				cb.onSelected(which);
			}
		}).show();
	}

	public static void showSingleChoiceDialog2(String title, String[] items, int checked, String label1,
			SelectionDialogCallback cb1, String label2, SelectionDialogCallback cb2, Context ctx) {
		showSingleChoiceDialog3(title, null, items, checked, label1, cb1, label2, cb2, false, ctx);
	}

	/**
	 * 1つ選ぶダイアログ。ボタンには選んだ位置を渡し、何も選ばれていなければ -1。
	 */
	public static void showSingleChoiceDialog3(String title, String msg, String[] items, int checked, String label1,
			final SelectionDialogCallback cb1, String label2, final SelectionDialogCallback cb2, boolean withCancel, Context ctx) {
		// A one-element array lets the click listeners update the choice. It starts at checked, so
		// with checked = -1 and no tap, pressing label1 gives cb1.onSelected(-1).
		final int[] selected = { checked };
		AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
		// With a message, the title and message share one custom header TextView, since setMessage
		// would replace the choice list. The padding is in pixels.
		if (msg == null) {
			builder.setTitle(title);
		} else {
			TextView header = new TextView(ctx);
			header.setPadding(24, 24, 24, 8);
			header.setText(title + "\n" + msg);
			builder.setCustomTitle(header);
		}
		builder.setSingleChoiceItems(items, checked, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				selected[0] = which;
			}
		}).setPositiveButton(label1, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				// cb1 and cb2 are called without a null check, so both are required.
				cb1.onSelected(selected[0]);
			}
		}).setNeutralButton(label2, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface d, int which) {
				cb2.onSelected(selected[0]);
			}
		});
		if (withCancel) {
			builder.setNegativeButton("キャンセル", null);
		}
		builder.show();
	}

	public static void showCalendarDialog(Date date, final DatePickerDialogCallback cb, Context ctx) {
		// A null date opens the picker on today.
		Calendar cal = Calendar.getInstance();
		if (date != null) {
			cal.setTime(date);
		}
		new DatePickerDialog(ctx, new DatePickerDialog.OnDateSetListener() {
			@Override
			public void onDateSet(DatePicker view, int year, int month, int day) {
				// Only year, zero-based month and day are set, so the returned Date keeps the
				// current time of day.
				Calendar selected = Calendar.getInstance();
				selected.set(year, month, day);
				cb.onSelect(selected.getTime());
			}
		}, cal.get(Calendar.YEAR), cal.get(Calendar.MONTH), cal.get(Calendar.DAY_OF_MONTH)).show();
	}

	public static ProgressDialog showProgressDialog(String msg, Context ctx) {
		// Dismisses any earlier dialog first, so only one is ever tracked and none is left
		// unreachable on screen.
		hideProgressDialog();
		progressDialog = new ProgressDialog(ctx);
		progressDialog.setMessage(msg);
		// Not cancelable, so only hideProgressDialog closes it.
		progressDialog.setCancelable(false);
		progressDialog.show();
		return progressDialog;
	}

	/**
	 * Does nothing when no dialog is shown.
	 */
	public static void hideProgressDialog() {
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public static void notifyMessage(String msg, Context ctx) {
		notifyMessage(msg, Gravity.CENTER, ctx);
	}

	/**
	 * Offsets are 0, so gravity alone places the toast; the shorter overload uses CENTER.
	 */
	public static void notifyMessage(String msg, int gravity, Context ctx) {
		Toast toast = Toast.makeText(ctx, msg, Toast.LENGTH_SHORT);
		toast.setGravity(gravity, 0, 0);
		toast.show();
	}
}
