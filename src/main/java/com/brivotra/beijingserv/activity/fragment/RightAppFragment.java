/*
 * Offers an organization list and a search box that both lead to the app search screen: the list
 * passes an "orgId", and the search box passes a "searchName". The list is filled by refreshView,
 * which runs whenever an UPDATE_ORG_INFO broadcast arrives. The receiver is registered when the
 * view is created and unregistered when it is destroyed, so updates are applied only while the
 * view exists.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.Toast;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.AppSearchActivity;
import com.brivotra.beijingserv.activity.adapter.CzzNaviOrgAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzOrganization;
import com.brivotra.beijingserv.models.CzzOrganizationList;

public class RightAppFragment extends SherlockFragment{
	
	private static final String TAG = RightAppFragment.class.getSimpleName();
	public static final String UPDATE_ORG_INFO = "updateOrgPub";
	
	private ListView org_listview;
	private CzzOrganizationList czzOrganizationList;
	private CzzNaviOrgAdapter czzNaviOrgAdapter;
	private ImageButton iv_search;
	private EditText et_search;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Registered here and released in onDestroyView, so each view creation pairs with one
		// unregister call.
		getActivity().registerReceiver(orgReceiver,new IntentFilter(UPDATE_ORG_INFO));  
		View v = inflater.inflate(R.layout.right_app_layout, null);
		iv_search = (ImageButton)v.findViewById(R.id.iv_search);
		et_search = (EditText)v.findViewById(R.id.et_search);
		org_listview = (ListView) v.findViewById(R.id.mysub_org_list);
		
		// The adapter starts from whatever czzOrganizationList holds at this point. Its rows
		// change only when refreshView hands it a list read from the database.
		czzNaviOrgAdapter = new CzzNaviOrgAdapter(getSherlockActivity(),czzOrganizationList);
		org_listview.setAdapter(czzNaviOrgAdapter);
		
		org_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view,
						int position, long id) {
					
					// The row is taken from the adapter rather than the field, so the position
					// matches the rows currently shown.
					CzzOrganizationList czzOrganizations = czzNaviOrgAdapter.getCzzOrganizationList();
					CzzOrganization czzOrganization = czzOrganizations.get(position);
					
					Intent it = new Intent(getSherlockActivity(),AppSearchActivity.class);
					it.putExtra("orgId", czzOrganization.getOrganizationid());
					startActivity(it);
				}
			});
		
		iv_search.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				String search_text = et_search.getText().toString().trim();
				
				// The text is trimmed first, so input made only of spaces counts as empty and
				// shows a toast instead of searching.
				if(TextUtils.isEmpty(search_text)){
					Toast.makeText(getSherlockActivity(), R.string.app_search_toast, Toast.LENGTH_SHORT).show();
					return;
				}else{
					Intent it = new Intent(getSherlockActivity(),AppSearchActivity.class);
					it.putExtra("searchName", search_text);
					startActivity(it);
				}
			}
		});
		return v;
	}
	
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		getActivity().unregisterReceiver(orgReceiver);
	}
	
	
	private BroadcastReceiver orgReceiver=new BroadcastReceiver(){  
        @Override  
        public void onReceive(Context context, Intent intent) {  
            if(intent.getAction().equals(UPDATE_ORG_INFO)){  
                refreshView();  
            }  
        }  
    };  

	/**
	 * Order matters here. Publish states are first reset in the database, then
	 * CzzApplication.manager.changeOrgPub runs. Only after both steps are organizations with
	 * publish state 1 queried and passed to the adapter.
	 */
	public void refreshView(){
		BeijingServiceDB.initeAllOrganizationsPublishState();
		CzzApplication.manager.changeOrgPub();
		czzOrganizationList = BeijingServiceDB
								.getCzzOrganizationsFromDBByPublishState(1);
		czzNaviOrgAdapter.setCzzOrganizationList(czzOrganizationList);
	}
}
