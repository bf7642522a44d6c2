package m.client.android.library.core.control;

import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;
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

	/** A result code as the page reads it: {"status":code}. */
	public String setResultString(String code) {
		try {
			return new JSONObject().put("status", code).toString();
		} catch (JSONException e) {
			return "";
		}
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
