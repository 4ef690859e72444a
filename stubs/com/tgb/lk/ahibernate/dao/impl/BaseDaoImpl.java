/*
 * Replacement of the AHibernate library (com.tgb.lk.ahibernate), written from the callers in this
 * app: only the members they use, on Android's SQLite.
 */
package com.tgb.lk.ahibernate.dao.impl;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import com.tgb.lk.ahibernate.util.TableInfo;

import java.lang.reflect.Field;
import java.lang.reflect.ParameterizedType;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

/**
 * Stores and reads entities of type T (the type argument a subclass gives) in T's @Table. Each
 * call opens the helper's database and closes it again; calls may come from any thread and run
 * one at a time.
 */
public class BaseDaoImpl<T> {

	/** Held while a database is open, so no call closes one that another call still uses. */
	private static final Object LOCK = new Object();

	private final SQLiteOpenHelper dbHelper;
	private final Class<T> clazz;
	private final TableInfo table;

	@SuppressWarnings("unchecked")
	public BaseDaoImpl(SQLiteOpenHelper dbHelper) {
		this.dbHelper = dbHelper;
		Class<?> c = getClass();
		while (c.getSuperclass() != BaseDaoImpl.class) {
			c = c.getSuperclass();
		}
		Type type = ((ParameterizedType) c.getGenericSuperclass()).getActualTypeArguments()[0];
		this.clazz = (Class<T>) type;
		this.table = TableInfo.of(clazz);
	}

	/** Every row of the table. */
	public List<T> find() {
		return rawQuery("SELECT * FROM " + table.name, null);
	}

	/**
	 * Runs the SQL with its ? parameters and maps each row back to a T by column name. A
	 * statement that returns no rows (e.g. a DELETE) runs too and gives an empty list.
	 */
	public List<T> rawQuery(String sql, String[] selectionArgs) {
		return withDb(db -> {
			List<T> list = new ArrayList<T>();
			Cursor cursor = db.rawQuery(sql, selectionArgs);
			try {
				while (cursor.moveToNext()) {
					list.add(fromCursor(cursor));
				}
			} finally {
				cursor.close();
			}
			return list;
		});
	}

	/** Inserts the entity and returns the new row id; an @Id left 0 is numbered by SQLite. */
	public long insert(T entity) {
		ContentValues values = toValues(entity, ((Number) get(table.id, entity)).longValue() != 0);
		return withDb(db -> db.insert(table.name, null, values));
	}

	/** Writes the entity's columns to the row whose @Id equals its id. */
	public void update(T entity) {
		ContentValues values = toValues(entity, false);
		withDb(db -> db.update(table.name, values, TableInfo.columnName(table.id) + " = ?",
				new String[] { String.valueOf(get(table.id, entity)) }));
	}

	/** Deletes the row whose @Id equals id. */
	public void delete(int id) {
		withDb(db -> db.delete(table.name, TableInfo.columnName(table.id) + " = ?",
				new String[] { String.valueOf(id) }));
	}

	/** Runs a statement that returns nothing; args may be null. */
	public void execSql(String sql, Object[] bindArgs) {
		withDb(db -> {
			if (bindArgs == null) {
				db.execSQL(sql);
			} else {
				db.execSQL(sql, bindArgs);
			}
			return null;
		});
	}

	/** Runs work on the database, opened for it and closed after it, one caller at a time. */
	private <R> R withDb(Function<SQLiteDatabase, R> work) {
		synchronized (LOCK) {
			SQLiteDatabase db = dbHelper.getWritableDatabase();
			try {
				return work.apply(db);
			} finally {
				db.close();
			}
		}
	}

	private ContentValues toValues(T entity, boolean withId) {
		ContentValues values = new ContentValues();
		for (Field field : table.columns) {
			if (field == table.id && !withId) {
				continue;
			}
			String column = TableInfo.columnName(field);
			Object value = get(field, entity);
			if (value == null) {
				values.putNull(column);
			} else if (value instanceof Number) {
				values.put(column, ((Number) value).longValue());
			} else {
				values.put(column, value.toString());
			}
		}
		return values;
	}

	private T fromCursor(Cursor cursor) {
		T entity = newEntity();
		for (Field field : table.columns) {
			int index = cursor.getColumnIndex(TableInfo.columnName(field));
			if (index < 0 || cursor.isNull(index)) {
				continue;
			}
			Class<?> t = field.getType();
			if (t == int.class) {
				set(field, entity, cursor.getInt(index));
			} else if (t == long.class) {
				set(field, entity, cursor.getLong(index));
			} else {
				set(field, entity, cursor.getString(index));
			}
		}
		return entity;
	}

	private T newEntity() {
		try {
			return clazz.getDeclaredConstructor().newInstance();
		} catch (Exception e) {
			throw new IllegalStateException("cannot create " + clazz.getName(), e);
		}
	}

	private static Object get(Field field, Object entity) {
		try {
			return field.get(entity);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void set(Field field, Object entity, Object value) {
		try {
			field.set(entity, value);
		} catch (IllegalAccessException e) {
			throw new IllegalStateException(e);
		}
	}
}
