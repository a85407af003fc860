/*
 * Robolectric tests for the ismRead reader, reached through Opus's chapter grid, and for
 * OverActivity, Input, Comment, bookmarks and shelf rows. Helpers send raw touch and key events to
 * the reader's decor view and find the visible page of ViewFlipper01. They also wait until the
 * bottom counter text and the SeekBar agree on an "n/N" reading. The tests check vibration
 * patterns, cached page files, dialog items, toasts and Intent extras. They also check what the
 * test service recorded (shelf, shares, comments, reads) and rows in the local user database read
 * through shangManUserDataDaoImpl. Statics such as Util.uid, Util.zhendong and Util.app are set at
 * the start of the tests that depend on them.
 */
package com.ixbevel.ishangman;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixbevel.ishangman.data.DBbean.shangManUserData;
import com.ixbevel.ishangman.data.shangManUserDataDaoImpl;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class ReaderTest extends AppTest {

	/** Opens comic's page and taps chapter n (0-based) in its chapter grid. */
	private ismRead openChapter(String comic, int n) throws Exception {
		Opus opus = launch(Opus.class, new Intent().putExtra("id", comic));
		LinearLayout grid = opus.findViewById(R.id.opus_chapter_linearlayout);
		waitFor("the chapter grid", () -> grid.getChildCount() > 0);
		// Each grid row holds four chapter cells, so chapter n sits in row n / 4 at cell n % 4;
		// for example n 5 is row 1, cell opus_chapter_item_text2.
		int[] cells = { R.id.opus_chapter_item_text1, R.id.opus_chapter_item_text2, R.id.opus_chapter_item_text3, R.id.opus_chapter_item_text4 };
		grid.getChildAt(n / 4).findViewById(cells[n % 4]).performClick();
		return follow(opus, ismRead.class);
	}

	private static void touch(View v, int action, long down, long at, float x, float y) {
		// Each event is recycled right after dispatch, returning it to the MotionEvent pool, so no
		// caller may keep it.
		MotionEvent e = MotionEvent.obtain(down, at, action, x, y, 0);
		v.dispatchTouchEvent(e);
		e.recycle();
	}

	/** A finger down at x,y, held for ms, moved to x2 in three steps, and lifted. */
	private static void gesture(ismRead r, float x, float y, long ms, float x2) {
		View d = r.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		touch(d, MotionEvent.ACTION_DOWN, t, t, x, y);
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
		// Up to three moves, each a third of the way: from 160 to 190 they land at 170, 180 and
		// 190, stamped 10, 20 and 30 ms after the hold. A tap, where x2 equals x, sends none.
		for (int i = 1; i <= 3 && x2 != x; i++) touch(d, MotionEvent.ACTION_MOVE, t, t + ms + 10 * i, x + (x2 - x) * i / 3, y);
		// The up is stamped 40 ms after the hold, just after the last move.
		touch(d, MotionEvent.ACTION_UP, t, t + ms + 40, x2, y);
		// After the lift, 400 ms of clock lets callbacks posted with a delay up to that span run
		// before the caller checks.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400));
	}

	private static void key(ismRead r, int code) {
		r.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, code));
	}

	private static boolean cached(String page) {
		return new File(Environment.getExternalStorageDirectory(), "ShangMan/MH/" + page + ".png").exists();
	}

	/** The page the user sees (Robolectric's ViewFlipper keeps its own displayed index, so go by visibility). */
	private static ImageView shown(ismRead r) {
		ViewFlipper f = r.findViewById(R.id.ViewFlipper01);
		for (int i = 0; i < f.getChildCount(); i++) {
			// The first visible child wins. Null means no page is visible yet, which waitPage
			// treats as not shown.
			if (f.getChildAt(i).getVisibility() == View.VISIBLE) return (ImageView) f.getChildAt(i);
		}
		return null;
	}

	/** Waits until the counter and the seek bar read n/N and the page shown has its picture. */
	private static void waitPage(ismRead r, String counter) throws Exception {
		TextView n = r.findViewById(R.id.textbuttom);
		SeekBar bar = r.findViewById(R.id.sbbuttom);
		// The SeekBar is zero-based, so progress 1 of max 2 reads "2/3", the same string the
		// counter must show.
		waitFor("page " + counter, () -> counter.equals(n.getText().toString()) && counter.equals((bar.getProgress() + 1) + "/" + (bar.getMax() + 1))
				&& shown(r) != null && shown(r).getDrawable() != null);
	}

	/** Presses Menu and taps an item of the popup; null when no popup showed. */
	private PopupWindow menu(ismRead r, int item) {
		// The popup recorded before the key is kept so that a fresh popup can be told apart from
		// an old one the shadow still remembers. An old or hidden popup returns null without any
		// click.
		PopupWindow before = shadowOf(r.getApplication()).getLatestPopupWindow();
		key(r, KeyEvent.KEYCODE_MENU);
		PopupWindow p = shadowOf(r.getApplication()).getLatestPopupWindow();
		if (p == before || !p.isShowing()) return null;
		p.getContentView().findViewById(item).performClick();
		// Runs what the item's click posted, so the caller sees its toast or started screen.
		shadowOf(Looper.getMainLooper()).idle();
		return p;
	}

	@Test
	public void readingTurnsPagesByTapFlingAndVolumeKeysAcrossChapters() throws Exception {
		// Set before the tap whose vibration pattern {0, 40} is checked.
		Util.zhendong = true;
		ismRead r = openChapter("101", 0);
		waitPage(r, "1/3");
		assertTrue(cached("1011_1"));
		gesture(r, 300, 200, 0, 300); // a tap on the right third
		waitPage(r, "2/3");
		// The pattern is read from the shadow of the system vibrator service.
		assertArrayEquals(new long[] {0, 40}, shadowOf((Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
		gesture(r, 280, 200, 0, 40); // a fling to the left
		waitPage(r, "3/3");
		key(r, KeyEvent.KEYCODE_VOLUME_DOWN); // past the last page: the next chapter
		// Chapter 2 has arrived once its first page file 1012_1 is cached, and its counter then
		// reads 1/2.
		waitFor("chapter 2", () -> cached("1012_1"));
		waitPage(r, "1/2");
		key(r, KeyEvent.KEYCODE_VOLUME_UP); // before the first page: the previous chapter, at its end
		waitPage(r, "3/3");
		// Coming back into chapter 1 lands on its third page, so the flipper's visible child is
		// index 2, in step with the counter.
		assertEquals(2, ((ViewFlipper) r.findViewById(R.id.ViewFlipper01)).indexOfChild(shown(r)));
		gesture(r, 30, 200, 0, 30); // a tap on the left third
		waitPage(r, "2/3");
	}

	@Test
	public void longPressShowsTheBarWhoseSeekBarAndChapterListMove() throws Exception {
		ismRead r = openChapter("101", 0);
		waitPage(r, "1/3");
		// A 1000 ms hold with no movement is the long press that brings up the bottom bar.
		gesture(r, 160, 200, 1000, 160);
		SeekBar bar = r.findViewById(R.id.sbbuttom);
		assertEquals(View.VISIBLE, bar.getVisibility());
		int[] at = new int[2];
		bar.getLocationInWindow(at);
		// The touch point comes from the bar's place in the window. y must fall inside the decor
		// view, or the touch would miss the bar.
		float y = at[1] + bar.getHeight() / 2f;
		assertTrue("the bar is on the screen", y < r.getWindow().getDecorView().getHeight());
		View d = r.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Tapping the bar's right end, width - 1 past its left, seeks to the last page: 3/3,
		// flipper index 2.
		touch(d, MotionEvent.ACTION_DOWN, t, t, at[0] + bar.getWidth() - 1, y);
		touch(d, MotionEvent.ACTION_UP, t, t + 50, at[0] + bar.getWidth() - 1, y);
		waitPage(r, "3/3");
		assertEquals(2, ((ViewFlipper) r.findViewById(R.id.ViewFlipper01)).indexOfChild(shown(r)));

		gesture(r, 160, 200, 1000, 160);
		r.findViewById(R.id.mulutop).performClick();
		AlertDialog chapters = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		assertEquals("章节选择", shadowOf(chapters).getTitle().toString());
		assertEquals("第3话", shadowOf(chapters).getItems()[2].toString());
		// Item 2 is the third chapter; its first file 1013_1 marks its arrival.
		shadowOf(chapters).clickOnItem(2);
		waitFor("chapter 3", () -> cached("1013_1"));
		waitPage(r, "1/3");
	}

	@Test
	public void doubleTapZoomsAndDraggingPans() throws Exception {
		ismRead r = openChapter("101", 0);
		waitPage(r, "1/3");
		ImageView page = shown(r);
		int width = page.getWidth();
		View d = r.getWindow().getDecorView();
		long t = SystemClock.uptimeMillis();
		// Two 50 ms presses at one spot, with downs 150 ms apart and no looper idle between them,
		// form the double tap that zooms the page.
		touch(d, MotionEvent.ACTION_DOWN, t, t, 160, 200);
		touch(d, MotionEvent.ACTION_UP, t, t + 50, 160, 200);
		touch(d, MotionEvent.ACTION_DOWN, t + 150, t + 150, 160, 200);
		touch(d, MotionEvent.ACTION_UP, t + 150, t + 200, 160, 200);
		assertTrue("zoomed", page.getWidth() > width);
		int left = page.getLeft();
		// A 30 px drag, 160 to 190, after the zoom must move the page's left edge by exactly 30.
		gesture(r, 160, 200, 0, 190);
		assertEquals(left + 30, page.getLeft());
	}

	@Test
	public void theEndOfTheComicLeadsToOverActivityWhoseRecommendationOpensOpus() throws Exception {
		// Chapter index 1 of comic 110 has two pages. The second VOLUME_DOWN, past its last page,
		// finishes the reader and opens OverActivity.
		ismRead r = openChapter("110", 1);
		waitPage(r, "1/2");
		key(r, KeyEvent.KEYCODE_VOLUME_DOWN);
		waitPage(r, "2/2");
		key(r, KeyEvent.KEYCODE_VOLUME_DOWN);
		assertTrue(r.isFinishing());
		OverActivity over = follow(r, OverActivity.class);
		Intent in = over.getIntent();
		assertEquals("110", in.getStringExtra("id"));
		// page 1 is the zero-based index of the last of the two pages.
		assertEquals(1, in.getIntExtra("page", -1));
		assertEquals("1102", in.getStringExtra("chapter"));
		assertEquals("110", in.getStringExtra("mmid"));
		TextView first = over.findViewById(R.id.tuijian_title_1);
		waitFor("the recommendations", () -> first.getText().length() > 0);
		assertEquals("烈焰拳士", first.getText().toString());
		assertEquals("猫咪大作战", ((TextView) over.findViewById(R.id.tuijian_title_2)).getText().toString());
		// The expected text is built with Util.dateFormat, so the test follows whatever format
		// that method produces.
		assertEquals("最后更新时间:" + Util.dateFormat(1718000000), ((TextView) over.findViewById(R.id.date)).getText().toString());
		over.findViewById(R.id.tuijian_img_2).performClick();
		assertEquals("105", follow(over, Opus.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void overActivityCollectsAfterLoginSharesAndOpensAChapter() throws Exception {
		// Launched directly with the extras the reader passes at the end of comic 110.
		OverActivity over = launch(OverActivity.class, new Intent().putExtra("id", "110").putExtra("page", 1)
				.putExtra("chapter", "1102").putExtra("mmid", "110"));
		TextView collect = over.findViewById(R.id.btnshoucang);
		waitFor("the comic's counts", () -> collect.getText().length() > 0);
		// The first click, made while logged out, starts Login. Only after logging in does the
		// second click add the comic to the shelf.
		collect.performClick();
		logIn(follow(over, Login.class), false);
		collect.performClick();
		assertEquals(1, service.shelf.size());
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals("one row, with the comic's name", Arrays.asList("天台上的我们"), shelfRows(1, "110"));
		over.findViewById(R.id.btnfenxiang).performClick();
		waitFor("the share", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		// The share carries the uid as the string "1".
		assertEquals("1", service.shares.get(0).get("uid"));
		over.findViewById(R.id.mulu).performClick();
		// Item 0 of the chapter dialog opens chapter 1101, and mmid 110 is carried through.
		shadowOf((AlertDialog) ShadowAlertDialog.getLatestDialog()).clickOnItem(0);
		ismRead r = follow(over, ismRead.class);
		assertEquals("1101", r.getIntent().getStringExtra("id"));
		assertEquals("110", r.getIntent().getStringExtra("mmid"));
	}

	@Test
	public void aCommentWrittenFromTheReaderIsSentAndListed() throws Exception {
		ismRead r = openChapter("101", 0);
		waitPage(r, "1/3");
		// With no uid set, the first menu item starts Login. Setting Util.uid to 1 is then enough
		// for the same item to open Input.
		menu(r, R.id.menu_iv1);
		follow(r, Login.class);
		Util.uid = 1;
		menu(r, R.id.menu_iv1);
		Input input = follow(r, Input.class);
		EditText edit = input.findViewById(R.id.edit);
		edit.setText("好看 & 精彩");
		// The caret goes to the end, so the chosen face is appended after the text.
		edit.setSelection(edit.length());
		input.findViewById(R.id.face).performClick();
		GridView faces = input.findViewById(R.id.gridview);
		// Face index 3 is sent as <img src="a03.gif"> after the text, and the "&" is sent as
		// typed.
		faces.performItemClick(faces.getAdapter().getView(3, null, faces), 3, 3);
		offline();
		input.findViewById(R.id.fasong).performClick();
		assertEquals("发送失败", ShadowToast.getTextOfLatestToast());
		assertFalse("the text stays for another try", input.isFinishing());
		online();
		input.findViewById(R.id.fasong).performClick();
		assertEquals("发送成功", ShadowToast.getTextOfLatestToast());
		assertTrue(input.isFinishing());
		// The last recorded comment is the one just sent.
		JSONObject sent = service.comments.get(service.comments.size() - 1);
		assertEquals(101, sent.getInt("id"));
		assertEquals(1, sent.getInt("uid"));
		assertEquals("好看 & 精彩<img src=\"a03.gif\">", sent.getString("message"));

		input.findViewById(R.id.ib).performClick();
		Comment list = follow(input, Comment.class);
		LinearLayout rows = list.findViewById(R.id.opus_item);
		waitFor("the comments", () -> rows.getChildCount() == 3);
		// The newest comment is the first row.
		LinearLayout newest = (LinearLayout) rows.getChildAt(0);
		assertTrue("with its avatar", ((ImageView) newest.getChildAt(0)).getDrawable() != null);
		assertEquals("1-30", ((Spinner) list.findViewById(R.id.spinner)).getSelectedItem());
	}

	private static JSONObject comment(String message) throws Exception {
		// Every comment built here shares id 101, uid 2, name, avatar and dateline, so rows differ
		// only in their message.
		return new JSONObject().put("id", 101).put("uid", 2).put("name", "reader").put("face_url", "http://img.comicsite.example/comic/face/2.png")
				.put("message", message).put("dateline", 1718900300).put("source", 0);
	}

	@Test
	public void theCommentListShowsThePagePickedWithItsPictures() throws Exception {
		String picture = "http://img.comicsite.example/comic/pic/1.png";
		service.comments.add(comment("看图<img src=\"" + picture + "\">"));
		// 41 comments are added and Opus.pinglun_num is set to 43.
		for (int i = 1; i <= 40; i++) service.comments.add(comment("评论" + i));
		Opus.pinglun_num = 43;
		Comment list = launch(Comment.class, new Intent().putExtra("id", "101"));
		waitFor("page 1 asked for", () -> list.handler != null);
		Spinner pages = list.findViewById(R.id.spinner);
		// Page 2 is chosen while page 1's request is still running. Only page 2 may remain: 43
		// less the 30 of page 1 gives 13 rows.
		pages.getOnItemSelectedListener().onItemSelected(pages, null, 1, 1); // "31-60", while page 1 still loads
		waitForThreads("both pages answered", Comment.HttpThread.class);
		shadowOf(Looper.getMainLooper()).idle();
		LinearLayout rows = list.findViewById(R.id.opus_item);
		assertEquals("page 2 alone: the 13 oldest", 13, rows.getChildCount());
		// The message text sits three LinearLayouts deep: row 10, its second child, that child's
		// second child, then its first child.
		TextView withPicture = (TextView) ((LinearLayout) ((LinearLayout) ((LinearLayout) rows.getChildAt(10)).getChildAt(1)).getChildAt(1)).getChildAt(0);
		assertTrue(withPicture.getText().toString().startsWith("看图"));
		ImageSpan[] spans = ((Spanned) withPicture.getText()).getSpans(0, withPicture.length(), ImageSpan.class);
		assertNotNull("the picture drawn", ((BitmapDrawable) spans[0].getDrawable()).getBitmap());
		assertFalse("fetched off the main thread", onMainThread.contains(picture));
	}

	@Test
	public void aBookmarkKeepsThePageAndTheShelf() throws Exception {
		Util.uid = 1;
		ismRead r = openChapter("101", 0);
		waitPage(r, "1/3");
		key(r, KeyEvent.KEYCODE_VOLUME_DOWN);
		waitPage(r, "2/3");
		// menu_iv4 both shelves the comic and bookmarks the place.
		menu(r, R.id.menu_iv4);
		assertEquals("收藏成功且加入书签", ShadowToast.getTextOfLatestToast());
		assertEquals(101, service.shelf.get(0).getInt("mid"));
		List<shangManUserData> marks = new shangManUserDataDaoImpl(app).getBookMark(1);
		assertEquals(1, marks.size());
		assertEquals("101", marks.get(0).getMid());
		// The reader was on page 2 of chapter 1011, stored as bmpage 1 (zero-based) with a URL
		// ending in 1011_2.png.
		assertEquals("1011", marks.get(0).getBmchapter());
		assertEquals(1, marks.get(0).getBmpage());
		assertTrue(marks.get(0).getBmurl().endsWith("/1011_2.png"));
		assertEquals("烈焰拳士", marks.get(0).getBname());
	}

	@Test
	public void collectingShowsTheOverlayWhoseManageOpensBookrack() throws Exception {
		Util.uid = 1;
		Util.app = null;
		ismRead r = openChapter("101", 0);
		waitPage(r, "1/3");
		menu(r, R.id.menu_iv3);
		assertEquals(101, service.shelf.get(0).getInt("mid"));
		// After menu_iv3 shelves the comic, read_butshoucang shows. Confirming its dialog starts
		// Bookrack and finishes the reader.
		View manage = r.findViewById(R.id.read_butshoucang);
		assertEquals(View.VISIBLE, manage.getVisibility());
		manage.performClick();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		follow(r, Bookrack.class);
		assertTrue(r.isFinishing());
	}

	@Test
	public void theMenuOpensAgainAfterShareAndBookmark() throws Exception {
		Util.uid = 1;
		ismRead r = openChapter("101", 0);
		waitPage(r, "1/3");
		menu(r, R.id.menu_iv2);
		waitFor("the share", () -> "分享成功".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("1", service.shares.get(0).get("uid"));
		// menu returns non-null only for a fresh, showing popup, so each line proves the menu
		// opened again.
		assertTrue("the menu shows after 分享", menu(r, R.id.menu_iv4) != null);
		assertTrue("the menu shows after 书签", menu(r, R.id.menu_iv2) != null);
	}

	@Test
	public void leavingSavesThePlaceAndTheHistoryUnderTheReadersComic() throws Exception {
		Util.uid = 1;
		launch(Opus.class, new Intent().putExtra("id", "101")); // another comic looked at before
		// A shelf row for comic 105 under uid 1 exists before reading, so leaving has a row to
		// which the continue-read place can be written.
		shangManUserData shelved = new shangManUserData();
		shelved.setUid(1);
		shelved.setMid("105");
		new shangManUserDataDaoImpl(app).AddUserData(shelved);
		// as the shelf opens a comic
		ActivityController<ismRead> c = Robolectric.buildActivity(ismRead.class, new Intent().putExtra("id", "1051")
				.putExtra("picpage", 1).putExtra("mid", "105").putExtra("mmid", "105")).setup();
		// The picpage extra 1 opens the chapter at 2/3.
		ismRead r = c.get();
		waitPage(r, "2/3");
		key(r, KeyEvent.KEYCODE_VOLUME_DOWN);
		waitPage(r, "3/3");
		key(r, KeyEvent.KEYCODE_BACK);
		assertTrue(r.isFinishing());
		// Destroying through the controller saves "1051,2": the chapter id, then the zero-based
		// index of the third page.
		c.pause().stop().destroy();
		assertEquals("1051,2", new shangManUserDataDaoImpl(app).GetContinueRead(shelved));
		// The history must name comic 105, the reader's own comic, not 101, the one opened before.
		waitFor("the history", () -> service.reads.stream().anyMatch(o -> o.optInt("uid") == 1 && o.optInt("comicid") == 105
				&& o.optInt("chapterid") == 1051 && o.optInt("pagenum") == 2));
	}
}
