/*
 * Answers the app's Bluetooth LE traffic on Robolectric's Bluetooth shadows. inRange registers the
 * band as the GATT connection interceptor for its address, advertise passes it to each LE scan
 * callback then registered, and each new connection gets a service with a writable command
 * characteristic and a notifying data characteristic. Each written frame is handled on one
 * single-thread executor: answer reads or changes the in-memory steps, settings, alarms, clock and
 * firmware, and after a 10 ms pause the write acknowledgement and any reply are delivered. Both
 * are dropped once outOfRange has removed the connection. Frames are not length-checked, and
 * commands 96 and 97 set upgradeMode or append firmware bytes without any reply.
 */
package com.smartband;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.robolectric.shadows.ShadowBluetoothDevice;
import org.robolectric.shadows.ShadowBluetoothGatt;

/**
 * Stand-in for an X6 fitness band, a device this project cannot have. It runs on the host over
 * Robolectric's Bluetooth shadows: it is found by LE scans, accepts GATT connections on the band
 * service (a command characteristic to write, a data characteristic that notifies) and answers each
 * command frame of DevOperation_X6 with a reply frame, from what it keeps in memory: its steps and
 * per-minute history, settings, alarms, clock and battery. It also takes a firmware image.
 */
public class X6Band implements ShadowBluetoothDevice.BluetoothGattConnectionInterceptor {

	public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID COMMAND_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID DATA_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	/** The time between two radio exchanges with the phone. */
	private static final long CONNECTION_INTERVAL_MS = 10;
	private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public final String address;
	public final String name;
	/** Steps by day (yyyy-MM-dd), hour and minute. */
	public final TreeMap<String, int[][]> steps = new TreeMap<String, int[][]>();
	public final HashMap<Integer, byte[]> settings = new HashMap<Integer, byte[]>();
	public final byte[][] alarms = new byte[8][5];
	public final Calendar clock = Calendar.getInstance();
	public final List<String> notifications = new ArrayList<String>();
	public final ByteArrayOutputStream firmware = new ByteArrayOutputStream();
	public int battery = 80;
	public String version = "X6-1.0.3";
	/** When set, the band refuses every setting it is sent. */
	public boolean refuseSettings = false;
	public int upgradeMode = 0;

	private final ExecutorService radio = Executors.newSingleThreadExecutor();
	private final List<BluetoothGatt> connections = new CopyOnWriteArrayList<BluetoothGatt>();

	public X6Band(String address, String name) {
		this.address = address;
		this.name = name;
		settings.put(1, new byte[] { (byte) 170, 65, 1, 30 });
		settings.put(2, new byte[] { 16, 14 });
		settings.put(3, new byte[] { 64, 31, 0, 0 });
		settings.put(4, new byte[] { 23, 0, 7, 0 });
		settings.put(5, new byte[] { 0, 0, 0x40 });
		settings.put(8, new byte[] { 1 });
		settings.put(9, new byte[] { 1 });
		for (int i = 0; i < 8; i++) {
			alarms[i] = new byte[] { 0, 0, 7, 30, 0 };
		}
	}

	/** Puts the band in range: the phone's Bluetooth on, the band answering connections. */
	public X6Band inRange() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		shadowOf(adapter).setEnabled(true);
		BluetoothDevice device = adapter.getRemoteDevice(address);
		shadowOf(device).setName(name);
		shadowOf(device).setGattConnectionInterceptor(this);
		return this;
	}

	/** The band advertises once to every LE scan the phone is running. */
	public void advertise() {
		BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
		for (BluetoothAdapter.LeScanCallback scan : new ArrayList<BluetoothAdapter.LeScanCallback>(shadowOf(adapter).getLeScanCallbacks())) {
			scan.onLeScan(adapter.getRemoteDevice(address), -50, new byte[0]);
		}
	}

	/** Steps walked at that minute of that day. */
	public void walk(String day, int hour, int minute, int count) {
		if (!steps.containsKey(day)) {
			steps.put(day, new int[24][60]);
		}
		steps.get(day)[hour][minute] += count;
	}

	/** The band goes out of range: every connection drops. */
	public void outOfRange() {
		for (BluetoothGatt gatt : connections) {
			shadowOf(gatt).notifyDisconnection(address);
		}
		connections.clear();
	}

	@Override
	public void onNewGattConnection(final BluetoothGatt gatt) {
		final ShadowBluetoothGatt shadow = shadowOf(gatt);
		BluetoothGattService service = new BluetoothGattService(SERVICE_UUID, BluetoothGattService.SERVICE_TYPE_PRIMARY);
		BluetoothGattCharacteristic command = new BluetoothGattCharacteristic(COMMAND_UUID,
				BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
		final BluetoothGattCharacteristic data = new BluetoothGattCharacteristic(DATA_UUID,
				BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
		data.addDescriptor(new BluetoothGattDescriptor(CCCD_UUID, BluetoothGattDescriptor.PERMISSION_WRITE));
		service.addCharacteristic(command);
		service.addCharacteristic(data);
		shadow.addDiscoverableService(service);
		shadow.allowCharacteristicNotification(data);

		final BluetoothGattCallback app = shadow.getGattCallback();
		shadow.setGattCallback(new BluetoothGattCallback() {
			@Override
			public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
				app.onConnectionStateChange(g, status, newState);
			}

			@Override
			public void onServicesDiscovered(BluetoothGatt g, int status) {
				app.onServicesDiscovered(g, status);
			}

			@Override
			public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
				app.onDescriptorWrite(g, descriptor, status);
			}

			@Override
			public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
				final byte[] frame = characteristic.getValue().clone();
				radio.execute(new Runnable() {
					@Override
					public void run() {
						byte[] reply = answer(frame);
						try {
							Thread.sleep(CONNECTION_INTERVAL_MS); // the acknowledgement and a reply come on a later connection event, as over the air
						} catch (InterruptedException e) {
							return;
						}
						if (!connections.contains(gatt)) {
							return; // out of range since: neither comes
						}
						app.onCharacteristicWrite(g, characteristic, status); // the app may write the next frame from here
						if (reply != null) {
							data.setValue(reply);
							app.onCharacteristicChanged(gatt, data);
						}
					}
				});
			}
		});
		connections.add(gatt);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				shadow.notifyConnection(address);
			}
		});
	}

	private static byte[] le(int value, int length) {
		byte[] out = new byte[length];
		for (int i = 0; i < length; i++) {
			out[i] = (byte) (value >> (8 * i));
		}
		return out;
	}

	private static byte[] frame(byte command, byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		out.write(command);
		for (byte[] part : parts) {
			out.write(part, 0, part.length);
		}
		return out.toByteArray();
	}

	private String today() {
		return String.format("%04d-%02d-%02d", clock.get(Calendar.YEAR), clock.get(Calendar.MONTH) + 1, clock.get(Calendar.DAY_OF_MONTH));
	}

	private byte ack() {
		return (byte) (refuseSettings ? 1 : 0);
	}

	/** The reply to one command frame, or none. */
	synchronized byte[] answer(byte[] command) {
		switch (command[0]) {
		case DevOperation_X6.CMD_CURRENT: {
			int total = 0;
			int[][] day = steps.get(today());
			for (int h = 0; day != null && h < 24; h++) {
				for (int m = 0; m < 60; m++) {
					total += day[h][m];
				}
			}
			return frame(command[0], le(total, 4), le(total / 25, 2), le(total * 7 / 10, 2));
		}
		case DevOperation_X6.CMD_HISTORY_DATE: {
			List<String> days = new ArrayList<String>(steps.descendingKeySet());
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int count = Math.min(7, days.size());
			out.write(count);
			for (int block = 0; block < count; block++) {
				String[] ymd = days.get(block).split("-");
				out.write(block);
				out.write(Integer.parseInt(ymd[0]) - 2000);
				out.write(Integer.parseInt(ymd[1]));
				out.write(Integer.parseInt(ymd[2]));
			}
			return frame(command[0], out.toByteArray());
		}
		case DevOperation_X6.CMD_HISTORY_DETAIL: {
			List<String> days = new ArrayList<String>(steps.descendingKeySet());
			int[] hour = command[1] < days.size() ? steps.get(days.get(command[1]))[command[2]] : new int[60];
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			int count = 0;
			for (int m = 0; m < 60; m++) {
				if (hour[m] > 0) {
					count++;
					out.write(m);
					out.write(le(hour[m], 2), 0, 2);
					out.write(0);
				}
			}
			return frame(command[0], new byte[] { command[1], command[2], (byte) count }, out.toByteArray());
		}
		case DevOperation_X6.CMD_READ_PERSONAL:
			return frame(command[0], new byte[] { command[1] }, settings.get((int) command[1]));
		case DevOperation_X6.CMD_WRITE_PERSONAL:
			if (!refuseSettings) {
				settings.put((int) command[1], java.util.Arrays.copyOfRange(command, 2, command.length));
			}
			return new byte[] { command[0], command[1], ack() };
		case DevOperation_X6.CMD_READ_ALARM:
			return frame(command[0], new byte[] { command[1] }, alarms[command[1]]);
		case DevOperation_X6.CMD_WRITE_ALARM:
			if (!refuseSettings) {
				alarms[command[1]] = java.util.Arrays.copyOfRange(command, 2, 7);
			}
			return new byte[] { command[0], command[1], ack() };
		case DevOperation_X6.CMD_READ_TIME:
			return new byte[] { command[0], (byte) (clock.get(Calendar.YEAR) - 2000), (byte) (clock.get(Calendar.MONTH) + 1),
					(byte) clock.get(Calendar.DAY_OF_MONTH), (byte) clock.get(Calendar.HOUR_OF_DAY), (byte) clock.get(Calendar.MINUTE),
					(byte) clock.get(Calendar.SECOND) };
		case DevOperation_X6.CMD_WRITE_TIME:
			if (!refuseSettings) {
				clock.set(2000 + command[1], command[2] - 1, command[3], command[4], command[5], command[6]);
			}
			return new byte[] { command[0], ack() };
		case DevOperation_X6.CMD_BATTERY:
			return new byte[] { command[0], (byte) battery };
		case DevOperation_X6.CMD_VERSION:
			return frame(command[0], version.getBytes(StandardCharsets.US_ASCII));
		case DevOperation_X6.CMD_RESET:
			steps.clear();
			return new byte[] { command[0], 0 };
		case DevOperation_X6.CMD_NOTIFY:
			notifications.add(command[1] + ":" + new String(command, 2, command.length - 2, StandardCharsets.UTF_8));
			return new byte[] { command[0], 0 };
		case 96: // upgrade mode
			upgradeMode = command[1];
			return null;
		case 97: // a firmware packet
			firmware.write(command, 1, command.length - 1);
			return null;
		default:
			return null;
		}
	}
}
