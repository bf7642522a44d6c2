package m.client.android.library.core.managers;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.Arrays;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.lws.webserver.WebServer;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.PermissionUtil;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.IRequestPermissionsListener;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Joins a web view to the native side: registers the page's bridge object under its JavaScript
 * name, sets the web view client and loads pages.
 */
public class WNInterfaceManager {

	private static final String CLASS_TAG = "WNInterfaceManager";

	private final MainActivity activity;
	private final MPWebView webView;
	private final InterfaceJS interfaceJS = new InterfaceJS();

	public WNInterfaceManager(String jsName, MainActivity activity, MPWebView webView, boolean isTabPage, boolean isExceptforSsl) {
		this.activity = activity;
		this.webView = webView;
		webView.getSettings().setJavaScriptEnabled(true);
		webView.addJavascriptInterface(interfaceJS, jsName);
		webView.setWebViewClient(new WNCallBackClient(webView, activity, null, isExceptforSsl));
	}

	/**
	 * While the local web server runs, a local page is loaded from it.
	 */
	public void loadWebpage(String url) {
		if (url != null) {
			webView.loadUrl(WebServer.getLocalServerDomain().isEmpty() ? url : PathUtils.getLocalWebServerPath(url));
		}
	}

	public InterfaceJS getInterfaceJS() {
		return interfaceJS;
	}

	/**
	 * The object a page calls. wnCommonInterface(method, args) finds the method among the interface
	 * classes the settings list (interfaces, plug-ins, the app's own), by name and by the types of
	 * the JSON array of arguments, and calls it on that class's one instance for this screen.
	 */
	public class InterfaceJS {

		@JavascriptInterface
		public String wnCommonInterface(String method, String jsonArgs) {
			return wnCommonInterface(method, jsonArgs, null);
		}

		/**
		 * With request options, they go to the method as its last argument. A method that needs
		 * permissions (PermissionUtil) runs once they are held: at once, or after the user grants
		 * them, in which case this returns "" at once; denied, it does not run.
		 */
		public String wnCommonInterface(final String method, final String jsonArgs, NetReqOptions netReqOptions) {
			try {
				JSONArray args = new JSONArray(jsonArgs == null || jsonArgs.length() == 0 ? "[]" : jsonArgs);
				int count = args.length() + (netReqOptions == null ? 0 : 1);
				final Object[] params = new Object[count];
				final Class<?>[] types = Arrays.copyOf(PluginManager.toParameters(args, params), count);
				if (netReqOptions != null) {
					types[count - 1] = NetReqOptions.class;
					params[count - 1] = netReqOptions;
				}
				String[] permissions = PermissionUtil.getNecessaryPermissions(method);
				if (permissions == null) {
					return invoke(method, jsonArgs, types, params);
				}
				final String[] result = { "" };
				activity.checkPermissionsFromInterface(permissions, PermissionUtil.REQUEST_PERMISSION_STATE, new IRequestPermissionsListener() {
					@Override
					public void permissionGranted() {
						result[0] = invoke(method, jsonArgs, types, params);
					}

					@Override
					public void permissionDenied() {
					}
				});
				return result[0];
			} catch (Exception e) {
				PLog.printTrace(e);
				return fail(method + ": " + e);
			}
		}

		private String invoke(String method, String jsonArgs, Class<?>[] types, Object[] params) {
			try {
				for (String className : CommonLibHandler.getInstance().getInterfaceClassNames()) {
					try {
						Class.forName(className).getMethod(method, types);
					} catch (Exception e) {
						continue;
					}
					Object result = ClassManager.getInstance().invoke(className, method, types, params,
							new Class[] { AbstractActivity.class, WebView.class }, new Object[] { activity, webView });
					return result == null ? "" : result.toString();
				}
				return fail("no interface method " + method + jsonArgs);
			} catch (Exception e) {
				PLog.printTrace(e);
				Throwable cause = e.getCause() == null ? e : e.getCause();
				return fail(method + ": " + cause);
			}
		}

		@JavascriptInterface
		public void asyncCommonInterface(String method, String jsonArgs) {
			asyncCommonInterface(method, jsonArgs, null);
		}

		/**
		 * Runs the call off the caller's thread.
		 */
		public void asyncCommonInterface(final String method, final String jsonArgs, final NetReqOptions netReqOptions) {
			new Thread(new Runnable() {
				@Override
				public void run() {
					wnCommonInterface(method, jsonArgs, netReqOptions);
				}
			}).start();
		}

		@JavascriptInterface
		public void wnActionHistoryBack(String params, String animationType) {
			CommonLibHandler.getInstance().getController().actionHistoryBack(params, animationType);
		}

		@JavascriptInterface
		public int wnGetTabPageCount() {
			return activity.getSubViewFlipper().getChildCount();
		}
	}

	private static String fail(String error) {
		try {
			return new JSONObject().put("status", "FAIL").put("error", error).toString();
		} catch (Exception e) {
			return "";
		}
	}
}
