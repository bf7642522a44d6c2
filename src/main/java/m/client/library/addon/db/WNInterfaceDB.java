/*
 * Exposes the LocalDb operations to page scripts running in the WebView, passing the caller
 * activity held by the base interface as the context and answering with a JSON string. The
 * wnLocalDb* calls take a bare database name; the wn2LocalDb* and wn2Db* calls take JSON text
 * whose "path" key holds the name and flatten the ResultInfo into status, path, alias, source and
 * name or into an error; the SQL calls pass a name and statement to ExecuteSql or
 * ExecuteSqlMutiple. Each wn2LocalDb* method and its wn2Db* twin do the same work under two names.
 */
package m.client.library.addon.db;

import android.text.TextUtils;
import android.webkit.WebView;

import m.client.android.library.core.control.AbstractInterface;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;

import org.json.JSONException;
import org.json.JSONObject;

public class WNInterfaceDB extends AbstractInterface {
	public WNInterfaceDB(AbstractActivity activity, WebView webView) {
		super(activity, webView);
	}

	/**
	 * Puts the ResultInfo object itself under "status" instead of its fields, so the text a script
	 * receives depends on how ResultInfo renders as a JSON value.
	 */
	public String wnLocalDbCreate(String dbName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", LocalDb.CreateDb(callerObject, dbName));
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return obj.toString();
	}

	/**
	 * An empty or null param leaves the name empty, so the path is the root itself; isInsideRoot
	 * rejects it because the separator-terminated base is longer than the target, and CreateDb
	 * fails with its path-invalid error. A param without "path" throws JSONException, caught
	 * below, and the script gets "{}".
	 */
	public String wn2LocalDbCreate(String param) {
		String dbName = "";
		final JSONObject returnValue = new JSONObject();
		try {
			if (!TextUtils.isEmpty(param)) {
				dbName = new JSONObject(param).getString("path");
			}
			ResultInfo reInfo = LocalDb.CreateDb(callerObject, dbName);
			returnValue.put("status", reInfo.getStatus());
			// Success results carry the location fields; failures carry only error.
			if (reInfo.getStatus().equals("SUCCESS")) {
				returnValue.put("path", reInfo.getPath());
				returnValue.put("alias", reInfo.getAlias());
				returnValue.put("source", reInfo.getSource());
				returnValue.put("name", reInfo.getName());
			} else {
				returnValue.put("error", reInfo.getError());
			}
		} catch (JSONException e1) {
			PLog.printTrace(e1);
		}
		return returnValue.toString();
	}

	/**
	 * Same parsing and result shape as wn2LocalDbCreate.
	 */
	public String wn2DbCreate(String param) {
		String dbName = "";
		final JSONObject returnValue = new JSONObject();
		try {
			if (!TextUtils.isEmpty(param)) {
				dbName = new JSONObject(param).getString("path");
			}
			ResultInfo reInfo = LocalDb.CreateDb(callerObject, dbName);
			returnValue.put("status", reInfo.getStatus());
			if (reInfo.getStatus().equals("SUCCESS")) {
				returnValue.put("path", reInfo.getPath());
				returnValue.put("alias", reInfo.getAlias());
				returnValue.put("source", reInfo.getSource());
				returnValue.put("name", reInfo.getName());
			} else {
				returnValue.put("error", reInfo.getError());
			}
		} catch (JSONException e1) {
			PLog.printTrace(e1);
		}
		return returnValue.toString();
	}

	/**
	 * Same rendering as wnLocalDbCreate, for DeleteDb.
	 */
	public String wnLocalDbDelete(String dbName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", LocalDb.DeleteDb(callerObject, dbName));
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return obj.toString();
	}

	/**
	 * Same parsing and result shape as wn2LocalDbCreate; fails while the name is registered as
	 * open.
	 */
	public String wn2LocalDbDelete(String param) {
		String dbName = "";
		final JSONObject returnValue = new JSONObject();
		try {
			if (!TextUtils.isEmpty(param)) {
				dbName = new JSONObject(param).getString("path");
			}
			ResultInfo reInfo = LocalDb.DeleteDb(callerObject, dbName);
			returnValue.put("status", reInfo.getStatus());
			if (reInfo.getStatus().equals("SUCCESS")) {
				returnValue.put("path", reInfo.getPath());
				returnValue.put("alias", reInfo.getAlias());
				returnValue.put("source", reInfo.getSource());
				returnValue.put("name", reInfo.getName());
			} else {
				returnValue.put("error", reInfo.getError());
			}
		} catch (JSONException e1) {
			PLog.printTrace(e1);
		}
		return returnValue.toString();
	}

	/**
	 * Same as wn2LocalDbDelete.
	 */
	public String wn2DbDelete(String param) {
		String dbName = "";
		final JSONObject returnValue = new JSONObject();
		try {
			if (!TextUtils.isEmpty(param)) {
				dbName = new JSONObject(param).getString("path");
			}
			ResultInfo reInfo = LocalDb.DeleteDb(callerObject, dbName);
			returnValue.put("status", reInfo.getStatus());
			if (reInfo.getStatus().equals("SUCCESS")) {
				returnValue.put("path", reInfo.getPath());
				returnValue.put("alias", reInfo.getAlias());
				returnValue.put("source", reInfo.getSource());
				returnValue.put("name", reInfo.getName());
			} else {
				returnValue.put("error", reInfo.getError());
			}
		} catch (JSONException e1) {
			PLog.printTrace(e1);
		}
		return returnValue.toString();
	}

	/**
	 * Same rendering as wnLocalDbCreate, for OpenDb.
	 */
	public String wnLocalDbOpen(String dbName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", LocalDb.OpenDb(callerObject, dbName));
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return obj.toString();
	}

	/**
	 * An empty name again resolves to the root and is rejected; reopening an already registered
	 * name succeeds and keeps the existing handle.
	 */
	public String wn2LocalDbOpen(String param) {
		String dbName = "";
		final JSONObject returnValue = new JSONObject();
		try {
			if (!TextUtils.isEmpty(param)) {
				dbName = new JSONObject(param).getString("path");
			}
			ResultInfo reInfo = LocalDb.OpenDb(callerObject, dbName);
			returnValue.put("status", reInfo.getStatus());
			if (reInfo.getStatus().equals("SUCCESS")) {
				returnValue.put("path", reInfo.getPath());
				returnValue.put("alias", reInfo.getAlias());
				returnValue.put("source", reInfo.getSource());
				returnValue.put("name", reInfo.getName());
			} else {
				returnValue.put("error", reInfo.getError());
			}
		} catch (JSONException e1) {
			PLog.printTrace(e1);
		}
		return returnValue.toString();
	}

	/**
	 * Same as wn2LocalDbOpen.
	 */
	public String wn2DbOpen(String param) {
		String dbName = "";
		final JSONObject returnValue = new JSONObject();
		try {
			if (!TextUtils.isEmpty(param)) {
				dbName = new JSONObject(param).getString("path");
			}
			ResultInfo reInfo = LocalDb.OpenDb(callerObject, dbName);
			returnValue.put("status", reInfo.getStatus());
			if (reInfo.getStatus().equals("SUCCESS")) {
				returnValue.put("path", reInfo.getPath());
				returnValue.put("alias", reInfo.getAlias());
				returnValue.put("source", reInfo.getSource());
				returnValue.put("name", reInfo.getName());
			} else {
				returnValue.put("error", reInfo.getError());
			}
		} catch (JSONException e1) {
			PLog.printTrace(e1);
		}
		return returnValue.toString();
	}

	/**
	 * Same rendering as wnLocalDbCreate, for CloseDb.
	 */
	public String wnLocalDbClose(String dbName) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("status", LocalDb.CloseDb(callerObject, dbName));
		} catch (JSONException e) {
			PLog.printTrace(e);
		}
		return obj.toString();
	}

	/**
	 * Closing needs the exact "path" text used when opening, since CloseDb looks the handle up by
	 * that string.
	 */
	public String wn2LocalDbClose(String param) {
		String dbName = "";
		final JSONObject returnValue = new JSONObject();
		try {
			if (!TextUtils.isEmpty(param)) {
				dbName = new JSONObject(param).getString("path");
			}
			ResultInfo reInfo = LocalDb.CloseDb(callerObject, dbName);
			returnValue.put("status", reInfo.getStatus());
			if (reInfo.getStatus().equals("SUCCESS")) {
				returnValue.put("path", reInfo.getPath());
				returnValue.put("alias", reInfo.getAlias());
				returnValue.put("source", reInfo.getSource());
				returnValue.put("name", reInfo.getName());
			} else {
				returnValue.put("error", reInfo.getError());
			}
		} catch (JSONException e1) {
			PLog.printTrace(e1);
		}
		return returnValue.toString();
	}

	/**
	 * Same as wn2LocalDbClose.
	 */
	public String wn2DbClose(String param) {
		String dbName = "";
		final JSONObject returnValue = new JSONObject();
		try {
			if (!TextUtils.isEmpty(param)) {
				dbName = new JSONObject(param).getString("path");
			}
			ResultInfo reInfo = LocalDb.CloseDb(callerObject, dbName);
			returnValue.put("status", reInfo.getStatus());
			if (reInfo.getStatus().equals("SUCCESS")) {
				returnValue.put("path", reInfo.getPath());
				returnValue.put("alias", reInfo.getAlias());
				returnValue.put("source", reInfo.getSource());
				returnValue.put("name", reInfo.getName());
			} else {
				returnValue.put("error", reInfo.getError());
			}
		} catch (JSONException e1) {
			PLog.printTrace(e1);
		}
		return returnValue.toString();
	}

	/**
	 * Takes the name from "db_name", unlike the wn2 calls, which use "path"; the name key and
	 * "sql" are both required, and a missing key or unparsable param yields the FAIL result from
	 * setResultString.
	 */
	public String wnLocalDbExecuteSql(String param) {
		try {
			JSONObject data = new JSONObject(param);
			String dbName = data.getString("db_name");
			String query = data.getString("sql");

			// The ExecuteSql JSON is returned as is, including its own FAIL status for SQL errors.
			return LocalDb.ExecuteSql(callerObject, dbName, query).toString();
		} catch (JSONException e) {
			PLog.printTrace(e);
			return setResultString("FAIL");
		}
	}

	/**
	 * Same as wnLocalDbExecuteSql but reads the name from "path".
	 */
	public String wn2LocalDbExecuteSql(String param) {
		try {
			JSONObject data = new JSONObject(param);
			String dbName = data.getString("path");
			String query = data.getString("sql");

			return LocalDb.ExecuteSql(callerObject, dbName, query).toString();
		} catch (JSONException e) {
			PLog.printTrace(e);
			return setResultString("FAIL");
		}
	}

	/**
	 * Runs the SQL synchronously only when "multiple" is exactly "N"; any other value, "n"
	 * included, queues it through ExecuteSqlMutiple. A missing "multiple" key is a JSON error and
	 * yields FAIL.
	 */
	public String wn2DbExecute(String param) {
		JSONObject returnValue = null;
		try {
			JSONObject data = new JSONObject(param);
			String dbName = data.getString("path");
			String query = data.getString("sql");

			String async = data.getString("multiple");
			if ("N".equals(async)) {
				returnValue = LocalDb.ExecuteSql(callerObject, dbName, query);				
			} else {
				LocalDb.ExecuteSqlMutiple(callerObject, dbName, query);
			}
		} catch (JSONException e) {
			PLog.printTrace(e);
			return setResultString("FAIL");
		}
		// the multiple-statement path runs in the background and has no result yet
		if (returnValue == null) {
			// SUCCESS here only means the work was queued; SQL errors on the worker thread never
			// reach the script.
			return setResultString("SUCCESS");
		}
		return returnValue.toString();
	}
}
