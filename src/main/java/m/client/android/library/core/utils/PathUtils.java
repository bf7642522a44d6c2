/*
 * Converts page names and paths used by the web layer. It detects web pages, reduces them to file
 * names, strips the configured asset and HTML directory prefixes, and rewrites local-scheme paths
 * to the local web server address. Directory prefixes and the multi-path flag come from
 * CommonLibHandler's shared instance.
 */
package m.client.android.library.core.utils;

import java.io.File;
import java.util.Locale;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.lws.webserver.WebServer;

public class PathUtils {

	/**
	 * Matched case-insensitively with contains, so ".JS" also matches "app.js" and "data.json".
	 */
	public static final String[] WEBPAGE_TOKENS = { ".html", ".JS" };
	
	public static String getSimeplePageName(String pageName) {
		String result = pageName;
		String filePathSpearator = File.separator;

		if (isWebpage(result)) {
			// String.split takes a regular expression; with '/' as separator, "www/html/main.html"
			// yields "main.html".
			String[] splitedName = pageName.split(filePathSpearator);
			if (splitedName.length > 0) {
				result = splitedName[splitedName.length-1];
			} 
		} 
		
		return result;
	}
	
	public static String getRegularPageName(String pageName) {
		String result = Utils.makePath(pageName);

		if (isWebpage(result)) {
			// replaceAll treats the configured directory strings as regular expressions, so a '.'
			// in them matches any character.
			result = result.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "");
			result = result.replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");
			
			// 멀티 패스 사용 시 path 앞에 '/'를 붙인다.
			if (CommonLibHandler.getInstance().g_bIsMultiPath) {
				result = "/" + result;
			}
		}

		return result;
	}
	
	/**
	 * http(s)가 아닌 경로를 웹페이지 기준 경로로 변환한다.
	 */
	public static String getFullPath(String webviewPath, String pageName) {
		String originalPath = pageName;
		String convertedPath = "";
		// URLs pass through unchanged, and a path that is neither a URL nor a web page returns "".
		// A leading '/' is dropped instead of joining webviewPath, which is prepended as is and
		// needs its own trailing separator.
		if (originalPath.startsWith("http://") || originalPath.startsWith("https://")) {
			convertedPath = originalPath;
		} else {
			if (isWebpage(originalPath)) {				
				if(originalPath.startsWith("/")){
					convertedPath = originalPath.replaceFirst("/", "");
				} else {
					convertedPath = webviewPath + originalPath;
				}
				convertedPath = convertedPath.replaceAll(CommonLibHandler.getInstance().g_strPixAssetsDirForWeb, "");
				convertedPath = convertedPath.replaceAll(CommonLibHandler.getInstance().g_strHTMLDirForWeb, "");				
				if (CommonLibUtil.isLocalSchema(convertedPath)) {
					convertedPath = CommonLibHandler.getInstance().g_strHTMLDirForWeb + convertedPath;
				}
			}
			
		}

		return convertedPath;
	}
	
	
	/**
	 * Local 서버의 경로를 작성한다.
	 */
	public static String getLocalWebServerPath(String input) {
		StringBuffer path = new StringBuffer();
		Logger.print("original path : " + input);

		if (CommonLibUtil.isLocalSchema(input)) {
			path.append(WebServer.getLocalServerDomain());
			path.append(File.separator);
			path.append(removeLocalScheme(input));
		} else {
			path.append(input);
		}

		Logger.print("converted path  : " + path.toString());

		return path.toString();
	}

	/**
	 * Local scheme 제거
	 */
	public static String removeLocalScheme(String input) {
		String result = input;

		final String REMOVE_ITEM[] = new String[] {
				"file://",
				"/android_asset" ,
				File.separator
		};

		for (String remove : REMOVE_ITEM) {
			if (result.startsWith(remove)) {
				result = result.substring(remove.length());
			}
		}

		return result;
	}

	public static boolean isWebpage(String path) {
		boolean result = false;
		
		for (String token : WEBPAGE_TOKENS) {
			if (path.toLowerCase(Locale.ROOT).contains(token.toLowerCase(Locale.ROOT))) {
				result = true;
				break;
			}
		}
		
		return result;
	}
}
