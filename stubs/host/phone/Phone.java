package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowSensor;

/**
 * Stand-in for the phone around the app under Robolectric, not the app's code: what Android, other
 * apps and the user do for it. start() gives the app its manifest's permissions, mounted external
 * storage, a media store (FakeMediaStore) and a step sensor; idle() lets time pass on the main
 * looper's clock and runs the services the app starts, stops and binds (Binding), one instance each;
 * step(), answer() and press() are the user walking, another app answering and a finger on a button.
 */
public final class Phone {

    private static final Map<String, Service> services = new HashMap<String, Service>();
    private static Sensor stepSensor;
    private static int startId = 0;

    private Phone() {
    }

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        try {
            shadowOf(app).grantPermissions(app.getPackageManager()
                    .getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Robolectric.setupContentProvider(FakeMediaStore.class, MediaStore.AUTHORITY);
        stepSensor = ShadowSensor.newInstance(Sensor.TYPE_STEP_DETECTOR);
        shadowOf((SensorManager) app.getSystemService(Context.SENSOR_SERVICE)).addSensor(stepSensor);
    }

    /** Lets that many milliseconds pass on the main looper's clock, and as much real time for other threads. */
    public static void idle(long millis) throws Exception {
        do {
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(millis, 10)));
            Thread.sleep(10);
            millis -= 10;
        } while (millis > 0);
        runServices();
    }

    /** The services the app has started or stopped since: one instance each, destroyed when stopped. */
    public static void runServices() throws ClassNotFoundException {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        Intent intent;
        while ((intent = app.getNextStartedService()) != null) {
            service(intent).onStartCommand(intent, 0, ++startId);
        }
        while ((intent = app.getNextStoppedService()) != null) {
            Service running = services.remove(intent.getComponent().getClassName());
            if (running != null) {
                running.onDestroy();
            }
        }
        for (Service running : services.values().toArray(new Service[0])) {
            if (shadowOf(running).isStoppedBySelf()) {
                services.remove(running.getClass().getName());
                running.onDestroy();
            }
        }
    }

    /** The running service that the intent names, else a new one, created. */
    @SuppressWarnings("unchecked")
    private static Service service(Intent intent) throws ClassNotFoundException {
        String name = intent.getComponent().getClassName();
        if (!services.containsKey(name)) {
            services.put(name, Robolectric.buildService((Class<? extends Service>) Class.forName(name), intent).create().get());
        }
        return services.get(name);
    }

    /** Android's part in bindService: the service, created if need be, hands its binder to the connection. */
    @Implements(Instrumentation.class)
    public static class Binding extends ShadowInstrumentation {
        @Override
        protected boolean bindService(Intent intent, ServiceConnection connection, int flags) {
            try {
                shadowOf(RuntimeEnvironment.getApplication()).setComponentNameAndServiceForBindServiceForIntent(intent,
                        intent.getComponent(), service(intent).onBind(intent));
            } catch (ClassNotFoundException e) {
                return false;
            }
            return super.bindService(intent, connection, flags);
        }
    }

    /** That many steps to the phone's step sensor. */
    public static void step(int steps) {
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        for (int i = 0; i < steps; i++) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(stepSensor)
                    .setValues(new float[] { 1f }).setTimestamp(System.nanoTime()).build());
        }
    }

    /**
     * Another app's answer to the last activity the screen started for a result: with ok and a file,
     * the camera writes it at EXTRA_OUTPUT, else a pick returns it through the media store; with ok,
     * Bluetooth's request turns Bluetooth on.
     */
    public static void answer(Activity screen, boolean ok, String file) throws Exception {
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult(); // the newest
        Intent data = new Intent();
        Uri output = asked.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        if (ok && file != null && output != null) {
            Files.copy(new File(file).toPath(), where(screen, output).toPath(), StandardCopyOption.REPLACE_EXISTING);
        } else if (ok && file != null) {
            data.setData(screen.getContentResolver().call(MediaStore.AUTHORITY, "scan_file", new File(file).getAbsolutePath(), null)
                    .getParcelable(Intent.EXTRA_STREAM));
        }
        if (ok && BluetoothAdapter.ACTION_REQUEST_ENABLE.equals(asked.intent.getAction())) {
            BluetoothAdapter.getDefaultAdapter().enable();
        }
        shadowOf(screen).receiveResult(asked.intent, ok ? Activity.RESULT_OK : Activity.RESULT_CANCELED, data);
    }

    /** The file a URI that the app hands out stands for: a file's own, or a media store entry's. */
    private static File where(Context context, Uri uri) {
        if ("file".equals(uri.getScheme())) {
            return new File(uri.getPath());
        }
        try (Cursor entry = context.getContentResolver().query(uri, new String[] { MediaStore.MediaColumns.DATA }, null, null, null)) {
            entry.moveToFirst();
            return new File(entry.getString(0));
        }
    }

    /** A finger on the button or list item that shows the text: in the open dialog, else on the screen. */
    public static void press(Activity screen, String text) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        View root = (dialog != null && dialog.isShowing() ? dialog.getWindow() : screen.getWindow()).getDecorView();
        if (!press(root, text)) {
            throw new IllegalArgumentException("nothing on screen shows " + text);
        }
    }

    private static boolean press(View view, String text) {
        if (view instanceof AdapterView && ((AdapterView<?>) view).getAdapter() != null) {
            AdapterView<?> list = (AdapterView<?>) view;
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                View item = list.getAdapter().getView(i, null, list);
                if (shows(item, text)) {
                    return list.performItemClick(item, i, list.getAdapter().getItemId(i));
                }
            }
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (press(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return view instanceof TextView && view.isShown() && text.contentEquals(((TextView) view).getText()) && view.performClick();
    }

    private static boolean shows(View view, String text) {
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                if (shows(((ViewGroup) view).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        return view instanceof TextView && text.contentEquals(((TextView) view).getText());
    }
}
