/*
 * Robolectric tests for the complaint flow of the interaction tab against the test server.
 * Complaints are built through a ComplaintManager and, when submitted, also posted to the server
 * the same way the app posts them. The tests drive the complaint chat screen with text, camera and
 * gallery photos and a submit. They also cover replies queued on the server, rating, deleting, the
 * unread and read lists and search. MediaScanner stands in for the platform's media provider so
 * camera output can be resolved, and jpeg writes small real pictures for the screens to read.
 */
package com.brivotra.beijingserv.interact;

import static com.brivotra.beijingserv.TestServers.idleUntil;
import static com.brivotra.beijingserv.interact.AccountTest.in;
import static com.brivotra.beijingserv.interact.AccountTest.login;
import static com.brivotra.beijingserv.interact.AccountTest.text;
import static com.brivotra.beijingserv.interact.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ProviderInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RadioButton;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.ComplaintReadListActivity;
import com.brivotra.beijingserv.activity.CzzComplaintActionActivity;
import com.brivotra.beijingserv.activity.CzzInteractComplaintActivity;
import com.brivotra.beijingserv.activity.InteractActivity;
import com.brivotra.beijingserv.activity.InteractListActivity;
import com.brivotra.beijingserv.activity.InteractManagerActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.ComplaintManager;
import com.brivotra.beijingserv.listview.ComplaintListView;
import com.brivotra.beijingserv.models.CzzInteract;
import com.brivotra.beijingserv.models.InteractUser;

import java.io.File;
import java.io.FileOutputStream;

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
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** Complaint jobs of the interaction tab against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class ComplaintTest {

	/**
	 * Lets TestServers.settle finish the server's work after every test.
	 */
	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void setUp() {
		// Reset clears the earlier test's complaints and replies, and the null user makes each
		// test start logged out.
		TestServers.start();
		TestServers.reset();
		CzzApplication.user = null;
	}

	static ComplaintManager manager() {
		// Each call builds a new manager over the "bjservice" store, so the checks read what the
		// screens wrote there.
		return new ComplaintManager(RuntimeEnvironment.getApplication(), "bjservice", 0, null);
	}

	/** A complaint of the logged-in user, stored here and, if submitted, on the server as the app sends it. */
	static CzzInteract complaint(String title, boolean submitted) throws Exception {
		ComplaintManager manager = manager();
		CzzInteract interact = manager.createCzzInteract();
		interact.setTitle(title);
		// A draft gets no submit time and is not posted; a submitted one gets a fixed submit time
		// and an empty content list, and the server must answer with "success".
		if (submitted) {
			interact.setSubmitTime("2014-05-01 10:00:00");
			JSONObject body = new JSONObject().put("userId", interact.getServerId()).put("title", title)
				.put("id", interact.getId()).put("createDate", interact.getCreateTime()).put("content", new JSONArray());
			assertTrue(TestServers.post("/complaint", body.toString()).contains("success"));
		}
		// Saving after the post stores the title and, for a submitted complaint, its submit time
		// in the local record.
		manager.updateCzzInteract(interact);
		return interact;
	}

	/**
	 * The device's media scanner, which the platform asks to turn the camera's file:// output of an
	 * app of this era into a content uri; it keeps the file's uri.
	 */
	public static class MediaScanner extends ContentProvider {
		@Override
		public Bundle call(String method, String arg, Bundle extras) {
			Bundle out = new Bundle();
			out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
			return out;
		}

		/**
		 * Returning true lets the provider be created; the other operations do nothing and return
		 * null or 0.
		 */
		public boolean onCreate() {
			return true;
		}

		public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
			return null;
		}

		public String getType(Uri uri) {
			return null;
		}

		public Uri insert(Uri uri, ContentValues values) {
			return null;
		}

		public int delete(Uri uri, String selection, String[] args) {
			return 0;
		}

		public int update(Uri uri, ContentValues values, String selection, String[] args) {
			return 0;
		}
	}

	static File jpeg(File file) throws Exception {
		// Creates missing parent folders so the picture can be written at any path the app
		// chooses.
		file.getParentFile().mkdirs();
		FileOutputStream out = new FileOutputStream(file);
		// A 40 by 30 bitmap saved as JPEG at quality 90 gives a file that decodes as a real
		// picture.
		Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
		out.close();
		return file;
	}

	@Test
	public void homeShowsBothPagesAndTheIntroduction() throws Exception {
		InteractActivity activity = login("zhangsan", "abc123", false).get();
		// Three server collections plus the list's header and footer make five.
		idleUntil(() -> ((ListView) activity.findViewById(R.id.interact_collect_list_view)).getCount() == 5);
		assertTrue(activity.findViewById(R.id.btn_add).isShown());
		activity.findViewById(R.id.btn_right).performClick();
		assertTrue(activity.getSlidingMenu().isSecondaryMenuShowing());
		activity.findViewById(R.id.tv_complaint_introduce).performClick();
		assertEquals(CzzComplaintActionActivity.class.getName(),
			shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void writeAndSubmitAComplaintWithPhotos() throws Exception {
		InteractActivity home = login("zhangsan", "abc123", false).get();
		home.findViewById(R.id.btn_add).performClick();
		// The click only records the started intent, so the test builds the chat activity from it.
		Intent started = shadowOf(home).getNextStartedActivity();
		Activity chat = Robolectric.buildActivity(CzzInteractComplaintActivity.class, started).setup().get();
		// The camera before a title and an empty submit each only toast.
		chat.findViewById(R.id.btn_open_camera).performClick();
		assertEquals("标题不能为图片！", ShadowToast.getTextOfLatestToast());
		chat.findViewById(R.id.btn_submit).performClick();
		assertEquals("标题和内容不能为空！", ShadowToast.getTextOfLatestToast());
		// The first message sent becomes the title; the second is content with quotes, a slash, a
		// newline and a phone number, which must reach the server unchanged as content item 1.
		shadowOf(chat).setCurrentFocus(chat.findViewById(R.id.et_input)); // the input holds the focus, as on a device
		type(chat.findViewById(R.id.et_input), "小区噪音扰民");
		chat.findViewById(R.id.btn_send).performClick();
		String text = "夜里施工 \"22:00/6:00\"\n电话13800138000";
		type(chat.findViewById(R.id.et_input), text);
		chat.findViewById(R.id.btn_send).performClick();

		ProviderInfo media = new ProviderInfo();
		media.authority = "media";
		// The provider has to be registered under "media" before the camera result comes back.
		Robolectric.buildContentProvider(MediaScanner.class).create(media);
		chat.findViewById(R.id.btn_add).performClick();
		assertTrue(chat.findViewById(R.id.btn_open_camera).isShown());
		chat.findViewById(R.id.btn_open_camera).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
		// Writes a picture at the path the app asked the camera to use, then returns RESULT_OK
		// with no data intent, as cameras do when given EXTRA_OUTPUT.
		jpeg(new File(((Uri) camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath()));
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		Thread.sleep(1000); // the photos are named by the second they are taken
		chat.findViewById(R.id.btn_open_picture).performClick();
		Intent gallery = shadowOf(chat).getNextStartedActivityForResult().intent;
		assertEquals("image/*", gallery.getType());
		// A gallery result with no data uri toasts and adds nothing; the second result carries a
		// real file.
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent());
		assertEquals("未获得图片，没有权限！", ShadowToast.getTextOfLatestToast());
		File picked = jpeg(new File(Environment.getExternalStorageDirectory(), "DCIM/picked.jpg"));
		shadowOf(chat).receiveResult(gallery, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

		chat.findViewById(R.id.btn_submit).performClick();
		ShadowLooper.idleMainLooper();
		// Submit opens a confirm dialog whose negative button is the one that confirms.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		shadowOf(Looper.getMainLooper()).runOneTask(); // the confirm button's listener starts the upload
		assertFalse(chat.findViewById(R.id.btn_submit).isClickable()); // no second submit while it runs
		idleUntil(() -> "提交成功！".equals(ShadowToast.getTextOfLatestToast()));
		JSONObject stored = TestServers.state().getJSONArray("complaints").getJSONObject(0);
		assertEquals("小区噪音扰民", stored.getString("title"));
		// Two images: the camera shot and the picked file.
		assertEquals(2, stored.getJSONArray("images").length());
		assertEquals(text, stored.getJSONArray("content").getJSONObject(1).getString("text"));
		// Once submitted, the complaint accepts no new messages.
		chat.findViewById(R.id.btn_send).performClick();
		assertEquals("该诉求已提交，请新建诉求!", ShadowToast.getTextOfLatestToast());
	}

	@Test
	@GraphicsMode(GraphicsMode.Mode.NATIVE) // reads pictures for real: a missing one is not decoded
	public void aCameraShotThatCannotBeReadAddsNoPhoto() throws Exception {
		// The camera result arrives without any file written, so decoding fails, the user is told,
		// and no piece is stored for the record.
		login("zhangsan", "abc123", false);
		CzzInteract interact = complaint("路灯不亮", false);
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), CzzInteractComplaintActivity.class)
			.putExtra("recordId", interact.getId()).putExtra("haveTitle", true);
		Activity chat = Robolectric.buildActivity(CzzInteractComplaintActivity.class, intent).setup().get();
		ProviderInfo media = new ProviderInfo();
		media.authority = "media";
		Robolectric.buildContentProvider(MediaScanner.class).create(media);
		chat.findViewById(R.id.btn_open_camera).performClick();
		Intent camera = shadowOf(chat).getNextStartedActivityForResult().intent;
		shadowOf(chat).receiveResult(camera, Activity.RESULT_OK, null);
		assertEquals("未获得图片，没有权限！", ShadowToast.getTextOfLatestToast());
		assertEquals(0, manager().getComplaints(interact.getId(), true).size());
	}

	@Test
	public void aReplyFromTheServerShowsAndTheRatingReachesIt() throws Exception {
		ActivityController<InteractActivity> controller = login("zhangsan", "abc123", false);
		InteractActivity home = controller.get();
		CzzInteract interact = complaint("路灯不亮", true);
		// checkend 1 marks the reply as closing the complaint; pause and resume make the home page
		// fetch replies, and the record's isFinish turning 1 shows the reply was handled.
		TestServers.queueReply(new JSONObject().put("userId", 1).put("id", interact.getId())
			.put("units", "东城区政府").put("content", "已修复，请查看。").put("checkend", 1));
		controller.pause().resume();
		ListView list = (ListView) home.findViewById(R.id.listView);
		idleUntil(() -> manager().getCzzInteract(interact.getId()).getIsFinish() == 1);
		ShadowLooper.idleMainLooper();
		// Laying the list out makes its rows exist as children; child 0 is the header, so child 1
		// is this complaint's row.
		list.layout(0, 0, 480, 800);
		assertEquals("新回复！", text(list.getChildAt(1).findViewById(R.id.tag_reply)));
		list.performItemClick(list.getChildAt(1), 1, 1);
		Activity chat = Robolectric.buildActivity(CzzInteractComplaintActivity.class,
			shadowOf(home).getNextStartedActivity()).setup().get();
		ListView replies = (ListView) chat.findViewById(R.id.listView);
		// A tall layout makes every message row exist: the last child is the rating form and the
		// one before it the reply.
		replies.layout(0, 0, 480, 2000);
		View vote = replies.getChildAt(replies.getChildCount() - 1);
		assertEquals("已修复，请查看。", text(replies.getChildAt(replies.getChildCount() - 2).findViewById(R.id.tag_send_msg)));
		((RadioButton) vote.findViewById(R.id.radio2)).setChecked(true);
		// radio2 is read back as vote 2 on the server.
		vote.findViewById(R.id.vote_submit).performClick();
		idleUntil(() -> "评价成功！".equals(ShadowToast.getTextOfLatestToast()));
		assertEquals(2, TestServers.state().getJSONArray("complaints").getJSONObject(0).getInt("vote"));
	}

	@Test
	public void deleteComplaintsByLongPressAndFromTheMenu() throws Exception {
		ActivityController<InteractActivity> controller = login("zhangsan", "abc123", false);
		InteractActivity home = controller.get();
		// One submitted complaint and two drafts give three rows, with header and footer a count
		// of five; the newest is at position 1, so the first draft is at 2 and the submitted one
		// at 3.
		CzzInteract open = complaint("未办结", true), draft = complaint("草稿", false);
		complaint("另一草稿", false);
		controller.pause().resume();
		ListView list = (ListView) home.findViewById(R.id.listView);
		idleUntil(() -> list.getCount() == 5);
		list.layout(0, 0, 480, 800);
		// A long press on the header is not handled and returns false.
		assertFalse(list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(0), 0, 0)); // the header
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(3), 3, 3);
		// A submitted, unfinished complaint can't be deleted.
		assertEquals("该诉求尚未完成，不可删除。", ShadowToast.getTextOfLatestToast());
		list.getOnItemLongClickListener().onItemLongClick(list, list.getChildAt(2), 2, 2);
		// Picks the dialog's first item, then confirms in the next dialog with its negative
		// button.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ShadowLooper.idleMainLooper();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertNull(manager().getCzzInteract(draft.getId()));

		in(home, R.id.menu_frame, R.id.interact_delete).performClick();
		Activity bulk = Robolectric.buildActivity(InteractManagerActivity.class,
			shadowOf(home).getNextStartedActivity()).setup().get();
		// The bulk screen lists only the remaining draft; selecting all and deleting leaves just
		// the submitted complaint.
		assertEquals(1, ((ListView) bulk.findViewById(R.id.lv_list)).getCount());
		bulk.findViewById(R.id.tv_function_selall).performClick();
		bulk.findViewById(R.id.tv_function_operation).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertEquals(1, manager().getCzzInteracts(1).size());
		assertEquals(open.getId(), manager().getCzzInteracts(1).get(0).getId());
	}

	@Test
	public void theRepliesFetchedAsTheUserLogsOutAreStored() throws Exception {
		// Sets the user directly and builds the list view on its own, without the home activity.
		CzzApplication.user = new InteractUser(1, "zhangsan", "abc123", "", "13800138000");
		CzzInteract interact = complaint("路灯不亮", true);
		TestServers.queueReply(new JSONObject().put("userId", 1).put("id", interact.getId()).put("content", "已受理"));
		View page = new ComplaintListView(RuntimeEnvironment.getApplication()).getView();
		// Busy-waits until the server has handed out the queued reply, so the logout below happens
		// while the answer is still in flight.
		while (!TestServers.state().getJSONArray("complaintReplies").getJSONObject(0).getBoolean("delivered"))
			Thread.sleep(20);
		CzzApplication.user = null; // logged out before the answer is handled
		// The header's time label being filled shows the refresh has finished, after which the
		// reply must still be stored for the complaint.
		idleUntil(() -> text(page.findViewById(R.id.xlistview_header_time)).length() > 0);
		assertEquals(1, manager().getCzzInteract(interact.getId()).getHasNewReply());
	}

	@Test
	public void unreadAndReadListsFromTheRightMenu() throws Exception {
		InteractActivity home = login("zhangsan", "abc123", false).get();
		CzzInteract replied = complaint("有回复", true);
		// Only this complaint is marked as having a new reply, which decides which list each one
		// goes to.
		replied.setHasNewReply(1);
		manager().updateCzzInteract(replied);
		complaint("无回复", true);
		ExpandableListView menu = (ExpandableListView) in(home, R.id.menu_frame_two, R.id.expandableListView);
		menu.expandGroup(0);
		// With group 0 expanded, flat position 1 opens the unread list and position 2 the read
		// list.
		menu.performItemClick(null, 1, 0);
		Activity unread = Robolectric.buildActivity(ComplaintReadListActivity.class,
			shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("诉求未读", text(unread.findViewById(R.id.tv_title)));
		ListView rows = (ListView) unread.findViewById(R.id.lv_list);
		assertEquals(1, rows.getCount());
		assertEquals("有回复", ((CzzInteract) rows.getItemAtPosition(0)).getTitle());
		menu.performItemClick(null, 2, 1);
		Activity read = Robolectric.buildActivity(ComplaintReadListActivity.class,
			shadowOf(home).getNextStartedActivity()).setup().get();
		assertEquals("无回复", ((CzzInteract) ((ListView) read.findViewById(R.id.lv_list)).getItemAtPosition(0)).getTitle());
	}

	@Test
	public void searchMyComplaintsByTitleOrContent() throws Exception {
		InteractActivity home = login("zhangsan", "abc123", false).get();
		complaint("小区噪音扰民", false);
		complaint("路灯不亮", false);
		in(home, R.id.menu_frame_two, R.id.iv_search).performClick();
		// An empty search only toasts.
		assertEquals("请输入要搜索的内容", ShadowToast.getTextOfLatestToast());
		type(in(home, R.id.menu_frame_two, R.id.et_search), "噪音");
		in(home, R.id.menu_frame_two, R.id.iv_search).performClick();
		Activity found = Robolectric.buildActivity(InteractListActivity.class,
			shadowOf(home).getNextStartedActivity()).setup().get();
		ExpandableListView groups = (ExpandableListView) found.findViewById(R.id.expandableListView);
		// Only the noise complaint matches the search term, so the first group holds a single
		// child.
		assertEquals(1, groups.getExpandableListAdapter().getChildrenCount(0));
	}
}
