/*
 * Wraps android.util.Log with a global verbosity switch and adds hex dumps of byte arrays,
 * optional stack-frame suffixes and an elapsed-time probe. Each level method checks DEBUG_MODE
 * itself, so a lower mode lets more levels through: debug only at 1–2, info and the out helpers at
 * 1–3, warn at 1–4, error at 1–5, and verbose at any mode of 1 or more. The byte-array overloads
 * format through dump, which prefixes a timestamp, routes the text back into the String level
 * methods and can also append it to a file on external storage.
 */
package com.zenmedor.wellness.network.utilities;

import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SBDebugLog {

    /**
     * Evaluated once, when the class loads, from the external storage root; log.txt is created
     * inside this directory.
     */
    static public final String SB_LOG_DIR = Environment.getExternalStorageDirectory() + "/sbLog/";
    public static final String SB_LOG_FILE = "log.txt";
    /**
     * A mutable global level. At 0 or below, every gated method is silent, leaving only f and
     * checkTime still logging.
     */
    public static int DEBUG_MODE = 1;
    /**
     * Stays 0 until resetStamp runs, so a first checkTime reports milliseconds since the epoch.
     */
    static long TIMESTAMP = 0;
    /**
     * Shared formatter. dump clones it before each use because SimpleDateFormat keeps mutable
     * state between calls.
     */
    private static SimpleDateFormat fDateFormat = new SimpleDateFormat(
            "[yyyy.MM.dd HH:mm:ss:SS] ");

    public static void out(String TAG, String str) {
        if (DEBUG_MODE >= 1 && DEBUG_MODE <= 3) {
            i(TAG, str);
        }
    }

    public static void e(String TAG, String str) {
        e(TAG, 0, str);
    }

    /**
     * When step is positive, frames from a fresh stack trace are appended to str. Index 0 is this
     * method, so step 2 appends frames 1 and 2, the callers one and two levels up. The bound is
     * clamped to length minus one, so an oversized step cannot index past the array and the
     * outermost frame is never appended.
     */
    public static void e(String TAG, int step, String str) {
        try {
            if (DEBUG_MODE >= 1 && DEBUG_MODE <= 5 && str != null) {
                if (TAG == null) {
                    TAG = "";
                }
                if (step > 0) {
                    Exception e = new Exception();
                    StackTraceElement[] ste = e.getStackTrace();
                    int i = step + 1;
                    if (i >= ste.length) {// step가 stackTrace보다 길면 에러가 발생
                        i = ste.length - 1;
                    }
                    for (int i2 = 1; i2 < i; i2++) {
                        String line = "\n    at " + ste[i2].getClassName() + "." + ste[i2].getMethodName() + "(" + ste[i2].getFileName() + ":" + ste[i2].getLineNumber() + ")";
                        str += line;
                    }
                }
                Log.e(TAG, str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Uses the same frame-appending logic as e and logs at error level, but never consults
     * DEBUG_MODE, so it still prints when logging is otherwise off.
     */
    public static void f(String TAG, int step, String str) {
        try {
            if (str != null) {
                if (TAG == null) {
                    TAG = "";
                }
                if (step > 0) {
                    Exception e = new Exception();
                    StackTraceElement[] ste = e.getStackTrace();
                    int i = step + 1;
                    if (i >= ste.length) {// step가 stackTrace보다 길면 에러가 발생
                        i = ste.length - 1;
                    }
                    for (int i2 = 1; i2 < i; i2++) {
                        String line = "\n    at " + ste[i2].getClassName() + "." + ste[i2].getMethodName() + "(" + ste[i2].getFileName() + ":" + ste[i2].getLineNumber() + ")";
                        str += line;
                    }
                }
                Log.e(TAG, str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void w(String TAG, String str) {
        try {
            if (DEBUG_MODE >= 1 && DEBUG_MODE <= 4 && str != null) {
                Log.w(TAG == null ? "" : TAG, str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void i(String TAG, String str) {
        try {
            if (DEBUG_MODE >= 1 && DEBUG_MODE <= 3 && str != null) {
                Log.i(TAG == null ? "" : TAG, str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void d(String TAG, String str) {
        d(TAG, 0, str);
    }

    /**
     * Debug is the narrowest gate: only modes 1 and 2 print. Frame appending works as in e.
     */
    public static void d(String TAG, int step, String str) {
        try {
            if (DEBUG_MODE >= 1 && DEBUG_MODE <= 2 && str != null) {
                if (TAG == null) {
                    TAG = "";
                }
                if (step > 0) {
                    Exception e = new Exception();
                    StackTraceElement[] ste = e.getStackTrace();
                    int i = step + 1;
                    if (i >= ste.length) {// step가 stackTrace보다 길면 에러가 발생
                        i = ste.length - 1;
                    }
                    for (int i2 = 1; i2 < i; i2++) {
                        String line = "\n    at " + ste[i2].getClassName() + "." + ste[i2].getMethodName() + "(" + ste[i2].getFileName() + ":" + ste[i2].getLineNumber() + ")";
                        str += line;
                    }
                }
                Log.d(TAG, str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void v(String TAG, String str) {
        try {
            if (DEBUG_MODE >= 1 && str != null) {
                Log.v(TAG == null ? "" : TAG, str);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void out(String TAG, int num) {
        if (DEBUG_MODE >= 1 && DEBUG_MODE <= 3) {
            try {
                out(TAG, "" + num);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void out(String str) {
        if (DEBUG_MODE >= 1 && DEBUG_MODE <= 3) {
            try {
                out("", str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Within the 1–3 gate, the exception's stack trace is printed only when DEBUG_MODE is exactly
     * 1.
     */
    public static void out(Exception e) {
        if (DEBUG_MODE >= 1 && DEBUG_MODE <= 3) {
            try {
                if (DEBUG_MODE == 1) {
                    e.printStackTrace();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }
    }

    /**
     * Uses the runtime class's simple name as the tag. A null o throws NullPointerException, which
     * is caught and printed.
     */
    public static void out(Object o, String str) {
        if (DEBUG_MODE >= 1 && DEBUG_MODE <= 3) {
            try {
                out(o.getClass().getSimpleName(), str);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void out(Object o, int num) {
        if (DEBUG_MODE >= 1 && DEBUG_MODE <= 3) {
            try {
                out(o.getClass().getSimpleName(), "" + num);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The chain runs out("DEBUG_MODE", bytes), then dump(TAG, data), then i(TAG, byte[]), and
     * finally dump at level 3 with file output off.
     */
    public static void out(byte[] byteData) {
        if (DEBUG_MODE >= 1 && DEBUG_MODE <= 3) {
            try {
                out("DEBUG_MODE", byteData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    public static void out(String TAG, byte[] byteData) {
        if (DEBUG_MODE >= 1 && DEBUG_MODE <= 3) {
            try {
                dump(TAG, byteData);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Each byte-array level overload passes its level number to dump with file output off. The
     * formatted text is then filtered again by the matching String method's gate.
     */
    public static void v(String TAG, byte[] byteData) {
        try {
            dump(1, TAG, byteData, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void d(String TAG, byte[] byteData) {
        try {
            dump(2, TAG, byteData, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void i(String TAG, byte[] byteData) {
        try {
            dump(3, TAG, byteData, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void w(String TAG, byte[] byteData) {
        try {
            dump(4, TAG, byteData, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void e(String TAG, byte[] byteData) {
        try {
            dump(5, TAG, byteData, false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void resetStamp() {
        TIMESTAMP = System.currentTimeMillis();
    }

    /**
     * Logs the milliseconds since the last resetStamp at info level, without checking DEBUG_MODE,
     * then restarts the clock so consecutive calls measure the intervals between them.
     */
    public static void checkTime(String str) {
        Log.i("TIME CHECK", str + "\t\t" + "@" + (System.currentTimeMillis() - TIMESTAMP));
        resetStamp();
    }

    public static void dump(String TAG, byte[] data) {
        i(TAG, data);
    }

    // eLevel: 1 verbose, 2 debug, 3 info, 4 warn, 5 error
    public static void dump(int eLevel, String TAG, byte[] data,
                            boolean isFileOut) {
        // Builds a "[length]" header and rows of 16 bytes. Each row holds an offset label
        // right-aligned to the digit width of length, hex pairs, then the row as text. For 20
        // bytes, the first row is labelled " 0" with 16 pairs, and the second is labelled "16"
        // with 4 pairs and 12 three-space gaps before its text.
        try {

            if (DEBUG_MODE == 0) return;

            char hex[] = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B',
                    'C', 'D', 'E', 'F'};
            char sATTR = '_';

            // Works on a copy so that the placeholder substitutions leave the caller's array
            // unchanged. A null data throws here and is caught below.
            byte tmp[] = new byte[data.length];

            System.arraycopy(data, 0, tmp, 0, tmp.length);
            int length = tmp.length;
            StringBuffer buf = new StringBuffer("[" + length + "]\n");
            buf.append(fillSpace("0", length) + " | ");
            int v;
            for (int i = 0; i < length; i++) {
                // v is the sign-extended byte, and the masks pick out its two nibbles: byte 0xAB,
                // stored as -85, gives 'A' then 'B'.
                v = tmp[i];
                char v1 = hex[(v & 0xf0) >> 4];
                char v2 = hex[v & 0xf];
                buf.append(v1);
                buf.append(v2 + " ");
                // Control bytes 0–31 show as '.' and byte 0x80 as '_' in the text column. Other
                // bytes are decoded by new String with the platform charset.
                if ((v >= 0) && (v < 32)) tmp[i] = (byte) '.';
                if ((v == (byte) 128)) tmp[i] = (byte) sATTR;
                // After every 16th byte, closes the row with its 16 characters and opens the next
                // row's offset label. When length is a multiple of 16, the buffer therefore ends
                // with an empty labelled row.
                if ((i + 1) % 16 == 0) {
                    buf.append(" | " + new String(tmp, i - 15, 16));
                    buf.append("\n");
                    buf.append(fillSpace(((i + 1) + ""), length) + " | ");
                }

            }

            // Pads the last row's hex area with three spaces per missing byte so its text column
            // lines up. When length16 is 0, this adds 16 gaps and leaves the text column empty.
            int length16 = length % 16;
            for (int i = 0; i < 16 - length16; i++) {
                buf.append("   ");
            }

            buf.append(" | ");
            char ch;
            for (int i = 0; i < length16; i++) {
                ch = (char) tmp[length - length16 + i];
                if ((ch >= 0) && (ch < 32)) tmp[length - length16 + i] = (byte) '.';
                if ((ch == (char) 128))
                    tmp[length - length16 + i] = (byte) sATTR;
            }
            buf.append(new String(tmp, length - length16, length16));

            // The chosen level method still applies its own DEBUG_MODE gate, so a dump can be
            // fully formatted and then dropped.
            final String time = ((SimpleDateFormat) fDateFormat.clone()).format(Calendar.getInstance().getTime());
            final String fileLogData = time + buf.toString();
            switch (eLevel) {
                case 1:
                    v(TAG, fileLogData);
                    break;
                case 2:
                    d(TAG, fileLogData);
                    break;
                case 3:
                    i(TAG, fileLogData);
                    break;
                case 4:
                    w(TAG, fileLogData);
                    break;
                case 5:
                    e(TAG, fileLogData);
                    break;
                default:
                    break;
            }

            // File output does not depend on the level gate. The byte-array overloads in this
            // class all pass false, so only a direct dump call can write the file.
            if (isFileOut) {
                File dir = makeDirectory(SB_LOG_DIR);
                File file = makeFile(dir, SB_LOG_DIR + SB_LOG_FILE);
                writeString(file, fileLogData + "\n\n");
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Logs the current size at error level, then deletes the file once it exceeds 102,400 bytes,
     * so the append-mode FileWriter starts a fresh file. A null file from makeFile throws
     * NullPointerException, which is not caught here and is printed by dump's handler.
     */
    private static void writeString(File file, String fileContents) {
        try {

            e("test", "fileLogData file.length() : " + file.length());
            if (file.length() > 1024 * 100) { // file size check
                file.delete();
            }

            FileWriter out = new FileWriter(file, true);
            try {
                out.write(fileContents);
            } finally {
                out.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Left-pads org to the digit count of length, not to length itself: fillSpace("0", 300) gives
     * "  0" and fillSpace("16", 300) gives " 16". When org is at least length characters long, it
     * is returned unchanged.
     */
    public static String fillSpace(String org, int length) {
        int iorg = org.length();
        if (iorg < length) { // return fill space
            StringBuffer buf = new StringBuffer(length);
            int len = String.valueOf(length).length();
            for (int i = iorg; i < len; i++) {
                buf.append(" ");
            }
            org = buf.append(org).toString();
            return org;
        } else {
            return org;
        }
    }

    private static File makeDirectory(String dir_path) {
        File dir = new File(dir_path);
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir;
    }

    /**
     * Returns null when dir is not a directory, for example after mkdirs failed. An existing file
     * is reused; otherwise an empty one is created, and creation errors are only printed.
     */
    private static File makeFile(File dir, String file_path) {
        File file = null;
        if (dir.isDirectory()) {
            file = new File(file_path);
            if (file != null && !file.exists()) {
                try {
                    file.createNewFile();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        return file;
    }

}
