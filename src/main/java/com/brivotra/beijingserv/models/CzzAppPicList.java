/*
 * Turns a JSON array of picture strings into CzzAppPic entries that all carry the same appID.
 */
package com.brivotra.beijingserv.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;

public class CzzAppPicList extends ArrayList<CzzAppPic> {

	public static CzzAppPicList fromJson(JSONArray arr, int appID) {
		if (arr == null) {
			throw new IllegalArgumentException("null json comment list");
		}
		CzzAppPicList czzAppPicList = new CzzAppPicList();
		int n = arr.length();
		for (int i = 0; i < n; i++) {
			try {
				// An entry that fails getString throws JSONException, which is printed and
				// skipped, so the rest of the array is still read.
				CzzAppPic appPic = CzzAppPic.createAppPic(arr.getString(i), appID);
				czzAppPicList.add(appPic);
			} catch (JSONException e) {
				e.printStackTrace();
			}

		}
		return czzAppPicList;
	}
}
