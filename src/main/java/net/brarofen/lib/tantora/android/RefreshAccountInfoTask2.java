/*
 * Runs refreshAccountInfo with the same flags on each My in list order on the background thread.
 * onProgress follows each success, and the first nonzero result stops the loop. onFinish or
 * onError always gets the whole list.
 */
package net.brarofen.lib.tantora.android;

import android.content.Context;
import android.os.AsyncTask;

import java.util.List;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * 複数のアカウントの情報を順に読み込む。最初のエラーで止まる。
 */
public class RefreshAccountInfoTask2 extends AsyncTask<Integer, Void, Integer> {

	private final List<My> myList;
	private final RefreshAccountInfoTaskCallback2 callback;

	public RefreshAccountInfoTask2(Context context, List<My> myList, RefreshAccountInfoTaskCallback2 callback) {
		this.myList = myList;
		this.callback = callback;
	}

	@Override
	protected Integer doInBackground(Integer... flags) {
		for (My my : myList) {
			int rv = my.refreshAccountInfo(flags[0]);
			// Later accounts are not refreshed; only the code is returned, and onError cannot tell
			// which account failed.
			if (rv != 0) {
				return rv;
			}
			publishProgress();
		}
		// An empty list reaches here at once, so onFinish runs with no onProgress.
		return 0;
	}

	@Override
	protected void onProgressUpdate(Void... values) {
		callback.onProgress(myList);
	}

	@Override
	protected void onPostExecute(Integer result) {
		if (result == 0) {
			callback.onFinish(myList);
		} else {
			callback.onError(myList, result);
		}
	}
}
