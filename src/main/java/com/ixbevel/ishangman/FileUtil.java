package com.ixbevel.ishangman;

import android.content.Context;
import android.os.Environment;

public class FileUtil {
	/**
	 * Base folder of the app's files (callers add "/ShangMan"): the external storage directory,
	 * the same place the image loaders read, without a trailing slash.
	 */
	public static String getCachePath(Context context) {
		return Environment.getExternalStorageDirectory().getPath();
	}
}
