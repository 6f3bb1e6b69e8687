/*
 * Fetches version.txt via InfoFileTask and hands the trimmed text, or null when the read failed,
 * to the callback.
 */
package net.brarofen.ttbrowser.tasks;

import net.brarofen.lib.tantora.engine.core.Net;

/**
 * User-Agent に付けるバージョン文字列を読む。読めなければ null。
 */
public class LoadTantoraVersionStringTask extends InfoFileTask {

	public interface Callback {
		void onFinish(String result);
	}

	private final Callback callback;

	public LoadTantoraVersionStringTask(Net net, Callback callback) {
		super(net, "version.txt");
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(String result) {
		callback.onFinish(result);
	}
}
