/*
 * Binds a CzzAppList to list rows that show name, summary, count, size and icon, and reuses
 * inflated rows through an AppHolder tag. An optional checkbox per row reflects a selection flag
 * kept on each CzzApp. setAllSelect and checkBoxClick change that flag, and getView redraws from
 * it. The row's action button depends on the flag chosen at construction: uninstall, update, or a
 * download button set up by PackageHelper.
 */
package com.brivotra.beijingserv.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.holder.AppHolder;
import com.brivotra.beijingserv.helper.ImageHelper;
import com.brivotra.beijingserv.helper.PackageHelper;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;

public class CzzAppAdapter extends BaseAdapter {
	private Context context;
	private CzzAppList czzAppList;
	public static final int FLAG_UNINSTALL = 1;
	public static final int FLAG_UPDATE = 2;
	/**
	 * Chooses the action-button mode in initButton: FLAG_UNINSTALL, FLAG_UPDATE, or any other
	 * value, such as the default 0, for the download button.
	 */
	private int flag = 0;
	private String pageName;
	/**
	 * Stored on each row's action button under R.id.app_type. pageName is passed on to
	 * PackageHelper.
	 */
	private int type = 0;

	/**
	 * 有复选框时标记是否显示复选框
	 */
	private boolean isShowCheckBox;

	/**
	 * 有复选框时标记是否全选
	 */
	private boolean isAllSelect;

	public void setShowCheckBox(boolean isShowCheckBox) {
		this.isShowCheckBox = isShowCheckBox;
		notifyDataSetChanged();
	}

	/**
	 * Writes the flag onto every CzzApp, so the list must be non-null here. The redraw then paints
	 * each checkbox from that per-item state.
	 */
	public void setAllSelect(boolean isAllSelect) {
		this.isAllSelect = isAllSelect;
		for (CzzApp czzApp : czzAppList) {
			czzApp.setSelect(isAllSelect);
		}
		notifyDataSetChanged();
	}

	public CzzAppList getCzzAppList() {
		return czzAppList;
	}

	public void setCzzAppList(CzzAppList czzAppList) {
		this.czzAppList = czzAppList;
		notifyDataSetChanged();
	}

	public CzzAppAdapter(Context context, CzzAppList czzAppList) {
		this.context = context;
		this.czzAppList = czzAppList;
		flag = 0;
	}

	public CzzAppAdapter(Context context, CzzAppList czzAppList, int flag) {
		this.context = context;
		this.czzAppList = czzAppList;
		this.flag = flag;

	}

	public CzzAppAdapter(Context context, CzzAppList czzAppList,
			String pageName, int type) {
		this.context = context;
		this.czzAppList = czzAppList;
		flag = 0;
		this.pageName = pageName;
		this.type = type;
	}

	public int getCount() {
		// A null list yields an empty list view instead of an exception.
		return (czzAppList == null) ? 0 : czzAppList.size();
	}

	public Object getItem(int position) {
		return (czzAppList == null) ? 0 : position;
	}

	public long getItemId(int position) {
		// The row id is the item's app ID, not its position.
		return (czzAppList == null) ? 0 : czzAppList.get(position).getAppID();
	}

	public View getView(int position, View convertView, ViewGroup parent) {
		AppHolder holder = null;
		View view = convertView;
		// A fresh row is inflated and its views are looked up once, then cached in an AppHolder
		// tag. A recycled row reuses that holder.
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.app_list_item_layout, null);
			holder = new AppHolder();
			holder.appName = (TextView) view.findViewById(R.id.tv_app_name);
			holder.appSummary = (TextView) view
					.findViewById(R.id.tv_app_summary);
			holder.appCount = (TextView) view.findViewById(R.id.app_list_count);
			holder.appSize = (TextView) view.findViewById(R.id.app_list_size);
			holder.appIcon = (ImageView) view.findViewById(R.id.iv_app_icon);
			holder.download = (TextView) view
					.findViewById(R.id.tv_app_list_downing);
			holder.mCheckBox=(ImageView) view.findViewById(R.id.item_checkbox);
			view.setTag(holder);
		} else {
			holder = (AppHolder) view.getTag();
		}
		
		// Visibility, checked image and listener are reset on every call, because a recycled row
		// still carries the previous item's state.
		if(isShowCheckBox){
			holder.mCheckBox.setVisibility(View.VISIBLE);
		}else{
			holder.mCheckBox.setVisibility(View.GONE);
		}
		if(czzAppList.get(position).isSelect()){
			holder.mCheckBox.setImageResource(R.drawable.checkbox_checked);
		}else{
			holder.mCheckBox.setImageResource(R.drawable.checkbox_unchecked);
		}
		// checkBoxClick reads this position back to find which item to toggle.
		holder.mCheckBox.setTag(R.id.mani_list_position,position);
		holder.mCheckBox.setOnClickListener(checkBoxClick);
		
		CzzApp czzApp = czzAppList.get(position);
		holder.appName.setText(czzApp.getAppName());
		holder.appSummary.setText(czzApp.getAppSummary());
		holder.appCount.setText(PackageHelper.convertCount(czzApp.getCount()));
		holder.appSize.setText(CzzApp.getShowSize(czzApp.getSize()));
		holder.download.setTag(R.id.app_list_position, czzApp.getAppID());
		holder.download.setTag(R.id.app_type, type);
		// initButton sets the button for the current app on each call, so a recycled row shows
		// this app's action.
		initButton(holder.download, czzApp.getAppID(), pageName);
		String imageUrl = czzApp.getIconUrl();
		// With no icon URL the row shows the layout's empty icon, not a recycled row's icon.
		if (!TextUtils.isEmpty(imageUrl)) {
			ImageHelper.loadImage(imageUrl, czzApp.getAppID(), 0,
					holder.appIcon, true);
		} else {
			holder.appIcon.setImageResource(R.drawable.ic_empty);
		}

		return view;
	}
	
	/**
	 * Toggles the item's selection and swaps the image on the clicked view directly, with no
	 * notifyDataSetChanged, so only that row redraws.
	 */
	View.OnClickListener checkBoxClick=new View.OnClickListener() {
		@Override
		public void onClick(View view) {
			// The tag holds an Integer. Joining it to an empty string and parsing the result gives
			// back an int.
			int position = Integer.parseInt(view.getTag(R.id.mani_list_position)+"");
			if (czzAppList.get(position).isSelect()) {
				czzAppList.get(position).setSelect(false);
				((ImageView)view).setImageResource(R.drawable.checkbox_unchecked);
				
			} else {
				czzAppList.get(position).setSelect(true);
				((ImageView)view).setImageResource(R.drawable.checkbox_checked);
			}
		}
	};

	/**
	 * For FLAG_UNINSTALL and FLAG_UPDATE, the label and click handler are set here. For any other
	 * flag, PackageHelper.initDownloadBtns prepares the button from the app ID and page name.
	 */
	private void initButton(final TextView tv, final int appId, final String pageName) {
		if (flag == FLAG_UNINSTALL) {
			tv.setText("卸载");
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PackageHelper.unInstalled(context, appId);
				}
			});
		} else if (flag == FLAG_UPDATE) {
			tv.setText("更新");
			tv.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					PackageHelper.update(context, appId, tv, pageName);
				}
			});
		} else {
			PackageHelper.initDownloadBtns(context, appId, tv, pageName);
		}
	}

}
