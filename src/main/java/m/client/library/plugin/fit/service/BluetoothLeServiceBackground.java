package m.client.library.plugin.fit.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.text.TextUtils;

import com.smartband.DevDecode_X6;
import com.smartband.DevOperation_X6;

import java.util.LinkedList;

import m.client.android.library.core.utils.CommonLibUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The band's connection for WNInterfaceBandRevision: a GATT client on the paired band (user config
 * paired_band_address) that sends BandManager's commands through DevOperation_X6 and posts the
 * answers to the handler given by setHandler: 2 connected, 5 time set, 6 profile set, 8 current
 * value (a JSON string), 9 history dates, 10 history rows, 11 failure, 12 display set, 13 language
 * set. The com.example.bluetooth.le.* broadcasts tell the connection state.
 */
public class BluetoothLeServiceBackground extends Service {

	/** Set to end a history read after the reply in progress. */
	public static boolean isStop = false;

	private static Handler handler = null;
	private static Context context = null;
	private static BluetoothGatt gatt = null;
	private static DevOperation_X6 devOperation = null;
	/** The message the request in flight posts when the band acknowledges it. */
	private static int ackMessage = 0;
	/** The history read in progress: the days still to read ({block, date}), the rows read. */
	private static final LinkedList<Object[]> historyDays = new LinkedList<Object[]>();
	private static JSONArray historyRows = new JSONArray();
	private static String historySince = "";

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		context = getApplicationContext();
		String action = intent == null ? null : intent.getAction();
		if ("BLUETOOTH_CONNECT".equals(action)) {
			connect();
		} else if ("BLUETOOTH_DISCONNECT".equals(action)) {
			if (gatt != null) {
				gatt.disconnect();
			}
			close();
		}
		return START_STICKY;
	}

	public static void setHandler(Handler h) {
		handler = h;
	}

	public static boolean isConnected(Context ctx) {
		return devOperation != null;
	}

	private static void post(int what, Object obj) {
		if (handler != null) {
			handler.obtainMessage(what, obj).sendToTarget();
		}
	}

	private static void broadcast(String action) {
		context.sendBroadcast(new Intent("com.example.bluetooth.le." + action).setPackage(context.getPackageName()));
	}

	private static synchronized void connect() {
		close();
		String address = CommonLibUtil.getUserConfigInfomation("paired_band_address", context);
		BluetoothAdapter adapter = ((BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE)).getAdapter();
		if (TextUtils.isEmpty(address) || !adapter.isEnabled()) {
			post(11, null);
			return;
		}
		gatt = adapter.getRemoteDevice(address).connectGatt(context, false, gattCallback);
	}

	/** Drops the connection, so that the next connect starts afresh. */
	static synchronized void close() {
		if (gatt != null) {
			gatt.close();
			gatt = null;
		}
		devOperation = null;
	}

	/** The band, to send a request that posts that message once acknowledged; with no band, message 11. */
	static DevOperation_X6 request(int message) {
		if (devOperation == null) {
			// after the caller has set its handler, as the band's answers come
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					post(11, null);
				}
			});
		}
		ackMessage = message;
		return devOperation;
	}

	/** Reads the band's per-minute steps of each day from lastSynchDate (yyyy-MM-dd) on, day by day and hour by hour. */
	static void readHistory(String lastSynchDate) {
		historySince = lastSynchDate == null ? "" : lastSynchDate;
		historyRows = new JSONArray();
		historyDays.clear();
		DevOperation_X6 band = request(0);
		if (band != null) {
			band.readHistoryRecodeDate();
		}
	}

	/** Asks for the next hour of history on the main thread, or ends the read. */
	private static void nextHour(final int hour) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (isStop || devOperation == null) {
					historyDays.clear();
				} else if (historyDays.isEmpty()) {
					CommonLibUtil.setUserConfigInfomation("BLE_LOCK", "false", context);
					post(10, historyRows);
				} else {
					devOperation.readHistoryRecodeDatail((byte) (int) (Integer) historyDays.getFirst()[0], (byte) hour);
				}
			}
		});
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	private static int profile(String key) {
		try {
			return Integer.parseInt(CommonLibUtil.getUserConfigInfomation(key, context));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	/** One reply frame from the band: the command it answers, then its data. */
	static void onFrame(byte[] frame) throws JSONException {
		switch (frame[0]) {
		case DevOperation_X6.CMD_CURRENT:
			post(8, new JSONObject().put("step", DevDecode_X6.littleEndian(frame, 1, 4)).put("kcal", DevDecode_X6.littleEndian(frame, 5, 2))
					.put("distance", DevDecode_X6.littleEndian(frame, 7, 2)).toString());
			break;
		case DevOperation_X6.CMD_WRITE_TIME:
		case DevOperation_X6.CMD_WRITE_PERSONAL:
			post(frame[frame.length - 1] == 0 ? ackMessage : 11, null);
			break;
		case DevOperation_X6.CMD_HISTORY_DATE: {
			JSONObject dates = new JSONObject();
			for (int i = 0; i < frame[1]; i++) {
				int at = 2 + i * 4;
				String date = (2000 + frame[at + 1]) + "-" + twoDigits(frame[at + 2]) + "-" + twoDigits(frame[at + 3]);
				if (date.compareTo(historySince) >= 0) {
					historyDays.addFirst(new Object[] { (int) frame[at], date });
					dates.put(date, frame[at]);
				}
			}
			post(9, dates.toString());
			nextHour(0);
			break;
		}
		case DevOperation_X6.CMD_HISTORY_DETAIL: {
			int hour = frame[2];
			String[] ymd = ((String) historyDays.getFirst()[1]).split("-");
			// a stride of 0.415 x height and 0.5 kcal per kg and km walked
			double strideMeters = profile("height") * 0.00415;
			for (int i = 0; i < frame[3]; i++) {
				int at = 4 + i * 4;
				int walk = DevDecode_X6.littleEndian(frame, at + 1, 2);
				if (frame[at + 3] == 0) {
					double meters = walk * strideMeters;
					historyRows.put(new JSONObject().put("YEAR", ymd[0]).put("MONTH", ymd[1]).put("DAY", ymd[2]).put("TIME", twoDigits(hour))
							.put("MINUTE", twoDigits(frame[at])).put("WALK", walk).put("WALKKAL", Math.round(profile("weight") * meters / 2000))
							.put("WALKDISTANCE", Math.round(meters)));
				}
			}
			if (hour == 23) {
				historyDays.removeFirst();
			}
			nextHour((hour + 1) % 24);
			break;
		}
		default:
			break;
		}
	}

	private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else {
				devOperation = null;
				broadcast("ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			devOperation = FitService.openBand(g);
			// with notifications to set, onDescriptorWrite announces the band once they are set
			if (devOperation != null && !FitService.enableNotifications(g)) {
				announce();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (FitService.CCCD_UUID.equals(descriptor.getUuid()) && devOperation != null) {
				announce();
			}
		}

		private void announce() {
			post(2, null);
			broadcast("ACTION_GATT_CONNECTED");
			broadcast("ACTION_GATT_SERVICES_DISCOVERED");
		}

		@Override
		public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
			try {
				onFrame(characteristic.getValue());
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	};
}
