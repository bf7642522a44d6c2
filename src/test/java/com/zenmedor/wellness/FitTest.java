/*
 * Exercises the fitness-band bridge end to end under Robolectric. A page call goes in through
 * App.call, the plugin talks to a simulated X6Band, and the answer comes back either as the call's
 * return value or as a javascript URL that await polls for. Most tests first run paired, which
 * repeats a user's steps: band in range, location on, pair call, selection dialog, tap on the
 * found band. They then wait for the onPair callback before any other call. Each test owns its
 * band through the instance field, while the database handle is static and is closed after every
 * test.
 */
package com.zenmedor.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.Notification;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.service.notification.StatusBarNotification;
import android.widget.ListView;

import com.smartband.X6Band;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Date;

import m.client.library.plugin.fit.BluetoothSelectDialog;
import m.client.library.plugin.fit.db.DatabaseManager;
import m.client.library.plugin.fit.service.NotificationListenerService;

import org.json.JSONArray;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FitTest {

    /**
     * JUnit builds a new instance for each test method, so every test starts with a fresh band at
     * this address and name. The onPair checks expect exactly these two values back as uuid and
     * devicename.
     */
    private final X6Band band = new X6Band("C0:FF:EE:00:00:01", "X6-Walker");

    @After
    public void closeDatabase() {
        // DatabaseManager.mDB is static and outlives a single test, so it is closed after each
        // one; the null check covers a test that never opened it.
        if (DatabaseManager.mDB != null) {
            DatabaseManager.mDB.close();
        }
    }

    /** Waits up to fifteen seconds for a page callback naming the function. */
    static String await(BaseActivity activity, String function) throws InterruptedException {
        String url = App.lastUrl(activity);
        // Accepts either callback form these tests see. One is a URL whose first quoted argument
        // is the function name followed by a comma, as in ("onPair",{...}); the other is a direct
        // javascript:onPair( call. The loop polls 1500 times at 10 ms, about fifteen seconds. On
        // timeout it returns the last URL seen, which may be null or belong to another callback,
        // so the caller's assertion then fails.
        for (int i = 0; i < 1500 && (url == null || !(url.contains("\"" + function + "\",") || url.startsWith("javascript:" + function + "("))); i++) {
            Thread.sleep(10);
            url = App.lastUrl(activity);
        }
        return url;
    }

    private BaseActivity paired() throws Exception {
        return paired(band);
    }

    /** Pairs the band through the page's call and the selection dialog, as a user would. */
    static BaseActivity paired(X6Band band) throws Exception {
        // Without this call the adapter reports off: the Bluetooth-off tests get status N, or a
        // request to enable Bluetooth.
        band.inRange();
        // The GPS provider is switched on in the shadow LocationManager before the pairing call,
        // the same setup the enable-request test uses.
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BaseActivity activity = App.start();
        // The pair call answers PROCESSING at once, and the outcome arrives later as the onPair
        // callback. The argument is a JSON array holding one JSON string, the shape json builds.
        assertEquals("{\"status\":\"PROCESSING\"}", App.call(activity, "wn2PluginFitBluetoothPair", "[\"{\\\"callback\\\":\\\"onPair\\\"}\"]"));
        // Idling the main looper runs the posted work that shows the selection dialog, so
        // getLatestDialog returns it.
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The band advertises only once the dialog is up, so it is found by the scan; the second
        // idle delivers the result into the dialog's list.
        band.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R.id.list_searchedDevices);
        // Clicking row 0 picks the one advertising band, which starts the connection whose result
        // becomes the onPair callback.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return activity;
    }

    private static String json(String callback) {
        // For callback onStep it returns the text ["{\"callback\":\"onStep\"}"], a JSON array
        // whose single element is the object encoded as a string.
        return "[\"{\\\"callback\\\":\\\"" + callback + "\\\"}\"]";
    }

    private static String today() {
        // Gives the local date as yyyy-MM-dd, the form in which the history calls report days.
        return new SimpleDateFormat("yyyy-MM-dd").format(new Date());
    }

    @Test
    public void bandIsPairedThroughTheDialog() throws Exception {
        BaseActivity activity = paired();
        String url = await(activity, "onPair");
        assertTrue(url, url.endsWith("(\"onPair\",{\"status\":\"SUCCESS\",\"uuid\":\"C0:FF:EE:00:00:01\",\"devicename\":\"X6-Walker\"});"));
    }

    @Test
    public void aPairedBandIsReconnectedAtTheNextStartWithoutTheDialog() throws Exception {
        // The first activity must report a successful pairing before the second start, so the band
        // is already known when the page asks again.
        await(paired(), "onPair");
        BaseActivity activity = App.start();
        App.call(activity, "wn2PluginFitBluetoothPair", json("onPair"));
        // Three seconds of main-looper time let the reconnect finish with no tap on any dialog.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertTrue(await(activity, "onPair").endsWith("(\"onPair\",{\"status\":\"SUCCESS\",\"uuid\":\"C0:FF:EE:00:00:01\",\"devicename\":\"X6-Walker\"});"));
        // Had the selection dialog been shown again, it would be the latest dialog here.
        assertFalse(ShadowDialog.getLatestDialog() instanceof BluetoothSelectDialog);
    }

    @Test
    public void connectionStateAndRelease() throws Exception {
        BaseActivity activity = paired();
        await(activity, "onPair");
        assertEquals("Y", App.call(activity, "wn2PluginFitBluetoothIsConnected", "[]"));
        // Unpair answers SUCCESS synchronously, and the connection check flips from Y to N right
        // after it.
        assertEquals("{\"status\":\"SUCCESS\"}", App.call(activity, "wn2PluginFitBluetoothUnpair", json("onUnpair")));
        assertEquals("N", App.call(activity, "wn2PluginFitBluetoothIsConnected", "[]"));
    }

    @Test
    public void currentStepsAndHistoryComeFromTheBand() throws Exception {
        // walk takes a day, hour, minute and step count, as the history row at 08:00 with value
        // 500 shows. Today's two walks add up to 120 + 30 = 150, the count the current call must
        // report. The older day's walk must not be counted.
        band.walk(today(), 0, 5, 120);
        band.walk(today(), 0, 6, 30);
        band.walk("2026-01-02", 8, 0, 500);
        BaseActivity activity = paired();
        await(activity, "onPair");

        App.call(activity, "wn2PluginFitCurrent", json("onStep"));
        String current = await(activity, "onStep");
        // Only the prefix is checked, because the rest of the result is not fixed by the test.
        assertTrue(current, current.startsWith("javascript:onStep({\"status\":\"SUCCESS\",\"step\":150,"));

        App.call(activity, "wn2PluginFitHistoryTable", json("onDays"));
        // History lists the days that have data, today first and then the older day.
        assertEquals("javascript:onDays({\"status\":\"SUCCESS\",\"list\":[\"" + today() + "\",\"2026-01-02\"]});", await(activity, "onDays"));

        // Unlike json, this argument also carries the day to read.
        App.call(activity, "wn2PluginFitHistory", "[\"{\\\"callback\\\":\\\"onDay\\\",\\\"date\\\":\\\"2026-01-02\\\"}\"]");
        String day = await(activity, "onDay");
        // Each history row gives the date, an hh:mm time, an active field that is empty here and
        // the step value.
        assertTrue(day, day.endsWith("(\"onDay\",{\"status\":\"SUCCESS\",\"list\":[{\"date\":\"2026-01-02\",\"time\":\"08:00\",\"active\":\"\",\"value\":500}]});"));
    }

    private static String arg(String json) {
        // Wraps a whole JSON object text as the single string element of the argument array, for
        // calls that need more fields than a callback.
        return new JSONArray().put(json).toString();
    }

    @Test
    public void settingsAreWrittenToAndReadFromTheBand() throws Exception {
        BaseActivity activity = paired();
        await(activity, "onPair");
        // The goal goes in as the string 12000 and comes back from the get call as the number
        // 12000.
        App.call(activity, "wn2PluginFitDailyStepSet", arg("{\"callback\":\"onGoalSet\",\"step\":\"12000\"}"));
        assertEquals("javascript:onGoalSet({\"status\":\"SUCCESS\"});", await(activity, "onGoalSet"));
        App.call(activity, "wn2PluginFitDailyStepGet", json("onGoal"));
        assertEquals("javascript:onGoal({\"status\":\"SUCCESS\",\"step\":12000});", await(activity, "onGoal"));

        App.call(activity, "wn2PluginFitAlarmGet", json("onAlarms"));
        String alarms = await(activity, "onAlarms");
        // The band is expected to already hold an alarm at index 7 set to 07:30, and only those
        // two fields are checked.
        assertTrue(alarms, alarms.contains("\"index\":7") && alarms.contains("\"time\":\"07:30\""));

        // From here the simulated band rejects writes, so the set call must report FAIL with the
        // band's message.
        band.refuseSettings = true;
        App.call(activity, "wn2PluginFitDailyStepSet", arg("{\"callback\":\"onRefused\",\"step\":\"9000\"}"));
        assertEquals("javascript:onRefused({\"status\":\"FAIL\",\"error\":\"The band refused the setting.\"});", await(activity, "onRefused"));
    }

    @Test
    public void batteryVersionAndReset() throws Exception {
        // The battery level set on the band must come back unchanged as 64.
        band.battery = 64;
        // One walk is logged, so an empty steps list after the reset shows the reset reached the
        // band.
        band.walk(today(), 9, 0, 10);
        BaseActivity activity = paired();
        await(activity, "onPair");
        App.call(activity, "wn2PluginFitSystemBattery", json("onBattery"));
        assertEquals("javascript:onBattery({\"status\":\"SUCCESS\",\"battery\":64});", await(activity, "onBattery"));
        App.call(activity, "wn2PluginFitSystemVersion", json("onVersion"));
        assertEquals("javascript:onVersion({\"status\":\"SUCCESS\",\"version\":\"X6-1.0.3\"});", await(activity, "onVersion"));
        App.call(activity, "wn2PluginFitSystemReset", json("onReset"));
        assertEquals("javascript:onReset({\"status\":\"SUCCESS\"});", await(activity, "onReset"));
        assertTrue(band.steps.isEmpty());
    }

    @Test
    public void notificationsReachTheBandOutsideDoNotDisturb() throws Exception {
        BaseActivity activity = paired();
        await(activity, "onPair");
        ComponentName listener = new ComponentName(activity,
                NotificationListenerService.class);
        // The listener is named in the secure setting, so the platform counts it as an enabled
        // notification listener.
        Settings.Secure.putString(activity.getContentResolver(), "enabled_notification_listeners", listener.flattenToString());
        // Robolectric creates the service, and the test then feeds it notifications directly.
        NotificationListenerService service = Robolectric
                .buildService(NotificationListenerService.class).create().get();
        Notification note = new Notification.Builder(activity, "chat").setContentTitle("Mina").setContentText("Walk at six?").build();
        service.onNotificationPosted(new StatusBarNotification("com.chat", "com.chat", 1, null, 0, 0, 0,
                note, Process.myUserHandle(), System.currentTimeMillis()));
        // Polls up to 200 times at 10 ms, about two seconds, idling the main looper each round so
        // posted work reaches the band.
        for (int i = 0; i < 200 && band.notifications.isEmpty(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The band holds one entry: a leading 0:, then the title and the text joined by a newline.
        assertEquals("[0:Mina\nWalk at six?]", band.notifications.toString());

        // A quiet window from 00:00 to 23:59 with enabled Y covers every minute of the day but the
        // last.
        App.call(activity, "exWN2PluginFitDisturbSet", arg("{\"index\":0,\"stime\":\"00:00\",\"etime\":\"23:59\",\"enabled\":\"Y\"}"));
        App.call(activity, "exWN2PluginFitDisturbGet", json("onQuiet"));
        String quiet = await(activity, "onQuiet");
        // The get call gives enabled as the number 1 for the Y that was set.
        assertTrue(quiet, quiet.contains("{\"index\":0,\"enabled\":1,\"stime\":\"00:00\",\"etime\":\"23:59\"}"));
        service.onNotificationPosted(new StatusBarNotification("com.chat", "com.chat", 2, null, 0, 0, 0,
                note, Process.myUserHandle(), System.currentTimeMillis()));
        // A fixed 300 ms wait and an idle follow. The count must stay at 1, because the second
        // notification falls inside the quiet window.
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, band.notifications.size());

        SimpleDateFormat hourMinute = new SimpleDateFormat("HH:mm");
        // The start is now and the end is one minute ago, so the window wraps past midnight. At
        // 14:05 it runs from 14:05 to 14:04 the next day and still covers now, so this
        // notification must also be held back.
        String acrossMidnight = "\"stime\":\"" + hourMinute.format(new Date()) + "\",\"etime\":\""
                + hourMinute.format(new Date(System.currentTimeMillis() - 60000)) + "\"";
        App.call(activity, "exWN2PluginFitDisturbSet", arg("{\"index\":0," + acrossMidnight + ",\"enabled\":\"Y\"}"));
        service.onNotificationPosted(new StatusBarNotification("com.chat", "com.chat", 3, null, 0, 0, 0,
                note, Process.myUserHandle(), System.currentTimeMillis()));
        // The same two-second poll, here expected to run out with the count still at 1.
        for (int i = 0; i < 200 && band.notifications.size() < 2; i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(1, band.notifications.size());
    }

    @Test
    public void withBluetoothOffTheBandIsNotAsked() throws Exception {
        // With no inRange call, Bluetooth stays off.
        BaseActivity activity = App.start();
        assertEquals("N", App.call(activity, "wn2PluginFitBluetoothStatus", "[]"));
        String current = App.call(activity, "wn2PluginFitCurrent", json("onStep"));
        // The failure is the call's return value rather than a callback, and it starts with the
        // generic error prefix.
        assertTrue(current, current.startsWith("{\"status\":\"FAIL\",\"error\":\"error occurred: "));
    }

    @Test
    public void bandOutOfRangeIsNoLongerConnected() throws Exception {
        BaseActivity activity = paired();
        await(activity, "onPair");
        // The band leaves range after pairing, and one idle lets the disconnect be handled before
        // the checks.
        band.outOfRange();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("N", App.call(activity, "wn2PluginFitBluetoothIsConnected", "[]"));
        String current = App.call(activity, "wn2PluginFitCurrent", json("onStep"));
        assertTrue(current, current.startsWith("{\"status\":\"FAIL\""));
    }

    @Test
    public void pairingAsksToTurnBluetoothOnAndReportsWhenNoBandIsChosen() throws Exception {
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BaseActivity activity = App.start();
        App.call(activity, "wn2PluginFitBluetoothPair", json("onPair"));
        // With Bluetooth off, the pair call starts the system enable request for a result instead
        // of scanning.
        ShadowActivity.IntentForResult ask = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, ask.intent.getAction());

        band.inRange(); // the user turned Bluetooth on
        // Answering RESULT_OK once the band is in range lets pairing go on, and the idle brings up
        // the selection dialog.
        shadowOf(activity).receiveResult(ask.intent, Activity.RESULT_OK, new Intent());
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Closing the dialog without choosing a band must end in a FAIL onPair callback that says
        // the connection was canceled.
        dialog.findViewById(R.id.text_close).performClick();
        assertTrue(await(activity, "onPair").endsWith("(\"onPair\",{\"status\":\"FAIL\",\"error\":\"Connection canceled.\"});"));
    }
}
