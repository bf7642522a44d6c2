/*
 * Uploads local files and form fields as one multipart HTTP POST on a background thread, reporting
 * progress and the outcome to the caller. The constructor stores the request inputs and may show a
 * cancelable horizontal ProgressDialog. It then starts a worker thread that builds headers, string
 * parts and file parts, wraps them in a counting entity for progress, copies WebView cookies into
 * the client, runs the post and copies cookies back. The shared httpclient field lets cancelTrans
 * shut the connection down, either from the dialog's cancel listener or when the thread finishes.
 * A 200 status gives onSuccess with the response headers as a JSON array plus the body; any other
 * status gives onFail with an empty error type, and an exception gives onFail with the upload
 * error code.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.MimeTypeMap;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.URLDecoder;
import java.nio.charset.Charset;
import java.util.Iterator;
import java.util.List;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.networks.http.CountingMultipartEntity;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;

import org.apache.http.Header;
import org.apache.http.HttpResponse;
import org.apache.http.HttpVersion;
import org.apache.http.client.CookieStore;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.entity.mime.HttpMultipartMode;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.ContentBody;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/***************************
 * 파일 업로드 관련 매니저
 ***************************/
public class HttpBinaryTransManager {

    /**
     * Passed to onFail only when the worker thread throws; a non-200 response reports an empty
     * string instead.
     */
    private final String RETURN_HTTP_FILE_UPLOAD_ERR = "FILE_UPLOAD_ERROR";    // 파일 업로드 에러 코드

    /**
     * May be null; onSuccess and onFail are only called after a null check, and all of them run on
     * the worker thread, not the UI thread.
     */
    private HttpBinaryTransCallBack httpBanaryTransCallBackObj = null;

    private String stTargetUrl;
    private String stParameters;
    private String stJsonFilesInfo;
    /**
     * When true, a dialog or web progress replaces the completion toast and cancelTrans also
     * clears the dialog.
     */
    private final boolean bWillWaitResult;
    /**
     * When true, progress goes to the callback's onProgress and no ProgressDialog is created.
     */
    private final boolean bWillUseWebProgress;
    /**
     * Milliseconds; the constructor always overwrites this default with the parsed timeout
     * argument.
     */
    private int networkTimeout = 5000;

    // 파일 업로드 콜백
    public static abstract class HttpBinaryTransCallBack {
        public abstract void onSuccess(String headers, String result);

        public abstract void onFail(String errType);

        /**
         * No-op by default. Values are bytes, and per is a whole percent: total 2000, sended 500
         * gives remain 1500 and per 25.
         */
        public void onProgress(int total, int sended, int remain, int per){
        }
    }

    public interface TransferProgressListener {
        /**
         * The listener below treats num as the running count of bytes sent and clamps it to the
         * file total.
         */
        void transferred(long num) throws IOException;
    }

    /**
     * Created on the constructing thread, so it is bound to that thread's Looper; only the result
     * toast is posted through it.
     */
    Handler mHandler = new Handler();
    /**
     * Non-null only while a dialog is shown with bWillWaitResult true and bWillUseWebProgress
     * false.
     */
    ProgressDialog progressDialog = null;
    final Activity callerActivity;

    public HttpBinaryTransManager(final String targetUrl, final String headers, final String parameters, final String jsonFilesInfo,
                                  final boolean bWillWaitRes, final boolean bWillUseWebProg, final HttpBinaryTransCallBack httpUpdateCallBack, Activity callerAct,
                                  final String encoding, final String timeout) {
        super();
        this.stTargetUrl = targetUrl;
        this.stParameters = parameters;
        this.stJsonFilesInfo = jsonFilesInfo;
        this.httpBanaryTransCallBackObj = httpUpdateCallBack;
        this.bWillWaitResult = bWillWaitRes;
        this.bWillUseWebProgress = bWillUseWebProg;
        this.callerActivity = callerAct;
        // Throws NumberFormatException for a null or non-numeric timeout before any dialog or
        // thread is created.
        this.networkTimeout = Integer.parseInt(timeout);

        if (bWillWaitResult) {
            // 전송 메시지창 구현
            if (!bWillUseWebProgress) {
                // Java Progress 사용시
                progressDialog = new ProgressDialog(callerActivity);
                progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
                progressDialog.setTitle(CommonLibUtil.getResourceString(callerActivity, "mp_file_send"));
                progressDialog.setMessage(CommonLibUtil.getResourceString(callerActivity, "mp_file_sending"));
                // Cancelling the dialog calls cancelTrans, which dismisses it and shuts down the
                // shared client's connection manager under the running upload.
                progressDialog.show();
                progressDialog.setCancelable(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        cancelTrans();
                    }
                });
            }
        } else {
            PLog.i("HttpBinaryTransManager", CommonLibUtil.getResourceString(callerActivity, "mp_start_file_upload"));
        }

        // 업로드는 별도 스레드에서 진행
        new Thread() {
            public void run() {
                String errType = "";
                long totalFileSize = 0;
                boolean isSuccess = false;
                String headerString = "";
                String resultString = "";

                try {
                    // An unknown or null encoding name throws here; the catch below turns it into
                    // onFail like any other failure.
                    Charset charset = Charset.forName(encoding);

                    // The same millisecond value limits the wait for a pooled connection, the
                    // connect and each socket read.
                    BasicHttpParams httpParameters = new BasicHttpParams();
                    // 연결 시도 제한시간 설정
                    ConnManagerParams.setTimeout(httpParameters, networkTimeout);
                    // 연결 제한시간 Connection TimeOut 설정
                    HttpConnectionParams.setConnectionTimeout(httpParameters, networkTimeout);
                    // Socket 제한시간 Socket TimeOut 설정
                    HttpConnectionParams.setSoTimeout(httpParameters, networkTimeout);
                    HttpProtocolParams.setVersion(httpParameters, HttpVersion.HTTP_1_1);
                    HttpProtocolParams.setContentCharset(httpParameters, encoding);

                    httpclient = new DefaultHttpClient(httpParameters);
                    HttpPost httppost = new HttpPost(stTargetUrl);
                    // Text parts and file names are encoded with the caller's charset.
                    MultipartEntity mpEntity = new MultipartEntity(HttpMultipartMode.BROWSER_COMPATIBLE, null, charset);
                    Iterator it;
                    // Headers are tried first as a JSON object; if that parse fails, the same
                    // string is read in the Parameters format. Values are URL-decoded, so
                    // {"X-Token":"a%20b"} sends the header X-Token: a b.
                    if(headers!=null && !headers.equals("")){
                        try {
                            JSONObject hparams = new JSONObject(headers);
                            it = hparams.keys();
                            while(it.hasNext()){
                                String key = (String)it.next();
                                String val = URLDecoder.decode(hparams.getString(key));
                                httppost.setHeader(key, val);
                            }
                        }
                        catch(JSONException e)
                        {
                            Parameters hparams = new Parameters(headers);
                            it = hparams.getParamKeys().iterator();
                            while(it.hasNext()){
                                String key = (String)it.next();
                                String val = URLDecoder.decode((String)hparams.getParam(key));
                                PLog.i("HttpHeaders", "HEADERS:["+key+"]=["+val+"]");
                                httppost.setHeader(key, val);
                            }
                        }
                    }

                    PLog.i("stParameters", "stParameters:[" + stParameters +"]");
                    // Form fields follow the same JSON-then-Parameters fallback as headers, but
                    // their values are added without URL decoding.
                    try{
                        JSONObject params = new JSONObject(stParameters);
                        it = params.keys();
                        while(it.hasNext()){
                            String key = (String)it.next();
                            String val = params.getString(key);
                            mpEntity.addPart(key, new StringBody(val, charset));
                        }
                    }
                    catch(JSONException e) {
                        Parameters params = new Parameters(stParameters);
                        it = params.getParamKeys().iterator();
                        while(it.hasNext()){
                            String key = (String)it.next();
                            String val = (String)params.getParam(key);
                            mpEntity.addPart(key, new StringBody(val, charset));
                        }
                    }

                    // 전송할 파일 목록
                    JSONArray jsonArr = new JSONArray(stJsonFilesInfo);
                    // Each entry must have name, localpath and mimetype; a missing key throws
                    // JSONException and fails the whole upload.
                    for (int i = 0; i < jsonArr.length(); i++) {
                        JSONObject jobj = jsonArr.getJSONObject(i);
                        String name = jobj.getString("name");
                        String localpath = jobj.getString("localpath");
                        String contentType = jobj.getString("mimetype");

                        localpath = IOUtils.getRealPath(callerActivity, localpath);

                        File sFile = new File(localpath.replace("file://", ""));

                        // The sum is the denominator for progress; File.length returns 0 for a
                        // path that does not exist.
                        totalFileSize += sFile.length();

                        String mimeType = contentType;
                        // An explicit mimetype is used as given; only "DEFAULT" or an empty value
                        // triggers detection from the extension.
                        if ("DEFAULT".equals(contentType) || TextUtils.isEmpty(contentType)) {
                            MimeTypeMap mtm = MimeTypeMap.getSingleton();   // 안드로이드 Mime Type
                            // Takes the text after the last dot, lowercased: "Report.PDF" gives
                            // "pdf". With no dot, lastIndexOf returns -1, so the whole lowercased
                            // name is used.
                            String fileExtension = sFile.getName().substring(sFile.getName().lastIndexOf(".") + 1, sFile.getName().length()).toLowerCase();
                            mimeType = mtm.getMimeTypeFromExtension(fileExtension);     // 확장자를 전송해서 마임타입을 가져오도록 한다.
                            // Android's map is consulted first; this table covers document formats
                            // it may not know, and anything else becomes application/octet-stream.
                            if(TextUtils.isEmpty(mimeType) == true) {   // 마임타입을 가져오지 못했다면 확장자로 다시 한번 이기종 포맷들의 마임 타입을 정의해본다.
                                if("hwp".equals(fileExtension) == true) {
                                    mimeType = "application/hwp";
                                }
                                else if("doc".equals(fileExtension) == true || "docx".equals(fileExtension) == true) {
                                    mimeType = "application/msword";
                                }
                                else if("xls".equals(fileExtension) == true || "xlsx".equals(fileExtension) == true || "xlsm".equals(fileExtension) == true) {
                                    mimeType = "application/vnd.ms-excel";
                                }
                                else if("ppt".equals(fileExtension) == true || "pptx".equals(fileExtension) == true) {
                                    mimeType = "application/vnd.ms-powerpoint";
                                }
                                else {
                                    mimeType = "application/octet-stream";
                                }
                            }
                        }
                        PLog.i("sFile", "mimeType:" + mimeType);
                        ContentBody cbFile = new FileBody(sFile, mimeType);
                        mpEntity.addPart(name, cbFile);
                    }

                    final long dTSize = totalFileSize;
                    // The multipart body also carries text fields and boundaries, so the counted
                    // bytes can exceed the file total; clamping keeps the percent at most 100.
                    // With 4000 bytes of files and 1000 sent, per is 25. With no files the total
                    // is 0, the ratio is NaN, and its int casts give 0.
                    CountingMultipartEntity countEntity = new CountingMultipartEntity(mpEntity, new TransferProgressListener() {
                        public void transferred(long num) {
                            if(num> dTSize){
                                num = dTSize;
                            }
                            float nowp = ((float) num/(float) dTSize) * 100;     // 진행율을 구한다.
                            PLog.i("HttpBianryTransManager", ">> transferred total[" + dTSize + "], sended["+ num + "], per["+(int) nowp+"]" );
                            if(bWillUseWebProgress){
                                // 콜백으로 진행율 전달
                                httpBanaryTransCallBackObj.onProgress((int)dTSize, (int)num, (int)(dTSize - num), (int) nowp);
                            }
                            else {
                                // A NaN ratio fails this comparison, so the dialog is left
                                // unchanged in that case.
                                if(nowp <= 100 && progressDialog != null) progressDialog.setProgress((int)nowp);
                            }
                        }
                    });
                    httppost.setEntity(countEntity);

                    // cookie setting
                    String strCookie = CookieManager.getInstance().getCookie(targetUrl);
                    if(strCookie != null) {
                        String[] keyValueSets = strCookie.split(";");
                        CookieStore cookieStore = ((DefaultHttpClient)httpclient).getCookieStore();
                        for(String cookie : keyValueSets) {
                            String[] keyValue = cookie.trim().split("=", 2);
                            String key = keyValue[0];

                            String value = "";
                            if(keyValue.length > 1)
                                value = keyValue[1];

                            String _domain = Uri.parse(targetUrl).getHost();

                            BasicClientCookie _cookie = new BasicClientCookie(key, value);
                            _cookie.setDomain(_domain);
                            _cookie.setPath("/");
                            ((DefaultHttpClient)httpclient).getCookieStore().addCookie(_cookie);
                            cookieStore.addCookie(_cookie);
                        }

                        HttpContext localContext = new BasicHttpContext();
                        localContext.setAttribute(ClientContext.COOKIE_STORE, cookieStore);
                        ((DefaultHttpClient)httpclient).setCookieStore(cookieStore);
                    }
                    // setHeader replaces any Cookie header that came from the headers argument
                    // with the stored session value.
                    String JSESSIONID = CommonLibUtil.getVariable("JSESSIONID", true);
                    if(!TextUtils.isEmpty(JSESSIONID)) {
                        httppost.setHeader("Cookie", JSESSIONID);
                    }

                    // 전송 진행
                    HttpResponse response = httpclient.execute(httppost);
                    PLog.i("HttpBianryTransManager", "Response :: " + response.toString());

                    // 응답 헤더의 쿠키 정보를 저장한다.
                    CommonLibUtil.setCookie(response.getAllHeaders());

                    int statusCode = response.getStatusLine().getStatusCode();
                    PLog.i("HttpBianryTransManager", "Response StatusCode:: " + statusCode );

                    // Only exactly 200 counts as success; any other status, including other 2xx
                    // codes, falls through to onFail with an empty error type.
                    if (statusCode == 200) {
                        isSuccess = true;

                        JSONArray headerArray = new JSONArray();
                        for (Header header : response.getAllHeaders()) {
                            JSONObject headerObject = new JSONObject();
                            headerObject.put(header.getName(), header.getValue());
                            headerArray.put(headerObject);
                        }
                        headerString = headerArray.toString();

                        // The body is always decoded as UTF-8, whatever encoding was requested.
                        // Lines are joined with no separator, so "a\nb" becomes "ab", and the
                        // result is trimmed.
                        BufferedReader r = new BufferedReader(new InputStreamReader(response.getEntity().getContent(), "UTF-8"));
                        StringBuilder s = new StringBuilder();
                        String sResponse;

                        if (r != null) {
                            while ((sResponse = r.readLine()) != null) {
                                s = s.append(sResponse);
                            }
                            PLog.i("HttpBianryTransManager", "Response String [" + s.toString().trim() + "]");
                            resultString = s.toString().trim();

                            r.close();
                        }
                    }

                } catch (Exception e) {
                    PLog.printTrace(e);
                    errType = RETURN_HTTP_FILE_UPLOAD_ERR;  // 전송도중 에러 발생시 전송실패로 처리한다.
                    // 전송 실패
                    if (httpBanaryTransCallBackObj != null) httpBanaryTransCallBackObj.onFail(errType);
                    cancelTrans();
                    return;
                }

                // java로 전송한 경우에도 cookie를 셋팅해 준다.
                if(httpclient != null && CommonLibHandler.getInstance().g_bUsingHttpCookie == true) {
                    CookieStore cookieStore = ((DefaultHttpClient)httpclient).getCookieStore();
                    if(cookieStore != null) {
                        List<org.apache.http.cookie.Cookie> cookies = cookieStore.getCookies();
                        if(cookies != null && !cookies.isEmpty()) {
                            CookieManager cookieManager = CookieManager.getInstance();
                            for(int i=0;i<cookies.size();i++) {
                                org.apache.http.cookie.Cookie sessionInfo = cookies.get(i);
                                String cookieString = sessionInfo.getName() + "=" + sessionInfo.getValue() +
                                        "; path=" + sessionInfo.getPath();
                                cookieManager.setCookie(sessionInfo.getDomain(), cookieString);
                                CookieSyncManager.getInstance().sync();
                            }
                            PLog.i("HttpBianryTransManager", "// Set Cookie Count [" + cookies.size() + "]");
                        }
                    }
                }

                // Dismisses the dialog and releases the connection before the caller is told the
                // result.
                cancelTrans();

                if (httpBanaryTransCallBackObj != null) {
                    // The captured copy is needed because isSuccess is reassigned and so cannot be
                    // read inside the Runnable.
                    boolean isSucc = isSuccess;

                    if (isSucc) {
                        httpBanaryTransCallBackObj.onSuccess(headerString, resultString);
                    } else {
                        httpBanaryTransCallBackObj.onFail(errType);
                    }

                    // 결과를 토스트로 표시
                    if (!bWillWaitResult) {
                        mHandler.post(new Runnable() {
                            @Override
                            public void run() {
                                if (isSucc) {
                                    Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), CommonLibUtil.getResourceString(callerActivity, "mp_success_file_upload"), Toast.LENGTH_LONG).show();
                                } else {
                                    Toast.makeText(CommonLibHandler.getInstance().getApplicationContext(), CommonLibUtil.getResourceString(callerActivity, "mp_fail_file_upload"), Toast.LENGTH_LONG).show();
                                }
                            }
                        });
                    }
                } // if
            } // run
        }.start();
    }

    /**
     * Instance initializers run before the constructor body, so this null is set before the worker
     * thread starts and assigns the client.
     */
    private HttpClient httpclient = null;
    final String CONNECTIVITY_CHANGE = "android.net.conn.CONNECTIVITY_CHANGE";

    // mime 타입 반환. Uri 가 아니라 특정 파일 일 경우
    public static String getMimeType(String fileUrl, Context ctx) throws java.io.IOException {
        Uri uri = Uri.parse("file://" + fileUrl);
        ContentResolver cR = ctx.getContentResolver();
        MimeTypeMap mime = MimeTypeMap.getSingleton();
        String type = mime.getExtensionFromMimeType(cR.getType(uri));
        return type;
    }

    /**
     * Can run twice, from the cancel listener and from the thread's end; clearing the field makes
     * the second call skip the shutdown.
     */
    private void cancelTrans() {
        if (bWillWaitResult) progressClear();
        if (httpclient != null) {
            httpclient.getConnectionManager().shutdown();
            httpclient = null;
        }
    }

    /**
     * The dismiss is wrapped in a try because it can throw if the dialog's window is already gone;
     * the field is nulled only when dismiss succeeds.
     */
    public void progressClear() {
        if (progressDialog != null) {
            try {
                progressDialog.dismiss();
                progressDialog = null;
            } catch (Exception e) {
                PLog.printTrace(e);
            }
        }
    }

}
