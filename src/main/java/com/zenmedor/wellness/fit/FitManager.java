/*
 * Drives a fitness device through static fields on FitService: each request sets
 * FitService.devOpCode, sets a callback tag or listener, and calls a devOperation read method.
 * Hourly history sync is a chain. historyDetailByHour looks up a date's block index and requests
 * hour 0. onHistoryDetailByHour, registered as FitService.historyDetailListener in the
 * constructor, requests the next hour each time it is called, until hour 23. isSynchStop gates
 * both steps, so setSynchStop(true) halts the chain before the next request. The single instance
 * keeps the Context passed on the first getInstance call.
 */
package com.zenmedor.wellness.fit;

import android.content.Context;
import android.util.Log;

import com.zenmedor.wellness.listener.OnBluetoothNetworkListener;

import java.util.Date;

import m.client.library.plugin.fit.db.DatabaseManager;
import m.client.library.plugin.fit.service.FitHandler;
import m.client.library.plugin.fit.service.FitService;
import m.client.library.plugin.fit.util.DBUtils;

/**
 * FIT 서비스 담당 메니져 클래스
 *
 */
public class FitManager {

    private static final String TAG = FitManager.class.getSimpleName();
    private static FitManager instance;
    public static final String BT_NATIVE = "native";
    public static final String CURRENT_BT_NATIVE = "current_native";

    /**
     * False by default, so sync requests are sent until setSynchStop(true) is called; it is read
     * inside posted handler tasks as well as on the caller's thread.
     */
    private boolean isSynchStop = false;
    /**
     * Set by historyDetailByHour and read by the listener to request the following hour, so only
     * one date can be synced at a time.
     */
    private int dateIndex = 0;
    private int hourIndex = 0;
    private Context mContext;
    private DatabaseManager databaseManager;

    public interface OnHistoryDetailByHour{
        void onHistoryDetail(int currDate, int currHour);
    }

    // manager 안에 있음. 사용자 마다 1개 씩 (싱그턴)

        /** 연결됨 **/
        public void connect() {
        }

        /** 연결해제 **/
        public void disconnect() {
        }

        /** 페어링 상태 **/
        public boolean isPaired() {
            return false;
        }



    /**
     *
     * 시간별 히스토리 상세 수신 시 다음 시간을 요청하는 리스너
     *
     */
        public OnHistoryDetailByHour onHistoryDetailByHour = new OnHistoryDetailByHour() {
            @Override
            public void onHistoryDetail(final int block, final int hour) {
                Log.d(TAG, "BLOCK : " + block + "HOUR :" + hour);

                // The next hour comes from the callback's hour, not from hourIndex, which stays 0;
                // a callback for hour 5 requests hour 6.
                int next = hour + 1;

                if(!isSynchStop){
                    // A callback for hour 22 still requests hour 23; the callback for hour 23 ends
                    // the day and resets the indices instead of asking for hour 24.
                    if(hour < 23){
                        FitHandler.getInstance().postTask(new Runnable() {
                            @Override
                            public void run() {
                                FitService.devOpCode = 52; // 히스토리 상세 요청
                                FitService.devOperation.readHistoryRecodeDatail((byte)dateIndex, (byte)next); // 시간을 증가시킨다.
                            }
                        });
                    }else{
                        Log.d(TAG , " [ 하루 다 받음 ] ");
                        dateIndex = 0;
                        hourIndex = 0;
                    }
                }
            }
        };

        public String getCurrentStep() {
            return "";
        }

        /** 현재 거리 계산 **/
        public String getCurrentDistance() {
            return "";
        }

        /** 현재 칼로리 계산 **/
        public int getCurrentCalorie() {
            return 0;
        }

        /** 목표 걸음의 칼로리 계산 */
        public int getCaloriesByGoalStep() {
            return 0;
        }

        private FitManager (Context context){
            this.mContext = context;
            // The listener is wired only once, when the singleton is first built.
            FitService.historyDetailListener = onHistoryDetailByHour;

            // 데이터 베이스 가져옴.
            databaseManager = DBUtils.getDbOpenHelper(mContext);
        }

        public static FitManager getInstance(Context context) {

            // Later calls ignore their context argument and return the instance built with the
            // first one.
            if (instance == null) {
                instance = new FitManager(context);
            }

            return instance;
        }
    public Date getToday() {
        return new Date();
    }

    // 현재 걸음 값 가져오기 요청 명령어 호출
    public void getCurrentInfo(int requestCode, final OnBluetoothNetworkListener listener) {

        Log.d(TAG , "현재 current값 가져오는 method  ----- " );

        FitService.devOpCode = 2;
        FitService.devOpCallback = CURRENT_BT_NATIVE;

        FitService.devOperation.readCurrentValue();
        FitService.nativeListener = listener;
    }

    // history 테이블 Reading Date <- 일별 총 데이터
    public void historyTable(int requestCode, final OnBluetoothNetworkListener listener) {

        Log.d(TAG , "히스토리 테이블 READING " );
        System.out.println("ACTION_FITGET_HISTORY_TABLE");

        FitService.devOpCode = 51;
        FitService.devOpCallback = BT_NATIVE;

        FitService.devOperation.readHistoryRecodeDate();
        FitService.nativeListener = listener;
    }

    // history 테이블 Reading Detail <- 시간별 총 데이터
    public void historyDetailByHour(final String dateKey , final OnBluetoothNetworkListener listener , final boolean isSynching) {
        Log.d("devuser" , " 싱크 스탑 boolean  >"+ isSynchStop);


        if(!isSynchStop){
            FitHandler.getInstance().postTask(new Runnable() {
                @Override
                public void run() {
                    try{
                        // If the lookup throws, no detail request is sent for this date.
                        dateIndex = FitService.historyDateHashMap.get(dateKey);
                        Log.d(TAG, "현재 날짜 인덱스  " + dateKey+" : "+dateIndex);
                    }catch(Exception e){
                        // The logged dateIndex is the value from the previous lookup, because the
                        // failed assignment leaves it unchanged.
                        Log.d(TAG, "6. (not found) index date: " + dateIndex);
                        return;
                    }
                    //history detail Reading - 특정날짜
                    hourIndex = 0;
                    FitService.devOpCode = 52;
                    // The block and hour are stored in FitService before the read is issued.
                    FitService.historyDetail_Data_Block_ID = dateIndex;
                    FitService.historyDetail_Data_Block_Hour_ID = hourIndex;
                    // This sends only hour 0; hours 1 to 23 are requested one by one from
                    // onHistoryDetailByHour.
                    FitService.devOperation.readHistoryRecodeDatail((byte)dateIndex, (byte)hourIndex);
                }
            });
        }
    }

    public boolean isSynching(){
        // This returns true whenever sync has not been stopped, including before any sync has
        // begun.
        return !isSynchStop;
    }

    public void setSynchStop(boolean isStop){
        isSynchStop = isStop;
    }

    public void deleteAllDatabase(){
            // This uses the DatabaseManager obtained in the constructor from the first context.
            databaseManager.deleteSamplesAll();
    }
}
