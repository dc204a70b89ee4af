/*
 * Shows a list of cached notices filtered by the kind of launch: by subtopic id, by organization
 * id or by search text. onCreate takes the subtopic and organization maps from the application
 * object, then loadMessages builds czzMessageList from LinkManager nodes, parsing each node's
 * cache detail as JSON into a CzzMessage. After that, init either binds the list to an adapter or
 * shows the empty view. A broadcast receiver reruns loadMessages when a new message arrives and
 * passes the result to the adapter. Tapping a row opens CzzMsgDetailsActivity with the whole list
 * and the tapped position.
 */
package com.brivotra.beijingserv.activity;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.example.linkedlistmanager.NodeData;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.CzzMessageAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.models.CzzMessageList;
import com.brivotra.beijingserv.models.CzzOrganization;
import com.brivotra.beijingserv.models.CzzSubtopic;

import java.util.ArrayList;
import java.util.HashMap;

import org.json.JSONObject;

public class CzzMessageListActivity extends SherlockActivity {

	/**
	 * Extra keys read by loadMessages. "catalog" chooses the filter and holds one of the
	 * CZZ_*_CATALOG values; the other three keys carry the subtopic id, the organization id or the
	 * search text.
	 */
	public static final String CZZMESSAGE_CATALOG = "catalog";

	public static final String CZZMESSAGE_SUBTOPIC = "subtopic";

	public static final String CZZMESSAGE_ORGANIZATION = "organization";
	
	public static final String CZZMESSAGE_SEARCH = "search";

	private HashMap<Integer, CzzOrganization> organizationHashMap;

	private HashMap<Integer, CzzSubtopic> czzSubtopicHashMap;

	private CzzMessageList czzMessageList;

	private ListView mListView;

	private CzzMessageAdapter mCzzmessageAdapter;

	/**
	 * Values of the catalog extra. A missing extra reads as 0, which is CZZ_NONE_CATALOG. That
	 * value, or any unknown one, matches no branch in loadMessages, so czzMessageList stays null
	 * and init shows the empty view.
	 */
	public static final int CZZ_NONE_CATALOG = 0;

	public static final int CZZ_SUBTOPIC_CATALOG = 1;

	public static final int CZZ_ORGANIZATION_CATALOG = 2;
	
	public static final int CZZ_SEARCH_CATALOG = 3;

	/**
	 * Filled by loadMessages from the launch intent. Every reload reads them again from that same
	 * intent, so the filter never changes while the screen is open.
	 */
	private int catalog;

	private int subtopicID;

	private int organizationID;
	
	private String strContent;

	private Button mBtnBack;

	private TextView mTitle;
	
	private TextView mEditTV;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Log.d("czzmessagelistactivity", "create");
		setContentView(R.layout.czzmessagelist_layout);
		CzzApplication.addActivity(this);
		// The title view has to be found before loadMessages runs, because every branch there sets
		// the title.
		mTitle = (TextView) findViewById(R.id.tv_title);
		organizationHashMap = ((CzzApplication) getApplication())
				.getOrganizationHashMap();
		czzSubtopicHashMap = ((CzzApplication) getApplication())
				.getCzzSubtopicHashMap();
		// The list must be loaded before init, because init uses the list size to choose between
		// the adapter and the empty view.
		loadMessages();
		init();
		// Registered last in onCreate and unregistered in onDestroy; the two calls must stay
		// paired.
		registerReceiver(mMessageReceiver,
				new IntentFilter("com.brivotra.NEW_MSG_COMING"));
	}

	/**
	 * 按启动时的条件（子栏目、机构或搜索内容）从缓存（LinkManager）载入通知
	 */
	private void loadMessages() {
		// With no extras nothing is loaded, czzMessageList stays null, and the title keeps its
		// layout text.
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			this.catalog = bundle.getInt(CZZMESSAGE_CATALOG);
			if (this.catalog == CZZ_SUBTOPIC_CATALOG) {
				subtopicID = bundle.getInt(CZZMESSAGE_SUBTOPIC);
				// Each call builds a new list, so a reload replaces the earlier contents instead
				// of adding duplicates to them.
				czzMessageList = new CzzMessageList();
				LinkManager LM = new LinkManager(CzzMessageListActivity.this,
						"bjservice", 0, null);
				// The nodes returned by selectAllNode are filtered here in memory by subtopic id.
				ArrayList<NodeData> NodeList = LM
						.selectAllNode(new NodeData());
				if (NodeList != null) {
					for (int i = 0; i < NodeList.size(); i++) {
						// A node whose cache detail is not valid JSON, or that fromJSON rejects,
						// is skipped with a stack trace. The other nodes still load.
						try {
							JSONObject json = new JSONObject(NodeList.get(i)
									.getCacheDetail());
							CzzMessage czzmessage = CzzMessage
									.fromJSON(json);
							if (czzmessage.getSubtopicid() == subtopicID) {
								this.czzMessageList.add(czzmessage);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				// An id that is missing from the application's subtopic map falls back to a fixed
				// title string.
				CzzSubtopic czzSubtopic = czzSubtopicHashMap.get(subtopicID);
				if (czzSubtopic != null){
					mTitle.setText(czzSubtopic.getName());
				}else{
					mTitle.setText(R.string.subtopic_name_exception);
				}
			} else if (this.catalog == CZZ_ORGANIZATION_CATALOG) {
				organizationID = bundle.getInt(CZZMESSAGE_ORGANIZATION);
				CzzOrganization organization = organizationHashMap
						.get(organizationID);
				if (organization != null){
					mTitle.setText(organization.getName());
				}else{
					mTitle.setText(R.string.org_name_exception);
				}
				czzMessageList = new CzzMessageList();
				LinkManager LM = new LinkManager(CzzMessageListActivity.this,
						"bjservice", 0, null);
				ArrayList<NodeData> NodeList = LM
						.selectAllNode(new NodeData());
				if (NodeList != null) {
					for (int i = 0; i < NodeList.size(); i++) {
						try {
							JSONObject json = new JSONObject(NodeList.get(i)
									.getCacheDetail());
							CzzMessage czzmessage = CzzMessage
									.fromJSON(json);
							// This uses the same parse-and-filter loop as the subtopic branch, but
							// matches on organization id.
							if (czzmessage.getOrganizationid() == organizationID) {
								this.czzMessageList.add(czzmessage);
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			} else if (this.catalog == CZZ_SEARCH_CATALOG) {
				this.strContent = bundle.getString(CZZMESSAGE_SEARCH);
				this.czzMessageList = new CzzMessageList();
				LinkManager LM = new LinkManager(CzzMessageListActivity.this,
						"bjservice", 0, null);
				// Here the matching is done by LinkManager on the search text, and every node that
				// parses is added without any further filter.
				ArrayList<NodeData> NodeList = LM
						.selectNodeByContent(strContent);
				if (NodeList != null) {
					for (int i = 0; i < NodeList.size(); i++) {
						try {
							JSONObject json = new JSONObject(NodeList.get(i)
									.getCacheDetail());
							CzzMessage czzmessage = CzzMessage
									.fromJSON(json);
							this.czzMessageList.add(czzmessage);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
				mTitle.setText(R.string.search_title);
			}
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		unregisterReceiver(mMessageReceiver);
	}

	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			// On a new message the list is reloaded from the cache with the same filter that
			// was used at start.
			if (intent != null
					&& "com.brivotra.NEW_MSG_COMING".equals(intent.getAction())) {
				loadMessages();
				// the adapter only exists when the list was not empty at start
				if (mCzzmessageAdapter != null) {
					mCzzmessageAdapter.setmMessageList(czzMessageList);
				}
			}
		}
	};

	private void init() {
		mListView = (ListView) findViewById(R.id.czzmessage_lv);
		mEditTV = (TextView)findViewById(R.id.empty_tv);
		// When the list is empty at start, the list view is hidden. A later reload that finds
		// messages does not show it again.
		if (czzMessageList != null && czzMessageList.size() != 0) {
			mCzzmessageAdapter = new CzzMessageAdapter(CzzMessageListActivity.this,
					czzMessageList, CzzMessageAdapter.MESSAGE_Catalog);
			mListView.setAdapter(mCzzmessageAdapter);
			mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					// The listener reads the field, so after a reload it uses the newest list. The
					// bounds check stops a stale position from indexing past the end of that list.
					if (position >= 0 && position < czzMessageList.size()) {
						Intent jumpToDetails = new Intent(
								CzzMessageListActivity.this,
								CzzMsgDetailsActivity.class);
						// The details screen receives the full list and the tapped index.
						// "fromSearch" is set to true for every catalog, not only for search.
						jumpToDetails.putParcelableArrayListExtra("msgList",
								czzMessageList);
						jumpToDetails.putExtra("currentPage", position);
						jumpToDetails.putExtra("fromSearch", true);
						startActivity(jumpToDetails);
					}
				}
			});
		}else{
			mListView.setVisibility(View.GONE);
			mEditTV.setVisibility(View.VISIBLE);
		}
		mBtnBack = (Button)findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CzzMessageListActivity.this.finish();
			}
		});
	}
}
