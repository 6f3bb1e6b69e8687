/*
 * Fetches kill.txt through InfoFileTask and always calls the callback exactly once: with true and
 * the text after the prefix, or with false and a null message.
 */
package net.brarofen.ttbrowser.tasks;

import net.brarofen.lib.tantora.engine.core.Net;

/**
 * アプリの停止指示を確認する。kill.txt は "1|メッセージ"（停止）か "0"。
 * 読めなければ停止しない。
 */
public class CheckForKillTask extends InfoFileTask {

	public interface Callback {
		void onFinish(boolean killing, String message);
	}

	private final Callback callback;

	public CheckForKillTask(Net net, Callback callback) {
		super(net, "kill.txt");
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(String text) {
		// The text arrives trimmed and only the exact prefix "1|" counts, so a bare "1" gives
		// false, while "1|" gives true with an empty message.
		if (text != null && text.startsWith("1|")) {
			callback.onFinish(true, text.substring(2));
		} else {
			callback.onFinish(false, null);
		}
	}
}
