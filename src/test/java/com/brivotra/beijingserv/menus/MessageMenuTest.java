/*
 * Drives the message home's menus under Robolectric over a link cache that holds the server's four
 * messages. Before each test TestServers is started and reset, and the four serverMessage JSONs
 * are inserted into LinkManager in one insertPreLink call. After each test TestServers.settle
 * runs. open() builds the home, opens the left menu, taps a button and builds whatever activity
 * the home started from that same intent, so its extras carry over; MessageSettingsTest reuses it.
 * Assertions read back through a fresh LinkManager or DeleteManager on the same "bjservice"
 * database to check what the screens wrote.
 */
package com.brivotra.beijingserv.menus;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.CzzManipulateMessageActivity;
import com.brivotra.beijingserv.activity.CzzMessageHomeActivity;
import com.brivotra.beijingserv.activity.CzzMessageListActivity;
import com.brivotra.beijingserv.activity.CzzMsgDetailsActivity;
import com.brivotra.beijingserv.database.DeleteManager;
import com.brivotra.beijingserv.database.LinkManager;
import com.example.linkedlistmanager.NodeData;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * The message home's menus over the cached messages: mark read, bulk delete,
 * favourites from the left menu, browsing by topic, area, organization or word from
 * the right one. The cache holds the server's four messages, newest (4) first.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageMenuTest {
	/**
	 * Cache keys of server messages 2, 3 and 4, used with selectOneNode and compared with the
	 * chain's prefix and suffix ids.
	 */
	private static final String M2 = "2014-05-02T09:30:002", M3 = "2014-05-03T14:00:003", M4 = "2014-05-04T10:00:004";
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void cacheTheServersMessages() throws Exception {
		TestServers.start();
		TestServers.reset();
		// One JSON per server message, 1 to 4, passed together to insertPreLink.
		String[] jsons = new String[4];
		for (int i = 0; i < jsons.length; i++) {
			jsons[i] = TestServers.serverMessage(i + 1).toString();
		}
		links().insertPreLink(null, jsons);
	}

	/**
	 * A new manager for each lookup, opened on the database name the screens use.
	 */
	private LinkManager links() {
		return new LinkManager(app, "bjservice", 0, null);
	}

	/** Opens the message home's left menu, taps one of its buttons and starts the screen it asks for. */
	@SuppressWarnings("unchecked")
	static <T extends Activity> T open(int button) throws Exception {
		// setup() runs the home through create, start and resume so its views and menus exist.
		CzzMessageHomeActivity home = Robolectric.buildActivity(CzzMessageHomeActivity.class).setup().get();
		home.findViewById(R.id.btn_left).performClick();
		home.findViewById(button).performClick();
		// Robolectric only records the start; the target class is loaded from the intent's
		// component and built with that intent.
		Intent started = shadowOf(home).getNextStartedActivity();
		return (T) Robolectric.buildActivity((Class<T>) Class.forName(started.getComponent().getClassName()), started)
				.setup().get();
	}

	private static void check(ListView list, int row) {
		// Running the main looper first lets the list lay out its rows, so getChildAt finds one to
		// tap.
		shadowOf(Looper.getMainLooper()).idle();
		list.getChildAt(row).findViewById(R.id.cb_item_select).performClick();
	}

	private static String emptyText(Activity screen) {
		TextView empty = (TextView) screen.findViewById(R.id.empty_tv);
		// An empty string when the empty-list label is hidden, so tests can compare its text
		// directly.
		return empty.getVisibility() == View.VISIBLE ? empty.getText().toString() : "";
	}

	@Test
	public void markingMessagesReadTakesThemOffTheUnreadList() throws Exception {
		CzzManipulateMessageActivity read = open(R.id.read_imagebutton);
		ListView list = (ListView) read.findViewById(R.id.lv_list);
		assertEquals("未读通知", ((TextView) read.findViewById(R.id.tv_title)).getText().toString());
		// The unread screen lists all four at first; row 0 is M4, the newest.
		assertEquals(4, list.getAdapter().getCount());
		check(list, 0);
		read.findViewById(R.id.tv_function_operation).performClick();
		// Marking row 0 read drops it from the list and sets M4's read flag, leaving 3 unread.
		assertEquals(3, list.getAdapter().getCount());
		assertTrue(links().selectOneNode(M4).getReadFlag());
		assertEquals(3, links().selectUnreadCount());

		// Select all then the operation marks the rest read, leaving 0 unread and the empty label
		// showing.
		read.findViewById(R.id.tv_function_selall).performClick();
		read.findViewById(R.id.tv_function_operation).performClick();
		assertEquals(0, links().selectUnreadCount());
		assertEquals("没有未读通知", emptyText(read));
	}

	@Test
	public void bulkDeleteRemovesTheChosenMessagesOnlyWhenConfirmedAndRemembersThem() throws Exception {
		CzzManipulateMessageActivity delete = open(R.id.delete_imagebutton);
		ListView list = (ListView) delete.findViewById(R.id.lv_list);
		// Row 1 is M3, the second newest.
		check(list, 1);
		delete.findViewById(R.id.tv_function_operation).performClick();
		AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认删除吗？", shadowOf(confirm).getMessage().toString());
		// The positive button is labelled 取消, so pressing it must leave all four rows and M3 in
		// the cache.
		assertEquals("取消", confirm.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
		confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(4, list.getAdapter().getCount());
		assertNotNull(links().selectOneNode(M3));

		delete.findViewById(R.id.tv_function_operation).performClick();
		// The negative button confirms: M3 leaves the list and the cache, and DeleteManager
		// records M3 but not M4.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(3, list.getAdapter().getCount());
		assertNull(links().selectOneNode(M3));
		assertTrue(new DeleteManager(app, "bjservice", 0, null).isDeleteNode(M3));
		assertFalse(new DeleteManager(app, "bjservice", 0, null).isDeleteNode(M4));
		// the cache's chain now runs past the deleted message
		assertEquals(M2, links().selectOneNode(M4).getSuffixId());
		assertEquals(M4, links().selectOneNode(M2).getPrefixId());
	}

	@Test
	public void favouritesAreListedOpenedAndUnfavourited() throws Exception {
		// M2 is made a favourite in the cache before the screen opens.
		NodeData favourite = links().selectOneNode(M2);
		favourite.setStoreFlag(true);
		links().update(favourite, M2);

		CzzManipulateMessageActivity collect = open(R.id.collect_imagebutton);
		ListView list = (ListView) collect.findViewById(R.id.lv_list);
		assertEquals(1, list.getAdapter().getCount());
		shadowOf(Looper.getMainLooper()).idle();
		// Outside edit mode the row's checkbox is hidden, and a tap opens the details with a
		// one-message list.
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.cb_item_select).getVisibility());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent details = shadowOf(collect).getNextStartedActivity();
		assertEquals(CzzMsgDetailsActivity.class.getName(), details.getComponent().getClassName());
		assertEquals(1, details.getParcelableArrayListExtra("msgList").size());

		// tv_edit turns on edit mode so the checkbox can be ticked; the operation then
		// unfavourites M2.
		collect.findViewById(R.id.tv_edit).performClick();
		check(list, 0);
		collect.findViewById(R.id.tv_function_operation).performClick();
		assertFalse(links().selectOneNode(M2).getStoreFlag());
		assertEquals("您还没有收藏通知", emptyText(collect));
	}

	/** What CzzMessageListActivity shows for the menu's request: its title and how many messages. */
	private String listed(CzzMessageHomeActivity home) {
		Intent started = shadowOf(home).getNextStartedActivity();
		CzzMessageListActivity messages = Robolectric.buildActivity(CzzMessageListActivity.class, started).setup().get();
		// a new message reloads the list from the cache with the same filter
		messages.sendBroadcast(new Intent("com.brivotra.NEW_MSG_COMING"));
		shadowOf(android.os.Looper.getMainLooper()).idle();
		// Returned as title:count, e.g. "交通出行:2".
		return ((TextView) messages.findViewById(R.id.tv_title)).getText() + ":"
				+ ((ListView) messages.findViewById(R.id.czzmessage_lv)).getAdapter().getCount();
	}

	@Test
	public void theRightMenuBrowsesTheCacheByTopicAreaOrganizationAndWord() throws Exception {
		CzzMessageHomeActivity home = Robolectric.buildActivity(CzzMessageHomeActivity.class).setup().get();
		ListView areas = (ListView) home.findViewById(R.id.navi_area_list);
		// No areas are listed until the server's limits are fetched and the menu reloads with one.
		assertEquals(0, areas.getAdapter().getCount());
		// the tabs fetch the topics at start; the menu then reloads
		TestServers.fetchLimits();
		TestServers.idleUntil(() -> areas.getAdapter().getCount() == 1);

		// btn_right opens the sliding menu's secondary side.
		home.findViewById(R.id.btn_right).performClick();
		assertTrue(home.getSlidingMenu().isSecondaryMenuShowing());
		ExpandableListView topics = (ExpandableListView) home.findViewById(R.id.navi_expandlist);
		assertEquals(2, topics.getExpandableListAdapter().getGroupCount());
		// With group 0 collapsed and group 1 expanded, flat position 2 is group 1's first child (0
		// is group 0, 1 is group 1).
		topics.expandGroup(1);
		topics.performItemClick(null, 2, 0);
		assertEquals("交通出行:2", listed(home));
		// Area 0 lists one message, organization row 1 lists two, and a search for the word lists
		// one.
		areas.performItemClick(null, 0, 0);
		assertEquals("东城区:1", listed(home));
		ListView organizations = (ListView) home.findViewById(R.id.navi_org_list);
		assertEquals(2, organizations.getAdapter().getCount());
		organizations.performItemClick(null, 1, 1);
		assertEquals("北京市交通委员会:2", listed(home));
		((EditText) home.findViewById(R.id.et_search)).setText("暴雨");
		home.findViewById(R.id.iv_search).performClick();
		assertEquals("搜索结果:1", listed(home));
	}
}
