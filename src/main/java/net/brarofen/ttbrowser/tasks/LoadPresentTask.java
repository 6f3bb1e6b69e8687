/*
 * Calls My.loadPresentList with the given limit in the background. The results are held by My, and
 * the callback only learns success or failure.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * 未受け取りのプレゼントを My のリストに読む。limitTime は "all" か yyyy/MM/dd。
 */
public class LoadPresentTask extends GameTask {

	/**
	 * Passed unchanged; its format is not checked here.
	 */
	private final String limitTime;

	public LoadPresentTask(My my, String limitTime, Callback callback) {
		super(my, callback);
		this.limitTime = limitTime;
	}

	@Override
	protected void run() throws IOException {
		my.loadPresentList(limitTime);
	}
}
