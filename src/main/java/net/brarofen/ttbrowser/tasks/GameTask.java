/*
 * Base for single game actions. execute runs doInBackground off the UI thread, which calls the
 * subclass's run and turns the outcome into a boolean. onPostExecute then receives that boolean on
 * the UI thread and picks onFinish or onError. Subclasses reach the shared My through the
 * protected field.
 */
package net.brarofen.ttbrowser.tasks;

import android.os.AsyncTask;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * ゲームへの操作を1つ裏で行い、終わったら onFinish、失敗したら onError を呼ぶ。
 */
public abstract class GameTask extends AsyncTask<Void, String, Boolean> {

	public interface Callback {
		void onFinish();

		void onError();
	}

	protected final My my;
	private final Callback callback;

	/**
	 * Package-private, so only task classes in this package can extend it.
	 */
	GameTask(My my, Callback callback) {
		this.my = my;
		this.callback = callback;
	}

	/** 裏で行う操作 */
	protected abstract void run() throws IOException;

	@Override
	protected Boolean doInBackground(Void... params) {
		try {
			run();
			return true;
		} catch (IOException | RuntimeException e) {
			return false;
		}
	}

	@Override
	protected void onPostExecute(Boolean ok) {
		// ok is never null here, because doInBackground only returns true or false; a cancelled
		// task gets neither callback.
		if (ok) {
			callback.onFinish();
		} else {
			callback.onError();
		}
	}
}
