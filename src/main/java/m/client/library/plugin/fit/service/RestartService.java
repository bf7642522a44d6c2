/*
 * Restarts the band connection after a boot. When the service is started with the "phone_boot"
 * action, a stored paired address exists and Bluetooth is on, it starts FitService with that
 * address.
 */
package m.client.library.plugin.fit.service;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.text.TextUtils;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.library.plugin.fit.util.BleUtils;

/**
 * After the phone starts ("phone_boot"), connects the paired band again.
 */
public class RestartService extends Service {

	/**
	 * Binding is refused; the service is only ever started.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String address = CommonLibUtil.getUserConfigInfomation("paired_device_address", this);
		if (intent != null && "phone_boot".equals(intent.getAction()) && !TextUtils.isEmpty(address) && BleUtils.isEnableBluetooth(this)) {
			FitService.startFitService(this, address);
		}
		// Stops itself after every start, whether or not it connected, and START_NOT_STICKY keeps
		// the system from recreating it once it is gone.
		stopSelf();
		return START_NOT_STICKY;
	}
}
