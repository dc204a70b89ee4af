/*
 * Drives a two-level expandable list where each group is a CzzTopic and its children are the
 * subtopics in that topic's CzzSubtopicList. Groups and children are both drawn with the
 * navi_topic_item layout. Group rows show a plus or minus image depending on whether the group is
 * expanded, while child rows hide that image. At construction the adapter also loads every
 * organization from BeijingServiceDB into a map keyed by organization id.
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
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzOrganization;
import com.brivotra.beijingserv.models.CzzOrganizationList;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.models.CzzTopic;
import com.brivotra.beijingserv.models.CzzTopicList;

import java.util.HashMap;

public class NaviExpandListAdapter extends BaseExpandableListAdapter
{
    private Context                    context;
    /**
     * Keyed by getOrganizationid; when two organizations share an id, the one read last replaces
     * the earlier one.
     */
    private HashMap<Integer, CzzOrganization> organizationHashMap;
    private CzzTopicList czzTopicList;

    public NaviExpandListAdapter(Context context, CzzTopicList czzTopicList)
    {
        super();
        this.context = context;
        this.czzTopicList = czzTopicList;
        // init runs inside the constructor, so the database is read once for each adapter created.
        init();
    }

    private void init()
    {
        // The loop iterates the returned list directly, so getCzzOrganizationsFromDB must return a
        // non-null list.
        CzzOrganizationList czzOrganizationList =BeijingServiceDB.getCzzOrganizationsFromDB();
        organizationHashMap = new HashMap<Integer, CzzOrganization>();
        for (CzzOrganization czzOrganization : czzOrganizationList) {
            organizationHashMap.put(czzOrganization.getOrganizationid(),czzOrganization);
        }
    }


    public CzzTopicList getCzzTopicList() {
        return czzTopicList;
    }

    /**
     * This setter does not call notifyDataSetChanged, so after replacing the list the caller has
     * to notify the view for the rows to change.
     */
    public void setCzzTopicList(CzzTopicList czzTopicList) {
        this.czzTopicList = czzTopicList;
    }

    @Override
    public int getGroupCount() {
        return czzTopicList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        // Each topic's subtopic list must be non-null for its child count to be read.
        return czzTopicList.get(groupPosition).getCzzSubtopicList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return czzTopicList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return czzTopicList.get(groupPosition).getCzzSubtopicList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Child ids repeat across groups, since only the child position is used; the first child
        // of every group has id 0.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        // Returning false tells the expandable list that these position-based ids do not stay tied
        // to the same items when the data changes.
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = null;
        if(context != null){
            if(convertView == null){
                convertView = LayoutInflater.from(context).inflate(R.layout.navi_topic_item, null);
            }

            CzzTopic czzTopic = czzTopicList.get(groupPosition);
            TextView firstTitleTv = (TextView) convertView.findViewById(R.id.item_first_title);
            firstTitleTv.setText(czzTopic.getName());

            ImageView tab_image = (ImageView)convertView.findViewById(R.id.tabcat_img);
            // Minus marks an open group and plus a closed one; both branches set the image, so a
            // recycled group row always matches its current state.
            if(isExpanded){
                tab_image.setImageResource(R.drawable.navigate_minus);
            }
            else {
                tab_image.setImageResource(R.drawable.navigate_add);
            }
            view = convertView;
        }
        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {

        // A recycled child row is reused, and its text and image visibility are set again below.
        if(convertView == null){
            convertView = LayoutInflater.from(context).inflate(R.layout.navi_topic_item, null);
        }
        CzzTopic czzTopic = czzTopicList.get(groupPosition);
        CzzSubtopic czzSubtopic = czzTopic.getCzzSubtopicList().get(childPosition);

        TextView firstTitleTv = (TextView) convertView.findViewById(R.id.item_first_title);
        firstTitleTv.setText(czzSubtopic.getName());

        ImageView tab_image = (ImageView)convertView.findViewById(R.id.tabcat_img);
        // Children hide the plus or minus image while keeping its space in the row.
        tab_image.setVisibility(View.INVISIBLE);

        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        // Every child is selectable, so the list delivers click events for all child rows.
        return true;
    }
}
