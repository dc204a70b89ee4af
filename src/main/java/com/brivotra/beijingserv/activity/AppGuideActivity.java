/*
 * Shows the guide as a swipeable ViewPager whose adapter creates one AppGuideFragment per page,
 * numbering the pages by adding one to the zero-based pager position.
 */
package com.brivotra.beijingserv.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;

import com.actionbarsherlock.app.SherlockFragmentActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.fragment.AppGuideFragment;

/**
 * 首次运行的引导页：翻看四页AppGuideFragment，最后一页的按钮进入TabMainActivity。
 */
public class AppGuideActivity extends SherlockFragmentActivity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_guide_pager_layout);

		ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
		// FragmentPagerAdapter keeps each created fragment in the fragment manager and calls
		// getItem only when a position has no fragment yet, so pages are not rebuilt on every
		// swipe.
		pager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
			@Override
			public Fragment getItem(int position) {
				// 页码从1开始
				return new AppGuideFragment(position + 1);
			}

			@Override
			public int getCount() {
				// Positions 0 to 3, so the fragments receive page numbers 1 to 4.
				return 4;
			}
		});
	}
}
