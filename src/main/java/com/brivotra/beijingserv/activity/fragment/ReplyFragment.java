/*
 * Shows the list of replies, reading them first from the local database and going to the server
 * only when that cache is empty. GetRepliesTask performs the HTTP fetch off the main thread and
 * stores any replies it receives in the database. It then hands the list to onPostExecute, which
 * swaps it into the adapter and reveals the list. Tapping a row opens the reply detail screen with
 * that reply's server id.
 */
package com.brivotra.beijingserv.activity.fragment;

import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.app.SherlockFragment;
import com.brivotra.beijingserv.R;
import com.brivotra.beijingserv.activity.CzzReplyActivity;
import com.brivotra.beijingserv.activity.adapter.CzzReplayAdapter;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.database.BeijingServiceDB;
import com.brivotra.beijingserv.models.CzzReplayList;
import com.brivotra.beijingserv.util.AppRunInfo;
import com.brivotra.beijingserv.util.NetworkUtils;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReplyFragment extends SherlockFragment {
	private final static String TAG = "ReplyFragment";
	private ListView lv_reply;
	private CzzReplayList czzReplayList;
	private CzzReplayAdapter czzReplayAdapter;
	private TextView empty_tv;
	private GetRepliesTask getRepliesTask;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.reply_layout, container, false);
		lv_reply = (ListView) v.findViewById(R.id.lv_reply);
		empty_tv = (TextView) v.findViewById(R.id.empty_tv);
		empty_tv.setText(R.string.no_replies);
		czzReplayList = BeijingServiceDB.getCzzRepliesFromDB();
		// With no cached replies, the list is hidden and the "no replies" text is shown. This
		// stays so unless the server fetch returns at least one item.
		if (czzReplayList.size() == 0) {
			lv_reply.setVisibility(View.GONE);
			empty_tv.setVisibility(View.VISIBLE);
		}
		czzReplayAdapter = new CzzReplayAdapter(getSherlockActivity(),
				czzReplayList);
		lv_reply.setAdapter(czzReplayAdapter);
		lv_reply.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				Intent it = new Intent(getSherlockActivity(),
						CzzReplyActivity.class);
				// Reads from the adapter's current list rather than czzReplayList, so positions
				// still match after onPostExecute replaces the data.
				it.putExtra(
						"seversqlid",
						czzReplayAdapter.getCzzReplayList().get(position)
								.getSeversqlid());
				startActivity(it);
			}
		});
		// Nothing cached locally yet, fetch from the server
		if (czzReplayList.size() == 0) {
			getRepliesTask = new GetRepliesTask();
			getRepliesTask.execute();
		}
		return v;
	}



	/**
	 * doInBackground returns null when there is no network, the status is not 200, the body is
	 * missing, "result" is not "success", or any exception occurs. onPostExecute treats null and
	 * an empty list alike.
	 */
	private class GetRepliesTask extends AsyncTask<Void, Void, CzzReplayList> {
		@Override
		protected CzzReplayList doInBackground(Void... params) {

			// 网络信息
			if (!NetworkUtils.isNetworkAvailable(getSherlockActivity())) {
				return null;
			}

			String get_all_replies_url = AppRunInfo
					.get_all_replies_url(getSherlockActivity());

			HttpParams httpParameters = new BasicHttpParams();
			// A connection attempt gives up after 30000 ms, and a read gives up after 50000 ms
			// without data. A timeout ends in the catch block and yields null.
			HttpConnectionParams.setConnectionTimeout(httpParameters, 30000);
			HttpConnectionParams.setSoTimeout(httpParameters, 50000);
			DefaultHttpClient httpClient = new DefaultHttpClient(httpParameters);
			HttpGet getRequest = new HttpGet(get_all_replies_url);

			try {
				HttpResponse response = httpClient.execute(getRequest);
				int statuscode = response.getStatusLine().getStatusCode();

				if (statuscode != HttpStatus.SC_OK) {
					return null;
				}
				HttpEntity entity = response.getEntity();

				if (entity != null) {
					String jsonString = EntityUtils.toString(entity);

					JSONObject object = new JSONObject(jsonString);
					if (object.getString("result").equals(
							"success")) {
						// The "content" value is read as a string and then parsed again into a
						// JSONArray before being converted to reply models.
						String json = object.getString("content");
						JSONArray array = new JSONArray(json);
						CzzReplayList list = CzzReplayList.fromJson(array);
						// Only a non-empty list is written to the database, so an empty server
						// answer leaves the cache untouched.
						if (list.size() > 0) {
							CzzApplication.bjDB.SaveCzzReplies(list);
						}
						return list;
					}
				}
			} catch (Exception e) {
				Log.e(TAG, e != null ? e.toString() : "");
			}

			return null;
		}

		@Override
		protected void onPostExecute(CzzReplayList result) {
			super.onPostExecute(result);
			if (result == null || result.size() <= 0)
				return;
			czzReplayAdapter.setCzzReplayList(result);
			lv_reply.setVisibility(View.VISIBLE);
			empty_tv.setVisibility(View.GONE);
		}
	}
}
