/*
 * Reloads the player's gauges through My.refreshStatus on a background thread, reporting via
 * GameTask.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * 自分のゲージ（HP・体力・気合い・経験値）を読みなおす。
 */
public class RefreshPlayerStatusTask extends GameTask {

	public RefreshPlayerStatusTask(My my, Callback callback) {
		super(my, callback);
	}

	@Override
	protected void run() throws IOException {
		my.refreshStatus();
	}
}
