/*
 * Shows announcement messages from a local linked-list cache in a pull-to-refresh list. Pulling
 * down fetches newer messages from the server, and reaching the last row fetches older ones. Both
 * network paths decrypt the returned array, drop entries recorded in the delete list, insert the
 * rest into the cache through LinkManager, and then rebuild the list from the database with
 * getDataFromDb. mMessageList is shared in place by the adapter, the click handler, the context
 * menu and the broadcast receiver. A broadcast on a custom action, registered in onCreateView and
 * unregistered in onDestroyView, makes the list reload, and the delete action sends that same
 * broadcast so other lists stay in step.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.example.linkedlistmanager.DeleteData;
import com.example.linkedlistmanager.NodeData;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.CzzMsgDetailsActivity;
import com.brivotra.beijingserv.activity.adapter.CzzMessageAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.DeleteManager;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.http.HttpBridge;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.models.CzzMessageList;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.PromptManager;
import com.brivotra.beijingserv.util.SysUtils;
import com.brivotra.beijingserv.util.ToastUtils;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BulletinListFragment extends SherlockFragment implements
		PullToRefreshBase.OnRefreshListener<ListView>,
		PullToRefreshBase.OnLastItemVisibleListener {
	private TextView empty_tv;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private CzzMessageList mMessageList;
	private CzzMessageAdapter lastNewsAdapter;
	private LinkManager linkManager;
	/**
	 * Set to true on the first pause and never reset, so the first resume (which follows
	 * onCreateView's own load) skips the reload and every later resume reloads.
	 */
	private boolean bPause = false;
	private final int DAILY = 30;
	/**
	 * Page size for older-message requests, and also the amount getShowNum adds to the current
	 * list size on every database reload.
	 */
	private final int PULL_UP = 20;
	/**
	 * Page size asked for when pulling down for newer messages.
	 */
	private final int PULL_DOWN = 20;
	/**
	 * Cap on the number of nodes with the store flag set; collecting is refused once
	 * selectStoreCount reaches it.
	 */
	private final int STORE_NUM = 500;
	/**
	 * Used only by the broadcast receiver to widen its reload by one page; it has the same value
	 * as PULL_UP.
	 */
	private final int SHOW_NUM = 20;
	private final static String TAG = "BulletinListFragment";
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "BulletinListFragment   onCreateView() ");
		// Inflate the layout for this fragment
		View view = inflater.inflate(R.layout.czzmessage_pullist_layout,
				container, false);
		empty_tv=(TextView) view.findViewById(R.id.empty_tv);
		
		// 上下滚动list view
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);
		// This manager is kept in a field and reused by the receiver, both network paths and
		// getDataFromDb; some callbacks create their own instance on the same "bjservice" store
		// instead.
		linkManager = new LinkManager(getSherlockActivity(), "bjservice", 0, null);
		mMessageList = new CzzMessageList();
		CzzMessage czzMessage;
		// A parse failure on any node ends the loop, but the messages added before it are kept and
		// the adapter is still built below.
		try {
			// The list is empty at this point, so getShowNum gives 0 + 20 = 20 nodes for the first
			// screen.
			ArrayList<NodeData> arrNode = linkManager.selectNodeByPage(
					getShowNum(), CzzMessage.MESSAGE_TYPE_ANNOUNCEMENT);
			if (null != arrNode) {
				for (NodeData nodeData : arrNode) {
					String strJson = nodeData.getCacheDetail();
					JSONObject jsonObject = new JSONObject(strJson);
					czzMessage = CzzMessage.fromJSON(jsonObject);
					// The read state comes from the cached node's flag rather than from the stored
					// JSON.
					czzMessage.setReadstate(nodeData.getReadFlag() ? 1 : 0);
					mMessageList.add(czzMessage);

				}

			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		lastNewsAdapter = new CzzMessageAdapter(getActivity(), mMessageList,
				CzzMessageAdapter.MESSAGE_LAST);
		// Set a listener to be invoked when the list should be refreshed.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(this);
		mPullRefreshListView.setOnLastItemVisibleListener(this);
		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setAdapter(lastNewsAdapter);
		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View itemView,
					int position, long id) {
				// the list's first row is the pull-to-refresh header
				position--;
				// After the decrement the index must fall within the list; for example, tapping
				// the header gives -1 and is ignored, and tapping the first message gives 0.
				if (0 <= position && position < mMessageList.size()) {
					Intent intent = new Intent(getActivity(),
							CzzMsgDetailsActivity.class);
					// The whole list and the tapped index are passed so the details screen can
					// open at that message.
					intent.putParcelableArrayListExtra("msgList", mMessageList);
					intent.putExtra("currentPage", position);
					intent.putExtra("type", 2);
					startActivity(intent);
				}
			}
		});
		registerForContextMenu(mListView);
		// This registration must be balanced by the unregister in onDestroyView; the receiver
		// reads fields that belong to this view.
		getActivity().registerReceiver(mMessageReceiver, new IntentFilter("com.brivotra.NEW_MSG_COMING"));
		mPullRefreshListView.setEmptyView(view.findViewById(R.id.empty_tv));  
		return view;
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("快捷操作");
		menu.add(1, R.id.menu_message_collect, 0, "收藏");
		menu.add(1, R.id.menu_message_delete, 0, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo menuinfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int iPosition = menuinfo.position;
		// Group 1 matches the items added in onCreateContextMenu. The visible-hint check stops a
		// hidden fragment from acting on a selection made in another list, because context item
		// callbacks are offered to every fragment.
		if (item.getGroupId() == 1 && getUserVisibleHint()) {
			// menuinfo.position counts the header row, so the valid range is 1 to size; with 3
			// messages, positions 1 to 3 map to indexes 0 to 2.
			if (iPosition < 1 || iPosition > mMessageList.size()) {
				return false;
			}
			final CzzMessage mCzzMessage = mMessageList.get(iPosition-1);
			switch (item.getItemId()) {
			// 删除操作
			case R.id.menu_message_delete: {

				// 删除消息
				final DeleteManager deleteManager = new DeleteManager(
						getSherlockActivity(), "bjservice", 0, null);
				
				if (mCzzMessage != null) {						
						PromptManager.showDeleteDialog(getActivity(), new PromptManager.Processor() {
							
							@Override
							public void onPositiveClick() {
								// 删除linklist
								 String cacheId = mCzzMessage.getPublishtime()+mCzzMessage.getSeversqlid();
								LinkManager linkManager = new LinkManager(
										getSherlockActivity(), "bjservice", 0,
										null);
								linkManager.deleteNode(cacheId);
								// 记录到deletelist
								DeleteData deleteData = new DeleteData();
								deleteData.setCacheId(cacheId);
								// Recording the key lets deleteNodeFilter drop this message if the
								// server sends it again on a later pull.
								deleteManager.add(deleteData);
								deleteManager.isOverflow();
								mMessageList.remove(mCzzMessage);
								lastNewsAdapter.setmMessageList(mMessageList);
								((CzzApplication) BulletinListFragment.this
										.getActivity().getApplication())
										.getHandler().sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
								// This broadcast also reaches this fragment's own receiver, which
								// rebuilds the list from the database.
								getActivity().sendBroadcast(new Intent("com.brivotra.NEW_MSG_COMING"));//其他列表同步删除
							}
							
							@Override
							public void onNegativeClick() {
								
							}
						});
					
				}
				// The item is handled as soon as the dialog is shown; the deletion itself runs
				// only on the positive click.
				return true;
			}
			// 收藏操作
			case R.id.menu_message_collect: {
				LinkManager linkManager = new LinkManager(
						getSherlockActivity(), "bjservice", 0, null);
				// The capacity check runs before the lookup, so a full store is reported even for
				// a message that is already collected.
				if (linkManager.selectStoreCount() < STORE_NUM) {
					NodeData nodeData = linkManager.selectOneNode(mCzzMessage.getPublishtime()
							+ mCzzMessage.getSeversqlid());
					// A message that is already collected only gets a notice and its node is not
					// rewritten.
					if (nodeData.getStoreFlag()) {
						Toast.makeText(getSherlockActivity(), R.string.collect_already,
								Toast.LENGTH_SHORT).show();
						return true;
					}
					nodeData.setStoreFlag(true);
					// The node is written back under its own cache id with only the store flag
					// changed.
					linkManager.update(nodeData, nodeData.getCacheId());
					Toast.makeText(getSherlockActivity(), R.string.collect_success,
							Toast.LENGTH_SHORT).show();
				} else {
					Toast.makeText(getSherlockActivity(), R.string.collect_full,
							Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			default:
				break;
			}
		}
		// Items from other groups, and every item while this fragment is not visible, go to the
		// default handling.
		return super.onContextItemSelected(item);
	}
	
	private BroadcastReceiver	mMessageReceiver	= new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null
					&& "com.brivotra.NEW_MSG_COMING".equals(intent.getAction())) {
				// 收到信息是，依然读取数据库
				// The read flag comes from the database node, not the JSON, so the read state
				// survives a reload.
				ArrayList<NodeData> arrNode = linkManager.selectNodeByPage(
						mMessageList != null ? mMessageList.size()
								+ SHOW_NUM : SHOW_NUM, CzzMessage.MESSAGE_TYPE_ANNOUNCEMENT);
				// The list is cleared before the result is checked, but the adapter and the pull
				// mode are updated only when nodes came back.
				mMessageList.clear();
				CzzMessage czzMessage = null;
				if (arrNode != null && arrNode.size() > 0) {
					for (NodeData nodeData : arrNode) {

						String strJson = nodeData.getCacheDetail();
						JSONObject jsonObject = null;
						try {
							jsonObject = new JSONObject(strJson);
						} catch (JSONException e) {
							e.printStackTrace();
						}

						czzMessage = CzzMessage.fromJSON(jsonObject);
						czzMessage.setReadstate(nodeData.getReadFlag() ? 1 : 0);
						mMessageList.add(czzMessage);
					}
					mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					lastNewsAdapter.setmMessageList(mMessageList);
					// A broadcast can arrive after the fragment has left its activity, so the
					// handler is used only while an activity is attached.
					if (getActivity() != null) {
						((CzzApplication) getActivity().getApplication())
								.getHandler()
								.sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
					}
				}
			}
		}
	};

	/**
	 * Pull down loading message until new message is got.
	 * 
	 * @param refreshView
	 */
	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		Log.d("actions", "SLIDE DOWN");

		String label = DateUtils.formatDateTime(getSherlockActivity(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);

		// Update the LastUpdatedLabel
		refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

		// showMsg is true here, so a pull that brings nothing new shows a "no update" notice.
		getTopMessage(PULL_DOWN, true);

	}

	/**
	 * 
	 * @param num
	 * @param showMsg
	 *            当没有新的通知时，是否显示“无更新”
	 */
	private void getTopMessage(int num, final boolean showMsg) {
		Log.d("pull-actions", "getTopMessage");
		if (NetworkUtils.isNetworkAvailable(getSherlockActivity())) {
			// The top node is the newest cached message. Its publish time, with "T" replaced by
			// "%20" (an encoded space), is sent as the bound; an empty cache sends an all-zero
			// timestamp instead.
			final NodeData nodeData = linkManager.selectTopNode();
			String pubTime = nodeData == null ? "0000-00-00%2000:00:00"
					: nodeData.getCachePubTime().replace("T", "%20");
			String url = HttpBridge.getPullUrl(
					SysUtils.getDeviceID(getSherlockActivity()), num, "0",
					pubTime);
			Log.d(TAG, "url:"+url);
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> objectResponseInfo) {
							Log.d("testHttp", "successed");
							try {
								JSONArray jsonArray = new JSONObject(
										objectResponseInfo.result)
										.getJSONArray("content");
								if (jsonArray != null) {
									String[] jsons = new String[jsonArray
											.length()];
									LinkManager linkManager = new LinkManager(
											getSherlockActivity(), "bjservice", 0,
											null);
									for (int i = 0; i < jsonArray.length(); i++) {
										String str = jsonArray.get(i)
												.toString();
										str = SysUtils.Decrypt(str,
												getSherlockActivity());
										jsons[i] = str;
									}
									// The check uses the unfiltered records, so a first record
									// that matches the top node counts as no update even if other
									// records follow.
									if (showMsg) {
										noNewMsg(nodeData, jsons);
									}
									// 对于已删除的数据再次过滤
									String[] newJsons = deleteNodeFilter(jsons);
									// Entries are inserted when any record survives filtering.
									// insertPreLink places them before the current top node, or at
									// the head when the cache is empty.
									if (newJsons.length > 0) {
										// With an empty cache the cache id is null, and
										// insertPreLink then places the records at the head.
										String cacheId = nodeData == null ? null
												: nodeData.getCacheId();
										linkManager
												.insertPreLink(cacheId, newJsons);
										linkManager.manageExceedNode();
									}
									// Reloading through getDataFromDb also ends the refresh
									// indicator, and it widens the list by one page.
									getDataFromDb(getShowNum());
								}
							} catch (Exception e) {
								e.printStackTrace();
								// getDataFromDb is not reached on this path, so the refresh
								// indicator has to be ended here.
								mPullRefreshListView.onRefreshComplete();
								ToastUtils.showToast(getActivity(), R.string.getdata_exception, BulletinListFragment.this);
							}

						}

						@Override
						public void onFailure(HttpException e, String msg) {
							mPullRefreshListView.onRefreshComplete();
							// The answer can come after the fragment has left its activity.
							if (getActivity() != null) {
								Toast.makeText(
										getActivity(),
										"e:" + e.getMessage(),
										200).show();
							}
						}
					});
		} else {
			// Without a network the list is rebuilt from the cache, and the pull ends straight
			// away.
			getDataFromDb(getShowNum());
			mPullRefreshListView.onRefreshComplete();
			ToastUtils.showToast(getActivity(), R.string.network_invalid, BulletinListFragment.this);
		}

	}

	/**
	 * 当没有新消息时，Toast提示
	 * 
	 * @param nodeData
	 * @param json
	 */
	private void noNewMsg(NodeData nodeData, String[] json) {
		// With no cached top node, or no records, there is nothing to compare against, so the
		// notice is shown.
		if (nodeData == null || json == null) {
			Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		if (json.length == 0) {
			Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT)
					.show();
			return;
		}
		String strJson = json[0];
		JSONObject jsonObject = null;
		try {
			jsonObject = new JSONObject(strJson);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		NodeData mNodeData = new NodeData(jsonObject);
		// Cache ids are compared. When the server's first record is the current top node nothing
		// is newer; otherwise no notice is shown.
		if (nodeData.getCacheId().equals(mNodeData.getCacheId())) {
			Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT)
					.show();
		}

		
	}
	
	private int getShowNum(){
		// Each reload asks for one page more than is shown; with 40 messages listed, 60 nodes are
		// requested.
		return mMessageList.size() + PULL_UP;
	}

	/**
	 * 从数据库获取本地信息，数目是num
	 * 
	 * @param num
	 */
	private void getDataFromDb(int num) {
		// The list is rebuilt in place, so the adapter, click handler and context menu all see the
		// same object.
		mMessageList.clear();
		ArrayList<NodeData> arrNode = linkManager.selectNodeByPage(num, CzzMessage.MESSAGE_TYPE_ANNOUNCEMENT);

		if (arrNode != null) {
			for (NodeData nodeData : arrNode) {
				String strJson = nodeData.getCacheDetail();
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(strJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				if (jsonObject != null) {
					CzzMessage czzMessage = CzzMessage.fromJSON(jsonObject);
					czzMessage.setReadstate(nodeData.getReadFlag() ? 1 : 0);
					mMessageList.add(czzMessage);
				} else {
					// On the first node that does not parse, the method returns early; the list
					// keeps only the nodes read so far, and the adapter and refresh indicator are
					// left unchanged.
					return;
				}
			}
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			lastNewsAdapter.setmMessageList(mMessageList);
			mPullRefreshListView.onRefreshComplete();
			((CzzApplication) getActivity().getApplication()).getHandler()
					.sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
		}
	}

	// delete the node in delete list
	private String[] deleteNodeFilter(String[] oldStr) {
		DeleteManager deleteManager = new DeleteManager(getSherlockActivity(),
				"bjservice", 0, null);
		ArrayList<String> list = new ArrayList<String>();
		String[] newStr = null;
		// When the input is empty or the delete list has no entries, the input array itself is
		// returned without filtering.
		if (oldStr != null && oldStr.length != 0
				&& deleteManager.getCount() != 0) {
			for (int i = 0; i < oldStr.length; i++) {
				// A node is built from the raw JSON so the cache id is formed the same way as for
				// stored nodes.
				NodeData nodeData = new NodeData(oldStr[i]);
				if (!deleteManager.isDeleteNode(nodeData.getCacheId())) {
					list.add(oldStr[i]);
				}
			}
			// The copy keeps the server's order for the surviving records.
			newStr = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				newStr[i] = list.get(i);
			}
		} else {
			newStr = oldStr;
		}
		return newStr;
	}

	/**
	 * 往下拉拖动
	 */
	@Override
	public void onLastItemVisible() {
		// showMsg is true on this call, so the no-breakpoint case below reloads from the cache
		// instead of requesting.
		actionPullDown(PULL_UP, true);
	}

	/**
	 * Load message from database or server
	 * 
	 * @param number
	 *            message number
	 * @param showMsg
	 *            show msg on UI
	 */
	private void actionPullDown(int number, final boolean showMsg) {
		Log.d("pull-actions", "itemvisible");
		if (!NetworkUtils.isNetworkAvailable(getSherlockActivity())) {
			getDataFromDb(getShowNum());
		} else {
			// get breakpoint for this time.
			final NodeData nodeData = linkManager.getBreakpoint(null, true);
			String time;
			if (nodeData != null) {
				time = nodeData.getCachePubTime().replace("T", "%20");
			} else {
				// Only a call with showMsg false goes on to request without a breakpoint; with
				// showMsg true it reloads locally and returns.
				if (showMsg) {
					getDataFromDb(getShowNum());
					return;
				}
				// Without a breakpoint, the current local time is sent, with its space encoded as
				// %20 to match the stored-time format used above.
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");// 设置日期格式
				time = df.format(new Date()).replace(" ", "%20");
			}

			String url = HttpBridge.getPullUrl(
					SysUtils.getDeviceID(getSherlockActivity()), number, "2", time);
			Log.d(TAG, "url:"+url);
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> objectResponseInfo) {
							Log.d("testHttp", "successed");
							try {
								JSONArray jsonArray = new JSONObject(
										objectResponseInfo.result)
										.getJSONArray("content");
								if (jsonArray != null) {
									String[] jsons = new String[jsonArray
											.length()];
									Log.d(TAG, "size:"+jsons.length);
									for (int i = 0; i < jsonArray.length(); i++) {
										String str = jsonArray.get(i)
												.toString();
										str = SysUtils.Decrypt(str, 
												getSherlockActivity());
										jsons[i] = str;
										Log.d(TAG, "str:"+str);
									}
									String[] newJsons = deleteNodeFilter(jsons);
									if (newJsons.length > 0) {
										String cacheId = nodeData == null ? null
												: nodeData.getCacheId();
										linkManager.insertPreLink(cacheId,
												newJsons);
										linkManager.manageExceedNode();
									} else {
										// All records were new but already deleted, or none came
										// back, so the user is told there are no more.
										if (showMsg) {
											ToastUtils.showToast(getActivity(), R.string.no_more_messages);
										}
									}
									getDataFromDb(getShowNum());
								}
							} catch (Exception e) {
								e.printStackTrace();
								mPullRefreshListView.onRefreshComplete();
								if (showMsg) {
									ToastUtils.showToast(getActivity(), R.string.getdata_exception, BulletinListFragment.this);
								}

							}

						}

						@Override
						public void onFailure(HttpException e, String msg) {
							if (showMsg) {
								ToastUtils.showToast(getActivity(), R.string.getdata_failed, BulletinListFragment.this);
							}

						}
					});
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "BulletinListFragment   onResume() ");
		// Reloading after a pause picks up changes made to the cache while the fragment was away,
		// with the list grown by one page.
		if (bPause) {
			getDataFromDb(getShowNum());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		bPause = true;
		Log.d(TAG, "BulletinListFragment   onPause()");
	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// This balances the registration in onCreateView.
		getActivity().unregisterReceiver(mMessageReceiver);
		Log.d(TAG, "BulletinListFragment   onDestroyView()");
	}
}
