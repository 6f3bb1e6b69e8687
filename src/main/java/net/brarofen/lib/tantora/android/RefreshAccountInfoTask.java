/*
 * Refreshes one My in the background using a flag mask. A requested login runs first, and
 * onProgress follows a successful one. The remaining flags run next. On the UI thread, a result of
 * 0 goes to onFinish and any other to onError.
 */
package net.brarofen.lib.tantora.android;

import android.content.Context;
import android.os.AsyncTask;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * アカウントの情報を読み込む。execute の引数はフラグ（My.FLAG_*、たとえば 41 = ログイン・マイページ・アバター画像）。
 */
public class RefreshAccountInfoTask extends AsyncTask<Integer, My, Integer> {

	private final My my;
	private final RefreshAccountInfoTaskCallback callback;

	public RefreshAccountInfoTask(Context context, My my, RefreshAccountInfoTaskCallback callback) {
		this.my = my;
		this.callback = callback;
	}

	@Override
	protected Integer doInBackground(Integer... flags) {
		// Login runs apart so onProgress can fire between it and the rest. A nonzero login result
		// skips the other flags.
		if ((flags[0] & My.FLAG_LOGIN) != 0) {
			int rv = my.refreshAccountInfo(My.FLAG_LOGIN);
			if (rv != 0) {
				return rv;
			}
			publishProgress(my);
		}
		// FLAG_LOGIN is cleared so the login is not repeated.
		return my.refreshAccountInfo(flags[0] & ~My.FLAG_LOGIN);
	}

	@Override
	protected void onProgressUpdate(My... values) {
		// Passes the my field; the published values are not read.
		callback.onProgress(my);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result == 0) {
			callback.onFinish(my);
		} else {
			callback.onError(my, result);
		}
	}
}
