/*
 * Defines the SQLite schema for the app's local database. It has three tables: local accounts,
 * per-user reading position and bookmark data, and chapter downloads, all created together in
 * onCreate. The column-name and state constants below are the strings the DAO classes pass to
 * queries and ContentValues, so each one has to match the column spelled in the CREATE TABLE text
 * exactly. A mismatch makes getColumnIndex find no column.
 */
package com.ixbevel.ishangman.data;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBHelper extends SQLiteOpenHelper {

	//数据库名及版本
	public static final String DB_NAME = "shangman.db";
	/**
	 * SQLiteOpenHelper calls onCreate only when the database has no schema yet; edits to the
	 * CREATE statements reach an existing database only through onUpgrade after this number is
	 * raised.
	 */
	public static final int DB_VERSION = 1;
	
	//表名
	public static final String DB_SHANGMANUSER = "shangmanuser";
	public static final String DB_USERDATA = "userdata";
	public static final String DB_DOWNLOAD = "download";
	
	
	public DBHelper(Context context) {
		// Every DAO in this package opens the database through this constructor, with the fixed
		// name and version and the default cursor factory.
		this(context, DB_NAME, null, DB_VERSION);
	}
	
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,int version) {
		super(context, name, factory, version);
	}

	@Override
	public void onCreate(final SQLiteDatabase db) {
		// The three CREATE statements run inside one transaction that is marked successful only
		// after the last statement has run.
		db.beginTransaction();
		// smu_name is UNIQUE, so the database itself refuses a second account with the same name.
		db.execSQL("CREATE TABLE IF NOT EXISTS shangmanuser (_id INTEGER PRIMARY KEY AUTOINCREMENT NOT NULL ," +
				   "smu_uid INTEGER, smu_name VARCHAR(50) UNIQUE, smu_password VARCHAR(20), smu_loginstate INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS userdata (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ," +
				   "ud_uid INTEGER,ud_mid INTEGER,ud_bname VARCHAR(20),ud_curchapter INTEGER,ud_curpage INTEGER," +
				   "ud_bmurl VARCHAR(20),ud_bmchapter INTEGER,ud_bmpage INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS download (_id INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL," +
				   "dl_mid  INTEGER, dl_cid INTEGER, dl_bname VARCHAR(20), dl_cname VARCHAR(20), dl_url VARCHAR(200), " +
				   "dl_size INTEGER, dl_completesize INTEGER, dl_completetime DOUBLE, dl_state VARCHAR(20))");
		db.setTransactionSuccessful();
		db.endTransaction();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
	}

	//数据库的数据字段名
	public static final String DB_SMU_ID = "_id";
	/**
	 * DB_SMU_ID, DB_UD_ID and DB_DL_ID all name the same _id primary key column, each in its own
	 * table.
	 */
	public static final String DB_SMU_UID = "smu_uid";
	public static final String DB_SMU_ACCOUNT = "smu_name";
	public static final String DB_SMU_PASSWORD = "smu_password";
	public static final String DB_SMU_LOGINSTATE = "smu_loginstate";
	
	public static final String DB_UD_ID = "_id";
	public static final String DB_UD_UID = "ud_uid";
	public static final String DB_UD_MID = "ud_mid";
	public static final String DB_UD_BNAME = "ud_bname";
	public static final String DB_UD_CURCHAPTER = "ud_curchapter";
	public static final String DB_UD_CURPAGE = "ud_curpage";
	public static final String DB_UD_BMURL = "ud_bmurl";
	public static final String DB_UD_BMCHAPTER = "ud_bmchapter";
	public static final String DB_UD_BMPAGE = "ud_bmpage";

	
	public static final String DB_DL_ID = "_id";
	public static final String DB_DL_MID = "dl_mid";
	public static final String DB_DL_CID = "dl_cid";
	public static final String DB_DL_BNAME = "dl_bname";
	public static final String DB_DL_CNAME = "dl_cname";
	public static final String DB_DL_URL = "dl_url";
	public static final String DB_DL_SIZE = "dl_size";
	public static final String DB_DL_COMPLETESIZE = "dl_completesize";
	public static final String DB_DL_COMPLETETIME = "dl_completetime";
	public static final String DB_DL_STATE = "dl_state";
	
	//数据的状态
	public static final String DB_PAUSE = "pause";
	/**
	 * Values written to dl_state: a new download starts as DB_WAIT, and rows equal to DB_FINISH
	 * are left out of the unfiltered download list.
	 */
	public static final String DB_DOWNLOADING = "downloading";
	public static final String DB_WAIT = "wait";
	public static final String DB_FINISH = "finish";
	
}
