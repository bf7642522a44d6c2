package m.client.library.plugin.fit.service;

import android.content.Context;
import android.content.Intent;

import com.smartband.DevOperation_X6;

/**
 * WNInterfaceBandRevision's requests to the band, carried out by BluetoothLeServiceBackground,
 * which posts the answers to its handler; a request with no band connected gets message 11.
 */
public class BandManager {

	public void bleConnect(Context context) {
		context.startService(new Intent(context, BluetoothLeServiceBackground.class).setAction("BLUETOOTH_CONNECT"));
	}

	/** Drops the old connection before a new connect. */
	public void bleClear(Context context) {
		BluetoothLeServiceBackground.close();
	}

	public void bleDisConnect(Context context) {
		context.startService(new Intent(context, BluetoothLeServiceBackground.class).setAction("BLUETOOTH_DISCONNECT"));
	}

	public void bleSetClock(Context context) {
		DevOperation_X6 band = BluetoothLeServiceBackground.request(5);
		if (band != null) {
			band.writeDate_Time();
		}
	}

	/** {height, weight, gender, age} */
	public void bleSetProfile(Context context, byte[] profile) {
		DevOperation_X6 band = BluetoothLeServiceBackground.request(6);
		if (band != null) {
			band.writePersonalInfo((byte) 1, profile);
		}
	}

	public void bleGetCurrentValue(Context context) {
		DevOperation_X6 band = BluetoothLeServiceBackground.request(8);
		if (band != null) {
			band.readCurrentValue();
		}
	}

	public void bleGetHistory(Context context, String lastSynchDate) {
		BluetoothLeServiceBackground.readHistory(lastSynchDate);
	}

	/** {disconnect reminder, time format, date and week-language bits with the screen type} */
	public void bleSetDisplay(Context context, byte[] display) {
		DevOperation_X6 band = BluetoothLeServiceBackground.request(12);
		if (band != null) {
			band.writePersonalInfo((byte) 5, display);
		}
	}

	/** The band shows the text of the notifications it is sent as Unicode. */
	public void bleSetLanguageDecode(Context context) {
		DevOperation_X6 band = BluetoothLeServiceBackground.request(13);
		if (band != null) {
			band.writePersonalInfo((byte) 6, new byte[] { 1 });
		}
	}
}
