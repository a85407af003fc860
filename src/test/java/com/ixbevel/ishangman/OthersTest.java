/*
 * Robolectric tests that drive the Read page reader, Directory and WeiboInfoActivity with touches,
 * clicks and key events. They then check on-screen text, toasts, the Intents each screen asks to
 * start, and page images written under the external storage folder ShangMan/MH. The private
 * helpers build gestures on the decor view, advance the paused main looper, and combine these
 * checks into wait conditions. Before the clock is moved, the auto-paging tests wait for
 * Read.HttpThread and Read.ImageThread, and the two tests that leave the static Util.time at
 * another value reset it to 2 in a finally block.
 */
package com.ixbevel.ishangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.ixbevel.ishangman.weibo.WeiboInfoActivity;

import java.io.File;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class OthersTest extends AppTest {

	/**
	 * A page counts as cached once a PNG named after it exists: "1011_1" is looked up as
	 * ShangMan/MH/1011_1.png under external storage. Only the file's presence is checked, not its
	 * content.
	 */
	private static boolean cached(String page) {
		return new File(Environment.getExternalStorageDirectory(), "ShangMan/MH/" + page + ".png").exists();
	}

	/**
	 * Moves the paused main looper's clock forward by ms and runs whatever falls due in that span,
	 * so posted timers and delayed callbacks fire without real waiting.
	 */
	private static void idle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** The activity that from asked to start, not started. */
	private static Intent started(Activity from, Class<?> cls) {
		// getNextStartedActivity takes the Intent off the shadow's queue, so each call consumes
		// one start request.
		Intent next = shadowOf(from).getNextStartedActivity();
		// If nothing was started, next is null and getComponent throws, which fails the test just
		// as a wrong class would.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/** A finger down at x, held for ms, moved to x2 and lifted, on Read's page. */
	private static void gesture(Read r, float x, long ms, float x2) {
		View d = r.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// All three events share the down time t, and the move and the up are stamped ms+10 and
		// ms+20 after it. With ms 0 a tap spans 20 ms, while the long press holds for 1000 ms. The
		// move sits halfway, so gesture(r, 280, 0, 40) moves through x 160.
		MotionEvent[] e = { MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 200, 0),
				MotionEvent.obtain(t, t + ms + 10, MotionEvent.ACTION_MOVE, (x + x2) / 2, 200, 0),
				MotionEvent.obtain(t, t + ms + 20, MotionEvent.ACTION_UP, x2, 200, 0) };
		d.dispatchTouchEvent(e[0]);
		// The clock runs while the finger is still down, so callbacks the down posted with a delay
		// fall due during the hold, not after the lift.
		idle(ms);
		// A tap, where x2 equals x, sends no move, so its up follows the down at the same spot.
		if (x2 != x) d.dispatchTouchEvent(e[1]);
		d.dispatchTouchEvent(e[2]);
		// Runs what the gesture posted to the main looper, so the caller's assertions see its
		// effect.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Waits until a new picture shows, page is cached, and the look-ahead thread is done with it. */
	private static void waitPage(Read r, Drawable before, String page, boolean last) throws Exception {
		// Identity with before is checked, not just a non-null drawable, because the old picture
		// stays in place while the next one loads. Passing last skips the bitmap comparison; it is
		// used for a chapter's final page.
		waitFor(page, () -> r.imageView.getDrawable() != null && r.imageView.getDrawable() != before && cached(page)
				&& (last || r.bitmap != r.zoomBitmap));
	}

	@Test
	public void readShowsTheChapterTurnsItsPagesAndLinksToDirectoryAndTheEnd() throws Exception {
		// These statics are read by the reader and persist between tests, so they are set here
		// rather than relying on what an earlier test left.
		Util.time = 2;
		MulitPointTouchListener.Longbutton = true;
		MulitPointTouchListener.tanchu = false;
		Read r = launch(Read.class, new Intent().putExtra("id", "1011"));
		waitPage(r, null, "1011_1", false);
		assertEquals("1/3", r.textbuttom.getText().toString());
		assertEquals("烈焰拳士--第1话", r.texttop.getText().toString());
		Drawable first = r.imageView.getDrawable();
		gesture(r, 300, 0, 300); // a tap on the right third
		waitPage(r, first, "1011_2", false);
		assertEquals("2/3", r.textbuttom.getText().toString());
		Drawable second = r.imageView.getDrawable();
		gesture(r, 280, 0, 40); // a fling to the left
		waitPage(r, second, "1011_3", true);
		assertEquals("3/3", r.textbuttom.getText().toString());

		gesture(r, 160, 1000, 160); // a long press shows the head, whose list button opens Directory
		assertEquals(View.VISIBLE, r.mulutop.getVisibility());
		r.mulutop.performClick();
		Directory d = follow(r, Directory.class);
		assertEquals("101", d.getIntent().getStringExtra("id"));
		// Back on Directory does more than close it: it asks to start Opus and finishes itself,
		// both checked below.
		d.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// Chapter 1011 was opened, yet Directory and Opus both receive 101, the comic's id.
		assertEquals("101", started(d, Opus.class).getStringExtra("id"));
		assertTrue(d.isFinishing());

		// Directory was only started from r, so r is still the screen that receives this fling.
		gesture(r, 280, 0, 40); // past the last page: the end screen
		assertEquals("101", started(r, OverActivity.class).getStringExtra("id"));
		assertTrue(r.isFinishing());
	}

	@Test
	public void readAutoPagesEveryThreeSecondsAfterItsButton() throws Exception {
		Util.time = 2;
		try {
			Read r = launch(Read.class, new Intent().putExtra("id", "1021"));
			waitPage(r, null, "1021_1", false);
			waitForThreads("its look-ahead", Read.HttpThread.class, Read.ImageThread.class); // a tick starts no load while one runs
			idle(4000);
			assertEquals("off, the page stays", 0, r.picpage);
			Drawable first = r.imageView.getDrawable();
			// The button switches auto paging on, and the assertion shows it does so by raising
			// Util.time from 2 to 3.
			r.imgzidong1.performClick();
			assertEquals(3, Util.time);
			idle(2000); // the first tick shows the page again, then each tick the next
			waitFor("the tick", () -> r.picpage == 1 && r.imageView.getDrawable() != first);
			Drawable again = r.imageView.getDrawable();
			waitForThreads("its look-ahead", Read.HttpThread.class, Read.ImageThread.class);
			// One three-second period moves to 1021_2, the last page here, so waitPage is told
			// last.
			idle(3000);
			waitPage(r, again, "1021_2", true);
			waitFor("past the last", () -> r.picpage == 2);
		} finally {
			Util.time = 2;
		}
	}

	@Test
	public void readAutoPagingLoadsOnePageATimeUntilTheReaderCloses() throws Exception {
		offline();
		launch(Read.class, new Intent().putExtra("id", "1011"));
		assertEquals("no chapter, no crash", "章节加载失败", ShadowToast.getTextOfLatestToast());
		online();
		Util.time = 3;
		try {
			// A controller, unlike launch, lets the test drive pause, stop and destroy itself.
			ActivityController<Read> screen = Robolectric.buildActivity(Read.class, new Intent().putExtra("id", "1011")).setup();
			Read r = screen.get();
			waitPage(r, null, "1011_1", false);
			waitForThreads("its loads", Read.HttpThread.class, Read.ImageThread.class);
			assertEquals("the next page waits for the tick", 1, r.picpage);
			// After destroy, 4000 ms is longer than one three-second period, so a timer left
			// running would have ticked; waiting for threads afterwards also catches any load that
			// such a tick started.
			screen.pause().stop().destroy();
			idle(4000);
			waitForThreads("any load", Read.HttpThread.class, Read.ImageThread.class);
			assertEquals("no tick after the reader closed", 1, r.picpage);
		} finally {
			Util.time = 2;
		}
	}

	@Test
	public void directoryFromTheComicPageListsTheChaptersAndOpensOne() throws Exception {
		Opus opus = launch(Opus.class, new Intent().putExtra("id", "101"));
		LinearLayout grid = opus.findViewById(R.id.opus_chapter_linearlayout);
		waitFor("the comic page", () -> grid.getChildCount() > 0);
		opus.findViewById(R.id.update_directory).performClick();
		Directory d = follow(opus, Directory.class);
		assertEquals("101", d.getIntent().getStringExtra("id"));
		LinearLayout list = d.findViewById(R.id.mulu_list);
		waitFor("the chapters", () -> list.getChildCount() == 6);
		assertEquals("烈焰拳士共3涨", ((TextView) d.findViewById(R.id.mulu_title)).getText().toString());
		assertEquals("第2章    第2话  [2P]", ((TextView) list.getChildAt(2)).getText().toString());
		// The chosen row finishes Directory and starts ismRead with chapter 1012, not the Read
		// screen.
		list.getChildAt(2).performClick();
		assertTrue(d.isFinishing());
		assertEquals("1012", started(d, ismRead.class).getStringExtra("id"));
	}

	@Test
	public void weiboInfoOpensAndItsFavouriteToggles() throws Exception {
		WeiboInfoActivity w = launch(WeiboInfoActivity.class, new Intent());
		w.tvFav.performClick();
		// The two clicks must give different toasts in order, so each click flips the favourite
		// state.
		waitFor("favourited", () -> "收藏成功".equals(ShadowToast.getTextOfLatestToast()));
		w.tvFav.performClick();
		waitFor("unfavourited", () -> "已取消收藏".equals(ShadowToast.getTextOfLatestToast()));
		w.findViewById(R.id.detailweibo_title_bt_left).performClick();
		assertTrue(w.isFinishing());
	}

	@Test
	public void weiboInfoMorePopupReportsClosesAndOpensAgainOnTheMenuKey() throws Exception {
		WeiboInfoActivity w = launch(WeiboInfoActivity.class, new Intent());
		w.tvMore.performClick();
		// The latest popup is recorded on the application's shadow, hence the lookup through
		// w.getApplication().
		PopupWindow pop = shadowOf(w.getApplication()).getLatestPopupWindow();
		assertTrue(pop.isShowing());
		pop.getContentView().findViewById(R.id.weibo_more_report).performClick();
		AlertDialog reasons = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("举报原因", shadowOf(reasons).getTitle().toString());
		// Picking a reason reports at once: the toast is read right after the click, with no wait.
		shadowOf(reasons).clickOnItem(1);
		assertEquals("举报成功！", ShadowToast.getTextOfLatestToast());

		pop.getContentView().findViewById(R.id.weibo_more_cancel).performClick();
		assertFalse(pop.isShowing());
		// Menu brings up a new PopupWindow, not the one cancel hid, which assertNotSame checks.
		w.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		PopupWindow again = shadowOf(w.getApplication()).getLatestPopupWindow();
		assertNotSame(pop, again);
		assertTrue(again.isShowing());
	}
}
