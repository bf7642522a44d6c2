/*
 * Packs files into zip archives and unpacks them, using java.util.zip streams for plain archives
 * and the zip4j library for archives that may carry a password. The first two zip overloads walk
 * folders through the recursive zipEntry helper, which stores each file under its bare name; the
 * third hands paths to zip4j and may encrypt them. The unZip overloads either extract through
 * zip4j or stream entries through unzipEntry, and both skip entries that resolve outside the
 * target folder. The streaming unZip also sets a start-page flag on the shared CommonLibHandler
 * and deletes stale plain or .enc twins of script and page files.
 */
package m.client.android.library.core.utils;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;

import net.lingala.zip4j.core.ZipFile;
import net.lingala.zip4j.exception.ZipException;
import net.lingala.zip4j.model.FileHeader;
import net.lingala.zip4j.model.ZipParameters;
import net.lingala.zip4j.util.Zip4jConstants;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class ZipUtil {
    /**
     * Deflate level from 0 to 9, used only by the single-source zip overload; the JSON-array
     * overload takes its level from the caller.
     */
    private static final int COMPRESSION_LEVEL = 8;

    /**
     * Chunk size in bytes (4096) for every copy loop, both when writing entries and when
     * extracting them.
     */
    private static final int BUFFER_SIZE = 1024 * 4;

    /**
     * Zips one file or one whole folder tree into output, a path taken as given rather than joined
     * to a root. It throws a localized message when the source does not exist or output lacks the
     * .zip suffix.
     */
    public static void zip(String sourcePath, String output, android.content.Context mContext) throws Exception {

        File sourceFile = new File(sourcePath);

        // A path that is neither a file nor a folder does not exist, so nothing is opened or
        // created before this check passes.
        if (sourceFile.isFile() == false && sourceFile.isDirectory() == false) {
            throw new Exception(CommonLibUtil.getResourceString(mContext, "mp_cannot_found_zip_file"));
        } else if(output.endsWith(".zip") == false) {
            throw new Exception(CommonLibUtil.getResourceString(mContext, "mp_check_zip_file_extension"));
        }

        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;

        try {
            fos = new FileOutputStream(output);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            zos.setLevel(COMPRESSION_LEVEL);

            // For a folder every file below it becomes a top-level entry, because zipEntry drops
            // the folder part of each path.
            zipEntry(sourceFile, sourcePath, zos);

            // finish writes the central directory; without it the archive cannot be read.
            zos.finish();
        } finally {
            // The wrapper is closed first, so its buffered bytes reach the file before the inner
            // streams are closed.
            if (zos != null) {
                zos.close();
            }

            if (bos != null) {
                bos.close();
            }

            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Zips each path in the JSON string array into one archive at rootPath + output, replacing any
     * archive already there. Paths are joined to rootPath by plain concatenation: rootPath
     * "/sdcard/app/" and entry "www/js" give "/sdcard/app/www/js", so rootPath needs its trailing
     * separator.
     */
    public static void zip(JSONArray sourcePath, String output, String rootPath, int level,android.content.Context mContext) throws Exception{
        if(output.endsWith(".zip") == false) {
            throw new Exception(CommonLibUtil.getResourceString(mContext, "mp_check_zip_file_extension"));
        }
        FileOutputStream fos = null;
        BufferedOutputStream bos = null;
        ZipOutputStream zos = null;

        try {
            File outputFile = new File(rootPath + output);
            if(outputFile.exists()) {
                outputFile.delete();
                Logger.i(outputFile.getName() + "  deleted");
            }

            fos = new FileOutputStream(rootPath + output);
            bos = new BufferedOutputStream(fos);
            zos = new ZipOutputStream(bos);
            // ZipOutputStream accepts levels from -1 (its default) to 9 and throws
            // IllegalArgumentException for any other value.
            zos.setLevel(level);

            for(int i = 0; i < sourcePath.length(); i++) {
                String path = sourcePath.getString(i);

                // Empty strings are skipped, and so, on the next check, are paths that name
                // nothing on disk, so a missing path produces no error.
                if(path != null && path.length() > 0) {
                    File sourceFile = new File(rootPath + path);

                    if (sourceFile.isFile() == false && sourceFile.isDirectory() == false) {
                        continue;
                    } else {
                        zipEntry(sourceFile, rootPath + path, zos);
                    }
                }


            }

            zos.finish();
        } finally {
            if (zos != null) {
                zos.close();
            }

            if (bos != null) {
                bos.close();
            }

            if (fos != null) {
                fos.close();
            }
        }
    }

    /**
     * Builds the archive through zip4j from a JSON array of objects, each holding a "path"
     * relative to rootPath. A non-blank password turns on standard zip encryption for every added
     * file; a null or blank one gives a plain archive. Any archive already at rootPath + output is
     * deleted first.
     */
    public static void zip(JSONArray sourcePath, String output, String rootPath, int level, String password, Context context) throws Exception {
        if(output.endsWith(".zip") == false) {
            throw new Exception(CommonLibUtil.getResourceString(context, "mp_check_zip_file_extension"));
        }
        File outputFile = new File(rootPath + output);
        if(outputFile.exists()) {
            outputFile.delete();
            Logger.i(outputFile.getName() + "  deleted");
        }

        try {
            ZipFile zipFile = new ZipFile(rootPath + output);
            ZipParameters parameters = new ZipParameters();
            // Deflate at zip4j's normal level is fixed here; the level argument is not read by
            // this overload.
            parameters.setCompressionMethod(Zip4jConstants.COMP_DEFLATE);
            parameters.setCompressionLevel(Zip4jConstants.DEFLATE_LEVEL_NORMAL);

            if(password != null && !password.trim().equals("")) {
                parameters.setEncryptFiles(true);
                parameters.setEncryptionMethod(Zip4jConstants.ENC_METHOD_STANDARD);
                parameters.setPassword(password);
            }

            for(int i = 0; i < sourcePath.length(); i++) {
                JSONObject obj = sourcePath.getJSONObject(i);
                // getString throws JSONException when an element has no "path" key, and the
                // method's throws clause passes that to the caller.
                String path = obj.getString("path");

                if(path != null && path.length() > 0) {
                    File sourceFile = new File(rootPath + path);
                    // A folder is added with its contents through addFolder, and anything else
                    // through addFile.
                    if(sourceFile.isDirectory()) {
                        zipFile.addFolder(sourceFile, parameters);
                    } else {
                        zipFile.addFile(sourceFile, parameters);
                    }
                }
            }

        } catch (ZipException e) {
            // zip4j failures reach the caller, as the method's other failures do.
            PLog.printTrace(e);
            throw e;
        }
    }

    /**
     * Writes sourceFile, or each file below it, as entries of zos. Folders produce no entries of
     * their own, so empty folders vanish from the archive.
     */
    private static void zipEntry(File sourceFile, String sourcePath, ZipOutputStream zos) throws IOException {
        if (sourceFile.isDirectory()) {
            // A folder named .metadata, in any letter case, is left out together with everything
            // inside it.
            if (sourceFile.getName().equalsIgnoreCase(".metadata")) {
                return;
            }

            File[] fileArray = sourceFile.listFiles();

            for (int i = 0; i < fileArray.length; i++) {
                zipEntry(fileArray[i], sourcePath, zos);
            }
        } else {
            BufferedInputStream bis = null;

            try {
                String sFilePath = sourceFile.getPath();
                // idx is where the file name starts: path "/data/www/js/main.js" with name
                // "main.js" (7 chars) gives idx 13, and the entry name becomes "main.js".
                int idx = sFilePath.length() - sourceFile.getName().length();
                String zipEntryName = sFilePath.substring(idx, sFilePath.length());

                bis = new BufferedInputStream(new FileInputStream(sourceFile));

                ZipEntry zentry = new ZipEntry(zipEntryName);
                // Carries the file's modification time into the entry so extraction can restore
                // it.
                zentry.setTime(sourceFile.lastModified());

                // Since only bare names are used, two files with the same name in different
                // subfolders give equal entry names, and ZipOutputStream throws a ZipException on
                // the second.
                zos.putNextEntry(zentry);

                byte[] buffer = new byte[BUFFER_SIZE];
                int cnt = 0;

                while ((cnt = bis.read(buffer, 0, BUFFER_SIZE)) != -1) {
                    zos.write(buffer, 0, cnt);
                }

                // Each entry must be closed before putNextEntry starts the next one.
                zos.closeEntry();
            } finally {
                if (bis != null) {
                    bis.close();
                }
            }
        }
    }

    /**
     * Opens the file and delegates to the stream overload, whose finally block closes this stream
     * through the ZipInputStream. A missing file throws FileNotFoundException before anything is
     * extracted.
     */
    public static boolean unZip(File zipFile, File targetDir) throws IOException {
        return unZip(new FileInputStream(zipFile), targetDir);
    }

    /**
     * Extracts through zip4j, which can open password-protected archives. zip4j failures are
     * logged and reported as false; IOException from resolving paths reaches the caller.
     */
    public static boolean unZip(String pzipFile, String ptargetDir, String password) throws IOException {
        try {
            ZipFile zipFile = new ZipFile(pzipFile);

            // The password is applied only to encrypted archives, so it may be null for plain
            // ones.
            if(zipFile.isEncrypted()) {
                zipFile.setPassword(password);
            }
            File targetDir = new File(ptargetDir);
            // The trailing separator makes the prefix check exact: for target "/data/out", a
            // sibling such as "/data/out2/a.txt" would pass a check against "/data/out" but fails
            // one against "/data/out/". An entry "../a.txt" resolves to "/data/a.txt" and is
            // skipped.
            String targetDirPath = targetDir.getCanonicalPath() + File.separator;
            List fileHeaders = zipFile.getFileHeaders();
            if (fileHeaders != null) {
                for (Object header : fileHeaders) {
                    FileHeader fileHeader = (FileHeader) header;
                    File targetFile = new File(targetDir, fileHeader.getFileName());

                    // skip entries that would be written outside the target directory
                    if (!targetFile.getCanonicalPath().startsWith(targetDirPath)) {
                        continue;
                    }

                    // Only headers that passed the check are extracted, each one into ptargetDir
                    // under its own stored name.
                    zipFile.extractFile(fileHeader, ptargetDir);
                }
            }
        } catch (ZipException e) {
            PLog.printTrace(e);
            return false;
        }
          return true;
    }
    /**
     * Streams entries into targetDir. Stops at the first entry whose handling throws and returns
     * false. The stream is closed however the loop ends.
     */
    public static boolean unZip(InputStream zipStream, File targetDir) throws IOException {
        boolean isSuccess = true;

        ZipInputStream zis = new ZipInputStream(zipStream);
        ZipEntry zentry;

        try {
        while ((zentry = zis.getNextEntry()) != null) {
            String fileNameToUnzip = zentry.getName();

            PLog.i("UpdateResource RES", "fileNameToUnzip => [ " + fileNameToUnzip + " ]");

            // The flag on the shared CommonLibHandler is set on a name match before the
            // containment check, so a matching entry sets it even when it is then skipped.
            if(fileNameToUnzip.equals(CommonLibHandler.getInstance().g_strStartPageName)) {
                CommonLibHandler.getInstance().startPageUpdateFlag = true;
            }
            File targetFile = new File(targetDir, fileNameToUnzip);

            // skip entries that would be written outside the target directory
            if (!targetFile.getCanonicalPath().startsWith(targetDir.getCanonicalPath() + File.separator)) {
                continue;
            }

            // mkdir makes one level only; folders of file entries are made with mkdirs below, so
            // file extraction does not rely on earlier folder entries.
            if (zentry.isDirectory()) {
                targetFile.mkdir();
            } else {

                File parent = new File(targetFile.getParent());
                
                if(!parent.exists()) {
                    parent.mkdirs();
                }

                try {
                    unzipEntry(zis, targetFile);
                    // After a .js or .html file is written, its twin is deleted so one form stays:
                    // "app.js.enc" removes "app.js", and "index.html" removes "index.html.enc".
                    // The test is contains, so "data.json" also matches ".js".
                    if(fileNameToUnzip.contains(".js") || fileNameToUnzip.contains(".html")) {
                        if(fileNameToUnzip.contains(".enc")) {
                            File removeFile = new File(targetDir, fileNameToUnzip.replace(".enc", ""));
                            if(removeFile.exists()) {
                                removeFile.delete();
                                Logger.i(removeFile.getName() + "  deleted");
                            }

                        } else {
                            File removeFile = new File(targetDir, fileNameToUnzip + ".enc");
                            if(removeFile.exists()) {
                                removeFile.delete();
                                Logger.i(removeFile.getName() + "  deleted");
                            }
                        }
                    }
                } catch (Exception e) {
                    PLog.printTrace(e);

                    // Entries after the failed one are not read, and files already written stay on
                    // disk.
                    isSuccess = false;
                    break;
                }
            }
        }
        } finally {
            if (zis != null) {
                zis.close();
            }
        }

        return isSuccess;
    }

    /**
     * Copies only the current entry, because zis.read returns -1 at the end of that entry, not of
     * the archive. Write errors are logged here and rethrown.
     */
    protected static File unzipEntry(ZipInputStream zis, File targetFile) throws IOException {
        // FileOutputStream truncates an existing file, so an extracted entry replaces whatever was
        // at targetFile.
        FileOutputStream fos = null;

        try {
            fos = new FileOutputStream(targetFile);
            byte[] buffer = new byte[BUFFER_SIZE];
            int len = 0;

            while ((len = zis.read(buffer)) != -1) {
                fos.write(buffer, 0, len);
            }
        } catch (IOException e) {
            PLog.printTrace(e);
            throw e;
        } finally {
            if (fos != null) {
                fos.close();
            }
        }

        return targetFile;

    }
}
