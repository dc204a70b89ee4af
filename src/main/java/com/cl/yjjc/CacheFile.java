/*
 * Keeps downloaded files in a local cache, with an SQLite index that maps each web URL to the
 * saved file's path, its cache time and its size. The constructor opens the private
 * "file_directory" database and creates the "fileinfo" table if it is missing, so it must run
 * before any other method. downloadCacheFile starts a download, and its callback inserts or
 * updates the row only after the file arrives; updateCacheFile first removes the old file and its
 * row. The clear methods read every row through getAll and remove expired rows, rows whose file is
 * gone, or every cached file. Most exceptions are caught and dropped, so failures show up only as
 * false, null or a smaller count.
 */
package com.cl.yjjc;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.text.TextUtils;

import com.cl.yjjc.example.ChenHelper;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class CacheFile {

	/**
	 * Opened once in the constructor and shared by every query and update in this class; it is
	 * never closed here.
	 */
	private SQLiteDatabase db;
	/**
	 * Writes cacheTime as zero-padded fields from year down to second, so plain string comparison
	 * in clearExpairedIndex orders times correctly.
	 */
	private SimpleDateFormat dateFormatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	private final static String DB_NAME = "file_directory";
	private final static String TABEL_NAME = "fileinfo";
	private String filePath;
	private String fileName;
	private String fileSaveURL;
	private Date time;
	private int fileSize;//文件大小

	public CacheFile(Context context) {
		db = context.openOrCreateDatabase(DB_NAME, Context.MODE_PRIVATE,
				null);
		// The table has no primary key or unique constraint, so one row per webURL holds only
		// because callers search before they insert, as the download callback does.
		String sql = "create table if not exists "
				+ TABEL_NAME
				+ " (webURL text, fileSaveURL text, cacheTime text, fileSize integer) ";
		try {
			// A failure to create the table is ignored; later queries then fail and report null,
			// false or zero.
			db.execSQL(sql);
		} catch (Exception e) {}
	}
	
	/**
	 * 把新的目录表的Table添加现有的DB中
	 * @param table  目录表
	 * @return boolean  true-成功/false-失败
	 */
	public boolean insertIndex(CacheIndexTable table) {
		String sql = "insert into "
				+ TABEL_NAME
				+ "(webURL, fileSaveURL, cacheTime, fileSize)  "
				+ "values(?,?,?,?) ";
		Object[] arg = new Object[] { table.getWebURL(),
				table.getFileSaveURL(), table.getCacheTime(), table.getFileSize() };
		// Adds a row without checking for an existing one with the same webURL.
		return DBHelper.execute(db, sql, arg);
	}
	
	/**
	 * 删除一条目录索引
	 * @param table
	 * @return
	 */
	public boolean deleteIndex(CacheIndexTable table) {
		try {
			String sql = "delete from " + TABEL_NAME;
			Object[] arg = new Object[0];
			// webURL takes priority, and fileSaveURL is used only when webURL is empty; when both
			// are empty no where clause is added and every row in the table is deleted.
			if (!TextUtils.isEmpty(table.getWebURL())) {
				sql += " where webURL = ?";
				arg = new Object[] { table.getWebURL() };
			}else if (!TextUtils.isEmpty(table.getFileSaveURL())) {
				sql += " where fileSaveURL = ?";
				arg = new Object[] { table.getFileSaveURL() };
			}
			return DBHelper.execute(db, sql, arg);
		} catch (Exception e) {
			return false;
		}
	}
	
	/**
	 * 根据url 删除表中的数据
	 * @param url
	 * return void
	 */
	public void deleteIndexByUrl(String url){
		try {
			String sql = "delete from " + TABEL_NAME + " where webURL = ?";
			// Removes every row with this URL; the result is discarded.
			DBHelper.execute(db, sql, new Object[] { url });
		} catch (Exception e) {
		}
	}
	/**
	 * 根据url删除 sd卡和数据库中的缓存文件
	 * @param url
	 * return void
	 */
	public void deleteCacheFileByUrl(String url){
		try {
			// The path is looked up before the row is removed, because deleting the row first
			// would lose the only record of where the file is.
			String path = getPathByUrl(url);
			delFile(path);
			deleteIndexByUrl(url);
		} catch (Exception e) {
		}
	}

	/**
	 * 更新表中的索引信息
	 * @param table 需要索引的参数
	 * @return boolean  true-成功/false-失败
	 */
	public boolean updateIndex(CacheIndexTable table) {
		// Changes every row with the matching webURL; execSQL does not report affected rows, so a
		// URL with no row still returns true.
		String sql = "update " + TABEL_NAME
				+ " set fileSaveURL=?,cacheTime=?,fileSize=? where webURL=? ";
		Object[] arg = new Object[] { table.getFileSaveURL(),
				table.getCacheTime(), table.getFileSize(), table.getWebURL() };
		return DBHelper.execute(db, sql, arg);
	}

	/**
	 * 查询是否存在
	 * @param table 需要索引的参数
	 * @return CacheIndexTable 不为null为成功
	 */
	public CacheIndexTable searchIndex(CacheIndexTable table) {
		String sql = "select  *  from " + TABEL_NAME + " where webURL = ? ";
		Cursor cur = null;
		try {
			cur = DBHelper.query(db, sql, new String[] { table.getWebURL() });
			// Only the first matching row is read. If DBHelper.query returned null, this call
			// throws, the exception is logged and null is returned.
			if (cur.moveToFirst()) {
				CacheIndexTable indexTable = new CacheIndexTable();
				indexTable.setWebURL(cur.getString(cur
						.getColumnIndex("webURL")));
				indexTable.setFileSaveURL(cur.getString(cur
						.getColumnIndex("fileSaveURL")));
				indexTable.setCacheTime(cur.getString(cur
						.getColumnIndex("cacheTime")));
				indexTable.setFileSize(cur.getInt(cur
						.getColumnIndex("fileSize")));
				return indexTable;
			}
		} catch (Exception e) {
			ChenHelper.saveCrashInfoToFile(e);
		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return null;
	}

	/**
	 * 查找本地文件地址
	 * @param table  目录索引
	 * @return String
	 */
	public String searchFileSaveURL(CacheIndexTable table) {
		String fileSaveURL = null;
		// Gives the same result as getPathByUrl, with the URL taken from the table object.
		String sql = "select fileSaveURL from " + TABEL_NAME + " where webURL = ?";
		Cursor cur = null;
		try {
			cur = DBHelper.query(db, sql, new String[] { table.getWebURL() });
			if (cur.moveToFirst()) {
				fileSaveURL = cur.getString(cur.getColumnIndex("fileSaveURL"));
			}
		} catch (Exception e) {
		}finally{
			if (cur!=null) {
				cur.close();
			}
		}
		return fileSaveURL;
	}
	/**
	 * 根据url查路径
	 * @param url
	 * @return
	 * return String
	 */
	public String getPathByUrl(String url){
		String fileSaveURL = null;
		String sql = "select fileSaveURL from " + TABEL_NAME + " where webURL = ?";
		Cursor cur = null;
		try {
			cur = DBHelper.query(db, sql, new String[] { url });
			if (cur.moveToFirst()) {
				fileSaveURL = cur.getString(cur.getColumnIndex("fileSaveURL"));
			}
		} catch (Exception e) {
		}finally{
			if (cur!=null) {
				cur.close();
			}
		}
		return fileSaveURL;
	}

	/**
	 *   删除文件
	 * @param strFilePath  文件路径
	 */
	public void delFile(String strFilePath) {
		try {
			// A null or empty path is skipped, and the result of delete is ignored.
			if (!TextUtils.isEmpty(strFilePath)) {
				File file = new File(strFilePath);
				if (file.exists()) {
					file.delete();
				}
			}
		} catch (Exception e) {
		}
	}

	/**
	 * 删除过期的目录索引
	 * @param time 删除 cacheTime 为空或早于 time 的索引
	 * @return 清理成功返回删除数
	 */
	public int clearExpairedIndex(String time) {
		int count = 0;
		try {
			List<CacheIndexTable> list = getAll();
			if (list != null && list.size() > 0) {
				for (CacheIndexTable table : list) {
					// The condition reduces to: keep the row when cacheTime is non-empty and not
					// earlier than time. A row with an empty cacheTime, or one stamped a second
					// before time in the same format, sorts below it, falls through and is
					// removed. Only the index row goes; the file stays on disk.
					if ( !TextUtils.isEmpty(table.getCacheTime()) 
							&& ( TextUtils.isEmpty(table.getCacheTime()) 
									|| ( !TextUtils.isEmpty(table.getCacheTime()) 
											&& table.getCacheTime().compareTo(time) >= 0) ) ) {
						continue;
					}
					// deleteIndex matches on webURL, so one call removes all rows for that URL;
					// count counts successful calls, not rows.
					if (deleteIndex(table)) {
						count++;
					}
				}
			}
		} catch (Exception e) {

		}
		return count;
	}

	/**
	 * 清空无效目录索引
	 *            主要针对索引中记录的文件路径，文件实现已经被删除
	 */
	public int clearInvalidIndex() {
		int count = 0;
		try {
			List<CacheIndexTable> list = getAll();
			// getAll returns null for an empty table; iterating over it throws inside the try, so
			// the method returns 0.
			for (CacheIndexTable table : list) {
				String filePath = table.getFileSaveURL();
				// An empty path, or a path whose file no longer exists, marks the row invalid.
				if (TextUtils.isEmpty(filePath)) {
					if (deleteIndex(table)) {
						count++;
					}
				} else {
					File file = new File(filePath);
					if (!file.exists()) {
						if (deleteIndex(table)) {
							count++;
						}
					}
				}
			}
		} catch (Exception e) {}
		return count;
	}

	/**
	 * 清理所有的临时缓存文件
	 */
	public int clearAll() {
		int length = 0;
		List<CacheIndexTable> list = getAll();
		try {
			// Only files are deleted, and index rows stay, so a later clearInvalidIndex removes
			// them. The return value is the total bytes freed, with each length cast to int.
			for (CacheIndexTable table : list) {
				String filePath = table.getFileSaveURL();
				// A row with a null path makes new File throw, which ends the loop and returns the
				// bytes counted so far.
				File file = new File(filePath);
				if (file.exists()) {
					int temp = (int) file.length();
					if (file.delete()) {
						length += temp;
					}
				}
			}
		} catch (Exception e) {
		}
		return length;
	}

	/**
	 * 保存下载的缓存文件
	 * 
	 * @param cacheIndex
	 * @return true once the download has started; the index row is written when it succeeds
	 */
	public boolean downloadCacheFile(final CacheIndexTable cacheIndex) {
		boolean downloadSuccess = false;
		try {
			//异步文件下载
			HttpUtils http = new HttpUtils(1000 * 20);
			http.download(HttpRequest.HttpMethod.GET, cacheIndex.getWebURL(),
					cacheIndex.getFileSaveURL(), null, true, false,
					new RequestCallBack<File>() {

						@Override
						public void onSuccess(ResponseInfo<File> responseInfo) {
							// A new row is built instead of reusing cacheIndex, so the stored time
							// is when the download finished and the size is the length of the file
							// actually written.
							CacheIndexTable newIndex = new CacheIndexTable();
							newIndex.setWebURL(cacheIndex.getWebURL());
							newIndex.setFileSaveURL(cacheIndex.getFileSaveURL());
							newIndex.setCacheTime(dateFormatter
									.format(new Date()));
							newIndex.setFileSize((int) responseInfo.result
									.length());
							// Searching first and then updating or inserting keeps one row per
							// URL.
							CacheIndexTable tab = searchIndex(newIndex);
							if (tab != null) {
								updateIndex(newIndex);
							} else {
								insertIndex(newIndex);
							}
						}

						@Override
						public void onFailure(HttpException arg0, String arg1) {
						}
					});
			// true means only that the request was started; the file may still fail to arrive.
			downloadSuccess = true;
		} catch (Exception e) {
		}
		return downloadSuccess;
	}

	/**
	 * 删除本地缓存的文件
	 * 
	 * @param cacheIndexTable
	 */
	public boolean deleteCacheFile(CacheIndexTable cacheIndexTable) {
		boolean bDel = false;
		// A missing file counts as deleted, so true means the file is gone afterwards. A null path
		// makes new File throw and leaves false. The index row is not touched.
		String filePath = cacheIndexTable.getFileSaveURL();
		try {
			File file = new File(filePath);
			if (file.exists()) {
				bDel = file.delete();
			} else {
				bDel = true;
			}
		} catch (Exception e) {
		}
		return bDel;
	}

	/**
	 * 删除本地已经过期的缓存
	 * 
	 * @param cacheIndexTable
	 */
	public boolean clearExpairedTempFile(CacheIndexTable cacheIndexTable) {
		return true;
	}

	/**
	 * 更新缓存的文件
	 * 
	 * @param cacheIndexTable
	 */
	public boolean updateCacheFile(CacheIndexTable cacheIndexTable) {
		// From the deleteIndex below until the download callback runs, no row exists for the URL,
		// so lookups during that time return null. The new file goes to the path in
		// cacheIndexTable, not to the old path.
		CacheIndexTable oldIndex = searchIndex(cacheIndexTable);
		if (oldIndex != null) {
			String filePath = oldIndex.getFileSaveURL();
			if (!TextUtils.isEmpty(filePath)) {
				try {
					File oldFile = new File(filePath);
					if (oldFile.exists()) {
						oldFile.delete();
					}
				} catch (Exception e) {
				}
			}
			// The row goes with its file; the download writes a new one once it has the file.
			deleteIndex(oldIndex);
		}
		return downloadCacheFile(cacheIndexTable);
	}

	public String getFilePath() {
		return filePath;
	}

	public void setFilePath(String filePath) {
		this.filePath = filePath;
	}

	public String getFileName() {
		return fileName;
	}

	public void setFileName(String fileName) {
		this.fileName = fileName;
	}

	public String getFileSaveURL() {
		return fileSaveURL;
	}

	public void setFileSaveURL(String fileSaveURL) {
		this.fileSaveURL = fileSaveURL;
	}

	public Date getTime() {
		return time;
	}

	public void setTime(Date time) {
		this.time = time;
	}

	public int getFileSize() {
		return fileSize;
	}

	public void setFileSize(int fileSize) {
		this.fileSize = fileSize;
	}

	/**
	 * Returns null, not an empty list, when the table has no rows or the query fails; callers
	 * either check for null or rely on their own catch.
	 */
	private List<CacheIndexTable> getAll() {
		List<CacheIndexTable> list = null;
		String sql = "select * from " + TABEL_NAME;
		Cursor cur = null;
		try {
			cur = DBHelper.query(db, sql, null);
			if (cur.moveToFirst()) {
				list = new ArrayList<CacheIndexTable>();
				do {
					CacheIndexTable table = new CacheIndexTable();
					table.setWebURL(cur.getString(cur.getColumnIndex("webURL")));
					table.setFileSaveURL(cur.getString(cur
							.getColumnIndex("fileSaveURL")));
					table.setCacheTime(cur.getString(cur
							.getColumnIndex("cacheTime")));
					table.setFileSize(cur.getInt(cur
							.getColumnIndex("fileSize")));
					list.add(table);
				} while (cur.moveToNext());
			}
		} catch (Exception e) {

		} finally {
			if (cur != null) {
				cur.close();
			}
		}
		return list;
	}
}
