/*
 * Static helpers for an Android app: safe parsing, random strings, folding relative paths, device
 * and memory info as JSON strings, version comparison, locale resolution and persistence, cache
 * clearing and JSON field reads. The locale methods work as a chain. getJSLocaleFilePath builds
 * candidate lang.js paths with getLocalFilePath, probes them with isExistFileInAsset and applies
 * its choice with setLocale. setLocale saves the choice as configuration that getLocale reads back
 * on SDK 10 and lower. XMLUtils uses getPadding to indent its log output.
 */
package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Random;

import m.client.android.library.core.common.CommonLibHandler;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	static String CLASS_TAG = "Utils"; 
	
	
	// string to int
	public static int parseIntSafe(String numStr) {
		// Null, empty and unparseable input all give 0, so a result of 0 cannot tell "0" apart
		// from bad input.
		int num = 0;
		if (numStr == null || numStr.length() == 0) {
			return num;
		}

		try {
			num = Integer.parseInt(numStr);
		} catch (NumberFormatException e) {
			Log.e("Utils", "parseIntSafe : NumberFormatException");
		}
		return num;
	}
	
	/**
	 * Builds length characters, each drawn from upper-case A to Z with java.util.Random. A zero or
	 * negative length gives an empty string.
	 */
	public static String getRandomString(int length){
		    StringBuffer buffer = new StringBuffer();
		    Random random = new Random();

		    String[] chars = new String[]{"A", "B", "C", "D", "E", "F", "G", "H", "I", "J", "K", "L", "M",
		    "N", "O","P","Q","R","S","T","U","V","W","X","Y","Z"};
		    
		    for (int i = 0; i < length; i++)
		    {
		        buffer.append(chars[random.nextInt(chars.length)]);
		    }
		    
		    return buffer.toString();
	}
	
	/**
	 * Folds "." and ".." segments by walking the split path from the end and prepending each kept
	 * segment with File.separator. Example "a/b/../c": "c" gives "/c", then the ".." skips "b" and
	 * lands on "a", giving "a/c". A leading "/" survives as an empty first segment, so "/a/b"
	 * stays "/a/b". A ".." that climbs past the start is dropped along with the leading separator,
	 * so "../x" gives "x".
	 */
	public static String makePath( String path ) {

		String[] temp_split = path.split("/");
		String return_path = "";

		if( temp_split.length > 0 ) {
			for( int i = temp_split.length-1; i >= 0; i-- ) {
				if( temp_split[i].equals("..") ) {
					// count is how many segments to skip: one for each consecutive "..", plus one
					// more if a "." sits just before the run.
					int count = 1;
					while( i > 0 && temp_split[--i].equals("..") ) {
						count++;
					}
					if( temp_split[i].equals(".") ) {
						count++;
					}
					i -= count;
					// Skipping ran past the first segment, so nothing earlier is kept and the loop
					// stops here.
					if( i < 0 ) {
						if( return_path.startsWith(File.separator) )
							return_path = return_path.substring(File.separator.length());
						break;
					}
				}
				// Landing on another ".." after a skip raises i by one, so the loop's decrement
				// revisits it and the block above resolves it. For example, "a/../b/../c" gives
				// "c".
				if( temp_split[i].equals("..") ) {
					i = i + 1;
				}
				else if( temp_split[i].equals(".") ) {
					// continue
				}
				else {
					String make = return_path;
					// The first segment gets no leading separator, so a relative path stays
					// relative.
					if( i == 0 )
						return_path = temp_split[i] + make;
					else
						return_path = File.separator + temp_split[i] + make;
				}
			}
		}

		return return_path;
	}
	

	
	public static String getFileNameFromUrl(String url)
	{
		// Returns everything after the last "/", or the whole string when there is none. A query
		// part stays attached, so "x/a.zip?v=1" gives "a.zip?v=1".
		String fName = url.substring(url.lastIndexOf("/")+1);
		
		return fName;
	}




	/**
	 * Reports only whether the key is present. get throws JSONException for a missing key, which
	 * is logged and yields false. The value itself is discarded.
	 */
	public static boolean getData(JSONObject info, String arraykey) {
        boolean result = false;

        try {
            info.get(arraykey);
            result = true;
        }
        catch( JSONException e ) {
            PLog.printTrace(e);
        }

        return result;
    }

	public static String GetDeviceInfoByJson(Context context)
	{
		JSONObject jsonObj 			= new JSONObject();

		WindowManager wm 		 	= (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
		Display disp 			 	= wm.getDefaultDisplay();
		TelephonyManager telManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		WifiManager wifim		 	= (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo wifi		 	  	= wifim.getConnectionInfo();
		PackageManager pm		 	= context.getPackageManager();

		// The Wi-Fi MAC is sent without colons, or as a fixed text when the platform returns none.
		String mac 				 	= wifi.getMacAddress();
		if(mac != null)
			mac 					= mac.replaceAll(":", "");
		else
			mac					= "Not Found Mac Address";

		// Fields are added in order inside one try. If any call throws, the keys added so far are
		// still returned.
		try
		{
			PackageInfo pi  = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
			String version	= pi.versionName;
		
			jsonObj.put("DEVINFO_MAC_ADDRESS", 	mac);
			// Emulators report "EMULATOR" instead of a device id. A real device with no readable
			// id gets "UNKNOWN".
			if(!DeviceUtils.isEmulator())
			{
				if(telManager != null && telManager.getDeviceId() != null && !telManager.getDeviceId().equals(""))
					jsonObj.put("DEVINFO_DEVICE_ID", telManager.getDeviceId());
				else
					jsonObj.put("DEVINFO_DEVICE_ID", "UNKNOWN");
			}
			else{
					jsonObj.put("DEVINFO_DEVICE_ID", "EMULATOR");
			}
			jsonObj.put("DEVINFO_SOFTWARE_VERSION", version);
			jsonObj.put("DEVINFO_DISP_WIDTH", disp.getWidth());
			jsonObj.put("DEVINFO_DISP_HEIGHT", disp.getHeight());
			jsonObj.put("DEVINFO_MODEL", Build.MODEL);
			if(telManager.getNetworkOperatorName() != null && telManager.getNetworkOperatorName().length() > 0 )
				jsonObj.put("DEVINFO_COMM_BRAND", telManager.getNetworkOperatorName());
			else
				jsonObj.put("DEVINFO_COMM_BRAND", "UNKNOWN");
			
			if(telManager.getNetworkOperator() != null && telManager.getNetworkOperator().length() > 0 )
				jsonObj.put("DEVINFO_COMM_MCCMNC", telManager.getNetworkOperator());
			else
				jsonObj.put("DEVINFO_COMM_MCCMNC", "UNKNOWN");
			jsonObj.put("DEVINFO_OS_VERSION", String.valueOf(Build.VERSION.SDK_INT));

			// The phone number has its own try, so a failure reading it leaves the rest of the
			// object intact. A number starting with the +82 country code gets that prefix replaced
			// by 0.
			try
			{
				String phoneNumber = telManager.getLine1Number();
				if (phoneNumber != null && phoneNumber.startsWith("+82")) {
					phoneNumber = phoneNumber.replace("+82","0");
				}
				jsonObj.put("DEVINFO_PHONE_NUMBER", phoneNumber);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			
			// Capabilities go into a nested object as the strings "true" and "false", not as JSON
			// booleans.
			JSONObject devinfo_support 	= new JSONObject();
			
			if(telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE)
				devinfo_support.put("TELEPHONE", "false");
			else
				devinfo_support.put("TELEPHONE", "true");
			
			if (pm.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT))
				devinfo_support.put("CAMERA_FRONT", "true");
			else 
				devinfo_support.put("CAMERA_FRONT", "false");
			
			if(pm.hasSystemFeature(PackageManager.FEATURE_CAMERA))
				devinfo_support.put("CAMERA_BACK", "true");
			else
				devinfo_support.put("CAMERA_BACK", "false");

			jsonObj.put("DEVINFO_SUPPORT", devinfo_support);
		}
		catch(Exception e)
		{
			PLog.printTrace(e);
		}

		return jsonObj.toString();
	}

	public static String MemoryInfo( Context context ) {

		JSONObject obj = null;
		try {
			// Figures are this process's JVM heap in kilobytes, not device RAM. For example, a
			// total of 8192 and free of 2048 give used 6144.
			long total_mem = (Runtime.getRuntime().totalMemory() / 1024);
			long free_mem = (Runtime.getRuntime().freeMemory() / 1024);
			long use_mem = (total_mem - free_mem);

			obj = new JSONObject();
			obj.put("mem_total", total_mem);
			obj.put("mem_used", use_mem);
			obj.put("mem_free", free_mem);
		}
		catch( Exception e ) {
            // On failure a zero-filled object is built, so the output keeps the same three keys.
            try {
                obj = new JSONObject();
                obj.put("mem_total", 0);
                obj.put("mem_used", 0);
                obj.put("mem_free", 0);
            }
            catch( Exception ec ) {
            	PLog.printTrace(ec);
            }
			PLog.printTrace(e);
		}

		PLog.i("MEMORY", obj.toString());
	    return obj.toString();
	}
	
	/**
	 * Returns the manifest versionName, or an empty string when the package lookup fails.
	 */
	public static String getAppVersion(Context context) {
        String mAppVersion = "";
        try {
            PackageInfo pi = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            mAppVersion = pi.versionName;
            PLog.i("Application Info", "App version: " + mAppVersion);
        }
        catch (PackageManager.NameNotFoundException e) {
        	PLog.i("Application Info", "Not Found Version Name");
        }
        return mAppVersion;
    }
	
	
	/**
	 * Compares dotted numeric versions part by part. It returns 1 when version is lower than
	 * compareVersion, -1 when higher, 0 when equal, and 99 when either is null or a part is not an
	 * integer. Parts compare as numbers, so "1.10" against "1.9" gives -1.
	 */
	public static int compareToVersion(String version , String compareVersion)
	{
		int result = 99;
		try
		{
			if(version == null || compareVersion == null) return 99;
			
			String 	array_version[] 		= version.split("\\.");
			String 	array_compareVersion[] 	= compareVersion.split("\\.");
			
			int 	compareArrayCount = 0;
			
			//Check Start
			if(array_version.length > array_compareVersion.length)
				compareArrayCount = array_compareVersion.length;
			else if(array_version.length < array_compareVersion.length)
				compareArrayCount = array_version.length;
			else
				compareArrayCount = array_version.length;
			
			for (int i =0; i < compareArrayCount; i++) {
				int v_num = Integer.parseInt(array_version[i]);
				int c_num = Integer.parseInt(array_compareVersion[i]);
				
				if(v_num < c_num)
					return 1;
				else if(v_num > c_num)
					return -1;
			}

			if(array_version.length > compareArrayCount) {
				for (int i = compareArrayCount; i < array_version.length; i++) {
					int num = Integer.parseInt(array_version[i]);
					if(num > 0)
						return -1;
				}
			}

			if(array_compareVersion.length > compareArrayCount) {
				for (int i = compareArrayCount; i < array_compareVersion.length; i++) {
					int num = Integer.parseInt(array_compareVersion[i]);
					if(num > 0)
						return 1;
				}
			}
			//Check End.
			return 0;
		}
		catch(Exception e)
		{
			PLog.i(CLASS_TAG, "compareToVersion Exception Error");
			
			result = 99;
		}
		
		return result;
	}
	

	/**
	 * Returns the language, the country and the combined tag, all lower-case, from the current
	 * resource configuration. English in the US gives {"en", "us", "en-us"}. An empty country
	 * leaves just the language as the third entry.
	 */
	public static String[] getAppLocaleInfo( Context ctx )
	{
		Locale systemLocale = ctx.getResources().getConfiguration().locale;
		String strLang = systemLocale.getLanguage().trim().toLowerCase();
		String strCountry = systemLocale.getCountry().trim().toLowerCase();

		String[] arrLocInfo = { strLang, strCountry, strLang + (strCountry.equals("")?"":"-"+strCountry) };		// lang, country, locale

		return arrLocInfo;
	}

	/**
	 * Resolves the lang.js path for a locale name and applies the locale it settles on. "system"
	 * takes the current configuration. Any other name is split at the first dash into language and
	 * country.
	 */
	public static String getJSLocaleFilePath( Activity act, String _strLocale ) {
		String strLocale = _strLocale.trim().toLowerCase();

		String strLang = "";
		String strCountry = "";
		if ( strLocale.equals("system") ) {
			String[] locInfo = getAppLocaleInfo( act );
			strLang = locInfo[0];
			strCountry = locInfo[1];
			if ( strCountry.trim().equals("") )
				strLocale = strLang;
			else
				strLocale = strLang + "-" + strCountry;
		} else {
			int dashIndex = strLocale.indexOf("-");
			if ( dashIndex < 0 )
				strLang = strLocale;
			else {
				strLang = strLocale.substring(0, dashIndex);
				strCountry = strLocale.substring(dashIndex + 1);
			}
		}

        PLog.i("WNLoadLocaleInfo", "Locale[" + strLocale + "], strLang[" + strLang + "], strCountry[" + strCountry + "]");

		String strLocPath;

		// Full Locale
		{
			// The first choice is the full locale folder, such as ko-kr/lang.js.
			strLocPath = getLocalFilePath( act, strLocale );
			if ( isExistFileInAsset( act, strLocPath ) == true )
			{
				setLocale( act, strLang, strCountry );
				return strLocPath;
			}
		}

		// use default Locale, when not exist an appropriate locale
		{
			// Next comes the language-only folder. If that is also absent, the configured default
			// language and country are applied first, because getAppLocaleInfo reads the
			// configuration that setLocale has just updated. Its combined tag is then tried, and
			// finally the root /res/locales/lang.js with no locale folder.
			strLocPath = getLocalFilePath( act, strLang );
			if ( isExistFileInAsset( act, strLocPath ) == false )
			{
				setLocale( act, CommonLibHandler.getInstance().g_strDefaultLang, CommonLibHandler.getInstance().g_strDefaultCountry );
				strLocPath = getLocalFilePath( act,  Utils.getAppLocaleInfo( act )[2] );
				if ( isExistFileInAsset( act, strLocPath ) == false )
					strLocPath = getLocalFilePath( act, "" );

				return strLocPath;
			}
		}

		// The language-only file exists, but the country parsed from the name is still applied.
		// For example, "ko-kr" with only ko/lang.js sets Korean with country KR and returns the ko
		// path.
		setLocale( act, strLang, strCountry );

		return strLocPath;
	}

	public static String getLocalFilePath(Context ctx, String locale)
	{
		StringBuffer sb = new StringBuffer();

		// The root directory prefix is added only outside develop mode and after the first run;
		// otherwise the path starts at /res/locales/.
		if (CommonLibHandler.getInstance().g_bDevelopMode == false &&
				CommonLibHandler.getInstance().g_bFirstExecuting == false) {
			sb.append(CommonLibHandler.getInstance().g_strRootDir);
		}

		sb.append( "/res/locales/" );
		// An empty locale gives the root file /res/locales/lang.js.
		if ( !locale.equals("") ){
			sb.append(locale).append("/");
		}
		sb.append("lang.js");
        PLog.i("WNLoadLocaleInfo", "LocalePath[" + sb.toString() + "]");

		return sb.toString();
	}

	/***************************************************************
	 * Function Name : isExistFileInAsset
	 * Parameter     : path(가상 경로)
	 *
	 * Return        : 존재여부 true/false
	 * Description   : Locale 파일이 Asset 경로에 있는지 여부를 리턴한다.
	 ***************************************************************/
	public static boolean isExistFileInAsset(Context ctx, String path)
	{
		boolean isExist = false;
		// Cutting at "res/" maps prefixed and unprefixed paths to the same asset name. The path
		// must contain "res/": otherwise indexOf returns -1 and substring throws before the try.
		String assetPath = path.substring(path.indexOf("res/"));
		try {
			// Opening the asset is the existence test; any exception, not only a missing file,
			// gives false.
			ctx.getAssets().open(assetPath).close();
			isExist = true;
		} catch (Exception e) { }

		return isExist;
	}

	public static void setLocale(Activity act, String _lang, String _country){
		Locale locale;
		// The country is upper-cased for the Locale. A null or empty country makes a language-only
		// locale.
		if (_country == null || _country.equals(""))
			locale = new Locale(_lang);
		else
			locale = new Locale(_lang, _country.toUpperCase());

		// Both the JVM default and the activity's base resources are switched. Then the raw
		// language and country are saved under the keys that getLocale reads back.
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		act.getBaseContext().getResources().updateConfiguration(config, act.getBaseContext().getResources().getDisplayMetrics());
		PLog.i("setLocale", "Locale-info set locale["+locale.getLanguage().toLowerCase()+"]");
		PLog.i("setLocale", "Locale-info set CF_SAVED_LOCALE lang[" + _lang + "], country[" + _country + "]");
		CommonLibUtil.setConfigInfomation( "CF_SAVED_LOCALE_LANG", _lang, act );
		CommonLibUtil.setConfigInfomation( "CF_SAVED_LOCALE_COUNTRY", _country, act );
	}

	public static String getLocale( Activity act )
	{
		Locale systemLocale = act.getResources().getConfiguration().locale;

		// On SDK 10 and lower, the saved locale is reapplied whenever the configuration differs
		// from it.
		if ( Build.VERSION.SDK_INT <= 10 ) {
			String _lang = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_LANG", act);
			String _country = CommonLibUtil.getConfigInfomation("CF_SAVED_LOCALE_COUNTRY", act);
			Locale locale;
			if (_country == null || _country.equals(""))
				locale = new Locale(_lang);
			else
				locale = new Locale(_lang, _country.toUpperCase());

			if ( systemLocale.equals( locale ) == false ) {
				setLocale( act, _lang, _country );
				systemLocale = locale;
			}
		}

		String strLang = systemLocale.getLanguage().toLowerCase();
		String strCountry = systemLocale.getCountry().toLowerCase();

		// Three language codes are rewritten before the tag is built: in becomes id, he becomes iw
		// and yi becomes ji.
		if (strLang.equals("in"))
			strLang  = "id";
		else if(strLang.equals("he"))
			strLang  = "iw";
		else if(strLang.equals("yi"))
			strLang  = "ji";

		PLog.i("setLocale", "Locale-info get strLang[" + strLang + "], strCountry[" + strCountry + "]");

		String strLocale;
		// The result is lower-case "lang" or "lang-country", for example "ko-kr".
		if ( strCountry.trim().equals("") )
			strLocale = strLang;
		else
			strLocale = strLang + "-" + strCountry;

		return strLocale;
	}

    public static void clearCache(Context ctx)
    {
    	File dir = ctx.getCacheDir();
    	
        if (dir != null && dir.isDirectory())
        {
        	boolean result = true;
      		try{
      			// Only files inside the cache directory's immediate subdirectories are deleted.
      			// Top-level files give null from listFiles and are skipped, and deeper levels and
      			// the directories themselves stay. Delete results are not checked, so success is
      			// logged unless something throws, such as a null children array.
      			File[] children = dir.listFiles();
    			if(children.length > 0) {
    				for( int i = 0; i < children.length; i++ ) {
      					File[] temp = children[i].listFiles();
      					if(temp != null) {
      						for( int x = 0; x < temp.length; x++ ) {
      							if( temp[x] != null && temp[x].isFile() )
      								temp[x].delete();
      						}
      					}
      				}
      			}
            }catch(Exception e){
            	result = false;
            	Log.e("Cache", "failed cache clean");
            }
        	if(result == true) Log.i("Cache", "cache is cleaned");
        }
    }

	public static String getPadding(int indentSpaces) {

		// The int constructor sets only the buffer's capacity, not its content, so getPadding(8)
		// returns exactly eight spaces.
		StringBuffer _sb = new StringBuffer(XMLUtils.DEFAULT_INTENT_SPACE);

		for (int i=0; i< indentSpaces; i++) {
			_sb.append(" ");
		}

		return _sb.toString();
	}

	public static boolean isOdd(int num) {
		return !isEven(num);
	}

	public static boolean isEven(int num) {
		// Tests the low bit, which also works for negatives: -3 & 1 is 1, so -3 counts as odd.
		return (num & 1) == 0;
	}

	public static int getDynamicID(Context cxt, String name, String type) {
		Resources res = cxt.getResources();
		String packageName = cxt.getPackageName();
		// getIdentifier returns 0 when no resource of that name and type exists in this package.
		int id = res.getIdentifier(name, type, packageName);

		return id;
	}

	public static String getJsonObjectToString (JSONObject obj, String key, String fallback) {
		String _result = "";
		
		// A null obj, or a key that is missing or JSON null, leaves the result as an empty string.
		// The stored value must be a String for the cast.
		if (obj != null && !obj.isNull(key)) {
			try {
				_result = (String) obj.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return (_result != null)?_result:fallback;
	}
	
	public static Integer getJsonObjectToInt (JSONObject obj, String key, Integer fallback) {
		Integer _result  = 0;
		

		// The same rule applies here with 0 as the result. The stored value must be an Integer for
		// the cast, so a JSON long or double is not converted.
		if (obj != null && !obj.isNull(key)) {
			try {
				_result = (Integer) obj.get(key);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

		return (_result != null)?_result:fallback;
	}
	
	public static String getCurrentTime() {
		String today;
		// Gives fourteen digits in the default time zone. kk is the hour from 1 to 24, so the
		// midnight hour prints as 24.
		SimpleDateFormat df = new SimpleDateFormat("yyyyMMddkkmmss");
		Calendar cal = Calendar.getInstance();

		today = df.format(cal.getTime());
		return today;
	}

}
