/*
 * Bridges app commands to a Bluetooth LE band, using the DevOperation_X6 library, and scans only
 * for devices whose names start with X6. Callers get the single FitHandler, give it a context, a
 * device address and an Android Handler, then call actionFit with a numeric command and JSON
 * arguments. Most commands become Runnables on one shared worker thread. Each sets FitService's
 * static devOpCode, devOpCallback and personalInfo_Type fields and then calls a device method, so
 * the request context lives in that shared FitService state. Replies built locally, such as stored
 * alarms, do-not-disturb entries and cached settings, go straight back through the Handler;
 * lifecycle methods start, stop or reconnect FitService with the stored context and address.
 */
package m.client.library.plugin.fit.service;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.os.Environment;
import android.os.Handler;
import android.text.TextUtils;
import android.util.Log;

import com.smartband.DevDecode_X6;
import com.smartband.DevOperation_X6;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.library.plugin.fit.db.DatabaseManager;
import m.client.library.plugin.fit.db.SamplesInfo;
import m.client.library.plugin.fit.util.BleUtils;
import m.client.library.plugin.fit.util.DBUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FitHandler {
    private static final String TAG = FitHandler.class.getSimpleName();
    /**
     * Lazily created by getInstance; every entry point goes through this one object, including the
     * instance methods that call getInstance().setConnected.
     */
    private static FitHandler fitHandlerInstance;
    /**
     * Created and started together with the instance. Every posted device task runs on it, so
     * postTask, postTaskAtFrontOfQueue and each posting actionFit case share this one thread.
     */
    private static WorkerThread mWorkerThread;
    /**
     * Static connection flag, read by isConnected and the initialize methods and cleared by every
     * stop or terminate method.
     */
    private static boolean mConnected = false;
    private Context mContext;
    private String mDeviceName;
    private String mDeviceAddress;
    /**
     * Target of every reply message. Only the four-argument initializeFitService or setHandler
     * sets it; the three-argument form leaves it unchanged, so one of them must supply it before
     * actionFit or reconnect send anything.
     */
    private Handler mHandler = null;
    private int reconnectCount = 0;
    /**
     * True once the app has initialized or asked for a disconnect, false after a terminate call;
     * reconnect does nothing unless it is true.
     */
    private boolean mStartFromApp = false;

    public String getDeviceName() {
        return mDeviceName;
    }

    public String getDeviceAddress() {
        return mDeviceAddress;
    }

    /**
     * Passed to startLeScan and stopLeScan in reconnect; a scan result goes no further than the
     * name check.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(final BluetoothDevice device, final int rssi,
                             byte[] scanRecord) {
            // Devices without a name are ignored, and a name that doesn't begin with X6 ends the
            // callback early.
            if(null!=device&& !TextUtils.isEmpty(device.getName())){
                String name = device.getName();
                if(!name.startsWith("X6")) return;

            }
        }
    };

    private FitHandler() {
    }

    /**
     * The first call creates the instance, starts the worker thread and prepares its handler.
     * prepareHandler comes after start so later posts have a handler to run on. Later calls return
     * the existing instance.
     */
    public static FitHandler getInstance() {
        if (fitHandlerInstance == null) {
            fitHandlerInstance = new FitHandler();
            mWorkerThread = new WorkerThread("WorkerThread");
            mWorkerThread.start();
            mWorkerThread.prepareHandler();
        }

        return fitHandlerInstance;
    }

    /**
     * Stores the context, name, address and reply Handler and hands the Handler to FitService. It
     * starts the service when it isn't running, when the connected flag is false, or when
     * FitService reports a DFU reset. It returns the connected flag as it stands and does not wait
     * for a connection.
     */
    public boolean initializeFitService(Context context, String deviceName, String deviceAddress, Handler h) throws Exception {
        mContext = context;
        mDeviceName = deviceName;
        mDeviceAddress = deviceAddress;
        mHandler = h;
        mStartFromApp = true;

        FitService.setHandler(mHandler);
        if (!BleUtils.isRunningService(context, FitService.class) || !mConnected || FitService.dfu_isDFUReset)
            FitService.startFitService(mContext, deviceAddress);

        return mConnected;
    }

    /**
     * Same as the four-argument form, except that no Handler is stored or passed to FitService, so
     * a Handler set earlier stays in use.
     */
    public boolean initializeFitService(Context context, String deviceName, String deviceAddress) throws Exception {
        mContext = context;
        mDeviceName = deviceName;
        mDeviceAddress = deviceAddress;
        mStartFromApp = true;

        if (!BleUtils.isRunningService(context, FitService.class) || !mConnected || FitService.dfu_isDFUReset)
            FitService.startFitService(mContext, deviceAddress);

        return mConnected;
    }

    /**
     * Marks the session as app-started, so reconnect stays allowed. It re-sends the current
     * Handler to FitService and asks it to drop the Bluetooth link; the stored device address is
     * kept.
     */
    public void disconnectDevice(Context context) throws Exception {
        mContext = context;
        mStartFromApp = true;

        FitService.setHandler(mHandler);
        FitService.disconnectBT(context);
    }



    /**
     * 서비스 종료
     */
    public void terminateFitService() {
        // Does nothing when no context was ever stored. Otherwise it clears the connected flag,
        // stops the service, blanks the stored DEVICE_NAME and DEVICE_ADDRESS, and clears
        // mStartFromApp so reconnect stops acting. Exceptions are only printed.
        Log.d("dklog", "[FitHandler] - terminateFitService");
        try {
            if (mContext != null) {
                FitHandler.getInstance().setConnected(false);
                FitService.stopFitService(mContext);
                BleUtils.setStringToStorage("DEVICE_NAME", "", mContext);
                BleUtils.setStringToStorage("DEVICE_ADDRESS", "", mContext);
                mStartFromApp = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same stop sequence as terminateFitService, but the stored device name and address are kept
     * for later use.
     */
    public void terminateFitServicenNotClear() {
        Log.d("dklog", "[FitHandler] - terminateFitService");
        try {
            if (mContext != null) {
                FitHandler.getInstance().setConnected(false);
                FitService.stopFitService(mContext);
                mStartFromApp = false;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Clears the connected flag before FitService drops the connection, so isConnected reports
     * false even while resources stay allocated.
     */
    public void clearConnectionNotReleaseResource() {
        FitHandler.getInstance().setConnected(false);
        FitService.clearConnectionNotReleaseResource(mContext);
    }

    /**
     * Unlike the terminate methods, this doesn't check for a stored context and leaves
     * mStartFromApp unchanged, so reconnect can still act afterwards.
     */
    public void stopFitService() {
        FitHandler.getInstance().setConnected(false);
        FitService.stopFitService(mContext);
    }

    /**
     * Clears the connected flag and uses FitService's firmware-update stop path;
     * initializeFitService restarts the service while the DFU reset flag is set.
     */
    public void stopFitServiceForDfu() {
        FitHandler.getInstance().setConnected(false);
        FitService.stopFitServiceForDfu(mContext);
    }

    /**
     * Reports the end of a sync by running actionFit with command 9090, which forwards "reload" to
     * the Handler as a manualSynchCallback result. If Bluetooth is off or no device operation
     * exists, actionFit throws and the exception is only printed.
     */
    public void callBackAfterSynch() {
        Log.d("fitdev", " 싱크 이후 불리는 callback Listener");
        try {
            actionFit(mContext, 9090, "reload");
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fit Action call method(transact)
     */
    public void actionFit(Context context, final int command, final String jsonData) throws Exception {
        // Dispatches one command, replacing the stored context with the caller's on every call.
        // Commands 9090, 9091 and 111111 are handled before any parsing, so their jsonData need
        // not be JSON; for all others malformed jsonData throws JSONException from here. Cases 13,
        // 14, 15, 19, 710 and 730 act on the calling thread and 720 starts its own thread. The
        // other cases post to the worker thread and return at once, and unlisted commands reach
        // default and do nothing.
        mContext = context;

        Log.d("fitdev", "[FitHandler] - actionFit command: " + command + ", jsonData: " + jsonData);
        Log.d("fitdev",  "actionFit command: " + command + ", jsonData: " + jsonData);
        BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
        boolean isEnabled = BleUtils.isBleEnabled(btAdapter);

        // The device calls below go through FitService.devOperation. When either check fails, the
        // else branch throws, even for commands that don't touch the device.
        if (isEnabled && FitService.devOperation != null) {//1:bluetooth available

            String callbackTemp = "";//callback
            // 9090 sends jsonData unchanged as a manualSynchCallback result with what 9999.
            if (command == 9090) {
                Log.d("fitdev", "[히스토리 얻어오는 것 끝났습니다. ]");
                mHandler.obtainMessage(9999, BleUtils.generateResultMessage("manualSynchCallback", jsonData)).sendToTarget();

            } else if (command == 9091) {
                Log.d("fitdev", "[히스토리 얻어오다 에러났습니다.]");

                mHandler.obtainMessage(10800, BleUtils.generateResultMessage("MainController.sharedInstance().reqDataSyncToServer", jsonData)).sendToTarget();

            } else if(command == 111111) {
                // 111111 sends only the marker string "manual_synch" with what 1111111; jsonData
                // is ignored.
                mHandler.obtainMessage(1111111, "manual_synch").sendToTarget();
            } else {
                final JSONObject value = new JSONObject(jsonData);

                // For command 700 the callback name is never read and callbackTemp stays empty.
                // For other commands a missing "callback" key also leaves it empty rather than
                // throwing.
                if(command != 700) {
                    if(value.has("callback"))
                        callbackTemp = value.getString("callback");

                    if (value.has("finish")) {
                        value.getString("finish");
                    }

                    if (value.has("progress")) {
                        value.getString("progress");
                    }
                }

                // Copied into a final local so the anonymous Runnables can capture it. Each task
                // writes it into FitService.devOpCallback just before its device call, which tags
                // the reply with this request's callback.
                final String callback = callbackTemp;
                switch (command) {

                    case 0: { // current value, after any running history detail read
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                // 52 is the code that case 2 sets while it reads history detail
                                // blocks. Polling every 500 ms on the worker thread stops this
                                // read from overwriting devOpCode and devOpCallback until other
                                // code changes that value.
                                while (FitService.devOpCode == 52) {
                                    try {
                                        Thread.sleep(500);
                                    } catch (InterruptedException e1) {
                                        e1.printStackTrace();
                                    }
                                }
                                FitService.devOpCode = 2;
                                FitService.devOpCallback = callback;
                                FitService.devOperation.readCurrentValue();
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                /*
                get history list
                */
                    case 1: {
                        // The 400 ms pause runs on the caller's thread before posting, so
                        // actionFit blocks for that time and can throw InterruptedException to the
                        // caller.
                        Thread.sleep(400);
                        System.out.println("ACTION_FITGET_HISTORY_TABLE");
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                // Code 51 marks a history date-table read; case 22 issues the same
                                // read under the same code but with a fixed callback name.
                                FitService.devOpCode = 51;
                                FitService.devOpCallback = callback;
                                FitService.devOperation.readHistoryRecodeDate();
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 2: { // history detail of one day, 24 hourly blocks
                        Log.d("dklog", "[FitHandler] - ACTION_FITGET_HISTORY_APPOINTVALUE");
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                String date;

                                // The date defaults to today in yyyy-MM-dd form. A "date" of
                                // "TODAY" keeps that default; any other value replaces it as
                                // given.
                                Calendar c = Calendar.getInstance();
                                SimpleDateFormat dateformat = new SimpleDateFormat("yyyy-MM-dd");
                                date = dateformat.format(c.getTime());
                                int index = 1;
                                System.out.println("1. (today) date: "+date);
                                if (value.has("date")) {


                                    try {
                                        // data값이 "TODAY"인 경우 오늘 -> 오늘 날짜로 read
                                        // 그외 날짜인 경우 json에서 받은 날짜값 사용
                                        if(!value.getString("date").equals("TODAY")) {
                                            date = value.getString("date");
                                            System.out.println("2. (json) date: "+date);

                                        }
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }

                                }
                                // A date that arrives as bracketed JSON text is cut to characters
                                // 2 through 11, skipping the bracket and opening quote. Those ten
                                // characters match the yyyy-MM-dd length. A string shorter than 12
                                // makes substring throw, and today's date is used instead.
                                if(date.startsWith("[")) {
                                    try{
                                        date = date.substring(2,12);
                                    } catch (Exception e){
                                        System.out.println("3. date: "+date);
                                        date = dateformat.format(c.getTime());
                                    }
                                }
                                System.out.println("4. (request) date: "+date);

                                // historyDateHashMap maps a date string to the device's history
                                // block number. For a date not in the map, get returns null,
                                // unboxing it throws, and index keeps its starting value of 1.
                                try {
                                    index = FitService.historyDateHashMap.get(date);
                                    System.out.println("5. (request) index date: " + index);
                                } catch (Exception e) {
                                    System.out.println("6. (not found) index date: " + index);
                                }

                                DatabaseManager databaseManager = DBUtils.getDbOpenHelper(context);
                                final List<SamplesInfo> infos = databaseManager.getSamples(date);
                                System.out.println("date: "+date+", Sample infos size: "+infos.size());
                                Log.d("dklog", "[FitHandler] - ACTION_FITGET_HISTORY_APPOINTVALUE || date: "+date+", Sample infos size: "+infos.size());
                                Log.d("dklog", "[FitHandler] -");

                                // devOpCode is set to 52 before the loop and not reset here; case
                                // 0 waits on that value. The loop asks for each of the 24 hour
                                // slots, 0 to 23, of the same block, 400 ms apart.
                                // historyDetail_Data_Block_ID is set before each read so the reply
                                // can be tied to the block.
                                FitService.devOpCode = 52;
                                for (int i = 0; i < 24; i++) {
                                    try {
                                        Thread.sleep(400);
                                        FitService.historyDetail_Data_Block_ID = index;
                                        FitService.devOperation.readHistoryRecodeDatail((byte) index, (byte) i);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 3: { // read user profile
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                FitService.devOpCode = 7;
                                FitService.devOpCallback = callback;
                                // Personal info type 1 is the user profile block; case 4 writes
                                // the same type.
                                FitService.personalInfo_Type = 1;
                                FitService.devOperation.readPersonalInfo((byte) FitService.personalInfo_Type);
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 4: { // write user profile
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                int age = 0;
                                int height = 0;
                                int weight = 0;
                                int gender = 0;

                                try {
                                    // Waits half a second on the worker thread before setting the
                                    // shared FitService fields and writing.
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                FitService.devOpCode = 9;
                                FitService.devOpCallback = callback;

                                try {
                                    age = value.getInt("age");
                                    height = value.getInt("height");
                                    weight = value.getInt("weight");
                                    // Only "M" or "MALE" gives gender 1; any other string,
                                    // lowercase forms included, gives 0. A missing age, height,
                                    // weight or gender key throws JSONException, which is caught,
                                    // so nothing is written.
                                    if (value.getString("gender").equals("M") || value.getString("gender").equals("MALE"))
                                        gender = 1;

                                    String profile = String.format("age = %d height = %d weight = %d gender = %d", age, height, weight, gender);
                                    Log.d("dklog", "[FitHandler] - actionFit ACTION_FITSET_USER_PROFILE " + profile.toString());

                                    // The cast keeps only the low eight bits of each value, so a
                                    // height of 180 is stored as the byte 0xB4. The bytes go out
                                    // in the order height, weight, gender, age.
                                    byte[] value2 = new byte[4];
                                    value2[0] = (byte) height;
                                    value2[1] = (byte) weight;
                                    value2[2] = (byte) gender;
                                    value2[3] = (byte) age;

                                    FitService.personalInfo_Type = 1;
                                    FitService.devOperation.writePersonalInfo((byte) FitService.personalInfo_Type, value2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 5: { // alarms: from local storage, missing ones read from the device
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    boolean isFetch = false;
                                    JSONArray alarmList = new JSONArray();

                                    // Checks all eight alarm slots, alarm_idx0 to alarm_idx7, in
                                    // storage. A stored slot is added to the reply list. An empty
                                    // slot triggers a device read for that index under devOpCode 6
                                    // and sets isFetch.
                                    for (int i = 0; i < 8; i++) {
                                        String key = "alarm_idx" + i;
                                        String alarmData = BleUtils.getStringFromStorage(key, context);

                                        if (TextUtils.isEmpty(alarmData)) {
                                            isFetch = true;

                                            FitService.devOpCode = 6;
                                            FitService.devOpCallback = callback;
                                            FitService.devOperation.readAlarmClock((byte) i);

                                            // Device reads are spaced 400 ms apart. Stored slots
                                            // still wait 300 ms each, so a pass over eight cached
                                            // slots takes about 2.4 seconds.
                                            Thread.sleep(400);
                                        } else {
                                            alarmList.put(new JSONObject(alarmData));
                                            Thread.sleep(300);
                                        }
                                    }

                                    // The locally built list is sent only when every slot came
                                    // from storage. If even one slot was read from the device,
                                    // nothing is sent from here and the entries already collected
                                    // are dropped.
                                    if (!isFetch) {
                                        JSONObject returnValue = new JSONObject();
                                        returnValue.put("status", "SUCCESS");
                                        returnValue.put("list", alarmList);

                                        System.out.println("returnValue:" + BleUtils.generateResultMessage(callback, returnValue.toString()));

                                        mHandler.obtainMessage(0, BleUtils.generateResultMessage(callback, returnValue.toString())).sendToTarget();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 6: { // write alarm
                        int index = 0;
                        String type = "";
                        String time = "";
                        JSONObject week = null;

                        // Parsing runs on the caller's thread. A missing index, type, time,
                        // enabled or weeks key, or a non-numeric hour or minute, throws out of
                        // actionFit and no task is posted.
                        index = value.getInt("index");
                        type = value.getString("type");
                        time = value.getString("time");
                        String enabled = value.getString("enabled");

                        week = value.getJSONObject("weeks");

                        String[] sliceTime = time.split(":");

                        int time_type = 0;
                        // Only "NORMAL" maps to 0; every other type string maps to 1, which
                        // saveAlarmToLocal turns back into "MEDICATION".
                        if (type.equals("NORMAL")) time_type = 0;
                        else time_type =1;
                        int data = 0;
                        int smon = 0;
                        int stue = 0;
                        int scne = 0;
                        int sthu = 0;
                        int sfri = 0;
                        int ssat = 0;
                        int ssun = 0;
                        byte[] data1 = new byte[6];
                        int[] savedata = new int[6];
                        int enableflag = 0;

                        if (enabled.equals("Y")) enableflag = 1;

                        // Each weekday flag is 1 only for the exact string "Y", so any other
                        // value, including "y", leaves that day off. A missing day key throws
                        // JSONException.
                        if (week.getString("MON").equals("Y"))
                            smon = 1;
                        if (week.getString("TUE").equals("Y"))
                            stue = 1;
                        if (week.getString("WED").equals("Y"))
                            scne = 1;
                        if (week.getString("THU").equals("Y"))
                            sthu = 1;
                        if (week.getString("FRI").equals("Y"))
                            sfri = 1;
                        if (week.getString("SAT").equals("Y"))
                            ssat = 1;
                        if (week.getString("SUN").equals("Y"))
                            ssun = 1;

                        // The library packs the enabled flag and the seven day flags into one int.
                        // It is sent as byte 2 of the alarm record and unpacked later by
                        // saveAlarmToLocal through DevDecode_X6.weekTransTo.
                        data = DevOperation_X6.weekTransform(enableflag, ssun, smon, stue,
                                scne, sthu, sfri, ssat);

                        // The six-byte device record is index, type, packed week, hour, minute,
                        // then a zero. savedata holds the same fields as ints, so the local copy
                        // doesn't depend on the byte casts. For "07:30" the hour and minute bytes
                        // are 7 and 30.
                        data1[0] = (byte) index;
                        data1[1] = (byte) time_type;
                        data1[2] = (byte) data;
                        data1[3] = (byte) Integer.parseInt(sliceTime[0]);
                        data1[4] = (byte) Integer.parseInt(sliceTime[1]);
                        data1[5] = (byte) 0;

                        savedata[0] = index;
                        savedata[1] = time_type;
                        savedata[2] = data;
                        savedata[3] = Integer.parseInt(sliceTime[0]);
                        savedata[4] = Integer.parseInt(sliceTime[1]);
                        savedata[5] = 0;

                        final int[] data2 = savedata;
                        final byte[] alarmClockData = data1;

                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                FitService.devOpCode = 10;
                                FitService.devOpCallback = callback;
                                FitService.devOperation.writeAlarmClock(alarmClockData);

                                // The local copy is written right after the device write is
                                // issued, without waiting for a device reply. From then on case 5
                                // serves this slot from storage.
                                saveAlarmToLocal(context, data2);
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 8: {
                        Log.d("dklog", "[FitHandler] - actionFit ACTION_FITGET_DATE_TIME");
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                // Code 5 tags a date-time read; case 7 uses code 8 for the
                                // matching write.
                                FitService.devOpCode = 5;
                                FitService.devOpCallback = callback;
                                FitService.devOperation.readDate_Time();
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 7: {
                        Log.d("dklog", "[FitHandler] - actionFit ACTION_FITSET_DATE_TIME");
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // Two device writes run in sequence. The first writes personal
                                    // info type 7 with the single byte 1 under code 11; after a
                                    // 500 ms gap comes the date-time write under code 8. Only the
                                    // second carries the caller's callback, because devOpCallback
                                    // is set just before it.
                                    Thread.sleep(400);
                                    Log.d("dklog", "actionfit - ACTION_FITSET_DATE_TIME 1");
                                    FitService.devOpCode = 11;
                                    FitService.personalInfo_Type = 7;

                                    byte[] value = new byte[1];
                                    value[0] = (byte) 1;

                                    FitService.devOperation.writePersonalInfo((byte) 7, value);

                                    Thread.sleep(500);
                                    Log.d("dklog", "actionfit - ACTION_FITSET_DATE_TIME 2");
                                    FitService.devOpCode = 8;
                                    FitService.devOpCallback = callback;
                                    FitService.devOperation.writeDate_Time();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;


                    case 9: { // read sedentary reminder
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                    FitService.devOpCode = 7;
                                    FitService.devOpCallback = callback;
                                    // Type 2 is the sedentary reminder block; case 10 writes the
                                    // same type.
                                    FitService.personalInfo_Type = 2;

                                    FitService.devOperation.readPersonalInfo((byte) FitService.personalInfo_Type);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 10: { // write sedentary reminder, minutes converted to seconds
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The JSON value "after" is in minutes and the device gets
                                    // seconds, so 30 becomes 1800. int2Bytes_2Bytes converts the
                                    // int and switchBytes reorders the bytes before the type 2
                                    // write.
                                    int time = value.getInt("after") * 60;
                                    System.out.println("sedentary::: " + time);

                                    byte[] value4 = DevOperation_X6.int2Bytes_2Bytes(time);

                                    value4 = DevDecode_X6.switchBytes(value4);

                                    System.out.println("ACTION_FITSET_REMINDER - " + byteToString(value4));

                                    FitService.devOpCode = 9;
                                    FitService.devOpCallback = callback;
                                    FitService.personalInfo_Type = 2;


                                    FitService.devOperation.writePersonalInfo((byte) FitService.personalInfo_Type, value4);

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 11: { // read sleep time
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                FitService.devOpCode = 7;
                                FitService.devOpCallback = callback;
                                // Type 4 is the sleep time block; case 12 writes the same type.
                                FitService.personalInfo_Type = 4;

                                FitService.devOperation.readPersonalInfo((byte) FitService.personalInfo_Type);
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 12: { // write sleep time
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    String bedtime = value.getString("start");
                                    String wakeuptime = value.getString("end");

                                    // "start" and "end" must be colon-separated hour and minute.
                                    // Each is split and sent as start hour, start minute, end
                                    // hour, end minute, so "23:30" to "07:00" becomes 23, 30, 7,
                                    // 0. Any parse failure is caught and nothing is written.
                                    String[] sliceBedTime = bedtime.split(":");
                                    String[] sliceWakeupTime = wakeuptime.split(":");

                                    int startTimeHour = Integer.parseInt(sliceBedTime[0]);
                                    int startTimeMin = Integer.parseInt(sliceBedTime[1]);
                                    int endTimeHour = Integer.parseInt(sliceWakeupTime[0]);
                                    int endTimeMin = Integer.parseInt(sliceWakeupTime[1]);

                                    byte[] value2 = new byte[4];
                                    value2[0] = (byte) startTimeHour;
                                    value2[1] = (byte) startTimeMin;
                                    value2[2] = (byte) endTimeHour;
                                    value2[3] = (byte) endTimeMin;

                                    FitService.devOpCode = 9;
                                    FitService.devOpCallback = callback;
                                    FitService.personalInfo_Type = 4;
                                    FitService.devOperation.writePersonalInfo((byte) FitService.personalInfo_Type, value2);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 13: {
                        // Runs directly on the caller's thread: the callback and code 13 are set
                        // before readBattery is called.
                        FitService.devOpCallback = callback;
                        FitService.devOpCode = 13;
                        FitService.devOperation.readBattery();
                    }
                    break;

                    case 14: {
                        // The reset request is sent at once on the caller's thread under code 14.
                        FitService.devOpCallback = callback;
                        FitService.devOpCode = 14;
                        FitService.devOperation.resetDevice();
                    }
                    break;

                    case 15: { // software version
                        // Only the callback is set here; FitService.getSwVersion issues the
                        // request.
                        FitService.devOpCallback = callback;
                        FitService.getSwVersion(context);
                    }
                    break;

                    //accept goal
                    case 16: {
                        // Type 3 is the step goal block, read here after a 500 ms pause and
                        // written by case 17.
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    Thread.sleep(500);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }
                                FitService.devOpCode = 7;
                                FitService.devOpCallback = callback;
                                FitService.personalInfo_Type = 3;

                                FitService.devOperation.readPersonalInfo((byte) FitService.personalInfo_Type);
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 17: { // write step goal
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    // The goal arrives as a string under "step" and is parsed to
                                    // an int. int2Bytes_4Bytes converts it and switchBytes
                                    // reorders it before the type 3 write.
                                    String target = value.getString("step");
                                    int targetStep = Integer.parseInt(target);

                                    FitService.devOpCode = 9;
                                    FitService.devOpCallback = callback;
                                    FitService.personalInfo_Type = 3;

                                    byte[] value2 = DevOperation_X6.int2Bytes_4Bytes(targetStep);
                                    value2 = DevDecode_X6.switchBytes(value2);

                                    FitService.devOperation.writePersonalInfo((byte) FitService.personalInfo_Type, value2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 19: { // firmware upgrade
                        // Starts the firmware upgrade through FitService on the caller's thread
                        // with the stored context. Case 720 instead loads a firmware file and
                        // passes its bytes to FitService.upgradeStart.
                        FitService.upgradeService(mContext);
                    }
                    break;


                    case 21: { // current value without waiting
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                // Same read as case 0, but without waiting for a history detail
                                // read to finish.
                                FitService.devOpCode = 2;
                                FitService.devOpCallback = callback;
                                FitService.devOperation.readCurrentValue();
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 22: {
                        Thread.sleep(400);
                        System.out.println("ACTION_FITGET_HISTORY_TABLE_ONLY_MSG");
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                FitService.devOpCode = 51;
                                // The fixed callback string replaces any callback from jsonData,
                                // so the reply to this date-table read can be told apart from case
                                // 1's.
                                FitService.devOpCallback = "ACTION_FITGET_HISTORY_TABLE_ONLY_MSG";
                                FitService.devOperation.readHistoryRecodeDate();
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 23: { // do-not-disturb list, missing entries stored as disabled
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONArray disturbList = new JSONArray();
                                    // Builds all eight entries, disturb_idx0 to disturb_idx7. A
                                    // missing entry is first stored as a disabled 00:00 to 00:00
                                    // record by saveDisturbToLocal and then read back. After one
                                    // call every slot therefore exists in storage and the reply
                                    // lists eight entries. Each slot adds 400 ms, so the reply
                                    // takes about 3.2 seconds.
                                    for (int i = 0; i < 8; i++) {
                                        String key = "disturb_idx" + i;
                                        String disturbData = BleUtils.getStringFromStorage(key, context);


                                        if (TextUtils.isEmpty(disturbData)) {

                                            int[] savedata = new int[6];
                                            savedata[0] = i;
                                            savedata[1] = 0;
                                            savedata[2] = 0;
                                            savedata[3] = 0;
                                            savedata[4] = 0;
                                            savedata[5] = 0;

                                            saveDisturbToLocal(context, savedata);

                                            disturbData = BleUtils.getStringFromStorage(key, context);

                                            disturbList.put(new JSONObject(disturbData));
                                            Thread.sleep(400);
                                        } else {
                                            disturbList.put(new JSONObject(disturbData));
                                            Thread.sleep(400);
                                        }
                                    }

                                    JSONObject returnValue = new JSONObject();
                                    returnValue.put("status", "SUCCESS");
                                    returnValue.put("list", disturbList);
                                    System.out.println("returnValue:" + BleUtils.generateResultMessage(callback, returnValue.toString()));
                                    mHandler.obtainMessage(0, BleUtils.generateResultMessage(callback, returnValue.toString())).sendToTarget();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 24: { // store do-not-disturb entry locally
                        int index = 0;

                        int enableflag = 0;

                        String stime = "";
                        String etime = "";

                        int starthour = 0;
                        int startmin = 0;
                        int endhour = 0;
                        int endmin = 0;

                        // Parsed on the caller's thread, so a missing key or a time without a
                        // colon throws out of actionFit. The entry is only saved locally, in the
                        // slot given by index; nothing is sent to the device.
                        index = value.getInt("index");
                        stime = value.getString("stime");
                        etime = value.getString("etime");

                        String enabled = value.getString("enabled");

                        String[] sliceStime = stime.split(":");
                        String[] sliceEtime = etime.split(":");

                        int[] savedata = new int[6];

                        if (enabled.equals("Y")) enableflag = 1;

                        starthour = Integer.parseInt(sliceStime[0]);
                        startmin = Integer.parseInt(sliceStime[1]);

                        endhour = Integer.parseInt(sliceEtime[0]);
                        endmin = Integer.parseInt(sliceEtime[1]);

                        // Same layout that saveDisturbToLocal and case 23 use: index, enabled
                        // flag, start hour, start minute, end hour, end minute.
                        savedata[0] = index;
                        savedata[1] = enableflag;
                        savedata[2] = starthour;
                        savedata[3] = startmin;
                        savedata[4] = endhour;
                        savedata[5] = endmin;

                        final int[] data2 = savedata;

                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                saveDisturbToLocal(context, data2);

                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 30: { // display date on/off
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                FitService.devOpCode = 7;
                                FitService.personalInfo_Type = 5;
                                // The three-byte type 5 record holds the disconnect reminder, the
                                // time format and a packed display byte. The other settings are
                                // re-read from storage so that changing one keeps the rest;
                                // weekLanguage counts as 1 if it was never stored.
                                int disconnect = BleUtils.getIntFromStorage("disconnect", context, 0);
                                int timeformat = BleUtils.getIntFromStorage("timeformat", context, 0);
                                int date = BleUtils.getIntFromStorage("displayDate", context, 0);
                                int language = BleUtils.getIntFromStorage("weekLanguage", context, 1);
                                int uitype = BleUtils.getIntFromStorage("uiType", context, 0);

                                try {
                                    boolean settings = value.getBoolean("isOn");


                                    int isFlipOnValueInt = 0;
                                    if (settings) {
                                        isFlipOnValueInt = 1;
                                    } else {
                                        isFlipOnValueInt = 0;
                                    }

                                    BleUtils.setIntToStorage("displayDate", isFlipOnValueInt, context);
                                    // bit 7: display date, bit 6: week language, low bits: UI type
                                    byte timeform = (byte) 0;
                                    // With isOn true, a stored language of 1 and uiType 2, the
                                    // byte is 0x80 | 0x40 | 0x02 = 0xC2. With isOn false and the
                                    // same values it is 0x42.
                                    timeform = (byte) (isFlipOnValueInt << 7 | timeform);
                                    timeform = (byte) ((byte) (language << 6 | timeform) | uitype);

                                    Log.d("fitdev", "12,24시간 나타나도록 수정할 것");

                                    byte[] value2 = new byte[3];
                                    value2[0] = (byte) disconnect;
                                    value2[1] = (byte) timeformat;
                                    value2[2] = (byte) timeform;

                                    FitService.devOperation.writePersonalInfo((byte) 5, value2);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 31: { // screen flip
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                FitService.devOpCode = 7;
                                FitService.personalInfo_Type = 8;

                                try {
                                    boolean settings = value.getBoolean("isOn");

                                    int isFlipOnValueInt = 0;
                                    if (settings) {
                                        isFlipOnValueInt = 1;
                                    } else {
                                        isFlipOnValueInt = 0;
                                    }
                                    // The choice is stored under isFlipOn; after its first device
                                    // read, case 35 returns this value as "flip".
                                    BleUtils.setIntToStorage("isFlipOn", isFlipOnValueInt, context);
                                    byte[] value2 = new byte[1];
                                    value2[0] = (byte) isFlipOnValueInt;

                                    FitService.devOperation.writePersonalInfo((byte) 8, value2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 32: { // clock orientation: 1 horizontal, 3 vertical
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                FitService.devOpCode = 7;
                                FitService.personalInfo_Type = 9;
                                try {
                                    boolean settings = value.getBoolean("isOn");

                                    // isOn true sends 1 and false sends 3. The value is also
                                    // stored under isHorizontalOn, which case 36 later returns as
                                    // "direction".
                                    int isHorizontalOnValueInt = 1;

                                    if (settings) {
                                        isHorizontalOnValueInt = 1;
                                    } else {
                                        isHorizontalOnValueInt = 3;
                                    }
                                    BleUtils.setIntToStorage("isHorizontalOn", isHorizontalOnValueInt, context);
                                    byte[] value2 = new byte[1];
                                    value2[0] = (byte) isHorizontalOnValueInt;

                                    FitService.devOperation.writePersonalInfo((byte) 9, value2);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 33: { // UI type
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                FitService.devOpCode = 7;
                                FitService.personalInfo_Type = 5;
                                int disconnect = BleUtils.getIntFromStorage("disconnect", context, 0);
                                int timeformat = BleUtils.getIntFromStorage("timeformat", context, 0);
                                int date = BleUtils.getIntFromStorage("displayDate", context, 0);
                                int language = BleUtils.getIntFromStorage("weekLanguage", context, 1);

                                try {
                                    // The new uiType fills the low bits next to the stored display
                                    // date in bit 7 and language in bit 6. Date 1, language 1 and
                                    // uiType 3 give 0xC3.
                                    int uitype = value.getInt("uiType");
                                    BleUtils.setIntToStorage("uiType", uitype, context);
                                    byte timeform = (byte) 0;
                                    timeform = (byte) (date << 7 | timeform);
                                    timeform = (byte) ((byte) (language << 6 | timeform) | uitype);

                                    byte[] value2 = new byte[3];
                                    value2[0] = (byte) disconnect;
                                    value2[1] = (byte) timeformat;
                                    value2[2] = (byte) timeform;

                                    FitService.devOperation.writePersonalInfo((byte) 5, value2);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;


                    case 34: { // basic settings: first time from the device, afterwards from storage
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                // The stored flag makes only the first call ask the device for
                                // type 5. It is set to 1 before the read is issued, so later calls
                                // answer from storage even if that read gets no reply.
                                int isGetSettingsValueIint = BleUtils.getIntFromStorage("isGetSettingsValueIint", context, 0);
                                if (isGetSettingsValueIint == 0) {
                                    try {
                                        Thread.sleep(500);
                                        BleUtils.setIntToStorage("isGetSettingsValueIint", 1, context);


                                        FitService.devOpCode = 7;
                                        FitService.personalInfo_Type = 5;
                                        FitService.devOpCallback = callback;


                                        FitService.devOperation.readPersonalInfo((byte) FitService.personalInfo_Type);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Later calls reply from storage: "reminder" comes from the
                                    // disconnect key, along with timeformat, date and uiType. The
                                    // week language is not included, and the returned keys default
                                    // to 0.
                                    int disconnect = BleUtils.getIntFromStorage("disconnect", context, 0);
                                    int timeformat = BleUtils.getIntFromStorage("timeformat", context, 0);
                                    int date = BleUtils.getIntFromStorage("displayDate", context, 0);
                                    int language = BleUtils.getIntFromStorage("weekLanguage", context, 1);
                                    int uitype = BleUtils.getIntFromStorage("uiType", context, 0);

                                    try {
                                        Thread.sleep(400);

                                        JSONObject returnValue = new JSONObject();
                                        returnValue.put("status", "SUCCESS");
                                        returnValue.put("reminder", disconnect);
                                        returnValue.put("timeformat", timeformat);
                                        returnValue.put("date", date);
                                        returnValue.put("uiType", uitype);
                                        mHandler.obtainMessage(0, BleUtils.generateResultMessage(callback, returnValue.toString())).sendToTarget();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;
                    case 35: { // screen flip setting: first time from the device, afterwards from storage
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                // Same pattern as case 34, with its own isGetScreenChangeIint
                                // flag, for type 8.
                                int isGetSettingsValueIint = BleUtils.getIntFromStorage("isGetScreenChangeIint", context, 0);
                                if (isGetSettingsValueIint == 0) {
                                    try {
                                        Thread.sleep(500);
                                        BleUtils.setIntToStorage("isGetScreenChangeIint", 1, context);


                                        FitService.devOpCode = 7;
                                        FitService.personalInfo_Type = 8;
                                        FitService.devOpCallback = callback;


                                        FitService.devOperation.readPersonalInfo((byte) FitService.personalInfo_Type);

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    // Falls back to 1 when isFlipOn was never stored.
                                    int isFlipOnValueInt = BleUtils.getIntFromStorage("isFlipOn", context, 1);

                                    try {
                                        Thread.sleep(400);

                                        JSONObject returnValue = new JSONObject();
                                        returnValue.put("status", "SUCCESS");
                                        returnValue.put("flip", isFlipOnValueInt);
                                        mHandler.obtainMessage(0, BleUtils.generateResultMessage(callback, returnValue.toString())).sendToTarget();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 36: { // clock orientation: first time from the device, afterwards from storage
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                // Same pattern for type 9 with the isGetVerticalClockIint flag;
                                // later calls return the stored isHorizontalOn value as
                                // "direction".
                                int isGetSettingsValueIint = BleUtils.getIntFromStorage("isGetVerticalClockIint", context, 0);
                                if (isGetSettingsValueIint == 0) {
                                    try {
                                        Thread.sleep(500);
                                        BleUtils.setIntToStorage("isGetVerticalClockIint", 1, context);

                                        FitService.devOpCode = 7;
                                        FitService.personalInfo_Type = 9;
                                        FitService.devOpCallback = callback;

                                        FitService.devOperation.readPersonalInfo((byte) FitService.personalInfo_Type);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                } else {
                                    int isHorizontalOnValueInt = BleUtils.getIntFromStorage("isHorizontalOn", context);

                                    try {
                                        Thread.sleep(400);

                                        JSONObject returnValue = new JSONObject();
                                        returnValue.put("status", "SUCCESS");
                                        returnValue.put("direction", isHorizontalOnValueInt);
                                        mHandler.obtainMessage(0, BleUtils.generateResultMessage(callback, returnValue.toString())).sendToTarget();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    case 40: { // time format
                        Runnable task = new Runnable() {
                            @Override
                            public void run() {
                                FitService.devOpCode = 7;
                                FitService.personalInfo_Type = 5;
                                try {
                                    int disconnect = BleUtils.getIntFromStorage("disconnect", context, 0);
                                    // timeFormat comes from the JSON and is both stored and sent
                                    // as the second byte. A missing key throws and is caught, so
                                    // neither happens.
                                    int timeFormat = value.getInt("timeFormat");
                                    int date = BleUtils.getIntFromStorage("displayDate", context, 0);
                                    int language = BleUtils.getIntFromStorage("weekLanguage", context, 1);
                                    int uitype = BleUtils.getIntFromStorage("uiType", context, 0);

                                    BleUtils.setIntToStorage("timeformat", timeFormat, context);
                                    byte timeform = (byte) 0;
                                    timeform = (byte) (date << 7 | timeform);
                                    timeform = (byte) ((byte) (language << 6 | timeform) | uitype);
                                    byte[] value2 = new byte[3];
                                    value2[0] = (byte) disconnect;
                                    value2[1] = (byte) timeFormat;
                                    value2[2] = (byte) timeform;

                                    FitService.devOperation.writePersonalInfo((byte) 5, value2);
                                } catch (Exception e1) {
                                    e1.printStackTrace();
                                }
                            }
                        };
                        mWorkerThread.postTask(task);
                    }
                    break;

                    // Issues the same type 7 write as the first step of case 7, but on the
                    // caller's thread. It then passes code 11 and the callback to
                    // FitService.setLogging.
                    case 710 : {
                        Log.d("dklog", "[FitHandler] - actionfit - ACTION_FITGET_TEST 1");
                        FitService.devOpCode = 11;
                        FitService.personalInfo_Type = 7;

                        byte[] data2 = new byte[1];
                        data2[0] = (byte) 1;

                        FitService.devOperation.writePersonalInfo((byte) 7, data2);
                        FitService.setLogging(11, callback);
                        break;
                    }

                    case 720: {
                        // Loads the firmware file on its own thread, so this call returns at once.
                        getFile();
                        break;
                    }

                    case 730: {
                        // Only records the callback for a later reply; no device call is made.
                        FitService.devOpCallback = callback;
                        break;
                    }

                    // Not reached, because 9090 is handled before the JSON parse at the top of the
                    // method.
                    case 9090: {
                        Log.d("fitdev", "[히스토리 얻어오는 것 끝났습니다. ]");
                        break;
                    }

                    default:
                        break;

                }
            }
        } else { //2: bluetooth disable
            Log.d("fitdev", "[FitHandler] - actionFit isEnabled: " + isEnabled);

            // In this branch 9091 is still forwarded to the Handler first. Every command here,
            // 9091 included, ends in the exception.
            if (command == 9091) {
                Log.d("fitdev", "[히스토리 얻어오다 에러났습니다.]");
                mHandler.obtainMessage(10800, BleUtils.generateResultMessage("MainController.sharedInstance().reqDataSyncToServer", jsonData)).sendToTarget();
            }

            throw new Exception("Unable to connect. Check Bluetooth status.");
        }
    }

    /**
     * Turns an int record into JSON and stores it under alarm_idx plus the index, the key case 5
     * reads. The record is index, type, packed week, hour, minute, remind time. Day flags become
     * booleans and week[7] of the unpacked value becomes "enabled". The weeks object is stored as
     * JSON text inside the record, not as a nested object.
     */
    public void saveAlarmToLocal(final Context context, int[] savedata) {
        int[] week;
        week = DevDecode_X6.weekTransTo(savedata[2]);

        try {

            JSONObject weeks = new JSONObject();
            weeks.put("MON", week[0] == 1);
            weeks.put("TUE", week[1] == 1);
            weeks.put("WED", week[2] == 1);
            weeks.put("THU", week[3] == 1);
            weeks.put("FRI", week[4] == 1);
            weeks.put("SAT", week[5] == 1);
            weeks.put("SUN", week[6] == 1);


            String time_hour = "";
            String time_min = "";

            // Pads single-digit values to two digits, so hour 7 and minute 5 give "07:05".
            if (savedata[3] < 10) time_hour = "0" + savedata[3];
            else time_hour = savedata[3] + "";
            if (savedata[4] < 10) time_min = "0" + savedata[4];
            else time_min = savedata[4] + "";

            JSONObject indexValue = new JSONObject();
            indexValue.put("index", savedata[0]);
            // Type 0 is stored as "NORMAL" and any other value as "MEDICATION".
            indexValue.put("type", savedata[1] == 0 ? "NORMAL" : "MEDICATION");
            indexValue.put("enabled", week[7]);
            indexValue.put("weeks", weeks.toString());
            indexValue.put("time", time_hour + ":" + time_min);
            indexValue.put("remindTime", savedata[5]);

            System.out.println("indexValue:" + indexValue.toString());

            String alarmKey = "alarm_idx" + savedata[0];
            BleUtils.setStringToStorage(alarmKey, indexValue.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores a do-not-disturb record under disturb_idx plus the index: index, enabled flag, start
     * hour and minute, end hour and minute. Times are padded to two-digit hours and minutes, so a
     * record of zeros gives enabled 0 and 00:00 to 00:00.
     */
    public void saveDisturbToLocal(final Context context, int[] savedata) {
        try {
            String stime_hour = "";
            String stime_min = "";
            String etime_hour = "";
            String etime_min = "";

            if (savedata[2] < 10) stime_hour = "0" + savedata[2];
            else stime_hour = savedata[2] + "";
            if (savedata[3] < 10) stime_min = "0" + savedata[3];
            else stime_min = savedata[3] + "";
            if (savedata[4] < 10) etime_hour = "0" + savedata[4];
            else etime_hour = savedata[4] + "";
            if (savedata[5] < 10) etime_min = "0" + savedata[5];
            else etime_min = savedata[5] + "";

            JSONObject indexValue = new JSONObject();
            indexValue.put("index", savedata[0]);
            indexValue.put("enabled", savedata[1]);
            indexValue.put("stime", stime_hour + ":" + stime_min);
            indexValue.put("etime", etime_hour + ":" + etime_min);

            System.out.println("indexValue:" + indexValue.toString());

            String disturbKey = "disturb_idx" + savedata[0];
            BleUtils.setStringToStorage(disturbKey, indexValue.toString(), context);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isConnected() {
        return mConnected;
    }

    public void setConnected(boolean isConnected) {
        mConnected = isConnected;
    }

    /**
     * Sends only a result code: 4 goes out as what 4 and any other value becomes what 6. Nothing
     * is sent when no Handler is set.
     */
    public void sendMessge(int result) {
        if (mHandler != null) {
            if (result == 4)
                mHandler.obtainMessage(4).sendToTarget();
            else
                mHandler.obtainMessage(6).sendToTarget();
        }
    }

    public void setHandler(Handler h) {
        mHandler = h;
    }

    /**
     * Skipped during a DFU reset, and otherwise runs only after an app start with a stored context
     * and device address. It needs a paired address in the user configuration and Bluetooth on,
     * then runs an LE scan. Three seconds later it sends the Handler what 1 with a JSON object of
     * deviceName and deviceAddress.
     */
    public void reconnect() {
        Log.d("fitdev", "[FitHandler] - reconnect 1" + " mDeviceAddress = " + mDeviceAddress);

        if (FitService.dfu_isDFUReset) {
            Log.d("fitdev", "[FitHandler] - reconnect isDFUReset");
        } else {
            if (mStartFromApp && mContext != null && !TextUtils.isEmpty(mDeviceAddress)) {
                final String pairedDevice = CommonLibUtil.getUserConfigInfomation("paired_device_address", mContext);
                Log.d("fitdev", "<  연결된 단말  >" + pairedDevice);


                if(BleUtils.isEnableBluetooth(mContext) && !TextUtils.isEmpty(pairedDevice)) {

                    // The name and address sent back come from the user configuration, not from
                    // mDeviceName and mDeviceAddress.
                    final String deviceAddress = CommonLibUtil.getUserConfigInfomation("paired_device_address", mContext);
                    final String deviceName = CommonLibUtil.getUserConfigInfomation("paired_device_name", mContext);

                    final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                    btAdapter.startLeScan(mLeScanCallback);
                    // stop scanning after 3 seconds and ask for a reconnect if still paired
                    mHandler.postDelayed(new Runnable() {
                        @Override
                        public void run() {

                            btAdapter.stopLeScan(mLeScanCallback);

                            // This check reads BleUtils storage, not the user configuration read
                            // above. Clearing the paired address there during the three-second
                            // scan cancels the request.
                            if (!TextUtils.isEmpty(BleUtils.getStringFromStorage("paired_device_address", mContext))) {
                                Log.d("fitdev", "[ 재연결 시도 할 것 ] :" + pairedDevice);
                                JSONObject bleInfo = new JSONObject();
                                try {
                                    bleInfo.put("deviceName", deviceName);
                                    bleInfo.put("deviceAddress", deviceAddress);
                                    mHandler.obtainMessage(1, bleInfo).sendToTarget();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, 3000);
                } else {
                    Log.d("fitdev","FitHandler  블루투스가 비활성 상태 입니다. ");
                }
            }
        }
    }

    /**
     * Queues a task behind any already posted, on the same worker thread actionFit uses.
     */
    public void postTask(Runnable task) {
        mWorkerThread.postTask(task);
    }

    /**
     * Puts a task ahead of everything already queued on the worker thread, so it runs once the
     * current task finishes.
     */
    public void postTaskAtFrontOfQueue(Runnable task) {
        mWorkerThread.postAtFrontOfQueue(task);
    }


    /**
     * Formats bytes as uppercase two-digit hex, each followed by a space: {0x07, 0x08} gives "07
     * 08 ", and the byte 0xB4 gives "B4 ".
     */
    private String byteToString(byte[] mData) {
        final StringBuilder stringBuilder = new StringBuilder(mData.length);
        for (byte byteChar : mData)
            stringBuilder.append(String.format("%02X ", byteChar).toString());

        return stringBuilder.toString();
    }

    /**
     * Reads bang.bin from the external storage root on a new thread and passes its contents to
     * FitService.upgradeStart with the stored context.
     */
    public void getFile() {
        final String path = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + "bang.bin";
        Thread getfileThread = new Thread() {
            @Override
            public void run() {
                try {
                    get();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            public void get() throws IOException {
                Log.d("dklog", "<<<<<<<<< getFile >>>>>>>>");
                String pathName = path;
                if (pathName == null) {
                    File file = new File(Environment.getExternalStorageDirectory() + "/Vidonn2");
                    pathName = "" + file;
                }

                Log.d("dklog", "pathName = " + pathName.toString());

                File file = new File(pathName);
                // A missing file is reported to the Handler as what 101.
                if (!file.exists())
                    mHandler.obtainMessage(101, null).sendToTarget();

                // The buffer is sized from the file length cast to int. The stream is closed in
                // finally, even if a read fails.
                long length = file.length();
                byte[] bytes = new byte[(int) length];

                BufferedInputStream in = new BufferedInputStream(new FileInputStream(pathName));
                try {
                    while ((in.read(bytes)) != -1) {
                    }
                } finally {
                    in.close();
                }

                final StringBuilder stringBuilder = new StringBuilder();
                // Logs the last byte of the image in hex before the upgrade starts.
                System.out.println("xx-" + stringBuilder.append(String.format("%02X ", bytes[(int) length - 1]).toString()));
                FitService.upgradeStart(mContext, bytes);
            }

        };
        getfileThread.start();
    }
}
