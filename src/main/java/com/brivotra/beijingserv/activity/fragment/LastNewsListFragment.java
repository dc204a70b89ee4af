/*
 * Displays a pull-to-refresh list of messages kept in a local linked-list store (LinkManager),
 * syncs that store with the server and reloads the list from it. onCreateView fills mMessageList
 * from the store and binds it to the adapter. Pulling down calls getTopMessage, and reaching the
 * last row calls actionPullDown; each fetches encrypted items, decrypts them, drops ids recorded
 * as deleted, inserts the rest into the store and reloads the list through getDataFromDb. A
 * broadcast receiver and onResume also rebuild the same shared mMessageList, and a context menu
 * collects or deletes single rows.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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
import com.brivotra.beijingserv.MainActivity;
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

/**
 * 最新消息的Fragment
 */
public class LastNewsListFragment extends SherlockFragment implements PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
	private static final String TAG = "LastNewsListFragment";

    private TextView empty_tv;
	private PullToRefreshListView mPullRefreshListView;
	private ListView mListView;
	private CzzMessageAdapter lastNewsAdapter;

	/**
	 * Shared list instance: the adapter, the item-click handler, the context menu and the receiver
	 * all use this same object, and every reload clears and refills it in place.
	 */
	private CzzMessageList mMessageList;
	/**
	 * Created in onCreateView; the refresh paths, getDataFromDb and the receiver all use it, so
	 * they depend on onCreateView having run first.
	 */
	private LinkManager linkManager;
	
	//优化刷新控件，只有当Fragment pause的时候才需要刷新
	private boolean bPause = false;

    private final int DAILY=30;
    /**
     * Number of older items requested when the last row becomes visible.
     */
    public final  int PULL_UP=20;
    /**
     * Also the amount each reload grows by, through getShowNum.
     */
    private final  int PULL_DOWN=20;
	/**
	 * Cap on collected messages, checked against selectStoreCount before a row is marked as
	 * collected.
	 */
	private final int STORE_NUM = 500;
    private final int SHOW_NUM=20;


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "LastNewsListFragment   onCreateView() ");

        View view = inflater.inflate(R.layout.czzmessage_pullist_layout, container, false);
        empty_tv=(TextView)view.findViewById(R.id.empty_tv);
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);
        // Built with the same arguments as every other LinkManager and DeleteManager created in
        // this class.
        linkManager = new LinkManager(getSherlockActivity(), "bjservice", 0, null);

		mMessageList = new CzzMessageList();
		try {
            // mMessageList is still empty here, so getShowNum() returns 20 + 0 and the first 20
            // rows from offset 0 are loaded.
            ArrayList<NodeData> arrNode = linkManager.selectNodeByPage(getShowNum(), 0);
			if (arrNode != null) {
				for (NodeData nodeData : arrNode) {

					String strJson = nodeData.getCacheDetail();
					// A row with malformed JSON throws into the catch below, which ends the loop
					// and keeps the messages added before it.
					JSONObject jsonObject = new JSONObject(strJson);
					CzzMessage czzMessage = CzzMessage.fromJSON(jsonObject);
                    czzMessage.setReadstate((nodeData.getReadFlag()) ? 1: 0); //是否已读
					mMessageList.add(czzMessage);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
        // The adapter receives the shared mMessageList instance, so later in-place reloads pass
        // through setmMessageList on this same object.
        lastNewsAdapter = new CzzMessageAdapter(getActivity(), mMessageList,CzzMessageAdapter.MESSAGE_LAST);
		// Only pulling from the top is enabled; older items are loaded through the
		// last-item-visible listener.
		mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
		mPullRefreshListView.setOnRefreshListener(this);//拉动监听事件
		mPullRefreshListView.setOnLastItemVisibleListener(this);

        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setAdapter(lastNewsAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {

                // Row 0 of the refreshable ListView is the pull-to-refresh header, so a tap on the
                // first message gives i = 1 and position 0.
                int position = i - 1;
                if (position >= 0 && position < mMessageList.size()) {
                    Intent intent = new Intent(getActivity(),
                            CzzMsgDetailsActivity.class);
                    // The whole list and the tapped index are sent, so the detail screen receives
                    // every loaded message along with the starting one.
                    intent.putParcelableArrayListExtra("msgList", mMessageList);
                    intent.putExtra("currentPage", position);
                    intent.putExtra("type", 0);
                    startActivity(intent);
                }

            }
        });
               // 长按菜单
		registerForContextMenu(mListView);

        // Registered here and unregistered in onDestroyView, so the receiver lives exactly as long
        // as this fragment's view.
        IntentFilter intentFilter=new IntentFilter("com.brivotra.NEW_MSG_COMING");
        getActivity().registerReceiver(mMessageReceiver,intentFilter);
        Log.d("newArrived","register");
        mPullRefreshListView.setEmptyView(view.findViewById(R.id.empty_tv));
        Log.d(TAG,"isFirst:"+MainActivity.isFirst);
        return view;
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle("快捷操作");
		// Both items are in group 1, which onContextItemSelected checks to pick out its own menu.
		menu.add(1, R.id.menu_message_collect, 0, "收藏");
		menu.add(1, R.id.menu_message_delete, 0, "删除");
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		AdapterView.AdapterContextMenuInfo mi = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();

		int position = mi.position;
		// Context menu selections are dispatched to every fragment in the activity, so only the
		// fragment the user can see handles them.
		if (item.getGroupId() == 1 && getUserVisibleHint()) {
			// position 0 is the pull-to-refresh header
			if (position < 1 || position > mMessageList.size()) {
				return false;
			}
			final CzzMessage mCzzMessage = mMessageList.get(position - 1);
			switch (item.getItemId()) {
			case R.id.menu_message_collect: {
				LinkManager linkManager = new LinkManager(getSherlockActivity(), "bjservice", 0, null);
				if (mCzzMessage != null) {
					if (linkManager.selectStoreCount() < STORE_NUM) {
						// The cache id is the publish time concatenated with the server id; the
						// delete branch builds the same key.
						NodeData nodeData = linkManager.selectOneNode(mCzzMessage.getPublishtime() + mCzzMessage.getSeversqlid());
						// An already collected row only shows a toast and returns true without
						// updating the store.
						if(nodeData.getStoreFlag()){
						    Toast.makeText(getSherlockActivity(), R.string.collect_already, Toast.LENGTH_SHORT).show();
                            return true;
                        }
                        nodeData.setStoreFlag(true);
						linkManager.update(nodeData, nodeData.getCacheId());
						Toast.makeText(getSherlockActivity(), R.string.collect_success, Toast.LENGTH_SHORT).show();
					} else {
						// Reached once the store holds 500 or more collected items, for example
						// exactly 500.
						Toast.makeText(getSherlockActivity(), R.string.collect_full, Toast.LENGTH_SHORT).show();
					}
				}
                return true;
			}
			case R.id.menu_message_delete: {
				final DeleteManager deleteManager = new DeleteManager(getSherlockActivity(), "bjservice", 0, null);
				if (mCzzMessage != null) {
					PromptManager.showDeleteDialog(getActivity(), new PromptManager.Processor() {
						@Override
						public void onPositiveClick() {
							// Runs only after the user confirms the dialog, so cancelling leaves
							// both the store and the list untouched.
							String cacheId = mCzzMessage.getPublishtime() + mCzzMessage.getSeversqlid();
							LinkManager linkManager = new LinkManager(getSherlockActivity(), "bjservice", 0, null);
							linkManager.deleteNode(cacheId);

							DeleteData deleteData = new DeleteData();
							deleteData.setCacheId(cacheId);
							// Recording the id lets deleteNodeFilter drop this message when a
							// later fetch returns it again.
							deleteManager.add(deleteData);
							deleteManager.isOverflow();

							// Removes the message from the in-memory list so it disappears at
							// once, before any reload.
							mMessageList.remove(mCzzMessage);
							lastNewsAdapter.setmMessageList(mMessageList);
                            (((CzzApplication)getActivity().getApplication()).getHandler()).sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
                            // This fragment's own receiver matches this action too, so it also
                            // rebuilds its list from the store after the deletion.
                            getActivity().sendBroadcast(new Intent("com.brivotra.NEW_MSG_COMING"));//其他列表同步删除
						}

						@Override
						public void onNegativeClick() {
						}
					});
				}
				return true;
			}
			}

		}
		return super.onContextItemSelected(item);
	}
	
		/**
		 * 下拉刷新
		 *
		 * @param refreshView
		 */
		@Override
		public void onRefresh(PullToRefreshBase<ListView> refreshView) {
			Log.d("actions","SLIDE DOWN");
			// The current date and time become the "last updated" label of the pull header.
			String label = DateUtils.formatDateTime(getSherlockActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
			refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
			getTopMessage(PULL_DOWN, true);
		}

		private void getTopMessage(final int num, final boolean showMsg) {
            Log.d("pull-actions","getTopMessage");
			// Offline, the list is reloaded from the cache, the spinner is stopped and a network
			// toast is shown.
			if (!NetworkUtils.isNetworkAvailable(getSherlockActivity())) {
				getDataFromDb(getShowNum());
				mPullRefreshListView.onRefreshComplete();
                ToastUtils.showToast(getActivity(),R.string.network_invalid, this);
			} else {
				// The newest cached node; its publish time is the reference time in the request,
				// and its id is the anchor for insertion.
				final NodeData nodeData = linkManager.selectTopNode();
				String time;
				if (nodeData == null) {
					// Fixed placeholder time, used when the store has no top node.
					time = "0000-00-00%2000:00:00";
				} else {
					// Replacing the ISO "T" separator with %20 puts a URL-encoded space between
					// date and time.
					time = nodeData.getCachePubTime().replace("T", "%20");
				}
                final String url = HttpBridge.getPullUrl(SysUtils.getDeviceID(getSherlockActivity()), num, "0", time);
                Log.d(TAG, "url:" + url);
				HttpUtils httpUtils = new HttpUtils();
				httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
					@Override
					public void onSuccess(ResponseInfo<String> objectResponseInfo) {
						JSONArray jsonArray;
						try {
							// A response without a "content" array throws JSONException, which the
							// catch turns into a stopped spinner and an error toast.
							jsonArray = new JSONObject(objectResponseInfo.result).getJSONArray("content");
							if (jsonArray != null) {
								String[] jsons = new String[jsonArray.length()];

								LinkManager linkManager = new LinkManager(getSherlockActivity(), "bjservice", 0, null);
								for (int i = 0; i < jsonArray.length(); i++) {
									String str = SysUtils.Decrypt(jsonArray.get(i).toString(), getSherlockActivity());
									jsons[i] = str;
								}

							// Runs on the decrypted items before the deleted-id filter, so it
							// compares the newest fetched item as the server sent it.
							if(showMsg){
																noNewMsg(nodeData, jsons);
								}

								String[] newJsons = deleteNodeFilter(jsons);
								Log.d(TAG, "jsonSize=" + jsons.length + " newJsonSize=" + newJsons.length);
								if (newJsons.length > 0) {
									// Filtered items go in ahead of the old top node, and
									// manageExceedNode then trims the store.
									linkManager.insertPreLink(nodeData == null ? null : nodeData.getCacheId(), newJsons);
									linkManager.manageExceedNode();
								}
								// getShowNum uses the current size, so with 20 rows shown the
								// reload asks for 40.
								getDataFromDb(getShowNum());
							}
						} catch (Exception e) {
							e.printStackTrace();
							mPullRefreshListView.onRefreshComplete();
							ToastUtils.showToast(getActivity(), R.string.getdata_exception, LastNewsListFragment.this);
						}
					}

					@Override
					public void onFailure(HttpException e, String s) {
						mPullRefreshListView.onRefreshComplete();
						ToastUtils.showToast(getActivity(), R.string.getdata_failed, LastNewsListFragment.this);
					}
				});
			}
		}

		/**
		 * Shows the "no update" toast in three cases: there is no cached top node or no array, the
		 * array is empty, or the first fetched item has the same cache id as the top node. With an
		 * empty store the toast appears even when items were fetched.
		 */
		private void noNewMsg(NodeData nodeData, String[] json) {
			if(nodeData == null || json==null){
				Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT).show();
			}else{
                if(json.length == 0){
                    Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT).show();
                }else{
                    String strJson=json[0];
                    JSONObject jsonObject=null;
                    try {
                        jsonObject=new JSONObject(strJson);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The first item is wrapped in a NodeData only to derive its cache id for the
                    // comparison below.
                    NodeData mNodeData=new NodeData(jsonObject);
                    if( nodeData.getCacheId().equals( mNodeData.getCacheId() ) ){
                        Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT).show();
                    }
                }
            }
		}

        /**
         * Rows shown plus 20; for example, 35 shown gives 55, so each reload extends the page
         * instead of resetting it.
         */
        private int getShowNum(){
            return PULL_DOWN+mMessageList.size();
        }

		/**
		 * Clears the shared list, then reads showNum rows from offset 0. A row whose JSON fails to
		 * parse makes it return at once, leaving only the rows before it, with the adapter not
		 * rebound and the spinner not stopped.
		 */
		private void getDataFromDb(int showNum) {
			mMessageList.clear();
			ArrayList<NodeData> arrNode = linkManager.selectNodeByPage(showNum, 0);
			if(arrNode != null){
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
                        czzMessage.setReadstate((nodeData.getReadFlag()) ? 1: 0);
						mMessageList.add(czzMessage);
					} else {
						return;
					}
				}
				// Restores the mode, rebinds the adapter, ends any running refresh and notifies
				// the application handler with CHANGED_HANDLER.
				mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
				lastNewsAdapter.setmMessageList(mMessageList);
				mPullRefreshListView.onRefreshComplete();

                (((CzzApplication)getActivity().getApplication()).getHandler()).sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
			}
		}

		private String[] deleteNodeFilter(String[] oldStr) {
			DeleteManager deleteManager = new DeleteManager(getSherlockActivity(), "bjservice", 0, null);

			ArrayList<String> list = new ArrayList<String>();
			// The input is returned as is when it is null or empty, or when no deletions are
			// recorded.
			if (oldStr == null || oldStr.length == 0 || deleteManager.getCount() == 0) {
				return oldStr;
			}

			for (int i = 0; i < oldStr.length; i++) {
				// A NodeData is built from the raw string to get its cache id for the deleted-id
				// lookup.
				NodeData nodeData = new NodeData(oldStr[i]);
				if (!deleteManager.isDeleteNode(nodeData.getCacheId())) {
					list.add(oldStr[i]);
				}
			}

			// Order is kept; for example, 5 fetched items with 2 recorded ids give a 3-element
			// array.
			String[] newStr = new String[list.size()];
			for (int i = 0; i < list.size(); i++) {
				newStr[i] = list.get(i);
			}

			return newStr;
		}


		@Override
		public void onLastItemVisible() {
            // Requests 20 older items and allows toasts.
            actionPullDown(PULL_UP,true);
		}

		private void actionPullDown(final int number,final boolean showMsg) {
			Log.d(TAG,"actionPullDown");
			if (!NetworkUtils.isNetworkAvailable(getSherlockActivity())) {
				getDataFromDb(getShowNum());
			} else {
                // getBreakpoint supplies the node to fetch before; its publish time and id anchor
                // the request and the insertion.
                final NodeData nodeData = linkManager.getBreakpoint(null, true);
                String time;
                if (nodeData != null) {
                    time = nodeData.getCachePubTime().replace("T", "%20");
                    Log.d(TAG,"break:"+nodeData.getCacheId());
                }else{
                    // With no breakpoint and toasts allowed, only the local list is reloaded and
                    // no request is made.
                    if(showMsg){
					    getDataFromDb(getShowNum());
                        return;
                    }
                    SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
                    // Otherwise the current time, in the same date format with %20 for the space,
                    // is used as the reference.
                    time = df.format(new Date()).replace(" ", "%20");
                }
                HttpUtils httpUtils = new HttpUtils();
                final String url = HttpBridge.getPullUrl(SysUtils.getDeviceID(getSherlockActivity()), number, "2", time);
                Log.d(TAG,"url:"+url);
                httpUtils.send(HttpRequest.HttpMethod.GET, url, new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(final ResponseInfo<String> objectResponseInfo) {
                        Log.d(TAG,"successed");
                        // The Runnable is invoked through run(), so its body executes right away
                        // on the thread that calls onSuccess, and UI work goes through the
                        // handler.
                        new Runnable(){
                            @Override
                            public void run() {
                                JSONArray jsonArray;
                                try {
                                    Log.d(TAG,"result = "+objectResponseInfo.result);
                                    jsonArray = new JSONObject(objectResponseInfo.result).getJSONArray("content");
                                    if (jsonArray != null) {
                                        Log.d(TAG,"jsonArray = "+jsonArray);
                                        String[] jsons = new String[jsonArray.length()];
                                        Log.d(TAG,"size:"+jsons.length);
                                        for (int i = 0; i < jsonArray.length(); i++) {
                                            String str = SysUtils.Decrypt(jsonArray.get(i).toString(), getSherlockActivity());
                                            jsons[i] = str;

                                            Log.d(TAG,"str:"+str);
                                        }

                                        String[] newJsons = deleteNodeFilter(jsons);
                                        Log.d(TAG, "newJsonSize=" + jsons.length);
                                        // At least two surviving items are needed to insert; zero
                                        // or one inserts nothing and, with showMsg, shows "no more
                                        // messages".
                                        if (newJsons.length >1) {
                                            linkManager.insertPreLink(nodeData == null ? null : nodeData.getCacheId(), newJsons);
                                            linkManager.manageExceedNode();
                                        } else if (showMsg) {
                                            ToastUtils.showToast(getActivity(), R.string.no_more_messages);
                                        }
                                        //更新UI界面，放到Handler里面去做
                                        handler.sendEmptyMessage(0);
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    Log.d(TAG,"Exception"+e.getMessage());
                                    // Message 1 stops the spinner; arg1 = 1 also makes the handler
                                    // show the exception toast, which happens only when showMsg is
                                    // set.
                                    Message msg=new Message();
                                    msg.what=1;
                                    if(showMsg){
                                        msg.arg1=1;
                                    }else {
                                        msg.arg1=0;
                                    }
                                    handler.sendMessage(msg);
                                }
                            }
                        }.run();
                    }
                    @Override
                    public void onFailure(HttpException e, String s) {
                        // On failure only a toast is shown, and only when showMsg is set; the
                        // spinner is not stopped here.
                        if (showMsg) {
                            ToastUtils.showToast(getActivity(), R.string.getdata_failed, LastNewsListFragment.this);
                        }
                    }
                });
			}
		}
        /**
         * what 0 reloads the list from the store; what 1 ends the refresh and shows a toast when
         * arg1 is 1.
         */
        private Handler handler=new Handler(){
            @Override
            public void handleMessage(Message msg) {
                super.handleMessage(msg);
                if(msg.what==0){
                    getDataFromDb(getShowNum());
                }else if(msg.what==1){
                    mPullRefreshListView.onRefreshComplete();
                    if(msg.arg1==1){
                        ToastUtils.showToast(getActivity(), R.string.getdata_exception, LastNewsListFragment.this);
                    }
                }
            }
        };
        //接收消息的广播：从缓存里面更新UI显示
        private BroadcastReceiver mMessageReceiver=
                new BroadcastReceiver() {
                    @Override
                    public void onReceive(Context context, Intent intent) {
                        // Any intent carrying another action is ignored.
                        if (intent == null||!"com.brivotra.NEW_MSG_COMING".equals(intent.getAction()) ) {
                            return;
                        }
                        Log.d("newArrived","arrived");
                        // Asks for the rows shown plus PULL_DOWN (20), before the list is cleared;
                        // the null check never applies.
                        ArrayList<NodeData> arrNode = linkManager.selectNodeByPage(mMessageList==null?PULL_DOWN:PULL_DOWN+mMessageList.size(), 0);
                        // The list is cleared after the query, so the count above still reflects
                        // the rows that were shown.
                        mMessageList.clear();

                        // When the query returns nothing, the list stays empty and the adapter is
                        // not rebound.
                        if(arrNode !=null&&arrNode.size()>0){
                            //更新UI
                            for (NodeData nodeData : arrNode) {

                                String strJson = nodeData.getCacheDetail();
                                JSONObject jsonObject = null;
                                try {
                                    jsonObject = new JSONObject(strJson);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                                CzzMessage czzMessage = CzzMessage.fromJSON(jsonObject);
                                czzMessage.setReadstate((nodeData.getReadFlag()) ? 1: 0); //是否已读
                                mMessageList.add(czzMessage);

                            }
                            mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                            lastNewsAdapter.setmMessageList(mMessageList);

                            // The application handler is reached through the activity, so the call
                            // is skipped while the fragment has no activity.
                            if(getActivity()!=null) {
                                (((CzzApplication) getActivity().getApplication()).getHandler()).sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
                            }
                        }
                    }
                };


    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG,"LastNewsListFragment   onResume() ");
        // bPause only turns true in onPause, so the first resume after onCreateView skips the
        // reload, and every later resume reloads getShowNum() rows.
        if (bPause) {
            getDataFromDb(getShowNum());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bPause = true;
        Log.d(TAG,"LastNewsListFragment   onPause()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        getActivity().unregisterReceiver(mMessageReceiver);
        Log.d(TAG,"LastNewsListFragment   onDestroyView()");
    }
}
