/*
 * Fetches update.txt through InfoFileTask and hands the trimmed text, or null on a failed read,
 * straight to the callback; parsing the version code is left to the caller.
 */
package net.brarofen.ttbrowser.tasks;

import net.brarofen.lib.tantora.engine.core.Net;

/**
 * アプリの最新版を確認する。"バージョンコード|メッセージ"。読めなければ null。
 */
public class CheckForUpdateTask extends InfoFileTask {

	public interface Callback {
		void onFinish(String versionText);
	}

	private final Callback callback;

	public CheckForUpdateTask(Net net, Callback callback) {
		super(net, "update.txt");
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(String versionText) {
		callback.onFinish(versionText);
	}
}
