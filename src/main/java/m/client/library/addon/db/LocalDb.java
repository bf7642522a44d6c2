/*
 * Manages SQLite database files kept under the app's root directory on behalf of script calls: it
 * creates and deletes files, opens and closes connections, and runs SQL. Each method builds a full
 * path by appending the caller's name to the root from getRootPath, checks with isInsideRoot that
 * the result stays under that root, and reports the outcome in a ResultInfo or a JSONObject. Open
 * connections are shared through the static dbManager map, so a handle registered by OpenDb or a
 * first ExecuteSql is what later ExecuteSql, CloseDb and DeleteDb calls find under the same name
 * string. ExecuteSqlMutiple does its work later on one lazily started worker thread and returns
 * nothing.
 */
package m.client.library.addon.db;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.util.HashMap;

import m.client.android.library.core.common.CommonLibHandler;
import m.client.android.library.core.utils.IOUtils;
import m.client.android.library.core.utils.PLog;
import m.client.android.library.core.view.AbstractActivity;
import m.client.library.plugin.fit.service.WorkerThread;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalDb {
	/**
	 * Single background thread used only by ExecuteSqlMutiple; null until prepareWorkerThread
	 * first runs.
	 */
	private static WorkerThread mWorkerThread;
	/**
	 * Open connections keyed by the db_name string exactly as the caller passed it, so "a.db" and
	 * "/a.db" get separate entries although both resolve to the same file. A name present here
	 * makes DeleteDb refuse.
	 */
	static HashMap<String, SQLiteDatabase> dbManager = new HashMap<String, SQLiteDatabase>();
	static String root_path;

	/**
	 * Creates and starts the worker thread on the first call only; later calls reuse it. It must
	 * run before any task is posted to mWorkerThread.
	 */
	public static void prepareWorkerThread() {
		if (mWorkerThread == null) {
			mWorkerThread = new WorkerThread("WorkerThread");
			mWorkerThread.start();
			mWorkerThread.prepareHandler();
		}
	}

	/**
	 * Compares canonical forms, which resolve ".." segments and symbolic links before the prefix
	 * test. When the raw root is empty or ends in a separator, a separator is added back to the
	 * canonical base, so with root "/data/app/" a target "/data/appx/a.db" does not match on the
	 * shared text "/data/app". Example: root "/data/app/" and path "/data/app/../etc/a.db"
	 * canonicalise to "/data/app/" and "/data/etc/a.db", so the result is false. Any IOException
	 * counts as outside.
	 */
	private static boolean isInsideRoot(String rootPath, String path) {
		// A null root becomes the empty string, which File resolves against the process working
		// directory.
		String root = rootPath == null ? "" : rootPath;
		try {
			String base = new File(root).getCanonicalPath();
			String target = new File(path).getCanonicalPath();
			if ((root.isEmpty() || root.endsWith(File.separator)) && !base.endsWith(File.separator)) {
				base = base + File.separator;
			}
			return target.startsWith(base);
		} catch (IOException e) {
			return false;
		}
	}

	/**
	 * Returns the text after the last '/', e.g. "sub/a.db" gives "a.db"; a name with no '/' comes
	 * back unchanged and a trailing '/' gives the empty string.
	 */
	public static String getFileNameFromPath(String dbFileName) {
		String fileName = dbFileName;
		if (dbFileName.contains("/")) {
			fileName = dbFileName.substring(dbFileName.lastIndexOf("/") + 1);
		}
		return fileName;
	}

	/**
	 * Creates an empty database file, making missing parent directories first. A leading '/' is
	 * dropped so the name is always appended to the root: with root "/r/", both "/sub/a.db" and
	 * "sub/a.db" become "/r/sub/a.db". Fails without touching disk when the path leaves the root
	 * or the file already exists.
	 */
	public static ResultInfo CreateDb(Context mContext, String db_name) {
		ResultInfo reInfo = new ResultInfo();
		String rootPath = getRootPath();
		String path;
		if (db_name.startsWith("/")) {
			path = rootPath + db_name.substring(1);
		} else {
			path = rootPath + db_name;
		}

		if (!isInsideRoot(rootPath, path)) {
			reInfo.setStatus("FAIL");
			reInfo.setError("LOCAL DB FILE PATH INVALID");
			return reInfo;
		}

		File db = new File(path);
		if (db.exists()) {
			reInfo.setStatus("FAIL");
			reInfo.setError("LOCAL DB FILE (" + db.getName() + ") ALREADY EXIST");
		} else {
			String fileName = getFileNameFromPath(path);
			// The parent directory is the path with the file-name text removed, e.g. "/r/sub/a.db"
			// becomes "/r/sub/".
			File dir = new File(path.replace(fileName, ""));
			if (!dir.exists()) {
				dir.mkdirs();
			}
			reInfo.setStatus("SUCCESS");
			reInfo.setPath(IOUtils.getRelativePathFromFullpath(path));
			reInfo.setAlias(IOUtils.getSchemeFromFullpath(path));
			reInfo.setSource(path);
			reInfo.setName(fileName);
			// Opening creates the file; the handle is closed at once and not put in dbManager, so
			// OpenDb or ExecuteSql is needed before use.
			SQLiteDatabase re = SQLiteDatabase.openOrCreateDatabase(path, null);
			re.close();
		}
		return reInfo;
	}

	/**
	 * Deletes the database file and its "-journal" file. Refuses while a handle is registered in
	 * dbManager under the same db_name, and reports not found both when the file is missing and
	 * when the path leaves the root.
	 */
	public static ResultInfo DeleteDb(Context mContext, String db_name) {
		ResultInfo reInfo = new ResultInfo();
		String rootPath = getRootPath();
		String path;
		if (db_name.startsWith("/")) {
			path = rootPath + db_name.substring(1);
		} else {
			path = rootPath + db_name;
		}

		File db = new File(path);
		File dbj = new File(path + "-journal");
		String dbFileName = getFileNameFromPath(path);
		if (isInsideRoot(rootPath, path) && db.exists()) {
		    SQLiteDatabase closeCb = dbManager.get(db_name);
	        if (closeCb == null) {
	        	db.delete();
        		if (dbj.exists()) {
        			dbj.delete();
        		}
				reInfo.setStatus("SUCCESS");
				reInfo.setPath(IOUtils.getRelativePathFromFullpath(path));
				reInfo.setAlias(IOUtils.getSchemeFromFullpath(path));
				reInfo.setSource(path);
				reInfo.setName(dbFileName);
	        } else {
				reInfo.setStatus("FAIL");
				reInfo.setError("LOCAL DB FILE (" + dbFileName + ") IN USE");
	        }
		} else {
			reInfo.setStatus("FAIL");
			reInfo.setError("LOCAL DB FILE NOT FOUND (" + dbFileName + ")  FILE");
		}
		return reInfo;
	}

	/**
	 * Opens the existing file read-write and registers the handle; if one is already registered
	 * under db_name it is kept and the call still succeeds, so repeated opens do nothing more.
	 * OpenDb never creates a file.
	 */
	public static ResultInfo OpenDb(Context mContext, String db_name) {
		ResultInfo reInfo = new ResultInfo();
		String rootPath = getRootPath();
		String path;
		if (db_name.startsWith("/")) {
			path = rootPath + db_name.substring(1);
		} else {
			path = rootPath + db_name;
		}

		String dbFileName = getFileNameFromPath(path);
		File db = new File(path);
		if (isInsideRoot(rootPath, path) && db.exists()) {
		    SQLiteDatabase closeCb = dbManager.get(db_name);
	        if (closeCb == null) {
	        	SQLiteDatabase re = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
				dbManager.put(db_name, re);
	        }
			reInfo.setStatus("SUCCESS");
			reInfo.setPath(IOUtils.getRelativePathFromFullpath(path));
			reInfo.setAlias(IOUtils.getSchemeFromFullpath(path));
			reInfo.setSource(path);
			reInfo.setName(dbFileName);
		} else {
			reInfo.setStatus("FAIL");
			reInfo.setError("LOCAL DB NOT FOUND (" + dbFileName + ") FILE");
		}
		return reInfo;
	}

	/**
	 * Only dbManager is consulted, not the disk, so the name must match the one used at open time
	 * character for character; the path is built only to fill the result fields.
	 */
	public static ResultInfo CloseDb(Context mContext, String db_name) {
		ResultInfo reInfo = new ResultInfo();
		String rootPath = getRootPath();
		String path;
		if (db_name.startsWith("/")) {
			path = rootPath + db_name.substring(1);
		} else {
			path = rootPath + db_name;
		}

        SQLiteDatabase closeCb = dbManager.get(db_name);
        if (closeCb == null) {
			reInfo.setStatus("FAIL");
			reInfo.setError("LOCAL DB NOT OPEN");
        } else {
        	closeCb.close();
        	dbManager.remove(db_name);
			reInfo.setStatus("SUCCESS");
			reInfo.setPath(IOUtils.getRelativePathFromFullpath(path));
			reInfo.setAlias(IOUtils.getSchemeFromFullpath(path));
			reInfo.setSource(path);
			reInfo.setName(getFileNameFromPath(path));
        }
		return reInfo;
	}

	/**
	 * Runs one SQL statement and returns a JSON result with status, counts, column names and rows.
	 * A handle is taken from dbManager or, when missing or closed, opened read-write and
	 * registered, so no prior OpenDb is needed; if the file is absent or outside the root no
	 * handle exists and the result is FAIL with "LOCAL DB FILE NOT OPEN".
	 */
	public static JSONObject ExecuteSql(Context mContext, String db_name, String sql) {
		final JSONObject returnValue = new JSONObject();
		String rootPath = getRootPath();
		String path;
		if (db_name.startsWith("/")) {
			path = rootPath + db_name.substring(1);
		} else {
			path = rootPath + db_name;
		}

  		SQLiteDatabase dbExcuter = null;
		File db = new File(path);
		if (isInsideRoot(rootPath, path) && db.exists()) {
			dbExcuter = dbManager.get(db_name);
			if (dbExcuter != null && dbExcuter.isOpen()) {
			} else {
			    dbExcuter = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.OPEN_READWRITE);
				dbManager.put(db_name, dbExcuter);
			}
        }
		try {

            if (dbExcuter != null) {
                String lowStr = sql.toLowerCase();
    			if (lowStr.matches("select.*") || lowStr.matches("pragma.*")) {
    				Cursor re = dbExcuter.rawQuery(sql, null);
    				re.moveToFirst();
    		        returnValue.put("row_count", String.valueOf(re.getCount()));
    		        returnValue.put("column_count", String.valueOf(re.getColumnCount()));
    				JSONArray ColumnArray = new JSONArray();
    				for (int i = 0; i < re.getColumnCount(); i++) {
    					ColumnArray.put(re.getColumnName(i));
    				}
    				JSONArray rowArray = new JSONArray();
    				// For an empty result moveToFirst leaves the cursor after the last row, so the
    				// loop never runs and rows stays an empty array.
    				while (!re.isAfterLast()) {
    					JSONObject rowItem = new JSONObject();
    					for (int i = 0; i < re.getColumnCount(); i++) {
    						// Every cell is read with getString, so numbers come back as text, and
    						// a NULL cell puts null, which leaves that key out of the row; two
    						// columns with the same name keep only the later value.
    						rowItem.put(re.getColumnName(i), re.getString(i));
    					}
    					rowArray.put(rowItem);
    					re.moveToNext();
    				}
    		        returnValue.put("fields", ColumnArray);
    		        returnValue.put("rows", rowArray);
    		        returnValue.put("path", IOUtils.getRelativePathFromFullpath(path));
    		        returnValue.put("alias", IOUtils.getSchemeFromFullpath(path));
    		        returnValue.put("source", path);
    		        returnValue.put("name", getFileNameFromPath(path));
    				returnValue.put("status", "SUCCESS");
    				re.close();
    			} else {
    				// Non-query statements report zero counts and empty fields and rows, so the
    				// result has the same keys as a query.
    				dbExcuter.execSQL(sql);
    		        returnValue.put("row_count", "0");
    		        returnValue.put("column_count", "0");
    		        JSONArray ColumnArray = new JSONArray();
    		        returnValue.put("fields", ColumnArray);
    		        JSONArray rowArray = new JSONArray();
    		        returnValue.put("rows", rowArray);
    			    returnValue.put("path", IOUtils.getRelativePathFromFullpath(path));
    			    returnValue.put("alias", IOUtils.getSchemeFromFullpath(path));
    			    returnValue.put("source", path);
    			    returnValue.put("name", getFileNameFromPath(path));
    				returnValue.put("status", "SUCCESS");
    			}
            } else {
				returnValue.put("status", "FAIL");
				returnValue.put("error", "LOCAL DB FILE NOT OPEN");
            }
		} catch (JSONException e) {
			PLog.printTrace(e);
		} catch (SQLiteException e1) {
			PLog.printTrace(e1);
			// Only the text before the first ':' of the SQLite message is reported as the error.
			String[] errorMessage = e1.getMessage().split(":");
			try {
				if (errorMessage != null && errorMessage.length > 0) {
					returnValue.put("status", "FAIL");
					returnValue.put("error", errorMessage[0]);
				} else {
					returnValue.put("status", "FAIL");
					returnValue.put("error", "SQLiteDatabase FAIL");
				}
			} catch (JSONException e) {
				PLog.printTrace(e);
			}
		}
		return returnValue;
	}

	/**
	 * Read on every call from the shared CommonLibHandler instance; names are appended to it
	 * directly with no separator added.
	 */
	public static String getRootPath() {
		return CommonLibHandler.getInstance().g_strRootDir;
	}

	/**
	 * Queues the work and returns at once, so the caller gets no result or error; failures only
	 * reach the log. A missing handle is opened with openOrCreateDatabase, but only after the file
	 * was seen to exist.
	 */
	public static void ExecuteSqlMutiple(final AbstractActivity mContext, final String db_name, final String sql) {
		prepareWorkerThread();
		// runs the ';'-separated statements in one transaction on the worker thread
		mWorkerThread.postTask(new Runnable() {
			@Override
			public void run() {
		        String rootPath = getRootPath();
		        String path;
		        if (db_name.startsWith("/")) {
		            path = rootPath + db_name.substring(1);
		        } else {
		            path = rootPath + db_name;
		        }

		        SQLiteDatabase dbExcuter = null;
		        File db = new File(path);
		        if (isInsideRoot(rootPath, path) && db.exists()) {
		            dbExcuter = dbManager.get(db_name);
		            if (dbExcuter != null && dbExcuter.isOpen()) {
		            } else {
		                dbExcuter = SQLiteDatabase.openOrCreateDatabase(path, null);
		                dbManager.put(db_name, dbExcuter);
		            }
                    try {
    		            if (dbExcuter != null) {
    		                // A plain text split on ';', so a ';' inside a string literal also
    		                // splits; empty pieces, such as the one after a trailing ';', are
    		                // skipped.
    		                String[] querys = sql.split(";");
    		                dbExcuter.beginTransaction();
    		                for (String tmp_query : querys) {
    		                	if (!TextUtils.isEmpty(tmp_query)) {
        		                	// If the handle gets closed while the loop runs, the remaining
        		                	// statements are skipped and success is never marked, so
        		                	// endTransaction rolls back what already ran.
        		                	if (!dbExcuter.isOpen()) {
        		                		break;
        		                	} else {
        		                		String lowStr = tmp_query.toLowerCase();
        		                		if (lowStr.matches("select.*") || lowStr.matches("pragma.*")) {
        		                			// Query results are discarded: the cursor is closed
        		                			// unread.
        		                			Cursor result = dbExcuter.rawQuery(tmp_query, null);
        		                			result.close();
        		                		} else {
        		                			dbExcuter.execSQL(tmp_query);
        		                		}
        		                	}
    		                	}
    		                }
    		                // Success is marked only after the whole loop, so any SQLiteException
    		                // thrown inside it skips this line and the finally block rolls the
    		                // batch back.
    		                if (dbExcuter.isOpen()) {
    	    		            dbExcuter.setTransactionSuccessful();
    		                }
                        } else {
    		            	PLog.d("error", "LOCAL DB FILE NOT OPEN");
                        }
                    } catch (SQLiteException e) {
                    	PLog.d("error", "SQLiteException");
                    } finally {
    		            dbExcuter.endTransaction();
                    }
		        }
			}
		});
	}
}
