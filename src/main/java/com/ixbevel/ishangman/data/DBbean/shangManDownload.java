/*
 * Mutable record of one queued chapter download: comic and chapter ids, names, page counts,
 * progress state and two list-editing flags. Every member is a plain getter or setter with no
 * checks, and url and comepletetime have setters only.
 */
package com.ixbevel.ishangman.data.DBbean;

/**
 * 下载章节记录 (表 download)
 */
public class shangManDownload {
	private int id;
	private int mid;
	/**
	 * Chapter id. The download tests build it as mid * 10 + chapter, so comic 101, chapter 2 gives
	 * 1012, and they find each fetched page as ShangMan/MH/<cid>_<page>.png.
	 */
	private int cid;
	private String bname;
	private String cname;
	/**
	 * A row is queued with an empty string here; once the chapter is done, the DAO's getUrl(cid)
	 * returns the chapter's page addresses.
	 */
	private String url;
	private int size;// 总页数
	/**
	 * Counts up toward size; a fully fetched three-page chapter reads back as 3.
	 */
	private int comepletesize;// 已下载页数
	private long comepletetime;
	private String state;// wait/downloading/pause/finish
	private int flag;// 编辑时checkbox选中,0/1
	private boolean delFlag;// 显示删除按钮

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getMid() {
		return mid;
	}

	public void setMid(int mid) {
		this.mid = mid;
	}

	public int getCid() {
		return cid;
	}

	public void setCid(int cid) {
		this.cid = cid;
	}

	public String getBname() {
		return bname;
	}

	public void setBname(String bname) {
		this.bname = bname;
	}

	public String getCname() {
		return cname;
	}

	public void setCname(String cname) {
		this.cname = cname;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public int getSize() {
		return size;
	}

	public void setSize(int size) {
		this.size = size;
	}

	public int getComepletesize() {
		return comepletesize;
	}

	public void setComepletesize(int comepletesize) {
		this.comepletesize = comepletesize;
	}

	public void setComepletetime(long comepletetime) {
		this.comepletetime = comepletetime;
	}

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	public int getFlag() {
		return flag;
	}

	public void setFlag(int flag) {
		this.flag = flag;
	}

	public boolean isDelFlag() {
		return delFlag;
	}

	public void setDelFlag(boolean delFlag) {
		this.delFlag = delFlag;
	}
}
