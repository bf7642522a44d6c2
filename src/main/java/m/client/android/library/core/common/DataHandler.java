/*
 * Wraps one ByteBuffer whose single position is shared by all reads and writes, so fields must be
 * read back in the order and widths they were written. Ints and shorts use ByteBuffer's default
 * big-endian order. A string takes exactly its given width: putString("AB", 5, "UTF-8") writes
 * 'A','B' then three padding bytes. Longer encodings are cut to the width, possibly mid-character.
 * Writing past capacity or reading past the end throws.
 */
package m.client.android.library.core.common;

import java.io.UnsupportedEncodingException;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/**
 * A packet buffer (big-endian) with a read/write position; strings are written into fixed widths
 * filled with the padding byte.
 */
public class DataHandler {

	private final ByteBuffer buffer;
	/**
	 * Used only by later putString calls; getString keeps padding bytes in the text it returns.
	 */
	private byte padding = 0x20;

	public DataHandler(int length) {
		buffer = ByteBuffer.allocate(length);
	}

	public DataHandler(byte[] data) {
		// The buffer shares the caller's array, so its contents are read in place.
		buffer = ByteBuffer.wrap(data);
	}

	public DataHandler(String data) {
		this(data.getBytes(StandardCharsets.UTF_8));
	}

	public void setPadding(byte padding) {
		this.padding = padding;
	}

	public void putString(String value, int length, String encoding) throws UnsupportedEncodingException {
		byte[] field = new byte[length];
		Arrays.fill(field, padding);
		byte[] bytes = value.getBytes(encoding);
		System.arraycopy(bytes, 0, field, 0, Math.min(bytes.length, length));
		buffer.put(field);
	}

	public void putInt(int value) {
		buffer.putInt(value);
	}

	public void putShort(short value) {
		buffer.putShort(value);
	}

	public void putByte(byte value) {
		buffer.put(value);
	}

	public String getString(int length, String encoding) throws UnsupportedEncodingException {
		byte[] bytes = new byte[length];
		buffer.get(bytes);
		return new String(bytes, encoding);
	}

	public String getStringAfterAll(String encoding) throws UnsupportedEncodingException {
		// Reads from the current position to the limit; with nothing left it returns an empty
		// string.
		return getString(buffer.remaining(), encoding);
	}

	public int getInt() {
		return buffer.getInt();
	}

	public short getShort() {
		return buffer.getShort();
	}

	public byte getByte() {
		return buffer.get();
	}

	public int length() {
		// The fixed size, not the number of bytes written so far.
		return buffer.capacity();
	}

	public int remainLength() {
		return buffer.remaining();
	}

	public void rewind() {
		// Sets the position back to 0, which is needed to read what was just written.
		buffer.rewind();
	}

	public byte[] array() {
		// The whole backing array, including unwritten tail bytes.
		return buffer.array();
	}
}
