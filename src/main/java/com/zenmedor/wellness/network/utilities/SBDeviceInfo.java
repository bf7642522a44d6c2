/*
 * Keeps the system WindowManager and TelephonyManager, plus the last Context, in static fields
 * filled by loadDeviceInfo. It reads the device identifier, phone number and display metrics from
 * them, and the model and OS release from Build. getAndroidId and getPhoneNumber fall back to ""
 * when those fields were never set, so loadDeviceInfo should run first.
 */
package com.zenmedor.wellness.network.utilities;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

public class SBDeviceInfo {
    public static final int defaultWidthPixels = 720;
    public static final int defaultHeightPixels = 1280;

    public static final String UNKOWN_PHONE_NUMBER = "";

    public static int widthPortrait = defaultWidthPixels;
    public static int heightPortrait = defaultHeightPixels;

    public static WindowManager wm = null;
    public static Display display = null;
    public static DisplayMetrics metrics = new DisplayMetrics();
    public static TelephonyManager tm = null;

    public static int Density = 0;
    public static Context context = null;

    /**
     * A null argument is ignored. The two managers are fetched once and then kept, while display
     * and metrics are refreshed on every call from the current default display.
     */
    public static void loadDeviceInfo(Context con) {
        if (con != null) {
            context = con;
            if (wm == null) {
                wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            }

            if (tm == null) {
                tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
            }

            display = wm.getDefaultDisplay();
            display.getMetrics(metrics);
        }
    }

    /**
     * Prefers the Settings.Secure ANDROID_ID. Only when that is null does it fall back to
     * TelephonyManager.getDeviceId, and the result can still be null if no TelephonyManager was
     * cached.
     */
    public static String getAndroidId() {

        String sAID;

        if (context == null) {
            sAID = "";
        } else {
            sAID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);

            if (sAID == null) {
                if (tm != null) sAID = tm.getDeviceId();
            }

        }

        return sAID;
    }

    public static String getDeviceModel() {
        return Build.MODEL;
    }

    public static String getOsName() {
        return "Android/" + Build.VERSION.RELEASE;
    }

    public static String getPhoneNumber() {
        String phoneNumber = UNKOWN_PHONE_NUMBER ;

        if(tm!=null){
            phoneNumber=tm.getLine1Number();
        }

        if (phoneNumber == null) phoneNumber = UNKOWN_PHONE_NUMBER;
        return phoneNumber;
    }

    /**
     * Casts the argument to Activity, so any other kind of Context throws ClassCastException. It
     * reads densityDpi fresh and leaves the static metrics and Density fields untouched.
     */
    public static int getDensity(Context context){
        DisplayMetrics outMetrics = new DisplayMetrics();
        ((Activity) context).getWindowManager().getDefaultDisplay().getMetrics(outMetrics);

        return outMetrics.densityDpi;
    }

}
