/*
 * Same as PresetAvatarTask but with the avatar flag false, so the regular equipment is stored
 * under presetName.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * 今の装備を名前をつけて覚える（アカウントの partsSets）。
 */
public class PresetEquipsTask extends GameTask {

	private final String presetName;

	public PresetEquipsTask(My my, String presetName, Callback callback) {
		super(my, callback);
		this.presetName = presetName;
	}

	@Override
	protected void run() throws IOException {
		my.presetParts(presetName, false);
	}
}
