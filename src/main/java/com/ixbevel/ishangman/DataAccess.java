/*
 * Offers a static getApps that returns null for any Resources passed in.
 */
package com.ixbevel.ishangman;

import android.content.res.Resources;

import java.util.ArrayList;

public class DataAccess {
	public static ArrayList<AppElement> getApps(Resources res){
		return null;
	}
}
