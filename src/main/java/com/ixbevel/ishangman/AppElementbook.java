/*
 * Public-field record with three text fields and three bitmaps.
 */
package com.ixbevel.ishangman;

import android.graphics.Bitmap;

public class AppElementbook {
	public String appNameTitle;
	public String appNamezhang;
	public String appNamedate;
	public Bitmap image;
	public Bitmap bgimage;
	public Bitmap textimg;
}
