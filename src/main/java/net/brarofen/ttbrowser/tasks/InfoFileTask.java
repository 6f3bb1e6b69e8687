/*
 * Base for the small server text fetches. doInBackground reads StaticConfig.INFO_URL plus the file
 * name through Net, and each subclass handles the result in its own onPostExecute on the UI
 * thread.
 */
package net.brarofen.ttbrowser.tasks;

import android.os.AsyncTask;

import java.io.IOException;

import net.brarofen.lib.tantora.engine.core.Net;
import net.brarofen.ttbrowser.StaticConfig;

/**
 * 開発元のサーバーからテキストファイルを1つ読む。失敗したら null。
 */
abstract class InfoFileTask extends AsyncTask<Void, Void, String> {

	private final Net net;
	private final String fileName;

	InfoFileTask(Net net, String fileName) {
		this.net = net;
		this.fileName = fileName;
	}

	@Override
	protected String doInBackground(Void... params) {
		try {
			// The name is appended as is, so query strings such as "?v=…" ride along. trim removes
			// a trailing newline, so "0\n" arrives as "0".
			return net.get(StaticConfig.INFO_URL + fileName).trim();
		} catch (IOException e) {
			return null;
		}
	}
}
