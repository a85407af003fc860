/*
 * Holds one list entry as eight strings that are set once in the constructor and read back through
 * getters. There are no setters, so an entry never changes after creation, and no value is checked
 * or converted, so nulls pass straight through.
 */
package com.ixbevel.ishangman;

/**
 * 热门列表项的数据封装
 */
public class topItem { 
	private String imageUrl;
	private String title;
	private String author;
	private String cartoon_theme;
	private String typenum;
	private String id;
	private String num;
	private String summary;
	/**
	 * Argument order matters because all eight parameters are Strings, so swapped arguments
	 * compile without error.
	 */
	public topItem(String imageUrl, String title, String author,String cartoon_theme,String typenum,String id,String num, String summary) {
		this.imageUrl = imageUrl;
		this.title = title;
		this.author = author;
		this.cartoon_theme = cartoon_theme;
		this.typenum = typenum;
		this.id = id;
		this.num = num;
		this.summary = summary;
	}
	public String getImageUrl() {
		return imageUrl;
	}
	public String getsummary() {
		return summary;
	}
	public String gettitle() {
		return title;
	}
	public String getauthor() {
		return author;
	}
	public String getcartoon_theme() {
		return cartoon_theme;
	}
	public String gettypenum() {
		return typenum;
	}
	public String getid() {
		return id;
	}
	public String getnum() {
		return num;
	}
}
