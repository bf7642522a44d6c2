/*
 * Logs phone-state broadcasts, writing one debug line for each change to ringing, idle or
 * off-hook. The last seen EXTRA_STATE is kept in a static field that outlives any single receiver
 * instance. As a result, consecutive broadcasts carrying the same state are ignored.
 */
package m.client.library.plugin.fit.receiver;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.telephony.TelephonyManager;
import android.util.Log;

public class IncomingCallBroadcastReceiver extends BroadcastReceiver {

	public static final String TAG = "PHONE STATE";
	
	/**
	 * Null until the first broadcast, so the first non-null state always counts as a change.
	 */
	private static String mLastState;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	

	@Override
	public void onReceive(final Context context, final Intent intent) {
		
		Log.d(TAG, "onReceive()");
		Log.d ("fit_debug", "IncomingCallBroadcastReceiver \u00a0onReceive() ");
	
		String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Comparing with equals on the new state means a repeated RINGING or IDLE logs nothing.
        if (!state.equals(mLastState)) {
            // Only do something if the state changed since the last broadcast.
            mLastState = state;
            
            if(TelephonyManager.EXTRA_STATE_RINGING.equals(state)) {
            	Log.d ("fit_debug", "\u00a0\uc804\ud654\uc6b8\ub9bc");
            }else if(TelephonyManager.EXTRA_STATE_IDLE.equals(state)) {
            	Log.d ("fit_debug", " \ubd80\uc7ac\uc911\uc804\ud654");  
            	
            }else if(TelephonyManager.EXTRA_STATE_OFFHOOK.equals(state)) {

            	Log.d ("fit_debug", " \uc804\ud654 HookUp");
            	
            }
        }
	
	
	}
}
