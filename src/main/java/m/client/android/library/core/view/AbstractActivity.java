/*
 * Serves as the base Activity for library screens. It keeps per-screen state in the shared
 * CommonLibHandler, ActivityHistoryManager and socket managers. onCreate reads the "PARAMS" extra,
 * gives uiParameter the screen's "PARAMETERS" string, takes a class id from a static counter and
 * registers the screen in the history. It starts app setup if the shared handler is not ready.
 * onStart and onStop register and unregister the shared screen on/off receiver, and onDestroy
 * drops the screen's socket and history records. It also exposes a key/value store to callers and
 * a permission check that reports to a stored listener.
 */
package m.client.android.library.core.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.PermissionChecker;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import java.util.ArrayList;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.managers.PluginManager;
import m.client.android.library.core.networks.socket.SocketPacketManager;
import m.client.android.library.core.networks.socket.SocketRealtimePacketManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;

public abstract class AbstractActivity extends Activity implements IClassIDManageable, IActivityNetworkable, IParameterManageable
{
    private String CLASS_TAG = "AbstractActivity";
    // 화면 정보
    protected Parameters mParams = null;
    /**
     * Editable key/value store seeded from "PARAMETERS" in onCreate and extended by back
     * parameters in onActivityResult; it is created only in initParamsHashMap, so the accessors
     * below require onCreate to have run.
     */
    protected Parameters uiParameter  =null;
    /**
     * Stays -1 until addClassId sets 0 for a screen opened with a TARGET_URL or 1 for one named by
     * its class.
     */
    protected int activityType = -1;
    /**
     * Default used when no PARAMS extra arrives; otherwise replaced by the value derived from
     * "ANI_TYPE".
     */
    protected int animationType = 1;
    public String screenName = null;
    
    /**
     * Key for this screen in ActivityHistoryManager and SocketPacketManager; set once in onCreate.
     */
    public int classId = 0;
    public int nLCD_W = 0;
    public int nLCD_H = 0;
    
    /**
     * Kept so a later permission result can be reported to the caller of
     * checkPermissionsFromInterface.
     */
    IRequestPermissionsListener mRequestPermissionsListener = null;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        try {
            // 넘어온 화면 정보를 저장하고, 초기화 한다.
            mParams = (Parameters)this.getIntent().getSerializableExtra("PARAMS");

            // Without the extra, an empty Parameters stands in, so later getParam calls return
            // null instead of throwing.
            if(mParams == null) {
                mParams = new Parameters();
            } else {
                animationType = CommonLibUtil.getAnimationType((String)mParams.getParam("ANI_TYPE"));
            }
        } catch (Exception e) {
            PLog.printTrace(e);
        }

        // Must follow the mParams setup above, since it reads "PARAMETERS" from mParams.
        initParamsHashMap();

        // 화면의 클래스 아이디 부여
        classId = getNextClassId();
        // classId has to be assigned just before this, because addClassId registers the screen in
        // the history under it.
        addClassId();

        // LCD 사이즈 저장
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        // Cached display size; onConfigurationChanged refreshes it.
        nLCD_W = d.getWidth();
        nLCD_H = d.getHeight();

        CommonLibHandler commHandle = CommonLibHandler.getInstance();

        // Missing connection info or extension package name in the shared handler means app setup
        // has not run in this process, so full setup runs; otherwise only the application context
        // is refreshed.
        if(commHandle.netConnInfos == null || commHandle.g_strExtWNIClassPackageName == null) {
            Logger.print("AbstractActivity onCreate netConnInfos: " + commHandle.netConnInfos);
            Logger.print("AbstractActivity onCreate g_strExtWNIClassPackageName: " + commHandle.g_strExtWNIClassPackageName);
            commHandle.processAppInit(this, false);
        } else {
            CommonLibHandler.getInstance().setApplicationContext(this.getApplicationContext());
        }
        
        CommonLibHandler.getInstance().willMoveOtherActivity = false;

        if(mParams != null) {
            // "Y" asks that the screens before this one be removed from the history when it opens.
            if(mParams.getParam("SHOULD_REMOVE_ACTS") != null && ((String)mParams.getParam("SHOULD_REMOVE_ACTS")).equals("Y")) {
                int currActIdx = ActivityHistoryManager.getInstance().getCurrentAcitvityIndex(this);

                // Index 0 means no screen is below this one, so there is nothing to remove.
                if(currActIdx > 0)
                    ActivityHistoryManager.getInstance().removeActivitiesUtilIndex(currActIdx);

                // Blanked so later reads of these Parameters do not see "Y" again.
                mParams.putParam("SHOULD_REMOVE_ACTS", "");
            }
        }
        
        Logger.print("AbstractActivity onCreate called !!");
    }

    @Override
    protected void onPause()
    {
        super.onPause();

        Logger.print("called !!");
    }

    @Override
    protected void onStop()
    {
        super.onStop();
        // Must stay paired with the registration in onStart; unregistering a receiver that is not
        // registered on this context throws IllegalArgumentException.
        unregisterReceiver(CommonLibHandler.getInstance().receiver);

        Logger.print("called !!");
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        
        // Any loading dialog left by the history manager is dismissed once this screen is shown.
        ActivityHistoryManager.getInstance().removeLoadingDialog();
        Logger.print("AbstractActivity onResume called !!");
    }

    @Override
    protected void onStart()
    {
        super.onStart();
        final IntentFilter theFilter = new IntentFilter(Intent.ACTION_SCREEN_ON);
        theFilter.addAction(Intent.ACTION_SCREEN_OFF);

        // The receiver object is shared through CommonLibHandler, and each activity registers it
        // on its own context.
        registerReceiver(CommonLibHandler.getInstance().receiver, theFilter);

        Logger.print("AbstractActivity onStart called !!");
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();

        Logger.print("AbstractActivity onRestart called !!");
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        Logger.print("called !!");
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        // 상태변경이되면, LCD 사이즈 재설정 및 메시지 변경
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        nLCD_W = d.getWidth();
        nLCD_H = d.getHeight();

        // Library messages are reloaded from this context after the configuration change.
        LibDefinitions.setLibDefinitionsMessage(this);
        
        super.onConfigurationChanged(newConfig);
        Logger.print("called !!");
    }

    @Override
    protected void onDestroy() {
        Logger.print("called !!");

        // Packet and realtime records tied to this screen are dropped before the history entry,
        // both keyed by this screen.
        SocketPacketManager.getInstance().removePacketInfoByClassId(getClassId());
        SocketRealtimePacketManager.getInstance().removeRealtimeDistributionInfo(this);

        ActivityHistoryManager.getInstance().removeActivity(this, false);
        ActivityHistoryManager.getInstance().printStack();
        
        super.onDestroy();
    }

    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        
        // A non-empty back parameter string from the shared handler is merged into uiParameter,
        // adding to the values seeded in onCreate.
        String backParam = CommonLibHandler.getInstance().getBackParameter();
        if(backParam != null && backParam.length() > 0) {
            this.addParamsHashMap(CommonLibHandler.getInstance().getBackParameter());
        }
    }


    /////////////////////////////////////////////////////////////////////////////////////
    //
    //  리스너 부분
    //
    /////////////////////////////////////////////////////////////////////////////////////
    // onApplicationWillTerminate 콜 백 메소드
    public abstract void onApplicationWillTerminate();
    // onFinishedCaptureView 콜 백 메소드
    public abstract void onFinishedCaptureView();
    // onRestoreActivity 콜 백 메소드
    public abstract void onRestoreActivity(Parameters params);

    /////////////////////////////////////////////////////////////////////////////////////
    //
    //  파라미터 설정 부분
    //
    /////////////////////////////////////////////////////////////////////////////////////

    /*
     * 넘어온 파라미터 클래스를 가져온다.
     */
    @Override
    public Parameters getParameters()
    {
        return mParams;
    }

    /*
     * 파라메터 클래스를 설정한다.
     */
    public void setParamters(Parameters _params)
    {   
        mParams = _params;
    }

    /*
     * 넘어온 파라메터에서 이전 화면 URLParam 를 가져온다.
     */
    public String getParamsString() {
        // Returns null when the screen was opened without "PARAMETERS".
        return (String)mParams.getParam("PARAMETERS");
    }

    public void setParamsHashMap(String key, String value) {
        PLog.i("WNSetParameter", "WNSetParameter[key = " + key + ", value = " + value+ "]");
        uiParameter.putParam(key, value);
    }

    public String getParamsHashMap(String key) {
        String ret = (String)uiParameter.getParam(key);

        // Missing keys come back as an empty string, so callers never get null.
        if(ret == null) {
            ret = "";
        } else {
            PLog.i("WNGetParameter", "WNGetParameter[" + ret + "]");
        }

        return ret;
    }

	public String getParamsHashMap() {
        String ret = uiParameter.getParamString();

        PLog.i("getParamsHashMap", ret);

        return ret;
    }

    public void removeParamsHashMap(String key) {
        uiParameter.remove(key);
    }

    public void removeAllParamsHashMap() {
        uiParameter.removeAll();
    }

    public void initParamsHashMap() {
        // Called from onCreate; uiParameter is created on first use, and putParams merges the
        // string into it.
        String paramStr = (String)mParams.getParam("PARAMETERS");

        if(uiParameter == null) {
            uiParameter = new Parameters();
        }

        uiParameter.putParams(paramStr);
    }

    public void addParamsHashMap(String paramStr) {
        uiParameter.putParams(paramStr);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //
    //  ClassID 설정 부분
    //
    /////////////////////////////////////////////////////////////////////////////////////
    public void addClassId() {
        // With a TARGET_URL the history name is built from that URL through Utils.makePath;
        // otherwise the class name is used.
        if(mParams != null && mParams.getParam("TARGET_URL") != null) {
            this.screenName = Utils.makePath((String)mParams.getParam("TARGET_URL"));
            activityType = 0;
        } else {
            this.screenName = getClass().getName();
            activityType = 1;
        }

        PLog.i("addClassId", "screenName[" + this.screenName + "], activityType[" + activityType + "]" );
        ActivityHistoryManager.getInstance().addActivity(classId, screenName, this);
    }

    public int getClassId() {
        return classId;
    }

    public int getNextClassId() {
        // Pre-increment of the static counter shared with AbstractMapActivity: a counter at 5
        // hands out 6, so every screen gets a new number.
        return ++CommonLibHandler.s_indexClassId;
    }

    public int getActivityType() {
        return activityType;
    }

    public int getAnimationType() {
        return animationType;
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //
    // 키패드 Hide 부분
    //
    /////////////////////////////////////////////////////////////////////////////////////
    public void hideKeyPad() {
        // Without a focused view there is no window token to pass, so nothing is hidden.
        if (this.getCurrentFocus() != null) {
            InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(this.getCurrentFocus().getWindowToken(), 0);
        }
    }

    public View getRootView(Activity activity){
        return activity.getWindow().getDecorView();
    }

    public void setViewForMovingScreen(View _view) {
    }

    public void setActivityOrientation() {
        CommonLibUtil.setOrientation(this, (String)this.getParameters().getParam("ORIENT_TYPE"));
    }

    public void startActivityForResultFromPlugin(String pluginClassName, Intent intent, int requestCode) {
        // The plugin class name is stored in PluginManager before the launch.
        PluginManager.getInstance().setTargetPlugin(pluginClassName);
        this.startActivityForResult(intent, requestCode);
    }

    public void checkPermissionsFromInterface(String[] permissions, int requestCode, final IRequestPermissionsListener listener) {
        // Stored before any branch, so a listener set by an earlier call is replaced.
        mRequestPermissionsListener = listener;
        // Below API 23 permissions are granted at install time, so the listener is told right
        // away.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            ArrayList<String> deniedPermissions = new ArrayList<>();

            for(String permission : permissions) {
                int result = PermissionChecker.checkSelfPermission(this, permission);

                if(result != PackageManager.PERMISSION_GRANTED) {
                    deniedPermissions.add(permission);
                }
            }

            // Only missing permissions are requested: with CAMERA granted and RECORD_AUDIO not,
            // the request holds RECORD_AUDIO alone. The system answer arrives later in the
            // activity's permission result callback.
            if (deniedPermissions.size()>0) {
                String[] requestPermissions = new String[deniedPermissions.size()];
                requestPermissions = deniedPermissions.toArray(requestPermissions);
                ActivityCompat.requestPermissions(this, requestPermissions, requestCode);
            } else {
                // Everything already granted, or an empty array, means no prompt and an immediate
                // callback.
                listener.permissionGranted();
            }
        } else {
            listener.permissionGranted();
        }
    }
}
