package m.client.library.plugin.fit.util;

import android.content.Context;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;

import m.client.library.plugin.fit.db.DatabaseManager;

/**
 * The band's sample database, opened once for the app, and the date forms its rows use.
 */
public class DBUtils {

	private static DatabaseManager manager = null;

	/** The shared manager, opened anew whenever the connection is not open. */
	public static synchronized DatabaseManager getDbOpenHelper(Context context) {
		if (manager == null || DatabaseManager.mDB == null || !DatabaseManager.mDB.isOpen()) {
			manager = new DatabaseManager(context.getApplicationContext()).open();
		}
		return manager;
	}

	/** Today as yyyy-MM-dd. */
	public static String getCurrDateTime() {
		return getDateToString(new Date());
	}

	/** Today as yyyy-MM-dd. */
	public static String getCurrDay() {
		return getDateToString(new Date());
	}

	/** Now as yyyy-MM-dd HH:mm. */
	public static String getCurrDateTimeDetail() {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date());
	}

	public static String getDateToString(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd").format(date);
	}

	/** The day a text starting with yyyy-MM-dd names; null when it does not. */
	public static Date getStringToDate(String text) {
		try {
			return new SimpleDateFormat("yyyy-MM-dd").parse(text.substring(0, 10));
		} catch (ParseException | RuntimeException e) {
			return null;
		}
	}

	/** The dates in ascending order. */
	public static ArrayList<Date> sortDate(ArrayList<Date> dates) {
		Collections.sort(dates);
		return dates;
	}
}
