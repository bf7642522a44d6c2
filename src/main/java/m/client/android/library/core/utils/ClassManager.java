package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.webkit.WebView;

import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

import m.client.android.library.core.control.AbstractInterface;

/**
 * @ClassName     : ClassManager.java
 * @Description     : 클래스를 리플렉션형태로 인스턴스만들어 관리.
 */
public class ClassManager
{
  private static ClassManager instance = null;
  /**
   * Holds one instance per class name, created on the first invoke and reused afterwards.
   */
  private Map<String, Object> m_clsMap = null;
  
  private ClassManager()
  {
    m_clsMap = new HashMap<String, Object>();
  }
  
  /**
   * @Title               : getInstance
   * @fname               : getInstance
   * @Description         : 인스턴스생성 --> singleton
   * @return              : ClassManager
   */
  public static ClassManager getInstance() {
    // Lazily creates the single shared instance; the lock is taken only while no instance exists
    // yet.
    if (instance == null) {
      synchronized (ClassManager.class) {
        if (instance == null){
          instance = new ClassManager();
        }
      }
    }
    return instance;
  }
  
  /**
   * @Title               : invoke
   * @fname               : invoke
   * @Description         : 클래스를 인스턴스만들어나 메소드invoke할때 사용
   * @param               : String _clsName클래스 패키지포함  __strMethodName메소드명 _params메소드파라메터
   * @return              : 메소드 return값
   * @throws Exception
   */
  public Object invoke(String _clsName, String _strMethodName, Class[] _clsMethodParams, Object[] _params) throws Exception  {
    return invoke(_clsName, _strMethodName, _clsMethodParams, _params, null,null);
  }
  
  /**
   * @Title               : invoke
   * @fname               : invoke
   * @Description         : 클래스를 인스턴스만들어나 메소드invoke할때 사용
   * @param               : String _clsName클래스 패키지포함  __strMethodName메소드명 
   *                        ,_params메소드파라메터, _clsConstructorParams,_constructorParams 생성자 파라메터 
   * @return              :
   * @throws Exception
   */
  public Object invoke(
      String _clsName, 
      String _strMethodName, 
      Class[] _clsMethodParams, 
      Object[] _params, 
      Class[] _clsConstructorParams,
      Object[] _constructorParams) throws Exception  {
  
    Object _out = null;
    // Resolved on every call, so an unknown class name throws ClassNotFoundException even when an
    // instance is already cached.
    Class<?> _class = Class.forName(_clsName);
    
    // Constructor arguments are used only when the instance is first created; later calls reuse
    // the cached object whatever they pass.
    Object _instance = m_clsMap.get(_clsName);
    if (_instance == null) {
      
      // Only public constructors and methods are found by getConstructor/getMethod.
      if (_clsConstructorParams == null || _clsConstructorParams.length == 0) {
        Constructor<?> _constructor = _class.getConstructor();
        _instance = _constructor.newInstance();
      } else {
        Constructor<?> _constructor = _class.getConstructor(_clsConstructorParams);
        _instance = _constructor.newInstance(_constructorParams);
      }
      
      // When constructor types are given, _constructorParams[0] must be an Activity and [1] a
      // WebView for AbstractInterface instances, or the casts below throw.
      m_clsMap.put(_clsName, _instance);
    }
    
    //생성자로 생성했을경우 두번째생성자인자 셋팅은 Activity와 Webview이기때문에 --> AbstractInterface이어야함.
    if (_instance instanceof AbstractInterface && _clsConstructorParams != null && _clsConstructorParams.length != 0) {
      ((AbstractInterface)_instance).setActivity((Activity)_constructorParams[0]);
      ((AbstractInterface)_instance).setWebview((WebView) _constructorParams[1]);
    }
    
    // With no parameter types, the no-argument method is called and _params is ignored.
    if (_clsMethodParams == null || _clsMethodParams.length == 0) {
      Method _method = _class.getMethod(_strMethodName);
      _out = _method.invoke(_instance);
    } else {
      Method _method = _class.getMethod(_strMethodName, _clsMethodParams);
      _out = _method.invoke(_instance, _params);
    }
    return _out;
  }
  
  /**
   * @Title               : getClasses
   * @fname               : getClasses
   * @Description         : 메소드 파라메터목록을 class배열로변환
   * @param               : Object[] _params - 파라메터
   * @return              : Class[] - 클래스타입배열
   */
  private Class[] getClasses(Object[] _params) {
    
    Class[] _out = null;
    if (_params == null) {
      _out = null;
    } else {
      _out = new Class[_params.length];
      int _index = 0;
      for (Object _tmp : _params)
      {
        _out[_index] = _tmp.getClass();
        _index++;
      }
    }
    return _out;
  }
  
  
  /**
   * @Title               : getClass
   * @fname               : getClass
   * @Description         : 액티비티명을 포함하는 액티비티클래스 검색
   * @param               : Context cxt caller,
   *                        String actName 인텐트로 호출할 액티비티명
   * @return              : Class 인텐트로 호출할 액티비티클래스
   */
  public static Class getClass(Context cxt, String actName) {
    // Matches actName case-insensitively as a substring of the last dotted segment of each
    // declared activity; for example, "main" matches "MainActivity".
    Class _class = null;
    ActivityInfo[] _tmp = null;
    try {
      _tmp = cxt.getPackageManager().getPackageInfo(cxt.getPackageName().toString(), PackageManager.GET_ACTIVITIES).activities;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }

    // The first matching activity that loads, in package-info order, wins. The result is null when
    // none matches.
    for (ActivityInfo _ai : _tmp) {
      String[] temp = _ai.name.split("\\.");
      String act = temp[temp.length - 1];
      
      if(act.toUpperCase().contains(actName.toUpperCase())) {
        try {
          _class = Class.forName(_ai.name);
          break;
        } catch (ClassNotFoundException e) {
          e.printStackTrace();
        }
      }
    }

    return _class;
  }
}
