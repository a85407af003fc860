/*
 * Stores each user's reading progress and bookmarks for a comic as rows of the "userdata" SQLite
 * table, matched on the pair ud_uid and ud_mid. Every method opens a database from the one
 * DBHelper, runs a single insert, query, update or delete, and closes it before returning, so no
 * connection is held between calls. The two update methods only change a row that already exists;
 * when no row matches the uid and mid, they write nothing.
 */
package com.ixbevel.ishangman.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixbevel.ishangman.data.DBbean.shangManUserData;

import java.util.ArrayList;
import java.util.List;

public class shangManUserDataDaoImpl {
	private DBHelper dbHelper;

	public shangManUserDataDaoImpl(Context context) {
		this.dbHelper = new DBHelper(context);
	}

	public void AddUserData(shangManUserData mud) {
		SQLiteDatabase mDB = this.dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("ud_uid", mud.getUid());
		values.put("ud_mid", mud.getMid());
		values.put("ud_bname", mud.getBname());
		values.put("ud_curchapter", mud.getCurchapter());
		values.put("ud_curpage", mud.getCurpage());
		values.put("ud_bmchapter", mud.getBmchapter());
		values.put("ud_bmpage", mud.getBmpage());

		// Nothing here checks for an existing row with the same uid and mid; isExists answers that
		// question.
		mDB.insert("userdata", null, values);
		mDB.close();
	}

	public boolean isExists(shangManUserData mud) {
		boolean flag = false;
		SQLiteDatabase mDB = this.dbHelper.getReadableDatabase();
		Cursor c = mDB.query("userdata", null, "ud_uid=? and ud_mid=?",
				new String[] { String.valueOf(mud.getUid()), mud.getMid() },
				null, null, null);
		// True when at least one row matches the uid and mid pair.
		if ((c != null) && (c.getCount() > 0))
			flag = true;
		else {
			flag = false;
		}
		c.close();
		mDB.close();
		return flag;
	}

	public void DeletUserData(shangManUserData mud) {
		SQLiteDatabase mDB = this.dbHelper.getWritableDatabase();
		mDB.delete("userdata", "ud_uid=? and ud_mid=?", new String[] {
				String.valueOf(mud.getUid()), mud.getMid() });
		mDB.close();
	}

	public String GetContinueRead(shangManUserData mud) {
		String curpag = "";
		SQLiteDatabase mDB = this.dbHelper.getReadableDatabase();
		Cursor c = mDB.query("userdata", null, "ud_uid=? and ud_mid=?",
				new String[] { String.valueOf(mud.getUid()), mud.getMid() },
				null, null, null);
		// The result is "chapter,page", so chapter 12 and page 3 give "12,3". When no row matches,
		// the empty string is returned and callers must handle it.
		if ((c != null) && (c.getCount() > 0) && (c.moveToFirst())) {
			curpag = curpag + c.getString(c.getColumnIndex("ud_curchapter"))
					+ ",";
			curpag = curpag + c.getString(c.getColumnIndex("ud_curpage"));
		}

		c.close();
		mDB.close();
		return curpag;
	}

	public void UpdateContinueRead(shangManUserData mud) {
		SQLiteDatabase mDB = this.dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("ud_uid", mud.getUid());
		values.put("ud_mid", mud.getMid());
		values.put("ud_curchapter", mud.getCurchapter());
		values.put("ud_curpage", mud.getCurpage());

		// Only the progress columns change here; the bookmark columns of the row keep their
		// values. uid and mid are rewritten with the same values they are matched on.
		mDB.update("userdata", values, "ud_uid=? and ud_mid=?", new String[] {
				String.valueOf(mud.getUid()), mud.getMid() });
		mDB.close();
	}

	public void UpdateBookMarkRead(shangManUserData mud) {
		SQLiteDatabase mDB = this.dbHelper.getWritableDatabase();
		ContentValues values = new ContentValues();

		values.put("ud_uid", mud.getUid());
		values.put("ud_mid", mud.getMid());
		values.put("ud_bmchapter", mud.getBmchapter());
		// ud_bmurl is written only here and not in AddUserData, so a new row's bookmark url keeps
		// the column default until this runs.
		values.put("ud_bmurl", mud.getBmurl());
		values.put("ud_bmpage", mud.getBmpage());

		mDB.update("userdata", values, "ud_uid=? and ud_mid=?", new String[] {
				String.valueOf(mud.getUid()), mud.getMid() });
		mDB.close();
	}

	public int userDataCount(shangManUserData mud) {
		int count = 0;
		SQLiteDatabase mDB = this.dbHelper.getReadableDatabase();
		// Counts the user's rows across all comics. The result is -1 only when the query returns
		// no cursor.
		Cursor cursor = mDB.query("userdata", null, "ud_uid=?", new String[] { String.valueOf(mud.getUid()) }, 
				null, null, null);
		if (cursor == null)
			count = -1;
		else {
			count = cursor.getCount();
		}

		cursor.close();

		mDB.close();
		return count;
	}

	public List<shangManUserData> getBookMark(int uid) {
		List<shangManUserData> bookmarks = new ArrayList<shangManUserData>();
		SQLiteDatabase mDB = this.dbHelper.getReadableDatabase();
		// A row counts as a bookmark when ud_bmchapter is not "0". In SQL, a NULL ud_bmchapter
		// compared with != also fails, so rows with no bookmark chapter are left out too.
		Cursor cursor = mDB.query("userdata", null,
				"ud_uid=? and ud_bmchapter!=?", new String[] {
						String.valueOf(uid), "0" }, null, null, null);

		if ((cursor != null) && (cursor.getCount() >= 0)) {
			if (cursor.moveToFirst())
				do {
					shangManUserData userdata = new shangManUserData();
					userdata.setMid(cursor.getString(cursor
							.getColumnIndex("ud_mid")));
					userdata.setBmchapter(cursor.getString(cursor
							.getColumnIndex("ud_bmchapter")));
					userdata.setBmpage(cursor.getInt(cursor
							.getColumnIndex("ud_bmpage")));
					userdata.setBmurl(cursor.getString(cursor
							.getColumnIndex("ud_bmurl")));
					userdata.setBname(cursor.getString(cursor
							.getColumnIndex("ud_bname")));
					// Each bookmark gets id 0 instead of a value read from the table.
					userdata.setId(0);
					bookmarks.add(userdata);
				} while (cursor.moveToNext());
		}

		cursor.close();
		mDB.close();
		return bookmarks;
	}
}
