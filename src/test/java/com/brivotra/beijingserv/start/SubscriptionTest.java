package com.brivotra.beijingserv.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.CzzSubActivity;
import com.brivotra.beijingserv.activity.TabMainActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.service.MessageService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Subscriptions (J20): the subtopics fetched at start, chosen in CzzSubActivity, subscribed by the push service. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SubscriptionTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@Before
	public void fetchSubtopics() throws Exception {
		TestServers.start();
		Robolectric.buildActivity(TabMainActivity.class).setup();
		TestServers.idleUntil(() -> ((CzzApplication) app).getCzzSubtopicHashMap().size() == 3);
	}

	private String subscribed() {
		return app.getSharedPreferences("preference_info", Context.MODE_PRIVATE).getString("sub_info", "");
	}

	private CheckBox box(ListView list, int row) {
		shadowOf(Looper.getMainLooper()).idle();
		return (CheckBox) list.getChildAt(row).findViewById(R.id.item_checkbox);
	}

	@Test
	public void savingSubscriptionsResubscribesThePushService() throws Exception {
		Robolectric.buildService(MessageService.class).create().startCommand(0, 1);
		TestServers.idleUntil(() -> subscribed().equals("101="));

		CzzSubActivity sub = Robolectric.buildActivity(CzzSubActivity.class).setup().get();
		ExpandableListView topics = (ExpandableListView) sub.findViewById(R.id.sub_expandlist);
		topics.expandGroup(1);
		box(topics, 2).performClick();
		box((ListView) sub.findViewById(R.id.sub_area_list), 0).performClick();
		sub.findViewById(R.id.btn_save).performClick();

		TestServers.idleUntil(() -> subscribed().equals("101=102=103="));
		assertTrue(((CzzApplication) app).getCzzSubtopicHashMap().get(102).isChoose());
		assertTrue(sub.isFinishing());
	}

	@Test
	public void forcedSubtopicsCannotBeUnchosen() {
		CzzSubActivity sub = Robolectric.buildActivity(CzzSubActivity.class).setup().get();
		ExpandableListView topics = (ExpandableListView) sub.findViewById(R.id.sub_expandlist);
		topics.expandGroup(0);
		CheckBox forced = box(topics, 1);
		assertTrue(forced.isChecked());
		assertFalse(forced.isEnabled());
		assertFalse(box(topics, 0).isEnabled());
		sub.findViewById(R.id.btn_save).performClick();
		assertTrue(((CzzApplication) app).getCzzSubtopicHashMap().get(101).isChoose());
	}
}
