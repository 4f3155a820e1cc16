/*
 * Wraps one SQLite database holding a single download table and opens it writable in the
 * constructor, so every method works on that open handle until close is called.
 */
package com.pelnetro.market.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class DBAdapter {

	private static final String DATABASE_NAME = "hotmarket.db";
	/**
	 * Raising this number makes onUpgrade drop the download table and create it empty, so stored
	 * rows are lost.
	 */
	private static final int DBVERSION = 12;
	private static final String DOWNLOAD_SQL = "create table download (_id integer primary key autoincrement, softId integer, name text, _package text, version text, spath text, durl text, iurl text, status integer, dsize integer, ssize text, size text);";

	private final Context _context;

	private DBHelper dbHelper;
	private SQLiteDatabase _db;

	public DBAdapter(Context context) {
		this._context = context;
		dbHelper = new DBHelper(_context);
		// getWritableDatabase may create or upgrade the database file here, on the caller's
		// thread.
		_db = dbHelper.getWritableDatabase();
	}

	public void execSQL(String sql) {
		_db.execSQL(sql);
	}

	public void execSQL(String sql, Object[] bindArgs) {
		_db.execSQL(sql, bindArgs);
	}

	public long insert(String table, String nullColumnHack, ContentValues values) {
		return _db.insert(table, nullColumnHack, values);

	}

	/**
	 * The returned Cursor reads through the shared handle, so it must be used before close.
	 */
	public Cursor rawQuery(String sql, String[] selectionArgs) {
		return _db.rawQuery(sql, selectionArgs);
	}

	public void close() {
		_db.close();
	}

	public SQLiteDatabase getDatabase() {
		return _db;
	}

	private class DBHelper extends SQLiteOpenHelper {

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DBVERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL(DOWNLOAD_SQL);
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
			db.execSQL("DROP TABLE IF EXISTS download");
			onCreate(db);
		}
	}
}
