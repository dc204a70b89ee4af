package com.lidroid.xutils.task;

/**
 * Stand-in for xUtils 2's Priority (not served here), lowest first: HttpUtils starts the
 * waiting request of the highest priority first.
 */
public enum Priority {
	BG_LOW, UI_LOW, UI_TOP
}
