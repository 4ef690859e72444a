/*
 * Gives the ORM helper the database name, version 1 and five entity classes. Every DAO shown uses
 * the one-argument constructor, so all of them share this configuration.
 */
package com.galletor.yikouguo.dao;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.tgb.lk.ahibernate.util.MyDBHelper;

public class DBHelper extends MyDBHelper {
	// 数据库名
	private static final String DBNAME = "ygk.db";
	// 数据库版本
	private static final int DBVERSION = 1;
	// 数据表实体类
	private static final Class<?>[] clazz = { BusinessType.class, AD.class,Site.class,Business.class,Msg.class };

	/**
	 * Lets a caller choose a different name, version or table set, for example for a separate
	 * database file.
	 */
	public DBHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version, Class<?>[] tables) {
		super(context, name, factory, version, tables);
	}

	public DBHelper(Context context) {
		super(context, DBNAME, null, DBVERSION, clazz);
	}

}
