/*
 * Shows a paged list of collection items, filtered either by a participation flag or by an item
 * type, both read from the launching Intent. onCreate sets the title and list, then changeView
 * posts the first load on a Handler with a one-second delay. Each load asks
 * CzzApplication.collectManager for the current row count plus one page. freshListView then pushes
 * the result into the adapter and reads back rowCount and endPubTime for the next request. Pulling
 * up the list runs onLoadMore, which loads the next page the same way. Tapping a row opens the
 * collect or questionnaire detail screen for that item's serverId.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.InteractCollectAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.listview.xlistview.XListView;
import com.brivotra.beijingserv.models.InteractCollection;
import com.brivotra.beijingserv.util.ToastUtils;

import java.util.List;

public class InteractCollectSearchActivity extends Activity implements
		XListView.IXListViewListener {
	private TextView empty_tv;
	private ProgressBar progressbar;
	/**
	 * Page size: each load requests rowCount + pageCount rows, which is the whole list so far plus
	 * one more page, not just the new page.
	 */
	private static final int pageCount = 10;
	private int isParticipate;
	private int type;
	/**
	 * Set only by freshListView, from the adapter's count after each load, so it tracks what the
	 * list actually shows.
	 */
	private int rowCount = 0;
	private Button btnBack;
	private List<InteractCollection> list;
	private InteractCollectAdapter adapter;
	/**
	 * Publish-time cutoff taken from the adapter; freshView queries by this time instead of by row
	 * count.
	 */
	private long endPubTime = 0;
	private Handler handler;
	private XListView listView;
	private RelativeLayout layout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interact_collect_search_listview);
		CzzApplication.addActivity(this);

		// -1 means the extra was absent. isParticipate is checked before type both here and in
		// every query, so when both extras are present the participation filter wins.
		isParticipate = getIntent().getIntExtra("isParticipate", -1);
		type = getIntent().getIntExtra("type", -1);
		// 判断是否是参与
		TextView tvTitle = (TextView) this.findViewById(R.id.result_title);
		if (isParticipate == 1) {
			tvTitle.setText(R.string.search_participate);
		}
		// 判断是否是未参与
		else if (isParticipate == 0) {
			tvTitle.setText(R.string.search_no_participate);
		}
		// 征集类型
		else if (type == 0) {
			tvTitle.setText(R.string.search_collect);
		}
		// 问卷类型
		else if (type == 1) {
			tvTitle.setText(R.string.search_questionnaire);
		}

		btnBack = (Button) this.findViewById(R.id.btn_back);
		empty_tv = (TextView) this.findViewById(R.id.empty_tv);
		progressbar = (ProgressBar) this.findViewById(R.id.progressbar);

		btnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				InteractCollectSearchActivity.this.finish();
			}
		});

		listView = (XListView) this
				.findViewById(R.id.interact_collect_list_view);
		listView.setPullLoadEnable(true);
		listView.setPullRefreshEnable(false);
		// list is still null at this point; the adapter receives real data later through
		// setCollectionList in freshListView.
		adapter = new InteractCollectAdapter(this, list);
		listView.setAdapter(adapter);
		listView.setXListViewListener(this);
		// The Handler must exist before changeView(0), because changeView posts on it. The first
		// load runs after a 1000 ms delay, with the progress bar visible until then.
		handler = new Handler();
		changeView(0);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int pos,
					long id) {
				InteractCollection bean = (InteractCollection) parent
						.getItemAtPosition(pos);

				// getItemAtPosition returned no item for this row, so a toast is shown instead of
				// opening a screen.
				if (bean == null) {
					ToastUtils.showToast(InteractCollectSearchActivity.this,
							R.string.no_collection);
				} else {
					Intent intent = null;
					// VAL_COLLECT opens the collect detail screen; any other type opens the
					// questionnaire screen. Both screens receive only the serverId.
					if (bean.getType() == InteractCollection.VAL_COLLECT) {
						intent = new Intent(InteractCollectSearchActivity.this,
								InteractCollectActivity.class);
					} else {
						intent = new Intent(InteractCollectSearchActivity.this,
								InteractQuestionnaireActivity.class);
					}
					intent.putExtra("serverId", bean.getServerId());
					startActivity(intent);
				}
			}
		});
	}

	@Override
	public void onRefresh() {
	}

	@Override
	public void onLoadMore() {
		// Action 2 runs loadView after the one-second delay in changeView.
		changeView(2);
	}

	/**
	 * Replaces the adapter's contents with list, then reads back count and end publish time, so
	 * the next count-based or time-based query continues from what is shown.
	 */
	private void freshListView() {
		adapter.setCollectionList(list);
		rowCount = adapter.getCount();
		endPubTime = adapter.getEndPubTime();
	}

	// 停止刷新或加载动作
	private void onFinish() {
		listView.stopLoadMore();
	}

	// 延迟1秒执行对应动作：0初始化，1刷新，2加载更多
	private void changeView(final int action) {
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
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
				default:
					initView();
					break;
				}
			}
		}, 1000);
	}

	// 初始化页面
	private void initView() {
		// 是否参与
		if (isParticipate != -1) {
			// Example: on the first load rowCount is 0, so 10 rows are requested; if 10 come back,
			// rowCount becomes 10.
			list = CzzApplication.collectManager.getByNum(rowCount + pageCount,
					isParticipate);
		}
		// 按类型
		else if (type != -1) {
			list = CzzApplication.collectManager.getByNumAndType(rowCount
					+ pageCount, type);
		}

		progressbar.setVisibility(View.GONE);
		// A null list (neither filter set, or the manager returned null) and an empty list both
		// show the empty text.
		if (list == null || list.size() <= 0) {
			empty_tv.setVisibility(View.VISIBLE);
		} else {
			// When at least a full page came back (for example 10 of 10 requested), pull-up
			// loading stays enabled so more rows can be fetched.
			listView.setVisibility(View.VISIBLE);
			// 不少于Count,则开启上拉设置
			if (list.size() >= rowCount + pageCount) {
				listView.setPullLoadEnable(true);
			}
			freshListView();
		}
		// Stops the load-more indicator whether or not any rows were found.
		onFinish();
	}

	public void freshView() {
		// 是否参与
		if (isParticipate != -1) {
			// Fetches by the stored endPubTime rather than by a row count.
			list = CzzApplication.collectManager.getByTime(endPubTime,
					isParticipate);
		}
		// 按类型
		else if (type != -1) {
			list = CzzApplication.collectManager.getByTimeAndType(endPubTime,
					type);
		}
		freshListView();

		onFinish();
	}

	// 获取更多服务数据
	private void loadView() {
		// 是否参与
		if (isParticipate != -1) {
			list = CzzApplication.collectManager.getByNum(rowCount + pageCount,
					isParticipate);
		}
		// 按类型
		else if (type != -1) {
			list = CzzApplication.collectManager.getByNumAndType(rowCount
					+ pageCount, type);
		}

		// 小于Count,则取消上拉设置
		if (list.size() < rowCount + pageCount) {
			// Example: rowCount 10, so 20 rows are requested; only 14 come back, 14 < 20, so there
			// is nothing more and pull-up loading is turned off.
			listView.setPullLoadEnable(false);
		}
		freshListView();
		onFinish();
	}
}
