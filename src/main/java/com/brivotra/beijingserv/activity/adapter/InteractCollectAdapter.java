/*
 * Lists InteractCollection entries as rows. Each row's title gets one of two prefixes depending on
 * the entry's type, followed by a participant count and a marker for entries the user has taken
 * part in. Apart from binding rows, it exposes the server ids of the first and last entries and
 * the publish date of the last one, each falling back to 0 for a null or empty list. Replacing the
 * list through setCollectionList refreshes the view, and rows reuse a CollectHolder kept in each
 * view's tag.
 */
package com.brivotra.beijingserv.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.holder.CollectHolder;
import com.brivotra.beijingserv.models.InteractCollection;

import java.util.List;

public class InteractCollectAdapter extends BaseAdapter {
    private Context context;
    private List<InteractCollection> collectionList;

    public InteractCollectAdapter(Context context,List<InteractCollection> list){
        this.collectionList = list;
        this.context = context;
    }

    @Override
    public int getCount() {
        return collectionList == null?0:collectionList.size();
    }

    @Override
    public Object getItem(int i) {
        // A null list yields null here instead of throwing.
        return collectionList == null ? null : collectionList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    /**
     * Returns the server id of the first entry, or 0 when there is none, so 0 comes back both for
     * an empty list and for a first entry whose id is 0.
     */
    public long getTopId() {
        if (collectionList == null || collectionList.size() == 0) return 0;
        return collectionList.get(0).getServerId();
    }

    public long getBottomId() {
        if (collectionList == null || collectionList.size() == 0) return 0;
        // Returns the server id of the last entry; for entries with ids 9, 7 and 5 this gives 5,
        // while getTopId gives 9.
        return collectionList.get(collectionList.size()-1).getServerId();
    }

    /**
     * Returns the publish date of the last entry, or 0 for a null or empty list.
     */
    public long getEndPubTime() {
        if (collectionList == null || collectionList.size() == 0) return 0;
        return collectionList.get(collectionList.size()-1).getPublishDate();
    }

    public void setCollectionList(List<InteractCollection> list) {
        this.collectionList = list;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {
        CollectHolder holder = null;
        // Only new rows are inflated and given a CollectHolder; recycled rows take back the holder
        // stored in their tag.
        if (view == null){
            view = LayoutInflater.from(context).inflate(
                    R.layout.interact_collect_listview_item, null);
            holder = new CollectHolder();
            holder.title = (TextView)view.findViewById(R.id.interact_collect_item_title);
            holder.num = (TextView)view.findViewById(R.id.interact_collect_item_num);
            holder.participate = (TextView)view.findViewById(R.id.interact_collect_item_participate);

            view.setTag(holder);
        }else {
            holder = (CollectHolder)view.getTag();
        }

        final InteractCollection item = collectionList.get(i);

        // Any type other than VAL_COLLECT gets the survey prefix.
        if (item.getType() == InteractCollection.VAL_COLLECT) {
            holder.title.setText("【征集】" + item.getTitle());
        }else {
            holder.title.setText("【调查】" + item.getTitle());
        }
        // The raw count passes through InteractCollection.convertCount before it is shown.
        holder.num.setText("参与人数:" + InteractCollection.convertCount(item.getNum()));

        // 1: the user has already taken part, shown greyed out
        if (item.getIsParticipate() == InteractCollection.VAL_PARTICIPATE) {
            holder.title.setTextColor(context.getResources().getColor(R.color.grey_collect_read));
            holder.num.setTextColor(context.getResources().getColor(R.color.grey_collect_read));
            holder.participate.setVisibility(View.VISIBLE);
        }else{
            // Colors and visibility are set in both branches so that a reused row does not keep
            // the greyed look of an earlier entry.
            holder.title.setTextColor(context.getResources().getColor(R.color.black));
            holder.num.setTextColor(context.getResources().getColor(R.color.black));
            holder.participate.setVisibility(View.GONE);
        }

        return view;
    }
}
