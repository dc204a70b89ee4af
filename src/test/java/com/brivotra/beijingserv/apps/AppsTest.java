/*
 * Robolectric tests that drive the apps tab (CzzAppActivity) and the screens it opens through
 * clicks, pull-to-refresh and broadcasts. Each test checks both the views and what TestServers'
 * state and CzzApplication.manager hold afterwards. The static helpers are shared with
 * AppRulesTest. catalogue builds the activity and waits until the whole page shows at least two
 * apps with their rows laid out. download taps a row's button and takes the installer intent the
 * finished download starts. device registers a package with a launcher activity in the shadow
 * package manager. Work finishes asynchronously, so most waits poll through idleUntil.
 */
package com.brivotra.beijingserv.apps;

import static com.brivotra.beijingserv.TestServers.idleUntil;
import static com.brivotra.beijingserv.TestServers.next;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.Gallery;
import android.widget.HeaderViewListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.AppCollectActivity;
import com.brivotra.beijingserv.activity.AppSearchActivity;
import com.brivotra.beijingserv.activity.AppUnInstallActivity;
import com.brivotra.beijingserv.activity.AppUpdateActivity;
import com.brivotra.beijingserv.activity.CzzAppCountActivity;
import com.brivotra.beijingserv.activity.CzzAppCountDetailActivity;
import com.brivotra.beijingserv.activity.CzzAppCountGovActivity;
import com.brivotra.beijingserv.activity.CzzAppActivity;
import com.brivotra.beijingserv.activity.CzzAppDetailActivity;
import com.brivotra.beijingserv.activity.adapter.CzzAppAdapter;
import com.brivotra.beijingserv.activity.fragment.AppWholeFragment;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzOrganizationList;
import com.brivotra.beijingserv.util.AppRunInfo;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPackageManager;
import org.robolectric.shadows.ShadowToast;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

/** The apps tab's jobs, each from its screen through the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class AppsTest {
	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void setUp() {
		TestServers.start();
		TestServers.reset();
	}

	/** A page's list (0 全部, 1 热门, 2 我的). */
	static ListView page(CzzAppActivity activity, int position) {
		// Fragments added by the ViewPager's fragment adapter carry the tag
		// android:switcher:<pager id>:<position>. The list returned is the refreshable view inside
		// the page's PullToRefreshListView.
		Fragment page = activity.getSupportFragmentManager()
			.findFragmentByTag("android:switcher:" + R.id.viewpager + ":" + position);
		return ((PullToRefreshListView) page.getView().findViewById(R.id.app_pull_refresh_list)).getRefreshableView();
	}

	/** The page's list reports to its pull-to-refresh view that its last row is shown. */
	static void scrollToTheEnd(ListView list) {
		// The list's grandparent, the pull-to-refresh view, is used as the scroll listener.
		// onScroll reports first row 0 with every row visible, and the idle state change that
		// follows lets it act on having reached the end.
		AbsListView.OnScrollListener pull = (AbsListView.OnScrollListener) list.getParent().getParent();
		pull.onScroll(list, 0, list.getCount(), list.getCount());
		pull.onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
	}

	/** The app names the list holds, in order. */
	static List<String> names(ListView list) {
		// The list's adapter is a HeaderViewListAdapter, so names come from the wrapped
		// CzzAppAdapter's list and header rows are left out.
		CzzAppAdapter adapter = (CzzAppAdapter) ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
		List<String> names = new ArrayList<String>();
		for (int i = 0; i < adapter.getCount(); i++)
			names.add(adapter.getCzzAppList().get(i).getAppName());
		return names;
	}

	@Test
	public void catalogueShowsWholeHotAndMyPagesRefreshesPagesAndDropsDelisted() throws Exception {
		CzzAppActivity activity = catalogue();
		// The whole page (0) lists 北京天气 before 北京公交, the hot page (1) the reverse, and page 2's
		// list starts out GONE.
		assertEquals(Arrays.asList("北京天气", "北京公交"), names(page(activity, 0)));
		assertEquals(Arrays.asList("北京公交", "北京天气"), names(page(activity, 1)));
		assertEquals(View.GONE, page(activity, 2).getVisibility());

		// Six new apps in organization 1 plus the delisting of app 1, then a pull on the whole
		// page.
		for (int i = 1; i <= 6; i++)
			TestServers.publishApp(new JSONObject().put("name", "应用" + i).put("organization_id", 1));
		TestServers.delistApp(1);
		TestServers.pull((View) page(activity, 0).getParent().getParent(), 10);
		// The wait ends when app 1 is flagged deleted and the page shows its first six rows.
		idleUntil(() -> CzzApplication.manager.selectOneApp(1).isDelFlag() && names(page(activity, 0)).size() == 6);
		scrollToTheEnd(page(activity, 0));
		// After scrolling to the end, 8 rows = the first two apps plus the six new ones; delisted
		// 北京公交 is still among them until it is tapped.
		assertEquals(8, names(page(activity, 0)).size());

		ListView whole = page(activity, 0);
		// performItemClick takes an adapter position, so the header count is added to the name's
		// index.
		int row = names(whole).indexOf("北京公交") + whole.getHeaderViewsCount();
		whole.performItemClick(null, row, whole.getItemIdAtPosition(row));
		// Tapping the delisted app shows a toast, removes the app from the manager and opens no
		// details screen.
		assertEquals("《北京公交》已经下架!", ShadowToast.getTextOfLatestToast());
		assertNull(CzzApplication.manager.selectOneApp(1));
		assertNull(shadowOf(activity).getNextStartedActivity());
	}

	@Test
	public void theWholeListScrolledToItsEndWithNoNetworkWaitsForTheCatalogue() throws Exception {
		ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network info makes the device report itself offline.
		shadowOf(network).setActiveNetworkInfo(null);
		CzzAppActivity activity = Robolectric.buildActivity(CzzAppActivity.class).setup().get();
		// Idles once so the activity's posted work runs before the scroll.
		shadowOf(Looper.getMainLooper()).idle();
		scrollToTheEnd(page(activity, 0));
		assertNull(ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void theTabsKeepTheirListsWhenTheActivityIsRecreated() throws Exception {
		ActivityController<CzzAppActivity> controller = Robolectric.buildActivity(CzzAppActivity.class).setup();
		idleUntil(() -> names(page(controller.get(), 0)).size() == 2);
		// recreate() rebuilds the activity. The hot page must fill again in the same order, page 2
		// must stay hidden, and the fragment at position 0 must be the current one.
		CzzAppActivity activity = controller.recreate().get();
		idleUntil(() -> names(page(activity, 1)).size() == 2);
		assertEquals(Arrays.asList("北京公交", "北京天气"), names(page(activity, 1)));
		assertEquals(View.GONE, page(activity, 2).getVisibility());
		Fragment shown = activity.getSupportFragmentManager().findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
		assertTrue(activity.isCurrentFragment(shown));
	}

	@Test
	public void aRefreshThatFailsAfterTheTabIsClosedIsDropped() throws Exception {
		ActivityController<CzzAppActivity> controller = Robolectric.buildActivity(CzzAppActivity.class).setup();
		AppWholeFragment whole = (AppWholeFragment) controller.get().getSupportFragmentManager()
			.findFragmentByTag("android:switcher:" + R.id.viewpager + ":0");
		// start() returns the base URL, kept so finally can restore the property for later tests.
		String server = TestServers.start();
		System.setProperty("beijingserv.server", "http://127.0.0.1:1");
		try {
			whole.getNewApps();
			controller.pause().stop().destroy();
			// idleUntil serves as a one-second timed wait: its condition turns true only once the
			// clock passes end.
			long end = System.currentTimeMillis() + 1000;
			idleUntil(() -> System.currentTimeMillis() > end);
		} finally {
			System.setProperty("beijingserv.server", server);
		}
	}

	@Test
	public void searchByWordOrOrganizationFromTheRightMenu() throws Exception {
		// The server's organizations are saved locally first, so the right menu's organization
		// list shows its two entries.
		CzzApplication.bjDB.saveCzzOrganiztions(CzzOrganizationList.fromJson(TestServers.state().getJSONArray("organizations")));
		CzzAppActivity activity = catalogue();
		activity.findViewById(R.id.btn_right).performClick();
		ListView orgs = (ListView) activity.findViewById(R.id.mysub_org_list);
		idleUntil(() -> orgs.getAdapter().getCount() == 2);

		activity.findViewById(R.id.iv_search).performClick();
		// Pressing search with the field empty only shows this toast.
		assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast());
		((EditText) activity.findViewById(R.id.et_search)).setText("公交");
		activity.findViewById(R.id.iv_search).performClick();
		AppSearchActivity search = next(activity, AppSearchActivity.class);
		idleUntil(() -> ((ListView) search.findViewById(R.id.czz_app_lv)).getAdapter().getCount() == 1);
		assertEquals("应用查询", ((TextView) search.findViewById(R.id.tv_app_title)).getText().toString());

		// The first organization opens a search titled with its name and listing its one app;
		// tapping that app passes appID 2 on.
		orgs.performItemClick(null, 0, 0);
		AppSearchActivity byOrg = next(activity, AppSearchActivity.class);
		ListView list = (ListView) byOrg.findViewById(R.id.czz_app_lv);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		assertEquals("北京市气象局", ((TextView) byOrg.findViewById(R.id.tv_app_title)).getText().toString());
		list.performItemClick(null, 0, 0);
		assertEquals(2, shadowOf(byOrg).getNextStartedActivity().getIntExtra("appID", 0));
	}

	@Test
	public void detailsShowTheAppWithItsScreenshots() throws Exception {
		CzzAppActivity activity = catalogue();
		ListView whole = page(activity, 0);
		// The first row after the headers is 北京天气. The details screen then shows its labels and
		// two screenshots in the gallery.
		whole.performItemClick(null, whole.getHeaderViewsCount(), whole.getItemIdAtPosition(whole.getHeaderViewsCount()));
		CzzAppDetailActivity detail = next(activity, CzzAppDetailActivity.class);
		assertEquals("北京天气", text(detail, R.id.tv_title));
		assertEquals("单位:北京市气象局", text(detail, R.id.tv_app_gov));
		assertEquals("版本:2.1", text(detail, R.id.tv_app_version));
		assertEquals("下载:80次", text(detail, R.id.tv_app_count));
		assertEquals("时间:2014-04-15", text(detail, R.id.tv_app_date));
		assertEquals("下载", text(detail, R.id.tv_app_downing));
		assertEquals(2, ((Gallery) detail.findViewById(R.id.des_gallery)).getAdapter().getCount());
	}

	@Test
	public void downloadFetchesTheApkCountsItAndStartsTheInstaller() throws Exception {
		CzzAppActivity activity = catalogue();
		// The finished download starts ACTION_VIEW on the saved APK with the package-archive MIME
		// type.
		Intent installer = download(activity, "北京公交");
		File apk = new File(AppRunInfo.APP_APK_PATH + "app_1.apk");
		assertEquals(Intent.ACTION_VIEW, installer.getAction());
		assertEquals(Uri.fromFile(apk), installer.getData());
		assertEquals("application/vnd.android.package-archive", installer.getType());
		assertEquals("org.example.app1", CzzApplication.manager.selectOneApp(1).getPackageName());
		// The download count reaches 121 both locally and in the server's state, the button turns
		// to 安装, and page 2 lists the app.
		idleUntil(() -> CzzApplication.manager.selectOneApp(1).getCount() == 121);
		assertEquals(121, TestServers.state().getJSONArray("apps").getJSONObject(0).getInt("count"));
		assertEquals("安装", button(page(activity, 0), "北京公交").getText().toString());
		idleUntil(() -> names(page(activity, 2)).equals(Arrays.asList("北京公交")));
	}

	@Test
	public void installAsksTheInstallerUntilThePackageIsThere() throws Exception {
		CzzAppActivity activity = catalogue();
		download(activity, "北京公交");
		// Before the package is on the device, tapping 安装 starts the installer again.
		button(page(activity, 0), "北京公交").performClick();
		assertEquals("application/vnd.android.package-archive", shadowOf(activity).getNextStartedActivity().getType());
		device("org.example.app1", 10);
		// Once device() installs the package, a tap only toasts that it is installed, and the
		// button becomes 打开.
		button(page(activity, 0), "北京公交").performClick();
		assertEquals("apk文件已经安装", ShadowToast.getTextOfLatestToast());
		assertEquals("打开", button(page(activity, 0), "北京公交").getText().toString());
	}

	@Test
	public void openStartsTheInstalledApp() throws Exception {
		CzzAppActivity activity = catalogue();
		download(activity, "北京公交");
		device("org.example.app1", 10);
		// The App_Fresh_All_Data broadcast is sent so the list picks up the newly installed
		// package without another tap.
		activity.sendBroadcast(new Intent("App_Fresh_All_Data"));
		idleUntil(() -> "打开".equals(button(page(activity, 0), "北京公交").getText().toString()));
		button(page(activity, 0), "北京公交").performClick();
		// The launch intent targets the Main activity that device() registered.
		assertEquals(new ComponentName("org.example.app1", "org.example.app1.Main"),
			shadowOf(activity).getNextStartedActivity().getComponent());
	}

	@Test
	public void updateFromTheUpdateListFetchesTheNewVersion() throws Exception {
		CzzAppActivity activity = catalogue();
		download(activity, "北京公交");
		// Publishing version 1.1 of app 1 and pulling the list turns the row's button to 更新.
		TestServers.publishApp(new JSONObject().put("appId", 1).put("version", "1.1"));
		TestServers.pull((View) page(activity, 0).getParent().getParent(), 10);
		idleUntil(() -> "更新".equals(button(page(activity, 0), "北京公交").getText().toString()));

		// btn_left, then app_update_imagebutton, reach the update list.
		activity.findViewById(R.id.btn_left).performClick();
		activity.findViewById(R.id.app_update_imagebutton).performClick();
		AppUpdateActivity updates = next(activity, AppUpdateActivity.class);
		ListView list = (ListView) updates.findViewById(R.id.czz_app_lv);
		idleUntil(() -> list.getAdapter().getCount() == 1);
		list.performItemClick(null, 0, 0);
		CzzAppDetailActivity detail = next(updates, CzzAppDetailActivity.class);
		// Opened from the update list, the details screen's action reads 更新; tapping it downloads
		// again and starts the installer.
		assertEquals("更新", text(detail, R.id.tv_app_downing));
		detail.findViewById(R.id.tv_app_downing).performClick();
		idleUntil(() -> shadowOf(detail).peekNextStartedActivity() != null);
		assertEquals("application/vnd.android.package-archive", shadowOf(detail).getNextStartedActivity().getType());
		// the new version's file (Robolectric reads an APK path once per JVM, so not its version code)
		assertArrayEquals(new URL(TestServers.start() + "/files/app_1.apk").openStream().readAllBytes(),
			Files.readAllBytes(new File(AppRunInfo.APP_APK_PATH + "app_1.apk").toPath()));
	}

	@Test
	public void uninstallFromTheUninstallListAsksThePackageInstaller() throws Exception {
		CzzAppActivity activity = catalogue();
		download(activity, "北京公交");
		device("org.example.app1", 10);
		activity.findViewById(R.id.btn_left).performClick();
		activity.findViewById(R.id.app_uninstall_imagebutton).performClick();
		AppUnInstallActivity installed = next(activity, AppUnInstallActivity.class);
		ListView list = (ListView) installed.findViewById(R.id.czz_app_lv);
		// Waits for the row view as well as the adapter count, because the uninstall button is
		// read from the laid-out child.
		idleUntil(() -> list.getAdapter().getCount() == 1 && list.getChildCount() == 1);
		TextView uninstall = (TextView) list.getChildAt(0).findViewById(R.id.tv_app_list_downing);
		assertEquals("卸载", uninstall.getText().toString());
		uninstall.performClick();
		// The uninstall tap starts ACTION_DELETE for package:org.example.app1 and asks whether to
		// delete the APK. The positive button then removes app_1.apk.
		Intent delete = shadowOf(installed).getNextStartedActivity();
		assertEquals(Intent.ACTION_DELETE, delete.getAction());
		assertEquals("package:org.example.app1", delete.getDataString());
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("是否删除<北京公交>的安装包", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertFalse(new File(AppRunInfo.APP_APK_PATH + "app_1.apk").exists());
	}

	@Test
	public void favouriteFromTheDetails() throws Exception {
		catalogue();
		CzzAppDetailActivity detail = Robolectric.buildActivity(CzzAppDetailActivity.class,
			new Intent().putExtra("appID", 2).putExtra("typeId", 0)).setup().get();
		// The first tap stores the favourite, and the second only reports that it is already
		// stored.
		detail.findViewById(R.id.tv_app_favorite).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		assertTrue(CzzApplication.manager.selectOneApp(2).isStoreFlag());
		detail.findViewById(R.id.tv_app_favorite).performClick();
		assertEquals("已经收藏过了", ShadowToast.getTextOfLatestToast());

		// The manager holds no app with id 99, so the screen reports that the app no longer
		// exists.
		CzzAppDetailActivity gone = Robolectric.buildActivity(CzzAppDetailActivity.class,
			new Intent().putExtra("appID", 99)).setup().get();
		gone.findViewById(R.id.tv_app_favorite).performClick();
		assertEquals("应用已经不存在了", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void favouritesListShowsAndUncollectsTheSelected() throws Exception {
		// Five more apps are published before the catalogue loads; ids 1 to 8 are then marked as
		// collected.
		for (int i = 1; i <= 5; i++)
			TestServers.publishApp(new JSONObject().put("name", "应用" + i));
		CzzAppActivity activity = catalogue();
		for (int id = 1; id <= 8; id++)
			CzzApplication.manager.collect(id, true);
		activity.findViewById(R.id.btn_left).performClick();
		activity.findViewById(R.id.app_collect_imagebutton).performClick();
		AppCollectActivity favourites = next(activity, AppCollectActivity.class);
		ListView list = (ListView) favourites.findViewById(R.id.czz_app_lv);
		// The favourites list shows a first page of six.
		idleUntil(() -> list.getAdapter().getCount() == 6);
		// one removed from the first page stays out when the next page loads
		favourites.findViewById(R.id.tv_edit).performClick();
		list.getChildAt(0).findViewById(R.id.item_checkbox).performClick();
		favourites.findViewById(R.id.iv_del).performClick();
		// In this dialog BUTTON_NEGATIVE is the button that removes the selection, as the final
		// check after the second dialog shows.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		favourites.findViewById(R.id.tv_edit).performClick();
		// Selecting row 4 and reporting an idle scroll state asks for the next page; the list then
		// holds 6 rows.
		list.setSelection(4);
		idleUntil(() -> list.getLastVisiblePosition() == 4);
		shadowOf(list).getOnScrollListener().onScrollStateChanged(list, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(6, list.getAdapter().getCount());
		favourites.findViewById(R.id.tv_edit).performClick();
		// Select all, delete and confirm: the empty text appears, and selectStoredApps returns
		// null when no app is stored.
		favourites.findViewById(R.id.iv_all).performClick();
		favourites.findViewById(R.id.iv_del).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("确认取消收藏选中的应用吗？", shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(View.VISIBLE, favourites.findViewById(R.id.czz_app_empty_tv).getVisibility());
		assertNull(CzzApplication.manager.selectStoredApps());
	}

	@Test
	public void likeCountsOnceOnTheServer() throws Exception {
		catalogue();
		CzzAppDetailActivity detail = Robolectric.buildActivity(CzzAppDetailActivity.class,
			new Intent().putExtra("appID", 2).putExtra("typeId", 0)).setup().get();
		// The details show 3 likes. One tap raises this to 4 on screen and in the server's second
		// app entry, disables the button and marks the app as liked, so it counts only once.
		assertEquals("3", text(detail, R.id.tv_good));
		detail.findViewById(R.id.btn_good).performClick();
		idleUntil(() -> "4".equals(text(detail, R.id.tv_good)));
		assertEquals("点赞成功", ShadowToast.getTextOfLatestToast());
		assertFalse(detail.findViewById(R.id.btn_good).isEnabled());
		assertEquals(4, TestServers.state().getJSONArray("apps").getJSONObject(1).getInt("evaluation"));
		assertTrue(CzzApplication.manager.selectOneApp(2).isSayGood());
	}

	@Test
	public void statisticsCountTheListedAppsAndTheirOrganizations() throws Exception {
		CzzApplication.bjDB.saveCzzOrganiztions(CzzOrganizationList.fromJson(TestServers.state().getJSONArray("organizations")));
		CzzAppActivity activity = catalogue();
		// an app published and then delisted in 北京市气象局 is counted nowhere
		int delisted = TestServers.publishApp(new JSONObject().put("name", "应用").put("organization_id", 1)).getInt("appId");
		TestServers.pull((View) page(activity, 0).getParent().getParent(), 10);
		idleUntil(() -> CzzApplication.manager.selectOneApp(delisted) != null);
		TestServers.delistApp(delisted);
		TestServers.pull((View) page(activity, 0).getParent().getParent(), 10);
		idleUntil(() -> CzzApplication.manager.selectOneApp(delisted).isDelFlag());
		// Waits for the two organizations in the menu before opening the statistics.
		idleUntil(() -> ((ListView) activity.findViewById(R.id.mysub_org_list)).getAdapter().getCount() == 2);
		activity.findViewById(R.id.btn_left).performClick();
		activity.findViewById(R.id.app_count_imagebutton).performClick();
		CzzAppCountActivity count = next(activity, CzzAppCountActivity.class);
		// 2 apps and 2 organizations. The all-apps list has 2 rows, and the first organization
		// lists one app, with id 2.
		assertEquals("2", text(count, R.id.tv_nums));
		assertEquals("2", text(count, R.id.tv_app_gov));
		count.findViewById(R.id.rl_apps).performClick();
		CzzAppCountDetailActivity all = next(count, CzzAppCountDetailActivity.class);
		assertEquals(2, ((ListView) all.findViewById(R.id.lv_list)).getAdapter().getCount());
		count.findViewById(R.id.rl_govs).performClick();
		CzzAppCountGovActivity govs = next(count, CzzAppCountGovActivity.class);
		ListView orgs = (ListView) govs.findViewById(R.id.lv_list);
		assertEquals(2, orgs.getAdapter().getCount());
		orgs.performItemClick(null, 0, 0);
		ListView apps = (ListView) next(govs, CzzAppCountDetailActivity.class).findViewById(R.id.lv_list);
		assertEquals(1, apps.getAdapter().getCount());
		assertEquals(2, apps.getAdapter().getItemId(0));
	}

	/** The apps tab with the server's catalogue loaded. */
	static CzzAppActivity catalogue() throws Exception {
		CzzAppActivity activity = Robolectric.buildActivity(CzzAppActivity.class).setup().get();
		// Waits for the second row's view as well as its name: names reads the adapter, which can
		// be filled before the list lays out the rows that button searches.
		idleUntil(() -> names(page(activity, 0)).size() >= 2 && button(page(activity, 0), names(page(activity, 0)).get(1)) != null);
		return activity;
	}

	/** Taps the row's 下载 and waits for the package installer the finished download starts. */
	static Intent download(CzzAppActivity activity, String name) throws Exception {
		button(page(activity, 0), name).performClick();
		// peek leaves the intent queued; getNextStartedActivity then removes it, so later checks
		// see only newer starts.
		idleUntil(() -> shadowOf(activity).peekNextStartedActivity() != null);
		return shadowOf(activity).getNextStartedActivity();
	}

	/** The device gets the package installed, with a launcher activity. */
	static void device(String packageName, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = packageName;
		info.versionCode = versionCode;
		ShadowPackageManager pm = shadowOf(RuntimeEnvironment.getApplication().getPackageManager());
		pm.installPackage(info);
		// A Main activity with a MAIN/LAUNCHER filter lets the app's open action resolve a launch
		// intent for the package.
		ComponentName main = new ComponentName(packageName, packageName + ".Main");
		pm.addActivityIfNotPresent(main);
		IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
		launcher.addCategory(Intent.CATEGORY_LAUNCHER);
		pm.addIntentFilterForActivity(main, launcher);
	}

	/** The action button of the row showing the app, or null. */
	static TextView button(ListView list, String name) {
		// Only rows laid out as list children are searched, so an app scrolled out of view also
		// gives null.
		for (int i = 0; i < list.getChildCount(); i++) {
			TextView row = (TextView) list.getChildAt(i).findViewById(R.id.tv_app_name);
			if (row != null && row.getText().toString().equals(name))
				return (TextView) list.getChildAt(i).findViewById(R.id.tv_app_list_downing);
		}
		return null;
	}

	static String text(Activity activity, int id) {
		return ((TextView) activity.findViewById(id)).getText().toString();
	}
}
