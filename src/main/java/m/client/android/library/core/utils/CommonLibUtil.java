package m.client.android.library.core.utils;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.view.animation.AnimationUtils;
import android.widget.ViewFlipper;

import java.io.FileOutputStream;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

import com.zenmedor.wellness.R;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.view.MainActivity;

import org.apache.http.Header;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Shared helpers of the library: screen animations, action and orientation codes, string
 * resources by name, stored settings and in-memory variables, media look-ups.
 */
public class CommonLibUtil {

	/** Animation names by code; a name not listed is DEFAULT. */
	private static final String[] ANIMATIONS = { "NONE", "DEFAULT", "SLIDE_LEFT", "SLIDE_RIGHT" };
	/** Enter and exit animations of each code above. */
	private static final int[][] ANIMATION_RES = {
			{ R.anim.core_none_in, R.anim.core_none_out },
			{ R.anim.core_slide_left_in, R.anim.core_slide_left_out },
			{ R.anim.core_slide_left_in, R.anim.core_slide_left_out },
			{ R.anim.core_slide_right_in, R.anim.core_slide_right_out } };

	/** Action type names by code, as AbstractController.moveActivity reads the code. */
	private static final String[] ACTION_TYPES = { "NEW_SCR", "SINGLE_TOP", "NEW_TASK", "NO_HISTORY", "REORDER_TO_FRONT", "CLEAR_TOP" };

	/** Orientation names by code, and the screen orientation each code asks for. */
	private static final String[] ORIENTATIONS = { "DEFAULT", "PORT", "LAND", "SENSOR", "SENSOR_LAND", "SENSOR_PORT" };
	private static final int[] SCREEN_ORIENTATIONS = { ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED,
			ActivityInfo.SCREEN_ORIENTATION_PORTRAIT, ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_SENSOR, ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE,
			ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT };

	/** Config values and stored variables share one store, so either call reads what the other wrote. */
	private static final String CONFIG = "config";
	private static final String USER_CONFIG = "userconfig";
	private static final String STORAGE = CONFIG;

	/** Receives a resource update's result where no web view takes it. */
	public static abstract class ResourceApdateCallBack {
		public abstract void cbUpdateResourceFiles(String status, String json);
	}

	private static final HashMap<String, String> variables = new HashMap<String, String>();

	/**
	 * Shows the loading dialog of a web screen; other screens show none.
	 */
	public static void showLoadingProgress(Activity activity) {
		if (activity instanceof MainActivity) {
			LoadingProgressDialog dialog = new LoadingProgressDialog(activity);
			((MainActivity) activity).setLoadingProgressDialog(dialog);
			dialog.show();
		}
	}

	public static void hideLoadingProgress(Activity activity) {
		if (activity instanceof MainActivity) {
			((MainActivity) activity).setLoadingProgressDialog(null);
		}
	}

	public static int getAnimationType(String name) {
		int type = Arrays.asList(ANIMATIONS).indexOf(name);
		return type < 0 ? 1 : type;
	}

	public static void activityAnimation(String name, Activity activity) {
		int[] res = ANIMATION_RES[getAnimationType(name)];
		activity.overridePendingTransition(res[0], res[1]);
	}

	public static void setTabPageAnimation(Activity activity, ViewFlipper flipper, int animationType, View view, int duration) {
		int[] res = ANIMATION_RES[animationType < ANIMATION_RES.length ? animationType : 1];
		flipper.setInAnimation(AnimationUtils.loadAnimation(activity, res[0]));
		flipper.setOutAnimation(AnimationUtils.loadAnimation(activity, res[1]));
	}

	public static int getActionType(String name) {
		return Math.max(0, Arrays.asList(ACTION_TYPES).indexOf(name));
	}

	public static String getActionTypeString(int type) {
		return type >= 0 && type < ACTION_TYPES.length ? ACTION_TYPES[type] : ACTION_TYPES[0];
	}

	public static int getOrientation(String name) {
		return Math.max(0, Arrays.asList(ORIENTATIONS).indexOf(name));
	}

	public static String getOrientation(int type) {
		return type >= 0 && type < ORIENTATIONS.length ? ORIENTATIONS[type] : ORIENTATIONS[0];
	}

	public static void setOrientation(Activity activity, String name) {
		activity.setRequestedOrientation(SCREEN_ORIENTATIONS[getOrientation(name)]);
	}

	/**
	 * The app's string resource of that name, or "" when there is none.
	 */
	public static String getResourceString(Context context, String name) {
		int id = context.getResources().getIdentifier(name, "string", context.getPackageName());
		return id == 0 ? "" : context.getString(id);
	}

	private static String get(String store, String key, Context context) {
		return context.getSharedPreferences(store, Context.MODE_PRIVATE).getString(key, "");
	}

	private static void set(String store, String key, String value, Context context) {
		context.getSharedPreferences(store, Context.MODE_PRIVATE).edit().putString(key, value).commit();
	}

	public static String getConfigInfomation(String key, Context context) {
		return get(CONFIG, key, context);
	}

	public static void setConfigInfomation(String key, String value, Context context) {
		set(CONFIG, key, value, context);
	}

	public static String getUserConfigInfomation(String key, Context context) {
		return get(USER_CONFIG, key, context);
	}

	public static void setUserConfigInfomation(String key, String value, Context context) {
		set(USER_CONFIG, key, value, context);
	}

	public static String getVariableFromStorage(String key, Context context) {
		return get(STORAGE, key, context);
	}

	public static void setVariableToStorage(String key, String value, Context context) {
		set(STORAGE, key, value, context);
	}

	/**
	 * In-memory variables, kept while the process lives; "" when unset.
	 */
	public static String getVariable(String key) {
		String value = variables.get(key);
		return value == null ? "" : value;
	}

	public static String getVariable(String key, boolean session) {
		return getVariable(key);
	}

	public static void setVariable(String key, String value) {
		variables.put(key, value);
	}

	public static void setVariable(String key, String value, boolean session) {
		setVariable(key, value);
	}

	/**
	 * Keeps the session cookie a server sets (JSESSIONID=…) as the variable JSESSIONID, which later
	 * requests send back.
	 */
	public static void setCookie(Header[] headers) {
		for (Header header : headers) {
			if (header.getName().equalsIgnoreCase("Set-Cookie") && header.getValue().startsWith("JSESSIONID=")) {
				setVariable("JSESSIONID", header.getValue().split(";")[0], true);
			}
		}
	}

	/** True while the device has a connected network. */
	public static boolean isAvailableNetwork() {
		ConnectivityManager cm = (ConnectivityManager) CommonLibHandler.getInstance().getApplicationContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo info = cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/**
	 * True for a path that is not an http(s) address.
	 */
	public static boolean isLocalSchema(String path) {
		return !(path.startsWith("http://") || path.startsWith("https://"));
	}

	/**
	 * A file path under the media folder of the type (PHOTO, MOVIE, VOICE) and the given folder;
	 * the name gets the type's extension when it has none. Unless overwrite is "Y", a name already
	 * taken gets a number: name_1, name_2, …
	 */
	public static String getNameWithNumber(String folder, String type, String name, String overwrite) {
		CommonLibHandler handler = CommonLibHandler.getInstance();
		String base = "PHOTO".equals(type) ? handler.g_strPhotoForNative : "MOVIE".equals(type) ? handler.g_strVideoForNative : handler.g_strRecForNative;
		String ext = "PHOTO".equals(type) ? ".jpg" : "MOVIE".equals(type) ? ".mp4" : ".m4a";
		int dot = name.lastIndexOf('.');
		return numbered(base + folder + "/" + (dot < 0 ? name : name.substring(0, dot)), dot < 0 ? ext : name.substring(dot), overwrite);
	}

	public static String getNameWithNumber(String folder, String type, String name) {
		return getNameWithNumber(folder, type, name, "N");
	}

	/** A file path in the album (media://), numbered as getNameWithNumber does. */
	public static String getMeidaPath(String name, String ext, String overwrite) {
		return numbered(IOUtils.MEDIA_ROOT_PATH + "/" + name, ext, overwrite);
	}

	private static String numbered(String path, String ext, String overwrite) {
		String candidate = path + ext;
		for (int i = 1; !"Y".equalsIgnoreCase(overwrite) && new java.io.File(candidate).exists(); i++) {
			candidate = path + "_" + i + ext;
		}
		return candidate;
	}

	public static void createDir(String path) {
		new java.io.File(path).mkdirs();
	}

	public static String getRealPathFromURI(Context context, Uri uri) {
		return IOUtils.getRealPathFromURI(context, uri);
	}

	/**
	 * The media files behind a content URI, as {source,path,alias,name,size,updated}; empty when the
	 * URI is not of that type (PHOTO, MOVIE or VOICE).
	 */
	public static JSONArray getJSONdata(Context context, Uri uri, String type) {
		JSONArray files = new JSONArray();
		String mime = context.getContentResolver().getType(uri);
		String prefix = "PHOTO".equals(type) ? "image/" : "MOVIE".equals(type) ? "video/" : "audio/";
		if (mime != null && !mime.startsWith(prefix)) {
			return files;
		}
		String[] proj = { MediaStore.MediaColumns.DATA, MediaStore.MediaColumns.DISPLAY_NAME,
				MediaStore.MediaColumns.SIZE, MediaStore.MediaColumns.DATE_MODIFIED };
		Cursor cursor = context.getContentResolver().query(uri, proj, null, null, null);
		try {
			while (cursor != null && cursor.moveToNext()) {
				String source = cursor.getString(0);
				JSONObject file = new JSONObject();
				file.put("source", source);
				file.put("path", IOUtils.getRelativePathFromFullpath(source));
				file.put("alias", IOUtils.getSchemeFromFullpath(source));
				file.put("name", cursor.getString(1));
				file.put("size", cursor.getLong(2));
				file.put("updated", new SimpleDateFormat("yyyyMMddHHmmss").format(new Date(cursor.getLong(3) * 1000)));
				files.put(file);
			}
		} catch (Exception e) {
			PLog.printTrace(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return files;
	}

	/**
	 * Writes a video's thumbnail beside it, as the same name with ".jpg".
	 */
	public static void createVideoThumbnail(Context context, String videoPath) {
		Bitmap thumb = ThumbnailUtils.createVideoThumbnail(videoPath, MediaStore.Images.Thumbnails.MINI_KIND);
		if (thumb == null) {
			return;
		}
		try (FileOutputStream out = new FileOutputStream(videoPath.replaceFirst("\\.[^./]*$", "") + ".jpg")) {
			thumb.compress(Bitmap.CompressFormat.JPEG, 90, out);
		} catch (Exception e) {
			PLog.printTrace(e);
		}
	}
}
