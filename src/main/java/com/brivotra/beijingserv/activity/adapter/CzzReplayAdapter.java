/*
 * Lists replies from a CzzReplayList. Each row shows the reply's title and its creation date,
 * formatted by DateTimeUtils.javaDateToString. Rows handed back by the list view are reused rather
 * than inflated again. A list set through the setter refreshes the attached view, and a null list
 * is shown as empty.
 */
package com.brivotra.beijingserv.activity.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.models.CzzReplay;
import com.brivotra.beijingserv.models.CzzReplayList;
import com.brivotra.beijingserv.util.DateTimeUtils;

public class CzzReplayAdapter extends BaseAdapter
{
	private Context            context = null;
	private CzzReplayList czzReplayList = null;

	public CzzReplayAdapter(Context context, CzzReplayList czzReplayList)
	{
		this.context = context;
		this.czzReplayList = czzReplayList;
	}

	@Override
	public int getCount()
	{
		// With a null list the count is zero, so getView is called for no position until a list is
		// supplied.
		return czzReplayList == null ? 0 : czzReplayList.size();
	}

	public CzzReplayList getCzzReplayList() {
		return czzReplayList;
	}

	public void setCzzReplayList(CzzReplayList czzReplayList) {
		this.czzReplayList = czzReplayList;
		notifyDataSetChanged();
	}

	@Override
	public Object getItem(int position)
	{
		return czzReplayList == null ? 0 : czzReplayList.get(position);
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}	

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Only a missing row is inflated; a recycled one already holds both text views and is
		// simply refilled below.
		if(convertView == null){
			convertView = LayoutInflater.from(context).inflate(R.layout.replay_list_item, null);
		}

		CzzReplay czzReplay = czzReplayList.get(position);

		TextView title = (TextView) convertView.findViewById(R.id.tv_item_reply_title);
		TextView date = (TextView) convertView.findViewById(R.id.tv_item_reply_date);
		title.setText(czzReplay.getTitle());
		// Title and date are both written on every bind, so a reused row never keeps the text of
		// the reply it showed before.
		date.setText(DateTimeUtils.javaDateToString(czzReplay.getDateCreated()));

		return convertView;
	}
}
