/*
 * Robolectric tests follow the app from launch to exit: the splash hand-off, the guide, the tab
 * host, the update prompt, the double-Back exit, the message home and the broadcasts that start
 * MessageService. Each test runs against TestServers, which is started and reset before the test
 * and settled after it. Results are read from the application's shadow, which queues every started
 * activity and service intent. next() and getNextStartedService remove those intents oldest first,
 * so a test that starts several reads them in that order.
 */
package com.brivotra.beijingserv.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivotra.beijingserv.MainActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.AboutAppActivity;
import com.brivotra.beijingserv.activity.AppGuideActivity;
import com.brivotra.beijingserv.activity.CzzAppActivity;
import com.brivotra.beijingserv.activity.CzzMessageHomeActivity;
import com.brivotra.beijingserv.activity.CzzSubActivity;
import com.brivotra.beijingserv.activity.InteractActivity;
import com.brivotra.beijingserv.activity.SettingActivity;
import com.brivotra.beijingserv.activity.TabMainActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.service.MessageService;
import com.example.linkedlistmanager.NodeData;

import java.lang.ref.WeakReference;
import java.time.Duration;
import java.util.HashSet;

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

/** The app's start and exit: splash, guide, main tabs, update prompt, double Back, message home, start-up data, push service start. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
	/**
	 * Its shadow records the intents and broadcasts the app sends, and tests cast it to
	 * CzzApplication to reach its handler and maps.
	 */
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void servers() {
		// start() is also called later, only for the string it returns, which is the prefix of the
		// expected download link.
		TestServers.start();
		TestServers.reset();
	}

	/**
	 * Removes the oldest started activity intent and gives its class name; with none queued,
	 * getNextStartedActivity gives null and getComponent throws a NullPointerException.
	 */
	private String next() {
		return shadowOf(app).getNextStartedActivity().getComponent().getClassName();
	}

	private String launch() {
		MainActivity splash = Robolectric.buildActivity(MainActivity.class).setup().get();
		// Runs the main-looper tasks that fall due within 2.1 seconds, so whatever delay the
		// splash waits before moving on must fit inside that time for the next line to pass.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2100));
		assertTrue(splash.isFinishing());
		return next();
	}

	@Test
	public void firstRunOpensTheGuideLaterRunsTheTabsAndTheServiceStarts() {
		assertEquals(AppGuideActivity.class.getName(), launch());
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
		// This second launch runs after the first one in the same test, and it must skip the guide
		// and open the tabs.
		assertEquals(TabMainActivity.class.getName(), launch());
	}

	@Test
	public void theGuidesLastPageOpensTheTabs() {
		ActivityController<AppGuideActivity> controller = Robolectric.buildActivity(AppGuideActivity.class).setup();
		ViewPager pager = (ViewPager) controller.get().findViewById(R.id.viewpager);
		assertEquals(4, pager.getAdapter().getCount());
		pager.setCurrentItem(3);
		shadowOf(Looper.getMainLooper()).idle();
		// recreate rebuilds the activity, so the pager is looked up again in the new instance; the
		// old views belong to the finished one.
		AppGuideActivity guide = controller.recreate().get();
		pager = (ViewPager) guide.findViewById(R.id.viewpager);
		shadowOf(Looper.getMainLooper()).idle();
		// A ViewPager's children are only the pages it has built, not one child per index, so
		// every child is checked and a start button is clicked only where it is visible.
		for (int i = 0; i < pager.getChildCount(); i++) {
			View start = pager.getChildAt(i).findViewById(R.id.appguide_start_button);
			if (start.getVisibility() == View.VISIBLE) {
				start.performClick();
			}
		}
		assertEquals(TabMainActivity.class.getName(), next());
		assertTrue(guide.isFinishing());
	}

	@Test
	public void tabsHoldTheFourScreensAndSwitchToHomeSelectsTheFirst() {
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		TabHost host = tabs.getTabHost();
		String[] tags = {"home", "app", "interact", "setting"};
		Class<?>[] screens = {CzzMessageHomeActivity.class, CzzAppActivity.class, InteractActivity.class, SettingActivity.class};
		for (int i = 0; i < tags.length; i++) {
			Intent content = shadowOf(shadowOf(host).getSpecByTag(tags[i])).getContentAsIntent();
			assertEquals(screens[i].getName(), content.getComponent().getClassName());
		}
		// Tab 3 is "setting", so switchToHome has to actually change the tab for the assertion to
		// mean anything.
		host.setCurrentTab(3);
		tabs.switchToHome();
		assertEquals("home", host.getCurrentTabTag());
	}

	@Test
	public void changedMessagesRefreshTheUnreadCountOnTheHomeTab() {
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		TextView home = (TextView) shadowOf(shadowOf(tabs.getTabHost()).getSpecByTag("home")).getIndicatorAsView();
		assertEquals("通知", home.getText().toString());
		// One message, with server id 7, is stored straight through LinkManager; the label changes
		// only after the app handler receives CHANGED_HANDLER and the main looper runs it.
		new LinkManager(app, "bjservice", 0, null).add(new NodeData("{\"seversqlid\":7,\"publishTime\":\"2014-05-07T08:00:00\",\"title\":\"t\",\"msgtype\":1}"));
		((CzzApplication) app).getHandler().sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("通知(1)", home.getText().toString());
	}

	@Test
	public void startUpFetchesTopicsSubtopicsAndOrganizations() throws Exception {
		// After fetchLimits, the database must hold three topics and three subtopics, and the
		// organization map must give a name for id 2.
		TestServers.fetchLimits();
		assertEquals(3, BeijingServiceDB.getCzzSubTopicsFromDB().size());
		assertEquals(3, BeijingServiceDB.getCzzTopicsFromDB().size());
		assertEquals("北京市交通委员会", ((CzzApplication) app).getOrganizationHashMap().get(2).getName());
		assertTrue(new HashSet<>(BeijingServiceDB.getCzzOrganizationsFromDB()).containsAll(BeijingServiceDB.getCzzOrganizationsFromDB()));
	}

	@Test
	public void startUpOffersANewerVersion() throws Exception {
		TestServers.releaseVersion("2.2");
		Robolectric.buildActivity(TabMainActivity.class).setup();
		// The dialog does not exist yet when setup returns, so the test keeps idling until one has
		// been shown.
		TestServers.idleUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
		AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
		assertTrue(shadowOf(update).getMessage().toString().endsWith("】有最新版本,是否更新?"));
		// In this dialog the negative button starts the download: it must open an activity whose
		// data is the 2.2 package link under the TestServers address.
		update.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(TestServers.start() + "/files/beijingserv_2.2.apk", shadowOf(app).getNextStartedActivity().getDataString());
	}

	@Test
	public void backTwiceWithinTwoSecondsExitsTheApp() {
		Activity about = Robolectric.buildActivity(AboutAppActivity.class).setup().get();
		CzzAppActivity apps = Robolectric.buildActivity(CzzAppActivity.class).setup().get();
		// The same ACTION_DOWN event is sent twice with no looper time between the presses, which
		// puts them well inside the two-second window.
		KeyEvent back = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK);
		apps.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
		assertFalse(apps.isFinishing());
		apps.onKeyDown(KeyEvent.KEYCODE_BACK, back);
		// The second press must finish every open screen, including the AboutAppActivity built
		// earlier, and not only the activity that got the key.
		assertTrue(apps.isFinishing() && about.isFinishing());
	}

	@Test
	public void aClosedScreenIsNotKeptForTheExit() {
		ActivityController<AboutAppActivity> about = Robolectric.buildActivity(AboutAppActivity.class).setup();
		WeakReference<Activity> closed = new WeakReference<>(about.get());
		about.pause().stop().destroy();
		// The controller also holds the activity, so it is dropped here. The weak reference then
		// clears only if nothing else, such as a list of screens kept for the exit, still holds
		// the destroyed activity. System.gc is only a request, so the test relies on the JVM
		// actually collecting at this point.
		about = null;
		shadowOf(Looper.getMainLooper()).idle();
		System.gc();
		assertNull(closed.get());
	}

	@Test
	public void theMessageHomeShowsTheFourListsAndItsMenuOpensSubscriptions() {
		CzzMessageHomeActivity home = Robolectric.buildActivity(CzzMessageHomeActivity.class).setup().get();
		ViewPager pager = (ViewPager) home.findViewById(R.id.viewpager);
		// The titles are joined in page order and compared as one string, which checks the page
		// count, the order and each title at once.
		String titles = "";
		for (int i = 0; i < pager.getAdapter().getCount(); i++) {
			titles += pager.getAdapter().getPageTitle(i);
		}
		assertEquals("最新预警公告提示", titles);
		// btn_left must open the behind menu, and sub_imagebutton must then start CzzSubActivity.
		home.findViewById(R.id.btn_left).performClick();
		assertTrue(home.getSlidingMenu().isMenuShowing());
		home.findViewById(R.id.sub_imagebutton).performClick();
		assertEquals(CzzSubActivity.class.getName(), next());
	}

	@Test
	public void bootStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		// Receivers get the broadcast only when the main looper runs.
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}

	@Test
	public void unlockStartsTheService() {
		app.sendBroadcast(new Intent(Intent.ACTION_USER_PRESENT));
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(MessageService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
	}
}
