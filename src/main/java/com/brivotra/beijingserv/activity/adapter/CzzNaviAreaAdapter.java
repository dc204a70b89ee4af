/*
 * Feeds a list view with one row per subtopic in a CzzSubtopicList. Each row shows the subtopic's
 * name in the navi_topic_item layout with its tab image hidden. The list is supplied at
 * construction and can be swapped later through the setter, which refreshes the attached view,
 * while the getter returns the same list the rows are built from.
 */
package com.brivotra.beijingserv.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.models.CzzSubtopicList;

public class CzzNaviAreaAdapter extends BaseAdapter
{
    private Context               context;
    private CzzSubtopicList czzAreaSubTopicList;

    public CzzNaviAreaAdapter(Context context, CzzSubtopicList czzAreaTopicList)
    {
        this.context = context;
        this.czzAreaSubTopicList = czzAreaTopicList;
    }

    public CzzSubtopicList getCzzAreaSubTopicList() {
        return czzAreaSubTopicList;
    }

    /**
     * Calling notifyDataSetChanged makes the attached list view ask for the count and the rows
     * again, now from the new list.
     */
    public void setCzzAreaSubTopicList(CzzSubtopicList czzAreaSubTopicList) {
        this.czzAreaSubTopicList = czzAreaSubTopicList;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // The row count is the list size, so the list must be non-null by the time the view asks
        // for rows.
        return czzAreaSubTopicList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // Ids are plain positions, so an id names a row slot, not a particular subtopic.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        if(v == null){
            v = LayoutInflater.from(context).inflate(R.layout.navi_topic_item, null);
        }
        v = LayoutInflater.from(context).inflate(R.layout.navi_topic_item, null);
        CzzSubtopic czzSubtopic = czzAreaSubTopicList.get(i);

        TextView firstTitleTv = (TextView) v.findViewById(R.id.item_first_title);
        firstTitleTv.setText(czzSubtopic.getName());

        ImageView tab_image = (ImageView)v.findViewById(R.id.tabcat_img);
        // INVISIBLE hides the tab image but, unlike GONE, still reserves its space in the row.
        tab_image.setVisibility(View.INVISIBLE);

        return v;
    }
}
