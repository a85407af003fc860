/*
 * Adapter for the search screen's expandable list. Group rows show the title stored under "text"
 * with an arrow that points down while expanded and right while collapsed. Child rows are either
 * the loading placeholder, or a comic row filled from a map with cover, title, author, theme,
 * section, comment_num, collect_num and id, and sized by the wide and heigh scale factors. Each
 * row's favorites button carries the comic id as its view id and the title as its tag, and this
 * adapter's onClick reads them back to store the comic on the server bookshelf and record it
 * locally.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevel.ishangman.data.DBbean.shangManUserData;
import com.ixbevel.ishangman.data.shangManUserDataDaoImpl;

import java.util.List;
import java.util.Map;

import org.json.JSONObject;

/**
 * SimpleExpandableListAdapter still supplies the group and child counts and item lookups, while
 * both view methods are overridden here. One instance is the click listener for every favorites
 * button.
 */
public class SearchAdapter extends SimpleExpandableListAdapter implements
View.OnClickListener {
private LayoutInflater inflater;
private Context context;
private List<Map<String, String>> groupData;
private List<List<Map<String, Object>>> childData;
/**
 * Each base pixel size is multiplied by this; with wide 1.5 the 92 pixel cover width becomes 138.
 */
private float wide;// 宽度缩放比例
private float heigh;// 高度缩放比例
private shangManUserDataDaoImpl userdata;
/**
 * The caller's own lists are kept, so entries the caller replaces are read by the view methods
 * after notifyDataSetChanged.
 */
public SearchAdapter(Context context,
		List<? extends Map<String, ?>> groupData, int expandedGroupLayout,
		int collapsedGroupLayout, String[] groupFrom, int[] groupTo,
		List<? extends List<? extends Map<String, ?>>> childData,
		int childLayout, int lastChildLayout, String[] childFrom,
		int[] childTo,float wide,float heigh) {
	super(context, groupData, expandedGroupLayout, collapsedGroupLayout,
			groupFrom, groupTo, childData, childLayout, lastChildLayout,
			childFrom, childTo);
	this.inflater = LayoutInflater.from(context);
	this.wide=wide;
	this.heigh=heigh;
	this.context=context;
	this.groupData=(List<Map<String, String>>)groupData;
	this.childData=(List<List<Map<String, Object>>>) childData;
	userdata = new shangManUserDataDaoImpl(context);
}

@Override
public View getGroupView(int groupPosition, boolean isExpanded,
		View convertView, ViewGroup parent) {

	GroupViewHolder holder = new GroupViewHolder();

	Map<String, String> map = this.groupData.get(groupPosition);

	// A new row is inflated and its views are looked up once, while a recycled row brings its
	// holder back through its tag.
	if (convertView == null) {

		convertView = inflater.inflate(R.layout.search_item_gruop, null);
		
		holder.group_text = (TextView) convertView
				.findViewById(R.id.search_gruop_text);
		holder.mark = (ImageView) convertView.findViewById(R.id.search_group_exmark);

		convertView.setTag(holder);

	} else {

		holder = (GroupViewHolder) convertView.getTag();

	}
	// The group title comes from the "text" key of the group map.
	holder.group_text.setText(map.get("text"));
	if (isExpanded) {
		holder.mark.setImageResource(R.drawable.search_ex_icom_down);
	} else {
		holder.mark.setImageResource(R.drawable.search_ex_icom_right);
	}

	return convertView;

}

@Override
public View getChildView(int groupPosition, int childPosition,
		boolean isLastChild, View convertView, ViewGroup parent) {
	// A child holding "view" is the loading placeholder. The shared footer view is returned as is
	// and convertView is ignored.
	if (childData.get(groupPosition).get(childPosition).containsKey("view")) {
		convertView=(View)childData.get(groupPosition).get(childPosition).get("view");
	}else{
		final Map<String, Object> map = this.childData.get(groupPosition)
				.get(childPosition);
		ChildViewHolder holder = new ChildViewHolder();

		// 重用convertView
		if (convertView == null || convertView.getTag() == null) {

			convertView = inflater.inflate(R.layout.search_child_item,
					null);

			holder.layout = (LinearLayout) convertView
					.findViewById(R.id.search_layout);
			holder.info = (LinearLayout) convertView.findViewById(R.id.info_layout);
			holder.favorites_layout=(LinearLayout) convertView.findViewById(R.id.favorites_layout);
			// 初始化封面图片ImageView
			holder.cover = (ImageView) convertView.findViewById(R.id.cover);
			// 初始化其他文字
			holder.title = (TextView) convertView.findViewById(R.id.title);
			holder.author = (TextView) convertView.findViewById(R.id.author);
			holder.theme = (TextView) convertView.findViewById(R.id.theme);
			holder.section = (TextView) convertView.findViewById(R.id.section);
			holder.favorites = (ImageButton) convertView
					.findViewById(R.id.favorites);
			holder.comment_num = (TextView) convertView
					.findViewById(R.id.comment_num);
			holder.collect_num = (TextView) convertView
					.findViewById(R.id.collect_num);

			convertView.setTag(holder);

		} else {
			holder = (ChildViewHolder) convertView.getTag();
		}
		// -----------------------------------------------布局适配
		LinearLayout.LayoutParams cover_params = new LinearLayout.LayoutParams(
				(int) (92 * wide), (int) (125 * heigh));
		cover_params.setMargins((int) (37 * wide), 0, 0, 0);

		LinearLayout.LayoutParams favorites_params = new LinearLayout.LayoutParams(
				(int) (108 * wide), (int) (39* heigh));
		favorites_params.setMargins(0, (int) (52*heigh), 0, (int) (32*heigh));

		// The whole row is 480 by 170 at scale 1; with wide 1.5 and heigh 1.2 it becomes 720 by
		// 204.
		LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(
				(int) (480*wide), (int) (170*heigh));

		LinearLayout.LayoutParams info_params = new LinearLayout.LayoutParams(
				(int)(190*wide), LinearLayout.LayoutParams.FILL_PARENT);
		info_params.setMargins((int) (18*wide), 0, 0, 0);

		LinearLayout.LayoutParams favorites_layout_params = new LinearLayout.LayoutParams(
				(int)(140*wide), LinearLayout.LayoutParams.WRAP_CONTENT);

		LinearLayout.LayoutParams comment_num_params = new LinearLayout.LayoutParams(
				(int)(45*wide), LinearLayout.LayoutParams.WRAP_CONTENT);
		comment_num_params.setMargins((int) (8*wide), (int) (5*heigh), 0, 0);

		LinearLayout.LayoutParams collect_num_params = new LinearLayout.LayoutParams(
				(int)(40*wide), LinearLayout.LayoutParams.WRAP_CONTENT);
		collect_num_params.setMargins((int) (24*wide), (int) (5*heigh), 0, 0);

		// The layout params are set again on every call, so a recycled row also gets the current
		// scale factors.
		holder.layout.setLayoutParams(item);
		holder.info.setLayoutParams(info_params);
		holder.favorites_layout.setLayoutParams(favorites_layout_params);
		holder.cover.setLayoutParams(cover_params);
		holder.comment_num.setLayoutParams(comment_num_params);
		holder.collect_num.setLayoutParams(collect_num_params);
		// -------------------------------------------------
		// 设置一系列值
		holder.cover.setImageBitmap((Bitmap) map.get("cover"));
		holder.title.setText((String) map.get("title"));
		holder.author.setText((String) map.get("author"));
		holder.theme.setText((String) map.get("theme"));
		holder.section.setText((String) map.get("section"));
		holder.comment_num.setText((String) map.get("comment_num"));
		holder.collect_num.setText((String) map.get("collect_num"));
		// The comic id goes into the button's view id and the title into its tag, because onClick
		// reads both back to build the bookshelf record. The id is unboxed from an Integer, so a
		// map without "id" fails here.
		holder.favorites.setId((Integer) map.get("id"));
		holder.favorites.setLayoutParams(favorites_params);
		holder.favorites.setTag((String) map.get("title"));
		holder.favorites.setOnClickListener(this);
		// The row itself also carries the comic id as its view id, so a child click can tell which
		// comic was chosen.
		convertView.setId((Integer) map.get("id"));
	
	}
	
	return convertView;
}



/**
 * Holds the views of one comic row so that recycled rows skip the findViewById lookups.
 */
private class ChildViewHolder {
	LinearLayout layout,info,favorites_layout;
	ImageView cover;
	TextView title, author, theme, section, comment_num, collect_num;
	ImageButton favorites;

}

/**
 * Holds the title and arrow views of one group row.
 */
private class GroupViewHolder {
	TextView group_text;
	ImageView mark;

}



/**
 * Favorites button handler. When Util.uid is 0 it opens Login. Otherwise it adds the comic to the
 * server bookshelf and shows the server's "data" text either way. Any exception is printed and
 * shown as 收藏失败.
 */
@Override
public void onClick(View v) {

	try {
		// 收藏漫画
		if (Util.uid != 0) {

			// The local record is built first but is stored only when the server reports success.
			shangManUserData mud = new shangManUserData();
			mud.setUid(Util.uid);
			mud.setMid(String.valueOf(v.getId()));
			mud.setBname(String.valueOf(v.getTag()));
			// The uid and comic id are sent as query parameters, and the call blocks until the
			// response arrives.
			String json = JSONProvider.getJSONData("http://api.comicsite.example/member/member_controller/set_member_bookshelf/?uid="+Util.uid+"&mid="+v.getId());	
			JSONObject obj = new JSONObject(json);					
			// Success is the string "true" in "result"; the "data" text is shown in both branches.
			if (obj.getString("result").equals("true")) {
				Toast.makeText(context, obj
						.getString("data"), Toast.LENGTH_SHORT).show();
				// Checking isExists first keeps the local store from getting a second record for
				// the same comic.
				if (!userdata.isExists(mud)) {
					userdata.AddUserData(mud);
				}
			} else {
				Toast.makeText(context, obj
						.getString("data"), Toast.LENGTH_SHORT).show();
				}

		} else {

			// Without a logged-in uid, nothing is sent and the Login screen is started from the
			// adapter's context.
			Intent intent = new Intent();
			intent.setClass(context, Login.class);
			context.startActivity(intent);

		}

	} catch (Exception e) {
		e.printStackTrace();
		Toast.makeText(context, "收藏失败", Toast.LENGTH_SHORT).show();
	}

}
}
