/*
 * Lists the organizations that the database returns for publish state 1, one name per row. Tapping
 * a row opens CzzAppCountDetailActivity in by-organization mode with that organization's id. The
 * inner adapter keeps the list it was given, and the click handler reads rows back through
 * getCzzOrganizationList because getItem returns no data.
 */
package com.brivotra.beijingserv.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzOrganization;
import com.brivotra.beijingserv.models.CzzOrganizationList;

public class CzzAppCountGovActivity extends SherlockActivity {
    private CzzOrganizationList czzOrganizationList;
    private ListView lv_list;
    private CzzOrgAdapter czzOrgAdapter;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.app_count_gov_layout);
        CzzApplication.addActivity(CzzAppCountGovActivity.this);
        lv_list = (ListView) findViewById(R.id.lv_list);
        // Loaded once on create; the list is not refreshed while the screen stays open.
        czzOrganizationList = BeijingServiceDB.getCzzOrganizationsFromDBByPublishState(1);
        czzOrgAdapter = new CzzOrgAdapter(CzzAppCountGovActivity.this,
                czzOrganizationList);
        lv_list.setAdapter(czzOrgAdapter);
        lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Read through the adapter's list because getItem returns null.
                CzzOrganizationList czzList = czzOrgAdapter.getCzzOrganizationList();
                CzzOrganization czzOrganization = czzList.get(position);
                Intent it = new Intent(getApplicationContext(), CzzAppCountDetailActivity.class);
				// Both extras are needed, because without CZZ_GET_APPS_BY_ORGS the detail screen
				// ignores the organization id and shows all apps.
				it.putExtra(CzzAppCountDetailActivity.CZZAPP_CATALOG, CzzAppCountDetailActivity.CZZ_GET_APPS_BY_ORGS);
				it.putExtra(CzzAppCountDetailActivity.CZZAPP_ORGANIZATION, czzOrganization.getOrganizationid());
                startActivity(it);
            }
        });
        findViewById(R.id.btn_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CzzAppCountGovActivity.this.finish();
            }
        });
    }
    private class CzzOrgAdapter extends BaseAdapter {
        private Context context;
        private CzzOrganizationList czzOrganizationList;
        
        public CzzOrgAdapter(Context context, CzzOrganizationList czzOrganizationList){
            this.context = context;
            this.czzOrganizationList = czzOrganizationList;
        }
        public CzzOrganizationList getCzzOrganizationList() {
            return czzOrganizationList;
        }
        /**
         * Replacing the list does not refresh the ListView by itself.
         */
        public void setCzzOrganizationList(CzzOrganizationList czzOrganizationList) {
            this.czzOrganizationList = czzOrganizationList;
        }
        
        @Override
        public int getCount() {
            return czzOrganizationList.size();
        }
        @Override
        public Object getItem(int position) {
            // Always null, so AdapterView.getItemAtPosition gives nothing useful and callers go
            // through getCzzOrganizationList.
            return null;
        }
        @Override
        public long getItemId(int position) {
            // The row id is just its position.
            return position;
        }
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // A recycled row is reused as it is, and its name is overwritten below, so it never
            // shows the previous organization.
            if (convertView == null){
                // Inflated without a parent, so the list sizes the row when it is added.
                convertView = LayoutInflater.from(context).inflate(R.layout.app_gov_list_item,null);
            }
            CzzOrganization czzOrganization = czzOrganizationList.get(position);
            TextView govName = (TextView)convertView.findViewById(R.id.tv_gov);
            govName.setText(czzOrganization.getName());

            return convertView;
        }
    }
}
