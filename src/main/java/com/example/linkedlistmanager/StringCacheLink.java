/*
 * Keeps string records as a doubly linked list in which each NodeData holds its own cache id plus
 * prefix and suffix ids pointing to its neighbours. Subclasses supply the storage (lookup, add,
 * update, delete, range and full queries, clear); this class builds the chain operations on top.
 * New records are stamped with the current time and skipped if their cache id is already stored;
 * ranges are then re-chained in the order the queries return them, which must match chain order.
 * Cache ids are compared as strings to decide link direction. The concrete methods catch every
 * exception, log it, and report failure as false (or null from getBreakpoint).
 */
package com.example.linkedlistmanager;

import android.content.Context;
import android.util.Log;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

public abstract class StringCacheLink {
	public Context context = null; // 文件上下文
	public String dbName = null; // 缓存数据库名
	public String tbName = null; // 缓存表名
	public int version = 1; // 缓存版本
	public String path = null; // 缓存路径
	private static final String TAG = "StringCacheLink";
	public static final int FLAG_YES = 1;
	public static final int FLAG_NO = 0; 
	public static final int MAX_STORE = 10; // 缓存时对于记录的控制（暂时设定为10台记录）
	public static final int MAX_RECORD = 400; // 用于记录需要保存部分的最大数（400台即大于这是无效值）
	public static final int MAX_DEL = 1000; // 用于限制删除的值的最大数

	public abstract void getDbManager(Context cxt, String name, int version,
			String path); // 完成链表对象的实例化

	public abstract NodeData selectOneNode(String cacheNo); // 根据缓存数据序号查询记录

	public abstract boolean add(NodeData nodeData); // 添加一条链表记录

	public abstract boolean update(NodeData nodeData, String cacheNo);

	public abstract boolean delete(String cacheNo); // 删除链表中的内容

	public abstract boolean selectDeleteNode(String cacheNo); // 查询删除的记录的值

	// 通过本地服务处理获取到的服务端列表信息（前向插入数据,）（不需要断点标识，主要是保证表结构内容正确）
	public boolean insertPreNode(String data) {
		// Returns true both when the id already exists and when it was added; add's result is not
		// checked, so true only means nothing threw.
		boolean rst = true;
		try {
			NodeData nodeData = new NodeData(data);
			NodeData tmp = selectOneNode(nodeData.getCacheId());
			if (tmp != null)
				return rst; // 如果已经存储过了，就返回true
			else {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String cacheInTime = formatter.format(new Date()); // 当期时间
				nodeData.setCacheInTime(cacheInTime);
				add(nodeData);
			}
		} catch (Exception e) {
			e.printStackTrace();
			rst = false;
		}

		return rst;
	}

	// 通过本地服务处理获取到的服务端列表信息（后向插入数据）（不需要断点标识，只是单一的节点操作）
	public boolean insertSuffixNode(String data) {
		// Same steps as insertPreNode; no prefix or suffix is set here, linking happens later in
		// the link methods.
		boolean rst = true;
		try {
			NodeData nodeData = new NodeData(data);
			NodeData tmp = selectOneNode(nodeData.getCacheId());
			if (tmp != null)
				return rst; // 如果已经存储过了，就返回true
			else {
				SimpleDateFormat formatter = new SimpleDateFormat(
						"yyyy-MM-dd HH:mm:ss");
				String cacheInTime = formatter.format(new Date()); // 当期时间
				nodeData.setCacheInTime(cacheInTime);
				add(nodeData);
			}
		} catch (Exception e) {
			e.printStackTrace();
			rst = false;
		}

		return rst;
	}

	// 更新列表的前向连接（本次返回的结果的第一条的前一条同）缓存ID,本次返回的最后一条，也即是原头指针 缓存ID(链表中)
	public boolean insertPreLink(String preCacheId, String[] data) {
		boolean rst = true;
		try {
			// Empty data throws on data[0] below and the method returns false; otherwise all
			// records are stored before the range query so it can see them.
			for (int i = 0; i < data.length; i++)
				insertSuffixNode(data[i]); // 先插入数据

			NodeData head = new NodeData(data[0]);
			NodeData tail = new NodeData(data[data.length - 1]);
			ArrayList<NodeData> mapList = selectBetweenNode(
					head.getCacheId(), tail.getCacheId());

			// Example: head id "105" and preCacheId "110" compare below zero, so the head's prefix
			// becomes "110"; if the head sorted after it, the prefix stays as stored.
			if (preCacheId != null
					&& mapList.get(0).getCacheId().compareTo(preCacheId) < 0) {
				mapList.get(0).setPrefixId(preCacheId);
			}

			// 更新映射
			for (int i = 0; i < mapList.size() - 1; i++) {
				mapList.get(i).setSuffixId(mapList.get(i + 1).getCacheId());
				mapList.get(i + 1).setPrefixId(mapList.get(i).getCacheId());
			}

			// 更新数据节点信息
			if (preCacheId != null) {
				// If preCacheId is not stored this is null, the next line throws and the method
				// returns false after the new rows were already inserted.
				NodeData nodeData = selectOneNode(preCacheId); // 获取到对应数据序号
				// 修改需要缓存记录的数据状态
				if (nodeData.getCacheId().compareTo(mapList.get(0).getCacheId()) > 0)
					nodeData.setSuffixId(mapList.get(0).getCacheId());

				update(nodeData, nodeData.getCacheId());
			}

			for (NodeData nodeData : mapList) {
				update(nodeData, nodeData.getCacheId());
			}
		} catch (Exception e) {
			e.printStackTrace();
			rst = false;
			Log.e(TAG, "insertPreLink");
		}
		return rst;
	}

	// 更新列表的后向连接 （服务器端没有更多数据时候，需要将最新数据与本地最旧的一个数据（之前存放的）连接起来）
	public boolean insertNextLink(String nextCacheId, String[] data)
			throws Exception {
		boolean rst = true;
		try {
			for (int i = 0; i < data.length; i++)
				insertSuffixNode(data[i]); // 先插入数据

			NodeData head = new NodeData(data[0]);
			// The range runs from the first new record up to the existing node nextCacheId, so
			// chaining it joins the new batch onto that older node.
			ArrayList<NodeData> mapList = selectBetweenNode(
					head.getCacheId(), nextCacheId);

			// 更新映射
			for (int i = 0; i < mapList.size() - 1; i++) {
				mapList.get(i).setSuffixId(mapList.get(i + 1).getCacheId());
				mapList.get(i + 1).setPrefixId(mapList.get(i).getCacheId());
			}

			for (NodeData nodeData : mapList)
				update(nodeData, nodeData.getCacheId());

		} catch (Exception e) {
			e.printStackTrace();
			rst = false;
			Log.e(TAG, "insertNextLink");
		}
		return rst;
	}

	// 指定postion位置插入缓存的数据节点信息
	public boolean insertNode(int position, String data) {
		// position must be between 1 and size - 1, since both neighbours are read; other values
		// throw and return false.
		boolean rst = true;
		try {
			NodeData node = new NodeData(data);
			NodeData tmp = selectOneNode(node.getCacheId());
			if (tmp != null)
				return rst; // 如果已经存储过了，就返回true

			// position counts the stored rows in selectAllNode's order: the node goes between the
			// rows at position - 1 and position.
			ArrayList<NodeData> mapList = selectAllNode(new NodeData());
			NodeData preNode = mapList.get(position - 1);
			NodeData nextNode = mapList.get(position);

			// A neighbour is rewired only if it already had a link on that side; a neighbour with
			// a null link leaves the new node's link on that side null.
			if (preNode.getSuffixId() != null)
			{
				preNode.setSuffixId(node.getCacheId());
				update(preNode, preNode.getCacheId());
				node.setPrefixId(preNode.getCacheId());
			}
			if (nextNode.getPrefixId() != null) {
				nextNode.setPrefixId(node.getCacheId());
				update(nextNode, nextNode.getCacheId());
				node.setSuffixId(nextNode.getCacheId());
			}

			// 封装存储时间
			SimpleDateFormat formatter = new SimpleDateFormat(
					"yyyy-MM-dd HH:mm:ss");
			String cacheInTime = formatter.format(new Date()); // 当期时间
			node.setCacheInTime(cacheInTime);

			add(node);
		} catch (Exception e) {
			e.printStackTrace();
			rst = false;
			Log.e(TAG, "insertNode");
		}
		return rst;
	}

	// 删除存在相应映射关联的值
	public boolean deleteNode(String delId) {
		boolean rst = true;
		try {
			// Neighbours are taken by list position plus or minus one, so this relies on
			// selectAllNode returning rows in chain order.
			ArrayList<NodeData> mapList = selectAllNode(new NodeData()); // 获取到所有的有序的数据
			NodeData nodeData = null;
			for (NodeData node : mapList) {
				if (node.getCacheId().equals(delId)) {
					nodeData = node;
					break;
				}
			}

			// If delId is not found nodeData is null, this throws and the row is not deleted;
			// otherwise both neighbours are bridged over the node before it is removed.
			if (nodeData.getPrefixId() != null || nodeData.getSuffixId() != null) // 如果有缓存数据需要处理
			{
				if (nodeData.getPrefixId() != null) {
					int prePos = mapList.indexOf(nodeData) - 1;
					mapList.get(prePos).setSuffixId(nodeData.getSuffixId()); // 更新映射
					update(mapList.get(prePos), nodeData.getPrefixId()); // 更新数据状态
				}

				if (nodeData.getSuffixId() != null) {
					int nextPos = mapList.indexOf(nodeData) + 1;
					mapList.get(nextPos).setPrefixId(nodeData.getPrefixId()); // 更新映射
					update(mapList.get(nextPos), nodeData.getSuffixId()); // 更新数据状态
				}
			}

			delete(delId);
		} catch (Exception e) {
			e.printStackTrace();
			rst = false;
			Log.e(TAG, "deleteNode");
		}

		return rst;
	}

	// 处理存储在本地链表当中的数据信息
	public abstract ArrayList selectAllNode(NodeData node); // 查询找到所有的映射关系

	public abstract ArrayList selectLeftNode(String cacheTime,
			boolean isFirst); // 获取到最旧的数据与最近一次连接的数据（无后向连接的点）

	public abstract ArrayList selectBetweenNode(String beginCacheId,
			String endCacheId); // 查询中间一段数据

	// 管理超出记录的数据部分（超出记录部分的存储状态为不需要存储的，并且需要移除）
	public boolean manageExceedNode() {
		boolean rst = true;
		try {
			ArrayList<NodeData> mapList = selectAllNode(new NodeData()); // 获取到所有的有序的数据

			boolean isExceed = (mapList != null)
					& (mapList.size() > MAX_RECORD);
			if (isExceed) {
				// Scans from the last row backward, deleting only rows whose store flag is true.
				// Example: 403 rows give delCount 402, so the loop ends after two flagged rows are
				// deleted; if too few rows are flagged the index drops below zero and the method
				// returns false.
				int pos2Del = mapList.size() - 1;
				int delCount = pos2Del;
				while (delCount > MAX_RECORD) {
					if (mapList.get(pos2Del).getStoreFlag() == true) {
						deleteNode(mapList.get(pos2Del).getCacheId());
						delCount--;
					}
					pos2Del--;
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			rst = false;
			Log.e(TAG, "error mangeExceedNode");
		}
		return rst;
	}

	public boolean clearLink() {
		boolean rst = true;
		try {
			// Passes the tbName field, which is null unless a subclass or caller has set it.
			clear(tbName);
		} catch (Exception e) {
			e.printStackTrace();
			rst = false;
			Log.e(TAG, "error clearLink");
		}

		return rst;
	}

	// 通过建表的形式来清除表中信息

	public abstract boolean clear(String tbName);

	// 根据缓存记录，获取列表中当前有效的断点
	public NodeData getBreakpoint(String cacheTime, boolean isFirst) {
		NodeData node = null;
		try {
			ArrayList<NodeData> mapList = selectLeftNode(cacheTime, isFirst); // 查询到后向连接的点
			
			// Picks the first row, in selectLeftNode's order, with no suffix, i.e. the end of a
			// chain; returns null if none exists or the query threw.
			for (NodeData temp : mapList) {
				if (temp.getSuffixId() == null) {
					node = temp;
					break;
					// 获取到第一个断点的记录
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			Log.e(TAG, "error getBreakpoint");
		}
		return node;
	}

}
