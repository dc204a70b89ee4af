/*
 * Binds a two-level checklist in which each group row is a topic and each child row is one of its
 * subtopics. Both kinds of row are labelled with organization names, looked up by id in a map
 * loaded from the database once at construction. Subtopics carry their organizations as a
 * comma-separated id string. Group rows merge the names from all their subtopics and cache the
 * result on the topic, while child rows rebuild theirs on every bind. Ticking a group row sets
 * every subtopic not marked forced, ticking a child recomputes the group's tick from its siblings,
 * and either one then calls notifyDataSetChanged so the visible rows are rebound from the models.
 */
package com.brivotra.beijingserv.activity.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzOrganization;
import com.brivotra.beijingserv.models.CzzOrganizationList;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.models.CzzSubtopicList;
import com.brivotra.beijingserv.models.CzzTopic;
import com.brivotra.beijingserv.models.CzzTopicList;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class SubExpandListAdapter extends BaseExpandableListAdapter {

	private Context context;
	/**
	 * Topics shown as groups. setCzzTopicList replaces this list without calling
	 * notifyDataSetChanged itself.
	 */
	private CzzTopicList czzTopicList;

	private static final String SUB_EXPANDLIST_String_TAG = "SubExpandListAdapter";

	public int getExpandingIndex() {
		return expandingIndex;
	}

	public void setExpandingIndex(int expandingIndex) {
		this.expandingIndex = expandingIndex;
	}

	/**
	 * Holds -1 until setExpandingIndex is called.
	 */
	private int expandingIndex = -1;

	/**
	 * Maps organization id to organization. It is filled only by init, so organizations written to
	 * the database afterwards appear only in a newly built adapter.
	 */
	private HashMap<Integer, CzzOrganization> organizationHashMap;

	public SubExpandListAdapter(Context context, CzzTopicList czzTopicList) {
		this.context = context;
		this.czzTopicList = czzTopicList;
		this.init();
	}

	private void init() {
		CzzOrganizationList czzOrganizationList = BeijingServiceDB
				.getCzzOrganizationsFromDB();
		// When two database rows share an id, the later one overwrites the earlier in the map.
		organizationHashMap = new HashMap<Integer, CzzOrganization>();
		for (CzzOrganization czzOrganization : czzOrganizationList) {
			organizationHashMap.put(czzOrganization.getOrganizationid(),
					czzOrganization);
		}

	}

	public void setCzzTopicList(CzzTopicList czzTopicList) {
		this.czzTopicList = czzTopicList;
	}

	public CzzTopicList getCzzTopicList() {
		return this.czzTopicList;
	}

	@Override
	public int getGroupCount() {
		return czzTopicList.size();
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		// The child count comes straight from the topic's subtopic list, so each topic needs a
		// non-null list.
		return czzTopicList.get(groupPosition).getCzzSubtopicList().size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return null;
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return null;
	}

	@Override
	public long getGroupId(int groupPosition) {
		return 0;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return 0;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(final int groupPosition, boolean isExpanded,
			View convertView, ViewGroup parent) {
		// Records the start time here, and the elapsed milliseconds are logged just before
		// returning, which times each row bind.
		long start_time = System.currentTimeMillis();
		Log.d(SUB_EXPANDLIST_String_TAG, String.valueOf(start_time));
		LayoutInflater inflater = LayoutInflater.from(context);
		// A fresh row is inflated on every call, so the checkbox and listener set below belong to
		// this row alone.
		convertView = inflater.inflate(R.layout.topic_item, null);

		final CzzTopic czzTopic = czzTopicList.get(groupPosition);
		TextView title = (TextView) convertView
				.findViewById(R.id.item_first_title);
		title.setText(czzTopic.getName());

		TextView organization = (TextView) convertView
				.findViewById(R.id.item_second_title);
		organization.setVisibility(View.VISIBLE);
		// Names are computed only on a topic's first bind and cached through setOrganizationName;
		// later binds reuse that text.
		if (czzTopic.getOrganizationName() == null) {
			StringBuilder organizationStringBuilder = new StringBuilder();
			HashSet<String> organizationTmpSet = new HashSet<String>();
			// This local map shadows the field and is keyed by the raw id string, so an id
			// repeated across subtopics yields one name. The names come out in HashMap key order,
			// not subtopic order.
			HashMap<String, String> organizationHashMap = new HashMap<String, String>();
			for (CzzSubtopic czzSubtopic : czzTopic.getCzzSubtopicList()) {
				String organizations = czzSubtopic.getOrganizations();
				String[] organizationArray = organizations.split(",");
				for (int i = 0; i < organizationArray.length; i++) {
					// An empty piece, from an empty string or a trailing comma, becomes id 0 and
					// is kept only if the lookup holds an organization with id 0. For example,
					// subtopics "3,5" and "5," give the keys "3" and "5", so each name appears
					// once.
					int organizerId = organizationArray[i].equals("") ? 0
							: Integer.parseInt(organizationArray[i]);
					if (this.organizationHashMap.get(organizerId) != null)
						organizationHashMap.put(organizationArray[i],
								this.organizationHashMap.get(organizerId).getName());
				}
			}
			Set<String> organizationSet = organizationHashMap.keySet();
			Iterator<String> organizationIterator = organizationSet.iterator();
			while (organizationIterator.hasNext()) {
				organizationStringBuilder.append(organizationHashMap
						.get(organizationIterator.next()));
				organizationStringBuilder.append("、");
			}
			// Every appended name is followed by the separator, so the last separator is cut off,
			// turning "A、B、" into "A、B". lastIndexOf is negative only when no name was found, and
			// the cached text is then empty.
			int iIndexEnd = 0;
			iIndexEnd = organizationStringBuilder.lastIndexOf("、");
			if (iIndexEnd < 0) {
				czzTopic.setOrganizationName(organizationStringBuilder
						.toString());
			} else {
				czzTopic.setOrganizationName(organizationStringBuilder
						.substring(0, iIndexEnd));
			}

		}

		organization.setText(czzTopic.getOrganizationName());

		ImageView icon_imageivew = (ImageView) convertView
				.findViewById(R.id.icon_imageivew);
		if (isExpanded) {
			icon_imageivew.setImageResource(R.drawable.sub_minus);
		} else {
			icon_imageivew.setImageResource(R.drawable.sub_add);
		}
		final CheckBox topicCheckBox = (CheckBox) convertView
				.findViewById(R.id.item_checkbox);

		// A forced topic gets a disabled box, so the user cannot change its tick.
		if (czzTopic.isIsforcesub()) {
			topicCheckBox.setEnabled(false);
		} else {
			topicCheckBox.setEnabled(true);
		}

		// Set before the listener is attached, so binding the row does not write back to the
		// model or ask for another rebind.
		topicCheckBox.setChecked(czzTopic.isChoose());
		topicCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean checked) {
						// The flag mirrors the box's new state.
						boolean flag = false;
						if (topicCheckBox.isChecked()) {
							flag = true;
						}

						// Forced subtopics, and a forced topic, keep their current choice; every
						// other item follows the group box.
						for (CzzSubtopic czzSubtopic : czzTopic
								.getCzzSubtopicList()) {
							if (!czzSubtopic.isIsforcesub()) {
								czzSubtopic.setChoose(flag);
							}

						}
						if (!czzTopic.isIsforcesub()) {
							czzTopic.setChoose(flag);
						}

						// Rebinding redraws the child rows so their boxes show the new choices.
						SubExpandListAdapter.this.notifyDataSetChanged();
					}

				});
		Log.d(SUB_EXPANDLIST_String_TAG, "current_group_item=" + groupPosition);
		Log.d(SUB_EXPANDLIST_String_TAG, String.valueOf(System.currentTimeMillis() - start_time));
		return convertView;
	}

	@Override
	public View getChildView(final int groupPosition, final int childPosition,
			boolean isLastChild, View convertView, ViewGroup parent) {

		LayoutInflater inflater = LayoutInflater.from(context);
		// Child rows also inflate a fresh row on every bind.
		convertView = inflater.inflate(R.layout.topic_item, null);
		long start_time = System.currentTimeMillis();
		Log.d(SUB_EXPANDLIST_String_TAG, String.valueOf(start_time));

		final CzzTopic czzTopic = czzTopicList.get(groupPosition);
		final CzzSubtopic czzSubtopic = czzTopic.getCzzSubtopicList().get(
				childPosition);

		TextView title = (TextView) convertView
				.findViewById(R.id.item_first_title);
		title.setText(czzSubtopic.getName());

		TextView organization = (TextView) convertView
				.findViewById(R.id.item_second_title);
		organization.setVisibility(View.VISIBLE);
		// Like the group row, an id missing from the lookup is skipped.
		String[] organizations = czzSubtopic.getOrganizations().split(",");
		StringBuilder organizationStringBuilder = new StringBuilder();
		for (int i = 0; i < organizations.length; i++) {
			// Empty pieces are skipped before parsing. A separator follows each found name unless
			// that name came from the last slot of the split array.
			if (!TextUtils.isEmpty(organizations[i])
					&& organizationHashMap.get(Integer.parseInt(organizations[i])) != null) {
				organizationStringBuilder.append(organizationHashMap.get(
						Integer.parseInt(organizations[i])).getName());
				if (i != (organizations.length - 1)) {
					organizationStringBuilder.append("、");
				}
			}

		}
		organization.setText(organizationStringBuilder.toString());

		ImageView icon_imageivew = (ImageView) convertView
				.findViewById(R.id.icon_imageivew);
		// INVISIBLE hides the expand icon but keeps its space in the row.
		icon_imageivew.setVisibility(View.INVISIBLE);

		CheckBox subTopicCheckBox = (CheckBox) convertView
				.findViewById(R.id.item_checkbox);
		
		// A forced subtopic gets a disabled box, as forced topics do in group rows.
		if (czzSubtopic.isIsforcesub()) {
			subTopicCheckBox.setEnabled(false);
		} else {
			subTopicCheckBox.setEnabled(true);
		}

		subTopicCheckBox.setChecked(czzSubtopic.isChoose());
		subTopicCheckBox
				.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView,
							boolean isChecked) {
						// The group tick is derived: it is true only when every subtopic, forced
						// or not, is chosen, and otherwise false.
						czzSubtopic.setChoose(isChecked);
						if (isAllChecked(czzTopic.getCzzSubtopicList())) {
							czzTopic.setChoose(true);
						} else {
							czzTopic.setChoose(false);
						}
						SubExpandListAdapter.this.notifyDataSetChanged();

					}

				});
		Log.d(SUB_EXPANDLIST_String_TAG, "current_group_item=" + groupPosition + "=current_child_item=" + childPosition);
		Log.d(SUB_EXPANDLIST_String_TAG, String.valueOf(System.currentTimeMillis() - start_time));
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return true;
	}

	/**
	 * Returns false at the first unchosen subtopic and true otherwise, so an empty list counts as
	 * all checked.
	 */
	public boolean isAllChecked(CzzSubtopicList czzSubtopicList) {
		boolean flag = true;
		for (CzzSubtopic czzSubtopic : czzSubtopicList) {
			if (!czzSubtopic.isChoose()) {
				flag = false;
				break;
			}
		}
		return flag;
	}

}
