/*
 * Hosts the notification home screen: a ViewPager of four list fragments with a tab indicator,
 * wrapped in a SlidingMenu that holds a left menu fragment and a secondary right menu fragment.
 * The two toolbar buttons open one menu each. The back key first closes an open menu, and
 * otherwise exits only on a second press within two seconds. isCurrentFragment lets a fragment ask
 * whether it is the page the pager is showing right now.
 */
package com.brivotra.beijingserv.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Toast;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.fragment.BulletinListFragment;
import com.brivotra.beijingserv.activity.fragment.LastNewsListFragment;
import com.brivotra.beijingserv.activity.fragment.LeftFragment;
import com.brivotra.beijingserv.activity.fragment.RightFragment;
import com.brivotra.beijingserv.activity.fragment.TipListFragment;
import com.brivotra.beijingserv.activity.fragment.WarningListFragment;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.interfaces.FragmentVerifier;
import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

/**
 * 通知首页（TabMainActivity的第一个标签）：最新、预警、公告、提示四个通知列表，左侧菜单为LeftFragment，
 * 右侧菜单为按栏目、区县、发布单位或关键字浏览通知的RightFragment。
 */
public class CzzMessageHomeActivity extends SlidingFragmentActivity implements View.OnClickListener, FragmentVerifier {

	private ViewPager pager;

	private TabPageAdapter tabAdapter;

	private SlidingMenu sm;

	/**
	 * Time of the last back press that showed the exit toast. At 0 the difference from the current
	 * time is always above 2000 ms, so the first press always shows the toast.
	 */
	private long exitTime = 0;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.czz_message_home_layout);

		CzzApplication.addActivity(this);

		pager = (ViewPager) findViewById(R.id.viewpager);
		tabAdapter = new TabPageAdapter(getSupportFragmentManager());
		pager.setAdapter(tabAdapter);
		// 四个列表都预加载
		pager.setOffscreenPageLimit(3);
		((TabPageIndicator) findViewById(R.id.tabpage_indicator)).setViewPager(pager);

		findViewById(R.id.btn_left).setOnClickListener(this);
		findViewById(R.id.btn_right).setOnClickListener(this);

		// 左、右菜单
		setBehindContentView(R.layout.menu_frame);
		getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
		// Adds the menu fragments only on a fresh start; after recreation the fragment manager
		// restores them into the same containers, and replacing them again would create second
		// instances.
		if (savedInstanceState == null) {
			getSupportFragmentManager().beginTransaction()
					.replace(R.id.menu_frame, new LeftFragment())
					.replace(R.id.menu_frame_two, new RightFragment()).commit();
		}

		sm = getSlidingMenu();
		// LEFT_RIGHT enables both the primary menu and the secondary menu set above; each side
		// gets its own shadow drawable below.
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setSecondaryShadowDrawable(R.drawable.shadowright);
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);
	}

	@Override
	public void onClick(View v) {
		// The left button opens the LeftFragment menu and the right button opens the RightFragment
		// secondary menu.
		if (v.getId() == R.id.btn_left) {
			sm.showMenu();
		} else if (v.getId() == R.id.btn_right) {
			sm.showSecondaryMenu();
		}
	}

	/**
	 * 四个列表的顺序与通知详情的type一致：0最新、1预警、2公告、3提示。
	 */
	private class TabPageAdapter extends FragmentPagerAdapter {

		/**
		 * Titles are indexed by the same position as mFragments, so both arrays must keep the same
		 * order and length.
		 */
		private String mViewpager_title[] = {"最新", "预警", "公告", "提示"};
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();

		public TabPageAdapter(FragmentManager fm) {
			super(fm);
			// All four fragments are built eagerly here; FragmentPagerAdapter only asks getItem
			// for a position when the manager holds no fragment tagged for it.
			mFragments.add(new LastNewsListFragment());
			mFragments.add(new WarningListFragment());
			mFragments.add(new BulletinListFragment());
			mFragments.add(new TipListFragment());
		}

		@Override
		public Fragment getItem(int position) {
			return mFragments.get(position);
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mViewpager_title[position];
		}

		@Override
		public int getCount() {
			return mFragments.size();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Only the back key's down event is handled here; other keys and the up event go to the
		// default handling.
		if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_DOWN) {
			return super.onKeyDown(keyCode, event);
		}
		// An open menu is closed first, without touching exitTime, so closing a menu never counts
		// toward exiting.
		if (sm.isMenuShowing() || sm.isSecondaryMenuShowing()) {
			sm.showContent();
		} else if (System.currentTimeMillis() - exitTime > 2 * 1000) {
			Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT).show();
			exitTime = System.currentTimeMillis();
		} else {
			finish();
			CzzApplication.promptExit();
		}
		// Returning true consumes every back-down event, so the default finish never runs from
		// here.
		return true;
	}

	/**
	 * The tag matches the one FragmentPagerAdapter gives its fragments ("android:switcher:",
	 * container id, ":", item id). The item id defaults to the position because TabPageAdapter
	 * does not override getItemId.
	 */
	@Override
	public boolean isCurrentFragment(Fragment fragment) {
		// 与ViewPager实际显示的那一页比较：恢复状态后显示的是fragment管理器恢复的实例，而非适配器列表中的
		return fragment == getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.viewpager + ":" + pager.getCurrentItem());
	}
}
