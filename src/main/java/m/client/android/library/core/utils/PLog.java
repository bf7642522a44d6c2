/*
 * Wraps android.util.Log so each call logs only when its level is at or above the shared setLevel.
 */
package m.client.android.library.core.utils;

import android.util.Log;

/**
 * Library log: android.util.Log behind one level gate (setLevel); NONE turns logging off.
 */
public class PLog {

	public static final int VERBOSE = Log.VERBOSE;
	public static final int DEBUG = Log.DEBUG;
	public static final int INFO = Log.INFO;
	public static final int WARN = Log.WARN;
	public static final int ERROR = Log.ERROR;
	/**
	 * One above ASSERT, so no gate below passes when setLevel is NONE.
	 */
	public static final int NONE = Log.ASSERT + 1;

	/**
	 * Public and static: a change here affects every later log call. With WARN, w and e log while
	 * d and i are dropped.
	 */
	public static int setLevel = VERBOSE;

	/**
	 * "N" turns logging off, anything else turns it on.
	 */
	public static void setUseLogging(String useLog) {
		setLevel = "N".equalsIgnoreCase(useLog) ? NONE : VERBOSE;
	}

	public static void d(String tag, String msg) {
		// String.valueOf makes a null message log as "null".
		if (setLevel <= DEBUG) Log.d(tag, String.valueOf(msg));
	}

	public static void i(String tag, String msg) {
		if (setLevel <= INFO) Log.i(tag, String.valueOf(msg));
	}

	public static void w(String tag, String msg) {
		if (setLevel <= WARN) Log.w(tag, String.valueOf(msg));
	}

	public static void e(String tag, String msg) {
		if (setLevel <= ERROR) Log.e(tag, String.valueOf(msg));
	}

	public static void printTrace(Throwable e) {
		if (setLevel <= ERROR) Log.e("PLog", Log.getStackTraceString(e));
	}
}
