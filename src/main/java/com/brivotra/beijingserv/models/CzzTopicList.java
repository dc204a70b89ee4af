/*
 * Builds a topic list from a JSON array, one entry per element in array order. A null array is
 * rejected with IllegalArgumentException.
 */
package com.brivotra.beijingserv.models;

import java.util.ArrayList;

import org.json.JSONArray;

public class CzzTopicList extends ArrayList<CzzTopic> {
    public CzzTopicList() {
    }

    public static CzzTopicList fromJson(JSONArray jsonList) {
        if (jsonList == null) {
            throw new IllegalArgumentException("null json comment list");
        }
        CzzTopicList list = new CzzTopicList();
        int size = jsonList.length();

        for (int i = 0; i < size; i++) {
            // An element that is not a JSON object reaches fromJSON as null, so the list gets a
            // null entry at that index instead of skipping it.
            list.add(CzzTopic.fromJSON(jsonList.optJSONObject(i)));
        }

        return list;
    }
}
