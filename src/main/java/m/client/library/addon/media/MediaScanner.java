package m.client.library.addon.media;

import android.content.Context;
import android.media.MediaScannerConnection;

/**
 * Tells the media scanner about a file put into the album, so galleries list it.
 */
public class MediaScanner {

	private final Context context;

	private MediaScanner(Context context) {
		this.context = context;
	}

	public static MediaScanner newInstance(Context context) {
		return new MediaScanner(context);
	}

	public void mediaScanning(String path) {
		MediaScannerConnection.scanFile(context, new String[] { path }, null, null);
	}
}
