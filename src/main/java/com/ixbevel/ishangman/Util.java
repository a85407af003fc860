package com.ixbevel.ishangman;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Map;

/**
 * App-wide state and helpers: screen size against the 480x800 base layout, login, reader
 * settings, emoticons, and the picture caches under external storage /ShangMan.
 */
public class Util {
	public static int baseWidth = 480;
	public static int baseHeight = 800;
	public static int screenWidth;
	public static int screenHeight;
	// 0 = logged out
	public static int uid = 0;
	// THEME[0] is every theme; THEME[i + 1] is the theme of list_group_item[i]
	public static String[] THEME = { "全部", "热血", "搞笑", "恋爱", "校园", "科幻", "悬疑" };
	public static String[] list_group_item = { "热血", "搞笑", "恋爱", "校园", "科幻", "悬疑" };
	// 震动: vibrate when paging
	public static boolean zhendong;
	// Read's auto-paging interval in seconds; 2 = off
	public static int time = 2;
	// 书签
	public static boolean shuqian;
	// Bookmark page shown (1-based) and page count
	public static int shuqiannum = 1;
	public static int shuqianpage;
	// Chapter and page last read
	public static String Num;
	public static int picpage;
	public static Opus opus;
	public static ismRead ismRead;
	// Screen to close when the reader leaves (set by setBackActivity)
	public static Activity app;
	// Emoticon drawables; index NN is the service's ".../aNN.gif"
	public static int[] images = { R.drawable.emoticon_00, R.drawable.emoticon_01,
			R.drawable.emoticon_02, R.drawable.emoticon_03, R.drawable.emoticon_04,
			R.drawable.emoticon_05, R.drawable.emoticon_06, R.drawable.emoticon_07,
			R.drawable.emoticon_08, R.drawable.emoticon_09, R.drawable.emoticon_10,
			R.drawable.emoticon_11 };
	// Opus posts a comment only while this is true
	public static boolean isSend = true;

	/** Work for ismAsyncTask: initLoad on its worker thread, initEnd on the UI thread. */
	public interface activityLoad {
		void initLoad();

		void initEnd();

		// The progress dialog was cancelled
		void onCancel();
	}

	/** Emoticon grid: item id is the emoticon index, for txtToImg. */
	public static class AppsAdapter extends BaseAdapter {
		private Context context;

		public AppsAdapter(Context context) {
			this.context = context;
		}

		public int getCount() {
			return images.length;
		}

		public Object getItem(int position) {
			return images[position];
		}

		public long getItemId(int position) {
			return position;
		}

		public View getView(int position, View convertView, ViewGroup parent) {
			ImageView imageView;
			if (convertView == null) {
				imageView = new ImageView(context);
				imageView.setAdjustViewBounds(true);
			} else {
				imageView = (ImageView) convertView;
			}
			imageView.setImageResource(images[position]);
			return imageView;
		}
	}

	/**
	 * Text for emoticon index: the tag the service's comments use, e.g. <img src="a03.gif">
	 * (Html.fromHtml with Opus/Comment's imgGetter turns it back into images[3]), shown as the
	 * emoticon while it is edited.
	 */
	public static CharSequence txtToImg(int index, Context context) {
		String tag = "<img src=\"a" + (index < 10 ? "0" : "") + index + ".gif\">";
		SpannableString ss = new SpannableString(tag);
		ss.setSpan(new ImageSpan(context, images[index]), 0, tag.length(),
				Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		return ss;
	}

	public static void setBackActivity(Activity activity) {
		app = activity;
	}

	/** Cover picture; null on failure. */
	public static Bitmap getIMG(String url) {
		return getHTTPIMG(url);
	}

	/** Reader page: fetched into the ShangMan/MH page cache, then decoded (Read passes ""). */
	public static Bitmap getIMG(String url, String s) {
		getMHIMG(url);
		return getComicIMG(url, 1);
	}

	/** Downloads a picture; a path without "http" is under Constants.SERVER_URL. Null on failure. */
	public static Bitmap getHTTPIMG(String url) {
		byte[] data = download(url);
		if (data == null) {
			return null;
		}
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Downloads a picture and keeps its bytes as /ShangMan/<last path segment>, where
	 * AsyncImageLoader looks first (ext names the type; the bytes are kept as they came).
	 */
	public static Bitmap getHTTPIMG(String url, String ext) {
		byte[] data = download(url);
		if (data == null) {
			return null;
		}
		save(data, new File(Environment.getExternalStorageDirectory() + "/ShangMan/"
				+ url.substring(url.lastIndexOf("/"))));
		return BitmapFactory.decodeByteArray(data, 0, data.length);
	}

	/**
	 * Makes sure a comic page is in the page cache /ShangMan/MH/<last path segment> (read by
	 * ismRead, Read, FinishImageLoader, DownloadService). A page already there is not fetched
	 * again. False when it could not be fetched.
	 */
	public static boolean getMHIMG(String url) {
		File file = getMHFile(url);
		if (file.exists()) {
			return true;
		}
		byte[] data = download(url);
		return data != null && save(data, file);
	}

	/** Decodes a cached page (no network), inSampleSize n; null when it is not cached. */
	public static Bitmap getComicBitmap(String url, int n) {
		return getComicIMG(url, n);
	}

	/** Decodes a cached page (no network), inSampleSize sample; null when it is not cached. */
	public static Bitmap getComicIMG(String url, int sample) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = sample;
		return BitmapFactory.decodeFile(getMHFile(url).getPath(), opts);
	}

	/** Decodes a picture file, halved while the result still covers the screen. */
	public static Bitmap createFitinBitmap(String path) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(path, opts);
		opts.inSampleSize = 1;
		while (screenWidth > 0 && opts.outWidth / (opts.inSampleSize * 2) >= screenWidth
				&& opts.outHeight / (opts.inSampleSize * 2) >= screenHeight) {
			opts.inSampleSize *= 2;
		}
		opts.inJustDecodeBounds = false;
		return BitmapFactory.decodeFile(path, opts);
	}

	/** Scales bitmap to w x h pixels. */
	public static Bitmap imageScale(Bitmap bitmap, float w, float h) {
		return Bitmap.createScaledBitmap(bitmap, (int) w, (int) h, true);
	}

	/** Frame behind a shelf item's cover and title. */
	public static Bitmap getBookRackTextBg(Resources res) {
		return BitmapFactory.decodeResource(res, R.drawable.zuopin_cover_bg);
	}

	/** Frame behind a bookmark's page picture. */
	public static Bitmap getBookMarkBG(Resources res) {
		return BitmapFactory.decodeResource(res, R.drawable.zuopin_cover_bg);
	}

	/** s cut to max characters, with "..." when cut. */
	public static String substring(int max, String s) {
		if (s.length() > max) {
			return s.substring(0, max) + "...";
		}
		return s;
	}

	/** Seconds since 1970 as "yyyy-MM-dd HH:mm". */
	public static String dateFormat(int time) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(time * 1000L));
	}

	/** True while lastModified is less than a minute ago (too recent to repeat the request). */
	public static boolean timeFormat(long lastModified) {
		return System.currentTimeMillis() - lastModified < 60 * 1000;
	}

	/** multipart/form-data POST of params and files (either may be null); returns the body. */
	public static String post(String url, Map<String, String> params, Map<String, File> files)
			throws IOException {
		String boundary = "----ShangMan" + System.currentTimeMillis();
		HttpURLConnection conn = (HttpURLConnection) new URL(JSONProvider.encodeURL(url))
				.openConnection();
		conn.setConnectTimeout(15000);
		conn.setReadTimeout(30000);
		conn.setDoOutput(true);
		conn.setRequestMethod("POST");
		conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		try {
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			if (params != null) {
				for (Map.Entry<String, String> entry : params.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
							+ entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n")
							.getBytes("UTF-8"));
				}
			}
			if (files != null) {
				for (Map.Entry<String, File> entry : files.entrySet()) {
					out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
							+ entry.getKey() + "\"; filename=\"" + entry.getValue().getName()
							+ "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
							.getBytes("UTF-8"));
					FileInputStream in = new FileInputStream(entry.getValue());
					out.write(JSONProvider.readAll(in));
					in.close();
					out.write("\r\n".getBytes("UTF-8"));
				}
			}
			out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
			out.close();
			return new String(JSONProvider.readAll(conn.getInputStream()), "UTF-8");
		} finally {
			conn.disconnect();
		}
	}

	private static File getMHFile(String url) {
		return new File(Environment.getExternalStorageDirectory() + "/ShangMan/MH/"
				+ url.substring(url.lastIndexOf("/")));
	}

	/** Body of a picture URL (relative paths go under Constants.SERVER_URL); null on failure. */
	private static byte[] download(String url) {
		if (!url.startsWith("http")) {
			url = Constants.SERVER_URL + url;
		}
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(JSONProvider.encodeURL(url))
					.openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(30000);
			try {
				if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
					return null;
				}
				return JSONProvider.readAll(conn.getInputStream());
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}

	/** Writes through a temporary file, so a broken download leaves no page behind. */
	private static boolean save(byte[] data, File file) {
		File tmp = new File(file.getPath() + ".tmp");
		try {
			file.getParentFile().mkdirs();
			FileOutputStream out = new FileOutputStream(tmp);
			out.write(data);
			out.close();
			return tmp.renameTo(file);
		} catch (IOException e) {
			e.printStackTrace();
			return false;
		}
	}
}
