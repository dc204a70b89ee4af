/*
 * Describes a subtopic built from a JSON object or a database row, with a choose flag that the
 * forced-subscription flag can switch on. fromJSON routes isforcesub through its setter, so a
 * forced subtopic arrives already chosen. The cursor factory instead sets isforcesub and isChoose
 * straight from their columns, with no such link. The two sources also differ in ids: JSON's id
 * key fills subtopicid, whereas the cursor's id column fills localID and subtopicid has its own
 * column.
 */
package com.brivotra.beijingserv.models;

import android.database.Cursor;

import org.json.JSONObject;

public class CzzSubtopic {

	private int subtopicid;

	public int getSubtopicid() {
		return subtopicid;
	}

	public void setSubtopicid(int subtopicid) {
		this.subtopicid = subtopicid;
	}

	private int localID;

	public int getLocalID() {
		return localID;
	}

	public void setLocalID(int localID) {
		this.localID = localID;
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	private String abbr;

	public String getAbbr() {
		return abbr;
	}

	public void setAbbr(String abbr) {
		this.abbr = abbr;
	}

	private String remark;

	public String getRemark() {
		return remark;
	}

	public void setRemark(String remark) {
		this.remark = remark;
	}

	private int pri;

	public int getPri() {
		return pri;
	}

	public void setPri(int pri) {
		this.pri = pri;
	}

	private int topic_id;

	public int getTopic_id() {
		return topic_id;
	}

	public void setTopic_id(int topic_id) {
		this.topic_id = topic_id;
	}

	private int msg_type_id;

	public int getMsg_type_id() {
		return msg_type_id;
	}

	public void setMsg_type_id(int msg_type_id) {
		this.msg_type_id = msg_type_id;
	}

	private boolean isarea;

	public boolean isIsarea() {
		return isarea;
	}

	public void setIsarea(boolean isarea) {
		this.isarea = isarea;
	}

	private boolean isforcesub;

	public boolean isIsforcesub() {
		return isforcesub;
	}

	/**
	 * Setting true also marks the subtopic chosen; setting false leaves isChoose as it was, so
	 * unforcing does not unchoose.
	 */
	public void setIsforcesub(boolean isforcesub) {
		this.isforcesub = isforcesub;
		if (isforcesub) {
			this.setChoose(true);
		}
	}

	/**
	 * Set by setChoose, by setIsforcesub(true) or from the cursor's isChoose column; fromJSON sets
	 * it only through the forced flag.
	 */
	private boolean isChoose;

	public boolean isChoose() {
		return isChoose;
	}

	public void setChoose(boolean isChoose) {
		this.isChoose = isChoose;
	}

	private String organizations;

	public String getOrganizations() {
		return organizations;
	}

	public void setOrganizations(String organizations) {
		this.organizations = organizations;
	}

	/**
	 * Filled only from the cursor; zero when built from JSON.
	 */
	private long createtime;

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}
	
	private int old_parent_id;
	public int getOld_parent_id() {
		return old_parent_id;
	}
	public void setOld_parent_id(int old_parent_id) {
		this.old_parent_id = old_parent_id;
	}
	
	private int old_id;
	public int getOld_id() {
		return old_id;
	}
	public void setOld_id(int old_id) {
		this.old_id = old_id;
	}

	/**
	 * Returns null for a null object; missing keys give empty strings and zeros. isarea is read as
	 * a JSON boolean here but as an int column in the cursor factory. isforcesub is set last,
	 * through its setter, so isChoose ends true exactly when that key holds a number above zero.
	 */
	public static CzzSubtopic fromJSON(JSONObject json) {
		if (json == null) {
			return null;
		}
		CzzSubtopic down = new CzzSubtopic();
		down.subtopicid = json.optInt("id");
		down.name = json.optString("name");
		down.abbr = json.optString("abbr");
		down.remark = json.optString("remark");
		down.pri = json.optInt("pri");
		down.topic_id = json.optInt("topic_id");
		down.msg_type_id = json.optInt("msg_type_id");
		down.isarea = json.optBoolean("isarea");
		down.organizations = json.optString("organizations");
		down.old_parent_id = json.optInt("old_parent_id");
		down.old_id = json.optInt("old_id");
		down.setIsforcesub(json.optInt("isforcesub") > 0);
		return down;
	}

	/**
	 * Reads the current row, and a null cursor throws IllegalArgumentException; integer flags
	 * become true only above zero.
	 */
	public static CzzSubtopic getCzzSubtopicFromCursor(Cursor cursor) {
		if (cursor == null) {
			throw new IllegalArgumentException("null comment cursor");
		}

		CzzSubtopic down = new CzzSubtopic();
		down.localID = cursor.getInt(cursor.getColumnIndex("id"));
		down.subtopicid = cursor.getInt(cursor.getColumnIndex("subtopicid"));
		down.name = cursor.getString(cursor.getColumnIndex("name"));
		down.abbr = cursor.getString(cursor.getColumnIndex("abbr"));
		down.remark = cursor.getString(cursor.getColumnIndex("remark"));
		down.pri = cursor.getInt(cursor.getColumnIndex("pri"));
		down.topic_id = cursor.getInt(cursor.getColumnIndex("topic_id"));
		down.organizations = cursor.getString(cursor
				.getColumnIndex("organizations"));
		down.msg_type_id = cursor.getInt(cursor.getColumnIndex("msg_type_id"));
		down.old_parent_id = cursor.getInt(cursor.getColumnIndex("old_parent_id"));
		down.old_id = cursor.getInt(cursor.getColumnIndex("old_id"));
		down.isarea = cursor.getInt(cursor.getColumnIndex("isarea")) > 0;
		down.isforcesub = cursor.getInt(cursor.getColumnIndex("isforcesub")) > 0;
		down.isChoose = cursor.getInt(cursor.getColumnIndex("isChoose")) > 0;
		down.createtime = cursor.getLong(cursor.getColumnIndex("createtime"));

		return down;
	}

	/**
	 * Matches on subtopicid and name; null or another type gives false, and a null name on the
	 * argument throws NullPointerException.
	 */
	@Override
	public boolean equals(Object o) {
		boolean result = false;
		if (o instanceof CzzSubtopic) {
			CzzSubtopic subtopic = (CzzSubtopic) o;
			if (subtopic.subtopicid == subtopicid
					&& subtopic.name.equals(name)) {
				result = true;
			}
		}
		return result;
	}
}
