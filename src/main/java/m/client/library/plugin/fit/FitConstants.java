/*
 * Holds the shared numeric and string codes of the fit plugin as public static final fields:
 * message codes, op codes, action codes, notification types, command strings, profile types and
 * timing values. The class has no methods and no mutable state, and every field is a compile-time
 * constant. Codes from different groups reuse the same numbers, so a value means something only
 * alongside the group it came from. For example, 1 is both MSG_INIT_FIT_SERVICE and
 * PERSONAL_INFO_BASIC.
 */
package m.client.library.plugin.fit;

/**
 * Each field is a primitive or String compile-time constant, so javac copies its value into every
 * class that reads it. After changing a value, recompile all users, or they keep the old number.
 */
public class FitConstants {

    /*
        Message
     */
    public static final int MSG_INIT_FIT_SERVICE = 0x01;
    /**
     * Message codes 0x01 to 0x0A run in sequence. 0x0B is not assigned, and MSG_CHA_WRITE_IMAGE
     * takes 0x0C.
     */
    public static final int MSG_GET_HISTORY_DATE_COMPLETED = 0x02;
    public static final int MSG_GET_HISTORY_DETAIL_DATA_COMPLETED = 0x03;
    public static final int MSG_FIT_SERVICE_CONNECTED = 0x04;
    public static final int MSG_FIT_NOTIFICATION = 0x05;
    public static final int MSG_FIT_SERVICE_DISCONNECTED = 0x06;
    public static final int MSG_GET_HISTORY_DATE_COMPLETED_ONLY_MSG = 0x07;
    public static final int MSG_FIT_DEVICE_DISCONNECTED = 0x08;
    public static final int MSG_FIT_DEVICE_REPAIR = 0x09;
    public static final int MSG_FIT_CURRENT_STEP = 0x0A;

    /**
     * 0x3E7 is 999 in decimal, far above the other message codes in this block.
     */
    public static final int MSG_UNKNOWN_TYPE = 0x3E7;

    /**
     * This value has seven ones (1111111), while ACTION_SYNCH_MANUAL below has six (111111). They
     * are different values and cannot stand in for each other.
     */
    public static final int MSG_ACTION_MANUAL_SYNCH = 1111111;

    public static final int ACTION_SYNCH_MANUAL = 111111;

    public static final int MSG_CHA_WRITE_IMAGE = 0x0C;

    /**
     * In decimal these are 201, 200 and 300.
     */
    public static final int MSG_DFU_PERCENT_100 = 0xC9;
    public static final int MSG_DFUHANDLER_READY = 0xC8;
    public static final int MSG_INITUUID_READY = 0x12C;
    /*
        ACTION & Intent
     */

    public static final String ACTION_FITSERVICE_START = "ACTION_FITSERVICE_START";;

    public final static String BT_DISCONNECT = "BT_DISCONNECT";

    /*
        CONSTANTS
     */

    // SMS Type & CALL
    public static final int NOTIFICATION_SMS_TYPE = 0;
    /**
     * Notification types are 0, 1 and 2. The value 0 is also MSG_FIT_ACTION_CALLBACK and
     * ACTION_FITGET_CURRENT_QUANTITIES, so know the group before comparing.
     */
    public static final int NOTIFICATION_CALL_RINGING_TYPE = 1;
    public static final int NOTIFICATION_CALL_IDLE_TYPE = 2;

    // OP CODE
    public static final int OP_CODE_DECODE_MAC_SN = 1;
    public static final int OP_CODE_DECODE_CURRENT_QUANTITIES = 2;
    public static final int OP_CODE_DECODE_ALARM_CLOCK = 6;
    public static final int OP_CODE_DECODE_DATE_TIME = 5;
    public static final int OP_CODE_WRITE_TIME = 8;
    public static final int OP_CODE_DECODE_PERSONAL_INFO = 7;

    public static final int OP_CODE_WRITE_PERSONAL_INFO = 9;

    public static final int OP_CODE_WRITE_ALARM_CLOCK = 10;
    public static final int OP_CODE_WRITE_LANGUAGE_SET = 11;

    /**
     * The notification op code 500 and the history op codes 51 to 53 sit apart from the small
     * device op codes 1 to 11.
     */
    public static final int OP_CODE_NOTIFICATION = 500;

    public static final int OP_CODE_DECODE_HISTORY_DATA = 51;
    public static final int OP_CODE_DECODE_HISTORY_DETAIL_DATA = 52;
    public static final int OP_CODE_SYNC_HISTORY_DETAIL_DATA = 53;

    /**
     * In most action pairs GET takes the lower number and SET the next one. The date-time pair is
     * reversed, with GET at 8 and SET at 7.
     */
    public static final int ACTION_FITGET_CURRENT_QUANTITIES = 0;
    public static final int ACTION_FITGET_HISTORY_TABLE = 1;
    public static final int ACTION_FITGET_HISTORY_APPOINTVALUE = 2;
    public static final int ACTION_FITGET_USER_PROFILE = 3;
    public static final int ACTION_FITSET_USER_PROFILE = 4;

    public static final int ACTION_FITGET_ALARM_CLOCK = 5;
    public static final int ACTION_FITSET_ALARM_CLOCK = 6;

    public static final int ACTION_FITGET_DATE_TIME = 8;
    public static final int ACTION_FITSET_DATE_TIME = 7;

    public static final int ACTION_FITGET_REMINDER = 9;
    public static final int ACTION_FITSET_REMINDER = 10;

    public static final int ACTION_FITGET_SLEEPTIME = 11;
    public static final int ACTION_FITSET_SLEEPTIME = 12;

    public static final int ACTION_FITGET_BATTERY_STATUS = 13;
    public static final int ACTION_FITSYSTEM_RESET = 14;

    public static final int ACTION_FITGET_SYSTEM_VERSION = 15;
    public static final int ACTION_FITGET_DAILY_STEP = 16;
    public static final int ACTION_FITSET_DAILY_STEP = 17;

    public static final int ACTION_FITGET_XLH = 18;
    public static final int ACTION_FITSYSTEM_UPGRADE = 19;
    public static final int ACTION_FITSYSTEM_UDP = 20;

    public static final int ACTION_CURRENT_STEPS = 21;

    public static final int ACTION_FITGET_HISTORY_TABLE_ONLY_MSG = 22;

    public static final int ACTION_FITGET_DISTURB = 23;
    public static final int ACTION_FITSET_DISTURB = 24;

    /**
     * Values 25 to 29 are not assigned; the action list resumes at 30 and runs without gaps to 40.
     */
    public static final int ACTION_FITSET_DATE_DISPLAY = 30;

    public static final int ACTION_FITSET_SCREEN_CHANGE = 31;
    public static final int ACTION_FITSET_VERTICAL_CLOCK = 32;
    public static final int ACTION_FITSET_DISPLAY_TYPE = 33;
    public static final int ACTION_FITGET_SETTING_VALUE = 34;
    public static final int ACTION_FITGET_SCREEN_CHANGE = 35;
    public static final int ACTION_FITGET_VERTICAL_CLOCK = 36;
    public static final int ACTION_FITGET_SETTINGS = 37;

    public static final int ACTION_FITSET_SEDENTARY = 38;
    public static final int ACTION_FITGET_SEDENTARY = 39;
    public static final int ACTION_FITSET_TIME_FORMAT = 40;

    /**
     * The history-data codes 9090 and 9091 lie far outside the 0 to 40 action range.
     */
    public static final int ACTION_FITGET_HISTORY_DATA = 9090;
	public static final int ACTION_FITGET_HISTORY_DATA_ERROR = 9091;
    /*
        fitService Action & WhatStatus
     */
    public static final String STR_SUCCESS = "SUCCESS";
    public static final String STR_FAIL = "FAIL";

    /*
        fitService Callback
     */

    // fitService start command.
    public final static String START_FITSERVICE = "START_FITSERVICE";
    /**
     * Each command string's value equals its field name, so the field and the literal can be
     * matched directly.
     */
    public final static String CHECK_CONNECTION = "CHECK_CONNECTION";
    public final static String INIT_UUID= "INIT_UUID";
    public final static String CLEAR_CONNECTION = "CLEAR_CONNECTION";

    public final static String PAUSE_SYNCH = "PAUSE_SYNCH";
    // FitService 재부팅
    public final static String START_REBOOT_FITSERVICE = "START_REBOOT_FITSERVICE";
    /*
        FIT Service DFU Callback
     */

    public final static String UPGRADE_START_FIT_SERVICE = "UPGRADE_START_FIT_SERVICE";
    public final static String UPGRADE_FIT_SERVICE = "UPGRADE_FIT_SERVICE";

    /**
     * In decimal these callback codes are 0, 9999 and 10800.
     */
    public static final int MSG_FIT_ACTION_CALLBACK = 0x00;
    public static final int MSG_FIT_ACTION_REFRESH_CALLBACK = 0x270F;
    public static final int MSG_FIT_ACTION_BAND_ERROR_CALLBACK = 0x2A30;

    public static final String BAND_SW_VERSION = "BAND_SW_VERSION";

    /**
     * In decimal these are 100, 301, 101 and 102. 301 is one above MSG_INITUUID_READY (300).
     */
    public static final int MSG_FIT_DFU_READY = 0x64;
    public static final int MSG_AIR_UPGRADE_READY = 0x12D;
    public static final int MSG_FIT_AIR_UPGRADE = 0x65;
    public static final int MSG_FIT_AIR_UPGRADE_STATUS = 0x66;


    public final static String BAND_SYNC_TIME = "BAND_SYNC_TIME";
    public static final String STOP_FITSERVICE_FOR_DFU = "STOP_FITSERVICE_FOR_DFU";
    public static final String STOP_FITSERVICE = "STOP_FITSERVICE";
    public static final String START_DIRECT_CONNECT = "START_DIRECT_CONNECT";

    public static final String SEND_NOTIFICATION_DATA_EX = "SEND_NOTIFICATION_DATA_EX";
    public static final String SEND_NOTIFICATION_DATA = "SEND_NOTIFICATION_DATA";

    // history 데이터 동기화
    public static final String SYNC_HISTORY_DATA = ".SYNC_HISTORY_DATA";

    // PROFILE TYPE
    public static final int PERSONAL_INFO_BASIC = 1;
    public static final int PERSONAL_INFO_SEDENTARY_REMIND = 2;
    public static final int PERSONAL_INFO_TARGET_STEP = 3;
    public static final int PERSONAL_INFO_SLEEPING_TIME = 4;
    public static final int PERSONAL_INFO_DATE_DISPLAY = 5;
    public static final int PERSONAL_INFO_DONOT_DISTURB = 6;
    public static final int PERSONAL_INFO_LANGUAGE_CODE = 7;
    public static final int PERSONAL_INFO_SCREEN_FLIP = 8;
    public static final int PERSONAL_INFO_VERTICAL_CLOCK = 9;
    public static final int PERSONAL_INFO_TIME_FORMAT = 10;

    /**
     * The three interval values are 400, 500 and 1000; no unit is stated here.
     */
    public static final int BAND_INTERVAL = 400;
    public static final int BAND_INTERVAL_2 = 500;

    public static final int BAND_INTERVAL_1000 = 1000;

    /**
     * Because this is a compile-time false constant, javac drops any block guarded by it. Turning
     * it on takes a rebuild of every caller.
     */
    public static final boolean TIMEOUT_SERVICE_TEST = false;

    /**
     * The codes 700, 710, 720 and 730 are spaced by ten and kept apart from the main action range.
     */
    public static final int ACTION_FITGET_TIMEOUT = 700;

    public static final int ACTION_FITGET_TEST = 710;

    public static final int ACTION_FIT_AIR_UPGRADE = 720;

    public static final int ACTION_FITSYSTEM_RESET_RDP = 730;
}
