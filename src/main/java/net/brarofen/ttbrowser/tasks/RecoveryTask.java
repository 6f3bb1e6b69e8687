/*
 * Calls My.recover in the background with the stored settings, then always reports a single
 * onFinish, whether recovery worked or threw. Unlike GameTask there is no error path, so callers
 * cannot tell success from failure through this callback.
 */
package net.brarofen.ttbrowser.tasks;

import android.os.AsyncTask;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.BrowserParameter;
import net.brarofen.lib.tantora.engine.core.My;

/**
 * 一発回復（My.recover）。type は 0 通常、1 抗争、2 武勇伝。失敗しても onFinish を呼ぶ。
 */
public class RecoveryTask extends AsyncTask<Void, Void, Void> {

	public interface Callback {
		void onFinish();
	}

	private final My my;
	private final int type;
	private final boolean recoveryHp;
	private final boolean recoveryKiai;
	/**
	 * Passed straight through to My.recover, like the other flags and param.
	 */
	private final boolean forceKiaiMudadukai;
	private final BrowserParameter param;
	private final Callback callback;

	public RecoveryTask(My my, int type, boolean recoveryHp, boolean recoveryKiai, boolean forceKiaiMudadukai,
			BrowserParameter param, Callback callback) {
		this.my = my;
		this.type = type;
		this.recoveryHp = recoveryHp;
		this.recoveryKiai = recoveryKiai;
		this.forceKiaiMudadukai = forceKiaiMudadukai;
		this.param = param;
		this.callback = callback;
	}

	@Override
	protected Void doInBackground(Void... params) {
		try {
			my.recover(type, recoveryHp, recoveryKiai, forceKiaiMudadukai, param);
		} catch (IOException | RuntimeException e) {
			// The exception is only printed, and the task still returns normally.
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		// Reached after both success and failure; it is skipped only if the task was cancelled.
		callback.onFinish();
	}
}
