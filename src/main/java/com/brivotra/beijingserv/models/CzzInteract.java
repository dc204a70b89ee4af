/*
 * Holds one consultation or complaint record as an xUtils table row, with plain getters and
 * setters over its columns. Status flags are kept as the ints and strings stored in the table.
 * select is the one field marked @Transient, so it lives only in memory and is left out of the
 * table. id and platformId have getters only, so nothing in this class assigns them.
 */
package com.brivotra.beijingserv.models;

import com.lidroid.xutils.db.annotation.Transient;

/**
 * 咨询投诉记录（xUtils 数据表），一条记录下的消息为 CzzComplain（recordId = id）
 */
public class CzzInteract {
	private int id;
	/** 用户ID */
	private long serverId;
	private String createTime;
	private String title;
	private String submitTime;
	/** 1：有新回复 */
	private int hasNewReply;
	private int isFinish;
	/** 最后一次显示时间（毫秒） */
	private long lastShowTime;
	/** 办理状态 "1"-"5" */
	private String status;
	private String units;
	/** 评价：0 未评价，1-3 */
	private int voteType;
	private String platformId;
	/** 列表中是否选中，不入库 */
	@Transient
	private boolean select;

	public int getId() {
		return id;
	}

	public long getServerId() {
		return serverId;
	}

	public void setServerId(long serverId) {
		this.serverId = serverId;
	}

	public String getCreateTime() {
		return createTime;
	}

	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getSubmitTime() {
		return submitTime;
	}

	public void setSubmitTime(String submitTime) {
		this.submitTime = submitTime;
	}

	/**
	 * Returns the stored int as it is; only the value 1 has a meaning given here, and other values
	 * are not interpreted.
	 */
	public int getHasNewReply() {
		return hasNewReply;
	}

	public void setHasNewReply(int hasNewReply) {
		this.hasNewReply = hasNewReply;
	}

	public int getIsFinish() {
		return isFinish;
	}

	public void setIsFinish(int isFinish) {
		this.isFinish = isFinish;
	}

	public long getLastShowTime() {
		return lastShowTime;
	}

	public void setLastShowTime(long lastShowTime) {
		this.lastShowTime = lastShowTime;
	}

	public String getStatus() {
		return status;
	}

	public void setStatus(String status) {
		this.status = status;
	}

	public String getUnits() {
		return units;
	}

	public void setUnits(String units) {
		this.units = units;
	}

	public int getVoteType() {
		return voteType;
	}

	public void setVoteType(int voteType) {
		this.voteType = voteType;
	}

	public String getPlatformId() {
		return platformId;
	}

	/**
	 * Because select is not stored, a record loaded again from the table starts with it false, so
	 * list selections do not survive a reload.
	 */
	public boolean isSelect() {
		return select;
	}

	public void setSelect(boolean select) {
		this.select = select;
	}
}
