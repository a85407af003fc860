package com.ixbevel.ishangman;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search screen. It shows one expandable group per entry of Util.list_group_item. Expanding a
 * group loads that theme's comics in the background into the group's child list.
 */
public class SearchActivity extends Activity implements View.OnClickListener,
		AdapterView.OnItemClickListener, ExpandableListView.OnGroupExpandListener,
		ExpandableListView.OnChildClickListener {
	public static JSONArray jsonArray;
	public float screenWidth, screenHeight, Ratio, RatioV;// 屏幕尺寸
	ScrollView ScrollView01;
	private SearchAdapter adapter;// 数据适配器
	int searchType = 1;
	Button back;// 返回
	EditText search_txt;// 搜索文字
	ImageView go;// 搜索
	ImageView search_item1, search_item2;// 故事漫画||绘本儿童，搜索动画
	
	LinearLayout keyword;// 搜索关键字
	private List<Map<String, String>> group_data;
	private List<List<Map<String, Object>>> child_data;

	/** 父项标签 */
	private static final String group = "text";

	/** 子项标签 */
	private static final String child = "view";

	/** 当前展开数值 */
	private int cur_group_position = -1;

	private ExpandableListView list;
	Handler handler;
	int type = 0;
	List<Bitmap>itemIMGList;
	View viewFooter;
	Button footerButton;
	LinearLayout footerProgressBarLayout;
	int viewid_now;//扩展菜单 下一页的id
	/**
	 * Called when the activity is first created.
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ismsearch);

		WindowManager windowManager = this.getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// These are the scale factors from the base layout to this screen. For example, a screen
		// twice the base width gives Ratio 2, so a 92-wide base view becomes 184.
		Ratio = this.screenWidth / Util.baseWidth;
		RatioV = this.screenHeight / Util.baseHeight;
		initialView();
		group_data = new ArrayList<Map<String, String>>();
		child_data = new ArrayList<List<Map<String, Object>>>();

		// Resizing is skipped only when the height already matches the base. Values truncate, so
		// 87 at 1.5× height gives 130, not 130.5.
		if (screenHeight != Util.baseHeight) {
			RelativeLayout topBackLayout = (RelativeLayout) findViewById(R.id.top_search_background);
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams((int) (screenWidth),
					(int) (87 * screenHeight / Util.baseHeight));
			topBackLayout.setLayoutParams(lps);
			LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(
					(int) (250 * screenWidth / Util.baseWidth),
					(int) (50 * screenHeight / Util.baseHeight));
			search_txt.setLayoutParams(text);

		}
		search_txt.setOnKeyListener(new android.view.View.OnKeyListener() {

			@Override
			public boolean onKey(View v, int keyCode, KeyEvent event) {
				// Returning false lets the key event continue to the EditText.
				if (keyCode == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN) {
					Intent intent = new Intent();
					intent.setClass(SearchActivity.this, SearchMH.class);
					intent.putExtra("searchTxt", search_txt.getText()
							.toString());
					intent.putExtra("searchType", searchType);
					startActivity(intent);
					finish();
				}
				return false;
			}
		});
		
		LayoutInflater inflater=LayoutInflater.from(this);
		// This one footer view is shared as the loading placeholder in every group. The button is
		// hidden so only the progress bar shows.
		viewFooter=(LinearLayout)inflater.inflate(R.layout.other_listview_footer_more, null);
		footerButton=(Button) viewFooter.findViewById(R.id.button);
		footerButton.setVisibility(View.GONE);
		footerProgressBarLayout= (LinearLayout) viewFooter.findViewById(R.id.linearlayout);
		footerProgressBarLayout.setVisibility(View.VISIBLE);
		// This must run after viewFooter is inflated, because initData stores viewFooter in each
		// placeholder child list.
		initData();
		// Layout ids and from/to mappings are left empty because SearchAdapter builds its own
		// group and child views.
		adapter = new SearchAdapter(this, group_data, 0, 0, null, null, child_data, 0, 0, null, null,Ratio,RatioV);
		list.setAdapter(adapter);
		list.setOnGroupExpandListener(this);
		list.setOnChildClickListener(this);
		
		
		// The handler is created on the main thread. HttpThread posts what == 2 only after its
		// comics and covers are both in; they come with the message, with the group (1-based).
		handler=new Handler(){
			@Override
			public void handleMessage(Message msg) {
				super.handleMessage(msg);
				switch (msg.what) {

				case 2:
					Object[] answer = (Object[]) msg.obj;
					jsonArray = (JSONArray) answer[0];
					itemIMGList = (List<Bitmap>) answer[1];
					List<Map<String, Object>> child_item = new ArrayList<Map<String, Object>>();
					// Index i must match the same entry in itemIMGList, because setInfo takes the
					// cover from itemIMGList.get(i). An entry with a missing key is skipped.
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							JSONObject jo=(JSONObject) jsonArray.get(i);
							child_item.add(setInfo(jo,i));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					// The group is 1-based, so arg1-1 is its index; its list is replaced.
					child_data.set(msg.arg1-1, child_item);
					adapter.notifyDataSetChanged();
					break;
				case 3:
					// The group's fetch failed: no comics instead of the spinner.
					child_data.set(msg.arg1-1, new ArrayList<Map<String, Object>>());
					adapter.notifyDataSetChanged();
					Toast.makeText(SearchActivity.this, "网络异常，请稍后再试", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		// type is still 0 here, so run makes no request. Nothing loads until a group expands.
		new HttpThread().dostart();
	}
	/**
	 * Each group map holds its title under "text". Each child list starts with a single map
	 * holding the footer under "view", and SearchAdapter takes a map with "view" as the placeholder.
	 */
	private void initData() {
		group_data.clear();
		child_data.clear();
		for (int i = 0; i < Util.list_group_item.length; i++) {
			Map<String, String> map = new HashMap<String, String>();
			map.put(group, Util.list_group_item[i]);
			group_data.add(map);
		}

		for (int i = 0; i < Util.list_group_item.length; i++) {
			List<Map<String, Object>> child_item = new ArrayList<Map<String, Object>>();
			Map<String, Object> map = new HashMap<String, Object>();
			//value很临时
			map.put(child, viewFooter);
			child_item.add(map);
			this.child_data.add(child_item);
		}
	}

	private void initialView() {
		this.list = (ExpandableListView) this.findViewById(R.id.search_list);
		this.search_txt = (EditText) this.findViewById(R.id.search_txt);
		go = (ImageView) this.findViewById(R.id.go);
		go.setOnClickListener(this);
		back = (Button) this.findViewById(R.id.ismsearch_back);
		back.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ismsearch_back:
			SearchActivity.this.finish();
			break;
		case R.id.go:
			Intent intent = new Intent();
			intent.setClass(SearchActivity.this, SearchMH.class);
			intent.putExtra("searchTxt", search_txt.getText().toString());
			intent.putExtra("searchType", searchType);
			startActivity(intent);
			SearchActivity.this.finish();
			break;
		default:
			break;
		}

	}

	/**
	 * Throws JSONException if a key is missing. The id is stored as an Integer because the adapter
	 * casts it back to use as a view id.
	 */
	private Map<String, Object> setInfo(JSONObject jsonObject, int i)
			throws JSONException {
		final Map<String, Object> map = new HashMap<String, Object>();
		map.put("cover", itemIMGList.get(i));
		map.put("title", jsonObject.getString("Title"));
		map.put("author", "作者:" + jsonObject.getString("author"));
		map.put("theme",
				"题材:"
						+ Util.substring(4,
								jsonObject.getString("cartoon_theme")));
		map.put("section", "章节:" + jsonObject.getString("chapter_num"));
		map.put("comment_num", jsonObject.getString("comment_num"));
		map.put("collect_num", jsonObject.getString("collect_num"));
		map.put("id", jsonObject.getInt("id"));
		return map;
	}

	/**
	 * The clicked view must be a TextView. Unlike the other launch paths, this one does not finish
	 * the activity.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		Intent intent = new Intent();
		intent.setClass(SearchActivity.this, SearchMH.class);
		intent.putExtra("searchTxt", ((TextView) view).getText().toString());
		intent.putExtra("searchType", searchType);
		startActivity(intent);

	}

	/**
	 * 展开列表回调
	 */
	@Override
	public void onGroupExpand(int groupPosition) {
		/** 当前二级列表全只能展开一个 */
		if (cur_group_position != groupPosition && cur_group_position != -1) {
			list.collapseGroup(cur_group_position);
		}
		cur_group_position = groupPosition;
		
		// A fresh placeholder replaces the group's list, so it shows the progress footer while its
		// data loads.
		List<Map<String, Object>> item = new ArrayList<Map<String, Object>>();
		Map<String, Object> map = new HashMap<String, Object>();
		// value很临时
		map.put(child, viewFooter);
		item.add(map);
		child_data.set(groupPosition, item);
		adapter.notifyDataSetChanged();
		// type is 0 for "none", else group index + 1. It indexes Util.THEME; the thread made next
		// keeps it as its group, which comes back with its answer.
		type = groupPosition + 1;
		
		
		new HttpThread().dostart();
		System.gc();
	}

	/**
	 * 点击Item回调
	 */
	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		Intent intent = new Intent();
		// The row's id was set to the comic id by SearchAdapter, and it is passed on as a String.
		intent.putExtra("id", "" + v.getId());
		intent.setClass(SearchActivity.this, Opus.class);
		startActivity(intent);
		finish();
		return false;
	}

	/**
	 * Fetches up to 10 comics for Util.THEME[group] and downloads every cover on this thread. Only
	 * then does it notify the handler, so the handler does no network work.
	 */
	class HttpThread extends Thread {
		// The group (type when the thread was made) it fetches for.
		int group = type;

		public void dostart() {
			this.start();
		}

		public void run() {
			super.run();
			// 获取题材热门数据
			if (group != 0) {
				try {
					String json = JSONProvider
							.getJSONData("http://api.comicsite.example/comic/comic_controller/get_comic_list_with_type/"
									+ "?type=%E6%95%85%E4%BA%8B%E6%BC%AB%E7%94%BB"
									+ "&theme="
									+ Util.THEME[group]
									+ "&pagesize="
									+ 10);
					JSONArray jsonArray = new JSONArray(json);
					Message msg = new Message();
					List<Bitmap> itemIMGList = new ArrayList<Bitmap>();
					for (int i = 0; i < jsonArray.length(); i++) {
						itemIMGList.add(Util.getIMG(jsonArray.getJSONObject(i)
								.getString("cover")));
					}
					msg.what = 2;
					msg.arg1 = group;
					msg.obj = new Object[] { jsonArray, itemIMGList };
					handler.sendMessage(msg);
				} catch (Exception e) {
					// Any failure, whether network, JSON or image: message 3. String.valueOf, as
					// an exception may carry no message, which Log refuses.
					Log.e("SearchActivity", String.valueOf(e));
					handler.obtainMessage(3, group, 0).sendToTarget();
				}

			}
		}
	};
}
