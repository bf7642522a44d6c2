/*
 * Runs a step and sleep synchronization from the band to the server as a chain of callbacks on one
 * shared instance. startSynch loads the stored credentials and asks the server for the last sync
 * date. That reply triggers a request for the band's history date table, and result code 51
 * delivers the list of dates to sync. Each date is handled in turn: its local samples are deleted,
 * its detail is requested from the band, result code 52 summarizes it and uploads it, and the
 * upload reply moves count to the next date. A timer and the BLE_LOCK variable guard the run, and
 * after a failure the next start resumes from the kept list and count.
 */
package com.zenmedor.wellness.synch;

import android.content.Context;
import android.util.Log;

import com.zenmedor.wellness.fit.FitManager;
import com.zenmedor.wellness.listener.OnBluetoothNetworkListener;
import com.zenmedor.wellness.listener.OnSynchronizeListener;
import com.zenmedor.wellness.network.NetworkManager;
import com.zenmedor.wellness.network.listeners.OnNetworkListener;
import com.zenmedor.wellness.network.networks.http.SBHttpResult;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.library.plugin.fit.db.DatabaseManager;
import m.client.library.plugin.fit.db.SamplesInfo;
import m.client.library.plugin.fit.db.SummaryInfo;
import m.client.library.plugin.fit.service.FitHandler;
import m.client.library.plugin.fit.service.FitService;
import m.client.library.plugin.fit.util.BleUtils;
import m.client.library.plugin.fit.util.DBUtils;
import m.client.library.plugin.fit.util.SummaryUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SynchronizeManager implements OnNetworkListener , OnBluetoothNetworkListener{
	
	// Constants
	public static final String TAG = "wellness_sync";
	
	// Listener
	private OnSynchronizeListener listener;
	
	private Context mContext;
	
	
	/**
	 * Static and replaced by each constructor call; every server reply comes back through
	 * onNetworkEvent on this instance.
	 */
	private static NetworkManager mNetworkManager;
	
	private boolean isSynching = false;
	/**
	 * Set from startSynch; when true, a completed run marks INITIAL_INSERT_COMPLETE in the user
	 * config and then clears the flag.
	 */
	private boolean isAllSynch = false;
	
	private String currentDateKey = "";
	private String lastRemainDateKey = "";
	private String startDateKey = "";
	private String endDateKey = "";
	private String userCreatedDate = "";
	/**
	 * Dates still to sync, sorted by DBUtils.sortDate in onResult and possibly trimmed in
	 * makeFinalSynchList; count indexes into it.
	 */
	private ArrayList<Date> synchDateArray = new 	ArrayList<Date>();
	private ArrayList<Date> synchDateArray_ex = new 	ArrayList<Date>();
	
	private String deviceType = "B";
	
	private boolean isCancelled = false;
	
	/**
	 * Index in synchDateArray of the day now being synced; it is reset to 0 only on a fresh start
	 * or after a completed upload, so it survives a failure.
	 */
	private int count =0;
	private String lastSynchDateString = "";
	
	private String userKey ="";
	private String auth_token = "";
	private String goalVal = "";
	private String sleepStart ="";
	private String sleepEnd ="";
	private String localLastSynchDate = "";
	/**
	 * Set by the watchdog timer or onBandSynchError; while true, initialize skips reloading and
	 * goes straight to makeFinalSynchList with the kept list and count.
	 */
	private boolean isBandSynchFail = false;
	
	/**
	 * Watchdog started in makeFinalSynchList; every path that finishes or fails cancels it and
	 * sets it to null.
	 */
	private Timer mTimer;
	private TimerTask mTask;
	/**
	 * Number of days in the current run, refreshed from synchDateArray.size() on each getBandData
	 * call.
	 */
	private int detailRequestCount = 0;
	
	private ArrayList<SummaryInfo> onedaySendSummaryData = new ArrayList<SummaryInfo>();
	
	/*****
	 * Constructor.
	 */
	private SynchronizeManager(Context context) {
		mNetworkManager = new NetworkManager(context, this);
		mContext=context;
		
		
	}
	
	private static SynchronizeManager instance;
	
	
	/**
	 * Lazily creates the single instance; later calls ignore the context argument.
	 */
	public static SynchronizeManager getInstance(Context context) {
		if ( instance == null ) {
			instance = new SynchronizeManager(context);
		}
		
		return instance;
	}
	
	public void setSynchronizeListener(OnSynchronizeListener listener) {
		this.listener = listener;
	}
	
	
	
	public boolean isSynching() {
		return isSynching;
	}
	
	/**
	 * Two paths: a retry after a failure resumes from the kept state, otherwise all run state is
	 * reset and credentials, sleep window, step goal and user creation date are reloaded before
	 * the server is asked for the last sync date.
	 */
	private void initialize() {
		if(isBandSynchFail){
	    	Log.d(TAG, "오류가 났으므로 새로 시작해 줍니다. ");
	    	FitManager.getInstance(mContext).setSynchStop(false);
	    	CommonLibUtil.setVariable("BLE_LOCK", "LOCK");
	    	makeFinalSynchList();
	    }
	    else{
	    	//Lock setting 
			CommonLibUtil.setVariable("BLE_LOCK", "LOCK");
			
			//initialize SummaryUtil  
			SummaryUtil.clearAllVariable();
			
			if(synchDateArray != null)
				synchDateArray.clear();
			if(synchDateArray_ex != null)
				synchDateArray_ex.clear();
			
			count = 0;
			if(mTimer != null){
				mTimer.cancel();
				mTimer = null;
			}
		
			//get credential. 
			auth_token = BleUtils.getStringFromStorage("auth_token", mContext);
			userKey = BleUtils.getStringFromStorage("user_key", mContext);
			sleepStart = BleUtils.getStringFromStorage("sleep_start", mContext);
			sleepEnd = BleUtils.getStringFromStorage("sleep_end", mContext);
			goalVal = CommonLibUtil.getUserConfigInfomation("goal_step", mContext);
			userCreatedDate =  CommonLibUtil.getUserConfigInfomation("USER_CREATED_DATE", mContext);
			
			FitManager.getInstance(mContext).setSynchStop(false);
			
			getLastSynchDate();
	    }
		
	}
	
	
	/**
	 * Queued on FitHandler so the band request runs through its task queue; 3000 is passed through
	 * to FitManager unchanged.
	 */
	public void getCurrentInfo(final OnBluetoothNetworkListener listener){
		FitHandler.getInstance().postTask(new Runnable() {
            @Override
            public void run() {
            	 FitManager.getInstance(mContext).getCurrentInfo(3000, listener);
            }
        });
	}
	
	
	
	/**
	 * listener must already be set, because it is called here before any work starts.
	 */
	public void startSynch(boolean isInitSynch) {
		
		isAllSynch = isInitSynch;
		
		listener.onStartSynchronize();
		
		selectBandNetworkDate();
	}
	
	public void finishSynch() {
		
		listener.onFinshAllSynchronize();
	}
	
	public ArrayList<String> getDateKeys() {
		return null;
	}
	
	public boolean isSynched() {
		return false;
	}
	
	public boolean isCancelled() {
		return isCancelled;
	}
	
	
	public void selectBandNetworkDate() {
		initialize();
		
	}
	
	
	public void loadDeviceHistoryTable(){
		FitHandler.getInstance().postTask(new Runnable() {
            @Override
            public void run() {
            	// The history table result comes back through onResult with result_code 51.
            	FitManager.getInstance(mContext).historyTable(1000, SynchronizeManager.this);
            }
        });
	}
	
	
	
	
	/**
	 * Picks the days to sync, arms the timeout watchdog and starts the first day; an empty date
	 * list unlocks BLE and finishes at once.
	 */
	private void makeFinalSynchList(){
		int i,j;
		
		if(synchDateArray.isEmpty()){
			CommonLibUtil.setVariable("BLE_LOCK", "UNLOCK");
			listener.onFinshAllSynchronize();
			return;
		}
		
		
		//1 . 전체 싱크 물려면 -> synchDateArray_ex 에 모든 날짜들을 넣는다 .! 
		if(isAllSynch){
			synchDateArray_ex.clear();
			for(i=0; i<synchDateArray.size(); i++){
				synchDateArray_ex.add(synchDateArray.get(i));
			}
			
		}
		
		
		//2. 마지막 싱크 날짜 부터  날짜 컨펌ㅎ 하기. 
		if(!lastSynchDateString.isEmpty()){
			Date lastSynchDate = DBUtils.getStringToDate(lastSynchDateString);
			boolean isAnyDateMismatched = false;
			
			// Compares against the newest entry, the last one in the sorted list; if the last sync
			// is newer than anything the band holds, the whole list is kept.
			if(lastSynchDate.after(synchDateArray.get(synchDateArray.size()-1))){
				//마지막 싱크 날짜 보다 히스토리 날짜테이블에 가장 최근날짜가 더 과거에 있다. 
				isAnyDateMismatched = true;
			}
			
			if(!isAnyDateMismatched){
				//히스토리 테이블 마지막 날짜기 로컬 마지막 싱크한 날보다 더 과거에 있는 날이 없다. 이경우에는
				//마지막 없데이트한 날짜부터 가져오면 된다. 
				int dateIndex = -1;
				
				// Finds the first day on or after the last sync date, so that day is synced again.
				// Example: dates 1st to 4th with last sync on the 3rd give dateIndex 2 and the
				// list becomes 3rd and 4th.
				for( i =0; i<synchDateArray.size(); i++){
					Date currDate  = synchDateArray.get(i);
					if(!(currDate.before(lastSynchDate) )){
						
						dateIndex= i;
						Log.d(TAG, "싱크 해야할 날짜 시작 :" + DBUtils.getDateToString(synchDateArray.get(dateIndex)));
						break;
					}
					
				}
				
				if(dateIndex >=0){
					ArrayList<Date> myList = new ArrayList<Date>();
					
					for(j = dateIndex; j < synchDateArray.size(); j++){
						myList.add(synchDateArray.get(j));
						
					}
					
					//싱크해야할 날짜 리스트 업데이트 .!
					synchDateArray.clear();
					synchDateArray  = myList;
				
				
				}
			}
			
		}
		
		for(i=0; i< synchDateArray.size(); i++){
			Log.d(TAG, "[마지막 싱크 ] 최종 싱크해야할 날짜/시간 ]  : " + DBUtils.getDateToString(synchDateArray.get(i)));
		}
		
		
		try {
			// Pauses the calling thread for one second before the first band request.
			Thread.sleep(1000);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		
		//set timer
		mTask = new TimerTask() {
			@Override
			public void run() {
				synchronized (SynchronizeManager.this) {
				Log.d(TAG, "[ 커넥션 타임아웃 180초 ]");
				// The run counts as finished when count has passed the last index; otherwise the
				// day at count failed. If BLE_LOCK is already UNLOCK, the error has already been
				// handled and nothing more is done.
				if(count > detailRequestCount - 1 || synchDateArray.isEmpty()){
					Log.d(TAG," [ 동기화가 완료되었습니다. ] ");
				}
				else{
					Log.d(TAG,"  [ 현재 "+ DBUtils.getDateToString(synchDateArray.get(count)) + " 동기화 중 입니다. 실패했습니다. ]");
					isBandSynchFail = true;
					Log.d(TAG," 전체 동기화 해야할 days : "+ detailRequestCount);
					Log.d(TAG," 현재 동기화 하던 days   :"+ count);
					
					if(CommonLibUtil.getVariable("BLE_LOCK").equals("UNLOCK")){
						Log.d(TAG," 완료되었습니다 .");
						return;
					}
					else{
						 CommonLibUtil.setVariable("BLE_LOCK", "UNLOCK");
						 onBandSynchError();
					}
					
				}
				}
			}
		};
		mTimer = new Timer();
		// The timeout grows with the workload, at 30 seconds per day: 4 days give 120000 ms before
		// the watchdog fires.
		mTimer.schedule(mTask, synchDateArray.size() * (30  * 1000));
		
		getBandData();
		
	}
	
	
	
	
	
	
	/**
	 * Clears the day's stored samples so the band's re-sent detail does not duplicate them, and
	 * also clears the sample info table.
	 */
	private void removeAllDBDataInDate(String yesterDay){
		DatabaseManager myDbOpenHelper = DBUtils.getDbOpenHelper(mContext);
		myDbOpenHelper.deleteSamples(yesterDay);
		myDbOpenHelper.clearSampleInfos();
	}
	
	/**
	 * Expects a two-element array holding the start and end bounds, passed to getSamples.
	 */
	private List<SamplesInfo> selectRecordBySpecialPeriod(String startDate_endDate[]){
		DatabaseManager myDbOpenHelper = DBUtils.getDbOpenHelper(mContext);
	    List<SamplesInfo> myList = myDbOpenHelper.getSamples(startDate_endDate[0],startDate_endDate[1]);
		return myList;
	}
	
	/**
	 * Builds the step summary for the day at index, and possibly a sleep summary, then uploads
	 * them; the upload reply continues the chain in onNetworkEvent.
	 */
	public void arrangeSynchSummaryOneday(int index){

		SummaryUtil.clearAllVariable();
		
		if(onedaySendSummaryData != null)
			onedaySendSummaryData.clear();
		
		
		Date synchDate = synchDateArray.get(index);
		SummaryInfo myStepSummaryInfo  = new SummaryInfo(  DBUtils.getDateToString(synchDate), "STEP", goalVal , userKey);
		SummaryInfo mySleepSummaryInfo = new SummaryInfo(  DBUtils.getDateToString(synchDate), "SLEEP", goalVal, userKey);
		
		//step
		String start_end_value_step[] ;
		//본인의 STEP CAL START END 거리를 구한다. 
		if(DBUtils.getDateToString(synchDate).equals(DBUtils.getCurrDateTime())){
			// For today the step window ends at the current time instead of at 24:00.
			start_end_value_step =  new String[] {DBUtils.getDateToString(synchDate) + " 00:00"  , DBUtils.getCurrDateTimeDetail()};
				
		}
		else{
			start_end_value_step =  new String[] {DBUtils.getDateToString(synchDate) + " 00:00"  , DBUtils.getDateToString(synchDate) + " 24:00" };
		}
		Log.d(TAG,DBUtils.getDateToString(synchDate) + "summary > step 시작 :" + start_end_value_step[0] + "step 종료 :" + start_end_value_step[1] );
		//9.1 step 처리 
		myStepSummaryInfo = SummaryUtil.calculateTotalStepData(myStepSummaryInfo, selectRecordBySpecialPeriod(start_end_value_step));
		
		//2.sleep 처리  
		String start_end_value_sleep[];
		if(DBUtils.getDateToString(synchDate).equals(DBUtils.getCurrDateTime())){
			start_end_value_sleep = SummaryUtil.getTheMostRecentSleepStart(DBUtils.getDateToString(synchDate) ,DBUtils.getCurrDateTimeDetail() , sleepStart , sleepEnd, true);
			
		}
		else{
			start_end_value_sleep = SummaryUtil.getTheMostRecentSleepStart(DBUtils.getDateToString(synchDate) , DBUtils.getCurrDateTimeDetail(), sleepStart , sleepEnd, false);
			
		}
		
		boolean noSleepYet = false;
		Log.d(TAG,DBUtils.getDateToString(synchDate) + "summary 수면 시작 :" + start_end_value_sleep[0] + "수면 종료 :" + start_end_value_sleep[1] );
		// If both sleep bounds are empty, no sleep window was found: the summary is computed from
		// null and is not sent.
		if(start_end_value_sleep[0].isEmpty() && start_end_value_sleep[1].isEmpty()){//수면이 없었다고 본다. 
			mySleepSummaryInfo = SummaryUtil.calculateSleepData(mySleepSummaryInfo , null);
			noSleepYet = true;
		}
		else{
			mySleepSummaryInfo = SummaryUtil.calculateSleepData(mySleepSummaryInfo , selectRecordBySpecialPeriod(start_end_value_sleep));
		}
		
		//step summary / sleep summary
		onedaySendSummaryData.add(myStepSummaryInfo);

		//수면 시작/ 수면 종료가 NULL 이려면 수면정보를 주지 않는다 .
		if( !userCreatedDate.equals(DBUtils.getCurrDay())){
			// The step summary is always sent, but sleep is left out when the user was created
			// today or when the day being synced is the creation day.
			if(DBUtils.getDateToString(synchDate).equals(userCreatedDate)){
				Log.d(TAG,"[ 가입 날짜가 오늘이면, sleep summary는 보내지 않는다.  ] ==> " );
			}
			else{
				//보낸다. 
				if(!noSleepYet)
					onedaySendSummaryData.add(mySleepSummaryInfo);
			}
		}
		else{
			Log.d(TAG,"[ 가입 날짜가 오늘이면, sleep summary는 보내지 않는다.  ] ==> " );
		}
		
		
		sendSummaryOneday();
	}
	
	
	public void sendSummary(){
		
	}
	
	public void sendSummaryOneday(){
		mNetworkManager.sendSummary(onedaySendSummaryData, auth_token, userKey, sleepStart, sleepEnd , goalVal);
	}
	
	/**
	 * The reply arrives in onNetworkEvent under the path /fit/step/last.
	 */
	public void getLastSynchDate(){
		mNetworkManager.getLastFullSynchDate(userKey);
	}
	
	
	/**
	 * Dispatches on the request path; synchronized, like the watchdog task, so the count and list
	 * updates do not interleave with a timeout check.
	 */
	@Override
	public synchronized void onNetworkEvent(String requestId, SBHttpResult result, String networkType, String message) {
		if(networkType.equals("/fit/step/last")){
			try {
				JSONObject rtnObj = new JSONObject(result.getResultString()); 
				JSONObject bodyObj = new JSONObject(rtnObj.getString("body"));
				JSONArray listArr = new JSONArray(bodyObj.getString("list"));
				
				// The first list entry supplies sync_ymdt; with no entries, sync starts from the
				// user creation date.
				if(listArr.length() > 0){
					JSONObject lastSynchDateObj = new JSONObject(listArr.get(0).toString());
					lastSynchDateString = lastSynchDateObj.getString("sync_ymdt");
					Log.d(TAG ,"[마지막 동기화 날짜 ]:" + lastSynchDateString);
				}
				else {
					lastSynchDateString =  userCreatedDate;
					Log.d(TAG,"[ 처음 동기화 합니다.]  : "+lastSynchDateString + " 부터 가져 옵니다. ");
				}
				
				loadDeviceHistoryTable();
				
			} catch (JSONException e) {
				e.printStackTrace();
				CommonLibUtil.setVariable("BLE_LOCK", "UNLOCK");
				// Any parse failure releases BLE_LOCK and reports the error with the current
				// progress.
				listener.onBandSynchError(count, detailRequestCount);
			}
		}
		else if(networkType.equals("/fit/sync/summary/send")){	
			// Summary 보내고 난 후, 
			count++;
			
			
			// More days remain while count is at most the last index. Example: with 3 days,
			// replies raise count to 1 and then 2 and each continues; the third reply makes count
			// 3 and ends the run.
			if(count <= detailRequestCount-1){
				try {
					Thread.sleep(500);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				//싱크 아직 안끝났다. 
				getBandData();
			}
			else{
				
				CommonLibUtil.setVariable("BLE_LOCK", "UNLOCK");
				Log.d(TAG, "서버에 SUMMARY 업로드가 완료되었습니다. 한번의  싱크가 완료되었습니다. ======== " );
				// Records today as the local last sync day, separate from the server's sync_ymdt.
				BleUtils.setStringToStorage("last_synch_date", DBUtils.getCurrDay(), mContext);
				if(isAllSynch){
					isAllSynch = false;
					CommonLibUtil.setUserConfigInfomation("INITIAL_INSERT_COMPLETE", "true", mContext);
					
				}
				
				//initialize
				SummaryUtil.clearAllVariable();
				
				if(synchDateArray != null)
					synchDateArray.clear();
				if(synchDateArray_ex != null)
					synchDateArray_ex.clear();
				
				count = 0;
				
				if(mTimer != null){
					mTimer.cancel();
					mTimer = null;
				}
				
				if(isBandSynchFail){
					isBandSynchFail = false;
				}
				
				listener.onFinshAllSynchronize();

			}
			
		}
		
	}
	
	
	/**
	 * count must be a valid index; both the delete and the band request use the day at count.
	 */
	private void getBandData(){
		Log.d(TAG, "getBandData()");
    	
		detailRequestCount = synchDateArray.size();
		removeAllDBDataInDate(DBUtils.getDateToString(synchDateArray.get(count)));
    	// The band's per-day completion comes back through onResult with result_code 52.
    	FitManager.getInstance(mContext).historyDetailByHour(DBUtils.getDateToString(synchDateArray.get(count)), this, isSynching);
    }
	
	
	
	@Override
	public void onResult(int result_code, String message) {
		
		// Result code 51 carries the history date table as a JSON object with a list of date
		// strings; the list is rebuilt from it and sorted before the final list is chosen.
		if(result_code == 51){
			try {
				JSONObject jsonObj = new JSONObject(message);
				
				org.json.JSONArray array = jsonObj.getJSONArray("list");
				synchDateArray.clear();
				for(int i=0; i<array.length(); i++){
					
					Log.d("SynchnizeManager","SynchnizeManager 히스토리 date table  array.getString(i)) :"+FitService.historyDateHashMap.get(array.getString(i)));
					synchDateArray.add(DBUtils.getStringToDate(array.getString(i)));
				}
				
				synchDateArray = DBUtils.sortDate(synchDateArray);
				
				
				makeFinalSynchList();
				
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		else if(result_code == 52){
			Log.d(TAG, message + " 날 싱크가 끝났습니다. 서버에 미리 올립니다. ");
			// Summarizes the day at count rather than the date named in message.
			arrangeSynchSummaryOneday(count);
		}
	}

	
	
	/**
	 * Does nothing when no dates are loaded; otherwise it keeps list and count so the next start
	 * can retry, releases BLE_LOCK and stops the watchdog.
	 */
	public void onBandSynchError(){
	   	
		if(!synchDateArray.isEmpty()){
		   	Log.d(TAG,"  [ 현재 "+ DBUtils.getDateToString(synchDateArray.get(count)) + " 동기화 중 입니다. 실패했습니다. ]");
		   	isBandSynchFail = true;
		   	CommonLibUtil.setVariable("BLE_LOCK", "UNLOCK");
			Log.d(TAG," 전체 동기화 해야할 days : "+ detailRequestCount);
			Log.d(TAG," 현재 동기화 하던 days   :"+ count);
			
			listener.onBandSynchError(count, detailRequestCount);
			
			if(mTimer != null){
				mTimer.cancel();
				mTimer = null;
			}
		}
    }


	/**
	 * Cancels the watchdog without touching BLE_LOCK or the sync state.
	 */
	public void stopTimer(){
		if(mTimer != null){
			mTimer.cancel();
			mTimer = null;
		}
	}
}
