/*
 * Robolectric tests of CzzSubActivity and its two adapters, run on a fixed 360 by 640 dp screen so
 * the lists lay out their visible rows at a known size. Before each test, TestServers is started,
 * reset and asked to fetchLimits, so every test begins from the same fetched topics and subtopics.
 * Rows are driven by clicking their checkboxes. Results are read from the application's subtopic
 * map, from the database and from the broadcasts sent.
 */
package com.brivotra.beijingserv.start;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.DataSetObserver;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.TestServers;
import com.brivotra.beijingserv.activity.CzzSubActivity;
import com.brivotra.beijingserv.activity.adapter.CzzSubAreaAdapter;
import com.brivotra.beijingserv.activity.adapter.SubExpandListAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.models.CzzSubtopicList;
import com.brivotra.beijingserv.service.MessageService;

import java.util.List;
import java.util.Map;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Subscriptions: the subtopics fetched at start, chosen in CzzSubActivity, which the push service is asked to subscribe. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp")
public class SubscriptionTest {
	private final Application app = RuntimeEnvironment.getApplication();

	@After
	public void settle() throws Exception {
		TestServers.settle();
	}

	@Before
	public void fetchSubtopics() throws Exception {
		TestServers.start();
		TestServers.reset();
		TestServers.fetchLimits();
	}

	/**
	 * getChildAt counts the visible row views, group rows included, not adapter positions. With
	 * only group 1 expanded, child 0 is group 0, child 1 is group 1 and child 2 is group 1's first
	 * subtopic. The idle comes first so the list lays out the rows that expandGroup added.
	 */
	private CheckBox box(ListView list, int row) {
		shadowOf(Looper.getMainLooper()).idle();
		return (CheckBox) list.getChildAt(row).findViewById(R.id.item_checkbox);
	}

	@Test
	public void savingSubscriptionsAsksThePushServiceToResubscribe() {
		CzzSubActivity sub = Robolectric.buildActivity(CzzSubActivity.class).setup().get();
		ExpandableListView topics = (ExpandableListView) sub.findViewById(R.id.sub_expandlist);
		topics.expandGroup(1);
		// Group 1's first subtopic and the first area row are clicked; after the save, subtopics
		// 102 and 103 must both be chosen.
		box(topics, 2).performClick();
		box((ListView) sub.findViewById(R.id.sub_area_list), 0).performClick();
		sub.findViewById(R.id.btn_save).performClick();

		Map<Integer, CzzSubtopic> chosen = ((CzzApplication) app).getCzzSubtopicHashMap();
		assertTrue(chosen.get(102).isChoose() && chosen.get(103).isChoose());
		// the service (PushTest) resubscribes on this broadcast
		List<Intent> sent = shadowOf(app).getBroadcastIntents();
		assertEquals(MessageService.MQTT_SUB_TOPIC, sent.get(sent.size() - 1).getAction());
		assertTrue(sub.isFinishing());
	}

	@Test
	public void forcedSubtopicsCannotBeUnchosen() {
		CzzSubActivity sub = Robolectric.buildActivity(CzzSubActivity.class).setup().get();
		ExpandableListView topics = (ExpandableListView) sub.findViewById(R.id.sub_expandlist);
		topics.expandGroup(0);
		// With group 0 expanded, child 0 is the topic row and child 1 is its first subtopic, which
		// must stay checked; both boxes must be disabled.
		CheckBox forced = box(topics, 1);
		assertTrue(forced.isChecked());
		assertFalse(forced.isEnabled());
		assertFalse(box(topics, 0).isEnabled());
		sub.findViewById(R.id.btn_save).performClick();
		assertTrue(((CzzApplication) app).getCzzSubtopicHashMap().get(101).isChoose());
		// Saving keeps 101 chosen, and in the database topic 1 then has exactly one chosen
		// subtopic and topic 2 has none, since nothing in it was clicked.
		assertEquals(1, BeijingServiceDB.getCzzSubTopicsFromDBByTopicAndChoosed(1).size());
		assertEquals(0, BeijingServiceDB.getCzzSubTopicsFromDBByTopicAndChoosed(2).size());
	}

	@Test
	public void aRecycledAreaRowShowsAndChangesOnlyItsNewSubtopic() {
		CzzSubtopicList areas = new CzzSubtopicList();
		areas.add(new CzzSubtopic());
		areas.add(new CzzSubtopic());
		areas.get(0).setChoose(true);
		CzzSubAreaAdapter adapter = new CzzSubAreaAdapter(app, areas);
		// Row 0 is built from scratch, then the same view is bound to item 1 and back to item 0,
		// so the box must show each item's state in turn. The final check, that item 0 is still
		// chosen and item 1 is not, shows that rebinding wrote no box state into the wrong item.
		View row = adapter.getView(0, null, null);
		CheckBox box = (CheckBox) row.findViewById(R.id.item_checkbox);
		adapter.getView(1, row, null);
		assertFalse(box.isChecked());
		adapter.getView(0, row, null);
		assertTrue(box.isChecked());
		assertTrue(areas.get(0).isChoose() && !areas.get(1).isChoose());
	}

	@Test
	public void showingAChosenTopicChangesNothing() {
		CzzSubActivity sub = Robolectric.buildActivity(CzzSubActivity.class).setup().get();
		ExpandableListAdapter topics = ((ExpandableListView) sub.findViewById(R.id.sub_expandlist)).getExpandableListAdapter();
		// A one-element array lets the anonymous observer count its onChanged calls.
		final int[] changes = {0};
		topics.registerDataSetObserver(new DataSetObserver() {
			@Override
			public void onChanged() {
				changes[0]++;
			}
		});
		// Building the chosen topic's group view, even with no parent, must show it checked
		// without notifying any observer.
		assertTrue(((CheckBox) topics.getGroupView(0, false, null, null).findViewById(R.id.item_checkbox)).isChecked());
		assertEquals(0, changes[0]);
	}

	@Test
	public void aSubtopicRowShowsOnlyTheOrganizationsKnownHere() {
		CzzSubActivity sub = Robolectric.buildActivity(CzzSubActivity.class).setup().get();
		ExpandableListView topics = (ExpandableListView) sub.findViewById(R.id.sub_expandlist);
		((SubExpandListAdapter) topics.getExpandableListAdapter()).getCzzTopicList().get(1).getCzzSubtopicList().get(0).setOrganizations("99,2");
		topics.expandGroup(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("北京市交通委员会", ((TextView) topics.getChildAt(2).findViewById(R.id.item_second_title)).getText().toString());
	}
}
