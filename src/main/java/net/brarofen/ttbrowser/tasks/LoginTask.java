/*
 * Runs My.login again in the background and reports through GameTask's callbacks.
 */
package net.brarofen.ttbrowser.tasks;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.My;

/**
 * ログインしなおす（ログアウトされたときに使う）。
 */
public class LoginTask extends GameTask {

	public LoginTask(My my, Callback callback) {
		super(my, callback);
	}

	@Override
	protected void run() throws IOException {
		// Any nonzero result counts as failure; throwing IOException turns it into onError.
		if (my.login() != 0) {
			throw new IOException("login failed");
		}
	}
}
