/*
 * Lists the apps marked as collected in BeijingServiceDB and opens CzzAppDetailActivity for a
 * tapped row. The edit button flips isShow, and the adapter then shows or hides a delete icon on
 * every row. Deleting a row clears its collected state in bjDB and removes it from the adapter's
 * list. That list is also the one the tap handler reads.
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
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockActivity;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;
import com.brivotra.beijingserv.util.DateTimeUtils;

public class CzzAppFavoriteActivity extends SherlockActivity {
	private ListView lv_list;
	private CzzAppList czzAppList;
	private TextView empty_tv;
	private CzzAppAdapter czzAppAdapter;
	private TextView mEditTV;
	/**
	 * Read by getView for every row. notifyDataSetChanged redraws the rows after each toggle.
	 */
	private boolean isShow = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.app_favorite_layout);
		CzzApplication.addActivity(this);
		lv_list = (ListView) findViewById(R.id.lv_list);
		// The argument 1 selects collected apps.
		czzAppList = BeijingServiceDB.getCzzAppsFromDBByCollectstate(1);
		czzAppAdapter = new CzzAppAdapter(this, czzAppList);
		lv_list.setAdapter(czzAppAdapter);
		lv_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Reads the adapter's list, which deletions shrink, so the position matches the
				// rows currently shown.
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
		mEditTV = (TextView) findViewById(R.id.btn_ope);
		// Checked only at creation. Deleting rows later does not switch to the empty view.
		if (czzAppList.size() == 0) {
			empty_tv.setVisibility(View.VISIBLE);
			lv_list.setVisibility(View.GONE);
			mEditTV.setVisibility(View.INVISIBLE);
		}

		findViewById(R.id.btn_back).setOnClickListener(
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						finish();
					}
				});

		mEditTV.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				isShow = !isShow;
				czzAppAdapter.notifyDataSetChanged();
			}
		});
	}

	private class CzzAppAdapter extends BaseAdapter {
		private Context context;
		private CzzAppList czzAppList;

		public CzzAppAdapter(Context context, CzzAppList czzAppList) {
			this.context = context;
			this.czzAppList = czzAppList;
		}

		public CzzAppList getCzzAppList() {
			return czzAppList;
		}

		public void setCzzAppList(CzzAppList czzAppList) {
			this.czzAppList = czzAppList;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return czzAppList == null ? 0 : czzAppList.size();
		}

		@Override
		public Object getItem(int position) {
			return czzAppList == null ? 0 : czzAppList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {

			// Reused rows get every field and the delete listener set again, so no data from an
			// earlier app stays behind.
			if (convertView == null) {
				convertView = LayoutInflater.from(context).inflate(
						R.layout.app_collect_list_item, null);
			}
			final CzzApp czzApp = czzAppList.get(position);
			TextView appName = (TextView) convertView
					.findViewById(R.id.tv_app_name);
			appName.setText(czzApp.getAppName());
			TextView appSummary = (TextView) convertView
					.findViewById(R.id.tv_app_summary);
			appSummary.setText(czzApp.getAppSummary());
			TextView appType = (TextView) convertView
					.findViewById(R.id.tv_app_category);
			appType.setText(czzApp.getAppTYpe());
			TextView appOrgName = (TextView) convertView
					.findViewById(R.id.tv_app_gov);
			appOrgName.setText(czzApp.getOrgName());
			TextView appCount = (TextView) convertView
					.findViewById(R.id.tv_app_down_num);
			appCount.setText(Integer.toString(czzApp.getCount()));
			TextView appPublish = (TextView) convertView
					.findViewById(R.id.tv_app_date);
			appPublish.setText(DateTimeUtils.javaDateToShortString(czzApp
					.getDatePublished()));
			ImageView delIcon = (ImageView) convertView
					.findViewById(R.id.ib_del);
			delIcon.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					// Clears the collected state in the database, then drops the row from the list
					// shared with the tap handler.
					CzzApplication.bjDB.updateCzzAppCollectState(
							czzApp.getAppID(), false);
					// position was captured when the row was bound. notifyDataSetChanged rebinds
					// the rows, so each remaining row gets its new index.
					czzAppList.remove(position);
					notifyDataSetChanged();
				}
			});

			if (isShow) {
				delIcon.setVisibility(View.VISIBLE);
			} else {
				delIcon.setVisibility(View.GONE);
			}

			return convertView;
		}

	}
}
