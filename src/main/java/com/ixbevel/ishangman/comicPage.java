/*
 * Holder for one image name and a boolean load flag.
 */
package com.ixbevel.ishangman;

public class comicPage {
	boolean isLoad;
	String imgName;
}
