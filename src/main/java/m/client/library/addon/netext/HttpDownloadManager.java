/*
 * Downloads one URL into a local directory on a background thread that the constructor starts
 * immediately, and reports through the HttpDownloadInterface callbacks. The worker builds an
 * Apache HttpClient and sends a GET or POST with headers taken from a JSON string. It then picks a
 * file name from the response, streams the body to disk with progress updates, and reports the
 * saved paths. stopDownload shares the volatile mStopped flag and the lock-guarded request fields
 * with the worker, so another thread can abort the in-flight request and make the worker return at
 * its next checkpoint.
 */
package m.client.library.addon.netext;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

import m.client.android.library.core.networks.http.RequestParams;
import m.client.android.library.core.utils.FileRenamePolicy;
import m.client.android.library.core.utils.IOUtils;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.conn.ClientConnectionManager;
import org.apache.http.conn.params.ConnManagerParams;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.SingleClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.json.JSONException;
import org.json.JSONObject;

public class HttpDownloadManager {
	/**
	 * Size of each read of the response body, so onProgress fires once per read of up to 4096
	 * bytes.
	 */
	private final int MAX_BUFFER_SIZE = 4096;
	private boolean mIsOverwrite = false;

	private Context context;
	private HttpDownloadInterface mHttpDownloadInterface;

	public interface HttpDownloadInterface {
		void onSuccess(int statusCode, JSONObject responseHeader, JSONObject results);
		void onFail(int statusCode, JSONObject responseHeader);
		void onProgress(long totalByte, long downloadedByte);
	}

	private int networkTimeout = 5000;
	private String mUrl = null;

	/**
	 * Written by stopDownload and polled by the worker thread; volatile so the worker sees the
	 * change without taking the lock.
	 */
	protected volatile boolean mStopped = false;
	/**
	 * Guards mGetMethod and mPostMethod, which the worker sets and clears while stopDownload may
	 * be aborting them.
	 */
	private Object lock = new Object();

	private HttpGet mGetMethod = null;
	private HttpPost mPostMethod = null;

	/**
	 * Starts the download at once; there is no separate start call. overwrite and timeout must be
	 * non-null, and timeout must parse as an integer in milliseconds, or the constructor throws
	 * before the thread starts. Only the exact string "Y" enables overwriting.
	 */
	public HttpDownloadManager(Context context, HttpDownloadInterface httpDownloadInterface, final String url, final String directory, final String method,
							   final String header, final String body, final String encoding, final String timeout, final String overwrite) {
		this.context = context;
		mHttpDownloadInterface = httpDownloadInterface;
		mIsOverwrite = overwrite.equals("Y");
		networkTimeout = Integer.parseInt(timeout);
		mUrl = url;

		(new Thread() {
			public void run() {
				// The resolved path serves both as the target folder and as the prefix of the
				// reported source path.
				final String path = IOUtils.getRealPath(context, directory);
				URI myURI;
				try {
					myURI = new URI(url);
				} catch (URISyntaxException e2) {
					e2.printStackTrace();

					// On a malformed URL, onFail receives the request header JSON as its
					// responseHeader argument, not any header from a server.
					JSONObject header_json = null;
					try {
						if (header != null && header.length() > 0)
							header_json = new JSONObject(header);
					} catch (JSONException e) {
						e.printStackTrace();
					}
					mHttpDownloadInterface.onFail(-1, header_json);
					return;
				}

				// A stop that arrives before the request is built ends the worker without any
				// callback.
				if (mStopped){
					this.interrupt();
					return;
				}

				String schemeStr;
				// A URL without a scheme is treated as plain HTTP.
				if( myURI.getScheme() == null){
					schemeStr = "http";
				}else{
					schemeStr = myURI.getScheme();
				}

				boolean isHTTPS = "https".equalsIgnoreCase( schemeStr );
				HttpClient client;

				// [+] Init SchemeRegistry for SSL connection
				SchemeRegistry schemeRegistry = new SchemeRegistry();
				// Only HTTPS gets a registry, holding just the https scheme on port 443, and it is
				// used with a single-connection manager; HTTP falls back to the registry of
				// DefaultHttpClient itself.
				if(isHTTPS){
					schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));
				}

				// [+] Set some properties
				HttpParams params = new BasicHttpParams();
				// The same timeout in milliseconds bounds the wait for a pooled connection, the
				// connect and each socket read.
				ConnManagerParams.setTimeout(params, networkTimeout);
				HttpConnectionParams.setConnectionTimeout(params, networkTimeout);
				HttpConnectionParams.setSoTimeout(params, networkTimeout);

				HttpConnectionParams.setTcpNoDelay(params, true);

				HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
				HttpProtocolParams.setUseExpectContinue(params, false);
				HttpProtocolParams.setContentCharset(params, encoding );

				// [+] Init HttpClient according connection type.
				if(isHTTPS){
					ClientConnectionManager mg = new SingleClientConnManager(params, schemeRegistry);
					client = new DefaultHttpClient(mg, params);
				}else{
					client = new DefaultHttpClient(params);
				}

				BufferedInputStream input = null;
				BufferedOutputStream output = null;
				try {
					RequestParams requestParams = new RequestParams(encoding);
					JSONObject header_json = null;
					boolean isJsonHeader = false;

					// Every key of the header JSON becomes a request header. A Content-type of
					// application/json, matched case-insensitively, switches a POST body from form
					// encoding to a raw JSON string. A header string that fails to parse is logged
					// and ignored.
					if(header != null && header.length() > 0) {
						try {
							header_json = new JSONObject(header);
							Iterator<String> itheaderParams = header_json.keys();

							while (itheaderParams.hasNext()) {
								String name = itheaderParams.next();

								requestParams.put(name, header_json.getString(name));

								if(name.equalsIgnoreCase("Content-type") && header_json.getString(name).equalsIgnoreCase("application/json"))
									isJsonHeader = true;
							}
						} catch (JSONException e2) {
							e2.printStackTrace();
						}
					}

					if (mStopped){
						this.interrupt();
						return;
					}

					HttpResponse httpResponse = null;
					HttpRequestBase httpRequest = null;
					if (method.equalsIgnoreCase("POST")) {
						httpRequest = new HttpPost(url);
						// Published under the lock so stopDownload can abort this request while
						// execute blocks; an abort there surfaces as an exception and ends in
						// onFail.
						synchronized( lock ){
							mPostMethod = (HttpPost)httpRequest;
						}

						for(Enumeration<String> er = requestParams.getKeys(); er.hasMoreElements();) {
							String key = er.nextElement();
							httpRequest.addHeader(key, (String)requestParams.get(key));
						}

						if(body != null && body.length() > 0) {
							try {
								if(!isJsonHeader) {
									List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();

									// Form mode: each top-level body key becomes one name=value
									// pair, URL-encoded in the given charset, so {"a":"1","b":"x
									// y"} is sent as a=1&b=x+y.
									JSONObject body_json = new JSONObject(body);
									Iterator<String> itbodyParams = body_json.keys();
									while (itbodyParams.hasNext()) {
										String name = itbodyParams.next();
										String value = body_json.getString(name);

										nameValuePairs.add(new BasicNameValuePair(name, value));
									}

									HttpEntity bodyEntity = new UrlEncodedFormEntity(nameValuePairs, encoding);
									((HttpPost) httpRequest).setEntity(bodyEntity);
								} else {
									// JSON mode: the body is re-serialized from the parsed object,
									// and Accept and Content-type are set to application/json,
									// replacing any same-named headers added above.
									JSONObject bodyobject = new JSONObject(body);
									Log.d("StringEntity:: ", "StringEntity:: " + bodyobject.toString());

									HttpEntity bodyEntity = new StringEntity(bodyobject.toString(), encoding);
									((HttpPost) httpRequest).setEntity(bodyEntity);
									((HttpPost) httpRequest).setHeader("Accept", "application/json");
									((HttpPost) httpRequest).setHeader("Content-type", "application/json");
								}
							} catch (Exception e) {
								// A body that cannot be parsed fails the request before anything
								// is sent.
								e.printStackTrace();
								mHttpDownloadInterface.onFail(-1, header_json);
								return;
							}
						}

						httpResponse = (HttpResponse) client.execute(httpRequest);
					} else {
						httpRequest = new HttpGet(url);
						synchronized( lock ){
							mGetMethod = (HttpGet)httpRequest;
						}

						for(Enumeration<String> er = requestParams.getKeys(); er.hasMoreElements();) {
							String key = er.nextElement();
							httpRequest.addHeader(key, (String)requestParams.get(key));
						}

						httpResponse = (HttpResponse) client.execute(httpRequest);
					}

					int status = httpResponse.getStatusLine().getStatusCode();
					JSONObject jsonObject = new JSONObject();

					if (mStopped){
						this.interrupt();
						return;
					}

					// Non-200 responses are reported through onSuccess with an empty result
					if(status != HttpStatus.SC_OK) {
						if (mStopped){
							this.interrupt();
							return;
						}

						mHttpDownloadInterface.onSuccess(status, header_json, jsonObject);
						return;
					}

					String filename = null;
					// The Content-Disposition name wins. For attachment; filename="report.pdf",
					// the text after filename= is cut at the first semicolon and its quotes are
					// stripped. File.getName then keeps only the last path segment, giving
					// report.pdf.
					Header headerResponse = httpResponse.getFirstHeader("Content-Disposition");
					if (headerResponse != null) {
						String depo = headerResponse.getValue();
						String[] depoParts = depo.split("filename=");
						if (depoParts.length > 1) {
							String name = new File(depoParts[1].split(";")[0].replace("filename=", "").replace("\"", "").trim()).getName();
							if (name.length() > 0) {
								filename = name;
							}
						}
					}
					// Otherwise the last segment of the URL path is used, so /files/data.zip gives
					// data.zip.
					if(filename == null) {
						URL u = new URL(url);
						String filePath = u.getPath();
						String[] filePathArray = filePath.split(File.separator);
						if(filePathArray == null) {
							filename = filePath;
						} else {
							filename = filePathArray[filePathArray.length - 1];
						}
					}

					HttpEntity entity = httpResponse.getEntity();
					input = new BufferedInputStream(entity.getContent());
					File d = new File(path);
					if(d.exists() == false)	d.mkdirs();

					// The canonical parent must equal the canonical target directory. A name that
					// resolves elsewhere, such as .., throws, and the catch block reports onFail.
					File f = new File(path + File.separator + filename);
					File parent = f.getCanonicalFile().getParentFile();
					if (parent == null || !parent.equals(d.getCanonicalFile())) {
						throw new IOException("Invalid file name: " + filename);
					}
					// With overwrite, an existing file is kept and then truncated by
					// FileOutputStream. Without it, FileRenamePolicy supplies the file to write,
					// and filename is updated so the reported source names that file.
					if(mIsOverwrite) {
						if(!f.exists()) {
							f.createNewFile();
						}
					} else {
						FileRenamePolicy policy = new FileRenamePolicy();
						f = policy.rename(f);
						filename = f.getName();
					}

					output = new BufferedOutputStream(new FileOutputStream(f));
					// getContentLength is negative when the length is unknown, and then the loop
					// runs until read returns no bytes. With a known length of 10000, reads of
					// 4096, 4096 and 1808 bring progress to 10000, and the loop breaks without
					// another read.
					long totalLen = entity.getContentLength(), progress = 0;
					byte data[] = new byte[MAX_BUFFER_SIZE];
					int count = input.read(data);
					while (count > 0) {
						// A stop mid-transfer returns without a callback and leaves the partly
						// written file in place; the finally block still closes both streams.
						if (mStopped){
							this.interrupt();
							return;
						}

						progress += count;
						mHttpDownloadInterface.onProgress(totalLen, progress);

						output.write(data, 0, count);
						if(totalLen <= progress && totalLen > 0)
							break;

						count = input.read(data);
					}

					output.flush();
					try {
						// The result gives the full path of the file, plus the relative path and
						// scheme forms that IOUtils computes from it.
						String source = path + File.separator + filename;
						Log.d("source:: ", source);
						jsonObject.put("source", source);
						jsonObject.put("path", IOUtils.getRelativePathFromFullpath(source));
						jsonObject.put("alias", IOUtils.getSchemeFromFullpath(source));
					} catch (JSONException e) {
						e.printStackTrace();
					}

					if (mStopped){
						this.interrupt();
						return;
					}

					mHttpDownloadInterface.onSuccess(status, header_json, jsonObject);
				} catch (Exception e) {
					// Any failure after the client is built, including I/O errors, a rejected file
					// name or an aborted request, reports status -1 with the request header JSON.
					JSONObject header_json = null;

					if(header != null && header.length() > 0) {
						try {
							header_json = new JSONObject(header);
						} catch (JSONException ee) {
							Log.d("HttpDownloadManager", "HttpDownloadManager: " + ee.getLocalizedMessage());
						}
					}
					mHttpDownloadInterface.onFail(-1, header_json);
				} finally {
					try {
						if (output != null)		output.close();
						if (input != null)		input.close();
					} catch (IOException e) {
						Log.d("HttpDownloadManager", "HttpDownloadManager: " + e.getLocalizedMessage());
					}

					// Clearing the references under the lock keeps a later stopDownload from
					// aborting a request that has already finished.
					synchronized( lock ){
						mPostMethod = null;
						mGetMethod = null;
					}

					// Each download builds its own client, so shutting down this manager closes
					// only this worker's connections.
					client.getConnectionManager().shutdown();		// Release resources
				}
			}
		}).start();
	}

	/**
	 * Acts only once, and only when the URL equals the one given to the constructor. The flag is
	 * set first so the worker returns at its next check. Aborting the request in flight unblocks a
	 * worker waiting in execute.
	 */
	public void stopDownload(String url) {
		if(mStopped == false && mUrl.equals(url)) {
			mStopped = true;

			synchronized( lock ){
				if(mGetMethod != null) {
					mGetMethod.abort();
				}

				if(mPostMethod != null) {
					mPostMethod.abort();
				}
			}
		}
	}
}
