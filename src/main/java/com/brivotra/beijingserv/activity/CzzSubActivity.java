/*
 * Loads the topic list, with each topic carrying its non-district subtopics, and the district
 * subtopic list from BeijingServiceDB, then hands both to list adapters. On save it writes the
 * same objects back. The order of the save matters: the database is updated first, then the
 * application's subtopic map is rebuilt from a fresh read, and only then is MQTT_SUB_TOPIC
 * broadcast, so receivers read the saved state.
 */
package com.brivotra.beijingserv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.CzzSubAreaAdapter;
import com.brivotra.beijingserv.activity.adapter.SubExpandListAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzSubtopicList;
import com.brivotra.beijingserv.models.CzzTopic;
import com.brivotra.beijingserv.models.CzzTopicList;
import com.brivotra.beijingserv.service.MessageService;
import com.brivotra.beijingserv.util.ToastUtils;

/**
 * 订阅设置：栏目（展开后选子栏目）和区县两个列表，强制订阅的不能取消。保存后写入数据库，刷新CzzApplication的
 * 子栏目表，并通知推送服务重新订阅。
 */
public class CzzSubActivity extends SherlockActivity implements View.OnClickListener {

	/**
	 * This same instance is given to SubExpandListAdapter and written back on save; the district
	 * list below is kept separately.
	 */
	private CzzTopicList czzTopicList;

	private CzzSubtopicList czzAreaList;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.czz_sub_layout);
		CzzApplication.addActivity(this);

		findViewById(R.id.btn_back).setOnClickListener(this);
		findViewById(R.id.btn_save).setOnClickListener(this);

		// 区县在下面单独列出，栏目下只列其余的子栏目
		czzTopicList = BeijingServiceDB.getCzzTopicsWithSubTopicsNoneArea();
		czzAreaList = BeijingServiceDB.getCzzSubTopicsFromDBByArea();

		((ExpandableListView) findViewById(R.id.sub_expandlist)).setAdapter(new SubExpandListAdapter(this, czzTopicList));
		((ListView) findViewById(R.id.sub_area_list)).setAdapter(new CzzSubAreaAdapter(this, czzAreaList));
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_back:
			// Back discards the choices: nothing is written to the database.
			finish();
			break;
		case R.id.btn_save:
			// Topic rows and each topic's subtopic list are saved separately, then the district
			// list, which is not part of czzTopicList.
			BeijingServiceDB.updateCzzTopicsChooseState(czzTopicList);
			for (CzzTopic czzTopic : czzTopicList) {
				BeijingServiceDB.updateCzzSubTopicListChooseState(czzTopic.getCzzSubtopicList());
			}
			BeijingServiceDB.updateCzzSubTopicListChooseState(czzAreaList);
			((CzzApplication) getApplication()).initCzzSubtopicHashMap(BeijingServiceDB.getCzzSubTopicsFromDB());
			// 推送服务按新的选择重新订阅
			sendBroadcast(new Intent(MessageService.MQTT_SUB_TOPIC));
			ToastUtils.showToast(this, R.string.submit_success);
			finish();
			break;
		default:
			break;
		}
	}
}
