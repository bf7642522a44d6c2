/*
 * Reads and logs values from a parsed JSON tree. get looks up one key at the top level. find
 * searches every nested object for a key regardless of case. show logs all keys, indented with
 * padding from Utils.getPadding.
 */
package m.client.android.library.core.utils;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Class Name: XMLUtils
 * Class Description : XMLParsing Utils
 */

public class XMLUtils {

	/**
	 * Spaces per nesting level in show; Utils.getPadding also passes it as a StringBuffer
	 * capacity.
	 */
	final static int DEFAULT_INTENT_SPACE = 4;

	/***************************************************************
	 * Function Name : get
	 * Parameter     : json, key
	 * Return        : json object
	 * Description   : 1 depth key-map이다.
	 ***************************************************************/
	public static Object get (JSONObject json, String key) {

		// Returns null when json is null or the key is missing, logging either case.
		Object _result = null;

		if (json == null) {
			Logger.print("you have to parse the appmanifest, before getting the value !!");
		} else {

			try {
				_result = json.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return _result;
	}

	/***************************************************************
	 * Function Name : find
	 * Parameter     : json, key
	 * Return        : json object
	 * Description   : 모든 depth에서 key가 되는 것을 찾아낸다.
	 ***************************************************************/
	public static Object find (JSONObject json, String key) {

		if (json != null) {

			// The search is depth-first: each key is checked before its value is descended into,
			// and the first match ends the search. Values inside JSON arrays are not searched.
			Iterator<String> _ijs = json.keys();

			Object _obj = null, _result = null;

			while (_ijs.hasNext()) {

				_result = null;
				String _key = _ijs.next();

				try {
					_obj = json.get(_key);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (_key.equalsIgnoreCase(key)) {
					_result = _obj;
				} else if (_obj instanceof JSONObject) {
					_result = find((JSONObject)_obj, key);
				}

				if (_result != null) {
					break;
				}

			}

			// A matched non-object value is returned as a String via String.valueOf, while a
			// matched JSONObject is returned as is. For example, a number 3 comes back as "3".
			if (_result instanceof JSONObject == false && _result != null)
				_result = String.valueOf(_result);

			return _result;
		}

		return null;
	}

	/***************************************************************
	 * Function Name : show
	 * Parameter     : json, depth
	 * Return        : void()
	 * Description   : 모든 depth에서 key를 출력한다.
	 ***************************************************************/
	public static void show (JSONObject json, int depth) {

		if (json != null) {

			Iterator<String> _ijs = json.keys();
			String _padding = Utils.getPadding(depth * DEFAULT_INTENT_SPACE);

			while (_ijs.hasNext()) {

				Object _obj = null;

				String _key = _ijs.next();
				try {
					_obj = json.get(_key);
				} catch (JSONException e) {
					e.printStackTrace();
				}

				if (_obj instanceof JSONObject) {

					Logger.print(_padding + "[Start] : " + _key);
					// depth is raised for the child and restored afterwards, so later siblings
					// keep this level's padding, which was computed once from the entry depth.
					show((JSONObject)_obj, ++depth);
					--depth;
					Logger.print(_padding + "[End] : " + _key);
					continue;
				}
				Logger.print(_padding + _key + " : " + _obj.toString());
			}
		}
	}
}
