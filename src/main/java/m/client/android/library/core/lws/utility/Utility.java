package m.client.android.library.core.lws.utility;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Stream helpers of the local web server side.
 */
public class Utility {

	/** A reader of the stream's UTF-8 text. */
	public static Reader inputStreamToReader(InputStream in) {
		return new InputStreamReader(in, StandardCharsets.UTF_8);
	}
}
