/*
 * Launcher activity that sets debug and logging options from the build's debuggable flag, then
 * starts library initialization only once the call-log permission is held. processAppInit runs
 * either straight from onCreate when READ_CALL_LOG is already granted, or from the permission
 * callback after the user grants it; a denial leaves it uncalled.
 */
package com.zenmedor.wellness;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.util.Log;
import android.webkit.WebView;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;

public class Startup extends Activity {
   
	private String CLASS_TAG = "Startup";
    /**
     * Shared by both initialization paths.
     */
    private CommonLibHandler commLibHandle = null;

    public Startup() {
        super();
        commLibHandle = CommonLibHandler.getInstance();
    }

    
    @SuppressLint("NewApi")
	@Override
    public void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);

   		boolean mIsDebuggable = (0 != (getApplicationInfo().flags & ApplicationInfo.FLAG_DEBUGGABLE));
   		if(mIsDebuggable) {
	       	// WebView debugging needs API 19 or later, hence this guard.
	       	if(android.os.Build.VERSION.SDK_INT >= 19) {
	       		 WebView.setWebContentsDebuggingEnabled(true);
	        }
        } else {
        	  // Release builds turn off logging in both library loggers.
        	  PLog.setUseLogging("N");
        	  Logger.USE_LOG = false;

        }
   		

		//checkSelfPermission
   		int version = getApplicationContext().getApplicationInfo().targetSdkVersion;
   		Log.d("devuser", " 타겟 버전은 ? :" +version);
   		// Only READ_CALL_LOG is checked, though the request also asks for PROCESS_OUTGOING_CALLS
   		// under code 123.
   		if (ContextCompat.checkSelfPermission(this, Manifest.permission.READ_CALL_LOG) != PackageManager.PERMISSION_GRANTED){
   			ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.READ_CALL_LOG, Manifest.permission.PROCESS_OUTGOING_CALLS}, 123);
   		}else {
            commLibHandle.processAppInit(this);
   		}
   	}
    
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		switch(requestCode){
			case 123:
				// Only the first result, READ_CALL_LOG, decides; an empty array from a cancelled
				// request skips initialization.
				if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
					// read_call_log 승인
					commLibHandle.processAppInit(this);
				}
				break;
			default :
				break;
		}
	}
}
