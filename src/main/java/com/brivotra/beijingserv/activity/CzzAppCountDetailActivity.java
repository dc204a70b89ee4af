/*
 * Lists apps from the local database, either all of them or one organization's, chosen by the
 * catalog extra. Tapping a row opens CzzAppDetailActivity with that app's appID.
 */
package com.brivotra.beijingserv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.adapter.CzzAppAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;

public class CzzAppCountDetailActivity extends SherlockActivity{
	
	public static final String CZZAPP_CATALOG = "catalog";
	public static final String CZZAPP_ORGANIZATION = "organization";
	/**
	 * Values for CZZAPP_CATALOG. Any other value falls back to all apps.
	 */
	public static final int CZZ_GET_APPS = 0;
	public static final int CZZ_GET_APPS_BY_ORGS = 1;
	private CzzAppList czzAppList;
	private ListView lv_list;
	private CzzAppAdapter czzAppAdapter;
	private int app_catalog;
	private int organizationID;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_count_detail);
		CzzApplication.addActivity(CzzAppCountDetailActivity.this);
		
		Bundle bundle = this.getIntent().getExtras();
		
		// Without extras czzAppList stays null and is passed to the adapter as it is.
		if (bundle != null){
			app_catalog = bundle.getInt(CZZAPP_CATALOG);
			if (app_catalog == CZZ_GET_APPS){
				czzAppList = BeijingServiceDB.getCzzAppsFromDB();
			} else if (app_catalog == CZZ_GET_APPS_BY_ORGS){
				// The organization extra is only read in the by-organization case.
				organizationID = bundle.getInt(CZZAPP_ORGANIZATION);
				czzAppList = BeijingServiceDB.getCzzAppsFromDBByOrganization(organizationID);
			}else {
				czzAppList = BeijingServiceDB.getCzzAppsFromDB();	
			}
		}
		
		

		lv_list = (ListView) findViewById(R.id.lv_list);

		czzAppAdapter = new CzzAppAdapter(getApplicationContext(), czzAppList);
		lv_list.setAdapter(czzAppAdapter);

		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The app is taken from the adapter's own list by position, so it matches the row
				// that was tapped.
				CzzAppList czzList = czzAppAdapter.getCzzAppList();
				CzzApp czzApp = czzList.get(position);
				Intent it = new Intent(getApplicationContext(),CzzAppDetailActivity.class);
				it.putExtra("appID", czzApp.getAppID());
				startActivity(it);
			}
		});
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CzzAppCountDetailActivity.this.finish();
			}
		});
		
		
	}
}
