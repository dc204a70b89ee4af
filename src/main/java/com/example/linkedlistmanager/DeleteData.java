package com.example.linkedlistmanager;

/**
 * 已删除消息的缓存id（xUtils 数据表），cacheId 与 NodeData 的 cacheId 相同（发布时间 + 服务器id）
 */
public class DeleteData {
	/**
	 * This is the table key filled by xUtils; lookups go by cacheId.
	 */
	private int id;
	private String cacheId;

	public String getCacheId() {
		return cacheId;
	}

	public void setCacheId(String cacheId) {
		this.cacheId = cacheId;
	}
}
