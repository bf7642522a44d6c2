package com.smartband;

/**
 * Stand-in for the band maker's SDK decoder (com.smartband), which no registry serves: the byte
 * helpers the app calls. A reply frame from the band is the command byte it answers, then its data.
 */
public class DevDecode_X6 {

	/** The bytes in reverse order (the band keeps numbers little-endian). */
	public static byte[] switchBytes(byte[] bytes) {
		byte[] out = new byte[bytes.length];
		for (int i = 0; i < bytes.length; i++) {
			out[i] = bytes[bytes.length - 1 - i];
		}
		return out;
	}

	/** The alarm week byte as {MON, TUE, WED, THU, FRI, SAT, SUN, enabled}, each 0 or 1. */
	public static int[] weekTransTo(int week) {
		int[] days = new int[8];
		for (int i = 0; i < 6; i++) {
			days[i] = week >> (i + 1) & 1;
		}
		days[6] = week & 1;
		days[7] = week >> 7 & 1;
		return days;
	}

	/** An unsigned little-endian number of the given length at the offset. */
	public static int littleEndian(byte[] frame, int offset, int length) {
		int value = 0;
		for (int i = length - 1; i >= 0; i--) {
			value = value << 8 | (frame[offset + i] & 0xFF);
		}
		return value;
	}
}
