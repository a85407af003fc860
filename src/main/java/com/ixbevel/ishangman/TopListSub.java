/*
 * Loads one ranking list, chosen by the type in the fragment's arguments, page by page into a
 * ListView with a footer button for more rows. startHandler runs initLoad in an ismAsyncTask. With
 * action 1 it fetches the next page and posts the rows to handler. Message 1 adds those rows,
 * shows the footer button, then sets action 2 and starts a prefetch that fills map1 and map2 with
 * the two pages after it. A footer click takes a prefetched page whose key matches, or clears both
 * maps and loads directly; topListCount counts rows requested for display, mtopListCount is the
 * prefetch's cursor.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONObject;

public class TopListSub extends rootFragment {

	/**
	 * 1 ranks by click_num, 2 by collect_num, any other value by comment_num.
	 */
	int type = 1;// 1-3
	/**
	 * 1 makes initLoad fetch a page for display, 2 makes it prefetch into map1 and map2; it is
	 * read when initLoad runs.
	 */
	int action = 1;
	/**
	 * Rows already requested for display; each request's pagesize is this plus perSize.
	 */
	int topListCount = 0;
	int perSize = 10;
	rootActivity rootActivity;
	int mtopListCount = 0;

	ListView topListItem;
	topItemListAdapter adapter;

	Handler handler;
	ismAsyncTask task;
	View view;

	Intent intent;

	/**
	 * Backs the adapter; rows are only appended, never removed.
	 */
	ArrayList<topItem> dataArray = new ArrayList<topItem>();
	/**
	 * Each map holds one prefetched page: the row list under "data" and a key such as
	 * "type1pagesize40" under "type".
	 */
	private Map<String, Object> map1;
	private Map<String, Object> map2;

	private View mainView;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		rootActivity = (rootActivity) getActivity();
		mainView = inflater.inflate(R.layout.toplist, null);

		// Without arguments the fragment keeps type 1.
		Bundle bunddle = getArguments();
		if (bunddle != null) {
			type = bunddle.getInt("type");
		}

		// Shared with the prefetch in initLoad, which runs off the UI thread.
		map1 = new ConcurrentHashMap<String, Object>();
		map2 = new ConcurrentHashMap<String, Object>();

		// Same page-size rule as the activity: 10 on GPRS, 20 otherwise, and 10 on base-height
		// screens or with no active network.
		if (screenHeight != Util.baseHeight) {

			ConnectivityManager manager = (ConnectivityManager) getActivity()
					.getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			if (networkinfo != null) {
				if (networkinfo.getSubtypeName().equals("GPRS")) {
					perSize = 10;
				} else {
					perSize = 20;
				}
			}

		}

		initialView();

		// Created before the first startHandler so that initLoad has a handler to post to.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case 1:
					// Rows a direct load brings are added here, on the UI thread.
					if (msg.obj != null) {
						dataArray.addAll((List<topItem>) msg.obj);
					}
					adapter.notifyDataSetChanged();

					Button footerButton = (Button) view
							.findViewById(R.id.button);
					footerButton.setVisibility(View.GONE);
					final LinearLayout footerProgressBarLayout = (LinearLayout) view
							.findViewById(R.id.linearlayout);
					footerButton.setVisibility(View.VISIBLE);
					footerProgressBarLayout.setVisibility(View.GONE);
					// The button stays hidden once more than 90 rows have been requested: with
					// perSize 20 that is after the fifth page (100), with 10 after the tenth.
					if (topListCount > 90) {
						footerButton.setVisibility(View.GONE);
					}

					// prefetch the following pages in the background
					action = 2;
					startHandler();

					break;
				}
			}
		};
		// The first load uses the default action 1, so the first page is fetched directly.
		startHandler();
		return mainView;
	}

	private void initialView() {
		topListItem = (ListView) mainView.findViewById(R.id.list_Item);
		topListItem.setCacheColorHint(Color.TRANSPARENT);
		LayoutInflater inflater = (LayoutInflater) getActivity()
				.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		view = inflater.inflate(R.layout.other_listview_footer_more, null,
				false);
		final Button footerButton = (Button) view.findViewById(R.id.button);
		footerButton.setVisibility(View.GONE);
		final LinearLayout footerProgressBarLayout = (LinearLayout) view
				.findViewById(R.id.linearlayout);
		footerProgressBarLayout.setVisibility(View.VISIBLE);
		footerButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				footerButton.setVisibility(View.GONE);
				footerProgressBarLayout.setVisibility(View.VISIBLE);

				// use a prefetched page if one matches, otherwise load it now
				String load = "type" + type + "pagesize"
						+ (topListCount + perSize);
				ArrayList<topItem> data = new ArrayList<topItem>();
				if (map1.get("type") != null
						&& String.valueOf(map1.get("type")).equals(load)) {
					data = (ArrayList<topItem>) map1.get("data");
					if (data != null && data.size() > 0) {
						for (int i = 0; i < data.size(); i++) {
							dataArray.add(data.get(i));
						}
					}
					// An emptied map is refilled by the next prefetch loop.
					map1.clear();
					topListCount += perSize;
					// Sent without rows, so the handler adds nothing again; it re-shows the button
					// and starts a new prefetch.
					handler.sendEmptyMessage(1);
				} else if (map2.get("type") != null
						&& String.valueOf(map2.get("type")).equals(load)) {
					data = (ArrayList<topItem>) map2.get("data");
					if (data != null && data.size() > 0) {
						for (int i = 0; i < data.size(); i++) {
							dataArray.add(data.get(i));
						}
					}
					map2.clear();
					topListCount += perSize;
					handler.sendEmptyMessage(1);
				} else {
					// No page matches: both maps are cleared so the next prefetch starts from the
					// new count.
					action = 1;
					map1.clear();
					map2.clear();
					startHandler();
				}
			}
		});
		topListItem.addFooterView(view);

		adapter = new topItemListAdapter(getActivity(), dataArray, topListItem,
				Ratio);
		topListItem.setAdapter(adapter);
	}

	/**
	 * Closes any dialog, then runs one load in a new ismAsyncTask; initLoad does its work
	 * according to action.
	 */
	private void startHandler() {
		dismissDialog();
		task = new ismAsyncTask(false, false, rootActivity);
		task.execute(new Util.activityLoad[] { new Util.activityLoad() {
			public void onCancel() {
			}

			@Override
			public void initLoad() {
				switch (action) {
				case 1:
					try {
						JSONObject testJSON = null;
						JSONArray jsonObj = null;
						// pagesize is cumulative and the loop starts at topListCount, so only the
						// new rows are kept: with topListCount 20 and perSize 20 it asks for 40
						// and keeps rows 20 to 39.
						String url = "http://api.comicapp.example/member/comment_controller/get_top_comic_list/?type="
								+ type
								+ "&pagesize="
								+ (topListCount + perSize);
						String data = JSONProvider.getJSONData(url);
						testJSON = new JSONObject(data);
						jsonObj = new JSONArray(testJSON.getString("data"));
						List<topItem> rows = new ArrayList<topItem>();
						for (int i = topListCount; i < jsonObj.length(); i++) {
							JSONObject jb = (JSONObject) jsonObj.get(i);
							String rank = null;
							if (type == 1) {
								rank = "点击:" + (jb.getString("click_num"));
							} else if (type == 2) {
								rank = "收藏:" + (jb.getString("collect_num"));
							} else {
								rank = "评论:" + (jb.getString("comment_num"));
							}
							topItem temp = new topItem(
									("http://img.comicapp.example/comic/" + jb
											.getString("cover")), jb
											.getString("Title"), jb
											.getString("author"), jb
											.getString("cartoon_theme"), rank,
									jb.getString("id"),"No "+String.valueOf(i + 1), null);
							rows.add(temp);
						}
						// Both counters move together so a later prefetch starts after this page.
						topListCount += perSize;
						mtopListCount=topListCount;
						
						Message msg = new Message();
						msg.what = 1;
						msg.obj = rows;
						handler.sendMessage(msg);
					} catch (Exception e) {
						// JSON and network errors, and a null answer (the service refused): the
						// footer offers 更多 again, to retry.
						dismissDialog();
						e.printStackTrace();
						handler.sendEmptyMessage(1);
					}
					break;
				case 2:
					// The prefetch starts at the rows already requested and moves only its own
					// cursor, leaving topListCount alone.
					mtopListCount=topListCount;
					try {
						// Each pass fills the first empty map and moves the cursor by perSize,
						// until both hold a page: from topListCount 20 with perSize 20, map1 gets
						// pagesize 40 and map2 pagesize 60. An empty answer still stores an empty
						// list, so the loop ends; an exception ends it with a slot left empty.
						while ((map1.isEmpty() || map2.isEmpty())) {
							JSONObject testJSON = null;
							JSONArray jsonObj = null;
							String url = "http://api.comicapp.example/member/comment_controller/get_top_comic_list/?type="
									+ type
									+ "&pagesize="
									+ (mtopListCount+ perSize);
							String data = JSONProvider.getJSONData(url);
							testJSON = new JSONObject(data);
							jsonObj = new JSONArray(testJSON.getString("data"));
							List<topItem> topItemList = new ArrayList<topItem>();
							// An empty data array yields an empty page, which is still stored
							// under its key.
							if (jsonObj.length() > 0) {
								for (int i = mtopListCount; i < jsonObj
										.length(); i++) {
									JSONObject jb = (JSONObject) jsonObj.get(i);
									String rank = null;
									if (type == 1) {
										rank = "点击:"
												+ (jb.getString("click_num"));
									} else if (type == 2) {
										rank = "收藏:"
												+ (jb.getString("collect_num"));
									} else {
										rank = "评论:"
												+ (jb.getString("comment_num"));
									}
									topItem temp = new topItem(
											("http://img.comicapp.example/comic/" + jb
													.getString("cover")), jb
													.getString("Title"), jb
													.getString("author"), jb
													.getString("cartoon_theme"),
													rank, jb.getString("id"), "No "+String.valueOf(i + 1),
											null);
									topItemList.add(temp);
								}
							}
							if (map1.isEmpty()) {
								map1.put("data", topItemList);
								map1.put(
										"type",
										"type" + type + "pagesize"
												+ (mtopListCount + perSize));
							} else if (map2.isEmpty()) {
								map2.put("data", topItemList);
								map2.put(
										"type",
										"type" + type + "pagesize"
												+ (mtopListCount + perSize));
							}
							mtopListCount += perSize;
						}
					} catch (ClientProtocolException e) {
						e.printStackTrace();
					} catch (IOException e) {
						e.printStackTrace();
					} catch (Exception e) {
						// JSON errors, and a null answer (the service refused).
						e.printStackTrace();
					}
					break;
				}
			}

			// Closes any dialog still shown once the load has run.
			public void initEnd() {
				dismissDialog();
			}
		} });
	}

	/**
	 * Adds nothing to the base pause behaviour.
	 */
	public void onPause() {
		super.onPause();
	}
}
