package com.zenmedor.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.ListView;

import com.smartband.X6Band;

import m.client.library.plugin.fit.db.DatabaseManager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class FitTest {

    private final X6Band band = new X6Band("C0:FF:EE:00:00:01", "X6-Walker");

    @After
    public void closeDatabase() {
        if (DatabaseManager.mDB != null) {
            DatabaseManager.mDB.close();
        }
    }

    /** Waits up to fifteen seconds for a page callback naming the function. */
    private static String await(BaseActivity activity, String function) throws InterruptedException {
        String url = App.lastUrl(activity);
        for (int i = 0; i < 1500 && (url == null || !(url.contains("\"" + function + "\",") || url.startsWith("javascript:" + function + "("))); i++) {
            Thread.sleep(10);
            url = App.lastUrl(activity);
        }
        return url;
    }

    /** Pairs the band through the page's call and the selection dialog, as a user would. */
    private BaseActivity paired() throws Exception {
        band.inRange();
        shadowOf((LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE))
                .setProviderEnabled(LocationManager.GPS_PROVIDER, true);
        BaseActivity activity = App.start();
        assertEquals("{\"status\":\"PROCESSING\"}", App.call(activity, "wn2PluginFitBluetoothPair", "[\"{\\\"callback\\\":\\\"onPair\\\"}\"]"));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        band.advertise();
        shadowOf(Looper.getMainLooper()).idle();
        ListView list = dialog.findViewById(R.id.list_searchedDevices);
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        return activity;
    }

    private static String json(String callback) {
        return "[\"{\\\"callback\\\":\\\"" + callback + "\\\"}\"]";
    }

    private static String today() {
        return new java.text.SimpleDateFormat("yyyy-MM-dd").format(new java.util.Date());
    }

    @Test
    public void bandIsPairedThroughTheDialog() throws Exception {
        BaseActivity activity = paired();
        String url = await(activity, "onPair");
        assertTrue(url, url.endsWith("(\"onPair\",{\"status\":\"SUCCESS\",\"uuid\":\"C0:FF:EE:00:00:01\",\"devicename\":\"X6-Walker\"});"));
    }

    @Test
    public void connectionStateAndRelease() throws Exception {
        BaseActivity activity = paired();
        await(activity, "onPair");
        assertEquals("Y", App.call(activity, "wn2PluginFitBluetoothIsConnected", "[]"));
        assertEquals("{\"status\":\"SUCCESS\"}", App.call(activity, "wn2PluginFitBluetoothUnpair", json("onUnpair")));
        assertEquals("N", App.call(activity, "wn2PluginFitBluetoothIsConnected", "[]"));
    }

    @Test
    public void currentStepsAndHistoryComeFromTheBand() throws Exception {
        band.walk(today(), 0, 5, 120);
        band.walk(today(), 0, 6, 30);
        band.walk("2026-01-02", 8, 0, 500);
        BaseActivity activity = paired();
        await(activity, "onPair");

        App.call(activity, "wn2PluginFitCurrent", json("onStep"));
        String current = await(activity, "onStep");
        assertTrue(current, current.startsWith("javascript:onStep({\"status\":\"SUCCESS\",\"step\":150,"));

        App.call(activity, "wn2PluginFitHistoryTable", json("onDays"));
        assertEquals("javascript:onDays({\"status\":\"SUCCESS\",\"list\":[\"" + today() + "\",\"2026-01-02\"]});", await(activity, "onDays"));

        App.call(activity, "wn2PluginFitHistory", "[\"{\\\"callback\\\":\\\"onDay\\\",\\\"date\\\":\\\"2026-01-02\\\"}\"]");
        String day = await(activity, "onDay");
        assertTrue(day, day.endsWith("(\"onDay\",{\"status\":\"SUCCESS\",\"list\":[{\"date\":\"2026-01-02\",\"time\":\"08:00\",\"active\":\"\",\"value\":500}]});"));
    }
}
