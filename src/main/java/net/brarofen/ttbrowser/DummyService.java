/*
 * Does no work of its own: starting it returns START_STICKY, so the system recreates it after a
 * kill, and onBind returns null, so nothing can bind to it.
 */
package net.brarofen.ttbrowser;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * ブラウザ表示中にアプリのプロセスを保つためのサービス（何もしない）。
 */
public class DummyService extends Service {

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return START_STICKY;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
