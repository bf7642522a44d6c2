/*
 * A dialog that scans for nearby Bluetooth LE devices and lists them, strongest signal first, then
 * reports the one the user taps back to the caller. Broadcast events and LE scan results are
 * turned into Message codes and posted to one Handler, and onResponse applies them to the views.
 * The LE scan callback and onResponse share bluetoothDevicesMap (device to first RSSI) under a
 * lock, and the list is rebuilt from that map. show() must run before dismiss(), because show
 * registers the receiver that dismiss unregisters. dismiss always sends callbackHandler a message
 * with what=1 holding a JSON object of the chosen name and address.
 */
package m.client.library.plugin.fit;

import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.BluetoothLeScanner;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class BluetoothSelectDialog extends Dialog implements View.OnClickListener, AdapterView.OnItemClickListener{
    /**
     * Message codes that handler and onResponse switch on; the receiver, the scan callback and the
     * stop runnable all post them.
     */
    public static final int ADD_BT_DEVICE = 1000;
    public static final int CLOSE_DIALOG = 1001;
    public static final int START_SEARCH_BT = 1002;
    public static final int STOP_SEARCH_BT = 1003;
    public static final int BOND_BONDING = 1004;
    public static final int BOND_BONDED = 1005;
    public static final int BOND_NONE=1006;
    public static final int BOND_BOND_MY_HEALTH_POINT = 1007;
    /**
     * Request code passed to startActivityForResult when asking the user to turn Bluetooth on; the
     * result goes to the host Activity, not to this dialog.
     */
    public static final int REQUEST_ENABLE_BT = 1;
    
    /**
     * Static, so it is shared by all instances: set true in the constructor and false in dismiss.
     */
    public static boolean isOpened = false;

    public Activity context;
    public BluetoothDeviceAdapter<BluetoothDevice> bluetoothDevices;

    public ListView searchedListView;

    /**
     * Internal handler that feeds onResponse; distinct from callbackHandler, which only receives
     * the final result from dismiss.
     */
    protected Handler handler;

    private BluetoothAdapter btAdapter;
    private BluetoothManager bluetoothManager;

    private FrameLayout searchingContainer;
    private Button btn_Search;

    private ProgressDialog connectingDialog;

    private Handler callbackHandler;

    /**
     * Maps each accepted device to its RSSI at first sighting; written from the scan callback and
     * read by sortByMap, so every access locks on the map itself.
     */
    public HashMap<BluetoothDevice,Integer> bluetoothDevicesMap;

    /**
     * Registered in show and unregistered in dismiss; it only repackages broadcasts as messages so
     * the view work happens in onResponse.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals(BluetoothDevice.ACTION_FOUND)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                Message msg = Message.obtain(handler, ADD_BT_DEVICE, device);
                handler.sendMessage(msg);
            } else if (action.equals(BluetoothDevice.ACTION_BOND_STATE_CHANGED)) {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                // Each of the three known bond states maps to its own message code, and onResponse
                // shows or closes the connecting spinner from it.
                int state = intent.getIntExtra(BluetoothDevice.EXTRA_BOND_STATE,BluetoothDevice.ERROR);
                
                Message msg = null;
                if(state==BluetoothDevice.BOND_BONDING){
                    msg = Message.obtain(handler, BOND_BONDING, null);
                }else if(state==BluetoothDevice.BOND_BONDED ){
                    msg = Message.obtain(handler, BOND_BONDED, null);
                }else if(state==BluetoothDevice.BOND_NONE ){
                    msg = Message.obtain(handler, BOND_NONE, null);
                }
                handler.sendMessage(msg);
            } else if (action.equals(BluetoothAdapter.ACTION_DISCOVERY_STARTED)) {
                Message msg = Message.obtain(handler, START_SEARCH_BT, null);
                handler.sendMessage(msg);
            } else if(action.equals(BluetoothAdapter.ACTION_DISCOVERY_FINISHED)) {
                Message msg = Message.obtain(handler, STOP_SEARCH_BT, null);
                handler.sendMessage(msg);
            }
        }
    };

    private String deviceAddress;

    private String deviceName;

    /**
     * Must be built on a thread with a Looper, normally the UI thread, since the no-argument
     * Handler below binds to the current thread's looper.
     */
    public BluetoothSelectDialog(Activity context, Handler handler) {
        super(context);
        this.context = context;
        this.callbackHandler = handler;

        bluetoothDevices = new BluetoothDeviceAdapter<BluetoothDevice>(context, android.R.layout.simple_list_item_1, new ArrayList<BluetoothDevice>(), false);
        
        bluetoothDevicesMap= new HashMap<BluetoothDevice,Integer>();

        // Every event, from any thread, passes through here so that views are only touched on the
        // handler's thread.
        this.handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                onResponse(msg);
            }
        };

        // Built once here and only shown or cancelled later by the bond-state messages.
        connectingDialog = getProgressDialog(context.getString(getResourceId("mp_plugin_fit_str_device_connecting", "string")), ProgressDialog.STYLE_SPINNER);
        
        btAdapter = BluetoothAdapter.getDefaultAdapter();
        bluetoothManager = (BluetoothManager) context.getSystemService(Context.BLUETOOTH_SERVICE);
        // Checks if Bluetooth is supported on the device.
        if (btAdapter == null) {
            // Device does not support Bluetooth
            Toast.makeText(context, "Bluetooth not available (bluetoothManager)", Toast.LENGTH_LONG).show();
        } else {
            // From API 18 the adapter is taken from BluetoothManager; otherwise the default
            // adapter from above is kept.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
                btAdapter = bluetoothManager.getAdapter();
            }else{
                btAdapter = BluetoothAdapter.getDefaultAdapter();
            }
        }
        
        isOpened = true;
    }

    /**
     * Resolves resources by name in the host package, so the layouts, strings and ids can live in
     * the app; getIdentifier returns 0 when the name is not found. The context must be an
     * AbstractActivity or the cast throws.
     */
    private int getResourceId(String name, String rType) {
        String packageName = ((AbstractActivity)context).getPackageName();
        return this.context.getResources().getIdentifier(name, rType, packageName);

    }

    /**
     * Returns the map's devices ordered by descending RSSI. For example, {A:-80, B:-40, C:-60}
     * sorts ascending to [A, C, B] and is reversed to [B, C, A], so the strongest signal comes
     * first.
     */
    public List<BluetoothDevice> sortByMap(final HashMap<BluetoothDevice, Integer> map) {
        List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        synchronized (map) {
        list.addAll(map.keySet());

        // 使用Collections.sort方法排序
        Collections.sort(list, new Comparator<BluetoothDevice>() {
            public int compare(BluetoothDevice o1, BluetoothDevice o2) {
                Integer v1 = map.get(o1);
                Integer v2 = map.get(o2);
                return v1.compareTo(v2);
            }
        });
        }
        Collections.reverse(list); // 逆序排列
        return list;
    }

    /**
     * Runs on the handler's thread and is the only place that changes the list, the search button
     * and the spinner in response to events.
     */
    protected void onResponse(Message msg) {
        switch (msg.what) {
        case ADD_BT_DEVICE:
            BluetoothDevice device = (BluetoothDevice) msg.obj;
            if(device != null){
                // Duplicates are matched by address against the rows already shown, so a device
                // reported twice does not rebuild the list again.
                if(bluetoothDevices.isDuplicate(device)){

                }else{
                    // Rebuilds the whole list from the map rather than appending, which keeps the
                    // RSSI order; this can also add devices whose own messages are still queued.
                    List<BluetoothDevice> listAsc = sortByMap(bluetoothDevicesMap);
                    
                    bluetoothDevices.clear();
                    bluetoothDevices.addAll(listAsc);
                    bluetoothDevices.notifyDataSetChanged();
                    
                    // Sets the list height to a fixed 550 pixels after each rebuild.
                    fixedListSize(searchedListView);
                }
            }
            break;
        case CLOSE_DIALOG:
            dismiss();
            break;
        case START_SEARCH_BT:
            bluetoothSearchStart();
            break;
        case STOP_SEARCH_BT:
            bluetoothSearchStop();
            break;
        case BOND_BONDING:
            connectingDialog.show();
            break;
        // A finished bond closes the dialog, which sends the current name and address to the
        // caller.
        case BOND_BONDED:
            connectingDialog.cancel();
            dismiss();
            break;
        case BOND_NONE:
            connectingDialog.cancel();
            break;
        default:
            break;
        }
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        // Views exist only after this runs, so onResponse and onClick rely on onCreate having
        // happened, which Dialog does on the first show.
        this.setContentView(getResourceId("fit_bluetooth_select_dialog", "layout"));
        this.setTitle(context.getString(getResourceId("mp_plugin_fit_str_bluetoothDialog_title", "string")));

        searchedListView = (ListView) this.findViewById(getResourceId("list_searchedDevices", "id"));
        searchedListView.setOnItemClickListener(this);

        searchedListView.setAdapter(bluetoothDevices);
        
        btn_Search = (Button) this.findViewById(getResourceId("btn_search1", "id"));
        btn_Search.setOnClickListener(this);

        TextView text_close = (TextView) this.findViewById(getResourceId("text_close", "id"));
        text_close.setOnClickListener(this);

        searchingContainer = (FrameLayout) this.findViewById(getResourceId("search_progress_container", "id"));
    }

    /**
     * Returns the bonded devices that have a non-empty name; the result is an empty list when the
     * adapter returns null.
     */
    protected List<BluetoothDevice> getPairedBluetoothDevice() {
        Set<BluetoothDevice> pairedDevices = btAdapter.getBondedDevices();
        List<BluetoothDevice> list = new ArrayList<BluetoothDevice>();
        if (pairedDevices != null) {
            // If there are paired devices
            for (BluetoothDevice device : pairedDevices) {
                if(TextUtils.isEmpty(device.getName())){
                }else{
                    list.add(device);
                }
            }
            return list;
        }
        return list;
    }

    /**
     * Stops any running scan first so its stop runnable and callback cannot fire after the dialog
     * is gone.
     */
    @Override
    public void dismiss() {
        if(mScanning){
            scanLeDevice(false);
        }
        
        // deviceName and deviceAddress stay null unless an item was tapped; JSONObject.put with a
        // null value leaves that key out.
        JSONObject bleInfo = new JSONObject();
        try {
            bleInfo.put("deviceName", this.deviceName);
            bleInfo.put("deviceAddress", this.deviceAddress);
            callbackHandler.obtainMessage(1, bleInfo).sendToTarget();
            // Requires the receiver registered in show; unregistering one that is not registered
            // throws IllegalArgumentException.
            context.unregisterReceiver(receiver);
            isOpened = false;
            super.dismiss();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers for discovery, bond and found broadcasts, then starts an LE scan or asks the user
     * to enable Bluetooth.
     */
    @Override
    public void show() {
        super.show();

        IntentFilter filter = new IntentFilter();
        filter.addAction(BluetoothDevice.ACTION_FOUND);
        filter.addAction(BluetoothDevice.ACTION_BOND_STATE_CHANGED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_STARTED);
        filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);
        context.registerReceiver(receiver, filter);

        switchBluetoothDevice();
    }

    private void bluetoothSearchStart() {
        btn_Search.setText(context.getString(getResourceId("mp_plugin_fit_stop", "string")));
        searchingContainer.setVisibility(View.VISIBLE);
    }

    private void bluetoothSearchStop() {
        btn_Search.setText(context.getString(getResourceId("mp_plugin_fit_search", "string")));
        searchingContainer.setVisibility(View.INVISIBLE);
    }

    /**
     * More than four rows gives a fixed 350 pixel height, otherwise wrap_content; for example 5
     * rows gives 350 and 3 rows gives wrap_content.
     */
    private void limitListSize(ListView listView) {
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        lp.height = (listView.getAdapter().getCount() > 4) ? 350 : ViewGroup.LayoutParams.WRAP_CONTENT;
        listView.setLayoutParams(lp);
    }

    /*목록 크기 고정으로*/
    private void fixedListSize(ListView listView) {
        ViewGroup.LayoutParams lp = listView.getLayoutParams();
        if(listView.getAdapter().getCount()>4){
            
        }
        lp.height = 550;
        listView.setLayoutParams(lp);
    }

    /**
     * Acts as a toggle: with Bluetooth off it only asks the user to enable it; when it is on it
     * starts a new scan, or stops the one running.
     */
    protected void switchBluetoothDevice() {
        if (btAdapter != null) {
            if (!btAdapter.isEnabled()) {
                Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
                context.startActivityForResult(enableBtIntent, REQUEST_ENABLE_BT);
            }else{
                if (!mScanning) {
                    // The map must be cleared before scanning, because the scan callback skips any
                    // device already in it, so stale entries would hide devices in the new scan.
                    removeAll(bluetoothDevices);
                    synchronized (bluetoothDevicesMap) {
                        bluetoothDevicesMap.clear();
                    }
                    scanLeDevice(true);
                } else {
                    scanLeDevice(false);
                }
            }
        }
    }

    // 블루투스 스캔 객체.
    private BluetoothLeScanner leScanner;

    // 스캔 종료까지의 시간...
    private static final long SCAN_PERIOD = 10000;

    /**
     * Ends a scan after SCAN_PERIOD (10000 ms) and posts STOP_SEARCH_BT so the button text and
     * progress area are reset.
     */
    private final Runnable mStopScanRunnable = new Runnable() {
        @Override
        public void run() {
            mScanning = false;
            btAdapter.stopLeScan(mLeScanCallback);
            Message msg = Message.obtain(handler, STOP_SEARCH_BT, null);
            handler.sendMessage(msg);
        }
    };
    /**
     * Both branches first remove any pending stop runnable, so at most one timeout is queued;
     * restarting a scan resets the 10 second window.
     */
    private void scanLeDevice(final boolean enable) {
        if (enable) {
            // Stops scanning after a pre-defined scan period.
            handler.removeCallbacks(mStopScanRunnable);
            handler.postDelayed(mStopScanRunnable, SCAN_PERIOD);
            mScanning = true;
            btAdapter.startLeScan(mLeScanCallback);
            Message msg = Message.obtain(handler, START_SEARCH_BT, null);
            handler.sendMessage(msg);
        } else {
            handler.removeCallbacks(mStopScanRunnable);
            mScanning = false;
            btAdapter.stopLeScan(mLeScanCallback);
            Message msg = Message.obtain(handler, STOP_SEARCH_BT, null);
            handler.sendMessage(msg);
        }
    }

    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback =
            new BluetoothAdapter.LeScanCallback() {

                // Called on a Bluetooth binder thread, not the UI thread, so it only updates the
                // locked map and posts a message.
                @Override
                public void onLeScan(final BluetoothDevice device, final int rssi, final byte[] scanRecord) {
                    synchronized (bluetoothDevicesMap) {
                    // Accepts only named devices whose name starts with "X6" or "X7" or contains
                    // "Dfu" and that are not yet in the map; check and put happen under one lock,
                    // so each device is posted once per scan.
                    if(device!=null && !TextUtils.isEmpty(device.getName()) && (device.getName().startsWith("X6") || device.getName().startsWith("X7") || device.getName().contains("Dfu")) && !bluetoothDevicesMap.containsKey(device) ){
                        Message msg = Message.obtain(handler, ADD_BT_DEVICE, device);
                        bluetoothDevicesMap.put(device, rssi);
                        handler.sendMessage(msg);
                    }
                    }
                }
            };

    /**
     * True between scanLeDevice(true) and either scanLeDevice(false) or the stop runnable;
     * switchBluetoothDevice and dismiss read it to decide whether to stop.
     */
    private boolean mScanning = false;

    /**
     * Returns early on an empty adapter; otherwise clears the rows and refreshes the list.
     */
    private void removeAll(BluetoothDeviceAdapter<BluetoothDevice> adapter) {
        if (adapter.isEmpty())
            return;
        if (adapter.getCount() > 0){
            adapter.clear();
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Ids are compared against names resolved at click time through getResourceId, the same lookup
     * onCreate used to find the views.
     */
    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == this.getResourceId("btn_search1", "id")) {
            switchBluetoothDevice();
        } else if (id == this.getResourceId("text_close", "id")) {
            if(mScanning){
                scanLeDevice(false);
            }
            this.dismiss();
        }
    }

    /**
     * Stops scanning, keeps the tapped device's name and address, and closes the dialog, which
     * sends them to callbackHandler.
     */
    @Override 
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if(mScanning){
            scanLeDevice(false);
        }
        
        // Returns the device from the adapter at that row, which is sorted by RSSI.
        BluetoothDevice btDevice = (BluetoothDevice) parent.getItemAtPosition(position);
        
        try {
            this.deviceName = btDevice.getName();
            this.deviceAddress = btDevice.getAddress();
            
            System.out.println("onItemClick deviceName: "+this.deviceName);
            System.out.println("onItemClick deviceAddress: "+this.deviceAddress);
        } catch (Exception e) {
            Log.e("","",e);
        }
        this.dismiss();
    }

    /**
     * 페어링 하기
     **/
    public boolean pairing(BluetoothDevice btDevice) throws Exception{
        // Through reflection, calls createBond only when the device is unbonded and returns its
        // result; any other bond state returns true without a call. Progress then arrives as
        // bond-state broadcasts.
        boolean returnValue = true;
        if (btDevice.getBondState() == BluetoothDevice.BOND_NONE) {
            Class<?> bluetoothDeviceClass = Class.forName("android.bluetooth.BluetoothDevice");
            Method createBondMethod = bluetoothDeviceClass.getMethod("createBond");
            returnValue = (Boolean) createBondMethod.invoke(btDevice);
        }
        return returnValue;
    }

    /**
     * 페어링 해제 하기
     **/
    public boolean unPairing(BluetoothDevice btDevice) throws Exception{
        // Mirror of pairing: calls removeBond through reflection only for a bonded device, and
        // otherwise returns true.
        boolean returnValue = true;
        if (btDevice.getBondState() == BluetoothDevice.BOND_BONDED) {
            Class<?> btClass = Class.forName("android.bluetooth.BluetoothDevice");
            Method removeBondMethod = btClass.getMethod("removeBond");
            returnValue = (Boolean) removeBondMethod.invoke(btDevice);
        }
        return returnValue;
    }

    /**
     * Row adapter for the device list; it is an inner class so it can use the dialog's context and
     * getResourceId.
     */
    public class BluetoothDeviceAdapter<T> extends ArrayAdapter<BluetoothDevice> {

        private List item;
        private boolean showButton;

        public BluetoothDeviceAdapter(Context context, int textViewResourceId, List objects, boolean showButton) {
            super(context, textViewResourceId, objects);
            // Keeps the same list that was passed to the super constructor, so clear and addAll on
            // the adapter are seen by item.get in getView.
            this.item = objects;
            this.showButton=showButton;
        }

        @Override
        public View getView(final int position, View convertView, ViewGroup parent) {

            // A new row is inflated on every call and convertView is never reused.
            LayoutInflater vi = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View rowView = vi.inflate(getResourceId("fit_button_array_view", "layout"), null);

            // Even positions (0, 2, 4, ...) get a gray background, giving alternating row shading.
            if (position % 2 == 0) {
                rowView.setBackgroundColor(Color.parseColor("#E7E7E7"));
            }

            final TextView name = (TextView) rowView.findViewById(getResourceId("list_with_button_text_name", "id"));
            final TextView address = (TextView) rowView.findViewById(getResourceId("list_with_button_text_address", "id"));
            final Button btn = (Button) rowView.findViewById(getResourceId("list_with_button_button", "id"));
            btn.setFocusable(false);
            // The button is made visible only when showButton is true; otherwise it keeps the
            // visibility set in the layout.
            if(showButton){
                btn.setVisibility(View.VISIBLE);
            }

            BluetoothDevice device = (BluetoothDevice) item.get(position) ;

            name.setText("\ubc45, " + device.getName());

            address.setText(device.getAddress());

            btn.setText(context.getString(getResourceId("mp_plugin_fit_str_device_unpair", "string")));

            // A click only disables this row's button; no unpairing call is made here.
            btn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    btn.setEnabled(false);
                }
            });

            return rowView;
        }

        /**
         * Scans every row and compares addresses, so two BluetoothDevice objects for the same
         * hardware count as one.
         */
        public boolean isDuplicate(BluetoothDevice device) {
            boolean isD = false;
            int count = this.getCount();
            for(int i=0;i<count;i++){
                BluetoothDevice d = this.getItem(i);
                if(d.getAddress().equals(device.getAddress())){
                    isD=true;
                }
            }
            return isD;
        } 
    }


    /**
     * Returns a dialog with only its style and message set; the caller decides when to show or
     * cancel it.
     */
    public ProgressDialog getProgressDialog(String message, int style) {

        ProgressDialog progressDialog = new ProgressDialog(this.context);

        progressDialog.setProgressStyle(style);
        progressDialog.setMessage(message);

        return progressDialog;
    }
}
