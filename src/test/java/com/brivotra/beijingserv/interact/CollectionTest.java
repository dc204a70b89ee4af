/*
 * Robolectric tests that drive the interaction tab's collection pages against the test server kept
 * by TestServers. Each test logs in through AccountTest's helpers and waits until the collection
 * list holds the expected rows. It then clicks, touches or picks menu items to reach the search,
 * opinion, questionnaire, detail and agreement screens. Results are checked in the views, in the
 * server's recorded state and in the app's local collection manager. setUp starts and resets the
 * server and clears the logged-in user before each test, and settle runs after each one.
 */
package com.brivotra.beijingserv.interact;

import static com.brivotra.beijingserv.TestServers.idleUntil;
import static com.brivotra.beijingserv.TestServers.next;
import static com.brivotra.beijingserv.interact.AccountTest.in;
import static com.brivotra.beijingserv.interact.AccountTest.login;
import static com.brivotra.beijingserv.interact.AccountTest.text;
import static com.brivotra.beijingserv.interact.AccountTest.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.webkit.WebView;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.CzzInteractAgreeActivity;
import com.brivotra.beijingserv.activity.CzzResearchActionActivity;
import com.brivotra.beijingserv.activity.InteractAboutActivity;
import com.brivotra.beijingserv.activity.InteractActivity;
import com.brivotra.beijingserv.activity.InteractCollectActivity;
import com.brivotra.beijingserv.activity.InteractCollectDetailActivity;
import com.brivotra.beijingserv.activity.InteractCollectSearchActivity;
import com.brivotra.beijingserv.activity.InteractQuestionnaireActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.InteractCollection;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** Collection jobs of the interaction tab against the replacement server. */
@RunWith(RobolectricTestRunner.class)
public class CollectionTest {

	/**
	 * Hands the server's end-of-test work to TestServers.settle after every test.
	 */
	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void setUp() {
		// Reset drops whatever an earlier test stored on the shared server, and the null user
		// makes each test start logged out so its own login decides the account.
		TestServers.start();
		TestServers.reset();
		CzzApplication.user = null;
	}

	/** Logged in, with the collection page's first load shown. */
	static ListView collections(InteractActivity home, int rows) throws Exception {
		ListView list = (ListView) home.findViewById(R.id.interact_collect_list_view);
		// The count includes the list's header and footer besides the rows, so three collections
		// mean a count of five.
		idleUntil(() -> list.getCount() == rows + 2);
		return list;
	}

	@Test
	public void browseRefreshAndLoadMore() throws Exception {
		// Nine published plus the server's three make twelve, but the first load shows ten rows
		// (count 12); the footer click loads the other two (count 14), so position 12 is the last
		// row, one of the server's own.
		for (int i = 0; i < 9; i++)
			TestServers.publishCollection(new JSONObject().put("title", "征集" + i));
		ListView list = collections(login("zhangsan", "abc123", false).get(), 10);
		list.findViewById(R.id.xlistview_footer_hint).performClick();
		idleUntil(() -> list.getCount() == 14);
		assertEquals("公交线路优化意见征集", ((InteractCollection) list.getItemAtPosition(12)).getTitle());
		TestServers.publishCollection(new JSONObject().put("title", "新的征集"));
		// A press, a 400-pixel downward move and a release pull the header far enough to refresh;
		// the newly published collection then sits at position 1, just under the header, and the
		// count grows by one to 15.
		list.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 10, 0, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_MOVE, 10, 400, 0));
		list.onTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_UP, 10, 400, 0));
		idleUntil(() -> list.getCount() == 15);
		assertEquals("新的征集", ((InteractCollection) list.getItemAtPosition(1)).getTitle());
	}

	@Test
	public void filterCollectionsFromTheRightMenu() throws Exception {
		InteractActivity home = login("zhangsan", "abc123", false).get();
		collections(home, 3);
		// The right menu lives in menu_frame_two; group 1 must be expanded before its child
		// position can be clicked.
		ExpandableListView menu = (ExpandableListView) in(home, R.id.menu_frame_two, R.id.expandableListView);
		menu.expandGroup(1);
		menu.performItemClick(null, 5, 3);
		InteractCollectSearchActivity questionnaires = next(home, InteractCollectSearchActivity.class);
		ListView found = (ListView) questionnaires.findViewById(R.id.interact_collect_list_view);
		idleUntil(() -> found.getCount() == 3);
		assertEquals("问卷调查", text(questionnaires.findViewById(R.id.result_title)));
		// Position 0 is the header, so position 1 is the first search result.
		assertEquals("政务服务满意度调查", ((InteractCollection) found.getItemAtPosition(1)).getTitle());
		// pulling is off here: the refresh header stays folded away
		assertTrue(found.getChildAt(0).getHeight() <= 1);
	}

	@Test
	public void submitAnOpinionAndReadTheDetails() throws Exception {
		InteractActivity home = login("zhangsan", "abc123", false).get();
		ListView list = collections(home, 3);
		// Position 3 is the last of the three rows, the bus-line collection, whose server id is 1
		// as the participation check below shows.
		list.performItemClick(null, 3, 3);
		InteractCollectActivity collect = next(home, InteractCollectActivity.class);
		assertEquals("公交线路优化意见征集", text(collect.findViewById(R.id.myTitle)));
		// With the suggestion still empty the first OK only toasts and sends nothing.
		collect.findViewById(R.id.btn_ok).performClick();
		assertEquals("请输入您的意见建议", ShadowToast.getTextOfLatestToast());
		type(collect.findViewById(R.id.mySuggest), "增开夜班车");
		collect.findViewById(R.id.btn_ok).performClick();
		// myAlert showing marks the end of the submit; only then are the server's answer list and
		// the local participation flag read.
		idleUntil(() -> collect.findViewById(R.id.myAlert).isShown());
		JSONObject answer = TestServers.state().getJSONArray("answers").getJSONObject(0);
		assertEquals("增开夜班车", answer.getString("answer"));
		assertEquals(1, CzzApplication.collectManager.getByServerId(1).getIsParticipate());

		Spanned content = (Spanned) ((android.widget.TextView) collect.findViewById(R.id.myContent)).getText();
		// The first clickable span in the content text opens the full page; onClick is given no
		// view.
		content.getSpans(0, content.length(), ClickableSpan.class)[0].onClick(null);
		InteractCollectDetailActivity detail = next(collect, InteractCollectDetailActivity.class);
		// TestServers.start() is called again here for the base address it returns.
		assertEquals(TestServers.start() + "/collection/page?id=1",
			shadowOf((WebView) detail.findViewById(R.id.myContent)).getLastLoadedUrl());
	}

	@Test
	public void fillInAQuestionnaireOnTheServersPage() throws Exception {
		InteractActivity home = login("zhangsan", "abc123", false).get();
		// Position 2 and id 2 pick the questionnaire whose server id is 2.
		collections(home, 3).performItemClick(null, 2, 2);
		InteractQuestionnaireActivity questionnaire = next(home, InteractQuestionnaireActivity.class);
		String page = shadowOf((WebView) questionnaire.findViewById(R.id.myWebView)).getLastLoadedUrl();
		assertTrue(page.startsWith(TestServers.start() + "/questionnaire?"));
		// the page's form, as the WebView posts it
		TestServers.post("/questionnaire/answer", "userId=1&id=2&answer=%E6%BB%A1%E6%84%8F");
		questionnaire.findViewById(R.id.return_to_list).performClick();
		// Once the activity is finishing, the local record for server id 2 must show that the user
		// took part.
		idleUntil(questionnaire::isFinishing);
		assertEquals(1, CzzApplication.collectManager.getByServerId(2).getIsParticipate());
		// opened with no collection: Back closes it
		InteractQuestionnaireActivity none = Robolectric.buildActivity(InteractQuestionnaireActivity.class).setup().get();
		none.findViewById(R.id.btn_back).performClick();
		assertTrue(none.isFinishing());
	}

	@Test
	public void introductionAgreementAndAboutPages() throws Exception {
		InteractActivity home = login("zhangsan", "abc123", false).get();
		// The research introduction opens from the home view and the about page from the left menu
		// in menu_frame.
		home.findViewById(R.id.tv_research_introduce).performClick();
		assertEquals("《征集调查功能介绍》", text(next(home, CzzResearchActionActivity.class).findViewById(R.id.agreementTitle)));
		in(home, R.id.menu_frame, R.id.interact_about).performClick();
		assertEquals("《互动栏目说明》", text(next(home, InteractAboutActivity.class).findViewById(R.id.agreementTitle)));
		// Exiting logs out; idling the main looper lets the login content replace the home page
		// before the register link and then its agreement title are clicked.
		home.exit();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		in(home, R.id.content, R.id.tv_register).performClick();
		org.robolectric.shadows.ShadowLooper.idleMainLooper();
		in(home, R.id.content, R.id.agreementTitle).performClick();
		CzzInteractAgreeActivity agreement = next(home, CzzInteractAgreeActivity.class);
		assertTrue(text(agreement.findViewById(R.id.agreementTitle)).endsWith("协议》"));
		assertEquals("用户协议", text(agreement.findViewById(R.id.tv_title)));
	}
}
