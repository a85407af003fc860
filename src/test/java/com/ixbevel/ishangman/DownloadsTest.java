/*
 * Exercises the chapter download queue end to end. It covers queuing chapters from Opus, the
 * DownloadService that writes pages under external storage, pause and resume by row taps and bulk
 * buttons, single and batch deletes, the finished list with offline reading, and quitting. The
 * test plays the host by hand: start() passes each pending service intent to one
 * ServiceController, and serve() waits until the service's worker pool has gone quiet, including
 * its delayed handoff to the next waiting row. stall() and unstall() point the HTTP proxy at a
 * socket that holds or rejects requests, which keeps a chapter downloading while the screen is
 * used. rows() reads the database and titles() reads the service's in-memory list, so the asserts
 * compare both views of one queue.
 */
package com.ixbevel.ishangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.ixbevel.ishangman.data.DBbean.shangManDownload;
import com.ixbevel.ishangman.data.shangManDownloadDaoImpl;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

public class DownloadsTest extends AppTest {
	private shangManDownloadDaoImpl dao;
	/**
	 * One controller serves every start, so all intents reach the same DownloadService instance,
	 * as one running service would receive them.
	 */
	private ServiceController<DownloadService> host;
	private int startId;
	private ServerSocket stall;
	/**
	 * Accepted sockets held without an answer. This list and stalled are read and changed only
	 * while holding the lock on this list.
	 */
	private final List<Socket> held = new ArrayList<Socket>();
	private boolean stalled;

	@Before
	public void freshProcess() {
		// These are static, so they outlive a test. Each test starts with an empty list, state 0,
		// searchFlag false and Util.app null.
		DownloadService.list = new ArrayList<shangManDownload>();
		DownloadService.state = 0;
		Search.searchFlag = false;
		Util.app = null;
		dao = new shangManDownloadDaoImpl(app);
	}

	/** The host's part: each start the app asked for goes to the one DownloadService, which takes it up. */
	private ThreadPoolExecutor start() throws Exception {
		// Drains every service start the app has requested. The first builds and creates the
		// service; later ones are handed to the same controller with a rising startId.
		for (Intent i; (i = shadowOf((Application) app).getNextStartedService()) != null;) {
			host = host == null ? Robolectric.buildService(DownloadService.class, i).create() : host.withIntent(i);
			host.startCommand(0, ++startId);
			Thread.sleep(100); // its worker gets going before the next start, as at a user's pace
		}
		// Returns the service's private worker pool by reflection, so serve() can watch its task
		// counters.
		return ReflectionHelpers.getField(host.get(), "tpc");
	}

	/** start(); then the workers finish: quiet for 300 ms, the 2 s handoff to the next row, quiet again. */
	private void serve() throws Exception {
		ThreadPoolExecutor w = start();
		// quiet[0] is when the pool was last seen busy or changed, and quiet[1] is the
		// completed-task count at that moment.
		long[] quiet = {0, -1}; // since, tasks completed then
		boolean[] handedOff = {false};
		waitFor("the download workers", () -> {
			long now = System.currentTimeMillis();
			// Busy means running tasks, queued tasks not yet done, or a completed count that moved
			// since the last look. Any of these restarts the 300 ms quiet clock and clears the
			// handoff.
			if (w.getActiveCount() > 0 || w.getCompletedTaskCount() != w.getTaskCount() || w.getCompletedTaskCount() != quiet[1]) {
				quiet[0] = now;
				quiet[1] = w.getCompletedTaskCount();
				handedOff[0] = false;
				return false;
			}
			if (now - quiet[0] < 300) return false;
			if (handedOff[0]) return true;
			// Advances the main looper's clock by 2 s so the delayed start of the next waiting row
			// fires. If that starts a task, the counters change and the whole wait begins again.
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
			handedOff[0] = true;
			// After the handoff, one more 300 ms of quiet is needed. For example, one finished
			// chapter and nothing left to do returns after roughly 300 ms, the 2 s advance, then
			// 300 ms more.
			quiet[0] = now;
			return false;
		});
	}

	/** The network takes requests and answers none; after unstall() it answers them with an error. */
	private void stall() throws Exception {
		// An ephemeral loopback port with a backlog of 50, so every connection the app opens is
		// accepted.
		stall = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
		stalled = true;
		// While stalled, each accepted socket is kept open with no reply; after unstall() it is
		// answered at once. The loop ends when close() makes accept throw.
		new Thread(() -> {
			try {
				for (;;) {
					Socket s = stall.accept();
					synchronized (held) {
						if (stalled) held.add(s);
						else refuse(s);
					}
				}
			} catch (IOException closed) {
			}
		}).start();
		// Every HTTP request goes through the proxy, so from here on every request hangs.
		System.setProperty("http.proxyPort", String.valueOf(stall.getLocalPort()));
	}

	private void unstall() {
		// The proxy is switched back first, so new requests reach the service while the held ones
		// are answered with the error and closed.
		System.setProperty("http.proxyPort", String.valueOf(service.port()));
		synchronized (held) {
			stalled = false;
			for (Socket s : held) refuse(s);
		}
	}

	private static void refuse(Socket s) {
		try {
			// A 503 with an empty body and a closed connection makes each held request fail
			// instead of hang.
			s.getOutputStream().write("HTTP/1.1 503 Unavailable\r\nContent-Length: 0\r\nConnection: close\r\n\r\n".getBytes());
			s.close();
		} catch (IOException gone) {
		}
	}

	@After
	public void noStall() throws IOException {
		if (stall != null) stall.close();
	}

	/** Rows as Opus adds them. */
	private void add(int mid, String bname, int chapter, int size) {
		shangManDownload smd = new shangManDownload();
		smd.setBname(bname);
		// For example, add(101, "烈焰拳士", 3, 3) queues cid 1013 with three pages in state wait.
		smd.setCid(mid * 10 + chapter);
		smd.setCname("第" + chapter + "话");
		smd.setMid(mid);
		smd.setSize(size);
		smd.setState("wait");
		smd.setUrl("");
		dao.addDownload(smd);
	}

	/** Every row's cid:state, by comic and chapter. */
	private String rows() {
		StringBuilder sb = new StringBuilder();
		// Reads every row, in "name" order, into a line such as "1011:pause 1012:wait"; an empty
		// table gives "".
		for (shangManDownload d : dao.queryDownloadList(null, null, "name")) sb.append(d.getCid()).append(':').append(d.getState()).append(' ');
		return sb.toString().trim();
	}

	private static String titles() {
		List<String> l = new ArrayList<String>();
		// Reads the service's in-memory list, giving a list such as [第1话:pause, 第2话:wait].
		for (shangManDownload d : DownloadService.list) l.add(d.getCname() + ":" + d.getState());
		return l.toString();
	}

	private static boolean cached(int cid, int pages) {
		// Checks pages 1 to pages under the external storage directory that AppTest sets for each
		// test; a pages of 0 gives true.
		for (int p = 1; p <= pages; p++)
			if (!new File(Environment.getExternalStorageDirectory(), "ShangMan/MH/" + cid + "_" + p + ".png").exists()) return false;
		return true;
	}

	private static Dialog shownWith(int viewId) {
		List<Dialog> l = ShadowDialog.getShownDialogs();
		// Searches newest first and takes the first dialog that is still showing and contains the
		// view, so a closed earlier dialog is never picked.
		for (int i = l.size() - 1; i >= 0; i--) if (l.get(i).isShowing() && l.get(i).findViewById(viewId) != null) return l.get(i);
		fail("no dialog shows that view");
		return null;
	}

	private static void tick(ListView list, int... rows) {
		// Each row is clicked with a freshly built view, with position and id both r.
		for (int r : rows) list.performItemClick(list.getAdapter().getView(r, null, list), r, r);
	}

	/** Ticks chapters in Opus's 下载 dialog and confirms; Search opens. */
	private static Search queue(Opus opus, int... rows) throws Exception {
		opus.findViewById(R.id.opus_download_btn).performClick();
		Dialog d = shownWith(R.id.opus_dialog_listview);
		ListView list = d.findViewById(R.id.opus_dialog_listview);
		// The chapter list loads after the dialog opens, so rows are ticked only once the adapter
		// has entries.
		waitFor("the chapter list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		tick(list, rows);
		d.findViewById(R.id.opus_dialog_enterbtn).performClick();
		Search search = follow(opus, Search.class);
		assertEquals("fromopus", search.getIntent().getStringExtra("opus"));
		return search;
	}

	/** Bottom-bar slot 5 of the home screen. */
	private static Search openFromBottomBar() {
		Boutique home = launch(Boutique.class, null);
		home.findViewById(R.id.boutique_imv_5).performClick();
		return follow(home, Search.class);
	}

	private static <T> T child(Search search, String id) {
		@SuppressWarnings("unchecked")
		T a = (T) search.getLocalActivityManager().getActivity(id);
		return a;
	}

	private static View row(ListView list, int position) {
		// Builds a fresh view from the adapter on each call, so rows must be built again after any
		// change to see the new state.
		return list.getAdapter().getView(position, null, list);
	}

	/**
	 * DOWN, then a MOVE at the midpoint only when the two x values differ, then UP 20 ms after
	 * DOWN, all at y = 20.
	 */
	private static void touch(View row, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		row.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 20, 0));
		if (fromX != toX) row.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 20, 0));
		row.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 20, 0));
	}

	private static void tap(View row) {
		touch(row, 100, 100);
	}

	private static void fling(View row) {
		// A rightward swipe from x = 60 to 260, through 160.
		touch(row, 60, 260);
	}

	private static void back(Search search) {
		search.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	@Test
	public void queuedChaptersAreDownloadedToThePageCacheAndListedAsFinished() throws Exception {
		// Rows 0 and 1 of comic 101 become cids 1011 and 1012.
		Search search = queue(launch(Opus.class, new Intent().putExtra("id", "101")), 0, 1);
		DownloadTable table = child(search, "download");
		ListView list = table.findViewById(R.id.search_download_listview);
		assertEquals(2, list.getAdapter().getCount());
		View first = row(list, 0);
		assertEquals("烈焰拳士  第1话", ((TextView) first.findViewById(R.id.search_download_item_titletext)).getText().toString());
		assertEquals("0.0%", ((TextView) first.findViewById(R.id.search_download_item_speedtext)).getText().toString());
		// Right after queuing, before any worker runs, the first row is already downloading and
		// the second waits.
		assertEquals("1011:downloading 1012:wait", rows());

		serve();
		assertEquals("the next waiting chapter followed", "1011:finish 1012:finish", rows());
		assertTrue(cached(1011, 3) && cached(1012, 2));
		assertEquals(3, dao.queryDownloadList("dl_cid=?", new String[] {"1011"}, "name").get(0).getComepletesize());
		List<String> pages = new ArrayList<String>();
		for (int p = 1; p <= 3; p++) pages.add("http://img.comicsite.example/comic/page/1011_" + p + ".png");
		// The page addresses are read back from the stored row after the download.
		assertEquals("the page list is kept in dl_url", pages, dao.getUrl(1011));
		// Finished chapters leave the download list, which then shows its empty text.
		assertEquals(0, list.getAdapter().getCount());
		assertEquals("无下载任务", ((TextView) table.findViewById(R.id.search_download_empty)).getText().toString());

		search.findViewById(R.id.search_finish).performClick();
		FinishTable done = child(search, "finish");
		ExpandableListView tree = done.findViewById(R.id.download_finish_expandable);
		ExpandableListAdapter groups = tree.getExpandableListAdapter();
		assertEquals(1, groups.getGroupCount());
		assertEquals("烈焰拳士", ((TextView) groups.getGroupView(0, false, null, tree).findViewById(R.id.finish_group_text)).getText().toString());
		assertEquals(2, groups.getChildrenCount(0));
		View chapter = groups.getChildView(0, 1, true, null, tree);
		assertEquals("第2话", ((TextView) chapter.findViewById(R.id.download_finish_item_chapter)).getText().toString());
	}

	@Test
	public void rowTapsPauseAndResume() throws Exception {
		add(101, "烈焰拳士", 1, 3);
		add(101, "烈焰拳士", 2, 2);
		add(101, "烈焰拳士", 3, 3);
		DownloadTable table = child(openFromBottomBar(), "download");
		ListView list = table.findViewById(R.id.search_download_listview);
		// The stall comes before the first start, so chapter 1 stays downloading while rows are
		// tapped.
		stall(); // a slow network keeps the first chapter downloading while the user taps
		start();
		// Row 1 goes from wait to pause and row 0 from downloading to pause. The second start then
		// picks the next waiting row, chapter 3.
		tap(row(list, 1));
		tap(row(list, 0));
		start();
		assertEquals("wait -> pause; downloading -> pause, the next waiting one starts",
				"[第1话:pause, 第2话:pause, 第3话:downloading]", titles());
		assertEquals("1011:pause 1012:pause 1013:downloading", rows());
		// A paused row tapped while another downloads only goes back to wait.
		tap(row(list, 1));
		assertEquals("pause -> wait while another downloads", "[第1话:pause, 第2话:wait, 第3话:downloading]", titles());

		// rel2 pauses every row, in memory and in the database.
		table.findViewById(R.id.search_download_rel2_text).performClick();
		assertEquals("[第1话:pause, 第2话:pause, 第3话:pause]", titles());
		assertEquals("1011:pause 1012:pause 1013:pause", rows());
		tap(row(list, 2));
		start();
		assertEquals("pause -> downloading when none downloads", "1011:pause 1012:pause 1013:downloading", rows());
		// rel1 resumes everything: chapter 3 keeps downloading and the others wait behind it.
		table.findViewById(R.id.search_download_rel1_text).performClick();
		start();
		assertEquals("[第1话:wait, 第2话:wait, 第3话:downloading]", titles());

		// Held requests now fail and new ones reach the service, so serving finishes all three
		// chapters.
		unstall();
		serve();
		assertEquals("1011:finish 1012:finish 1013:finish", rows());
		assertTrue(cached(1011, 3) && cached(1012, 2) && cached(1013, 3));
	}

	@Test
	public void queuedChaptersAreDeletedOneByOneOrTogether() throws Exception {
		Opus opus = launch(Opus.class, new Intent().putExtra("id", "101"));
		Search search = queue(opus, 0, 1);
		((DownloadTable) child(search, "download")).findViewById(R.id.search_download_rel2_text).performClick();
		serve();
		back(search);
		assertTrue("from Opus, back closes Search", search.isFinishing());
		assertFalse(opus.isFinishing());

		// Chapter 3 is queued while chapters 1 and 2 are paused, and then everything is paused
		// again.
		search = queue(opus, 2);
		DownloadTable table = child(search, "download");
		ListView list = table.findViewById(R.id.search_download_listview);
		table.findViewById(R.id.search_download_rel2_text).performClick();
		serve();
		assertEquals("[第1话:pause, 第2话:pause, 第3话:pause]", titles());
		// A long press reveals row 2's delete button, and its click removes chapter 3 from the
		// list and the table.
		list.getOnItemLongClickListener().onItemLongClick(list, row(list, 2), 2, 2);
		row(list, 2).findViewById(R.id.search_download_item_delbtn).performClick();
		assertEquals("删除成功!", ShadowToast.getTextOfLatestToast());
		serve();
		assertEquals("the chapter queued while others waited is gone", "1011:pause 1012:pause", rows());
		assertEquals("[第1话:pause, 第2话:pause]", titles());

		// A fling shows the delete button and a second fling hides it again.
		fling(row(list, 1));
		assertEquals(View.VISIBLE, row(list, 1).findViewById(R.id.search_download_item_delbtn).getVisibility());
		fling(row(list, 1));
		assertEquals(View.GONE, row(list, 1).findViewById(R.id.search_download_item_delbtn).getVisibility());
		// rel3 opens the batch dialog. Ticking row 1 deletes chapter 2, which leaves only 1011.
		table.findViewById(R.id.search_download_rel3_text).performClick();
		Dialog batch = shownWith(R.id.opus_dialog_listview);
		tick(batch.findViewById(R.id.opus_dialog_listview), 1);
		batch.findViewById(R.id.opus_dialog_enterbtn).performClick();
		serve();
		assertEquals("1011:pause", rows());

		// 全部开始 resumes the one paused row, which then finishes with all three pages cached.
		table.findViewById(R.id.search_download_rel1_text).performClick();
		serve();
		assertEquals("全部开始 downloads what is left", "1011:finish", rows());
		assertTrue(cached(1011, 3));
	}

	@Test
	public void finishedChaptersAreGroupedReadOfflineAndDeleted() throws Exception {
		add(101, "烈焰拳士", 1, 3);
		add(102, "星河剑客", 1, 2);
		Search search = openFromBottomBar();
		serve();
		search.findViewById(R.id.search_finish).performClick();
		FinishTable done = child(search, "finish");
		ExpandableListView tree = done.findViewById(R.id.download_finish_expandable);
		ExpandableListAdapter groups = tree.getExpandableListAdapter();
		assertEquals(2, groups.getGroupCount());
		assertEquals("星河剑客", ((TextView) groups.getGroupView(1, false, null, tree).findViewById(R.id.finish_group_text)).getText().toString());
		// The cover is a placeholder at first; the wait ends once the drawable comes from
		// somewhere other than zuopin_cover_bg and has a bitmap.
		waitFor("the comic's cover", () -> {
			BitmapDrawable cover = (BitmapDrawable) ((ImageView) groups.getChildView(0, 0, true, null, tree).findViewById(R.id.download_finish_item_img)).getDrawable();
			return shadowOf(cover).getCreatedFromResId() != R.drawable.zuopin_cover_bg && cover.getBitmap() != null;
		});
		// rel1 expands every group and rel2 collapses every group.
		done.findViewById(R.id.download_finish_rel1_text).performClick();
		assertTrue(tree.isGroupExpanded(0) && tree.isGroupExpanded(1));
		done.findViewById(R.id.download_finish_rel2_text).performClick();
		assertFalse(tree.isGroupExpanded(0) || tree.isGroupExpanded(1));

		// The tapped chapter belongs to group 1, comic 102. Stopping the service means the
		// reader's first page can only come from the cache.
		tap(groups.getChildView(1, 0, true, null, tree));
		service.stop();
		ismRead reader = follow(search, ismRead.class);
		assertEquals("1021", reader.getIntent().getStringExtra("id"));
		assertEquals("102", reader.getIntent().getStringExtra("mmid"));
		ViewFlipper pages = reader.findViewById(R.id.ViewFlipper01);
		waitFor("the first page", () -> pages.getChildCount() > 0);
		assertNotNull("page 1 from the cache", ((BitmapDrawable) ((ImageView) pages.getChildAt(0)).getDrawable()).getBitmap());
		// The page counter shows the current page over the chapter's two pages.
		assertEquals("1/2", ((TextView) reader.findViewById(R.id.textbuttom)).getText().toString());
		// With no chapter list available offline, this click must simply not fail.
		reader.findViewById(R.id.mulutop).performClick(); // offline, no chapter list to choose from

		// Deleting comic 101's only chapter removes its whole group, leaving chapter 1021.
		tree.getOnItemLongClickListener().onItemLongClick(tree, groups.getChildView(0, 0, true, null, tree), 1, 0);
		groups.getChildView(0, 0, true, null, tree).findViewById(R.id.download_finish_item_delbtn).performClick();
		assertEquals(1, groups.getGroupCount());
		assertEquals("1021:finish", rows());
		// Choosing all in the batch dialog and confirming empties both the finished list and the
		// table.
		done.findViewById(R.id.download_finish_rel3_text).performClick();
		Dialog batch = shownWith(R.id.opus_dialog_listview);
		batch.findViewById(R.id.opus_dialog_chooseallbtn).performClick();
		batch.findViewById(R.id.opus_dialog_enterbtn).performClick();
		assertEquals(0, groups.getGroupCount());
		assertEquals("", rows());
	}

	@Test
	public void leavingSearchByTheBottomBarOrTheQuitDialog() throws Exception {
		// Opus as opened from the shelf or a search, where no list set Util.app
		Opus opus = launch(Opus.class, new Intent().putExtra("id", "102"));
		Search search = queue(opus, 0);
		serve();
		// Slot 1 of the bottom bar finishes both Search and the Opus behind it, then starts
		// Boutique.
		search.findViewById(R.id.boutique_imv_1).performClick();
		assertTrue("the bottom bar closes Search and the comic page behind it", search.isFinishing() && opus.isFinishing());
		follow(search, Boutique.class);

		add(101, "烈焰拳士", 1, 3);
		search = openFromBottomBar();
		// The stall keeps chapter 1 downloading, so Back finds a running download and asks before
		// quitting.
		stall();
		start();
		// the host lists the service it runs
		ActivityManager.RunningServiceInfo running = new ActivityManager.RunningServiceInfo();
		running.service = new ComponentName(app, DownloadService.class);
		// The activity manager must list DownloadService as running for the quit dialog's confirm
		// to stop it.
		shadowOf((ActivityManager) app.getSystemService(Context.ACTIVITY_SERVICE)).setServices(Arrays.asList(running));
		back(search);
		AlertDialog quit = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals("提示", shadowOf(quit).getTitle().toString());
		// Confirming pauses the row in memory, stops DownloadService and kills the process.
		quit.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("[第1话:pause]", titles());
		assertEquals(DownloadService.class.getName(), shadowOf((Application) app).getNextStoppedService().getComponent().getClassName());
		assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
		// Lets the stalled request fail and the workers drain before the test ends.
		unstall();
		serve();
	}
}
