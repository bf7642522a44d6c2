/*
 * Computes MD5 digests of a byte array or of a file's content and returns them as 32 lower-case
 * hex characters.
 */
package m.client.android.library.core.utils;

import java.io.FileInputStream;
import java.io.InputStream;
import java.security.MessageDigest;

/**
 * MD5 digests as lower-case hex text.
 */
public class MD5Util {

	public static String getMD5Hash(byte[] data) throws Exception {
		return hex(MessageDigest.getInstance("MD5").digest(data));
	}

	/** The digest of a file's content. */
	public static String getDigest(String path) throws Exception {
		MessageDigest md5 = MessageDigest.getInstance("MD5");
		try (InputStream in = new FileInputStream(path)) {
			byte[] buf = new byte[8192];
			// The buffer is never empty, so read returns a positive count until the end, where it
			// returns -1 and the loop stops.
			for (int n; (n = in.read(buf)) > 0;) {
				md5.update(buf, 0, n);
			}
		}
		return hex(md5.digest());
	}

	private static String hex(byte[] digest) {
		StringBuilder sb = new StringBuilder();
		for (byte b : digest) {
			// A negative byte formats as its unsigned value, so -1 gives "ff" and every byte gives
			// two characters.
			sb.append(String.format("%02x", b));
		}
		return sb.toString();
	}
}
