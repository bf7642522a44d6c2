/*
 * Serves as the base for MapActivity screens and follows the parameter and class-id scheme of
 * AbstractActivity in a smaller form. It takes its class id when the object is built and registers
 * in ActivityHistoryManager in onCreate. It reads the "PARAMS" extra and seeds uiParameter from
 * its "PARAMETERS" string. onDestroy removes the screen from the history. The other lifecycle
 * overrides only call super, so this base does no receiver, socket or app-setup work.
 */
package m.client.android.library.core.view;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Display;
import android.view.WindowManager;

import com.google.android.maps.MapActivity;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.PLog;

public abstract class AbstractMapActivity extends MapActivity implements IClassIDManageable, IActivityNetworkable, IParameterManageable
{
    private String CLASS_TAG = "AbstractMapActivity";
    // 화면정보
    protected Parameters mParams = null;
    protected Parameters uiParameter  =null;
    /**
     * Assigned by the field initializer, so the id is taken when the activity object is
     * constructed, before onCreate runs.
     */
    public int classId = getNextClassId();
    public int nLCD_W = 0;
    public int nLCD_H = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        // LCD 사이즈 저장
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        Display d = wm.getDefaultDisplay();

        nLCD_W = d.getWidth();
        nLCD_H = d.getHeight();

        // Refreshes the shared handler's application context on every create, without the
        // readiness check AbstractActivity makes.
        CommonLibHandler.getInstance().setApplicationContext(this.getApplicationContext());
        try {
            mParams = (Parameters)this.getIntent().getSerializableExtra("PARAMS");
        } catch (Exception e) {
            PLog.printTrace(e);
        }
        // A missing extra, or one read before an exception, leaves an empty Parameters instead of
        // null.
        if (mParams == null) {
            mParams = new Parameters();
        }
        // Reads "PARAMETERS" from mParams, which falls back to an empty Parameters here when the
        // extra is absent.
        initParamsHashMap();
        // 화면의 클래스 아이디 부여
        addClassId();
    }

    @Override
    protected void onPause()
    {
        super.onPause();
    }

    @Override
    protected void onStop()
    {
        super.onStop();
    }

    @Override
    protected void onResume()
    {
        super.onResume();
    }

    @Override
    protected void onStart()
    {
        super.onStart();
    }

    @Override
    protected void onRestart()
    {
        super.onRestart();
    }

    @Override
    public void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        // History removal runs after super.onDestroy, the reverse of AbstractActivity's order.
        ActivityHistoryManager.getInstance().removeActivity(this, false);
    }

    // 컨피규레이션이 변한 경우
    @Override
    public void onConfigurationChanged(Configuration _newConfig)
    {
        super.onConfigurationChanged(_newConfig);
    }

    /////////////////////////////////////////////////////////////////////////////////////
    //
    //  파라미터 설정 부분
    //
    /////////////////////////////////////////////////////////////////////////////////////
    // 넘어온 파라미터 클래스를 가져온다.
    @Override
    public Parameters getParameters()
    {
        return mParams;
    }

    /*
     * 넘어온 파라메터에서 이전 화면 URLParam 를 가져온다.
     */
    public String getParamsString() {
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
        // uiParameter is created on first call and then merged with the "PARAMETERS" string.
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
        String screenName = null;

        if(mParams != null && mParams.getParam("TARGET_URL") != null) {
            // The raw TARGET_URL is used as the history name, without the Utils.makePath step of
            // AbstractActivity.
            screenName = (String)mParams.getParam("TARGET_URL");
        } else {
            screenName = this.getClass().getName();
        }
        
        ActivityHistoryManager.getInstance().addActivity(getClassId(), screenName, this);
    }

    public int getClassId() {
        return classId;
    }

    public int getNextClassId() {
        // Uses the same static counter as AbstractActivity, so ids stay distinct across both kinds
        // of screen.
        return ++CommonLibHandler.s_indexClassId;
    }
}
