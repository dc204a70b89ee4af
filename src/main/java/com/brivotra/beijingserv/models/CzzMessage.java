/*
 * Holds one message and moves it between three forms: a JSON object through fromJSON, a database
 * row through getCzzMessageFromCursor, and an Android Parcel through CREATOR and writeToParcel.
 * Each path fills its own set of fields. The cursor sets localid, deletestate and isCollect, which
 * JSON never sets. The parcel carries only title, content, the date parts, the ids, type, alert,
 * saygood and publishtime, so after a parcel round trip readstate, deletestate, localid and the
 * three boolean flags are back at their defaults. The parcel constructor and writeToParcel must
 * keep the same field order.
 */
package com.brivotra.beijingserv.models;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.Serializable;

import org.json.JSONObject;

public class CzzMessage implements Serializable, Parcelable {
	/**
	 * Values for readstate; fromJSON and the cursor factory copy the number as given without
	 * checking it against these.
	 */
	public static final int READ_STATE_UNREAD = 0;
	public static final int READ_STATE_READED = 1;

	/**
	 * Value of deletestate that marks a deleted message; only the cursor factory fills
	 * deletestate.
	 */
	public static final int MESSAGE_DELETE_STATE = 1;

	/**
	 * Values for msgtype, copied unchecked from JSON, the cursor and the parcel.
	 */
	public static final int MESSAGE_TYPE_NORMAL = 0;
	public static final int MESSAGE_TYPE_PROMPT = 1;
	public static final int MESSAGE_TYPE_ANNOUNCEMENT = 2;
	public static final int MESSAGE_TYPE_ERGENT = 3;

	public static final int MESSAGE_URGENT_NORMAL = 0;
	public static final int MESSAGE_URGENT_BLUE = 1;
	public static final int MESSAGE_URGENT_YELLOW = 2;
	public static final int MESSAGE_URGENT_ORANGE = 3;
	public static final int MESSAGE_URGENT_RED = 4;

	/**
	 * Required by Parcelable; createFromParcel hands the parcel to the private constructor, which
	 * reads the fields back in write order.
	 */
	public static final Parcelable.Creator<CzzMessage> CREATOR = new Parcelable.Creator<CzzMessage>() {
		public CzzMessage createFromParcel(Parcel in) {
			return new CzzMessage(in);
		}

		public CzzMessage[] newArray(int size) {
			return new CzzMessage[size];
		}
	};

	/**
	 * Private so that instances come only from fromJSON, the cursor factory or CREATOR.
	 */
	private CzzMessage() {

	}

	/**
	 * Reads sixteen values in exactly the order writeToParcel writes them: two strings, thirteen
	 * ints, then publishtime. Moving or adding a read here without the matching write shifts every
	 * later field.
	 */
	private CzzMessage(Parcel in) {
		this.title = in.readString();
		this.content = in.readString();
		this.year = in.readInt();
		this.month = in.readInt();
		this.day = in.readInt();
		this.hour = in.readInt();
		this.minute = in.readInt();
		this.subtopicid = in.readInt();
		this.organizationid = in.readInt();
		this.isSendByPlatform = in.readInt();
		this.msgtype = in.readInt();
		this.alerttype = in.readInt();
		this.alertlevel = in.readInt();
		this.saygood = in.readInt();
		this.seversqlid = in.readInt();
		this.publishtime = in.readString();
	}
	
	public String getPublishtime() {
		return publishtime;
	}
	
	public void setPublishtime(String publishtime) {
		this.publishtime = publishtime;
	}
	
	/**
	 * UI state set only through setShowHistory; no factory or parcel path touches it, so it starts
	 * false.
	 */
	private boolean isShowHistory = false;
	public boolean isShowHistory() {
		return isShowHistory;
	}

	public void setShowHistory(boolean isShowHistory) {
		this.isShowHistory = isShowHistory;
	}

	/**
	 * Filled only by the cursor factory, from a column read as an int; the parcel and JSON paths
	 * leave it false.
	 */
	private boolean isCollect = false;

	public boolean isCollect() {
		return isCollect;
	}

	public void setCollect(boolean isCollect) {
		this.isCollect = isCollect;
	}

	private boolean isSelect = false;

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	/**
	 * Local row id, set only from the cursor's localid column; zero for messages built from JSON
	 * or a parcel.
	 */
	private int localid;

	public int getLocalid() {
		return localid;
	}

	public void setLocalid(int localid) {
		this.localid = localid;
	}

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

	private int year;

	public int getYear() {
		return year;
	}

	public void setYear(int year) {
		this.year = year;
	}

	private int month;

	public int getMonth() {
		return month;
	}

	public void setMonth(int month) {
		this.month = month;
	}

	private int day;

	public int getDay() {
		return day;
	}

	public void setDay(int day) {
		this.day = day;
	}

	private int hour;

	public int getHour() {
		return hour;
	}

	public void setHour(int hour) {
		this.hour = hour;
	}

	private int minute;

	public int getMinute() {
		return minute;
	}

	public void setMinute(int minute) {
		this.minute = minute;
	}

	private int readstate;

	public int getReadstate() {
		return readstate;
	}

	public void setReadstate(int readstate) {
		this.readstate = readstate;
	}

	private int deletestate;

	public int getDeletestate() {
		return deletestate;
	}

	public void setDeletestate(int deletestate) {
		this.deletestate = deletestate;
	}

	private int alerttype;

	public int getAlerttype() {
		return alerttype;
	}

	public void setAlerttype(int alerttype) {
		this.alerttype = alerttype;
	}

	private int alertlevel;

	public int getAlertlevel() {
		return alertlevel;
	}

	public void setAlertlevel(int alertlevel) {
		this.alertlevel = alertlevel;
	}

	private int saygood;

	public int getSaygood() {
		return saygood;
	}

	public void setSaygood(int saygood) {
		this.saygood = saygood;
	}

	private int subtopicid;

	public int getSubtopicid() {
		return subtopicid;
	}

	public void setSubtopicid(int subtopicid) {
		this.subtopicid = subtopicid;
	}

	private int organizationid;

	public int getOrganizationid() {
		return organizationid;
	}

	public void setOrganizationid(int organizationid) {
		this.organizationid = organizationid;
	}

	private int isSendByPlatform;

	public int getIsSendByPlatform() {
		return isSendByPlatform;
	}

	public void setIsSendByPlatform(int isSendByPlatform) {
		this.isSendByPlatform = isSendByPlatform;
	}

	private int msgtype;

	public int getMsgtype() {
		return msgtype;
	}

	public void setMsgtype(int msgtype) {
		this.msgtype = msgtype;
	}

	private int seversqlid;

	public int getSeversqlid() {
		return seversqlid;
	}

	public void setSeversqlid(int seversqlid) {
		this.seversqlid = seversqlid;
	}
	
	/**
	 * Kept as text; fromJSON trims it at the first dot, while the cursor and parcel paths store it
	 * as given.
	 */
	private String publishtime;

	/**
	 * Returns null for a null object. Missing keys do not fail: optString gives an empty string
	 * and optInt gives 0, so an empty object yields a message with empty title and content and
	 * every number zero. The timestamp is read from the key publishTime, whose spelling differs
	 * from the lowercase field name.
	 */
	public static CzzMessage fromJSON(JSONObject json) {
		if (json == null) {
			return null;
		}

		CzzMessage czzMessage = new CzzMessage();
		czzMessage.title = json.optString("title");
		czzMessage.content = json.optString("content");
		czzMessage.year = json.optInt("year");
		czzMessage.month = json.optInt("month");
		czzMessage.day = json.optInt("day");
		czzMessage.hour = json.optInt("hour");
		czzMessage.minute = json.optInt("minute");
		czzMessage.subtopicid = json.optInt("subtopicid");
		czzMessage.organizationid = json.optInt("organizationid");
		czzMessage.isSendByPlatform = json.optInt("isSendByPlatform");
		czzMessage.msgtype = json.optInt("msgtype");
		czzMessage.alerttype = json.optInt("alerttype");
		czzMessage.alertlevel = json.optInt("alertlevel");
		czzMessage.saygood = json.optInt("saygood");
		czzMessage.seversqlid = json.optInt("seversqlid");
		String publishtime = json.optString("publishTime");
		// strip the fractional seconds, if any
		int dotIndex = publishtime.indexOf(".");
		// indexOf gives -1 when there is no dot, which leaves the text as it is; for "10:20:30.0"
		// the dot sits at index 8 and the result is "10:20:30".
		if (dotIndex >= 0) {
			publishtime = publishtime.substring(0, dotIndex);
		}
		czzMessage.publishtime = publishtime;
		czzMessage.readstate = json.optInt("readstate");
		return czzMessage;
	}

	/**
	 * Reads the row the cursor currently points at, so the caller must move the cursor onto a row
	 * first; each column is looked up by a name matching its field. A null cursor throws
	 * IllegalArgumentException, whereas fromJSON returns null for null input.
	 */
	public static CzzMessage getCzzMessageFromCursor(Cursor cursor) {
		if (cursor == null) {
			throw new IllegalArgumentException("null comment cursor");
		}

		CzzMessage czzMessage = new CzzMessage();
		czzMessage.localid = cursor.getInt(cursor.getColumnIndex("localid"));
		czzMessage.title = cursor.getString(cursor.getColumnIndex("title"));
		czzMessage.content = cursor.getString(cursor.getColumnIndex("content"));
		czzMessage.year = cursor.getInt(cursor.getColumnIndex("year"));
		czzMessage.month = cursor.getInt(cursor.getColumnIndex("month"));
		czzMessage.day = cursor.getInt(cursor.getColumnIndex("day"));
		czzMessage.hour = cursor.getInt(cursor.getColumnIndex("hour"));
		czzMessage.minute = cursor.getInt(cursor.getColumnIndex("minute"));
		czzMessage.readstate = cursor.getInt(cursor.getColumnIndex("readstate"));
		czzMessage.deletestate = cursor.getInt(cursor
				.getColumnIndex("deletestate"));
		czzMessage.msgtype = cursor.getInt(cursor.getColumnIndex("msgtype"));
		czzMessage.alerttype = cursor
				.getInt(cursor.getColumnIndex("alerttype"));
		czzMessage.alertlevel = cursor.getInt(cursor
				.getColumnIndex("alertlevel"));
		czzMessage.isSendByPlatform = cursor.getInt(cursor
				.getColumnIndex("isSendByPlatform"));
		czzMessage.subtopicid = cursor.getInt(cursor
				.getColumnIndex("subtopicid"));
		czzMessage.organizationid = cursor.getInt(cursor
				.getColumnIndex("organizationid"));
		czzMessage.saygood = cursor.getInt(cursor.getColumnIndex("saygood"));
		czzMessage.seversqlid = cursor.getInt(cursor
				.getColumnIndex("seversqlid"));
		// Any value above zero counts as collected; 0 or a negative number gives false.
		czzMessage.isCollect = cursor.getInt(cursor
				.getColumnIndex("isCollect")) > 0;
		czzMessage.publishtime = cursor.getString(cursor.getColumnIndex("publishtime"));
		return czzMessage;
	}

	/**
	 * Zero, because the parcel holds only strings and ints and no file descriptors.
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Writes the fields in the same order the private constructor reads them; flags are not
	 * consulted.
	 */
	@Override
	public void writeToParcel(Parcel parcel, int flags) {
		parcel.writeString(title);
		parcel.writeString(content);
		parcel.writeInt(year);
		parcel.writeInt(month);
		parcel.writeInt(day);
		parcel.writeInt(hour);
		parcel.writeInt(minute);
		parcel.writeInt(subtopicid);
		parcel.writeInt(organizationid);
		parcel.writeInt(isSendByPlatform);
		parcel.writeInt(msgtype);
		parcel.writeInt(alerttype);
		parcel.writeInt(alertlevel);
		parcel.writeInt(saygood);
		parcel.writeInt(seversqlid);
		parcel.writeString(publishtime);
	}
}
