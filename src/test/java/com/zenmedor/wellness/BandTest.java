/*
 * Drives the band feature end to end. Each test starts the app afresh, makes the calls a page
 * makes through the Native bridge, and then checks the javascript URL the web view loaded last or
 * a stored config value. registered() is the shared setup: it lets the band be found, picks it in
 * the selection dialog and waits for the SUCCESS callback. After every test the band connection is
 * cleared.
 */
package com.zenmedor.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.widget.ListView;

import com.smartband.X6Band;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;

import m.client.android.library.core.utils.CommonLibUtil;
import m.client.library.plugin.fit.service.BandManager;
import m.client.library.plugin.fit.service.NotificationListenerService;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/** The band through WNInterfaceBandRevision, with the stand-in band. */
@RunWith(RobolectricTestRunner.class)
public class BandTest {

    /**
     * JUnit builds a new test object for each test method, so this band's walks and recorded
     * settings start empty every time.
     */
    private final X6Band band = new X6Band("C0:FF:EE:00:00:02", "X6-Runner");

    @After
    public void dropConnection() {
        // Runs after every test, a failing one included.
        new BandManager().bleClear(null);
    }

    /** Waits up to ten seconds, running started services, for a page callback that starts with the prefix. */
    private static String await(BaseActivity activity, String prefix) throws Exception {
        String url = App.lastUrl(activity);
        for (int i = 0; i < 1000 && (url == null || !url.startsWith(prefix)); i++) {
            // Services the app starts only run when asked, so each round runs them before checking
            // again.
            App.runStartedServices();
            Thread.sleep(10);
            url = App.lastUrl(activity);
        }
        // Returns the last URL even when none matched, so the caller's assertion shows what did
        // arrive.
        return url;
    }

    private static String arg(String json) {
        // Wraps a JSON object as the one string in a JSON array. {"a":"b"} becomes
        // ["{\"a\":\"b\"}"].
        return "[\"" + json.replace("\"", "\\\"") + "\"]";
    }

    /** Registers the band through the page's call and the selection dialog, and waits for the connection. */
    private BaseActivity registered() throws Exception {
        band.inRange();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BaseActivity activity = App.start();
        App.call(activity, "wnFitRegisterBand", arg("{\"callback\":\"onBand\"}"));
        // Lets the main looper show the dialog the call posted before getLatestDialog reads it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The band advertises only once the dialog is open, and the idle that follows lets its
        // list fill.
        band.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R.id.list_searchedDevices);
        // Position 0 is the first device found, and this band is the only one advertising.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        // The callback name is wrapped in parentheses. The data carries the address and name given
        // to the band's constructor.
        assertEquals("javascript:(onBand({\"service\":\"\",\"status\":\"SUCCESS\",\"data\":{\"band_address\":\"C0:FF:EE:00:00:02\",\"band_name\":\"X6-Runner\"}}));",
                await(activity, "javascript:(onBand("));
        return activity;
    }

    private static String today() {
        // The same yyyy-MM-dd form that band.walk takes.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void bandIsRegisteredAndConnected() throws Exception {
        BaseActivity activity = registered();
        // Both connection checks return the text "true", not a boolean.
        assertEquals("true", App.call(activity, "wnIsConnected", "[]"));
        assertEquals("true", App.call(activity, "wnIsBangConnected", "[]"));
        assertEquals("C0:FF:EE:00:00:02", CommonLibUtil.getUserConfigInfomation("paired_band_address", activity));
    }

    @Test
    public void unpairingDisconnectsAndForgetsTheBand() throws Exception {
        BaseActivity activity = registered();
        App.call(activity, "wnFitUnpairing", "[]");
        // Lets any service the unpair call started run before the checks.
        App.runStartedServices();
        assertEquals("false", App.call(activity, "wnIsConnected", "[]"));
        assertEquals("false", App.call(activity, "wnIsBangConnected", "[]"));
        assertEquals("", CommonLibUtil.getUserConfigInfomation("paired_band_address", activity));
    }

    @Test
    public void unpairingBeforeAnyConnectionStillForgetsTheBand() {
        // No band is registered or connected here; the address is stored directly, and no services
        // are run.
        BaseActivity activity = App.start();
        CommonLibUtil.setUserConfigInfomation("paired_band_address", "C0:FF:EE:00:00:02", activity);
        App.call(activity, "wnFitUnpairing", "[]");
        assertEquals("", CommonLibUtil.getUserConfigInfomation("paired_band_address", activity));
    }

    /** A call comes in while the band is connected and notification access is on: the app and its receiver see the number. */
    @Test
    public void callerNumberStaysOutOfTheLog() throws Exception {
        BaseActivity activity = registered();
        // Lists this app's listener as enabled, so notification access counts as granted.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners",
                new ComponentName(activity, NotificationListenerService.class).flattenToString());
        PrintStream out = System.out;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        // Autoflush sends each print into the buffer at once.
        System.setOut(new PrintStream(printed, true));
        // Drops earlier log entries so that only those from this call are checked.
        ShadowLog.reset();
        try {
            // The call arrives twice: once as the PHONE_STATE broadcast with its extras, and once
            // through the telephony shadow's call state.
            activity.sendBroadcast(new Intent("android.intent.action.PHONE_STATE").putExtra("state", "RINGING")
                    .putExtra("incoming_number", "01055512345"));
            shadowOf(Looper.getMainLooper()).idle();
            shadowOf((TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE))
                    .setCallState(TelephonyManager.CALL_STATE_RINGING, "01055512345");
            shadowOf(Looper.getMainLooper()).idle();
        } finally {
            // Restored in finally so that a failure does not leave later tests printing into the
            // buffer.
            System.setOut(out);
        }
        assertFalse(printed.toString().contains("01055512345"));
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            // The message itself serves as the failure text, so a failure shows the offending
            // entry.
            assertFalse(item.msg, item.msg.contains("01055512345"));
        }
    }

    @Test
    public void settingsAreWrittenToTheBand() throws Exception {
        BaseActivity activity = registered();
        App.call(activity, "wnFitSetClock", arg("{\"callback\":\"onClock\"}"));
        assertEquals("javascript:(onClock({\"service\":\"\",\"status\":\"SUCCESS\",\"data\":{\"DATE_TIME_SET\":\"true\"}}));", await(activity, "javascript:(onClock("));
        App.call(activity, "wnFitSetProfile", arg("{\"callback\":\"onProfile\",\"gender\":\"M\",\"height\":\"170\",\"weight\":\"65\",\"age\":\"30\"}"));
        assertTrue(await(activity, "javascript:(onProfile(").contains("{\"PROFILE_SET\":\"true\"}"));
        // Compares the raw bytes the band recorded at index 1 of its settings list.
        assertEquals("[-86, 65, 0, 30]", Arrays.toString(band.settings.get(1)));
        App.call(activity, "wnFitSetLanguageDisplay", arg("{\"callback\":\"onDisplay\"}"));
        assertTrue(await(activity, "javascript:(onDisplay(").contains("{\"SET_DISPLAY\":\"true\"}"));
        assertEquals("[0, 0, 68]", Arrays.toString(band.settings.get(5)));
        App.call(activity, "wnFitSetLanguageDecode", arg("{\"callback\":\"onLanguage\"}"));
        assertTrue(await(activity, "javascript:(onLanguage(").contains("{\"SET_LANGUAGE\":\"true\"}"));

        // From here the band declines writes, so the same clock call now answers FAIL with empty
        // data.
        band.refuseSettings = true;
        App.call(activity, "wnFitSetClock", arg("{\"callback\":\"onRefused\"}"));
        assertEquals("javascript:(onRefused({\"service\":\"\",\"status\":\"FAIL\",\"data\":\"\"}));", await(activity, "javascript:(onRefused("));
    }

    @Test
    public void currentStepComesFromTheBand() throws Exception {
        // The walk is recorded before registration, so the band holds it when the step read
        // arrives. The app turns these 90 steps into the kcal and distance figures expected below.
        band.walk(today(), 7, 10, 90);
        BaseActivity activity = registered();
        App.call(activity, "wnFitGetCurrentStep", arg("{\"callback\":\"onStep\"}"));
        assertEquals("javascript:(onStep({\"service\":\"\",\"status\":\"SUCCESS\",\"data\":{\"step\":90,\"kcal\":3,\"distance\":63}}));",
                await(activity, "javascript:(onStep("));
    }

    @Test
    public void historySinceTheLastSyncReachesThePage() throws Exception {
        band.walk("2026-01-01", 9, 0, 300);
        band.walk("2026-01-02", 8, 0, 500);
        band.walk("2026-01-03", 23, 59, 20);
        BaseActivity activity = registered();
        // The expected WALKKAL and WALKDISTANCE figures below go with these height and weight
        // values.
        CommonLibUtil.setUserConfigInfomation("height", "170", activity);
        CommonLibUtil.setUserConfigInfomation("weight", "65", activity);
        // The argument is a bare start day, not a JSON object. Walks before that day are left out,
        // and it and the later day are returned.
        App.call(activity, "wnFitGetHistoryData", "[\"2026-01-02\"]");
        // The callback name is fixed and the array is passed as one single-quoted string. Date and
        // time parts are zero-padded text, while the step figures are numbers.
        assertEquals("javascript:CBGetBangDataInDB('["
                + "{\"YEAR\":\"2026\",\"MONTH\":\"01\",\"DAY\":\"02\",\"TIME\":\"08\",\"MINUTE\":\"00\",\"WALK\":500,\"WALKKAL\":11,\"WALKDISTANCE\":353},"
                + "{\"YEAR\":\"2026\",\"MONTH\":\"01\",\"DAY\":\"03\",\"TIME\":\"23\",\"MINUTE\":\"59\",\"WALK\":20,\"WALKKAL\":0,\"WALKDISTANCE\":14}]');",
                await(activity, "javascript:CBGetBangDataInDB("));
        // The lock taken for the read is released again afterwards.
        assertEquals("false", CommonLibUtil.getUserConfigInfomation("BLE_LOCK", activity));
    }

    @Test
    public void historyStoppedMidwayNeverReachesThePage() throws Exception {
        band.walk("2026-01-02", 8, 0, 500);
        BaseActivity activity = registered();
        App.call(activity, "wnFitGetHistoryData", "[\"\"]");
        // Stops right after the start. The wait then runs its full ten seconds, and the URL it
        // returns must not be the history callback.
        App.call(activity, "wnFitStopHistoryEx", "[]");
        assertFalse(await(activity, "javascript:CBGetBangDataInDB(").startsWith("javascript:CBGetBangDataInDB("));
        assertEquals("false", CommonLibUtil.getUserConfigInfomation("BLE_LOCK", activity));
    }

    @Test
    public void withNoBandRegisteredRequestsFail() throws Exception {
        BaseActivity activity = App.start();
        // The band is in range, so the failures come from having nothing registered.
        band.inRange();
        App.call(activity, "wnFitConnect", arg("{\"callback\":\"onBand\"}"));
        App.runStartedServices();
        assertEquals("javascript:(onBand({\"service\":\"\",\"status\":\"FAIL\",\"data\":\"\"}));", await(activity, "javascript:(onBand("));
        assertEquals("false", App.call(activity, "wnIsBangConnected", "[]"));
        App.call(activity, "wnFitGetCurrentStep", arg("{\"callback\":\"onStep\"}"));
        assertEquals("javascript:(onStep({\"service\":\"\",\"status\":\"FAIL\",\"data\":\"\"}));", await(activity, "javascript:(onStep("));
    }

    @Test
    public void bandOutOfRangeIsNoLongerConnected() throws Exception {
        BaseActivity activity = registered();
        band.outOfRange();
        // Idling lets the app handle the loss of the band before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("false", App.call(activity, "wnIsConnected", "[]"));
        assertEquals("false", App.call(activity, "wnIsBangConnected", "[]"));
    }

    @Test
    public void notificationAccessIsAskedForThenOpened() throws Exception {
        BaseActivity activity = App.start();
        App.call(activity, "wnNotificationSet", "[]");
        AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
        // Accepting the prompt must open the system's notification listener settings.
        ask.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("android.settings.ACTION_NOTIFICATION_LISTENER_SETTINGS", shadowOf(activity).getNextStartedActivity().getAction());
    }

    @Test
    public void stoppingClosesTheAppAndItsHistoryRead() throws Exception {
        BaseActivity activity = App.start();
        App.call(activity, "wnStopAllActivity", "[]");
        // The stop call finishes the screen and leaves BLE_LOCK at "false".
        assertTrue(activity.isFinishing());
        assertEquals("false", CommonLibUtil.getUserConfigInfomation("BLE_LOCK", activity));
    }
}
