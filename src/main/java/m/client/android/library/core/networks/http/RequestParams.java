/*
 * Holds HTTP request parameters as a name-to-value map and renders them in one encoding, which
 * defaults to UTF-8. The output is either a URL-encoded query string or a form entity. Parameters
 * can also be filled by parsing an existing query string.
 */
package m.client.android.library.core.networks.http;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Enumeration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.concurrent.ConcurrentHashMap;

import m.client.android.library.core.utils.PLog;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.utils.URLEncodedUtils;
import org.apache.http.message.BasicNameValuePair;

/**
 * HTTP 요청 파라미터를 관리하는 클래스.
 * 
 */
public class RequestParams {

	/**
	 * ConcurrentHashMap rejects a null key or value, so put with null throws NullPointerException.
	 * Its iteration order is not insertion order, so the encoded output may list names in a
	 * different order than put. A repeated name keeps only its last value.
	 */
	private ConcurrentHashMap<String, String> urlParams;
	private String ENCODING = "UTF-8";

	public RequestParams() {
		init();
	}

	public RequestParams(String encodingType) {
		init();
		ENCODING = encodingType;
	}

	/**
	 * The encoding is set before parsing because parseParamString decodes with it.
	 */
	public RequestParams(String paramString, String encodingType) {
		init();
		this.ENCODING = encodingType;
		parseParamString(paramString);
	}

	public void put(String key, String value) {
		urlParams.put(key, value);
	}

	public Object get(String key) {
		return urlParams.get(key);
	}

	public Enumeration<String> getKeys() {
		return urlParams.keys();
	}

	public void remove(String key) {
		urlParams.remove(key);
	}

	/**
	 * URL Parsing(ex)?a=b&c=d&e=f..etc)
	 * 
	 * @param szParam
	 */
	public void parseParamString(String szParam) {

		// Any failure, such as an unsupported encoding or a bad percent escape, is logged and ends
		// parsing. Pairs stored before the failure are kept.
		try {

			// Splits on '&', then at the first '='. Tokens without '=' are dropped, and names and
			// values are URL-decoded in ENCODING. For example, "?a=b=c&d" stores "?a" -> "b=c"
			// and skips d.
			StringTokenizer st = new StringTokenizer(szParam, "&");
			while (st.hasMoreTokens()) {
				String retToken = st.nextToken();

				// = 마크가 있는 경우 처리
				if (retToken.indexOf('=') > -1) {
					String name = URLDecoder.decode(retToken.substring(0, retToken.indexOf('=')), ENCODING);
					String value = URLDecoder.decode(retToken.substring(retToken.indexOf('=') + 1), ENCODING);

					urlParams.put(name, value);
				}
			}

		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}

	/**
	 * For example, a=b c and x=1 become "a=b+c&x=1", though the two pairs may appear in either
	 * order.
	 */
	public String getParamString() {
		return URLEncodedUtils.format(getParamsList(), ENCODING);
	}

	/**
	 * Returns null if the encoding is unsupported.
	 */
	public HttpEntity getEntity() {
		HttpEntity entity = null;
		try {
			entity = new UrlEncodedFormEntity(getParamsList(), ENCODING);
		} catch (UnsupportedEncodingException e) {
			PLog.printTrace(e);
		}
		return entity;
	}

	public int getParamsCount() {
		return urlParams.size();
	}

	private void init() {
		urlParams = new ConcurrentHashMap<String, String>();
	}

	/**
	 * Builds a new list each call from the map as it is at that moment.
	 */
	private List<BasicNameValuePair> getParamsList() {
		List<BasicNameValuePair> lparams = new LinkedList<BasicNameValuePair>();

		for (Map.Entry<String, String> entry : urlParams
				.entrySet()) {
			lparams.add(new BasicNameValuePair(entry.getKey(), entry.getValue()));
		}

		return lparams;
	}

}
