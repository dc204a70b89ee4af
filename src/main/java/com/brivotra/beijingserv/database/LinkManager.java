/*
 * Stores cached message nodes as NodeData rows in an xUtils SQLite database and keeps them chained
 * as a doubly linked list through each node's prefixId and suffixId, ordered by the string
 * cacheId. The constructor opens the database through getDbManager, and later queries and writes
 * here go through the resulting dbUtils handle. insertSuffixLink saves a batch, reads it back with
 * selectBetweenNodes and rewrites the neighbour links. Range, single-node, count and search
 * queries read the table, and manageExceedNode trims it once it grows large. Database errors are
 * caught here rather than thrown, leaving null, zero, false or partial results.
 */
package com.brivotra.beijingserv.database;

import android.content.Context;
import android.util.Log;

import com.example.linkedlistmanager.NodeData;
import com.example.linkedlistmanager.StringCacheLink;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.brivotra.beijingserv.models.CzzMessage;

import java.util.ArrayList;

import org.json.JSONObject;

/***
 * 对网络缓存处理的类（链表）
 * 
 */
public class LinkManager extends StringCacheLink {
	private final String TAG="LinkManager";
	/**
	 * Created by getDbManager during construction; every query method here depends on it.
	 */
	DbUtils dbUtils = null;

	public LinkManager(Context context, String dbName, int dbVersion,
			String tableName) {
		this.context = context;
		this.version = dbVersion;
		// Opens the database now so dbUtils is ready before any other method runs.
		getDbManager(context, dbName, dbVersion, tableName);
	}

	@Override
	public void getDbManager(Context context, String dbName, int dbVersion,
			String tableName) {
		// A null or whitespace-only name falls back to the default name below, so callers that
		// pass no name all share one database.
		if (dbName != null && dbName.trim().length() > 0) {
			this.dbName = dbName;
		} else {
			this.dbName = "DB_REAL_TIME_MSG";// 实时消息
		}
		dbUtils = DbUtils.create(context, this.dbName);
	}

	@Override
	public ArrayList selectAllNode(NodeData nodeData) {
		// The table comes from the argument's runtime class, and true sorts by descending cacheId.
		Selector selector = Selector.from(nodeData.getClass());
		selector.orderBy("cacheId", true);
		ArrayList arr = null;
		try {
			arr = (ArrayList) dbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
			Log.e("LinkManager", "error selectAllNode");
		}
		return arr;
	}

	public boolean insertSuffixLink(String prefixId, String[] jsonStrArr) {
		boolean is_success = false;
		try {
			for (String jsonStr : jsonStrArr) {
				insertSuffixNode(jsonStr);
			}
			NodeData inputbgNode = new NodeData(jsonStrArr[0]);
			NodeData inputedNode = new NodeData(jsonStrArr[jsonStrArr.length-1]);
			// Reads back every stored node whose cacheId lies between the batch ends, in ascending
			// order, so older nodes already inside that range are relinked too.
			ArrayList<NodeData> betweenList = selectBetweenNodes(
					inputbgNode.getCacheId(), inputedNode.getCacheId());
			// If prefixId sorts before the smallest batch node, that node's suffixId points at it;
			// e.g. prefixId "A05" and batch "A06".."A09" sets A06.suffixId to A05.
			if (prefixId != null
					&& betweenList.get(0).getCacheId().compareTo(prefixId) > 0) {
				betweenList.get(0).setSuffixId(prefixId);
			}
			// Links adjacent pairs in ascending order: for A06, A07, A08 it sets A06.prefixId=A07,
			// A07.suffixId=A06, A07.prefixId=A08 and A08.suffixId=A07.
			for (int i = 0; i < betweenList.size() - 1; i++) {
				betweenList.get(i).setPrefixId(
						betweenList.get(i + 1).getCacheId());
				betweenList.get(i + 1).setSuffixId(
						betweenList.get(i).getCacheId());
			}
			if (prefixId != null) {
				// Mirrors the suffix link above; if no row has prefixId this throws and the method
				// returns false after the batch is already saved.
				NodeData prefixNode = selectOneNode(prefixId);
				if (prefixNode.getCacheId().compareTo(
						betweenList.get(0).getCacheId()) < 0) {
					prefixNode.setPrefixId(betweenList.get(0).getCacheId());
				}
				update(prefixNode, prefixNode.getCacheId());
			}
			// Links are set in memory first and written here, each row matched by its own cacheId.
			for (NodeData nodeData : betweenList) {
				update(nodeData, nodeData.getCacheId());
			}
			is_success = true;
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LinkManager", "insertSuffixLink");
		}
		return is_success;

	}//end of insertSuffixLink

	/**
	 * 与selectBetweenNode顺序相反，获取某个范围的值
	 * 
	 * @param beginCacheId
	 * @param endCacheId
	 * @return
	 */
	public ArrayList selectBetweenNodes(String beginCacheId, String endCacheId) {
		Selector selector = Selector.from(new NodeData().getClass());
		String[] paraValue;
		// Swaps reversed bounds so BETWEEN always gets low then high; both ends are inclusive.
		if (beginCacheId.compareTo(endCacheId) < 0) {
			paraValue = new String[] { beginCacheId, endCacheId };
		} else {
			paraValue = new String[] { endCacheId, beginCacheId };
		}
		selector.where("cacheId", "between", paraValue);
		selector.orderBy("cacheId", false);
		ArrayList selectList = null;
		try {
			selectList = (ArrayList) dbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
			Log.e("LinkManager", "error selectBetweenNode");
		}
		return selectList;
	}

	@Override
	public ArrayList selectBetweenNode(String beginCacheId, String endCacheId) {
		Selector selector = Selector.from(new NodeData().getClass());
		String[] paraValue;
		if (beginCacheId.compareTo(endCacheId) < 0) {
			paraValue = new String[] { beginCacheId, endCacheId };
		} else {
			paraValue = new String[] { endCacheId, beginCacheId };
		}
		selector.where("cacheId", "between", paraValue);
		// Same inclusive range as selectBetweenNodes, but in descending cacheId order.
		selector.orderBy("cacheId", true);
		ArrayList selectList = null;
		try {
			selectList = (ArrayList) dbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
			Log.e("LinkManager", "error selectBetweenNode");
		}
		return selectList;
	}

	/****
	 * 获取链表中，可以用数据的最后的连号
	 * 
	 * @param topCacheId
	 * @return
	 */
	public NodeData getTopBreakpoint(String topCacheId) {
		NodeData bgNode = null;
		try {
			// Takes nodes with cachePubTime at or after topCacheId in ascending order and returns
			// the first whose prefixId is unset; null if there is none or the query fails.
			ArrayList<NodeData> left_nodes = selectLeftNode(topCacheId, false);

			if (left_nodes != null && left_nodes.size() > 0) {
				for (int i = 0; i < left_nodes.size(); i++) {
					if (left_nodes.get(i).getPrefixId() == null) {
						bgNode = left_nodes.get(i);
						break;
					}
				}
			} else {
				Log.d("LinkManager", "err");
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e("LinkManager", "error getTopBreakpoint");
		}

		return bgNode;
	}

	/****
	 * 获取多个节点
	 * 
	 * @param leftNonde
	 */
	@Override
	public ArrayList selectLeftNode(String leftNonde, boolean isFromTop) {
		ArrayList selectedList = null;
		Selector selector = Selector.from(NodeData.class);
		// With isFromTop true it keeps cachePubTime <= the value in descending order, and with
		// false it keeps >= in ascending order. A null value drops the filter and returns every
		// node in that order.
		if (leftNonde != null) {
			selector.where("cachePubTime", isFromTop ? "<=" : ">=", leftNonde);
		}
		selector.orderBy("cachePubTime", isFromTop);
		try {
			selectedList = (ArrayList) dbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
			Log.e("LinkManager", "error selectLeftNode");
		}
		return selectedList;
	}

	/*****
	 * 按照关键字段查询
	 * @param colName
	 * @param colValue
	 * @return
	 */
	public ArrayList selectNodeByColumn(String colName, String colValue) {
		ArrayList selectedList = null;
		Selector selector = Selector.from(NodeData.class);
		// colName is used directly as the column; null returns every node, in descending
		// cachePubTime order.
		if (colName != null) {
			selector.where(colName, "=", colValue);
		}
		selector.orderBy("cachePubTime", true);
		try {
			selectedList = (ArrayList) dbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return selectedList;
	}

	/****
	 * 选择一个节点
	 * 
	 * @param cacheId
	 */
	@Override
	public NodeData selectOneNode(String cacheId) {
		Selector selector = Selector.from(NodeData.class);
		// Null when no row has this cacheId or the query fails.
		selector.where("cacheId", "=", cacheId);
		NodeData nodeData = null;
		try {
			nodeData = dbUtils.findFirst(selector);
		} catch (DbException e) {
			e.printStackTrace();
			Log.e("LinkManager", "error selectOneNode");
		}
		return nodeData;
	}

	/****
	 * 按cacheId排序，取第一个节点
	 * 
	 * @return
	 */
	public NodeData selectTopNode() {
		Selector selector = Selector.from(NodeData.class);
		// Descending order with limit 1 yields the node with the largest cacheId.
		selector.orderBy("cacheId", true);
		selector.limit(1);
		selector.offset(0);
		NodeData nodeData = null;
		try {
			nodeData = dbUtils.findFirst(selector);
		} catch (DbException e) {
			e.printStackTrace();
			Log.e("LinkManager", "error selectTopNode");
		}
		return nodeData;
	}

	/****
	 * 按cacheId反向排序，取第一个节点
	 * 
	 * @return
	 */
	public NodeData selectBottomNode() {
		Selector selector = Selector.from(NodeData.class);
		// Ascending order here yields the smallest cacheId.
		selector.orderBy("cacheId", false);
		selector.limit(1);
		selector.offset(0);
		NodeData nodeData = null;
		try {
			nodeData = dbUtils.findFirst(selector);
		} catch (DbException e) {
			e.printStackTrace();
			Log.e("LinkManager", "error selectBottomNode");
		}
		return nodeData;
	}

	/***
	 * 从删除表，查询是否是已经删除的节点
	 * 
	 * @param cacheId
	 * @return
	 */
	@Override
	public boolean selectDeleteNode(String cacheId) {
		// Each call builds a new DeleteManager on this same database name.
		DeleteManager dm = new DeleteManager(context, dbName, 0, null);
		return dm.isDeleteNode(cacheId);

	}

	/***
	 * 插入一个数据到数据库中
	 * 
	 * @param nodeData
	 */
	@Override
	public boolean add(NodeData nodeData) {
		boolean is_success = true;
		try {
			// Returns false only when save throws.
			dbUtils.save(nodeData);
		} catch (DbException e) {
			e.printStackTrace();
			is_success = false;
			Log.e("LinkManager", "error add");
		}
		return is_success;

	}

	/****
	 * 数据库的修改
	 * 
	 * @param nodeData
	 * @param cacheId
	 */
	@Override
	public boolean update(NodeData nodeData, String cacheId) {
		boolean is_success = true;
		// The row is matched by the cacheId argument, not by a field read from nodeData.
		WhereBuilder builder = WhereBuilder.b("cacheId", "=", cacheId);
		try {
			dbUtils.update(nodeData, builder, null);
		} catch (DbException e) {
			e.printStackTrace();
			is_success = false;
			Log.e("LinkManager", "error update");
		}
		return is_success;
	}

	/****
	 * 删除某个节点
	 * 
	 * @param cacheId
	 */
	@Override
	public boolean delete(String cacheId) {
		boolean is_success = true;
		WhereBuilder builder = WhereBuilder.b("cacheId", "=", cacheId);
		try {
			dbUtils.delete(new NodeData().getClass(), builder);
		} catch (DbException e) {
			e.printStackTrace();
			is_success = false;
			Log.e("LinkManager", "error delete");
		}
		return is_success;
	}

	/****
	 * 清空数据（一般实时消息不清空）
	 */
	@Override
	public boolean clear(String cacheId) {
		boolean is_success = true;
		try {
			// Removes every NodeData row in this database in one call.
			dbUtils.deleteAll(new NodeData().getClass());
		} catch (DbException e) {
			e.printStackTrace();
			is_success = false;
			Log.e("LinkManager", "error clear");
		}
		return is_success;

	}

	/****
	 * 获取未读数据
	 */
	public long selectUnreadCount() {
		long unreadCount = 0;
		Selector selector = Selector.from(new NodeData().getClass());
		// Counts rows whose readFlag equals "0"; a failed query leaves 0.
		selector.where("readFlag", "=", "0");
		try {
			unreadCount = dbUtils.count(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return unreadCount;
	}

	/****
	 * 获取某个状态的数据(这里只有收藏状态)
	 */
	public long selectStoreCount() {
		long size = 0;
		Selector selector = Selector.from(new NodeData().getClass());
		// Counts rows whose storeFlag equals "1"; 0 on error.
		selector.where("storeFlag", "=", "1");
		try {
			size = dbUtils.count(selector);
		} catch (DbException e) {
			e.printStackTrace();
		}
		return size;
	}

	/***
	 * 管理
	 * 
	 * 超出的节点进入删除表，并且不包含已经收藏的节点
	 */
	@Override
	public boolean manageExceedNode() {
		boolean is_success = true;
		try {
			ArrayList<NodeData> arr = selectAllNode(new NodeData());
			// Trimming starts only above 2000 rows; arr is in descending cacheId order, so walking
			// from the end reaches the smallest cacheIds first.
			if ((arr != null) & (arr.size() > 2000)) {
				// 从末尾开始删除未收藏的节点，直到剩余计数降到40
				int remain = arr.size() - 1;
				// Stored nodes are skipped and kept. E.g. 2001 unstored rows: remain goes from
				// 2000 to 40 after 1960 deleteNode calls.
				for (int i = arr.size() - 1; remain > 40 && i >= 0; i--) {
					Log.d("node_is_store",
							String.valueOf(arr.get(i).getStoreFlag()));
					if (!arr.get(i).getStoreFlag()) {
						deleteNode(arr.get(i).getCacheId());
						remain--;
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			is_success = false;
			Log.e("LinkManager", "error mangeExceedNode");
		}
		return is_success;
	}

	/****
	 * 按消息类型查询前size条数据（msgType为0时不过滤类型）
	 */
	public ArrayList selectNodeByPage(int size, int msgType) {
		ArrayList<NodeData> nodeList = new ArrayList<NodeData>();
		Selector selector = Selector.from(NodeData.class);
		// Loads every node in descending cacheId order; a msgType other than 0 keeps only nodes
		// whose parsed CzzMessage type matches.
		selector.orderBy("cacheId", true);
		try {
			ArrayList<NodeData> allList = (ArrayList<NodeData>) dbUtils.findAll(selector);
			if (msgType == 0) {
				nodeList = allList;
			} else {
				for (int i = 0; i < allList.size(); i++) {
					NodeData oneNode = allList.get(i);
					// A JSON parse failure ends filtering, keeping only the nodes matched so far.
					JSONObject jSonOb = new JSONObject(oneNode.getCacheDetail());
					CzzMessage parseMessage = CzzMessage.fromJSON(jSonOb);
					if (parseMessage.getMsgtype() == msgType) {
						nodeList.add(oneNode);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		if (nodeList != null && nodeList.size() > size) {
			// Drops entries from the tail until size remain; e.g. 10 matches and size 3 keep the
			// first 3, the largest cacheIds.
			for (int i = nodeList.size() - 1; nodeList.size() > size; i--) {
				nodeList.remove(i);
			}
		}
		return nodeList;
	}

	/****
	 * 选择包含关键字的之节点
	 * 
	 * @param content
	 * @return
	 */
	public ArrayList selectNodeByContent(String content) {
		Selector selector = Selector.from(NodeData.class);
		selector.orderBy("cacheId", true);
		ArrayList arr = null;
		try {
			arr = (ArrayList) dbUtils.findAll(selector);
		} catch (DbException e) {
			e.printStackTrace();
			Log.e("LinkManager", "error selectAllNode");
		}
		ArrayList selectList = new ArrayList<NodeData>();
		if (arr == null || arr.size() == 0)
			return selectList;
		// A plain in-memory substring test on cacheDetail over all rows, keeping descending
		// cacheId order; an empty or failed query gives an empty list.
		for (int i = 0; i < arr.size(); i++) {
			NodeData oneNode = (NodeData) arr.get(i);
			if (oneNode.getCacheDetail().contains(content)) {
				selectList.add(oneNode);
			}
		}
		return selectList;
	}
}// end of class LinkManager
