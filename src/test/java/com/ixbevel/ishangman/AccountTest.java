/*
 * Drives the account and shelf screens end to end under Robolectric, against the ComicService that
 * AppTest starts for each test. It covers logging in and remembering it, refusing bad logins,
 * cancelling a loading dialog, the menu popup, listing and deleting shelf rows, bookmarks, and
 * reading history. Each test first seeds state: shelve() fills the service's shelf, or a row is
 * written through shangManUserDataDaoImpl. It then launches screens, clicks or touches views, and
 * polls with waitFor, since answers arrive on worker threads. started() consumes one recorded
 * start per call, so several starts must be checked in the order the screen issued them.
 */
package com.ixbevel.ishangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.AsyncTask;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bumptech.glide.load.resource.bitmap.GlideBitmapDrawable;
import com.ixbevel.ishangman.data.DBHelper;
import com.ixbevel.ishangman.data.DBbean.shangManUserData;
import com.ixbevel.ishangman.data.shangManUserDaoImpl;
import com.ixbevel.ishangman.data.shangManUserDataDaoImpl;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

public class AccountTest extends AppTest {

	/** Presses the Menu key on a screen and gives the popup's content. */
	private static View menu(rootActivity screen) {
		// A full key press, down then up, is dispatched. The popup must be showing before its
		// content is returned, so a caller never searches a hidden menu for its icons.
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		screen.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_MENU));
		assertTrue(screen.pop.isShowing());
		return screen.pop.getContentView();
	}

	/** The intent the screen asked to start, checked to name cls; the activity is not started. */
	private static Intent started(Activity from, Class<?> cls) {
		// Robolectric removes the oldest recorded start on each call, so successive calls see
		// successive starts. If nothing was started, next is null and getComponent throws.
		Intent next = shadowOf(from).getNextStartedActivity();
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	/**
	 * Sends one gesture at y = 20, each event 10 ms after the last. The first x is ACTION_DOWN,
	 * the last is ACTION_UP and any between are ACTION_MOVE. touch(v, 300, 200, 100) is a leftward
	 * swipe over 20 ms; touch(v, 30, 30) is a down and an up in one place, a tap. With a single x
	 * only a down is sent.
	 */
	private static void touch(View v, float... xs) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i < xs.length; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == xs.length - 1 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10 * i, action, xs[i], 20, 0));
		}
	}

	/** Flings (or long-presses) the shelf's first row once it shows, and taps the delete button. */
	private static void deleteFirstRow(Bookrack shelf, boolean fling) throws Exception {
		ListView list = shelf.findViewById(R.id.bookrack_listview);
		// The list fills once the shelf's answer arrives, so this waits until a row view exists
		// before touching it.
		waitFor("the shelf", () -> list.getChildCount() > 0);
		// Both ways should reveal the row's delete button: a leftward three-point swipe, or a long
		// press.
		if (fling) touch(list.getChildAt(0), 300, 200, 100);
		else list.getChildAt(0).performLongClick();
		// Runs the main looper so the row has redrawn with the delete button before its visibility
		// is checked.
		shadowOf(Looper.getMainLooper()).idle();
		View delete = list.getChildAt(0).findViewById(R.id.list_item_imgbtn_del);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
	}

	private void shelve(int uid, int mid) throws Exception {
		// The service's shelf list is what the app gets back when it asks for uid's shelf, so this
		// puts comic mid on that user's shelf.
		service.shelf.add(new JSONObject().put("uid", uid).put("mid", mid));
	}

	@Test
	public void loginIsStoredWithTheShelfAndSeenAtTheNextStart() throws Exception {
		shelve(1, 105);
		Boutique home = launch(Boutique.class, null);
		// iv10 in the home screen's menu opens Login and passes "Boutique" as comIntent.
		menu(home).findViewById(R.id.iv10).performClick();
		Intent toLogin = started(home, Login.class);
		assertEquals("Boutique", toLogin.getStringExtra("comIntent"));
		Login login = launch(Login.class, toLogin);
		logIn(login, true);
		assertEquals(1, Util.uid);
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertEquals("登录成功", ShadowToast.getTextOfLatestToast());
		shangManUserData row = new shangManUserData();
		row.setUid(1);
		row.setMid("105");
		shangManUserDataDaoImpl userdata = new shangManUserDataDaoImpl(app);
		// The local shelf row is written after the login on another thread, so this polls isExists
		// with a row keyed only by uid 1 and mid "105".
		waitFor("the shelf copied", () -> userdata.isExists(row));

		// Clearing uid and building the splash screen again imitates a fresh start; only the
		// remembered login can set uid back to 1.
		Util.uid = 0;
		root splash = Robolectric.buildActivity(root.class).setup().get();
		// Permission is granted only when the splash screen asked for it; otherwise start-up has
		// already gone on.
		if (shadowOf(splash).getLastRequestedPermission() != null) grantStorage(splash);
		assertEquals("the remembered login", 1, Util.uid);
	}

	@Test
	public void loginRefusesWrongOrEmptyInputAndOffersStoredNames() throws Exception {
		Login login = launch(Login.class, null);
		// An empty form shows the failure toast at once, and pdialog stays null because no request
		// was sent.
		login.findViewById(R.id.img_login).performClick();
		assertEquals("登录失败，请重试", ShadowToast.getTextOfLatestToast());
		assertNull("nothing sent", login.pdialog);

		type(login, "test", "654321");
		login.findViewById(R.id.img_login).performClick();
		// The count is 2 because the empty-form attempt showed the first toast; the second comes
		// back from the service's refusal.
		waitFor("the refusal", () -> ShadowToast.shownToastCount() == 2);
		assertEquals("登录失败，请重试", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Util.uid);
		assertFalse(login.isFinishing());

		// Logging in without ticking 记住 must leave the stored login state at 0.
		logIn(login, false);
		assertEquals("not remembered", 0, new shangManUserDaoImpl(app).getLoginState());
		Login again = launch(Login.class, null);
		AutoCompleteTextView name = again.findViewById(R.id.et_uname);
		// Typing "te" filters the stored names, and exactly one name, "test", is offered.
		name.setText("te");
		waitFor("the stored name offered", () -> name.getAdapter().getCount() == 1);
		assertEquals("test", name.getAdapter().getView(0, null, null).<TextView>findViewById(R.id.login_autotext).getText().toString());

		again.findViewById(R.id.img_reg).performClick();
		Intent browser = shadowOf(again).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertNotNull(browser.getData());

		Login fan = launch(Login.class, null);
		// A password with &, # and a space must still log in, here as uid 3.
		type(fan, "fan", "p&ss word#1");
		fan.findViewById(R.id.img_login).performClick();
		waitFor("the login", fan::isFinishing);
		assertEquals("a password with & # and a space", 3, Util.uid);
		try (Cursor c = new DBHelper(app).getReadableDatabase().rawQuery("select smu_password from shangmanuser where smu_name=?", new String[] {"fan"})) {
			assertTrue(c.moveToFirst());
			assertFalse("not kept as typed", c.getString(0).contains("p&ss"));
		}
		String[] kept = new File(FileUtil.getCachePath(app) + "/ShangMan").list();
		// The login answer must not be kept in the cache under a file name built from the login
		// address.
		assertFalse("no copy named by the login address", kept != null && String.join(" ", kept).contains("user_login_check"));
	}

	@Test
	public void aLoadingDialogCancelledDuringTheLoadReachesItsTask() throws Exception {
		Boutique home = launch(Boutique.class, null);
		// The background part must run on its own thread here. With AppTest's run-in-place
		// executor, initLoad would block the main thread on release and the cancel could never be
		// sent.
		ShadowPausedAsyncTask.overrideExecutor(r -> new Thread(r).start());
		CountDownLatch loading = new CountDownLatch(1), release = new CountDownLatch(1);
		boolean[] cancelled = { false };
		new ismAsyncTask(home).execute(new Util.activityLoad() {
			public void initLoad() {
				loading.countDown();
				try {
					release.await();
				} catch (InterruptedException e) {
				}
			}

			public void initEnd() {
			}

			public void onCancel() {
				cancelled[0] = true;
			}
		});
		// Waits until initLoad is inside the background part before the dialog is cancelled.
		assertTrue(loading.await(5, TimeUnit.SECONDS));
		shadowOf(Looper.getMainLooper()).idle();
		// The dialog is cancelled while initLoad is still blocked. The idle that follows must
		// deliver onCancel to the listener before the load is released.
		home.pdialog.cancel(); // Back, while the load runs
		shadowOf(Looper.getMainLooper()).idle();
		release.countDown();
		assertTrue(cancelled[0]);
	}

	@Test
	public void menuPopupsOpenTheirScreensAndLogoutLeavesTheShelf() throws Exception {
		Boutique home = launch(Boutique.class, null);
		// Each menu icon opens its own screen: iv1 opens Record, iv4 opens MenuActivity and
		// iv_search opens SearchActivity.
		menu(home).findViewById(R.id.iv1).performClick();
		started(home, Record.class);
		menu(home).findViewById(R.id.iv4).performClick();
		started(home, MenuActivity.class);
		menu(home).findViewById(R.id.iv_search).performClick();
		started(home, SearchActivity.class);

		logIn(launch(Login.class, null), true);
		shangManUserDaoImpl users = new shangManUserDaoImpl(app);
		assertEquals(1, users.getLoginState());
		// The shelf is given "Boutique" as classname, which is where the logout sends the user.
		Bookrack shelf = launch(Bookrack.class, new Intent().putExtra("classname", "Boutique"));
		menu(shelf).findViewById(R.id.iv1).performClick();
		started(shelf, Record.class);
		// iv9 logs out: a toast, uid back to 0, stored login state 0, and the shelf finishes while
		// starting Boutique.
		menu(shelf).findViewById(R.id.iv9).performClick();
		assertEquals("退出成功", ShadowToast.getTextOfLatestToast());
		assertEquals(0, Util.uid);
		assertEquals(0, users.getLoginState());
		assertTrue(shelf.isFinishing());
		started(shelf, Boutique.class);
	}

	@Test
	public void shelfListsTheCollectedComicsAndDeletesOne() throws Exception {
		shelve(1, 105);
		shelve(1, 101);
		Boutique home = launch(Boutique.class, null);
		// With no one logged in, the shelf asks for Login for a result; the login result is then
		// fed back by hand to the shelf.
		home.findViewById(R.id.boutique_imv_4).performClick();
		Bookrack shelf = follow(home, Bookrack.class);
		Intent toLogin = shadowOf(shelf).getNextStartedActivityForResult().intent;
		Login login = launch(Login.class, toLogin);
		logIn(login, false);
		shadowOf(shelf).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		ListView list = shelf.findViewById(R.id.bookrack_listview);
		waitFor("the shelf", () -> list.getAdapter().getCount() == 2);
		// Row 1 is comic 101. Its update badge shows (a background other than a ColorDrawable)
		// because it has not been read since the update; row 0, comic 105, gets the plain colour.
		View row = list.getAdapter().getView(1, null, list);
		assertEquals("烈焰拳士", ((TextView) row.findViewById(R.id.list_item_title)).getText().toString());
		assertEquals("更新至第3章", ((TextView) row.findViewById(R.id.list_item_chapter)).getText().toString());
		assertTrue(((TextView) row.findViewById(R.id.list_item_update)).getText().toString().startsWith("更新时间2024.06."));
		assertFalse("not read since the update: badge", row.findViewById(R.id.list_item_img_update).getBackground() instanceof ColorDrawable);
		row = list.getAdapter().getView(0, null, list);
		assertTrue("read since: no badge", row.findViewById(R.id.list_item_img_update).getBackground() instanceof ColorDrawable);

		// The cover may be wrapped in a cross-fade TransitionDrawable, whose layer 1 is the final
		// image. That image is either Glide's bitmap or the 120x160 picture read back from the
		// kept file.
		waitFor("the cover", () -> {
			Drawable d = list.getChildCount() == 0 ? null : ((ImageView) list.getChildAt(0).findViewById(R.id.list_item_img_cover)).getDrawable();
			if (d instanceof TransitionDrawable) d = ((TransitionDrawable) d).getDrawable(1);
			// through Glide, or, once BookrackImages has kept the file, the stand-in's 120x160 picture
			return d instanceof GlideBitmapDrawable || d instanceof BitmapDrawable && ((BitmapDrawable) d).getBitmap().getHeight() == 160;
		});
		// A tap on row 0 opens Opus with that comic's id, 105.
		touch(list.getChildAt(0), 30, 30);
		assertEquals("105", started(shelf, Opus.class).getStringExtra("id"));
		// The row leaves the list at once, but the delete reaches the service later, so the test
		// polls until one shelf entry, comic 101, is left.
		deleteFirstRow(shelf, true);
		assertEquals(1, list.getAdapter().getCount());
		waitFor("the delete on the service", () -> service.shelf.size() == 1);
		assertEquals(101, service.shelf.get(0).getInt("mid"));
	}

	@Test
	public void bookmarkOpensTheReaderAndIsCleared() throws Exception {
		Util.uid = 1;
		shangManUserData mud = new shangManUserData();
		mud.setUid(1);
		mud.setMid("105");
		mud.setBname("猫咪大作战");
		mud.setBmchapter("1052");
		mud.setBmpage(2);
		mud.setBmurl("http://img.comicsite.example/comic/page/1052_2.png");
		shangManUserDataDaoImpl userdata = new shangManUserDataDaoImpl(app);
		// AddUserData makes the shelf row, then UpdateBookMarkRead writes the bookmark fields into
		// it.
		userdata.AddUserData(mud);
		userdata.UpdateBookMarkRead(mud);
		// Fetches the bookmarked page before the shelf opens.
		Util.getMHIMG(mud.getBmurl());
		Bookrack shelf = launch(Bookrack.class, new Intent().putExtra("classname", "Boutique"));
		Panel panel = shelf.findViewById(R.id.topPanel);
		// Child 1 of the top panel is the control that opens the bookmark panel.
		panel.getChildAt(1).performClick();
		assertTrue(panel.isOpen());
		GridView grid = shelf.findViewById(R.id.bookmark_grid);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("猫咪大作战", ((TextView) grid.getChildAt(0).findViewById(R.id.bookmark_title)).getText().toString());
		// The reader is started with the bookmark's chapter as id, its page as picpage and the
		// comic as mid.
		grid.performItemClick(grid.getChildAt(0), 0, 0);
		Intent reader = started(shelf, ismRead.class);
		assertEquals("1052", reader.getStringExtra("id"));
		assertEquals(2, reader.getIntExtra("picpage", 0));
		assertEquals("105", reader.getStringExtra("mid"));

		// A long press shows the delete button. Deleting removes only the bookmark, so
		// getBookMark(1) comes back empty while the shelf row stays.
		grid.getChildAt(0).performLongClick();
		shadowOf(Looper.getMainLooper()).idle();
		View delete = grid.getChildAt(0).findViewById(R.id.bookmark_delete);
		assertEquals(View.VISIBLE, delete.getVisibility());
		delete.performClick();
		assertEquals(0, grid.getAdapter().getCount());
		assertTrue(userdata.getBookMark(1).isEmpty());
		assertTrue("the comic stays on the shelf", userdata.isExists(mud));
	}

	@Test
	public void historyListsYesterdaysReadingAndOpensTheReader() throws Exception {
		Util.uid = 1;
		Boutique home = launch(Boutique.class, null);
		menu(home).findViewById(R.id.iv1).performClick();
		Record record = follow(home, Record.class);
		// waitFor has already idled the looper. The extra 200 ms sleep and idle let the first
		// answer settle before the sections are opened.
		waitFor("the first answer (the closed sections show none of it)", () -> record.jsonArray != null);
		Thread.sleep(200);
		shadowOf(Looper.getMainLooper()).idle();
		// Both sections are opened before yesterday's answer comes back. Waiting for every
		// Record.HttpThread to end then checks that the older section holds only its own two rows.
		record.findViewById(R.id.ll_yesterday).performClick();
		record.findViewById(R.id.ll_moreday).performClick(); // before yesterday's answer came
		LinearLayout older = record.findViewById(R.id.moreday);
		waitForThreads("both answers", Record.HttpThread.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("the older section's answer alone", 2, older.getChildCount());
		assertTrue(((TextView) older.getChildAt(0)).getText().toString().startsWith("樱花之约  第1话"));

		record.findViewById(R.id.ll_yesterday).performClick();
		LinearLayout yesterday = record.findViewById(R.id.yesterday);
		waitFor("yesterday's reading", () -> yesterday.getChildCount() == 2);
		TextView row = (TextView) yesterday.getChildAt(0);
		// Each history row reads as comic name, two spaces, chapter, two spaces, page.
		assertTrue(row.getText().toString(), row.getText().toString().startsWith("猫咪大作战  第2话  第1页"));
		row.performClick();
		Intent reader = started(record, ismRead.class);
		assertEquals("1052", reader.getStringExtra("id"));
		assertEquals(1, reader.getIntExtra("picpage", 0));
		// The history passes the comic as mmid, while the bookmark passes it as mid.
		assertEquals("105", reader.getStringExtra("mmid"));
	}

	@Test
	public void shelfReturnsOnCancelledLoginOffersSearchWhenEmptyAndRefusesARepeatDelete() throws Exception {
		Bookrack shelf = launch(Bookrack.class, new Intent().putExtra("classname", "TopListActivity"));
		Intent toLogin = shadowOf(shelf).getNextStartedActivityForResult().intent;
		Login login = launch(Login.class, toLogin);
		// Back on Login cancels it. Once that result reaches the shelf, the shelf returns to
		// TopListActivity, the classname it was opened with, and finishes.
		login.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		shadowOf(shelf).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		started(shelf, TopListActivity.class);
		assertTrue(shelf.isFinishing());

		// uid is set directly, so the shelf opens without asking for Login.
		Util.uid = 1;
		shelve(1, 105);
		deleteFirstRow(launch(Bookrack.class, null), true);
		// The serial executor runs its tasks one after another. Once this empty task has run,
		// anything queued on it earlier, such as the delete request, has run too.
		FutureTask<Void> sent = new FutureTask<>(() -> null);
		AsyncTask.SERIAL_EXECUTOR.execute(sent);
		sent.get();
		assertTrue("the delete went to the service", service.shelf.isEmpty());
		shelve(1, 105);
		shelf = launch(Bookrack.class, null);
		// Deleting the same comic again soon after is refused: a toast, the row kept, and no
		// second delete reaching the service.
		deleteFirstRow(shelf, false);
		assertEquals("短时间内不能重复删除同一部漫画。", ShadowToast.getTextOfLatestToast());
		assertEquals(1, ((ListView) shelf.findViewById(R.id.bookrack_listview)).getAdapter().getCount());
		assertEquals(1, service.shelf.size());

		service.shelf.clear();
		shelf = launch(Bookrack.class, null);
		TextView empty = shelf.findViewById(R.id.bookrack_emptytext);
		// With the service's shelf empty, the empty text reads 买本漫画, and tapping it opens Search.
		waitFor("the empty shelf", () -> empty.getText().toString().equals("买本漫画"));
		empty.performClick();
		started(shelf, Search.class);
	}
}
