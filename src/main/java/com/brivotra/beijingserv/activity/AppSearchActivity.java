/*
 * Searches the app list by text or by organization and shows the matches in pages of six. The
 * search text and org ID arrive as intent extras in onCreate; the org ID also picks the title.
 * Each onResume runs GetDataTask, which filters the list it is given through search and hands the
 * first pages of the result to the adapter. search matches by organization when the text is empty,
 * or by substring over several app fields via isFit and isContained otherwise. Tapping a row opens
 * its detail screen only if the manager still holds that app.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.CzzAppAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.listview.LastItemScrollListener;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;
import com.brivotra.beijingserv.task.GetAllAppTask;
import com.brivotra.beijingserv.util.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 应用搜索
 * 
 */
public class AppSearchActivity extends Activity implements PullToRefreshBase.OnLastItemVisibleListener {
	/**
	 * 保存搜索application字符串
	 */
	public static final String APP_SEARCH = "searchName";
	
	/**
	 * 保存获取到的orgId
	 */
	public static final String ORG_ID = "orgId";
	
	/**
	 * 搜索字段
	 */
	private String searchName;

	/**
	 * 搜索的部门id
	 */
	private int orgId = -1;
	
	private static final String CURRENT_PAGE_NAME = AppSearchActivity.class.getSimpleName();
	private TextView title;
	private ListView listview;
	private Button btnBack;
	private CzzAppAdapter czzAppAdapter;
	private TextView empty_tv;
	private ProgressBar progressBar;
	/**
	 * Full search result; search leaves it null when neither search text nor an org ID was given.
	 */
	private CzzAppList czzAppList;
	/**
	 * 分页变量
	 */
	private int loadMorePageNum = 1;
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// When an extra is absent, searchName stays null and orgId falls back to -1.
		try {
			searchName =	getIntent().getStringExtra(APP_SEARCH);
			orgId =	getIntent().getIntExtra(ORG_ID, -1);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		setContentView(R.layout.czzapplist_layout);
		CzzApplication.addActivity(this);
		
		title = (TextView) findViewById(R.id.tv_app_title);
		// An org ID of -1 keeps the generic query title; otherwise the organization's name from
		// the database is used, with the same generic title if that name is empty.
		if(orgId == -1){
			title.setText("应用查询");
		}else{
			String orgName = BeijingServiceDB.getCzzOrgNameFromDBById(orgId);
			if(!TextUtils.isEmpty(orgName)){
				title.setText(orgName);
			}else{
				title.setText("应用查询");
			}
		}
		
		btnBack = (Button) findViewById(R.id.btn_app_back);
		empty_tv = (TextView)findViewById(R.id.czz_app_empty_tv);
		empty_tv.setText(R.string.no_app_search);
		progressBar = (ProgressBar)findViewById(R.id.app_manager_progressbar);
		listview = (ListView) findViewById(R.id.czz_app_lv);
		options = new DisplayImageOptions.Builder()
		.showImageOnLoading(R.drawable.img_app_item_loading)
		.showImageForEmptyUri(R.drawable.ic_empty)
		.showImageOnFail(R.drawable.ic_error)
		.cacheInMemory(true)
		.cacheOnDisk(true).considerExifParams(true)
		.displayer(new RoundedBitmapDisplayer
				(20))
		.build();
		
		// czzAppList is still unset here; GetDataTask fills the adapter once the search has run.
		czzAppAdapter = new CzzAppAdapter(this, CzzAppList.
				getListByPage(czzAppList, 6, loadMorePageNum));
		listview.setAdapter(czzAppAdapter);
		listview.setOnScrollListener(new LastItemScrollListener(this));
		
		btnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				//结束自己
				onBackPressed();
			}
		});
		
		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> arg0, View arg1, int position, long id) {
				
				// position indexes straight into the full search result, and the bounds check
				// skips anything outside it; the app must also still exist in the manager before
				// its detail screen opens, otherwise a not-exist toast is shown.
				if(position >= 0 && position < czzAppList.size()) {
					CzzApp czzApp = czzAppList.get(position);
					
					CzzApp dbCzzApp = CzzApplication.manager.selectOneApp(czzApp.getAppID());
					
					if (dbCzzApp == null) {
						ToastUtils.showToast(AppSearchActivity.this, R.string.app_not_exist);
					} else {
						Intent it = new Intent(AppSearchActivity.this, CzzAppDetailActivity.class);
						it.putExtra("appID", czzApp.getAppID());
						startActivity(it);
					}
				}
			}
		});
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// The search is run again on each resume against the list the task supplies.
		new GetDataTask().execute();
	}
	
	/**
	 * 获取数据
	 * 
	 */
	private class GetDataTask extends GetAllAppTask{

		@Override
		public void getAllApps(CzzAppList aList) {
			// A null or empty result leads to the empty message and a hidden list in the else
			// branch below.
			czzAppList = search(searchName, orgId, aList);
			
			try {
				//取消进度框
				if(progressBar.getVisibility() == View.VISIBLE){
					progressBar.setVisibility(View.GONE);
				}
				//假设数据不为空
				if(czzAppList != null && czzAppList.size() > 0){
					//显示列表
					listview.setVisibility(View.VISIBLE);
					
					//装配数据
					czzAppAdapter.setCzzAppList(CzzAppList.getListByPage
							(czzAppList, 6, loadMorePageNum));
					empty_tv.setVisibility(View.GONE);
					//通知适配器改变UI
					czzAppAdapter.notifyDataSetChanged();
				}else{
					listview.setVisibility(View.GONE);
					empty_tv.setVisibility(View.VISIBLE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	//查询数据是否是符合要求
	private CzzAppList search(String name, int orgId, CzzAppList aList){
		
		// Rules: with empty text and a valid org ID, only apps of that organization are kept; with
		// empty text and org ID -1, the result is null; with text, the org ID is ignored and isFit
		// decides. If iterating throws, the stack trace is printed and whatever was collected so
		// far is returned.
		CzzAppList rsL = new CzzAppList();
		
		try {
			
			//判断查询字符串是否为空
			if(TextUtils.isEmpty(name)){
				
				//假设部门ID是有效值
				if(orgId != -1){
					
					//遍历所有数据，假设符合要求就要算进去
					for(CzzApp app: aList){
						if(app.getOrganizationID() == orgId)
								rsL.add(app);
					}
				}else{
					rsL = null;
				}
			}else{
				//遍历所有数据，假设符合要求就要算进去
				for(CzzApp app: aList){
					if(isFit(name, app)){
						rsL.add(app);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return rsL;
	}
	
	//判断是否符合要求
	private boolean isFit(String name, CzzApp app){
		
		//依次和应用名称、部门名称、简介、数量、描述比较
		return	isContained(name, app.getAppName())
				|| isContained(name, app.getOrgName())
				|| isContained(name, app.getAppSummary())
				|| isContained(name, app.getCount() + "")
				|| isContained(name, app.getAppDescription());
	}
	
	//判断是否包括
	private boolean isContained(String src, String content){
		boolean res = false;
		
		// A plain case-sensitive substring test; a null field matches nothing.
		res = content != null && content.indexOf(src) != -1;
		
		return res;
	}
	
	@Override
	public void onLastItemVisible() {
		// The next page is fetched first, but loadMorePageNum advances only while the adapter
		// holds fewer rows than the full result; once every result is shown, the no-more toast
		// appears instead.
		int pageNum = loadMorePageNum + 1;
		CzzAppList aList = CzzAppList.getListByPage(czzAppList, 6, pageNum);
		if(czzAppAdapter.getCount() >= czzAppList.size()){
			ToastUtils.showToast(AppSearchActivity.this, R.string.no_more_apps);
		}else{
			loadMorePageNum = loadMorePageNum + 1;
			czzAppAdapter.setCzzAppList(aList);
		}
	}
}
