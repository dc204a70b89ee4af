/*
 * Shows the apps in BeijingServiceDB that match a search string passed under APP_SEARCH, using the
 * shared CzzAppAdapter. Tapping a row opens CzzAppDetailActivity for that app. An empty or missing
 * result shows the empty text instead of the list.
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
import com.brivotra.beijingserv.activity.adapter.CzzAppAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;

public class CzzAppSearchResultActivity extends SherlockActivity {
	public static final String APP_SEARCH = "search";
	private ListView lv_list;
	private CzzAppList czzAppList;
	private TextView empty_tv;
	private CzzAppAdapter czzAppAdapter;
	private String strContent;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_search_result);
		CzzApplication.addActivity(this);
		Bundle bundle = getIntent().getExtras();
		if (bundle !=null) {
			strContent = bundle.getString(APP_SEARCH);
			if (strContent != null) {
				// If the extras or the string are missing, czzAppList stays null, and the check
				// below shows the empty text.
				czzAppList = BeijingServiceDB.getCzzAppsFromDBBySearch(strContent);
			}
		}
		lv_list = (ListView) findViewById(R.id.lv_list);
		czzAppAdapter = new CzzAppAdapter(getApplicationContext(), czzAppList);
		lv_list.setAdapter(czzAppAdapter);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				CzzAppList appList = czzAppAdapter.getCzzAppList();
				CzzApp app = appList.get(position);
				Intent it = new Intent(getApplicationContext(),
						CzzAppDetailActivity.class);
				// Only the ID is passed, so the detail screen opens in download mode.
				it.putExtra("appID", app.getAppID());
				startActivity(it);
			}
		});
		empty_tv = (TextView) findViewById(R.id.empty_tv);
		if (czzAppList == null || czzAppList.size() == 0) {
			empty_tv.setVisibility(View.VISIBLE);
			lv_list.setVisibility(View.GONE);
		}

		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});
	}
}
