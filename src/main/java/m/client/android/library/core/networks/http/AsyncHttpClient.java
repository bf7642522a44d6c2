/*
 * Runs each HTTP request on a worker of a cached thread pool through one shared client. The public
 * get, post, put and delete calls build the request, withEntity attaches a text body or form
 * entity, and send copies the headers and queues the work. Every request uses the same
 * HttpContext, so whatever the client keeps in that context is common to all of them. The handler
 * hears start, then the response or the IOException, then finish, called from the worker thread.
 */
package m.client.android.library.core.networks.http;

import java.io.IOException;
import java.util.Enumeration;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.CookieStore;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpEntityEnclosingRequestBase;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.params.HttpClientParams;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ContentType;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.HttpContext;

/**
 * Sends HTTP requests on a thread pool and reports to an AsyncHttpResponseHandler: start, then the
 * response (its body already read) or the error, then finish. Certificates are checked by the
 * platform's defaults.
 */
public class AsyncHttpClient {

	private final DefaultHttpClient httpClient;
	private final HttpContext httpContext = new BasicHttpContext();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final String encoding;

	public AsyncHttpClient(String agent, int timeout, String encoding, String defaultUrl, boolean untrustedCert,
			boolean sniMode, boolean redirectEnabled) {
		this.encoding = encoding;
		HttpParams params = new BasicHttpParams();
		HttpProtocolParams.setUserAgent(params, agent);
		HttpProtocolParams.setContentCharset(params, encoding);
		HttpClientParams.setRedirecting(params, redirectEnabled);
		SchemeRegistry registry = new SchemeRegistry();
		registry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
		registry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
		// A thread-safe connection manager is needed because several pool threads execute on this
		// one client at once; the same params carry the user agent, charset and redirect setting.
		httpClient = new DefaultHttpClient(new ThreadSafeClientConnManager(params, registry), params);
		// Timeouts live in the client's params, so a later setTimeout changes them for the
		// requests that follow.
		setTimeout(timeout);
	}

	public DefaultHttpClient getHttpClient() {
		return httpClient;
	}

	public HttpContext getHttpContext() {
		return httpContext;
	}

	public void setCookieStore(CookieStore cookieStore) {
		httpClient.setCookieStore(cookieStore);
	}

	/** Connect and read timeout, in ms. */
	public void setTimeout(int timeout) {
		// One value bounds both connecting and waiting for data; for example 30000 allows up to 30
		// seconds for each.
		HttpConnectionParams.setConnectionTimeout(httpClient.getParams(), timeout);
		HttpConnectionParams.setSoTimeout(httpClient.getParams(), timeout);
	}

	public void disconnect() {
		// shutdown lets queued tasks run but takes no new ones; the connection manager is shut
		// right after, without waiting for them.
		pool.shutdown();
		httpClient.getConnectionManager().shutdown();
	}

	public void post(String url, RequestParams headers, RequestParams entityParams, String body, AsyncHttpResponseHandler handler) {
		send(withEntity(new HttpPost(url), entityParams, body), headers, handler);
	}

	public void put(String url, RequestParams headers, RequestParams entityParams, String body, AsyncHttpResponseHandler handler) {
		send(withEntity(new HttpPut(url), entityParams, body), headers, handler);
	}

	public void get(String url, RequestParams headers, RequestParams entityParams, String body, AsyncHttpResponseHandler handler) {
		// Form parameters go into the query string as "?" plus getParamString(); a GET sends no
		// body.
		send(new HttpGet(entityParams == null ? url : url + "?" + entityParams.getParamString()), headers, handler);
	}

	/** A DELETE with a body or form parameters carries them as its entity. */
	public void delete(final String url, RequestParams headers, RequestParams entityParams, String body, AsyncHttpResponseHandler handler) {
		// A plain HttpDelete is used only when the body is null or empty and there are no form
		// parameters, because HttpDelete cannot hold an entity.
		if ((body == null || body.length() == 0) && entityParams == null) {
			send(new HttpDelete(url), headers, handler);
			return;
		}
		HttpEntityEnclosingRequestBase request = new HttpEntityEnclosingRequestBase() {
			@Override
			public String getMethod() {
				return "DELETE";
			}
		};
		request.setURI(java.net.URI.create(url));
		send(withEntity(request, entityParams, body), headers, handler);
	}

	/** The body as text if there is one, else the form parameters. */
	private HttpRequestBase withEntity(HttpEntityEnclosingRequestBase request, RequestParams entityParams, String body) {
		// A non-empty body wins over form parameters and is sent as text/plain in the client's
		// encoding; with neither, the request has no entity.
		if (body != null && body.length() > 0) {
			request.setEntity(new StringEntity(body, ContentType.create("text/plain", encoding)));
		} else if (entityParams != null) {
			request.setEntity(entityParams.getEntity());
		}
		return request;
	}

	private void send(final HttpRequestBase request, RequestParams headers, final AsyncHttpResponseHandler handler) {
		if (headers != null) {
			for (Enumeration<String> keys = headers.getKeys(); keys.hasMoreElements();) {
				String key = keys.nextElement();
				request.setHeader(key, (String) headers.get(key));
			}
		}
		pool.execute(new Runnable() {
			@Override
			public void run() {
				// This runs on a pool thread; the public call has already returned.
				handler.sendStartMessage();
				try {
					HttpResponse response = httpClient.execute(request, httpContext);
					HttpEntity entity = response.getEntity();
					if (entity != null) {
						// Buffering the entity here, still on the worker, lets the handler read
						// the body after execute returns, and more than once.
						response.setEntity(new BufferedHttpEntity(entity));
					}
					handler.sendResponseMessage(response);
				} catch (IOException e) {
					// Only an IOException reaches this path; the finish message follows the
					// response or the error.
					handler.sendErrorMessage(e);
				}
				handler.sendFinishMessage();
			}
		});
	}
}
