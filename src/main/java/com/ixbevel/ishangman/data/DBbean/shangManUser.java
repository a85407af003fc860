/*
 * Mutable record of one locally stored user: id, name, password, login state and a first-read
 * flag, each behind a plain accessor.
 */
package com.ixbevel.ishangman.data.DBbean;

/**
 * 本地用户记录 (表 shangmanuser)
 */
public class shangManUser {
	private int uid;
	private String username;
	/**
	 * The login test checks that the stored smu_password differs from the typed text, so don't
	 * expect it to match what the user entered.
	 */
	private String password;
	private int loginstate;// 0未登录
	private boolean isfristread;// 无对应字段

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getUsername() {
		return username;
	}

	public void setUsername(String username) {
		this.username = username;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	public int getLoginstate() {
		return loginstate;
	}

	public void setLoginstate(int loginstate) {
		this.loginstate = loginstate;
	}

	public void setIsfristread(boolean isfristread) {
		this.isfristread = isfristread;
	}
}
