/*
 * Shows the signed-in user's interaction items in a pull-to-refresh list and opens either
 * InteractCollectActivity or InteractQuestionnaireActivity when a row is tapped. On the first
 * load, a pull-down and a pull-up, a POST goes to the server and the reply is parsed on a worker
 * thread by ResponseHelper.interactCollectResponse. That thread then posts an action code to the
 * handler: 0 for the first load, 1 for refresh, 2 for load more and -1 for failure or no new rows.
 * changeView waits one second and then reloads rows from CzzApplication.collectManager, not from
 * the reply itself. freshListView then reads the paging state (topId, bottomId, rowCount,
 * endPubTime) back from the adapter, and the next request uses it. With no network, the request is
 * skipped and local rows are shown at once.
 */
package com.brivotra.beijingserv.listview;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;

import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.InteractCollectActivity;
import com.brivotra.beijingserv.activity.InteractQuestionnaireActivity;
import com.brivotra.beijingserv.activity.adapter.InteractCollectAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.listview.xlistview.XListView;
import com.brivotra.beijingserv.models.InteractCollection;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.ToastUtils;
import com.tencent.mm.sdk.platformtools.Log;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class InteractCollectListView implements XListView.IXListViewListener{
	
	private XListView listView;
	private Handler handler;
	private Context context;
	private View view;
	private List<InteractCollection> list;
	private long topId=0;// 首页最大的Id
	private long bottomId = 0;// 终页最小的Id号
	private static final int pageCount = 10;// 显示的10条数据
	private int rowCount=0;//显示的数据量
	/**
	 * Read back from the adapter after each reload, then passed to collectManager.getByTime by
	 * freshView.
	 */
	private long endPubTime=0;
	private InteractCollectAdapter adapter;

	public InteractCollectListView(Context context) {
		this.context = context;

		view = LayoutInflater.from(context).inflate(R.layout.interact_collect_listview, null);

		listView = (XListView) view.findViewById(R.id.interact_collect_list_view);

		// 设置 上下拉的可用性
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(true);

		adapter = new InteractCollectAdapter(context, list);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// The no-argument Handler binds to the looper of the thread that builds this view, so
		// results posted from the worker thread in sendRequest are handled on that thread.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				changeView(msg.what);
			}
		};
		
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				
				// A null item, such as a tap on a header or footer row that has no data, shows a
				// toast instead of opening a screen.
				InteractCollection collection = (InteractCollection) parent.getItemAtPosition(position);
				
				if (collection == null) {
					ToastUtils.showToast(context, R.string.no_collection);
				}
				else if(!NetworkUtils.isNetworkAvailable(context)){
					ToastUtils.showToast(context, "请检查网络!");
				}
				else{
					Intent in;
					
					// Only VAL_COLLECT opens the collection screen. Every other type opens the
					// questionnaire screen, and both get the item's serverId.
					if(collection.getType()==InteractCollection.VAL_COLLECT){
						in=new Intent(context, InteractCollectActivity.class);
					}
					else{
						in=new Intent(context, InteractQuestionnaireActivity.class);
					}
					
					in.putExtra("serverId", collection.getServerId());
					context.startActivity(in);
				}
			}
		});
		
		// Runs last, after the adapter, listener and handler exist, because the request callbacks
		// use all three.
		firstEnter();
	}
	
	public View getView(){
		return view;
	}

	@Override
	public void onRefresh() {
		refreshNews();
	}

	@Override
	public void onLoadMore() {
		loadMore();
	}

	/**
	 * Stops both the header and the footer indicator, because one method closes whichever of
	 * refresh or load more was running.
	 */
	private void onFinish() {
		listView.stopRefresh();
		listView.stopLoadMore();
		SimpleDateFormat myFmt = new SimpleDateFormat("yyyy年MM月dd日 HH:mm:ss");
		listView.setRefreshTime(myFmt.format(new Date()));
	}
	
	/**
	 * Must run after list is reassigned. It takes the paging values from what the adapter now
	 * holds, so they always match the rows on screen.
	 */
	private void freshListView(){
		adapter.setCollectionList(list);
		topId=adapter.getTopId();
		bottomId=adapter.getBottomId();
		rowCount = adapter.getCount();
		endPubTime = adapter.getEndPubTime();
	}
	
	public void firstEnter() {
		
		Log.i("yyy", "firstEnter");
		
		if(NetworkUtils.isNetworkAvailable(context)){
			//获取服务器请求
			String url = AppRunInfo.get_collections_url(CzzApplication.user.getId(), -1L, 1);
			// The arguments are -1L and 1 here. refreshNews passes topId and 1, and loadMore
			// passes bottomId and 2.
			sendRequest(url,0);
		}
		else{
			//从首条记录显示下一页数据
			rowCount=rowCount+pageCount;
			// Offline, the first entry grows rowCount from 0 to 10 and shows that many stored rows
			// through loadView.
			changeView(2);
		}	
	}

	public void refreshNews() {
		
		Log.i("yyy", "refreshNews");
		
		if(NetworkUtils.isNetworkAvailable(context)){
			
			String url = AppRunInfo.get_collections_url(CzzApplication.user.getId(), topId, 1);
			sendRequest(url,1);
		}
		else{
			// Offline refresh only re-reads the stored rows newer than endPubTime.
			changeView(1);
		}	
	}
	
	private void loadMore() {
		
		Log.i("yyy", "loadMore");
		
		if(NetworkUtils.isNetworkAvailable(context)){
			String url = AppRunInfo.get_collections_url(CzzApplication.user.getId(), bottomId, 2);
			sendRequest(url,2);
		}
		else{
			//显示数据量加10
			rowCount=rowCount+pageCount;
			changeView(2);
		}	
	}
	
	private void sendRequest(String url,final int action){
		
		Log.i("dev_trace", "url = "+url);
		
		CzzApplication.httpFresh.send(HttpRequest.HttpMethod.POST, url, PackageHelper.getParamsByPriority(PackageHelper.Priority_high), new RequestCallBack<String>() {

			@Override
			public void onSuccess(final ResponseInfo<String> info) {

				// Parsing runs off the callback thread, and only handler messages touch the view.
				new Thread(new Runnable(){
					@Override
					public void run() {
						
						Log.i("yy", info.result);
						
						int num = ResponseHelper.interactCollectResponse(info.result);
						
						// rowCount grows only for the first load and load more, so getByNum reads
						// the extra rows. For example, rowCount 10 and num 10 give 20. Refresh
						// reads by time and leaves rowCount unchanged.
						if(num>0){
							if(action==2||action==0){
								rowCount=rowCount+num;
							}
							handler.sendEmptyMessage(action);
						}
						else{
							// Zero or fewer parsed rows send -1, which changeView treats like a
							// refresh, so the indicators still stop.
							handler.sendEmptyMessage(-1);
						}
					}
				}).start();
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// On the first load a failure makes no toast, but -1 is still sent so the loading
				// indicator stops.
				if (action != 0) {
					ToastUtils.showToast(context, R.string.timeout);
				}
				handler.sendEmptyMessage(-1);
			}
			
			@Override
			public void onCancelled() {
				
				if (action != 0) {
					ToastUtils.showToast(context, R.string.timeout);
				}
				handler.sendEmptyMessage(-1);
				super.onCancelled();
			}
		});
	}
	
	private void changeView(final int action){
		// The one-second delay runs on the handler's thread. Any exception thrown while reloading
		// is caught, so the list then stays as it was.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				try {
					switch (action) {
					case 0:
						initView();
						break;
					case 1:
						freshView();
						break;
					case 2:
						loadView();
						break;
					// Handles -1 from failed or empty requests by re-reading the stored rows newer
					// than endPubTime.
					default:
						freshView();
						break;
					}
				} catch (Exception e) {
					
				}
			}
		}, 1000);
	}
	
	private void initView(){
		// Reads the first rowCount stored rows. After the first load this is the number of rows
		// the server reply added.
		list = CzzApplication.collectManager.getByNum(rowCount);
		
		freshListView();
		onFinish();
	}
	
	public void freshView(){
		
		list = CzzApplication.collectManager.getByTime(endPubTime);
		
		freshListView();
		onFinish();
	}
	
	//这里加载显示新的数据列数
	private void loadView() {
		//取出首条数据，当前rowCount显示行数，写入适配器，调用方法
		list = CzzApplication.collectManager.getByNum(rowCount);
		
		freshListView();
		
		onFinish();
	}
}
