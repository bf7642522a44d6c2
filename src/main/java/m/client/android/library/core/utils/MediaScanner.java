/*
 * Asks the media scanner to index one file, then looks it up in the MediaStore images table and
 * reports its details to a WebView page by running a WNResponseTakePhoto JavaScript call.
 * Construction connects at once. onMediaScannerConnected scans mPath, and onScanCompleted
 * disconnects, builds a JSON result and posts the call to the UI thread, dismissing the optional
 * dialog first. The context must be an AbstractActivity, since it is cast to read the callback
 * name and to Activity for the query and the UI thread.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.WebView;

import java.text.SimpleDateFormat;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class MediaScanner implements MediaScannerConnection.MediaScannerConnectionClient {
	public MediaScanner(Context context, String path, String type,
			WebView webView) {
		this(context, webView);
		mPath = path;
		mType = type;
	}

	public MediaScanner(Context context, String path, String type,
			Dialog dialog, WebView webView) {
		this(context, path, type, webView);
		mDialog = dialog;
	}

	/**
	 * Shared by the public constructors; the connection calls back into this object, which is how
	 * onMediaScannerConnected follows connect().
	 */
	private MediaScanner(Context context, WebView webView) {
		mContext = context;
		mWebView = webView;
		mMediaScannerConnection = new MediaScannerConnection(context, this);
		mMediaScannerConnection.connect();
	}

	public void onMediaScannerConnected() {
		mMediaScannerConnection.scanFile(mPath, null);
	}

	public void onScanCompleted(String path, Uri uri) {
		mMediaScannerConnection.disconnect();

		// Threshold separating seconds from milliseconds: a DATE_MODIFIED of 5 is below it and
		// becomes 5000 before formatting.
		long timeCheck = 1000000000000L;
		// Stays "FAIL" when no row matches or a JSONException occurs; the JSON then carries
		// whatever keys were added before the failure.
		String resultCode = "FAIL";
		JSONObject json = new JSONObject();
		Cursor cursor = getMediaInfo(path);
		if (cursor.getCount() > 0) {
			try {
				cursor.moveToFirst();
				// Column indexes follow the order of the columns array in getMediaInfo.
				json.put("path", cursor.getString(0));
				json.put("name", cursor.getString(1));
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyyMMddHHmmssSSS");
				long msTime = cursor.getLong(2);
				// seconds are converted to milliseconds
				if (msTime < timeCheck) {
					msTime = msTime * 1000;
				}
				json.put("saveDate", formatter.format(msTime));
				json.put("size", cursor.getLong(3));
				if (!"PHOTO".equals(mType)) {
					json.put("size", cursor.getLong(3));
				}
				json.put("orientation", cursor.getInt(4));
				resultCode = "SUCCESS";
			} catch (JSONException e) {
				PLog.printTrace(e);
				resultCode = "FAIL";
			} finally {
				cursor.close();
			}
		} else {
			cursor.close();
		}

		// Builds WNResponseTakePhoto(callback, 'SUCCESS' or 'FAIL', "json"). JSONObject.quote
		// turns the JSON text into an escaped string literal, while the callback value is inserted
		// as is.
		final StringBuffer sb = new StringBuffer();
		sb.append("javascript:WNResponseTakePhoto(");
		sb.append((String) ((AbstractActivity) mContext).getParameters()
				.getParam("TakePhoto_Callback"));
		sb.append(", '").append(resultCode).append("', ");
		sb.append(JSONObject.quote(json.toString()));
		sb.append(")");

		((Activity) mContext).runOnUiThread(new Runnable() {
			public void run() {
				if (mDialog != null) {
					mDialog.dismiss();
				}
				mWebView.loadUrl(sb.toString());
			}
		});
	}

	private Cursor getMediaInfo(String filePath) {
		String columns[] = new String[] { MediaStore.Images.Media.DATA, MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_MODIFIED, 
				MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION };
		// LIKE with the path as the whole pattern matches it exactly unless the path itself holds
		// % or _ wildcards.
		String where = MediaStore.Images.Media.DATA + " like ?";
		String[] selectionArgs = { filePath };
		// sortOrder is " DESC" or " ASC"
		return ((Activity) mContext).getContentResolver().query(
				MediaStore.Images.Media.EXTERNAL_CONTENT_URI, columns, where, selectionArgs, null);
	}

	private Context mContext;
	private WebView mWebView;
	private MediaScannerConnection mMediaScannerConnection;
	private String mPath;
	private Dialog mDialog = null;
	private String mType = null;
}
