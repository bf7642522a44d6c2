/*
 * Started service used as a transfer watchdog: its CountDownTimer runs ten seconds and, unless
 * restarted, posts message 201 to the Handler given to startTimeoutService. State is kept in
 * statics so DFUHandler can restart the countdown through resetCountdown and stop the service
 * without holding a reference to it. The timer exists only after onCreate runs, so resetCountdown
 * before that does nothing.
 */
package com.zenmedor.wellness.firmupgrade;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

public class DFUTimeoutService extends Service {

    /**
     * Set by startTimeoutService before startService, so the timer created in onCreate can post to
     * this handler.
     */
    private static Handler mHandler;
    private static Context mContext;

    public static CountDownTimer timer = null;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.d("dklog-timeout", "[DFUTimeoutService] onCreate");

        // Ten seconds in total with one-second ticks; val only counts ticks for the finish log.
        timer = new CountDownTimer(10000, 1000) {  //TIMER_TIMEOUT

            private int val = 0;
            public void onTick(long millisUntilFinished) {
                val++;
            }

            public void onFinish() {
                Log.d("dklog-timeout", "Countdown finished" + " = "+val);
                try {
                    mHandler.obtainMessage(201, "").sendToTarget();
                } catch(Exception e){
                    e.printStackTrace();
                }
            }
        };
        timer.start();  //TIMER_TIMEOUT
    }



    @Override
    public IBinder onBind(Intent intent) {
        // TODO: Return the communication channel to the service.
        throw new UnsupportedOperationException("Not yet implemented");
    }

    @Override
    public boolean onUnbind(Intent intent) {
        Log.d("dklog-timeout", "[DFUTimeoutService] onUnbind");
        return super.onUnbind(intent);
    }

    @Override
    public void onDestroy() {
        Log.d("dklog-timeout", "[DFUTimeoutService] onDestroy");
        super.onDestroy();
        // Cancelling here keeps a stopped service from posting a late 201.
        if(timer != null) {
            timer.cancel();    //TIMER_TIMEOUT
        }
    }

    //startService() 함수를 통해 시작
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        Log.d("dklog-timeout", "[DFUTimeoutService] onStartCommand");
        // START_NOT_STICKY means the system does not recreate this service after killing it.
        return Service.START_NOT_STICKY;
    }

    public static void resetCountdown() {
        if(timer != null) {
            timer.cancel();    //TIMER_TIMEOUT
            // Cancel followed by start restarts the full ten-second window.
            timer.start();    //TIMER_TIMEOUT
        }
    }

    public static void startTimeoutService(Context context, Handler handler) {
        mContext = context;
        mHandler = handler;
        Intent intent = new Intent(mContext, DFUTimeoutService.class);
        mContext.startService(intent);
    }


}
