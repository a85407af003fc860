/*
 * Fetches one page image through Util.getMHIMG on a background thread, then returns that same
 * address to onPostExecute.
 */
package com.ixbevel.ishangman;

import android.os.AsyncTask;

/**
 * 漫画页预加载: 把图片下载到缓存,子类在onPostExecute中解锁翻页
 */
public class comicAsyncTask extends AsyncTask<String, Integer, String> {

	@Override
	protected String doInBackground(String... params) {
		Util.getMHIMG(params[0]);
		return params[0];
	}
}
