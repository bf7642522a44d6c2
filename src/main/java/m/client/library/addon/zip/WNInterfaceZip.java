/*
 * Exposes zip and unzip operations to a hybrid web page, driven by JSON option strings sent from
 * the page. Each operation optionally shows a progress dialog, checks that a target path stays
 * under a base directory, calls ZipUtil, and reports through a named JavaScript callback via
 * zipFinish and zipCallBack. wn2Zip and wn2Unzip also return a JSON status string directly, with
 * FAIL and an error when input is rejected or an exception occurs. The shared progressDialog field
 * is touched only inside runOnUiThread, while the zip work itself runs on whichever thread calls
 * these methods.
 */
package m.client.library.addon.zip;

import android.app.ProgressDialog;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.ZipUtil;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Handles Zip/Unzip control.
 *
 */
public class WNInterfaceZip extends AbstractInterface {
	
    /**
     * Set by showZipProgressDialog and reset to null by zipProgressClear, both on the UI thread.
     */
    private ProgressDialog progressDialog = null;
    
    /**
     * @param   callerObject  Activity object
     * @param   webView       WebView object
     */
    public WNInterfaceZip(AbstractActivity callerObject, WebView webView) {
        // The base class keeps the activity and web view as callerObject and webView. The methods
        // below use them for resources, UI-thread posting and the JavaScript callback.
        super(callerObject, webView);
    }
    
    
    /**
     * @param zipFile     final String - file to compress
     * @param fileInfos   final String - information of the files to compress
     * @param cbfunc      final String - result callback
     * @param zipOption   final String - Option Data
     */
    public void wnZip(final String zipFile, final String fileInfos, final String cbfunc, final String zipOption) {
        // The password is masked before logging, so the secret never reaches the log.
        PLog.d("NAVITE_INTERFACE", "zipOption :: " + maskPassword(zipOption));

        try {
            final String rootDir = FileIoUtil.getRootPath();
            String level = "default";
            String password = "";
            boolean indicator = true;
            String indicatorMsg = "";

            // The two-character string "\"\"", a JSON empty-string literal, counts as no options,
            // so all defaults apply.
            if (!TextUtils.isEmpty(zipOption) && !zipOption.equals("\"\"")) {
                JSONObject zipOpt = new JSONObject(zipOption);

                if (zipOpt.has("compLevel")) {
                    level = zipOpt.getString("compLevel");
                }
                if (zipOpt.has("password")) {
                    password = zipOpt.getString("password");
                }
                if (zipOpt.has("useIndicator")) {
                    // Any value other than an exact "Y" turns the indicator off, for example "y"
                    // or "N".
                    String temp = zipOpt.getString("useIndicator");

                    if (temp.equals("Y")) {
                        indicator = true;
                    } else {
                        indicator = false;
                    }
                }
                if (zipOpt.has("indicatorMsg")) {
                    indicatorMsg = zipOpt.getString("indicatorMsg");
                }
            }
            
            if (indicator) {
                // The resource message is the default; a non-empty indicatorMsg replaces it.
                String msg = CommonLibUtil.getResourceString(callerObject, "mp_addon_zip_unzipping");
                if(!TextUtils.isEmpty(indicatorMsg)){
                    msg = indicatorMsg;
                }
                showZipProgressDialog(null, msg, true, false);    
            }
            
            int compLevel = 0;
            if (level != null) {
                // The level is lowercased first, so "BEST" and "best" both map to 9 and "fastest"
                // maps to 1. "default" or any other word leaves 0.
                level = level.toLowerCase();
                if (level.equals("best")) {
                    compLevel = 9;
                } else if (level.equals("fastest")) {
                    compLevel = 1;
                }
            }
            
            // zipFile is appended to rootDir by plain concatenation. The canonical check stops
            // names that climb out of the root. For example, rootDir /data/root plus /../x.zip
            // resolves to /data/x.zip and is rejected before anything is written.
            File temp = new File(rootDir + zipFile);
            if (!isWithinDirectory(rootDir, temp)) {
                zipFinish(cbfunc, indicator, "FAIL", zipFile + " is outside the root directory.", "", "", "", 0);
                zipProgressClear();
                return;
            }

            // fileInfos must be a JSON array. A parse failure lands in the JSONException handler
            // and reports "Zip failed.".
            JSONArray zipFileInfos = new JSONArray(fileInfos);
            ZipUtil.zip(zipFileInfos, zipFile, rootDir, compLevel, password, callerObject);

            String schemePath = Uri.fromFile(temp).toString();
            String fullPath   = temp.getAbsolutePath();
            // The size is read after zipping. File.length gives 0 for a missing file, and
            // zipCallBack then leaves size out.
            long   size       = temp.length();
            
            zipFinish(cbfunc, indicator, "SUCCESS", "success", zipFile, schemePath, fullPath, size);
        } catch(JSONException je) {
            PLog.i("NAVITE_INTERFACE", "ZIP \ub3d9\uc791\uc911 Error\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4." + je.getLocalizedMessage());
            // indicator is passed as false here, so zipFinish does not clear the dialog; the
            // zipProgressClear after the catch blocks does.
            zipFinish(cbfunc, false, "FAIL", "Zip failed.", "", "", "", 0);
        } catch (Exception e) {
            PLog.i("NAVITE_INTERFACE", "ZIP \ub3d9\uc791\uc911 Error\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4." + e.getLocalizedMessage());
            zipFinish(cbfunc, false, "FAIL", "Zip failed.", "", "", "", 0);
        }
        // Runs after success and after both handlers, but not after the early return above, which
        // clears on its own.
        zipProgressClear();
    }

    /**
     * Newer zip entry point. path, list and callback are required whenever options are given; a
     * missing key throws and the method returns FAIL with "Zip failed.". The returned string only
     * tells whether the work was started; the zip outcome itself goes to the callback.
     */
    public String wn2Zip(final String options) {
        PLog.d("NAVITE_INTERFACE", "wn2Zip options :: " + maskPassword(options));
        JSONObject processingResult = new JSONObject();

        try {
            String rootDir = FileIoUtil.getRootPath();
            String zipPath = "";
            String sourceFiles = "";
            String callback = "";
            String comporessionMode = "DEFAULT";
            String password = "";
            boolean indicator = true;
            String indicatorMsg = "";
            int compressionLevel = 0;

            // The success path returns this status unchanged, so the caller sees PROCESSING while
            // SUCCESS arrives through the callback.
            processingResult.put("status", "PROCESSING");

            if (!TextUtils.isEmpty(options) && !options.equals("\"\"")) {
                JSONObject zipOption = new JSONObject(options);

                // getString throws JSONException for an absent key, which the outer catch turns
                // into a FAIL result.
                zipPath     = zipOption.getString("path");
                sourceFiles = zipOption.getString("list");
                callback    = zipOption.getString("callback");

                if (zipOption.has("compression")) {
                    comporessionMode = zipOption.getString("compression");
                }
                if (zipOption.has("password")) {
                    password = zipOption.getString("password");
                }
                if (zipOption.has("useIndicator")) {
                    String temp = zipOption.getString("useIndicator");

                    if (temp.equals("Y")) {
                        indicator = true;
                    } else {
                        indicator = false;
                    }
                }
                if (zipOption.has("indicatorMsg")) {
                    indicatorMsg = zipOption.getString("indicatorMsg");
                }
                if (zipOption.has("isOverwrite")) {
                    String temp = zipOption.getString("isOverwrite");
                    if (temp.equals("Y")) {
                    }
                }
            }

            if (indicator) {
                String msg = CommonLibUtil.getResourceString(callerObject, "mp_addon_zip_unzipping");
                if (!TextUtils.isEmpty(indicatorMsg)) {
                    msg = indicatorMsg;
                }
                showZipProgressDialog(null, msg, true, false);
            }

            if (comporessionMode != null) {
                // Matching is done on the uppercased mode, so "best" and "Best" both give 9.
                // Anything other than BEST or FASTEST gives 0.
                comporessionMode = comporessionMode.toUpperCase();
                if (comporessionMode.equals("BEST")) {
                    compressionLevel = 9;
                } else if (comporessionMode.equals("FASTEST")) {
                    compressionLevel = 1;
                } else {
                    compressionLevel = 0;
                }
            }

            // With empty or missing options both strings stay empty, and the else branch returns
            // FAIL with "path/files is null.".
            if (!TextUtils.isEmpty(zipPath) && !TextUtils.isEmpty(sourceFiles)) {
                File   zipFile    = new File(rootDir + zipPath);
                // Uses the same canonical containment check as wnZip. On failure it returns FAIL
                // before any zip work and without invoking the callback.
                if (!isWithinDirectory(rootDir, zipFile)) {
                    zipProgressClear();
                    processingResult.put("status", "FAIL");
                    processingResult.put("error", zipPath + " is outside the root directory.");
                    return processingResult.toString();
                }

                JSONArray zipFileInfos = new JSONArray(sourceFiles);
                ZipUtil.zip(zipFileInfos, zipPath, rootDir, compressionLevel, password, callerObject);

                String fullPath   = zipFile.getAbsolutePath();
                // The relative and scheme forms are derived by IOUtils from the absolute path of
                // the created archive.
                String path       = IOUtils.getRelativePathFromFullpath(fullPath);
                String aliasPath  = IOUtils.getSchemeFromFullpath(fullPath);
                long   zipSize    = zipFile.length();

                // The message is empty on success; zipCallBack reads message only for non-SUCCESS
                // results.
                zipFinish(callback, indicator, "SUCCESS", "", path, aliasPath, fullPath, zipSize);
                zipProgressClear();
            } else {
                try {
                    zipProgressClear();
                    processingResult.put("status", "FAIL");
                    processingResult.put("error", "path/files is null.");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return processingResult.toString();
            }
        } catch (Exception e) {
            e.printStackTrace();
            zipProgressClear();
            try {
                processingResult.put("status", "FAIL");
                processingResult.put("error", "Zip failed.");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return processingResult.toString();
        }
        return processingResult.toString();
    }
    
    /**
     * @param zipFile       final String - path to unzip
     * @param destination   final String - unzip destination
     * @param cbfunc        final String - result callback
     * @param unzipOption   final String - Option Data
     */
    public void wnUnZip(final String zipFile, final String destination, final String cbfunc, final String unzipOption) {
        try {    
            FileIoUtil.getRootPath();
            // The destination is resolved under the app's external files directory, joined with a
            // separator, e.g. <baseDir>/out.
            final String baseDir       = String.valueOf(CommonLibHandler.getInstance().getExternalFilesDir());
            final String path          = baseDir + File.separator + destination;
            Log.d("NAVITE_INTERFACE", "unzipOption path:: " + path);
            
            boolean overwrite = false;
            String password = ""; 
            boolean indicator = true;
            String indicatorMsg = "";
            
            // Unlike wnZip, overwrite and indicator are read with getBoolean rather than as Y/N
            // strings.
            if (!TextUtils.isEmpty(unzipOption) && !unzipOption.equals("\"\"")) {
                JSONObject zipOpt = new JSONObject(unzipOption);
                if (zipOpt.has("overwrite")) {
                    overwrite = zipOpt.getBoolean("overwrite");                    
                    PLog.i("NAVITE_INTERFACE", "overwrite:: " + overwrite);
                }

                if (zipOpt.has("password")) {
                    password = zipOpt.getString("password");
                }
                
                if (zipOpt.has("indicator")) {
                    indicator = zipOpt.getBoolean("indicator");
                    PLog.i("NAVITE_INTERFACE", "indicator:: " + indicator);
                }
                
                if (zipOpt.has("indicatorMsg")) {
                    indicatorMsg = zipOpt.getString("indicatorMsg");
                }
            }
            
            if (indicator) {
                String msg = CommonLibUtil.getResourceString(callerObject, "mp_addon_zip_unzipping");
                if(!TextUtils.isEmpty(indicatorMsg)){
                    msg = indicatorMsg;
                }            
                showZipProgressDialog(null, msg, true, false);
            }

            // zipFile must contain the path between double quotes, e.g. "\"/x/a.zip\"" yields
            // /x/a.zip, with backslashes stripped. With no quote, start and end are both -1 and
            // substring(0, -1) throws. With a single quote, start+1 exceeds end and substring also
            // throws. Either case reports "Unzip failed.".
            int start = zipFile.indexOf("\"");
            int end   = zipFile.lastIndexOf("\"");
            final String s = zipFile.substring(start+1, end).replace("\\", "");

            File unZipFile = new File(s);
            File destinationFile = new File(path);
            Log.d("NAVITE_INTERFACE", "unzipOption zipFile:: " + s);

            // Only the destination is checked against baseDir. A failure here reports FAIL through
            // zipFinish, which also clears the dialog when the indicator is on.
            if (!isWithinDirectory(baseDir, destinationFile)) {
                zipFinish(cbfunc, indicator, "FAIL", path + " is outside the base directory.", "", "", "", 0);
                return;
            }

            // The archive path must exist as a file or directory; otherwise the else branch
            // reports FAIL with that path.
            if (unZipFile.isFile() || unZipFile.isDirectory()) {
                // A missing destination is created first, so the check in the non-overwrite branch
                // fails only when mkdirs could not create it.
                if (!destinationFile.exists()) {
                    destinationFile.mkdirs();
                }
                
                if(overwrite){ 
                    if(destinationFile.isFile()){
                        destinationFile.delete();
                    }else if(destinationFile.isDirectory()){
                        destinationFile.delete();
                    }
                }else{
                    if(!destinationFile.isFile() && !destinationFile.isDirectory()){
                        zipFinish(cbfunc, indicator, "FAIL", path + " is not file(directory).", "", "", "", 0);
                        return;
                    }
                }
                
                // A false result still reaches the callback, with status FAIL and message "fail".
                boolean result = ZipUtil.unZip(s, path, password);
                
                String status = "FAIL";
                String message = "fail";
                String fileList = "";
                
                if (result) {
                    status = "SUCCESS";
                    message = "ok";
                    // Lists every regular file under the destination, recursing into
                    // subdirectories.
                    fileList = getUnzipFiles(path);
                } 
                
                String schemePath = Uri.fromFile(destinationFile).toString();
                String fullPath   = destinationFile.getAbsolutePath();
                // File.length is unspecified for a directory, and zipCallBack omits size when it
                // is 0.
                long   size       = destinationFile.length();
                zipFinish(cbfunc, indicator, status, message, fileList, schemePath, fullPath, size);
            } else {
                zipFinish(cbfunc, indicator, "FAIL", s + " is not file(directory).", "", "", "", 0);
            }
        } catch(JSONException je) {
            PLog.i("NAVITE_INTERFACE", "UNZIP \ub3d9\uc791\uc911 Error\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4." + je.getLocalizedMessage());
            // Both handlers pass true for indicator, so the dialog is dismissed even if it was
            // never shown. zipProgressClear tolerates that through its null check.
            zipFinish(cbfunc, true, "FAIL", "Unzip failed.", "", "", "", 0);
        } catch (Exception e) {
            PLog.i("NAVITE_INTERFACE", "UNZIP \ub3d9\uc791\uc911 Error\uac00 \ubc1c\uc0dd\ud558\uc600\uc2b5\ub2c8\ub2e4." + e.getLocalizedMessage());
            zipFinish(cbfunc, true, "FAIL", "Unzip failed.", "", "", "", 0);
        }
    }

    /**
     * Newer unzip entry point. It resolves the source and destination through IOUtils.getRealPath,
     * checks that the source can be read, unzips, and reports through the callback. It returns
     * FAIL directly when the source or destination is unusable or any exception occurs, and
     * otherwise PROCESSING.
     */
    public String wn2Unzip(final String options) {
        PLog.d("NAVITE_INTERFACE", "unzipOption options:: " + maskPassword(options));
        JSONObject processingResult = new JSONObject();

        try {
            String sourcePath = "";
            String destinationPath = "";
            String password = "";
            boolean useIndicator = true;
            String indicatorMsg = "";
            String callback = "";

            processingResult.put("status", "PROCESSING");

            if (!TextUtils.isEmpty(options) && !options.equals("\"\"")) {
                JSONObject zipOption = new JSONObject(options);

                if (zipOption.has("isOverwrite")) {
                    String temp = zipOption.getString("isOverwrite");
                    if (temp.equals("Y")) {
                        // overwrite option is not applied yet
                    }
                }

                if (zipOption.has("password")) {
                    password = zipOption.getString("password");
                }

                if (zipOption.has("useIndicator")) {
                    String temp = zipOption.getString("useIndicator");

                    if (temp.equals("Y")) {
                        useIndicator = true;
                    } else {
                        useIndicator = false;
                    }
                }

                if (zipOption.has("indicatorMsg")) {
                    indicatorMsg = zipOption.getString("indicatorMsg");
                }

                // callback, path and destination are required; a missing key throws and yields
                // FAIL with "Unzip failed.".
                callback = zipOption.getString("callback");

                sourcePath = zipOption.getString("path");
                sourcePath = IOUtils.getRealPath(callerObject, sourcePath);

                destinationPath = zipOption.getString("destination");
                destinationPath = IOUtils.getRealPath(callerObject, destinationPath);
            }

            if (useIndicator) {
                String msg = CommonLibUtil.getResourceString(callerObject, "mp_addon_zip_unzipping");
                if (!TextUtils.isEmpty(indicatorMsg)) {
                    msg = indicatorMsg;
                }
                showZipProgressDialog(null, msg, true, false);
            }

            byte[] buf = null;

            // Asset resources and plain files are read differently. The bytes serve only as a
            // presence test: unZip receives sourcePath, not buf.
            if (IOUtils.isAssetResource(sourcePath)) {
                buf = IOUtils.getBytesFromAsset(callerObject.getApplicationContext(), sourcePath);
            } else {
                buf = IOUtils.getBytesFromFile(sourcePath);
            }

            // A null buffer means the source could not be read, reported as "is not
            // file(directory).".
            if (buf != null) {
                File destinationFile = new File(destinationPath);

                if (!destinationFile.exists()) {
                    destinationFile.mkdirs();
                }

                // After the mkdirs call this fails only when the destination could not be created.
                if (destinationFile.isFile() || destinationFile.isDirectory()) {
                    PLog.i("NAVITE_INTERFACE", "sourcePath: " + sourcePath);
                    PLog.i("NAVITE_INTERFACE", "destinationPath: " + destinationPath);

                    String status = "FAIL";
                    String message = "Unzip failed.";
                    String fileList = "";

                    boolean result = ZipUtil.unZip(sourcePath, destinationPath, password);

                    if (result) {
                        status = "SUCCESS";
                        message = "";
                        fileList = getUnzipFiles(destinationPath);
                    }

                    // The callback's alias is taken from the destination path, and the list holds
                    // every extracted regular file.
                    String aliasPath = IOUtils.getSchemeFromFullpath(destinationPath);
                    String fullPath = destinationFile.getAbsolutePath();
                    long size = destinationFile.length();
                    zipFinish(callback, useIndicator, status, message, fileList, aliasPath, fullPath, size);
                } else {
                    try {
                        zipProgressClear();
                        processingResult.put("status", "FAIL");
                        processingResult.put("error", destinationPath + " is not file(directory).");
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    return processingResult.toString();
                }
            } else {
                try {
                    zipProgressClear();
                    processingResult.put("status", "FAIL");
                    processingResult.put("error", sourcePath + " is not file(directory).");
                } catch (Exception e) {
                    e.printStackTrace();
                }
                return processingResult.toString();
            }
        } catch (Exception e) {
            // Any exception, including a missing required key, returns FAIL with "Unzip failed."
            // and skips the callback.
            zipProgressClear();
            try {
                processingResult.put("status", "FAIL");
                processingResult.put("error", "Unzip failed.");
            } catch (Exception e1) {
                e1.printStackTrace();
            }
            return processingResult.toString();
        }
        return processingResult.toString();
    }

    // Checks that the target resolves to the base directory or a location below it.
    private static boolean isWithinDirectory(String baseDir, File target) throws IOException {
        // Canonical paths resolve ".." segments and symbolic links, so the comparison sees the
        // real location.
        String base = new File(baseDir).getCanonicalPath();
        String resolved = target.getCanonicalPath();
        // The separator is appended so that a sibling sharing the prefix fails. For example, with
        // base /data/root, /data/root2/a resolves to a path that does not start with /data/root/.
        String prefix = base.endsWith(File.separator) ? base : base + File.separator;
        // The base directory itself also counts as inside.
        return resolved.equals(base) || resolved.startsWith(prefix);
    }

    // Hides the password value of an option string before it is logged.
    private static String maskPassword(String options) {
        if (options == null) {
            return null;
        }
        // Replaces the quoted value after "password" with ***, including escaped quotes:
        // {"password":"a\"b"} becomes {"password":"***"}. A value that is not a quoted string is
        // left as is.
        return options.replaceAll("(\"password\"\\s*:\\s*\")(?:[^\"\\\\]|\\\\.)*\"", "$1***\"");
    }

    /**
     * Returns alias/relative path information of the unzipped files as a JSON array string.
     * @param    filePath             String     - PATH that holds the unzipped files
     * @return   String                          - JSON array of the unzipped file information
     * @throws   JSONException    when adding a file to the JSON object fails
     */
    private String getUnzipFiles(String filePath) throws JSONException {
        // Each collected file becomes an object with alias, source, path, size and type, and the
        // array is returned as a string for zipCallBack's list field.
        ArrayList<FileInfo> fileNameList = getFileList(filePath);
        JSONArray returnValue = new JSONArray();
        
        for(FileInfo fileInfo : fileNameList) {
            JSONObject object = new JSONObject();
            object.put("alias", fileInfo.alias);
            object.put("source", fileInfo.source);
            object.put("path", fileInfo.path);
            object.put("size", fileInfo.size);
            object.put("type", fileInfo.fileType);
            returnValue.put(object);
        }
        return returnValue.toString();
    }
    
    /**
     * A plain holder for one listed file. size is the byte length as a string, and fileType is
     * always "FILE" because getFileList descends into directories instead of listing them.
     */
    class FileInfo {
        String alias;
        String source;
        String path;
        String size;
        String fileType;
    }

    private ArrayList<FileInfo> getFileList(String filePath) {
        ArrayList<FileInfo> returnFiles = new ArrayList<>();
        
        try {
            File file = new File(filePath);
            // If filePath is not a readable directory, listFiles yields null, the loop throws, and
            // the catch returns null.
            File[] files = file.listFiles();
            
            for (int i = 0; i < files.length; i++) {
                if (files[i].isDirectory()) {
                    // Subdirectories are flattened, so nested files appear in the same list as
                    // top-level ones.
                    ArrayList<FileInfo> temp = getFileList(files[i].getAbsolutePath());
                    returnFiles.addAll(temp);
                } else {
                    // Alias and real path handling
                    FileInfo info  = new FileInfo();
                    info.source    = files[i].getAbsolutePath();
                    info.alias     = IOUtils.getSchemeFromFullpath(info.source);
                    info.path      = IOUtils.getRelativePathFromFullpath(info.source);
                    info.size      = String.valueOf(files[i].length());
                    info.fileType  = "FILE";

                    returnFiles.add(info);
                    PLog.i("NAVITE_INTERFACE", "files[i].getName()" + files[i].getName());
                }
            }
            return returnFiles;
        } catch (Exception e) {
            PLog.d("NAVITE_INTERFACE", "error: " + e.getMessage());
            return null;
        }
    }
    
    private void zipFinish(final String cbfunc, final boolean indicator, final String status, final String message, final String filePath,
						   final String schemePath, final String fullPath, final long size) {
    	// The dialog is cleared only when this operation showed one; an empty callback name skips
    	// the JavaScript call.
    	if (indicator) {
    		zipProgressClear();
    	}
        if (!TextUtils.isEmpty(cbfunc)) {
            zipCallBack(cbfunc, status, message, filePath, schemePath, fullPath, size);
        } 
    }
    
    /**
     * Shows the Zip/Unzip dialog.
     * 
     * @param    title      String     - Dialog Title
     * @param    msg        String     - Dialog Message
     * @param    indeterminate boolean - indeterminate 
     * @param    cancelable boolean  - cancelable 
     */
    private void showZipProgressDialog(final String title, final String msg, final boolean indeterminate, final boolean cancelable) {
        // ProgressDialog must be created on the UI thread. Show and clear are both posted through
        // runOnUiThread from the same thread, so they run in call order, and a clear finds the
        // dialog a prior show created.
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                progressDialog = ProgressDialog.show(callerObject, title, msg, indeterminate, cancelable);
            }
        });
    }
    
    /**
     * Removes the current Zip/Unzip dialog.
     */
    private void zipProgressClear(){
        callerObject.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The null check makes repeated clears harmless, as happens when zipFinish and a
                // later zipProgressClear both run.
                if (progressDialog != null) {
                    try {
                        progressDialog.dismiss();
                        // Resetting the field makes the next clear a no-op until another dialog is
                        // shown.
                        progressDialog = null;
                    } catch (Exception e) {
                        PLog.printTrace(e);
                    }
                }
            }
        });

    }
    
    /**
     * Calls the JavaScript callback function through the hybrid web view.
     * 
     * @param    status      String     - success or failure
     * @param    message     String     - message (error or success message)
     * @param    filePath    String     - created FilePath
     */
    private void zipCallBack(final String callbackName, final String status, final String message, 
    		final String filePath, final String aliasPath, final String fullPath, final long size) {
    	JSONObject returnValue = new JSONObject();
    	try {
    		returnValue.put("status", status);
    		// On SUCCESS the result carries alias, source, path, an optional list and an optional
    		// size. Any other status carries only the error message.
    		if (status.equals("SUCCESS")) {
    			returnValue.put("alias", aliasPath);
    			returnValue.put("source", fullPath);
    			returnValue.put("path", IOUtils.getRelativePathFromFullpath(fullPath));
    			if (!TextUtils.isEmpty(filePath)) { // add the returned LIST if there is one
    				returnValue.put("list", filePath);    
    			}
    			// A zero size is left out rather than sent as "0".
    			if (size > 0) {
    				returnValue.put("size", String.valueOf(size));
    			}
    		} else {
    			returnValue.put("error", message);
    		}
    		// The JSON text becomes the call's argument literally, e.g.
    		// cb({"status":"FAIL","error":"Zip failed."}).
    		final String value = returnValue.toString();
    		callerObject.runOnUiThread(new Runnable() {
    			@Override
    			public void run() {
    				Log.d("NAVITE_INTERFACE", "javascript:" + callbackName + "(" + value + ");");
    				// loadUrl runs inside the posted Runnable, so the JavaScript call is made on
    				// the UI thread.
    				webView.loadUrl("javascript:" + callbackName + "(" + value + ");");
    			}
    		});

    	} catch (Exception e) {
    		// If building the result fails, only this log line appears and the page's callback is
    		// never called.
    		Log.d("NAVITE_INTERFACE", "Result Error.");
    	}
    }
    
}
