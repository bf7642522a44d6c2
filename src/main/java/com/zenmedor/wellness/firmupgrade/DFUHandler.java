/*
 * Drives a firmware upgrade of a Bluetooth LE device through a bound BluetoothLeService and
 * reports progress to a caller-supplied Handler. The singleton binds the service, which connects
 * to the stored device address once initialized, while a registered receiver tracks connect,
 * disconnect and service-discovery broadcasts. The service posts numbered messages to mHandler: a
 * total package count starts DFUTimeoutService, each sent-package count becomes a percentage
 * forwarded as message 101 and restarts the countdown, and an expired countdown arrives as 201 and
 * is reported as FAIL. readyForDFU and airUpgrade act only after onServiceConnected has set
 * mBluetoothLeService, and callerHandler must be set before messages 300 and 200 arrive.
 */
package com.zenmedor.wellness.firmupgrade;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;

import m.client.library.plugin.fit.service.WorkerThread;

public class DFUHandler {

	private static DFUHandler dfuHandler = null;    //singleton
	private static WorkerThread workerThread = null;
	private static String filePath = Environment.getExternalStorageDirectory().getAbsolutePath() +File.separator+"bang.bin";

	private BluetoothLeService mBluetoothLeService;
	private Context mContext;
	public Handler callerHandler;
	private boolean mConnected = false;
	private boolean isDiscoverService = false;
	/**
	 * Static so the service connection callback and reconnect read whichever address was stored
	 * last.
	 */
	public static String dfu_DeviceAddress;
	public static String dfu_DeviceName;
	private boolean isband = true;
	/**
	 * Once set, later 300 messages are ignored for the life of the singleton.
	 */
	private boolean isDfuReady = false;
	int n = 0;
	/**
	 * Holds the total package count minus one, set by message 11 and used as the divisor for
	 * progress percentages.
	 */
	int allcount = 0;
	private boolean isReceiverRegistered = false;
	
	/**************************************************** 싱글톤 생성   *********************************************************/
	public static DFUHandler getInstance() {
		// Only the first call creates the instance and starts its worker thread; later calls
		// return the same object.
		if(dfuHandler == null){
			dfuHandler = new DFUHandler();
			workerThread = new WorkerThread("DFUThread");
			
			workerThread.start();
			workerThread.prepareHandler();
		}	
		return dfuHandler;
	}	
	
	
	/************************************************** bluetooth service 와 manager 연결  *********************************************************/
	//bind
	public boolean bindDFUService(Context context, String deviceName, String deviceAddress) {
		// True only means bindService accepted the request; the service itself arrives later in
		// onServiceConnected.
		boolean isBind = false;
		Intent intent = new Intent(context, BluetoothLeService.class);  //1

		Log.d("dklog", "bindDFUService 1");
		mContext = context;
		dfu_DeviceAddress = deviceAddress;
		dfu_DeviceName = deviceName;
		// The receiver is registered only when binding succeeds. isReceiverRegistered records whether it is
		// registered so that unbind unregisters it at most once.
		if (context.bindService(intent, mLeServiceConnection, Context.BIND_AUTO_CREATE)) {  //2
			isBind = true;

			mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter()); //3
			isReceiverRegistered = true;
		}
		return isBind;
	}
	
	//unbind
	public void unbindDFUService(Context context) {
		// With a null context nothing is unbound and mBluetoothLeService keeps its value.
		if(context == null) {
			Log.d("dklog", "unbindDFUService context = null");
		} else {
			try{
				if (mGattUpdateReceiver != null) {
					Log.d("dklog", "unbindDFUService 2");
					if(isReceiverRegistered) {
						context.unregisterReceiver(mGattUpdateReceiver);
						isReceiverRegistered = false;
					}

				}
				if (mLeServiceConnection != null) {
					Log.d("dklog", "unbindDFUService 3");
					// unbindService throws IllegalArgumentException when the connection is not
					// bound; the catch below logs it and mBluetoothLeService is still cleared.
					context.unbindService(mLeServiceConnection);
				}

			}catch(Exception e){
				Log.d("dklog", "<><><><><><><> exception = " + e.getMessage());
			}
			
			mBluetoothLeService = null;
		}
	}

	
	// Code to manage Service lifecycle.
	private final ServiceConnection mLeServiceConnection = new ServiceConnection() {

		@Override
		public void onServiceConnected(ComponentName componentName, IBinder service) {

			// The cast to LocalBinder holds only for a service running in this process.
			mBluetoothLeService = ((BluetoothLeService.LocalBinder) service) .getService();
			if (!mBluetoothLeService.initialize()) {
				Log.d("dklog", "Unable to initialize Bluetooth");
			}else{
				// Connects to the address stored by bindDFUService or reconnect; if initialize
				// fails, no connection is made and mHandler is not registered.
				mBluetoothLeService.connect(dfu_DeviceAddress);
				mBluetoothLeService.setHandler(mHandler);
			}

		}

		@Override
		public void onServiceDisconnected(ComponentName componentName) {
			mBluetoothLeService = null;
		}
	};

	/**************************************************** Broadcast Listener   *********************************************************/
	// Handles various events fired by the Service.
	// ACTION_GATT_CONNECTED: connected to a GATT server.
	// ACTION_GATT_DISCONNECTED: disconnected from a GATT server.
	// ACTION_GATT_SERVICES_DISCOVERED: discovered GATT services.
	// ACTION_DATA_AVAILABLE: received data from the device.  
	// This can be a result of read or notification operations.
	private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {

			final String action = intent.getAction();
			// These action strings must match the ones added in makeGattUpdateIntentFilter or the
			// broadcast never reaches this receiver.
			if ("com.zenmedor.wellness.firmupgrade.ACTION_GATT_CONNECTED".equals(action)) { //Connected Device
				mConnected = true;
			} else if ("com.zenmedor.wellness.firmupgrade.ACTION_GATT_DISCONNECTED".equals(action)) { //Disconnected Device
				isDiscoverService = false;
				mConnected = false;

			} else if ("com.zenmedor.wellness.firmupgrade.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {  //Found Device Service
				Log.d("dklog", "BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED"+" ==> initUUID");
				isDiscoverService = true;
				mBluetoothLeService.inintUUID();

			} else if ("com.zenmedor.wellness.firmupgrade.ACTION_DATA_AVAILABLE".equals(action)) {
			} else if ("com.zenmedor.wellness.firmupgrade.READ_DEV_OPERATION".equals(action)) {
			}
		}
	};

	
	/**************************************************** Handler   *********************************************************/
	Handler mHandler = new Handler(){

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);
			n++;
			switch(msg.what){

			case 20:	//firmware image loaded
			{
				Log.d("dklog", ">>>>> handler 20");
				byte[] data_byte = (byte[])msg.obj;
				mBluetoothLeService.airUpgrade(data_byte);
				break;
			}


			case 11:	//total package count
			{
				Log.d("dklog", ">>>>> handler 11");
				// Example: a total of 51 packages gives allcount 50, so sent counts 0 to 50 map to
				// 0 to 100 percent.
				allcount = (int)msg.obj; allcount--;

				/*** Start Timeout service ***/
				DFUTimeoutService.startTimeoutService(mContext, mHandler);
				
				break;
			}

			case 12:	//sent package count
			{
				Log.d("dklog", ">>>>> handler 12");
				// Skips progress while allcount is 0, which is the case before message 11 and when
				// the total was 1, so there is no division by zero.
				if(allcount != 0) {
					int count = (int) msg.obj;

					if(allcount == count)
						getCurrentTime();

					// Integer percentage: count 25 with allcount 50 gives 50, count 50 gives 100.
					count = count * 100 / allcount;

					if (callerHandler != null) {
						callerHandler.obtainMessage(101, String.valueOf(count)).sendToTarget();
					}

					//데이터 전송완료
					if(count == 100) {
						// Stopping the service cancels the timer in its onDestroy, so no 201 FAIL
						// follows a finished transfer; otherwise each package restarts the
						// ten-second countdown.
						Intent intent = new Intent(mContext, DFUTimeoutService.class);
						mContext.stopService(intent);
					} else {
						/*** Reset Timeout service ***/
						DFUTimeoutService.resetCountdown();
					}
				}
				break;

			}
			
			// A failure reported by the service reaches the caller the same way as a timeout:
			// message 101 with FAIL.
			case 13:
			{
				if(callerHandler != null) {
					callerHandler.obtainMessage(101, "FAIL").sendToTarget();
				}
				break;
			}

			case 300:
			{
				// Forwards only the first 300 to the caller, keeping the same message code.
				if(isDfuReady == false) {
					callerHandler.obtainMessage(300, "").sendToTarget();
					Log.d("dklog", ">>>>> MSG_INITUUID_READY");
					isDfuReady = true;
				}
				break;
			}

			// Message 15 is forwarded to the caller as 301.
			case 15: {
				if(callerHandler != null) {
					callerHandler.obtainMessage(301, "").sendToTarget();
				}
				break;
			}

			// An expired countdown means the transfer stalled: reported to the caller as a failure.
			case 201: {  //timeout service countdown finished
				// Stops the watchdog before reporting so its timer is cancelled.
				mContext.stopService(new Intent(mContext, DFUTimeoutService.class));
				if(callerHandler != null) {
					callerHandler.obtainMessage(101, "FAIL").sendToTarget();
				}
				break;
			}

			case 200:
			{

				// Forwards the stored device address to the caller as message 100.
				callerHandler.obtainMessage(100, dfu_DeviceAddress).sendToTarget();
				Log.d("dklog", ">>>>> handler 777");
				break;
			}

		}
		}
	};

	
	/****************************************************************************************
	 * 디바이스를 업그레이드 모드로 전환하도록 요청한다.
	 ***************************************************************************************/
	public void readyForDFU(final Context context){
		Log.d("dklog", "readyForDFU 1");
		mContext = context;
		if(mBluetoothLeService != null){
			Log.d("dklog", "readyForDFU 2");
			// Does nothing when the service is not yet connected.
			mBluetoothLeService.resetDev_Upgrade(2);
		}
	}
	
	
	/****************************************** 펌웨어 이미지를 읽어 디바이스로 전송한다.    *********************************************************/
	public void airUpgrade(final Context context){
		Log.d("dklog", "airUpgrade 1");
		mContext = context;
		// The image is read only when the service is connected, since message 20 hands it straight
		// to mBluetoothLeService.airUpgrade.
		if(mBluetoothLeService != null){
			getFile(filePath, context);
		}
	}
	
	
	public void reconnect(String deviceAddress, String deviceName) {
		// The address is stored even when the service is not bound, so a later onServiceConnected
		// connects to it.
		dfu_DeviceAddress = deviceAddress;
		dfu_DeviceName = deviceName;
		if(mBluetoothLeService != null) {
			mBluetoothLeService.connect(dfu_DeviceAddress); 
		}
	}
	
	
	/**
	 * Returns year, one-based month, day, hour in 24-hour form, minute and second.
	 */
	public int[] getCurrentTime(){
		int[] date = new int[6];
		Calendar ca = Calendar.getInstance();

		int hour = ca.get(Calendar.HOUR_OF_DAY);

		date[0] = ca.get(Calendar.YEAR); 
		date[1] = ca.get(Calendar.MONTH)+1;
		date[2] = ca.get(Calendar.DAY_OF_MONTH);
		date[3] = ca.get(Calendar.HOUR);
		date[4] = ca.get(Calendar.MINUTE);
		date[5] = ca.get(Calendar.SECOND); 
		int ap = ca.get(Calendar.AM_PM);

		// Calendar.HOUR runs 0 to 11, so PM adds 12: 3 PM gives HOUR 3, stored as 15.
		if (ap == Calendar.PM && date[3] < 12) {
			date[3] += 12;
		} 		
		return date;
	}
	
	
	
	//Generate the gattupdate intentfilter, after receiving the broadcast data to do the corresponding processing.
	private static IntentFilter makeGattUpdateIntentFilter() {
		// Only the connected, disconnected and services-discovered actions change state in
		// onReceive; every other listed action reaches it and is ignored.
		final IntentFilter intentFilter = new IntentFilter();
		//Connect the equipment (CONNECTED) Broadcast
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.ACTION_GATT_CONNECTED");
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.ACTION_GATT_DISCONNECTED");
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.ACTION_GATT_SERVICES_DISCOVERED");
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.ACTION_DATA_AVAILABLE");

		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.AlarmClock");
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.READ_DEV_Battery");
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.READ_DEV_CurrentDate");
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.CurrentSportData");
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.READ_DEV_HistoryData");
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.READ_DEV_Mac_Serial");
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.PersonalInfo");
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.READ_DEV_Version");
		intentFilter.addAction("com.zenmedor.wellness.firmupgrade.READ_DEV_OPERATION");


		intentFilter.addAction("android.provider.Telephony.SMS_RECEIVED");
		intentFilter.addAction("android.intent.action.NEW_OUTGOING_CALL");
		return intentFilter;
	} 

	
	//read file
	public void getFile(final String path, final Context context) {

		Thread getfileThread = new Thread() {
			public void run() {
				try{
					get();
				} catch (IOException e){
					e.printStackTrace();
				}
			}
			
			public void get()throws IOException{
				Log.d("dklog", ">>>>> getFile");
				
				if(context ==  null){
					Log.d("dklog", ">>>>> mContext == null");
				}else{
					try{
						// the image is always read from the bundled asset
						InputStream is = context.getAssets().open("bang.bin");

						// The buffer is sized from available(), which the code takes as the full
						// image length.
						long length = is.available();
						byte[] data_byte = new byte[is.available()];

						BufferedInputStream in = new BufferedInputStream(is);

						while (in.read(data_byte) != -1) {

						}

						System.out.println("xx-"+String.format("%02X ", data_byte[(int)length -1]).toString());

						// Message 20 hands the loaded image to mHandler, which passes it to the
						// service's airUpgrade.
						mHandler.obtainMessage(20, data_byte).sendToTarget();
						is.close();

					}catch (IOException e) {

					}
				}
			}
			
		};
		// run() is called directly, so the asset is read on the calling thread before getFile
		// returns.
		getfileThread.run();
		
	}
	
	
	/**
	 * 업그레이드 결과를 전달받을 핸들러를 등록한다.
	 * @param handler 실제 데이터를 전달받기 위해 UI 에서 생성한 핸들러 객체 
	 * */
	public void setHandler(Handler handler){
		// Receives progress (101), readiness (300, 301) and device address (100) messages from
		// mHandler.
		callerHandler = handler;
	}
	
}
