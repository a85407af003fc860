/*
 * Tests for the settings screen, which opens from the home screen's Menu-key popup. They also
 * cover how root reads a stored choice back at startup, and how the back key asks before quitting.
 * The tests set shared static fields (Util.zhendong, Util.uid, DownloadService.state and
 * DownloadService.list) before an activity starts, because the activities read them at that point.
 * The tests idle the main looper themselves, so posted and delayed work, such as the brightness
 * bar hiding, runs at a point the test chooses. Every screen after the first is reached by reading
 * the intent the previous one started.
 */
package com.ixbevel.ishangman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import com.ixbevel.ishangman.data.DBbean.shangManDownload;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Map;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

public class SettingsTest extends AppTest {

	/** 设置 in the Menu-key popup of the home screen, started. */
	private static ActivityController<MenuActivity> openSettings() {
		Boutique home = launch(Boutique.class, null);
		// Only a key-down is sent, and the popup in home.pop must be open after it, because the
		// next line reads its content view directly.
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		home.pop.getContentView().findViewById(R.id.iv4).performClick();
		// getNextStartedActivity only reports the intent, so MenuActivity is built from it by
		// hand. setup() then takes the activity through create, start, resume and visible.
		Intent next = shadowOf(home).getNextStartedActivity();
		assertEquals(MenuActivity.class.getName(), next.getComponent().getClassName());
		return Robolectric.buildActivity(MenuActivity.class, next).setup();
	}

	/**
	 * Storage is granted only when root actually asked for a permission, so the helper works
	 * whether or not the grant already happened.
	 */
	private void startRoot() {
		root splash = Robolectric.buildActivity(root.class).setup().get();
		if (shadowOf(splash).getLastRequestedPermission() != null) grantStorage(splash);
	}

	private static MenuActivity settings() {
		return openSettings().get();
	}

	/**
	 * A down then an up at the same x, 10 ms apart, with y fixed at 1 and meta state 0. A SeekBar
	 * moves its progress from touch events, which performClick would not do.
	 */
	private static void tap(View v, float x) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_UP, x, 1, 0));
	}

	private static String text(android.app.Activity a, int id) {
		return ((TextView) a.findViewById(id)).getText().toString();
	}

	private Vibrator vibrator() {
		return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	@Test
	public void brightnessFollowsTheBarAndVibrationIsKeptForTheNextStart() {
		// This is set before the screen opens, because the box's initial check and the vibration
		// pattern asserted below depend on it.
		Util.zhendong = true;
		ActivityController<MenuActivity> screen = openSettings();
		MenuActivity menu = screen.get();
		CheckBox check = menu.findViewById(R.id.check1);
		assertTrue(check.isChecked());
		// Pattern {0, 50} means no delay, then 50 ms of vibration.
		assertArrayEquals("a short pulse", new long[] {0, 50}, shadowOf(vibrator()).getPattern());

		menu.findViewById(R.id.liangdu).performClick();
		// Work posted by the click runs here, before the bar's visibility is read.
		shadowOf(Looper.getMainLooper()).idle();
		SeekBar bar = menu.findViewById(R.id.sb);
		assertEquals(View.VISIBLE, bar.getVisibility());
		menu.findViewById(R.id.about).performClick();
		// A null next intent proves the About row's click started nothing while the bar was up.
		assertNull("rows are locked while the bar shows", shadowOf(menu).getNextStartedActivity());
		// The last pixel of the bar must give brightness 1f, which fixes the scale used below:
		// brightness is progress / 255.
		tap(bar, bar.getWidth() - 1);
		assertEquals("the bar's end is full brightness", 1f, menu.getWindow().getAttributes().screenBrightness, 0.001f);
		tap(bar, bar.getWidth() / 2f);
		// The middle tap sets some progress, such as 128, which must give 128 / 255 ≈ 0.502 as the
		// window brightness.
		int level = bar.getProgress();
		// Requiring more than 1 rules out a tap that left the bar at its start, where the ratio
		// check below would prove little.
		assertTrue(level > 1);
		assertEquals(level / 255f, menu.getWindow().getAttributes().screenBrightness, 0.001f);
		// One second of looper time with no touches passes, after which the bar must have been
		// hidden.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.GONE, bar.getVisibility());

		// Unchecking the box must cancel any running vibration.
		check.performClick();
		assertTrue(shadowOf(vibrator()).isCancelled());
		// Brightness is read only after pause, the point by which the level must be stored. The
		// default -1 makes a value that was never written fail the check.
		screen.pause();
		assertEquals("kept in the system setting", level, Settings.System.getInt(app.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS, -1));
		// A fresh settings screen must start its bar at the stored level rather than at a default.
		assertEquals("the next settings screen starts there", level, settings().<SeekBar>findViewById(R.id.sb).getProgress());

		// After the box was unchecked, root's start must set Util.zhendong false from the stored
		// choice. The assertion message notes it would be on if nothing were stored.
		startRoot();
		assertFalse("root reads the choice back (unset, it would be on)", Util.zhendong);
		((CheckBox) settings().findViewById(R.id.check1)).performClick();
		// The field is forced to false after the box is checked again, so the true asserted next
		// can only come from root reading what was stored.
		Util.zhendong = false;
		startRoot();
		assertTrue(Util.zhendong);
	}

	@Test
	public void updateCheckComparesTheServicesVersionWithTheApps() {
		MenuActivity menu = settings();
		menu.findViewById(R.id.gengxin).performClick();
		assertEquals("该版本为最新版本！", ShadowToast.getTextOfLatestToast());

		// The installed package's versionCode is changed in place. At 0 it is below the service's
		// version, so the same click now reports a newer version, while the first click, made with
		// the app's own code, reported it as current.
		shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionCode = 0;
		menu.findViewById(R.id.gengxin).performClick();
		assertEquals("有新版本，请及时更新！", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void feedbackIsSentWithTheNameOrAnonymouslyButNeverEmpty() {
		MenuActivity menu = settings();
		menu.findViewById(R.id.bug).performClick();
		Feedback form = follow(menu, Feedback.class);
		form.findViewById(R.id.img_submit).performClick();
		assertEquals("请填写反馈信息。", ShadowToast.getTextOfLatestToast());
		assertTrue(service.feedback.isEmpty());

		((EditText) form.findViewById(R.id.et_message)).setText("希望多更新 & 出#2");
		((EditText) form.findViewById(R.id.et_uname)).setText("reader 2");
		form.findViewById(R.id.img_submit).performClick();
		assertEquals("反馈成功。", ShadowToast.getTextOfLatestToast());
		assertTrue(form.isFinishing());

		menu.findViewById(R.id.bug).performClick();
		form = follow(menu, Feedback.class);
		((EditText) form.findViewById(R.id.et_message)).setText("很好看");
		form.findViewById(R.id.img_submit).performClick();
		assertEquals(2, service.feedback.size());
		Map<String, String> named = service.feedback.get(0), anonymous = service.feedback.get(1);
		// The named entry carries the typed name and uid "0".
		assertEquals("希望多更新 & 出#2|reader 2|0", named.get("content") + "|" + named.get("username") + "|" + named.get("uid"));
		// With the name field left empty, the username sent is "匿名".
		assertEquals("很好看|匿名", anonymous.get("content") + "|" + anonymous.get("username"));
	}

	@Test
	public void aboutAndHelpShowTheirTextsAndCloseByTheirBackButton() {
		Util.uid = 1;
		MenuActivity menu = settings();
		menu.findViewById(R.id.about).performClick();
		HelpAbout about = follow(menu, HelpAbout.class);
		assertEquals("关于|尚漫简介|版权说明", text(about, R.id.helpabout_title) + "|" + text(about, R.id.helpabout_text_title1) + "|" + text(about, R.id.helpabout_text_title2));
		assertTrue(text(about, R.id.helpabout_text_content1).startsWith("ｉ尚漫网站"));
		// About fills two titles but hides the second content view, while Help shows the third
		// content view.
		assertEquals(View.GONE, about.findViewById(R.id.helpabout_text_content2).getVisibility());
		about.findViewById(R.id.helpabout_back).performClick();
		assertTrue(about.isFinishing());

		menu.findViewById(R.id.help).performClick();
		HelpAbout help = follow(menu, HelpAbout.class);
		assertEquals("帮助|如何使用", text(help, R.id.helpabout_title) + "|" + text(help, R.id.helpabout_text_title1));
		assertEquals("full-width letters shown as plain ones", "◎点击menu键,可以通过“收藏”将漫画存放至“我的书架”", text(help, R.id.helpabout_text_content3));
		assertEquals(View.VISIBLE, help.findViewById(R.id.helpabout_text_content3).getVisibility());
	}

	@Test
	public void backAsksBeforeQuittingAndQuittingPausesTheDownloads() {
		// Two queued downloads, one "downloading" and one "wait". The activity manager is also
		// made to report DownloadService as running, so home treats downloads as active when
		// quitting.
		DownloadService.state = 0;
		DownloadService.list = new ArrayList<shangManDownload>();
		for (String state : new String[] {"downloading", "wait"}) {
			shangManDownload d = new shangManDownload();
			d.setState(state);
			DownloadService.list.add(d);
		}
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, DownloadService.class);
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));

		Boutique home = launch(Boutique.class, null);
		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("提示", shadowOf(quit).getTitle().toString());
		// Cancelling closes the dialog and must leave the activity, the process and every download
		// state untouched.
		quit.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(quit.isShowing());
		assertFalse(home.isFinishing() || ShadowProcess.wasKilled(android.os.Process.myPid()));
		assertEquals("downloading", DownloadService.list.get(0).getState());

		home.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Confirming sets every listed download to "pause", sets DownloadService.state to 100 and
		// kills the process.
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("pause pause", DownloadService.list.get(0).getState() + " " + DownloadService.list.get(1).getState());
		assertEquals(100, DownloadService.state);
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
	}
}
