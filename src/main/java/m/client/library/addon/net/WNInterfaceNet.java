/*
 * Connects a web page to the native networking layer. Page requests, given as a JSON string or as
 * separate parameters, become a DataHandler plus NetReqOptions that are passed to the hosting
 * activity's requestData. Replies come back through wnResponseDataToWeb or
 * wnResponseSocketDataToWeb, which run javascript in the WebView on the UI thread. A reply whose
 * trCode equals the server's resource-update URI is handled natively: the app version is checked,
 * then update files are sorted and given to HttpAppUpdatingManager, or the page is told no files
 * are pending. The request side (wnRequestAppUpdating) and the reply side share the ucallBack,
 * extNativeCallBack, returnAppInfo and returnLoginInfo fields.
 */
package m.client.library.addon.net;

import android.util.Log;
import android.webkit.CookieManager;
import android.webkit.WebView;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;

import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.managers.HttpAppUpdatingManager;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.AESUtil;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.FileUtil;
import m.client.android.library.core.utils.Logger;
import m.client.android.library.core.utils.MD5Util;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.utils.Utils;
import m.client.android.library.core.view.AbstractActivity;
import m.client.android.library.core.view.MainActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Methods here run against the activity and WebView handed to the AbstractInterface constructor;
 * the response methods fall back to native callbacks when webView is null.
 */
public class WNInterfaceNet extends  AbstractInterface {

	public WNInterfaceNet(AbstractActivity callerObject, WebView view) {
		super(callerObject, view);
	}

	/**
	 * 패킷 전송
	 *
	 * @param request
	 */
	public synchronized String wn2NetHttpSend(String request) {
		// The returned string only reports whether the request was handed off (PROCESSING) or
		// failed (FAIL); the server's reply never appears in it and arrives later through
		// wnResponseDataToWeb.
		JSONObject _jsonObj = new JSONObject();
		String retargetURL = "";
		try {
			JSONObject reqInfo = new JSONObject(request);
			// getString throws JSONException for a missing key, so every key read below except
			// retargetURL is required; any missing one ends in the catch block and a FAIL result.
			String server = reqInfo.getString("server");

			String path = reqInfo.getString("path");
			String method = reqInfo.getString("method");
			String success = reqInfo.getString("success");
			// The error value is discarded; the read only makes the key mandatory.
			reqInfo.getString("error");
			String data = reqInfo.getString("data");
			String isEncrypt = reqInfo.getString("isEncrypt");
			String isIndicator = reqInfo.getString("isIndicator");
			String indicatorMessage = reqInfo.getString("indicatorMessage");
			String isDummy = reqInfo.getString("isDummy");

			// retargetURL is the only optional key and stays "" when absent.
			if(reqInfo.has("retargetURL")) {
				retargetURL = reqInfo.getString("retargetURL");
			}

			String isCancelable = reqInfo.getString("isCancelable");
			String tagId = reqInfo.getString("tagId");
			String timeout = reqInfo.getString("timeout");
			String userData = reqInfo.getString("userData");
			String href = reqInfo.getString("href");

			// Status is set before the timeout is parsed, so a non-numeric timeout such as "abc"
			// throws NumberFormatException and the catch block overwrites it with FAIL.
			_jsonObj.put("status", "PROCESSING");
			int time = Integer.parseInt(timeout);

			// Positions map as follows: server becomes targetServerName, path is sent as trCode,
			// success as the callback name, and method as restAction.
			this.wnRequestJsonDataToServer(server, path, success, data, isEncrypt, isIndicator, indicatorMessage,
					isDummy, retargetURL, isCancelable,
					tagId, time, userData, method, href);

		} catch (Exception e) {
			e.printStackTrace();
			try {
				// This also catches the RuntimeException that wnRequestJsonDataToServer throws
				// when building or sending the request fails.
				_jsonObj.put("status", "FAIL");
				_jsonObj.put("error", "wn2NetHttpSend failed.");
			} catch (JSONException ex) {
        ex.printStackTrace();
			}
			return _jsonObj.toString();
		}
		return _jsonObj.toString();
	}

	/**
	 * wnRequestJsonDataToServer (패킷전송)
	 * @param targetServerName : 설정정보중 url키를 기본 설정키외에 사용함.
	 * @param trCode : 반환되어 오는 값의 키를 대체함.(웹에서 트랜젝션 구분자로 사용하기 위함임.)
	 * @param callBackFuncName : 콜백 함수명 : 예) onSend
	 * @param jsonData : Objecct 형태의 유저 데이터
	 * @param isEncrypt : 암호화 처리(Y/N)
	 * @param isIndicator : 로딩바 출력(Y/N)
	 * @param indicatorMsg : 로딩바 출력 메시지
	 * @param  isDummy :  수신시 더미 전문을 제거할지 여부. (Y/N)
	 * @param  retargetUrl : 요청했던 함수의 호출URL에 대체(넘어감.)
	 * @param  cancelable : 로딩창 제어 여부 (Y/N)
	 * @param  tagId : 응답시 함께 전달되는 태그
	 * @param timeOut : 각전문의 시간이 설정
	 */
	public synchronized void wnRequestJsonDataToServer(String targetServerName, String trCode , String callBackFuncName, String jsonData, String isEncrypt, 
			String isIndicator, String indicatorMsg, String isDummy, String retargetUrl, String cancelable, String tagId, int timeOut, String userData, String restAction, String href)
	{
		try{
				// An empty jsonData string leaves dh null, so requestData receives no data handler
				// rather than an empty one.
				DataHandler dh = null;
				if ( jsonData.length() > 0)
					dh = new DataHandler(jsonData);

				// Each flag is true only for exactly "Y"; "y", "N" or "" all give false. The
				// receive template is always "" on this HTTP path.
				NetReqOptions  netReqOptions = new NetReqOptions(
						isEncrypt.equals("Y"), isIndicator.equals("Y"), 
						indicatorMsg, isDummy.equals("Y"), this.callerObject.getClassId(), 
						targetServerName, retargetUrl, "",  cancelable.equals("Y"), 
						tagId, timeOut,restAction,userData,href);
				
				//전송패킷 -> AbstractActivity
				this.callerObject.requestData(trCode, callBackFuncName, dh, netReqOptions);
		} catch(Exception ex){
			PLog.printTrace(ex);
			// Rethrowing lets wn2NetHttpSend report FAIL instead of PROCESSING.
			throw new RuntimeException(ex);
		}
	}



	/**
	 * Returns the string stored at key, or "" when obj is null or the key is absent or JSON null;
	 * a non-string value throws ClassCastException, which is not caught here and reaches the
	 * caller's catch block.
	 */
	private String getJsonObjectToString(JSONObject obj, String key, String backupVallue) {
		String _result = "";

		if(obj != null) {
			if(!obj.isNull(key)) {
				try {
					_result = (String)obj.get(key);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}

		if(_result == null) {
			_result = backupVallue;
		}

		return _result;
	}

	/**
	 * Compares dotted versions segment by segment. Segments that are both all digits are compared
	 * as BigInteger, so "10" ranks above "9" and long numbers cannot overflow; other segments are
	 * compared as plain strings. Example: "1.2.10" vs "1.2.9" stops at 10 vs 9 and returns a
	 * positive value.
	 */
	private static int compareVersionParts(String v1, String v2) {
		String[] p1 = v1.split("\\.");
		String[] p2 = v2.split("\\.");
		for (int i = 0; i < Math.min(p1.length, p2.length); i++) {
			int c;
			// Both segments must be all digits; "1a" vs "2" falls back to string order.
			if (p1[i].matches("\\d+") && p2[i].matches("\\d+")) {
				c = new BigInteger(p1[i]).compareTo(new BigInteger(p2[i]));
			} else {
				c = p1[i].compareTo(p2[i]);
			}
			if (c != 0) return c;
		}
		// When all shared segments are equal, the version with more segments is larger: "1.2" vs
		// "1.2.0" returns 2 - 3 = -1.
		return p1.length - p2.length;
	}

	/**
	 * 패킷 수신
	 * @param trCode
	 * @param callBackFuncName
	 * @param jsonData
	 * @param netReqOptions
	 */
	public void wnResponseDataToWeb(final String trCode , final String callBackFuncName, final String jsonData, final NetReqOptions netReqOptions)
	{
		// The catch below covers a null map or a non-String value, and either case leaves the
		// default URI in place.
		HashMap<String, Object> selectedNetInfo = this.commHandle.getSelectedNetInfo(netReqOptions.targetServerName);
		String resourceUpdateUri = "rsc.auto_update";
		try {
			resourceUpdateUri = (String) selectedNetInfo.get("RESOURCEUPDATEURI");
			if(resourceUpdateUri == null || resourceUpdateUri.length() < 1) {
				resourceUpdateUri = "rsc.auto_update";
			}
		} catch (Exception e) {
			PLog.i("NAVITE_INTERFACE", e.toString());
		}

		// Only the reply to the resource-update request takes this branch; every other trCode is
		// forwarded to the page in the else branch.
		if(trCode.equals(resourceUpdateUri))// 설정 항목 내에서 값을 비교하여 처리함.
		{
			// APP ver 응답인데 up Data가 있으면 app update를 실행 하도록 한다
			try 
			{

				JSONObject resJsonObj = new JSONObject(jsonData);
				JSONObject returnData = new JSONObject();
        // returnAppInfo is the parsed reply object itself, so the puts below enrich the same
        // object that the UI-thread callbacks later serialize.
        returnAppInfo = resJsonObj;

        boolean isLoginUpdate = false;
        if(resJsonObj.has("loginInfo")) {
          isLoginUpdate = true;
          returnLoginInfo = (JSONObject)resJsonObj.getJSONObject("loginInfo");
        }


        // 콜백 등록
        if(ucallBack == null) {
          // A callback is created only when none exists yet, so a later reply with a different
          // isLoginUpdate keeps the earlier callback.
          ucallBack = createResUpdateCallback(isLoginUpdate);
        }
				JSONObject appVersionInfo = null;
				JSONObject noticeInfo = null;

				Object jsonObject = null;
				if(resJsonObj.has("app_version_info")) {
					jsonObject = resJsonObj.get("app_version_info");
				} else {
					Logger.e("*************** app_version_info is null ***************");
				}

				// app_version_info may be an object or an array; for an array, only its first
				// element is used.
				if(jsonObject != null) {
					if(jsonObject instanceof JSONObject) {
						appVersionInfo = (JSONObject)resJsonObj.get("app_version_info");
					} else {
						JSONArray objArray = (JSONArray)resJsonObj.get("app_version_info");
						appVersionInfo = (JSONObject)objArray.get(0);
					}
				}

				if(!resJsonObj.isNull("notice")) {
					noticeInfo = (JSONObject)resJsonObj.get("notice");
				}

				// The installed app's version, compared below with the server's required version.
				String clinetAppVersion = Utils.getAppVersion(callerObject);
				String currentAppVersion = getJsonObjectToString(appVersionInfo,"current_app_version","");
				String requiredAppVersion = getJsonObjectToString(appVersionInfo,"required_app_version","");
				String downloadMarketUrl = getJsonObjectToString(appVersionInfo,"download_market_url","");



				returnData.put("client_app_version", clinetAppVersion);
				returnData.put("current_app_version", currentAppVersion);
				returnData.put("required_app_version", requiredAppVersion);
				returnData.put("download_market_url", downloadMarketUrl);

        // The version fields are stored twice: in a nested app_version_info object and, below, at
        // the top level of returnAppInfo.
        returnAppInfo.put("app_version_info", returnData);

				if(noticeInfo != null) {
          returnAppInfo.put("notice", noticeInfo);
				}

				if(resJsonObj.has("notice_list")) {
          returnAppInfo.put("notice_list", resJsonObj.get("notice_list"));
        }


        returnAppInfo.put("client_app_version", clinetAppVersion);
        returnAppInfo.put("current_app_version", currentAppVersion);
        returnAppInfo.put("required_app_version", requiredAppVersion);
        returnAppInfo.put("download_market_url", downloadMarketUrl);

				// A positive result other than 99 is treated as a forced app update. Any other
				// result, including 99, continues to the resource-file step.
				int compareversion = Utils.compareToVersion( clinetAppVersion, requiredAppVersion);

				if(  compareversion>0&&compareversion!=99)
				{
					final boolean isLoginUpdateCopy = isLoginUpdate;
					this.callerObject.runOnUiThread(new Runnable()
					{
						@Override
						public void run()
						{

              // With a WebView the page callback receives the data; without one, the native
              // callback registered through wnRequestAppUpdating receives the same status and JSON
              // text.
              if(webView != null)
              {

                if(isLoginUpdateCopy) {
                  // JSONObject.quote turns the JSON text into a javascript string literal, which
                  // JSON.parse converts back into an object on the page.
                  webView.loadUrl("javascript:CBLoginUpdateResourceFiles('" + "FORCED_APP_UPDATING', " +
                      "JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + ")," +
                      " JSON.parse(" + JSONObject.quote(returnLoginInfo.toString()) + "));");
                } else {
                  webView.loadUrl("javascript:CBUpdateResourceFiles('" + "FORCED_APP_UPDATING' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "));");
                }

							} else {
								//Native구현체에서 콜백 리스너 처리
                extNativeCallBack.cbUpdateResourceFiles("FORCED_APP_UPDATING", returnAppInfo.toString());
							}
						}
					}); 
					// Returning here skips the resource-file block, so no files are downloaded
					// while a forced app update is pending.
					return; //즉시 종료

				}
			}
			catch (Exception e)
			{
        // A failure anywhere in the version check is only logged; processing still continues to
        // the resource-file block below.
        e.printStackTrace();
				PLog.i("NAVITE_INTERFACE", "APP VERSION CHECK AUTO_UPDATE를 지원하지 않습니다.");

			}

			try 
			{
				// The flag is set before parsing, so it stays true even if the rest of this block
				// fails.
				this.commHandle.g_bIsCheckedLicense = true;
				// The reply is parsed again on its own, so a failure in the version block does not
				// prevent this step.
				JSONObject resJsonObj = new JSONObject(jsonData);
				JSONArray arrUpdateFiles = new JSONArray();
				// A reply without update_files yields an empty array and takes the no-files branch
				// below.
				if (resJsonObj.has("update_files")) {
					arrUpdateFiles = (JSONArray) resJsonObj.get("update_files");
				}

        boolean isLoginUpdate = false;
        if(resJsonObj.has("loginInfo")) {
          isLoginUpdate = true;
          returnLoginInfo = (JSONObject)resJsonObj.getJSONObject("loginInfo");
        }

				// The files are copied into a Java array so that Arrays.sort can order them.
				JSONObject[] arrNewFile = new JSONObject[arrUpdateFiles.length()];
				for(int i=0; i<arrUpdateFiles.length(); i++)
					arrNewFile[i] = arrUpdateFiles.getJSONObject(i);


				//  ** 업데이트할 리소스 버전순으로 정렬필요함 ** //
				Arrays.sort(arrNewFile, new Comparator<JSONObject>() {


					@Override
					public int compare(JSONObject event1, JSONObject event2) {
		                String e1= null,e2= null;
		                try {

						e1=event1.getString("version");
						e2=event2.getString("version");
					} catch (Exception e) 
					{
					} 

		                // Files are ordered by ascending version: "1.0.10", "1.0.2", "1.0.9" sort
		                // to 1.0.2, 1.0.9, 1.0.10.
		                return compareVersionParts(e1, e2);

					}
				});

				// With files pending, the sorted list, root directory, server name and shared
				// ucallBack go to HttpAppUpdatingManager; otherwise the page or the native
				// callback is notified directly.
				if ( arrNewFile.length > 0 )
					new HttpAppUpdatingManager(arrNewFile, this.commHandle.g_strRootDir, netReqOptions.targetServerName, ucallBack, callerObject);
				else {

					final boolean isLoginUpdateCopy = isLoginUpdate;
					this.callerObject.runOnUiThread(new Runnable()
					{
						@Override
						public void run() 
						{

							// startPageUpdateFlag selects SUCCESS_AND_REFRESH instead of SUCCESS
							// for one notification.
							if( commHandle.startPageUpdateFlag ) {
                if(webView != null) {
                  if(isLoginUpdateCopy) {
                    webView.loadUrl("javascript:CBLoginUpdateResourceFiles('" + "SUCCESS_AND_REFRESH' ,"
                      + " JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "),"
                      + " JSON.parse(" + JSONObject.quote(returnLoginInfo.toString()) + "));");
                  } else {
                    webView.loadUrl("javascript:CBUpdateResourceFiles('" + "SUCCESS_AND_REFRESH' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "));");
                  }
                } else {
                    extNativeCallBack.cbUpdateResourceFiles("SUCCESS_AND_REFRESH", returnAppInfo.toString());
                }

								// The flag is cleared on the UI thread after the first
								// notification, so later no-update replies report plain SUCCESS.
								commHandle.startPageUpdateFlag = false;

							} else {
                if(webView != null)
                {
                  if(isLoginUpdateCopy) {
                    webView.loadUrl("javascript:CBLoginUpdateResourceFiles('" + "SUCCESS' ," +
                        " JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + ")," +
                        " JSON.parse(" + JSONObject.quote(returnLoginInfo.toString()) + "));");
                  } else {
                    webView.loadUrl("javascript:CBUpdateResourceFiles('" + "SUCCESS' , JSON.parse(" + JSONObject.quote(returnAppInfo.toString()) + "));");
                  }

                } else {
                  //Native구현체에서 콜백 리스너 처리
                  extNativeCallBack.cbUpdateResourceFiles("SUCCESS", returnAppInfo.toString());
                }
							}
						}
					});
				}
			}
			catch (Exception e) 
			{
				PLog.printTrace(e);
				// Errors in the file step are only logged; no callback is fired.
				PLog.i("NAVITE_INTERFACE", "Resource Update 중 오류가 발생하였습니다.");
			}
		}
		else
		{
			// 내부 익명 스레드 사용시 파라미터는 반드시 final 이어야 함
			this.callerObject.runOnUiThread(new Runnable()
			{
				@Override
				public void run() 
				{
					String tagId = "";
					String userData = "{}";

					// Without options, the page receives an empty tag and "{}" as user data.
					if ( netReqOptions != null ) {
						tagId = netReqOptions.tagId;
						userData = netReqOptions.userData;

					}

					StringBuffer sbuff = new StringBuffer();
					//			javascript:WNResponseJsonDataFromServer(string, function, object json, string tagId, object userData)
					sbuff.append("javascript:setTimeout( function() {");
					// trCode, jsonData, tagId and userData are inserted as quoted string literals,
					// but callBackFuncName is inserted as written, so it must be a valid
					// javascript expression such as a function name.
					sbuff.append(	"WNResponseJsonDataFromServer(" + JSONObject.quote(trCode) + ", " +
							callBackFuncName + ", " + JSONObject.quote(jsonData) +", " + JSONObject.quote(tagId) + ", " + JSONObject.quote(userData) + ");" );
					// The page call is wrapped in a 500 ms javascript setTimeout.
					sbuff.append("}, 500);");

					//웹뷰에 해당 결과 리턴
					if(webView != null)
					{
						// When this interface has no WebView, the result goes to the
						// MainActivity's WebView if one exists; otherwise it is dropped.
						webView.loadUrl(sbuff.toString());
					} else {
						//Native구현체에서 콜백 리스너 처리
						if(callerObject instanceof MainActivity && ((MainActivity)callerObject).getWebView() != null) {
							((MainActivity) callerObject).getWebView().loadUrl(sbuff.toString());
						}
					}
				}
			});
		}

	}
	/**
	 * 패킷 수신
	 * @param trCode
	 * @param callBackFuncName
	 * @param jsonData
	 * @param netReqOptions
	 */
	public void wnResponseSocketDataToWeb(final String trCode , final String callBackFuncName, final String jsonData, final NetReqOptions netReqOptions)
	{
		// 내부 익명 스레드 사용시 파라미터는 반드시 final 이어야 함
		this.callerObject.runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				String tagId = "";
				String userData = "{}";

				if ( netReqOptions != null ) {
					tagId = netReqOptions.tagId;
					userData = netReqOptions.userData;

				}

				// Built like the HTTP reply, but it calls WNResponseSocketDataFromServer
				// immediately, with no setTimeout delay.
				StringBuffer sbuff = new StringBuffer();
				//			javascript:WNResponseSocketDataFromServer(string, function, object json, string tagId, object userData)
				sbuff.append("javascript:WNResponseSocketDataFromServer(" + JSONObject.quote(trCode) + ", " +
						callBackFuncName + ", " + JSONObject.quote(jsonData) +", " + JSONObject.quote(tagId) + ", " + JSONObject.quote(userData) + ");" );

				//웹뷰에 해당 결과 리턴
				if(webView != null)
				{
					webView.loadUrl(sbuff.toString());
				} else {
					//Native구현체에서 콜백 리스너 처리
					if(callerObject instanceof MainActivity && ((MainActivity)callerObject).getWebView() != null) {
						((MainActivity) callerObject).getWebView().loadUrl(sbuff.toString());
					}
				}
			}
		});

	}
	/**
	 * Convenience entry that fixes isDummy to "N" and retargetUrl to "", then logs the server name
	 * and user data to standard output.
	 */
	public synchronized void WNRequestSocketDataToServer(
			String targetServerName,
			String trCode,
			String callBackFuncName,
			String packetData,
			String recvTempleteData,
			String isEncrypt,
			String isIndicator,
			String indicatorMsg,
			String cancelable,
			String tagid, String userData)
	{

		this.wnRequestSocketDataToServer(targetServerName, trCode, callBackFuncName, packetData,recvTempleteData,  isEncrypt, isIndicator, indicatorMsg, "N", "", cancelable, tagid, userData);
		System.out.println("targetServerName: " + targetServerName);
		System.out.println("userData: " + userData);

	}

	/**
	 * wnRequestSocketDataToServer (패킷전송)
	 * @param targetServerName : 설정정보중 url키를 기본 설정키외에 사용함.
	 * @param trCode : 반환되어 오는 값의 키를 대체함.(웹에서 트랜젝션 구분자로 사용하기 위함임.)
	 * @param callBackFuncName : 콜백 함수명 : 예) onSend
	 * @param packetData : Objecct 형태의 유저 데이터
	 * @param recvTempleteData : 수신에 대한 템플릿
	 * @param isEncrypt : 암호화 처리(Y/N)
	 * @param isIndicator : 로딩바 출력(Y/N)
	 * @param indicatorMsg : 로딩바 출력 메시지
	 * @param  cancelable : 로딩창 제어 여부 (Y/N)
	 * @param  tagid : 응답시 함께 전달되는 태그
	 * @param  userData : 응답시 함께 전달되는 유저 데이터
	 */
	public synchronized void wnRequestSocketDataToServer(
			String targetServerName,
			String trCode,
			String callBackFuncName,
			String packetData,
			String recvTempleteData,
			String isEncrypt,
			String isIndicator,
			String indicatorMsg,
			String isDummy,
			String retargetUrl,
			String cancelable,
			String tagid, String userData)
	{
		try
		{

			DataHandler dh = null;
			// An empty packetData leaves the data handler null, as on the HTTP path.
			if ( packetData.length() > 0)
				dh = new DataHandler(packetData);

			// Socket requests always use timeout -1, method POST and an empty href, and they pass
			// recvTempleteData as the receive template.
			NetReqOptions optionData = new NetReqOptions(
					isEncrypt.equals("Y"), isIndicator.equals("Y"), indicatorMsg,
					isDummy.equals("Y"), this.callerObject.getClassId(),
					targetServerName, retargetUrl, recvTempleteData, cancelable.equals("Y"),
					tagid, -1, "POST", userData,"");

			//전송패킷 -> AbstractActivity
			this.callerObject.requestData(trCode, callBackFuncName, dh, optionData);
		} catch(Exception ex){
			// Failures here are only logged and not rethrown, unlike wnRequestJsonDataToServer.
			PLog.printTrace(ex);
		}
	}


	/**
	 * 쿠키 삭제
	 */
	public synchronized String wn2NetCookieClear() {
		JSONObject _jsonObj = new JSONObject();

		try {
			// All WebView cookies are removed, and the stored JSESSIONID variable is cleared
			// alongside them.
			CookieManager.getInstance().removeAllCookie();

			CommonLibUtil.setVariable("JSESSIONID", "", true);

			_jsonObj.put("status", "SUCCESS");

		} catch (JSONException e1) {
			try {
				_jsonObj.put("status", "FAIL");
				_jsonObj.put("error", "wn2NetCookieClear failed.");
			} catch (JSONException e) {
			e.printStackTrace();
			}
		}

		return _jsonObj.toString();
	}


	/**
	 * 저장된 리소스 버전을 기본 앱 버전으로 되돌린다.
	 */
	public void wnResetResourceVersion() {
		// The old version is read only for the log line. The stored resource version goes back to
		// the default app version, and the version list is emptied.
		String ver = CommonLibUtil.getConfigInfomation("CF_CURRENT_VERSION", this.callerObject);
		PLog.i("ResetResourceVersion", "CF_CURRENT_VERSION [" + ver + "] to [" + this.commHandle.g_strDefaultAppVersion + "]");
		CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION", this.commHandle.g_strDefaultAppVersion, this.callerObject);
		CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION_LIST", "", this.callerObject);
	}

	/**
	 * 설정된 업데이트 서버로 리소스 업데이트를 요청한다.
	 */
	public void wn2NetResUpdate() {
		// Uses the configured update server and deploy mode, with no native callback, the server's
		// configured URI and the default "C" callback.
		wnRequestAppUpdating( this.commHandle.m_strUpdateServerName, this.commHandle.g_bDeployMode, null, "", "", "");
	}

	/**
	* version체크한다.
	* @param targetServerName
	* @param mode
	*/
	public void wnRequestAppUpdating( String targetServerName, String mode) {
		wnRequestAppUpdating( targetServerName, mode, null, "", "", "");
	}
	
	public void wnLoginUpdateResources(String targetServerName, String loginJsonData) {
		// A non-empty loginJsonData switches the request body to loginInfo plus
		// update_check_files, instead of a single version.
		wnRequestAppUpdating( targetServerName, "", null, "", "", loginJsonData);
	}

  /**
   * version체크한다.
   * @param inputJsonData
   */
  public void wnRequestAppVersion( String inputJsonData) {

    try{

      // targetServerName, mode and callbackFunction are all required; any missing key is swallowed
      // by the empty catch block, and no request is sent.
      JSONObject inputData = new JSONObject(inputJsonData);
      String  targetServerName = inputData.getString("targetServerName");
      String mode = inputData.getString("mode");
      String upDateUrl = "/rest/api/res/version";

      String callbackFunction = inputData.getString("callbackFunction");
      wnRequestAppUpdating( targetServerName, mode, null, upDateUrl, callbackFunction, "");

    }catch (Exception e) {

    }


  }

	/**
	 * version체크한다.
	 * @param targetServerName
	 * @param mode
	 */
	public void wnRequestAppUpdating( String targetServerName, String mode, CommonLibUtil.ResourceApdateCallBack extCallBack) {
		wnRequestAppUpdating( targetServerName, mode, extCallBack, "", "", "");
	}
	
	/**
	 * 리소스 업데이트 요청.</br> (version체크한다)
	 * @param targetServerName
	 * @param mode
	 */
	public void wnRequestAppUpdating( String targetServerName, String mode, CommonLibUtil.ResourceApdateCallBack extCallBack, String upDateUrl, String callbackFunction, String loginJsonData)
	{
    // Only a non-empty loginJsonData makes this a login update; null or "" sends a plain version
    // check.
    boolean isLogin = false;

    if(loginJsonData != null && loginJsonData.length() > 0) {
      isLogin = true;
    }
		Log.i("UpdateResource", "Start updating resource files..");


		// The native callback is replaced on every call, including with null, and the reply
		// handler uses whichever callback was set last.
		extNativeCallBack = extCallBack;

		// 콜백 등록
		if ( ucallBack == null )
			ucallBack = createResUpdateCallback(isLogin);

		try 
		{
			
			// Integrity check: the MD5 of the license asset is compared case-insensitively with
			// g_strLMD5. A mismatch fails with BROKEN_INTEGRITY_OF_LICENSE, and a failed read
			// reaches the outer catch as LICENSE_IS_NOT_EXISTENCE.
			byte[] fileBytes = FileUtil.readFileFromAsset(this.callerObject, this.commHandle.g_strLicenseFilePath);
			if ( this.commHandle.g_strLMD5.toUpperCase().equals(MD5Util.getMD5Hash(fileBytes).toUpperCase()) )
			{

				try 
				{
					String currentVer = CommonLibUtil.getVariableFromStorage("CF_CURRENT_VERSION", this.callerObject.getApplicationContext());
					
					String partitioncount = CommonLibUtil.getVariableFromStorage("CF_CURRENT_PARTITION_COUNT", this.callerObject.getApplicationContext());
					// An empty stored partition count is initialised and saved as "0"; a
					// non-numeric value makes parseInt throw, which leads to NORMAL_ERROR.
					if( partitioncount.equals("") ) 
					{
						partitioncount = "0";
						CommonLibUtil.setVariableToStorage("CF_CURRENT_PARTITION_COUNT", partitioncount, this.callerObject);
					}
					gUpdatedpartitionCount = Integer.parseInt(partitioncount);
					PLog.i("UpdateResource", "CF_CURRENT_VERSION [" + currentVer + "]");

					PLog.i("UpdateResource", "CF_CURRENT_VERSION [" + currentVer + "]");
					PLog.i("UpdateResource_partition_count", "CF_CURRENT_PARTITION_COUNT [" + partitioncount + "]");

					
					// 운영모드를 체크한다[1이면 운영, 0이면 개발].
					String deploy = "1";
					// The mode argument is checked first; anything other than DEV or REAL leaves
					// the default "1".
					if(mode.trim().toUpperCase().equals("DEV"))
						deploy = "0";
					else if(mode.trim().toUpperCase().equals("REAL"))
						deploy = "1";


					// The configured deploy mode is checked second, so it overrides the argument:
					// mode "dev" with g_bDeployMode "REAL" gives "1".
					if(this.commHandle.g_bDeployMode.trim().toUpperCase().equals("DEV"))
						deploy = "0";
					else if(this.commHandle.g_bDeployMode.trim().toUpperCase().equals("REAL"))
						deploy = "1";

					PLog.i("UpdateResource", "deploy [" + deploy + "]");
					
					//reponse Key 생성..
					String indexStr = this.commHandle.g_arrDummy.replace("[", "").replace("]", "");
					String [] arrStr = indexStr.split(",");
					String g_strSN = this.commHandle.g_strSN;
					
					// 랜덤 문자열 + SN
					String rsp = Utils.getRandomString(16) + this.commHandle.g_strSN;
					
					AESUtil coder = new AESUtil();
					PLog.d("AESUtil", "rsp:::: string:: " + rsp );
					rsp = coder.encrypt(rsp); // 암호화
					PLog.d("AESUtil", "rsp:::: " + rsp + " arrStr.length:: " + arrStr.length);

					JSONObject jsonObj =  new JSONObject();


					// Login requests send loginInfo and the stored version list; other requests
					// send only the current resource version.
					if(isLogin) {
						JSONObject jsloginObj =  new JSONObject(loginJsonData);

						jsonObj.put("loginInfo",  jsloginObj);
						// version 파일들 담아서 보냄
						String verList = CommonLibUtil.getVariableFromStorage("CF_CURRENT_VERSION_LIST", this.callerObject.getApplicationContext());
						// A missing or empty version list is saved as "[]" so that the JSONArray
						// parse below succeeds.
						if(verList == null || verList.length() < 1) {
							verList = "[]";
							CommonLibUtil.setConfigInfomation("CF_CURRENT_VERSION_LIST", verList, this.callerObject);
						}

						JSONArray versionObj = new JSONArray(verList);

						jsonObj.put("update_check_files",  versionObj);
					} else {
						jsonObj.put("version",  currentVer);
					}

					jsonObj.put("deploy",  deploy);
					jsonObj.put("rsp",  rsp);

					PLog.i("IF", "Request infos[" + jsonObj.toString() + "]");
					HashMap<String, Object> selectedNetInfo = this.commHandle.getSelectedNetInfo(targetServerName);
					String resourceUpdateUri = "rsc.auto_update";
					String method = "POST";
					try {

						// URI precedence: an explicit upDateUrl first, then the server's
						// RESOURCEUPDATEURI, then the "rsc.auto_update" default.
						if(upDateUrl != null && upDateUrl.length() > 0) {
							resourceUpdateUri = upDateUrl;
						} else {
							resourceUpdateUri = (String) selectedNetInfo.get("RESOURCEUPDATEURI");
						}

						if(resourceUpdateUri == null || resourceUpdateUri.length() < 1) {
							resourceUpdateUri = "rsc.auto_update";
						}
					} catch (Exception e) {
						PLog.i("NAVITE_INTERFACE", e.toString());
					}

					DataHandler sd = new DataHandler(jsonObj.toString());
					// Update checks are unencrypted, show no indicator, are cancelable, and use
					// timeout -1 with POST and "{}" as user data.
					NetReqOptions  netReqOptions = new NetReqOptions(false, false,
							CommonLibUtil.getResourceString(this.callerObject, "mp_addon_net_ext_resource_update_checking"),
							false, this.callerObject.getClassId(), targetServerName, "", "", true, "", -1, method, "{}","");

					// The given callback is used only when both a custom URL and a callback name
					// are non-empty; otherwise the fixed callback "C" is sent.
					if(upDateUrl != null && upDateUrl.length() >0  && callbackFunction != null && callbackFunction.length() > 0) {
						// 파라미터로 받은 업데이트 URL과 콜백으로 요청
						this.callerObject.requestData(resourceUpdateUri, callbackFunction, sd, netReqOptions);
					} else {
						//Json형태의 요청
						this.callerObject.requestData(resourceUpdateUri, "C", sd, netReqOptions);
					}
				}
				catch (Exception e) {
					e.printStackTrace();
					// Any failure while building or sending the request is reported through the
					// shared callback as NORMAL_ERROR.
					ucallBack.onFail("NORMAL_ERROR", e);
					return;
				}
			}
			else
			{ 
				ucallBack.onFail("BROKEN_INTEGRITY_OF_LICENSE", null);
				return;
			}
		}
		catch(Exception e)
		{
      e.printStackTrace();
			ucallBack.onFail("LICENSE_IS_NOT_EXISTENCE", e);
		}
	}
}
