/*
 * Binds a list of CzzInteract items to rows showing a title, a status or submission line and a
 * new-reply marker, plus an image-based checkbox when selection mode is on. Selection is kept on
 * each item's select flag: tapping a row's checkbox flips that flag and its image, and
 * setSelectAll sets the flag on every item and then redraws. Each checkbox carries its item as a
 * tag under R.id.complaint_item, so one shared click listener serves every row. A ViewHolder is
 * cached on each row view, so recycled rows skip the findViewById lookups.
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
import com.brivotra.beijingserv.models.CzzInteract;

import java.util.List;

public class InteractAdapter extends BaseAdapter {
    private Context     context = null;
    private List<CzzInteract> mList   = null;
    /**
     * Set once at construction; it decides both whether rows show the checkbox and whether the
     * new-reply marker is suppressed.
     */
    private boolean     showCheckBox = false;
    /**
     * Holds the last value passed to setSelectAll; tapping a single checkbox does not change it.
     */
    private boolean     selectAll = false;

    public InteractAdapter(Context context, List<CzzInteract> list, boolean _showCheckBox) {
        this.context = context;
        this.mList = list;
        this.showCheckBox = _showCheckBox;
    }

    public void setList(List list) {
        this.mList = list;
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mList == null ? 0 : mList.size();
    }

    @Override
    public Object getItem(int position) {
        return mList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        final CzzInteract item = mList.get(position);
        if (convertView == null)
        {
            holder = new ViewHolder();
            convertView = LayoutInflater.from(context).inflate(R.layout.interact_list_item, null);
            holder.checkBox = (ImageView) convertView.findViewById(R.id.item_checkbox);
            holder.tagTitle = (TextView) convertView.findViewById(R.id.tag_tile);
            holder.tagTime = (TextView) convertView.findViewById(R.id.tag_submit_time);
            holder.tagReply = (TextView) convertView.findViewById(R.id.tag_reply);
            convertView.setTag(holder);
        }
        else
        {
            holder = (ViewHolder) convertView.getTag();
        }

        // The image and the item tag are refreshed only when checkboxes are shown.
        if (showCheckBox) {
            holder.checkBox.setVisibility(View.VISIBLE);
            if (item.isSelect()) {
                holder.checkBox.setImageResource(R.drawable.checkbox_checked);
            }else {
                holder.checkBox.setImageResource(R.drawable.checkbox_unchecked);
            }
            // The tag is rewritten on each bind, so a recycled checkbox toggles the item now at
            // this position rather than the one it was first bound to.
            holder.checkBox.setTag(R.id.complaint_item,item);
            holder.checkBox.setOnClickListener(checkBoxClick);
        }

        holder.tagTitle.setText(item.getTitle());
        if (item.getStatus() != null) {
            String status = item.getStatus();
            String units = item.getUnits();
            // Status is matched with contains, testing 1 through 5 in order, so the first match in
            // that order wins; a status of "42", for example, contains "2" before "4" is tested
            // and gets the forwarded text.
            if (status.contains("1")) {
                holder.tagTime.setText("已提交至热线系统。");
            }else if (status.contains("2")) {
                holder.tagTime.setText("已转办至 "+units+" 待签收。");
            }else if (status.contains("3")) {
                holder.tagTime.setText(units+" 已签收。");
            }else if (status.contains("4")) {
                holder.tagTime.setText(units+" 已回复。");
            }else if (status.contains("5")) {
                holder.tagTime.setText("不予受理。");
            }
        }else{
            // An item with no status shows its submit time if it has one, and the not-submitted
            // text otherwise.
            if (item.getSubmitTime() != null) {
                holder.tagTime.setText("已提交 "+item.getSubmitTime());
            }else {
                holder.tagTime.setText("未提交");
            }
        }
        // The marker appears only outside selection mode and when getHasNewReply is exactly 1; any
        // other value clears the text.
        if (showCheckBox || item.getHasNewReply() != 1) {
            holder.tagReply.setText("");
        }else {
            holder.tagReply.setText("新回复！");
        }

        return convertView;
    }

    public boolean getSelectAll() {
        return this.selectAll;
    }

    public void setSelectAll(boolean b) {
        selectAll = b;
        // Each item's flag is changed in place, so the objects in the caller's list carry the
        // selection afterwards; mList must be non-null here.
        for (int i=0;i<mList.size();i++) {
            mList.get(i).setSelect(b);
        }
        this.notifyDataSetChanged();
    }

    /**
     * Holds the four row views and is stored as the row's tag when the row is inflated.
     */
    class ViewHolder
    {
        ImageView checkBox;
        TextView tagTitle;
        TextView tagTime;
        TextView tagReply;
    }

    View.OnClickListener checkBoxClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // Reads the item that was stored on this checkbox when its row was last bound.
            CzzInteract data = (CzzInteract)v.getTag(R.id.complaint_item);
            // The flag and the image are flipped directly, without notifyDataSetChanged, so only
            // the tapped checkbox is redrawn.
            if (data.isSelect()) {
                data.setSelect(false);
                ((ImageView)v).setImageResource(R.drawable.checkbox_unchecked);
            }else {
                data.setSelect(true);
                ((ImageView)v).setImageResource(R.drawable.checkbox_checked);
            }
        }
    };
}
