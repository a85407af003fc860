/*
 * Binds bookmark records to list rows, each showing a cover, a title and a delete icon sized by
 * the Bookrack activity's Ratio and RatioV scale factors. Covers come through FinishImageLoader: a
 * drawable it returns at once is shown right away, otherwise a default picture shows until the
 * callback finds the row's ImageView by its position tag. The delete icon removes the record from
 * the shared list, clears its bookmark chapter and page, writes it back through the DAO and
 * refreshes the list.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.ixbevel.ishangman.data.DBbean.shangManUserData;
import com.ixbevel.ishangman.data.shangManUserDataDaoImpl;

import java.util.List;

public class BookMarkAdapter extends ArrayAdapter<shangManUserData>{
	private LayoutInflater inflater;
	private FinishImageLoader imageloader;
	private shangManUserDataDaoImpl userdata;
	private List<shangManUserData> data;
	private Bookrack context;
	
	public BookMarkAdapter(Context context,int textViewResourceId,List<shangManUserData> objects) {
		super(context, textViewResourceId, objects);
		inflater=LayoutInflater.from(context);
		imageloader=new FinishImageLoader();
		userdata=new shangManUserDataDaoImpl(context);
		// The cast throws ClassCastException unless the adapter is built from a Bookrack, whose
		// Ratio and RatioV fields getView reads.
		this.context = (Bookrack)context;
		// This is the same list object handed to super, so removing from it in the delete listener
		// shrinks what the adapter counts and shows.
		this.data = objects;
	}
	
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder=new ViewHolder();
		final shangManUserData userdata=data.get(position);
		if (convertView==null) {
			convertView=inflater.inflate(R.layout.bookmark_item, null);
			holder.image=(ImageView) convertView.findViewById(R.id.bookmark_image);
			holder.delete = (ImageView)convertView.findViewById(R.id.bookmark_delete);
			holder.title = (TextView)convertView.findViewById(R.id.bookmark_title);
			convertView.setTag(holder);
		}else {
			holder=(ViewHolder)convertView.getTag();
		}
		// Sizes are design pixels scaled per screen, e.g. with Ratio 1.5 and RatioV 1.5 the cover
		// is 138 by 187 (125*1.5=187.5, truncated).
		RelativeLayout.LayoutParams image_params = new RelativeLayout.LayoutParams((int)(92*context.Ratio),(int)(125*context.RatioV));
		RelativeLayout.LayoutParams title_params = new RelativeLayout.LayoutParams((int)(94*context.Ratio),LayoutParams.WRAP_CONTENT);
		RelativeLayout.LayoutParams delete_params = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT,LayoutParams.WRAP_CONTENT);
		title_params.setMargins(0, 0, 0, (int)(2*context.RatioV));
		title_params.addRule(RelativeLayout.ALIGN_BOTTOM, R.id.bookmark_image);
		delete_params.addRule(RelativeLayout.ALIGN_RIGHT, R.id.bookmark_image);
		holder.image.setLayoutParams(image_params);
		holder.title.setLayoutParams(title_params);
		holder.delete.setLayoutParams(delete_params);
		// The position tag lets the load callback look this ImageView up later; once the row is
		// recycled for another position, a late image for the old position no longer matches it.
		holder.image.setTag(position);
		
		holder.title.setText(userdata.getBname());
		Drawable cacheimage=null;
		// With no bookmark URL nothing is loaded and the default picture is used.
		if (userdata.getBmurl() != null) {
			cacheimage=imageloader.loadDrawable(position, userdata.getBmurl(), new FinishImageLoader.ImageCallback(){

				@Override
				public void imageLoaded(Drawable imagedrawable, int position) {
					ImageView image=(ImageView) parent.findViewWithTag(position);
					if (image != null) {
						image.setImageDrawable(imagedrawable);
					}
				}
				
			});
		}
		if (cacheimage!=null) {
			holder.image.setImageDrawable(cacheimage);
		}else {
			holder.image.setImageResource(R.drawable.comic_default);
		}
		// The delete icon shows only for a record whose id is 1; every other row hides it and
		// takes no layout space.
		if(userdata.getId() == 1) {
			holder.delete.setVisibility(View.VISIBLE);
		}else {
			holder.delete.setVisibility(View.GONE);
		}
		holder.delete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The local userdata shadows the DAO field, so the DAO is reached through
				// BookMarkAdapter.this below.
				data.remove(userdata);
				// The record is rewritten with the current user id, chapter "0" and page 0 before
				// the DAO update stores it.
				userdata.setUid(Util.uid);
				userdata.setBmchapter("0");
				userdata.setBmpage(0);
				BookMarkAdapter.this.userdata.UpdateBookMarkRead(userdata);
				notifyDataSetChanged();
			}
		});
		return convertView;
	}
	private class ViewHolder {
		ImageView image;
		ImageView delete;
		TextView title;
	}

}
