/*
 * Main interaction screen shown after login. It displays the current user's name, hosts a
 * ViewPager fed by InteractPagerAdapter, and opens the complaint or research activities from two
 * links. Attaching and detaching toggle the host InteractActivity's button state and setSmEnable,
 * so the host must be an InteractActivity. Each resume after the first asks the adapter to
 * refresh.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.CzzComplaintActionActivity;
import com.brivotra.beijingserv.activity.CzzResearchActionActivity;
import com.brivotra.beijingserv.activity.InteractActivity;
import com.brivotra.beijingserv.activity.adapter.InteractPagerAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.ComplaintManager;
import com.brivotra.beijingserv.helper.InteractHepler;

public class InteractMainFragment extends SherlockFragment implements
		View.OnClickListener {
	private ViewPager viewPager;
	private TextView tag;
	private boolean isFirst = true;
	private InteractPagerAdapter pagerAdapter;

	private ComplaintManager complaintManager = null;

	/**
	 * The cast fails with ClassCastException if the host activity is not an InteractActivity.
	 */
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		InteractActivity interactActivity = (InteractActivity) activity;
		interactActivity.changeBtnState();
		interactActivity.setSmEnable(true);
	}

	/*
	 * 当切换到别的Fragment时调用
	 */
	public void onDetach() {
		// The activity is read before super.onDetach, while the fragment is still attached to it.
		InteractActivity interactActivity = (InteractActivity) getActivity();
		interactActivity.changeBtnState();
		interactActivity.setSmEnable(false);
		super.onDetach();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		try {
			// Blocks the calling thread for 500 ms before building the view; any exception,
			// including interruption, is ignored.
			Thread.sleep(500);
		} catch (Exception e) {

		}
		// 初始化数据库
		complaintManager = new ComplaintManager(getSherlockActivity(),
				"bjservice", Context.MODE_PRIVATE, null);
		View view = inflater.inflate(R.layout.fragment_interact_main, container,
				false);
		init(view);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
	}

	private void init(View view) {
		tag = (TextView) view.findViewById(R.id.tag_user_name);
		// With no logged-in user, the label keeps the text from the layout.
		if (CzzApplication.user != null) {
			tag.setText(CzzApplication.user.getUsername());
		}
		viewPager = (ViewPager) view.findViewById(R.id.viewpager);
		pagerAdapter = new InteractPagerAdapter(getSherlockActivity());
		viewPager.setAdapter(pagerAdapter);
		view.findViewById(R.id.tv_complaint_introduce).setOnClickListener(this);
		view.findViewById(R.id.tv_research_introduce).setOnClickListener(this);
	}

	@Override
	public void onResume() {
		super.onResume();
		InteractHepler.closeSoftWindow(getActivity());
		// The first resume follows init, which has just created the adapter, so the refresh is
		// skipped; later resumes, such as returning from the complaint or research screens,
		// refresh it.
		if (isFirst) {
			isFirst = false;
		} else {
			pagerAdapter.onRefresh();
		}
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onClick(View view) {
		// Both links start a separate activity and leave this fragment in place, so coming back
		// triggers onResume and a refresh.
		switch (view.getId()) {
		case R.id.tv_complaint_introduce:
			Intent iComplaint = new Intent(getSherlockActivity(),
					CzzComplaintActionActivity.class);
			getSherlockActivity().startActivity(iComplaint);
			break;
		case R.id.tv_research_introduce:
			Intent iResearch = new Intent(getSherlockActivity(),
					CzzResearchActionActivity.class);
			getSherlockActivity().startActivity(iResearch);

			break;
		default:
			break;
		}
	}
}
