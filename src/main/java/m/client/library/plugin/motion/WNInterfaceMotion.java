/*
 * Bridges a web page and a background step-counting service: constructing the object starts
 * MotionService, and wn2PluginMotionStop stops it. Each query method parses a JSON argument for an
 * optional "callback" name and reads step data from storage or from the sample database. It sends
 * the result back by building a script and loading it into the WebView on the UI thread. The
 * string each query method returns is only an immediate status: "PROCESSING" once the callback
 * script is queued, or "FAIL" with the exception message, in which case no callback script is
 * sent.
 */
package m.client.library.plugin.motion;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.List;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.motion.Interface.MotionStepEventListener;
import m.client.library.plugin.motion.db.DatabaseManager;
import m.client.library.plugin.motion.db.SamplesInfo;
import m.client.library.plugin.motion.service.MotionService;
import m.client.library.plugin.motion.util.DBUtils;
import m.client.library.plugin.motion.util.MotionUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceMotion extends PluginInterface {

	private final String TAG = "Plugin Motion";
	private boolean mPauseFlag = false;

	/**
	 * Shown together with name and date in the log banner that onPluginCreate writes.
	 */
	String version = "version  \t\t[ 2.0.0.0 ]";
	String date = "release_date \t[ 2015.11.26 ]";
	String name = "name\t\t\t[ Plugin Motion ]";

	/**
	 * Pattern for today's date, which wn2PluginMotionHistory uses as its default request date.
	 */
	public static final String DATE_FORMAT_NOW = "yyyy-MM-dd";

	public WNInterfaceMotion(AbstractActivity handler, WebView webView) 
	{
		super(handler, webView);

		PLog.i(TAG, "[WNInterfaceMotion]");
		// The service is started as soon as the plugin is constructed, before any call from the
		// page.
		wn2PluginMotionStart();
	}


	@Override
	public void onPluginCreate(Activity activity) 
	{
		PLog.w(TAG, "==================================\n"+name+"\n"+version+"\n"+date);
	}

	@Override
	public void onPluginActivityResult(int requestCode, int resultCode,
			String intentJsonString) 
	{
		PLog.i(TAG, "[onPluginActivityResult]");
	}

	public void wn2PluginMotionStart()
	{
		PLog.i(TAG, "[wn2PluginMotionStart]");
		// Action code 1 maps to "START_SERVICE" in getServiceIntent.
		callerObject.startService(getServiceIntent(1));
	}

	public void wn2PluginMotionStop()
	{
		PLog.i(TAG, "[wn2PluginMotionStop]");
		// The intent passed to stopService carries the "STOP_SERVICE" action, code 2.
		callerObject.stopService(getServiceIntent(2));
	}

	/**
	 * Shared by all three query methods to deliver their callback scripts to the page.
	 */
	private MotionStepEventListener mStepEventListener = new MotionStepEventListener() {

		@Override
		public void updateEvent(final String script) {

			// the script has to be run on the UI thread
			callerObject.runOnUiThread(new Runnable() {

				@Override
				public void run() {
					webView.loadUrl(script);
				}
			});
		}
	};



	//	1. wn2PluginMotionCurrent
	public String wn2PluginMotionCurrent(String jsonData) 
	{
		Logger.i("wn2PluginMotionCurrent");

		JSONObject returnValue = new JSONObject();
		JSONObject callbackValue = new JSONObject();

		try {

			String callback = "";
			JSONObject value = new JSONObject(jsonData);

			// Without a "callback" key the name stays an empty string, and the result script is
			// still generated and loaded.
			if (value.has("callback")) { callback = value.getString("callback"); }

			// The current step count is read as a string from storage under "STEP_NOW_STEPS" and
			// passed on unchanged, not parsed.
			String step = MotionUtils.getStringFromStorage("STEP_NOW_STEPS", callerObject);

			System.out.println("wn2PluginMotionCurrent: "+step);
			callbackValue.put("status", "SUCCESS");
			callbackValue.put("step", step);

			String returnScript = MotionUtils.generateResultMessage(callback, callbackValue.toString());
			mStepEventListener.updateEvent(returnScript);

			// This status only confirms that the callback was queued; the data itself arrives
			// through the script.
			returnValue.put("status", "PROCESSING");

		} catch (Exception e) {

			try {

				// Any failure above, including malformed jsonData, lands here, so the caller gets
				// "FAIL" and the page callback is never invoked.
				returnValue.put("status", "FAIL");
				returnValue.put("error", "error occurred: "+e.getMessage());

			} catch (JSONException e1) {

				e1.printStackTrace();
			}
		}

		return returnValue.toString();
	}


	// 	2. wn2PluginMotionHistoryTable
	public String wn2PluginMotionHistoryTable(String jsonData) 
	{
		Logger.i("wn2PluginMotionHistoryTable");

		JSONObject returnValue = new JSONObject();
		JSONObject callbackValue = new JSONObject();

		try {

			String callback  = "";
			JSONObject value = new JSONObject(jsonData);
			if (value.has("callback")) { callback = value.getString("callback"); }

			JSONArray returnArray = new JSONArray();

			DatabaseManager databaseManager = DBUtils.getDbOpenHelper(callerObject );
			// Distinct created_at values, in no guaranteed order because the query has no ORDER
			// BY.
			ArrayList<String> dates         = databaseManager.getHistoryDates();

			// Sorts in natural string order, which is chronological only when every value has a
			// fixed-width, year-first form such as yyyy-MM-dd.
			Collections.sort(dates); 	//from old to new

			for(String date : dates){
				returnArray.put(date);
			}

			callbackValue.put("status", 	"SUCCESS");
			callbackValue.put("list", 	returnArray);

			String returnScript = MotionUtils.generateResultMessage(callback, callbackValue.toString());
			mStepEventListener.updateEvent(returnScript);

			returnValue.put("status", "PROCESSING");

		} catch (Exception e) {

			try {

				returnValue.put("status", "FAIL");
				returnValue.put("error", "error occurred: "+e.getMessage());

			} catch (JSONException e1) {

				e1.printStackTrace();
			}
		}

		return returnValue.toString();
	}


	// 	3. wn2PluginMotionHistory
	public String wn2PluginMotionHistory(String jsonData) 
	{
		Logger.i("wn2PluginMotionHistory");

		JSONObject 	returnValue	  = new JSONObject();
		JSONArray 	historyArray  = new JSONArray();
		JSONObject 	callbackValue = new JSONObject();

		try {

			String callback  = "";
			JSONObject value = new JSONObject(jsonData);
			if (value.has("callback")) { callback = value.getString("callback"); }

			Calendar cal          	= Calendar.getInstance();
			SimpleDateFormat sdf  	= new SimpleDateFormat(DATE_FORMAT_NOW);
			// Today's date is the fallback whenever no usable date is supplied.
			String today		 	= sdf.format(cal.getTime());				//default value

			String date 			= today;
			System.out.println("1. (today) date: "+date);

			if(value.has("date")){			

				try{					
					// A missing "date" key or the literal "TODAY" keeps today's date; a
					// JSONException here is caught locally, so the request still goes ahead with
					// today.
					if(!value.getString("date").equals("TODAY")){

						date = value.getString("date");

						System.out.println("2. (json) date: "+date);
					}
				}
				catch (JSONException e) {							
					e.printStackTrace();
				}

			}

			if (date.startsWith("[")){								//bracketed value: keep the yyyy-MM-dd part

				try{
					// Takes characters 2 through 11, ten characters, the length of a yyyy-MM-dd
					// value; a string shorter than 12 characters throws, and the date falls back
					// to today.
					date = date.substring(2, 12);					//skips the leading two characters

				}catch(Exception e){

					System.out.println("3. date: "+date);
					date = today; 									//if date has a problem
				}

			}


			System.out.println("4. (request) date: "+date);



			// Only rows whose created_at equals the date exactly are returned; an unmatched date
			// yields an empty list with status SUCCESS.
			List<SamplesInfo> samples = DBUtils.getDbOpenHelper(callerObject).getSamples(date);

			for(SamplesInfo si : samples){

				JSONObject obj = new JSONObject();

				obj.put("date", si.getCreatedAt());

				String hour, min;

				// Hour and minute are zero-padded to two digits, so hour 7 and minute 5 become
				// "07:05"; values of 10 and above are used as they are.
				if (si.getHour() < 10) {

					hour = "0" + si.getHour();				
				}else{

					hour = "" + si.getHour();
				}

				if (si.getTime() < 10) { 

					min = "0" + si.getTime();
				}
				else {

					min = "" + si.getTime();
				}

				obj.put("time", hour + ":" + min);
				obj.put("active", si.getActive());
				obj.put("value",  si.getValue());

				historyArray.put(obj);
			}

			callbackValue.put("status", 	"SUCCESS");
			callbackValue.put("list", 	historyArray);

			String returnScript = MotionUtils.generateResultMessage(callback, callbackValue.toString());
			mStepEventListener.updateEvent(returnScript);

			returnValue.put("status", "PROCESSING");

		} catch (Exception e) {

			try {

				returnValue.put("status", "FAIL");
				returnValue.put("error", "error occurred: "+e.getMessage());

			} catch (JSONException e1) {

				e1.printStackTrace();
			}
		}

		return returnValue.toString();
	}

	/**
	 * Maps 1 to the "START_SERVICE" action and 2 to "STOP_SERVICE"; any other code returns an
	 * intent for MotionService with no action set.
	 */
	private Intent getServiceIntent(final int what) {

		Intent intent = new Intent(callerObject, MotionService.class);

		switch (what) {

		case 1:

			intent.setAction("START_SERVICE");
			break;

		case 2:

			intent.setAction("STOP_SERVICE");        
			break;

		default:

			break;
		}

		return intent;
	}		

}
