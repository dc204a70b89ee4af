/*
 * Builds a list of messages from JSON. The array form converts each element with
 * CzzMessage.fromJSON, in array order. The object form only checks for null and returns an empty
 * list.
 */
package com.brivotra.beijingserv.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CzzMessageList extends ArrayList<CzzMessage> {

	public static CzzMessageList fromJson(JSONObject jsonObject) {
		if (jsonObject == null) {
			throw new IllegalArgumentException("null json comment list");
		}

		CzzMessageList messages = new CzzMessageList();

		return messages;
	}

	public static CzzMessageList fromJson(JSONArray jsonArray) {
		if (jsonArray == null) {
			throw new IllegalArgumentException("null json comment list");
		}

		CzzMessageList messages = new CzzMessageList();
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			// optJSONObject gives null for an entry that is not an object, and fromJSON returns
			// null for it, so such entries become null elements and the list size always equals
			// the array length.
			messages.add(CzzMessage.fromJSON(jsonArray.optJSONObject(i)));
		}

		return messages;
	}
}
