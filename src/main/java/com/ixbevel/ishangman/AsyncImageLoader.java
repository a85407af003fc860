/*
 * Loads images by URL from three sources in order: a soft-reference memory cache, then a file
 * under the ShangMan folder on external storage named after the URL's last path segment, then a
 * background download. Cache and disk hits return a Drawable directly. A download returns null at
 * once and later hands the image to the caller's ImageCallback through a Handler on the calling
 * thread. Only downloaded images are put in the cache. The four-argument variant also scales disk
 * images to the given width and height.
 */
package com.ixbevel.ishangman;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class AsyncImageLoader {
	// Loader threads put into it while the UI thread reads it.
	private static ConcurrentHashMap<String, SoftReference<Drawable>> imageCache;

	/**
	 * The cache is static, so every new loader empties the cache shared by all instances.
	 */
	public AsyncImageLoader() {
		imageCache = new ConcurrentHashMap<String, SoftReference<Drawable>>();
	}

	public Drawable loadDrawable(final String imageUrl, final ImageCallback imageCallback) {
		Drawable drawable = null;
		if (imageUrl == null) {
			return null;
		}
		// An entry whose drawable was reclaimed falls through to the disk and network steps.
		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			drawable = softReference.get();
			if (drawable != null) {
				return drawable;
			}
		}

		final File f = new File(Environment.getExternalStorageDirectory()
				+ "/ShangMan/" + imageUrl.substring(imageUrl.lastIndexOf("/")));
		if (f.exists()) {
			Bitmap bp = Util.createFitinBitmap(Environment
					.getExternalStorageDirectory()
					+ "/ShangMan/"
					+ imageUrl.substring(imageUrl.lastIndexOf("/")));

			drawable = new BitmapDrawable(bp);
		} else {
			// The Handler is bound to the thread that called loadDrawable, so imageLoaded runs
			// there rather than on the download thread.
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
				}
			};
			new Thread() {
				public void run() {
					Drawable drawable = loadImageFromUrl(imageUrl);
					imageCache.put(imageUrl, new SoftReference<Drawable>(
							drawable));
					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}.start();
		}

		// Null here when a download was started, so the caller must show a placeholder meanwhile.
		return drawable;

	}

	public Drawable loadDrawable(final String imageUrl,final float width,final float height, final ImageCallback imageCallback) {
		Drawable drawable = null;

		if (imageCache.containsKey(imageUrl)) {
			SoftReference<Drawable> softReference = imageCache.get(imageUrl);
			drawable = softReference.get();
			if (drawable != null) {

				return drawable;
			}
		}

		final File f = new File(Environment.getExternalStorageDirectory()
				+ "/ShangMan/"
				+ imageUrl.substring(imageUrl.lastIndexOf("/")));
		if (f.exists()) {
			Bitmap bp = Util.createFitinBitmap(Environment
					.getExternalStorageDirectory()
					+ "/ShangMan/"
					+ imageUrl.substring(imageUrl.lastIndexOf("/")));
			// Scaling is skipped when decoding gave no bitmap.
			if (bp != null)
				bp = Util.imageScale(bp, width, height);

			drawable = new BitmapDrawable(bp);

		} else {
			final Handler handler = new Handler() {
				public void handleMessage(Message message) {
					imageCallback.imageLoaded((Drawable) message.obj, imageUrl);
				}
			};
			new Thread() {
				public void run() {
					Drawable drawable = loadImageFromUrl(imageUrl);
					imageCache.put(imageUrl, new SoftReference<Drawable>(
							drawable));

					Message message = handler.obtainMessage(0, drawable);
					handler.sendMessage(message);
				}
			}.start();
		}

		return drawable;
	}

	/**
	 * Paths not starting with http are resolved against a fixed image host. On a URL or I/O error
	 * the stream stays null.
	 */
	public static Drawable loadImageFromUrl(String url) {
		URL m;
		InputStream i = null;
		try {
			if(!url.startsWith("http"))
			{
				m = new URL("http://img.comicsite.example/comic/" + url);
			}else{
				m=new URL(url);
			}
			i = (InputStream) m.getContent();
		} catch (MalformedURLException e1) {
			e1.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

		Drawable d = Drawable.createFromStream(i, "src");
		try {
			if (i != null) i.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		Util.getHTTPIMG(url, "jpg");
		return d;

	}

	public interface ImageCallback {
		public void imageLoaded(Drawable imageDrawable, String imageUrl);
	}

	public interface ImageCallbackNew {
		public void imageLoaded(Drawable imageDrawable, float Ratio, float RatioV, String imageUrl);
	}

	public void freeMemory() {
		imageCache.clear();

	}

	public static ConcurrentHashMap<String, SoftReference<Drawable>> getImageCache() {
		return imageCache;
	}

}
