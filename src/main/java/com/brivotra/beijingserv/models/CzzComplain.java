/*
 * Holds one message of a complaint conversation as a plain bean stored through xUtils and linked
 * to its conversation by recordId. imgBitmap is the only field marked @Transient, so it is skipped
 * by the database, and the rest are plain accessors.
 */
package com.brivotra.beijingserv.models;

import android.graphics.Bitmap;

import com.lidroid.xutils.db.annotation.Transient;

/**
 * 咨询投诉记录中的一条消息（xUtils 数据表），recordId 为所属 CzzInteract 的 id
 */
public class CzzComplain {
	/**
	 * There is no setter for id, so only the persistence layer fills it.
	 */
	private int id;
	private int recordId;
	/** 文字内容，图片消息为null */
	private String message;
	/** 系统（服务器回复）消息 */
	private boolean isSystemMsg;
	/** yyyy-MM-dd HH:mm:ss */
	private String time;
	/**
	 * Stored apart from time, so hiding the time of a row keeps its value.
	 */
	private boolean showTime;
	/** 图片的本地路径 */
	private String imgUrl;
	/** 图片缓存，不入库 */
	@Transient
	private Bitmap imgBitmap;
	/** 不为null的系统消息是评价 */
	private String platformId;
	private int voteType;

	public int getId() {
		return id;
	}

	public int getRecordId() {
		return recordId;
	}

	public void setRecordId(int recordId) {
		this.recordId = recordId;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public boolean isSystemMsg() {
		return isSystemMsg;
	}

	public void setSystemMsg(boolean isSystemMsg) {
		this.isSystemMsg = isSystemMsg;
	}

	public String getTime() {
		return time;
	}

	public void setTime(String time) {
		this.time = time;
	}

	public boolean isShowTime() {
		return showTime;
	}

	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}

	public String getImgUrl() {
		return imgUrl;
	}

	public void setImgUrl(String imgUrl) {
		this.imgUrl = imgUrl;
	}

	public Bitmap getImgBitmap() {
		return imgBitmap;
	}

	public void setImgBitmap(Bitmap imgBitmap) {
		this.imgBitmap = imgBitmap;
	}

	public String getPlatformId() {
		return platformId;
	}

	public void setPlatformId(String platformId) {
		this.platformId = platformId;
	}

	public int getVoteType() {
		return voteType;
	}

	public void setVoteType(int voteType) {
		this.voteType = voteType;
	}
}
