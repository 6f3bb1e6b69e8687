/*
 * UI-thread listener for RefreshAccountInfoTask2, always given the whole list: onProgress after
 * each account, then onFinish or onError.
 */
package net.brarofen.lib.tantora.android;

import java.util.List;

import net.brarofen.lib.tantora.engine.core.My;

public interface RefreshAccountInfoTaskCallback2 {
	void onFinish(List<My> myList);

	/** 最初に失敗したアカウントのエラーコード（RefreshAccountInfoTaskCallback.onError と同じ） */
	void onError(List<My> myList, int errorCode);

	/** アカウントを1つ読み終えた */
	void onProgress(List<My> myList);
}
