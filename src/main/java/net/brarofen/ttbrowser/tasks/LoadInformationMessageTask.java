/*
 * Fetches information.txt via InfoFileTask and passes the trimmed text, or null, to the callback
 * without splitting it.
 */
package net.brarofen.ttbrowser.tasks;

import net.brarofen.lib.tantora.engine.core.Net;

/**
 * お知らせを読む。"ID|本文|…" の | 区切り。読めなければ null。
 */
public class LoadInformationMessageTask extends InfoFileTask {

	public interface Callback {
		void onFinish(String message);
	}

	private final Callback callback;

	public LoadInformationMessageTask(Net net, Callback callback) {
		super(net, "information.txt");
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(String message) {
		callback.onFinish(message);
	}
}
