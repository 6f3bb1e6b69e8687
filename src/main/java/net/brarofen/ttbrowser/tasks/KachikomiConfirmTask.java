/*
 * Runs My.confirmKachikomi in the background; the outcome arrives as onFinish or onError through
 * GameTask.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * 未確認のカチコミをすべて確認する。
 */
public class KachikomiConfirmTask extends GameTask {

	public KachikomiConfirmTask(My my, Callback callback) {
		super(my, callback);
	}

	@Override
	protected void run() throws IOException {
		my.confirmKachikomi();
	}
}
