/*
 * Robolectric tests for the theme groups in SearchActivity and the keyword results in SearchMH,
 * both leading to Opus and, for favourites, to Login and the shelf. expand opens one group of the
 * ExpandableListView and waits until its first child map has a "title" key, which replaces the
 * loading placeholder. rows renders each child and checks its theme label against Util.THEME,
 * offset by one from the group index. search types a keyword, submits it by Enter or by the go
 * button, and checks that exactly one SearchMH start is queued, with searchTxt and searchType 1.
 * The last test compares the service's shelf with rows read straight from the userdata table.
 */
package com.ixbevel.ishangman;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixbevel.ishangman.data.DBHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class SearchTest extends AppTest {

	/** Expands a theme group and waits until its comics replace the loading placeholder. */
	private static ExpandableListAdapter expand(SearchActivity search, int group) throws InterruptedException {
		ExpandableListView list = search.findViewById(R.id.search_list);
		ExpandableListAdapter adapter = list.getExpandableListAdapter();
		// performItemClick needs the flat position, worked out from the packed group position.
		// Clicking a group view expands or collapses that group.
		int at = list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(group));
		list.performItemClick(adapter.getGroupView(group, false, null, list), at, group);
		assertTrue(list.isGroupExpanded(group));
		// A child map without "title" is the placeholder, so a title on child 0 means the group's
		// answer has arrived.
		waitFor(Util.list_group_item[group] + " loaded", () -> ((Map<?, ?>) adapter.getChild(group, 0)).containsKey("title"));
		return adapter;
	}

	/** The titles the group's rows show, each checked to carry the group's theme. */
	private static List<String> rows(SearchActivity search, ExpandableListAdapter adapter, int group) {
		ExpandableListView list = search.findViewById(R.id.search_list);
		List<String> titles = new ArrayList<>();
		for (int c = 0; c < adapter.getChildrenCount(group); c++) {
			View row = adapter.getChildView(group, c, false, null, list);
			assertNotNull(row);
			TextView theme = row.findViewById(R.id.theme);
			// The placeholder has no R.id.theme view, so it adds no title.
			if (theme == null) continue; // the loading placeholder
			// The theme index is group + 1: group 0 expects Util.THEME[1].
			assertEquals("题材:" + Util.THEME[group + 1], theme.getText().toString());
			titles.add(((TextView) row.findViewById(R.id.title)).getText().toString());
		}
		return titles;
	}

	private static SearchMH search(String key, boolean enter) {
		SearchActivity search = launch(SearchActivity.class, null);
		EditText text = search.findViewById(R.id.search_txt);
		text.setText(key);
		if (enter) {
			// Enter goes as a down and an up, like a hardware key.
			text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_ENTER));
			text.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_ENTER));
		} else search.findViewById(R.id.go).performClick();
		assertTrue(search.isFinishing());
		Intent next = shadowOf(search).getNextStartedActivity();
		assertNull("one results screen per search", shadowOf(search).getNextStartedActivity());
		assertEquals(SearchMH.class.getName(), next.getComponent().getClassName());
		SearchMH mh = launch(SearchMH.class, next);
		assertEquals(key, mh.getIntent().getStringExtra("searchTxt"));
		// Enter and the go button both send searchType 1.
		assertEquals(1, mh.getIntent().getIntExtra("searchType", 0));
		return mh;
	}

	@Test
	public void aThemeFromTheMenuShowsItsComicsAndOpensOne() throws Exception {
		Boutique home = launch(Boutique.class, null);
		// onKeyDown is called directly, then the search icon in home.pop is clicked.
		home.onKeyDown(KeyEvent.KEYCODE_MENU, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU));
		home.pop.getContentView().findViewById(R.id.iv_search).performClick();
		SearchActivity search = follow(home, SearchActivity.class);
		ExpandableListView list = search.findViewById(R.id.search_list);
		// There is one group for each Util.list_group_item entry.
		assertEquals(Util.list_group_item.length, list.getExpandableListAdapter().getGroupCount());

		ExpandableListAdapter adapter = expand(search, 0);
		assertEquals(List.of("烈焰拳士", "星河剑客", "铁臂少年", "风暴骑士"), rows(search, adapter, 0));
		// Child 1 of group 0 is rendered to check its author, chapter count, collect count and
		// cover, then clicked to open comic 102.
		View row = adapter.getChildView(0, 1, false, null, list);
		assertEquals("作者:林风", ((TextView) row.findViewById(R.id.author)).getText().toString());
		assertEquals("章节:2", ((TextView) row.findViewById(R.id.section)).getText().toString());
		assertEquals("95", ((TextView) row.findViewById(R.id.collect_num)).getText().toString());
		assertNotNull(((ImageView) row.findViewById(R.id.cover)).getDrawable());

		list.performItemClick(row, list.getFlatListPosition(ExpandableListView.getPackedPositionForChild(0, 1)), 0);
		assertEquals("102", follow(search, Opus.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void aKeywordShowsTheMatchingComicsAndOpensOne() throws Exception {
		SearchMH mh = search("赵刚", false);
		LinearLayout items = mh.findViewById(R.id.searchMH_items);
		waitFor("the results", () -> items.getChildCount() > 0);
		((EditText) mh.findViewById(R.id.search_txt)).setText("林风");
		mh.findViewById(R.id.go).performClick();
		// Its results, and nothing after them yet: the covers' callbacks wait.
		for (long end = System.currentTimeMillis() + 20000; items.getChildCount() == 0 && System.currentTimeMillis() < end;) {
			if (shadowOf(Looper.getMainLooper()).isIdle()) Thread.sleep(5);
			else shadowOf(Looper.getMainLooper()).runOneTask();
		}
		// After this repeat, the count of 2 shows that no second set of rows piled up.
		mh.findViewById(R.id.go).performClick(); // again, before the covers came
		waitFor("the results again", () -> items.getChildCount() > 0);
		assertEquals(2, items.getChildCount());
		View row = items.getChildAt(1);
		assertEquals("星河剑客", ((TextView) row.findViewById(R.id.title)).getText().toString());
		assertEquals("林风", ((TextView) row.findViewById(R.id.author)).getText().toString());
		assertEquals("热血", ((TextView) row.findViewById(R.id.theme)).getText().toString());
		assertEquals("2", ((TextView) row.findViewById(R.id.section)).getText().toString());
		waitFor("the cover", () -> ((ImageView) row.findViewById(R.id.cover)).getDrawable() != null);
		row.performClick();
		assertEquals("102", follow(mh, Opus.class).getIntent().getStringExtra("id"));
	}

	@Test
	public void aKeywordWithoutResultsGoesBackToTheSearchScreen() throws Exception {
		SearchMH mh = search("魔法少女", true);
		// With no matches, SearchMH finishes after the toast and starts SearchActivity.
		waitFor("the answer", mh::isFinishing);
		assertEquals("没有相关作品", ShadowToast.getTextOfLatestToast());
		follow(mh, SearchActivity.class);
	}

	@Test
	public void aThemeWithOneComicShowsIt() throws Exception {
		SearchActivity search = launch(SearchActivity.class, null);
		assertEquals(List.of("银河边境"), rows(search, expand(search, 4), 4));
	}

	@Test
	public void eachThemeKeepsItsOwnComicsAfterAnotherIsExpanded() throws Exception {
		SearchActivity search = launch(SearchActivity.class, null);
		ExpandableListView list = search.findViewById(R.id.search_list);
		// No group is expanded yet, so group 1 sits at flat position 1.
		list.performItemClick(list.getExpandableListAdapter().getGroupView(1, false, null, list), 1, 1);
		// Group 0 is expanded while group 1's request runs. After both answer, each group must
		// hold only its own comics.
		ExpandableListAdapter adapter = expand(search, 0); // while 搞笑 still loads
		waitForThreads("both answers", SearchActivity.HttpThread.class);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, rows(search, adapter, 0).size());
		assertEquals(List.of("猫咪大作战", "办公室日常", "傻瓜侦探"), rows(search, adapter, 1));
		// The remaining groups are rendered only so that every row they hold is checked against
		// its own theme.
		for (int g = 2; g < adapter.getGroupCount(); g++) rows(search, adapter, g);

		offline();
		// Group 3, expanded offline, shows the network toast and ends with no children, not a
		// lingering placeholder.
		list.performItemClick(adapter.getGroupView(3, false, null, list), list.getFlatListPosition(ExpandableListView.getPackedPositionForGroup(3)), 3);
		waitFor("the failure", () -> "网络异常，请稍后再试".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals("no spinner left", 0, adapter.getChildrenCount(3));
	}

	@Test
	public void favouriteAsksToLogInThenShelvesTheComic() throws Exception {
		SearchActivity search = launch(SearchActivity.class, null);
		ExpandableListView list = search.findViewById(R.id.search_list);
		ExpandableListAdapter adapter = expand(search, 0);
		// The favourite button is found by the comic's title tag. Logged out, it starts Login.
		adapter.getChildView(0, 1, false, null, list).findViewWithTag("星河剑客").performClick();
		follow(search, Login.class);

		SearchMH mh = search("烈焰", false);
		LinearLayout items = mh.findViewById(R.id.searchMH_items);
		waitFor("the results", () -> items.getChildCount() == 1);
		items.getChildAt(0).findViewWithTag("烈焰拳士").performClick();
		Login login = follow(mh, Login.class);
		((EditText) login.findViewById(R.id.et_uname)).setText("test");
		((EditText) login.findViewById(R.id.et_pwd)).setText("123456");
		login.findViewById(R.id.img_login).performClick();
		waitFor("the login", login::isFinishing);

		// Both buttons now shelve, the search result's and the theme list's, since the adapter
		// still holds its rows.
		items.getChildAt(0).findViewWithTag("烈焰拳士").performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		adapter.getChildView(0, 1, false, null, list).findViewWithTag("星河剑客").performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertEquals(2, service.shelf.size());
		List<String> rows = new ArrayList<>();
		// Reads the local userdata rows for ud_uid 1 to show that both shelved comics were stored
		// with their names.
		try (Cursor c = new DBHelper(app).getReadableDatabase()
				.rawQuery("select ud_mid, ud_bname from userdata where ud_uid = ?", new String[] {"1"})) {
			while (c.moveToNext()) rows.add(c.getString(0) + " " + c.getString(1));
		}
		assertEquals(List.of("101 烈焰拳士", "102 星河剑客"), rows);
	}
}
