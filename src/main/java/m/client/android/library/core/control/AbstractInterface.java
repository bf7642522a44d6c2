package m.client.android.library.core.control;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.view.AbstractActivity;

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
}
