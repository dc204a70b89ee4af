/*
 * Lists the user's collected apps in pages of six, lets the user select some in an edit mode and
 * uncollect them, and shows download progress on visible rows. Each onResume runs GetDataTask,
 * which reads the stored apps from CzzApplication.manager into czzAppList, hands the loaded pages
 * to the adapter and records app-ID-to-row positions in idsMap. Reaching the last row loads one
 * more page and extends idsMap. The Handler registered with the application receives progress
 * messages and finds the row through idsMap. Deleting removes apps from both the adapter's list
 * and czzAppList, then rebuilds idsMap.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.CzzAppAdapter;
import com.brivotra.beijingserv.activity.adapter.holder.AppHolder;
import com.brivotra.beijingserv.activity.fragment.AppWholeFragment;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.listview.LastItemScrollListener;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;
import com.brivotra.beijingserv.task.GetAllAppTask;
import com.brivotra.beijingserv.util.ToastUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.display.RoundedBitmapDisplayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

public class AppCollectActivity extends Activity implements PullToRefreshBase.OnLastItemVisibleListener,
		View.OnClickListener {
	/**
	 * Full list of stored apps read by GetDataTask; the adapter holds only the pages loaded so
	 * far, and deletions remove entries from both.
	 */
	private CzzAppList czzAppList;
	private static final String CURRENT_PAGE_NAME = AppCollectActivity.class.getSimpleName();
	private TextView title;
	private ListView listview;
	private Button btnBack;
	private CzzAppAdapter czzAppAdapter;
	private TextView empty_tv;
	private ProgressBar progressBar;
	private ImageView iv_all;
	private ImageView iv_del;
	private TextView tv_edit;
	private LinearLayout ll_bottom;
	private boolean isAllSelect;
	/**
	 * Maps each app ID to its row index in the adapter's list so a progress message can find its
	 * row; the Handler reads it and freshMap fills it.
	 */
	private Map<Integer, Integer> idsMap = new HashMap<Integer, Integer>();
	/**
	 * 分页变量
	 */
	private int loadMorePageNum = 1;
	DisplayImageOptions options;

	/**
	 * Puts index i for each app's ID, so a duplicate ID keeps the later index; a null or empty
	 * list leaves the map unchanged. Nothing is ever removed here, so a caller whose rows have
	 * shifted clears the map first.
	 */
	private void freshMap(CzzAppList apps) {
		if (apps != null && apps.size() > 0) {
			for (int i = 0; i < apps.size(); i++) {
				idsMap.put(apps.get(i).getAppID(), i);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.czzapplist_layout);
		title = (TextView) findViewById(R.id.tv_app_title);
		tv_edit = (TextView) findViewById(R.id.tv_edit);
		btnBack = (Button) findViewById(R.id.btn_app_back);
		ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
		iv_all = (ImageView) findViewById(R.id.iv_all);
		iv_del = (ImageView) findViewById(R.id.iv_del);
		empty_tv = (TextView) findViewById(R.id.czz_app_empty_tv);
		empty_tv.setText(R.string.no_app_collect);
		progressBar = (ProgressBar) findViewById(R.id.app_manager_progressbar);
		title.setText(R.string.title_app_collect);
		listview = (ListView) findViewById(R.id.czz_app_lv);
		options = new DisplayImageOptions.Builder().showImageOnLoading(R.drawable.img_app_item_loading)
				.showImageForEmptyUri(R.drawable.ic_empty).showImageOnFail(R.drawable.ic_error).cacheInMemory(true)
				.cacheOnDisk(true).considerExifParams(true)
				.displayer(new RoundedBitmapDisplayer(20)).build();

		// czzAppList is still unset at this point; the adapter gets its real data from GetDataTask
		// in onResume.
		czzAppAdapter = new CzzAppAdapter(this, CzzAppList.getListByPage(czzAppList, 6, loadMorePageNum),
				CURRENT_PAGE_NAME, AppWholeFragment.APP_COLLECT);
		listview.setAdapter(czzAppAdapter);
		listview.setOnScrollListener(new LastItemScrollListener(this));

		listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, final long id) {
				// The row id is used as the app ID; the detail screen opens only when
				// PackageHelper.isDown returns false for it, and it receives APP_COLLECT as its
				// type id.
				if (!PackageHelper.isDown(getApplicationContext(), (int)id)) {
					Intent it = new Intent(getApplicationContext(),
							CzzAppDetailActivity.class);
					it.putExtra("appID", (int)id);
					it.putExtra("typeId", AppWholeFragment.APP_COLLECT);
					startActivity(it);
				}
			}
		});
		btnBack.setOnClickListener(this);
		tv_edit.setOnClickListener(this);
		iv_all.setOnClickListener(this);
		iv_del.setOnClickListener(this);
		tv_edit.setVisibility(View.VISIBLE);

		((CzzApplication) getApplicationContext()).setHandler(handler, AppWholeFragment.APP_COLLECT);
	}

	@Override
	public void onClick(View view) {
		switch (view.getId()) {
		case R.id.btn_app_back:
			onBackPressed();
			break;
		case R.id.tv_edit:
			// Edit mode is on while the bottom bar is visible; turning it off restores the edit
			// label and hides the bar and checkboxes, turning it on shows both and relabels the
			// button with is_negative.
			if (ll_bottom.getVisibility() == View.VISIBLE) {
				tv_edit.setText(R.string.edit);
				ll_bottom.setVisibility(View.GONE);
				czzAppAdapter.setShowCheckBox(false);
			} else {
				tv_edit.setText(R.string.is_negative);
				ll_bottom.setVisibility(View.VISIBLE);
				czzAppAdapter.setShowCheckBox(true);
			}
			break;
		case R.id.iv_all:
			// One flag flips on each tap, so taps alternate between selecting and clearing every
			// row the adapter holds.
			isAllSelect = !isAllSelect;
			czzAppAdapter.setAllSelect(isAllSelect);
			break;

		case R.id.iv_del:
			// In this dialog the button labelled is_positive performs the uncollect, while the one
			// labelled is_negative only dismisses.
			new AlertDialog.Builder(AppCollectActivity.this).setTitle(R.string.string_promp)
					.setMessage(R.string.confirm_cancel_collect)
					.setNegativeButton(R.string.is_positive, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Goes through the iterator so selected apps can be removed from the
							// adapter's list during the loop; each one is also uncollected in the
							// manager first, and dropped from the full list the next pages come from.
							for (Iterator<CzzApp> iterator = czzAppAdapter.getCzzAppList().iterator(); iterator
									.hasNext();) {
								CzzApp app = iterator.next();
								if (app.isSelect()) {
									CzzApplication.manager.collect(app.getAppID(), false);
									iterator.remove();
									czzAppList.remove(app);
								}
							}
							czzAppAdapter.notifyDataSetChanged();
							// The rows moved up, so the progress map is built again from what is left.
							idsMap.clear();
							freshMap(czzAppAdapter.getCzzAppList());
							if (czzAppAdapter.getCount() <= 0) {
								listview.setVisibility(View.GONE);
								empty_tv.setVisibility(View.VISIBLE);
								tv_edit.setVisibility(View.GONE);
							}
						}
					}).setPositiveButton(R.string.is_negative, new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					}).show();
			break;
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// The data is reloaded on every resume, so collections changed on other screens show up
		// when the user comes back.
		new GetDataTask().execute();
	}

	/**
	 * 获取数据
	 * 
	 */
	private class GetDataTask extends GetAllAppTask {

		@Override
		public void getAllApps(CzzAppList appList) {
			// The task's appList argument is not used; the stored apps come from the manager.
			// loadMorePageNum is kept across reloads, so the same page number is requested again.
			czzAppList = CzzApplication.manager.selectStoredApps();
			try {
				if (progressBar.getVisibility() == View.VISIBLE) {
					progressBar.setVisibility(View.GONE);
				}
				if (czzAppList != null && czzAppList.size() > 0) {
					empty_tv.setVisibility(View.GONE);
					listview.setVisibility(View.VISIBLE);
					tv_edit.setVisibility(View.VISIBLE);
					CzzAppList aL = CzzAppList.getListByPage(czzAppList, 6, loadMorePageNum);
					czzAppAdapter.setCzzAppList(aL);
					freshMap(aL);
				} else {
					listview.setVisibility(View.GONE);
					empty_tv.setVisibility(View.VISIBLE);
					tv_edit.setVisibility(View.GONE);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Registered with the application under APP_COLLECT in onCreate; arg1 carries an app ID and
	 * arg2 a percentage written on that row's download button.
	 */
	private Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if (listview != null) {
				if (idsMap != null) {
					try {
						Integer index = idsMap.get(msg.arg1);
						if (index == null)
							return;
						// Only visible rows have child views, so the adapter index is shifted by
						// the first visible position: index 7 with first visible position 5 gives
						// child 2, while a row scrolled off screen gives null and is skipped.
						View item = listview.getChildAt(index - listview.getFirstVisiblePosition());
						if (item != null) {
							AppHolder holder = (AppHolder) item.getTag();
							// Only a disabled download button gets the percentage text, and any
							// exception while updating the row is swallowed.
							if (!holder.download.isEnabled())
								holder.download.setText(msg.arg2 + "%");
						}
					} catch (Exception e) {
					}
				}
			}
		}
	};

	@Override
	public void onLastItemVisible() {
		// The next page is fetched before the size check, but loadMorePageNum advances only when
		// the adapter holds fewer rows than czzAppList; with 14 stored apps and 12 shown, page 3
		// is loaded, and once 14 are shown the no-more toast appears instead.
		int pageNum = loadMorePageNum + 1;
		CzzAppList aList = CzzAppList.getListByPage(czzAppList, 6, pageNum);
		if (czzAppAdapter.getCount() >= czzAppList.size()) {
			ToastUtils.showToast(AppCollectActivity.this, R.string.no_more_apps);
		} else {
			loadMorePageNum = loadMorePageNum + 1;
			czzAppAdapter.setCzzAppList(aList);
			freshMap(aList);
		}
	}
}
