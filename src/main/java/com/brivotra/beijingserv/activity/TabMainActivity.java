/*
 * Builds a four-tab TabHost in which each tab hosts its own activity, and keeps the first tab's
 * label showing the unread notification count from LinkManager. The count is read once at start
 * and again whenever CzzApplication sends CHANGED_HANDLER to the handler registered here. Each
 * create starts a VersionTask. If the local database has no subtopics, it also fetches topics,
 * subtopics and organizations from the environment URL, saves them, refreshes the application maps
 * and broadcasts MQTT_SUB_TOPIC.
 */
package com.brivotra.beijingserv.activity;

import android.app.TabActivity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.widget.TabHost;
import android.widget.TextView;

import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.database.LinkManager;
import com.brivotra.beijingserv.http.HttpBridge;
import com.brivotra.beijingserv.models.CzzOrganizationList;
import com.brivotra.beijingserv.models.CzzSubtopicList;
import com.brivotra.beijingserv.models.CzzTopicList;
import com.brivotra.beijingserv.service.MessageService;
import com.brivotra.beijingserv.task.VersionTask;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import org.json.JSONObject;

/**
 * 主界面：通知、应用、互动、设置四个标签页。注册CzzApplication的handler，缓存的通知变化时（291）刷新通知标签上的
 * 未读数；启动时检查新版本，本地还没有栏目时从服务器取回栏目、子栏目和机构。
 */
public class TabMainActivity extends TabActivity {

	private static final String TAG = "TabMainActivity";

	private TabHost tabHost;

	private TextView homeTab;

	/**
	 * Created on the main thread, so handleMessage runs there and may update homeTab; other
	 * message codes are ignored.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == CzzApplication.CHANGED_HANDLER) {
				showUnreadCount();
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.tab_main_layout);
		CzzApplication.addActivity(this);
		((CzzApplication) getApplication()).setHandler(handler);

		tabHost = getTabHost();
		// Only the home tab's label view is kept, because it is the only label rewritten later.
		homeTab = addTab("home", R.string.message_home, CzzMessageHomeActivity.class);
		addTab("app", R.string.app_center, CzzAppActivity.class);
		addTab("interact", R.string.interact, InteractActivity.class);
		addTab("setting", R.string.setting, SettingActivity.class);
		showUnreadCount();

		new VersionTask(this).execute();
		getLimits();
	}

	private TextView addTab(String tag, int label, Class<?> cls) {
		// Each tab gets its own inflated label view, which also serves as its indicator.
		TextView indicator = (TextView) getLayoutInflater().inflate(R.layout.tab_item, null);
		indicator.setText(label);
		tabHost.addTab(tabHost.newTabSpec(tag).setIndicator(indicator).setContent(new Intent(this, cls)));
		return indicator;
	}

	/**
	 * Index 0 is the "home" tab, added first in onCreate.
	 */
	public void switchToHome() {
		tabHost.setCurrentTab(0);
	}

	private void showUnreadCount() {
		long count = new LinkManager(this, "bjservice", 0, null).selectUnreadCount();
		// Example: 3 unread messages give the label followed by "(3)"; a count of 0 shows the
		// plain label.
		homeTab.setText(getString(R.string.message_home) + (count > 0 ? "(" + count + ")" : ""));
	}

	/**
	 * 栏目、子栏目和机构只在本地还没有时取回，已保存的订阅选择不被覆盖。
	 */
	private void getLimits() {
		// Any stored subtopic counts as already loaded, so the request runs only on a database
		// with no subtopics and saved subscription choices are kept.
		if (BeijingServiceDB.getCzzSubTopicsFromDB().size() > 0) {
			return;
		}
		CzzApplication.httpFresh.send(HttpRequest.HttpMethod.GET, HttpBridge.getEnvUrl(), new RequestCallBack<String>() {

			@Override
			public void onSuccess(ResponseInfo<String> info) {
				// Subtopics and organizations are parsed first, and topics are parsed inside the
				// save call, so a missing array key throws before anything is written; the
				// exception is only logged.
				try {
					JSONObject json = new JSONObject(info.result);
					CzzSubtopicList subtopics = CzzSubtopicList.fromJson(json.getJSONArray("subtopics"));
					CzzOrganizationList organizations = CzzOrganizationList.fromJson(json.getJSONArray("organizations"));
					CzzApplication.bjDB.SaveAddCzzTopics(CzzTopicList.fromJson(json.getJSONArray("topics")));
					CzzApplication.bjDB.SaveAddCzzSubTopics(subtopics);
					CzzApplication.bjDB.saveCzzOrganiztions(organizations);
					CzzApplication application = (CzzApplication) getApplication();
					application.initCzzOrganizationHashMap(organizations);
					application.initCzzSubtopicHashMap(subtopics);
					// 推送服务按取回的子栏目重新订阅
					sendBroadcast(new Intent(MessageService.MQTT_SUB_TOPIC));
				} catch (Exception e) {
					Log.e(TAG, "getLimits", e);
				}
			}

			@Override
			public void onFailure(HttpException error, String msg) {
				// Only logged; nothing is saved, so the check in getLimits still finds no
				// subtopics from this request on the next create.
				Log.e(TAG, "getLimits: " + msg);
			}
		});
	}
}
