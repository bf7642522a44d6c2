package m.client.library.plugin.motion.util;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Date;

import m.client.library.plugin.motion.WNInterfaceMotion;
import m.client.library.plugin.motion.db.DatabaseManager;

/**
 * The step database, opened once for the app, and today's date as the rows store it.
 */
public class DBUtils {

	private static DatabaseManager manager = null;

	/**
	 * The shared manager, opened anew whenever the connection is not open.
	 */
	public static synchronized DatabaseManager getDbOpenHelper(Context context) {
		if (manager == null || DatabaseManager.mDB == null || !DatabaseManager.mDB.isOpen()) {
			manager = new DatabaseManager(context.getApplicationContext()).open();
		}
		return manager;
	}

	/** Today as yyyy-MM-dd, the form of created_at. */
	public static String getCurrDateTime() {
		return new SimpleDateFormat(WNInterfaceMotion.DATE_FORMAT_NOW).format(new Date());
	}
}
