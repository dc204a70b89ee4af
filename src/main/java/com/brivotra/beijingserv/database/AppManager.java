/*
 * Keeps a local table of cached app records through xUtils DbUtils and converts between those rows
 * and app model objects. Each NodeApp row is found by its cacheId, which holds the app id as text.
 * A row carries the app's JSON in its cache detail, plus separate columns such as downFlag,
 * storeFlag and evaluation. Node methods query and write rows and may throw DbException; the
 * app-level wrappers call them, convert the results and swallow failures, returning null or doing
 * nothing. Some flag changes skip the node objects and run raw SQL against the NodeApp table.
 */
package com.brivotra.beijingserv.database;

import android.content.Context;
import android.text.TextUtils;

import com.example.linkedlistmanager.AppCacheManager;
import com.example.linkedlistmanager.NodeApp;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;
import com.brivotra.beijingserv.application.CzzApplication;
import com.brivotra.beijingserv.models.CzzApp;
import com.brivotra.beijingserv.models.CzzAppList;
import com.brivotra.beijingserv.util.DateTimeUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AppManager extends AppCacheManager {
	/**
	 * Stays null if the database could not be created in the constructor.
	 */
	DbUtils dbUtils = null;

	public AppManager(Context context, String dbName, int ver, String dbPath) {
		try {
			// A DbException is only printed, which leaves dbUtils null.
			getDbManager(context, dbName, ver, dbPath);
		} catch (DbException e) {
			e.printStackTrace();
		}
	}

	// -=======================sysDb========================
	@Override
	public void getDbManager(Context context, String dbName, int ver,
			String dbPath) throws DbException {
		// Only the context and the name are used; the version and path arguments are ignored.
		dbUtils = DbUtils.create(context, dbName);
	}

	// 查询cacheId在两值之间的所有缓存结点
	@Override
	public ArrayList selectBetweenNode(String cacheIdMin, String cacheIdMax)
			throws DbException {
		// Selects rows whose cacheId lies between the two bounds inclusive, largest cacheId first.
		Selector selecter = Selector.from(NodeApp.class);
		selecter.where("cacheId", "between",
				new String[] { cacheIdMin, cacheIdMax });
		selecter.and(null);// 处理"and" 连接多个 WhereBuilder
		selecter.orderBy("cacheId", true);
		ArrayList<NodeApp> list = (ArrayList<NodeApp>) dbUtils
				.findAll(selecter);
		return list;
	}

	@Override
	public ArrayList selectAllNode() throws DbException {
		Selector selecter = Selector.from(NodeApp.class);
		ArrayList<NodeApp> list = null;
		// Sorted by app_index and then by publish time, both with the descending flag set.
		selecter.orderBy("app_index", true).orderBy("cachePubTime", true);
		list = (ArrayList<NodeApp>) dbUtils.findAll(selecter);
		return list;
	}

	public ArrayList selectMyNodes() throws DbException {
		Selector selecter = Selector.from(NodeApp.class);
		// Only apps whose downFlag column is 1, highest cachePubTime first.
		selecter.where("downFlag", "=", "1");
		selecter.orderBy("cachePubTime", true);
		ArrayList<NodeApp> list = (ArrayList<NodeApp>) dbUtils
				.findAll(selecter);
		return list;
	}

	public ArrayList selectStored() throws DbException {
		Selector selecter = Selector.from(NodeApp.class);
		// Same as selectMyNodes, but filtered on storeFlag.
		selecter.where("storeFlag", "=", "1");
		selecter.orderBy("cachePubTime", true);
		ArrayList<NodeApp> list = (ArrayList<NodeApp>) dbUtils
				.findAll(selecter);
		return list;
	}

	@Override
	public NodeApp selectOneNode(String cacheId) throws DbException {
		Selector selecter = Selector.from(NodeApp.class);
		selecter.where("cacheId", "=", cacheId);
		NodeApp node = (NodeApp) dbUtils.findFirst(selecter);
		return node;
	}

	// return: 高于或低于指定对象的date的所有对象，并且日期是从近到远的
	@Override
	public ArrayList selectLeftNode(String date, boolean needMore)
			throws DbException {
		ArrayList list;
		// With no date, every node is returned ordered by cacheId. Otherwise needMore chooses rows
		// dated before the given date, and false chooses rows dated after it.
		if (date == null) {
			Selector selecter = Selector.from(NodeApp.class);
			selecter.orderBy("cacheId", true);
			list = (ArrayList<NodeApp>) dbUtils.findAll(selecter);
		} else {
			Selector selecter = Selector.from(NodeApp.class);
			selecter.where("date", needMore ? "<" : ">", date);
			selecter.orderBy("date", true);
			list = (ArrayList<NodeApp>) dbUtils.findAll(selecter);
		}
		return list;
	}

	@Override
	public boolean add(NodeApp node) throws DbException {
		// Saves only when no row has this cacheId yet; an existing row is left unchanged, and true
		// is returned either way.
		NodeApp tmp = this.selectOneNode(node.getCacheId());
		if (tmp == null) {
			dbUtils.save(node);
		}
		return true;
	}

	public void changeOrgPub() {
		try {
			List<NodeApp> allNodes = selectAllNode();
			// Marks the organization of each cached app as published, reading organization_id from
			// the node's JSON; optInt gives 0 when the key is absent. An exception, such as one
			// node with malformed JSON, ends the loop, so later nodes are skipped.
			for (NodeApp nodeApp : allNodes) {
				JSONObject obj = new JSONObject(nodeApp.getCacheDetail());
				int orgid = obj.optInt("organization_id");
				BeijingServiceDB.updateCzzOrganiztionPublishState(orgid, true);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	@Override
	public boolean update(NodeApp node, String cacheId) throws DbException {
		// Returns false only when the update throws; matching no row still returns true.
		boolean flag = true;
		WhereBuilder whereBuilder = WhereBuilder.b("cacheId", "=", cacheId);
		try {
			dbUtils.update(node, whereBuilder, null);
		} catch (DbException e) {
			e.printStackTrace();
			flag = false;
		}
		return flag;
	}

	public void update(NodeApp node, int id) {
		try {
			update(node, Integer.toString(id));
		} catch (Exception e) {
		}
	}

	public void update(CzzApp app) {
		try {
			// Goes through the shared manager instance to rebuild the JSON row, so every column is
			// overwritten from the app object.
			NodeApp node = CzzApplication.manager.convert(app);
			update(node, Integer.toString(app.getAppID()));
		} catch (Exception e) {
		}
	}

	public void collect(int id, boolean bol) {
		int value;
		if (bol)
			value = 1;
		else
			value = 0;
		try {
			// Sets storeFlag directly in the table xUtils names after the NodeApp class. For
			// example, collect(42, true) runs update ... set storeFlag = 1 where cacheId = 42.
			String sql = "update com_example_linkedlistmanager_NodeApp set storeFlag = "
					+ value + " where cacheId = " + id;
			dbUtils.execNonQuery(sql);
		} catch (Exception e) {
		}
	}

	public void addCount(int id) {
		try {
			// Reads the app, increments its count and writes it back. A missing app gives null,
			// and the resulting exception is swallowed, so nothing changes.
			CzzApp tmp = selectOneApp(id);
			tmp.setCount(tmp.getCount() + 1);
			update(tmp);
		} catch (Exception e) {
		}
	}

	public void alterEvaluation(int evaluation, int id) {
		try {
			// Recording an evaluation also sets sayGood to 1 in the same statement.
			String sql = "update com_example_linkedlistmanager_NodeApp set evaluation = "
					+ evaluation + " , sayGood = 1 where cacheId = " + id;
			dbUtils.execNonQuery(sql);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean delete(String cacheId) throws DbException {
		WhereBuilder whereBuilder = WhereBuilder.b("cacheId", "=", cacheId);
		dbUtils.delete(NodeApp.class, whereBuilder);
		return true;
	}

	public void delete(int id) {
		try {
			delete(Integer.toString(id));
		} catch (Exception e) {
		}
	}

	public void delete(CzzApp tmp) {
		try {
			// The cached files are removed first, using URLs taken from the app object, and then
			// its row.
			delPics(tmp);
			delete(Integer.toString(tmp.getAppID()));
		} catch (Exception e) {
		}
	}

	public void delPics(CzzApp tmp) {
		try {
			// Removes the icon, each picture and the attachment in that order; an exception stops
			// the remaining deletions.
			CzzApplication.cacheFile.deleteCacheFileByUrl(tmp.getIconUrl());
			for (String url : tmp.getPicList()) {
				CzzApplication.cacheFile.deleteCacheFileByUrl(url);
			}
			CzzApplication.cacheFile.deleteCacheFileByUrl(tmp.getAttachment());
		} catch (Exception e) {
		}
	}

	public void reset() {
		try {
			// Clears downFlag on every row; CzzApplication runs this at each start.
			String sql = "update com_example_linkedlistmanager_NodeApp set downFlag = 0";
			dbUtils.execNonQuery(sql);
		} catch (Exception e) {
		}
	}

	public void resetOne(int appId) {
		resetOne(appId, 0);
	}

	/**
	 * The value is written as given, so resetOne(7, 1) puts app 7 back into the results of
	 * selectMyNodes.
	 */
	public void resetOne(int appId, int value) {
		try {
			String sql = "update com_example_linkedlistmanager_NodeApp set downFlag = "
					+ value + " where cacheId = " + appId;
			dbUtils.execNonQuery(sql);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean clear() throws DbException {
		dbUtils.deleteAll(NodeApp.class);
		return true;
	}

	// =======================sysDb====================end====

	// -=======================dbUtils====================start====

	public CzzApp convert(NodeApp node) {
		// A null node, or a detail string that is not valid JSON, gives null.
		if (node == null)
			return null;

		String s = node.getCacheDetail();
		CzzApp tmp = null;
		try {
			JSONObject obj = new JSONObject(s);
			tmp = CzzApp.fromJSON(obj);
		} catch (JSONException e) {
			e.printStackTrace();
			return null;
		}

		// Column values override whatever the JSON holds for these fields, because collect,
		// resetOne and alterEvaluation change only the columns.
		tmp.setDelFlag(node.getDelFlag());
		tmp.setReadFlag(node.getReadFlag());
		tmp.setStoreFlag(node.getStoreFlag());
		tmp.setDownFlag(node.getDownFlag());
		tmp.setInstallFlag(node.isInstallFlag());
		tmp.setNeedUpdate(node.isNeedUpdate());

		tmp.setEvaluation(node.getEvaluation());
		tmp.setSayGood(node.isSayGood());
		tmp.setApp_index(node.getApp_index());

		tmp.setPackageName(node.getPackageName());
		tmp.setVersionCode(node.getVersionCode());

		return tmp;
	}

	public NodeApp convert(CzzApp app) {
		if (app == null)
			return null;

		// Keys use the JSON field names; organization_id is the key changeOrgPub later reads back.
		Map<String, Object> map = new HashMap<String, Object>();
		map.put("appId", app.getAppID());
		map.put("name", app.getAppName());
		map.put("summary", app.getAppSummary());
		map.put("count", app.getCount());
		map.put("organization_id", app.getOrganizationID());
		map.put("special_function", app.getAppSpecial());
		map.put("organization", app.getOrgName());
		map.put("app_type", app.getAppTYpe());

		map.put("description", app.getAppDescription());
		map.put("version", app.getVersion());
		map.put("icon", app.getIconUrl());
		map.put("pic", app.getPic());
		map.put("size", app.getSize());
		map.put("publish_date", app.getPublishedDate());
		map.put("download_link", app.getAppDownUrl());

		map.put("attachment", app.getAttachment());

		map.put("delFlag", app.isDelFlag());
		map.put("readFlag", app.isReadFlag());

		map.put("storeFlag", app.isStoreFlag());
		map.put("downFlag", app.getDownFlag());
		map.put("installFlag", app.isInstallFlag());
		map.put("needUpdate", app.isNeedUpdate());

		map.put("evaluation", app.getEvaluation());
		map.put("sayGood", app.isSayGood());
		map.put("app_index", app.getApp_index());

		map.put("packageName", app.getPackageName());
		map.put("versionCode", app.getVersionCode());

		JSONObject obj = new JSONObject(map);
		NodeApp tmp = new NodeApp(obj);
		return tmp;
	}

	public CzzAppList selectAllApps() {
		CzzAppList list = null;
		try {
			ArrayList<NodeApp> nodes = selectAllNode();
			list = convertNodesToApps(nodes);
		} catch (Exception e) {
		}
		return list;
	}

	public CzzAppList selectMyApps() {
		CzzAppList list = null;
		try {
			ArrayList<NodeApp> nodes = selectMyNodes();
			list = convertNodesToApps(nodes);
		} catch (Exception e) {
		}
		return list;
	}

	public CzzAppList selectStoredApps() {
		CzzAppList list = null;
		try {
			ArrayList<NodeApp> nodes = selectStored();
			list = convertNodesToApps(nodes);
		} catch (Exception e) {
		}
		return list;
	}

	private CzzAppList convertNodesToApps(ArrayList<NodeApp> nodes) {
		CzzAppList tmp = null;
		try {
			// A null or empty list yields null rather than an empty list, so the select*Apps
			// methods return null both when nothing matches and on error. A node whose JSON fails
			// to parse adds a null entry.
			if (nodes != null && nodes.size() > 0) {
				tmp = new CzzAppList();
				for (NodeApp node : nodes) {
					tmp.add(convert(node));
				}
			}
		} catch (Exception e) {
		}
		return tmp;
	}

	public CzzApp selectOneApp(int appId) {
		CzzApp tmp = null;
		try {
			// Null when no row has this id or the query fails.
			NodeApp node = selectOneNode(Integer.toString(appId));
			if (node != null)
				tmp = convert(node);
		} catch (Exception e) {
		}
		return tmp;
	}

	public String getLastTime() {
		String lastTime = null;
		try {
			Selector selecter = Selector.from(NodeApp.class);
			// With the descending order this takes the row with the highest publish time. No row,
			// an empty time or any error gives the string 0; otherwise the converted time is
			// returned.
			selecter.orderBy("cachePubTime", true);
			NodeApp tmp = (NodeApp) dbUtils.findFirst(selecter);
			if (tmp == null)
				lastTime = "0";
			else {
				String time = tmp.getCachePubTime();
				if (TextUtils.isEmpty(time))
					lastTime = "0";
				else
					lastTime = DateTimeUtils.convertTime(tmp.getCachePubTime());
			}
		} catch (Exception e) {
			e.printStackTrace();
			lastTime = "0";
		}
		return lastTime;
	}

}
