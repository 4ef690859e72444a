/*
 * Replacement of the AHibernate library (com.tgb.lk.ahibernate), written from the callers in this
 * app: only the members they use, on Android's SQLite.
 */
package com.tgb.lk.ahibernate.util;

import com.tgb.lk.ahibernate.annotation.Column;
import com.tgb.lk.ahibernate.annotation.Id;
import com.tgb.lk.ahibernate.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

/** How an entity class maps to its table: the table name and the @Column fields. */
public class TableInfo {

	public final String name;
	public final List<Field> columns = new ArrayList<Field>();
	/** The @Id field, or null. */
	public Field id;

	private TableInfo(Class<?> clazz) {
		Table table = clazz.getAnnotation(Table.class);
		name = table != null ? table.name() : clazz.getSimpleName();
		for (Class<?> c = clazz; c != null && c != Object.class; c = c.getSuperclass()) {
			for (Field field : c.getDeclaredFields()) {
				if (field.getAnnotation(Column.class) == null) {
					continue;
				}
				field.setAccessible(true);
				columns.add(field);
				if (field.getAnnotation(Id.class) != null && id == null) {
					id = field;
				}
			}
		}
	}

	public static TableInfo of(Class<?> clazz) {
		return new TableInfo(clazz);
	}

	public static String columnName(Field field) {
		return field.getAnnotation(Column.class).name();
	}

	/** True when the @Id field is an int or long, which SQLite numbers itself. */
	public boolean autoIncrement() {
		return id != null && isWhole(id.getType());
	}

	public String createSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
		for (int i = 0; i < columns.size(); i++) {
			Field field = columns.get(i);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(columnName(field)).append(' ');
			if (field == id && autoIncrement()) {
				sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(sqlType(field));
				if (field == id) {
					sql.append(" PRIMARY KEY");
				}
			}
		}
		return sql.append(')').toString();
	}

	private static String sqlType(Field field) {
		String type = field.getAnnotation(Column.class).type();
		if (type.length() > 0) {
			return type;
		}
		Class<?> t = field.getType();
		if (isWhole(t) || t == boolean.class || t == Boolean.class) {
			return "INTEGER";
		}
		if (t == double.class || t == Double.class || t == float.class || t == Float.class) {
			return "REAL";
		}
		return "TEXT";
	}

	static boolean isWhole(Class<?> t) {
		return t == int.class || t == Integer.class || t == long.class || t == Long.class
				|| t == short.class || t == Short.class;
	}
}
