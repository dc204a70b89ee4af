package com.lidroid.xutils.db.sqlite;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;

/**
 * Stand-in for xUtils 2's WhereBuilder (not served here): conditions joined by AND / OR, each
 * value bound as a parameter. "between" takes a two-element array; a null value matches NULL.
 */
public class WhereBuilder {
	private final StringBuilder sql = new StringBuilder();
	private final List<Object> args = new ArrayList<Object>();

	private WhereBuilder() {
	}

	public static WhereBuilder b(String column, String op, Object value) {
		return new WhereBuilder().append(null, column, op, value);
	}

	public WhereBuilder and(String column, String op, Object value) {
		return append("AND", column, op, value);
	}

	public WhereBuilder or(String column, String op, Object value) {
		return append("OR", column, op, value);
	}

	private WhereBuilder append(String join, String column, String op, Object value) {
		if (join != null) {
			sql.append(' ').append(join).append(' ');
		}
		sql.append('"').append(column).append("\" ");
		if (value == null) {
			sql.append("=".equals(op) ? "IS NULL" : "<>".equals(op) ? "IS NOT NULL" : op + " NULL");
		} else if ("between".equalsIgnoreCase(op)) {
			// Only an array works here, while xUtils also takes an Iterable. IN values get no list
			// expansion either.
			sql.append("BETWEEN ? AND ?");
			args.add(Array.get(value, 0));
			args.add(Array.get(value, 1));
		} else {
			sql.append(op).append(" ?");
			args.add(value);
		}
		return this;
	}

	public String toSql() {
		return sql.toString();
	}

	public List<Object> getArgs() {
		return args;
	}
}
