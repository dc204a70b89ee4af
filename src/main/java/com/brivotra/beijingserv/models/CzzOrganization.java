/*
 * Describes an organization built either from a JSON object or from a database row, and the two
 * sources differ. JSON takes the id from the key id and never sets createtime or isPublishApp,
 * while the cursor reads the organizationid, createtime and isPublishApp columns. Both read the
 * isYujing flag from a key or column spelled isYunjin, and both turn each integer flag into a
 * boolean by testing for a value above zero. equals and hashCode let organizations be compared and
 * kept in hash collections by id and name.
 */
package com.brivotra.beijingserv.models;

import android.database.Cursor;

import org.json.JSONObject;

public class CzzOrganization {

	private int organizationid;

	public int getOrganizationid() {
		return organizationid;
	}

	public void setOrganizationid(int organizationid) {
		this.organizationid = organizationid;
	}

	private String name;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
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

	private boolean isarea;

	public boolean isIsarea() {
		return isarea;
	}

	public void setIsarea(boolean isarea) {
		this.isarea = isarea;
	}

	private boolean isYinji;

	public boolean isYinji() {
		return isYinji;
	}

	public void setYinji(boolean isYinji) {
		this.isYinji = isYinji;
	}

	private boolean isYujing;

	public boolean isYujing() {
		return isYujing;
	}

	public void setYujing(boolean isYujing) {
		this.isYujing = isYujing;
	}

	/**
	 * Filled only from the cursor's createtime column; zero for organizations built from JSON.
	 */
	private long createtime;

	public long getCreatetime() {
		return createtime;
	}

	public void setCreatetime(long createtime) {
		this.createtime = createtime;
	}

	/**
	 * Set only by the cursor factory or the setter; fromJSON leaves it false.
	 */
	private boolean isPublishApp;

	public boolean isPublishApp() {
		return isPublishApp;
	}

	public void setPublishApp(boolean isPublishApp) {
		this.isPublishApp = isPublishApp;
	}

	/**
	 * Returns null for a null object; missing keys give empty strings, zero and false rather than
	 * an error.
	 */
	public static CzzOrganization fromJSON(JSONObject json) {
		if (json == null) {
			return null;
		}
		CzzOrganization down = new CzzOrganization();
		down.organizationid = json.optInt("id");
		down.name = json.optString("name");
		down.remark = json.optString("remark");
		down.pri = json.optInt("pri");
		down.isarea = json.optInt("isarea") > 0;
		down.isYinji = json.optInt("isYinji") > 0;
		down.isYujing = json.optInt("isYunjin") > 0;
		return down;
	}

	/**
	 * Reads the current row, so the cursor must already sit on one; a null cursor throws
	 * IllegalArgumentException.
	 */
	public static CzzOrganization getCzzOrganizationFromCursor(Cursor cursor) {
		if (cursor == null) {
			throw new IllegalArgumentException("null comment cursor");
		}
		CzzOrganization down = new CzzOrganization();
		down.organizationid = cursor.getInt(cursor
				.getColumnIndex("organizationid"));
		down.name = cursor.getString(cursor.getColumnIndex("name"));
		down.remark = cursor.getString(cursor.getColumnIndex("remark"));
		down.pri = cursor.getInt(cursor.getColumnIndex("pri"));
		down.isarea = cursor.getInt(cursor.getColumnIndex("isarea")) > 0;
		down.isYinji = cursor.getInt(cursor.getColumnIndex("isYinji")) > 0;
		down.isYujing = cursor.getInt(cursor.getColumnIndex("isYunjin")) > 0;
		down.isPublishApp = cursor.getInt(cursor.getColumnIndex("isPublishApp")) > 0;
		down.createtime = cursor.getLong(cursor.getColumnIndex("createtime"));
		return down;
	}
	
	/**
	 * Two organizations are equal when their ids and names both match. A null name on the argument
	 * throws NullPointerException. hashCode goes by the id, so equal organizations hash alike.
	 */
	@Override
	public boolean equals(Object o){
		boolean result = false;
		if(o instanceof CzzOrganization){
			CzzOrganization organization = (CzzOrganization) o;
			if(organization.organizationid == organizationid && organization.name.equals(name)){
				result = true;
			}
		}
		
		return result;
	}

	@Override
	public int hashCode(){
		return organizationid;
	}
}
