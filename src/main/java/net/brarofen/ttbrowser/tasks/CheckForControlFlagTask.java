/*
 * Fetches flags.txt with the app's version code appended, through InfoFileTask. It then splits the
 * text on the bar on the UI thread and passes the fields to the callback only when their shape
 * checks pass.
 */
package net.brarofen.ttbrowser.tasks;

import android.content.Context;

import net.brarofen.lib.android.Common;
import net.brarofen.lib.tantora.engine.core.Net;

import org.apache.commons.lang3.math.NumberUtils;

/**
 * 広告の制御フラグを読む。flags.txt は | 区切りで
 * [0] 広告なし [1] モード [2] クリックで隠す [3] 隠す分数 [4] 広告タイプ [5] バナータイプ。
 * 読めないとき、項目が足りないとき、[3]〜[5] が数でないときは通知しない。
 */
public class CheckForControlFlagTask extends InfoFileTask {

	public interface Callback {
		void onFinish(String[] flags);
	}

	private final Callback callback;

	public CheckForControlFlagTask(Context context, Net net, Callback callback) {
		// The version code goes in as a query string, so each installed version requests its own
		// URL.
		super(net, "flags.txt?v=" + Common.getVersionCode(context));
		this.callback = callback;
	}

	@Override
	protected void onPostExecute(String text) {
		if (text != null) {
			// The bar is escaped because split takes a regex. Split also drops trailing empty
			// fields, so "0|1|1|15|1|0" gives six fields, but "0|1|1|15|1|" gives five and is
			// rejected.
			String[] flags = text.split("\\|");
			// isDigits fails on empty or signed text, so "15" passes and "-1" does not; fields 0
			// to 2 are not checked.
			if (flags.length >= 6 && NumberUtils.isDigits(flags[3]) && NumberUtils.isDigits(flags[4])
					&& NumberUtils.isDigits(flags[5])) {
				callback.onFinish(flags);
			}
		}
	}
}
