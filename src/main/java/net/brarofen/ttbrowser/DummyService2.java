/*
 * Extends DummyService for API 26 and later. Each start first creates a low-importance
 * notification channel, then promotes the service to the foreground with a notification on that
 * channel. It finally defers to the parent for the START_STICKY result.
 */
package net.brarofen.ttbrowser;

import android.annotation.TargetApi;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Intent;

/**
 * API 26 以降の DummyService。フォアグラウンドサービスとして通知を出す。
 */
@TargetApi(26)
public class DummyService2 extends DummyService {

	private static final String CHANNEL_ID = "keep_alive";

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// Runs on every start; creating a channel whose ID already exists does not add a second
		// channel.
		nm.createNotificationChannel(new NotificationChannel(CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
		Notification notification = new Notification.Builder(this, CHANNEL_ID).setSmallIcon(R.drawable.ic_launcher)
				.setContentTitle(getString(R.string.app_name)).setContentText("ブラウザを表示中です").build();
		// Uses foreground notification ID 1, because startForeground does not accept an ID of 0.
		startForeground(1, notification);
		return super.onStartCommand(intent, flags, startId);
	}
}
