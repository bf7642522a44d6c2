/*
 * Subclass that logs each broadcast and then hands it unchanged to GattUpdateReceiver.onReceive.
 */
package m.client.library.plugin.fit.receiver;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class GattUpdateReceiver2 extends GattUpdateReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d ("fit_debug", "GattUpdateReceiver2 \uc774\uacf3\uc744 \uac70\uce58\ub294 \uac83\uc778\uc9c0 >");
		super.onReceive(context, intent);
	}

}
