/*
 * Keeps the band plug-in's values in one private preferences file, and checks Bluetooth, running
 * services and the app's screens. It also builds the javascript: URL that carries a result to a
 * page callback.
 */
package m.client.library.plugin.fit.util;

import android.app.Activity;
import android.app.ActivityManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import java.util.List;

import m.client.android.library.core.managers.ActivityHistoryManager;

/**
 * The band plug-in's stored values, Bluetooth and app state checks, and the script that hands a
 * result to the page.
 */
public class BleUtils {

	/**
	 * Every storage method reads and writes this one file, so a key means the same value to all of
	 * them.
	 */
	private static final String STORAGE = "plugin_fit";

	private static SharedPreferences storage(Context context) {
		return context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE);
	}

	/** The stored text, "" when there is none. */
	public static String getStringFromStorage(String key, Context context) {
		return storage(context).getString(key, "");
	}

	public static void setStringToStorage(String key, String value, Context context) {
		// commit writes before it returns, so a read right after this call sees the new value.
		storage(context).edit().putString(key, value).commit();
	}

	public static int getIntFromStorage(String key, Context context, int defaultValue) {
		return storage(context).getInt(key, defaultValue);
	}

	public static int getIntFromStorage(String key, Context context) {
		// An absent key reads as 0.
		return getIntFromStorage(key, context, 0);
	}

	public static void setIntToStorage(String key, int value, Context context) {
		storage(context).edit().putInt(key, value).commit();
	}

	/** Bluetooth LE needs API 18. */
	public static boolean isAPI18Over() {
		return Build.VERSION.SDK_INT >= 18;
	}

	public static boolean isBleEnabled(BluetoothAdapter adapter) {
		return adapter != null && adapter.isEnabled();
	}

	public static boolean isEnableBluetooth(Context context) {
		BluetoothManager manager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
		// False when the system has no Bluetooth service or no adapter, as well as when the
		// adapter is off.
		return manager != null && isBleEnabled(manager.getAdapter());
	}

	public static boolean isRunningService(Context context, Class<?> service) {
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		for (ActivityManager.RunningServiceInfo info : manager.getRunningServices(Integer.MAX_VALUE)) {
			// Matches on the fully qualified class name, so a class with the same simple name in
			// another package does not count.
			if (service.getName().equals(info.service.getClassName())) {
				return true;
			}
		}
		return false;
	}

	/** True while any screen of the app is open. */
	public static boolean isRunningApp(Context context) {
		return ActivityHistoryManager.getInstance().getActivityHistoryCount() > 0;
	}

	/** True while the app's top screen is showing. */
	public static boolean isAppIsFront(Context context) {
		Activity top = ActivityHistoryManager.getInstance().getTopActivity();
		// A top screen that is already finishing counts as not showing.
		if (top == null || top.isFinishing()) {
			return false;
		}
		ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = manager.getRunningAppProcesses();
		if (processes == null) {
			return false;
		}
		for (ActivityManager.RunningAppProcessInfo info : processes) {
			// Only this process's own entry decides, and only foreground importance counts, so a
			// process that is merely visible gives false.
			if (info.pid == android.os.Process.myPid()) {
				return info.importance == ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND;
			}
		}
		return false;
	}

	/** javascript:callback(json); for a web view. */
	public static String generateResultMessage(String callback, String json) {
		// The json is inserted unescaped. For example, ("onStep", "{\"step\":90}") gives
		// javascript:onStep({"step":90});.
		return "javascript:" + callback + "(" + json + ");";
	}
}
