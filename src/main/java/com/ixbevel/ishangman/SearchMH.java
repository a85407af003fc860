/*
 * Shows comic or author search results. A query comes from the Enter key, the go button or the
 * launching intent, and is sent on a background HttpThread. That thread fills the shared itemList
 * and jsonObject fields, then posts message 1 (or 2 on any exception) to the handler built in
 * startHandler. On the main thread, the handler hides the progress dialog and builds one row per
 * result, using setInfo for comic rows or setInfo2 for author rows depending on searchType.
 * searchType is assigned only from the intent extra, and each new search clears the rows first.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevel.ishangman.data.DBbean.shangManUserData;
import com.ixbevel.ishangman.data.shangManUserDataDaoImpl;

import java.io.IOException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the click listener for the go and back buttons, told apart by view id in onClick.
 */
public class SearchMH extends Activity implements View.OnClickListener {

	String searchStr;
	EditText et;

	/**
	 * Stays 0 unless the launching intent carries a non-zero searchType. 1 selects comic search
	 * and setInfo rows, 2 selects author search and setInfo2 rows, and any other value makes
	 * HttpThread send no request.
	 */
	int searchType = 0;
	ImageView search_item1;
	ImageView search_item2;
	/**
	 * Written by HttpThread.run off the main thread and read by the handler only after message 1
	 * arrives. It is replaced by a new list on each search.
	 */
	List<JSONObject> itemList;
	/**
	 * Shared cursor: the handler reassigns it to each item before calling setInfo or setInfo2.
	 * Both methods read their data from this field, not from their index argument.
	 */
	JSONObject jsonObject;
	JSONArray jsonArray;
	Intent intent;
	LinearLayout searchMH_items;
	LayoutInflater inflater;
	public float screenWidth;
	public float screenHeight;
	private ProgressDialog pdialog;
	private BookrackImages bookrackImages;
	/**
	 * Scale factors from the display to Util.baseWidth and Util.baseHeight. Every pixel size in
	 * setInfo and setInfo2 is a base size times one of these. For example, a 720 px wide screen
	 * over a 480 base gives Ratio 1.5 and a 138 px cover width.
	 */
	public float Ratio;
	public float RatioV;
	 private shangManUserDataDaoImpl userdata; 
	/**
	 * 主线程消息处理
	 * 
	 * 
	 */
	Handler handler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.searchmh);

		// 获取屏幕分辨率
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		Ratio = screenWidth / Util.baseWidth;
		RatioV = screenHeight / Util.baseHeight;

		// Cancelable so BACK dismisses it. Cancelling only hides the dialog; a running HttpThread
		// still finishes and posts its message.
		pdialog = new ProgressDialog(this, android.R.style.Theme_Panel);
		pdialog.setCancelable(true);
		pdialog.setMessage("加载中,点击BACK键可取消");
		this.userdata = new shangManUserDataDaoImpl(this); 
		inflater = LayoutInflater.from(this);
		// 书籍封面图片管理类
		bookrackImages = new BookrackImages();
		// search_txt and et are looked up by the same id, so both refer to one EditText.
		// search_txt is used for sizing and key events, et for reading and setting text.
		search_txt = (EditText) findViewById(R.id.search_txt);
		searchMH_items = (LinearLayout) findViewById(R.id.searchMH_items);
		et = (EditText) findViewById(R.id.search_txt);
		go = (ImageView) findViewById(R.id.go);
		go.setOnClickListener(this);

		back = (Button) findViewById(R.id.ismsearch_back);
		back.setOnClickListener(this);
		// 如果不是保持原画面
		if (screenHeight != Util.baseHeight || screenWidth != Util.baseWidth) {
			// 搜索背景
			RelativeLayout topBackLayout = (RelativeLayout) this
					.findViewById(R.id.top_search_background);
			// Rescaling is done only when the screen differs from the base size. The header spans
			// the full width and is 87 base pixels tall, scaled by the height ratio.
			LinearLayout.LayoutParams lps = new LinearLayout.LayoutParams(
					(int) (screenWidth), (int) (87 * screenHeight
							/ Util.baseHeight));
			topBackLayout.setLayoutParams(lps);
			// 搜索框
			LinearLayout.LayoutParams text = new LinearLayout.LayoutParams(
					(int) (250 * screenWidth / Util.baseWidth),
					(int) (50 * screenHeight / Util.baseHeight));
			search_txt.setLayoutParams(text);
		}
		// 搜索事件
		search_txt.setOnKeyListener(new View.OnKeyListener() {

			public boolean onKey(View v, int keyCode, KeyEvent event) {

				// Reacts only to ENTER's key-down, so one press starts one search instead of one
				// per down and up event. Returning false leaves the key for the EditText's own
				// handling.
				if (keyCode == KeyEvent.KEYCODE_ENTER
						&& event.getAction() == KeyEvent.ACTION_DOWN) {
					searchMH_items.removeAllViews();
					searchStr = et.getText().toString();
					pdialog.show();
					startHandler();
				}
				return false;
			}
		});

		// 通过intent获得类型
		if (getIntent().getIntExtra("searchType", 0) != 0) {
			// A non-zero searchType extra starts a search at once with the passed text. Without it
			// the screen waits for the user to search.
			searchType = getIntent().getIntExtra("searchType", 0);
			et.setText(getIntent().getStringExtra("searchTxt"));
			searchStr = getIntent().getStringExtra("searchTxt");
			pdialog.show();
			startHandler();
		}

	}

	private void startHandler() {
		// A fresh Handler is made per search. HttpThread posts through this field, so it must be
		// assigned before the thread starts.
		handler = new Handler() {
			public void dispatchMessage(Message msg) {
				super.dispatchMessage(msg);
				// 从http的线程里根据条件发送不同的消息（整数值）然后显示出来
				switch (msg.what) {
				// Message 1 means itemList holds the parsed results for the current search.
				case 1:
					pdialog.cancel();

					// An empty result returns to SearchActivity and finishes this screen; the loop
					// below then runs zero times.
					if (itemList.size() == 0) {
						Toast.makeText(SearchMH.this, "没有相关作品", Toast.LENGTH_SHORT)
								.show();
						Intent intent = new Intent(SearchMH.this,
								SearchActivity.class);
						startActivity(intent);
						SearchMH.this.finish();
					}
					for (int i = 0; i < itemList.size(); i++) {
						// setInfo and setInfo2 read this field. A JSONException while building one
						// row drops only that row, because the row is added to the list last.
						jsonObject = itemList.get(i);

						// 创建item
						try {
							// 搜索漫画的加载
							if (searchType == 1) {
								setInfo(i);
								// 搜索作者的加载
							} else if (searchType == 2) {
								setInfo2(i);
							}
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}

					break;
				// Message 2 is sent for any exception in the worker: network, parse or otherwise.
				case 2:
					pdialog.cancel();
					Toast.makeText(SearchMH.this, "网络异常", Toast.LENGTH_SHORT).show();
					break;
				default:
					break;
				}
			}
		};
		// The constructor argument is not stored; the thread posts through the activity's handler
		// field.
		HttpThread thread = new HttpThread(handler);
		thread.doStart();
	}

	/**
	 * 漫画搜索的加载
	 * 
	 * @param i
	 * @throws JSONException
	 */
	private void setInfo(int i) throws JSONException {
		// 封面参数
		LinearLayout.LayoutParams cover_params = new LinearLayout.LayoutParams(
				(int) (92 * Ratio), (int) (125 * RatioV));
		cover_params.setMargins((int) (37 * Ratio), 0, 0, 0);
		// 加入收藏按钮参数
		LinearLayout.LayoutParams favorites_params = new LinearLayout.LayoutParams(
				(int) (108 * Ratio), (int) (39 * RatioV));
		favorites_params.setMargins(0, (int) (52 * RatioV), 0,
				(int) (32 * RatioV));
		// 搜索列表表框参数
		LinearLayout.LayoutParams item = new LinearLayout.LayoutParams(
				(int) (480 * Ratio), (int) (170 * RatioV));
		// 搜索列表信息框参数
		LinearLayout.LayoutParams info_params = new LinearLayout.LayoutParams(
				(int) (190 * Ratio), LinearLayout.LayoutParams.FILL_PARENT);
		info_params.setMargins((int) (18 * Ratio), 0, 0, 0);
		// 加入收藏布局参数
		LinearLayout.LayoutParams favorites_layout_params = new LinearLayout.LayoutParams(
				(int) (140 * Ratio), LinearLayout.LayoutParams.WRAP_CONTENT);
		// 搜索列表评论数参数
		LinearLayout.LayoutParams comment_num_params = new LinearLayout.LayoutParams(
				(int) (45 * Ratio), LinearLayout.LayoutParams.WRAP_CONTENT);
		comment_num_params.setMargins((int) (8 * Ratio), (int) (5 * RatioV), 0,
				0);
		// 搜索列表收藏数参数
		LinearLayout.LayoutParams collect_num_params = new LinearLayout.LayoutParams(
				(int) (40 * Ratio), LinearLayout.LayoutParams.WRAP_CONTENT);
		collect_num_params.setMargins((int) (24 * Ratio), (int) (5 * RatioV),
				0, 0);
		// Each comic row inflates its own layout. Its holder is kept as the row view's tag.
		final ChildViewHolder holder = new ChildViewHolder();
		final View view = inflater.inflate(R.layout.search_child_item, null);
		holder.layout = (LinearLayout) view.findViewById(R.id.search_layout);
		holder.info = (LinearLayout) view.findViewById(R.id.info_layout);
		holder.favorites_layout = (LinearLayout) view
				.findViewById(R.id.favorites_layout);
		holder.cover = (ImageView) view.findViewById(R.id.cover);
		holder.title = (TextView) view.findViewById(R.id.title);
		holder.author = (TextView) view.findViewById(R.id.author);
		holder.theme = (TextView) view.findViewById(R.id.theme);
		holder.section = (TextView) view.findViewById(R.id.section);
		holder.favorites = (ImageButton) view.findViewById(R.id.favorites);
		holder.comment_num = (TextView) view.findViewById(R.id.comment_num);
		holder.collect_num = (TextView) view.findViewById(R.id.collect_num);

		holder.layout.setLayoutParams(item);
		holder.info.setLayoutParams(info_params);
		holder.favorites_layout.setLayoutParams(favorites_layout_params);
		holder.cover.setLayoutParams(cover_params);
		holder.comment_num.setLayoutParams(comment_num_params);
		holder.collect_num.setLayoutParams(collect_num_params);

		// 把封面地址保存为tag
		holder.cover.setTag(jsonObject.getString("cover"));
		// 把布局保存
		view.setTag(holder);
		// 下载封面图片信息
		Bitmap bitmap = bookrackImages.loadBitmap(
				jsonObject.getString("cover"),
				new BookrackImages.CallBackFun() {
					@Override
					public void ImageLoaded(Bitmap bitmap, String imageurl) {
						// Looked up in this row, which a new search may have removed.
						ImageView iv = (ImageView) view.findViewWithTag(imageurl);
						if (iv != null && bitmap != null) {
							iv.setImageBitmap(bitmap);
						}
					}
				});
		// 如果已有封面图片,直接显示
		if (bitmap != null)
			holder.cover.setImageBitmap(bitmap);

		// A missing key throws here before addView runs at the end, so a row with incomplete data
		// is never shown.
		holder.title.setText(jsonObject.getString("Title"));
		holder.author.setText(jsonObject.getString("author"));
		holder.theme.setText(Util.substring(4,
				jsonObject.getString("cartoon_theme")));
		holder.section.setText(jsonObject.getString("chapter_num"));
		holder.comment_num.setText(jsonObject.getString("comment_num"));
		holder.collect_num.setText(jsonObject.getString("collect_num"));

		// 设置可以加入收藏
		holder.favorites.setId(jsonObject.getInt("cid"));
		holder.favorites.setLayoutParams(favorites_params);
		holder.favorites.setTag(jsonObject.getString("Title"));
		// 向服务器提交加入收藏
		holder.favorites.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				try {
					// A Util.uid of 0 means no logged-in user, so the click opens Login instead.
					if (Util.uid != 0) {
						shangManUserData mud = new shangManUserData();
						mud.setUid(Util.uid);
						mud.setMid(String.valueOf(v.getId()));
						mud.setBname(String.valueOf(v
								.getTag()));
						// The request runs directly inside the click handler on the UI thread.
						// Success requires the response's result field to be the string "true",
						// and its data field is toasted either way.
						String json = JSONProvider.getJSONData("http://api.comics.example/member/member_controller/"
								+ "set_member_bookshelf/?uid=" + Util.uid
								+ "&mid=" + v.getId());
						JSONObject obj = new JSONObject(json);
						// 如果添加收藏夹成功
						if (obj.getString("result").equals("true")) {

							Toast
									.makeText(SearchMH.this,
											obj.getString("data"),
											Toast.LENGTH_SHORT).show();
							// The favorite is stored locally only when isExists finds no matching
							// entry, which avoids a duplicate.
							if (!userdata.isExists(mud)) {
								userdata.AddUserData(mud);
							}
						} else {
							Toast.makeText(SearchMH.this, obj.getString("data"),
									Toast.LENGTH_SHORT).show();
						}
						// 如果没有登录
					} else {
						Intent intent = new Intent();
						intent.setClass(SearchMH.this, Login.class);
						startActivity(intent);
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		// 设置列表项id为cid
		view.setId(jsonObject.getInt("cid"));
		// Opens Opus with the row id, which is the cid, passed as a string extra, then closes the
		// search screen.
		view.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				intent.putExtra("id", "" + v.getId());
				intent.setClass(SearchMH.this, Opus.class);
				startActivity(intent);
				SearchMH.this.finish();
			}
		});
		searchMH_items.addView(view);
	}

	/**
	 * 作者搜索的加载
	 * 
	 * @param i
	 * @throws JSONException
	 */
	private void setInfo2(int i) throws JSONException {

		// Author rows are built in code: a spacer TextView, an image view with no image set, then
		// a vertical column with the name and the titles.
		LinearLayout item = new LinearLayout(this);
		item.setBackgroundResource(R.drawable.sousuo_zuopin_item);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				(int) (480 * Ratio), (int) (85 * RatioV));
		item.setLayoutParams(lp);
		ImageView imgv = new ImageView(this);
		LinearLayout.LayoutParams imglp = new LinearLayout.LayoutParams(
				(int) (50 * Ratio), (int) (75 * RatioV));
		imgv.setLayoutParams(imglp);

		TextView txt = new TextView(this);
		txt.setWidth((int) (33 * Ratio));

		item.addView(txt);
		item.addView(imgv);

		LinearLayout ll = new LinearLayout(this);
		LinearLayout.LayoutParams lp2 = new LinearLayout.LayoutParams(
				(int) (300 * Ratio), LinearLayout.LayoutParams.MATCH_PARENT);
		ll.setLayoutParams(lp2);
		ll.setOrientation(LinearLayout.VERTICAL);

		TextView txv1 = new TextView(this);
		txv1.setTextSize(18);
		txv1.setTextColor(getResources().getColor(R.color.blue));
		txv1.setText(" " + jsonObject.getString("name"));

		TextView txv2 = new TextView(this);

		// The manhua member holds a JSON array encoded as a string. Each Title is appended after
		// two spaces, so titles A and B give "  A  B".
		JSONArray array = new JSONArray(jsonObject.getString("manhua"));
		String manhua = "";
		for (int j = 0; j < array.length(); j++) {

			manhua += "  " + array.getJSONObject(j).getString("Title");
		}
		txv2.setText(manhua);
		ll.addView(txv1);
		ll.addView(txv2);
		ll.setGravity(Gravity.CENTER_VERTICAL);
		item.addView(ll);

		// The author's uid becomes the row id, but clicking the row only closes this screen.
		item.setId(jsonObject.getInt("uid"));
		item.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				SearchMH.this.finish();
			}
		});

		searchMH_items.addView(item);

	}

	/**
	 * Holds one comic row's child views so they are looked up once, when the row is built.
	 */
	private class ChildViewHolder {
		LinearLayout layout;
		LinearLayout info;
		LinearLayout favorites_layout;
		ImageView cover;
		TextView title;
		TextView author;
		TextView theme;
		TextView section;
		TextView comment_num;
		TextView collect_num;
		ImageButton favorites;
	}

	Button back;
	ImageView go;
	EditText search_txt;

	@Override
	public void onClick(View v) {
		// Button ids come from the layout. Rows and favorite buttons have their own listeners, so
		// they never reach this switch.
		switch (v.getId()) {
		case R.id.go:

			// Same steps as the Enter key: clear the rows, read the text, show the dialog and
			// start a new request.
			searchMH_items.removeAllViews();
			searchStr = et.getText().toString();
			pdialog.show();
			startHandler();
			break;
		case R.id.ismsearch_back:
			SearchMH.this.finish();
			break;
		}
	}

	/**
	 * Http子线程
	 * 
	 * 
	 */
	class HttpThread extends Thread {

		public HttpThread(Handler hander) {

		}

		public void doStart() {

			this.start();
		}

		/**
		 * Runs off the main thread and writes jsonObject, jsonArray and itemList before sending
		 * message 1. The handler reads them only after that message.
		 */
		public void run() {
			super.run();
			// 搜索漫画的请求
			if (searchType == 1) {
				try {
					// The query is URL-encoded as UTF-8. String.valueOf turns a null searchStr
					// into the text "null".
					String json = JSONProvider.getJSONData("http://api.comics.example/index.php/android/cms/searchMH/?key="
							+ URLEncoder.encode(String.valueOf(searchStr), "UTF-8"));
					jsonObject = new JSONObject(json);
					// The response's data member is itself a JSON array given as a string, so it
					// is parsed a second time.
					jsonArray = new JSONArray(jsonObject.getString("data"));
					itemList = new ArrayList<JSONObject>();
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							// An element that is not a JSON object makes this cast throw
							// ClassCastException. The inner catch does not handle it, so the outer
							// catch sends message 2.
							jsonObject = (JSONObject) jsonArray.get(i);
							itemList.add(jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();

						}
					}
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
				// 搜索作者的请求
			} else if (searchType == 2) {
				try {
					// Same flow as the comic branch, against the author endpoint. The raw response
					// is logged before parsing.
					String json = JSONProvider
							.getJSONData("http://api.comics.example/index.php/android/cms/searchAuthor/?key="
									+ URLEncoder.encode(String.valueOf(searchStr), "UTF-8"));
					Log.i("SearchMH", json);
					jsonObject = new JSONObject(json);
					jsonArray = new JSONArray(jsonObject.getString("data"));
					itemList = new ArrayList<JSONObject>();
					for (int i = 0; i < jsonArray.length(); i++) {
						try {
							jsonObject = (JSONObject) jsonArray.get(i);
							itemList.add(jsonObject);
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					Message msg = new Message();
					msg.what = 1;
					handler.sendMessage(msg);
				} catch (Exception e) {
					e.printStackTrace();
					handler.sendEmptyMessage(2);
				}
			}
		}

	}
}
