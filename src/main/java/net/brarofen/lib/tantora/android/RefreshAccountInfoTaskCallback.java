/*
 * UI-thread listener for RefreshAccountInfoTask: onProgress only after a login step, then either
 * onFinish or onError.
 */
package net.brarofen.lib.tantora.android;

import net.brarofen.lib.tantora.engine.core.My;

public interface RefreshAccountInfoTaskCallback {
	void onFinish(My my);

	/** errorCode: -2 アクセス制限中、-1 ログインできない、-3 読み込みの失敗 */
	void onError(My my, int errorCode);

	/** ログインできた */
	void onProgress(My my);
}
