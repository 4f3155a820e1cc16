/*
 * Exercises the paged list screens: the news, category, resource and rating tabs, search, row
 * icons, and recovery from failed loads. Each test opens a screen and waits with loaded for its
 * list to become visible. It then reads rows through the AbstractPageableAdapter that rows
 * unwraps, drives paging by reporting the last row in view with scrollToEnd, and taps rows to
 * capture the activity intent they start. Pages hold ten rows, and while more remain the list
 * carries one footer. That footer is dropped once the server's total is reached, or replaced by
 * the adapter's reloading view when a page fails.
 */
package com.pelnetro.market;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Process;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelnetro.market.bean.SoftwareBean;
import com.pelnetro.market.page.AbstractPageableAdapter;
import com.pelnetro.market.util.Config;
import com.pelnetro.market.util.MarketConstants;

import java.io.File;
import java.io.IOException;
import java.net.Proxy;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ListsTest {

	private Context app;

	@Before
	public void setUp() {
		TestMarket.setUp();
		app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void newsTabsShowTheirListsTenAPageAndOpenTheTappedEntry() {
		TabActivity news = Robolectric.buildActivity(ActivityNewsList.class).setup().get();
		// Columns per tab: title string, screen class, name at position 1, total row count, softId
		// at position 10, name at position 10, and name of the last row.
		Object[][] tabs = { // tab, screen, row 1, total, row 10 (id, name), last row
				{ R.string.title_news_tops, ActivityNewsTopsList.class, "极速文件管理", 15, 17, "高清视频播放器", "中国象棋" },
				{ R.string.title_news_recommend, ActivityNewsRecommendList.class, "省电助手", 17, 18, "网络电台FM", "中国象棋" },
				{ R.string.title_news_hot, ActivityNewsHotList.class, "极速文件管理", 18, 17, "高清视频播放器", "经典扑克" } };
		for (int i = 0; i < tabs.length; i++) {
			Object[] t = tabs[i];
			// Clicking a header in the tab widget switches the host; since only the current header
			// has a background, every header is checked each time.
			news.getTabWidget().getChildAt(i).performClick();
			// the tapped tab is current and its header alone is highlighted
			assertEquals(news.getString((Integer) t[0]), news.getTabHost().getCurrentTabTag());
			for (int other = 0; other < tabs.length; other++) {
				assertEquals(other == i, news.getTabWidget().getChildAt(other).getBackground() != null);
			}
			Intent intent = TestMarket.tabIntent(news.getTabHost());
			assertEquals(((Class<?>) t[1]).getName(), intent.getComponent().getClassName());
			// The tab's content intent is replayed into a controller of its own, so the screen can
			// be destroyed at the end.
			ActivityController<? extends Activity> screen = Robolectric
					.buildActivity(((Class<?>) t[1]).asSubclass(Activity.class), intent).setup();
			Activity list = screen.get();
			ListView lv = loaded(list);
			// The first page holds ten rows, and the footer shows that more remain.
			assertEquals(10, rows(lv).getCount());
			assertEquals(t[2], name(lv, 1));
			assertEquals(1, lv.getFooterViewsCount());

			// Reporting the last row in view loads the rest; for the tops tab, a total of 15 means
			// one more page of five rows.
			scrollToEnd(lv);
			int total = (Integer) t[3];
			TestMarket.waitFor(() -> rows(lv).getCount() == total);
			assertEquals(t[5], name(lv, 10));
			assertEquals(t[6], name(lv, total - 1));
			// Position 10 is the first row of the second page, so the tap proves that later-loaded
			// rows open the right detail.
			assertEquals(t[4], tap(list, lv, 10).getIntExtra("softId", 0));
			// Each tab's screen is destroyed before the next tab is tried.
			assertDestroyedAlone(screen);
		}
	}

	@Test
	public void categoryTabsListTheirCategoriesWhoseSoftwareOpensTheDetail() {
		TabActivity types = Robolectric.buildActivity(ActivityTypeList.class).setup().get();
		// tab reads the intent the tab was declared with, without selecting it.
		Intent softTab = tab(types, R.string.title_type_soft);
		assertEquals(ActivityTypeSoftList.class.getName(), softTab.getComponent().getClassName());
		Activity soft = TestMarket.start(softTab);
		ListView softList = loaded(soft);
		// The soft category list shows four rows, and row 3 taps through with typeId 4.
		assertEquals(4, rows(softList).getCount());
		assertEquals("办公学习", name(softList, 3));
		assertEquals(4, tap(soft, softList, 3).getIntExtra("typeId", 0));

		Intent gameTab = tab(types, R.string.title_type_game);
		assertEquals(ActivityTypeGameList.class.getName(), gameTab.getComponent().getClassName());
		Activity games = TestMarket.start(gameTab);
		ListView gameList = loaded(games);
		assertEquals(3, rows(gameList).getCount());
		// Three game categories fit on one page, so no footer is left.
		assertEquals(0, gameList.getFooterViewsCount());
		Intent open = tap(games, gameList, 0);
		assertEquals(ActivityTypeInfoList.class.getName(), open.getComponent().getClassName());
		assertEquals(11, open.getIntExtra("typeId", 0));

		// The category screen opened by the tap shows its title and three programs; the third
		// opens the detail for softId 24.
		Activity info = TestMarket.start(open);
		assertEquals("休闲益智", ((TextView) info.findViewById(R.id.title)).getText().toString());
		ListView infoList = loaded(info);
		assertEquals(3, rows(infoList).getCount());
		assertEquals("宝石消除大冒险", name(infoList, 0));
		Intent detail = tap(info, infoList, 2);
		assertEquals(ActivitySoftwareInfo.class.getName(), detail.getComponent().getClassName());
		assertEquals(24, detail.getIntExtra("softId", 0));
	}

	@Test
	public void resourceRowsOpenTheSoftwareOfThatResource() {
		Activity resources = TestMarket.start(new Intent(app, ActivityTypeResourceList.class));
		ListView lv = loaded(resources);
		// Two resources are listed; the second opens its list with typeId 22, which holds nine
		// programs, the last of them opening softId 28.
		assertEquals(2, rows(lv).getCount());
		assertEquals("装机必备", name(lv, 0));
		Intent open = tap(resources, lv, 1);
		assertEquals(ActivityResourcesInfoList.class.getName(), open.getComponent().getClassName());
		assertEquals(22, open.getIntExtra("typeId", 0));

		Activity info = TestMarket.start(open);
		assertEquals("编辑精选", ((TextView) info.findViewById(R.id.title)).getText().toString());
		ListView infoList = loaded(info);
		assertEquals(9, rows(infoList).getCount());
		assertEquals("应用备份大师", name(infoList, 0));
		assertEquals(28, tap(info, infoList, 8).getIntExtra("softId", 0));
	}

	@Test
	public void ratingTabsOrderByDownloadsAverageAndTime() {
		TabActivity rating = Robolectric.buildActivity(ActivityRatingList.class).setup().get();
		Intent countTab = tab(rating, R.string.title_ratting_count);
		assertEquals(ActivityRatingCountList.class.getName(), countTab.getComponent().getClassName());
		// The count and average screens are built as controllers so they can be destroyed at the
		// end; the time screen is only started.
		ActivityController<ActivityRatingCountList> countScreen = Robolectric
				.buildActivity(ActivityRatingCountList.class, countTab).setup();
		ListView count = loaded(countScreen.get());
		assertEquals(10, rows(count).getCount());
		assertEquals("宝石消除大冒险", name(count, 0));

		Intent timeTab = tab(rating, R.string.title_ratting_time);
		assertEquals(ActivityRatingTimeList.class.getName(), timeTab.getComponent().getClassName());
		ListView time = loaded(TestMarket.start(timeTab));
		assertEquals("省电助手", name(time, 0));
		assertEquals("咕咕聊天", name(time, 1));

		Intent avgTab = tab(rating, R.string.title_ratting_avg);
		assertEquals(ActivityRatingAvgList.class.getName(), avgTab.getComponent().getClassName());
		ActivityController<ActivityRatingAvgList> avgScreen = Robolectric
				.buildActivity(ActivityRatingAvgList.class, avgTab).setup();
		ListView avg = loaded(avgScreen.get());
		assertEquals(10, rows(avg).getCount());
		// The average list starts at 5, and over the first page no row's average may exceed the
		// one before it.
		assertEquals(5, ((SoftwareBean) rows(avg).getItem(0)).avg);
		for (int i = 1; i < 10; i++) {
			assertTrue("avg order at " + i,
					((SoftwareBean) rows(avg).getItem(i - 1)).avg >= ((SoftwareBean) rows(avg).getItem(i)).avg);
		}
		assertDestroyedAlone(countScreen);
		assertDestroyedAlone(avgScreen);
	}

	@Test
	public void searchShowsTheMatchesWithTheirCountAndClearResets() {
		ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class).setup().get();
		TextView result = search.findViewById(R.id.txtResult);
		TextView keyword = search.findViewById(R.id.txtSearch);
		// Spaces around the keyword are trimmed, so the result line shows it without them.
		keyword.setText(" 助手 ");
		search.findViewById(R.id.btn_search).performClick();
		ListView lv = loaded(search);
		assertEquals("关键字:助手,查询结果:5条", result.getText().toString());
		assertEquals(View.GONE, search.findViewById(R.id.msg).getVisibility());
		assertEquals(5, rows(lv).getCount());
		assertEquals("WiFi连接助手", name(lv, 2));
		assertEquals(14, tap(search, lv, 4).getIntExtra("softId", 0));

		// Clear empties the keyword, resets the result line, and hides both the list and the
		// no-match message.
		search.findViewById(R.id.btn_clern).performClick();
		assertEquals("没有搜索结果", result.getText().toString());
		assertEquals("", keyword.getText().toString());
		assertEquals(View.GONE, lv.getVisibility());
		assertEquals(View.GONE, search.findViewById(R.id.msg).getVisibility());
	}

	@Test
	public void searchRefusesEmptyAndOverLongKeywordsAndShowsTheMessageForNoMatch() {
		ActivitySearch search = Robolectric.buildActivity(ActivitySearch.class).setup().get();
		TextView keyword = search.findViewById(R.id.txtSearch);
		View button = search.findViewById(R.id.btn_search);
		// A blank keyword is refused with a toast, and so is one of 201 characters; neither sets
		// an adapter on the list.
		keyword.setText("   ");
		button.performClick();
		assertEquals("请输入软件名称或拼音", ShadowToast.getTextOfLatestToast());
		String longest = "z".repeat(200);
		keyword.setText(longest + "z");
		button.performClick();
		assertEquals("输入软件名称或拼音太长", ShadowToast.getTextOfLatestToast());
		assertNull(((ListView) search.findViewById(R.id.list)).getAdapter());

		// 200 characters is the longest keyword accepted; with no match the count reads 0 and the
		// message view shows.
		keyword.setText(longest);
		button.performClick();
		loaded(search);
		assertEquals("关键字:" + longest + ",查询结果:0条",
				((TextView) search.findViewById(R.id.txtResult)).getText().toString());
		assertEquals(View.VISIBLE, search.findViewById(R.id.msg).getVisibility());
	}

	@Test
	public void rowIconsComeFromTheServerAreKeptWhenSavingAndAreEmptyWhenHidden() {
		File puzzle = icon("type_puzzle.png");
		File sys = icon("type_sys.png");
		// Deleting the cached icons first makes the first load come from the server and gives the
		// file checks below their meaning.
		puzzle.delete();
		sys.delete();

		// Show and save: the icon arrives as a 48-pixel-wide bitmap other than the empty
		// placeholder, and its file now exists.
		prefs(true, true);
		ImageView shown = firstIcon(TestMarket.start(new Intent(app, ActivityTypeGameList.class)));
		TestMarket.waitFor(() -> shown.getDrawable() instanceof BitmapDrawable
				&& shadowOf(shown.getDrawable()).getCreatedFromResId() != R.drawable.icon_empty);
		assertEquals(48, ((BitmapDrawable) shown.getDrawable()).getBitmap().getWidth());
		assertTrue(puzzle.exists());

		// The icon is on the card now, so a shown icon would be set at once: hidden keeps it empty.
		prefs(false, true);
		ImageView hidden = firstIcon(TestMarket.start(new Intent(app, ActivityTypeGameList.class)));
		assertEquals(R.drawable.icon_empty, shadowOf(hidden.getDrawable()).getCreatedFromResId());

		// Show without save: a soft category icon still loads, but its file is never written.
		prefs(true, false);
		ImageView unsaved = firstIcon(TestMarket.start(new Intent(app, ActivityTypeSoftList.class)));
		TestMarket.waitFor(() -> unsaved.getDrawable() instanceof BitmapDrawable
				&& shadowOf(unsaved.getDrawable()).getCreatedFromResId() != R.drawable.icon_empty);
		assertFalse(sys.exists());
	}

	@Test
	public void pagingStopsAtTheServersTotal() {
		// The time list grows from 10 to 20 and then to 28 rows, where the server's total ends it.
		ListView lv = loaded(TestMarket.start(new Intent(app, ActivityRatingTimeList.class)));
		scrollToEnd(lv);
		TestMarket.waitFor(() -> rows(lv).getCount() == 20);
		// After the second page a footer remains, since 20 is below the total; after the third
		// page it is removed.
		assertEquals(1, lv.getFooterViewsCount());
		scrollToEnd(lv);
		TestMarket.waitFor(() -> rows(lv).getCount() == 28);
		assertEquals(0, lv.getFooterViewsCount());
		assertEquals("数独", name(lv, 27));
		// 28 distinct ids show that no page was fetched twice or overlapped another.
		Set<Integer> ids = new HashSet<>();
		for (int i = 0; i < 28; i++) {
			ids.add(((SoftwareBean) rows(lv).getItem(i))._id);
		}
		assertEquals(28, ids.size());

		// A further scroll with no footer must load nothing, so the count stays 28.
		scrollToEnd(lv);
		assertEquals(0, lv.getFooterViewsCount());
		TestMarket.waitFor(() -> true);
		assertEquals(28, rows(lv).getCount());
	}

	@Test
	public void failedNextPageShowsTheReloadingFooterWhoseButtonLoadsThatPage() throws IOException {
		Activity tops = TestMarket.start(new Intent(app, ActivityNewsTopsList.class));
		ListView lv = loaded(tops);
		// The adapter is held across the failure, so the same instance's count and reloading view
		// are checked.
		AbstractPageableAdapter<?> adapter = rows(lv);
		// The next page is requested while the server is unreachable; the list's last item then
		// becomes the adapter's reloading view.
		try (TestMarket.Unreachable u = new TestMarket.Unreachable()) {
			scrollToEnd(lv);
			TestMarket.waitFor(() -> footer(lv) == adapter.getReloadingView());
		}
		assertEquals(1, lv.getFooterViewsCount());
		// The failed page added no rows.
		assertEquals(10, adapter.getCount());

		// Reload keeps a footer while the page loads; once the five missing rows arrive, the count
		// is 15 and the footer is gone.
		adapter.getReloadingView().findViewById(R.id.btn_reload).performClick();
		assertEquals(1, lv.getFooterViewsCount());
		TestMarket.waitFor(() -> adapter.getCount() == 15);
		assertEquals("高清视频播放器", name(lv, 10));
		assertEquals(0, lv.getFooterViewsCount());
	}

	@Test
	public void failedFirstPageShowsTheReloadPanelWhoseButtonLoadsAgain() throws IOException {
		Activity info;
		// The screen starts while the server is unreachable, so the first page fails and the
		// reload panel takes the place of both the loading view and the list.
		try (TestMarket.Unreachable u = new TestMarket.Unreachable()) {
			info = TestMarket.start(new Intent(app, ActivityTypeInfoList.class).putExtra("typeId", 1));
			TestMarket.waitFor(() -> info.findViewById(R.id.reload).getVisibility() == View.VISIBLE);
		}
		assertEquals(View.GONE, info.findViewById(R.id.load).getVisibility());
		assertEquals(View.GONE, info.findViewById(R.id.list).getVisibility());

		// Reload hides the panel and shows the loading view at once, before the list arrives with
		// its ten rows.
		info.findViewById(R.id.reload).findViewById(R.id.btn_reload).performClick();
		assertEquals(View.GONE, info.findViewById(R.id.reload).getVisibility());
		assertEquals(View.VISIBLE, info.findViewById(R.id.load).getVisibility());
		ListView lv = loaded(info);
		assertEquals(10, rows(lv).getCount());
		assertEquals("闪电清理助手", name(lv, 0));
	}

	// ---- the driver's part: tabs, waiting for a list, scrolling and tapping as the user would

	/** Destroys a tab's screen, as its tab host does: the app's process lives on. */
	private static void assertDestroyedAlone(ActivityController<?> screen) {
		// ShadowProcess records a kill of this pid, so any kill made during destroy fails the
		// assertion.
		screen.destroy();
		assertFalse(ShadowProcess.wasKilled(Process.myPid()));
	}

	/**
	 * Reads, through the shadows, the content intent declared for the tab whose tag is the given
	 * string resource, without selecting that tab.
	 */
	private static Intent tab(TabActivity host, int tag) {
		return shadowOf(shadowOf(host.getTabHost()).getSpecByTag(host.getString(tag))).getContentAsIntent();
	}

	/**
	 * Returns once the list is visible, which every test takes as its first page having arrived.
	 */
	private static ListView loaded(Activity activity) {
		ListView lv = activity.findViewById(R.id.list);
		TestMarket.waitFor(() -> lv.getVisibility() == View.VISIBLE);
		return lv;
	}

	/**
	 * ListView has wrapped the set adapter in a HeaderViewListAdapter because of its footer;
	 * unwrapping reaches the pageable adapter, which holds the rows alone.
	 */
	private static AbstractPageableAdapter<?> rows(ListView lv) {
		return (AbstractPageableAdapter<?>) ((HeaderViewListAdapter) lv.getAdapter()).getWrappedAdapter();
	}

	/**
	 * Builds the row's view without a recycled one, so rows that are off screen can be read too.
	 */
	private static String name(ListView lv, int row) {
		View view = lv.getAdapter().getView(row, null, lv);
		return ((TextView) view.findViewById(R.id.name)).getText().toString();
	}

	/**
	 * With a footer present, the wrapped adapter's last position is the footer view; with none,
	 * the result is null.
	 */
	private static View footer(ListView lv) {
		int last = lv.getAdapter().getCount() - 1;
		return lv.getFooterViewsCount() == 0 ? null : lv.getAdapter().getView(last, null, lv);
	}

	/** The list reports the last row in view, as it does when the user scrolls to the end. */
	private static void scrollToEnd(ListView lv) {
		// total counts the footer too; a first visible of 0 and a visible count equal to total
		// report every item, the last one included, as on screen.
		int total = lv.getAdapter().getCount();
		rows(lv).onScroll(lv, 0, total, total);
	}

	private static Intent tap(Activity activity, ListView lv, int row) {
		// Clicks the row with position and id both equal to row, then takes the activity that
		// started; the assertion fails when the tap opened nothing.
		lv.performItemClick(lv.getAdapter().getView(row, null, lv), row, row);
		Intent started = shadowOf(activity).getNextStartedActivity();
		assertTrue(started != null);
		return started;
	}

	/**
	 * Also waits for laid-out children, since the icon is read from the first visible row and not
	 * from a built view.
	 */
	private static ImageView firstIcon(Activity activity) {
		ListView lv = loaded(activity);
		TestMarket.waitFor(() -> lv.getChildCount() > 0);
		return lv.getChildAt(0).findViewById(R.id.icon);
	}

	/**
	 * Where saved icons are expected on the card.
	 */
	private static File icon(String name) {
		return new File(MarketConstants.SDCARD + "icon/" + name);
	}

	/**
	 * commit writes at once, so the next screen started reads the new flags.
	 */
	private void prefs(boolean show, boolean save) {
		app.getSharedPreferences(Config.NAME, Context.MODE_PRIVATE).edit()
				.putBoolean("isShowIcon", show).putBoolean("isSaveIcon", save).commit();
	}
}
