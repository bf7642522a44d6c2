/*
 * Copies a file or directory tree to a target path on a background thread, taking it from the
 * app's assets or from the filesystem. It reports progress, success or failure through a
 * CopyCallBack. The constructor only stores the request, and start() runs run(). run() sizes the
 * source, checks free space on the target's storage, then calls the path-based copy(). That method
 * recurses through directories and passes each file's stream to the stream-based copy(), which
 * updates the shared byte counters that every progress callback reads. With the move flag set,
 * each non-asset source is deleted after it is handled.
 */
package m.client.library.addon.file;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.DeviceMemoryStatusUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

/**
 * 파일, 소스를 복사하는 메이저
 */
public class AsyncCopyManager extends Thread {

    /**
     * Each read takes up to 10,240 bytes and is followed by one onProgress call.
     */
    private static final int BUFFER_SIZE = 10 * 1024; // 10K

    private final String INTERNAL_STORAGE = "INT";
    private final String EXTERNAL_STORAGE = "EXT";
    private final String EXTERNAL_STORAGE_NOT_AVAILABLE = "EXT_MEM_NOT_AVAIL";
    private final String INSUFFICIENT_MEMORY = "INSUFFICIENT_MEMORY";

    private Context ctx = null;
    private CopyCallBack resCallBackObj = null;
    private String stSourcePath = "res";
    private String stTargetPath = "";
    /**
     * Counters are doubles so the percentage is computed in floating point. numReceived
     * accumulates across every file of a directory copy, so progress covers the whole tree.
     */
    private double nTotalFileSize = 0;
    private double numRemaining = 0;
    private double numReceived = 0;
    private double fnPercentage = 0;
    /**
     * Only the value "YES", compared case-insensitively, lets an existing destination file be
     * replaced; any other value skips that file.
     */
    private String m_strOverwrite = "";
    private boolean m_bIsMove = false;
    /**
     * The last value written wins: it ends true for a single file and false for a directory, and
     * it is what onSuccess receives.
     */
    private boolean isFile = true;

    /**
     * 파일, 소스를 복사하는 메이저 생성.
     * @param context
     * @param strSourcePath 복사할 파일 or 소스 경로.
     * @param strTargetPath 복사될 파일 or 소스 경로.
     * @param nFileSize 복사할 파일 or 소스 크기.
     * @param resCallBackObj 복사 결과 콜백
     * @param strOverwrite 덮어쓰기 여부
     */
    public AsyncCopyManager(Context context, String strSourcePath,
                            String strTargetPath, int nFileSize, CopyCallBack resCallBackObj,
                            String strOverwrite, boolean bIsMove) {
        ctx = context;
        this.resCallBackObj = resCallBackObj;

        if (strSourcePath == null || strSourcePath.trim().equals("")) {
            PLog.e("", "Source path is empty!!");
            this.resCallBackObj.onFail("FAIL", null);
        } else {
            if (strTargetPath == null) {
                PLog.e("", "Target path is empty!!");
                this.resCallBackObj.onFail("FAIL", null);
                return;
            }
            this.stSourcePath = strSourcePath;
            this.stTargetPath = strTargetPath;
            this.nTotalFileSize = nFileSize;

            m_strOverwrite = strOverwrite;
            m_bIsMove = bIsMove;
        }
    }

    @Override
    public void run() {
        if (stTargetPath == null) {
            return; // the constructor has reported the failure
        }
        String whichStore = "OK";
        Boolean isSuccess = true;
        Exception er = null;
        // A size of 0 means none was given, so the source is measured as an asset or as a file.
        // The result feeds both the space check and the percentage.
        if (nTotalFileSize == 0) {
            if(IOUtils.isAssetResource(stSourcePath)) {
                nTotalFileSize = IOUtils.getTotalFileSizeForAsset(ctx, stSourcePath);
            }else {
                nTotalFileSize = IOUtils.getTotalFileSize(stSourcePath);
            }
        }
        PLog.i("AsyncCopyManager", "nTotalFileSize: " + nTotalFileSize);
        try {
            long availableIntMemory = DeviceMemoryStatusUtil
                    .getAvailableInternalMemorySize();
            long availableExtMemory = DeviceMemoryStatusUtil
                    .getAvailableExternalMemorySize();
            // The target needs free space above 1.5 times the source size on the storage whose
            // files directory prefixes it; a 100 MB source needs more than 150 MB. A target under
            // neither directory is reported as INSUFFICIENT_MEMORY.
            if (stTargetPath.startsWith(CommonLibHandler.getInstance()
                    .getInternalFilesDir()) && availableIntMemory > nTotalFileSize * 1.5) {
                whichStore = "OK";
            } else if (stTargetPath.startsWith(CommonLibHandler.getInstance()
                    .getExternalFilesDir()) && availableExtMemory > nTotalFileSize * 1.5) {
                // Enough external space is still refused when external memory is reported as not
                // available.
                if (!DeviceMemoryStatusUtil.externalMemoryAvailable()) {
                    whichStore = EXTERNAL_STORAGE_NOT_AVAILABLE;
                }

            } else {
                whichStore = INSUFFICIENT_MEMORY;
            }

            PLog.i("AsyncCopyManager", "errorType: " + whichStore);

            // Copying needs both a passing space check and an existing source. A missing source
            // leaves whichStore at "OK", so onFail then receives "OK" with a null exception.
            if (whichStore.equalsIgnoreCase("OK") && (IOUtils.isAssetResource(stSourcePath) || new File(stSourcePath).exists())) {
                copy(stSourcePath, stTargetPath);
            } else {
                isSuccess = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isSuccess = false;
            er = e;
            // Any exception during the check or the copy is reported as "FAIL" together with the
            // exception.
            whichStore = "FAIL";
        }

        if(resCallBackObj != null) {
            Log.d("resCallBackObj", "isSuccess::  " + isSuccess);
            if(isSuccess) {
                resCallBackObj.onSuccess(isFile);
            }else {
                try {
                    Thread.sleep(100);
                } catch (Exception ee) { }

                resCallBackObj.onFail(whichStore, er);
            }
        }
    }

    /**
     * 파일, 소스를 복사하는 메이저
     * @param stSource 복사할 파일 or 소스 경로.
     * @param stDestination 복사될 파일 or 소스 경로.
     */
    private void copy(String stSource, String stDestination) throws Exception {
        String[] dirs;
        Log.d("test", "source : " + stSource + ", destination : " + stDestination);
        // A null list means the source is a single file; otherwise it names the entries to recurse
        // into.
        if(IOUtils.isAssetResource(stSource)) {
            dirs = IOUtils.isDirectoryForAsset(ctx, stSource);
        }else {
            dirs = IOUtils.isDirectory(stSource);
        }
        // Announces each path with 0 bytes read before copying it; the remaining and percent
        // values still hold the running totals.
        if(resCallBackObj != null) { resCallBackObj.onProgress(stSource, stDestination,(int) nTotalFileSize, 0, (int) numRemaining, (int) fnPercentage); }
        if (dirs == null) {
            isFile = true;

            // Returning here also skips the move deletion below, so a skipped source is kept.
            if(m_strOverwrite.equalsIgnoreCase("YES") == false && new File(stDestination).exists()) {
                Logger.print(stDestination + " is Exist !!!");
                return;
            }

            InputStream fis = null;
            if(IOUtils.isAssetResource(stSource)) {
                fis = IOUtils.getStreamFromAsset(ctx, stSource);
            }else {
                Log.d("test", "source getStreamFromFile: " + stSource);
                fis = IOUtils.getStreamFromFile(stSource);
            }
            if (fis != null) {
                copy(fis, stSource, stDestination);
                Logger.print(stDestination + " is copied !!!");
            }
        } else {
            isFile = false;
            File rootDir = new File(stDestination);
            // The destination directory and any missing parents are created before entries are
            // copied into it.
            rootDir.mkdirs();
            for (String dir : dirs) {
                copy(stSource + File.separator + dir, stDestination
                        + File.separator + dir);
            }
            // Recursing into file entries sets isFile back to true, so it is reset here to
            // describe the directory as a whole.
            isFile = false;
        }

        // Deletion runs after the copy, and for a directory after all its entries. File.delete
        // returns false instead of throwing and that result is ignored, so a directory still
        // holding a skipped file stays.
        if(m_bIsMove == true) {
            if(IOUtils.isAssetResource(stSource)) {
                Logger.print(stSource + " is Asset ! it cannot delete !!");
            }else {
                File delFile = new File(stSource);
                delFile.delete();
                Logger.print(stSource + " is deleted !!!");
            }
        }
    }

    /**
     * 파일, 소스를 복사하는 메이저
     * @param in 복사할 파일 or 소스 스트림.
     * @param stSource 복사할 파일 or 소스 경로.
     * @param stDestination 복사될 파일 or 소스 경로.
     */
    private void copy(InputStream in, String stSource, String stDestination) throws Exception {
        BufferedInputStream bis = new BufferedInputStream(in);
        BufferedOutputStream bos = null;
        try {
        // Opening the output can throw before bos is set, which is why the close step checks bos
        // for null.
        FileOutputStream out = new FileOutputStream(stDestination);
        bos = new BufferedOutputStream(out);
        byte[] buffer = new byte[BUFFER_SIZE];
        int curRead = 0;
        while ((curRead = bis.read(buffer, 0, buffer.length)) != -1) {
            bos.write(buffer, 0, curRead);
            // Example: with a 40,960-byte total, one full read gives 10,240 received, 30,720
            // remaining and 25 percent.
            numReceived += curRead;
            numRemaining = nTotalFileSize - numReceived;
            fnPercentage = (numReceived / nTotalFileSize) * 100;
            // Caps the value when more bytes are read than the measured total. A total of 0 makes
            // the division infinite, and the cap turns that into 100.
            if(fnPercentage > 100) {
                fnPercentage = 100;
            }
            if (resCallBackObj != null) {
                resCallBackObj.onProgress(stSource, stDestination, (int) nTotalFileSize, curRead, (int) numRemaining, (int) fnPercentage);
            }
        }
        bos.flush();
        } finally {
            // The nested finally closes the input even if closing the output throws.
            try {
                if (bos != null) {
                    bos.close();
                }
            } finally {
                bis.close();
            }
        }
    }

    /**
     * onProgress does nothing by default, onFail logs the trace by default, and onSuccess must be
     * implemented; all of them run on the copying thread.
     */
    public static abstract class CopyCallBack {
        public void onProgress(String stSource, String stDestination, int nTotalFileSize,
                               int nFileSize, int nRemaining, int nPercent) {

        }

        public void onFail(String msg, Exception e) {
            PLog.printTrace(e);
        }

        public abstract void onSuccess(boolean flag);
    }

}
