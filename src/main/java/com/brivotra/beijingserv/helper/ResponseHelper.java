/*
 * Parses JSON replies from the server and applies them to app-wide state: app records through
 * CzzApplication.manager, the logged-in user in CzzApplication.user, and favourites through
 * CzzApplication.collectManager. Every method catches all exceptions and falls back to a fixed
 * default instead of throwing: nothing, -2, false, null or -1, depending on the method. The
 * alterPassword, alterTelephone and alterEmail methods delegate the success check to alterInfo.
 * They change the cached user only after that check passes and a user is logged in.
 */
package com.brivotra.beijingserv.helper;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import com.example.linkedlistmanager.NodeApp;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.InteractCollection;
import com.brivotra.beijingserv.models.InteractUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class ResponseHelper
{

	/**
	 * Handles the "news", "count" and "down" arrays in that order. A missing key defaults to "[]",
	 * so that step is skipped. A parse error stops the rest silently, and updates already made are
	 * kept.
	 */
	public static void appResponse(String appList, Context context)
	{
		try
		{
			JSONObject ja = new JSONObject(appList);

			JSONArray jNews = new JSONArray(ja.optString("news", "[]"));
			if (jNews != null && jNews.length() > 0)
			{
				for (int i = 0; i < jNews.length(); i++)
				{
					JSONObject jone = jNews.getJSONObject(i);
					NodeApp nodApp = new NodeApp(jone);

					CzzApp mCzzApp = CzzApplication.manager.convert(nodApp);
					CzzApp tempApp = CzzApplication.manager
						.selectOneApp(mCzzApp.getAppID());
					// An unknown app ID is added from the raw NodeApp. A known one is overwritten
					// with the converted record, and then the old record's pictures are deleted.
					if (tempApp == null)
					{
						CzzApplication.manager.add(nodApp);
					}
					else
					{
						// If the stored app is downloaded or installed, the replacement is flagged
						// as needing an update, and its package name and version code are reset to
						// null and -1.
						if (PackageHelper.isDownload(context,
							tempApp.getAppID())
							|| AppPackageHelper.isInstalled(context,
								tempApp.getAppID()))
						{
							mCzzApp.setNeedUpdate(true);
							mCzzApp.setPackageName(null);
							mCzzApp.setVersionCode(-1);
						}
						CzzApplication.manager.update(mCzzApp);
						CzzApplication.manager.delPics(tempApp);
					}
				}
			}

			JSONArray jCount = new JSONArray(ja.optString("count", "[]"));
			if (jCount != null && jCount.length() > 0)
			{
				for (int i = 0; i < jCount.length(); i++)
				{
					JSONObject jone = jCount.getJSONObject(i);

					// optInt and optLong return 0 for missing keys, so an entry without "appId"
					// looks up ID 0.
					int appId = jone.optInt("appId");
					int count = jone.optInt("count");
					int evaluation = jone.optInt("evaluation");
					long app_index = jone.optLong("app_index");

					CzzApp app = CzzApplication.manager.selectOneApp(appId);
					if (app != null)
					{
						app.setCount(count);
						app.setApp_index(app_index);
						int eva = app.getEvaluation();
						// The evaluation can only rise. For example, with 4 stored and 3 received,
						// 4 is kept; with 5 received, it becomes 5.
						if (evaluation > eva) app.setEvaluation(evaluation);
						CzzApplication.manager.update(app);
					}
				}
			}

			JSONArray jDele = new JSONArray(ja.optString("down", "[]"));
			if (jDele != null && jDele.length() > 0)
			{
				for (int i = 0; i < jDele.length(); i++)
				{
					// "down" holds plain integer IDs. Matching records are flagged deleted and
					// updated, not removed.
					int appid = jDele.getInt(i);

					CzzApp app = CzzApplication.manager.selectOneApp(appid);
					if (app != null)
					{
						app.setDelFlag(true);
						CzzApplication.manager.update(app);
					}
				}
			}

		}
		catch (Exception e)
		{

		}
	}

	/**
	 * Returns -1 on success after storing the user, the user's id for "telephoneIsNotBinding"
	 * (e.g. {"user":{"id":42}} gives 42), and -2 otherwise. A missing "user" object throws inside
	 * the try and also yields -2.
	 */
	public static long interactLoginResponse(String info)
	{
		long result = -2;

		try
		{
			if (info != null)
			{
				JSONObject ja = new JSONObject(info);
				String res = ja.optString("result");
				if (res != null && res.equals("success"))
				{
					JSONObject userInfo = ja.optJSONObject("user");
					// Replaces the global user, which the alter methods below update.
					CzzApplication.user = InteractUser.fromJSON(userInfo);
					result = -1;
				}
				else if (res != null && res.equals("telephoneIsNotBinding"))
				{
					JSONObject userInfo = ja.optJSONObject("user");
					long userId = userInfo.optLong("id");
					result = userId;
				}
			}
		}
		catch (Exception e)
		{
		}
		return result;
	}

	public static boolean alterPassword(String info, String password)
	{
		Log.d("yyy", "alterPass---result=" + info);
		boolean b = alterInfo(info);
		if (b && CzzApplication.user != null)
		{
			CzzApplication.user.setPassword(password);
		}
		return b;
	}

	public static boolean alterTelephone(String info, String phone)
	{
		boolean b = alterInfo(info);
		if (b && CzzApplication.user != null)
		{
			CzzApplication.user.setTelephone(phone);
		}
		return b;
	}

	public static boolean alterEmail(String info, String email)
	{
		boolean b = alterInfo(info);
		if (b && CzzApplication.user != null)
		{
			CzzApplication.user.setEmail(email);
		}
		return b;
	}

	/**
	 * True only when "result" is exactly "success", case-sensitive. Null or unparseable input
	 * gives false.
	 */
	public static boolean alterInfo(String info)
	{
		Log.i("yyy", "alterInfo = " + info);
		boolean result = false;
		if (info != null)
		{
			try
			{
				JSONObject ja = new JSONObject(info);
				String res = ja.optString("result");
				if (res != null && res.equals("success"))
				{
					result = true;
				}
			}
			catch (Exception e)
			{
			}
		}
		return result;
	}
	
	/**
	 * Builds a user from "content" only on success. An id of -1 or a missing id returns null, and
	 * a missing "content" throws and returns null.
	 */
	public static InteractUser checkUserExist(String info){
		try
		{
			if(info != null){
				JSONObject object = new JSONObject(info);
				String result = object.optString("result");
				if(result != null && result.equals("success")){
					InteractUser user = new InteractUser();
					JSONObject content = object.optJSONObject("content");
					user.setId(content.optLong("id",-1));
					if(user.getId() == -1)	return null;
					user.setUsername(content.optString("username"));
					user.setTelephone(content.optString("telephone"));
					return user;
				}
			}
		}
		catch (Exception e)
		{
		}
		return null;
	}
	
	/**
	 * Null or empty input returns null. On success without "checkCode", optString yields "".
	 */
	public static String getCodeFromJSON(String info){
		String res = null;
		try
		{
			if(!TextUtils.isEmpty(info)){
				JSONObject object = new JSONObject(info);
				String result = object.optString("result");
				if(result != null && result.equals("success")){
					res = object.optString("checkCode");
				}
			}
		}
		catch (Exception e)
		{
		}
		return res;
	}
	
	/**
	 * Keeps the first item for each server id. For example, ids [5, 7, 5] store two items and
	 * return 2. The kept items are sorted by their natural order before being stored. An empty
	 * array or any failure returns -1.
	 */
	public static int interactCollectResponse(String info)
	{
		try
		{
			JSONObject ja = new JSONObject(info);
			JSONArray content = new JSONArray(ja.optString("content"));
			if (content != null && content.length() > 0)
			{
				List<InteractCollection> cList = new ArrayList<InteractCollection>();
				List<Long> idList = new ArrayList<Long>();
				for (int i = 0; i < content.length(); i++)
				{
					JSONObject jone = content.getJSONObject(i);
					InteractCollection col = InteractCollection.fromJSON(jone);
					boolean isNew = true;
					for(long id : idList){
						if(id == col.getServerId()) 
							isNew = false;
					}
					if(isNew) {
						idList.add(col.getServerId());
						cList.add(col);
					}
				}
				Collections.sort(cList);
				CzzApplication.collectManager.addList(cList);
				return cList.size();
			}
		}
		catch (Exception e)
		{

		}
		return -1;
	}
	
	public static boolean summitCollection(String info)
	{
		try
		{
			JSONObject ja = new JSONObject(info);
			String result = ja.optString("result");
			// The match is case-insensitive here, unlike alterInfo.
			if(result != null && result.equalsIgnoreCase("success")){
				return true;
			}
		}
		catch (Exception e)
		{

		}
		return false;
	}
}
