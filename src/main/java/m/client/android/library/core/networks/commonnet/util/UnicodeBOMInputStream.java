/*
 * Reads up to four bytes at construction, matches them against the known byte order marks, then
 * pushes them back so reading still starts at the first byte. skipBOM drops the mark's length
 * once, and reads and close pass straight through.
 */
package m.client.android.library.core.networks.commonnet.util;

import java.io.IOException;
import java.io.InputStream;
import java.io.PushbackInputStream;

/**
 * An input stream that detects a Unicode byte order mark at its start and can skip it.
 */
public class UnicodeBOMInputStream extends InputStream {

	/** The byte order marks known here, longest first. */
	public enum BOM {
		/**
		 * Order matters: UTF_32LE begins with UTF_16LE's FF FE, so it is tested first. FF FE 00 00
		 * gives UTF_32LE, while FF FE 41 00 gives UTF_16LE.
		 */
		UTF_32LE(0xFF, 0xFE, 0x00, 0x00), UTF_32BE(0x00, 0x00, 0xFE, 0xFF), UTF_8(0xEF, 0xBB, 0xBF),
		UTF_16LE(0xFF, 0xFE), UTF_16BE(0xFE, 0xFF), NONE;

		final int[] bytes;

		BOM(int... bytes) {
			this.bytes = bytes;
		}
	}

	private final PushbackInputStream in;
	private final BOM bom;
	private boolean skipped = false;

	public UnicodeBOMInputStream(InputStream input) throws IOException {
		in = new PushbackInputStream(input, 4);
		byte[] head = new byte[4];
		// One read may return fewer than four bytes; end of stream (-1) becomes 0, giving NONE.
		int read = Math.max(0, in.read(head, 0, 4));
		BOM found = BOM.NONE;
		for (BOM b : BOM.values()) {
			// NONE has no bytes and is never matched, only used as the default. The length check
			// keeps unread bytes from being compared.
			if (b.bytes.length > 0 && b.bytes.length <= read && startsWith(head, b.bytes)) {
				found = b;
				break;
			}
		}
		bom = found;
		if (read > 0) {
			in.unread(head, 0, read);
		}
	}

	private static boolean startsWith(byte[] head, int[] mark) {
		for (int i = 0; i < mark.length; i++) {
			if ((head[i] & 0xFF) != mark[i]) {
				return false;
			}
		}
		return true;
	}

	public BOM getBOM() {
		return bom;
	}

	public synchronized UnicodeBOMInputStream skipBOM() throws IOException {
		if (!skipped) {
			// Skips from the current position, so call it before reading; NONE skips nothing.
			in.skip(bom.bytes.length);
			skipped = true;
		}
		return this;
	}

	@Override
	public int read() throws IOException {
		return in.read();
	}

	@Override
	public int read(byte[] b, int off, int len) throws IOException {
		return in.read(b, off, len);
	}

	@Override
	public void close() throws IOException {
		in.close();
	}
}
