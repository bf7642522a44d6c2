/*
 * A WebView subclass that carries per-page state: a name, the directory part of its file path, an
 * animation code, an orientation code, a Parameters map and a WNInterfaceManager reference. Its
 * loadUrl override decides whether a URL reaches the base WebView, then makes the background
 * transparent and picks a layer type. That layer type comes from either a per-view flag or the
 * global CommonLibHandler setting. Every parameter accessor except initParameters dereferences the
 * map directly, so initParameters has to run before any of them.
 */
package m.client.android.library.core.customview;

import android.annotation.TargetApi;
import android.app.ActivityManager;
import android.app.ActivityManager.RunningTaskInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Configuration;
import android.os.Build;
import android.view.View;
import android.webkit.WebView;

import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

public class MPWebView extends WebView{
    
    private String name = "";
    private String filePath = "";
    private int animationType = 1;
    private int orientationType = Configuration.ORIENTATION_UNDEFINED;
    protected Parameters parameters = null;
    private Context mContext = null;
    private WNInterfaceManager wnInterfaceMananger = null;
    private boolean onHwAccelerate = false;
    
    public MPWebView(Context context) {
        super(context);
        mContext = context;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getName() {
        return this.name;
    }
    
    public void setFilePath(String filePath) {
        // Keeps the path up to the last segment: "www/html/main.html" splits to a last element of
        // "main.html", and its index gives "www/html/". A trailing slash yields no empty last
        // element, so "www/html/" becomes "www/".
        String[] temp_split = filePath.split("/");
        String value = filePath.substring(0, filePath.indexOf(temp_split[temp_split.length - 1]));
        this.filePath = value;
    }

    public String getFilePath() {
        return this.filePath;
    }
    
    /**
     * Asks the ActivityManager for one running task and returns its top activity's package; an
     * empty task list makes get(0) throw.
     */
    private String getForegroundActivityPackageName(Context context) {
        
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        List<RunningTaskInfo> taskInfo = am.getRunningTasks(1);
        
        ComponentName systemTopActivity = taskInfo.get(0).topActivity;
        String currRunningTask = systemTopActivity.getPackageName();
        
        return currRunningTask ;
    }
    

    @Override
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    public void loadUrl(String url) {
    	
        // Stays null when getHitTestResult throws, which makes the skip test below false and lets
        // the URL load.
        HitTestResult testResult = null;
        
        try {
        	testResult = this.getHitTestResult();
        } catch(NullPointerException e) {
    		e.printStackTrace();
    	}
        
        // Skip javascript: calls while an edit text has focus and the keyboard should stay open
        try {
        	// The URL is dropped only when all of these hold: the keep-keyboard flag is set, the
        	// URL starts with "javascript:", and the hit test reports type 9
        	// (WebView.HitTestResult.EDIT_TEXT_TYPE). Any other combination loads it.
        	if (CommonLibHandler.getInstance().getIsKeepKeyboardEditText() == false || 
        	!(url.startsWith("javascript:") && testResult != null && testResult.getType() == 9)){
	        	super.loadUrl(url);
        	}
        } catch(Exception e) {
        	e.printStackTrace();
        }
    	
    	// Runs after every call, including ones whose URL was skipped, so the view stays
    	// transparent.
    	this.setBackgroundColor(0);

        // The per-view flag forces a hardware layer without the SDK check. Otherwise, on API 11+,
        // a global value of "hardware" or "software" chooses the layer, and any other value leaves
        // the current layer type unchanged.
        if (onHwAccelerate) {
            setLayerType(View.LAYER_TYPE_HARDWARE, null);
            if (this.isHardwareAccelerated()) {
                PLog.d("MPWebView", "on Hardware Accelerate");
            }
        } else if (Build.VERSION.SDK_INT >= 11) {
            if (CommonLibHandler.getInstance().getHardWareAccelerated().equals("hardware")) {
                setLayerType(View.LAYER_TYPE_HARDWARE, null);
            } else if (CommonLibHandler.getInstance().getHardWareAccelerated().equals("software")) {
                setLayerType(View.LAYER_TYPE_SOFTWARE, null);
            }
        }
    }
    
    /**
     * The first call builds the map from the string; later calls merge more parameters into the
     * same object.
     */
    public void initParameters(String sParams){
		if(parameters == null)
			parameters = new Parameters(sParams);
		else
			parameters.putParams(sParams);
    }
    
    public String getParameter(String _name){
    	// A missing key comes back as "" rather than null, so callers can concatenate the result
    	// safely.
    	String ret = (String)parameters.getParam(_name);
    	if(ret == null)
    		ret = "";
    	return ret;
    }
    
    public void setParameter(String _name, String _val){
    	parameters.putParam(_name, _val);
    }
    
    public void putParameter(String _name, String _val){
    	parameters.putParam(_name, _val);
    }
    
    public void putParameters(String sParams){
    	parameters.putParams(sParams);
    }
    
    public String listAllParameters(){
    	String ret = parameters.listAllParameters();
    	if(ret == null)
    		ret = "";
    	return ret;
    }
    
    public void removeParameter(String _name){
    	parameters.remove(_name);
    }
    
    public void removeAllParameter(){
    	parameters.removeAll();
    }
    
    /**
     * Returns the live map itself, which is null until initParameters has run.
     */
    public Parameters getParameter(){
		return parameters;
    }

    public void setAnimationType(int nAniType) {
        this.animationType = nAniType;
    }
    
	public void setAnimationType(String strAniType) {
		this.animationType = CommonLibUtil.getAnimationType(strAniType);
	}

    public int getAnimationType() {
        return this.animationType;
    } 
    
    public void setOrientationType(int nOrientationType) {
    	this.orientationType = nOrientationType;
	}
    
	public void setOrientationType(String nOrientationType) {
		this.setOrientationType(CommonLibUtil.getOrientation(nOrientationType));
	}    
	
    public int getOrientationType() {
		return this.orientationType;
	}

    public void setWNInterfaceManager(WNInterfaceManager wnIfm) {
        wnInterfaceMananger = wnIfm;
    }
    
    public WNInterfaceManager getWNInterfaceManager() {
        return wnInterfaceMananger;
    }
    
    public void setHwAccelerateFlag(boolean flag) {
        onHwAccelerate = flag;
    }
}
