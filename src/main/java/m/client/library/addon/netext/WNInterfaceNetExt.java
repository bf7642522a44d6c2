/*
 * Exposes network transfers to JavaScript in a WebView: HTTP upload, HTTP download with cancel,
 * and FTP upload, download and directory listing. Each bridge method parses its JSON argument and
 * returns a JSON status string at once. That string is "PROCESSING" once every required key was
 * read, or "FAIL" otherwise. The method then builds a callback and constructs a transfer manager
 * with it. Callbacks report back by loading "javascript:name(args);" URLs into the WebView. The
 * HTTP download shares the static mDownloadManager with the cancel method, and it shares the
 * progressDialog field with the two dialog helpers at the end.
 */
package m.client.library.addon.netext;

import android.app.ProgressDialog;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.managers.HttpBinaryTransManager;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceNetExt extends AbstractInterface {

	/**
	 * Holds the HttpDownloadManager created by the most recent wn2NetHttpFileDownload call, and
	 * wn2NetHttpFileTransCancel stops downloads through it. It is static, so every instance of
	 * this class shares it. It stays null until the first download, and a cancel before then ends
	 * in the cancel method's catch block with a FAIL result.
	 */
	private static HttpDownloadManager mDownloadManager;
	/**
	 * Read and written only inside Runnables posted with runOnUiThread, so the show and clear
	 * helpers change it in the order they were posted.
	 */
	ProgressDialog progressDialog = null;

	/**
	 * callerObject and webView, used throughout the callbacks, are not declared here and are
	 * reached through AbstractInterface.
	 */
	public WNInterfaceNetExt(AbstractActivity callerObject, WebView webView) {
		super(callerObject, webView);
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public String wn2NetHttpFileUpload(String jsonString) {
		JSONObject dataObject = null;
		String url = null;
		String headers = null;
		String parameters = null;
		String files = null;
		String timeout = null;
		String encoding = null;
		String progress = null;
		String finish = null;
		String isAsync = null;
		String useIndicator = null;
		
		JSONObject returnValue = new JSONObject();
		String rtnValue = new String();

		final String finishCallback;
		final String progressCallback;
		final boolean bWillResult;
		final boolean bUseIndicator;
		
		HttpBinaryTransManager.HttpBinaryTransCallBack callBack;
		
		try {
			dataObject = new JSONObject(jsonString);
			url = dataObject.getString("url");
			headers = dataObject.getString("headers");
			parameters = dataObject.getString("parameters");
			files = dataObject.getString("files");
			timeout = dataObject.getString("timeout");
			encoding = dataObject.getString("encoding");
			progress = dataObject.getString("progress");
			finish = dataObject.getString("finish");
			isAsync = dataObject.getString("isAsync");
			useIndicator = dataObject.getString("useIndicator");

			returnValue.put("status", "PROCESSING");
			rtnValue = returnValue.toString();
		} catch (JSONException e1) {
			// Reached on malformed JSON or any missing key, before a callback or manager exists,
			// so JavaScript gets only this synchronous result and no later finish call.
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Upload is failed.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			rtnValue = returnValue.toString();
			return rtnValue;

		}
		
		// The callback copies the callback names into final locals because anonymous classes can
		// capture only final or effectively final locals.
		finishCallback = finish;
		progressCallback = progress;
		
		callBack = new HttpBinaryTransManager.HttpBinaryTransCallBack() {
			@Override
			public void onSuccess(String headerString, String resultString) {
				JSONObject returnValue = new JSONObject();
				
				try {
					returnValue.put("status", "SUCCESS");
					// statusCode is the fixed string "200" here and does not come from the
					// manager; headerString and resultString are passed through unchanged.
					returnValue.put("statusCode", "200");
					returnValue.put("header", headerString);
					returnValue.put("body", resultString);
					
					final String value = returnValue.toString();
					Log.d("NAVITE_INTERFACE", "onSuccess:: " + value);
					
					callerObject.runOnUiThread(new Runnable() {
						public void run() {
							// value is the JSON text of returnValue, inserted as the argument.
							// With finish "onDone" the URL becomes
							// javascript:onDone({"status":"SUCCESS","statusCode":"200",...});.
							webView.loadUrl("javascript:" + finishCallback +  "(" + value + ");");
						}
					});
				} catch (Exception ex) {
					PLog.printTrace(ex);
				}	
			}
			
			@Override
			public void onProgress(int iTotal, int iCurrent, int iRemain, int iPercent) {
				
				// Builds a call with four numeric arguments in order. For example, iTotal 1000,
				// iCurrent 250, iRemain 750 and iPercent 25 with progress "onProg" give
				// javascript:onProg(1000, 250, 750, 25);.
				final StringBuffer sbuff = new StringBuffer();
				sbuff.append("javascript:");
				sbuff.append(progressCallback);
				sbuff.append("(");
				sbuff.append(iTotal);
				sbuff.append(", ");
				sbuff.append(iCurrent);
				sbuff.append(", ");
				sbuff.append(iRemain);
				sbuff.append(", ");
				sbuff.append(iPercent);
				sbuff.append(");");
				
				callerObject.runOnUiThread(new Runnable() {
					
					public void run() {
						webView.loadUrl(sbuff.toString());
					}
				});
			}

			public void onFail(String errType){
				JSONObject returnValue = new JSONObject();
				
				try {
					returnValue.put("status", "FAIL");
					// errType is prefixed with "Error Type: " in the error field, while status
					// stays "FAIL". The FTP callbacks below differ here.
					returnValue.put("error", "Error Type: " + errType);
					
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(returnValue.toString());
					sbuff.append(");");
					
					Log.d("NAVITE_INTERFACE", "onFail:: " + sbuff.toString());					
					
					callerObject.runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl(sbuff.toString());
						};
					});					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};

		// Only the exact string "Y" turns the flag on; "y", "N" or anything else turns it off. A
		// null is impossible here because getString already succeeded.
		if (isAsync.equals("Y")) {
			bWillResult = true;
		} else {
			bWillResult = false;
		}

		if (useIndicator.equals("Y")) {
			bUseIndicator = true;
		} else {
			bUseIndicator = false;
		}

		// The instance is not kept, so any transfer and its callbacks come from this constructor
		// call alone. Nothing here can cancel it later.
		new HttpBinaryTransManager(url, headers, parameters, files, bWillResult, bUseIndicator, callBack, callerObject, encoding, timeout);
		
		return rtnValue;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public String wn2NetFtpFileUpload(String jsonString) {
		JSONObject dataObject = null;
		String connectionInfo = null;
		String files = null;
		String progress = null;
		String finish = null;
		String willWaitResult = null;
		
		JSONObject returnValue = new JSONObject();
		String rtnValue = new String();

		final String finishCallback;

		boolean bWillWaitResult = false;
		
		FtpTransManager.FtpTransCallBack callBack;

		try {
			dataObject = new JSONObject(jsonString);
			connectionInfo = dataObject.getString("connectionInfo");
			files = dataObject.getString("files");
			progress = dataObject.getString("progress");
			finish = dataObject.getString("finish");
			willWaitResult = dataObject.getString("willWaitResult");

			returnValue.put("status", "PROCESSING");
			rtnValue = returnValue.toString();
		} catch (JSONException e1) {
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Upload is failed.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			rtnValue = returnValue.toString();
			return rtnValue;

		}
		
		finishCallback = finish;
		
		callBack = new FtpTransManager.FtpTransCallBack() {
			@Override
			public void onSuccess(String resultString) {
				PLog.i("Net", "ftp binary trans success!! resultString["+resultString+"]");
				JSONObject returnValue = new JSONObject();
				
				try {
					// The FTP result string is only logged; JavaScript receives just
					// {"status":"SUCCESS"}.
					returnValue.put("status", "SUCCESS");
					
					final String value = returnValue.toString();
					
					callerObject.runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl("javascript:" + finishCallback +  "(" + value + ");");
						}
					});
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFail(String errType) {
				PLog.i("Net", "ftp binary trans fail!!!!!!!!!");
				JSONObject returnValue = new JSONObject();

				try {
					// Status carries errType instead of "FAIL", so JavaScript must treat any
					// status other than "SUCCESS" as failure.
					returnValue.put("status", errType);
					returnValue.put("error", "Upload is failed.");
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(returnValue.toString());
					sbuff.append(");");
					
					callerObject.runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl(sbuff.toString());
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		// Only the exact string "TRUE" sets the flag; "true" or "Y" leave it false.
		if (true == willWaitResult.equals("TRUE")) {
			bWillWaitResult = true;
		}

		// transfer mode 0: upload
		new FtpTransManager(connectionInfo, files, bWillWaitResult, callBack, callerObject, 0);
		
		return rtnValue;
	}

	@SuppressWarnings("unused")
	@JavascriptInterface
	public String wn2NetFtpFileDownload(String jsonString) {
		JSONObject dataObject = null;
		String connectionInfo = null;
		String files = null;
		String progress = null;
		String finish = null;
		String willWaitResult = null;
		
		JSONObject returnValue = new JSONObject();
		String rtnValue = new String();

		final String finishCallback;
		final String progressCallback;

		boolean bWillWaitResult = false;
		
		FtpTransManager.FtpTransCallBack callBack;

		try {
			dataObject = new JSONObject(jsonString);
			connectionInfo = dataObject.getString("connectionInfo");
			files = dataObject.getString("files");
			progress = dataObject.getString("progress");
			finish = dataObject.getString("finish");
			willWaitResult = dataObject.getString("willWaitResult");

			returnValue.put("status", "PROCESSING");
			rtnValue = returnValue.toString();
		} catch (JSONException e1) {
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Download is failed.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			rtnValue = returnValue.toString();
			return rtnValue;

		}

		finishCallback = finish;
		progressCallback = progress;
		callBack = new FtpTransManager.FtpTransCallBack() {
			
			@Override
			public void onSuccess(String resultString) {
				PLog.i("Net", "ftp binary download success!! resultString["+resultString+"]");
				JSONObject returnValue = new JSONObject();
				
				try {
					returnValue.put("status", "SUCCESS");
					
					final String value = returnValue.toString();
					
					callerObject.runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl("javascript:" + finishCallback +  "(" + value + ");");
						}
					});
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFail(String errType) {
				PLog.i("Net", "ftp binary download fail!!!!!!!!!");
				JSONObject returnValue = new JSONObject();
				try {
					returnValue.put("status", errType);
					returnValue.put("error", "Download is failed.");
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(returnValue.toString());
					sbuff.append(");");
					
					callerObject.runOnUiThread(new Runnable() {
						
						@Override
						public void run() {
							webView.loadUrl(sbuff.toString());
						}
					});
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			
			@Override
			public void onProgress(int iTotal, int iCurrent, int iRemain,
					int iPercent) {
				
				// Same four-argument format as the HTTP upload progress, e.g.
				// javascript:onProg(4096, 1024, 3072, 25);.
				final StringBuffer sbuff = new StringBuffer();
				sbuff.append("javascript:");
				sbuff.append(progressCallback);
				sbuff.append("(");
				sbuff.append(iTotal);
				sbuff.append(", ");
				sbuff.append(iCurrent);
				sbuff.append(", ");
				sbuff.append(iRemain);
				sbuff.append(", ");
				sbuff.append(iPercent);
				sbuff.append(");");
				
				// Unlike the other callbacks here, this one calls loadUrl directly on whatever
				// thread FtpTransManager invokes it from, with no runOnUiThread.
				webView.loadUrl(sbuff.toString());
			}
		};
		
		if (true == willWaitResult.equals("TRUE")) {
			bWillWaitResult = true;
		}
		
		// transfer mode 1: download
		new FtpTransManager(connectionInfo, files, bWillWaitResult, callBack, callerObject, 1);
		
		return rtnValue;
	}
	
	@SuppressWarnings("unused")
	@JavascriptInterface
	public String wn2NetFtpListDownload(String jsonString) {
		JSONObject dataObject = null;
		String connectionInfo = null;
		String path = null;
		String progress = null;
		String finish = null;
		String willWaitResult = null;
		
		JSONObject returnValue = new JSONObject();
		String rtnValue = new String();

		final String finishCallback;

		boolean bWillWaitResult = false;
		
		FtpTransManager.FtpTransCallBack callBack;

		try {
			dataObject = new JSONObject(jsonString);
			connectionInfo = dataObject.getString("connectionInfo");
			path = dataObject.getString("path");
			progress = dataObject.getString("progress");
			finish = dataObject.getString("finish");
			willWaitResult = dataObject.getString("willWaitResult");

			returnValue.put("status", "PROCESSING");
			rtnValue = returnValue.toString();
		} catch (JSONException e1) {
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Download is failed.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			rtnValue = returnValue.toString();
			return rtnValue;

		}

		finishCallback = finish;
		callBack = new FtpTransManager.FtpTransCallBack() {
			
			@Override
			public void onSuccess(String resultString) {
				PLog.i("Net", "ftp download list trans success!! resultString["+resultString+"]");
				JSONObject returnValue = new JSONObject();
				
				try {
					returnValue.put("status", "SUCCESS");
					// resultString must parse as a JSON array. If it does not, the JSONException
					// is caught and printed, and JavaScript receives no finish call at all.
					returnValue.put("list", new JSONArray(resultString));
					
					final String value = returnValue.toString();
					
					callerObject.runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl("javascript:" + finishCallback +  "(" + value + ");");
						}
					});
				} catch (JSONException e) {
					
					e.printStackTrace();
				}
			}
			
			@Override
			public void onFail(String errType) {
				PLog.i("Net", "ftp download list trans fail!!!!!!!!!");
				JSONObject returnValue = new JSONObject();
				try {
					returnValue.put("status", errType);
					returnValue.put("error", "Download is failed.");
					
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(returnValue.toString());
					sbuff.append(");");
					
					callerObject.runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl(sbuff.toString());
						}
					});
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		};
		
		if (true == willWaitResult.equals("TRUE")) {
			bWillWaitResult = true;
		}
		
		// transfer mode 2: directory listing
		new FtpTransManager(connectionInfo, path, bWillWaitResult, callBack, callerObject, 2);
		
		return rtnValue;
	}
	
	
	@SuppressWarnings("unused")
	@JavascriptInterface
	public String wn2NetHttpFileDownload(String jsonString) {
		Log.e("NAVITE_INTERFACE", jsonString);
		String rtnValue = "";
		String finish = null;
		String progress = null;
		
		String url = null;
		String directory = null;
		String method = null;
		String header = null;
		String body = null;
		String encoding = "UTF-8";
		String timeout = null;
		String overwrite = "N";
		JSONObject returnValue = new JSONObject();

		final String finishCallback;
		final String progressCallback;
		
		JSONObject dataObject = null;
		
		HttpDownloadManager.HttpDownloadInterface callback;
		
		try {
			dataObject = new JSONObject(jsonString);
			url = dataObject.getString("url");
			directory = dataObject.getString("directory");
			method = dataObject.getString("method");
			header = dataObject.getString("headers");
			body = dataObject.getString("parameters");
			timeout = dataObject.getString("timeout");

			if (dataObject.has("encoding")) {
				encoding = dataObject.getString("encoding");
			}

			overwrite = dataObject.getString("isOverwrite");

			finish = dataObject.getString("finish");
			progress = dataObject.getString("progress");
			
			String useIndicator = dataObject.getString("useIndicator");

			returnValue.put("status", "PROCESSING");
			rtnValue = returnValue.toString();
			
			// The dialog is requested only after every key has been read, so a FAIL return never
			// leaves a dialog from this call showing.
			if (useIndicator.equals("Y")) {
				showDownloadProgressDialog(null, "Downloding...", true, false);				
			}

		} catch (JSONException e1) {
			// Dismisses any dialog still showing from an earlier download. This call has not
			// requested one yet, because the show request is the last step in the try block.
			downloadProgressClear();
			
			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Download is failed.");
			} catch (JSONException e) {
				e.printStackTrace();
			}
			rtnValue = returnValue.toString();
			return rtnValue;
		}

		finishCallback = finish;
		progressCallback = progress;
		
		// Both onSuccess and onFail clear the progress dialog, and both report through
		// finishCallback. Progress reports carry only two numbers.
		callback = new HttpDownloadManager.HttpDownloadInterface() {

			@Override
			public void onSuccess(int iStatusCode, org.json.JSONObject headerObj,
					JSONObject fileInfo) {
				// Posted to the UI thread like the show request, so a dialog shown earlier in this
				// call is dismissed after it appears, not before.
				downloadProgressClear();
				
				JSONObject returnValue = new JSONObject();
				
				try {
					returnValue.put("status", "SUCCESS");
					returnValue.put("statusCode", iStatusCode);
					// String.valueOf turns the header object into text, so JavaScript receives it
					// as a string, and a null header arrives as "null". fileInfo, by contrast, is
					// nested as a JSON object.
					returnValue.put("header", String.valueOf(headerObj));
					returnValue.put("fileInfo", fileInfo);
					Log.e("NAVITE_INTERFACE", "onSuccess:: " + fileInfo.toString());
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(returnValue.toString());
					sbuff.append(");");

					callerObject.runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl(sbuff.toString());
						};
					});
					
				} catch (JSONException e) {
					
					e.printStackTrace();
					
				}	
				return;
			}

			@Override
			public void onProgress(long iTotal, long iCurrent) {
				
				// Two long arguments only. For example, 2048 bytes total with 512 received and
				// progress "onProg" gives javascript:onProg(2048, 512);. The progress dialog is
				// left as it is.
				final StringBuffer sbuff = new StringBuffer();
				sbuff.append("javascript:");
				sbuff.append(progressCallback);
				sbuff.append("(");
				sbuff.append(iTotal);
				sbuff.append(", ");
				sbuff.append(iCurrent);
				sbuff.append(");");

				callerObject.runOnUiThread(new Runnable() {
					
					public void run() {
						webView.loadUrl(sbuff.toString());
					}
				});
				
			}

			@Override
			public void onFail(int iStatusCode, org.json.JSONObject headerObj) {
				downloadProgressClear();
				
				JSONObject returnValue = new JSONObject();
				
				try {
					returnValue.put("status", "FAIL");
					returnValue.put("statusCode", iStatusCode);
					returnValue.put("error", "Download is fail.");
					// statusCode here is the manager's numeric code, unlike the fixed "200" string
					// in the upload's success result.
					returnValue.put("header", String.valueOf(headerObj));
					
					final StringBuffer sbuff = new StringBuffer();
					sbuff.append("javascript:");
					sbuff.append(finishCallback);
					sbuff.append("(");
					sbuff.append(returnValue.toString());
					sbuff.append(");");
					
					callerObject.runOnUiThread(new Runnable() {
						public void run() {
							webView.loadUrl(sbuff.toString());
						}
					});					
					
				} catch (JSONException e) {
					
					e.printStackTrace();
					
				}	
				return;				
			}
		};
		
		// Saved in the static field, replacing any earlier manager, so a later cancel reaches only
		// the most recently started download.
		HttpDownloadManager manager = new HttpDownloadManager(callerObject, callback, url, directory, method, header, body, encoding, timeout, overwrite);
		mDownloadManager = manager;
		
		// Same text as rtnValue: {"status":"PROCESSING"}.
		return returnValue.toString();
	}
	
	@SuppressWarnings("unused")
	@JavascriptInterface
	public String wn2NetHttpFileTransCancel(String jsonString) {
		JSONObject dataObject = null;
		String url = null;

		JSONObject returnValue = new JSONObject();
		String rtnValue = new String();
		
		try {
			dataObject = new JSONObject(jsonString);
			url = dataObject.getString("url");
		
			mDownloadManager.stopDownload(url);
			
			returnValue.put("status", "SUCCESS");
			rtnValue = returnValue.toString();

			PLog.d("NAVITE_INTERFACE", "wn2NetHttpFileTransCancel:: " + rtnValue.toString());
		} catch (Exception ex) {

			try {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "Cancel action failed.");				

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			rtnValue = returnValue.toString();

		}
		
		return rtnValue;		
	}
	
	/**
	 * Dismisses any dialog already showing before showing a new one, so the field points at no
	 * more than one dialog. The title may be null, as the download call passes null. Everything
	 * happens inside a posted Runnable, so the method returns before the dialog appears.
	 */
	public void showDownloadProgressDialog(String title, String msg, boolean indeterminate, boolean cancelable) {
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
				}
				progressDialog = ProgressDialog.show(callerObject, title, msg, indeterminate, cancelable);
			}
		});
	}
	
	
	/**
	 * The field is set to null only after dismiss succeeds. If dismiss throws, the field keeps the
	 * old dialog, and the next show or clear tries to dismiss it again.
	 */
	private void downloadProgressClear(){
		callerObject.runOnUiThread(new Runnable() {
			public void run() {
				if (progressDialog != null) {
					try {
						progressDialog.dismiss();
						progressDialog = null;
					} catch(Exception ex){
						PLog.printTrace(ex);
						return;
					}
				}
			}
		});
	}
	
}
