/*
 * Holds one app entry of the linked cache. It pairs fields read from JSON with link and storage
 * fields that only callers set: prefixId, suffixId, cacheInTime and id. Both JSON constructors map
 * the same keys: appId to cacheId, name to cacheAbstraction and publish_date to cachePubTime. They
 * also copy the flags, counters, packageName and versionCode, and store the whole JSON text as
 * cacheDetail. The manager reads cacheId, the links and storeFlag to maintain and trim its chain.
 */
package com.example.linkedlistmanager;

import android.util.Log;

import org.json.JSONException;
import org.json.JSONObject;

public class NodeApp {
	/**
	 * Row id from storage; both JSON constructors leave it 0.
	 */
	private int id = 0;											//数据库存的id
	private String cacheAbstraction = null;						//缓存摘要
	private String cacheDetailUrl = null;						//缓存链接路径
	private String cacheDetail = null;							//缓存内容
	/**
	 * Filled from appId; the manager uses it as the lookup key and as the value stored in
	 * neighbours' links.
	 */
	private String cacheId = null;								//缓存id
	/**
	 * Link fields are set by the manager's chain methods and not read from JSON; null means no
	 * neighbour on that side.
	 */
	private String prefixId = null;							//前驱id
	private String suffixId = null;								//后继id
	private String cachePubTime = null;							//发布时间
	/**
	 * Set by the manager when a node is first added, in yyyy-MM-dd HH:mm:ss form.
	 */
	private String cacheInTime = null;							//进入存储时间
	//一级入库标记
	private boolean storeFlag = false;
	//阅读标记
	private boolean readFlag = false;							//readFlag为false代表未阅读
	//删除标记
	private boolean delFlag = false;
	
	private String packageName; //应用程序包名
	private int versionCode; //应用程序版本号
	/**
	 * Defaults to 0 when app_index is missing from the JSON.
	 */
	private long app_index = 0;
	
	private boolean needUpdate = false;//是否需要更新应用程序
	
	private int downFlag = 0; //下载状态
	
	private boolean installFlag = false; //安装标志
	
	/**
	 * From the evaluation key, 0 when absent.
	 */
	private int evaluation = 0; //评价
	
	private boolean sayGood = false; 
	
	public NodeApp(){
		
	}
	
	/**
	 * Text that fails to parse is logged and leaves every field at its default, so cacheId stays
	 * null.
	 */
	public NodeApp(String str){
		JSONObject jsonObj = null;
		try {
			jsonObj = new JSONObject(str);
		} catch (JSONException e) {
			Log.e("nodeApp from string", e.getMessage());
		}
		
		if(jsonObj != null){
			// Missing keys fall back to optString's empty string, false or 0, so an absent appId
			// gives an empty cacheId rather than null.
			setCacheId(jsonObj.optString("appId"));
			setCacheAbstraction(jsonObj.optString("name"));
			// Keeps the whole JSON text, including keys that are not mapped to fields.
			setCacheDetail(jsonObj.toString());
			setCachePubTime(jsonObj.optString("publish_date"));
			setStoreFlag(jsonObj.optBoolean("storeFlag"));
			setReadFlag(jsonObj.optBoolean("readFlag"));
			setDelFlag(jsonObj.optBoolean("delFlag"));
			setDownFlag(jsonObj.optInt("downFlag"));
			setInstallFlag(jsonObj.optBoolean("installFlag"));
			setNeedUpdate(jsonObj.optBoolean("needUpdate"));
			setEvaluation(jsonObj.optInt("evaluation"));
			setSayGood(jsonObj.optBoolean("sayGood"));
			setApp_index(jsonObj.optLong("app_index", 0));
			
			setPackageName(jsonObj.optString("packageName"));
			setVersionCode(jsonObj.optInt("versionCode"));

		}
	}
	
	/**
	 * Maps the same keys as the string constructor; a null object leaves every field at its
	 * default.
	 */
	public NodeApp(JSONObject jsonObj){
		
		if(jsonObj != null){
			setCacheId(jsonObj.optString("appId"));
			setCacheAbstraction(jsonObj.optString("name"));
			setCacheDetail(jsonObj.toString());
			setCachePubTime(jsonObj.optString("publish_date"));
			setStoreFlag(jsonObj.optBoolean("storeFlag"));
			setReadFlag(jsonObj.optBoolean("readFlag"));
			setDelFlag(jsonObj.optBoolean("delFlag"));
			setDownFlag(jsonObj.optInt("downFlag"));
			setInstallFlag(jsonObj.optBoolean("installFlag"));
			setNeedUpdate(jsonObj.optBoolean("needUpdate"));
			setEvaluation(jsonObj.optInt("evaluation"));
			setSayGood(jsonObj.optBoolean("sayGood"));
			setApp_index(jsonObj.optLong("app_index", 0));
			
			setPackageName(jsonObj.optString("packageName"));
			setVersionCode(jsonObj.optInt("versionCode"));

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
	
	public boolean isInstallFlag() {
		return installFlag;
	}

	public void setInstallFlag(boolean installFlag) {
		this.installFlag = installFlag;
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

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	public long getApp_index() {
		return app_index;
	}

	public void setApp_index(long app_index) {
		this.app_index = app_index;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
	}

	public int getDownFlag() {
		return downFlag;
	}

	public void setDownFlag(int downFlag) {
		this.downFlag = downFlag;
	}

	public int getEvaluation() {
		return evaluation;
	}

	public void setEvaluation(int evaluation) {
		this.evaluation = evaluation;
	}

	public boolean isSayGood() {
		return sayGood;
	}

	public void setSayGood(boolean sayGood) {
		this.sayGood = sayGood;
	}
}
