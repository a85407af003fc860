/*
 * Shows the detail screen for a single post. onCreate measures the display and derives scale
 * factors, then init binds the title bar, the content views and five bottom buttons, tagging each
 * button with an int code that the shared onClick switches on. A tap on the favourite button opens
 * a progress dialog and starts a worker thread that flips a favourite flag and posts a message
 * back to a main-thread Handler, which closes the dialog and shows a toast. The menu key or the
 * more button opens a popup with report and cancel items, and a flag stops a second popup from
 * opening until it is reset. On screens that differ from the base size, init rescales the bar
 * heights by the vertical ratio.
 */
package com.ixbevel.ishangman.weibo;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.method.LinkMovementMethod;
import android.view.Display;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixbevel.ishangman.R;
import com.ixbevel.ishangman.Util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * Serves as the click listener for the tagged title and bottom buttons, so every view handed to
 * onClick must carry an Integer tag or the cast there fails.
 */
public class WeiboInfoActivity extends Activity implements View.OnClickListener
{
	public ImageView									tvComment;
	/**
	 * Tag codes read by onClick; only BACK, REFRESH, FAV and MORE have a case there, so views
	 * tagged with the other codes reach the switch and nothing happens.
	 */
	private static final int							BACK			= -1;
	private static final int							REFRESH			= 0;
	private static final int							COMMENT			= 1;
	private static final int							FORWARD			= 2;
	private static final int							FAV				= 3;
	private static final int							MORE			= 4;
	private static final int							USER			= 5;
	private static final int							COMMENTLIST		= 6;
	private static final int							PAGEUP			= 7;
	private static final int							PAGEDOWN		= 8;

	public static int									type			= 0;
	LayoutInflater										inf;

	private TextView									tweet_comment, tweet_oriTxt;

	private RelativeLayout								tweet_profile, toplayout, bottom_rellayout, pinglunlayout,
			zhuanfalayout;

	private TextView									tweet_profile_name;

	private TextView									tweet_zhuanfa, tweet_pinglun;

	private TextView									tweet_via;

	private TextView									tweet_message;

	private ImageView									tweet_profile_preview;

	private ImageView									tweet_upload_pic, tweet_upload_pic2;

	private View										src_text_block;

	private ImageView									tweet_profile_vip;

	private TextView									tweet_updated;

	ProgressDialog										progressDialog;

	private ImageView									bottomimg;
	private LinearLayout								bottomlin1, bottomlin2, bottomlin3, bottomlin4, bottomlin5,
			bottom_linlayout;

	// 底部按钮:刷新，评论，转发，收藏，更多
	public ImageView									tvRefresh, tvForward, tvFav, tvMore;

	private LinearLayout								linearLayout;

	/**
	 * Toggled by HttpThread: while false the next FAV tap reports an add (message 1), while true
	 * it reports a removal (message 3).
	 */
	private boolean										collectFlag		= false;
	/**
	 * Zero until the first init call; any later init call sees a positive value and removes
	 * footView from linearLayout first.
	 */
	private int											footViewFlag	= 0;

	/**
	 * Set once the footer view has been built, so later taps on the comment count build nothing.
	 */
	boolean												clickFlag		= false;

	/**
	 * Ratio and RatioV are display size over Util's base size; init multiplies RatioV into the
	 * fixed layout heights.
	 */
	public float										Ratio, RatioV, screenWidth, screenHeight;
	int													myPinglun		= 0;

	private SimpleDateFormat							sdf_hour, sdf_day, sdf_year, sdf_format;
	private Date										date;
	/**
	 * Current time in whole seconds, because init divides the millisecond value by 1000.
	 */
	private Long										now;

	private Button										back, pageup, pagedown;

	private View										footView;
	public static Drawable								showDrawable;

	private int											page			= 1;
	/**
	 * True when the more popup may be opened; caidan runs only after this is switched to false,
	 * and it becomes true again on cancel or on any key other than back or an allowed menu press.
	 */
	boolean												flag			= true;
	PopupWindow											pop;
	TextView											img1			= null;
	TextView											img2			= null;
	TextView											img3			= null;
	LayoutInflater										inflater		= null;
	View												layout			= null;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		inf = LayoutInflater.from(this);
		setContentView(R.layout.detailweibo);
		WindowManager manager = getWindowManager();
		Display display = manager.getDefaultDisplay();
		// Stored as floats, so the ratios below are computed in floating point.
		screenWidth = display.getWidth();
		screenHeight = display.getHeight();
		// For example, a display twice the base height gives RatioV = 2.0, and init then doubles
		// every scaled height.
		Ratio = screenWidth / Util.baseWidth;
		RatioV = screenHeight / Util.baseHeight;
		page = 1;
		init();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	/*
	 * 标题栏和底部按钮点击监听
	 */

	@Override
	public void onClick(View v)
	{
		// This local hides the static field of the same name.
		int type = ((Integer) v.getTag()).intValue();
		Intent intent = new Intent();
		switch (type)
		{
			case BACK:
				finish();
				break;
			case REFRESH:
				Refresh refresh = new Refresh();
				refresh.start();
				break;
			case FAV:
				// The dialog must exist before the thread starts, since the handler's cases 1 and
				// 3 call dismiss on it.
				progressDialog = ProgressDialog.show(WeiboInfoActivity.this, "提示", "正在请求数据请稍等......", true, true);
				HttpThread thread = new HttpThread();
				thread.start();
				break;
			case MORE:
				// Stops repeated taps from stacking popups while one is open.
				if (flag)
				{
					flag = false;
					caidan();
				}
				break;
		}
	}

	public void init()
	{
		date = new Date();
		now = date.getTime() / 1000;
		sdf_hour = new SimpleDateFormat("HH:mm");
		sdf_year = new SimpleDateFormat("yyyy-MM-dd");
		sdf_day = new SimpleDateFormat("dd");
		// The day-and-time pattern has two spaces between the date and the time.
		sdf_format = new SimpleDateFormat("yyyy-MM-dd  HH:mm");

		tweet_profile = (RelativeLayout) findViewById(R.id.tweet_profile);
		tweet_profile.setTag(USER);
		tweet_profile.setOnClickListener(this);
		back = (Button) findViewById(R.id.detailweibo_title_bt_left);
		back.setOnClickListener(this);
		back.setTag(BACK);
		pageup = (Button) findViewById(R.id.detailweibo_title_pageup);
		pageup.setOnClickListener(this);
		pageup.setTag(PAGEUP);
		pagedown = (Button) findViewById(R.id.detailweibo_title_pagedown);
		pagedown.setOnClickListener(this);
		pagedown.setTag(PAGEDOWN);

		tweet_oriTxt = (TextView) findViewById(R.id.tweet_oriTxt);
		tweet_upload_pic2 = (ImageView) findViewById(R.id.tweet_upload_pic2);
		src_text_block = findViewById(R.id.src_text_block);
		TextView textView = (TextView) findViewById(R.id.detailweibo_top_textView);
		textView.setText(R.string.title_mblog_content);

		tweet_zhuanfa = (TextView) findViewById(R.id.tweet_zhuanfa);
		tweet_pinglun = (TextView) findViewById(R.id.tweet_pinglun);

		tweet_profile_name = (TextView) findViewById(R.id.tweet_profile_name);

		tweet_message = (TextView) findViewById(R.id.tweet_message);

		// Lets links inside the message text respond to taps.
		tweet_message.setMovementMethod(LinkMovementMethod.getInstance());

		tweet_profile_preview = (ImageView) findViewById(R.id.tweet_profile_preview);

		tweet_upload_pic = (ImageView) findViewById(R.id.tweet_upload_pic);

		tweet_updated = (TextView) findViewById(R.id.tweet_updated);

		tweet_profile_vip = (ImageView) findViewById(R.id.tweet_profile_vip);

		tweet_profile_preview.setImageResource(R.drawable.portrait);

		tvRefresh = (ImageView) findViewById(R.id.tvReload);
		tvRefresh.setTag(REFRESH);
		tvRefresh.setOnClickListener(this);
		tvComment = (ImageView) findViewById(R.id.tvComment);
		tvComment.setTag(COMMENT);
		tvComment.setOnClickListener(this);
		tvForward = (ImageView) findViewById(R.id.tvForward);
		tvForward.setTag(FORWARD);
		tvForward.setOnClickListener(this);
		tvFav = (ImageView) findViewById(R.id.tvFav);
		tvFav.setTag(FAV);
		tvFav.setOnClickListener(this);
		tvMore = (ImageView) findViewById(R.id.tvMore);
		tvMore.setTag(MORE);
		tvMore.setOnClickListener(this);

		// A new Handler replaces the old one each time init runs, so messages sent afterwards go
		// to this instance.
		handler = new Handler()
		{
			public void handleMessage(Message msg)
			{
				super.handleMessage(msg);
				switch (msg.what)
				{
					case 1:
						progressDialog.dismiss();
						Toast.makeText(WeiboInfoActivity.this, "收藏成功", 3000).show();
						break;
					case 2:
						// Message 2 runs init again, which binds all views again and installs a
						// new handler.
						init();
						break;
					case 3:
						progressDialog.dismiss();
						Toast.makeText(WeiboInfoActivity.this, "已取消收藏", 3000).show();
						break;
				}
			}
		};

		linearLayout = (LinearLayout) findViewById(R.id.tweet_main_linear_view);
		// On a repeat init, footView is taken out of the main linear layout before the views are
		// bound again.
		if (footViewFlag > 0)
		{
			linearLayout.removeView(footView);
		}
		else
		{
			footViewFlag += 1;
		}

		// The whole container around the comment count takes the tap, not just the text.
		pinglunlayout = (RelativeLayout) tweet_pinglun.getParent();
		pinglunlayout.setOnClickListener(new View.OnClickListener()
		{
			public void onClick(View v)
			{
				if (!clickFlag)
				{
					footView = new View(WeiboInfoActivity.this);
					footView = inf.inflate(R.layout.moreitemsview, null);
					TextView floorInfo = (TextView) footView.findViewById(R.id.tvitemtitle);
					floorInfo.setText("更多");
					footView.setOnClickListener(new View.OnClickListener()
					{
						public void onClick(View v)
						{
						}
					});
					clickFlag = true;
				}
			}
		});

		// 屏幕分辨率调整
		if (screenHeight != Util.baseHeight || screenWidth != Util.baseWidth)
		{
			toplayout = (RelativeLayout) findViewById(R.id.detailweibo_toplayout);
			LinearLayout.LayoutParams toplayoutll = (LinearLayout.LayoutParams) toplayout.getLayoutParams();
			// Heights are given in base-screen pixels and scaled by RatioV; with RatioV = 1.5 this
			// bar becomes 120 px.
			toplayoutll.height = (int) (80 * RatioV);

			ScrollView scrollview = (ScrollView) findViewById(R.id.tweet_main_view);
			RelativeLayout.LayoutParams scrollviewrl = (RelativeLayout.LayoutParams) scrollview.getLayoutParams();
			scrollviewrl.height = (int) (442 * RatioV);

			RelativeLayout.LayoutParams tweet_profilerl = (RelativeLayout.LayoutParams) tweet_profile.getLayoutParams();
			tweet_profilerl.height = (int) (147 * RatioV);
			bottom_rellayout = (RelativeLayout) findViewById(R.id.detailweibo_navigation);
			bottom_linlayout = (LinearLayout) findViewById(R.id.tweet_bottom_bar);
			bottomimg = (ImageView) findViewById(R.id.detailweibo_bottombg);
			bottomlin1 = (LinearLayout) findViewById(R.id.detailweibo_bottom_lin1);
			bottomlin2 = (LinearLayout) findViewById(R.id.detailweibo_bottom_lin2);
			bottomlin3 = (LinearLayout) findViewById(R.id.detailweibo_bottom_lin3);
			bottomlin4 = (LinearLayout) findViewById(R.id.detailweibo_bottom_lin4);
			bottomlin5 = (LinearLayout) findViewById(R.id.detailweibo_bottom_lin5);

			RelativeLayout.LayoutParams bottomimgll = (RelativeLayout.LayoutParams) bottomimg.getLayoutParams();
			bottomimgll.height = (int) (80 * RatioV);

			RelativeLayout.LayoutParams bottom_linlayoutll = (RelativeLayout.LayoutParams) bottom_linlayout
					.getLayoutParams();
			bottom_linlayoutll.height = (int) (85 * RatioV);

			RelativeLayout.LayoutParams bottom_rellayoutll = (RelativeLayout.LayoutParams) bottom_rellayout
					.getLayoutParams();
			bottom_rellayoutll.height = (int) (90 * RatioV);

			// Five equal bottom slots of matching height; a 480 px wide screen gives 96 px each.
			// One params instance is shared by all five.
			LinearLayout.LayoutParams layout = new LinearLayout.LayoutParams((int) (screenWidth / 5), LinearLayout.LayoutParams.MATCH_PARENT);
			layout.gravity = Gravity.CENTER_HORIZONTAL;
			bottomlin1.setLayoutParams(layout);
			bottomlin2.setLayoutParams(layout);
			bottomlin3.setLayoutParams(layout);
			bottomlin4.setLayoutParams(layout);
			bottomlin5.setLayoutParams(layout);
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		// Back always closes the screen and consumes the key.
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			finish();
			return true;
		}
		else if (keyCode == KeyEvent.KEYCODE_MENU && flag)
		{
			// Menu opens the popup only while flag is true.
			flag = false;
			caidan();
		}
		else
		{
			// Reached by any other key, and by menu when flag is already false, so a second menu
			// press closes an open popup.
			flag  = true;
			if (pop != null)
			{
				pop.dismiss();
			}
		}
		return false;
	}

	public void caidan()
	{
		inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);
		layout = inflater.inflate(R.layout.weibo_more, null);
		img2 = (TextView) layout.findViewById(R.id.weibo_more_report);
		img3 = (TextView) layout.findViewById(R.id.weibo_more_cancel);
		// The popup size is a fixed 480 by 170 px and is not scaled by Ratio or RatioV.
		pop = new PopupWindow(layout, 480, 170);
		pop.showAtLocation(getWindow().getDecorView(), Gravity.CENTER, 20, 600);
		// Called after showAtLocation on the same window.
		pop.showAsDropDown(layout);

		img2.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View v)
			{
				// Choosing any of these four reasons only shows a confirmation toast.
				final String[] menuItem = {"内容涉及色情或暴力", "政治反动举报", "内容可能侵权", "内容涉及其他违规事项"};
				new AlertDialog.Builder(WeiboInfoActivity.this).setTitle("举报原因").setItems(menuItem,
						new DialogInterface.OnClickListener()
						{
							public void onClick(DialogInterface dialog, int which)
							{
								Toast.makeText(WeiboInfoActivity.this, "举报成功！", 2000).show();
							}
						}).show();
			}
		});

		try
		{
			img3.setOnClickListener(new View.OnClickListener()
			{

				@Override
				public void onClick(View v)
				{
					// Resets the guard so the menu key or the more button can open the popup
					// again.
					flag = true;
					if (pop != null)
					{
						pop.dismiss();
					}
				}
			});
		}
		catch (Exception e)
		{
		}
	}

	Handler handler;

	/**
	 * Sends no network request; it toggles collectFlag and reports the new state to the handler.
	 */
	class HttpThread extends Thread
	{
		@Override
		public void run()
		{
			super.run();
			// Starting from false, the first FAV tap sends 1 ("added") and the second sends 3
			// ("removed").
			if (!collectFlag)
			{
				collectFlag = true;
				handler.sendEmptyMessage(1);
			}
			else
			{
				collectFlag = false;
				handler.sendEmptyMessage(3);

			}
		}
	}

	public void refresh(Object... param)
	{
	}

	/**
	 * Started by the REFRESH button; run does nothing beyond calling Thread.run.
	 */
	class Refresh extends Thread
	{
		public void run()
		{
			super.run();
		}
	}

	/**
	 * Its run, like Refresh's, only calls Thread.run.
	 */
	class CommentThread extends Thread
	{
		public void run()
		{
			super.run();
		}
	}

	/**
	 * Passes every message to the base Handler and does nothing else with it.
	 */
	private Handler commentHandler = new Handler()
	{
		public void handleMessage(Message msg)
		{
			super.handleMessage(msg);

		}
	};

}
