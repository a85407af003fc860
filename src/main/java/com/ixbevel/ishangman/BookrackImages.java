package com.ixbevel.ishangman;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.net.URL;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Loads bitmaps for URLs in three tiers: a soft-reference memory cache, a file under
 * ShangMan/picture on external storage, then a download that is saved to that folder. loadBitmap
 * returns a cached bitmap at once, or returns null and queues getBitmap on a thread pool; the
 * worker stores the result in the cache and posts it to a Handler made on the calling thread,
 * which passes it to CallBackFun.ImageLoaded. getBitmap can also be called directly and blocks
 * until the file is read or the download ends.
 */
public class BookrackImages {
	private String path = Environment.getExternalStorageDirectory().toString()+"/ShangMan/picture";
	private BlockingQueue<Runnable> que = new LinkedBlockingQueue<Runnable>();
	/**
	 * Because the work queue is unbounded, the pool never grows past its 3 core threads; further
	 * tasks wait in the queue.
	 */
	private ThreadPoolExecutor tpc = new ThreadPoolExecutor(3,10,60,TimeUnit.SECONDS,que); //实例化一个线程池

	// Pool threads put into it while the UI thread reads it.
	private Map<String,SoftReference<Bitmap>> softMap = new ConcurrentHashMap<String,SoftReference<Bitmap>>();//创建一个softreference缓存对象
	
	public Bitmap loadBitmap(final String bitmapurl,final CallBackFun callBack) { //图片异步加载实现
		Bitmap bitmap = null;
		if (softMap != null && softMap.containsKey(bitmapurl) && softMap.get(bitmapurl).get() != null) { //从缓存中找到了图片
			bitmap = softMap.get(bitmapurl).get(); //直接取出图片
		}else { //缓存中没有图片，就需要在后台加载图片
			// A Handler built with no arguments binds to the calling thread's Looper, so
			// loadBitmap must run on a thread that has one, such as the UI thread, and the
			// callback runs there.
			Handler handler = new Handler() { //创建一个Handler，等待线程的返回
				@Override
				public void handleMessage(Message msg) {
					callBack.ImageLoaded((Bitmap)msg.obj, bitmapurl); //线程返回时通过回掉函数设置图片，用户完成设置图片的功能
				} 
			};
			
			tpc.execute(new Runnable() { //从线程池中取出一个线程，处理图片加载
				@Override
				public void run() {
					Bitmap bitmap = getBitmap(bitmapurl); //从本地或网络上加载图片
					softMap.put(bitmapurl, new SoftReference<Bitmap>(bitmap)); //创建一个softrefrence保存加载的图片
					Message msg = handler.obtainMessage(); //创建一个message接收图片
					msg.obj = bitmap; 
					handler.sendMessage(msg); //发送msg到handler
				}
			});
		}   
		return bitmap;   
	}
	
	public Bitmap getBitmap(String url) { 
		File file = new File(path);  //创建一个文件对象以确保本地存储路径存在
		if (!file.exists()) { //判断文件夹是否存在，不存在则创建
			file.mkdir();
		}
		String filename = url.substring(url.lastIndexOf("/")+1); //裁剪url字符串，获取图片的名称
		File picture = new File(path+"/"+filename);
		if (picture.exists()) {//如果图片已经存在
			 return BitmapFactory.decodeFile(path+"/"+filename);
		}else { //不存在，就需要从服务器下载
			Bitmap bitmap = null;
			try {
				URL u = new URL(url); //创建url
				InputStream in = u.openStream();
				bitmap = BitmapFactory.decodeStream(in);//从网络中获取图片
				in.close();
				FileOutputStream fos = new FileOutputStream(picture); //保存图片到本地
				try {
	            // The picture is re-encoded as JPEG at quality 80 whatever format the server sent.
	            bitmap.compress(Bitmap.CompressFormat.JPEG, 80, fos);
	            fos.flush();
				} finally {
	            fos.close();
				}
			} catch (Exception e) {   
				e.printStackTrace();   
			} 
			return bitmap;
		}
	} 
	/**
	 * 回掉接口
	 *
	 */
	public interface CallBackFun { //回掉函数
		public void ImageLoaded(Bitmap b,String url);
	}
}
