/*
 * Builds a list of replies from JSON. The array form converts each element in order through
 * CzzReplay.fromJSON, while the object form checks for null and returns an empty list.
 */
package com.brivotra.beijingserv.models;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

public class CzzReplayList extends ArrayList<CzzReplay> {
	public static CzzReplayList fromJson(JSONObject jsonObject) {
		if (jsonObject == null) {
			throw new IllegalArgumentException("null json comment list");
		}

		CzzReplayList replays = new CzzReplayList();

		return replays;
	}

	public static CzzReplayList fromJson(JSONArray jsonArray) {
		if (jsonArray == null) {
			throw new IllegalArgumentException("null json comment list");
		}

		CzzReplayList replays = new CzzReplayList();
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			// Entries that are not objects turn into null elements, so the size always matches the
			// array length.
			replays.add(CzzReplay.fromJSON(jsonArray.optJSONObject(i)));
		}

		return replays;
	}
}
