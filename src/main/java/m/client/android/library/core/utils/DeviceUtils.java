package m.client.android.library.core.utils;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.net.Proxy;
import android.os.Build;
import android.telephony.SmsManager;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.widget.Toast;

/**
 * @ClassName     : DeviceUtils.java
 * @Description     : 디바이스 관련된 유틸리티..
 */
public class DeviceUtils {
  /**
   * @Title               : isEmulator
   * @fname               : isEmulator
   * @Description         : 에뮬레이터 인지
   * @param               : 
   * @return              : boolean
   */
  public static boolean isEmulator(){
    boolean result = false;
    
    // Case-sensitive substring checks on the device model only.
    if (android.os.Build.MODEL.contains("google_sdk")
        || android.os.Build.MODEL.contains("Emulator")
        || android.os.Build.MODEL.contains("Android SDK")) {
      result = true;
  }
    
    return result;
}

  /**
   * @Title               : getOSVersion
   * @fname               : getOSVersion
   * @Description         : OS 버전을 리턴
   * @param               : 
   * @return              : int
   */
  public static int getOSVersion() {
    return Build.VERSION.SDK_INT;
  }
  
  /**
   * @Title               : isTabletOSVersion
   * @fname               : isTabletOSVersion
   * @Description         : 테블릿(honeycomb)이상의 OS버전에 해당되는지 판별
   * @param               : 
   * @return              : boolean
   */
  public static boolean isTabletOSVersion() {
    // API level 11 or higher.
    return Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB;
  }
    
  /**
   * @Title               : hasTabletLayout
   * @fname               : hasTabletLayout
   * @Description         : 테블릿 사이즈의 크기를 갖는 레이아웃 여부를 판별.
   * @param               : Context ctx
   * @return              : boolean
   */
  public static boolean hasTabletLayout(Context ctx) {
    // Size buckets increase with screen size, so both LARGE and XLARGE layouts count as tablet.
    return (ctx.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
  }
  
  /**
   * @Title               : isTablet
   * @fname               : isTablet
   * @Description         : OS버전과 레이아웃사이즈로부터 tablet여부를 판별
   * @param               : Context ctx
   * @return              : boolean
   */
  public static boolean isTablet(Context ctx) {
    
      return isTabletOSVersion() && hasTabletLayout(ctx);
  }
    
  /**
   * @Title               : isTelephony
   * @fname               : isTelephony
   * @Description         : 전화 기능 디바이스 여부 판별
   * @param               : Context ctx
   * @return              : boolean
   */
  public static boolean isTelephony(Context ctx) {
      TelephonyManager _telManager = (TelephonyManager)ctx.getSystemService(Context.TELEPHONY_SERVICE);
      // True only when a line-1 number can be read; a device with a radio but no stored number
      // reports false.
      return _telManager != null && ! TextUtils.isEmpty(_telManager.getLine1Number());
  }
    
  /**
   * @Title               : getDeviceType
   * @fname               : getDeviceType
   * @Description         : tablet or phone 구분
   * @param               : Context ctx
   * @return              : String
   */
  public static String getDeviceType(Context ctx) {
      return isTablet(ctx) ? "tablet" : "phone";
  }
    
  /**
   * @Title               : sendSMS
   * @fname               : sendSMS
   * @Description         : 문자메세지 전송
   * 
   * 발송 결과(성공, 실패)를 Toast로 표시
   * 
   * @param               : Context ctx
   *                        String phoneNumber - 수신번호
   *                        String message --- 메세지 본문
   * @return              : void
   */
  public static void sendSMS(Context ctx, String phoneNumber, String message)
  {        
      // These action strings must match the IntentFilters registered below, or the result
      // broadcasts are not received.
      String SENT = "SMS_SENT";
      String DELIVERED = "SMS_DELIVERED";

      // Both PendingIntents use request code 0 and no flags.
      PendingIntent sentPI = PendingIntent.getBroadcast(ctx, 0,
          new Intent(SENT), 0);

      PendingIntent deliveredPI = PendingIntent.getBroadcast(ctx, 0,
          new Intent(DELIVERED), 0);

      //---when the SMS has been sent---
      ctx.registerReceiver(new BroadcastReceiver(){
          @Override
          public void onReceive(Context context, Intent intent) {
              context.unregisterReceiver(this);
              // The result code is the one SmsManager set on the sent broadcast; codes not listed
              // show no toast.
              switch (getResultCode())
              {
                  case Activity.RESULT_OK:
                      Toast.makeText(context, "문자 메세지를 발송하였습니다.", 
                              Toast.LENGTH_SHORT).show();
                      break;
                  case SmsManager.RESULT_ERROR_GENERIC_FAILURE:
                      Toast.makeText(context, "일반적인 오류입니다. 다시 시도해 주시기 바랍니다.", 
                              Toast.LENGTH_SHORT).show();
                      break;
                  case SmsManager.RESULT_ERROR_RADIO_OFF:
                      Toast.makeText(context, "비행기 모드를 해제해 주시기 바랍니다.", 
                              Toast.LENGTH_SHORT).show();
                      break;
                  case SmsManager.RESULT_ERROR_NULL_PDU:
                      Toast.makeText(context, "PDU 값이 없습니다.", 
                              Toast.LENGTH_SHORT).show();
                      break;
                  case SmsManager.RESULT_ERROR_NO_SERVICE:
                      Toast.makeText(context, "서비스 지역이 아닙니다.", 
                              Toast.LENGTH_SHORT).show();
                      break;
              }
          }
      }, new IntentFilter(SENT));

      //---when the SMS has been delivered---
      ctx.registerReceiver(new BroadcastReceiver(){
          @Override
          public void onReceive(Context context, Intent intent) {
              context.unregisterReceiver(this);
              // The delivery report distinguishes only success and cancellation.
              switch (getResultCode())
              {
                  case Activity.RESULT_OK:
                      Toast.makeText(context, "문자 메세지가 발송되었습니다.", 
                              Toast.LENGTH_SHORT).show();
                      break;
                  case Activity.RESULT_CANCELED:
                      Toast.makeText(context, "문자 메세지 발송에 실패 하였습니다.", 
                              Toast.LENGTH_SHORT).show();
                      break;                        
              }
          }
      }, new IntentFilter(DELIVERED));        

      // The message is sent only after both receivers are registered, so early results are not
      // missed.
      SmsManager sms = SmsManager.getDefault();
      sms.sendTextMessage(phoneNumber, null, message, sentPI, deliveredPI);         
  }

  /**
   * @Title               : isProxySetting
   * @fname               : isProxySetting
   * @Description         : 프록시 세팅 여부 확인
   * @param               : Context context
   * @return              : boolean
   */
  public static boolean isProxySetting(Context context) {
    String proxyAddress;
    int proxyPort;
    boolean result = false;

    int sdkInt = android.os.Build.VERSION.SDK_INT;

    // Any exception, including a non-numeric port, leaves the result false.
    try {
      // From API 14 the proxy is read from JVM system properties; older versions use
      // android.net.Proxy.
      boolean IS_ICS_OR_LATER = sdkInt >= Build.VERSION_CODES.ICE_CREAM_SANDWICH;
      if (IS_ICS_OR_LATER) {
        proxyAddress = System.getProperty("http.proxyHost");
        String portStr = System.getProperty("http.proxyPort");
        // A missing port becomes -1, which the check below treats as no proxy.
        if (portStr == null) {
          portStr = "-1";
        }
        proxyPort = Integer.parseInt(portStr);
      } else {
        proxyAddress = Proxy.getHost(context);
        proxyPort = Proxy.getPort(context);
      }

      // A proxy counts as set only with a non-empty host and a non-negative port.
      if (proxyAddress == null || proxyAddress.equals("") || proxyPort < 0) {
        result = false;
      } else {
        result = true;
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return result;
  }
}
