/*
 * Builds the home screen: a list of comic rows filled by one background request, plus a bottom bar
 * of five icons sized to the screen. onCreate reads the firstLoad extra, registers itself with the
 * application, lays out the views and then starts the load. initLoad collects rows into a local
 * list, and initEnd appends them to dataArray and notifies the adapter. A splash start keeps the
 * window fullscreen with the loading image until initEnd clears both.
 */
package com.ixbevel.ishangman;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 精品: the home screen. Shows the most collected comics; a row opens Opus.
 */
public class Boutique extends rootActivity {

	/**
	 * True only from a splash-started onCreate until the first initEnd; it also decides whether
	 * ismAsyncTask is asked for its dialog.
	 */
	private boolean firstLoad = false;
	private ImageView imgLoad;
	private RelativeLayout bottom_rellayout;
	private LinearLayout bottom_linlayout;
	private ImageView bottomimg;
	private LinearLayout bottomlin1;
	private LinearLayout bottomlin2;
	private LinearLayout bottomlin3;
	private LinearLayout bottomlin4;
	private LinearLayout bottomlin5;
	ListView boutiqueList;
	ArrayList<topItem> dataArray = new ArrayList<topItem>();
	topItemListAdapter adapter;
	MyApplication myApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.boutique);

		// Opened by the splash: stay fullscreen behind the splash image until the list has loaded.
		firstLoad = getIntent().getBooleanExtra("firstLoad", false);
		imgLoad = (ImageView) findViewById(R.id.boutique_loadImg);
		if (firstLoad) {
			getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
					WindowManager.LayoutParams.FLAG_FULLSCREEN);
			imgLoad.setVisibility(View.VISIBLE);
		}

		myApp = (MyApplication) getApplication();
		myApp.setContext(this);

		initialView();
		initLoad();
	}

	private void initialView() {
		// One listener serves the four lower icons; the first icon, this screen's own, gets none.
		View.OnClickListener imageViewOnClickListener = new menuClickListener(this);
		ImageView boutique_imv_1 = (ImageView) findViewById(R.id.boutique_imv_1);
		ImageView boutique_imv_2 = (ImageView) findViewById(R.id.boutique_imv_2);
		boutique_imv_2.setOnClickListener(imageViewOnClickListener);
		ImageView boutique_imv_3 = (ImageView) findViewById(R.id.boutique_imv_3);
		boutique_imv_3.setOnClickListener(imageViewOnClickListener);
		ImageView boutique_imv_4 = (ImageView) findViewById(R.id.boutique_imv_4);
		boutique_imv_4.setOnClickListener(imageViewOnClickListener);
		ImageView boutique_imv_5 = (ImageView) findViewById(R.id.boutique_imv_5);
		boutique_imv_5.setOnClickListener(imageViewOnClickListener);

		// Icon side in pixels is 85 base units times RatioV; with RatioV 1.5 that is 127.5,
		// truncated to 127.
		float imgHeight = 85 * RatioV;
		LinearLayout.LayoutParams imgll = new LinearLayout.LayoutParams((int) imgHeight, (int) imgHeight);
		// Screens as wide as the 480-pixel base keep the layout's own drawables and bar sizes.
		if (screenWidth != Util.baseWidth) {
			// Height 960 or width 540 picks the 540 drawables, and height 480 or width 320 picks
			// the 320 ones. Any other size keeps the layout's drawables but still gets the resized
			// bar.
			if (screenHeight == 960 || screenWidth == 540) {
				boutique_imv_1.setBackgroundResource(R.drawable.acomic_jingpin_540);
				boutique_imv_2.setBackgroundResource(R.drawable.shangman_newarray_540);
				boutique_imv_3.setBackgroundResource(R.drawable.shangman_toplist_540);
				boutique_imv_4.setBackgroundResource(R.drawable.shangman_bookrack_540);
				boutique_imv_5.setBackgroundResource(R.drawable.shangman_search_540);
			} else if (screenHeight == 480 || screenWidth == 320) {
				boutique_imv_1.setBackgroundResource(R.drawable.acomic_jingpin_320);
				boutique_imv_2.setBackgroundResource(R.drawable.shangman_newarray_320);
				boutique_imv_3.setBackgroundResource(R.drawable.shangman_toplist_320);
				boutique_imv_4.setBackgroundResource(R.drawable.shangman_bookrack_320);
				boutique_imv_5.setBackgroundResource(R.drawable.shangman_search_320);
			}

			bottom_rellayout = (RelativeLayout) findViewById(R.id.bookrack_bottombar);
			bottom_linlayout = (LinearLayout) findViewById(R.id.bookrack_bottom_linlayout);
			bottomimg = (ImageView) findViewById(R.id.bookrack_bottom_bgimg);
			bottomlin1 = (LinearLayout) findViewById(R.id.boutique_lin_1);
			bottomlin2 = (LinearLayout) findViewById(R.id.boutique_lin_2);
			bottomlin3 = (LinearLayout) findViewById(R.id.boutique_lin_3);
			bottomlin4 = (LinearLayout) findViewById(R.id.boutique_lin_4);
			bottomlin5 = (LinearLayout) findViewById(R.id.boutique_lin_5);

			RelativeLayout.LayoutParams bottomimgll = (RelativeLayout.LayoutParams) bottomimg
					.getLayoutParams();
			// Background, icon row and whole bar become 80, 85 and 90 units tall. The params are
			// edited in place before the first layout pass.
			bottomimgll.height = (int) (80 * RatioV);

			RelativeLayout.LayoutParams bottom_linlayoutll = (RelativeLayout.LayoutParams) bottom_linlayout
					.getLayoutParams();
			bottom_linlayoutll.height = (int) (85 * RatioV);

			RelativeLayout.LayoutParams bottom_rellayoutll = (RelativeLayout.LayoutParams) bottom_rellayout
					.getLayoutParams();
			bottom_rellayoutll.height = (int) (90 * RatioV);

			// Each of the five cells gets a fifth of the screen width, e.g. 144 pixels on a
			// 720-wide screen; one params object serves all five.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams((int) (screenWidth / 5), LinearLayout.LayoutParams.MATCH_PARENT);
			layout.gravity = Gravity.CENTER_HORIZONTAL;
			bottomlin1.setLayoutParams(layout);
			bottomlin2.setLayoutParams(layout);
			bottomlin3.setLayoutParams(layout);
			bottomlin4.setLayoutParams(layout);
			bottomlin5.setLayoutParams(layout);
		}
		imgll.gravity = Gravity.CENTER_HORIZONTAL;
		boutique_imv_1.setLayoutParams(imgll);
		boutique_imv_2.setLayoutParams(imgll);
		boutique_imv_3.setLayoutParams(imgll);
		boutique_imv_4.setLayoutParams(imgll);
		boutique_imv_5.setLayoutParams(imgll);

		boutiqueList = (ListView) findViewById(R.id.boutique_list);
		boutiqueList.setCacheColorHint(Color.TRANSPARENT);
		// dataArray is passed while still empty; initEnd fills it and calls notifyDataSetChanged
		// on this adapter.
		adapter = new topItemListAdapter(this, dataArray, boutiqueList, Ratio);
		boutiqueList.setAdapter(adapter);
	}

	/**
	 * Loads one page of the most collected comics; the dialog is skipped behind the splash image.
	 */
	private void initLoad() {
		final ArrayList<topItem> items = new ArrayList<topItem>();
		ismAsyncTask task = new ismAsyncTask(!firstLoad, this);
		task.execute(new Util.activityLoad[] { new Util.activityLoad() {
			public void onCancel() {
			}

			@Override
			public void initLoad() {
				try {
					String data = JSONProvider.getJSONData("http://api.comicapp.example/member/comment_controller/get_top_comic_list/?type=2&pagesize=20");
					// The answer is an object whose data field holds the array as a string, so it
					// is parsed a second time.
					JSONArray jsonObj = new JSONArray(new JSONObject(data).getString("data"));
					for (int i = 0; i < jsonObj.length(); i++) {
						JSONObject jb = (JSONObject) jsonObj.get(i);
						// Each row gets the cover path joined to the image host, the title,
						// author, theme, a 收藏: collect-count label and the comic id; the last two
						// fields stay null.
						items.add(new topItem("http://img.comicapp.example/comic/" + jb.getString("cover"),
								jb.getString("Title"), jb.getString("author"), jb.getString("cartoon_theme"),
								"收藏:" + jb.getString("collect_num"), jb.getString("id"), null, null));
					}
				} catch (Exception e) {
					// A network or parse failure is only printed; rows parsed before it stay in
					// items for initEnd.
					e.printStackTrace();
				}
			}

			public void initEnd() {
				// Rows are added on the UI thread, where the list reads them.
				dataArray.addAll(items);
				adapter.notifyDataSetChanged();
				// This runs once, because firstLoad is cleared here.
				if (firstLoad) {
					getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
					imgLoad.setVisibility(View.GONE);
					firstLoad = false;
				}
			}
		} });
	}
}
