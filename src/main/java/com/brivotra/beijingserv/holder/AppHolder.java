package com.brivotra.beijingserv.holder;

import android.widget.ImageView;
import android.widget.TextView;

/**
 * Fields are public and left unset here. Whoever inflates the row assigns them.
 */
public class AppHolder
{
	// 应用图标
	public ImageView appIcon;
	// 应用名称
	public TextView appName;
	// 应用总下载量
	public TextView appCount;
	// 应用类型
	public TextView appType;
	// 应用包大小
	public TextView appSize;
	// 应用描述或简介
	public TextView appSummary;
	// 下载 安装 提示用户
	public TextView download;
	// 应用发布时间
	public TextView appPublish;
	// 应用部门机构名
	public TextView appOrgName;
}
