/*
 * Connects a WebView page to native media features: playback, photo, video and voice capture,
 * media pickers, folder and file listings, deletion, and copying a file into the album. Methods
 * that open another screen first write callback names, target paths and a storage flag into the
 * caller's shared Parameters, then ask the CommonLibHandler controller to move to an activity
 * identified by an action code. Capture methods release the shared CommonLibHandler.camera first,
 * and some wait for a permission check. Listing and removal methods choose a media root from
 * CommonLibHandler by media type and a privacy flag, then read the file system and MediaStore.
 * They report back by loading a javascript: URL that calls the page's function on the UI thread.
 * The wn2Media entry points parse a JSON option string and forward to worker methods; those that
 * return a String answer at once with a status JSON, usually PROCESSING, and deliver the real
 * result only through the callback.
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
import java.util.Locale;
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
import m.client.android.library.core.view.IRequestPermissionsListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 미디어(사진, 동영상, 녹음) 인터페이스 클래스
 */
public class CopyOfWNInterfaceMedia extends AbstractInterface {

	/** Media 권한 요청 상태 */
	private static final int REQUEST_MEDIA_STATE = 0;

	/** Media 권한 목록 */
	public static final String[] PERMISSIONS = { "android.permission.CAMERA",
			"android.permission.READ_EXTERNAL_STORAGE",
			"android.permission.WRITE_EXTERNAL_STORAGE" };

	/**
	 * 생성자
	 * 
	 * @param callerObject
	 *            AbstractActivity Class
	 * @param webView
	 *            WebView Class
	 */
	public CopyOfWNInterfaceMedia(AbstractActivity callerObject,
			WebView webView) {
		// The activity and WebView go to AbstractInterface; later code uses them as callerObject
		// and webView to read Parameters, start activities and run JavaScript callbacks.
		super(callerObject, webView);
	}

	/* 망고브라우저 동영상 재생 */
	public void wnShowVideo(String url, String mediaCodec) {
		// Delegates with the arguments unchanged, so the two names behave identically for any
		// mediaCodec value.
		wn2ShowVideo(url, mediaCodec);
	}

	/**
	 * Returns its status JSON before any playback happens. The result is PROCESSING when the call
	 * was forwarded, or FAIL with the exception message when the options could not be read, for
	 * example when the "path" or "playType" key is missing.
	 */
	public String wn2MediaPlay(String options) {

		// processing json 값

		JSONObject processingValue = new JSONObject();

		try {

			String path = "";
			String playType = "";

			// PROCESSING is written first, so the catch block below only needs to overwrite
			// "status" and add "error" on failure.
			processingValue.put("status", "PROCESSING");

			// With empty or null options, path and playType stay empty. The call then goes to
			// wn2ShowVideo("", ""), which matches no codec branch and does nothing, while the
			// method still returns PROCESSING.
			if (!TextUtils.isEmpty(options)) {
				JSONObject mediaOption = new JSONObject(options);
				path = mediaOption.getString("path");

				playType = mediaOption.getString("playType");
			}

			// Routing depends only on a substring check: any path containing "audio" anywhere,
			// such as "/media/audio/a.mp3", goes to audio playback, and every other path is
			// treated as video.
			if (path.contains("audio"))
			{
				wn2PlayAudio(path, playType);
			} else {
				wn2ShowVideo(path, playType);
			}		
			
		} catch (Exception e) {
			e.printStackTrace();
			// JSONObject.put can itself throw JSONException, so the failure fields are written
			// inside their own try.
			try {
				processingValue.put("status", "FAIL");
				processingValue.put("error", "Error Message: " + e.getMessage());
			} catch (JSONException e1) {
				e1.printStackTrace();
			}
		}

		return processingValue.toString();
	}

	/* 망고브라우저 동영상 재생 */
	public void wn2ShowVideo(String url, String mediaCodec) {
		// The codec string chooses the handler. "NATIVE" starts an activity with action code
		// 61451; "WEB" and "YOUTUBE" open the URL through wnInternalWebBrowserCall; any other
		// value, null included, does nothing.
		if ("NATIVE".equals(mediaCodec)) {
			// 망고 플레이어로 재생
			Parameters params = new Parameters();

			if(CommonLibUtil.isLocalSchema(url)) {
				url = "file://" + IOUtils.getRealPath(callerObject, url);
			}

			params.putParam("url", url);

			// The URL travels in a fresh Parameters object passed with the move, not in the
			// caller's shared Parameters.
			CommonLibHandler.getInstance().getController().actionMoveActivity(
					61451, CommonLibUtil.getActionType(null),
					callerObject, null, params);
		} else if ("WEB".equals(mediaCodec) || "YOUTUBE".equals(mediaCodec)) {
			// 브라워저로 재생
			wnInternalWebBrowserCall(url, "UTF-8");
		}
	}
	
	/* 망고브라우저 음원 재생 */
	public void wnPlayAudio(String url, String playType) {
		if ("NATIVE".equals(playType)) {
			// 망고 플레이어로 재생
			Parameters params = new Parameters();

			// A URL for which isLocalSchema is false is left untouched, so an http URL reaches the
			// activity as is.
			if(CommonLibUtil.isLocalSchema(url)) {
				url = "file://" + url;
			}
			
			params.putParam("url", url);

			CommonLibHandler.getInstance().getController().actionMoveActivity(
					61464, CommonLibUtil.getActionType(null),
					callerObject, null, params);
		} else if ("WEB".equals(playType)) {
			// Only "WEB" falls back to the browser call; there is no "YOUTUBE" branch here, so
			// that value and any other unknown playType do nothing.
			wnInternalWebBrowserCall(url, "UTF-8");
		}
	}

	/* 망고브라우저 음원 재생 */
	public void wn2PlayAudio(String url, String playType) {
		if ("NATIVE".equals(playType)) {
			// 망고 플레이어로 재생
			Parameters params = new Parameters();

			if(CommonLibUtil.isLocalSchema(url)) {
				url = "file://" + IOUtils.getRealPath(callerObject, url);
			}

			params.putParam("url", url);

			CommonLibHandler.getInstance().getController().actionMoveActivity(
					61464, CommonLibUtil.getActionType(null),
					callerObject, null, params);
		} else if ("WEB".equals(playType)) {
			wnInternalWebBrowserCall(url, "UTF-8");
		}
	}

	/* 망고브라우저 사진 촬영 */
	public void wnTakePhoto(String saveFolder, String callbackName,
			String fileName) {
		// "NO" is passed as makeMedia, which the capture code maps to TARGET_STORAGE "EXTERNAL".
		wnTakePhoto(saveFolder, callbackName, fileName, "NO");
	}

	/* 망고브라우저 사진 촬영(미디어 스캔) */
	public void wnTakePhoto(String saveFolder, String callbackName,
			String fileName, String makeMedia) {
		wn2TakePhoto(saveFolder, callbackName, fileName, makeMedia);
	}

	/* 망고브라우저 사진 촬영(미디어 스캔) */
	public void wn2TakePhoto(final String saveFolder, final String callbackName,
			final String fileName, final String makeMedia) {

		// No camera work happens until the permission check calls back. The listener runs the
		// capture setup only in permissionGranted; on denial it only logs, so the page's callback
		// is never called.
		IRequestPermissionsListener permissionsListener = new IRequestPermissionsListener() {
			@Override
			public void permissionGranted() {
				// CommonLibHandler.camera is shared state. Releasing it and setting it to null
				// before starting the capture activity stops an open camera instance from being
				// held while the new screen runs.
				if (CommonLibHandler.camera != null) {
					CommonLibHandler.camera.release();
					CommonLibHandler.camera = null;
				}

				String tmpFileName;
				String tmpSaveFolder = saveFolder;

				// An empty or null folder is mapped to "/", so the numbered-name helper always
				// receives a folder value.
				if (TextUtils.isEmpty(tmpSaveFolder)) {
					tmpSaveFolder = "/";
				}

				// "COMMON" takes the album path from CommonLibUtil.getMeidaPath with a ".jpg"
				// extension. Any other folder builds a numbered name under that folder and then
				// collapses "//" to "/". For example, a helper result of "/shots//PHOTO_1.jpg"
				// would become "/shots/PHOTO_1.jpg".
				if (!"COMMON".equals(tmpSaveFolder)) {
					tmpFileName = CommonLibUtil.getNameWithNumber(
							tmpSaveFolder, "PHOTO", fileName).replaceAll("//",
							"/");
				} else {
					tmpFileName = CommonLibUtil.getMeidaPath(fileName, ".jpg",
							"Y");
				}

				// The callback name and target path are stored in the caller's Parameters under
				// fixed keys before the move is requested, so they are already in place when the
				// activity for action 61448 starts.
				callerObject.getParameters().putParam(
						"TakePhoto_Callback", callbackName);
				callerObject.getParameters().putParam(
						"TakePhoto_URI", tmpFileName);

				// The makeMedia flag is inverted into a storage target: null, "" or "NO" give
				// "EXTERNAL", and any other value, such as "YES", gives "INTERNAL".
				if (makeMedia == null || makeMedia.equals("") || makeMedia.equals("NO")) {
					callerObject.getParameters().putParam(
							"TARGET_STORAGE",
							"EXTERNAL");
				} else {
					callerObject.getParameters().putParam(
							"TARGET_STORAGE",
							"INTERNAL");
				}

				CommonLibHandler.getInstance()
						.getController()
						.actionMoveActivity(
								61448,
								CommonLibUtil.getActionType(null),
								callerObject, null, null);
			}

			@Override
			public void permissionDenied() {
				PLog.d("NAVITE_INTERFACE", "permissionDenied");

			}
		};

		// PERMISSIONS lists camera plus read and write external storage, and REQUEST_MEDIA_STATE
		// (0) is the request code passed with them.
		callerObject.checkPermissionsFromInterface(PERMISSIONS,
				REQUEST_MEDIA_STATE, permissionsListener);

	}

	/**
	 * 동영상 촬영 기능
	 * 
	 * @param saveFolder
	 * @param callbackName
	 * @param fileName
	 */

	public void wnTakeMovie(String saveFolder, String callbackName,
			String fileName) {
		// This overload fixes makeMedia to "NO", so the recording target storage becomes
		// "EXTERNAL".
		wnTakeMovie(saveFolder, callbackName, fileName, "NO");
	}

	public void wnTakeMovie(String saveFolder, String callbackName,
			String fileName, String makeMedia) {
		wn2TakeMovie(saveFolder, callbackName, fileName, makeMedia);
	}


	/**
	 * Unlike wn2TakePhoto, this method starts the video capture activity (action 61449) directly,
	 * without a permission check. It shares the same camera release and the same mapping from
	 * makeMedia to storage.
	 */
	public void wn2TakeMovie(String saveFolder, String callbackName,
							 String fileName, String makeMedia) {
		if (CommonLibHandler.camera != null) {
			CommonLibHandler.camera.release();
			CommonLibHandler.camera = null;
		}

		String tmpFileName;

		// saveFolder must not be null, because length() is called on it directly; only the empty
		// string is mapped to "/".
		if (saveFolder.length() == 0) {
			saveFolder = "/";
		}

		if (!"COMMON".equals(saveFolder)) {
			tmpFileName = CommonLibUtil.getNameWithNumber(saveFolder, "MOVIE",
					fileName).replaceAll("//", "/");
		} else {
			// For "COMMON", the file name is stored exactly as given. No getMeidaPath call is
			// made, unlike the photo path, which appends ".jpg".
			tmpFileName = fileName;
		}

		callerObject.getParameters().putParam(
				"TakeMovie_Callback", callbackName);
		callerObject.getParameters().putParam(
				"TakeMovie_URI", tmpFileName);

		// The storage flag is derived the same way as for photos: null, "" or "NO" give
		// "EXTERNAL", and anything else gives "INTERNAL".
		if (makeMedia == null || makeMedia.equals("") || makeMedia.equals("NO")) {
			callerObject.getParameters().putParam(
					"TARGET_STORAGE",
					"EXTERNAL");
		} else {
			callerObject.getParameters().putParam(
					"TARGET_STORAGE",
					"INTERNAL");
		}

		CommonLibHandler.getInstance().getController().actionMoveActivity(
				61449,
				CommonLibUtil.getActionType(null), callerObject, null, null);
	}

	/* 망고브라우저 웹페이지 요청 */
	public void wnInternalWebBrowserCall(String URL, String encType) {
		// URL Display
		String webPageURL;

		// URL Manual Editing
		StringBuffer fsb = new StringBuffer();

		try {
			// Splitting on "?" keeps only the first two tokens, so any text after a second "?" is
			// dropped from the rebuilt URL.
			StringTokenizer first = new StringTokenizer(URL, "?");
			fsb.append(first.nextToken());
			fsb.append("?");

			// When there is no query part, the "?" appended just above is removed again by the
			// else branch, so "example.com/p" stays "example.com/p".
			if (first.hasMoreTokens()) {
				// URL 파라미터 값 인코딩
				StringTokenizer second = new StringTokenizer(first.nextToken(), "&");
				String retToken, fieldString, valueString;
				StringBuffer ssb = new StringBuffer();

				while (second.hasMoreTokens()) {
					retToken = second.nextToken();
					// A parameter without "=", such as "flag", is copied verbatim followed by "&",
					// with nothing encoded.
					if (retToken.indexOf('=') < 0) {
						ssb.append(retToken);
						ssb.append("&");
						continue;
					}
					// The split happens at the first "=" only, so for "a=b=c" the field is "a" and
					// the value "b=c" is encoded as "b%3Dc".
					fieldString = retToken.substring(0, retToken.indexOf('='));
					valueString = retToken.substring(retToken.indexOf('=') + 1);

					ssb.append(fieldString);
					ssb.append("=");
					ssb.append(URLEncoder.encode(valueString, encType));
					ssb.append("&");
				}

				// Every token appends a trailing "&", so exactly one trailing character is removed
				// once the loop has run.
				if (ssb.length() > 0) {
					ssb.deleteCharAt(ssb.length() - 1);
				}

				fsb.append(ssb.toString());
			} else {
				fsb.deleteCharAt(fsb.length() - 1);
			}
		} catch (Exception e) {
			// Any failure while tokenizing, such as an empty URL with no first token or an
			// unsupported encType, is only logged; whatever is already in fsb is then used as the
			// URL.
			PLog.printTrace(e);
		}

		webPageURL = fsb.toString();
		if (!webPageURL.startsWith("http")) {
			webPageURL = "http://" + webPageURL;
		}

		Parameters param = new Parameters();
		param.putParam("url", webPageURL);

		// The move uses action code 61452 with action type 0 and the "SLIDE_LEFT" animation
		// argument, which differs from the other calls here that pass
		// CommonLibUtil.getActionType(null) and null.
		CommonLibHandler.getInstance().getController().actionMoveActivity(
				61452, 0, callerObject,
				"SLIDE_LEFT", param);
	}

	/** Voice를 찍고 파일명을 결과값으로 돌려줌
	 * @param path		파일이 위치할 경로
	 * @param saveFileName		페이지에 출력할 파일명
	 * @param _func		결과를 받을 함수명
	 */
	public void wnTakeVoice(String path, String saveFileName, String _func) {
		// Despite the name, this calls wn2TakeVoice with makeMedia "NO" rather than the
		// four-argument wnTakeVoice below; the two currently do the same work.
		wn2TakeVoice(path, saveFileName, _func, "NO");
	}
	
	/**
	 * Builds a Parameters object with the folder under "Name" and the file name under "FileName"
	 * for the recording activity (action 61450). The callback name and storage target go into the
	 * caller's shared Parameters instead.
	 */
	public void wnTakeVoice(String path, String saveFileName, String _func, String makeMedia) {

		// An empty or null file name is replaced with the fixed default "sample_1", so the
		// recorder always receives a name.
		if(TextUtils.isEmpty(saveFileName)) {
			saveFileName = "sample_1";
		}
		
		Parameters parameters = new Parameters();
		parameters.putParam("Name", path);
		parameters.putParam("FileName", saveFileName);
		
		Log.d("NAVITE_INTERFACE", "TakeVoice_Callback:: " + _func);
		
		callerObject.getParameters().putParam("TakeVoice_Callback", _func);
		
		if(makeMedia == null || makeMedia.equals("") || makeMedia.equals("NO")) {
			callerObject.getParameters().putParam("TARGET_STORAGE", "EXTERNAL");
		} else {
			callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");
		}

		CommonLibHandler.getInstance().getController().actionMoveActivity(61450,
				CommonLibUtil.getActionType(null), callerObject, null, parameters);
	}

	/**
	 * Returns nothing, so a malformed option string or a missing "path", "filename" or "callback"
	 * key is only printed. The page gets no failure notice and no recording starts.
	 */
	public void wn2MediaTakeVoice(String options) {

		try {

			String path = "";
			String filename = "";
			String callback = "";
			// makeMedia defaults to "NO", which means EXTERNAL storage; it changes only when the
			// options contain a "privacy" key.
			String makeMedia = "NO";

			if (!TextUtils.isEmpty(options)) {
				JSONObject mediaOption = new JSONObject(options);

				if (mediaOption.has("privacy"))
					makeMedia = mediaOption.getString("privacy");

				path = mediaOption.getString("path");
				filename = mediaOption.getString("filename");
				callback = mediaOption.getString("callback");

			}
			wn2TakeVoice(path, filename, callback, makeMedia);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Voice를 찍고 파일명을 결과값으로 돌려줌
	 * 
	 * @param path
	 *            파일이 위치할 경로
	 * @param saveFileName
	 *            페이지에 출력할 파일명
	 * @param _func
	 *            결과를 받을 함수명
	 */

	public void wn2TakeVoice(String path, String saveFileName, String _func) {
		wn2TakeVoice(path, saveFileName, _func, "NO");
	}

	/**
	 * This is the worker behind wnTakeVoice and wn2MediaTakeVoice. The per-call values travel in a
	 * fresh Parameters object passed to the move, while "TakeVoice_Callback" and "TARGET_STORAGE"
	 * are stored on the caller's Parameters.
	 */
	public void wn2TakeVoice(String path, String saveFileName, String _func,
			String makeMedia) {
		// 파일명이 없을 때 기본 파일명 사용
		if (TextUtils.isEmpty(saveFileName)) {
			saveFileName = "sample_1";
		}

		Parameters parameters = new Parameters();
		parameters.putParam("Name", path);
		parameters.putParam("FileName", saveFileName);

		Log.d("NAVITE_INTERFACE", "TakeVoice_Callback:: " + _func);

		callerObject.getParameters().putParam(
				"TakeVoice_Callback", _func);

		// null, "" or "NO" select "EXTERNAL", and every other value selects "INTERNAL". This
		// matches the photo and movie capture methods.
		if (makeMedia == null || makeMedia.equals("") || makeMedia.equals("NO")) {
			callerObject.getParameters().putParam(
					"TARGET_STORAGE",
					"EXTERNAL");
		} else {
			callerObject.getParameters().putParam(
					"TARGET_STORAGE",
					"INTERNAL");
		}

		CommonLibHandler
				.getInstance()
				.getController()
				.actionMoveActivity(
						61450,
						CommonLibUtil.getActionType(null),
						callerObject, null, parameters);
	}

	/**
	 * 단말 저장소에 있는 미디어 파일들을 호출하여 선택한다.
	 * 
	 * @param choiceDivision
	 *            단일(SINGLE_CHOICE), 다중(MULTI_CHOICE)
	 * @param mediaDivision
	 *            사진(PHOTO), 영상(MOVIE, VIDEO), 녹음(VOICE)
	 * @param callFunction
	 *            미디어 파일을 선택한 이후 처리하는 함수 이름
	 */

	/* 공용 Media 중 하나 선택 */
	public void wnGetCommonMediaFiles(String choiceDivision,
			String mediaDivision, String callFunction) {
		// 단일 선택 처리
		if ("SINGLE_CHOICE".equals(choiceDivision.trim())) {
			// Both arguments are trimmed, so neither may be null. In single mode, PHOTO (61444),
			// MOVIE or VIDEO (61445) and VOICE (61454) each store their own callback key. Any
			// other combination starts nothing and never calls the callback.
			if ("PHOTO".equals(mediaDivision.trim())) { // 사진
				callerObject.getParameters().putParam(
						"GetPhoto_Callback", callFunction);
				CommonLibHandler
						.getInstance()
						.getController()
						.actionMoveActivity(
								61444,
								CommonLibUtil.getActionType(null),
								callerObject, null, null);
			} else if ("MOVIE".equals(mediaDivision.trim())
					|| "VIDEO".equals(mediaDivision.trim())) { // 동영상
				callerObject.getParameters().putParam(
						"GetMovie_Callback", callFunction);
				CommonLibHandler
						.getInstance()
						.getController()
						.actionMoveActivity(
								61445,
								CommonLibUtil.getActionType(null),
								callerObject, null, null);
			} else if ("VOICE".equals(mediaDivision.trim())) { // 사운드
				callerObject.getParameters().putParam(
						"GetVoice_Callback", callFunction);
				CommonLibHandler.getInstance().getController()
						.actionMoveActivity(61454,
								CommonLibUtil.getActionType(null),
								callerObject, null, null);
			}
			// 다중 선택 처리
		} else if ("MULTI_CHOICE".equals(choiceDivision.trim())) {
			// Multiple selection is supported only for PHOTO (action 61446); MULTI_CHOICE with any
			// other media type does nothing.
			if ("PHOTO".equals(mediaDivision.trim())) { // 사진
				callerObject.getParameters().putParam(
						"PhotoList_Callback", callFunction);
				CommonLibHandler
						.getInstance()
						.getController()
						.actionMoveActivity(
								61446,
								CommonLibUtil.getActionType(null),
								callerObject, null, null);
			}
		}
	}

	/** Media 중 하나 선택 */
	public String wn2MediaPicker(String options) {

		// processing json 값

		JSONObject returnValue = new JSONObject();

		// The returned JSON says only whether the picker was requested: PROCESSING on success, or
		// FAIL with the fixed message "Media picker is failed." The chosen files come back through
		// the callback.
		try {

			String mode = "";
			String mediaType = "";
			String callback = "";

			// "path" is read only to require it. If it or any of "mode", "mediaType" or "callback"
			// is missing, getString throws and the status becomes FAIL.
			returnValue.put("status", "PROCESSING");

			if (!TextUtils.isEmpty(options)) {
				JSONObject mediaOption = new JSONObject(options);
				// path 항목은 필수값으로 확인만 한다
				mediaOption.getString("path");
				mode = mediaOption.getString("mode");
				mediaType = mediaOption.getString("mediaType");
				callback = mediaOption.getString("callback");
			}

			// With empty options, mode and mediaType stay empty, no branch matches, and the result
			// is still PROCESSING even though nothing opens.
			wn2GetCommonMediaFiles(mode, mediaType, callback);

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
	 * This extends wnGetCommonMediaFiles by also accepting the short modes "SINGLE" and "MULTI",
	 * plus an "ALL" media type. Single ALL opens action 61466, and multi ALL is treated like multi
	 * PHOTO.
	 */
	public void wn2GetCommonMediaFiles(String choiceDivision, String mediaDivision,
			String callFunction) {

		PLog.d("NAVITE_INTERFACE", "choiceDivision: " + choiceDivision + ", mediaDivision: " + mediaDivision);

		// 단일 선택 처리
		if ("SINGLE_CHOICE".equals(choiceDivision.trim())
				|| "SINGLE".equals(choiceDivision.trim())) {
			if ("PHOTO".equals(mediaDivision.trim())) { // 사진
				callerObject.getParameters().putParam(
						"GetPhoto_Callback", callFunction);
				CommonLibHandler
						.getInstance()
						.getController()
						.actionMoveActivity(
								61444,
								CommonLibUtil.getActionType(null),
								callerObject, null, null);
			} else if ("MOVIE".equals(mediaDivision.trim())
					|| "VIDEO".equals(mediaDivision.trim())) { // 동영상
				callerObject.getParameters().putParam(
						"GetMovie_Callback", callFunction);
				CommonLibHandler
						.getInstance()
						.getController()
						.actionMoveActivity(
								61445,
								CommonLibUtil.getActionType(null),
								callerObject, null, null);
			} else if ("VOICE".equals(mediaDivision.trim())) { // 사운드
				callerObject.getParameters().putParam(
						"GetVoice_Callback", callFunction);
				CommonLibHandler.getInstance().getController()
						.actionMoveActivity(61454,
								CommonLibUtil.getActionType(null),
								callerObject, null, null);
			} else if ("ALL".equals(mediaDivision.trim())) { // 전체
				// "ALL" in single mode stores its callback under "GetMedia_Callback", which is a
				// key separate from the per-type keys above.
				callerObject.getParameters().putParam(
						"GetMedia_Callback", callFunction);
				CommonLibHandler.getInstance().getController()
				.actionMoveActivity(61466,
						CommonLibUtil.getActionType(null),
						callerObject, null, null);
			}

			// 다중 선택 처리
		} else if ("MULTI_CHOICE".equals(choiceDivision
				.trim())
				|| "MULTI".equals(choiceDivision.trim())) {
			// In multiple-selection mode, "ALL" gets no separate picker; it reuses the photo list
			// picker and the "PhotoList_Callback" key.
			if ("PHOTO".equals(mediaDivision.trim())
					|| "ALL".equals(mediaDivision.trim())) { // 사진
				callerObject.getParameters().putParam(
						"PhotoList_Callback", callFunction);
				CommonLibHandler
						.getInstance()
						.getController()
						.actionMoveActivity(
								61446,
								CommonLibUtil.getActionType(null),
								callerObject, null, null);
			}
		}
	}

	/**
	 * 미디어별 폴더 정보 목록
	 * 
	 * @param folderPath
	 *            폴더 경로
	 * @param mediaDivision
	 *            미디어 종류(사진 PHOTO, 영상 MOVIE, 녹음파일 VOICE)
	 * @param callFunction
	 *            폴더 정보 목록 결과 함수
	 */

	/* 단말 저장소 폴더 정보 요청 */
	public void wnGetMediaFolderInfo(String folderPath, String mediaDivision,
			String callFunction) {

		// "NO" selects the non-internal roots such as g_strPhotoForNative for the folder listing.
		wnGetMediaFolderInfo(folderPath, mediaDivision, callFunction, "NO");

	}

	/**
	 * Lists the immediate subfolders of a media folder and counts the plain files inside each one.
	 * The result is sent as {"mediaFolderInfo":[{"name":"trip","subFileCnt":3}]} to callFunction
	 * on the UI thread.
	 */
	public void wnGetMediaFolderInfo(String folderPath, String mediaDivision,
			String callFunction, String mediaCity) {
		File mMediaFolder = null;
		// The folder is the chosen root plus folderPath without its first character, so folderPath
		// is expected to start with "/". For example, with a root ending in "/album/", the path
		// "/trip" gives ".../album/trip".
		if ("PHOTO".equals(mediaDivision.trim())) {

			if (mediaCity == null || mediaCity.equals("") || mediaCity.equals("NO")) {
				mMediaFolder = new File(CommonLibHandler.getInstance().g_strPhotoForNative
						+ folderPath.substring(1));
			}else{
				mMediaFolder = new File(CommonLibHandler.getInstance().g_strPhotoForNativeInternal
						+ folderPath.substring(1));
			}
		} else if ("MOVIE".equals(mediaDivision.trim())
				|| "VIDEO".equals(mediaDivision.trim())) {

			if (mediaCity == null || mediaCity.equals("") || mediaCity.equals("NO")) {
				mMediaFolder = new File(CommonLibHandler.getInstance().g_strVideoForNative
						+ folderPath.substring(1));
			}else{
				mMediaFolder = new File(CommonLibHandler.getInstance().g_strVideoForNativeInternal
						+ folderPath.substring(1));
			}
		} else if ("VOICE".equals(mediaDivision.trim())) {

			if (mediaCity == null || mediaCity.equals("")
					|| mediaCity.equals("NO")) {
				mMediaFolder = new File(
						CommonLibHandler.getInstance().g_strRecForNative
								+ folderPath.substring(1));
			} else {
				mMediaFolder = new File(
						CommonLibHandler.getInstance().g_strRecForNativeInternal
								+ folderPath.substring(1));
			}
		}
		// The first filter keeps only directories for the top-level listing; the second keeps only
		// non-directories so that each subfolder's count excludes nested folders.
		FileFilter dirFileter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) { // 디렉토리
					return true;
				}

				return false;
			}
		};

		FileFilter fileFileter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) { // 디렉토리
					return false;
				}

				return true;
			}
		};

		// If the resolved folder does not exist or is not a directory, the method returns without
		// loading any JavaScript, so the page's function is never called.
		if (!mMediaFolder.isDirectory()) {
			return;
		}

		File[] list = mMediaFolder.listFiles(dirFileter);
		JSONObject data = new JSONObject();
		JSONArray arr = new JSONArray();
		JSONObject item;
		try {
			for (int i = 0; i < list.length; i++) {
				item = new JSONObject();
				// listFiles returns null for an unreadable subfolder, which is counted here as 0
				// files rather than failing.
				File[] subList = list[i].listFiles(fileFileter);
				item.put("name", list[i].getName());
				item.put("subFileCnt",
						subList != null ? subList.length : 0);
				arr.put(item);
			}
			data.put("mediaFolderInfo", arr);
		} catch (JSONException e) {
			PLog.printTrace(e);
		}

		final StringBuffer sb = new StringBuffer();

		// The callback is built as a javascript: URL that calls callFunction with the JSON object
		// literal as its only argument, for example "javascript:cb( {...})".
		sb.append("javascript:");
		sb.append(callFunction);
		sb.append("( ");
		sb.append(data.toString());
		sb.append(")");

		// WebView.loadUrl must run on the UI thread, so the finished string is posted through
		// runOnUiThread; sb is final so the Runnable can capture it.
		callerObject.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d("NAVITE_INTERFACE", "callFunction:: " + sb.toString());
				webView.loadUrl(sb.toString());
			}
		});

	}

	public void wn2MediaGetFoldersInfo(String options) {
		try {

			String media = "";
			String path = "";
			String callback = "";
			// privacy defaults to "YES", so unless the options say "NO", this entry point reads
			// the internal roots. The older wnGetMediaFolderInfo overload defaults to "NO".
			String privacy = "YES";

			if (!TextUtils.isEmpty(options)) {
				JSONObject mediaOption = new JSONObject(options);
				media = mediaOption.getString("media");
				path = mediaOption.getString("path");
				callback = mediaOption.getString("callback");
				if (mediaOption.has("privacy"))
					privacy = mediaOption.getString("privacy");
			}

			wn2GetMediaFolderInfo(path, media, callback, privacy);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * Produces the same folder listing and callback as wnGetMediaFolderInfo. The only differences
	 * are that an unrecognised media type falls back to the photo roots, and that the callback
	 * string has no space after "(".
	 */
	public void wn2GetMediaFolderInfo(String folderPath, String mediaDivision,
			String callFunction, String mediaCity) {
		
		File mMediaFolder = null;

		if ("PHOTO".equals(mediaDivision.trim())) {
			if (mediaCity == null || mediaCity.equals("") || mediaCity.equals("NO")) {
				mMediaFolder = new File(CommonLibHandler
						.getInstance().g_strPhotoForNative
						+ folderPath.substring(1));
			} else {
				mMediaFolder = new File(CommonLibHandler
						.getInstance().g_strPhotoForNativeInternal
						+ folderPath.substring(1));
			}
		} else if ("MOVIE".equals(mediaDivision.trim())
				|| "VIDEO".equals(mediaDivision.trim())) {

			if (mediaCity == null || mediaCity.equals("") || mediaCity.equals("NO")) {
				mMediaFolder = new File(CommonLibHandler
						.getInstance().g_strVideoForNative
						+ folderPath.substring(1));
			} else {
				mMediaFolder = new File(CommonLibHandler
						.getInstance().g_strVideoForNativeInternal
						+ folderPath.substring(1));
			}
		} else if ("VOICE".equals(mediaDivision.trim())) {

			if (mediaCity == null || mediaCity.equals("")
					|| mediaCity.equals("NO")) {
				mMediaFolder = new File(CommonLibHandler
						.getInstance().g_strRecForNative
						+ folderPath.substring(1));
			} else {
				mMediaFolder = new File(CommonLibHandler
						.getInstance().g_strRecForNativeInternal
						+ folderPath.substring(1));
			}
		} else {

			// Any media type other than PHOTO, MOVIE, VIDEO or VOICE is treated as PHOTO here, so
			// the folder variable always ends up set.
			if (mediaCity == null || mediaCity.equals("") || mediaCity.equals("NO")) {
				mMediaFolder = new File(CommonLibHandler
						.getInstance().g_strPhotoForNative
						+ folderPath.substring(1));
			} else {
				mMediaFolder = new File(CommonLibHandler
						.getInstance().g_strPhotoForNativeInternal
						+ folderPath.substring(1));
			}
		}

		FileFilter dirFileter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) { // 디렉토리
					return true;
				}

				return false;
			}
		};

		FileFilter fileFileter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) { // 디렉토리
					return false;
				}

				return true;
			}
		};

		if (!mMediaFolder.isDirectory()) {
			return;
		}

		File[] list = mMediaFolder.listFiles(dirFileter);
		JSONObject data = new JSONObject();
		JSONArray arr = new JSONArray();
		JSONObject item;

		try {
			for (int i = 0; i < list.length; i++) {
				item = new JSONObject();

				File[] subList = list[i].listFiles(fileFileter);

				item.put("name", list[i].getName());

				item.put("subFileCnt",
						subList != null ? subList.length : 0);

				arr.put(item);
			}

			data.put("mediaFolderInfo", arr);

		} catch (JSONException e) {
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
				Log.d("NAVITE_INTERFACE", "callFunction:: " + sb.toString());
				webView.loadUrl(sb.toString());
			}
		});

	}

	/**
	 * This entry point reads "mediaType" and "removeFiles" as required keys; a missing key is only
	 * printed and nothing is removed. The "callback" key is optional, and "privacy" defaults to
	 * "YES", which selects the internal roots.
	 */
	public void wn2MediaRemove(String options) {

		try {

			String mediaType = "";
			String removeFiles = "";
			String callback = "";

			String privacy = "YES";

			if (!TextUtils.isEmpty(options)) {
				JSONObject mediaOption = new JSONObject(options);
				mediaType = mediaOption.getString("mediaType");
				removeFiles = mediaOption.getString("removeFiles");

				if (mediaOption.has("callback"))
					callback = mediaOption.getString("callback");

				if (mediaOption.has("privacy"))
					privacy = mediaOption.getString("privacy");

			}

			// removeFiles is passed on as a JSON string that must parse to an object with a
			// "files" array, for example {"files":["a.jpg","trip"]}.
			wn2RemoveMediaFiles(removeFiles, mediaType, callback, privacy);
		} catch (Exception e) {
			e.printStackTrace();
		}

	}

	/**
	 * 단말에 있는 미디어들을 삭제
	 * 
	 * @param removepath
	 *            삭제할 미디어 리스트
	 * @param mediaDivision
	 *            미디어 종류(사진 PHOTO, 영상 MOVIE, 녹음파일 VOICE)
	 * @param callFunction
	 *            삭제 결과 함수
	 */
	public void wnRemoveMediaFilesInfo(String removepath,
			String mediaDivision, String callFunction) {

		wnRemoveMediaFilesInfo(removepath, mediaDivision, callFunction, "NO");

	}

	/**
	 * Deletes each listed file or folder from disk and removes the matching MediaStore rows. It
	 * then calls callFunction('SUCCESS') or callFunction('FAIL') when a function name is given.
	 */
	public void wnRemoveMediaFilesInfo(String removepath,
			String mediaDivision, String callFunction, String mediaCity) {

		// resultCode becomes FAIL only when the JSON cannot be read; the return values of the file
		// and MediaStore delete calls do not affect it.
		String resultCode = "SUCCESS";

		try {
			JSONObject removeFiles = new JSONObject(removepath);

			String path = null;
			Uri contentUri = null;
			StringBuffer where = new StringBuffer();

			if ("PHOTO".equals(mediaDivision.trim())) { // 사진

				if (mediaCity == null || mediaCity.equals("")
						|| mediaCity.equals("NO")) {
					path = CommonLibHandler.getInstance().g_strPhotoForNative;
				} else {
					path = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
				}
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				where.append("_data");
			} else if ("MOVIE".equals(mediaDivision.trim())
					|| "VIDEO".equals(mediaDivision.trim())) { // 동영상

				if (mediaCity == null || mediaCity.equals("")
						|| mediaCity.equals("NO")) {
					path = CommonLibHandler.getInstance().g_strVideoForNative;
				} else {
					path = CommonLibHandler.getInstance().g_strVideoForNativeInternal;
				}

				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				where.append("_data");

			} else if ("VOICE".equals(mediaDivision.trim())) { // Rec 파일

				if (mediaCity == null || mediaCity.equals("")
						|| mediaCity.equals("NO")) {
					path = CommonLibHandler.getInstance().g_strRecForNative;
				} else {
					path = CommonLibHandler
							.getInstance().g_strRecForNativeInternal;
				}
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				where.append("_data");

			}

			// The last character of the root is dropped, so a root like "R/" becomes "R". A
			// relative entry such as "/a.jpg" then resolves to "R/a.jpg", and "R" also serves as
			// the base directory for the containment check.
			path = path.substring(0, path.length() - 1);

			where.append(" like ? ");

			JSONArray arr = removeFiles.getJSONArray("files");

			for (int i = 0; i < arr.length(); i++) {
				String fileName = arr.getString(i);

				File file;
				File baseDir;

				String externalDir = CommonLibHandler.getInstance().getExternalFilesDir();
				String internalDir = CommonLibHandler.getInstance().getInternalFilesDir();

				// An entry that already starts with the app's external or internal files directory
				// is taken as a full path and checked against that directory. Any other entry is
				// joined to the media root and checked against the root.
				if (fileName.startsWith(externalDir) || 
						fileName.startsWith(internalDir)) { // Full Path

					file = new File(fileName);
					baseDir = new File(fileName.startsWith(externalDir) ? externalDir : internalDir);
				} else { // 폴더 또는 파일 이름
					file = new File(path + fileName);
					baseDir = new File(path);
				}

				// isWithinDir compares canonical paths, so an entry such as "../other/x.jpg" that
				// resolves outside its base directory is skipped silently without changing
				// resultCode.
				if (!isWithinDir(baseDir, file)) {
					continue;
				}

				if (file.exists()) {
					if (file.isDirectory()) { // 폴더인 경우

						// A folder is emptied recursively and then removed. Its MediaStore rows
						// are then deleted with a LIKE pattern of the folder path plus "%", which
						// matches every row under that prefix.
						delDir(file);

						// 폴더의 경우는 폴더의 하위 디렉토리에 있는 파일들을 모두 삭제
						callerObject
								.getContentResolver()
								.delete(contentUri,
										where.toString(),
										new String[] { file.getAbsolutePath()
												+ "%" });

					} else {

						// A single file is deleted from disk and its MediaStore row is matched by
						// its absolute path, used as the LIKE argument with no wildcard.
						file.delete();
						callerObject.getContentResolver().delete(
								contentUri,
								where.toString(),
								new String[] { file.getAbsolutePath() });

					}
				}

			}

		} catch (JSONException e) {
			PLog.printTrace(e);
			resultCode = "FAIL";
		}

		// The callback fires only when callFunction is non-empty, and it receives the result code
		// as a single-quoted string argument.
		if (!TextUtils.isEmpty(callFunction)) {
			final StringBuffer sb = new StringBuffer();
			sb.append("javascript:");
			sb.append(callFunction);
			sb.append("( '");
			sb.append(resultCode);
			sb.append("')");

			callerObject.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.d("NAVITE_INTERFACE", "callFunction:: " + sb.toString());
					webView.loadUrl(sb.toString());
				}
			});
		}

	}

	/**
	 * Follows the same deletion steps as wnRemoveMediaFilesInfo. The differences are that an
	 * unknown media type falls back to photo, and that the callback receives a JSON status object.
	 */
	public void wn2RemoveMediaFiles(String removepath, String mediaDivision,
			String callFunction, String mediaCity) {

		String resultCode = "SUCCESS";

		try {
			JSONObject removeFiles = new JSONObject(removepath);

			String path;
			Uri contentUri;
			StringBuffer where = new StringBuffer();

			if ("PHOTO".equals(mediaDivision.trim())) { // 사진

				if (mediaCity == null || mediaCity.equals("") || mediaCity.equals("NO")) {
					path = CommonLibHandler.getInstance().g_strPhotoForNative;
				} else {
					path = CommonLibHandler.getInstance().g_strPhotoForNativeInternal;
				}
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				where.append("_data");

			} else if ("MOVIE".equals(mediaDivision.trim())
					|| "VIDEO".equals(mediaDivision.trim())) { // 동영상

				if (mediaCity == null || mediaCity.equals("")
						|| mediaCity.equals("NO")) {
					path = CommonLibHandler.getInstance().g_strVideoForNative;
				} else {
					path = CommonLibHandler.getInstance().g_strVideoForNativeInternal;
				}

				contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
				where.append("_data");

			} else if ("VOICE".equals(mediaDivision.trim())) { // Rec 파일

				if (mediaCity == null || mediaCity.equals("")
						|| mediaCity.equals("NO")) {
					path = CommonLibHandler.getInstance().g_strRecForNative;
				} else {
					path = CommonLibHandler
							.getInstance().g_strRecForNativeInternal;
				}
				contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
				where.append("_data");

			} else {

				// Any unrecognised media type is handled as photos: the photo root with the Images
				// content URI.
				if (mediaCity == null || mediaCity.equals("")
						|| mediaCity.equals("NO")) {
					path = CommonLibHandler.getInstance().g_strPhotoForNative;
				} else {
					path = CommonLibHandler
							.getInstance().g_strPhotoForNativeInternal;
				}
				contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
				where.append("_data");
			}

			// As in the older variant, the root loses its final character before being used as
			// both the join prefix and the containment base.
			path = path.substring(0, path.length() - 1);
			where.append(" like ? ");

			JSONArray arr = removeFiles.getJSONArray("files");

			for (int i = 0; i < arr.length(); i++) {
				String fileName = arr.getString(i);

				File file;
				File baseDir;

				String externalDir = CommonLibHandler.getInstance().getExternalFilesDir();
				String internalDir = CommonLibHandler.getInstance().getInternalFilesDir();

				if (fileName.startsWith(externalDir) || 
						fileName.startsWith(internalDir)) { // Full Path

					file = new File(fileName);
					baseDir = new File(fileName.startsWith(externalDir) ? externalDir : internalDir);
				} else { // 폴더 또는 파일 이름
					file = new File(path + fileName);
					baseDir = new File(path);
				}

				// Entries outside their base directory after canonical resolution are skipped
				// without changing the result.
				if (!isWithinDir(baseDir, file)) {
					continue;
				}

				if (file.exists()) {
					if (file.isDirectory()) { // 폴더인 경우

						delDir(file);

						// 폴더의 경우는 폴더의 하위 디렉토리에 있는 파일들을 모두 삭제
						callerObject
								.getContentResolver()
								.delete(contentUri,
										where.toString(),
										new String[] { file.getAbsolutePath()
												+ "%" });

					} else {
						file.delete();
						callerObject.getContentResolver().delete(
								contentUri,
								where.toString(),
								new String[] { file.getAbsolutePath() });
					}
				}

			}

		} catch (JSONException e) {
			PLog.printTrace(e);
			resultCode = "FAIL";
		}

		// The status JSON is sent as a quoted string, for example cb('{"status":"SUCCESS"}'). The
		// page therefore receives text that it must parse, not an object.
		if (!TextUtils.isEmpty(callFunction)) {
			JSONObject returnValue = new JSONObject();
			try {
				returnValue.put("status", resultCode);

				if (resultCode.equals("FAIL")) {
					returnValue.put("error", "Remove failed.");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			final StringBuffer sb = new StringBuffer();
			sb.append("javascript:");
			sb.append(callFunction);
			sb.append("('");
			sb.append(returnValue.toString());
			sb.append("')");

			callerObject.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					Log.d("NAVITE_INTERFACE", "callFunction:: " + sb.toString());
					webView.loadUrl(sb.toString());
				}
			});
		}

	}

	/**
	 * 디렉토리 자체를 삭제
	 * <p>
	 * 하위 디렉토리는 재귀 호출로 먼저 비운 뒤 삭제
	 * 
	 * @param dir
	 */
	private void delDir(File dir) {

		// This works depth first: nested directories are emptied by recursion before their own
		// delete, because File.delete does not remove a directory that still has entries.
		File[] list = dir.listFiles(); // 파일 목록 불러옴

		// 디렉토리 탐색
		for (File file : list) {
			if (file.isDirectory()) { // 디렉토리인 경우

				delDir(file);
			}

			// The return value of delete is not checked, so a file that cannot be removed is left
			// in place and the loop continues.
			file.delete();
		}

		dir.delete();

	}

	/**
	 * Returns true only when file, after both paths are made canonical, is baseDir itself or lies
	 * beneath it. For example, with base "/a/b", "/a/b/c.jpg" passes, "/a/bc.jpg" fails because
	 * the check needs "/a/b/" as a prefix, and "/a/b/../c" fails. If resolving either path throws
	 * an IOException, it returns false.
	 */
	private static boolean isWithinDir(File baseDir, File file) {
		try {
			String basePath = baseDir.getCanonicalPath();
			String filePath = file.getCanonicalPath();
			return filePath.equals(basePath)
					|| filePath.startsWith(basePath + File.separator);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * 미디어에 있는 파일 정보 목록
	 * 
	 * @param path
	 *            파일 경로
	 * @param mediaDivision
	 *            (사진 PHOTO, 동영상 VIDEO,MOVIE 녹음 VOICE)
	 * @param callFunction
	 *            파일 정보 목록 결과 함수
	 */
	public void wnGetMediaFilesInfo(String path, String mediaDivision,
			String callFunction) {

		// "NO" selects the non-internal roots for the listing.
		wnGetMediaFilesInfo(path, mediaDivision, callFunction, "NO");

	}

	/**
	 * Gathers file entries from three sources into one array: MediaStore rows directly in the
	 * folder, every entry the file system lists in the folder, and the plain files one level down
	 * in each subfolder. It then calls callFunction('CODE', {"mediaFileInfo":[...]}) on the UI
	 * thread.
	 */
	public void wnGetMediaFilesInfo(String folderPath, String mediaDivision,
			String callFunction, String mediaCity) {
		Uri contentUri = null;
		StringBuffer where = new StringBuffer();
		StringBuffer searchPath = new StringBuffer();
		String resultCode = "SUCCESS";

		String[] proj = null;

		boolean isPhoto = false;

		// Column order matters, because the cursor is read by index: 0 path, 1 display name, 2
		// date_modified, 3 size, and for video and voice 4 duration.
		if ("PHOTO".equals(mediaDivision.trim())) { // 사진

			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			where.append("_data");

			if (mediaCity == null || mediaCity.equals("")
					|| mediaCity.equals("NO")) {
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
			} else {
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
			}

			proj = new String[] { "_data",
					"_display_name", "date_modified",
					"_size" };

			isPhoto = true;
		} else if ("MOVIE".equals(mediaDivision.trim())
				|| "VIDEO".equals(mediaDivision.trim())) { // 동영상
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			where.append("_data");

			if (mediaCity == null || mediaCity.equals("")
					|| mediaCity.equals("NO")) {
				searchPath
				.append(CommonLibHandler.getInstance().g_strVideoForNative);
			} else {
				searchPath
				.append(CommonLibHandler.getInstance().g_strVideoForNativeInternal);
			}

			proj = new String[] { "_data", "_display_name",
					"date_modified", "_size",
					"duration" };

		} else if ("VOICE".equals(mediaDivision.trim())) { // Rec 파일

			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			where.append("_data");

			if (mediaCity == null || mediaCity.equals("")
					|| mediaCity.equals("NO")) {
				searchPath.append(CommonLibHandler.getInstance().g_strRecForNative);
			} else {
				searchPath.append(CommonLibHandler.getInstance().g_strRecForNativeInternal);
			}

			proj = new String[] { "_data", "_display_name",
					"date_modified", "_size",
					"duration" };

		}

		// "/" adds nothing to the root, while another folder has its first "/" removed and is
		// appended. For example, "/trip" adds "trip".
		if (!"/".equals(folderPath)) {
			searchPath.append(folderPath.replaceFirst("/", ""));
		}

		// The LIKE pattern searchPath + "/%" matches every row at any depth below the folder; the
		// loop below narrows the results to direct children.
		Cursor cursor = callerObject
				.getContentResolver()
				.query(contentUri,
						proj,
						where.append(" like ?").toString(),
						new String[] { searchPath.toString() + "/%" }, null);
		// The cursor is moved to its first row before the count check so that the do-while below
		// can read row 0 immediately.
		cursor.moveToFirst();
		JSONObject item;
		JSONObject data = new JSONObject();
		JSONArray array = new JSONArray();

		try {
			if (cursor.getCount() > 0) {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyyMMddHHmmss");

				// 음원 일때만 시간을 표시한다.
				SimpleDateFormat durationFormat = new SimpleDateFormat(
						"HHmmssSSS"); // 총 재생 시간
				do {

					item = new JSONObject();

					// 바로 아래 디렉토리의 파일만 포함
					File file = new File(cursor.getString(0));
					boolean isDirectDirectory = false;

					if (file.exists()) {
						isDirectDirectory = true;
					}

					// Only rows whose file still exists and whose parent equals searchPath exactly
					// are kept. For example, "/R/album/x/y.jpg" has the parent "/R/album/x" and is
					// skipped when searchPath is "/R/album".
					if (isDirectDirectory
							&& searchPath.toString()
									.equals(file.getParent())) {

						// Path: /storage/sdcard0/album/abc/zxc/vvv.jpg
						// Parent: /storage/sdcard0/album/abc/zxc

						item.put("path", cursor.getString(0));
						item.put("name", cursor.getString(1));
						item.put("size", cursor.getLong(3));

						long timeCheck = 1000000000000L;
						// date_modified may be stored in seconds. Values below 1000000000000 are
						// scaled by 1000, so 1500000000 becomes 1500000000000 ms before
						// formatting, while values that are already in milliseconds pass
						// unchanged.
						long checkLong = cursor.getLong(2);

						// 기준값보다 작으면 초 단위 값이므로 밀리초로 변환
						if(cursor.getLong(2) < timeCheck)
							checkLong = checkLong * 1000;

						if (!isPhoto) {
							/** 음원일때는 종료시간도 같이 표시 */
							durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							// The duration in ms is formatted in UTC as HHmmssSSS, so 83500
							// becomes "000123500". UTC keeps a time zone offset out of the clock
							// fields.
							item.put("duration",
									durationFormat.format(cursor.getLong(4))); // UTC 기준 재생 시간

							item.put("endDate",
									format.format(checkLong));

							// 시작시간은 종료시간 빼기 재생시간
							item.put("startDate",
									format.format(checkLong
											- cursor.getLong(4)));
						} else {
							item.put("saveDate",
									format.format(checkLong));

						}

						array.put(item);
					}

				} while (cursor.moveToNext());

			}

			/** 디렉토리 정보도 포함해서 보여준다. */
		} catch (Exception e) {
			PLog.printTrace(e);
			resultCode = "FAIL";
		} finally {
			cursor.close();
		}

		// After the cursor pass, the folder is also read directly from disk, so a file known to
		// MediaStore can appear once from each source in the same array.
		File mMediaFolder = new File(searchPath.toString());

		FileFilter dirFileter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) { // 디렉토리
					return true;
				}

				return false;
			}
		};

		FileFilter fileFileter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) { // 디렉토리
					return false;
				}

				return true;
			}
		};

		if (mMediaFolder.isDirectory()) {

			File[] list = mMediaFolder.listFiles(dirFileter);

			/** 디렉토리의 경우에는 시작시간과 종료시간 모두다 표시 */
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

			// This unfiltered listing includes subdirectories too. Each entry gets the folder
			// path, its own name, its size and a timestamp.
			File[] dirFile = mMediaFolder.listFiles();

			long timeCheck = 1000000000000L;

			try {
				for (int j = 0; j < dirFile.length; j++) {
					item = new JSONObject();
					item.put("path", searchPath.toString());
					item.put("name", dirFile[j].getName());
					item.put("size", dirFile[j].length());

					long checkLong = dirFile[j].lastModified();

					// 기준값보다 작으면 초 단위 값이므로 밀리초로 변환
					if(dirFile[j].lastModified() < timeCheck)
						checkLong = checkLong * 1000;

					// For video and voice, the duration is read from the file itself with
					// MediaMetadataRetriever. If that fails for any reason, such as a directory, a
					// non-media file or a missing duration, only "saveDate" is written.
					if (!isPhoto) {
						
						try { 
							Log.d("NAVITE_INTERFACE","searchPathm dirFile[j].getName():: " + searchPath + "/" + dirFile[j].getName());
							
							// 음원 duration 출력을 위해 android.media.MediaMetadataRetriever 사용
							MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
							try {
							metaRetriever.setDataSource(searchPath + "/" + dirFile[j].getName());
							String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
						        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
						        // Subtracting the zone's raw offset cancels the formatter's local
						        // shift, so the clock fields show the duration itself; for
						        // example, 83500 ms prints as "00:01:23.500". startDate is then
						        // the modification time minus that duration.
						        item.put( "duration", sdf.format(new Date(Long.parseLong(duration) - TimeZone.getDefault().getRawOffset())));						        
							
							item.put("startDate", format.format(checkLong - Long.parseLong(duration)) );
							
							item.put("endDate",
									format.format(checkLong));
						   
							
							} finally {
								metaRetriever.release();
							}
						} catch(Exception e) {
							e.printStackTrace();
							// Exception 발생한 경우 예외처리
							item.put("saveDate",
									format.format(checkLong));
						}
																
						
					} else {
						item.put("saveDate",
								format.format(checkLong));

					}

					array.put(item);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}

			try {
				// Each subfolder contributes entries that carry only a "name" of the form
				// "sub/file.jpg", with no path, size or date fields.
				for (int i = 0; i < list.length; i++) {
					File[] subList = list[i].listFiles(fileFileter);

					for (int j = 0; j < subList.length; j++) {
						item = new JSONObject();

						item.put("name",
								list[i].getName() + "/" + subList[j].getName());

						array.put(item);
					}
				}

				// "mediaFileInfo" is written only inside this directory branch; when the folder is
				// not a directory, the data object sent to the page stays {}.
				data.put("mediaFileInfo", array);
			} catch (JSONException e) {
				PLog.printTrace(e);
				resultCode = "FAIL";
			}

		}

		// An empty array overrides the result code with "EMPTY", even if an earlier step had set
		// "FAIL".
		if (array.length() <= 0) {
			resultCode = "EMPTY";
		}

		final StringBuffer sb = new StringBuffer();

		sb.append("javascript:");
		sb.append(callFunction);
		// The callback receives two arguments: the quoted result code and the JSON object, for
		// example cb( 'SUCCESS',{...}).
		sb.append("( '").append(resultCode).append("',");
		sb.append(data.toString());
		sb.append(")");

		callerObject.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d("NAVITE_INTERFACE", "callFunction:: " + sb.toString());
				webView.loadUrl(sb.toString());
			}
		});

	}

	public static boolean isUrlScheme(String path) {
		if (path.startsWith("http://") || path.startsWith("https://")
				|| path.startsWith("file://") || path.startsWith("content://"))
			return true;
		else
			return false;
	}

	public String wn2MediaInfo(String options) {
		// processing json 값

		JSONObject processingValue = new JSONObject();

		try {

			String path = "";
			String mediaType = "";
			String callback = "";

			// privacy defaults to "YES", so the internal roots are listed unless the options
			// explicitly say "NO".
			String privacy = "YES";
			processingValue.put("status", "PROCESSING");

			if (!TextUtils.isEmpty(options)) {
				JSONObject mediaOption = new JSONObject(options);
				path = mediaOption.getString("path");
				mediaType = mediaOption.getString("mediaType");
				callback = mediaOption.getString("callback");

				if (mediaOption.has("privacy"))
					privacy = mediaOption.getString("privacy");

			}

			// Missing "path", "mediaType" or "callback" keys throw before this call, and the
			// returned status becomes FAIL with the exception message.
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
	 * 미디어에 있는 파일 정보 목록
	 * 
	 * @param folderPath
	 *            파일 경로
	 * @param mediaDivision
	 *            (사진 PHOTO, 동영상 VIDEO,MOVIE 녹음 VOICE, 그 외는 사진으로 처리)
	 * @param callFunction
	 *            파일 정보 목록 결과 함수
	 */
	public void wn2GetMediaFilesInfo(String folderPath, String mediaDivision,
			String callFunction) {

		Log.d("wn2GetMediaFilesInfo", "wn2GetMediaFilesInfo");
		wn2GetMediaFilesInfo(folderPath, mediaDivision, callFunction, "NO");

	}

	/**
	 * 미디어에 있는 파일 정보 목록
	 * 
	 * @param folderPath
	 *            폴더 경로
	 * @param mediaDivision
	 *            미디어 종류(사진 PHOTO, 영상 MOVIE, 녹음파일 VOICE)
	 * @param callFunction
	 *            파일 정보 목록 결과 함수
	 * @param mediaCity
	 *            망고폴더와 내부 저장소에 대한 선택을 할 수 있다 YES/NO
	 */
	public void wn2GetMediaFilesInfo(String folderPath, String mediaDivision,
			String callFunction, String mediaCity) {

		// Performs the same three-source listing as wnGetMediaFilesInfo, with several differences.
		// Each entry also carries a source path, an alias and a web-relative path; photos report
		// "orientation" from column 4; dates are named "created" and "updated"; and the status
		// sits inside the one JSON object that is sent to the page.
		Uri contentUri = null;
		StringBuffer where = new StringBuffer();
		StringBuffer searchPath = new StringBuffer();
		String resultCode = "SUCCESS";

		String resultMessage = "failed.";

		String[] proj = null;

		boolean isPhoto = false;

		if ("PHOTO".equals(mediaDivision.trim())) { // 사진

			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			where.append("_data");

			if (mediaCity == null || mediaCity.equals("")
					|| mediaCity.equals("NO")) {
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
			} else {
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
			}

			proj = new String[] { "_data",
					"_display_name", "date_modified",
					"_size", "orientation" };

			isPhoto = true;
		} else if ("MOVIE".equals(mediaDivision.trim())
				|| "VIDEO".equals(mediaDivision.trim())) { // 동영상
			contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
			where.append("_data");

			if (mediaCity == null || mediaCity.equals("")
					|| mediaCity.equals("NO")) {
				searchPath
				.append(CommonLibHandler.getInstance().g_strVideoForNative);
			} else {
				searchPath
				.append(CommonLibHandler.getInstance().g_strVideoForNativeInternal);
			}

			proj = new String[] { "_data", "_display_name",
					"date_modified", "_size",
					"duration" };

		} else if ("VOICE".equals(mediaDivision.trim())) { // Rec 파일

			contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
			where.append("_data");

			if (mediaCity == null || mediaCity.equals("")
					|| mediaCity.equals("NO")) {
				searchPath.append(CommonLibHandler.getInstance().g_strRecForNative);
			} else {
				searchPath.append(CommonLibHandler.getInstance().g_strRecForNativeInternal);
			}

			proj = new String[] { "_data", "_display_name",
					"date_modified", "_size",
					"duration" };

		} else {
			// An unrecognised media type is listed as photos, using the same column set, including
			// orientation.
			contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
			where.append("_data");

			if (mediaCity == null || mediaCity.equals("")
					|| mediaCity.equals("NO")) {
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNative);
			} else {
				searchPath.append(CommonLibHandler.getInstance().g_strPhotoForNativeInternal);
			}

			proj = new String[] { "_data",
					"_display_name", "date_modified",
					"_size", "orientation" };

			isPhoto = true;
		}

		if (!"/".equals(folderPath)) {
			searchPath.append(folderPath.replaceFirst("/", ""));
		}

		Log.d("wn2GetMediaFilesInfo", "wn2GetMediaFilesInfo searchPath:: "
				+ searchPath);

		Cursor cursor = callerObject
				.getContentResolver()
				.query(contentUri,
						proj,
						where.append(" like ?").toString(),
						new String[] { searchPath.toString() + "/%" }, null);
		cursor.moveToFirst();
		JSONObject item;
		JSONObject data = new JSONObject();
		JSONArray array = new JSONArray();

		try {
			if (cursor.getCount() > 0) {
				SimpleDateFormat format = new SimpleDateFormat(
						"yyyyMMddHHmmss");
				SimpleDateFormat durationFormat = new SimpleDateFormat(
						"HHmmssSSS"); // 총 재생 시간

				// 음원 일때만 시간을 표시한다.

				long timeCheck = 1000000000000L;

				do {
					item = new JSONObject();

					// 바로 아래 디렉토리의 파일만 포함
					File file = new File(cursor.getString(0));
					boolean isDirectDirectory = false;

					if (file.exists()) {
						isDirectDirectory = true;
					}

					if (isDirectDirectory
							&& searchPath.toString()
									.equals(file.getParent())) {

						// Path: /storage/sdcard0/album/abc/zxc/vvv.jpg
						// Parent: /storage/sdcard0/album/abc/zxc

						String path = cursor.getString(0);
						String source = path;
						// IOUtils derives a path relative to the web content and a scheme alias
						// from the full path, and the full path itself is kept as "source".
						String webPath = IOUtils.getRelativePathFromFullpath(path);
						String alias = IOUtils.getSchemeFromFullpath(path); // 별칭

						item.put("source", source);
						item.put("alias", alias);
						item.put("path", webPath);

						item.put("name", cursor.getString(1));
						item.put("size", cursor.getLong(3));

						// Values below the 1000000000000 threshold are treated as seconds and
						// multiplied by 1000 before formatting.
						long checkLong = cursor.getLong(2);

						// 기준값보다 작으면 초 단위 값이므로 밀리초로 변환
						if(cursor.getLong(2) < timeCheck)
							checkLong = checkLong * 1000;

						if (!isPhoto) {

							/** 음원일때는 종료시간도 같이 표시 */
							durationFormat.setTimeZone(TimeZone.getTimeZone("UTC"));
							item.put("duration",
									durationFormat.format(cursor.getLong(4))); // UTC 기준 재생 시간

							item.put("updated",
									format.format(checkLong));

							// 시작시간은 종료시간 빼기 재생시간
							item.put("created",
									format.format(checkLong - cursor.getLong(4)));

						} else {

							// Photos have no duration, so "created" and "updated" both carry the
							// same modification time.
							item.put("created",
									format.format(checkLong));
							item.put("updated",
									format.format(checkLong));
							
							// exif 회전 정보
							item.put("orientation", cursor.getLong(4));
						}

						array.put(item);
					}

				} while (cursor.moveToNext());

			}

			/** 디렉토리 정보도 포함해서 보여준다. */
		} catch (Exception e) {
			PLog.printTrace(e);
			resultCode = "FAIL";
			resultMessage = "failed";
		} finally {
			cursor.close();
		}

		Log.d("NAVITE_INTERFACE", "searchPath.toString(): "
				+ searchPath.toString());
		File mMediaFolder = new File(searchPath.toString());

		FileFilter dirFileter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) { // 디렉토리
					Log.d("NAVITE_INTERFACE", "callFunction:: dirFileter true");
					return true;
				}

				Log.d("NAVITE_INTERFACE", "callFunction:: dirFileter false");
				return false;
			}
		};

		FileFilter fileFileter = new FileFilter() {

			@Override
			public boolean accept(File pathname) {

				if (pathname.isDirectory()) { // 디렉토리
					Log.d("NAVITE_INTERFACE",
							"callFunction:: fileFileter false");
					return false;
				}

				Log.d("NAVITE_INTERFACE", "callFunction:: fileFileter true");
				return true;
			}
		};

		if (mMediaFolder.isDirectory()) {

			File[] list = mMediaFolder.listFiles(dirFileter);

			Log.d("NAVITE_INTERFACE", "list.length: " + list.length);

			/** 디렉토리의 경우에는 시작시간과 종료시간 모두다 표시 */
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");

			File[] dirFile = mMediaFolder.listFiles();

			long timeCheck = 1000000000000L;
			try {
				for (int j = 0; j < dirFile.length; j++) {
					item = new JSONObject();

					// For file system entries, "source", "alias" and "path" describe the folder
					// being listed rather than the entry itself; the entry is identified only by
					// "name".
					String path = searchPath.toString();
					
					// 실제 파일의 경로와 함께 상대경로도 전달
					String webPath = IOUtils.getRelativePathFromFullpath(path);
					String alias = IOUtils.getSchemeFromFullpath(path);

					item.put("source", path);
					item.put("alias", alias);
					item.put("path", webPath);
					item.put("name", dirFile[j].getName());
					item.put("size", dirFile[j].length());

					// 기준값보다 작으면 초 단위 값이므로 밀리초로 변환
					long checkLong = dirFile[j].lastModified();
					if(dirFile[j].lastModified() < timeCheck)
						checkLong = checkLong * 1000;

					if (!isPhoto) {

						/** 음원일때는 종료시간도 같이 표시 */
						
						try { 
							
							// 음원 duration 출력을 위해 android.media.MediaMetadataRetriever 사용
							MediaMetadataRetriever metaRetriever = new MediaMetadataRetriever();
							try {
							metaRetriever.setDataSource(searchPath + "/" + dirFile[j].getName());
							String duration = metaRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
							SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss.SSS", Locale.getDefault());
							// The duration is formatted as H:m:s.ms by offsetting the default
							// zone's raw offset, and "created" is the modification time minus that
							// duration.
							item.put( "duration", sdf.format(new Date(Long.parseLong(duration) - TimeZone.getDefault().getRawOffset())));						        

							item.put("created", format.format(checkLong - Long.parseLong(duration)) );

							item.put("updated", format.format(checkLong));
							   
							
							} finally {
								metaRetriever.release();
							}
						} catch(Exception e) {
							e.printStackTrace();
							// When reading the duration fails, only "updated" is written, so these
							// entries have no "duration" or "created" field.
							item.put("updated", format.format(checkLong));
						}
						
					} else {
						item.put("updated", format.format(checkLong));
					}

					array.put(item);
				}
			} catch (JSONException e) {

				Log.d("NAVITE_INTERFACE", e.getLocalizedMessage());

			}

			try {
				for (int i = 0; i < list.length; i++) {
					File[] subList = list[i].listFiles(fileFileter);

					for (int j = 0; j < subList.length; j++) {
						item = new JSONObject();

						item.put("name",
								list[i].getName() + "/" + subList[j].getName());

						array.put(item);
					}
				}

				data.put("files", array);

			} catch (JSONException e) {
				PLog.printTrace(e);
				resultCode = "FAIL";
				resultMessage = "failed";
			}

		}

		// An empty result is reported as status FAIL with the error "Empty.", not as a separate
		// EMPTY code.
		if (array.length() <= 0) {
			resultCode = "FAIL";
			resultMessage = "Empty.";
		}

		// "status" is always written; "error" is added only when the status is not SUCCESS.
		try {
			data.put("status", resultCode);
			if (!resultCode.equals("SUCCESS"))
				data.put("error", resultMessage);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		final StringBuffer sb = new StringBuffer();
		sb.append("javascript:");
		sb.append(callFunction);
		sb.append("(");
		// The page function receives the JSON object itself as its only argument, for example
		// cb({"files":[...],"status":"SUCCESS"}).
		sb.append(data.toString());
		sb.append(")");

		callerObject.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Log.d("NAVITE_INTERFACE", "callFunction:: " + sb.toString());
				webView.loadUrl(sb.toString());
			}
		});

	}

	/**
	 * Validates the target area, then requests the camera and storage permissions and starts photo
	 * or video capture. It returns PROCESSING right away, or FAIL when the options are incomplete
	 * or the path is rejected.
	 */
	public String wn2MediaCamera(String options) {
		// processing json 값

		JSONObject returnValue = new JSONObject();

		try {

			String path = "";
			String filename = "";
			String mediaType = "PHOTO";
			String direction = "BACK";

		    // These defaults apply only when options are empty. If options are given, all eight
		    // keys are read with getString, and any missing key gives status FAIL "failed.".
		    String overwrite = "Y";
			String allowEdit = "Y";
			String saveAlbum = "Y";
			String callback	= "";
			
			returnValue.put("status", "PROCESSING");

			if (!TextUtils.isEmpty(options)) {
				JSONObject mediaOption = new JSONObject(options);
				path		= mediaOption.getString("path");
				filename	= mediaOption.getString("filename");
				mediaType	= mediaOption.getString("mediaType");
				direction	= mediaOption.getString("direction");
			    overwrite	= mediaOption.getString("overwrite");
				allowEdit	= mediaOption.getString("allowEdit");
				saveAlbum	= mediaOption.getString("saveAlbum");
				callback	= mediaOption.getString("callback");
			}
						

			// assets 폴더 등에는 촬영 파일을 만들 수 없음
			if(IOUtils.isAssetResource(IOUtils.getRealPath(callerObject, path)) 
					|| IOUtils.isExtLink(path) ||  path.contains("/res")) {
				// Paths that resolve to an asset resource, paths that are external links, and
				// paths containing "/res" are refused before any permission request, with an
				// explanatory error.
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Can't create file or directory in the area!!");
				
				return returnValue.toString();
			}
			
			// requestPermission 전달을 위한 변수
			final String fpath =path; 
			// The listener is an anonymous class, so it can capture only final locals; each option
			// is copied into a final variable for that reason.
			final String ffilename =filename; 
			final String fmediaType = mediaType;
			final String fdirection = direction;
		    final String foverwrite = overwrite;
			final String fallowEdit = allowEdit;
			final String fsaveAlbum = saveAlbum;
			final String fcallback	= callback;

			IRequestPermissionsListener permissionsListener = new IRequestPermissionsListener() {
				@Override
				public void permissionGranted() {
					// Only the exact value "PHOTO" takes photos; any other mediaType, such as
					// "VIDEO", starts video capture.
					if (fmediaType.equals("PHOTO")) {
						 wn2MediaPhoto(fpath, fcallback, ffilename, fdirection, foverwrite, fallowEdit, fsaveAlbum);
					} else {			
						wn2MediaMovie(fpath, fcallback, ffilename, fdirection, foverwrite, fallowEdit, fsaveAlbum);
					}
				}

				@Override
				public void permissionDenied() {
					PLog.d("MEDIA", "permissionDenied");
				}
			};

			callerObject.checkPermissionsFromInterface(PERMISSIONS, REQUEST_MEDIA_STATE, permissionsListener);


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
	 * Chooses the photo's target name and stores the callback, target path, camera direction, edit
	 * flag and INTERNAL storage in the caller's Parameters before starting the capture activity
	 * (action 61448).
	 */
	public void wn2MediaPhoto(String path, final String callbackName,
			final String fileName, final String direction, final String overwrite, final String allowEdit, String saveAlbum) {

		if (CommonLibHandler.camera != null) {
			CommonLibHandler.camera.release();
			CommonLibHandler.camera = null;
		}

		String tmpFileName;

		// A path under "/media/photo", or an empty path, is reset to "/". A path that IOUtils
		// identifies as a media link or media path forces saveAlbum to "Y".
		if (!TextUtils.isEmpty(path)) { // 미디어 폴더
			if(!path.startsWith("/media/photo")) {				
				if (IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path)) {
					saveAlbum = "Y";
				}
			} else {
				path = "/";
			}
		} else {
			path = "/";
		}

		// When saveAlbum is not "Y", a numbered name is built under path with the overwrite flag
		// and "//" collapsed to "/". When it is "Y", getMeidaPath builds an album path with a
		// ".jpg" extension.
		if (!saveAlbum.equals("Y")) {
			tmpFileName = CommonLibUtil.getNameWithNumber(path, "PHOTO", fileName, overwrite).replaceAll("//", "/");

			PLog.d("NAVITE_INTERFACE", "image file name:: " + tmpFileName);
		} else {
			tmpFileName = CommonLibUtil.getMeidaPath(fileName, ".jpg", overwrite);

			PLog.d("NAVITE_INTERFACE", "getMeidaPath name:: " + tmpFileName);
		}

		callerObject.getParameters().putParam("TakePhoto_Callback", callbackName);
		callerObject.getParameters().putParam("TakePhoto_URI", tmpFileName);
		callerObject.getParameters().putParam("TakePhoto_Direction", direction);
		callerObject.getParameters().putParam("TakePhoto_EDIT", allowEdit);
		// Storage is always INTERNAL here, whatever the saveAlbum or path values were.
		callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");

		CommonLibHandler
			.getInstance()
			.getController()
			.actionMoveActivity(61448, CommonLibUtil.getActionType(null), callerObject, null, null);
		
	}
	


	/**
	 * This is the video counterpart of wn2MediaPhoto. It resets paths under "/media/video" to "/",
	 * starts action 61449, and stores no edit flag.
	 */
	public void wn2MediaMovie(String path, final String callbackName,
			final String fileName, final String direction, final String overwrite, final String allowEdit, String saveAlbum) {
		if (CommonLibHandler.camera != null) {
			CommonLibHandler.camera.release();
			CommonLibHandler.camera = null;
		}

		String tmpFileName;

		if (!TextUtils.isEmpty(path)) {
			if (!path.startsWith("/media/video")) {
				if (IOUtils.isMediaLink(path) || IOUtils.isMediaPath(path)) {
					saveAlbum = "Y";
				}
			} else {
				path = "/";
			}
		} else {
			path = "/";
		}

		if (!saveAlbum.equals("Y")) {
			tmpFileName = CommonLibUtil.getNameWithNumber(path, "MOVIE", fileName, overwrite).replaceAll("//", "/");
		} else {
			// When saving to the album, the file name is passed on as given, with no extension or
			// numbering added.
			tmpFileName = fileName;
		}
		
		callerObject.getParameters().putParam("TakeMovie_Callback", callbackName);
		callerObject.getParameters().putParam("TakeMovie_URI", tmpFileName);
		callerObject.getParameters().putParam("TakeMovie_Direction", direction);
		
		callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");

		CommonLibHandler
			.getInstance()
			.getController()
			.actionMoveActivity(61449, CommonLibUtil.getActionType(null), callerObject, null, null);
		
	}

	/**
	 * Refuses asset resources, external links, media links and paths containing "/res", then
	 * starts recording. It returns PROCESSING, or FAIL with "Can't create..." or "Recoding is
	 * failed." when the options are missing or rejected.
	 */
	public String wn2MediaRecord(String options) {
		// processing json 값
		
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
			
			// assets 폴더 등에는 녹음 파일을 만들 수 없음
			String realPath = IOUtils.getRealPath(callerObject, path);
			if(IOUtils.isAssetResource(realPath) || IOUtils.isExtLink(path) || IOUtils.isMediaLink(path) ||  path.contains("/res")) { 
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Can't create file or directory in the area!!");
				
				return returnValue.toString();
			}

			
			// The overwrite flag is passed on to the recorder's parameters.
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
	 * Sends the path, the file name (defaulting to "sample_1") and the overwrite flag in a fresh
	 * Parameters object to the recording activity (action 61450). The callback name and INTERNAL
	 * storage go into the caller's Parameters.
	 */
	public void wn2MediaVoice(String path, String saveFileName, String callback, String overwrite) {

		if(TextUtils.isEmpty(saveFileName)) {
			saveFileName = "sample_1";
		}
		
		Parameters parameters = new Parameters();
		parameters.putParam("path", path);
		parameters.putParam("FileName", saveFileName);
		parameters.putParam("overwrite", overwrite);
		
		PLog.d("NAVITE_INTERFACE", "TakeVoice_Callback:: " + callback);
		
		callerObject.getParameters().putParam("TakeVoice_Callback", callback);
		
		// Recording from this entry point always targets INTERNAL storage; it has no makeMedia
		// flag.
		callerObject.getParameters().putParam("TARGET_STORAGE", "INTERNAL");

		CommonLibHandler
			.getInstance()
			.getController()
			.actionMoveActivity(61450, CommonLibUtil.getActionType(null), callerObject, null, parameters);
		
	}
	
	/**
	 * Returns the text after the last "/", for example "a/b/c.mp4" gives "c.mp4". A string without
	 * "/" is returned unchanged, and a trailing "/" gives "".
	 */
	public String getFileNameFromPath(String path) {
		String tmp = path;

		if (path.contains("/")) {
			String ret = path.substring(path.lastIndexOf("/") + 1);
			tmp = ret;
		}

		return tmp;
	}
	
	// 파일을 앨범(공용 미디어 경로)으로 복사
	public String wn2MediaAlbum(String options) {
		// Copies a file into the album path and triggers a media scan. The page receives {status,
		// path, alias, source} through the callback, while this method returns PROCESSING, or FAIL
		// with the exception message.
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

			//파일명을 가져옴 
	   		String fileNameWithExtension = ""; 
			File saveFile = null;
	   		
	   		// The page path is first resolved to a real file system path, and the copy source is
	   		// taken from that.
	   		String fullPath = IOUtils.getRealPath(callerObject, path);
	   		
	   		fileNameWithExtension = getFileNameFromPath(fullPath);
	   		
	   		Log.d("fileNameWithExtension", "fileNameWithExtension: " + fileNameWithExtension);
	   		
	       	// 원본 이미지의 확장자 추출
	       	int idx = fileNameWithExtension.indexOf(".");
	       	// The name is split at the first ".", so "clip.final.mp4" gives the name "clip" and
	       	// the extension ".final.mp4". A name without any "." makes substring throw, which the
	       	// outer catch turns into FAIL.
	       	String fileName = fileNameWithExtension.substring(0, idx);
	       	String extenstion = fileNameWithExtension.substring(idx,fileNameWithExtension.length());

			String copyPath = CommonLibUtil.getMeidaPath(fileName, extenstion, "Y");

			try {
				// A failed copy is only printed and saveFile stays null; the scan call below then
				// throws, and the outer catch reports FAIL with no callback.
				FileIoUtil.copyFile(fullPath, copyPath, "YES");
				saveFile = new File(copyPath);
			} catch (IOException e) {
				e.printStackTrace();
			}

			// The copied file's path is handed to MediaScanner.mediaScanning before the callback
			// is built.
			MediaScanner scanner = MediaScanner.newInstance(callerObject);
			scanner.mediaScanning(saveFile.getPath());

			final JSONObject returnValue = new JSONObject();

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

		// The status returned here stays PROCESSING even after a successful copy; the success
		// fields are sent only to the callback.
		return processingValue.toString();
	}	

}
