/*
 * Holds one topic record, filled either from a server JSON object or from a local database cursor
 * row, and tracks whether the user has chosen it. The JSON path maps the server's "id" to topicid
 * and leaves localID and createtime unset. The cursor path fills both of those local fields from
 * their columns. Setting the forced flag to true through its setter also marks the topic chosen.
 */
package com.brivotra.beijingserv.models;

import android.database.Cursor;

import org.json.JSONObject;

public class CzzTopic {
    /**
     * Row key taken from the cursor's "id" column, which is separate from topicid, the server id.
     */
    private int localID;
    private int topicid;
    private String name;
    private String remark;
    private String abbr;
    private int status;
    private boolean isforcesub;
    private String organizationName;
    private boolean isChoose;
    private Long createtime;
    private CzzSubtopicList czzSubtopicList;

    public Long getCreatetime() {
        return createtime;
    }

    public void setCreatetime(Long createtime) {
        this.createtime = createtime;
    }

    public int getLocalID() {
        return localID;
    }

    public void setLocalID(int localID) {
        this.localID = localID;
    }

    public int getTopicid() {
        return topicid;
    }

    public void setTopicid(int topicid) {
        this.topicid = topicid;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getRemark() {
        return remark;
    }

    public void setRemark(String remark) {
        this.remark = remark;
    }

    public String getAbbr() {
        return abbr;
    }

    public void setAbbr(String abbr) {
        this.abbr = abbr;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public boolean isIsforcesub() {
        return isforcesub;
    }

    /**
     * Passing true also marks the topic chosen. Passing false leaves isChoose as it was, so
     * clearing the forced flag does not unselect the topic.
     */
    public void setIsforcesub(boolean isforcesub) {
        this.isforcesub = isforcesub;
        if (isforcesub) {
            this.setChoose(true);
        }
    }

    public String getOrganizationName() {
        return organizationName;
    }

    public void setOrganizationName(String organizationName) {
        this.organizationName = organizationName;
    }

    public boolean isChoose() {
        return isChoose;
    }

    public void setChoose(boolean choose) {
        isChoose = choose;
    }

    public CzzSubtopicList getCzzSubtopicList() {
        return czzSubtopicList;
    }

    public void setCzzSubtopicList(CzzSubtopicList czzSubtopicList) {
        this.czzSubtopicList = czzSubtopicList;
    }

    /**
     * Returns null for null input. Missing keys fall back to the optInt/optString defaults, so a
     * missing "isforcesub" reads as 0 and gives a non-forced topic.
     */
    public static CzzTopic fromJSON(JSONObject json) {
        CzzTopic czzTopic = null;

        if (json == null) {
            czzTopic = null;
        } else {
            czzTopic = new CzzTopic();
            czzTopic.topicid = json.optInt("id");
            czzTopic.name = json.optString("name");
            czzTopic.remark = json.optString("remark");
            czzTopic.abbr = json.optString("abbr");
            czzTopic.status = json.optInt("status");
            // isChoose is cleared before the forced flag is applied. In the reverse order, a
            // forced topic would end up unchosen.
            czzTopic.isChoose = false;
            czzTopic.setIsforcesub(json.optInt("isforcesub") > 0);
        }

        return czzTopic;
    }

    /**
     * The cursor must already be positioned on a row. Fields are assigned directly, bypassing
     * setIsforcesub, so a stored forced topic keeps whatever isChoose value was saved.
     */
    public static CzzTopic getCzzTopicFromCursor(Cursor cursor) {
        if (cursor == null) {
            throw new IllegalArgumentException("null comment cursor");
        }
        CzzTopic czzTopic = new CzzTopic();
        czzTopic.localID = cursor.getInt(cursor.getColumnIndex("id"));
        czzTopic.topicid = cursor.getInt(cursor.getColumnIndex("topicid"));
        czzTopic.name = cursor.getString(cursor.getColumnIndex("name"));
        czzTopic.remark = cursor.getString(cursor.getColumnIndex("remark"));
        czzTopic.abbr = cursor.getString(cursor.getColumnIndex("abbr"));
        czzTopic.status = cursor.getInt(cursor.getColumnIndex("status"));
        czzTopic.isforcesub = cursor.getInt(cursor.getColumnIndex("isforcesub")) > 0;
        // Stored integers map to booleans by "> 0": 1 gives true and 0 gives false.
        czzTopic.isChoose = cursor.getInt(cursor.getColumnIndex("isChoose")) > 0;
        czzTopic.createtime = cursor.getLong(cursor.getColumnIndex("createtime"));
        return czzTopic;
    }

    /**
     * Two topics are equal when both topicid and name match. localID, selection state and the
     * other fields are ignored, so a JSON copy and a stored copy of the same topic compare equal.
     */
    @Override
    public boolean equals(Object o) {
        if (o instanceof CzzTopic) {
            CzzTopic czzTopic = (CzzTopic) o;
            return czzTopic.topicid == topicid && czzTopic.name.equals(this.name);
        }
        return false;
    }
}
