/*
 * Public-field record of one grid cell: name, cover URL, chapter ids, timestamps and a bitmap.
 */
package com.ixbevel.ishangman;

import android.graphics.Bitmap;

public class AppElement {
	public String appName;
	public String coverImageUrl;
	public String chapter_num;
	public String cid;
	public boolean delFlag;
	public Long readtime;
	public Long ModifiedDate;
	public Bitmap textbg;
}
