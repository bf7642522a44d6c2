package phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.app.Instrumentation;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.IBinder;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowInstrumentation;
import org.robolectric.shadows.ShadowMediaRecorder;
import org.robolectric.shadows.ShadowSensor;

/**
 * Stand-in for the phone around the app under Robolectric, not the app's code: what Android, other
 * apps and the user do for it. start() gives the app its manifest's permissions, mounted external
 * storage, a media store (FakeMediaStore) and a step sensor; launch() opens the app's first screen;
 * idle() lets time pass on the main looper's clock, opens and closes the app's own screens as it
 * starts and finishes them, and runs the services the app starts, stops and binds (Binding), one
 * instance each; the microphone (Microphone) records into the file the app names; step(), answer(),
 * press(), key() and screen() are the user walking, another app answering, a finger on a button or
 * a key, and the power button.
 */
public final class Phone {

    private static final Map<String, Service> services = new HashMap<String, Service>();
    private static Sensor stepSensor;
    private static int startId = 0;
    /** The app's screens, the top one first; and those it has started that are not open yet. */
    private static final Deque<Screen> screens = new ArrayDeque<Screen>();
    private static final List<Screen> opening = new ArrayList<Screen>();

    /** One of the app's screens: the intent that started it and the request code, -1 without one. */
    private static final class Screen {
        final Intent intent;
        final int requestCode;
        ActivityController<? extends Activity> controller;

        Screen(Intent intent, int requestCode) {
            this.intent = intent;
            this.requestCode = requestCode;
        }
    }

    private Phone() {
    }

    public static void start() {
        Application app = RuntimeEnvironment.getApplication();
        services.clear();
        screens.clear();
        opening.clear();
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

    /** The user taps the app's launcher icon: its screen opens, and the screens that it starts at once. */
    public static Activity launch(Class<? extends Activity> launcher) {
        Screen first = new Screen(null, -1);
        first.controller = Robolectric.buildActivity(launcher).setup();
        screens.push(first);
        runScreens();
        return top();
    }

    /** The screen on top. */
    public static Activity top() {
        return screens.peek().controller.get();
    }

    /** Lets that many milliseconds pass on the main looper's clock, and as much real time for other threads. */
    public static void idle(long millis) throws Exception {
        do {
            runScreens();
            runServices();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(millis, 10)));
            Thread.sleep(10);
            millis -= 10;
        } while (millis > 0);
        runScreens();
        runServices();
    }

    /**
     * The screens the app has started since, each opened over the top one, which is paused and
     * stopped; and the top one closed once it finishes: the one under it gets its result, if it was
     * started for one, and is restarted and resumed.
     */
    private static void runScreens() {
        while (!opening.isEmpty()) {
            Screen screen = opening.remove(0);
            screens.peek().controller.pause().stop(); // before the new one starts, for the same reason as below
            try {
                screen.controller = Robolectric.buildActivity(Class.forName(screen.intent.getComponent().getClassName())
                        .asSubclass(Activity.class), screen.intent).setup();
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException(e);
            }
            screens.push(screen);
        }
        while (screens.size() > 1 && top().isFinishing()) {
            Screen closed = screens.pop();
            closed.controller.pause().stop(); // before the one under starts: Robolectric drops a receiver from every screen at once
            if (closed.requestCode >= 0) {
                shadowOf(top()).callOnActivityResult(closed.requestCode, shadowOf(closed.controller.get()).getResultCode(),
                        shadowOf(closed.controller.get()).getResultIntent());
            }
            screens.peek().controller.restart().resume();
            closed.controller.destroy();
        }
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

    /**
     * Android's part in bindService: the service, created if need be, hands its binder to the
     * connection; and in startActivity: an activity the app's manifest declares is to be opened.
     */
    @Implements(Instrumentation.class)
    public static class Binding extends ShadowInstrumentation {
        @Override
        protected Instrumentation.ActivityResult execStartActivity(Context who, IBinder contextThread, IBinder token, Activity target,
                Intent intent, int requestCode, Bundle options) {
            ActivityInfo declared = intent.resolveActivityInfo(who.getPackageManager(), 0);
            if (declared != null && declared.packageName.equals(who.getPackageName())) {
                opening.add(new Screen(intent, requestCode));
            }
            return super.execStartActivity(who, contextThread, token, target, intent, requestCode, options);
        }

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

    /** The microphone: what it hears while the app records is written to the app's file when it stops, 2 bytes a millisecond. */
    @Implements(MediaRecorder.class)
    public static class Microphone extends ShadowMediaRecorder {
        private long started;

        @Override
        protected void start() {
            super.start();
            started = SystemClock.uptimeMillis();
        }

        @Override
        protected void stop() {
            super.stop();
            try {
                Files.write(Paths.get(getOutputPath()), new byte[(int) (2 * (SystemClock.uptimeMillis() - started))]);
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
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
     * Another app's answer to the last activity started for a result, to the top screen: with ok and a file,
     * the camera writes it at EXTRA_OUTPUT, else a pick returns it through the media store; with ok,
     * Bluetooth's request turns Bluetooth on.
     */
    public static void answer(boolean ok, String file) throws Exception {
        Activity screen = top();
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

    /** A finger on the button or list item that shows the text: in the top screen's open dialog first, then on the screen. */
    public static void press(String text) {
        Dialog dialog = dialog();
        if (!(dialog != null && press(dialog.getWindow().getDecorView(), text)) && !press(top().getWindow().getDecorView(), text)) {
            throw new IllegalArgumentException("nothing on screen shows " + text);
        }
    }

    /** The key KEYCODE_<name> pressed and released: on the top screen's open dialog, else on the screen. */
    public static void key(String name) throws ReflectiveOperationException {
        int code = KeyEvent.class.getField("KEYCODE_" + name.toUpperCase(Locale.ROOT)).getInt(null);
        Dialog dialog = dialog();
        Window.Callback target = dialog != null ? dialog : top();
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
        target.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, code));
    }

    /** The power button: the screen turned on or off, as the system broadcasts it. */
    public static void screen(boolean on) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(on ? Intent.ACTION_SCREEN_ON : Intent.ACTION_SCREEN_OFF));
    }

    /** The newest dialog showing over the top screen, or null. */
    private static Dialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Context owner = shown.get(i).getContext();
            while (owner instanceof ContextWrapper && !(owner instanceof Activity)) {
                owner = ((ContextWrapper) owner).getBaseContext();
            }
            if (owner == top() && shown.get(i).isShowing()) {
                return shown.get(i);
            }
        }
        return null;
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
        return (view instanceof TextView && text.contentEquals(((TextView) view).getText())
                || view instanceof ImageButton && TextUtils.equals(text, view.getContentDescription())) && view.isShown() && view.performClick();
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
