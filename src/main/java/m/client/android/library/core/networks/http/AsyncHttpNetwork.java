/*
 * Sends HTTP requests through one shared AsyncHttpClient and passes results to the abstract
 * callbacks a subclass provides. initFoundationInfo stores the base URL, agent, timeout and
 * encoding. connect then creates or reuses the client and seeds its cookie store, either from the
 * previous client or from the WebView CookieManager. requestAndReceiveData builds header and body
 * parameters, folds the URL query string into the body, and picks the HTTP method from the
 * options. On success, client cookies are copied into the CookieManager before getResponseData
 * runs; failures go to handlingError. connect must run first, because requestAndReceiveData uses
 * httpClient directly.
 */
package m.client.android.library.core.networks.http;

import android.net.Uri;
import android.text.TextUtils;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import java.io.BufferedReader;
import java.io.OutputStreamWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.List;
import java.util.Timer;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.common.DataHandler;
import m.client.android.library.core.common.LibDefinitions;
import m.client.android.library.core.common.Parameters;
import m.client.android.library.core.lws.utility.Utility;
import m.client.android.library.core.model.NetReqOptions;
import m.client.android.library.core.utils.CommonLibUtil;
import m.client.android.library.core.utils.PLog;

import org.apache.http.Header;
import org.apache.http.client.CookieStore;
import org.apache.http.client.protocol.ClientContext;
import org.apache.http.cookie.Cookie;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.cookie.BasicClientCookie;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;
import org.json.JSONObject;

public abstract class AsyncHttpNetwork{
	private final String CLASS_TAG = "NETWORK_PROCESSING";
	protected AsyncHttpClient httpClient = null;
	protected String _agent = null;
	protected String _defaultConnectionURL = null;
	protected int _timeout = 0;
	protected String _encoding = null;
	protected String _resourceUpdateUri = null;
	private int connectionCount = -1;
	Timer wTimer = null;

	/**
	 * When true, each connect shuts down the existing client and builds a fresh one, carrying its
	 * cookie store over to the new client.
	 */
	protected boolean oneTimeConnectClient = false;
	protected boolean m_useUnTrustedCert = false;
	protected boolean m_sniSetupMode = false;
	protected boolean m_redirectEnabled = true;
	
	protected void setUpSniMode( boolean p_setup ){
		m_sniSetupMode = p_setup;
	}
	
	protected void enableRedirectHandler(boolean p_redirectEnabled){
		m_redirectEnabled = p_redirectEnabled;
	}
	
	/**
	 * Only a call made while the base URL is null takes effect. Later calls change nothing unless
	 * the URL has been set back to null through resetConnectionUrl.
	 */
	public void initFoundationInfo(String connURL, String userAgent, int timeout, String encoding, String fwuri){
		if(_defaultConnectionURL == null  ){
			_defaultConnectionURL = connURL;
			_agent = userAgent;
			_timeout = timeout;
			_encoding = encoding;
			_resourceUpdateUri = fwuri;
		}
	}

	/**
	 * Returns false after reporting error 9996 and calling disconnect when no network is
	 * available. Otherwise it returns true with httpClient ready and cookies seeded.
	 */
	public boolean connect(int PocketSeq){		
		CookieStore cookies = null;		
		
		boolean isNetworkOK = CommonLibUtil.isAvailableNetwork();
		if(isNetworkOK){
			if(!oneTimeConnectClient){
				if(httpClient != null ){
					PLog.i(CLASS_TAG, "// Network connection pool is already created");
					// The reused client keeps its own store. Capturing it makes setCookieSync skip
					// the CookieManager import.
					cookies = httpClient.getHttpClient().getCookieStore();
				}else{
					httpClient = new AsyncHttpClient(_agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled);
				}
			}else{
				if(httpClient != null ){
					PLog.i(CLASS_TAG, "// Network connection pool is already created");
					cookies = httpClient.getHttpClient().getCookieStore();
					// The old connection manager is shut down before the replacement is built.
					// Only the captured cookie store survives the swap.
					httpClient.getHttpClient().getConnectionManager().shutdown();
					httpClient = null;
				}
				httpClient = new AsyncHttpClient(_agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled);
			}
			// cookies is null only when a client was newly built with no predecessor. In that case
			// the store is filled from the CookieManager instead.
			setCookieSync(cookies);			
			return true;
		}else{
			handlingError(9996, LibDefinitions.messages.ERROR_MSG_CANT_FIND_NETWORK, PocketSeq);
			disconnect();
			return false;
		}
	}

	/**
	 * Affects later empty-URL requests and cookie seeding for the next new client. An existing
	 * client is not rebuilt.
	 */
	public void resetConnectionUrl(String url){
		_defaultConnectionURL = url;
	}

	public String getConnectionUrl(){
		return _defaultConnectionURL;
	}

	/**
	 * After this, the next connect builds a new client with no cookie store to carry over, so
	 * cookies are seeded from the CookieManager again.
	 */
	public void netDisconnect(){
		if(httpClient != null){
			httpClient.disconnect();
			httpClient = null;
		}
	}

	public abstract void disconnect();


	private void setCookieSync(CookieStore cookies){
		if( cookies != null )
			httpClient.getHttpClient().setCookieStore( cookies ); //Copy from exist cookie store
		else{
			// Otherwise, get current cookies from the CookieManager.
			String strCookie = CookieManager.getInstance().getCookie(_defaultConnectionURL);

			if ( strCookie != null) {		
				// The CookieManager returns one string such as "JSESSIONID=abc; lang=ko", which
				// splits into the pairs "JSESSIONID=abc" and " lang=ko"; trim removes the leading
				// space. A pair "a=b=c" gives key "a" and value "b=c".
				String[] keyValueSets = strCookie.split(";");
				CookieStore mCookieStore = httpClient.getHttpClient().getCookieStore();
				for (String keyValue : keyValueSets) {
					// A pair without '=' gets an empty value. Everything after the first '=' becomes
					// the value.
					String[] keyValue_ = keyValue.trim().split("=", 2);
					String setKey = keyValue_[0];
					String setValue = "";
					if(keyValue_.length > 1)
						setValue = keyValue_[1];

					// The CookieManager string carries no domain or path, so every imported cookie
					// gets the base URL's host and path "/".
					String domain = Uri.parse(_defaultConnectionURL).getHost();

					BasicClientCookie _cookie = new BasicClientCookie(setKey, setValue);

					_cookie.setDomain(domain);
					_cookie.setPath("/");		

					httpClient.getHttpClient().getCookieStore().addCookie(_cookie);
					mCookieStore.addCookie(_cookie);
				}
				HttpContext ctx = new BasicHttpContext();
				ctx.setAttribute(ClientContext.COOKIE_STORE, mCookieStore);
				httpClient.setCookieStore( mCookieStore );
			}
		}
	}
	

	public abstract JSONObject setRequestHeader(String url, int PocketSeq, NetReqOptions netReqOpts);
	public abstract JSONObject setRequestHttpHeader(String connUrl, NetReqOptions netReqoptions, int PocketSeq);
	public abstract String setRequestData(JSONObject http_header, DataHandler datahandler, NetReqOptions netReqoptions, int PocketSeq);


	/**
	 * handleHttpHeader supplies one header per JSON key. The request is sent asynchronously, and
	 * its outcome arrives later through getResponseData or handlingError with the same PocketSeq.
	 */
	public void requestAndReceiveData(String connUrl, JSONObject handleHttpHeader, RequestParams entityParams, String entityBody, NetReqOptions netReqOptions, final int PocketSeq){

		RequestParams httpHeadParams = new RequestParams(_encoding);
		Iterator<String> httpheadKeys = handleHttpHeader.keys();
		try{
			if(httpheadKeys == null){
				PLog.i(CLASS_TAG, "// httpheadKeys is null");
				handlingError(9997, LibDefinitions.messages.ERROR_MSG_INTERNAL_NETWORK, PocketSeq);
				return;
			}
			while(httpheadKeys.hasNext()){
				String key = httpheadKeys.next();
				String cont = handleHttpHeader.getString(key);
				httpHeadParams.put(key, cont);
			}
			// When a JSESSIONID variable is stored, it is also sent as a Cookie header.
			if(!TextUtils.isEmpty(CommonLibUtil.getVariable( "JSESSIONID", true)))
				httpHeadParams.put("Cookie", CommonLibUtil.getVariable( "JSESSIONID", true));
			// Move the query string of the URL into the entity parameters
			int posQt = connUrl.indexOf("?");
			if(posQt > -1){
				String urlString = connUrl.substring(0, posQt);
				String paramString = connUrl.substring(posQt +1);
				if( connUrl.length() > posQt){
					if(entityParams == null){
						entityParams = new RequestParams(paramString, _encoding);
					}else{
						if(paramString!=null)
							entityParams.parseParamString(paramString);
					}
				}
				connUrl = urlString;
			}

			// An empty URL, including one that was only a query string such as "?a=1", falls back
			// to the base URL. trCode is appended when a resource update URI was configured.
			if(connUrl.trim().equals("")){
				connUrl = _defaultConnectionURL;
				if(_resourceUpdateUri != null && netReqOptions.trCode != null)
					connUrl += netReqOptions.trCode;
			}

			if(connUrl.indexOf("http://") <0 && connUrl.indexOf("https://") < 0){
				handlingError(9994, LibDefinitions.messages.ERROR_MSG_URL_ERROR, PocketSeq);
				return;	
			}
		}catch(Exception e){
			// Errors while reading the JSON headers or rewriting the URL are only logged.
			// Execution continues with connUrl as it stood.
			PLog.printTrace(e);
		}

		// A per-request timeout of -1 means use the default. For example, -1 with _timeout 30000
		// gives 30000, and 5000 gives 5000.
		final int timeOut = (netReqOptions.timeOut == -1 ) ? _timeout : netReqOptions.timeOut; // set custom timeout when is setted custom timeout specification.
		final int finTimeOut = timeOut;
		httpClient.setTimeout(timeOut);
		// A method other than POST, GET, PUT or DELETE, or a null method, sends nothing and
		// reports no error.
		String method = netReqOptions.method;
		if(method != null && method.equals("POST")){
			// Each method's handler does the same work. On success it first writes client cookies
			// into the CookieManager, then calls getResponseData, then passes the headers to
			// CommonLibUtil.setCookie. On failure it logs the code and timeout and forwards the
			// code to handlingError.
			httpClient.post( connUrl, httpHeadParams, entityParams, entityBody, new AsyncHttpResponseHandler(_encoding){


				@Override
				public void onFinish() {
					connectionCount = -1;
				};

				@Override
				public void onSuccess(Header[] hd, String content) {                					   
					connectionCount = -1;
					try {

						setCookies();
						
						getResponseData(hd, content, PocketSeq);
						
						CommonLibUtil.setCookie(hd);		

					} catch (Exception e) {
						PLog.printTrace(e);
					}	
				}

				@Override
				public void onFailure(int errorCode,Throwable error) {         
					PLog.i(CLASS_TAG, "// Received data is failed error code["+errorCode+"], message["+error.getLocalizedMessage()+"], time out["+finTimeOut+"]");
					connectionCount = -1;					
					handlingError(errorCode, error.getLocalizedMessage(), PocketSeq);
				}
			});
		}else if(method != null && method.equals("GET")){
			// Same callbacks as the POST branch.
			httpClient.get(connUrl, httpHeadParams, entityParams, entityBody, new AsyncHttpResponseHandler(_encoding) {

				@Override
				public void onFinish() {
					connectionCount = -1;
				};

				@Override        
				public void onSuccess(Header[] hd, String content) {                                  
					connectionCount = -1;
					try {

						setCookies();
						
						getResponseData(hd, content, PocketSeq);
						
						CommonLibUtil.setCookie(hd);		

					} catch (Exception e) {
						PLog.printTrace(e);
					}     
				}

				@Override
				public void onFailure(int errorCode,Throwable error) {
					PLog.i(CLASS_TAG, "// Received data is failed error code["+errorCode+"], message["+error.getLocalizedMessage()+"], time out["+finTimeOut+"]");
					connectionCount = -1;					
					handlingError(errorCode, error.getLocalizedMessage(), PocketSeq);
				}
			});
		}else if(method != null && method.equals("PUT")){

			// Same callbacks as the POST branch.
			httpClient.put(connUrl, httpHeadParams, entityParams, entityBody, new AsyncHttpResponseHandler(_encoding) {

				@Override
				public void onFinish() {
					connectionCount = -1;
				};

				@Override
				public void onSuccess(Header[] hd, String content) {
					connectionCount = -1;
					try {

						setCookies();
						
						getResponseData(hd, content, PocketSeq);
						
						CommonLibUtil.setCookie(hd);		

					} catch (Exception e) {
						e.printStackTrace();
					}   
				}

				@Override
				public void onFailure(int errorCode,Throwable error) {
					PLog.i(CLASS_TAG, "// Received data is failed error code["+errorCode+"], message["+error.getLocalizedMessage()+"], time out["+finTimeOut+"]");
					connectionCount = -1;					
					handlingError(errorCode, error.getLocalizedMessage(), PocketSeq);
				}
			});

		}else if(method != null && method.equals("DELETE")){
			// Same callbacks as the POST branch.
			httpClient.delete(connUrl, httpHeadParams, entityParams, entityBody,  new AsyncHttpResponseHandler(_encoding) {

				@Override
				public void onFinish() {
					connectionCount = -1;
				};

				@Override
				public void onSuccess(Header[] hd, String content) {
					connectionCount = -1;
					try {

						setCookies();
						
						getResponseData(hd, content, PocketSeq);
						
						CommonLibUtil.setCookie(hd);		

					} catch (Exception e) {
						e.printStackTrace();
					}   
				}

				@Override
				public void onFailure(int errorCode,Throwable error) {
					PLog.i(CLASS_TAG, "// Received data is failed error code["+errorCode+"], message["+error.getLocalizedMessage()+"], time out["+finTimeOut+"]");
					connectionCount = -1;					
					handlingError(errorCode, error.getLocalizedMessage(), PocketSeq);
				}
			});

		}
	}

	/**
	 * Always posts. The client is created lazily, without the network check or cookie seeding that
	 * connect does. The caller's handler receives the callbacks directly, so no cookie sync
	 * happens here.
	 */
	public void extendRequestAndReceiveData(String connectionUrl, RequestParams httpHeadParams, String requestString, AsyncHttpResponseHandler asyncHttpResHandle){
		if(httpClient == null){
			httpClient = new AsyncHttpClient(_agent, _timeout, _encoding, _defaultConnectionURL, m_useUnTrustedCert, m_sniSetupMode, m_redirectEnabled);
		}

		httpClient.post(  connectionUrl, httpHeadParams, null, requestString, asyncHttpResHandle );

	}


	public abstract void getResponseData(Header[] hd, String content, int PocketSeq);

	public abstract void handlingError(int errorcode, String errMessage, int PocketSeq);

	public abstract void requestData(String connUrl, DataHandler handler, String entity, Object playload, NetReqOptions netReqOptions);

	/**
	 * Blocks the calling thread until the whole response is read. The URL string is rebuilt by
	 * decoding its default-charset bytes as encodingType. When p_params is given, its string is
	 * written as the request body.
	 */
	public String directUrlConnection( String url,
			Parameters p_params, String encodingType ) throws Exception {
		String directConnectionUrl = new String( url.getBytes(), encodingType);

		URL _url = new URL(directConnectionUrl);
		URLConnection conn = _url.openConnection();
		conn.setDoOutput(true);
		OutputStreamWriter wr = null;

		if( p_params != null ) {
			wr = new OutputStreamWriter(conn.getOutputStream());
			wr.write(p_params.getParamString());
			wr.flush();
		}

		BufferedReader in = new BufferedReader(Utility.inputStreamToReader(conn.getInputStream()));

		StringBuffer sb = new StringBuffer();
		String line = null;
		// readLine drops line breaks, so a body "a\nb" comes back as "ab".
		while ((line = in.readLine()) != null) {
			sb.append(line);
		}
		String ret = sb.toString();
		PLog.i("directConnectionUrl", "directConnectionUrl["+ret+"]");

		in.close();
		if( wr != null )
			wr.close();

		return ret;
	}

	/**
	 * Returns null until connect or extendRequestAndReceiveData has created the client, and again
	 * after netDisconnect.
	 */
	public DefaultHttpClient getHttpClient(){
		return ( httpClient!= null ) ? httpClient.getHttpClient():null;
	}

	public HttpContext getHttpContext(){
		return ( httpClient!= null ) ? httpClient.getHttpContext():null;
	}


	/**
	 * Runs only when the g_bUsingHttpCookie flag is set. Each client cookie is written to the
	 * CookieManager as "name=value; path=..." under its own domain, and a sync follows each write.
	 * Any exception is printed and ignored, so a cookie failure never blocks the response
	 * callbacks.
	 */
	private void setCookies() {

		try {
			if( httpClient != null ){
				if(CommonLibHandler.getInstance().g_bUsingHttpCookie){
					List<Cookie> cookies = httpClient.getHttpClient().getCookieStore().getCookies();
					if (cookies != null && !cookies.isEmpty()){
						CookieManager cookieManager=CookieManager.getInstance();
						for (int i =0; i<cookies.size(); i++) {
							Cookie sessionInfo = cookies.get(i);

							String cookieString = sessionInfo.getName() + "=" + sessionInfo.getValue()+ "; path=" + sessionInfo.getPath();
							
							cookieManager.setCookie(sessionInfo.getDomain(), cookieString );
							CookieSyncManager.getInstance().sync();
						}
						PLog.i(CLASS_TAG, "// Set Cookie Count ["+cookies.size()+"]");
					}
				}
			}
		} catch(Exception e) {
			e.printStackTrace();
		}
		return;
	}

}
