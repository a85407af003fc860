/*
 * Stores and reads chapter download records in the download table. Each public method opens the
 * database through DBHelper, runs its query or update and closes the handle before returning, so
 * the sdb field only holds the connection for the call in progress. addDownload creates a row in
 * the wait state with no URL and no progress. updateUrl, updateCompletePages, updateState and
 * updateSpecificState then change rows by _id or by state. The query methods copy rows into
 * shangManDownload objects or maps for list display, and rows are removed by _id singly or in a
 * batch.
 */
package com.ixbevel.ishangman.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.ixbevel.ishangman.data.DBbean.shangManDownload;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class shangManDownloadDaoImpl {

	private DBHelper dbHelper;
	private SQLiteDatabase sdb;

	public shangManDownloadDaoImpl(Context context) {
		dbHelper = new DBHelper(context);
	}

	/**
	 * 添加下载文件数据
	 * 
	 * @param smd
	 */
	public void addDownload(shangManDownload smd) {
		sdb = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.DB_DL_CNAME, smd.getCname());
		cv.put(DBHelper.DB_DL_BNAME, smd.getBname());
		cv.put(DBHelper.DB_DL_CID, smd.getCid());
		cv.put(DBHelper.DB_DL_SIZE, smd.getSize());
		cv.put(DBHelper.DB_DL_MID, smd.getMid());
		// Every new row starts with zero pages done, a zero completion time, state wait and an
		// empty URL string, which getUrl later turns into an empty list.
		cv.put(DBHelper.DB_DL_COMPLETESIZE, 0);
		cv.put(DBHelper.DB_DL_COMPLETETIME, 0);
		cv.put(DBHelper.DB_DL_STATE, DBHelper.DB_WAIT);
		cv.put(DBHelper.DB_DL_URL, "");
		// insert returns the new row id, or -1 when the insert fails; the value is cast to int and
		// written back into smd so later updates and deletes can target this row by _id.
		smd.setId((int) sdb.insert(DBHelper.DB_DOWNLOAD, null, cv));
		sdb.close();
	}

	/**
	 * 查询下载列表
	 * 
	 * @return
	 */
	public List<shangManDownload> queryDownloadList() {
		sdb = dbHelper.getWritableDatabase();
		Cursor cursor = sdb.query(DBHelper.DB_DOWNLOAD, null, null, null, null,
				null, null);
		List<shangManDownload> list = new ArrayList<shangManDownload>();
		if (cursor != null) {
			while (cursor.moveToNext()) {
				// Rows whose state is finish are skipped, so this list holds only unfinished
				// entries, whatever their other state.
				if (!cursor.getString(
						cursor.getColumnIndex(DBHelper.DB_DL_STATE)).equals(
						DBHelper.DB_FINISH)) {
					shangManDownload smd = new shangManDownload();
					smd.setBname(cursor.getString(cursor
							.getColumnIndex(DBHelper.DB_DL_BNAME)));
					smd.setCid(cursor.getInt(cursor
							.getColumnIndex(DBHelper.DB_DL_CID)));
					smd.setCname(cursor.getString(cursor
							.getColumnIndex(DBHelper.DB_DL_CNAME)));
					smd.setComepletesize(cursor.getInt(cursor
							.getColumnIndex(DBHelper.DB_DL_COMPLETESIZE)));
					smd.setMid(cursor.getInt(cursor
							.getColumnIndex(DBHelper.DB_DL_MID)));
					smd.setSize(cursor.getInt(cursor
							.getColumnIndex(DBHelper.DB_DL_SIZE)));
					smd.setState(cursor.getString(cursor
							.getColumnIndex(DBHelper.DB_DL_STATE)));
					smd.setUrl(cursor.getString(cursor
							.getColumnIndex(DBHelper.DB_DL_URL)));
					smd.setId(cursor.getInt(cursor
							.getColumnIndex(DBHelper.DB_DL_ID)));
					smd.setFlag(0);// flag设置为false,属于编辑的checkbox的选择
					smd.setDelFlag(false);
					list.add(smd);
				}
			}
		}
		cursor.close();
		sdb.close();
		return list;
	}

	/**
	 * 条件查询下载条目
	 * 
	 * @return
	 */
	public List<shangManDownload> queryDownloadList(String whereCause,
			String[] selectArgs, String orderBy) {
		sdb = dbHelper.getWritableDatabase();
		Cursor cursor = null; // orderBy 为"time"表示下载完成时间排序,为"name"表示文件名排序
		// orderBy must be "time" or "name". Time sorts by the millisecond stamp that updateState
		// writes, newest first. Name actually orders by dl_mid then dl_cid: (mid 2, cid 5), (mid
		// 1, cid 9) and (mid 1, cid 3) come back as (1,3), (1,9), (2,5).
		if (orderBy.equals("time")) {
			cursor = sdb.query(DBHelper.DB_DOWNLOAD, null, whereCause,
					selectArgs, null, null, DBHelper.DB_DL_COMPLETETIME
							+ " DESC");
		} else if (orderBy.equals("name")) {
			cursor = sdb.query(DBHelper.DB_DOWNLOAD, null, whereCause,
					selectArgs, null, null, DBHelper.DB_DL_MID + " ASC,"
							+ DBHelper.DB_DL_CID + " ASC");
		}

		List<shangManDownload> list = new ArrayList<shangManDownload>();

		// Unlike the unfiltered list, finished rows are kept here; only whereCause and selectArgs
		// decide which rows appear.
		if (cursor != null) {
			while (cursor.moveToNext()) {
				shangManDownload smd = new shangManDownload();
				smd.setBname(cursor.getString(cursor
						.getColumnIndex(DBHelper.DB_DL_BNAME)));
				smd.setCid(cursor.getInt(cursor
						.getColumnIndex(DBHelper.DB_DL_CID)));
				smd.setCname(cursor.getString(cursor
						.getColumnIndex(DBHelper.DB_DL_CNAME)));
				smd.setComepletesize(cursor.getInt(cursor
						.getColumnIndex(DBHelper.DB_DL_COMPLETESIZE)));
				smd.setMid(cursor.getInt(cursor
						.getColumnIndex(DBHelper.DB_DL_MID)));
				smd.setSize(cursor.getInt(cursor
						.getColumnIndex(DBHelper.DB_DL_SIZE)));
				smd.setState(cursor.getString(cursor
						.getColumnIndex(DBHelper.DB_DL_STATE)));
				smd.setUrl(cursor.getString(cursor
						.getColumnIndex(DBHelper.DB_DL_URL)));
				smd.setId(cursor.getInt(cursor
						.getColumnIndex(DBHelper.DB_DL_ID)));
				smd.setFlag(0);// flag设置为false,属于编辑的checkbox的选择
				smd.setDelFlag(false);
				list.add(smd);
			}
		}
		cursor.close();
		sdb.close();
		return list;
	}
	
	//带索引出现的子目录
	public List<Map<String,Object>> queryChlidList(String whereCause,String[] selectArgs,int count){
		// Each map gets a running position that starts at count and rises by one per row in cid
		// order; with count 5 and three matching rows the maps carry 5, 6 and 7.
		int c = count;
		sdb = dbHelper.getWritableDatabase();
		Cursor cursor = sdb.query(DBHelper.DB_DOWNLOAD, null, whereCause,
				selectArgs, null, null, DBHelper.DB_DL_CID + " ASC");
		List<Map<String,Object>> list = new ArrayList<Map<String,Object>>();
		if (cursor != null) {
			while (cursor.moveToNext()) {	
				Map<String,Object> map = new HashMap<String,Object>();
				// The map keys are fixed strings, so any reader of these maps must use exactly the
				// same spelling, such as "Bname", "Cid" and "count".
				map.put("Bname", cursor.getString(cursor.getColumnIndex(DBHelper.DB_DL_BNAME)));
				map.put("Cid", cursor.getInt(cursor.getColumnIndex(DBHelper.DB_DL_CID)));
				map.put("Cname", cursor.getString(cursor.getColumnIndex(DBHelper.DB_DL_CNAME)));
				map.put("Mid", cursor.getInt(cursor.getColumnIndex(DBHelper.DB_DL_MID)));
				map.put("Id", cursor.getInt(cursor.getColumnIndex(DBHelper.DB_DL_ID)));
				map.put("Flag", 0);
				map.put("DelFlag", false);
				map.put("count", c);
				list.add(map);
				c++;
			}
		}
		cursor.close();
		sdb.close();
		return list;
	}
	

	/**
	 * 通过Carttoon cid查询实体
	 * 
	 * @param cid
	 * @return
	 */
	public boolean searchEntity(int cid) {
		sdb = dbHelper.getWritableDatabase();
		Cursor cursor = sdb.query(DBHelper.DB_DOWNLOAD, null, DBHelper.DB_DL_CID
				+ "=?", new String[] { String.valueOf(cid) }, null, null, null);
		boolean flag = false;
		if (cursor != null) {
			// Only the first row with that cid is checked. True means such a row exists and its
			// book name is non-empty; false covers no row as well as a null or empty name.
			if (cursor.moveToFirst()) {
				if (cursor.getString(cursor
						.getColumnIndex(DBHelper.DB_DL_BNAME)) != null
						&& cursor
								.getString(
										cursor.getColumnIndex(DBHelper.DB_DL_BNAME))
								.length() > 0) {
					flag = true;
				}
			}
		}
		cursor.close();
		sdb.close();
		return flag;
	}

	/**
	 * 通过Carttoon cid查询实体，获取_id
	 * 
	 * @param cid
	 * @return
	 */
	public int searchId(int cid) {
		sdb = dbHelper.getWritableDatabase();
		Cursor cursor = sdb.query(DBHelper.DB_DOWNLOAD, null, DBHelper.DB_DL_CID
				+ "=?", new String[] { String.valueOf(cid) }, null, null, null);
		// Returns the _id of the first row with this cid, or -1 when no row matches.
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				int id = cursor
						.getInt(cursor.getColumnIndex(DBHelper.DB_DL_ID));
				cursor.close();
				sdb.close();
				return id;
			}
		}

		cursor.close();
		sdb.close();
		return -1;
	}

	/**
	 * 根据id更新下载状态
	 * 
	 * @param id
	 * @param state
	 */
	public void updateState(int id, String state) {
		sdb = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.DB_DL_ID, id);
		cv.put(DBHelper.DB_DL_STATE, state);
		// Every state change also stamps the current time in milliseconds into dl_completetime.
		// The text goes into a DOUBLE column, where SQLite's numeric affinity stores it as a
		// number, and the "time" ordering of queryDownloadList sorts on it.
		cv.put(DBHelper.DB_DL_COMPLETETIME, String.valueOf(new Date().getTime()));
		sdb.update(DBHelper.DB_DOWNLOAD, cv, DBHelper.DB_DL_ID + "=?",
				new String[] { String.valueOf(id) });
		sdb.close();
	}

	/**
	 * 更新下载链接
	 * 
	 * @param id
	 * @param url
	 */
	public void updateUrl(int id, String url) {
		sdb = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.DB_DL_ID, id);
		cv.put(DBHelper.DB_DL_URL, url);
		sdb.update(DBHelper.DB_DOWNLOAD, cv, DBHelper.DB_DL_ID + "=?",
				new String[] { String.valueOf(id) });
		sdb.close();
	}

	/**
	 * 获取该实体cid的下载文件的全部链接
	 * 
	 * @param cid
	 * @return
	 */
	public List<String> getUrl(int cid) {
		sdb = dbHelper.getWritableDatabase();
		Cursor cursor = sdb.query(DBHelper.DB_DOWNLOAD,
				new String[] { DBHelper.DB_DL_URL }, DBHelper.DB_DL_CID + "=?",
				new String[] { String.valueOf(cid) }, null, null, null);
		// The result stays null when no row has this cid, and is an empty list when the stored
		// field is empty.
		List<String> list = null;
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				String url = cursor.getString(cursor
						.getColumnIndex(DBHelper.DB_DL_URL));
				list = new ArrayList<String>();
				// The field holds a comma-separated list; StringTokenizer skips empty pieces and
				// each piece is trimmed, so "a.jpg, b.jpg,,c.jpg" gives [a.jpg, b.jpg, c.jpg].
				StringTokenizer st = new StringTokenizer(url, ",");
				while (st.hasMoreTokens()) {
					list.add(st.nextToken().trim());
				}
			}
		}
		cursor.close();
		sdb.close();
		return list;
	}

	/**
	 * 更新下载完成总页数
	 * 
	 * @param id
	 * @param completePages
	 */
	public void updateCompletePages(int id, int completePages) {
		sdb = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.DB_DL_ID, id);
		// The stored progress is replaced by the given count, not added to the old value.
		cv.put(DBHelper.DB_DL_COMPLETESIZE, completePages);
		sdb.update(DBHelper.DB_DOWNLOAD, cv, DBHelper.DB_DL_ID + "=?",
				new String[] { String.valueOf(id) });
		sdb.close();
	}

	/**
	 * 更新指定state由xxStates改为xxState
	 * 
	 * @param xxStates
	 * @param xxState
	 */
	public void updateSpecificState(String[] xxStates, String xxState) {
		StringBuffer stfStates = new StringBuffer();
		// Builds one placeholder per state joined by "or": {"downloading","wait"} gives
		// "dl_state=? or dl_state=?". The same array then supplies the bound values in order, so
		// its length and the placeholder count always agree.
		for (int i = 0; i < xxStates.length; i++) {
			stfStates.append(DBHelper.DB_DL_STATE);
			stfStates.append("=?");
			if (i < xxStates.length - 1) {
				stfStates.append(" or ");
			}
		}
		sdb = dbHelper.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.DB_DL_STATE, xxState);
		sdb.update(DBHelper.DB_DOWNLOAD, cv, stfStates.toString(), xxStates);
		sdb.close();
	}

	/**
	 * 批量删除item
	 * 
	 * @param smdList
	 */
	public void deleteData(List<shangManDownload> smdList) {
		sdb = dbHelper.getWritableDatabase();
		// Each item is deleted by its _id on the same open connection; an empty list deletes
		// nothing.
		for (int i = 0; i < smdList.size(); i++) {
			sdb.delete(DBHelper.DB_DOWNLOAD, DBHelper.DB_DL_ID + "=?",
					new String[] { String.valueOf(smdList.get(i).getId()) });
		}
		sdb.close();
	}

	/**
	 * 删除单个item
	 * 
	 * @param id
	 */
	public void deleteSingleData(int id) {
		sdb = dbHelper.getWritableDatabase();
		sdb.delete(DBHelper.DB_DOWNLOAD, DBHelper.DB_DL_ID + "=?",
				new String[] { String.valueOf(id) });
		sdb.close();
	}
}
