/*
 * Drives the step-counting plugin through a started activity and a Robolectric-built
 * MotionService, feeding fake step-detector or step-counter readings through the shadow sensor
 * manager. Plugin calls answer at once, while each result reaches the page later as a javascript:
 * URL that the tests read back with App.lastUrl. The count lives in the service and its database,
 * so most tests start the service before sending steps and open the activity afterwards. The main
 * looper is idled to move time past minute and day boundaries.
 */
package com.zenmedor.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Looper;

import java.time.Duration;

import m.client.library.plugin.motion.db.DatabaseManager;
import m.client.library.plugin.motion.service.MotionService;
import m.client.library.plugin.motion.util.DBUtils;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.ShadowSensorManager;
import org.robolectric.shadows.SensorEventBuilder;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {

    /**
     * Shadow of the application's own SensorManager, so sensors added and events sent here reach
     * the listeners the service registers on that manager.
     */
    private final ShadowSensorManager sensors = shadowOf((SensorManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE));

    @After
    public void closeDatabase() {
        // DatabaseManager.mDB is a static handle, so it is closed after every test; the null check
        // covers tests that never opened it.
        if (DatabaseManager.mDB != null) {
            DatabaseManager.mDB.close();
        }
    }

    /** The phone's part: a step sensor of that type. */
    private Sensor addSensor(int type) {
        // A test that skips this step runs as a phone without a sensor of this type.
        Sensor sensor = ShadowSensor.newInstance(type);
        sensors.addSensor(sensor);
        return sensor;
    }

    private ServiceController<MotionService> startService() {
        // create() then startCommand(0, 1) runs onCreate and one onStartCommand with no flags and
        // start id 1.
        return Robolectric.buildService(MotionService.class, new Intent("START_SERVICE")).create().startCommand(0, 1);
    }

    private void step(Sensor sensor, float value) {
        // Each event carries one value: 1 per step for a detector, or the running total for a step
        // counter.
        sensors.sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[] { value }).setTimestamp(System.nanoTime()).build());
    }

    @Test
    public void pageStartsAndStopsTheCounter() {
        BaseActivity activity = App.start();
        App.call(activity, "wn2PluginMotionStart", "[]");
        // The start call launches the service, so the test checks the recorded intent instead of
        // running it.
        Intent started = shadowOf(activity).getNextStartedService();
        assertEquals(MotionService.class.getName(), started.getComponent().getClassName());
        assertEquals("START_SERVICE", started.getAction());

        App.call(activity, "wn2PluginMotionStop", "[]");
        assertEquals("STOP_SERVICE", shadowOf(activity).getNextStoppedService().getAction());
    }

    @Test
    public void stepsReachTheCurrentCountAndTheHistory() {
        Sensor detector = addSensor(Sensor.TYPE_STEP_DETECTOR);
        ServiceController<MotionService> service = startService();
        for (int i = 0; i < 7; i++) {
            step(detector, 1f);
        }
        BaseActivity activity = App.start();
        // The call answers PROCESSING at once; the count arrives through the onStep callback named
        // in the JSON argument.
        assertEquals("{\"status\":\"PROCESSING\"}", App.call(activity, "wn2PluginMotionCurrent", "[\"{\\\"callback\\\":\\\"onStep\\\"}\"]"));
        assertEquals("javascript:onStep({\"status\":\"SUCCESS\",\"step\":\"7\"});", App.lastUrl(activity));

        service.destroy();
        assertFalse(sensors.hasListener(service.get(), detector));
        String today = DBUtils.getCurrDateTime();
        App.call(activity, "wn2PluginMotionHistoryTable", "[\"{\\\"callback\\\":\\\"onDays\\\"}\"]");
        // The history table lists only days that have records, here just today in the DBUtils date
        // format.
        assertEquals("javascript:onDays({\"status\":\"SUCCESS\",\"list\":[\"" + today + "\"]});", App.lastUrl(activity));
        App.call(activity, "wn2PluginMotionHistory", "[\"{\\\"callback\\\":\\\"onDay\\\",\\\"date\\\":\\\"TODAY\\\"}\"]");
        String day = App.lastUrl(activity);
        // The 7 steps are in today's history right after destroy, with no minute passing, as one
        // row with an HH:MM time, an empty active field and value 7.
        assertEquals(day, true, day.matches("javascript:onDay\\(\\{\"status\":\"SUCCESS\",\"list\":\\[\\{\"date\":\"" + today
                + "\",\"time\":\"\\d\\d:\\d\\d\",\"active\":\"\",\"value\":7\\}\\]\\}\\);"));
    }

    @Test
    public void eachMinuteIsWrittenAsItEndsAndEachDayCountsFromZero() {
        Sensor detector = addSensor(Sensor.TYPE_STEP_DETECTOR);
        startService();
        for (int i = 0; i < 3; i++) {
            step(detector, 1f);
        }
        BaseActivity activity = App.start();
        // Idling a minute closes the current minute, so its three steps are stored with value 3.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1));
        App.call(activity, "wn2PluginMotionHistory", "[\"{\\\"callback\\\":\\\"onDay\\\",\\\"date\\\":\\\"TODAY\\\"}\"]");
        assertTrue(App.lastUrl(activity), App.lastUrl(activity).endsWith("\"value\":3}]});"));

        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofDays(1));
        App.call(activity, "wn2PluginMotionCurrent", "[\"{\\\"callback\\\":\\\"onStep\\\"}\"]");
        // After a day passes the current count starts again from zero.
        assertEquals("javascript:onStep({\"status\":\"SUCCESS\",\"step\":\"0\"});", App.lastUrl(activity));
    }

    @Test
    public void stepCounterCountsOnlyWhatItGained() {
        Sensor counter = addSensor(Sensor.TYPE_STEP_COUNTER);
        startService();
        // A step counter reports a running total, so 1000 then 1004 give 4: the first reading is
        // the starting point, not 1000 steps.
        step(counter, 1000f);
        step(counter, 1004f);
        BaseActivity activity = App.start();
        App.call(activity, "wn2PluginMotionCurrent", "[\"{\\\"callback\\\":\\\"onStep\\\"}\"]");
        assertEquals("javascript:onStep({\"status\":\"SUCCESS\",\"step\":\"4\"});", App.lastUrl(activity));
    }

    @Test
    public void phoneWithoutStepSensorCountsNothing() {
        // No sensor was added, so the current count comes back as an empty value rather than "0".
        startService().destroy();
        BaseActivity activity = App.start();
        App.call(activity, "wn2PluginMotionCurrent", "[\"{\\\"callback\\\":\\\"onStep\\\"}\"]");
        assertEquals("javascript:onStep({\"status\":\"SUCCESS\",\"step\":\"\"});", App.lastUrl(activity));
    }

    @Test
    public void historyOfADayWithNoDataOrAMalformedDate() {
        BaseActivity activity = App.start();
        // A date sent as a JSON array instead of a string gives SUCCESS with an empty list, not an
        // error.
        App.call(activity, "wn2PluginMotionHistory", "[\"{\\\"callback\\\":\\\"onDay\\\",\\\"date\\\":[\\\"2015-11-26\\\"]}\"]");
        assertEquals("javascript:onDay({\"status\":\"SUCCESS\",\"list\":[]});", App.lastUrl(activity));
        assertEquals("{\"status\":\"PROCESSING\"}",
                App.call(activity, "wn2PluginMotionHistory", "[\"{\\\"callback\\\":\\\"onDay\\\",\\\"date\\\":\\\"[x\\\"}\"]"));
        assertEquals("javascript:onDay({\"status\":\"SUCCESS\",\"list\":[]});", App.lastUrl(activity));
    }
}
