/*
 * Robolectric tests of how a page in BaseActivity and the native side talk to each other. The
 * tests cover a refused permission request and closing the top page with history back, which hands
 * parameters to the page below. They also cover an activity result that reaches a plug-in only
 * while its class is listed, history back on the only page, and certificate errors that are passed
 * over for one configured host. Each test starts its own activity with App.start and drives it
 * through page calls or framework callbacks. It then checks the javascript: URL the page is
 * expected to get back, or the activity stack.
 */
package com.zenmedor.wellness;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.http.SslCertificate;
import android.net.http.SslError;
import android.webkit.SslErrorHandler;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.managers.WNCallBackClient;
import m.client.android.library.core.view.MainActivity;
import m.client.library.plugin.motion.WNInterfaceMotion;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import phone.Phone;

@RunWith(RobolectricTestRunner.class)
public class PageTest {

    @Test
    public void permissionAskedByAPageReportsARefusal() {
        BaseActivity activity = App.start();
        // The permission is denied before the page asks, so the test expects a real request that
        // carries BaseActivity's read-contacts request code.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions("android.permission.READ_CONTACTS");
        // The argument is the JSON array a page sends: the permission name, then the name of the
        // page function to call back.
        App.call(activity, "wnRequestPermission", "[\"android.permission.READ_CONTACTS\",\"onContacts\"]");
        assertEquals(BaseActivity.PERMISSION_REQUEST_READ_CONTACTS, shadowOf(activity).getLastRequestedPermission().requestCode);

        // Simulates the user's refusal; the callback named in the request is expected to get
        // status FAIL.
        activity.onRequestPermissionsResult(BaseActivity.PERMISSION_REQUEST_READ_CONTACTS,
                new String[] { "android.permission.READ_CONTACTS" }, new int[] { PackageManager.PERMISSION_DENIED });
        assertEquals("javascript:onContacts({\"status\":\"FAIL\"});", App.lastUrl(activity));
    }

    @Test
    public void historyBackClosesTheTopPageAndHandsItsParametersDown() throws Exception {
        BaseActivity first = App.start();
        Parameters params = new Parameters();
        params.putParam("TARGET_URL", "file:///android_asset/res/dashboard.main.html");
        params.putParam("PARAMETERS", "from=first");
        // Opens a second page over the first through the framework controller, with TARGET_URL and
        // PARAMETERS; the looper is idled before the top activity is read, so the move has
        // finished.
        CommonLibHandler.getInstance().getController().actionMoveActivity(61442, 0, first, "DEFAULT", params);
        Phone.idle(0);
        BaseActivity second = (BaseActivity) Phone.top();
        // The PARAMETERS query string from=first is expected to be readable by key on the new
        // page.
        assertEquals("first", second.getParamsHashMap("from"));

        // Set on the first page before going back; the test expects both this value and the
        // handed-down ones afterwards.
        first.setParamsHashMap("kept", "yes");
        // The query string a=1&b=2 goes to the page below; DEFAULT is the same mode the move above
        // used.
        App.page(second).wnActionHistoryBack("a=1&b=2", "DEFAULT");
        Phone.idle(0);
        assertSame(first, Phone.top());
        assertEquals("1", first.getParamsHashMap("a"));
        assertEquals("yes", first.getParamsHashMap("kept"));
        // onRestorePage is the call the page below is expected to receive once it is on top again.
        assertEquals("javascript:onRestorePage();", App.lastUrl(first));
    }

    @Test
    public void activityResultReachesOnlyAListedPlugIn() {
        BaseActivity activity = App.start();
        Intent intent = new Intent("pick");
        // Request code 5 is started on behalf of WNInterfaceMotion; whether the plug-in got the
        // result is read from its log lines.
        activity.startActivityForResultFromPlugin(WNInterfaceMotion.class.getName(), intent, 5);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
        assertTrue(pluginGotResult());

        // Drops the first round's log lines so pluginGotResult sees only the second delivery.
        ShadowLog.reset();
        String[] listed = CommonLibHandler.getInstance().g_strPluginWNIClassPackageName;
        // An empty list leaves WNInterfaceMotion unlisted. The original array is put back before
        // the assertion, so the shared singleton is left as found even when the check fails.
        CommonLibHandler.getInstance().g_strPluginWNIClassPackageName = new String[0];
        activity.startActivityForResultFromPlugin(WNInterfaceMotion.class.getName(), intent, 5);
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent());
        CommonLibHandler.getInstance().g_strPluginWNIClassPackageName = listed;
        assertFalse(pluginGotResult());
    }

    /**
     * True when any line under the tag Plugin Motion is exactly [onPluginActivityResult]; other
     * messages under that tag don't count.
     */
    private static boolean pluginGotResult() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Plugin Motion")) {
            if (item.msg.equals("[onPluginActivityResult]")) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void historyBackFromTheLastPageKeepsIt() {
        BaseActivity only = App.start();
        App.page(only).wnActionHistoryBack("", "DEFAULT");
        // The URL read here is not checked; the only check is that the single page is not
        // finishing.
        App.lastUrl(only);
        assertFalse(only.isFinishing());
    }

    @Test
    public void certificateErrorsAreOverlookedOnlyForTheAllowedHost() throws Exception {
        BaseActivity activity = App.start();
        // The allowed host is set by reflection on MainActivity's declared field, so only
        // dev.zenmedor.test is expected to get through.
        java.lang.reflect.Field allowed = MainActivity.class.getDeclaredField("mHostExceptforSsl");
        allowed.setAccessible(true);
        allowed.set(activity, "dev.zenmedor.test");
        WNCallBackClient client = new WNCallBackClient(App.webView(activity), activity, null, true);
        // The same error and certificate are sent twice and only the URL changes, so the host
        // decides: the allowed one proceeds and any other is cancelled.
        assertEquals("proceed", sslAnswer(client, activity, "https://dev.zenmedor.test/index.html"));
        assertEquals("cancel", sslAnswer(client, activity, "https://elsewhere.test/index.html"));
    }

    private static String sslAnswer(WNCallBackClient client, BaseActivity activity, String url) {
        // A one-element array so the anonymous handler can write to it; the answer stays empty if
        // the client calls neither proceed nor cancel.
        String[] answer = { "" };
        SslErrorHandler handler = new SslErrorHandler() {
            @Override
            public void proceed() {
                answer[0] = "proceed";
            }

            @Override
            public void cancel() {
                answer[0] = "cancel";
            }
        };
        // An SSL_UNTRUSTED error with a certificate issued to and by dev; only the url argument
        // differs between the two calls.
        client.onReceivedSslError(App.webView(activity), handler, new SslError(SslError.SSL_UNTRUSTED,
                new SslCertificate("dev", "dev", "20260101000000Z", "20270101000000Z"), url));
        return answer[0];
    }
}
