/*
 * Holds one app entry of an app listing: its metadata, picture URLs and its download, install and
 * update state. Instances come from a server JSON object through fromJSON or from a database row
 * through getCzzAppFromCursor. compareTo sorts entries by count, largest first, while the static
 * sort_type stays SORT_BY_COUNT. The static helpers turn byte counts and download progress into
 * display text.
 */
package com.brivotra.beijingserv.models;

import android.database.Cursor;

import com.brivotra.beijingserv.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class CzzApp implements Comparable<CzzApp>{

	private int appID;//应用id
	private int count;//排序的权重
	private int versionCode,organizationID;//版本号，组织机构
	private String appName,appSummary,appSpecial,orgName,appTYpe,appDescription,version;//名称，描述，版本号
	private String iconUrl,localIcon,publishedDate,appDownUrl,pic;//图片路径,发布时间,应用下载地址,图片路径字符串
	private List<String> picList;//图组
	private String attachment;//附件
	/**
	 * Cache of publishedDate parsed into a Date. As a transient field it is left out of Java
	 * serialization and rebuilt by getDatePublished.
	 */
	private transient Date dtPublish;//发布时间
	private long size;//应用大小
	private boolean isSelect;
	private CzzAppPicList czzAppPicList;
	
	private boolean delFlag=false;//删除标志
	private boolean readFlag=false;//阅读标志
	private boolean storeFlag=false;
	//下载状态，0：普通，1：正在下载 2：更新，3：正在更新
	private int downFlag=0;
	private boolean installFlag=false;
	private boolean needUpdate=false;
	private int evaluation=0;
	private boolean sayGood=false;
	
	private long app_index=0;  //应用在我的应用里显示的位置
	
	
	/**
	 * Values 0 to 6. The first four match the downFlag states listed above.
	 */
	public static final int FLAG_DOWNLOAD = 0;//下载
	public static final int FLAG_DOWNLOADING = 1;//正在下载 
	public static final int FLAG_UPDATE = 2;
	public static final int FLAG_UPDATING = 3;
	public static final int FLAG_INSTALL = 4;
	public static final int FLAG_OPEN = 5;
	public static final int FLAG_UNINSTALL = 6;
	
	
	private String packageName;

	public String getPackageName() {
		return packageName;
	}

	public void setPackageName(String packageName) {
		this.packageName = packageName;
	}

	public String getPic() {
		return pic;
	}

	public void setPic(String pic) {
		this.pic = pic;
	}

	public long getSize() {
		return size;
	}

	public void setSize(long size) {
		this.size = size;
	}

	public List<String> getPicList() {
		return picList;
	}

	public void setPicList(List<String> picList) {
		this.picList = picList;
	}

	public String getAttachment() {
		return attachment;
	}

	public void setAttachment(String attachment) {
		this.attachment = attachment;
	}

	public int getAppID() {
		return appID;
	}

	public void setAppID(int appID) {
		this.appID = appID;
	}

	public boolean isSelect() {
		return isSelect;
	}

	public void setSelect(boolean isSelect) {
		this.isSelect = isSelect;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}

	public int getOrganizationID() {
		return organizationID;
	}

	public void setOrganizationID(int organizationID) {
		this.organizationID = organizationID;
	}

	public String getAppName() {
		return appName;
	}

	public void setAppName(String appName) {
		this.appName = appName;
	}

	public String getAppSummary() {
		return appSummary;
	}

	public void setAppSummary(String appSummary) {
		this.appSummary = appSummary;
	}

	public long getApp_index() {
		return app_index;
	}

	public void setApp_index(long app_index) {
		this.app_index = app_index;
	}

	public String getAppDescription() {
		return appDescription;
	}

	public void setAppDescription(String appDescription) {
		this.appDescription = appDescription;
	}

	public String getAppSpecial() {
		return appSpecial;
	}

	public void setAppSpecial(String appSpecial) {
		this.appSpecial = appSpecial;
	}

	public String getPublishedDate() {
		return publishedDate;
	}

	public void setPublishedDate(String publishedDate) {
		this.publishedDate = publishedDate;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getAppTYpe() {
		return appTYpe;
	}

	public void setAppTYpe(String appTYpe) {
		this.appTYpe = appTYpe;
	}

	public String getVersion() {
		return version;
	}

	public void setVersion(String version) {
		this.version = version;
	}

	public String getIconUrl() {
		return iconUrl;
	}

	public String getLocalIcon() {
		return localIcon;
	}

	public void setLocalIcon(String localIcon) {
		this.localIcon = localIcon;
	}

	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}

	public CzzAppPicList getCzzAppPicList() {
		return czzAppPicList;
	}

	public void setCzzAppPicList(CzzAppPicList czzAppPicList) {
		this.czzAppPicList = czzAppPicList;
	}

	public String getAppDownUrl() {
		return appDownUrl;
	}

	public void setAppDownUrl(String appDownUrl) {
		this.appDownUrl = appDownUrl;
	}

	public boolean isDelFlag() {
		return delFlag;
	}

	public void setDelFlag(boolean delFlag) {
		this.delFlag = delFlag;
	}

	public boolean isReadFlag() {
		return readFlag;
	}

	public void setReadFlag(boolean readFlag) {
		this.readFlag = readFlag;
	}

	public boolean isStoreFlag() {
		return storeFlag;
	}

	public void setStoreFlag(boolean storeFlag) {
		this.storeFlag = storeFlag;
	}

	public int getDownFlag() {
		return downFlag;
	}

	public void setDownFlag(int downFlag) {
		this.downFlag = downFlag;
	}

	public boolean isInstallFlag() {
		return installFlag;
	}

	public void setInstallFlag(boolean installFlag) {
		this.installFlag = installFlag;
	}

	public boolean isNeedUpdate() {
		return needUpdate;
	}

	public void setNeedUpdate(boolean needUpdate) {
		this.needUpdate = needUpdate;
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

	public int getVersionCode() {
		return versionCode;
	}

	public void setVersionCode(int versionCode) {
		this.versionCode = versionCode;
	}

	/**
	 * Parses publishedDate on the first call and caches the result. If parsing yields null, the
	 * next call tries again.
	 */
	public Date getDatePublished(){
		if(dtPublish == null){
			dtPublish = DateTimeUtils.iso8601ToJavaDate(publishedDate);
		}
		return dtPublish;
	}
	
	/**
	 * With opt accessors a missing key gives 0 or an empty string instead of an exception, so only
	 * the pic parsing below can stop early.
	 */
	public static CzzApp fromJSON(JSONObject json) {
		if(json==null){
			return null;
		}
		CzzApp czzApp = new CzzApp();

		try {
			czzApp.appID = json.optInt("appId");
			czzApp.count = json.optInt("count");
			czzApp.organizationID = json.optInt("organization_id");
			czzApp.appName = json.optString("name");
			czzApp.appSummary = json.optString("summary");
			czzApp.appSpecial = json.optString("special_function");
			czzApp.orgName = json.optString("organization");
			czzApp.appTYpe = json.optString("app_type");
			czzApp.appDescription = json.optString("description");
			czzApp.version = json.optString("version");
			czzApp.iconUrl = json.optString("icon");
			czzApp.size=json.optInt("size");
			
			// isNull is true both for a missing key and for JSON null, so localIcon becomes an
			// empty string in both cases.
			if(!json.isNull("local_icon")){
				czzApp.localIcon = json.optString("local_icon");
			}else{
				czzApp.localIcon = "";
			}
			
			czzApp.publishedDate = json.optString("publish_date");
			
			czzApp.appDownUrl=json.optString("download_link");
			czzApp.attachment=json.optString("attachment");
			czzApp.pic=json.optString("pic");
			// If pic is not a JSON array text, the exception skips the rest, and picList stays
			// unset. An empty array leaves picList null.
			JSONArray jsonArray=new JSONArray(czzApp.pic);
			if(jsonArray!=null&&jsonArray.length()>0){
				czzApp.picList=new ArrayList<String>();
				String string;
				for(int i=0;i<jsonArray.length();i++){
					string=jsonArray.getString(i);
					czzApp.picList.add(string);
				}
			}
		} catch (Exception e) {
		}
		return czzApp;
	}

	// 数据库实体转内存实体
	public static CzzApp getCzzAppFromCursor(Cursor cursor) {

		if (null == cursor) {
			throw new IllegalArgumentException("null comment cursor");
		}

		CzzApp czzApp = new CzzApp();
		czzApp.appID=cursor.getInt(cursor.getColumnIndex("appID"));
		czzApp.count=cursor.getInt(cursor.getColumnIndex("count"));
		czzApp.organizationID=cursor.getInt(cursor.getColumnIndex("organizationid"));
		czzApp.appName=cursor.getString(cursor.getColumnIndex("appName"));
		czzApp.appSummary=cursor.getString(cursor.getColumnIndex("summary"));
		czzApp.appSpecial=cursor.getString(cursor.getColumnIndex("specialFunc"));
		czzApp.orgName=cursor.getString(cursor.getColumnIndex("orgName"));
		czzApp.appTYpe=cursor.getString(cursor.getColumnIndex("appType"));
		czzApp.appDescription=cursor.getString(cursor.getColumnIndex("description"));
		czzApp.version=cursor.getString(cursor.getColumnIndex("version"));
		czzApp.iconUrl=cursor.getString(cursor.getColumnIndex("iconUrl"));
		czzApp.publishedDate=cursor.getString(cursor.getColumnIndex("publishedDate"));
		czzApp.appDownUrl=cursor.getString(cursor.getColumnIndex("appDownUrl"));
		czzApp.localIcon=cursor.getString(cursor.getColumnIndex("localIcon"));
		czzApp.size = cursor.getInt(cursor.getColumnIndex("size"));
		
		return czzApp;
	}
	
	public static final String KEY_APP_ID = "app_id";
	
	public static final int SORT_BY_COUNT = 1;//排序方式、按权重从大到小
	/**
	 * A static shared by every instance, so changing it changes how every list of apps sorts.
	 */
	public static int sort_type = SORT_BY_COUNT;
	
	/**
	 * Sorts in descending order. For example, a count of 5 against 3 returns -1, so 5 comes first.
	 * With any other sort_type every pair compares equal, and Collections.sort keeps the input
	 * order.
	 */
	@Override
	public int compareTo(CzzApp another) {
		if(sort_type == SORT_BY_COUNT){//权重
			if(this.count < another.getCount()){
				return 1;
			}else if(this.count > another.getCount()){
				return -1;
			}
		}
		return 0;
	}
	
	/**
	 * Each step uses integer division, which rounds down. For example, 1536 bytes gives 1536/1024
	 * = 1, shown as "1K". 5000000 bytes gives 4882 KB and then 4, shown as "4M".
	 */
	public static String getShowSize(long size){
		String str="0M";
		try {
			if(size<=0){
				str="0M";
			}
			else if(size<1024){
				str=(size)+"字节";
			}
			else if(size/1024<1024){
				str=(size/1024L)+"K";
			}
			else if(size/1024L/1024L<1024){
				str=(size/1024L/1024L)+"M";
			}
			else if(size/1024L/1024L/1024<1024){
				str=(size/1024L/1024L/1024L)+"G";
			}
			else{
				str=(size/1024L/1024L/1024L/1024L)+"T";
			}
		} catch (Exception e) {
		}
		return str;
	}
	
	/**
	 * A size of 0 counts as complete. The percentage is computed in long and rounded down, so 1 of
	 * 3 gives "33%".
	 */
	public static String getShowProcessStr(long hasRecive,long size){
		if(size==0){
			return "100%";
		}
		else if(hasRecive==0){
			return "0%";
		}
		return (hasRecive*100L/size)+"%";
	}
	
	/**
	 * Same rule as getShowProcessStr, returned as an int. 2 of 3 gives 66.
	 */
	public static int getShowProcess(long hasRecive,long size){
		if(size==0){
			return 100;
		}
		else if(hasRecive==0){
			return 0;
		}
		return (int)(hasRecive*100L/size);
	}
}
