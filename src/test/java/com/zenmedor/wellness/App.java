package com.zenmedor.wellness;

import static org.robolectric.Shadows.shadowOf;

import com.zenmedor.wellness.firmupgrade.DFUHandler;
import com.zenmedor.wellness.fit.FitManager;
import com.zenmedor.wellness.synch.SynchronizeManager;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.ActivityHistoryManager;
import m.client.android.library.core.managers.WNInterfaceManager;
import m.client.android.library.core.utils.ClassManager;
import m.client.library.plugin.fit.service.FitHandler;

import phone.Phone;

/** Test helper: starts the app as a user does and calls it as a page does. */
final class App {

    private App() {
    }

    /** Launches Startup on the phone (its permissions granted), which opens the web screen, the only one in history. */
    static BaseActivity start() {
        ActivityHistoryManager.getInstance().removeAllActivities();
        // a new app start: no interface object, band or upgrade handler, sync or band reader survives from an earlier one
        Object[][] singletons = { { ClassManager.class, "instance" }, { FitHandler.class, "fitHandlerInstance" }, { DFUHandler.class, "dfuHandler" },
                { SynchronizeManager.class, "instance" }, { FitManager.class, "instance" } };
        for (Object[] single : singletons) {
            try {
                java.lang.reflect.Field instance = ((Class<?>) single[0]).getDeclaredField((String) single[1]);
                instance.setAccessible(true);
                instance.set(null, null);
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException(e);
            }
        }
        Phone.start();
        return (BaseActivity) Phone.launch(Startup.class);
    }

    /** Runs the services the app has asked to start or stop, as Android would. */
    static void runStartedServices() throws ClassNotFoundException {
        Phone.runServices();
    }

    static MPWebView webView(BaseActivity activity) {
        return activity.getCurrentMPWebView();
    }

    static String lastUrl(BaseActivity activity) {
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(webView(activity)).getLastLoadedUrl();
    }

    /** Waits up to five seconds for a URL starting with the prefix to be the last one loaded. */
    static String awaitUrl(BaseActivity activity, String prefix) throws InterruptedException {
        String url = lastUrl(activity);
        for (int i = 0; i < 500 && (url == null || !url.startsWith(prefix)); i++) {
            Thread.sleep(10);
            url = lastUrl(activity);
        }
        return url;
    }

    /** The "Native" bridge object a page calls. */
    static WNInterfaceManager.InterfaceJS page(BaseActivity activity) {
        return (WNInterfaceManager.InterfaceJS) shadowOf(webView(activity)).getJavascriptInterface("Native");
    }

    /** A page's call through the bridge. */
    static String call(BaseActivity activity, String method, String jsonArgs) {
        return page(activity).wnCommonInterface(method, jsonArgs);
    }
}
