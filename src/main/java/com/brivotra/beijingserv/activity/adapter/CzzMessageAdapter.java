/*
 * Backs a message ListView in which each row shows a message's title, its date without the year,
 * the organization and subtopic names, an alert icon for urgent messages and a history marker.
 * Organization and subtopic names come from id-keyed maps held by CzzApplication, and missing
 * entries show a red placeholder. Whenever the list is set in the constructor, replaced or
 * appended to, setHistoryShow runs before the redraw and flags the first message not dated today.
 * getView recycles rows through a view holder kept in each row's tag.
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
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;

@SuppressLint("SimpleDateFormat")
public class CzzMessageAdapter extends BaseAdapter {
	
	public final static int	MESSAGE_LAST	= 100;
	public final static int MESSAGE_Catalog = 200;
	
	/**
	 * The list this adapter reads and flags in place; setHistoryShow writes the show-history flag
	 * on the message objects themselves.
	 */
	private CzzMessageList mMessageList;
	
	private Activity mActivity;
	
	/**
	 * Id-to-organization map shared from the application; getView resolves each message's
	 * organizationid against it.
	 */
	private HashMap<Integer, CzzOrganization> organizationHashMap;
	private HashMap<Integer, CzzSubtopic> czzSubtopicHashMap;
	
	private int msgType = 0;
	/**
	 * The maps are taken from the application once here, and the history flag is set before the
	 * first getView call.
	 */
	public CzzMessageAdapter(Activity activity,CzzMessageList list, int msgType){
		this.mActivity = activity;
		this.mMessageList = list;
		this.msgType = msgType;
		organizationHashMap = ((CzzApplication)mActivity.getApplication()).getOrganizationHashMap();
		czzSubtopicHashMap = ((CzzApplication)mActivity.getApplication()).getCzzSubtopicHashMap();
		setHistoryShow();
	}

	/**
	 * setHistoryShow(列表显示历史消息标志位设定，当前条件满足时，有且仅有一个item展示历史消息标志．)
	 */
	private void setHistoryShow() {
		// A null or empty list leaves every flag as it is. Otherwise all flags are cleared first,
		// so a later run, after an append or a replacement, never leaves a second marker behind.
		if(mMessageList == null || mMessageList.size() == 0){
			return;
		}else{
			for(CzzMessage message : mMessageList){
				message.setShowHistory(false);
			}
		}
		// Compares against the device's current date in its default time zone.
		GregorianCalendar ca = new GregorianCalendar();
		int year =ca.get(Calendar.YEAR);
        int month=ca.get(Calendar.MONTH)+1;//注意此处，系统月份比实际月份小1，所以要＋1
        int today=ca.get(Calendar.DAY_OF_MONTH);
        // Only the first message whose year, month or day differs from today gets the marker, and
        // the loop stops there. With today 2014-3-5 and messages dated 3-5, 3-5, 3-4, 3-3, only
        // the third is flagged. If every message is from today, none is.
        for(CzzMessage message : mMessageList){
        	if(!(message.getYear() == year && message.getMonth() == month && message.getDay() == today)){
        		message.setShowHistory(true);
        		break;
        	}
        }
	}
	
	/**
	 * Only redraws and does not re-run setHistoryShow, so flags stay as they were. Replacing or
	 * appending through setmMessageList or addMessageList recomputes them.
	 */
	public void notifyDataSetChanged(){
	    super.notifyDataSetChanged();
	}
	
	public CzzMessageList getmMessageList() {
		return mMessageList;
	}

	@SuppressWarnings("unchecked")
	public void setmMessageList(CzzMessageList mMessageList) {
		// A map that is null or empty is fetched from the application again, so names loaded after
		// this adapter was built are picked up on the next list.
		if(organizationHashMap == null || organizationHashMap.size() == 0){
			organizationHashMap = ((CzzApplication)mActivity.getApplication()).getOrganizationHashMap();
		}
		if(czzSubtopicHashMap == null || czzSubtopicHashMap.size() == 0){
			czzSubtopicHashMap = ((CzzApplication)mActivity.getApplication()).getCzzSubtopicHashMap();
		}
		this.mMessageList = mMessageList;
		setHistoryShow();
		super.notifyDataSetChanged();
	}

	public void addMessageList(List<CzzMessage> addList){
	    // A null or empty batch returns before the flag pass and the redraw.
	    if(addList==null || addList.size() <= 0){
			return;
	    }
	    else{
	    	// Appends to the current list object in place, then recomputes the single history
	    	// marker over the whole list.
	    	this.mMessageList.addAll(addList);
	    	setHistoryShow();
	    	super.notifyDataSetChanged();
	    }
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
		// The id is just the position, so ids change when items shift.
		return position;
	}

	/**
	 * Caches a row's child views so that findViewById runs only when a row is first inflated.
	 */
	public static class MessageViewHolder {
		public TextView mTitle;
		public TextView mDate;
		public TextView mOrg;
		public TextView mSubtopic;
		public ImageView mMsgAlertTypeIcon;
		public ImageView mHistory;
	}
	
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		MessageViewHolder mMessageViewHolder = null;
		
		// A new row is inflated only when there is no recycled view. Its holder goes into the tag,
		// and a recycled row gets its holder back from that tag.
		if (convertView == null) {
			convertView = LayoutInflater.from(mActivity).inflate(R.layout.czzmessage_list_item, null);
			mMessageViewHolder = new MessageViewHolder();
			mMessageViewHolder.mTitle = (TextView)convertView.findViewById(R.id.message_title);
			mMessageViewHolder.mDate = (TextView)convertView.findViewById(R.id.message_date);
			mMessageViewHolder.mOrg = (TextView)convertView.findViewById(R.id.message_org);
			mMessageViewHolder.mSubtopic = (TextView)convertView.findViewById(R.id.message_subtopic);
			mMessageViewHolder.mMsgAlertTypeIcon = (ImageView)convertView.findViewById(R.id.czzmessage_type_icon);
			mMessageViewHolder.mHistory = (ImageView)convertView.findViewById(R.id.history);
			convertView.setTag(mMessageViewHolder);
		} else {
			mMessageViewHolder = (MessageViewHolder) convertView.getTag();
		}
		
		// Every property below is set on both branches, because a recycled row still carries the
		// previous message's colours, visibility and text.
		final CzzMessage czzMessage = mMessageList.get(position);
		
		StringBuilder dataSB = new StringBuilder();
		dataSB.append(czzMessage.getYear() + "年");
		dataSB.append(czzMessage.getMonth() + "月");
		dataSB.append(czzMessage.getDay() + "日");
		dataSB.append(czzMessage.getHour() + "时");
		dataSB.append(czzMessage.getMinute() + "分");
		
		// Rebuilds the stored year, month, day, hour and minute as text and parses it back; the
		// year keeps 29 February in its leap year. For example, 2014, 3, 5, 9, 7 becomes
		// "2014年3月5日9时7分", which then shows as "3月5日9:07".
		SimpleDateFormat formatter = new SimpleDateFormat("y年M月d日H时mm分");
		Date date = null;
		try {
			date = formatter.parse(dataSB.toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat formatter2 = new SimpleDateFormat("M月d日H:mm");
		mMessageViewHolder.mDate.setText(formatter2.format(date));
		
		// A missing id yields null, which is shown as red placeholder text.
		CzzOrganization czzOrganization = organizationHashMap.get(czzMessage.getOrganizationid());
		
		// A read state of 0 is drawn bold, in red for urgent messages and black for others. Any
		// other read state is drawn grey in the normal style.
		if(czzMessage.getReadstate() == 0){
			if (czzMessage.getMsgtype() == CzzMessage.MESSAGE_TYPE_ERGENT) {
				mMessageViewHolder.mTitle.setTextColor(mActivity.getResources().getColor(R.color.redtrue));
				mMessageViewHolder.mTitle.setTextAppearance(mActivity, R.style.text_bold);
			} else {
				mMessageViewHolder.mTitle.setTextColor(mActivity.getResources().getColor(R.color.black));
				mMessageViewHolder.mTitle.setTextAppearance(mActivity, R.style.text_bold);
			}
		}else{
			mMessageViewHolder.mTitle.setTextColor(mActivity.getResources().getColor(R.color.grey_message_read));
			mMessageViewHolder.mTitle.setTextAppearance(mActivity, R.style.text_normal);
		}
		
		if(czzOrganization == null){
			mMessageViewHolder.mOrg.setText(R.string.org_name_exception);
			mMessageViewHolder.mOrg.setTextColor(mActivity.getResources().getColor(R.color.red));
		}else{
			mMessageViewHolder.mOrg.setText(czzOrganization.getName());
			mMessageViewHolder.mOrg.setTextColor(mActivity.getResources().getColor(R.color.black));
		}
		
		// Same lookup and placeholder rule as the organization, applied to the subtopic map.
		CzzSubtopic czzSubtopic = czzSubtopicHashMap.get(czzMessage.getSubtopicid());
		if(czzSubtopic == null){
			mMessageViewHolder.mSubtopic.setText(R.string.subtopic_name_exception);
			mMessageViewHolder.mSubtopic.setTextColor(mActivity.getResources().getColor(R.color.red));
		}else{
			mMessageViewHolder.mSubtopic.setText(czzSubtopic.getName());
			mMessageViewHolder.mSubtopic.setTextColor(mActivity.getResources().getColor(R.color.black));
		}
		
		mMessageViewHolder.mTitle.setText(czzMessage.getTitle());
		// Only urgent messages can show an icon, and only when getAlertIconId returns a positive
		// resource id. A click opens CzzAlertContentActivity with the alert type, alert level and
		// organization id. Otherwise the icon is INVISIBLE, keeping its space, and an invisible
		// view takes no clicks even if a recycled row still holds an old listener.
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
						it.putExtra("organizationid", czzMessage.getOrganizationid());
						mActivity.startActivity(it);
					}
				});
			} else {
				mMessageViewHolder.mMsgAlertTypeIcon.setVisibility(View.INVISIBLE);
			}
		}else{
			mMessageViewHolder.mMsgAlertTypeIcon.setVisibility(View.INVISIBLE);
		}
		
		// GONE removes the marker's space from rows that are not flagged.
		if(czzMessage.isShowHistory()){
			mMessageViewHolder.mHistory.setVisibility(View.VISIBLE);
		}else{
			mMessageViewHolder.mHistory.setVisibility(View.GONE);
		}

		return convertView;
	}
	
}
