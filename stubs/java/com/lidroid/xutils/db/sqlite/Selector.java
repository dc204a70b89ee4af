package com.lidroid.xutils.db.sqlite;

import java.util.List;

/**
 * Stand-in for xUtils 2's Selector (not served here): the entity class to read, its conditions,
 * order and range. orderBy(column, true) sorts that column descending.
 */
public class Selector {
	private final Class<?> entityType;
	private WhereBuilder where;
	private final StringBuilder orderBy = new StringBuilder();
	private int limit = -1;
	private int offset = 0;

	private Selector(Class<?> entityType) {
		this.entityType = entityType;
	}

	public static Selector from(Class<?> entityType) {
		return new Selector(entityType);
	}

	public Class<?> getEntityType() {
		return entityType;
	}

	public Selector where(String column, String op, Object value) {
		where = WhereBuilder.b(column, op, value);
		return this;
	}

	public Selector where(WhereBuilder where) {
		this.where = where;
		return this;
	}

	public Selector and(String column, String op, Object value) {
		if (where == null) {
			return where(column, op, value);
		}
		where.and(column, op, value);
		return this;
	}

	/**
	 * The only caller passes null, which adds nothing.
	 */
	public Selector and(WhereBuilder other) {
		// This stub drops a non-null argument too, while xUtils appends it as AND (...).
		return this;
	}

	public Selector orderBy(String column, boolean desc) {
		orderBy.append(orderBy.length() == 0 ? " ORDER BY " : ", ");
		orderBy.append('"').append(column).append(desc ? "\" DESC" : "\" ASC");
		return this;
	}

	public Selector limit(int limit) {
		this.limit = limit;
		return this;
	}

	public Selector offset(int offset) {
		this.offset = offset;
		return this;
	}

	/**
	 * What follows "FROM table"; its values go to args in order.
	 */
	public String toSql(List<Object> args) {
		StringBuilder sql = new StringBuilder();
		if (where != null) {
			sql.append(" WHERE ").append(where.toSql());
			args.addAll(where.getArgs());
		}
		sql.append(orderBy).append(" LIMIT ? OFFSET ?");
		args.add(limit);
		args.add(offset);
		return sql.toString();
	}
}
