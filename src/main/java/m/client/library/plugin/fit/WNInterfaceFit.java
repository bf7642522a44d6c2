/*
 * Bridges a web page to a Bluetooth LE fitness band. Methods marked @JavascriptInterface are
 * called from page script; they check the API level and the Bluetooth state, then hand band work
 * to the FitHandler singleton, and most of them return JSON that only reports a status. Results
 * arrive later as messages on callbackHandler, which turns them into javascript: URLs loaded into
 * a WebView, naming the page callbacks kept in the static fields pairCallback, historyCallback and
 * upgradeCallback. Pairing keeps the band's name and address in static fields and under two pairs
 * of storage keys. A scan that finds the stored address, or a three-second wait, ends in message
 * 1, which starts the service and reports success through message 4, while disconnect messages
 * count failures and the third since the last success reports FAIL.
 */
package m.client.library.plugin.fit;

import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.location.LocationManager;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.zenmedor.wellness.fit.FitManager;
import com.zenmedor.wellness.service.SynchService;
import com.zenmedor.wellness.synch.SynchronizeManager;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Iterator;
import java.util.List;
import java.util.TimerTask;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;
import m.client.library.plugin.fit.db.SamplesInfo;
import m.client.library.plugin.fit.service.FitHandler;
import m.client.library.plugin.fit.service.FitService;
import m.client.library.plugin.fit.util.BleUtils;
import m.client.library.plugin.fit.util.DBUtils;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceFit extends PluginInterface {

    /**
     * Used only for the permission warning in isEnableBluetooth; every other log line names its
     * tag directly.
     */
    private static final String      TAG                    = "bandlog";
    /**
     * Request id passed to requestEnableBluetooth by every pairing path in this class;
     * onPluginActivityResult acts only on this id and ignores any other.
     */
    public static final int			ENABLE_BT_FOR_PAIRING_DIALOG    = 1011;
    /**
     * Sum of 0xff01 and the identity hash of the class object, so the value holds within one
     * process only and can differ from one run to the next.
     */
    public static final int 			ACTY_PUSH							= 0xff01 + WNInterfaceFit.class.hashCode();
    /**
     * Pattern that builds today's key in message 3. It must match the format of the keys in
     * FitService.historyDateHashMap, or the cut-off for today's samples never applies.
     */
    public static final String DATE_FORMAT_NOW  = "yyyy-MM-dd";

    public FitManager instance;
    /**
     * JavaScript function name for pairing results. It is static, so the most recent pairing call
     * from any plugin instance decides where messages 1, 4 and 6 report.
     */
    public static String pairCallback;
    /**
     * Page function that receives the history rows sent by message 3. It is only replaced when a
     * history call carries a callback key, so a call without one reuses the previous name.
     */
    public static String historyCallback;
    /**
     * Request JSON kept by wn2PluginFitHistory when fewer than seven history dates are known;
     * message 7 replays it as action 2.
     */
    public static String historyData;
    /**
     * Page function told about a firmware upgrade failure. It is set by wn2PluginFitSystemUpgrade,
     * used by message 100, and starts as an empty name.
     */
    public static String upgradeCallback      = "";

    /**
     * Band name and address shared by all instances. They are loaded from DEVICE_NAME and
     * DEVICE_ADDRESS at construction, overwritten by scans and message 1, and emptied by a
     * released unpair. An empty address is what the pairing and re-pairing paths read as no band
     * paired.
     */
    public static String deviceName;
    public static String deviceAddress;

    /**
     * Logged together with the name and date fields as a banner when the plugin is created.
     */
    String version = "version [ 2.2.0.2 ]";
    String date = "release_date	[ 2019.04.24 ]";
    String name    = "name	[ Plug-In SmartBand ]";

    /**
     * Set by message 102.
     */
    int allcount               = 0;
    /**
     * Counts disconnect messages (6) since the last connection report; message 4 resets it to
     * zero, and so does reaching three.
     */
    public int failCount       = 0;

    /**
     * Every new instance starts from a disconnected state. It restores the stored band identity,
     * points FitHandler at this instance's handler, marks FitHandler disconnected and stops
     * FitService, then takes the FitManager instance.
     */
    public WNInterfaceFit(final AbstractActivity callerObject, WebView webView) {
        super(callerObject, webView);
        Log.d("fitlog", "[WNInterfaceFit] - WNInterfaceFit ");
        // Reads the DEVICE_* keys. Messages 1 and 4 write them for bands whose name has no dfu,
        // and a released unpair empties them.
        deviceName = BleUtils.getStringFromStorage("DEVICE_NAME", callerObject);
        deviceAddress = BleUtils.getStringFromStorage("DEVICE_ADDRESS", callerObject);
        // FitHandler reports to callbackHandler, as initializeFitService and the pairing dialog do.
        FitHandler.getInstance().setHandler(callbackHandler);
        FitHandler.getInstance().setConnected(false);
        // Stops any service left running. A connection starts again through message 1
        // (initFitService) or through wn2BluetoothConnect.
        FitService.stopFitService(callerObject);
        instance = FitManager.getInstance(callerObject);
    }

    @Override
    public void onPluginCreate(Activity activity) {
        Log.d("WNInterfaceFit", "onPluginCreate");
        Logger.w("==================================\n" + name + "\n" + version + "\n" + date);
    }

    /**
     * Continues a pairing that waited for the user to switch Bluetooth on. Only the request id
     * from requestEnableBluetooth is handled, and only when the user accepted; after a refusal
     * nothing more happens and the page callback hears nothing.
     */
    @Override
    public void onPluginActivityResult(int requestCode, int resultCode,
                                       String intentJsonString) {
        Log.d("WNInterfaceFit", "onPluginActivityResult");
        switch (requestCode) {
            case ENABLE_BT_FOR_PAIRING_DIALOG:
                // RESULT_OK here means the user agreed to turn Bluetooth on.
                if (resultCode == callerObject.RESULT_OK) {
                    Log.d("bandlog", "openDlg 3 > storage "+ BleUtils.getStringFromStorage("paired_device_address",callerObject));
                    Log.d("bandlog", "openDlg 3 > storage "+ BleUtils.getStringFromStorage("paired_device_name",callerObject));
                    // With no connection and no address under paired_device_address there is
                    // nothing to look for, so the user picks a band in the dialog. Otherwise the
                    // stored band is searched for, even when a connection already exists.
                    if (!FitService.isConnected(callerObject) && TextUtils.isEmpty(BleUtils.getStringFromStorage("paired_device_address",callerObject))) {
                        Log.d("fitlog", "openDlg 3 -- :"+deviceName+" "+deviceAddress);
                        openPairingDialog();
                    }else{
                        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        // The scan stops when the stored address is seen, or after three seconds
                        // as in pairing. The stored address is read again for every result.
                        final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback(){
                            @Override
                            public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                                if(device!=null){
                                    String myAddress =  BleUtils.getStringFromStorage("paired_device_address",callerObject);
                                    // A null stored address never equals a real address, so
                                    // without one no device matches and only the three-second stop
                                    // ends the scan.
                                    if(device.getAddress().equals(myAddress)){
                                        // Stopped on the first match, so one scan normally sends
                                        // message 1 once.
                                        btAdapter.stopLeScan(this);
                                        deviceAddress = device.getAddress();
                                        deviceName = device.getName();
                                        Log.d("bandlog", " 원래 붙어있던 device 찾았습니다");
                                        // 연결시도.
                                        try {
                                            // Blocks the scan callback thread for one second
                                            // before message 1 is posted.
                                            Thread.sleep(1000);
                                        } catch (InterruptedException e) {
                                            e.printStackTrace();
                                        }

                                        JSONObject bleInfo = new JSONObject();
                                        try {
                                            bleInfo.put("deviceName", deviceName);
                                            bleInfo.put("deviceAddress", deviceAddress);
                                            // Message 1 saves the pair, starts FitService, and on
                                            // success posts message 4.
                                            callbackHandler.obtainMessage(1, bleInfo).sendToTarget();
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }

                                    }
                                }
                            }};
                        scanForThreeSeconds(btAdapter, scanCallback);
                    }
                }
                break;
            default:
                // Any other request code is only logged.
                Log.d("bandlog", "Unknown requestCode: "+requestCode);
        }
    }

    /**
     * Handler() without a Looper binds to the looper of the thread that builds the plugin. Scan
     * callbacks, services and the dialog post here. obj is a JSONObject for 1, an Integer for 3
     * and 102, and a String for the other cases that read it.
     */
    public Handler callbackHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            Log.d("bandlog", new StringBuilder("what: ").append(msg.what).toString());
            Log.d("fitlog", new StringBuilder("[WNInterfaceFit] : ").append(msg.what).toString());

            switch (msg.what) {

                // obj is a ready javascript: URL built elsewhere. The top activity is read now, on
                // the handler thread, and the URL is loaded on the UI thread. If no activity is on
                // top, the URL is dropped.
                case 0:
                    Log.d("fitlog", new StringBuilder("[WNInterfaceFit] - MSG_FIT_ACTION_CALLBACK : ").append(msg.what).toString());
                    final String returnValue = (String)msg.obj;
                    // The top activity must be a MainActivity; any other type makes this cast
                    // throw.
                    final MainActivity activity = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();
                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(activity != null){
                                activity.getWebView().loadUrl(returnValue);
                                Log.d("fitlog", new StringBuilder("returnValue: ").append(returnValue).toString());
                            }
                        }
                    });
                    break;

                // Connect request carrying the band's name and address, posted by the scans and by
                // re-pairing in this class. An empty address reports FAIL to pairCallback.
                // Otherwise FitService is initialised, and a connected band whose name has no dfu
                // is stored under all four keys and reported by message 4. Any exception, such as
                // a missing key, reports Connection canceled.
                case 1:

                    JSONObject bleInfo = (JSONObject)msg.obj;
                    try {
                        // getString throws when a key is absent. Putting a null name into bleInfo
                        // removes the key, so a device without a name ends in the catch below.
                        deviceName = bleInfo.getString("deviceName");
                        deviceAddress = bleInfo.getString("deviceAddress");
                        Log.d("fitlog", new StringBuilder("[WNInterfaceFit] - initFitService deviceName = ").append(deviceName).append(" address :").append(deviceAddress).toString());
                        // Written to user config before the address is checked, so an empty
                        // address is stored there too.
                        CommonLibUtil.setUserConfigInfomation("paired_device_address", deviceAddress, callerObject);
                        CommonLibUtil.setUserConfigInfomation("paired_device_name", deviceName, callerObject);
                        if (TextUtils.isEmpty(deviceAddress)) {
                            Log.d("fitlog", "[WNInterfaceFit] - connection fail");
                            callerObject.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    try {
                                        JSONObject returnValue = new JSONObject();
                                        returnValue.put("status", "FAIL");
                                        returnValue.put("error", "Connection failed (Not valid address).");
                                        // Uses this plugin's own webView, while the success reply
                                        // in message 4 goes to the top activity's WebView.
                                        webView.loadUrl(javascriptCallback(pairCallback, returnValue.toString()));
                                        Log.d("bandlog", new StringBuilder("javascript:").append(pairCallback).append("(").append(returnValue.toString()).append(");").toString());

                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }
                            });
                        } else {
                            Log.d("fitlog", "[WNInterfaceFit] - connection");
                            // Runs on the handler's thread. A false result only skips the storage
                            // writes and message 4; no FAIL is sent from here.
                            boolean isConnected = initFitService();
                            Log.d("fitlog", new StringBuilder("[WNInterfaceFit] - initFitService isConnected? ").append(isConnected).toString());
                            Log.d("fitlog", "[WNInterfaceFit] - <<<<<<<<<< ---------- >>>>>>>>>>");
                            // The dfu check ignores case, so a band named Band_DFU is connected
                            // but never stored as the paired band.
                            if (isConnected && !deviceName.toLowerCase().contains("dfu")) {
                                Log.d("fitlog", "[WNInterfaceFit] - <<<<<<<<<< deviceAddress >>>>>>>>>>");
                                BleUtils.setStringToStorage("DEVICE_NAME", deviceName, callerObject);
                                BleUtils.setStringToStorage("DEVICE_ADDRESS", deviceAddress, callerObject);
                                BleUtils.setStringToStorage("paired_device_name", deviceName, callerObject);
                                BleUtils.setStringToStorage("paired_device_address", deviceAddress, callerObject);
                                // Message 4 writes the same keys again before replying, and it
                                // replies only when pairCallback is set.
                                callbackHandler.obtainMessage(4).sendToTarget();
                            }
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                        callerObject.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject returnValue = new JSONObject();
                                    returnValue.put("status", "FAIL");
                                    returnValue.put("error", "Connection canceled.");
                                    webView.loadUrl(javascriptCallback(pairCallback, returnValue.toString()));
                                    Log.d("bandlog", new StringBuilder("javascript:").append(pairCallback).append("(").append(returnValue.toString()).append(");").toString());

                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    break;

                // Re-pair request: reconnects the stored band through message 1, or opens the
                // dialog when no band is stored.
                case 9:
                    Log.d("bandlog", "MSG_FIT_DEVICE_REPAIR");
                    wn2PluginFitBluetoothRePair();
                    break;

                // Connection report, from the service or from message 1. It answers the page only
                // when a pairing callback is set; it then also resets failCount and stores the
                // band unless the name contains dfu. The reply carries the address as uuid and the
                // name as devicename.
                case 4:
                    if (WNInterfaceFit.this.callerObject != null) {
                        // Read before posting, so the reply goes to whichever MainActivity was on
                        // top when the message was handled, which may not be this plugin's
                        // webView.
                        final MainActivity returnActivityConnected = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();
                        callerObject.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                try {
                                    JSONObject returnValue = new JSONObject();
                                    if(pairCallback != null){
                                        // A success clears earlier failures, so the next FAIL
                                        // needs three new disconnects.
                                        failCount = 0;
                                        Log.d("bandlog", " direct connected and callback called !!!!  웹뷰에 리턴 yes");
                                        // The service has reported the connection: the band is kept, as message 1 would.
                                        if (!deviceName.toLowerCase().contains("dfu")) {
                                            BleUtils.setStringToStorage("DEVICE_NAME", deviceName, callerObject);
                                            BleUtils.setStringToStorage("DEVICE_ADDRESS", deviceAddress, callerObject);
                                            BleUtils.setStringToStorage("paired_device_name", deviceName, callerObject);
                                            BleUtils.setStringToStorage("paired_device_address", deviceAddress, callerObject);
                                        }
                                        returnValue.put("status", "SUCCESS");
                                        returnValue.put("uuid", deviceAddress);
                                        returnValue.put("devicename", deviceName);

                                        if(returnActivityConnected != null){
                                            returnActivityConnected.getWebView().loadUrl(javascriptCallback(pairCallback, returnValue.toString()));
                                        }
                                        Log.d("bandlog", new StringBuilder("javascript:").append(pairCallback).append("(").append(returnValue.toString()).append(");").toString());
                                    }else{
                                        Log.d("bandlog", " direct connected and callback called !!!!  웹뷰에 리턴 no ");
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                    }
                    break;

                // Disconnect report, also posted by PairFailTimer. Each one counted notifies
                // SynchronizeManager of a band sync error and adds one to failCount. At three, for
                // example after three disconnects with no message 4 between them, the page gets
                // FAIL and counting starts again from zero.
                case 6:
                    Log.d("bandlog", "MSG_FIT_SERVICE_DISCONNECTED  >>> 여기 들어오는지 >>> :"+CommonLibUtil.getVariable("BLE_LOCK"));
                    // Count failures only while a band is known and the app is in the foreground.
                    if(!TextUtils.isEmpty(deviceName)){
                        // In the background the message is dropped without touching failCount; the
                        // same happens when no band name is known.
                        if(BleUtils.isAppIsFront(WNInterfaceFit.this.callerObject.getApplicationContext())){
                            SynchronizeManager.getInstance(WNInterfaceFit.this.callerObject).onBandSynchError();
                            Log.d("bandlog", " 현재 app은 foreground 상태이므로, connection 처리한다. ");
                            failCount += 1;
                            if(failCount ==3){
                                Log.d("bandlog"," 밴드 연결이 3번 retry 실패하였습니다. ");
                                callerObject.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        try {
                                            Log.d("bandlog", new StringBuilder("javascript1:").append(pairCallback).toString());
                                            // Without a pairing callback the third failure is
                                            // still counted and reset, just not reported.
                                            if(pairCallback!=null){
                                                JSONObject returnValue = new JSONObject();
                                                returnValue.put("status", "FAIL");
                                                returnValue.put("error", "Connection failed.");
                                                webView.loadUrl(javascriptCallback(pairCallback, returnValue.toString()));
                                                Log.d("bandlog", new StringBuilder("javascript:").append(pairCallback).append("(").append(returnValue.toString()).append(");").toString());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                });
                                // Reset on the handler thread right after posting, so the count
                                // restarts before the FAIL reaches the page.
                                failCount = 0;
                            }
                        }
                    }
                    break;

                // obj is a finished javascript: URL, loaded into this plugin's own WebView rather
                // than the top activity's.
                case 2:
                    try {
                        final String historyDateValue = (String)msg.obj;
                        callerObject.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                webView.loadUrl(historyDateValue);
                                Log.d("bandlog", new StringBuilder("historyDateValue: ").append(historyDateValue).toString());
                            }
                        });
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // Replays the history request stored by wn2PluginFitHistory as action 2; if no
                // request was stored, historyData is null here.
                case 7:
                    try {
                        FitHandler.getInstance().actionFit(callerObject, 2, historyData);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                // obj is an Integer position. The date is found by searching
                // FitService.historyDateHashMap for the key whose value equals it. The samples for
                // that date become rows with date, zero-padded time, active and value, sent as a
                // SUCCESS list to historyCallback on the dashboard.main.html page.
                case 3:
                    int fetchIndex = (Integer)msg.obj;
                    String fetchDate = "";
                    // A linear reverse lookup: the first key with the matching value wins. If none
                    // matches, fetchDate stays empty and the database is queried with an empty
                    // date.
                    Iterator<String> keys = FitService.historyDateHashMap.keySet().iterator();
                    while(keys.hasNext()){
                        String key = keys.next();
                        // The map value is unboxed to int for the comparison.
                        int temp = FitService.historyDateHashMap.get(key);
                        if(temp == fetchIndex){
                            fetchDate = key;
                            System.out.println(new StringBuilder("fetchDate: ").append(fetchDate).toString());
                            break;
                        }
                    }

                    try {
                        JSONArray result = new JSONArray();
                        List<SamplesInfo> infos = DBUtils.getDbOpenHelper(
                                WNInterfaceFit.this.callerObject)
                                .getSamples(fetchDate);
                        int sum = 0;
                        int sum1 = 0;
                        int sum2 = 0;
                        Calendar cal = Calendar.getInstance();
                        SimpleDateFormat sdf = new SimpleDateFormat(DATE_FORMAT_NOW);
                        String today = sdf.format(cal.getTime());
                        int currHour = cal.get(Calendar.HOUR_OF_DAY);
                        for (SamplesInfo info : infos) {
                            // For today's date the loop ends at the first sample whose hour is
                            // after the current hour, dropping that sample and every one after it.
                            // For example, at 14:30 a sample at hour 15 ends the list. Past dates
                            // are sent whole.
                            if (today.equals(fetchDate) && info.getHour() > currHour) {
                                break;
                            }
                            JSONObject obj = new JSONObject();
                            obj.put("date", fetchDate);
                            // Pads to two digits: hour 7 and time 5 become 07:05, while values of
                            // 10 or more are used as they are.
                            String hour = info.getHour() < 10 ? "0" + info.getHour() : "" + info.getHour();
                            String time = info.getTime() < 10 ? "0" + info.getTime() : "" + info.getTime();
                            obj.put("time", new StringBuilder(String.valueOf(hour)).append(":").append(time).toString());
                            obj.put("active", info.getActive());
                            obj.put("value", info.getValue());
                            // The three sums are only logged; the rows carry each value, not the
                            // totals. Any type other than step counts into sum2.
                            sum += info.getValue();
                            if (info.getType().equals("step")) {
                                sum1 += info.getValue();
                            } else {
                                sum2 += info.getValue();
                            }
                            result.put(obj);
                        }
                        Log.d("fitlog", new StringBuilder("info VALUE date: ").append(sum).toString());
                        Log.d("fitlog", new StringBuilder("info VALUE1 date: ").append(sum1).toString());
                        Log.d("fitlog", new StringBuilder("info VALUE2 date: ").append(sum2).toString());
                        final JSONObject historyValue = new JSONObject();
                        historyValue.put("status", "SUCCESS");
                        historyValue.put("list", result);

                        final JSONObject temp = historyValue;

                        // Looked up by page name, so nothing is sent unless the dashboard page is
                        // open. The rows then go to that activity's current WebView.
                        final MainActivity dashboardActivity = (MainActivity)ActivityHistoryManager.getInstance().getCurrentActivity("dashboard.main.html");
                        callerObject.runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if(dashboardActivity != null){
                                    dashboardActivity.getCurrentWebView().loadUrl(javascriptCallback(historyCallback, temp.toString()));
                                    Log.d("bandlog", "javascript:"+historyCallback+"("+temp.toString()+");");
                                }else{
                                    Log.d("bandlog", "dashboardActivity is null.");
                                }
                            }
                        });

                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    break;

                case 10:
                    String msgObject = (String)msg.obj;
                    break;

                case 5:
                    Log.d("bandlog", "MSG_FIT_NOTIFICATION COMPLETED");
                    break;

                // Upgrade failure: tells upgradeCallback FAIL with the same Connection canceled
                // text the pairing catch uses. Message 101 posts this when the progress text is
                // FAIL.
                case 100:
                    Log.d("fitlog", new StringBuilder("[WNInterfaceFit] - MSG_FIT_AIR_UPGRADE : ").append(msg.what).toString());
                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject returnValue = new JSONObject();
                                returnValue.put("status", "FAIL");
                                returnValue.put("error", "Connection canceled.");
                                webView.loadUrl(javascriptCallback(upgradeCallback, returnValue.toString()));
                                Log.d("fitlog", new StringBuilder("javascript:").append(upgradeCallback).append("(").append(returnValue.toString()).append(");").toString());
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                    break;
                case 101:
                    // DFUHandler sends the percentage as text, or "FAIL" when the upgrade failed
                    String process = String.valueOf(msg.obj);
                    if ("FAIL".equals(process)) {
                        // Sent to this same handler, so the failure report runs as a separate
                        // message after this case ends.
                        obtainMessage(100).sendToTarget();
                    }
                    Log.d("fitlog", new StringBuilder("[WNInterfaceFit] - MSG_FIT_AIR_UPGRADE : process = ").append(process).toString());
                    break;
                // For example, a received 10 is stored as 9. obj must be an Integer, or the cast
                // throws.
                case 102:
                    allcount = (Integer) msg.obj;
                    // Stored as one less than the received value.
                    allcount = allcount - 1;
                    Log.d("fitlog", new StringBuilder("[WNInterfaceFit] - MSG_FIT_AIR_UPGRADE_STATUS : allcount = ").append(allcount).toString());
                    break;
                // The top MainActivity's page gets a call to its refreshBySynchResult function,
                // with no arguments.
                case 9999:
                    Log.d("fitlog", new StringBuilder("[WNInterfaceFit] - MSG_FIT_ACTION_REFRESH_CALLBACK : ").append(msg.what).toString());
                    String obj = (String)msg.obj;
                    final MainActivity returnActivity = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();
                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(returnActivity != null){
                                returnActivity.getWebView().loadUrl("javascript:refreshBySynchResult();");
                                Log.d("fitlog", new StringBuilder("returnValue: ").append("javascript:refreshBySynchResult()").toString());
                            }
                        }
                    });
                    break;

                // Works like message 0: obj is a ready javascript: URL, loaded into the top
                // MainActivity's WebView.
                case 10800:
                    Log.d("fitlog", new StringBuilder("[WNInterfaceFit] - MSG_FIT_ACTION_BAND_ERROR_CALLBACK : ").append(msg.what).toString());
                    final String msgObject1 = (String)msg.obj;
                    final MainActivity currentActivity = (MainActivity)ActivityHistoryManager.getInstance().getTopActivity();
                    callerObject.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if(currentActivity != null){
                                currentActivity.getWebView().loadUrl(msgObject1);
                            }
                        }
                    });
                    break;

                // Unknown codes are only logged; obj must be a String or null here for the cast.
                default:
                    String error = (String)msg.obj;
                    Log.d("bandlog", new StringBuilder("Unknown msg result: ").append(error).toString());
            }
        }
    };


    /**
     * Builds a javascript: URL that looks up the callback by its (dotted) name
     * on window and calls it with the given JSON arguments.
     */
    private static String javascriptCallback(String callback, String jsonArgs) {
        String name = JSONObject.quote(callback == null ? "" : callback).replace("%", "\\u0025");
        // In JSON a % can only occur inside a string, where the same escape keeps its value.
        String args = jsonArgs.replace("%", "\\u0025");
        // Walks the dotted name from window and keeps the parent so the callback runs with it as
        // this. For example, app.onPair ends with o = window.app and f = window.app.onPair, called
        // as f.call(window.app, args).
        return "javascript:(function(n,a){var o=window,f=window,p=n.split('.');"
                + "for(var i=0;i<p.length;i++){o=f;f=f[p[i]];}"
                + "f.call(o,a);})(" + name + "," + args + ");";
    }

    /**
     * Asks FitHandler to start the service for the current static name and address, with
     * callbackHandler for its replies. Returns FitHandler's answer, or false if it throws; the
     * true default is always replaced.
     */
    @SuppressWarnings("deprecation")
    public boolean initFitService() {
        Log.d("fitlog", "[WNInterfaceFit] initFitService");

        boolean isConnected = true;
        try {
            isConnected = FitHandler.getInstance().initializeFitService(callerObject, deviceName, deviceAddress, callbackHandler);
        } catch (Exception e) {
            e.printStackTrace();
            isConnected = false;
        }
        return isConnected;
    }



    /**
     * BluetoothSelectDialog.isOpened stops a second dialog from opening while one is showing. The
     * dialog gets callbackHandler to report back.
     */
    private void openPairingDialog(){
        Log.d("fitlog", "[WNInterfaceFit] openPairingDialog");
        Logger.i("openPairingDialog");

        if(!BluetoothSelectDialog.isOpened){
            BluetoothSelectDialog dialog = new BluetoothSelectDialog(callerObject, callbackHandler);
            // requestWindowFeature has to come before show, which builds the content; called
            // afterwards it throws.
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            dialog.show();
        }
    }


    /**
     * Shows the system prompt to switch Bluetooth on. The answer comes back to
     * onPluginActivityResult with requestId, routed by this class name.
     */
    private void requestEnableBluetooth(int requestId){
        Log.d("fitlog", "[WNInterfaceFit] requestEnableBluetooth");

        // Request Bluetooth start
        Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        callerObject.startActivityForResultFromPlugin(WNInterfaceFit.class.getName(), enableBtIntent, requestId);
    }


    /**
     * Returns false at the first permission not granted to the caller or this app. Returns true
     * when every permission is granted, or when the array is empty.
     */
    private boolean checkWriteExternalPermission(String[] perNames) {
        Log.d("fitlog", "[WNInterfaceFit] checkWriteExternalPermission");

        for (String per : perNames) {
            int res = callerObject.checkCallingOrSelfPermission(per);
            if (res != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }


    /**
     *
     * @return true if bluetooth is on
     */
    private boolean isEnableBluetooth() {
        Log.d("fitlog", "[WNInterfaceFit] isEnableBluetooth");

        String[] perArray={android.Manifest.permission.BLUETOOTH, android.Manifest.permission.BLUETOOTH_ADMIN};
        // The permission result is only logged; it never changes the answer.
        boolean isEx = checkWriteExternalPermission(perArray);
        if(!isEx){
            Log.e(TAG, "Bluetooth has not been granted permission.");
        }

        boolean enabled = true;
        BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();

        // A device with no Bluetooth adapter counts as off, so the pairing paths then ask the user
        // to enable it.
        if(mBTAdapter == null){
            enabled = false;
        }else{
            enabled = mBTAdapter.isEnabled();
        }

        return enabled;
    }


    /**
     * Turns pairs of hex digits into bytes: "1A" gives one byte 0x1A (26). An odd last character
     * is ignored because the count is nLength / 2. A non-hex character makes Byte.decode throw
     * NumberFormatException.
     */
    public static byte[] HexString2Bytes(String sSrc) {

        int nLength                  = sSrc.length();
        byte[] arrayByte      = new byte[nLength / 2];
        byte[] arrayTempByte = new byte[nLength];

        // Copy String Data to Byte
        arrayTempByte = sSrc.getBytes();


        // Convert
        int nIndex, i;


        for(i=0;i<nLength/2;i++){
            nIndex = i*2;
            arrayByte[i] = uniteBytes(arrayTempByte[nIndex],arrayTempByte[nIndex+1]);
        }
        return arrayByte;
    }


    /**
     * Each byte is read as one hex digit through Byte.decode("0x" + digit), giving 0 to 15. The
     * first is shifted four bits left and XORed with the second, which equals adding them because
     * their bits do not overlap; for example, '1' and 'A' give 0x10 ^ 0x0A = 0x1A.
     */
    public static byte uniteBytes(byte src0, byte src1) {

        byte _b0                      = Byte.decode("0x" + new String(new byte[]{src0})).byteValue();
        _b0                             = (byte)(_b0 << 4);
        byte _b1                      = Byte.decode("0x" + new String(new byte[]{src1})).byteValue();
        byte ret               = (byte)(_b0 ^ _b1);


        return ret;
    }



    /**
     * Returns "Y" only on API level 18 or above when FitHandler reports a connection; every other
     * case, including an exception, gives "N".
     */
    @JavascriptInterface
    public String wn2PluginFitBluetoothIsConnected() {
        Log.d("fitlog", "[WNInterfaceFit] - wn2PluginFitBluetoothIsConnected");
        Logger.i("wn2PluginFitBluetoothIsConnected");

        String returnValue = "N";
        // Bluetooth LE arrived in API level 18, so older systems always get "N".
        if (!BleUtils.isAPI18Over())
            return returnValue;

        try {
            boolean isConnected = FitHandler.getInstance().isConnected();
            if(isConnected == true){
                returnValue = "Y";
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return returnValue;
    }

    /**
     * Asks FitService to connect at once with the action START_DIRECT_CONNECT, saving the page
     * callback for messages 1, 4 and 6. With Bluetooth off it asks the user to enable it, and the
     * activity result then scans or opens the dialog instead of starting the service. Without a
     * callback key nothing starts, and nothing is returned to the page.
     */
    @JavascriptInterface
    public void wn2BluetoothConnect(String jsonData){
        Intent serviceIntent = new Intent(callerObject, FitService.class);
        serviceIntent.setAction("START_DIRECT_CONNECT");
        try{
            // Saved before the Bluetooth check, so the enable-and-return path also reports to this
            // callback.
            pairCallback = new JSONObject(jsonData).getString("callback");

            if(!isEnableBluetooth()){
                Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothPair 2");
                requestEnableBluetooth(ENABLE_BT_FOR_PAIRING_DIALOG);
            }else{
                callerObject.startService(serviceIntent);
            }
        }catch(JSONException e){
            e.printStackTrace();
        }
    }

    /**
     * Starts pairing and returns at once; the outcome reaches the page callback later. With no
     * stored address, GPS is checked and the band is chosen in the dialog. With one, a live
     * connection is reported by message 4; otherwise a three-second scan runs, and message 1 then
     * connects to the stored band whatever the scan saw.
     */
    @JavascriptInterface
    public String wn2PluginFitBluetoothPair(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothPair 1 : jsonData = "+jsonData.toString());
        Logger.i("wn2PluginFitBluetoothPair: "+jsonData);

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            // Below API level 18 no callback is saved and nothing else runs.
            return returnValue.toString();
        }

        try {
            // Get callback
            pairCallback = new JSONObject(jsonData).getString("callback");
            // Return Processing
            returnValue.put("status", "PROCESSING");

            // Check Bluetooth Enable
            if(!isEnableBluetooth()){
                // Pairing resumes in onPluginActivityResult, and the PROCESSING result is still
                // returned.
                Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothPair 2");
                requestEnableBluetooth(ENABLE_BT_FOR_PAIRING_DIALOG);
            }
            else{
                Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothPair 3");
                boolean isBonded=false;
                try {
                    // A stored device address means a band has been paired.
                    if(TextUtils.isEmpty(deviceAddress)){
                        isBonded = false;
                    }else{
                        Log.d("bandlog", "[WNInterfaceFit] 페어링된 밴드 있음. ");
                        isBonded = true;
                    }
                    if(!isBonded){
                        Log.d("bandlog", "[WNInterfaceFit] 페어링된 밴드 없음 ");
                        // With GPS off the user sees a dialog offering location settings and the
                        // page gets FAIL at once. Pairing is not retried when the setting changes.
                        if(!statusCheck()){
                            returnValue.put("status", "FAIL");
                            returnValue.put("error", "Exception occurred: gps disable");
                            return returnValue.toString();
                        }
                        openPairingDialog();
                    }


                } catch (Exception e) {
                    // Any exception in the block above, including one from the dialog, runs the
                    // GPS check and the dialog once more.
                    Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothPair 6");
                    if(!statusCheck()){
                        returnValue.put("status", "FAIL");
                        returnValue.put("error", "Exception occurred: gps disable");
                        return returnValue.toString();
                    }
                    openPairingDialog();
                }

                // isBonded stays false if the block above threw, so the dialog path and this scan
                // never both run.
                if(isBonded){
                    if(FitService.isConnected(callerObject)){
                        // Already connected, so success is reported without scanning.
                        callbackHandler.obtainMessage(4).sendToTarget();
                    }else{
                        // Bluetooth is on at this point, so isEnableBluetooth found an adapter and
                        // the default adapter is not null.
                        final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                        // mLeScanCallback must be the same object later passed to stopLeScan, or
                        // the scan would not stop.
                        btAdapter.startLeScan(mLeScanCallback);
                        // 3초후에 scan을 멈추고, 아이템 셋팅.
                        mHandler.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                btAdapter.stopLeScan(mLeScanCallback);
                                Log.d("bandlog", "[ 블루투스 스캔 한번 해보고, 멈춘 후, 연결 시도 할 것 ]");
                                // Posts message 1 with the static name and address after three
                                // seconds, even if the scan found nothing.
                                JSONObject bleInfo = new JSONObject();
                                try {
                                    bleInfo.put("deviceName", deviceName);
                                    bleInfo.put("deviceAddress", deviceAddress);
                                    callbackHandler.obtainMessage(1, bleInfo).sendToTarget();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }}, 3000);
                    }
                }
            }
        } catch (JSONException e) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Exception occurred: "+e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        // PROCESSING, or FAIL when the callback key is missing or GPS is off.
        return returnValue.toString();
    }

    /**
     * One shared instance, so the pairing scan can be stopped with the same callback it was
     * started with.
     */
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {

        @Override
        public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
            if(device!=null && !TextUtils.isEmpty(device.getName())){
                device.getName().startsWith("X6");
            }
        }//onLeScan
    };

    /**
     * Set by exWNReleaseBand and consumed by the next unpair: only then are the stored name and
     * address erased, and the flag goes back to false. Call exWNReleaseBand first to forget the
     * band; an unpair without it keeps the band for later reconnects.
     */
    boolean isReleaseBand = false;
    public void exWNReleaseBand(){
        isReleaseBand = true;
    }

    /**
     * Stops the band service through FitHandler on every call that gets past parsing, then clears
     * the band only if exWNReleaseBand ran before. The callback key is required but never called:
     * without it the call fails before the service is touched.
     */
    @JavascriptInterface
    public String wn2PluginFitBluetoothUnpair(String jsonData) {
        Log.d("bandlog", "[WNInterfaceFit] wn2PluginFitBluetoothUnpair");
        Logger.i("wn2PluginFitBluetoothUnpair: "+jsonData);

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            // Get callback
            @SuppressWarnings("unused")
            String callback = new JSONObject(jsonData).getString("callback");
            Log.d("bandlog", " 디바이스 기기 해제 처리 합니다. >>> 1");

            FitHandler.getInstance().terminateFitService();
            Log.d("bandlog", " 디바이스 기기 해제 처리 합니다. >>> 2");
            if(isReleaseBand){
                Log.d("bandlog", " 디바이스 기기 해제 처리 합니다. >>> 3");
                // Empty strings, not null, so the TextUtils.isEmpty checks in pairing and in
                // message 6 treat the band as gone.
                deviceName = "";
                deviceAddress = "";
                BleUtils.setStringToStorage("DEVICE_NAME", deviceName, callerObject);
                BleUtils.setStringToStorage("DEVICE_ADDRESS", deviceAddress, callerObject);
                BleUtils.setStringToStorage("paired_device_name", deviceName, callerObject);
                BleUtils.setStringToStorage("paired_device_address", deviceAddress, callerObject);
                isReleaseBand = false;
            }

            // SUCCESS means only that the calls above did not throw.
            returnValue.put("status", "SUCCESS");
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
     * Returns "Y" when Bluetooth LE is on. When it is off, it calls enable() and still returns
     * "N", so the page sees N while the adapter may be turning on and has to ask again.
     */
    @JavascriptInterface
    public String wn2PluginFitBluetoothStatus(){
        Log.d("fitlog","[WNInterfaceFit] wn2PluginFitBluetoothStatus");
        String isEnabled = "N";
        if(!BleUtils.isAPI18Over()){
            return isEnabled;
        }
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if(BleUtils.isBleEnabled(adapter)){
            isEnabled = "Y";
        }else{
            adapter.enable();
            isEnabled = "N";
        }
        return isEnabled;
    }

    /**
     * Reads the enabled key from the JSON. "y" or "Y" turns Bluetooth on, any other value turns it
     * off if it is on, and a missing key does nothing. Nothing is returned, and the adapter
     * switches asynchronously.
     */
    @JavascriptInterface
    public void wn2PluginFitBluetoothEnabled(String jsonData){
        Log.d("fitlog","[WNInterfaceFit] wn2PluginFitBluetoothEnabled");
        try {
            BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
            JSONObject dataJson = new JSONObject(jsonData);
            String enabled = Utils.getJsonObjectToString(dataJson, "enabled", null);
            if (enabled != null) {
                if (enabled.toUpperCase().equals("Y")) {
                    adapter.enable();
                } else if (BleUtils.isBleEnabled(adapter)) {
                    adapter.disable();
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the request to FitHandler as action 1. Like the other band commands below, the return
     * only says PROCESSING, or FAIL for an old API level or an exception from FitHandler.
     */
    @JavascriptInterface
    public String wn2PluginFitHistoryTable(String jsonData){
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitHistoryTable");
        Logger.i("wn2PluginFitHistoryTable");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 1, jsonData);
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
     * Action 2 is sent straight away once FitService.historyDateHashMap holds at least seven
     * dates. Otherwise the request is kept in historyData and action 22 is sent, and message 7
     * later repeats it as action 2. Message 3 sends the rows for the page to historyCallback.
     */
    @JavascriptInterface
    public String wn2PluginFitHistory(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitHistory 1");
        Logger.i("wn2PluginFitHistory");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }
        // Read only for the log line below.
        String bandSyncDate = BleUtils.getStringFromStorage("BAND_SYNC_TIME", callerObject);
        Log.d("fitlog","bandSyncDate = "+bandSyncDate.toString());
        try {
            // Get callback
            JSONObject value = new JSONObject(jsonData);
            if(value.has("callback")){
                historyCallback = value.getString("callback");
            }

            // Return Processing
            returnValue.put("status", "PROCESSING");
            // For example, with six dates known the request goes through action 22 first; with
            // seven or more it goes straight to action 2.
            if(FitService.historyDateHashMap!=null && FitService.historyDateHashMap.size() >= 7){
                Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitHistory 3 || size = "+FitService.historyDateHashMap.size());
                FitHandler.getInstance().actionFit(callerObject, 2, jsonData);
            }else{
                Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitHistory 2");
                historyData = jsonData;
                FitHandler.getInstance().actionFit(callerObject, 22, jsonData);
            }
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
     * Profile read is action 3, and the profile write below is action 4; both pass the JSON
     * unchanged.
     */
    @JavascriptInterface
    public String wn2PluginFitProfileGet(String jsonData) {

        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitProfileGet");
        Logger.i("wn2PluginFitProfileGet");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 3, jsonData);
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
     * Profile write, action 4.
     */
    @JavascriptInterface
    public String wn2PluginFitProfileSet(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitProfileSet");
        Logger.i("wn2PluginFitProfileSet");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 4, jsonData);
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
     * Alarm read uses action 5, and the alarm write below uses 6.
     */
    @JavascriptInterface
    public String wn2PluginFitAlarmGet(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitAlarmGet");
        Logger.i("wn2PluginFitAlarmGet");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 5, jsonData);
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
     * Alarm write, action 6.
     */
    @JavascriptInterface
    public String wn2PluginFitAlarmSet(String jsonData) {

        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitAlarmSet");
        Logger.i("wn2PluginFitAlarmSet");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 6, jsonData);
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
     * Clock read uses action 8 while clock write uses 7, the reverse of the read-then-write
     * numbering of the other pairs.
     */
    @JavascriptInterface
    public String wn2PluginFitClockGet(String jsonData) {

        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitClockGet");
        Logger.i("wn2PluginFitClockGet");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 8, jsonData);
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
     * Clock write, action 7.
     */
    @JavascriptInterface
    public String wn2PluginFitClockSet(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitClockSet");
        Logger.i("wn2PluginFitClockSet");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 7, jsonData);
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
     * Reminder read, action 9; the whole request is also logged through Logger.
     */
    @JavascriptInterface
    public String wn2PluginFitReminderGet(String jsonData) {

        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitReminderGet");
        Logger.i("wn2PluginFitReminderGet: "+jsonData);

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 9, jsonData);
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
     * Reminder write, action 10.
     */
    @JavascriptInterface
    public String wn2PluginFitReminderSet(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitReminderSet");
        Logger.i("wn2PluginFitReminderSet");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 10, jsonData);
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
     * Daily step read, action 16; its write is action 17.
     */
    @JavascriptInterface
    public String wn2PluginFitDailyStepGet(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitDailyStepGet");
        Logger.i("wn2PluginFitDailyStepGet");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 16, jsonData);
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
     * Action 21, with the same immediate PROCESSING or FAIL reply as the other commands.
     */
    @JavascriptInterface
    public String wn2PluginFitCurrent(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitCurrent");
        Logger.i("wn2PluginFitCurrent");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 21, jsonData);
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
     * Daily step write, action 17.
     */
    @JavascriptInterface
    public String wn2PluginFitDailyStepSet(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitDailyStepSet");
        Logger.i("wn2PluginFitDailyStepSet");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 17, jsonData);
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
     * Sleep time read, action 11; its write is action 12.
     */
    @JavascriptInterface
    public String wn2PluginFitSleepTimeGet(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitSleepTimeGet");
        Logger.i("wn2PluginFitSleepTimeGet");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 11, jsonData);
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
     * Sleep time write, action 12.
     */
    @JavascriptInterface
    public String wn2PluginFitSleepTimeSet(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitSleepTimeSet");
        Logger.i("wn2PluginFitSleepTimeSet");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 12, jsonData);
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
     * Battery query, action 13.
     */
    @JavascriptInterface
    public String wn2PluginFitSystemBattery(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitSystemBattery");
        Logger.i("wn2PluginFitSystemBattery");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 13, jsonData);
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
     * Version query, action 15.
     */
    @JavascriptInterface
    public String wn2PluginFitSystemVersion(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitSystemVersion");
        Logger.i("wn2PluginFitSystemVersion");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 15, jsonData);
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
     * Reset, action 14. It gets the same immediate PROCESSING reply, so the return says nothing
     * about whether the band reset.
     */
    @JavascriptInterface
    public String wn2PluginFitSystemReset(String jsonData) {

        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitSystemReset");
        Logger.i("wn2PluginFitSystemReset");

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            returnValue.put("status", "PROCESSING");
            FitHandler.getInstance().actionFit(callerObject, 14, jsonData);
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
     * Stores upgradeCallback before starting action 19, so a failure reported through message 101
     * or 100 reaches this call's page function. Nothing is returned, and a missing callback key
     * skips the upgrade.
     */
    @JavascriptInterface
    public void wn2PluginFitSystemUpgrade(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitSystemUpgrade");
        try {
            upgradeCallback = new JSONObject(jsonData).getString("callback");
            FitHandler.getInstance().actionFit(callerObject, 19, jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts SynchService with the manual sync command and returns at once.
     */
    @JavascriptInterface
    public void wnManualSynch(String jsonObject) {
        Log.d("fitlog", "[WNInterfaceFit] wnManualSynch");
        Intent serviceIntent = new Intent(callerObject, SynchService.class);
        serviceIntent.putExtra(SynchService.COMMAND, SynchService.MANUAL_SYNCH);
        callerObject.startService(serviceIntent);
    }

    /**
     * Works like pairing without a page callback: with Bluetooth off it asks to enable it, with no
     * stored address it opens the dialog, and with a stored address it does nothing.
     */
    public void reconnectDlg(){
        if(!isEnableBluetooth()){
            requestEnableBluetooth(ENABLE_BT_FOR_PAIRING_DIALOG);
        }else{
            boolean isBonded=false;
            try {
                BluetoothAdapter.getDefaultAdapter();
                if(TextUtils.isEmpty(deviceAddress)){
                    isBonded = false;
                }else{
                    isBonded = true;
                }

                if(!isBonded){
                    openPairingDialog();
                }


            } catch (Exception e) {
                openPairingDialog();
            }
        }
    }


    /**
     * The ex methods below send actions 30 to 36, 40, 23 and 24 to FitHandler and return nothing;
     * exceptions are only printed.
     */
    @JavascriptInterface
    public void exWN2PluginFitDateDisplaySet(String jsonData){
        PLog.i("", "exWN2PluginFitDateDisplaySet");
        try {
            FitHandler.getInstance().actionFit(callerObject, 30, jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Action 40, logged under the date-display name.
     */
    @JavascriptInterface
    public void exWNSetTimeFormat(String jsonData){
        PLog.i("", "exWN2PluginFitDateDisplaySet >>>> ");
        try {
            FitHandler.getInstance().actionFit(callerObject, 40, jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void exWN2PluginFitScreenChangeSet(String jsonData){
        PLog.i("", "exWN2PluginFitScreenChangeSet");
        try {
            FitHandler.getInstance().actionFit(callerObject, 31, jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void exWN2PluginFitVerticalDisplaySet(String jsonData){
        PLog.i("", "exWN2PluginFitVerticalClockSet");
        try {
            FitHandler.getInstance().actionFit(callerObject, 32, jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void exWN2PluginFitDisplayTypeSet(String jsonData){
        PLog.i("", "exWN2PluginFitDisplayTypeSet");
        try {
            FitHandler.getInstance().actionFit(callerObject, 33, jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The getters pass their parameter, named callback, to FitHandler as the request data.
     */
    @JavascriptInterface
    public void exWN2PluginFitSettingValueGet(String callback){
        PLog.i("", "exWN2PluginFitSettingValueGet");
        try {
            FitHandler.getInstance().actionFit(callerObject, 34, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void exWN2PluginFitScreenChangeGet(String callback){
        PLog.i("", "exWN2PluginFitScreenChangeGet");
        try {
            FitHandler.getInstance().actionFit(callerObject, 35, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @JavascriptInterface
    public void exWN2PluginFitVerticalClockGet(String callback){
        PLog.i("", "exWN2PluginFitVerticalClockGet");
        try {
            FitHandler.getInstance().actionFit(callerObject, 36, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Disturb read is action 23, and its write is action 24.
     */
    @JavascriptInterface
    public void exWN2PluginFitDisturbGet(String callback){
        PLog.i("", "exWN2PluginFitDisturbGet");
        try {
            FitHandler.getInstance().actionFit(callerObject, 23, callback);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @JavascriptInterface
    public void exWN2PluginFitDisturbSet(String jsonData){
        PLog.i("", "exWN2PluginFitDisturbSet");
        try {
            FitHandler.getInstance().actionFit(callerObject, 24, jsonData);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A TimerTask that posts message 6, so each run counts as one disconnect toward the three that
     * report FAIL.
     */
    class PairFailTimer extends TimerTask{
        public void run(){
            Log.d("bandlog", "PairFailTimer.");
            callbackHandler.obtainMessage(6).sendToTarget();
        }
    }

    /**
     * Returns true when the GPS provider is on. Otherwise it shows the dialog offering location
     * settings and returns false, and the caller must stop.
     */
    public boolean statusCheck() {
        final LocationManager manager = (LocationManager) callerObject.getSystemService(Context.LOCATION_SERVICE);

        if ( !manager.isProviderEnabled( LocationManager.GPS_PROVIDER ) ) {
            buildAlertMessageNoGps();
            return false;
        }
        return true;
    }

    /**
     * Texts come from resources found by name, with English fallbacks when a resource is empty.
     * The back key cannot dismiss the dialog, and OK opens location settings without anything here
     * waiting for the user to return.
     */
    private void buildAlertMessageNoGps() {

        final AlertDialog.Builder builder = new AlertDialog.Builder( callerObject );

        // Resource ids are looked up by name at run time through commHandle's application context.
        String gps_turn_on = callerObject.getString(Utils.getDynamicID(commHandle.getApplicationContext(),"string", "mp_plugin_fit_str_device_off_gps"));
        if(TextUtils.isEmpty(gps_turn_on)){
            gps_turn_on = "Your GPS seems to be disabled, do you want to enable it?";
        }
        String yes = callerObject.getString(Utils.getDynamicID(commHandle.getApplicationContext(),"string", "mp_ok"));
        if(TextUtils.isEmpty(yes)){
            yes = "OK";
        }

        String cancel = callerObject.getString(Utils.getDynamicID(commHandle.getApplicationContext(),"string", "mp_cancel"));
        if(TextUtils.isEmpty(cancel)){
            cancel = "CANCEL";
        }

        builder.setMessage( gps_turn_on )
                .setCancelable( false )
                .setPositiveButton(yes,
                        new DialogInterface.OnClickListener() {
                            public void onClick( final DialogInterface dialog, final int id ) {
                                callerObject.startActivity( new Intent( android.provider.Settings.ACTION_LOCATION_SOURCE_SETTINGS ) );
                            }
                        });

        builder.setNegativeButton(cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });


        final AlertDialog alert = builder.create();
        alert.show();
    }



    /**
     * Handles message 9. Unlike pairing, it does not check GPS, scan or change pairCallback: a
     * stored address goes straight to message 1, and without one the dialog opens. With Bluetooth
     * off it first asks the user to enable it.
     */
    public void wn2PluginFitBluetoothRePair() {

        Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothRePair 1");
        // Check Bluetooth Enable
        if(!isEnableBluetooth()){
            Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothRePair 2");
            requestEnableBluetooth(ENABLE_BT_FOR_PAIRING_DIALOG);
        }
        else{
            Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothRePair 3");
            boolean isBonded=false;
            try {
                if(TextUtils.isEmpty(deviceAddress)){
                    isBonded = false;
                }else{
                    Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothRePair 4");
                    isBonded = true;
                }

                if(!isBonded){
                    Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothRePair 5");
                    openPairingDialog();
                }


            } catch (Exception e) {
                Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothRePair 6");
                openPairingDialog();
            }

            // Uses the static name and address as they stand, without any scan to refresh them.
            if(isBonded){
                JSONObject bleInfo = new JSONObject();
                try {
                    bleInfo.put("deviceName", deviceName);
                    bleInfo.put("deviceAddress", deviceAddress);
                    callbackHandler.obtainMessage(1, bleInfo).sendToTarget();
                    Log.d("fitlog", "[WNInterfaceFit] wn2PluginFitBluetoothPair 7");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * Asks FitHandler to drop the connection without releasing its resources; nothing is returned
     * or stored here.
     */
    @JavascriptInterface
    public void wn2DisconnectNotReleaseResource() {
        Log.d("fitlog", "[WNInterfaceFit] wn2DisconnectNotReleaseResource");
        FitHandler.getInstance().clearConnectionNotReleaseResource();
    }

    /** Scans with the callback and stops after three seconds, as pairing does. */
    private void scanForThreeSeconds(final BluetoothAdapter btAdapter, final BluetoothAdapter.LeScanCallback scanCallback) {
        btAdapter.startLeScan(scanCallback);
        // Posted on callbackHandler, so the stop runs on that handler's thread three seconds
        // later, even if the callback has already stopped the scan on a match.
        callbackHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                btAdapter.stopLeScan(scanCallback);
            }}, 3000);
    }

    /**
     * Unlike pairing, this always scans, even when already connected. It looks only for the
     * address stored under "paired_device_address". Without a stored address no device matches, and
     * the scan stops after three seconds.
     */
    @JavascriptInterface
    public String wn2SearchAndConnect(String jsonData) {
        Log.d("fitlog", "[WNInterfaceFit] wn2SearchAndConnect 1 : jsonData = "+jsonData.toString());
        Logger.i("wn2SearchAndConnect: "+jsonData);

        JSONObject returnValue = new JSONObject();

        // Check API Lv
        if (!BleUtils.isAPI18Over()) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Not Supported API.");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return returnValue.toString();
        }

        try {
            // Get callback
            pairCallback = new JSONObject(jsonData).getString("callback");
            // Return Processing
            returnValue.put("status", "PROCESSING");

            // Check Bluetooth Enable
            if(!isEnableBluetooth()){
                Log.d("fitlog", "[WNInterfaceFit] wn2SearchAndConnect 2");
                // The activity result then continues with the dialog or a scan, depending on the
                // stored address and the connection.
                requestEnableBluetooth(ENABLE_BT_FOR_PAIRING_DIALOG);
            }
            else{
                final BluetoothAdapter btAdapter = BluetoothAdapter.getDefaultAdapter();
                final BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback(){
                    @Override
                    public void onLeScan(BluetoothDevice device, int rssi, byte[] scanRecord) {
                        if(device!=null){
                            // Read for each result, so an address stored during the scan is still
                            // matched.
                            String myAddress =  BleUtils.getStringFromStorage("paired_device_address",callerObject);
                            if(device.getAddress().equals(myAddress)){
                                btAdapter.stopLeScan(this);
                                deviceAddress = device.getAddress();
                                deviceName = device.getName();
                                Log.d("bandlog", " wn2SearchAndConnect 원래 붙어있던 device 찾았습니다");
                                // 연결시도.
                                try {
                                    // Holds the scan callback thread for one second before posting
                                    // message 1.
                                    Thread.sleep(1000);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                JSONObject bleInfo = new JSONObject();
                                try {
                                    bleInfo.put("deviceName", deviceName);
                                    bleInfo.put("deviceAddress", deviceAddress);
                                    callbackHandler.obtainMessage(1, bleInfo).sendToTarget();
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        }
                    }};
                // Returns PROCESSING right away. The result reaches pairCallback through message 1
                // and then message 4, or never arrives if no device matches.
                scanForThreeSeconds(btAdapter, scanCallback);
            }
        } catch (JSONException e) {
            try {
                returnValue.put("status", "FAIL");
                returnValue.put("error", "Exception occurred: "+e.getMessage());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
        }
        return returnValue.toString();
    }
}
