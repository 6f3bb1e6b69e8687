/*
 * A background GameTask that passes a remembered PartsSet to My.arm with the avatar flag false.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.lib.tantora.engine.core.PartsSet;

/**
 * 覚えた装備を身につける。
 */
public class ArmTask extends GameTask {

	/**
	 * Stored without checks and handed to My.arm when the task runs.
	 */
	private final PartsSet partsSet;

	public ArmTask(My my, PartsSet partsSet, Callback callback) {
		super(my, callback);
		this.partsSet = partsSet;
	}

	@Override
	protected void run() throws IOException {
		my.arm(partsSet, false);
	}
}
