/*
 * Holds the table name, the column names and the CREATE TABLE statement for the step-sample table
 * as constants, which DatabaseManager's helper and queries use.
 */
package m.client.library.plugin.motion.db;

import android.provider.BaseColumns;

final public class DataBases {

	
	/**
	 * The statement declares no _ID column, so rows carry only SQLite's implicit rowid; created_at
	 * is the only nullable column.
	 */
	public static final class CreateDB implements BaseColumns {
    	public static final String SAMPLES_TABLENAME = "SAMPLES_MOTION";
    	public static final String COL_HOUR 		= "hour";
    	public static final String COL_TIME 		= "time";  	
    	public static final String COL_VALUE 		= "value";
    	public static final String COL_TYPE 		= "type"; 	
    	public static final String COL_ACTIVE 		= "active";
    	public static final String COL_SYNCED	 	= "synced";  	
    	public static final String COL_CREADTED_AT = "created_at";  
    	
    	public static final String SAMPLES_CREATE =
                "CREATE TABLE "+SAMPLES_TABLENAME+
                "("+
                	COL_HOUR			+ " INTEGER NOT NULL, "+            	
                	COL_TIME			+ " INTEGER NOT NULL, "+       		
                	COL_VALUE			+ " INTEGER NOT NULL DEFAULT 0, "+
	                COL_TYPE			+ " TEXT NOT NULL, "+
	                COL_ACTIVE			+ " TEXT NOT NULL, "+
	                COL_SYNCED 			+ " INTEGER NOT NULL DEFAULT 0, "+
	                COL_CREADTED_AT		+ " TEXT "+				
                ");";           
    }
}
