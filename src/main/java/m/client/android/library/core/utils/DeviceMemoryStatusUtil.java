/*
 * Reports how many bytes the app can still write in its internal and external files folders.
 */
package m.client.android.library.core.utils;

import android.os.Environment;

import java.io.File;

import m.client.android.library.core.common.CommonLibHandler;

/**
 * Free space of the app's internal and external folders.
 */
public class DeviceMemoryStatusUtil {

	public static boolean externalMemoryAvailable() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	public static long getAvailableInternalMemorySize() {
		return new File(CommonLibHandler.getInstance().getInternalFilesDir()).getUsableSpace();
	}

	public static long getAvailableExternalMemorySize() {
		// 0 when external storage is not mounted, so callers need not check
		// externalMemoryAvailable first.
		return externalMemoryAvailable() ? new File(CommonLibHandler.getInstance().getExternalFilesDir()).getUsableSpace() : 0;
	}
}
