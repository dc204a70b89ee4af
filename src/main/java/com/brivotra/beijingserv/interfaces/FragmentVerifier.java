package com.brivotra.beijingserv.interfaces;

import android.support.v4.app.Fragment;

/**
 * 用来标识当前Fragment
 */
public interface FragmentVerifier
{
	/**
	 * 传入fragment， 用于查看传入的fragment 是否等于实现类的 标识
	 */
	public boolean isCurrentFragment(Fragment fragment);
}
