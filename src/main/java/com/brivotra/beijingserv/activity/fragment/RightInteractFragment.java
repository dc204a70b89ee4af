/*
 * Drives the interaction side panel: a search box plus a two-group expandable menu, where each tap
 * launches a list activity described by intent extras. Clicks and child clicks do nothing unless
 * InteractHepler.isLogin reports a signed-in user. The soft keyboard is closed whenever the
 * fragment pauses.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.ComplaintReadListActivity;
import com.brivotra.beijingserv.activity.InteractCollectSearchActivity;
import com.brivotra.beijingserv.activity.InteractListActivity;
import com.brivotra.beijingserv.activity.adapter.InteractExpandListAdapter;
import com.brivotra.beijingserv.helper.InteractHepler;
import com.brivotra.beijingserv.util.ToastUtils;
import com.tencent.mm.sdk.platformtools.Log;

/*
 * 互动侧边栏
 */
public class RightInteractFragment extends SherlockFragment implements
		View.OnClickListener, ExpandableListView.OnChildClickListener {

	private ImageButton iv_search;
	private ExpandableListView eListView;
	private EditText et_search;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.right_interact_layout, null);
		init(v);
		return v;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		
	}

	@Override
	public void onPause() {
		Log.i("yyy", "onPause RightInteractFragment !! ");
		InteractHepler.closeSoftWindow(getActivity());
		super.onPause();
	}

	private void init(View v) {
		iv_search = (ImageButton) v.findViewById(R.id.iv_search);
		iv_search.setOnClickListener(this);
		et_search = (EditText) v.findViewById(R.id.et_search);
		eListView = (ExpandableListView) v
				.findViewById(R.id.expandableListView);
		eListView.setAdapter(new InteractExpandListAdapter(getSherlockActivity()));
		eListView.setOnChildClickListener(this);
	}

	@Override
	public void onClick(View v) {
		if(InteractHepler.isLogin(getActivity())){
			switch (v.getId()) {
			case R.id.iv_search:
				// A null or whitespace-only query shows a toast and starts nothing; otherwise the
				// trimmed text is sent as "searchText".
				if (et_search.getText() == null
						|| et_search.getText().toString().trim().length() == 0){
					ToastUtils.showToast(getActivity(), R.string.message_search_toast);
					return;
				}
				Intent intent = new Intent(getActivity(),
						InteractListActivity.class);
				intent.putExtra("searchText", et_search.getText().toString()
						.trim());
				startActivity(intent);
				break;
			}
		}
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v,
			int groupPosition, int childPosition, long id) {
		if(InteractHepler.isLogin(getActivity())){
			// Group 0 leads to the complaint list and group 1 to the collection search; any other
			// group is ignored.
			switch (groupPosition) {
			case 0:
				onComplainClick(childPosition);
				break;
			case 1:
				onCollectClick(childPosition);
				break;
			default:
				break;
			}
		}
		// Returning false reports the click as not handled to the ExpandableListView.
		return false;
	}

	private void onComplainClick(int childPosition) {
		Intent intent = new Intent(getActivity(), ComplaintReadListActivity.class);
		// The child position itself is passed as "isRead", so the order of children in the adapter
		// decides the value.
		intent.putExtra("isRead", childPosition);
		getActivity().startActivity(intent);
	}
	private void onCollectClick(int childPosition) {
		Intent in = new Intent(getActivity(), InteractCollectSearchActivity.class);
		// Children 0 and 1 set "isParticipate" to 1 and 0, and children 2 and 3 set "type" to 0
		// and 1. Any other position starts the activity with no extra.
		switch (childPosition) {
		case 0:
			in.putExtra("isParticipate",  1);
			break;
		case 1:
			in.putExtra("isParticipate",  0);
			break;
		case 2:
			in.putExtra("type",  0);
			break;
		case 3:
			in.putExtra("type",  1);
			break;
		default:
			break;
		}
		startActivity(in);
	}
	
}
