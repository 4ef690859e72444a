/*
 * Replacement of the AHibernate library (com.tgb.lk.ahibernate), written from the callers in this
 * app: only the members they use, on Android's SQLite.
 */
package com.tgb.lk.ahibernate.util;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

/** Creates one table per entity class; an upgrade drops and recreates them. */
public class MyDBHelper extends SQLiteOpenHelper {

	private final Class<?>[] tables;

	public MyDBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
			Class<?>[] tables) {
		super(context, name, factory, version);
		this.tables = tables;
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		for (Class<?> table : tables) {
			db.execSQL(TableInfo.of(table).createSql());
		}
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		for (Class<?> table : tables) {
			db.execSQL("DROP TABLE IF EXISTS " + TableInfo.of(table).name);
		}
		onCreate(db);
	}
}
