package m.client.library.plugin.fit.service;

import android.app.Notification;
import android.content.Intent;
import android.os.Bundle;
import android.service.notification.StatusBarNotification;

import com.zenmedor.wellness.Manifest;

/**
 * The app's notification listener: each notification posted on the phone is handed, with its
 * title, text and app, to GattUpdateReceiver, which shows it on the band.
 */
public class NotificationListenerService extends android.service.notification.NotificationListenerService {

	@Override
	public void onNotificationPosted(StatusBarNotification sbn) {
		Bundle extras = sbn.getNotification().extras;
		Intent intent = new Intent(getPackageName() + ".SEND_NOTIFICATION_MESSAGE").setPackage(getPackageName());
		intent.putExtra("title", String.valueOf(extras.getCharSequence(Notification.EXTRA_TITLE, "")));
		intent.putExtra("text", String.valueOf(extras.getCharSequence(Notification.EXTRA_TEXT, "")));
		intent.putExtra("packageName", sbn.getPackageName());
		sendBroadcast(intent, Manifest.permission.receive);
	}
}
