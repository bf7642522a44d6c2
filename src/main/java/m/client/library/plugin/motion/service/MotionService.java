package m.client.library.plugin.motion.service;

import android.app.Service;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorEvent;
import android.hardware.SensorEventListener;
import android.hardware.SensorManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import java.util.Calendar;

import m.client.library.plugin.motion.db.SamplesInfo;
import m.client.library.plugin.motion.util.DBUtils;
import m.client.library.plugin.motion.util.MotionUtils;

/**
 * Counts steps from the phone's step sensor (step detector, else step counter): keeps today's
 * count under STEP_NOW_STEPS, from 0 as each day starts, and writes the steps of each minute to the
 * samples table as that minute ends. Without a step sensor it counts nothing.
 */
public class MotionService extends Service implements SensorEventListener {

	public static final String STEP_NOW_STEPS = "STEP_NOW_STEPS";

	private SensorManager sensorManager = null;
	private Sensor sensor = null;
	private String day = null;
	private int todaySteps = 0;
	private int slotHour = -1;
	private int slotMinute = -1;
	private int slotSteps = 0;
	private float lastCount = -1;
	private final Handler clock = new Handler(Looper.getMainLooper());

	/** Writes the open minute's steps before it ends, so that they are stamped with its day. */
	private final Runnable minuteEnd = new Runnable() {
		@Override
		public void run() {
			flush();
			slotHour = -1;
		}
	};

	/** Starts the new day's count at 0. */
	private final Runnable dayEnd = new Runnable() {
		@Override
		public void run() {
			day = DBUtils.getCurrDateTime();
			todaySteps = 0;
			MotionUtils.setStringToStorage(STEP_NOW_STEPS, "0", MotionService.this);
			clock.postDelayed(this, untilNext(Calendar.DATE));
		}
	};

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (sensor == null) {
			sensorManager = (SensorManager) getSystemService(SENSOR_SERVICE);
			sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_DETECTOR);
			if (sensor == null) {
				sensor = sensorManager.getDefaultSensor(Sensor.TYPE_STEP_COUNTER);
			}
			if (sensor != null) {
				day = DBUtils.getCurrDateTime();
				todaySteps = DBUtils.getDbOpenHelper(this).getTodayStep();
				sensorManager.registerListener(this, sensor, SensorManager.SENSOR_DELAY_NORMAL);
				clock.postDelayed(dayEnd, untilNext(Calendar.DATE));
			}
		}
		return START_STICKY;
	}

	@Override
	public void onSensorChanged(SensorEvent event) {
		int steps;
		if (event.sensor.getType() == Sensor.TYPE_STEP_COUNTER) {
			// the counter is cumulative since boot: count what it gained since the last event
			steps = lastCount < 0 ? 0 : (int) (event.values[0] - lastCount);
			lastCount = event.values[0];
		} else {
			steps = (int) event.values[0];
		}

		Calendar now = Calendar.getInstance();
		if (now.get(Calendar.HOUR_OF_DAY) != slotHour || now.get(Calendar.MINUTE) != slotMinute) {
			flush();
			slotHour = now.get(Calendar.HOUR_OF_DAY);
			slotMinute = now.get(Calendar.MINUTE);
			clock.removeCallbacks(minuteEnd);
			clock.postDelayed(minuteEnd, untilNext(Calendar.MINUTE) - 1000);
		}
		String today = DBUtils.getCurrDateTime();
		if (!today.equals(day)) {
			day = today;
			todaySteps = 0;
		}
		slotSteps += steps;
		todaySteps += steps;
		MotionUtils.setStringToStorage(STEP_NOW_STEPS, String.valueOf(todaySteps), this);
	}

	@Override
	public void onAccuracyChanged(Sensor sensor, int accuracy) {
	}

	/** Milliseconds from now to the start of the next minute (Calendar.MINUTE) or day (Calendar.DATE). */
	private static long untilNext(int field) {
		Calendar next = Calendar.getInstance();
		if (field == Calendar.DATE) {
			next.set(Calendar.HOUR_OF_DAY, 0);
			next.set(Calendar.MINUTE, 0);
		}
		next.set(Calendar.SECOND, 0);
		next.set(Calendar.MILLISECOND, 0);
		next.add(field, 1);
		return next.getTimeInMillis() - System.currentTimeMillis();
	}

	/** Writes the open minute's steps as one sample. */
	private void flush() {
		if (slotSteps > 0) {
			SamplesInfo sample = new SamplesInfo();
			sample.setHour(slotHour);
			sample.setTime(slotMinute);
			sample.setValue(slotSteps);
			DBUtils.getDbOpenHelper(this).insertSamples(sample);
			slotSteps = 0;
		}
	}

	@Override
	public void onDestroy() {
		clock.removeCallbacksAndMessages(null);
		if (sensor != null) {
			sensorManager.unregisterListener(this);
		}
		flush();
		super.onDestroy();
	}
}
