/*
 * Behaves exactly like BestArmTask except that isAvatar answers true, so My.bestArm gets the
 * avatar flag with the same four priorities.
 */
package net.brarofen.ttbrowser.tasks;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * 部位ごとに一番よいアバターパーツを装備する。
 */
public class BestArmAvatarTask extends BestArmTask {

	public BestArmAvatarTask(My my, int type1, int type2, int type3, int type4, Callback callback) {
		super(my, type1, type2, type3, type4, callback);
	}

	@Override
	boolean isAvatar() {
		return true;
	}
}
