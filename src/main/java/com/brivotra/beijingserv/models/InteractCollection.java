/*
 * Models one interactive item parsed from a server JSON object, and supplies a headcount formatter
 * and an ordering by server id, highest first. Parsing is all-or-nothing: any missing required key
 * discards the whole entity. Dates are stored as longs read from each date object's nested "time"
 * field, with 0 when absent. id, isRead and suggest are never set by the parser and are left to
 * the setters.
 */
package com.brivotra.beijingserv.models;

import org.json.JSONObject;

public class InteractCollection implements Comparable<InteractCollection>{
    /**
     * Values repeat across groups: VAL_READ, VAL_QUESTIONNAIRE and VAL_PARTICIPATE are all 1. A
     * value can only be read correctly if you know which field it came from.
     */
    public static final int VAL_UNREAD = 0,
            VAL_READ = 1,
            VAL_QUESTIONNAIRE = 1, //调查问卷
            VAL_COLLECT = 0,//网上征集
            VAL_PARTICIPATE = 1,//已报名
            VAL_NOT_PARTICIPATE = 0;//未报名
    public static final String SERVER_ID = "serverId",
            TYPE = "type",
            IS_PARTICIPATE = "isParticipate";
    private String title;
    private long num;
    private long serverId;
    private long id;
    private String resultUrl;
    private int status;
    private long closeDate;
    private long updateDate;
    private long publishDate;
    private String introduction;
    private int isRead;
    private String webUrl;
    private String suggest;
    private int isParticipate;
    private int type;

    /**
     * Only "id" and "title" are optional, through optLong/optString. Every get* call throws when
     * its key is missing or has the wrong type, and the catch then discards the partly filled
     * entity and returns null.
     */
    public static InteractCollection fromJSON(JSONObject json) {
        InteractCollection entity = null;
        if (json == null) {
            return null;
        } else {
            try {
                entity = new InteractCollection();
                entity.serverId = json.optLong("id");
                entity.title = json.optString("title");
                entity.num = json.getLong("num");
                entity.resultUrl = json.getString("resultUrl");
                entity.webUrl = json.getString("weburl");
                entity.status = json.getInt("status");
                entity.type = json.getInt("type");
                entity.isParticipate = json.getInt("isParticipate");
                entity.closeDate = getTimeFromJSON(json, "closeDate");
                entity.updateDate = getTimeFromJSON(json, "updateDate");
                entity.publishDate = getTimeFromJSON(json, "publishDate");
                entity.introduction = json.getString("introduction");
            } catch (Exception e) {
                entity = null;
            }
            return entity;
        }
    }

    /**
     * Reads data[key].time. If the key is absent or not an object, the result is 0. If the nested
     * "time" is missing, optLong also gives 0.
     */
    public static long getTimeFromJSON(JSONObject data, String key) {
        long res = 0;
        JSONObject js = data.optJSONObject(key);
        if (js != null) {
            try {
                res = js.optLong("time");
            } catch (Exception e) {
                res = 0;
            }
        }
        return res;
    }

    /**
     * Counts strictly above 100000000 use "亿人" and counts strictly above 10000 use "万人", with a
     * leading ">" when the division drops a remainder. For example, 150000 gives "15万人" and 150001
     * gives ">15万人". Exactly 10000 gives "10000人" because the test is strict. Exactly 100000000
     * falls to the 万 branch as "10000万人".
     */
    public static String convertCount(long count) {
        String res = "0人";
        try {
            if (count > 100000000) {
                if (count % 100000000 == 0) {
                    res = (count / 100000000) + "亿人";
                } else {
                    res = ">" + (count / 100000000) + "亿人";
                }
            } else if (count > 10000) {
                if (count % 10000 == 0) {
                    res = (count / 10000) + "万人";
                } else {
                    res = ">" + (count / 10000) + "万人";
                }
            } else {
                res = count + "人";
            }
        } catch (Exception e) {

        }
        return res;
    }

    /**
     * The order is reversed, so a larger serverId compares as smaller and sorting puts the highest
     * id first (5 against 3 returns -1). Explicit comparisons avoid the long-to-int overflow that
     * subtraction would risk.
     */
    @Override
    public int compareTo(InteractCollection interactCollection) {
        if (this.serverId < interactCollection.serverId){
            return +1;
        }
        else if(this.serverId > interactCollection.serverId){
            return -1;
        }else {
            return 0;
        }
    }

    public int getIsParticipate() {
        return isParticipate;
    }

    public void setIsParticipate(int isParticipate) {
        this.isParticipate = isParticipate;
    }

    public int getType() {
        return type;
    }

    public void setType(int type) {
        this.type = type;
    }

    public String getWebUrl() {
        return webUrl;
    }

    public void setWebUrl(String webUrl) {
        this.webUrl = webUrl;
    }

    public int getIsRead() {
        return isRead;
    }

    public void setIsRead(int isRead) {
        this.isRead = isRead;
    }

    public String getIntroduction() {
        return introduction;
    }

    public void setIntroduction(String introduction) {
        this.introduction = introduction;
    }

    public long getPublishDate() {
        return publishDate;
    }

    public void setPublishDate(long publishDate) {
        this.publishDate = publishDate;
    }

    public long getUpdateDate() {
        return updateDate;
    }

    public void setUpdateDate(long updateDate) {
        this.updateDate = updateDate;
    }

    public long getCloseDate() {
        return closeDate;
    }

    public void setCloseDate(long closeDate) {
        this.closeDate = closeDate;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getResultUrl() {
        return resultUrl;
    }

    public void setResultUrl(String resultUrl) {
        this.resultUrl = resultUrl;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public long getNum() {
        return num;
    }

    public void setNum(long num) {
        this.num = num;
    }

    public long getServerId() {
        return serverId;
    }

    public void setServerId(long serverId) {
        this.serverId = serverId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getSuggest() {
        return suggest;
    }

    public void setSuggest(String suggest) {
        this.suggest = suggest;
    }
}
