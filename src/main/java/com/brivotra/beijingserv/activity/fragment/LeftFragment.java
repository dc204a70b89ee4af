/*
 * Builds a side menu of seven image buttons and turns each tap into the launch of another
 * activity. The fragment is the click listener for every button: onCreateView wires each one to
 * this object, and onClick switches on the tapped view's id. Three buttons open the same message
 * activity and differ only in the "state" extra they pass. The other four open their own screens
 * with no extras.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.AboutAppActivity;
import com.brivotra.beijingserv.activity.BotherActivity;
import com.brivotra.beijingserv.activity.CzzManipulateMessageActivity;
import com.brivotra.beijingserv.activity.CzzSubActivity;
import com.brivotra.beijingserv.activity.SettingSoundActivity;

public class LeftFragment extends SherlockFragment implements View.OnClickListener {
	/**
	 * These references are used only to register click listeners; nothing reads them after
	 * onCreateView.
	 */
	private ImageButton deleteImageButton, readImageButton, subImageButton,
			collectImageButton, soundImageButton, botherImageButton,
			aboutImageButton;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Inflated with attachToRoot false because the fragment machinery adds the returned view
		// to the container itself.
		View v = inflater.inflate(R.layout.left_layout, container, false);
		deleteImageButton = (ImageButton) v
				.findViewById(R.id.delete_imagebutton);
		deleteImageButton.setOnClickListener(this);
		readImageButton = (ImageButton) v.findViewById(R.id.read_imagebutton);
		readImageButton.setOnClickListener(this);
		subImageButton = (ImageButton) v.findViewById(R.id.sub_imagebutton);
		subImageButton.setOnClickListener(this);
		collectImageButton = (ImageButton) v
				.findViewById(R.id.collect_imagebutton);
		collectImageButton.setOnClickListener(this);
		soundImageButton = (ImageButton) v
				.findViewById(R.id.sound_imagebutton);
		soundImageButton.setOnClickListener(this);
		botherImageButton = (ImageButton) v
				.findViewById(R.id.bother_imagebutton);
		botherImageButton.setOnClickListener(this);
		aboutImageButton = (ImageButton) v.findViewById(R.id.about_imagebutton);
		aboutImageButton.setOnClickListener(this);
		return v;
	}

	@Override
	public void onClick(View v) {
		// Read, delete and collect share one target activity, and the MESSAGE_* constant in the
		// "state" extra tells it which mode to open in. Ids with no matching case are ignored.
		switch (v.getId()) {
		case R.id.read_imagebutton:
			Intent itRead = new Intent(
					getSherlockActivity(),
					CzzManipulateMessageActivity.class);
			itRead.putExtra("state", CzzManipulateMessageActivity.MESSAGE_READSTATE);
			startActivity(itRead);
			break;
		case R.id.delete_imagebutton:
			Intent it = new Intent(getSherlockActivity(),
					CzzManipulateMessageActivity.class);
			it.putExtra("state", CzzManipulateMessageActivity.MESSAGE_DELETE);
			startActivity(it);
			break;
		case R.id.sub_imagebutton:
			startActivity(new Intent(getSherlockActivity(),
					CzzSubActivity.class));
			break;
		case R.id.collect_imagebutton:
			Intent itCollect = new Intent(getSherlockActivity(),
					CzzManipulateMessageActivity.class);
			itCollect.putExtra("state", CzzManipulateMessageActivity.MESSAGE_COLLECT);
			startActivity(itCollect);
			break;
		case R.id.sound_imagebutton:
			startActivity(new Intent(getSherlockActivity(),
					SettingSoundActivity.class));
			break;
		case R.id.bother_imagebutton:
			startActivity(new Intent(getSherlockActivity(),
					BotherActivity.class));
			break;
		case R.id.about_imagebutton:
			startActivity(new Intent(getSherlockActivity(),
					AboutAppActivity.class));
			break;
		}
	}

	
}
