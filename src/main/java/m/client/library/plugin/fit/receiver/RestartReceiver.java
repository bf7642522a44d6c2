/*
 * On each broadcast, checks whether Bluetooth LE is enabled and BleUtils.isAPI18Over passes, then
 * tests whether the action is something other than ACTION_FITSERVICE_START, BOOT_COMPLETED or
 * USER_PRESENT. Two public helpers start services directly. One sends SynchService its boot-start
 * command; the other starts RestartService with the "phone_boot" action.
 */
package m.client.library.plugin.fit.receiver;

import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.zenmedor.wellness.service.SynchService;

import m.client.library.plugin.fit.service.RestartService;
import m.client.library.plugin.fit.util.BleUtils;

public class RestartReceiver extends BroadcastReceiver {
	
	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		boolean isEnabled = BleUtils.isBleEnabled(adapter);
		if (isEnabled==true && BleUtils.isAPI18Over()) {
			if (!action.equals("ACTION_FITSERVICE_START") && !action.equals(Intent.ACTION_BOOT_COMPLETED) && !action.equals(Intent.ACTION_USER_PRESENT)) {
			}
		}
	}
	
	public void startSynchServiceByBoot(Context context) {
		Intent intent = new Intent(context, SynchService.class);
		// The COMMAND extra carries BOOT_START_SERVICE, which tells SynchService why it was
		// started.
		intent.putExtra(SynchService.COMMAND, SynchService.BOOT_START_SERVICE);
		context.startService(intent);
	}
	public void startInvokeService(Context context) {
		Intent intent = new Intent(context, RestartService.class);
		intent.setAction("phone_boot");
		context.startService(intent);
	}
}
