/*
 * Maps each entity class to a table of an app-private SQLite database, keeping one instance per
 * database path. Each table is created on first use from the class's storable fields, and query
 * values are bound as string parameters. Unlike xUtils 2, which also takes an @Id field or one
 * named "_id" as the key and stores char and byte[] fields, this stub keys only on a field named
 * "id" and skips those two types.
 */
package com.lidroid.xutils;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.lidroid.xutils.db.annotation.Transient;
import com.lidroid.xutils.db.sqlite.Selector;
import com.lidroid.xutils.db.sqlite.WhereBuilder;
import com.lidroid.xutils.exception.DbException;

/**
 * Stand-in for xUtils 2's DbUtils (not served here), with the calls the managers make. Each
 * entity class is one table of the app's SQLite database of that name, created on first use and
 * named after the class with '_' for '.' (the name AppManager's own SQL uses). Every non-static,
 * non-transient field of a number, boolean (0/1), String or Date (milliseconds) type is a column
 * of its name; a field "id" is the INTEGER PRIMARY KEY AUTOINCREMENT, filled in by save when 0.
 * Values are always bound as parameters.
 */
public class DbUtils {
	private static final HashMap<String, DbUtils> opened = new HashMap<String, DbUtils>();
	private final SQLiteDatabase db;
	private final HashSet<Class<?>> tables = new HashSet<Class<?>>();

	private DbUtils(SQLiteDatabase db) {
		this.db = db;
	}

	public static DbUtils create(Context context, String dbName) {
		return create(context, dbName, 1, null);
	}

	/**
	 * One instance per database file. No caller upgrades a schema, so the version and the
	 * listener are not used.
	 */
	public static synchronized DbUtils create(Context context, String dbName, int dbVersion,
			Object upgradeListener) {
		// xUtils 2 compares the stored schema version and, when it has changed, calls the upgrade
		// listener or drops the tables; this stub does neither.
		String path = context.getDatabasePath(dbName).getPath();
		DbUtils dbUtils = opened.get(path);
		if (dbUtils == null || !dbUtils.db.isOpen()) {
			dbUtils = new DbUtils(context.openOrCreateDatabase(dbName, Context.MODE_PRIVATE, null));
			opened.put(path, dbUtils);
		}
		return dbUtils;
	}

	@SuppressWarnings("unchecked")
	public <T> List<T> findAll(Class<T> entityType) throws DbException {
		return findAll(Selector.from(entityType));
	}

	/**
	 * A plain List, which the managers cast to the list type they keep.
	 */
	@SuppressWarnings("rawtypes")
	public List findAll(Selector selector) throws DbException {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT * FROM " + table(selector.getEntityType()) + selector.toSql(args);
		List<Object> list = new ArrayList<Object>();
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, strings(args));
			Constructor<?> constructor = selector.getEntityType().getDeclaredConstructor();
			constructor.setAccessible(true);
			List<Field> fields = columns(selector.getEntityType());
			while (cursor.moveToNext()) {
				Object entity = constructor.newInstance();
				for (Field field : fields) {
					int i = cursor.getColumnIndex(field.getName());
					if (i >= 0 && !cursor.isNull(i)) {
						field.set(entity, read(cursor, i, field.getType()));
					}
				}
				list.add(entity);
			}
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		return list;
	}

	@SuppressWarnings("unchecked")
	public <T> T findFirst(Selector selector) throws DbException {
		List<?> list = findAll(selector.limit(1));
		return list.isEmpty() ? null : (T) list.get(0);
	}

	public <T> T findById(Class<T> entityType, Object id) throws DbException {
		return findFirst(Selector.from(entityType).where("id", "=", id));
	}

	public long count(Class<?> entityType) throws DbException {
		return count(Selector.from(entityType));
	}

	public long count(Selector selector) throws DbException {
		List<Object> args = new ArrayList<Object>();
		String sql = "SELECT COUNT(*) FROM " + table(selector.getEntityType()) + selector.toSql(args);
		Cursor cursor = null;
		try {
			cursor = db.rawQuery(sql, strings(args));
			return cursor.moveToFirst() ? cursor.getLong(0) : 0;
		} catch (Exception e) {
			throw new DbException(e);
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
	}

	/**
	 * Unlike xUtils 2, whose save leaves the entity's id untouched and offers saveBindingId for
	 * that, this save writes the new row id into an id that was 0.
	 */
	public void save(Object entity) throws DbException {
		String table = table(entity.getClass());
		try {
			ContentValues values = new ContentValues();
			Field idField = null;
			for (Field field : columns(entity.getClass())) {
				if (isId(field)) {
					idField = field;
					if (((Number) field.get(entity)).longValue() == 0) {
						continue;
					}
				}
				put(values, field, entity);
			}
			long rowId = db.insertOrThrow(table, null, values);
			if (idField != null && ((Number) idField.get(entity)).longValue() == 0) {
				if (idField.getType() == long.class || idField.getType() == Long.class) {
					idField.set(entity, rowId);
				} else {
					idField.set(entity, (int) rowId);
				}
			}
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void saveAll(List<?> entities) throws DbException {
		db.beginTransaction();
		try {
			for (Object entity : entities) {
				save(entity);
			}
			db.setTransactionSuccessful();
		} finally {
			db.endTransaction();
		}
	}

	/**
	 * Updates the row with the entity's id.
	 */
	public void update(Object entity, String... updateColumnNames) throws DbException {
		try {
			for (Field field : columns(entity.getClass())) {
				if (isId(field)) {
					update(entity, WhereBuilder.b("id", "=", field.get(entity)), updateColumnNames);
					return;
				}
			}
		} catch (IllegalAccessException e) {
			throw new DbException(e);
		}
	}

	/**
	 * Writes the named columns, or every column but the id when none are named, to the matching
	 * rows.
	 */
	public void update(Object entity, WhereBuilder whereBuilder, String... updateColumnNames)
			throws DbException {
		String table = table(entity.getClass());
		try {
			ContentValues values = new ContentValues();
			for (Field field : columns(entity.getClass())) {
				if (updateColumnNames == null || updateColumnNames.length == 0
						? !isId(field) : contains(updateColumnNames, field.getName())) {
					put(values, field, entity);
				}
			}
			db.update(table, values, whereBuilder.toSql(), strings(whereBuilder.getArgs()));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void delete(Class<?> entityType, WhereBuilder whereBuilder) throws DbException {
		String table = table(entityType);
		try {
			db.delete(table, whereBuilder.toSql(), strings(whereBuilder.getArgs()));
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void deleteAll(Class<?> entityType) throws DbException {
		String table = table(entityType);
		try {
			db.delete(table, null, null);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	public void execNonQuery(String sql) throws DbException {
		try {
			db.execSQL(sql);
		} catch (Exception e) {
			throw new DbException(e);
		}
	}

	/**
	 * The quoted table name of the class, creating the table on its first use.
	 */
	private synchronized String table(Class<?> entityType) throws DbException {
		String name = '"' + entityType.getName().replace('.', '_') + '"';
		if (!tables.contains(entityType)) {
			StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + name + " (");
			for (Field field : columns(entityType)) {
				sql.append('"').append(field.getName()).append("\" ")
						.append(isId(field) ? "INTEGER PRIMARY KEY AUTOINCREMENT" : sqlType(field.getType()))
						.append(',');
			}
			sql.setCharAt(sql.length() - 1, ')');
			try {
				db.execSQL(sql.toString());
			} catch (Exception e) {
				throw new DbException(e);
			}
			tables.add(entityType);
		}
		return name;
	}

	private static List<Field> columns(Class<?> entityType) {
		List<Field> fields = new ArrayList<Field>();
		for (Class<?> c = entityType; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				int modifiers = field.getModifiers();
				if (!Modifier.isStatic(modifiers) && !Modifier.isTransient(modifiers)
						&& !field.isSynthetic() && !field.isAnnotationPresent(Transient.class)
						&& sqlType(field.getType()) != null) {
					field.setAccessible(true);
					fields.add(field);
				}
			}
		}
		return fields;
	}

	private static boolean isId(Field field) {
		Class<?> type = field.getType();
		return field.getName().equals("id") && (type == int.class || type == long.class
				|| type == Integer.class || type == Long.class);
	}

	private static String sqlType(Class<?> type) {
		if (type == String.class) {
			return "TEXT";
		}
		if (type == float.class || type == double.class || type == Float.class || type == Double.class) {
			return "REAL";
		}
		if (type == int.class || type == long.class || type == short.class || type == byte.class
				|| type == boolean.class || type == Integer.class || type == Long.class
				|| type == Short.class || type == Byte.class || type == Boolean.class
				|| type == Date.class) {
			return "INTEGER";
		}
		return null;
	}

	private static void put(ContentValues values, Field field, Object entity)
			throws IllegalAccessException {
		Object value = field.get(entity);
		String name = '"' + field.getName() + '"';
		if (value == null) {
			values.putNull(name);
		} else if (value instanceof String) {
			values.put(name, (String) value);
		} else if (value instanceof Boolean) {
			values.put(name, (Boolean) value ? 1 : 0);
		} else if (value instanceof Date) {
			values.put(name, ((Date) value).getTime());
		} else if (value instanceof Float || value instanceof Double) {
			values.put(name, ((Number) value).doubleValue());
		} else {
			values.put(name, ((Number) value).longValue());
		}
	}

	private static Object read(Cursor cursor, int i, Class<?> type) {
		if (type == String.class) {
			return cursor.getString(i);
		} else if (type == boolean.class || type == Boolean.class) {
			return cursor.getInt(i) != 0;
		} else if (type == Date.class) {
			return new Date(cursor.getLong(i));
		} else if (type == int.class || type == Integer.class) {
			return cursor.getInt(i);
		} else if (type == long.class || type == Long.class) {
			return cursor.getLong(i);
		} else if (type == short.class || type == Short.class) {
			return cursor.getShort(i);
		} else if (type == byte.class || type == Byte.class) {
			return (byte) cursor.getInt(i);
		} else if (type == float.class || type == Float.class) {
			return cursor.getFloat(i);
		}
		return cursor.getDouble(i);
	}

	/**
	 * Parameter values as SQLite compares them with the columns: booleans as 1/0, Dates as
	 * milliseconds.
	 */
	private static String[] strings(List<Object> args) {
		String[] strings = new String[args.size()];
		for (int i = 0; i < strings.length; i++) {
			Object arg = args.get(i);
			if (arg instanceof Boolean) {
				strings[i] = (Boolean) arg ? "1" : "0";
			} else if (arg instanceof Date) {
				strings[i] = String.valueOf(((Date) arg).getTime());
			} else {
				strings[i] = String.valueOf(arg);
			}
		}
		return strings;
	}

	private static boolean contains(String[] names, String name) {
		for (String n : names) {
			if (name.equals(n)) {
				return true;
			}
		}
		return false;
	}
}
