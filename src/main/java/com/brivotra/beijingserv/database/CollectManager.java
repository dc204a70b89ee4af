/*
 * Keeps a local SQLite cache of InteractCollection rows through xUtils DbUtils, keyed by the
 * server-side serverId. Every list query first runs delOldData, so rows whose positive closeDate
 * has already passed are purged before the read. The by-serverId lookups do not run it. List reads
 * sort by publishDate and then serverId, both descending, and turn any error into a null result.
 * add merges one server item by deleting, inserting or overwriting its row, while addList replaces
 * a whole serverId range with the given list.
 */
package com.brivotra.beijingserv.database;

import android.content.Context;

import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.brivotra.beijingserv.models.InteractCollection;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CollectManager {
	
	/**
	 * 数据库管理类
	 */
	DbUtils dbUtils = null;
	
	public CollectManager(Context context, String dbName) {
		try {
			dbUtils = DbUtils.create(context, dbName);
		} catch (Exception e) {
			
		}
	}
	
	/*
	 * 按serverId获取
	 */
	public InteractCollection getByServerId(long serverId) {
		InteractCollection collect = null;
		try {
			Selector selector = Selector.from(InteractCollection.class);
			selector.where("serverId", "=", serverId);
			// findFirst yields null when no row has this serverId, so callers must null-check the
			// result.
			collect = dbUtils.findFirst(selector);
		} catch (Exception e) {
			
		}
		return collect;
	}
	
	/**
	 * 获取全部集合（发布时间降序）
	 * @return 集合列表集合
	 */
	public List<InteractCollection> getAll() {
		List<InteractCollection> list = null;
		// Expired rows are purged before every list read, so each read also writes to the
		// database.
		delOldData();
		try {
			Selector selector = Selector.from(InteractCollection.class);
			// true means descending: the newest publishDate comes first, and serverId breaks ties,
			// also newest first.
			selector.orderBy("publishDate", true)
					.orderBy("serverId", true);
			list = dbUtils.findAll(selector);
		} catch (Exception e) {
			
		}
		return list;
	}
	
	/**
	 * 获取指定数量的集合（发布时间降序）
	 * @param num
	 * @return
	 */
	public List<InteractCollection> getByNum(int num) {
		List<InteractCollection> list = null;
		delOldData();
		try {
			Selector selector = Selector.from(InteractCollection.class);
			selector.orderBy("publishDate", true)
					.orderBy("serverId", true);
			// Caps the sorted result at num rows, so getByNum(5) returns the five newest
			// collections.
			selector.limit(num);
			list = dbUtils.findAll(selector);
		} catch (Exception e) {
			
		}
		return list;
	}
	
	/**
	 * 按是否参与获取指定数量的集合（发布时间降序）
	 * @param num
	 * @param isParticipate
	 * @return
	 */
	public List<InteractCollection> getByNum(int num, int isParticipate) {
		List<InteractCollection> list = null;
		delOldData();
		// An isParticipate of -1 skips the query, so the result is null rather than an unfiltered
		// list; delOldData has still run.
		if (-1 != isParticipate) {
			try {
				Selector selector = Selector.from(InteractCollection.class);
				selector.where("isParticipate", "=", isParticipate);
				selector.orderBy("publishDate", true)
						.orderBy("serverId", true);
				selector.limit(num);
				list = dbUtils.findAll(selector);
			} catch (Exception e) {

			}
		}
		return list;
	}
	/**
	 * 按类型获取指定数量的集合（发布时间降序）
	 * @param num
	 * @param type
	 * @return
	 */
	public List<InteractCollection> getByNumAndType(int num, int type) {
		List<InteractCollection> list = null;
		delOldData();
		// As in getByNum, a type of -1 skips the query and returns null.
		if (-1 != type) {
			try {
				Selector selector = Selector.from(InteractCollection.class);
				selector.where("type", "=", type);
				selector.orderBy("publishDate", true)
						.orderBy("serverId", true);
				selector.limit(num);
				list = dbUtils.findAll(selector);
			} catch (Exception e) {

			}
		}
		return list;
	}
	
	/**
	 * 获取指定发布日期之后的集合（发布日期降序）
	 * @param publishDate
	 * @return
	 */
	public List<InteractCollection> getByTime(long publishDate) {
		List<InteractCollection> list = null;
		delOldData();
		try {
			Selector selector = Selector.from(InteractCollection.class);
			selector.orderBy("publishDate", true)
					.orderBy("serverId", true);
			// The bound is inclusive: a row whose publishDate equals the argument is returned.
			selector.where("publishDate", ">=", publishDate);
			list = dbUtils.findAll(selector);
		} catch (Exception e) {
			
		}
		return list;
	}
	
	/**
	 * 获取指定发布日期之后的集合（发布日期降序）
	 * @param time
	 * @return
	 */
	public List<InteractCollection> getByTime(long time, int isParticipate) {
		List<InteractCollection> list = null;
		delOldData();
		if (-1 != isParticipate) {
			try {
				Selector selector = Selector.from(InteractCollection.class);
				// Both conditions must hold, and rows come back newest first.
				WhereBuilder whereBuilder = WhereBuilder.b("isParticipate", "=", isParticipate).and("publishDate", ">=", time);
				selector.where(whereBuilder);
				selector.orderBy("publishDate", true)
						.orderBy("serverId", true);
				list = dbUtils.findAll(selector);
			} catch (Exception e) {
				
			}
		}
		return list;
	}
	
	/**
	 * 获取指定发布日期之后的集合（发布日期降序）
	 * @param time
	 * @return
	 */
	public List<InteractCollection> getByTimeAndType(long time, int type) {
		List<InteractCollection> list = null;
		delOldData();
		if (-1 != type) {
			try {
				Selector selector = Selector.from(InteractCollection.class);
				WhereBuilder whereBuilder = WhereBuilder.b("type", "=", type).and("publishDate", ">=", time);
				selector.where(whereBuilder);
				selector.orderBy("publishDate", true)
						.orderBy("serverId", true);
				list = dbUtils.findAll(selector);
			} catch (Exception e) {

			}
		}
		return list;
	}
	
	/*
	 * 判断集合是否存在（按serverId判断）
	 */
	public boolean isExist(long serverId) {
		// Starts true, so a failed count reports the row as present, and add then takes the update
		// path instead of save.
		boolean flag = true;
		try {
			Selector selector = Selector.from(InteractCollection.class);
			selector.where("serverId", "=", serverId);
			long count = dbUtils.count(selector);
			if (count <= 0) {
				flag = false;
			}
		} catch (Exception e) {
			
		}
		return flag;
	}
	
	/**
	 * 按关键词搜索集合列表（按发布时间降序）
	 * @param content
	 * @return
	 */
	public List<InteractCollection> searchContent(String content) {
		delOldData();
		List<InteractCollection> list = null;
		try {
			Selector selector = Selector.from(InteractCollection.class);
			// Four fixed keywords, compared after trimming, map to exact filters on isParticipate
			// (1 or 0) or type (0 or 1). These branches apply no ORDER BY.
			if (content.trim().equals("以参与")) {
				selector.where("isParticipate", "=", 1);
			} else if (content.trim().equals("未参与")) {
				selector.where("isParticipate", "=", 0);
			} else if (content.trim().equals("征集")) {
				selector.where("type", "=", 0);
			} else if (content.trim().equals("调查")) {
				selector.where("type", "=", 1);
			} else {
				// Any other text matches a substring of title or introduction, or equals num
				// exactly. content is not trimmed here, so surrounding spaces and any % or _ it
				// contains become part of the LIKE pattern. A null content throws at trim and the
				// result is null.
				WhereBuilder whereBuilder = WhereBuilder.b("title", "like", "%" + content + "%")
						.or("num", "=", content)
						.or("introduction", "like", "%" + content + "%");
				selector.where(whereBuilder);
				selector.orderBy("publishDate", true)
						.orderBy("serverId", true);
			}
			
			list = dbUtils.findAll(selector);
		} catch (Exception e) {
			
		}
		return list;
	}
	
	/**
	 * 添加单条集合
	 * @param one
	 * @return
	 */
	public boolean add(InteractCollection one) {
		// A null item counts as success and changes nothing.
		boolean flag = true;
		if (null == one) {
			return flag;
		}
		
		try {
			// Status 1 removes the local row instead of storing the item. Otherwise the item is
			// inserted when new, or fully overwritten when its serverId is already cached. delete,
			// isExist and update catch their own errors, so a false result here comes from save.
			if (one.getStatus() == 1) {
				// 判断是否已经删除
				delete(one.getServerId());
			} else if (!isExist(one.getServerId())){
				dbUtils.save(one);
			} else {
				update(one);
			}
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * 添加多条集合
	 * @param list
	 * @return
	 */
	public boolean addList(List<InteractCollection> list) {
		boolean flag = true;
		if (null == list) {
			return flag;
		}
		try {
			// An empty list makes get(0) throw, which is caught and gives false.
			long min = list.get(0).getServerId();
			long max = list.get(list.size() - 1).getServerId();
			// Only the first and last elements set the range, ordered low to high for the
			// inclusive SQL BETWEEN. For example, ids 40, 37, 35 give [35, 40], which deletes
			// cached rows 35 through 40, including 36 and 38, before the three are saved.
			long[] between = min < max ? new long[]{min, max} : new long[]{max, min};
			WhereBuilder whereBuilder = WhereBuilder.b("serverId", "between", between);
			// The delete and saveAll are separate calls, so if saveAll fails the deleted rows stay
			// gone and false is returned.
			dbUtils.delete(InteractCollection.class, whereBuilder);
			dbUtils.saveAll(list);
		} catch (Exception e) {
			flag = false;
		}
		return flag;
	}
	
	/**
	 * 更新单条集合
	 * @param one
	 * @return
	 */
	public boolean update(InteractCollection one) {
		// Rows are matched by serverId, not by the local primary key.
		return update(one, one.getServerId());
	}
	
	/**
	 * 按serverId更新集合信息
	 * @param one
	 * @param serverId
	 * @return
	 */
	public boolean update(InteractCollection one, long serverId) {
		boolean flag = false;
		try {
			WhereBuilder whereBuilder = WhereBuilder.b("serverId", "=", serverId);
			// A null column list writes every column of one, so fields left unset on one overwrite
			// the stored values.
			dbUtils.update(one, whereBuilder, (String[])null);
			flag = true;
		} catch (Exception e) {
			
		}
		return flag;
	}
	
	/**
	 * 按serverId更新集合参与信息
	 * @param isParticipate
	 * @param serverId
	 * @return
	 */
	public boolean update(int isParticipate, long serverId) {
		boolean flag = false;
		try {
			WhereBuilder whereBuilder = WhereBuilder.b("serverId", "=", serverId);
			// A blank entity carries only the new value. Naming just isParticipate keeps the other
			// columns of the matched rows intact.
			InteractCollection c = new InteractCollection();
			c.setIsParticipate(isParticipate);
			dbUtils.update(c, whereBuilder, "isParticipate");
			flag = true;
		} catch (Exception e) {
			
		}
		
		return flag;
	}
	
	/*
	 * 参与数增加1
	 */
	public boolean addCount(long serverId) {
		boolean flag = false;
		try {
			// If no row matches, c is null; the NullPointerException is caught, nothing
			// changes and the result is false.
			InteractCollection c = getByServerId(serverId);
			c.setIsParticipate(InteractCollection.VAL_PARTICIPATE);
			// Marks participation and raises num by one. dbUtils.update(c) then writes the row
			// back matched by the key of the entity returned by the lookup.
			c.setNum(c.getNum() + 1);
			dbUtils.update(c);
			flag = true;
		} catch (Exception e) {
			
		}	
		
		return flag;
	}
	
	/*
	 * 添加问卷调查参与者的问题
	 */
	public boolean setSuggest(String suggest, long serverId) {
		boolean flag = false;
		try {
			// Same lookup as addCount: a missing row is silently ignored, and false is returned.
			InteractCollection c = getByServerId(serverId);
			c.setSuggest(suggest);
			dbUtils.update(c);
			flag = true;
		} catch (Exception e) {
			
		}	
		
		return flag;
	}
	
	/**
	 * 按serverId删除集合
	 * @param serverId
	 * @return
	 */
	public boolean delete(long serverId) {
		boolean flag = false;
		try {
			WhereBuilder whereBuilder = WhereBuilder.b("serverId", "=", serverId);
			// Removes every row with this serverId; no matching row still returns true.
			dbUtils.delete(InteractCollection.class, whereBuilder);
			flag = true;
		} catch (Exception e) {
		
		}
		
		return flag;
	}
	
	// 删除全部
	public boolean deleteAll() {
		boolean flag = false;
		try {
			// Clears the whole InteractCollection table, regardless of closeDate.
			dbUtils.deleteAll(InteractCollection.class);
		} catch (Exception e) {
			
		}
		return flag;
	}
	
	// 删除过期数据
	public boolean delOldData() {
		boolean flag = false;
		try {
			// Only rows with a positive closeDate earlier than now are removed, so closeDate 0 or
			// below never expires. For example, with now at 5000 ms, closeDate 4000 is deleted
			// while 6000 and 0 are kept.
			WhereBuilder whereBuilder = WhereBuilder.b("closeDate", "<", getNowTime()).and("closeDate", ">", 0);
			dbUtils.delete(InteractCollection.class, whereBuilder);
		} catch (Exception e) {
			
		}
		
		return flag;
	}
	/**
	 * 获取当前时间的毫秒级别
	 * 
	 * @return
	 */
	private long getNowTime() {
		// Gives the current wall-clock time in epoch milliseconds, the unit closeDate must use for
		// the expiry comparison to hold.
		Calendar cal = Calendar.getInstance();
		cal.setTime(new Date());
		long time = cal.getTimeInMillis();

		return time;
	}

}
