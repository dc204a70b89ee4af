/*
 * Turns a JSON array into organizations one element at a time, keeping array order.
 */
package com.brivotra.beijingserv.models;

import java.util.ArrayList;

import org.json.JSONArray;

public class CzzOrganizationList extends ArrayList<CzzOrganization> {
	public static CzzOrganizationList fromJson(JSONArray jsonArray) {
		if (jsonArray == null) {
			throw new IllegalArgumentException("null json comment list");
		}

		CzzOrganizationList organizations = new CzzOrganizationList();
		int length = jsonArray.length();
		for (int i = 0; i < length; i++) {
			// A non-object entry becomes a null element, because optJSONObject and fromJSON both
			// yield null for it.
			organizations.add(CzzOrganization.fromJSON(jsonArray
					.optJSONObject(i)));
		}

		return organizations;
	}
}
