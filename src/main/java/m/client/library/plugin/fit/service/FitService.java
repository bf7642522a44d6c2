package m.client.library.plugin.fit.service;

import android.app.Service;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;

import com.smartband.DevDecode_X6;
import com.smartband.DevOperation_X6;
import com.zenmedor.wellness.firmupgrade.DFUHandler;
import com.zenmedor.wellness.fit.FitManager;
import com.zenmedor.wellness.listener.OnBluetoothNetworkListener;

import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.UUID;

import m.client.library.plugin.fit.db.DatabaseManager;
import m.client.library.plugin.fit.db.SamplesInfo;
import m.client.library.plugin.fit.util.BleUtils;
import m.client.library.plugin.fit.util.DBUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The connection to the band: a GATT client on the band's service, which sends commands through
 * devOperation and routes each reply to the page (handler message 0 with the callback script),
 * to the history flow (messages 2, 3, 7), to a native listener, or to the sample database.
 * devOpCode names the request in flight and devOpCallback its receiver.
 */
public class FitService extends Service {

	/** The band's service, its command characteristic (write) and its data characteristic (notify). */
	public static final UUID SERVICE_UUID = UUID.fromString("0000fff0-0000-1000-8000-00805f9b34fb");
	public static final UUID COMMAND_UUID = UUID.fromString("0000fff1-0000-1000-8000-00805f9b34fb");
	public static final UUID DATA_UUID = UUID.fromString("0000fff2-0000-1000-8000-00805f9b34fb");
	static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

	public static DevOperation_X6 devOperation = null;
	public static int devOpCode = 0;
	public static String devOpCallback = "";
	public static int personalInfo_Type = 0;
	public static HashMap<String, Integer> historyDateHashMap = new HashMap<String, Integer>();
	public static int historyDetail_Data_Block_ID = 0;
	public static int historyDetail_Data_Block_Hour_ID = 0;
	public static FitManager.OnHistoryDetailByHour historyDetailListener = null;
	public static OnBluetoothNetworkListener nativeListener = null;
	public static boolean dfu_isDFUReset = false;

	private static Handler handler = null;
	private static Context context = null;
	private static BluetoothGatt gatt = null;

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	public static void setHandler(Handler h) {
		handler = h;
	}

	/** Connects to the band at that address; the app hears READ_DEV_OPERATION once commands can go. */
	public static synchronized void startFitService(Context ctx, String address) {
		context = ctx.getApplicationContext();
		dfu_isDFUReset = false;
		context.startService(new Intent(context, FitService.class).setAction("START_FITSERVICE"));
		if (gatt != null) {
			gatt.close();
		}
		devOperation = null;
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		gatt = manager.getAdapter().getRemoteDevice(address).connectGatt(context, false, gattCallback);
	}

	public static synchronized void stopFitService(Context ctx) {
		if (gatt != null) {
			gatt.disconnect();
			gatt.close();
			gatt = null;
		}
		devOperation = null;
		ctx.stopService(new Intent(ctx, FitService.class));
	}

	/** Leaves the band free for the firmware upgrade, which connects on its own. */
	public static void stopFitServiceForDfu(Context ctx) {
		dfu_isDFUReset = true;
		stopFitService(ctx);
	}

	/** Drops the connection but keeps the service for a later connect. */
	public static synchronized void clearConnectionNotReleaseResource(Context ctx) {
		if (gatt != null) {
			gatt.disconnect();
		}
		devOperation = null;
	}

	public static synchronized void disconnectBT(Context ctx) {
		if (gatt != null) {
			gatt.disconnect();
		}
	}

	public static boolean isConnected(Context ctx) {
		return devOperation != null;
	}

	/** A call or message on the band's screen (type 0 message, 1 ringing, 2 missed call). */
	public static void sendNotificationDataEx(Context ctx, String address, int type, String title, String text) {
		if (devOperation != null) {
			devOperation.sendNotification(type, title, text);
		}
	}

	public static void getSwVersion(Context ctx) {
		devOpCode = 15;
		devOperation.readVersion();
	}

	/**
	 * The firmware upgrade: the connected band is handed to DFUHandler. Once its connection is
	 * ready (300) the band is put in upgrade mode, once in it (301) the image is sent; the rest of
	 * DFUHandler's reports go to the page's handler.
	 */
	public static void upgradeService(final Context ctx) {
		BluetoothDevice band = gatt.getDevice();
		stopFitServiceForDfu(ctx);
		DFUHandler.getInstance().callerHandler = new Handler(Looper.getMainLooper()) {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 300) {
					DFUHandler.getInstance().readyForDFU(ctx);
				} else if (msg.what == 301) {
					DFUHandler.getInstance().airUpgrade(ctx);
				} else if (handler != null) {
					handler.sendMessage(Message.obtain(msg));
				}
			}
		};
		DFUHandler.getInstance().bindDFUService(ctx, band.getName(), band.getAddress());
	}

	/** Sends a firmware image (read by FitHandler.getFile) through the DFU connection. */
	public static void upgradeStart(Context ctx, byte[] image) {
		DFUHandler.getInstance().airUpgrade(ctx);
	}

	/** Answers the given request code with the callback once the band acknowledges it. */
	public static void setLogging(int code, String callback) {
		devOpCode = code;
		devOpCallback = callback;
	}

	private static void broadcast(String action) {
		context.sendBroadcast(new Intent(action).setPackage(context.getPackageName()));
	}

	/** Has the band's data characteristic notify and gives its command path; without the band's service, disconnects. */
	static DevOperation_X6 openBand(BluetoothGatt g) {
		BluetoothGattService service = g.getService(SERVICE_UUID);
		if (service == null) {
			g.disconnect();
			return null;
		}
		BluetoothGattCharacteristic data = service.getCharacteristic(DATA_UUID);
		g.setCharacteristicNotification(data, true);
		return new DevOperation_X6(g, service.getCharacteristic(COMMAND_UUID));
	}

	/** Writes the data characteristic's notification descriptor; false when none is written. */
	static boolean enableNotifications(BluetoothGatt g) {
		BluetoothGattDescriptor cccd = g.getService(SERVICE_UUID).getCharacteristic(DATA_UUID).getDescriptor(CCCD_UUID);
		if (cccd == null) {
			return false;
		}
		cccd.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
		return g.writeDescriptor(cccd);
	}

	private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
		@Override
		public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
			if (newState == BluetoothProfile.STATE_CONNECTED) {
				g.discoverServices();
			} else {
				devOperation = null;
				broadcast("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
			}
		}

		@Override
		public void onServicesDiscovered(BluetoothGatt g, int status) {
			devOperation = openBand(g);
			// with notifications to set, onDescriptorWrite announces the band once they are set
			if (devOperation != null && !enableNotifications(g)) {
				announce();
			}
		}

		@Override
		public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
			if (CCCD_UUID.equals(descriptor.getUuid()) && devOperation != null) {
				announce();
			}
		}

		private void announce() {
			broadcast("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
			broadcast("com.example.bluetooth.le.READ_DEV_OPERATION");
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

	/** The page's answer to the request in flight. */
	private static void answer(JSONObject value) {
		if (handler != null) {
			handler.obtainMessage(0, BleUtils.generateResultMessage(devOpCallback, value.toString())).sendToTarget();
		}
	}

	private static JSONObject success() throws JSONException {
		return new JSONObject().put("status", "SUCCESS");
	}

	private static String twoDigits(int value) {
		return value < 10 ? "0" + value : String.valueOf(value);
	}

	/** One reply frame from the band: the command it answers, then its data. */
	static void onFrame(byte[] frame) throws JSONException {
		switch (frame[0]) {
		case DevOperation_X6.CMD_CURRENT: {
			JSONObject value = success().put("step", DevDecode_X6.littleEndian(frame, 1, 4))
					.put("kcal", DevDecode_X6.littleEndian(frame, 5, 2)).put("distance", DevDecode_X6.littleEndian(frame, 7, 2));
			devOpCode = 0;
			if (FitManager.CURRENT_BT_NATIVE.equals(devOpCallback)) {
				nativeListener.onResult(2, value.toString());
			} else {
				answer(value);
			}
			break;
		}
		case DevOperation_X6.CMD_HISTORY_DATE: {
			JSONArray dates = new JSONArray();
			historyDateHashMap.clear();
			for (int i = 0; i < frame[1]; i++) {
				int at = 2 + i * 4;
				String date = (2000 + frame[at + 1]) + "-" + twoDigits(frame[at + 2]) + "-" + twoDigits(frame[at + 3]);
				historyDateHashMap.put(date, (int) frame[at]);
				dates.put(date);
			}
			devOpCode = 0;
			if (FitManager.BT_NATIVE.equals(devOpCallback)) {
				nativeListener.onResult(51, new JSONObject().put("list", dates).toString());
			} else if ("ACTION_FITGET_HISTORY_TABLE_ONLY_MSG".equals(devOpCallback)) {
				handler.obtainMessage(7).sendToTarget();
			} else if (!"ACTION_FITGET_HISTORY_TABLE_NOTCALLBACK".equals(devOpCallback)) {
				handler.obtainMessage(2, BleUtils.generateResultMessage(devOpCallback, success().put("list", dates).toString())).sendToTarget();
			}
			break;
		}
		case DevOperation_X6.CMD_HISTORY_DETAIL:
			onHistoryDetail(frame);
			break;
		case DevOperation_X6.CMD_READ_PERSONAL:
			answer(personalInfo(frame));
			break;
		case DevOperation_X6.CMD_READ_ALARM: {
			FitHandler.getInstance().saveAlarmToLocal(context, new int[] { frame[1], frame[2], frame[3] & 0xFF, frame[4], frame[5], 0 });
			if (frame[1] == 7) {
				JSONArray alarms = new JSONArray();
				for (int i = 0; i < 8; i++) {
					alarms.put(new JSONObject(BleUtils.getStringFromStorage("alarm_idx" + i, context)));
				}
				answer(success().put("list", alarms));
			}
			break;
		}
		case DevOperation_X6.CMD_READ_TIME:
			answer(success().put("date", (2000 + frame[1]) + "-" + twoDigits(frame[2]) + "-" + twoDigits(frame[3]))
					.put("time", twoDigits(frame[4]) + ":" + twoDigits(frame[5]) + ":" + twoDigits(frame[6])));
			break;
		case DevOperation_X6.CMD_WRITE_PERSONAL:
		case DevOperation_X6.CMD_WRITE_ALARM:
		case DevOperation_X6.CMD_WRITE_TIME:
		case DevOperation_X6.CMD_RESET:
			// settings the page only sends (devOpCode 7, 11) have no one waiting for the acknowledgement
			if (devOpCode != 7 && devOpCode != 11) {
				answer(frame[frame.length - 1] == 0 ? success()
						: new JSONObject().put("status", "FAIL").put("error", "The band refused the setting."));
			}
			break;
		case DevOperation_X6.CMD_BATTERY:
			answer(success().put("battery", frame[1]));
			break;
		case DevOperation_X6.CMD_VERSION: {
			String version = new String(frame, 1, frame.length - 1, StandardCharsets.US_ASCII);
			BleUtils.setStringToStorage("BAND_SW_VERSION", version, context);
			answer(success().put("version", version));
			break;
		}
		default:
			break;
		}
	}

	/** Settings the band reports, under the keys the page sets them with. */
	private static JSONObject personalInfo(byte[] frame) throws JSONException {
		JSONObject value = success();
		switch (frame[1]) {
		case 1:
			return value.put("height", frame[2] & 0xFF).put("weight", frame[3] & 0xFF).put("gender", frame[4] == 1 ? "M" : "F")
					.put("age", frame[5]);
		case 2:
			return value.put("after", DevDecode_X6.littleEndian(frame, 2, 2) / 60);
		case 3:
			return value.put("step", DevDecode_X6.littleEndian(frame, 2, 4));
		case 4:
			return value.put("start", twoDigits(frame[2]) + ":" + twoDigits(frame[3])).put("end", twoDigits(frame[4]) + ":" + twoDigits(frame[5]));
		case 5:
			BleUtils.setIntToStorage("disconnect", frame[2], context);
			BleUtils.setIntToStorage("timeformat", frame[3], context);
			BleUtils.setIntToStorage("displayDate", frame[4] >> 7 & 1, context);
			BleUtils.setIntToStorage("weekLanguage", frame[4] >> 6 & 1, context);
			BleUtils.setIntToStorage("uiType", frame[4] & 0x3F, context);
			return value.put("reminder", frame[2]).put("timeformat", frame[3]).put("date", frame[4] >> 7 & 1).put("uiType", frame[4] & 0x3F);
		case 8:
			BleUtils.setIntToStorage("isFlipOn", frame[2], context);
			return value.put("flip", frame[2]);
		default:
			BleUtils.setIntToStorage("isHorizontalOn", frame[2], context);
			return value.put("direction", frame[2]);
		}
	}

	/**
	 * One hour of per-minute samples ([52, block, hour, n, then n × (minute, value LE 2, type 0 step
	 * or 1 sleep)]); after hour 23 the day's rows replace those stored for its date.
	 */
	private static void onHistoryDetail(byte[] frame) throws JSONException {
		int block = frame[1];
		int hour = frame[2];
		historyDetail_Data_Block_Hour_ID = hour;
		DatabaseManager database = DBUtils.getDbOpenHelper(context);
		for (int i = 0; i < frame[3]; i++) {
			int at = 4 + i * 4;
			SamplesInfo sample = new SamplesInfo();
			sample.setHour(hour);
			sample.setTime(frame[at]);
			sample.setValue(DevDecode_X6.littleEndian(frame, at + 1, 2));
			sample.setType(frame[at + 3] == 0 ? "step" : "sleep");
			database.appendSamples(sample);
		}
		boolean nativeFlow = FitManager.BT_NATIVE.equals(devOpCallback);
		if (nativeFlow && historyDetailListener != null) {
			historyDetailListener.onHistoryDetail(block, hour);
		}
		if (hour == 23) {
			String date = "";
			for (String key : historyDateHashMap.keySet()) {
				if (historyDateHashMap.get(key) == block) {
					date = key;
				}
			}
			database.refreshSamples(date, database.getSampleInfos());
			devOpCode = 0;
			if (nativeFlow) {
				nativeListener.onResult(52, date);
			} else if (handler != null) {
				handler.obtainMessage(3, block).sendToTarget();
			}
		}
	}
}
