/*
 * Holds one cached entry in the same shape as NodeApp but without the app fields, built from a
 * JSON object or its text. publishTime is cut at its first dot and then used both as cachePubTime
 * and as the start of cacheId, with seversqlid appended. For example, publishTime 10:30:00.250 and
 * seversqlid 42 give cachePubTime 10:30:00 and cacheId 10:30:0042. content becomes
 * cacheAbstraction and the full JSON text becomes cacheDetail, while links, row id, insertion time
 * and flags keep their defaults.
 */
package com.example.linkedlistmanager;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeData {
	private int id = 0;											//数据库存的id
	private String cacheAbstraction = null;						//缓存摘要
	private String cacheDetailUrl = null;						//缓存链接路径
	private String cacheDetail = null;							//缓存内容
	private String cacheId = null;								//缓存id
	/**
	 * Link fields start null; neither constructor sets them.
	 */
	private String prefixId = null;								//前驱id
	private String suffixId = null;								//后继id
	private String cachePubTime = null;							//发布时间
	private String cacheInTime = null;							//进入存储时间
	//一级入库标记
	private boolean storeFlag = false;
	//阅读标记
	private boolean readFlag = false;							//readFlag为false代表未阅读
	//删除标记
	private boolean delFlag = false;
	
	public NodeData(){
		
	}
	
	public NodeData(String str){
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(str);
		} catch (JSONException e) {
			// String concatenation turns a null message into the text null.
			Log.e("nodedata from string", ""+e.getMessage());
		}
		
		if(jsonObj != null){
			String data = jsonObj.optString("publishTime");
			// A missing publishTime gives an empty string and no cut, so cacheId is just the
			// seversqlid text.
			int pointPosition = data.indexOf(".");
			if(pointPosition >= 0){
				data = data.substring(0, pointPosition);
			}
			setCacheId(data+jsonObj.optString("seversqlid"));
			setCacheAbstraction(jsonObj.optString("content"));
			setCacheDetail(jsonObj.toString());
			setCachePubTime(data);
		}
	}
	
	/**
	 * Same mapping as the string constructor; a null object leaves every field at its default.
	 */
	public NodeData(JSONObject jsonObj){
		
		if(jsonObj != null){
			String data = jsonObj.optString("publishTime");
			int pointPosition = data.indexOf(".");
			if(pointPosition >= 0){
				data = data.substring(0, pointPosition);
			}
			setCacheId(data+jsonObj.optString("seversqlid"));
			setCacheAbstraction(jsonObj.optString("content"));
			setCacheDetail(jsonObj.toString());
			setCachePubTime(data);
		}
	}
	
	public int getId (){
		return id;
	}
	
	public void setId (int id){
		this.id = id;
	}
	
	public String getCacheAbstraction(){
		return cacheAbstraction;
	}
	
	public void setCacheAbstraction(String cacheAbstraction){
		this.cacheAbstraction = cacheAbstraction;
	}
	
	public String getCacheDetailUrl(){
		return cacheDetailUrl;
	}
	
	public void setCacheDetailUrl(String cacheDetailUrl){
		this.cacheDetailUrl = cacheDetailUrl;
	}
	
	public String getCacheDetail(){
		return cacheDetail;
	}
	
	public void setCacheDetail(String cacheDetail){
		this.cacheDetail = cacheDetail;
	}
	
	public String getCacheId(){
		return cacheId;
	}
	
	public void setCacheId(String cacheId){
		this.cacheId = cacheId;
	}
	
	public String getPrefixId(){
		return prefixId;
	}
	
	public void setPrefixId(String prefixId) {
		this.prefixId = prefixId;
	}
	
	public String getSuffixId(){
		return suffixId;
	}
	
	public void setSuffixId(String suffixId) {
		this.suffixId = suffixId;
	}
	
	public String getCachePubTime(){
		return cachePubTime;
	}
	
	public void setCachePubTime(String cachePubTime){
		this.cachePubTime = cachePubTime;
	}
	
	public String getCacheInTime(){
		return cacheInTime;
	}
	
	public void setCacheInTime(String cacheInTime){
		this.cacheInTime = cacheInTime;
	}
	
	public boolean getStoreFlag(){
		return storeFlag;
	}
	
	public void setStoreFlag(boolean storeFlag){
		this.storeFlag = storeFlag;
	}
	
	public boolean getReadFlag(){
		return readFlag;
	}
	
	public void setReadFlag(boolean readFlag){
		this.readFlag = readFlag;
	}
	
	public boolean getDelFlag(){
		return delFlag;
	}
	
	public void setDelFlag(boolean delFlag){
		this.delFlag = delFlag;
	}
}
