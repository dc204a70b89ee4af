package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

/**
 * Stand-in for SlidingMenu (not served here), with the calls the app makes: a FrameLayout that
 * holds the content, the left (behind) menu and the right (secondary) menu, each menu as wide as
 * the screen less the behind offset. Showing a menu moves the content aside to uncover it;
 * showContent, or a touch on the content beside an open menu, closes it. Menus are not dragged,
 * so the mode, touch mode, sliding, shadow and fade settings are taken and not used.
 */
public class SlidingMenu extends FrameLayout {
	public static final int LEFT_RIGHT = 2;
	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_NONE = 2;

	private final FrameLayout content;
	private final FrameLayout menu;
	private final FrameLayout secondaryMenu;
	private FrameLayout shown;
	private int behindOffset = 0;

	public SlidingMenu(Context context) {
		super(context);
		menu = new FrameLayout(context);
		secondaryMenu = new FrameLayout(context);
		content = new FrameLayout(context);
		addView(menu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.LEFT));
		addView(secondaryMenu, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT, Gravity.RIGHT));
		addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
		showContent();
	}

	public void setContent(int layoutResID) {
		LayoutInflater.from(getContext()).inflate(layoutResID, content, true);
	}

	public void setMenu(int layoutResID) {
		LayoutInflater.from(getContext()).inflate(layoutResID, menu, true);
	}

	public void setSecondaryMenu(int layoutResID) {
		LayoutInflater.from(getContext()).inflate(layoutResID, secondaryMenu, true);
	}

	public void setBehindOffsetRes(int resID) {
		behindOffset = getResources().getDimensionPixelSize(resID);
		((LayoutParams) menu.getLayoutParams()).rightMargin = behindOffset;
		((LayoutParams) secondaryMenu.getLayoutParams()).leftMargin = behindOffset;
		requestLayout();
	}

	public void showMenu() {
		show(menu);
	}

	public void showSecondaryMenu() {
		show(secondaryMenu);
	}

	public void showContent() {
		show(null);
	}

	public void showContent(boolean animate) {
		show(null);
	}

	public boolean isMenuShowing() {
		return shown == menu;
	}

	public boolean isSecondaryMenuShowing() {
		return shown == secondaryMenu;
	}

	private void show(FrameLayout view) {
		shown = view;
		menu.setVisibility(view == menu ? VISIBLE : INVISIBLE);
		secondaryMenu.setVisibility(view == secondaryMenu ? VISIBLE : INVISIBLE);
		moveContent();
	}

	private void moveContent() {
		int width = shown == null ? 0 : getWidth() - behindOffset;
		content.setTranslationX(shown == secondaryMenu ? -width : width);
	}

	@Override
	protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
		super.onLayout(changed, left, top, right, bottom);
		moveContent();
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		float x = ev.getX() - content.getLeft() - content.getTranslationX();
		if (shown != null && ev.getAction() == MotionEvent.ACTION_DOWN && x >= 0 && x < content.getWidth()) {
			showContent();
			return true;
		}
		return super.onInterceptTouchEvent(ev);
	}

	public void setMode(int mode) {
	}

	public void setTouchModeAbove(int touchMode) {
	}

	public void setSlidingEnabled(boolean enabled) {
	}

	public void setShadowWidthRes(int resID) {
	}

	public void setShadowDrawable(int resID) {
	}

	public void setSecondaryShadowDrawable(int resID) {
	}

	public void setFadeDegree(float degree) {
	}
}
