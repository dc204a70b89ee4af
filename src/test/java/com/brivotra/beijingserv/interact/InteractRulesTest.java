/*
 * Checks the interaction helpers' rules under Robolectric against the app's shared preferences and
 * databases. The code test saves codes through InteractHepler and rewinds the stored timestamps
 * through prefs() to reach the twelve-hour reset and the three-hour expiry without waiting. The
 * reply test needs TestServers started and CzzApplication.user set before ComplaintListView parses
 * a reply page. It then checks both the parsed rows and the stored CzzInteract, and renders the
 * vote row through CzzComplaintAdapter. The collection test feeds pages to
 * ResponseHelper.interactCollectResponse and reads back what CzzApplication.collectManager keeps.
 */
package com.brivotra.beijingserv.interact;

import static com.brivotra.beijingserv.TestServers.prefs;
import static com.brivotra.beijingserv.interact.AccountTest.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.view.View;
import android.widget.RadioButton;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.adapter.CzzComplaintAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.ComplaintManager;
import com.brivotra.beijingserv.helper.CodeCountHelper;
import com.brivotra.beijingserv.helper.InteractHepler;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.listview.ComplaintListView;
import com.brivotra.beijingserv.models.CzzComplain;
import com.brivotra.beijingserv.models.CzzInteract;
import com.brivotra.beijingserv.models.InteractCollection;
import com.brivotra.beijingserv.models.InteractUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The rules the interaction jobs rest on: SMS codes, input formats, replies, collections. */
@RunWith(RobolectricTestRunner.class)
public class InteractRulesTest {
	/**
	 * One hour in milliseconds (3,600,000), used to push stored times back past each limit.
	 */
	private static final long HOUR = 60 * 60 * 1000;
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void codeRequestsAreCappedPerTwelveHoursAndCodesExpireAfterThree() {
		CodeCountHelper counter = new CodeCountHelper();
		// With no code saved yet the count is not exceeded.
		assertFalse(counter.isCountExceed(context, 0));
		for (int i = 0; i < 5; i++)
			InteractHepler.saveRegisterCode(context, "111111");
		// Five saves with argument 0 still pass; the sixth save tips the check over.
		assertFalse(counter.isCountExceed(context, 0));
		InteractHepler.saveRegisterCode(context, "111111");
		assertTrue(counter.isCountExceed(context, 0));
		// After the same six saves, passing 2 instead of 0 is expected to report no excess.
		assertFalse(counter.isCountExceed(context, 2));
		// Setting the window start 12 hours and one second back makes the next check start over,
		// and the saved count then reads 0.
		prefs().edit().putLong("register_code_date", System.currentTimeMillis() - 12 * HOUR - 1000).commit();
		assertFalse(counter.isCountExceed(context, 0));
		assertEquals(0, prefs().getInt("register_code_count", -1));

		// No forget code has been saved, so the getter yields null rather than a code.
		assertNull(InteractHepler.getForgetCode(context));
		InteractHepler.saveRegisterCode(context, "111111");
		InteractHepler.saveForgetCode(context, "222222");
		InteractHepler.saveBindCode(context, "333333");
		assertEquals("111111", InteractHepler.getRegisterCode(context));
		assertEquals("222222", InteractHepler.getForgetCode(context));
		assertEquals("333333", InteractHepler.getBindCode(context));
		// Three hours and one second ago, just past the expiry, written for all three kinds; each
		// getter then returns the marker "codeTimeout" instead of its code.
		long expired = System.currentTimeMillis() - 3 * HOUR - 1000;
		prefs().edit().putLong("register_code_time", expired).putLong("forget_code_time", expired)
			.putLong("bind_code_time", expired).commit();
		assertEquals("codeTimeout", InteractHepler.getRegisterCode(context));
		assertEquals("codeTimeout", InteractHepler.getForgetCode(context));
		assertEquals("codeTimeout", InteractHepler.getBindCode(context));
	}

	@Test
	public void passwordPhoneAndUsernameFormats() {
		// An all-digit eight-character password and a 31-character one (a letter plus 30 digits)
		// are both expected to be rejected.
		assertFalse(InteractHepler.checkPassword("12345678"));
		assertFalse(InteractHepler.checkPassword("a123456789012345678901234567890"));
		assertTrue(InteractHepler.checkPhone("17712345678"));
		// The 154 and 170 prefixes are rejected while 177 passes; the number is the assertion
		// message so a failure names it.
		for (String phone : new String[] { "15412345678", "17012345678" })
			assertFalse(phone, InteractHepler.checkPhone(phone));
		assertFalse(InteractHepler.checkUsername("abc"));
		assertFalse(InteractHepler.checkUsername("ab-c"));
	}

	@Test
	public void repliesMarkTheirComplaintAndTheClosingOneAddsTheVoteRow() throws Exception {
		TestServers.start();
		// The reply parsing runs for a logged-in user.
		CzzApplication.user = new InteractUser(1, "zhangsan", "abc123", "", "13800138000");
		ComplaintManager manager = ComplaintTest.manager();
		int id = manager.createCzzInteract().getId();
		// The interaction's time is set an hour back so the replies at "replied" are newer than
		// it.
		manager.updateInteract(id, System.currentTimeMillis() - HOUR);
		long replied = System.currentTimeMillis();
		// Three replies: a closing one (checkend 1, returnStatus 4, platformId P1-1), an addition
		// five seconds later, and one for another complaint, pid 999.
		JSONArray content = new JSONArray()
			.put(new JSONObject().put("pid", id).put("returnStatus", "4").put("units", "交通委").put("content", "已答复")
				.put("checkend", 1).put("platformId", "P1-1").put("createDate", new JSONObject().put("time", replied)))
			.put(new JSONObject().put("pid", id).put("content", "补充说明").put("createDate",
				new JSONObject().put("time", replied + 5000)))
			.put(new JSONObject().put("pid", 999).put("content", "别人的").put("createDate",
				new JSONObject().put("time", replied)));
		List<CzzComplain> rows = new ArrayList<CzzComplain>(
			new ComplaintListView(context).parse(new JSONObject().put("content", content).toString()));
		// Three rows: the closing reply showing its time, then a vote row with P1-1 and no
		// message, then a row shown without a time.
		assertEquals(3, rows.size());
		assertTrue(rows.get(0).isShowTime());
		assertEquals("P1-1", rows.get(1).getPlatformId());
		assertNull(rows.get(1).getMessage());
		assertFalse(rows.get(2).isShowTime());
		// The stored interaction is finished and flagged as having a new reply; lastShowTime is
		// the closing reply's time, not the addition's replied + 5000.
		CzzInteract interact = manager.getCzzInteract(id);
		assertEquals(1, interact.getIsFinish());
		assertEquals(1, interact.getHasNewReply());
		assertEquals(replied, interact.getLastShowTime());

		CzzComplaintAdapter adapter = new CzzComplaintAdapter(context, (ArrayList) rows);
		// Row 1 is the vote row; submitting it with no choice only raises a toast.
		View vote = adapter.getView(1, null, null);
		vote.findViewById(R.id.vote_submit).performClick();
		assertEquals("请先选择！", ShadowToast.getTextOfLatestToast());
		// With voteType 2 set, a fresh render shows the vote as given: radio2 checked, radio1
		// disabled, the button reading 已评论.
		rows.get(1).setVoteType(2);
		vote = adapter.getView(1, null, null);
		assertTrue(((RadioButton) vote.findViewById(R.id.radio2)).isChecked());
		assertFalse(vote.findViewById(R.id.radio1).isEnabled());
		assertEquals("已评论", text(vote.findViewById(R.id.vote_submit)));
	}

	@Test
	public void anEmailChangeAnsweredAfterLogOutIsASuccessWithNoUserToUpdate() {
		CzzApplication.user = null;
		// A success answer still counts as success when no user is logged in.
		assertTrue(ResponseHelper.alterEmail("{\"result\":\"success\"}", "zhang@example.com"));
	}

	/**
	 * Builds a minimal collection JSON; the id doubles as the publish time, and closeDate sets
	 * when it closes.
	 */
	static JSONObject collection(long id, long closeDate) throws Exception {
		return new JSONObject().put("id", id).put("title", "征集" + id).put("num", 1).put("resultUrl", "")
			.put("weburl", "").put("status", 0).put("type", 0).put("isParticipate", 0).put("introduction", "")
			.put("publishDate", new JSONObject().put("time", id)).put("closeDate", new JSONObject().put("time", closeDate));
	}

	@Test
	public void aPageOfCollectionsReplacesTheStoredRangeItSpans() throws Exception {
		JSONArray stored = new JSONArray();
		for (long id = 2; id <= 6; id++)
			stored.put(collection(id, 0));
		// Ids 2 to 6 are all new, so the response reports 5.
		assertEquals(5, ResponseHelper.interactCollectResponse(new JSONObject().put("content", stored).toString()));
		// A page spanning ids 6 down to 3, with 3 repeated, reports 2; an empty page reports -1.
		JSONArray page = new JSONArray().put(collection(6, 0)).put(collection(3, 0)).put(collection(3, 0));
		assertEquals(2, ResponseHelper.interactCollectResponse(new JSONObject().put("content", page).toString()));
		assertEquals(-1, ResponseHelper.interactCollectResponse("{\"content\":[]}"));
		List<InteractCollection> left = CzzApplication.collectManager.getAll();
		// Ids 4 and 5 lay inside the page's span and are gone; 2 lay outside it and stays.
		assertEquals(3, left.size());
		assertEquals(6, left.get(0).getServerId());
		assertEquals(3, left.get(1).getServerId());
		assertEquals(2, left.get(2).getServerId());

		// Adding a status-1 copy of 3 and an id 7 closed an hour ago leaves two stored rows, one
		// fewer than before.
		CzzApplication.collectManager.add(InteractCollection.fromJSON(collection(3, 0).put("status", 1)));
		CzzApplication.collectManager.add(InteractCollection.fromJSON(collection(7, System.currentTimeMillis() - HOUR)));
		assertEquals(2, CzzApplication.collectManager.getAll().size());
	}
}
