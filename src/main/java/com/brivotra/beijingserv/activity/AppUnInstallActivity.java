/*
 * Shows a paged list of installed apps that can be uninstalled, opens a detail screen for the
 * tapped app, and afterwards offers to delete that app's downloaded package file. Each onResume
 * runs GetDataTask. Its getAllApps callback stores the result of AppPackageHelper.getInstalledApps
 * in czzAppList, hands the adapter the slice for loadMorePageNum, and switches between the
 * progress bar, the list and the empty text. onLastItemVisible advances the page six items at a
 * time, and the item click listener reads the same shared czzAppList. The detail screen is started
 * with REQUEST_CODE, and onActivityResult acts only when it returns RESULT_CODE.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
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
import com.brivotra.beijingserv.helper.AppPackageHelper;
import com.brivotra.beijingserv.helper.ImageHelper;
import com.brivotra.beijingserv.listview.LastItemScrollListener;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;
import com.brivotra.beijingserv.task.GetAllAppTask;
import com.brivotra.beijingserv.util.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.io.File;

/**
 * 应用卸载列表界面
 */
public class AppUnInstallActivity extends Activity implements
		PullToRefreshBase.OnLastItemVisibleListener {
	/** 当前页面名称,为类名 */
	private static final String CURRENT_PAGE_NAME = AppUnInstallActivity.class
			.getSimpleName();
	private TextView title;
	private ListView listview;
	private Button btnBack;

	/**
	 * Full list from the latest GetDataTask run, read by the click and paging handlers. It stays
	 * null until the first run stores a result, so the adapter built in onCreate starts from
	 * getListByPage of a null list.
	 */
	private CzzAppList czzAppList;
	private ProgressBar progressBar;
	private CzzAppAdapter czzAppAdapter;
	private TextView empty_tv;
	/**
	 * One-based page number passed to getListByPage with a page size of 6. Only onLastItemVisible
	 * raises it and nothing resets it, so a refresh on resume keeps the page the user had scrolled
	 * to.
	 */
	private int loadMorePageNum = 1;
	/**
	 * The detail screen is started with 291, and onActivityResult handles the reply only when both
	 * this code and RESULT_CODE match.
	 */
	public static final int REQUEST_CODE = 291;
	public static final int RESULT_CODE = 564;
	/**
	 * Extra key under which the detail screen returns the uninstalled app's id. A missing key
	 * reads as -1.
	 */
	public static final String APP_UNINSTALL_FOR_RESULT = "unInstall";
	DisplayImageOptions options;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.czzapplist_layout);

		title = (TextView) findViewById(R.id.tv_app_title);
		title.setText(R.string.title_app_uninstall);

		btnBack = (Button) findViewById(R.id.btn_app_back);
		empty_tv = (TextView) findViewById(R.id.czz_app_empty_tv);
		empty_tv.setText(R.string.no_app_uninstall);
		progressBar = (ProgressBar) findViewById(R.id.app_manager_progressbar);
		listview = (ListView) findViewById(R.id.czz_app_lv);

		options = new DisplayImageOptions.Builder()
				.showImageOnLoading(R.drawable.img_app_item_loading)
				// resource or drawable
				.showImageForEmptyUri(R.drawable.ic_empty)
				// resource or drawable
				.showImageOnFail(R.drawable.ic_error) // resource or drawable
				.cacheInMemory(true).cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();

		// The adapter runs in uninstall mode and starts with the first page slice. The real data
		// arrives later through setCzzAppList in GetDataTask.
		czzAppAdapter = new CzzAppAdapter(AppUnInstallActivity.this,
				CzzAppList.getListByPage(czzAppList,
						6, loadMorePageNum),
						CzzAppAdapter.FLAG_UNINSTALL);
		listview.setAdapter(czzAppAdapter);
		// This activity is the OnLastItemVisibleListener, so scrolling to the bottom calls
		// onLastItemVisible.
		listview.setOnScrollListener(new LastItemScrollListener(this));

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// The position is checked against the full czzAppList. With 10 apps, position 10
				// returns without doing anything.
				if (position < 0 || position >= czzAppList.size()) {
					return;
				}
				// 获取APP详情
				CzzApp czzApp = czzAppList.get(position);
				// The app must also be known to CzzApplication.manager. If it is not, a toast is
				// shown and no screen opens.
				if (CzzApplication.manager.selectOneApp(czzApp.getAppID()) == null) {
					ToastUtils.showToast(AppUnInstallActivity.this,
							R.string.app_not_exist);
					return;
				}
				Intent it = new Intent(AppUnInstallActivity.this,
						CzzAppDetailActivity.class);
				it.putExtra("appID", czzApp.getAppID());
				it.putExtra("appType", CzzAppDetailActivity.APP_TYPE_UNINSTALL);
				// Started for a result so the detail screen can report an uninstall back through
				// RESULT_CODE and APP_UNINSTALL_FOR_RESULT.
				startActivityForResult(it, REQUEST_CODE);
			}
		});
		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUnInstallActivity.this.onBackPressed();
			}
		});
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Any exception in this block is caught and ignored, and the prompt is simply not shown.
		// Examples are a null data Intent or selectOneApp returning null.
		try {
			if (resultCode == RESULT_CODE && requestCode == REQUEST_CODE) {
				Bundle b = data.getExtras();
				int appId = b.getInt(APP_UNINSTALL_FOR_RESULT, -1);
				CzzApp czzApp = CzzApplication.manager.selectOneApp(appId);
				// An empty cached path means no package file is known for the app's attachment, so
				// no prompt is shown.
				String absoluteFilePath = CzzApplication.cacheFile
						.getPathByUrl(czzApp.getAttachment());
				if (TextUtils.isEmpty(absoluteFilePath)) {
					return;
				}
				final File file = new File(absoluteFilePath);
				// The prompt appears only if the file exists on disk and ImageHelper.isExist also
				// reports the path.
				if (file.exists() && ImageHelper.isExist(absoluteFilePath)) {
					// The button labelled 取消 only dismisses the dialog. The one labelled 确定
					// deletes the package file, and the result of delete is not checked.
					new AlertDialog.Builder(this).setTitle("提示")
							.setMessage("是否删除<" + czzApp.getAppName() + ">的安装包")
							.setPositiveButton("取消", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							})
							.setNegativeButton("确定", new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									file.delete();
								}
							}).show();
				}
			}
		} catch (Exception e) {
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The list is reloaded on every resume, so returning from the detail screen after an
		// uninstall shows the current state.
		new GetDataTask().execute();
	}

	/**
	 * 获取数据任务
	 * 
	 */
	private class GetDataTask extends GetAllAppTask {
		@Override
		public void getAllApps(CzzAppList appList) {
			// The task's list is passed through AppPackageHelper.getInstalledApps with the
			// application context. The result replaces czzAppList before the views are updated.
			czzAppList = AppPackageHelper.getInstalledApps(
					getApplicationContext(), appList);
			try {
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.GONE);
				}

				// A null or empty result hides the list and shows the empty text instead.
				if (czzAppList != null && czzAppList.size() > 0) {
					listview.setVisibility(View.VISIBLE);
					// The list is re-sliced with the current loadMorePageNum, so the page the user
					// reached survives a reload.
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
		// Example: with 20 apps and 20 rows already in the adapter, the no-more toast shows and
		// the page number stays put. With fewer rows, the page number advances by one and the
		// adapter gets that slice.
		int pn = loadMorePageNum + 1;
		CzzAppList appList = CzzAppList.getListByPage(czzAppList,
				6, pn);
		if (czzAppAdapter.getCount() >= czzAppList.size()) {
			ToastUtils.showToast(this, R.string.no_more_apps);
		} else {
			loadMorePageNum++;
			czzAppAdapter.setCzzAppList(appList);
		}
	}
}
