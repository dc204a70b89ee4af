/*
 * Shows a paged list of apps that have updates and opens a detail screen in update mode for the
 * tapped app. Each onResume runs GetDataTask. Its getAllApps callback replaces czzAppList with the
 * result of PackageHelper.getUpdateApps, then hands the adapter the slice for loadMorePageNum and
 * switches between the progress bar, the list and the empty text. onLastItemVisible advances the
 * page six items at a time, and the click listener reads the same shared czzAppList. Unlike the
 * uninstall screen, the detail screen is started without waiting for a result.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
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
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.listview.LastItemScrollListener;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;
import com.brivotra.beijingserv.task.GetAllAppTask;
import com.brivotra.beijingserv.util.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

/**
 * 应用程序更新界面
 * 
 */
public class AppUpdateActivity extends Activity implements
		PullToRefreshBase.OnLastItemVisibleListener {
	/** 当前页面名称,为类名 */
	private static final String CURRENT_PAGE_NAME = AppUpdateActivity.class
			.getSimpleName();

	// 界面元素
	private Button btnBack;
	private TextView title;
	private ListView listview;
	private CzzAppAdapter czzAppAdapter;
	/**
	 * Set only by GetDataTask, and null before its first result arrives.
	 */
	private CzzAppList czzAppList;
	private ProgressBar progressBar;
	private TextView empty_tv;
	/**
	 * One-based page number for getListByPage with a page size of 6. It is raised only in
	 * onLastItemVisible and is kept across reloads.
	 */
	private int loadMorePageNum = 1;
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.czzapplist_layout);

		title = (TextView) findViewById(R.id.tv_app_title);
		btnBack = (Button) findViewById(R.id.btn_app_back);
		empty_tv = (TextView) findViewById(R.id.czz_app_empty_tv);
		empty_tv.setText(R.string.no_app_update);
		progressBar = (ProgressBar) findViewById(R.id.app_manager_progressbar);
		
		title.setText(R.string.title_app_update);

		listview = (ListView) findViewById(R.id.czz_app_lv);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_app_item_loading)
																													// resource
																													// or
																													// drawable
				.showImageForEmptyUri(R.drawable.ic_empty)
																													// resource
																													// or
																													// drawable
				.showImageOnFail(R.drawable.ic_error) // resource or drawable
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();

		// The adapter is created in update mode. Its rows are replaced through setCzzAppList once
		// the task delivers data.
		czzAppAdapter = new CzzAppAdapter(AppUpdateActivity.this,
				CzzAppList.getListByPage(czzAppList,
						6,loadMorePageNum), CzzAppAdapter.FLAG_UPDATE);
		listview.setAdapter(czzAppAdapter);
		// Reaching the last row calls onLastItemVisible on this activity.
		listview.setOnScrollListener(new LastItemScrollListener(this));

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Positions outside the full czzAppList are ignored. With 4 apps, position 4 does
				// nothing.
				if (position < 0 || position >= czzAppList.size()) {
					return;
				}
				// 获取APP详情
				CzzApp czzApp = czzAppList.get(position);
				// If CzzApplication.manager has no record for the app, a toast is shown instead of
				// opening the detail screen.
				if (CzzApplication.manager.selectOneApp(czzApp.getAppID()) == null) {
					ToastUtils.showToast(AppUpdateActivity.this,
							R.string.app_not_exist);
					return;
				}
				Intent it = new Intent(AppUpdateActivity.this,
						CzzAppDetailActivity.class);
				it.putExtra("appID", czzApp.getAppID());
				it.putExtra("appType", CzzAppDetailActivity.APP_TYPE_UPDATE);
				// Started plainly rather than for a result, so this screen learns of changes only
				// through the reload in onResume.
				startActivity(it);
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUpdateActivity.this.onBackPressed();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		// A fresh task runs on each resume, so apps updated from the detail screen drop out of the
		// list when the user comes back.
		new GetDataTask().execute();
	}


	/**
	 * 获取数据任务
	 * 
	 */
	private class GetDataTask extends GetAllAppTask {
		@Override
		public void getAllApps(CzzAppList appList) {
			// The task's list is passed through PackageHelper.getUpdateApps, and the result
			// replaces czzAppList for the click and paging handlers.
			czzAppList = PackageHelper.getUpdateApps(
					getApplicationContext(), appList);
			try {
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.GONE);
				}

				// Null or empty means there is nothing to update, so only the empty text is shown.
				if (czzAppList != null && czzAppList.size() > 0) {
					listview.setVisibility(View.VISIBLE);
					czzAppAdapter.setCzzAppList(CzzAppList.getListByPage(
							czzAppList, 6,
							loadMorePageNum));
					empty_tv.setVisibility(View.GONE);

				} else {
					listview.setVisibility(View.GONE);
					empty_tv.setVisibility(View.VISIBLE);
				}

			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	@Override
	public void onLastItemVisible() {
		int pn = loadMorePageNum + 1;
		CzzAppList appList = CzzAppList.getListByPage(czzAppList,
				6, pn);
		// The adapter's row count is compared with the full list size. Once every app is shown,
		// the no-more toast appears and the page number stays.
		if (czzAppAdapter.getCount() >= czzAppList.size()) {
			ToastUtils.showToast(this, R.string.no_more_apps);
		} else {
			loadMorePageNum++;
			czzAppAdapter.setCzzAppList(appList);
		}
	}
}
