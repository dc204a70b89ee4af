/*
 * Shows app statistics. It rebuilds the local app table from the manager's apps, leaving out those
 * flagged deleted, then shows how many apps there are and how many organizations have published
 * apps. Tapping a row opens the full app list or the organization list.
 */
package com.brivotra.beijingserv.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzAppList;

public class CzzAppCountActivity extends SherlockActivity {
	
	private TextView tv_app_nums;
	private TextView tv_gov_num;
	
	private int govCount = 0;
	private int appCount = 0;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_count_layout);
		CzzApplication.addActivity(CzzAppCountActivity.this);
		init();
	}

	private void init(){
		tv_app_nums = (TextView)findViewById(R.id.tv_nums);
		tv_gov_num = (TextView)findViewById(R.id.tv_app_gov);
		
		//all app display
		CzzApplication.bjDB.deleteApps();//统计本机应用目录
		CzzAppList apps = CzzApplication.manager.selectAllApps();
		CzzAppList listed = new CzzAppList();//下架的应用不计
		// A null list from the manager leaves listed empty instead of throwing.
		for (int i = 0; apps != null && i < apps.size(); i++) {
			if (!apps.get(i).isDelFlag()) {
				listed.add(apps.get(i));
			}
		}
		CzzApplication.bjDB.addCzzAppListToDatabase(listed);
		// The count is read after the insert, so it equals what was just stored.
		int appNum = CzzApplication.bjDB.getNumOfApp();
		
		
		tv_app_nums.setText(String.valueOf(appNum));

		//all gov with published app
		int govNum = CzzApplication.bjDB.getNumOfPublishedAppOrg();
		tv_gov_num.setText(String.valueOf(govNum));
		
		findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				CzzAppCountActivity.this.finish();
			}
		});
		
		findViewById(R.id.rl_apps).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(CzzAppCountActivity.this,CzzAppCountDetailActivity.class);
				// CZZ_GET_APPS makes the detail screen list all stored apps.
				it.putExtra(CzzAppCountDetailActivity.CZZAPP_CATALOG, CzzAppCountDetailActivity.CZZ_GET_APPS);
				startActivity(it);
			}
		});
		
		findViewById(R.id.rl_govs).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent it = new Intent(CzzAppCountActivity.this,CzzAppCountGovActivity.class);
				startActivity(it);
			}
		});
		
	}
}
