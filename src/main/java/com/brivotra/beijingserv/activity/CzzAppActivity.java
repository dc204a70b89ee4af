/*
 * Runs the main app-list screen: a three-tab ViewPager of AppWholeFragment pages (whole, hot,
 * mine) bound to a tab indicator, with a left and a right sliding menu. The header buttons open a
 * menu and switch tab at the same time. Every onResume requests new apps using the manager's last
 * time and hands the response to ResponseHelper. One second after offline, success, failure or
 * cancel, it broadcasts the same two refresh actions. Back closes an open menu first; otherwise
 * two presses within 2 s exit.
 */
package com.brivotra.beijingserv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.fragment.AppWholeFragment;
import com.brivotra.beijingserv.activity.fragment.LeftAppFragment;
import com.brivotra.beijingserv.activity.fragment.RightAppFragment;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.helper.ResponseHelper;
import com.brivotra.beijingserv.interfaces.FragmentVerifier;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.ToastUtils;
import com.viewpagerindicator.TabPageIndicator;

import java.util.ArrayList;

public class CzzAppActivity extends SlidingFragmentActivity implements View.OnClickListener,FragmentVerifier {

	private static final String TAG = "AppActivity";

	private ViewPager pager;

	private TabPageAdapter tabAdapter;

	private TabPageIndicator tabPageIndicator;
	private ImageView btn_left;
	private ImageView btn_right;
	
	/**
	 * Tab positions match the adapter's fragment order: 0 is whole, 1 is hot and 2 is mine.
	 */
	private static final int FRAGMENT_WHOLE = 0;
	private static final int FRAGMENT_HOT = 1;
	private static final int FRAGMENT_MY = 2;

	private SlidingMenu sm;

	private LeftAppFragment leftAppFragment;

	private RightAppFragment rightAppFragment;

	private ViewPager.OnPageChangeListener mOnPageChangeListener;
	/**
	 * Time of the last back press that showed the exit hint. Because it starts at 0, the first
	 * press always shows the hint.
	 */
	private long exitTime = 0;
	/**
	 * Created while the activity is constructed on the main thread, so the delayed broadcasts in
	 * sendNotify run there too.
	 */
	private Handler handler = new Handler();

	@Override
	public void onCreate(Bundle savedInstanceState) {
		// 必须在onCreate方法之间设置好SlidingMenu
		super.onCreate(savedInstanceState);

		Log.i(TAG, "AppActivity   onCreate() ");
		// 设置View
		setContentView(R.layout.czz_app_layout);

		CzzApplication.addActivity(CzzAppActivity.this);

		// 初始化View界面
		pager = (ViewPager) findViewById(R.id.viewpager);

		// 初始化Adapter
		tabAdapter = new TabPageAdapter(getSupportFragmentManager());

		// 设置ViewPager的Adapter
		pager.setAdapter(tabAdapter);

		// 设置预加载两屏
		pager.setOffscreenPageLimit(2);

		// tab条的初始化
		tabPageIndicator = (TabPageIndicator) findViewById(R.id.tabpage_indicator);

		// 将ViewPager与TabPageIndicator进行绑定
		tabPageIndicator.setViewPager(pager);

		btn_left = (ImageView) findViewById(R.id.btn_left);
		btn_right = (ImageView) findViewById(R.id.btn_right);

		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);

		// 左菜单
		setBehindContentView(R.layout.menu_frame);

		// A first start adds a new left menu fragment. After a restore the fragment manager has
		// already recreated it, so it is looked up instead of being added again.
		if (savedInstanceState == null) {

			// 如果未存储
			FragmentTransaction t = this.getSupportFragmentManager()
					.beginTransaction();
			leftAppFragment = new LeftAppFragment();
			t.replace(R.id.menu_frame, leftAppFragment);
			t.commit();
		} else {
			// 已存储过状态,从fragment管理器中取回
			leftAppFragment = (LeftAppFragment) this.getSupportFragmentManager()
					.findFragmentById(R.id.menu_frame);
		}

		// customize the Menu
		this.getSlidingMenu().setMode(SlidingMenu.LEFT_RIGHT);
		this.getSlidingMenu().setSlidingEnabled(true);

		// 右菜单
		rightAppFragment = new RightAppFragment();
		getSlidingMenu().setSecondaryMenu(R.layout.menu_frame_two);
		this.getSlidingMenu().setSecondaryShadowDrawable(R.drawable.shadowright);
		this.getSupportFragmentManager().beginTransaction()
				.replace(R.id.menu_frame_two, rightAppFragment).commit();

		// 配置菜单的阴影、偏移和渐变
		sm = getSlidingMenu();
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		sm.setFadeDegree(0.35f);

		mOnPageChangeListener = new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {};
			@Override
			public void onPageSelected(int position) {
				getTabPageIndicator().setCurrentItem(position);
				// The adapter has exactly three pages, so every reachable position lets the menus
				// be dragged from the screen edge; the default branch would turn dragging off for
				// any extra page.
				switch (position) {
				case FRAGMENT_WHOLE:
				case FRAGMENT_HOT:
				case FRAGMENT_MY:
					sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_MARGIN);
					break;
				default:
					sm.setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
					break;
				}
			}
			@Override
			public void onPageScrollStateChanged(int state) {};
		};
		tabPageIndicator.setOnPageChangeListener(mOnPageChangeListener);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			Log.i(TAG, v.getId() + "onclick");
			// The left button opens the primary menu and jumps to the whole tab; the right button
			// opens the secondary menu and jumps to the "mine" tab.
			sm.showMenu();
			pager.setCurrentItem(FRAGMENT_WHOLE);
			break;
		case R.id.btn_right:
			Log.i(TAG, v.getId() + "onclick");
			sm.showSecondaryMenu();
			pager.setCurrentItem(FRAGMENT_MY);
			break;

		default:
			break;
		}
	}

	/**
	 * Builds all three fragments up front and hands back the same instances. After a restore the
	 * pager shows the fragments the fragment manager brought back instead, so isCurrentFragment
	 * looks the shown one up there.
	 */
	private class TabPageAdapter extends FragmentPagerAdapter {

		/**
		 * Titles line up with mFragments by index.
		 */
		private String mViewpager_title[] = {"全部应用","热门应用","我的应用"};
		private ArrayList<Fragment> mFragments = new ArrayList<Fragment>();
		
		public TabPageAdapter(FragmentManager fm) {
			super(fm);
			mFragments.add(new AppWholeFragment(AppWholeFragment.APP_TYPE_WHOLE));
			mFragments.add(new AppWholeFragment(AppWholeFragment.APP_TYPE_HOT));
			mFragments.add(new AppWholeFragment(AppWholeFragment.APP_TYPE_MY));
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

	public TabPageIndicator getTabPageIndicator() {
		return tabPageIndicator;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean ret = true;
		if (keyCode == KeyEvent.KEYCODE_BACK
				&& event.getAction() == KeyEvent.ACTION_DOWN) {
			// A back press while either menu is open only closes it and never counts toward exit.
			if (sm.isMenuShowing() || sm.isSecondaryMenuShowing()) {
				// 如果菜单存在,就关闭菜单
				// 相当于点击了内容界面
				sm.showContent();
			} else {
				// Example: a press at time t shows the hint and stores t; a press at t+1.5 s
				// finishes and calls promptExit; a press at t+2.5 s instead shows the hint again
				// and restarts the window.
				if (System.currentTimeMillis() - exitTime > 2 * 1000) {
					Toast toast = Toast
							.makeText(getApplicationContext(),
									"再按一次退出程序",
									Toast.LENGTH_SHORT);
					toast.show();
					exitTime = System.currentTimeMillis();
				} else {
					finish();
					CzzApplication.promptExit();
				}
			}
		} else {
			// Any key event that is not a back key down gets the default handling.
			ret = super.onKeyDown(keyCode, event);
		}
		return ret;
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Runs on the first start and again each time the screen returns to the foreground, so the
		// lists refresh on every visit.
		getNewApps();
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see
	 * com.brivotra.beijingserv.interfaces.FragmentVerifier#isCurrentFragment(android
	 * .support.v4.app.Fragment)
	 */
	@Override
	public boolean isCurrentFragment(Fragment fragment) {
		// Identity check against the fragment the pager shows, which it keeps in the fragment
		// manager under this tag.
		Fragment currentFragment = getSupportFragmentManager().findFragmentByTag(
				"android:switcher:" + R.id.viewpager + ":" + pager.getCurrentItem());
		return fragment == currentFragment;
	}
	
	private void sendNotify(){
		// The broadcasts go out 1000 ms later and carry two actions, "App_Fresh_All_Data" and
		// "updateOrgPub". All four outcomes of getNewApps end up here.
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				sendBroadcast(new Intent("App_Fresh_All_Data"));
				sendBroadcast(new Intent("updateOrgPub"));
			}
		}, 1000);
	}
	public void getNewApps(){
		if (!NetworkUtils.isNetworkAvailable(this)) {
			sendNotify();
			return;
		}
		// The request URL is built from the manager's last-time value and is sent with high
		// priority parameters.
		String url = AppRunInfo.get_apps_url(this, CzzApplication.manager.getLastTime());
		CzzApplication.httpFresh.send(HttpRequest.HttpMethod.GET, url, PackageHelper.getParamsByPriority(PackageHelper.Priority_high), new RequestCallBack<String>() {
			
			@Override
			public void onSuccess(ResponseInfo<String> info) {
				// Parse errors are swallowed, so the refresh broadcasts still go out.
				try {
					ResponseHelper.appResponse(info.result, CzzAppActivity.this);
				} catch (Exception e) {
				}
				sendNotify();
			}
			
			@Override
			public void onCancelled() {
				// Cancel and failure both show the timeout message before notifying.
				ToastUtils.showToast(CzzAppActivity.this, R.string.timeout);
				sendNotify();
			}
			
			@Override
			public void onFailure(HttpException error, String message) {
				ToastUtils.showToast(CzzAppActivity.this, R.string.timeout);
				sendNotify();
			}
		});
	}
}
