/*
 * Backs a selectable message list whose rows show title, date without the year, organization and
 * subtopic names with red placeholders for unknown ids, an alert icon for urgent messages, and a
 * checkbox image. Selection lives on each message's select flag: getView draws the checkbox from
 * it, and the shared click listener flips it and swaps the image directly without a redraw.
 * setCzzMessageList, notifyDate and setShowCheckBox each store their value and then call
 * notifyDataSetChanged, so every visible row is rebound. isShowCheckBox hides or shows the
 * checkbox in all rows at once.
 */
package com.brivotra.beijingserv.activity.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.CzzAlertContentActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.models.CzzMessageList;
import com.brivotra.beijingserv.models.CzzOrganization;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.util.SysUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

@SuppressLint("SimpleDateFormat")
public class CzzMessageManiAdapter extends BaseAdapter {
	
	private CzzMessageList mMessageList;
	@SuppressWarnings("unused")
	private boolean isSelect = false;
	/**
	 * Starts true, so checkboxes show until setShowCheckBox(false) is called.
	 */
	private boolean isShowCheckBox = true;
	private Activity mActivity;
	private HashMap<Integer, CzzOrganization> organizationHashMap;
	private HashMap<Integer, CzzSubtopic> czzSubtopicHashMap;
	
	public CzzMessageManiAdapter(Activity activity,CzzMessageList list){
		this.mActivity = activity;
		this.mMessageList = list;
		// The name maps are read only here; replacing the list later keeps these maps.
		organizationHashMap = ((CzzApplication)mActivity.getApplication()).getOrganizationHashMap();
		czzSubtopicHashMap = ((CzzApplication)mActivity.getApplication()).getCzzSubtopicHashMap();
	}
	
	public CzzMessageList getCzzMessageList() {
		return mMessageList;
	}

	/**
	 * Replaces the list and rebinds the rows, which redraws each checkbox from the new messages'
	 * select flags.
	 */
	public void setCzzMessageList(CzzMessageList mMessageList) {
        this.mMessageList = mMessageList;
        notifyDataSetChanged();
	}

	/**
	 * Stores the flag and triggers a rebind, so the rows show the messages' current select flags
	 * again.
	 */
	public void notifyDate(boolean isSelect){
	    this.isSelect = isSelect;
	    notifyDataSetChanged();
	}
	
	public boolean isShowCheckBox() {
		return isShowCheckBox;
	}

	public void setShowCheckBox(boolean isShowCheckBox) {
		this.isShowCheckBox = isShowCheckBox;
		notifyDataSetChanged();
	}


	@Override
	public int getCount() {
		return mMessageList==null?0:mMessageList.size();
	}

	@Override
	public Object getItem(int position) {
		return mMessageList==null?0:mMessageList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Holds a row's child views, found once per inflated row and reused through the row's tag.
	 */
	public static class MessageViewHolder {
		public TextView mTitle;
		public ImageView mCheckBox;
		public TextView mDate;
		public TextView mOrg;
		public TextView mSubtopic;
		public ImageView mMsgAlertTypeIcon;
	}
	
	/**
	 * One listener serves every row. It reads the row's position from the mani_list_position tag
	 * that getView sets on each bind, so a recycled checkbox toggles the message it currently
	 * shows. For example, a tap on position 3 while unselected sets its flag and shows the checked
	 * image.
	 */
	View.OnClickListener checkBoxClick = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			int position = (Integer) v.getTag(R.id.mani_list_position);
			
			if(mMessageList.get(position).isSelect()){
				mMessageList.get(position).setSelect(false);
				((ImageView)v).setImageResource(R.drawable.checkbox_unchecked);
			}else{
				mMessageList.get(position).setSelect(true);
				((ImageView)v).setImageResource(R.drawable.checkbox_checked);
			}
		}
	};
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder mMessageViewHolder = null;
		
		if (convertView == null) {
			// Inflates a row only when there is no recycled view to reuse.
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.message_state_layout, null);
			mMessageViewHolder = new MessageViewHolder();
			mMessageViewHolder.mTitle = (TextView)convertView.findViewById(R.id.tv_item_title);
			mMessageViewHolder.mDate = (TextView)convertView.findViewById(R.id.tv_item_date);
			mMessageViewHolder.mOrg = (TextView)convertView.findViewById(R.id.tv_item_gov);
			mMessageViewHolder.mSubtopic = (TextView)convertView.findViewById(R.id.tv_item_category);
			mMessageViewHolder.mMsgAlertTypeIcon = (ImageView)convertView.findViewById(R.id.czzmessage_type_icon);
			mMessageViewHolder.mCheckBox = (ImageView)convertView.findViewById(R.id.cb_item_select);
			convertView.setTag(mMessageViewHolder);
		} else {
			mMessageViewHolder = (MessageViewHolder) convertView.getTag();
		}
		
		// Each field below is set on both branches, because recycled rows keep the last message's
		// state.
		final CzzMessage czzMessage = mMessageList.get(position);
		
		StringBuilder dataSB = new StringBuilder();
		dataSB.append(czzMessage.getYear() + "年");
		dataSB.append(czzMessage.getMonth() + "月");
		dataSB.append(czzMessage.getDay() + "日");
		dataSB.append(czzMessage.getHour() + "时");
		dataSB.append(czzMessage.getMinute() + "分");
		
		// Same round trip through text as in the message list: year, month, day, hour and minute
		// are parsed back and shown without the year, with two-digit minutes.
		SimpleDateFormat formatter = new SimpleDateFormat("y年M月d日H时mm分");
		Date date = null;
		try {
			date = formatter.parse(dataSB.toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat formatter2 = new SimpleDateFormat("M月d日H:mm");
		mMessageViewHolder.mDate.setText(formatter2.format(date));
		
		// An id missing from the map is shown as the placeholder string in red.
		CzzOrganization czzOrganization = organizationHashMap.get(czzMessage.getOrganizationid());
		
		if(czzOrganization == null){
			mMessageViewHolder.mOrg.setText(R.string.org_name_exception);
			mMessageViewHolder.mOrg.setTextColor(mActivity.getResources().getColor(R.color.red));
		}else{
			mMessageViewHolder.mOrg.setText(czzOrganization.getName());
			mMessageViewHolder.mOrg.setTextColor(mActivity.getResources().getColor(R.color.black));
		}
		
		CzzSubtopic czzSubtopic = czzSubtopicHashMap.get(czzMessage.getSubtopicid());
		if(czzSubtopic == null){
			mMessageViewHolder.mSubtopic.setText(R.string.subtopic_name_exception);
			mMessageViewHolder.mSubtopic.setTextColor(mActivity.getResources().getColor(R.color.red));
		}else{
			mMessageViewHolder.mSubtopic.setText(czzSubtopic.getName());
			mMessageViewHolder.mSubtopic.setTextColor(mActivity.getResources().getColor(R.color.black));
		}
		
		mMessageViewHolder.mTitle.setText(czzMessage.getTitle());
		// Urgent messages with a positive icon id show a clickable icon that opens
		// CzzAlertContentActivity with only the alert type and level. Otherwise the icon is hidden
		// but keeps its space.
		if(czzMessage.getMsgtype() == CzzMessage.MESSAGE_TYPE_ERGENT){
			int icon = SysUtils.getAlertIconId(mActivity, czzMessage.getAlerttype(), czzMessage.getAlertlevel());
			if (icon > 0) {
				mMessageViewHolder.mMsgAlertTypeIcon.setVisibility(View.VISIBLE);
				mMessageViewHolder.mMsgAlertTypeIcon.setBackgroundResource(icon);
				mMessageViewHolder.mMsgAlertTypeIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent it = new Intent(mActivity, CzzAlertContentActivity.class);
						it.putExtra("alertype", czzMessage.getAlerttype());
						it.putExtra("alertlevel", czzMessage.getAlertlevel());
						mActivity.startActivity(it);
					}
				});
			} else {
				mMessageViewHolder.mMsgAlertTypeIcon.setVisibility(View.INVISIBLE);
			}
		}else{
			mMessageViewHolder.mMsgAlertTypeIcon.setVisibility(View.INVISIBLE);
		}
		
		// The checkbox is drawn from the message's own flag, not from the row, so selection
		// survives scrolling and recycling.
		if(mMessageList.get(position).isSelect()){
			mMessageViewHolder.mCheckBox.setImageResource(R.drawable.checkbox_checked);
		}else{
			mMessageViewHolder.mCheckBox.setImageResource(R.drawable.checkbox_unchecked);
		}
		
		// The position tag is written on every bind, so the shared listener always indexes the
		// message this row now shows.
		mMessageViewHolder.mCheckBox.setTag(R.id.mani_list_position, position);
		mMessageViewHolder.mCheckBox.setOnClickListener(checkBoxClick);
		
		// GONE also removes the checkbox's space when checkboxes are turned off.
		if(!isShowCheckBox){
			mMessageViewHolder.mCheckBox.setVisibility(View.GONE);
		}else{
			mMessageViewHolder.mCheckBox.setVisibility(View.VISIBLE);
		}
		return convertView;
	}
	
}
