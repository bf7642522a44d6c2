/*
 * Stores health sample rows in one SQLite table and reads them back by date or by a date_time text
 * range. A caller builds an instance with a Context, which points the shared static path at the
 * app's database location. It then calls open() before any insert, update, query or delete,
 * because all of them use the static mDB handle that every instance shares; close() ends that
 * handle. Writes come singly, as a batch in one transaction, or as a refresh that replaces one
 * day's rows, and reads rebuild SamplesInfo objects from cursors. A separate static in-memory list
 * collects samples through appendSamples and is emptied by clearSampleInfos or by refreshSamples.
 */
package m.client.library.plugin.fit.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import m.client.library.plugin.fit.util.DBUtils;

/**
 * <pre>
 * 데이터베이스 접근 클래스
 * </pre>
 */
@SuppressLint("UseSparseArrays")
public class DatabaseManager {
	/** 컨텍스트 **/
	private Context mContext = null;
	/** 데이터베이스 버전 */
	private static final int DATABASE_VERSION = 5;
	/** 데이터베이스 파일 명  **/
	private static final String DATABASE_NAME = "fit.db";
	/** 데이터베이스 파일 경로 **/
	public static String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DATABASE_NAME;
	/** 데이터베이스 */
	public static SQLiteDatabase mDB;
	/** SQLite Helper Class */
	private DatabaseHelper mDBHelper;
	/** 데이터 베이스 Path */
	protected String mDBPath;
	/** 샘플 정보 목록 **/
	private static ArrayList<SamplesInfo> sInfos = null;
	/** 마지막 수면 샘플 수집 정보 **/
	private ArrayList<SamplesInfo> latestSleepSamples = null;

	/** DatabaseHelper Class */
	private class DatabaseHelper extends SQLiteOpenHelper { 

		/**
		 * 생성자
		 * @param context 컨텍스트
		 * @param name DB명
		 * @param factory 커서 팩토리
		 * @param version DB Version
		 */
		public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
			super(context, name, factory, version);
		}

		/**
		 * Runs only when the database file does not exist yet, during the first
		 * getWritableDatabase call in open(), and creates the single samples table.
		 */
		@Override
		public void onCreate(SQLiteDatabase _db) {
			_db.execSQL(DataBases.CreateDB.SAMPLES_CREATE);
		}

		/**
		 * Called by getWritableDatabase when the stored version is lower than DATABASE_VERSION; it
		 * drops the table and rebuilds it empty, so every stored sample is lost whenever the
		 * version is raised.
		 */
		@Override
		public void onUpgrade(SQLiteDatabase _db, int _oldVersion, int _newVersion) {
			_db.execSQL("DROP TABLE IF EXISTS " + DataBases.CreateDB.SAMPLES_TABLENAME);
			System.out.println("mDbOpenHelper onUpgrade.");
			onCreate(_db);
		}
	}

	/**
	 * 생성자
	 * @param context 컨텍스트
	 */
	public DatabaseManager(Context context) { 
		mContext = context;
		try {
			// Replaces the static external-storage default with the app's own database location
			// for fit.db; since the field is static, every instance and every later open() use
			// this path, and a failure here leaves the earlier value in place.
			DATABASE_PATH = mContext.getDatabasePath(DATABASE_NAME).getPath();
			Log.d("dklog_db", DATABASE_PATH.toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * 데이터 베이스를 오픈한다.
	 * @return DatabaseManager 자신
	 */
	public DatabaseManager open() {
		try {
			// The helper gets the full path as its name, and getWritableDatabase creates or
			// upgrades the file through onCreate or onUpgrade. Exceptions are only printed, so mDB
			// keeps its previous value, which is null before any successful open.
			mDBHelper = new DatabaseHelper(mContext, DATABASE_PATH, null, DATABASE_VERSION);
			mDB = mDBHelper.getWritableDatabase();			
		} catch(Exception e) {
			e.printStackTrace();
		}
		return this;
	}
	
	/**
     * 데이터베이스를 닫는다.
     */
	public void close() {
		try {
			// Closes the static handle that all instances share, so every other instance loses it
			// too until open() runs again.
			mDB.close();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
     * 데이터 베이스 리셋
     * @return : boolean
     */
	public boolean dropDb() {
		// Deletes the file at the same path open() used, returning true only if it was removed.
		return mContext.deleteDatabase(DATABASE_PATH);
	}

	// 데이터 추가
	/**
	 * 샘플 정보를 데이터베이스에 입력(INSERT)
	 * @param date - 날짜
	 * @param info - 샘플 정보
	 * @return long - insert id
	 */
	public long insertSamples(String date, SamplesInfo info) {
		Log.d("dklog_db", "[DatabaseManager] - insertSamples 1");
		// insert returns the new row id or -1 when it fails, and -1 also stays when an exception
		// is thrown. This overload writes no date_time or created_at, so rows added here hold NULL
		// there and no date_time range query finds them.
		long returnId = -1;
		try{
			ContentValues newValues = new ContentValues();
			newValues.put(DataBases.CreateDB.COL_HOUR, info.getHour());
			newValues.put(DataBases.CreateDB.COL_TIME, info.getTime());
			newValues.put(DataBases.CreateDB.COL_SAMPLES_DATE, date);
			newValues.put(DataBases.CreateDB.COL_VALUE, info.getValue());
			newValues.put(DataBases.CreateDB.COL_TYPE, info.getType());
			newValues.put(DataBases.CreateDB.COL_ACTIVE, info.getActive());
			returnId = mDB.insert(DataBases.CreateDB.SAMPLES_TABLENAME, null, newValues);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return returnId;
	}
	
	/**
	 * 샘플 정보 목록을 데이터베이스에 입력(INSERT)
	 * @param date - 날짜
	 * @param samplesList - 샘플 정보 목록
	 * @return boolean - 입력 성공 여부
	 */
	public boolean insertSamples(String date, ArrayList<SamplesInfo> samplesList) {
		Log.d("dklog_db", "[DatabaseManager] - insertSamples 2");
		long returnId = -1;
		try{
			// All inserts run in one transaction, so an exception makes endTransaction in finally
			// roll back every row of this call. The result reflects only the last insert, and a
			// null or empty list commits nothing and returns false.
			mDB.beginTransaction();
			if (samplesList != null && samplesList.size() > 0) {
				for (SamplesInfo info : samplesList) {
					ContentValues newValues = new ContentValues();
					newValues.put(DataBases.CreateDB.COL_HOUR, info.getHour());
					newValues.put(DataBases.CreateDB.COL_TIME, info.getTime());
					// date_time is "<date> HH:mm" with zero padding; for date D, hour 7 and time 5
					// it gives "D 07:05". The padding keeps text comparison in the range queries
					// in time order, since "09" sorts before "10" while "9" would sort after it.
					newValues.put(DataBases.CreateDB.COL_DATETIME, date + " " + String.format("%02d", info.getHour()) + ":" + String.format("%02d", info.getTime()));
					newValues.put(DataBases.CreateDB.COL_SAMPLES_DATE, date);
					newValues.put(DataBases.CreateDB.COL_VALUE, info.getValue());
					newValues.put(DataBases.CreateDB.COL_TYPE, info.getType());
					newValues.put(DataBases.CreateDB.COL_ACTIVE, info.getActive());
					newValues.put(DataBases.CreateDB.COL_CREADTED_AT, DBUtils.getCurrDateTime());
					returnId = mDB.insert(DataBases.CreateDB.SAMPLES_TABLENAME, null, newValues);
				}
			}
			mDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			returnId = -1;
		} finally {
			mDB.endTransaction();
		}
		return (returnId > 0 ? true : false);
	}
	
	/**
	 * 해당 날짜의 기존 샘플 정보를 삭제하고 새 샘플 정보 목록을 입력(INSERT)
	 * @param date - 날짜
	 * @param samplesList - 샘플 정보 목록
	 * @return boolean - 입력 성공 여부
	 */
	public boolean refreshSamples(String date, ArrayList<SamplesInfo> samplesList) {
		Log.d("dklog_db", "[DatabaseManager] - refreshSamples");
		long returnId = -1;
		try{
			mDB.beginTransaction();
			// Old rows for the date are deleted only when the new list is non-empty, so a null or
			// empty list leaves the day untouched and returns false. The delete runs inside the
			// transaction, so an exception during the inserts restores the deleted rows too.
			if (samplesList != null && samplesList.size() > 0) {
				// 기존 samples 삭제
				deleteSamples(date);
				for (SamplesInfo info : samplesList) {
					ContentValues newValues = new ContentValues();
					newValues.put(DataBases.CreateDB.COL_HOUR, info.getHour());
					newValues.put(DataBases.CreateDB.COL_TIME, info.getTime());
					newValues.put(DataBases.CreateDB.COL_DATETIME, date + " " + String.format("%02d", info.getHour()) + ":" + String.format("%02d", info.getTime()));
					// Writes the same date_time text onto the caller's object, so the passed list
					// matches what was stored.
					info.setDatetime(date + " " + String.format("%02d", info.getHour()) + ":" + String.format("%02d", info.getTime()));
					newValues.put(DataBases.CreateDB.COL_SAMPLES_DATE, date);
					newValues.put(DataBases.CreateDB.COL_VALUE, info.getValue());
					newValues.put(DataBases.CreateDB.COL_TYPE, info.getType());
					newValues.put(DataBases.CreateDB.COL_ACTIVE, info.getActive());
					newValues.put(DataBases.CreateDB.COL_CREADTED_AT, DBUtils.getCurrDateTime());
					returnId = mDB.insert(DataBases.CreateDB.SAMPLES_TABLENAME, null, newValues);
				}
			}
			mDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			returnId = -1;
		} finally {
			mDB.endTransaction();
			// The static in-memory list is dropped whether or not the write succeeded, so
			// getSampleInfos returns null until appendSamples runs again.
			if (sInfos != null) {
				sInfos.clear();
				sInfos = null;
			}
		}
		return (returnId > 0 ? true : false);
	}
	
	/**
	 * 샘플 정보를 메모리 목록에 추가
	 * @param info - 샘플 정보
	 */
	public void appendSamples(SamplesInfo info) {
		// Creates the shared static list on first use; all instances share it, and duplicates are
		// kept.
		if (sInfos == null) { sInfos = new ArrayList<SamplesInfo>(); }
		sInfos.add(info);
	}
	
	/** 샘플 정보를 반환 한다. */
	public ArrayList<SamplesInfo> getSampleInfos() {
		// Returns the field itself, or null when nothing has been appended since the last clear.
		return sInfos;
	}
	
	/** 샘플 정보 클리어 */
	public void clearSampleInfos() {
		if (sInfos != null) {
			sInfos.clear();
			sInfos = null;
		}
	}

	/**
	 * 샘플 정보 값 수정
	 * @param sDate - 샘플 기록 날짜
	 * @param info - 샘플 정보
	 * @return - int : 수정된 행 수
	 */
	public int updateSamples(String sDate, SamplesInfo info) {
		Log.d("dklog_db", "[DatabaseManager] - updateSamples");
		int returnId = -1;
		try{
			ContentValues editValue = new ContentValues();
			editValue.put(DataBases.CreateDB.COL_HOUR, info.getHour());
			editValue.put(DataBases.CreateDB.COL_TIME, info.getTime());
			editValue.put(DataBases.CreateDB.COL_SAMPLES_DATE, sDate);
			editValue.put(DataBases.CreateDB.COL_VALUE, info.getValue());
			editValue.put(DataBases.CreateDB.COL_TYPE, info.getType());
			editValue.put(DataBases.CreateDB.COL_ACTIVE, info.getActive());
			editValue.put(DataBases.CreateDB.COL_CREADTED_AT, DBUtils.getCurrDateTime());
			
			// Rows are matched on samples_date, hour and time together, every match gets the new
			// values, and created_at is reset to now while date_time is left as it was. The result
			// is the number of rows changed: 0 when none match, -1 on an exception.
			String where = DataBases.CreateDB.COL_SAMPLES_DATE + " = ? and " + DataBases.CreateDB.COL_HOUR + " = ? and " + DataBases.CreateDB.COL_TIME + " = ? ";
			String[] whereArg = {sDate, String.valueOf(info.getHour()), String.valueOf(info.getTime())};
			returnId = mDB.update(DataBases.CreateDB.SAMPLES_TABLENAME, editValue, where, whereArg);
		} catch (Exception e) {
			e.printStackTrace();
			returnId = -1;
		}
		return returnId;
	}

	/**
	 * 모든 샘플 조회
	 * @return List - samples info list
	 */
	public List<SamplesInfo> getAllSamples() {
		// An empty date takes the no-filter branch of getSamples and returns every row.
		return getSamples("");
	}

	/**
	 * 샘플 조회
	 * @param sDate : 날짜
	 * @return List<SamplesInfo> : 샘플 정보 목록
	 */
	public List<SamplesInfo> getSamples(String sDate) {
		Log.d("dklog_db", "[DatabaseManager] - getSamples || date = " + sDate.toString());
		List<SamplesInfo> sInfos = new ArrayList<SamplesInfo>();
		Cursor sCursor = null;
		// With no date the whole table is queried; otherwise only rows whose samples_date text
		// equals sDate are returned.
		if (TextUtils.isEmpty(sDate)) {
			sCursor = mDB.query(DataBases.CreateDB.SAMPLES_TABLENAME, null, null, null, null, null, null);
		} else {
			sCursor = mDB.query(DataBases.CreateDB.SAMPLES_TABLENAME, null
					,DataBases.CreateDB.COL_SAMPLES_DATE + " = ?"
					, new String[]{sDate}, null, null, null);
		}
		try {
			// A false moveToFirst means no rows and an empty list. A failure while reading is
			// printed, and the rows read up to that point are returned; the cursor is closed in
			// every case.
			if (sCursor != null && sCursor.moveToFirst()) {
				do {
					SamplesInfo si = new SamplesInfo();
					si.setHour(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_HOUR)));
					si.setTime(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_TIME)));
					si.setSamplesDate(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_SAMPLES_DATE)));
					si.setDatetime(sCursor.getString(sCursor.getColumnIndex(DataBases.CreateDB.COL_DATETIME)));
					si.setValue(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_VALUE)));
					si.setType(sCursor.getString(sCursor.getColumnIndex(DataBases.CreateDB.COL_TYPE)));
					si.setActive(sCursor.getString(sCursor.getColumnIndex(DataBases.CreateDB.COL_ACTIVE)));
					sInfos.add(si);
				} while (sCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			clsoseCursor(sCursor);
		}
		return sInfos;
	}

	/**
	 * 샘플 조회
	 * @param startDatetime : 시작 일시(포함)
	 * @param endDatetime : 종료 일시(미포함)
	 * @return List<SamplesInfo> : 샘플 정보 목록
	 */
	public List<SamplesInfo> getSamples(String startDatetime, String endDatetime) {
		List<SamplesInfo> sInfos = new ArrayList<SamplesInfo>();
		Cursor sCursor = null;
		// If either bound is empty the query is skipped and the cursor stays null, giving an empty
		// list. The range is half-open [start, end) and compared as text against date_time, so the
		// bounds need the same "date HH:mm" form; start "D 07:00" with end "D 08:00" returns 07:00
		// through 07:59 but not 08:00.
		if (!TextUtils.isEmpty(startDatetime) && !TextUtils.isEmpty(endDatetime)) {
			String sQuery = "SELECT * FROM " 
					+ DataBases.CreateDB.SAMPLES_TABLENAME 
					+ " WHERE " + DataBases.CreateDB.COL_DATETIME + " >=  ?"
					+ " AND " + DataBases.CreateDB.COL_DATETIME + " < ?";
			sCursor = mDB.rawQuery(sQuery, new String[]{startDatetime, endDatetime});
		}
		try {
			if (sCursor != null && sCursor.moveToFirst()) {
				do {
					SamplesInfo si = new SamplesInfo();
					si.setSamplesDate(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_SAMPLES_DATE)));
					si.setHour(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_HOUR)));
					si.setTime(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_TIME)));
					si.setDatetime(sCursor.getString(sCursor.getColumnIndex(DataBases.CreateDB.COL_DATETIME)));
					si.setValue(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_VALUE)));
					si.setType(sCursor.getString(sCursor.getColumnIndex(DataBases.CreateDB.COL_TYPE)));
					si.setActive(sCursor.getString(sCursor.getColumnIndex(DataBases.CreateDB.COL_ACTIVE)));
					sInfos.add(si);
				} while (sCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			clsoseCursor(sCursor);
		}
		return sInfos;
	}

	/**
	 * 수면 시작~종료 일시 사이의 Samples 조회
	 * 
	 */
	public List<SamplesInfo> getLatestSleepSamples(String sleepStart, String sleepEnd) {
		List<SamplesInfo> latestSleepSamples = new ArrayList<SamplesInfo>();
		Cursor sCursor = null;
		// Works like the range query above, except both bounds are inclusive, so a sample stamped
		// exactly at sleepEnd is included; each call fills a new local list.
		if (!TextUtils.isEmpty(sleepStart) && !TextUtils.isEmpty(sleepEnd)) {
			String sQuery = "SELECT * FROM "
					+ DataBases.CreateDB.SAMPLES_TABLENAME 
					+ " WHERE " + DataBases.CreateDB.COL_DATETIME + " >=  ?"
					+ " AND " + DataBases.CreateDB.COL_DATETIME + " <= ?";
			sCursor = mDB.rawQuery(sQuery, new String[]{sleepStart, sleepEnd});
		}
		try {
			if (sCursor != null && sCursor.moveToFirst()) {
				do {
					SamplesInfo si = new SamplesInfo();
					si.setSamplesDate(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_SAMPLES_DATE)));
					si.setHour(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_HOUR)));
					si.setTime(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_TIME)));
					si.setDatetime(sCursor.getString(sCursor.getColumnIndex(DataBases.CreateDB.COL_DATETIME)));
					si.setValue(sCursor.getInt(sCursor.getColumnIndex(DataBases.CreateDB.COL_VALUE)));
					si.setType(sCursor.getString(sCursor.getColumnIndex(DataBases.CreateDB.COL_TYPE)));
					si.setActive(sCursor.getString(sCursor.getColumnIndex(DataBases.CreateDB.COL_ACTIVE)));
					latestSleepSamples.add(si);
				} while (sCursor.moveToNext());
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			clsoseCursor(sCursor);
		}
		return latestSleepSamples;
	}
	
	/**
	 * 입력된 날짜의 샘플 정보를 삭제한다.
	 */
	public void deleteSamples(String date) {
		// No try here, so a database error reaches the caller; inside refreshSamples it is caught
		// there and rolls the whole refresh back.
		mDB.delete(DataBases.CreateDB.SAMPLES_TABLENAME, DataBases.CreateDB.COL_SAMPLES_DATE + " = ?", new String[]{date});
	}
	
	/**
	 * 모든 샘플 정보를 삭제한다.
	 */
	public void deleteSamplesAll() {
		// Removes every row but keeps the table and the file, unlike dropDb.
		mDB.delete(DataBases.CreateDB.SAMPLES_TABLENAME, null, null);
	}

	/**
	 * 커서 닫기
	 * @param cursor Cursor
	 */
	private void clsoseCursor(Cursor cursor) {
		// Accepts null, so callers can pass the cursor that stays null when a query was skipped.
		if (cursor != null) cursor.close();
	}

}
