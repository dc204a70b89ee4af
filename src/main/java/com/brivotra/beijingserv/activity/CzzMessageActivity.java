/*
 * Shows one locally stored notification message in detail and lets the user swipe left or right
 * through a list of messages loaded from the local database. Which list is loaded depends on a
 * catalog code in the launching intent, and iCurrentIndex holds the position of the shown message
 * in that list. Opening an unread message marks it read and sets a flag, so leaving the screen
 * sends a new-message broadcast. The bottom bar has share and comment buttons, whose popup windows
 * route their buttons back into onClick, and a favorite button that sets a stored flag through
 * LinkManager. Submitting a comment runs SendCommentTask, which sends an HTTP GET and shows a
 * toast with the result, while the delete button removes the stored node, records a DeleteData
 * entry and leaves the screen.
 */
package com.brivotra.beijingserv.activity;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ViewFlipper;

import com.actionbarsherlock.app.SherlockActivity;
import com.example.linkedlistmanager.DeleteData;
import com.example.linkedlistmanager.NodeData;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.database.DeleteManager;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.models.CzzMessageList;
import com.brivotra.beijingserv.models.CzzOrganization;
import com.brivotra.beijingserv.models.CzzSubtopic;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.DensityUtil;
import com.brivotra.beijingserv.util.NetworkUtils;
import com.brivotra.beijingserv.util.PromptManager;
import com.brivotra.beijingserv.util.ShareUtil;
import com.brivotra.beijingserv.util.SysUtils;
import com.brivotra.beijingserv.util.ToastUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONObject;

/**
 * The activity is its own click listener for the toolbar and share-popup buttons, and its own
 * touch listener for the flipper. It is also the listener that the GestureDetector calls back, but
 * of those callbacks only onFling does anything.
 */
public class CzzMessageActivity extends SherlockActivity implements View.OnClickListener,View.OnTouchListener,GestureDetector.OnGestureListener{
	private static final String TAG="CzzMessageActivity";
	/**
	 * Extra key read only when catalog is 0. A value of 0 loads the first page of messages, and
	 * any other value loads the first page of collected messages.
	 */
	public static final String MESSAGE_TYPE = "messagetype";
	private TextView tv_message_title;
	private ImageView msgAlertTypeIcon; // 应急类型
	private TextView tv_message_time;
	private TextView tv_messsage_org;
	private TextView tv_message_subtopic;
	private TextView tv_messsage_content;
	private ImageButton ibtn_share;
	private ImageButton ibtn_favorite;
	private ImageButton ibtn_comment;
	
	private ImageButton ib_share_weibo;
	private ImageButton ib_share_wechat;
	private ImageButton ib_share_sms;
	private ImageButton ib_share_email;
	private View share_menu;
	private PopupWindow popShareWin;
	private View comment_menu;
	private PopupWindow popComment;
	private RadioGroup rg_clock;
	private RadioGroup rg_good;
	private Button  btn_submit;
	private Button  btn_canel;
	
	private StringBuffer comment;
	private String strContent;
	private Button mBtnBack;// 返回按钮
	private TextView mDelete; // 删除按钮
	
	/**
	 * used holds the checked label of rg_good and timed holds that of rg_clock. getComment()
	 * refreshes both whenever either radio group changes.
	 */
	private String used,timed;
	private String msgId;
	/**
	 * onFling requires both of these thresholds: horizontal finger travel in pixels and horizontal
	 * velocity as reported by GestureDetector.
	 */
	private static final int FLING_MIN_DISTANCE = 100;   
	private static final int FLING_MIN_VELOCITY = 100;  
	private static final int PAGE_ONE = 1;  
	private static final int BEFORE = 1;
	private static final int AFTER=2;
	private GestureDetector mGestureDetector;  
	
	/**
	 * Index of the shown message in unReadMessageList. onFling clamps it to the range 0 to size-1,
	 * and it stays 0 when the list is empty.
	 */
	private int iCurrentIndex;
	
	private ViewFlipper mMessageFilpper;  
	
	private CzzMessage mCzzMessage;
	
	/**
	 * Filled in onCreate according to catalog, and used only for swipe navigation. The shown
	 * message itself is loaded separately by server id.
	 */
	private CzzMessageList unReadMessageList;
	
	/**
	 * Server id from the "seversqlid" extra. It is used both to load the message and to find its
	 * position in the list.
	 */
	private int message_serverSqlId;
	private int subtopicID;
	private int organizationID;
	private int catalog;
	private int mygType;
	private HashMap<Integer, CzzOrganization> organizationHashMap;
	private HashMap<Integer, CzzSubtopic> czzSubtopicHashMap;
	
	private ProgressDialog progressDialog;
	
	/**
	 * Set when the opened message was unread or after a delete. onBackPressed checks it to decide
	 * whether to send the new-message broadcast.
	 */
	private boolean bNeedSendBroad=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.czz_message_detail_layout);
		CzzApplication.addActivity(this);
		
		// If there are no extras, mCzzMessage stays null and the screen falls through to initError
		// below.
		Bundle extras = getIntent().getExtras();
		if (extras != null){
			catalog=extras.getInt("catalog");
			
			// Catalog 0 uses the MESSAGE_TYPE choice, 1 filters by the "subtopic" extra, 2 filters
			// by the "organization" extra, and 3 uses an empty list, for which onFling returns
			// before moving.
			if(catalog==0){
				mygType=extras.getInt(MESSAGE_TYPE, 0);
				if(mygType==0){//我的通知
				unReadMessageList= BeijingServiceDB.getCzzMessagesFromDBByPage(PAGE_ONE);	
				}
				else{//我的收藏
				unReadMessageList=BeijingServiceDB.getCzzMessagesFromDBByCollectstate(PAGE_ONE);	
				}
			
			}
			else if(catalog==1){
				subtopicID=extras.getInt("subtopic");
				unReadMessageList= BeijingServiceDB.getCzzMessagesFromDBBySubtopic(subtopicID);	
			}
			else if(catalog==2){
				organizationID=extras.getInt("organization");
				unReadMessageList= BeijingServiceDB.getCzzMessagesFromDBByOrganization(organizationID);	
			}
			else if(catalog==3){
				unReadMessageList=new CzzMessageList();
			}
			message_serverSqlId = extras.getInt("seversqlid");
			mCzzMessage = BeijingServiceDB
					.getCzzMessageFromDB(message_serverSqlId);
			if (mCzzMessage != null) {
				//读状态为0表示未读，返回时需要发送广播
				if(mCzzMessage.getReadstate()==0){
					bNeedSendBroad=true;
				}
				// The read state is updated on the object and in the database by local id, so
				// other screens reading the database see the message as read.
				mCzzMessage.setReadstate(1);
				BeijingServiceDB.updateCzzMessageReadState(
						mCzzMessage.getLocalid(), 1);
			}
			// Linear search for the opened message by server id. For example, list ids 51, 48, 40
			// with 48 opened give index 1. If the id is absent, the index keeps its default of 0.
			int length=unReadMessageList.size();
			if(length==0){
				 iCurrentIndex=0;
			}else{
				for (int i = 0; i < length; i++) {
					if (unReadMessageList.get(i).getSeversqlid() == message_serverSqlId) {
						iCurrentIndex = i;
						break;
					}
				}
			}
			
		}
		
		// Without a message, the full UI is never built and only the back button is wired.
		if (mCzzMessage != null) {
			init();
		}else {
			
			initError();
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}
	@Override
	public void onBackPressed() {
		if (bNeedSendBroad) {
			Log.i("MessageService.MESSAGE_NEW_ARRIVED", "CzzMessageActivity");
			sendBroadcast(new Intent("com.brivotra.NEW_MSG_COMING"));
		}
		if (popShareWin != null && popShareWin.isShowing()) {
			popShareWin.dismiss();
		}
		if (popComment != null && popComment.isShowing()) {
			popComment.dismiss();
		}
		super.onBackPressed();
	}
	@Override
	public void onClick(View v) {
		// Only the four share-popup buttons change iShare from 0, each to a ShareUtil mode
		// constant.
		int iShare=0;
		switch (v.getId()) {
			case R.id.ibtn_share:
				if (popComment != null && popComment.isShowing()) {
					popComment.dismiss();
				}
				shareNotice();
				break;
			case R.id.ibtn_favorite:
				if (popComment != null && popComment.isShowing()) {
					popComment.dismiss();
				}
				if (popShareWin != null && popShareWin.isShowing()) {
					popShareWin.dismiss();
				}
				favoriteNotice(); // 收藏点击
				break;
			case R.id.ibtn_comment:
				if (popShareWin != null && popShareWin.isShowing()) {
					popShareWin.dismiss();
				}
				commentNotice(); // 评论点击
				break;
			case R.id.ib_share_weibo:
				iShare=ShareUtil.SHARE_WEIBO;
				break;
			case R.id.ib_share_wechat:
				iShare=ShareUtil.SHARE_WECHAT;
				break;
			case R.id.ib_share_sms:
				iShare=ShareUtil.SHARE_SMS;
				break;
			case R.id.ib_share_email:
				iShare=ShareUtil.SHARE_EMAIL;
				break;
		}
		// The toolbar buttons leave iShare at 0, which is below 100, so they return here after
		// handling their own popups. A share mode must lie between 100 and 400 to reach the
		// sharing code.
		if(iShare<100 || iShare>400)
			return;
		if (popShareWin != null && popShareWin.isShowing()) {
			popShareWin.dismiss();
		}
		if (popComment != null && popComment.isShowing()) {
			popComment.dismiss();
		}
		// The shared text is the title, a colon, the content, and then a fixed source line.
		// ShareUtil sends it using the chosen mode.
		StringBuffer strSb = new StringBuffer();
		strSb.append(mCzzMessage.getTitle());
		strSb.append(":");
		strSb.append(mCzzMessage.getContent());
		strSb.append("\r\n（本信息来源于北京服务您，下载链接 http://www.beijing.gov.cn/zhuanti/bjfwn/ )");
		ShareUtil.shareNoticeByMode(this,iShare,strSb.toString());
	}
	
	@Override
	public boolean onTouch(View v, MotionEvent event) {
		// Every touch on the flipper is fed to the GestureDetector, and its return value tells the
		// view whether the event was consumed.
		return mGestureDetector.onTouchEvent(event);
	}
	/**
	 * initView binds the views and toolbar listeners and loads the lookup maps. The two menu
	 * setups then build the popups that onClick and the show methods dereference.
	 */
	private void init(){
		registerWeChat();
		initView();
		setShareMenuEvent();
		setCommentMenuEvent();
	}
	/**
	 * Error layout: the delete text and the bottom bar are hidden, so the back button is the only
	 * action left.
	 */
	private void initError(){
		mDelete =(TextView)findViewById(R.id.tv_delete);
		mDelete.setVisibility(View.GONE);
		
		bottomFunction=(LinearLayout) findViewById(R.id.ll_bottom);
		bottomFunction.setVisibility(View.GONE);
		
		mBtnBack = (Button) findViewById(R.id.btn_back);
		// 返回按钮
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});
	}
	private void registerWeChat() {
	}

	@Override
	public boolean onDown(MotionEvent e) {
		return false;
	}

	@Override
	public void onShowPress(MotionEvent e) {
		
	}

	@Override
	public boolean onSingleTapUp(MotionEvent e) {
		return false;
	}

	@Override
	public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX,
			float distanceY) {
		return false;
	}

	@Override
	public void onLongPress(MotionEvent e) {
		
	}

	/**
	 * Swiping the finger leftward moves to the next index, and rightward to the previous one. For
	 * example, a down at x=500 and an up at x=350 with velocityX -800 pass both tests (150 > 100
	 * and 800 > 100) and add 1. At either end of the list the index is clamped back, a toast is
	 * shown, and false is returned.
	 */
	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX,
			float velocityY) {
		boolean canScroll=true;
		int length=unReadMessageList.size();
		// An empty list, as with catalog 3, reports the fling as handled without moving.
		if(length==0)
			return canScroll;
		if(e1.getX() - e2.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY){    
			  
            iCurrentIndex +=1;  
           	if(iCurrentIndex>=length){
           		canScroll=false;
           		iCurrentIndex=length-1;
           		ToastUtils.showToast(this, "没有历史通知了");
           	}
           	else{
           		// The shared text views are rewritten for the new index by refreshMessageInfo.
           		// showNext then changes the flipper's displayed child using the in-animation set
           		// just above.
           		mMessageFilpper.startFlipping();  
           		mMessageFilpper.setInAnimation(this, R.anim.slide_out_left);  
           		refreshMessageInfo(BEFORE);  
           		mMessageFilpper.stopFlipping();  
           		mMessageFilpper.showNext();  
           	}
        }  
        else if(e2.getX() - e1.getX() > FLING_MIN_DISTANCE && Math.abs(velocityX) > FLING_MIN_VELOCITY){  
            iCurrentIndex -=1;  
            if(iCurrentIndex<0){
            	ToastUtils.showToast(this, "没有历史通知了");
            	canScroll=false;
            	iCurrentIndex=0;
            }
            else{
            	mMessageFilpper.startFlipping();  
        		mMessageFilpper.setInAnimation(this,android.R.anim.slide_out_right);  
        		refreshMessageInfo(AFTER);  
        		mMessageFilpper.stopFlipping();  
        		mMessageFilpper.showPrevious();  
            }
        }  
		return canScroll;
	}
	 private void refreshMessageInfo( int direct){  
		// Repaints every detail field from the entry at iCurrentIndex, so iCurrentIndex must
		// already be updated and in range before this is called.
		mCzzMessage=unReadMessageList.get(iCurrentIndex);
		if (mCzzMessage != null) {
			if (mCzzMessage.getMsgtype() == CzzMessage.MESSAGE_TYPE_ERGENT)
				tv_message_title.setTextColor(getResources().getColor(
						R.color.redtrue));
			else
				tv_message_title.setTextColor(getResources().getColor(
						R.color.czz_text_color_black));
			tv_message_title.setText(mCzzMessage.getTitle());
			// SysUtils maps alert type and level to a drawable id. A positive id shows the icon,
			// otherwise the icon is hidden. The tap listener reads mCzzMessage when tapped, so it
			// always opens the alert page for the message shown at that moment.
			if (mCzzMessage.getMsgtype() == CzzMessage.MESSAGE_TYPE_ERGENT) {
				int id = SysUtils.getAlertIconId(this,
						mCzzMessage.getAlerttype(), mCzzMessage.getAlertlevel());
				if (id > 0) {
					msgAlertTypeIcon.setVisibility(View.VISIBLE);
					msgAlertTypeIcon.setBackgroundResource(id);
					msgAlertTypeIcon.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							Intent it = new Intent(CzzMessageActivity.this,
									CzzAlertContentActivity.class);
							it.putExtra("alertype",
									mCzzMessage.getAlerttype());
							it.putExtra("alertlevel",
									mCzzMessage.getAlertlevel());
							startActivity(it);
						}
					});
				} else {
					msgAlertTypeIcon.setVisibility(View.GONE);
				}
			} else {
				msgAlertTypeIcon.setVisibility(View.GONE);
			}
			// The time is built from raw field values without a year. For example, month 3, day 5,
			// hour 14, minute 7 give "3月5日14时7分".
			String month=mCzzMessage.getMonth()+"月";
			String day=mCzzMessage.getDay()+"日";
			String hour=mCzzMessage.getHour()+"时";
			String minute=mCzzMessage.getMinute()+"分";
			tv_message_time.setText(month+day+hour+minute);
			// Both names come from application-wide maps keyed by id, and a missing entry shows a
			// fallback string resource.
			CzzOrganization czzOrganization = organizationHashMap
					.get(mCzzMessage.getOrganizationid());
			if (czzOrganization != null)
				tv_messsage_org.setText(czzOrganization.getName());
			else
				tv_messsage_org.setText(R.string.org_name_exception);

			CzzSubtopic czzSubtopic = czzSubtopicHashMap.get(mCzzMessage
					.getSubtopicid());
			if (czzSubtopic != null)
				tv_message_subtopic.setText(czzSubtopic.getName());
			else
				tv_message_subtopic.setText(R.string.subtopic_name_exception);
			tv_messsage_content.setText(mCzzMessage.getContent());
			if (mCzzMessage != null) {
				// Swiping to a message also marks it read in the database, but it does not set
				// bNeedSendBroad.
				mCzzMessage.setReadstate(1);
				BeijingServiceDB.updateCzzMessageReadState(
						mCzzMessage.getLocalid(), 1);
			}

		}

		 }

	/**
	 * Container of the bottom toolbar. Only initError uses it, to hide the bar.
	 */
	private LinearLayout bottomFunction;
	private void initView() {
		mMessageFilpper = (ViewFlipper) findViewById(R.id.message_filpper);
		mMessageFilpper.setAnimateFirstView(true);  
		mMessageFilpper.setOnTouchListener(this);   
		// onDown returns false, so the flipper's own touch handling must consume ACTION_DOWN.
		// Making it long-clickable does that, so the rest of the gesture reaches onTouch and
		// onFling can fire.
		mMessageFilpper.setLongClickable(true);
		// The activity serves as both the context and the gesture listener.
		mGestureDetector = new GestureDetector(this);
		// Lookup maps owned by the application object. They are only read here and in
		// refreshMessageInfo.
		organizationHashMap = ((CzzApplication) getApplication())
				.getOrganizationHashMap();
		czzSubtopicHashMap = ((CzzApplication) getApplication())
				.getCzzSubtopicHashMap();
		
		tv_message_title = (TextView) findViewById(R.id.tv_news_title);
		if (mCzzMessage.getMsgtype() == CzzMessage.MESSAGE_TYPE_ERGENT)
			tv_message_title.setTextColor(getResources().getColor(
					R.color.redtrue));
		else
			tv_message_title.setTextColor(getResources().getColor(
					R.color.czz_text_color_black));
		tv_message_title.setText(mCzzMessage.getTitle());
		msgAlertTypeIcon = (ImageView) findViewById(R.id.czzmessage_type_icon);
		if (mCzzMessage.getMsgtype() == CzzMessage.MESSAGE_TYPE_ERGENT) {
			int id = SysUtils.getAlertIconId(this,
					mCzzMessage.getAlerttype(), mCzzMessage.getAlertlevel());
			if (id > 0) {
				msgAlertTypeIcon.setVisibility(View.VISIBLE);
				msgAlertTypeIcon.setBackgroundResource(id);
				msgAlertTypeIcon.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						Intent it = new Intent(CzzMessageActivity.this,
								CzzAlertContentActivity.class);
						it.putExtra("alertype", mCzzMessage.getAlerttype());
						it.putExtra("alertlevel",mCzzMessage.getAlertlevel());
						startActivity(it);
					}
				});
			} else {
				msgAlertTypeIcon.setVisibility(View.GONE);
			}
		} else {
			msgAlertTypeIcon.setVisibility(View.GONE);
		}
		tv_message_time = (TextView) findViewById(R.id.tv_news_time);
		StringBuilder dataSB = new StringBuilder();
		dataSB.append(mCzzMessage.getYear() + "年");
		dataSB.append(mCzzMessage.getMonth() + "月");
		dataSB.append(mCzzMessage.getDay() + "日");
		dataSB.append(mCzzMessage.getHour() + "时");
		dataSB.append(mCzzMessage.getMinute() + "分");
		// The parse pattern must match the text built above: year, month, day, 24-hour clock hour
		// (k, 1-24) and a two-digit minute. For example, 2014, month 3, day 5, hour 14, minute 7
		// builds "2014年3月5日14时7分" and is shown as "3月5日14:07".
		SimpleDateFormat df = new SimpleDateFormat("y年M月d日k时mm分");
		Date date = null;
		try {
			date = df.parse(dataSB.toString());
		} catch (ParseException e) {
			e.printStackTrace();
		}

		SimpleDateFormat df1 = new SimpleDateFormat("M月d日k:mm");

		tv_message_time.setText(df1.format(date));

		tv_messsage_org = (TextView) findViewById(R.id.tv_news_gov);

		CzzOrganization czzOrganization = organizationHashMap
				.get(mCzzMessage.getOrganizationid());
		if (czzOrganization != null)
			tv_messsage_org.setText(czzOrganization.getName());
		else
			tv_messsage_org.setText(R.string.org_name_exception);
		tv_message_subtopic = (TextView) findViewById(R.id.tv_news_category);
		CzzSubtopic czzSubtopic = czzSubtopicHashMap.get(mCzzMessage
				.getSubtopicid());
		if (czzSubtopic != null)
			tv_message_subtopic.setText(czzSubtopic.getName());
		else
			tv_message_subtopic.setText(R.string.subtopic_name_exception);

		// Font size comes from the "preference_info" preferences under "fontsize", with a default
		// of 20. setTextSize(float) interprets it in scaled pixels.
		SharedPreferences sp1 = getSharedPreferences("preference_info",
				Context.MODE_PRIVATE);
		int fontSize = sp1.getInt("fontsize", 20);

		tv_messsage_content = (TextView) findViewById(R.id.tv_news_content);
		tv_messsage_content.setTextSize(fontSize);
		tv_messsage_content.setText(mCzzMessage.getContent());

		// All three toolbar buttons are routed through onClick, which closes the other popup
		// before acting.
		ibtn_share = (ImageButton) findViewById(R.id.ibtn_share);
		ibtn_favorite = (ImageButton) findViewById(R.id.ibtn_favorite);
		ibtn_comment = (ImageButton) findViewById(R.id.ibtn_comment);

		ibtn_share.setOnClickListener(this);
		ibtn_favorite.setOnClickListener(this);
		ibtn_comment.setOnClickListener(this);

		mBtnBack = (Button) findViewById(R.id.btn_back);
		// 返回按钮
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBackPressed();
			}
		});

		mDelete = (TextView) findViewById(R.id.tv_delete);
		// 删除按钮
		mDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				
				if (mCzzMessage != null) {
					// The node is removed only after the user confirms in the dialog, and the
					// negative choice does nothing.
					PromptManager.showDeleteDialog(CzzMessageActivity.this,
					// 监听选择"是"或"否"的回调方法
							new PromptManager.Processor() {
								@Override
								public void onPositiveClick() {
									
									// The node key is getPublishtime() + getSeversqlid(), the same
									// expression favoriteNotice uses to select the node, so both
									// paths address the same stored entry.
									LinkManager linkManager=new LinkManager(CzzMessageActivity.this, "bjservice", 0, null);
									 linkManager.deleteNode(mCzzMessage
												.getPublishtime()
												+ mCzzMessage.getSeversqlid());
									DeleteManager deleteManager=new DeleteManager(CzzMessageActivity.this, "bjservice", 0, null);
									DeleteData deleteData=new DeleteData();
									deleteData.setCacheId(mCzzMessage
											.getPublishtime()
											+ mCzzMessage.getSeversqlid());
									// The deleted key is also recorded through DeleteManager.
									// bNeedSendBroad is then forced so that the back path
									// broadcasts the change.
									deleteManager.add(deleteData);
									bNeedSendBroad = true;
									onBackPressed();
									
								}

								@Override
								public void onNegativeClick() {
								}
							});
				}

			}
		});



	}

	private void setShareMenuEvent() {
		// Full-width popup whose height is 100 dp converted to pixels. popShareMenuShow reads that
		// height back to place the popup above the share button.
		popShareWin = new PopupWindow(this);
		share_menu = View.inflate(getApplicationContext(),
				R.layout.popwin_share, null);
		popShareWin.setContentView(share_menu);
		popShareWin.setWidth(LayoutParams.MATCH_PARENT);
		popShareWin.setHeight(DensityUtil.dip2px(this, 100));
		
		ib_share_weibo = (ImageButton) share_menu
				.findViewById(R.id.ib_share_weibo);
		ib_share_wechat = (ImageButton) share_menu
				.findViewById(R.id.ib_share_wechat);
		ib_share_sms = (ImageButton) share_menu.findViewById(R.id.ib_share_sms);
		ib_share_email = (ImageButton) share_menu
				.findViewById(R.id.ib_share_email);

		ib_share_weibo.setOnClickListener(this);
		ib_share_wechat.setOnClickListener(this);
		ib_share_sms.setOnClickListener(this);
		ib_share_email.setOnClickListener(this);
	}

	private void setCommentMenuEvent() {
		progressDialog=new ProgressDialog(this);
		progressDialog.setTitle("正在提交 ");
		progressDialog.setMessage("请稍后");
		popComment = new PopupWindow(this);
		comment_menu = View.inflate(getApplicationContext(),
				R.layout.popwin_comment, null);
		popComment.setContentView(comment_menu);
		popComment.setWidth(LayoutParams.MATCH_PARENT);
		// At 200 dp, this height sets how far popCommentMenuShow lifts the popup above the comment
		// button.
		popComment.setHeight(DensityUtil.dip2px(this, 200));
		
		rg_clock = (RadioGroup) comment_menu.findViewById(R.id.rg_clock);
		rg_good = (RadioGroup) comment_menu.findViewById(R.id.rg_good);

		btn_submit  = (Button) comment_menu.findViewById(R.id.btn_submit);
		btn_canel  = (Button) comment_menu.findViewById(R.id.btn_canel);
		
		// The buffer is reused for every submit. getComment runs once here, so used and timed hold
		// the layout's default choices even if the user never touches the groups.
		comment=new StringBuffer();
		getComment();
		RadioGroup.OnCheckedChangeListener mCheckedChangeListener =  new RadioGroup.OnCheckedChangeListener() {  	    
			public void onCheckedChanged(RadioGroup group, int checkedId) {  	             
					getComment();
			}  
		}; 
		    
		// A single listener serves both groups and rereads both values on any change.
		rg_clock.setOnCheckedChangeListener(mCheckedChangeListener);  
		rg_good.setOnCheckedChangeListener( mCheckedChangeListener);  
		
		View.OnClickListener mClickListener = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				switch (v.getId()) {
				case R.id.btn_submit:
					// The rating text is the rg_good choice followed by the rg_clock choice,
					// because used holds rg_good and timed holds rg_clock. The buffer is cleared
					// after the task starts, so the task receives its own String copy taken by
					// toString().
					comment.append(used).append(timed);
					submitCommentToServer();
					popComment.dismiss();
					comment.setLength(0);
					break;
				case R.id.btn_canel:
					popComment.dismiss();
					break;
				}
			}
		};
		btn_submit.setOnClickListener(mClickListener );
		btn_canel.setOnClickListener(mClickListener );
	}
	
	public void getComment(){
		timed=getComment(rg_clock);
		used=getComment(rg_good);
		
	}
	/**
	 * Looks up the checked button inside comment_menu by the group's checked id and returns its
	 * label with surrounding whitespace trimmed.
	 */
	public String getComment(RadioGroup rg){  
        return (( RadioButton )comment_menu.findViewById( rg.getCheckedRadioButtonId())).getText().toString().trim();  
    }  
	
	protected void submitCommentToServer() {
		if(mCzzMessage!=null){
			// Task parameters: index 0 is the server id as text, and index 1 is the rating text
			// from the buffer.
			new SendCommentTask().execute(String.valueOf(mCzzMessage.getSeversqlid()), comment.toString());
		}
	}

	private void commentNotice() {
		popCommentMenuShow(ibtn_comment);
		
	}

	private void shareNotice() {
		ImageButton ibtn_share = (ImageButton) findViewById(R.id.ibtn_share);
		popShareMenuShow(ibtn_share);
	}

	private void favoriteNotice() {
		tv_message_time = (TextView) findViewById(R.id.tv_news_time);
		tv_messsage_org = (TextView) findViewById(R.id.tv_news_gov);
		tv_message_subtopic = (TextView) findViewById(R.id.tv_news_category);
		tv_messsage_content = (TextView) findViewById(R.id.tv_news_content);
		tv_message_title = (TextView) findViewById(R.id.tv_news_title);
		
		
		LinkManager linkManager=new LinkManager(CzzMessageActivity.this, "bjservice", 0, null);
		 // The node is looked up by the same publish-time and server-id key used by delete. An
		 // already-set store flag only shows a toast. Otherwise the flag is set, written back
		 // under the node's own cache id, and a success toast is shown.
		 NodeData node= linkManager.selectOneNode(mCzzMessage
					.getPublishtime()
					+ mCzzMessage.getSeversqlid());
		if(node.getStoreFlag())
			Toast.makeText(this, R.string.collect_already, Toast.LENGTH_SHORT)
			.show();
		else{
			node.setStoreFlag(true);
			linkManager.update(node, node.getCacheId());
			Toast.makeText(this, R.string.collect_success, Toast.LENGTH_SHORT)
			.show();
		}
	}

	private void popCommentMenuShow(ImageButton iBtn) {  
        int xoff = 0;  
        // showAsDropDown anchors the popup below the button, so lifting it by the button height
        // plus the popup height places it just above. For example, a 120 px button and a 400 px
        // popup give yoff = -520. A second tap dismisses the popup instead.
        int yoff = -(iBtn.getHeight() + popComment.getHeight());  
        
        if (popComment.isShowing())  
        	popComment.dismiss();  
        else  
        	popComment.showAsDropDown(iBtn, xoff, yoff);  
    }  	

	private void popShareMenuShow(ImageButton iBtn) {
		int xoff = 0;
		// Same placement and toggle rule as the comment popup, using the share popup's height.
		int yoff = -(iBtn.getHeight() + popShareWin.getHeight());

		if (popShareWin.isShowing())
			popShareWin.dismiss();
		else
			popShareWin.showAsDropDown(iBtn, xoff, yoff);
	}


	/**
	 * The result is true only when the network is available, the status is 200, the entity is
	 * non-null, and the JSON "result" field equals "success". Every other path, including any
	 * exception, yields false.
	 */
	private class SendCommentTask extends AsyncTask<String, Void, Boolean> {

		/**
		 * This method runs on a background thread and should not touch any View
		 * components.
		 * <p>
		 * To publish updates on the UI thread, use the
		 * {@link #publishProgress} method.
		 *
		 * @param params
		 *            The parameters of the task.
		 * @return A result, defined by the subclass of this task.
		 * @see #onPreExecute()
		 * @see #onPostExecute
		 * @see #publishProgress
		 */
		@Override
		protected Boolean doInBackground(String... params) {
			Boolean isSuccess=false;
			if(!NetworkUtils.isNetworkAvailable(CzzMessageActivity.this)) {
				isSuccess=false;
			}
			else{
					String result = "";
					try{
						// Connection setup may take up to 30 seconds, and each wait for data may
						// take up to 50 seconds.
						int nOverallTimeout=50*1000;
						// The comment text passes through Uri.encode, which percent-escapes
						// non-ASCII characters as UTF-8 bytes so that the query string is valid.
						String downloadUrl=AppRunInfo.get_send_comment_url(CzzMessageActivity.this)+"&msgid="+params[0]+"&comment="+Uri.encode(params[1]);
						HttpParams httpParameters = new BasicHttpParams();
					    // Set the timeout in milliseconds until a connection is established.
					    int timeoutConnection = 30000;
					    HttpConnectionParams.setConnectionTimeout(httpParameters, timeoutConnection);
					    // Set the default socket timeout (SO_TIMEOUT)
					    // in milliseconds which is the timeout for waiting for data.
					    int timeoutSocket = nOverallTimeout;
					    HttpConnectionParams.setSoTimeout(httpParameters, timeoutSocket);

					    DefaultHttpClient httpclient = new DefaultHttpClient(httpParameters);
					    HttpGet request = new HttpGet(downloadUrl);
					    HttpResponse response = httpclient.execute(request);
	
					    int statusCode = response.getStatusLine().getStatusCode();
	                   
					    if (statusCode == HttpStatus.SC_OK) {
					    	 HttpEntity entity = response.getEntity();
			                    
					         if(entity != null){
					        	 result = EntityUtils.toString(entity);
					        	 JSONObject jsonObject=new JSONObject(result);
					        	 // getString throws when the "result" key is absent. The catch
					        	 // below turns that into a failure result.
					        	 String resultStr=jsonObject.getString("result");
					             isSuccess = resultStr.equals("success");
					         }
					    }
					}catch(Exception e){
							isSuccess=false;
					}
			}
			return isSuccess;
		}
	
		/**
		 * Runs on the UI thread after {@link #doInBackground}. The specified
		 * result is the value returned by {@link #doInBackground}.
		 * <p>
		 * This method won't be invoked if the task was cancelled.
		 *
		 * @param aBoolean
		 *            The result of the operation computed by
		 *            {@link #doInBackground}.
		 * @see #onPreExecute
		 * @see #doInBackground
		 * @see #onCancelled(Object)
		 */
		@Override
		protected void onPostExecute(Boolean aBoolean) {
			// Runs on the UI thread and reports the outcome with a success or failure string
			// resource.
			if (aBoolean) {
				Toast.makeText(getApplicationContext(), R.string.send_comment_success,
						Toast.LENGTH_SHORT).show();
			} else {
				Toast.makeText(getApplicationContext(), R.string.send_comment_fail,
						Toast.LENGTH_SHORT).show();
			}
		}

	}
}
