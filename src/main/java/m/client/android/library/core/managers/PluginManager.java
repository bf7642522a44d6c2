/*
 * Forwards lifecycle events by reflection, through ClassManager, to the plugin classes listed in
 * CommonLibHandler's WNI plugin array. pluginCreate calls onPluginCreate(Activity) on every listed
 * class. pluginActivityResult sends an activity result only to the class last set with
 * setTargetPlugin, if that class is listed, and then clears it. Arguments travel as a JSON array
 * string that toParameters turns into argument values and their primitive or String types. A
 * single lazily created instance holds the pending target.
 */
package m.client.android.library.core.managers;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.Arrays;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.ClassManager;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PluginManager {

  /**
   * An empty string means no pending target; it is reset only after a result has been forwarded to
   * a listed plugin.
   */
  private String targetPlugin = "";

  private static PluginManager instance = null;

  /**
   * The lock is taken only while no instance exists; the second null check stops two threads from
   * each creating one.
   */
  public static PluginManager getInstance() {
    if (instance == null) {
      synchronized (PluginManager.class) {
        if (instance == null) {
          instance = new PluginManager();
        }
      }
    }
    return instance;
  }

  public void setTargetPlugin(String targetPlugin) {
    this.targetPlugin = targetPlugin;
  }

  public void pluginCreate(Activity activity) {
    ArrayList<String> class_name = new ArrayList<String>();

    // WNI 플러그인 (공통 플러그인)
    if (CommonLibHandler.getInstance().g_strPluginWNIClassPackageName != null) {
      class_name.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName));
    }

    Class<?>[] _paramCls = { Activity.class };
    Object[] _param = { activity };

    Class<?>[] _constructorCls = { AbstractActivity.class, WebView.class };

    // Plugins are built with a null activity and WebView for the create event, unlike activity
    // results.
    Object[] _constructParam = { null, null };

    for (String _name : class_name.toArray(new String[0])) {
      try {
        // Each failure is ignored, so one broken or missing plugin class does not stop the rest
        // from being created.
        ClassManager.getInstance().invoke(_name, "onPluginCreate", _paramCls, _param, _constructorCls, _constructParam);
      } catch (Exception ex) {
      }
    }
  }

  /**
   * Results are dropped unless a target was set and it appears in the configured plugin list.
   */
  public void pluginActivityResult(int requestCode, int resultCode, Intent data, AbstractActivity callerActivity, WebView iWebView) {
    if (targetPlugin != null && targetPlugin.length() > 0 && isUsedPlugin(targetPlugin)) {
      try {
        JSONArray jsonArray = new JSONArray();

        // The call becomes onPluginActivityResult(int, int, String): for request 10 and result -1
        // the array is [10, -1, "{...}"]. The third item is JSON text, so toParameters types it as
        // String.
        jsonArray.put(requestCode);
        jsonArray.put(resultCode);

        JSONObject obj = new JSONObject();
        Bundle bundle = null;

        if (data != null) obj.put("intentAction", data.getAction());

        if (data != null) {
          obj.put("intentData", data.getDataString());
          bundle = data.getExtras();
        }

        if (bundle != null) {
          for (String key : bundle.keySet()) {
            Object value = bundle.get(key);

            // Byte-array extras become a String in the platform default charset; every other extra
            // is put as is.
            if (value instanceof byte[]) {
              String temp = new String((byte[]) value);
              obj.put(key, temp);
            } else {
              obj.put(key, value);
            }
          }
        }

        jsonArray.put(obj.toString());

        callPluginMethod("onPluginActivityResult", jsonArray.toString(), targetPlugin, callerActivity, iWebView);
      } catch (Exception e) {
        e.printStackTrace();
      }

      // Runs even when building or invoking the call throws, so a result is never delivered twice
      // to the same target.
      targetPlugin = "";
    }
  }

  /**
   * plugin 클래스의 메서드를 실행한다.
   * @param method      - method name
   * @param param       - method 매개변수 (JSON 배열 문자열)
   * @param className   - 클래스명
   * @param callerActivity
   * @param iWebView
   * @throws Exception
   */
  private void callPluginMethod(String method, String param, String className, AbstractActivity callerActivity, WebView iWebView) throws Exception {
    // A null method or param throws here, before any parsing or reflection.
    if (method == null) {
      throw new Exception("parameter [method] is empty");
    } else if (param == null) {
      throw new Exception("parameter [param] is empty");
    }

    JSONArray _jsonArray = new JSONArray(param);
    Object[] _param = new Object[_jsonArray.length()];
    Class<?>[] _paramCls = toParameters(_jsonArray, _param);

    Class<?>[] _constructorCls = { AbstractActivity.class, WebView.class };

    // 생성자의 매개변수는 현재 _constructorCls와 _constructParam가 동일해야 한다
    Object[] _constructParam = { callerActivity, iWebView };

    try {
      ClassManager.getInstance().invoke(className, method, _paramCls, _param, _constructorCls, _constructParam);
    } catch (Exception ex) {
      // Reflection failures are only printed, so the caller never sees a missing plugin method.
      ex.printStackTrace();
    }
  }

  /**
   * Converts a JSON array of arguments into the values in _param and returns their parameter types:
   * boolean, int, else String.
   */
  static Class<?>[] toParameters(JSONArray _jsonArray, Object[] _param) throws JSONException {
    // Only Boolean and Integer keep primitive types, so plugin methods must take boolean and int,
    // not their wrappers. Everything else becomes a String: [true, 3, 2.5, "x"] gives (boolean,
    // int, String, String) with values true, 3, "2.5" and "x". A number too big for int is not an
    // Integer and so is passed as text.
    Class<?>[] _paramCls = new Class[_jsonArray.length()];

    for (int i = 0; i < _jsonArray.length(); i++) {
      // 여기서 메서드의 파라메터 타입과 개수를 정의한다
      Object _objItem = _jsonArray.get(i);

      if (_objItem instanceof Boolean) {
        _paramCls[i] = Boolean.TYPE;
        _param[i] = _objItem;
      } else if (_objItem instanceof Integer) {
        _paramCls[i] = Integer.TYPE;
        _param[i] = _objItem;
      } else {
        _paramCls[i] = String.class;
        _param[i] = String.valueOf(_objItem);
      }
    }
    return _paramCls;
  }

  /**
   * An exact, case-sensitive match against the configured names; with no list configured, no
   * plugin matches.
   */
  private boolean isUsedPlugin(String className) {
    ArrayList<String> class_name = new ArrayList<String>();

    // WNI 플러그인 (공통 플러그인)
    if (CommonLibHandler.getInstance().g_strPluginWNIClassPackageName != null) {
      class_name.addAll(Arrays.asList(CommonLibHandler.getInstance().g_strPluginWNIClassPackageName));
    }

    for (String _name : class_name.toArray(new String[0])) {
      if (_name.equals(className)) return true;
    }

    return false;
  }

}
