/*
 * Displays one comic chapter as a page-by-page image reader. The chapter's picture list is fetched
 * as JSON and each page is decoded into a bitmap shown as one child of a ViewFlipper. Taps, flings
 * and volume keys turn pages or cross into the previous or next chapter. The flipper's child index
 * is kept equal to the page number, with the shown page as the last child, and currPage, picpage,
 * sumPage and picNameList are shared by every paging path. The lock field blocks touch while a
 * chapter loads, rightLock holds off forward paging until the following page is prefetched, and
 * flag switches gestures between paging and a doubled-size zoom that can be panned. Menus and
 * overlays add a chapter list, brightness, bookmarks, a collection shelf, sharing and comment
 * entry, and the reading position is saved locally on pause and sent to the server on destroy.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.util.Log;
import android.view.Display;
import android.view.GestureDetector;
import android.view.GestureDetector.OnDoubleTapListener;
import android.view.GestureDetector.OnGestureListener;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.SeekBar.OnSeekBarChangeListener;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.ixbevel.ishangman.Util.activityLoad;
import com.ixbevel.ishangman.data.DBbean.shangManUserData;
import com.ixbevel.ishangman.data.shangManUserDataDaoImpl;

import java.io.File;
import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ismRead extends rootActivity implements OnClickListener,
		OnGestureListener, OnDoubleTapListener {
	private GestureDetector detector;
	private ViewFlipper flipper;
	/**
	 * Both bounds are overwritten in onCreate: MAXWIDTH becomes the screen width and MAXHEIGHT 1.5
	 * times that, so a 720-wide screen gives 1080. MyImageView uses them as the area that a zoomed
	 * page must keep covering.
	 */
	static public int MAXWIDTH = 480; // 图片的宽
	static public int MAXHEIGHT = 720; // 图片的高
	AbsoluteLayout ismread_layout;
	SoftReference<Bitmap> bitmapcache;
	AlertDialog.Builder builder;
	String[] directoryArrayTitle;
	PopupWindow mPopupWindow;
	/**
	 * Brightness on the 0–255 scale of the brightness seek bar, starting from the system setting.
	 */
	int brightness = 0;
	int screenHeight;
	int screenWidth;
	/**
	 * Finger distance at the previous pinch event; scaleWithFinger compares the new distance with
	 * it to choose between growing and shrinking.
	 */
	private float beforeLenght; // 两触点距离
	private float afterLenght; // 两触点距离
	/**
	 * Written both by onDown and by moveWithFinger, so the first pan step after a touch-down is
	 * measured from the point that onDown recorded.
	 */
	private float beforeX; // 某单触点的前X坐标
	private float beforeY; // 某单触点的前Y坐标
	private float afterX; // 某单触点的对比坐标
	private float afterY; // 某单触点的对比坐标

	JSONArray jsonArray;
	JSONArray jsonDirectoryArray;
	Bitmap currBitmap; // 正在显示的图像
	/**
	 * Holds the outgoing page's bitmap until the incoming page is on screen, and is then recycled
	 * to free its memory.
	 */
	Bitmap freeBitmap; // 需要被释放的图像
	/**
	 * Also the index of the shown flipper child.
	 */
	int currPage; // 当前页码
	/**
	 * Page that a chapter load starts at. It comes from the intent at first and is later set by
	 * the page seek bar, the chapter list and previous-chapter loads. Once the seek bar listener
	 * is installed, its onProgressChanged also fires for setProgress calls made by page turns, so
	 * it follows currPage.
	 */
	int picpage;
	int flag; // 当前操作是滑动还是缩放 0 滑动 1 缩放
	/**
	 * Growth per side for a double tap: each edge moves out by half the view's size, so the frame
	 * doubles in both directions.
	 */
	private float zoomRatio = 0.5f;
	/**
	 * Number of pages in the loaded chapter. On a first load it stays 0 if the picture list could
	 * not be read, and the load step then closes the reader.
	 */
	int sumPage;
	int leftLock;
	/**
	 * 1 while the page after the current one is being prefetched; onFlingRight waits behind a
	 * progress dialog until comicRightAsyncTask clears it.
	 */
	int rightLock;
	/**
	 * 1 from the start of initLoadData until its end step; onTouchEvent drops every touch while it
	 * is set.
	 */
	int lock;
	String chapterId;
	String cid;
	private String mid;
	private String mmid;
	/**
	 * Ids of the neighbouring chapters, read from the first entry of the picture list; the value
	 * "0" means there is no such chapter.
	 */
	String pervID;
	String nextID;
	/**
	 * Comic id from the same entry; it is used to fetch the chapter list and is passed to
	 * OverActivity.
	 */
	String comicID;
	StringBuffer sbr;
	ProgressDialog pdialog;
	SeekBar sb;
	SeekBar sbbuttom;
	TextView textbuttom;
	ImageView stopbofang = null;
	ImageButton butjixu;
	ImageButton butquxiao;
	AbsoluteLayout fl = null;
	ImageView imgand;
	ImageView imgshuqian;
	ImageView imgshoucang;
	ImageView imgzidong;
	ImageButton imgzidong1, imgzidong2, imgzidong3;
	ImageButton butshuqian;
	ImageButton butshoucang;
	ImageView img1, img2, img3, img4, img5, img6, img7, img8;
	ismAsyncTask task;
	ImageView seekimgtop;
	ImageView mulutop;
	ImageView seekimgbuttom;
	String fenxiangmsg = null;
	int shoucang_abc = 2;// 0为收藏成功 1为收藏满 2为收藏失败

	private shangManUserDataDaoImpl userdata;

	private Vibrator vibrator;
	/**
	 * Set to 1 when paging back from the first page into the previous chapter, so that initialJSON
	 * opens that chapter at its last page; initialJSON resets it after one use.
	 */
	int right = 0;
	/**
	 * Becomes 1 when the first chapter-list fetch starts, so the fetch is tried only once per
	 * activity, even when it fails.
	 */
	int isDirectory = 0;
	/**
	 * 1 while showHeadMenu's top bar, chapter button and bottom page strip are visible.
	 */
	int isShowHeadMenu = 0;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.ismread);
		userdata = new shangManUserDataDaoImpl(this);
		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// Page views and zoom bounds are sized from the screen width, and pages are treated as 1.5
		// times as tall as they are wide.
		MAXWIDTH = screenWidth;
		MAXHEIGHT = (int) (MAXWIDTH * 1.5);
		// Taps in the right third turn forward and taps in the left third turn back. Integer
		// division rounds before the multiply, so a 500-pixel width gives 166 and 332.
		touchRight = screenWidth / 3 * 2; // 设置点击阀值
		touchLeft = screenWidth / 3;
		// cid starts as the chapter id and is replaced whenever the reader moves to another
		// chapter; mid and mmid go into the saved reading records.
		cid = getIntent().getStringExtra("id");
		mid = getIntent().getStringExtra("mid");
		mmid=getIntent().getStringExtra("mmid");
		// The activity implements both the gesture and the double-tap listener, so this detector
		// delivers both kinds of callback; onTouchEvent feeds it.
		detector = new GestureDetector(this);

		ismread_layout = (AbsoluteLayout) findViewById(R.id.ismread_layout);
		flipper = (ViewFlipper) findViewById(R.id.ViewFlipper01);
		seekimgtop = (ImageView) findViewById(R.id.seekimgtop);
		mulutop = (ImageView) findViewById(R.id.mulutop);
		sbbuttom = (SeekBar) findViewById(R.id.sbbuttom);
		textbuttom = (TextView) findViewById(R.id.textbuttom);
		seekimgbuttom = (ImageView) findViewById(R.id.seekimgbuttom);
		stopbofang = (ImageView) findViewById(R.id.stopbofang);
		read_img = (ImageView) findViewById(R.id.read_img);
		seekimg = (ImageView) findViewById(R.id.seekimg);
		imgzidong = (ImageView) findViewById(R.id.read_imgzidong);
		imgzidong1 = (ImageButton) findViewById(R.id.read_imgzidong1);
		imgzidong2 = (ImageButton) findViewById(R.id.read_imgzidong2);
		imgzidong3 = (ImageButton) findViewById(R.id.read_imgzidong3);
		imgzidong1.setOnClickListener(this);
		imgzidong2.setOnClickListener(this);
		imgzidong3.setOnClickListener(this);
		imgshuqian = (ImageView) findViewById(R.id.read_imgshuqian);
		butshuqian = (ImageButton) findViewById(R.id.read_butshuqian);
		butshuqian.setOnClickListener(this);
		imgshoucang = (ImageView) findViewById(R.id.read_imgshoucang);
		butshoucang = (ImageButton) findViewById(R.id.read_butshoucang);
		butshoucang.setOnClickListener(this);
		imgand = (ImageView) findViewById(R.id.read_imgand);
		butjixu = (ImageButton) findViewById(R.id.read_butjixu);
		butquxiao = (ImageButton) findViewById(R.id.read_butquxiao);
		butjixu.setOnClickListener(this);
		butquxiao.setOnClickListener(this);
		fl = (AbsoluteLayout) findViewById(R.id.fl);
		sb = (SeekBar) findViewById(R.id.sb);
		brightness = getBrightness();// 获取手机的当前亮度,默认值为0
		sb.setProgress(brightness);

		sb.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
			public void onStopTrackingTouch(SeekBar seekBar) {
				handler.sendEmptyMessageDelayed(3, 1000);
			}

			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			public void onProgressChanged(SeekBar seekBar, int progress,
					boolean fromUser) {
				brightness = progress;
				// Progress 0 and 1 leave the window brightness unchanged.
				if (progress > 1)
					setBrightness(ismRead.this, progress);
			}
		});
		chapterId = getIntent().getStringExtra("id");
		// Starts fetching this chapter's picture list; initLoadData below requests the same list
		// again through cid.
		initialJSON(chapterId);
		// 设置布局
		float widthRatio = screenWidth / Util.baseWidth;
		android.widget.AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) seekimgtop
				.getLayoutParams();
		// Scaled sizes are multiplied before they are divided, so integer division loses less; on
		// a screen twice the base width, the 60-unit bar becomes 120 pixels tall.
		lp.height = 60 * screenWidth / Util.baseWidth;
		android.widget.AbsoluteLayout.LayoutParams lp1 = (AbsoluteLayout.LayoutParams) mulutop
				.getLayoutParams();
		lp1.x = lp1.x * screenWidth / Util.baseWidth;
		lp1.height = (int) (36 * RatioV);
		lp1.width = (int) (75 * Ratio);

		// Background of the bottom bar: full width and 60 scaled units tall, with its lower edge
		// 38 scaled units above the screen bottom.
		android.widget.AbsoluteLayout.LayoutParams lp2 = new AbsoluteLayout.LayoutParams(
				screenWidth, 60 * screenWidth / Util.baseWidth, 0,
				screenHeight - 38 * screenWidth / Util.baseWidth
						- 60 * screenWidth / Util.baseWidth);
		ismread_layout.updateViewLayout(seekimgbuttom, lp2);
		// The page seek bar starts 100 scaled units from the left and 88 scaled units above the
		// screen bottom, on top of the bar background.
		android.widget.AbsoluteLayout.LayoutParams lp3 = new AbsoluteLayout.LayoutParams(
				280 * screenWidth / Util.baseWidth, 90 * screenWidth
						/ Util.baseWidth, 100 * screenWidth / Util.baseWidth,
				screenHeight - 28 * screenWidth / Util.baseWidth
						- 60 * screenWidth / Util.baseWidth);
		ismread_layout.updateViewLayout(sbbuttom, lp3);
		// The page-count label sits in the same strip, 30 scaled units from the left edge.
		android.widget.AbsoluteLayout.LayoutParams lp4 = new AbsoluteLayout.LayoutParams(
				60 * screenWidth / Util.baseWidth, 90 * screenWidth
						/ Util.baseWidth, 30 * screenWidth / Util.baseWidth,
				screenHeight - 28 * screenWidth / Util.baseWidth
						- 60 * screenWidth / Util.baseWidth);
		ismread_layout.updateViewLayout(textbuttom, lp4);

		// The chapter button opens the chapter list and closes whichever menu is open.
		mulutop.setOnClickListener(new OnClickListener() {

			public void onClick(View v) {
				// builder is null until the chapter list has loaded, or when it failed.
				if (builder != null) builder.create().show();
				if (bottomMenuShow) {
					bottomMenuShow = false;
					mPopupWindow.dismiss();
					seekimgtop.setVisibility(View.GONE);
					mulutop.setVisibility(View.GONE);
				}
				if (isShowHeadMenu == 1) {
					hideHeadMenu();
					isShowHeadMenu = 0;
				}
			}
		});

		piclist = new ArrayList<Bitmap>();
		// Lets the reader open partway through a chapter, for example to resume a saved page; 0
		// starts at the first page.
		picpage = getIntent().getIntExtra("picpage", 0);

		Translate();
		initLoadData();

	}

	/**
	 * 适应各大屏幕
	 */
	private void Translate() {
		// Positions the overlay views with every horizontal value scaled by Ratio and every
		// vertical value scaled by RatioV.
		android.widget.AbsoluteLayout.LayoutParams seekimg_params = new AbsoluteLayout.LayoutParams(
				(int) (480 * Ratio), (int) (210 * RatioV), 0, (int) (400 * RatioV));
		seekimg.setLayoutParams(seekimg_params);
		android.widget.AbsoluteLayout.LayoutParams sb_params = new AbsoluteLayout.LayoutParams(
				(int) (280 * Ratio), (int) (30 * RatioV), (int) (130 * Ratio),
				(int) (500 * RatioV));
		sb.setLayoutParams(sb_params);

		android.widget.AbsoluteLayout.LayoutParams imgzidong_params = new AbsoluteLayout.LayoutParams(
				(int) (480 * Ratio), (int) (210 * RatioV), 0, (int) (200 * RatioV));
		imgzidong.setLayoutParams(imgzidong_params);
		android.widget.AbsoluteLayout.LayoutParams imgzidong1_params = new AbsoluteLayout.LayoutParams(
				(int) (60 * Ratio), (int) (50 * RatioV), (int) (200 * Ratio),
				(int) (280 * RatioV));
		imgzidong1.setLayoutParams(imgzidong1_params);
		android.widget.AbsoluteLayout.LayoutParams imgzidong2_params = new AbsoluteLayout.LayoutParams(
				(int) (60 * Ratio), (int) (50 * RatioV), (int) (260 * Ratio),
				(int) (280 * RatioV));
		imgzidong2.setLayoutParams(imgzidong2_params);
		android.widget.AbsoluteLayout.LayoutParams imgzidong3_params = new AbsoluteLayout.LayoutParams(
				(int) (60 * Ratio), (int) (50 * RatioV), (int) (320 * Ratio),
				(int) (280 * RatioV));
		imgzidong3.setLayoutParams(imgzidong3_params);

		android.widget.AbsoluteLayout.LayoutParams imgshoucang_params = new AbsoluteLayout.LayoutParams(
				(int) (480 * Ratio), (int) (210 * RatioV), 0, (int) (200 * RatioV));
		imgshoucang.setLayoutParams(imgshoucang_params);
		android.widget.AbsoluteLayout.LayoutParams butshoucang_params = new AbsoluteLayout.LayoutParams(
				(int) (212 * Ratio), (int) (45 * RatioV), (int) (134 * Ratio),
				(int) (300 * RatioV));
		butshoucang.setLayoutParams(butshoucang_params);
	}

	/**
	 * Loads or reloads the chapter named by cid, starting at picpage. It runs at start-up, after a
	 * chapter choice, at a chapter boundary and when the page seek bar is released.
	 */
	public void initLoadData() {
		lock = 1;
		initialJSON(cid);
		task = new ismAsyncTask(this);
		task.execute(new activityLoad() {

			@Override
			public void onCancel() {
				// Cancelling the load leaves the reader.
				finish();
			}

			@Override
			public void initLoad() {
				// initRead resets the paging state and prefetches the start pages; the chapter
				// list is fetched only during the first load.
				initRead();
				if (isDirectory == 0) {
					getDirectoryArray();
				}
			}

			@Override
			public void initEnd() {
				// A failed fetch of the picture list leaves sumPage at 0 on a first load, and the
				// reader then closes with a message.
				if (sumPage == 0) {
					Toast.makeText(ismRead.this, "章节加载失败", 1000).show();
					onCancel();
					return;
				}
				hideHeadMenu();
				// Views from the previous chapter are dropped before the new pages are added.
				flipper.removeAllViews();
				if (picNameList != null) {
					// Empty placeholder views fill indexes 0 to picpage-1 so that the start page
					// lands at child picpage; for example, picpage 3 adds three placeholders and
					// shows child 3. onFlingLeft fills these placeholders as the reader pages
					// back.
					if (picpage > 0) {
						for (int i = 0; i < picpage; i++) {
							MyImageView iv = new MyImageView(ismRead.this);
							flipper.addView(iv);
						}
						currBitmap = Util.getComicBitmap(picNameList.get(picpage),
								1);
						flipper.addView(getImageView(currBitmap));
						flipper.setDisplayedChild(picpage);
						currPage = picpage;
						// The seek bar range is 0 to sumPage-1, one step per page.
						sbbuttom.setMax(sumPage - 1);
						sbbuttom.setProgress(currPage);
					} else {

						// Page 0 is decoded in a further task and appended as child 0.
						ismAsyncTask nextTask = new ismAsyncTask(ismRead.this);
						nextTask.execute(new activityLoad() {

							@Override
							public void onCancel() {
							}

							@Override
							public void initLoad() {
								// 获取指定章节图片
								currBitmap = Util.getComicBitmap(picNameList.get(0),
										1);
							}

							@Override
							public void initEnd() {
								flipper.addView(getImageView(currBitmap));
								sbbuttom.setMax(sumPage - 1);
								sbbuttom.setProgress(0);
							}

						});

					}
				}
				// Touches are accepted again once this step has set up the flipper.
				lock = 0;
			}
		});
	}

	/**
	 * 获取系统亮度
	 */
	private int getBrightness() {
		// Falls back to 0 when the system setting is missing.
		int brightness = 0;
		try {
			brightness = android.provider.Settings.System.getInt(
					getContentResolver(),
					android.provider.Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {

		}
		return brightness;
	}

	/**
	 * 设置系统亮度
	 */
	public static void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// 0 to 1, low to bright
		lp.screenBrightness = (Float.valueOf(brightness) * (1f / 255f));
		activity.getWindow().setAttributes(lp);

	}

	/**
	 * Fetches the comic's chapter list and builds the chapter dialog; picking an item reloads the
	 * reader at the first page of that chapter.
	 */
	public void getDirectoryArray() {
		// Set before the fetch so that a failure is not retried on later chapter loads.
		isDirectory = 1;
		try {
			String json = JSONProvider
					.getJSONData("http://api.comics.example/comic/comic_controller/get_comic_chapter_list/?mid="
							+ comicID);
			jsonDirectoryArray = new JSONArray(json);
			directoryArrayTitle = new String[jsonDirectoryArray.length()];
			for (int i = 0; i < jsonDirectoryArray.length(); i++) {
				directoryArrayTitle[i] = jsonDirectoryArray.getJSONObject(i)
						.getString("Title");

			}
			builder = new AlertDialog.Builder(this);
			builder.setTitle("章节选择");
			builder.setItems(directoryArrayTitle,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							try {
								// On a JSON error cid keeps its value, and the current chapter is
								// reloaded from page 0.
								cid = jsonDirectoryArray.getJSONObject(which)
										.getString("id");
							} catch (JSONException e) {
								e.printStackTrace();
							}
							picpage = 0;
							initLoadData();
						}
					});
		} catch (Exception e) {
			// Failures are only logged, and builder keeps its earlier value, which is null on a
			// first attempt.
			Log.e("reader", String.valueOf(e));
		}
	}

	/**
	 * Resets paging to page 0 in paging mode and clears piclist before prefetching; the load's end
	 * step then moves currPage to the start page.
	 */
	private void initRead() {
		currPage = 0;
		flag = 0;
		clearAll();
		isShowHeadMenu = 0;
		initComic();
	}

	/**
	 * 构造MyImageView加入到flipper
	 */
	private ImageView getImageView(Bitmap bitmap) {
		MyImageView iv = new MyImageView(this);
		iv.setDrawingCacheEnabled(true);
		iv.setImageBitmap(bitmap);
		// FIT_XY stretches the picture to the view bounds, so resizing the frame in MyImageView
		// also resizes the page image.
		iv.setScaleType(ScaleType.FIT_XY);
		return iv;
	}

	/**
	 * Calls Util.getMHIMG for the start page and the page after it, and does nothing until both
	 * jsonArray and picNameList are set. With 20 pages, picpage 0 gives pages 0 and 1, picpage 5
	 * gives 5 and 6, and picpage 19 gives only 19.
	 */
	private void initComic() {

		if (jsonArray != null && picNameList != null) {
			if (picpage == 0) {
				if (jsonArray.length() >= 2) {
					// 图片预加载
					Util.getMHIMG(picNameList.get(0));
					Util.getMHIMG(picNameList.get(1));
				} else {
					Util.getMHIMG(picNameList.get(0));
				}

			} else {
				if (picpage == sumPage - 1) { // 若为最后一页，获取最后一页
					Util.getMHIMG(picNameList.get(picpage));
				} else { // 若为中间某一页
					Util.getMHIMG(picNameList.get(picpage));
					Util.getMHIMG(picNameList.get(picpage + 1));
				}
			}
		}
	}

	/**
	 * 初始化章节信息
	 */
	private void initialJSON(final String id) {

		// Runs the fetch through ismAsyncTask. Failures are printed and leave the previous
		// jsonArray, picNameList and chapter ids in place.
		ismAsyncTask nextTask = new ismAsyncTask(false, this);
		nextTask.execute(new activityLoad() {

			@Override
			public void onCancel() {
			}

			@Override
			public void initLoad() {
				// 获取JSON
				try {
					String json = JSONProvider
							.getJSONData("http://api.comics.example/comic/comic_controller/get_comic_chapter_piclist/?cid="
									+ id);
					jsonArray = new JSONArray(json);
					sumPage = jsonArray.length();
					// A backward move into this chapter opens it at its last page, for example
					// page 11 of 12.
					if (right == 1) {
						picpage = sumPage - 1;
					}
					right = 0;
					// Chapter-wide values are read from the first entry only. For an empty list,
					// sumPage is set to 0 and this line throws, so the load step closes the
					// reader.
					nextID = jsonArray.getJSONObject(0).getString("next");
					pervID = jsonArray.getJSONObject(0).getString("prv");
					comicID = jsonArray.getJSONObject(0).getString("comicid");
					sbr = new StringBuffer();
					// The label shows the start page over the total; picpage 0 of 12 shows "1/12".
					sbr.append(picpage + 1).append("/")
							.append(jsonArray.length());
					textbuttom.setText(sbr);
					// 保存本章节所有图片名称
					picNameList = new ArrayList<String>();
					for (int i = 0; i < jsonArray.length(); i++) {
						picNameList.add(((JSONObject) jsonArray.get(i))
								.getString("pic"));
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			public void initEnd() {
				// While being dragged, the page seek bar previews a target page in the label, and
				// releasing it reloads the chapter at that page.
				sbbuttom
						.setOnSeekBarChangeListener(new OnSeekBarChangeListener() {
							public void onStopTrackingTouch(SeekBar seekBar) {
								initLoadData();
							}

							public void onStartTrackingTouch(SeekBar seekBar) {
								// Touching the bar first snaps it back to the page on screen.
								sbbuttom.setProgress(currPage);
								sbr = new StringBuffer();
								sbr.append(currPage + 1).append("/")
										.append(jsonArray.length());
								textbuttom.setText(sbr);
							}

							public void onProgressChanged(SeekBar seekBar,
									int progress, boolean fromUser) {
								// setProgress calls made by page turns also land here, so picpage
								// follows currPage.
								picpage = progress;
								sbr = new StringBuffer();
								sbr.append(picpage + 1).append("/")
										.append(jsonArray.length());
								textbuttom.setText(sbr);
							}
						});

			}
		});
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are swallowed while a chapter loads.
		if (lock == 1) {
			return false;
		}
		boolean result = true;
		// In zoom mode, moves over the current page pan it. Every other event goes to the gesture
		// detector, including the down event whose point starts the pan.
		if (event.getAction() == MotionEvent.ACTION_MOVE && flag == 1) {
			MyImageView imageView = (MyImageView) flipper.getChildAt(currPage);
			if (event.getY() > imageView.getTop()
					&& event.getY() < imageView.getBottom()
					&& event.getX() > imageView.getLeft()
					&& event.getX() < imageView.getRight()) {
				imageView.moveWithFinger(event);
			}
		} else {
			result = this.detector.onTouchEvent(event);
		}
		return result;
	}

	public boolean onDown(MotionEvent event) {
		// Records the point that the first pan step is measured from; moveWithFinger shares these
		// fields.
		beforeX = event.getX();
		beforeY = event.getY();
		return false;
	}

	public boolean onDoubleTap(MotionEvent e) {

		// A first double tap doubles the page around the tap point and enters zoom mode; a second
		// double tap resets the bitmap and returns to paging.
		if (flag == 0) {
			MyImageView nImageView = (MyImageView) flipper
					.getChildAt(currPage);
			if (nImageView != null) {
				flag = 1;
				float x = e.getRawX();
				float y = e.getRawY();
				// setScale grows each edge by half the view's size, so a frame of 0,0,480,720
				// becomes -240,-360,720,1080.
				nImageView.setScale(zoomRatio, 0);
				// Shifts the doubled frame by twice the tap position, adds the constant 36 to both
				// vertical edges, and lets setFrameO clamp the result. A tap at 100,100 on that
				// frame gives -80,16,880,1456, and the clamp turns the top value 16 into 0.
				nImageView.setFrameO(
						(int) (0 - nImageView.getLeft() * 1 / 2 - 1
								/ zoomRatio * x),
						(int) (0 - nImageView.getTop() * 1 / 2 - 1
								/ zoomRatio * y + 36),
						(int) (nImageView.getRight() - nImageView.getLeft()
								* 3 / 2 - 1 / zoomRatio * x),
						(int) (nImageView.getBottom() - nImageView.getTop()
								* 3 / 2 - 1 / zoomRatio * y + 36));

				return true;
			}

		} else {
			MyImageView nImageView = (MyImageView) flipper
					.getChildAt(currPage);
			if (nImageView != null) {
				// Clears zoom mode, so later taps and flings turn pages again.
				nImageView.setImageBitmap(currBitmap);
				flag = 0;
				return true;
			}
		}
		return false;
	}

	public void clearAll() {
		piclist.clear();
	}

	public void showDialog() {
		// Shown while a forward page turn waits for a prefetch; cancelling it with BACK leaves the
		// reader.
		pdialog = new ProgressDialog(this, android.R.style.Theme_Panel);
		pdialog.setOnCancelListener(new OnCancelListener() {
			public void onCancel(DialogInterface dialog) {

				finish();
			}
		});
		pdialog.setCancelable(true);
		pdialog.setMessage("加载中,点击BACK键可取消");
		pdialog.show();
	}

	/**
	 * 从结尾到开始滑动
	 */
	public boolean onFlingRight() {
		// Moves forward one page. It waits while the following page is still being prefetched,
		// leaves the chapter at its last page, and otherwise appends and shows the next page; it
		// returns true only when a page turn was started.
		boolean result = false;
		// A prefetch is still running, so the wait dialog is shown; comicRightAsyncTask calls this
		// method again when the prefetch ends.
		if (rightLock == 1) {
			if (pdialog == null || !pdialog.isShowing())
				showDialog();
		} else {
			rightLock = 1;
			// On the last page the reader moves to the next chapter, or, when nextID is "0", hands
			// its position over to OverActivity.
			if (currPage == sumPage - 1) {
				if (nextID.equals("0")) { // nextID="0"为章节全部读完
					Util.ismRead = ismRead.this;
					Intent intent = new Intent(ismRead.this,
							OverActivity.class);
					intent.putExtra("id", comicID);
					intent.putExtra("page", currPage);
					intent.putExtra("chapter", cid);
					if (mid != null && mid.length() > 0)
						intent.putExtra("mid", mid);
					intent.putExtra("mmid", mmid);
					startActivity(intent);
					finish();
				} else {
					cid = nextID;
					picpage = 0;
					initLoadData();
				}
				rightLock = 0;

			} else { // 显示下一页
				// Keeps the outgoing bitmap so that it is recycled only after the new page is
				// displayed.
				freeBitmap = currBitmap;

				// currPage advances before the load, so the appended view's index matches the
				// page.
				currPage++;
				ismAsyncTask nextTask = new ismAsyncTask(ismRead.this);
				nextTask.execute(new activityLoad() {

					public void onCancel() {
					}

					public void initLoad() {
						// 得到本页滑动进入后所需要的图片

						currBitmap = Util.getComicBitmap(
								picNameList.get(currPage), 1);
					}

					public void initEnd() {
						// Appending and then calling showNext keeps the shown page as the last
						// child.
						flipper.addView(getImageView(currBitmap));
						flipper.showNext();

						if (freeBitmap != null && !freeBitmap.isRecycled()) {
							freeBitmap.recycle();
						}
						sbbuttom.setProgress(currPage);
						// There is no page after the last one to prefetch, so the lock is released
						// at once; otherwise it stays set until the prefetch of page currPage+1
						// ends.
						if (currPage == sumPage - 1) {
							rightLock = 0;
						} else {
							comicRightAsyncTask task = new comicRightAsyncTask();
							task.execute(picNameList.get(currPage + 1));
						}
					}

				});
				result = true;
			}
		}
		return result;
	}

	/**
	 * 从开始到结尾滑动
	 */
	public boolean onFlingLeft() {
		// Moves back one page, or from page 0 to the previous chapter's last page. It does nothing
		// in zoom mode, or at page 0 when pervID is "0".
		boolean result = false;
		if (flag != 1) {
			if (currPage == 0) {
				if (!pervID.equals("0")) {
					cid = pervID;
					picpage = 0;
					right = 1;
					initLoadData();
				}
			} else {
				// 如果已经放大，则不能左滑动
				task = new ismAsyncTask(this);
				task.execute(new activityLoad() {

					@Override
					public void onCancel() {
						// Cancelling this load leaves the reader.
						finish();
					}

					@Override
					public void initLoad() {
						// Util.getMHIMG is called for the previous page in the load step; the
						// bitmap itself is decoded in the end step.
						Util.getMHIMG(picNameList.get(currPage - 1));
					}

					@Override
					public void initEnd() {
						freeBitmap = currBitmap;

						currBitmap = Util.getComicBitmap(
								picNameList.get(currPage - 1), 1);
						// Reuses the existing child currPage-1, which may be a placeholder added
						// when the chapter opened partway through.
						MyImageView iv = (MyImageView) flipper
								.getChildAt(currPage - 1);
						iv.setImageBitmap(currBitmap);
						iv.setScaleType(ScaleType.FIT_XY);
						flipper.showPrevious(); // flipper滑到上一个
						// Removing the page just left keeps the shown page as the last child; with
						// children 0 to 5 on page 5, child 5 is removed and currPage becomes 4.
						flipper.removeViewAt(currPage); // 删除原来显示的当前页

						if (freeBitmap != null && !freeBitmap.isRecycled()) {
							freeBitmap.recycle();
						}
						currPage--; // 页码减一
						sbbuttom.setProgress(currPage);
					}
				});
				result = true;
			}
		}
		return result;
	}

	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		// Only horizontal travel of more than 120 pixels counts, and only when not flipping and
		// not zoomed. A swipe from x 400 to 250 (150 pixels) turns forward, and a swipe from 250
		// to 400 turns back.
		boolean result = false;
		if (!flipper.isFlipping() && flag != 1) {
			if (e1.getX() - e2.getX() > 120) {
				result = onFlingRight();
			} else if (e1.getX() - e2.getX() < -120) {
				result = onFlingLeft();
			}
		}
		return result;
	}

	public void showHeadMenu() {
		// Shows the top bar, the chapter button, the bottom seek bar, its background and the page
		// label; hideHeadMenu hides these same five views.
		seekimgtop.setVisibility(View.VISIBLE);
		mulutop.setVisibility(View.VISIBLE);
		sbbuttom.setVisibility(View.VISIBLE);
		seekimgbuttom.setVisibility(View.VISIBLE);
		textbuttom.setVisibility(View.VISIBLE);
	}

	public void hideHeadMenu() {
		seekimgtop.setVisibility(View.GONE);
		mulutop.setVisibility(View.GONE);
		sbbuttom.setVisibility(View.GONE);
		seekimgbuttom.setVisibility(View.GONE);
		textbuttom.setVisibility(View.GONE);
	}

	public void onLongPress(MotionEvent event) {

		// In paging mode a long press toggles the head menu, after first closing the popup menu if
		// it is open.
		if (flag == 0) {
			if (bottomMenuShow) {
				bottomMenuShow = false;
				mPopupWindow.dismiss();
			}
			if (isShowHeadMenu == 0) {
				showHeadMenu();
				isShowHeadMenu = 1;
			} else if (isShowHeadMenu == 1) {
				hideHeadMenu();
				isShowHeadMenu = 0;
			}
		}
	}

	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	public void onShowPress(MotionEvent e) {

	}

	public boolean onSingleTapUp(MotionEvent event) {
		return false;
	}

	@Override
	protected void onPause() {
		// Saves the continue-reading position only for a logged-in user (Util.uid nonzero) with a
		// known mid; bookMark and shouCang set mid, so a newly shelved comic is saved as well.
		if ( mid!=null && mid.length()>0 && Util.uid!=0 ) {
			shangManUserData mud = new shangManUserData();
			mud.setUid(Util.uid);
			mud.setMid(mid);
			mud.setCurchapter(cid);
			mud.setCurpage(currPage);
			userdata.UpdateContinueRead(mud);
		}
		super.onPause();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent msg) {

		// BACK closes the popup menu if it is shown; otherwise it stops the auto-paging messages
		// and leaves the reader.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (bottomMenuShow) {
				bottomMenuShow = false;
				mPopupWindow.dismiss();
				seekimgtop.setVisibility(View.GONE);
				mulutop.setVisibility(View.GONE);
			} else {
				handler.removeMessages(1);
				finish();
			}
		}

		// MENU toggles the popup menu. Opening it hides the bottom page strip but shows the top
		// bar and chapter button along with the popup.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			if (isShowHeadMenu == 1) {
				sbbuttom.setVisibility(View.GONE);
				seekimgbuttom.setVisibility(View.GONE);
				textbuttom.setVisibility(View.GONE);
				isShowHeadMenu = 0;
			}
			if (!bottomMenuShow) {
				LayoutInflater layoutInflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
				final View bottomMenu = layoutInflater.inflate(R.layout.menu,
						null);
				mPopupWindow = new PopupWindow(bottomMenu,
						ViewGroup.LayoutParams.FILL_PARENT,
						ViewGroup.LayoutParams.WRAP_CONTENT);
				mPopupWindow.showAtLocation(bottomMenu, Gravity.BOTTOM, 0, 0);

				img1 = (ImageView) bottomMenu.findViewById(R.id.menu_iv1);
				img2 = (ImageView) bottomMenu.findViewById(R.id.menu_iv2);
				img3 = (ImageView) bottomMenu.findViewById(R.id.menu_iv3);
				img4 = (ImageView) bottomMenu.findViewById(R.id.menu_iv4);
				// Each menu icon is 120 by 116 units, scaled by Ratio and RatioV.
				LinearLayout.LayoutParams img1_params = new LinearLayout.LayoutParams(
						(int) (120 * Ratio), (int) (116 * RatioV));
				LinearLayout.LayoutParams img2_params = new LinearLayout.LayoutParams(
						(int) (120 * Ratio), (int) (116 * RatioV));
				LinearLayout.LayoutParams img3_params = new LinearLayout.LayoutParams(
						(int) (120 * Ratio), (int) (116 * RatioV));
				LinearLayout.LayoutParams img4_params = new LinearLayout.LayoutParams(
						(int) (120 * Ratio), (int) (116 * RatioV));
				img1.setLayoutParams(img1_params);
				img2.setLayoutParams(img2_params);
				img3.setLayoutParams(img3_params);
				img4.setLayoutParams(img4_params);

				bottomMenuShow = true;
				seekimgtop.setVisibility(View.VISIBLE);
				mulutop.setVisibility(View.VISIBLE);

				try {
					// Comment entry opens Input. Without a login, Login starts with request 3, and
					// onActivityResult opens Input after a successful login.
					img1.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (Util.uid != 0) {
								Intent intent = new Intent(ismRead.this,
										Input.class);
								startActivity(intent);
								bottomMenuShow = false;
								mPopupWindow.dismiss();
								flag_menu = true;
							} else {
								Intent intent = new Intent(ismRead.this,
										Login.class);
								startActivityForResult(intent, 3);
								bottomMenuShow = false;
								mPopupWindow.dismiss();
								flag_menu = true;
							}
							seekimgtop.setVisibility(View.GONE);
							mulutop.setVisibility(View.GONE);

						}
					});

					img2.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {

							// Builds the upload fields and starts the share thread, which reports
							// its result through fenxiangHandler.
							map = new HashMap<String, String>();
							map.put("uid", Util.uid + "");
							fileMap = new HashMap<String, File>();
							fileMap.put("pic", new File(
									FileUtil.getCachePath(ismRead.this)
											+ "/ShangMan/WeiboImage.jpg"));
							new PostImage().dostart();

							bottomMenuShow = false;
							mPopupWindow.dismiss();
							seekimgtop.setVisibility(View.GONE);
							mulutop.setVisibility(View.GONE);
						}
					});

					// Collection needs a login; when login request 2 succeeds, onActivityResult
					// repeats these two calls.
					img3.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							if (Util.uid != 0) {
								shouCang();
								shouCangWindow();
							} else {
								Intent intent = new Intent(ismRead.this,
										Login.class);
								startActivityForResult(intent, 2);
							}
						}
					});

					img4.setOnClickListener(new OnClickListener() {
						public void onClick(View v) {
							bookMark();
							bottomMenuShow = false;
							mPopupWindow.dismiss();
							seekimgtop.setVisibility(View.GONE);
							mulutop.setVisibility(View.GONE);
						}
					});
					} catch (Exception e) {

				}

			} else {
				mPopupWindow.dismiss();
				seekimgtop.setVisibility(View.GONE);
				mulutop.setVisibility(View.GONE);
				bottomMenuShow = false;
			}
		}

		// Volume keys first close any open menu. In paging mode, down turns forward and up turns
		// back, and returning true consumes the key so the volume does not change.
		if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN
				|| keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
			if (bottomMenuShow) {
				bottomMenuShow = false;
				mPopupWindow.dismiss();
				seekimgtop.setVisibility(View.GONE);
				mulutop.setVisibility(View.GONE);
				return true;
			}
			if (isShowHeadMenu == 1) {
				hideHeadMenu();
				isShowHeadMenu = 0;
				return true;
			}

			if (flag == 0) {
				if (Util.zhendong) {
					onclickZhenDong();
				}
				if (keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
					onFlingRight();
				} else if (keyCode == KeyEvent.KEYCODE_VOLUME_UP) {
					onFlingLeft();
				}
				return true;
			}
		}

		return false;
	}

	/**
	 * True while the popup menu opened by the MENU key is shown.
	 */
	boolean bottomMenuShow = false;
	boolean flag_menu = true;

	public class comicLeftAsyncTask extends comicAsyncTask {
		protected void onPostExecute(String result) {
			leftLock = 0;
		}
	}

	/**
	 * Runs the prefetch of the page after the current one. When it finishes, it releases
	 * rightLock; if a forward turn was left waiting behind the dialog, it closes the dialog and
	 * performs that turn.
	 */
	public class comicRightAsyncTask extends comicAsyncTask {
		protected void onPostExecute(String result) {
			rightLock = 0;
			if (pdialog != null && pdialog.isShowing()) {
				pdialog.dismiss();
				onFlingRight();
			}
		}
	}

	public void onClick(View v) {
		// The bookmark overlay button closes the overlay; when Util.shuqian is set, it also opens
		// BookMark and leaves the reader.
		if (v == butshuqian) {
			if (Util.shuqian) {
				fl.setVisibility(View.GONE);
				imgshuqian.setVisibility(View.GONE);
				butshuqian.setVisibility(View.GONE);
				Intent intent = new Intent(ismRead.this, BookMark.class);
				startActivity(intent);
				finish();
			} else if (!Util.shuqian) {
				fl.setVisibility(View.GONE);
				imgshuqian.setVisibility(View.GONE);
				butshuqian.setVisibility(View.GONE);
			}
		}
		// The collection overlay button asks for confirmation. On confirm, if the last attempt
		// added the comic or found the shelf full, it opens Bookrack, finishes Util.app and
		// Util.opus when Util.app is set, and finishes this reader.
		if (v == butshoucang) {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle("提示").setMessage("点击此功能将退出阅读模式。")
					.setPositiveButton("确定", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							if (shoucang_abc == 0 || shoucang_abc == 1) {
								Intent intent = new Intent(ismRead.this,
										Bookrack.class);
								intent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED);
								startActivity(intent);
								if (Util.app != null) {
									Util.app.finish();
									Util.opus.finish();
								}
								finish();
								fl.setVisibility(View.GONE);
								imgshoucang.setVisibility(View.GONE);
								butshoucang.setVisibility(View.GONE);
							}
						}
					});
			builder.setNegativeButton("取消", null);
			builder.create().show();
		}

		flag_menu = true;
	}

	// Handler
	Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {

			// Message 1 drives auto-paging: it turns forward and queues the next message 1 after
			// Util.time ms, until BACK removes it. Message 2 hides the read image and its frame,
			// message 4 hides the collection image after a failure, and message 8 hides every
			// overlay panel.
			switch (msg.what) {
			case 1:
				bottomMenuShow = false;
				mPopupWindow.dismiss();
				onFlingRight();
				handler.sendEmptyMessageDelayed(1, Util.time);
				break;
			case 2:
				read_img.setVisibility(View.GONE);
				fl.setVisibility(View.GONE);
				flag_menu = true;
				break;
			case 4:
				imgshoucang.setVisibility(View.GONE);
				flag_menu = true;
				break;
			case 8:
				seekimg.setVisibility(View.GONE);
				sb.setVisibility(View.GONE);
				imgshoucang.setVisibility(View.GONE);
				imgshuqian.setVisibility(View.GONE);
				butshuqian.setVisibility(View.GONE);
				imgshoucang.setVisibility(View.GONE);
				butshoucang.setVisibility(View.GONE);
				imgzidong.setVisibility(View.GONE);
				imgzidong1.setVisibility(View.GONE);
				imgzidong2.setVisibility(View.GONE);
				imgzidong3.setVisibility(View.GONE);
				flag_menu = true;
				break;
			}
		}
	};

	public boolean onDoubleTapEvent(MotionEvent e) {
		return false;
	}

	public boolean onSingleTapConfirmed(MotionEvent event) {
		// A tap first closes the popup menu or the head menu and returns true; only when neither
		// is open does it turn a page or move the zoom.
		if (bottomMenuShow) {
			bottomMenuShow = false;
			mPopupWindow.dismiss();
			seekimgtop.setVisibility(View.GONE);
			mulutop.setVisibility(View.GONE);
		} else {

			if (isShowHeadMenu == 1) {
				hideHeadMenu();
				isShowHeadMenu = 0;
			} else {
				if (flag == 0) {
					if (Util.zhendong) {
						onclickZhenDong();
					}
					// Taps in the middle third neither turn a page nor are consumed.
					if (event.getX() > touchRight) {
						return onFlingRight();
					} else if (event.getX() < touchLeft) {
						return onFlingLeft();
					}
				}
				if (flag == 1) {
					float x = event.getRawX(); // 触点当前的x坐标
					float y = event.getRawY(); // 触点当前的y坐标
					// The corner zones are the outer quarter of the width and the outer fifth of
					// the height; on a 480 by 800 screen, the top-left zone is x ≤ 120 and y ≤
					// 160.
					int bound_x_small = screenWidth / 4; // 不放大边界的大小
					int bound_y_small = screenHeight / 5;
					int bound_x_big = screenWidth * 3 / 4;
					int bound_y_big = screenHeight * 4 / 5;
					if (x <= bound_x_small && y <= bound_y_small) {
						// 处于图片左上角区域
						MyImageView nImageView = (MyImageView) flipper
								.getChildAt(currPage);
						// Each corner tap places the doubled frame so that this corner of the
						// image fills the screen-sized area; the top-left tap uses 0,0 through
						// twice MAXWIDTH and twice MAXHEIGHT.
						nImageView.setFrameO(0, 0, MAXWIDTH * 2, MAXHEIGHT * 2);
					} else if (x >= bound_x_big && y <= bound_y_small) {
						// 处于图片右上角区域
						MyImageView nImageView = (MyImageView) flipper
								.getChildAt(currPage);
						nImageView.setFrameO(-MAXWIDTH, 0, 0, MAXHEIGHT * 2);
					} else if (x <= bound_x_small && y >= bound_y_big) {
						// 处于图片左下角区域
						MyImageView nImageView = (MyImageView) flipper
								.getChildAt(currPage);
						nImageView.setFrameO(0, -MAXHEIGHT, MAXWIDTH * 2, 0);
					} else if (x >= bound_x_big && y >= bound_y_big) {
						// 处于图片右下角区域
						MyImageView nImageView = (MyImageView) flipper
								.getChildAt(currPage);
						nImageView.setFrameO(-MAXWIDTH, -MAXHEIGHT, 0, 0);
					}
				}
				return false;
			}
		}
		return true;
	}

	private void onclickZhenDong() {
		vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		// No delay, then 40 ms of vibration; the repeat index -1 plays the pattern once.
		long[] pattern = { 0, 40 }; // OFF/ON/OFF/ON…
		vibrator.vibrate(pattern, -1);
	}

	/**
	 * Page view whose frame is resized and moved directly with setFrame for zoom and pan; because
	 * pages use FIT_XY, the picture follows the frame.
	 */
	class MyImageView extends ImageView {
		/**
		 * Per-side growth for one pinch step: 0.1 adds 10% of the size at each edge, which is 20%
		 * per axis.
		 */
		private float scale = 0.1f;

		public MyImageView(Context context) {
			super(context);
		}

		// 移动图片
		private boolean setLocation(int dx, int dy) {
			Log.v("x", dx + "");
			Log.v("y", dy + "");

			Log.v("getLeft", getLeft() + dx + "");
			Log.v("getTop", getTop() + dy + "");
			Log.v("getRight", getRight() + dx + "");
			Log.v("getBottom", getBottom() + dy + "");

			// Moves the frame by dx and dy only if the moved frame still covers 0 to MAXWIDTH by 0
			// to MAXHEIGHT; a move that would expose any edge is dropped whole rather than
			// clamped. From -80,0,880,1456, an x drag of +50 gives a left edge of -30 and is
			// applied, while +100 gives 20 and is ignored.
			int l, r, t, b;
			l = getLeft() + dx;
			t = getTop() + dy;
			r = getRight() + dx;
			b = getBottom() + dy;
			// 控制不超过imageView设定的边界
			boolean leftIsEdge = (getLeft() + dx) <= 0;
			boolean topIsEdge = (getTop() + dy) <= 0;
			boolean rightIsEdge = (getRight() + dx) >= MAXWIDTH;
			boolean bottomIsEdge = (getBottom() + dy) >= MAXHEIGHT;

			if (leftIsEdge && topIsEdge && rightIsEdge && bottomIsEdge) {
				return setFrame(l, t, r, b);
			}
			return false;
		}

		private boolean setFrameO(int x_left, int y_top, int x_right,
				int y_bottom) {
			// Pushes each edge outward so that the frame covers at least the screen-sized area; a
			// frame that is too small is stretched rather than scaled.
			if (x_left > 0)
				x_left = 0;
			if (y_top > 0)
				y_top = 0;
			if (x_right < MAXWIDTH)
				x_right = MAXWIDTH;
			if (y_bottom < MAXHEIGHT)
				y_bottom = MAXHEIGHT;
			return setFrame(x_left, y_top, x_right, y_bottom);
		}

		// 缩放图片
		private void setScale(double ratio, int sign) {
			// sign=0 放大, sign=1 缩小
			if (sign == 0)
				setFrame(getLeft() - (int) (getWidth() * ratio),
						getTop() - (int) (getHeight() * ratio), getRight()
								+ (int) (getWidth() * ratio), getBottom()
								+ (int) (getHeight() * ratio));
			else
				setFrame(getLeft() + (int) (getWidth() * ratio),
						getTop() + (int) (getHeight() * ratio), getRight()
								- (int) (getWidth() * ratio), getBottom()
								- (int) (getHeight() * ratio));
		}

		/**
		 * onTouchEvent passes only ACTION_MOVE here, so each step moves the frame by the distance
		 * since the last recorded point and then records the new point.
		 */
		public void moveWithFinger(MotionEvent ev) {

			switch (ev.getAction()) {
			case MotionEvent.ACTION_DOWN:
				beforeX = ev.getX();
				beforeY = ev.getY();
				break;
			case MotionEvent.ACTION_MOVE:
				afterX = ev.getX();
				afterY = ev.getY();
				setLocation((int) (afterX - beforeX), (int) (afterY - beforeY));
				beforeX = afterX;
				beforeY = afterY;
				break;
			case MotionEvent.ACTION_UP:
				break;
			}
		}

		/**
		 * Needs two pointers, since getX(1) reads the second finger. Each move compares the finger
		 * distance with the previous one and grows or shrinks the frame by scale per side.
		 */
		public void scaleWithFinger(MotionEvent event) {
			float x = event.getX(1) - event.getX(0);
			float y = event.getY(1) - event.getY(0);
			switch (event.getAction()) {
			case MotionEvent.ACTION_DOWN:
				beforeLenght = (float) Math.sqrt((x * x + y * y));
				break;
			case MotionEvent.ACTION_MOVE:
				afterLenght = (float) Math.sqrt((x * x + y * y));
				float gapLenght = afterLenght - beforeLenght;

				// An unchanged distance leaves beforeLenght as it was.
				if (gapLenght == 0) {
					break;
				} else if (gapLenght > 0) {
					setScale(scale, 0);
				} else {
					setScale(scale, 1);
				}
				beforeLenght = afterLenght;
				break;
			case MotionEvent.ACTION_UP:
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Deletes every file under path, recursing into subdirectories but leaving the directories
	 * themselves; it returns without change if path is missing or is not a directory.
	 */
	public void delAllFile(String path) {
		File file = new File(path);
		if (!file.exists()) {
			return;
		}
		if (!file.isDirectory()) {
			return;
		}
		String[] tempList = file.list();
		File temp = null;
		for (int i = 0; i < tempList.length; i++) {
			// Avoids a doubled separator when path already ends with one.
			if (path.endsWith(File.separator)) {
				temp = new File(path + tempList[i]);
			} else {
				temp = new File(path + File.separator + tempList[i]);
			}
			if (temp.isFile()) {
				temp.delete();
			}
			if (temp.isDirectory()) {
				delAllFile(path + "/" + tempList[i]);// 先删除文件夹里面的文件

			}
		}
	}

	/**
	 * Bookmarks the current page for a logged-in user. An existing record only has its bookmark
	 * updated, while a new comic is first added to the server bookshelf and the local store, up to
	 * 30 comics. Without a login, Login starts with request 1 and onActivityResult retries.
	 */
	public void bookMark() {
		if (Util.uid != 0) {
			shangManUserData mud = new shangManUserData();
			mud.setUid(Util.uid);
			mud.setMid(mmid);
			mud.setBname(Opus.title);
			mud.setBmchapter(cid);
			mud.setBmpage(currPage);
			// The page image name is taken at picpage, which the page seek bar listener keeps
			// equal to currPage.
			mud.setBmurl(picNameList.get(picpage));
			if(userdata.isExists(mud)){
				Toast.makeText(ismRead.this, "加入书签", 2000).show();
				userdata.UpdateBookMarkRead(mud);
			}else{
				try {
					int count = userdata.userDataCount(mud);
					if (count >= 30) {
						Toast.makeText(ismRead.this, "已经收藏了30部漫画，不能再收藏了。", 2000).show();
					} else if (count == -1) {
						Toast.makeText(ismRead.this, "数据库异常。", 2000).show();
					} else {
						String json = JSONProvider
								.getJSONData(
										"http://api.comics.example/member/member_controller/set_member_bookshelf/?uid="
												+ Util.uid
												+ "&mid=" + mmid, "");
						String message = new JSONObject(json)
								.getString("data");
						userdata.AddUserData(mud);
						userdata.UpdateBookMarkRead(mud);
						Toast.makeText(ismRead.this, message+"且加入书签", 2000).show();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
			// From here on, onPause saves the continue-reading record under this comic.
			mid=mmid;

		} else {
			Intent intent = new Intent(ismRead.this, Login.class);
			startActivityForResult(intent, 1);
		}
	}

	/**
	 * Adds the comic to the collection and records the outcome in shoucang_abc for shouCangWindow:
	 * 0 when the comic is already present or has just been added, and 1 when 30 are already
	 * stored. Exceptions are printed and leave the flag unchanged.
	 */
	public void shouCang() {

		shangManUserData mud = new shangManUserData();
		mud.setUid(Util.uid);
		mud.setMid(mmid);
		mud.setBname(Opus.title);
		mud.setBmchapter(cid);
		mud.setBmpage(currPage);

		if (userdata.isExists(mud)) {
			Toast.makeText(ismRead.this, "已经收藏了。", 2000).show();
			shoucang_abc = 0;
		} else {
			String url;
			try {
				int count = userdata.userDataCount(mud);
				if (count >= 30) {
					shoucang_abc = 1;
				} else {
					url = "http://api.comics.example/member/member_controller/set_member_bookshelf/?uid="
							+ Util.uid + "&mid=";
					// The server call uses the comicid of the entry at picpage, while the local
					// record uses mmid.
					url += ((JSONObject) (jsonArray.get(picpage)))
							.getString("comicid");
					JSONProvider.getJSONData(url);
					userdata.AddUserData(mud);
					mid=mmid;
					shoucang_abc = 0;
				}

			} catch (ClientProtocolException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}

	}

	/**
	 * Shows the overlay for the collection result and schedules message 8 to hide all overlays
	 * after 2 seconds; the full and failure states are reset to 0 once they have been shown.
	 */
	public void shouCangWindow() {
		fl.setVisibility(View.VISIBLE);
		imgshoucang.setVisibility(View.VISIBLE);
		butshoucang.setVisibility(View.VISIBLE);
		handler.sendEmptyMessageDelayed(8, 2000);
		if (shoucang_abc == 0) {
			imgshoucang.setImageResource(R.drawable.shoucang_suc);
			butshoucang.setImageResource(R.drawable.shoucang_guanli);
		} else if (shoucang_abc == 1) {
			imgshoucang.setImageResource(R.drawable.shoucang_full);
			butshoucang.setImageResource(R.drawable.shoucang_guanli);
			butshoucang.setLayoutParams(new AbsoluteLayout.LayoutParams(
					(int) (212 * Ratio), (int) (45 * RatioV),
					(int) (135 * Ratio), (int) (300 * RatioV)));
			shoucang_abc = 0;
		} else if (shoucang_abc == 2) {
			// On failure the manage button is hidden, and message 4 removes the image after 1
			// second.
			imgshoucang.setImageResource(R.drawable.shoucang_shibai);
			butshoucang.setVisibility(View.GONE);
			handler.sendEmptyMessageDelayed(4, 1000);
			shoucang_abc = 0;
		}
		bottomMenuShow = false;
		// Closes the popup menu from which the collection action was started.
		mPopupWindow.dismiss();
		seekimgtop.setVisibility(View.GONE);
		mulutop.setVisibility(View.GONE);
	}

	/** 分享 */
	class PostImage extends Thread {
		public void dostart() {
			start();
		}

		/**
		 * Runs the upload off the UI thread and passes the outcome to fenxiangHandler, which shows
		 * the Toast on the thread where the handler was created. A non-empty reply counts as
		 * success; an IOException shows nothing.
		 */
		public void run() {
			super.run();
			try {
				String weiboImgUrl = Util
						.post("http://api.comics.example/weibo/weibo_controller/update_user_avatar/",
								map, null);
				if (weiboImgUrl != null && weiboImgUrl.length() > 0) {
					fenxiangmsg = "分享成功";
				} else {
					fenxiangmsg = "分享失败";
				}
				fenxiangHandler.sendEmptyMessage(1);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	Handler fenxiangHandler = new Handler() {

		public void handleMessage(android.os.Message msg) {

			Toast.makeText(ismRead.this, fenxiangmsg, Toast.LENGTH_SHORT).show();
		}
	};

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// The request codes are 1 for bookmark, 2 for collection and 3 for comment entry. Each
		// retries its action after a successful login, and other results are ignored.
		switch (requestCode) {
		case 1:
			switch (resultCode) {
			case Activity.RESULT_OK:
				bookMark();
				break;
			default:
				break;
			}
			break;
		case 2:
			switch (resultCode) {
			case Activity.RESULT_OK:
				shouCang();
				shouCangWindow();
				break;
			default:
				break;
			}
			break;
		case 3:
			switch (resultCode) {
			case Activity.RESULT_OK:
				Intent intent = new Intent(ismRead.this, Input.class);
				startActivity(intent);
				bottomMenuShow = false;
				mPopupWindow.dismiss();
				flag_menu = true;
				break;
			default:
				break;
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Stores the final chapter and page in Util and reports them to the server in a background
		// task, so the network call stays off the main thread.
		new AsyncTask<String, Void, Void>() {

			@Override
			protected Void doInBackground(String... params) {
				Util.Num = cid;
				Util.picpage = currPage;
				String getMylook = "http://api.comics.example/space/space/set_myRead_list/?uid="
						+ Util.uid
						+ "&comicid="
						+ mmid + "&chapterid=" + cid
						+ "&pagenum=" + currPage;
				try {
					JSONProvider.getJSONData(getMylook);
				} catch (ClientProtocolException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				}
				return null;
			}

		}.execute();
		super.onDestroy();
	}

	// 翻页控制
	int touchLeft;
	int touchRight;

	Map<String, SoftReference<Bitmap>> imageCache = new HashMap<String, SoftReference<Bitmap>>();
	Map<String, File> fileMap;

	ImageView read_img;
	ImageView seekimg;

	// 保存漫画图片路径
	ArrayList<String> picNameList;
	ArrayList<Bitmap> piclist;
	/**
	 * Upload fields that the share button builds and PostImage sends.
	 */
	Map<String, String> map;
}
