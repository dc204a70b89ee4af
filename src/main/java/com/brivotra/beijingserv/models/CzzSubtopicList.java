/*
 * Converts a JSON array into subtopics in array order, one fromJSON call per element.
 */
package com.brivotra.beijingserv.models;

import java.util.ArrayList;

import org.json.JSONArray;

public class CzzSubtopicList extends ArrayList<CzzSubtopic> {
	public static CzzSubtopicList fromJson(JSONArray jsonArray) {
		if (jsonArray == null) {
			throw new IllegalArgumentException("null json comment list");
		}

		CzzSubtopicList subtopics = new CzzSubtopicList();
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			// An entry that is not an object yields a null element.
			subtopics.add(CzzSubtopic.fromJSON(jsonArray.optJSONObject(i)));
		}

		return subtopics;
	}
}
