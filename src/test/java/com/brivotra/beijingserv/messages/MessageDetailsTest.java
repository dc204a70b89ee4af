/*
 * Exercises the message details screen over messages placed both in the link cache and in the
 * intent. Before each test TestServers is started, reset and asked for its limits. open() caches
 * the given messages as suffix nodes, wraps them in a CzzMessageList in the same order, and builds
 * the activity at the chosen page. Tests act through the pager, the toolbar buttons and the
 * popups, then check the cache, the DeleteManager record, toasts, started intents and
 * TestServers.state() for what reached the server. Background loads are awaited with
 * TestServers.idleUntil instead of a fixed number of looper turns.
 */
package com.brivotra.beijingserv.messages;

import static com.brivotra.beijingserv.TestServers.serverMessage;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManagerGlobal;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.CzzAlertContentActivity;
import com.brivotra.beijingserv.activity.CzzMsgDetailsActivity;
import com.brivotra.beijingserv.activity.WeiboDetailActivity;
import com.brivotra.beijingserv.database.DeleteManager;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.models.CzzMessageList;
import com.example.linkedlistmanager.NodeData;
import com.sina.weibo.standin.WeiboService;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** A message's details: paging, favourite, delete, comment, share, the alert explanation. */
@RunWith(RobolectricTestRunner.class)
public class MessageDetailsTest {
	private final Application app = RuntimeEnvironment.getApplication();
	/**
	 * Opened on the "bjservice" database the screen writes to.
	 */
	private final LinkManager cache = new LinkManager(app, "bjservice", 0, null);
	/**
	 * Set by open() and read by every helper below.
	 */
	private CzzMsgDetailsActivity details;

	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void servers() throws Exception {
		TestServers.start();
		TestServers.reset();
		TestServers.fetchLimits();
	}

	/** Caches these messages and opens the details on them at a page, as a list's row does. */
	private void open(int page, JSONObject... messages) throws Exception {
		CzzMessageList shown = new CzzMessageList();
		for (JSONObject message : messages) {
			cache.insertSuffixNode(message.toString());
			shown.add(CzzMessage.fromJSON(message));
		}
		Intent intent = new Intent(app, CzzMsgDetailsActivity.class).putParcelableArrayListExtra("msgList", shown)
			.putExtra("currentPage", page).putExtra("type", 0);
		details = Robolectric.buildActivity(CzzMsgDetailsActivity.class, intent).setup().get();
	}

	private ViewPager pager() {
		return (ViewPager) details.findViewById(R.id.vp_msg_details);
	}

	private int cached() {
		// Counts the nodes the cache returns for a blank NodeData query.
		return cache.selectAllNode(new NodeData()).size();
	}

	private boolean read(int id) throws Exception {
		// The key is built from the message JSON through NodeData, the same way the cache keys its
		// nodes.
		return cache.selectOneNode(new NodeData(serverMessage(id).toString()).getCacheId()).getReadFlag();
	}

	/** A view of the popup shown last (the share or comment menu). */
	private static View popup(int id) {
		// Popups open as windows of their own, so the latest window's view tree is searched
		// instead of the activity's.
		java.util.List<View> windows = WindowManagerGlobal.getInstance().getWindowViews();
		return windows.get(windows.size() - 1).findViewById(id);
	}

	/** A quick horizontal swipe over the page shown, as a finger makes it. */
	private void swipe(int fromX, int toX) {
		// All three events share down time t and span 20 ms, quick enough for the pager to take
		// them as a fling; y stays at 100.
		long t = SystemClock.uptimeMillis();
		pager().dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 100, 0));
		pager().dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (fromX + toX) / 2, 100, 0));
		pager().dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, toX, 100, 0));
	}

	@Test
	public void swipingPagesMarksReadFillsTheGapBelowAndTheLastPageLoadsMore() throws Exception {
		// Pages are message 4 then message 1, and opening page 0 marks 4 read.
		open(0, serverMessage(4), serverMessage(1));
		assertTrue(read(4));
		// A swipe to the right on page 0 has no earlier page and toasts no_message.
		swipe(50, 300);
		assertEquals(app.getString(R.string.no_message), ShadowToast.getTextOfLatestToast());
		// The left swipe reaches page 1, marks message 1 read, and the two messages between 4 and
		// 1 are loaded until the cache holds 4.
		swipe(300, 50);
		assertEquals(1, pager().getCurrentItem());
		assertTrue(read(1));
		TestServers.idleUntil(() -> cached() == 4);

		swipe(300, 50);
		// Swiping past the last page toasts that more are loading, then the server reports none
		// left once the pager holds four pages.
		assertEquals("已经到最后了，正在加载更多!", ShadowToast.getTextOfLatestToast());
		TestServers.idleUntil(() -> pager().getAdapter().getCount() == 4);
		assertEquals("没有更多通知了", ShadowToast.getTextOfLatestToast());
		// the message shown moved from page 1 to page 3 of the longer list
		assertEquals(3, pager().getCurrentItem());
		// pages left behind are removed: only this one and its neighbour stay
		assertEquals(2, pager().getChildCount());
	}

	@Test
	public void pagingBackFillsTheGapAboveThePageLeft() throws Exception {
		open(1, serverMessage(4), serverMessage(1));
		// Stepping back from page 1 to page 0 also fills the cache to four.
		pager().setCurrentItem(0);
		TestServers.idleUntil(() -> cached() == 4);
	}

	@Test
	public void favouriteMarksTheMessageOnce() throws Exception {
		open(0, serverMessage(2));
		details.findViewById(R.id.ibtn_favorite).performClick();
		assertEquals("收藏成功", ShadowToast.getTextOfLatestToast());
		// The second tap only toasts that it is already a favourite, so the store count stays 1.
		details.findViewById(R.id.ibtn_favorite).performClick();
		assertEquals("已经收藏过了", ShadowToast.getTextOfLatestToast());
		assertEquals(1, cache.selectStoreCount());
	}

	@Test
	public void deleteRemovesTheMessageRecordsItAndCloses() throws Exception {
		open(0, serverMessage(2));
		details.findViewById(R.id.tv_delete).performClick();
		// PromptManager's delete dialog has 确定 on its negative button
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// The deleted message is gone from the cache, recorded by DeleteManager, and the screen is
		// closing.
		String key = new NodeData(serverMessage(2).toString()).getCacheId();
		assertNull(cache.selectOneNode(key));
		assertTrue(new DeleteManager(app, "bjservice", 0, null).isDeleteNode(key));
		assertTrue(details.isFinishing());
	}

	@Test
	public void theCommentPopupsTwoChoicesGoToTheServer() throws Exception {
		open(0, serverMessage(3));
		details.findViewById(R.id.ibtn_comment).performClick();
		// dark labels on the popup's white
		assertEquals(app.getResources().getColor(R.color.czz_text_color_black), ((TextView) popup(R.id.rb_good3)).getCurrentTextColor());
		// The two ticked choices reach the server as the comment "没用一般" on msgid 3, read from the
		// server's recorded state.
		popup(R.id.rb_good3).performClick();
		popup(R.id.rb_clock2).performClick();
		popup(R.id.btn_submit).performClick();
		TestServers.idleUntil(() -> "评论提交成功".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject comment = TestServers.state().getJSONArray("comments").getJSONObject(0);
		assertEquals(3, comment.getInt("msgid"));
		assertEquals("没用一般", comment.getString("comment"));
	}

	@Test
	public void aCommentTheServerRefusesIsReportedAsFailed() throws Exception {
		// A copy of message 3 whose seversqlid is 99; the server refuses it, a failure is toasted
		// and no comment is recorded.
		open(0, new JSONObject(serverMessage(3).toString()).put("seversqlid", 99));
		details.findViewById(R.id.ibtn_comment).performClick();
		popup(R.id.btn_submit).performClick();
		TestServers.idleUntil(() -> "评论提交失败".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(0, TestServers.state().getJSONArray("comments").length());
	}

	/**
	 * Opens the share popup, taps one target and returns the intent it started; each call consumes
	 * one started intent.
	 */
	private Intent share(int button) {
		details.findViewById(R.id.ibtn_share).performClick();
		popup(button).performClick();
		return shadowOf(details).getNextStartedActivity();
	}

	@Test
	public void shareHandsTheMessageToSmsMailWeChatAndWeibo() throws Exception {
		open(0, serverMessage(1));
		// The expected prefix: title, colon, body, then the start of the source line.
		String text = "五一假期出行提示:假期首日出京方向车流较大，请错峰出行。\r\n（本信息来源于";
		Intent sms = share(R.id.ib_share_sms);
		assertEquals("vnd.android-dir/mms-sms", sms.getType());
		assertTrue(sms.getStringExtra("sms_body").startsWith(text));
		Intent mail = share(R.id.ib_share_email);
		// Mail goes through a chooser, so the text sits on the wrapped EXTRA_INTENT.
		assertTrue(((Intent) mail.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT).startsWith(text));
		Intent wechat = share(R.id.ib_share_wechat);
		assertEquals("com.tencent.mm", wechat.getComponent().getPackageName());
		assertTrue(wechat.getStringExtra(Intent.EXTRA_TEXT).startsWith(text));

		Intent weibo = share(R.id.ib_share_weibo);
		// The Weibo share opens WeiboDetailActivity; sending posts the text with a leading space
		// and closes the screen.
		WeiboDetailActivity post = Robolectric.buildActivity(WeiboDetailActivity.class, weibo).setup().get();
		post.findViewById(R.id.weibosend).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(WeiboService.posts.get(WeiboService.posts.size() - 1).startsWith(" " + text));
		assertTrue(post.isFinishing());
	}

	@Test
	public void aWarningsIconOpensItsAlertTypeExplainedByTheServer() throws Exception {
		open(0, serverMessage(3));
		// Tapping the type icon starts CzzAlertContentActivity, whose title and guidance fill in
		// once the server answers.
		details.findViewById(R.id.czzmessage_type_icon).performClick();
		Intent explain = shadowOf(details).getNextStartedActivity();
		CzzAlertContentActivity alert = Robolectric.buildActivity(CzzAlertContentActivity.class, explain).setup().get();
		TextView title = (TextView) alert.findViewById(R.id.alerttitle);
		TestServers.idleUntil(() -> title.getText().toString().equals("暴雨黄色预警信号"));
		assertEquals("6小时内本地将有暴雨发生。\n防御指南：\n1.暂停户外作业；\n2.避开低洼地带。",
			((TextView) alert.findViewById(R.id.alertcontent)).getText().toString());
	}
}
