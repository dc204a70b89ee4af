/*
 * Links one picture URL string to an app id. It can be built from a JSON object, from a plain
 * string, or from a database row with appID and picUrl columns.
 */
package com.brivotra.beijingserv.models;

import android.database.Cursor;

import org.json.JSONObject;

public class CzzAppPic {

	private int appID;
	private String picUrl;

	public int getAppID() {
		return appID;
	}

	public void setAppID(int appID) {
		this.appID = appID;
	}

	public String getPicUrl() {
		return picUrl;
	}

	public void setPicUrl(String picUrl) {
		this.picUrl = picUrl;
	}

	public static CzzAppPic fromJSON(JSONObject json, int appID) {

		if (json == null) {
			return null;
		}
		CzzAppPic czzAppPic = new CzzAppPic();

		czzAppPic.appID = appID;
		// picUrl stores the whole object's JSON text, not one field read from it.
		czzAppPic.picUrl = json.toString();

		return czzAppPic;
	}

	public static CzzAppPic createAppPic(String picUrl, int app_id) {
		if (picUrl == null) {
			return null;
		}
		CzzAppPic czzAppPic = new CzzAppPic();
		czzAppPic.appID = app_id;
		czzAppPic.picUrl = picUrl;
		return czzAppPic;
	}

	// 数据库实体转内存实体
		public static CzzAppPic getCzzAppPicFromCursor(Cursor cursor) {
			if (null == cursor) {
				throw new IllegalArgumentException("null comment cursor");
			}
			CzzAppPic czzAppPic=new CzzAppPic();
			czzAppPic.appID=cursor.getInt(cursor.getColumnIndex("appID"));
			czzAppPic.picUrl=cursor.getString(cursor.getColumnIndex("picUrl"));
			return czzAppPic;
		}
}
