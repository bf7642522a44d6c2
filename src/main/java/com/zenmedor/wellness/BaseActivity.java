/*
 * Activity built on the library's MainActivity that hosts web pages and bridges some native events
 * back to them. On devices below API 19 it switches window hardware acceleration on or off
 * depending on the current web view's page name. When paused or stopped it calls onResume on the
 * current web view by reflection. Runtime permission results for the four request codes below
 * become a call to the JavaScript function named by ExtendWNInterface.permissionCallback, with
 * {"status":"OK"} or {"status":"FAIL"}. A permission request reaches the page only if it was made
 * with one of these codes.
 */
package com.zenmedor.wellness;

import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.view.WindowManager;
import android.webkit.WebView;

import com.zenmedor.wellness.implementation.ExtendWNInterface;

import java.lang.reflect.Method;

import m.client.android.library.core.view.MainActivity;

import org.json.JSONObject;

public class BaseActivity extends MainActivity {

    /**
     * Request codes handled by onRequestPermissionsResult. A permission request must pass the same
     * value, or its result is not sent to the page.
     */
    public static final int PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION = 9011;
    public static final int PERMISSION_REQUEST_RECEIVE_SMS = 9013;
    public static final int PERMISSION_REQUEST_READ_CONTACTS = 9014;
    public static final int PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE = 9092;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The superclass setup runs first, and the acceleration choice below is made after it.
        super.onCreate(savedInstanceState);

        // Only below API 19 is the acceleration flag touched; on newer levels the window keeps its
        // default setting. For example, a page named "user.terms.html" on API 18 gets
        // acceleration, and any other page on API 18 has it cleared.
        if (Build.VERSION.SDK_INT < 19) {
            if (BuildConfig.DEBUG) {
                // Debug builds print the current page name to standard output.
                System.out.println("getWebView().getUrl(): " + getWebView().getName());
            }

            //약관동의화면 & 체성분 화면에서만 하드웨어 가속을 켜고, 그 외에는 해제한다
            if (getWebView() != null && getWebView().getName() != null &&
                    (getWebView().getName().contains("user.terms.html")
                    || getWebView().getName().contains("dashboard.body.composition.html"))){

                // Passing the same flag as value and mask sets only that bit and leaves the other
                // window flags alone.
                getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED,
                        WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED
                );

            }else{
                // Also reached when the web view or its name is null, so acceleration is cleared
                // unless one of the two pages is positively matched.
                getWindow().clearFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
            }
        }
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
        super.onPageStarted(view, url, favicon);
    }

    @Override
    protected void onPause() {
        super.onPause();

        //현재 웹뷰의 onResume 을 리플렉션으로 호출한다
        Class webViewClass = WebView.class;
        Method method = null;
        // Any failure is caught and printed, so pausing never throws from here. This covers a
        // missing method and an invoke on a null web view.
        try {
            // A null parameter list selects the no-argument onResume.
            method = webViewClass.getMethod("onResume", null);
            // The call targets getCurrentMPWebView(), not getWebView() as used elsewhere in this
            // class.
            method.invoke(this.getCurrentMPWebView(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onStop() {
        super.onStop();

        //현재 웹뷰의 onResume 을 리플렉션으로 호출한다
        Class webViewClass = WebView.class;
        Method method = null;
        // Same reflective onResume call as in onPause, with the same catch-all handling, now run
        // when the activity stops.
        try {
            method = webViewClass.getMethod("onResume", null);
            method.invoke(this.getCurrentMPWebView(), null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        super.onPageFinished(view, url);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The superclass handles the result before this class replies to the page.
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // Each handled code replies to the page once, on the UI thread. A code not listed here
        // falls out of the switch without any JavaScript call, so the page gets no reply.
        switch (requestCode) {
            // A cancelled request yields an empty grantResults, which is reported as FAIL. Only
            // the first entry is checked, so a request for several permissions reports just the
            // first one's outcome.
            case PERMISSIONS_REQUEST_ACCESS_COARSE_LOCATION: {
                // If request is cancelled, the result arrays are empty.
                //PackageManager.PERMISSION_GRANTED -> 0
                //PackageManager.PERMISSION_DENIED -> -1
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //OK 됨
                    Log.d("appdev", "[위치 정 읽기 권한 획득] ");

                    //OK 됨
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                // Builds the argument passed to the page. If permissionCallback
                                // holds "cb", the URL loaded is javascript:cb({"status":"OK"});
                                JSONObject resultObject = new JSONObject();
                                resultObject.put("status"	, "OK");

                                // loadUrl is called inside runOnUiThread so that the web view is
                                // driven from the UI thread. A JSON error or a null web view is
                                // caught and only printed.
                                getWebView().loadUrl("javascript:"+ExtendWNInterface.permissionCallback+"("+resultObject.toString()+");");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {
                    //거부됨
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resultObject = new JSONObject();
                                // The denied and cancelled cases send the same FAIL status, so the
                                // page cannot tell them apart.
                                resultObject.put("status"	, "FAIL");

                                getWebView().loadUrl("javascript:"+ExtendWNInterface.permissionCallback+"("+resultObject.toString()+");");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Returning here keeps control from continuing into the next case.
                return;
            }

            // Same OK/FAIL reply as the location case, for the SMS request code.
            case PERMISSION_REQUEST_RECEIVE_SMS: {
                // If request is cancelled, the result arrays are empty.
                //PackageManager.PERMISSION_GRANTED -> 0
                //PackageManager.PERMISSION_DENIED -> -1
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //OK 됨
                    Log.d("appdev", "[SMS 읽기 권한 획득] ");

                    //OK 됨
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resultObject = new JSONObject();
                                resultObject.put("status"	, "OK");

                                getWebView().loadUrl("javascript:"+ExtendWNInterface.permissionCallback+"("+resultObject.toString()+");");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {

                    //거부됨
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resultObject = new JSONObject();
                                resultObject.put("status"	, "FAIL");

                                // Same reply path as the other cases, carrying FAIL.
                                getWebView().loadUrl("javascript:"+ExtendWNInterface.permissionCallback+"("+resultObject.toString()+");");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                return;
            }

            // Same OK/FAIL reply, for the contacts request code.
            case PERMISSION_REQUEST_READ_CONTACTS: {
                // If request is cancelled, the result arrays are empty.
                //PackageManager.PERMISSION_GRANTED -> 0
                //PackageManager.PERMISSION_DENIED -> -1
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //OK 됨
                    Log.d("appdev", "[연락처 읽기 권한 획득] ");

                    //OK 됨
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resultObject = new JSONObject();
                                resultObject.put("status"	, "OK");

                                getWebView().loadUrl("javascript:"+ExtendWNInterface.permissionCallback+"("+resultObject.toString()+");");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                } else {

                    //거부됨
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resultObject = new JSONObject();
                                resultObject.put("status"	, "FAIL");

                                getWebView().loadUrl("javascript:"+ExtendWNInterface.permissionCallback+"("+resultObject.toString()+");");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                return;
            }

            // Same OK/FAIL reply, for the external storage request code.
            case PERMISSIONS_REQUEST_READ_EXTERNAL_STORAGE:
            {
                // If request is cancelled, the result arrays are empty.
                //PackageManager.PERMISSION_GRANTED -> 0
                //PackageManager.PERMISSION_DENIED -> -1
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    //OK 됨
                    Log.d("appdev", "[저장소 읽기 권한 획득] ");

                    //OK 됨
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resultObject = new JSONObject();
                                resultObject.put("status"	, "OK");

                                // Granted storage access is reported through the same callback
                                // name, so the page must know which request it is waiting on.
                                getWebView().loadUrl("javascript:"+ExtendWNInterface.permissionCallback+"("+resultObject.toString()+");");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });


                } else {

                    //거부됨
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                JSONObject resultObject = new JSONObject();
                                resultObject.put("status"	, "FAIL");

                                getWebView().loadUrl("javascript:"+ExtendWNInterface.permissionCallback+"("+resultObject.toString()+");");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });
                }
                // Last handled case; codes outside these four never reach a page callback.
                return;
            }

            // other 'case' lines to check for other
            // permissions this app might request
        }
    }
}
