/*
 * Stores the current avatar equipment under presetName by calling My.presetParts with the avatar
 * flag true, in the background via GameTask.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * 今のアバター装備を名前をつけて覚える（アカウントの avatarPartsSets）。
 */
public class PresetAvatarTask extends GameTask {

	/**
	 * Passed unchanged; empty or duplicate names are not checked here.
	 */
	private final String presetName;

	public PresetAvatarTask(My my, String presetName, Callback callback) {
		super(my, callback);
		this.presetName = presetName;
	}

	@Override
	protected void run() throws IOException {
		my.presetParts(presetName, true);
	}
}
