/*
 * Runs a keyword search over the current user's consultation and complaint records and shows the
 * matches in a two-group expandable list. onCreate reads the "searchText" extra, queries
 * ComplaintManager for that user, then calls initViews. initViews either shows the empty text or
 * installs ExListAdapter. In the adapter, group 0 lists the complaint records and group 1 is a
 * header with no children. Tapping a group-0 row opens CzzInteractComplaintActivity for that
 * record.
 */
package com.brivotra.beijingserv.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.ComplaintManager;
import com.brivotra.beijingserv.models.CzzInteract;

import java.util.List;

public class InteractListActivity extends Activity {
	private ProgressBar progressBar;
	private TextView empty;
	/**
	 * Raw list holding CzzInteract objects; every use site casts each element back.
	 */
	private List complaints = null;

	private ExpandableListView exListView = null;
	ExpandableListView.OnChildClickListener childClicked = new ExpandableListView.OnChildClickListener() {

		@Override
		public boolean onChildClick(ExpandableListView parent, View v,
				int groupPosition, int childPosition, long id) {
			// Only group-0 rows react. Besides the record id, the detail screen is told whether a
			// title exists and whether a submit time exists. Returning false reports the click as
			// not consumed.
			if (groupPosition == 0) {
				Intent intent = new Intent(InteractListActivity.this,
						CzzInteractComplaintActivity.class);
				CzzInteract czzInteract = ((CzzInteract) complaints
						.get(childPosition));
				intent.putExtra("recordId", czzInteract.getId());
				intent.putExtra("haveTitle", czzInteract.getTitle() != null);
				intent.putExtra("isSubmit", czzInteract.getSubmitTime() != null);
				startActivity(intent);
			}
			return false;
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.interactive_search_list);

		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						finish();
					}
				});
		exListView = (ExpandableListView) findViewById(R.id.expandableListView);

		progressBar = (ProgressBar) findViewById(R.id.it_progressbar);
		empty = (TextView) findViewById(R.id.it_empty_tv);
		empty.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		Intent intent = getIntent();
		String kw = intent.getStringExtra("searchText");
		// Results are limited to the logged-in user's id and the search keyword from the Intent.
		ComplaintManager cm = new ComplaintManager(this,
				"bjservice", 0, null);
		complaints = cm.getCzzInteracts(CzzApplication.user.getId(), kw);
		initViews();
	}

	class ComplainHolder {
		TextView tagTitle;
		TextView tagTime;
		TextView tagReply;
	}

	private void initViews() {
		progressBar.setVisibility(View.GONE);
		// isPoll is never set true in this method, so action ends as 0 when there are no
		// complaints and 1 otherwise.
		boolean isComplain = false;
		boolean isPoll = false;
		if (complaints != null && complaints.size() > 0) {
			isComplain = true;
		}
		int action = 0;
		if (isComplain && isPoll) {
			action = 3;
		} else if (isPoll) {
			action = 2;
		} else if (isComplain) {
			action = 1;
		}

		// With nothing to show, the list is hidden; the empty text is shown instead, and tapping
		// it closes the screen.
		if (action == 0) {
			exListView.setVisibility(View.GONE);
			empty.setVisibility(View.VISIBLE);
		} else {
			exListView.setAdapter(new ExListAdapter(action));
			exListView.setOnChildClickListener(childClicked);
			// Both groups are expanded. Group 1 has no children, so only its header appears, and
			// with action 1 that header has zero height.
			exListView.expandGroup(0);
			exListView.expandGroup(1);
		}
	}

	private class ExListAdapter extends BaseExpandableListAdapter {
		/**
		 * Controls which group header is collapsed to zero height: 2 hides group 0's header, 1
		 * hides group 1's header.
		 */
		private int action = 0;

		public ExListAdapter(int action) {
			this.action = action;
		}

		@Override
		public int getGroupCount() {
			// The group count is fixed at two whatever the action: 0 is consultation/complaints, 1
			// is collection/surveys.
			return 2;
		}

		@Override
		public int getChildrenCount(int groupPosition) {
			// Only group 0 has children, drawn from complaints.
			return groupPosition == 0 && complaints != null ? complaints.size() : 0;
		}

		@Override
		public Object getGroup(int groupPosition) {
			// For group 1 the group object is the boxed Integer 0 rather than a list.
			return groupPosition == 0 ? complaints : 0;
		}

		@Override
		public Object getChild(int groupPosition, int childPosition) {
			return groupPosition == 0 ? complaints.get(childPosition) : 0;
		}

		@Override
		public long getGroupId(int groupPosition) {
			return groupPosition;
		}

		@Override
		public long getChildId(int groupPosition, int childPosition) {
			// Ids are plain positions, which is why hasStableIds reports false.
			return childPosition;
		}

		@Override
		public boolean hasStableIds() {
			return false;
		}

		@Override
		public View getGroupView(int groupPosition, boolean isExpanded,
				View convertView, ViewGroup parent) {
			// A new TextView is built on every call; convertView is not reused.
			TextView tv = new TextView(InteractListActivity.this);
			tv.setPadding(10, 15, 0, 15);
			tv.setTextSize(18);
			tv.getPaint().setFakeBoldText(true);
			if (groupPosition == 0) {
				if (action == 2)
					tv.setHeight(0);
				tv.setText("咨询投诉");
			} else {
				if (action == 1)
					tv.setHeight(0);
				tv.setText("征集调查");
			}
			return tv;
		}

		@Override
		public View getChildView(int groupPosition, int childPosition,
				boolean isLastChild, View convertView, ViewGroup parent) {
			// getChildrenCount gives group 1 zero children, so the list only requests child views
			// for group 0.
			return groupPosition == 0 ? getComplainView(childPosition) : null;
		}

		private View getComplainView(int childPosition) {

			// Each row is inflated fresh. The holder only groups the three lookups and is not
			// attached to the view.
			View v = LayoutInflater.from(InteractListActivity.this).inflate(
					R.layout.interact_list_item, null);
			ComplainHolder holder = new ComplainHolder();
			holder.tagTitle = (TextView) v.findViewById(R.id.tag_tile);
			holder.tagTime = (TextView) v.findViewById(R.id.tag_submit_time);
			holder.tagReply = ((TextView) v.findViewById(R.id.tag_reply));
			CzzInteract czzInteract = ((CzzInteract) complaints.get(childPosition));
			holder.tagTitle.setText(czzInteract.getTitle());
			// When the submit time is null, the time field keeps its layout default.
			if (czzInteract.getSubmitTime() != null)
				holder.tagTime.setText(czzInteract.getSubmitTime());
			// A value of 1 marks a record with a new reply; any other value clears the label.
			if (czzInteract.getHasNewReply() == 1)
				holder.tagReply.setText("有最新回复！");
			else
				holder.tagReply.setText("");
			return v;
		}

		@Override
		public boolean isChildSelectable(int groupPosition, int childPosition) {
			return true;
		}
	}
}
