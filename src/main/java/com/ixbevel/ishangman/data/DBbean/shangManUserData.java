/*
 * Mutable record of one comic on a user's shelf. It holds the owner uid, the comic id and name,
 * the place reading stopped, and one bookmark's chapter, page and page address. It is plain
 * accessors only, and the read position starts at chapter "0", page 0.
 */
package com.ixbevel.ishangman.data.DBbean;

/**
 * 书架记录 (表 userdata): 续读位置和书签
 */
public class shangManUserData {
	private int id;// 界面删除标记,0/1,不是行号
	private int uid;
	/**
	 * Comic id as text, unlike the int mid of a download row; the tests compare it with "105".
	 */
	private String mid;
	private String bname;
	private String curchapter = "0";// 未读过为"0",续读为"0,0"
	private int curpage = 0;
	/**
	 * Chapter id as text. The bookmark test stores "1052" with bmpage 2, and tapping the bookmark
	 * opens the reader with id "1052", picpage 2 and mid "105".
	 */
	private String bmchapter;
	private int bmpage;
	private String bmurl;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getUid() {
		return uid;
	}

	public void setUid(int uid) {
		this.uid = uid;
	}

	public String getMid() {
		return mid;
	}

	public void setMid(String mid) {
		this.mid = mid;
	}

	public String getBname() {
		return bname;
	}

	public void setBname(String bname) {
		this.bname = bname;
	}

	public String getCurchapter() {
		return curchapter;
	}

	public void setCurchapter(String curchapter) {
		this.curchapter = curchapter;
	}

	public int getCurpage() {
		return curpage;
	}

	public void setCurpage(int curpage) {
		this.curpage = curpage;
	}

	public String getBmchapter() {
		return bmchapter;
	}

	public void setBmchapter(String bmchapter) {
		this.bmchapter = bmchapter;
	}

	public int getBmpage() {
		return bmpage;
	}

	public void setBmpage(int bmpage) {
		this.bmpage = bmpage;
	}

	public String getBmurl() {
		return bmurl;
	}

	public void setBmurl(String bmurl) {
		this.bmurl = bmurl;
	}
}
