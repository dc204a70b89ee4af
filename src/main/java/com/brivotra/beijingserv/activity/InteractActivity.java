/*
 * Hosts the interaction section. The content area starts with InteractLoginFragment, and a
 * two-sided SlidingMenu holds the left and right menu fragments with swiping turned off. The two
 * top buttons start hidden; fragments show them through changeBtnState and showBackBtn, and can
 * allow swiping through setSmEnable. The back key and onActivityResult can both bring back a fresh
 * login fragment. A static popupWindow is dismissed and cleared on pause and on back.
 */
package com.brivotra.beijingserv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.fragment.InteractLoginFragment;
import com.brivotra.beijingserv.activity.fragment.LeftInteractFragment;
import com.brivotra.beijingserv.activity.fragment.RightInteractFragment;
import com.brivotra.beijingserv.application.CzzApplication;

public class InteractActivity extends SlidingFragmentActivity implements View.OnClickListener{
	private SlidingMenu sm;
	
	private ImageView btn_left, btn_right;
	
	private LeftInteractFragment leftFragment;
	private RightInteractFragment rightFragment;
	
	/**
	 * When a started activity returns this result code, onActivityResult resets the screen to the
	 * login fragment after one second.
	 */
	public static final int RESULT_CODE = 290;
	
	public static final int REQUEST_CODE = 291;
	
	/**
	 * Time of the last back press that showed the exit toast. Its starting value of 0 makes the
	 * first press always show the toast.
	 */
	private long exitTime = 0;
	
	/**
	 * Static, so whoever opens the popup stores it here and this activity can dismiss it. It is
	 * set back to null after dismissing so it is not dismissed twice.
	 */
	public static PopupWindow popupWindow = null;

	@Override
	protected void onPause() {
		if(popupWindow != null) {
			popupWindow.dismiss();
			popupWindow = null;
		}
		super.onPause();
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interactive_layout);
		CzzApplication.addActivity(this);
		FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
		Fragment interactLoginFragment = new InteractLoginFragment();
		fragmentTransaction.add(R.id.content, interactLoginFragment);
		fragmentTransaction.commit();
		initView();
		setLister();
	}

	private void initView() {
		btn_left = (ImageView) findViewById(R.id.btn_left);
		btn_right = (ImageView) findViewById(R.id.btn_right);
		// Both top buttons start invisible. changeBtnState and showBackBtn are what make them
		// visible.
		btn_left.setVisibility(View.INVISIBLE);
		btn_left.setOnClickListener(this);
		btn_right.setOnClickListener(this);
		btn_right.setVisibility(View.INVISIBLE);
		
		// The behind view and sm are set up here because setLister uses sm, so initView must run
		// first.
		setBehindContentView(R.layout.menu_frame);
		sm = getSlidingMenu();
	}

	private void setLister() {
		// LEFT_RIGHT turns on both the primary and the secondary menu. Because swiping is off,
		// they open only through the buttons until setSmEnable(true) is called.
		sm.setMode(SlidingMenu.LEFT_RIGHT);
		sm.setSlidingEnabled(false);
		
		sm.setSecondaryMenu(R.layout.menu_frame_two);
		sm.setSecondaryShadowDrawable(R.drawable.shadowright);
		
		leftFragment = new LeftInteractFragment();
		getSupportFragmentManager()
				.beginTransaction()
				.replace(R.id.menu_frame, leftFragment).commit();
		
		rightFragment = new RightInteractFragment();
		getSupportFragmentManager().beginTransaction()
		.replace(R.id.menu_frame_two, rightFragment).commit();
		
		sm.setShadowWidthRes(R.dimen.shadow_width);
		sm.setShadowDrawable(R.drawable.shadow);
		//设置滑动菜单视图的宽度
		sm.setBehindOffsetRes(R.dimen.slidingmenu_offset);
		//设置渐入渐出效果的值
		sm.setFadeDegree(0.35f);
	}
	
	public void setSmEnable(boolean isEnable){
		sm.setSlidingEnabled(isEnable);
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if(keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN){
			if(popupWindow != null) {
				popupWindow.dismiss();
				popupWindow = null;
			}
			// With no logged-in user and the left button showing, back puts a fresh login fragment
			// into the content area instead of leaving the screen.
			if(CzzApplication.user == null && btn_left.getVisibility() == View.VISIBLE) {
				InteractLoginFragment interactLoginFragment = new InteractLoginFragment();
				interactLoginFragment.shutDown();
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.content, interactLoginFragment);
				fragmentTransaction.commit();
			}else {
				if( sm.isMenuShowing() || sm.isSecondaryMenuShowing()){
					sm.showContent();
				}else{
					// For example, a first press at t shows the toast and stores t. A second press
					// at t+1500 ms finishes and calls promptExit. A press at t+2500 ms shows the
					// toast again.
					if((System.currentTimeMillis()-exitTime) > 2000){
						Toast toast = Toast.makeText(getApplicationContext(), "再按一次退出程序", Toast.LENGTH_SHORT);
						toast.show();
						exitTime = System.currentTimeMillis();
					} else {
						finish();
						CzzApplication.promptExit();
					}
				}
			}
			// Back presses are always consumed here; every other key goes to super.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_left:
			// Without a user, the left button resets the screen to login; with a user, it opens
			// the left menu.
			if (CzzApplication.user == null){
				InteractLoginFragment interactLoginFragment = new InteractLoginFragment();
				interactLoginFragment.shutDown();
				FragmentTransaction fragmentTransaction = getSupportFragmentManager().beginTransaction();
				fragmentTransaction.replace(R.id.content, interactLoginFragment);
				fragmentTransaction.commit();
			}else {
				sm.showMenu();
			}
			break;
		case R.id.btn_right:
			sm.showSecondaryMenu();
			break;
		default:
			break;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		if(resultCode == RESULT_CODE) {
			// Waits 1000 ms before calling exit.
			new Handler().postDelayed(new Runnable() {
				
				@Override
				public void run() {
					exit();
				}
			}, 1000l);
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	public void exit() {
		// Any exception from the fragment replace or from showContent is swallowed, and the screen
		// stays as it was.
		try {
			InteractLoginFragment mInteractLoginFragment = new InteractLoginFragment();
			mInteractLoginFragment.shutDown();
			getSupportFragmentManager().beginTransaction().replace(R.id.content, mInteractLoginFragment).commit();
			sm.showContent(true);
		} catch (Exception e) {
		}
	}
	/**
	 * Toggles based on the left button only. Hiding also resets the left icon to the menu image
	 * that showBackBtn may have swapped out.
	 */
	public void changeBtnState() {
		if(btn_left.getVisibility() == View.INVISIBLE){
			btn_left.setVisibility(View.VISIBLE);
			btn_right.setVisibility(View.VISIBLE);
		}else{
			btn_left.setVisibility(View.INVISIBLE);
			btn_left.setImageResource(R.drawable.img_app_left);
			btn_right.setVisibility(View.INVISIBLE);
		}
	}
	
	public void showBackBtn() {
		// Only the left button is changed; the right button keeps whatever visibility it had.
		btn_left.setImageResource(R.drawable.img_main_top_back);
		btn_left.setVisibility(View.VISIBLE);
	}
}
