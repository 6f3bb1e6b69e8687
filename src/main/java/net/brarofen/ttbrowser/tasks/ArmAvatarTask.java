/*
 * Puts on a remembered avatar set by calling My.arm with the avatar flag true, in the background
 * through GameTask.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;
import net.brarofen.lib.tantora.engine.core.PartsSet;

/**
 * 覚えたアバター装備を身につける。
 */
public class ArmAvatarTask extends GameTask {

	/**
	 * Fixed at construction and handed unchanged to My.arm each time run executes.
	 */
	private final PartsSet partsSet;

	public ArmAvatarTask(My my, PartsSet partsSet, Callback callback) {
		super(my, callback);
		this.partsSet = partsSet;
	}

	@Override
	protected void run() throws IOException {
		my.arm(partsSet, true);
	}
}
