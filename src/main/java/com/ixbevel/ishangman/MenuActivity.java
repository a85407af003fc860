/*
 * Settings menu screen that scales its rows to the display and shows a seek bar for changing
 * window brightness. It also toggles a short vibration pulse, checks a remote version code, and
 * opens the feedback, about and help screens. onCreate computes two scale ratios, resizes views,
 * seeds the bar from the system brightness setting and wires the listeners. Dragging the bar
 * applies brightness to this window at once; releasing it queues a handler message that hides the
 * panel a second later, and onPause writes the last value back to the system setting. While the
 * panel is shown, downliangdu blocks all other row clicks.
 */
package com.ixbevel.ishangman;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.Display;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.view.WindowManager;
import android.widget.AbsoluteLayout;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.IOException;

import org.apache.http.client.ClientProtocolException;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the click listener itself, so one onClick serves every row and tells them apart by
 * comparing the clicked view with each field.
 */
public class MenuActivity extends Activity implements View.OnClickListener {

	LinearLayout liangduLayout;
	LinearLayout ll_zhendong;
	LinearLayout ll_zhendong_show;
	LinearLayout ll_zhendong_set;
	LinearLayout gengxinLayout;
	LinearLayout bugLayout;
	LinearLayout aboutLayout;
	LinearLayout helpLayout;
	LinearLayout backLayout;
	LinearLayout sumset;
	AbsoluteLayout al;
	TextView tv_liangdu;
	TextView tv_liangdu_set;
	TextView tv_zhendong;
	TextView tv_zhendong_tishi;
	TextView tv_update_show;
	TextView tv_update_set;
	TextView tv_bug_show;
	TextView tv_bug_set;
	TextView tv_about_show;
	TextView tv_about_set;
	TextView tv_help_show;
	TextView tv_help_set;
	CheckBox checkBox1;
	CheckBox checkBox2;
	ImageView seekimg;
	Vibrator vibrator;

	Intent intent;

	SeekBar sb;
	/**
	 * Last brightness in the 0..255 range: it starts from the system setting, follows every bar
	 * change and is written to the system in onPause.
	 */
	int brightness;
	ContentResolver resolver;
	/**
	 * Set by a liangdu row click that opens the panel and cleared only by handler message 0; while
	 * it is true, onClick ignores every row.
	 */
	boolean downliangdu;
	AbsoluteLayout bg;

	/**
	 * Horizontal and vertical scale of this screen against Util.baseWidth and Util.baseHeight; a
	 * screen half the base width gives Ratio 0.5.
	 */
	public float RatioV;
	public float Ratio;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.menulayout);

		bg = (AbsoluteLayout) findViewById(R.id.bg);

		sumset = (LinearLayout) findViewById(R.id.sumset);

		WindowManager windowManager = getWindowManager();
		Display display = windowManager.getDefaultDisplay();
		float screenWidth = display.getWidth();
		float screenHeight = display.getHeight();
		Ratio = screenWidth / Util.baseWidth;
		RatioV = screenHeight / Util.baseHeight;

		resolver = getContentResolver();

		liangduLayout = (LinearLayout) findViewById(R.id.liangdu);
		gengxinLayout = (LinearLayout) findViewById(R.id.gengxin);

		tv_liangdu = (TextView) findViewById(R.id.tv_liangdu);
		tv_liangdu_set = (TextView) findViewById(R.id.tv_liangdu_set);

		al = (AbsoluteLayout) findViewById(R.id.al);

		ll_zhendong = (LinearLayout) findViewById(R.id.ll_zhendong);
		ll_zhendong_show = (LinearLayout) findViewById(R.id.ll_zhendong_show);
		ll_zhendong_set = (LinearLayout) findViewById(R.id.ll_zhendong_set);

		tv_zhendong = (TextView) findViewById(R.id.tv_zhendong);
		tv_zhendong_tishi = (TextView) findViewById(R.id.tv_zhendong_tishi);

		tv_update_show = (TextView) findViewById(R.id.tv_update_show);
		tv_update_set = (TextView) findViewById(R.id.tv_update_set);

		tv_bug_show = (TextView) findViewById(R.id.tv_bug_show);
		tv_bug_set = (TextView) findViewById(R.id.tv_bug_set);

		tv_about_show = (TextView) findViewById(R.id.tv_about_show);
		tv_about_set = (TextView) findViewById(R.id.tv_about_set);

		tv_help_show = (TextView) findViewById(R.id.tv_help_show);
		tv_help_set = (TextView) findViewById(R.id.tv_help_set);

		bugLayout = (LinearLayout) findViewById(R.id.bug);
		aboutLayout = (LinearLayout) findViewById(R.id.about);
		helpLayout = (LinearLayout) findViewById(R.id.help);

		liangduLayout.setOnClickListener(this);
		gengxinLayout.setOnClickListener(this);
		bugLayout.setOnClickListener(this);
		aboutLayout.setOnClickListener(this);
		helpLayout.setOnClickListener(this);

		checkBox1 = (CheckBox) findViewById(R.id.check1);

		seekimg = (ImageView) findViewById(R.id.seekimg);

		sb = (SeekBar) findViewById(R.id.sb);

		// Shrinks rows, text sizes and margins when either axis is smaller than the base. With
		// Ratio 0.5 a text size of 36 becomes 18, and with RatioV 0.5 a row of 94 * RatioV + 10 is
		// 57 pixels high, because the 10 is added after scaling.
		if (Ratio < 1.0 || RatioV < 1.0) {

			liangduLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (94 * RatioV + 10)));

			tv_liangdu.setTextSize((float) (36.0 * Ratio));
			// Margins are edited on the view's own params object rather than a new one, so the
			// params the layout gave it otherwise stay as they were.
			LayoutParams lp = tv_liangdu.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);
			((LinearLayout.LayoutParams) lp).topMargin = (int) (5 * RatioV);

			tv_liangdu_set.setTextSize((float) (22.0 * Ratio));
			lp = tv_liangdu_set.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);

			// The panel container is 724 base units tall, and the slider image and the bar are
			// placed at scaled absolute coordinates inside it.
			al.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, (int) (724 * RatioV), 0, 0));
			lp = seekimg.getLayoutParams();
			((AbsoluteLayout.LayoutParams) lp).x = 0;
			((AbsoluteLayout.LayoutParams) lp).y = (int) (400 * RatioV);
			((AbsoluteLayout.LayoutParams) lp).width = (int) (480 * Ratio);
			((AbsoluteLayout.LayoutParams) lp).height = (int) (210 * RatioV);
			seekimg.setLayoutParams((android.widget.AbsoluteLayout.LayoutParams) lp);

			lp = sb.getLayoutParams();
			((AbsoluteLayout.LayoutParams) lp).x = (int) (130 * Ratio);
			((AbsoluteLayout.LayoutParams) lp).y = (int) (500 * RatioV);
			((AbsoluteLayout.LayoutParams) lp).width = (int) (280 * Ratio);
			((AbsoluteLayout.LayoutParams) lp).height = (int) (30 * RatioV);
			sb.setLayoutParams((android.widget.AbsoluteLayout.LayoutParams) lp);
			// The bar keeps the brightness range 0..255 (progress / 255 is applied), whatever the
			// screen.
			sb.setMax(255);

			ll_zhendong.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (94 * RatioV + 10)));
			ll_zhendong_show.setLayoutParams(new LinearLayout.LayoutParams((int) (380 * Ratio), (int) (94 * RatioV + 10)));
			ll_zhendong_set.setLayoutParams(new LinearLayout.LayoutParams((int) (100 * Ratio), (int) (94 * RatioV + 10)));

			tv_zhendong.setTextSize((float) (36.0 * Ratio));
			lp = tv_zhendong.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);
			((LinearLayout.LayoutParams) lp).topMargin = (int) (5 * Ratio);

			tv_zhendong_tishi.setTextSize((float) (22.0 * Ratio));
			lp = tv_zhendong_tishi.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);

			lp = checkBox1.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (23 * Ratio);
			((LinearLayout.LayoutParams) lp).topMargin = (int) (10 * Ratio);

			gengxinLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (94 * RatioV + 10)));

			tv_update_show.setTextSize((float) (36.0 * Ratio));
			lp = tv_update_show.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);
			((LinearLayout.LayoutParams) lp).topMargin = (int) (5 * Ratio);

			tv_update_set.setTextSize((float) (22.0 * Ratio));
			lp = tv_update_set.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);

			bugLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (94 * RatioV + 10)));

			tv_bug_show.setTextSize((float) (36.0 * Ratio));
			lp = tv_bug_show.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);
			((LinearLayout.LayoutParams) lp).topMargin = (int) (5 * Ratio);

			tv_bug_set.setTextSize((float) (22.0 * Ratio));
			lp = tv_bug_set.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);

			aboutLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (94 * RatioV + 10)));

			tv_about_show.setTextSize((float) (36.0 * Ratio));
			lp = tv_about_show.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);
			((LinearLayout.LayoutParams) lp).topMargin = (int) (5 * Ratio);

			tv_about_set.setTextSize((float) (22.0 * Ratio));
			lp = tv_about_set.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);

			helpLayout.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, (int) (94 * RatioV + 10)));

			tv_help_show.setTextSize((float) (36.0 * Ratio));
			lp = tv_help_show.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);
			((LinearLayout.LayoutParams) lp).topMargin = (int) (5 * Ratio);

			tv_help_set.setTextSize((float) (22.0 * Ratio));
			lp = tv_help_set.getLayoutParams();
			((LinearLayout.LayoutParams) lp).leftMargin = (int) (20 * Ratio);

		}

		// Also runs for larger screens. If one ratio is below 1 and the other above 1, both blocks
		// run and this one applies the same panel geometry again. Only the bar's position and
		// height are scaled here; its width stays as the layout set it.
		if (Ratio > 1.0 || RatioV > 1.0) {

			al.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT, (int) (724 * RatioV), 0, 0));
			LayoutParams lp = seekimg.getLayoutParams();
			((AbsoluteLayout.LayoutParams) lp).x = 0;
			((AbsoluteLayout.LayoutParams) lp).y = (int) (400 * RatioV);
			((AbsoluteLayout.LayoutParams) lp).width = (int) (480 * Ratio);
			((AbsoluteLayout.LayoutParams) lp).height = (int) (210 * RatioV);
			seekimg.setLayoutParams((android.widget.AbsoluteLayout.LayoutParams) lp);

			lp = sb.getLayoutParams();
			((AbsoluteLayout.LayoutParams) lp).x = (int) (130 * Ratio);
			((AbsoluteLayout.LayoutParams) lp).y = (int) (500 * RatioV);
			((AbsoluteLayout.LayoutParams) lp).height = (int) (30 * RatioV);
			sb.setLayoutParams((android.widget.AbsoluteLayout.LayoutParams) lp);

		}

		// Seeds the bar from the system-wide setting; if that setting is missing, getBrightness
		// yields 0.
		brightness = getBrightness();
		sb.setProgress(brightness);

		sb.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
				// Hides the panel one second after the finger lifts, through message 0 in the
				// handler below.
				handler.sendEmptyMessageDelayed(0, 1000);
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				brightness = progress;

				// Progress 0 and 1 still update brightness, and so what onPause saves, but they
				// are not applied to the window.
				if (progress > 1) {
					setBrightness(MenuActivity.this, progress);
				}

			}
		});

		// When the shared flag is on, opening the menu gives one vibration pulse.
		if (Util.zhendong) {
			checkBox1.setChecked(true);
			zhendong();
		} else {
			checkBox1.setChecked(false);

			if (vibrator != null) {
				vibrator.cancel();
				vibrator = null;
			}

		}

		checkBox1.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

			public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
				// Turning the box on sets the shared flag and vibrates once as feedback. Turning
				// it off cancels any pulse still running and drops the vibrator reference.
				if (checkBox1.isChecked()) {
					Util.zhendong = true;
					zhendong();

				} else {
					Util.zhendong = false;
					if (vibrator != null) {
						vibrator.cancel();
						vibrator = null;
					}
				}
				// root reads this choice at the next start.
				getSharedPreferences("shangman", MODE_PRIVATE).edit().putBoolean("isZhenDong", Util.zhendong).commit();
			}
		});

	}

	private int getBrightness() {
		try {
			// Reads the system-wide setting, not this window's own override.
			return Settings.System.getInt(getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
		} catch (Settings.SettingNotFoundException e) {
			return 0;
		}
	}

	/**
	 * Writes the value into the system settings and notifies observers of that setting's URI, so
	 * they see the change.
	 */
	public static void saveBrightness(ContentResolver resolver, int brightness) {
		Uri uri = Settings.System.getUriFor(Settings.System.SCREEN_BRIGHTNESS);
		Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, brightness);
		resolver.notifyChange(uri, null);
	}

	public static void setBrightness(Activity activity, int brightness) {
		WindowManager.LayoutParams lp = activity.getWindow().getAttributes();
		// Maps 0..255 onto the window's 0..1 range, so progress 128 gives about 0.502; this
		// changes only this activity's window.
		lp.screenBrightness = Float.valueOf(brightness) * (1f / 255f);
		activity.getWindow().setAttributes(lp);
	}

	public void zhendong() {
		if (Util.zhendong) {
			vibrator = (Vibrator) getSystemService(VIBRATOR_SERVICE);

			// No initial delay, then 50 ms on; repeat index -1 plays the pattern once.
			long[] pattern = { 0, 50 };
			vibrator.vibrate(pattern, -1);
		}
	}

	@Override
	public void onClick(View v) {

		// Every branch also requires the panel to be hidden, so taps while the bar is visible do
		// nothing.
		if (v == liangduLayout && !downliangdu) {

			downliangdu = true;

			al.setVisibility(View.VISIBLE);
			seekimg.setVisibility(View.VISIBLE);
			sb.setVisibility(View.VISIBLE);

		} else if (v == gengxinLayout && !downliangdu) {
			// The version check runs synchronously inside this click, so the toasts below appear
			// only after the network call returns.
			Toast.makeText(this, "检测新版本，请稍后！", 1000).show();

			String verString = "";
			try {
				verString = JSONProvider.getJSONData("http://api.comics-app.example/member/member_controller/get_version_code/", "");
			} catch (ClientProtocolException e1) {
				e1.printStackTrace();
			} catch (IOException e1) {
				e1.printStackTrace();
			}

			JSONObject jo = null;
			int localverCode = 0;
			try {
				// If the fetch failed, verString is still empty and this throws JSONException: the
				// check failed.
				jo = new JSONObject(verString);
				PackageInfo info = getPackageManager().getPackageInfo(getPackageName(), 0);
				localverCode = info.versionCode;
				// A remote verCode equal to or below the installed versionCode counts as current:
				// remote 5 against local 5 takes the first toast, remote 6 the second.
				if (jo.getInt("verCode") <= localverCode) {
					Toast.makeText(this, "该版本为最新版本！", 2000).show();
				} else {
					Toast.makeText(this, "有新版本，请及时更新！", 2000).show();
				}
			} catch (JSONException e2) {
				Toast.makeText(this, "检测失败，请稍后再试", 2000).show();
				e2.printStackTrace();
			} catch (Exception ee) {
				ee.printStackTrace();
			}

		} else if (v == bugLayout && !downliangdu) {
			intent = new Intent(this, Feedback.class);
			// key chooses the content in the target screen; HelpAbout gets 1 from the about row
			// and 2 from the help row.
			intent.putExtra("key", 1);
			startActivity(intent);
		} else if (v == aboutLayout && !downliangdu) {
			intent = new Intent(this, HelpAbout.class);
			intent.putExtra("key", 1);
			startActivity(intent);
		} else if (v == helpLayout && !downliangdu) {
			intent = new Intent(this, HelpAbout.class);
			intent.putExtra("key", 2);
			startActivity(intent);
		} else if (v == backLayout && !downliangdu) {
		}

	}

	@Override
	protected void onPause() {
		super.onPause();
		// Saves on every pause even if the bar was never moved, in which case the value read at
		// creation is written back.
		saveBrightness(getContentResolver(), brightness);
	}

	/**
	 * Created along with the activity on its thread, so handleMessage may touch views; message 0
	 * closes the brightness panel and makes the other rows clickable again.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 0:
				al.setVisibility(View.GONE);
				seekimg.setVisibility(View.GONE);
				sb.setVisibility(View.GONE);
				downliangdu = false;
				break;
			default:
				break;
			}
		}
	};

	final int COMMON_DIALOG = 1;

	@Override
	protected Dialog onCreateDialog(int id) {
		// Builds the dialog for id 1 with two buttons whose listeners are empty, so either one
		// just closes it; other ids give null.
		Dialog dialog = null;
		switch (id) {
		case COMMON_DIALOG:
			AlertDialog.Builder b = new AlertDialog.Builder(this);
			b.setTitle(R.string.dialogTitle);
			b.setMessage(R.string.dialogMessage);
			b.setPositiveButton(R.string.dialogOk, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			b.setNegativeButton(R.string.dialogCancel, new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
				}
			});
			dialog = b.create();
			break;
		}
		return dialog;
	}
}
