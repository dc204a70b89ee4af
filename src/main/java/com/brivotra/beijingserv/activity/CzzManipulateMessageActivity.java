/*
 * Lists cached messages read from the local "bjservice" database through LinkManager and applies
 * one bulk action to the ones the user checks. The intent extra "state" picks the mode: 1 lists
 * all messages for deletion, 2 lists unread ones to mark as read, and 3 lists favourites to remove
 * from favourites. Each row's stored JSON is parsed into a CzzMessage, and selection flags live on
 * those objects inside the adapter's list. The select-all and operation buttons change that list
 * in place, and the database is keyed by publish time concatenated with server sql id.
 */
package com.brivotra.beijingserv.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.example.linkedlistmanager.DeleteData;
import com.example.linkedlistmanager.NodeData;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.CzzMessageManiAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.DeleteManager;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.models.CzzMessage;
import com.brivotra.beijingserv.models.CzzMessageList;

import java.util.ArrayList;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Description:应用程序消息操作页面。
 *             1.删除
 *             2.标记是否已读
 *             3.收藏
 */
public class CzzManipulateMessageActivity extends SherlockActivity implements View.OnClickListener {

    private Button mBtnBack;
	/**
	 * List for the current mode, replaced on every onResume; the adapter keeps its own reference,
	 * which manipluateData works on.
	 */
	private CzzMessageList czzMessageList;
	private CzzMessageManiAdapter czzMessageManiAdapter;
	boolean isShow = false;
	/**
	 * Flipped on every select-all press and applied to all items, regardless of any boxes checked
	 * by hand.
	 */
	private boolean isAllSelected = false;
	private TextView mEditTV;
	private LinearLayout ll_bottom;
	private ImageView iv_function_selall,iv_function_operation;
	/**
	 * Stays 1 (delete) unless the intent carries a "state" extra.
	 */
	private int mState = 1;//默认是1删除消息，
	public static final String STATE_TYPE = "state";
	public static final int MESSAGE_DELETE = 1;//删除
	public static final int MESSAGE_READSTATE = 2;//未读
	public static final int MESSAGE_COLLECT = 3;//收藏
	private ListView lv_list;
	private ProgressBar progressBar;
	private int currentPageNum = 10;
	
	/* (non-Javadoc)
	 * @see android.app.Activity#onCreate(android.os.Bundle)
	 */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manipulate_message_layout);
		CzzApplication.addActivity(this);
	    Bundle bundle = this.getIntent().getExtras();
	    if (bundle!=null) {
	    	mState = bundle.getInt(STATE_TYPE);
	    	/*根据不同的状态来获取数据*/
	    	if (mState == MESSAGE_DELETE) {//删除
	    		TextView title = (TextView) findViewById(R.id.tv_title);
	    		title.setText(R.string.message_delete);
	    		czzMessageList = getMsgFromDb(null, null);
	    	}else if (mState == MESSAGE_READSTATE) {//未读
	    		TextView title = (TextView) findViewById(R.id.tv_title);
	    		title.setText(R.string.message_read);
	    		// readFlag "0" selects the unread rows.
	    		czzMessageList = getMsgFromDb("readFlag", "0");
	    	}else if (mState == MESSAGE_COLLECT) {//收藏
	    		TextView title = (TextView) findViewById(R.id.tv_title);
	    		title.setText(R.string.message_collect);
	    		// storeFlag "1" selects the favourite rows.
	    		czzMessageList = getMsgFromDb("storeFlag", "1");
	    	}
	    }
	    initView();
	    setListener();
	}
	private void initView(){
		mEditTV = (TextView) findViewById(R.id.tv_edit);
		progressBar = (ProgressBar) findViewById(R.id.msg_progressbar);
		lv_list = (ListView) findViewById(R.id.lv_list);
		empty_tv = (TextView) findViewById(R.id.empty_tv);
	    // With no messages the adapter is never created, so czzMessageManiAdapter stays null and
	    // the bottom bar is hidden further down.
	    if (czzMessageList.size() == 0) {
	    	lv_list.setVisibility(View.GONE);
	    	mEditTV.setVisibility(View.INVISIBLE);
	    	setAndShowEmptyText();
		}else{
			// Favourites mode starts with checkboxes hidden and the bottom bar gone, so the edit
			// text is made visible to toggle them.
			if (mState == MESSAGE_COLLECT) {		
		    	mEditTV.setVisibility(View.VISIBLE);
		    
		    	
			}
		    mEditTV.setOnClickListener(this);
			czzMessageManiAdapter = new CzzMessageManiAdapter(this,czzMessageList);
			if (mState == MESSAGE_COLLECT) {
				czzMessageManiAdapter.setShowCheckBox(false);
				
			}
			lv_list.setAdapter(czzMessageManiAdapter);
		}
        // Only favourites mode reacts to taps: it opens the detail page with the whole list and
        // the tapped index as "currentPage".
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> adapterview, View view,
					int position, long id) {
				switch (mState) {
				case MESSAGE_DELETE:					
	                break;
                case MESSAGE_READSTATE:
					
	                break;
                case MESSAGE_COLLECT:
					Intent intent = new Intent(CzzManipulateMessageActivity.this,CzzMsgDetailsActivity.class);
					intent.putParcelableArrayListExtra("msgList", czzMessageList);
					intent.putExtra("currentPage", position);
					startActivity(intent);				
	                break;
				}	
			}
        	
        });
	    ll_bottom = (LinearLayout) findViewById(R.id.ll_bottom);
	    iv_function_selall = (ImageView) findViewById(R.id.tv_function_selall);		
		iv_function_operation = (ImageView) findViewById(R.id.tv_function_operation);
		// Delete mode keeps the layout's default operation icon; the other two modes swap it.
		if (mState == MESSAGE_READSTATE) {
			 iv_function_operation.setBackgroundResource(R.drawable.img_bottom_read);
		}else if (mState == MESSAGE_COLLECT) {
			iv_function_operation.setBackgroundResource(R.drawable.img_bottom_collect);
			ll_bottom.setVisibility(View.GONE);
		}
		if (czzMessageList.size() == 0) {
			mEditTV.setVisibility(View.GONE);
			ll_bottom.setVisibility(View.GONE);
		}
		mBtnBack = (Button) findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CzzManipulateMessageActivity.this.finish();				
			}
		});
	}



	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.tv_edit://编辑按钮
			// The bottom bar's visibility serves as the edit-mode state: showing it also shows the
			// checkboxes and switches the label, and hiding it reverses both.
			if(ll_bottom.getVisibility() == View.VISIBLE){
				mEditTV.setText(R.string.edit);
				ll_bottom.setVisibility(View.GONE);
				czzMessageManiAdapter.setShowCheckBox(false);
			}else{
				mEditTV.setText(R.string.is_negative);
				ll_bottom.setVisibility(View.VISIBLE);
				czzMessageManiAdapter.setShowCheckBox(true);
			}
			break;
		case R.id.tv_function_selall://全选按钮
			isAllSelected = !isAllSelected;
			refreshListView(isAllSelected);
			break;
		case R.id.tv_function_operation://操作按钮
			manipluateData();
			break;
		}
	}
	private TextView empty_tv;
	/**
	 * 【消息操作】根据对应的点击操作
	 */
	private void manipluateData(){
		// Both managers open the same "bjservice" database used by getMsgFromDb.
		final LinkManager linkManager = new LinkManager(CzzManipulateMessageActivity.this, "bjservice",0,null);
		final DeleteManager deleteManager = new DeleteManager(CzzManipulateMessageActivity.this, "bjservice", 0, null);		
		// This local list shadows the field and is the adapter's own list, so iterator removals
		// change what the adapter holds.
		final CzzMessageList czzMessageList = czzMessageManiAdapter
				.getCzzMessageList();
		// 执行操作
		final Iterator<CzzMessage> it = czzMessageList.iterator();
		if (mState == MESSAGE_DELETE) {
			AlertDialog.Builder builder = new AlertDialog.Builder(CzzManipulateMessageActivity.this);
			builder.setMessage(R.string.confirm_del);
			builder.setTitle(R.string.string_promp);
			// The confirming action is wired to the dialog's negative button and cancelling to the
			// positive one.
			builder.setNegativeButton(R.string.is_positive, new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {	
							// 执行操作
							while (it.hasNext()) {
								CzzMessage tmp = it.next();
								if (tmp.isSelect()) {
									// 数据库表的删除
									String cacheId = tmp.getPublishtime()+tmp.getSeversqlid();
									linkManager.deleteNode(cacheId);
									// 将要删除的cacheId加入删除表
									DeleteData deleteData = new DeleteData();
									deleteData.setCacheId(cacheId);
									deleteManager.add(deleteData);
									// Removing through the iterator keeps the loop valid while
									// shrinking the adapter's list.
									it.remove();
								}
							}
							if (czzMessageList.size() == 0) {
								lv_list.setVisibility(View.GONE);
								ll_bottom.setVisibility(View.GONE);
								mEditTV.setVisibility(View.GONE);
								setAndShowEmptyText();
							} else {
								czzMessageManiAdapter.setCzzMessageList(czzMessageList);
							}
							// Called once after the whole batch has been added to the delete
							// table.
							deleteManager.isOverflow();
							dialog.dismiss();
						}
					});
			builder.setPositiveButton(R.string.is_negative,
					new DialogInterface.OnClickListener() {

						@Override
						public void onClick(DialogInterface dialog, int which) {
							dialog.dismiss();
						}
					});
			AlertDialog dialog = builder.create();
			// show() does not block, so the shared refresh after this if-chain runs at once on the
			// unchanged list; the real refresh for deletes happens inside the confirm callback.
			dialog.show();
		} else if (mState == MESSAGE_READSTATE) {// 未读
			// Runs synchronously on the UI thread; each marked message is written back as read and
			// dropped, since the list holds only unread items.
			while (it.hasNext()) {
				CzzMessage tmp = it.next();
				if (tmp.isSelect()) {
					NodeData nodeData = linkManager.selectOneNode(tmp.getPublishtime()+tmp.getSeversqlid());
					nodeData.setReadFlag(true);
					linkManager.update(nodeData, nodeData.getCacheId());
					it.remove();
				}
			}
		} else if (mState == MESSAGE_COLLECT) {// 收藏
			while (it.hasNext()) {
				CzzMessage tmp = it.next();
				if (tmp.isSelect()) {
					NodeData nodeData = linkManager.selectOneNode(tmp.getPublishtime()+tmp.getSeversqlid());
					// Clearing storeFlag takes the message out of favourites, so it is removed
					// from this list as well.
					nodeData.setStoreFlag(false);
					linkManager.update(nodeData, nodeData.getCacheId());
					it.remove();
				}
			}
		}

		// If every item was processed, the list, bottom bar and edit text are hidden and the
		// mode's empty message is shown; otherwise the adapter is handed the shrunken list.
		if (czzMessageList.size() == 0) {
			lv_list.setVisibility(View.GONE);
			ll_bottom.setVisibility(View.GONE);
			mEditTV.setVisibility(View.GONE);
			setAndShowEmptyText();
		} else {
			czzMessageManiAdapter.setCzzMessageList(czzMessageList);
		}
	}
	
	private void setAndShowEmptyText(){
		  if (mState == MESSAGE_DELETE) {
		   empty_tv.setText(R.string.no_message_delete);
		  }else if (mState == MESSAGE_READSTATE) {
		   empty_tv.setText(R.string.no_message_read);
		  }else if (mState == MESSAGE_COLLECT) {
		   empty_tv.setText(R.string.no_message_collect);
		  }
		  empty_tv.setVisibility(View.VISIBLE);
	}
	
	
	/**
	 * Sets every item's flag to the same value, then lets the adapter redraw through notifyDate.
	 */
	private void refreshListView(boolean iRefresh){
		CzzMessageList czzMessageList = czzMessageManiAdapter.getCzzMessageList();
		for (CzzMessage czzMessage : czzMessageList) {
			czzMessage.setSelect(iRefresh);
		}
		czzMessageManiAdapter.notifyDate(iRefresh);
	}
	
	private void setListener(){
		iv_function_selall.setOnClickListener(this);
		iv_function_operation.setOnClickListener(this);
	}
	
	/**
	 * Also runs right after onCreate, so the first display queries the database twice. If the
	 * adapter was never created, the reloaded list is stored but not shown.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		if (mState == MESSAGE_DELETE) {//删除
     		czzMessageList = getMsgFromDb(null, null);
    	}else if (mState == MESSAGE_READSTATE) {//未读
    		czzMessageList = getMsgFromDb("readFlag", "0");
    	}else if (mState == MESSAGE_COLLECT) {//收藏
    		czzMessageList = getMsgFromDb("storeFlag", "1");
    	}
		//get数据库的数据
		if (czzMessageManiAdapter != null) {
			czzMessageManiAdapter.setCzzMessageList(czzMessageList);
		}
	}
	
	/**
	 * 【消息操作】从数据库按列条件获取数据，列名为null时获取所有数据
	 */
	private CzzMessageList  getMsgFromDb(String clomName,String clomValue){
		CzzMessageList czzMessageList = new CzzMessageList();
		//从数据库查询数据并显示出来
		LinkManager linkManager = new LinkManager(CzzManipulateMessageActivity.this,
					"bjservice", 0, null);
		// A null result leaves the returned list empty; a null column fetches every row.
		ArrayList<NodeData> nodeDatas = linkManager.selectNodeByColumn(clomName, clomValue);
		if (nodeDatas!=null) {
			for (NodeData nodeData : nodeDatas) {
				String strJson = nodeData.getCacheDetail();
				JSONObject jsonObject= null;
				try {
					// On a parse error the trace is printed and jsonObject stays null, which is
					// still passed to CzzMessage.fromJSON.
					jsonObject = new JSONObject(strJson);
				} catch (JSONException e) {
					e.printStackTrace();
				}
				CzzMessage czzMessage = CzzMessage.fromJSON(jsonObject);
				czzMessageList.add(czzMessage);
			}
		}		
		return czzMessageList;
	}
	/**
	 * Background version of the delete loop: shows the progress bar, deletes and records the
	 * selected messages off the UI thread, then refreshes the views.
	 */
	class MyAsyncTask extends AsyncTask{
		LinkManager linkManager = null;
		DeleteManager deleteManager = null;
		Iterator<CzzMessage> it = null;
		CzzMessage tmp = null;
		public MyAsyncTask(LinkManager linkManager, DeleteManager deleteManager,Iterator<CzzMessage> it){
			this.linkManager  = linkManager;
			this.deleteManager = deleteManager;
			this.it = it;
		}
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			progressBar.setVisibility(View.VISIBLE);
		}
		@Override
		protected Object doInBackground(Object[] params) {
			// Consumes the iterator handed in, removing entries from whichever list it came from
			// while on a worker thread.
			while (it.hasNext()) {
				tmp = it.next();
				if (tmp.isSelect()) {
					// 数据库表的删除
					String cacheId = tmp.getPublishtime()+tmp.getSeversqlid();
					linkManager.deleteNode(cacheId);
					// 将要删除的cacheId加入删除表
					DeleteData deleteData = new DeleteData();
					deleteData.setCacheId(cacheId);
					deleteManager.add(deleteData);
					it.remove();

				}
			}
			// 检查是否达到最大值
			deleteManager.isOverflow();
			return null;
		}
		@Override
		protected void onPostExecute(Object object) {
			super.onPostExecute(object);
			progressBar.setVisibility(View.GONE);
			// Checks the czzMessageList field, not the list behind the iterator, to decide between
			// the empty state and refreshing the adapter.
			if (czzMessageList.size() == 0) {
				lv_list.setVisibility(View.GONE);
				ll_bottom.setVisibility(View.GONE);
				mEditTV.setVisibility(View.GONE);
				setAndShowEmptyText();
			} else {
				czzMessageManiAdapter.setCzzMessageList(czzMessageList);
			}
		}


	}

}
