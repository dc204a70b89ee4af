/*
 * Small SQLite helpers: one closes a cursor only when it is open, and the others read a single
 * number from the first row of a query.
 */
package com.brivotra.beijingserv.util;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteDoneException;

/**
 * 数据库查询的小工具
 */
public class SqlUtils {

	public static void closeCursor(Cursor c) {
		if (c != null && !c.isClosed()) {
			c.close();
		}
	}

	/**
	 * 返回查询结果第一行第一列的整数，如 COUNT(*)
	 */
	public static int intForQuery(SQLiteDatabase db, String sql, String[] args) {
		// Throws SQLiteDoneException when the query returns no rows, and the cast truncates any
		// value beyond int range.
		return (int) DatabaseUtils.longForQuery(db, sql, args);
	}

	/**
	 * 第一行第一列不为0时返回true；没有结果行时返回false
	 */
	public static boolean boolForQuery(SQLiteDatabase db, String sql, String[] args) {
		try {
			return DatabaseUtils.longForQuery(db, sql, args) != 0;
		} catch (SQLiteDoneException e) {
			return false;
		}
	}
}
