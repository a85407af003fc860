/*
 * Carries one bookmark's chapter id, page number, page picture address, title and time; the class
 * offers only getters, with no setters or value-taking constructor.
 */
package com.ixbevel.ishangman;

import java.io.Serializable;

/**
 * 一条本地书签,序列化保存在 data.code 中
 */
public class BookMarkEntity implements Serializable {
	private int chapter_id;
	private int page;
	private String image;// 该页图片地址
	private String title;
	private String time;

	public int getChapter_id() {
		return chapter_id;
	}

	public int getPage() {
		return page;
	}

	public String getImage() {
		return image;
	}

	public String getTitle() {
		return title;
	}

	public String getTime() {
		return time;
	}
}
