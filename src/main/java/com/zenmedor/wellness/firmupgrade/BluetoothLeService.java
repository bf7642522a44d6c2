package com.zenmedor.wellness.firmupgrade;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;

import java.util.Arrays;

import m.client.library.plugin.fit.service.FitService;

/**
 * The firmware upgrade's own connection to the band: it puts the band in upgrade mode and sends
 * the image in 16-byte packets, one after the other's write is confirmed. It posts to its handler
 * 300 when the band's characteristics are found, 15 when the band is in upgrade mode, 11 the
 * number of packets, 12 the index of each packet sent, 13 a failed write.
 */
public class BluetoothLeService extends Service {

	public static final String ACTION_GATT_CONNECTED = "com.zenmedor.wellness.firmupgrade.ACTION_GATT_CONNECTED";
	public static final String ACTION_GATT_DISCONNECTED = "com.zenmedor.wellness.firmupgrade.ACTION_GATT_DISCONNECTED";
	public static final String ACTION_GATT_SERVICES_DISCOVERED = "com.zenmedor.wellness.firmupgrade.ACTION_GATT_SERVICES_DISCOVERED";

	/** Upgrade-mode and image-packet commands, in the band frame format (command byte, then data). */
	public static final byte CMD_UPGRADE_MODE = 96;
	public static final byte CMD_UPGRADE_PACKET = 97;
	private static final int PACKET_SIZE = 16;

	public class LocalBinder extends Binder {
		public BluetoothLeService getService() {
			return BluetoothLeService.this;
		}
	}

	private final IBinder binder = new LocalBinder();
	private BluetoothManager manager;
	private BluetoothGatt gatt;
	private BluetoothGattCharacteristic command;
	private Handler handler;
	private byte[] image;
	private int sent;

	@Override
	public IBinder onBind(Intent intent) {
		return binder;
	}

	@Override
	public void onDestroy() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		super.onDestroy();
	}

	public boolean initialize() {
		manager = (BluetoothManager) getSystemService(BLUETOOTH_SERVICE);
		return manager != null && manager.getAdapter() != null;
	}

	public boolean connect(String address) {
		if (gatt != null) {
			gatt.close();
		}
		gatt = manager.getAdapter().getRemoteDevice(address).connectGatt(this, false, callback);
		return gatt != null;
	}

	public void setHandler(Handler handler) {
		this.handler = handler;
	}

	/** Finds the band's command characteristic; 300 when found. */
	public void inintUUID() {
		BluetoothGattService service = gatt.getService(FitService.SERVICE_UUID);
		if (service != null) {
			command = service.getCharacteristic(FitService.COMMAND_UUID);
			handler.obtainMessage(300).sendToTarget();
		}
	}

	/** Asks the band to enter a mode (2: upgrade); 15 once the write is confirmed. */
	public void resetDev_Upgrade(int mode) {
		image = null;
		write(new byte[] { CMD_UPGRADE_MODE, (byte) mode });
	}

	public void airUpgrade(byte[] data) {
		image = data;
		sent = 0;
		handler.obtainMessage(11, (data.length + PACKET_SIZE - 1) / PACKET_SIZE).sendToTarget();
		sendNext();
	}

	private void sendNext() {
		int from = sent * PACKET_SIZE;
		byte[] packet = new byte[Math.min(PACKET_SIZE, image.length - from) + 1];
		packet[0] = CMD_UPGRADE_PACKET;
		System.arraycopy(Arrays.copyOfRange(image, from, from + packet.length - 1), 0, packet, 1, packet.length - 1);
		write(packet);
	}

	private void write(byte[] frame) {
		command.setValue(frame);
		gatt.writeCharacteristic(command);
	}

	private void broadcast(String action) {
		sendBroadcast(new Intent(action).setPackage(getPackageName()));
	}

	private final BluetoothGattCallback callback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				broadcast(ACTION_GATT_CONNECTED);
				g.discoverServices();
			} else {
				broadcast(ACTION_GATT_DISCONNECTED);
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			broadcast(ACTION_GATT_SERVICES_DISCOVERED);
		}

		@Override
		public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
			if (status != BluetoothGatt.GATT_SUCCESS) {
				handler.obtainMessage(13).sendToTarget();
			} else if (image == null) {
				handler.obtainMessage(15).sendToTarget();
			} else {
				handler.obtainMessage(12, sent).sendToTarget();
				sent++;
				if (sent * PACKET_SIZE < image.length) {
					sendNext();
				}
			}
		}
	};
}
