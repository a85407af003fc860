/*
 * Robolectric tests for the two list screens opened from the home screen's bottom bar. The first
 * is NewArrayActivity, with a newest-updated list and a newest-added list. The second is
 * TopListActivity, with three ranking lists. Each test reaches its screen through fromHome, or
 * through launch and follow, and then idles the main looper so queued work has run. It reads comic
 * ids from the list adapter with ids and checks row text, which tab is visible, paging through the
 * footer button, retrying after offline fetches, and that a recreated activity does not hold its
 * fragments twice.
 */
package com.ixbevel.ishangman;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** The newest comics (最新) and the rankings (热门), reached from the home screen's bottom bar. */
public class ListsTest extends AppTest {

	/**
	 * Clicks a bottom-bar button on a fresh home screen and gets the started screen of type cls
	 * through follow. It then idles, so the first page load posted to the main looper has finished
	 * before the caller asserts.
	 */
	private <T extends Activity> T fromHome(int button, Class<T> cls) {
		Boutique home = launch(Boutique.class, null);
		home.findViewById(button).performClick();
		T a = follow(home, cls);
		idle();
		return a;
	}

	private static void idle() {
		// Runs every task queued on the main looper, so posted adapter updates and visibility
		// changes land before views are read.
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static ListView list(Fragment f) {
		// NewArraySub fragments keep their list under newarray_Item and every other fragment uses
		// list_Item, so one helper serves both screens.
		return (ListView) f.getView().findViewById(f instanceof NewArraySub ? R.id.newarray_Item : R.id.list_Item);
	}

	/** The comic ids the list holds, in order. */
	private static String ids(Fragment f) {
		StringBuilder s = new StringBuilder();
		ListView l = list(f);
		for (int i = 0; i < l.getAdapter().getCount(); i++) {
			// Only topItem entries are counted, so adapter entries of any other type add nothing
			// to the string.
			if (l.getAdapter().getItem(i) instanceof topItem) s.append(((topItem) l.getAdapter().getItem(i)).getid()).append(' ');
		}
		// Trimming drops the trailing space. An empty list gives "", whose split(" ") still has
		// length 1.
		return s.toString().trim();
	}

	/** The row as laid out at the top of the list. */
	private static ViewGroup firstRow(Fragment f) {
		// Scrolling to position 0 and idling lays the top row out, so getChildAt(0) is row 0 and
		// not whichever row happened to be visible.
		list(f).setSelection(0);
		idle();
		return (ViewGroup) list(f).getChildAt(0);
	}

	private static String text(View row, int id) {
		return ((TextView) row.findViewById(id)).getText().toString();
	}

	private static void opensOpus(Activity a, ViewGroup row, String id) throws InterruptedException {
		// A 最新 row is built in code, its cover first.
		ImageView c = (ImageView) (row.findViewById(R.id.image) != null ? row.findViewById(R.id.image) : row.getChildAt(0));
		// The click waits until the cover holds a drawable that is no longer the comic_default
		// placeholder.
		waitFor("the cover", () -> c.getDrawable() != null && shadowOf(c.getDrawable()).getCreatedFromResId() != R.drawable.comic_default);
		row.performClick();
		// The row's click must start Opus with the comic's id in the "id" extra.
		assertEquals(id, follow(a, Opus.class).getIntent().getStringExtra("id"));
	}

	/** Only the given fragment's list is shown. */
	private static void shows(Fragment shown, Fragment... hidden) {
		assertEquals(View.VISIBLE, shown.getView().getVisibility());
		// Hidden lists must be GONE, not merely INVISIBLE.
		for (Fragment f : hidden) assertEquals(View.GONE, f.getView().getVisibility());
	}

	@Test
	public void newestShowsRecentlyUpdatedComicsAndOpensOne() throws Exception {
		NewArrayActivity a = fromHome(R.id.boutique_imv_2, NewArrayActivity.class);
		assertEquals("page 1, latest update first", "101 102 103 104 105 106 107 108 109 110", ids(a.genxinFragment));
		ViewGroup row = firstRow(a.genxinFragment);
		// In a newest row the third child is the text column: the title comes first, then the
		// author.
		ViewGroup texts = (ViewGroup) row.getChildAt(2);
		assertEquals("烈焰拳士", ((TextView) texts.getChildAt(0)).getText().toString());
		assertEquals("作者:林风", ((TextView) texts.getChildAt(1)).getText().toString());
		opensOpus(a, row, "101");
	}

	@Test
	public void themeAndTabShowTheirOwnList() {
		NewArrayActivity a = fromHome(R.id.boutique_imv_2, NewArrayActivity.class);
		((Spinner) a.findViewById(R.id.spinner)).setSelection(1);
		idle();
		// Spinner position 1 narrows the newest list to one theme, which leaves 4 of the comics.
		assertEquals("热血 only", "101 102 103 104", ids(a.genxinFragment));

		a.findViewById(R.id.shangjia).performClick();
		idle();
		shows(a.shangjiaFragment, a.genxinFragment);
		// The newest-added tab keeps the chosen theme and shows the same four ids in the opposite
		// order.
		assertEquals("newest added first, same theme", "104 103 102 101", ids(a.shangjiaFragment));

		a.findViewById(R.id.gengxin).performClick();
		idle();
		shows(a.genxinFragment, a.shangjiaFragment);

		// recreate() stands in for a configuration change, so the assertion below catches
		// fragments added again on top of restored ones (4 instead of 2).
		NewArrayActivity turned = Robolectric.buildActivity(NewArrayActivity.class).setup().recreate().get(); // the screen turned
		idle();
		assertEquals("two lists, not four", 2, turned.getSupportFragmentManager().getFragments().size());
		turned.findViewById(R.id.shangjia).performClick();
		idle();
		shows(turned.shangjiaFragment, turned.genxinFragment);
	}

	@Test
	public void newestAsksAgainForAPageThatFailed() throws Exception {
		Boutique home = launch(Boutique.class, null);
		// Going offline before the click makes the first page fetch fail, which shows the
		// network-error toast.
		offline();
		home.findViewById(R.id.boutique_imv_2).performClick();
		NewArrayActivity a = follow(home, NewArrayActivity.class);
		waitFor("the failure", () -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		online();
		// After going back online, the footer's button must request page 1 again and fill the list
		// with its ten ids.
		View more = a.genxinFragment.footerView.findViewById(R.id.button);
		more.performClick();
		idle();
		assertEquals("page 1 again", 10, ids(a.genxinFragment).split(" ").length);

		a.findViewById(R.id.shangjia).performClick();
		// Runs single main-looper tasks, at most 100, until the newest-added list holds page 1, so
		// the network can be cut before the remaining queued fetches run.
		for (int i = 0; i < 100 && a.shangjiaFragment.dataArray.isEmpty(); i++) shadowOf(Looper.getMainLooper()).runOneTask();
		offline(); // page 1 shows; the look-ahead at pages 2 and 3 fails
		idle();
		online();
		more = a.shangjiaFragment.footerView.findViewById(R.id.button);
		more.performClick();
		idle();
		more.performClick();
		idle();
		// 12 ids means page 1's ten plus page 2's remaining two, with page 2 fetched again after
		// its look-ahead failed.
		assertEquals("page 2 once fetched again", 12, ids(a.shangjiaFragment).split(" ").length);
	}

	@Test
	public void moreBringsEachPageOnceUpToTheTenth() {
		NewArrayActivity a = fromHome(R.id.boutique_imv_2, NewArrayActivity.class);
		View more = a.genxinFragment.footerView.findViewById(R.id.button);
		more.performClick();
		idle();
		// There are twelve comics, so page 2 adds only 111 and 112.
		assertEquals("page 2 adds the last two", "101 102 103 104 105 106 107 108 109 110 111 112", ids(a.genxinFragment));
		int taps = 1;
		// taps starts at 1 to count the tap above, and the cap of 20 ends the loop even if the
		// button never hides.
		for (; more.getVisibility() == View.VISIBLE && taps < 20; taps++) {
			more.performClick();
			idle();
		}
		// Ending at taps = 9 means nine taps in total, one each for pages 2 through 10. The count
		// of 12 ids shows that the later pages added no rows.
		assertEquals("pages 2 to 10, one a tap", 9, taps);
		assertEquals(12, ids(a.genxinFragment).split(" ").length);
	}

	@Test
	public void rankingShowsClicksAndOpensOne() throws Exception {
		TopListActivity a = fromHome(R.id.boutique_imv_3, TopListActivity.class);
		// The rankings by clicks hold all twelve comics in one page on the default network.
		assertEquals("101 105 108 102 112 103 104 110 106 107 109 111", ids(a.findMainFragment));
		ViewGroup row = firstRow(a.findMainFragment);
		assertEquals("烈焰拳士", text(row, R.id.title));
		assertEquals("作者:林风", text(row, R.id.author));
		assertEquals("题材:热血", text(row, R.id.cartoon_theme));
		assertEquals("点击:980", text(row, R.id.typenum));
		assertEquals("No 1", text(row, R.id.num));
		opensOpus(a, row, "101");
	}

	@Test
	public void rankingTabsShowTheirOwnList() {
		TopListActivity a = fromHome(R.id.boutique_imv_3, TopListActivity.class);
		// The collections fragment is looked up by its tag "SipaiFragment".
		Fragment clicks = a.findMainFragment, collects = a.getSupportFragmentManager().findFragmentByTag("SipaiFragment"),
				comments = a.messageFragment;
		a.findViewById(R.id.toplist_pinglun).performClick();
		idle();
		shows(comments, clicks, collects);
		assertEquals("评论:2", text(firstRow(comments), R.id.typenum));

		a.findViewById(R.id.toplist_shoucang).performClick();
		idle();
		shows(collects, clicks, comments);
		// substring(0, 11) compares only the first three ids: "105 108 103" is 11 characters long.
		assertEquals("105 108 103", ids(collects).substring(0, 11));

		a.findViewById(R.id.toplist_dianji).performClick();
		idle();
		shows(clicks, collects, comments);

		TopListActivity turned = Robolectric.buildActivity(TopListActivity.class).setup().recreate().get(); // the screen turned
		idle();
		// Three fragments after recreation means the restored ones were reused rather than joined
		// by three new ones.
		assertEquals("three lists, not six", 3, turned.getSupportFragmentManager().getFragments().size());
		turned.findViewById(R.id.toplist_pinglun).performClick();
		idle();
		shows(turned.messageFragment, turned.findMainFragment, turned.getSupportFragmentManager().findFragmentByTag("SipaiFragment"));
	}

	@Test
	public void rankingOffersMoreAgainAfterAFailedPage() throws Exception {
		Boutique home = launch(Boutique.class, null);
		offline();
		home.findViewById(R.id.boutique_imv_3).performClick();
		TopListActivity a = follow(home, TopListActivity.class);
		idle();
		// After the first ranking page fails offline, the more button must still be visible so the
		// user can retry.
		View more = a.findMainFragment.view.findViewById(R.id.button);
		assertEquals(View.VISIBLE, more.getVisibility());
		online();
		more.performClick();
		idle();
		assertEquals("101 105 108 102 112 103 104 110 106 107 109 111", ids(a.findMainFragment));
	}

	@Test
	public void rankingMoreAddsTheNextRows() {
		// On GPRS a page holds 10 rows.
		network(NetworkInfo.State.CONNECTED, ConnectivityManager.TYPE_MOBILE, "GPRS");
		TopListActivity a = fromHome(R.id.boutique_imv_3, TopListActivity.class);
		assertEquals(10, ids(a.findMainFragment).split(" ").length);
		a.findMainFragment.view.findViewById(R.id.button).performClick();
		idle();
		assertEquals("101 105 108 102 112 103 104 110 106 107 109 111", ids(a.findMainFragment));
	}
}
