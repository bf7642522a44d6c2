/*
 * Hosts a full-screen web page inside an Android activity and connects it to native features.
 * onCreate builds a RelativeLayout holding an optional fixed-height bottom bar and a ViewFlipper
 * with an MPWebView, and processingStart then resolves the target URL and loads it. Lifecycle, key
 * and configuration events are passed to page JavaScript functions. When the shared
 * CommonLibHandler has its old-version flag set, they are also passed to an extension class that
 * is loaded by reflection. Network responses and errors, and the results of camera, gallery, crop
 * and voice activities, go back to the page as javascript: URLs that call callbacks named in
 * mParams, almost all through getCurrentWebView.
 */
package m.client.android.library.core.view;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetManager;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileIoUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.LoadingProgressDialog;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.PathUtils;
import m.client.android.library.core.utils.PermissionUtil;
import m.client.android.library.core.utils.Utils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainActivity extends AbstractActivity
implements ActivityCompat.OnRequestPermissionsResultCallback{

	private String CLASS_TAG = "MainActivity";

	/**
	 * Process-wide singleton shared with the rest of the library; onActivityResult fetches it
	 * again before reading the back parameter.
	 */
	private CommonLibHandler commHandle = CommonLibHandler.getInstance();

	private ProgressDialog mScanningProgressDialog;
	/**
	 * Holds a javascript: URL passed to mediaScanner; the finished-scan receiver loads it and
	 * clears it, and an empty value makes the receiver build its own callback from a MediaStore
	 * query instead.
	 */
	private String takeMidea_jsonStr = "";
	private String takeMidea_path = "";
	/**
	 * True until mediaScanner_init registers mScanReceiver; once it is false, onDestroy knows the
	 * receiver is registered and must be unregistered.
	 */
	private boolean mScanning_set = true;
	/**
	 * Set by mediaScanner and cleared when a finished broadcast is handled, so scanner broadcasts
	 * at other times only dismiss the dialog.
	 */
	private boolean mScanning = false;
	/**
	 * When a subclass sets this before onCreate runs, the built-in light theme is not applied and
	 * its own theme stays in place.
	 */
	protected boolean mTransparentMode = false;

	/**
	 * Host given to allowsAnyHTTPSCertificateForHost; null or empty means checkExceptForSsl
	 * reports false for every URL.
	 */
	protected String mHostExceptforSsl = null;
	private boolean mIsExceptforSsl = false;

	/**
	 * Records the host and returns true. It must be called before onCreate reaches
	 * checkExceptForSsl, or the web view's interface manager is built with the exception flag off.
	 */
	protected boolean allowsAnyHTTPSCertificateForHost(String host) {
		mHostExceptforSsl = host;
		return true;
	}

	public boolean checkExceptForSsl(String host) {
		if(TextUtils.isEmpty(mHostExceptforSsl) || TextUtils.isEmpty(host)) {
			return false;
		}
		Uri uri = Uri.parse(host);
		String urlHost = uri.getHost();
		if(urlHost == null) {
			// Uri.parse gives a null host when the text has no scheme, so the raw text has to
			// match the stored value exactly.
			return host.equalsIgnoreCase(mHostExceptforSsl);
		}
		if(urlHost.equalsIgnoreCase(mHostExceptforSsl)) {
			return true;
		}
		String authority = uri.getAuthority();
		if(authority != null) {
			// lastIndexOf is used so that everything up to the last '@' is treated as user info
			// and dropped before the comparison.
			int at = authority.lastIndexOf('@');
			if(at >= 0) {
				authority = authority.substring(at + 1);
			}
			return authority.equalsIgnoreCase(mHostExceptforSsl);
		}
		return false;
	}

	private LoadingProgressDialog loadingProgressDialog = null;

	private FrameLayout stackLayout = null;
	private RelativeLayout mainLayout = null;
	private ViewFlipper subViewFlipper = null; 
	private ImageView fakeImgView = null;
	private LinearLayout bottomLayout = null;

	/**
	 * Set by onUserLeaveHint when the user leaves without an in-app move; onRestart reads it to
	 * decide whether to fire the page's onResume.
	 */
	private boolean isActInBackground = false;

	private LinearLayout layout;
	private TextView tv;

	private String userAgentString = "";

	/**
	 * Parsed with Integer.parseInt in getStack2JSON, so it must hold decimal text; it is replaced
	 * by ACTION_TYPE when that parameter is present.
	 */
	public String actionType = "0";
	public String animationType = "DEFAULT";

	/**
	 * Extension class and instance are created lazily by invokeDynamicClassMethod and then reused
	 * for every later lifecycle call of this activity.
	 */
	private Class<?> klass = null;
	private Object extWNInterface = null;

	/**
	 * The web view that getWebView, responseData and the plugin manager use; onDetachedFromWindow
	 * destroys it and sets it back to null.
	 */
	private MPWebView currentMPWebView;

	@Override
	public void onCreate(Bundle inSavedInstanceState) {
		super.onCreate(inSavedInstanceState);

		// The loading progress shown here is hidden again in onStop and onRestart.
		CommonLibUtil.showLoadingProgress(this);

		// setTheme has to run before any view is inflated or attached, which is why it comes
		// before the layout is built below.
		if(!CommonLibHandler.getInstance().getIsUserTheme() && !mTransparentMode){
			setTheme(android.R.style.Theme_Light_NoTitleBar);
		}

		PLog.i(CLASS_TAG, "-- onCreate() ["+ mParams.getParam("TARGET_URL") +"]");
		PLog.i(CLASS_TAG, "-- onCreate() intent STR1["+ getIntent().getStringExtra("STR1") +"]");
		PLog.i(CLASS_TAG, "-- onCreate() intent STR2["+ getIntent().getStringExtra("STR2") +"]");
		PLog.i(CLASS_TAG, "-- onCreate() intent getData["+ getIntent().getDataString() +"]");

		// Computed before the WNInterfaceManager is created, because the flag is passed into its
		// constructor.
		mIsExceptforSsl = checkExceptForSsl((String)mParams.getParam("TARGET_URL"));

		// Android only accepts window features before setContentView, which both display branches
		// call later in this method.
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// Cleared so that leaving the app from this screen counts as going to the background in
		// onUserLeaveHint.
		commHandle.willMoveOtherActivity = false;
		currentMPWebView = null;

		if (mParams.getParam("ACTION_TYPE") != null) {
			actionType = (String) mParams.getParam("ACTION_TYPE");
		}

		try {
			CommonLibUtil.setOrientation(this, (String)mParams.getParam("ORIENT_TYPE"));
			mainLayout = new RelativeLayout(this);

			RelativeLayout.LayoutParams mainLayoutParams = new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT
					, ViewGroup.LayoutParams.MATCH_PARENT
			);
			mainLayout.setLayoutParams(mainLayoutParams);

			// A bottom bar is built only when the shared handler gives a positive height; with 0
			// the flipper fills the whole screen.
			if( commHandle.g_nBottomHeight > 0 ) {
				bottomLayout = new LinearLayout(this);
				// The id lets the flipper's ABOVE rule refer to this bar.
				bottomLayout.setId(0xf000);
				RelativeLayout.LayoutParams bottomLayoutParams = new RelativeLayout.LayoutParams(
						ViewGroup.LayoutParams.MATCH_PARENT
						, commHandle.g_nBottomHeight
				);
				bottomLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
				bottomLayout.setLayoutParams(bottomLayoutParams);

				mainLayout.addView( bottomLayout );
			}

			subViewFlipper = new ViewFlipper(this);

			RelativeLayout.LayoutParams sbLayoutParams= new RelativeLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT
					, ViewGroup.LayoutParams.MATCH_PARENT 
			);

			// Keeps the flipper's content above the bar instead of underneath it.
			if( bottomLayout != null ) { sbLayoutParams.addRule(RelativeLayout.ABOVE, bottomLayout.getId()); }

			subViewFlipper.setLayoutParams(sbLayoutParams);

			mainLayout.addView( subViewFlipper );


			final MPWebView mpWebView = new MPWebView(this);

			mpWebView.setName( (String)mParams.getParam("TARGET_URL") );
			mpWebView.initParameters( (String)mParams.getParam("PARAMETERS"));


			FrameLayout.LayoutParams wvLayoutParams =  new FrameLayout.LayoutParams(
					ViewGroup.LayoutParams.MATCH_PARENT
					, ViewGroup.LayoutParams.MATCH_PARENT 
			);

			mpWebView.setLayoutParams(wvLayoutParams);
			// Registered as current before the interface manager and page load, so callbacks that
			// go through getCurrentWebView reach this view and not a freshly created one.
			setCurrentMPWebView(mpWebView);

			mpWebView.setWNInterfaceManager(new WNInterfaceManager("Native", this, mpWebView, false, mIsExceptforSsl));

			//웹뷰의 User Agent String 뒤에 추가 문자열을 붙인다.
			mpWebView.getSettings().setUserAgentString(
					mpWebView.getSettings().getUserAgentString()
					+ CommonLibHandler.getInstance().g_strAddUserAgent
			);
			// The combined agent string is cached so that other code can read it without touching
			// the web view.
			setUserAgentString(mpWebView.getSettings().getUserAgentString());

			// The page is requested before the view is attached to the flipper and before
			// setContentView runs.
			processingStart(mpWebView);

			// With no fake image view yet, the web view goes into the flipper and the load status
			// is 0; if one exists, the web view is not added here and the status is 1.
			if( fakeImgView == null ) {
				commHandle.g_nPageLoadStatus = 0;

				subViewFlipper.addView(mpWebView);
				fakeImgView = new ImageView(this);
			}else {
				commHandle.g_nPageLoadStatus = 1;
			}

			// In stack-display mode mainLayout is wrapped in an overlay frame, so setContentView
			// must not also be called with mainLayout directly.
			if( commHandle.g_bIsDiaplayStackInfo )
				showDiaplayStackInfo();
			else
				setContentView( mainLayout );

		} catch ( Exception e1 ) {
			PLog.printTrace(e1);
		}

		// 확장 작업..
		invokeDynamicClassMethod("onExtendCreate", null);

		// Activity Animation
		if (mParams.getParam("ANI_TYPE") != null) {
			// ANI_TYPE overrides the "DEFAULT" transition that activityAnimation applies below.
			animationType = (String)mParams.getParam("ANI_TYPE");
		}

		CommonLibUtil.activityAnimation(animationType, this);
	}

	/**
	 * Turns on hardware acceleration either for the whole app setting ("hardware") or per activity
	 * when PARAMETERS contains the literal marker __HARDWARE_ACCELERATE_FOR_ACTIVITY__=Y. The
	 * window flag is set in both cases, but the two cases configure the web view differently.
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void setHardwareAccelerate(MPWebView mpWebView) {

		// The window flag and layer types used below do not exist before Honeycomb, so older
		// devices only get a warning.
		if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
			PLog.w(CLASS_TAG, "Not supported android version " + Build.VERSION.SDK_INT);
			return;
		}

		//Application 전체 설정이 Hardware Accelation상태일때.
		if (CommonLibHandler.getInstance().getHardWareAccelerated().equals("hardware")){
			this.getWindow().setFlags(
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
					WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
			);

			// In app-wide mode the web view itself is put on a hardware layer.
			mpWebView.setLayerType(WebView.LAYER_TYPE_HARDWARE, null);
		}
		else //Activity 별로 Hardware Accelation 설정되어 있을때.
		{
			if( (String) mParams.getParam("PARAMETERS") != null) {
				String parameters = (String) mParams.getParam("PARAMETERS");
				// A plain substring test: the marker can sit anywhere in the parameter string, but
				// its value must be exactly "Y".
				if (!parameters.isEmpty() && parameters.contains("__HARDWARE_ACCELERATE_FOR_ACTIVITY__=Y"))
				{
					this.getWindow().setFlags(
							WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
							WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
					);

					mpWebView.setHwAccelerateFlag(true);
				}
			}
		}
	}

	/**
	 * Builds a debug overlay over the normal screen. A FrameLayout stacks mainLayout under a
	 * bottom-aligned vertical strip that holds a confirm bar and a scrollable text view listing
	 * the activity history.
	 */
	private void showDiaplayStackInfo() {
		stackLayout = new FrameLayout(this);

		FrameLayout.LayoutParams mainLayoutParams =  new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT
				, ViewGroup.LayoutParams.MATCH_PARENT 
		);

		stackLayout.setLayoutParams( mainLayoutParams );
		stackLayout.addView( mainLayout );

		layout = new LinearLayout(this); 

		FrameLayout.LayoutParams stackInfoLayoutParams =  new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT
				, ViewGroup.LayoutParams.MATCH_PARENT 
		);

		layout.setLayoutParams( stackInfoLayoutParams );
		layout.setOrientation(LinearLayout.VERTICAL);
		layout.setGravity(Gravity.BOTTOM);
		layout.setBackgroundColor(Color.TRANSPARENT);

		tv = new TextView(this);
		// Set LayoutParams for TextView 
		FrameLayout.LayoutParams infoLayoutParams =  new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT
				, ViewGroup.LayoutParams.WRAP_CONTENT 
		);
		tv.setLayoutParams( infoLayoutParams );
		tv.setMovementMethod(new ScrollingMovementMethod());

		tv.setTextColor(Color.parseColor("#000000"));
		tv.setBackgroundColor(Color.parseColor("#c0ffffff"));
		// The list scrolls inside half the screen height; nLCD_H is refreshed in
		// onConfigurationChanged, but this cap is set only once.
		tv.setMaxHeight( nLCD_H/2 );

		TextView dim = new TextView(this);

		// The confirm bar has a fixed height of 70 pixels, independent of screen density.
		FrameLayout.LayoutParams btnLayoutParams =  new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT
				, 70
		);
		dim.setLayoutParams( btnLayoutParams );
		dim.setTextColor(Color.parseColor("#ffffff"));
		dim.setText("확인");
		dim.setBackgroundColor(Color.parseColor("#c0000000"));
		dim.setGravity(Gravity.CENTER);

		// Tapping the bar only hides the strip; onResume and displayStackInfo make it visible
		// again.
		dim.setOnClickListener( new View.OnClickListener() {
			@Override
			public void onClick(View v) { layout.setVisibility(TextView.INVISIBLE); }
		});

		layout.addView( dim );
		layout.addView(tv);

		stackLayout.addView( layout );
		setContentView( stackLayout );

		displayStackInfo();
	}

	public void setUserAgentString(String userAgent) {
		userAgentString = userAgent;
	}

	public String getUserAgentString() {
		return userAgentString;
	}

	/**
	 * Optional handler that onUserInteraction notifies with a message whose what is 0 and whose
	 * object is the text "onUserInteraction".
	 */
	private Handler mEventHandler = null;

	public void setEventHandler(Handler handler) {
		mEventHandler = handler;
	}

	public LinearLayout getBottomLayout() {
		return bottomLayout;
	}

	/**
	 * Replaces the fake image view with a full-size ImageView that shows the given bitmap; the
	 * view is not added to any layout here.
	 */
	private void makeFakeViewImage(Bitmap ssi) {
		fakeImgView = new ImageView(this);

		FrameLayout.LayoutParams fvLayoutParams =  new FrameLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT
				, ViewGroup.LayoutParams.MATCH_PARENT 
		);

		fakeImgView.setLayoutParams( fvLayoutParams );
		fakeImgView.setImageBitmap( ssi );  
	}

	/**
	 * Resolves the page to show and loads it through the web view's interface manager after
	 * applying hardware acceleration. http and https targets get the PARAMETERS value URL-decoded
	 * and appended as a query string. Any other target is loaded as given.
	 */
	private void processingStart(MPWebView mpWebView) {

		PLog.i(CLASS_TAG, "-- Orientation type[" + (String)mParams.getParam("ORIENT_TYPE") + "]" );
		PLog.i( CLASS_TAG, "-- Will Load Page[" + (String)mParams.getParam("TARGET_URL") + "]" +
				", Parameter["+mParams.getParamString()+ "]" );

		setHardwareAccelerate(mpWebView);

		String targetUrl = (String)mParams.getParam("TARGET_URL");
		// With no TARGET_URL, the screen name of the top history activity is used, but only when
		// that activity is a MainActivity.
		if(targetUrl == null) {
			// TARGET_URL이 없으면 최상위 MainActivity의 화면 이름을 사용한다.
			Activity act = ActivityHistoryManager.getInstance().getTopActivity();
			if(act instanceof MainActivity) {
				targetUrl = ((MainActivity)act).screenName;
			}
		}
		// If neither source gives a URL, nothing is loaded and the web view stays blank.
		if(targetUrl == null) return;

		if( targetUrl.startsWith("http://") || targetUrl.startsWith("https://")) {   	
			try {   		
				// PARAMETERS is read from a copy rebuilt from the serialized parameter string, not
				// from mParams directly.
				Parameters tempParams = new Parameters( mParams.getParamString() );
				String parameters = (String)tempParams.getParam("PARAMETERS");

				PLog.i( CLASS_TAG, "-- Will Load Remoe Page [" + (String)mParams.getParam("TARGET_URL") + "?" + parameters);

				// The stored parameters are decoded before they are appended, so "a%3D1%26b%3D2"
				// becomes "?a=1&b=2"; with no parameters the bare URL is loaded.
				if( parameters != null ) {
					mpWebView.setFilePath(targetUrl);
					mpWebView.getWNInterfaceManager().loadWebpage(
							(String)mParams.getParam("TARGET_URL")+"?"+ 
									URLDecoder.decode( (String)tempParams.getParam("PARAMETERS")));
				}
				else {
					mpWebView.setFilePath(targetUrl);
					mpWebView.getWNInterfaceManager().loadWebpage(
							(String)mParams.getParam("TARGET_URL") );
				}
			} 
			catch (Exception e) {  PLog.printTrace(e);  }
		}
		else {
			mpWebView.setFilePath(targetUrl);
			mpWebView.getWNInterfaceManager().loadWebpage(
					targetUrl );
		}
	}

	@Override
	protected void onPause() {
		super.onPause();

		PLog.i( CLASS_TAG, "-- onPause() [" + (String)mParams.getParam("TARGET_URL") + "]" );

		// Pairs with startSync in onResume so cookies are synced only while the activity is in the
		// foreground.
		CookieSyncManager.getInstance().stopSync();

		// 확장 작업..
		invokeDynamicClassMethod("onExtendPause", null);
	}

	@Override
	protected void onStop() {
		super.onStop();

		PLog.i( CLASS_TAG, "-- onStop() [" + (String)mParams.getParam("TARGET_URL") + "]" );

		// 확장 작업..
		invokeDynamicClassMethod("onExtendStop", null);

		// Hides the loading progress shown in onCreate in case the page never dismissed it.
		CommonLibUtil.hideLoadingProgress(this);
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Arriving back in the foreground ends any pending in-app move, so the next leave hint
		// counts as the user leaving.
		commHandle.willMoveOtherActivity = false;

		PLog.i( CLASS_TAG, "-- onResume() [" + (String)mParams.getParam("TARGET_URL") + "]" );

		// getInstance works only after createInstance, which onStart calls before every onResume.
		CookieSyncManager.getInstance().startSync();

		// In stack-display mode the overlay hidden by the confirm bar is shown again each time the
		// activity comes back.
		if( commHandle.g_bIsDiaplayStackInfo && layout != null )
		{ 
			layout.setVisibility(TextView.VISIBLE);
		}

		ActivityHistoryManager.getInstance().removeLoadingDialog();

		// 확장 작업..
		invokeDynamicClassMethod("onExtendResume", null);
	}

	@Override
	protected void onStart() {
		super.onStart();

		PLog.i( CLASS_TAG, "-- onStart() [" + (String)mParams.getParam("TARGET_URL") + "]" );

		// Must run before the getInstance calls in onResume, onPause and onDestroy.
		CookieSyncManager.createInstance(this);

		// 확장 작업..
		invokeDynamicClassMethod("onExtendStart", null);
	}

	@Override
	protected void onRestart() {
		super.onRestart();

		PLog.i(CLASS_TAG, "-- onRestart() [" + (String)mParams.getParam("TARGET_URL") + "]");
		PLog.i(CLASS_TAG, "-- onRestart() intent STR1["+ getIntent().getStringExtra("STR1") +"]");
		PLog.i(CLASS_TAG, "-- onRestart() intent STR2["+ getIntent().getStringExtra("STR2") +"]");
		PLog.i(CLASS_TAG, "-- onRestart() intent getData["+ getIntent().getDataString() +"]");

		// The page's onResume() runs only when this restart follows a real trip to the background
		// (flag set in onUserLeaveHint) and not an in-app move; the flag is cleared first so it
		// fires once.
		if( !commHandle.willMoveOtherActivity && isActInBackground ) {
			isActInBackground = false;

			runOnUiThread( new Runnable() {			
				@Override
				public void run() {
					getCurrentWebView().loadUrl( "javascript:onResume();" ); 
				}
			});
		}

		// 확장 작업..
		invokeDynamicClassMethod("onExtendRestart", null);

		CommonLibUtil.hideLoadingProgress(this);
	}

	@Override
	protected void onNewIntent(Intent intent) {	
		super.onNewIntent(intent);

		PLog.i( CLASS_TAG, "-- onNewIntent() [" + (String)mParams.getParam("TARGET_URL") + "]" );

		// The new intent is handled only when the extension call returns true, which is also its
		// result when the old-version flag is off. A reload happens only when the shared
		// application context is still unset: PARAMS from the intent replace mParams and the
		// current web view reloads.
		if( invokeDynamicClassMethod("onExtendNewIntent", intent) ) {

			if( commHandle.getApplicationContext() == null ) {
				commHandle.setApplicationContext(getApplicationContext());

				mParams = (Parameters)intent.getSerializableExtra("PARAMS");

				PLog.i(CLASS_TAG, "-- onNewIntent Load URL[" + (String)mParams.getParam("TARGET_URL") + "]"); 

				processingStart( getCurrentWebView() );
			}
		}
	}

	@Override
	protected void onUserLeaveHint() {		
		PLog.i( CLASS_TAG, "-- onUserLeaveHint[" + (String)mParams.getParam("TARGET_URL") + "]"  );

		// Leaving with no in-app move in progress marks the activity as backgrounded and tells the
		// page through onPause().
		if( !commHandle.willMoveOtherActivity ) { 
			isActInBackground = true;

			runOnUiThread( new Runnable() {			
				@Override
				public void run() {
					getCurrentWebView().loadUrl("javascript:onPause();" ); 
				}
			});
		}

		// 확장 작업..
		invokeDynamicClassMethod("onExtendUserLeaveHint", null);
	}

	@Override
	protected void onDestroy() {
		PLog.i( CLASS_TAG, "-- onDestroy() [" + (String)mParams.getParam("TARGET_URL") + "]" );

		CookieSyncManager.getInstance().stopSync();

		// onDestroy runs on the UI thread, so runOnUiThread executes this at once and every web
		// view in the flipper gets onDestroyPage() before the activity is torn down.
		runOnUiThread( new Runnable() {			
			@Override
			public void run() {
				ViewFlipper viewStack = getSubViewFlipper();
				for( int i = 0; i < viewStack.getChildCount(); i++ ) {
					View sView = viewStack.getChildAt(i);
					if( sView instanceof MPWebView ) { 
						MPWebView cView = (MPWebView) sView;
						PLog.i( CLASS_TAG, "-- javascript:onDestroyPage(); ["+ cView.getName() +"]" );  
						cView.loadUrl("javascript:onDestroyPage();" );
					}
				}
			}
		} );

		// The receiver is registered only after mediaScanner_init, so it is unregistered only in
		// that case.
		if(!mScanning_set) {
			if (mScanningProgressDialog != null) {
				mScanningProgressDialog.dismiss();
				mScanningProgressDialog.cancel();
			}
			unregisterReceiver(mScanReceiver);
		}

		// 확장 작업..
		invokeDynamicClassMethod("onExtendDestroy", null);

		// WebView Cache Clear
		Utils.clearCache( getApplicationContext() );

		// super.onDestroy comes last so the scripts, the receiver cleanup and the extension hook
		// above run while the activity is still alive.
		super.onDestroy();
	}

	@Override
	public void onConfigurationChanged(final Configuration _newConfig) {
	
		// The saved locale replaces the incoming one before super is called, so a system language
		// change does not switch the app away from the stored language.
		String _locLang		= CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_LANG", this);
		String _locCountry	= CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_COUNTRY", this);
        PLog.i("onConfigurationChanged", "_locLang::"+_locLang);
        PLog.i("onConfigurationChanged", "_locCountry::"+_locCountry);
        Locale locale = new Locale(_locLang, _locCountry); 
        _newConfig.locale = locale; 
		super.onConfigurationChanged(_newConfig);

		PLog.i("onConfigurationChanged", "Now ORIENTATION["+ _newConfig.orientation +"]");

		Locale.setDefault(_newConfig.locale); 
		// Updating the base context's resources makes later resource lookups use the saved locale.
		getBaseContext().getResources().updateConfiguration(_newConfig, getResources().getDisplayMetrics());

		WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
		Display d = wm.getDefaultDisplay();

		// Screen size is read again here so that later users of nLCD_W and nLCD_H see the rotated
		// dimensions.
		nLCD_W = d.getWidth();
		nLCD_H = d.getHeight();

		// 확장 작업..
		invokeDynamicClassMethod("onExtendConfigurationChanged", _newConfig);
	}

	@Override
	public void requestData(String trCode, String bindData, DataHandler dhSendData, NetReqOptions netReqOptions) {
		// A false return means no server name could be resolved for the request. The error then
		// goes through handlingError with trCode "-1", so the page receives
		// CBCommonNetworkHandlingError or the request's own error handler.
		if( ! CommonLibHandler.getInstance().requestDataUsingNetworkInfo(trCode, bindData, dhSendData, this, netReqOptions) ) {
			PLog.e(CLASS_TAG, "[요청 서버 이름이 없습니다.]");
			handlingError("", "-1", "", CommonLibUtil.getResourceString(this, "mp_cannot_find_server_name"), netReqOptions);
		}
	}

	@Override
	public synchronized void responseData(int nDataType, String trCode, String resultCode, String resultMsg, NetReqOptions netReqOptions) {
		if( resultMsg != null ) {
			try {
				JSONArray _ja = new JSONArray(); 
				_ja.put(trCode);
				_ja.put(resultCode); 
				_ja.put(resultMsg); 

				switch(nDataType) {
					case 0 :	
						getCurrentMPWebView().getWNInterfaceManager().getInterfaceJS().asyncCommonInterface(
								"wnResponseDataToWeb", _ja.toString(), netReqOptions);
						break;

					case 1  : getCurrentMPWebView().getWNInterfaceManager().getInterfaceJS()
							.wnCommonInterface("wnResponseSocketDataToWeb", _ja.toString(), netReqOptions);
							break;
				}
			} catch (Exception e) {			
				PLog.printTrace(e);
			}
		}
	}

    @Override
	public void handlingError(final String callerServerName, final String trCode, final String errCode, final String errMessage, final NetReqOptions netReqOptions) {

		// Everything runs on the UI thread. The message is escaped for a single-quoted JavaScript
		// string, backslashes first, so "it's" becomes "it\'s" and the backslashes added later are
		// not doubled. One of three callback forms is then chosen and loaded into a web view.
		runOnUiThread(new Runnable(){
			public void run(){
                String tagId = "";
                String userData = "{}";

                // Without request options, the tag is empty and the user data is the empty object
                // "{}".
                if (netReqOptions != null) {
                    tagId = netReqOptions.tagId;
                    userData = netReqOptions.userData;
                }

				// 작은따옴표로 감싼 자바스크립트 문자열에 넣기 위해 메시지를 이스케이프한다.
				String replaceMessage = errMessage.replace("\\", "\\\\").replace("'", "\\'").replace("\n", "\\n");
                String errorCallback = "";

                // The user data is parsed as JSON, and its errorHandler entry names a page
                // function for this request; unparseable data leaves the name empty.
                if(userData != null && userData.length() > 0) {
                    try {
                        errorCallback = new JSONObject(userData).getString("errorHandler");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }

				// Default trCode of the resource update request, used when the server entry has no
				// RESOURCEUPDATEURI of its own.
				String resourceUpdateUri =  "rsc.auto_update";
				MPWebView webview = null;

				try {
					resourceUpdateUri =  (String)commHandle.getSelectedNetInfo(netReqOptions.targetServerName).get("RESOURCEUPDATEURI");
					if(resourceUpdateUri == null || resourceUpdateUri.length() < 1) {
						resourceUpdateUri =  "rsc.auto_update";
					}
				} catch (Exception e) {
					PLog.i(CLASS_TAG, "handlingError ::"+e.toString());
					// If the server lookup throws, the script is sent to the current web view of
					// the top history activity rather than this one.
					webview = ((MainActivity)ActivityHistoryManager.getInstance().getTopActivity()).getCurrentWebView();
				}

				boolean isOldVersion = commHandle.m_bIsOldVersion;
				StringBuffer sbuff = new StringBuffer();

				// In the new version, a failed resource update goes to
				// CBUpdateResourceFilesOnNetworkError(errCode, message) ahead of any per-request
				// handler.
				if (trCode.equals(resourceUpdateUri) && !isOldVersion) {
					sbuff.append("javascript:CBUpdateResourceFilesOnNetworkError('").append(errCode);
					sbuff.append("', '").append(replaceMessage).append("');");
				}
				else if (errorCallback != null && errorCallback.length() > 0 && !isOldVersion) {
					sbuff.append("javascript:").append(errorCallback);
					sbuff.append("('").append(errCode).append("', '").append(replaceMessage).append("');");
				}
				else {
					// The general fallback passes server name, trCode, errCode, message and tag as
					// quoted strings, and the user data as one quoted JSON string literal.
					sbuff.append("javascript:CBCommonNetworkHandlingError('")
						.append(callerServerName).append("', '")
						.append(trCode).append("', '")
						.append(errCode).append("', '")
						.append(replaceMessage).append("', '")
                        .append(tagId).append("', ")
                        .append(JSONObject.quote(userData))
						.append(");");
				}

                if (webview == null) {
                    webview = getCurrentWebView();
                }

                webview.loadUrl(sbuff.toString());
			}
		});
	}

	/**
	 * Turns a key code into the name the page sees in onKey; keys not listed return "undefined",
	 * which onKeyToScript takes as nothing to send.
	 */
	public String getKeyNameFromKeyCode(int keyCode) {
		String _type = "undefined";

		switch (keyCode) {
			case KeyEvent.KEYCODE_MENU :            _type = "menu";    break; // 옵션메뉴 키
			case KeyEvent.KEYCODE_POWER :           _type = "power";break; // 파워 버튼
			case KeyEvent.KEYCODE_BACK :            _type = "back";    break; // 백버튼
			case KeyEvent.KEYCODE_HOME :            _type = "home";break;    // 홈 버튼
			case KeyEvent.KEYCODE_VOLUME_UP : 	    _type = "volume_up";    break; // 볼륨 업 버튼
			case KeyEvent.KEYCODE_VOLUME_DOWN : 	_type = "volume_down";    break; // 볼륨 다운 버튼
			case KeyEvent.KEYCODE_CAMERA: 			_type = "camera";    break; // 카메라 구동 버튼
		}

		return _type;
	}

	/**
	 * Only when the old-version flag is off, a known key produces {"key":name,"event":cbName}.
	 * That JSON is passed inside single quotes to the page's onKey after a 100 ms timeout; unknown
	 * keys send nothing.
	 */
	public void onKeyToScript(int keyCode, KeyEvent event, String cbName) {
		if( !CommonLibHandler.getInstance().m_bIsOldVersion ) {

			String _type = getKeyNameFromKeyCode(keyCode);
			String _exec = null;
            
            if(! _type.equalsIgnoreCase("undefined")) {

                JSONObject _obj = new JSONObject();

                try {
                    _obj.put("key", _type);
                    _obj.put("event", cbName);
                } catch( JSONException e ) { 
                    e.printStackTrace(); 
                }

                _exec = "javascript:setTimeout(function () { onKey('"+ _obj.toString() +"'); }, 100);";
            }

	        if(_exec != null) {
				final String __exec = _exec;
				runOnUiThread( new Runnable() {
					@Override
					public void run() {
						getCurrentWebView().loadUrl( __exec);
					}
				} );
	        }
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		onKeyToScript(keyCode, event, "keydown");
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {

		// In the old version only the back key has a long-press script, and returning true
		// consumes the event; other keys fall through to the default handling with no script.
		if( CommonLibHandler.getInstance().m_bIsOldVersion ) {
			if( keyCode == KeyEvent.KEYCODE_BACK ) {
	
			    runOnUiThread( new Runnable() {
					@Override
					public void run() {
						getCurrentWebView().loadUrl("javascript:setTimeout(function () { onBackKeyLongPress(); }, 100);");
					}
				});
	
				return true;
			}
		}
		else { 		onKeyToScript(keyCode, event, "keylongpress"); }

		return super.onKeyLongPress(keyCode, event);
	}

	@Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
		onKeyToScript(keyCode, event, "keyup");

		// In addition to the generic key-up event, the menu key also calls the page's onOptionMenu
		// in both versions.
		if(keyCode == KeyEvent.KEYCODE_MENU) {
			runOnUiThread( new Runnable() {			
				@Override
				public void run() {
					getCurrentWebView().loadUrl("javascript:setTimeout(function () { onOptionMenu(); }, 100);" );
				}
			} );
		}

		return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyMultiple(int keyCode, int repeatCount, KeyEvent event) {
		onKeyToScript(keyCode, event, "keymultiple");
		return super.onKeyMultiple(keyCode, repeatCount, event);
	}

	@Override
	public void onBackPressed() { 
		// super is not called, so a back press does not finish the activity by itself here. In the
		// old version the page's onHistoryBackPage runs after 500 ms; in the new version this
		// method does nothing, and back reaches the page through the key events above.
		if( CommonLibHandler.getInstance().m_bIsOldVersion ) {
	
		    runOnUiThread( new Runnable() {
				@Override
				public void run() {
					getCurrentWebView().loadUrl("javascript:setTimeout(function () { onHistoryBackPage(); }, 500);");
				}
			});
	
			// 확장 작업..
			invokeDynamicClassMethod("onExtendBackPressed", null);
		}
	}
	

	@Override
	public void onUserInteraction() {
		super.onUserInteraction();

		// Each user touch or key is reported to the registered handler, if there is one.
		if (mEventHandler != null) {
			Message msg = mEventHandler.obtainMessage(0, "onUserInteraction");
			mEventHandler.sendMessage(msg);
		}
	}


	/**
	 * Shared connection used by MediaScanManager callbacks. Any previous connection is
	 * disconnected and replaced before each new scan, and MediaScanManager clears it when a scan
	 * completes.
	 */
	private MediaScannerConnection msc = null;
	/**
	 * Output file of the last crop that did not overwrite its source; request 61467 scans this
	 * path.
	 */
	private String mCropedPath = null;
	/**
	 * Scans one file, reads its MediaStore photo data, and sends it to the GetPhoto_Callback
	 * function. Connecting starts in the constructor, so creating an instance starts the whole
	 * exchange; it disconnects after reporting.
	 */
	public class CropMediaScanner implements MediaScannerConnection.MediaScannerConnectionClient{
		private File mTargetFile = null;
		private MediaScannerConnection mConnection;

		public CropMediaScanner(Context mContext, File targetFile){
			this.mTargetFile = targetFile;
			this.mConnection = new MediaScannerConnection(mContext, this);
			this.mConnection.connect();
		}

		@Override
		public void onMediaScannerConnected() {

			mConnection.scanFile(mTargetFile.getAbsolutePath(), null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			JSONArray photo = CommonLibUtil.getJSONdata(MainActivity.this, uri, "PHOTO");
			JSONObject returnValue=new JSONObject();
			try {
				String status = "FAIL";

				// An empty JSONArray prints as "[]" (two characters), so a length above 2 means at
				// least one photo was found.
				if (photo.toString().length() > 2)
					status = "SUCCESS";
	
				returnValue.put("status", status);					
				returnValue.put("files", photo);

			} catch (JSONException e1) {
				e1.printStackTrace();
			}

			StringBuffer sb = new StringBuffer("javascript:");
			sb .append ((String)mParams.getParam("GetPhoto_Callback")). append ( "( ");
			sb .append(returnValue.toString() ) .append ("");
			sb .append ( ")");
			PLog.d( "TAG", sb.toString() );
	
			final String ImageParams = sb.toString();
		    runOnUiThread( new Runnable() {	
				@Override 
				public void run() {
					getCurrentWebView().loadUrl( ImageParams );
				}
			} );

			mConnection.disconnect();
		}
	}

	/**
	 * Writes the bitmap as a JPEG at quality 100, creating the file first. Any failure, including
	 * a missing parent directory, is only printed, and the stream is left open if compress throws.
	 */
	private void storeCropImage(Bitmap bitmap, String filePath) {
	    File copyFile = new File(filePath);
	    BufferedOutputStream out = null;

	    try {
	        copyFile.createNewFile();
	        out = new BufferedOutputStream(new FileOutputStream(copyFile));
	        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

	        out.flush();
	        out.close();

	    } catch (Exception e) {
	        e.printStackTrace();
	    }
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions,
										   int[] grantResults) {
		PLog.d(CLASS_TAG,"AbstractActivity onRequestPermissionsResult");
		// Only request code 999 with a registered listener is handled; the listener hears granted
		// only when verifyPermissions accepts every result.
		if(requestCode == 999
				&& mRequestPermissionsListener != null) {
			if (PermissionUtil.verifyPermissions(grantResults))
				mRequestPermissionsListener.permissionGranted();
			else
				mRequestPermissionsListener.permissionDenied();
		}
	}

	/**
	 * Handles every activity result in a fixed order. The saved back parameters are merged and the
	 * page's onRestorePage is called. Then the result for the request code is sent to the matching
	 * page callback: success cases carry file details and cancel cases carry status FAIL. Finally
	 * the plugin manager and, in the old version, the extension class see the result.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		PluginManager pl;

		ActivityHistoryManager.getInstance().removeLoadingDialog();

		PLog.i( CLASS_TAG, "-- onActivityResult() [" + (String)mParams.getParam("TARGET_URL") + "], " +
				"requestCode["+requestCode+"], " + "resultCode["+resultCode+"]" );

		commHandle = CommonLibHandler.getInstance();

		String orgParams = getParamsHashMap();
		// The back parameter is cleared as soon as it is read, so it is merged into this activity
		// only once.
		String backParams = commHandle.getBackParameter();
		commHandle.setBackParameter("");
		String newParams = "";

		// "%26" is a percent-encoded '&', so "a=1" plus back parameters "b=2" give "a=1%26b=2";
		// the combined text is only used to decide whether to log.
		if( orgParams != null && orgParams.equals("") == false)
			newParams = orgParams+"%26";

		if( backParams != null && backParams.equals("") == false) {    	
			newParams = newParams + backParams;

			// Back parameters go into this activity's map and into every MPWebView in the flipper,
			// so all tabs see the returned values.
			addParamsHashMap( backParams );
			ViewFlipper viewStack = getSubViewFlipper();
			int mpViewCount = viewStack.getChildCount();
			for( int i = 0; i < mpViewCount; i++ ) {
				View sView = viewStack.getChildAt(i);
				if( sView instanceof MPWebView ) { 
					MPWebView cView = (MPWebView) sView;	    		
					cView.putParameters( backParams ); 
				}
			}
		}

		try {

			if( newParams != null && newParams.equals("") == false ) {
				PLog.i( CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////" );  
			}
	
			PLog.i( CLASS_TAG, "// Activity Restore Parameter["
					+ ( backParams.trim().equals("") ? "" : backParams ) + "]");
			PLog.i( CLASS_TAG, "////////////////////////////////////////////////////////////////////////////////" );
		} catch( Exception e ) { PLog.printTrace(e); }
	
		// UI_THREAD 설정이 "N"이면 현재 스레드에서, 아니면 UI 스레드에서 onRestorePage()를 호출한다.
		String uiThread = CommonLibUtil.getVariableFromStorage("UI_THREAD", getApplicationContext());
		// With UI_THREAD set to "N", onRestorePage is called on the calling thread and the cache
		// is kept; any other value posts a cache clear plus the call to the UI thread.
		if(uiThread != null && uiThread.equalsIgnoreCase("N")) {
			getCurrentWebView().loadUrl("javascript:onRestorePage();" );
		}
		else {
			 runOnUiThread( new Runnable() {
					@Override
					public void run() {
						getCurrentWebView().clearCache(true);
						getCurrentWebView().loadUrl("javascript:onRestorePage();" );
					}
			});
		}
	
		if( resultCode == Activity.RESULT_OK ) {
			switch (requestCode) {
				// take photo
				case 61448: {
					// Camera photo taken: with TakePhoto_EDIT "Y" the picture is cropped in place
					// under request 61465, otherwise it is scanned straight away.
					String path = (String)mParams.getParam("TakePhoto_URI");

					String isEdit = (String)mParams.getParam("TakePhoto_EDIT");
					if (!TextUtils.isEmpty(isEdit) && isEdit.equals("Y")) {
						Uri uri = null;
						// An empty TakePhoto_URI leaves the crop input null; a non-empty one has
						// its parent directories created before use.
						if (path.length() != 0) {
							File file = new File(path);
							file.getParentFile().mkdirs();
							uri = Uri.fromFile(file);
						}
						crop(uri, 61465, true);
					} else {			

						// Only one scan connection is kept, so any earlier one is dropped before
						// MediaScanManager is created to use the shared field.
						if( msc != null ) { msc.disconnect();  msc = null; } 

						if( msc == null ) {
							String storage = (String)mParams.getParam("TARGET_STORAGE");
							// Storage counts as internal unless TARGET_STORAGE is null, empty or
							// "EXTERNAL" in any letter case; "INTERNAL" and any other value give
							// true.
							boolean isInternal = (storage == null || storage.equals("") || storage.equalsIgnoreCase("EXTERNAL")) ? false : true;
							MediaScanManager scanManager = new MediaScanManager("PHOTO", path, path, isInternal);
							msc = new MediaScannerConnection(MainActivity.this, scanManager);
						}
	
						msc.connect();
					}
					break;
				}
	
					// take video
				case 61449: {
					if( msc != null ) { msc.disconnect();  msc = null; } 
	
					if( msc == null ) { 

						// The recorded video's real path comes from the returned data URI, and
						// TakeMovie_URI decides whether it is renamed or copied in
						// MediaScanManager.
						String orgPath = CommonLibUtil.getRealPathFromURI( MainActivity.this, data.getData());
						String newPath = (String)mParams.getParam("TakeMovie_URI");
						String storage = (String)mParams.getParam("TARGET_STORAGE");
						// Unlike the photo case, only an exact "EXTERNAL" counts as external here;
						// "external" in lower case gives internal storage.
						boolean isInternal = (TextUtils.isEmpty(storage) || storage.equals("EXTERNAL")) ? false : true;
						MediaScanManager scanManager = new MediaScanManager("MOVIE", orgPath, newPath, isInternal);
						msc = new MediaScannerConnection(this, scanManager);
					}

					msc.connect();
					break;
				}
	
					// make copy voice
				case 61450: {
					String path_ = CommonLibUtil.getRealPathFromURI(MainActivity.this, Uri.parse(data.getStringExtra("TakeVoice_URI")));

					File saveFile = null;
					// The recording is moved by swapping the external files directory prefix for
					// the internal one, copying the file there and deleting the source.
					String target = path_.replace(CommonLibHandler.getInstance().getExternalFilesDir(),
													CommonLibHandler.getInstance().getInternalFilesDir());
					try {
						FileIoUtil.copyFile(path_, target, "YES");
						FileIoUtil.removeFile(path_);
						saveFile = new File(target);
					} catch (IOException e) {
						e.printStackTrace();
					}

					if(saveFile != null) {
						JSONObject jsonData = new JSONObject();
						if(saveFile.exists()) {
							try {
								String size = String.valueOf(saveFile.length());
								Date lastModifyDate = new Date(saveFile.lastModified());
								// Timestamps are formatted as yyyyMMddHHmmss in local time, for
								// example 20240131093005, and created and updated get the same
								// value.
								SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
								String lastModify =  format.format(lastModifyDate);
								String targetname = saveFile.getName();

								String source = saveFile.getAbsolutePath();
								String alias = IOUtils.getSchemeFromFullpath(source);
								String path = IOUtils.getRelativePathFromFullpath(source);

								jsonData.put("status", "SUCCESS");
								jsonData.put("source", source);
								jsonData.put("alias", alias);
								jsonData.put("path", path);
								jsonData.put("size", size);
								jsonData.put("created", lastModify);
								jsonData.put("updated", lastModify);
								jsonData.put("name", targetname);

							} catch (Exception e) {
								try {
									jsonData.put("status", "FAIL");
									jsonData.put("error", e.getLocalizedMessage());
								} catch (JSONException e1) {

									e1.printStackTrace();
								}
							}

							StringBuffer callback = new StringBuffer("javascript:");
							callback.append((String)mParams.getParam("TakeVoice_Callback")).append("(");
							callback.append(jsonData.toString()).append(")");

							final String callbackString = callback.toString();
							runOnUiThread( new Runnable()
							{
								@Override
								public void run() { getCurrentWebView().loadUrl( callbackString ); }
							} );
						}
					}
					break;
				}

				// security keyboard
				case 61453: {
					try {
						// The extension class receives the keyboard result through
						// wnCBSecurityKeyboard(Intent); a new extension instance is built for this
						// call and not cached.
						Class<?> extClass = Class.forName(commHandle.g_strExtWNIClassPackageName);
						Constructor<?> cons = extClass.getConstructor(AbstractActivity.class, WebView.class);
						Object extInterface = cons.newInstance(MainActivity.this, getCurrentWebView());

						Method targetMethod = extClass.getMethod("wnCBSecurityKeyboard", Intent.class);
						targetMethod.invoke(extInterface, data);
					} catch (Exception e) {
						PLog.printTrace(e);
					}

					// Focus is given back to the web view and the soft keyboard is hidden so that
					// only the secure keyboard's input remains.
					getCurrentWebView().setFocusable(true);
					getCurrentWebView().setFocusableInTouchMode(true);
					getCurrentWebView().requestFocus(View.FOCUS_DOWN);

					InputMethodManager mgr = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
					mgr.hideSoftInputFromWindow(getCurrentWebView().getWindowToken(), 0);
					break;
				}

				// take media
				case 61466: {

					JSONArray photoData = CommonLibUtil.getJSONdata(MainActivity.this, data.getData(), "PHOTO");
					JSONArray movieData = CommonLibUtil.getJSONdata(MainActivity.this, data.getData(), "MOVIE");
					JSONObject returnValue=new JSONObject();
					try {
						String status = "FAIL";
						JSONArray result = photoData;
						// Success needs a non-empty photo or movie list; the movie list is
						// reported when it has entries, otherwise the photo list, which may be
						// empty on FAIL.
						if (photoData.toString().length() > 2 || movieData.toString().length() > 2) {
							status = "SUCCESS";
							if (movieData.length() > 0) {
								result = movieData;
							}
						}


						returnValue.put("status", status);
						returnValue.put("files", result);

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					StringBuffer sb = new StringBuffer("javascript:");
					sb .append ((String)mParams.getParam("GetMedia_Callback")). append ( "( ");
					sb .append(returnValue.toString() ) .append ("");
					sb .append ( ")");
					PLog.d( "TAG", sb.toString() );

					final String Params = sb.toString();
					runOnUiThread( new Runnable() {
						@Override
						public void run() {
							getCurrentWebView().loadUrl( Params );
						}
					} );

					break;
				}


				// select movie
				case 61445 : {

					JSONArray movie = CommonLibUtil.getJSONdata(MainActivity.this, data.getData(), "MOVIE");
					JSONObject returnValue = new JSONObject();
					try {
						String status = "FAIL";

						if (movie.toString().length() > 2)
							status = "SUCCESS";

						returnValue.put("status", status);
						returnValue.put("files", movie);

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					StringBuffer sb1 = new StringBuffer("javascript:");
					sb1.append((String) mParams.getParam("GetMovie_Callback")).append("( ");
					sb1.append(returnValue.toString()).append("");
					sb1.append(")");
					PLog.d("TAG", sb1.toString());

					final String MmovieParams = sb1.toString();
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							getCurrentWebView().loadUrl(MmovieParams);
						}
					});
					break;
				}

				// select multiple photos
				case 61446 : {
					// The picker returns its selection as JSON array text under "images"; it is
					// parsed so "files" holds a real array, and the status is SUCCESS even for an
					// empty list.
					String jsonValue = data.getStringExtra("images");
					JSONObject returnValue1=new JSONObject();
					try {
						returnValue1.put("status", "SUCCESS");
						returnValue1.put("files", new JSONArray( jsonValue ));

					} catch (JSONException e1) {
						e1.printStackTrace();
					}
					StringBuffer sb1=new StringBuffer("javascript:");
					sb1 .append ( (String)mParams.getParam("PhotoList_Callback")) .append ("(");
					sb1 .append( returnValue1.toString() ) .append (")");
					final String ImageMultiParams = sb1.toString();	

					runOnUiThread( new Runnable() {			
						@Override
						public void run() {
							getCurrentWebView().loadUrl(ImageMultiParams); 
						}
					} );
	
					break;
				}


				// select image
				case 61444: {

					String isEdit = (String)mParams.getParam("TakePhoto_EDIT");
					if (!TextUtils.isEmpty(isEdit) && isEdit.equals("Y")) {
						// With editing on, the chosen image is cropped into a separate "_crop.png"
						// file, and the break skips the direct callback; the result comes later
						// through request 61467.
						crop(data.getData(), 61467, false);
						break;
					}

					JSONArray photo = CommonLibUtil.getJSONdata(MainActivity.this, data.getData(), "PHOTO");
					JSONObject returnValue2=new JSONObject();
					try {
						String status = "FAIL";

						if (photo.toString().length() > 2)
							status = "SUCCESS";

						returnValue2.put("status", status);
						returnValue2.put("files", photo);

					} catch (JSONException e1) {
						e1.printStackTrace();
					}

					StringBuffer sb3 = new StringBuffer("javascript:");
					sb3 .append ( (String)mParams.getParam("GetPhoto_Callback") ). append ( "( ");
					sb3 .append(returnValue2.toString() ) .append ("");
					sb3 .append ( ")");
					PLog.d( "TAG", sb3.toString() );

					final String ImageParams = sb3.toString();	
					runOnUiThread( new Runnable()
					{			
						@Override
						public void run() {
							getCurrentWebView().loadUrl( ImageParams ); 
						}
					} );
					break;
				}


				// select voice
				case 61454: {

					// The voice list is turned into text first, so "files" carries a JSON string
					// instead of an array, and a length above 2 (longer than "[]") means success.
					String voice = CommonLibUtil.getJSONdata(
							MainActivity.this, data.getData(), "VOICE").toString();
					JSONObject returnValue3=new JSONObject();
	
					try {
						String status = "FAIL";
						if (voice.length() > 2)
							status = "SUCCESS";
	
						returnValue3 .put ("status", status);
						returnValue3 .put ("files", voice);
	
					} catch (JSONException e1) {
						e1.printStackTrace();
					}
	
					StringBuffer sb4=new StringBuffer("javascript:");
					sb4 .append (  (String)mParams.getParam("GetVoice_Callback") ) . append ( "( " );
					sb4 .append(returnValue3.toString() ).  append ("");
					sb4 .append ( ")");
					PLog.d( "TAG", sb4.toString() );	
	
					final String VoiceParams = sb4.toString();
					runOnUiThread( new Runnable()
					{			
						@Override
						public void run() {
							getCurrentWebView().loadUrl( VoiceParams ); 
						}
					} );
					break;
				}

				// crop image
				case 61465: {
					// Cropped photo written over TakePhoto_URI: it is scanned the same way as an
					// uncropped camera photo.
					String path = (String)mParams.getParam("TakePhoto_URI");

					if (msc != null) {
						msc.disconnect();
						msc = null;
					}

					if (msc == null) {
						String storage = (String) mParams.getParam("TARGET_STORAGE");
						boolean isInternal = (storage == null || storage.equals("") || storage.equalsIgnoreCase("EXTERNAL")) ? false : true;
						MediaScanManager scanManager = new MediaScanManager("PHOTO", path, path, isInternal);
						msc = new MediaScannerConnection(MainActivity.this, scanManager);
					}

					msc.connect();
					break;
				}

				// crop selected image
				case 61467: {
					// Scans the crop output recorded by crop, and CropMediaScanner reports it to
					// GetPhoto_Callback.
					File file = new File(mCropedPath);
					new CropMediaScanner(this, file);
					break;
				}

				default:
					PLog.i( CLASS_TAG, "// Here is default of MainActivity" );
					break;
			}
		}
		else {
			switch (requestCode) {
				case 61448: {//Photo
					String path = (String)mParams.getParam("TakePhoto_URI");
					try {
                        String storage = (String) mParams.getParam("TARGET_STORAGE");
                        // When storage is "INTERNAL", the target path is mapped into the internal
                        // files directory before its parent is checked.
                        if (!TextUtils.isEmpty(storage) && storage.equals("INTERNAL")) {
                            path = path.replace(CommonLibHandler.getInstance().getExternalFilesDir(),
                                    CommonLibHandler.getInstance().getInternalFilesDir());
                        }


                        // A directory made for the capture is deleted if it is still empty after
                        // the cancel; a failure there is only logged.
                        File file = new File(path);
						if (file.getParentFile() != null) {
							if (file.getParentFile().list().length == 0) {
								file.getParentFile().delete();
							}
						}

					} catch (Exception e) {
						Log.e(CLASS_TAG, "error: " + e.getMessage());
					}

					// The page's TakePhoto_Callback always receives
					// {"status":"FAIL","error":"canceled"} when the camera returns without
					// RESULT_OK.
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{					
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", "FAIL");
								obj.put("error", "canceled");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							StringBuffer sb1 = new StringBuffer("javascript:");
							sb1 .append ((String)mParams.getParam("TakePhoto_Callback")). append ( "( ");
							sb1 .append(obj.toString() ) .append ("");
							sb1 .append ( ")");
							PLog.d( "TAG", sb1.toString() );	 

							getCurrentWebView().loadUrl( sb1.toString() ); 
						}
					} );
					break;
				}

				// take video
				case 61449: {
                    String path = (String)mParams.getParam("TakeMovie_URI");
                    try {
                        String storage = (String) mParams.getParam("TARGET_STORAGE");
                        if (!TextUtils.isEmpty(storage) && storage.equals("INTERNAL")) {
                            path = path.replace(CommonLibHandler.getInstance().getExternalFilesDir(),
                                    CommonLibHandler.getInstance().getInternalFilesDir());
                        }

                        File file = new File(path);
                        if (file.getParentFile() != null) {
                            if (file.getParentFile().list().length == 0) {
                                file.getParentFile().delete();
                            }
                        }

                    } catch (Exception e) {
                        Log.e(CLASS_TAG, "error: " + e.getMessage());
                    }

					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{				
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", "FAIL");
								obj.put("error", "canceled");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							
							StringBuffer sb2 = new StringBuffer("javascript:");
							sb2 .append ((String)mParams.getParam("TakeMovie_Callback")). append ( "( ");
							sb2 .append(obj.toString() ) .append ("");
							sb2 .append ( ")");

							getCurrentWebView().loadUrl( sb2.toString() ); 
						}
					} );
					break;
				}

				// make copy voice
				case 61450:
					runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{				
							JSONObject obj = new JSONObject();
							try {
								obj.put("status", "FAIL");
								obj.put("error", "canceled");
							} catch (JSONException e) {
								e.printStackTrace();
							}

							StringBuffer sb2 = new StringBuffer("javascript:");
							sb2 .append ((String)mParams.getParam("TakeVoice_Callback")). append ( "(");
							sb2 .append(obj.toString() ) .append (")");
							Log.d("ACTY_TAKE_VOICE", "ACTY_TAKE_VOICE:: result cancel..." + sb2.toString());
							getCurrentWebView().loadUrl( sb2.toString() );
						}
					} );
					break;
	
				// System intents have no page callback, so their non-OK results are only logged.
				case 61457: PLog.i( "onActivityResult", "SYS_CALL" ); break;
				case 61458: PLog.i( "onActivityResult", "SYS_CALL_MARKET" ); break;
				case 61459: PLog.i( "onActivityResult", "SYS_ANOTHER_APP" ); break;
				case 61460: PLog.i( "onActivityResult", "SYS_CONNECT_MAP" ); break;
				case 61461: PLog.i( "onActivityResult", "SYS_SEND_MAIL" ); break;
				case 61462: PLog.i( "onActivityResult", "SYS_SEND_MSG" ); break;
				case 61463: PLog.i( "onActivityResult", "SYS_URL" ); break;
	
				default:
					break;
			}
		}

		pl = PluginManager.getInstance();
		// Plugins see every result, whatever the request code or result code.
		pl.pluginActivityResult(requestCode, resultCode, data, this, currentMPWebView);

		// 이전 버전일 때만 확장 클래스의 onExtendActivityResult를 호출한다.
		if( CommonLibHandler.getInstance().m_bIsOldVersion ) {
			try {
				Class<?> klass = Class.forName(commHandle.g_strExtWNIClassPackageName);
				Class<?> noparams[] = {AbstractActivity.class, WebView.class};

				Constructor<?> cons = klass.getConstructor(noparams);
	
				Object[] _params1 = { MainActivity.this, getCurrentWebView() };
				Object extWNInterface = cons.newInstance(_params1);
	
				// The lookup uses boxed Integer parameter types, so the extension must declare
				// onExtendActivityResult(Integer, Integer, Intent) to be found.
				Method targetMethod = klass.getMethod("onExtendActivityResult", new Class[]{Integer.class,Integer.class,Intent.class});
	
				Object[] _params2 = {requestCode, resultCode, data};
				targetMethod.invoke( extWNInterface, _params2);
	
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
	}

	/**
	 * Starts the system crop activity for a 1:1 crop scaled to 90x90 in PNG format, and returns
	 * its result under the given request code. With isOverwrite the crop writes back to the input
	 * URI. Otherwise it writes a sibling file, for example "/d/IMG_1.jpg" to "/d/IMG_1_crop.png",
	 * and records that path.
	 */
	private void crop(Uri uri, int requestCode, boolean isOverwrite) {
		Intent intent = new Intent("com.android.camera.action.CROP");
		intent.setDataAndType(uri, "image/*");

		intent.putExtra("outputX", 90);
		intent.putExtra("outputY", 90);
		intent.putExtra("aspectX", 1);
		intent.putExtra("aspectY", 1);
		intent.putExtra("scale", true);
		intent.putExtra("outputFormat", Bitmap.CompressFormat.PNG.toString());

		if (!isOverwrite) {
			String realPath = CommonLibUtil.getRealPathFromURI(this, uri);
			File file = new File(realPath);
	        PLog.d("MainActivity", "crop filePath: " + file.getParentFile().getAbsolutePath());

	        String justName = file.getName();
	        int pos = justName.lastIndexOf(".");
	        // pos > 0 keeps a name that starts with a dot whole, so ".img" becomes
	        // ".img_crop.png".
	        if (pos > 0) {
	            justName = justName.substring(0, pos);
	        }
	        PLog.d("MainActivity", "crop justName: " + justName);

	        File cropFile = new File(file.getParentFile().getAbsolutePath(), justName + "_crop.png");
			Uri outputUri = Uri.fromFile(cropFile);
			intent.putExtra("output", outputUri);

			mCropedPath = cropFile.getAbsolutePath();
		} else {
			intent.putExtra("output", uri);
		}

		startActivityForResult(intent, requestCode);
	}

	public RelativeLayout getMainLayout() {	return mainLayout; }

	public ViewFlipper getSubViewFlipper() { return subViewFlipper; }

	public ImageView getFakeImageView() { return fakeImgView; }

	public void setFakeImageView( ImageView iv ) { fakeImgView = iv; }

	public MPWebView getCurrentWebView() { return getWebView(); }

	/**
	 * Never returns null. With no current view, or when the current view is an ImageView, a new
	 * MPWebView is created that is not in any layout, so scripts loaded into it reach no visible
	 * page.
	 */
	public MPWebView getWebView() {
		MPWebView mpWebView;

		View currView = getCurrentMPWebView();
		if( currView == null || currView instanceof ImageView ) mpWebView = new MPWebView(MainActivity.this);
		else mpWebView = (MPWebView)currView;

		// Each call sets the returned view's background to fully transparent (color value 0).
		mpWebView.setBackgroundColor(0);

		return mpWebView;
	}

	public WNInterfaceManager getCurrentWNInterfaceManager() {
		WNInterfaceManager ifm = null;

		MPWebView mpWebView = getCurrentMPWebView(); 
		// Returns null when there is no current web view, unlike getWebView.
		if( mpWebView != null ) { ifm = mpWebView.getWNInterfaceManager(); }

		return ifm;
	}

	/**
	 * Dismisses any dialog held so far before keeping the new one; passing null just dismisses and
	 * clears it.
	 */
	public void setLoadingProgressDialog( LoadingProgressDialog proDialog ) {

		if( loadingProgressDialog != null ) {
			loadingProgressDialog.dismiss();
			loadingProgressDialog = null;
		}

		loadingProgressDialog = proDialog;
	}

	public LoadingProgressDialog getLoadingProgressDialog() {
		return loadingProgressDialog;
	}

	@Override
	public void onRestoreActivity(Parameters params) {

	}

	/**
	 * The projection order DATA, DISPLAY_NAME, DATE_MODIFIED, SIZE, ORIENTATION defines the column
	 * indexes 0 to 4 that callers read.
	 */
	private Cursor getMediaInfo(Uri uri) {
		String[] proj = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_MODIFIED,
				MediaStore.Images.Media.SIZE, MediaStore.Images.Media.ORIENTATION
		};

		Cursor cursor = getContentResolver().query(uri, proj, null, null, null);
		return cursor;
	}

	private Cursor getMediaInfo(String path) {
		String[] proj = { MediaStore.Images.Media.DATA,
				MediaStore.Images.Media.DISPLAY_NAME,
				MediaStore.Images.Media.DATE_MODIFIED,
				MediaStore.Images.Media.SIZE,
				MediaStore.Images.Media.ORIENTATION
		};

		// The path is matched with SQL LIKE against external images, so an underscore or percent
		// sign in it acts as a wildcard.
		String arg1 = MediaStore.Images.Media.DATA + " like ?";
		String[] arg2 = {path};

		Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI , proj,  arg1, arg2, null);
		return cursor;
	}

	// uri를 받아 결과를 javascript로 던져줌.
	public class MediaScanManager implements MediaScannerConnection.MediaScannerConnectionClient {
		/**
		 * Scans one captured file through the shared msc connection, then reports it to
		 * TakeMovie_Callback or TakePhoto_Callback. Movies are renamed or copied first, and
		 * internal photos are moved first. Callers must assign msc before connect, because
		 * onMediaScannerConnected goes through that field.
		 */
		private String mMediaType = null;
		private String mOrgPath = null;
		/**
		 * Shown only while a movie is copied to a full target path.
		 */
		private ProgressDialog mProgressDialog = new ProgressDialog(MainActivity.this);
		private boolean mIsInternal = false;
		private String mNewPath = null;

		public MediaScanManager(String mediaType, String orgPath, String newPath, boolean isInternal) {
			this.mMediaType = mediaType;
			this.mOrgPath = orgPath;
			this.mNewPath = newPath;
			this.mIsInternal = isInternal;
		}

		@Override
		public void onMediaScannerConnected() {
			msc.scanFile(mOrgPath, null);
		}

		@Override
		public void onScanCompleted(String path, Uri uri) {
			// Values below 10^12 are taken as seconds and multiplied by 1000, so 1500000000
			// becomes 1500000000000 ms before formatting; millisecond values pass unchanged.
			long timeCheck = 1000000000000L;
			JSONObject jsonData = new JSONObject();

			if(mMediaType.equals("MOVIE")) {
				File saveFile = new File(mOrgPath);
				if(saveFile.exists()) {

					String renamePath = null;
					String copyPath = null;

					// Without a new path, a .3gp or .mov name is renamed to .mp4 (every occurrence
					// of the extension text is replaced); other names are kept.
					if (TextUtils.isEmpty(mNewPath)) {
						if (mOrgPath.contains(".3gp")) {
							renamePath = mOrgPath.replace(".3gp", ".mp4");
						} else if (mOrgPath.contains(".mov")) {
							renamePath = mOrgPath.replace(".mov", ".mp4");
						}
					} else {
						// A new path with no separator is a bare file name placed next to the
						// original: "/d/VID.3gp" with "clip" becomes "/d/clip.mp4".
						if (mNewPath.indexOf(File.separator) < 0) {
							String[] pathArray = mOrgPath.split(File.separator);
							renamePath = mOrgPath.substring(0, mOrgPath.indexOf(pathArray[pathArray.length - 1])) + mNewPath + ".mp4";

						} else {
							copyPath = mNewPath;
						}
					}

					if (renamePath != null) {
						File changeFile = new File(renamePath);
						// If the rename fails, the original file is still reported.
						if (saveFile.renameTo(changeFile)) {
							saveFile = changeFile;
						}
					}

					if (copyPath != null) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								mProgressDialog.setMessage(CommonLibUtil.getResourceString(MainActivity.this, "mp_please_wait"));
								mProgressDialog.show();
							}
						});

						try {
							if (mIsInternal) {
								// For internal storage the copy target is mapped from the external
								// files directory to the internal one; after the copy a thumbnail
								// is made and the original is deleted.
								copyPath = mNewPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), CommonLibHandler.getInstance().getInternalFilesDir());
							}
							FileIoUtil.copyFile(mOrgPath, copyPath, "YES");
							CommonLibUtil.createVideoThumbnail(MainActivity.this, copyPath);
							FileIoUtil.removeFile(mOrgPath);
							saveFile = new File(copyPath);
						} catch (IOException e) {
							e.printStackTrace();
						}

						runOnUiThread(new Runnable() {
							@Override
							public void run() {

								mProgressDialog.dismiss();
								mProgressDialog.cancel();
							}
						});
					}

					// When the movie file is missing, this block is skipped and the callback
					// receives an empty object.
					try {
						String size = String.valueOf(saveFile.length());
						Date lastModifyDate = new Date(saveFile.lastModified());
						String lastModify =  new SimpleDateFormat("yyyyMMddHHmmss").format(lastModifyDate);
						String targetname = saveFile.getName();

						String source = saveFile.getAbsolutePath();
						String webPath = IOUtils.getRelativePathFromFullpath(source);
						String alias = IOUtils.getSchemeFromFullpath(source);

						jsonData.put("status", "SUCCESS");
						jsonData.put("source", source);
						jsonData.put("alias", alias);
						jsonData.put("webpath", webPath);
						jsonData.put("path", webPath);
						jsonData.put("size", size);
						jsonData.put("created", lastModify);
						jsonData.put("updated", lastModify);
						jsonData.put("name", targetname);

					} catch( JSONException e ) {
						try {
							jsonData.put("status", "FAIL");
							jsonData.put("error", e.getLocalizedMessage());
						} catch (JSONException e1) {

							e1.printStackTrace();
						}

					}
				}
			} else if(mMediaType.equals("PHOTO")) {
				File saveFile = null;
				// Internal photos are moved from the external to the internal files directory
				// unless the mapping leaves the path unchanged, and the file itself is described
				// with a "created"/"updated" time.
				if (mIsInternal) {
					String copyPath = mOrgPath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), CommonLibHandler.getInstance().getInternalFilesDir());
					try {
						if (!copyPath.equals(mOrgPath)) {
							FileIoUtil.copyFile(mOrgPath, copyPath, "YES");
							FileIoUtil.removeFile(mOrgPath);
						}
						saveFile = new File(copyPath);
					} catch (IOException e) {
						e.printStackTrace();
					}
				}

				if (saveFile != null) {
					try {
						String source = saveFile.getAbsolutePath();
						String webPath = IOUtils.getRelativePathFromFullpath(source);
						String alias = IOUtils.getSchemeFromFullpath(source);

						jsonData.put("status", "SUCCESS");
						jsonData.put("source", source);
						jsonData.put("alias", alias);
						jsonData.put("webpath", webPath);
						jsonData.put("path", webPath);
						jsonData.put("name", saveFile.getName());
						SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmssSSS");
						long time = saveFile.lastModified();

						if (time < timeCheck) {
							time *= 1000;
						}
						jsonData.put("created", formater.format(time));
						jsonData.put("updated", formater.format(time));
						jsonData.put("size", saveFile.length()+ "");
						jsonData.put("orientation", "");

					} catch (JSONException e) {
						try {
							jsonData.put("status", "FAIL");
							jsonData.put("error", e.getLocalizedMessage());
						} catch (JSONException e1) {

							e1.printStackTrace();
						}

					}
				} else {
					// External photos are described from MediaStore using the scanned URI, with
					// "saveDate" instead of "created"/"updated"; no URI or no row leaves the
					// object empty.
					Cursor cursor = (uri != null) ? getMediaInfo(uri) : null;
					if (cursor != null && cursor.getCount() > 0) {
						try {
							cursor.moveToFirst();
							String source = cursor.getString(0);
							String webPath = IOUtils.getRelativePathFromFullpath(source);
							String alias = IOUtils.getSchemeFromFullpath(source);

							jsonData.put("status", "SUCCESS");
							jsonData.put("source", source);
							jsonData.put("alias", alias);
							jsonData.put("webpath", webPath);
							jsonData.put("path", webPath);
							jsonData.put("name", cursor.getString(1));
							SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmssSSS");
							long time = cursor.getLong(2);

							if (time < timeCheck) {
								time *= 1000;
							}

							jsonData.put("saveDate", formater.format(time));
							jsonData.put("size", cursor.getLong(3));
							jsonData.put("orientation", cursor.getLong(4));

						} catch (JSONException e) {
							try {
								jsonData.put("status", "FAIL");
								jsonData.put("error", e.getLocalizedMessage());
							} catch (JSONException e1) {

								e1.printStackTrace();
							}

						}
					}

					if (cursor != null) {
						cursor.close();
					}
				}
			}

			StringBuffer sb = new StringBuffer();
			// The callback is delayed 200 ms inside the page; a media type other than MOVIE or
			// PHOTO would produce a script with no function name.
			sb.append("javascript:setTimeout(function () {");
			if(mMediaType.equals("MOVIE")) {
				sb .append ((String)mParams.getParam("TakeMovie_Callback")). append ( "( ");
			} else if(mMediaType.equals("PHOTO")) {
				sb .append ((String)mParams.getParam("TakePhoto_Callback")). append ( "( ");
			}

			sb .append(jsonData.toString() ) .append ("");
			sb .append ( ")}, 200);");

			final String resultString = sb.toString();
			runOnUiThread( new Runnable() {
				@Override
				public void run() {
					getCurrentWebView().loadUrl( resultString );
				}
			} );

			PLog.i( "TAG", "onScanCompleted("+ path + ", " + uri + ")" );

			// Clearing the shared field lets the next capture create a new connection.
			if (msc != null) { msc.disconnect();  msc = null; }

		}
	}

	/**
	 * Registers the scanner receiver and creates its dialog only on the first call; it must run
	 * before mediaScanner, which uses the dialog.
	 */
	public void mediaScanner_init() {
		if (mScanning_set) {
			IntentFilter intentFilter = new IntentFilter(Intent.ACTION_MEDIA_SCANNER_STARTED);
			intentFilter.addAction(Intent.ACTION_MEDIA_SCANNER_FINISHED);
			intentFilter.addDataScheme("file");

			registerReceiver(mScanReceiver, intentFilter);

			mScanningProgressDialog = new ProgressDialog(this);
			mScanning_set = false;
		}
	}

	/**
	 * On a scanner-finished broadcast, dismisses the scanning dialog. If a scan was requested, it
	 * then either loads the stored script or queries MediaStore and sends
	 * TakePhoto_Callback('SUCCESS' or 'FAIL', quoted JSON). Started broadcasts only pass the
	 * filter.
	 */
	BroadcastReceiver mScanReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {

			if(Intent.ACTION_MEDIA_SCANNER_FINISHED.equals(intent.getAction())) {
				if (mScanningProgressDialog != null) {
					mScanningProgressDialog.dismiss();
					mScanningProgressDialog.cancel();
				}

				if( mScanning ) {
					// A stored script takes priority; it is cleared on the UI thread after
					// loading, so it runs once.
					if (takeMidea_jsonStr.length() > 0) {
						runOnUiThread(new Runnable() {
							@Override
							public void run() {
								getCurrentWebView().loadUrl( takeMidea_jsonStr );
								takeMidea_jsonStr = "";
							}
						});

					} else {
						long timeCheck = 1000000000000L;
						JSONObject jsonData = new JSONObject();


						String result = "FAIL";

						Cursor cursor = getMediaInfo(takeMidea_path);
						if(cursor.getCount() > 0) {
							try {
								cursor.moveToFirst();

								jsonData.put("path", cursor.getString(0));
								jsonData.put("name", cursor.getString(1));

								SimpleDateFormat formater = new SimpleDateFormat("yyyyMMddHHmmssSSS");
								long time = cursor.getLong(2);

								if (time < timeCheck) {
									time *= 1000;
								}

								jsonData.put("saveDate", formater.format(time));
								jsonData.put("size", cursor.getLong(3));
								jsonData.put("orientation", cursor.getLong(4));

								result = "SUCCESS";
							} catch (JSONException e) {
								PLog.printTrace(e);

								result = "FAIL";
							}
						}

						if (cursor != null) {
							cursor.close();
						}

						// This older form passes the result word and the JSON as two string
						// arguments, with the JSON quoted as a string literal.
						final StringBuffer sb = new StringBuffer("javascript:");
						sb .append ((String)mParams.getParam("TakePhoto_Callback")). append ( "( '");  
						sb .append ( result ). append("', ");
						sb .append(JSONObject.quote(jsonData.toString()) ) .append (")");

						runOnUiThread( new Runnable() { 							
							@Override
							public void run() {
								getCurrentWebView().loadUrl( sb.toString() ); 
							} 
						} );
					}

					mScanning = false;
				}
			}
		}
	};

	/**
	 * Marks a scan as pending, stores the script to run afterwards, shows a dialog that cannot be
	 * cancelled, and broadcasts media-mounted for external storage to start a rescan.
	 */
	public void mediaScanner(String json_str) {
		mScanning = true;
		takeMidea_jsonStr = json_str;

		mScanningProgressDialog.setMessage( CommonLibUtil.getResourceString(this, "mp_media_scanning") );
		mScanningProgressDialog.setCancelable(false);
		mScanningProgressDialog.show();

		Intent intent = new Intent(Intent.ACTION_MEDIA_MOUNTED, Uri.parse("file://" + Environment.getExternalStorageDirectory()));
		intent.putExtra("JSON_DATA", json_str);
		try {
			sendBroadcast(intent);
		} catch (SecurityException e) {
			// If the broadcast is refused, the receiver is called directly with a finished intent,
			// so the dialog closes and the callback still runs.
			mScanReceiver.onReceive(this, new Intent(Intent.ACTION_MEDIA_SCANNER_FINISHED));
		}
	}


	@Override
	public void onFinishedCaptureView() { 
	}


	@Override
	public void onDetachedFromWindow() {

		// If the superclass throws while detaching, the flipper's flipping is stopped and teardown
		// continues.
		try{
			super.onDetachedFromWindow();
		}
		catch (Exception e) {
			getSubViewFlipper().stopFlipping();
		}

		// After this the current view is null, so getWebView hands out a new unattached view.
		if(currentMPWebView != null) {
			currentMPWebView.destroy();
			currentMPWebView = null;
		}
	}

	public MPWebView getCurrentMPWebView() { return currentMPWebView; }

	public void setCurrentMPWebView(MPWebView mpWebView) { currentMPWebView = mpWebView; }


	/**
	 * Rebuilds the overlay text from the history, newest index first and numbered from 1, with the
	 * HTML directory prefix removed. For MainActivity entries it also lists flipper children from
	 * the last down to index 1; index 0 is never listed.
	 */
	public void displayStackInfo() {

		if( !commHandle.g_bIsDiaplayStackInfo || tv == null ) return;

		if( layout != null ) { layout.setVisibility(TextView.VISIBLE); }

		int count = ActivityHistoryManager.getInstance().getActivityHistoryCount();

		StringBuffer sb = new StringBuffer();

		for( int i = count-1; i >= 0; i-- ) {
			String name = ActivityHistoryManager.getInstance().getCurrentAcitvityName(i);
			String str = name.replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");
			sb.append("[" + (i+1) + "] " + str + "\n" );

			Activity act = ActivityHistoryManager.getInstance().getCurrentActivityByIndex(i);
			if( act != null && act instanceof MainActivity ) {
				MainActivity mainAct = (MainActivity)act;

				ViewFlipper viewStack = mainAct.getSubViewFlipper();
				// Children are listed only when there are at least three; with three, lines "(2)"
				// and "(1)" are added.
				if( viewStack != null && viewStack.getChildCount()-1 > 1 ) {
					for( int tab_i = viewStack.getChildCount()-1; tab_i > 0; tab_i-- ) {
						MPWebView tab_wv = (MPWebView)viewStack.getChildAt(tab_i);
						String tmpWinStr = tab_wv.getName();
						String tabStr = tmpWinStr.replaceAll( CommonLibHandler.getInstance().g_strHTMLDirForWeb, "" );
						sb.append("   ->(" + tab_i + ") " + tabStr + "\n");
					}
				}
			}    		
		} 

		tv.setText(sb.toString());
		tv.refreshDrawableState();
	}

	/**
	 * Describes this screen as JSON with key, path, alias, source and action, plus one "tabs"
	 * entry per MPWebView in the flipper. Each tab carries its parameters and orientation. A JSON
	 * error returns whatever was filled in up to that point.
	 */
	public JSONObject getStack2JSON() {

		JSONObject _json = new JSONObject(); 

		try {
			String strPageKey = PathUtils.getRegularPageName((String)getParameters().getParam("TARGET_URL"));
			String strReal_filePath = IOUtils.getRealPath(this, strPageKey);

			_json.put("key", strPageKey);
			_json.put("path", IOUtils.getRelativePathFromFullpath(strReal_filePath)); 
			_json.put("alias", IOUtils.getSchemeFromFullpath(strReal_filePath)); 
			_json.put("source", strReal_filePath); 
			// actionType is turned into the action name through CommonLibUtil, so a non-numeric
			// value would throw NumberFormatException, which the JSON catch does not handle.
			_json.put("action", CommonLibUtil.getActionTypeString(Integer.parseInt(actionType)));

			ViewFlipper viewStack = getSubViewFlipper();
			if( viewStack != null ) {

				int _count = viewStack.getChildCount();
				JSONArray _jsonArray = new JSONArray();

				for(int i = 0; i < _count; i++) {
					View _webview = viewStack.getChildAt(i);

					if( _webview instanceof MPWebView ) {
						JSONObject _tab = new JSONObject();

						String tmpStr = PathUtils.getRegularPageName(((MPWebView)_webview).getName()); 
						String tmpStr2 = IOUtils.getRealPath(this, tmpStr);
						_tab.put("key", tmpStr);
						_tab.put("path", IOUtils.getRelativePathFromFullpath(tmpStr2));
						_tab.put("alias", IOUtils.getSchemeFromFullpath(tmpStr2)); 
						_tab.put("source", tmpStr2);
						_tab.put("param", ((MPWebView)_webview).getParameter().toJSON());
						_tab.put("orient", CommonLibUtil.getOrientation(((MPWebView)_webview).getOrientationType()));
						_jsonArray.put(_tab);
					}
				}

				_json.put("tabs", _jsonArray);

				return _json;
			}
		}
		catch ( JSONException e) { e.printStackTrace(); }

		return _json;
	}


	@Override
	public void onApplicationWillTerminate() {
		// 확장 작업..
		invokeDynamicClassMethod("onExtendApplicationWillTerminate", null);
	}

	/**
	 * In the old version, calls the named extension method with no argument or with one argument
	 * whose declared type is Configuration or otherwise Intent. The result is the method's Boolean
	 * return, defaulting to true when the flag is off or when a reflection step throws.
	 */
	private boolean invokeDynamicClassMethod(String invokeMethod, Object transObject) {

		PLog.i(CLASS_TAG, "-- onResume() [m_bIsOldVersion: " + commHandle.m_bIsOldVersion + "]");

		Object returned = new Boolean(true);
		Method targetMethod;

		if (commHandle.m_bIsOldVersion) {
			try {
				// The extension is built once per activity from the shared class name, with a
				// constructor taking (AbstractActivity, WebView).
				if(extWNInterface == null || klass == null) {
					PLog.i(CLASS_TAG, "-- onResume() [extWNInterface: is null]");
					klass = Class.forName(commHandle.g_strExtWNIClassPackageName);
					extWNInterface = klass.getConstructor(AbstractActivity.class, WebView.class)
							.newInstance(MainActivity.this, getCurrentWebView());
				}

				if (transObject != null) {
					Class transObjectType = Intent.class;
					if (transObject instanceof Configuration) {
						transObjectType = Configuration.class;
					}
					targetMethod = klass.getMethod(invokeMethod, transObjectType);
					PLog.i(CLASS_TAG, "-- onResume() [targetMethod1: " + targetMethod.getName() + "]");
					returned = targetMethod.invoke(extWNInterface, transObject);
				} else {
					targetMethod = klass.getMethod(invokeMethod);
					PLog.i(CLASS_TAG, "-- onResume() [targetMethod2: " + targetMethod.getName() + "]");
					returned = targetMethod.invoke(extWNInterface);
				}
			} catch (Exception e) {
				PLog.printTrace(e);
			}
		}
		return (boolean)(Boolean)returned;
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);

		// The session id is stored in the saved state so that onRestoreInstanceState can put it
		// back if the process is recreated.
		String session = CommonLibUtil.getVariable("JSESSIONID", true);
		outState.putString("JSESSIONID", session);
		PLog.i( CLASS_TAG, "-- onSaveInstanceState()" );
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState) {
		PLog.i( CLASS_TAG, "-- onSaveInstanceState()" );
		super.onRestoreInstanceState(savedInstanceState);
		String session = savedInstanceState.getString("JSESSIONID");
		CommonLibUtil.setVariable("JSESSIONID", session, true);
	}

	// start webview call back
	public void onPageFinished(WebView view, String url) {
		PLog.d(CLASS_TAG,  "onPageFinished");
	}
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		PLog.d(CLASS_TAG,  "onPageStarted");
	}
	/**
	 * Schemes other than file, http, https and about:blank are given to another app via
	 * ACTION_VIEW with request 61463 and reported as handled. If no app can start, the error is
	 * ignored and false lets the web view try the URL itself.
	 */
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		boolean handled = false;
		PLog.d(CLASS_TAG,  "shouldOverrideUrlLoading");

		if( !url.startsWith("file://") && !url.startsWith("http://") && !url.startsWith("https://") 
				&& !url.startsWith("about:blank") )
		{
			try {
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				startActivityForResult(intent, 61463);
				handled = true;
			} catch ( Exception e ) { }
		}

		return handled;
	}

	/**
	 * For a missing asset or local file, the page's onHistoryBackPage is replaced so that back
	 * uses the native history. For http or https failures, an error page with a back button and
	 * the HTML-escaped description and URL is shown. Any exception is ignored and the error is
	 * logged either way.
	 */
	public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
		try {
			if(failingUrl.startsWith("file:///android_asset")) {
	        	String filePath = failingUrl.replace("file:///android_asset/", "");
	        	
	        	AssetManager assets = getAssets();
	        	try {
	                // Opening the asset only tests that it exists; the stream is closed at once.
	                InputStream input = assets.open(filePath);
	                input.close(); 
	            } catch (IOException e) {
					view.loadUrl("javascript:function onHistoryBackPage() { Native.wnActionHistoryBack('', 'DEFAULT'); }");
	                e.printStackTrace();
	            }
	        } else if(failingUrl.startsWith("file://")) {
	        	Uri fileUri = Uri.parse(failingUrl);
	        	String filePath = fileUri.getPath();
	        	File f = new File(filePath);

	        	if(!f.exists()) {
					view.loadUrl("javascript:function onHistoryBackPage() { Native.wnActionHistoryBack('', 'DEFAULT'); }");
	        	}
	        } else if(failingUrl.toLowerCase().startsWith("http://") || failingUrl.toLowerCase().startsWith("https://")) {
	        	// Description and URL are HTML-encoded before being placed into the error page
	        	// markup.
	        	String data = "<html><body><button onclick=\"(function(){ if(Native.wnGetTabPageCount() > 1) Native.wnActionHistoryBack('', 'DEFAULT'); else Native.wnActionHistoryBack('', 'DEFAULT'); })(); return false;\">GO BACK</button><br>" + TextUtils.htmlEncode(String.valueOf(description)) + " : " + TextUtils.htmlEncode(failingUrl) + "</body></html>";
	        	view.loadData(data, "text/html", "utf-8");
	        }
		} catch (Exception ex) {
			// Nothing do to
		}
        PLog.e(CLASS_TAG,  "onReceivedError:" + errorCode + ":" + description);
	}

	/**
	 * Default version = Android KeyEvent decides
	 */
	public boolean shouldOverrideKeyEvent(WebView view, KeyEvent event) { return false; }

	/**
	 * Set when the activity object is created and again by resetElapsedTime; getElapsedTime
	 * returns this timestamp itself, not a difference.
	 */
	private long m_lElapsedTime = System.currentTimeMillis();

	public long getElapsedTime() { return m_lElapsedTime; }
	public void resetElapsedTime() { m_lElapsedTime = System.currentTimeMillis(); }

}
