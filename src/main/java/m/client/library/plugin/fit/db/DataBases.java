package m.client.library.plugin.fit.db;

import android.provider.BaseColumns;

/** 데이터베이스 정의 */
public final class DataBases {

	/** 데이터베이스 생성, 샘플 정보 기록 Inner Class */
	public static final class CreateDB implements BaseColumns {
		/// [START] 샘플 정보 테이블
		/** 테이블 명 **/
		public static final String SAMPLES_TABLENAME = "FIT_SAMPLES";
		/** 컬럼 명(시) **/
		public static final String COL_HOUR = "hour";
		/** 컬럼 명(분) **/
		public static final String COL_TIME = "time";		
		/** 컬럼 명(날짜 및 시간) **/
		public static final String COL_DATETIME = "date_time";
		/** 컬럼 명(값) **/
		public static final String COL_VALUE = "value";
		/** 컬럼 명(타입) **/
		public static final String COL_TYPE = "type";
		/** 컬럼 명(Active 여부) **/
		public static final String COL_ACTIVE = "active";
		/** 컬럼 명(샘플 기록일) **/
		public static final String COL_SAMPLES_DATE = "samples_date";
		/** 컬럼 명(생성일) **/
		public static final String COL_CREADTED_AT = "created_at";
		/** 컬럼 명(날짜) **/
		public static final String COL_DATE = "date";
		/** SQL문 : Samples Table Creation **/
		public static final String SAMPLES_CREATE = "CREATE TABLE " + SAMPLES_TABLENAME + "(" + COL_HOUR + " INTEGER NOT NULL, " + COL_TIME
				+ " INTEGER NOT NULL, " + COL_DATETIME + " DATETIME, " + COL_VALUE + " INTEGER NOT NULL DEFAULT 0, " + COL_TYPE + " TEXT NOT NULL, "
				+ COL_ACTIVE + " TEXT NOT NULL, " + COL_SAMPLES_DATE + " TEXT, " + COL_CREADTED_AT + " TEXT );";
		/// [END] 샘플 정보 테이블		
	}
}
