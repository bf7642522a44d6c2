/*
 * Appends timestamped lines to a log file in an MCore_Log folder, switching between two files as
 * each grows past about 3 MB. The folder is resolved once and kept in static state shared by all
 * calls. Resolution happens either through initialize(Context) or lazily on the first write, using
 * the top activity's application context.
 */
package m.client.android.library.core.utils;

import android.content.Context;
import android.os.Environment;
import android.text.format.DateFormat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Date;

import m.client.android.library.core.managers.ActivityHistoryManager;

public class PFileLog {

	private static String m_strLogFileFolderPath = "";
	private static String m_strLogFileName1 = "mcore_log1.txt";
	private static String m_strLogFileName2 = "mcore_log2.txt";
	/**
	 * 3 * 1024 * 1024 = 3,145,728 bytes; a file counts as full only once it exceeds this.
	 */
	private static int FILE_SIZE = 3 * 1024 * 1024;
	private static boolean isInit = false;
	
	
	private static void initialize() {
		ActivityHistoryManager actHis = ActivityHistoryManager.getInstance();
		initialize(actHis.getTopActivity().getApplicationContext());
	}

	public static void initialize(Context ctx) {
		isInit = true;
		// On IOException the folder falls back to the internal files dir, then to the external
		// storage root.
		try {
			m_strLogFileFolderPath = ctx.getExternalFilesDir(null).getCanonicalPath().toString() + "/MCore_Log";
		} catch (IOException e) {
			e.printStackTrace();
			try {
				m_strLogFileFolderPath = ctx.getFilesDir().getCanonicalPath().toString() + "/MCore_Log";
			} catch (IOException e1) {
				e1.printStackTrace();
				m_strLogFileFolderPath = Environment.getExternalStorageDirectory() + "/MCore_Log";
			}
		}
		CommonLibUtil.createDir(m_strLogFileFolderPath);
	}

	public static void write(String strMessage, Object... args) {
		if (!isInit) {
			initialize();
		}

		try {
			if (strMessage != null && strMessage.length() != 0) {
				String curMsg = strMessage;
				// String.format runs only when arguments are given, so a message with a literal %
				// and no args is written unchanged.
				if (args.length != 0) {
					curMsg = String.format(strMessage, args);
				}
				curMsg = getCurrentTime() + " " + curMsg + "\r\n";
				File file1 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName1);
				File file = file1;
				// 두 개의 로그 파일을 번갈아 사용한다.
				if (file1.length() > FILE_SIZE) {
					File file2 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName2);
					if (file1.lastModified() > file2.lastModified()) {
						file2.delete();
						Logger.i(file2.getName() + "  deleted");
						file2 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName2);
					}
					file = file2;
					if (file2.length() > FILE_SIZE) {
						file1.delete();
						Logger.i(file1.getName() + "  deleted");
						file1 = new File(m_strLogFileFolderPath + "/" + m_strLogFileName1);
						file = file1;
					}
				}
				FileOutputStream fos = null;
				try {
					fos = new FileOutputStream(file, true);
					if (fos != null) {
						// getBytes uses the platform default charset.
						fos.write(curMsg.getBytes());
					}
				} catch (Exception e) {
					PLog.printTrace(e);
				} finally {
					if (fos != null) {
						try {
							fos.close();
						} catch (Exception e) {
							PLog.printTrace(e);
						}
					}
				}
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}
	
	private static String getCurrentTime() {
		CharSequence s = DateFormat.format("yyyy-MM-dd HH:mm:ss", new Date().getTime());
		String strTime = s.toString();
		return strTime;
	}
}
