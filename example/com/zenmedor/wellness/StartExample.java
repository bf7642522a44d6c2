package com.zenmedor.wellness;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.location.LocationManager;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.widget.ListView;

import com.smartband.X6Band;

import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Paths;

import m.client.android.library.core.customview.MPWebView;
import m.client.android.library.core.managers.WNInterfaceManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import phone.Phone;

import syncserver.SyncServer;

/**
 * Starts the app under Robolectric on the stand-in phone (stubs/host: its permissions granted,
 * storage mounted, a media store and a step sensor), follows Startup to the web screen, then
 * replays the page calls in the file -Dcalls names: each line "method [JSON arguments]" goes through
 * Native.wnCommonInterface, or is the Native method of that name (wnActionHistoryBack,
 * wnGetTabPageCount, asyncCommonInterface); "wait ms" lets that time pass on the app's clock; "#"
 * starts a comment; "band address name" puts a stand-in band (stubs/host) in range and "choose" picks the first band
 * in the open selection dialog, as a user would; "walk day hour minute steps" gives the band steps
 * it counted then; "step n" gives the phone's step sensor n steps; "result ok|cancel [file]" is
 * another app's answer to the last activity started for a result; "press text" presses the button
 * or list item showing that text; "key name" presses and releases that key; "screen off|on" turns
 * the phone's screen off or on; "server port" starts the stand-in sync server (stubs/host) there.
 * The app's own screens open and close and services the app starts, stops and binds are run, as
 * Android would. Prints "page: url" for each URL a web view loads, with the page's parameters once
 * it has some, and "return: value" for each call.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = StartExample.PrintingWebView.class)
public class StartExample {

    /** The renderer's part: reports each URL the app loads, and the parameters a page of the app has. */
    @Implements(WebView.class)
    public static class PrintingWebView extends ShadowWebView {
        @RealObject
        private WebView realView;

        @Implementation
        @Override
        protected void loadUrl(String url) {
            String parameters = realView instanceof MPWebView && ((MPWebView) realView).getParameter() != null
                    ? ((MPWebView) realView).getParameter().getParamString() : "";
            System.out.println("page: " + url + (parameters.isEmpty() ? "" : "  (parameters: " + parameters + ")"));
            super.loadUrl(url);
        }
    }

    private X6Band band;

    /** A page's call: Native's own JavaScript-interface method of that name, with the array's values, else wnCommonInterface. */
    private static Object call(WNInterfaceManager.InterfaceJS page, String method, String jsonArgs) throws Exception {
        for (Method own : WNInterfaceManager.InterfaceJS.class.getMethods()) {
            JSONArray args = own.getName().equals(method) && !method.equals("wnCommonInterface")
                    && own.isAnnotationPresent(JavascriptInterface.class) ? new JSONArray(jsonArgs) : null;
            if (args != null && own.getParameterCount() == args.length()) {
                Object[] values = new Object[args.length()];
                for (int i = 0; i < values.length; i++) {
                    values[i] = args.get(i);
                }
                Object result = own.invoke(page, values);
                return result == null ? "" : result;
            }
        }
        return page.wnCommonInterface(method, jsonArgs);
    }

    @Test
    public void run() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Phone.start();
        MPWebView webView = ((BaseActivity) Phone.launch(Startup.class)).getCurrentMPWebView();
        shadowOf(webView).getWebViewClient().onPageFinished(webView, shadowOf(webView).getLastLoadedUrl());
        Phone.idle(0);

        WNInterfaceManager.InterfaceJS page = (WNInterfaceManager.InterfaceJS) shadowOf(webView).getJavascriptInterface("Native");
        for (String line : Files.readAllLines(Paths.get(System.getProperty("calls")))) {
            String[] call = line.trim().split("\\s+", 2);
            if (call[0].isEmpty() || call[0].startsWith("#")) {
                continue;
            } else if (call[0].equals("wait")) {
                Phone.idle(Long.parseLong(call[1]));
            } else if (call[0].equals("step")) {
                Phone.step(Integer.parseInt(call[1]));
            } else if (call[0].equals("result")) {
                String[] answer = call[1].split("\\s+", 2);
                Phone.answer(answer[0].equals("ok"), answer.length > 1 ? answer[1] : null);
                Phone.idle(0);
            } else if (call[0].equals("press")) {
                Phone.press(call[1]);
                Phone.idle(0);
            } else if (call[0].equals("key")) {
                Phone.key(call[1]);
                Phone.idle(0);
            } else if (call[0].equals("screen")) {
                Phone.screen(call[1].equals("on"));
                Phone.idle(0);
            } else if (call[0].equals("band")) {
                String[] named = call[1].split("\\s+", 2);
                band = new X6Band(named[0], named[1]).inRange();
                shadowOf((LocationManager) app.getSystemService(Context.LOCATION_SERVICE)).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
            } else if (call[0].equals("walk")) {
                String[] at = call[1].split("\\s+");
                band.walk(at[0], Integer.parseInt(at[1]), Integer.parseInt(at[2]), Integer.parseInt(at[3]));
            } else if (call[0].equals("server")) {
                new SyncServer(Integer.parseInt(call[1]));
            } else if (call[0].equals("choose")) {
                band.advertise();
                Phone.idle(0);
                ListView list = ShadowDialog.getLatestDialog().findViewById(R.id.list_searchedDevices);
                list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
                Phone.idle(0);
            } else {
                System.out.println("return: " + call(page, call[0], call.length > 1 ? call[1] : "[]"));
                Phone.idle(0);
            }
        }
    }
}
