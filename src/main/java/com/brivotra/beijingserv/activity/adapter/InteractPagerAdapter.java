/*
 * Backs a ViewPager with two prebuilt views taken from list helpers created in the constructor.
 * Pages are never re-created; they are only added to and removed from the container as the pager
 * asks. onRefresh reloads both helpers, so either page shows fresh data whether or not it is
 * attached.
 */
package com.brivotra.beijingserv.activity.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;

import com.brivotra.beijingserv.listview.ComplaintListView;
import com.brivotra.beijingserv.listview.InteractCollectListView;

/**
 * 互动主页的两页：0 咨询投诉（ComplaintListView），1 征集调查（InteractCollectListView）
 */
public class InteractPagerAdapter extends PagerAdapter {
	private ComplaintListView complaintListView;
	private InteractCollectListView collectListView;
	private View[] views;

	public InteractPagerAdapter(Context context) {
		complaintListView = new ComplaintListView(context);
		collectListView = new InteractCollectListView(context);
		// Views are built once, and the order here fixes page positions 0 and 1.
		views = new View[] { complaintListView.getView(), collectListView.getView() };
	}

	/**
	 * 重新读取两页的数据
	 */
	public void onRefresh() {
		complaintListView.freshView();
		collectListView.freshView();
	}

	@Override
	public int getCount() {
		return views.length;
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		// instantiateItem returns the view itself as the page key, so an identity comparison is
		// enough.
		return arg0 == arg1;
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		container.addView(views[position]);
		return views[position];
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		// Removing only detaches the view; it stays in views and is added again when the pager
		// needs that page.
		container.removeView((View) object);
	}
}
