/*
 * Connects a WebView page to the device's media features. Public methods take either plain strings
 * or a JSON options string. Capture, recording, playback and picker calls store callback names and
 * settings on the caller activity's parameters, then ask the shared controller to move to a screen
 * identified by a numeric code. Other calls work directly on the photo, video and recording
 * folders, chosen by media kind and a privacy flag: they list files or folders by combining
 * MediaStore rows with a directory scan, or delete files together with their MediaStore rows.
 * Results reach the page by loading a javascript: URL that calls the named callback on the UI
 * thread, and the methods that return a String give back only an immediate status of PROCESSING or
 * FAIL.
 */
package m.client.library.addon.media;

import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.util.Log;
import android.webkit.WebView;

import java.io.File;
import java.io.FileFilter;
import java.io.IOException;
import java.net.URLEncoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;
import java.util.StringTokenizer;
import java.util.TimeZone;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Declares no instance fields of its own and works through the inherited callerObject and webView.
 * It also uses the singleton CommonLibHandler's folder fields and the activity's content resolver.
 * Several wn methods only fill in a default privacy value and forward to the matching wn2 method.
 */
public class WNInterfaceMedia extends AbstractInterface {

    private static final int REQUEST_MEDIA_STATE = 0;

    /**
     * Lists the camera and external storage permissions as a public static array, so other code
     * can read it without creating an instance.
     */
    public static final String[] PERMISSIONS =
    {
            android.Manifest.permission.CAMERA,
            android.Manifest.permission.READ_EXTERNAL_STORAGE,
            android.Manifest.permission.WRITE_EXTERNAL_STORAGE
    };

    /**
     * Hands the activity and WebView to the base class; the callerObject and webView fields used
     * by every bridge call below come from there.
     */
    public WNInterfaceMedia(AbstractActivity callerObject, WebView webView) {
        super(callerObject, webView);
    }

    /**
     * Forwards unchanged to wn2ShowVideo, so both names behave the same.
     */
    public void wnShowVideo(String url, String type) {
        wn2ShowVideo(url, type);
    }

    /**
     * Parses options of the form {"path":...,"playType":...} and starts audio or video playback,
     * returning a status string at once rather than waiting for playback. Both keys are required
     * whenever options is non-empty; a missing one makes getString throw, and the catch turns the
     * status into FAIL with the exception message. With empty or null options, path and playType
     * stay "", so the video route runs, matches no type and does nothing while still reporting
     * PROCESSING.
     */
    public String wn2MediaPlay(String options) {
        JSONObject processingValue = new JSONObject();
        try {
            String path = "";
            String playType = "";
            // Status is set before parsing, so a normal return reports PROCESSING; the catch
            // overwrites the same key on failure.
            processingValue.put("status", "PROCESSING");
            if (!TextUtils.isEmpty(options)) {
                JSONObject mediaOption = new JSONObject(options);
                path = mediaOption.getString("path");
                playType = mediaOption.getString("playType");
            }

            // The choice is a plain substring test on the whole path: "/media/audio/a.mp3" goes to
            // audio, while "/music/a.mp3" goes to video because it lacks the text "audio".
            if (path.contains("audio")) {
                wn2PlayAudio(path, playType);
            } else {
                wn2ShowVideo(path, playType);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                processingValue.put("status", "FAIL");
                processingValue.put("error", "Error Message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return processingValue.toString();
    }

    /**
     * Only the exact strings NATIVE, WEB and YOUTUBE do anything; any other type, including the
     * same words in lower case, is ignored without a reply.
     */
    public void wn2ShowVideo(String url, String type) {
        if ("NATIVE".equals(type)) {
            Parameters params = new Parameters();
            String videoUrl = CommonLibUtil.isLocalSchema(url) ? "file://" + IOUtils.getRealPath(callerObject, url) : url;
            params.putParam("url", videoUrl);
            // The url travels in the Parameters given to the move call. The capture methods
            // instead store their values on the caller activity's parameters and pass null here.
            CommonLibHandler.getInstance().getController().actionMoveActivity(61451, CommonLibUtil.getActionType(null), callerObject, null, params);
        } else if ("WEB".equals(type) || "YOUTUBE".equals(type)) {
            // YOUTUBE takes the same route as WEB: the query values are re-encoded as UTF-8 and
            // the result opens on screen code 61452.
            wnInternalWebBrowserCall(url, "UTF-8"); 
        }
    }

    public void wnPlayAudio(String url, String type) {
        if ("NATIVE".equals(type)) {
            Parameters params = new Parameters();
            String audioUrl = CommonLibUtil.isLocalSchema(url) ? "file://" + url : url;
            params.putParam("url", audioUrl);
            CommonLibHandler.getInstance().getController().actionMoveActivity(61464, CommonLibUtil.getActionType(null), callerObject, null, params);
        } else if ("WEB".equals(type)) {
            wnInternalWebBrowserCall(url, "UTF-8"); 
        }
    }

    /**
     * Audio counterpart of wn2ShowVideo. NATIVE resolves local schemes to a real path and moves to
     * screen code 61464, WEB goes through wnInternalWebBrowserCall, and YOUTUBE or any other type
     * is ignored.
     */
    public void wn2PlayAudio(String url, String type) {
        if("NATIVE".equals(type)) {
            Parameters params = new Parameters();
            String audioUrl = CommonLibUtil.isLocalSchema(url) ? "file://" + IOUtils.getRealPath(callerObject, url) : url;
            params.putParam("url", audioUrl);
            CommonLibHandler.getInstance().getController().actionMoveActivity(61464, CommonLibUtil.getActionType(null), callerObject, null, params);
        }
        else if("WEB".equals(type)) {
            wnInternalWebBrowserCall(url, "UTF-8");
        }
    }

    /**
     * Defaults privacy to "NO", which selects EXTERNAL storage.
     */
    public void wnTakePhoto(String saveFolder, String callback, String fileName){
        wnTakePhoto(saveFolder, callback, fileName, "NO");
    }

    public void wnTakePhoto(String saveFolder, String callback, String fileName, String privacy) {
        wn2TakePhoto(saveFolder, callback, fileName, privacy);
    }

    /**
     * Prepares a photo capture: it works out the target file name, then stores the callback,
     * target name and storage choice on the caller activity's parameters. It then moves to screen
     * code 61448 with null Parameters, so none of these values travel in the move call itself.
     */
    public void wn2TakePhoto(String saveFolder, String callback, String fileName, String privacy) {
        // The camera handle is a static field shared through CommonLibHandler; any handle still
        // held is released and cleared before the next screen is opened.
        if(CommonLibHandler.camera != null) {
            CommonLibHandler.camera.release();
            CommonLibHandler.camera = null;
        }
        // A null or empty saveFolder becomes the root "/" before naming.
        if (TextUtils.isEmpty(saveFolder)) saveFolder = "/";
        String name;
        // COMMON is a keyword, not a folder. It routes naming to CommonLibUtil.getMeidaPath with a
        // .jpg extension and "Y" as the third argument, instead of numbering the file inside a
        // folder.
        if(!"COMMON".equals(saveFolder)) {
            // Each non-overlapping pair of slashes in the generated name becomes one, so
            // "/trip//a.jpg" becomes "/trip/a.jpg".
            name = CommonLibUtil.getNameWithNumber(saveFolder, "PHOTO", fileName).replaceAll("//", "/");
        }
        else {
            name = CommonLibUtil.getMeidaPath(fileName, ".jpg", "Y");
        }

        callerObject.getParameters().putParam("TakePhoto_Callback", callback);
        callerObject.getParameters().putParam("TakePhoto_URI", name);
        // Any privacy value other than null, "" or "NO" selects INTERNAL storage. That includes
        // "YES", "Y" and even "no" in lower case.
        if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
            callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        }
        else {
            callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        }

        CommonLibHandler.getInstance().getController().actionMoveActivity(61448, CommonLibUtil.getActionType(null), callerObject, null, null);
    }

    /**
     * Defaults privacy to "NO", selecting EXTERNAL storage.
     */
    public void wnTakeMovie(String saveFolder, String callback, String fileName){
        wnTakeMovie(saveFolder, callback, fileName, "NO");
    }

    public void wnTakeMovie(String saveFolder, String callback, String fileName, String privacy){
        wn2TakeMovie(saveFolder, callback, fileName, privacy);
    }

    /**
     * Movie counterpart of wn2TakePhoto, ending on screen code 61449. Here saveFolder is checked
     * with length(), so a null folder throws NullPointerException instead of defaulting to "/".
     */
    public void wn2TakeMovie(String saveFolder, String callback, String fileName, String privacy) {
        if(CommonLibHandler.camera != null) {
            CommonLibHandler.camera.release();
            CommonLibHandler.camera = null;
        }
        if (saveFolder.length() == 0) saveFolder = "/";
        String name;
        // With COMMON, the caller's fileName is stored unchanged as the target, with no extension
        // or numbering added.
        if(!"COMMON".equals(saveFolder)) {
            name = CommonLibUtil.getNameWithNumber(saveFolder, "MOVIE", fileName).replaceAll("//", "/");
        }
        else{
            name = fileName;
        }

        callerObject.getParameters().putParam("TakeMovie_Callback", callback);
        callerObject.getParameters().putParam("TakeMovie_URI", name);
        if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
            callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        }
        else {
            callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        }

        CommonLibHandler.getInstance().getController().actionMoveActivity(61449, CommonLibUtil.getActionType(null), callerObject, null, null);
    }

    public void wnInternalWebBrowserCall(String url, String encoding){
        StringBuffer fsb = new StringBuffer();
        try{

            // StringTokenizer treats every '?' as a separator and skips empty tokens. Only the
            // text between the first and second '?' is read as the query, so anything after a
            // second '?' is not copied.
            StringTokenizer first = new StringTokenizer(url, "?");
            fsb.append(first.nextToken());
            // The '?' is appended before checking for a query and is removed again below when none
            // follows.
            fsb.append("?");

            if(first.hasMoreTokens()) {  
                // re-encode every query parameter value
                StringTokenizer second = new StringTokenizer(first.nextToken(), "&");
                StringBuffer ssb = new StringBuffer();

                while(second.hasMoreTokens()){
                    String retToken = second.nextToken();
                    // Tokens without '=' are copied verbatim, so a flag such as "debug" survives
                    // as "debug".
                    if(retToken.indexOf('=') < 0) {
                        ssb.append(retToken);
                        ssb.append("&");
                        continue;
                    }
                    // Splitting at the first '=' keeps later '=' signs inside the value, where
                    // URLEncoder turns them into %3D: "t=a=b" becomes "t=a%3Db".
                    String name = retToken.substring(0, retToken.indexOf('='));
                    String value = retToken.substring(retToken.indexOf('=') + 1);
                    ssb.append(name);
                    ssb.append("=");
                    ssb.append(URLEncoder.encode(value, encoding));
                    ssb.append("&");
                }
                // Every token was followed by '&', so the last one is removed; the length check
                // covers an empty query.
                if(ssb.length() > 0) ssb.deleteCharAt(ssb.length() - 1);
                fsb.append(ssb.toString());
            }else{ 
                // With no query part, this removes the '?' added above, so "example.com/a" does
                // not gain a trailing '?'.
                fsb.deleteCharAt(fsb.length() - 1);
            }
        }catch(Exception e){
            PLog.printTrace(e);
        }

        String s = fsb.toString();

        Parameters param = new Parameters();
        param.putParam("url", !s.startsWith("http") ? "http://" + s : s);
        CommonLibHandler.getInstance().getController().actionMoveActivity(61452, 0, callerObject, "SLIDE_LEFT",param);
    }

    /**
     * Forwards to wn2TakeVoice with privacy "NO".
     */
    public void wnTakeVoice(String name,String fileName,String callback){
        wn2TakeVoice(name, fileName, callback, "NO");
    }

    /**
     * Moves to screen code 61450 with path and FileName in the move Parameters. The callback and
     * storage choice go on the caller activity's parameters, as in the four-argument wn2TakeVoice.
     */
    public void wnTakeVoice(String name,String fileName,String callback, String privacy){
        // An empty or null fileName falls back to "sample_1".
        String s = TextUtils.isEmpty(fileName) ? "sample_1" : fileName;
        Parameters parameters = new Parameters();
        parameters.putParam("path", name);
        parameters.putParam("FileName", s);
        Log.d("NAVITE_INTERFACE", "TakeVoice_Callback:: " + callback);
        callerObject.getParameters().putParam("TakeVoice_Callback", callback);
        if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
            callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        }
        else {
            callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        }
        CommonLibHandler.getInstance().getController().actionMoveActivity(61450, CommonLibUtil.getActionType(null), callerObject, null, parameters);
    }

    /**
     * Parses {"path","filename","callback"} plus an optional "privacy" that defaults to "NO". A
     * missing required key throws, and the error is only printed: no screen opens and no callback
     * fires. With empty options, every value stays "" and the recording screen still opens with
     * the default file name.
     */
    public void wn2MediaTakeVoice(String options){
        try {
            String path = "";
            String filename = "";
            String callback = "";
            String privacy = "NO";

            if (!TextUtils.isEmpty(options)) {
                JSONObject mediaOption = new JSONObject(options);
                if(mediaOption.has("privacy")){
                    privacy = mediaOption.getString("privacy");
                }
                path = mediaOption.getString("path");
                filename = mediaOption.getString("filename");
                callback = mediaOption.getString("callback");
            }
            wn2TakeVoice(path, filename, callback, privacy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards with privacy "NO".
     */
    public void wn2TakeVoice(String name,String fileName,String callback) {
        wn2TakeVoice(name, fileName, callback, "NO");
    }

    /**
     * Moves to screen code 61450 with path and FileName (default "sample_1") in the move
     * Parameters. TakeVoice_Callback and TARGET_STORAGE go on the caller activity's parameters.
     */
    public void wn2TakeVoice(String path,String fileName,String callback, String privacy){

        String s = TextUtils.isEmpty(fileName) ? "sample_1" : fileName;
        Parameters parameters = new Parameters();
        parameters.putParam("path", path);
        parameters.putParam("FileName", s);
        Log.d("NAVITE_INTERFACE", "TakeVoice_Callback:: "+callback);
        callerObject.getParameters().putParam("TakeVoice_Callback", callback);
        if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
            callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
        }
        else {
            callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
        }
        CommonLibHandler.getInstance().getController().actionMoveActivity(61450, CommonLibUtil.getActionType(null), callerObject, null, parameters);
    }

    /**
     * Opens a picker screen chosen by two keywords and stores the callback name under a key
     * specific to that screen. SINGLE_CHOICE accepts PHOTO, MOVIE or VIDEO, and VOICE, each with
     * its own screen code; MULTI_CHOICE accepts only PHOTO. Any other combination does nothing,
     * and a null argument throws at trim().
     */
    public void wnGetCommonMediaFiles(String choiceDivision, String mediaDivision, String callFunction){

        if ("SINGLE_CHOICE".equals(choiceDivision.trim())){
            if ("PHOTO".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("GetPhoto_Callback", callFunction);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61444,CommonLibUtil.getActionType(null), callerObject, null, null);
            } else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("GetMovie_Callback", callFunction);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61445, CommonLibUtil.getActionType(null), callerObject, null, null);
            } else if("VOICE".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("GetVoice_Callback", callFunction);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61454, CommonLibUtil.getActionType(null), callerObject, null, null);
            }
        }else if ("MULTI_CHOICE".equals(choiceDivision.trim())) {
            if ("PHOTO".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("PhotoList_Callback", callFunction);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61446, CommonLibUtil.getActionType(null), callerObject, null, null);
            }
        }
    }

    /**
     * Parses picker options and dispatches to wn2GetCommonMediaFiles, or to
     * wn2GetCommonMediaFiles_old when the zoom, column and detail keys are not all present. The
     * keys "path", "mode", "mediaType" and "callback" are required. "path" is read and its value
     * discarded, so a missing path still throws and yields FAIL with a fixed message.
     */
    public String wn2MediaPicker(String options){
        JSONObject returnValue = new JSONObject();
        try {
            String mode = "";
            String mediaType = "";
            String callback = "";
            // Defaults used when options is empty: three columns, with detail and zoom set to "N".
            String columns = "3";
            String detailMode = "N";
            String zoomMode = "N";

            returnValue.put("status", "PROCESSING");
            boolean isOld = false;
            if (!TextUtils.isEmpty(options)) {
                JSONObject mediaOption = new JSONObject(options);
                mediaOption.getString("path");
                mode = mediaOption.getString("mode");
                mediaType = mediaOption.getString("mediaType");
                callback = mediaOption.getString("callback");

                // The three keys are read in order. If zoom is present but column is missing,
                // zoomMode has already changed when the old dispatch is chosen, and the old
                // dispatch takes none of these values.
                try {
                    zoomMode = mediaOption.getString("zoom");
                    columns = mediaOption.getString("column");
                    detailMode = mediaOption.getString("detail");
                } catch (Exception e) {
                    // options without zoom/column/detail come from the old picker API
                    PLog.d("NAVITE_INTERFACE", "Old Version.");
                    isOld = true;
                    // isOld is set so that the new-style dispatch below is skipped and only one
                    // screen is opened.
                    wn2GetCommonMediaFiles_old(mode, mediaType, callback);
                }

            }

            // With empty options this runs with mode "" and mediaType "". That matches no branch,
            // so screen 61446 opens with an empty callback name.
            if (!isOld) {
                wn2GetCommonMediaFiles(mode, mediaType, columns, zoomMode, detailMode, callback);
            }
        } catch (Exception e) {

            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Media picker is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return returnValue.toString();
    }

    /**
     * Older dispatch. SINGLE_CHOICE or SINGLE with PHOTO opens screen 61444 and with MOVIE or
     * VIDEO opens 61445, each after setting a single mediaType; VOICE opens 61454 and ALL opens
     * 61466. MULTI_CHOICE or MULTI with PHOTO or ALL opens 61446 with mediaType multi_image. Any
     * other combination does nothing.
     */
    public void wn2GetCommonMediaFiles_old(String choiceDivision, String mediaDivision, String callFunction){

        PLog.d("NAVITE_INTERFACE", "choiceDivision: " + choiceDivision + ", mediaDivision: " + mediaDivision);
        if ("SINGLE_CHOICE".equals(choiceDivision.trim()) || "SINGLE".equals(choiceDivision.trim())){
            if ("PHOTO".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("mediaType", "single_image");
                callerObject.getParameters().putParam("GetPhoto_Callback", callFunction);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61444,CommonLibUtil.getActionType(null), callerObject, null, null);
            } else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("mediaType", "single_video");
                callerObject.getParameters().putParam("GetMovie_Callback", callFunction);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61445, CommonLibUtil.getActionType(null), callerObject, null, null);
            } else if("VOICE".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("GetVoice_Callback", callFunction);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61454, CommonLibUtil.getActionType(null), callerObject, null, null);
            } else if("ALL".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("GetMedia_Callback", callFunction);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61466, CommonLibUtil.getActionType(null), callerObject, null, null);
            }
        }else if ("MULTI_CHOICE".equals(choiceDivision.trim()) || "MULTI".equals(choiceDivision.trim())) {
            if ("PHOTO".equals(mediaDivision.trim()) || "ALL".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("mediaType", "multi_image");
                callerObject.getParameters().putParam("PhotoList_Callback", callFunction);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61446, CommonLibUtil.getActionType(null), callerObject, null, null);
            }
        }
    }

    /**
     * Newer dispatch. Layout settings are stored before any branch, so every screen opened here
     * receives them. Single PHOTO and VIDEO only set mediaType and fall through to screen 61446,
     * while VOICE and ALL open their own screens and set isMove so that 61446 is skipped.
     * Unmatched combinations, such as MULTI with VIDEO, still open 61446 but write no mediaType in
     * this call.
     */
    public void wn2GetCommonMediaFiles(String choiceDivision, String mediaDivision, String column, String zoomMode, String detailMode, String callFunction){

        PLog.d("NAVITE_INTERFACE", "choiceDivision: " + choiceDivision + ", mediaDivision: " + mediaDivision);
        boolean isMove = false;
        callerObject.getParameters().putParam("detailMode", detailMode);
        callerObject.getParameters().putParam("zoomMode", zoomMode);
        callerObject.getParameters().putParam("columns", column);

        if ("SINGLE_CHOICE".equals(choiceDivision.trim()) || "SINGLE".equals(choiceDivision.trim())){
            if ("PHOTO".equals(mediaDivision.trim())) {

                callerObject.getParameters().putParam("mediaType", "single_image");

            } else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {

                callerObject.getParameters().putParam("mediaType", "single_video");

            } else if("VOICE".equals(mediaDivision.trim())) {
                isMove = true;
                callerObject.getParameters().putParam("GetVoice_Callback", callFunction);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61454, CommonLibUtil.getActionType(null), callerObject, null, null);
            } else if("ALL".equals(mediaDivision.trim())) {
                isMove = true;
                callerObject.getParameters().putParam("GetMedia_Callback", callFunction);
                CommonLibHandler.getInstance().getController().actionMoveActivity(61466, CommonLibUtil.getActionType(null), callerObject, null, null);
            }
        }else if ("MULTI_CHOICE".equals(choiceDivision.trim()) || "MULTI".equals(choiceDivision.trim())) {
            if ("PHOTO".equals(mediaDivision.trim()) || "ALL".equals(mediaDivision.trim())) {
                callerObject.getParameters().putParam("mediaType", "multi_image");
            }
        }

        // everything not handled above opens the photo/video list picker
        if(!isMove) {
            callerObject.getParameters().putParam("PhotoList_Callback", callFunction);
            CommonLibHandler.getInstance().getController().actionMoveActivity(61446, CommonLibUtil.getActionType(null), callerObject, null, null);
        }
    }

    /**
     * Forwards with privacy "NO".
     */
    public void wnGetMediaFolderInfo(String folderPath, String mediaDivision, String callFunction) {
        wnGetMediaFolderInfo(folderPath, mediaDivision, callFunction, "NO");
    }

    /**
     * Reports the subfolders of one media folder as
     * {"mediaFolderInfo":[{"name":...,"subFileCnt":n}]}, where subFileCnt counts only the plain
     * files directly inside each subfolder. The base folder depends on the division and on
     * privacy. An unknown division leaves dir null and nothing is sent back; the same happens when
     * the resolved path is not an existing directory.
     */
    public void wnGetMediaFolderInfo(String folderPath, String mediaDivision, String callFunction, String privacy) {
        File dir = null;
        if("PHOTO".equals(mediaDivision.trim())) {
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                // substring(1) drops the first character of folderPath before it is joined to the
                // base folder, so "/trip" appends "trip". An empty folderPath makes substring
                // throw StringIndexOutOfBoundsException, which this method does not catch.
                dir = new File(CommonLibHandler.getInstance().g_strPhotoForNativeInternal + folderPath.substring(1));
            }
            else {
                dir = new File(CommonLibHandler.getInstance().g_strPhotoForNative + folderPath.substring(1));
            }
        }
        else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                dir = new File(CommonLibHandler.getInstance().g_strVideoForNativeInternal + folderPath.substring(1));
            }
            else {
                dir = new File(CommonLibHandler.getInstance().g_strVideoForNative + folderPath.substring(1));
            }
        }
        else if("VOICE".equals(mediaDivision.trim())) {
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                dir = new File(CommonLibHandler.getInstance().g_strRecForNativeInternal + folderPath.substring(1));
            }
            else {
                dir = new File(CommonLibHandler.getInstance().g_strRecForNative + folderPath.substring(1));
            }
        }

        // Two filters split directory entries: the first picks the subfolders to report, the
        // second picks the plain files counted inside each one.
        FileFilter dirFileter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        };

        FileFilter fileFileter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        };

        if(dir != null && dir.isDirectory()) {
            File[] list = dir.listFiles(dirFileter);

            JSONObject data = new JSONObject();
            JSONArray arr = new JSONArray();

            try {
                // A subfolder whose listing returns null reports a count of 0. A JSON error skips
                // the final put, so data stays an empty object, and that empty object is still
                // sent.
                for(int i = 0; i < list.length; i++) {
                    JSONObject item = new JSONObject();
                    File[] subList = list[i].listFiles(fileFileter);
                    item.put("name", list[i].getName());
                    item.put("subFileCnt", subList != null ? subList.length : 0);
                    arr.put(item);
                }
                data.put("mediaFolderInfo", arr);
            }
            catch(JSONException e) {
                PLog.printTrace(e);
            }
            // The callback runs by loading a javascript: URL with the JSON text inlined as its
            // argument, for example "javascript:cb( {"mediaFolderInfo":[]})".
            final StringBuffer sb = new StringBuffer("javascript:");
            sb.append(callFunction);
            sb.append("( ");
            sb.append(data.toString());
            sb.append(")");

            // WebView.loadUrl must run on the UI thread, so the call is posted through
            // runOnUiThread; sb is final so that the Runnable can capture it.
            callerObject.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d("NAVITE_INTERFACE", "callFunction:: "+sb.toString());
                    webView.loadUrl(sb.toString());
                }
            });
        }
    }

    /**
     * Parses {"media","path","callback","privacy"}, all four required when options is non-empty,
     * so the "YES" privacy default applies only to empty options. In that case the empty path
     * makes substring(1) throw; the error is printed and no callback is made.
     */
    public void wn2MediaGetFoldersInfo(String options) {
        try {
            String media = "";
            String path = "";
            String callback = "";
            String privacy = "YES";

            if (!TextUtils.isEmpty(options)) {
                JSONObject mediaOption = new JSONObject(options);
                media = mediaOption.getString("media");
                path = mediaOption.getString("path");
                callback = mediaOption.getString("callback");
                privacy = mediaOption.getString("privacy");
            }
            wn2GetMediaFolderInfo(path, media, callback, privacy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same listing as wnGetMediaFolderInfo, except that an unrecognised division falls back to the
     * photo folders. dir is therefore always set, and a reply is sent whenever the resolved folder
     * exists.
     */
    public void wn2GetMediaFolderInfo(String folderPath, String mediaDivision, String callFunction, String privacy) {
        File dir;
        if("PHOTO".equals(mediaDivision.trim())) {
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                dir = new File(CommonLibHandler.getInstance().g_strPhotoForNativeInternal + folderPath.substring(1));
            }
            else {
                dir = new File(CommonLibHandler.getInstance().g_strPhotoForNative + folderPath.substring(1));
            }
        }
        else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                dir = new File(CommonLibHandler.getInstance().g_strVideoForNativeInternal + folderPath.substring(1));
            }
            else {
                dir = new File(CommonLibHandler.getInstance().g_strVideoForNative + folderPath.substring(1));
            }
        }
        else if("VOICE".equals(mediaDivision.trim())) {
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                dir = new File(CommonLibHandler.getInstance().g_strRecForNativeInternal + folderPath.substring(1));
            }
            else {
                dir = new File(CommonLibHandler.getInstance().g_strRecForNative + folderPath.substring(1));
            }
        } else {
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                dir = new File(CommonLibHandler.getInstance().g_strPhotoForNativeInternal + folderPath.substring(1));
            }
            else {
                dir = new File(CommonLibHandler.getInstance().g_strPhotoForNative + folderPath.substring(1));
            }
        }

        FileFilter dirFileter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        };

        FileFilter fileFileter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        };

        if(dir.isDirectory()) {
            File[] list = dir.listFiles(dirFileter);

            JSONObject data = new JSONObject();
            JSONArray arr = new JSONArray();

            try {
                for(int i = 0; i < list.length; i++) {
                    JSONObject item = new JSONObject();
                    File[] subList = list[i].listFiles(fileFileter);
                    item.put("name", list[i].getName());
                    item.put("subFileCnt", subList != null ? subList.length : 0);
                    arr.put(item);
                }
                data.put("mediaFolderInfo", arr);
            }
            catch(JSONException e) {
                PLog.printTrace(e);
            }
            final StringBuffer sb = new StringBuffer();
            sb.append("javascript:");
            sb.append(callFunction);
            sb.append("(");
            sb.append(data.toString());
            sb.append(")");

            callerObject.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d("NAVITE_INTERFACE", "callFunction:: "+sb.toString());
                    webView.loadUrl(sb.toString());
                }
            });
        }
    }

    /**
     * Parses {"mediaType","removeFiles"} plus optional "callback" and "privacy". removeFiles is
     * passed on as text, which wn2RemoveMediaFiles parses as {"files":[...]}. Privacy defaults to
     * "YES" here, so leaving it out deletes from the internal folders.
     */
    public void wn2MediaRemove(String options) {
        try {
            String mediaType = "";
            String removeFiles = "";
            String  callback = "";
            String privacy = "YES";

            if (!TextUtils.isEmpty(options)) {
                JSONObject mediaOption = new JSONObject(options);
                mediaType = mediaOption.getString("mediaType");
                removeFiles = mediaOption.getString("removeFiles");

                if(mediaOption.has("callback")){
                    callback = mediaOption.getString("callback");
                }

                if(mediaOption.has("privacy")){
                    privacy = mediaOption.getString("privacy");
                }
            }

            wn2RemoveMediaFiles(removeFiles, mediaType, callback, privacy);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards with privacy "NO".
     */
    public void wnRemoveMediaFilesInfo(String removepath, String mediaDivision, String callFunction) {
        wnRemoveMediaFilesInfo(removepath, mediaDivision, callFunction, "NO");
    }

    /**
     * Deletes the listed files or folders from one media area and removes their MediaStore rows,
     * then calls back with 'SUCCESS' or 'FAIL' as a quoted string. Any exception aborts the
     * remaining entries and yields FAIL; entries already deleted stay deleted.
     */
    public void wnRemoveMediaFilesInfo(String removepath, String mediaDivision, String callFunction, String privacy) {
        String result = "SUCCESS";
        String path = null;
        Uri contentUri = null;
        // where starts with the DATA column name and gets " like ? " appended below, giving "_data
        // like ? " with the path bound as the argument.
        StringBuffer where = new StringBuffer();
        try {
            JSONObject removeFiles = new JSONObject(removepath);

            // An unmatched division leaves path and contentUri null. The substring below then
            // throws NullPointerException, and the result becomes FAIL before any file is touched.
            if("PHOTO".equals(mediaDivision.trim())) {
                if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    path = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
                }
                else {
                    path = CommonLibHandler.getInstance().g_strPhotoForNative;
                }
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                where.append(MediaStore.Images.Media.DATA);
            }
            else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    path = CommonLibHandler.getInstance().g_strVideoForNativeInternal;
                }
                else {
                    path = CommonLibHandler.getInstance().g_strVideoForNative;
                }
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                where.append(MediaStore.Video.Media.DATA);
            }
            else if("VOICE".equals(mediaDivision.trim())) {
                if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    path = CommonLibHandler.getInstance().g_strRecForNativeInternal;
                }
                else {
                    path = CommonLibHandler.getInstance().g_strRecForNative;
                }
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                where.append(MediaStore.Audio.Media.DATA);
            }

            // drop the trailing separator of the base folder
            path = path.substring(0, path.length() - 1);
            where.append(" like ? ");
            // The list is read from the "files" key. Each entry is either an absolute path inside
            // the app's external or internal files directory, or a name relative to the media base
            // folder, such as "/trip/a.jpg".
            JSONArray arr = removeFiles.getJSONArray("files");

            for(int i = 0; i < arr.length(); i++) {
                String fileName = arr.getString(i);
                File file;
                String baseFolder;
                // Absolute paths are recognised by prefix and checked against their own root. Any
                // other entry is joined to the trimmed base: "/x/photo/" trimmed to "/x/photo"
                // plus "/a.jpg" gives "/x/photo/a.jpg".
                if(fileName.startsWith(CommonLibHandler.getInstance().getExternalFilesDir())) {
                    file = new File(fileName);
                    baseFolder = CommonLibHandler.getInstance().getExternalFilesDir();
                }
                else if(fileName.startsWith(CommonLibHandler.getInstance().getInternalFilesDir())) {
                    file = new File(fileName);
                    baseFolder = CommonLibHandler.getInstance().getInternalFilesDir();
                }
                else {
                    file = new File(path + fileName);
                    baseFolder = path;
                }

                // An entry whose canonical path leaves its base folder, for example through "..",
                // is skipped without changing the result.
                if(!isInsideFolder(file, baseFolder)) {
                    continue;
                }

                // Missing files are skipped without error, so listing an entry that is already
                // gone still reports SUCCESS.
                if(file.exists()) {
                    if(file.isDirectory()) {
                        // A folder is removed recursively first. Then every MediaStore row whose
                        // DATA starts with the folder's path is deleted through the trailing %
                        // wildcard.
                        delDir(file);
                        callerObject.getContentResolver().delete(contentUri, where.toString(), new String[]{file.getAbsolutePath() + "%"});
                    }
                    else {
                        file.delete();
                        // A single file's row is matched by its exact absolute path. The boolean
                        // from delete() is not checked, so the row is removed and the result stays
                        // SUCCESS even if the file itself remains.
                        callerObject.getContentResolver().delete(contentUri, where.toString(), new String[]{file.getAbsolutePath()});
                    }
                }
            }
        }
        catch(Exception e) {
            PLog.printTrace(e);
            result = "FAIL";
        }

        // No callback is made when callFunction is null or empty.
        if(!TextUtils.isEmpty(callFunction)) {
            final StringBuffer sb = new StringBuffer();
            sb.append("javascript:");
            sb.append(callFunction);
            // The result is wrapped in single quotes, so the page receives a string, as in
            // "javascript:cb( 'SUCCESS')".
            sb.append("( '");
            sb.append(result);
            sb.append("')");

            callerObject.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d("NAVITE_INTERFACE", "callFunction:: "+sb.toString());
                    webView.loadUrl(sb.toString());
                }
            });
        }
    }

    /**
     * Same deletion as wnRemoveMediaFilesInfo, except that an unknown division falls back to
     * photos and the reply is a JSON object string. Only JSONException is caught here; any other
     * exception, such as one thrown by the content resolver, propagates to the caller and no
     * callback is sent.
     */
    public void wn2RemoveMediaFiles(String removepath, String mediaDivision, String callFunction, String privacy) {
        String result = "SUCCESS";
        Uri contentUri;
        StringBuffer where = new StringBuffer();
        String path;
        try {
            JSONObject removeFiles = new JSONObject(removepath);

            if("PHOTO".equals(mediaDivision.trim())) {
                if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    path = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
                }
                else {
                    path = CommonLibHandler.getInstance().g_strPhotoForNative;
                }
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                where.append(MediaStore.Images.Media.DATA);
            }
            else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
                if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    path = CommonLibHandler.getInstance().g_strVideoForNativeInternal;
                }
                else {
                    path = CommonLibHandler.getInstance().g_strVideoForNative;
                }
                contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                where.append(MediaStore.Video.Media.DATA);
            }
            else if ("VOICE".equals(mediaDivision.trim())) {
                if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    path = CommonLibHandler.getInstance().g_strRecForNativeInternal;
                }
                else {
                    path = CommonLibHandler.getInstance().g_strRecForNative;
                }
                contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                where.append(MediaStore.Audio.Media.DATA);
            }
            else {
                if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                    path = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
                }
                else {
                    path = CommonLibHandler.getInstance().g_strPhotoForNative;
                }
                contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                where.append(MediaStore.Images.Media.DATA);
            }

            // drop the trailing separator of the base folder
            path = path.substring(0, path.length() - 1);
            where.append(" like ? ");
            JSONArray arr = removeFiles.getJSONArray("files");

            for(int i = 0; i < arr.length(); i++) {
                String fileName = arr.getString(i);
                File file;
                String baseFolder;
                if(fileName.startsWith(CommonLibHandler.getInstance().getExternalFilesDir())) {
                    file = new File(fileName);
                    baseFolder = CommonLibHandler.getInstance().getExternalFilesDir();
                }
                else if(fileName.startsWith(CommonLibHandler.getInstance().getInternalFilesDir())) {
                    file = new File(fileName);
                    baseFolder = CommonLibHandler.getInstance().getInternalFilesDir();
                }
                else {
                    file = new File(path + fileName);
                    baseFolder = path;
                }

                if(!isInsideFolder(file, baseFolder)) {
                    continue;
                }

                if(file.exists()) {
                    if(file.isDirectory()) {
                        delDir(file);
                        callerObject.getContentResolver().delete(contentUri, where.toString(), new String[]{file.getAbsolutePath() + "%"});
                    }
                    else {
                        file.delete();
                        callerObject.getContentResolver().delete(contentUri, where.toString(), new String[]{file.getAbsolutePath()});
                    }
                }
            }
        }
        catch(JSONException e) {
            PLog.printTrace(e);
            result = "FAIL";
        }

        if(!TextUtils.isEmpty(callFunction)) {
            JSONObject returnValue = new JSONObject();
            try {
                returnValue.put("status", result);
                if (result.equals("FAIL")){
                    returnValue.put("error", "Remove failed.");
                }
            } catch (JSONException e){
                e.printStackTrace();
            }

            final StringBuffer sb = new StringBuffer();
            sb.append("javascript:");
            sb.append(callFunction);
            // The JSON text is placed inside single quotes, so the page receives a string it must
            // parse itself, e.g. cb('{"status":"FAIL","error":"Remove failed."}').
            sb.append("('");
            sb.append(returnValue.toString());
            sb.append("')");

            callerObject.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d("NAVITE_INTERFACE", "callFunction:: "+sb.toString());
                    webView.loadUrl(sb.toString());
                }
            });
        }
    }

    /**
     * Compares canonical paths, which resolves ".." and symbolic links: "/base/../etc" becomes
     * "/etc" and is rejected for base "/base". The trailing separator on the prefix keeps a
     * sibling such as "/base2/f" from matching "/base", and the base itself counts as inside. An
     * IOException while resolving either path counts as outside.
     */
    private static boolean isInsideFolder(File file, String baseFolder) {
        try {
            String basePath = new File(baseFolder).getCanonicalPath();
            String filePath = file.getCanonicalPath();
            String prefix = basePath.endsWith(File.separator) ? basePath : basePath + File.separator;
            return filePath.equals(basePath) || filePath.startsWith(prefix);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Deletes a directory tree depth first, removing children before their parent, because
     * File.delete does not remove a non-empty directory. The booleans returned by delete are not
     * checked.
     */
    private void delDir(File dir) {
        File[] list = dir.listFiles();
        for(File file : list) {
            if(file.isDirectory()) {
                delDir(file);
            }
            file.delete();
        }
        dir.delete();
    }

    /**
     * Forwards with privacy "NO".
     */
    public void wnGetMediaFilesInfo(String folderPath, String mediaDivision, String callFunction) {
        wnGetMediaFilesInfo(folderPath, mediaDivision, callFunction, "NO");
    }

    /**
     * Lists the files in one media folder in three stages. First come MediaStore rows whose DATA
     * lies directly in the folder, then files on disk that those rows did not cover, then files
     * one level down named as "subfolder/name". The callback receives a quoted result word
     * (SUCCESS, FAIL or EMPTY) and an object holding "mediaFileInfo". An unknown division leaves
     * contentUri null: no query runs, the disk stages are skipped, and the page gets 'EMPTY' with
     * {}.
     */
    public void wnGetMediaFilesInfo(String folderPath, String mediaDivision, String callFunction, String privacy) {
        Uri contentUri = null;
        StringBuffer where = new StringBuffer();
        StringBuffer searchPath = new StringBuffer();
        String result = "SUCCESS";
        String[] proj = null;
        boolean isPhoto = false;

        if("PHOTO".equals(mediaDivision.trim())) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            where.append(MediaStore.Images.Media.DATA);
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
            }
            else {
                searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
            }
            proj = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE};
            isPhoto = true;
        }
        else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            where.append(MediaStore.Video.Media.DATA);
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchPath.append(CommonLibHandler.getInstance().g_strVideoForNativeInternal);
            }
            else {
                searchPath.append(CommonLibHandler.getInstance().g_strVideoForNative);
            }
            proj = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION};
        }
        else if("VOICE".equals(mediaDivision.trim())) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            where.append(MediaStore.Audio.Media.DATA);
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchPath.append(CommonLibHandler.getInstance().g_strRecForNativeInternal);
            }
            else {
                searchPath.append(CommonLibHandler.getInstance().g_strRecForNative);
            }
            proj = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION};
        }

        // "/" means the base folder itself. Otherwise only the first '/' is removed and the rest
        // is appended, so "/trip" searches the base followed by "trip".
        if(!"/".equals(folderPath)) {
            searchPath.append(folderPath.replaceFirst("/", ""));
        }

        // LIKE with the folder plus "/%" matches rows beneath the folder at any depth; the parent
        // check below narrows the results to direct children.
        Cursor cursor = contentUri == null ? null : callerObject.getContentResolver().query(contentUri, proj, where.append(" like ?").toString(), new String[]{searchPath.toString() + "/%"}, null);
        if(cursor != null) cursor.moveToFirst();
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();
        // Holds the paths already reported from MediaStore, so the disk scan below does not list
        // them a second time.
        Set<String> indexedPaths = new HashSet<String>();

        try {
            if(cursor != null && cursor.getCount() > 0) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat durationFormat = new SimpleDateFormat("HHmmssSSS");
                do {
                    JSONObject item = new JSONObject();
                    File file = new File(cursor.getString(0));

                    // Rows for files no longer on disk, or lying in deeper subfolders, are skipped
                    // here.
                    if(file.exists() && searchPath.toString().equals(file.getParent())) {
                        indexedPaths.add(file.getPath());
                        item.put("path", cursor.getString(0));
                        item.put("name", cursor.getString(1));
                        item.put("size", cursor.getLong(3));
                        // values below this are seconds rather than milliseconds
                        long timeCheck = 1000000000000L;

                        if(!isPhoto) {
                            // duration is formatted as a time of day in UTC
                            durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            // The duration in milliseconds is formatted as a UTC clock time: 83500
                            // ms gives "000123500", meaning 00 h 01 m 23 s 500 ms. Lengths of a
                            // day or more wrap around.
                            item.put("duration", durationFormat.format(cursor.getLong(4)));
                            long time = cursor.getLong(2);
                            // Example: 1600000000 is below the threshold and becomes 1600000000000
                            // ms before formatting; a value already in milliseconds is left as it
                            // is.
                            if(time < timeCheck) {
                                time = time * 1000L;
                            }

                            item.put("endDate", format.format(time));
                            // The modification time is treated as the end of the recording, and
                            // the start is the end minus the duration. An end of 12:00:00 with
                            // 83500 ms gives a start of 11:58:36.5, formatted with seconds as
                            // "...115836".
                            item.put("startDate", format.format(time - cursor.getLong(4)));
                        }
                        else {
                            long time = cursor.getLong(2);
                            if(time < timeCheck) {
                                time = time * 1000L;
                            }

                            // Photos carry a single saveDate built with the same
                            // seconds-or-milliseconds rule.
                            item.put("saveDate", format.format(time));
                        }
                        array.put(item);
                    }
                }while(cursor.moveToNext());
            }
        }
        catch(Exception e) {
            PLog.printTrace(e);
            result = "FAIL";
        }
        finally {
            // The cursor is closed even when a row throws. A FAIL set by the catch can still be
            // replaced by EMPTY below when nothing was collected.
            if(cursor != null) cursor.close();
        }

        File dir = new File(searchPath.toString());
        FileFilter dirFileter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return pathname.isDirectory();
            }
        };

        FileFilter fileFileter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                return !pathname.isDirectory();
            }
        };

        // The disk stages run only when a division matched and the resolved folder exists.
        if(contentUri != null && dir.isDirectory()) {
            File[] list = dir.listFiles(dirFileter);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            // listFiles() with no filter returns subfolders as well as files, so each subfolder
            // also appears as an item with its own name, size and date.
            File[] dirFile = dir.listFiles();

            long timeCheck = 1000000000000L;

            try {
                for(int i = 0; i < dirFile.length; i++) {
                    if(indexedPaths.contains(dirFile[i].getPath())) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    // Items found only on disk carry the folder path in "path", whereas MediaStore
                    // items carry the full file path.
                    item.put("path",searchPath.toString());
                    item.put("name", dirFile[i].getName());
                    item.put("size", dirFile[i].length());
                    long time = dirFile[i].lastModified();
                    // lastModified already returns milliseconds, so this scaling applies only to
                    // times below the threshold, such as the 0 returned for an unreadable entry.
                    if(time < timeCheck) {
                        time = time * 1000L;
                    }
                    if(!isPhoto) {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        try {
                            Log.d("NAVITE_INTERFACE", "searchPathm dirFile[j].getName():: "+searchPath + "/"+dirFile[i].getName());
                            // The duration comes from the file's own metadata. For subfolders or
                            // unreadable files, setDataSource or parseLong throws, and the catch
                            // records a saveDate instead, as for a photo.
                            metaRetriever.setDataSource(searchPath+"/"+dirFile[i].getName());
                            String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
                            // Subtracting the default zone's raw offset and then formatting in
                            // that zone yields the duration as a clock reading: 83500 ms gives
                            // "00:01:23.500". This format uses separators, unlike the "HHmmssSSS"
                            // format used for MediaStore rows.
                            item.put("duration", sdf.format(new Date(Long.parseLong(duration) - TimeZone.getDefault().getRawOffset())));

                            item.put("startDate", format.format(time - Long.parseLong(duration)));
                            item.put("endDate", format.format(time));
                        }
                        catch (Exception e){
                            e.printStackTrace();
                            item.put("saveDate", format.format(time));
                        }
                        finally {
                            try {
                                // The retriever is released in every case; a failure to release is
                                // only printed.
                                metaRetriever.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        item.put("saveDate", format.format(time));
                    }
                    array.put(item);
                }
            }
            catch(JSONException e) {
                // A JSON error here stops adding disk items and is only printed; the result word
                // is unchanged.
                e.printStackTrace();
            }

            try {
                // Only one level of subfolders is expanded. A file "b.jpg" in "trip" is added as
                // {"name":"trip/b.jpg"} with no path, size or date.
                for(int i = 0; i < list.length; i++) {
                    File[] subList = list[i].listFiles(fileFileter);
                    for(int j = 0; j < subList.length; j++) {
                        JSONObject item = new JSONObject();
                        item.put("name", list[i].getName() + "/" + subList[j].getName());
                        array.put(item);
                    }
                }
                // mediaFileInfo is set only here, so when the folder is missing the page receives
                // an empty object.
                data.put("mediaFileInfo", array);
            }
            catch(JSONException e) {
                PLog.printTrace(e);
                result = "FAIL";
            }
        }

        // EMPTY replaces any earlier result, including FAIL, whenever no item was collected.
        if(array.length() <= 0) {
            result = "EMPTY";
        }

        final StringBuffer sb = new StringBuffer();
        sb.append("javascript:");
        sb.append(callFunction);
        // The result is the first argument, in single quotes, and the JSON object the second:
        // "javascript:cb( 'SUCCESS',{...})".
        sb.append("( '").append(result).append("',");
        sb.append(data.toString());
        sb.append(")");

        callerObject.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d("NAVITE_INTERFACE", "callFunction:: "+sb.toString());
                webView.loadUrl(sb.toString());
            }
        });
    }

    /**
     * Parses {"path","mediaType","callback"} plus an optional "privacy" that defaults to "YES"
     * (internal folders), then starts wn2GetMediaFilesInfo, whose reply arrives through the
     * callback. The returned string reports only whether the request started: PROCESSING, or FAIL
     * with the exception message if a required key is missing or the listing throws.
     */
    public String wn2MediaInfo(String options) {
        JSONObject processingValue = new JSONObject();
        try {
            String path = "";
            String mediaType = "";
            String callback = "";
            String privacy = "YES";

            processingValue.put("status", "PROCESSING");
            if (!TextUtils.isEmpty(options)) {
                JSONObject mediaOption = new JSONObject(options);
                path = mediaOption.getString("path");
                mediaType = mediaOption.getString("mediaType");
                callback = mediaOption.getString("callback");
                if(mediaOption.has("privacy")){
                    privacy = mediaOption.getString("privacy");
                }
            }
            wn2GetMediaFilesInfo(path, mediaType, callback, privacy);
        } catch (Exception e) {
            e.printStackTrace();
            try {
                processingValue.put("status", "FAIL");
                processingValue.put("error", "Error message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return processingValue.toString();
    }

    /**
     * Forwards with privacy "NO".
     */
    public void wn2GetMediaFilesInfo(String folderPath, String mediaDivision, String callFunction) {
        Log.d("wn2GetMediaFilesInfo", "wn2GetMediaFilesInfo");
        wn2GetMediaFilesInfo(folderPath, mediaDivision, callFunction, "NO");
    }

    /**
     * Same three-stage listing as wnGetMediaFilesInfo, with three differences: an unknown division
     * falls back to photos, photo rows also report orientation, and items carry source, alias and
     * path from IOUtils. The reply is one object holding "files" and "status", plus "error" when
     * the status is not SUCCESS. An empty listing is reported as FAIL with "Empty.".
     */
    public void wn2GetMediaFilesInfo(String folderPath, String mediaDivision, String callFunction, String privacy) {
        Uri contentUri;
        StringBuffer where = new StringBuffer();
        StringBuffer searchPath = new StringBuffer();
        String result = "SUCCESS";
        String[] proj;
        boolean isPhoto = false;
        String message = "failed.";

        if("PHOTO".equals(mediaDivision.trim())) {
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            where.append(MediaStore.Images.Media.DATA);
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
            }
            else {
                searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
            }
            // "orientation" is requested by its column name and read later as column index 4. For
            // video and voice, index 4 holds the duration instead.
            proj = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE, "orientation"};
            isPhoto = true;
        }
        else if("MOVIE".equals(mediaDivision.trim()) || "VIDEO".equals(mediaDivision.trim())) {
            contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
            where.append(MediaStore.Video.Media.DATA);
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchPath.append(CommonLibHandler.getInstance().g_strVideoForNativeInternal);
            }
            else {
                searchPath.append(CommonLibHandler.getInstance().g_strVideoForNative);
            }
            proj = new String[]{MediaStore.Video.Media.DATA, MediaStore.Video.Media.DISPLAY_NAME, MediaStore.Video.Media.DATE_MODIFIED, MediaStore.Video.Media.SIZE, MediaStore.Video.Media.DURATION};
        }
        else if("VOICE".equals(mediaDivision.trim())) {
            contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
            where.append(MediaStore.Audio.Media.DATA);
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchPath.append(CommonLibHandler.getInstance().g_strRecForNativeInternal);
            }
            else {
                searchPath.append(CommonLibHandler.getInstance().g_strRecForNative);
            }
            proj = new String[]{MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.DISPLAY_NAME, MediaStore.Audio.Media.DATE_MODIFIED, MediaStore.Audio.Media.SIZE, MediaStore.Audio.Media.DURATION};
        }else{
            contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
            where.append(MediaStore.Images.Media.DATA);
            if(privacy != null && !privacy.equals("") && !privacy.equals("NO")) {
                searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
            }
            else {
                searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
            }
            proj = new String[]{MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME, MediaStore.Images.Media.DATE_MODIFIED, MediaStore.Images.Media.SIZE, "orientation"};
            isPhoto = true;
        }

        if(!"/".equals(folderPath)) {
            searchPath.append(folderPath.replaceFirst("/", ""));
        }

        Log.d("wn2GetMediaFilesInfo", "wn2GetMediaFilesInfo searchPath:: "+searchPath);
        Set<String> indexedPaths = new HashSet<String>();
        // The pattern, the folder plus "/%", matches rows at any depth; the parent check in the
        // loop keeps only the folder's direct children.
        Cursor cursor = callerObject.getContentResolver().query(contentUri, proj, where.append(" like ?").toString(), new String[]{searchPath.toString() + "/%"}, null);
        cursor.moveToFirst();
        JSONObject data = new JSONObject();
        JSONArray array = new JSONArray();

        try {
            if(cursor.getCount() > 0) {
                SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
                SimpleDateFormat durationFormat = new SimpleDateFormat("HHmmssSSS");
                do {
                    JSONObject item = new JSONObject();
                    File file = new File(cursor.getString(0));

                    if(file.exists() && searchPath.toString().equals(file.getParent())) {
                        String source = cursor.getString(0);
                        // For a MediaStore item, "source" is the full file path, while "path" and
                        // "alias" are the relative path and scheme that IOUtils derives from it.
                        String path = IOUtils.getRelativePathFromFullpath(source);
                        String alias = IOUtils.getSchemeFromFullpath(source);

                        item.put("source", source);
                        item.put("alias", alias);
                        indexedPaths.add(file.getPath());
                        item.put("path", path);
                        item.put("name", cursor.getString(1));
                        item.put("size", cursor.getLong(3));
                        // values below this are seconds rather than milliseconds
                        long timeCheck = 1000000000000L;

                        if(!isPhoto) {
                            // duration is formatted as a time of day in UTC
                            durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
                            item.put("duration", durationFormat.format(cursor.getLong(4)));
                            long time = cursor.getLong(2);
                            if(time < timeCheck) {
                                time = time * 1000L;
                            }

                            item.put("updated", format.format(time));
                            // "updated" is the modification time and "created" is that time minus
                            // the duration, after the same seconds-or-milliseconds scaling.
                            item.put("created", format.format(time - cursor.getLong(4)));
                        }
                        else {
                            long time = cursor.getLong(2);
                            if(time < timeCheck) {
                                time = time * 1000L;
                            }

                            // Photos report the same moment as both created and updated, plus the
                            // MediaStore orientation value in degrees.
                            item.put("created", format.format(time));
                            item.put("updated", format.format(time));
                            item.put("orientation", cursor.getLong(4));
                        }
                        array.put(item);
                    }

                }while(cursor.moveToNext());
            }
        }
        catch(Exception e) {
            PLog.printTrace(e);
            result = "FAIL";
            message = "failed";
        }
        finally {
            cursor.close();
        }

        Log.d("NAVITE_INTERFACE", "searchPath.toString(): "+searchPath.toString());
        File dir = new File(searchPath.toString());
        // Apart from logging each decision, these filters behave like the directory and file
        // filters in wnGetMediaFilesInfo.
        FileFilter dirFileter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                if(pathname.isDirectory()) {
                    Log.d("NAVITE_INTERFACE", "callFunction:: dirFileter true");
                    return true;
                }else{
                    Log.d("NAVITE_INTERFACE", "callFunction:: dirFileter false");
                    return false;
                }
            }
        };

        FileFilter fileFileter = new FileFilter() {

            @Override
            public boolean accept(File pathname) {
                if(pathname.isDirectory()) {
                    Log.d("NAVITE_INTERFACE", "callFunction:: fileFileter false");
                    return false;
                }else{
                    Log.d("NAVITE_INTERFACE", "callFunction:: fileFileter true");
                    return true;
                }
            }
        };

        if(dir.isDirectory()) {
            File[] list = dir.listFiles(dirFileter);

            Log.d("NAVITE_INTERFACE", "list.length: "+list.length);
            SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
            // As in the older listing, subfolders appear as items here too, and paths already
            // reported from MediaStore are skipped.
            File[] dirFile = dir.listFiles();

            long timeCheck = 1000000000000L;

            try {
                for(int i = 0; i < dirFile.length; i++) {
                    if(indexedPaths.contains(dirFile[i].getPath())) {
                        continue;
                    }
                    JSONObject item = new JSONObject();
                    // Disk-only items describe the folder, not the file, in source, alias and
                    // path; the file is identified only by "name".
                    String source = searchPath.toString();
                    String webPath = IOUtils.getRelativePathFromFullpath(source);
                    String alias = IOUtils.getSchemeFromFullpath(source);
                    item.put("source", source);
                    item.put("alias", alias);
                    item.put("path", webPath);
                    item.put("name", dirFile[i].getName());
                    item.put("size", dirFile[i].length());
                    long time = dirFile[i].lastModified();
                    if(time < timeCheck) {
                        time = time * 1000L;
                    }
                    if(!isPhoto) {
                        MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
                        try{

                            metaRetriever.setDataSource(searchPath + "/" + dirFile[i].getName());
                            String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);

                            SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
                            item.put("duration", sdf.format(new Date(Long.parseLong(duration) - TimeZone.getDefault().getRawOffset())));
                            item.put("created", format.format(time - Long.parseLong(duration)));
                            item.put("updated", format.format(time));

                        }catch (Exception e){
                            e.printStackTrace();
                            // Without readable metadata, only "updated" is set, and "created" and
                            // "duration" are omitted.
                            item.put("updated", format.format(time));
                        }finally {
                            try {
                                metaRetriever.release();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    else {
                        // Photos found only on disk report "updated" but no "created" or
                        // orientation.
                        item.put("updated", format.format(time));
                    }
                    array.put(item);
                }
            } catch(JSONException e) {
                // A JSON error here stops adding disk items but leaves the result unchanged.
                Log.d("NAVITE_INTERFACE", e.getLocalizedMessage());
            }

            try {
                for(int i = 0; i < list.length; i++) {
                    File[] subList = list[i].listFiles(fileFileter);
                    // Entries one level down are added with only a "name" of the form
                    // "subfolder/file".
                    for(int j = 0; j < subList.length; j++) {
                        JSONObject item = new JSONObject();
                        item.put("name", list[i].getName() + "/" + subList[j].getName());
                        array.put(item);
                    }
                }
                data.put("files", array);
            }
            catch (JSONException e) {
                PLog.printTrace(e);
                result = "FAIL";
                message = "failed";
            }
        }

        // An empty array turns any result into FAIL with "Empty.", so an empty folder and a
        // missing one both get this status.
        if(array.length() <= 0) {
            result = "FAIL";
            message = "Empty.";
        }

        try {
            // status and error are added to the same object as files, so the callback receives
            // e.g. {"files":[...],"status":"SUCCESS"}.
            data.put("status", result);
            if(!result.equals("SUCCESS")){
                data.put("error", message);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        final StringBuffer sb = new StringBuffer();
        sb.append("javascript:");
        sb.append(callFunction);
        sb.append("(");
        sb.append(data.toString());
        sb.append(")");

        callerObject.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                Log.d("NAVITE_INTERFACE", "callFunction:: "+sb.toString());
                webView.loadUrl(sb.toString());
            }
        });
    }

    public static boolean isUrlScheme(String url) {
        return url.startsWith("http://")
                || url.startsWith("https://")
                || url.startsWith("file://")
                || url.startsWith("content://");
    }

    /**
     * Parses camera options and starts a photo or movie capture, returning PROCESSING at once or
     * FAIL. All eight keys are required when options is non-empty; with empty options, the
     * defaults are a back-facing photo with overwrite, editing and album saving set to "Y". Paths
     * that resolve to an asset resource, that are external links, or that contain "/res" are
     * refused before any capture starts.
     */
    public String wn2MediaCamera(String options) {
        JSONObject returnValue = new JSONObject();
        try {
            String path = "";
            String filename = "";
            String mediaType = "PHOTO";
            String direction = "BACK";
            String overwrite = "Y";
            String allowEdit = "Y";
            String saveAlbum = "Y";
            String callback = "";
            returnValue.put("status", "PROCESSING");
            if (!TextUtils.isEmpty(options)) {
                JSONObject mediaOption = new JSONObject(options);
                path = mediaOption.getString("path");
                filename = mediaOption.getString("filename");
                mediaType = mediaOption.getString("mediaType");
                direction = mediaOption.getString("direction");
                overwrite = mediaOption.getString("overwrite");
                allowEdit = mediaOption.getString("allowEdit");
                saveAlbum = mediaOption.getString("saveAlbum");
                callback = mediaOption.getString("callback");
            }

            // The asset check uses the resolved real path, while the link and "/res" checks use
            // the path as given, so any path containing "/res", such as "/www/res/x", is refused
            // by the substring test alone.
            if (IOUtils.isAssetResource(IOUtils.getRealPath(callerObject, path))
                    || IOUtils.isExtLink(path)
                    || path.contains("/res")) {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Can't create file or directory in the area!!");
                return returnValue.toString();
            }

            final String fpath = path;
            final String ffilename = filename;
            final String fmediaType = mediaType;
            final String fdirection = direction;
            final String foverwrite = overwrite;
            final String fallowEdit = allowEdit;
            final String fsaveAlbum = saveAlbum;
            final String fcallback = callback;

            // Only the exact word PHOTO takes a photo; any other mediaType, including "VIDEO" or
            // "photo", goes to wn2MediaMovie.
            if (fmediaType.equals("PHOTO")) {
                wn2MediaPhoto(fpath, fcallback, ffilename, fdirection, foverwrite, fallowEdit, fsaveAlbum);
            } else {
                wn2MediaMovie(fpath, fcallback, ffilename, fdirection, foverwrite, fallowEdit, fsaveAlbum);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return returnValue.toString();
    }

    /**
     * Prepares a photo capture on screen code 61448 with TARGET_STORAGE always INTERNAL. It also
     * adds the camera direction and the edit flag to the activity parameters.
     */
    public void wn2MediaPhoto(String path, String callback, String fileName, String direction, String overwrite, String allowEdit, String saveAlbum) {
        if(CommonLibHandler.camera != null) {
            CommonLibHandler.camera.release();
            CommonLibHandler.camera = null;
        }

        // Empty paths and paths beginning with "/media/photo" are reset to "/" and keep the
        // caller's saveAlbum, because this test runs first. Other media links or media paths force
        // saveAlbum to "Y".
        if (TextUtils.isEmpty(path) || path.startsWith("/media/photo")) {
            path = "/";
        } else if(IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path)) {
            saveAlbum = "Y";
        }

        String name;

        // A saveAlbum other than "Y" numbers the file inside path, passing overwrite through. "Y"
        // builds a media path with a .jpg extension instead.
        if(!saveAlbum.equals("Y")) {
            name = CommonLibUtil.getNameWithNumber(path, "PHOTO", fileName, overwrite).replaceAll("//", "/");
            PLog.d("NAVITE_INTERFACE", "image file name:: "+name);
        }
        else{
            name = CommonLibUtil.getMeidaPath(fileName, ".jpg", overwrite);
            PLog.d("NAVITE_INTERFACE", "getMeidaPath name:: "+name);
        }

        callerObject.getParameters().putParam("TakePhoto_Callback", callback);
        callerObject.getParameters().putParam("TakePhoto_URI", name);
        callerObject.getParameters().putParam("TakePhoto_Direction", direction);
        callerObject.getParameters().putParam("TakePhoto_EDIT", allowEdit);
        callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");

        CommonLibHandler.getInstance().getController().actionMoveActivity(61448, CommonLibUtil.getActionType(null), callerObject, null, null);
    }

    /**
     * Movie counterpart of wn2MediaPhoto on screen code 61449, with "/media/video" as the reset
     * prefix; no edit flag is stored.
     */
    public void wn2MediaMovie(String path, String callback, String fileName, String direction, String overwrite, String allowEdit, String saveAlbum) {
        if(CommonLibHandler.camera != null) {
            CommonLibHandler.camera.release();
            CommonLibHandler.camera = null;
        }

        if (TextUtils.isEmpty(path) || path.startsWith("/media/video")) {
            path = "/";
        } else if(IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path)) {
            saveAlbum = "Y";
        }

        String name;

        if(!saveAlbum.equals("Y")) {
            name = CommonLibUtil.getNameWithNumber(path, "MOVIE", fileName, overwrite).replaceAll("//", "/");
        }
        else{
            // With saveAlbum "Y", fileName is used unchanged as the target, without an extension
            // or numbering.
            name = fileName; 
        }

        callerObject.getParameters().putParam("TakeMovie_Callback", callback);
        callerObject.getParameters().putParam("TakeMovie_URI", name);
        callerObject.getParameters().putParam("TakeMovie_Direction", direction);
        callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");

        CommonLibHandler.getInstance().getController().actionMoveActivity(61449, CommonLibUtil.getActionType(null), callerObject, null, null);
    }

    /**
     * Parses {"path","filename","overwrite","callback"}, all required when options is non-empty,
     * and starts a voice recording. Paths resolving to an asset resource, external links, media
     * links and paths containing "/res" are refused with FAIL. Any exception also ends in FAIL,
     * with a fixed message and nothing printed.
     */
    public String wn2MediaRecord(String options) {
        JSONObject returnValue = new JSONObject();
        try {
            String path = "";
            String filename = "";
            String overwrite = "Y";
            String callback = "";

            returnValue.put("status", "PROCESSING");
            if (!TextUtils.isEmpty(options)) {
                JSONObject mediaOption = new JSONObject(options);
                path = mediaOption.getString("path");
                filename = mediaOption.getString("filename");
                overwrite = mediaOption.getString("overwrite");
                callback = mediaOption.getString("callback");
            }
            String fullPath = IOUtils.getRealPath(callerObject, path);
            if (IOUtils.isAssetResource(fullPath)
                    || IOUtils.isExtLink(path)
                    || IOUtils.isMediaLink(path)
                    || path.contains("/res")) {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Can't create file or directory in the area!!");
                return returnValue.toString();
            }
            wn2MediaVoice(path, filename, callback, overwrite);
        } catch (Exception e) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Recoding is failed.");
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return returnValue.toString();
    }

    /**
     * Moves to screen code 61450 with path, FileName (default "sample_1") and overwrite in the
     * move Parameters. The callback and INTERNAL storage go on the activity parameters.
     */
    public void wn2MediaVoice(String path,String fileName,String callback, String overwrite){
        String s = TextUtils.isEmpty(fileName) ? "sample_1" : fileName;
        Parameters parameters = new Parameters();
        parameters.putParam("path", path);
        parameters.putParam("FileName", s);
        parameters.putParam("overwrite", overwrite);
        PLog.d("NAVITE_INTERFACE", "TakeVoice_Callback:: "+callback);
        callerObject.getParameters().putParam("TakeVoice_Callback", callback);
        callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");

        CommonLibHandler.getInstance().getController().actionMoveActivity(61450, CommonLibUtil.getActionType(null), callerObject, null, parameters);
    }

    /**
     * Returns the text after the last '/': "a/b/c.mp4" gives "c.mp4", a name without '/' comes
     * back unchanged, and "a/b/" gives "". A null path throws.
     */
    public String getFileNameFromPath(String path) {
        String fileName = path;
        if (path.contains("/")) {
            fileName = path.substring(path.lastIndexOf("/") + 1);
        }
        return fileName;
    }

    /**
     * Copies a file into the media area, hands the copy to MediaScanner, and calls back with
     * {"status":"SUCCESS","path","alias","source"} describing the copy. "path" and "callback" are
     * required when options is non-empty. The returned string says only PROCESSING or FAIL, and no
     * callback is made on failure.
     */
    public String wn2MediaAlbum(String options) {
        JSONObject processingValue = new JSONObject();
        try {
            String path = "";
            String callback = "";
            processingValue.put("status", "PROCESSING");
            if (!TextUtils.isEmpty(options)) {
                JSONObject mediaOption = new JSONObject(options);
                path = mediaOption.getString("path");
                callback = mediaOption.getString("callback");
            }

            File saveFile = null;

            String fullPath = IOUtils.getRealPath(callerObject, path);
            String fileNameWithExtension = getFileNameFromPath(fullPath);
            Log.d("fileNameWithExtension", "fileNameWithExtension: " + fileNameWithExtension);

            // Filename 
            int idx = fileNameWithExtension.indexOf(".");
            // The name is split at the first '.', so "clip.final.mp4" gives "clip" and
            // ".final.mp4". A name without a dot makes substring(0, -1) throw, and the call ends
            // in FAIL.
            String fileName = fileNameWithExtension.substring(0, idx);
            // Extension
            String extenstion = fileNameWithExtension.substring(idx, fileNameWithExtension.length());

            // The destination is built by CommonLibUtil.getMeidaPath from the split name and
            // extension, the same helper the photo capture uses when saving to the album.
            String copyPath = CommonLibUtil.getMeidaPath(fileName, extenstion, "Y");
            try {
                // A failed copy is only printed and leaves saveFile null. The scan call below then
                // throws NullPointerException, which the outer catch turns into FAIL with no
                // callback.
                FileIoUtil.copyFile(fullPath, copyPath, "YES"); 
                saveFile = new File(copyPath);
            } catch (IOException e) {
                e.printStackTrace();
            }

            MediaScanner scanner = MediaScanner.newInstance(callerObject);
            // The scan is requested before the callback is queued, so the page is called only
            // after mediaScanning has returned.
            scanner.mediaScanning(saveFile.getPath());

            JSONObject returnValue = new JSONObject();
            returnValue.put("status", "SUCCESS");
            returnValue.put("path", IOUtils.getRelativePathFromFullpath(copyPath));
            returnValue.put("alias", IOUtils.getSchemeFromFullpath(copyPath));
            returnValue.put("source", copyPath);

            final StringBuffer sb = new StringBuffer();
            sb.append("javascript:");
            sb.append(callback);
            sb.append("(");
            sb.append(returnValue.toString());
            sb.append(")");

            callerObject.runOnUiThread(new Runnable() {

                @Override
                public void run() {
                    Log.d("NAVITE_INTERFACE", "wn2MediaAlbum callback:: " + sb.toString());
                    webView.loadUrl(sb.toString());
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            try {
                processingValue.put("status", "FAIL");
                processingValue.put("error", "Error message: " + e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return processingValue.toString();
    }
}
