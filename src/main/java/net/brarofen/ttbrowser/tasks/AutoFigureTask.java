/*
 * Its run does nothing, so an executed instance always ends in the callback's onFinish.
 */
package net.brarofen.ttbrowser.tasks;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * MainActivity.autoFigure の形だけ。何もこのタスクを始めないので、操作は持たない。
 */
public class AutoFigureTask extends GameTask {

	public AutoFigureTask(My my, Callback callback) {
		super(my, callback);
	}

	@Override
	protected void run() {
	}
}
