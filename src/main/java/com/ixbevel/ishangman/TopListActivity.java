/*
 * Shows three ranking lists as TopListSub fragments stacked in one container, switches between
 * them with three tab images, and sizes the header, list area and five-icon bottom bar to the
 * screen. onCreate sizes the layout first, then calls initTabView, which looks up the tab views,
 * builds the fragments and the tab map and shows the first list. initialView runs after it and
 * sets sizes and click listeners on those same tab views. The tab listeners and tabClick share
 * type and currentTabIndex: type stops a click on the tab already shown, and currentTabIndex says
 * which fragment to hide.
 */
package com.ixbevel.ishangman;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import java.util.HashMap;
import java.util.Map;

public class TopListActivity extends rootActivity {

	/**
	 * The three tab images; each is paired with one fragment through tabMap in initTabView.
	 */
	ImageView toplist_pinglun;
	ImageView toplist_shoucang;
	ImageView toplist_dianji;

	/**
	 * The list kind the tab listeners take as shown: 1 is click counts, 2 collections, 3 comments,
	 * matching the type each fragment gets; it starts at 1 because tab 0 is shown first.
	 */
	int type = 1;// 1-3
	int action = 1;
	int topListCount = 0;
	/**
	 * Rows per page: 10 on a GPRS connection, 20 on any other, and left at 10 when no network is
	 * active or the screen has the base height.
	 */
	int perSize = 10;
	int mtopListCount = 0;

	public FragmentManager fragmentManager;
	public TopListSub findMainFragment;
	private TopListSub sipaiFragment;
	public TopListSub messageFragment;

	private RelativeLayout bottom_rellayout;
	private LinearLayout bottom_linlayout;
	private ImageView bottomimg;
	private LinearLayout bottomlin1;
	private LinearLayout bottomlin2;
	private LinearLayout bottomlin3;
	private LinearLayout bottomlin4;
	private LinearLayout bottomlin5;

	Handler handler;
	ismAsyncTask task;
	View view;
	Intent intent;

	/**
	 * Indexed like tabMap's keys, so fragments[i] belongs to the tab stored under key i.
	 */
	private Fragment[] fragments;

	private int index;
	/**
	 * -1 means no fragment is shown yet; tabClick checks bounds before using it to hide one.
	 */
	private int currentTabIndex = -1;
	/**
	 * Key is the tab's position, value the tab's image view.
	 */
	private Map<Integer, View> tabMap;

	private static final String FindMainFragment_TAG = "FindMainFragment";
	private static final String SipaiFragment_TAG = "SipaiFragment";
	private static final String MessageFragment_TAG = "MessageFragment";

	private Map<String, Object> map1;
	private Map<String, Object> map2;

	private static final String TAG = "MainActivity";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// No fragments are restored (after a rotation, say): the three below are added afresh and
		// would otherwise stand beside the restored ones.
		super.onCreate(null);
		setContentView(R.layout.activity_toplist);

		map1 = new HashMap<String, Object>();
		map2 = new HashMap<String, Object>();

		// Only screens whose height differs from the base height are resized; for example, with
		// RatioV 1.5 the list area becomes 690 × 1.5 = 1035 pixels high on a 960-high screen, and
		// 686 × 1.5 = 1029 on others.
		if (screenHeight != Util.baseHeight) {
			LinearLayout viewLayout = (LinearLayout) findViewById(R.id.toplist_bg);
			RelativeLayout.LayoutParams lp;
			if (screenHeight == 960) {
				lp = new RelativeLayout.LayoutParams((int) screenWidth,
						(int) (690 * RatioV));
				viewLayout.setLayoutParams(lp);
			} else {
				lp = new RelativeLayout.LayoutParams((int) screenWidth,
						(int) (686 * RatioV));
				viewLayout.setLayoutParams(lp);
			}

			// getSubtypeName is compared to "GPRS", so any other mobile subtype or Wi-Fi picks the
			// larger page.
			ConnectivityManager manager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo networkinfo = manager.getActiveNetworkInfo();
			if (networkinfo != null) {
				if (networkinfo.getSubtypeName().equals("GPRS")) {
					perSize = 10;
				} else {
					perSize = 20;
				}
			}

			if (screenHeight != Util.baseHeight) {
				LinearLayout topBackLayout = (LinearLayout) findViewById(R.id.top_toplist_background);
				LinearLayout.LayoutParams lps;
				// The top bar keeps 88 units of height scaled by screenHeight / Util.baseHeight,
				// with the full screen width.
				lps = new LinearLayout.LayoutParams(
						(int) screenWidth,
						((int) (88 * screenHeight / Util.baseHeight)));
				topBackLayout.setLayoutParams(lps);
			}
		}

		// initialView must follow initTabView: it sets layout params and listeners on
		// toplist_pinglun, toplist_shoucang and toplist_dianji, which initTabView looks up.
		initTabView();
		initialView();
	}

	private void initTabView() {
		fragmentManager = getSupportFragmentManager();
		tabMap = new HashMap<Integer, View>();
		toplist_pinglun = (ImageView) findViewById(R.id.toplist_pinglun);
		toplist_shoucang = (ImageView) findViewById(R.id.toplist_shoucang);
		toplist_dianji = (ImageView) findViewById(R.id.toplist_dianji);
		// Each bundle carries the type that TopListSub reads in onCreateView to choose which
		// ranking it requests.
		Bundle dataBundle1 = new Bundle();
		dataBundle1.putInt("type", 1);
		Bundle dataBundle2 = new Bundle();
		dataBundle2.putInt("type", 2);
		Bundle dataBundle3 = new Bundle();
		dataBundle3.putInt("type", 3);

		findMainFragment = new TopListSub();
		findMainFragment.setArguments(dataBundle1);

		sipaiFragment = new TopListSub();
		sipaiFragment.setArguments(dataBundle2);

		messageFragment = new TopListSub();
		messageFragment.setArguments(dataBundle3);

		fragments = new Fragment[] { findMainFragment, sipaiFragment,
				messageFragment };

		// Keys come from the map's current size, so they are 0, 1, 2 in put order: dianji pairs
		// with fragments[0] (type 1), shoucang with type 2 and pinglun with type 3.
		tabMap.put(tabMap.size(), toplist_dianji);
		tabMap.put(tabMap.size(), toplist_shoucang);
		tabMap.put(tabMap.size(), toplist_pinglun);

		cleanSelect();
		// Tab 0 is selected and its fragment is the one shown, so the first switch hides it.
		tabMap.get(0).setSelected(true);
		currentTabIndex = 0;

		// All three fragments are added once and later only hidden or shown, so each keeps its
		// loaded rows when another tab is picked; commitAllowingStateLoss lets the commit go
		// through even after the state has been saved.
		getSupportFragmentManager()
				.beginTransaction()
				.add(R.id.fragment_container, findMainFragment,
						FindMainFragment_TAG)
				.add(R.id.fragment_container, sipaiFragment, SipaiFragment_TAG)
				.add(R.id.fragment_container, messageFragment,
						MessageFragment_TAG).hide(messageFragment)
				.hide(sipaiFragment).show(findMainFragment)
				.commitAllowingStateLoss();
	}

	/**
	 * Deselects all three tabs so that only the one set afterwards stays highlighted.
	 */
	private void cleanSelect() {
		toplist_pinglun.setSelected(false);
		toplist_shoucang.setSelected(false);
		toplist_dianji.setSelected(false);
	}

	public void onTabClicked(View view) {
		tabClick(view);
	}

	/**
	 * Finds the clicked tab's position and swaps fragments; a null view picks tab 0, and an id not
	 * in tabMap leaves index at its last value, so nothing changes. Example: with currentTabIndex
	 * 0, clicking toplist_pinglun gives index 2, hides fragments[0], shows fragments[2] and
	 * selects that tab.
	 */
	public void tabClick(View view) {
		int viewID = view == null ? -1 : view.getId();
		for (int i = 0; i < tabMap.size(); i++) {
			if (viewID == -1) {
				index = 0;
				break;
			}
			if (viewID == tabMap.get(i).getId()) {
				index = i;
				break;
			}
		}
		if (currentTabIndex != index) {
			cleanSelect();
			FragmentTransaction trx = fragmentManager.beginTransaction();
			// The bounds checks skip the hide and deselect while currentTabIndex is still the
			// initial -1.
			if (currentTabIndex >= 0 && currentTabIndex < fragments.length) {
				trx.hide(fragments[currentTabIndex]);
			}
			trx.show(fragments[index]).commitAllowingStateLoss();
			if (currentTabIndex >= 0 && currentTabIndex < tabMap.size()) {
				tabMap.get(currentTabIndex).setSelected(false);
			}
			if (index >= 0 && index < tabMap.size()) {
				tabMap.get(index).setSelected(true);
			}
			currentTabIndex = index;
		}
	}

	private void initialView() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		// A footer row whose button starts hidden and whose progress bar starts visible; the tab
		// listeners toggle these two.
		view = inflater.inflate(R.layout.other_listview_footer_more, null, false);
		final Button footerButton = (Button) view.findViewById(R.id.button);
		footerButton.setVisibility(View.GONE);
		final LinearLayout footerProgressBarLayout = (LinearLayout) view
				.findViewById(R.id.linearlayout);
		footerProgressBarLayout.setVisibility(View.VISIBLE);

		// One listener serves the bottom-bar icons; boutique_imv_3 gets none, so clicks on it do
		// nothing.
		OnClickListener imageViewOnClickListener = new menuClickListener(this);

		ImageView boutique_imv_1 = (ImageView) findViewById(R.id.boutique_imv_1);
		boutique_imv_1.setOnClickListener(imageViewOnClickListener);
		ImageView boutique_imv_2 = (ImageView) findViewById(R.id.boutique_imv_2);
		boutique_imv_2.setOnClickListener(imageViewOnClickListener);
		ImageView boutique_imv_3 = (ImageView) findViewById(R.id.boutique_imv_3);
		ImageView boutique_imv_4 = (ImageView) findViewById(R.id.boutique_imv_4);
		boutique_imv_4.setOnClickListener(imageViewOnClickListener);
		ImageView boutique_imv_5 = (ImageView) findViewById(R.id.boutique_imv_5);
		boutique_imv_5.setOnClickListener(imageViewOnClickListener);

		// Every icon gets a square side of 85 × RatioV, cast down to whole pixels: with RatioV
		// 1.5, 127.5 becomes 127.
		float imgHeight = 85 * RatioV;
		// base screen size
		LinearLayout.LayoutParams imgll;
		if (screenWidth == Util.baseWidth && screenHeight == Util.baseHeight) {
			imgll = new LinearLayout.LayoutParams((int) imgHeight,
					(int) imgHeight);

		}
		// 960*540
		else if (screenHeight == 960 || screenWidth == 540) {
			boutique_imv_1.setBackgroundResource(R.drawable.shangman_boutique_540);
			boutique_imv_2.setBackgroundResource(R.drawable.shangman_newarray_540);
			boutique_imv_3.setBackgroundResource(R.drawable.acomic_bangdan_540);
			boutique_imv_4.setBackgroundResource(R.drawable.shangman_bookrack_540);
			boutique_imv_5.setBackgroundResource(R.drawable.shangman_search_540);
			imgll = new LinearLayout.LayoutParams((int) imgHeight,
					(int) imgHeight);

		}
		// 480*320
		else if (screenHeight == 480 || screenWidth == 320) {
			boutique_imv_1.setBackgroundResource(R.drawable.shangman_boutique_320);
			boutique_imv_2.setBackgroundResource(R.drawable.shangman_newarray_320);
			boutique_imv_3.setBackgroundResource(R.drawable.acomic_bangdan_320);
			boutique_imv_4.setBackgroundResource(R.drawable.shangman_bookrack_320);
			boutique_imv_5.setBackgroundResource(R.drawable.shangman_search_320);
			imgll = new LinearLayout.LayoutParams((int) imgHeight,
					(int) imgHeight);
		} else {
			imgll = new LinearLayout.LayoutParams((int) imgHeight,
					(int) imgHeight);
		}

		// The bottom bar keeps its layout sizes on the base screen and is rescaled on every other
		// screen.
		if (!(screenWidth == Util.baseWidth && screenHeight == Util.baseHeight)) {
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
			bottomimgll.height = ((int) (80 * RatioV));

			RelativeLayout.LayoutParams bottom_linlayoutll = (RelativeLayout.LayoutParams) bottom_linlayout
					.getLayoutParams();
			bottom_linlayoutll.height = (int) (85 * RatioV);

			RelativeLayout.LayoutParams bottom_rellayoutll = (RelativeLayout.LayoutParams) bottom_rellayout
					.getLayoutParams();
			bottom_rellayoutll.height = (int) (90 * RatioV);

			// Each of the five cells takes a fifth of the screen width, for example 108 pixels on
			// a 540-wide screen, and the full bar height.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams(
					(int) (screenWidth * 1 / 5),
					LinearLayout.LayoutParams.FILL_PARENT);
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

		// The three tab buttons share one size of 118 × 42 units scaled by RatioV.
		LinearLayout.LayoutParams imgbtnll = new LinearLayout.LayoutParams(
				(int) (118 * RatioV), (int) (42 * RatioV));
		toplist_pinglun.setLayoutParams(imgbtnll);
		toplist_dianji.setLayoutParams(imgbtnll);
		toplist_shoucang.setLayoutParams(imgbtnll);

		// Acts only when the comment list (type 3) is not already shown; tabClick swaps the
		// fragments, then only this tab gets its highlighted image.
		toplist_pinglun.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (type != 3) {
					tabClick(v);
					toplist_dianji
							.setImageResource(R.drawable.acmic_dianji);
					toplist_pinglun
							.setImageResource(R.drawable.acmic_pinglong_a);
					toplist_shoucang
							.setImageResource(R.drawable.acmic_shoucang);

					// These reset the activity's own action and topListCount; each fragment keeps
					// its own counters and rows.
					action = 1;
					type = 3;
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.VISIBLE);
					topListCount = 0;
				}
			}
		});

		// Same steps as the comment tab, for the collection list (type 2).
		toplist_shoucang.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (type != 2) {
					tabClick(v);
					toplist_dianji
							.setImageResource(R.drawable.acmic_dianji);
					toplist_pinglun
							.setImageResource(R.drawable.acmic_pinglong);
					toplist_shoucang
							.setImageResource(R.drawable.acmic_shoucang_a);

					action = 1;
					type = 2;
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.VISIBLE);
					topListCount = 0;
				}
			}
		});
		// Same steps again, for the click list (type 1), the one shown at start.
		toplist_dianji.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				if (type != 1) {
					tabClick(v);
					toplist_dianji
							.setImageResource(R.drawable.acmic_dianji_a);
					toplist_pinglun
							.setImageResource(R.drawable.acmic_pinglong);
					toplist_shoucang.setImageResource(R.drawable.acmic_shoucang);

					action = 1;
					type = 1;
					footerButton.setVisibility(View.GONE);
					footerProgressBarLayout.setVisibility(View.VISIBLE);
					topListCount = 0;
				}
			}
		});
	}

	/**
	 * Adds nothing to the base pause behaviour.
	 */
	public void onPause() {
		super.onPause();
	}
}
