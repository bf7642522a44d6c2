/*
 * Writes diagnostic text and hex dumps to the Android log, tagging each entry with the calling
 * file and method read from the current thread's stack trace. The logging methods gate on
 * PLog.setLevel. The print and printHex families log unless it equals PLog.NONE, and printHex also
 * requires HEX_LOG. The e, w, i, d and v methods log only when it is at or below their own level.
 * The short overloads look up the caller, then hand off to the level/class/method overloads, which
 * format the text and pick the Log call. setStartTime and setEndTime share the static start field
 * to report elapsed time.
 */
package m.client.android.library.core.utils;

import android.util.Log;

import java.nio.ByteBuffer;

public class Logger {
	/**
	 * Aliases of the android.util.Log priority constants, so a level passed to print(int, ...)
	 * selects the matching Log call.
	 */
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;
	public static final int ASSERT = android.util.Log.ASSERT;
	public static boolean USE_LOG = false;
	/**
	 * Every printHex overload checks this flag in addition to PLog.setLevel, so hex dumps stay
	 * silent while it is false.
	 */
	public static boolean HEX_LOG = false;
	public static int setLevel = 999;

	/**
	 * Epoch milliseconds recorded by setStartTime and read by setEndTime; it stays 0 until
	 * setStartTime runs.
	 */
	private static long start = 0;
	/**
	 * Logs the given data as a hex dump
	 */
	public static void printHex(String title, ByteBuffer input, int inOff,
			int len) {
		if (HEX_LOG) {
			try {
				// stack[3] is read as the frame of the code that called this method, which holds
				// only when that code calls it directly. The NullPointerException catch keeps
				// logging from throwing that exception back to the caller.
				StackTraceElement[] stack = Thread.currentThread()
						.getStackTrace();
				String method = stack[3].getMethodName();
				String filename = stack[3].getFileName();
				filename = checkFileName(filename);
				printHex(Logger.VERBOSE, filename, method, title, input, inOff,
						len);
			} catch (NullPointerException e) {
			}
		}
	}

	public static void printHex(int level, String clsName, String methodName,
			String title, ByteBuffer input, int inOff, int len) {
		if (HEX_LOG) {
			boolean isUse_log = (PLog.setLevel == PLog.NONE) ? false : true;
			if (isUse_log) {
				// Saves the position, copies the first inOff + len bytes from index 0, then
				// restores the position, so the caller's buffer position is unchanged.
				// ByteBuffer.get throws BufferUnderflowException if the limit is below inOff +
				// len.
				int pos = input.position();
				input.rewind();
				byte[] begin = new byte[inOff + len];
				input.get(begin);
				input.position(pos);
				printHex(level, clsName, methodName, title, begin, inOff, len);
			}
		}
	}

	public static void printHex(byte[] input) {
		if (HEX_LOG) {
			boolean isUse_log = (PLog.setLevel == PLog.NONE) ? false : true;
			if (isUse_log) {
				try {
					StackTraceElement[] stack = Thread.currentThread()
							.getStackTrace();
					String method = stack[3].getMethodName();
					String filename = stack[3].getFileName();
					filename = checkFileName(filename);
					printHex(Logger.VERBOSE, filename, method, input);
				} catch (NullPointerException e) {
				}
			}
		}
	}

	/**
	 * Logs the given data as a hex dump
	 */
	public static void printHex(String title, byte[] input, int inOff, int len) {
		if (HEX_LOG) {
			boolean isUse_log = (PLog.setLevel == PLog.NONE) ? false : true;
			if (isUse_log) {
				try {
					StackTraceElement[] stack = Thread.currentThread()
							.getStackTrace();
					String method = stack[3].getMethodName();
					String filename = stack[3].getFileName();
					filename = checkFileName(filename);
					printHex(Logger.VERBOSE, filename, method, title, input,
							inOff, len);
				} catch (NullPointerException e) {
				}
			}
		}
	}

	public static void printHex(int level, String clsName, String methodName,
			String title, byte[] input, int inOff, int len) {
		if (HEX_LOG) {
			boolean isUse_log = (PLog.setLevel == PLog.NONE) ? false : true;
			if (isUse_log) {
				// Logs a header with the title and length, then copies input[inOff, inOff + len)
				// so the dump's offsets start at 0. System.arraycopy throws if that slice runs
				// past the array.
				print(level, clsName, methodName, "[" + title + "] " + len
						+ "bytes");
				byte[] tmp = new byte[len];
				System.arraycopy(input, inOff, tmp, 0, len);
				printHex(level, clsName, methodName, tmp);
			}
		}
	}

	public static void printHex(int level, String clsName, String methodName,
			byte[] input) {
		if (HEX_LOG) {
			boolean isUse_log = (PLog.setLevel == PLog.NONE) ? false : true;
			if (isUse_log) {
				int length = input.length;
				// line counts full 16-byte rows, and the loop runs one extra pass for the
				// remainder. When the length is an exact multiple of 16 (or 0), the last pass has
				// h of 0 and prints a row holding only the offset and padding.
				int line = length / 16;
				print(level, clsName, methodName, "     00 01 02 03 04 05 06"
						+ " 07 08 09 10 11 12 13 14 15    0123456789abcdef");
				print(level, clsName, methodName, "     ====================="
						+ "================================    ================");
				for (int i = 0; i <= line; i++) {
					StringBuffer d = new StringBuffer();
					// Offset column is the row start in hex plus a space, zero-padded to five
					// characters; row 1 gives "10 ", then "0010 ".
					d.append(fillZerosAhead(
							Integer.toHexString((i * 16)) + " ", 5));
					int h = Math.min(16, length - 16 * i);
					for (int k = 0; k < h; k++) {
						// Each byte becomes two uppercase hex digits and a colon; for byte -1, (-1
						// >> 4) & 0xF is 15, so the pair is "FF".
						char hi = forDigit((input[i * 16 + k] >> 4) & 0xF, 16);
						char lo = forDigit((input[i * 16 + k]) & 0xF, 16);
						d.append(Character.toUpperCase(hi));
						d.append(Character.toUpperCase(lo));
						d.append(':');

					}
					// Adds 17 - h groups of three spaces, so hex plus padding is always 51
					// characters and the text column lines up. A full row adds one group; a
					// 10-byte row adds seven.
					for (int k = 16; k >= h; k--) {
						d.append("   ");
					}
					for (int k = 0; k < h; k++) {
						// Bytes outside 32..125 show as '.'; a negative byte casts to a char far
						// above 125, so it also shows as '.'.
						char tmp = (char) input[i * 16 + k];
						if (!isInvalidCharacter(tmp)) {
							d.append((char) input[i * 16 + k]);
						} else {
							d.append('.');
						}
					}
					d.append("\n");
					print(level, clsName, methodName, d.toString());
				}
			}
		}
	}

	/**
	 * Like Character.forDigit, but returns '\0' for a digit outside 0..radix-1 or a radix outside
	 * 2..36. Letters are lowercase: digit 11 in radix 16 gives 'a' - 10 + 11 = 'b'.
	 */
	public static char forDigit(int digit, int radix) {
		if ((digit >= radix) || (digit < 0)) {
			return '\0';
		}
		if ((radix < 2) || (radix > 36)) {
			return '\0';
		}
		if (digit < 10) {
			return (char) ('0' + digit);
		}
		return (char) ('a' - 10 + digit);
	}

	/**
	 * True for control characters below 32 and for anything above 125, which includes '~', DEL and
	 * every non-ASCII char.
	 */
	public static boolean isInvalidCharacter(char character) {

		return (character < 32 || character > 125);
	}

	/**
	 * Logs at VERBOSE with the caller's file as the tag, and its line number and method in the
	 * message.
	 */
	public static void print(String logData) {
		boolean isUse_log = (PLog.setLevel == PLog.NONE) ? false : true;
		if (isUse_log) {
			try {
				StackTraceElement[] stack = Thread.currentThread()
						.getStackTrace();
				String method = stack[3].getMethodName();
				String filename = stack[3].getFileName();
				filename = checkFileName(filename);
				Log.v(filename, "(" + stack[3].getLineNumber() + ") [" + method
						+ "] " + logData);
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Logs the same message lineCnt times without a line number; a zero or negative count logs
	 * nothing.
	 */
	public static void print(String logData, int lineCnt) {
		boolean isUse_log = (PLog.setLevel == PLog.NONE) ? false : true;
		if (isUse_log) {
			try {
				StackTraceElement[] stack = Thread.currentThread()
						.getStackTrace();
				String method = stack[3].getMethodName();
				String filename = stack[3].getFileName();
				filename = checkFileName(filename);
				for (int i = 0; i < lineCnt; i++) {
					Log.v(filename, "[" + method + "] " + logData);
				}
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Uses the caller's file as the tag, but the given methodName in place of the stack's method.
	 */
	public static void print(String methodName, String logData) {
		boolean isUse_log = (PLog.setLevel == PLog.NONE) ? false : true;
		if (isUse_log) {
			try {
				StackTraceElement[] stack = Thread.currentThread()
						.getStackTrace();
				String filename = stack[3].getFileName();
				filename = checkFileName(filename);
				Log.v(filename, "[" + methodName + "] " + logData);
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Takes only the method name from the stack; className is used as the tag as given.
	 */
	public static void print(int level, String className, String logData) {
		boolean isUse_log = (PLog.setLevel == PLog.NONE) ? false : true;
		if (isUse_log) {
			try {
				StackTraceElement[] stack = Thread.currentThread()
						.getStackTrace();
				String method = stack[3].getMethodName();
				print(level, className, method, logData);
			} catch (NullPointerException e) {
			}
		}
	}

	public static void print(String clsName, String methodName, String logData) {
		boolean isUse_log = (PLog.setLevel == PLog.NONE) ? false : true;
		if (isUse_log) {
			print(VERBOSE, clsName, methodName, logData);
		}
	}

	public static void print(int level, String clsName, String methodName,
			String logData) {
		boolean isUse_log = (PLog.setLevel == PLog.NONE) ? false : true;
		if (isUse_log) {
			switch (level) {
			case VERBOSE:
				Log.v(clsName, "[" + methodName + "] " + logData);
				break;
			case DEBUG:
				Log.d(clsName, "[" + methodName + "] " + logData);
				break;
			case INFO:
				Log.i(clsName, "[" + methodName + "] " + logData);
				break;
			case ERROR:
				Log.e(clsName, "[" + methodName + "] " + logData);
				break;
			case WARN:
				Log.w(clsName, "[" + methodName + "] " + logData);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Unlike the print family, e, w, i, d and v compare PLog.setLevel against their own level and
	 * log only when the configured level is at or below it.
	 */
	public static void e(String message) {
		if (PLog.setLevel <= PLog.ERROR) {
			StackTraceElement[] stack;
			try {
				stack = Thread.currentThread().getStackTrace();
				String method = stack[3].getMethodName();
				String filename = stack[3].getFileName();
				filename = checkFileName(filename);
				Log.e(filename, "(" + stack[3].getLineNumber() + ")[" + method
						+ "] " + message);
			} catch (NullPointerException e) {
			}
		}
	}

	public static void w(String message) {
		if (PLog.setLevel <= PLog.WARN) {
			StackTraceElement[] stack;
			try {
				stack = Thread.currentThread().getStackTrace();
				String method = stack[3].getMethodName();
				String filename = stack[3].getFileName();
				filename = checkFileName(filename);
				Log.w(filename, "(" + stack[3].getLineNumber() + ")[" + method
						+ "] " + message);
			} catch (NullPointerException e) {
			}
		}
	}

	public static void i(String message) {
		if (PLog.setLevel <= PLog.INFO) {
			StackTraceElement[] stack;
			try {
				stack = Thread.currentThread().getStackTrace();
				String method = stack[3].getMethodName();
				String filename = stack[3].getFileName();
				filename = checkFileName(filename);
				Log.i(filename, "(" + stack[3].getLineNumber() + ")["
						+ method + "] " + message);
			} catch (NullPointerException e) {
			}
		}
	}

	public static void d(String message) {
		if (PLog.setLevel <= PLog.DEBUG) {
			StackTraceElement[] stack;
			try {
				stack = Thread.currentThread().getStackTrace();
				String method = stack[3].getMethodName();
				String filename = stack[3].getFileName();
				filename = checkFileName(filename);
				Log.d(filename, "(" + stack[3].getLineNumber() + ")[" + method
						+ "] " + message);
			} catch (NullPointerException e) {
			}
		}
	}

	public static void v(String message) {
		if (PLog.setLevel <= PLog.VERBOSE) {
			StackTraceElement[] stack;
			try {
				stack = Thread.currentThread().getStackTrace();
				String method = stack[3].getMethodName();
				String filename = stack[3].getFileName();
				filename = checkFileName(filename);
				Log.v(filename, "(" + stack[3].getLineNumber() + ")[" + method
						+ "] " + message);
			} catch (NullPointerException e) {
			}
		}
	}

	/**
	 * Left-pads s with '0' up to num characters; strings longer than num come back unchanged, e.g.
	 * ("a0 ", 5) gives "00a0 ".
	 */
	public static String fillZerosAhead(String s, int num) {
		if (s.length() <= num) {
			char[] buf = s.toCharArray();
			char[] newBuf = new char[num];

			int i = 0;
			for (; i < (num - s.length()); i++) {
				newBuf[i] = '0';
			}
			for (int j = 0; j < s.length(); i++, j++) {
				newBuf[i] = buf[j];
			}
			s = new String(newBuf);
		}

		return s;
	}

	/**
	 * Strips the last five characters, turning "Foo.java" into "Foo". A null name becomes "", and
	 * names of five characters or fewer are kept whole.
	 */
	private static String checkFileName(String filename) {
		if (filename == null) {
			return "";
		} else if (filename.length() > 5) {
			return filename.substring(0, filename.length() - 5);
		} else {
			return filename;
		}
	}

	public static void setStartTime() {
		start = System.currentTimeMillis();
	}
	
	/**
	 * Logs the seconds since setStartTime through v, e.g. 1500 ms apart gives "1.5". Without a
	 * prior setStartTime, start is 0, so the value is seconds since the epoch.
	 */
	public static void setEndTime() {
		long end = System.currentTimeMillis();
		v("reload end time [" + (end - start) / 1000.0 + "]");

	}
}
