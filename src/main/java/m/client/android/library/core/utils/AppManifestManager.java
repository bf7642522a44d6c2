package m.client.android.library.core.utils;

import android.content.Context;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

/**
 * @ClassName       : AppManifestManager.java
 * @Description     : xml tree노드구조로(json)관리하게됨.
 */
public class AppManifestManager {
	private static AppManifestManager instance = null;
	public JSONObject m_jsonRoot = null;

	private AppManifestManager() {

	}
	
	/**
	 * Lazily creates the single shared instance; the lock is taken only while no instance exists
	 * yet.
	 */
	public static AppManifestManager getInstance() {

		if (instance == null) {
			synchronized (ClassManager.class) {
				if (instance == null) {
					instance = new AppManifestManager();
				}

			}
		}
		return instance;
	}
	
	/**
	 * @Title               : parse
	 * @fname               : parse
	 * @Description         : appmanifest파일을 파싱!
	 * @param               : Context cxt
	 * @param               : String strManifestFilePathInAsset
	 * @return              : 파싱결과 : boolean 파싱된경우:true, 파싱안된경우:false
	 */
	public boolean parse(Context cxt, String strManifestFilePathInAsset) {
		// Returns true only when the asset was read and converted without an exception. On failure
		// m_jsonRoot keeps whatever an earlier parse left there.
		boolean _result = false;

		// The bytes are decoded with the platform default charset.
		byte[] _tmp = IOUtils.getBytesFromAsset(cxt, strManifestFilePathInAsset);
		if (_tmp != null) {
			try  {
				parse(new String(_tmp));
				_result = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
        return _result;
	}
	

	/**
	 * @Title               : parse
	 * @fname               : parse
	 * @Description         : appmanifest파일을 string형태로 받아들여 파싱!
	 * @param               : String _strXml
	 * @return              : void
	 * @throws Exception 
	 */
	public void parse(String _strXml) throws Exception {
		// Replaces the whole tree. m_jsonRoot stays null until one parse succeeds.
		m_jsonRoot = XML.toJSONObject(_strXml);
	}
	
	/**
	 * @Title               : parse
	 * @fname               : parse
	 * @Description         : appmanifest파일을 InputStream형태로 받아들여 파싱!
	 * @param               : InputStream _ins
	 * @return              : void
	 */
	public void parse(InputStream _ins) {
		// Errors are printed and swallowed, so the caller gets no signal, and the previous tree is
		// kept on failure.
		try {
			parse(new String(IOUtils.getBytesFromInputstream(_ins)));
		} catch (Exception e) {
			e.printStackTrace();
		} 
	}
	
	/**
	 * @Title               : get
	 * @fname               : get
	 * @Description         : 파싱된 manifest파일의 노드나 속성값을 불러올때 
	 * @param               : String _strKey manifest경로 ex)application.activity.@android:name
	 * @return              : Object
	 */
	public Object get(String _strKey) {
		// Before any successful parse this passes a null root to XMLUtils.
		return XMLUtils.get(m_jsonRoot, _strKey);
	}

	/**
	 * @Title               : find
	 * @fname               : find
	 * @Description         : 파싱된 manifest파일의 노드나 속성값을 불러올때 
	 * @param               : String _strKey manifest경로 ex)**.@android:name
	 * @return              : Object
	 */
	public Object find(String _strKey) {
		return XMLUtils.find(m_jsonRoot, _strKey);
	}
	
	@Override
	public String toString() {
		// An unparsed manager yields an empty string and logs a reminder instead of throwing.
		String _out = "";
		if (m_jsonRoot == null) {
			Logger.print("you have to parse the appmanifest, before getting the value !!");
		} else {
			try {
				_out = m_jsonRoot.toString();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		return _out;
	}
	
}
