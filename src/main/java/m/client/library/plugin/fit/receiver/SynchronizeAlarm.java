/*
 * Schedules and receives one-shot RTC_WAKEUP alarms that broadcast back to this receiver, tagged
 * with an ALARM_TYPE extra. SetAlarm and setThreehoursAlarm both schedule for now plus three
 * hours, using setExact from API 19 and set below it. onReceive holds a wake lock while it reads
 * and logs the type. Every alarm uses request code 0 and the same component, so all of them share
 * one PendingIntent: scheduling again replaces the pending alarm, and CancelAlarm removes
 * whichever one is set.
 */
package m.client.library.plugin.fit.receiver;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.PowerManager;
import android.util.Log;

import com.zenmedor.wellness.service.SynchService;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SynchronizeAlarm extends BroadcastReceiver
{
    /**
     * Extra key read by onReceive. Its value is one of the two type constants below.
     */
    public static final String ALARM_TYPE = "ALARM_TYPE";
    public static final String SLEEP_END_SYNCH = "SLEEP_END_SYNCH";
    public static final String EVERY_THREE_HOURS_SYNCH = "EVERY_THREE_HOURS_SYNCH";
    
    /**
     * Durations in milliseconds. For example, HALF_OF_QUARTER_DAY_TIME is 3 × 3,600,000 =
     * 10,800,000. Each product fits in an int before widening to long; the largest, 86,400,000, is
     * well below the int limit.
     */
    public static long ONE_DAY_TIME = 1000 * 60 * 60 * 24; 
    public static long HALF_DAY_TIME = 1000 * 60 * 60 * 12;
    public static long QUARTER_DAY_TIME = 1000 * 60 * 60 * 6;
    public static long HALF_OF_QUARTER_DAY_TIME = 1000 * 60 * 60 * 3;
    public static long EVERY_TWO_HOURS = 1000 * 60 * 60 * 2;
    public static long EVERY_ONE_HOUR = 1000 * 60 * 60;
    public static long TEN_MINUTE_TIME =  1000 * 60 * 10;
    public static long FIVE_MINUTE_TIME =  1000 * 60 * 5;
    
    
    
    @Override
    public void onReceive(Context context, Intent intent)
    {

    	  PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);        PowerManager.WakeLock wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "MyTag"); 
          // The lock is taken before any handling and released at the end, so the device stays
          // awake while the broadcast is processed.
          wakeLock.acquire();
    	
		// A broadcast without extras skips type handling but still reaches the release below.
		if (    intent != null 
				&& intent.getExtras() != null ) {
	        String type = intent.getStringExtra(ALARM_TYPE);
	        
	        if ( type == null ) {
	            Log.d ("fit_debug", "\uc54c\ub78c \ud0c0\uc785\uc774 \ub110\uc785\ub2c8\ub2e4. ");

	        } else {
	            Log.d ("fit_debug", "\uc54c\ub78c \ud0c0\uc785 :" + type);
	
				if (type.equals(SLEEP_END_SYNCH)) {
					Log.d("fit_debug", "\ucd5c\ucd08 \uc218\uba74 \uc885\ub8cc alarm\uc744 \ud1b5\ud574 AUTO SYNCH\ub97c \ud558\ub7ec \uac11\ub2c8\ub2e4.(\uc8fc\uc11d)");
			    }
			    else if (type.equals(EVERY_THREE_HOURS_SYNCH)) {
			    	long now = System.currentTimeMillis();
			    	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");
			    }
	        }

        }

	    wakeLock.release();
    }
    
	private void setThreehoursAlarm(Context context) {  
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent i = new Intent(context, SynchronizeAlarm.class);
		i.putExtra(SynchronizeAlarm.ALARM_TYPE, SynchronizeAlarm.EVERY_THREE_HOURS_SYNCH);
		// FLAG_UPDATE_CURRENT keeps the existing PendingIntent and replaces its extras, so the
		// latest ALARM_TYPE is the one delivered.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
	    // From API 19, set() may be deferred and batched, so setExact is used there for exact
	    // timing.
	    if(Build.VERSION.SDK_INT >= 19)   
	    {    
	        setAlarmNewAPI(am,setEveryThreeTimeTriggerTime(context),pi);    
	    }  
	    else  
	    {    
	        setAlarmOldAPI(am,setEveryThreeTimeTriggerTime(context),pi);    
	    }  
	}
    
    
    /**
     * Tags the alarm SLEEP_END_SYNCH, but its trigger time comes from
     * setEveryThreeTimeTriggerTime, which is three hours ahead.
     */
    public void SetAlarm(Context context)
    {
        AlarmManager am=(AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent i = new Intent(context, SynchronizeAlarm.class);
        i.putExtra(SynchronizeAlarm.ALARM_TYPE, SynchronizeAlarm.SLEEP_END_SYNCH);
        PendingIntent pi = PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT);
        
	    if(Build.VERSION.SDK_INT >= 19)   
	    {    
	        setAlarmNewAPI(am,setEveryThreeTimeTriggerTime(context),pi);    
	    }  
	    else  
	    {    
	        setAlarmOldAPI(am,setEveryThreeTimeTriggerTime(context),pi);    
	    }  
        
        
    }
    
    // setExact is only available from KITKAT (API 19)
    @SuppressLint("NewApi")
    public static void setAlarmNewAPI(AlarmManager am, long time, PendingIntent pendingIntent) { 
        // Replaces any alarm already set with the same PendingIntent.
        am.setExact(AlarmManager.RTC_WAKEUP, time, pendingIntent);    
    }  
    
    public static void setAlarmOldAPI(AlarmManager am, long time, PendingIntent pendingIntent) { 
    	am.set(AlarmManager.RTC_WAKEUP, time, pendingIntent);    
    }  
      
    
    
    /**
     * Returns now plus 10,800,000 ms, so an alarm set at 14:20 fires at 17:20. The formatted time
     * is only logged.
     */
    private long setEveryThreeTimeTriggerTime(Context context)
    {
    	 long nextAlarmTriggerTime = System.currentTimeMillis();
    	nextAlarmTriggerTime += HALF_OF_QUARTER_DAY_TIME;
    	 
  
    	  SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm");

    	  Calendar cal = Calendar.getInstance();
    	 
    	  Log.d ("fit_debug", "[ \ub2e4\uc74c \uc54c\ub78c\ubd80\ud130 setting \ud574\uc8fc\uace0 (3\uc2dc\uac04 \ub4a4) ] : " +     sdf.format (nextAlarmTriggerTime));
    	 
    	 return nextAlarmTriggerTime;
    	
    }
    
    public void CancelAlarm(Context context)
    {
        Intent intent = new Intent(context, SynchronizeAlarm.class);
        // There are no extras and flags are 0, but PendingIntent matching ignores extras. This
        // therefore resolves to the same request-code-0 PendingIntent the setters use, and cancel
        // clears its alarm.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
    
    /** Timer Synch */
    private void startTimerSynch(Context context) {
		Intent intent = new Intent(context, SynchService.class);
		// AUTO_SYNCH is the command SynchService receives in its COMMAND extra.
		intent.putExtra(SynchService.COMMAND, SynchService.AUTO_SYNCH);
		context.startService(intent);
    }
    
}
