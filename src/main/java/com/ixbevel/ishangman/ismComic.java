/*
 * Holder for one comic's title, cid, cover URL and summary.
 */
package com.ixbevel.ishangman;

public class ismComic {
	String title;
	String cid;
	String coverUrl;
	String summary;
}
