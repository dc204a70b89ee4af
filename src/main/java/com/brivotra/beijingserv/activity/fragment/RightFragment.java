/*
 * Builds the right-side notification menu: a search box and three lists read from
 * BeijingServiceDB, namely topics with their non-district subtopics, district subtopics and
 * non-district organizations. The adapters start empty and are filled by refreshView at the end of
 * onCreateView. They are filled again each time MQTT_SUB_TOPIC arrives, which TabMainActivity and
 * CzzSubActivity send after saving topics. Every click builds an Intent for CzzMessageListActivity
 * through messageList, with a catalog constant plus the matching search text or id.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.CzzMessageListActivity;
import com.brivotra.beijingserv.activity.adapter.CzzNaviAreaAdapter;
import com.brivotra.beijingserv.activity.adapter.CzzNaviOrgAdapter;
import com.brivotra.beijingserv.activity.adapter.NaviExpandListAdapter;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.models.CzzSubtopicList;
import com.brivotra.beijingserv.models.CzzTopic;
import com.brivotra.beijingserv.models.CzzTopicList;
import com.brivotra.beijingserv.service.MessageService;

/**
 * 通知首页的右侧菜单：按关键字搜索，或按栏目（展开后选子栏目）、区县、发布单位浏览已缓存的通知，都打开
 * CzzMessageListActivity。栏目取回或订阅保存后（MessageService.MQTT_SUB_TOPIC广播）重新载入。
 */
public class RightFragment extends SherlockFragment {

	private NaviExpandListAdapter naviExpandListAdapter;
	private CzzNaviAreaAdapter czzNaviAreaAdapter;
	private CzzNaviOrgAdapter czzNaviOrgAdapter;
	private EditText et_search;

	/**
	 * The receiver lives exactly as long as the view, so refreshView only runs while the adapters
	 * belong to a live view.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// 与onDestroyView中的注销成对
		getActivity().registerReceiver(topicReceiver, new IntentFilter(MessageService.MQTT_SUB_TOPIC));
		View v = inflater.inflate(R.layout.right_layout, container, false);
		et_search = (EditText) v.findViewById(R.id.et_search);
		v.findViewById(R.id.iv_search).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The query is trimmed; an empty box still opens the search catalog with an empty
				// string.
				startActivity(messageList(CzzMessageListActivity.CZZ_SEARCH_CATALOG)
						.putExtra(CzzMessageListActivity.CZZMESSAGE_SEARCH, et_search.getText().toString().trim()));
			}
		});

		ExpandableListView topicList = (ExpandableListView) v.findViewById(R.id.navi_expandlist);
		// Adapters start with empty lists, or null for organizations, and refreshView fills them
		// before the view is returned.
		naviExpandListAdapter = new NaviExpandListAdapter(getSherlockActivity(), new CzzTopicList());
		topicList.setAdapter(naviExpandListAdapter);
		topicList.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				// The cast relies on NaviExpandListAdapter returning a CzzSubtopic as each child.
				CzzSubtopic czzSubtopic = (CzzSubtopic) naviExpandListAdapter.getChild(groupPosition, childPosition);
				startActivity(messageList(CzzMessageListActivity.CZZ_SUBTOPIC_CATALOG)
						.putExtra(CzzMessageListActivity.CZZMESSAGE_SUBTOPIC, czzSubtopic.getSubtopicid()));
				// Returning true marks the click as handled.
				return true;
			}
		});

		ListView areaList = (ListView) v.findViewById(R.id.navi_area_list);
		czzNaviAreaAdapter = new CzzNaviAreaAdapter(getSherlockActivity(), new CzzSubtopicList());
		areaList.setAdapter(czzNaviAreaAdapter);
		areaList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// No header is added to this list, so the position indexes the adapter's current
				// area list directly.
				startActivity(messageList(CzzMessageListActivity.CZZ_SUBTOPIC_CATALOG)
						.putExtra(CzzMessageListActivity.CZZMESSAGE_SUBTOPIC,
								czzNaviAreaAdapter.getCzzAreaSubTopicList().get(position).getSubtopicid()));
			}
		});

		ListView orgList = (ListView) v.findViewById(R.id.navi_org_list);
		czzNaviOrgAdapter = new CzzNaviOrgAdapter(getSherlockActivity(), null);
		orgList.setAdapter(czzNaviOrgAdapter);
		orgList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				startActivity(messageList(CzzMessageListActivity.CZZ_ORGANIZATION_CATALOG)
						.putExtra(CzzMessageListActivity.CZZMESSAGE_ORGANIZATION,
								czzNaviOrgAdapter.getCzzOrganizationList().get(position).getOrganizationid()));
			}
		});
		refreshView();
		return v;
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters on the same activity that registered the receiver in onCreateView.
		getActivity().unregisterReceiver(topicReceiver);
	}

	/**
	 * Field initializers run when the fragment is constructed, so the receiver exists before
	 * onCreateView registers it.
	 */
	private BroadcastReceiver topicReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			refreshView();
		}
	};

	/**
	 * Shared start of every navigation Intent: the catalog constant goes with exactly one further
	 * extra that the caller adds.
	 */
	private Intent messageList(int catalog) {
		return new Intent(getSherlockActivity(), CzzMessageListActivity.class)
				.putExtra(CzzMessageListActivity.CZZMESSAGE_CATALOG, catalog);
	}

	/**
	 * 区县单独列出，栏目下只列其余的子栏目；发布单位也只列非区县的。
	 */
	private void refreshView() {
		naviExpandListAdapter.setCzzTopicList(BeijingServiceDB.getCzzTopicsWithSubTopicsNoneArea());
		// notifyDataSetChanged makes the expandable list rebuild its groups from the new topic
		// list.
		naviExpandListAdapter.notifyDataSetChanged();
		czzNaviAreaAdapter.setCzzAreaSubTopicList(BeijingServiceDB.getCzzSubTopicsFromDBByArea());
		czzNaviOrgAdapter.setCzzOrganizationList(BeijingServiceDB.getCzzOrganizationsFromDBNoneArea());
	}
}
