/*
 * Collects four comparison priorities into an array and, in the background, hands them with an
 * avatar flag to My.bestArm. Subclasses switch the flag by overriding isAvatar.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * 部位ごとに一番よいパーツを装備する。type1〜4 は比べる順（1 攻撃、2 防御、3 スピード、4 気合い）。
 */
public class BestArmTask extends GameTask {

	private final int[] types;

	public BestArmTask(My my, int type1, int type2, int type3, int type4, Callback callback) {
		super(my, callback);
		// Kept in argument order, so types[0] is compared first; values are stored without checks
		// for repeats or range.
		this.types = new int[] { type1, type2, type3, type4 };
	}

	@Override
	protected void run() throws IOException {
		my.bestArm(isAvatar(), types);
	}

	/**
	 * A package-private hook that BestArmAvatarTask overrides to return true.
	 */
	boolean isAvatar() {
		return false;
	}
}
