/*
 * Supplies a ViewPager with one detail page per message, built fresh by instantiateItem each time
 * and dropped by destroyItem. Each page shows the title (red for urgent messages), an alert icon
 * that opens CzzAlertContentActivity, the time without the year, organization and subtopic names
 * with placeholders, and the content at the font size saved in preferences. The returned page view
 * is itself the key that isViewFromObject compares. The constructor casts its context to
 * CzzMsgDetailsActivity, so the adapter works only inside that activity.
 */
package com.brivotra.beijingserv.activity.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.CzzAlertContentActivity;
import com.brivotra.beijingserv.activity.CzzMsgDetailsActivity;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.models.CzzOrganization;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.util.SysUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class CzzMsgPagerAdapter extends PagerAdapter {
	private final String TAG = "CzzMsgPagerAdapter";
	/**
	 * A raw list whose elements instantiateItem casts to CzzMessage.
	 */
	private ArrayList czzMessages = null;
	private Context context = null;
	private HashMap<Integer, CzzOrganization> organizationHashMap;
	private HashMap<Integer, CzzSubtopic> czzSubtopicHashMap;
	private CzzMsgDetailsActivity msgActivity = null;

	/**
	 * The context must be a CzzMsgDetailsActivity; any other context fails the cast here. The name
	 * maps are read once from its application.
	 */
	public CzzMsgPagerAdapter(Context context, ArrayList czzMessages) {
		this.context = context;
		this.czzMessages = czzMessages;
		msgActivity = (CzzMsgDetailsActivity) context;
		organizationHashMap = ((CzzApplication) msgActivity.getApplication())
				.getOrganizationHashMap();
		czzSubtopicHashMap = ((CzzApplication) msgActivity.getApplication())
				.getCzzSubtopicHashMap();
	}

	/**
	 * The default getItemPosition is not overridden, so pages already built keep their old
	 * content; only getCount and later pages reflect the new list.
	 */
	public void setList(ArrayList list) {
		this.czzMessages = list;
		notifyDataSetChanged();
	}

	@Override
	public int getCount() {
		return czzMessages == null ? 0 : czzMessages.size();
	}

	@Override
	public boolean isViewFromObject(View arg0, Object arg1) {
		return arg0 == arg1;
	}

	/**
	 * Removes the page's root view, the one instantiateItem added, from the ViewPager.
	 */
	@Override
	public void destroyItem(View arg0, int arg1, Object arg2) {
		((ViewPager) arg0).removeView((View) arg2);
	}

	/**
	 * A page is inflated for the message at this position and added to the pager, and the same
	 * view is returned as its key.
	 */
	@Override
	public Object instantiateItem(View arg0, int postion) {
		Log.d(TAG,"instant position:"+postion);
		final CzzMessage mCzzMessage = (CzzMessage) czzMessages.get(postion);
		View layout = LayoutInflater.from(context).inflate(R.layout.viewpager_msg_item, null);
		TextView tv_message_title=(TextView)layout.findViewById(R.id.tv_news_title);;
		TextView tv_messsage_content=(TextView)layout.findViewById(R.id.tv_news_content);;
		ImageView msgAlertTypeIcon = (ImageView) layout.findViewById(R.id.czzmessage_type_icon);
		TextView tv_message_time=(TextView)layout.findViewById(R.id.tv_news_time);;
		TextView tv_messsage_org=(TextView)layout.findViewById(R.id.tv_news_gov);;
		TextView tv_message_subtopic=(TextView)layout.findViewById(R.id.tv_news_category);;
		setTileText(tv_message_title, mCzzMessage);
		setIcon(msgAlertTypeIcon, mCzzMessage);
		setTimeText(tv_message_time, mCzzMessage);
		setGovText(tv_messsage_org, mCzzMessage);
		setCategoryText(tv_message_subtopic, mCzzMessage);
		setContentText(tv_messsage_content, mCzzMessage);
		((ViewPager) arg0).addView(layout);
		return layout;
	}
	
	/**
	 * Colour depends only on urgency; read state is not considered here.
	 */
	private void setTileText(TextView tv_message_title, final CzzMessage mCzzMessage){
		if(mCzzMessage.getMsgtype() == CzzMessage.MESSAGE_TYPE_ERGENT)
		{
			tv_message_title.setTextColor(context.getResources().getColor(R.color.redtrue));
			
		}
		else
		{
			tv_message_title.setTextColor(context.getResources().getColor(R.color.czz_text_color_black));
		}
		tv_message_title.setText(mCzzMessage.getTitle());
	}
	
	/**
	 * Unlike the list rows, a missing icon is GONE here, so it takes no space on the page. The
	 * click extras carry only alert type and level.
	 */
	private void setIcon(ImageView msgAlertTypeIcon, final CzzMessage mCzzMessage){
		if(mCzzMessage.getMsgtype() == CzzMessage.MESSAGE_TYPE_ERGENT){
			int icon = SysUtils.getAlertIconId(context, mCzzMessage.getAlerttype(), mCzzMessage.getAlertlevel());
			if (icon > 0) {
				msgAlertTypeIcon.setVisibility(View.VISIBLE);
				msgAlertTypeIcon.setBackgroundResource(icon);
				msgAlertTypeIcon.setOnClickListener(new View.OnClickListener() {
					public void onClick(View v) {
						Intent it = new Intent(msgActivity, CzzAlertContentActivity.class);
						it.putExtra("alertype", mCzzMessage.getAlerttype());
						it.putExtra("alertlevel", mCzzMessage.getAlertlevel());
						msgActivity.startActivity(it);
					}
				});
			} else {
				msgAlertTypeIcon.setVisibility(View.GONE);
			}
		}else{
			msgAlertTypeIcon.setVisibility(View.GONE);
		}
	}
	
	@SuppressLint("SimpleDateFormat")
	private void setTimeText(TextView tv_message_time, final CzzMessage mCzzMessage){
		StringBuilder dataSB = new StringBuilder();
		dataSB.append(mCzzMessage.getYear() + "年");
		dataSB.append(mCzzMessage.getMonth() + "月");
		dataSB.append(mCzzMessage.getDay() + "日");
		dataSB.append(mCzzMessage.getHour() + "时");
		dataSB.append(mCzzMessage.getMinute() + "分");
		
		// The pattern letter k is the 1-24 hour, so an hour of 0 shows as 24, e.g. 0:05 shows as
		// 24:05. The year is parsed too, so 29 February stays in its leap year.
		SimpleDateFormat formatter = new SimpleDateFormat("y年M月d日k时mm分");
		Date date = null;
		try {
			date = formatter.parse(dataSB.toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}
		SimpleDateFormat formatter2 = new SimpleDateFormat("M月d日k:mm");
		tv_message_time.setText(formatter2.format(date));
	}
	
	/**
	 * The placeholder keeps the view's default colour; no red is applied here.
	 */
	private void setGovText(TextView tv_messsage_org, final CzzMessage mCzzMessage){
		CzzOrganization czzOrganization = organizationHashMap.get(mCzzMessage
				.getOrganizationid());

		if (czzOrganization != null) {
			tv_messsage_org.setText(czzOrganization.getName());
		} else {
			tv_messsage_org.setText(R.string.org_name_exception);
		}
	}
	
	private void setCategoryText(TextView tv_message_subtopic, final CzzMessage mCzzMessage){
		CzzSubtopic czzSubtopic = czzSubtopicHashMap.get(mCzzMessage
				.getSubtopicid());
		if (czzSubtopic != null) {
			tv_message_subtopic.setText(czzSubtopic.getName());
		} else {
			tv_message_subtopic.setText(R.string.subtopic_name_exception);
		}

	}
	
	/**
	 * Reads "fontsize" from the private "preference_info" preferences, default 20, and applies it
	 * in scaled pixels through setTextSize(float).
	 */
	private void setContentText(TextView tv_messsage_content, final CzzMessage mCzzMessage){
		SharedPreferences sharedata = context.getSharedPreferences(
				"preference_info", 0);
		int fontsize = sharedata.getInt("fontsize", 20);
		//根据字体设置选择字体大小
		tv_messsage_content.setTextSize(fontsize);
		String text = mCzzMessage.getContent();
		tv_messsage_content.setText(text);
	}
}
