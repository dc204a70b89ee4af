/*
 * Backs a list view with one row per organization in a CzzOrganizationList. Each row shows the
 * organization's name in the navi_topic_item layout with the tab image hidden. The count treats a
 * null list as empty. Replacing the list through the setter calls notifyDataSetChanged, so the
 * view rebuilds its rows from the new list.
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
import com.brivotra.beijingserv.models.CzzOrganization;
import com.brivotra.beijingserv.models.CzzOrganizationList;

public class CzzNaviOrgAdapter extends BaseAdapter
{
    private Context               context;
    private CzzOrganizationList czzOrganizationList;

    public CzzNaviOrgAdapter(Context context, CzzOrganizationList czzOrganizationList)
    {
        this.context = context;
        this.czzOrganizationList = czzOrganizationList;
    }

    public CzzOrganizationList getCzzOrganizationList() {
        return czzOrganizationList;
    }

    public void setCzzOrganizationList(CzzOrganizationList czzOrganizationList) {
        this.czzOrganizationList = czzOrganizationList;
        // notifyDataSetChanged makes the attached list view re-query getCount and getView against
        // the list just set.
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        // A null list reports zero rows, so getView is asked for no position until a list is set.
        return czzOrganizationList == null ? 0 : czzOrganizationList.size();
    }

    @Override
    public Object getItem(int i) {
        return czzOrganizationList == null ? 0 : czzOrganizationList.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Positions serve as ids, so the id for row 3 stays 3 whichever organization sits there
        // after a list swap.
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        if(v == null){
            v = LayoutInflater.from(context).inflate(R.layout.topic_item, null);
        }
        v = LayoutInflater.from(context).inflate(R.layout.navi_topic_item, null);
        CzzOrganization czzOrganization = czzOrganizationList.get(i);

        TextView firstTitleTv = (TextView) v.findViewById(R.id.item_first_title);
        firstTitleTv.setText(czzOrganization.getName());

        ImageView tab_image = (ImageView)v.findViewById(R.id.tabcat_img);
        // The image stays in the layout and keeps its space but is not drawn.
        tab_image.setVisibility(View.INVISIBLE);

        return v;
    }
}
