/*
 * Shows one reply taken from the local database by the "seversqlid" extra, with its title, date
 * and content, plus a back button that closes the screen. When the lookup returns null, onCreate
 * returns before init and no view is filled.
 */
package com.brivotra.beijingserv.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzReplay;
import com.brivotra.beijingserv.util.DateTimeUtils;

public class CzzReplyActivity extends SherlockActivity {

	private CzzReplay mCzzReplay;

	private TextView mReplayTitle;

	private TextView mReplayDate;

	private TextView mReplayContent;

	private Button mBtnBack;

	private int czzRplayServerSqlId;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.replay_activity_layout);
		CzzApplication.addActivity(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle != null) {
			// A missing extra reads as 0.
			this.czzRplayServerSqlId = bundle.getInt("seversqlid");
			this.mCzzReplay = BeijingServiceDB
					.getCzzReplyFromDB(this.czzRplayServerSqlId);
			// Returning here skips init, which would otherwise call methods on a null reply.
			if (this.mCzzReplay == null) {
				return;
			}
		}
		init();
	}

	private void init() {
		mReplayTitle = (TextView) findViewById(R.id.tv_title);
		mReplayDate = (TextView) findViewById(R.id.tv_date);
		mReplayContent = (TextView) findViewById(R.id.tv_content);
		mReplayTitle.setText(mCzzReplay.getTitle());
		// When there is no parsed Date, the raw createTime text is shown; otherwise the Date is
		// formatted through DateTimeUtils.
		if (mCzzReplay.getDateCreated() == null) {
			mReplayDate.setText(mCzzReplay.getCreateTime());
		}else{
			mReplayDate.setText(DateTimeUtils.javaDateToString(mCzzReplay
					.getDateCreated()));
		}
		mReplayContent.setText(mCzzReplay.getContent());
		mBtnBack = (Button)findViewById(R.id.btn_back);
		mBtnBack.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CzzReplyActivity.this.finish();
			}
		});
	}
}
