/*
 * Extends ListView with a pull-down refresh header and a load-more footer, both added in the
 * constructor as non-selectable rows. onTouchEvent tracks the finger to resize the header by half
 * the drag and starts a refresh when the finger is released past refreshHeight. A long upward drag
 * that ends at the last row starts load-more, and tapping the footer text does too. The refreshing
 * and loading flags block repeat callbacks until the owner calls stopRefresh or stopLoadMore, and
 * a listener must be set first, since both paths call it directly.
 */
package com.brivotra.beijingserv.listview.xlistview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.util.DensityUtil;

/**
 * 下拉刷新、上拉（或点击底部）加载更多的ListView。
 * 第0行是刷新头，最后一行是加载更多的底部，这两行的 getItemAtPosition 为null。
 */
public class XListView extends ListView {

	public interface IXListViewListener {
		void onRefresh();

		void onLoadMore();
	}

	private IXListViewListener listener;
	private View header;
	private TextView headerHint;
	private TextView headerTime;
	private TextView footerHint;
	/**
	 * Both flags default to false: pulling does nothing until setPullRefreshEnable(true), and
	 * load-more needs setPullLoadEnable(true).
	 */
	private boolean enableRefresh;
	private boolean enableLoad;
	private boolean refreshing;
	private boolean loading;
	/**
	 * Current header height in pixels, never negative; the header's layout height is this value
	 * but at least 1.
	 */
	private int headerHeight;
	/** 下拉超过这个高度松开就刷新 */
	private int refreshHeight;
	/**
	 * lastY gives per-move deltas for resizing the header; downY is the press point, used on
	 * release to measure the total upward drag.
	 */
	private float lastY;
	private float downY;

	public XListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		// 60 dp converted to pixels, so the trigger distance has the same physical length at every
		// screen density.
		refreshHeight = DensityUtil.dip2px(context, 60);
		header = View.inflate(context, R.layout.xlistview_header, null);
		headerHint = (TextView) header.findViewById(R.id.xlistview_header_hint);
		headerTime = (TextView) header.findViewById(R.id.xlistview_header_time);
		// Collapses the header before it is added, so the list starts with the header hidden.
		setHeaderHeight(0);
		// With null data and isSelectable false, header and footer are not clickable items, and
		// getItemAtPosition returns null for them.
		addHeaderView(header, null, false);
		View footer = View.inflate(context, R.layout.xlistview_footer, null);
		footerHint = (TextView) footer.findViewById(R.id.xlistview_footer_hint);
		footerHint.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				startLoadMore();
			}
		});
		addFooterView(footer, null, false);
	}

	public void setPullRefreshEnable(boolean enable) {
		enableRefresh = enable;
	}

	public void setPullLoadEnable(boolean enable) {
		enableLoad = enable;
		footerHint.setVisibility(enable ? VISIBLE : GONE);
	}

	public void setXListViewListener(IXListViewListener listener) {
		this.listener = listener;
	}

	/**
	 * Called by the owner when its refresh ends; clears the flag so a new pull can start, and
	 * collapses the header.
	 */
	public void stopRefresh() {
		refreshing = false;
		headerHint.setText(R.string.xlistview_header_hint_normal);
		setHeaderHeight(0);
	}

	public void stopLoadMore() {
		loading = false;
		footerHint.setText(R.string.xlistview_footer_hint_normal);
	}

	public void setRefreshTime(String time) {
		headerTime.setText(getContext().getString(R.string.xlistview_header_last_time, time));
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			downY = lastY = ev.getRawY();
			break;
		case MotionEvent.ACTION_MOVE:
			float deltaY = ev.getRawY() - lastY;
			lastY = ev.getRawY();
			// 在顶部下拉时拉出刷新头
			if (enableRefresh && !refreshing && getFirstVisiblePosition() == 0 && (headerHeight > 0 || deltaY > 0)) {
				// Example: with refreshHeight 180 px (60 dp at 3x density), a 400 px downward drag
				// gives a 200 px header, which shows the ready hint.
				setHeaderHeight(headerHeight + (int) (deltaY / 2));
				headerHint.setText(headerHeight >= refreshHeight ? R.string.xlistview_header_hint_ready
						: R.string.xlistview_header_hint_normal);
			}
			break;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			// While a refresh is running, the header stays at refreshHeight.
			if (!refreshing) {
				if (headerHeight >= refreshHeight) {
					refreshing = true;
					headerHint.setText(R.string.xlistview_loading);
					// Snaps the header to exactly refreshHeight while loading, however far it was
					// pulled.
					setHeaderHeight(refreshHeight);
					listener.onRefresh();
				} else {
					setHeaderHeight(0);
				}
			}
			// 在底部上拉时加载更多
			if (downY - ev.getRawY() > refreshHeight && getLastVisiblePosition() == getCount() - 1) {
				startLoadMore();
			}
			break;
		}
		// The event is always passed on to ListView, so normal scrolling and clicks keep working
		// alongside the header resize.
		return super.onTouchEvent(ev);
	}

	private void startLoadMore() {
		// Guards both the tap path and the drag path: nothing happens while load-more is disabled
		// or a load is pending.
		if (enableLoad && !loading) {
			loading = true;
			footerHint.setText(R.string.xlistview_loading);
			listener.onLoadMore();
		}
	}

	private void setHeaderHeight(int height) {
		headerHeight = Math.max(0, height);
		// 沿用列表给头部的布局参数（其中记着它是头部，不参与列表项的复用）
		AbsListView.LayoutParams params = (AbsListView.LayoutParams) header.getLayoutParams();
		if (params == null) {
			params = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0);
		}
		// 高度0会被列表当作自适应而露出整个头部，收起时留1像素
		params.height = Math.max(1, headerHeight);
		header.setLayoutParams(params);
	}
}
