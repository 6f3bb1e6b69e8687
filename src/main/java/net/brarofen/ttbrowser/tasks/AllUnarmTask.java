/*
 * Runs My.unarmAll(false) in the background to take off all parts, and GameTask maps the outcome
 * to onFinish or onError.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * すべてのパーツを外す。
 */
public class AllUnarmTask extends GameTask {

	public AllUnarmTask(My my, Callback callback) {
		super(my, callback);
	}

	@Override
	protected void run() throws IOException {
		my.unarmAll(false);
	}
}
