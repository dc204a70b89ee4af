/*
 * Holds a reply built from a JSON object or a database row. It keeps its timestamps as text and
 * parses the creation time into a Date only when asked. JSON supplies created_at, updated_at and
 * id, while the cursor reads created, updated and seversqlid.
 */
package com.brivotra.beijingserv.models;

import android.database.Cursor;

import com.brivotra.beijingserv.util.DateTimeUtils;

import java.util.Date;

import org.json.JSONObject;

public class CzzReplay {
	private String title;

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	private String content;

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	private String createTime;

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	private String updateTime;

	public String getUpdateTime() {
		return updateTime;
	}

	public void setUpdateTime(String updateTime) {
		this.updateTime = updateTime;
	}

	private int seversqlid;

	public int getSeversqlid() {
		return seversqlid;
	}

	public void setSeversqlid(int seversqlid) {
		this.seversqlid = seversqlid;
	}

	/**
	 * Parsed copy of createTime, filled on the first call to getDateCreated.
	 */
	private transient Date dtCreated;

	/**
	 * Parses createTime once and reuses the result. A later setCreateTime does not refresh the
	 * cached value, and a null parse result makes the next call parse again.
	 */
	public Date getDateCreated() {
		if (dtCreated == null) {
			dtCreated = DateTimeUtils.iso8601ToJavaDate(createTime);
		}

		return dtCreated;
	}

	public CzzReplay() {

	}

	/**
	 * Returns null for a null object; missing keys give empty strings and a zero id.
	 */
	public static CzzReplay fromJSON(JSONObject json) {
		if (json == null) {
			return null;
		}

		CzzReplay replay = new CzzReplay();
		replay.title = json.optString("title");
		replay.content = json.optString("content");
		replay.createTime = json.optString("created_at");
		replay.updateTime = json.optString("updated_at");
		replay.seversqlid = json.optInt("id");
		return replay;
	}

	/**
	 * Reads the row the cursor points at; a null cursor throws IllegalArgumentException.
	 */
	public static CzzReplay getCzzReplayFromCursor(Cursor cursor) {
		if (cursor == null) {
			throw new IllegalArgumentException("null comment cursor");
		}
		CzzReplay replay = new CzzReplay();
		replay.title = cursor.getString(cursor.getColumnIndex("title"));
		replay.content = cursor.getString(cursor.getColumnIndex("content"));
		replay.createTime = cursor.getString(cursor.getColumnIndex("created"));
		replay.updateTime = cursor.getString(cursor.getColumnIndex("updated"));
		replay.seversqlid = cursor.getInt(cursor.getColumnIndex("seversqlid"));
		return replay;
	}
}
