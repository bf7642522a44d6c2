/*
 * Robolectric tests of syncing the band's daily step totals to a SyncServer on port 8082. The
 * cases are: every day reaches the server, a band with no history still ends the sync, and a later
 * sync resends from the last synced day. The others are an unreachable server, a band lost midway,
 * a restart that reconnects and syncs, and the sync alarm being set and cancelled. Most tests pair
 * the X6Band through FitTest, store a user key and token, start a manual sync from the page, run
 * the started services and wait for refreshBySynchResult. A new server is made before each test
 * and stopped after it, together with the static database handle.
 */
package com.zenmedor.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;

import com.smartband.X6Band;

import m.client.library.plugin.fit.db.DatabaseManager;
import m.client.library.plugin.fit.receiver.RestartReceiver;
import m.client.library.plugin.fit.receiver.SynchronizeAlarm;
import m.client.library.plugin.fit.service.FitService;
import m.client.library.plugin.fit.util.BleUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;

import syncserver.SyncServer;

/** The band's data synced to the stand-in sync server (settings: server SYNC). */
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    /**
     * JUnit builds a new instance per test, so each test starts with a band holding no steps.
     */
    private final X6Band band = new X6Band("C0:FF:EE:00:00:03", "X6-Sleeper");
    private SyncServer server;

    @Before
    public void startServer() throws Exception {
        server = new SyncServer(8082);
    }

    @After
    public void stopServer() {
        server.stop();
        // mDB is a static handle shared across tests, so it is closed after each one; the null
        // check covers tests that never open it.
        if (DatabaseManager.mDB != null) {
            DatabaseManager.mDB.close();
        }
    }

    private BaseActivity signedIn() throws Exception {
        BaseActivity activity = FitTest.paired(band);
        FitTest.await(activity, "onPair");
        // The user key and auth token are put in the plug-in's storage after pairing, as a
        // signed-in user would have them.
        BleUtils.setStringToStorage("user_key", "walker-1", activity);
        BleUtils.setStringToStorage("auth_token", "token-1", activity);
        return activity;
    }

    private String sync(BaseActivity activity) throws Exception {
        // Manual sync with an empty options object. Robolectric doesn't run started services by
        // itself, so they are run here before the wait for refreshBySynchResult.
        App.call(activity, "wnManualSynch", "[\"{}\"]");
        App.runStartedServices();
        return FitTest.await(activity, "refreshBySynchResult");
    }

    @Test
    public void eachDayOfTheBandReachesTheServer() throws Exception {
        band.walk("2026-01-01", 9, 0, 300);
        band.walk("2026-01-02", 8, 0, 500);
        BaseActivity activity = signedIn();
        assertEquals("javascript:refreshBySynchResult();", sync(activity));
        // One summary per day with steps, in day order; the list's text is the failure message.
        assertEquals(server.summaries.toString(), 2, server.summaries.size());
        assertEquals("2026-01-01", server.summaries.get(0).getString("synch_date"));
        assertEquals(300, server.summaries.get(0).getInt("total_value"));
        assertEquals("2026-01-02", server.summaries.get(1).getString("synch_date"));
        assertEquals(500, server.summaries.get(1).getInt("total_value"));
    }

    @Test
    public void aBandWithNoHistoryFinishesTheSync() throws Exception {
        BaseActivity activity = signedIn();
        assertEquals("javascript:refreshBySynchResult();", sync(activity));
        assertTrue(server.summaries.isEmpty());
    }

    @Test
    public void aLaterSyncSendsFromTheLastSyncedDayOn() throws Exception {
        band.walk("2026-01-01", 9, 0, 300);
        band.walk("2026-01-02", 8, 0, 500);
        BaseActivity activity = signedIn();
        sync(activity);
        // New steps on both days after the first sync. Only the last synced day, 2026-01-02, is
        // expected again, at 500 + 20 = 520, while 2026-01-01 stays at the 300 first sent although
        // the band now holds 350.
        band.walk("2026-01-01", 10, 0, 50);
        band.walk("2026-01-02", 9, 0, 20);
        // Loads a blank page, so the first sync's callback is no longer the last loaded URL when
        // the second wait starts.
        App.webView(activity).loadUrl("about:blank");
        assertEquals("javascript:refreshBySynchResult();", sync(activity));
        assertEquals(300, server.summaries.get(0).getInt("total_value"));
        assertEquals("2026-01-02", server.summaries.get(1).getString("synch_date"));
        assertEquals(520, server.summaries.get(1).getInt("total_value"));
    }

    @Test
    public void withTheServerUnreachableNothingIsSentAndALaterSyncWorks() throws Exception {
        band.walk("2026-01-02", 8, 0, 500);
        BaseActivity activity = signedIn();
        // The server is stopped before the sync, so after two seconds the page must still lack
        // refreshBySynchResult. A new server on the same port then has to receive the one day on
        // the next sync.
        server.stop();
        App.call(activity, "wnManualSynch", "[\"{}\"]");
        App.runStartedServices();
        Thread.sleep(2000);
        assertFalse(App.lastUrl(activity).contains("refreshBySynchResult"));
        server = new SyncServer(8082);
        assertEquals("javascript:refreshBySynchResult();", sync(activity));
        assertEquals(1, server.summaries.size());
    }

    @Test
    public void aBandLostMidwayIsReportedToThePage() throws Exception {
        band.walk("2026-01-01", 9, 0, 300);
        band.walk("2026-01-02", 8, 0, 500);
        band.walk("2026-01-03", 7, 0, 100);
        BaseActivity activity = signedIn();
        App.call(activity, "wnManualSynch", "[\"{}\"]");
        App.runStartedServices();
        // Polls up to 1500 times 10 ms, about 15 seconds, until the first day arrives, then drops
        // the band before the other two days are sent.
        for (int i = 0; i < 1500 && server.summaries.isEmpty(); i++) {
            Thread.sleep(10);
        }
        band.outOfRange();
        String url = FitTest.await(activity, "MainController.sharedInstance().reqDataSyncToServer");
        // The expected report is 1 of 3 days sent before the band was lost.
        assertEquals("javascript:MainController.sharedInstance().reqDataSyncToServer({\"count\":1,\"total\":3});", url);
        assertEquals(1, server.summaries.size());
        Thread.sleep(1000); // the sync's pause between days ends against the lost band, not a later test's
    }

    @Test
    public void afterBootTheStoredBandIsReconnectedAndSynced() throws Exception {
        band.walk("2026-01-02", 8, 0, 500);
        BaseActivity activity = signedIn();
        FitService.stopFitService(activity); // the phone restarts
        App.webView(activity).loadUrl("about:blank");
        // Reconnection is awaited for up to 500 times 10 ms, with FitService.isConnected polled,
        // before the boot sync is started.
        new RestartReceiver().startInvokeService(activity);
        App.runStartedServices();
        for (int i = 0; i < 500 && !FitService.isConnected(activity); i++) {
            Thread.sleep(10);
            App.lastUrl(activity);
        }
        new RestartReceiver().startSynchServiceByBoot(activity);
        App.runStartedServices();
        assertEquals("javascript:refreshBySynchResult();", FitTest.await(activity, "refreshBySynchResult"));
        assertEquals(500, server.summaries.get(0).getInt("total_value"));
    }

    @Test
    public void theSyncAlarmIsSetThreeHoursAheadAndCancelled() {
        Application app = RuntimeEnvironment.getApplication();
        ShadowAlarmManager alarms = shadowOf(app.getSystemService(AlarmManager.class));
        new SynchronizeAlarm().SetAlarm(app);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        // The trigger must be three hours ahead, 3 × 3600 × 1000 = 10 800 000 ms, within a 60 000
        // ms tolerance.
        assertEquals(System.currentTimeMillis() + 3 * 3600 * 1000, alarm.getTriggerAtMs(), 60000);
        // The alarm's PendingIntent must target SynchronizeAlarm itself.
        assertEquals(SynchronizeAlarm.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        new SynchronizeAlarm().CancelAlarm(app);
        // After CancelAlarm no alarm remains scheduled.
        assertNull(alarms.peekNextScheduledAlarm());
    }
}
