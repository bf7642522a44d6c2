/*
 * Stores step samples in a SQLite table and reads them back by date. open() must run first: it
 * creates the helper, which builds the table on first use, and stores the writable database in the
 * static mDB. Every other method uses mDB, so all instances share the most recently opened
 * database. Rows are written with created_at taken from DBUtils.getCurrDateTime(), and reads,
 * deletes, updates and the daily sum all select rows by equality on that column. A separate static
 * list buffers samples through appendSamples until refreshSamples replaces the table contents and
 * empties the list.
 */
package m.client.library.plugin.motion.db;

import android.annotation.SuppressLint;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.Environment;
import android.text.TextUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import m.client.library.plugin.motion.db.DataBases.CreateDB;
import m.client.library.plugin.motion.util.DBUtils;

@SuppressLint("UseSparseArrays")
public class DatabaseManager {
	private static final String DATABASE_NAME = "motion.db";
	/**
	 * Static, so it is shared by every instance and replaced by each call to open.
	 */
	public static SQLiteDatabase mDB;
	protected String mDBPath;
	private DatabaseHelper mDBHelper;
	private Context mContext;
	/**
	 * Starts as a path on external storage but is reassigned by the constructor to the app's
	 * database path; because the field is static, the latest construction sets it for all
	 * instances.
	 */
	public static String DATABASE_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DATABASE_NAME;
	
	private static final int DATABASE_VERSION = 1;

	public DatabaseManager(Context context) {
		
		mContext = context;
		try {
			// If getDatabasePath throws, the earlier static value stays in use.
			DATABASE_PATH = context.getDatabasePath(DATABASE_NAME).getPath();
		} catch (Exception e) {
			e.printStackTrace();
		}

	}
	
	public DatabaseManager open() {
		
		try {
			// Errors are only printed: on failure mDB keeps its previous value, possibly null, and
			// the method still returns this for chaining.
			mDBHelper = new DatabaseHelper(mContext, DATABASE_PATH, null, 
					DATABASE_VERSION);
			mDB = mDBHelper.getWritableDatabase();
		} catch (Exception e) {
			e.printStackTrace();
		}

		return this;
	}

	public void close() {
        mDB.close();
    }
    
    public boolean dropDb() {
    	// Returns true only when the context reports that the database was deleted.
    	return mContext.deleteDatabase(DATABASE_PATH);
    }
    
    public long insertSamples(SamplesInfo samples) {
    	
		ContentValues values = new ContentValues();
		long id;
		try {
			values.put(CreateDB.COL_HOUR,    		samples.getHour());
			values.put(CreateDB.COL_TIME,    		samples.getTime());
			values.put(CreateDB.COL_VALUE, 			samples.getValue());
			values.put(CreateDB.COL_TYPE,     		samples.getType());
			values.put(CreateDB.COL_ACTIVE,   		samples.getActive());
			values.put(CreateDB.COL_SYNCED,       	samples.getSynced());
			// created_at is always taken from the current date-time, never from the sample itself.
			values.put(CreateDB.COL_CREADTED_AT, 	DBUtils.getCurrDateTime());
			
			// Returns the new row id; insert itself yields -1 for a failed row, and an exception
			// also gives -1.
			id = mDB.insert(CreateDB.SAMPLES_TABLENAME, null, values);
		} catch (Exception e) {
		    e.printStackTrace();
		    id = -1;
		}
		
		return id;
	}
    
    public boolean insertSamples(ArrayList<SamplesInfo> sampleses) {
    	
		ContentValues values = null;
		long id = -1;
		try {
			// All rows go into one transaction, which is committed only if the loop finishes
			// without an exception.
			mDB.beginTransaction();
			if(sampleses != null && sampleses.size() > 0) {
				for(SamplesInfo samples: sampleses) {
					values = new ContentValues();
					values.put(CreateDB.COL_HOUR,    		samples.getHour());
					values.put(CreateDB.COL_TIME,    		samples.getTime());
					values.put(CreateDB.COL_VALUE, 			samples.getValue());
					values.put(CreateDB.COL_TYPE,     		samples.getType());
					values.put(CreateDB.COL_ACTIVE,   		samples.getActive());
					values.put(CreateDB.COL_SYNCED,       	samples.getSynced());
					values.put(CreateDB.COL_CREADTED_AT, 	DBUtils.getCurrDateTime());
					
					// insert reports a failed row as -1 without throwing, so only the last row's
					// id decides the result; a null or empty list leaves id at -1 and returns
					// false.
					id = mDB.insert(CreateDB.SAMPLES_TABLENAME, null, values);
				}
			}
			mDB.setTransactionSuccessful();
		} catch (Exception e) {
		    e.printStackTrace();
		    id = -1;
		} finally{
			mDB.endTransaction();
		}
		
		return id > 0;
	}

	public boolean refreshSamples(ArrayList<SamplesInfo> sampleses) {

		ContentValues values = null;
		long id = -1;
		try {
			mDB.beginTransaction();
			// A null or empty list deletes nothing and returns false.
			if(sampleses != null && sampleses.size() > 0) {
				// The delete shares the transaction with the inserts, so if any insertOrThrow
				// fails, the transaction is not marked successful and the old rows remain.
				deleteSamplesAll();
				for(SamplesInfo samples: sampleses) {
					values = new ContentValues();
					values.put(CreateDB.COL_HOUR,    		samples.getHour());
					values.put(CreateDB.COL_TIME,    		samples.getTime());
					values.put(CreateDB.COL_VALUE, 			samples.getValue());
					values.put(CreateDB.COL_TYPE,     		samples.getType());
					values.put(CreateDB.COL_ACTIVE,   		samples.getActive());
					values.put(CreateDB.COL_SYNCED,       	samples.getSynced());
					values.put(CreateDB.COL_CREADTED_AT, 	DBUtils.getCurrDateTime());

					id = mDB.insertOrThrow(CreateDB.SAMPLES_TABLENAME, null, values);
				}
			}
			mDB.setTransactionSuccessful();
		} catch (Exception e) {
			e.printStackTrace();
			id = -1;
		} finally{
			mDB.endTransaction();
			// The buffered list is emptied and dropped whether or not the refresh succeeded.
			if(sInfos != null) {
				sInfos.clear();
			}
			sInfos = null;
		}

		return id > 0;
	}


	/**
	 * Static buffer shared by all instances; it is null until the first appendSamples and again
	 * after each clear or refresh.
	 */
	private static ArrayList<SamplesInfo> sInfos = null;
	public void appendSamples(SamplesInfo samples) {
		if(sInfos == null) {
			sInfos = new ArrayList<SamplesInfo>();
		}
		sInfos.add(samples);
	}

	public ArrayList<SamplesInfo> getSampleInfos() {
		// Returns the live list rather than a copy, and null when nothing has been appended.
		return sInfos;
	}

	public void clearSampleInfos() {
		if(sInfos != null) {
			sInfos.clear();
			sInfos = null;
		}
	}

    
    public int updateSamples(SamplesInfo samples) {
    	int result;
    	
		ContentValues values = new ContentValues();
		try {
			values.put(CreateDB.COL_HOUR,    		samples.getHour());
			values.put(CreateDB.COL_TIME,    		samples.getTime());
			values.put(CreateDB.COL_VALUE, 			samples.getValue());
			values.put(CreateDB.COL_TYPE,     		samples.getType());
			values.put(CreateDB.COL_ACTIVE,   		samples.getActive());
			values.put(CreateDB.COL_SYNCED,       	samples.getSynced());
			// The update also rewrites created_at to the current value, the same value used in the
			// match.
			values.put(CreateDB.COL_CREADTED_AT, 	DBUtils.getCurrDateTime());
			
			// Matches on hour, time and today's created_at, so only today's row for that slot is updated.
			// Returns the row count, or -1 on exception.
			final StringBuilder buf = new StringBuilder();
			buf.append(CreateDB.COL_HOUR).append(" = ? and ");
			buf.append(CreateDB.COL_TIME).append(" = ? and ");
			buf.append(CreateDB.COL_CREADTED_AT).append(" = ? ");
			final String whereClause = buf.toString();
			final String[] whereArgs = new String[] { 
				String.valueOf(samples.getHour()), String.valueOf(samples.getTime()),
				DBUtils.getCurrDateTime() };
			
			result = mDB.update(CreateDB.SAMPLES_TABLENAME, values, whereClause, whereArgs);
		} catch (Exception e) {
		    e.printStackTrace();
		    result = -1;
		}
		
		return result;
	}
    
    public List<SamplesInfo> getAllSamples() {
    	String sampleDate = null;
    	// A null date makes getSamples skip the filter and return every row.
    	return getSamples(sampleDate);
    }
    
    public List<SamplesInfo> getSamples(String sampleDate) {
  
    	final List<SamplesInfo> samples = new ArrayList<SamplesInfo>();
		
		Cursor cursor = null;
		
		// An empty or null date reads the whole table; otherwise only rows whose created_at equals
		// it exactly are read.
		if(TextUtils.isEmpty(sampleDate)) {
			cursor = mDB.query(CreateDB.SAMPLES_TABLENAME, null, null, null, null, null, null);
		} else {
			cursor = mDB.query(CreateDB.SAMPLES_TABLENAME, null,
					CreateDB.COL_CREADTED_AT+" = ?", new String[] {sampleDate}, null, null, null);
		}

		try {
			if ( cursor != null && cursor.moveToFirst() ) {
				// An exception while reading ends the loop, and the rows read so far are returned.
				do {
					SamplesInfo si = new SamplesInfo();
					si.setHour( cursor.getInt(  	cursor.getColumnIndex(CreateDB.COL_HOUR)));
					si.setTime( cursor.getInt(  	cursor.getColumnIndex(CreateDB.COL_TIME)));
					si.setValue( cursor.getInt( 	cursor.getColumnIndex(CreateDB.COL_VALUE)));
					si.setType( cursor.getString(   cursor.getColumnIndex(CreateDB.COL_TYPE)));
					si.setActive( cursor.getString( 	cursor.getColumnIndex(CreateDB.COL_ACTIVE)));
					si.setSynced( cursor.getInt(   	cursor.getColumnIndex(CreateDB.COL_SYNCED)));
					si.setCreatedAt( cursor.getString(  cursor.getColumnIndex(CreateDB.COL_CREADTED_AT)));
					samples.add(si);
				} while( cursor.moveToNext());
			} 
		} catch ( Exception e ) {
			e.printStackTrace();
		} finally {
			// The cursor is closed in every case, including after an exception.
			clsoseCursor(cursor);
		}
		
		return samples;
    }
    
    public void deleteSamples(String sampleDate) {
    	// String.valueOf turns a null date into the text "null", which matches only rows that
    	// store exactly that text.
    	mDB.delete(CreateDB.SAMPLES_TABLENAME, CreateDB.COL_CREADTED_AT + " = ?", 
    			new String[] {String.valueOf(sampleDate)});
    }
    
    public void deleteSamplesAll() {    	
    	mDB.delete(CreateDB.SAMPLES_TABLENAME, null, null);
    }
    
    public ArrayList<String> getHistoryDates() {
    	
    	final ArrayList<String> temp = new ArrayList<String>();
    	
    	Cursor result = null;
    	try {
			// DISTINCT removes duplicates but gives no order, so callers sort if they need one.
			result = mDB.rawQuery("SELECT distinct "+CreateDB.COL_CREADTED_AT+
					" FROM "+CreateDB.SAMPLES_TABLENAME, null);
    		if(result != null && result.moveToFirst()) {
    			do {
    				temp.add(result.getString(result.getColumnIndex(CreateDB.COL_CREADTED_AT)));
    			} while(result.moveToNext());
    		}
    	} catch (Exception e) {
    		e.printStackTrace();
    	} finally {
    		clsoseCursor(result);
    	}
    	return temp;
    }

    public int getTodayStep() {

		int step = 0;
		String today = DBUtils.getCurrDateTime();
		Cursor result = null;

		try {
			// Sums value over rows whose created_at equals the current date-time string from
			// DBUtils; step stays 0 when the query fails or returns no row to read.
			result = mDB.rawQuery("SELECT SUM("+CreateDB.COL_VALUE+") FROM "
					+CreateDB.SAMPLES_TABLENAME+" WHERE "+CreateDB.COL_CREADTED_AT+"=?", new String[]{today});
			if(result != null && result.moveToFirst()) {
				step = result.getInt(0);
			}
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			clsoseCursor(result);
		}

		return step;
	}
    
    private void clsoseCursor(Cursor cursor) {
		if (cursor != null) {
			cursor.close();
		}
	}
    
    /**
     * onCreate runs only when the database file is first created; onUpgrade drops the table,
     * losing all samples, and recreates it when DATABASE_VERSION is raised above the stored
     * version.
     */
    private class DatabaseHelper extends SQLiteOpenHelper {        
        public DatabaseHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version) {
            super(context, name, factory, version);
        }
 
        @Override
        public void onCreate(SQLiteDatabase db) {
        	db.execSQL(CreateDB.SAMPLES_CREATE);  
        }
 
        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            db.execSQL("DROP TABLE IF EXISTS "+CreateDB.SAMPLES_TABLENAME);  
            onCreate(db);
        }
    }
}
