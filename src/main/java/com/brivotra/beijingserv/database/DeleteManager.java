/*
 * Persists cacheId entries (DeleteData) in a local database through xUtils DbUtils, implementing
 * the CacheIdDeleteDb contract. add records an id, and isDeleteNode reports whether an id was
 * recorded. isOverflow trims the table back toward 10000 rows by discarding the lowest-id entries
 * first. getCount reports the current row count.
 */
package com.brivotra.beijingserv.database;

import android.content.Context;
import android.util.Log;

import com.example.linkedlistmanager.CacheIdDeleteDb;
import com.example.linkedlistmanager.DeleteData;
import com.lidroid.xutils.DbUtils;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

import java.util.ArrayList;
import java.util.List;

public class DeleteManager extends CacheIdDeleteDb {
    private final String TAG = "DeleteManager";
    DbUtils dbUtils = null;

    public DeleteManager(Context context, String dbName, int version,
                         String path) {
        this.context = context;
        this.version = version;
        getDbManager(context, dbName, version, path);
    }

    @Override
    public void getDbManager(Context context, String dbName, int version,
                             String path) {
        // A null or blank name falls back to a fixed default name. context, version and dbName are
        // fields inherited from CacheIdDeleteDb.
        if (dbName != null && dbName.trim().length() > 0) {
            this.dbName = dbName;
        } else {
            this.dbName = "DB_REAL_TIME_MSG";
        }
        dbUtils = DbUtils.create(context, this.dbName);
    }

    @Override
    public boolean add(DeleteData deleteData) {
        boolean flag = true;
        try {
            dbUtils.save(deleteData);
        } catch (DbException e) {
            e.printStackTrace();
            flag = false;
            Log.e(TAG, "error add");
        }
        return flag;
    }

    @Override
    public boolean isDeleteNode(String cacheId) {
        boolean flag = false;
        ArrayList<DeleteData> list = null;
        try {
            // Loads the whole table and scans it linearly for an exact cacheId match, so cost
            // grows with the row count that isOverflow trims. A failed load reports false.
            list = (ArrayList<DeleteData>) dbUtils.findAll(DeleteData.class);
        } catch (DbException e) {
            e.printStackTrace();
            Log.e(TAG, "error selectAllNode");
        }
        if (list == null || list.size() == 0) {
            flag = false;
        } else {
            for (int i = 0; i < list.size(); i++) {
                DeleteData deleteData = list.get(i);
                if (deleteData.getCacheId().equals(cacheId)) {
                    flag = true;
                    break;
                }
            }
        }
        return flag;
    }

    @Override
    public boolean isOverflow() {
        long count = 0;
        try {
            count = dbUtils.count(DeleteData.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // Each pass finds the lowest-id row (ascending, limit 1) and deletes every row sharing its
        // cacheId, then lowers count by one however many rows went. For example, count 10003 runs
        // exactly three passes.
        if (count > 10000) {
            while (count > 10000) {
                Selector selector = Selector.from(DeleteData.class);
                selector.orderBy("id", false);
                selector.limit(1);
                selector.offset(0);
                List list = null;
                try {
                    list = dbUtils.findAll(selector);
                } catch (DbException e) {
                    e.printStackTrace();
                }
                if (list != null && list.size() > 0) {
                    DeleteData deleteData = (DeleteData) list.get(0);
                    WhereBuilder whereBuilder = WhereBuilder.b("cacheId", "=",
                            deleteData.getCacheId());
                    try {
                        dbUtils.delete(DeleteData.class, whereBuilder);
                    } catch (DbException e) {
                        e.printStackTrace();
                    }
                }
                count--;
            }
        }
        // Returns true whether or not anything was trimmed or any step failed.
        return true;
    }

    public long getCount() {
        long count = 0;
        try {
            count = dbUtils.count(DeleteData.class);
        } catch (DbException e) {
            e.printStackTrace();
        }
        // 0 when counting fails, the same as an empty table.
        return count;
    }

}
