/*
 * Holds one row of the cache index: the web URL, the local save path, the cache time as a
 * "yyyy-MM-dd HH:mm:ss" string and the file size as an int. CacheFile builds these from cursors
 * and also passes them in as lookup keys.
 */
package com.cl.yjjc;

/**
 * 缓存文件目录表
 */
public class CacheIndexTable {
	private String webURL;
	private String fileSaveURL;
	private String cacheTime;
	private int fileSize;//文件的大小

	public CacheIndexTable() {
	}

	/**
	 * cacheTime stays null and fileSize 0, which is enough for lookups and deletions by URL or
	 * path.
	 */
	public CacheIndexTable(String webURL, String fileSaveURL) {
		super();
		this.webURL = webURL;
		this.fileSaveURL = fileSaveURL;
	}

	public CacheIndexTable(String webURL, String fileSaveURL,
			String cacheTime, int fileSize) {
		super();
		this.webURL = webURL;
		this.fileSaveURL = fileSaveURL;
		this.cacheTime = cacheTime;
		this.fileSize = fileSize;
	}

	public String getWebURL() {
		return webURL;
	}

	public void setWebURL(String webURL) {
		this.webURL = webURL;
	}

	public String getFileSaveURL() {
		return fileSaveURL;
	}

	public void setFileSaveURL(String fileSaveURL) {
		this.fileSaveURL = fileSaveURL;
	}

	public String getCacheTime() {
		return cacheTime;
	}

	public void setCacheTime(String cacheTime) {
		this.cacheTime = cacheTime;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}
}
