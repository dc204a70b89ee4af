/*
 * Shows a checklist of subtopics from a CzzSubtopicList, where each row's checkbox reads and
 * writes the subtopic's choose flag directly. Because the checked state lives on the CzzSubtopic
 * objects, whoever holds the list, also reachable through the getter, can read the choices once
 * the user is done. Subtopics whose isIsforcesub flag is true get a disabled checkbox, so their
 * state cannot be toggled from the row.
 */
package com.brivotra.beijingserv.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.models.CzzSubtopicList;

public class CzzSubAreaAdapter extends BaseAdapter
{
    private Context               context;
    private CzzSubtopicList czzAreaSubTopicList;

    public CzzSubAreaAdapter(Context context, CzzSubtopicList czzAreaTopicList)
    {
        this.context = context;
        this.czzAreaSubTopicList = czzAreaTopicList;
    }

    public CzzSubtopicList getCzzAreaSubTopicList() {
        return czzAreaSubTopicList;
    }

    @Override
    public int getCount() {
        // The count is taken straight from the list's size, so a non-null list is needed here.
        return czzAreaSubTopicList.size();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View v, ViewGroup viewGroup) {
        if(v == null){
            // Recycled rows are used as they are, so every view below is reset on each bind, not
            // only when the row is first inflated.
            v = LayoutInflater.from(context).inflate(R.layout.topic_item, null);
        }

        ImageView itemImageView = (ImageView)v.findViewById(R.id.icon_imageivew);
        // The icon is hidden but keeps its space in the row.
        itemImageView.setVisibility(View.INVISIBLE);

        final CzzSubtopic czzSubtopic = czzAreaSubTopicList.get(i);

        TextView firstTitleTv = (TextView) v.findViewById(R.id.item_first_title);
        firstTitleTv.setText(czzSubtopic.getName());


        CheckBox topicCheckBox = (CheckBox)v.findViewById(R.id.item_checkbox);

        // The listener is replaced on every bind before the box is set, so a recycled checkbox
        // updates only the subtopic now shown in it.
        topicCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                czzSubtopic.setChoose(isChecked);
            }
        });
        // A recycled row may still carry a checked box from another item, so both cases are set.
        topicCheckBox.setChecked(czzSubtopic.isChoose());

        // The enabled state is set in both branches so that a row reused from a locked subtopic
        // does not stay disabled when it shows an open one.
        if(czzSubtopic.isIsforcesub()){
            topicCheckBox.setEnabled(false);
        }
        else{
            topicCheckBox.setEnabled(true);
        }

        return v;
    }
}
