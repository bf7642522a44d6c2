/*
 * Bridges a web page's JavaScript to a Bluetooth LE fitness band. The @JavascriptInterface methods
 * parse a JSON argument, keep its "callback" function name in callbackString, and pass the
 * operation to BandManager. Results come back later by two routes: Messages to wnInterfaceHandler,
 * which BluetoothLeServiceBackground receives through setHandler, and broadcasts to
 * mGattUpdateReceiver, which connectBand registers. Both routes turn outcomes into JSON and call
 * the stored callback in the WebView through SendResultRunnable. The paired band's address and
 * name persist in user config under "paired_band_address" and "paired_band_name", and history sync
 * is tracked with the "BLE_LOCK" and "HISTORY_STATE" keys.
 */
package m.client.library.plugin.fit;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.os.Handler;
import android.os.Message;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import m.client.android.library.core.control.PluginInterface;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.fit.service.BandManager;
import m.client.library.plugin.fit.service.BluetoothLeServiceBackground;
import m.client.library.plugin.fit.service.NotificationListenerService;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Only one callbackString is held, so a later request replaces the callback name of an earlier
 * request that is still waiting, and each handler case answers whichever name was stored last.
 */
public class WNInterfaceBandRevision extends PluginInterface {
	/**
	 * Message.what codes matched in wnInterfaceHandler. ENABLE_BT_FOR_PAIRING_DIALOG is instead
	 * the request code for the enable-Bluetooth activity.
	 */
	public static final int HANDLER_CONNECTED = 2;
	public static final int HANDLER_GET_CURRENT_STEP = 3;
	public static final int BAND_SELECTED = 4;
	public static final int WRITE_TIME_SUCCESS = 5;
	public static final int WRITE_PROFILE_SUCCESS = 6;
	public static final int READ_PROFILE_SUCCESS = 7;
	public static final int READ_CURRENT_VALUE = 8;
	public static final int READ_HISTORY_MAP_DATA = 9;
	public static final int HISTORY_COMPLETE = 10;
	public static final int BAND_OP_FAIL = 11;
	public static final int ENABLE_BT_FOR_PAIRING_DIALOG = 1011;
	public static final int SET_DISPLAY_SUCCESS = 12;
	public static final int SET_LANGUAGE_DECODE_SUCCESS = 13;

	/** logcat tag */
	public static final String TAG = "WNInterfaceBandRevision";

	/**
	 * Values placed in the "status" field of every result sent back to JavaScript.
	 */
	public static final String MSG_SUCCESS = "SUCCESS";
	public static final String MSG_FAIL = "FAIL";

	/**
	 * JavaScript function name taken from the "callback" key of a request. It stays null until the
	 * first request that carries one.
	 */
	private String callbackString;
	/**
	 * Loaded from, or written to, user config; set to an empty string after wnFitUnPairing.
	 */
	private String mDeviceAddress = null;
	/**
	 * Set true by the GATT-connected broadcast, and false by the disconnected broadcast or by
	 * disconnectBand; wnIsConnected reports it.
	 */
	private boolean mConnected = false;
	/**
	 * Static, so every instance of this plugin shares the last band name.
	 */
	public static String mDeviceName;
	private BandManager bandManager = null;
	/**
	 * True while a connection is wanted. The disconnected broadcast retries only while it is true,
	 * and the connected broadcast clears it, so a later drop is not retried.
	 */
	private boolean connectAble = false;

	/**
	 * Created with no Looper argument, so it runs messages on the looper of the thread that builds
	 * this plugin.
	 */
	private Handler wnInterfaceHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case HANDLER_CONNECTED:
				Log.d(TAG, "[ 밴드 연결되었습니다. ] ");
				break;
			case 1: // BluetoothSelectDialog posts the band chosen as message 1
			case BAND_SELECTED:
				try {
					// msg.obj must be a JSONObject with "deviceName" and "deviceAddress". If
					// either key is missing, the JSONException is caught, nothing is saved and no
					// connection starts.
					JSONObject jsonObject = (JSONObject) msg.obj;
					Log.d("bandlog",
							"디바이스 이름: " + jsonObject.getString("deviceName"));
					Log.d("bandlog",
							"디바이스 주소: " + jsonObject.getString("deviceAddress"));
					mDeviceName = jsonObject.getString("deviceName");
					mDeviceAddress = jsonObject.getString("deviceAddress");
					// Saved before connectBand runs, because the GATT-connected branch of the
					// receiver reads these config values back to build its reply.
					CommonLibUtil.setUserConfigInfomation("paired_band_address",
							mDeviceAddress, callerObject);
					CommonLibUtil.setUserConfigInfomation("paired_band_name", mDeviceName,
							callerObject);

					// Marks the connection as wanted, so a failed first attempt is retried by the
					// disconnected broadcast.
					connectAble = true;
					connectBand();
				} catch (JSONException e) {
					e.printStackTrace();
				}
				break;
			case WRITE_TIME_SUCCESS:
				Log.d("bandlog", "[ 시간이 성공적으로 세팅 되었습니다. ]");
				try {
					JSONObject returnValue = new JSONObject();
					returnValue.put("DATE_TIME_SET", "true");
					// SendResultRunnable calls webView.loadUrl and is posted with runOnUiThread.
					// The page receives, for example,
					// {"service":"","status":"SUCCESS","data":{"DATE_TIME_SET":"true"}}.
					callerObject.runOnUiThread(new SendResultRunnable(
							callbackString, "", MSG_SUCCESS, returnValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			case WRITE_PROFILE_SUCCESS:
				Log.d("bandlog", " [ 프로필 값 세팅이 완료되었습니다. ] ");
				Log.d("bandlog", "[ 프로필 세팅값 ] : " + msg.obj);

				try {
					JSONObject returnValue = new JSONObject();
					returnValue.put("PROFILE_SET", "true");
					callerObject.runOnUiThread(new SendResultRunnable(
							callbackString, "", MSG_SUCCESS, returnValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
			// A read profile is only logged; JavaScript gets no callback for it.
			case READ_PROFILE_SUCCESS:
				Log.d("bandlog", " [ 프로필 값을 가져왔습니다. ] ");
				Log.d("bandlog", "[ 프로필 ] : " + msg.obj);

				break;
			case READ_CURRENT_VALUE:
				Log.d("bandlog", " [ 밴드 현재 값 가져오기 ] ");
				Log.d("bandlog", "[ 밴드 현재 값  ] : " + msg.obj);
				try {
					// Here msg.obj is JSON text, which is parsed and sent as "data". If it does
					// not parse, the exception is swallowed and no callback is sent.
					JSONObject returnValue = new JSONObject((String) msg.obj);
					callerObject.runOnUiThread(new SendResultRunnable(
							callbackString, "", MSG_SUCCESS, returnValue));

				} catch (Exception e) {

				}

				break;
			// History map data is only logged here; the records reach the page through
			// HISTORY_COMPLETE.
			case READ_HISTORY_MAP_DATA:
				Log.d("bandlog", "[ 히스토리 날짜 데이터  ] : ");
				String historyData = (String) msg.obj;
				Log.d("bandlog", "콜백으로 받은 데이터 :" + historyData);
				break;
			case HISTORY_COMPLETE:
				// msg.obj is a JSONArray of records with YEAR, MONTH, DAY, TIME, MINUTE, WALK,
				// WALKKAL and WALKDISTANCE keys. If a record lacks a key, only its stack trace is
				// printed and the loop continues.
				final JSONArray array = (JSONArray) msg.obj;

				for (int i = 0; i < array.length(); i++) {
					try {
						Log.d("bandlog",
								" >>> " + array.getJSONObject(i).getString("YEAR")
										+ "-"
										+ array.getJSONObject(i).getString("MONTH")
										+ "-"
										+ array.getJSONObject(i).getString("DAY")
										+ " "
										+ array.getJSONObject(i).getString("TIME")
										+ ":"
										+ array.getJSONObject(i).getString("MINUTE")
										+ " step:"
										+ array.getJSONObject(i).getString("WALK")
										+ " cal:"
										+ array.getJSONObject(i).getString("WALKKAL")
										+ "distance:"
										+ array.getJSONObject(i).getString(
												"WALKDISTANCE"));
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// The whole array goes to the fixed page function CBGetBangDataInDB, not to
				// callbackString. It is passed as text inside single quotes, so the page gets a
				// string to parse.
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						webView.loadUrl("javascript:CBGetBangDataInDB('"
								+ array.toString() + "');");
					}
				});
				break;
			case BAND_OP_FAIL:
				// A failure sends status FAIL with an empty string as "data".
				callerObject.runOnUiThread(new SendResultRunnable(callbackString,
						"", MSG_FAIL, ""));
				break;
				
			case SET_DISPLAY_SUCCESS:
				
				try {
					JSONObject returnValue = new JSONObject();
					returnValue.put("SET_DISPLAY", "true");
					callerObject.runOnUiThread(new SendResultRunnable(
							callbackString, "", MSG_SUCCESS, returnValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;
				
			case SET_LANGUAGE_DECODE_SUCCESS:
				
				try {
					JSONObject returnValue = new JSONObject();
					returnValue.put("SET_LANGUAGE", "true");
					callerObject.runOnUiThread(new SendResultRunnable(
							callbackString, "", MSG_SUCCESS, returnValue));
				} catch (Exception e) {
					e.printStackTrace();
				}
				break;

			}

		}

	};

	// Handles events fired by the Service, plus SMS and phone state broadcasts.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			final String action = intent.getAction();
			// SMS and phone-state broadcasts are only printed to standard output; they do not
			// change band or connection state.
			if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
				System.out.println("\ufffd\u05bb\ufffd\ufffd\ufffd\ufffd\ufffd");
			} else if (action.equals("android.intent.action.PHONE_STATE")) {
				// 전화 발신자 번호 가져오기
				TelephonyManager telephony = (TelephonyManager) context
						.getSystemService(Context.TELEPHONY_SERVICE);
				int state = telephony.getCallState();
				System.out.println("\ufffd\u05bb\ufffd\ufffd\ufffd\ufffd\ufffd");

				switch (state) {
				default:
					break;
				}

			}

			// Starts a separate if chain from the SMS and phone checks. Because each action string
			// is distinct, at most one branch acts on any intent.
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {

				Log.d("bandlog",
						"[ 밴드 연결 되었습니다.  mGattUpdateReceiver 에서 받는다. ]");

				mConnected = true;
				// Clearing connectAble here means a later disconnected broadcast is treated as
				// intended and logged, not retried.
				connectAble = false;
				// Replies with the stored pairing, for example data {"band_address":...,
				// "band_name":...}. The reply goes to whatever callbackString holds at that
				// moment.
				callerObject.runOnUiThread(new Runnable() {
					@Override
					public void run() {
						try {
							JSONObject returnValue = new JSONObject();
							returnValue
									.put("band_address",
											CommonLibUtil.getUserConfigInfomation(
													"paired_band_address",
													callerObject));
							returnValue.put("band_name", CommonLibUtil.getUserConfigInfomation(
									"paired_band_name", callerObject));
							callerObject.runOnUiThread(new SendResultRunnable(
									callbackString, "", MSG_SUCCESS,
									returnValue));
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});

			} else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {

				mConnected = false;
				Log.d("bandlog", " [ 블루투스 연결이 실패하였습니다. ]  >>>   ");

				// Retry path: bleClear resets the BLE state, then after 1000 ms the receiver is
				// unregistered and connectBand registers it again, so it is never registered
				// twice. While connectAble stays true, each failed attempt schedules another retry
				// about one second later.
				if (connectAble) {
					Log.d("bandlog", "연결 재시도 ");

					bandManager.bleClear(callerObject);

					// onReceive of a receiver registered without a scheduler runs on the main
					// thread, so this Handler posts to the main looper.
					Handler handler = new Handler();
					handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							try {
								callerObject
										.unregisterReceiver(mGattUpdateReceiver);
							} catch (IllegalArgumentException e) {
								// not registered...
							} catch (Exception e) {

							}
							connectBand();
						}
					}, 1000);

				} else {
					Log.d("bandlog", "자동 disconnect ");
				}
			}
			else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {

			} else if ("com.example.bluetooth.le.READ_DEV_OPERATION".equals(action)) {

			}

		}

	};

	ProgressDialog progressDialog = null;

	public WNInterfaceBandRevision(AbstractActivity callerObject,
                                   WebView webView) {
        super(callerObject, webView);
        Log.d("bandlog", "[ WNIterfaceBandRevision Created ] ");
        // One BandManager per plugin instance carries out every band operation.
        bandManager = new BandManager();
    }

    /**
     * 밴드 연결을 한다.
     */
    private void connectBand() {
        // The receiver is registered and the handler set before bleConnect, so neither the
        // connected broadcast nor service messages can arrive before something is listening.
        callerObject.registerReceiver(mGattUpdateReceiver,
                makeGattUpdateIntentFilter());
        BluetoothLeServiceBackground.setHandler(wnInterfaceHandler);
        bandManager.bleConnect(callerObject);
    }

    private void disconnectBand() {
        Log.d("bandlog", "disconnectBand >> ///// >>>>  ");
        try {
            // The receiver is unregistered before the service is told to disconnect, so the
            // resulting disconnected broadcast is never seen here and no retry starts. A receiver
            // that was not registered throws IllegalArgumentException, which is ignored.
            callerObject.unregisterReceiver(mGattUpdateReceiver);
        } catch (IllegalArgumentException e) {
            // not registered...
        }
        mConnected = false;

        Intent gattServiceIntent = new Intent(callerObject,
                BluetoothLeServiceBackground.class);
        gattServiceIntent.setAction("BLUETOOTH_DISCONNECT");
        // The BLUETOOTH_DISCONNECT action tells the background service to drop the link.
        // connectAble is left as it is.
        callerObject.startService(gattServiceIntent);
    }

    /**
     * Many band actions are listed, but onReceive acts only on GATT connected and disconnected;
     * the other actions reach empty branches or none.
     */
    private static IntentFilter makeGattUpdateIntentFilter() {
        final IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_CONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED");
        intentFilter.addAction("com.example.bluetooth.le.ACTION_DATA_AVAILABLE");
        intentFilter.addAction("com.example.bluetooth.le.AlarmClock");
        intentFilter.addAction("com.example.bluetooth.le.READ_DEV_Battery");
        intentFilter.addAction("com.example.bluetooth.le.READ_DEV_CurrentDate");
        intentFilter.addAction("com.example.bluetooth.le.CurrentSportData");
        intentFilter.addAction("com.example.bluetooth.le.READ_DEV_HistoryData");
        intentFilter.addAction("com.example.bluetooth.le.READ_DEV_Mac_Serial");
        intentFilter.addAction("com.example.bluetooth.le.PersonalInfo");
        intentFilter.addAction("com.example.bluetooth.le.READ_DEV_Version");
        intentFilter.addAction("com.example.bluetooth.le.READ_DEV_OPERATION");
        intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
        intentFilter.addAction("android.intent.action.PHONE_STATE");
        return intentFilter;
    }

    private void startBleBackgroundService() {
        Intent gattServiceIntent = new Intent(callerObject,
                BluetoothLeServiceBackground.class);
        // Starts the background service with the BLUETOOTH_CONNECT action.
        gattServiceIntent.setAction("BLUETOOTH_CONNECT");
        callerObject.startService(gattServiceIntent);
    }

    @Override
    public void onPluginActivityResult(int requestCode, int resultCode,
            String data) {
    }

    @Override
    public void onPluginCreate(Activity activity) {
    }

    @JavascriptInterface
    public void wnFitRegisterBand(String msg) {
        JSONObject jsonObj = null;
        Log.d("fitlog",
                "[wnFitRegisterBand] wnFitRegisterBand 1 : jsonData = "
                        + msg.toString());
        Logger.i("wnFitRegisterBand: " + msg);

        try {

            jsonObj = new JSONObject(msg);
            this.callbackString = jsonObj.getString("callback");
            if (!isEnableBluetooth()) {
                Log.d("fitlog", "[WNInterfaceFit] wnFitPairing 2");
                // Request code 1011 comes back through onPluginActivityResult.
                this.requestEnableBluetooth(ENABLE_BT_FOR_PAIRING_DIALOG);
            } else {

                Log.d("bandlog", "[ 블루투스 켜졌엉 ]  ");

                mDeviceAddress = CommonLibUtil.getUserConfigInfomation("paired_band_address",
                        callerObject);

                mDeviceName = CommonLibUtil.getUserConfigInfomation("paired_band_name",
                        callerObject);
                if (TextUtils.isEmpty(mDeviceAddress)) {
                    Log.d("bandlog", "[ 최초 페어링 , search And Connect를 시도한다. ] ");
                    openPairingDialog();
                }

            }

        } catch (JSONException e) {

        }
    }

	/**
	 * 밴드에 할당된 맥어드레스와 저장된 밴드 데이터를 날린다.
	 */
	@JavascriptInterface
	public void wnFitUnpairBand() {
		Log.d("bandlog", "[wnFitUnpairBand] wnFitPairing >>>>  ");

        clearMacAddress();
        clearDatabase();
        bandManager.bleDisConnect(callerObject);

        // 핸들러 재할당.
        BluetoothLeServiceBackground.setHandler(wnInterfaceHandler);

    }

    private void clearDatabase() {
    }

    @JavascriptInterface
    public void wnClearDatabase() {
        Log.d("bandlog", "[wnClearDatabase] wnClearDatabase >>>>  ");
        clearDatabase();
    }

    @JavascriptInterface
    public void wnFitStop() {
        Log.d("bandlog", "[wnFitStop]  뱅 밴드를 위한 finish  ");
        // Finishes the host activity, which ends this plugin's page.
        callerObject.finish();
    }

    /**
     * 밴드와 연결고리 해제.
     */
    @JavascriptInterface
    public void wnFitUnPairing(String jsonData) {
        // Clears both the stored and the in-memory pairing without touching the live connection.
        // Compare wnFitUnpairing, which also disconnects.
        CommonLibUtil.setUserConfigInfomation("paired_band_address", "", callerObject);
        CommonLibUtil.setUserConfigInfomation("paired_band_name", "", callerObject);
        mDeviceAddress = "";
        mDeviceName = "";
    }

	private void openPairingDialog() {
		Log.d("fitlog", "[WNInterfaceFit] openPairingDialog");
		Logger.i("openPairingDialog");

		// isOpened 값으로 다이얼로그가 여러 개 열리는 것을 막는다.
		if (!BluetoothSelectDialog.isOpened) {
			BluetoothSelectDialog dialog = new BluetoothSelectDialog(
					callerObject, wnInterfaceHandler);

			dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
			// A ColorDrawable of 0 is fully transparent, so only the dialog's own layout shows.
			dialog.getWindow().setBackgroundDrawable(new ColorDrawable(0));
			dialog.show();
		}
	}

	private void requestEnableBluetooth(int enableRequestCode) {
		Log.d("fitlog", "[WNInterfaceFit] requestEnableBluetooth");

		// 블루투스 활성 창 요청
		Intent enableBtIntent = new Intent(
				BluetoothAdapter.ACTION_REQUEST_ENABLE);
		// The result is sent to this plugin, identified by its class name, through
		// onPluginActivityResult.
		callerObject.startActivityForResultFromPlugin(WNInterfaceBandRevision.class.getName(),
				enableBtIntent, enableRequestCode);
	}

	private boolean isEnableBluetooth() {
		// The permission result is only logged; the return value depends only on the adapter. A
		// null default adapter means the device has no Bluetooth, so it reports false.
		Log.d("fitlog", "[WNInterfaceFit] isEnableBluetooth");
		String[] permissions = { "android.permission.BLUETOOTH",
				"android.permission.BLUETOOTH_ADMIN" };
		boolean isEx = checkWriteExternalPermission(permissions);
		if (!isEx) {
			Log.e(TAG, "Bluetooth has not been granted permission.");
		}

		boolean isEnable = true;
		BluetoothAdapter mBTAdapter = BluetoothAdapter.getDefaultAdapter();
		if (mBTAdapter == null || !mBTAdapter.isEnabled()) {
			isEnable = false;
		}
		return isEnable;
	}

	/**
	 * 주어진 권한들을 모두 가졌는지 확인한다. 하나라도 없으면 false를 반환한다.
	 */
	private boolean checkWriteExternalPermission(String[] perNames) {
		Log.d("fitlog", "[WNInterfaceFit] checkWriteExternalPermission");
		for (String per : perNames) {
			// checkCallingOrSelfPermission checks this app's own permissions; the loop returns
			// false at the first one not granted.
			int res = callerObject.checkCallingOrSelfPermission(per);
			if (res != PackageManager.PERMISSION_GRANTED) {
				return false;
			}
		}
		return true;
	}

    @JavascriptInterface
    public void wnFitStartBluetoothService() {
        // Starts the background service without an action, unlike the BLUETOOTH_CONNECT and
        // BLUETOOTH_DISCONNECT requests.
        Intent serviceIntent = new Intent(callerObject, BluetoothLeServiceBackground.class);
        callerObject.startService(serviceIntent);
    }

    @JavascriptInterface
    public String wnIsBangConnected() {
        // Asks the service for its own connection state, which can differ from mConnected, the
        // value wnIsConnected reports.
        return String.valueOf(BluetoothLeServiceBackground.isConnected(callerObject));
    }

    @JavascriptInterface
    public void wnFitConnect(String jsonData) {
        JSONObject jsonObj = null;

		try {
            // connectAble is set before parsing. If the JSON is bad, the connection and its
            // retries still start, and callbackString keeps its previous value.
            connectAble = true;

            jsonObj = new JSONObject(jsonData);
            this.callbackString = jsonObj.getString("callback");
            mDeviceAddress = CommonLibUtil.getUserConfigInfomation("paired_band_address",
                    callerObject);

            mDeviceName = CommonLibUtil.getUserConfigInfomation("paired_band_name",
                    callerObject);

        } catch (JSONException e) {
            e.printStackTrace();
        }
        Log.d("bandlog",
                "[ connectBand() -> bandManager.bleConnect(callerObject); ] ");
        // connectBand runs whether or not parsing succeeded.
        connectBand();

    }

	/**
	 * 밴드 시간을 다시 세트한다.
	 */
	@JavascriptInterface
	public void wnFitSetClock(String jsonData) {
		JSONObject jsonObj = null;
		Log.d("fitlog", "[wnFitSetClock] wnFitSetClock 1 : jsonData = "+ jsonData.toString());
		Logger.i("wnFitSetClock: " + jsonData);

		try {
			jsonObj = new JSONObject(jsonData);
			this.callbackString = jsonObj.getString("callback");
		} catch (JSONException e) {
			e.printStackTrace();
		}

		// Success comes back as WRITE_TIME_SUCCESS and answers with {"DATE_TIME_SET":"true"}.
		bandManager.bleSetClock(callerObject);

        // 핸들러 재할당.
        BluetoothLeServiceBackground.setHandler(wnInterfaceHandler);
    }



	@JavascriptInterface
	public void wnFitSetProfile(String jsonData) {
		JSONObject jsonObj = null;
		Log.d("fitlog", "[wnFitSetProfile] wnFitSetProfile 1 : jsonData = "+ jsonData.toString());
		Logger.i("wnFitSetProfile: " + jsonData);

		try {

			jsonObj = new JSONObject(jsonData);
			this.callbackString = jsonObj.getString("callback");
			String jsonGender = jsonObj.getString("gender");
			String jsonHeight = jsonObj.getString("height");
			String jsonWeight = jsonObj.getString("weight");
			String jsonAge = jsonObj.getString("age");
			// Weight and height are saved before the numbers are parsed, so they stay stored even
			// when a later parse fails and no request is sent.
			CommonLibUtil.setUserConfigInfomation("weight", jsonWeight, callerObject);
			CommonLibUtil.setUserConfigInfomation("height", jsonHeight, callerObject);
			Log.d("bandlog", "<<  프로필 설정  >> ");

                int genderInt;
                // Only an exact "M" maps to 0; any other value, including "m", maps to 1.
                if(jsonGender.equals("M")){
                    genderInt = 0;
                }else{
                    genderInt = 1;
                }

                int height = Integer.parseInt(jsonHeight);
                int weight = Integer.parseInt(jsonWeight);
                int age = Integer.parseInt(jsonAge);
                // Each value is narrowed to one byte. For example, gender "M", height "175",
                // weight "70", age "30" gives {175, 70, 0, 30}; 175 becomes the signed byte -81
                // but keeps its bit pattern, and values over 255 wrap (300 becomes 44).
                byte data[] = new byte[] { (byte) height, (byte) weight,
                        (byte) genderInt, (byte) age };
                bandManager.bleSetProfile(callerObject, data);
                // 핸들러 재할당.
                BluetoothLeServiceBackground.setHandler(wnInterfaceHandler);

        } catch (Exception e) {
        }
    }

    /**
     * 실시간 걸음수 업데이트 표시기.
     */
    @JavascriptInterface
	public void wnFitGetCurrentStep(String jsonData) {
		JSONObject jsonObj = null;
		Log.d("bandlog", "[wnFitGetCurrentStep] wnFitGetCurrentStep 1 : jsonData = "
				+ jsonData.toString());
		Logger.i("wnFitGetCurrentStep: " + jsonData);

		try {
			jsonObj = new JSONObject(jsonData);
			this.callbackString = jsonObj.getString("callback");
			Log.d("bandlog", "<<  현재 걸음수 가져오기   >> ");

			// The band's answer arrives as READ_CURRENT_VALUE, carrying JSON text that is passed
			// to the callback as "data".
			bandManager.bleGetCurrentValue(callerObject);
            // 핸들러 재할당.
            BluetoothLeServiceBackground.setHandler(wnInterfaceHandler);

		} catch (Exception e) {
		}

	}

    @JavascriptInterface
    public void wnFitDisconnect() {
        // Stops the link without clearing the stored pairing, so wnFitConnect can reconnect to the
        // same band.
        disconnectBand();
    }

    /**
     * 페어링 해제 . + 밴드 언페어링.
     */
    @JavascriptInterface
    public void wnFitUnpairing() {
        Log.d("bandlog", "[ wnFitUnpairing ] ");
        // Disconnects first, then forgets the stored address and name; the in-memory fields keep
        // their values.
        disconnectBand();
        clearMacAddress();
    }

    /**
     * MAC 어드레스 정보 값 지운다.
     */
    private void clearMacAddress() {
        CommonLibUtil.setUserConfigInfomation("paired_band_address", "", callerObject);
        CommonLibUtil.setUserConfigInfomation("paired_band_name", "", callerObject);
    }

    /**
     * Connect 되었는지 여부.
     */
    @JavascriptInterface
    public String wnIsConnected() {
        // Reflects only the broadcasts this receiver saw; after disconnectBand it is false even
        // before the service finishes disconnecting.
        return (mConnected) ? "true" : "false";
    }

    /**
     * set notification - check.
     */
    @JavascriptInterface
	public void wnNotificationSet(){
		Log.d("bandlog","[ wnNotificationSet ]");
        ComponentName cn = new ComponentName(callerObject, NotificationListenerService.class);
        // The secure setting lists the enabled notification listener components, and this app's
        // listener counts as enabled if its flattened name appears in that list. If listeners are
        // not enabled, an explanation popup is shown first; if they are, the listener settings
        // screen opens directly.
        String flat = Settings.Secure.getString(callerObject.getContentResolver(), "enabled_notification_listeners");
        final boolean enabled = flat != null && flat.contains(cn.flattenToString());
        if( !enabled ){
            NotificationSettingPopUp();
        }else{
        	final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
            callerObject.startActivity(intent);
        }
	}

    public  void NotificationSettingPopUp(){
    	// A non-cancelable dialog. "예" opens the notification listener settings and "아니오" just
    	// closes it.
    	AlertDialog.Builder alert = new AlertDialog.Builder(callerObject);
    	alert.setPositiveButton("예", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which){
    			
    			final Intent intent = new Intent("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS");
                callerObject.startActivity(intent);
                dialog.dismiss();
    		}
    	});
    	alert.setNegativeButton("아니오", new DialogInterface.OnClickListener() {
    		
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
    			dialog.cancel();
    		}
    	});
    
    	alert.setTitle("알림 접근");
    	alert.setMessage("이 기능은 전화 및 SMS, 카톡 등이 수신되는 경우, 스마트밴드를 통해 알려주는 기능입니다. 이 기능을 사용 위해서는 알림 메지시에 대한 읽기 권한을 허용해야 합니다. \n\n\"예\" 를 누른 후, 설정화면에서 뱅을 선택하시기 바랍니다. 사용 하시겠습니까?");
    	alert.setCancelable(false);
    	alert.show();
    	
    	
    }

	@JavascriptInterface
	public void wnStopAllActivity(){
		// Stops any history sync and releases BLE_LOCK before finishAffinity closes this activity
		// and the ones below it in the task.
		wnFitStopHistoryEx();
		callerObject.finishAffinity();
    	
	}

    @JavascriptInterface
	public void wnFitGetHistoryData(String lastSynchDate) {
    	// BLE_LOCK "true" marks a sync in progress until wnFitStopHistoryEx sets it back to
    	// "false". Clearing isStop lets the service run, and setting the handler first means
    	// HISTORY_COMPLETE reaches this plugin.
    	CommonLibUtil.setUserConfigInfomation("BLE_LOCK", "true", callerObject);
    	BluetoothLeServiceBackground.isStop = false;
		Log.d("bandlog", "[wnFitGetHistoryData] wnFitGetHistoryData 1 ");
		Logger.i("wnFitGetHistoryData");
        // 핸들러 재할당.
        BluetoothLeServiceBackground.setHandler(wnInterfaceHandler);
        bandManager.bleGetHistory(callerObject, lastSynchDate);
    }

	@JavascriptInterface
	public void wnFitStopGetHistoryData() {
		// If BLE_LOCK is still "true", the previous sync never finished: HISTORY_STATE becomes
		// "disconnect" and the band is disconnected. Otherwise HISTORY_STATE is cleared. BLE_LOCK
		// itself is left unchanged.
		String isHistoryDataSynch = CommonLibUtil.getUserConfigInfomation("BLE_LOCK",callerObject);
				
		if (!TextUtils.isEmpty(isHistoryDataSynch)
				&& isHistoryDataSynch.equals("true")) {
			/*
			 * [ 이전 히스토리 싱크가 끝나지 않았으면 밴드를 끊는다. ]
			 */
			Log.d("bandlog","[ 앞전 히스토리 싱크 작업이 끝나지 않아 밴드를 새로 끊고 시작합니다. >>>>> ");
			CommonLibUtil.setUserConfigInfomation("HISTORY_STATE", "disconnect", callerObject);
			
			 Log.d("bandlog", "[ 여기 들어가는 거니 도대체???   ");
			 disconnectBand();
			 
		}else{
			CommonLibUtil.setUserConfigInfomation("HISTORY_STATE", "", callerObject);
		}
		
		
		
	}

    /**
     * 밴드 디스플레이 설정을 보낸다.
     */
	@JavascriptInterface
	public void wnFitSetLanguageDisplay(String jsonData) {
		Log.d("bandlog","[ wnFitSetLanguageDisplay ]");
		
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jsonData);
			this.callbackString = jsonObj.getString("callback");
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		// jsonData supplies only the callback name; the display bytes are fixed. data[0] and
		// data[1] stay 0, and data[2] = 0 | 0x40 | 4 = 0x44.
		byte data [] = new byte [3];
		byte b1 = 0;
		byte b2 = (byte) (b1|0x40);
		byte b3 = 4;
		byte b4 = (byte) (b2|b3);
		data[2] = b4;
		
		try{	
		// Success comes back as SET_DISPLAY_SUCCESS and answers with {"SET_DISPLAY":"true"}.
		bandManager.bleSetDisplay(callerObject,data);
        // 핸들러 재할당.
        BluetoothLeServiceBackground.setHandler(wnInterfaceHandler);
    }catch(Exception e){
			
		}
	}
	
	@JavascriptInterface
	public void wnFitSetLanguageDecode(String jsonData){
		Log.d("bandlog","[ wnFitSetLanguageDecode ]");
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(jsonData);
			this.callbackString = jsonObj.getString("callback");
			
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		try{
			// Success comes back as SET_LANGUAGE_DECODE_SUCCESS and answers with
			// {"SET_LANGUAGE":"true"}.
			bandManager.bleSetLanguageDecode(callerObject);
            // 핸들러 재할당.
            BluetoothLeServiceBackground.setHandler(wnInterfaceHandler);

		}catch(Exception e){
			
		}
	}

    @JavascriptInterface
	public void wnFitStopHistoryEx(){
    	Log.d("bandlog","[ 싱크 스탑 ]");
    	// isStop is a static flag on the service. Setting it stops the running history sync, and
    	// wnFitGetHistoryData clears it again.
    	if(!BluetoothLeServiceBackground.isStop){
    		BluetoothLeServiceBackground.isStop = true;
    	}
    	// Releasing the lock means a later wnFitStopGetHistoryData takes the non-disconnect
    	// branch.
    	CommonLibUtil.setUserConfigInfomation("BLE_LOCK", "false", callerObject);
    	
    	
    	
    }

    /**
     * Wraps one reply for JavaScript. It builds {"service","status","data"} and loads it into the
     * outer webView as a javascript: URL.
     */
    class SendResultRunnable implements Runnable {

        private String serviceName = "";
        private String status = "";
        private Object result = null;
        private String callback = "";

        public SendResultRunnable (String callback, String serviceName, String status, Object result) {
            this.serviceName = serviceName;
            this.status = status;
            this.result = result;
            this.callback = callback;
        }

        @Override
        public void run() {
            try {
                JSONObject obj = new JSONObject();
                obj.put("service", serviceName);
                obj.put("status", status);
                // result may be a JSONObject or, for failures, an empty string; either is stored
                // under "data" as it is.
                obj.put("data", result);



						Log.d(TAG, "service  : " + serviceName);
						Log.d(TAG, "status   : " + status);
						Log.d(TAG, "data     : " + result);
						Log.d(TAG, "callback : " + callback);

                // For callback "cb" this produces
                // javascript:(cb({"service":"","status":"SUCCESS","data":{...}})); with callback
                // null, the text "null" is used as the function name.
                StringBuffer sb = new StringBuffer("javascript:(" + callback);
                sb.append("(");
                sb.append(obj.toString());
                sb.append("));");

                Log.e(TAG, sb.toString());
                webView.loadUrl(sb.toString());

            } catch (JSONException e) {
                PLog.printTrace(e);
            }
        }
    }
}
