/*
 * A list of CzzApp with static helpers. They build the list from JSON, keep a leading slice of it
 * for paging, sort it by count, and filter it to apps that are installed, downloaded or awaiting
 * an update.
 */
package com.brivotra.beijingserv.models;

import android.content.Context;

import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.helper.AppPackageHelper;
import com.brivotra.beijingserv.helper.PackageHelper;

import java.util.ArrayList;
import java.util.Collections;

import org.json.JSONArray;
import org.json.JSONObject;

public class CzzAppList extends ArrayList<CzzApp> {

	
	
	/**
	 * Only checks for null. The object's contents are not read, so the result is always an empty
	 * list.
	 */
	public static  CzzAppList fromJson(JSONObject object){
		if(object==null){
			throw new IllegalArgumentException("null json comment list");
		}
		CzzAppList czzAppList=new CzzAppList();
		return czzAppList;
	}
	
	public static CzzAppList fromJson(JSONArray arr){
		if(arr==null){
			throw new IllegalArgumentException("null json comment list");
		}
		CzzAppList czzAppList=new CzzAppList();
		int n=arr.length();
		for(int i=0;i<n;i++){
			// optJSONObject gives null for an entry that is not an object, and CzzApp.fromJSON
			// then returns null, so the list can hold null elements.
			JSONObject obj=arr.optJSONObject(i);
			CzzApp czzApp=CzzApp.fromJSON(obj);
			czzAppList.add(czzApp);
		}
		return czzAppList;
	}
	
	//分页返回 
	public static CzzAppList getListByPage(CzzAppList czzApps,int pageSize,int pageIndex){
		CzzAppList czzAppList=null;
		if(czzApps==null){
			return null;
		}
		try {
			czzAppList=new CzzAppList();
			// Returns every item up to the end of the requested page, not that page alone. For
			// example, pageSize 10 and pageIndex 2 give the first 20 items.
			int lastIndex=pageSize*pageIndex;
			for(int i=0;i<czzApps.size()&&i<lastIndex;i++){
				czzAppList.add(czzApps.get(i));
			}
		} catch (Exception e) {
		}
		return czzAppList;
	}
	
	public static CzzAppList orderByCount(CzzAppList czzApps){
		if(czzApps==null){
			return null;
		}
		// Sorts the given list in place and returns that same list.
		Collections.sort(czzApps);
		return czzApps;
	}
	
	//获取我的应用
	public static CzzAppList getMyApps(Context context,CzzAppList czzApps){
		CzzAppList czzAppList=null;
		if(czzApps==null||czzApps.size()<=0){
			return null;
		}
		boolean b=false;
		try {
			czzAppList=new CzzAppList();
			for(CzzApp app:czzApps){
				b=false;
				// The checks run in order and the first one that passes includes the app. The
				// update record is only looked up when the app is neither installed nor
				// downloaded. An exception ends the loop, and the apps gathered so far are
				// returned.
				if(AppPackageHelper.isInstalled(context, app.getAppID())){
					b=true;
				}
				else if(PackageHelper.isDownload(context, app.getAppID())){
					b=true;
				}
				//判断是否需要更新
				else if(CzzApplication.manager.selectOneApp(app.getAppID()).isNeedUpdate()){
					b=true;
				}
				if(b){
					czzAppList.add(app);
				}
			}
		} catch (Exception e) {
		}
		return czzAppList;
	}
	
}
