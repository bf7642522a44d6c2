package m.client.android.library.core.utils;

import android.content.Context;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;

/**
 * Run for the log file's collection.<br>
 * Commands 'adb logcat' on background and using the class PFileLog to save the
 * log result on the log file.
 */
public class FileLogger {
	/**
	 * The logcat process, its reader and the reader thread are shared by every caller through
	 * these static fields.
	 */
	static Context mContext = null;
	static Thread runner = null;
	static Process proc = null;
	static BufferedReader reader = null;

	public static void startFileLogging(Context context) {
		mContext = context;
		PFileLog.initialize(context);
		startThread();
	}

	/**
	 * logcat 프로세스를 실행하고, 로그를 읽어오는 백그라운드 쓰레드를 동작시킨다.
	 */
	public static synchronized void startThread() {
		try {
			if (proc == null)
				proc = Runtime.getRuntime().exec("logcat");
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Only one reader thread is ever started. Later calls reuse the existing logcat process,
		// which the existing reader stays bound to.
		if (runner == null) {
			runner = new Thread(null, backgrounSendData, "send_data");
			runner.start();
		}
	}

	/**
	 * 2초마다 logcat 출력을 읽어 로그 파일에 기록하는 백그라운드 작업.
	 **/
	private static Runnable backgrounSendData = new Runnable() {
		@Override
		public void run() {
			try {
				while (true) {
					// The thread reads again every 2 seconds. The loop ends only when an
					// exception, such as an interrupt, escapes.
					Thread.sleep(2000);
					getAdbLogCat();
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	};

	/**
	 * 앱에서 발생한 로그캣을 읽어와서 자체 로그로 출력한다.
	 */
	public static void getAdbLogCat() {
		final int pid = android.os.Process.myPid();
		String line = null;
		try {
			if (reader == null)
				reader = new BufferedReader(new InputStreamReader(
						proc.getInputStream()));
			while ((line = reader.readLine()) != null) {
				if (line.indexOf("GC_CONCURRENT") > -1) {
					continue;
				}
				// This keeps lines that contain the process id anywhere as text. For example, pid
				// 1234 also matches a line that mentions 12345.
				if (line.contains(String.valueOf(pid))) {
					PFileLog.write("%s \t %s", "Morpheus Log: ", line
							+ System.getProperty("line.separator"));
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
			// The reader is dropped after a read failure so that the next call builds a new one
			// from the current process.
			if (reader != null) {
				try {
					reader.close();
					reader = null;
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
		}
	}

}
