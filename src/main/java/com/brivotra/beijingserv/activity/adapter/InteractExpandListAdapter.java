/*
 * Supplies a fixed two-level menu to an ExpandableListView: complaints with two children and
 * surveys with four, built in the constructor from string resources and literals. Group and child
 * rows share one layout. Group rows show a plus or minus icon by expansion state, while child rows
 * hide the icon but keep its space.
 */
package com.brivotra.beijingserv.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;

/**
 * 互动右侧菜单：咨询投诉（未读、已读）与征集调查（已参与、未参与、意见征集、问卷调查）
 */
public class InteractExpandListAdapter extends BaseExpandableListAdapter {
	private Context context;
	private String[] groups;
	/**
	 * children[g] belongs to groups[g], so the outer lengths must match for getChildrenCount and
	 * getChild to stay in range.
	 */
	private String[][] children;

	public InteractExpandListAdapter(Context context) {
		super();
		this.context = context;
		groups = new String[] { context.getString(R.string.complaint), "征集调查" };
		children = new String[][] { { "未读", "已读" },
				{ context.getString(R.string.search_participate), context.getString(R.string.search_no_participate),
						context.getString(R.string.search_collect), context.getString(R.string.search_questionnaire) } };
	}

	@Override
	public int getGroupCount() {
		return groups.length;
	}

	@Override
	public int getChildrenCount(int groupPosition) {
		return children[groupPosition].length;
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groups[groupPosition];
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return children[groupPosition][childPosition];
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		// Child ids repeat across groups, since both groups have children 0 and 1; hasStableIds
		// returns false, so the list does not use them to track rows across changes.
		return childPosition;
	}

	@Override
	public boolean hasStableIds() {
		return false;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		// A recycled row may come from either a group or a child, because both use
		// navi_topic_item; each call sets the icon visibility again so a reused row shows the
		// right state.
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.navi_topic_item, null);
		}
		((TextView) convertView.findViewById(R.id.item_first_title)).setText(groups[groupPosition]);
		ImageView tab_image = (ImageView) convertView.findViewById(R.id.tabcat_img);
		tab_image.setVisibility(View.VISIBLE);
		tab_image.setImageResource(isExpanded ? R.drawable.navigate_minus : R.drawable.navigate_add);
		return convertView;
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView,
			ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.navi_topic_item, null);
		}
		((TextView) convertView.findViewById(R.id.item_first_title)).setText(children[groupPosition][childPosition]);
		// INVISIBLE rather than GONE keeps the icon's space in the row.
		convertView.findViewById(R.id.tabcat_img).setVisibility(View.INVISIBLE);
		return convertView;
	}

	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		// Every child is clickable; what each position does is left to the listener set on the
		// list.
		return true;
	}
}
