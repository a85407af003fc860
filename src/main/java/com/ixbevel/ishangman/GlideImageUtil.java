/*
 * Static helpers that load images into ImageView objects with Glide, tied to a Fragment or an
 * Activity lifecycle. Most load calls crop to center, show an error resource on failure and keep
 * the transformed result in the disk cache. A null fragment or a finishing activity skips the load
 * and clears the view's pending request instead. PhotoType pairs a path-matching regular
 * expression with its replacement text.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.widget.ImageView;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.engine.DiskCacheStrategy;
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation;

/**
 * glide图片加载
 */
public class GlideImageUtil
{
	/**
	 * 设置图片
	 * 
	 * @param url
	 * @param imageView
	 */

	public static void setPhoto(Fragment fragment, BitmapTransformation transformations, String url, ImageView imageView, int defaultImage,int placeImage)
	{
		if (url == null)
		{
			url = "";
		}
		if (fragment != null)
		{
			if (transformations == null)
			{
				// crossFade(0) is applied only when there is no transformation; with one, the
				// default fade is kept.
				Glide.with(fragment).load(url).centerCrop().error(defaultImage).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(placeImage).crossFade(0)
						.into(imageView);
			}
			else
			{
				Glide.with(fragment).load(url).centerCrop().error(defaultImage).diskCacheStrategy(DiskCacheStrategy.RESULT).placeholder(placeImage)
						.transform(transformations).into(imageView);
			}
		}
		else
		{
			// With no fragment, any request already bound to the view is cancelled and nothing new
			// is loaded.
			Glide.clear(imageView);
		}
	}

	/**
	 * 设置图片
	 *
	 * @param url
	 * @param imageView
	 */

	public static void setPhotoFast(Fragment fragment, BitmapTransformation transformations, String url, ImageView imageView, int defaultImage)
	{
		if (url == null)
		{
			url = "";
		}
		if (fragment != null)
		{
			if (transformations == null)
			{
				Glide.with(fragment).load(url).centerCrop().error(defaultImage).diskCacheStrategy(DiskCacheStrategy.RESULT).crossFade(0)
						.into(imageView);
			}
			else
			{
				Glide.with(fragment).load(url).centerCrop().error(defaultImage).diskCacheStrategy(DiskCacheStrategy.RESULT)
						.transform(transformations).into(imageView);
			}
		}
		else
		{
			Glide.clear(imageView);
		}
	}
	/**
	 * 设置图片
	 *
	 * @param imageView
	 */

	public static void setPhotoFast(Activity activity, BitmapTransformation transformations, String url, ImageView imageView, int defaultImage,int placeImage)
	{
		// Unlike the Fragment variants, url is not replaced when null.
		if (!activity.isFinishing())
		{
			if (transformations == null)
			{
				Glide.with(activity).load(url).centerCrop().error(defaultImage).placeholder(placeImage).diskCacheStrategy(DiskCacheStrategy.RESULT).crossFade(0)
						.into(imageView);
			}
			else
			{
				// The placeholder argument is not used when a transformation is given.
				Glide.with(activity).load(url).centerCrop().error(defaultImage).diskCacheStrategy(DiskCacheStrategy.RESULT)
						.transform(transformations).into(imageView);
			}
		}
		else
		{
			Glide.clear(imageView);
		}
	}

	/**
	 * 设置图片  (可传id)
	 */
	public static void setPhotoResourceId(Activity activity, BitmapTransformation transformations, int id, ImageView imageView)
	{
		if(!activity.isFinishing()) {
			// The transformation is applied as given; centerCrop is not added here.
			Glide.with(activity).load(id).transform(transformations).into(imageView);
		}
	}
	public static void setPhotoResourceId(Activity activity, int id, ImageView imageView)
	{
		if(!activity.isFinishing()) {
			Glide.with(activity).load(id).centerCrop().into(imageView);
		}
	}
	public enum PhotoType
	{
		/**
		 * For BIG, fromRegex matches either "/small/" or "/special/" and toRegex is the text to
		 * put in its place. Used as a replacement pair, a path "a/small/b.jpg" becomes
		 * "a/big/b.jpg"; SMALL maps the other way.
		 */
		BIG("(/small/)|(/special/)", "/big/"), SMALL("(/big/)|(/special/)", "/small/");

		private PhotoType(String from, String to)
		{
			fromRegex = from;
			toRegex = to;
		}

		public String fromRegex;
		public String toRegex;
	}

}
