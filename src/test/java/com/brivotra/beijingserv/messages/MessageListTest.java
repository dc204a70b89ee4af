/*
 * Drives the message home screen under Robolectric against the test servers that TestServers runs.
 * Each test seeds the shared message cache through LinkManager or DeleteManager and opens one of
 * the four pager pages through list. It then acts on that page's PullToRefreshListView and checks
 * the titles its adapter holds, along with toasts, dialogs and cache rows read back. The home
 * activity is built by the first list call and kept, so later calls in the same test return
 * fragments of that one activity. Effects that need a server answer are awaited with
 * TestServers.idleUntil and a condition, while local effects need only one idle of the main
 * looper.
 */
package com.brivotra.beijingserv.messages;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.CzzMessageHomeActivity;
import com.brivotra.beijingserv.activity.CzzMsgDetailsActivity;
import com.brivotra.beijingserv.database.DeleteManager;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.service.MessageService;
import com.example.linkedlistmanager.DeleteData;
import com.example.linkedlistmanager.NodeData;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The four message lists and a row's long-press menu against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class MessageListTest {
	/**
	 * The Robolectric application; broadcasts are sent through it, and started activities and
	 * strings are read from it.
	 */
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opened under the same name, bjservice, as the DeleteManager instances below. Rows inserted
	 * through it are expected to show in the lists, and assertions read cache state back through
	 * it.
	 */
	private final LinkManager cache = new LinkManager(app, "bjservice", 0, null);
	/**
	 * Null until the first list call builds and sets up the activity; tests that never call list
	 * leave it null.
	 */
	private ActivityController<CzzMessageHomeActivity> home;

	/**
	 * Runs after every test, including failed ones, so each test hands the servers back through
	 * TestServers.settle.
	 */
	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	/**
	 * The order is kept on purpose: the servers are started, then reset, and the limits are
	 * fetched only after the reset.
	 */
	@Before
	public void servers() throws Exception {
		TestServers.start();
		TestServers.reset();
		TestServers.fetchLimits();
	}

	/** Caches the server's messages of these ids as the push service does. */
	private void cached(int... ids) throws Exception {
		// Each id is looked up in the server's message set and inserted with insertSuffixNode in
		// the order given, the way pushed messages arrive one by one.
		for (int id : ids) {
			cache.insertSuffixNode(TestServers.serverMessage(id).toString());
		}
	}

	/**
	 * Shows pager page 0 to 3 and returns its fragment. Idling the main looper after the page
	 * change lets the fragment attach and build its view, which pull and titles read through
	 * getView. getItem is expected to return the fragment the pager shows.
	 */
	private Fragment list(int page) {
		// Built lazily, so a test that only touches the cache never starts the activity.
		if (home == null) {
			home = Robolectric.buildActivity(CzzMessageHomeActivity.class).setup();
		}
		ViewPager pager = (ViewPager) home.get().findViewById(R.id.viewpager);
		pager.setCurrentItem(page);
		shadowOf(Looper.getMainLooper()).idle();
		return ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
	}

	/**
	 * The fragment must already have its view, or getView returns null and the lookup fails.
	 */
	private static PullToRefreshListView pull(Fragment list) {
		return (PullToRefreshListView) list.getView().findViewById(R.id.pull_refresh_list);
	}

	/**
	 * Collects message titles in adapter order. Items that are not CzzMessage, such as header or
	 * footer rows, are skipped, so a list with no messages gives an empty result.
	 */
	private static List<String> titles(Fragment list) {
		ListAdapter rows = pull(list).getRefreshableView().getAdapter();
		List<String> titles = new ArrayList<String>();
		for (int i = 0; i < rows.getCount(); i++) {
			if (rows.getItem(i) instanceof CzzMessage) {
				titles.add(((CzzMessage) rows.getItem(i)).getTitle());
			}
		}
		return titles;
	}

	@Test
	public void pullingRefreshesScrollingToTheEndLoadsOlderAndEachListKeepsItsType() throws Exception {
		// Only message 4 is cached, so page 0 opens with that single row before any network call.
		cached(4);
		Fragment latest = list(0);
		assertEquals(List.of("地铁运营调整"), titles(latest));
		((PullToRefreshListView.OnRefreshListener<ListView>) latest).onRefresh(pull(latest));
		// A pull finds nothing newer than the cached row, so the test waits for the no-update
		// toast and not for a row count.
		TestServers.idleUntil(() -> "无更新通知".equals(ShadowToast.getTextOfLatestToast()));
		((PullToRefreshListView.OnLastItemVisibleListener) latest).onLastItemVisible();
		TestServers.idleUntil(() -> titles(latest).size() == 4);
		assertEquals(List.of("地铁运营调整", "暴雨黄色预警", "东城区社区服务公告", "五一假期出行提示"), titles(latest));

		// The new-message broadcast makes each list reload from the cache, which by now holds all
		// four messages. Each type page then shows only the one message of its own type.
		app.sendBroadcast(new Intent(MessageService.MESSAGE_NEW_ARRIVED));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("暴雨黄色预警"), titles(list(1)));
		assertEquals(List.of("东城区社区服务公告"), titles(list(2)));
		assertEquals(List.of("五一假期出行提示"), titles(list(3)));
	}

	@Test
	public void aNewMessageKeepsTheRowsEachListHasLoaded() throws Exception {
		// Ids 10 to 72 give 63 nodes. msgtype is id % 3 + 1, so types 1, 2 and 3 each get 21 rows;
		// for example id 10 gives 10 % 3 + 1 = 2.
		for (int id = 10; id < 73; id++) {
			cache.insertSuffixNode("{\"seversqlid\":" + id + ",\"publishTime\":\"2014-06-01T08:00:00\",\"msgtype\":"
				+ (id % 3 + 1) + "}");
		}
		// All four pages are opened first, so each has loaded its rows before the resume and the
		// broadcast.
		List<Fragment> lists = List.of(list(0), list(1), list(2), list(3));
		// back from a message's details each list reloads one page more than it shows
		home.pause().resume();
		// The broadcast comes after the resume's reload, and the counts below show that it must
		// not shrink what each list holds.
		app.sendBroadcast(new Intent(MessageService.MESSAGE_NEW_ARRIVED));
		shadowOf(Looper.getMainLooper()).idle();
		List<Integer> shown = new ArrayList<Integer>();
		for (Fragment list : lists) {
			shown.add(titles(list).size());
		}
		// Page 0 keeps 60 of the 63 rows, and each type page keeps all 21 rows of its type.
		assertEquals(List.of(60, 21, 21, 21), shown);
	}

	@Test
	public void aPullAnywhereOnAnEmptyListRefreshesIt() throws Exception {
		Fragment latest = list(0);
		// put down low on the page, away from the centred 暂无内容
		TestServers.pull(pull(latest), pull(latest).getHeight() - 80);
		// With no cache the pull fetches all four server messages.
		TestServers.idleUntil(() -> titles(latest).size() == 4);
	}

	@Test
	public void aRecreatedHomeStillWarnsOnTheListItShows() throws Exception {
		list(0);
		// Fragments are then found through the fragment manager, because the home field still
		// points at the old instance.
		CzzMessageHomeActivity again = home.recreate().get();
		// The network goes away only after recreation, so the refresh has to detect it when the
		// pull starts and toast network_invalid.
		shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		// The tag FragmentPagerAdapter gives page 0 is android:switcher:, then the pager id, then
		// the position.
		Fragment latest = again.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
		((PullToRefreshListView.OnRefreshListener<ListView>) latest).onRefresh(pull(latest));
		assertEquals(app.getString(R.string.network_invalid), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void aFailedPullStopsItsSpinnerAlsoWhenAnsweredAfterTheScreenIsLeft() throws Exception {
		List<PullToRefreshListView> pulls = new ArrayList<PullToRefreshListView>();
		// All four pull views are taken while the server is still reachable, since building the
		// pages loads data.
		for (int page = 0; page < 4; page++) {
			pulls.add(pull(list(page)));
		}
		// start returns the base address of the servers already running; it is kept so the finally
		// block can restore it for later tests.
		String server = TestServers.start();
		// nothing listens on port 9: each pull fails
		System.setProperty("beijingserv.server", "http://127.0.0.1:9");
		try {
			for (PullToRefreshListView pull : pulls) {
				TestServers.pull(pull, pull.getHeight() - 80);
			}
			// Every page's spinner must stop once its request fails.
			TestServers.idleUntil(() -> pulls.stream().noneMatch(PullToRefreshListView::isRefreshing));
			// one answered after its screen is left
			TestServers.pull(pulls.get(3), pulls.get(3).getHeight() - 80);
			// The home activity is destroyed while the fourth pull is still waiting. The spinner
			// must stop when the failure comes in after that.
			home.pause().stop().destroy();
			TestServers.idleUntil(() -> !pulls.get(3).isRefreshing());
		} finally {
			System.setProperty("beijingserv.server", server);
		}
	}

	@Test
	public void aTappedRowOpensItsDetailsAndShowsReadAfterwards() throws Exception {
		// Four messages are listed newest first: 4, 3, 2, 1.
		cached(1, 2, 3, 4);
		ListView rows = pull(list(0)).getRefreshableView();
		// Position 2 is the second message, index 1, as the currentPage extra shows, so the list's
		// first position holds no message.
		rows.performItemClick(rows.getChildAt(2), 2, 2);
		Intent open = shadowOf(app).getNextStartedActivity();
		assertEquals(CzzMsgDetailsActivity.class.getName(), open.getComponent().getClassName());
		assertEquals(1, open.getIntExtra("currentPage", -1));
		// Building the details activity from the started intent is what marks message 3 read.
		Robolectric.buildActivity(CzzMsgDetailsActivity.class, open).setup();
		// The pause and resume make the list reload. The opened message then shows in the read
		// grey, while message 4, never opened, stays black.
		home.pause().resume();
		shadowOf(Looper.getMainLooper()).idle();
		int black = app.getResources().getColor(R.color.black), grey = app.getResources().getColor(R.color.grey_message_read);
		assertEquals(black, colour(rows, "地铁运营调整"));
		assertEquals(grey, colour(rows, "暴雨黄色预警"));
	}

	/** The title colour of the row shown with this title. */
	private static int colour(ListView rows, String title) {
		for (int i = 0; i < rows.getChildCount(); i++) {
			TextView shown = (TextView) rows.getChildAt(i).findViewById(R.id.message_title);
			if (shown != null && shown.getText().toString().equals(title)) {
				return shown.getCurrentTextColor();
			}
		}
		throw new AssertionError(title + " not shown");
	}

	/** Long-presses a row and picks an item of its menu: 0 favourite, 1 delete. */
	private static void longPress(Fragment list, int row, int item) {
		pull(list).getRefreshableView().getChildAt(row).performLongClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(item);
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Gives the cache id the app derives from a server message, used to look nodes up in
	 * LinkManager and DeleteManager.
	 */
	private static String key(int id) throws Exception {
		return new NodeData(TestServers.serverMessage(id).toString()).getCacheId();
	}

	@Test
	public void aLongPressFavouritesTheRowPressedInItsOwnListOrDeletesItFromEveryList() throws Exception {
		cached(1, 2, 3, 4);
		// Page 0 is opened first, so the home activity exists before the warnings page is shown.
		list(0);
		Fragment warnings = list(1);
		// Row 1 of the warnings page is its only message, id 3. Favouriting it stars id 3 and
		// leaves id 4 unstarred.
		longPress(warnings, 1, 0);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(cache.selectOneNode(key(3)).getStoreFlag());
		assertFalse(cache.selectOneNode(key(4)).getStoreFlag());
		// The same row again is refused with the already-favourited toast, and nothing changes.
		longPress(warnings, 1, 0);
		assertEquals("已经收藏过了", ShadowToast.getTextOfLatestToast());

		Fragment latest = list(0);
		// Row 2 of page 0 is id 3 again; item 1 opens the delete confirmation.
		longPress(latest, 2, 1);
		// PromptManager's delete dialog has 确定 on its negative button
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("地铁运营调整", "东城区社区服务公告", "五一假期出行提示"), titles(latest));
		// Deleting removes the node from the cache and records its id in DeleteManager. A later
		// fetch can then skip it, and the warnings page empties too.
		assertNull(cache.selectOneNode(key(3)));
		assertTrue(new DeleteManager(app, "bjservice", 0, null).isDeleteNode(key(3)));
		assertEquals(List.of(), titles(warnings));

		// Row 1 of page 2 is id 2; deleting it there also drops it from page 0.
		longPress(list(2), 1, 1);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(List.of("地铁运营调整", "五一假期出行提示"), titles(latest));
	}

	@Test
	public void aDeletedMessageStaysOutOfLaterPulls() throws Exception {
		DeleteData deleted = new DeleteData();
		deleted.setCacheId(key(3));
		// The id is marked deleted before any list loads or any fetch runs.
		new DeleteManager(app, "bjservice", 0, null).add(deleted);
		Fragment latest = list(0);
		((PullToRefreshListView.OnRefreshListener<ListView>) latest).onRefresh(pull(latest));
		// The pull fetches all four server messages but shows three, leaving out id 3.
		TestServers.idleUntil(() -> titles(latest).size() == 3);
		assertEquals(List.of("地铁运营调整", "东城区社区服务公告", "五一假期出行提示"), titles(latest));
	}

	@Test
	public void aPullBringingOneNewTipShowsIt() throws Exception {
		DeleteManager deletes = new DeleteManager(app, "bjservice", 0, null);
		// Ids 2 to 4 are marked deleted, leaving only id 1 of the server's four.
		for (int id = 2; id <= 4; id++) {
			DeleteData deleted = new DeleteData();
			deleted.setCacheId(key(id));
			deletes.add(deleted);
		}
		Fragment tips = list(3);
		((PullToRefreshListView.OnRefreshListener<ListView>) tips).onRefresh(pull(tips));
		// The pull waits for the same toast as an empty pull, yet the one remaining message must
		// still be listed on the tips page.
		TestServers.idleUntil(() -> "无更新通知".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(List.of("五一假期出行提示"), titles(tips));
	}

	/** Favourites older than the server's messages, up to count in all. */
	private void favourites(int count) {
		for (long i = cache.selectStoreCount(); i < count; i++) {
			// The 2013 publish time puts these nodes before the 2014 server messages, so they stay
			// off the top rows.
			NodeData stored = new NodeData("{\"seversqlid\":" + (100 + i) + ",\"publishTime\":\"2013-01-01T00:00:00\"}");
			stored.setStoreFlag(true);
			cache.add(stored);
		}
	}

	@Test
	public void favouritesStopAtTwentyInTheDetailsButAtFiveHundredInTheLists() throws Exception {
		favourites(20);
		cached(1, 2, 3, 4);
		Fragment latest = list(0);
		ListView rows = pull(latest).getRefreshableView();
		// Position 1 is message 4; its details screen is opened from the started intent.
		rows.performItemClick(rows.getChildAt(1), 1, 1);
		CzzMsgDetailsActivity details = Robolectric.buildActivity(CzzMsgDetailsActivity.class,
			shadowOf(app).getNextStartedActivity()).setup().get();
		details.findViewById(R.id.ibtn_favorite).performClick();
		// The details screen refuses at 20 favourites.
		assertEquals("收藏数量已达上限", ShadowToast.getTextOfLatestToast());
		// The list's long-press still accepts a 21st favourite, because its limit is higher.
		longPress(latest, 1, 0);
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// Tops up to 500, counting the one just starred.
		favourites(500);
		longPress(latest, 2, 0);
		// Row 2 is id 3. At 500 it is refused, so it stays unstarred.
		assertEquals("收藏数量已达上限", ShadowToast.getTextOfLatestToast());
		assertFalse(cache.selectOneNode(key(3)).getStoreFlag());
	}

	@Test
	public void theCacheLinksANewPageToAnOlderRowAndANodeBetweenTwo() throws Exception {
		cached(1);
		String[] page = {TestServers.serverMessage(4).toString(), TestServers.serverMessage(2).toString()};
		// The page of older messages, 4 then 2, is linked after cached id 1, so id 2's suffix
		// becomes id 1.
		assertTrue(cache.insertNextLink(key(1), page));
		assertEquals(key(1), cache.selectOneNode(key(2)).getSuffixId());
		// Inserting at position 1 puts id 3 after id 4, the page's first node, and before id 2.
		// Both neighbours' links are rewritten to point at it.
		assertTrue(cache.insertNode(1, TestServers.serverMessage(3).toString()));
		NodeData between = cache.selectOneNode(key(3));
		assertEquals(key(4), between.getPrefixId());
		assertEquals(key(2), between.getSuffixId());
		assertEquals(key(3), cache.selectOneNode(key(4)).getSuffixId());
		assertEquals(key(3), cache.selectOneNode(key(2)).getPrefixId());
	}
}
