package com.zenmedor.wellness;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.KeyEvent;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;

import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.model.NetReqOptions;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    private static final String START_PAGE = "file:///android_asset/res/dashboard.main.html";

    @Test
    public void startupOpensTheStartPageAndCopiesTheWebResources() throws Exception {
        // Granted before the activity is built, so Startup goes on to the next screen instead of
        // stopping at the request the next test checks.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CALL_LOG);
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();

        Intent next = shadowOf(startup).getNextStartedActivity();
        assertEquals(BaseActivity.class.getName(), next.getComponent().getClassName());
        // The start page travels as TARGET_URL inside a serialized Parameters extra named PARAMS.
        assertEquals(START_PAGE, ((Parameters) next.getSerializableExtra("PARAMS")).getParam("TARGET_URL"));

        File copied = new File(RuntimeEnvironment.getApplication().getFilesDir(), "res/dashboard.main.html");
        // The copy may finish after setup returns, so the test polls up to 100 times 50 ms, about
        // 5 seconds, before asserting.
        for (int i = 0; i < 100 && !copied.exists(); i++) {
            Thread.sleep(50);
        }
        assertTrue(copied.exists());
    }

    @Test
    public void refusedCallLogPermissionStaysOnStartup() {
        Startup startup = Robolectric.buildActivity(Startup.class).setup().get();
        // Without the grant, Startup is expected to ask with request code 123.
        assertEquals(123, shadowOf(startup).getLastRequestedPermission().requestCode);

        shadowOf(startup).getNextStartedActivity(); // the system's permission dialog
        startup.onRequestPermissionsResult(123, new String[] { Manifest.permission.READ_CALL_LOG },
                new int[] { PackageManager.PERMISSION_DENIED });
        // After the refusal no further activity is started, so the app stays on Startup.
        assertNull(shadowOf(startup).getNextStartedActivity());
    }

    @Test
    public void webScreenLoadsItsPageFromTheLocalWebServerAndSendsItsLifecycle() throws Exception {
        BaseActivity activity = App.start();
        String page = App.lastUrl(activity);
        // Any port is accepted, but the path must match the asset path under res.
        assertTrue(page, page.matches("http://127\\.0\\.0\\.1:\\d+/res/dashboard\\.main\\.html"));
        try (InputStream served = new URL(page).openStream()) {
            // The served bytes must equal the asset file in the source tree, read relative to the
            // test run's working directory.
            assertArrayEquals(Files.readAllBytes(Paths.get("src/main/assets/res/dashboard.main.html")), served.readAllBytes());
        }

        // onPageFinished is called by hand on the installed client; the page is then expected to
        // get onInitPage, with the space after javascript:.
        shadowOf(App.webView(activity)).getWebViewClient().onPageFinished(App.webView(activity), page);
        assertEquals("javascript: onInitPage();", App.lastUrl(activity));

        // The back key is expected to reach the page as JSON inside a 100 ms setTimeout.
        activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertEquals("javascript:setTimeout(function () { onKey('{\"key\":\"back\",\"event\":\"keydown\"}'); }, 100);",
                App.lastUrl(activity));

        // A system screen-off broadcast is expected to be passed to the page as onPause.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(Intent.ACTION_SCREEN_OFF));
        assertEquals("javascript:onPause();", App.lastUrl(activity));
    }

    @Test
    public void pageCallReachesTheAppsInterfaceClass() {
        BaseActivity activity = App.start();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_CONTACTS);

        // With the permission already granted, the call returns an empty string, and onAllowed
        // with OK is the last URL right after it.
        assertEquals("", App.call(activity, "wnRequestPermission", "[\"android.permission.READ_CONTACTS\",\"onAllowed\"]"));
        assertEquals("javascript:onAllowed({\"status\":\"OK\"});", App.lastUrl(activity));
    }

    @Test
    public void callToAMethodNoListedClassHasFails() {
        BaseActivity activity = App.start();
        // An unknown method gives back a JSON result with status FAIL rather than throwing.
        String result = App.call(activity, "wnNoSuchMethod", "[1]");
        assertTrue(result, result.startsWith("{\"status\":\"FAIL\""));
    }

    @Test
    public void requestToAServerTheSettingsLackReportsItToThePage() {
        BaseActivity activity = App.start();
        // NOWHERE is absent from the settings. The expected error call carries code -1, message
        // text, the tag tag1 and the body {}.
        activity.requestData("tr1", "onData", null, new NetReqOptions(false, false, "", false, activity.getClassId(),
                "NOWHERE", "", "", false, "tag1", -1, "POST", "{}", ""));
        assertEquals("javascript:CBCommonNetworkHandlingError('', '-1', '', 'The server name is not in the settings.', 'tag1', \"{}\");",
                App.lastUrl(activity));
    }
}
