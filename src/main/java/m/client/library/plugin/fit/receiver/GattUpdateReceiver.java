/*
 * Forwards phone events to a paired Bluetooth fitness device and passes its connection state to
 * FitHandler. onReceive does anything only when BleUtils.isAPI18Over() is true. SMS, phone-state
 * and app-posted notification broadcasts become FitService.sendNotificationDataEx calls, but only
 * while the notification listener is enabled, no do-not-disturb slot covers the current time,
 * Bluetooth is on and a paired address is stored. Phone-state broadcasts register a
 * MyPhoneStateListener, which uses two static flags across ringing, answered and idle states to
 * tell an incoming call from a missed one. GATT actions update FitHandler's connected flag or post
 * numbered messages, and a history-sync action queues a device read.
 */
package m.client.library.plugin.fit.receiver;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.Settings;
import android.telephony.PhoneStateListener;
import android.telephony.SmsMessage;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.Date;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.Logger;
import m.client.library.plugin.fit.service.FitHandler;
import m.client.library.plugin.fit.service.FitService;
import m.client.library.plugin.fit.service.NotificationListenerService;
import m.client.library.plugin.fit.util.BleUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GattUpdateReceiver extends BroadcastReceiver {
	Context mContext;
	// time of the last ringing notification, used to ignore repeated broadcasts
	private long mStartTime = 0;

	/**
	 * Shared by every receiver instance. It is set on OFFHOOK so the IDLE that follows is not
	 * reported as missed, and it is cleared on each RINGING.
	 */
	private static boolean callReceived = false;
	/**
	 * Set once a missed call has been sent, so repeated IDLE callbacks do not send it again until
	 * the next RINGING clears it.
	 */
	private static boolean callIdled = false;

	@Override
	public void onReceive(Context context, Intent intent) {
		if (BleUtils.isAPI18Over()) {
			Logger.e(intent.getAction().toString());

			mContext = context;
			final String action = intent.getAction();
			Log.i("GattUpdateReceiver", "GattUpdateReceiver action: " + action);
			/** Checks whether the notification listener is enabled */
			ComponentName cn = new ComponentName(context, NotificationListenerService.class);
			String flat = Settings.Secure.getString(context.getContentResolver(), "enabled_notification_listeners");
			// This is a substring test for the flattened component name in the secure setting. A
			// null setting, meaning no listeners, counts as disabled.
			final boolean enabled = flat != null && flat.contains(cn.flattenToString());
			Log.i("GattUpdateReceiver", "GattUpdateReceiver enabled: " + enabled);
			/** SMS event */
			if (action.equals("android.provider.Telephony.SMS_RECEIVED")) {
				// Returning here when disabled or inside a do-not-disturb slot also skips the GATT
				// chain below.
				if (enabled && !checkDisturb(context)) {	
					StringBuffer buffer = new StringBuffer();
					StringBuffer buffer2 = new StringBuffer();
					Bundle bundle = intent.getExtras();
					if(bundle != null){
						SmsMessage[] message = null;
						// Each PDU is one SMS part. Addresses and bodies of all parts are appended
						// in order, so a multi-part message reaches the device as one text.
						Object[] pdus = (Object[]) bundle.get("pdus");
						message = new SmsMessage[pdus.length];
						for(int i=0; i<pdus.length; i++){
							message[i] = SmsMessage.createFromPdu((byte[])pdus[ i ]);
						}
						for(SmsMessage smsMessage : message){
							buffer.append(smsMessage.getDisplayOriginatingAddress());
							buffer2.append(smsMessage.getDisplayMessageBody());
						}
					}
					// getDisplayName swaps the sender for a contact name when one is found, and
					// otherwise keeps the raw address.
					String displayName = getDisplayName(context, buffer.toString());	
					String content = buffer2.toString();
			
					String deviceAddress = CommonLibUtil.getUserConfigInfomation("paired_device_address", context);
					if (BleUtils.isEnableBluetooth(context) && !TextUtils.isEmpty(deviceAddress)) {
						// Type 0 marks an SMS. The ringing and missed-call paths use 1 and 2.
						FitService.sendNotificationDataEx(context.getApplicationContext(), deviceAddress,0,displayName, " : " + buffer2);
					}
				} else {
					return;
				}
			
			} /** Phone state event */
			else if (action.equals("android.intent.action.PHONE_STATE")) {
				if (enabled && !checkDisturb(context)) {	
					// The listener is created and registered only while this instance's field is
					// null, so later PHONE_STATE broadcasts to the same instance do not add a
					// second listener.
					if ( PhoneListener == null ) {
						TelephonyManager telphonyManager=(TelephonyManager)context.getSystemService(android.content.Context.TELEPHONY_SERVICE); 
						PhoneListener = new MyPhoneStateListener(context);
						telphonyManager.listen(PhoneListener,PhoneStateListener.LISTEN_CALL_STATE); 
					}
				} else {
					return;
				}
				
			}
			
			// bluetooth connected =======================
			if ("com.example.bluetooth.le.ACTION_GATT_CONNECTED".equals(action)) {
				FitHandler.getInstance().sendMessge(4);
				Log.d("dklog", "Gatt connection \uc5ec\uae30 \uc624\ub294\uc9c0...");
			} // bluetooth disconnected ====================
			else if ("com.example.bluetooth.le.ACTION_GATT_DISCONNECTED".equals(action)) {
				FitHandler.getInstance().setConnected(false);
				FitHandler.getInstance().sendMessge(6);
			}
			else if ("com.example.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED".equals(action)) {
				Log.d("dklog", "ACTION_GATT_SERVICES_DISCOVERED");
			}
			else if ("com.example.bluetooth.le.ACTION_DATA_AVAILABLE".equals(action)) {
				System.out.println("ACTION_DATA_AVAILABLE");
			}
			else if ("com.example.bluetooth.le.READ_DEV_OPERATION".equals(action)) {
				System.out.println("READ_DEV_OPERATION");
				// Marks the link connected and posts the same message 4 that a GATT connection
				// posts.
				FitHandler.getInstance().setConnected(true);
				FitHandler.getInstance().sendMessge(4);
			}
			else if ((context.getPackageName()+".SYNC_HISTORY_DATA").equals(action))
			{
				System.out.println("SYNC_HISTORY_DATA");
				// History is read only when a device operation object exists and
				// BleUtils.isRunningApp reports false. The read runs on FitHandler's queue, not
				// inside onReceive.
				if(FitService.devOperation!=null && !BleUtils.isRunningApp(context)){
					try {
						FitHandler.getInstance().postTask(new Runnable() {
							@Override
							public void run() {
								// The op code and callback name go into FitService's static fields
								// before the read call, so both are already set when
								// readHistoryRecodeDate runs.
								FitService.devOpCode=51;
								FitService.devOpCallback="ACTION_FITGET_HISTORY_TABLE_NOTCALLBACK";
								FitService.devOperation.readHistoryRecodeDate();
								System.out.println("readHistoryRecodeDate");

							}
						});
					} catch (Exception e) {
						System.out.println("ACTION_FITGET_HISTORY_TABLE_NOTCALLBACK ERROR.");
					}
				}
			}
			else if (((context.getPackageName()+".SEND_NOTIFICATION_MESSAGE").equals(action)))
			{				
				if (enabled && checkDisturb(context) == false) {
					System.out.println("SEND_NOTIFICATION_MESSAGE");
					// Title and text come from the extras of this package-prefixed action and are
					// sent as a type-0 notification.
					final String title = intent.getExtras().getString("title");
					final String text = intent.getExtras().getString("text");
					final String packageName = intent.getExtras().getString("packageName");

					String deviceAddress = CommonLibUtil.getUserConfigInfomation("paired_device_address", context);
					if (BleUtils.isEnableBluetooth(context) && !TextUtils.isEmpty(deviceAddress)) {
						FitService.sendNotificationDataEx(context.getApplicationContext(), deviceAddress,0, title, text);
					}else{
						Log.d ("fit_debug", "\ube14\ub8e8\ud22c\uc2a4 initialize\uac00 \uc644\ub8cc\ub418\uc9c0 \uc54a\uc558\uc2b5\ub2c8\ub2e4. 1");
					}

				}
			}else{
				System.out.println("UNKNOWN ACTION??: "+action);
			}
		} else
			return;
	}

	MyPhoneStateListener PhoneListener = null;
	/**
	 * This is an inner, non-static class, so it uses the outer receiver's mStartTime and
	 * getDisplayName. The static call flags are shared by all instances.
	 */
	private class MyPhoneStateListener extends PhoneStateListener {
		private Context mContext;
		public MyPhoneStateListener(Context context) {
			mContext = context;
		}
		public void onCallStateChanged(int state, String incomingNumber) {
			// The name is looked up on every state change, though only the RINGING and IDLE
			// branches send it.
			String displayName = getDisplayName(mContext, incomingNumber);
			Logger.e("ACTION_PHONE_STATE_CHANGED");
			switch (state) {
				case TelephonyManager.CALL_STATE_OFFHOOK:
					System.out.println("CallState: CALL_STATE_OFFHOOK");
					callReceived = true;
					break;
				case TelephonyManager.CALL_STATE_RINGING:
					System.out.println("CallState: CALL_STATE_RINGING");
					callReceived = false;
					callIdled = false;
					
					/** Ringing broadcasts arriving within 2 seconds of the last one are ignored */
					long currTime = System.currentTimeMillis();
					long diffTime = currTime - mStartTime;
					System.out.println("(\ud604\uc7ac\uc2dc\uac04-\uc2dc\uc791\uc2dc\uac04) = \uacbd\uacfc\uc2dc\uac04: ("+currTime+"-"+mStartTime+") ="+diffTime+"ms.");
					// mStartTime starts at 0, so the first ring always passes. A second RINGING
					// 1500 ms later gives diffTime 1500 and is dropped, while one 2500 ms later is
					// sent.
					if ( diffTime >= 2000) {
						mStartTime = System.currentTimeMillis();
						
						if(!callReceived && !callIdled) {
							String deviceAddress = CommonLibUtil.getUserConfigInfomation("paired_device_address", mContext);
							
							if (BleUtils.isEnableBluetooth(mContext) && !TextUtils.isEmpty(deviceAddress)) {
								Log.d("fit_debug", "<<<<< ACTION_PHONE_STATE_CHANGED");
								FitService.sendNotificationDataEx(mContext.getApplicationContext(), deviceAddress,1, "\uc804\ud654:"+displayName, displayName+" \ub85c\ubd80\ud130 \uc804\ud654\uac00 \uc654\uc2b5\ub2c8\ub2e4.");	
							}
						}
					}
					
					break;
				case TelephonyManager.CALL_STATE_IDLE:
					/** Idle without the call being answered: missed call */
					if(!callIdled && !callReceived ) {
						callIdled = true;
						
							String deviceAddress = CommonLibUtil.getUserConfigInfomation("paired_device_address", mContext);
							if (BleUtils.isEnableBluetooth(mContext) && !TextUtils.isEmpty(deviceAddress)) {  
								FitService.sendNotificationDataEx(mContext.getApplicationContext(), deviceAddress,
										2,"\ubd80\uc7ac\uc911 \ud1b5\ud654 " + displayName, displayName);
							}
					}
					
					break;
			}
		}
	}

	/**
	 * phone number -> display name return : display name
	 */
	private String getDisplayName(Context context, String phone_number) {
		// Null or empty input is returned unchanged without any contacts query.
		if (TextUtils.isEmpty(phone_number) == false) {
			String displayName = "";
			try {
				Uri lookupUri;
				String[] fields;
				// The number is URL-encoded into the PhoneLookup filter URI, and the DISPLAY_NAME
				// of the first matching row is used.
				lookupUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
						Uri.encode(phone_number));
				fields = new String[] { ContactsContract.PhoneLookup.DISPLAY_NAME };
				Cursor cursor = context.getContentResolver().query(lookupUri, fields, null, null, null);
				if (cursor != null) {
					System.out.println("cursor is not null");
					if (cursor.moveToFirst()) {
						int nameIndex = cursor.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME);
						displayName = cursor.getString(nameIndex);
					}
					// No row, or an empty name, falls back to the number. For example, an unknown
					// 5551234 returns "5551234".
					if (TextUtils.isEmpty(displayName))
						displayName = phone_number;
					
					cursor.close();
					return displayName;
				} else {
					System.out.println("cursor is null");
					displayName = phone_number;
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
			// Reached after a null cursor or any exception; both yield the raw number.
			return phone_number;
		} else {
			return phone_number;
		}
	}

	/** Returns true when the current time falls inside an enabled do-not-disturb slot */
	private boolean checkDisturb(Context context) {
		boolean isDisturb = false;
		long curTime = System.currentTimeMillis();
		Date date = new Date(curTime);
		SimpleDateFormat CurTimeFormat = new SimpleDateFormat("HHmm");
		// The current time becomes an HHmm integer to compare with stored times stripped of ':'.
		// For example, 23:05 gives 2305 and 07:30 gives 730.
		int strCurTime = Integer.parseInt(CurTimeFormat.format(date));
		System.out.println("strCurTime: "+strCurTime);
		
		// Checks the eight slots disturb_idx0 to disturb_idx7. Absent or empty entries and
		// malformed JSON are skipped, and the first enabled match ends the loop.
		for (int i=0; i<8; i++) {
			String disturbIdx = "disturb_idx" + String.valueOf(i);

			String str = BleUtils.getStringFromStorage(disturbIdx, context);
			
			if (str != null && str.equals("") == false) {
				try {
					JSONObject obj = new JSONObject(str);
					String strEnabled = obj.getString("enabled");
					int stime = Integer.parseInt(obj.getString("stime").replace(":", ""));
					int etime = Integer.parseInt(obj.getString("etime").replace(":", ""));
					
					System.out.println("enabled: "+strEnabled);
					System.out.println("stime: "+stime);
					System.out.println("etime: "+etime);
					
					if (strEnabled.equals("1")) {
						// If stime <= etime, the slot is a same-day inclusive range. Otherwise it
						// crosses midnight: stime 2200 and etime 700 match 2305 (>= 2200) and 630
						// (<= 700), but not 730.
						if ( (stime <= etime) ? ((strCurTime >= stime) && (strCurTime <= etime)) : ((strCurTime >= stime) || (strCurTime <= etime)) ) {
							isDisturb = true;
							break;
						}
					}
				} catch (JSONException e) {
				}
			}
		}
		System.out.println("isDisturb: "+isDisturb);
		return isDisturb;
	}
}
