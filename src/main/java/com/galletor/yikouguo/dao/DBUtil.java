/*
 * Static helpers that forward to a BaseDaoImpl for listing, raw queries, updates, inserts and
 * clearing tables. None of the methods uses the Context argument. Results and failures come
 * straight from the DAO.
 */
package com.galletor.yikouguo.dao;

import android.content.Context;

import com.tgb.lk.ahibernate.dao.impl.BaseDaoImpl;

import java.util.List;

public class DBUtil {
	
	public static<T> List<T> getlist(Context context,BaseDaoImpl<T> dataDao){
		List<T> rows=dataDao.find();
		if(rows.size()<=0){
			
		}
		return rows;
	}
	
	/**
	 * The SQL string runs as given, and params fills its placeholders in order.
	 */
	public static<T> List<T> getlist_sql(Context context,BaseDaoImpl<T> dataDao,String sql,String [] params){
		return dataDao.rawQuery(sql, params);
	}
	
	/**
	 * Calls update and not insert, so a row that does not exist yet is not created here.
	 */
	public static<T> void savedata(Context context,BaseDaoImpl dataDao,T t){
		dataDao.update(t);
		
	}
	
	public static<T> long insertdata(Context context,BaseDaoImpl<T> dataDao,T t){
		return (int) dataDao.insert(t);
		
	}
	
	/**
	 * The statement has no WHERE clause, so it removes every row of the named table.
	 */
	public static void clearData(Context context,BaseDaoImpl dataDao,String tablename,String [] params){
		String deletesql="delete from "+tablename;
		dataDao.execSql(deletesql, params);
		
	}

}
