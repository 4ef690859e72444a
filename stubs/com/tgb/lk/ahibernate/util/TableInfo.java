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
	/** The @Id field: an int that SQLite numbers itself. */
	public Field id;

	private TableInfo(Class<?> clazz) {
		name = clazz.getAnnotation(Table.class).name();
		for (Field field : clazz.getDeclaredFields()) {
			if (field.getAnnotation(Column.class) == null) {
				continue;
			}
			field.setAccessible(true);
			columns.add(field);
			if (field.getAnnotation(Id.class) != null) {
				id = field;
			}
		}
	}

	public static TableInfo of(Class<?> clazz) {
		return new TableInfo(clazz);
	}

	public static String columnName(Field field) {
		return field.getAnnotation(Column.class).name();
	}

	public String createSql() {
		StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS ").append(name).append(" (");
		for (int i = 0; i < columns.size(); i++) {
			Field field = columns.get(i);
			if (i > 0) {
				sql.append(", ");
			}
			sql.append(columnName(field)).append(' ');
			if (field == id) {
				sql.append("INTEGER PRIMARY KEY AUTOINCREMENT");
			} else {
				sql.append(sqlType(field));
			}
		}
		return sql.append(')').toString();
	}

	/** The @Column type, else INTEGER for an int or long field and TEXT for the rest. */
	private static String sqlType(Field field) {
		String type = field.getAnnotation(Column.class).type();
		if (type.length() > 0) {
			return type;
		}
		Class<?> t = field.getType();
		return t == int.class || t == long.class ? "INTEGER" : "TEXT";
	}
}
