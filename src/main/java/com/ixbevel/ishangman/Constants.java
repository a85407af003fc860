/*
 * Holds the picture server's base address as one shared constant.
 */
package com.ixbevel.ishangman;

/**
 * 常用常量
 *
 */
public class Constants {
	public static final String SERVER_URL="http://img.comicsite.example/comic/"; //图片服务器基地址
}
