package m.client.android.library.core.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.text.SimpleDateFormat;
import java.util.Date;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

import m.client.android.library.core.common.CommonLibHandler;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IOUtils {
	
	/**
	 * Info builders recurse into a directory's children only while depth is below this value, so
	 * starting at 0 they list one level of children; those children report a count but an empty
	 * list.
	 */
	public static final int DEFAULT_DEPTH = 1;
	
	public static final String SCHEME_ASSETS = "app://";
	public static final String SCHEME_INTERNAL = "doc://";
	public static final String SCHEME_EXTERNAL = "ext://";
	public static final String SCHEME_MEDIA = "media://";
	public static final String URI_ASSETS = "file:///android_asset";
	
	/**
	 * Relative-path prefixes produced by getRelativePathFromFullpath for external and media files,
	 * and accepted again by getRealPath.
	 */
	public static final String EXT_LINK = "/ext.link";
	public static final String MEDIA_LINK = "/media.link";
	public static final String STR_SUCCESS = "SUCCESS";
	public static final String STR_FAIL = "FAIL";
	
	/**
	 * Both are computed once, when the class loads, from the external storage directory.
	 */
	public static final String MEDIA_ROOT_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/media"; 
	public static final String PUBLIC_STORAGE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
	
	static Cipher cipher = null;
	/**
	 * Created on first use by the streaming readers and then shared by every later call to them.
	 */
	static AESUtil aes = null;
	
	/**
	 * Checks only for the ".enc" twin, so a path whose plain file exists but has no twin returns
	 * false.
	 */
	public static boolean isEncFile(String fpath){
		File _file = new File(fpath + ".enc");
		boolean _result = (_file != null && _file.exists());
		return _result;
	}
	
	public static boolean isEncAssetFile(Context cxt, String fpath){
		return FileUtil.isExistAssetsFile(cxt, fpath + ".enc");
	}
	
	public static boolean isEncAssetFileEx(Context cxt, String fpath){
		String _fpath = fpath;
		
		if(_fpath.startsWith(URI_ASSETS)){
			_fpath = _fpath.substring(URI_ASSETS.length());
		}
		if(_fpath.startsWith("/")){
			_fpath = _fpath.substring(1);
		}
		return isEncAssetFile(cxt, _fpath);
	}
	
	// Opens an asset; an encrypted ".enc" variant is decrypted fully into memory.
	public static InputStream getStreamFromAsset(Context cxt, String fpath){
		// Returns null when neither the encrypted nor the plain asset can be opened or decrypted;
		// the failure is only logged.
		InputStream _is = null;
		String _fpath = fpath;
		if(_fpath.startsWith(URI_ASSETS)){
			_fpath = _fpath.substring(URI_ASSETS.length());
		}
		if(_fpath.startsWith("/")){
			_fpath = _fpath.substring(1);
		}
		AssetManager _am = cxt.getAssets();
		try {
			if(isEncAssetFile(cxt, _fpath)){
				_is = _am.open(_fpath + ".enc");
				AESUtil _coder = new AESUtil();
				// The whole encrypted asset is decrypted into one buffer, so the returned stream
				// holds the full plaintext in memory.
				byte[] _buf = _coder.decryptToBytes(_is);
				if(_is != null){
					_is.close();
					_is = null;
				}
				_is = new ByteArrayInputStream(_buf);
			} else {
				_is = _am.open(_fpath);
			}
		} catch (Exception e) {
			PLog.e(IOUtils.class.getSimpleName(), "["+fpath+"] file not found from asset");
			if(_is != null){
				try {
					_is.close();
				} catch (IOException ignored) {
				}
				_is = null;
			}
		}
		return _is;
	}
	
	/**
	 * Returns the decrypted bytes only when an ".enc" asset exists; a plain asset with no twin, or
	 * any failure, gives null.
	 */
	public static byte[] getByteFromAssetEnc(Context cxt, String fpath){
		String _fpath = fpath;
		if(_fpath.startsWith(URI_ASSETS)){
			_fpath = _fpath.substring(URI_ASSETS.length());
		}
		if(_fpath.startsWith("/")){
			_fpath = _fpath.substring(1);
		}
		AssetManager _am = cxt.getAssets();
		try {
			if(isEncAssetFile(cxt, _fpath)){
				InputStream _is = _am.open(_fpath + ".enc");
				AESUtil _coder = new AESUtil();
				byte[] _buff = _coder.decryptToBytes(_is);
				if(_is != null){
					_is.close();
				}
				return _buff;
			}
		} catch (Exception e) {
			PLog.e(IOUtils.class.getSimpleName(), "["+fpath+"] file not found from asset");
		}
		return null;
	}
	
	// Like getStreamFromAsset, but decrypts encrypted assets on the fly.
	public static InputStream getStreamFromAssetEx(Context cxt, String fpath){
		InputStream _is = null;
		String _fpath = fpath;
		if(_fpath.startsWith(URI_ASSETS)){
			_fpath = _fpath.substring(URI_ASSETS.length());
		}
		if(_fpath.startsWith("/")){
			_fpath = _fpath.substring(1);
		}
		AssetManager _am = cxt.getAssets();
		try {
			if(isEncAssetFile(cxt, _fpath)){
				_is = _am.open(_fpath + ".enc");
				if(aes == null){
					aes = new AESUtil();
				}	
				// Decryption happens as the caller reads, so nothing is buffered up front; the
				// caller owns and must close the returned stream, which also closes the asset
				// stream.
				return new CipherInputStream(_is, aes.getDecryptCipher());
			} else {
				_is = _am.open(_fpath);
			}
		} catch (Exception e) {
			PLog.e(IOUtils.class.getSimpleName(), "["+fpath+"] file not found from asset");
			if(_is != null){
				try {
					_is.close();
				} catch (IOException ignored) {
				}
				_is = null;
			}
		}
		return _is;
	}
	
	/**
	 * Reads the whole asset, decrypted if needed, into a byte array; null when the asset cannot be
	 * opened.
	 */
	public static byte[] getBytesFromAsset(Context cxt, String fpath){
		InputStream _is = getStreamFromAsset(cxt, fpath);
		return getBytesFromInputstream(_is);
	}
	
	/**
	 * Reads to end of stream in 8 KB chunks and closes the input; returns null for a null input or
	 * when a read fails.
	 */
	public static byte[] getBytesFromInputstream(InputStream input){
		if(input == null){
			return null;
		}
		byte[] _bytes = null;
		ByteArrayOutputStream _baos = new ByteArrayOutputStream();
		byte[] _chunk = new byte[8192];
		int _ret = 0;
		try {
			while(true){
				_ret = input.read(_chunk, 0, _chunk.length);
				if(_ret == -1){
					break;
				}
				_baos.write(_chunk, 0, _ret);
			}
			_baos.flush();
			_bytes = _baos.toByteArray();
			
			input.close();
			_baos.close();
			input = null;
			_baos = null;
		} catch (IOException e) {
			e.printStackTrace();
		}
		return _bytes;
	}
	
	/**
	 * Prefers the decrypted contents of fpath + ".enc" when that file exists, otherwise reads
	 * fpath as is; any failure yields null.
	 */
	public static byte[] getBytesFromFile(String fpath){
		byte[] _buf = null;
		try {
			if(isEncFile(fpath)){
				File _file = new File(fpath + ".enc");
				AESUtil _coder = new AESUtil();
				_buf = _coder.decryptToBytes(_file);
			} else {
				_buf = FileUtil.readFile(fpath);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return _buf;
	}
	
	/**
	 * Returns a decrypting stream over the ".enc" twin when present, else a plain FileInputStream;
	 * null if neither opens.
	 */
	public static InputStream getInputStreamFromFileEx(String fpath){
		InputStream stream = null;
		FileInputStream _file = null;
		try {
			if(isEncFile(fpath)){
				_file = new FileInputStream(fpath + ".enc");
				if(aes == null){
					aes = new AESUtil();
				}				
				return new CipherInputStream(_file, aes.getDecryptCipher());
			} else {
				stream = new FileInputStream(fpath);
			}
		} catch (Exception e) {
			e.printStackTrace();
			if(_file != null){
				try {
					_file.close();
				} catch (IOException ignored) {
				}
			}
		}
		return stream;
	}
	
	/**
	 * Buffers the whole file, decrypted if needed, before wrapping it, so memory use grows with
	 * file size.
	 */
	public static InputStream getStreamFromFile(String fpath){
		byte[] buff = getBytesFromFile(fpath);
		return (buff == null)?(null):(new ByteArrayInputStream(getBytesFromFile(fpath)));
	}
	
	public static boolean isSchemePath(String path){
		return (path.startsWith(SCHEME_ASSETS)
				|| path.startsWith(SCHEME_INTERNAL)
				|| path.startsWith(SCHEME_EXTERNAL));
	}
	
	public static boolean isMediaPath(String path){
		return (path.startsWith(SCHEME_MEDIA));
	}
	
	/**
	 * Falls back to returning the package name itself when the package lookup fails, since s is
	 * only overwritten on success.
	 */
	public static String internalDataPath(Context context){
		PackageManager m = context.getPackageManager();
		String s = context.getPackageName();
		PackageInfo p;
		try {
			p = m.getPackageInfo(s, 0);
			s = p.applicationInfo.dataDir;
		} catch (PackageManager.NameNotFoundException e) {
			Log.w("yourtag", "Error Package name not found ", e);
		}

		return s;
	}
	
	/**
	 * A path already under the asset URI, either files directory, the app data directory or the
	 * external storage root counts as full and is left untouched by getRealPath.
	 */
	public static boolean isFullPath(Context context, String path){
		return (path.startsWith(URI_ASSETS)
				|| path.startsWith(CommonLibHandler.getInstance().getInternalFilesDir())
				|| path.startsWith(CommonLibHandler.getInstance().getExternalFilesDir())
				|| path.startsWith(internalDataPath(context))
				|| path.startsWith(PUBLIC_STORAGE_PATH));
	}
	
	public static boolean isExtLink(String path){
		return path.startsWith(EXT_LINK);
	}
	
	public static boolean isMediaLink(String path){
		return path.startsWith(MEDIA_LINK);
	}
	
	public static String getRealPath(Context context, String path){
		if(hasParentSegment(path)){
			PLog.e(IOUtils.class.getSimpleName(), "["+path+"] invalid path");
			return null;
		}
		String fullPath = path;
		if(!isFullPath(context, path)){
			if(isSchemePath(path)){
				fullPath = getFullpathFromSCHEME(path);
			} else if (isMediaPath(path)){
				fullPath = path.replace(SCHEME_MEDIA, MEDIA_ROOT_PATH);
			} else if (isExtLink(path)){
				path = path.replace(EXT_LINK, "");
				fullPath = getFullpathFromSCHEME(SCHEME_EXTERNAL + path);
			} else if (isMediaLink(path)){
				path = path.replace(MEDIA_LINK, "");
				fullPath = MEDIA_ROOT_PATH + path;
			} else {
				fullPath = getFullpathFromSCHEME(SCHEME_INTERNAL + ((!path.isEmpty() && path.startsWith("/"))?(path.substring(1)):(path)));
			}
		}
		PLog.i("getRealPath fullPath : ", fullPath);
		return fullPath;
	}

	/**
	 * Splits on both forward and back slashes and matches whole segments only, so "a/../b" is
	 * rejected while "a..b" or "..x" is not.
	 */
	private static boolean hasParentSegment(String path){
		for(String segment : path.split("[/\\\\]")){
			if(segment.equals("..")){
				return true;
			}
		}
		return false;
	}

	// Copies the asset into the cache directory and returns the copy.
	public static File getAssetFile(Context context, String path) {
	    // The copy mirrors the asset's relative path inside the cache directory, and any earlier
	    // copy is overwritten on each call.
	    File cacheFile = new File(context.getCacheDir(), path);
	    cacheFile.getParentFile().mkdirs();
	    try
	    {
	        InputStream inputStream = context.getAssets().open(path);
	        try
	        {
	            FileOutputStream outputStream = new FileOutputStream(cacheFile);
	            try
	            {
	                byte[] buf = new byte[1024];
	                int len;
	                while((len = inputStream.read(buf)) > 0)
	                {
	                    outputStream.write(buf, 0, len);
	                }
	            }
	            finally
	            {
	                outputStream.close();
	            }
	        }
	        finally
	        {
	            inputStream.close();
	        }
	    }
	    catch (IOException e)
	    {
	        PLog.e(IOUtils.class.getSimpleName(), "["+path+"] copy from asset failed");
	        // A partial copy is removed, but the File is still returned, so callers should check
	        // that it exists.
	        cacheFile.delete();
	    }
	    return cacheFile;
	}
	
	/**
	 * Reads the MediaStore DATA column of the first row; returns null when the query yields no
	 * cursor or no rows, and always closes the cursor.
	 */
	public static String getRealPathFromURI(Context context, Uri contentUri) {
		Cursor cursor = null;
        try { 
            String[] proj = { MediaStore.Images.Media.DATA };
            cursor = context.getContentResolver().query(contentUri, proj, null, null, null);
            if (cursor == null || !cursor.moveToFirst()) {
                return null;
            }
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
	}
	
	public static String getSchemeFromFullpath(String fullpath){
		String schemePath = fullpath;
		if(fullpath.startsWith(CommonLibHandler.getInstance().getInternalFilesDir())){
			schemePath = fullpath.replace(CommonLibHandler.getInstance().getInternalFilesDir(), SCHEME_INTERNAL);
		} else if (fullpath.startsWith(CommonLibHandler.getInstance().getExternalFilesDir())){
			schemePath = fullpath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), SCHEME_EXTERNAL);
		} else if (fullpath.startsWith(URI_ASSETS)){
			schemePath = fullpath.replace(URI_ASSETS, SCHEME_ASSETS);
		} else if (fullpath.startsWith(MEDIA_ROOT_PATH)) {
			schemePath = fullpath.replace(MEDIA_ROOT_PATH, SCHEME_MEDIA);
		}
		return schemePath.replace("////", "//");
	}
	
	public static String getRelativePathFromFullpath(String fullpath){
		String relativePath = fullpath;
		if(fullpath.startsWith(CommonLibHandler.getInstance().getInternalFilesDir())){
			relativePath = fullpath.replace(CommonLibHandler.getInstance().getInternalFilesDir(), "");
		} else if (fullpath.startsWith(CommonLibHandler.getInstance().getExternalFilesDir())){
			relativePath = fullpath.replace(CommonLibHandler.getInstance().getExternalFilesDir(), EXT_LINK);
		} else if (fullpath.startsWith(URI_ASSETS)){
			relativePath = fullpath.replace(URI_ASSETS, SCHEME_ASSETS);
		} else if (fullpath.startsWith(MEDIA_ROOT_PATH)) {
			relativePath = fullpath.replace(MEDIA_ROOT_PATH, MEDIA_LINK);
		}
		relativePath = relativePath.replace("////", "//");
		if(!relativePath.startsWith("/")){
			relativePath = File.separator + relativePath;
		}
		return relativePath;
	}

	public static String getFullpathFromSCHEME(String fpath) {
		String[] SCHEMES = {
				SCHEME_ASSETS,
				SCHEME_INTERNAL,
				SCHEME_EXTERNAL
		};		
		String[] ROOTS = {
				URI_ASSETS,
				CommonLibHandler.getInstance().getInternalFilesDir(),
				CommonLibHandler.getInstance().getExternalFilesDir()
		};
		
		// Escaped "\/" sequences are turned back into plain slashes; the leading-separator test
		// uses the original argument.
		String _fpath = fpath.replace("\\/", "/");
		if(fpath.startsWith(File.separator)){
			_fpath = _fpath.substring(File.separator.length());
		}

		String _convertedPath = _fpath;
		// Schemes are tried in order and only the first match is converted; a path matching none
		// is returned as it stands after the steps above.
		for(int i = 0; i < SCHEMES.length; i++){
			if(!_fpath.startsWith(SCHEMES[i])){
				continue;
			}

			String fullpath = CommonLibHandler.getInstance().getInternalFilesDir() + File.separator + _fpath;
			_convertedPath = _fpath.substring(SCHEMES[i].length());
			if(0 != _convertedPath.length()){
				_convertedPath = ROOTS[i] + File.separator + _convertedPath;
			} else {
				_convertedPath = ROOTS[i];
			}
			break;
		}
		return _convertedPath;
	}
	
	public static boolean isAssetResource(String fpath){
		boolean _result = false;
		if(fpath.startsWith(URI_ASSETS)){
			_result = true;
		}
		return _result;
	}
	
	public static String getFileInfo(String fpath){
		return getFileInfo(fpath, 0);
	}
	
	/**
	 * Builds a JSON string with status plus, on success, times, path, alias, source, name and
	 * either size in bytes for a file or entry count and child list for a directory; a missing
	 * path gives status FAIL with an error message.
	 */
	public static String getFileInfo(String fpath, int depth){
		String _errorMsg = "OK";
		
		String status = STR_FAIL, size = "", lastModify = "", path = "", fullpath = "", schemePath = "", targetname = "";
		JSONObject obj = new JSONObject();
		JSONArray _jsonArray = new JSONArray();

		File target_file = new File(fpath);
		
		if(target_file.exists()){
			Date lastModifyDate = new Date(target_file.lastModified());
			// The format uses the device's default time zone, and the same value fills both
			// "created" and "updated".
			SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
			lastModify = format.format(lastModifyDate);
			fullpath = target_file.getAbsolutePath();
			schemePath = getSchemeFromFullpath(fullpath);
			path = getRelativePathFromFullpath(fullpath);
			targetname = target_file.getName();
			if(target_file.isFile()){
				size = String.valueOf(target_file.length());
			} else if (target_file.isDirectory()){
				int count = 0;
				String[] _lst;
				_lst = target_file.list();
				if(_lst != null){
					for(String _item : _lst){
						count++;
						// Children are still counted past the depth limit; only their nested info
						// is left out.
						if(depth < DEFAULT_DEPTH){
							try {
								// Each child's info is produced as a JSON string by the recursive
								// call and parsed back into an object for the list.
								_jsonArray.put(new JSONObject(getFileInfo(fpath + File.separator + _item, depth + 1)));
							} catch (JSONException e) {
								e.printStackTrace();
							}
						}
					}
				}
				size = String.valueOf(count);
			}
			status = STR_SUCCESS;
		} else {
			status = STR_FAIL;
			_errorMsg = "FILE/DIR IS NOT EXIST";
		}
		try {
			obj.put("status", status);
			if(status.equals(STR_SUCCESS)){
				obj.put("created", lastModify);
				obj.put("updated", lastModify);
				obj.put("path", path);
				obj.put("alias", schemePath);
				obj.put("source", fullpath);
				obj.put("name", targetname);
				if(target_file.isFile()){
					obj.put("type", "FILE");
					obj.put("size", size);
				} else {
					obj.put("type", "DIR");
					obj.put("count", size);
					obj.put("list", _jsonArray);
				}
			} else {
				obj.put("error", _errorMsg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return obj.toString();
	}
	
	/**
	 * Uses the application context's assets, so it relies on CommonLibHandler having an
	 * application context.
	 */
	public static void printAssetTree(String root, int depth) {
		AssetManager _am = CommonLibHandler.getInstance().getApplicationContext().getAssets();
		printAssetTree(_am, root, depth);
	}
	
	public static void printAssetTree(AssetManager am, String root, int depth) {
		String _root = makePathForAsset(root);
		long startTime = System.currentTimeMillis();
		String[] _lst = new String[0];
		
		// Names containing a dot are assumed to be files and are never listed, which also skips
		// listing directories whose names contain a dot.
		if(!_root.contains(".")){
			try {
				_lst = am.list(_root);
			} catch (IOException e) {
				e.printStackTrace();
			}	
		} 
		
		// An empty listing can mean a file or an empty or missing directory, so opening the path
		// is used to tell them apart in the log.
		if(_lst == null || _lst.length == 0){
			InputStream _input = null;
			try {
				_input = am.open(_root);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(_input == null){
				PLog.i("", "IS DIR !!!");
			} else {
				PLog.i("", "IS FILE !!!");
				try {
					_input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
        // This log line decides by listing length alone, so it can disagree with the open-based
        // check above.
        PLog.i("[" + depth + "]", _root + ", is " + (_lst.length == 0?"FILE !!!":"DIR !!!"));
        
        for(String _name : _lst){
        	++depth;
            printAssetTree(am, _root + File.separator + _name, depth);
            --depth;
        }
	}
	
	/**
	 * Lists only the direct entries of an asset directory and marks each as FILE without checking
	 * whether it is a directory; a dotted or file path gives an empty array.
	 */
	public static JSONArray getAssetFileList(Context cxt, String fpath){
		AssetManager _am = cxt.getAssets();
		String root = makePathForAsset(fpath);
		JSONArray jsonArray = new JSONArray();
		String[] list = new String[0];
		if(!root.contains(".")){
			try {
				list = _am.list(root);
			} catch (IOException e) {
				e.printStackTrace();
			}
			for(String file : list){
				try {
					JSONObject obj = new JSONObject();
					// The source is built from fpath as passed, not the normalized root, with a
					// separator added only when fpath lacks a trailing one.
					String source = fpath + (fpath.endsWith(File.separator) ? "" : File.separator) + file;
					obj.put("name", file);
					obj.put("type", "FILE");
					obj.put("path", getRelativePathFromFullpath(source));
					obj.put("alias", getSchemeFromFullpath(source));
					obj.put("source", source);
					jsonArray.put(obj);
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		}
		return jsonArray;
	}
	
	public static String getAssetFileInfo(Context cxt, String fpath) {
		return getAssetFileInfo(cxt, fpath, 0);
	}
	
	/**
	 * A non-empty listing makes the path a DIR; otherwise the asset is opened as a FILE, and if
	 * that fails the status is FAIL with the exception text, so an empty asset directory is
	 * reported as a failure.
	 */
	public static String getAssetFileInfo(Context cxt, String fpath, int depth) {
		String _strResult = "FAIL";
		String _strType = "";
		String _msg = "OK";
		int _iSize = 0;

		AssetManager _am = cxt.getAssets();
		String _root = makePathForAsset(fpath);
		JSONObject _obj = new JSONObject();
		JSONArray _jsonArray = new JSONArray();
		String[] _lst = new String[0];
		
		if(!_root.contains(".")){
			try {
				_lst = _am.list(_root);
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		if(_lst != null && _lst.length != 0){
			_iSize = _lst.length;
			for(int i = 0; i < _iSize; i++){
				if(depth < DEFAULT_DEPTH){
					try {
						_jsonArray.put(new JSONObject(getAssetFileInfo(cxt, _root + File.separator + _lst[i], depth + 1)));
					} catch (JSONException e) {
						e.printStackTrace();
					}	
				}
			}
			_strResult = "SUCCESS";
			_strType = "DIR";
		} else {
			
			InputStream _input = null;
			try {
				_input = _am.open(_root);
			} catch (IOException e) {
				_msg = e.toString();
				e.printStackTrace();
			}
			
			if(_input != null){
				try {
					// The size is what available() reports on the open asset stream, not a value
					// from a directory listing.
					_iSize = _input.available();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					_input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
				_strResult = "SUCCESS";
				_strType = "FILE";
			}
		}
		try {
			_obj.put("status", _strResult);
			if(_strResult.equalsIgnoreCase("SUCCESS")){
				// Assets carry no modification time, so the current time is reported.
				Date lastModifyDate = new Date(System.currentTimeMillis());
				SimpleDateFormat format = new SimpleDateFormat("yyyyMMddHHmmss");
				String lastModify = format.format(lastModifyDate);
				// The source is the parent of the asset path; for example "www/css" splits into
				// "www" and "css", giving source "www" and name "css".
				String[] _sliced = _root.split(File.separator);
				String source = _root.replace(File.separator + _sliced[_sliced.length - 1], "");
				_obj.put("created", lastModify);
				_obj.put("updated", lastModify);
				_obj.put("source", source);
				_obj.put("alias", getSchemeFromFullpath(source));
				_obj.put("path", getRelativePathFromFullpath(source));
				_obj.put("name", _sliced[_sliced.length - 1]);
				if(_strType.equalsIgnoreCase("FILE")){
					_obj.put("size", String.valueOf(_iSize));	
				} else if(_strType.equalsIgnoreCase("DIR")){
					_obj.put("count", String.valueOf(_iSize));
					_obj.put("list", _jsonArray);
				}
				_obj.put("type", _strType);
			} else {
				_obj.put("error", _msg);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return _obj.toString();
	}
	
	/**
	 * Creates the file if missing and appends data at its end; returns "OK" or the text of the
	 * exception that stopped the write or close.
	 */
	public static String write2File(String fpath, byte[] data){
		String _errorMsg = "OK";

		RandomAccessFile ras = null;
		File writeFile = new File(fpath);
		try {
			ras = new RandomAccessFile(writeFile, "rw"); // Append-mode
			ras.seek(ras.length());
			ras.write(data);
		} catch (Exception e) { 
			_errorMsg = e.toString();
		} finally {
			try {
				if (ras != null) { ras.close(); }
			} catch (Exception e){
				_errorMsg = e.toString();
			}
		}
		return _errorMsg;
	}
	
	// Returns the entries of an asset directory, or null if the path is a file.
	public static String[] isDirectoryForAsset(Context cxt, String pathForAsset){
		String[] _lst = null;
		AssetManager _am = cxt.getAssets();
		String _pathForAsset = makePathForAsset(pathForAsset);
		// A dotted name skips listing; a path that lists empty is then opened, and if that
		// succeeds it is a file and null is returned.
		if(!_pathForAsset.contains(".")){
			try {
				_lst = _am.list(_pathForAsset);
			} catch (IOException e) {
				e.printStackTrace();
			}	
		}
		// If opening also fails the result stays as it was: an empty array for an undotted path
		// and null for a dotted one.
		if(_lst == null || _lst.length == 0){
			InputStream _input = null;
			try {
				_input = _am.open(_pathForAsset);
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(_input != null){
				try {
					_input.available();
				} catch (IOException e) {
					e.printStackTrace();
				}
				_lst = null;
				try {
					_input.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		} 
		return _lst;
	}
	
	public static String[] isDirectory(String path){
		String[] _lst = null;
		File _file = new File(path);
		if(_file != null) {
			if(_file.isDirectory()){
				_lst = _file.list();
			}
		}
		return _lst;
	}
	
	/**
	 * Counts asset files recursively; a path isDirectoryForAsset returns null for counts as one
	 * file, and an empty array adds nothing.
	 */
	public static int getTotalFileCountForAsset(Context cxt, String pathForAsset) {
		String _pathForAsset = makePathForAsset(pathForAsset);
		int _count = 0;
		String[] _lst = isDirectoryForAsset(cxt, _pathForAsset);
		if(_lst != null){
			for(String file : _lst){
				_count += getTotalFileCountForAsset(cxt, _pathForAsset + File.separator + file);
			}
		} else {
			_count++;
		}
		return _count;
	}
	
	/**
	 * Sums available() over every file asset below the path; a file that cannot be opened adds
	 * zero.
	 */
	public static int getTotalFileSizeForAsset(Context cxt, String pathForAsset) {
		String _pathForAsset = makePathForAsset(pathForAsset);
		int _size = 0;
		String[] _lst = isDirectoryForAsset(cxt, _pathForAsset);
		if(_lst != null) {
			for(String file : _lst){
				_size += getTotalFileSizeForAsset(cxt, _pathForAsset + File.separator + file);
			}
		} else {
			InputStream _is = null;
			try {
				_is = cxt.getAssets().open(_pathForAsset);	
			} catch (IOException e) {
				e.printStackTrace();
			}
			if(_is != null){
				try {
					_size += _is.available();
				} catch (IOException e) {
					e.printStackTrace();
				}
				try {
					_is.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}
		return _size;
	}
	
	public static String makePathForAsset(String path){
		String _path = path; 
		if(_path.startsWith(URI_ASSETS)){
			_path = _path.substring(URI_ASSETS.length());
		}
		if(_path.startsWith(File.separator)){
			_path = _path.substring(File.separator.length());
		}
		if(_path.endsWith(File.separator)){
			int lastIdx = _path.lastIndexOf(File.separator);;
			_path = _path.substring(0, lastIdx);
		}
		return _path;
	}
	
	/**
	 * Counts regular entries recursively; a directory whose listing returns null is treated as
	 * empty, and a missing path counts as one because it is not a directory.
	 */
	public static int getTotalFileCount(String path) {
		int _count = 0;
		File _file = new File(path);
		if(_file != null) {
			if(_file.isDirectory()){
				String[] _lst = _file.list();
				for(String _item : (_lst == null)?(new String[0]):(_lst)){
					_count += getTotalFileCount(path + File.separator + _item);
				}
			} else {
				_count++;
			}
		}
		return _count;
	}
	
	/**
	 * Sums file lengths recursively into an int; unreadable directories add nothing and a missing
	 * path adds its length of zero.
	 */
	public static int getTotalFileSize(String path) {
		int _size = 0;
		File _file = new File(path);
		if(_file != null){
			if(_file.isDirectory()){
				String[] _lst = _file.list();
				for(String _item : (_lst == null)?(new String[0]):(_lst)){
					_size += getTotalFileSize(path + File.separator + _item);
				}
			} else {
				_size += _file.length();
			}
		}
		return _size;
	}
}
