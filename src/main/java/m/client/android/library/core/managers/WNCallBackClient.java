/*
 * Routes WebView events either to an extension object through reflection or to the owning
 * MainActivity, depending on CommonLibHandler's m_bIsOldVersion flag. On page finish it reads the
 * shared g_nPageLoadStatus to choose an action: set orientation and run onInitPage, add the
 * WebView to the activity's flipper and animate it, animate an existing view, or only run
 * onInitPage. onPageStarted clears mFinishedUrl and onPageFinished sets it at its end, which lets
 * repeated finish callbacks for the same load be spotted. SSL errors may proceed only for URLs the
 * activity approves.
 */
package m.client.android.library.core.managers;

import android.app.AlertDialog;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.net.http.SslError;
import android.os.Build;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.webkit.CookieSyncManager;
import android.webkit.HttpAuthHandler;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.lang.reflect.Method;
import java.util.LinkedList;
import java.util.ListIterator;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.MainActivity;

/**
 * WebKit 컨트롤 Web Event Handler
 * 
 */
public class WNCallBackClient extends WebViewClient {

	private final String CLASS_TAG = "WNCallBackClient";
	private MainActivity callerObject = null;
	private Object extWNInterface = null;
	private boolean occuredError = false;
	private MPWebView webView = null;
	private CommonLibHandler commHandle = CommonLibHandler.getInstance();
	/**
	 * Dialogs that notfound_cancel cancels and then empties.
	 */
	private LinkedList<AlertDialog> notfoundList = new LinkedList<AlertDialog>();
    /**
     * When true, onReceivedSslError lets the load proceed for URLs the activity accepts through
     * checkExceptForSsl; when false, every SSL error goes to the default handling.
     */
    private boolean isExceptforSsl = false;
    
	/**
	 * Leaves webView, callerObject and extWNInterface null, while most overrides below use
	 * callerObject, so a client attached to a WebView needs the full constructor.
	 */
	public WNCallBackClient() {}

	public WNCallBackClient(MPWebView webView, MainActivity callerObject, Object extWNInterface, boolean isExceptforssl) {
		this.webView = webView;
		this.callerObject = callerObject;
		this.extWNInterface = extWNInterface;
		this.isExceptforSsl = isExceptforssl;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.i(url);

		boolean bool = false;

		// The extension returns an Integer: 0 lets the WebView load the URL and 1 consumes it. Any
		// other value falls through to the activity. A missing method, a null result (whose
		// unboxing in the switch throws) or a failed invoke is logged and also falls through.
		if (CommonLibHandler.getInstance().m_bIsOldVersion == true) {

			try {
				Method dymMethod = extWNInterface.getClass().getMethod("extendShouldOverrideUrlLoading", new Class[]{WebView.class, String.class});

				Object return_vlaue = dymMethod.invoke(extWNInterface, new Object[]{view, url});

				PLog.i(CLASS_TAG, "shouldOverrideUrlLoading " + ((return_vlaue != null) ? return_vlaue.getClass().getName() : null) + " : " + return_vlaue);

				switch ((Integer)(return_vlaue)) {
					case 0 : {
						return false;
					}

					case 1 : {
						return true;
					}

					default : {
						break;
					}
				}
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}

		bool = callerObject.shouldOverrideUrlLoading(view, url);

		return bool;
	}

	Handler mHandler = new Handler();
	/**
	 * URL of the last load that onPageFinished fully handled. It is null from onPageStarted until
	 * the end of that handling.
	 */
	private String mFinishedUrl = null;

	@Override
	public void onPageStarted(final WebView view, final String url, Bitmap favicon) {
		super.onPageStarted(view, url, favicon);

		PLog.i(CLASS_TAG, "// onPageStarted: Page Name[" + view.getTitle() + "], URL[" + url + "]");
		// Cleared so the first onPageFinished of this load is not taken for a repeat.
		mFinishedUrl = null;

		// Before API 19, the root view is hidden during the first load (status 0) and shown again
		// at the start of onPageFinished.
		if(callerObject instanceof MainActivity && commHandle.g_nPageLoadStatus == 0 && Build.VERSION.SDK_INT < 19){
			view.getRootView().setVisibility(WebView.GONE);
		}
		// EXTEND FUNCTION 연동
		if (CommonLibHandler.getInstance().m_bIsOldVersion == true) {

			try {
				Method dymMethod = extWNInterface.getClass().getMethod("onExtendPageStarted", new Class[]{WebView.class, String.class, Bitmap.class});

				dymMethod.invoke(extWNInterface, new Object[]{view, url, favicon});
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		} else {
			// Only the new-version path informs the activity; the old path calls only the
			// extension.
			callerObject.onPageStarted(view, url, favicon);
		}
	}

	@Override
	public void onPageFinished(final WebView view, final String url) {

		if(callerObject instanceof MainActivity && view.getRootView().getVisibility() == WebView.GONE){
			view.getRootView().setVisibility(WebView.VISIBLE);
		}

		ActivityHistoryManager.getInstance().removeLoadingDialog();
		CommonLibUtil.hideLoadingProgress(callerObject);
		super.onPageFinished(view, url);
		
		// On API 19 and later, a finish for the URL already handled since the last start is only
		// logged. For example, a second finish for "a.html" after "a.html" is skipped, so the
		// page-load logic does not run twice.
		if((Build.VERSION.SDK_INT >= 19) && ((mFinishedUrl != null) && (mFinishedUrl.equals(url)))){
			PLog.i(CLASS_TAG, "// onPageFinished multiple call : URL[" + url + "]");
		}else{
			if(CommonLibHandler.getInstance().getIsUseYouTube()) {
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						view.loadUrl("javascript:Native.checkYouTube('<html>'+document.getElementsByTagName('html')[0].innerHTML+'</html>');");
					}
				});
			}
			// Fragment navigation on the same page: after "p.html" finishes, "p.html#top" splits
			// to "p.html", which matches, so status becomes 1 and the switch only attaches the
			// view if it is detached.
			if(mFinishedUrl != null && url.contains("#")) {
				try{
					String preUrl = url.split("#")[0];
					if(preUrl.equals(mFinishedUrl)){
						commHandle.g_nPageLoadStatus = 1;
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			PLog.i(CLASS_TAG, "// onPageFinished : Page Name[" + view.getTitle() + "], URL[" + url + "]");

			CookieSyncManager.getInstance().sync();

			if (CommonLibHandler.getInstance().g_bShowProgressDialog)
				ActivityHistoryManager.getInstance().removeLoadingDialog();
			if (!occuredError) {

				// Status 0 sets the orientation and then calls onInitPage. Status 1 attaches and
				// shows the WebView. Status 2 animates a view already present. Status 3 only calls
				// onInitPage.
				switch (commHandle.g_nPageLoadStatus) {
					case 0:

						setOrientationAfterMoving();

						ActivityHistoryManager.getInstance().printStack();
						break;

					case 1:

						// Android throws if a view that already has a parent is added again, so
						// the WebView is attached only once.
						if (webView.getParent() == null) {
							callerObject.getSubViewFlipper().addView(webView);
							CommonLibUtil.setTabPageAnimation(callerObject, callerObject.getSubViewFlipper(), callerObject.getAnimationType(), webView, 0);
							callerObject.getSubViewFlipper().showNext();
						}
						break;
                    case 2:

                        // Set to 1 first, so later finishes take the status 1 path; this case
                        // animates with the WebView's own animation type rather than the
                        // activity's.
                        commHandle.g_nPageLoadStatus = 1;
                        CommonLibUtil.setTabPageAnimation(callerObject, callerObject.getSubViewFlipper(), webView.getAnimationType(), webView, 0);
                        callerObject.getSubViewFlipper().showNext();

                        break;

					case 3:

						StringBuffer sb = new StringBuffer();
						sb.append("javascript: onInitPage();");

						// 초기화 함수 호출
						webView.loadUrl(sb.toString());

						ActivityHistoryManager.getInstance().printStack();
						break;
				}
			}
			
			// Both flags are reset after every finish that is not skipped as a repeat.
			occuredError = false;
			CommonLibHandler.getInstance().isNotPageLoadFinished = false;

			Utils.clearCache(callerObject.getApplicationContext());

			if (CommonLibHandler.getInstance().m_bIsOldVersion == true) {

				try {
					Method dymMethod = extWNInterface.getClass().getMethod("onExtendPageFinished", new Class[]{WebView.class, String.class});

					dymMethod.invoke(extWNInterface, new Object[]{view, url});
				} catch (Exception e) {
					PLog.printTrace(e);
				}

			} else {
				// 새로운 버전
                callerObject.onPageFinished(view, url);
			}
			// Recorded last, so the repeat check and the fragment check on the next finish compare
			// against this URL.
			mFinishedUrl = url;
		}
	}

    /**
     * 페이지 이동 후 세로,가로 보기 설정확인
     */
    private void setOrientationAfterMoving () {
        // Codes 1 to 5 map to portrait, landscape, sensor, sensor-landscape and sensor-portrait;
        // any other code unlocks the orientation. The page's onInitPage runs afterwards in every
        // case.
        switch (CommonLibUtil.getOrientation((String) callerObject.getParameters().getParam("ORIENT_TYPE"))) {
            case 1:
                callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                break;
            case 2:
                callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                break;
            case 3:
                callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR);			// 센서 회전 모드
                break;
            case 4:
                callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);		// 센서 가로회전 모드
                break;
            case 5:
                callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT);				// 센서 세로회전 모드
                break;
            default:
                callerObject.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                break;
        }

        initPage();
    }

    /**
     * 초기화 함수 호출
     */
    private void initPage () {
        StringBuffer sb = new StringBuffer();
        sb.append("javascript: onInitPage();");

        webView.loadUrl(sb.toString());
    }

	@Override
	public void onFormResubmission(WebView view, Message dontResend, Message resend) {
		PLog.i(CLASS_TAG, "// WebViewClient onFormResubmission" + " dontResend[" + dontResend + "], resend[" + resend + "]");
	}

	@Override
	public void onReceivedHttpAuthRequest(WebView view, HttpAuthHandler handler, String host, String realm) {
		PLog.i(CLASS_TAG, "// WebViewClient onReceivedHttpAuthRequest");
	}

	// 기존 버전과의 호환성 유지 변경
	@Override
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) {
		PLog.i(CLASS_TAG, "// WebViewClient shouldOverrideKeyEvent");

		boolean bool = false;
		Object return_vlaue = null;

		if (CommonLibHandler.getInstance().m_bIsOldVersion == true) {

			try {
				Method dymMethod = extWNInterface.getClass().getMethod("extendShouldOverrideKeyEvent", new Class[]{WebView.class, KeyEvent.class});

				return_vlaue = dymMethod.invoke(extWNInterface, new Object[]{view, event});

				PLog.i(CLASS_TAG, "shouldOverrideKeyEvent " + ((return_vlaue != null) ? return_vlaue.getClass().getName() : null) + " : " + return_vlaue);

			} catch (Exception e) {
				PLog.printTrace(e);
			}

			// Consumes the key only when the extension returned a Boolean true; a null result or a
			// failed reflection call gives false.
			bool = (return_vlaue != null) && ((Boolean)(return_vlaue)).booleanValue();
		} else {
			bool = callerObject.shouldOverrideKeyEvent(view, event);
		}

		return bool;
	}

	@Override
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		callerObject.onReceivedError(view, errorCode, description, failingUrl);
	}

	@Override
	public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
		PLog.e(CLASS_TAG, "onReceivedSslError");
		// The default handling from super runs unless the flag is set and the activity approves
		// this URL; only then does handler.proceed() continue despite the error.
		if(!this.isExceptforSsl || !callerObject.checkExceptForSsl(error.getUrl())){
            super.onReceivedSslError(view, handler, error);
		}
		else{
            handler.proceed();
		}
	}

	/**
	 * Cancels every non-null dialog in notfoundList, then clears the list so the same dialogs are
	 * not cancelled again.
	 */
	public void notfound_cancel() {

		//notFound 에 의한 alert가 cancel되도록함
		ListIterator<AlertDialog> Alertlist = notfoundList.listIterator();
		while(Alertlist.hasNext())
		{
			AlertDialog tmp = Alertlist.next();
			if( tmp != null ) tmp.cancel();
		}

		//등록된 모든 아이템 remove
		notfoundList.clear();
	}
}
