/*
 * Adapts a PullToRefresh last-item callback to a plain AbsListView scroll listener, firing only
 * when scrolling comes to rest with the final row visible.
 */
package com.brivotra.beijingserv.listview;

import android.widget.AbsListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;

/**
 * 滚动停在最后一行时通知 OnLastItemVisibleListener，用于普通ListView的加载下一页。
 */
public class LastItemScrollListener implements AbsListView.OnScrollListener {

	private PullToRefreshBase.OnLastItemVisibleListener listener;

	public LastItemScrollListener(PullToRefreshBase.OnLastItemVisibleListener listener) {
		this.listener = listener;
	}

	@Override
	public void onScrollStateChanged(AbsListView view, int state) {
		// Example: with 20 rows, stopping with last visible position 19 fires. The count > 0 check
		// matters because an empty list reports last visible position -1, which equals 0 - 1.
		if (state == SCROLL_STATE_IDLE && view.getCount() > 0 && view.getLastVisiblePosition() == view.getCount() - 1) {
			listener.onLastItemVisible();
		}
	}

	@Override
	public void onScroll(AbsListView view, int first, int visible, int total) {
	}
}
