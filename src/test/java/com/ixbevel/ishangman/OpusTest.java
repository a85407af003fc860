/*
 * Robolectric tests of the comic page Opus. Each test opens it by clicking the matching row of the
 * home list, then waits in loaded until the detail, chapter grid and comments are in. Tests tap
 * buttons and check what is shown, the target and extras of the next started intent, what the test
 * service recorded in its comments and shelf lists, and rows written to the local databases
 * through the DAO classes. Util.uid is set to act as a logged-in user before the page is opened
 * again, so that the new page reads it.
 */
package com.ixbevel.ishangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.text.Spanned;
import android.text.style.ImageSpan;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.ixbevel.ishangman.data.DBbean.shangManDownload;
import com.ixbevel.ishangman.data.DBbean.shangManUserData;
import com.ixbevel.ishangman.data.shangManDownloadDaoImpl;
import com.ixbevel.ishangman.data.shangManUserDataDaoImpl;
import com.ixbevel.ishangman.weibo.CommentActivity;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class OpusTest extends AppTest {

	/** The comic page for comic id, opened from its row in the home list, fully loaded. */
	private Opus open(String id) throws Exception {
		Boutique home = launch(Boutique.class, null);
		ListView list = home.findViewById(R.id.boutique_list);
		waitFor("the home list", () -> list.getAdapter() != null && list.getAdapter().getCount() > 0);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			// getView builds a fresh row for the matching position and clicks it, so the target
			// need not be laid out on screen. Clicking that row is what starts Opus.
			if (((topItem) list.getAdapter().getItem(i)).getid().equals(id)) list.getAdapter().getView(i, null, list).performClick();
		}
		Opus opus = follow(home, Opus.class);
		loaded(opus);
		return opus;
	}

	/** Detail, chapter grid, the comments page and the look-ahead at the next page are all in. */
	private static void loaded(Opus opus) throws Exception {
		// All three conditions must hold together: the footer view is detached, the progress
		// dialog is hidden and the chapter grid has at least one row.
		waitFor("the comic page", () -> opus.viewFooter != null && opus.viewFooter.getParent() == null
				&& !opus.pdialog.isShowing() && ((ViewGroup) opus.findViewById(R.id.opus_chapter_linearlayout)).getChildCount() > 0);
	}

	private static String text(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}

	private static int resId(View v) {
		// The resource id the background was inflated from tells the button's states apart.
		return shadowOf(v.getBackground()).getCreatedFromResId();
	}

	/** A comment row: avatar, then name/time, message and source boxes. */
	private static TextView message(LinearLayout row) {
		// The path is: child 1 is the text column, its child 1 is the message box, and that box's
		// first child is the message TextView.
		return (TextView) ((ViewGroup) ((ViewGroup) row.getChildAt(1)).getChildAt(1)).getChildAt(0);
	}

	private static Intent next(android.app.Activity from, Class<?> cls) {
		Intent next = shadowOf(from).getNextStartedActivity();
		// Asserts the target class and returns the intent so the caller can check its extras. Each
		// call takes one intent from the queue.
		assertEquals(cls.getName(), next.getComponent().getClassName());
		return next;
	}

	@Test
	public void pageShowsDetailChaptersAndCommentsPageByPage() throws Exception {
		// 18 comments for comic 101 are added with increasing dateline. The count shown below is
		// 20, two more than these.
		for (int i = 0; i < 18; i++) {
			service.comments.add(new JSONObject().put("id", 101).put("uid", 2).put("name", "reader")
					.put("face_url", "http://img.comicsite.example/comic/face/2.png").put("message", "评论" + i)
					.put("dateline", 1718900300 + i).put("source", 0));
		}
		Opus opus = open("101");
		View page = opus.getWindow().getDecorView();
		assertEquals("烈焰拳士", text(page, R.id.opus_title));
		assertEquals("林风", text(page, R.id.opus_author));
		assertEquals("内容简介:少年阿火为寻找失踪的师父踏上旅途。", text(page, R.id.opus_introduce));
		assertEquals("20", text(page, R.id.num_pinglun));
		waitFor("the cover", () -> ((ImageView) opus.findViewById(R.id.opus_image)).getDrawable() != null);

		LinearLayout grid = opus.findViewById(R.id.opus_chapter_linearlayout);
		// Three chapters fit in one grid row of four cells. The fourth cell is empty, so the
		// concatenation equals the three labels.
		assertEquals(1, grid.getChildCount());
		View row = grid.getChildAt(0);
		assertEquals("第1章第2章第3章", text(row, R.id.opus_chapter_item_text1) + text(row, R.id.opus_chapter_item_text2)
				+ text(row, R.id.opus_chapter_item_text3) + text(row, R.id.opus_chapter_item_text4));

		LinearLayout comments = opus.findViewById(R.id.opus_item);
		assertEquals("first page of ten", 10, comments.getChildCount());
		LinearLayout first = (LinearLayout) comments.getChildAt(0);
		// Rows are newest first, so 评论17, which has the largest dateline, comes on top.
		assertEquals("评论17", message(first).getText().toString());
		assertNotNull("avatar", ((ImageView) first.getChildAt(0)).getDrawable());
		assertEquals(View.VISIBLE, opus.findViewById(R.id.pinglunContent).getVisibility());
		TextView more = opus.findViewById(R.id.pinglun_show);
		assertEquals(View.VISIBLE, more.getVisibility());

		more.performClick();
		// A second tap while page 2 is loading must not add it twice: 20 rows, not 30.
		more.performClick(); // again while the page loads
		loaded(opus);
		assertEquals(20, comments.getChildCount());
		assertEquals("画风很燃，期待更新！", message((LinearLayout) comments.getChildAt(19)).getText().toString());
		// Twenty comments fill exactly two pages of ten, so the more link hides.
		assertEquals("no third page", View.GONE, more.getVisibility());

		// Reload clears the grid at once, then brings back only the first page of comments with
		// more visible again.
		opus.findViewById(R.id.opus_reload).performClick();
		assertEquals(0, grid.getChildCount());
		loaded(opus);
		assertEquals(1, grid.getChildCount());
		assertEquals(10, comments.getChildCount());
		assertEquals(View.VISIBLE, more.getVisibility());
	}

	@Test
	public void collectAsksForLoginThenShelvesTheComic() throws Exception {
		Opus opus = open("103");
		opus.findViewById(R.id.btn_shoucang).performClick();
		// With no user set, collecting opens Login instead.
		follow(opus, Login.class);

		Util.uid = 1;
		opus = open("103");
		View collect = opus.findViewById(R.id.btn_shoucang);
		// The _a background marks the not-yet-collected state and switches after a successful
		// collect.
		assertEquals(R.drawable.acomic_zuopin_collect_320_a, resId(collect));
		collect.performClick();
		waitFor("the shelf answer", () -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(1, service.shelf.size());
		assertEquals("1/103", service.shelf.get(0).getInt("uid") + "/" + service.shelf.get(0).getInt("mid"));
		assertEquals("one row, with the comic's name", Arrays.asList("铁臂少年"), shelfRows(1, "103"));
		assertEquals(R.drawable.acomic_zuopin_collect_320, resId(collect));
		// A second tap on a collected comic sends nothing: the toast stays the same and no second
		// shelf row appears.
		collect.performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("collected already: nothing sent", "收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("铁臂少年"), shelfRows(1, "103"));

		Util.uid = 2;
		shangManUserDataDaoImpl dao = new shangManUserDataDaoImpl(app);
		// User 2 is given 30 shelf rows directly in the database. That count is refused below
		// without any call to the service.
		for (int i = 0; i < 30; i++) {
			shangManUserData row = new shangManUserData();
			row.setUid(2);
			row.setMid(String.valueOf(1000 + i));
			dao.AddUserData(row);
		}
		opus = open("104");
		opus.findViewById(R.id.btn_shoucang).performClick();
		assertEquals("已经收藏了30部漫画，不能再收藏了。", ShadowToast.getTextOfLatestToast());
		assertEquals(1, service.shelf.size());
	}

	@Test
	public void startReadingShowsTheOverlayOnlyTheFirstTimeAndContinuesWhereLeft() throws Exception {
		Opus opus = open("101");
		opus.findViewById(R.id.startread).performClick();
		TransparentActivity overlay = follow(opus, TransparentActivity.class);
		overlay.findViewById(R.id.tZUO).performClick();
		Intent read = next(overlay, ismRead.class);
		// Chapter id 1011 is comic 101's first chapter. The comic id travels as mmid, and mid is
		// set only for comics on the shelf.
		assertEquals("1011", read.getStringExtra("id"));
		assertNull("not on the shelf", read.getStringExtra("mid"));
		assertEquals("101", read.getStringExtra("mmid"));

		// The second start goes straight to ismRead, because the overlay appears only the first
		// time.
		opus.findViewById(R.id.startread).performClick();
		assertEquals("1011", next(opus, ismRead.class).getStringExtra("id"));
		opus.findViewById(R.id.opus_image).performClick();
		assertEquals("the cover reads too", "1011", next(opus, ismRead.class).getStringExtra("id"));

		// On the shelf, with the place ismRead saved: chapter 2, page 3.
		Util.uid = 1;
		shangManUserData row = new shangManUserData();
		row.setUid(1);
		row.setMid("101");
		shangManUserDataDaoImpl dao = new shangManUserDataDaoImpl(app);
		dao.AddUserData(row);
		row.setCurchapter("1012");
		row.setCurpage(3);
		// Stores chapter 1012, page 3, as the place to continue from, and the reader must be
		// started there with mid and mmid both 101.
		dao.UpdateContinueRead(row);
		opus = open("101");
		assertEquals(R.drawable.acmic_yuedujixu, resId(opus.findViewById(R.id.startread)));
		opus.findViewById(R.id.startread).performClick();
		read = next(opus, ismRead.class);
		assertEquals("1012", read.getStringExtra("id"));
		assertEquals(3, read.getIntExtra("picpage", 0));
		assertEquals("101", read.getStringExtra("mid"));
		assertEquals("101", read.getStringExtra("mmid"));
	}

	@Test
	public void aChapterInTheGridOpensTheReaderAtIt() throws Exception {
		Opus opus = open("101");
		LinearLayout grid = opus.findViewById(R.id.opus_chapter_linearlayout);
		// The third cell of the first grid row is chapter 1013.
		grid.getChildAt(0).findViewById(R.id.opus_chapter_item_text3).performClick();
		Intent read = next(opus, ismRead.class);
		assertEquals("1013", read.getStringExtra("id"));
		assertEquals("101", read.getStringExtra("mmid"));
	}

	@Test
	public void postedCommentReachesTheServiceIntactAndShowsAfterRefresh() throws Exception {
		Opus opus = open("112");
		opus.findViewById(R.id.pinglun_fabiao).performClick();
		follow(opus, Login.class);

		Util.uid = 1;
		opus.findViewById(R.id.pinglun_fabiao).performClick();
		CommentActivity post = follow(opus, CommentActivity.class);
		EditText edit = post.findViewById(R.id.etCmtReason);
		// The ampersand and trailing space check that the text reaches the service without
		// escaping or trimming.
		edit.setText("好看 & 漫画 ");
		edit.setSelection(edit.length());
		View emotion = post.findViewById(R.id.fabiao_emotion);
		assertTrue("the emoticon button is on screen", emotion.isShown());
		emotion.performClick();
		GridView grid = post.findViewById(R.id.gridview);
		assertTrue(grid.isShown());
		// Picking emoticon 3 inserts its img tag at the cursor, which was placed at the end above.
		grid.performItemClick(grid.getAdapter().getView(3, null, grid), 3, grid.getAdapter().getItemId(3));
		String sent = "好看 & 漫画 <img src=\"a03.gif\">";
		assertEquals(sent, edit.getText().toString());

		// An offline send must fail with a toast and keep the screen open, text included.
		offline();
		post.findViewById(R.id.title_bt_right).performClick();
		waitFor("the failure", () -> "发表失败，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse("the text stays for another try", post.isFinishing());
		online();
		post.findViewById(R.id.title_bt_right).performClick();
		waitFor("the comment to be sent", post::isFinishing);
		assertEquals("one more than the data's three", 4, service.comments.size());
		JSONObject got = service.comments.get(3);
		assertEquals(sent, got.getString("message"));
		// The service receives comic id 112, user 1 and source 1.
		assertEquals("112/1/1", got.getInt("id") + "/" + got.getInt("uid") + "/" + got.getInt("source"));

		opus.findViewById(R.id.opus_reload).performClick();
		loaded(opus);
		LinearLayout comments = opus.findViewById(R.id.opus_item);
		assertEquals(2, comments.getChildCount());
		CharSequence shown = message((LinearLayout) comments.getChildAt(0)).getText();
		assertTrue(shown.toString(), shown.toString().startsWith("好看 & 漫画 "));
		// The img tag is drawn as exactly one ImageSpan after the plain text.
		assertEquals("the emoticon drawn", 1, ((Spanned) shown).getSpans(0, shown.length(), ImageSpan.class).length);
	}

	@Test
	public void downloadDialogQueuesTheChosenChaptersAndOpensTheDownloadManager() throws Exception {
		Opus opus = open("101");
		Dialog dialog = chapters(opus);
		ListView list = dialog.findViewById(R.id.opus_dialog_listview);
		assertEquals(3, list.getAdapter().getCount());
		assertEquals("第1话", list.getAdapter().getItem(0));
		// Choose-all followed by tapping item 0 leaves chapters 2 and 3, so two rows are queued
		// with state "wait".
		dialog.findViewById(R.id.opus_dialog_chooseallbtn).performClick();
		list.performItemClick(null, 0, 0);
		dialog.findViewById(R.id.opus_dialog_enterbtn).performClick();
		assertFalse(dialog.isShowing());
		assertEquals("fromopus", next(opus, Search.class).getStringExtra("opus"));
		List<shangManDownload> rows = new shangManDownloadDaoImpl(app).queryDownloadList();
		assertEquals(2, rows.size());
		for (shangManDownload d : rows) assertEquals("wait", d.getState());
		assertEquals("1012 第2话 烈焰拳士 101 2", rows.get(0).getCid() + " " + rows.get(0).getCname() + " "
				+ rows.get(0).getBname() + " " + rows.get(0).getMid() + " " + rows.get(0).getSize());

		dialog = chapters(opus);
		dialog.findViewById(R.id.opus_dialog_chooseallbtn).performClick();
		dialog.findViewById(R.id.opus_dialog_enterbtn).performClick();
		assertEquals("部分章节已存在于下载列表中或已下载完成", ShadowToast.getTextOfLatestToast());
		// With chapters 2 and 3 already queued, choose-all warns but still adds chapter 1, giving
		// 3 rows, and still opens Search.
		assertEquals(3, new shangManDownloadDaoImpl(app).queryDownloadList().size());
		next(opus, Search.class);

		dialog = chapters(opus);
		dialog.findViewById(R.id.opus_dialog_enterbtn).performClick();
		// Confirming with nothing selected only warns, and exiting starts no activity.
		assertEquals("您没有选中任何章节", ShadowToast.getTextOfLatestToast());
		dialog.findViewById(R.id.opus_dialog_exitbtn).performClick();
		assertFalse(dialog.isShowing());
		assertNull(shadowOf(opus).getNextStartedActivity());
	}

	private static Dialog chapters(Opus opus) throws Exception {
		opus.findViewById(R.id.opus_download_btn).performClick();
		Dialog dialog = null;
		// The last shown Opus.MyDialog is taken, skipping other dialogs such as the page's
		// progress dialog.
		for (Dialog d : ShadowDialog.getShownDialogs()) if (d instanceof Opus.MyDialog) dialog = d;
		// The dialog is copied into a final local so the lambda below can use it.
		Dialog shown = dialog;
		waitFor("the chapter list", () -> ((ListView) shown.findViewById(R.id.opus_dialog_listview)).getAdapter() != null);
		return shown;
	}
}
