/*
 * Grid adapter that turns a list of AppElement records into cells, each with a cover image, a text
 * backdrop, a centred title and a hidden close button. Covers come from a shared AsyncImageLoader.
 * A cached or on-disk image is set at once; otherwise a default picture shows until the loader's
 * callback delivers the download. When both scale ratios differ from 1, child sizes and positions
 * are recomputed from fixed base pixel values. move reorders the backing list for drag-and-drop
 * and refreshes the grid.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.AbsoluteLayout;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.TextView;

import com.ixbevel.ishangman.AsyncImageLoader.ImageCallback;

import java.util.List;

public class AppElementAdapter extends BaseAdapter {

	private List<AppElement> data;
	private Context context;
	// 1 (the base size) unless given: sizes are scaled by them.
	private float Ratio = 1;
	private float RatioV = 1;
	/**
	 * Static and replaced by each constructor, so all adapters share the last loader created.
	 * Building one also empties the loader's static cache.
	 */
	private static AsyncImageLoader asyncImageLoader = null;

	public AppElementAdapter(Context context, List<AppElement> data,
			int rowResourceId) {
		this.data = data;
		this.context = context;
		asyncImageLoader = new AsyncImageLoader();
	}

	public AppElementAdapter(Context context, List<AppElement> data,
			int rowResourceId, float Ratio, float RatioV) {
		this.data = data;
		this.context = context;

		this.Ratio = Ratio;
		this.RatioV = RatioV;
		asyncImageLoader = new AsyncImageLoader();
	}

	/**
	 * Shifts the elements between from and to by one slot, then puts item at to. item must be the
	 * element that sat at from, because its slot is overwritten first. Example on [A,B,C,D]: from
	 * 1 to 3 gives [A,C,D,B]; from 3 to 1 gives [A,D,B,C].
	 */
	public void move(Object item, int from, int to) {
		if (from > to) {
			for (int c = from; c > to; c--) {
				data.set(c, data.get(c - 1));
			}
			data.set(to, (AppElement) item);
		} else {
			for (int c = from + 1; c <= to; c++) {
				data.set(c - 1, data.get(c));
			}
			data.set(to, (AppElement) item);
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	/**
	 * The position doubles as the id, so ids follow the slot rather than the element after a move.
	 */
	public long getItemId(int position) {
		return position;
	}

	/**
	 * A new row is inflated on every call and convertView is not reused, so each row's tag lookup
	 * only sees its own views.
	 */
	public View getView(int position, View convertView, ViewGroup parent) {
		final AppElement appElement = data.get(position);
		Activity activity = (Activity) context;
		final View rowView = activity.getLayoutInflater().inflate(
				R.layout.appelement, null);

		ImageView coverImageView = (ImageView) rowView
				.findViewById(R.id.coverImageView);

		coverImageView.setScaleType(ScaleType.FIT_XY);

		// The URL tag lets the async callback find this image view inside the row.
		coverImageView.setTag(appElement.coverImageUrl);
		Drawable cachedImage = asyncImageLoader.loadDrawable(
				appElement.coverImageUrl, new ImageCallback() {
					public void imageLoaded(Drawable imageDrawable,
							String imageUrl) {
						ImageView imageViewByTag = (ImageView) rowView
								.findViewWithTag(appElement.coverImageUrl);
						if (imageViewByTag != null) {
							imageViewByTag.setImageDrawable(imageDrawable);
						}
					}
				});
		// Null means a download was started; the default cover stays until imageLoaded replaces
		// it.
		if (cachedImage == null) {
			coverImageView.setImageResource(R.drawable.comic_default);
		} else {
			coverImageView.setImageDrawable(cachedImage);
		}

		ImageView textBgimageView = (ImageView) rowView
				.findViewById(R.id.textImageView);
		textBgimageView.setImageBitmap(Util.getBookRackTextBg(activity
				.getResources()));
		TextView txtTitle = (TextView) rowView.findViewById(R.id.txtTitle);
		txtTitle.setText(appElement.appName);

		txtTitle.setTextColor(Color.rgb(48, 66, 83));
		txtTitle.setGravity(Gravity.CENTER);

		ImageView closeImageView = (ImageView) rowView
				.findViewById(R.id.closeImageView);
		closeImageView.setVisibility(View.GONE);

		closeImageView.setTag(appElement.cid);

		// Overrides the XML layout only when both ratios differ from 1. With 1.5 for each: cover
		// 180x240, text backdrop at y 157, title 201 wide at y 172, close button 84x84 at x 142.
		if (Ratio != 1 && RatioV != 1) {
			AbsoluteLayout.LayoutParams coverImageViewP = new AbsoluteLayout.LayoutParams(
					(int) (120 * Ratio), (int) (160 * RatioV), 0, 0);
			coverImageView.setLayoutParams(coverImageViewP);
			AbsoluteLayout.LayoutParams coverImageViewLP = (AbsoluteLayout.LayoutParams) coverImageView
					.getLayoutParams();
			coverImageView.layout((int) (10 * Ratio), 0, 0, 0);

			textBgimageView.setLayoutParams(new AbsoluteLayout.LayoutParams(
					LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT, 0,
					(int) (105 * RatioV)));
			txtTitle.setLayoutParams(new AbsoluteLayout.LayoutParams(
					(int) (134 * Ratio), LayoutParams.WRAP_CONTENT, 0,
					(int) (115 * RatioV)));
			closeImageView.setLayoutParams(new AbsoluteLayout.LayoutParams(
					(int) (56 * Ratio), (int) (56 * RatioV), (int) (95 * Ratio),
					0));
		}

		return rowView;
	}

}
