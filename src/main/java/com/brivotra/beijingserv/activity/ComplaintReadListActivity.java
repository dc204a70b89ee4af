/*
 * Lists the current user's complaint records, either read or unread according to the "isRead"
 * extra, taken from the "bjservice" database through ComplaintManager. Tapping a row opens
 * CzzInteractComplaintActivity with the record id and two flags built from the record. When the
 * query returns nothing, only the empty text is shown and the list is never set up.
 */
package com.brivotra.beijingserv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.InteractAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.ComplaintManager;
import com.brivotra.beijingserv.models.CzzInteract;

import java.util.List;

public class ComplaintReadListActivity extends SherlockActivity {
	ListView listView = null;
	/**
	 * Raw list of CzzInteract records from ComplaintManager. The click listener casts each item
	 * back to that type.
	 */
	List mList = null;

	AdapterView.OnItemClickListener itemClicked = new AdapterView.OnItemClickListener() {
		@Override
		public void onItemClick(AdapterView<?> adapterView, View view,
				int index, long id) {
			Intent i = new Intent(ComplaintReadListActivity.this, CzzInteractComplaintActivity.class);
			CzzInteract interact = (CzzInteract) mList.get(index);
			i.putExtra("recordId", interact.getId());
			// Both flags come only from null checks. A record with no title sends haveTitle false,
			// and one with no submit time sends isSubmit false.
			boolean hasTitle = interact.getTitle() != null;
			boolean isSubmit = interact.getSubmitTime() != null;
			i.putExtra("haveTitle", hasTitle);
			i.putExtra("isSubmit", isSubmit);
			startActivity(i);
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.manipulate_message_layout);
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		
		//设置标题
		boolean isRead = getIntent().getIntExtra("isRead", 0) == 0 ? false : true;
		// Any nonzero isRead extra counts as read. A missing extra defaults to 0, which means
		// unread.
		String title = isRead ? "诉求已读" : "诉求未读";
		((TextView)findViewById(R.id.tv_title)).setText(title);
				
		findViewById(R.id.ll_bottom).setVisibility(View.GONE);
		
		//获取信息
		ComplaintManager dbMgr = new ComplaintManager(this, "bjservice", 0,
                null);
        // Records are selected by the logged-in user's id and the read flag.
        mList = dbMgr.getCzzInteracts(CzzApplication.user.getId(), isRead);
        // When the list is empty, the method returns before any adapter or click listener is
        // attached, so only the empty text is visible.
        if(mList == null || mList.size() == 0){
			findViewById(R.id.empty_tv).setVisibility(View.VISIBLE);
			return;
        }
		
        // list
        listView = (ListView)findViewById(R.id.lv_list);
		listView.setAdapter(new InteractAdapter(this,mList,false));
		listView.setOnItemClickListener(itemClicked);
	}
}
