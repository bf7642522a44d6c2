/*
 * Holds the app-wide state behind one lazily made instance: values from the settings asset, the
 * page controller, one network manager per server, fonts cached for the local web server, and
 * values screens pass on. processAppInit must run first: it stores the application context and
 * calls loadSettings, which fills the settings fields and netConnInfos that getNetworkManager,
 * getInterfaceClassNames and the files-folder getters depend on. requestDataUsingNetworkInfo looks
 * a server up by name, gets or builds its manager and passes the request on.
 */
package m.client.android.library.core.common;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.hardware.Camera;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;

import m.client.android.library.core.control.AbstractController;
import m.client.android.library.core.lws.webserver.WebServer;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.networks.http.AsyncHttpNetwork;
import m.client.android.library.core.networks.socket.AsyncSocketNetwork;
import m.client.android.library.core.managers.AsyncResourceCopyManager;
import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.receiver.EventReceiver;
import m.client.android.library.core.utils.AppManifestManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The app's shared state: the settings read from the settings asset at start, the page
 * controller, and the values screens hand on to each other.
 */
public class CommonLibHandler {

	private static final String CLASS_TAG = "CommonLibHandler";

	/** The settings asset, an XML tree read through AppManifestManager. */
	public static final String SETTINGS_ASSET = "settings.xml";

	private static CommonLibHandler instance = null;

	public static int s_indexClassId = 0;

	/** A camera the app holds open; released before the camera app is asked for a picture. */
	public static Camera camera = null;

	// settings
	public HashMap<String, Object> netConnInfos = null;
	public String g_strExtWNIClassPackageName = null;
	public String[] g_strPluginWNIClassPackageName = null;
	public String[] g_strWNIClassPackageName = null;
	public String g_strStartPageName = null;
	public String g_strErrorPageName = null;
	public String g_strHTMLDirForWeb = null;
	public String g_strPixAssetsDirForWeb = null;
	public String g_strRootDir = null;
	public String g_Orientation = "DEFAULT";
	public int m_iDefaultAnimation = 1;
	public int g_nBottomHeight = 0;
	public String g_strAddUserAgent = "";
	public String g_strDefaultLang = "";
	public String g_strDefaultCountry = "";
	public boolean g_bDevelopMode = false;
	public boolean g_bFirstExecuting = true;
	public boolean m_bIsOldVersion = false;
	public boolean g_bIsMultiPath = false;
	public boolean g_bIsDiaplayStackInfo = false;
	public boolean g_bShowProgressDialog = false;
	public boolean g_bUsingHttpCookie = false;
	public String g_strPhotoForNative = null;
	public String g_strPhotoForNativeInternal = null;
	public String g_strVideoForNative = null;
	public String g_strVideoForNativeInternal = null;
	public String g_strRecForNative = null;
	public String g_strRecForNativeInternal = null;
	public String g_strLicenseFilePath = null;
	public String g_strLMD5 = null;
	public String g_strAESKey = "";
	public String g_strSN = "";
	public String g_arrDummy = "[]";
	public boolean g_bIsCheckedLicense = false;
	public String g_strDefaultAppVersion = null;
	public String g_bDeployMode = null;
	public String m_strUpdateServerName = null;
	private String hardWareAccelerated = "";

	// state
	public boolean willMoveOtherActivity = false;
	public boolean isNotPageLoadFinished = false;
	public boolean startPageUpdateFlag = false;
	public int g_nPageLoadStatus = 0;
	public BroadcastReceiver receiver = new EventReceiver();

	private Context applicationContext = null;
	private String backParameter = "";
	private AbstractController controller = null;
	private final HashMap<String, byte[]> fonts = new HashMap<String, byte[]>();
	/**
	 * One manager per server NAME, made on first use by getNetworkManager and reused after.
	 */
	private final HashMap<String, Object> networkManagers = new HashMap<String, Object>();

	private CommonLibHandler() {
	}

	/**
	 * The second null check inside the lock stops two threads that both saw null from each making
	 * an instance.
	 */
	public static CommonLibHandler getInstance() {
		if (instance == null) {
			synchronized (CommonLibHandler.class) {
				if (instance == null) {
					instance = new CommonLibHandler();
				}
			}
		}
		return instance;
	}

	/**
	 * Full start: reads the settings and opens the start page.
	 */
	public void processAppInit(Activity activity) {
		processAppInit(activity, true);
	}

	/**
	 * Reads the settings, sets up messages, copies the bundled web resources on a first run outside
	 * develop mode, and, when asked, opens the start page.
	 */
	public void processAppInit(Activity activity, boolean moveStartPage) {
		// Stored first because loadSettings and the files-folder getters read this context.
		setApplicationContext(activity.getApplicationContext());
		LibDefinitions.setLibDefinitionsMessage(applicationContext);

		// Returning here skips the resource copy, the web server, plug-ins and the start page.
		if (!loadSettings(applicationContext)) {
			PLog.e(CLASS_TAG, "settings not loaded: " + SETTINGS_ASSET);
			return;
		}

		// The copy's onSuccess sets CF_RESOURCE_COPIED, so on the next start loadSettings finds it
		// set and reads pages from the files folder instead of the assets.
		if (!g_bDevelopMode && g_bFirstExecuting) {
			new AsyncResourceCopyManager(applicationContext, "res", "res", 0, new AsyncResourceCopyManager.ResourceCopyCallBack() {
				@Override
				public void onSuccess() {
					CommonLibUtil.setConfigInfomation("CF_RESOURCE_COPIED", "Y", applicationContext);
				}
			}).start();
		}

		// parseBoolean turns the server on only for the text true, in any letter case.
		if (Boolean.parseBoolean(setting("localWebServer", "false"))) {
			WebServer.start(applicationContext);
		}

		PluginManager.getInstance().pluginCreate(activity);

		if (moveStartPage) {
			Parameters params = new Parameters();
			params.putParam("TARGET_URL", g_strHTMLDirForWeb + g_strStartPageName);
			params.putParam("ORIENT_TYPE", g_Orientation);
			params.putParam("IS_START_PAGE", "true");
			getController().actionMoveActivity(61442, CommonLibUtil.getActionType(null), activity, "NONE", params);
		}
	}

	/**
	 * Reads the settings asset; false when it is missing or lacks the start page.
	 */
	private boolean loadSettings(Context ctx) {
		AppManifestManager manifest = AppManifestManager.getInstance();
		// An asset without a startPage entry counts as not loaded.
		if (!manifest.parse(ctx, SETTINGS_ASSET) || manifest.find("startPage") == null) {
			return false;
		}
		g_strStartPageName = setting("startPage", null);
		g_strErrorPageName = setting("errorPage", null);
		g_bDevelopMode = Boolean.parseBoolean(setting("developMode", "false"));
		// An empty CF_RESOURCE_COPIED value means the bundled resources have not been copied yet.
		g_bFirstExecuting = CommonLibUtil.getConfigInfomation("CF_RESOURCE_COPIED", ctx).length() == 0;
		g_strRootDir = ctx.getFilesDir() + "/";
		// Develop mode or a first run load pages from the bundled assets; otherwise from the copy
		// under g_strRootDir.
		String webRoot = (g_bDevelopMode || g_bFirstExecuting) ? "file:///android_asset/" : "file://" + g_strRootDir;
		g_strHTMLDirForWeb = webRoot + setting("htmlDir", "res/");
		g_strPixAssetsDirForWeb = webRoot + setting("pixDir", "res/img/");
		g_Orientation = setting("orientation", "DEFAULT");
		g_strAddUserAgent = setting("userAgent", "");
		g_strDefaultLang = setting("lang", "");
		g_strDefaultCountry = setting("country", "");
		hardWareAccelerated = setting("hardwareAccelerated", "");
		g_strExtWNIClassPackageName = setting("extInterface", "");
		// A list such as a, b ,c becomes three names; a blank value gives an empty array.
		g_strWNIClassPackageName = list(setting("interfaces", ""));
		g_strPluginWNIClassPackageName = list(setting("plugins", ""));
		g_strPhotoForNative = getExternalFilesDir() + "/" + setting("photoDir", "media/photo/");
		g_strPhotoForNativeInternal = getInternalFilesDir() + "/" + setting("photoDir", "media/photo/");
		g_strVideoForNative = getExternalFilesDir() + "/" + setting("videoDir", "media/video/");
		g_strVideoForNativeInternal = getInternalFilesDir() + "/" + setting("videoDir", "media/video/");
		g_strRecForNative = getExternalFilesDir() + "/" + setting("recordDir", "media/record/");
		g_strRecForNativeInternal = getInternalFilesDir() + "/" + setting("recordDir", "media/record/");
		g_strLicenseFilePath = setting("licenseFile", null);
		g_strLMD5 = setting("licenseMD5", null);
		g_strAESKey = setting("aesKey", "");
		g_strSN = setting("sn", "");
		g_arrDummy = setting("dummy", "[]");
		g_strDefaultAppVersion = setting("appVersion", "1.0");
		g_bDeployMode = setting("deployMode", "REAL");
		m_strUpdateServerName = setting("updateServer", "");

		netConnInfos = new HashMap<String, Object>();
		// Either one object, added directly, or the text of a JSON array whose objects are each
		// added; a parse error keeps servers already added and still counts the settings as
		// loaded.
		Object servers = manifest.find("server");
		if (servers instanceof JSONObject) {
			addServer((JSONObject) servers);
		} else if (servers != null) {
			try {
				JSONArray array = new JSONArray((String) servers);
				for (int i = 0; i < array.length(); i++) {
					addServer(array.getJSONObject(i));
				}
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
		return true;
	}

	private String setting(String key, String defaultValue) {
		Object value = AppManifestManager.getInstance().find(key);
		// A missing key gives the default; any other value its text.
		return value == null ? defaultValue : value.toString();
	}

	private static String[] list(String value) {
		return value.trim().length() == 0 ? new String[0] : value.trim().split("\\s*,\\s*");
	}

	/**
	 * A server element's attributes, keyed in upper case, under its NAME.
	 */
	private void addServer(JSONObject server) {
		HashMap<String, Object> info = new HashMap<String, Object>();
		Iterator<String> keys = server.keys();
		while (keys.hasNext()) {
			String key = keys.next();
			// Keys are upper-cased, so a name attribute becomes NAME, and values are kept as text,
			// which netInfoValue and getNetworkManager cast to String. A later server with the
			// same NAME replaces an earlier one.
			info.put(key.toUpperCase(), server.opt(key).toString());
		}
		netConnInfos.put((String) info.get("NAME"), info);
	}

	/**
	 * Sends a page's request to the server its options name; false when the settings have no
	 * such server.
	 */
	public boolean requestDataUsingNetworkInfo(String trCode, String callBackFuncName, DataHandler data,
			AbstractActivity activity, NetReqOptions netReqOptions) {
		// Also null when the settings were never loaded and netConnInfos is still null.
		HashMap<String, Object> netInfo = getSelectedNetInfo(netReqOptions.targetServerName);
		if (netInfo == null) {
			return false;
		}
		// Set on the options so the manager and its answer path can read options.trCode.
		netReqOptions.trCode = trCode;
		Object manager = getNetworkManager(netInfo);
		// Any manager that is not an AsyncHttpNetwork is taken for a socket manager; the HTTP one
		// gets retargetUrl as its address, the socket one the trCode.
		if (manager instanceof AsyncHttpNetwork) {
			((AsyncHttpNetwork) manager).requestData(netReqOptions.retargetUrl, data, callBackFuncName, activity, netReqOptions);
		} else {
			((AsyncSocketNetwork) manager).requestData(trCode, data, callBackFuncName, activity, netReqOptions);
		}
		return true;
	}

	/**
	 * The network manager of a server: one instance of the class its settings name, set up from its
	 * address, timeout and encoding.
	 */
	public synchronized Object getNetworkManager(HashMap<String, Object> netInfo) {
		// synchronized so two first requests to one server cannot each build and set up a manager.
		String name = (String) netInfo.get("NAME");
		Object manager = networkManagers.get(name);
		if (manager == null) {
			try {
				// Needs a public no-argument constructor; any failure becomes an
				// IllegalStateException naming the server.
				manager = Class.forName((String) netInfo.get("CLASS")).newInstance();
			} catch (Exception e) {
				throw new IllegalStateException("network class of server " + name, e);
			}
			// TIMEOUT defaults to 30000; text that is not a number throws. A socket server also
			// needs PORT, or parseInt fails on null.
			int timeout = Integer.parseInt(netInfoValue(netInfo, "TIMEOUT", "30000"));
			String encoding = netInfoValue(netInfo, "ENCODING", "UTF-8");
			if (manager instanceof AsyncHttpNetwork) {
				((AsyncHttpNetwork) manager).initFoundationInfo((String) netInfo.get("URL"), System.getProperty("http.agent", ""),
						timeout, encoding, netInfoValue(netInfo, "RESOURCEUPDATEURI", "rsc.auto_update"));
			} else {
				((AsyncSocketNetwork) manager).initNetowrkInfo(name, (String) netInfo.get("HOST"),
						Integer.parseInt((String) netInfo.get("PORT")), timeout, encoding);
			}
			// Cached only after setup, and setup runs once, so later changes to netConnInfos do
			// not reach an existing manager.
			networkManagers.put(name, manager);
		}
		return manager;
	}

	private static String netInfoValue(HashMap<String, Object> netInfo, String key, String defaultValue) {
		Object value = netInfo.get(key);
		return value == null ? defaultValue : (String) value;
	}

	public HashMap<String, Object> getSelectedNetInfo(String serverName) {
		return netConnInfos == null ? null : (HashMap<String, Object>) netConnInfos.get(serverName);
	}

	public Context getApplicationContext() {
		return applicationContext;
	}

	public void setApplicationContext(Context context) {
		applicationContext = context;
	}

	public String getBackParameter() {
		return backParameter;
	}

	public void setBackParameter(String param) {
		backParameter = param;
	}

	/**
	 * The page controller: every move goes through AbstractController.moveActivity.
	 */
	public AbstractController getController() {
		if (controller == null) {
			// Both overloads move through moveActivity with a null first argument; the dataPath
			// argument is not used.
			controller = new AbstractController() {
				@Override
				public void actionMoveActivity(int nextActivityIdx, int nextActionType, Activity callerActivity,
						String animationType, Parameters params) {
					moveActivity(null, nextActivityIdx, nextActionType, callerActivity, animationType, params);
				}

				@Override
				public void actionMoveActivity(int nextActivityIdx, int nextActionType, Activity callerActivity,
						String animationType, Parameters params, String dataPath) {
					moveActivity(null, nextActivityIdx, nextActionType, callerActivity, animationType, params);
				}
			};
		}
		return controller;
	}

	/** The app's internal files folder, no trailing separator. */
	public String getInternalFilesDir() {
		return applicationContext.getFilesDir().getAbsolutePath();
	}

	/** The app's external files folder, no trailing separator. */
	public String getExternalFilesDir() {
		return applicationContext.getExternalFilesDir(null).getAbsolutePath();
	}

	/**
	 * The classes a page may call, in look-up order: interfaces, plug-ins, the app's own.
	 */
	public ArrayList<String> getInterfaceClassNames() {
		// The look-up order matters to getWJavascriptString, where the first class with a given
		// method name wins.
		ArrayList<String> names = new ArrayList<String>(Arrays.asList(g_strWNIClassPackageName));
		names.addAll(Arrays.asList(g_strPluginWNIClassPackageName));
		names.add(g_strExtWNIClassPackageName);
		return names;
	}

	/** Font files the local web server has read once, by path. */
	public byte[] getTTFMemroy(String path) {
		return fonts.get(path);
	}

	public void putTTFMemroy(String path, byte[] data) {
		fonts.put(path, data);
	}

	/**
	 * The script served as wni/wnInterface.js: a global function for each public method of the
	 * listed interface classes, calling it through the Native bridge with its arguments.
	 */
	public String getWJavascriptString() {
		StringBuilder js = new StringBuilder();
		HashSet<String> done = new HashSet<String>();
		for (String name : getInterfaceClassNames()) {
			try {
				for (Method m : Class.forName(name).getDeclaredMethods()) {
					// Only public methods declared by the class itself and named wn-something; the
					// done set keeps the first class's method when names repeat. A method wnFoo
					// becomes function wnFoo(){return
					// Native.wnCommonInterface('wnFoo',JSON.stringify(...arguments as array));}.
					if (Modifier.isPublic(m.getModifiers()) && m.getName().startsWith("wn") && done.add(m.getName())) {
						js.append("function ").append(m.getName())
								.append("(){return Native.wnCommonInterface('").append(m.getName())
								.append("',JSON.stringify(Array.prototype.slice.call(arguments)));}\n");
					}
				}
			} catch (Exception e) {
				// A class that cannot be loaded is skipped; the other classes still add their
				// functions.
				PLog.i(CLASS_TAG, "interface class not loaded: " + name);
			}
		}
		return js.toString();
	}

	public String getHardWareAccelerated() {
		return hardWareAccelerated;
	}

	public boolean getIsKeepKeyboardEditText() {
		return false;
	}

	public boolean getIsUseYouTube() {
		return false;
	}

	public boolean getIsUserTheme() {
		return false;
	}
}
