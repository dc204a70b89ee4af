/*
 * Shows prompt-type messages from a local linked store in a pull-to-refresh list, reading them
 * from the store when the view is built and reading them again after every network fetch. Pulling
 * down asks the server for entries next to the top stored node, and reaching the last row asks for
 * entries next to a breakpoint node. Both fetches decrypt each returned entry, drop those recorded
 * in the delete store, insert the rest and rebuild the list. The single mMessageList instance is
 * shared by the adapter, the detail-screen intent, the context menu and the broadcast receiver,
 * and each reload clears and refills it in place. The receiver is registered in onCreateView and
 * unregistered in onDestroyView, and it reloads this list whenever any list, including this one
 * after a delete, broadcasts "com.brivotra.NEW_MSG_COMING".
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

public class TipListFragment extends SherlockFragment implements
		PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
	private final static String TAG = "TipListFragment";
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private LinkManager linkManager;
	private CzzMessageList mMessageList;
	private CzzMessageAdapter lastNewsAdapter;
	private TextView empty_tv;
	/**
	 * Set by onPause so that onResume reloads from the store only after a real pause, not on the
	 * first resume that follows onCreateView's own load.
	 */
	private boolean bPause = false;

	/**
	 * PULL_UP and PULL_DOWN are the entry counts requested per fetch, STORE_NUM caps how many
	 * messages can be collected, and SHOW_NUM is the page that getShowNum adds to the current list
	 * size.
	 */
	private final int DAILY = 30, PULL_UP = 20, PULL_DOWN = 20, STORE_NUM = 500, SHOW_NUM = 20;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.i(TAG, "TipListFragment   onCreateView() ");
		View view = inflater.inflate(R.layout.czzmessage_pullist_layout,
				container, false);
		empty_tv = (TextView) view.findViewById(R.id.empty_tv);
		mPullRefreshListView = (PullToRefreshListView) view
				.findViewById(R.id.pull_refresh_list);

		// This instance serves all reads and the pull-up inserts; other handlers open their own
		// managers on the same "bjservice" name.
		linkManager = new LinkManager(getSherlockActivity(),
				"bjservice", 0, null);
		mMessageList = new CzzMessageList();
		// The list is still empty here, so getShowNum asks for 0 + 20 rows; a detail that fails to
		// parse ends the loop, keeping the messages added before it.
		try {
			ArrayList<NodeData> arrNode = linkManager
					.selectNodeByPage(getShowNum(), CzzMessage.MESSAGE_TYPE_PROMPT);
			if (arrNode != null) {
				for (NodeData nodeData : arrNode) {
					String strJson = nodeData.getCacheDetail();

					JSONObject jsonObject = new JSONObject(strJson);
					CzzMessage czzMessage = CzzMessage.fromJSON(jsonObject);
					// Read state comes from the stored node's flag, true as 1 and false as 0.
					czzMessage.setReadstate(nodeData.getReadFlag() ? 1 : 0);
					mMessageList.add(czzMessage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		lastNewsAdapter = new CzzMessageAdapter(getActivity(), mMessageList,
				CzzMessageAdapter.MESSAGE_LAST);
		// Only the pull-from-start gesture is enabled; older rows are loaded through
		// onLastItemVisible instead of a pull-up gesture.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(this);
		mPullRefreshListView.setOnLastItemVisibleListener(this);
		mListView = mPullRefreshListView.getRefreshableView();
		mListView.setAdapter(lastNewsAdapter);

		mListView
				.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> adapterView,
							View view, int i, long l) {
						int position = i - 1; // 因为添加了头部所以需要减一
						// Tapping the first message gives i = 1 and position 0; a tap on the
						// header row gives -1 and is ignored.
						if (position >= 0 && position < mMessageList.size()) {
							Intent intent = new Intent(getActivity(),
									CzzMsgDetailsActivity.class);
							// The whole loaded list and the tapped index are sent, so the detail
							// screen receives every message and opens at this one.
							intent.putParcelableArrayListExtra("msgList",
									mMessageList);
							intent.putExtra("currentPage", position);
							intent.putExtra("type", 3);
							startActivity(intent);
						}
					}
				});
		registerForContextMenu(mListView);
		// Each onCreateView registers the receiver again, so it must stay paired with the
		// unregister call in onDestroyView.
		getActivity().registerReceiver(mMessageReceiver,
				new IntentFilter("com.brivotra.NEW_MSG_COMING"));
		mPullRefreshListView.setEmptyView(view.findViewById(R.id.empty_tv));
		return view;
	}

	/**
	 * Both items use group 1, the group onContextItemSelected checks before acting.
	 */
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
		final AdapterView.AdapterContextMenuInfo menuInfo = (AdapterView.AdapterContextMenuInfo) item
				.getMenuInfo();
		int iPosition = menuInfo.position;
		// Context item selections are offered to every fragment in the activity, so the
		// visible-hint check keeps a hidden sibling list from acting on the same position.
		if (item.getGroupId() == 1 && getUserVisibleHint()) {
			// 位置0是列表头部
			if (iPosition < 1 || iPosition > mMessageList.size()) {
				return false;
			}
			// Menu position 3 maps to message index 2 because of the header row.
			final CzzMessage mCzzMessage = mMessageList.get(iPosition - 1);
			switch (item.getItemId()) {
			case R.id.menu_message_collect: {
				LinkManager linkManager = new LinkManager(
						getSherlockActivity(),
						"bjservice",
						0, null);
				// Collecting is allowed only while fewer than 500 nodes are stored; the node key
				// is the publish time joined with the server id, the same key the delete path
				// uses.
				if (linkManager.selectStoreCount() < STORE_NUM) {
					NodeData nodeData = linkManager.selectOneNode(mCzzMessage.getPublishtime() + mCzzMessage.getSeversqlid());
					if (nodeData.getStoreFlag()) {
						 Toast.makeText(getSherlockActivity(),
						 R.string.collect_already, Toast.LENGTH_SHORT)
						 .show();
					} else {
						nodeData.setStoreFlag(true);
						linkManager.update(nodeData,
								nodeData.getCacheId());
						Toast.makeText(getSherlockActivity(),
								R.string.collect_success, Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(getSherlockActivity(),
							R.string.collect_full, Toast.LENGTH_SHORT).show();
				}
				return true;
			}
			case R.id.menu_message_delete: {
				final DeleteManager deleteManager = new DeleteManager(
						getSherlockActivity(), "bjservice", 0, null);
				if (mCzzMessage != null) {
					PromptManager.showDeleteDialog(getActivity(), new PromptManager.Processor() {
						@Override
						public void onPositiveClick() {
							String cacheId = mCzzMessage.getPublishtime() + mCzzMessage.getSeversqlid();
							LinkManager linkManager = new LinkManager(getSherlockActivity(), "bjservice", 0, null);
							linkManager.deleteNode(cacheId);
							// 删除节点的同时在删除记录中新增一个节点
							DeleteData deleteData = new DeleteData();
							deleteData.setCacheId(cacheId);
							deleteManager.add(deleteData);
							deleteManager.isOverflow();
							// The shared list is edited in place and handed back to the adapter;
							// the broadcast then makes every registered list, this one too, reload
							// from the store.
							mMessageList.remove(mCzzMessage);
							lastNewsAdapter.setmMessageList(mMessageList);
							((CzzApplication) getActivity().getApplication()).getHandler()
									.sendEmptyMessage(
											CzzApplication.CHANGED_HANDLER);
							getActivity().sendBroadcast(new Intent("com.brivotra.NEW_MSG_COMING"));//其他列表同步删除
						}
						@Override
						public void onNegativeClick() {
						}
					});
				}
				return true;
			}
			default:
				break;
			}
		}
		return super.onContextItemSelected(item);
	}

	@Override
	public void onRefresh(PullToRefreshBase<ListView> refreshView) {
		Log.d("actions", "SLIDE DOWN");
		// The label shows abbreviated date and time and becomes the pull header's last-updated
		// text.
		String label = DateUtils.formatDateTime(getSherlockActivity(),
				System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						| DateUtils.FORMAT_SHOW_DATE
						| DateUtils.FORMAT_ABBREV_ALL);
		refreshView.getLoadingLayoutProxy()
				.setLastUpdatedLabel(label);
		getTopMessage(PULL_DOWN, true);
	}

	/**
	 * Without a network, the list is reloaded from the store, the spinner is stopped and a toast
	 * is shown; no request is sent.
	 */
	private void getTopMessage(final int num, final boolean showMsg) {
		Log.d("pull-actions", "getTopMessage");
		if (!NetworkUtils.isNetworkAvailable(getSherlockActivity())) {
			getDataFromDb(getShowNum());
			mPullRefreshListView.onRefreshComplete();
			ToastUtils .showToast(getActivity(), R.string.network_invalid,
					this);
		} else {
			final NodeData nodeData = linkManager.selectTopNode();

			// The top node's publish time has its "T" replaced by "%20" for the query, so
			// yyyy-MM-ddTHH:mm:ss becomes yyyy-MM-dd%20HH:mm:ss; an empty store sends a fixed zero
			// timestamp.
			String time = nodeData == null ? "0000-00-00%2000:00:00" : nodeData.getCachePubTime().replace("T", "%20");
			String url = HttpBridge.getPullUrl(
					SysUtils.getDeviceID(getSherlockActivity()), num, "0", time);
			Log.d(TAG, "url:" + url);
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {
						@Override
						public void onSuccess(
								ResponseInfo<String> objectResponseInfo) {
							Log.d("testHttp", "successed");
							try {
								JSONObject jsonObject = new JSONObject(
										objectResponseInfo.result);
								JSONArray jsonArray = jsonObject
										.getJSONArray("content");
								if (jsonArray != null) {
									String[] jsons = new String[jsonArray
											.length()];
									// This local manager shadows the field and carries the inserts
									// for this batch.
									final LinkManager linkManager = new LinkManager(
											getSherlockActivity(),
											"bjservice",
											0,
											null);
									for (int i = 0; i < jsonArray.length(); i++) {
										String str = SysUtils .Decrypt(jsonArray
												.get(i).toString(),
												getSherlockActivity());
										jsons[i] = str;
									}
									// The no-update check sees the decrypted batch before delete
									// filtering.
									if (showMsg) {
										noNewMsg(nodeData, jsons);
									}
									// Filtering runs before the insert so that entries the user
									// deleted are not stored again.
									jsons = deleteNodeFilter(jsons);
									// Stored when the filtered batch holds any entry; the result
									// is then reloaded from the local list either way.
									if (jsons.length > 0) {
										// New entries are inserted against the top node's cache
										// id, or null when the store was empty, and
										// manageExceedNode runs after each insert.
										linkManager .insertPreLink(
												nodeData == null ? null : nodeData.getCacheId(), jsons);
										linkManager.manageExceedNode();
									}
									// getShowNum is the current size plus 20, so with 20 rows
									// loaded the reload asks for 40 and the list can grow by a
									// page.
									getDataFromDb(getShowNum());
								}
							} catch (Exception e) {
								// A parse or decrypt error stops the spinner here, since the
								// normal path stops it only inside getDataFromDb.
								e.printStackTrace();
								mPullRefreshListView.onRefreshComplete();
								ToastUtils .showToast(getActivity(),
										R.string.getdata_exception,
										TipListFragment.this);
							}
						}

						@Override
						public void onFailure(HttpException e, String s) {
							mPullRefreshListView.onRefreshComplete();
							// The answer can come after the fragment has left its activity.
							if (getActivity() != null) {
								Toast.makeText(getActivity(),
										"e:" + e.getMessage(), 200).show();
							}
						}
					});
		}
	}

	/**
	 * Shows the no-update toast in three cases: the store had no top node, the batch is empty, or
	 * the first returned entry has the same cache id as the current top node.
	 */
	private void noNewMsg(NodeData nodeData, String[] json) {
		if (nodeData != null && json != null) {
			if (json.length == 0) {
				Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT).show();
			} else {
				String strJson = json[0];
				JSONObject jsonObject = null;
				try {
					jsonObject = new JSONObject(strJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				NodeData mNodeData = new NodeData((jsonObject));
				if (nodeData.getCacheId().equals(mNodeData.getCacheId())) {
					Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT).show();
				}
			}
		} else {
			Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT).show();
		}

	}

	/**
	 * With 35 messages loaded this returns 55.
	 */
	private int getShowNum() {
		return mMessageList.size() + SHOW_NUM;
	}

	/**
	 * Replaces the list's contents with the first showNum prompt nodes, then resets the mode,
	 * hands the list to the adapter, ends the refresh and notifies the application handler.
	 */
	private void getDataFromDb(int showNum) {
		String strJson;
		mMessageList.clear();
		JSONObject jsonObject;
		ArrayList<NodeData> arrNode = linkManager.selectNodeByPage(showNum,
				CzzMessage.MESSAGE_TYPE_PROMPT);
		if (arrNode != null) {
			for (NodeData nodeData : arrNode) {
				strJson = nodeData.getCacheDetail();
				jsonObject = null;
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
					return;
				}
			}
			mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			lastNewsAdapter.setmMessageList(mMessageList);
			mPullRefreshListView.onRefreshComplete();
			// 发消息通知数据已变化
			((CzzApplication) getActivity().getApplication()).getHandler()
					.sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
		}
	}

	/**
	 * Returns the input array itself when it is null or empty or the delete store is empty;
	 * otherwise it builds a new array that keeps the order and leaves out entries whose cache id
	 * is in the delete store, so 5 entries with 2 deleted give 3.
	 */
	private String[] deleteNodeFilter(String[] oldStr) {
		DeleteManager deleteManager = new DeleteManager(getSherlockActivity(),
				"bjservice",
				0, null);
		String[] newStr;
		ArrayList<String> list = new ArrayList<String>();
		if (oldStr == null || oldStr.length == 0
				|| deleteManager.getCount() == 0) {
			newStr = oldStr;
		} else {
			NodeData nodeData;
			for (int i = 0; i < oldStr.length; i++) {
				// The raw entry is parsed only to get its cache id for the delete-store lookup.
				nodeData = new NodeData(oldStr[i]);
				if (!deleteManager.isDeleteNode(nodeData.getCacheId())) {
					list.add(oldStr[i]);
				}
			}
			newStr = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				newStr[i] = list.get(i);
			}
		}
		return newStr;
	}

	@Override
	public void onLastItemVisible() {
		// Reaching the last row asks for PULL_UP entries, with toasts enabled.
		actionPullDown(PULL_UP, true);
	}

	/**
	 * Offline, the list is reloaded from the store; online, the breakpoint node's publish time
	 * anchors the request.
	 */
	private void actionPullDown(final int number, final boolean showMsg) {
		Log.d("pull-actions", "itemvisible");
		if (!NetworkUtils.isNetworkAvailable(getSherlockActivity())) {
			getDataFromDb(getShowNum());
		} else {
			final NodeData nodeData = linkManager.getBreakpoint(null, true);
			String time;
			if (nodeData != null)
				time = nodeData.getCachePubTime().replace("T", "%20");
			else {
				// With no breakpoint and toasts enabled, the list is reloaded from the store and
				// no request is sent.
				if (showMsg) {
					getDataFromDb(getShowNum());
					return;
				}
				SimpleDateFormat df = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				// The current time is formatted as yyyy-MM-dd HH:mm:ss, and its space becomes
				// "%20" to match the breakpoint path.
				time = df.format(new Date()).replace(" ", "%20");
			}
			String url = HttpBridge.getPullUrl(
					SysUtils.getDeviceID(getSherlockActivity()), number, "2",
					time);
			Log.d(TAG, "url:" + url);
			HttpUtils httpUtils = new HttpUtils();
			httpUtils.send(HttpRequest.HttpMethod.GET, url,
					new RequestCallBack<String>() {

						@Override
						public void onSuccess(
								ResponseInfo<String> objectResponseInfo) {
							Log.d("testHttp", "successed");
							try {
								JSONObject jsonObject = new JSONObject(
										objectResponseInfo.result);
								JSONArray jsonArray = jsonObject
										.getJSONArray("content");
								if (jsonArray != null) {
									String[] jsons = new String[jsonArray
											.length()];
									Log.d(TAG, "size:" + jsons.length);
									for (int i = 0; i < jsonArray.length(); i++) {
										String str = SysUtils .Decrypt(jsonArray
												.get(i).toString(),
												getSherlockActivity());
										jsons[i] = str;
										Log.d(TAG, "str:" + str);
									}
									jsons = deleteNodeFilter(jsons);
									// Entries are inserted against the breakpoint's cache id; an
									// empty filtered batch only shows the no-more-messages toast
									// when toasts are enabled.
									if (jsons.length > 0) {
										linkManager .insertPreLink(
												nodeData == null ? null : nodeData.getCacheId(), jsons);
										linkManager.manageExceedNode();
									} else if (showMsg) {
										ToastUtils .showToast(getActivity(),
												R.string.no_more_messages);
									}
									// The reload runs whether or not anything was inserted, which
									// also ends any running refresh.
									getDataFromDb(getShowNum());
								}
							} catch (Exception e) {
								e.printStackTrace();
								// The spinner is stopped even when toasts are off, so a failed
								// parse never leaves the header spinning.
								mPullRefreshListView.onRefreshComplete();
								if (showMsg) {
									ToastUtils .showToast(getActivity(),
											R.string. getdata_exception,
											 TipListFragment.this);
								}
							}
						}

						@Override
						public void onFailure(HttpException e, String s) {
							// Request failures are reported only when toasts are enabled.
							if (showMsg) {
								ToastUtils .showToast(getActivity(),
											R.string .getdata_failed,
											 TipListFragment.this);
							}
						}
					});
		}
	}

	/**
	 * On a new-message broadcast, reloads the rows shown plus one page from the local store and
	 * pushes them to the adapter. The application handler is notified only while the fragment is
	 * attached.
	 */
	private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
		@Override
		public void onReceive(Context context, Intent intent) {
			if (intent != null && "com.brivotra.NEW_MSG_COMING".equals(intent.getAction())) {
				ArrayList<NodeData> arrNode = linkManager.selectNodeByPage(
						(mMessageList != null ? mMessageList.size() + PULL_UP : PULL_UP), 
						CzzMessage.MESSAGE_TYPE_PROMPT);
				mMessageList.clear();
				if(arrNode != null && arrNode.size() > 0) {
					CzzMessage czzMessage;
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
						// Each rebuilt message takes its read state from the node flag, matching
						// the other load paths.
						mMessageList.add(czzMessage);
					}
					mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					lastNewsAdapter.setmMessageList(mMessageList);
					// 发消息通知数据已变化
					if (getActivity() != null) {
						((CzzApplication) getActivity().getApplication())
						.getHandler()
						.sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
					}
				}
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		Log.i(TAG, "TipListFragment   onResume() ");
		 // The first resume after onCreateView is skipped because that method has already loaded
		 // the list.
		 if (bPause) {
			getDataFromDb(getShowNum());
		 }
	}

	@Override
	public void onPause() {
		super.onPause();
		bPause = true;
		Log.d(TAG, "TipListFragment   onPause()");

	}

	@Override
	public void onDestroyView() {
		super.onDestroyView();
		// Unregisters the receiver that onCreateView registered on the same activity.
		getActivity().unregisterReceiver(mMessageReceiver);
		Log.d(TAG, "TipListFragment   onDestroyView()");
	}
}
