/*
 * Keeps local user accounts in the shangmanuser table and tracks which one is logged in. addUser
 * stores the password through hash, and searchUser checks whether a name is already taken in the
 * unique smu_name column. updateLoginState and getLoginState write and read the login flag, where
 * a non-zero smu_loginstate marks the current user. Each method opens and closes its own database
 * handle, so the sdb field holds only the connection for the call in progress.
 */
package com.ixbevel.ishangman.data;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.util.Base64;

import com.ixbevel.ishangman.data.DBbean.shangManUser;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

public class shangManUserDaoImpl {
	
	private DBHelper dbh;
	private SQLiteDatabase sdb;
	
	public shangManUserDaoImpl(Context context){
		dbh = new DBHelper(context);
	}
	/**
	 * 添加新用户
	 */
	public void addUser(shangManUser smu){
		sdb = dbh.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put(DBHelper.DB_SMU_UID, smu.getUid());
		cv.put(DBHelper.DB_SMU_ACCOUNT,smu.getUsername());
		cv.put(DBHelper.DB_SMU_PASSWORD, hash(smu.getPassword()));
		cv.put(DBHelper.DB_SMU_LOGINSTATE, smu.getLoginstate());
		// When the name is already present, SQLiteDatabase.insert returns -1 instead of throwing,
		// and no row is added.
		sdb.insert(DBHelper.DB_SHANGMANUSER, null, cv);
		sdb.close();
	}
	
	/**
	 * The password is kept only as a salted PBKDF2 hash, "salt:hash" in Base64; nothing reads it
	 * back as typed.
	 */
	private static String hash(String password) {
		try {
			// A new 16-byte random salt on each call makes the same password give a different
			// string each time. A check therefore has to split at ':' and re-derive with the
			// stored salt, 10000 iterations and a 160-bit key.
			byte[] salt = new byte[16];
			new SecureRandom().nextBytes(salt);
			byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1")
					.generateSecret(new PBEKeySpec(password.toCharArray(), salt, 10000, 160)).getEncoded();
			return Base64.encodeToString(salt, Base64.NO_WRAP) + ":" + Base64.encodeToString(key, Base64.NO_WRAP);
		} catch (GeneralSecurityException e) {
			// A missing algorithm or a key-spec failure becomes an unchecked exception, so addUser
			// stops before inserting the row.
			throw new IllegalStateException(e);
		}
	}

	/**
	 * 查询用户是否存在，true不存在，false存在
	 * @param username
	 */
	public boolean searchUser(String username){
		sdb = dbh.getReadableDatabase();
		Cursor cursor =
				sdb.query(DBHelper.DB_SHANGMANUSER, new String[] { DBHelper.DB_SMU_ACCOUNT },
						  DBHelper.DB_SMU_ACCOUNT + "=?",
						  new String[] { username },
						  null, null, null);
		boolean flag = false;
		if(cursor != null){
			// Stops at the first match; returning !flag gives true only when no row carries this
			// name.
			while(cursor.moveToNext()){
				flag = true;
				break;
			}
		}
		cursor.close();
		sdb.close();
		return !flag;
	}
	
	/**
	 * 更新用户登录状态
	 * @param smu
	 */
	public void updateLoginState(shangManUser smu){
		sdb = dbh.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// First clears the flag on every row, then sets the given user's state by uid. After the
		// call only rows with that uid can hold a non-zero state: uid 7 with state 1 leaves every
		// other account at 0.
		cv.put(DBHelper.DB_SMU_LOGINSTATE, 0);
		sdb.update(DBHelper.DB_SHANGMANUSER, cv, null, null);
		cv.clear();
		cv.put(DBHelper.DB_SMU_LOGINSTATE, smu.getLoginstate());
		sdb.update(DBHelper.DB_SHANGMANUSER, cv, DBHelper.DB_SMU_UID + "=?",
				  new String[]{String.valueOf(smu.getUid())});
		sdb.close();
	}
	
	/**
	 * 取当前登录用户的Uid
	 * @return userUid
	 */
	public int getLoginState(){
		sdb = dbh.getReadableDatabase();
		Cursor cursor =
				sdb.query(DBHelper.DB_SHANGMANUSER, null,
						  DBHelper.DB_SMU_LOGINSTATE + "!=?",
						  new String[] { "0" }, 
						  null, null, null);
		int userUid = 0;
		// Returns the uid of the first row whose state is not 0, or 0 when no account is marked as
		// logged in.
		if(cursor != null && cursor.getCount() > 0){
			cursor.moveToFirst();
			userUid = cursor.getInt(cursor.getColumnIndex(DBHelper.DB_SMU_UID));
		}
		cursor.close();
		sdb.close();
		return userUid;
	}
	
	/**
	 * 按uid更新本地用户记录
	 * @param smu
	 */
	public void updateFristRead(shangManUser smu){
		sdb = dbh.getWritableDatabase();
		ContentValues cv = new ContentValues();
		// Writes the uid back to the rows that already carry that same uid.
		cv.put(DBHelper.DB_SMU_UID,smu.getUid());
		sdb.update(DBHelper.DB_SHANGMANUSER, cv, DBHelper.DB_SMU_UID+"=?", new String[]{String.valueOf(smu.getUid())});
		sdb.close();
	}
}
