package m.client.android.library.core.common;

import java.io.Serializable;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Screen parameters, kept in order. A query string "k=v&k2=v2" is read as it stands; getParamString
 * URL-encodes each value, so a value holding its own query string survives a round trip and is
 * decoded by the reader (MainActivity.processingStart).
 */
public class Parameters implements Serializable {

	private final LinkedHashMap<String, String> params = new LinkedHashMap<String, String>();

	public Parameters() {
	}

	public Parameters(String query) {
		putParams(query);
	}

	public Object getParam(String key) {
		return params.get(key);
	}

	public void putParam(String key, String value) {
		params.put(key, value);
	}

	/**
	 * Adds each "k=v" pair of a query string; null or empty adds nothing.
	 */
	public void putParams(String query) {
		if (query == null || query.length() == 0) {
			return;
		}
		for (String pair : query.split("&")) {
			int eq = pair.indexOf('=');
			if (eq > 0) {
				params.put(pair.substring(0, eq), pair.substring(eq + 1));
			} else if (pair.length() > 0) {
				params.put(pair, "");
			}
		}
	}

	public String getParamString() {
		StringBuilder sb = new StringBuilder();
		for (Map.Entry<String, String> e : params.entrySet()) {
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(e.getKey()).append('=');
			if (e.getValue() != null) {
				sb.append(URLEncoder.encode(e.getValue()));
			}
		}
		return sb.toString();
	}

	public Set<String> getParamKeys() {
		return params.keySet();
	}

	public void remove(String key) {
		params.remove(key);
	}

	public void removeAll() {
		params.clear();
	}

	public String listAllParameters() {
		return params.toString();
	}

	public JSONObject toJSON() {
		JSONObject json = new JSONObject();
		try {
			for (Map.Entry<String, String> e : params.entrySet()) {
				json.put(e.getKey(), e.getValue());
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}
}
