/*
 * Fetches the full app list from CzzApplication.manager off the main thread and hands it to the
 * subclass's getAllApps on the main thread.
 */
package com.brivotra.beijingserv.task;

import android.os.AsyncTask;

import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzAppList;

/**
 * <p>Description: 获取所有软件列表</p>
 */

public abstract class GetAllAppTask extends AsyncTask<Void, Void, CzzAppList> {

	@Override
	protected CzzAppList doInBackground(Void... params) {
		CzzAppList apps = null;
		try {
			apps = CzzApplication.manager.selectAllApps();
		} catch (Exception e) {

		}
		// Null when selectAllApps throws, so getAllApps must accept null.
		return apps;
	}

	@Override
	protected void onPostExecute(CzzAppList result) {
		getAllApps(result);
	}

	public abstract void getAllApps(CzzAppList apps);

}
