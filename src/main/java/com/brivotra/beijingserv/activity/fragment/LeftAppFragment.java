/*
 * Inflates the left menu of the app section with four image buttons and uses itself as the click
 * listener for all of them. onClick maps each button id to its own activity and starts that
 * activity from the host activity.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.AppCollectActivity;
import com.brivotra.beijingserv.activity.AppUnInstallActivity;
import com.brivotra.beijingserv.activity.AppUpdateActivity;
import com.brivotra.beijingserv.activity.CzzAppCountActivity;

/**
 * 应用左菜单：应用收藏、应用更新、应用卸载、应用统计
 */
public class LeftAppFragment extends SherlockFragment implements View.OnClickListener {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager adds the returned view to the
		// container itself.
		View v = inflater.inflate(R.layout.left_app_layout, container, false);
		v.findViewById(R.id.app_collect_imagebutton).setOnClickListener(this);
		v.findViewById(R.id.app_update_imagebutton).setOnClickListener(this);
		v.findViewById(R.id.app_uninstall_imagebutton).setOnClickListener(this);
		v.findViewById(R.id.app_count_imagebutton).setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Ids other than the four buttons match no case and do nothing.
		switch (v.getId()) {
		case R.id.app_collect_imagebutton:
			startActivity(new Intent(getSherlockActivity(),
					AppCollectActivity.class));
			break;
		case R.id.app_update_imagebutton:
			startActivity(new Intent(getSherlockActivity(),
					AppUpdateActivity.class));
			break;
		case R.id.app_uninstall_imagebutton:
			startActivity(new Intent(getSherlockActivity(),
					AppUnInstallActivity.class));
			break;
		case R.id.app_count_imagebutton:
			startActivity(new Intent(getSherlockActivity(),
					CzzAppCountActivity.class));
			break;
		}
	}
}
