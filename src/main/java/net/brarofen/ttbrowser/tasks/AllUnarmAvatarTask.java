/*
 * Runs My.unarmAll(true) on a background thread to take every avatar part off, and GameTask turns
 * the outcome into onFinish or onError.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * すべてのアバターパーツを外す。
 */
public class AllUnarmAvatarTask extends GameTask {

	public AllUnarmAvatarTask(My my, Callback callback) {
		super(my, callback);
	}

	@Override
	protected void run() throws IOException {
		my.unarmAll(true);
	}
}
