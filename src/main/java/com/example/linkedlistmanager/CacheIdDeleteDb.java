/*
 * Abstract contract for a store that records deleted entries as DeleteData, reports whether it
 * exceeds its limit and answers whether a cache id was deleted; none of its methods declare
 * checked exceptions.
 */
package com.example.linkedlistmanager;

import android.content.Context;

public abstract class CacheIdDeleteDb{
	public Context context = null;
	public String dbName = null;								//数据库名字
	public String tbName = null;									//表名字
	public int version = 1;
	public String path = null;
	
	public abstract void getDbManager(Context context,String dbName,int version,String path); 
	
	public abstract boolean add(DeleteData del_data);								//插入被删除的数据
	public abstract boolean isOverflow();											//判断是否超过限制
	public abstract boolean isDeleteNode(String cacheId);							//判断是否被删除
}
