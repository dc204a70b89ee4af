/*
 * Shows messages of type CzzMessage.MESSAGE_TYPE_ERGENT from the local LinkManager store as a
 * pull-to-refresh list, and keeps that list in step with the server and with other screens.
 * onCreateView fills the first page from the store. Pulling down (onRefresh to getTopMessage)
 * fetches entries newer than the store's top node, and reaching the last row (onLastItemVisible to
 * actionPullDown) fetches entries from the store's breakpoint. Both paths decrypt each response
 * entry, drop the ones DeleteManager has recorded, insert the rest into the store, and then
 * rebuild mMessageList from the store through getDataFromDb. A context menu collects or deletes a
 * message; a delete broadcasts "com.brivotra.NEW_MSG_COMING", which this fragment's own receiver
 * also handles by reloading from the store.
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

/**
 * 消息列表
 *
 */
public class WarningListFragment extends SherlockFragment implements PullToRefreshBase.OnRefreshListener<ListView>, PullToRefreshBase.OnLastItemVisibleListener {
    private static final String TAG = "WarningListFragment";
    private CzzMessageAdapter lastNewsAdapter;
    private PullToRefreshListView mPullRefreshListView;
    private ListView mListView;
    /**
     * The one list the adapter, the detail-screen intent and every reload share; getDataFromDb and
     * the receiver clear and refill it in place instead of replacing it.
     */
    private CzzMessageList mMessageList;
    /**
     * Set in onPause and never reset, so every onResume after the first pause reloads from the
     * store; the first onResume does not, because onCreateView has just loaded.
     */
    private boolean bPause = false;

    private final int DAILY = 3 * 10;
    /**
     * Not used for the network request; getShowNum adds it to the current size, so each reload
     * asks the store for 20 more rows than are shown.
     */
    private final int PULL_UP = 2 * 10; //上拉刷新条数
    /**
     * Passed as the requested count to both getTopMessage and actionPullDown.
     */
    private final int PULL_DOWN = 2 * 10; //下拉刷新条数
    /**
     * Collecting is allowed only while selectStoreCount() is below this, i.e. at most 500
     * collected messages.
     */
    private final int STORE_NUM = 500; //收藏上限条数（消息）
    /**
     * Used only by the receiver, as the page size when mMessageList is null.
     */
    private final int SHOW_NUM = 2 * 10; //显示条数（还未展示消息时用）
    /**
     * Created in onCreateView; getTopMessage, actionPullDown, getDataFromDb and the receiver all
     * use it, so they depend on onCreateView having run.
     */
    private LinkManager linkManager;
    private TextView empty_tv;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.i(TAG, "WarningListFragment   onCreateView() ");
        View view = inflater.inflate(R.layout.czzmessage_pullist_layout, container, false);
        empty_tv=(TextView)view.findViewById(R.id.empty_tv);

        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.pull_refresh_list);

        linkManager = new LinkManager(getSherlockActivity(), "bjservice", 0, null);
         mMessageList = new CzzMessageList();

        // Any failure inside stops the loop, and the list keeps only the messages added before it.
        try {
            // The list is still empty here, so getShowNum gives 0 + 20 = 20 rows.
            ArrayList<NodeData> arrNode = linkManager.selectNodeByPage(getShowNum(), CzzMessage.MESSAGE_TYPE_ERGENT);
            if(null != arrNode){
                for (NodeData nodeData : arrNode) {
                    String strJson =  nodeData.getCacheDetail();
                    JSONObject result = null;
                    result = new JSONObject(strJson);
                    CzzMessage czzMessage = CzzMessage.fromJSON(result);
                    // The store's boolean read flag becomes readstate 1 or 0.
                    czzMessage.setReadstate(  nodeData.getReadFlag()? 1: 0);
                    mMessageList.add(czzMessage);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // The adapter is handed the same list object that later reloads refill.
        lastNewsAdapter = new CzzMessageAdapter(getActivity(),mMessageList,CzzMessageAdapter.MESSAGE_LAST);
        // Only pulling from the start is enabled; loading further rows comes from
        // onLastItemVisible instead.
        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        mPullRefreshListView.setOnRefreshListener(this);
        mPullRefreshListView.setOnLastItemVisibleListener(this);

        mListView = mPullRefreshListView.getRefreshableView();
        mListView.setAdapter(lastNewsAdapter);

        mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View itemView, int itemPosition,
                                    long id) {
                // 列表首项为下拉刷新头部
                int position = itemPosition - 1;
                // For example, itemPosition 1 opens message 0; position 0, the header, and
                // positions past the list are ignored.
                if (position >= 0 && position < mMessageList.size()) {
                    Intent intent = new Intent(getActivity(), CzzMsgDetailsActivity.class);
                    // The whole list plus the tapped index go to the detail screen.
                    intent.putParcelableArrayListExtra("msgList", mMessageList);
                    intent.putExtra("currentPage", position);
                    intent.putExtra("type", 1);
                    startActivity(intent);
                }
            }
        });

        registerForContextMenu(mListView);
        // Paired with unregisterReceiver in onDestroyView, so the receiver lives exactly as long
        // as this view.
        getActivity().registerReceiver(mMessageReceiver, new IntentFilter("com.brivotra.NEW_MSG_COMING"));
        mPullRefreshListView.setEmptyView(view.findViewById(R.id.empty_tv));  // 没有内容的时候显示的视图
        return view;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);
        menu.setHeaderTitle("快捷操作");
        // Both items use group 1, which onContextItemSelected checks to pick out this fragment's
        // menu.
        menu.add(1, R.id.menu_message_collect, 0, "收藏");
        menu.add(1, R.id.menu_message_delete, 0, "删除");
    }

    @Override
    public boolean onContextItemSelected(MenuItem menuitem) {

        AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) menuitem.getMenuInfo();
        final int index = info.position; // 选中的列表项上标
        // Context item selections can reach every fragment of the activity; the group and
        // visibility checks make only the visible fragment act, the others passing to super.
        if (menuitem.getGroupId() == 1 && getUserVisibleHint()) {
            // info.position counts the pull-to-refresh header, so valid rows are 1 to size and map
            // to index - 1.
            if (index < 1 || index > mMessageList.size())
                return false;

            final CzzMessage mCzzMessage = mMessageList.get(index - 1);
            switch (menuitem.getItemId()) {
                case R.id.menu_message_collect:
                    // 收藏
                    LinkManager linkManager = new LinkManager(getSherlockActivity(), "bjservice", 0, null);
                    // The limit is checked against the stored count before anything is marked.
                    if (linkManager.selectStoreCount() < STORE_NUM) {
                        // A message's cache id is its publish time concatenated with its server
                        // id; the delete branch builds the same key.
                        NodeData nodeData = linkManager.selectOneNode(mCzzMessage.getPublishtime() + mCzzMessage.getSeversqlid());
                        if (nodeData.getStoreFlag()) {
                            Toast.makeText(getSherlockActivity(), R.string.collect_already, Toast.LENGTH_SHORT).show();
                        } else {
                            nodeData.setStoreFlag(true);
                            // The updated node is written back under its own cache id.
                            linkManager.update(nodeData, nodeData.getCacheId());
                            Toast.makeText(getSherlockActivity(), R.string.collect_success, Toast.LENGTH_SHORT).show();
                        }
                    } else {
                        Toast.makeText(getSherlockActivity(), R.string.collect_full, Toast.LENGTH_SHORT).show();
                    }
                    break;
                case R.id.menu_message_delete:
                    // 删除

                    final DeleteManager deleteManager = new DeleteManager(getSherlockActivity(), "bjservice", 0, null);

                    if (null != mCzzMessage) {
                        // Deletion runs only after the user confirms in the dialog; cancelling
                        // does nothing.
                        PromptManager.showDeleteDialog(getActivity(), new PromptManager.Processor() {
                            @Override
                            public void onPositiveClick() {

                                // Same publish time + server id key as the collect branch.
                                final String cacheId = mCzzMessage.getPublishtime() + mCzzMessage.getSeversqlid();
                                LinkManager linkManager1 = new LinkManager(getSherlockActivity(), "bjservice", 0, null);
                                linkManager1.deleteNode(cacheId);
                                // Recording the cache id in DeleteManager lets deleteNodeFilter
                                // drop this message if the server returns it again.
                                DeleteData deleteData = new DeleteData();
                                deleteData.setCacheId(cacheId);
                                deleteManager.add(deleteData);
                                deleteManager.isOverflow();

                                //更新列表
                                mMessageList.remove(mCzzMessage);
                                lastNewsAdapter.setmMessageList(mMessageList);
                                ((CzzApplication) getActivity().getApplication()).getHandler().sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
                                // This fragment's own receiver also gets this broadcast and
                                // reloads the list from the store.
                                getActivity().sendBroadcast(new Intent("com.brivotra.NEW_MSG_COMING"));//其他列表同步删除
                            }

                            @Override
                            public void onNegativeClick() {

                            }
                        });
                    }

                    break;
                default:
                    return super.onContextItemSelected(menuitem);
            }
        } else {
            return super.onContextItemSelected(menuitem);
        }
        // Returning true marks the item as handled, so it is not passed on to other fragments.
        return true;
    }


    /**
     * 下拉到头刷新
     */
    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        Log.d("actions", "SLIDE DOWN");
        // The "last updated" label shows the current date and time in abbreviated form.
        String label = DateUtils.formatDateTime(getSherlockActivity(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
        getTopMessage(PULL_DOWN, true);
    }

    /**
     * 刷新获取最新消息数据
     *
     * @param num     【刷新条数】
     * @param showMsg 【显示提示】
     */
    private void getTopMessage(final int num, final boolean showMsg) {
        Log.d("pull-actions", "getTopMessage");

        // Offline, the list is rebuilt from the store, the refresh spinner is stopped and a toast
        // explains why.
        if (!NetworkUtils.isNetworkAvailable(getSherlockActivity())) {
            getDataFromDb(getShowNum());
            mPullRefreshListView.onRefreshComplete();
            ToastUtils.showToast(getActivity(), R.string.network_invalid, this);
            return;
        }
        NodeData nodeData = linkManager.selectTopNode();
        final NodeData nodeData1 = nodeData;
        String time;
        // With no top node, an all-zero timestamp is sent; otherwise the stored publish time has
        // its "T" replaced by "%20", the URL-encoded space.
        if (nodeData == null)
            time = "0000-00-00%2000:00:00";
        else
            time = nodeData.getCachePubTime().replace("T", "%20");
        // The third argument is "0" here and "2" in actionPullDown.
        String url = HttpBridge.getPullUrl(SysUtils.getDeviceID(getSherlockActivity()), num, "0", time);
        Log.d(TAG, "url:" + url);

        HttpUtils http = new HttpUtils();
        http.send(
                HttpRequest.HttpMethod.GET, url,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                        Log.d("testHttp", "successed");
                        JSONObject result = null;
                        JSONArray content;
                        try {
                            result = new JSONObject(objectResponseInfo.result);
                            content = result.getJSONArray("content");
                            if (content != null) {
                                String[] jsons = new String[content.length()];
                                LinkManager linkManager1 = new LinkManager(getSherlockActivity(), "bjservice", 0, null);
                                // Every entry of "content" is decrypted into its JSON string
                                // before anything is filtered or stored.
                                for (int i = 0; i < content.length(); i++) {
                                    String str = SysUtils.Decrypt(content.get(i).toString(), getSherlockActivity());
                                    jsons[i] = str;
                                }
                                // The no-update check runs only when showMsg is set, before the
                                // entries are filtered.
                                if (showMsg)
                                    noNewMsg(nodeData1, jsons);
                                String[] newJsons = deleteNodeFilter(jsons);
                                if (newJsons.length > 0) {
                                    // New entries are inserted relative to the previous top node's
                                    // cache id (null on an empty store), then manageExceedNode is
                                    // called on the store.
                                    linkManager1.insertPreLink((nodeData1 == null ? null : nodeData1.getCacheId()), newJsons);
                                    linkManager1.manageExceedNode();
                                }
                                // The list is rebuilt from the store even when nothing new was
                                // inserted, and getDataFromDb also ends the pull spinner.
                                getDataFromDb(getShowNum());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mPullRefreshListView.onRefreshComplete();
                            ToastUtils.showToast(getActivity(), R.string.getdata_exception, WarningListFragment.this);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        mPullRefreshListView.onRefreshComplete();
                        // The answer can come after the fragment has left its activity.
                        if (getActivity() != null)
                            Toast.makeText(getActivity(), "e:" + e.getMessage(), 200).show();
                    }
                }
        );
    }

    /**
     * Shows "无更新通知" when there is no previous top node, the response is null or empty, or the
     * first returned entry has the same cache id as the current top node; for example, a response
     * whose first entry is the message already at the top means nothing is newer.
     */
    private void noNewMsg(NodeData nodeData, String[] json) {
        if (nodeData == null || json == null) {
            Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT).show();
            return;
        }
        if (json.length == 0) {
            Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT).show();
            return;
        }
        String strJson = json[0];
        JSONObject result = null;
        try {
            result = new JSONObject(strJson);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        NodeData mNodeData = new NodeData(result);
        if (nodeData.getCacheId().equals(mNodeData.getCacheId())) {
            Toast.makeText(getSherlockActivity(), "无更新通知", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * 显示条数
     */
    private int getShowNum() {
        // For example, 20 messages shown gives 40, so every reload widens the window by PULL_UP
        // rows.
        return mMessageList.size() + PULL_UP;
    }

    /**
     * 根据条数从db取出数据
     */
    private void getDataFromDb(int showNum) {
        // Cleared first, so whatever follows decides the full contents.
        mMessageList.clear();

        ArrayList<NodeData> arrNode = linkManager.selectNodeByPage(showNum, CzzMessage.MESSAGE_TYPE_ERGENT);
        if (null != arrNode) {
            for (NodeData nodeData : arrNode) {
                JSONObject result = null;
                String strJson = nodeData.getCacheDetail();
                try {
                    result = new JSONObject(strJson);
                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // A node whose detail fails to parse ends the method here, before the adapter
                // update and before onRefreshComplete.
                if (result != null) {
                    CzzMessage czzMessage = CzzMessage.fromJSON(result);
                    czzMessage.setReadstate(nodeData.getReadFlag() ? 1 : 0);
                    mMessageList.add(czzMessage);
                } else {
                    return;
                }
            }
            // After a full reload the adapter gets the refilled list, the spinner stops and the
            // application handler is sent CHANGED_HANDLER; when the store returns null, none of
            // this runs.
            mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            lastNewsAdapter.setmMessageList(mMessageList);
            mPullRefreshListView.onRefreshComplete();
            ((CzzApplication) getActivity().getApplication()).getHandler().sendEmptyMessage(CzzApplication.CHANGED_HANDLER);

        }
    }

    /**
     * 【过滤掉已被删除的Node节点】
     *
     * @param oldStr
     */

    private String[] deleteNodeFilter(String[] oldStr) {
        // Returns the input array itself when it is null or empty, or when DeleteManager holds no
        // records.
        DeleteManager deleteManager = new DeleteManager(getSherlockActivity(), "bjservice", 0, null);
        ArrayList<String> list = new ArrayList<String>();
        String[] newStr;
        if (oldStr == null || oldStr.length == 0 || deleteManager.getCount() == 0) {
            return oldStr;
        }
        for (int i = 0; i < oldStr.length; i++) {
            // Each entry is parsed into a NodeData only to get its cache id; kept entries stay in
            // their original order, so three entries with the second one recorded give a
            // two-element array.
            NodeData nodeData = new NodeData(oldStr[i]);
            if (!deleteManager.isDeleteNode(nodeData.getCacheId()))
                list.add(oldStr[i]);
        }
        newStr = new String[list.size()];
        for (int i = 0; i < list.size(); i++) {
            newStr[i] = list.get(i);
        }
        return newStr;
    }


    @Override
    public void onLastItemVisible() {
        // Reaching the last row always loads with messages shown, asking for PULL_DOWN entries.
        actionPullDown(PULL_DOWN, true);
    }


    /**
     * 滚到末尾刷新
     *
     * @param number
     */
    private void actionPullDown(final int number, final boolean showMsg) {
        Log.d("pull-actions", "itemvisible");
        // Offline, the list is only rebuilt from the store, one page wider.
        if (!NetworkUtils.isNetworkAvailable(getSherlockActivity())) {
            getDataFromDb(getShowNum());
            return;
        }

        // The breakpoint node's publish time bounds the request, and its cache id anchors where
        // the results are inserted.
        final NodeData nodeData = linkManager.getBreakpoint(null, true);
        String time;

        if (nodeData != null)
            time = nodeData.getCachePubTime().replace("T", "%20");
        else if (showMsg) {
            getDataFromDb(getShowNum());
            return;
        } else {
            // Formats the current time with a space, then encodes that space as "%20" to match the
            // encoded form of the other branch.
            SimpleDateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");//设置日期格式
            time = df.format(new Date()).replace(" ", "%20");
        }
        String url = HttpBridge.getPullUrl(SysUtils.getDeviceID(getSherlockActivity()), number, "2", time);
        Log.d(TAG, "url:" + url);
        HttpUtils http = new HttpUtils();
        http.send(
                HttpRequest.HttpMethod.GET, url,
                new RequestCallBack<String>() {
                    @Override
                    public void onSuccess(ResponseInfo<String> objectResponseInfo) {
                        Log.d("testHttp", "successed");
                        JSONObject result = null;
                        JSONArray content;
                        try {
                            result = new JSONObject(objectResponseInfo.result);
                            content = result.getJSONArray("content");
                            if (content != null) {
                                String[] jsons = new String[content.length()];
                                Log.d(TAG, "size:" + jsons.length);
                                for (int i = 0; i < content.length(); i++) {
                                    String str = SysUtils.Decrypt(content.get(i).toString(), getSherlockActivity());
                                    jsons[i] = str;
                                    Log.d(TAG, "str:" + str);
                                }
                                String[] newJsons = deleteNodeFilter(jsons);
                                // Entries are inserted only when at least two remain after
                                // filtering; with one or none, nothing is stored and, when showMsg
                                // is set, the no-more toast shows.
                                if (newJsons.length > 1) {
                                    linkManager.insertPreLink((nodeData == null ? null : nodeData.getCacheId()), newJsons);
                                    linkManager.manageExceedNode();
                                } else {
                                    if (showMsg)
                                        ToastUtils.showToast(getActivity(), R.string.no_more_messages);
                                }
                                // Reloads one page wider whether or not anything was inserted.
                                getDataFromDb(getShowNum());
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            mPullRefreshListView.onRefreshComplete();
                            if (showMsg)
                                ToastUtils.showToast(getActivity(), R.string.getdata_exception, WarningListFragment.this);
                        }
                    }

                    @Override
                    public void onFailure(HttpException e, String s) {
                        // A failed request only shows a toast, and only when showMsg is set.
                        if (showMsg)
                            ToastUtils.showToast(getActivity(), R.string.getdata_failed, WarningListFragment.this);
                    }
                }
        );
    }

    @Override
    public void onResume() {
        super.onResume();
        Log.i(TAG, "WarningListFragment   onResume() ");
        // Reloading after a pause picks up changes made to the store while another screen was in
        // front.
        if (bPause) {
            getDataFromDb(getShowNum());
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        bPause = true;
        Log.d(TAG, "WarningListFragment   onPause()");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Undoes the registration from onCreateView.
        getActivity().unregisterReceiver(mMessageReceiver);
        Log.d(TAG, "WarningListFragment   onDestroyView()");
    }

    /**
     * Rebuilds the list from the store on "com.brivotra.NEW_MSG_COMING", including the one this
     * fragment sends after a delete; unlike getDataFromDb it does not call onRefreshComplete, and
     * it checks getActivity() before sending CHANGED_HANDLER.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (intent != null) {
                String action = intent.getAction();
                if ("com.brivotra.NEW_MSG_COMING".equals(action)) {
                    //刷新列表
                    ArrayList<NodeData> arrNode = linkManager.selectNodeByPage(mMessageList != null ? ( mMessageList.size() + PULL_UP ) : SHOW_NUM, CzzMessage.MESSAGE_TYPE_ERGENT);
                    mMessageList.clear();
                    // The list is cleared even when the store returns no rows, but only when rows
                    // come back is the adapter handed the list and the handler notified.
                    if (null != arrNode && arrNode.size() > 0) {
                        for (NodeData nodeData : arrNode) {
                            String strJson = nodeData.getCacheDetail();
                            JSONObject result = null;
                            try {
                                result = new JSONObject(strJson);
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                            CzzMessage czzMessage = CzzMessage.fromJSON(result);
                            czzMessage.setReadstate(nodeData.getReadFlag() ? 1 : 0);
                            mMessageList.add(czzMessage);
                        }
                        mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
                        lastNewsAdapter.setmMessageList(mMessageList);
                        if (null != getActivity())
                            ((CzzApplication) getActivity().getApplication()).getHandler().sendEmptyMessage(CzzApplication.CHANGED_HANDLER);
                    }

                }
            }
        }
    };
}
