/*
 * Drives SettingActivity and the screens it opens under Robolectric against the test server. Each
 * test builds a fresh settings activity, taps a row by its view id and checks the resulting
 * dialog, toast, preference, started intent or the server's recorded state. Screens a row opens
 * are built from the intent that the row started. Server round trips are awaited with
 * TestServers.idleUntil, and one test swaps AsyncTask's executor to choose when background work
 * runs.
 */
package com.brivotra.beijingserv.settings;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.AboutRightAppActivity;
import com.brivotra.beijingserv.activity.CzzMsgDetailsActivity;
import com.brivotra.beijingserv.activity.ProposalActivity;
import com.brivotra.beijingserv.activity.SettingActivity;
import com.brivotra.beijingserv.activity.TabMainActivity;
import com.brivotra.beijingserv.activity.fragment.SuggestFragment;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.models.CzzMessageList;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;

/** The settings tab: font size, share, feedback, version check, about. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	private SettingActivity setting;

	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void setUp() {
		// The activity is built only after the servers are started and reset.
		TestServers.start();
		TestServers.reset();
		setting = Robolectric.buildActivity(SettingActivity.class).setup().get();
	}

	/**
	 * Clicks a settings row and returns the newest AlertDialog. That is the row's dialog only if
	 * the row opened one; otherwise it is an older dialog or null.
	 */
	private AlertDialog tap(int row) {
		setting.findViewById(row).performClick();
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	/**
	 * Takes the next activity the settings screen started, or null when none; each call uses one
	 * up.
	 */
	private Intent next() {
		return shadowOf(setting).getNextStartedActivity();
	}

	@Test
	public void theChosenFontSizeIsWhatTheMessagePageShowsAndBackClosesTheDialog() throws Exception {
		// Font item 3 is stored as 28 in the preference_info file.
		shadowOf(tap(R.id.rl_fontsize)).clickOnItem(3);
		assertEquals(28, app.getSharedPreferences("preference_info", 0).getInt("fontsize", 0));
		// the details page of a message, as a list row opens it
		JSONObject message = TestServers.serverMessage(1);
		new LinkManager(app, "bjservice", 0, null).insertSuffixNode(message.toString());
		CzzMessageList shown = new CzzMessageList();
		shown.add(CzzMessage.fromJSON(message));
		Intent open = new Intent(app, CzzMsgDetailsActivity.class).putParcelableArrayListExtra("msgList", shown);
		CzzMsgDetailsActivity details = Robolectric.buildActivity(CzzMsgDetailsActivity.class, open).setup().get();
		TextView content = (TextView) details.findViewById(R.id.tv_news_content);
		// The text size is in pixels, so dividing by scaledDensity gives it back in scaled pixels,
		// matching the stored 28 to within 0.01.
		assertEquals(28f, content.getTextSize() / app.getResources().getDisplayMetrics().scaledDensity, 0.01f);

		// the title bar's Back with the font dialog open and no version check run
		AlertDialog font = tap(R.id.rl_fontsize);
		setting.findViewById(R.id.btn_back).performClick();
		assertFalse(font.isShowing());
	}

	@Test
	public void theBackKeyReturnsToTheHomeTab() {
		// Robolectric builds no tab children: the settings screen gets the tab activity as parent
		// the way LocalActivityManager would give it
		TabMainActivity tabs = Robolectric.buildActivity(TabMainActivity.class).setup().get();
		// The tabs are moved off home first, so a return to the home tag can only come from the
		// back key.
		tabs.getTabHost().setCurrentTab(3);
		shadowOf(setting).setParent(tabs);
		assertTrue(setting.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		assertEquals("home", tabs.getTabHost().getCurrentTabTag());
	}

	@Test
	public void shareRecommendsTheAppBySmsAndToastsWithoutWechat() throws Exception {
		tap(R.id.rl_share).findViewById(R.id.tv_setting_share_sms).performClick();
		Intent sms = next();
		// The share opens the messaging app's compose screen with the recommendation as its body.
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").startsWith("推荐您使用《"));
		// With checkActivities on, Robolectric throws when no activity resolves an intent. The
		// other share item then takes its not-installed path and toasts no_wechat.
		shadowOf(app).checkActivities(true);
		tap(R.id.rl_share).findViewById(R.id.tv_setting_share_wechat).performClick();
		assertEquals(app.getString(R.string.no_wechat), ShadowToast.getTextOfLatestToast());
	}

	/**
	 * Fills the feedback box and presses send; the checks run on the text as it is.
	 */
	private void send(ProposalActivity proposal, String text) {
		((EditText) proposal.findViewById(R.id.feedback_content)).setText(text);
		proposal.findViewById(R.id.btn_send).performClick();
	}

	@Test
	public void feedbackReachesTheServer() throws Exception {
		setting.findViewById(R.id.rl_proposal).performClick();
		ProposalActivity proposal = Robolectric.buildActivity(ProposalActivity.class, next()).setup().get();
		send(proposal, "消息推送很及时，希望增加更多区县的通知。");
		String done = app.getString(R.string.feedback_send_success);
		TestServers.idleUntil(() -> done.equals(ShadowToast.getTextOfLatestToast()));
		// The server keeps each received feedback, and the newest entry is last.
		JSONArray feedback = TestServers.state().getJSONArray("feedback");
		assertEquals("消息推送很及时，希望增加更多区县的通知。", feedback.getJSONObject(feedback.length() - 1).getString("feedback"));
	}

	@Test
	public void feedbackThatIsEmptyBlankOrShorterThan15IsRefused() throws Exception {
		ProposalActivity proposal = Robolectric.buildActivity(ProposalActivity.class).setup().get();
		int before = TestServers.state().getJSONArray("feedback").length();
		// the text is trimmed before the checks: blanks are empty, and 14 characters with blanks
		// around them are too short
		String[] texts = {"", "   ", "  希望增加更多区县的通知推送吧  "};
		// Each text has the refusal message it is expected to raise.
		int[] refusals = {R.string.empty_string, R.string.empty_string, R.string.string_too_short};
		for (int i = 0; i < texts.length; i++) {
			send(proposal, texts[i]);
			AlertDialog refusal = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals(app.getString(refusals[i]), shadowOf(refusal).getMessage().toString());
			// Dismissed so that the next send's dialog is the one checked.
			refusal.dismiss();
		}
		shadowOf(Looper.getMainLooper()).idle();
		// No refused text reached the server.
		assertEquals(before, TestServers.state().getJSONArray("feedback").length());
	}

	@Test
	public void aSuggestionAnsweredAfterItsScreenWasLeft() throws Exception {
		// AsyncTask work queues on this executor until runAll, so the test controls when the
		// request is sent. The override stays set for the rest of the test.
		PausedExecutorService background = new PausedExecutorService();
		ShadowPausedAsyncTask.overrideExecutor(background);
		ActivityController<SherlockFragmentActivity> host = Robolectric.buildActivity(SherlockFragmentActivity.class).setup();
		host.get().getSupportFragmentManager().beginTransaction().add(android.R.id.content, new SuggestFragment()).commit();
		shadowOf(Looper.getMainLooper()).idle();
		((EditText) host.get().findViewById(R.id.et_appel)).setText("希望增加更多区县的预警信息推送。");
		host.get().findViewById(R.id.btn_send).performClick();
		background.runAll(); // sent and answered
		// The host is destroyed before the main looper delivers the answer. The post-execute step
		// therefore runs on a fragment whose screen is gone, and the suggestion must still be
		// recorded.
		host.pause().stop().destroy();
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("希望增加更多区县的预警信息推送。",
			TestServers.state().getJSONArray("suggestions").getJSONObject(0).getString("suggest"));
	}

	@Test
	public void versionCheckSaysLatestOrOpensTheNewerVersion() throws Exception {
		setting.findViewById(R.id.rl_softupdate).performClick();
		// The server's version matches, so the check ends with the latest-version toast, closes
		// its progress dialog and starts nothing.
		TestServers.idleUntil(() -> "您的版本已经是最新".equals(ShadowToast.getTextOfLatestToast()));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertNull(next());

		// Once a newer version is released, the check opens its download address with ACTION_VIEW.
		TestServers.releaseVersion("2.2");
		setting.findViewById(R.id.rl_softupdate).performClick();
		TestServers.idleUntil(() -> shadowOf(setting).peekNextStartedActivity() != null);
		Intent download = next();
		assertEquals(Intent.ACTION_VIEW, download.getAction());
		// start returns the base address of the servers already running, and the apk is served
		// under /files/.
		assertEquals(TestServers.start() + "/files/beijingserv_2.2.apk", download.getDataString());
	}

	@Test
	public void aboutShowsTheAppAndItsVersion() {
		setting.findViewById(R.id.rl_about).performClick();
		AboutRightAppActivity about = Robolectric.buildActivity(AboutRightAppActivity.class, next()).setup().get();
		String text = ((TextView) about.findViewById(R.id.content)).getText().toString();
		// The about text must name the app and carry its version string.
		assertTrue(text.contains(app.getString(R.string.app_name)) && text.contains(app.getString(R.string.app_version)));
		about.findViewById(R.id.btn_back).performClick();
		// Back only finishes the about screen.
		assertTrue(about.isFinishing());
	}
}
