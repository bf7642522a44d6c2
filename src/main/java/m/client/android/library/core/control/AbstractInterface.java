package m.client.android.library.core.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.managers.HttpAppUpdatingManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of the classes a page calls: each call runs against the calling screen and its web view,
 * which ClassManager sets before every call.
 */
public abstract class AbstractInterface {

	protected AbstractActivity callerObject;
	protected WebView webView;
	protected CommonLibHandler commHandle = CommonLibHandler.getInstance();
	protected Handler mHandler = new Handler(Looper.getMainLooper());

	public AbstractInterface(AbstractActivity callerObject, WebView webview) {
		this.callerObject = callerObject;
		this.webView = webview;
	}

	public void setActivity(Activity activity) {
		callerObject = (AbstractActivity) activity;
	}

	public void setWebview(WebView webview) {
		webView = webview;
	}

	/** Hides the soft keyboard of the calling screen. */
	public void hideKeybord() {
		callerObject.hideKeyPad();
	}

	/** A result code as the page reads it: {"status":code}. */
	public String setResultString(String code) {
		try {
			return new JSONObject().put("status", code).toString();
		} catch (JSONException e) {
			return "";
		}
	}

	// resource update (WNInterfaceNet): what the server answered, and who hears the result
	protected JSONObject returnAppInfo = new JSONObject();
	protected JSONObject returnLoginInfo = null;
	protected CommonLibUtil.ResourceApdateCallBack extNativeCallBack = null;
	protected HttpAppUpdatingManager.HttpUpdateCallBack ucallBack = null;
	protected int gUpdatedpartitionCount = 0;

	/**
	 * Reports a resource update to the page, as CBUpdateResourceFiles(status, info) or, for an
	 * update at login, CBLoginUpdateResourceFiles(status, info, loginInfo); with no web view, to
	 * extNativeCallBack. Failures report their code as the status.
	 */
	public HttpAppUpdatingManager.HttpUpdateCallBack createResUpdateCallback(final boolean isLogin) {
		return new HttpAppUpdatingManager.HttpUpdateCallBack() {
			@Override
			public synchronized void onProgress(int totSize, int readSize, int remainSize, int percent) {
				try {
					reportResUpdate(isLogin, "UPDATING", new JSONObject().put("total", totSize).put("read", readSize)
							.put("remain", remainSize).put("percent", percent));
				} catch (JSONException e) {
					PLog.printTrace(e);
				}
			}

			@Override
			public void onSuccess(String resVersion, String roleID) {
				CommonLibUtil.setVariableToStorage("CF_CURRENT_VERSION", resVersion, callerObject);
			}

			@Override
			public void onSuccess() {
				String status = commHandle.startPageUpdateFlag ? "SUCCESS_AND_REFRESH" : "SUCCESS";
				commHandle.startPageUpdateFlag = false;
				reportResUpdate(isLogin, status, returnAppInfo);
			}

			@Override
			public void onFail(String code, Exception e) {
				String error = code.equals("BROKEN_INTEGRITY_OF_LICENSE") ? CommonLibUtil.getResourceString(callerObject, "mp_license_broken")
						: code.equals("LICENSE_IS_NOT_EXISTENCE") ? CommonLibUtil.getResourceString(callerObject, "mp_license_error")
						: String.valueOf(e);
				try {
					reportResUpdate(isLogin, code, new JSONObject().put("error", error));
				} catch (JSONException e1) {
					PLog.printTrace(e1);
				}
			}
		};
	}

	private void reportResUpdate(final boolean isLogin, final String status, final JSONObject info) {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (webView == null) {
					extNativeCallBack.cbUpdateResourceFiles(status, info.toString());
				} else if (isLogin) {
					webView.loadUrl("javascript:CBLoginUpdateResourceFiles('" + status + "', JSON.parse(" + JSONObject.quote(info.toString())
							+ "), JSON.parse(" + JSONObject.quote(String.valueOf(returnLoginInfo)) + "));");
				} else {
					webView.loadUrl("javascript:CBUpdateResourceFiles('" + status + "', JSON.parse(" + JSONObject.quote(info.toString()) + "));");
				}
			}
		});
	}

	private ProgressDialog progressDialog = null;

	/** Shows the calling screen's progress dialog, from any thread. */
	public void showProgressDialog(final String title, final String msg, final boolean indeterminate, final boolean cancelable) {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				progressDialog = ProgressDialog.show(callerObject, title, msg, indeterminate, cancelable);
			}
		});
	}

	/** Removes the progress dialog, from any thread. */
	public void progressClear() {
		callerObject.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				if (progressDialog != null) {
					progressDialog.dismiss();
					progressDialog = null;
				}
			}
		});
	}
}
