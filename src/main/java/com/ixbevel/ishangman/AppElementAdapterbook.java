/*
 * Feeds the bookmark grid from a list of AppElementbook entries. Each position gets a newly
 * inflated cell with a frame picture, a cover (the default comic picture when the entry has none),
 * a title and a date. move reorders that same list in place and refreshes the grid; the
 * constructor keeps the caller's list reference, so the caller shares it.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

/**
 * 书签页九宫格的适配器,数据来自 DataAccessbook.getApps
 */
public class AppElementAdapterbook extends BaseAdapter {

	private ArrayList<AppElementbook> data;
	private Context context;
	private int rowResourceId;

	public AppElementAdapterbook(Context context, ArrayList<AppElementbook> data,
			int rowResourceId) {
		this.data = data;
		this.context = context;
		this.rowResourceId = rowResourceId;
	}

	/**
	 * Shifts the entries between from and to one step toward from, then puts item at to. For from
	 * 4, to 1, slots 4, 3, 2 take the entries from 3, 2, 1 and item lands in slot 1. The list size
	 * never changes.
	 */
	public void move(AppElementbook item, int from, int to) {
		if (from > to) {
			for (int c = from; c > to; c--) {
				data.set(c, data.get(c - 1));
			}
			data.set(to, item);
		} else {
			for (int c = from + 1; c <= to; c++) {
				data.set(c - 1, data.get(c));
			}
			data.set(to, item);
		}
		notifyDataSetChanged();
	}

	public int getCount() {
		return data.size();
	}

	public Object getItem(int position) {
		return data.get(position);
	}

	public long getItemId(int position) {
		return position;
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AppElementbook appElement = data.get(position);
		Activity activity = (Activity) context;
		View rowView = activity.getLayoutInflater().inflate(rowResourceId, null);

		ImageView bgImageView = (ImageView) rowView.findViewById(R.id.bookrackimg_bg);
		bgImageView.setImageBitmap(appElement.bgimage);
		ImageView coverImageView = (ImageView) rowView.findViewById(R.id.bookrackimg_image);
		if (appElement.image == null) {
			coverImageView.setImageResource(R.drawable.comic_default);
		} else {
			coverImageView.setImageBitmap(appElement.image);
		}
		TextView txtTitle = (TextView) rowView.findViewById(R.id.bookrackimg_title);
		txtTitle.setText(appElement.appNameTitle);
		TextView txtDate = (TextView) rowView.findViewById(R.id.bookrackimg_date);
		txtDate.setText(appElement.appNamedate);

		return rowView;
	}

}
