/*
 * Loads cover drawables for list items. It checks an in-memory soft-reference cache first, then a
 * local file, and only then starts a pool download. That download treats imageUrl as a JSON
 * endpoint whose first element's "cover" field is the picture to fetch. A downloaded image is
 * cached under imageUrl and handed to the callback on the calling thread together with position. A
 * null return means the result, if any, will come through that callback later.
 */
package com.ixbevel.ishangman;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.lang.ref.SoftReference;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 图片异步加载器
 */
public class FinishImageLoader {
	// 图片缓存
	// Pool threads put into it while the UI thread reads it.
	private Map<String, SoftReference<Drawable>> imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	// 线程池队列
	private BlockingQueue<Runnable> queue = new LinkedBlockingQueue<Runnable>();
	// 线程池定义
	private ThreadPoolExecutor executor = new ThreadPoolExecutor(10, 20, 60,
			TimeUnit.SECONDS, queue);

	/**
	 * 加载图片方法
	 * 
	 * @param imageUrl
	 *            图片网络地址
	 * @param imageCallback
	 *            图片下载完成的回调函数
	 * @return 图片内容
	 */
	public Drawable loadDrawable(final int position, final String imageUrl,
			final ImageCallback imageCallback) {
		// 先从缓存中查找
		// 找到的话，直接返回缓存
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			// The soft reference may have been cleared by the garbage collector, and then the
			// lookup goes on as if nothing were cached.
			Drawable drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}
		// The substring keeps the leading slash, so ".../x/a.jpg" maps to the file name a.jpg
		// under ShangMan/MH.
		File f = new File(Environment.getExternalStorageDirectory()
				+ "/ShangMan/MH/"
				+ imageUrl.substring(imageUrl.lastIndexOf("/")));
		if (f.exists()) {
			Bitmap bp = Util
					.createFitinBitmap(Environment.getExternalStorageDirectory()
							+ "/ShangMan/MH/"
							+ imageUrl.substring(imageUrl.lastIndexOf("/")));
			// A local file is decoded and returned at once but is not put in the memory cache.
			return new BitmapDrawable(bp);
		}
		// 本地没有图像，则从网络上取出数据，并将取出的数据缓存到内存中
		final Handler handler = new Handler() {
			@Override
			public void handleMessage(Message message) {
				imageCallback.imageLoaded((Drawable) message.obj, position);
			}
		};

		// 建立新一个用于从网络上下载图像的线程
		executor.execute(new Runnable() {
			@Override
			public void run() {
				try {
					String json = JSONProvider
							.getJSONData(imageUrl);
					Bitmap bmp = Util.getIMG(((JSONObject) new JSONArray(json).get(0)).getString("cover"));
					Drawable drawable = new BitmapDrawable(bmp);
					imageCache.put(imageUrl, new SoftReference<Drawable>(
							drawable));
					// 通知handler缓存图像下载完毕
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				} catch (Exception e) {
					// On any failure no message is sent, so the callback is never called for this
					// request.
					e.printStackTrace();
				}
			}
		});
		return null;
	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, int position);
	}

}
