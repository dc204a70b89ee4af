/*
 * Shows one kind of app list, either all apps, apps ordered by download count, or the user's own
 * apps, in a pull-to-refresh list that grows six items at a time. GetDataTask delivers the full
 * catalogue, and the page keeps the slice that matches its type. getNewApps fetches updates over
 * the network, stores them through ResponseHelper and broadcasts FRESH_DATA, and each page whose
 * view is alive reloads on that broadcast. Download progress arrives as Handler messages
 * registered with the application per type, and idsMap turns an app id into the list position
 * whose download label shows the percentage.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.CzzAppDetailActivity;
import com.brivotra.beijingserv.activity.adapter.CzzAppAdapter;
import com.brivotra.beijingserv.activity.adapter.holder.AppHolder;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.models.CzzAppList;
import com.brivotra.beijingserv.task.GetAllAppTask;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.Map;

/**
 * 新应用和我的应用界面
 */
public class AppWholeFragment extends SherlockFragment implements PullToRefreshBase.OnRefreshListener<ListView>,
        PullToRefreshBase.OnLastItemVisibleListener {
    private PullToRefreshListView mPullRefreshListView;
    private CzzAppList czzAppList;
    public final static int APP_TYPE_WHOLE = 0;
    public final static int APP_TYPE_HOT = 1;
    public final static int APP_TYPE_MY = 2;
    public final static int APP_COLLECT = 3;
    /**
     * Broadcast action that makes pages reload. The receiver skips it only when the "package_name"
     * extra equals this page's currentPage tag.
     */
    public static final String FRESH_DATA = "App_Fresh_All_Data";
   
    /**
     * Maps app id to its position in the list slice shown last, as filled by freshMap. The
     * progress handler uses it to find the row to update.
     */
    private Map<Integer, Integer> idsMap = new HashMap<Integer, Integer>();
   
    private ListView listview;
    private CzzAppAdapter czzAppAdapter;
    DisplayImageOptions options;
    private int appGetType = APP_TYPE_WHOLE;
    private ProgressBar progressBar;
    private TextView empty_tv;
    /**
     * Page count passed to getListByPage with a page size of 6. It rises only in
     * onLastItemVisible.
     */
    private int loadMorePageNum = 1;// 当前页数
    private String currentPage;  //当前页 的page名称

    /**
     * appGetType is one of the APP_TYPE_* constants. currentPage tags this page so it can skip
     * refresh broadcasts that it sent itself. The type is also kept in the arguments, which the
     * framework hands back to the empty constructor's instance when it recreates the page.
     */
    @SuppressLint("ValidFragment")
    public AppWholeFragment(int appGetType) {
        super();
        this.appGetType = appGetType;
        currentPage = "page_"+appGetType;
        Bundle args = new Bundle();
        args.putInt("appGetType", appGetType);
        setArguments(args);
    }

    public AppWholeFragment() {
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reading the type back from the arguments means an instance recreated through the empty
        // constructor still knows which list to show.
        appGetType = getArguments().getInt("appGetType");
        currentPage = "page_"+appGetType;
    }

    /**
     * Records each app's position, so a slice holding ids 12 and 40 gives 12→0 and 40→1. A null or
     * empty list leaves the map unchanged, and a repeated id keeps its later position.
     */
    private void freshMap(CzzAppList czzAppList) {
        if (czzAppList != null && czzAppList.size() > 0) {
            for (int i = 0; i < czzAppList.size(); i++) {
                idsMap.put(czzAppList.get(i).getAppID(), i);
            }
        }
    }

    private Handler handler = new Handler() {
        @Override
        public void handleMessage(Message message) {
            if (listview != null && idsMap != null) {
                try {
                    // arg1 carries the app id and arg2 the percentage.
                    Integer index = idsMap.get(message.arg1);
                    if (index != null) {
                        // Converts the list position to a child index among the rows on screen;
                        // the +1 steps over one leading child. For example, index 7 with first
                        // visible position 5 gives child 3. A row that is scrolled off gives null
                        // and is skipped.
                        View view = listview.getChildAt(index - listview.getFirstVisiblePosition() + 1);
                        if (view != null) {
                            AppHolder holder = (AppHolder) view.getTag();
                            // The percentage is written only while the download button is
                            // disabled.
                            if (!holder.download.isEnabled()) {
                                holder.download.setText(message.arg2 + "%");
                            }
                        }
                    }
                } catch (Exception e) {
                }
            }
        }
    };

    private BroadcastReceiver freshReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String str = intent.getAction();
            if (TextUtils.isEmpty(str)) {
                return;
            }
            if (str.equals(FRESH_DATA)) {
            	String app_page = intent.getStringExtra("package_name");
            	// This reloads when the extra is missing or names another page. getNewApps
            	// broadcasts without the extra, so its own page reloads too.
            	if(TextUtils.isEmpty(app_page)||(!TextUtils.isEmpty(app_page)&&!app_page.equals(currentPage))){
            		 new GetDataTask().execute();
            	}
               
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Registered here and unregistered in onDestroyView, so each view the page creates holds
        // exactly one registration.
        getActivity().registerReceiver(this.freshReceiver, new IntentFilter(FRESH_DATA));
        View view = inflater.inflate(R.layout.czzapp_pullist_layout, container, false);
        empty_tv = (TextView) view.findViewById(R.id.app_empty_tv);
        if(appGetType == APP_TYPE_MY) empty_tv.setText(R.string.no_my_app_string);
        progressBar = (ProgressBar) view.findViewById(R.id.app_progressbar);
        mPullRefreshListView = (PullToRefreshListView) view.findViewById(R.id.app_pull_refresh_list);
        mPullRefreshListView.setOnRefreshListener(this);
        mPullRefreshListView.setOnLastItemVisibleListener(this);
        // 我的应用不支持下拉刷新
        if (appGetType != APP_TYPE_MY) {
        	mPullRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        } else {
        	mPullRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
        }
        listview = mPullRefreshListView.getRefreshableView();
        options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_app_item_loading)
                .showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
                .cacheOnDisk(true).considerExifParams(true).displayer(new RoundedBitmapDisplayer(20)).build();
        // Tapping the empty text starts a fetch, except on the user's-own-apps page.
        if (appGetType != APP_TYPE_MY) {
            empty_tv.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    getNewApps();
                }
            });
        }

        czzAppAdapter = new CzzAppAdapter(getActivity(), CzzAppList.getListByPage(czzAppList, 6, loadMorePageNum),currentPage,appGetType);
        listview.setAdapter(czzAppAdapter);
        listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, final int position, long id) {
                    // The row id is used as the app id. The detail screen opens only when
                    // PackageHelper.isDown returns false for it.
                    if (!PackageHelper.isDown(getActivity(), (int) id)) {
                        Intent it = new Intent(getActivity(), CzzAppDetailActivity.class);
                        it.putExtra("appID", (int) id);
                        it.putExtra("typeId", appGetType);
                        startActivity(it);
                }
            }
        });

        ((CzzApplication) getActivity().getApplication()).setHandler(handler, appGetType);
        return view;
    };

    @Override
    public void onResume() {
        super.onResume();

    }

    /**
     * Receives the full catalogue and keeps only the part for this page's type. Any other type
     * leaves czzAppList as it was.
     */
    private class GetDataTask extends GetAllAppTask {
        @Override
        public void getAllApps(CzzAppList czzAppList) {
            try {
                // 根据应用类型筛选
                if (appGetType == APP_TYPE_WHOLE) {
                    AppWholeFragment.this.czzAppList = czzAppList;
                } else if (appGetType == APP_TYPE_HOT) {
                    // 热门应用是根据下载量排序
                    AppWholeFragment.this.czzAppList = CzzAppList.orderByCount(czzAppList);
                } else if (appGetType == APP_TYPE_MY) {
                    AppWholeFragment.this.czzAppList = CzzAppList.getMyApps(getSherlockActivity(), czzAppList);
                }
                // 应用loding消失
                if (progressBar.getVisibility() == View.VISIBLE)
                    progressBar.setVisibility(View.GONE);
                // A non-empty result shows the current number of pages and refreshes the
                // id-to-position map from that same slice. Otherwise the empty text replaces the
                // list.
                if (AppWholeFragment.this.czzAppList != null && AppWholeFragment.this.czzAppList.size() > 0) {
                    empty_tv.setVisibility(View.GONE);
                    listview.setVisibility(View.VISIBLE);
                    CzzAppList aList = CzzAppList.getListByPage(AppWholeFragment.this.czzAppList, 6, loadMorePageNum);
                    czzAppAdapter.setCzzAppList(aList);
                    freshMap(aList);

                } else {
                    listview.setVisibility(View.GONE);
                    empty_tv.setVisibility(View.VISIBLE);
                }
            } finally {
                // Runs in finally so the pull indicator stops even when filtering or binding
                // throws.
                mPullRefreshListView.onRefreshComplete();
            }
        }
    }

    /**
     * get new apps;
     */
    public void getNewApps() {
        // Without a network, GetDataTask reloads whatever it can supply, and nothing is fetched.
        if (!NetworkUtils.isNetworkAvailable(getSherlockActivity())) {
            new GetDataTask().execute();
        } else {
            // The stored last-fetch time goes into the request URL.
            String last_time = CzzApplication.manager.getLastTime();
            String url = AppRunInfo.get_apps_url(getSherlockActivity(), last_time);
            RequestParams requestParams = PackageHelper.getParamsByPriority(PackageHelper.Priority_high);
            CzzApplication.httpFresh.send(HttpRequest.HttpMethod.GET, url,requestParams, new RequestCallBack<String>() {
                @Override
                public void onSuccess(ResponseInfo<String> responseInfo) {
                    try {
                        // After the response is stored, FRESH_DATA makes every page reload and
                        // "updateOrgPub" is sent alongside. If anything throws, only the pull
                        // indicator is stopped.
                        ResponseHelper.appResponse(responseInfo.result,getSherlockActivity());
                        getActivity().sendBroadcast(new Intent(FRESH_DATA));
                        getActivity().sendBroadcast(new Intent("updateOrgPub"));
                    } catch (Exception e) {
                        mPullRefreshListView.onRefreshComplete();
                    }
                }
                @Override
                  public void onCancelled() {
                    // Nothing to tell or reload once the page has left its activity.
                    if (getActivity() == null)
                        return;
                    // On a timeout or failure the user sees a toast, and pages still reload from
                    // the data already held.
                    ToastUtils.showToast(getSherlockActivity(), R.string.timeout);
                    getActivity().sendBroadcast(new Intent(FRESH_DATA));
                    mPullRefreshListView.onRefreshComplete();
                }
                @Override
                  public void onFailure(HttpException error, String msg) {
                    if (getActivity() == null)
                        return;
                    ToastUtils.showToast(getSherlockActivity(), R.string.timeout);
                    getActivity().sendBroadcast(new Intent(FRESH_DATA));
                    mPullRefreshListView.onRefreshComplete();
                }
            });
        }

    }

    @Override
    public void onLastItemVisible() {
        // Before the catalogue has loaded there is nothing to page through.
        if (czzAppList == null) {
            return;
        }
        // Asks for one more page. When the adapter already holds as many rows as the full list,
        // the page count is not raised and the "no more" toast shows instead.
        int pageNum = loadMorePageNum + 1;
        CzzAppList cAppList = CzzAppList.getListByPage(czzAppList, 6, pageNum);
        if (czzAppAdapter.getCount() >= czzAppList.size()) {
            ToastUtils.showToast(getSherlockActivity(), R.string.no_more_apps);
        } else {
            loadMorePageNum++;
            czzAppAdapter.setCzzAppList(cAppList);
            freshMap(cAppList);
        }
    }

    @Override
    public void onRefresh(PullToRefreshBase<ListView> refreshView) {
        String label = DateUtils.formatDateTime(getSherlockActivity(), System.currentTimeMillis(),
                DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
        // Update the LastUpdatedLabel
        refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
       // Offline, the toast appears and getNewApps still runs, which then falls back to a reload
       // without fetching.
       if(!NetworkUtils.isNetworkAvailable(getSherlockActivity())){
            ToastUtils.showToast(getSherlockActivity(), R.string.no_network_message);
        }
        getNewApps();
     }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView.
        getActivity().unregisterReceiver(freshReceiver);
    }
}
