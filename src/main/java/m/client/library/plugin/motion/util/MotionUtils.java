package m.client.library.plugin.motion.util;

import android.content.Context;

/**
 * The plug-in's stored values, and the script that hands a result to the page.
 */
public class MotionUtils {

	private static final String STORAGE = "plugin_motion";

	/** The stored value, "" when there is none. */
	public static String getStringFromStorage(String key, Context context) {
		return context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE).getString(key, "");
	}

	public static void setStringToStorage(String key, String value, Context context) {
		context.getSharedPreferences(STORAGE, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	/** javascript:callback(json); for the page's web view. */
	public static String generateResultMessage(String callback, String json) {
		return "javascript:" + callback + "(" + json + ");";
	}
}
