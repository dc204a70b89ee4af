/*
 * Robolectric tests of the rules under the apps tab, driven through ResponseHelper.appResponse,
 * AppManager and the file cache rather than through screens. Each test starts and resets
 * TestServers first and settles it afterwards. The helper fetch builds the app-list URL from the
 * manager's last time, so what a second fetch asks for depends on what the first one stored.
 * Assertions read back CzzApplication.manager and CzzApplication.cacheFile, the state the response
 * handling writes to. The last test runs its own one-connection socket server on a background
 * thread to hold a download open partway through.
 */
package com.brivotra.beijingserv.apps;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Intent;
import android.widget.ListView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.AppSearchActivity;
import com.brivotra.beijingserv.activity.CzzAppActivity;
import com.brivotra.beijingserv.activity.adapter.CzzAppAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.AppManager;
import com.brivotra.beijingserv.helper.AppPackageHelper;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.cl.yjjc.CacheIndexTable;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.concurrent.CountDownLatch;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the apps tab's jobs rest on: the catalogue delta, the update flag, search, failed downloads. */
@RunWith(RobolectricTestRunner.class)
public class AppRulesTest {
	private Application app;

	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void setUp() {
		TestServers.start();
		TestServers.reset();
		app = RuntimeEnvironment.getApplication();
	}

	/** Merges the server's changes since the newest app held, as the apps tab does. */
	private void fetch() throws Exception {
		// getLastTime is read on each call, so every fetch asks for a URL that depends on the
		// newest entry already stored. The body is read whole and decoded as UTF-8 because the app
		// names are Chinese.
		URL url = new URL(AppRunInfo.get_apps_url(app, CzzApplication.manager.getLastTime()));
		ResponseHelper.appResponse(new String(url.openStream().readAllBytes(), StandardCharsets.UTF_8), app);
	}

	@Test
	public void catalogueDeltaAddsChangesCountsAndDelists() throws Exception {
		// After the first fetch the manager holds two apps and none with id 3.
		fetch();
		assertEquals(2, CzzApplication.manager.selectAllApps().size());
		assertEquals(null, CzzApplication.manager.selectOneApp(3));

		// Three changes reach the next fetch together: a new name for app 2, a new app sent
		// without an appId, and the delisting of app 1.
		TestServers.publishApp(new JSONObject().put("appId", 2).put("name", "北京天气预报"));
		TestServers.publishApp(new JSONObject().put("name", "新应用"));
		TestServers.delistApp(1);
		fetch();
		// Three rows: delisted app 1 stays stored with its delete flag set, so it still counts
		// alongside app 2 and the new app.
		assertEquals(3, CzzApplication.manager.selectAllApps().size());
		CzzApp changed = CzzApplication.manager.selectOneApp(2);
		assertEquals("北京天气预报", changed.getAppName());
		// Changing only the name leaves the update flag off.
		assertFalse(changed.isNeedUpdate());
		assertTrue(CzzApplication.manager.selectOneApp(1).isDelFlag());

		// counts: the evaluation only rises
		for (int evaluation : new int[] { 1, 9, 5 })
			ResponseHelper.appResponse(new JSONObject().put("news", new JSONArray()).put("count", new JSONArray()
				.put(new JSONObject().put("appId", 2).put("count", 90).put("evaluation", evaluation).put("app_index", 2)))
				.toString(), app);
		// Evaluations 1, 9, 5 arrive in that order and 9, the highest, remains; the count 90 is
		// kept as sent.
		assertEquals(9, CzzApplication.manager.selectOneApp(2).getEvaluation());
		assertEquals(90, CzzApplication.manager.selectOneApp(2).getCount());

		// a delta without news or count still delists
		ResponseHelper.appResponse(new JSONObject().put("down", new JSONArray().put(2)).toString(), app);
		assertTrue(CzzApplication.manager.selectOneApp(2).isDelFlag());
	}

	/** An app entry as the app cache stores it; the cache lists and links entries by falling id. */
	private static String node(int appId) throws Exception {
		// appId and app_index are equal, so the string ids looked up below ("21", "22") match the
		// numbers passed in.
		return new JSONObject().put("appId", appId).put("app_index", appId).toString();
	}

	@Test
	public void theAppCacheLinksEveryNeighbourAndInsertsANodeBetweenTwo() throws Exception {
		AppManager cache = CzzApplication.manager;
		// 21 and 22 are linked as one run: 22's suffix is 21 and 21's prefix is 22, in falling-id
		// order.
		cache.insertPreLink(new String[] { node(21), node(22) });
		assertEquals("21", cache.selectOneNode("22").getSuffixId());
		assertEquals("22", cache.selectOneNode("21").getPrefixId());

		// Inserting 23 with position 1 puts it between 22 and 21 and rewires both neighbours, as
		// the four checks below show.
		assertTrue(cache.insertNode(1, node(23)));
		assertEquals("23", cache.selectOneNode("22").getSuffixId());
		assertEquals("22", cache.selectOneNode("23").getPrefixId());
		assertEquals("21", cache.selectOneNode("23").getSuffixId());
		assertEquals("23", cache.selectOneNode("21").getPrefixId());

		// 33 is appended, then 31 and 32 are linked after it; only the link between 32 and 31 is
		// checked.
		cache.insertSuffixNode(node(33));
		cache.insertNextLink(node(33), new String[] { node(31), node(32) });
		assertEquals("31", cache.selectOneNode("32").getSuffixId());
		assertEquals("32", cache.selectOneNode("31").getPrefixId());
	}

	@Test
	public void aCachedFileBeingFetchedAgainHasNoIndexToItsDeletedCopy() throws Exception {
		File old = File.createTempFile("icon", ".png");
		CacheIndexTable index = new CacheIndexTable();
		// start() is called again for its return value, the server's base URL; the real temp file
		// stands as the saved copy of that URL.
		index.setWebURL(TestServers.start() + "/files/none.png");
		index.setFileSaveURL(old.getPath());
		CzzApplication.cacheFile.insertIndex(index);
		CzzApplication.cacheFile.updateCacheFile(index);
		// Updating the cached file deletes the old copy and leaves the index with no save path.
		assertFalse(old.exists());
		assertNull(CzzApplication.cacheFile.searchFileSaveURL(index));
	}

	@Test
	public void anAppOnTheDeviceThatChangesNeedsAnUpdate() throws Exception {
		fetch();
		File apk = File.createTempFile("app_1", ".apk");
		Files.write(apk.toPath(), new URL(TestServers.start() + "/files/app_1.apk").openStream().readAllBytes());
		// The downloaded APK is handed to readApkFile for app 1. Once AppsTest.device installs
		// org.example.app1 at version code 10, app 1 reads as open.
		AppPackageHelper.readApkFile(app, apk.getPath(), 1);
		AppsTest.device("org.example.app1", 10);
		assertEquals(PackageHelper.APP_STATUS_OPEN, PackageHelper.getAppStatus(app, 1));

		// Only the version changes, to 1.1. After the fetch the stored app carries the update flag
		// and its status becomes update.
		TestServers.publishApp(new JSONObject().put("appId", 1).put("version", "1.1"));
		fetch();
		assertTrue(CzzApplication.manager.selectOneApp(1).isNeedUpdate());
		assertEquals(PackageHelper.APP_STATUS_UPDATE, PackageHelper.getAppStatus(app, 1));
	}

	@Test
	public void searchLooksInNameOrganizationSummaryCountAndDescription() throws Exception {
		fetch();
		// Each pair is a search word and the single app name expected, or null for no hit.
		String[][] cases = { { "公交", "北京公交" }, { "气象局", "北京天气" }, { "天气与", "北京天气" }, { "120", "北京公交" },
			{ "到站时间", "北京公交" }, { "到站提醒", null } };
		for (String[] c : cases) {
			AppSearchActivity search = Robolectric.buildActivity(AppSearchActivity.class,
				new Intent().putExtra("searchName", c[0])).setup().get();
			ListView list = (ListView) search.findViewById(R.id.czz_app_lv);
			// The list is read only after the progress bar's visibility leaves 0 (View.VISIBLE),
			// once the search has finished.
			TestServers.idleUntil(() -> search.findViewById(R.id.app_manager_progressbar).getVisibility() != 0);
			CzzAppAdapter adapter = (CzzAppAdapter) list.getAdapter();
			// The search word is the assertion message, so a failure names its case.
			assertEquals(c[0], c[1] == null ? 0 : 1, adapter.getCount());
			if (c[1] != null)
				assertEquals(c[1], adapter.getCzzAppList().get(0).getAppName());
		}
	}

	@Test
	public void aDownloadShowsItsProgressAndAFailedOneDeletesThePartialFile() throws Exception {
		CountDownLatch cut = new CountDownLatch(1);
		// Port 0 lets the system pick a free port, which the attachment URL reads back through
		// getLocalPort; the backlog is 1 on the loopback address.
		ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
		new Thread(() -> {
			try (Socket s = server.accept()) {
				BufferedReader request = new BufferedReader(new InputStreamReader(s.getInputStream()));
				// Reads the request headers up to the blank line that ends them.
				while (!request.readLine().isEmpty()) {
				}
				OutputStream out = s.getOutputStream();
				// Chunked reply whose first chunk size is 3e8 hex, i.e. 1000, followed by exactly
				// 1000 zero bytes. No closing chunk is sent, so the download stalls at 1000 bytes
				// until the socket closes.
				out.write("HTTP/1.1 200 OK\r\nTransfer-Encoding: chunked\r\n\r\n3e8\r\n".getBytes());
				out.write(new byte[1000]);
				out.write("\r\n".getBytes());
				out.flush();
				// Holds the connection open until the test counts the latch down.
				cut.await();
			} catch (Exception e) {
			}
		}).start();
		try {
			// App 9 declares a size of 4000 and downloads from the local socket server, so only a
			// quarter of that size ever arrives.
			ResponseHelper.appResponse(new JSONObject().put("news", new JSONArray().put(new JSONObject().put("appId", 9)
				.put("name", "慢应用").put("size", 4000).put("publish_date", "2014-01-01T00:00:00").put("pic", new JSONArray())
				.put("attachment", "http://127.0.0.1:" + server.getLocalPort() + "/app_9.apk"))).toString(), app);
			CzzAppActivity activity = AppsTest.catalogue();
			TestServers.idleUntil(() -> AppsTest.button(AppsTest.page(activity, 0), "慢应用") != null);
			AppsTest.button(AppsTest.page(activity, 0), "慢应用").performClick();
			// Button text ending in % shows the download is under way.
			TestServers.idleUntil(() -> AppsTest.button(AppsTest.page(activity, 0), "慢应用").getText().toString().endsWith("%"));
			File apk = new File(AppRunInfo.APP_APK_PATH + "app_9.apk");
			// The partial file holds exactly the 1000 bytes sent so far.
			assertEquals(1000, apk.length());

			// Releasing the latch ends the server thread, and try-with-resources closes the socket
			// mid-body. The app must then delete the partial file, show the waiting-too-long toast
			// and restore 下载.
			cut.countDown();
			TestServers.idleUntil(() -> !apk.exists());
			assertEquals("《慢应用》下载等待时间过长,请重新下载!", ShadowToast.getTextOfLatestToast());
			assertEquals("下载", AppsTest.button(AppsTest.page(activity, 0), "慢应用").getText().toString());
		} finally {
			// Counting down again frees the server thread if an assertion failed earlier; counting
			// down a latch already at zero does nothing.
			cut.countDown();
			server.close();
		}
	}
}
